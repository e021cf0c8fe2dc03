package de.dalrero.mathdsp.gui.fx.listener;

import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * This class is used for the data input into a text line edit.
 * It ensures that the transferred value is visible in the range by changing it's color. 
 * 
 * 
 */
public final class DoubleRangeHighlighter implements ChangeListener<String>
{
  
  /**
   * Constructor for a valid range.
   * @param textfield - The highlighted text field.
   * @param minVal - Minimum value for the text.
   * @param maxVal - Maximum value for the text.
   */
  public DoubleRangeHighlighter(final TextField textfield,final double minVal,final double maxVal)
  {
    this.textField = textfield;
    this.minValue = minVal;
    this.maxValue = maxVal;
  }
  
  private final TextField textField;
  private double minValue = -Double.MAX_VALUE;
  private double maxValue = Double.MAX_VALUE;
  
  @Override
  public final void changed(ObservableValue<? extends String> props,final String oldText,final String newText)
  {
    double dNewText = 0; 
    
    try{
      // If parsing fails, dNewText keeps 0, so the colour below is chosen as if the value were 0.
      dNewText = MathDspUtils.parseSiNumber(newText);
    }
    catch(NumberFormatException ex)
    {
      /*check if the text was changed to text or other non numeric values*/
      textField.setText(oldText);
    }
    catch(IndexOutOfBoundsException ex)
    {
      textField.setText("");
    }

    // An out-of-range value is not rejected; only the focus colour changes, and the text stays as
    // typed.
    if(dNewText < minValue || dNewText > maxValue)
    {
      textField.setStyle("-fx-focus-color: red;");
    }
    else
    {
      textField.setStyle("-fx-focus-color: #0093FF;");

    }
  }
}
