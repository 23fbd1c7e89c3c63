/*
 * Checks that TerrainConfig settings survive a save and load through java.util.prefs, and that
 * stored values outside their allowed range fall back to the defaults. The package's preference
 * node is cleared at the start, and again at the end when the test passes.
 */
package talveno.minecraft.terrain3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class TerrainConfigTest {

    @Test
    void storedSettingsComeBackAndOutOfRangeOnesKeepTheirDefaults() throws Exception {
        Preferences preferences = Preferences.userNodeForPackage(TerrainConfig.class);
        preferences.clear();
        // With nothing stored, loading yields the defaults and an empty vegetation folder.
        TerrainConfig config = TerrainConfig.loadFromPreferences();
        assertEquals(TerrainConfig.DEFAULT_VIEW_DISTANCE, config.getViewDistance());
        assertEquals("", config.getVegetationFolder());

        config.setViewDistance(25);
        config.setUsePhysics(false);
        config.setVegetationFolder("/data/vegetation");
        config.setSatelliteZoom(19);
        TerrainConfig.saveToPreferences(config);
        TerrainConfig loaded = TerrainConfig.loadFromPreferences();
        assertEquals(25, loaded.getViewDistance());
        assertFalse(loaded.isUsePhysics());
        assertEquals("/data/vegetation", loaded.getVegetationFolder());
        assertEquals(19, loaded.getSatelliteZoom());

        // These are written straight into the node, under the keys TerrainConfig loads, with
        // values beyond the limits it accepts, so each of the three must come back as its default.
        preferences.putInt("viewDistance", 40);
        preferences.putInt("satelliteBlend", 10);
        preferences.putInt("detailLevel", 3);
        loaded = TerrainConfig.loadFromPreferences();
        assertEquals(TerrainConfig.DEFAULT_VIEW_DISTANCE, loaded.getViewDistance());
        assertEquals(TerrainConfig.DEFAULT_SATELLITE_BLEND, loaded.getSatelliteBlend());
        assertEquals(TerrainConfig.DEFAULT_DETAIL_LEVEL, loaded.getDetailLevel());
        preferences.clear();
    }
}
