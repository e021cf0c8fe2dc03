/*
 * On every change of the observed value, ignores the old and new values and re-reads the
 * contact-board type from the shared controller's device to refresh the board-status display and
 * the board state.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.utility.DerivedObservable;

final class BoardStatusListener
extends DerivedObservable.DerivedListener {
    private MainController target;

    BoardStatusListener(DerivedObservable observable, MainController target) {
        // Binds this inner-class listener to the given observable as its enclosing instance.
        observable.super();
        this.target = target;
    }

    @Override
    public final void onChanged(DerivedObservable observable, Object oldValue, Object newValue) {
        MeasurementWindowMimetasController.updateBoardStatusUi(this.target, Integer.valueOf(((OrganoPlateDevice)MeasurementWindowMimetasController.instanceHolder.get().deviceHolder.get()).getTypeContactBoard()));
        MeasurementWindowMimetasController.instanceHolder.get().updateBoardState();
    }
}
