/*
 * The viewer's sky: a SkyControl that also switches a physically based atmosphere on and off. On,
 * the sky's light updater drives the scene's sun and ambient light, and a fog filter coloured like
 * the sky's haze fades distant terrain into it (aerial perspective). Off, the standard SkyControl
 * sky over fixed white light.
 */
package talveno.minecraft.terrain3d;

import com.jme3.asset.AssetManager;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.FogFilter;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;

import jme3utilities.sky.SkyControl;
import jme3utilities.sky.StarsOption;

public class PhysicalSkyControl extends SkyControl {

    private static final ColorRGBA FIXED_AMBIENT = new ColorRGBA(0.4f, 0.4f, 0.4f, 1f);

    private final Camera camera;
    private final DirectionalLight sun = new DirectionalLight(new Vector3f(-1f, -2f, -1f).normalizeLocal());
    private final AmbientLight ambient = new AmbientLight(FIXED_AMBIENT);
    private final FogFilter fog = new FogFilter(ColorRGBA.White, 0.8f, 1000f);
    private final FilterPostProcessor processor;
    private boolean physicalSky;

    /** Adds itself, its lights and its fog to the scene. */
    public PhysicalSkyControl(AssetManager assetManager, Camera camera, ViewPort viewPort, Node root) {
        super(assetManager, camera, 0.9f, StarsOption.TopDome, true);
        this.camera = camera;
        getSunAndStars().setAxes(new Vector3f(0f, 0f, -1f), Vector3f.UNIT_Y);
        getUpdater().addViewPort(viewPort);
        setCloudiness(0.6f);
        root.addLight(sun);
        root.addLight(ambient);
        processor = new FilterPostProcessor(assetManager);
        processor.addFilter(fog);
        viewPort.addProcessor(processor);
        root.addControl(this);
        setEnabled(true);
        setPhysicalSky(false);
    }

    public void setPhysicalSky(boolean physicalSky) {
        this.physicalSky = physicalSky;
        getUpdater().setMainLight(physicalSky ? sun : null);
        getUpdater().setAmbientLight(physicalSky ? ambient : null);
        if (!physicalSky) {
            sun.setColor(ColorRGBA.White);
            ambient.setColor(FIXED_AMBIENT);
        }
    }

    @Override
    public void controlUpdate(float tpf) {
        super.controlUpdate(tpf);
        // A processor that starts with no filter on draws nothing, so the fog stays on until the
        // processor has started with the first frame.
        if (processor.isInitialized()) {
            fog.setEnabled(physicalSky);
        }
        if (physicalSky && getUpdater().getBackgroundColor() != null) {
            fog.setFogColor(getUpdater().getBackgroundColor());
            // the fog shader takes this as the far plane when it works out distances
            fog.setFogDistance(camera.getFrustumFar());
        }
    }
}
