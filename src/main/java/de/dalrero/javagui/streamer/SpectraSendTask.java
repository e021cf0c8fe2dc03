package de.dalrero.javagui.streamer;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

/**
 * Sends the spectra of the running measurement of a {@link SocketCommunication2} to its client,
 * channel by channel, until the measurement has finished and its queues are empty.
 */
final class SpectraSendTask implements Runnable {
    private final SocketCommunication2 owner;

    SpectraSendTask(SocketCommunication2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The measurement is read once, so one started later is not followed.
        MeasurementThread m = owner.measurement;
        if (m == null) {
            return;
        }
        // Returns only when a poll gives no spectra and the measurement has finished, so spectra
        // queued at the end are still sent. An interrupt during the wait stops sending at once.
        while (true) {
            FrequencySpectrum[][] specs = m.getSpectra();
            if (specs != null) {
                // ch is the 0-based index of the channel in the array.
                for (int ch = 0; ch < specs.length; ch++) {
                    if (specs[ch] == null) {
                        continue;
                    }
                    for (FrequencySpectrum s : specs[ch]) {
                        if (s != null) {
                            owner.sendSpectrum(ch, s);
                        }
                    }
                }
            } else if (m.isFinished()) {
                return;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
