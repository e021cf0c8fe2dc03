/*
 * On any change, shows in the text field how many entries the data vector for the combo box's
 * selected item holds. itemToQueueMeasurementIndx maps each combo index to an int pair that
 * indexes analyzer.dataVectors in two dimensions.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

final class MeasurementDataCountListener
  implements ChangeListener
{
  private Vector itemToQueueMeasurementIndx;
  private ComboBox measurements;
  private TextField tfNumOfData;
  private Analyzer analyzer;
  
  MeasurementDataCountListener(Analyzer analyzer, Vector itemToQueueMeasurementIndx, ComboBox measurements, TextField tfNumOfData)
  {
    this.analyzer = analyzer;
    this.itemToQueueMeasurementIndx = itemToQueueMeasurementIndx;
    this.measurements = measurements;
    this.tfNumOfData = tfNumOfData;
  }
  
  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue)
  {
    // With nothing selected the index is -1, and Vector.get throws.
    int[] indices = (int[])itemToQueueMeasurementIndx.get(measurements.getSelectionModel().getSelectedIndex());
    Vector dataVector = analyzer.dataVectors[indices[0]][indices[1]];
    tfNumOfData.setText(dataVector.size() + "");
  }
}
