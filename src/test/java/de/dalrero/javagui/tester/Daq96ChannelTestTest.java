package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DAQ96 channel test opened from the Extras menu of an ISX-5 with a DAQ module sets the
 * module's signal output and records channel 1, which the simulator's test adapter wires to it.
 */
class Daq96ChannelTestTest {

	@Test
	void recordsTheSignalOutput(@TempDir Path save) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0011-0100-0A0A-02-0000-0000-0000-0001-000C-0000-0000-0000-0000",
				"--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// the recorded signals are saved into the first save folder
			program.controller.getSaveDirectories()[0] = save.toString() + File.separator;
			TesterWindows.clickMenu(program.window, "DAQ96Ch");
			Window tester = TesterWindows.window("Daq96Ch1301 Test");
			ProgramDriver.press(tester, "signal out");
			ProgramDriver.press(TesterWindows.window("Select Channels"), "OK");
			ProgramDriver.waitFor(() -> ProgramDriver.dialog("Select Channels") == null);
			JToggleButton start = (JToggleButton) ProgramDriver.find(tester, c -> c instanceof JToggleButton);
			ProgramDriver.press(tester, "start Measurement");
			Window config = TesterWindows.window("Config");
			JTextField recordTime = (JTextField) ProgramDriver.waitFor(() -> ProgramDriver.find(config, c -> c instanceof JTextField && "20".equals(((JTextField) c).getText())));
			ProgramDriver.onEdt(() -> {
				recordTime.setText("0.05");
				return null;
			});
			ProgramDriver.press(config, "OK");
			// 0.05 s at 4 kHz: 200 samples of the 0.5 V, 1 kHz output, four per period
			ProgramDriver.waitFor(() -> !start.isSelected());
			PlotterWindow plot = program.controller.getPlotterWindows().lastElement();
			Signal ch1 = (Signal) ((Plotter) plot.getPlotters().get(plot.getPlotters().size() - 1)).getSignals().get(0);
			assertEquals(200, ch1.getLength());
			assertEquals(0.5, ch1.getMaxY(), 1e-3);
		}
	}
}
