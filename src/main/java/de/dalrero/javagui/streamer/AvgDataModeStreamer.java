/*
 * Runs one averaged-data acquisition on an EIT device in its own thread. run sends reset,
 * injection channels, ADC range, DDS gain, average rate and active channels, requiring an
 * acknowledgement for each, then reads back the device's average frame time and turns the
 * requested seconds into a target sample count. It then starts the burst, polls until a stop or
 * reset is requested, stops the burst, names each averaged signal after its channel and hands the
 * signals to the device view. The setters and setTimeDataWindow must be called before the thread
 * starts, because run reads those fields and calls the dialog during acquisition. Every exit after
 * the connection check ends in finishMeasurement.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.gui.TimeDataModeDialog;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;

/**
 * The AvgDataModeStreamer class implements the averaged data measurement over a selected time frame.
 *  
 * Fields:
 * adcRange = range of ADC amplifier
 * avgRate = average rate
 * burstInSecs = selected time frame in seconds
 * burstSamples = temp value needed to calculate frames from time
 * gain = gain value of ADC amplifier
 * injectionMinus = select injection minus channel
 * injectionPlus = select injection plus channel
 *
 */
public final class AvgDataModeStreamer extends MeasurementThread {

        /**
         * Dialog whose toggleAcquisition is called once enough samples have arrived; it must be
         * set before run reaches the acquisition loop.
         */
        private TimeDataModeDialog timeDataWindow;

        private int injectionPlus;
        private int injectionMinus;
        /**
         * Sent to the device as adcRange + 1 by the mode-set command; 10 unless setAdcRange
         * changes it.
         */
        private int adcRange = 10;
        private int gain = 1;
        /**
         * Starts as the caller's requested rate and is sent truncated to an int; after the version
         * read it holds the handler's reported average frame time, also truncated, which sets the
         * sample target.
         */
        private double avgRate;
        private double burstInSecs;
        /**
         * Target length of one signal, burstInSecs times the device-reported rate; 0 or NaN
         * disables the automatic toggle in the loop.
         */
        private double burstSamples;

        /**
         * Held by reference, so the in-place sort after acquisition also reorders the caller's
         * array.
         */
        private int[] selectedChannels;

        public AvgDataModeStreamer(final MainController controller, final double avgRate, final double burstInSecs,
                        final int[] channels) {
                super("Streamer_AvgDataMode");
                this.controller = controller;
                device = controller.getConnection().getHandler();
                this.avgRate = avgRate;
                this.burstInSecs = burstInSecs;

                selectedChannels = channels;
        }

        @Override
        public final void run() {

                // State -2 marks a run that never sent anything; nothing is closed on this path.
                if (!device.isConnected()) {
                        state = -2;
                        return;
                }

                reset();
                // Each setup step below ends the run on the first command that is not
                // acknowledged; finishMeasurement then closes the device and sets the final state, so
                // later steps never run on a half-configured device.
                if (!controller.getCommLink().sendCommand(
                                ((EitDevice) controller.getConnection().getHandler()).buildResetCommand())) {
                        System.out.println("Error Reset Setup");
                        finishMeasurement();

                        return;
                }

                if (!controller.getCommLink().sendCommand(
                                ((EitDevice) controller.getConnection().getHandler()).buildChannelCommand(injectionPlus,
                                                injectionMinus))) {
                        System.out.println("Error Set Injection Channels Range");
                        finishMeasurement();

                        return;
                }

                if (!controller.getCommLink().sendCommand(
                                ((EitDevice) controller.getConnection().getHandler()).buildModeSetCommand(adcRange + 1))) {
                        System.out.println("Error Set ADC Range");
                        finishMeasurement();
                        return;
                }

                if (!controller.getCommLink().sendCommand(
                                ((EitDevice) controller.getConnection().getHandler()).buildDdsGainCommand(1, gain))) {
                        System.out.println("Error Set DDS Gain");
                        finishMeasurement();
                        return;
                }

                if (!controller.getCommLink().sendCommand(
                                ((EitDevice) controller.getConnection().getHandler()).buildOffsetValueCommand(
                                                (int) avgRate, Double.NaN))) {
                        System.out.println("Error Set Average Rate");
                        finishMeasurement();
                        return;
                }

                // Only the acknowledgement of this send decides success; after it the handler's
                // frame time is polled every 10 ms, with no time limit, until it is neither NaN
                // nor 0.
                boolean success = controller.getCommLink().sendCommand(EitDevice.buildReadVersionCommand());

                if (success) {
                        // wait until the device has reported the average frame time
                        while (Double.isNaN(((EitDevice) controller.getConnection().getHandler()).getAvgFrameTime())
                                        || ((EitDevice) controller.getConnection().getHandler()).getAvgFrameTime() == 0) {
                                MathDspUtils.sleepMillis(10);
                        }

                        // The handler's value is truncated, e.g. 12.8 becomes 12.0, and with
                        // burstInSecs 5 the target below becomes 60 samples.
                        avgRate = (int) ((EitDevice) controller.getConnection().getHandler()).getAvgFrameTime();
                }

                if (!success) {
                        System.out.println("Error Check Average Rate");
                        finishMeasurement();
                        return;
                }

                if (!controller.getCommLink().sendCommand(
                                ((EitDevice) controller.getConnection().getHandler()).buildActiveChannelsCommand(selectedChannels))) {
                        System.out.println("Error Set Channels");
                        finishMeasurement();
                        return;
                }

                // This raw frame goes out with transmit, whose result is not checked, unlike the
                // acknowledged commands around it.
                controller.getCommLink().transmit(new byte[] { (byte) 0xb0, 0x03, 0x06, 0x02, 0x04, (byte) 0xb0 });

                // Example: burstInSecs 2.5 with avgRate 100 gives 250; the averaged-data buffers
                // are then sized for the channel count and the int-truncated target before the
                // burst starts.
                burstSamples = burstInSecs * avgRate;

                ((EitDevice) device).initAvgDataMeasurement(selectedChannels.length, null, (int) burstSamples);
                success = controller.getCommLink().sendCommand(
                                ((EitDevice) controller.getConnection().getHandler()).buildBurstStartCommand(true, 0));

                if (!success) {
                        System.out.println("Error Start Measurement");
                        finishMeasurement();
                        return;
                }
                // The progress bar stays indeterminate for the whole acquisition and is reset
                // after the burst stop.
                controller.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(true);

                // getting measurement data
                while (!stopRequested && !resetRequested) {
                        // sleep and wait for stop
                        MathDspUtils.sleepMillis(10);

                        // Only the last averaged signal's length is compared; with a target of 250
                        // the dialog is toggled once it holds 250 samples, and the call repeats on
                        // later passes while neither flag is set.
                        if (!Double.isNaN(burstSamples) && burstSamples != 0
                                        && (int) burstSamples <= ((EitDevice) controller.getConnection().getHandler())
                                                        .getAvgDataSignals()[((EitDevice) controller
                                                        .getConnection().getHandler()).getAvgDataSignals().length - 1]
                                        .getLength()) {
                                // stop measurement on selected value
                                timeDataWindow.toggleAcquisition();
                        }
                }

                // The burst stop is sent after preparing the handler; its acknowledgement is not
                // checked.
                controller.getConnection().getHandler().prepareMeasurement();
                controller.getCommLink().sendCommand(
                                ((EitDevice) controller.getConnection().getHandler()).buildBurstStartCommand(false, 0));
                controller.getMainWindow().getDeviceView().getProgressBar().setIndeterminate(false);

                // copying data to measurement panel
                Signal[] signals = ((EitDevice) device).getAvgDataSignals();

                // Channel numbers are sorted ascending and signal i gets the i-th smallest as its
                // name, e.g. channels {5, 2, 9} name the signals "2", "5", "9"; this needs no more
                // signals than selected channels.
                String[] channelNames = new String[selectedChannels.length];
                Arrays.sort(selectedChannels);
                for (int i = 0; i < channelNames.length; i++) {
                        channelNames[i] = Integer.toString(selectedChannels[i]);
                }

                for (int i = 0; i < signals.length; i++) {
                        signals[i].setName(channelNames[i]);
                        controller.getMainWindow().getDeviceView().getData().addSignal(signals[i]);
                }

                ((EitDevice) controller.getConnection().getHandler()).resetAvgFrameTime();
                ((EitDevice) controller.getConnection().getHandler()).resetAdcMode();
                ((EitDevice) controller.getConnection().getHandler()).resetAdcGain();

                // The handler's frame time, ADC mode and gain are reset before the device is
                // closed and the state set.
                finishMeasurement();
        }

        /**
         * Finishes the measurement unless a reset was requested, closes the device and sets the final state.
         */
        private void finishMeasurement() {

                // A reset skips stopMeasurement, but the device is still closed below; when it does
                // run the device is closed twice.
                if (!resetRequested) {
                        stopMeasurement();
                }

                device.closeDevice();

                // -1 marks a stop request; a normal end, a reset or a failed setup step without a
                // stop request all give 2.
                if (stopRequested) {
                        state = -1;
                }
                else {
                        state = 2;
                }
        }

        /**
         * Closes the device and sets the final state.
         */
        @Override
        public final void stopMeasurement() {

                device.closeDevice();

                if (stopRequested) {
                        state = -1;
                }
                else {
                        state = 2;
                }
        }

        /**
         * Pair sent by the channel command; both stay 0 if this is never called.
         */
        public final void setInjectionChannels(final int channelPlus, final int channelMinus) {
                injectionPlus = channelPlus;
                injectionMinus = channelMinus;
        }

        public final void setGain(final int gain) {
                this.gain = gain;
        }

        public final void setAdcRange(final int range) {
                adcRange = range;
        }

        public final void setTimeDataWindow(final TimeDataModeDialog tdWin) {
                timeDataWindow = tdWin;
        }
}
