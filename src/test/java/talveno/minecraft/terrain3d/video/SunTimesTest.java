/*
 * Checks SunTimes, built on a SunAndStars model set to midsummer. It covers finding the sunrise
 * and sunset hours, the sun's elevation and bearing at those hours, a view direction raised
 * towards the sun, and the formatting of hours. Where the sun stays up, both searches give NaN.
 */
package talveno.minecraft.terrain3d.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import jme3utilities.sky.SunAndStars;

class SunTimesTest {

    private static SunTimes midsummerAt(float latitudeDegrees) {
        SunAndStars sun = new SunAndStars();
        sun.setAxes(new Vector3f(0f, 0f, -1f), Vector3f.UNIT_Y);
        sun.setObserverLatitude(latitudeDegrees * FastMath.DEG_TO_RAD);
        sun.setSolarLongitude(5, 21);
        return new SunTimes(sun);
    }

    @Test
    void findsSunriseAndSunsetAroundNoonInTheNorthernSummer() {
        SunTimes times = midsummerAt(59.5f);
        float sunrise = times.findHour(0f, true);
        float sunset = times.findHour(0f, false);
        assertTrue(sunrise > 2f && sunrise < 4f, "sunrise " + sunrise);
        // Sunrise and sunset lie symmetrically about noon, so they add up to 24 hours.
        assertEquals(24f, sunrise + sunset, 0.05f);
        assertEquals(0f, times.getElevationDegrees(sunrise), 0.01f);
        assertTrue(times.getElevationDegrees(12f) > 50f);
        // rising in the north-east and setting in the north-west
        float rise = times.getBearingDegrees(sunrise);
        assertTrue(rise > 0f && rise < 90f, "bearing " + rise);
        // The rising and setting bearings mirror each other about north, so they sum to 360
        // degrees.
        assertEquals(360f, rise + times.getBearingDegrees(sunset), 0.5f);
        Vector3f view = times.getViewDirectionTowardsSun(sunrise, 10f);
        // The y component is the sine of the 10 degrees passed in, so the view is raised by
        // exactly that angle.
        assertEquals(FastMath.sin(10f * FastMath.DEG_TO_RAD), view.y, 1e-4f);
        assertEquals("03:05", SunTimes.formatHour(3.0833f));
        // Hours are rounded to the minute: 3.0833 * 60 is about 185, which gives 03:05, and 23.999
        // * 60 rounds to 1440, which wraps to 00:00.
        assertEquals("00:00", SunTimes.formatHour(23.999f));
    }

    @Test
    void givesNaNWhereTheSunNeverSets() {
        // At 80° N in midsummer the sun never sets, so the search finds neither a rise nor a set.
        SunTimes times = midsummerAt(80f);
        assertTrue(Float.isNaN(times.findHour(0f, false)));
        assertTrue(Float.isNaN(times.findHour(0f, true)));
    }
}
