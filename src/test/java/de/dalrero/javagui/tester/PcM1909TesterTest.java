package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The PcM1909 tester opened from the Test menu writes the beta of NTC sensor 1 and reads it back
 * from the simulator, and plots what the SHT21 of sensor channel 1 measures.
 */
class PcM1909TesterTest {

	@Test
	void ntcBetaIsReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pcm1909", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "PcM1909 Test");
			TesterWindows.click(TesterWindows.window("PcM1909 Tester"), "bNTC");
			Parent dialog = TesterWindows.stageRoot("NTC parameter");
			TextField beta = TesterWindows.nodes(dialog, TextField.class).get(0);
			List<Button> buttons = TesterWindows.nodes(dialog, Button.class);
			buttons.removeIf(b -> !b.getText().matches("set|get"));
			TesterWindows.fx(() -> {
				beta.setText("3450.0");
				buttons.get(0).fire();
				return null;
			});
			Thread.sleep(500);
			TesterWindows.fx(() -> {
				beta.setText("0.0");
				buttons.get(1).fire();
				return null;
			});
			assertEquals("3450.0", ProgramDriver.waitFor(() -> TesterWindows.fx(() -> "0.0".equals(beta.getText()) ? null : beta.getText())));
		}
	}

	@Test
	void sht21StreamPlotsHumidityAndTemperature() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pcm1909", "--port", "0", "--search-port", "0",
				"--temperature", "31.5", "--humidity", "62");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "PcM1909 Test");
			ToggleButton sht21 = (ToggleButton) TesterWindows.node(TesterWindows.window("PcM1909 Tester"), "tbSHT21");
			TesterWindows.fx(() -> {
				sht21.setSelected(true);
				return null;
			});
			TesterWindows.click(sht21);
			// channel 1's humidity, then its temperature, in the two plotters of the plot window
			Signal[] plotted = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					// the window shows before its plotters get their signals
					if (w instanceof PlotWindow && w.isShowing() && ((PlotWindow) w).getPlotters().size() == 2
							&& !((PlotWindow) w).getPlotters().get(1).getSignals().isEmpty()) {
						Signal hum = (Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().get(0);
						Signal temp = (Signal) ((PlotWindow) w).getPlotters().get(1).getSignals().get(0);
						return temp.getY().length > 0 ? new Signal[] {hum, temp} : null;
					}
				}
				return null;
			});
			TesterWindows.fx(() -> {
				sht21.setSelected(false);
				return null;
			});
			assertEquals(62, plotted[0].getY()[0], 0.05, "relative humidity [%]");
			assertEquals(31.5, plotted[1].getY()[0], 0.05, "temperature [°C]");
		}
	}
}
