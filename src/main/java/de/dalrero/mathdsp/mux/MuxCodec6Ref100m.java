/*
 * Encodes a channel and a reference range into the same six-byte frame layout as MuxCodec6, but
 * with LOAD2 as an extra channel and a code for the "100m" reference. Each call builds a new
 * frame, and the lists are exposed through the getters.
 */
package de.dalrero.mathdsp.mux;

public final class MuxCodec6Ref100m extends AbstractMuxConfig {
	private final String[] channelNames = {"OPEN", "SHORT", "LOAD1", "LOAD2", "LOAD3", "MEA", "EXTMUX32", "CALPORT", "MAIN PORT", "DISABLE"};
	private final String[] rangeNames = {"1","10","100","1k","10k","100k","1M","DISABLE"};
	private final int[] modes = {1};
		
	@Override
	public final byte[] encodeMux(String channel, String zRef) {
		// Only names in channelNames pass; otherwise, and for a null channel, the method returns
		// null before any code is chosen.
		for(int i=0; i<channelNames.length; i++) {
			if(channelNames[i].equals(channel)) break;
			else if(i == channelNames.length-1) return null;
		}
		byte chMuxSet = 0b0000_0000, refMuxSet = 0b0000_0000;
		
		if( channel.equals("OPEN") ) chMuxSet = 0b0001_1000; 
		else if( channel.equals("SHORT") ) chMuxSet = 0b0001_1001; 
		else if( channel.equals("CALPORT") ) chMuxSet = 0b0001_1010; 
		else if( channel.equals("MAIN PORT") ) chMuxSet = 0b0001_1011;
		else if( channel.equals("LOAD2") ) chMuxSet = 0b0001_1100;
		else if( channel.equals("LOAD3") ) chMuxSet = 0b0001_1101;
		else if( channel.equals("LOAD1") ) chMuxSet = 0b0001_1110;
		else if( channel.equals("MEA") ) chMuxSet = 0b0001_1111;
		else if( channel.equals("EXTMUX32") ) chMuxSet = 0b0001_1111;
		else if( channel.equals("DISABLE") ) chMuxSet = 0b0001_0000;
		
		// "100m" has a code here although rangeNames does not list it; any other unmatched zRef
		// leaves refMuxSet at zero.
		if( zRef.equals("100m") ) refMuxSet = 0b0001_1000;
		else if( zRef.equals("1") ) refMuxSet = 0b0001_1001;
		else if( zRef.equals("10") ) refMuxSet=0b0001_1010;
		else if( zRef.equals("100") ) refMuxSet=0b0001_1011;
		else if( zRef.equals("1k") ) refMuxSet = 0b0001_1100;
		else if( zRef.equals("10k") ) refMuxSet = 0b0001_1101;
		else if( zRef.equals("100k") ) refMuxSet = 0b0001_1110;
		else if( zRef.equals("1M") ) refMuxSet = 0b0001_1111;
		else if( zRef.equals("DISABLE") ) refMuxSet = 0b0001_0000;
		
		byte[] finalCodes = new byte[6];
		finalCodes[0] = 0x0D;
		finalCodes[1] = 0x03;
		finalCodes[2] = chMuxSet;
		finalCodes[3] = chMuxSet;
		finalCodes[4] = refMuxSet;
		finalCodes[5] = 0x0D;
		return finalCodes;
	}
		
	@Override
	public final String[] channelNames() {
		// Returns the field itself, so changes a caller makes to the array are seen by later
		// calls.
		return channelNames;
	}
	
	@Override
	public final String[] rangeNames() {
		return rangeNames;
	}
	
	@Override
	public final int[] modes() {
		return modes;
	}
}
