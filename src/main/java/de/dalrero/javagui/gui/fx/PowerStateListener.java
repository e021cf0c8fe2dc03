/*
 * Refreshes the footer buttons when the shared power state changes. When power goes from off to
 * on, it also initializes the device and reapplies default settings.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.utility.Observable2;

final class PowerStateListener extends Observable2.ObservableListener {

    private ConnectionCheckThread owner;

    PowerStateListener(ConnectionCheckThread owner, Observable2 observable2) {
        // ObservableListener is an inner class of Observable2, so this qualified super call binds
        // the listener to the given observable instance.
        observable2.super();
        this.owner=owner;
    }

    @Override
    public final void onChanged(Observable2 observable, Object oldValue, Object newValue) {
        if(oldValue != newValue)
            this.owner.owner.measurementWindowController.updateFooterButtons(((Boolean)newValue).booleanValue());

        if(((Boolean)newValue).booleanValue() && ((Boolean)oldValue).booleanValue() != ((Boolean)newValue).booleanValue()) {
            this.owner.owner.mainController.initializeDevice();
            // Restore default settings
            this.owner.owner.applyDefaultSettings();
        }
    }
}
