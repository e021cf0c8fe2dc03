package de.dalrero.mathdsp.gui.fx.listener;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * This class is used for the data input into a text line edit.
 * It ensures that only float numbers can be transferred and the final value is in the given range.
 * 
 * 
 */
public final class DoubleRangeFilter implements ChangeListener<String>
{
  
  /**
   * Constructor without range restriction.
   * @param textfield - The filtered text field.
   */
  public DoubleRangeFilter(final TextField textfield)
  {
    // The negative of Double.MAX_VALUE is used as the lower bound because Double.MIN_VALUE is the
    // smallest positive value, not the most negative one.
    this(textfield,-Double.MAX_VALUE,Double.MAX_VALUE,true,true);
  }
  
  /**
   * Constructor for a valid range.
   * @param textfield - Textfield which will be controlled.
   * @param minValue - Minimum value for the text.
   * @param maxValue - Maximum value for the text.
   */
  public DoubleRangeFilter(final TextField textfield,final double minValue,final double maxValue)
  {
    this(textfield,minValue,maxValue,true,true);
  }
  
  /**
   * Constructor for a range with inclusive max/min values.
   * @param textfield - Textfield which will be controlled.
   * @param minValue - Minimum value for the text.
   * @param maxValue - Maximum value for the text.
   * @param inclusiveMinimum - Not evaluated, the minimum value is always accepted.
   * @param inclusiveMaximum - Not evaluated, the maximum value is always accepted.
   */
  private DoubleRangeFilter(final TextField textfield,final double minValue,final double maxValue,final boolean inclusiveMinimum,final boolean inclusiveMaximum)
  {
    this.textField = textfield;
    this.minValue = minValue;
    this.maxValue = maxValue;
    // Both bounds are always inclusive, whatever flags are passed in.
    this.maxInclusive = true;
    this.minInclusive = true;
  }
  
  
  private final TextField textField;
  private double minValue = -Double.MAX_VALUE;
  private double maxValue = Double.MAX_VALUE;
  private boolean maxInclusive = true;
  private boolean minInclusive = true;
  
  
  @Override
  public final void changed(ObservableValue<? extends String> props,final String oldText,final String newText)
  {
    if(newText.equals("") == false)
    {
      try
      {
        // Everything except digits, dots and minus signs is stripped before parsing, and the
        // stripped text is written back, so stray characters disappear as they are typed.
        String input = newText.replaceAll("[^\\d.-]", "");
        double dNewText=Double.parseDouble(input);
        
        // Values outside the range are routed through the same catch path as unparsable text, so
        // they undo the edit.
        if(!((minInclusive == true ? dNewText >= minValue : dNewText > minValue) && (maxInclusive == true ? dNewText <= maxValue : dNewText < maxValue))) //check for minmax values
        {
          throw new NumberFormatException("new value is not in the definied range!");
        }
        textField.setText(input);
      }
      catch(NumberFormatException ex)
      {
        /*check if the minus operator has been added*/
        if(newText.equals("-"))
        {
          textField.setText(newText);
        }
        else
        {
          textField.setText(oldText);
        }
      }
    }
  }
}
