/*
 * A SpgStatBase variant that marks itself with firmware project 33. It builds two device commands,
 * numbers 8 and 9, and reads a float back from replies into pendingValue. It reports twelve ADC
 * ranges and enables gain and offset whatever the firmware version. Its copy and clone use a
 * private constructor so that they return this type rather than the base type.
 */
package de.dalrero.mathdsp.hardware;

public final class SpgStat2301 extends SpgStatBase
{
    public SpgStat2301(int tag, DeviceFirmwareInfo fw)
    {
        // The tag argument is passed on to the superclass.
        super(tag, fw);

        // Assigned after super(...) returns, so code running inside the superclass constructor
        // still sees the field's earlier value.
        firmwareProject = 33;
    }
    
    private SpgStat2301(int tag, DeviceFirmwareInfo fw, boolean ta, boolean se, boolean diff)
    {
        super(tag, fw, ta, se, diff);
    
        firmwareProject = 33;
    }
    
	@Override
	public final int[] buildChannelGainValueCmd(int range, int gain, int ctrl, double value) 
	{
		// value is sent as the big-endian bytes of its float representation
		int reply = Float.floatToIntBits((float)value);
		// Example: value 1.0 has bits 0x3F800000, which are sent as 0x3F, 0x80, 0x00, 0x00 after
		// range, gain and ctrl. The >>> on the top byte avoids sign extension, so every byte stays
		// within 0 to 255.
		return buildCommand(8, 
				new int[] {range, gain, ctrl, reply >>> 24, (reply >> 16) & 0xFF, (reply >> 8) & 0xFF, reply & 0xFF});
	}
	
	@Override
	public final int[] buildGainSetCmd(int range, int gain, int hv_range) 
	{
		// Command 9 carries the three arguments in order, without conversion.
		return buildCommand(9, new int[] {range, gain, hv_range});
	}
	
	@Override
	public final void parseReply(int[] data) 
	{
		// bytes 4..7 hold a big-endian float
		int reply = (data[4] << 24) + (data[5] << 16) + (data[6] << 8) + data[7];
		// Works only if data has at least eight entries, each within 0 to 255; a shorter array
		// throws ArrayIndexOutOfBoundsException. For example, entries 0x40, 0x49, 0x0F, 0xDB give
		// about 3.1415927.
		pendingValue = Float.intBitsToFloat(reply);
	}
	
	@Override
	public final int[] getAdcRanges() 
	{
		// Overrides the base class firmware check and always returns the full twelve-entry list.
		return new int[] 
       	     		{
   					1, 3, 4, 2,
   					5, 6, 7, 8, 
   					9, 10, 11, 12
   					};
	}
	
	/**
	 * Unlike the base class, neither this method nor isOffsetEnabled reads firmwareInfo.
	 */
	@Override
	public final boolean isGainEnabled() 
	{
		return true;
	}
	
	@Override
	public final boolean isOffsetEnabled() {
		return true;
	}
	
	@Override
	public final Device copy()
	{
		// The copy uses the private constructor, which keeps the caller's tag.
		SpgStat2301 copy = new SpgStat2301(tag, getFirmwareInfo(), isImpedanceEnabled(), isPolypot(), isSecondaryWork());
        if (hardwareInfo != null) {
            copy.hardwareInfo = new DeviceHardwareInfo(hardwareInfo);
        }
    
        return copy;
	}
	
    @Override
    public final String toString()
    {
        return "ASpgStat2301";
    }
    
    @Override
	public final Object clone() throws CloneNotSupportedException 
	{
    	return copy();
	}
}
