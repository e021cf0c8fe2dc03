/*
 * Each test starts the simulator as a particular device, often with an impedance model, drives the
 * program's Setup Configuration dialog and waits until the data tree holds exactly one setup; most
 * then measure it through ProgramDriver and compare the result with the model. Swing changes run
 * on the EDT through ProgramDriver.onEdt, JavaFX controls inside a JFXPanel on the FX thread
 * through Platform.runLater, and every wait for a window, component or result goes through
 * ProgramDriver.waitFor. Besides the measured values, the tests check the range kept in an EIS64
 * spectrum's sub-channels, the cells of an autosaved .xls file and the mux and port settings a
 * setup keeps.
 */
package de.dalrero.javagui.measurement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/** A sweep measured through the ISX3 panel (Create, select the setup, Measure) against the simulator's model. */
class SweepMeasurementTest {

	@Test
	void measuredSpectrumMatchesTheModel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			// the only (empty) row removed with "-": an empty row stays to type the sweep into
			JTable table = (JTable) ProgramDriver.waitFor(() -> ProgramDriver.find(dialog, c -> c instanceof JTable));
			ProgramDriver.onEdt(() -> {
				// Row 0 is selected first so that "-" has a row to remove.
				table.setRowSelectionInterval(0, 0);
				return null;
			});
			ProgramDriver.press(dialog, "-");
			ProgramDriver.typeSweep(dialog);
			// Waiting for exactly one setup in the tree makes sure the dialog has been accepted
			// before the measurement starts.
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) program.measureSpectrum(tree).getUserObject());
		}
	}

	/**
	 * A plate reader (NACS, Cell-Z-scope 2 board): a row without its step count is refused, then
	 * channel A1 of the channel tab is measured.
	 */
	@Test
	void plateReaderChannelIsMeasured() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "nacs", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			JTable table = (JTable) ProgramDriver.waitFor(() -> ProgramDriver.find(dialog, c -> c instanceof JTable));
			ProgramDriver.onEdt(() -> {
				// Only the start and end frequency of row 0 are filled in, leaving the step count
				// out, so pressing ok is refused.
				table.setValueAt("100", 0, 0);
				table.setValueAt("100k", 0, 1);
				return null;
			});
			ProgramDriver.press(dialog, "ok");
			// All showing windows are scanned for an option pane with the parse message; windows
			// that are not showing are skipped, so a hidden pane does not count.
			Window refused = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() ? (JOptionPane) ProgramDriver.find(w, c -> c instanceof JOptionPane) : null;
					if (pane != null && "Could not parse line 1.".equals(pane.getMessage())) {
						return w;
					}
				}
				return null;
			});
			ProgramDriver.press(refused, "OK");
			// With the refusal dismissed, the dialog is still open: channel A1 is chosen and
			// typeSweep fills in a complete row.
			ProgramDriver.press(dialog, "A1");
			ProgramDriver.typeSweep(dialog);
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) program.measureSpectrum(tree).getUserObject());
		}
	}

	/** EIS64: C port 1 and W port 2 with the 1GOhm range, chosen in the channel tab's front-end pane, are measured. */
	@Test
	@SuppressWarnings("unchecked")
	void frontEndPortsAreMeasured() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "eis64", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			// The wait only returns a JFXPanel whose scene exists and contains #bCh1, that is,
			// once the front-end pane has been loaded.
			JFXPanel pane = (JFXPanel) ProgramDriver.waitFor(() -> ProgramDriver.find(dialog, c -> c instanceof JFXPanel
					&& ((JFXPanel) c).getScene() != null && ((JFXPanel) c).getScene().lookup("#bCh1") != null));
			// the C port kind is chosen at first
			FutureTask<Void> ports = new FutureTask<>(() -> {
				((ComboBox<String>) pane.getScene().lookup("#cbRange")).getSelectionModel().select(Eis64ChDevice.RES_1G);
				// The order matters: the range is set first, bCh1 picks port 1 while the C kind is
				// still chosen, rbWPort switches to the W kind, and bCh2 then picks W port 2.
				for (String id : new String[] {"bCh1", "rbWPort", "bCh2"}) {
					((ButtonBase) pane.getScene().lookup("#" + id)).fire();
				}
				return null;
			});
			// JavaFX controls are touched only on the FX thread; the FutureTask lets this thread
			// wait up to 20 seconds and rethrows any exception from the task, so a failure fails
			// the test.
			Platform.runLater(ports);
			ports.get(20, TimeUnit.SECONDS);
			ProgramDriver.typeSweep(dialog);
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			FrequencySpectrum spectrum = (FrequencySpectrum) program.measureSpectrum(tree).getUserObject();
			ProgramDriver.assertModelSpectrum(spectrum);
			// The first sub-channel holds the range as an integer code; getResistorString maps it
			// back to its name, showing the 1GOhm choice reached the measurement.
			assertEquals(Eis64ChDevice.RES_1G, Eis64ChDevice.getResistorString(Integer.parseInt(spectrum.getSubChannels()[0])));
		}
	}

	/** With "Autosave" on and ".xls" chosen, each measured spectrum is written as a spreadsheet. */
	@Test
	void autosaveWritesTheChosenSpreadsheet(@TempDir Path folder) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			ProgramDriver.typeSweep(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration")));
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			ProgramDriver.onEdt(() -> {
				// Writing into the controller's save-directory array takes the place of choosing a
				// folder with the Directory button.
				program.controller.getSaveDirectories()[0] = folder + File.separator; // the "Directory" button's choice
				// "Show measured data in tree too" is ticked as well, so the spectrum also lands
				// in the tree, where measureSpectrum is given it.
				for (String box : new String[] {"Autosave", "Show measured data in tree too"}) {
					((AbstractButton) ProgramDriver.find(program.window, c -> c instanceof AbstractButton && box.equals(((AbstractButton) c).getText()))).setSelected(true);
				}
				((JComboBox<?>) ProgramDriver.find(program.window, c -> c instanceof JComboBox && ".xls".equals(((JComboBox<?>) c).getItemAt(1)))).setSelectedItem(".xls");
				return null;
			});
			FrequencySpectrum spectrum = (FrequencySpectrum) program.measureSpectrum(tree).getUserObject();
			// The folder is walked recursively, so the file is found even in a subfolder; waitFor
			// repeats the walk until the file has been written.
			File xls = ProgramDriver.waitFor(() -> {
				try (java.util.stream.Stream<Path> files = Files.walk(folder)) {
					return files.filter(p -> p.toString().endsWith(spectrum.getName() + ".xls")).map(Path::toFile).findFirst().orElse(null);
				}
			});
			Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
			double[][] columns = {spectrum.getFrequencies(), spectrum.getReal(), spectrum.getImag()};
			// Column 0 holds frequencies, 1 real and 2 imaginary parts, from row 6 on; the
			// tolerance is relative, for example 1e-6 for a value of 1000, and a zero value must
			// match exactly.
			for (int c = 0; c < columns.length; c++) {
				for (int i = 0; i < columns[c].length; i++) {
					// below the header rows and the column names: frequency, real and imaginary part
					assertEquals(columns[c][i], ((NumberCell) sheet.getCell(c, 6 + i)).getValue(), 1e-9 * Math.abs(columns[c][i]));
				}
			}
		}
	}

	/**
	 * An ISX3 that reports a 32-channel internal mux: two two-point channels (electrodes 1-2 and 2-3)
	 * picked in the setup's Channel Setting tab each measure their own model.
	 */
	@Test
	void muxChannelsMeasureTheirOwnModels() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--mux", "9:32,9:32", "--model", "1=R100", "--model", "2=R1k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			// Channels 1-2 and 2-3 have C electrodes 1 and 2, whose models are R100 and R1k.
			ProgramDriver.chooseMuxChannels(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration")), new String[][] {{"1", "2"}, {"2", "3"}});
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			// a node per channel under the setup, its spectra of its C electrode's model
			TreeNode setup = program.measureSpectra(tree, 2).get(0).getParent().getParent();
			for (int i = 0; i < 2; i++) {
				// Child i of the setup is channel i, and its first child is that channel's
				// spectrum.
				FrequencySpectrum spectrum = (FrequencySpectrum) ((DefaultMutableTreeNode) setup.getChildAt(i).getChildAt(0)).getUserObject();
				assertEquals(Integer.toString(i + 1), spectrum.getSubChannels()[0]);
				for (double abs : spectrum.getAbsoluteValues()) {
					// A pure resistor's magnitude does not change with frequency, so every point
					// must be within 0.1 ohm of 100 or 1000.
					assertEquals(i == 0 ? 100 : 1000, abs, 0.1, "|Z| of channel " + (i + 1));
				}
			}
		}
	}

	/**
	 * An ISX3 whose id declares an internal mux and that reports the organ plate module (3) as
	 * that mux: channel 5, ticked on the "ORGANO PLATE" card of the setup's Channel Setting
	 * tab, is the channel the setup keeps.
	 */
	@Test
	void organoPlateChannelIsKept() throws Exception {
		// The simulator gets an explicit id and layout and reports module 3 as its mux through
		// --mux.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-000B-0123-0A01-02-0059-0059-0059-0204", "--layout", "set_index",
				"--port", "0", "--search-port", "0", "--mux", "0,3");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			JTabbedPane tabs = (JTabbedPane) ProgramDriver.waitFor(() -> ProgramDriver.find(dialog, c -> c instanceof JTabbedPane));
			ProgramDriver.onEdt(() -> {
				// The tab is switched first; the combo box is the one whose second item is "ORGANO
				// PLATE", and choosing it shows that card.
				tabs.setSelectedIndex(tabs.indexOfTab("Channel Setting"));
				((JComboBox<?>) ProgramDriver.find(tabs, c -> c instanceof JComboBox && "ORGANO PLATE".equals(((JComboBox<?>) c).getItemAt(1)))).setSelectedItem("ORGANO PLATE");
				return null;
			});
			// Only a showing, enabled Ch5 is taken, so a button with the same label on a hidden
			// card is skipped.
			AbstractButton channel = (AbstractButton) ProgramDriver.waitFor(() -> ProgramDriver.find(tabs,
					c -> c instanceof AbstractButton && "Ch5".equals(((AbstractButton) c).getText()) && c.isShowing() && c.isEnabled()));
			SwingUtilities.invokeAndWait(channel::doClick);
			ProgramDriver.typeSweep(dialog);
			MeasurementSetup2 setup = ProgramDriver.waitFor(() -> tree.setups().length == 1 ? tree.setups()[0] : null);
			// The setup keeps just the plate as its mux setting and one port setting, holding
			// channel 5 alone.
			assertEquals(Collections.singletonList("ORGANO PLATE"), setup.getMuxSettings());
			assertEquals(1, setup.getPortSettings().size());
			assertArrayEquals(new Integer[] {5}, setup.getPortSettings().get(0));
		}
	}
}
