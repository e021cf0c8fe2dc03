/*
 * Exercises four configuration dialogs of the Extra menu against an instrument simulator. Each
 * test starts a simulator for one device type and a ProgramDriver on its port, both in
 * try-with-resources so they close afterwards. The test clicks a menu item, waits for the dialog
 * by its title, edits fields on the event thread through onEdt and presses a button. It then
 * reopens the dialog, or presses its get button, to check that the device answers with the value
 * that was sent.
 */
package de.dalrero.javagui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Configuration dialogs of the Extra menu against the simulator: what the Battery Mode,
 * Temperature Regulation, start-measurement settling and SyncGroup dialogs send is what the device
 * answers when they read it again.
 */
class ConfigurationDialogTest {

	@Test
	void batteryModeIsSentAndReadBack() throws Exception {
		// Port 0 is passed for both ports; the driver connects to whatever port the simulator
		// reports through getPort.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			JMenuItem item = ProgramDriver.menuItem(program.window.getJMenuBar(), "Battery Mode");
			// invokeLater returns at once, so the test thread is not held by the dialog's event
			// loop and can wait for the dialog to appear.
			SwingUtilities.invokeLater(item::doClick);
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Battery Mode"));
			ProgramDriver.onEdt(() -> {
				JCheckBox onBattery = (JCheckBox) ProgramDriver.find(dialog, c -> c instanceof JCheckBox);
				// The later check for a selected box only proves the send if the box starts
				// cleared.
				assertTrue(!onBattery.isSelected(), "the device starts on external power");
				onBattery.doClick();
				((JTextField) ProgramDriver.find(dialog, c -> c instanceof JTextField)).setText("42");
				return null;
			});
			ProgramDriver.press(dialog, "send");
			ProgramDriver.press(dialog, "close");
			// Waiting until the first dialog hides keeps dialog("Battery Mode") from finding it
			// again instead of the reopened one.
			ProgramDriver.waitFor(() -> !dialog.isShowing());

			// opened again, the dialog shows what it asks the device for
			SwingUtilities.invokeLater(item::doClick);
			// A freshly opened dialog fills its fields from the device, so these values are what
			// the simulator stored.
			Dialog reopened = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Battery Mode"));
			ProgramDriver.onEdt(() -> {
				assertTrue(((JCheckBox) ProgramDriver.find(reopened, c -> c instanceof JCheckBox)).isSelected(), "measure on battery");
				assertEquals("42", ((JTextField) ProgramDriver.find(reopened, c -> c instanceof JTextField)).getText(), "min. capacity");
				return null;
			});
		}
	}

	@Test
	void temperatureRegulationIsSetAndReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			JMenuItem item = ProgramDriver.menuItem(program.window.getJMenuBar(), "Temperature Regulation");
			SwingUtilities.invokeLater(item::doClick);
			// The dialog's title spells "Temperatur", unlike the menu item, and the lookup must
			// match the title exactly.
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Temperatur Regulation"));
			// the NTC fields (beta, reference, Tn) come first
			List<JTextField> ntc = ProgramDriver.onEdt(() -> ProgramDriver.components(dialog, JTextField.class).subList(0, 3));
			ProgramDriver.onEdt(() -> {
				ntc.get(0).setText("3950");
				ntc.get(1).setText("10000");
				ntc.get(2).setText("25");
				return null;
			});
			ProgramDriver.press(dialog, "set");
			// This switches regulation on; the reopened dialog checks that at the end of the test.
			ProgramDriver.press(dialog, "regulation");
			ProgramDriver.onEdt(() -> {
				// Clearing the fields ensures that whatever appears after "get" was read from the
				// device.
				ntc.forEach(f -> f.setText(""));
				return null;
			});
			ProgramDriver.press(dialog, "get");
			// The values come back formatted as doubles, so "25" reads "25.0"; waiting on the last
			// field assumes the first two are filled no later than it.
			ProgramDriver.waitFor(() -> "25.0".equals(ntc.get(2).getText()));
			assertEquals("3950.0", ntc.get(0).getText());
			assertEquals("10000.0", ntc.get(1).getText());

			// opened again, the regulation reads as switched on
			ProgramDriver.onEdt(() -> {
				// The first dialog is disposed so that the lookup below can only find the new one.
				dialog.dispose();
				item.doClick();
				return null;
			});
			Dialog reopened = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Temperatur Regulation"));
			assertTrue(ProgramDriver.onEdt(() -> ((JToggleButton) ProgramDriver.find(reopened,
					c -> c instanceof JToggleButton && "regulation".equals(((JToggleButton) c).getText()))).isSelected()));
		}
	}

	@Test
	void startMeasurementSettlingIsSetAndReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "aspgstat", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			JMenuItem item = ProgramDriver.menuItem(program.window.getJMenuBar(), "Set start measurement settling");
			SwingUtilities.invokeLater(item::doClick);
			// The menu item opens a dialog titled "Set Output Relays", and the lookup uses that
			// title.
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Set Output Relays"));
			ProgramDriver.onEdt(() -> {
				((JTextField) ProgramDriver.find(dialog, c -> c instanceof JTextField)).setText("730");
				return null;
			});
			ProgramDriver.press(dialog, "Set");
			ProgramDriver.waitFor(() -> !dialog.isShowing());

			SwingUtilities.invokeLater(item::doClick);
			Dialog reopened = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Set Output Relays"));
			JTextField settling = (JTextField) ProgramDriver.onEdt(() -> ProgramDriver.find(reopened, c -> c instanceof JTextField));
			// Unlike Battery Mode, this dialog opens with its default of 250 and does not read the
			// device until Get is pressed.
			assertEquals("250", settling.getText(), "the dialog's default before Get");
			ProgramDriver.press(reopened, "Get");
			// Get fills the field asynchronously, so the test waits for 730 instead of asserting
			// it at once.
			ProgramDriver.waitFor(() -> "730".equals(settling.getText()));
		}
	}

	@Test
	void syncGroupIsSetAndReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx5", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			SwingUtilities.invokeLater(ProgramDriver.menuItem(program.window.getJMenuBar(), "SyncGroup Config")::doClick);
			Dialog dialog = ProgramDriver.waitFor(() -> ProgramDriver.dialog("Sync Feature"));
			JCheckBox slot1 = (JCheckBox) ProgramDriver.onEdt(() -> ProgramDriver.find(dialog, c -> c instanceof JCheckBox));
			@SuppressWarnings("rawtypes")
			List<JComboBox> boxes = ProgramDriver.onEdt(() -> ProgramDriver.components(dialog, JComboBox.class));
			// group 1: slot 1, SyncIn 1, SyncOut 2
			ProgramDriver.onEdt(() -> {
				slot1.setSelected(true);
				// Per the comment above, box 0 picks the group, box 1 the SyncIn and box 2 the
				// SyncOut; index 1 means SyncIn 1 and index 2 means SyncOut 2.
				boxes.get(1).setSelectedIndex(1);
				boxes.get(2).setSelectedIndex(2);
				return null;
			});
			ProgramDriver.press(dialog, "set");
			// group 2 holds nothing; group 1 reads back as set
			ProgramDriver.onEdt(() -> {
				// Switching to group 2 reloads the slot box and both sync boxes for that group;
				// switching back shows group 1 as it was set.
				boxes.get(0).setSelectedIndex(1);
				assertTrue(!slot1.isSelected() && boxes.get(1).getSelectedIndex() == 0 && boxes.get(2).getSelectedIndex() == 0, "group 2");
				boxes.get(0).setSelectedIndex(0);
				assertTrue(slot1.isSelected(), "slot 1 in group 1");
				assertEquals(1, boxes.get(1).getSelectedIndex(), "SyncIn");
				assertEquals(2, boxes.get(2).getSelectedIndex(), "SyncOut");
				// The dialog is disposed before the try block closes the program and the
				// simulator.
				dialog.dispose();
				return null;
			});
		}
	}
}
