package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JToggleButton;

/**
 * Battery charge monitoring of the battery test dialog: while the toggle is selected, requests
 * the battery status and the fuel gauge register (MAX17055, register 0x0A current) every second
 * and prints charging state, remaining capacity and current.
 */
final class BatteryMonitorThread extends Thread {
    private final BatteryModeController owner;
    private final JToggleButton toggle;
    private final Connection conn;

    BatteryMonitorThread(BatteryModeController owner, JToggleButton toggle, Connection conn) {
        super("BatteryMonitor");
        this.owner = owner;
        this.toggle = toggle;
        this.conn = conn;
        // Daemon, so a monitor still running does not keep the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        System.out.println("time[s]\tcharging\tcapacity[%]\tcurrent[A]");
        // The toggle is checked once per pass, so deselecting it ends the loop only after the
        // current sends and sleep finish.
        while (toggle.isSelected()) {
            FrameSender.send(BatteryModeController.buildGetStatus(), owner.device, conn, 1000);
            FrameSender.send(BatteryModeController.buildReadRegister(0x82, 0x0A), owner.device, conn, 1000);
            // Prints "-" while max17055Data is still null.
            String current = BatteryModeController.max17055Data != null ? Double.toString(BatteryModeController.readCurrent()) : "-";
            // Elapsed time in seconds, e.g. 2500 ms prints as 2.5.
            System.out.println((System.currentTimeMillis() - start) / 1000.0 + "\t" + BatteryModeController.charging
                    + "\t" + BatteryModeController.remainingCapacity + "\t" + current);
            MathDspUtils.sleepMillis(1000);
        }
    }
}
