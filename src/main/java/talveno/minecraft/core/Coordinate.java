/*
 * A WGS84 position in degrees.
 */
package talveno.minecraft.core;

public record Coordinate(double latitude, double longitude) {
}
