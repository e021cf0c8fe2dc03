/*
 * Lets the user pick a slot, a comma-separated channel list and a mode in a modal form on its own
 * thread, then sends one HybridAmp command per channel through the owner's communication link. The
 * whole channel list is parsed first, and any bad entry shows an error message instead of sending.
 * Cancelling the form sends nothing.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for setting the mode of a hybridAmp.
 */

final class HybridAmpModeThread extends Thread {
	
	/**
	 * @see Thread#Thread(String)
	 */
	
	HybridAmpModeThread(final TesterDialog owner, final String name) {
		super(name);
		this.owner = owner;
	}

	/** A reference to the owner dialog. */
	
	private TesterDialog owner;

	/**
	 * Main method of the thread. 
	 */
	
	@Override
	public final void run() {
		final JPanel contentPane = new JPanel(new GridBagLayout());
		final String[] modes = { "EFP", "EIS" };
		// Labels run from "Slot 1" to "Slot 16"; the selected label is later split on its space to
		// recover the 1-based slot number that is sent to the device.
		final String[] slots = new String[16];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = "Slot " + Integer.toString(i + 1);
		}
		final JComboBox modeBox = new JComboBox(modes);
		final JComboBox slotBox = new JComboBox(slots);
		// The prefilled text is only a hint: "1,2,3 ..." becomes the entry "3..." once spaces are
		// removed, which fails to parse and shows the error.
		final JTextField channelField = new JTextField("1,2,3 ...", 12);
		MathDspUtils.addToGridBag(contentPane, new JLabel("HybridAmp mode"), 0, 0);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Slot"), 0, 1);
		MathDspUtils.addToGridBag(contentPane, slotBox, 1, 1);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Channel"), 0, 2);
		MathDspUtils.addToGridBag(contentPane, channelField, 1, 2);
		MathDspUtils.addToGridBag(contentPane, new JLabel("Mode"), 0, 3);
		MathDspUtils.addToGridBag(contentPane, modeBox, 1, 3);
		final int showConfirmDialog;
		if ((showConfirmDialog = JOptionPane.showConfirmDialog(null,
				contentPane,
				"Hybrid Amp mode",
				JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) {
			// Spaces are dropped before splitting, so " 1, 4 " gives [1, 4]; empty text yields one
			// empty entry, which also fails to parse.
			final String[] channels = channelField.getText().replace(" ", "").split(",");
			final int[] channelNumbers = new int[channels.length];
			try {
				for (int i = 0; i < channels.length; i++) {
					channelNumbers[i] = Integer.parseInt(channels[i]);
				}
			} catch (final NumberFormatException e) {
				JOptionPane.showMessageDialog(null,
						"Invalid channel list: " + channelField.getText(),
						"Hybrid Amp mode",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			final int slotNumber = Integer.parseInt(((String) slotBox.getSelectedItem()).split(" ")[1]);
			// The mode index is made 1-based, so EFP sends 1 and EIS sends 2.
			final int mode = modeBox.getSelectedIndex() + 1;
			for (int ch : channelNumbers) {
				// One command is sent per listed channel. Entered channels are 1-based and sent
				// 0-based, so "1,2" gives 0 and 1. A non-integer entry is reported before any
				// command is sent.
				owner.controller.getCommLink().sendCommand(
						MeaDevice.createHybridAmpCommand(
								slotNumber,
								ch - 1,
								mode) );
			}
		} else return;
	}
}
