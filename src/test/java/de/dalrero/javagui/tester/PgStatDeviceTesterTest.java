package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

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
}
