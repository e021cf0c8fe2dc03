package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * The plate reader's program opens the plate window; a queue of one measurement on two channels of
 * the contact board runs against the simulator, its spectra are saved and the analyzer shows them.
 */
class PlateWindowTest {

	@Test
	void runsAShortQueue(@TempDir Path save) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--port", "0", "--search-port", "0", "--board", "2");
				ProgramDriver program = new ProgramDriver(Manufacturer.MIMETAS, sim.getPort())) {
			MeasurementWindowMimetasController window = waitFor(() -> {
				MeasurementWindowMimetasController c = MeasurementWindowMimetasController.instanceHolder.get();
				return c != null && c.mainWindow != null && c.getSelectedMeasurement() != null
						&& c.getSelectedMeasurement().getPlateSelectionPanel() != null ? c : null;
			});
			program.controller.getSaveDirectories()[0] = save.toString() + File.separator;
			program.controller.getAutoSaveFlags()[0] = true;

			FxTestUtil.onFx(() -> {
				window.tfExperimentName.setText("exp");
				window.tfPlateName.setText("plate");
				window.getSelectedMeasurement().setChannels(new int[] {1, 2});
				window.bStartMeasurement.fire();
			});
			// the analyzer reads the run's spectra: |Z| at the first frequency (1 kHz) of the simulator's
			// model R100+(R1k|C100n) on the two measured channels, none on the others
			Analyzer analyzer = waitFor(() -> window.getMainWindow().getDataAnalyzer());
			waitFor(() -> analyzer.rawValues != null && analyzer.rawValues[0][0] > 0 && analyzer.rawValues[1][0] > 0);
			double wrc = 2 * Math.PI * 1000 * 1000 * 100e-9;
			double expected = Math.hypot(100 + 1000 / (1 + wrc * wrc), 1000 * wrc / (1 + wrc * wrc));
			assertEquals(expected, analyzer.rawValues[0][0], expected * 1e-3);
			assertEquals(expected, analyzer.rawValues[1][0], expected * 1e-3);
			assertEquals(-1.0, analyzer.rawValues[2][0]);
			waitFor(() -> MainController.streamer == null || MainController.streamer.getState()[0] == 2
					|| MainController.streamer.getState()[0] == -1);
		}
	}
}
