/*
 * Lets the user pick the auto-save directory: opens a directory-only chooser starting at the path
 * currently in the field and writes the chosen directory back into that field. Cancelling or
 * closing the chooser leaves the field unchanged.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

final class AutoSavePathChooseListener implements ActionListener {

	private JTextField autoSaveDirectoryField;
	private JButton autoSaveSetDirectoryButton;

	AutoSavePathChooseListener(MeasurementThread owner, JTextField autoSaveDirectoryField, JButton autoSaveSetDirectoryButton) {
		this.autoSaveDirectoryField = autoSaveDirectoryField;
		this.autoSaveSetDirectoryButton = autoSaveSetDirectoryButton;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		final JFileChooser autoSavePathChooser = new JFileChooser();
		autoSavePathChooser.setCurrentDirectory(new File(autoSaveDirectoryField.getText()));
		autoSavePathChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		autoSavePathChooser.setMultiSelectionEnabled(false);
		// Positioned relative to the button; showSaveDialog blocks until the chooser is closed and
		// returns which option ended it.
		final int returnValue = autoSavePathChooser.showSaveDialog(autoSaveSetDirectoryButton);
		if (returnValue != JFileChooser.APPROVE_OPTION) {
			return;
		}
		autoSaveDirectoryField.setText(autoSavePathChooser.getSelectedFile().toString());
	}
}
