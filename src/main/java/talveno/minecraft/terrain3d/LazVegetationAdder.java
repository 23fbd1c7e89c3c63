/*
 * Turns two kinds of vegetation input into maps keyed by a flat grid-cell index, computed as row
 * times areaWidth plus column. The LAS path scales each point into real coordinates and drops
 * ground, noise, water and overlap classes. It then buckets the remaining points by cell and
 * returns each cell's heights as a float array. The image path keeps one short value for each
 * pixel whose packed colour is positive.
 */
package talveno.minecraft.terrain3d;

import com.github.mreutegg.laszip4j.LASHeader;
import com.github.mreutegg.laszip4j.LASPoint;
import com.github.mreutegg.laszip4j.LASReader;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.TerrainDataTile;

public class LazVegetationAdder {
    private static final short GROUND = 2;
    private static final short LOW_NOISE = 7;
    private static final short WATER = 9;
    private static final short OVERLAP = 12;
    private static final short HIGH_NOISE = 18;
    
    /**
     * True for the five classification codes held in the constants above; every other class,
     * including unclassified points, counts as vegetation.
     */
    static boolean isExcluded(short classification){
        return classification == GROUND || 
                classification == LOW_NOISE ||
                classification == WATER || 
                classification == OVERLAP ||
                classification == HIGH_NOISE;
    }

    public static Int2ObjectMap<float[]> getVegetationBlocksFromLaz(LASReader lasReader, int areaWidth, int cellSize){
        Int2ObjectMap<List<Float>> result = new Int2ObjectOpenHashMap<>();
        final LASHeader header = lasReader.getHeader();
        for (LASPoint lasPoint : lasReader.getPoints()) {
            
            if(isExcluded(lasPoint.getClassification())){
                continue;
            }
            
            // Raw LAS coordinates are integers; the real value on each axis is offset plus raw
            // value times scale factor.
            double ptX = header.getXOffset() + (lasPoint.getX() * header.getXScaleFactor());
            double ptY = header.getYOffset() + (lasPoint.getY() * header.getYScaleFactor());
            double ptZ = header.getZOffset() + (lasPoint.getZ() * header.getZScaleFactor());

            // points on the max edge would fall outside the grid
            if(ptX == header.getMaxX() || ptY == header.getMaxY()){
                continue;
            }
            // The distance from the file minimum is truncated to an int before the integer
            // division: ptX - minX = 7.9 with cellSize 2 gives 7 / 2 = 3. A cellSize of 0 throws
            // ArithmeticException.
            int xOffset =((int)(ptX - header.getMinX())) / cellSize;
            int yOffset =((int)(ptY - header.getMinY())) / cellSize;
            // Row-major index: yOffset 5, xOffset 3 and areaWidth 100 give 503.
            int index = yOffset * areaWidth + xOffset;
            List<Float>heights = result.get(index);
            if(heights == null){
                heights = new ArrayList<>();
                result.put(index, heights);
            }
            heights.add((float)ptZ);
        }
        Int2ObjectMap<float[]> actualResult = new Int2ObjectOpenHashMap<>();
        // Copies each boxed list into a primitive array in insertion order, so heights keep the
        // order in which the reader returned the points.
        for (Iterator<Int2ObjectMap.Entry<List<Float>>> iterator = result.int2ObjectEntrySet().iterator(); iterator.hasNext();) {
            Int2ObjectMap.Entry<List<Float>>  entry = iterator.next();
            float[] data = new float[entry.getValue().size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = entry.getValue().get(i);
            }
            actualResult.put(entry.getIntKey(), data);

        }
        return actualResult;

    }

    public static Int2ObjectMap<ShortList> getVegetationBlocksFromVegetationImage(BufferedImage image, int areaWidth, int cellSize) {
        Int2ObjectMap<ShortList> result = new Int2ObjectOpenHashMap<>();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // getRGB returns a packed ARGB int, so height is positive only when the alpha
                // byte's top bit is clear and some other bit is set. The short cast below keeps
                // only the low 16 bits.
                int height = image.getRGB(x, y);
                if (height > 0) {
                    // Uses the pixel position directly. If areaWidth is smaller than the image
                    // width, indices from neighbouring rows coincide and the later pixel replaces
                    // the earlier entry.
                    int index = y * areaWidth + x;
                    ShortList shortList = new ShortArrayList();
                    shortList.add((short)height);
                    result.put(index, shortList);
                }
            }
        }
        return result;

    }

    /**
     * Gives the tile the vegetation of the file in the folder that has the grid file's base name:
     * a .laz or .las point cloud, else a .png vegetation image. No folder or no such file leaves
     * the tile bare; a file that can't be read is reported and leaves it bare too.
     */
    public static void addVegetation(TerrainDataTile tile, File gridFile, String folder) {
        if (folder == null || folder.isEmpty()) {
            return;
        }
        String baseName = gridFile.getName().replaceFirst("\\.[^.]*$", "");
        ArcAsciiFile grid = tile.getArcAsciiFile();
        File file = null;
        try {
            for (String extension : new String[] {".laz", ".las"}) {
                file = new File(folder, baseName + extension);
                if (file.isFile()) {
                    tile.setVegetationData(getVegetationBlocksFromLaz(new LASReader(file), grid.getNumberOfColumns(), grid.getCellSize()));
                    return;
                }
            }
            file = new File(folder, baseName + ".png");
            if (!file.isFile()) {
                return;
            }
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("not an image");
            }
            Int2ObjectMap<float[]> vegetation = new Int2ObjectOpenHashMap<>();
            for (Int2ObjectMap.Entry<ShortList> entry : getVegetationBlocksFromVegetationImage(image, grid.getNumberOfColumns(), grid.getCellSize()).int2ObjectEntrySet()) {
                float[] heights = new float[entry.getValue().size()];
                for (int i = 0; i < heights.length; i++) {
                    heights[i] = entry.getValue().getShort(i);
                }
                vegetation.put(entry.getIntKey(), heights);
            }
            tile.setVegetationData(vegetation);
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read the vegetation in " + file + ": " + e.getMessage());
        }
    }

}
