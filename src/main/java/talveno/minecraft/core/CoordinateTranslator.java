/*
 * Converts a grid's projected coordinates, in the coordinate system named by an EPSG code, to
 * WGS84 latitude and longitude with proj4j.
 */
package talveno.minecraft.core;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateTranslator {

    private final CoordinateTransform transform;

    /**
     * @param epsgCode the grid's coordinate system, e.g. "32633" for WGS 84 / UTM zone 33N
     * @throws IllegalArgumentException when proj4j doesn't know the code
     */
    public CoordinateTranslator(String epsgCode) {
        CRSFactory factory = new CRSFactory();
        try {
            transform = new CoordinateTransformFactory().createTransform(
                    factory.createFromName("EPSG:" + epsgCode), factory.createFromName("EPSG:4326"));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Unknown coordinate system EPSG:" + epsgCode, e);
        }
    }

    public Coordinate convertAscToGps(Point point) {
        ProjCoordinate result = transform.transform(new ProjCoordinate(point.getX(), point.getY()), new ProjCoordinate());
        return new Coordinate(result.y, result.x);
    }
}
