package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.ImpedanceModel;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EpiX tester opened from the Test menu checks the log LUT of the stack's ISX-3 (commands
 * forwarded through the base unit) against log2 over the simulator's answers, runs the EFP noise
 * test over the recording the device writes, its EIS test and its AC amp compensation; the EpiX
 * without the stack's ISX-3 plots its sensors' temperatures and offers the multiplexing dialog.
 */
class EpiXTesterTest {

	@Test
	void logLutCheckPasses() throws Exception {
		// EpiX base unit: extra id 42 gives two MEA stacks, ids 47.. the ISX-3 of the stack
		StringBuilder id = new StringBuilder("01-0033-0100-0A11-02");
		// Each of the 53 fields is a four-digit hex group; for example i = 47 appends "-000B" and
		// i = 50 appends "-0059".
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
			// The first PlotWindow showing is taken as the test's plot.
			PlotWindow plot = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing()) {
						return (PlotWindow) w;
					}
				}
				return null;
			});
			// The median signal is added to the plot later, so the test waits until it appears by
			// name.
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
			// There are 60 points, each within 20 % of the thermal noise. With 4000 selected the
			// bandwidth is 2000 Hz, so the noise is about 1.81e-6 V.
			assertEquals(60, median.getLength());
			for (int i = 0; i < 60; i++) {
				assertEquals(noise, median.getYAt(i), 0.2 * noise);
			}
		}
	}

	@Test
	void hybridAmpEisTestMeasuresUntilStopped(@TempDir Path share) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epix", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// Results are saved into the temporary folder, not the program's default folder.
			program.controller.getSaveDirectories()[0] = share.toString() + File.separator;
			TesterWindows.clickMenu(program.window, "Epix_Tester");
			ProgramDriver.press(TesterWindows.window("EpiX Tester"), "HybridAmp EIS Test");
			ProgramDriver.press(TesterWindows.window("EIS Test"), "Start Test");
			DataTree tree = program.window.getDeviceView().getData();
			// The first FrequencySpectrum found depth-first in the device's data tree is taken as
			// the test's result.
			FrequencySpectrum spectrum = ProgramDriver.waitFor(() -> {
				for (Object node : Collections.list(tree.rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) node).getUserObject() instanceof FrequencySpectrum) {
						return (FrequencySpectrum) ((DefaultMutableTreeNode) node).getUserObject();
					}
				}
				return null;
			});
			// the test's sweep, 1 kHz .. 10 kHz in 11 linear steps, of the simulator's model
			ImpedanceModel model = new ImpedanceModel("R100+(R1k|C100n)");
			assertEquals(11, spectrum.getFrequencies().length);
			for (int i = 0; i < 11; i++) {
				double f = spectrum.getFrequencies()[i];
				// Step i is at 1000 + 900 * i Hz, so i = 10 gives 10 kHz; the tolerance is
				// relative to the frequency.
				assertEquals(1e3 + 900 * i, f, 1e-6 * f);
				double[] z = model.impedance(f);
				// Real and imaginary parts share a tolerance of 1e-4 of |Z|, so a near-zero part
				// is not held to a tighter bound.
				assertEquals(z[0], spectrum.getReal()[i], 1e-4 * Math.hypot(z[0], z[1]));
				assertEquals(z[1], spectrum.getImag()[i], 1e-4 * Math.hypot(z[0], z[1]));
			}
			// "Measure" stops the run, and the test ends
			JToggleButton measure = program.window.getDeviceView().getToggleButton();
			ProgramDriver.onEdt(() -> {
				measure.doClick();
				return null;
			});
			// The run counts as ended once no "EIS_Modus_Tests" thread is left.
			ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("EIS_Modus_Tests")));
		}
	}

	@Test
	void acAmpCompensationFitsGainAndOffset() throws Exception {
		// the test chip: 10k between Ext1 and Ext2
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epix", "--port", "0", "--search-port", "0", "--model", "R10k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Epix_Tester");
			ProgramDriver.press(TesterWindows.window("EpiX Tester"), "Compensate AC Amp");
			ProgramDriver.press(TesterWindows.window("Attention"), "OK");
			// the seven amplitudes are measured and fitted; Cancel keeps the device's values
			Window result = TesterWindows.window("SetParams");
			// The message itself is the failure text, so a mismatch shows what was set.
			assertTrue(TesterWindows.message(result).matches("Set: Gain: \\S+ +Offset: \\S+"), TesterWindows.message(result));
			ProgramDriver.press(result, "Cancel");
		}
	}

	@Test
	void temperatureAndMultiplexingOpenForTheEpiXWithoutStack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "phenocor", "--port", "0", "--search-port", "0",
				"--temperature", "31.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Temperature");
			Window streaming = TesterWindows.window("Temperature Streaming");
			ProgramDriver.press(streaming, "start");
			// the first reading of each of the 22 sensors, in the plot window the start opens
			List<?> signals = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing()) {
						List<?> s = ((PlotWindow) w).getPlotters().get(0).getSignals();
						return s.size() == 22 && ((Signal) s.get(21)).getLength() > 0 ? s : null;
					}
				}
				return null;
			});
			// Streaming is stopped before the values are checked, so no reading is added
			// meanwhile.
			ProgramDriver.press(streaming, "stop");
			for (int i = 0; i < signals.size(); i++) {
				assertEquals(31.5, ((Signal) signals.get(i)).getYAt(0), 1e-9, ((Signal) signals.get(i)).getName());
				// the window saves each signal as "<working folder>\DataTempSignal<i>.sig"
				new File(new File("").getAbsolutePath() + "\\DataTempSignal" + i + ".sig").deleteOnExit();
			}
			TesterWindows.clickMenu(program.window, "Multiplexing");
			// The check passes as long as the Multiplexing window appears.
			TesterWindows.window("Multiplexing");
		}
	}

	@Test
	void eisModeTestEndsWithItsResult(@TempDir Path save) throws Exception {
		// every channel 12k, 20 % from the tests' 10k reference, but channel 3 (P08 in Slot1) 417 Ohm;
		// 4 ms a point: at 1 ms, 64 channels stream faster than the tree takes them with two cores
		// busy, and the streamer never gets past collecting to its stop
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "phenocor", "--port", "0", "--search-port", "0",
				"--model", "R12k", "--model", "3=R417", "--point-ms", "4");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			program.controller.getSaveDirectories()[0] = save.toString() + File.separator;
			TesterWindows.clickMenu(program.window, "Epix_Tester");
			// The report lines asserted on below are read from printed inside this block.
			TesterWindows.printing(false, printed -> {
				eisModeTest("EIS Modus Test1 singleFrequency");
				// Slot1 and Slot3: 64 channels, five spectra each
				Window slots = TesterWindows.window("Check channel Z");
				ProgramDriver.onEdt(() -> {
					// Every box other than Slot1 and Slot3 is cleared, which gives the 64 channels
					// expected below.
					for (JCheckBox box : ProgramDriver.components(slots, JCheckBox.class)) {
						box.setSelected("Slot1".equals(box.getText()) || "Slot3".equals(box.getText()));
					}
					return null;
				});
				ProgramDriver.press(slots, "OK");
				// the test ends by itself, its measurement stops, and it plots |Z| of each spectrum
				// relative to the 10k reference in percent, at 10 kHz; P08 alone fails (over 50 %)
				List<?> signals = eisModeResult(program, 1 + 64 * 5);
				// Signal 0 is the limit and is skipped. 12k gives |12000 - 10000| / 10000 * 100 =
				// 20 %, and 417 gives 95.83 %.
				for (Object s : signals.subList(1, signals.size())) {
					double z = ((Signal) s).getName().contains("_P08_") ? 417 : 12e3;
					assertEquals(Math.abs(z - 1e4) / 1e4 * 100, ((Signal) s).getYAt(0), 1e-2);
				}
				// its report per slot names the failing channels
				assertTrue(printed.toString().contains("Slot1 failed: P08, " + System.lineSeparator()), printed.toString());
				assertTrue(printed.toString().contains("Slot3 failed: " + System.lineSeparator()), printed.toString());
			});
			// Test2b: six channels, each in a sweep of its own (1 kHz .. 25 kHz) of five repeats,
			// against its own reference; W12 and V12 are 2 MOhm and 100 kOhm
			eisModeTest("EIS Modus Test2b");
			// The expected count is one limit plus six channels of five repeats, 1 + 6 * 5 = 31.
			List<?> signals = eisModeResult(program, 1 + 6 * 5);
			String[] channels = {"S10", "U08", "V11", "S06", "W12", "V12"};
			for (int i = 0; i < 30; i++) {
				Signal s = (Signal) signals.get(1 + i);
				// i / 5 picks the channel and i % 5 the repeat, so i = 7 is "U08_2".
				assertEquals("EIS_Modus_2b" + channels[i / 5] + "_" + i % 5, s.getName());
				assertEquals(26, s.getLength());
				// Values are checked only for i >= 20, that is W12 and V12. k = 25 is 1000 + 960 *
				// 25 = 25 kHz. 12k against 2 MOhm gives 99.4 % and against 100 kOhm 88 %.
				for (int k = 0; i >= 20 && k < 26; k++) {
					double r = i < 25 ? 2e6 : 1e5;
					assertEquals(1000 + 960 * k, s.getX()[k], 1e-6);
					assertEquals(Math.abs(12e3 - r) / r * 100, s.getYAt(k), 1e-4);
				}
			}
		}
	}

	/** Opens the EpiX tester's EIS Mode Test and presses one of its tests. */
	private static void eisModeTest(String test) throws Exception {
		ProgramDriver.press(TesterWindows.window("EpiX Tester"), "EIS Mode Test");
		// The options window is found by the button of the test, not by a title.
		Window options = TesterWindows.windowWithButton(test);
		ProgramDriver.press(options, test);
	}

	/**
	 * Waits until the EIS Mode Test has ended by itself and released Measure, and returns the
	 * signals of its plot of |Z| relative to the reference (the limit, then each spectrum).
	 */
	private static List<?> eisModeResult(ProgramDriver program, int count) throws Exception {
		// The order matters: thread gone, then Measure released, then the plot with all count
		// signals. Without the count check a partly filled plot would be returned.
		ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("EIS_Modus_Tests")));
		JToggleButton measure = program.window.getDeviceView().getToggleButton();
		ProgramDriver.waitFor(() -> !measure.isSelected());
		return ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof PlotWindow && w.isShowing() && "absRelDiff in Impedance".equals(((PlotWindow) w).getTitle())
						&& ((PlotWindow) w).getPlotters().get(0).getSignals().size() == count) {
					return ((PlotWindow) w).getPlotters().get(0).getSignals();
				}
			}
			return null;
		});
	}
}
