package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PGStat tester opened from the Test menu writes a MAC address to the device and reads it back
 * from the simulator.
 */
class PgStatDeviceTesterTest {

	@Test
	void macAddressIsReadBack() throws Exception {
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
			ProgramDriver.waitFor(() -> !dialog.isShowing());
			ProgramDriver.onEdt(() -> {
				field.setText("");
				return null;
			});
			ProgramDriver.press(dialog, "Get");
			assertEquals("02:1A:2B:3C:4D:5E", ProgramDriver.waitFor(() -> field.getText().isEmpty() ? null : field.getText()));
		}
	}

	@Test
	void stepTestMeasuresAndSavesItsSetups(@TempDir Path data) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pgstat", "--port", "0", "--search-port", "0",
				"--model", "R1k", "--time-scale", "0.05");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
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
				return found.size() == 5 ? found : null;
			});
			// each setup is run to its end and saved with its DC rows: the whole block time (but the
			// rows still on their way when the test stops the run), current = voltage / 1k
			for (PgStatSetup setup : setups) {
				double millis = 0;
				for (int k = 0; k < setup.getTotalBlockCount(); k++) {
					millis += setup.getBlockAt(k)[4][0];
				}
				// the rows go into the tree under the setup's name and into its save folder
				Matrix shown = ProgramDriver.waitFor(() -> {
					for (Object node : Collections.list(tree.rootNode.children())) {
						DefaultMutableTreeNode folder = (DefaultMutableTreeNode) node;
						if (setup.getName2().equals(folder.getUserObject()) && folder.getChildCount() > 0) {
							return (Matrix) ((DefaultMutableTreeNode) folder.getFirstChild()).getUserObject();
						}
					}
					return null;
				});
				Matrix rows = ProgramDriver.waitFor(() -> {
					try (Stream<Path> files = Files.walk(data)) {
						Matrix saved = files.filter(f -> f.endsWith(Path.of("Ch 1", setup.getName2() + ".mat"))).findFirst().map(f -> Matrix.load(f.toString())).orElse(null);
						return saved != null && saved.getRowCount() == shown.getRowCount() ? saved : null;
					}
				});
				double[] last = rows.getRow(rows.getRowCount() - 1);
				assertEquals(millis, last[0], 0.01 * millis, setup.getName2());
				assertEquals(1e-3, last[3] / last[2], 1e-5, setup.getName2());
			}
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
			setup.setChannels(1);
			for (double level : new double[] {-0.02, -0.01, 0, 0.01, 0.02}) {
				setup.addPgStatBlock(0, 2, 3, 1, new double[] {level}, 1000, 0, 0.0, 0, 1, 0.0, 0.1);
			}
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.onEdt(() -> {
				tree.addSetup(setup);
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getLastChild()).getPath()));
				return null;
			});
			TesterWindows.clickMenu(program.window, "XChPgStat Test");
			ProgramDriver.press(TesterWindows.window("PGStat Tester"), "LPR Sweep");
			Signal points = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PlotWindow && w.isShowing()) {
						Signal signal = (Signal) ((PlotWindow) w).getPlotters().get(0).getSignals().get(0);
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
}
