/*
 * On every change of the observed value, prints the compensation group's selected toggle to
 * standard output. Nothing is printed while no toggle is selected, and the Analyzer argument is
 * not stored.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ToggleGroup;

final class CompensationToggleLogger
  implements ChangeListener
{
  private ToggleGroup tgCompensation;
  
  CompensationToggleLogger(Analyzer analyzer, ToggleGroup tgCompensation)
  {
    this.tgCompensation = tgCompensation;
  }
  
  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue)
  {
    if (tgCompensation.getSelectedToggle() != null) {
      System.out.println(tgCompensation.getSelectedToggle());
    }
  }
}
