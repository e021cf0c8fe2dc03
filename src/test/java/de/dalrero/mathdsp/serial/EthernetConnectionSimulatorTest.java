package de.dalrero.mathdsp.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.dalrero.mathdsp.hardware.tester.SimulatorLink.waitFor;

import de.dalrero.mathdsp.hardware.AbstractEisfeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.hardware.tester.SimulatorLink;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

import org.junit.jupiter.api.Test;

/**
 * A device class through EthernetConnection, InterfaceChecker and DataStreamParser (joined as
 * CommLink joins them) to the instrument simulator: identify, sweep setup, start, spectra, stop.
 */
class EthernetConnectionSimulatorTest {

	@Test
	void sweepThroughEthernetGivesTheModelImpedance() throws Exception {
		// R100 in series with R1k parallel to C100n.
		try (SimulatorLink sim = new SimulatorLink("--device", "eis64", "--model", "R100+(R1k|C100n)")) {
			EthernetConnection link = sim.link;
			Device device = sim.device;
			Eis64ChDevice eis = assertInstanceOf(Eis64ChDevice.class, device);

			// frequency sweep setup: 5 points from 100 Hz to 100 kHz on one channel
			int[] channel = {1, 2, 0, 0, 0};
			// Each command must be acknowledged before the next is sent.
			assertTrue(send(link, device, AbstractEisfeDevice.createStatusCommand()));
			assertTrue(send(link, device, AbstractEisfeDevice.createFrequencyCommand(100, 100000, 5, 1, 1, 0.1)));
			// its row: range 1, one C port (2), no R, WS or W port
			assertTrue(send(link, device, AbstractEisfeDevice.createChannelCommand(new int[] {1, 1, 0, 0, 0, 2})));
			eis.configureSweep(new double[] {100}, new double[] {100000}, new int[] {5}, new int[] {1}, new int[][] {channel});

			// start one sweep and wait for its spectrum
			device.prepareMeasurement();
			link.write2(AbstractEisfeDevice.createBurstCommand(1));
			// The start must be acknowledged within 3 s; the spectrum is given up to 10 s.
			assertTrue(waitFor(device::isStarted, 3000), "start not acknowledged");
			assertTrue(waitFor(() -> device.getPendingSpectraCount() > 0, 10000), "no spectrum");
			FrequencySpectrum spectrum = device.pollSpectra()[0];

			double[] f = spectrum.getFrequencies();
			double[] re = spectrum.getReal();
			double[] im = spectrum.getImag();
			assertEquals(5, f.length);
			for (int i = 0; i < f.length; i++) {
				// R100 + (R1k | C100n)
				double w = 2 * Math.PI * f[i] * 1000 * 100e-9;
				// Here w is omega times R C, not omega. Z = 100 + 1000/(1 + jw) splits into these
				// real and imaginary parts; at 100 Hz w is about 0.063 and the real part about
				// 1096 Ohm.
				double expectedRe = 100 + 1000 / (1 + w * w);
				double expectedIm = -1000 * w / (1 + w * w);
				assertEquals(expectedRe, re[i], 1e-3 * Math.abs(expectedRe), "real part at " + f[i] + " Hz");
				// The imaginary part is held to 0.1 % of the real part. It comes near zero at both
				// ends of the sweep (about -16 Ohm at 100 kHz), where a bound relative to itself
				// would be too tight.
				assertEquals(expectedIm, im[i], 1e-3 * Math.abs(expectedRe), "imaginary part at " + f[i] + " Hz");
			}

			// stop
			assertTrue(send(link, device, AbstractEisfeDevice.createStopCommand()));
			// The firmware info must be known by the end of the run.
			assertNotNull(device.getFirmwareInfo());
		}
	}

	/**
	 * Sends a command and waits for its acknowledge, the way CommLink does.
	 */
	private static boolean send(EthernetConnection link, Device device, int[] command) throws InterruptedException {
		// Clearing the flag first keeps an acknowledge from an earlier command from counting for
		// this one.
		device.resetAck();
		link.write2(command);
		return waitFor(device::isAckReceived, 2000);
	}
}
