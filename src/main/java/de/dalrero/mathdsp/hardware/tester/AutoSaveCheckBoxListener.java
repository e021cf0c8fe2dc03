/*
 * Keeps the auto-save directory field and its chooser button enabled exactly while the auto-save
 * checkbox is selected, reading the checkbox state on each action event.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

final class AutoSaveCheckBoxListener implements ActionListener {

	private JTextField autoSaveDirectoryField;
	private JCheckBox autoSaveEnableCheckBox;
	private JButton autoSaveSetDirectoryButton;

	AutoSaveCheckBoxListener(MeasurementThread owner, JTextField autoSaveDirectoryField, JCheckBox autoSaveEnableCheckBox, JButton autoSaveSetDirectoryButton) {
		this.autoSaveDirectoryField = autoSaveDirectoryField;
		this.autoSaveEnableCheckBox = autoSaveEnableCheckBox;
		this.autoSaveSetDirectoryButton = autoSaveSetDirectoryButton;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Both controls follow the same state, so unchecking disables editing the path and opening
		// the chooser together.
		autoSaveDirectoryField.setEnabled(autoSaveEnableCheckBox.isSelected());
		autoSaveSetDirectoryButton.setEnabled(autoSaveEnableCheckBox.isSelected());
	}
}
