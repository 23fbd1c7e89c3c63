/*
 * Lets the user pick a date, a quarter-hour time of day and a time change rate for the terrain
 * view, in a dialog that does not block its owner. Picking a time or changing the rate is pushed
 * to the terrain at once through listeners, and the date is read from the picker each time the
 * time changes. OK and Cancel only set the cancelled flag and hide the dialog, so the caller reads
 * isCancelled and the getters afterwards.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/** Dialog for choosing the date and time */
public class DateTimeDialog extends JDialog {

	/**
	 * Starts true in the constructor, so hiding the dialog any way other than through OK reports
	 * it as cancelled.
	 */
	private boolean cancelled;

	/**
	 * The time picker covers whole hours from lowestHour up to but not including highestHour, four
	 * entries each: 4:00 to 20:45, 68 items.
	 */
	private static int lowestHour = 4;
	private static int highestHour = 21;
	private JXDatePicker datePicker;
	private JComboBox<String> timePicker;
	private JSpinner timeChangeRateSpinner;
	private LocalDate initialDate;
	private TerrainController terrainController;

	public DateTimeDialog(Frame owner, LocalDate initialDate, float initialHour,
		TerrainController terrainController) {
		super(owner);

		getContentPane().setBackground(GuiUtils.BACKGROUND);

		cancelled = true;
		setModal(false);
		setResizable(false);

		this.terrainController = terrainController;
		this.initialDate = initialDate;
		init(initialDate, initialHour);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public LocalDate getSelectedDate() {
		// Converts back through the system default zone, matching how init turned the initial date
		// into a Date at start of day. An emptied date field keeps the date the dialog opened with.
		Date date = this.datePicker.getDate();
		return date == null ? initialDate : LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	public float getSelectedHour() {
		int index = timePicker.getSelectedIndex();

		// Each combo entry is a quarter hour past lowestHour, e.g. index 10 gives 4 + 2.5 = 6.5,
		// shown as "6:30".
		return lowestHour + index * 0.25f;
	}

	private void init(LocalDate initialDate, float initialHour) {
		setTitle("Change Date and Time");
		setLayout(new MigLayout());

		add(new JLabel("Date:"));
		datePicker = new JXDatePicker(
			Date.from(initialDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
		add(datePicker, "wrap");

		add(new JLabel("Time of day:"));
		timePicker = createTimePicker(initialHour);
		// The listener is attached after createTimePicker has set the initial selection, so
		// building the dialog does not move the terrain clock.
		timePicker.addItemListener(getTimeChangeListener());
		add(timePicker, "wrap");

		add(new JLabel("Time change rate:"));
		timeChangeRateSpinner = createTimeChangeRateSpinner();
		add(timeChangeRateSpinner, "wrap");

		add(getBottomPanel());
	}

	private ItemListener getTimeChangeListener() {
		return new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				terrainController.getTerrain3D().setDateTime(getSelectedDate(), getSelectedHour());
			}
		};
	}

	private JComboBox<String> createTimePicker(float initialHour) {

		JComboBox<String> result = new JComboBox<>();

		for (int i = lowestHour; i < highestHour; i++) {
			result.addItem(i + ":00");
			result.addItem(i + ":15");
			result.addItem(i + ":30");
			result.addItem(i + ":45");
		}

		// Truncates to the quarter hour at or below, e.g. 7.6 gives 14.4, index 14, "7:30"; the
		// clamp maps hours before 4 to 4:00 and hours of 21 or later to 20:45.
		int index = (int) ((initialHour - lowestHour) * 4);
		result.setSelectedIndex(Math.max(0, Math.min(result.getItemCount() - 1, index)));

		return result;
	}

	private JSpinner createTimeChangeRateSpinner() {

		float initialRate = terrainController.getTerrain3D().getTimeChangeRate();
		// SpinnerNumberModel throws IllegalArgumentException if the terrain's current rate lies
		// outside 0 to 100000.
		JSpinner result = new JSpinner(new SpinnerNumberModel(initialRate, 0., 100000., 1.));
		result.setToolTipText("0 = time does not change, 1 = real time, 10 = ten times faster than real time");
		result.addChangeListener(e -> terrainController.getTerrain3D()
			.setTimeChangeRate(getSelectedTimeChangeRate()));
		return result;
	}

	public float getSelectedTimeChangeRate() {
		return ((Number) timeChangeRateSpinner.getValue()).floatValue();
	}

	private JPanel getBottomPanel() {
		final JPanel inside = GuiUtils.createJPanel(new GridLayout(1, 2));

		inside.add(getOKButton());
		inside.add(getCancelButton());

		return inside;
	}

	private JButton getOKButton() {

		return new JButton(new AbstractAction("OK") {

			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				setVisible(false);
			}
		});
	}

	private JButton getCancelButton() {

		return new JButton(new AbstractAction("Cancel") {

			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				setVisible(false);
			}
		});
	}
}
