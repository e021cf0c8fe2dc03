package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.table.DefaultTableModel;

/**
 * "load" button of the voltage measure pattern: replaces the table rows with the pairs of a chosen
 * pattern file. An unreadable file leaves the table unchanged.
 */
final class VoltagePatternLoadAction implements ActionListener {
	private MeasurementThread owner;
	private DefaultTableModel tableModel;

	VoltagePatternLoadAction(MeasurementThread owner, DefaultTableModel tableModel) {
		this.owner = owner;
		this.tableModel = tableModel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(owner.tester.frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		int[][] inj = DeviceTester.loadInjectionPattern(chooser.getSelectedFile().getAbsolutePath());
		// Returns before the rows are cleared, so a failed load keeps the old pattern.
		if (inj == null) {
			return;
		}
		while (tableModel.getRowCount() > 0) tableModel.removeRow(0);
		// inj[1] is read at the same indices, so it must be at least as long as inj[0]. Row i
		// holds (plus, minus).
		for (int i = 0; i < inj[0].length; i++) {
			tableModel.addRow(new Integer[] {inj[0][i], inj[1][i]});
		}
	}
}
