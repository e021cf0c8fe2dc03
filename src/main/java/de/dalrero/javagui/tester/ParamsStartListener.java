/*
 * Handles the EIS test form's start button. It parses the frequency range, step count, a single
 * amplitude, the mode index, a comma-separated channel list and the sample count into the owning
 * EisTestThread, records the first save directory, and hides the owner's window.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

final class ParamsStartListener implements ActionListener {

    ParamsStartListener(EisTestThread owner, JTextField minField, JTextField maxField, JTextField countField, JTextField valueField, JComboBox modeBox, JTextField channelField, JTextField repeatField) {
        this.owner = owner;
        this.minField = minField;
        this.maxField = maxField;
        this.countField = countField;
        this.valueField = valueField;
        this.modeBox = modeBox;
        this.channelField = channelField;
        this.repeatField = repeatField;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        owner.freqStart = Double.parseDouble(minField.getText());
        owner.freqStop = Double.parseDouble(maxField.getText());
        owner.stepCount = Integer.parseInt(countField.getText());
        // The one value field becomes a single-element amplitude array.
        owner.amplitudes = new double[]{Double.parseDouble(valueField.getText())};
        // The 0-based combo index is stored in owner.channel, separate from the channels list
        // below.
        owner.channel = this.modeBox.getSelectedIndex();
        final String text = channelField.getText();
        // Spaces are removed before splitting. Example: " 3, 12 ,40" becomes "3,12,40" and then
        // {3, 12, 40}. An empty field yields one empty string, which parseInt rejects.
        final String[] chlist = text.replace(" ", "").split(",");
        owner.channels = new int[chlist.length];
        for (int i = 0; i < owner.channels.length; ++i) {
            owner.channels[i] = Integer.parseInt(chlist[i]);
        }
        owner.sampleCount = Integer.parseInt(repeatField.getText());
        // This uses the first of the controller's save directories.
        owner.directory = owner.host.dialog.controller.getSaveDirectories()[0];
        // The window is hidden last, so any NumberFormatException above leaves it open, with the
        // owner's fields set only up to the failing parse.
        owner.window.setVisible(false);
    }
    private EisTestThread owner;
    private JTextField minField;
    private JTextField maxField;
    private JTextField countField;
    private JTextField valueField;
    private JComboBox modeBox;
    private JTextField channelField;
    private JTextField repeatField;
}
