/*
 * Streams frequency spectra from several sub-devices of an ISX5 at once, one DeviceWatcher thread
 * per active channel. run pairs each active channel with a MeasurementSetup2 from the setup,
 * drains its old spectra, starts its watcher, sends the slot's setup under the comm-link lock
 * unless an equivalent one is already loaded, then selects all active slots and starts the burst.
 * Watchers poll their device, copy and configure each spectrum array and append it to that
 * device's queue, which getSpectra drains one element per device under a semaphore. channelStates
 * and frameCounts are indexed by device index and shared by run, the watchers and the getters.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.gui.MeasurementPanel3;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * ISX5 Measurement Streamer
 * class Isx5Streamer extends class MeasurementThread
 * Implements the measurement set-up and measurement processes
 */
public final class Isx5Streamer extends MeasurementThread {
        /* the ISX5 device to stream from */
        private Isx5v2Device isx5Device;

        /* the requested setup */
        private MeasurementSetup5 streamSetup;

        /* queues for each channel */
        private Vector<FrequencySpectrum[]>[] channelSpecQueues;
        /**
         * Binary semaphore guarding all queues together; enqueueSpectra and getSpectra are its
         * only users.
         */
        private Semaphore queueLock;

        /* threads watching the devices to get frames from them */
        private Vector<DeviceWatcher> watchers;

        /* the status and current frame count per channel */
        private int[] channelStates;
        /**
         * Per-device counter raised for each spectrum array and wrapped at 100, so it cycles 0 to
         * 99 rather than totalling frames.
         */
        private int[] frameCounts;

        /* enable/disable paused measurement per channel */
        private boolean[] pausedFlags;

        /**
         * Constructor
         * @param controller
         * @param dev
         * @param setup
         *
         * Initiate the fields
         */
        public Isx5Streamer(final MainController controller, final Device dev, final MeasurementSetup5 setup) {
                super("StreamerISX5");
                isx5Device = (Isx5v2Device) dev;

                // initialize the ISX5 streamer fields
                this.controller = controller;
                // All per-device arrays are sized by the device count and indexed by device index,
                // so active channel numbers must be valid indices into them.
                channelSpecQueues = new Vector[isx5Device.getDeviceCount()];
                queueLock = new Semaphore(1);
                streamSetup = setup;
                channelStates = new int[isx5Device.getDeviceCount()];
                frameCounts = new int[isx5Device.getDeviceCount()];

                pausedFlags = new boolean[isx5Device.getDeviceCount()];

                // init
                for (int i = 0; i < pausedFlags.length; i++) {
                        pausedFlags[i] = false;
                }
        }

        @Override
        public final void run() {
                int cSetup;
                int[] activeChannels;
                int[] cmd;

                // Registration is undone on each failure path and at the end of run.
                controller.activeStreamers.addElement(this);

                Object[] tmpSetups = streamSetup.getSetups();

                // extract MeasurementSetup2
                cSetup = 0;
                // Two passes count and then collect the MeasurementSetup2 entries in order; the
                // i-th one is used for the i-th active channel, so there must be at least as many
                // as active channels.
                for (int i = 0; i < tmpSetups.length; i++) {
                        if (tmpSetups[i] instanceof MeasurementSetup2) {
                                cSetup++;
                        }
                }

                MeasurementSetup2[] setups = new MeasurementSetup2[cSetup];
                cSetup = 0;
                for (int i = 0; i < tmpSetups.length; i++) {
                        if (tmpSetups[i] instanceof MeasurementSetup2) {
                                setups[cSetup++] = (MeasurementSetup2) tmpSetups[i];
                        }
                }

                // get active channels
                activeChannels = streamSetup.getActiveChannels();

                // create device watchers and start them
                watchers = new Vector<DeviceWatcher>();
                // Queues exist for every device, not only active ones, because getSpectra calls
                // size on each of them.
                for (int i = 0; i < channelSpecQueues.length; i++) {
                        channelSpecQueues[i] = new Vector<FrequencySpectrum[]>();
                }

                // Each watcher starts polling its device before that slot's setup or the burst
                // start is sent.
                for (int i = 0; i < activeChannels.length; i++) {
                        // empty all buffers
                        while (isx5Device.getDevice(activeChannels[i]).pollSpectra() != null) {
                                ;
                        }

                        // start the watcher
                        watchers.addElement(new DeviceWatcher(isx5Device.getDevice(activeChannels[i]), setups[i]));
                        watchers.lastElement().start();

                        // if sub device has a setup, compare it and prepare it
                        if (((Isx3Device2) isx5Device.getDevice(activeChannels[i])).getSetup() != null
                                        && ((Isx3Device2) isx5Device.getDevice(activeChannels[i])).getSetup()
                                                        .isSameWithoutAmp(setups[i])) {
                                // send setup to devices
                                ((Isx3Device2) isx5Device.getDevice(activeChannels[i])).setSetup(setups[i]);

                                if (setups[i].isMode3()) {
                                        // The lock is held from slot selection through the last
                                        // command for this slot so the sends are not interleaved
                                        // with other lock users; every failure exits through
                                        // abortDevice, which releases it.
                                        controller.getCommLink().lock();

                                        // send mux settings
                                        cmd = Isx5v2Device.buildSlotSelectCommand(new int[] { activeChannels[i] });

                                        if (!controller.getCommLink().sendCommand(cmd)) {
                                                // A refused slot selection records error code 17
                                                // together with the command.
                                                setErrorCode(17);
                                                setCommand(cmd);
                                                abortDevice((Isx3Device2) isx5Device.getDevice(activeChannels[i]));
                                                return;
                                        }

                                        if (!controller.getCommLink().sendCommand(
                                                        ((Isx3Device2) isx5Device.getDevice(activeChannels[i]))
                                                                        .getTimestampCommand(true))) {
                                                setErrorCode(47);
                                                abortDevice((Isx3Device2) isx5Device.getDevice(activeChannels[i]));
                                                return;
                                        }

                                        controller.getCommLink().unlock();
                                }
                        }
                        else {
                                controller.getCommLink().lock();

                                // send mux settings
                                cmd = Isx5v2Device.buildSlotSelectCommand(new int[] { activeChannels[i] });

                                if (!controller.getCommLink().sendCommand(cmd)) {
                                        setErrorCode(17);
                                        setCommand(cmd);
                                        abortDevice((Isx3Device2) isx5Device.getDevice(activeChannels[i]));
                                        return;
                                }
                                // send setup to devices
                                if (!MeasurementUtils.sendMeasureSetup(setups[i],
                                                isx5Device.getDevice(activeChannels[i]), controller, this)) {
                                        abortDevice((Isx3Device2) isx5Device.getDevice(activeChannels[i]));
                                        return;
                                }
                                reset();

                                // send channel settings
                                if (!controller.getCommLink().transmitAll(
                                                ((Isx3Device2) isx5Device.getDevice(activeChannels[i]))
                                                                .getElectrodeCommands(setups[i]))) {
                                        // Electrode commands go out as one batch with transmitAll;
                                        // a failure records code 6.
                                        setErrorCode(6);
                                        abortDevice((Isx3Device2) isx5Device.getDevice(activeChannels[i]));
                                        return;
                                }

                                // prepare the device for the set-up
                                if (((Isx3Device2) isx5Device.getDevice(activeChannels[i])).getSetup() == null
                                                || !((Isx3Device2) isx5Device.getDevice(activeChannels[i]))
                                                                .getSetup().isSameWithAmp(setups[i])) {
                                        // applySetup runs only when the device has no setup or
                                        // isSameWithAmp fails for the new one; its failure records
                                        // code 7.
                                        if (!controller.applySetup((Isx3Device2) isx5Device.getDevice(activeChannels[i]),
                                                        setups[i])) {
                                                setErrorCode(7);
                                                abortDevice((Isx3Device2) isx5Device.getDevice(activeChannels[i]));
                                                return;
                                        }
                                }

                                // enable timestamping
                                if (setups[i].isMode3()) {
                                        // Timestamps are enabled only for mode 3 setups; the
                                        // watcher sends the disabling command when it stops.
                                        if (!controller.getCommLink()
                                                        .sendCommand(((Isx3Device2) isx5Device
                                                                        .getDevice(activeChannels[i]))
                                                                                        .getTimestampCommand(true))) {
                                                setErrorCode(47);
                                                abortDevice((Isx3Device2) isx5Device.getDevice(activeChannels[i]));
                                                return;
                                        }
                                }

                                // Reached only after every command for this slot succeeded;
                                // failure paths released the lock in abortDevice.
                                controller.getCommLink().unlock();
                        }
                }

                // select all active channels and start the burst
                cmd = Isx5v2Device.buildSlotSelectCommand(activeChannels);

                // No lock is held here, so this path calls requestStop directly rather than
                // abortDevice, which also unlocks.
                if (!controller.getCommLink().sendCommand(cmd)) {
                        setErrorCode(17);
                        setCommand(cmd);

                        requestStop();
                        controller.activeStreamers.removeElement(this);
                        return;
                }

                // send start command for burst mode
                controller.getCommLink().setWaitEnabled(true);

                // Waiting stays enabled on the link only for the start handshake and is turned off
                // before the timeout is judged.
                controller.getConnection().getHandler().prepareMeasurement();
                new CommandFactory();
                cmd = CommandFactory.startBurst(0);
                controller.getCommLink().sendCommand(cmd);

                /* wait until the device reports the start */
                int timeOut = 1000;
                // The start is awaited for up to 1000 polls of 10 ms, about 10 s.
                while (!controller.getConnection().getHandler().isStarted() && timeOut-- > 0) {
                        MathDspUtils.sleepMillis(10);
                }

                controller.getCommLink().setWaitEnabled(false);

                if (timeOut <= 0) {
                        // A start not seen in time records code 9 with the start command and
                        // requests a reset instead of a stop.
                        setErrorCode(9);
                        setCommand(cmd);
                        requestReset(true);
                        controller.activeStreamers.removeElement(this);
                        return;
                }

                // update the measurement panel state
                for (int j = 0; j < activeChannels.length; j++) {
                        // Active channels become state 1 in channelStates and the panel; a watcher
                        // pauses only from state 1.
                        channelStates[activeChannels[j]] = 1;
                        ((MeasurementPanel3) controller.getMainWindow().getDeviceView()).getChannelSelector()
                                        .setChannelStatus(activeChannels[j], 1);
                }

                // wait for all threads to finish
                for (int i = 0; i < watchers.size(); i++) {
                        try {
                                // run blocks until every watcher has ended, by its repeat count or
                                // a stop request; an interrupt just moves on to the next watcher.
                                watchers.get(i).join();
                        }
                        catch (InterruptedException ex) {
                                ex.printStackTrace();
                        }
                }

                // mark all channels that were not stopped as finished
                for (int i = 0; i < channelStates.length; i++) {
                        // Entries still -1 stay so; every other entry, inactive devices included,
                        // becomes 2 so isFinished can return true.
                        if (channelStates[i] != -1) {
                                channelStates[i] = 2;
                        }
                }

                controller.activeStreamers.removeElement(this);
        }

        /* (non-Javadoc)
         * @see MeasurementThread#getSetup()
         */
        @Override
        public final Object getSetup() {
                return streamSetup;
        }

        /* (non-Javadoc)
         * @see MeasurementThread#requestStop()
         */
        @Override
        public final void requestStop() {
                // stop all watcher threads
                if (watchers != null) {
                        // Each watcher sees its flag on its next loop pass, after at most one 10
                        // ms poll sleep or one spectrum array.
                        for (int i = 0; i < watchers.size(); i++) {
                                watchers.get(i).stopRequested = true;
                        }
                }

                // update states
                for (int i = 0; i < channelStates.length; i++) {
                        // Every entry becomes -1, inactive ones included; a watcher that then
                        // leaves its loop overwrites its own entry with 2.
                        channelStates[i] = -1;
                }
        }

        /* (non-Javadoc)
         * @see MeasurementThread#getState()
         */
        @Override
        public final int[] getState() {
                // States used here: 0 before start, 1 streaming, 3 paused, 2 finished, -1 stopped;
                // the field itself is returned, so callers see later changes.
                return channelStates;
        }

        /* (non-Javadoc)
         * @see MeasurementThread#isFinished()
         */
        @Override
        public final boolean isFinished() {
                // True only when each entry is 2, -1 or -2, so any device still at 0, streaming at
                // 1 or paused at 3 keeps it false.
                for (int i = 0; i < channelStates.length; i++) {
                        if (channelStates[i] != 2 && channelStates[i] != -1
                                        && channelStates[i] != -2) {
                                return false;
                        }
                }
                return true;
        }

        @Override
        public final boolean isBusy() {
                for (int i = 0; i < channelStates.length; i++) {
                        if (channelStates[i] == -2) {
                                return true;
                        }

                }
                return false;
        }

        /* (non-Javadoc)
         * @see MeasurementThread#getProgress()
         */
        @Override
        public final int[] getProgress() {
                return frameCounts;
        }

        /**
         * puts received frames into the queue of the device's channel
         * @param spec receive frames from ISX3 devices
         * @param dev device the frames came from
         */
        private void enqueueSpectra(final FrequencySpectrum[] spec, final Device dev) {

                // Spectra from a device that findDeviceIndex does not know are dropped.
                int i = isx5Device.findDeviceIndex(dev);

                /* check index */
                if (i == -1) {
                        return;
                }

                // an interrupt neither loses the spectra nor the thread's interrupt status
                queueLock.acquireUninterruptibly();
                channelSpecQueues[i].addElement(spec);
                queueLock.release();
        }

        @Override
        public final FrequencySpectrum[][] getSpectra() {
                FrequencySpectrum[][] spec;

                // One slot per device; a slot stays null when that queue is empty, and null is
                // returned when every queue is.
                spec = new FrequencySpectrum[channelSpecQueues.length][];

                boolean found = false;

                try {
                        // If the wait for the semaphore is interrupted nothing was taken and null
                        // is returned; any other exception releases the semaphore in the second
                        // catch.
                        queueLock.acquire();

                        for (int i = 0; i < spec.length; i++) {
                                if (channelSpecQueues[i].size() > 0) {
                                        // Only the oldest array of each queue is taken per call,
                                        // e.g. queues holding 3, 0 and 1 arrays give two filled
                                        // slots and leave 2, 0 and 0.
                                        spec[i] = channelSpecQueues[i].remove(0);
                                        found = true;
                                }
                        }

                        queueLock.release();
                }
                catch (InterruptedException e) {
                }
                catch (Exception e) {
                        /* release that in any case */
                        queueLock.release();
                }

                if (found) {
                        return spec;
                }
                else {
                        return null;
                }
        }

        /* (non-Javadoc)
         * @see MeasurementThread#setPaused()
         */
        @Override
        public final void setPaused(final boolean paused) {

                // Pauses or resumes every device; the watchers act on the change in their own
                // loop.
                for (int i = 0; i < pausedFlags.length; i++) {
                        pausedFlags[i] = paused;
                }
        }

        /**
         * channel is a device index; only its watcher reacts, and only while its state is 1 to
         * pause or 3 to resume.
         */
        public final void setChannelPaused(final int channel, final boolean paused) {
                pausedFlags[channel] = paused;
        }

        @Override
        public final void stopMeasurement() {
                this.requestStop();
        }

        /**
         * implements the device watcher, getting received frames and put them into channel queues
         */
        final class DeviceWatcher extends Thread {
                private Device device;
                private MeasurementSetup2 setup;
                /**
                 * Device index from indexOfDevice, used for pausedFlags, channelStates and the
                 * slot selection when pausing or resuming.
                 */
                private int channel;
                /**
                 * Mux setting of the next spectrum array, from 0 to the setting count minus 1; set
                 * back to 0 on resume.
                 */
                private int subIndex;

                /**
                 * Shadows the streamer's flag of the same name; requestStop sets this one on each
                 * watcher.
                 */
                private boolean stopRequested;

                /**
                 * Constructor
                 * @param device
                 * @param setup
                 */
                public DeviceWatcher(final Device device, final MeasurementSetup2 setup) {
                        super("DeviceWatcher-0x" + Integer.toHexString(device.getId()));
                        this.device = device;
                        channel = isx5Device.indexOfDevice(device);
                        this.setup = setup;
                        stopRequested = false;
                        subIndex = 0;
                }

                @Override
                public final void run() {
                        long numberOfRepeat;

                        FrequencySpectrum[] clone;
                        FrequencySpectrum[] spec;
                        // Per-setting count of spectra, passed to configure as each spectrum's
                        // running number within its setting.
                        int[] current = new int[setup.getMuxSettings().size()];

                        for (int i = 0; i < current.length; i++) {
                                current[i] = 0;
                        }

                        int currentOfAll = 0;

                        // An effective repeat count of 0 means run until stopped; otherwise the
                        // loop ends after that many complete passes over the mux settings.
                        if ((numberOfRepeat = setup.getEffectiveRepeats()) == 0) {
                                numberOfRepeat = Long.MAX_VALUE;
                        }

                        while (!stopRequested && currentOfAll < numberOfRepeat) {
                                // Pause and resume each select only this slot under the lock;
                                // pausing stores the setup on the device, and the panel gets 2 for
                                // paused and 1 for running.
                                if (pausedFlags[channel] && channelStates[channel] == 1) {
                                        controller.getCommLink().lock();

                                        // send stop command
                                        controller.getCommLink().sendCommand(
                                                        Isx5v2Device.buildSlotSelectCommand(new int[] { channel }));
                                        new CommandFactory();
                                        controller.getCommLink().sendCommand(CommandFactory.stopBurst());

                                        controller.getCommLink().unlock();

                                        // update the state
                                        ((Isx3Device2) device).setSetup(setup);
                                        channelStates[channel] = 3;
                                        ((MeasurementPanel3) controller.getMainWindow().getDeviceView())
                                                        .getChannelSelector().setChannelStatus(channel, 2);
                                }
                                else
                                if (!pausedFlags[channel] && channelStates[channel] == 3) {
                                        controller.getCommLink().lock();

                                        // start measurement again
                                        controller.getCommLink().sendCommand(
                                                        Isx5v2Device.buildSlotSelectCommand(new int[] { channel }));
                                        new CommandFactory();
                                        controller.getCommLink().sendCommand(CommandFactory.startBurst(0));
                                        // reset subindex
                                        subIndex = 0;

                                        controller.getCommLink().unlock();

                                        // update state
                                        channelStates[channel] = 1;
                                        ((MeasurementPanel3) controller.getMainWindow().getDeviceView())
                                                        .getChannelSelector().setChannelStatus(channel, 1);
                                }

                                // With no spectrum available the watcher sleeps 10 ms; an
                                // interrupt during the sleep is restored on the thread.
                                if ((spec = device.pollSpectra()) == null) {
                                        try {
                                                TimeUnit.MILLISECONDS.sleep(10);
                                        }
                                        catch (InterruptedException e) {
                                                this.interrupt();
                                        }
                                        continue;
                                }

                                /* clone the spectrum as the pointer is constantly changing */
                                clone = new FrequencySpectrum[spec.length];
                                for (int i = 0; i < spec.length; i++) {
                                        clone[i] = spec[i].copy();
                                        // With 3 mux settings, arrays come in for subIndex 0, 1,
                                        // 2, 0 and so on, and each spectrum raises
                                        // current[subIndex] before configure, so the first
                                        // spectrum for setting 1 gets number 1.
                                        current[subIndex]++;
                                        if (MainController
                                                        .getManufacturer() == MathDspUtils.Manufacturer.MICRONAS) {
                                                clone[i].configure(setup, subIndex, current[subIndex], 5);
                                        }
                                        else {
                                                clone[i].configure(setup, subIndex, current[subIndex]);
                                        }
                                }

                                enqueueSpectra(clone, device);

                                // update frame counts
                                frameCounts[isx5Device.findDeviceIndex(
                                                device)] = (frameCounts[isx5Device.findDeviceIndex(device)] + 1) % 100;

                                // Example: with 3 mux settings and 2 effective repeats,
                                // currentOfAll reaches 2 after six arrays and the loop ends; with
                                // a single setting each array counts as one repeat.
                                int nFrames = setup.getMuxSettings().size();

                                // receiving info
                                if (nFrames > 1) {
                                        subIndex++;
                                        if (subIndex >= nFrames) {
                                                subIndex = 0;
                                                currentOfAll++;
                                        }
                                }
                                else {
                                        currentOfAll++;
                                }
                        }

                        // stop the burst of this slot
                        controller.getCommLink().lock();
                        // After the loop, by count or by stop, this slot's burst is stopped and
                        // mode 3 timestamps are turned off under the lock; a refused timestamp
                        // command is only reported on standard error.
                        controller.getCommLink().sendCommand(
                                        Isx5v2Device.buildSlotSelectCommand(new int[] { isx5Device.indexOfDevice(device) }));
                        new CommandFactory();
                        controller.getCommLink().sendCommand(CommandFactory.stopBurst());

                        if (setup.isMode3()) {
                                if (!controller.getCommLink()
                                                .sendCommand(((Isx3Device2) device).getTimestampCommand(false))) {
                                        System.err.println("no ack for " + MathDspUtils
                                                        .intsToHex(((Isx3Device2) device).getTimestampCommand(false)));
                                }
                        }

                        // The device is closed and the channel marked 2 after the lock is
                        // released; the panel gets 0 for a finished channel.
                        controller.getCommLink().unlock();

                        // close the device
                        device.closeDevice();

                        // measurement finished
                        channelStates[channel] = 2;
                        ((MeasurementPanel3) controller.getMainWindow().getDeviceView()).getChannelSelector()
                                        .setChannelStatus(channel, 0);
                }
        }

        /**
         * abort Device
         * @param device
         */
        private void abortDevice(final Isx3Device2 device) {
                // Clearing the stored setup makes the next run take the full setup branch for this
                // device, since the equivalence check needs a non-null setup.
                if (device != null) {
                        device.setSetup(null);
                }

                // Every caller holds the comm-link lock when it gets here, so this unlock pairs
                // with it; stopping and deregistering then end the run.
                controller.getCommLink().unlock();
                this.requestStop();
                controller.activeStreamers.removeElement(this);
        }
}
