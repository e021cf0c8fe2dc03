/*
 * Drives a two-part voltammetry measurement on its own thread: run sends the channel and parameter
 * settings for parts 1 and 2 from the ECX2_32 setup, starts the device at the setup's frequency,
 * then idles until a stop is requested, sends the stop command and closes the device.
 * stopMeasurement only raises the request, so all command traffic stays on the streamer's thread.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.VoltammetryDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Class Ecx2Streamer extends class MeasurementThread
 * Implements measurement functions
 *
 */
public final class Ecx2Streamer extends MeasurementThread {

        private VoltammetryDevice voltammetryDevice;

        private MeasurementSetupECX2_32 measurementSetup;

        /**
         * Constructor
         * @param controller
         * @param dev
         * @param setup
         *
         * init the fields
         */

        public Ecx2Streamer(final MainController controller, final Device dev, final MeasurementSetupECX2_32 setup) {
                super("Streamer_ECX2_32");
                // State starts at 0, becomes -2 if the device is not connected, 1 once started and
                // 2 after the device is closed.
                state = 0;

                this.stopRequested = false;

                this.controller = controller;
                voltammetryDevice = (VoltammetryDevice) dev;
                measurementSetup = setup;
        }

        @Override
        public final void run() {
                if (!voltammetryDevice.isConnected()) {
                        state = -2;
                        return;
                }
                // send setup
                controller.getCommLink().sendCommand(
                                VoltammetryDevice.buildChannelCommand(false, 1, measurementSetup.getChannels(1)));
                controller.getCommLink().sendCommand(
                                VoltammetryDevice.buildChannelCommand(false, 2, measurementSetup.getChannels(2)));

                // None of the setup or start sends is checked for acknowledgement, so run reaches
                // state 1 whatever the device answers.
                controller.getCommLink().sendCommand(
                                VoltammetryDevice.buildSetParamsCommand(false, 1, measurementSetup.getMode(1),
                                                measurementSetup.getParams(1)));

                controller.getCommLink().sendCommand(
                                VoltammetryDevice.buildSetParamsCommand(false, 2, measurementSetup.getMode(2),
                                                measurementSetup.getParams(2)));

                controller.getCommLink()
                                .sendCommand(VoltammetryDevice.buildStartCommand(true, measurementSetup.getFrequency()));

                // State 1 marks the device as streaming; it stays there until requestStop, which
                // stopMeasurement also calls.
                state = 1;

                // The flag is polled every 5 ms, so run notices requestStop within about one
                // sleep.
                while (!stopRequested) {
                        MathDspUtils.sleepMillis(5);
                }

                // The stop is sent with frequency 0 before closing, on this thread rather than the
                // caller's.
                controller.getCommLink().sendCommand(VoltammetryDevice.buildStartCommand(false, 0));

                voltammetryDevice.closeDevice();

                state = 2;
        }

        /* (non-Javadoc)
         * @see MeasurementThread#getSetup()
         */
        @Override
        public final Object getSetup() {
                return measurementSetup;
        }

        /**
         * requestStop()
         */
        @Override
        public final void stopMeasurement() {
                requestStop();
        }
}
