package de.dalrero.mathdsp.plotter;

/**
 * Applies the diagram width field of the plotter after its focus was lost.
 */
final class PlotterWidthApplier implements Runnable {
    private final FocusRelayListener2 listener;

    PlotterWidthApplier(FocusRelayListener2 listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // basePlotter is read through the listener at run time, not fixed when this object was
        // built.
        listener.basePlotter.onSizeFieldChanged(listener.basePlotter.widthField);
    }
}
