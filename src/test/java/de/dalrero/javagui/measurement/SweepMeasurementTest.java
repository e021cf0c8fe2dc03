package de.dalrero.javagui.measurement;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;

import org.junit.jupiter.api.Test;

/** A sweep measured through the ISX3 panel (Create, select the setup, Measure) against the simulator's model. */
class SweepMeasurementTest {

	@Test
	void measuredSpectrumMatchesTheModel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			ProgramDriver.typeSweep(dialog);
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) program.measureSpectrum(tree).getUserObject());
		}
	}
}
