/*
 * Keeps static Bullet collision bodies registered in a PhysicsSpace for the grid of chunk pages
 * around a moving location, building them on a background thread and adding them on the caller's
 * thread. Each update() call recomputes the wanted page set when the location changes page, or at
 * least every 30 calls, drops bodies for pages no longer wanted, and refills the work queue
 * nearest-first. The worker thread takes pages from that queue, builds a rigid body from the
 * chunk's collision mesh, and posts the result to a concurrent queue. update() then adds at most
 * one finished body per call. cleanup() stops the worker and removes the attached bodies.
 */
package talveno.minecraft.blocks;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.MeshCollisionShape;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.ChunkManager;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * When moving around the world, this class is responsible to keep the enough chunks nearby who have collision
 * surfaces loaded for collision tests by PhysicsSpace.
 */
public class PhysicsPager {

    /**
     * Two below normal priority, so mesh-shape building yields to the render and update threads.
     */
    private static final int THREAD_PRIORITY = Thread.NORM_PRIORITY - 2;

    private final Thread modelGenerationThread;
    private Vec3i centerPage;
    private final Vec3i gridSize;
    /**
     * Clamp the page grid in getPages; at these extremes they leave the grid unclamped.
     */
    private Vec3i gridLowerBounds = new Vec3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    private Vec3i gridUpperBounds = new Vec3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    /**
     * Concurrent because the worker thread reads it to skip pages that went out of range while
     * queued.
     */
    private final Set<Vec3i> pagesThatShouldBeInPhysicsSpace = ConcurrentHashMap.newKeySet();
    /**
     * Only touched from the update/cleanup thread, so a plain HashSet; it includes pages whose
     * mesh had no triangles and therefore have no body.
     */
    private final Set<Vec3i> pagesThatAreInPhysicsSpace = new HashSet<>();
    private final Queue<ModelGenerationResult> modelGenerationResults;
    private final BlockingQueue<Vec3i> modelGenerationQueue;
    @Getter @Setter
    private Vector3f location = new Vector3f();
    @Setter
    private Predicate<Vec3i> pageFilter = page -> true;
    /**
     * Only pages that actually got a body appear here, so detachPage must tolerate missing keys.
     */
    private final Map<Vec3i, PhysicsRigidBody> physicsRigidBodies;
    private final PhysicsSpace physicsSpace;
    private final NewTerrainPager terrainPager;
    /**
     * Counts update() calls since the last queue refresh.
     */
    private int queueUpdaterTick;

    public PhysicsPager(PhysicsSpace physicsSpace, NewTerrainPager terrainPager) {
        this.terrainPager = terrainPager;
        this.physicsSpace = physicsSpace;
        this.gridSize = BlocksConfig.getInstance().getPhysicsGrid();
        this.modelGenerationResults = new ConcurrentLinkedQueue<>();
        this.modelGenerationQueue = new LinkedBlockingQueue<>();
        this.physicsRigidBodies = new HashMap<>();
        this.modelGenerationThread = createGenerationThread();
        this.modelGenerationThread.start();
    }

    /**
     * Update continiously, i.e. whenever the user moves. Essentially this method will update
     * the queues from the center page and attach one model to to physics space.
     */
    public void update() {
        updateCenterPage();
        attachNextPage();
    }

    public boolean isPageInPhysicsMesh(Vec3i page) {
        return pagesThatAreInPhysicsSpace.contains(page);
    }

    private void attachNextPage() {
        // Only one result per frame, which spreads the cost of adding mesh shapes to the physics
        // space over several frames.
        ModelGenerationResult model = modelGenerationResults.poll();
        if (model == null) {
            return;
        }
        // Results for pages that left the grid while being built are dropped here rather than
        // attached.
        if (pagesThatShouldBeInPhysicsSpace.contains(model.page)) {
            if (!pagesThatAreInPhysicsSpace.contains(model.page)) {
                if (model.physicsRigidBody != null) {
                    physicsSpace.addCollisionObject(model.physicsRigidBody);
                    physicsRigidBodies.put(model.page, model.physicsRigidBody);
                }
                // Marked as present even without a body, so an empty chunk is not queued for
                // generation again.
                pagesThatAreInPhysicsSpace.add(model.page);
            }
        }
    }

    private void updateCenterPage() {
        queueUpdaterTick++;
        Vec3i newCenterPage = ChunkManager.getChunkLocation(location);
        // The modulo check forces a refresh at least every 30 calls even while standing still,
        // which retries pages whose chunk or mesh was not ready yet.
        if (!Objects.equals(newCenterPage, centerPage) || queueUpdaterTick % 30 == 0) {
            setCenterPage(newCenterPage);
            updateQueues();
            queueUpdaterTick = 0;
        }
    }

    private void updateQueues() {
        Set<Vec3i> allPages = getPages();
        Set<Vec3i> newPages = allPages.stream().filter(pageFilter).collect(Collectors.toSet());

        // retainAll followed by addAll makes the set equal newPages while keeping the same
        // concurrent instance that the worker reads.
        pagesThatShouldBeInPhysicsSpace.retainAll(newPages);
        pagesThatShouldBeInPhysicsSpace.addAll(newPages);

        Set<Vec3i> pagesToDelete = new HashSet<>(pagesThatAreInPhysicsSpace);
        pagesToDelete.removeAll(pagesThatShouldBeInPhysicsSpace);

        for (Vec3i page : pagesToDelete) {
            detachPage(page);
            pagesThatAreInPhysicsSpace.remove(page);
        }

        Set<Vec3i> pagesToGenerate = new HashSet<>(pagesThatShouldBeInPhysicsSpace);
        pagesToGenerate.removeAll(pagesThatAreInPhysicsSpace);
        List<Vec3i> pagesToGenerateList = new ArrayList<>(pagesToGenerate);
        // Nearest pages first by squared page distance, so collision appears under the location
        // before farther pages.
        pagesToGenerateList.sort(Comparator.comparingInt(page -> page.getDistanceSq(centerPage)));
        // Clearing drops stale work from the previous center; the worker re-checks membership
        // anyway for a page it has already taken.
        modelGenerationQueue.clear();
        modelGenerationQueue.addAll(pagesToGenerateList);
    }

    private void detachPage(Vec3i page) {
        PhysicsRigidBody rigidBody = physicsRigidBodies.remove(page);
        if (rigidBody != null) {
            physicsSpace.removeCollisionObject(rigidBody);
        }
    }

    // empty if there is no center page or grid size yet
    private Set<Vec3i> getPages() {
        if (centerPage == null || gridSize == null) {
            return Collections.emptySet();
        }
        // Half-width is (size - 1) / 2, e.g. grid size 5 around x = 10 gives 8..12; an even size 4
        // gives half-width 1, so only 9..11.
        int minX = Math.max(centerPage.x - ((gridSize.x - 1) / 2), gridLowerBounds.x);
        int maxX = Math.min(centerPage.x + ((gridSize.x - 1) / 2), gridUpperBounds.x);
        int minY = Math.max(centerPage.y - ((gridSize.y - 1) / 2), gridLowerBounds.y);
        int maxY = Math.min(centerPage.y + ((gridSize.y - 1) / 2), gridUpperBounds.y);
        int minZ = Math.max(centerPage.z - ((gridSize.z - 1) / 2), gridLowerBounds.z);
        int maxZ = Math.min(centerPage.z + ((gridSize.z - 1) / 2), gridUpperBounds.z);

        Set<Vec3i> pages = new HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pages.add(new Vec3i(x, y, z));
                }
            }
        }
        return pages;
    }

    /**
     * Set a page that represents the center of interest.
     * @param centerPage Center page
     */
    private void setCenterPage(Vec3i centerPage) {
        this.centerPage = centerPage;
    }

    private Thread createGenerationThread() {
        Thread result = new Thread(() -> {
            while (true) {
                try {
                    // Blocks until work arrives; an interrupt from cleanup() surfaces here as
                    // InterruptedException and ends the loop.
                    Vec3i nextPage = modelGenerationQueue.take();
                    if (!pagesThatShouldBeInPhysicsSpace.contains(nextPage)) {
                        continue;
                    }
                    Chunk chunk = terrainPager.getChunk(nextPage);
                    // A missing chunk or mesh is skipped with no result; the page is only retried
                    // when updateQueues refills the queue.
                    if (chunk == null) {
                        continue;
                    }
                    Mesh collisionMesh = chunk.getCollisionMesh();
                    if (collisionMesh == null) {
                        continue;
                    }
                    PhysicsRigidBody physicsRigidBody = null;
                    // A zero-triangle mesh yields a result with a null body, so the page still
                    // counts as handled.
                    if (collisionMesh.getTriangleCount() >= 1) {
                        // Mass 0 makes a static Bullet body that collides but is never moved by
                        // the simulation.
                        physicsRigidBody = new PhysicsRigidBody(new MeshCollisionShape(collisionMesh), 0f);
                        physicsRigidBody.setPhysicsLocation(getWorldLocation(nextPage));
                    }
                    modelGenerationResults.add(new ModelGenerationResult(nextPage, physicsRigidBody));
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    // Any other failure is printed and the loop continues with the next page, so
                    // one bad chunk does not stop the worker.
                    e.printStackTrace();
                }
            }
        });
        // Daemon, so this endless loop does not keep the JVM alive if cleanup() is never called.
        result.setDaemon(true);
        result.setPriority(THREAD_PRIORITY);
        result.setName("PhysicsRigidBodyGeneration");
        return result;
    }

    private static Vector3f getWorldLocation(Vec3i page) {
        Vec3i chunkSize = BlocksConfig.getInstance().getChunkSize();
        float blockScale = BlocksConfig.getInstance().getBlockScale();
        // Page times chunk size times block scale, plus half a block on each axis: page (1, 0, 2),
        // chunk size 32 and scale 1 give (32.5, 0.5, 64.5).
        return page.toVector3f().multLocal(chunkSize.toVector3f()).multLocal(blockScale)
                .addLocal(0.5f * blockScale, 0.5f * blockScale, 0.5f  * blockScale);
    }

    public void cleanup() {
        modelGenerationThread.interrupt();
        // Runs on the caller's thread; pages without a body are simply not found in
        // physicsRigidBodies.
        pagesThatAreInPhysicsSpace.forEach(this::detachPage);
    }

    /**
     * Hands a page and its body, which may be null, from the worker thread to attachNextPage.
     */
    private static class ModelGenerationResult {

        private final Vec3i page;
        private final PhysicsRigidBody physicsRigidBody;

        public ModelGenerationResult(Vec3i page, PhysicsRigidBody physicsRigidBody) {
            this.page = page;
            this.physicsRigidBody = physicsRigidBody;
        }

    }

}
