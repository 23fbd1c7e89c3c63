/*
 * Reads an ESRI ASCII grid: a header of ncols, nrows, xllcorner or xllcenter, yllcorner or
 * yllcenter, cellsize and an optional NODATA_value, then the heights row by row, the top (north)
 * row first. Cells holding the NODATA value read as NaN. A file that can't be read as such a grid
 * fails with an IOException whose message names the file and the problem.
 */
package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ArcAsciiFile {

    private final int numberOfColumns;
    private final int numberOfRows;
    private final int cellSize;
    private final float xllcorner;
    private final float yllcorner;
    private final float[] heights;
    private float maxElevation = -Float.MAX_VALUE;

    public ArcAsciiFile(File file) throws IOException {
        String name = file.getName();
        String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).trim();
        if (text.isEmpty()) {
            throw new IOException(name + ": the file is empty");
        }
        String[] tokens = text.split("\\s+");
        Map<String, String> header = new HashMap<>();
        int next = 0;
        while (next + 1 < tokens.length && Character.isLetter(tokens[next].charAt(0))) {
            header.put(tokens[next].toLowerCase(), tokens[next + 1]);
            next += 2;
        }
        numberOfColumns = (int) readWholeNumber(name, header, "ncols");
        numberOfRows = (int) readWholeNumber(name, header, "nrows");
        cellSize = (int) readWholeNumber(name, header, "cellsize");
        // a centre is half a cell from the corner
        xllcorner = header.containsKey("xllcenter") ? readNumber(name, header, "xllcenter") - cellSize / 2f
                : readNumber(name, header, "xllcorner");
        yllcorner = header.containsKey("yllcenter") ? readNumber(name, header, "yllcenter") - cellSize / 2f
                : readNumber(name, header, "yllcorner");
        float noData = header.containsKey("nodata_value") ? readNumber(name, header, "nodata_value") : Float.NaN;

        int count = numberOfColumns * numberOfRows;
        if (tokens.length - next != count) {
            throw new IOException(name + ": expected " + numberOfColumns + " x " + numberOfRows + " = " + count
                    + " heights but found " + (tokens.length - next));
        }
        heights = new float[count];
        for (int i = 0; i < count; i++) {
            float height = parse(name, tokens[next + i]);
            heights[i] = height == noData ? Float.NaN : height;
            if (heights[i] > maxElevation) {
                maxElevation = heights[i];
            }
        }
    }

    private static float readNumber(String name, Map<String, String> header, String key) throws IOException {
        String value = header.get(key);
        if (value == null) {
            throw new IOException(name + ": the header has no " + key);
        }
        return parse(name, value);
    }

    private static float readWholeNumber(String name, Map<String, String> header, String key) throws IOException {
        float value = readNumber(name, header, key);
        if (value < 1 || value != Math.floor(value)) {
            throw new IOException(name + ": " + key + " must be a whole number above 0, not " + header.get(key));
        }
        return value;
    }

    private static float parse(String name, String token) throws IOException {
        try {
            return Float.parseFloat(token);
        } catch (NumberFormatException e) {
            throw new IOException(name + ": '" + token + "' is not a number");
        }
    }

    /** The height of a cell, NaN where the grid has no data; row 0 is the top (north) row. */
    public float getHeight(int column, int row) {
        return heights[row * numberOfColumns + column];
    }

    public float getMaxElevation() {
        return maxElevation;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }

    public int getCellSize() {
        return cellSize;
    }

    public float getXllcorner() {
        return xllcorner;
    }

    public float getYllcorner() {
        return yllcorner;
    }
}
