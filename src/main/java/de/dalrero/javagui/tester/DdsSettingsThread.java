/*
 * Asks for a DDS amplitude and frequency in a modal form on its own thread and, on OK, sends both
 * as value commands through the owner's communication link; cancelling sends nothing.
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
 * generate a thread and dialog for setting dds parameters.
 */

final class DdsSettingsThread extends Thread {
	
	/**
	 * @see Thread#Thread(String)
	 */
	
	DdsSettingsThread( final TesterDialog owner, final String name) {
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
		// Defaults are prefilled, so pressing OK at once sends amplitude 0.001 and frequency 1000,
		// since Double.parseDouble reads 1e3 as 1000.0.
		final JTextField amplitudeField = new JTextField("0.001", 6);
		final JTextField freqField = new JTextField("1e3", 6);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Set DDS settings"), 0, 0);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Amplitude"), 0, 1);
		MathDspUtils.addToGridBag(contentPane, amplitudeField, 1, 1);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Frequency"), 0, 2);
		MathDspUtils.addToGridBag(contentPane, freqField, 1, 2);
		final int showConfirmDialog;
		if ((showConfirmDialog = JOptionPane.showConfirmDialog(null, contentPane, "DDS settings", JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) {
			// Both texts are parsed before either command goes out, so a non-numeric entry throws
			// NumberFormatException and sends nothing; amplitude then uses value index 0 and
			// frequency index 1.
			final double freq = Double.parseDouble( freqField.getText() );
			final double amp = Double.parseDouble( amplitudeField.getText() );
			owner.controller.getCommLink().sendCommand(MeaDevice.createValueCommand(0, amp));
			owner.controller.getCommLink().sendCommand(MeaDevice.createValueCommand(1, freq));
		} else return;
	}
}
