/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the voltammetry run of the ECX2 type. The program (VoltammetryDevice,
 * Ecx2Streamer) sets the channels of each of the two modules with 0xB0 (0, module, four mask bytes,
 * channel 1 in bit 0 of the last), the mode and its parameters with 0xB1 (0, module, mode, floats:
 * 1 constant: the potential [V]; 2 cyclic: minimum and maximum [V] and scan rate [V/s]), and starts
 * or stops with 0xB2 (1 or 0, speed). While started, each module with channels sends ten frames a
 * second of device time (0xB2: module, the potential it sets, then the current of each of its
 * channels in ascending order [A], all floats): the potential over the DC resistance of the
 * channel's model (channel 32 * (module - 1) + n).
 */
package de.dalrero.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntToDoubleFunction;

final class Ecx2Run extends DeviceRun {

	/** Frames per second of device time. */
	private static final int RATE = 10;

	private final PgStatRun.Link link;
	/** DC resistance of a channel. */
	private final IntToDoubleFunction resistance;
	/** Wall-clock time per device time (1: real time, 0.01: a hundred times faster). */
	private final double timeScale;
	/** Channel masks, mode and parameters of the modules 1 and 2 (index 0 unused). */
	private final int[][] masks = new int[3][4];
	private final int[] modes = new int[3];
	private final double[][] params = new double[3][0];

	Ecx2Run(PgStatRun.Link link, IntToDoubleFunction resistance, double timeScale) {
		this.link = link;
		this.resistance = resistance;
		this.timeScale = timeScale;
	}

	/**
	 * Takes the frames of the run; returns true when the frame is done with (the caller only
	 * acknowledges it).
	 */
	boolean handle(int tag, int[] p) throws IOException {
		int module = p.length > 1 ? p[1] : 0;
		if (tag == 0xB0 && p.length == 6 && (module == 1 || module == 2)) {
			masks[module] = Arrays.copyOfRange(p, 2, 6);
			return true;
		}
		if (tag == 0xB1 && p.length >= 3 && (module == 1 || module == 2)) {
			modes[module] = p[2];
			params[module] = new double[(p.length - 3) / 4];
			for (int i = 0; i < params[module].length; i++) {
				params[module][i] = InstrumentSimulator.readFloat(p, 3 + 4 * i);
			}
			return true;
		}
		if (tag == 0xB2 && p.length == 2) {
			stop();
			if (p[0] == 1) {
				start(this::run, "simulator-ecx2");
			}
			return true;
		}
		return false;
	}

	/** The potential of a module at a device time [s]: constant, or the triangle of the cyclic mode. */
	private double potential(int module, double t) {
		double[] q = params[module];
		if (modes[module] == 2 && q.length >= 3 && q[2] > 0 && q[1] != q[0]) {
			double period = 2 * Math.abs(q[1] - q[0]) / q[2];
			double x = t % period / period;
			return q[0] + (q[1] - q[0]) * (x < 0.5 ? 2 * x : 2 - 2 * x);
		}
		return q.length > 0 ? q[0] : 0;
	}

	private void run() {
		long t0 = System.nanoTime();
		try {
			for (int n = 0; running; n++) {
				sleepUntil(t0, n / (double) RATE, timeScale);
				for (int module = 1; module <= 2; module++) {
					double u = potential(module, n / (double) RATE);
					List<Integer> f = new ArrayList<>(List.of(module));
					InstrumentSimulator.putFloat(f, u);
					for (int ch = 1; ch <= 32; ch++) {
						if ((masks[module][3 - (ch - 1) / 8] & (1 << ((ch - 1) % 8))) != 0) {
							InstrumentSimulator.putFloat(f, u / resistance.applyAsDouble(32 * (module - 1) + ch));
						}
					}
					if (f.size() > 5) {
						link.send(InstrumentSimulator.frame(0xB2, f.stream().mapToInt(Integer::intValue).toArray()));
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// link closed or stopped
		}
		running = false;
	}
}
