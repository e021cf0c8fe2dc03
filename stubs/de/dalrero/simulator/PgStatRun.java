/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the DC run of the potentiostat types (PGStat, SPGStat, ASPGStat, Epcos, and
 * these modules in ISX-5 slots). The program (PGStatDevice, EpcosDevice, StreamerXChPgStat2,
 * PageStatStreamer) sends the blocks of a setup (0xB6 02), its sweep lines (0xB6 04), the channel mask
 * (0xB6 03), master and slave channels (0xB6 05), the voltage gain stage (0xB6 0A) and the DAC
 * selection (0xB6 0D), and starts and stops the run with 0xB0 01/00. While it
 * runs, every block reports its start as a line event (0xB1: status 1, channel, duration of the step
 * just ended, line) and then one DC frame per measure interval (0xB0 02: channel, time within the
 * step, voltage, current, charge, energy, counter and work voltage, and of a master channel the
 * slave's current and work voltage); a block that measures impedance then sends its spectra (0xB0 04,
 * the model at the frequencies of its sweep lines). After the last block comes line 0. The values
 * are computed from the block (mode, current range, set value: constant, the triangle of a cyclic
 * block or the pulses of a push-pull block; the excitation while it measures impedance) and the
 * model resistance, with a gain and offset error of the instrument per DAC, per current range and
 * of the x100 voltage gain stage; the calibration values stored with 0xB2 08 correct the DAC and
 * range errors; 0xB2 09 reads them back.
 * A potentiostatic channel whose current would pass the block's current limit (compliance) holds the
 * limit, reporting 0xB1 status 3 when it reaches it and 2 when it leaves it (time within the step).
 */
package de.dalrero.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PgStatRun extends DeviceRun {

	/** Sends one frame to the program. */
	interface Link {
		void send(int[] frame) throws IOException;
	}

	private final Link link;
	/** Impedance of the device under test at a channel and frequency (real, imaginary). */
	interface Model {
		double[] impedance(int channel, double frequency);
	}

	private final Model model;
	/** Wall-clock time per device time (1: real time, 0.01: a hundred times faster). */
	private final double timeScale;
	/** The front end 0xDD (SpgStat2301) answers 0xB2 09 with the address before the value. */
	private final boolean addressedReply;
	private final List<int[]> blocks = new ArrayList<>();
	/** The sweep lines of the setup (0xB6 04). */
	private final List<int[]> lines = new ArrayList<>();
	private final Map<Integer, Float> calibration = new ConcurrentHashMap<>();
	private int channelMask = 1;
	/** The slave channel of each master channel (0xB6 05: master, slave), 0 for none. */
	private final int[] slaves = new int[17];
	private int dac = 1;
	/** Voltage gain stage (0xB6 0A): 0 x1 (10 V), 1 x100 (100 mV). */
	private int voltageGain;
	/** A run was started since the blocks came. */
	private boolean ran;

	PgStatRun(Link link, Model model, double timeScale, boolean addressedReply) {
		this.link = link;
		this.model = model;
		this.timeScale = timeScale;
		this.addressedReply = addressedReply;
	}

	/**
	 * Takes the frames of the run; returns true when the frame is done with (the caller only
	 * acknowledges it).
	 */
	boolean handle(int tag, int[] p) throws IOException {
		int sub = p.length > 0 ? p[0] : -1;
		if (tag == 0xB6) {
			if (sub == 0x01) {
				// measure speed: the first command of a new setup
				blocks.clear();
				lines.clear();
				Arrays.fill(slaves, 0);
				voltageGain = 0;
			} else if (sub == 0x02 || sub == 0x04) {
				// blocks and sweep lines after a run make a new setup (the Epcos sends no 0x01 before them)
				if (ran) {
					blocks.clear();
					lines.clear();
					ran = false;
				}
				(sub == 0x02 ? blocks : lines).add(p);
			} else if (sub == 0x03 && p.length == 3) {
				channelMask = (p[1] << 8) | p[2];
			} else if (sub == 0x05 && p.length >= 3) {
				slaves[p[1]] = p[2];
			} else if (sub == 0x0A && p.length == 2) {
				voltageGain = p[1];
			} else if (sub == 0x0D && p.length == 2) {
				dac = p[1];
			}
			return false;
		}
		if (tag == 0xB0 && p.length == 3 && sub <= 1) {
			stop();
			if (sub == 1) {
				ran = true;
				start(this::run, "simulator-pgstat");
			}
			return true;
		}
		if (tag == 0xB2 && sub == 0x08 && p.length == 8) {
			calibration.put(key(p), InstrumentSimulator.readFloat(p, 4));
			return true;
		}
		if (tag == 0xB2 && sub == 0x09 && p.length == 4) {
			// nothing stored: gain 1 (addressed layout selector 0, else option 2), offset 0
			float v = calibration.getOrDefault(key(p), (addressedReply ? p[3] == 0 : p[2] == 2) ? 1f : 0f);
			int bits = Float.floatToIntBits(v);
			int[] value = {bits >>> 24, (bits >> 16) & 0xFF, (bits >> 8) & 0xFF, bits & 0xFF};
			link.send(InstrumentSimulator.frame(0xDF, addressedReply ? new int[] {0x09, p[1], p[2], p[3], value[0], value[1], value[2], value[3]}
					: new int[] {0x09, value[0], value[1], value[2], value[3]}));
			return true;
		}
		return false;
	}

	/**
	 * The set value of a block at a time [ms] within it: a cyclic block (type 2: min, max, scan rate
	 * [V/s], start, -, direction) runs a triangle between min and max from its start value; a
	 * push-pull block (type 4: start, -, step, pulse width [s], amplitude) swings by the amplitude
	 * up, then down, about a base that rises by the step each period (two pulse widths).
	 */
	private static double setValue(int[] p, double t) {
		if (p[3] == 4) {
			// the pulse width on the device's millisecond clock
			long k = (long) (t / Math.round(InstrumentSimulator.readFloat(p, 16) * 1000));
			return InstrumentSimulator.readFloat(p, 4) + k / 2 * InstrumentSimulator.readFloat(p, 12)
					+ (k % 2 == 0 ? 1 : -1) * InstrumentSimulator.readFloat(p, 20);
		}
		if (p[3] != 2 || p.length < 47) {
			return InstrumentSimulator.readFloat(p, 4);
		}
		double min = InstrumentSimulator.readFloat(p, 4);
		double span = InstrumentSimulator.readFloat(p, 8) - min;
		double start = InstrumentSimulator.readFloat(p, 16) - min;
		double x = ((InstrumentSimulator.readFloat(p, 24) < 0 ? 2 * span - start : start) + InstrumentSimulator.readFloat(p, 12) * t / 1000) % (2 * span);
		return x <= span ? min + x : min + 2 * span - x;
	}

	/** The points {frequency, amplitude} of the sweep lines (0xB6 04, scale 0 linear, else logarithmic) of an impedance id. */
	private List<double[]> sweep(int id) {
		List<double[]> points = new ArrayList<>();
		for (int[] l : lines) {
			if (l.length < 27 || InstrumentSimulator.readInt(l, 23) != id) {
				continue;
			}
			double from = InstrumentSimulator.readFloat(l, 1);
			double to = InstrumentSimulator.readFloat(l, 5);
			int count = (int) InstrumentSimulator.readFloat(l, 9);
			for (int i = 0; i < count; i++) {
				double x = count > 1 ? (double) i / (count - 1) : 0;
				points.add(new double[] {l[13] == 0 ? from + x * (to - from) : from * Math.pow(to / from, x), InstrumentSimulator.readFloat(l, 18)});
			}
		}
		return points;
	}

	private static int key(int[] p) {
		return (p[1] << 16) | (p[2] << 8) | p[3];
	}

	/**
	 * Corrects a raw value with the gain and offset stored for an address in the addressed layout
	 * (address, selector, 0 gain / 1 offset): gain * (raw + offset).
	 */
	private double corrected(int address, int selector, double raw) {
		if (!addressedReply) {
			return raw;
		}
		return calibration.getOrDefault((address << 16) | (selector << 8), 1f) * (raw + calibration.getOrDefault((address << 16) | (selector << 8) | 1, 0f));
	}

	/**
	 * Line event of every channel of the mask: status 1 (line changed), channel, duration of the
	 * step just ended [ms], line.
	 */
	private void lineEvent(double time, int line) throws IOException {
		for (int ch = 1; ch <= 16; ch++) {
			if ((channelMask & (1 << (ch - 1))) != 0) {
				List<Integer> f = new ArrayList<>(List.of(1, ch));
				InstrumentSimulator.putInt(f, (long) time, 4);
				InstrumentSimulator.putInt(f, line, 2);
				link.send(InstrumentSimulator.frame(0xB1, f.stream().mapToInt(Integer::intValue).toArray()));
			}
		}
	}

	private void run() {
		long t0 = System.nanoTime();
		double time = 0;
		// start of the current step: frames and events carry the time within it
		double step = 0;
		double[] charge = new double[17];
		double[] energy = new double[17];
		boolean[] limited = new boolean[17];
		try {
			for (int b = 0; b < blocks.size() && running; b++) {
				int[] p = blocks.get(b);
				// 0x02, mode, current range, type, set values (4 each), duration (4), condition,
				// condition value (4), spectrum count (2), compliance (4), interval (4), [id (2)], [config];
				// the types 3 and 4 (soft start) send their last set value as one byte
				int soft = p[3] == 3 || p[3] == 4 ? 3 : 0;
				int bias = (p.length - 23 + soft) / 4;
				int at = 4 + 4 * bias - soft;
				int mode = p[1];
				int range = p[2];
				double duration = InstrumentSimulator.readInt(p, at);
				int spectra = (p[at + 9] << 8) | p[at + 10];
				double compliance = Math.abs(InstrumentSimulator.readFloat(p, at + 11));
				double interval = InstrumentSimulator.readFloat(p, at + 15) * 1000;
				int samples = interval > 0 ? Math.max(1, (int) Math.round(duration / interval)) : 1;
				// the sweep of the block's impedance id: {frequency, amplitude} of each point
				List<double[]> sweep = sweep(spectra > 0 && p.length >= at + 21 ? (p[at + 19] << 8) | p[at + 20] : -1);
				lineEvent(time - step, b + 1);
				step = time;
				for (int n = 0; n < samples && running; n++) {
					double dt = duration / samples;
					// the set value at the start of the sample's interval
					double set = setValue(p, n * dt);
					time += dt;
					sleepUntil(t0, time / 1000, timeScale);
					for (int ch = 1; ch <= 16; ch++) {
						if ((channelMask & (1 << (ch - 1))) == 0) {
							continue;
						}
						double r = model.impedance(ch, 0)[0];
						double voltage;
						double current;
						boolean atLimit = false;
						if (mode == 1) {
							// galvanostatic: the set value is the current
							current = set;
							voltage = set * r;
						} else {
							// potentiostatic: the selected DAC (1 HR, 2 HS) sets the voltage, with its own gain and offset error
							// while the block measures impedance, the excitation of its first frequency (peak: amplitude / 10)
							voltage = corrected(4, dac, set) * (1 + 0.002 * dac) + 0.0005 * dac
									+ (sweep.isEmpty() ? 0 : sweep.get(0)[1] / 10 * Math.sin(2 * Math.PI * sweep.get(0)[0] * time / 1000));
							current = voltage / r;
							atLimit = compliance > 0 && Math.abs(current) > compliance;
							if (atLimit) {
								current = Math.copySign(compliance, current);
								voltage = current * r;
							}
						}
						if (atLimit != limited[ch]) {
							limited[ch] = atLimit;
							List<Integer> e = new ArrayList<>(List.of(atLimit ? 3 : 2, ch));
							InstrumentSimulator.putInt(e, (long) (time - step), 4);
							link.send(InstrumentSimulator.frame(0xB1, e.stream().mapToInt(Integer::intValue).toArray()));
						}
						// the current range reads with its own gain error; working electrode ch is address ch + 1
						double read = corrected(ch + 1, range, current * (1 + 0.002 * range));
						charge[ch] += read * dt / 1000;
						energy[ch] += voltage * read * dt / 1000;
						List<Integer> f = new ArrayList<>(List.of(0x02, ch));
						InstrumentSimulator.putInt(f, (long) (time - step), 4);
						// then counter voltage (the cell voltage, the working electrode on ground) and work voltage;
						// a master adds current and work voltage of its slave (a second working electrode on ground)
						// the voltage reads through the gain stage: x100 with its own gain error, up to 100 mV
						double shown = voltageGain == 1 ? Math.max(-0.1, Math.min(0.1, voltage * 1.001)) : voltage;
						double[] values = slaves[ch] == 0 ? new double[] {shown, read, charge[ch], energy[ch], shown, 0}
								: new double[] {shown, read, charge[ch], energy[ch], shown, 0,
										corrected(slaves[ch] + 1, range, voltage / model.impedance(slaves[ch], 0)[0] * (1 + 0.002 * range)), 0};
						for (double v : values) {
							InstrumentSimulator.putFloat(f, v);
						}
						link.send(InstrumentSimulator.frame(0xB0, f.stream().mapToInt(Integer::intValue).toArray()));
					}
				}
				// the block's spectra (0xB0 04: channel, time within the step, point, real, imaginary)
				for (int k = 0; k < spectra && !sweep.isEmpty() && running; k++) {
					for (int ch = 1; ch <= 16; ch++) {
						for (int i = 0; (channelMask & (1 << (ch - 1))) != 0 && i < sweep.size(); i++) {
							double[] z = model.impedance(ch, sweep.get(i)[0]);
							List<Integer> f = new ArrayList<>(List.of(0x04, ch));
							InstrumentSimulator.putInt(f, (long) (time - step), 4);
							InstrumentSimulator.putInt(f, i, 2);
							InstrumentSimulator.putFloat(f, z[0]);
							InstrumentSimulator.putFloat(f, z[1]);
							link.send(InstrumentSimulator.frame(0xB0, f.stream().mapToInt(Integer::intValue).toArray()));
						}
					}
				}
			}
			if (running) {
				// line 0: the run is over
				lineEvent(time - step, 0);
			}
		} catch (IOException | InterruptedException e) {
			// link closed or stopped
		}
		running = false;
	}
}
