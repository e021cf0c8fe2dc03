/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the front end of the ISX-3 types as the program's MeasurementTester drives it.
 * A time-data row (0xB6 0x82: ADC rate, amplitude, sample count, DDS frequency, repeat, precision,
 * point delay, as floats) joins the sweep list (0xB6 01 starts a new one); its samples are the
 * excitation at the DDS frequency plus the DC level at the ADC, 14 bit two's complement with a full
 * scale of 0.5 V. With bit 1 of the stream control register (0x8A, inner 06: register 0x14 << 1,
 * value) the samples of each row go out as 0x37 frames before its value; with tracing on (0xDF 20)
 * the samples of all rows go out before the last value as two blocks, the voltage and then the
 * current through the model impedance, each as 0x04 frames of 255 bytes and an empty 0x04 frame.
 * The DC level is the offset of the front end (--offset) corrected by the offset (0xB6 33, reset by
 * 0xB6 32) and the calibration slots (0xDF 16: 1 INA offset, 2 INA factor, 5 DDS offset, 6 DDS
 * factor), plus the DAC outputs (0xDF 0E high, 0xDF 0D low) times their factors; in mode 3 each
 * value is preceded by the reading 0xBA: the DC level less the DAC outputs, in microvolts (int32),
 * and its two floats are that reading (volts).
 */
package de.dalrero.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleFunction;

final class Isx3FrontEnd {

	/** Full scale of the ADC samples in volts (the program's PowerOfTwoAdc reads s * 0.5 / 8191). */
	private static final double FULL_SCALE = 0.5;

	private final PgStatRun.Link link;
	/** {re, im} of the measured model impedance at a frequency. */
	private final DoubleFunction<double[]> impedance;
	private final double offset;
	/** Time-data rows: ADC rate, amplitude, sample count, DDS frequency. */
	private final List<double[]> rows = new ArrayList<>();
	private final Map<Integer, Float> calibration = new ConcurrentHashMap<>();
	private volatile boolean tracing;
	private volatile int streamControl;
	private volatile double dacHigh;
	private volatile double dacLow;
	private volatile double correction;

	Isx3FrontEnd(PgStatRun.Link link, DoubleFunction<double[]> impedance, double offset) {
		this.link = link;
		this.impedance = impedance;
		this.offset = offset;
	}

	/**
	 * Takes the frames of the front end; returns true when the frame is done with (the caller only
	 * acknowledges it). The setup frames (0xB6) go on to the sweep list as well.
	 */
	boolean handle(int tag, int[] p) {
		int sub = p.length > 0 ? p[0] : -1;
		if (tag == 0xB6) {
			synchronized (rows) {
				if (sub == 0x01) {
					rows.clear();
				} else if (sub == 0x82 && p.length >= 17) {
					rows.add(new double[]{InstrumentSimulator.readFloat(p, 1), InstrumentSimulator.readFloat(p, 5),
							InstrumentSimulator.readFloat(p, 9), InstrumentSimulator.readFloat(p, 13)});
				}
			}
			if (sub == 0x32) {
				correction = 0;
			} else if (sub == 0x33 && p.length == 5) {
				correction = InstrumentSimulator.readFloat(p, 1);
			}
			return false;
		}
		if (tag == 0x8A && p.length == 5 && p[0] == 0x06 && p[2] == 0x14 << 1) {
			streamControl = p[3];
		} else if (tag == 0xDF && sub == 0x20 && p.length == 2) {
			tracing = p[1] == 1;
		} else if (tag == 0xDF && (sub == 0x0D || sub == 0x0E) && p.length == 5) {
			double v = InstrumentSimulator.readFloat(p, 1);
			if (sub == 0x0E) {
				dacHigh = v;
			} else {
				dacLow = v;
			}
		} else if (tag == 0xDF && sub == 0x16 && p.length >= 6) {
			calibration.put(p[1], InstrumentSimulator.readFloat(p, 2));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Before the values of sweep point index (of count): the reading in mode 3, the samples of its
	 * row, and at the last point the traced blocks.
	 */
	void point(int index, int count, int mode) throws IOException {
		if (mode == 3) {
			List<Integer> r = new ArrayList<>();
			InstrumentSimulator.putInt(r, Math.round(reading() * 1e6), 4);
			send(0xBA, r);
		}
		List<double[]> rs;
		synchronized (rows) {
			rs = new ArrayList<>(rows);
		}
		if (rs.size() != count) {
			return;
		}
		if ((streamControl & 0x02) != 0) {
			List<Integer> samples = samples(rs.get(index), false);
			for (int i = 0; i < samples.size(); i += 254) {
				send(0x37, samples.subList(i, Math.min(i + 254, samples.size())));
			}
		}
		if (tracing && index == count - 1) {
			for (boolean current : new boolean[]{false, true}) {
				List<Integer> block = new ArrayList<>();
				for (double[] row : rs) {
					block.addAll(samples(row, current));
				}
				for (int i = 0; i < block.size(); i += 255) {
					send(0x04, block.subList(i, Math.min(i + 255, block.size())));
				}
				send(0x04, new ArrayList<>());
			}
		}
	}

	/**
	 * The DC reading of real value mode (0xBA, and the first value of each set): the DC level less
	 * the DAC outputs.
	 */
	double reading() {
		return dc() - dacHigh - dacLow;
	}

	/**
	 * The DC level at the ADC: the front end's offset with its corrections, and the DAC outputs.
	 */
	private double dc() {
		return offset + correction + calibration.getOrDefault(1, 0f) + calibration.getOrDefault(5, 0f)
				+ calibration.getOrDefault(2, 1f) * dacHigh + calibration.getOrDefault(6, 1f) * dacLow;
	}

	/**
	 * The samples of a row, two bytes each: the voltage (the amplitude) or the current it drives
	 * through the model impedance, at the DDS frequency, on the DC level.
	 */
	private List<Integer> samples(double[] row, boolean current) {
		double[] z = impedance.apply(row[3]);
		double amplitude = current ? row[1] / Math.hypot(z[0], z[1]) : row[1];
		double phase = current ? -Math.atan2(z[1], z[0]) : 0;
		double dc = dc();
		List<Integer> out = new ArrayList<>();
		for (int k = 0; k < (int) row[2]; k++) {
			double v = dc + amplitude * Math.sin(2 * Math.PI * row[3] * k / row[0] + phase);
			long s = Math.max(-8192, Math.min(8191, Math.round(v * 8191 / FULL_SCALE)));
			InstrumentSimulator.putInt(out, s & 0x3FFF, 2);
		}
		return out;
	}

	private void send(int tag, List<Integer> payload) throws IOException {
		link.send(InstrumentSimulator.frame(tag, payload.stream().mapToInt(Integer::intValue).toArray()));
	}
}
