/*
 * Asks the user in a modal dialog for channel, range, frequency bounds and count, repeat counts,
 * amplitude and a voltage or current choice. It then builds a multi-frequency setup and sends one
 * sweep command per setup row. It prepares the device's time buffer with a time axis repeated once
 * per stack repetition and places a plot marker at the end of every block repetition. After that
 * it applies the setup, sets tracing and logging, drains old spectra, starts a burst of
 * stackRepeat runs and waits for two spectra per run. Finally it stops the burst and tracing.
 * Cancelling the dialog or a setup exception returns before any command is sent.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class SpectrumSweepThread extends Thread {

    private MeasurementTester owner;


    SpectrumSweepThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {

        JTextField fMinField = new JTextField("134.17447917163372");
        JTextField fMaxField = new JTextField("145.57153917849064");
        JTextField fCountField = new JTextField("2");
        JTextField fRepeatField = new JTextField("2");
        JTextField stackRepeatField = new JTextField("1");
        JTextField fampField = new JTextField("0.1");
        JComboBox channelBox = new JComboBox(new String[]{"MAIN PORT", "MEA", "EXT2"});
        JComboBox rangeBox = new JComboBox(new String[]{"100", "10k", "1M"});
        // The chained && short-circuits, so the identifiers array is indexed only after both the
        // id and the array are non-null. A matching id adds a fourth range choice.
        if (owner.controller != null && owner.controller.getConnection().getDeviceId() != null && owner.controller.getConnection().getDeviceId().getIdentifiers() != null && owner.controller.getConnection().getDeviceId().getIdentifiers()[1] == 89) {
            rangeBox = new JComboBox(new String[]{"100", "10k", "1M", "100M"});
        }
        JCheckBox showVoltageBox = new JCheckBox("voltage", true);
        JCheckBox showCurrentBox = new JCheckBox("current", false);
        // The group makes voltage and current mutually exclusive, and only the current box is read
        // later to choose logging.
        ButtonGroup group = new ButtonGroup();
        group.add(showVoltageBox);
        group.add(showCurrentBox);
        JPanel panel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(panel, new JLabel("Channel"), 0, 0);
        MathDspUtils.addToGridBag(panel, channelBox, 1, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("Range"), 0, 1);
        MathDspUtils.addToGridBag(panel, rangeBox, 1, 1);
        MathDspUtils.addToGridBag(panel, new JLabel("Fmin[Hz]"), 0, 2);
        MathDspUtils.addToGridBag(panel, fMinField, 1, 2);
        MathDspUtils.addToGridBag(panel, new JLabel("Fmax[Hz]"), 0, 3);
        MathDspUtils.addToGridBag(panel, fMaxField, 1, 3);
        MathDspUtils.addToGridBag(panel, new JLabel("Fcount"), 0, 4);
        MathDspUtils.addToGridBag(panel, fCountField, 1, 4);
        MathDspUtils.addToGridBag(panel, new JLabel("Frepeat"), 0, 5);
        MathDspUtils.addToGridBag(panel, fRepeatField, 1, 5);
        MathDspUtils.addToGridBag(panel, new JLabel("stack repeat"), 0, 6);
        MathDspUtils.addToGridBag(panel, stackRepeatField, 1, 6);
        MathDspUtils.addToGridBag(panel, new JLabel("Amp[V]"), 0, 7);
        MathDspUtils.addToGridBag(panel, fampField, 1, 7);
        MathDspUtils.addToGridBag(panel, showVoltageBox, 0, 8);
        MathDspUtils.addToGridBag(panel, showCurrentBox, 1, 8);
        // The thread blocks here until the dialog closes, and anything except OK ends it with no
        // device traffic.
        int result = JOptionPane.showConfirmDialog(owner.controller.getMainWindow(), panel, "TimeDataTest4", JOptionPane.OK_CANCEL_OPTION);
        if (result != JOptionPane.OK_OPTION) {
            return;
        }
        // Malformed numbers throw NumberFormatException here, and nothing catches it, so the
        // thread ends before any command is sent.
        double minFreq = Double.parseDouble(fMinField.getText());
        double fMax = Double.parseDouble(fMaxField.getText());
        int fCount = Integer.parseInt(fCountField.getText());
        int fRepeat = Integer.parseInt(fRepeatField.getText());
        int stackRepeat = Integer.parseInt(stackRepeatField.getText());
        double amp = Double.parseDouble(fampField.getText());
        // The parsed channel and range go only into the configuration command. The setup itself is
        // always built for "MAIN PORT".
        int channel = CommandFactory.parseChannel(channelBox.getSelectedItem().toString());
        int range = CommandFactory.parseRef(rangeBox.getSelectedItem().toString());
        // If construction or addBlock throws, the error is printed and the thread returns before
        // any command is queued.
        MeasurementSetup2 setup = null;
        try {
            setup = new MeasurementSetup2(owner.device, 0, 2, "MAIN PORT", new int[0][], 0);
            setup.addBlock(minFreq, fMax, fCount, 1, 0.0, amp, 20, 0.0, 0.0, 0.0);
            setup.setRepeatCount(fRepeat);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
        owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(1, channel, range));

        System.out.println(setup.getTotalSamples());
        double totalTime = setup.getTotalTime();
        System.out.println(totalTime + "s");
        for (int i = 0; i < setup.getRowCount(); i++) {
            double[] row = setup.getRow(i);
            // Element 2 of each row is divided by 4 and stored back with setRow before its sweep
            // command is sent, so the applied setup carries the reduced value. For example, 1000
            // becomes 250, which is then cast to int for the command.
            row[2] = row[2] / 4.0;
            setup.setRow(row, i);
            owner.controller.getCommLink().sendCommand(owner.helper.buildSweepCommandDefault(row[1], amp, (int) row[2], row[0], (int) row[5], 0.0, row[11]));
            System.out.println(Arrays.toString(row));
        }
        System.out.println(setup.getTotalSamples());
        System.out.println(Arrays.toString(setup.getRow(0)));
        // The buffer holds stackRepeat back-to-back captures of the setup's sample total.
        owner.device.timeData = new Signal(setup.getTotalSamples() * stackRepeat);
        double[] timeX = setup.getTimeVector();
        double[] baseX = timeX;
        // append a time-shifted copy of the time axis for each stack repetition
        for (int i = 1; i < stackRepeat; i++) {
            // The offset comes from the growing timeX, not baseX. With baseX = [0, 1, 2] and
            // stackRepeat 3, the copies are shifted by 2 and then by 4, so each copy starts at the
            // previous copy's last time.
            double offset = timeX[timeX.length - 1] + 0;
            timeX = MathUtil.concat(timeX, MathUtil.addScalar(baseX, offset));
        }
        owner.device.timeData.setXData(timeX);
        owner.device.adcCounter = 0;
        Signal currentSignal = owner.device.timeData;
        owner.controller.showSignal(currentSignal);
        // The cast to Plotter below requires the last window's active plotter to be a Plotter,
        // otherwise a ClassCastException is thrown.
        BasePlotter plotter = owner.controller.getPlotterWindows().lastElement().getActivePlotter();

        int[] samplesCount = setup.getSampleCounts();
        double sampleFreq[] = setup.getAdcFrequencies();
        // tmpTime accumulates block durations, and each marker sits at the end of one repetition.
        // With 500 samples at 1000 Hz, fRepeat 2, one block and stackRepeat 1, the markers are
        // "1_1_0" at 0.5 s and "1_1_1" at 1.0 s. The stack and block numbers start at 1, while the
        // repeat number starts at 0.
        double tmpTime = 0;
        for (int t = 0; t < stackRepeat; t++) {
            for (int i = 0; i < samplesCount.length; i++) {
                for (int j = 0; j < fRepeat; j++) {
                    ((Plotter) plotter).addMarker(tmpTime + (1.0 / sampleFreq[i]) * samplesCount[i], Double.POSITIVE_INFINITY, (t + 1) + "_" + (i + 1) + "_" + j);
                    tmpTime = tmpTime + (1.0 / sampleFreq[i]) * samplesCount[i];
                }
            }
        }

        owner.device.applySetup(setup);
        owner.controller.getCommLink().sendCommand(owner.device.getDualModeCommand());
        owner.controller.getCommLink().sendCommand(owner.helper.setTracing(true));
        // Logging is turned on only for the current view and explicitly off otherwise, so a
        // previous run's setting does not carry over.
        if (showCurrentBox.isSelected()) {
            owner.controller.getCommLink().sendCommand(owner.helper.setLogging(true));
        } else {
            owner.controller.getCommLink().sendCommand(owner.helper.setLogging(false));
        }
        // The start time and markers are reset before the burst so this run's data starts from
        // zero.
        owner.device.setStartTime(0L);
        owner.device.resetMarkers();
        // discard any buffers left over from earlier measurements
        while (owner.device.getPendingSpectraCount() != 0) {
            owner.device.pollSpectra();
        }
        owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(stackRepeat));
        // This waits with no timeout for exactly two spectra per stack repetition.
        while (owner.device.getPendingSpectraCount() != 2 * stackRepeat) {
            MathDspUtils.sleepMillis(10);
        }
        System.out.println("Received Spec");
        // The burst and tracing are stopped only after all expected spectra have arrived.
        owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
        owner.controller.getCommLink().sendCommand(owner.helper.setTracing(false));

        owner.continuousToggle.setSelected(false);


    }


}
