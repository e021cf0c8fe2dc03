/*
 * Asks the user in a modal dialog for channel, range, DDS frequency, an ADC frequency chosen from
 * the device's list, sample count, amplitude, point delay, iteration count and a voltage, current
 * or impedance view. On OK it creates a timestamped folder and converts the DDS frequency with
 * DdsSynthesizer.computeCode. It then runs the requested iterations through the owner's acquire
 * method. Without impedance, each iteration saves a voltage capture, pauses 100 ms, then saves a
 * current capture with the same parameters. With impedance, each iteration makes one capture and
 * saves nothing.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.device.DdsSynthesizer;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class TimeDataTestThread extends Thread {

    private MeasurementTester owner;


    TimeDataTestThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        JTextField fddsField = new JTextField("1000");
        JComboBox fadcField = new JComboBox(owner.device.getAdcCommands().getFrequencies());
        // Index 14 is preselected, and setSelectedIndex throws IllegalArgumentException if the
        // device lists fewer than 15 frequencies.
        fadcField.setSelectedIndex(14);
        JTextField sampleField = new JTextField("10000");
        JTextField fampField = new JTextField("0.1");
        JTextField pointDelayField = new JTextField("0");
        JTextField iterationField = new JTextField("1");
        JComboBox channelBox = new JComboBox(new String[]{"MAIN PORT", "MEA", "EXT2"});
        JComboBox rangeBox = new JComboBox(new String[]{"100", "10k", "1M"});
        if (owner.controller != null && owner.controller.getConnection().getDeviceId() != null && owner.controller.getConnection().getDeviceId().getIdentifiers() != null && owner.controller.getConnection().getDeviceId().getIdentifiers()[1] == 89) {
            rangeBox = new JComboBox(new String[]{"100", "10k", "1M", "100M"});
        }
        JCheckBox showVoltageBox = new JCheckBox("voltage", true);
        JCheckBox showCurrentBox = new JCheckBox("current", false);
        JCheckBox showImpBox = new JCheckBox("impedance", false);
        ButtonGroup group = new ButtonGroup();
        group.add(showVoltageBox);
        group.add(showCurrentBox);
        // All three boxes are in one group, so exactly one stays selected, and only showImpBox
        // decides the flow below.
        group.add(showImpBox);
        JPanel panel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(panel, new JLabel("Channel"), 0, 0);
        MathDspUtils.addToGridBag(panel, channelBox, 1, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("Range"), 0, 1);
        MathDspUtils.addToGridBag(panel, rangeBox, 1, 1);
        MathDspUtils.addToGridBag(panel, new JLabel("fDDS[Hz]"), 0, 2);
        MathDspUtils.addToGridBag(panel, fddsField, 1, 2);
        MathDspUtils.addToGridBag(panel, new JLabel("fADC[Hz]"), 0, 3);
        MathDspUtils.addToGridBag(panel, fadcField, 1, 3);
        MathDspUtils.addToGridBag(panel, new JLabel("SampleCount"), 0, 4);
        MathDspUtils.addToGridBag(panel, sampleField, 1, 4);
        MathDspUtils.addToGridBag(panel, new JLabel("Amp[V]"), 0, 5);
        MathDspUtils.addToGridBag(panel, fampField, 1, 5);
        MathDspUtils.addToGridBag(panel, new JLabel("PointDelay[?s]"), 0, 6);
        MathDspUtils.addToGridBag(panel, pointDelayField, 1, 6);
        MathDspUtils.addToGridBag(panel, new JLabel("Iteration"), 0, 7);
        MathDspUtils.addToGridBag(panel, iterationField, 1, 7);
        MathDspUtils.addToGridBag(panel, showVoltageBox, 0, 8);
        MathDspUtils.addToGridBag(panel, showCurrentBox, 1, 8);
        MathDspUtils.addToGridBag(panel, showImpBox, 0, 9);
        int result = JOptionPane.showConfirmDialog(owner.controller.getMainWindow(), panel, "TimeDataTest", JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION) {
            double fdds = Double.parseDouble(fddsField.getText());
            // The cast requires the list entries to be Double objects, otherwise a
            // ClassCastException is thrown.
            double fadc = ((Double) fadcField.getSelectedItem()).doubleValue();
            int sampleCount = Integer.parseInt(sampleField.getText());
            double amp = Double.parseDouble(fampField.getText());
            int channel = CommandFactory.parseChannel(channelBox.getSelectedItem().toString());
            int range = CommandFactory.parseRef(rangeBox.getSelectedItem().toString());
            double pointDelay = Double.parseDouble(pointDelayField.getText());
            // The folder name is appended with no separator, so desktopDir must already end with
            // one, and the files below are joined with a backslash.
            String path = MathDspUtils.desktopDir;
            String folder = MathDspUtils.timestampForFileName();
            String fpath = path + folder;

            File theDir = new File(fpath);
            if (!theDir.exists()) {
                System.out.println("creating directory: " + theDir.getName());
                boolean result2 = false;

                try {
                    theDir.mkdir();
                    result2 = true;
                } catch (SecurityException e) {
                    ;
                }

                if (result2) {
                    System.out.println("DIR created");
                }
            }

            int iteration = Integer.parseInt(iterationField.getText());
            // Every acquire call receives the converted value from computeCode rather than the
            // number typed in the dialog.
            fdds = (new DdsSynthesizer()).computeCode(fdds);

            for (int i = 0; i < iteration; ++i) {
                // The second-to-last argument is false for this capture and true for the
                // follow-up. In impedance mode this is the only capture per iteration, and it is
                // not saved.
                Signal sig = owner.acquire(fdds, fadc, amp, sampleCount, channel, range, pointDelay, false, showImpBox.isSelected());
                if (!showImpBox.isSelected()) {
                    sig.setName("Voltage_" + (i + 1));
                    // The file names number iterations from 1, for example signal1_voltage.sig and
                    // then signal1_current.sig.
                    sig.saveToFile(fpath + "\\signal" + (i + 1) + "_voltage.sig");

                    try {
                        // The voltage capture and the current capture are separated by a 100 ms
                        // pause.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    sig = owner.acquire(fdds, fadc, amp, sampleCount, channel, range, pointDelay, true, showImpBox.isSelected());
                    sig.setName("Current_" + (i + 1));
                    sig.saveToFile(fpath + "\\signal" + (i + 1) + "_current.sig");
                }

                // Progress is printed once per iteration, for example "(2 of 5)".
                System.out.println("(" + (i + 1) + " of " + iteration + ")");
            }

            // The toggle is reset only when the dialog was confirmed, and a cancel leaves it
            // untouched.
            owner.continuousToggle.setSelected(false);
        }
    }


}
