/*
 * Copies the table rows into a two-row array, with plus values in row 0 and minus values in row 1,
 * and hands it with the chosen file to DeviceTester.saveInjectionPattern.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.table.DefaultTableModel;

/**
 * "save" button of the voltage measure pattern: writes the table rows (plus, minus) to a chosen
 * pattern file.
 */
final class VoltagePatternSaveAction implements ActionListener {
	private MeasurementThread owner;
	private DefaultTableModel tableModel;

	VoltagePatternSaveAction(MeasurementThread owner, DefaultTableModel tableModel) {
		this.owner = owner;
		this.tableModel = tableModel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(owner.tester.frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		int[][] inj = new int[2][tableModel.getRowCount()];
		for (int i = 0; i < inj[0].length; i++) {
			// The casts need Integer cells, the type the load action writes; a null cell fails on
			// unboxing.
			inj[0][i] = (Integer) tableModel.getValueAt(i, 0);
			inj[1][i] = (Integer) tableModel.getValueAt(i, 1);
		}
		DeviceTester.saveInjectionPattern(chooser.getSelectedFile(), inj);
	}
}
