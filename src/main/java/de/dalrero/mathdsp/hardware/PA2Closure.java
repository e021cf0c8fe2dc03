package de.dalrero.mathdsp.hardware;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class PA2Closure implements ChangeListener{

        private TeerPlateDevice.TeerTestPanel panel;
        
        PA2Closure(TeerPlateDevice.TeerTestPanel panel){
            this.panel = panel;
        }
    
        
        @Override
        public final void changed(ObservableValue ov, Object oldValue, Object newValue){
            this.panel.updateSettings();
            this.panel.refreshView();
        }
        
 
}
