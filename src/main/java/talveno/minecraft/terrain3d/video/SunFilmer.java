/*
 * Runs as an app state whose update drives a phase machine: each of the two takes goes from
 * SETTLING through RECORDING to ENCODING, and after the second take the phase becomes DONE and a
 * background join runs. The render-thread update and the FrameGrabber on the gui view port share a
 * one-frame handoff: record arms frameGrabber.encoder, and the grabber's preFrame reads the
 * rendered pixels, submits them and disarms itself. onEnable does all the setup and saves the
 * viewer's state before changing it. fail and the end of the second take both call restore, and
 * the state then detaches itself through the render thread's queue.
 */
package talveno.minecraft.terrain3d.video;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.FlyByCamera;
import com.jme3.math.Vector3f;
import com.jme3.post.SceneProcessor;
import com.jme3.profile.AppProfiler;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.system.Timer;
import com.jme3.texture.FrameBuffer;
import com.jme3.util.BufferUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.SwingUtilities;

import jme3utilities.sky.SkyControl;
import jme3utilities.sky.SkyControlCore;

import talveno.minecraft.terrain3d.Terrain3D;

/**
 * Films the selected sunrise or sunset, encoding mp4s with ffmpeg. Films two takes of the same stretch of sky - one
 * with the physically based atmosphere and one with the standard sky, each labelled - then joins the two films side by
 * side.
 * <p>
 * Each take waits for the terrain to load, then records with a fixed-step timer while the time of day is moved from
 * the start hour to the end hour. The cloud animation time is saved and put back at the start of each take, so both
 * films show the same clouds. The viewer's date/time, time change rate, timer and fly camera are restored when filming
 * finishes, fails, is cancelled or this state is disabled.
 * <p>
 * The window must not be resized while filming, so a resize aborts the take. Each frame's pixels are read before the
 * gui view port draws over the scene.
 */
public class SunFilmer extends BaseAppState {

	// how many frames a take waits before recording: at least the minimum, and at most the maximum while terrain loads
	private static final int MIN_SETTLE_FRAMES = 15;
	private static final int MAX_SETTLE_FRAMES = 3000;
	/**
	 * Indexed by take: take 0 is filmed with the physical sky and take 1 with the standard one, as
	 * set in startTake.
	 */
	private static final String[] TAKE_LABELS = { "Physically based atmosphere", "Standard sky" };
	private static final String[] TAKE_SUFFIXES = { "physical", "standard" };

	public interface Listener {
		/** Called on the swing event dispatch thread; status messages along the way. */
		void progress(String message);

		/** Called on the swing event dispatch thread; the finished, side-by-side video. */
		void finished(File video);

		/** Called on the swing event dispatch thread; whatever went wrong. */
		void failed(String message);
	}

	/**
	 * phase is null until onEnable starts the first take; DONE stops update from doing anything
	 * further.
	 */
	private enum Phase {
		SETTLING, RECORDING, ENCODING, DONE
	}

	private final SunFilmSettings settings;
	private final Listener listener;

	/**
	 * volatile, so a cancel from another thread is seen by the next update on the render thread.
	 */
	private volatile boolean cancelRequested;

	private Terrain3D terrain3D;
	private SunTimes sunTimes;
	private float startHour;
	private float endHour;
	private LocalDate filmDate;
	private int totalFrames;
	private int width;
	private int height;
	private File[] takeFiles;
	private File outputFile;
	private String baseName;
	/**
	 * null when the cloud time couldn't be read; takes then run without matching clouds.
	 */
	private Float initialCloudTime;

	private LocalDate originalDate;
	private float originalHour;
	private float originalTimeChangeRate;
	private Timer originalTimer;
	private boolean originalFlyCamEnabled;
	private FrameGrabber frameGrabber;
	private FfmpegEncoder encoder;
	private Phase phase;
	private int take;
	private int frame;
	private int settleFrames;
	/**
	 * Keeps restore to a single run, since fail or the end of the second take and a later
	 * onDisable may each call it.
	 */
	private boolean restored;

	public SunFilmer(SunFilmSettings settings, Listener listener) {
		this.settings = settings;
		this.listener = listener;
	}

	/** Asks the film to stop on the next update; the listener is then told it was cancelled. */
	public void cancel() {
		cancelRequested = true;
	}

	@Override
	protected void initialize(Application app) {
		terrain3D = (Terrain3D) app;
	}

	@Override
	protected void onEnable() {
		SkyControl sky = terrain3D.getSkyControl();
		// A failure here comes before originalDate is saved, so restore does nothing.
		if (sky == null || terrain3D.getDate() == null) {
			fail("Load a world first.");
			return;
		}
		sunTimes = new SunTimes(sky.getSunAndStars());

		boolean rising = settings.sunrise();
		float darkHour = sunTimes.findHour(settings.darkElevation(), rising);
		float brightHour = sunTimes.findHour(settings.brightElevation(), rising);
		// The horizon crossing gives the camera aim and the reported bearing; a NaN from any of
		// the three lookups means the sun doesn't reach that elevation.
		float horizonHour = sunTimes.findHour(0, rising);
		if (Float.isNaN(darkHour) || Float.isNaN(brightHour) || Float.isNaN(horizonHour)) {
			fail("The sun doesn't go from " + settings.darkElevation() + "\u00B0 to " + settings.brightElevation()
					+ "\u00B0 on this date at this latitude. Try another date or smaller elevations.");
			return;
		}
		// Each take runs from startHour to endHour, so a sunrise goes from the dark elevation to
		// the bright one and a sunset the other way.
		startHour = rising ? darkHour : brightHour;
		endHour = rising ? brightHour : darkHour;

		Camera cam = terrain3D.getCamera();
		this.width = cam.getWidth();
		this.height = cam.getHeight();
		// e.g. 10 seconds at 30 fps gives 300 frames per take.
		totalFrames = settings.videoSeconds() * settings.framesPerSecond();

		File folder = settings.outputFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			fail("Could not create " + folder.getAbsolutePath());
			return;
		}
		// The timestamp, to the second, gives each run its own set of take, comparison and log
		// files.
		baseName = settings.getName().toLowerCase() + "-"
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		takeFiles = new File[] {
				new File(folder, baseName + "-" + TAKE_SUFFIXES[0] + ".mp4"),
				new File(folder, baseName + "-" + TAKE_SUFFIXES[1] + ".mp4") };
		outputFile = new File(folder, baseName + "-comparison.mp4");

		// Saved before anything is changed; restore puts these back.
		originalDate = terrain3D.getDate();
		originalHour = terrain3D.getHour();
		originalTimeChangeRate = terrain3D.getTimeChangeRate();
		originalTimer = terrain3D.getTimer();
		filmDate = originalDate;

		terrain3D.setTimeChangeRate(0); // only time we touch is set via setDateTime
		FlyByCamera flyCam = terrain3D.getFlyByCamera();
		originalFlyCamEnabled = flyCam != null && flyCam.isEnabled();
		if (flyCam != null) {
			flyCam.setEnabled(false);
		}
		if (settings.aimAtSun()) {
			Vector3f direction = sunTimes.getViewDirectionTowardsSun(horizonHour, settings.pitchDegrees());
			cam.lookAtDirection(direction, Vector3f.UNIT_Y);
		}
		// Read once, before either take, so both takes can be reset to the same value.
		initialCloudTime = getCloudTime(sky);

		// Swapped in so each rendered frame advances the scene by exactly one video frame, however
		// slowly it renders.
		terrain3D.setTimer(new FixedStepTimer(settings.framesPerSecond()));
		frameGrabber = new FrameGrabber();
		terrain3D.getGuiViewPort().addProcessor(frameGrabber);

		progress(String.format("%s at %s solar time, bearing %.0f\u00B0. Filming %s to %s.",
				settings.getName(), SunTimes.formatHour(horizonHour), sunTimes.getBearingDegrees(horizonHour),
				SunTimes.formatHour(startHour), SunTimes.formatHour(endHour)));
		startTake(0);
	}

	@Override
	protected void onDisable() {
		// Kills a take's ffmpeg that is still recording or encoding, so it and its writer thread end.
		if (encoder != null) {
			encoder.abort();
		}
		restore();
	}

	@Override
	protected void cleanup(Application app) {
	}

	private void startTake(int take) {
		this.take = take;
		// The sky is set to the first filmed hour while terrain settles, so recording starts from
		// a scene already at that hour.
		terrain3D.setDateTime(filmDate, startHour);
		terrain3D.getSkyControl().setPhysicalSky(take == 0);
		settleFrames = 0;
		phase = Phase.SETTLING;
	}

	@Override
	public void update(float tpf) {
		if (phase == null || phase == Phase.DONE) {
			return;
		}
		// Aborting kills ffmpeg and lets the writer thread end before the cancellation is
		// reported.
		if (cancelRequested) {
			if (encoder != null) {
				encoder.abort();
			}
			fail("Cancelled.");
			return;
		}
		switch (phase) {
			case SETTLING -> settle();
			case RECORDING -> record();
			case ENCODING -> waitForEncoder();
			default -> {
			}
		}
	}

	private void settle() {
		settleFrames++;
		boolean terrainReady = terrain3D.getOutstandingChunkCount() == 0;
		// Reports on the first settling frame and on every 60th frame after it.
		if (settleFrames == 1 || settleFrames % 60 == 0) {
			progress(terrainReady ? "Preparing " + TAKE_LABELS[take] + "..." : "Waiting for terrain to load...");
		}
		// e.g. with terrain ready at frame 5, recording still waits until frame 15; with terrain
		// still loading, it starts anyway at frame 3000.
		if (settleFrames < MIN_SETTLE_FRAMES || !terrainReady && settleFrames < MAX_SETTLE_FRAMES) {
			return;
		}

		// Each take gets its own ffmpeg process and log file.
		encoder = new FfmpegEncoder(settings.ffmpegCommand(), width, height, settings.framesPerSecond(),
				takeFiles[take], new File(settings.outputFolder(), baseName + "-" + TAKE_SUFFIXES[take] + ".log"),
				createLabel(TAKE_LABELS[take]));
		try {
			encoder.start();
		} catch (IOException e) {
			encoder = null;
			fail("Could not start ffmpeg ('" + settings.ffmpegCommand() + "'): " + e.getMessage()
					+ "\nInstall ffmpeg or give its full path.");
			return;
		}
		frame = 0;
		phase = Phase.RECORDING;
		record(); // this frame counts towards the clip
	}

	private void record() {
		// Checked before each frame, so a failed ffmpeg ends the take at once instead of filming
		// on.
		if (encoder.getError() != null) {
			encoder.abort();
			fail(encoder.getError());
			return;
		}
		Camera cam = terrain3D.getCamera();
		if (cam.getWidth() != width || cam.getHeight() != height) {
			encoder.abort();
			fail("The window was resized while filming. Keep it the same size until filming has finished.");
			return;
		}
		// Every frame has been armed, so grabbing stops, the end marker is queued and later
		// updates poll in ENCODING.
		if (frame >= totalFrames) {
			frameGrabber.encoder = null;
			encoder.finish();
			progress("Encoding " + TAKE_LABELS[take] + "...");
			phase = Phase.ENCODING;
			return;
		}

		// Linear in frame number, e.g. startHour 5.0, endHour 6.0 and 300 frames give 5.5 at frame
		// 150 and about 5.9967 at frame 299, so endHour itself is never shown.
		float hour = startHour + (endHour - startHour) * frame / totalFrames;
		terrain3D.setDateTime(filmDate, hour);
		if (frame == 0) {
			// put the clouds back where they were when filming began, so both takes match
			setCloudTime(terrain3D.getSkyControl(), initialCloudTime);
		}
		// Arms the grabber for this frame only; the grabber clears the field after one grab.
		frameGrabber.encoder = encoder;
		frame++;
		// Reports once per second of video, e.g. every 30 frames at 30 fps.
		if (frame % settings.framesPerSecond() == 0) {
			progress(String.format("Filming %s: %d of %d seconds (%s solar time)",
					TAKE_LABELS[take], frame / settings.framesPerSecond(), settings.videoSeconds(),
					SunTimes.formatHour(hour)));
		}
	}

	private void waitForEncoder() {
		// Polled on each update until the writer thread has seen ffmpeg exit.
		if (!encoder.isDone()) {
			return;
		}
		String error = encoder.getError();
		encoder = null;
		if (error != null) {
			fail(error);
		} else if (take == 0) {
			startTake(1);
		} else {
			// DONE is set first so later updates do nothing while the join runs.
			phase = Phase.DONE;
			restore();
			progress("Joining the videos side by side...");
			File logFile = new File(settings.outputFolder(), baseName + "-comparison.log");
			// The join blocks until ffmpeg exits, so it runs on a daemon thread; the listener is
			// told on the swing thread, and detaching is queued back to the render thread.
			Thread joiner = new Thread(() -> {
				String joinError = FfmpegEncoder.joinSideBySide(settings.ffmpegCommand(),
						takeFiles[0], takeFiles[1], outputFile, logFile);
				SwingUtilities.invokeLater(() -> {
					if (joinError == null) {
						listener.finished(outputFile);
					} else {
						listener.failed(joinError);
					}
				});
				// detach on the render thread
				terrain3D.enqueue(() -> terrain3D.getStateManager().detach(this));
			}, "ffmpeg-join");
			joiner.setDaemon(true);
			joiner.start();
		}
	}

	private void fail(String message) {
		// Disarming the grabber stops any further frame from reaching the encoder of a failed
		// take.
		phase = Phase.DONE;
		if (frameGrabber != null) {
			frameGrabber.encoder = null;
		}
		restore();
		SwingUtilities.invokeLater(() -> listener.failed(message));
		// detach later via the render thread's queue rather than right away
		terrain3D.enqueue(() -> terrain3D.getStateManager().detach(this));
	}

	private void restore() {
		if (restored || originalDate == null) {
			return; // not yet set up (failing in onEnable), or already restored
		}
		restored = true;
		if (frameGrabber != null) {
			terrain3D.getGuiViewPort().removeProcessor(frameGrabber);
		}
		terrain3D.setTimer(originalTimer);
		// Reset so the first frame after filming doesn't count the whole filming time as its time
		// per frame.
		originalTimer.reset();
		terrain3D.setDateTime(originalDate, originalHour);
		terrain3D.setTimeChangeRate(originalTimeChangeRate);
		terrain3D.getSkyControl().setPhysicalSky(terrain3D.getTerrainConfig().isPhysicalAtmosphere());
		FlyByCamera flyCam = terrain3D.getFlyByCamera();
		if (flyCam != null) {
			flyCam.setEnabled(originalFlyCamEnabled);
		}
	}

	private void progress(String message) {
		SwingUtilities.invokeLater(() -> listener.progress(message));
	}

	/**
	 * Measures the text with a throwaway 1x1 graphics, then sizes the label to the text plus 8
	 * pixels on each side and 8 pixels of extra height. Placing the baseline at 4 plus the ascent
	 * leaves 4 pixels above and below the text line. The black background at alpha 140 is blended
	 * over the frame in FfmpegEncoder.drawLabel.
	 */
	private static BufferedImage createLabel(String text) {
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 18);
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D scratchGraphics = scratch.createGraphics();
		FontMetrics metrics = scratchGraphics.getFontMetrics(font);
		scratchGraphics.dispose();

		int padding = 8;
		BufferedImage label = new BufferedImage(metrics.stringWidth(text) + padding * 2,
				metrics.getHeight() + padding, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = label.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(0, 0, 0, 140));
		g.fillRoundRect(0, 0, label.getWidth(), label.getHeight(), 10, 10);
		g.setColor(Color.WHITE);
		g.setFont(font);
		g.drawString(text, padding, padding / 2 + metrics.getAscent());
		g.dispose();
		return label;
	}

	private static Field cloudTimeField() throws NoSuchFieldException {
		// private, so reached by reflection
		Field field = SkyControlCore.class.getDeclaredField("cloudsAnimationTime");
		field.setAccessible(true);
		return field;
	}

	/**
	 * Catching RuntimeException also covers setAccessible being refused; the null result makes
	 * setCloudTime do nothing.
	 */
	private static Float getCloudTime(SkyControl sky) {
		try {
			return cloudTimeField().getFloat(sky);
		} catch (ReflectiveOperationException | RuntimeException e) {
			System.err.println("SunFilmer: can't read the cloud position, so clouds won't match between takes: " + e);
			return null;
		}
	}

	private static void setCloudTime(SkyControl sky, Float time) {
		if (time == null) {
			return;
		}
		try {
			cloudTimeField().setFloat(sky, time);
		} catch (ReflectiveOperationException | RuntimeException e) {
			System.err.println("SunFilmer: can't reset the cloud position: " + e);
		}
	}

	/**
	 * Attached to the gui view port so that preFrame runs at the point the class comment
	 * describes; the other SceneProcessor hooks have nothing to do.
	 */
	private class FrameGrabber implements SceneProcessor {

		private RenderManager renderManager;
		private ViewPort viewPort;
		private ByteBuffer pixels;
		/**
		 * Set by record on the render thread and cleared in preFrame, so each arming gives exactly
		 * one grab.
		 */
		private FfmpegEncoder encoder;

		@Override
		public void initialize(RenderManager rm, ViewPort vp) {
			this.renderManager = rm;
			this.viewPort = vp;
			// Sized from the dimensions saved in onEnable; a resize aborts the take, so this size
			// stays right for the whole take.
			this.pixels = BufferUtils.createByteBuffer(width * height * 4);
		}

		@Override
		public void reshape(ViewPort vp, int w, int h) {
		}

		@Override
		public boolean isInitialized() {
			return renderManager != null;
		}

		@Override
		public void preFrame(float tpf) {
			FfmpegEncoder target = encoder;
			if (target == null) {
				return;
			}
			encoder = null; // grab only the frame that was asked for
			pixels.clear();
			// Covers the whole window, so the read fills the buffer sized for it with every pixel.
			renderManager.getRenderer().setViewPort(0, 0, width, height);
			renderManager.getRenderer().readFrameBuffer(viewPort.getOutputFrameBuffer(), pixels);
			try {
				// May block while all four encoder arrays are in use, holding rendering back until
				// the writer catches up.
				target.submit(pixels);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void postQueue(RenderQueue rq) {
		}

		@Override
		public void postFrame(FrameBuffer out) {
		}

		@Override
		public void cleanup() {
			if (pixels != null) {
				// The direct buffer's memory is released explicitly rather than left to the
				// garbage collector.
				BufferUtils.destroyDirectBuffer(pixels);
			}
			pixels = null;
			renderManager = null;
		}

		@Override
		public void setProfiler(AppProfiler profiler) {
		}
	}
}
