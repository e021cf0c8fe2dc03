package de.dalrero.mathdsp.mux;

public final class PortNameFormatter {
    private int portCount = 32;

    public PortNameFormatter(int type) {
        this.portCount = type;
    }

    /**
     * Ports are numbered from 1, eight per letter. For example, n=10 gives "2B". n ≤ 0 can throw
     * ArrayIndexOutOfBoundsException. The limit is 32 for the 32-port type and 64 for any other.
     */
    public final String portName(int n) {
        if (this.portCount == 32) {
            if (n > 32) return null;

        } else if (n > 64) {
            return null;
        }

        String[] tmp = {"A", "B", "C", "D", "E", "F", "G", "H"};
        return (n - 1) % 8 + 1 + tmp[(n - 1) / 8];
    }
}
