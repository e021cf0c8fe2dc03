/*
 * Runs an interactive three-stage DAC compensation on its own thread. After the user picks BNC or
 * EXT2, it applies a one-block measurement setup and then tunes an INA offset, an INA factor and a
 * DDS offset in turn. Each stage sends a command through the owner's comm link, waits for fresh
 * spectra, reads owner.device.measuredValue and repeats until the error falls below that stage's
 * limit. Message dialogs ask for the wiring change between stages, and gain and DDS-offset
 * progress is plotted in a PlotWindow. At the end it sends readConfig with waiting enabled and
 * polls for an acknowledgement.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

	final class DacCompensationThread
		extends Thread
{
	private MeasurementTester owner;
	DacCompensationThread(final MeasurementTester owner, final String name) {
        super(name);
        this.owner = owner;
    }

    public final void run() {
        // signal records the INA factor and signal2 the corrected measured value on each gain
        // iteration; both share one plot window.
        final Signal signal = new Signal("factor");
        final Signal signal2 = new Signal("value");
        final PlotWindow plotWindow;
        (plotWindow = new PlotWindow(signal)).addSignalPlotter(signal2);
        plotWindow.showWindow();
        final String[] channelOptions = new String[] {
            "BNC", "EXT2", "Cancel"
        };
        // The returned index is the pressed button: 0 for BNC, 1 for EXT2, 2 for Cancel, and -1
        // when the dialog is closed.
        final int option = JOptionPane.showOptionDialog(null, "Select Compensation Channel:", "Compensation Channel", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, channelOptions, channelOptions[0]);
        int channel;
        // BNC maps to channel 1 and EXT2 to channel 3; the channel is the second argument of
        // setMeasurementConfigDefault.
        if (option == 0) {
            channel = 1;
        }
        else {
            // anything but "EXT2" cancels, including closing the dialog
            if (option != 1) {
                return;
            }
            channel = 3;
        }
        final MeasurementSetup2 measurementSetup;
        // If building the setup or adding the block throws, the thread prints the trace and ends
        // before any command reaches the device.
        try {
            (measurementSetup = new MeasurementSetup2(this.owner.device, 1, 2, "MAIN PORT", new int[0][], 0)).addBlock(1000.0, 1000.0, 1, 1, 1.0, 0.1, 20, 0.0, 0.0, 0.0);
            measurementSetup.resetRepeat();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        this.owner.device.applySetup(measurementSetup);
        this.owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
        this.owner.controller.getCommLink().sendCommand(this.owner.helper.setMeasurementConfigDefault(2, channel, 1));
        // One sweep command is sent per setup row, with column 1 of that row as its first
        // argument.
        for (int i = 0; i < measurementSetup.getRowCount(); ++i) {
            final double[] row;
            this.owner.controller.getCommLink().sendCommand(this.owner.helper.buildSweepCommandDefault((row = measurementSetup.getRow(i))[1], 0.0, 10000, 0.0, 1, 1.0, 0.0));
        }
        this.owner.resetCompensation();
        // Draining the spectra already pending after the compensation reset means the loops below
        // only read data acquired afterwards.
        while (this.owner.device.getPendingSpectraCount() != 0) {
            this.owner.device.pollSpectra();
        }
        this.owner.controller.getCommLink().sendCommand(this.owner.device.getRealValueModeCommand());
        JOptionPane.showMessageDialog(this.owner.controller.getMainWindow(), "DacCompensation: INA\nShort: R-WS on " + channelOptions[option]);
        System.out.println("Calibrating INA-DAC Offset");
        double offsetIna = 0.0;
        double factorIna = 1.0;
        double offsetDds = 0.0;
        this.owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(0));
        double measured;
        // The whole measured value is subtracted each pass. Example: measured 0.05 gives offset
        // -0.05; a next reading of 0.004 gives -0.054 and ends the loop, since 0.004 <= 0.01.
        do {
            this.owner.controller.getCommLink().sendCommand(this.owner.helper.setVoltageHigh(0.0));
            MathDspUtils.sleepMillis(100);
            // Old spectra are drained, then the loop waits with no timeout until at least two new
            // ones are pending, so measuredValue reflects the voltage just set.
            while (this.owner.device.getPendingSpectraCount() != 0) {
                this.owner.device.pollSpectra();
            }
            while (this.owner.device.getPendingSpectraCount() < 2) {
                MathDspUtils.sleepMillis(10);
            }
            measured = this.owner.device.measuredValue;
            offsetIna -= measured;
            System.out.println("current offset: " + measured + "; ina offset: " + offsetIna);
            this.owner.controller.getCommLink().sendCommand(this.owner.helper.setInaOffset(offsetIna, 0.0));
        } while (Math.abs(measured) > 0.01);
        // Adding back the last reading undoes the final subtraction, so the total is the offset in
        // effect when that reading was taken; in the example above, -0.054 + 0.004 = -0.05, with
        // an error of 0.004.
        final double inaOffsetTotal = offsetIna + measured;
        final double offsetInaErr = measured;
        this.owner.controller.getCommLink().sendCommand(this.owner.helper.setInaOffset(inaOffsetTotal, offsetInaErr));
        while (this.owner.device.getPendingSpectraCount() != 0) {
            this.owner.device.pollSpectra();
        }
        System.out.println("Calibrating INA-DAC Gain");
        final double gainTarget = -0.9;
        // Each gain pass drives the voltage to -0.9 and waits one second before reading.
        do {
            this.owner.controller.getCommLink().sendCommand(this.owner.helper.setVoltageHigh(gainTarget));
            MathDspUtils.sleepMillis(1000);
            while (this.owner.device.getPendingSpectraCount() != 0) {
                this.owner.device.pollSpectra();
            }
            while (this.owner.device.getPendingSpectraCount() < 2) {
                MathDspUtils.sleepMillis(10);
            }
            // The reading is shifted by the target and by the residual INA offset error from the
            // first stage.
            final double value = this.owner.device.measuredValue + gainTarget + offsetInaErr;
            signal.addSample(signal.getLength(), factorIna);
            // The factor moves 20% of the way toward factor * target / value. Example: factor 1.0
            // and value -1.0 give 1.0 * -0.9 / -1.0 = 0.9, so the factor becomes 1.0 - (1.0 - 0.9)
            // * 0.2 = 0.98.
            factorIna -= (factorIna - factorIna * gainTarget / value) * 0.2;
            System.out.println("InaFactor: " + factorIna + "\t" + value + "\t" + Math.abs(this.owner.device.measuredValue));
            signal2.addSample(signal2.getLength(), value);
            plotWindow.repaint();
            this.owner.controller.getCommLink().sendCommand(this.owner.helper.setInaFactor(factorIna));
        } while (Math.abs(this.owner.device.measuredValue + offsetInaErr) > 1.0E-4);
        this.owner.controller.getCommLink().sendCommand(this.owner.helper.setVoltageHigh(0.0));
        this.owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
        JOptionPane.showMessageDialog(this.owner.controller.getMainWindow(), "DacCompensation: DDS\nShort: C-R & WS-GND on " + channelOptions[option]);
        this.owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(0));
        while (this.owner.device.getPendingSpectraCount() != 0) {
            this.owner.device.pollSpectra();
        }
        System.out.println("Calibrating DDS-DAC Offset");
        final Signal signal3 = new Signal("DDS Offset");
        plotWindow.addSignalPlotter(signal3);
        // The DDS offset corrects by only 1% of each reading. Example: a reading of 0.02 lowers
        // offsetDds by 0.0002. The loop ends when the reading is within 1e-4.
        do {
            this.owner.controller.getCommLink().sendCommand(this.owner.helper.setVoltageLow(0.0));
            while (this.owner.device.getPendingSpectraCount() != 0) {
                this.owner.device.pollSpectra();
            }
            while (this.owner.device.getPendingSpectraCount() < 2) {
                MathDspUtils.sleepMillis(10);
            }
            measured = this.owner.device.measuredValue;
            signal3.addSample(signal3.getLength(), measured);
            plotWindow.repaint();
            offsetDds -= measured * 0.01;
            System.out.println("current offset: " + measured + "; dac offset: " + offsetDds);
            this.owner.controller.getCommLink().sendCommand(this.owner.helper.setDdsOffset(offsetDds));
        } while (Math.abs(measured) > 1.0E-4);
        System.out.println("OffsetDacIna Offset: " + inaOffsetTotal);
        System.out.println("OffsetDacIna Error: " + offsetInaErr);
        System.out.println("OffsetDacDds Offset: " + offsetDds);
        this.owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
        this.owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
        // Waiting is enabled only around readConfig; the acknowledgement is polled up to 100 times
        // at 10 ms (about one second) before a missing ack is reported.
        this.owner.controller.getCommLink().setWaitEnabled(true);
        this.owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
        int timeOut = 100;
        while (timeOut-- > 0 && !this.owner.controller.getConnection().getHandler().isAckReceived()) {
            MathDspUtils.sleepMillis(10);
        }
        this.owner.controller.getCommLink().setWaitEnabled(false);
        if (!this.owner.controller.getConnection().getHandler().isAckReceived()) {
            System.out.println("NoAck on save settings");
        }
        JOptionPane.showMessageDialog(this.owner.controller.getMainWindow(), "Compensation Done!");
    }
}
