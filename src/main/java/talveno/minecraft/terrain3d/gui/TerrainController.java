/*
 * The control window beside the 3D view: a menu with Options..., Change Date and Time, Film
 * Sunrise... and Film Sunset.... Options saves the accepted settings and hands them to the render
 * thread. Closing this window ends the program.
 */
package talveno.minecraft.terrain3d.gui;

import com.rvandoosselaer.blocks.BlocksConfig;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.TerrainConfig;
import talveno.minecraft.terrain3d.gui.actions.ChangeDateAndTimeAction;
import talveno.minecraft.terrain3d.gui.actions.FilmSunAction;

@SuppressWarnings("serial")
public class TerrainController extends JFrame {

	/**
	 * The running 3D application, which showOptions reads settings from and which the window
	 * listener stops on close.
	 */
	private final Terrain3D terrain3D;

	public TerrainController(Terrain3D terrain3D) {
		super("Terrain3D Control");
		this.terrain3D = terrain3D;
		JMenu menu = new JMenu("Terrain");
		// showOptions reads the dialog's result right after setVisible, so it relies on that call
		// blocking until the dialog is closed.
		menu.add(new AbstractAction("Options...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOptions();
			}
		});
		menu.add(new ChangeDateAndTimeAction(this, this));
		menu.add(new FilmSunAction(this, this, true));
		menu.add(new FilmSunAction(this, this, false));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		setJMenuBar(menuBar);
		getContentPane().setBackground(GuiUtils.BACKGROUND);
		add(new JLabel("  W/A/S/D move, Space up or jump, Shift down, Enter walk/fly, drag to look"));
		// The frame does not close itself, and closing is left to the window listener, which calls
		// terrain3D.stop().
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				terrain3D.stop();
			}
		});
		setSize(520, 110);
	}

	public Terrain3D getTerrain3D() {
		return terrain3D;
	}

	/**
	 * The dialog starts from the current config and is also given the chunk width in blocks and
	 * the world's cell size.
	 */
	private void showOptions() {
		OptionsScreen screen = new OptionsScreen(this, terrain3D.getTerrainConfig(),
			BlocksConfig.getInstance().getChunkSize().x, terrain3D.getWorld().getCellSize());
		screen.pack();
		screen.setLocationRelativeTo(this);
		screen.setVisible(true);
		if (screen.isCancelled()) {
			return;
		}
		TerrainConfig config = screen.getConfig();
		// The settings are stored on the Swing thread before the change reaches the renderer, so a
		// later start reads them back even if the render step has not run yet.
		TerrainConfig.saveToPreferences(config);
		// setTerrainConfig is queued rather than called here, so it runs on the render thread
		// instead of the Swing event thread. The lambda holds the same config object that was just
		// saved.
		terrain3D.enqueue(() -> terrain3D.setTerrainConfig(config));
	}
}
