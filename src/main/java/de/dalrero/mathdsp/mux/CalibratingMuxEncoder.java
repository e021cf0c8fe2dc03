/*
 * Resolves an output port and an input port to channel names, then encodes the pair as two
 * register frames for a multiplexer that has calibration routes and an external port. The output
 * channel picks the first selection value and the input channel the second. ch1 and ch2 ports also
 * get a control code from the inherited mux1ControlCode and mux2ControlCode, while disable forces
 * a control register to 0xff. An ext output reshuffles both selection values so that the first
 * carries the ext port number. The fitSolver then packs the selection and control values into one
 * frame each, and null is returned when either port resolves to no name.
 */
package de.dalrero.mathdsp.mux;

public final class CalibratingMuxEncoder extends MuxSwitcher {

    public CalibratingMuxEncoder() {
        String[] channels = {ch1, ch2, ext, ref,
                             load1, load2, openChannel,
                             shortChannel, disable };
    }
    
    @Override
    public final byte[][] routeChannels(int outPort, int inPort, boolean calibrate) {
        // Raised only by the 206 cases; when true, the final step adds neither 0x02 nor 0x04 to
        // mux2set.
        boolean disable = false;
        String outChannel;
        switch (outPort) {
            // -1 and 100 both select ch1; numbers without a case go to channelName, the only route
            // by which the output can become ch2 or ext.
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
            case 204:
                outChannel = openChannel;
                break;
            case 205:
                outChannel = shortChannel;
                break;
            case 206:
                outChannel = this.disable;
                disable = true;
                break;
              default:
                outChannel = channelName(outPort);
                break;

        }

        String inChannel;
        switch (inPort) {
            // Same mapping with ch2 as the default; 203 has no case here and falls to channelName.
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
            case 204:
                inChannel = openChannel;
                break;
            case 205:
                inChannel = shortChannel;
                break;
            case 206:
                inChannel = this.disable;
                disable = true;
                break;  // load3 doesn't exist for Calibrating MUX
            default:
                inChannel = channelName(inPort);
                break;
        }
        
        
        // These checks must come before the equals chains below, which call methods on both names.
        if (outChannel==null)
            return null;
        
        if (inChannel==null)
            return null;
        
        
        int mux1set = 0;
        int mux2set = 0;
        int muxC1set = 0;
        int muxC2set = 0;
        
        // A name matching no branch leaves 0, the same value as disable.
        if (outChannel.equals(ch1))
            mux1set = 8;
        else if (outChannel.equals(ch2))
            mux1set =  24;
        else if (outChannel.equals(ref))
            mux1set = 40;
        else if (outChannel.equals(load1))
            mux1set = 56;
        else if (outChannel.equals(load2))
            mux1set = 12;
        else if (outChannel.equals(ext))
            mux1set = 28;
        else if (outChannel.equals(openChannel))
            mux1set = 44;
        else if (outChannel.equals(shortChannel))
            mux1set = 60;
        else if (outChannel.equals(this.disable))
            mux1set = 0;
        
        // ref gives 40 on both sides, but every other name has a different code here than on the
        // output side, e.g. load2 is 33 here and 12 there.
        if (inChannel.equals(ch1))
            mux2set = 32;
        else if (inChannel.equals(ch2))
            mux2set =  96;
        else if (inChannel.equals(ref))
            mux2set = 40;
        else if (inChannel.equals(load1))
            mux2set = 104;
        else if (inChannel.equals(load2))
            mux2set = 33;
        else if (inChannel.equals(ext))
            mux2set = 97;
        else if (inChannel.equals(openChannel))
            mux2set = 41;
        else if (inChannel.equals(shortChannel))
            mux2set = 105;
        else if (inChannel.equals(this.disable))
            mux2set = 0;

        
        // The input-side block below runs after this one, so if both sides land on the same
        // control register, the input port's code wins.
        if (outChannel.equals(ch1))
            muxC1set = mux1ControlCode(outPort);
        else if (outChannel.equals(ch2)) 
            muxC2set = mux2ControlCode(outPort);
        else if (outChannel.equals(ext)) {
            // ext port: swap both mux values, the former first value receives the port selection bits
            int i = mux1set;
            // On the ext path the first selection value becomes the input-side code flagged with
            // 0x80, and the old output value (28 for ext) seeds extCode.
            mux1set = mux2set;
            mux1set |= 0x80;
            
            // now remap codes to ext port values
            int extCode = i & ~0x43;
            // Ports 301 to 308 add 0 to 7 spread over bits 0x01, 0x02 and 0x40, e.g. 306 gives
            // 28|0x41 = 93; any other port leaves extCode at 28 and drops the 0x80 flag again.
            switch (outPort - 300) {
                case 1: break;
                case 2: extCode |= 0x01;
                        break;
                case 3: extCode |= 0x02;
                        break;
                case 4: extCode |= 0x03;
                        break;
                case 5: extCode |= 0x40;
                        break;
                case 6: extCode |= 0x41;
                        break;
                case 7: extCode |= 0x42;
                        break;
                case 8: extCode |= 0x43;
                        break;
                default: mux1set &= 0x7F;
                        break;
            }
            // Splitting combined leaves mux1set = extCode and mux2set = the flagged value; e.g.
            // port 303 with input ref: 40|0x80 = 168, extCode 30, combined 7848, so mux1set is 30
            // and mux2set is 168.
            int combined = (extCode<<8)+mux1set;
                    
            mux1set = (combined>>8) & 0xff;
            mux2set = combined & 0xff;
            // The input-side block below may still overwrite one of these.
            muxC2set = muxC1set = 0xff;
        } else if (outChannel.equals(this.disable))
            muxC1set = 0xff;

        if (inChannel.equals(ch1))
            muxC1set = mux1ControlCode(inPort);
        else if (inChannel.equals(ch2))
           muxC2set = mux2ControlCode(inPort);
        else if (inChannel.equals(this.disable))
            muxC2set = 0xff;
        
        // unless a port is disabled, set 0x02 when calibrating, else 0x04
        if (disable==false)
            if (calibrate)
                mux2set |= 0x02;
            else
                mux2set |= 0x04;

        byte[][] finalCodes;
        
        finalCodes = new byte[2][];
        // Index 0 holds the selection frame under the 64, 20 pair and index 1 the control frame
        // under 78, 20; buildSpiFrame decides the byte layout.
        finalCodes[0] = this.fitSolver.buildSpiFrame(
                new int[]{64, 20}, 
                new int[]{mux1set, mux2set});
        finalCodes[1] = this.fitSolver.buildSpiFrame(
                new int[]{78, 20}, 
                new int[]{muxC1set, muxC2set});
        return finalCodes;
    }


}
