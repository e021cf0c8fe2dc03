package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.Isx5v2Device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * Holds one sub-setup per channel slot, plus a calibration and an active flag per slot; the three
 * arrays always share one length, which indexing by channel relies on.
 */
public final class MeasurementSetup5 extends BaseSetup implements Serializable {

    private Object[] channelSetups;
    private CalibrationSet[] calibrations;
    private boolean[] activeFlags;

    public MeasurementSetup5()
    {
        // The no-argument form gives 32 channel slots; the file loaders use it, so a loaded setup
        // always has 32 slots.
        this.channelSetups = new Object[32];
        this.calibrations = new CalibrationSet[this.channelSetups.length];
        this.activeFlags = new boolean[this.channelSetups.length];
        this.name = "";
        this.date = new Date();
    }

    /**
     * The slot count is taken as given: zero yields a setup with no channels, and a negative count
     * throws when the array is created.
     */
    public MeasurementSetup5(int subDeviceCount)
    {
        this.channelSetups = new Object[subDeviceCount];
        this.calibrations = new CalibrationSet[this.channelSetups.length];
        this.activeFlags = new boolean[this.channelSetups.length];
        this.name = "";
        this.date = new Date();
    }

	public MeasurementSetup5(MeasurementSetup5 source)
	{
        this.measurementMode = source.getMeasurementMode();
        this.enabled = source.isEnabled();
        // The copy keeps the source's slot count, not the default of 32.
        this.channelSetups = new Object[source.channelSetups.length];
        this.calibrations = new CalibrationSet[source.calibrations.length];
        this.activeFlags = new boolean[source.activeFlags.length];
		this.name = new String(source.name);

        if(source.device != null) this.device = source.device.copy();
        this.date = (Date)source.date.clone();

		// Only MeasurementSetup2 and PgStatSetup sub-setups are copied. A slot holding any other
		// type stays null in the copy, yet its active flag and calibration are still copied.
		for (int i = 0; i < source.channelSetups.length; i++)
        {
            if (source.channelSetups[i] != null)
            {
                if (source.channelSetups[i] instanceof MeasurementSetup2)
                {
                    this.channelSetups[i] = new MeasurementSetup2(
                            (MeasurementSetup2) source.channelSetups[i]);
                }
                else if (source.channelSetups[i] instanceof PgStatSetup)
                {
                    this.channelSetups[i] = new PgStatSetup(
                            (PgStatSetup) source.channelSetups[i]);
                }

                this.activeFlags[i] = source.activeFlags[i];

                if (source.calibrations[i] != null) this.calibrations[i] = source.calibrations[i].copy();
            }
        }
	
	}

	/*
	 * Sets the channels that shall be enabled for measurement. By calling this
	 * method all previously enabled lines are disabled.
     */
    public final void setActiveChannels(int[] chan)
    {
        // All flags are cleared first, so the result matches exactly the channels passed in. A
        // channel index outside the slot range throws after the clearing, which leaves no channel
        // active.
        for (int i = 0; i < this.activeFlags.length; i++) this.activeFlags[i] = false;

        for (int i = 0; i < chan.length; i++)
        {
            // A duplicate index just sets the same flag again.
            this.activeFlags[chan[i]] = true;
        }
    }


    /**
	 * Returns the channels that are enabled for measurement
	 * 
	 * @return Channels that are enabled for measurement
	 */
	public final int[] getActiveChannels()
	{
        // Two passes, one to size the array and one to fill it, return the active indices in
        // ascending order; the result is an empty array when none are active.
        int size = 0;
        for (int i = 0; i < this.activeFlags.length; i++) if (this.activeFlags[i]) size++;

        int[] ret = new int[size];

        size = 0;
        for (int i = 0; i < this.activeFlags.length; i++)
            if (this.activeFlags[i]) ret[size++] = i;

		return ret;
	}


    /**
	 * Returns the setup data of a specific channel.
	 * 
	 * @param channel
	 *            Channel from which the setup has to be returned
	 * @return Setup data of the specified channel
	 */
	public final Object getSetup(int channel)
	{
		return channelSetups[channel];
	}


    /**
	 * Returns all the channels that are in use within this MeasurementSetUp5. Channels can
	 * be in use while still beeing inactive.
	 * 
	 * @return All channels that are in use
	 */
	public final int[] getUsedChannels()
	{
		Vector<Integer> channels = new Vector<Integer>();
		for (int i = 0; i < this.channelSetups.length; i++)
		{
			if (channelSetups[i] != null) channels.add(i);
		}

		int[] c = new int[channels.size()];
		for (int i = 0; i < channels.size(); i++) c[i] = channels.get(i);

		return c;
	}


    /**
	 * Returns if a specific channel is set as active. A channel can be active or
	 * inactive while still keeping its setup data.
	 * 
	 * @return Status of the specified channel
	 */
	public final boolean isActive(int channel)
	{
        return activeFlags[channel];
	}

	/**
	 * Returns the setup data of all channels used.
	 * 
	 * @return Setup data of all channels used
	 */
	public final Object[] getSetups()
	{
        Vector<Object> s = new Vector<Object>();
        for (int i = 0; i < channelSetups.length; i++)
            if (channelSetups[i] != null) s.add(channelSetups[i]);

        Object[] c = new Object[s.size()];
        for (int i = 0; i < s.size(); i++) c[i] = s.get(i);

		return c;
	}
	
	/**
	 * Sets the setups for an ECX2_32 module on selected channels.
	 * 
	 * @param setup Setup for the ECX2_32 module
	 * @param channels Channels to be enabeld
	 * @return Success flag
	 */
	private boolean setEcx2Setup(MeasurementSetupECX2_32 setup, int[] channels) {
		return assignSetups(setup, null, null, null, null, channels);
	}
	
	
	/**
	 * Sets the setups for ElectroChem modules on selected channels.
	 * 
	 * @param setup Setup for the ElectroChem
	 * @param channels Channels to be enabeld
	 * @return Success flag
	 */
	private boolean setElectroChemSetup(MeasurementSetup4 setup, int[] channels) {
		return assignSetups(null, null, null, setup, null, channels);
	}
	
	
	/**
	 * Sets the setups for ISX3 modules on selected channels.
	 * 
     * @param setup Setup for the ISX3
	 * @param channels Channels to be enabeld
	 * @return Success flag
	 */
	public final boolean setIsx3Setup(MeasurementSetup2 setup, int[] channels)
	{
		return assignSetups(null, setup, null, null, null, channels);
	}

    /**
     * Sets the setups for EIT modules on selected channels.
     *
     * @param setup Setup for the EIT
     * @param channels Channels to be enabeld
     * @return Success flag
     */
    public final boolean setEitSetup(MeasurementSetup3 setup, int[] channels)
    {
        return assignSetups(null, null, null, null, setup, channels);
    }

    /**
	 * Sets the setups for XChPgStat modules on selected channels.
	 * 
	 * @param setup Setup for the XChPgStat
	 * @param channels Channels to be enabled
	 * @return Success flag
	 */
	private boolean setXchPgStatSetup(PgStatSetup setup, int[] channels) {
		return assignSetups(null, null, setup, null, null, channels);
	}

    /**
	 * Assigns new setups on given channels.
	 * 
	 * @param setupECX2_32
	 * @param setup3
	 * @param setupXchPGStat
	 * @param setupElectroChem
	 * @param channels Channels to be assigned to the setup
	 * @return Success flag
	 */
	private boolean assignSetups(MeasurementSetupECX2_32 setupECX2_32, MeasurementSetup2 setup3, PgStatSetup setupXchPGStat, MeasurementSetup4 setupElectroChem, MeasurementSetup3 setupEit, int[] channels) {

		if (hasAssignedChannel(channels))
		{
			return false; // A channel was already set.
		}
		
		// If every setup argument is null, the slots stay null but their calibration is still
		// cleared and the channel is still marked active.
		for (int i = 0; i < channels.length; i++) {
			if(setupECX2_32 != null) {
				this.channelSetups[channels[i]] = setupECX2_32;	
			} else if(setup3 != null) {
				this.channelSetups[channels[i]] = setup3;				
			} else if(setupXchPGStat != null) {
				this.channelSetups[channels[i]] = setupXchPGStat;						
			} else if(setupElectroChem != null) {
				this.channelSetups[channels[i]] = setupElectroChem;
			} else if(setupEit != null) {
                this.channelSetups[channels[i]] = setupEit;
            }

			// A newly assigned module starts without calibration and is switched active.
			this.calibrations[channels[i]] = null;
			this.activeFlags[channels[i]] = true;
		}

        return true;
	}

	/**
	 * Removes the setup from a channel. The channel won`t assigned to a specific modul.
	 * 
	 * @param channel Channel from which the setup has to be removed
     */
	public final void clearChannel(int channel)
	{
		 this.channelSetups[channel] = null;
		 this.calibrations[channel] = null;
		 this.activeFlags[channel] = false;
	}

    /**
	 * Assigns a new setup on a given channel. The previous setup on this channel is replaced by the new one.
	 * 
	 * @param setup ISX3 setup to change the current one on this channel
	 * @param channel Channel that changes its setup
	 * @return Success flag
	 */
	public final boolean setIsx3Setup(MeasurementSetup2 setup, int channel)
	{
		return setSetup(setup, channel, true);
	}

    /**
     * Assigns a new setup on a given channel. The previous setup on this channel is replaced by the new one.
     *
     * @param setup setup to chanbe the current one on this channel
     * @param channel Channel that changes its setup
     * @param active true = channel is active, false = channel is not active (it keeps it`s setup)
     * @return Success flag
     */
    public final boolean setSetup(BaseSetup setup, int channel, boolean active)
    {
        this.channelSetups[channel] = setup;
        this.calibrations[channel] = null;
        this.activeFlags[channel] = active;
        return true;
    }

    /**
	 * Sets the calibration set for a given channel.
	 * 
	 * @param channel Channel that changes its setup
	 * @param calData Calibration set to be set on the given channel
	 * @return Success flag
	 */
	public final boolean setCalibration(int channel, CalibrationSet calData)
	{
		// The calibration is recorded in this object for any module type, but only an ISX3 setup
		// also receives it, and only that case returns true.
		if (channelSetups[channel] == null) return false;

		this.calibrations[channel] = calData;
		if (channelSetups[channel] instanceof MeasurementSetup2) {
			((MeasurementSetup2) channelSetups[channel]).setCalibration(calData);
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Gets the calibration set for a given channel.
	 * 
	 * @param channel Channel that changes its setup
	 * @return Calibration set for the given channel
	 */
	public final CalibrationSet getCalibration(int channel)
	{
		if (channelSetups[channel] == null) return null;

		if (channelSetups[channel] instanceof MeasurementSetup2) {
			return ((MeasurementSetup2) channelSetups[channel]).getCalibration();
		}
		else {
			return null;
		}
	}

	/*
	 * Determines whether all channels can be used for measurements. 
	 */
	@Override
	public final boolean isConfigured()
	{
        boolean allSetupsNull = true;

        for (int i = 0; i < this.channelSetups.length; i++)
        {
            if (channelSetups[i] instanceof MeasurementSetup2)
            {
                if (this.activeFlags[i] && ((MeasurementSetup2)channelSetups[i]).getCalibration() == null)
                {
                    return false;
                }
                else allSetupsNull = false;
            }
        }

        if (allSetupsNull) return false;
        else return true;
	}


	private boolean hasAssignedChannel(int[] channels)
	{
		for (int i = 0; i < channels.length; i++)
        {
            if (this.channelSetups[channels[i]] != null) return true;
        }

        return false;
	}
	
	

	/**
	 * Saves the setup to a file.
	 * 
	 * @param file File to save the configuration to
	 */
    @Override
    public final void saveToFile(File file)
	{
		BufferedWriter writer = null;
		try 
		{
			writer = new BufferedWriter(new FileWriter(file));
			writer.write("Setup type: ISX5");
			writer.newLine();

			writer.write("Version: 2");
			writer.newLine();

			writer.write("Name: " + this.getName2());
			writer.newLine();

			writer.write("Date: " + this.date.getTime());
			writer.newLine();

			writer.write("Device: ");
			if (this.device != null) {
				writer.write(this.device.getFirmwareInfo().toLongString());
			} else {
				writer.write("ISX5");
			}
			writer.newLine();

            int[] channels = this.getUsedChannels();

            for (int i = 0; i < channels.length; i++)
            {
                writer.write("setup " + (channels[i] + 1));

                if (activeFlags[channels[i]]) writer.write(" active");
                writer.newLine();

                if (this.channelSetups[channels[i]] instanceof MeasurementSetup2)
                {
                    ((MeasurementSetup2) this.channelSetups[channels[i]]).writeTo(writer);
                }
                else if (this.channelSetups[channels[i]] instanceof PgStatSetup)
                {
                    ((PgStatSetup) this.channelSetups[channels[i]]).writeSetup(writer);
                }
                else if (this.channelSetups[channels[i]] instanceof MeasurementSetup3)
                {
                    ((MeasurementSetup3) this.channelSetups[channels[i]]).writeTo(writer);
                }
                else
                {
                    // For an unknown module type the header line is already written with no body,
                    // so a reader will take the next setup's lines out of order.
                    System.err.println("modul setup type is not implemented in saveMeasurementSetUp2 for the ISX5 setup: " + this.channelSetups[channels[i]]);
                }
            }

			writer.flush();	
			
		} 
		catch (IOException exe) 
		{
			exe.printStackTrace();
		}
		finally
		{
			if (writer != null) try { writer.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}


    /**
	 * Loads a setup from a file
	 * 
	 * @param file File from which the setup should be loaded
	 * @return New loaded setup
	 */
	public static MeasurementSetup5 loadFromFile(File file, Device device)
	{
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String str = reader.readLine();

			if (str.startsWith("Setup type")) str = reader.readLine();
            if (!str.startsWith("Version")) return null;

			// Removes the "Version" word, the non-word character after it, and all whitespace;
			// "Version: 2" becomes "2".
			int version = Integer.parseInt(str.replaceAll("Version\\W|\\s", ""));
			if (version == 1) return readVersion1(reader, device);
			else if (version == 2)
				return readVersion2(reader, device);
			else {
				return null;
			}
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (reader != null) try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		
		return null;
	}

    /**
	 * Loads a setup from a reader.
     *
	 * @param reader The buffered reader of the setup file to be handled.
	 * @return New loaded setup
	 */
	public static MeasurementSetup5 readSetup(BufferedReader reader, Device device)
	{
		try {
			String str = reader.readLine();

			if (str.startsWith("Setup type")) str = reader.readLine();
            if (!str.startsWith("Version")) return null;

			int version = Integer.parseInt(str.replaceAll("Version\\W|\\s", ""));
			if (version == 1) return readVersion1(reader, device);
			else if (version == 2)
				return readVersion2(reader, device);
			else
				return null;
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}

    /**
     * Version 1 files hold only ISX3 modules, and their device line must read ISX5. A sub-setup
     * that fails to parse discards the whole setup, while an IOException returns whatever was read
     * so far.
     */
    private static MeasurementSetup5 readVersion1(BufferedReader reader, Device device)
	{
        MeasurementSetup5 setup = new MeasurementSetup5();

		try {
		String str;	
		
		str = reader.readLine();
		// The pattern removes all whitespace, so a name like "My setup" loads as "Mysetup".
		if (str.startsWith("Name")) setup.setName(str.replaceAll("Name:\\W|\\s", ""));
		
		str = reader.readLine();
        if (str.startsWith("Date")) setup.date = new Date(Long.parseLong(str.replaceAll("Date:\\W|\\s", "")));

		str = reader.readLine();
		
		if (str.startsWith("Device") && !str.replaceAll("Device:\\W|\\s", "").equals("ISX5"))
		{
			// Wrong device. Quit.
			return null;		
		}
		
		while((str = reader.readLine()) != null) {
            if (str.startsWith("setup"))
            {
                String[] tmp = str.replace("setup ", "").split(" ");
                int channel = Integer.parseInt(tmp[0]);

                boolean active = false;
                if(tmp.length >= 2) active = tmp[1].equals("active");

                MeasurementSetup2 subSetup = MeasurementSetup2.readSetup(reader, device);
                if (subSetup == null) return null;

                // setIsx3Setup marks the channel active; the flag from the file overrides it right
                // after.
                setup.setIsx3Setup(subSetup, new int[]{channel-1});
                setup.activeFlags[channel-1] = active;
            }
		}			
		} catch(IOException exe) {			
		}
		
		return setup;
	}

	private static MeasurementSetup5 readVersion2(BufferedReader reader, Device connectedDevice)
    {
		MeasurementSetup5 setup = new MeasurementSetup5();

		MeasurementSetup2 subSetupIsx3 = null;
		Device subDevice = null;
		PgStatSetup subSetupXchPGStat = null;
        MeasurementSetup3 subSetupEit = null;
        MeasurementSetupECX2_32 subSetupECX2_32 = null;
		MeasurementSetup4 subSetupElectroChem = null;

		try {
		String str;
		
        str = reader.readLine();
        if (str.startsWith("Name")) setup.setName(str.replaceAll("Name:\\W|\\s", ""));

        str = reader.readLine();
        if(str.startsWith("Date")) setup.date = new Date(Long.parseLong(str.replaceAll("Date:\\W|\\s","")));

        str = reader.readLine();
        if(str.startsWith("Device"))
        {
			// The device description can span several lines, up to a blank line or the first
			// "setup" line. Its lines are joined with "-", and that closing line is left in str
			// for the loop below.
			String s = str;
			while ((str = reader.readLine()) != null)
			{
				if (str.isEmpty() || str.startsWith("setup"))
				{
					break;
				}
				else
				{
					s += "-" + str;
				}
			}
			
			if (!s.replaceAll("Device:\\W|\\s", "").equals("ISX5")) 
			{
				setup.device = new Device2(new DeviceFirmwareInfo(s.replaceAll("Device:\\W|\\s", ""))).getHandler();			
			}
		}
		
		// The loop reads its next line only at the end, so the "setup" line that ended the device
		// block is handled first.
		while(str != null) {

            if (str.startsWith("setup"))
            {
                String[] tmp = str.replace("setup ", "").split(" ");
                int channel = Integer.parseInt(tmp[0]);

				// When the connected device is an Isx5v2Device, its sub-device for this slot is
				// passed to the ISX3 parser; otherwise null is passed.
				if (connectedDevice != null && connectedDevice instanceof Isx5v2Device
                        && ((Isx5v2Device) connectedDevice).getDevice(channel - 1) != null) {
					subDevice = ((Isx5v2Device) connectedDevice).getDevice(channel - 1);
                } else {
                    subDevice = null;
                }

                boolean active = false;
                if(tmp.length >= 2) active = tmp[1].equals("active");

                // Only the module read for this channel may be assigned to it
                subSetupIsx3 = null;
                subSetupXchPGStat = null;
                subSetupEit = null;
                subSetupECX2_32 = null;
                subSetupElectroChem = null;

                str = reader.readLine();

                // The line after "setup N" must carry the module name starting at character 12. A
                // shorter line throws StringIndexOutOfBoundsException, and an unmatched name
                // leaves the slot empty but still sets its active flag.
                if (str.substring(12).startsWith("XchPGStat"))
                    subSetupXchPGStat = PgStatSetup.load(reader);
                else if (str.substring(12).startsWith("EITsystem"))
                    subSetupEit = MeasurementSetup3.load(reader);
                else if(str.substring(12).startsWith("ISX3"))
                    subSetupIsx3 = MeasurementSetup2.readSetup(reader, subDevice);
				else if(str.substring(12).startsWith("ECX2_32"))
					subSetupECX2_32 = MeasurementSetupECX2_32.read(reader);
				else if (str.substring(12).startsWith("ElectroChem"))
					subSetupElectroChem = MeasurementSetup4.read(reader);

                if (subSetupIsx3 != null)
                    setup.setIsx3Setup(subSetupIsx3, new int[]{channel - 1});
                else if (subSetupXchPGStat != null)
                    setup.setXchPgStatSetup(subSetupXchPGStat, new int[]{channel - 1});
                else if (subSetupECX2_32 != null)
					setup.setEcx2Setup(subSetupECX2_32, new int[]{channel - 1});
				else if (subSetupEit != null)
                    setup.setEitSetup(subSetupEit, new int[]{channel - 1});
				else if (subSetupElectroChem != null)
					setup.setElectroChemSetup(subSetupElectroChem, new int[]{channel -1});

                // The flag from the file replaces the true that the set method wrote.
                setup.activeFlags[channel - 1] = active;
            }

			str = reader.readLine();
		}			
		} catch(IOException exe) {			
		}
		
		return setup;
	}

}
