package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * With an Epcos device the Test menu's "ISX3v2 Test" opens its test window; channel 1 set to
 * potentiostat at 1 V (DAC 3.0 V), MeasureTest plots the voltage and the current the simulator's
 * model (100 kOhm) draws.
 */
class EpcosTesterTest {

	@Test
	void measureTestReadsTheModel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epcos", "--port", "0", "--search-port", "0", "--model", "R100k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			Window tester = TesterWindows.window("EpcosTester");
			ProgramDriver.press(tester, "Mode");
			Window mode = TesterWindows.window("Mode Select");
			ProgramDriver.onEdt(() -> {
				((JCheckBox) ProgramDriver.find(mode, c -> c instanceof JCheckBox && "CH1".equals(((JCheckBox) c).getText()))).setSelected(true);
				((JComboBox<?>) ProgramDriver.find(mode, c -> c instanceof JComboBox)).setSelectedItem("Potentiostat");
				return null;
			});
			ProgramDriver.press(mode, "OK");
			ProgramDriver.press(tester, "DAC Ctrl");
			Window dac = TesterWindows.window("DAC Value");
			ProgramDriver.onEdt(() -> {
				((JTextField) ProgramDriver.find(dac, c -> c instanceof JTextField && "0.0".equals(((JTextField) c).getText()))).setText("3.0");
				return null;
			});
			ProgramDriver.press(dac, "OK");
			ProgramDriver.waitFor(() -> !dac.isShowing());
			ProgramDriver.press(tester, "MeasureTest");
			PlotWindow plot = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing()) {
						return (PlotWindow) w;
					}
				}
				return null;
			});
			Signal current = (Signal) plot.getPlotters().get(0).getSignals().get(0);
			Signal voltage = (Signal) plot.getPlotters().get(1).getSignals().get(0);
			ProgramDriver.waitFor(() -> voltage.getLength() > 2 && current.getLength() > 2);
			ProgramDriver.press(tester, "MeasureTest");
			assertEquals(1.0, voltage.getYAt(1), 1e-6);
			assertEquals(1.0 / 100e3 * 1e6, current.getYAt(1), 1e-6);
		}
	}
}
