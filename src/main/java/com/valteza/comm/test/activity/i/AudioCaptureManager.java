package com.valteza.comm.test.activity.i;

/**
 * Sound recording, served as "audiocapture_service".
 */
public interface AudioCaptureManager {

	AudioCapture getAudioCapture(String path);

	interface AudioCapture {
		void start();

		/** The recorded file's path, or "" when the recording failed. */
		String stop();

		int getMaxAmplitude();
	}
}
