package de.dalrero.javagui.measurement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.hardware.VoltammetryDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.simulator.InstrumentSimulator;

import org.junit.jupiter.api.Test;

/** The ECX2 handler takes the device's status frames itself: the setup commands the streamer sends are acknowledged. */
class Ecx2AcknowledgeTest {

	@Test
	void setupCommandsAreAcknowledged() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "ecx2", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertTrue(program.controller.getConnection().getHandler() instanceof VoltammetryDevice);
			MeasurementSetupECX2_32 setup = new MeasurementSetupECX2_32();
			setup.setChannels(1, new int[] {1, 2, 255, 255});
			setup.setModeAndParams(1, 1, new double[] {0.5});
			assertTrue(program.controller.getCommLink().sendCommand(VoltammetryDevice.buildChannelCommand(false, 1, setup.getChannels(1))), "channels");
			assertTrue(program.controller.getCommLink().sendCommand(
					VoltammetryDevice.buildSetParamsCommand(false, 1, setup.getMode(1), setup.getParams(1))), "mode and parameters");
		}
	}
}
