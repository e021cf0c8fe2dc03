/*
 * Enables the parasitic-compensation checkbox and the inductance and capacitance fields while the
 * observed boolean is true. Otherwise it disables them and also clears the checkbox, so parasitic
 * compensation cannot stay selected while compensation is off. newValue must be a Boolean; a null
 * value would throw on unboxing.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

final class CompensationCheckListener
  implements ChangeListener
{
  private CheckBox ckIsCompensateParasitics;
  private TextField tfL;
  private TextField tfC;
  
  CompensationCheckListener(Analyzer analyzer, CheckBox ckIsCompensateParasitics, TextField tfL, TextField tfC)
  {
    this.ckIsCompensateParasitics = ckIsCompensateParasitics;
    this.tfL = tfL;
    this.tfC = tfC;
  }
  
  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue)
  {
    Boolean selected = (Boolean)newValue;
    if (selected.booleanValue())
    {
      ckIsCompensateParasitics.setDisable(false);
      tfL.setDisable(false);
      tfC.setDisable(false);
    }
    else
    {
      ckIsCompensateParasitics.setDisable(true);
      tfL.setDisable(true);
      tfC.setDisable(true);
      ckIsCompensateParasitics.setSelected(false);
    }
  }
}
