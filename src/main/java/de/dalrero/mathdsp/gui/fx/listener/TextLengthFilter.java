package de.dalrero.mathdsp.gui.fx.listener;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * This class is used for the data input into a text line edit.
 * It ensures that only string with a specific length can be transferred.
 * 
 * 
 */
public final class TextLengthFilter implements ChangeListener<String>
{
  
  /**
   *  Constructor for a valid range.
   * @param textfield - Textfield which will be controlled.
   * @param minValue - Not evaluated, the minimum length is always 0.
   * @param maxValue - Maximum value for the strings length.
   */
  public TextLengthFilter(final TextField textfield,final int minValue,final int maxValue)
  {
    this.textField = textfield;
    // The minimum length is forced to 0, so any text up to maxLength is accepted.
    this.minLength = 0;
    this.maxLength = maxValue;
  }
  
  
  private final TextField textField;
  private int minLength = Integer.MIN_VALUE;
  private int maxLength = Integer.MAX_VALUE;
  
  
  @Override
  public final void changed(ObservableValue<? extends String> props,final String oldText,final String newText)
  {
    if(newText.equals("") == false) //an empty text is always accepted
    {
      try
      {
        if(newText.length() < minLength || newText.length() > maxLength) //check for minmax values
        {
          // The exception is used only to jump to the catch block that restores the previous text.
          throw new NumberFormatException("new text has not a length of the definied range!");
        }
        textField.setText(newText);
      }
      catch(NumberFormatException ex)
      {
        textField.setText(oldText);
      }
    }
  }
}
