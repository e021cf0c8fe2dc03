package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The ISX-3 tester opened from the Test menu checks the device's log LUT against log2 over the
 * simulator's answers, and plots the temperatures of ADC2 and ADC3 over time.
 */
class MeasurementTesterTest {

	@Test
	void logLutCheckPasses() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			ProgramDriver.press(TesterWindows.window("ISX-3 MeasurementTester"), "Check LogLut");
			assertEquals("Check LogLut completed without errors.", TesterWindows.message(TesterWindows.window("Result")));
		}
	}

	@Test
	void adc23TemperaturesArePlotted() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--temperature", "31");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			Window tester = TesterWindows.window("ISX-3 MeasurementTester");
			int windows = program.controller.getPlotterWindows().size();
			ProgramDriver.press(tester, "ADC2/3 Temperatures");
			BasePlotter plotter = ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > windows
					&& ((Signal) program.controller.getPlotterWindows().lastElement().getPlotters().get(0).getSignals().get(0)).getLength() > 1
					? program.controller.getPlotterWindows().lastElement().getPlotters().get(0) : null);
			ProgramDriver.press(tester, "ADC2/3 Temperatures");
			// the plot draws, with its axis labels
			ProgramDriver.onEdt(() -> {
				plotter.setSize(400, 300);
				plotter.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics());
				return null;
			});
			assertEquals("t[s]", plotter.getXAxisLabel());
			assertEquals("Temp[\u00b0C]", plotter.getYAxisLabel());
			for (Object signal : plotter.getSignals()) {
				double expected = ((Signal) signal).getName().contains("ADC2") ? 31 : 31.5;
				assertEquals(expected, ((Signal) signal).getYAt(0), 0.01, ((Signal) signal).getName());
			}
		}
	}
}
