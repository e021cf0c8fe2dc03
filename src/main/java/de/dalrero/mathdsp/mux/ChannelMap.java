package de.dalrero.mathdsp.mux;

import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.FitSolver;
import java.util.Arrays;

/**
 * Abstract class to implement the mapping of the electrodes, reference and PGA inputs to the internal MUX.
 */
public abstract class ChannelMap extends FrameBuilderBase {
    public static String ch1 = "CH1";
    public static String ch2 = "CH2";
    public static String ext = "EXT";
    public static String ref = "REF";
    public static String load1 = "LOAD1";
    public static String load2 = "LOAD2";
    public static String load3 = "LOAD3";
    public static String openChannel = "OPEN";
    public static String shortChannel = "SHORT";
    public static String disable = "DISABLE";

    /**
     * Column k of each row is the MEA-60 port for genericPorts[row][k], so both tables must keep
     * the same shape. For example, generic 1 maps to 63 and generic 2 to 71. This table is not
     * sorted, so lookups into it scan linearly.
     */
    private static final int[][] mea60Ports = {
            {63, 71,62,61,54,53,51,52,
            42,41,43,44,31,32,21,33,
            22,12,23,13,34,24,14,15,
            25,35,16,26,17,27,36,28,
            37,38,45,46,48,47,57,58,
            56,55,68,67,78,66,77,87,
            76,86,65,75,85,84,74,64,
            83,73,82,72}
    };

    /**
     * Each row must stay in ascending order because it is searched with Arrays.binarySearch. With
     * a single row, ports 1 to 60 all resolve to CH1 and the CH2 branches never match.
     */
    private static final int[][] genericPorts = {
            {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60},
    };

    protected FitSolver fitSolver = new FitSolver();

    public static int[][] getGenericPorts() {
        return genericPorts;
    }

    /**
     * Maps -4 to REF, 1 to 60 to CH1 and 301 to 308 to EXT. Any other port gives null, which
     * routeChannels treats as unroutable.
     */
    public static String channelName(int port) {
        int[][] ports = genericPorts;
        if (port == -4) return ref;
        if (Arrays.binarySearch(ports[0], port) >= 0) {
            return ch1;
        } else if (ports.length > 1 && Arrays.binarySearch(ports[1], port) >= 0) {
            return ch2;
        } else if (port >= 301 && port <= 308) {
            return ext;
        }
        return null;
    }

    /**
     * Method used to map a generic index to a MEA-60 port index.
     * @param genericPort The generic 1-60 index needed to address a MEA-60 port
     * @return The MEA-60 port number
     */
    public static int toMea60Port(int genericPort) {
        // An unknown port yields Integer.MIN_VALUE instead of throwing, so callers must check for
        // it.
        int key, ch = 0;
        if ((key = Arrays.binarySearch(genericPorts[0], genericPort)) < 0 && genericPorts.length > 1) {
            key = Arrays.binarySearch(genericPorts[1], genericPort);
            ch = 1;
        }
        return (key < 0) ? Integer.MIN_VALUE : mea60Ports[ch][key];
    }

    /**
     * Method used to map a MEA-60 port index to a generic port number.
     * @param mea60Port The MEA-60 port number needed to look up the generic 1-60 index
     * @return The generic index
     */
    public static int toGenericPort(int mea60Port) {
        int key = -1, ch = 0;
        // -4, which channelName maps to REF, passes through unchanged and is not looked up.
        if (mea60Port == -4) {
            return -4;
        }
        for (int i = 0; i < mea60Ports[0].length; i++) {
            if (mea60Ports[0][i] == mea60Port) {
                key = i;
                break;
            }
        }
        if (key < 0 && mea60Ports.length > 1) {
            ch = 1;
            for (int i = 0; i < mea60Ports[1].length; i++) {
                if (mea60Ports[1][i] == mea60Port) {
                    key = i;
                    break;
                }
            }
        }
        return (key < 0) ? Integer.MIN_VALUE : genericPorts[ch][key];
    }
}
