package de.dalrero.javagui.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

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
			ProgramDriver.typeSweep(dialog);
			ProgramDriver.waitFor(() -> tree.setups().length == 1);
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) program.measureSpectrum(tree).getUserObject());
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
				program.controller.getSaveDirectories()[0] = folder + File.separator; // the "Directory" button's choice
				for (String box : new String[] {"Autosave", "Show measured data in tree too"}) {
					((AbstractButton) ProgramDriver.find(program.window, c -> c instanceof AbstractButton && box.equals(((AbstractButton) c).getText()))).setSelected(true);
				}
				((JComboBox<?>) ProgramDriver.find(program.window, c -> c instanceof JComboBox && ".xls".equals(((JComboBox<?>) c).getItemAt(1)))).setSelectedItem(".xls");
				return null;
			});
			FrequencySpectrum spectrum = (FrequencySpectrum) program.measureSpectrum(tree).getUserObject();
			File xls = ProgramDriver.waitFor(() -> {
				try (java.util.stream.Stream<Path> files = Files.walk(folder)) {
					return files.filter(p -> p.toString().endsWith(spectrum.getName() + ".xls")).map(Path::toFile).findFirst().orElse(null);
				}
			});
			Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
			double[][] columns = {spectrum.getFrequencies(), spectrum.getReal(), spectrum.getImag()};
			for (int c = 0; c < columns.length; c++) {
				for (int i = 0; i < columns[c].length; i++) {
					// below the header rows and the column names: frequency, real and imaginary part
					assertEquals(columns[c][i], ((NumberCell) sheet.getCell(c, 6 + i)).getValue(), 1e-9 * Math.abs(columns[c][i]));
				}
			}
		}
	}
}
