package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EpiX tester opened from the Test menu checks the log LUT of the stack's ISX-3 (commands
 * forwarded through the base unit) against log2 over the simulator's answers, and runs the EFP
 * noise test over the recording the device writes.
 */
class EpiXTesterTest {

	@Test
	void logLutCheckPasses() throws Exception {
		// EpiX base unit: extra id 42 gives two MEA stacks, ids 47.. the ISX-3 of the stack
		StringBuilder id = new StringBuilder("01-0033-0100-0A11-02");
		for (int i = 0; i < 53; i++) {
			id.append(String.format("-%04X", i == 42 ? 3 : i == 47 ? 0x0B : i == 48 ? 1 : i > 48 && i < 52 ? 0x59 : 0));
		}
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", id.toString(), "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Epix_Tester");
			ProgramDriver.press(TesterWindows.window("EpiX Tester"), "checkLogLUT ISX-3");
			assertEquals("Check LogLut completed without errors.", TesterWindows.message(TesterWindows.window("Result")));
		}
	}

	@Test
	void efpNoiseTestPlotsTheNoiseOfEachChannel(@TempDir Path share) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epix", "--port", "0", "--search-port", "0",
				"--recordings", share.toString(), "--model", "R100k", "--time-scale", "0.05");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// the save folder: the share the device writes to
			program.controller.getSaveDirectories()[0] = share.toString() + File.separator;
			TesterWindows.clickMenu(program.window, "Epix_Tester");
			ProgramDriver.press(TesterWindows.window("EpiX Tester"), "EFP Noise Test");
			Window test = TesterWindows.window("EFP Noise Test");
			ProgramDriver.onEdt(() -> {
				((JComboBox<?>) ProgramDriver.find(test, c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() > 2)).setSelectedItem("4000");
				((JTextField) ProgramDriver.find(test, c -> c instanceof JTextField)).setText("2");
				return null;
			});
			ProgramDriver.press(test, "Start Test");
			PlotWindow plot = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing()) {
						return (PlotWindow) w;
					}
				}
				return null;
			});
			Signal median = ProgramDriver.waitFor(() -> {
				for (Object s : plot.getPlotters().get(0).getSignals()) {
					if ("MedianStdDev".equals(((Signal) s).getName())) {
						return (Signal) s;
					}
				}
				return null;
			});
			// thermal noise of 100 kOhm at 25 degrees over half the sample rate
			double noise = Math.sqrt(4 * 1.380649e-23 * 298.15 * 100e3 * 2000);
			assertEquals(60, median.getLength());
			for (int i = 0; i < 60; i++) {
				assertEquals(noise, median.getYAt(i), 0.2 * noise);
			}
		}
	}
}
