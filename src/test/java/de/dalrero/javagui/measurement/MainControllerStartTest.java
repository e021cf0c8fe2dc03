package de.dalrero.javagui.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.MainWindow;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.gui.MeasurementPanel4;
import de.dalrero.mathdsp.utility.MathDspUtils.DeviceType;
import de.dalrero.simulator.InstrumentSimulator;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainControllerStartTest {

	private static void reconnect(MainWindow window) throws Exception {
		JMenuItem item = ProgramDriver.onEdt(() -> ProgramDriver.menuItem(window.getJMenuBar(), "Disconnect/Reconnect"));
		SwingUtilities.invokeLater(item::doClick);
	}

	@Test
	void withoutDeviceShowsTheDataTree() throws Exception {
		try (ProgramDriver program = new ProgramDriver(-1)) {
			assertNull(program.controller.getConnection());
			assertEquals(MeasurementPanel4.class, program.window.getDeviceView().getClass());
			assertNotNull(ProgramDriver.find(program.window, c -> c instanceof DataTree));
		}
	}

	@Test
	void ethernetToTheSimulatorShowsItsPanel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertNotNull(program.controller.getConnection());
			assertEquals(DeviceType.ISX3, MainController.getDeviceType());
			assertEquals(MeasurementPanel.class, program.window.getDeviceView().getClass());

			// File ▸ Disconnect/Reconnect: the window without the device, then connected again
			reconnect(program.window);
			ProgramDriver.waitFor(() -> program.controller.getMainWindow() != program.window);
			MainWindow disconnected = program.controller.getMainWindow();
			assertEquals(MeasurementPanel4.class, disconnected.getDeviceView().getClass());
			reconnect(disconnected);
			ProgramDriver.answerConnection(true);
			ProgramDriver.waitFor(() -> program.controller.getMainWindow() != disconnected);
			assertEquals(MeasurementPanel.class, program.controller.getMainWindow().getDeviceView().getClass());
		}
	}
}
