package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/** A slot sweep measured through the ISX5 panel (create setup, set slot 1, measure) against the simulator's model. */
class Isx5MeasurementTest {

	@Test
	void slotSpectrumMatchesTheModel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window.getDeviceView(), "create setup");
			Dialog slots = ProgramDriver.waitFor(() -> ProgramDriver.dialog("ISX5 setup configuration"));
			ProgramDriver.press(slots, "set");
			// the sweep for slot 1
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			ProgramDriver.typeSweep(dialog);
			ProgramDriver.waitFor(() -> !dialog.isShowing());
			ProgramDriver.press(slots, "ok");
			ProgramDriver.waitFor(() -> tree.rootNode.getChildCount() == 1);
			DefaultMutableTreeNode node = program.measureSpectrum(tree);
			// under the setup and its slot
			assertEquals(MeasurementSetup5.class, ((DefaultMutableTreeNode) node.getPath()[1]).getUserObject().getClass());
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) node.getUserObject());
		}
	}
}
