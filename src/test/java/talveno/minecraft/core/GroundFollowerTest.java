package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GroundFollowerTest {

    @Test
    void keepsTheHeightAboveGroundTakenWhenTheKeysWereReleased() {
        GroundFollower follower = new GroundFollower();
        assertEquals(30f, follower.apply(10f, 30f, false, false, 0.1f));
        // over a hill 10 higher it settles 20 above it
        float y = 30f;
        for (int i = 0; i < 100; i++) {
            y = follower.apply(20f, y, false, true, 0.1f);
        }
        assertEquals(40f, y, 0.01f);
        // standing still leaves the height alone
        assertEquals(33f, follower.apply(0f, 33f, false, false, 0.1f));
    }

    @Test
    void leavesTheHeightAloneWhileAKeyIsHeldOrNoGroundIsKnown() {
        GroundFollower follower = new GroundFollower();
        follower.apply(10f, 30f, false, false, 0.1f);
        assertEquals(50f, follower.apply(10f, 50f, true, true, 0.1f));
        assertEquals(50f, follower.apply(Float.NaN, 50f, false, true, 0.1f));
        // the height above ground is taken again after the key: 40 over ground 10
        assertEquals(50f, follower.apply(10f, 50f, false, false, 0.1f));
        assertEquals(60f, follower.apply(20f, 50f, false, true, 100f), 0.01f);
        follower.reset();
        assertEquals(5f, follower.apply(20f, 5f, false, true, 1f));
    }
}
