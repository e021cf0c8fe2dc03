/*
 * Holds the configuration dialog's input components together with the last parsed measurement
 * settings. Each Send press starts a new TimeDataPlotThread, which reads the components, writes
 * the parsed values back into these fields and drives the device. The constructor's values stay
 * only until the first press overwrites them.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

final class SendButtonListener implements ActionListener
{
    /**
     * Written by each TimeDataPlotThread from the parsed inputs and read back by that thread while
     * it configures the device.
     */
    int burstCount;
    int sampleCount;
    double sampleFrequency;
    double excitationFrequency;
    double excitationAmplitude;
    int channelMask;
    int rangeIndex;
    byte gainIndex;
    int[] injectionPlus;
    int[] injectionMinus;


    final JTextField injectionMinusField;
    final JTextField injectionPlusField;
    final JCheckBox activeGuardBox;
    final JTextField excitationFrequencyField;
    final JTextField excitationAmplitudeField;
    final JTextField sampleFrequencyField;
    final JTextField sampleCountField;
    final JTextField burstCountField;
    final JComboBox rangeBox;
    final JComboBox gainBox;
    final JCheckBox[] channelBoxes;
    final ConfigDialogThread dialogThread;

    /**
     * The low field is stored as the minus field and the high field as the plus field.
     */
    SendButtonListener( ConfigDialogThread dialogThread,
                        JTextField injectionLowField,
                        JTextField injectionHighField,
                        JCheckBox   activeGuardField,
                        JTextField excitationFrequencyField,
                        JTextField excitationAmplitudeField,
                        JTextField sampleFrequencyField,
                        JTextField sampleCountField,
                        JTextField burstCountField,
                        JComboBox rangeBox,
                        JComboBox gainBox,
                        JCheckBox[] channelBoxes)
    {
        this.dialogThread = dialogThread;
        this.injectionMinusField = injectionLowField;
        this.injectionPlusField = injectionHighField;
        this.activeGuardBox = activeGuardField;
        this.excitationFrequencyField = excitationFrequencyField;
        this.excitationAmplitudeField = excitationAmplitudeField;
        this.sampleFrequencyField = sampleFrequencyField;
        this.sampleCountField = sampleCountField;
        this.burstCountField = burstCountField;
        this.rangeBox = rangeBox;
        this.gainBox = gainBox;
        this.channelBoxes = channelBoxes;
        this.burstCount = 1;
        this.sampleCount = 50000;
 
        // 60,000,000 / 120 = 500,000, the same sample frequency the dialog's field starts with.
        this.sampleFrequency = (double)(60 * 1000 * 1000) / 120d;

        this.excitationFrequency = 10e3;
        this.excitationAmplitude = 1e-4;

        this.channelMask = 64;
        this.rangeIndex = 0;
        this.gainIndex = 1;

        this.injectionPlus = new int[] {5};
        this.injectionMinus = new int[] {8};

    }

    /**
     * Returns at once; parsing, device setup and polling all run on the new thread, off the Swing
     * event thread.
     */
    public final void actionPerformed(ActionEvent e)
    {
        new TimeDataPlotThread(this, "timeDataPlotter").start();
    }
}
