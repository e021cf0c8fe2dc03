package de.dalrero.mathdsp.mux;

public final class PortNameFormatter {
    private int portCount = 32;

    public PortNameFormatter(int type) {
    }

    /**
     * Ports are numbered from 1, eight per letter. For example, n=10 gives "2B". n ≤ 0 can throw
     * ArrayIndexOutOfBoundsException, and the limit is always 32 because portCount never changes.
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
