package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.SignalStatsPanel;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Container;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ISX-3 tester opened from the Test menu: its tests run against the simulator to values
 * computed from the model R100+(R1k|C100n) and the simulator's front end; it plots the
 * temperatures of ADC2 and ADC3 over time.
 */
class MeasurementTesterTest {

	/** One step of the simulator's 14 bit ADC (full scale 0.5 V). */
	private static final double LSB = 0.5 / 8191;

	@Test
	void logLutCheckPasses() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			press(program, "Check LogLut");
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
					&& !program.controller.getPlotterWindows().lastElement().getPlotters().get(0).getSignals().isEmpty()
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

	/**
	 * The DAC compensation wizard (OffsetCompensation, compensate) takes the front end's offset
	 * away, as Offset Calibration then finds from a time-data block; after "reset Compensation" the
	 * calibration finds the offset again.
	 */
	@Test
	void dacCompensationRemovesTheOffsetTheCalibrationMeasures() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--offset", "-0.02");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			Window tester = press(program, "OffsetCompensation");
			answer("OffsetCompensation", "compensate");
			answer("Select Compensation Channel:", "BNC");
			answer("DacCompensation: INA", "OK");
			answer("DacCompensation: DDS", "OK");
			answer("Compensation Done!", "OK");
			ProgramDriver.press(tester, "Offset Calibration");
			assertEquals(0, calibratedOffset(), LSB);
			ProgramDriver.press(tester, "OffsetCompensation");
			answer("OffsetCompensation", "reset Compensation");
			ProgramDriver.press(tester, "Offset Calibration");
			assertEquals(0.02, calibratedOffset(), LSB);
		}
	}

	/** FrontEnd Test ▸ PrecisionSweep measures 100 spectra at five precisions and writes their statistics. */
	@Test
	void precisionSweepWritesTheModelsMeanSpectrum() throws Exception {
		String folder = "C:\\Users\\operator\\Desktop\\Lab Files\\Data\\20180312_GenerateSetupMethod\\10_Ohm\\fmin10.0_fmax1000000.0_steps6\\";
		File result = new File(folder + "Setting&Result_prec=2.0_true.txt");
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			press(program, "FrontEnd Test");
			answer("Select test:", "PrecisionSweep");
			// written whole: setting (5 lines), 6 rows, 6 points, with their headers
			List<String> lines = ProgramDriver.waitFor(() -> result.exists() && Files.readAllLines(result.toPath()).size() == 19 ? Files.readAllLines(result.toPath()) : null);
			List<String> points = lines.subList(lines.indexOf("Frequency(Hz), AbsMean(ohm), AbsRelSD(%), PhaseMean(degree) PhaseSD(degree)") + 1, lines.size());
			assertEquals(6, points.size());
			for (String point : points) {
				String[] v = point.split(", ");
				double f = Double.parseDouble(v[0]);
				assertEquals(modelAbs(f), Double.parseDouble(v[1]), 1e-3 * modelAbs(f), "|Z| at " + f);
				assertEquals(0, Double.parseDouble(v[2]), 1e-6, "relative SD at " + f);
			}
		} finally {
			deleteFromWorkingDirectory("C:\\Users\\operator\\");
		}
	}

	/**
	 * Continuous Test ▸ TimeData2 takes the spectra of two time-data rows in dual mode and their
	 * samples, and plots the sine amplitude the samples carry and the voltage of the spectra.
	 */
	@Test
	void timeData2PlotsTheSamplesAmplitude() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			Window tester = press(program, "Continuous Test");
			answer("Select test:", "TimeData2");
			Window dialog = TesterWindows.window("TimeDataTest7");
			List<JTextField> fields = ProgramDriver.onEdt(() -> textFields(dialog, new ArrayList<>()));
			ProgramDriver.onEdt(() -> {
				// F-DDS, Amp, Sample, RowCount
				fields.get(1).setText("0.25");
				fields.get(2).setText("2000");
				fields.get(3).setText("2");
				return null;
			});
			ProgramDriver.press(dialog, "OK");
			JToggleButton continuous = toggle(tester, "Continuous Test");
			ProgramDriver.waitFor(() -> continuous.isSelected() ? null : true);
			List<BasePlotter> plotters = program.controller.getPlotterWindows().lastElement().getPlotters();
			for (int row = 0; row < 2; row++) {
				assertEquals(0.25, plotted(plotters, "Spec - TimeData").getY()[row], 2 * LSB);
				assertEquals(0.25, plotted(plotters, "SpecU - ISX3").getY()[row], 1e-6);
			}
		}
	}

	/** Continuous Test ▸ NoiseMeasure writes the mean and deviation of |U| of 20 dual-mode spectra per pair. */
	@Test
	void noiseMeasureWritesTheMeanOfTwentySpectra() throws Exception {
		String share = "\\\\203.0.113.10\\messdaten\\IsX3v2\\2014-10-24-INA_Noise\\10k\\";
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			Window tester = press(program, "Continuous Test");
			answer("Select test:", "NoiseMeasure");
			JToggleButton continuous = toggle(tester, "Continuous Test");
			ProgramDriver.waitFor(() -> continuous.isSelected() ? null : true);
			List<String> rows = new ArrayList<>();
			for (String line : Files.readAllLines(new File(share + "mat.mat").toPath())) {
				if (!line.startsWith("%")) {
					rows.add(line);
				}
			}
			assertEquals(2, rows.size());
			for (String row : rows) {
				String[] v = row.split("\t");
				// |U| [V]: the amplitude
				assertEquals(Double.parseDouble(v[1]), Double.parseDouble(v[2]), 1e-6);
				assertEquals(0, Double.parseDouble(v[3]), 1e-9);
			}
		} finally {
			deleteFromWorkingDirectory("\\\\203.0.113.10\\");
		}
	}

	/** Eth Streaming Test opens a socket to the address of the settings and plots |Z| of the phasors streamed there. */
	@Test
	void ethStreamingTestPlotsTheStreamedSweep() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			Window tester = press(program, "Eth Streaming Test");
			// the test reads what is available as one frame: a sweep is plotted whole once each point came alone
			Signal sweep = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing() && !((PlotWindow) w).getPlotters().get(0).getSignals().isEmpty()) {
						Signal s = (Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().lastElement();
						return Arrays.stream(s.getY()).allMatch(y -> y > 0) ? s : null;
					}
				}
				return null;
			});
			ProgramDriver.press(tester, "Eth Streaming Test");
			assertEquals(51, sweep.getLength());
			for (int i = 0; i < sweep.getLength(); i++) {
				double f = sweep.getX()[i];
				assertEquals(modelAbs(f), sweep.getY()[i], 1e-3 * modelAbs(f), "|Z| at " + f);
			}
		}
	}

	/**
	 * Eth SpeedTest connects to the address the device reports, on its port 5000, and counts the
	 * pattern blocks it receives.
	 */
	@Test
	void ethSpeedTestReportsTheBytesReceived() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "5000", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.printing(false, printed -> {
				Window tester = press(program, "Eth SpeedTest");
				String report = ProgramDriver.waitFor(() -> {
					for (String line : printed.toString().split("\n")) {
						if (line.contains("B received")) {
							return line;
						}
					}
					return null;
				});
				ProgramDriver.press(tester, "Eth SpeedTest");
				assertTrue(report.matches("[0-9.]+ kB received\t[0-9]+B/s"), report);
			});
		}
	}

	/**
	 * DcBias Test (without the meter: the first port that is not a COM port) steps the DC bias from
	 * -2 V to 2 V, each step once the device reports its calibration done, and puts |U| and |I| of
	 * each step's dual-mode spectra and the |Z| over the bias into the data tree.
	 */
	@Test
	void dcBiasTestStepsTheBiasToItsResult() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--point-ms", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			press(program, "DcBias Test");
			Window ports = TesterWindows.window("Keithley Connection");
			ProgramDriver.press(ports, ProgramDriver.onEdt(() -> (String) ((JOptionPane) ProgramDriver.find(ports, c -> c instanceof JOptionPane)).getOptions()[0]));
			// half way, then the end (each wait is at most 60 s)
			ProgramDriver.waitFor(() -> treeSignal(program, "U_0.0"));
			Signal result = ProgramDriver.waitFor(() -> treeSignal(program, "1kHzAbs"));
			assertEquals(25, result.getLength());
			assertEquals(-2, result.getX()[0], 1e-9);
			assertEquals(2, result.getX()[24], 1e-9);
			Signal u = treeSignal(program, "U_2.0");
			Signal i = treeSignal(program, "I_2.0");
			assertEquals(40, u.getLength());
			for (int k = 0; k < u.getLength(); k++) {
				double f = u.getX()[k];
				assertEquals(0.5, u.getY()[k], 1e-6, "|U| at " + f);
				assertEquals(0.5 / modelAbs(f), i.getY()[k], 1e-3 * 0.5 / modelAbs(f), "|I| at " + f);
			}
		} finally {
			// the signals it saves under a Windows path, names on the desktop here
			for (File f : new File(MathDspUtils.desktopDir).listFiles((d, name) -> name.startsWith("DcBiasTest"))) {
				f.delete();
			}
		}
	}

	/**
	 * LongTime Test with the dialog's defaults (10 repeats): its first round, the full range in 51
	 * log steps, plots the SD of |Z| over the repeats and each of the ten spectra.
	 */
	@Test
	void longTimeTestPlotsItsFirstRound() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			Window tester = TesterWindows.window("ISX-3 MeasurementTester");
			int windows = program.controller.getPlotterWindows().size();
			ProgramDriver.press(tester, "LongTime Test");
			ProgramDriver.press(TesterWindows.window("Long Time Test"), "OK");
			List<BasePlotter> plotters = ProgramDriver.waitFor(() -> program.controller.getPlotterWindows().size() > windows
					&& program.controller.getPlotterWindows().get(windows).getPlotters().get(1).getSignals().size() == 10
					? program.controller.getPlotterWindows().get(windows).getPlotters() : null);
			ProgramDriver.press(tester, "LongTime Test");
			Signal sd = (Signal) plotters.get(0).getSignals().get(0);
			assertEquals(51, sd.getLength());
			for (Object spectrum : plotters.get(1).getSignals()) {
				Signal abs = (Signal) spectrum;
				assertEquals(51, abs.getLength());
				for (int k = 0; k < abs.getLength(); k++) {
					double f = abs.getX()[k];
					assertEquals(modelAbs(f), abs.getY()[k], 1e-3 * modelAbs(f), "|Z| at " + f);
					assertEquals(0, sd.getY()[k], 1e-3 * modelAbs(f), "SD at " + f);
				}
			}
		} finally {
			for (File f : new File(MathDspUtils.desktopDir).listFiles((d, name) -> name.startsWith("LongTimeTestIsx3"))) {
				f.delete();
			}
		}
	}

	/**
	 * InternalMux Test measures each mux channel's model (channel 2 its own) in the standard mode,
	 * also right after Interpolation Test (which files the model's impedance) and after PLL Test,
	 * which measures in dual mode.
	 */
	@Test
	void internalMuxTestAfterInterpolationAndPllTests() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--model", "R1k", "--model", "2=R100");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			Window tester = TesterWindows.window("ISX-3 MeasurementTester");
			ProgramDriver.press(tester, "Interpolation Test");
			FrequencySpectrum interpolated = (FrequencySpectrum) ProgramDriver.waitFor(() -> treeNode(program, "impedance[Interp]"));
			ProgramDriver.press(tester, "Interpolation Test");
			for (double abs : interpolated.getAbsoluteValues()) {
				assertEquals(1000, abs, 1e-3);
			}
			assertMuxChannels(program, tester);
			ProgramDriver.press(tester, "PLL Test");
			Window pll = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && ProgramDriver.find(w, c -> c instanceof JButton && ((JButton) c).getText().startsWith("new PLL")) != null) {
						return w;
					}
				}
				return null;
			});
			ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing() && !((PlotWindow) w).getPlotters().get(0).getSignals().isEmpty()
							&& ((Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().get(0)).getName().startsWith("SpecU-")) {
						return true;
					}
				}
				return null;
			});
			ProgramDriver.press(tester, "PLL Test");
			ProgramDriver.waitFor(() -> pll.isShowing() ? null : true);
			assertMuxChannels(program, tester);
		}
	}

	/**
	 * PLL Test's automaticMode saves a screenshot of the plots and statistics after each pass; the
	 * plots and the statistics stay in their windows.
	 */
	@Test
	void pllAutomaticModeKeepsThePlotsInTheirWindows() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--model", "R1k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			Window tester = TesterWindows.window("ISX-3 MeasurementTester");
			ProgramDriver.press(tester, "PLL Test");
			// the sweep's plots fill once the test has wired its buttons
			ProgramDriver.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof PlotWindow && w.isShowing()
					&& ((PlotWindow) w).getPlotters().size() == 3 && !((PlotWindow) w).getPlotters().get(0).getSignals().isEmpty()
					&& ((Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().get(0)).getLength() > 0));
			Window pll = TesterWindows.windowWithButton("automaticMode");
			File desktop = new File(MathDspUtils.desktopDir);
			desktop.mkdirs();
			ProgramDriver.press(pll, "automaticMode");
			try {
				ProgramDriver.waitFor(() -> desktop.list((d, name) -> name.startsWith("StufenBug\\") && name.endsWith("screen0.jpeg")).length > 0);
				ProgramDriver.waitFor(() -> Arrays.stream(Window.getWindows()).allMatch(w -> !(w instanceof PlotWindow) || !w.isShowing()
						|| ((PlotWindow) w).getPlotters().stream().allMatch(p -> p.isShowing()))
						&& Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && ProgramDriver.find(w, c -> c instanceof SignalStatsPanel && c.isShowing()) != null));
			} finally {
				ProgramDriver.press(tester, "PLL Test");
				ProgramDriver.waitFor(() -> pll.isShowing() ? null : true);
				for (File f : desktop.listFiles((d, name) -> name.startsWith("StufenBug\\"))) {
					f.delete();
				}
			}
		}
	}

	/**
	 * With the slide chip adapter 1910 at the ext port (it reports its own id after the port
	 * modules), SlideChip Precision Test finds it, runs its three series to the result and saves
	 * each setup's spectra in a folder named with its channels, then zips the protocol; SlideChip
	 * FrontEnd Test runs its resistor tests in 2-, 3- and 4-point configuration: the model R100
	 * passes as the 100 Ohm reference and fails as the others.
	 */
	@Test
	void slideChipTestsRunWithTheAdapter(@TempDir Path dir) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--mux", "6,0", "--model", "R100");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			Window tester = press(program, "SlideChip Precision Test");
			answer("Device Found : Slide Chip Adapter 1910", "OK");
			ProgramDriver.press(TesterWindows.window("Measurement Precision Test Protocol"), "Start");
			ProgramDriver.press(TesterWindows.window("Advanced Setting"), "OK");
			File chosen = dir.resolve("chosen").toFile();
			chosen.mkdirs();
			String precision = protocol("MesurementPrecision Test Result", chosen);
			assertTrue(precision.contains("Connected Slide Chip Adapter:\t01-000F-0002-0A15\n"), precision);
			assertEquals(3, precision.split("Elpased time : ").length - 1, precision);
			// the protocol folder is zipped beside it (a zip still being written does not open), with
			// each setup's spectra in a folder named with its channels
			try (ZipFile zip = ProgramDriver.waitFor(() -> {
				String[] zips = chosen.list((d, name) -> name.startsWith("MesurementPrecisionTestProtocol_") && name.endsWith(".zip"));
				try {
					return zips.length == 1 ? new ZipFile(new File(chosen, zips[0])) : null;
				} catch (ZipException e) {
					return null;
				}
			})) {
				String saved = new File(zip.getName()).getName().replace(".zip", "/");
				for (int i = 1; i <= 54; i++) {
					String setup = "setup" + i + "_(C,R,W,Ws)=(1, 1, 1, 1)/measurement_1.spec";
					assertTrue(i > 6 || zip.getEntry(saved + "AccuracyPrecisionPlot/" + setup) != null, setup);
					assertTrue(zip.getEntry(saved + "MeasurementTimePrecisionPlot/" + setup) != null, setup);
				}
			}
			ProgramDriver.press(tester, "SlideChip FrontEnd Test");
			answer("Device Found : Slide Chip Adapter 1910", "OK");
			ProgramDriver.press(TesterWindows.window("Slide ChipAdapter Test Protocol"), "2. Start Measurement Test");
			String frontEnd = protocol("frontEndTestProtocol Test Result", null);
			for (int points = 2; points <= 4; points++) {
				assertTrue(frontEnd.contains(" [" + points + " Point-configuration - resistor SNR and absolute accuracy] : Fail\n100 Ohm:"), frontEnd);
			}
			assertEquals(3, frontEnd.split("maxDev = [0-9.E-]+ %\tPass\n10k Ohm:").length - 1, frontEnd);
		}
	}

	/**
	 * Group Measurement on the channels 33-64 of a 64-channel mux at the ext port: the first two
	 * setups of the tree are the groups; the impedance, voltage and current windows show each
	 * channel of both groups (channel 34 on its model R100, the others R1k; the current U/|Z| of
	 * the setup's amplitude). A second run, on the main port, shows only its own spectra; a spectrum
	 * measured before and the first run's stay in the tree, and the I rows are named as the Z rows.
	 */
	@Test
	void groupMeasurementPlotsBothGroups() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--mux", "9:64,0",
				"--model", "R1k", "--model", "34=R100");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			for (int i = 1; i <= 2; i++) {
				ProgramDriver.press(program.window, "Create");
				ProgramDriver.typeSweep(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration")));
				int setups = i;
				ProgramDriver.waitFor(() -> program.window.getDeviceView().getData().setups().length == setups);
			}
			DataTree tree = program.window.getDeviceView().getData();
			DefaultMutableTreeNode measured = program.measureSpectrum(tree);
			Window tester = press(program, "Group Measurement");
			Window dialog = TesterWindows.window("Group Measurement");
			List<JComboBox> boxes = ProgramDriver.components(dialog, JComboBox.class);
			ProgramDriver.onEdt(() -> {
				boxes.get(0).setSelectedItem("MUX64 (Ext)");
				boxes.get(1).setSelectedIndex(1);
				return null;
			});
			ProgramDriver.press(dialog, "OK");
			List<BasePlotter> plotted = new ArrayList<>();
			for (String kind : new String[] {"Impedance", "Voltage", "Current"}) {
				PlotWindow window = (PlotWindow) TesterWindows.window(kind + " MUX64 (Ext) 33-64 (Frontpanel connector: MEC1 oder MDR40)");
				assertTrue(window.getWidth() >= 300 && window.getHeight() >= 300, window.getSize().toString());
				assertEquals(64, window.getPlotters().get(0).getSignals().size(), kind);
				plotted.add(window.getPlotters().get(0));
			}
			JToggleButton measure = toggle(tester, "Group Measurement");
			ProgramDriver.waitFor(() -> measure.isSelected() ? null : true);
			for (String group : new String[] {"setup", "setup_1"}) {
				for (int channel = 33; channel <= 64; channel++) {
					Signal z = plotted(plotted.subList(0, 1), group + " Z MUX64 (Ext) " + channel);
					assertEquals(channel == 34 ? 100 : 1000, z.getY()[0], 1e-3, group + " " + channel);
				}
				Signal i33 = plotted(plotted.subList(2, 3), group + " I MUX64 (Ext) 33");
				// the setup's 250 mV go out as 0.25 V: U/|Z| through R1k
				assertEquals(0.25 / 1000, i33.getY()[0], 1e-9, group);
				assertEquals(0.25, plotted(plotted.subList(1, 2), group + " U MUX64 (Ext) 33").getY()[0], 1e-9, group);
				assertEquals(10 * i33.getY()[0], plotted(plotted.subList(2, 3), group + " I MUX64 (Ext) 34").getY()[0], 1e-6 * i33.getY()[0]);
			}
			// a second run, on the main port, under the same setups: each window holds its own spectra only
			ProgramDriver.press(tester, "Group Measurement");
			ProgramDriver.press(TesterWindows.window("Group Measurement"), "OK");
			String[] kinds = {"Impedance", "Voltage", "Current"};
			for (int k = 0; k < 3; k++) {
				List<Object> signals = ((PlotWindow) TesterWindows.window(kinds[k] + " MAIN PORT")).getPlotters().get(0).getSignals();
				String kind = " " + "ZUI".charAt(k) + " MAIN PORT";
				assertEquals(List.of("setup" + kind, "setup_1" + kind), signals.stream().map(String::valueOf).toList());
				if (k == 0) {
					assertEquals(1000, ((Signal) signals.get(0)).getY()[0], 1e-3);
				}
			}
			ProgramDriver.waitFor(() -> measure.isSelected() ? null : true);
			ProgramDriver.waitFor(() -> measured.getRoot() == tree.rootNode ? true : null);
			DefaultMutableTreeNode setup = (DefaultMutableTreeNode) tree.rootNode.getFirstChild();
			assertEquals(1 + 3 * 32 + 3, setup.getChildCount());
			for (int c = 1; c < setup.getChildCount(); c++) {
				assertEquals("0", ((DefaultMutableTreeNode) setup.getChildAt(c)).getFirstChild().toString(), setup.getChildAt(c).toString());
			}
		}
	}

	/** Opens the tester from the Test menu and presses one of its buttons. */
	private static Window press(ProgramDriver program, String button) throws Exception {
		TesterWindows.clickMenu(program.window, "ISX3v2 Test");
		Window tester = TesterWindows.window("ISX-3 MeasurementTester");
		ProgramDriver.press(tester, button);
		return tester;
	}

	/** Runs InternalMux Test: channel 2 measures its model R100, the others R1k. */
	private static void assertMuxChannels(ProgramDriver program, Window tester) throws Exception {
		int windows = program.controller.getPlotterWindows().size();
		ProgramDriver.press(tester, "InternalMux Test");
		answer("InternalMuxTest", "OK");
		Signal channels = ProgramDriver.waitFor(() -> {
			Signal s = program.controller.getPlotterWindows().size() > windows ? plotted(program.controller.getPlotterWindows().get(windows).getPlotters(), "Signal") : null;
			return s != null && s.getLength() == 32 ? s : null;
		});
		ProgramDriver.press(tester, "InternalMux Test");
		for (int k = 0; k < 32; k++) {
			assertEquals(k == 1 ? 100 : 1000, channels.getY()[k], 0.1, "mux channel " + (k + 1));
		}
	}

	/** The offset the calibration shows in its message (and closes the message). */
	private static double calibratedOffset() throws Exception {
		String text = answer("Offset 100 / MAIN PORT: ", "OK");
		return Double.parseDouble(text.substring(text.indexOf(": ") + 2));
	}

	/** The text of a test's protocol dialog, once it shows; closes it and saves into folder (cancels saving without one). */
	private static String protocol(String title, File folder) throws Exception {
		Window dialog = TesterWindows.window(title);
		String text = ProgramDriver.onEdt(() -> ProgramDriver.components(dialog, TextArea.class).get(0).getText());
		ProgramDriver.press(dialog, "OK");
		if (folder == null) {
			ProgramDriver.press(TesterWindows.window("Save"), "Cancel");
			return text;
		}
		JFileChooser chooser = (JFileChooser) ProgramDriver.find(TesterWindows.window("Save"), c -> c instanceof JFileChooser);
		ProgramDriver.onEdt(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
			return null;
		});
		return text;
	}

	/** Presses a button of the message dialog whose message starts so, once it shows; returns the message. */
	private static String answer(String start, String button) throws Exception {
		Window dialog = ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w.isShowing() ? (JOptionPane) ProgramDriver.find(w, c -> c instanceof JOptionPane) : null;
				if (pane != null && String.valueOf(pane.getMessage()).startsWith(start)) {
					return w;
				}
			}
			return null;
		});
		String message = TesterWindows.message(dialog);
		ProgramDriver.press(dialog, button);
		ProgramDriver.waitFor(() -> dialog.isShowing() ? null : true);
		return message;
	}

	private static JToggleButton toggle(Window tester, String text) throws Exception {
		return (JToggleButton) ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && text.equals(((JToggleButton) c).getText())));
	}

	private static List<JTextField> textFields(Container c, List<JTextField> found) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JTextField) {
				found.add((JTextField) child);
			} else if (child instanceof Container) {
				textFields((Container) child, found);
			}
		}
		return found;
	}

	/** The signal with this name in the plotters, or null. */
	private static Signal plotted(List<BasePlotter> plotters, String name) {
		for (BasePlotter p : plotters) {
			// a copy: the tests add to the plot while it is read (a surface plot has no signals)
			for (Object s : p.getSignals() == null ? List.of() : new ArrayList<>(p.getSignals())) {
				if (name.equals(((Signal) s).getName())) {
					return (Signal) s;
				}
			}
		}
		return null;
	}

	/** The user object of the data tree's node with this name, or null. */
	private static Object treeNode(ProgramDriver program, String name) {
		for (Object n : Collections.list(program.window.getDeviceView().getData().rootNode.depthFirstEnumeration())) {
			Object o = ((DefaultMutableTreeNode) n).getUserObject();
			if (o != null && name.equals(o.toString())) {
				return o;
			}
		}
		return null;
	}

	/** The signal with this name in the program's data tree, or null. */
	private static Signal treeSignal(ProgramDriver program, String name) {
		for (Object n : Collections.list(program.window.getDeviceView().getData().rootNode.depthFirstEnumeration())) {
			Object o = ((DefaultMutableTreeNode) n).getUserObject();
			if (o instanceof Signal && name.equals(((Signal) o).getName())) {
				return (Signal) o;
			}
		}
		return null;
	}

	/** |Z| of the simulator's default model R100+(R1k|C100n). */
	private static double modelAbs(double f) {
		double w = 2 * Math.PI * f;
		double d = 1 + Math.pow(w * 1e3 * 100e-9, 2);
		return Math.hypot(100 + 1e3 / d, 1e3 * w * 1e3 * 100e-9 / d);
	}

	/** Deletes what the tests wrote under a Windows path, which is a name in the working directory here. */
	private static void deleteFromWorkingDirectory(String prefix) {
		File[] written = new File(".").listFiles((d, name) -> name.startsWith(prefix));
		for (File f : written) {
			f.delete();
		}
	}

	/**
	 * After a measurement, with one of its spectra selected in the tree, Statistics, Continuous
	 * Test ▸ ImpedanceTest and Kinetic Monitor (each option) run on the spectrum's setup; FrontEnd
	 * Sweep fills the seven plot windows it opens and leaves the tree's setup and spectrum in place;
	 * FrontEnd DDS Test saves its statistics; BFM Measurement writes each run's photodiode values.
	 */
	@Test
	void testsRunOnTheSetupOfTheSelectedResult(@TempDir Path dir) throws Exception {
		long start = System.currentTimeMillis();
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--model", "R1k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			ProgramDriver.typeSweep(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration")));
			DefaultMutableTreeNode spectrum = program.measureSpectrum(tree);
			DefaultMutableTreeNode setup = (DefaultMutableTreeNode) tree.rootNode.getFirstChild();
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(new TreePath(spectrum.getPath()));
				return null;
			});
			Window tester = press(program, "Statistics");
			answer("Save Results?", "No");
			List<BasePlotter> statistics = program.controller.getPlotterWindows().lastElement().getPlotters();
			assertEquals(1000, plotted(statistics, "FrontEndTest - ABS").getY()[0], 1e-3);
			assertTrue(Collections.list(setup.depthFirstEnumeration()).stream()
					.anyMatch(n -> String.valueOf(((DefaultMutableTreeNode) n).getUserObject()).contains("StatRes_9")), "the spectra go to the setup");

			ProgramDriver.press(tester, "Continuous Test");
			answer("Select test:", "ImpedanceTest");
			ProgramDriver.press(panelDialog(), "Yes");
			List<BasePlotter> impedance = ProgramDriver.waitFor(() -> {
				List<BasePlotter> p = program.controller.getPlotterWindows().lastElement().getPlotters();
				return p.size() == 3 && p.get(1).getSignals().size() > 1 ? p : null;
			});
			ProgramDriver.press(tester, "Continuous Test");
			assertEquals(1000, ((Signal) impedance.get(0).getSignals().get(0)).getY()[0], 1e-3);
			assertEquals(0, ((Signal) impedance.get(1).getSignals().get(1)).getY()[0], 1e-3);
			assertEquals(0, ((Signal) impedance.get(2).getSignals().get(1)).getY()[0], 1e-3);

			// abs [Ohm], then the difference to the first spectrum [%]
			for (int option : new int[] {1, 0}) {
				List<Throwable> thrown = recordUncaught();
				ProgramDriver.press(tester, "Kinetic Monitor");
				Window options = TesterWindows.optionDialog(m -> "Options".equals(m));
				ProgramDriver.onEdt(() -> {
					((JComboBox<?>) ProgramDriver.find(options, c -> c instanceof JComboBox)).setSelectedIndex(option);
					return null;
				});
				ProgramDriver.press(options, "OK");
				SurfacePlot surface = stopSurface(tester, "Kinetic Monitor", "KineticMonitor", thrown,
						p -> p.getCaption().contains(option == 1 ? "abs" : "difference") && p.data.getRowCount() > 3);
				// a row per spectrum over time, a column per frequency of the setup
				assertEquals(5, surface.data.columnCount());
				for (int row = 1; row < surface.data.getRowCount(); row++) {
					assertTrue(row == 1 || surface.data.getValue(row, 0) >= surface.data.getValue(row - 1, 0), "time at row " + row);
					assertEquals(option == 1 ? 1000 : 0, surface.data.getValue(row, 1), 1e-3);
				}
			}

			ProgramDriver.press(tester, "FrontEnd Sweep");
			Window sweep = ProgramDriver.waitFor(() -> ProgramDriver.dialog("ChannelSelection"));
			ProgramDriver.onEdt(() -> {
				String[] v = {"3", "0.1", "1k", "500", "4000", "3"};
				for (int i = 0; i < v.length; i++) {
					textFields(sweep, new ArrayList<>()).get(i).setText(v[i]);
				}
				((JComboBox<?>) ProgramDriver.find(sweep, c -> c instanceof JComboBox)).setSelectedItem("LOAD1");
				return null;
			});
			int windows = program.controller.getPlotterWindows().size();
			ProgramDriver.press(sweep, "OK");
			ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("FrontEndSweep")));
			ProgramDriver.press(tester, "FrontEnd Sweep");
			assertEquals(windows + 7, program.controller.getPlotterWindows().size());
			String[] captions = {"AbsMean", "AbsRelSD", "AbsSD", "PhaseMean", "PhaseSD", "RealMean", "RealSD"};
			for (int i = 0; i < captions.length; i++) {
				BasePlotter p = program.controller.getPlotterWindows().get(windows + i).getPlotters().get(0);
				assertTrue(p.getCaption().startsWith(captions[i] + " "), p.getCaption());
				assertEquals(i == 0 || i == 5 ? 1000 : 0, ((Signal) p.getSignals().get(0)).getY()[0], 1e-3, captions[i]);
			}
			assertTrue(setup.getParent() == tree.rootNode && spectrum.getRoot() == tree.rootNode, "the user's setup and spectrum stay");

			File saved = dir.resolve("dds.statRes").toFile();
			ProgramDriver.press(tester, "FrontEnd DDS Test");
			ProgramDriver.press(ProgramDriver.waitFor(() -> ProgramDriver.dialog("ChannelSelection")), "OK");
			ProgramDriver.press(TesterWindows.optionDialog(m -> m instanceof JTextArea), "OK");
			answer("Save Results?", "Yes");
			JFileChooser chooser = (JFileChooser) ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					java.awt.Component c = w.isShowing() ? ProgramDriver.find(w, x -> x instanceof JFileChooser) : null;
					if (c != null) {
						return c;
					}
				}
				return null;
			});
			ProgramDriver.onEdt(() -> {
				chooser.setSelectedFile(saved);
				chooser.approveSelection();
				return null;
			});
			List<String> rows = ProgramDriver.waitFor(() -> saved.exists() ? Files.readAllLines(saved.toPath()) : null);
			// one frequency; the last column holds the spectrum count and the amplitude (row 3)
			String[] first = rows.get(4).split("\t");
			assertEquals(1000, Double.parseDouble(first[1]), 1e-3);
			assertEquals(10, Double.parseDouble(first[13]));
			assertEquals(0.02, Double.parseDouble(rows.get(7).split("\t")[13]));

			ProgramDriver.press(tester, "BFM Measurement");
			Window bfm = ProgramDriver.waitFor(() -> ProgramDriver.dialog("BFM"));
			ProgramDriver.press(bfm, "start");
			File desktop = new File(MathDspUtils.desktopDir);
			File pd1 = ProgramDriver.waitFor(() -> {
				File[] f = desktop.listFiles((d, name) -> name.startsWith("BFM\\") && name.endsWith("\\pd1.mat") && new File(d, name).lastModified() > start - 1000);
				return f != null && f.length > 0 ? f[0] : null;
			});
			ProgramDriver.press(bfm, "stop");
			Signal pd = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					Signal s = w instanceof PlotWindow ? plotted(((PlotWindow) w).getPlotters(), "PD1") : null;
					if (s != null) {
						return s;
					}
				}
				return null;
			});
			// run 0: its number, the times and the values of the photodiode, three samples each
			List<String> mat = new ArrayList<>();
			for (String line : ProgramDriver.waitFor(() -> Files.readAllLines(pd1.toPath()).size() == 7 ? Files.readAllLines(pd1.toPath()) : null)) {
				if (!line.startsWith("%")) {
					mat.add(line);
				}
			}
			assertEquals(Arrays.asList("0.0\t0.0\t0.0", join(pd.getX()), join(pd.getY())), mat);
		} finally {
			File[] written = new File(MathDspUtils.desktopDir).listFiles((d, name) -> name.startsWith("BFM\\"));
			for (File f : written == null ? new File[0] : written) {
				f.delete();
			}
		}
	}

	/**
	 * Drift Test grows its frequency x time surface by a row per cycle and plots the offsets the
	 * device reads in real value mode: the front end's DC level with the DC bias set (0.02 V + 0.5
	 * V). FrequencyList Check then compares the device's frequency lists with its setups' (the
	 * first of its 1000 sweeps).
	 */
	@Test
	void driftTestAndFrequencyListCheck() throws Exception {
		PrintStream console = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--model", "R1k", "--offset", "0.02");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// plot windows of the tests before (DcBias Test's has offsets too)
			List<Window> earlier = Arrays.asList(Window.getWindows());
			List<Throwable> thrown = recordUncaught();
			Window tester = press(program, "Drift Test");
			Window settings = panelDialog();
			ProgramDriver.onEdt(() -> {
				// DcBias [V], Intervall [min], SpecMeanCount
				textFields(settings, new ArrayList<>()).get(0).setText("0.5");
				textFields(settings, new ArrayList<>()).get(1).setText("0.01");
				((JSpinner) ProgramDriver.find(settings, c -> c instanceof JSpinner)).setValue(5);
				return null;
			});
			ProgramDriver.press(settings, "Yes");
			SurfacePlot surface = stopSurface(tester, "Drift Test", "DriftTest", thrown, p -> p.data.getRowCount() > 2);
			// 40 frequencies, |Z| of the model in each row after the first
			assertEquals(41, surface.data.columnCount());
			assertTrue(surface.data.getValue(2, 0) > surface.data.getValue(1, 0));
			assertEquals(1000, surface.data.getValue(2, 40), 1e-3);
			for (String offset : new String[] {"OffsetA", "OffsetB"}) {
				Signal s = ProgramDriver.waitFor(() -> {
					for (Window w : Window.getWindows()) {
						Signal found = w instanceof PlotWindow && !earlier.contains(w) && w != surface.getTopLevelAncestor() ? plotted(((PlotWindow) w).getPlotters(), offset) : null;
						if (found != null) {
							return found;
						}
					}
					return null;
				});
				assertTrue(s.getLength() >= 2);
				for (double y : s.getY()) {
					assertEquals(0.52, y, 1e-6, offset);
				}
			}

			System.setErr(new PrintStream(printed, true));
			ProgramDriver.press(tester, "FrequencyList Check");
			ProgramDriver.waitFor(() -> program.controller.getProgressBar().getValue() >= 2);
			assertEquals("", printed.toString().replaceAll("(?m)^(?!Freq Err).*\\R?", ""));
		} finally {
			System.setErr(console);
			File[] written = new File(MathDspUtils.desktopDir).listFiles((d, name) -> name.startsWith("DriftTest\\"));
			for (File f : written == null ? new File[0] : written) {
				f.delete();
			}
		}
	}

	/** Collects what threads (the event thread's paints) throw from now on, until stopSurface. */
	private static List<Throwable> recordUncaught() {
		List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		return thrown;
	}

	/**
	 * Once a shown surface plot matches, releases the test's toggle, waits for its thread to end
	 * and draws the plot (which throws if its grid is not whole); returns the plot. Nothing may
	 * have been thrown while it grew.
	 */
	private static SurfacePlot stopSurface(Window tester, String toggle, String thread, List<Throwable> thrown, Predicate<SurfacePlot> match) throws Exception {
		SurfacePlot surface = ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				SurfacePlot p = w.isShowing() ? (SurfacePlot) ProgramDriver.find(w, c -> c instanceof SurfacePlot) : null;
				if (p != null && match.test(p)) {
					return p;
				}
			}
			return null;
		});
		ProgramDriver.press(tester, toggle);
		ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(thread)));
		ProgramDriver.onEdt(() -> {
			surface.paint(new BufferedImage(surface.getWidth(), surface.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
			return null;
		});
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("[]", thrown.toString());
		return surface;
	}

	/** The dialog of an option pane that shows a panel of inputs. */
	private static Window panelDialog() throws Exception {
		return TesterWindows.optionDialog(m -> m instanceof JPanel);
	}

	private static String join(double[] values) {
		StringBuilder sb = new StringBuilder();
		for (double v : values) {
			sb.append(sb.length() == 0 ? "" : "\t").append(v);
		}
		return sb.toString();
	}
}
