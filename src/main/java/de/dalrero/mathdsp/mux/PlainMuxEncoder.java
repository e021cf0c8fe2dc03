/*
 * Resolves an output and an input port number to channel names and encodes them as two fixed
 * 8-byte frames for a multiplexer that includes load3. The channels list gates the route, each
 * name then picks a selection byte, and ch1 or ch2 ports also get a control byte from the two
 * private lookup tables. Both frames are built inline and returned selection first, control
 * second.
 */
package de.dalrero.mathdsp.mux;

public final class PlainMuxEncoder extends ChannelMap {

    /**
     * Nine names, read only by the bounds loop in routeChannels; a channel missing from this list
     * makes a route that uses it on both sides return null.
     */
    private String[] channels = {ch1, ch2, ref, load1,
                                 load2, load3, openChannel, shortChannel, disable};
    public PlainMuxEncoder() {
        super();
    }
    
    /**
     * Maps a ch1 port number to its 5-bit control code by linear comparison. The 32 listed ports
     * take codes 0 to 31 once each, e.g. 100 gives 16 and -1 gives 12. Any unlisted port also
     * returns 0, which cannot be told apart from port 52.
     */
    private static byte toMux1Code(int mea1) {
        byte muxC1set = 0;
        if (mea1 == 100)
            muxC1set = 16;
        else if (mea1 == -1)
            muxC1set = 12;
        else if (mea1 == 52)
            muxC1set = 0;
        else if (mea1 == 1)
            muxC1set = 2;
        else if (mea1 == 3)
            muxC1set = 4;
        else if (mea1 == 2)
            muxC1set = 3;
        else if (mea1 == 0)
            muxC1set = 1;
        else if (mea1 == 45)
            muxC1set = 17;
        else if (mea1 == 43)
            muxC1set = 18;
        else if (mea1 == 6)
            muxC1set = 7;
        else if (mea1 == 7)
            muxC1set = 8;
        else if (mea1 == 5)
            muxC1set = 6;
        else if (mea1 == 4)
            muxC1set = 5;
        else if (mea1 == 41)
            muxC1set = 19;
        else if (mea1 == 39)
            muxC1set = 20;
        else if (mea1 == 9)
            muxC1set = 9;
        else if (mea1 == 10)
            muxC1set = 10;
        else if (mea1 == 11)
            muxC1set = 11;
        else if (mea1 == 35)
            muxC1set = 22;
        else if (mea1 == 37)
            muxC1set = 21;
        else if (mea1 == 12)
            muxC1set = 13;
        else if (mea1 == 13)
            muxC1set = 14;
        else if (mea1 == 15)
            muxC1set = 31;
        else if (mea1 == 20)
            muxC1set = 28;
        else if (mea1 == 33)
            muxC1set = 23;
        else if (mea1 == 14)
            muxC1set = 15;
        else if (mea1 == 16)
            muxC1set = 30;
        else if (mea1 == 18)
            muxC1set = 29;
        else if (mea1 == 24)
            muxC1set = 26;
        else if (mea1 == 22)
            muxC1set = 27;
        else if (mea1 == 26)
            muxC1set = 25;
        else if (mea1 == 28)
            muxC1set = 24;

        
        return muxC1set;
    }   
    
    /**
     * Control code lookup for ch2 ports, built like toMux1Code: the 32 listed ports map onto 0 to
     * 31 once each, e.g. 100 gives 27. An unlisted port returns 0, the same as -1. Apart from 100
     * and -1, no port number appears in both tables.
     */
    private static byte toMux2Code(int mea2) {
        byte muxC2set = 0;
        if (mea2 == 100)
            muxC2set = 27;
        else if (mea2 == -1)
            muxC2set = 0;
        else if (mea2 == 58)
            muxC2set = 3;
        else if (mea2 == 56)
            muxC2set = 5;
        else if (mea2 == 53)
            muxC2set = 8;
        else if (mea2 == 49)
            muxC2set = 11;
        else if (mea2 == 47)
            muxC2set = 13;
        else if (mea2 == 59)
            muxC2set = 2;
        else if (mea2 == 57)
            muxC2set = 4;
        else if (mea2 == 54)
            muxC2set = 7;
        else if (mea2 == 51)
            muxC2set = 9;
        else if (mea2 == 48)
            muxC2set = 12;
        else if (mea2 == 46)
            muxC2set = 14;
        else if (mea2 == 55)
            muxC2set = 6;
        else if (mea2 == 50)
            muxC2set = 10;
        else if (mea2 == 42)
            muxC2set = 31;
        else if (mea2 == 40)
            muxC2set = 30;
        else if (mea2 == 38)
            muxC2set = 29;
        else if (mea2 == 8)
            muxC2set = 1;
        else if (mea2 == 34)
            muxC2set = 26;
        else if (mea2 == 36)
            muxC2set = 28;
        else if (mea2 == 25)
            muxC2set = 20;
        else if (mea2 == 30)
            muxC2set = 23;
        else if (mea2 == 32)
            muxC2set = 25;
        else if (mea2 == 21)
            muxC2set = 18;
        else if (mea2 == 27)
            muxC2set = 21;
        else if (mea2 == 29)
            muxC2set = 22;
        else if (mea2 == 31)
            muxC2set = 24;
        else if (mea2 == 17)
            muxC2set = 16;
        else if (mea2 == 19)
            muxC2set = 17;
        else if (mea2 == 23)
            muxC2set = 19;
        else if (mea2 == 44)
            muxC2set = 15;
        return muxC2set;
    }
    
    /**
     * Ports resolve as -1 or 100 to ch1 on the output and ch2 on the input, 200 to 206 to the
     * fixed names with 203 as load3, and anything else through channelName; the result is null or
     * two 8-byte frames.
     */
    @Override
    public final byte[][] routeChannels(int outPort, int inPort, boolean calibrate) {
        
        String outChannel;
        switch (outPort) {
            case -1:
                outChannel = ch1;
                break;
            case 100:
                outChannel = ch1;
                break;
            case 200:
                outChannel = ref;
                break;
            case 201:
                outChannel = load1;
                break;
            case 202:
                outChannel = load2;
                break;
            case 203:
                outChannel = load3;
                break;
            case 204:
                outChannel = openChannel;
                break;
            case 205:
                outChannel = shortChannel;
                break;
            case 206:
                outChannel = disable;
                break;
            default:
                outChannel = channelName(outPort);
                break;
        }

        String inChannel;
        switch (inPort) {
            case -1:
                inChannel = ch2;
                break;
            case 100:
                inChannel = ch2;
                break;
            case 200:
                inChannel = ref;
                break;
            case 201:
                inChannel = load1;
                break;
            case 202:
                inChannel = load2;
                break;
            case 203:
                inChannel = load3;
                break;
            case 204:
                inChannel = openChannel;
                break;
            case 205:
                inChannel = shortChannel;
                break;
            case 206:
                inChannel = disable;
                break;
            default:
                inChannel = channelName(inPort);
                break;
        }
        
        // Only one side has to match the channel list; null is returned when neither side
        // matches or when either side has no channel name.
        boolean outMux1_in_range = false, outMux2_in_range = false;
        // Each list entry's equals receives the resolved name, so a null name simply matches
        // nothing here and is caught by the null check that follows.
        for (int i = 0; i < this.channels.length; i++) {
           if (this.channels[i].equals(inChannel))
               outMux2_in_range = true;
           if (this.channels[i].equals(outChannel))
               outMux1_in_range = true;
        }
        // check bounds
        if (outMux1_in_range == false && outMux2_in_range == false)
            return null;
        // Still needed after the bounds check passes, because one matching side lets the other be
        // null, and the chains below call equals on both.
        if (inChannel == null || outChannel == null)
            return null;

        byte mux1In = 0;
        byte mux2In = 0;
        int outAVal = 0;
        int inAVal = 0;
        
        // Selection byte for the input channel, placed at index 5 of the first frame; disable
        // gives -1, which the byte cast stores as 0xFF, and a name matching no branch leaves 0.
        if (inChannel.equals(ch1))
            inAVal = 8;
        else if (inChannel.equals(ch2))
            inAVal = 24;
        else if (inChannel.equals(ref))
            inAVal = 40;
        else if (inChannel.equals(load1))
            inAVal = 56;
        else if (inChannel.equals(load2))
            inAVal = 12;
        else if (inChannel.equals(load3))
            inAVal = 28;
        else if (inChannel.equals(openChannel))
            inAVal = 44;
        else if (inChannel.equals(shortChannel))
            inAVal = 60;
        else if (inChannel.equals(disable))
            inAVal = -1;
        
        // Selection byte for the output channel at index 6; ref is 40 on both sides, but the other
        // names differ from the input table, e.g. load2 is 33 here and 12 there.
        if (outChannel.equals(ch1))
            outAVal = 32;
        else if (outChannel.equals(ch2))
            outAVal =  96;
        else if (outChannel.equals(ref))
            outAVal = 40;
        else if (outChannel.equals(load1))
            outAVal = 104;
        else if (outChannel.equals(load2))
            outAVal = 33;
        else if (outChannel.equals(load3))
            outAVal = 97;
        else if (outChannel.equals(openChannel))
            outAVal = 41;
        else if (outChannel.equals(shortChannel))
            outAVal = 105;
        else if (outChannel.equals(disable))
            outAVal = -1;

        
        // Control bytes: the input side is written first and the output side second, so when both
        // resolve to ch1, or both to ch2, the output port's code replaces the input's. Disable on
        // the input sets the first control byte to -1, and on the output the second.
        if (inChannel.equals(ch1))
            mux1In = toMux1Code(inPort);
        else if (inChannel.equals(ch2)) 
            mux2In = toMux2Code(inPort);
        else if (inChannel.equals(disable))
            mux1In = -1;

        if (outChannel.equals(ch1))
            mux1In = toMux1Code(outPort);
        else if (outChannel.equals(ch2))
           mux2In = toMux2Code(outPort);
        else if (outChannel.equals(disable))
            mux2In = -1;
        
        byte[][] finalcode;
        // Both frames follow one 8-byte pattern: 38, 5, 4, a register pair, two payload bytes, 38;
        // here the pair is 64, 20 and the payload is the two selection bytes.
        byte[] insertMode = new byte[8];
        insertMode[0] = 38;
        insertMode[1] = 5;
        insertMode[2] = 4;
        insertMode[3] = 64;
        insertMode[4] = 20;
        insertMode[5] = (byte)(inAVal);
        insertMode[6] = (byte)(outAVal);
        insertMode[7] = 38;
        
        // Same pattern with the pair 78, 20 and the two control bytes as payload.
        byte[] controlMode = new byte[8];
        controlMode[0] = 38;
        controlMode[1] = 5;
        controlMode[2] = 4;
        controlMode[3] = 78;
        controlMode[4] = 20;
        controlMode[5] = mux1In;
        controlMode[6] = mux2In;
        controlMode[7] = 38;


        // Index 0 is the selection frame and index 1 the control frame.
        finalcode = new byte[2][8];
        finalcode[0] = insertMode;
        finalcode[1] = controlMode;
        return finalcode;
    }

}
