/*
 * The program's start. main loads the settings and the grid (with any vegetation), then opens the
 * 3D view and the control window. simpleInitApp builds the block terrain pager with its shading,
 * the sky and the camera at the grid's centre; each frame the clock moves the sun, the pager
 * follows the camera, and physics (Bullet, the physics pager and the player) is started or
 * stopped to match the settings.
 */
package talveno.minecraft.terrain3d;

import com.jme3.app.LostFocusBehavior;
import com.jme3.app.SimpleApplication;
import com.jme3.bullet.BulletAppState;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.system.AppSettings;
import com.rvandoosselaer.blocks.BlocksConfig;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;

import javax.swing.SwingUtilities;

import jme3utilities.sky.SunAndStars;

import talveno.minecraft.blocks.NewTerrainPager;
import talveno.minecraft.blocks.PhysicsPagerState;
import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.TerrainDataTile;
import talveno.minecraft.core.TerrainShading;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.gui.TerrainController;

public class Terrain3D extends SimpleApplication {

    /** WGS 84 / UTM zone 33N, for grids given without a coordinate system. */
    public static final String DEFAULT_EPSG_CODE = "32633";

    private final World world;
    private volatile TerrainConfig terrainConfig;
    private final Node terrainNode = new Node("Terrain");
    private NewTerrainPager terrainPager;
    private TerrainShading terrainShading;
    private PhysicalSkyControl skyControl;
    private volatile LocalDate date = LocalDate.now();
    private volatile float hour = 12f;
    private volatile float timeChangeRate = 1f;

    public Terrain3D(World world, TerrainConfig terrainConfig) {
        this.world = world;
        this.terrainConfig = terrainConfig;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: Terrain3D GRID.asc [EPSG code, default " + DEFAULT_EPSG_CODE + "]");
            System.exit(2);
        }
        TerrainConfig config = TerrainConfig.loadFromPreferences();
        World world;
        try {
            world = loadWorld(new File(args[0]), args.length > 1 ? args[1] : DEFAULT_EPSG_CODE, config.getVegetationFolder());
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Could not load the terrain: " + e.getMessage());
            System.exit(1);
            return;
        }
        Terrain3D app = new Terrain3D(world, config);
        AppSettings settings = new AppSettings(true);
        settings.setTitle("Terrain3D");
        settings.setResolution(1024, 768);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        // the control window takes the focus, and the view must go on drawing behind it
        app.setLostFocusBehavior(LostFocusBehavior.Disabled);
        app.start();
        SwingUtilities.invokeLater(() -> new TerrainController(app).setVisible(true));
    }

    public static World loadWorld(File gridFile, String epsgCode, String vegetationFolder) throws IOException {
        TerrainDataTile tile = new TerrainDataTile(new ArcAsciiFile(gridFile), new CoordinateTranslator(epsgCode));
        LazVegetationAdder.addVegetation(tile, gridFile, vegetationFolder);
        ArcAsciiFile grid = tile.getArcAsciiFile();
        GeoRectangle bounds = tile.getBounds();
        System.out.printf("Loaded %s: %d x %d cells of %d m, from %.5f, %.5f to %.5f, %.5f, max elevation %.1f m%n",
                gridFile.getName(), grid.getNumberOfColumns(), grid.getNumberOfRows(), grid.getCellSize(),
                bounds.southWest().latitude(), bounds.southWest().longitude(),
                bounds.northEast().latitude(), bounds.northEast().longitude(), tile.getMaxElevation());
        return new World(tile);
    }

    @Override
    public void simpleInitApp() {
        BlocksConfig.initialize(assetManager);
        flyCam.setDragToRotate(true);
        flyCam.setMoveSpeed(30f);
        rootNode.attachChild(terrainNode);
        terrainPager = new NewTerrainPager(world, terrainNode, terrainConfig.getViewDistance());
        terrainShading = new TerrainShading(assetManager);
        terrainPager.addChunkListener(terrainShading);
        skyControl = new PhysicalSkyControl(assetManager, cam, viewPort, rootNode);
        double latitude = world.getTile().getBounds().getCentre().latitude();
        skyControl.getSunAndStars().setObserverLatitude((float) Math.toRadians(latitude));

        Point centre = world.getCentre();
        Vector3f start = new Vector3f(centre.getX(), 0f, centre.getY());
        start.y = world.getWorldHeight(start) + 3f;
        cam.setLocation(start);
        setTerrainConfig(terrainConfig);
    }

    @Override
    public void simpleUpdate(float tpf) {
        synchronized (this) {
            hour += tpf * timeChangeRate / 3600f;
            while (hour >= 24f) {
                hour -= 24f;
                date = date.plusDays(1);
            }
            SunAndStars sun = skyControl.getSunAndStars();
            sun.setSolarLongitude(date.getMonthValue() - 1, date.getDayOfMonth());
            sun.setHour(hour);
        }
        terrainPager.update(cam.getLocation());
        updatePhysics();
    }

    /** Starts the physics states the first time physics is on, and adds or removes the player. */
    private void updatePhysics() {
        PlayerController player = stateManager.getState(PlayerController.class);
        boolean usePhysics = terrainConfig.isUsePhysics();
        if (player == null) {
            if (usePhysics) {
                stateManager.attach(new BulletAppState());
                stateManager.attach(new PhysicsPagerState(terrainPager));
                stateManager.attach(new PlayerController(false));
            }
        } else if (player.isInitialized() && player.isEnabled() != usePhysics) {
            if (usePhysics) {
                Vector3f location = cam.getLocation();
                player.enablePlayerInteraction(new Point(location.x, location.z), location.y, world.getCellSize());
            } else {
                player.setEnabled(false);
            }
        }
    }

    /** Applies the settings; on the render thread. */
    public void setTerrainConfig(TerrainConfig terrainConfig) {
        this.terrainConfig = terrainConfig;
        terrainShading.setShaded(terrainConfig.isShadedTerrain(), terrainNode);
        skyControl.setPhysicalSky(terrainConfig.isPhysicalAtmosphere());
        terrainPager.setViewDistance(terrainConfig.getViewDistance());
        float far = (terrainConfig.getViewDistance() + 2) * BlocksConfig.getInstance().getChunkSize().x
                * BlocksConfig.getInstance().getBlockScale() * FastMath.sqrt(2f);
        cam.setFrustumPerspective(45f, (float) cam.getWidth() / cam.getHeight(), 0.5f, far);
    }

    public TerrainConfig getTerrainConfig() {
        return terrainConfig;
    }

    public World getWorld() {
        return world;
    }

    public PhysicalSkyControl getSkyControl() {
        return skyControl;
    }

    public LocalDate getDate() {
        return date;
    }

    public float getHour() {
        return hour;
    }

    public float getTimeChangeRate() {
        return timeChangeRate;
    }

    /** 0 stops the clock, 1 is real time. */
    public void setTimeChangeRate(float timeChangeRate) {
        this.timeChangeRate = timeChangeRate;
    }

    /** The sun moves there on the next frame. */
    public synchronized void setDateTime(LocalDate date, float hour) {
        this.date = date;
        this.hour = hour;
    }

    public int getOutstandingChunkCount() {
        return terrainPager.getOutstandingChunkCount();
    }

    @Override
    public void destroy() {
        // The states are cleaned up in the order they were attached, Bullet's before the player's,
        // so the player leaves the physics space first.
        PlayerController player = stateManager.getState(PlayerController.class);
        if (player != null) {
            player.setEnabled(false);
        }
        super.destroy();
        // ends the control window too
        System.exit(0);
    }
}
