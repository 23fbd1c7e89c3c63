/*
 * The loaded terrain in world units: one block per grid cell, the grid's top-left cell at x = 0,
 * z = 0 with columns along +x and rows along +z (south), and heights in blocks (elevation divided
 * by the cell size, rounded). Outside the grid, and where it has no data, a column has no blocks.
 */
package talveno.minecraft.core;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

public class World {

    private final TerrainDataTile tile;
    private final ArcAsciiFile grid;

    public World(TerrainDataTile tile) {
        this.tile = tile;
        this.grid = tile.getArcAsciiFile();
    }

    public TerrainDataTile getTile() {
        return tile;
    }

    public int getCellSize() {
        return grid.getCellSize();
    }

    /** The middle of the grid, in world x and z. */
    public Point getCentre() {
        return new Point(grid.getNumberOfColumns() / 2f, grid.getNumberOfRows() / 2f);
    }

    private boolean isInside(int x, int z) {
        return x >= 0 && z >= 0 && x < grid.getNumberOfColumns() && z < grid.getNumberOfRows();
    }

    /** How many ground blocks stand in the column at block x, z. */
    public int getGroundHeight(int x, int z) {
        if (!isInside(x, z) || Float.isNaN(grid.getHeight(x, z))) {
            return 0;
        }
        return Math.max(0, Math.round(grid.getHeight(x, z) / grid.getCellSize()));
    }

    /** The block height that the tallest vegetation in the column reaches, 0 where there is none. */
    public int getVegetationHeight(int x, int z) {
        float[] heights = isInside(x, z) ? tile.getVegetationHeights(x, z) : null;
        if (heights == null) {
            return 0;
        }
        float top = 0;
        for (float height : heights) {
            top = Math.max(top, height);
        }
        return Math.round(top / grid.getCellSize());
    }

    /** The ground height under a location; 0 outside the grid. */
    public float getWorldHeight(Vector3f location) {
        return getGroundHeight((int) FastMath.floor(location.x), (int) FastMath.floor(location.z));
    }

    /**
     * The height under a location, NaN where the grid has none.
     *
     * @param includeVegetation true for the top of any vegetation there, false for the ground
     */
    public float getWorldHeightIfAvailable(Vector3f location, boolean includeVegetation) {
        int x = (int) FastMath.floor(location.x);
        int z = (int) FastMath.floor(location.z);
        if (!isInside(x, z) || Float.isNaN(grid.getHeight(x, z))) {
            return Float.NaN;
        }
        int ground = getGroundHeight(x, z);
        return includeVegetation ? Math.max(ground, getVegetationHeight(x, z)) : ground;
    }
}
