package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * A slot sweep made through the ISX5 panel (create setup, set slot 1), compensated with the slot's
 * internal standards and measured against the simulator's model; an ISX-5 whose slots hold
 * potentiostat modules is run as a PGSTAT; "wait for data" serves the remote control client.
 */
class Isx5MeasurementTest {

	/**
	 * Both ports are 0, and the driver connects to whatever port sim.getPort() reports, so runs do
	 * not depend on a fixed port.
	 */
	@Test
	void slotSpectrumMatchesTheModel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window.getDeviceView(), "create setup");
			// "set" on the slots dialog opens the sweep dialog for slot 1.
			Dialog slots = ProgramDriver.waitFor(() -> ProgramDriver.dialog("ISX5 setup configuration"));
			ProgramDriver.press(slots, "set");
			// the sweep for slot 1
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			ProgramDriver.typeSweep(dialog);
			// The slots dialog is confirmed only after slot 1's own dialog has closed.
			ProgramDriver.waitFor(() -> !dialog.isShowing());
			ProgramDriver.press(slots, "ok");
			// Exactly one root child: the ISX5 setup, which holds its slot setups.
			ProgramDriver.waitFor(() -> tree.rootNode.getChildCount() == 1);
			// compensate the setup selected in the tree: the slot switches its short, load (10 kOhm)
			// and open in turn
			MeasurementPanel3 panel = (MeasurementPanel3) program.window.getDeviceView();
			// Selecting and reading happen in one EDT task, so selectedObject returns the node
			// that was just selected.
			MeasurementSetup5 setup = (MeasurementSetup5) ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getFirstChild()).getPath()));
				return tree.selectedObject();
			});
			ProgramDriver.press(panel, "compensate");
			// Index 0 is slot 1.
			MeasurementSetup2 slot = (MeasurementSetup2) setup.getSetup(0);
			// Both conditions are needed: the released toggle alone does not show that the slot's
			// calibration is in place.
			ProgramDriver.waitFor(() -> !panel.getCompensateButton().isSelected() && slot.isConfigured());
			// 10 kOhm within 1 Ohm.
			assertEquals(1e4, slot.getCalibration().getLoadSpec().getAbsoluteValues()[0], 1, "the internal load");
			DefaultMutableTreeNode node = program.measureSpectrum(tree);
			// under the setup and its slot
			assertEquals(MeasurementSetup5.class, ((DefaultMutableTreeNode) node.getPath()[1]).getUserObject().getClass());
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) node.getUserObject());
		}
	}

	/**
	 * "wait for data" starts the remote control server (port 2811): a voltage spectrum asked for
	 * before any setup is refused, and the server goes on answering the same client.
	 */
	@Test
	void remoteClientAskingBeforeASetupIsAnswered() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			ProgramDriver.press(program.window.getDeviceView(), "wait for data");
			try (Socket client = ProgramDriver.client(2811)) {
				// Autoflush sends each println at once; otherwise the server would see no command
				// and readLine would block.
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				out.println("sendSetupAndGetVoltageSpectrum");
				// Each command is answered with one line.
				assertTrue(in.readLine().startsWith("error "));
				out.println("getDeviceStatus");
				// The answer is the word deviceStatus followed by one or more " idle" and nothing
				// else.
				assertTrue(in.readLine().matches("deviceStatus( idle)+"));
			}
		}
	}

	@Test
	void potentiostatSlotsMakeAPgstat() throws Exception {
		// slot 1 holds a potentiostat module (type 0x1F)
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0011-0100-0A0A-02-0000-0000-0000-0001-001F-0046-0000-0000-0000",
				"--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// The panel class alone shows the device was taken as a PGSTAT.
			assertEquals(MeasurementPanel5.class, program.window.getDeviceView().getClass());
			JMenuItem hideLog = ProgramDriver.menuItem(program.window.getJMenuBar(), "Hide Message Log");
			JMenuItem production = ProgramDriver.menuItem(program.window.getJMenuBar(), "production mode");
			// The menu items are clicked on the EDT; the flags are read only after this task
			// returns.
			ProgramDriver.onEdt(() -> {
				hideLog.doClick();
				production.doClick();
				return null;
			});
			assertTrue(program.window.isHideMessageLogSelected());
			assertTrue(program.window.isProductionModeSelected());
		}
	}
}
