/*
 * On each action, reads the channel from the combo box and the amplitude and frequency from two
 * text fields, then sends an amplitude command followed by a frequency command for that channel.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

final class ChannelSetListener implements ActionListener {

    private DeviceTester tester;
    private JComboBox channelBox;
    private JTextField amplitudeField;
    private JTextField frequencyField;

    ChannelSetListener(
            DeviceTester tester,
            JComboBox box,
            JTextField amplitudeField,
            JTextField frequencyField
    ) {

        this.tester = tester;
        this.channelBox = box;
        this.amplitudeField = amplitudeField;
        this.frequencyField = frequencyField;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {

        // The item text is read as hex after "0x" is removed, so "0x1f" gives 31 and "10" gives
        // 16. All three values are parsed before either send, so any parse error throws out of the
        // listener and no command goes out.
        int channel =
                Integer.parseInt(channelBox.getSelectedItem().toString().replaceAll("0x", ""), 16);
        double amplitude = Double.parseDouble(amplitudeField.getText());
        double frequency = Double.parseDouble(frequencyField.getText());

        tester.send(EitDevice.buildAmplitudeCommand(channel, amplitude));
        tester.send(EitDevice.buildFrequencyCommand(channel, frequency));
    }
}
