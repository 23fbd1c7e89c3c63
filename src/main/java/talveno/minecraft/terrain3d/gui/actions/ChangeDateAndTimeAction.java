/*
 * Menu action that opens the date and time dialog, seeded with the terrain's date and hour and
 * given the controller, then sizes it and centres it on the parent window. When the dialog closes,
 * OK moves the terrain to the chosen date and hour, and Cancel puts back the date, hour and rate
 * the terrain had when it opened.
 */
package talveno.minecraft.terrain3d.gui.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.LocalDate;

import javax.swing.AbstractAction;
import javax.swing.Action;

import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.gui.DateTimeDialog;
import talveno.minecraft.terrain3d.gui.TerrainController;

@SuppressWarnings("serial")
public class ChangeDateAndTimeAction extends AbstractAction implements Action {

	private TerrainController terrainController;

	private Frame parentWindow;

	public ChangeDateAndTimeAction(Frame parentWindow, TerrainController terrainController) {
		super("Change Date and Time");
		this.parentWindow = parentWindow;
		this.terrainController = terrainController;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Terrain3D terrain3D = terrainController.getTerrain3D();
		LocalDate date = terrain3D.getDate();
		float hour = terrain3D.getHour();
		float rate = terrain3D.getTimeChangeRate();
		// Date and hour are read at click time, so the dialog starts from the current scene state.
		DateTimeDialog screen = new DateTimeDialog(this.parentWindow, date, hour, terrainController);
		screen.pack();
		screen.setLocationRelativeTo(parentWindow);
		// The dialog does not block, so its choice is taken when it is hidden.
		screen.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent event) {
				if (screen.isCancelled()) {
					terrain3D.setDateTime(date, hour);
					terrain3D.setTimeChangeRate(rate);
				} else {
					terrain3D.setDateTime(screen.getSelectedDate(), screen.getSelectedHour());
				}
			}
		});
		screen.setVisible(true);
	}

}
