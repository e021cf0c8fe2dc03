package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.hardware.tester.DeviceTester;
import de.dalrero.mathdsp.mathdsp.datatypes.CurrentExcitationSettingFactory;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EIT tester opened from the Test menu writes a MAC address and shows it again as the
 * simulator reads it back, and gets the battery status. The tester connects a link of its own: releasing its connect button
 * leaves the program's link answering. The tester's own start measures the precision test, a
 * measurement and the front-end protocol. The program's EIT windows with the channel selection
 * (nEIT Measurement, the setup dialog's Channels tab) run their channels and fill their gains.
 */
class EitDeviceTesterTest {

	@Test
	void macAddressIsReadBack() throws Exception {
		// the EIT system of two front ends with the battery extension (extra id 0001)
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0001-008D-00BA-0098-00BA-0098", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "EIT Test");
			Window tester = TesterWindows.window("AcmetecEitDeviceTester");
			// the tester's own connect: the IP dialog, prefilled from the program's settings
			ProgramDriver.press(tester, "connect");
			ProgramDriver.press(TesterWindows.window("IP address and port"), "OK");
			ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof javax.swing.JButton && "Set Mac Address".equals(((javax.swing.JButton) c).getText()) && c.isEnabled()));
			ProgramDriver.press(tester, "Set Mac Address");
			Window dialog = TesterWindows.window("MacAddress");
			String[] mac = {"1A", "2B", "3C", "4D", "5E", "6F"};
			ProgramDriver.onEdt(() -> {
				List<JTextField> fields = fields(dialog);
				for (int i = 0; i < 6; i++) {
					fields.get(i).setText(mac[i]);
				}
				return null;
			});
			ProgramDriver.press(dialog, "OK");
			ProgramDriver.waitFor(() -> !dialog.isShowing());
			ProgramDriver.press(tester, "Set Mac Address");
			Window again = TesterWindows.window("MacAddress");
			List<String> shown = ProgramDriver.onEdt(() -> {
				List<String> texts = new ArrayList<>();
				for (JTextField f : fields(again)) {
					texts.add(f.getText());
				}
				return texts;
			});
			ProgramDriver.press(again, "Cancel");
			assertEquals(List.of(mac), shown);
			// "Battery Status" > "Get Battery Status" prints the status the device reports
			ProgramDriver.press(tester, "Battery Status");
			Window battery = TesterWindows.windowWithButton("Get Battery Status");
			TesterWindows.printing(false, printed -> {
				ProgramDriver.press(battery, "Get Battery Status");
				ProgramDriver.waitFor(() -> printed.toString().contains("Charging:\t\tfalse\nInternal PS:\tfalse\nMeasure On Bat:\tfalse\nRem. Cap.:\t\t100\n"));
			});
			ProgramDriver.press(tester, "connect");
			ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof javax.swing.JButton && "Set Mac Address".equals(((javax.swing.JButton) c).getText()) && !c.isEnabled()));
			assertTrue(program.controller.getCommLink().sendCommand(CommandFactory.connect()));
		}
	}

	/**
	 * The precision test of the tester's own start (with its test buttons) measures the adjacent
	 * pattern on electrodes 1 to 16 of the simulated ring phantom twice; the simulator computes the
	 * same frame each time, so each of the 16 x 13 voltage differences has a relative standard
	 * deviation of 0 at the tester's 100 kHz.
	 */
	@Test
	void precisionTestOfTheSimulatedPhantom() throws Exception {
		// one front end: the 16 channels the tester's own device counts
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> {
				ProgramDriver.press(tester, "Precision Test");
				Window result = TesterWindows.window("Precision Test (2 frames)");
				String message = TesterWindows.message(result);
				ProgramDriver.press(result, "OK");
				Signal relStd = plotted(null, 0);
				assertEquals(208, relStd.getLength());
				assertEquals(0.0, relStd.getMaxY());
				// frequency (the device's sampling of 100 kHz), rel. SD max and mean (%)
				String[] row = message.split("\n")[1].split("\t");
				assertEquals(1e5, Double.parseDouble(row[0]), 1.0, message);
				assertEquals(List.of("0.0000", "0.0000"), List.of(row[1], row[2]), message);
			});
		}
	}

	/**
	 * The tester's Measurement (one frame, 100 kHz, 5 mA into electrodes 1 and 2 of the ring of two
	 * 1 kOhm links) plots the raw voltages (+-0.25 x 1 kOhm x 5 mA) and their difference; "read
	 * Measurement" then lists the row the simulated device measured. The Front-End Test Protocol
	 * (its first pair, then test 2) reports the readings at the injecting channels against the
	 * +-0.5 V of its test piece: the ring of the simulator is no such piece, so it fails by 50 %.
	 */
	@Test
	void measurementAndFrontEndTestPlotTheirFrames() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--model", "R1k", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> {
				ProgramDriver.press(tester, "Measurement");
				Window setup = TesterWindows.window("Measurement configuration for Monitoring");
				ProgramDriver.press(setup, "auto save"); // no run folder in the working directory
				ProgramDriver.press(setup, "measure");
				assertEquals(2.5, plotted("Difference Plotter", 0).getMaxY(), 1e-5);
				assertEquals(1.25, plotted("Raw voltages over time", 0).getMaxY(), 1e-5);
				TesterWindows.printing(false, printed -> {
					ProgramDriver.press(tester, "read Measurement");
					// excitation and sampling frequency, current, samples, row
					ProgramDriver.waitFor(() -> printed.toString().contains("100000.0\t479166.65625\t0.004999999888241291\t41000.0\t0.0\n"));
				});

				ProgramDriver.press(tester, "Front-End Test Protocol");
				ProgramDriver.press(TesterWindows.window("Front-End Test 1 : Measurement test using 1k Ohm resistor"), "OK");
				Window next = ProgramDriver.waitFor(() -> {
					Dialog d = ProgramDriver.dialog("Front-End Test 1 : Measurement test using 1k Ohm resistor");
					return d != null && ((JOptionPane) ProgramDriver.find(d, c -> c instanceof JOptionPane)).getMessage().toString().contains("Channel 3") ? d : null;
				});
				ProgramDriver.press(next, "Cancel");
				ProgramDriver.press(TesterWindows.window("Front-End Test 2"), "OK");
				Window report = TesterWindows.window("frontEndTestProtocol Test Result");
				String text = ProgramDriver.onEdt(() -> ((TextArea) ProgramDriver.find(report, c -> c instanceof TextArea)).getText());
				ProgramDriver.press(report, "OK");
				ProgramDriver.press(TesterWindows.window("Save"), "Cancel");
				assertTrue(text.startsWith(" ====== Fail ====== "), text);
				assertTrue(text.contains("(1,20) Fail : |Vp - 0.5|/0.5 = 50.000 %, |Vm + 0.5|/0.5 = 50.000 %"), text);
				assertEquals(0.0, plotted("FrontEnd-Test 1", 0).getMaxY());
			});
		}
	}

	/**
	 * "Measurement using generate-setup parameters" measures with the values last entered in the
	 * Measurement dialog: one frame of 2 mA into electrodes 1 and 3 of the ring of 1 kOhm links, whose
	 * channels 1 to 3 read 1/3, 0 and -1/3 of 1 kOhm x 2 mA, goes into the data list as "eit1".
	 */
	@Test
	void generateSetupMeasurementUsesTheDialogsValues() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--model", "R1k", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> {
				ProgramDriver.press(tester, "Measurement");
				Window setup = TesterWindows.window("Measurement configuration for Monitoring");
				ProgramDriver.onEdt(() -> {
					fields(setup).stream().filter(f -> "5 m".equals(f.getText())).findFirst().get().setText("2 m");
					ProgramDriver.components(setup, JComboBox.class).stream().filter(c -> Integer.valueOf(2).equals(c.getSelectedItem())).findFirst().get().setSelectedItem(3);
					return null;
				});
				ProgramDriver.press(setup, "auto save");
				ProgramDriver.press(setup, "measure");
				plotted("Difference Plotter", 0);
				ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && "Measurement".equals(((JToggleButton) c).getText()) && !((JToggleButton) c).isSelected()));
				ProgramDriver.press(tester, "Measurement using generate-setup parameters");
				JList<?> list = (JList<?>) ProgramDriver.find(tester, c -> c instanceof JList);
				EitData frame = (EitData) ProgramDriver.waitFor(() -> list.getModel().getSize() > 0 ? list.getModel().getElementAt(0) : null);
				assertEquals(1, frame.getSpecs().length, "one injection");
				double[] expected = {1 / 3.0, 0, -1 / 3.0, 0};
				for (int channel = 0; channel < expected.length; channel++) {
					assertEquals(expected[channel] * 1e3 * 2e-3, frame.getSpec(0, channel).phasors[0].getReal(), 1e-4, "channel " + (channel + 1));
				}
				// the frame is listed under its name, a double-click on its row shows it in a window of that name, and
				// "Save Data" writes it
				assertEquals("eit1", frame.toString());
				Rectangle row = ProgramDriver.onEdt(() -> list.getCellBounds(0, 0));
				SwingUtilities.invokeLater(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						InputEvent.BUTTON1_MASK, row.x + 5, row.y + row.height / 2, 2, false, MouseEvent.BUTTON1)));
				TesterWindows.window("eit1");
				ProgramDriver.onEdt(() -> {
					list.setSelectedIndex(0);
					return null;
				});
				ProgramDriver.press(tester, "Save Data");
				JFileChooser chooser = (JFileChooser) ProgramDriver.find(TesterWindows.window("Save"), c -> c instanceof JFileChooser);
				File saved = new File(System.getProperty("java.io.tmpdir"), "eit" + System.nanoTime() + ".eit");
				saved.deleteOnExit();
				ProgramDriver.onEdt(() -> {
					chooser.setSelectedFile(saved);
					chooser.approveSelection();
					return null;
				});
				assertEquals("eit1", ProgramDriver.waitFor(() -> saved.length() > 0 ? Files.readAllLines(saved.toPath()).get(2) : null));
			});
		}
	}

	/**
	 * "SineFitTest - ALU" prints the fit of its test sine (0.5 at 2 kHz) and has the device measure
	 * the same row (2 kHz, 100 kHz, 10 mA, 101 samples); the link outlives the device's frame: "read
	 * Measurement" lists that row.
	 */
	@Test
	void sineFitTestRunsToItsResult() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> {
				TesterWindows.printing(false, printed -> {
					ProgramDriver.press(tester, "SineFitTest - ALU");
					ProgramDriver.waitFor(() -> printed.toString().contains("0.4999918926404693+1.1851486705052322E-7i"));
					ProgramDriver.press(tester, "read Measurement");
					ProgramDriver.waitFor(() -> printed.toString().contains("2000.0\t100000.0\t0.009999999776482582\t101.0\t0.0\n"));
				});
			});
		}
	}

	/**
	 * Extra > nEIT Measurement: the "Channel Sel" tab holds the current excitation table (filled with
	 * the adjacent pattern of the 32 electrodes); cleared and given the one pair 1 -> 3, a run of 1 s
	 * at 100 frames/s with gain 10 measures the 100 + 49 frames of that pair and ends. The simulated
	 * ring then spans electrodes 1 to 3 (1 kOhm links): differential (skip 0), channels 1 and 2 read
	 * 1/3, channel 3 -2/3 of 1 kOhm x the current typed (100 mA). A double-click on the measured setup
	 * opens it again with the amplitude typed.
	 */
	@Test
	void neitMeasurementRunsTheSelectedChannels() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "eit", "--model", "R1k", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "nEIT Measurement");
			Window dialog = TesterWindows.window("nEIT measurement");
			Button start = (Button) TesterWindows.node(dialog, "btnStart");
			TableView<?> table = (TableView<?>) TesterWindows.node(dialog, "tableViewCurExcSet");
			assertEquals(32, (int) TesterWindows.fx(() -> table.getItems().size()));
			TesterWindows.fx(() -> {
				TabPane tabs = (TabPane) start.getScene().lookup(".tab-pane");
				Tab channels = tabs.getTabs().stream().filter(t -> "Channel Sel".equals(t.getText())).findFirst().get();
				assertSame(table, channels.getContent().lookup("#tableViewCurExcSet"));
				tabs.getSelectionModel().select(channels);
				return null;
			});
			TesterWindows.fire(dialog, "btnClear");
			TesterWindows.fx(() -> {
				((ComboBox<?>) start.getScene().lookup("#comBoxInjMinus")).getSelectionModel().select(2); // 1 -> 3
				((TextField) start.getScene().lookup("#tfAmplitude")).setText("100");
				((TextField) start.getScene().lookup("#tfDataRate")).setText("100");
				((TextField) start.getScene().lookup("#tfTime")).setText("1");
				((ComboBox<?>) start.getScene().lookup("#comBoxTimeUnit")).getSelectionModel().select(0); // s
				((ComboBox<?>) start.getScene().lookup("#comBoxGain")).getSelectionModel().select(1); // 10
				return null;
			});
			TesterWindows.fire(dialog, "btnAdd");
			assertEquals(1, (int) TesterWindows.fx(() -> table.getItems().size()));
			TesterWindows.fire(dialog, "btnStart");
			ProgramDriver.waitFor(() -> TesterWindows.fx(() -> "Stop".equals(start.getText())));
			ProgramDriver.waitFor(() -> TesterWindows.fx(() -> "Start".equals(start.getText())));
			DataTree tree = program.window.getDeviceView().getData();
			List<Object> nodes = ProgramDriver.onEdt(() -> tree.allDescendants(tree.rootNode).stream()
					.map(DefaultMutableTreeNode::getUserObject).collect(Collectors.toList()));
			MeasurementSetup3 setup = (MeasurementSetup3) nodes.stream().filter(o -> o instanceof MeasurementSetup3).findFirst().get();
			assertEquals(10.0, setup.getGain());
			List<EitData> frames = nodes.stream().filter(o -> o instanceof EitData).map(o -> (EitData) o).collect(Collectors.toList());
			assertEquals(149, frames.size());
			EitData last = frames.get(frames.size() - 1);
			assertEquals(1, last.getSpecs().length, "one injection");
			double[] expected = {1 / 3.0, 1 / 3.0, -2 / 3.0, 0};
			for (int channel = 0; channel < expected.length; channel++) {
				assertEquals(expected[channel] * 1e3 * 100e-3, last.getSpec(0, channel).phasors[0].getReal(), 1e-4, "channel " + (channel + 1));
			}
			ProgramDriver.onEdt(() -> {
				dialog.dispose();
				TreePath path = new TreePath(tree.allDescendants(tree.rootNode).stream().filter(n -> n.getUserObject() == setup).findFirst().get().getPath());
				tree.scrollPathToVisible(path);
				Rectangle bounds = tree.getPathBounds(path);
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
						bounds.x + 5, bounds.y + 5, 2, false, MouseEvent.BUTTON1));
				return null;
			});
			TextField amplitude = (TextField) TesterWindows.node(TesterWindows.window("nEIT measurement"), "tfAmplitude");
			assertEquals("100.0", TesterWindows.fx(amplitude::getText));
		}
	}

	/**
	 * "create setup" of the EIT panel: in the Channels tab a pair added with gain 100 makes 100 the
	 * applied gain; with the first row focused, "Autofill Gain" gives it to every row below.
	 */
	@Test
	void autofillGainFillsTheRowsBelowTheFocusedOne() throws Exception {
		// revision 0x18: an EIT system with gains per injection
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-18-0000-008D-00BA-0098", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			ProgramDriver.press(program.window, "create setup");
			Window dialog = TesterWindows.window("Setup Configuration");
			TableView<?> table = (TableView<?>) TesterWindows.node(dialog, "tableViewCurExcSet");
			TesterWindows.fx(() -> {
				((ComboBox<?>) table.getScene().lookup("#comBoxGain")).getSelectionModel().select(2); // 100
				return null;
			});
			TesterWindows.fire(dialog, "btnAdd");
			TesterWindows.fx(() -> {
				table.getFocusModel().focus(0);
				return null;
			});
			TesterWindows.fire(dialog, "btnAutofillGain");
			List<String> gains = TesterWindows.fx(() -> table.getItems().stream().map(r -> ((CurrentExcitationSettingFactory) r).gainStringProperty().get()).collect(Collectors.toList()));
			ProgramDriver.press(dialog, "cancel");
			// the adjacent pattern of the 16 electrodes and the pair added
			assertEquals(17, gains.size());
			assertEquals("1", gains.get(0));
			assertEquals(Collections.nCopies(16, "100"), gains.subList(1, 17));
		}
	}

	/**
	 * "Set device ID" (serial 0x0042, delivered 0x0A0C, PCB ids ctl 0x0067 and fe 0x006B) and "Set
	 * frontend devID" (front end 2, serial 0x0123, fe 0x00BA, ctl 0x0098) send the ids typed; a
	 * reconnect reads the device id back with the serial and date written.
	 */
	@Test
	void deviceIdsAreSentAndReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> {
				TesterWindows.printing(true, printed -> {
					ProgramDriver.press(tester, "Set device ID");
					setIds("change device ID", "0x0042", 0, 0);
					ProgramDriver.waitFor(() -> printed.toString().contains("Out: DF 13 11 01 55 66 77 02 01 00 19 00 42 0A 0C 01 00 67 00 6B 00 DF"));
					ProgramDriver.press(tester, "Set frontend devID");
					setIds("Set Device ID for Frontends", "0x0123", 1, 1, 3);
					ProgramDriver.waitFor(() -> printed.toString().contains("Out: DF 16 37 02 02 11 01 55 66 77 02 01 00 19 01 23 0A 0C 01 00 BA 00 98 00 DF"));
					ProgramDriver.press(tester, "connect");
					ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && "Precision Test".equals(((JToggleButton) c).getText()) && !c.isEnabled()));
					ProgramDriver.press(tester, "connect");
					ProgramDriver.press(TesterWindows.window("IP address and port"), "OK");
					ProgramDriver.waitFor(() -> printed.toString().contains(" 01-0019-0042-0A0C\n"));
				});
			});
		}
	}

	/**
	 * The test buttons of the tester's own start on a ring of 100 Ohm links:
	 * "Measurement Monitoring" (5 frames/s, burst 4, 2 mA into electrodes 7 and 3, ring of 7) plots
	 * the 4 frames of the voltage pairs 1-2 and 7-1 (each 4/7 of 100 Ohm x 2 mA) and releases its
	 * toggle; "Excitation Setting Test Protocol" sends each channel's bit (plus k, minus k + 1) in
	 * the 16 steps confirmed; "Resistor Phantom Test Advanced" runs on its own (burst 2) to its
	 * result; "DDS Compensation" reads the DDS gain and offset, a gain written is read back and
	 * leaves the offset; "amplitudeCompensation" (2 kHz, steps of 5 mA, channels 1 and 2 of the ring
	 * 1-2, each a quarter of 100 Ohm x the current) gives the gain 1/25 with R^2 1; "WriteLogLut"
	 * clears the log table and writes its entries until released.
	 */
	@Test
	void testButtonsRunToTheirResults() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--model", "R100", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> {
				TesterWindows.printing(false, printed -> {
					ProgramDriver.press(tester, "Measurement Monitoring");
					Window setup = TesterWindows.window("Measurement configuration for Monitoring");
					ProgramDriver.onEdt(() -> {
						List<JTextField> fields = fields(setup);
						fields.get(0).setText("5");
						fields.get(1).setText("4");
						fields.get(2).setText("2 m");
						List<JComboBox> channels = ProgramDriver.components(setup, JComboBox.class).stream()
								.filter(c -> Integer.valueOf(1).equals(c.getItemAt(0))).collect(Collectors.toList());
						int[] selected = {7, 3, 7, 1};
						for (int i = 0; i < 4; i++) {
							channels.get(i).setSelectedItem(selected[i]);
						}
						return null;
					});
					ProgramDriver.press(setup, "add");
					ProgramDriver.press(setup, "auto save");
					ProgramDriver.press(setup, "measure");
					ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && "Measurement Monitoring".equals(((JToggleButton) c).getText()) && !((JToggleButton) c).isSelected()));
					List<?> pairs = ProgramDriver.waitFor(() -> {
						for (Window w : Window.getWindows()) {
							if (w instanceof PlotWindow && w.isShowing() && "Difference Plotter".equals(((PlotWindow) w).getTitle())) {
								return ((PlotWindow) w).getPlotters().get(0).getSignals();
							}
						}
						return null;
					});
					assertEquals(2, pairs.size());
					for (Object pair : pairs) {
						assertEquals(4, ((Signal) pair).getLength());
						for (double v : ((Signal) pair).getY()) {
							assertEquals(4 / 7.0 * 100 * 2e-3, v, 1e-5);
						}
					}

					ProgramDriver.press(tester, "Excitation Setting Test Protocol");
					for (int k = 0; k < 16; k++) {
						Window step = TesterWindows.window("Excitation setting Test : Check voltage level of relay switch with a voltmeter");
						ProgramDriver.press(step, "OK");
						ProgramDriver.waitFor(() -> !step.isShowing());
					}
					for (int k = 0; k < 16; k++) {
						int plus = 1 << k;
						int minus = 1 << (k + 1) % 16;
						String frame = String.format("Out: DF 06 09 %02X %02X %02X %02X 00 DF", plus >> 8, plus & 0xFF, minus >> 8, minus & 0xFF);
						assertTrue(printed.toString().contains(frame), frame);
					}
					ProgramDriver.press(tester, "Excitation Setting Test Protocol");

					ProgramDriver.press(tester, "Resistor Phantom Test Advanced");
					Window phantom = TesterWindows.window("Setup Configuration");
					ProgramDriver.press(phantom, "Advanced <");
					ProgramDriver.onEdt(() -> {
						fields(phantom).stream().filter(f -> "20".equals(f.getText())).findFirst().get().setText("2");
						return null;
					});
					ProgramDriver.press(phantom, "ok");
					ProgramDriver.press(TesterWindows.window("Resistor Phantom Test"), "OK");
					Window result = TesterWindows.window("resistorPhantom Test Result");
					String text = ProgramDriver.onEdt(() -> ((TextArea) ProgramDriver.find(result, c -> c instanceof TextArea)).getText());
					ProgramDriver.press(result, "OK");
					ProgramDriver.press(TesterWindows.window("Save"), "Cancel");
					assertTrue(text.startsWith("ResistorPhantomTest\n"), text);
					assertTrue(text.contains("Precision Accuracy Test : "), text);

					ProgramDriver.press(tester, "DDS Compensation");
					Window dds = TesterWindows.window("DDS Compensation");
					assertEquals("1.0", ddsValue(dds, "DDS Gain", "1.5"));
					assertEquals("1.5", ddsValue(dds, "DDS Gain", null));
					assertEquals("0.0", ddsValue(dds, "DDS Offset", null));
					ProgramDriver.press(dds, "OK");

					ProgramDriver.press(tester, "amplitudeCompensation");
					Window compensation = TesterWindows.windowWithButton("Send");
					ProgramDriver.onEdt(() -> {
						for (JTextField f : fields(compensation)) {
							f.setText("1000.0".equals(f.getText()) ? "2000" : "0.001".equals(f.getText()) ? "0.005" : f.getText());
						}
						List<JCheckBox> boxes = ProgramDriver.components(compensation, JCheckBox.class);
						for (int i = 0; i < boxes.size(); i++) {
							boxes.get(i).setSelected(i < 2);
						}
						return null;
					});
					ProgramDriver.press(compensation, "Send");
					Window calibration = TesterWindows.window("DDS Compensation Values");
					List<String> values = ProgramDriver.onEdt(() -> fields(calibration).stream().map(JTextField::getText).collect(Collectors.toList()));
					assertEquals(1 / 25.0, Double.parseDouble(values.get(0)), 1e-4, values.toString());
					assertEquals(0, Double.parseDouble(values.get(1)), 1e-3, values.toString());
					assertEquals(1, Double.parseDouble(values.get(2)), 1e-6, values.toString());
					ProgramDriver.press(tester, "amplitudeCompensation");

					ProgramDriver.press(tester, "WriteLogLut");
					ProgramDriver.press(TesterWindows.window("Warning"), "OK");
					// the table cleared, entry 0 (log2 1 = 0 at offset 0) and entry 1 (at offset 4) go out
					ProgramDriver.waitFor(() -> printed.toString().contains("done\nOut: F0 09 02 00 00 00 00 00 00 00 00 F0\n0%\nOut: F0 09 02 38 B8 ") && printed.toString().contains(" 00 00 00 04 F0\n0%"));
					ProgramDriver.press(tester, "WriteLogLut");
					ProgramDriver.waitFor(() -> printed.toString().endsWith("%\ndone\n"));
				});
			});
		}
	}

	/**
	 * A value of the "Setup Configuration" that does not parse shows the error in the dialog again;
	 * its cancel button then cancels the test.
	 */
	@Test
	void cancelAfterAnErrorCancelsTheTest() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> TesterWindows.printing(false, printed -> {
				ProgramDriver.press(tester, "Resistor Phantom Test Advanced");
				Window setup = TesterWindows.window("Setup Configuration");
				ProgramDriver.press(setup, "Advanced <");
				ProgramDriver.onEdt(() -> {
					fields(setup).stream().filter(f -> "20".equals(f.getText())).findFirst().get().setText("twenty");
					return null;
				});
				ProgramDriver.press(setup, "ok");
				ProgramDriver.waitFor(() -> setup.isShowing() && ProgramDriver.find(setup,
						c -> c instanceof JLabel && c.isVisible() && ((JLabel) c).getText().startsWith("Error: ")) != null);
				ProgramDriver.press(setup, "cancel");
				ProgramDriver.waitFor(() -> printed.toString().contains("Test Canceled"));
				assertTrue(ProgramDriver.onEdt(tester::isShowing));
			}));
		}
	}

	/**
	 * "Measurement Monitoring" on an EIT system with a module at its extension port offers the
	 * port's outputs: the output chosen is selected on the device (0xC2) before the measurement.
	 */
	@Test
	void monitoringSelectsTheExtensionPortOutputChosen() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--model", "R100", "--mux", "9,0", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> TesterWindows.printing(false, printed -> {
				ProgramDriver.press(tester, "Measurement Monitoring");
				Window setup = TesterWindows.window("Measurement configuration for Monitoring");
				ProgramDriver.onEdt(() -> {
					fields(setup).get(1).setText("1");
					JComboBox<?> extPort = ProgramDriver.components(setup, JComboBox.class).stream()
							.filter(c -> Integer.valueOf(0).equals(c.getItemAt(0))).findFirst().get();
					extPort.setSelectedItem(3);
					return null;
				});
				ProgramDriver.press(setup, "measure");
				ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && "Measurement Monitoring".equals(((JToggleButton) c).getText()) && !((JToggleButton) c).isSelected()));
				assertTrue(printed.toString().contains("Out: C2 01 03 C2"), printed.toString());
			}));
		}
	}

	/** Cancelling the "Resistor Phantom Test" dialog ends that test only: the tester stays open. */
	@Test
	void cancelledResistorPhantomTestKeepsTheTester() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> TesterWindows.printing(false, printed -> {
				ProgramDriver.press(tester, "Resistor Phantom Test");
				ProgramDriver.press(TesterWindows.window("Performance Test"), "Cancel");
				ProgramDriver.waitFor(() -> printed.toString().contains("Test Canceled"));
				assertTrue(ProgramDriver.onEdt(tester::isShowing));
			}));
		}
	}

	/**
	 * Closing the "Setup Configuration" of the Resistor Phantom Test Advanced with the window's close
	 * control cancels the test, as its cancel button does.
	 */
	@Test
	void closedSetupConfigurationCancelsTheTest() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> TesterWindows.printing(false, printed -> {
				ProgramDriver.press(tester, "Resistor Phantom Test Advanced");
				Window setup = TesterWindows.window("Setup Configuration");
				ProgramDriver.onEdt(() -> {
					setup.dispatchEvent(new WindowEvent(setup, WindowEvent.WINDOW_CLOSING));
					return null;
				});
				ProgramDriver.waitFor(() -> printed.toString().contains("Test Canceled"));
				assertTrue(ProgramDriver.onEdt(tester::isShowing));
			}));
		}
	}

	/**
	 * The Cable Test Protocol (its first pair measured, the other pairs skipped) is saved into the
	 * folder chosen: the zip there holds the protocol text and the first pair's spectra.
	 */
	@Test
	void cableTestIsSavedIntoTheChosenFolder(@TempDir Path dir) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0019-0134-0A0C-03-0000-008D-00BA-0098", "--model", "R1k", "--port", "0", "--search-port", "0")) {
			withTester(sim, tester -> {
				ProgramDriver.press(tester, "Cable Test Protocol");
				ProgramDriver.press(TesterWindows.optionDialog(m -> String.valueOf(m).contains("Cable 1 and 2")), "OK");
				ProgramDriver.press(TesterWindows.optionDialog(m -> String.valueOf(m).startsWith("Cable Pair 1-2 : ")), "OK");
				for (int pair = 2; pair <= DeviceTester.channelCount / 2; pair++) {
					String cables = "Cable " + (2 * pair - 1) + " and " + 2 * pair + " ";
					ProgramDriver.press(TesterWindows.optionDialog(m -> String.valueOf(m).contains(cables)), "Cancel");
				}
				ProgramDriver.press(TesterWindows.window("cableTestProtocol Test Result"), "OK");
				JFileChooser chooser = (JFileChooser) ProgramDriver.find(TesterWindows.window("Save"), c -> c instanceof JFileChooser);
				ProgramDriver.onEdt(() -> {
					chooser.setSelectedFile(dir.toFile());
					chooser.approveSelection();
					return null;
				});
				// a zip still being written does not open
				try (ZipFile zip = ProgramDriver.waitFor(() -> {
					String[] zips = dir.toFile().list((d, name) -> name.startsWith("CableTestProtocol_") && name.endsWith(".zip"));
					try {
						return zips.length == 1 ? new ZipFile(dir.resolve(zips[0]).toFile()) : null;
					} catch (ZipException e) {
						return null;
					}
				})) {
					String saved = new File(zip.getName()).getName().replace(".zip", "/");
					assertTrue(zip.getEntry(saved + "CableTestProtocol_Result.txt") != null, saved);
					assertTrue(zip.getEntry(saved + "CableTest/cableTestPlus_1_1.spec") != null, saved);
				}
			});
		}
	}

	/**
	 * Presses a button of the "DDS Compensation" dialog; the dialog it opens shows the value the
	 * device reported, a value given is typed before OK.
	 */
	private static String ddsValue(Window dds, String button, String value) throws Exception {
		ProgramDriver.press(dds, button);
		Window dialog = TesterWindows.window(button);
		String shown = ProgramDriver.onEdt(() -> {
			JTextField field = fields(dialog).get(0);
			String read = field.getText();
			if (value != null) {
				field.setText(value);
			}
			return read;
		});
		ProgramDriver.press(dialog, "OK");
		ProgramDriver.waitFor(() -> !dialog.isShowing());
		return shown;
	}

	/**
	 * Types the serial and the delivery date 0x0A0C into the device id dialog with this title, selects
	 * these indices in its boxes, presses its "set device ID" and closes it.
	 */
	private static void setIds(String title, String serial, int... selected) throws Exception {
		ProgramDriver.onEdt(JFXPanel::new); // the FX toolkit the dialog starts, for this test's FX calls
		Parent dialog = TesterWindows.stageRoot(title);
		List<TextField> fields = TesterWindows.nodes(dialog, TextField.class);
		List<ComboBox> boxes = TesterWindows.nodes(dialog, ComboBox.class);
		Button set = TesterWindows.nodes(dialog, Button.class).stream().filter(b -> "set device ID".equals(b.getText())).findFirst().get();
		TesterWindows.fx(() -> {
			fields.get(0).setText(serial);
			fields.get(1).setText("0x0A0C");
			for (int i = 0; i < selected.length; i++) {
				boxes.get(i).getSelectionModel().select(selected[i]);
			}
			set.fire();
			((Button) ((DialogPane) dialog).lookupButton(ButtonType.CANCEL)).fire();
			return null;
		});
	}

	/**
	 * Starts the EIT tester program on its own (with its test buttons), connects it over Ethernet to
	 * the simulator, runs the job and disconnects.
	 */
	private static void withTester(InstrumentSimulator sim, TesterJob job) throws Exception {
		ProgramDriver.pointSettingsAt(MathDspUtils.dalreroDataDir, sim.getPort());
		new Thread(() -> DeviceTester.main(new String[] {"3.1416"})).start();
		Dialog choice = ProgramDriver.waitFor(() -> ProgramDriver.dialog("connection type"));
		JComboBox<?> types = (JComboBox<?>) ProgramDriver.waitFor(() -> ProgramDriver.find(choice, c -> c instanceof JComboBox));
		SwingUtilities.invokeAndWait(() -> types.setSelectedItem("Ethernet"));
		ProgramDriver.press(choice, "OK");
		Window tester = TesterWindows.window("AcmetecEitDeviceTester");
		try {
			ProgramDriver.press(tester, "connect");
			ProgramDriver.press(TesterWindows.window("IP address and port"), "OK");
			ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && "Precision Test".equals(((JToggleButton) c).getText()) && c.isEnabled()));
			job.run(tester);
		} finally {
			ProgramDriver.press(tester, "connect");
			ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof JToggleButton && "connect".equals(((JToggleButton) c).getText()) && !((JToggleButton) c).isSelected()));
			ProgramDriver.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			});
		}
	}

	private interface TesterJob {
		void run(Window tester) throws Exception;
	}

	/** The first signal of a plotter of the showing plot window with this title (any, for null) once it has one. */
	private static Signal plotted(String title, int plotter) throws Exception {
		return ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof PlotWindow && w.isShowing() && (title == null || title.equals(((PlotWindow) w).getTitle()))
						&& !((PlotWindow) w).getPlotters().get(plotter).getSignals().isEmpty()) {
					Signal s = (Signal) ((PlotWindow) w).getPlotters().get(plotter).getSignals().get(0);
					return s.getLength() > 0 ? s : null;
				}
			}
			return null;
		});
	}

	private static List<JTextField> fields(Window dialog) {
		List<JTextField> fields = new ArrayList<>();
		ProgramDriver.find(dialog, c -> {
			if (c instanceof JTextField) {
				fields.add((JTextField) c);
			}
			return false;
		});
		return fields;
	}
}
