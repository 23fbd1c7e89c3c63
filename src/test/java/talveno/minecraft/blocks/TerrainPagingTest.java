/*
 * Tests that NewTerrainPager attaches and detaches chunks as a location moves over a flat world,
 * and that PhysicsPager builds collision bodies whose top matches the ground height. One world is
 * read before all tests from a generated 48 x 48 grid. Each test then calls update repeatedly
 * through updateUntil, until the pager reports no outstanding chunks or the wanted page is in the
 * physics mesh.
 */
package talveno.minecraft.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.PhysicsRayTestResult;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.system.NativeLibraryLoader;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.simsilica.mathd.Vec3i;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.Terrain3D;

class TerrainPagingTest {

    /**
     * Loaded once in loadWorld and shared by both tests.
     */
    private static World world;

    /** A flat 48 x 48 grid, 10 m high in cells of 2 m: 5 blocks. */
    @BeforeAll
    static void loadWorld(@TempDir Path folder) throws IOException {
        // Chunks take their size and materials from the BlocksConfig instance, so it is set up
        // before anything can build one.
        BlocksConfig.initialize(new DesktopAssetManager(true));
        StringBuilder text = new StringBuilder("ncols 48\nnrows 48\nxllcorner 500000\nyllcorner 6600000\ncellsize 2\n");
        // 48 * 48 = 2304 heights of 10 on one line. Each cell is one block, so the grid is 48
        // blocks wide, which is 3 chunks of 16 on each side, and 10 m over 2 m cells gives 5
        // blocks of height.
        text.append("10 ".repeat(48 * 48));
        File grid = Files.writeString(folder.resolve("flat.asc"), text).toFile();
        world = Terrain3D.loadWorld(grid, "32633", null);
    }

    /**
     * Calls update up to 500 times, 10 ms apart (about 5 s), and returns as soon as done holds. If
     * done never holds, the final assertion fails the test.
     */
    private static void updateUntil(Runnable update, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            update.run();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void chunksFollowTheLocationAndListenersHearOfThem() throws InterruptedException {
        Node terrainNode = new Node();
        NewTerrainPager pager = new NewTerrainPager(world, terrainNode, 1);
        List<Vec3i> attached = new ArrayList<>();
        List<Vec3i> detached = new ArrayList<>();
        pager.addChunkListener(new NewTerrainPager.ChunkListener() {
            public void chunkAttached(Vec3i page, Chunk chunk) {
                attached.add(page);
            }

            public void chunkDetached(Vec3i page, Chunk chunk) {
                detached.add(page);
            }
        });
        // With 16-block chunks, x = 8 and z = 8 fall inside page (0, 0, 0).
        Vector3f location = new Vector3f(8, 6, 8);
        updateUntil(() -> pager.update(location), () -> pager.getOutstandingChunkCount() == 0);
        assertTrue(attached.contains(new Vec3i(0, 0, 0)));
        // Nothing has been detached yet, so each attached page must account for exactly one child
        // of terrainNode.
        assertEquals(attached.size(), terrainNode.getQuantity());

        // 40 / 16 = 2, so the location moves into page (2, 0, 2), far enough that page (0, 0, 0)
        // is expected to be dropped.
        location.set(40, 6, 40);
        updateUntil(() -> pager.update(location), () -> pager.getOutstandingChunkCount() == 0);
        assertTrue(detached.contains(new Vec3i(0, 0, 0)));
        assertTrue(attached.contains(new Vec3i(2, 0, 2)));
        // Attached minus detached is the number of chunks that should still hang under the node.
        assertEquals(attached.size() - detached.size(), terrainNode.getQuantity());
    }

    @Test
    void physicsBodiesStandWhereTheGroundIs() throws InterruptedException {
        NativeLibraryLoader.loadNativeLibrary("bulletjme", true);
        PhysicsSpace space = new PhysicsSpace(PhysicsSpace.BroadphaseType.DBVT);
        // The pager inside PhysicsPager gets a fresh node that this test never inspects.
        PhysicsPager physicsPager = new PhysicsPager(space, new NewTerrainPager(world, new Node(), 1));
        physicsPager.setLocation(new Vector3f(8, 6, 8));
        updateUntil(physicsPager::update, () -> physicsPager.isPageInPhysicsMesh(new Vec3i(0, 0, 0)));
        // The ray runs 30 units, from height 20 down to -10, at a point in page (0, 0, 0) where
        // the ground is 5 blocks high.
        List<PhysicsRayTestResult> hits = space.rayTest(new Vector3f(3.5f, 20, 3.5f), new Vector3f(3.5f, -10, 3.5f));
        assertFalse(hits.isEmpty());
        // The hit fraction times the 30-unit ray length is the drop from 20. Block centres sit on
        // whole coordinates and the node is shifted by half a block, so the top of block 4 is at
        // 5, which is a fraction of 0.5.
        assertEquals(5f, 20 - 30 * hits.get(0).getHitFraction(), 0.01f);
        physicsPager.cleanup();
        // cleanup must remove every rigid body the pager added to the space.
        assertEquals(0, space.countRigidBodies());
    }
}
