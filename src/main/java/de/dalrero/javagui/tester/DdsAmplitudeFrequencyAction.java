package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * "set" of the DDS dialog: sends amplitude and frequency of the channel chosen in the box (shown
 * as hex numbers); non-numeric text throws and nothing is sent.
 */
final class DdsAmplitudeFrequencyAction implements ActionListener {
	private DeviceTesterPanel owner;
	private JComboBox channelBox;
	private JTextField ampField;
	private JTextField freqField;

	DdsAmplitudeFrequencyAction(DeviceTesterPanel owner, JComboBox channelBox, JTextField ampField, JTextField freqField) {
		this.owner = owner;
		this.channelBox = channelBox;
		this.ampField = ampField;
		this.freqField = freqField;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Every "0x" is removed and the rest is parsed as base 16, so "0x0A" gives channel 10. A
		// null selection throws before anything is sent.
		int channel = Integer.parseInt(channelBox.getSelectedItem().toString().replaceAll("0x", ""), 16);
		double amp = Double.parseDouble(ampField.getText());
		double frequency = Double.parseDouble(freqField.getText());
		// Amplitude and frequency go out as two separate raw frames, amplitude first.
		owner.sendRaw(owner.device.buildAmplitudeCmd(channel, amp));
		owner.sendRaw(owner.device.buildFrequencyCmd(channel, frequency));
	}
}
