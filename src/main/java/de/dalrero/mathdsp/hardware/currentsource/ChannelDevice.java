/*
 * Builds command frames for a current-source device whose payload layout depends on its channel
 * count. buildInfoCommand and buildSwitchCommand store the tags (0xc4 and 0xb8) that
 * buildCurrentCommand and buildMeasureStartCommand then frame with. buildCurrentCommand also
 * widens its payload when isNewFirmware accepts the connected device.
 */
package de.dalrero.mathdsp.hardware.currentsource;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DeviceHardwareInfo;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class ChannelDevice extends EitDevice
{
//---------------------------------------------------------------------------
// constructor
//---------------------------------------------------------------------------
    public ChannelDevice(final int tag, final DeviceHardwareInfo deviceId, final int channelCount) 
    { 
        super(0, deviceId);
        this.channelCount = channelCount;
        ddsGainDefault = 10.0;
        toleranceDefault = 0.01;
    }

    public final void buildInfoCommand(final int TagSetSetup)
    {
        commandTag = 0xc4;
    }
    
	public final void buildSwitchCommand(final int tagStartMeasurement) 
    {
        measureTag = 0xb8;
	}
    
	@Override
    public final int[] buildMeasureStartCommand(final boolean start)
    {
        // Option 0x02 starts a measurement and 0x00 stops it.
        int command[] = MathDspUtils.newFrame(measureTag, 1);
 
        if (!start)
            command[2] =  0x00;
        else 
            command[2] = 0x02;
        
        // The started state is recorded when the frame is built, not when the device confirms it.
        setMeasurementStarted(start);
        return command;
    }   
	
    public final int[] buildCurrentCommand(final double currentMag, final double ampUnit, final Device connectedDevice)
    {        
        int[] command;
        // Newer firmware expects five extra trailing bytes, so o either enlarges the frame or adds
        // nothing.
        int o = (isNewFirmware(connectedDevice)) ? 5 : 0;
        int reg = 3;
        // Eight-channel devices take the magnitude as a float (1 op byte + 4 = 5). Others take a
        // double (1 + 8 = 9). With newer firmware the sizes become 10 and 14.
        if ( channelCount == 8 ) {
            command = MathDspUtils.newFrame(commandTag, 5 + o);
            command[2] =  opCurrent;
            reg = MeasurementUtils.putFloat(command, reg, currentMag);
        } else {
            command = MathDspUtils.newFrame(commandTag, 9 + o);
            command[2] =  opCurrent;
            reg = MeasurementUtils.putDouble(command, reg, currentMag);
        }
        if (o > 0) {
            // Trailer: option byte 3, three zero bytes, then ampUnit truncated to an int (2.7
            // becomes 2).
            command[reg++] = 3;  // other option byte
            command[reg++] = 0; command[reg++] = 0; command[reg++] = 0;
            command[reg] = (int) ampUnit;
        }
        return command;
    }	
    
	public static boolean isNewFirmware(final Device device)
	{
		boolean ok = false;
		if ( device == null ) return ok;
		if (!(device instanceof Isx3Device2)) return ok;
		if (device.getFirmwareInfo() == null) return ok;
		// ARM firmware 58 with any build passes; 57 passes only from build 65 on (57/64 fails). A
		// null device, a device of another type or missing firmware info gives false.
		if (device.getFirmwareInfo().getArmFirmware() > 57 || (device.getFirmwareInfo().getArmFirmware() == 57 && device.getFirmwareInfo().getArmBuild() >= 65)) return true;
		return ok;
	}
}
