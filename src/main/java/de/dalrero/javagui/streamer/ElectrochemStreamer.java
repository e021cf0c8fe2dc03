/*
 * Runs a multi-channel electrochemical measurement on a ScioStat device in its own thread. run
 * sends the range, then a mode and a parameter command for each active channel, a
 * channel-selection bitmask and the speed index for the setup frequency, clears the frames and
 * starts measuring; it then waits for a stop request, sends the stop command and closes the
 * device. stopMeasurement only sets the request, so the device is stopped from this thread.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.ScioStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;

/**
 * Class ElectrochemStreamer extends class MeasurementThread
 * measurement functions
 *
 */
public final class ElectrochemStreamer extends MeasurementThread {

        private ScioStatDevice device;
        private MeasurementSetup4 electrochemSetup;

        /**
         * Constructor
         * @param controller
         * @param dev
         * @param setup4
         *
         * init fields
         */
        public ElectrochemStreamer(final MainController controller, final Device dev, final MeasurementSetup4 setup4) {
                super("StreamerElectrochem");
                progress = 0;
                state = 0;
                stopRequested = false;
                this.controller = controller;
                this.device = (ScioStatDevice) dev;
                electrochemSetup = setup4;
        }

        @Override
        public final void run() {
                int[] activeChannels;
                int i;
                double[] chanSetup;
                int modeSum;

                double freq = electrochemSetup.getFrequency();

                activeChannels = electrochemSetup.getActiveChannels();

                int nChannels = activeChannels.length;

                // The setup is read before this check, but nothing is sent when the device is not
                // connected; state is then -2.
                if (!device.isConnected()) {
                        state = -2;
                        return;
                }

                // send setup
                controller.getCommLink().sendCommand(
                                ScioStatDevice.buildRangeCommand(electrochemSetup.getMode(), electrochemSetup.getScaleA(),
                                                electrochemSetup.getScaleB()));

                modeSum = 0;
                for (i = 0; i < nChannels; i++) {
                        // Each channel row holds the mode at index 2, the second argument of the
                        // params command at index 3 and the parameters from index 4 on; a row of
                        // length 7 yields three parameters.
                        chanSetup = electrochemSetup.getChannel(activeChannels[i]);

                        // Channels are numbered from 1 and set bit channel - 1, e.g. active
                        // channels {1, 3} give modeSum 1 | 4 = 5.
                        modeSum |= 1 << (activeChannels[i] - 1);

                        controller.getCommLink().sendCommand(
                                        ScioStatDevice.buildModeCommand(activeChannels[i], (int) chanSetup[2]));

                        double[] params = java.util.Arrays.copyOfRange(chanSetup, 4, chanSetup.length);

                        controller.getCommLink().sendCommand(
                                        ScioStatDevice.buildParamsCommand(activeChannels[i], (int) chanSetup[3], params));
                }

                controller.getCommLink().sendCommand(
                                device.buildChannelSelection(modeSum));
                // The frequency is sent as a device speed index from getFrequencyIndex, not as a
                // value.
                controller.getCommLink().sendCommand(
                                ScioStatDevice.buildSpeedCommand(ScioStatDevice.getFrequencyIndex(freq)));

                // Frames are cleared just before the start command, so none collected before it
                // remain.
                device.clearFrames();
                controller.getCommLink().sendCommand(
                                ScioStatDevice.buildStartMeasureCommand());

                state = 1;
                // sleep while not stopped etc
                while (!stopRequested) {
                        MathDspUtils.sleepMillis(5);
                }

                controller.getCommLink().sendCommand(
                                ScioStatDevice.buildStopMeasureCommand());
                device.closeDevice();
                state = 2;

                return;
        }

        /* (non-Javadoc)
         * @see MeasurementThread#getSetup()
         */
        @Override
        public final Object getSetup() {
                return electrochemSetup;
        }

        /**
         * requestStop()
         */
        @Override
        public final void stopMeasurement() {
                requestStop();
        }
}
