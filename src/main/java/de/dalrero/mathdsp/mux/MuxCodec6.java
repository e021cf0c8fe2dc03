/*
 * Encodes a channel name and a reference range name into a six-byte frame for one mux layout, and
 * reports the channel, range and mode lists it accepts. The frame is built fresh on each call, so
 * the codec holds no changing state.
 */
package de.dalrero.mathdsp.mux;

public final class MuxCodec6 extends AbstractMuxConfig {
	private final String[] channelNames = {"OPEN", "SHORT", "LOAD1", "LOAD3", "MEA", "EXTMUX32", "CALPORT", "MAIN PORT", "DISABLE"};
	private final String[] rangeNames = {"1","10","100","1k","10k","100k","1M","DISABLE"};
	private final int[] modes = {1};
	
	@Override
	public final byte[] encodeMux(String channel, String zRef) {
		// Rejects channels not in channelNames: the loop breaks on a match and returns null once
		// the last index fails, so a null channel also yields null.
		for(int i=0; i<channelNames.length; i++) {
			if(channelNames[i].equals(channel)) break;
			else if(i == channelNames.length-1) return null;
		}
		byte chMuxSet = 0b0000_0000, refMuxSet = 0b0000_0000;
		
		if( channel.equals("OPEN") ) chMuxSet = 0b0001_1000; 
		else if( channel.equals("CALPORT") ) chMuxSet = 0b0001_1010; 
		else if( channel.equals("MAIN PORT") ) chMuxSet = 0b0001_1011;
		else if( channel.equals("SHORT") ) chMuxSet = 0b0001_1100;
		else if( channel.equals("LOAD3") ) chMuxSet = 0b0001_1101;
		else if( channel.equals("LOAD1") ) chMuxSet = 0b0001_1110;
		else if( channel.equals("MEA") ) chMuxSet = 0b0001_1111;
		else if( channel.equals("EXTMUX32") ) chMuxSet = 0b0001_1111;
		else if( channel.equals("DISABLE") ) chMuxSet = 0b0001_0000;
		
		// zRef is not checked against rangeNames; an unmatched name leaves refMuxSet at zero, and
		// a null zRef throws NullPointerException here.
		if( zRef.equals("1") ) refMuxSet = 0b0001_1001;
		else if( zRef.equals("10") ) refMuxSet = 0b0001_1010;
		else if( zRef.equals("100") ) refMuxSet = 0b0001_1011;
		else if( zRef.equals("1k") ) refMuxSet = 0b0001_1100;
		else if( zRef.equals("10k") ) refMuxSet = 0b0001_1101;
		else if( zRef.equals("100k") ) refMuxSet = 0b0001_1110;
		else if( zRef.equals("1M") ) refMuxSet = 0b0001_1111;
		else if( zRef.equals("DISABLE") ) refMuxSet = 0b0001_0000;
		
		byte[] finalCodes = new byte[6];
		finalCodes[0] = 0x0D;
		finalCodes[1] = 0x03;
		// The channel code is written twice, into bytes 2 and 3, with the reference code after
		// them.
		finalCodes[2] = chMuxSet;
		finalCodes[3] = chMuxSet;
		finalCodes[4] = refMuxSet;
		finalCodes[5] = 0x0D;
		return finalCodes;
	}

	@Override
	public final String[] channelNames() {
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
