package de.dalrero.mathdsp.hardware;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class PA2Closure implements ChangeListener{

        private OrganoPlateDevice.OrganoTeerTestPanel panel;
        
        PA2Closure(OrganoPlateDevice.OrganoTeerTestPanel panel){
            this.panel = panel;
        }
    
        
        @Override
        public final void changed(ObservableValue ov, Object oldValue, Object newValue){
            this.panel.updateEnabledState();
            this.panel.refreshIdText();
        }
        
 
}
