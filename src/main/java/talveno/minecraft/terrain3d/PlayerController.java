/*
 * Drives the first-person player from keyboard input as a jME app state with three movement modes.
 * onAction only records which keys are held and switches modes. Each frame, update runs
 * playerUpdate, which turns those flags and the camera orientation into a walk direction for the
 * Bullet character, optionally keeps a flying player near the terrain, and moves the camera to the
 * physics location. Gravity is on only in WALKING. WAITING_TO_WALK hovers until the physics mesh
 * under the player is paged in, and then update switches to WALKING.
 */
package talveno.minecraft.terrain3d;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape;
import com.jme3.bullet.control.CharacterControl;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.rvandoosselaer.blocks.ChunkManager;

import talveno.minecraft.blocks.PhysicsPagerState;
import talveno.minecraft.core.GroundFollower;
import talveno.minecraft.core.Point;

public class PlayerController extends BaseAppState implements ActionListener {
    enum FlyingState {FLYING, WALKING, WAITING_TO_WALK}

    /**
     * Null until enablePlayerInteraction runs; it is package-private so StepTickListener can read
     * the character.
     */
    CharacterControl player;
    private static final float PLAYER_GRAVITY = 30f;
    /**
     * The character's location after the last two physics steps, and the time since the last
     * step, kept by StepTickListener; the camera is placed between the two.
     */
    final Vector3f previousStepLocation = new Vector3f();
    final Vector3f currentStepLocation = new Vector3f();
    float unsteppedTime;
    private final StepTickListener stepTickListener = new StepTickListener(this);

    private FlyingState flyingState;
    private Vector3f camDir = new Vector3f();
    private Vector3f camLeft = new Vector3f();
    private Vector3f walkDirection = new Vector3f();
    /**
     * Reset whenever ground hugging is not applied or the player is teleported, so no follow state
     * carries over.
     */
    private final GroundFollower groundFollower = new GroundFollower();

    /**
     * Held-key flags written by onAction and read every frame by playerUpdate.
     */
    private boolean left = false;
    private boolean right = false;
    private boolean up = false;
    private boolean down = false;
    private boolean higher = false;
    private boolean lower = false;

    public PlayerController(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void onAction(String binding, boolean isPressed, float tpf) {
        if (binding.equals("Left")) {
            left = isPressed;
        } else if (binding.equals("Right")) {
            right = isPressed;
        } else if (binding.equals("Up")) {
            up = isPressed;
        } else if (binding.equals("Down")) {
            down = isPressed;
        } else if (binding.equals("Jump")) {
            // Releasing Space always stops climbing, whatever the mode, so a mode change while the
            // key is held cannot leave the flag stuck.
            if (!isPressed) {
                higher = false;
            }
            if (isPressed && flyingState == FlyingState.WALKING &&  isUsePhysics()) {
                player.jump();
            }
            if (isPressed && (flyingState == FlyingState.FLYING || flyingState == FlyingState.WAITING_TO_WALK)) {
                higher = true;
            }
        } else if (binding.equals("Enter")) {
            if (isPressed) {
                // Toggles between WALKING and FLYING. From WAITING_TO_WALK it goes straight to
                // WALKING, before the physics mesh is known to be loaded.
                setFlying(flyingState == FlyingState.WALKING ? FlyingState.FLYING : FlyingState.WALKING);
            }
        } else if (binding.equals("Shift")) {
            // The mode is checked only when the key event arrives; pressing Shift while walking
            // leaves lower false.
            lower = isPressed && (flyingState == FlyingState.FLYING || flyingState == FlyingState.WAITING_TO_WALK);
        }
    }

    private void playerUpdate(Vector3f location, float tpf) {
        if (flyingState != FlyingState.FLYING) {
            // Falling more than 2 below the terrain, or a non-positive terrain height, switches to
            // flying and lifts the player to 1 above the terrain. For example, terrain 50 and y
            // 47.5 gives 47.5 < 48, so the player moves to 51.
            if (location.getY() < getWorldHeight(location) - 2 || getWorldHeight(location) <= 0) {
                setFlying(FlyingState.FLYING);
                player.setPhysicsLocation(new Vector3f(location.getX(), getWorldHeight(location) + 1, location.getZ()));
            }
        }

        // Length of each direction vector fed to the character: 0.4 when flying, 0.15 when walking
        // or waiting.
        float speed = flyingState == FlyingState.FLYING ? 0.4f : 0.15f;

        Vector3f direction = getCamera().getDirection().clone();
        // Outside WALKING, pitching the camera does not change altitude; vertical motion comes
        // only from the higher and lower flags.
        if (flyingState != FlyingState.WALKING) {
            direction.setY(0);
        }
        camDir.set(direction.multLocal(speed));
        camLeft.set(getCamera().getLeft()).multLocal(speed);
        walkDirection.set(0, 0, 0);
        if (left) walkDirection.addLocal(camLeft);
        // negate returns a new vector, so camLeft and camDir stay intact, and opposite keys held
        // together cancel out.
        if (right) walkDirection.addLocal(camLeft.negate());
        if (up) walkDirection.addLocal(camDir);
        if (down) walkDirection.addLocal(camDir.negate());
        if (higher) {
            walkDirection.setY(speed);
        }
        // Applied after higher, so holding Space and Shift together descends.
        if (lower) {
            walkDirection.setY(-speed);
        }
        if(player != null) {
            player.setWalkDirection(walkDirection);
            // After the walk direction is set, groundFollower recomputes the height from the
            // ground height, whether a vertical key is held and whether the player moved sideways.
            if (flyingState == FlyingState.FLYING && isGroundHugging()) {
                final Vector3f newLocation = player.getPhysicsLocation();
                float groundHeight = getTerrain3D().getWorld().getWorldHeightIfAvailable(newLocation, false);
                boolean movedHorizontally = left || right || up || down;
                float newY = groundFollower.apply(groundHeight, newLocation.getY(), higher || lower, movedHorizontally, tpf);
                newLocation.setY(newY);
                player.setPhysicsLocation(newLocation);
            } else {
                groundFollower.reset();
            }
            // The time left over after the last step is the share of the next step to show.
            float accuracy = getPhysicsSpace().getAccuracy();
            unsteppedTime = FastMath.clamp(unsteppedTime, 0, accuracy);
            getCamera().setLocation(previousStepLocation.clone().interpolateLocal(currentStepLocation, unsteppedTime / accuracy));
            unsteppedTime += tpf;
        }
    }

    private void setFlying(FlyingState flyingState) {
        // Without physics, or before enablePlayerInteraction has made the character, this returns
        // at once, so the mode stays FLYING, as set in initialize.
        if (!isUsePhysics() || player == null) {
            return;
        }
        this.flyingState = flyingState;
        player.setGravity(flyingState == FlyingState.WALKING ? PLAYER_GRAVITY : 0);
        if (flyingState != FlyingState.WALKING) {
            // Clears leftover velocity so a fall or jump does not keep moving the player after it
            // leaves walking.
            player.getCharacter().setLinearVelocity(Vector3f.ZERO);
        }
    }

    public void enablePlayerInteraction(Point startLocation, float elevation, int cellSize) {
        // Capsule radius and height are 1 for cells of size 2 or more, else 2; axis argument 1
        // stands the capsule up along Y.
        float height = cellSize >= 2 ? 1 : 2;
        CapsuleCollisionShape playerShape = new CapsuleCollisionShape(height, height, 1);
        player = new CharacterControl(playerShape, .05f);
        player.setJumpSpeed(10);
        player.setFallSpeed(PLAYER_GRAVITY);
        getPhysicsSpace().add(player);
        // Starts hovering so the character cannot fall through terrain whose physics mesh is not
        // loaded yet. The Point's Y maps to world Z.
        setFlying(FlyingState.WAITING_TO_WALK);
        player.setPhysicsLocation(new Vector3f(startLocation.getX(), elevation, startLocation.getY()));
        previousStepLocation.set(player.getPhysicsLocation());
        currentStepLocation.set(previousStepLocation);
        unsteppedTime = 0;
        getPhysicsSpace().addTickListener(stepTickListener);
        groundFollower.reset();
        setEnabled(true);
    }

    public void moveLocationToWorldCoordinate(Point worldCoordinate, float elevation) {
        // Places the player 20 above the elevation when flying, else 3: elevation 100 while
        // walking gives y 103. A walking player goes back to WAITING_TO_WALK until the new area's
        // physics mesh loads.
        int heightAboveGround = flyingState == FlyingState.FLYING ? 20 : 3;
        final Vector3f newLocation = new Vector3f(worldCoordinate.getX(), elevation + heightAboveGround, worldCoordinate.getY());
        if(isUsePhysics()) {
            if (flyingState == FlyingState.WALKING) {
                setFlying(FlyingState.WAITING_TO_WALK);
            }
            player.setPhysicsLocation(newLocation);
        }
        groundFollower.reset();
        getCamera().setLocation(newLocation);
    }

    private void setUpKeys() {
        getInputManager().addMapping("Left", new KeyTrigger(KeyInput.KEY_A));
        getInputManager().addMapping("Right", new KeyTrigger(KeyInput.KEY_D));
        getInputManager().addMapping("Up", new KeyTrigger(KeyInput.KEY_W));
        getInputManager().addMapping("Down", new KeyTrigger(KeyInput.KEY_S));
        getInputManager().addMapping("Jump", new KeyTrigger(KeyInput.KEY_SPACE));
        getInputManager().addMapping("Enter", new KeyTrigger(KeyInput.KEY_RETURN));
        getInputManager().addMapping("Shift", new KeyTrigger(KeyInput.KEY_LSHIFT));
        getInputManager().addListener(this, "Left");
        getInputManager().addListener(this, "Right");
        getInputManager().addListener(this, "Up");
        getInputManager().addListener(this, "Down");
        getInputManager().addListener(this, "Jump");
        getInputManager().addListener(this, "Enter");
        getInputManager().addListener(this, "Shift");
    }

    private InputManager getInputManager() {
        return getApplication().getInputManager();
    }

    private float getWorldHeight(Vector3f location) {
        return getTerrain3D().getWorld().getWorldHeight(location);
    }

    private Camera getCamera() {
        return getApplication().getCamera();
    }

    private boolean isUsePhysics() {
        return getTerrain3D().getTerrainConfig().isUsePhysics();
    }

    private boolean isGroundHugging() {
        return getTerrain3D().getTerrainConfig().isGroundHugging();
    }

    @Override
    public void update(float tpf) {
        super.update(tpf);
        final Vector3f location = getCamera().getLocation();
        playerUpdate(location, tpf);

        // Probes the chunk at terrain height under the camera, not at the camera's own height, so
        // a high-flying player is checked against the chunk it would land on.
        final Vector3f meshLocation = new Vector3f(location.getX(), getWorldHeight(location), location.getZ());
        if (flyingState == FlyingState.WAITING_TO_WALK && isPhysicsMeshLoaded(meshLocation)) {
            setFlying(FlyingState.WALKING);
        }

    }

    private boolean isPhysicsMeshLoaded(Vector3f meshLocation) {
        return getStateManager().getState(PhysicsPagerState.class).getPhysicsChunkPager().isPageInPhysicsMesh(ChunkManager.getChunkLocation(meshLocation));
    }

    private PhysicsSpace getPhysicsSpace() {
        BulletAppState physicsState = getStateManager().getState(BulletAppState.class);
        return physicsState.getPhysicsSpace();
    }

    @Override
    protected void initialize(Application application) {
        setUpKeys();
        flyingState = FlyingState.FLYING;
    }

    @Override
    protected void cleanup(Application application) {

    }

    @Override
    protected void onEnable() {

    }

    @Override
    protected void onDisable() {
        getPhysicsSpace().remove(player);
        getPhysicsSpace().removeTickListener(stepTickListener);
    }

    /**
     * The application must be a Terrain3D; any other application throws ClassCastException.
     */
    private Terrain3D getTerrain3D() {
        return (Terrain3D)getApplication();
    }

    public Vector3f getPhysicsLocation() {
        return player.getPhysicsLocation();
    }
}
