/*
 * Handles the send button of the set-device-id form: it checks the serial and date text, writes
 * their bytes and the UID bytes into the selected slot's stored configuration, and sends that
 * configuration on the slot's channel in one frame. Nothing here closes the form.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.utility.HexTextField;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * sends the device id entered in the set-device-id dialog over i2c
 */

final class SetDeviceIdListener implements ActionListener {

	private HexTextField serialField;
	private HexTextField dateField;
	private JDialog dialog;
	private JComboBox slotBox;
	private HexTextField uidField;
	private TesterDialog owner;

	SetDeviceIdListener(final TesterDialog owner,
			final HexTextField serialField, final HexTextField dateField,
			final JDialog dialog, final JComboBox slotBox, final HexTextField uidField) {
		this.owner = owner;
		this.serialField = serialField; 
		this.dateField = dateField;
		this.dialog = dialog;
		this.slotBox = slotBox;
		this.uidField = uidField;
	}
	
	@Override
	public final void actionPerformed(final ActionEvent e) {
		final int[] cmdToSend;
		final String serialNumberString = this.serialField.getText();
		final String dateString = this.dateField.getText();
		// Only five-character texts pass, which is the width of two hex bytes with a space, as in
		// the default "00 00".
		if ( serialNumberString.length() != 5 ||
		     dateString.length() != 5) {
			JOptionPane.showMessageDialog(dialog, "Length of serial number "
					+ "and date needs to be 4 byte.");
			return;
		}
		cmdToSend = MathDspUtils.newFrame(0xdf, 15);
		final int indexI2c = this.slotBox.getSelectedIndex();
		final int channelI2c = owner.slotChannels[indexI2c];
		// This is the owner's array itself, and the sixteen HybridAmp slots share one array, so
		// these writes change it for all of them.
		final int[] deviceId = owner.slotConfigs[indexI2c];
		final int[] serialNumber = this.serialField.getBytes();
		final int[] date = this.dateField.getBytes();
		final int[] UId = this.uidField.getBytes();
		deviceId[3] = serialNumber[0];
		deviceId[4] = serialNumber[1];
		deviceId[5] = date[0];
		deviceId[6] = date[1];
		deviceId[10] = UId[0];
		deviceId[11] = UId[1];
		cmdToSend[2] = 0x04;
		cmdToSend[3] = channelI2c;
		cmdToSend[4] = 0x02;
		int j = 0;
		// Indices 5 to 16 take the twelve config bytes; together with indices 2 to 4 this fills
		// fifteen positions, the length given to newFrame.
		for (int i = 5; i < 17; i++) {
			cmdToSend[i] = deviceId[j++];
		}
		owner.controller.getCommLink().sendCommand(cmdToSend);
	}
}
