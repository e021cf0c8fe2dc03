/*
 * Encodes an output and an input port number as two 6-byte frames for a multiplexer with load3 and
 * no init sequence. Port numbers resolve to channel names, the names pick one selection value per
 * side, and ch1 or ch2 ports get a control code from the private lookup tables at the end of the
 * class. A port that resolves to no name makes the whole call return null.
 */
package de.dalrero.mathdsp.mux;

public final class SimpleMuxEncoder extends ChannelMap{
    
    public SimpleMuxEncoder() {
        String[] channels = {ch1, ch2, ref,
                             load1, load2, load3,
                             openChannel, shortChannel,
                             disable};
    }
     /**
     * this encoder has no init frame
     * @return an empty byte array
     */
    @Override
    public final byte[][] buildInitFrames() {
        // The outer array has length zero, so a caller iterating over init frames sends nothing
        // for this encoder.
        return new byte[0][0];
    }
    
    /**
     * -1 and 100 are the default ports, ch1 for output and ch2 for input; 200 to 206 name the
     * fixed channels, 203 being load3, and other numbers go to channelName.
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
                outChannel = shortChannel ;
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
        
        // These null returns must come before the equals chains below, which call methods on both
        // names.
        if (outChannel==null)
            return null;
        
        if (inChannel==null)
            return null;
            
        
        int mux1set = 0;
        int mux2set = 0;
        int muxC1set = 0;
        int muxC2set = 0;
        

        
        // The first selection value comes from the output channel; disable and any unmatched name
        // both leave 0.
        if (outChannel.equals(ch1))
            mux1set = 8;
        else if (outChannel.equals(ch2))
            mux1set = 24;
        else if (outChannel.equals(ref))
            mux1set = 40;
        else if (outChannel.equals(load1))
            mux1set = 56;
        else if (outChannel.equals(load2))
            mux1set = 12;
        else if (outChannel.equals(load3))
            mux1set = 28;
        else if (outChannel.equals(openChannel))
            mux1set = 44;
        else if (outChannel.equals(shortChannel))
            mux1set = 60;
        else if (outChannel.equals(disable))
            mux1set = 0;
        
        // The second selection value comes from the input channel; e.g. output load2 with input
        // ch2 gives 12 and 96.
        if (inChannel.equals(ch1))
            mux2set =  32;
        else if (inChannel.equals(ch2))
            mux2set =  96;
        else if (inChannel.equals(ref))
            mux2set = 40;
        else if (inChannel.equals(load1))
            mux2set = 104;
        else if (inChannel.equals(load2))
            mux2set = 33;
        else if (inChannel.equals(load3))
            mux2set = 97;
        else if (inChannel.equals(openChannel))
            mux2set = 41;
        else if (inChannel.equals(shortChannel))
            mux2set = 105;
        else if (inChannel.equals(disable))
            mux2set = 0;

        
        // Output-side control codes are set first and the input side second, so when both ports
        // resolve to ch1, or both to ch2, the input port's code is kept.
        if (outChannel.equals(ch1))
            muxC1set = toMux1Code(outPort);
        else if (outChannel.equals(ch2)) 
            muxC2set = toMux2Code(outPort);
        else if (outChannel.equals(disable))
            muxC1set = 255;

        // Disable writes 255, which the later byte cast stores as -1 (0xFF).
        if (inChannel.equals(ch1))
            muxC1set = toMux1Code(inPort);
        else if (inChannel.equals(ch2))
           muxC2set = toMux2Code(inPort);
        else if (inChannel.equals(disable))
            muxC2set = 255;
        
        byte[][] finalCodes;
        // Between the 38s each frame holds 3, two payload bytes and one more byte; the frames
        // differ only in payload and in that byte, which is 0 here and -128 (0x80) in the control
        // frame.
        byte[] insertMode = new byte[6];
        insertMode[0] = 38;  // first and last byte are always 38
        insertMode[1] = 3;
        // mux1set and mux2set are at most 105, so these casts keep their values unchanged.
        insertMode[2] = (byte)(mux1set);
        insertMode[3] = (byte)(mux2set);
        insertMode[4] = 0;
        insertMode[5] = 38;
        
        byte[] controlMode = new byte[6];
        controlMode[0] = 38;
        controlMode[1] = 3;
        // Control codes are 0 to 31 or 255; the cast turns 255 into -1, which is the byte 0xFF.
        controlMode[2] = (byte)(muxC1set);
        controlMode[3] = (byte)(muxC2set);
        controlMode[4] = -128;
        controlMode[5] = 38;


        // Index 0 is the selection frame and index 1 the control frame.
        finalCodes = new byte[2][6];
        finalCodes[0] = insertMode;
        finalCodes[1] = controlMode;
        return finalCodes;
    }
    
    /**
     * Same table as PlainMuxEncoder.toMux1Code; the two copies are separate, so a change to one
     * does not reach the other. The 32 listed ports take codes 0 to 31 once each, e.g. 13 gives
     * 14, and an unlisted port returns 0, like port 52.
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
     * Same table as PlainMuxEncoder.toMux2Code, with the same one-to-one mapping onto 0 to 31,
     * e.g. 44 gives 15; an unlisted port returns 0, like -1, and only 100 and -1 appear in both
     * this table and toMux1Code.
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

}
