/*
 * Stand-in for the Blocks library's ChunkManager (com.rvandoosselaer.blocks), which no package
 * registry serves: only the page lookup the project calls.
 */
package com.rvandoosselaer.blocks;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

public class ChunkManager {

    /**
     * The page holding a world location: page p covers p * chunk size * block scale up to, not
     * including, the next page.
     */
    public static Vec3i getChunkLocation(Vector3f location) {
        Vec3i size = BlocksConfig.getInstance().getChunkSize();
        float scale = BlocksConfig.getInstance().getBlockScale();
        return new Vec3i((int) FastMath.floor(location.x / (size.x * scale)),
                (int) FastMath.floor(location.y / (size.y * scale)),
                (int) FastMath.floor(location.z / (size.z * scale)));
    }
}
