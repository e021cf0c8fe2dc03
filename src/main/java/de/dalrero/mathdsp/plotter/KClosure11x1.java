package de.dalrero.mathdsp.plotter;

/**
 * Applies the diagram height field of the plotter after its focus was lost.
 */
final class KClosure11x1 implements Runnable {
    private final FocusRelayListener listener;

    KClosure11x1(FocusRelayListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.basePlotter.onSizeFieldChanged(listener.basePlotter.heightField);
    }
}
