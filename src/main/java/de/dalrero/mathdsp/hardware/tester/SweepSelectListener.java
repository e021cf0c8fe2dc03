package de.dalrero.mathdsp.hardware.tester;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Sweep setup action listener class.
 */
final class SweepSelectListener implements ActionListener {
	/** Reference to the panel member variable (card layout). */
	private JPanel cardPanel;
	/** Reference to the sweepSelectBox member variable (combobox to select panels) */
	private JComboBox sweepSelectBox;

	/**
	 * Creates an action listener with the references passed.
	 * @param cardPanel panel for the sweep setup page
	 * @param sweepSelectBox combobox to select different sweep setups
	 */
	SweepSelectListener(MeasurementThread owner, JPanel cardPanel, JComboBox sweepSelectBox) {
		this.cardPanel = cardPanel;
		this.sweepSelectBox = sweepSelectBox;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		((CardLayout) cardPanel.getLayout()).show(cardPanel, (String) sweepSelectBox.getSelectedItem());
	}
}
