/*
 * Handles the signal test form's start button. It copies the rate, run time, parsed channel list,
 * first save directory and stimulus choice into SignalTestThread and hides its frame, which ends
 * that thread's wait.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

final class SignalTestStartListener implements ActionListener {

    SignalTestStartListener(SignalTestThread owner, JComboBox freqBox, JTextField repeatField, JComboBox meaBox, JTextField channelField, JCheckBox stimBox) {
        this.owner = owner;
        this.freqBox = freqBox;
        this.repeatField = repeatField;
        this.meaBox = meaBox;
        this.channelField = channelField;
        this.stimBox = stimBox;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        owner.sampleRate = Integer.parseInt((String) freqBox.getSelectedItem());
        // Run time is in seconds with no extra block. Example: 3 s at 10000 S/s gives totalSamples
        // 30000.
        owner.repeatCount = Integer.parseInt(repeatField.getText());
        owner.totalSamples = owner.sampleRate * owner.repeatCount;
        meaBox.getSelectedIndex();
        final String text = channelField.getText();
        // The channel list is parsed the same way as in ParamsStartListener: spaces removed, then
        // split on commas.
        final String[] chlist = text.replace(" ", "").split(",");
        owner.channels = new int[chlist.length];
        for (int i = 0; i < owner.channels.length; ++i) {
            owner.channels[i] = Integer.parseInt(chlist[i]);
        }
        // The save directory is read through the thread's own owner host.
        owner.dataDir = owner.owner.dialog.controller.getSaveDirectories()[0];
        owner.stimulus = stimBox.isSelected();
        // The frame is hidden last, so a parse error above leaves the form open.
        owner.frame.setVisible(false);
    }
    private SignalTestThread owner;
    private JComboBox freqBox;
    private JTextField repeatField;
    private JComboBox meaBox;
    private JTextField channelField;
    private JCheckBox stimBox;
}
