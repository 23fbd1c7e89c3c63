/*
 * Tests Terrain3D.loadWorld on small generated grids. It covers the geographic bounds and heights
 * of a 4 x 4 tile, and where vegetation heights come from: a LAS point cloud beside the grid, or a
 * PNG image with the grid's base name. A vegetation file that cannot be read leaves the tile
 * without vegetation. The helpers write the grid and a minimal LAS file by hand into a temporary
 * folder.
 */
package talveno.minecraft.terrain3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.World;

class LoadWorldTest {

    @TempDir
    Path folder;

    /** A 4 x 4 grid of cell size 2 at UTM 33N 500000, 6600000; heights 10 in the top row, 20 below. */
    private File writeGrid() throws IOException {
        // Heights are divided by the cell size and world z grows from the first file row: the 10 m
        // top row stands 5 blocks high at z = 0.5, and the 20 m rows stand 10 blocks high at z =
        // 3.5.
        return Files.writeString(folder.resolve("tile.asc"), "ncols 4\nnrows 4\nxllcorner 500000\n"
                + "yllcorner 6600000\ncellsize 2\n10 10 10 10\n20 20 20 20\n20 20 20 20\n20 20 20 20\n").toFile();
    }

    @Test
    void loadsTheGridInBlocksWithItsBounds() throws IOException {
        World world = Terrain3D.loadWorld(writeGrid(), "32633", "");
        GeoRectangle bounds = world.getTile().getBounds();
        // Easting 500000 is the central meridian of UTM zone 33, which is 15° E, so the south-west
        // corner's longitude is exactly 15.
        assertEquals(59.53, bounds.southWest().latitude(), 0.01);
        assertEquals(15.0, bounds.southWest().longitude(), 0.001);
        assertTrue(bounds.northEast().latitude() > bounds.southWest().latitude());
        // The maximum elevation stays in metres and is not divided by the cell size.
        assertEquals(20f, world.getTile().getMaxElevation());
        assertEquals(5f, world.getWorldHeight(new Vector3f(1.5f, 0, 0.5f)));
        assertEquals(10f, world.getWorldHeightIfAvailable(new Vector3f(1.5f, 0, 3.5f), true));
        // outside the grid
        assertEquals(0f, world.getWorldHeight(new Vector3f(-1f, 0, 1f)));
        assertTrue(Float.isNaN(world.getWorldHeightIfAvailable(new Vector3f(4.5f, 0, 1f), false)));
    }

    /** A LAS 1.2 file of point format 0: x, y, z in centimetres over 500000, 6600000, 0, and a class. */
    private void writeLas(File file, int[][] points) throws IOException {
        // A 227-byte header plus 20 bytes per point record, with every multi-byte field
        // little-endian as LAS requires.
        ByteBuffer b = ByteBuffer.allocate(227 + 20 * points.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("LASF".getBytes()).position(24);
        b.put((byte) 1).put((byte) 2).position(94);
        // From offset 94: header size, offset to the point data, zero variable-length records,
        // point format 0, record length 20 and the point count.
        b.putShort((short) 227).putInt(227).putInt(0).put((byte) 0).putShort((short) 20).putInt(points.length);
        b.position(131);
        // A scale of 0.01 on each axis with offsets 500000, 6600000 and 0 makes the stored
        // integers centimetres from the grid's corner. The next line gives the max and min bounds
        // for x, y and z.
        b.putDouble(0.01).putDouble(0.01).putDouble(0.01).putDouble(500000).putDouble(6600000).putDouble(0);
        b.putDouble(500008).putDouble(500000).putDouble(6600008).putDouble(6600000).putDouble(100).putDouble(0);
        for (int[] p : points) {
            // Each record holds x, y and z, a zero intensity and a flags byte, then the class from
            // p[3], then the scan angle, user data and point source id.
            b.putInt(p[0]).putInt(p[1]).putInt(p[2]).putShort((short) 0).put((byte) 0x09).put((byte) p[3]);
            b.put((byte) 0).put((byte) 0).putShort((short) 0);
        }
        Files.write(file.toPath(), b.array());
    }

    @Test
    void vegetationComesFromThePointCloudWithoutTheExcludedClasses() throws IOException {
        File grid = writeGrid();
        // class 5 (high vegetation) in the bottom row's second cell, class 2 (ground) in the top row
        writeLas(new File(folder.toFile(), "tile.las"), new int[][] {{300, 100, 3000, 5}, {500, 700, 4000, 2}});
        World world = Terrain3D.loadWorld(grid, "32633", folder.toString());
        assertEquals(15, world.getVegetationHeight(1, 3));
        assertEquals(0, world.getVegetationHeight(2, 0));
        assertEquals(30f, world.getTile().getMaxElevation());
    }

    @Test
    void pointCloudVegetationKeepsItsRowOnAGridThatIsNotSquare() throws IOException {
        File grid = Files.writeString(folder.resolve("wide.asc"), "ncols 4\nnrows 2\nxllcorner 500000\n"
                + "yllcorner 6600000\ncellsize 2\n10 10 10 10\n20 20 20 20\n").toFile();
        // in the bottom row's second cell
        writeLas(new File(folder.toFile(), "wide.las"), new int[][] {{300, 100, 3000, 5}});
        World world = Terrain3D.loadWorld(grid, "32633", folder.toString());
        // With only 2 rows, the southern row is row 1, so the row comes from this grid's row count
        // and not from its column count.
        assertEquals(15, world.getVegetationHeight(1, 1));
    }

    @Test
    void vegetationComesFromTheImageWhenThereIsNoPointCloud() throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // This pixel, at column 2 of the image's top row, becomes vegetation at cell (2, 3). Its
        // value of 50 gives 25 after division by the 2 m cell size and becomes the new maximum
        // elevation.
        image.setRGB(2, 0, 50);
        ImageIO.write(image, "png", new File(folder.toFile(), "tile.png"));
        World world = Terrain3D.loadWorld(writeGrid(), "32633", folder.toString());
        assertEquals(25, world.getVegetationHeight(2, 3));
        assertEquals(50f, world.getTile().getMaxElevation());
    }

    @Test
    void anUnreadableVegetationFileLeavesTheTileBare() throws IOException {
        // A .laz file with text content: loading must still succeed, with no vegetation and the
        // maximum elevation still at the grid's 20.
        Files.writeString(folder.resolve("tile.laz"), "not a point cloud");
        World world = Terrain3D.loadWorld(writeGrid(), "32633", folder.toString());
        assertNull(world.getTile().getVegetationHeights(1, 3));
        assertEquals(20f, world.getTile().getMaxElevation());
    }
}
