package de.dalrero.mathdsp.plotter;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * When the plotter's height field loses focus, applies the height later on the event queue.
 */
final class FocusRelayListener implements FocusListener {

    final BasePlotter basePlotter;

    FocusRelayListener(BasePlotter basePlotter) {

        this.basePlotter = basePlotter;
    }

    @Override
    public final void focusGained(FocusEvent e) {
    }

    @Override
    public final void focusLost(FocusEvent e) {

        // invokeLater runs the work after the current focus change has finished.
        EventQueue.invokeLater(new PlotterHeightApplier(this));
    }
}
