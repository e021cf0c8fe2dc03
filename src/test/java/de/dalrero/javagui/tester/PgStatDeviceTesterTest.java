/*
 * Runs the program against an InstrumentSimulator acting as a PGStat device and drives the PGStat
 * tester window and the PGSTAT panel through Swing and JavaFX. Each test opens the simulator and a
 * ProgramDriver connected to it in one try-with-resources, so the program is closed before the
 * simulator. Swing state is changed on the event thread through ProgramDriver.onEdt, and results
 * are awaited by polling with ProgramDriver.waitFor over the device view's DataTree, the open plot
 * windows and the .mat files written to a temporary folder. With --model the simulated device
 * measures the named circuit, which the assertions check against, for example current = voltage /
 * 1000 for R1k.
 */
package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.ImpedanceModel;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PGStat tester opened from the Test menu writes a MAC address and a device id to the device and
 * reads them back from the simulator.
 */
class PgStatDeviceTesterTest {

	@Test
	void macAddressAndDeviceIdAreReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pgstat", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "XChPgStat Test");
			Window tester = TesterWindows.window("PGStat Tester");
			ProgramDriver.press(tester, "MAC Address");
			Window dialog = TesterWindows.window("MAC Address");
			JTextField field = (JTextField) ProgramDriver.waitFor(() -> ProgramDriver.find(dialog, c -> c instanceof JTextField));
			ProgramDriver.onEdt(() -> {
				field.setText("02:1A:2B:3C:4D:5E");
				return null;
			});
			ProgramDriver.press(dialog, "Set");
			// Set closes the dialog; waiting for that makes sure the write is done before the same
			// field is cleared and Get is pressed.
			ProgramDriver.waitFor(() -> !dialog.isShowing());
			ProgramDriver.onEdt(() -> {
				// Emptied so the waitFor below returns only once Get has filled the field again.
				field.setText("");
				return null;
			});
			ProgramDriver.press(dialog, "Get");
			assertEquals("02:1A:2B:3C:4D:5E", ProgramDriver.waitFor(() -> field.getText().isEmpty() ? null : field.getText()));

			// Get asks the device for its id, so it shows the one just set
			ProgramDriver.press(tester, "Device ID");
			Window idFrame = TesterWindows.window("Device ID settings");
			JTextField idField = (JTextField) ProgramDriver.waitFor(() -> ProgramDriver.find(idFrame, c -> c instanceof JTextField));
			ProgramDriver.onEdt(() -> {
				idField.setText("01-001F-0000-0007-02-0061");
				return null;
			});
			ProgramDriver.press(idFrame, "Set");
			// Set clears the id field, so an empty field marks the write as handled before Get is
			// pressed.
			ProgramDriver.waitFor(() -> idField.getText().isEmpty());
			ProgramDriver.press(idFrame, "Get");
			// Only the first four dash groups of the id written above are expected back.
			assertEquals("01-001F-0000-0007", ProgramDriver.waitFor(() -> idField.getText().isEmpty() ? null : idField.getText()));
		}
	}

	@Test
	void stepTestMeasuresAndSavesItsSetups(@TempDir Path data) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pgstat", "--port", "0", "--search-port", "0",
				"--model", "R1k", "--time-scale", "0.05");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// Writes into the controller's array in place, so runs are saved under the temporary
			// folder that the file walk below searches; the trailing separator is kept.
			program.controller.getSaveDirectories()[0] = data.toString() + File.separator;
			TesterWindows.clickMenu(program.window, "XChPgStat Test");
			ProgramDriver.press(TesterWindows.window("PGStat Tester"), "Step Test");
			DataTree tree = program.window.getDeviceView().getData();
			List<PgStatSetup> setups = ProgramDriver.waitFor(() -> {
				List<PgStatSetup> found = new ArrayList<>();
				for (Object node : Collections.list(tree.rootNode.children())) {
					if (((DefaultMutableTreeNode) node).getUserObject() instanceof PgStatSetup) {
						found.add((PgStatSetup) ((DefaultMutableTreeNode) node).getUserObject());
					}
				}
				// Only the root's direct children holding a PgStatSetup are counted, and polling
				// goes on until the step test has added all five.
				return found.size() == 5 ? found : null;
			});
			// each setup is run to its end and saved with its DC rows: the whole block time (but the
			// rows still on their way when the test stops the run), current = voltage / 1k
			for (PgStatSetup setup : setups) {
				double millis = 0;
				for (int k = 0; k < setup.getTotalBlockCount(); k++) {
					// Summing entry [4][0] of every block gives the setup's total time in ms,
					// which the last saved row's time must match within 1 %.
					millis += setup.getBlockAt(k)[4][0];
				}
				// the rows go into the tree under the setup's name and into its save folder
				Matrix shown = ProgramDriver.waitFor(() -> {
					for (Object node : Collections.list(tree.rootNode.children())) {
						DefaultMutableTreeNode folder = (DefaultMutableTreeNode) node;
						// The rows sit in a folder node whose user object equals the setup's
						// getName2(); a folder with no children yet is skipped.
						if (setup.getName2().equals(folder.getUserObject()) && folder.getChildCount() > 0) {
							return (Matrix) ((DefaultMutableTreeNode) folder.getFirstChild()).getUserObject();
						}
					}
					return null;
				});
				Matrix rows = ProgramDriver.waitFor(() -> {
					try (Stream<Path> files = Files.walk(data)) {
						// Files.walk is closed by the try; the file must end in "Ch 1/<name>.mat".
						Matrix saved = files.filter(f -> f.endsWith(Path.of("Ch 1", setup.getName2() + ".mat"))).findFirst().map(f -> Matrix.load(f.toString())).orElse(null);
						// The file may still be in progress, so it counts only once it holds as
						// many rows as the tree shows.
						return saved != null && saved.getRowCount() == shown.getRowCount() ? saved : null;
					}
				});
				double[] last = rows.getRow(rows.getRowCount() - 1);
				assertEquals(millis, last[0], 0.01 * millis, setup.getName2());
				// Column 3 over column 2 is current over voltage, 1/1000 for the R1k model.
				assertEquals(1e-3, last[3] / last[2], 1e-5, setup.getName2());
			}
			// Waits until no thread named "StepTest" is left, so every analysis window has opened
			// before the checks below.
			ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("StepTest")));
			// the analysis loads the saved runs and plots each setup's currents
			for (PgStatSetup setup : setups) {
				assertTrue(Stream.of(Window.getWindows()).anyMatch(w -> w instanceof PlotWindow && w.isShowing()
						&& ((PlotWindow) w).getTitle().startsWith(setup.getName2()) && !((PlotWindow) w).getPlotters().get(0).getSignals().isEmpty()), setup.getName2());
			}
		}
	}

	@Test
	void lprSweepPlotsThePolarisationResistance() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pgstat", "--port", "0", "--search-port", "0",
				"--model", "R1k", "--time-scale", "0.05");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// the setup the user selects: potential steps of 1 s around 0 V, a value every 0.1 s
			PgStatSetup setup = new PgStatSetup(program.controller.getConnection().getHandler());
			// Built in code, not through the dialog: one channel and five blocks stepping from -20
			// mV to +20 mV.
			setup.setChannels(1);
			for (double level : new double[] {-0.02, -0.01, 0, 0.01, 0.02}) {
				setup.addPgStatBlock(0, 2, 3, 1, new double[] {level}, 1000, 0, 0.0, 0, 1, 0.0, 0.1);
			}
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.onEdt(() -> {
				tree.addSetup(setup);
				// addSetup appends the setup as the root's last child, and that node is selected
				// before LPR Sweep is pressed.
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getLastChild()).getPath()));
				return null;
			});
			TesterWindows.clickMenu(program.window, "XChPgStat Test");
			ProgramDriver.press(TesterWindows.window("PGStat Tester"), "LPR Sweep");
			Signal points = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing()) {
						Signal signal = (Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().get(0);
						// The first showing plot window is taken, and it counts only once its
						// first signal has points.
						return signal.getLength() > 0 ? signal : null;
					}
				}
				return null;
			});
			// within the plot's marks at 980 and 1020 Ohm: the model's 1k over its steps
			assertEquals(1000, points.getYAt(0), 20);
			ProgramDriver.press(TesterWindows.window("PGStat Tester"), "LPR Sweep");
		}
	}

	/**
	 * Analyze Selection on a run of the PGSTAT panel: a setup renamed (F2) to six characters whose
	 * block measures 15 spectra gives the spectra "Asis01_1" to "Asis01_15"; with them selected the
	 * analysis plots its nine curves, Cout 20 times the model and the total gain 20.
	 */
	@Test
	void analyzeSelectionPlotsTheMeasuredSpectra() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pgstat", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)", "--time-scale", "0.001");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			ProgramDriver.press(program.window, "create setup");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			// Tables are found by position in the dialog: index 3 takes the impedance line and
			// index 1 the block.
			List<JTable> tables = ProgramDriver.onEdt(() -> ProgramDriver.components(dialog, JTable.class));
			// impedance line 1: 100 Hz to 10 kHz in 5 steps; one 0.5 V block of 60 s that measures it 15 times
			Object[][] rows = {{"1", "100", "Hz", "10", "kHz", "5", 1, "1", "1", "0", 0},
					{3, 1, 1, new double[] {0.5}, "V", "60", "s", 0, "0", "V", "15", "1", "10", "mA", "1", "s"}};
			ProgramDriver.onEdt(() -> {
				// Row 0 is filled column by column on the event thread, each value in the type its
				// column expects.
				for (int i = 0; i < rows[0].length; i++) {
					tables.get(3).setValueAt(rows[0][i], 0, i);
				}
				for (int i = 0; i < rows[1].length; i++) {
					tables.get(1).setValueAt(rows[1][i], 0, i);
				}
				return null;
			});
			TesterWindows.click(TesterWindows.node(dialog, "cCircle"));
			// the channel is chosen once the FX thread has taken the click
			TesterWindows.fx(() -> null);
			ProgramDriver.press(dialog, "ok");
			DataTree tree = program.window.getDeviceView().getData();
			// Polls until the root has a child, the setup the ok button created.
			TreePath setup = ProgramDriver.waitFor(() -> tree.rootNode.getChildCount() == 0 ? null
					: new TreePath(((DefaultMutableTreeNode) tree.rootNode.getFirstChild()).getPath()));
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPath(setup);
				return null;
			});
			// Posted with invokeLater so the test thread keeps running while the F2 release opens
			// the rename "Input" dialog.
			SwingUtilities.invokeLater(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
			Window rename = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Input"));
			JTextField name = (JTextField) ProgramDriver.find(rename, c -> c instanceof JTextField);
			ProgramDriver.onEdt(() -> {
				name.setText("Asis01");
				return null;
			});
			ProgramDriver.press(rename, "OK");
			// Clicking the device view's toggle button starts the run; waitFor later sees it
			// unselected again when the run is over.
			SwingUtilities.invokeLater(program.window.getDeviceView().getToggleButton()::doClick);
			TreePath[] spectra = ProgramDriver.waitFor(() -> {
				List<TreePath> found = new ArrayList<>();
				for (Object n : Collections.list(tree.rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) n).getUserObject() instanceof FrequencySpectrum) {
						found.add(new TreePath(((DefaultMutableTreeNode) n).getPath()));
					}
				}
				// Polls until all 15 FrequencySpectrum nodes are in the tree, one per measurement
				// of the block.
				return found.size() == 15 ? found.toArray(new TreePath[0]) : null;
			});
			ProgramDriver.waitFor(() -> !program.window.getDeviceView().getToggleButton().isSelected());
			ProgramDriver.onEdt(() -> {
				tree.setSelectionPaths(spectra);
				return null;
			});
			TesterWindows.clickMenu(program.window, "XChPgStat Test");
			ProgramDriver.press(TesterWindows.window("PGStat Tester"), "Analyze Selection");
			PlotWindow plot = (PlotWindow) TesterWindows.window("AsisAnalysis");
			// The second plotter of the analysis window must hold nine curves.
			assertEquals(9, plot.getPlotters().get(1).getSignals().size());
			ImpedanceModel model = new ImpedanceModel("R100+(R1k|C100n)");
			for (Object curve : plot.getPlotters().get(0).getSignals()) {
				Signal signal = (Signal) curve;
				// The name check sits in the loop condition, so other curves run no iterations;
				// the first five points are the five frequencies from 100 Hz to 10 kHz.
				for (int i = 0; signal.getName().matches("Cout|total Gain") && i < 5; i++) {
					double[] z = model.impedance(signal.getX()[i]);
					// For Cout the expected value is 20 times |Z| of the model at that frequency,
					// otherwise 20, each within 1 %.
					assertEquals(signal.getName().equals("Cout") ? 20 * Math.hypot(z[0], z[1]) : 20, signal.getYAt(i), 0.01 * signal.getYAt(i), signal.getName());
				}
			}
		}
	}
}
