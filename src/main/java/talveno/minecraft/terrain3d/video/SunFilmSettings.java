/*
 * Holds the immutable options for one filming run, which SunFilmer reads as it sets up and
 * records. videoSeconds times framesPerSecond gives each take's frame count. getName gives the
 * capitalised word used in progress messages and, lowercased, the prefix of every output file
 * name, such as sunset-...-physical.mp4.
 */
package talveno.minecraft.terrain3d.video;

import java.io.File;

/**
 * What to film; everything the {@link SunFilmer} needs.
 *
 * @param sunrise whether to film the sunrise (otherwise the sunset)
 * @param videoSeconds how many seconds of video each take is
 * @param framesPerSecond how many frames per second
 * @param darkElevation elevation, in degrees, at the dark end of the filmed range
 * @param brightElevation elevation, in degrees, at the bright end of the filmed range
 * @param aimAtSun whether to turn the camera towards where the sun is rising/setting
 * @param pitchDegrees camera tilt above horizontal when aimed at the sun
 * @param outputFolder where the films go
 * @param ffmpegCommand the ffmpeg executable, wherever it lives
 */
public record SunFilmSettings(
		boolean sunrise,
		int videoSeconds,
		int framesPerSecond,
		float darkElevation,
		float brightElevation,
		boolean aimAtSun,
		float pitchDegrees,
		File outputFolder,
		String ffmpegCommand) {

	public String getName() {
		return sunrise ? "Sunrise" : "Sunset";
	}
}
