/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the channels of the EPCOS type as its test window (the program's EpcosDevice
 * and DeviceTesterPanel) drives them with 0xB2 frames: 04 sets DAC values (count, then channel and
 * float each), 05 the control mode of the channels of a mask (0 none, 1 galvanostat, 2
 * potentiostat), 03 the sampling (01 power, 02 sample frequency, 03 averaging on/off and count),
 * 0E the gain (01) or offset (02) of a DAC, which 0F reads back (answer 0xDF 0F, float). While the
 * sampling is powered and averages, every average (count / sample frequency) of channel 1 goes out
 * as 0xDF 03 with two floats, as the inverting ADC inputs read them: minus the current times the
 * 50 kOhm shunt, minus the voltage. DAC value u drives 2 (u - 2.5) V (potentiostat) or
 * 2 (u - 2.5) / 50 kOhm (galvanostat) into the model's DC resistance; without control nothing flows.
 */
package de.dalrero.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntToDoubleFunction;

final class EpcosSampler extends DeviceRun {

	private static final double SHUNT = 50e3;

	private final PgStatRun.Link link;
	/** DC resistance of the device under test at a channel. */
	private final IntToDoubleFunction resistance;
	private final Map<Integer, Double> dac = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> mode = new ConcurrentHashMap<>();
	private final Map<Integer, Float> dacCalibration = new ConcurrentHashMap<>();
	private boolean power;
	private double sampleFrequency = 500e3;
	private int average;

	EpcosSampler(PgStatRun.Link link, IntToDoubleFunction resistance) {
		this.link = link;
		this.resistance = resistance;
	}

	/**
	 * Takes the frames of the channels; returns true when the frame is done with (the caller only
	 * acknowledges it).
	 */
	boolean handle(int tag, int[] p) throws IOException {
		if (tag != 0xB2 || p.length < 3) {
			return false;
		}
		if (p[0] == 0x03) {
			if (p[1] == 1 && p.length == 3) {
				power = p[2] == 1;
			} else if (p[1] == 2 && p.length == 6) {
				sampleFrequency = InstrumentSimulator.readFloat(p, 2);
			} else if (p[1] == 3 && p.length == 5) {
				average = p[2] == 1 ? (p[3] << 8) | p[4] : 0;
			}
			stop();
			if (power && average > 0 && sampleFrequency > 0) {
				start(this::run, "simulator-epcos");
			}
		} else if (p[0] == 0x04) {
			for (int i = 0; i < p[1] && 6 + 5 * i < p.length; i++) {
				dac.put(p[2 + 5 * i], (double) InstrumentSimulator.readFloat(p, 3 + 5 * i));
			}
		} else if (p[0] == 0x05 && p.length == 4) {
			for (int ch = 1; ch <= 16; ch++) {
				if ((((p[1] << 8) | p[2]) & (1 << (ch - 1))) != 0) {
					mode.put(ch, p[3]);
				}
			}
		} else if (p[0] == 0x0E && p.length == 7) {
			dacCalibration.put((p[1] << 8) | p[2], InstrumentSimulator.readFloat(p, 3));
		} else if (p[0] == 0x0F) {
			// nothing stored: gain 1, offset 0
			List<Integer> v = new ArrayList<>(List.of(0x0F));
			InstrumentSimulator.putFloat(v, dacCalibration.getOrDefault((p[1] << 8) | p[2], p[2] == 1 ? 1f : 0f));
			link.send(InstrumentSimulator.frame(0xDF, v.stream().mapToInt(Integer::intValue).toArray()));
		} else {
			return false;
		}
		return true;
	}

	private void run() {
		try {
			while (running) {
				Thread.sleep(Math.max(1, Math.round(1000 * average / sampleFrequency)));
				double set = 2 * (dac.getOrDefault(1, 2.5) - 2.5);
				int m = mode.getOrDefault(1, 0);
				double current = m == 1 ? set / SHUNT : m == 2 ? set / resistance.applyAsDouble(1) : 0;
				double voltage = m == 1 ? current * resistance.applyAsDouble(1) : m == 2 ? set : 0;
				List<Integer> f = new ArrayList<>(List.of(0x03));
				InstrumentSimulator.putFloat(f, -current * SHUNT);
				InstrumentSimulator.putFloat(f, -voltage);
				link.send(InstrumentSimulator.frame(0xDF, f.stream().mapToInt(Integer::intValue).toArray()));
			}
		} catch (IOException | InterruptedException e) {
			// link closed or stopped
		}
	}
}
