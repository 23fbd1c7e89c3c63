/*
 * A point on the ground plane: projected grid coordinates for a tile's corners, or world x and z
 * for a player location.
 */
package talveno.minecraft.core;

import lombok.Value;

@Value
public class Point {
    float x;
    float y;
}
