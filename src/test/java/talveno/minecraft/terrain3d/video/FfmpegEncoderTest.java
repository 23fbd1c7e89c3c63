/*
 * Tests FfmpegEncoder against an ffmpeg program found on the path. It covers encoding raw frames
 * to a video, joining two videos side by side, and reporting a program that is missing or fails.
 * The encoder is started, fed frames with submit and closed with finish. It is then polled with
 * isDone before getError is read.
 */
package talveno.minecraft.terrain3d.video;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FfmpegEncoderTest {

    @TempDir
    Path folder;

    private File encode(String name, int frames) throws Exception {
        File output = folder.resolve(name).toFile();
        // Frames are 64 x 48 pixels at 10 per second, and ffmpeg's output is logged to a file
        // beside the video.
        FfmpegEncoder encoder = new FfmpegEncoder("ffmpeg", 64, 48, 10, output, folder.resolve(name + ".log").toFile(),
                null);
        encoder.start();
        // 4 bytes per pixel gives 64 * 48 * 4 = 12288 bytes. The same buffer is reused, and each
        // frame sets one more byte to 255, so consecutive frames differ.
        ByteBuffer frame = ByteBuffer.allocate(64 * 48 * 4);
        for (int i = 0; i < frames; i++) {
            frame.put(i * 4, (byte) 255);
            encoder.submit(frame);
        }
        encoder.finish();
        // isDone is polled every 20 ms, so the error and the output file are only checked once
        // encoding has ended.
        while (!encoder.isDone()) {
            Thread.sleep(20);
        }
        assertNull(encoder.getError());
        return output;
    }

    @Test
    void encodesFramesAndJoinsTwoTakesSideBySide() throws Exception {
        File left = encode("left.mp4", 12);
        File right = encode("right.mp4", 12);
        assertTrue(left.length() > 0);
        File joined = folder.resolve("joined.mp4").toFile();
        // joinSideBySide returns null on success and a message string on failure.
        assertNull(FfmpegEncoder.joinSideBySide("ffmpeg", left, right, joined, folder.resolve("join.log").toFile()));
        assertTrue(joined.length() > 0);
    }

    @Test
    void reportsAMissingOrFailingFfmpeg() {
        File log = folder.resolve("join.log").toFile();
        FfmpegEncoder encoder = new FfmpegEncoder("no-such-ffmpeg", 64, 48, 10, folder.resolve("a.mp4").toFile(), log,
                null);
        assertThrows(IOException.class, encoder::start);
        String missing = FfmpegEncoder.joinSideBySide("no-such-ffmpeg", log, log, log, log);
        assertTrue(missing.startsWith("Could not run ffmpeg: "), missing);
        File nothing = folder.resolve("nothing.mp4").toFile();
        // Input files that do not exist make a real ffmpeg exit with an error, and the message
        // then ends by pointing at the log file.
        String failed = FfmpegEncoder.joinSideBySide("ffmpeg", nothing, nothing, folder.resolve("out.mp4").toFile(), log);
        assertTrue(failed.startsWith("ffmpeg failed to join the videos (exit code ")
                && failed.endsWith("See " + log.getAbsolutePath()), failed);
    }
}
