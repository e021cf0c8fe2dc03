package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.device.KeithleyMeter;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class MuxIoTestThread extends Thread {

        /**
         * Index 0 is read with IO 1 low and index 1 with IO 1 high; both must stay under the
         * limit.
         */
        private double[] firstMeasurements;
        /**
         * Same layout for IO 2: index 0 with it low, index 1 with it high.
         */
        private double[] secondMeasurements;

        /**
         * One limit per entry of firstMeasurements; secondMeasurements are checked against a fixed
         * 10 instead.
         */
        private double[] thresholds = new double[]{1E3, 1E3};
        private Multiplexer owner;

        MuxIoTestThread(Multiplexer owner, String name){
            super(name);
            this.owner = owner;

        }

        @Override
        public final void run() {
            // Fresh arrays each run, so readings from an earlier run never reach this run's
            // verdict.
            this.firstMeasurements = new double[2];
            this.secondMeasurements = new double[2];
            JPanel panel = new JPanel(new GridBagLayout());
            JComboBox<String> portBox = new JComboBox<String>(KeithleyMeter.listPorts());

            MathDspUtils.addToGridBag(panel, new JLabel("KeithleyPort"), 0, 0, 1, 1, 1.0D, 1.0D, 1, 10);
            MathDspUtils.addToGridBag(panel, portBox, 1, 0, 1, 1, 1.0D, 1.0D, 1, 10);
            int op;
            // Cancel or closing the dialog skips all measuring and the verdict.
            if ((op = JOptionPane.showConfirmDialog(this.owner.parent, panel, "ioTest", JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) {
                if (op == JOptionPane.OK_OPTION) {
                    // With no ports listed the selected item is null, and that null is what goes
                    // on to openPort and measureResistance.
                    String comPort = (String) portBox.getSelectedItem();
                    this.owner.setIoDirection(1, 1);
                    this.owner.setIoDirection(2, 1);
                    this.owner.setIoState(1, 0);
                    this.owner.setIoState(2, 0);
                    // Setting 4 is the position the select dialog lists as 1kR.
                    this.owner.setMuxConfig(4);
                    // The answer is not read, so Cancel here still goes on to measure.
                    JOptionPane.showConfirmDialog(this.owner.parent, "Connect CE and WE1 to PM00001", "", JOptionPane.OK_CANCEL_OPTION);
                    System.out.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + " : start receiving data");
                    this.owner.meter.openPort(comPort);

                    this.firstMeasurements[0] = this.owner.measureResistance(comPort, 25, KeithleyMeter.MeasureMode.RESISTANCE_2PT);
                    System.out.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + " : stop receiving data");
                    // Each openPort is paired with a finishSampling on the same buffer
                    // before the next step starts.
                    this.owner.finishSampling(this.owner.sampleBuffer);
                    JOptionPane.showConfirmDialog(this.owner.parent, "Connect CE and WE2 to PM00001", "", JOptionPane.OK_CANCEL_OPTION);
                    // IO 1 is driven high only for this reading and set low again afterwards, so
                    // the IO 2 steps run with IO 1 low.
                    this.owner.setIoState(1, 1);
                    System.out.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + " : start receiving data");
                    this.owner.meter.openPort(comPort);
                    this.firstMeasurements[1] = this.owner.measureResistance(comPort, 25, KeithleyMeter.MeasureMode.RESISTANCE_2PT);
                    System.out.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + " : stop receiving data");
                    this.owner.finishSampling(this.owner.sampleBuffer);
                    this.owner.setIoState(1, 0);
                    JOptionPane.showConfirmDialog(this.owner.parent, "Connect R (shield) and VR (inner) to PM00001", "", JOptionPane.OK_CANCEL_OPTION);
                    System.out.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + " : start receiving data");
                    this.owner.meter.openPort(comPort);
                    this.secondMeasurements[0] = this.owner.measureResistance(comPort, 25, KeithleyMeter.MeasureMode.RESISTANCE_2PT);
                    System.out.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + " : stop receiving data");
                    this.owner.finishSampling(this.owner.sampleBuffer);
                    JOptionPane.showConfirmDialog(this.owner.parent, "Connect R (inner wire) and VR (innner) to PM00001", "", JOptionPane.OK_CANCEL_OPTION);
                    // Same pattern for IO 2, which is returned low once its reading is taken.
                    this.owner.setIoState(2, 1);
                    System.out.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + " : start receiving data");
                    this.owner.meter.openPort(comPort);
                    this.secondMeasurements[1] = this.owner.measureResistance(comPort, 25, KeithleyMeter.MeasureMode.RESISTANCE_2PT);
                    System.out.println(MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + " : stop receiving data");
                    this.owner.finishSampling(this.owner.sampleBuffer);
                    this.owner.setIoState(2, 0);
                }

                this.verifyResults();
            }
        }

        // Every measured value of a test must stay below its limit for the test to pass.
        private void verifyResults() {
            boolean pass = true;
            double[] ds;

            // The first readings are divided by their limits and taken in percent of the limit
            // before the 100 check is applied.
            for (double value : ds = MathUtil.scale(MathUtil.divide(this.firstMeasurements, this.thresholds), 100.0)) {
                // Example: a reading of 500 against 1E3 gives 50 and passes, while 1000 gives
                // exactly 100 and fails because the test is strict.
                pass &= value < 100.0D;
            }

            if (!pass) {
                JOptionPane.showMessageDialog(this.owner.parent, "IO #1 not working correctly", "FAIL", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this.owner.parent, "IO #1 working correctly", "pass", JOptionPane.INFORMATION_MESSAGE);
            }

            // Reset so the IO 2 verdict does not inherit a failure from IO 1.
            pass = true;
            for (double d : this.secondMeasurements) {
                // These readings are compared raw: 9.5 passes, 10 fails.
                pass &= d < 10.0D;
            }

            if (!pass) {
                JOptionPane.showMessageDialog(this.owner.parent, "IO #2 not working correctly", "FAIL", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this.owner.parent, "IO #2 working correctly", "pass", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }
