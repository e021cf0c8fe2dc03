/*
 * Background thread that polls a WLANSettingsPane for signal strength while a device connection
 * exists. It ends at once when there is no connection. Otherwise it loops until the connection is
 * gone or the pane's dismissed flag is set, and it sleeps defaultTimeout between checks.
 * refreshSignalStrength is called only while the pane reports connected, and at most once per
 * defaultTimeout.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.utility.MathDspUtils;

final class RssiCheckThread extends Thread {

    private WLANSettingsPane pane;

    RssiCheckThread(final WLANSettingsPane pane, final String name) {
        super(name);
        this.pane = pane;
    }

    @Override
    public final void run() {
        System.err.println("Thread for RSSI status is started");

        if (pane.controller.getConnection() == null) {
            System.err.println("Thread for RSSI status closed ... no device is connected.");
            return;
        }

        long lastPollTime = 0;
        try {
            while (pane.controller.getConnection() != null && !pane.dismissed) {
                // read signal strength
                if (pane.connected) {
                    if (System.currentTimeMillis() - lastPollTime >= WLANSettingsPane.defaultTimeout) {
                        pane.refreshSignalStrength();
                        lastPollTime = System.currentTimeMillis();
                    }
                }
                MathDspUtils.sleepMillis(WLANSettingsPane.defaultTimeout);
            }

            System.err.println("Thread for RSSI status closed");

        } catch (Exception ex) {
            System.err.println("Thread for RSSI status closed ... no device is connected");
        }
    }
}
