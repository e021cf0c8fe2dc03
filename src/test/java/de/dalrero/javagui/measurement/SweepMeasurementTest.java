package de.dalrero.javagui.measurement;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.ButtonBase;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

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
			ProgramDriver.typeSweep(dialog);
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
				table.setValueAt("100", 0, 0);
				table.setValueAt("100k", 0, 1);
				return null;
			});
			ProgramDriver.press(dialog, "ok");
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
			ProgramDriver.press(dialog, "A1");
			ProgramDriver.typeSweep(dialog);
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) program.measureSpectrum(tree).getUserObject());
		}
	}

	/** EIS64: C port 1 and W port 2, chosen in the channel tab's front-end pane, are measured. */
	@Test
	void frontEndPortsAreMeasured() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "eis64", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			DataTree tree = program.window.getDeviceView().getData();
			ProgramDriver.press(program.window, "Create");
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Setup Configuration"));
			JFXPanel pane = (JFXPanel) ProgramDriver.waitFor(() -> ProgramDriver.find(dialog, c -> c instanceof JFXPanel
					&& ((JFXPanel) c).getScene() != null && ((JFXPanel) c).getScene().lookup("#bCh1") != null));
			// the C port kind is chosen at first
			FutureTask<Void> ports = new FutureTask<>(() -> {
				for (String id : new String[] {"bCh1", "rbWPort", "bCh2"}) {
					((ButtonBase) pane.getScene().lookup("#" + id)).fire();
				}
				return null;
			});
			Platform.runLater(ports);
			ports.get(20, TimeUnit.SECONDS);
			ProgramDriver.typeSweep(dialog);
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) program.measureSpectrum(tree).getUserObject());
		}
	}
}
