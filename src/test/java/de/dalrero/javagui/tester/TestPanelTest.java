package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The ISX-5 test panel opened from the Test menu plots the temperatures of slot 1 that the
 * simulator answers.
 */
class TestPanelTest {

	@Test
	void slotTemperatureIsPlotted() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0011-0100-0A0A-02-0000-0000-0000-0001-000B-0059-0059-0059-0200",
				"--port", "0", "--search-port", "0", "--temperature", "31.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX5v2 Test");
			Window panel = TesterWindows.window("ISX-5v2 TestPanel");
			ProgramDriver.press(panel, "Read SlotTemp");
			Window slots = TesterWindows.window("SlotSelect");
			((JCheckBox) ProgramDriver.waitFor(() -> ProgramDriver.find(slots, c -> c instanceof JCheckBox))).setSelected(true);
			ProgramDriver.press(slots, "OK");
			Signal temperature = ProgramDriver.waitFor(() -> {
				for (PlotterWindow w : program.controller.getPlotterWindows()) {
					for (Object s : w.getPlotters().get(0).getSignals()) {
						if ("Temp-ADC2 Slot#1".equals(((Signal) s).getName()) && ((Signal) s).getLength() > 0) {
							return (Signal) s;
						}
					}
				}
				return null;
			});
			ProgramDriver.onEdt(() -> {
				((JToggleButton) ProgramDriver.find(panel, c -> c instanceof JToggleButton && "Read SlotTemp".equals(((JToggleButton) c).getText()))).setSelected(false);
				return null;
			});
			assertEquals(31.5, temperature.getY()[0], 1e-6);
		}
	}
}
