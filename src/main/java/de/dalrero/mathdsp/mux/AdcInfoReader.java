/*
 * Reads six ADCs one after another over a connection and shows their values in a dialog. It also
 * supplies the channel, range and mode lists used by a MuxConfig2 subclass. show sends one request
 * per ADC through FrameSender.send and then polls adcData, which only setAdcData fills, so each
 * reply must come in through setAdcData while show waits. Each reply is decoded as a big-endian
 * IEEE float and added to one summary; any ADC that fails gets its own error dialog.
 */
package de.dalrero.mathdsp.mux;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;

import javax.swing.JOptionPane;

public final class AdcInfoReader
        extends MuxConfig2
        implements FrameSender {


    private Device device;


    /**
     * Shared count of 10 ms polls per ADC reply, so about 10 s per ADC; show also passes it to
     * FrameSender.send.
     */
    private static int timeoutLoops = 1000;


    private static double minCurrent = 0.0001d;


    private static double maxCurrent = 10.0d;


    /**
     * Latest reply; null means none has come yet, and show resets it to null before each request.
     */
    private int[] adcData = null;


    public AdcInfoReader(Device device) {
        // Only prints a warning on stderr when minCurrent is not positive; the object is still
        // built.
        if (minCurrent <= 0.0d) {
            System.err.println("specify min valid dds amplitude current in mA!");
        }
        this.device = device;
    }


    private final String[] adcRanges = {"auto", "100", "10k", "1M", "100M"};

    private final String[] channelNames = {"MEA", "ECISadapter", "SLIDE CHIP ADAPTER", "SLIDE CHIP ADAPTER 1910", "ORGANO PLATE", "EXTMUX32", "EXT2", "MAIN PORT", "DISABLE"};

    private final int[] gainFactors = {2, 1, 3};

    @Override
    public final String[] channelNames() {
        return this.channelNames;
    }

    @Override
    public final String[] rangeNames() {
        return this.adcRanges;
    }

    @Override
    public final int[] modes() {
        return this.gainFactors;
    }


    public static double getMaxCurrent() {
        return maxCurrent;
    }


    public static double getMinCurrent() {
        return minCurrent;
    }

    /**
     * Builds the request for one ADC: a frame from MathDspUtils.newFrame for code 223 with length
     * 3, whose slots 2 to 4 get two fixed values and then the ADC index.
     */
    private static int[] buildAdcCommand(int activeadc) {
        int len = 3;
        int[] command = MathDspUtils.newFrame(223, len);

        command[2] = 50;
        command[3] = 1;

        command[4] = activeadc;

        return command;
    }


    /**
     * Copies the reply so later changes to the caller's array do not reach it; a null argument
     * throws NullPointerException.
     */
    public final void setAdcData(int[] data) {
        this.adcData = Arrays.copyOfRange(data, 0, data.length);
    }


    @Override
    public final void show(Connection trans) {
        String infos = "";

        for (int i = 0; i < 6; i++) {
            this.adcData = null;
            int timeOut = timeoutLoops;

            boolean ack = FrameSender.send(buildAdcCommand(i), this.device, trans, timeoutLoops);
            if (ack) {
                // wait for the reply delivered through setAdcData
                while ((this.adcData == null) && (timeOut-- > 0)) {
                    MathDspUtils.sleepMillis(10);
                }


                // The counter ends at zero or below only when every poll ran out with no reply.
                if (timeOut <= 0) {
                    JOptionPane.showMessageDialog(null, "Timeout for " + MathDspUtils.intsToHex(buildAdcCommand(i)), "Error", JOptionPane.ERROR_MESSAGE);
                } else {
                    int[] settings = this.adcData;
                    // Replies of four or fewer values are skipped without a message; settings[0]
                    // is not part of the value.
                    if (settings.length > 4) {
                        // Example: values 0x3F, 0x80, 0x00, 0x00 give the bits 0x3F800000, which
                        // is 1.0.
                        double value = Float.intBitsToFloat((settings[1] << 24) + (settings[2] << 16) + (settings[3] << 8) + settings[4]);
                        infos = infos + "ADC " + i + " Value " + value + "\n";
                    }

                }
            } else {
                JOptionPane.showMessageDialog(null, "No Ack for " + MathDspUtils.intsToHex(buildAdcCommand(i)), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        // Shows one summary if any ADC answered, otherwise one error dialog after the per-ADC
        // errors.
        if (!infos.equals("")) {
            JOptionPane.showMessageDialog(null, infos, "ADC Information", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null, "No information for ADCs available.", "ADC Information", JOptionPane.ERROR_MESSAGE);
        }
    }
}
