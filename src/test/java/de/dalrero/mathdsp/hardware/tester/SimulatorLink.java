/*
 * Starts the instrument simulator and connects an Ethernet link to it. The link is wired through
 * an interface checker into a data stream parser, whose parsed frames go to a device holder. The
 * constructor sends an id request and waits up to 3 s for the parser to learn the device id, then
 * builds the holder and device from it. close stops the checker, then the link, then the
 * simulator.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.datastream.DataStreamParser;
import de.dalrero.mathdsp.datastream.InterfaceChecker;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.simulator.InstrumentSimulator;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the instrument simulator on a free port and the program's Ethernet link to it,
 * joined as CommLink joins them (link, checker, parser, device holder), with the device
 * identified from its id frame.
 */
public final class SimulatorLink implements AutoCloseable {

	public final InstrumentSimulator simulator;
	public final EthernetConnection link = new EthernetConnection();
	public final Device device;
	private final InterfaceChecker checker;
	private volatile Device2 holder;

	public SimulatorLink(String... simulatorArgs) throws Exception {
		String[] args = Arrays.copyOf(simulatorArgs, simulatorArgs.length + 4);
		// Port 0 for both ports lets the simulator pick free ones, and the link then uses the port
		// the simulator reports.
		System.arraycopy(new String[] {"--port", "0", "--search-port", "0"}, 0, args, simulatorArgs.length, 4);
		simulator = InstrumentSimulator.start(args);
		link.setHost("127.0.0.1");
		link.setPort(simulator.getPort());
		if (!link.connect(simulator.getPort())) {
			throw new IllegalStateException("no connection to the simulator");
		}
		checker = new InterfaceChecker(link);
		DataStreamParser parser = new DataStreamParser();
		parser.addListener(evt -> {
			// Frames parsed before the id is known are dropped while holder is still null. Holder
			// is volatile so the listener sees the value the constructor sets later.
			if (evt.getPropertyName() == DataStreamParser.getParsedDataProperty() && holder != null) {
				int[] frame = (int[]) evt.getNewValue();
				try {
					// The frame's first value goes in as the command, and the values from index 2
					// up to, but not including, the last go in as the payload; a 6-value frame
					// passes indices 2 to 4.
					holder.execute(frame[0], Arrays.copyOfRange(frame, 2, frame.length - 1));
				} catch (Exception e) {
					// status codes the device reports as exceptions are not part of these runs
				}
			}
		});
		checker.addObserver(parser);
		checker.start();
		link.write2(new int[] {0xD1, 0x00, 0xD1});
		if (!waitFor(() -> parser.getDeviceId() != null, 3000)) {
			close();
			throw new IllegalStateException("no id frame");
		}
		holder = new Device2(parser.getDeviceId());
		device = holder.getHandler();
		device.setDeviceId(parser.getDeviceId());
		checker.setDevice(device);
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		// One last check after the deadline means a condition that came true during the final
		// sleep still counts.
		return condition.getAsBoolean();
	}

	@Override
	public void close() {
		checker.stop();
		link.disconnect();
		simulator.close();
	}
}
