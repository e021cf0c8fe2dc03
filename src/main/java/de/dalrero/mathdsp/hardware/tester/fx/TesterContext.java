/*
 * Keeps, in static fields, the port state and a window-less DeviceTesterFx for one sub-device, and
 * turns space-separated hex strings into HexCommand objects that are sent through that tester. The
 * constructor must run before parseCommand, because HexCommand reads both static fields. A later
 * construction replaces them for all callers.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.battery.IsoIoPortState;
import de.dalrero.mathdsp.serial.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TesterContext {

    private static IsoIoPortState subDevice;
    private static DeviceTesterFx tester;

    protected TesterContext(Device isxSubDevice, Connection communicationInterface, String[] connectedInfo) {
        TesterContext.subDevice = isxSubDevice.getIsoIoPortState();
        TesterContext.tester = new DeviceTesterFx(communicationInterface, isxSubDevice, connectedInfo, false);
    }

    protected static IsoIoPortState getSubDevice() {
        return TesterContext.subDevice;
    }

    protected static DeviceTesterFx getTester() {
        return TesterContext.tester;
    }

    /**
     * Each token must be exactly two uppercase hex digits; for example "AA 03 80 01 05 00 BB"
     * gives {0xAA, 3, 0x80, 1, 5, 0, 0xBB}. A lowercase token, a single digit, or the empty token
     * left by a double space throws before any command is created.
     */
    public static HexCommand parseCommand(String cmdString) {
        int[] command;
        String[] splitCommand = cmdString.split(" ");
        Pattern pattern = Pattern.compile("[A-F0-9]{2}");

        List<Integer> commandList = new ArrayList<Integer>();
        for (int i = 0; i < splitCommand.length; i++) {
            Matcher matcher = pattern.matcher(splitCommand[i]);
            if (matcher.matches()) {
                commandList.add(Integer.parseInt(splitCommand[i], 16));
            } else {
                throw new IllegalArgumentException("Value isn't Hexadecimal!");
            }
        }
        command = commandList.stream().mapToInt(i -> i).toArray();
        return new HexCommand(command);
    }
}
