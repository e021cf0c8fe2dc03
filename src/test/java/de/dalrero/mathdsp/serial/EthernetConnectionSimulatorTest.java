package de.dalrero.mathdsp.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.mathdsp.datastream.DataStreamParser;
import de.dalrero.mathdsp.datastream.InterfaceChecker;
import de.dalrero.mathdsp.hardware.AbstractEisfeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.simulator.InstrumentSimulator;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * A device class through EthernetConnection, InterfaceChecker and DataStreamParser (joined as
 * CommLink joins them) to the instrument simulator: identify, sweep setup, start, spectra, stop.
 */
class EthernetConnectionSimulatorTest {

	private volatile Device2 holder;

	@Test
	void sweepThroughEthernetGivesTheModelImpedance() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String[] args = {"--device", "eis64", "--port", Integer.toString(port), "--search-port", "0", "--model", "R100+(R1k|C100n)"};
		Thread simulator = new Thread(() -> {
			try {
				InstrumentSimulator.main(args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		simulator.setDaemon(true);
		simulator.start();

		EthernetConnection link = new EthernetConnection();
		link.setHost("127.0.0.1");
		link.setPort(port);
		assertTrue(waitFor(() -> link.connect(port), 5000), "no connection to the simulator");

		InterfaceChecker checker = new InterfaceChecker(link);
		DataStreamParser parser = new DataStreamParser();
		parser.addListener(evt -> {
			if (evt.getPropertyName() == DataStreamParser.getParsedDataProperty() && holder != null) {
				int[] frame = (int[]) evt.getNewValue();
				try {
					holder.execute(frame[0], Arrays.copyOfRange(frame, 2, frame.length - 1));
				} catch (Exception e) {
					// status codes the device reports as exceptions are not part of this run
				}
			}
		});
		checker.addObserver(parser);
		checker.start();
		try {
			// identify
			link.write2(new int[] {0xD1, 0x00, 0xD1});
			assertTrue(waitFor(() -> parser.getDeviceId() != null, 3000), "no id frame");
			holder = new Device2(parser.getDeviceId());
			Device device = holder.getHandler();
			Eis64ChDevice eis = assertInstanceOf(Eis64ChDevice.class, device);
			checker.setDevice(device);

			// frequency sweep setup: 5 points from 100 Hz to 100 kHz on one channel
			int[] channel = {1, 2, 0, 0, 0};
			assertTrue(send(link, device, AbstractEisfeDevice.createStatusCommand()));
			assertTrue(send(link, device, AbstractEisfeDevice.createFrequencyCommand(100, 100000, 5, 1, 1, 0.1)));
			assertTrue(send(link, device, AbstractEisfeDevice.createChannelCommand(channel)));
			eis.configureSweep(new double[] {100}, new double[] {100000}, new int[] {5}, new int[] {1}, new int[][] {channel});

			// start one sweep and wait for its spectrum
			device.prepareMeasurement();
			link.write2(AbstractEisfeDevice.createBurstCommand(1));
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
				double expectedRe = 100 + 1000 / (1 + w * w);
				double expectedIm = -1000 * w / (1 + w * w);
				assertEquals(expectedRe, re[i], 1e-3 * Math.abs(expectedRe), "real part at " + f[i] + " Hz");
				assertEquals(expectedIm, im[i], 1e-3 * Math.abs(expectedRe), "imaginary part at " + f[i] + " Hz");
			}

			// stop
			assertTrue(send(link, device, AbstractEisfeDevice.createStopCommand()));
			assertNotNull(device.getFirmwareInfo());
		} finally {
			checker.stop();
			link.disconnect();
		}
	}

	/**
	 * Sends a command and waits for its acknowledge, the way CommLink does.
	 */
	private static boolean send(EthernetConnection link, Device device, int[] command) throws InterruptedException {
		device.resetAck();
		link.write2(command);
		return waitFor(device::isAckReceived, 2000);
	}

	private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}
}
