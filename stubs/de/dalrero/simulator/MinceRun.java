/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the electrophoresis run of the MinCe type. The program (Mince2018Device,
 * MeasurementStreamer, MinceMeasurementFrame) sends the setup with 0xB6: 01 type, 02 injection and
 * 03 separation (voltage [V], duration [ms] as floats), 04 repeat counter; it reads it back option by
 * option with 0xB7 (answered with what 0xB6 stored under that option) or whole with 0xB8 (injection
 * duration and voltage, separation duration and voltage, type, counter; then the frames of the last
 * run follow). 0xB1 03 asks for the status (0: lid closed). 0xB0 01 starts the run, 0xB0 00 stops
 * it. Each repetition is an injection and a separation phase; every phase reports ten samples a
 * second of device time (0xB0: time since the phase start [ms], detector [V], high voltage [V],
 * high-voltage current [mA]), 0xB1 01 ends a phase and 0xB1 02 the run. The high voltage drives its
 * current through the DC resistance of the model (the channel); the conductivity detector reads 1 V
 * per mS of the channel's conductance. The temperature sensors (0xB3 04 sensor 1, 0xB5 04 sensor 2,
 * 0xB3 04 n NTC n) read the simulator's temperature, 0.5 degrees more per further sensor; the
 * controller's internal ADC (0xDF 03 channel) reads the high voltage on channel 0 (the present
 * phase's, between runs the output the HV tester set) and the current it drives on channel 1 [mA];
 * its other channels read 0.
 */
package de.dalrero.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;

final class MinceRun extends DeviceRun {

	/** Samples per second of device time. */
	private static final int RATE = 10;

	private final PgStatRun.Link link;
	/** DC resistance of the channel. */
	private final DoubleSupplier resistance;
	/** Wall-clock time per device time (1: real time, 0.01: a hundred times faster). */
	private final double timeScale;
	/** Temperature of the first sensor [degrees C]. */
	private final double temperature;
	/** The high voltage output that the HV tester sets (0xDF 02). */
	private final DoubleSupplier output;
	/** High voltage of the present phase. */
	private volatile double voltage;
	/** The payloads of 0xB6 by option. */
	private final Map<Integer, int[]> setup = new ConcurrentHashMap<>();
	/** The frames of the last run, read back by 0xB8. */
	private final List<int[]> lastRun = new ArrayList<>();

	MinceRun(PgStatRun.Link link, DoubleSupplier resistance, double timeScale, double temperature, DoubleSupplier output) {
		this.link = link;
		this.resistance = resistance;
		this.timeScale = timeScale;
		this.temperature = temperature;
		this.output = output;
	}

	/**
	 * Takes the frames of the run; returns true when the frame is done with (the caller only
	 * acknowledges it).
	 */
	boolean handle(int tag, int[] p) throws IOException {
		int sub = p.length > 0 ? p[0] : -1;
		if (tag == 0xB6 && sub >= 1 && sub <= 4) {
			setup.put(sub, p.clone());
			return true;
		}
		if (tag == 0xB7) {
			if (setup.containsKey(sub)) {
				link.send(InstrumentSimulator.frame(0xB7, setup.get(sub)));
			}
			return true;
		}
		if (tag == 0xB8 && p.length == 0) {
			readBack();
			return true;
		}
		if ((tag == 0xB3 || tag == 0xB5) && sub == 4) {
			List<Integer> t = new ArrayList<>(List.of(4, p.length > 1 ? p[1] : tag == 0xB3 ? 1 : 2));
			InstrumentSimulator.putFloat(t, temperature + 0.5 * (t.get(1) - 1));
			link.send(InstrumentSimulator.frame(tag, t.stream().mapToInt(Integer::intValue).toArray()));
			return true;
		}
		if (tag == 0xDF && sub == 3 && p.length == 2) {
			double hv = running ? voltage : output.getAsDouble();
			List<Integer> a = new ArrayList<>(List.of(3));
			InstrumentSimulator.putFloat(a, p[1] == 0 ? hv : p[1] == 1 ? hv / resistance.getAsDouble() * 1000 : 0);
			link.send(InstrumentSimulator.frame(0xDF, a.stream().mapToInt(Integer::intValue).toArray()));
			return true;
		}
		if (tag == 0xB1 && sub == 3) {
			// no lid to open: always closed
			link.send(InstrumentSimulator.frame(0xB1, 3, 0));
			return true;
		}
		if (tag == 0xB0 && p.length == 1) {
			stop();
			if (sub == 1) {
				start(this::run, "simulator-mince");
			}
			return true;
		}
		return false;
	}

	/** Value of an option's float (index 0 or 1) as the program sent it, 0 when not set. */
	private float value(int option, int index) {
		int[] p = setup.get(option);
		return p != null && p.length >= 9 ? InstrumentSimulator.readFloat(p, 1 + 4 * index) : 0;
	}

	private int option(int option) {
		int[] p = setup.get(option);
		return p != null && p.length >= 2 ? p[1] : 0;
	}

	/** The stored setup, then the frames of the last run. */
	private void readBack() throws IOException {
		List<Integer> s = new ArrayList<>();
		for (float v : new float[] {value(2, 1), value(2, 0), value(3, 1), value(3, 0)}) {
			InstrumentSimulator.putFloat(s, v);
		}
		s.add(option(1));
		s.add(option(4));
		link.send(InstrumentSimulator.frame(0xB8, s.stream().mapToInt(Integer::intValue).toArray()));
		List<int[]> frames;
		synchronized (lastRun) {
			frames = new ArrayList<>(lastRun);
		}
		for (int[] f : frames) {
			link.send(f);
		}
	}

	private void send(int[] frame) throws IOException {
		synchronized (lastRun) {
			lastRun.add(frame);
		}
		link.send(frame);
	}

	private void run() {
		synchronized (lastRun) {
			lastRun.clear();
		}
		long t0 = System.nanoTime();
		double elapsed = 0;
		int repetitions = Math.max(1, option(4));
		try {
			for (int r = 0; r < repetitions && running; r++) {
				for (int phase = 2; phase <= 3 && running; phase++) {
					if (r > 0 || phase == 3) {
						send(InstrumentSimulator.frame(0xB1, 1));
					}
					voltage = value(phase, 0);
					int samples = Math.max(1, Math.round(value(phase, 1) * RATE / 1000));
					for (int n = 1; n <= samples && running; n++) {
						elapsed += 1000.0 / RATE;
						sleepUntil(t0, elapsed / 1000, timeScale);
						double ohm = resistance.getAsDouble();
						List<Integer> f = new ArrayList<>();
						InstrumentSimulator.putInt(f, n * 1000L / RATE, 4);
						InstrumentSimulator.putFloat(f, 1000 / ohm);
						InstrumentSimulator.putFloat(f, voltage);
						InstrumentSimulator.putFloat(f, voltage / ohm * 1000);
						send(InstrumentSimulator.frame(0xB0, f.stream().mapToInt(Integer::intValue).toArray()));
					}
				}
			}
			if (running) {
				send(InstrumentSimulator.frame(0xB1, 2));
			}
		} catch (IOException | InterruptedException e) {
			// link closed or stopped
		}
		running = false;
	}
}
