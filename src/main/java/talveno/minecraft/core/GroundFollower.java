/*
 * Keeps a flying player at the height above the ground that it had when the vertical keys were
 * last released. While it moves sideways the height eases towards that much above the ground
 * under it; while a vertical key is held, or where the ground height isn't available (NaN), the
 * height is left alone.
 */
package talveno.minecraft.core;

public class GroundFollower {

    /** The share of the gap closed per second, so about a fifth of a second to settle. */
    private static final float EASING_RATE = 5f;

    /** NaN until a height above ground is taken. */
    private float heightAboveGround = Float.NaN;

    public float apply(float groundHeight, float y, boolean verticalKeyHeld, boolean movedHorizontally, float tpf) {
        if (verticalKeyHeld) {
            // taken again when the key is released
            heightAboveGround = Float.NaN;
            return y;
        }
        if (Float.isNaN(groundHeight)) {
            return y;
        }
        if (Float.isNaN(heightAboveGround)) {
            heightAboveGround = y - groundHeight;
        }
        if (!movedHorizontally) {
            return y;
        }
        float target = groundHeight + heightAboveGround;
        return y + (target - y) * Math.min(1f, tpf * EASING_RATE);
    }

    public void reset() {
        heightAboveGround = Float.NaN;
    }
}
