/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the measurement of the EIT system (the program's EitDevice, driven by the EIT
 * tester and the EIT streamer). The program sets up a measurement with command frames 0xB0 (op 01
 * reset, 02 burst count, 03 frame rate, 04 frequency range, 05 current, 06 injection pair, 08 measure
 * mode and boundary, 09 gain, others are acknowledged only), the current source with 0xB6 and the
 * fields of the data frames with 0xB2 (01 injection pair, 02 gain and source, 03 time stamp); it
 * asks for the frame rate reached with 0xB1 03, and starts and stops with 0xB4 01/00. While it runs,
 * every frame (burst count frames, 0: until stopped, at the frame rate) sends, injection pair after
 * injection pair and frequency after frequency, the value of every channel in groups of 16 (tag
 * 0xB4: group number, the enabled fields, then re and im of each channel as floats, in V).
 * The electrodes the injection pairs use (1 up to the highest) sit on a homogeneous ring phantom, the
 * model impedance between each two neighbours: the current divides between the two paths around the
 * ring, and the potentials count from the middle between the two injecting electrodes. Single-ended
 * the channels carry these potentials, in a differential mode the difference to the channel 1 + skip
 * further on; channels off the ring read 0.
 * The rows of the measurement (excitation and sampling frequency, current, sample count), which
 * 0xDF 18 reads back one by one, are the sine-fit rows the program wrote with 0xDF 01 (they set the
 * frequencies), else one for each frequency of the range, sampled by the ADC at 11.5 MHz / 24 for
 * 41000 samples.
 * Time data (burst start 0xB4 02): the ADC averages the selected channels (0xB0 0A) at the rate
 * set with 0xB0 0B 01 (the whole number of ADC samples nearest to it; 0xB1 0B reads the rate reached
 * and that count back) and sends the sum of each average as tag 0x0B (channel, 32-bit sum of
 * counts of its range 0xB0 0D and gain); the first injection pair drives the current: direct (source
 * 1) or a sine at the first frequency, averaged over each interval. With output option 1 (0xDF 16,
 * until the reset) the start sends the samples of the last sine-fit row instead (tag 0x3F, the
 * channels of 0xDF 02). The DDS gain and offset (0xDF 31) are kept and read back.
 * 0xC5 without payload asks for the module at the extension port: the answer 0xC5 carries its code
 * (--mux EXT, 0: none).
 */
package de.dalrero.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleFunction;

final class EitSystem extends DeviceRun {

	private final PgStatRun.Link link;
	/** {re, im} of the model impedance at a frequency. */
	private final DoubleFunction<double[]> impedance;
	/** 16 channels per front end of the id (extra ids 0x8F or 0xBA), as the program counts them. */
	private final int channelCount;
	private final List<int[]> pairs = new ArrayList<>();
	private double[] frequencies = {1000};
	private double current = 0.001;
	private double frameRate = 10;
	private int burstCount;
	/** Skip of the differential measure modes (2: 0, 3: 2, 4: 4), -1 single-ended. */
	private int skip = -1;
	private int gain;
	private int source = 1;
	private boolean pairField;
	private boolean paramField;
	private boolean timeField;
	/** The sine-fit rows of 0xDF 01: excitation and sampling frequency, current, sample count. */
	private final List<double[]> rows = new ArrayList<>();
	/** Time data: ADC range mode (1: +/-1 V, 2: +/-5 V, 3: +/-10 V), averaging rate, channels. */
	private int adcMode = 1;
	private double averageRate = 4000;
	private int[] averaged = {1};
	/** Output option (0xDF 16): 1 sends the time data of the last sine-fit row (tag 0x3F) in place of the frames. */
	private int outputOption;
	/** Channels whose samples that time data carries (0xDF 02, bit 0 channel 1). */
	private int activeChannels = -1;
	/** DDS calibration (0xDF 31: 1 gain, 2 offset, read back with 0x81 and 0x82). */
	private final float[] dds = {0, 1, 0};
	/** Code of the module at the extension port (0: none). */
	private final int extPort;

	/** Sampling frequency of the ADC. */
	private static final double ADC_RATE = 11.5e6 / 24;

	EitSystem(PgStatRun.Link link, DoubleFunction<double[]> impedance, String id, int extPort) {
		this.link = link;
		this.impedance = impedance;
		this.extPort = extPort;
		String[] parts = id.split("-");
		int frontEnds = 0;
		for (int i = 5; i < parts.length; i++) {
			int extra = Integer.parseInt(parts[i], 16);
			if (extra == 0x8F || extra == 0xBA) {
				frontEnds++;
			}
		}
		channelCount = Math.max(1, frontEnds) * 16;
	}

	/**
	 * Takes the frames of the measurement; returns true when the frame is done with (the caller
	 * only acknowledges it).
	 */
	boolean handle(int tag, int[] p) throws IOException {
		int sub = p.length > 0 ? p[0] : -1;
		if (tag == 0xB0) {
			if (sub == 1) {
				stop();
				pairs.clear();
				rows.clear();
				outputOption = 0;
			} else if (sub == 2 && p.length == 3) {
				burstCount = (p[1] << 8) | p[2];
			} else if (sub == 3 && p.length == 5) {
				frameRate = InstrumentSimulator.readFloat(p, 1);
			} else if (sub == 4 && p.length == 12) {
				frequencies = spacing(InstrumentSimulator.readFloat(p, 1), InstrumentSimulator.readFloat(p, 5), (p[9] << 8) | p[10], p[11]);
			} else if (sub == 5 && p.length == 9) {
				long bits = ((long) InstrumentSimulator.readInt(p, 1) << 32) | (InstrumentSimulator.readInt(p, 5) & 0xFFFFFFFFL);
				current = Double.longBitsToDouble(bits);
			} else if (sub == 5 && p.length == 5) {
				current = InstrumentSimulator.readFloat(p, 1);
			} else if (sub == 6 && p.length == 3) {
				pairs.add(new int[]{p[1], p[2]});
			} else if (sub == 6 && p.length == 5) {
				pairs.add(new int[]{(p[1] << 8) | p[2], (p[3] << 8) | p[4]});
			} else if (sub == 8 && p.length == 3) {
				skip = p[1] == 2 ? 0 : p[1] == 3 ? 2 : p[1] == 4 ? 4 : -1;
			} else if (sub == 9 && p.length == 3 && p[1] == 1) {
				gain = p[2];
			} else if (sub == 10 && p.length > 1) {
				averaged = Arrays.copyOfRange(p, 1, p.length);
			} else if (sub == 11 && p.length == 6 && p[1] == 1) {
				averageRate = InstrumentSimulator.readFloat(p, 2);
			} else if (sub == 13 && p.length == 2) {
				adcMode = p[1];
			}
			return true;
		}
		if (tag == 0xDF && sub == 1 && (p.length == 17 || p.length == 21)) {
			rows.add(new double[]{InstrumentSimulator.readFloat(p, 1), InstrumentSimulator.readFloat(p, 5),
					InstrumentSimulator.readFloat(p, 13), InstrumentSimulator.readInt(p, 9)});
			frequencies = rows.stream().mapToDouble(r -> r[0]).toArray();
			return true;
		}
		if (tag == 0xDF && sub == 0x18 && p.length == 2) {
			int r = p[1];
			double[] row = !rows.isEmpty() ? (r < rows.size() ? rows.get(r) : null)
					: r < frequencies.length ? new double[]{frequencies[r], ADC_RATE, current, 41000} : null;
			if (row != null) {
				List<Integer> o = new ArrayList<>(List.of(0x18));
				for (int k = 0; k < 3; k++) {
					InstrumentSimulator.putFloat(o, row[k]);
				}
				InstrumentSimulator.putInt(o, (long) row[3], 4);
				InstrumentSimulator.putInt(o, r, 2);
				link.send(InstrumentSimulator.frame(0xDF, o.stream().mapToInt(Integer::intValue).toArray()));
			}
			return true;
		}
		if (tag == 0xDF && sub == 2 && p.length == 5) {
			activeChannels = InstrumentSimulator.readInt(p, 1);
			return true;
		}
		if (tag == 0xDF && sub == 0x16 && p.length == 2) {
			outputOption = p[1];
			return true;
		}
		if (tag == 0xDF && sub == 0x31 && p.length > 1 && (p[1] & 0x7F) > 0 && (p[1] & 0x7F) < dds.length) {
			if (p[1] > 0x80) {
				List<Integer> o = new ArrayList<>(List.of(0x31));
				InstrumentSimulator.putFloat(o, dds[p[1] & 0x7F]);
				link.send(InstrumentSimulator.frame(0xDF, o.stream().mapToInt(Integer::intValue).toArray()));
			} else if (p.length == 6) {
				dds[p[1]] = InstrumentSimulator.readFloat(p, 2);
			}
			return true;
		}
		if (tag == 0xC5 && p.length == 0) {
			link.send(InstrumentSimulator.frame(0xC5, extPort));
			return true;
		}
		if (tag == 0xB6 && p.length == 1) {
			source = p[0];
			return true;
		}
		if (tag == 0xB2 && p.length == 2 && sub >= 1 && sub <= 3) {
			if (sub == 1) {
				pairField = p[1] != 0;
			} else if (sub == 2) {
				paramField = p[1] != 0;
			} else {
				timeField = p[1] != 0;
			}
			return true;
		}
		if (tag == 0xB1 && sub == 11 && p.length == 2) {
			List<Integer> o = new ArrayList<>(List.of(11));
			InstrumentSimulator.putFloat(o, ADC_RATE / averageCount());
			InstrumentSimulator.putInt(o, averageCount(), 2);
			link.send(InstrumentSimulator.frame(0xB1, o.stream().mapToInt(Integer::intValue).toArray()));
			return true;
		}
		if (tag == 0xB1 && sub == 3 && p.length == 1) {
			List<Integer> f = new ArrayList<>(List.of(3));
			InstrumentSimulator.putFloat(f, frameRate);
			link.send(InstrumentSimulator.frame(0xB1, f.stream().mapToInt(Integer::intValue).toArray()));
			return true;
		}
		if (tag == 0xB4 && p.length == 1) {
			stop();
			if (sub == 1) {
				start(outputOption == 1 ? this::sineFitTimeData : this::run, "simulator-eit");
			} else if (sub == 2) {
				start(this::timeData, "simulator-eit-time-data");
			}
			return true;
		}
		return false;
	}

	/** ADC samples in each average: the whole number nearest to the set rate. */
	private int averageCount() {
		return (int) Math.max(1, Math.min(0xFFFF, Math.round(ADC_RATE / averageRate)));
	}

	private static double[] spacing(double fMin, double fMax, int count, int scale) {
		double[] f = new double[Math.max(count, 1)];
		for (int i = 0; i < f.length; i++) {
			double x = f.length == 1 ? 0 : i / (double) (f.length - 1);
			f[i] = scale == 0 ? fMin + x * (fMax - fMin) : fMin * Math.pow(fMax / fMin, x);
		}
		return f;
	}

	/**
	 * Potential of each channel (as a multiple of the model impedance times the current) while the
	 * current enters at electrode plus and leaves at minus of a ring of n electrodes.
	 */
	private double[] potentials(int plus, int minus, int n) {
		double[] u = new double[channelCount];
		int d = Math.floorMod(minus - plus, n);
		// the path of d links forward carries (n - d) / n of the current, the way back d / n
		double half = d * (n - d) / (2.0 * n);
		for (int e = 1; e <= Math.min(n, channelCount); e++) {
			int k = Math.floorMod(e - plus, n);
			u[e - 1] = k <= d ? half - k * (n - d) / (double) n : half - (n - k) * d / (double) n;
		}
		if (skip < 0) {
			return u;
		}
		double[] diff = new double[channelCount];
		for (int e = 1; e <= Math.min(n, channelCount); e++) {
			diff[e - 1] = u[e - 1] - u[(e + skip) % n];
		}
		return diff;
	}

	private void run() {
		List<int[]> injections = new ArrayList<>(pairs);
		int n = 0;
		for (int[] pair : injections) {
			n = Math.max(n, Math.max(pair[0], pair[1]));
		}
		long t0 = System.nanoTime();
		try {
			for (int frame = 0; running && (burstCount == 0 || frame < burstCount) && n > 1; frame++) {
				sleepUntil(t0, frame / frameRate, 1);
				for (int[] pair : injections) {
					double[] u = potentials(pair[0], pair[1], n);
					for (double f : frequencies) {
						double[] z = impedance.apply(f);
						long millis = (System.nanoTime() - t0) / 1000000;
						for (int group = 0; group * 16 < channelCount; group++) {
							List<Integer> o = new ArrayList<>(List.of(group + 1));
							if (pairField) {
								if (channelCount >= 256) {
									o.add(pair[1] >> 8);
									o.add(pair[0] >> 8);
								}
								o.add(pair[1] & 0xFF);
								o.add(pair[0] & 0xFF);
							}
							if (paramField) {
								o.add(gain);
								o.add(source);
							}
							if (timeField) {
								InstrumentSimulator.putInt(o, millis, 4);
							}
							for (int c = group * 16; c < Math.min(channelCount, group * 16 + 16); c++) {
								InstrumentSimulator.putFloat(o, u[c] * z[0] * current);
								InstrumentSimulator.putFloat(o, u[c] * z[1] * current);
							}
							link.send(InstrumentSimulator.frame(0xB4, o.stream().mapToInt(Integer::intValue).toArray()));
						}
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// link closed or stopped
		}
		running = false;
	}

	/**
	 * Time data of the last sine-fit row (output option 1): its sample count at its sampling
	 * frequency, each sample a frame 0x3F of the 16-bit counts (+/-1 V and the gain) of the channels
	 * of the mask; the sine of the row's current at its excitation frequency through the model
	 * between the first injection pair, as fast as the link takes them.
	 */
	private void sineFitTimeData() {
		double[] row = rows.isEmpty() ? new double[]{frequencies[0], ADC_RATE, current, 41000} : rows.get(rows.size() - 1);
		int n = pairs.stream().mapToInt(q -> Math.max(q[0], q[1])).max().orElse(0);
		double[] u = pairs.isEmpty() ? new double[channelCount] : potentials(pairs.get(0)[0], pairs.get(0)[1], n);
		double[] z = impedance.apply(row[0]);
		double countsPerVolt = Math.pow(10, gain) * 32767.5;
		try {
			for (int k = 0; running && k < row[3]; k++) {
				double sine = Math.hypot(z[0], z[1]) * row[2] * Math.sin(2 * Math.PI * row[0] * k / row[1] + Math.atan2(z[1], z[0]));
				List<Integer> o = new ArrayList<>();
				for (int c = 0; c < Math.min(32, channelCount); c++) {
					if ((activeChannels >> c & 1) != 0) {
						InstrumentSimulator.putInt(o, Math.max(-32768, Math.min(32767, Math.round(u[c] * sine * countsPerVolt))), 2);
					}
				}
				link.send(InstrumentSimulator.frame(0x3F, o.stream().mapToInt(Integer::intValue).toArray()));
			}
		} catch (IOException e) {
			// link closed
		}
		running = false;
	}

	/**
	 * Time data until stopped: for each interval of the rate reached, the sum of the ADC counts of
	 * each selected channel, in real time.
	 */
	private void timeData() {
		int count = averageCount();
		double rate = ADC_RATE / count;
		int n = 0;
		for (int[] pair : pairs) {
			n = Math.max(n, Math.max(pair[0], pair[1]));
		}
		double[] u = pairs.isEmpty() ? new double[channelCount] : potentials(pairs.get(0)[0], pairs.get(0)[1], n);
		double w = 2 * Math.PI * frequencies[0];
		double[] z = impedance.apply(source == 1 ? 0 : frequencies[0]);
		double phase = Math.atan2(z[1], z[0]);
		// counts a volt at the input: the gain (1, 10, 100, 1000) before the ADC of the range
		double countsPerVolt = Math.pow(10, gain) * 32767.5 / new double[]{1, 5, 10}[Math.max(1, Math.min(3, adcMode)) - 1];
		long t0 = System.nanoTime();
		try {
			for (long k = 0; running; k++) {
				sleepUntil(t0, k / rate, 1);
				// the mean of the waveform over the interval [k, k + 1] / rate: direct, or the sine of
				// the current shifted by the phase of the model
				double mean = source == 1 ? 1 : (Math.cos(w * k / rate + phase) - Math.cos(w * (k + 1) / rate + phase)) * rate / w;
				for (int c : averaged) {
					double volts = c >= 1 && c <= channelCount ? u[c - 1] * Math.hypot(z[0], z[1]) * current * mean : 0;
					long sample = Math.max(-32768, Math.min(32767, Math.round(volts * countsPerVolt)));
					long sum = Math.max(-(1 << 23), Math.min((1 << 23) - 1, sample * count));
					List<Integer> o = new ArrayList<>(List.of(c >> 8, c & 0xFF));
					InstrumentSimulator.putInt(o, sum, 4);
					link.send(InstrumentSimulator.frame(0x0B, o.stream().mapToInt(Integer::intValue).toArray()));
				}
			}
		} catch (IOException | InterruptedException e) {
			// link closed or stopped
		}
		running = false;
	}
}
