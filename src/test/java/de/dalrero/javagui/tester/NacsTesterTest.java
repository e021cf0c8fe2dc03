package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * The Nacs tester opened from the Test menu switches the output mode and shows it again as the
 * simulator reads it back, plots the time data of its Time Data Test, in its Test Adapter
 * dialog evaluates saved runs against the reference and refuses a single measurement, and sends
 * the device id typed.
 */
class NacsTesterTest {

	@Test
	void testerJobs() throws Exception {
		// The driver connects on the port the simulator reports, not on the 0 passed in.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "nacs", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Nacs Test");
			Window tester = TesterWindows.window("Nacs Tester");
			TesterWindows.click(tester, "bSwitchOutput");
			Parent dialog = TesterWindows.stageRoot("Mode Selection");
			ComboBox<?> modes = TesterWindows.nodes(dialog, ComboBox.class).get(0);
			Button ok = TesterWindows.nodes(dialog, Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get();
			TesterWindows.fx(() -> {
				modes.getSelectionModel().select(2);
				ok.fire();
				return null;
			});
			TesterWindows.click(tester, "bSwitchOutput");
			Parent again = TesterWindows.stageRoot("Mode Selection");
			ComboBox<?> shown = TesterWindows.nodes(again, ComboBox.class).get(0);
			Button cancel = TesterWindows.nodes(again, Button.class).stream().filter(b -> "Cancel".equals(b.getText())).findFirst().get();
			// Cancel closes the reopened dialog without sending, so the index read here is the
			// mode that was read back after the first dialog's OK.
			int selected = TesterWindows.fx(() -> {
				cancel.fire();
				return shown.getSelectionModel().getSelectedIndex();
			});
			// Index 2 is the mode chosen above; any other value means the new mode was not read
			// back.
			assertEquals(2, selected);

			// Time Data Test on channel A1 (the dialog's 1 kHz and amplitude 0.1, sent as 0.1 mV):
			// the sine and the current it drives through the model R100+(R1k|C100n), read over
			// -824.56 Ohm
			ToggleButton timeData = (ToggleButton) TesterWindows.node(tester, "tbTimeDataTest");
			TesterWindows.fx(() -> {
				timeData.setSelected(true);
				return null;
			});
			TesterWindows.click(timeData);
			Dialog channels = (Dialog) TesterWindows.window("TimeDataTest5");
			ProgramDriver.onEdt(() -> {
				((JCheckBox) ProgramDriver.find(channels, c -> c instanceof JCheckBox && "A1".equals(((JCheckBox) c).getText()))).setSelected(true);
				return null;
			});
			ProgramDriver.press(channels, "OK");
			// The Time Data Test button being deselected is taken as the end of the run, so the
			// plots are read only after this.
			ProgramDriver.waitFor(() -> TesterWindows.fx(() -> !timeData.isSelected()));
			// Takes the first signal of every plotter in every showing plot window; index 0 is
			// taken as the current and index 1 as the voltage.
			List<Signal> plotted = ProgramDriver.onEdt(() -> {
				List<Signal> s = new ArrayList<>();
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing()) {
						((PlotWindow) w).getPlotters().forEach(p -> s.add((Signal) p.getSignals().get(0)));
					}
				}
				return s;
			});
			// |Z| of 100 + 1k/(1+jωRC) at 1 kHz: ωRC ≈ 0.628 and d ≈ 1.395, so Z ≈ 816.96 −
			// j450.48 and z ≈ 932.9 Ohm.
			double w = 2 * Math.PI * 1000, d = 1 + Math.pow(w * 1e3 * 100e-9, 2);
			double z = Math.hypot(100 + 1e3 / d, 1e3 * w * 1e3 * 100e-9 / d);
			// Expected peak ≈ 0.0824561/932.9 ≈ 8.84e-5, with a tolerance of about 0.1 % of it.
			assertEquals(824.5614035087 * 1e-4 / z, Arrays.stream(plotted.get(0).getY()).max().getAsDouble(), 1e-3 * 0.0825 / z, "current");
			// The 0.1 mV amplitude is 1e-4 V; the tolerance is 0.1 %.
			assertEquals(1e-4, Arrays.stream(plotted.get(1).getY()).max().getAsDouble(), 1e-7, "voltage");

			// Test Adapter: saved runs of 24 channels, the second of channel 5 at 1.05 and of channel
			// 12 at 1.2 times the reference (the first run)
			// (the result is appended to TestResult.txt in the autosave folder, none here: the root)
			List<File> files = new ArrayList<>(Arrays.asList(new File(File.separator + "TestResult.txt")));
			double[] f = {100, 1000, 10000};
			try {
				for (int run = 2; run <= 3; run++) {
					for (int ch = 1; ch <= 24; ch++) {
						// Run 2 is the reference and keeps scale 1; only run 3 scales channels 5
						// and 12.
						double scale = run == 3 && ch == 5 ? 1.05 : run == 3 && ch == 12 ? 1.2 : 1;
						Complex[] spec = new Complex[f.length];
						for (int i = 0; i < f.length; i++) {
							// Real part 100 + ch and imaginary part −1e6/f. For example, channel 5
							// at 100 Hz gives 105 − j10000 in run 2 and 110.25 − j10500 in run 3,
							// a 5 % deviation.
							spec[i] = new Complex(scale * (100 + ch), -scale * 1e6 / f[i]);
						}
						// The file is listed before it is saved, so a save that fails partway
						// still leaves it for deletion.
						files.add(new File("NACS_ReferenceData_for_TestAdapter\\setup\\Cell-Z-scope 2 " + ch + "\\setup_" + run + ".spec"));
						new FrequencySpectrum(spec, f).save(files.get(files.size() - 1).getPath());
					}
				}
				TesterWindows.click(tester, "bTestAdapter");
				Parent adapter = TesterWindows.stageRoot("NACS Inital Device Test");
				ToggleButton advance = TesterWindows.nodes(adapter, ToggleButton.class).get(0);
				TesterWindows.fx(() -> {
					advance.fire();
					return null;
				});
				Button saved = ProgramDriver.waitFor(() -> TesterWindows.nodes(adapter, Button.class).stream()
						.filter(b -> "Test saved data".equals(b.getText())).findFirst().orElse(null));
				TesterWindows.fx(() -> {
					saved.fire();
					return null;
				});
				Parent view = TesterWindows.stageRoot("NACS test result");
				TextArea area = TesterWindows.nodes(view, TextArea.class).get(0);
				String[] result = TesterWindows.fx(area::getText).split("\n");
				// channel, result, largest difference from the reference [%], ...
				assertEquals("0.000", result[2].split(", ")[1], result[2]);
				assertEquals("5.000", result[6].split(", ")[1], result[6]);
				assertEquals("20.000", result[13].split(", ")[1], result[13]);

				// N=1: its own message, once
				TextField number = TesterWindows.nodes(adapter, TextField.class).get(0);
				Button start = TesterWindows.nodes(adapter, Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get();
				TesterWindows.fx(() -> {
					number.setText("1");
					return null;
				});
				// Fired without waiting, so this thread is free to find the Error stage while the
				// handler runs.
				javafx.application.Platform.runLater(start::fire);
				Parent error = TesterWindows.stageRoot("Error");
				List<Label> labels = TesterWindows.nodes(error, Label.class);
				assertEquals("[Number of measurements should be bigger than 1]",
						TesterWindows.fx(() -> labels.stream().map(Label::getText).filter(t -> t != null && !t.isEmpty()).toList().toString()));
				TesterWindows.fx(() -> {
					error.getScene().getWindow().hide();
					return null;
				});
				// Gives a second message time to appear before checking that none shows.
				Thread.sleep(300);
				assertFalse(TesterWindows.fx(() -> javafx.stage.Window.getWindows().stream()
						.anyMatch(s -> s.isShowing() && s instanceof javafx.stage.Stage && "Error".equals(((javafx.stage.Stage) s).getTitle()))), "a second message");
			} finally {
				// Deletion failures are ignored; File.delete only returns false.
				files.forEach(File::delete);
			}

			// "Set Device ID" (serial 0x0042, delivered 0x0A0C) sends the id with the board's two PCB ids
			TesterWindows.click(tester, "bSetDeviceID");
			Parent ids = TesterWindows.stageRoot("change device ID");
			List<TextField> fields = TesterWindows.nodes(ids, TextField.class);
			Button set = TesterWindows.nodes(ids, Button.class).stream().filter(b -> "set device ID".equals(b.getText())).findFirst().get();
			TesterWindows.printing(false, printed -> {
				TesterWindows.fx(() -> {
					fields.get(0).setText("0x0042");
					fields.get(1).setText("0x0A0C");
					set.fire();
					((Button) ((DialogPane) ids).lookupButton(ButtonType.CANCEL)).fire();
					return null;
				});
				// Waits for exactly this frame in the printed output.
				ProgramDriver.waitFor(() -> printed.toString().contains("Out: DF 13 11 01 55 66 77 02 01 00 31 00 42 0A 0C 01 00 4D 00 4E 00 DF"));
			});
		}
	}
}
