/*
 * Base for builders that turn port choices into byte frames through a shared FitSolver.
 * buildInitFrames returns one init frame and then four SPI frames in array order, the last two
 * writing {8, 8}. Subclasses produce the routing frames in routeChannels.
 */
package de.dalrero.mathdsp.mux;

import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.FitSolver;

public abstract class FrameBuilderBase {
    protected FitSolver frameBuilder = new FitSolver();

    public byte[][] buildInitFrames() {
        byte[][] frames = new byte[5][];
        frames[0] = this.frameBuilder.buildInitFrame(16, 16);
        frames[1] = this.frameBuilder.buildSpiFrame(new int[]{64, 0}, new int[]{0, 0});
        frames[2] = this.frameBuilder.buildSpiFrame(new int[]{78, 0}, new int[]{0, 0});
        frames[3] = this.frameBuilder.buildSpiFrame(new int[]{64, 10}, new int[]{8, 8});

        frames[4] = this.frameBuilder.buildSpiFrame(new int[]{78, 10}, new int[]{8, 8});

        return frames;
    }

    public abstract byte[][] routeChannels(int port1, int port2, boolean addMeasureResistor);
}
