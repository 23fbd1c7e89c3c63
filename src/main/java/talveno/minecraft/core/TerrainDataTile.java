/*
 * Holds one ASCII grid tile together with its vegetation heights, water-course grid and water
 * levels, and tracks the tile's highest elevation. The constructor derives the geographic bounds
 * from the grid's lower-left corner, size and cell size. setVegetationData may raise that maximum
 * to the tallest vegetation value.
 */
package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The central entity of terrain data storage and paging. It contains terrain ASCII grid data
 * such as rivers, vegetation and more.
 */
public class TerrainDataTile {

	private final GeoRectangle bounds;
	private ArcAsciiFile arcAsciiFile;
	private Int2ObjectMap<float[]> vegetationData;
	private boolean[][] waterCourseData;
	private Collection<Float> waterLevels;
	/**
	 * Starts at the grid's own maximum and only ever grows.
	 */
	private float maxElevation;

	public TerrainDataTile(ArcAsciiFile arcAsciiFile, CoordinateTranslator coordinateTranslator) {
		if (arcAsciiFile == null) {
			throw new NullPointerException("arcAsciiFile");
		}
		this.vegetationData = new Int2ObjectOpenHashMap<>();
		this.arcAsciiFile = arcAsciiFile;
		this.maxElevation = arcAsciiFile.getMaxElevation();
		this.bounds = calculateBounds(arcAsciiFile, coordinateTranslator);
		// Empty until setWaterLevels supplies values.
		this.waterLevels = Collections.emptyList();
	}

	public static int calculateVegetationIndex(ArcAsciiFile arcFile, int sourceX, int sourceY) {
		return calculateVegetationIndex(arcFile.getNumberOfColumns(), arcFile.getNumberOfRows(), sourceX, sourceY);
	}

	public static int calculateVegetationIndex(int numberOfColumns, int numberOfRows, int sourceX, int sourceY) {
		// Rows are counted from the opposite edge and the row length is the column count: 100
		// columns by 50 rows, x 3, y 0 gives 49 * 100 + 3 = 4903, and y 49 gives 3.
		return (numberOfRows - 1 - sourceY) * numberOfColumns + sourceX;
	}

	public ArcAsciiFile getArcAsciiFile() {
		return arcAsciiFile;
	}

	public boolean[][] getWaterCourseData() {
		return waterCourseData;
	}

	@PublicApi
	public GeoRectangle getBounds() {
		return bounds;
	}

	public float[] getVegetationHeights(int sourceX, int sourceY) {
		int index = calculateVegetationIndex(arcAsciiFile, sourceX, sourceY);
		// Null when the cell has no vegetation entry, since the fastutil map's default return
		// value is null.
		return vegetationData.get(index);
	}

	public void setVegetationData(Int2ObjectMap<float[]> vegetationData) {
		// The map is stored by reference, so later changes to it are seen by getVegetationHeights.
		this.vegetationData = vegetationData;
		// Find tallest vegetation to recalculate the max elevation.
		float maxHeight = -Float.MAX_VALUE;
		for (float[] heights : vegetationData.values()) {
			for (float height : heights) {
				if(height > maxHeight) {
					maxHeight = height;
				}
			}
		}
		// An empty map leaves maxHeight at -Float.MAX_VALUE, so maxElevation is unchanged; values
		// below the current maximum never lower it.
		if (maxHeight > maxElevation) {
			maxElevation = maxHeight;
		}
	}

	public void setWaterCourseData(boolean[][] data) {
		waterCourseData = data;
	}

	public void setWaterLevels(Collection<Float> waterLevels) {
		// Copied, so later changes to the caller's collection do not reach this tile.
		this.waterLevels = new ArrayList<>(waterLevels);
	}

	public Collection<Float> getWaterLevels() {
		return waterLevels;
	}

	public float getMaxElevation() {
		return maxElevation;
	}

	private GeoRectangle calculateBounds(ArcAsciiFile arcAsciiFile, CoordinateTranslator coordinateTranslator) {
		Point point1 = new Point(arcAsciiFile.getXllcorner(), arcAsciiFile.getYllcorner());
		// Upper-right corner in grid units: lower-left x 1000, 200 columns and cell size 2 give x
		// 1400.
		Point point2 = new Point(arcAsciiFile.getXllcorner() + arcAsciiFile.getNumberOfColumns() * arcAsciiFile.getCellSize(),
				arcAsciiFile.getYllcorner() + arcAsciiFile.getNumberOfRows() * arcAsciiFile.getCellSize());
		Coordinate coordinate1 = coordinateTranslator.convertAscToGps(point1);
		Coordinate coordinate2 = coordinateTranslator.convertAscToGps(point2);
		// Both corners are converted before the box is built, so getBoundingBox receives GPS
		// coordinates.
		return GeoRectangle.getBoundingBox(coordinate1, coordinate2);
	}

}
