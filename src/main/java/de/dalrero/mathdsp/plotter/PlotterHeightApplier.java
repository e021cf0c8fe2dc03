package de.dalrero.mathdsp.plotter;

/**
 * Applies the diagram height field of the plotter after its focus was lost.
 */
final class PlotterHeightApplier implements Runnable {
    private final FocusRelayListener listener;

    PlotterHeightApplier(FocusRelayListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // basePlotter is read through the listener at run time, not fixed when this object was
        // built.
        listener.basePlotter.onSizeFieldChanged(listener.basePlotter.heightField);
    }
}
