/*
 * Holds a DAQ configuration (name, date, device, active channel list and two setup matrices) and
 * writes it to a text file as one "label value" line per entry. The labels array fixes the order
 * of those lines, and saveToFile walks it with a running index.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.Daq96ChDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.mathdsp.datatypes.SetupMatrix;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public final class DaqSetup extends BaseSetup implements Serializable {

    private SetupMatrix sweepSetup;
    private SetupMatrix stimulatorSetup;
    private int activeChannels[];
    /**
     * The order here must match the sequence of writes in saveToFile, which advances one label for
     * each entry it writes or skips.
     */
    private static final String labels[] = {
        "Setup Type: ", "Version: ", "Name: ", "Date: ", "Device: ", "Firmware: ", "Software: ", "Channels: ", "Sweep Setup", "Stimulator Setup"
    };

    public DaqSetup() {
        // The default setup uses the current time and a Daq96ChDevice built with 0 and a fresh
        // DeviceFirmwareInfo.
        this("Setup", new Date(), new Daq96ChDevice(0, new DeviceFirmwareInfo()));
    }

    private DaqSetup(String name, Date date, Device subDevice) {
        this.name = name;
        this.date = date;
        device = subDevice;
        this.sweepSetup = new SetupMatrix(2);
        this.stimulatorSetup = new SetupMatrix(4);
    }

    public final void setActiveChannels(int[] activeChannels) {
        // Stores the caller's array itself, so later changes to it show up in the next saved file.
        this.activeChannels = activeChannels;
    }

    public final int[] getActiveChannels() {
        return activeChannels;
    }

    @Override
    public final void saveToFile(File file) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            BufferedWriter writer = bw;
            int i = 0;
            try {

                writer.write(labels[i++] + "DAQ");
                writer.newLine();
                writer.write(labels[i++] + Integer.toString(0));
                writer.newLine();
                writer.write(labels[i++] + this.name);
                writer.newLine();
                // The date is written as milliseconds since the epoch via Date.getTime, not as
                // formatted text.
                writer.write(labels[i++] + this.date.getTime());
                writer.newLine();
                writer.write(labels[i++] + this.device.getFirmwareInfo().toLongString());
                writer.newLine();
                // When firmware or software is null its line is left out, but the label index
                // still advances so the labels after it stay aligned.
                if (this.firmware != null)
                {
                    writer.write(labels[i++] + this.firmware);
                    writer.newLine();
                }
                else i++;

                if (this.software != null)
                {
                    writer.write(labels[i++] + this.software);
                    writer.newLine();
                }
                else i++;

                writer.write(labels[i++] + MathDspUtils.joinInts(this.activeChannels, ","));
                writer.newLine();

                if(this.sweepSetup.size() > 0) {
                    writer.write(labels[i++]);
                    writer.newLine();
                }

                if(this.stimulatorSetup.size() > 0) {
                    writer.write(labels[i++]);
                    writer.newLine();
                }
                writer.flush();
            } catch(Exception e) {
                bw.close();
                throw new RuntimeException("Could not save setup to " + file, e);
            }

            bw.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
