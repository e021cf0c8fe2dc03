/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the time data of the CSX type. The program (CsxDevice.buildChannelSetupCmd)
 * sends the channel setup 0xB6 03 01: two bytes per bank 1..8 (the electrode selections C, R, WS,
 * W as nibbles; a bank without any is off), then the sample interval in ms as a float; an all-zero
 * setup (option 0) or the data command 0x8A [0x36: 0, 5] ends the streaming, [0x36: 0, 4] starts it
 * again. While it streams, a time data frame 0x8F follows every interval: a 16-bit sample counter,
 * then two signed 16-bit samples (20 V / 65536 per step) of each bank that is on, in bank order:
 * A, the voltage the bank drives over its cell (the amplitude), and B, the cell current through a
 * 1 kOhm transimpedance (1 kOhm * U / R, R the DC resistance of the bank's model).
 */
package de.dalrero.simulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.IntToDoubleFunction;

final class CsxTimeData extends DeviceRun {

	private final PgStatRun.Link link;
	/** DC resistance of the model of a bank. */
	private final IntToDoubleFunction resistance;
	/** The drive voltage, in volts. */
	private final DoubleSupplier amplitude;
	private final List<Integer> banks = new ArrayList<>();
	private double intervalMs = 1;

	CsxTimeData(PgStatRun.Link link, IntToDoubleFunction resistance, DoubleSupplier amplitude) {
		this.link = link;
		this.resistance = resistance;
		this.amplitude = amplitude;
	}

	/** Takes the channel setup and the data command; true when the frame is done with. */
	boolean handle(int tag, int[] p) {
		if (tag == 0xB6 && p.length == 22 && p[0] == 0x03) {
			stop();
			banks.clear();
			for (int bank = 1; bank <= 8; bank++) {
				if (p[1] == 1 && (p[2 * bank] != 0 || p[2 * bank + 1] != 0)) {
					banks.add(bank);
				}
			}
			float interval = InstrumentSimulator.readFloat(p, 18);
			intervalMs = interval > 0 ? interval : 1;
			if (!banks.isEmpty()) {
				start(this::run, "simulator-csx-timedata");
			}
			return true;
		}
		if (tag == 0x8A && p.length == 5 && p[0] == 0x36) {
			stop();
			if (p[3] == 4 && !banks.isEmpty()) {
				start(this::run, "simulator-csx-timedata");
			}
			return true;
		}
		return false;
	}

	private void run() {
		try {
			for (int n = 0; running; n++) {
				Thread.sleep(Math.max(1, Math.round(intervalMs)));
				List<Integer> f = new ArrayList<>();
				InstrumentSimulator.putInt(f, n, 2);
				for (int bank : banks) {
					double u = amplitude.getAsDouble();
					InstrumentSimulator.putInt(f, Math.round(u / (20.0 / 65536)), 2);
					InstrumentSimulator.putInt(f, Math.round(1000 * u / resistance.applyAsDouble(bank) / (20.0 / 65536)), 2);
				}
				link.send(InstrumentSimulator.frame(0x8F, f.stream().mapToInt(Integer::intValue).toArray()));
			}
		} catch (IOException | InterruptedException e) {
			// link closed or stopped
		}
		running = false;
	}
}
