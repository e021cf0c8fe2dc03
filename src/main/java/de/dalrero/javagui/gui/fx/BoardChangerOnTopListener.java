/*
 * Whenever the observed boolean turns false, puts the runtime board changer window back on top; a
 * change to true is ignored.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.MimetasRuntimeBoardChanger;

final class BoardChangerOnTopListener implements javafx.beans.value.ChangeListener {
    BoardChangerOnTopListener(MimetasMainWindow owner) {
    }

    @Override
    public final void changed(javafx.beans.value.ObservableValue observable, Object oldValue, Object newValue) {
        if (!((Boolean) newValue).booleanValue())
            MimetasRuntimeBoardChanger.getInstance().getWindow().setAlwaysOnTop(true);
    }
}
