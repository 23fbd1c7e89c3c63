/*
 * Runs a PhysicsPager in the BulletAppState's physics space: each frame it hands the pager the
 * player's location, while the player is enabled, and lets it update; when the state ends the
 * pager stops its worker and removes its bodies.
 */
package talveno.minecraft.blocks;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.bullet.BulletAppState;

import talveno.minecraft.terrain3d.PlayerController;

public class PhysicsPagerState extends BaseAppState {

    private final NewTerrainPager terrainPager;
    private PhysicsPager physicsChunkPager;

    public PhysicsPagerState(NewTerrainPager terrainPager) {
        this.terrainPager = terrainPager;
    }

    public PhysicsPager getPhysicsChunkPager() {
        return physicsChunkPager;
    }

    @Override
    protected void initialize(Application application) {
        physicsChunkPager = new PhysicsPager(getState(BulletAppState.class).getPhysicsSpace(), terrainPager);
    }

    @Override
    public void update(float tpf) {
        PlayerController player = getState(PlayerController.class);
        if (player != null && player.isEnabled()) {
            physicsChunkPager.setLocation(player.getPhysicsLocation());
            physicsChunkPager.update();
        }
    }

    @Override
    protected void cleanup(Application application) {
        physicsChunkPager.cleanup();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
