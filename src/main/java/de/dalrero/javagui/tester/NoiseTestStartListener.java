/*
 * Handles the noise test's start button. It copies the form's sample rate, repeat count and MEA
 * number into the waiting NoiseTestThread and then hides its frame, which ends that thread's wait
 * loop.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

final class NoiseTestStartListener implements ActionListener {

    NoiseTestStartListener(NoiseTestThread owner, JComboBox freqBox, JTextField repeatField, JComboBox meaBox) {
        this.owner = owner;
        this.freqBox = freqBox;
        this.repeatField = repeatField;
        this.meaBox = meaBox;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        owner.sampleRate = Integer.parseInt((String) freqBox.getSelectedItem());
        // One block is added because the thread skips the first one-second block. Example:
        // entering 3 gives repeatCount 4, and at 10000 S/s totalSamples is 40000.
        owner.repeatCount = Integer.parseInt(repeatField.getText()) + 1;
        owner.totalSamples = owner.sampleRate * owner.repeatCount;
        // Stored 1-based. A parse error above throws before the frame is hidden, so the form stays
        // open.
        owner.meaIndex = meaBox.getSelectedIndex() + 1;
        owner.frame.setVisible(false);
    }
    private NoiseTestThread owner;
    private JComboBox freqBox;
    private JTextField repeatField;
    private JComboBox meaBox;
}
