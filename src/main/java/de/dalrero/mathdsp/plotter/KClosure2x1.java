package de.dalrero.mathdsp.plotter;

/**
 * Applies the diagram width field of the plotter after its focus was lost.
 */
final class KClosure2x1 implements Runnable {
    private final FocusRelayListener2 listener;

    KClosure2x1(FocusRelayListener2 listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.basePlotter.onSizeFieldChanged(listener.basePlotter.widthField);
    }
}
