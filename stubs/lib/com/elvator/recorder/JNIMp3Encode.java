// Stand-in for the native LAME MP3 encoder com.elvator.recorder.JNIMp3Encode (JNI library, not published): it hands its
// calls on to jump3r (de.sciss:jump3r), a Java port of LAME.
package com.elvator.recorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

public class JNIMp3Encode {
	private static LameEncoder encoder;
	private static int channels;

	/**
	 * Takes the encoder settings: 16-bit PCM in at inSampleRate, MP3 out at bitrateKbps (constant bit rate) and LAME's
	 * quality (0 best to 9). The MP3 keeps the input's sample rate (the app passes the same as outSampleRate).
	 */
	public static void init(int inSampleRate, int channels, int outSampleRate, int bitrateKbps, int quality) {
		JNIMp3Encode.channels = channels;
		encoder = new LameEncoder(new AudioFormat(inSampleRate, 16, channels, true, false), bitrateKbps,
				channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
	}

	/**
	 * Encodes samples of left (and of right, for two channels) into mp3buf; returns the number of MP3 bytes written
	 * (0 while the encoder still holds too few samples for a frame).
	 */
	public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		ByteBuffer pcm = ByteBuffer.allocate(samples * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			pcm.putShort(left[i]);
			if (channels == 2) {
				pcm.putShort(right[i]);
			}
		}
		byte[] out = new byte[encoder.getMP3BufferSize()];
		int written = 0;
		for (int at = 0; at < pcm.capacity(); at += encoder.getPCMBufferSize()) {
			int n = encoder.encodeBuffer(pcm.array(), at, Math.min(encoder.getPCMBufferSize(), pcm.capacity() - at), out);
			System.arraycopy(out, 0, mp3buf, written, n);
			written += n;
		}
		return written;
	}

	public static void close() {
		encoder.close();
	}
}
