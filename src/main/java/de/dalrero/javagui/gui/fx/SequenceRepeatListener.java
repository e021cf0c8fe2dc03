/*
 * Reacts to a change in the repeat selection by recomputing the analyzer's measurement setup from
 * the timelapse, measurement and repeat combo boxes, then reapplying setupIndex. The old and new
 * values are ignored, so only the current selections count, and any exception is logged with a
 * timestamp.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class SequenceRepeatListener
  implements ChangeListener
{
  private MeasurementSetupCollection setup;
  private Analyzer outer;
  
  SequenceRepeatListener(Analyzer analyzer, MeasurementSetupCollection setupCollection)
  {
    this.outer = analyzer;
    this.setup = setupCollection;
  }
  
  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue)
  {
    try
    {
      // A setupIndex of -1 becomes 0 before setSetupIndex reapplies it at the end.
      if (this.outer.setupIndex == -1) {
        this.outer.setupIndex = 0;
      }
      int i;
      // With repeats disabled, repeat index 0 is used and the repeat combo box is not read.
      if (this.outer.repeatDisabled) {
        i = 0;
      } else {
        i = this.outer.repeatComboBox.getSelectionModel().getSelectedIndex();
      }
      this.outer.updateSetup(this.setup.getMeasurementIndex(this.outer.timelapseComboBox
        .getSelectionModel().getSelectedIndex(), this.outer.measurementComboBox
        .getSelectionModel().getSelectedIndex(), i, this.outer.repeatDisabled), false);
      this.outer.setSetupIndex(this.outer.setupIndex);
    }
    catch (Exception e)
    {
      MathDspUtils.printTimestamped("Exception for comboBoxRepeatIndex listener " + e.toString());
    }
  }
}
