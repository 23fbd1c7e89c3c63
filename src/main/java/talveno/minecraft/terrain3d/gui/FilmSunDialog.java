/*
 * Collects the options for filming a sunrise or sunset into a SunFilmSettings, in a modal dialog
 * whose fields start from a per-user Preferences node. The values are written back to that node
 * only when the film button is pressed, and only then is cancelled cleared; Cancel and closing the
 * window leave it true. The sun line is worked out once when the dialog is built, from the
 * terrain's sky control. Preview reads the camera options from the dialog and queues the camera
 * and clock change on the terrain through enqueue, without closing the dialog.
 */
package talveno.minecraft.terrain3d.gui;

import com.jme3.math.Vector3f;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.video.SunFilmSettings;
import talveno.minecraft.terrain3d.video.SunTimes;

/**
 * Asks how to film a sunrise or sunset. Remembers the settings between showings.
 */
public class FilmSunDialog extends JDialog {

	/**
	 * Shared by all instances, so values saved by one showing become the defaults of the next, for
	 * sunrise and sunset alike.
	 */
	private static final Preferences PREFERENCES =
		Preferences.userNodeForPackage(FilmSunDialog.class).node("filmSun");

	private final boolean sunrise;
	private final Terrain3D terrain3D;
	private boolean cancelled = true;

	private JSpinner secondsSpinner;
	private JSpinner fpsSpinner;
	private JSpinner darkElevationSpinner;
	private JSpinner brightElevationSpinner;
	private JCheckBox aimCheckBox;
	private JSpinner pitchSpinner;
	private JTextField folderField;
	private JTextField ffmpegField;
	private JLabel sunInfoLabel;

	/**
	 * @param sunrise true to film a sunrise, false to film a sunset
	 */
	public FilmSunDialog(Frame owner, boolean sunrise, Terrain3D terrain3D) {
		// True makes the dialog modal, so setVisible(true) returns only after the film or Cancel
		// button hides it.
		super(owner, sunrise ? "Film Sunrise" : "Film Sunset", true);

		this.sunrise = sunrise;
		this.terrain3D = terrain3D;
		getContentPane().setBackground(GuiUtils.BACKGROUND);
		init();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	private void init() {
		setLayout(new MigLayout("", "[][grow,fill][]"));

		add(new JLabel("<html>Films the view from the current camera position twice - with the physically based<br>"
				+ "atmosphere, then with the standard sky - and joins them side by side. Shading is turned on.<br>"
				+ "Keep the window the same size until filming has finished.</html>"),
			"span 3, wrap para");
		sunInfoLabel = new JLabel(describeSun());
		add(sunInfoLabel, "span 3, wrap para");

		add(new JLabel("Video length (seconds):"));
		secondsSpinner = new JSpinner(
			new SpinnerNumberModel(PREFERENCES.getInt("seconds", 30), 1, 600, 1));
		add(secondsSpinner, "wrap");

		add(new JLabel("Frames per second:"));
		fpsSpinner = new JSpinner(
			new SpinnerNumberModel(PREFERENCES.getInt("fps", 30), 10, 60, 1));
		add(fpsSpinner, "wrap");

		// The dark end is the start of a sunrise but the end of a sunset, so the two elevation
		// labels swap with the sunrise flag while the spinners keep fixed meanings.
		add(new JLabel(sunrise ? "Start with the sun at (°):" : "End with the sun at (°):"));
		darkElevationSpinner = new JSpinner(new SpinnerNumberModel(
			PREFERENCES.getDouble("darkElevation", -12), -30, -1, 1));
		darkElevationSpinner.setToolTipText("How far below the horizon the sun is at the dark end of the video");
		add(darkElevationSpinner, "wrap");

		add(new JLabel(sunrise ? "End with the sun at (°):" : "Start with the sun at (°):"));
		brightElevationSpinner = new JSpinner(new SpinnerNumberModel(
			PREFERENCES.getDouble("brightElevation", 12), 1, 45, 1));
		brightElevationSpinner.setToolTipText("How far above the horizon the sun is at the bright end of the video");
		add(brightElevationSpinner, "wrap");

		aimCheckBox = new JCheckBox("Turn the camera towards the " + (sunrise ? "sunrise" : "sunset"),
			PREFERENCES.getBoolean("aim", true));
		aimCheckBox.setOpaque(false);
		aimCheckBox.setToolTipText("Keeps the camera where it is, but faces it where the sun crosses the horizon");
		add(aimCheckBox, "span 2");
		JButton previewButton = new JButton(new AbstractAction("Preview") {
			@Override
			public void actionPerformed(ActionEvent e) {
				preview();
			}
		});
		previewButton.setToolTipText("Turn the camera now, and show the sky as the sun crosses the horizon");
		add(previewButton, "wrap");

		add(new JLabel("Look above the horizon by (°):"));
		pitchSpinner = new JSpinner(new SpinnerNumberModel(
			PREFERENCES.getDouble("pitch", 5), -30, 60, 1));
		add(pitchSpinner, "wrap");

		add(new JLabel("Save videos in:"));
		folderField = new JTextField(PREFERENCES.get("folder", defaultFolder().getAbsolutePath()), 30);
		add(folderField);
		add(new JButton(new AbstractAction("Browse...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				chooseFolder();
			}
		}), "wrap");

		add(new JLabel("ffmpeg:"));
		ffmpegField = new JTextField(PREFERENCES.get("ffmpeg", "ffmpeg"), 30);
		ffmpegField.setToolTipText("The ffmpeg command, if it is on the PATH, or its full path");
		add(ffmpegField, "wrap para");

		final JPanel buttons = GuiUtils.createJPanel(new GridLayout(1, 2, 8, 0));
		JButton filmButton = new JButton(new AbstractAction(sunrise ? "Film Sunrise" : "Film Sunset") {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
				cancelled = false;
				setVisible(false);
			}
		});
		buttons.add(filmButton);
		buttons.add(new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}));
		add(buttons, "span 3, align right");

		getRootPane().setDefaultButton(filmButton);
	}

	public SunFilmSettings getSettings() {
		// Blank ffmpeg text falls back to "ffmpeg", the bare command the tooltip says is looked up
		// on the PATH; both text fields are trimmed.
		return new SunFilmSettings(sunrise,
			((Number) secondsSpinner.getValue()).intValue(),
			((Number) fpsSpinner.getValue()).intValue(),
			((Number) darkElevationSpinner.getValue()).floatValue(),
			((Number) brightElevationSpinner.getValue()).floatValue(),
			aimCheckBox.isSelected(),
			((Number) pitchSpinner.getValue()).floatValue(),
			new File(folderField.getText().trim()),
			ffmpegField.getText().trim().isEmpty() ? "ffmpeg" : ffmpegField.getText().trim());
	}

	private void save() {
		// Reads back through getSettings, so the stored ffmpeg command is already trimmed and
		// defaulted and the folder is stored as an absolute path.
		SunFilmSettings settings = getSettings();
		PREFERENCES.putInt("seconds", settings.videoSeconds());
		PREFERENCES.putInt("fps", settings.framesPerSecond());
		PREFERENCES.putDouble("darkElevation", settings.darkElevation());
		PREFERENCES.putDouble("brightElevation", settings.brightElevation());
		PREFERENCES.putBoolean("aim", settings.aimAtSun());
		PREFERENCES.putDouble("pitch", settings.pitchDegrees());
		PREFERENCES.put("folder", settings.outputFolder().getAbsolutePath());
		PREFERENCES.put("ffmpeg", settings.ffmpegCommand());
	}

	/** The solar hour at which the sun crosses the horizon. NaN where the sun never does. */
	private float findHorizonHour(SunTimes sunTimes) {
		// The rise or set choice of this dialog is passed straight to SunTimes.findHour.
		return sunTimes.findHour(0, sunrise);
	}

	private String describeSun() {
		// With no sky control the label is left empty.
		if (terrain3D.getSkyControl() == null) return "";
		SunTimes sunTimes = new SunTimes(terrain3D.getSkyControl().getSunAndStars());
		float hour = findHorizonHour(sunTimes);
		if (Float.isNaN(hour)) {
			return "The sun doesn't " + (sunrise ? "rise" : "set") + " on this date at this latitude.";
		}
		// The bearing is rounded to whole degrees, e.g. 94.6 prints as 95.
		return String.format("%s on %s at %s solar time, bearing %.0f° from north.",
			sunrise ? "Sunrise" : "Sunset", terrain3D.getDate(), SunTimes.formatHour(hour),
			sunTimes.getBearingDegrees(hour));
	}

	/** Turns the camera and the clock now, without filming. */
	private void preview() {
		// Read here, where the button is handled, so the queued task does not touch Swing
		// components.
		float pitch = ((Number) pitchSpinner.getValue()).floatValue();
		boolean aim = aimCheckBox.isSelected();
		terrain3D.enqueue(() -> {
			if (terrain3D.getSkyControl() == null) return;
			SunTimes sunTimes = new SunTimes(terrain3D.getSkyControl().getSunAndStars());
			float hour = findHorizonHour(sunTimes);
			// When the sun does not cross the horizon on this date nothing is changed.
			if (Float.isNaN(hour)) return;
			if (aim) {
				Vector3f direction = sunTimes.getViewDirectionTowardsSun(hour, pitch);
				// World Y is used as up, so the camera faces the sun's horizon direction, raised
				// by the pitch, without rolling.
				terrain3D.getCamera().lookAtDirection(direction, Vector3f.UNIT_Y);
			}
			// Stopping the clock keeps the sky at the crossing hour instead of moving on from it.
			terrain3D.setTimeChangeRate(0);
			terrain3D.setDateTime(terrain3D.getDate(), hour);
		});
	}

	private void chooseFolder() {
		// Starts in the folder currently typed; cancelling the chooser leaves the field as it was.
		JFileChooser chooser = new JFileChooser(folderField.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			folderField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	private static File defaultFolder() {
		// Falls back to the home folder itself when it has no Videos subfolder.
		File home = new File(System.getProperty("user.home"));
		File videos = new File(home, "Videos");
		return videos.isDirectory() ? videos : home;
	}
}
