package de.dalrero.mathdsp.gui.fx.listener;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * This class is used for the data input into a text line edit.
 * It ensures that only integers can be transferred and the final value is in the given range.
 * 
 * 
 */
public final class IntRangeFilter implements ChangeListener<String>
{
    
  /**
   * Constructor for a valid range.
   * @param textfield - Textfield which will be controlled.
   * @param minValue - Minimum value for the text.
   * @param maxValue - Maximum value for the text.
   */
  public IntRangeFilter(final TextField textfield,final int minValue,final int maxValue)
  {
    this.textField = textfield;
    this.minValue = minValue;
    this.maxValue = maxValue;
  }
  
  
  
  private final TextField textField;
  private int minValue = Integer.MIN_VALUE;
  private int maxValue = Integer.MAX_VALUE;
  
  
  /**
   * Ensures that the text field only takes numbers in the given integer range.
   * @param oldText - Text before entered sign.
   * @param newText - Text after entered sign.
   */
  public final void applyInput(String oldText, String newText)
  {
    Integer iNewText;

    /*if the field is empty we don't need to do something*/
    if(newText.equals(""))
    {
      // An empty field is left empty so that the user can clear it and retype a value.
      return;
    }
    
    try
    {
      // Integer.parseInt rejects "-" and values beyond the int range, so these inputs restore the
      // old text like an out-of-range number.
      iNewText = Integer.parseInt(newText);
      if(iNewText < minValue || iNewText > maxValue) //check for minmax values
      {
        throw new NumberFormatException("new value is not in the definied range!");
      }
      textField.setText(newText);
    }
    catch (NumberFormatException ex)
    {
      // An old value that is empty or out of range is replaced by the nearest bound; for example,
      // with bounds 5..10, an empty field becomes "5" on an invalid edit.
      if (oldText.equals(""))
      {
        textField.setText(Integer.toString(minValue));
      }
      else if (Integer.parseInt(oldText) < minValue)
      {
        textField.setText(Integer.toString(minValue));
      }
      else if (Integer.parseInt(oldText) > maxValue)
      {
        textField.setText(Integer.toString(maxValue));
      }
      else
      {
        textField.setText(oldText);
      }

    }
  }
  
  
  @Override
  public final void changed(ObservableValue<? extends String> props,final String oldText,final String newText)
  {
    this.applyInput(oldText, newText);
  }
}
