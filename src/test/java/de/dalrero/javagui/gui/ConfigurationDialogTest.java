package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A configuration dialog of the Extra menu against the simulator: what the Battery Mode dialog
 * sends is what the device answers when the dialog is opened again.
 */
class ConfigurationDialogTest {

	@Test
	void batteryModeIsSentAndReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			JMenuItem item = ProgramDriver.menuItem(program.window.getJMenuBar(), "Battery Mode");
			SwingUtilities.invokeLater(item::doClick);
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Battery Mode"));
			ProgramDriver.onEdt(() -> {
				JCheckBox onBattery = (JCheckBox) ProgramDriver.find(dialog, c -> c instanceof JCheckBox);
				assertTrue(!onBattery.isSelected(), "the device starts on external power");
				onBattery.doClick();
				((JTextField) ProgramDriver.find(dialog, c -> c instanceof JTextField)).setText("42");
				return null;
			});
			ProgramDriver.press(dialog, "send");
			ProgramDriver.press(dialog, "close");
			ProgramDriver.waitFor(() -> !dialog.isShowing());

			// opened again, the dialog shows what it asks the device for
			SwingUtilities.invokeLater(item::doClick);
			Dialog reopened = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Battery Mode"));
			ProgramDriver.onEdt(() -> {
				assertTrue(((JCheckBox) ProgramDriver.find(reopened, c -> c instanceof JCheckBox)).isSelected(), "measure on battery");
				assertEquals("42", ((JTextField) ProgramDriver.find(reopened, c -> c instanceof JTextField)).getText(), "min. capacity");
				return null;
			});
		}
	}
}
