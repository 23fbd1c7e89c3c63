/*
 * Streams raw RGBA frames from the render thread to an ffmpeg child process over its standard
 * input, through a fixed pool of four frame-sized byte arrays. submit takes a free array, copies
 * the pixels into it and queues it. A daemon writer thread stamps the label onto each queued
 * array, writes it to ffmpeg and returns the array to the pool, so at most four frames wait at a
 * time and submit blocks beyond that. start must run first. finish or abort then queues the end
 * marker, after which the writer closes ffmpeg's input, waits for it to exit, records any error
 * and sets done.
 */
package talveno.minecraft.terrain3d.video;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Pipes raw RGBA frames from the render thread into an ffmpeg process which encodes an H264 mp4.
 */
class FfmpegEncoder {

	private static final int BUFFER_COUNT = 4;
	/**
	 * Compared by identity in writeFrames, so only this array, never a real frame, ends the
	 * writer's loop.
	 */
	private static final byte[] END_OF_STREAM = new byte[0];
	private static final int LABEL_MARGIN = 12;

	private final String ffmpegCommand;
	private final int width;
	private final int height;
	private final int framesPerSecond;
	private final File outputFile;
	private final File logFile;
	private final BufferedImage label;

	private final BlockingQueue<byte[]> freeBuffers = new ArrayBlockingQueue<>(BUFFER_COUNT);
	/**
	 * One slot more than the pool, so all four filled arrays plus the end marker fit and the add
	 * in finish and abort never finds the queue full.
	 */
	private final BlockingQueue<byte[]> filledBuffers = new ArrayBlockingQueue<>(BUFFER_COUNT + 1);

	private Process process;
	private Thread writerThread;
	/**
	 * Written by the writer thread and read by the render thread; once set it is kept, as every
	 * later assignment first checks that it is still null.
	 */
	private volatile String error;
	private volatile boolean done;

	FfmpegEncoder(String ffmpegCommand, int width, int height, int framesPerSecond, File outputFile, File logFile,
			BufferedImage label) {
		this.ffmpegCommand = ffmpegCommand;
		this.width = width;
		this.height = height;
		this.framesPerSecond = framesPerSecond;
		this.outputFile = outputFile;
		this.logFile = logFile;
		this.label = label;
	}

	void start() throws IOException {
		// vflip turns the bottom-up rows the right way up, and the crop trims each dimension to an
		// even number as yuv420p needs, e.g. 1365x767 becomes 1364x766; "-" makes ffmpeg read the
		// frames from standard input.
		List<String> command = new ArrayList<>(List.of(
				ffmpegCommand, "-hide_banner", "-y",
				"-f", "rawvideo", "-pix_fmt", "rgba",
				"-s", width + "x" + height,
				"-framerate", String.valueOf(framesPerSecond),
				"-i", "-",
				"-vf", "vflip,crop=trunc(iw/2)*2:trunc(ih/2)*2",
				"-c:v", "libx264", "-preset", "medium", "-crf", "18",
				"-pix_fmt", "yuv420p",
				outputFile.getAbsolutePath()));

		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		// ffmpeg's diagnostics go to the log file that the error messages point to; its standard
		// output is discarded.
		processBuilder.redirectError(logFile);
		process = processBuilder.start();

		for (int i = 0; i < BUFFER_COUNT; i++) {
			// Each array holds one whole frame at 4 bytes per pixel, e.g. 1280x720 needs 3,686,400
			// bytes.
			freeBuffers.add(new byte[width * height * 4]);
		}

		writerThread = new Thread(this::writeFrames, "ffmpeg-writer-" + outputFile.getName());
		// Daemon, so a running writer doesn't keep the JVM alive.
		writerThread.setDaemon(true);
		writerThread.start();
	}

	/**
	 * Copies the pixels out of the given buffer, so may block waiting for the writer thread. Called from the render
	 * thread only.
	 */
	void submit(ByteBuffer frame) throws InterruptedException {
		byte[] buffer = freeBuffers.take();
		frame.rewind();
		// Rewinding reads the frame from its start whatever its position; at most one array's
		// worth of bytes is copied.
		frame.get(buffer, 0, Math.min(buffer.length, frame.remaining()));
		filledBuffers.put(buffer);
	}

	/**
	 * Lets the writer thread wind down once all submitted frames are written. Called from the render thread only.
	 */
	void finish() {
		// Uses add rather than put; the extra queue slot means this never fails for lack of room.
		filledBuffers.add(END_OF_STREAM);
	}

	/**
	 * Kills ffmpeg without caring about whatever it has produced so far. Called from the render thread only.
	 */
	void abort() {
		if (process != null) {
			process.destroyForcibly();
		}
		// Clearing drops frames not yet written so the end marker is next in line for the writer.
		filledBuffers.clear();
		filledBuffers.add(END_OF_STREAM);
	}

	boolean isDone() {
		return done;
	}

	/** @return a description of the failure, or null if the encode succeeded */
	String getError() {
		return error;
	}

	private void writeFrames() {
		// Closing this stream at the end of the block is what tells ffmpeg its input is over; the
		// 1 MiB buffer batches writes to the pipe.
		try (OutputStream out = new BufferedOutputStream(process.getOutputStream(), 1 << 20)) {
			while (true) {
				byte[] buffer = filledBuffers.take();
				if (buffer == END_OF_STREAM) {
					break;
				}
				// After a write failure, frames are still drained and recycled, just not written,
				// so submit keeps getting free arrays instead of blocking.
				if (error == null) {
					try {
						drawLabel(buffer);
						out.write(buffer);
					} catch (IOException e) {
						error = "ffmpeg stopped accepting frames. See " + logFile.getAbsolutePath();
					}
				}
				freeBuffers.put(buffer);
			}
		} catch (IOException e) {
			if (error == null) {
				error = "Could not finish writing to ffmpeg: " + e.getMessage();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (error == null) {
				error = "Interrupted";
			}
		}

		try {
			// Waits for the encode to finish; a nonzero exit is reported only if nothing earlier
			// failed.
			int exitCode = process.waitFor();
			if (exitCode != 0 && error == null) {
				error = "ffmpeg failed with exit code " + exitCode + ". See " + logFile.getAbsolutePath();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (error == null) {
				error = "Interrupted";
			}
		}

		// Set last, so once isDone is true the error value is final.
		done = true;
	}

	private void drawLabel(byte[] frame) {
		if (label == null) {
			return;
		}
		// Clipped so the label, drawn LABEL_MARGIN pixels in from the top-left of the final image,
		// never runs past the frame's right or bottom edge.
		int labelWidth = Math.min(label.getWidth(), width - LABEL_MARGIN);
		int labelHeight = Math.min(label.getHeight(), height - LABEL_MARGIN);
		for (int y = 0; y < labelHeight; y++) {
			// rows are stored bottom up (the vflip filter corrects that later)
			int frameRow = height - 1 - (LABEL_MARGIN + y);
			for (int x = 0; x < labelWidth; x++) {
				int argb = label.getRGB(x, y);
				int alpha = argb >>> 24;
				if (alpha == 0) {
					continue;
				}
				// RGBA byte offset, e.g. width 1280, height 720, y 0, x 0 gives row 707 and index
				// (707*1280+12)*4; the frame's alpha byte is left as it is.
				int index = (frameRow * width + LABEL_MARGIN + x) * 4;
				frame[index] = blend(frame[index], argb >> 16 & 0xFF, alpha);
				frame[index + 1] = blend(frame[index + 1], argb >> 8 & 0xFF, alpha);
				frame[index + 2] = blend(frame[index + 2], argb & 0xFF, alpha);
			}
		}
	}

	private static byte blend(byte background, int foreground, int alpha) {
		int bg = background & 0xFF;
		// Integer linear mix, e.g. foreground 255 at alpha 140 over background 0 gives 140, and
		// alpha 255 gives the foreground exactly.
		return (byte) ((foreground * alpha + bg * (255 - alpha)) / 255);
	}

	/**
	 * Joins two encoded videos side by side.
	 *
	 * @return an error message if ffmpeg failed, null if it didn't
	 */
	static String joinSideBySide(String ffmpegCommand, File left, File right, File output, File logFile) {
		// Stacks the first input's video to the left of the second's and re-encodes it; hstack
		// needs both inputs to have the same height, and +faststart moves the mp4 index to the
		// front of the file.
		ProcessBuilder processBuilder = new ProcessBuilder(
				ffmpegCommand, "-hide_banner", "-y",
				"-i", left.getAbsolutePath(),
				"-i", right.getAbsolutePath(),
				"-filter_complex", "[0:v][1:v]hstack=inputs=2[v]",
				"-map", "[v]",
				"-c:v", "libx264", "-preset", "medium", "-crf", "18",
				"-pix_fmt", "yuv420p",
				"-movflags", "+faststart",
				output.getAbsolutePath());
		processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		processBuilder.redirectError(logFile);

		try {
			// Blocks until ffmpeg exits, so SunFilmer runs it on its own thread.
			int exitCode = processBuilder.start().waitFor();
			return exitCode == 0 ? null
					: "ffmpeg failed to join the videos (exit code " + exitCode + "). See " + logFile.getAbsolutePath();
		} catch (IOException e) {
			return "Could not run ffmpeg: " + e.getMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "Interrupted";
		}
	}
}
