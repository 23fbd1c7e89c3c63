/*
 * Builds a modal dialog for performance and display settings, fills it from a TerrainConfig and
 * turns the edited fields back into a new TerrainConfig. The constructor builds every widget in
 * init before setTerrainConfig copies values into them, so that order must be kept. Because the
 * dialog is modal, showing it blocks the caller until OK or Cancel hides it. The caller then
 * checks isCancelled and, if it is false, reads getConfig. The view distance field drives a live
 * label that converts chunks to metres.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXRadioGroup;

import talveno.minecraft.terrain3d.TerrainConfig;

@SuppressWarnings("serial")
public class OptionsScreen extends JDialog {

	/**
	 * Metres covered by one chunk, chunkWidth times cellSize; for example 16 and 2 give 32.
	 */
	private final int chunkWidthInMetres;

	private JTextField viewDistance;

	private JCheckBox usePhysics;

	private JCheckBox groundHugging;

	private JCheckBox physicalAtmosphere;

	private JCheckBox shadedTerrain;
	private JSlider satelliteBlend;
	private JComboBox<String> satelliteDetail;
	private JTextField vegetationField;

	/**
	 * Starts true and is cleared only by a successful OK, so closing the dialog any other way
	 * counts as a cancel.
	 */
	private boolean cancelled;

	private JLabel viewDistanceMetres;

	private JXRadioGroup<String> detailLevelButtons;

	/**
	 * The position of each label is the detail level number stored in TerrainConfig, so order
	 * matters: Normal is 0, Good 1, High 2.
	 */
	private static String[] detailOptions = new String[] { "Normal", "Good", "High" };

	/**
	 * Entry index plus 16 is the satellite zoom, so these four entries map to zooms 16 to 19.
	 */
	private static String[] satelliteDetailOptions = new String[] {
		"Low (~2 m)",
		"Standard (~1 m)",
		"High (~0.5 m)",
		"Very high (~0.25 m, cities only)"
	};

	public OptionsScreen(Frame owner, TerrainConfig terrainConfig, int chunkWidth, int cellSize) {
		super(owner);
		getContentPane().setBackground(GuiUtils.BACKGROUND);
		this.cancelled = true;
		this.chunkWidthInMetres = chunkWidth * cellSize;
		setModal(true);
		setResizable(false);
		init();
		setTerrainConfig(terrainConfig);
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	public int getViewDistance() {
		// Throws NumberFormatException when the text is not a whole number;
		// updateViewDistanceEquivalent catches it, and OK validates before the dialog closes.
		return Integer.parseInt(this.viewDistance.getText());
	}

	public int getDetailLevel() {
		// Maps the selected label back to its index in detailOptions; with nothing selected,
		// indexOf gives -1.
		return Arrays.asList(detailOptions).indexOf(this.detailLevelButtons.getSelectedValue());
	}

	public boolean isUsePhysics() {
		return this.usePhysics.isSelected();
	}

	public boolean isGroundHugging() {
		return this.groundHugging.isSelected();
	}

	public boolean isPhysicalAtmosphere() {
		return this.physicalAtmosphere.isSelected();
	}

	public boolean isShadedTerrain() {
		return this.shadedTerrain.isSelected();
	}

	public int getSatelliteBlend() {
		return this.satelliteBlend.getValue();
	}

	public int getSatelliteZoom() {
		// Inverse of the subtraction in setTerrainConfig; for example Standard, index 1, gives
		// zoom 17.
		return TerrainConfig.MIN_SATELLITE_ZOOM + this.satelliteDetail.getSelectedIndex();
	}

	private void init() {
		setTitle("Performance Options");
		setLayout(new MigLayout());
		add(new JLabel("Change these options if the program runs too slow"), "span, wrap");
		add(new JLabel("View distance (2-20+): "));
		this.viewDistance = new JTextField(5);
		// Recomputes the metres label on every edit, so it follows typing character by character.
		viewDistance.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateViewDistanceEquivalent();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateViewDistanceEquivalent();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateViewDistanceEquivalent();
			}
		});
		add(this.viewDistance, "wrap");
		this.viewDistanceMetres = new JLabel("");
		// Keeps the same size but makes it italic, marking the line as a derived hint rather than
		// an input.
		this.viewDistanceMetres.setFont(this.viewDistanceMetres.getFont().deriveFont(Font.ITALIC, this.viewDistanceMetres.getFont().getSize()));
		add(this.viewDistanceMetres, "span, wrap");
		add(new JLabel("Detail Level: "));
		add(getDetailLevelPanel(), "wrap");
		add(new JLabel("Enable physics: "));
		this.usePhysics = new JCheckBox();
		add(this.usePhysics, "wrap");
		add(new JLabel("Hug terrain while flying: "));
		this.groundHugging = new JCheckBox();
		add(this.groundHugging, "wrap");
		add(new JLabel("Physics based atmosphere: "));
		this.physicalAtmosphere = new JCheckBox();
		this.physicalAtmosphere.setToolTipText("Physically based sky colours, sunlight and aerial perspective (distant terrain fades into the atmosphere)");
		add(this.physicalAtmosphere, "wrap");
		add(new JLabel("Shaded terrain: "));
		this.shadedTerrain = new JCheckBox();
		this.shadedTerrain.setToolTipText("Light the terrain, water and vegetation with the sun and sky, so slopes are shaded and it gets dark at night");
		add(this.shadedTerrain, "wrap");
		add(new JLabel("Satellite imagery: "));
		add(getSatelliteBlendSlider(), "wrap");
		add(new JLabel("Satellite detail: "));
		this.satelliteDetail = new JComboBox<>(satelliteDetailOptions);
		this.satelliteDetail.setToolTipText("Higher detail uses more memory and downloads more tiles. Where the detail isn't available the next lower level is used.");
		add(this.satelliteDetail, "wrap");
		add(getDefaultsButton());
		add(getFastestButton(), "wrap");
		add(getVegetationFolderPanel(), "span, wrap");
		add(getBottomPanel(), "span, al right, wrap");
	}

	private JSlider getSatelliteBlendSlider() {
		// Range 20 to 100 with 80 as the starting value; labels sit at 20, 50 and 100, with ticks
		// every 10.
		this.satelliteBlend = new JSlider(TerrainConfig.MIN_SATELLITE_BLEND, TerrainConfig.MAX_SATELLITE_BLEND,
			TerrainConfig.DEFAULT_SATELLITE_BLEND);
		this.satelliteBlend.setOpaque(false);
		this.satelliteBlend.setMajorTickSpacing(10);
		this.satelliteBlend.setPaintTicks(true);
		Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		labels.put(TerrainConfig.MIN_SATELLITE_BLEND, new JLabel("Faint"));
		labels.put(50, new JLabel("Blend"));
		labels.put(TerrainConfig.MAX_SATELLITE_BLEND, new JLabel("Photo"));
		this.satelliteBlend.setLabelTable(labels);
		this.satelliteBlend.setPaintLabels(true);
		this.satelliteBlend.setToolTipText("How strongly the satellite imagery is draped over the terrain in Satellite mode");
		return this.satelliteBlend;
	}

	private JPanel getVegetationFolderPanel() {
		JPanel result = GuiUtils.createJPanel(new MigLayout());
		result.add(new JLabel("Vegetation folder:"));
		this.vegetationField = new JTextField(15);
		result.add(this.vegetationField);
		result.add(new JButton(new AbstractAction("Change") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens in the folder currently typed; the field changes only when the user
				// approves a choice.
				JFileChooser fileChooser = new JFileChooser(vegetationField.getText());
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int response = fileChooser.showDialog(OptionsScreen.this, "Choose Folder");
				if (response != JFileChooser.APPROVE_OPTION) {
					return;
				}
				vegetationField.setText(fileChooser.getSelectedFile().getAbsolutePath());
			}
		}), "wrap");
		return result;
	}

	private JPanel getBottomPanel() {
		// One row and two columns, so OK and Cancel get equal widths.
		JPanel inside = GuiUtils.createJPanel(new GridLayout(1, 2));
		inside.add(getOKButton());
		inside.add(getCancelButton());
		return inside;
	}

	/**
	 * Blanks the label instead of showing an error while the text is empty or not a whole number,
	 * for example halfway through typing.
	 */
	private void updateViewDistanceEquivalent() {
		try {
			int viewDistanceChunks = getViewDistance();
			int metres = calculateMetres(viewDistanceChunks);
			this.viewDistanceMetres.setText("View distance " + viewDistanceChunks + " is equivalent to " + metres + " metres");
		} catch (NumberFormatException e) {
			this.viewDistanceMetres.setText("");
		}
	}

	private int calculateMetres(int viewDistanceChunks) {
		// For example 10 chunks at 32 metres per chunk gives 320.
		return viewDistanceChunks * this.chunkWidthInMetres;
	}

	private void setTerrainConfig(TerrainConfig terrainConfig) {
		this.viewDistance.setText(Integer.toString(terrainConfig.getViewDistance()));
		this.usePhysics.setSelected(terrainConfig.isUsePhysics());
		this.groundHugging.setSelected(terrainConfig.isGroundHugging());
		this.physicalAtmosphere.setSelected(terrainConfig.isPhysicalAtmosphere());
		this.shadedTerrain.setSelected(terrainConfig.isShadedTerrain());
		this.satelliteBlend.setValue(terrainConfig.getSatelliteBlend());
		// The config zoom must lie in 16 to 19 to land on one of the four entries.
		this.satelliteDetail.setSelectedIndex(terrainConfig.getSatelliteZoom() - TerrainConfig.MIN_SATELLITE_ZOOM);
		// The config detail level must be 0, 1 or 2 to index detailOptions.
		this.detailLevelButtons.setSelectedValue(detailOptions[terrainConfig.getDetailLevel()]);
		this.vegetationField.setText(terrainConfig.getVegetationFolder());
		// Refreshes the metres label for the value just loaded.
		updateViewDistanceEquivalent();
	}

	private JComponent getDetailLevelPanel() {
		this.detailLevelButtons = new JXRadioGroup<String>(detailOptions);
		this.detailLevelButtons.setOpaque(false);
		return this.detailLevelButtons;
	}

	private JButton getOKButton() {
		return new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An invalid view distance leaves the dialog open with cancelled still true.
				if (!validateFields())
					return;
				cancelled = false;
				OptionsScreen.this.setVisible(false);
			}
		});
	}

	public TerrainConfig getConfig() {
		// Builds a new config from the current widget values rather than editing the one passed
		// in; the view distance parse throws if the text is not a whole number.
		TerrainConfig result = new TerrainConfig();
		result.setViewDistance(getViewDistance());
		result.setUsePhysics(isUsePhysics());
		result.setGroundHugging(isGroundHugging());
		result.setPhysicalAtmosphere(isPhysicalAtmosphere());
		result.setShadedTerrain(isShadedTerrain());
		result.setSatelliteBlend(getSatelliteBlend());
		result.setSatelliteZoom(getSatelliteZoom());
		result.setDetailLevel(getDetailLevel());
		result.setVegetationFolder(this.vegetationField.getText());
		return result;
	}

	private boolean validateFields() {
		try {
			int viewDistanceChunks = Integer.parseInt(this.viewDistance.getText());
			// Accepts 1 to 30 inclusive.
			if (viewDistanceChunks < 1 || viewDistanceChunks > TerrainConfig.MAX_VIEW_DISTANCE) {
				displayError("View distance should be between 1 and 30");
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			displayError("View distance must be a whole number greater than 0");
			return false;
		}
	}

	private void displayError(String message) {
		JOptionPane.showMessageDialog(this, message);
	}

	private JButton getCancelButton() {
		return new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Resets the flag in case an earlier OK cleared it before the dialog was shown
				// again.
				cancelled = true;
				OptionsScreen.this.setVisible(false);
			}
		});
	}

	private JButton getFastestButton() {
		return new JButton(new AbstractAction("Set to Fastest") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only view distance, physics and detail level change; the other settings keep
				// their current values.
				viewDistance.setText("2");
				usePhysics.setSelected(false);
				detailLevelButtons.setSelectedValue(detailOptions[0]);
			}
		});
	}

	private JButton getDefaultsButton() {
		return new JButton(new AbstractAction("Set to Defaults") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ground hugging and the vegetation folder are left unchanged by the defaults.
				viewDistance.setText(Integer.toString(TerrainConfig.DEFAULT_VIEW_DISTANCE));
				usePhysics.setSelected(true);
				physicalAtmosphere.setSelected(TerrainConfig.DEFAULT_PHYSICAL_ATMOSPHERE);
				shadedTerrain.setSelected(TerrainConfig.DEFAULT_SHADED_TERRAIN);
				detailLevelButtons.setSelectedValue(detailOptions[TerrainConfig.DEFAULT_DETAIL_LEVEL]);
				satelliteBlend.setValue(TerrainConfig.DEFAULT_SATELLITE_BLEND);
				satelliteDetail.setSelectedIndex(TerrainConfig.DEFAULT_SATELLITE_ZOOM - TerrainConfig.MIN_SATELLITE_ZOOM);
			}
		});
	}

}
