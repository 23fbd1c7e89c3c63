/*
 * Pages block terrain in and out around a moving location. When the location enters another
 * column of pages, or the view distance changes, update() works out the wanted pages: every page
 * column within the view distance, from the page holding its lowest visible block to the page
 * holding its highest. Chunks leaving that set are detached at once; missing ones are built
 * nearest-first on a worker thread and attached a few per update on the caller's thread, and
 * each listener is told of every attach and detach. getChunk serves PhysicsPager's worker from
 * the same cache, building a chunk there when it isn't cached.
 */
package talveno.minecraft.blocks;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.ChunkManager;
import com.rvandoosselaer.blocks.TypeRegistry;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import talveno.minecraft.core.World;

public class NewTerrainPager {

    public interface ChunkListener {
        void chunkAttached(Vec3i page, Chunk chunk);

        void chunkDetached(Vec3i page, Chunk chunk);
    }

    private static final int MAX_ATTACHES_PER_UPDATE = 8;

    private final World world;
    private final Node terrainNode;
    private final Vec3i chunkSize = BlocksConfig.getInstance().getChunkSize();
    private final List<ChunkListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Vec3i, Chunk> chunks = new ConcurrentHashMap<>();
    private final Map<Vec3i, Chunk> attachedChunks = new HashMap<>();
    private final Queue<Vec3i> builtPages = new ConcurrentLinkedQueue<>();
    private final Set<Vec3i> queuedPages = ConcurrentHashMap.newKeySet();
    private final ExecutorService builder = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChunkGeneration");
        thread.setDaemon(true);
        return thread;
    });
    /** Replaced, never changed, so the worker can read it safely. */
    private volatile Set<Vec3i> wantedPages = Set.of();
    private Vec3i centreColumn;
    private int viewDistance;
    private boolean refreshNeeded = true;

    public NewTerrainPager(World world, Node terrainNode, int viewDistance) {
        this.world = world;
        this.terrainNode = terrainNode;
        this.viewDistance = viewDistance;
    }

    public void addChunkListener(ChunkListener listener) {
        listeners.add(listener);
    }

    /** In pages around the location. */
    public void setViewDistance(int viewDistance) {
        refreshNeeded |= viewDistance != this.viewDistance;
        this.viewDistance = viewDistance;
    }

    /** Wanted chunks not attached yet. */
    public int getOutstandingChunkCount() {
        return wantedPages.size() - attachedChunks.size();
    }

    public void update(Vector3f location) {
        Vec3i page = ChunkManager.getChunkLocation(location);
        Vec3i column = new Vec3i(page.x, 0, page.z);
        if (refreshNeeded || !column.equals(centreColumn)) {
            centreColumn = column;
            refreshNeeded = false;
            refresh();
        }
        for (int i = 0; i < MAX_ATTACHES_PER_UPDATE && (page = builtPages.poll()) != null; i++) {
            attach(page);
        }
    }

    /** Safe on any thread. */
    public Chunk getChunk(Vec3i page) {
        Chunk chunk = chunks.get(page);
        return chunk != null ? chunk : createChunk(page);
    }

    private void refresh() {
        Set<Vec3i> wanted = getWantedPages();
        wantedPages = wanted;
        chunks.keySet().retainAll(wanted);
        for (Vec3i page : new ArrayList<>(attachedChunks.keySet())) {
            if (!wanted.contains(page)) {
                Chunk chunk = attachedChunks.remove(page);
                terrainNode.detachChild(chunk.getNode());
                listeners.forEach(listener -> listener.chunkDetached(page, chunk));
            }
        }
        List<Vec3i> missing = new ArrayList<>(wanted);
        missing.removeAll(attachedChunks.keySet());
        missing.sort(Comparator.comparingInt(page -> page.getDistanceSq(centreColumn)));
        for (Vec3i page : missing) {
            if (chunks.containsKey(page)) {
                builtPages.add(page);
            } else if (queuedPages.add(page)) {
                builder.execute(() -> {
                    // off the queue first, so a page wanted again meanwhile is queued again
                    queuedPages.remove(page);
                    // skipped when the page left the view while queued
                    if (wantedPages.contains(page)) {
                        chunks.put(page, getChunk(page));
                        builtPages.add(page);
                    }
                });
            }
        }
    }

    private void attach(Vec3i page) {
        Chunk chunk = chunks.get(page);
        if (chunk == null || !wantedPages.contains(page) || attachedChunks.containsKey(page)) {
            return;
        }
        attachedChunks.put(page, chunk);
        terrainNode.attachChild(chunk.getNode());
        listeners.forEach(listener -> listener.chunkAttached(page, chunk));
    }

    private Set<Vec3i> getWantedPages() {
        Set<Vec3i> result = new HashSet<>();
        for (int dx = -viewDistance; dx <= viewDistance; dx++) {
            for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                if (dx * dx + dz * dz > viewDistance * viewDistance) {
                    continue;
                }
                int pageX = centreColumn.x + dx;
                int pageZ = centreColumn.z + dz;
                // The lowest visible block is the top one of the lowest column in and around the
                // page column, and the highest is the top of the tallest column or vegetation.
                int lowest = Integer.MAX_VALUE;
                int highest = 0;
                for (int x = -1; x <= chunkSize.x; x++) {
                    for (int z = -1; z <= chunkSize.z; z++) {
                        int worldX = pageX * chunkSize.x + x;
                        int worldZ = pageZ * chunkSize.z + z;
                        int ground = world.getGroundHeight(worldX, worldZ);
                        lowest = Math.min(lowest, ground);
                        highest = Math.max(highest, Math.max(ground, world.getVegetationHeight(worldX, worldZ)));
                    }
                }
                if (highest == 0) {
                    continue;
                }
                for (int y = Math.max(lowest - 1, 0) / chunkSize.y; y <= (highest - 1) / chunkSize.y; y++) {
                    result.add(new Vec3i(pageX, y, pageZ));
                }
            }
        }
        return result;
    }

    private Chunk createChunk(Vec3i page) {
        Chunk chunk = new Chunk(page);
        for (int x = -1; x <= chunkSize.x; x++) {
            for (int z = -1; z <= chunkSize.z; z++) {
                int worldX = page.x * chunkSize.x + x;
                int worldZ = page.z * chunkSize.z + z;
                int ground = world.getGroundHeight(worldX, worldZ);
                int vegetation = world.getVegetationHeight(worldX, worldZ);
                for (int y = -1; y <= chunkSize.y; y++) {
                    int worldY = page.y * chunkSize.y + y;
                    if (worldY < ground - 1) {
                        chunk.setBlock(x, y, z, TypeRegistry.ROCK);
                    } else if (worldY < ground) {
                        chunk.setBlock(x, y, z, TypeRegistry.GROUND);
                    } else if (worldY < vegetation) {
                        chunk.setBlock(x, y, z, TypeRegistry.VEGETATION);
                    }
                }
            }
        }
        chunk.update();
        return chunk;
    }
}
