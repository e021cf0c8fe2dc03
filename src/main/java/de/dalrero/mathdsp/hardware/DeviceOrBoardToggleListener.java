/*
 * Listens to any JavaFX observable value and, on every change, has the owning test panel first
 * recompute which controls are enabled and then refresh its id text; the old and new values are
 * ignored.
 */
package de.dalrero.mathdsp.hardware;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class DeviceOrBoardToggleListener implements ChangeListener{

        private OrganoPlateDevice.OrganoTeerTestPanel panel;
        
        DeviceOrBoardToggleListener(OrganoPlateDevice.OrganoTeerTestPanel panel){
            this.panel = panel;
        }
    
        
        @Override
        public final void changed(ObservableValue ov, Object oldValue, Object newValue){
            this.panel.updateEnabledState();
            this.panel.refreshIdText();
        }
        
 
}
