/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the 96-channel DAQ module in a slot of an ISX-5 (the program's Daq96ChDevice,
 * ChannelTestDialog). The program sets the sample rate (0xAA: float, Hz), the channels (0x96: twelve
 * mask bytes, the first for channels 89-96) and the signal output (0x92 01 frequency, 0x92 02
 * amplitude, floats), and starts and stops the burst with 0xA9 (enable, 24-bit sample count, 0: until
 * stopped). The test adapter wires the signal output to every input, so while the burst runs each
 * sample frame (tag 0x20: one signed 16-bit value per active channel, 5 V full scale, then the flag
 * bytes) carries the output sine at the sample's time, paced in real time.
 */
package de.dalrero.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Daq96Module extends DeviceRun {

	private final PgStatRun.Link link;
	private double rate = 4000;
	private int channelCount = 1;
	private volatile double frequency = 1000;
	private volatile double amplitude;

	Daq96Module(PgStatRun.Link link) {
		this.link = link;
	}

	/**
	 * Takes the frames of the module; returns false for the frames it does not know.
	 */
	boolean handle(int tag, int[] p) {
		if (tag == 0xAA && p.length == 4) {
			rate = InstrumentSimulator.readFloat(p, 0);
		} else if (tag == 0x96 && p.length == 12) {
			channelCount = 0;
			for (int b : p) {
				channelCount += Integer.bitCount(b);
			}
		} else if (tag == 0x92 && p.length == 5) {
			if (p[0] == 1) {
				frequency = InstrumentSimulator.readFloat(p, 1);
			} else if (p[0] == 2) {
				amplitude = InstrumentSimulator.readFloat(p, 1);
			}
		} else if (tag == 0xA9 && p.length == 4) {
			stop();
			if (p[0] == 1) {
				startBurst((p[1] << 16) | (p[2] << 8) | p[3]);
			}
		} else {
			return false;
		}
		return true;
	}

	private void startBurst(int burstLength) {
		int channels = Math.max(channelCount, 1);
		double sampleRate = rate;
		start(() -> {
			long t0 = System.nanoTime();
			try {
				for (long k = 0; running && (burstLength == 0 || k < burstLength);) {
					long due = (long) ((System.nanoTime() - t0) / 1e9 * sampleRate) + 1;
					for (; k < due && running && (burstLength == 0 || k < burstLength); k++) {
						int v = (int) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * k / sampleRate) * 32767 / 5.0);
						List<Integer> o = new ArrayList<>();
						for (int c = 0; c < channels; c++) {
							InstrumentSimulator.putInt(o, Math.max(-32767, Math.min(32767, v)), 2);
						}
						for (int f = 0; f < (channels + 7) / 8; f++) {
							o.add(0);
						}
						link.send(InstrumentSimulator.frame(0x20, o.stream().mapToInt(Integer::intValue).toArray()));
					}
					Thread.sleep(1);
				}
			} catch (IOException | InterruptedException e) {
				// link closed
			}
			running = false;
		}, "simulator-daq96");
	}
}
