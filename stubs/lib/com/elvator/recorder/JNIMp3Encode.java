// Stand-in for the native LAME MP3 encoder com.elvator.recorder.JNIMp3Encode (JNI library, not published); it encodes nothing.
package com.elvator.recorder;

public class JNIMp3Encode {
	/**
	 * Takes the encoder settings. The stand-in keeps nothing.
	 */
	public static void init(int inSampleRate, int channels, int outSampleRate, int bitrateKbps, int quality) {
	}

	/**
	 * Returns the number of MP3 bytes written to mp3buf: always 0 here, as there is no encoder.
	 */
	public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		return 0;
	}

	public static void close() {
	}
}
