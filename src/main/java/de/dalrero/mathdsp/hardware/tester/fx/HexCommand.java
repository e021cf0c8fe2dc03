/*
 * Stands for one hex command for an isolated I/O port test: it reads type, sub-type and parameter
 * from a raw frame, sends the frame at once through the shared tester, and builds the response
 * frame expected from the sub-device's port state. validateResponse compares a received hex string
 * with that expected frame. Each mismatch is logged on the FX thread, and a static pending
 * counter, guarded by the class lock, keeps the scan marked as not done until every pending log
 * has been written.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.scene.layout.VBox;

final class HexCommand {

    private Boolean valid;
    private int cmdType;
    private int cmdSub;
    private int cmdValue;
    private int[] frame;
    private int[] rawCommand;
    private int param1;
    private int param2;
    /**
     * Number of mismatch logs still queued on the FX thread; read and changed only under the
     * HexCommand class lock.
     */
    private static int pendingCount = 0;

    /**
     * The frame needs at least five values: index 2 is the type, 3 the sub-type, 4 the parameter.
     * An unknown type throws before anything is sent.
     */
    protected HexCommand(int[] cmd) {
        cmdType = cmd[2];
        cmdSub = cmd[3];
        this.rawCommand = cmd;

        switch (cmdType) {
            case 0x00:
            case 0x80:
                param1 = cmd[4];
                break;
            case 0x01:
            case 0x81:
                param2 = cmd[4];
                break;
            case 0x02:
            case 0x82:
                param2 = cmd[4];
                break;
            case 0x03:
                param2 = cmd[4];
                break;
            default:
                throw new IllegalArgumentException();
        }

        // send the command
        this.valid = TesterContext.getTester().send(cmd);

        // build a response expected
        if (cmdType == 0x80) {
            cmdValue = TesterContext.getSubDevice().getStatusA();
            this.frame = new int[]{cmd[0], 0x04, 0x50, cmdSub, param1, cmdValue, cmd[cmd.length - 1]};
        } else if (cmdType == 0x81) {
            cmdValue = TesterContext.getSubDevice().getBank();
            this.frame = new int[]{cmd[0], 0x04, 0x51, cmdSub, param2, cmdValue, cmd[cmd.length - 1]};
        } else if (cmdType == 0x82) {
            cmdValue = TesterContext.getSubDevice().getStatusB();
            this.frame = new int[]{cmd[0], 0x04, 0x52, cmdSub, param2, cmdValue, cmd[cmd.length - 1]};
        }
    }

    public Boolean getValid() {
        return valid;
    }

    /**
     * Assuming two hex digits per value, an expected frame "01 04 50 02 03 00 07" for a raw type
     * 0x80 becomes "01 04 80 02 03 00 07": the third byte is replaced by the sent type and the
     * trailing space is cut off.
     */
    public String toHexString() {
        String hexString = "";

        // group the hex digits into space separated bytes
        String[] tempArrayStrings = MathDspUtils.joinHexUpper(frame, "").split("");
        int count = 0;
        for (int i = 0; i < tempArrayStrings.length; i++) {
            count++;
            hexString = hexString + tempArrayStrings[i];
            if (count == 2) {
                count = 0;
                hexString = hexString + " ";
            }
        }
        // the third byte shows the type of the sent command
        hexString = hexString.substring(0, 6) + MathDspUtils.intsToHex(new int[]{rawCommand[2]}) + hexString.substring(8, hexString.length() - 1);
        return hexString;
    }

    public Boolean validateResponse(
        String responseHex
        , VBox vboxReceived
        , VBox vboxExpected
        , VBox vboxIstComand) {

        if (responseHex.equals(this.toHexString())) {
            return true;
        } else {
            // The counter is raised and the scan marked not done at once, before the log runs, so
            // a scan cannot report done while this log is still queued.
            synchronized (HexCommand.class) {
                pendingCount++;
                IsoIoTestController.setScanDone(false);
            }
            FxGui.runLater(new Runnable() {

                @Override
                public void run() {
                    new IsoIoTestLog(responseHex, toHexString(), null, vboxReceived, vboxExpected, vboxIstComand);
                    synchronized (HexCommand.class) {
                        pendingCount--;
                    }
                    // Called on the FX thread after the decrement, so the scan is marked done only
                    // once the last queued log has been written.
                    releaseWhenIdle();
                }
            });
            return false;
        }
    }

    public static void releaseWhenIdle() {
        MathDspUtils.sleepMillis(30);
        synchronized (HexCommand.class) {
            if (pendingCount == 0) {
                IsoIoTestController.setScanDone(true);
            }
        }
    }
}
