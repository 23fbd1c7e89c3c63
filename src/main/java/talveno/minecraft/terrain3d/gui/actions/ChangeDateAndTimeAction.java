/*
 * Menu action that opens the date and time dialog, seeded with the terrain's date and hour and
 * given the controller, then sizes it and centres it on the parent window.
 */
package talveno.minecraft.terrain3d.gui.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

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
		// Date and hour are read at click time, so the dialog starts from the current scene state.
		DateTimeDialog screen = new DateTimeDialog(this.parentWindow, terrainController.getTerrain3D().getDate(), terrainController.getTerrain3D().getHour(), terrainController);
		screen.pack();
		screen.setLocationRelativeTo(parentWindow);
		screen.setVisible(true);
	}

}
