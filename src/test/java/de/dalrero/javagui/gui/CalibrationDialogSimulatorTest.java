package de.dalrero.javagui.gui;

import static de.dalrero.javagui.ProgramDriver.dialog;
import static de.dalrero.javagui.ProgramDriver.find;
import static de.dalrero.javagui.ProgramDriver.onEdt;
import static de.dalrero.javagui.ProgramDriver.press;
import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * The PGStat test station on the simulated ASPGStat: Extra ▸ Test Station. The
 * PotentiostatTest runs the HS DAC gain/offset calibration (one setup, nine set values), the
 * PruefProtokoll Test the HR DAC one, each evaluates the saved DC data and writes gain and offset of
 * its DAC to the device. The simulator's HS DAC outputs 1.004 · set value + 1 mV, its HR DAC 1.002 ·
 * set value + 0.5 mV, so the calibrations must find gain 1/1.004 and offset -1 mV, and 1/1.002 and
 * -0.5 mV (the HR setup measures once a second and its evaluation drops 75 samples a step). The
 * heat-up run gets its verdict. The FW Test evaluates the simulator's data: the CtrlAmp bandwidth
 * (the DC data's "Time [ms]"), W2 bias (the work voltage of channel 2 in a master's DC frame), ramp
 * (triangles), pulse (push-pull), voltage gain stage (x100 reads through its own gain), TIA bandwidth (spectra during
 * the run) and compliance voltage (the counter voltage) kinds.
 */
class CalibrationDialogSimulatorTest {

	@TempDir
	Path saveDir;

	@Test
	void dacCalibrationsWriteGainAndOffset() throws Exception {
		// A time scale of 0.00002 makes one device hour 3600 s × 0.00002 = 72 ms.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "aspgstat", "--port", "0", "--search-port", "0", "--time-scale", "0.00002");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// Every run folder lands in the per-test temp directory, where run() looks for it.
			program.controller.getSaveDirectories()[0] = saveDir.toString();
			PGStatDevice device = (PGStatDevice) program.controller.getConnection().getHandler();
			// HS DAC (2) by the PotentiostatTest, HR DAC (1) by the PruefProtokoll Test
			for (int dac = 2; dac > 0; dac--) {
				String name = dac == 2 ? "HSDAC" : "HRDAC";
				Path result = run(program, dac == 2 ? "PotentiostatTest" : "PruefProtokoll Test", "Pruef-Test",
						CalibrationDialog.CalibrationTestKind.valueOf(name + "_GAIN_OFFSET"), name + "_Gain_Offset");
				assertEquals(name + "_Gain_Offset\tPASS", Files.readString(result).trim());

				// offset and gain as the evaluation wrote them, and as the device keeps them (DAC at address 4)
				List<String> lines = Files.readAllLines(result.resolveSibling(name + "_GainOffset").resolve(name + "_GainOffset.txt"));
				String[] written = lines.get(1).split("\t");
				double[] stored = new double[2];
				for (int option = 0; option < 2; option++) {
					// Clearing first makes the wait below see this option's answer, not the
					// previous one's.
					device.clearPendingValue();
					program.controller.getCommLink().sendCommand(device.buildGainSetCmd(4, dac, option));
					waitFor(() -> !Double.isNaN(device.getPendingValue()));
					stored[option] = device.getPendingValue();
					// The file's columns come in the opposite order to the options: option 0
					// (gain) is written[1], option 1 (offset) is written[0]. The tolerance is 0.1
					// % of the stored value.
					assertEquals(Double.parseDouble(written[1 - option]), stored[option], 1e-3 * Math.abs(stored[option]));
				}
				// dac 2 gives 1/1.004, dac 1 gives 1/1.002.
				assertEquals(1 / (1 + 0.002 * dac), stored[0], 1e-4);
				// dac 2 gives -1 mV, dac 1 gives -0.5 mV.
				assertEquals(-0.5e-3 * dac, stored[1], 1e-6);
			}
			// ten hours of heat-up at 72 ms a device hour
			assertEquals("HeatUp\tPASS", Files.readString(run(program, "PruefProtokoll Test", "Pruef-Test",
					CalibrationDialog.CalibrationTestKind.HEAT_UP, "HeatUp")).trim());
		}
	}

	@Test
	void firmwareTestsEvaluateTheSimulatorsData() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "aspgstat", "--port", "0", "--search-port", "0", "--time-scale", "0.00002");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			program.controller.getSaveDirectories()[0] = saveDir.toString();
			// a step to 1 V without settling: no slope at any bandwidth
			assertEquals(List.of("high\t0.0e0", "normal\t0.0e0", "low\t0.0e0"),
					data(firmwareTest(program, "CTRLAMP_BW_TEST", "CtrlAmp_Bandwidth_Test", "FAIL"), "CtrlAmpBandwidthTestData_CtrlAmp_Bandwidth_Test/CtrlAmpBandwidthTestData"));
			// no bias is set: the W2 stays at 0 V
			assertEquals(List.of("-1.0e0\t0.0e0\t1.0e2\tX", "0.0e0\t0.0e0\t-", "1.0e0\t0.0e0\t1.0e2\tX"),
					data(firmwareTest(program, "W2_BIAS_GAIN_OFFSET_TEST", "W2_Bias_Gain_Offset_Test", "FAIL"), "W2_BiasTest_W2_Bias_Gain_Offset_Test/W2_BiasTestData"));
			// the slow ramps (-2 to 2 V) of the HR DAC follow its gain; the ideal ramp nearest 0 V is at -16 mV
			assertEquals("HR\t1kR\t5.0e-2\t1.004e0\t-1.5532e-2\t5.2403e-4\t OFFSET",
					data(firmwareTest(program, "RAMP_HR_TEST", "Ramp_HR_Test", "FAIL"), "RampTest_Ramp_HR_Test/RampTest").get(0));
			// ten triangles from 0.5 V, each alike
			firmwareTest(program, "LINECHANGE_CYCLIC_TEST", "LineChange_Cyclic", "PASS");
			// the push-pull pulses (±50 mV about a base rising 30 mV a period) follow the ideal
			firmwareTest(program, "PULSE_TEST", "Pulse_Test", "PASS");
			// 10 mV of the HR DAC (10.52 mV), through the x100 stage with its 0.1 % gain error
			assertEquals(List.of("x1\t1.052e-2", "x1\t1.052e-2", "x100\t1.0531e-2", "x100\t1.0531e-2"),
					data(firmwareTest(program, "VOLTAGE_GAINSTAGE_TEST", "VoltageGain_Test", "FAIL"), "VoltageGainstageMeasData_VoltageGain_Test/VoltageGainstageMeasData"));
			// |Z| at 1 kHz of the model R100+(R1k|C100n), alike at every TIA bandwidth
			assertEquals(List.of("100k\u2126\thigh\t9.3292e2", "100k\u2126\tnormal\t9.3292e2", "100k\u2126\tlow\t9.3292e2"),
					data(firmwareTest(program, "TIA_BW_TEST", "Tia_BW_Test", "FAIL"), "TIA_BW_Tia_BW_Test/TIA_BW_Data").subList(0, 3));
			// the HS DAC's 10 V read 10.04 V at the counter electrode: more than 10 mV off
			assertEquals("100R\t1.0041e1\t1.004e1\t9.146e-3",
					data(firmwareTest(program, "COMPLIANCE_VOLTAGE_TEST", "ComplianceVoltage_Test", "FAIL"), "ComplianceTestData_ComplianceVoltage_Test/avgValues").get(0));
		}
	}

	/** Runs an FW Test kind and checks its verdict; returns its folder. */
	private Path firmwareTest(ProgramDriver program, String kind, String name, String verdict) throws Exception {
		Path result = run(program, "FW Test", "FirmwareCheck MeasTest", CalibrationDialog.ExtendedTestKind.valueOf(kind), name);
		assertEquals(name + "\t" + verdict, Files.readString(result).trim());
		// The run's folder, which holds Result.txt and the data subfolders.
		return result.getParent();
	}

	/** The rows after the header of a text file the test wrote into its run's folder. */
	private static List<String> data(Path run, String file) throws Exception {
		List<String> lines = Files.readAllLines(run.resolve(file + ".txt"));
		// A view of the read lines that drops only the header row.
		return lines.subList(1, lines.size());
	}

	/**
	 * Extra ▸ Test Station, presses a test button and chooses the kind in its dialog; returns the
	 * verdict file (Result.txt) of the run, in the folder that starts with the test's name.
	 */
	private Path run(ProgramDriver program, String button, String title, Object kind, String name) throws Exception {
		// The Test Station stays open between runs, so it is opened only once.
		if (dialog("TestStation") == null) {
			onEdt(() -> {
				ProgramDriver.menuItem(program.window.getJMenuBar(), "Test Station").doClick();
				return null;
			});
		}
		press(waitFor(() -> dialog("TestStation")), button);
		Dialog choice = waitFor(() -> dialog(title));
		JList<?> kinds = (JList<?>) waitFor(() -> find(choice, c -> c instanceof JList));
		onEdt(() -> {
			// kind must equal an item of the list, here an enum constant of the chosen test kind,
			// or nothing is selected.
			kinds.setSelectedValue(kind, true);
			return null;
		});
		press(choice, "OK");
		return waitFor(() -> {
			// The folder can exist before Result.txt is written, hence the check that the file
			// exists. Each name runs only once per test; otherwise findFirst could return an
			// earlier run's folder.
			try (var runs = Files.list(saveDir)) {
				return runs.filter(p -> p.getFileName().toString().startsWith(name + "_")).map(p -> p.resolve("Result.txt"))
						.filter(Files::exists).findFirst().orElse(null);
			}
		});
	}
}
