package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listener that reapplies the setup chosen by the three combo boxes whenever the watched value
 * changes, then restores the selection.
 */
final class GClosure3
  implements ChangeListener
{
  private MeasurementSetupCollection setup;
  private Analyzer outer;
  
  GClosure3(Analyzer analyzer, MeasurementSetupCollection setupCollection)
  {
    this.outer = analyzer;
    this.setup = setupCollection;
  }
  
  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue)
  {
    try
    {
      // With nothing selected, row 0 is chosen so that updateSelection gets a valid index.
      if (this.outer.selectedIndex == -1) {
        this.outer.selectedIndex = 0;
      }
      int i;
      // When the repeat index is ignored, index 0 is passed instead of the combo box's selection.
      if (this.outer.ignoreRepeatIndex) {
        i = 0;
      } else {
        i = this.outer.repeatIndexComboBox.getSelectionModel().getSelectedIndex();
      }
      this.outer.applySetup(this.setup.getSetup(this.outer.setupIndexComboBox
        .getSelectionModel().getSelectedIndex(), i, this.outer.subIndexComboBox
        .getSelectionModel().getSelectedIndex(), this.outer.ignoreRepeatIndex), false);
      this.outer.updateSelection(this.outer.selectedIndex);
    }
    catch (Exception e)
    {
      MathDspUtils.printTimestamped("Exception for comboBoxRepeatIndex listener " + e.toString());
    }
  }
}
