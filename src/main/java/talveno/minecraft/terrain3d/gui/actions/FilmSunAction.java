/*
 * Runs one sunrise or sunset recording per click. It checks that no film is running and a world is
 * loaded, then asks for settings. After that it shows a non-modal progress window and attaches a
 * SunFilmer to the terrain. The filmer reports through a listener that updates the window; on
 * finishing or failing, the listener closes the window, clears the busy flag and shows the result.
 */
package talveno.minecraft.terrain3d.gui.actions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.gui.FilmSunDialog;
import talveno.minecraft.terrain3d.gui.TerrainController;
import talveno.minecraft.terrain3d.video.SunFilmer;

/** Films a sunrise or sunset, via a settings dialog and a progress window. */
@SuppressWarnings("serial")
public class FilmSunAction extends AbstractAction {

	/**
	 * Static, so sunrise and sunset actions share it and cannot film at once; set after the
	 * progress window appears and cleared only by the listener.
	 */
	private static boolean filming;

	private final Frame parentWindow;
	private final TerrainController terrainController;
	private final boolean sunrise;

	public FilmSunAction(Frame parentWindow, TerrainController terrainController, boolean sunrise) {
		super(sunrise ? "Film Sunrise..." : "Film Sunset...");
		this.parentWindow = parentWindow;
		this.terrainController = terrainController;
		this.sunrise = sunrise;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (filming) {
			JOptionPane.showMessageDialog(parentWindow, "Already filming.", "Film", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Terrain3D terrain3D = terrainController.getTerrain3D();
		// Filming needs both a loaded world and the sky control.
		if (terrain3D.getWorld() == null || terrain3D.getSkyControl() == null) {
			JOptionPane.showMessageDialog(parentWindow, "Load a world first.", "Film", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		FilmSunDialog dialog = new FilmSunDialog(parentWindow, sunrise, terrain3D);
		dialog.pack();
		dialog.setLocationRelativeTo(parentWindow);
		dialog.setVisible(true);
		// Read after setVisible returns, so it relies on the settings dialog blocking until
		// closed.
		if (dialog.isCancelled())
			return;
		// Non-modal, so the program keeps running while the film is made.
		JDialog progressDialog = new JDialog(parentWindow, sunrise ? "Filming Sunrise" : "Filming Sunset", false);
		JLabel progressLabel = new JLabel("Starting...");
		progressLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		progressLabel.setPreferredSize(new Dimension(520, 60));
		progressDialog.add(progressLabel, BorderLayout.CENTER);
		// The close button does nothing; the window goes away only when the listener reports
		// finished or failed.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		SunFilmer filmer = new SunFilmer(dialog.getSettings(), new SunFilmer.Listener() {
			@Override
			public void progress(String message) {
				// Wrapping in html lets long messages break onto several lines inside the fixed
				// 520 by 60 label.
				progressLabel.setText("<html>" + message + "</html>");
			}
			@Override
			public void finished(File video) {
				filming = false;
				progressDialog.dispose();
				JOptionPane.showMessageDialog(parentWindow, "Saved " + video.getAbsolutePath(), "Film", JOptionPane.INFORMATION_MESSAGE);
			}
			@Override
			public void failed(String message) {
				filming = false;
				progressDialog.dispose();
				JOptionPane.showMessageDialog(parentWindow, message, "Film", JOptionPane.WARNING_MESSAGE);
			}
		});
		JButton cancelButton = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Only asks the filmer to stop; the window stays until the listener reports back.
				filmer.cancel();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		progressDialog.add(buttons, BorderLayout.SOUTH);
		progressDialog.pack();
		progressDialog.setLocationRelativeTo(parentWindow);
		progressDialog.setVisible(true);
		filming = true;
		// Attached through enqueue rather than directly from the Swing event thread that runs this
		// action.
		terrain3D.enqueue(() -> terrain3D.getStateManager().attach(filmer));
	}

}
