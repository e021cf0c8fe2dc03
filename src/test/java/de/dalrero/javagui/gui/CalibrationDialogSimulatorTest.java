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
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * The PGStat test station (issue 11) on the simulated ASPGStat: Extra ▸ Test Station ▸
 * PotentiostatTest runs the HS DAC gain/offset calibration (one setup, nine set values), evaluates
 * the saved DC data and writes gain and offset of the DAC to the device. The simulator's HS DAC
 * outputs 1.004 · set value + 1 mV, so the calibration must find gain 1/1.004 and offset -1 mV.
 */
class CalibrationDialogSimulatorTest {

	@TempDir
	Path saveDir;

	@Test
	void hsDacCalibrationWritesGainAndOffset() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "aspgstat", "--port", "0", "--search-port", "0", "--time-scale", "0.05");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			program.controller.getSaveDirectories()[0] = saveDir.toString();
			JMenuItem item = waitFor(() -> menuItem(program.window.getJMenuBar().getSubElements(), "Test Station"));
			onEdt(() -> {
				item.doClick();
				return null;
			});
			press(waitFor(() -> dialog("TestStation")), "PotentiostatTest");
			Dialog choice = waitFor(() -> dialog("Pruef-Test"));
			JList<?> kinds = (JList<?>) waitFor(() -> find(choice, c -> c instanceof JList));
			onEdt(() -> {
				kinds.setSelectedValue(CalibrationDialog.CalibrationTestKind.HSDAC_GAIN_OFFSET, true);
				return null;
			});
			press(choice, "OK");

			Path result = waitFor(() -> {
				try (var runs = Files.list(saveDir)) {
					return runs.map(p -> p.resolve("Result.txt")).filter(Files::exists).findFirst().orElse(null);
				}
			});
			assertEquals("HSDAC_Gain_Offset\tPASS", Files.readString(result).trim());

			// offset and gain as the evaluation wrote them, and as the device keeps them (DAC 2 at address 4)
			List<String> lines = Files.readAllLines(result.resolveSibling("HSDAC_GainOffset").resolve("HSDAC_GainOffset.txt"));
			String[] written = lines.get(1).split("\t");
			PGStatDevice device = (PGStatDevice) program.controller.getConnection().getHandler();
			double[] stored = new double[2];
			for (int option = 0; option < 2; option++) {
				device.clearPendingValue();
				program.controller.getCommLink().sendCommand(device.buildGainSetCmd(4, 2, option));
				waitFor(() -> !Double.isNaN(device.getPendingValue()));
				stored[option] = device.getPendingValue();
				assertEquals(Double.parseDouble(written[1 - option]), stored[option], 1e-3 * Math.abs(stored[option]));
			}
			assertEquals(1 / 1.004, stored[0], 1e-4);
			assertEquals(-1e-3, stored[1], 1e-6);
		}
	}

	private static JMenuItem menuItem(MenuElement[] elements, String text) {
		for (MenuElement e : elements) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
				return (JMenuItem) e;
			}
			JMenuItem inner = menuItem(e.getSubElements(), text);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
