package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.battery.IsoIoPortState;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

public final class Isx5v2Device extends Isx5Device
{
    // ip address of a slot
    private int ipAddress[] = null;
    
    // mac address of a slot
    private int macAddress[] = null;
    
    // Mode in which the slots are synced
    private int syncMode = -1;
    
    // SyncRegister
    private int syncRegister[] = null;
    
    // SyncConfig
    private int syncConfig[] = null;
    
    // the slots, which are in each syncgroup, respectively
    private int syncGroups[] = null;
    
    // Buffer to save the received data out of the pd connection which will be needed later
    private int subDeviceDataBuffer[][];
    
    // the number of elements which are already in the subDeviceDataBuffer[slot]
    private int subDeviceDataBufferSize[];
    
    // this array contains boolean for each slot.
    // in these booleans, the information is saved, if the measurement in the slot is started.
    // (true = measurement is started) (false = measurement is not running)
    private boolean measuring[];

    // the last received maximum threshold, -1 if none
    private double maxThreshold = -1;

    // the last received minimum threshold, -1 if none
    private double minThreshold = -1;

    /**
     * Creates a new ISX5v2 device.
     * 
     * @param tag tag of the device frame
     * @param deviceID ID data of the device
     */
	public Isx5v2Device(int tag, DeviceFirmwareInfo deviceID)
	{
		// The tag passed in is not used; the frame tag is always 129.
		super(129, deviceID);
        
        // Each slot buffer holds up to 258 values of one partially received frame.
        subDeviceDataBuffer = new int[getDeviceCount()][258];
        subDeviceDataBufferSize = new int[getDeviceCount()];
        measuring = new boolean[getDeviceCount()];
        // Bit 0 of the first extra ID marks an isolated IO port.
        if (deviceID != null && deviceID.getExtraIds() != null && deviceID.getExtraIds().length > 0 && (deviceID.getExtraIds()[0] & 0x01) != 0)
        {
            ioPortState = new IsoIoPortState();
        }
	}

    /**
     *  Generates a reset message.
     * 
     * @return message bytes
     */
    public static byte [] getResetBytes()
    {
        byte r[] = { (byte)0xD0, (byte)0x00, (byte)0xD0 };
        
        return r;
    }

    /**
     * Generates a start message.
     * @return message bytes
     */
    public static byte [] getStartBytes()
    {
        byte b[] =   { 23, 0, 23 };
        return b;
    }

    /**
     * @return the actual present maximum threshold value and delete it, 
     * because later requests should not have the same threshold
     */
    public final double getMaxThreshold()
    {
        // Reading the threshold resets it to -1, so each received value is returned only once.
        double temp = maxThreshold;
        maxThreshold = -1;
        return temp;
    }

    /**
     * @return the actual present minimum threshold value and delete it, 
     * because later requests should not have the same threshold
     */
    public final double getMinThreshold()
    {
        double temp = minThreshold;
        minThreshold = -1;
        return temp;
    }
   
    /**
     * @return the Ip address of the slot as int-array
     * with the four bytes of the IP address.
     */
    public final int [] getIpAddress()
    {
        return ipAddress;
    }

    /**
     * clear the ip address
     */
    public final void clearIpAddress()
    {
        this.ipAddress = null;
    }

    /**
     * @return the Mac address of the board
     * which is returned as a six bytes long array.
     */
    public final int [] getMacAddress()
    {
        return macAddress;
    }

    /**
     * clear the Mac address of the board
     */
    public final void clearMacAddress()
    {
        macAddress = null;
    }

    /**
     * @return the actual sync mode of the slot
     */
    public final int getSyncMode()
    {
        return syncMode;
    }
    
    /**
     * set the syncMode to -1
     */
    public final void clearSyncMode()
    {
        syncMode = -1;
    }
    
    /**
     *  clear the sync register of the slot
     */
    public final void clearSyncRegister()
    {
        syncRegister = null;
    }
    
    /**
     * return the sync register of the slot
     * @return Sync registers of the board, represented as an array of three integers
     */
    public final int [] getSyncRegister()
    {
        return syncRegister;
    }
    
    /**
     * clear the syncGroups
     */
    public final void clearSyncGroups()
    {
        syncGroups = null;
    }
    
    /**
     * @return array with informations about the sync groups
     * (f.e. which devices belongs to which sync group).
     */
    public final int [] getSyncGroups()
    {
        return syncGroups;
    }
    
    /**
     * returns true, if the measurement at the slot is running,
     * otherwise false
     * 
     * @param slotNumber between 0 and numOfSlots
     * @return whether the measurement at the slot is running
     */
    public final boolean isMeasuring(int slotNumber)
    {
        // Only the upper bound is checked; a negative slot number fails with the array's own
        // exception.
        if (slotNumber < measuring.length)
            return measuring[slotNumber];
        else 
            throw new IllegalArgumentException("SlotNumber out of range");
    }
    
    /**
     * set the status of measuring of the slot
     * @param slotNumber
     * @param status
     */
    public final void setMeasuring(int slotNumber, boolean status)
    {
        if (slotNumber < measuring.length)
            measuring[slotNumber] = status;
        else 
            throw new IllegalArgumentException("SlotNumber out of range");
    }
    
    /**
     * Generates a poll message.
     *
     * @return the message bytes
     */
    public static byte [] getPollBytes()
    {
        byte b[] =   { (byte)0x90, 0, (byte)0x90 };
        return b;
    }

    /**
     * Creates a slot selection command.
     *
     * @param slots array of slot numbers
     * @return the command as an array of integers
     */
    public static int [] buildSlotSelectCommand(int slots[])
    {
        int r[] = MathDspUtils.newFrame(129, slots.length);

        // Slot numbers are 0-based here but 1-based on the wire.
        for (int i=0; i<slots.length; i++)
            r[2 + i] = slots[i] + 1;

        return r;
    }

    /**
     * Creates a get waveform limit command.
     *
     * @param recipe recipe number
     * @param bMax whether to get the maximum
     * @return the command as integers
     */
    public static int [] buildRecipeCommand(int recipe, boolean bMax)
    {
        int r[] = MathDspUtils.newFrame(187, 2);

        r[2] = recipe;
        if (bMax)
            r[3] = 2;
        else
            r[3] = 1;

        return r;
    }

    /**
     * Creates a set waveform limit command.
     *
     * @param recipe recipe number
     * @param bMax whether to set the maximum
     * @param limit the limit, sent squared as a float
     * @return the command as integers
     */
    public static int[] buildLimitCommand(int recipe, boolean bMax, double limit)
    {        
        // The device stores the squared limit; handleFrame takes the square root when the value is
        // read back.
        limit = Math.pow(limit, 2.0);
        int r[] = MathDspUtils.newFrame(186, 6);

        r[2] = recipe;
        if (bMax)
            r[3] = 2;
        else
            r[3] = 1;

        // The float's bit pattern is sent big-endian as four bytes; the unsigned shift keeps the
        // top byte in 0..255.
        int l = Float.floatToIntBits((float)limit);

        r[4] = l >>> 24;
        r[5] = (l >> 16) & 0xff;
        r[6] = (l >> 8) & 0xff;
        r[7] = l & 0xff;

        return r;
    }

    /**
     * Creates a command to set the sync mode.
     *
     * @return the command as integers
     */
    public static int [] buildSyncModeCommand()
    {
        int r[] = MathDspUtils.newFrame(155, 1);

        r[2] = 1;

        return r;
    }

    /**
     * Creates a command to set the sync group.
     *
     * @param syncGroup sync group number
     * @param syncGroupSlots slots to synchronize
     * @return the command as integers
     */
    public static int [] buildSyncGroupCommand(int syncGroup, int syncGroupSlots[])
    {
        int r[] = MathDspUtils.newFrame(155, syncGroupSlots.length + 2);

        r[2] = 2;
        r[3] = syncGroup;

        for (int i=0; i<syncGroupSlots.length; i++)
            r[4 + i] = syncGroupSlots[i];

        return r;
    }

    /**
     * Creates a command to set the sync ports.
     *
     * @param syncGroup sync group number
     * @param port number of the sync port
     * @param port_opp number of the sync port of the corresponding slot
     * @return the command as integers
     */
    public static int [] buildSyncPortCommand(int syncGroup, int port, int port_opp)
    {
        int r[] = MathDspUtils.newFrame(155, 4);

        r[2] = 4;
        r[3] = syncGroup;
        r[4] = port;
        r[5] = port_opp;

        return r;
    }

    /**
     * Creates a command to read the sync delay.
     *
     * @param syncGroup sync group number
     * @return the command as integers
     */
    public static int [] buildSyncDelayCommand(int syncGroup)
    {
        int r[] = MathDspUtils.newFrame(156, 2);

        r[2] = 2;
        r[3] = syncGroup;

        return r;
    }

    /**
     * Creates a command to read the reset sync delay.
     *
     * @param syncGroup sync group number
     * @return the command as integers
     */
    public static int [] buildSyncResetCommand(int syncGroup)
    {
        int r[] = MathDspUtils.newFrame(156, 2);

        r[2] = 4;
        r[3] = syncGroup;

        return r;
    }

    /**
     * Adds the sub devices described by the device specific data.
     */
	@Override
	protected final void addDevices()
	{
        // Bit i of this mask marks slot i as connected and present.
        long connected = 0;

		switch (firmwareInfo.getRevision())
		{
            case 1:
                String serno;

                if (firmwareInfo.getExtraIds() != null)
                    connected = firmwareInfo.getExtraIds()[2];

                // Revision 1 allows up to 16 slots; every connected slot is added with the same
                // fixed identity apart from the serial.
                for (int i=0; i<16; i++)
                {
                    if ((connected & (1 << i)) != 0)
                    {
                        serno = Integer.toHexString(firmwareInfo.getSerialHigh());

                        // The serial is left-padded to at least four hex digits, e.g. 0xB becomes
                        // "000b".
                        while (serno.length() < 4)
                            serno = "0" + serno;

                        new DeviceFirmwareInfo("01-000B-" + serno + "-0403-01-0017-0015");
                        devices.addElement(new Device2(new DeviceFirmwareInfo("01-000B-" + serno + "-0403-01-0017-0015")).getHandler());
                    }
                }
                break;

            case 2:
                if (firmwareInfo.getExtraIds() == null || firmwareInfo.getExtraIds().length <= 0)
                    connected = 0;
                else
                    connected = firmwareInfo.getExtraIds()[3];

                int extra[] = firmwareInfo.getExtraIds();

                // Revision 2 keeps five values per slot from index 4 on; the loop stops at the
                // first slot whose five values are not all present.
                for (int i=0; extra != null && (4+5*i+4)<extra.length; i++)
                {
                    if ((connected & (1 << i)) != 0)
                    {
                        serno = Integer.toHexString(firmwareInfo.getSerialHigh());

                        while (serno.length() < 4)
                            serno = "0" + serno;

                        int type = extra[4 + 5 * i];
                        int cntl = extra[4 + 5 * i + 1];
                        int fer = extra[4 + 5 * i + 2];
                        int pow = extra[4 + 5 * i + 3];
                        int opt = extra[4 + 5 * i + 4];

                        if (type == 21)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-01-" + Integer.toHexString(cntl) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(pow) + "-" + Integer.toHexString(opt))).getHandler());
                        }
                        else if (type == 11 || type == 13)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-02-" + Integer.toHexString(cntl) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(pow) + "-" + Integer.toHexString(opt))).getHandler());                            
                        }
                        else if (type == 36)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-02-" + Integer.toHexString(cntl) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(pow) + "-" + Integer.toHexString(opt))).getHandler());

                        }
                        else
                        {                            
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-01-" + Integer.toHexString(cntl) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(pow) + "-" + Integer.toHexString(opt))).getHandler());
                        }
                    }
                }
                break;

            case 3:
                if (firmwareInfo.getExtraIds() != null && firmwareInfo.getExtraIds().length > 0)
                    connected = (((long)firmwareInfo.getExtraIds()[3]) << 16l) + ((long)firmwareInfo.getExtraIds()[4]);

                extra = firmwareInfo.getExtraIds();

                // Revision 3 keeps two values per slot, type and FPGA revision, from index 5 on.
                for (int i=0; (5+(i*2)+1)<extra.length; i++)
                {
                    if ((connected & (1 << i)) != 0)
                    {
                        serno = Integer.toHexString(firmwareInfo.getSerialHigh());

                        while (serno.length() < 4)
                            serno = "0" + serno;

                        int type = extra[5 + i*2];
                        int fer = extra[5 + i*2 + 1];

                        if (type == 21)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-01-" + Integer.toHexString(0) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(0) + "-" + Integer.toHexString(0))).getHandler());
                        }
                        else if (type == 11 || type == 13 || type == 61 || type == 36)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-02-" + Integer.toHexString(0) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(0) + "-" + Integer.toHexString(0))).getHandler());                            
                        }
                        else if (type == 15 || type == 28 || type == 29 || type == 31)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-01-" + Integer.toHexString(0) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(0) + "-" + Integer.toHexString(0))).getHandler());
                        }
                        else
                        {
                            System.err.println(firmwareInfo.toLongString());                           
                            // An unknown slot type in revision 3 shows an error dialog and ends
                            // the program.
                            JOptionPane.showMessageDialog(null, "Device ID is unknown. Please contact Support.\r\n" + firmwareInfo.toLongString(), "Unknown Device ID", JOptionPane.ERROR_MESSAGE);
                            System.exit(0);
                        }
                    }
                }
                break;
                
            case 4:
                if (firmwareInfo.getExtraIds() != null && firmwareInfo.getExtraIds().length > 0)
                    connected = firmwareInfo.getExtraIds()[4];

                extra = firmwareInfo.getExtraIds();

                // Loop bound and value reads both use a five-value stride.
                for (int i=0; (5+5*i+4)<extra.length; i++)
                {
                    if ((connected & (1 << i)) != 0)
                    {
                        serno = Integer.toHexString(firmwareInfo.getSerialHigh());

                        while (serno.length() < 4)
                            serno = "0" + serno;

                        // Revision 4 keeps five values per slot from index 5 on.
                        int type = extra[5 + i * 5];
                        int fer = extra[5 + i * 5 + 2];
                        int cntl = extra[5 + i * 5 + 1];
                        int pow = extra[5 + i * 5 + 3];
                        int opt = extra[5 + i * 5 + 4];

                        if (type == 21)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-01-" + Integer.toHexString(cntl) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(pow) + "-" + Integer.toHexString(opt))).getHandler());
                        }
                        else if (type == 11 || type == 13)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-02-" + Integer.toHexString(cntl) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(pow) + "-" + Integer.toHexString(opt))).getHandler());                            
                        }
                        else if (type == 36)
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-02-" + Integer.toHexString(cntl) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(pow) + "-" + Integer.toHexString(opt))).getHandler());

                        }
                        else
                        {
                            devices.addElement(new Device2(new DeviceFirmwareInfo("01-" + Integer.toHexString(type) + "-" + serno + "-0403-01-" + Integer.toHexString(cntl) + "-" + Integer.toHexString(fer) + "-" + Integer.toHexString(pow) + "-" + Integer.toHexString(opt))).getHandler());
                        }
                    }
                }
                break;
		}
	}

    /**
     * Creates a set MAC command.
     *
     * @param mac an array with the MAC address to set
     *
     * @return command
     */
    public static int [] buildMacCommand(int mac[])
    {
        int r[] = MathDspUtils.newFrame(136, 7);

        r[2] = 4;

        r[3] = mac[0];
        r[4] = mac[1];
        r[5] = mac[2];
        r[6] = mac[3];
        r[7] = mac[4];
        r[8] = mac[5];

        return r;
    }

    /**
     * Creates an expect slots command.
     *
     * @param expectedSlots the number of slots to allow
     * @return command
     */
    public static int [] buildExpectedSlotsCommand(int expectedSlots)
    {
        int r[] = MathDspUtils.newFrame(136, 2);

        r[2] = 5;
        r[3] = expectedSlots;

        return r;
    }

    /**
     * Build the config command for ISX5v2 devices.
     * @param sampled not used
     * @return The command
     */
    public final int [] getDebugConfig(int sampled)
    {
        return buildDebugCommand(24, new int[] { 0x01, 0x02 });
    }

    public final int [] getSyncRegisterCommand()
    {
        return buildDebugCommand(37, new int[] { });
    }

    /**
     * Creates a debug command.
     *
     * @param code debug op code
     * @param prov array of integer data
     *
     * @return command
     */
    private static int[] buildDebugCommand(int code, int prov[])
    {
        int r[] = MathDspUtils.newFrame(223, prov.length + 1);
        // Payload starts at index 2, after the frame's tag and length values.
        int pp = 2;

        r[pp++] = code;

        for (int i=0; i<prov.length; i++)
            r[pp++] = prov[i];

        return r;
    }

    /**
     * Creates a get MAC command.
     *
     * @return command
     */
    public static int [] buildReadMacCommand()
    {
        int r[] = MathDspUtils.newFrame(190, 1);

        r[2] = 2;

        return r;
    }

    /**
     * Creates a get IP command.
     *
     * @return command
     */
    public static int [] buildReadIpCommand()
    {
        int r[] = MathDspUtils.newFrame(190, 1);

        r[2] = 1;

        return r;
    }

    /**
     * Creates a set IP command.
     *
     * @param ip an array with the IP address to set
     * @return command
     */
    public static int [] buildSetIpCommand(int ip[])
    {
        int r[] = MathDspUtils.newFrame(189, 5);

        r[2] = 1;

        r[3] = ip[0];
        r[4] = ip[1];
        r[5] = ip[2];
        r[6] = ip[3];

        return r;
    }

    /**
     * Creates a sync enable command.
     *
     * @param onOff whether to enable
     * @return command
     */
    public static int [] buildEnableCommand(boolean onOff)
    {
        int r[] = MathDspUtils.newFrame(189, 2);

        r[2] = 3;
        r[3] = (onOff ? 1 : 0);

        return r;
    }

    /**
     * Creates a get sync mode command.
     *
     * @return command
     */
    public static int [] buildReadSyncModeCommand()
    {
        int r[] = MathDspUtils.newFrame(190, 1);

        r[2] = 3;

        return r;
    }

    /**
     * Searches for the ARM firmware version.
     *
     * @param prov the device message data
     * @return whether the version was found
     */
	
	protected final boolean parseFirmwareData(int prov[])
	{
		int armProject, armVersion, armBuild;

		// a short frame only contains the ARM firmware info
		if(prov.length < 7)
		{
			if(prov[0] != 0x01)
			// ARM version info type is 1
			{
				return false;
			}

			armProject = prov[1];

			// Version and build are each sent as two bytes, high byte first; bytes 0x01 and 0x02
			// give 258.
			armVersion = (prov[2] << 8) + prov[3];

			armBuild = (prov[4] << 8) + prov[5];

			if(firmwareInfo != null)
			{
				firmwareInfo.setArmFirmware(armVersion, armBuild, armProject);
			}
		}
		// a longer frame contains the FPGA info of each module,
		// optionally followed by the ARM firmware info
		else
		{
			DeviceHardwareInfo fpgaData;
			int pos = 9;

			// Each pass advances by pos values; pos starts at 9 (FPGA block only) and becomes 15
			// once an ARM block follows, so module i/pos lines up only for the 15-value stride.
			for(int i = 0;i < prov.length; i += pos -1, i++)
			{
				// parse the fpga data
				int extr[] = new int[9];
				System.arraycopy(prov, i, extr, 0, 9);

				// The 9 FPGA values are wrapped with a leading tag and length and a trailing value
				// so DeviceHardwareInfo.parse sees a full frame.
				fpgaData = DeviceHardwareInfo.parse(MathUtil.concat(MathUtil.concat(new int[]{ 23, 0x09 }, extr), new int[]{ 23 }));
                hardwareInfo = fpgaData;
				// set FPGA FW version
				if(getDevice(i / pos) != null && getDevice(i / pos).firmwareInfo != null && hardwareInfo != null)
				{
					getDevice(i / pos).firmwareInfo.setFpgaFirmware(hardwareInfo.getControlRevision(), hardwareInfo.getSerialExtra(), hardwareInfo.getProject());
				}
				// look, if there exist also ARM data in this extension message
				if(prov.length > 9 + i)
				{
					// The first block that carries ARM data fixes the stride at 15 values per
					// module: 9 FPGA values plus 6 ARM values.
					if(pos == 9)
						pos = 15;

					// now parse the arm info
					if(prov[9 + i] != 0x01)
					{
						if(prov[9 + i] != 0x00)
						{
							MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
						}
						return false;
					}

					armProject = prov[10 + i];

					armVersion = (prov[11 + i] << 8) + prov[12 + i];

					armBuild = (prov[13 + i] << 8) + prov[14 + i];
					if(getDevice(i / pos) != null && getDevice(i / pos).firmwareInfo != null)
					{
						// set ARM FW version
						getDevice(i / pos).firmwareInfo.setArmFirmware(armVersion, armBuild, armProject);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Multiplexes operations to slave devices.
	 */
	@Override
	public final boolean handleFrame(int tag, int prov[]) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException
	{
        // iso I/O port replies (tag 0xCA)
        if(getIsoIoPortState() != null && tag == 202)
        {
            getIsoIoPortState().parseResponse(prov);
        }
        else
        {
            // this is the data for ISX5 device
            if (tag == 129)
            {
                if (prov.length < 1)
                {
                    MathDspUtils.printTimestamped("parsePdiData empty frame discarded");
                    return true;
                }

                // allocate the slot
                int slot = prov[0] - 1;

                // Slots on the wire are 1-based; a slot outside the buffers or the device list is
                // dropped rather than indexed.
                if (slot < 0 || slot >= this.subDeviceDataBufferSize.length || slot >= this.devices.size())
                {
                    MathDspUtils.printTimestamped("parsePdiData invalid slot " + prov[0] + " discarded");
                    return true;
                }

                // check if the buffer of the slot is already empty
                if(this.subDeviceDataBufferSize[slot] == 0)
                {
                    boolean firstLoop = true; // status if it's the first loop
                    int lengthOfData = prov.length; // length of the next frame within the data

                    // process the data as long it is longer than 2 bytes and, after the first loop,
                    // the next frame is completely contained in the data
                    while(prov.length > 2 && (firstLoop || lengthOfData <= prov.length))
                    {
                        // parse the data
                        if(firstLoop)
                        {
                            // the first frame has to be completely contained in the data
                            if(prov[2] < 0 || prov[2] + 4 > prov.length)
                            {
                                MathDspUtils.printTimestamped("parsePdiData invalid frame length discarded");
                                MathDspUtils.printTimestamped("data " + Arrays.toString(prov));
                                return true;
                            }

                            // send the ISX5 message to the handleFrame method of the right device
                            this.devices.get(slot).handleFrame(prov[1], MathUtil.subArray(prov, prov[2], 3));

                            // if there is no more data than we have parsed in this step
                            if(prov.length - (prov[2] + 4) == 0)
                            {
                                // all data is already parsed so were done
                                return true;
                            }

                            // get the rest of data from the previous step
                            prov = MathUtil.subArray(prov, prov.length - (prov[2] + 4), prov[2] + 4);

                            // we parsed the first data set so this is not the first loop anymore
                            firstLoop = false;
                        }
                        else
                        {
                            // send the message to the corresponding handleFrame method
                            this.devices.get(slot).handleFrame(prov[0], MathUtil.subArray(prov, prov[1], 2));

                            // if there is no more data than we have parsed in this step
                            if(prov.length - (prov[1] + 3) == 0)
                            {
                                // all data is already parsed so were done
                                return true;
                            }

                            // get the rest of data from the previous step
                            prov = MathUtil.subArray(prov, prov.length - (prov[1] + 3), prov[1] + 3);
                        }

                        // if we did not have any more data we can't process it and do nothing
                        if(prov.length < 2)
                        {
                            break;
                        }

                        // now set the length of the next frame
                        lengthOfData = prov[1] + 3;

                        if(prov[1] < 0)
                        {
                            MathDspUtils.printTimestamped("parsePdiData invalid frame length discarded");
                            MathDspUtils.printTimestamped("data " + Arrays.toString(prov));
                            return true;
                        }
                    }

                    // A trailing partial frame is kept only if it fits the 258-value slot buffer;
                    // otherwise it is dropped.
                    if(prov.length > this.subDeviceDataBuffer[slot].length)
                    {
                        MathDspUtils.printTimestamped("parsePdiData remaining data does not fit in buffer, discarded");
                        MathDspUtils.printTimestamped("data.length " + prov.length);
                        return true;
                    }

                    // save the remaining data in the buffer of the slot until the rest is received
                    System.arraycopy(prov, 0, this.subDeviceDataBuffer[slot], this.subDeviceDataBufferSize[slot], prov.length);

                    this.subDeviceDataBufferSize[slot] = this.subDeviceDataBufferSize[slot] + prov.length;

                    MathDspUtils.printTimestamped("parsePdiData add data in subDeviceDataBuffer[slot]");
                    MathDspUtils.printTimestamped("data " + Arrays.toString(prov));
                    MathDspUtils.printTimestamped("data.length " + prov.length);
                    MathDspUtils.printTimestamped("subDeviceDataBuffer[slot] " + Arrays.toString(this.subDeviceDataBuffer[slot]));
                    MathDspUtils.printTimestamped("subDeviceDataBufferSize[slot] " + this.subDeviceDataBufferSize[slot]);

                    return true;
                }

                // the buffer already contains the start of a frame
                // so we need to look up how many bytes we miss
                int expectedLength;
                // Bytes of the current buffered frame still to come; taken from the header when
                // the buffer holds at least two values.
                int notSentBytes; // the bytes which are expected but not yet received

                // if there is at least the header in the buffer
                if(this.subDeviceDataBufferSize[slot] >= 2)
                {
                    // set the expectedLength to the length of the data
                    expectedLength = this.subDeviceDataBuffer[slot][1];

                    // The buffered frame holds tag, length byte, payload and one trailing value, so
                    // it is complete when the buffer size reaches that byte's value plus 3.
                    notSentBytes = expectedLength + 3 - (this.subDeviceDataBufferSize[slot]);
                }
                else
                {
                    // set the expectedLength to the length of the data
                    expectedLength = this.subDeviceDataBuffer[slot][1];

                    notSentBytes = this.subDeviceDataBuffer[slot][2];
                }

                // if there are more missing bytes than we received, take all received bytes without the slot number
                if(notSentBytes > prov.length - 1)
                {
                    // The received frame's first value is the slot number, so at most prov.length
                    // - 1 payload values can be appended.
                    notSentBytes = prov.length - 1;
                }

                // if the number of missing bytes is negative, take all received bytes without the slot number
                if(notSentBytes < 0)
                {
                    // A negative count means the header length is already exceeded; all received
                    // payload is appended and the overflow check below decides.
                    notSentBytes = prov.length - 1;
                }

                // An append that would pass the end of the 258-value slot buffer is caught, and
                // the slot's partial data is dropped so the next frame starts clean.
                try
                {
                    // add the data in the buffer of the actual slot
                    System.arraycopy(prov, 1, this.subDeviceDataBuffer[slot], this.subDeviceDataBufferSize[slot], notSentBytes);

                    this.subDeviceDataBufferSize[slot] = this.subDeviceDataBufferSize[slot] + notSentBytes;

                    MathDspUtils.printTimestamped("parsePdiData add data in subDeviceDataBuffer[slot]");
                    MathDspUtils.printTimestamped("data " + Arrays.toString(prov));
                    MathDspUtils.printTimestamped("data.length " + prov.length);
                    MathDspUtils.printTimestamped("subDeviceDataBuffer[slot] " + Arrays.toString(this.subDeviceDataBuffer[slot]));
                    MathDspUtils.printTimestamped("subDeviceDataBufferSize[slot] " + this.subDeviceDataBufferSize[slot]);
                }
                catch(ArrayIndexOutOfBoundsException aioobe)
                {
                    MathDspUtils.printTimestamped("parsePdiData ArrayIndexOutOfBoundsException for adding data in buffer");
                    MathDspUtils.printTimestamped("data " + Arrays.toString(prov));
                    MathDspUtils.printTimestamped("data.length " + prov.length);
                    MathDspUtils.printTimestamped("subDeviceDataBuffer[slot] " + Arrays.toString(this.subDeviceDataBuffer[slot]));
                    MathDspUtils.printTimestamped("subDeviceDataBufferSize[slot] " + this.subDeviceDataBufferSize[slot]);
                    MathDspUtils.printTimestamped("missingData " + notSentBytes);
                    // the data does not fit in the buffer of 258, so we reset the buffer and the size
                    this.subDeviceDataBuffer[slot] = new int[258];
                    this.subDeviceDataBufferSize[slot] = 0;
                    MathDspUtils.printTimestamped("buffer of the slot and data deleted");

                    return true;
                }

                // Now we have received the complete expected message
                if(this.subDeviceDataBufferSize[slot] == expectedLength + 3)
                {
                    // send the data we processed to the handleFrame method of the corresponding device
                    this.devices.get(slot).handleFrame(this.subDeviceDataBuffer[slot][0], MathUtil.subArray(this.subDeviceDataBuffer[slot], expectedLength, 2));
                    
                    // reset the dataBufferSize, as we send the message and the buffer is empty now
                    this.subDeviceDataBufferSize[slot] = 0;
                }
            }
            // get firmware data
            else if (tag == 208)
            {
                parseFirmwareData(prov);
            }
            // get firmware data of ARM of the slots
            else if (tag == 210)
            {
                // ARM blocks of 6 values start after a 15-value header; module index is (i - 15) /
                // 6.
                for(int i = 15; i < prov.length; i += 6)
                {
                    if(prov[i] != 0x01)
                    {
                        if(prov[i] != 0x00)
                        {
                            MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
                        }
                        return true;
                    }

                    int armProject = prov[i + 1];
                    int armVersion = (prov[i + 2] << 8) + prov[i + 3];
                    int armBuild = (prov[i + 4] << 8) + prov[i + 5];

                    if(getDevice((i - 15) / 6) != null && getDevice((i - 15) / 6).firmwareInfo != null)
                    {
                        // set ARM FW version
                        getDevice((i - 15) / 6).firmwareInfo.setArmFirmware(armVersion, armBuild, armProject);
                    }
                }
                return true;
            }
            // this is the data of the IO controller
            else if (tag == 24)
            {
                return super.parseGenericFrame(prov);             
            }
            // the following data is sent from the master device
            else if (tag == 190)
            {
                // get mac address
                if(prov[0] == 0x02)
                {
                    this.macAddress = new int[] { prov[1], prov[2], prov[3], prov[4], prov[5], prov[6] };
                }
                // get ip address
                else if(prov[0] == 0x01)
                {
                    this.ipAddress = new int[] { prov[1], prov[2], prov[3], prov[4] };
                    System.out.println(MathDspUtils.intsToHex(ipAddress));
                }
                // get sync mode
                else if(prov[0] == 0x03)
                {
                    this.syncMode = prov[1];
                }
            }
            // get state
            else if (tag == 29)
            {
                parseGenericFrame(prov);
            }
            else if (tag == 7)
            {
                parseSystemStatus(prov);
            }
            else if (tag == 235)
            {
                parseExtensionFrame(prov);
            }
            // Getting debug data
            else if (tag == 223)
            {
                // Getting Sync Register
                if (prov[0] == 37)
                {
                    syncRegister = new int[3];

                    // Each register arrives as four bytes, most significant first; bytes 0x00 0x00
                    // 0x01 0x00 give 256.
                    syncRegister[0] = (prov[1] << 24) + (prov[2] << 16) + (prov[3] << 8) + prov[4];
                    syncRegister[1] = (prov[5] << 24) + (prov[6] << 16) + (prov[7] << 8) + prov[8];
                    syncRegister[2] = (prov[9] << 24) + (prov[10] << 16) + (prov[11] << 8) + prov[12];
                    System.out.println("SyncRegister ISX5:" + MathDspUtils.intsToHex(prov));
                }
                // Reading Config Register
                else if (prov[0] == 38)
                {
                    syncConfig = new int[8];
                    syncConfig[0] = prov[1];
                    syncConfig[1] = prov[2];
                    syncConfig[2] = prov[3];
                    syncConfig[3] = prov[4];
                    syncConfig[4] = prov[5];
                    syncConfig[5] = prov[6];
                    syncConfig[6] = prov[7];
                    syncConfig[7] = prov[8];
                }
            }
            // Getting sync group information
            else if (tag == 156)
            {
                syncGroups = new int[prov.length];
                for(int i = 0; i < syncGroups.length; i++)
                {
                    syncGroups[i] = prov[i];
                }
            }
            else if (tag == 7)
            {
                parseSystemStatus(prov);
            }
            // get state
            else if (tag == 29)
            {
                parseGenericFrame(prov);
            }
            // Getting the threshold
            else if (tag == 187)
            {
                // get the new bytes of the float value of the threshold
                double threshold = (double) Float.intBitsToFloat((prov[1] << 24) + (prov[2] << 16) + (prov[3] << 8) + prov[4]);
                // Convert the threshold to a double value using sqrt
                if(prov[0] == 1)
                {
                    maxThreshold = Math.sqrt(threshold);
                }
                else
                {
                    minThreshold = Math.sqrt(threshold);
                }
            }
        }
        return true;
	}

    /**
	 * Generates an acknowledge message.
	 *
	 * @return the message bytes
	 */
	public static byte [] getAckBytes()
	{
        byte b[] = { (byte)0xD2, 0, (byte)0xD2 };
        return b;
	}

    /**
     * @return true, if all devices of the ISX5 are PGSTAT devices
     */
    public final boolean isAllIsx5()
    {
        // With no devices the result is false, not true.
        if(getDeviceCount() <= 0)
        {
            return false;
        }
        for(int i = 0; i < getDeviceCount(); i++)
        {
            if(!(getDevice(i) instanceof PGStatDevice))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the indices of the ISX3 devices
     */
    public final ArrayList<Integer> getIsx3Indices()
    {
        ArrayList<Integer> isx3Indices = new ArrayList<Integer>();
        if(getDeviceCount() <= 0)
        {
            // With no devices the result is null rather than an empty list.
            return null;
        }
        for(int i = 0; i < getDeviceCount(); i++)
        {
            if(getDevice(i) instanceof Isx3Device2)
            {
                isx3Indices.add(i);
            }
        }
        return isx3Indices;
    }

    @Override
    public final String toString()
    {
        return "ISX5v2";
    }

    public static int [] buildChannelEnableCommand(int chan)
    {
        int r[] = MathDspUtils.newFrame(202, 5);
        int p = 2;

        // Mux address bytes
        r[p++] = 0;
        r[p++] = 1;

        // The enable code is the channel plus 4, followed by 0x0b; disable uses the channel itself
        // with 0x0a.
        r[p++] = chan + 4;
        r[p++] = 0x0b;

        r[p++] = chan;

        return r;
    }

    public static int [] buildChannelDisableCommand(int chan)
    {
        int r[] = MathDspUtils.newFrame(202, 5);
        int p = 2;

        // Mux address bytes
        r[p++] = 0;
        r[p++] = 1;

        r[p++] = chan;
        r[p++] = 0x0a;

        r[p++] = chan;

        return r;
    }
}
