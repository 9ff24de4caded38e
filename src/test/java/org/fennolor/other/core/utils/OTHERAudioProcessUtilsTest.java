/*
 * Builds mono, signed, 16-bit little-endian PCM streams at 44100 Hz from float samples and sends
 * them through OTHERAudioProcessUtils pipelines. Results are judged by RMS or by single sample
 * values. A pipeline takes WAV bytes that writeStream produced from such a stream, and hands back
 * a WAVE stream from format(...).output(), which getChannelData turns back into floats. The tests
 * cover high-pass, low-pass, gain, smoothing, channel data from an offset, info, concat, cut,
 * reads that return a little at a time, and per-channel filtering of stereo input.
 */
package org.fennolor.other.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;

public class OTHERAudioProcessUtilsTest {

	private static final float RATE = 44100f;
	private static final AudioFormat FORMAT = new AudioFormat(RATE, 16, 1, true, false);

	/**
	 * A mono 16-bit stream of samples in -1..1.
	 */
	private static AudioInputStream stream(float[] samples) {
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// The low byte goes first because FORMAT is little-endian. For example, 0.5 becomes
			// Math.round(16383.5) = 16384 = 0x4000, stored as 0x00 then 0x40.
			int value = Math.round(samples[i] * 32767);
			bytes[2 * i] = (byte) value;
			bytes[2 * i + 1] = (byte) (value >> 8);
		}
		// With one channel, the frame length passed is the sample count.
		return new AudioInputStream(new ByteArrayInputStream(bytes), FORMAT, samples.length);
	}

	private static float[] tone(double frequency, int frames) {
		float[] samples = new float[frames];
		for (int i = 0; i < frames; i++) {
			// The amplitude is 0.5, so a whole tone has an RMS of about 0.5 / √2 ≈ 0.354.
			samples[i] = (float) (0.5 * Math.sin(2 * Math.PI * frequency * i / RATE));
		}
		return samples;
	}

	private static double rms(float[] samples) {
		double sum = 0;
		// The first quarter is left out so a filter's start-up does not count. For 8820 frames,
		// the sum starts at frame 2205 and is divided by the 6615 frames that follow.
		for (int i = samples.length / 4; i < samples.length; i++) {
			sum += samples[i] * samples[i];
		}
		return Math.sqrt(sum / (samples.length - samples.length / 4));
	}

	/**
	 * The samples as a WAV file, which the pipeline reads with its format.
	 */
	private static java.io.InputStream wav(float[] samples) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		assertTrue(OTHERAudioProcessUtils.writeStream(out, stream(samples), javax.sound.sampled.AudioFileFormat.Type.WAVE) > 0);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static float[] through(OTHERAudioProcessUtils.OTHERAudioProcessPipeLine pipe) {
		return OTHERAudioProcessUtils.getChannelData(pipe.format(javax.sound.sampled.AudioFileFormat.Type.WAVE).output(), 0);
	}

	@Test
	public void filtersKeepTheirBandAndGainScales() {
		// 8820 frames is 0.2 s at 44100 Hz.
		int frames = 8820;
		double low = rms(tone(200, frames));
		double high = rms(tone(5000, frames));
		// A high-pass at 1000 must cut a 200 Hz tone below 20% of its RMS, and let a 5000 Hz tone
		// keep over 80% of it.
		assertTrue(rms(through(OTHERAudioProcessUtils.getPipeLine().input(wav(tone(200, frames))).highpass(1000))) < 0.2 * low);
		assertTrue(rms(through(OTHERAudioProcessUtils.getPipeLine().input(wav(tone(5000, frames))).highpass(1000))) > 0.8 * high);
		assertTrue(rms(through(OTHERAudioProcessUtils.getPipeLine().input(wav(tone(5000, frames))).lowpass(1000))) < 0.2 * high);
		double halved = rms(through(OTHERAudioProcessUtils.getPipeLine().input(wav(tone(200, frames))).gain(0.5f)));
		// Gain 0.5 must halve the RMS, about 0.354 to 0.177, within 0.02.
		assertEquals(0.5 * low, halved, 0.02);
	}

	@Test
	public void smoothingTakesOutSpikesAndKeepsTheEdges() {
		float[] flat = new float[1000];
		java.util.Arrays.fill(flat, 0.25f);
		flat[500] = 0.9f;
		float[] smoothed = through(OTHERAudioProcessUtils.getPipeLine().input(wav(flat)).smooth());
		// The lone spike at 0.9 must fall below 0.3 after smoothing, while the first and last
		// samples stay at the flat 0.25.
		assertTrue(smoothed[500] < 0.3f);
		assertEquals(0.25f, smoothed[0], 0.01f);
		assertEquals(0.25f, smoothed[999], 0.01f);
	}

	@Test
	public void channelDataStartsWhereAskedAndStreamsJoin() {
		float[] quietThenLoud = new float[44100];
		for (int i = 22050; i < quietThenLoud.length; i++) {
			quietThenLoud[i] = 0.5f;
		}
		float[] lastPart = OTHERAudioProcessUtils.getChannelData(stream(quietThenLoud), 0, 400, 100);
		// 4410 frames is one tenth of a second at 44100 Hz. Its first value must already come from
		// the loud half, which starts at frame 22050.
		assertEquals(4410, lastPart.length);
		assertEquals(0.5f, lastPart[0], 0.01f);

		OTHERAudioProcessUtils.OTHERAudioFileInfo info = OTHERAudioProcessUtils.getInfo(stream(new float[441]));
		assertEquals(RATE, info.getSampleRate(), 0.1f);
		assertEquals(1, info.getChannels());
		AudioInputStream joined = OTHERAudioProcessUtils.concat(FORMAT, stream(new float[100]), stream(new float[50]));
		// Joining 100 and 50 frames gives a frame length of 150.
		assertEquals(150, joined.getFrameLength());
		float[] cut = through(OTHERAudioProcessUtils.getPipeLine().input(wav(new float[1000])).cut(100, 200));
		// cut(100, 200) takes away 300 frames in all, so 1000 leaves 700.
		assertEquals(700, cut.length);

		// a stream that hands out a little at a time is read whole
		AudioInputStream trickle = new AudioInputStream(new java.io.FilterInputStream(new ByteArrayInputStream(new byte[2000])) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				// Each read yields at most 100 bytes, or 50 frames. getChannelData must keep
				// reading until all 2000 bytes, that is 1000 frames, are in.
				return super.read(b, off, Math.min(len, 100));
			}
		}, FORMAT, 1000);
		assertEquals(1000, OTHERAudioProcessUtils.getChannelData(trickle, 0).length);
	}

	@Test
	public void eachChannelIsFilteredOnItsOwn() {
		// left a tone, right silence, given to the pipeline as a stream
		float[] left = tone(5000, 4410);
		// A stereo 16-bit frame is 4 bytes. Only bytes 0 and 1, the left sample, are filled, so
		// the right channel is zero throughout.
		byte[] bytes = new byte[left.length * 4];
		for (int i = 0; i < left.length; i++) {
			int value = Math.round(left[i] * 32767);
			bytes[4 * i] = (byte) value;
			bytes[4 * i + 1] = (byte) (value >> 8);
		}
		AudioInputStream stereo = new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(RATE, 16, 2, true, false), left.length);
		AudioInputStream out = OTHERAudioProcessUtils.getPipeLine().input(stereo).highpass(1000).format(javax.sound.sampled.AudioFileFormat.Type.WAVE).output();
		float[] right = OTHERAudioProcessUtils.getChannelData(out, 1);
		assertEquals(left.length, right.length);
		for (float sample : right) {
			// The right channel must stay silent after filtering, so the left tone must not leak
			// into it.
			assertEquals(0f, sample, 0.001f);
		}
	}
}
