/*
 * Drives the running program against an InstrumentSimulator acting as a PcM1909 device, working
 * the tester's JavaFX dialogs and reading the results back from text fields, plot windows and the
 * program's console output. Each test opens the simulator on port 0 and a ProgramDriver connected
 * to sim.getPort() in one try-with-resources, so the program is closed before the simulator. Node
 * changes run on the FX thread through TesterWindows.fx, and ProgramDriver.waitFor is handed
 * suppliers that return null or false until the awaited state shows up. The second test tees
 * System.out into a buffer so it can search the printed frames and regulation lines, and it
 * restores the stream in finally.
 */
package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The PcM1909 tester opened from the Test menu writes the beta of NTC sensor 1 and reads it back
 * from the simulator, plots what the SHT21 of sensor channel 1 and the HX711 measure, sends the
 * power driver's default power and prints the regulation values it streams.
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
			// Keeps only buttons whose whole text is "set" or "get"; the test relies on set coming
			// before get in node order, so index 0 writes and index 1 reads.
			buttons.removeIf(b -> !b.getText().matches("set|get"));
			TesterWindows.fx(() -> {
				beta.setText("3450.0");
				buttons.get(0).fire();
				return null;
			});
			// A fixed pause so the write reaches the simulator before the field is reset and read
			// back.
			Thread.sleep(500);
			// each change of the field, the read value's included, and whether it came on the JavaFX thread
			List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
			TesterWindows.fx(() -> {
				// The listener is added only after the write, so it records just the reset to
				// "0.0" and the read-back value.
				beta.textProperty().addListener((property, was, is) -> onFxThread.add(Platform.isFxApplicationThread()));
				// Clearing to "0.0" first lets the returning 3450.0 be told apart from the value
				// typed before.
				beta.setText("0.0");
				buttons.get(1).fire();
				return null;
			});
			// Returns null while the field still shows "0.0", so waitFor keeps polling until the
			// read value arrives.
			assertEquals("3450.0", ProgramDriver.waitFor(() -> TesterWindows.fx(() -> "0.0".equals(beta.getText()) ? null : beta.getText())));
			assertFalse(onFxThread.contains(false), "the read value is shown on the JavaFX thread");
		}
	}

	@Test
	void streamsPlotAndDriversAreSent() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Each byte goes to the real console and into the buffer; the lock on printed guards
		// against the program's threads writing while printed() reads the buffer.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pcm1909", "--port", "0", "--search-port", "0",
				"--temperature", "31.5", "--humidity", "62", "--bridge-mv", "2.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "PcM1909 Test");
			Window tester = TesterWindows.window("PcM1909 Tester");
			ToggleButton sht21 = (ToggleButton) TesterWindows.node(tester, "tbSHT21");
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
						// Null until the temperature signal has samples, because the plotters can
						// hold empty signals at first.
						return temp.getY().length > 0 ? new Signal[] {hum, temp} : null;
					}
				}
				return null;
			});
			// Unselected once the SHT21 values are in, before the HX711 stream is started.
			TesterWindows.fx(() -> {
				sht21.setSelected(false);
				return null;
			});
			assertEquals(62, plotted[0].getY()[0], 0.05, "relative humidity [%]");
			assertEquals(31.5, plotted[1].getY()[0], 0.05, "temperature [°C]");

			// HX711: the bridge's 2.5 mV at gain 128 and 5 V, 2^23 counts per 19.53 mV
			ToggleButton hx711 = (ToggleButton) TesterWindows.node(tester, "tbHX711");
			TesterWindows.fx(() -> {
				hx711.setSelected(true);
				return null;
			});
			TesterWindows.click(hx711);
			double reading = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing() && !((PlotWindow) w).getPlotters().get(0).getSignals().isEmpty()) {
						Signal pressure = (Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().get(0);
						// Matched by the name the program gives the signal, so the SHT21 plot
						// windows still open are skipped.
						if ("preasure".equals(pressure.getName()) && pressure.getY().length > 0) {
							return pressure.getY()[0];
						}
					}
				}
				return null;
			});
			TesterWindows.fx(() -> {
				hx711.setSelected(false);
				return null;
			});
			// 2.5 / 19.53125 = 0.128, times 8388608 is 1073741.824, rounded to 1073742; the delta
			// of 0 requires that exact count.
			assertEquals(Math.round(2.5 / 19.53125 * (1 << 23)), reading, 0);

			// Power Driver: the field's default power is sent
			TesterWindows.click(tester, "bPowerDriver");
			Button set = set(TesterWindows.stageRoot("PowerDriver"));
			TesterWindows.fx(() -> {
				set.fire();
				return null;
			});
			ProgramDriver.waitFor(() -> printed(printed).contains("Out: B5 04 01 01 01 00 B5"));

			// Regulation of driver 1: P 10 toward 40 °C, enabled, its values streamed
			TesterWindows.click(tester, "bRegulation");
			Parent regulation = TesterWindows.stageRoot("Regulation");
			@SuppressWarnings("unchecked")
			ComboBox<String> function = TesterWindows.nodes(regulation, ComboBox.class).get(0);
			TextField value = TesterWindows.nodes(regulation, TextField.class).get(0);
			Button send = set(regulation);
			TesterWindows.fx(() -> {
				// Each fire reads the combo and field as set just before it, so the pairs go out
				// in this order, with the parameter and the set point before the enable.
				for (String[] f : new String[][] {{"P-Parameter", "10"}, {"Set-Point", "40"}, {"Enable", "1"}, {"Stream regulation values", "1"}}) {
					function.setValue(f[0]);
					value.setText(f[1]);
					send.fire();
				}
				return null;
			});
			ProgramDriver.waitFor(() -> printed(printed).contains("Regulator 1: 85.0%\t31.5"));
			TesterWindows.fx(() -> {
				// The combo still holds "Stream regulation values", so this sends 0 for that
				// function.
				value.setText("0");
				send.fire();
				return null;
			});
		} finally {
			// Restores the console even when an assertion or waitFor fails.
			System.setOut(console);
		}
	}

	private static Button set(Parent dialog) throws Exception {
		// Optional.get throws NoSuchElementException when the dialog has no button labelled
		// exactly "set".
		return TesterWindows.nodes(dialog, Button.class).stream().filter(b -> "set".equals(b.getText())).findFirst().get();
	}

	private static String printed(ByteArrayOutputStream printed) {
		// Uses the same lock as the tee stream's writes, so the string is never built during a
		// write.
		synchronized (printed) {
			return printed.toString();
		}
	}
}
