/*
 * A latitude/longitude box, from its south-west to its north-east corner.
 */
package talveno.minecraft.core;

public record GeoRectangle(Coordinate southWest, Coordinate northEast) {

    /** The box spanning both corners, whatever their order. */
    public static GeoRectangle getBoundingBox(Coordinate corner1, Coordinate corner2) {
        return new GeoRectangle(
                new Coordinate(Math.min(corner1.latitude(), corner2.latitude()), Math.min(corner1.longitude(), corner2.longitude())),
                new Coordinate(Math.max(corner1.latitude(), corner2.latitude()), Math.max(corner1.longitude(), corner2.longitude())));
    }

    public Coordinate getCentre() {
        return new Coordinate((southWest.latitude() + northEast.latitude()) / 2,
                (southWest.longitude() + northEast.longitude()) / 2);
    }
}
