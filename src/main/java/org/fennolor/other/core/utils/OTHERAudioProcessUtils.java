/*
 * Reads audio through Java Sound, runs it through a chain of effects, and writes it back out or
 * pulls raw channel samples and format details from it. The pipeline class collects settings from
 * fluent calls. On output it wraps the input stream layer by layer: FIR filters, biquad filters,
 * smoothing, a statistics tap, normalization or gain, head and tail cuts, and a final format
 * conversion. Each effect overrides a convert hook that changes one decoded float buffer at a
 * time, so no sample moves until the result is read or written. An input must be set before
 * filters, sample rate or channel changes, and an output type before any output call.
 */
package org.fennolor.other.core.utils;

import com.smaxe.io.ByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.io.IOUtils;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.json.JSONObject;
import org.tritonus.dsp.ais.AmplitudeAudioInputStream;
import org.tritonus.dsp.ais.FloatAudioInputStream;
import org.tritonus.dsp.interfaces.FloatSampleProcessor;
import org.tritonus.lowlevel.dsp.FIR;
import org.tritonus.share.sampled.FloatSampleBuffer;

/**
 * 提供一些简单的音频处理－读取和写回
 * 特效处理需要自行编写AudioInputStream
 */
public class OTHERAudioProcessUtils {

	/**
	 * Joins several audio streams end to end so they read as one. The caller-given format is
	 * reported for the whole sequence, and bytes pass through unchanged, with no conversion
	 * between parts.
	 */
	private static class SequenceAudioInputStream extends AudioInputStream {

		public SequenceAudioInputStream(AudioFormat audioFormat, Collection<AudioInputStream> audioInputStreams) {
			// The superclass gets an empty byte stream and an unknown length only to satisfy its
			// constructor; reads, skips and the length query below are overridden to use the parts
			// instead.
			super(new ByteArrayInputStream(new byte[0]), audioFormat, AudioSystem.NOT_SPECIFIED);
			// Null entries are dropped here, so concat(format, a, null, b) reads a, then b.
			for (AudioInputStream is : audioInputStreams) {
				if (is != null) {
					m_audioInputStreamList.add(is);
				}
			}
			m_nCurrentStream = 0;
		}

		private List<AudioInputStream> m_audioInputStreamList = new ArrayList<AudioInputStream>();

		/**
		 * Index of the part being read. It only moves forward, and once it reaches the list size
		 * every read returns -1.
		 */
		private int m_nCurrentStream;

		private AudioInputStream getCurrentStream() {
			if (m_audioInputStreamList.isEmpty() || m_nCurrentStream >= m_audioInputStreamList.size()) {
				return null;
			}
			return m_audioInputStreamList.get(m_nCurrentStream);
		}

		/**
		 * Moves to the next part and reports whether one exists; it is called only after the
		 * current part reports end of data or a short skip.
		 */
		private boolean advanceStream() {
			m_nCurrentStream++;
			boolean bAnotherStreamAvailable = (m_nCurrentStream < m_audioInputStreamList.size());
			return bAnotherStreamAvailable;
		}

		@Override
		public long getFrameLength() {
			// Sums the parts' lengths, so 1000 and 500 frames give 1500. One part of unknown
			// length makes the whole length unknown.
			long lLengthInFrames = 0;
			for (Iterator<AudioInputStream> streamIterator = m_audioInputStreamList.iterator(); streamIterator.hasNext();) {
				AudioInputStream stream = streamIterator.next();
				long lLength = stream.getFrameLength();
				if (lLength == AudioSystem.NOT_SPECIFIED) {
					return AudioSystem.NOT_SPECIFIED;
				}
				lLengthInFrames += lLength;
			}
			return lLengthInFrames;
		}

		/*
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {

			AudioInputStream stream = getCurrentStream();
			if (stream == null) {
				// No more streams left
				return -1;
			}
			int nByte = stream.read();
			// End of this part: move on and retry, so the recursive call passes over empty parts
			// until one yields a byte or none remain.
			if (nByte == -1) {
				boolean bAnotherStreamAvailable = advanceStream();
				if (bAnotherStreamAvailable) {
					return read();
				} else {
					return -1;
				}
			}
			return nByte;
		}

		@Override
		public int read(byte[] abData, int nOffset, int nLength) throws IOException {

			AudioInputStream stream = getCurrentStream();
			if (stream == null) {
				// No more streams left
				return -1;
			}
			// A short read is returned as is; only -1 moves to the next part, so one call never
			// spans two parts.
			int nBytesRead = stream.read(abData, nOffset, nLength);
			if (nBytesRead == -1) {
				boolean bAnotherStreamAvailable = advanceStream();
				if (bAnotherStreamAvailable) {
					return read(abData, nOffset, nLength);
				} else {
					return -1;
				}
			}
			return nBytesRead;
		}

		@Override
		public long skip(long lLength) throws IOException {

			AudioInputStream stream = getCurrentStream();
			if (stream == null) {
				// No more streams left
				return 0;
			}
			long skiped = stream.skip(lLength);
			// Skipping fewer bytes than asked is taken as the end of this part, and the rest is
			// skipped in the next part. Asking for 100 when 60 remain skips 60 here and 40 there,
			// and returns 100.
			if (skiped < lLength) {
				boolean bAnotherStreamAvailable = advanceStream();
				if (bAnotherStreamAvailable) {
					return skiped + skip(lLength - skiped);
				} else {
					return skiped;
				}
			}
			return skiped;
		}

		@Override
		public int available() throws IOException {
			// Reports only the current part, so a caller can see 0 at a part boundary even when
			// later parts still hold data.
			AudioInputStream currentStream = getCurrentStream();
			if(currentStream == null) {
				return 0 ;
			}
			return currentStream.available();
		}

		@Override
		public void close() throws IOException {
			// Closes every part, including ones already read, and swallows each failure so one bad
			// part does not keep the others open.
			for (AudioInputStream is : m_audioInputStreamList) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void mark(int nReadLimit) {
			throw new RuntimeException("mark() is not implemented in class SequenceInputStream. Mail if you need this feature.");
		}

		@Override
		public void reset() throws IOException {
			throw new IOException("reset() is not implemented in class SequenceInputStream. Mail if you need this feature.");
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}

	/**
	 * Plain holder of a stream's format and length, filled by getInfo. The pipeline keeps one as
	 * the target format of its output and edits its sample rate and channels.
	 */
	public static class OTHERAudioFileInfo {
		private long duration;
		private String format;
		private float sampleRate;
		private int precision;
		private long frameLength;
		private String encoding;
		private AudioFormat.Encoding sndEncoding;
		private int channels;
		private int bitrate;
		private int frameSize;
		private boolean bigEndian;

		public boolean isBigEndian() {
			return bigEndian;
		}
		
		public void setBigEndian(boolean bigEndian) {
			this.bigEndian = bigEndian;
		}
		
		public int getBitrate() {
			return bitrate;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}

		public int getFrameSize() {
			return frameSize;
		}

		public void setFrameSize(int frameSize) {
			this.frameSize = frameSize;
		}

		public AudioFormat.Encoding getSndEncoding() {
			return sndEncoding;
		}

		public void setSndEncoding(AudioFormat.Encoding sndEncoding) {
			this.sndEncoding = sndEncoding;
		}

		/**
		 * Only the descriptive fields are written; sndEncoding, frameSize and bigEndian are left
		 * out. Any exception is printed and null returned.
		 */
		public JSONObject toJSON() {
			try {
				JSONObject json = new JSONObject();
				json.put("duration", duration);
				json.put("format", format);
				json.put("sampleRate", sampleRate);
				json.put("precision", precision);
				json.put("frameLength", frameLength);
				json.put("encoding", encoding);
				json.put("bitrate", bitrate);
				json.put("channels", channels);
				return json;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		public int getChannels() {
			return channels;
		}

		public void setChannels(int channels) {
			this.channels = channels;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}

		public long getFrameLength() {
			return frameLength;
		}

		public void setFrameLength(long frameLength) {
			this.frameLength = frameLength;
		}

		public int getPrecision() {
			return precision;
		}

		public void setPrecision(int precision) {
			this.precision = precision;
		}

		public float getSampleRate() {
			return sampleRate;
		}

		public void setSampleRate(float sampleRate) {
			this.sampleRate = sampleRate;
		}

		public long getDuration() {
			return duration;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public String getFormat() {
			return format;
		}

		public void setFormat(String format) {
			this.format = format;
		}

		/**
		 * Builds the format the pipeline converts its output to. The frame rate is set equal to
		 * the sample rate, as for PCM data.
		 */
		public AudioFormat toFormat() {
			return new AudioFormat(sndEncoding, sampleRate, precision, channels, frameSize, sampleRate, bigEndian);
		}

	}

	/**
	 * Second-order IIR filter applied in place to each channel of a float buffer. The factory
	 * methods compute the coefficients, and process keeps two samples of input and output history
	 * per channel.
	 */
	private static class BiquadFilterProcessor implements FloatSampleProcessor {

		public JSONObject toJSON() {
			try {
				JSONObject json = new JSONObject();
				json.put("type", type.name());
				json.put("srate", srate);
				json.put("bw", bw);
				json.put("fc", fc);
				JSONObject parameter = new JSONObject();
				parameter.put("a0", a0);
				parameter.put("a1", a1);
				parameter.put("a2", a2);
				parameter.put("b0", b0);
				parameter.put("b1", b1);
				parameter.put("b2", b2);
				json.put("parameter", parameter);
				return json;
			} catch (Exception ex) {
				return null;
			}
		}

		public enum BiquadFilterType {
			DEFAULT, LPF, HPF, BPF, BSF, APF
		}

		/**
		 * type, srate, bw and fc are kept only for toJSON; process uses the b and a coefficients
		 * alone.
		 */
		private BiquadFilterType type;
		private float srate;
		private double bw;
		private double fc;
		private double b0;
		private double b1;
		private double b2;
		private double a0;
		private double a1;
		private double a2;

		// the history of each channel, by channel
		private double[] i1 = new double[0];
		private double[] i2 = new double[0];
		private double[] o1 = new double[0];
		private double[] o2 = new double[0];

		/**
		 * Divides by a0 so the difference equation in process can treat a0 as 1. a0 itself is left
		 * as it was and process never reads it.
		 */
		private void simplifyParameter() {
			b0 = b0 / a0;
			b1 = b1 / a0;
			b2 = b2 / a0;
			a1 = a1 / a0;
			a2 = a2 / a0;
		}

		/**
		 * Coefficients are stored as given, with no division by a0 and no Nyquist check. Because
		 * process never reads a0, they are applied as if a0 were 1.
		 */
		public static BiquadFilterProcessor biquad(float sampleRate, double b0, double b1, double b2, double a0, double a1, double a2) {
			BiquadFilterProcessor p = new BiquadFilterProcessor();
			p.type = BiquadFilterType.DEFAULT;
			p.srate = sampleRate;
			p.b0 = b0;
			p.b1 = b1;
			p.b2 = b2;
			p.a0 = a0;
			p.a1 = a1;
			p.a2 = a2;
			return p;
		}

		/**
		 * Nyquist check: freq must be below half the sample rate, e.g. under 22050 Hz at 44100.
		 */
		public static BiquadFilterProcessor highpass(float sampleRate, double freq/* Hz */) {
			if (freq >= sampleRate / 2) {
				throw new IllegalArgumentException("FREQ_MUST_SATISFIED_NQST(freq :" + freq + ")");
			}
			double w0 = 2 * Math.PI * freq / sampleRate;
			double cos_w0 = Math.cos(w0);
			double sin_w0 = Math.sin(w0);
			// Q is fixed at sqrt(0.5) and alpha = sin(w0)/(2Q). At 44100 Hz and 1000 Hz, w0 ≈
			// 0.1425, cos ≈ 0.9899, sin ≈ 0.1420 and alpha ≈ 0.1004.
			double alpha = sin_w0 / (2 * Math.sqrt(0.5));

			BiquadFilterProcessor p = new BiquadFilterProcessor();
			p.type = BiquadFilterType.HPF;
			p.srate = sampleRate;
			// bw is stored as freq / Q for toJSON only; with this Q it is about 1.414 × freq.
			p.bw = freq / Math.sqrt(0.5);
			p.fc = freq;
			// In the 1000 Hz example, b0 = b2 ≈ 0.9950, b1 ≈ -1.9899 and a0 ≈ 1.1004. After
			// simplifyParameter, b0 ≈ 0.9042.
			p.b0 = (1 + cos_w0) / 2;
			p.b1 = -(1 + cos_w0);
			p.b2 = (1 + cos_w0) / 2;
			p.a0 = 1 + alpha;
			p.a1 = -2 * cos_w0;
			p.a2 = 1 - alpha;

			p.simplifyParameter();

			return p;
		}

		/**
		 * Same as highpass but with the numerator built from 1 - cos terms. These sum to zero gain
		 * at the Nyquist frequency and pass low frequencies.
		 */
		public static BiquadFilterProcessor lowpass(float sampleRate, double freq) {
			if (freq >= sampleRate / 2) {
				throw new IllegalArgumentException("FREQ_MUST_SATISFIED_NQST(freq :" + freq + ")");
			}
			double w0 = 2 * Math.PI * freq / sampleRate;
			double cos_w0 = Math.cos(w0);
			double sin_w0 = Math.sin(w0);
			double alpha = sin_w0 / (2 * Math.sqrt(0.5));

			BiquadFilterProcessor p = new BiquadFilterProcessor();
			p.type = BiquadFilterType.LPF;
			p.srate = sampleRate;
			p.bw = freq / Math.sqrt(0.5);
			p.fc = freq;
			p.b0 = (1 - cos_w0) / 2;
			p.b1 = 1 - cos_w0;
			p.b2 = (1 - cos_w0) / 2;
			p.a0 = 1 + alpha;
			p.a1 = -2 * cos_w0;
			p.a2 = 1 - alpha;

			p.simplifyParameter();

			return p;
		}

		public static BiquadFilterProcessor bandstop(float sampleRate, double freq, double bw) {
			// The band's upper edge, freq + bw/2, must stay below Nyquist. The pipeline passes the
			// midpoint and width of its two edges, so bandstop(300, 500) checks 400 + 100 = 500
			// Hz.
			if (freq + bw / 2 >= sampleRate / 2) {
				throw new IllegalArgumentException("FREQ_MUST_SATISFIED_NQST(freq :" + freq + ")");
			}
			double w0 = 2 * Math.PI * freq / sampleRate;
			double cos_w0 = Math.cos(w0);
			double sin_w0 = Math.sin(w0);
			// Here Q = freq / bw and alpha = sin(w0)/(2Q), so a narrower band gives a larger Q and
			// a smaller alpha. With freq 400 and bw 200, Q = 2.
			double alpha = sin_w0 / (2 * freq / bw);

			BiquadFilterProcessor p = new BiquadFilterProcessor();
			p.type = BiquadFilterType.BSF;
			p.srate = sampleRate;
			p.bw = bw;
			p.fc = freq;
			// The numerator's zeros sit at w0, so the centre frequency is removed fully. The
			// denominator matches the bandpass one.
			p.b0 = 1;
			p.b1 = -2 * cos_w0;
			p.b2 = 1;
			p.a0 = 1 + alpha;
			p.a1 = -2 * cos_w0;
			p.a2 = 1 - alpha;

			p.simplifyParameter();

			return p;
		}

		public static BiquadFilterProcessor bandpass(float sampleRate, double freq, double bw) {
			if (freq + bw / 2 >= sampleRate / 2) {
				throw new IllegalArgumentException("FREQ_MUST_SATISFIED_NQST(freq :" + freq + ")");
			}
			double w0 = 2 * Math.PI * freq / sampleRate;
			double cos_w0 = Math.cos(w0);
			double sin_w0 = Math.sin(w0);
			double alpha = sin_w0 / (2 * freq / bw);

			BiquadFilterProcessor p = new BiquadFilterProcessor();
			p.type = BiquadFilterType.BPF;
			p.srate = sampleRate;
			p.bw = bw;
			p.fc = freq;
			// b0 = alpha and b2 = -alpha give zero gain at 0 Hz and at Nyquist, and unity gain at
			// the centre.
			p.b0 = alpha;
			p.b1 = 0;
			p.b2 = -alpha;
			p.a0 = 1 + alpha;
			p.a1 = -2 * cos_w0;
			p.a2 = 1 - alpha;

			p.simplifyParameter();

			return p;
		}

		@Override
		public void process(FloatSampleBuffer buffer) {
			// The histories grow to the largest channel count seen. Arrays.copyOf keeps existing
			// values and pads new channels with zeros, so a new channel starts from silence.
			if (i1.length < buffer.getChannelCount()) {
				i1 = Arrays.copyOf(i1, buffer.getChannelCount());
				i2 = Arrays.copyOf(i2, buffer.getChannelCount());
				o1 = Arrays.copyOf(o1, buffer.getChannelCount());
				o2 = Arrays.copyOf(o2, buffer.getChannelCount());
			}
			for (int nChannel = 0; nChannel < buffer.getChannelCount(); nChannel++) {
				float[] afBuffer = buffer.getChannel(nChannel);
				for (int nSample = 0; nSample < buffer.getSampleCount(); nSample++) {
					// The equation runs in double, and each output is narrowed back to float only
					// when stored.
					final Double xn = (double) afBuffer[nSample];
					// y[n] = b0*x[n] + b1*x[n-1] + b2*x[n-2] - a1*y[n-1] - a2*y[n-2]. The history
					// i1, i2, o1 and o2 is kept per channel, so it carries across buffers within
					// each channel.
					Double out = b0 * xn + b1 * i1[nChannel] + b2 * i2[nChannel] - a1 * o1[nChannel] - a2 * o2[nChannel];
					// Shift order matters: each older slot takes the previous value before the
					// newer slot is overwritten.
					i2[nChannel] = i1[nChannel];
					i1[nChannel] = xn;
					o2[nChannel] = o1[nChannel];
					o1[nChannel] = out;
					afBuffer[nSample] = out.floatValue();
				}
			}
		}
	}

	/**
	 * Applies a tritonus FIR filter in place, one sample at a time.
	 */
	private static class BasicFIRFilterProcessor implements FloatSampleProcessor {

		public BasicFIRFilterProcessor(float[] coefficients) {
			fir = new FIR(coefficients);
		}

		/**
		 * The coefficients are narrowed to float because FIR takes floats.
		 */
		public BasicFIRFilterProcessor(double[] coefficients) {
			final float[] floatCoefficients = new float[coefficients.length];
			for (int i = 0; i < coefficients.length; i++) {
				floatCoefficients[i] = Double.valueOf(coefficients[i]).floatValue();
			}
			fir = new FIR(floatCoefficients);
		}

		public BasicFIRFilterProcessor(FIR fir) {
			this.fir = fir;
		}

		private FIR fir;

		@Override
		public void process(FloatSampleBuffer buffer) {
			// One FIR object serves every channel. It runs through channel 0 in full, then channel
			// 1, and so on, so its internal state carries over from each channel's samples into
			// the next.
			for (int nChannel = 0; nChannel < buffer.getChannelCount(); nChannel++) {
				float[] afBuffer = buffer.getChannel(nChannel);
				for (int nSample = 0; nSample < buffer.getSampleCount(); nSample++) {
					afBuffer[nSample] = fir.process(afBuffer[nSample]);
				}
			}
		}

	}

	/**
	 * Fluent builder that records settings and builds the processed stream only when an output
	 * method is called. Call input first, since sampleRate, channels and the filter methods read
	 * what it stores; call format before any output.
	 */
	public static class OTHERAudioProcessPipeLine {

		/**
		 * Linear gain factor. The value 1.0 leaves the signal unchanged and skips the gain stage.
		 */
		private float gain = 1.0f;
		/**
		 * Filters run in the order they were added, each wrapping the previous stage's stream.
		 */
		private List<BiquadFilterProcessor> biquadFilterChain;

		private List<BasicFIRFilterProcessor> basicFirFilterChain = new ArrayList<BasicFIRFilterProcessor>();
		private boolean normalized;
		private float normValue;
		/**
		 * The decoded input stream, set only by the input methods.
		 */
		private AudioInputStream original;
		/**
		 * Output file type for writeStream. checkInputIsNotNull also requires it for output()
		 * returning a stream.
		 */
		private AudioFileFormat.Type osndtype;
		/**
		 * Target format of the final conversion. input() first copies it from the input, and
		 * sampleRate and channels change it afterwards.
		 */
		private OTHERAudioFileInfo oinfo;
		private boolean smooth;
		/**
		 * Half-width of the smoothing window, in samples.
		 */
		private int smoothLength;
		/**
		 * Frames cut from the start and end of the output; 0 means no cut.
		 */
		private int beginSkip;
		private int endSkip;

		public OTHERAudioProcessPipeLine() {
			this.biquadFilterChain = new ArrayList<BiquadFilterProcessor>();
			normalized = false;
			smooth = false;
			beginSkip = 0;
			endSkip = 0;
		}
		
		public OTHERAudioProcessPipeLine smooth() {
			// The default half-width of 5 gives an 11-sample window.
			this.smooth(5);
			return this;
		}
		
		public OTHERAudioProcessPipeLine smooth(int len) {
			// Zero is allowed: each window is then the sample itself, its difference from the mean
			// is 0, and every sample keeps its value.
			if(len < 0) {
				throw new IllegalArgumentException("SMOOTH_LENGTH_MUST_BE_GREATER_THAN_0");
			}
			smooth = true;
			smoothLength = len;
			return this;
		}
		
		public OTHERAudioProcessPipeLine sampleRate(float rate) {
			// Throws NullPointerException if no input was set yet, since oinfo comes from the
			// input.
			oinfo.setSampleRate(rate);
			return this;
		}

		public OTHERAudioProcessPipeLine channels(int channel) {
			oinfo.setChannels(channel);
			return this;
		}

		public OTHERAudioProcessPipeLine input(File file) {
			// A missing or unreadable file yields a null stream, which then fails in inputinfo
			// with AUDIO_INPUT_IS_NULL.
			this.processAfterInput(readStream(file));
			return this;
		}

		public OTHERAudioProcessPipeLine norm() {
			// The default target peak is 0.5.
			this.norm(0.5f);
			return this;
		}

		public OTHERAudioProcessPipeLine norm(float norm) {

			// The range is 0 to 1 inclusive. At output, normalization takes the place of the gain
			// setting, so the two are never combined.
			if (norm > 1 || norm < 0) {
				throw new IllegalArgumentException("NORM_VALUE_MUST_LOWER_THAN_1_AND_GREATER_THAN_0");
			}
			normalized = true;
			normValue = norm;
			return this;
		}

		public OTHERAudioProcessPipeLine input(InputStream stream) {
			this.processAfterInput(readStream(stream));
			return this;
		}

		public OTHERAudioProcessPipeLine lowpass(double freqlow) {
			// The filter's sample rate is the input's frame rate, read at call time, so input must
			// come first.
			final BiquadFilterProcessor filter = BiquadFilterProcessor.lowpass(original.getFormat().getFrameRate(), freqlow);
			biquadFilterChain.add(filter);
			return this;
		}

		public OTHERAudioProcessPipeLine highpass(double freqlow) {
			final BiquadFilterProcessor filter = BiquadFilterProcessor.highpass(original.getFormat().getFrameRate(), freqlow);
			biquadFilterChain.add(filter);
			return this;
		}

		public OTHERAudioProcessPipeLine bandstop(double freqlow, double freqhigh) {
			// The two edges may be given in either order: 300 and 500 give a centre of 400 Hz and
			// a width of 200 Hz.
			final BiquadFilterProcessor filter = BiquadFilterProcessor.bandstop(original.getFormat().getFrameRate(), (freqlow + freqhigh) / 2,
					Math.abs(freqlow - freqhigh));
			biquadFilterChain.add(filter);
			return this;
		}

		public OTHERAudioProcessPipeLine bandpass(double freqlow, double freqhigh) {
			final BiquadFilterProcessor filter = BiquadFilterProcessor.bandpass(original.getFormat().getFrameRate(), (freqlow + freqhigh) / 2,
					Math.abs(freqlow - freqhigh));
			biquadFilterChain.add(filter);
			return this;
		}

		public OTHERAudioProcessPipeLine gain(String gain) {
			// Values ending in dB, in any case and with spaces, go through gainDB, so "-6 dB"
			// becomes -6 and a factor of about 0.501. Other strings are read as a linear factor.
			if (gain.toLowerCase().trim().endsWith("db")) {
				float gaindb = Float.valueOf(gain.toLowerCase().trim().substring(0, gain.toLowerCase().trim().indexOf("db")).trim());
				return gainDB(gaindb);
			} else {
				return gain(Float.valueOf(gain));
			}
		}

		public OTHERAudioProcessPipeLine gain(float gain) {
			this.gain = gain;
			return this;
		}

		public OTHERAudioProcessPipeLine gainDB(float gaindb) {
			// Converts dB to amplitude as 10^(dB/20): 6 dB gives about 1.995 and 0 dB gives 1.
			gain = (float) Math.pow(10, gaindb / 20.0);
			return this;
		}

		/**
		 * As the other inputs, sets oinfo from the stream, which the final conversion in output
		 * reads.
		 */
		public OTHERAudioProcessPipeLine input(AudioInputStream stream) {
			this.processAfterInput(stream);
			return this;
		}

		public OTHERAudioProcessPipeLine format(AudioFileFormat.Type type) {
			this.osndtype = type;
			return this;
		}

		/**
		 * Counted in frames; the skip at output multiplies this by the input's frame size.
		 */
		public OTHERAudioProcessPipeLine cutHead(int beginFrame) {
			this.beginSkip = beginFrame;
			return this;
		}

		public OTHERAudioProcessPipeLine cutTail(int endFrame) {
			this.endSkip = endFrame;
			return this;
		}


		/**
		 * Cuts both ends; the kept length is the stream's frame length minus both counts.
		 */
		public OTHERAudioProcessPipeLine cut(int beginFrame, int endFrame) {
			this.beginSkip = beginFrame;
			this.endSkip = endFrame;
			return this;
		}
		
		/**
		 * Reads the input stream directly, so a later output sees only what this read left.
		 */
		public float[] channelData(int channel) {

			if (original == null) {
				throw new NullPointerException("AUDIO_INPUT_IS_NULL");
			}
			return OTHERAudioProcessUtils.getChannelData(original, channel);
		}

		public float[] channelData(int channel, int start, int duration) {

			if (original == null) {
				throw new NullPointerException("AUDIO_INPUT_IS_NULL");
			}
			return OTHERAudioProcessUtils.getChannelData(original, channel, start, duration);
		}

		public OTHERAudioFileInfo inputinfo() {
			if (original == null) {
				throw new NullPointerException("AUDIO_INPUT_IS_NULL");
			}
			// Builds a new info object from the input's format and length, separate from the oinfo
			// the pipeline edits.
			return OTHERAudioProcessUtils.getInfo(original);
		}

		public AudioInputStream original() {
			return this.original;
		}
		
		public void fir(float[] coff) {
			BasicFIRFilterProcessor processor = new BasicFIRFilterProcessor(coff);
			this.basicFirFilterChain.add(processor);
		}
		
		/**
		 * Per-channel figures gathered while a stream is read: the peak absolute value, the sample
		 * count, and running sums of values, absolute values and squares, in maps keyed by channel
		 * index.
		 */
		private static class AudioWaveFormInfo {
			private Map<Integer, Float> maxVolumn;

			public Map<Integer, Float> getSampleCount() {
				return sampleCount;
			}

			public void setSampleCount(Map<Integer, Float> sampleCount) {
				this.sampleCount = sampleCount;
			}

			public Map<Integer, Float> getAbsMeanVolumn() {
				return absMeanVolumn;
			}

			public void setAbsMeanVolumn(Map<Integer, Float> absMeanVolumn) {
				this.absMeanVolumn = absMeanVolumn;
			}

			public Map<Integer, Float> getMeanPow2Volumn() {
				return meanPow2Volumn;
			}

			public void setMeanPow2Volumn(Map<Integer, Float> meanPow2Volumn) {
				this.meanPow2Volumn = meanPow2Volumn;
			}

			private AudioInputStream stream;
			private Map<Integer, Float> meanVolumn; 
			private Map<Integer, Float> absMeanVolumn; 
			private Map<Integer, Float> meanPow2Volumn; 
			private Map<Integer, Float> sampleCount; 

			public Map<Integer, Float> getMeanVolumn() {
				return meanVolumn;
			}

			public void setMeanVolumn(Map<Integer, Float> meanVolumn) {
				this.meanVolumn = meanVolumn;
			}

			public AudioInputStream getStream() {
				return stream;
			}

			public void setStream(AudioInputStream stream) {
				this.stream = stream;
			}

			public Map<Integer, Float> getMaxVolumn() {
				return maxVolumn;
			}

			public void setMaxVolumn(Map<Integer, Float> maxVolumn) {
				this.maxVolumn = maxVolumn;
			}
		}

		/**
		 * Puts a pass-through tap on istream. Its convert leaves samples unchanged and only
		 * updates the maps, so the maps fill as the returned stream is read, not when this method
		 * returns.
		 */
		private AudioWaveFormInfo getAudioWaveInfo(AudioInputStream istream) {
			AudioWaveFormInfo winfo = new AudioWaveFormInfo();

			final Map<Integer, Float> mvolMap = new HashMap<Integer, Float>();
			final Map<Integer, Float> sampleCountMap = new HashMap<Integer, Float>();
			final Map<Integer, Float> absMeanvolMap = new HashMap<Integer, Float>();
			final Map<Integer, Float> meanvolMap = new HashMap<Integer, Float>();
			final Map<Integer, Float> meanPow2Map = new HashMap<Integer, Float>();
			for (int i = 0; i < istream.getFormat().getChannels(); i++) {
				mvolMap.put(i, 0f);
				meanvolMap.put(i, 0f);
				sampleCountMap.put(i, 0f);
				absMeanvolMap.put(i, 0f);
				meanPow2Map.put(i, 0f);
			}

			FloatAudioInputStream fim = new FloatAudioInputStream(istream, istream.getFormat()) {
				@Override
				protected void convert(FloatSampleBuffer buffer) {

					for (int i = 0; i < istream.getFormat().getChannels(); i++) {

						float maxVolumn = mvolMap.get(i);
						float sampleCount = sampleCountMap.get(i);
						float meanValue = meanvolMap.get(i);
						float meanPow2 = meanPow2Map.get(i) ;
						float absMean = absMeanvolMap.get(i) ;
						final float[] cdata = buffer.getChannel(i);
						for (int j = 0; j < cdata.length; j++) {
							if (maxVolumn < Math.abs(cdata[j])) {
								maxVolumn = Math.abs(cdata[j]);
							}
							absMean += Math.abs(cdata[j]);
							meanValue += cdata[j];
							// The count is kept as a float, matching the map's value type.
							sampleCount++;
							meanPow2 += Math.pow(cdata[j], 2) ;
						}

						sampleCountMap.put(i, sampleCount);
						meanvolMap.put(i, meanValue);
						meanPow2Map.put(i, meanPow2);
						absMeanvolMap.put(i, absMean);
						mvolMap.put(i, maxVolumn);
					}
				}
			};

			winfo.setMaxVolumn(mvolMap);
			winfo.setAbsMeanVolumn(absMeanvolMap);
			winfo.setMeanPow2Volumn(meanPow2Map);
			winfo.setMeanVolumn(meanvolMap);
			winfo.setSampleCount(sampleCountMap);

			// The tap is converted back to the stream's own format so the next stage reads bytes
			// again.
			AudioInputStream oss = convertStream(fim, istream.getFormat());
			winfo.setStream(oss);

			return winfo;
		}

		/**
		 * Both the input and the output file type must be set before any output, even for the
		 * stream-returning output().
		 */
		private void checkInputIsNotNull() {
			if (original == null) {
				throw new NullPointerException("AUDIO_INPUT_IS_NULL");
			}
			if (osndtype == null) {
				throw new NullPointerException("FORMAT_NOT_SPECIFIED");
			}
		}

		/**
		 * oinfo starts as a copy of the input's format. Output converts back to that format unless
		 * sampleRate or channels changed it.
		 */
		private void processAfterInput(AudioInputStream stream) {
			this.original = stream;
			this.oinfo = this.inputinfo();
		}

		/**
		 * Builds the chain in a fixed order: decode, FIR filters, biquad filters, smoothing,
		 * statistics tap, normalization or gain, head cut, tail cut, then final conversion to
		 * oinfo's format. Each step wraps the last, and nothing is read until the result is
		 * consumed, except in the tail cut, which reads everything into memory. Any exception is
		 * logged and null returned.
		 */
		private AudioInputStream processOutputAudioStream() {

			try {
				this.checkInputIsNotNull();

				AudioInputStream ostream = null;
				// Converting to the input's own format gives a stream that the float wrappers
				// below can decode buffer by buffer.
				ostream = convertStream(original, original.getFormat());

				if (!basicFirFilterChain.isEmpty()) {

					for (final BasicFIRFilterProcessor pro : basicFirFilterChain) {
						// Each filter gets its own wrapper, so a second filter sees the first
						// one's output.
						FloatAudioInputStream fim = new FloatAudioInputStream(ostream, ostream.getFormat()) {
							@Override
							protected void convert(FloatSampleBuffer fsb) {
								pro.process(fsb);
							}
						};
						ostream = convertStream(fim, original.getFormat());
					}
				}
				if (!biquadFilterChain.isEmpty()) {

					for (final BiquadFilterProcessor pro : biquadFilterChain) {
						FloatAudioInputStream fim = new FloatAudioInputStream(ostream, original.getFormat()) {
							@Override
							protected void convert(FloatSampleBuffer fsb) {
								pro.process(fsb);
							}
						};
						ostream = convertStream(fim, original.getFormat());
					}
				}

				if (smooth) {
					FloatAudioInputStream fim = new FloatAudioInputStream(ostream, original.getFormat()) {
						@Override
						protected void convert(FloatSampleBuffer fsb) {
							for (int i = 0; i < fsb.getChannelCount(); i++) {
								final float[] cdata = fsb.getChannel(i);
								
								// Samples are replaced in place, so a window reaching back picks
								// up values already smoothed earlier in the same pass. Windows
								// never cross a buffer boundary, so the first and last
								// smoothLength samples of every buffer stay as they are.
								for (int j = 0; j < cdata.length; j++) {
									float meanWindow = 0 ;
									float meanWindowWithoutCenter = 0 ;
									// the edges, without a whole window, keep their samples
									if(j >=smoothLength && j <= (cdata.length - smoothLength - 1)) {
										for (int k = 0; k < smoothLength * 2 + 1; k++) {
											meanWindow += cdata[j + k - smoothLength] ;
										}
										meanWindowWithoutCenter = (meanWindow - cdata[j]) / (smoothLength * 2) ;
										meanWindow = meanWindow / (smoothLength * 2 + 1) ;
										// a spike is replaced by its neighbours' mean, any other sample by the window's
										if(Math.abs(cdata[j] - meanWindow) > 0.1) {
											// With smoothLength 1, samples 0, 0.9, 0 have a window
											// mean of 0.3. Since 0.9 is 0.6 away from it, it
											// becomes the neighbours' mean, 0.
											cdata[j] = meanWindowWithoutCenter ;
										} else {
											cdata[j] = meanWindow ;
										}
									}
								}
							}
						}
					};
					ostream = convertStream(fim, original.getFormat());
				}
				
				// The tap sits after the filters, so its peaks describe filtered audio;
				// normalization below reads them.
				final AudioWaveFormInfo audioWaveInfo = OTHERAudioProcessPipeLine.this.getAudioWaveInfo(ostream);
				ostream = audioWaveInfo.getStream();
				 
				if (this.normalized) {
					FloatAudioInputStream fim = new FloatAudioInputStream(ostream, original.getFormat()) {
						@Override
						protected void convert(FloatSampleBuffer fsb) {
							// The tap upstream fills the maps as each buffer passes, so the peak
							// read here is the largest value seen so far, up to and including this
							// buffer.
							final Map<Integer, Float> maxVolumnMap = audioWaveInfo.getMaxVolumn();
							for (int i = 0; i < fsb.getChannelCount(); i++) {
								final float maxVolumn = maxVolumnMap.get(i);
								// Each sample is scaled by 1 - maxReduce·|x|/peak, which puts the
								// peak exactly on normValue and changes quiet samples little. With
								// peak 1.0 and normValue 0.5, maxReduce is 0.5: 1.0 becomes 0.5,
								// 0.5 becomes 0.375, and 0 stays 0.
								final float maxReduce = 1 - normValue / maxVolumn ;
								final float[] cdata = fsb.getChannel(i);
								for (int j = 0; j < cdata.length; j++) {
									float abs = Math.abs(cdata[j]) ;
									final float factor = maxReduce * abs/maxVolumn ;
									cdata[j] = (1 - factor) * cdata[j];
								}
							}
						}
					};
					ostream = convertStream(fim, original.getFormat());
				} else if (gain != 1.0f) {
					AmplitudeAudioInputStream ais = new AmplitudeAudioInputStream(ostream);
					ais.setAmplitudeLinear(gain);
					ostream = convertStream(ais, original.getFormat());
				}

				if (beginSkip != 0) {
					// Frames times frame size gives bytes; 100 frames of 4-byte stereo 16-bit
					// audio skip 400 bytes.
					ostream.skip(beginSkip * original.getFormat().getFrameSize());
				}

				if (endSkip != 0) {
					// Tail cut: reads the rest into memory in 1 KB chunks and stops at totalByte.
					byte[] b = new byte[1024];

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// the frame length still counts the frames the head cut skipped
					long finalFramelength = ostream.getFrameLength() - beginSkip - endSkip;
					// With 44100 frames, 100 cut at the head, 200 at the tail and a frame size of
					// 4, 43800 frames or 175200 bytes are kept.
					long totalByte = finalFramelength * ostream.getFormat().getFrameSize();
					long currentByte = 0;

					int length = -1;
					while ((length = ostream.read(b, 0, b.length)) != -1) {
						// The chunk that crosses the limit is written only up to it, and reading
						// stops there. Otherwise the loop ends at end of data.
						if (currentByte + length > totalByte) {
							length = (int) (totalByte - currentByte);
							bos.write(b, 0, length);
							bos.close();
							break;
						} else {
							bos.write(b, 0, length);
							currentByte += length;
						}
					}
					ostream.close();

					// The kept bytes are rewrapped with the exact frame count, so later stages and
					// writers see the cut length.
					ostream = new AudioInputStream(new ByteArrayInputStream(bos.toByteArray()), original.getFormat(), finalFramelength);
				}
				// The final conversion applies any sampleRate or channels change. If AudioSystem
				// has no converter it throws, and the catch below turns that into null.
				return convertStream(ostream, oinfo.toFormat());
			} catch (Exception ex) {
				OTHERWebSystemInstance.log(ex);
				ex.printStackTrace();
			}
			return null;
		}

		private double gauss(int diff, double sigma2) {
			return Math.pow(Math.E,- diff/sigma2) ;
		}
		
		/**
		 * Each call rebuilds the chain on the same input stream, so a second call reads whatever
		 * the first left.
		 */
		public AudioInputStream output() {
			return processOutputAudioStream();
		}

		/**
		 * Writes in the file type set by format().
		 */
		public void output(OutputStream stream) {
			final AudioInputStream out = processOutputAudioStream();
			writeStream(stream, out, osndtype);
		}

		public void output(File stream) {
			final AudioInputStream out = processOutputAudioStream();
			writeStream(stream, out, osndtype);
		}

	}

	/**
	 * AudioSystem throws IllegalArgumentException when it has no conversion from the input's
	 * format to this one.
	 */
	public static AudioInputStream convertStream(AudioInputStream input, AudioFormat format) {
		return AudioSystem.getAudioInputStream(format, input);
	}

	/**
	 * Returns a new pipeline with no input set.
	 */
	public static OTHERAudioProcessPipeLine getPipeLine() {
		return new OTHERAudioProcessPipeLine();
	}

	/**
	 * start 为距离最后一帧的毫秒数, duration 为读取的毫秒数
	 */
	public static float[] getChannelData(AudioInputStream stream, int channel, int start, int duration) {

		try {
			// start counts milliseconds back from the end. With 44100 frames at 44100 Hz, start
			// 500 and duration 200 give startFrame 22050 and endFrame 30870, so 8820 frames are
			// read.
			int startFrame = Float.valueOf(stream.getFrameLength() - (start * stream.getFormat().getSampleRate()) / 1000).intValue();
			int endFrame = Float.valueOf(startFrame + (duration * stream.getFormat().getSampleRate()) / 1000).intValue();
			byte[] data = new byte[(endFrame - startFrame) * stream.getFormat().getFrameSize()];
			// The skip is measured from the stream's current position, so startFrame is only right
			// if nothing has been read from the stream yet.
			stream.skip((long) startFrame * stream.getFormat().getFrameSize());
			// IOUtils.read fills data until it is full or the stream ends, and only the bytes it
			// got are decoded.
			int nBytesRead = IOUtils.read(stream, data);
			FloatSampleBuffer buffer = new FloatSampleBuffer();
			buffer.initFromByteArray(data, 0, nBytesRead, stream.getFormat());
			return buffer.getChannel(channel);
		} catch (Exception ex) {
			OTHERWebSystemInstance.log(ex);
		}
		return null;
	}

	public static float[] getChannelData(AudioInputStream stream, int channel) {

		try {
			// The whole stream is loaded into memory, so its byte length must fit in an int. It is
			// read until full or the stream ends, and only nBytesRead are decoded.
			byte[] data = new byte[Long.valueOf(stream.getFrameLength() * stream.getFormat().getFrameSize()).intValue()];
			int nBytesRead = IOUtils.read(stream, data);
			FloatSampleBuffer buffer = new FloatSampleBuffer();
			buffer.initFromByteArray(data, 0, nBytesRead, stream.getFormat());
			return buffer.getChannel(channel);
		} catch (Exception ex) {
			OTHERWebSystemInstance.log(ex);
		}
		return null;
	}

	public static OTHERAudioFileInfo getInfo(AudioInputStream stream) {
		try {
			OTHERAudioFileInfo info = new OTHERAudioFileInfo();
			AudioFormat audioFileFormat = stream.getFormat();
			// Duration in milliseconds is frameLength × 1000 / frameRate, so 88200 frames at 44100
			// Hz give 2000.
			info.setDuration(Float.valueOf((stream.getFrameLength() * 1000L) / audioFileFormat.getFrameRate()).longValue());
			info.setFormat(audioFileFormat.toString());
			info.setSampleRate(audioFileFormat.getSampleRate());
			info.setPrecision(audioFileFormat.getSampleSizeInBits());
			info.setFrameLength(stream.getFrameLength());
			info.setEncoding(audioFileFormat.getEncoding().toString());
			info.setChannels(audioFileFormat.getChannels());
			info.setBigEndian(audioFileFormat.isBigEndian());
			info.setFrameSize(audioFileFormat.getFrameSize());
			// Bitrate in bits per second is frame size × frame rate × 8, e.g. 4 × 44100 × 8 =
			// 1411200.
			info.setBitrate(Float.valueOf(audioFileFormat.getFrameSize() * audioFileFormat.getFrameRate() * 8).intValue());
			info.setSndEncoding(audioFileFormat.getEncoding());
			return info;
		} catch (Exception ex) {
			OTHERWebSystemInstance.log(ex);
		}
		return null;
	}

	/**
	 * A null argument returns null; unreadable data is logged and also returns null.
	 */
	public static AudioInputStream readStream(InputStream stream) {
		if (stream != null) {
			try {
				return AudioSystem.getAudioInputStream(stream);
			} catch (Exception ex) {
				OTHERWebSystemInstance.log(ex);
				return null;
			}
		}
		return null;
	}

	public static AudioInputStream concat(AudioFormat format, Collection<AudioInputStream> cs) {
		// A null or empty collection returns null rather than an empty stream, and a varargs call
		// with no streams does the same.
		if (cs == null || cs.isEmpty()) {
			return null;
		}
		return new SequenceAudioInputStream(format, cs);
	}

	public static AudioInputStream concat(AudioFormat format, AudioInputStream... streams) {
		if (streams.length == 0) {
			return null;
		}
		// The constructor copies the non-null entries of this list view into its own list.
		List<AudioInputStream> asList = Arrays.asList(streams);

		return new SequenceAudioInputStream(format, asList);
	}

	public static AudioInputStream readStream(File file) {
		// A null or nonexistent file returns null without logging.
		if (file != null && file.exists()) {
			try {
				return AudioSystem.getAudioInputStream(file);
			} catch (Exception ex) {
				OTHERWebSystemInstance.log(ex);
				return null;
			}
		}
		return null;
	}

	public static int writeStream(OutputStream file, AudioInputStream stream, AudioFileFormat.Type type) {
		try {
			// Returns the byte count that AudioSystem.write reports; an IOException is logged and
			// 0 returned.
			return AudioSystem.write(stream, type, file);
		} catch (IOException ex) {
			OTHERWebSystemInstance.log(ex);
		}
		return 0;
	}

	public static int writeStream(File file, AudioInputStream stream, AudioFileFormat.Type type) {
		try {
			return AudioSystem.write(stream, type, file);
		} catch (IOException ex) {
			OTHERWebSystemInstance.log(ex);
		}
		return 0;
	}

}
