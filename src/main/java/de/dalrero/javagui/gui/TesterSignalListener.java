/*
 * Observer that adds each new non-null Signal from an Observable2 to the main window's device view
 * data.
 */
package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.Observable2;

final class TesterSignalListener extends Observable2.ObservableListener
{
    private MainWindow window;
    TesterSignalListener(final MainWindow owner, final Observable2 observable)
    {
        // Qualified superclass call: the listener is created as an inner instance of the given
        // observable.
        observable.super();
        window = owner;
    }

    @Override
    public final void onChanged (final Observable2 observable, final Object oldValue, final Object newValue)
    {
        Signal signal = (Signal) newValue;
        if (signal != null) window.getDeviceView().getData().addSignal(signal);

    }
}
