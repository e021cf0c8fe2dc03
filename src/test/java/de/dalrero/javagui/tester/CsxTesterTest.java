/*
 * Starts a simulated CSX instrument that reports 31.5 as its temperature, opens the CSX tester
 * from the Test menu, switches its temperature streaming toggle on and waits for a plot to receive
 * data. The first sample of the first signal in the first plotter of a showing plot window must
 * equal that temperature.
 */
package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import javafx.application.Platform;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The CSX tester opened from the Test menu plots the temperatures that the simulator streams.
 */
class CsxTesterTest {

	@Test
	void streamedTemperatureIsPlotted() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "csx", "--port", "0", "--search-port", "0", "--temperature", "31.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "CSX Tester");
			Window tester = TesterWindows.window("CSX Tester");
			ToggleButton stream = (ToggleButton) TesterWindows.node(tester, "tbStreamingTemperatureData");
			Platform.runLater(() -> stream.setSelected(true));
			TesterWindows.click(tester, "tbStreamingTemperatureData");
			// Returns null, and so keeps polling, while no showing plot window has a non-empty
			// signal in its first plotter.
			Signal temperature = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing() && !((PlotWindow) w).getPlotters().get(0).getSignals().isEmpty()) {
						Signal s = (Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().get(0);
						return s.getLength() > 0 ? s : null;
					}
				}
				return null;
			});
			Platform.runLater(() -> stream.setSelected(false));
			assertEquals(31.5, temperature.getY()[0], 1e-6);
		}
	}
}
