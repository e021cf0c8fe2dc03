/*
 * Holds the last values decoded from replies of an I/O port bank device and builds command frames
 * for it. parseResponse sorts a reply by its first entry into the bank, A/B value, A/B flag or A/B
 * status fields; each field holds -1 until a reply sets it and can be reset to -1 with its clear
 * method, so a caller can clear a field, send a request and poll the getter until it changes. The
 * build methods only create frames through MathDspUtils.newFrame with the same first argument and
 * fill entries from index 2 onward; they send nothing.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.utility.MathDspUtils;

public final class IsoIoPortState {

    private int bank = -1;
    // Value of bank (from the last reading)
    // -1 means no reading has been done

    private int valueA = -1;
    // Value from the last reading
    // -1 means no reading has been done
    private int flagA = -1;
    // Flag from the last reading
    // -1 means no reading has been done
    private int valueB = -1;
    // Value from the last reading
    // -1 means no reading has been done
    private int flagB = -1;
    // Flag from the last reading
    // -1 means no reading has been done

    private int statusA = -1;
    // Status of the last reading
    // -1 means no reading has been done
    private int statusB = -1;
    // Status of the last reading
    // -1 means no reading has been done

    public final void parseResponse(int[] data) {
        // Needs at least 4 entries; the bank and port branches also reject replies too short for
        // the entries they read.
        if (data.length < 4) {
            System.err.println("IsoIOPort data could not parsed - data " + MathDspUtils.intsToHex(data));
            return;
        }
        // Reply type 129 carries the bank in entry 4, so it needs at least five entries.
        if (data[0] == 129) {
            if (data.length < 5) {
                System.err.println("IsoIOPort data could not parsed - data " + MathDspUtils.intsToHex(data));
                return;
            }
            bank = data[4];
        } else if (data[0] == 131) {
            // Type 131 needs eight entries when entry 3 is 0, because a 32-bit value follows in
            // entries 4 to 7, and five otherwise for the single flag entry.
            if (data.length < (data[3] == 0 ? 8 : 5)) {
                System.err.println("IsoIOPort data could not parsed - data " + MathDspUtils.intsToHex(data));
                return;
            }
            // Entry 2 equal to 4 selects port A; any other value updates port B.
            if (data[2] == 4) {
                if (data[3] == 0) {
                    // Big-endian combine: entries 1, 2, 3, 4 give 16777216 + 131072 + 768 + 4 =
                    // 16909060.
                    valueA = (data[4] << 24) + (data[5] << 16) + (data[6] << 8) + data[7];
                } else {
                    flagA = data[4];
                }
            } else {
                if (data[3] == 0) {
                    valueB = (data[4] << 24) + (data[5] << 16) + (data[6] << 8) + data[7];
                } else {
                    flagB = data[4];
                }
            }
        } else if (data[0] == 128) {
            // Status replies need only the four entries checked at the top, with the status in
            // entry 3; a first entry other than 128 to 131 leaves every field unchanged.
            statusA = data[3];
        } else if (data[0] == 130) {
            statusB = data[3];
        }
    }

    public final void clearStatusA() {
        statusA = -1;
    }

    public final int getStatusA() {
        return statusA;
    }

    public final void clearBank() {
        bank = -1;
    }

    public final int getBank() {
        return bank;
    }

    public final void clearStatusB() {
        statusB = -1;
    }

    public final int getStatusB() {
        return statusB;
    }

    public final void clearValueB() {
        valueB = -1;
    }

    public final int getValueB() {
        return valueB;
    }

    public final void clearFlagB() {
        flagB = -1;
    }

    public final int getFlagB() {
        return flagB;
    }

    public final void clearValueA() {
        valueA = -1;
    }

    public final int getValueA() {
        return valueA;
    }

    public final void clearFlagA() {
        flagA = -1;
    }

    public final int getFlagA() {
        return flagA;
    }

    public final int[] buildSetFunctionCommand(int bank, int io, PinLayout.PinFunction func) {
        // Maps each pin function to the code placed in entry 5, e.g. Output gives 1, SpiSclk gives
        // 4 and UartTx gives 8.
        if (func == PinLayout.PinFunction.I2cScl) {
            return buildFunctionCommand(bank, io, 2);
        } else if (func == PinLayout.PinFunction.I2cSda) {
            return buildFunctionCommand(bank, io, 3);
        } else if (func == PinLayout.PinFunction.Input) {
            return buildFunctionCommand(bank, io, 0);
        } else if (func == PinLayout.PinFunction.Output) {
            return buildFunctionCommand(bank, io, 1);
        } else if (func == PinLayout.PinFunction.SpiCs) {
            return buildFunctionCommand(bank, io, 5);
        } else if (func == PinLayout.PinFunction.SpiMiso) {
            return buildFunctionCommand(bank, io, 7);
        } else if (func == PinLayout.PinFunction.SpiMosi) {
            return buildFunctionCommand(bank, io, 6);
        } else if (func == PinLayout.PinFunction.SpiSclk) {
            return buildFunctionCommand(bank, io, 4);
        } else if (func == PinLayout.PinFunction.SyncIn) {
            return buildFunctionCommand(bank, io, 11);
        } else if (func == PinLayout.PinFunction.SyncOut) {
            return buildFunctionCommand(bank, io, 10);
        } else if (func == PinLayout.PinFunction.UartRx) {
            return buildFunctionCommand(bank, io, 9);
        } else if (func == PinLayout.PinFunction.UartTx) {
            return buildFunctionCommand(bank, io, 8);
        }
        // Any other function, including null, prints a message and returns null, so callers must
        // check the result before sending.
        System.err.println("PinFunctionality is not implemented in getCmdSetIoFunctionality");
        return null;
    }

    private static int[] buildFunctionCommand(int bank, int io, int func) {
        // Subcommand 0 in entry 2, then bank, pin and function code in entries 3 to 5.
        int[] cmd = MathDspUtils.newFrame(202, 4);
        cmd[2] = 0;
        // 0 = function
        cmd[3] = bank;
        cmd[4] = io;
        cmd[5] = func;

        return cmd;
    }

    public final int[] buildSetSinkCommand(int bank, int sink) {
        // Entry 4 is fixed at 4; e.g. bank 1 and sink 2 give entries 1, 4, 2 after subcommand 1.
        int sinkValue = sink;
        int fourValue = 4;
        int bankValue = bank;

        int[] cmd = MathDspUtils.newFrame(202, 4);
        cmd[2] = 1;
        // 1 = sink
        cmd[3] = bankValue;
        cmd[4] = fourValue;
        cmd[5] = sinkValue;
        return cmd;
    }

    public final int[] buildReadBankCommand(int bank) {
        int reserved = 4;
        int bankValue = bank;

        // Uses 3 for newFrame's second argument and fills entries 2 to 4, with entry 4 fixed at 4.
        int[] cmd = MathDspUtils.newFrame(202, 3);
        cmd[2] = 129;
        // 129 = read bank value
        cmd[3] = bankValue;
        cmd[4] = reserved;
        return cmd;
    }

    /**
     * Static like the write and port builders, since none of them reads instance state.
     */
    public static int[] buildStatusRequestCommand(int bank, int interfaceValue) {
        int[] cmd = MathDspUtils.newFrame(202, 3);
        cmd[2] = 130;
        // 130 = status request
        cmd[3] = bank;
        cmd[4] = interfaceValue;
        return cmd;
    }

    public static int[] buildWriteValueCommand(int bank, int interfaceValue, int data) {
        int[] cmd = MathDspUtils.newFrame(202, 4);
        cmd[2] = 2;
        // 2 = setValue
        cmd[3] = bank;
        cmd[4] = 1;
        // data is stored as one entry as given, without being split into bytes.
        cmd[5] = data;
        return cmd;
    }

    public static int[] buildSetPortCommand(int bank, int opInterface, int setting) {
        int[] cmd = MathDspUtils.newFrame(202, 4);
        // Subcommand 131 followed by bank, interface and setting in entries 3 to 5.
        cmd[2] = 131;
        // 131 = Port
        cmd[3] = bank;
        cmd[4] = opInterface;
        cmd[5] = setting;
        return cmd;
    }

}
