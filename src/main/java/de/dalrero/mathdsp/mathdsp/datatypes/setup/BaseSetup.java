/*
 * Holds the configuration shared by the measurement setup subclasses: name, timestamp, software
 * and firmware strings, measurement and TEER modes, two device references, and interval and
 * termination times. Subclasses implement saveToFile and can call the protected save helpers,
 * which write labelled lines to a caller-supplied BufferedWriter and flush after each block. Those
 * helpers log an IOException and return without rethrowing, so the caller cannot tell that the
 * write failed. equals and hashCode cover the configuration fields. copyFrom transfers state from
 * another setup, giving this one its own copies of the date and devices.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

public abstract class BaseSetup {

    protected static String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss:SSS";

    protected Device connectedDevice = null;
    protected Device device = null;
    protected String name = "";
    protected Date date = null;
    protected String software = null;
    protected String firmware = null;
    /**
     * Starts at -1, so isMode3 and isMode4 both return false until a mode is set.
     */
    protected int measurementMode = -1;
    /**
     * Starts at -2 and is handed unchanged to MeasurementUtils.codeToTeerLevel by saveTeerMode.
     */
    protected int teerMode = -2;
    protected boolean enabled = true;
    /**
     * Separate from intervalInSeconds: only intervalInSeconds is written by saveInterval and
     * compared in equals, while this value is only carried over by copyFrom.
     */
    private int intervalMs = -1;
	protected boolean ready = true;
	private long intervalInSeconds = 0;
	private long terminationTimeInSeconds = 0;

    public abstract void saveToFile(File file);

    public final void setName(String newName)
	{
		this.name = newName;
	}

	public final String getName2()
	{
		return this.name;
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	public void setDate(long date)
	{
		this.date = new Date(date);
	}

	public Date getDate()
	{
		return this.date;
	}

    public void setDevice(Device dev) {
        this.device = dev;
    }

    public Device getDevice() {
        return this.device;
    }

    /**
     * The software name is always replaced, but firmware changes only when the device and its id
     * are non-null, so a null device keeps the earlier firmware string. The firmware value is the
     * FPGA string and the ARM string joined by a comma.
     */
    public final void setSoftwareAndFirmware(String softwareName, Device2 device)
	{
        this.software = softwareName;

        if(device != null && device.getDeviceId() != null)
            this.firmware = device.getDeviceId().toFpgaString() + "," + device.getDeviceId().toArmString();
    }

    public final void setMeasurementMode(int value)
	{
        this.measurementMode = value;
	}

	public final int getMeasurementMode()
	{
		return this.measurementMode;
	}

    public final void setTeerMode(int value)
    {
        this.teerMode = value;
    }

    public final int getTeerMode()
    {
        return this.teerMode;
    }

	public final void setEnabled(boolean enable)
	{
        this.enabled = enable;
	}
	
	public final boolean isEnabled()
	{
        return this.enabled;
	}
	
	public final boolean isMode3()
	{
		if (this.measurementMode == 3) return true;
		else return false;
	}
	
	public final boolean isMode4()
	{
		if (this.measurementMode == 4) return true;
		else return false;
    }

    /**
     * The base answer is false, so a setup counts as configured only when a subclass overrides
     * this.
     */
    public boolean isConfigured()
    {
        return false;
    }

    public final void setConnectedDevice(Device dev) {
        this.connectedDevice = dev;
    }

    public final Device getConnectedDevice() {
        return this.connectedDevice;
    }

	/**
	 * Flushing after each line pushes the data out of the BufferedWriter even if a later helper
	 * fails.
	 */
	protected final void saveInterval(BufferedWriter bw)
	{
		try
		{
			bw.write("IntervalInSeconds: " + this.intervalInSeconds);
			bw.newLine();
			bw.flush();
		}
		catch (IOException e)
		{
			MathDspUtils.printWithCaller("IOException for saveIntervalInSec: " + e.toString());
		}
	}

	protected final void saveTerminationTime(BufferedWriter bw)
	{
		try
		{
			bw.write("TerminationTimeInSeconds: " + this.terminationTimeInSeconds);
			bw.newLine();
			bw.flush();
		}
		catch (IOException e)
		{
			MathDspUtils.printWithCaller("IOException for saveTerminationTimeInSeconds: " + e.toString());
		}
	}

	/**
	 * Writes in this order: Name, then Date as epoch milliseconds if one is set, then the Device
	 * label, whose value appears only when firmware info exists. After that come Firmware and
	 * Software when non-null, and a closing blank line. For example, a null date and null software
	 * give Name, an empty Device line, Firmware and the blank line.
	 */
	protected final void saveInformation(BufferedWriter bw)
	{
		try
		{
			bw.write("Name: " + this.name);
			bw.newLine();

            if (this.date != null)
			{
				bw.write("Date: " + this.date.getTime());
				bw.newLine();
			}

			bw.write("Device: ");
			if(this.device != null && this.device.getFirmwareInfo() != null)
			{
				bw.write(this.device.getFirmwareInfo().toLongString());
			}
			bw.newLine();

            if (this.firmware != null)
			{
				bw.write("Firmware: " + this.firmware);
				bw.newLine();
			}

			if (this.software != null)
			{
				bw.write("Software: " + this.software);
				bw.newLine();
			}

			bw.newLine();

			bw.flush();
		}
		catch (IOException e)
		{
			MathDspUtils.printTimestamped("IOException for saveMeasurementSetUpInformation: " + e.toString());
		}
	}

    protected final void saveTeerMode(BufferedWriter bw)
    {
        try
		{
			bw.write("TEER mode: " + MeasurementUtils.codeToTeerLevel(this.teerMode));
			bw.newLine();
			bw.flush();
		}
		catch(IOException e)
		{
			MathDspUtils.printTimestamped("IOException for saveTEERMode: " + e.toString());
		}
    }

    public final void setIntervalMs(int valueInms)
	{
        this.intervalMs = valueInms;
	}

    public final int getIntervalMs()
	{
        return this.intervalMs;
	}
	
	public final boolean isReady()
    {
        return this.ready;
    }

	public final void setIntervalInSeconds(long intervalInSeconds) {
		this.intervalInSeconds = intervalInSeconds;
	}

	public final void setTerminationTimeInSeconds(long terminationTimeInSeconds) {
		this.terminationTimeInSeconds = terminationTimeInSeconds;
	}

	/**
	 * Any two BaseSetup subclasses can be equal when these fields match. The enabled, intervalMs
	 * and ready fields take no part in the comparison.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof BaseSetup)
		{
			BaseSetup setup = (BaseSetup) o;

			if(this.measurementMode == setup.measurementMode &&
					this.teerMode == setup.teerMode &&
					this.intervalInSeconds == setup.intervalInSeconds &&
					this.terminationTimeInSeconds == setup.terminationTimeInSeconds &&
					Objects.equals(this.connectedDevice, setup.connectedDevice) && Objects.equals(this.device, setup.device) &&
                    Objects.equals(this.name, setup.name) && Objects.equals(this.date, setup.date) &&
                    Objects.equals(this.software, setup.software) && Objects.equals(this.firmware, setup.firmware))
            {
                return true;
            }
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the device info, not the device, while equals uses the devices' own equals; a
		// device whose getFirmwareInfo returns null hashes as 0.
		int connectedDeviceID2 = (connectedDevice == null) ? 0 : Objects.hashCode(connectedDevice.getFirmwareInfo());
		int deviceID2 = (device == null) ? 0 : Objects.hashCode(device.getFirmwareInfo());

        return Objects.hash(connectedDeviceID2, deviceID2,
                name, date, software, firmware,
                measurementMode, teerMode, intervalInSeconds, terminationTimeInSeconds);
    }

    /**
     * A null argument leaves this setup unchanged.
     */
    public final void copyFrom(BaseSetup other)
    {
        if (other == null) return;

        this.name = other.name;
        // Cloning keeps later changes to the other setup's Date from showing up in this one.
        this.date = other.date != null ? (Date)other.date.clone() : null;
        this.software = other.software;
        this.firmware = other.firmware;

        this.measurementMode = other.measurementMode;
        this.teerMode = other.teerMode;
        this.enabled = other.enabled;
        this.intervalMs = other.intervalMs;
        this.ready = other.ready;

        this.intervalInSeconds = other.intervalInSeconds;
        this.terminationTimeInSeconds = other.terminationTimeInSeconds;

        // A device is replaced only when the other setup has one, so a null device on the other
        // side leaves this setup's current device in place.
        if (other.connectedDevice != null) this.connectedDevice = other.connectedDevice.copy();
        if (other.device != null) this.device = other.device.copy();
    }
}
