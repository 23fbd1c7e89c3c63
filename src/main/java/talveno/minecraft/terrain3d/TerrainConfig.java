/*
 * Holds the terrain viewer's settings and stores them in the Java Preferences node for this
 * package. Fields start at their defaults. The range-checked setters silently keep the current
 * value when given an out-of-range one. loadFromPreferences goes through those setters, so a
 * stored value outside its range leaves the default in place. saveToPreferences writes every field
 * back under the same keys.
 */
package talveno.minecraft.terrain3d;

import java.util.prefs.Preferences;

public class TerrainConfig {
    /**
     * Preference keys shared by loadFromPreferences and saveToPreferences; renaming one orphans
     * values already stored.
     */
    private static final String USE_PHYSICS = "usePhysics";
    private static final String VIEW_DISTANCE = "viewDistance";
    private static final String DETAIL_LEVEL = "detailLevel";
    private static final String VEGETATION_FOLDER = "vegetationFolder";
    private static final String GROUND_HUGGING = "groundHugging";
    private static final String SATELLITE_BLEND = "satelliteBlend";
    private static final String SATELLITE_ZOOM = "satelliteZoom";
    private static final String PHYSICAL_ATMOSPHERE = "physicalAtmosphere";
    private static final String SHADED_TERRAIN = "shadedTerrain";
    /**
     * Limits enforced by the setters below: view distance accepts 1 to MAX_VIEW_DISTANCE, while
     * blend and zoom accept MIN to MAX inclusive.
     */
    public static final int DEFAULT_VIEW_DISTANCE = 10;
    public static final int DEFAULT_DETAIL_LEVEL = 1;
    public static final int MAX_VIEW_DISTANCE = 30;
    public static final boolean DEFAULT_GROUND_HUGGING = true;
    public static final boolean DEFAULT_PHYSICAL_ATMOSPHERE = true;
    public static final boolean DEFAULT_SHADED_TERRAIN = false;
    public static final int DEFAULT_SATELLITE_BLEND = 80;
    public static final int MIN_SATELLITE_BLEND = 20;
    public static final int MAX_SATELLITE_BLEND = 100;
    public static final int DEFAULT_SATELLITE_ZOOM = 17;
    public static final int MIN_SATELLITE_ZOOM = 16;
    public static final int MAX_SATELLITE_ZOOM = 19;

    private boolean usePhysics = true;
    private int viewDistance = DEFAULT_VIEW_DISTANCE;
    private int detailLevel = DEFAULT_DETAIL_LEVEL;
    /**
     * Null until set; setVegetationFolder rejects null, and loading substitutes an empty string
     * when the key is absent.
     */
    private String vegetationFolder;
    private boolean groundHugging = DEFAULT_GROUND_HUGGING;
    private int satelliteBlend = DEFAULT_SATELLITE_BLEND;
    private int satelliteZoom = DEFAULT_SATELLITE_ZOOM;
    private boolean physicalAtmosphere = DEFAULT_PHYSICAL_ATMOSPHERE;
    private boolean shadedTerrain = DEFAULT_SHADED_TERRAIN;

    public boolean isShadedTerrain() {
        return shadedTerrain;
    }

    public void setShadedTerrain(boolean shadedTerrain) {
        this.shadedTerrain = shadedTerrain;
    }

    public boolean isPhysicalAtmosphere() {
        return physicalAtmosphere;
    }

    public void setPhysicalAtmosphere(boolean physicalAtmosphere) {
        this.physicalAtmosphere = physicalAtmosphere;
    }

    public boolean isUsePhysics() {
        return usePhysics;
    }

    public void setUsePhysics(boolean usePhysics) {
        this.usePhysics = usePhysics;
    }

    public boolean isGroundHugging() {
        return groundHugging;
    }

    public void setGroundHugging(boolean groundHugging) {
        this.groundHugging = groundHugging;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        // Zero, negatives and values above 30 are ignored; setViewDistance(31) leaves the old
        // value.
        if(viewDistance <= 0 || viewDistance > MAX_VIEW_DISTANCE) {
            return;
        }
        this.viewDistance = viewDistance;
    }

    public int getDetailLevel() {
        return detailLevel;
    }

    public void setDetailLevel(int detailLevel) {
        // Accepts only 0, 1 and 2.
        if (detailLevel < 0 || detailLevel > 2) {
            return;
        }
        this.detailLevel = detailLevel;
    }

    public int getSatelliteBlend() {
        return satelliteBlend;
    }

    public void setSatelliteBlend(int satelliteBlend) {
        // Out-of-range blends are ignored; for example, 10 keeps the current value.
        if(satelliteBlend < MIN_SATELLITE_BLEND || satelliteBlend > MAX_SATELLITE_BLEND) {
            return;
        }
        this.satelliteBlend = satelliteBlend;
    }

    public int getSatelliteZoom() {
        return satelliteZoom;
    }

    public void setSatelliteZoom(int satelliteZoom) {
        // Only zoom levels 16 to 19 are kept.
        if(satelliteZoom < MIN_SATELLITE_ZOOM || satelliteZoom > MAX_SATELLITE_ZOOM) {
            return;
        }
        this.satelliteZoom = satelliteZoom;
    }

    public String getVegetationFolder() {
        return vegetationFolder;
    }

    public void setVegetationFolder(String vegetationFolder) {
        // Fails at once with NullPointerException so the field cannot become null through this
        // setter.
        if (vegetationFolder == null) {
            throw new NullPointerException();
        }
        this.vegetationFolder = vegetationFolder;
    }

    public static TerrainConfig loadFromPreferences() {
        final Preferences preferences = Preferences.userNodeForPackage(TerrainConfig.class);
        TerrainConfig result = new TerrainConfig();
        // Each value passes through its setter. A stored viewDistance of 40 is rejected, and the
        // instance keeps DEFAULT_VIEW_DISTANCE from the field initializer.
        result.setViewDistance(preferences.getInt(VIEW_DISTANCE, DEFAULT_VIEW_DISTANCE));
        result.setUsePhysics(preferences.getBoolean(USE_PHYSICS, true));
        result.setDetailLevel(preferences.getInt(DETAIL_LEVEL, DEFAULT_DETAIL_LEVEL));
        // Falls back to an empty string rather than null, so the setter's null check is not
        // tripped when the key is absent.
        result.setVegetationFolder(preferences.get(VEGETATION_FOLDER, ""));
        result.setGroundHugging(preferences.getBoolean(GROUND_HUGGING, DEFAULT_GROUND_HUGGING));
        result.setSatelliteBlend(preferences.getInt(SATELLITE_BLEND, DEFAULT_SATELLITE_BLEND));
        result.setSatelliteZoom(preferences.getInt(SATELLITE_ZOOM, DEFAULT_SATELLITE_ZOOM));
        result.setPhysicalAtmosphere(preferences.getBoolean(PHYSICAL_ATMOSPHERE, DEFAULT_PHYSICAL_ATMOSPHERE));
        result.setShadedTerrain(preferences.getBoolean(SHADED_TERRAIN, DEFAULT_SHADED_TERRAIN));
        return result;
    }

    public static void saveToPreferences(TerrainConfig terrainConfig) {
        final Preferences preferences = Preferences.userNodeForPackage(TerrainConfig.class);
        preferences.putInt(VIEW_DISTANCE, terrainConfig.getViewDistance());
        preferences.putBoolean(USE_PHYSICS, terrainConfig.isUsePhysics());
        preferences.putInt(DETAIL_LEVEL, terrainConfig.getDetailLevel());
        // Preferences.put rejects a null value, so saving a config whose vegetation folder was
        // never set throws NullPointerException.
        preferences.put(VEGETATION_FOLDER, terrainConfig.getVegetationFolder());
        preferences.putBoolean(GROUND_HUGGING, terrainConfig.isGroundHugging());
        preferences.putInt(SATELLITE_BLEND, terrainConfig.getSatelliteBlend());
        preferences.putInt(SATELLITE_ZOOM, terrainConfig.getSatelliteZoom());
        preferences.putBoolean(PHYSICAL_ATMOSPHERE, terrainConfig.isPhysicalAtmosphere());
        preferences.putBoolean(SHADED_TERRAIN, terrainConfig.isShadedTerrain());
    }

    @Override
    public String toString() {
        // Leaves out the vegetation folder and ground hugging.
        return "usePhysics=" + usePhysics + " viewDistance=" + viewDistance + " detailLevel=" + detailLevel +
                " satelliteBlend=" + satelliteBlend + " satelliteZoom=" + satelliteZoom + " physicalAtmosphere=" +
                physicalAtmosphere + " shadedTerrain=" + shadedTerrain;
    }
}
