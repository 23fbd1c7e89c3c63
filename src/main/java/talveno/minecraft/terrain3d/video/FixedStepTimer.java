/*
 * Supplies a jME timer whose time is a frame count at framesPerSecond ticks per second, so each
 * update advances exactly 1/framesPerSecond seconds; e.g. at 30 fps, 90 updates read as 3 seconds.
 */
package talveno.minecraft.terrain3d.video;

import com.jme3.system.Timer;

/**
 * A timer which advances by exactly one frame time per frame, no matter how long each frame takes to render.
 */
class FixedStepTimer extends Timer {

	private final int framesPerSecond;
	private long ticks;

	FixedStepTimer(int framesPerSecond) {
		this.framesPerSecond = framesPerSecond;
	}

	@Override
	public long getTime() {
		return ticks;
	}

	@Override
	public long getResolution() {
		return framesPerSecond;
	}

	@Override
	public float getFrameRate() {
		return framesPerSecond;
	}

	@Override
	public float getTimePerFrame() {
		return 1f / framesPerSecond;
	}

	@Override
	public void update() {
		ticks++;
	}

	@Override
	public void reset() {
		ticks = 0;
	}
}
