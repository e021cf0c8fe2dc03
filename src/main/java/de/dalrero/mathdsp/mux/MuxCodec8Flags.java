/*
 * Encodes a channel and a reference range as single bits of a 16-bit control word and wraps its
 * two bytes in an eight-byte frame. The word is an instance field kept between calls, but each
 * call first clears every bit it may set, so the frame depends only on the current arguments.
 */
package de.dalrero.mathdsp.mux;

public final class MuxCodec8Flags extends AbstractMuxConfig {

	private final String[] channelNames = {"OPEN", "SHORT", "LOAD1", "LOAD2", "MEA", "EXTMUX32", "CALPORT", "MAIN PORT", "DISABLE"};
	private final String[] rangeNames = {"100","1k","100k","10M", "DISABLE"};
	private final int[] modes = {1,2};
	private int controlWord = 0;
	
	@Override
	public final byte[] encodeMux(String channel, String zRef) {
		String refName = zRef, chanName = channel;
		for(int i=0; i<channelNames.length; i++) {
			if( channelNames[i].equals(chanName)) break;
			else if( i==channelNames.length-1) return null;
		}
		int chCode = 0, refCode = 0;
		// clear the channel and reference select bits before setting them anew
		controlWord &= 0xFCF9;
		// Together the two masks clear 0x0100, 0x0200, 0x0400 and 0x0001 to 0x0004, which are all
		// the bits set below.
		controlWord &= 0xFAFE;

		if( !chanName.equals("DISABLE") ) {
			controlWord |= 0x0100;
		}
		// Listed channels without a branch here, such as CALPORT, print a message and keep code 0,
		// the same as MAIN PORT.
		if( chanName.equals("OPEN") ) {
			chCode = 0b11;
		} else if( chanName.equals("MAIN PORT") ) {
			chCode = 0b00;
		} else if( chanName.equals("SHORT") ) {
			chCode = 0b111;
		} else if( chanName.equals("LOAD2") ) {
			chCode = 0b101;
		} else if( chanName.equals("LOAD1") ) {
			chCode = 0b100;
		} else if( chanName.equals("MEA") ) {
			chCode = 0b1;
		} else if( chanName.equals("EXTMUX32") ) {
			chCode = 0b1;
		} else if( !chanName.equals("DISABLE") ) {
			System.out.println("Unsupported ChannelSetting:" + chanName);
		}
		if( !refName.equals("DISABLE") ) {
			controlWord |= 0x0100;
		}
		if( refName.equals("100") ) {
			refCode = 0b0;
		} else if( refName.equals("1k") ) {
			refCode = 0b1;
		} else if( refName.equals("100k") ) {
			refCode = 0b10;
		} else if( refName.equals("10M") ) {
			refCode = 0b11;
		} else if( !refName.equals("DISABLE") ) {
			System.out.println("Unsupported RefSetting:" + refName);
		}
		// Worked example: SHORT with 1k gives chCode 0b111 and refCode 1, so with the 0x0100 bit
		// the word is 0x0706 and frame bytes 5 and 6 are 0x07 and 0x06.
		if( (chCode&0b001) == 0b001 ) controlWord |= 0x0200;
		if( (chCode&0b010) == 0b010 ) controlWord |= 0x0002;
		if( (chCode&0b100) == 0b100 ) controlWord |= 0x0004;
		if( (refCode&0b01) == 0b01 ) controlWord |= 0x0400;
		if( (refCode&0b10) == 0b10 ) controlWord |= 0x0001;

		byte[] frame = new byte[8];
		frame[0] = 0x06;
		frame[1] = 0x05;
		frame[2] = 0x26;
		frame[3] = 0;
		frame[4] = 0;
		frame[5] = (byte) (controlWord >> 8);
		frame[6] = (byte) controlWord;
		frame[7] = 0x06;
		return frame;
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
