/*
 * Decides whether four ports, numbered up to 60, can be routed together through the multiplexers,
 * and lists the channels a given port can reach. Each port maps to a multiplexer number from its
 * block of 16 and its parity. Two different ports on the same multiplexer conflict. A Precision
 * enum with display names, a name-list helper and a parser are provided alongside.
 */
package de.dalrero.javagui.gui;

/**
 * Class to check routing compatibility of multiplexer channels
 */

public class MuxRouting {
    /* ENUMERATION */
    public enum Precision {
        /**
         * The single-argument constants widen their int to the float precision (LOW 0.0, HIGH 2.0,
         * VERY_HIGH 3.0) and have no label.
         */
        LOW(0),
        MEDIUM(1, 1.0F, "medium (default)"),
        HIGH(2),
        VERY_HIGH(3);

        private float precision;
        private String label;

        Precision(float precision) {
            this.precision = precision;
        }

        Precision(@SuppressWarnings("unused") int i, float precision, String label) {
            this(1.0F);
            this.label = label;
        }

        @Override
        public final String toString() {
            // Without a label, the constant name is shown lower-cased with spaces, e.g. VERY_HIGH
            // becomes "very high"; MEDIUM shows its own label instead.
            if(this.label == null) {
                return super.toString().toLowerCase().replace('_',' ');
            }
            return this.label;
        }

        public final float getPrecision() {
            return this.precision;
        }
    }

    public static String[] getPrecisionNames() {
        String[] values = new String[Precision.values().length];
        for(int i = 0; i < Precision.values().length; i++) {
            values[i] = Precision.values()[i].toString();
        }
        return values;
    }

    /**
     * Matches against the toString display strings, ignoring case, so "Very High" or "MEDIUM
     * (DEFAULT)" parse but "VERY_HIGH" does not; null or unknown input returns null.
     */
    public static Precision parsePrecision(String s) {
        for(int i = 0; i < Precision.values().length; i++) {
            if(Precision.values()[i].toString().equalsIgnoreCase(s)) {
                return Precision.values()[i];
            }
        }
        return null;
    }

    /* AUXILIARY METHODS */
    public int[] getCPortChannels(int cPort) {
        int[] ret;
        if(cPort == 0) {
            ret = new int[60];
            for(int i = 0; i < 60; i++) {
                ret[i] = i + 1;
            }
            return ret;
        }
        int count = 0;
        for(int i = 1; i <= 60; i++) {
            if(MuxRouting.isCompatible(cPort,1,i,1)) count++;
        }
        ret = new int[count];
        count = 0;
        for(int i = 1; i <=60; i++) {
            if(MuxRouting.isCompatible(cPort,1,i,1)) ret[count++] = i;
        }
        return ret;
    }

    /**
     * Mirror of getCPortChannels for the second pair: keeps each i that is on a different
     * multiplexer from rPort or equals it; rPort 0 gives all 60.
     */
    public int[] getRPortChannels(int rPort) {
        int[] ret;
        if(rPort == 0) {
            ret = new int[60];
            for(int i = 0; i < 60; i++) {
                ret[i] = i + 1;
            }
            return ret;
        }
        int count = 0;
        for(int i = 1; i <= 60; i++) {
            if(MuxRouting.isCompatible(1,rPort,1,i)) count++;
        }
        ret = new int[count];
        count = 0;
        for(int i = 1; i <=60; i++) {
            if(MuxRouting.isCompatible(1,rPort,1,i)) ret[count++] = i;
        }
        return ret;
    }

    // Number of the multiplexer serving the given port (two per block of 16, split by odd/even)
    private static int matrixPort(int port) {
        int m = 2 * ((port - 1) / 16) + 1;
        if((port & 0x1) == 0) m++;
        return m;
    }

    /* MAIN METHODS */
    public static boolean isCompatible(int cPort, int rPort, int wPort, int wsPort) {
        if(cPort <= 60 && rPort <=60 && wPort <=60 && wsPort <= 60) {
            if (cPort <= 0 || rPort <= 0 || wPort < 0 || wsPort <= 0) {
                return false;
            }
            if (matrixPort(cPort) == matrixPort(wPort) && cPort != wPort) {
                return false;
            }
            return matrixPort(rPort) != matrixPort(wsPort) || rPort == wsPort;
        }
        return false;
    }
}
