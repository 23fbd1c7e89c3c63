/*
 * Answers sun-position questions about a day by setting an hour on a private copy of a sky model
 * and reading back its sun, up, north and east vectors. Elevation comes from the sun direction's
 * dot product with up, and bearing from its north and east components. To find crossing hours, the
 * code scans the day minute by minute and then bisects the first bracket that matches. Every query
 * resets the copy's hour, so each result reflects only the hour passed in that call.
 */
package talveno.minecraft.terrain3d.video;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import jme3utilities.sky.SunAndStars;

/**
 * Sun geometry over a day: elevation and bearing at an hour, the hours at which a given
 * elevation is crossed, and a view direction facing the sun, all derived from a private copy
 * of a jme3-utilities {@link SunAndStars}.
 */
public final class SunTimes {

    private final SunAndStars sun;

    public SunTimes(SunAndStars source) {
        try {
            // Cloning lets later setHour calls move only this copy, not the caller's object.
            sun = source.clone();
        } catch (CloneNotSupportedException caught) {
            throw new IllegalStateException(caught);
        }
    }

    /** Sun elevation above the horizon (degrees; negative below it) at a time of day. */
    public float getElevationDegrees(float hourOfDay) {
        sun.setHour(hourOfDay);
        Vector3f toSun = sun.sunDirection(null);
        float dotUp = toSun.dot(sun.upDirection(null));
        // For unit vectors the dot with up is the sine of the elevation. Clamping keeps rounding
        // from pushing asin out of range; for example, a dot of 0.5 gives 30 degrees.
        return FastMath.asin(FastMath.clamp(dotUp, -1f, 1f)) * FastMath.RAD_TO_DEG;
    }

    /**
     * Finds an hour where elevation crosses {@code elevationDegrees} on the chosen side — the
     * morning (rising) or evening (setting) branch — by scanning for a sign change then
     * bisecting. Returns NaN when the level is never reached.
     */
    public float findHour(float elevationDegrees, boolean rising) {
        float previousHour = 0f;
        float previous = getElevationDegrees(previousHour) - elevationDegrees;
        for (float hour = SEARCH_STEP_HOURS; hour <= 24f; hour += SEARCH_STEP_HOURS) {
            float current = getElevationDegrees(Math.min(hour, 24f)) - elevationDegrees;
            // A rising match needs a sample below the level followed by one at or above it. A
            // setting match needs the reverse, so only the first crossing of the chosen kind is
            // returned.
            boolean matches = rising
                    ? previous < 0f && current >= 0f
                    : previous >= 0f && current < 0f;
            if (matches) {
                // The bracket passed to bisection is one step, one minute, wide.
                return bisect(previousHour, Math.min(hour, 24f), elevationDegrees, rising);
            }
            previousHour = hour;
            previous = current;
        }
        return Float.NaN;
    }

    private float bisect(float low, float high, float elevationDegrees, boolean rising) {
        // Thirty halvings shrink the one-minute bracket far below float precision.
        for (int iteration = 0; iteration < 30; ++iteration) {
            float mid = 0.5f * (low + high);
            // True means the elevation at mid is still below the level. On the rising branch that
            // point lies before the crossing, so it becomes the new low end.
            boolean midBelow = getElevationDegrees(mid) < elevationDegrees;
            if (midBelow == rising) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return 0.5f * (low + high);
    }

    /** The direction pointing at the sun at a time of day. */
    public Vector3f getSunDirection(float hourOfDay) {
        sun.setHour(hourOfDay);
        return sun.sunDirection(null);
    }

    /**
     * The compass bearing (degrees): 0 = north, 90 = east, 180 = south, 270 = west —
     * where the sun stands on the horizon at a time of day.
     */
    public float getBearingDegrees(float hourOfDay) {
        Vector3f toSun = getSunDirection(hourOfDay);
        float north = toSun.dot(sun.northDirection(null));
        float east = toSun.dot(sun.eastDirection(null));
        // atan2(east, north) puts north at 0 and east at 90. For instance, east 1 and north 0 give
        // 90 degrees.
        float bearing = FastMath.atan2(east, north) * FastMath.RAD_TO_DEG;
        return bearing < 0f ? bearing + 360f : bearing;
    }

    /**
     * A view direction (normalized) facing the sun's bearing at a time of day, tilted
     * {@code elevationDegrees} above the horizon.
     */
    public Vector3f getViewDirectionTowardsSun(float hourOfDay, float elevationDegrees) {
        Vector3f up = sun.upDirection(null);
        Vector3f toSunHorizontal = getSunDirection(hourOfDay);
        // Subtracting the part along up leaves only the horizontal heading.
        toSunHorizontal.subtractLocal(up.mult(toSunHorizontal.dot(up)));

        if (toSunHorizontal.lengthSquared() < 1e-6f) {
            // Sun straight overhead or underfoot: no meaningful heading, fall back to north.
            toSunHorizontal = sun.northDirection(null);
        }
        toSunHorizontal.normalizeLocal();

        float angle = elevationDegrees * FastMath.DEG_TO_RAD;
        // Mixes the heading and up by the cosine and sine of the tilt. A tilt of 0 gives the
        // horizontal heading, and 90 gives straight up.
        return toSunHorizontal.multLocal(FastMath.cos(angle))
                .addLocal(up.multLocal(FastMath.sin(angle)))
                .normalizeLocal();
    }

    /** @return the hour of day, formatted HH:MM */
    public static String formatHour(float hourOfDay) {
        // The modulo wraps a full day back to midnight. For example, 23.999 hours rounds to 1440
        // minutes and prints as 00:00.
        int minutes = Math.round(hourOfDay * 60f) % (24 * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    private static final float SEARCH_STEP_HOURS = 1f / 60f;
}
