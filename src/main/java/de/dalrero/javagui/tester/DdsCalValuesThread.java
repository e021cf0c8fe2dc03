/*
 * Collects a DDS gain and offset in a modal form on its own thread and, on OK, sends each as a
 * scalar command and then a save command through the owner's communication link. Cancelling or
 * closing the form sends nothing. The owner's controller must be set before the thread starts,
 * since run reads it to reach the link.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * generate a thread and dialog for setting dds calibration values.
 */

final class DdsCalValuesThread extends Thread {

	/**
	 * @see Thread#Thread(String)
	 */

	DdsCalValuesThread(final TesterDialog owner, final String name) {
		super(name);
		this.owner = owner;
	}

	/** a reference to the owner dialog. */

	private TesterDialog owner;

	/**
	 * Main method of the thread.
	 */

	@Override
	public final void run() {
		final JPanel contentPane = new JPanel(new GridBagLayout());
		final JTextField gainField = new JTextField("", 6);
		final JTextField offsetField = new JTextField("", 6);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Set DDS calValues"), 0, 0);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Gain"), 0, 1);
		MathDspUtils.addToGridBag(contentPane, gainField, 1, 1);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Offset"), 0, 2);
		MathDspUtils.addToGridBag(contentPane, offsetField, 1, 2);
		final int showConfirmDialog;
		if ( (showConfirmDialog = JOptionPane.showConfirmDialog(
					null, contentPane, "DDS calValues",
						JOptionPane.OK_CANCEL_OPTION))
								== JOptionPane.OK_OPTION) {
			// Both fields are parsed before any command is sent, so empty or non-numeric text
			// throws NumberFormatException here and nothing reaches the device; offset goes to
			// index 0 and gain to index 1.
			final double[] calValues = new double[] { Double.parseDouble( offsetField.getText() ), Double.parseDouble( gainField.getText() ) };
			for (int i = 0; i < calValues.length; i++) {
				owner.controller.getCommLink().sendCommand(
						MeaDevice.createScalarCommand(
								i,
									calValues[i]) );
			}
			owner.controller.getCommLink().sendCommand(
				MeaDevice.createSaveCommand());
		} else return;
	}
}
