package de.dalrero.mathdsp.gui.fx.listener;

import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * This class formats the input of
 * a textfield into integer or double format
 * and restricts it to the given range when the focus changes.
 *
 */
@SuppressWarnings("unused")
public final class NumberFieldFormatter implements ChangeListener<Boolean>
{

  /**
   * Constructor for any valid object.
   * @param textfield - Textfield which will be controlled.
   * @param text - Default value for this field in general format (toString() will be used).
   */
  public NumberFieldFormatter(final TextField textfield,final String text)
  {
    this.textField = textfield;
    this.defaultValue = text;
  }

  /**
   * Constructor with an integer default value.
   * @param textfield - Textfield which will be controlled.
   * @param number - Default value for this field.
   */
  public NumberFieldFormatter(final TextField textfield,final int number)
  {
    this.textField = textfield;
    this.defaultValue = String.valueOf(number);
  }

  /**
   * Constructor for double text field.
   * Default decimal digits from Java are used.
   * @param textfield - Textfield which will be controlled.
   * @param number - Default value for this field.
   */
  public NumberFieldFormatter(final TextField textfield,final double number)
  {
    // The digits value -1 disables rounding in changed.
    this(textfield,number,-1);
  }

  /**
   * Constructor for double text field. The digits are not evaluated, default decimal digits from Java are used.
   * @param textfield - Textfield which will be controlled.
   * @param number - Default value for this field.
   * @param digits - Number of digits which are used by the double value.
   */
  private NumberFieldFormatter(final TextField textfield,final double number,final int digits)
  {
    this.textField = textfield;
    // The digits argument is ignored here; -1 keeps rounding disabled.
    this.digits = -1;
    this.defaultValue = String.valueOf(number);
  }

  /**
   * Constructor for integer text field.
   * @param textfield - Textfield which will be controlled.
   * @param number - Default value for this field.
   * @param min - Minimum value for this field.
   * @param max - Maximum value for this field.
   */
  public NumberFieldFormatter(final TextField textfield,final int number,final int min,final int max)
  {
    this.textField = textfield;
    this.integerMode = true;
    this.setRange(number,min,max);
  }

  /**
   * Constructor for double text field.
   * Default decimal digits from Java are used.
   * @param textfield - Textfield which will be controlled.
   * @param number - Default value for this field.
   * @param min - Minimum value for this field.
   * @param max - Maximum value for this field.
   */
  public NumberFieldFormatter(final TextField textfield,final double number,final double min,final double max)
  {
    this.textField = textfield;
    this.setRange(number,min,max);
  }


  /**
   * Constructor for double text field. If input is longer than the specified double accuracy the value is rounded.
   * @param textfield - Textfield which will be controlled.
   * @param number - Default value for this field.
   * @param min - Minimum value for this field.
   * @param max - Maximum value for this field.
   * @param digits - Number of digits used by the double numbers.
   */
  public NumberFieldFormatter(final TextField textfield,final double number,final double min,final double max,final int digits)
  {
    this.textField = textfield;
    this.digits = digits;
    this.setRange(number,min,max);
  }

  /**
   * Setup the range values for the textfield formatter.
   * @param number - Default value for this field.
   * @param min - Minimum value for this field.
   * @param max - Maximum value for this field.
   */
  public final void setRange(final Object number,final Object min,final Object max)
  {
    // The bounds are stored as strings and parsed again with parseSiNumber on every focus change,
    // so any value whose String.valueOf form parses that way can be used.
    this.defaultValue = String.valueOf(number);
    this.minValue = String.valueOf(min);
    this.maxValue = String.valueOf(max);
  }

  /**
   * This function returns the minimum value for the restrictions of this textfield's value.
   * @return Current minimum value, entered in this field.
   */
  public final String getMinValue()
  {
    return this.minValue;
  }

  /**
   * This function returns the maximum value for the restrictions of this textfield's value.
   * @return Current maximum value, entered in this field.
   */
  public final String getMaxValue()
  {
    return this.maxValue;
  }

  private final TextField textField;
  private String defaultValue;
  private String minValue = null;
  private String maxValue = null;
  private boolean integerMode = false;
  private int digits = -1;

  /**
   * Handles focus changes of the textfield.
   */
  @Override
  public final void changed(ObservableValue<? extends Boolean> props, final Boolean oldValue, final Boolean newValue)
  {
    /*the field has lost the focus*/
    if(newValue == false)
    {
      // Leaving an empty field or a lone minus puts the default value back, and no range check
      // follows.
      if(this.textField.getText().equals("")||this.textField.getText().equals("-"))
      {
        this.textField.setText(String.valueOf(defaultValue));//set default value
        return;
      }
    }

    // The range checks also run when the field gains focus, since only the default handling above
    // depends on the focus being lost.
    if(this.minValue != null)
    {
      if(!this.textField.getText().equals("") && MathDspUtils.parseSiNumber(this.textField.getText()) < MathDspUtils.parseSiNumber(this.minValue))
      {
        // In integer mode the clamped bound is rounded to a whole number, for example a minimum of
        // 2.6 is written as "3".
        if(this.integerMode == true)
        {
          /*value smaller as min value*/
          this.textField.setText(Long.toString(Math.round(MathDspUtils.parseSiNumber(minValue))));
        }
        else
        {
          this.textField.setText(Double.toString(MathDspUtils.parseSiNumber(minValue)));
        }
        return;
      }
    }
    if(this.maxValue != null)
    {
      if(!this.textField.getText().equals("") && MathDspUtils.parseSiNumber(this.textField.getText()) > MathDspUtils.parseSiNumber(this.maxValue))
      {
        if(this.integerMode == true)
        {
          /*value is higher as max value*/
          this.textField.setText(Long.toString(Math.round(MathDspUtils.parseSiNumber(this.maxValue))));
        }
        else
        {
          this.textField.setText(Double.toString(MathDspUtils.parseSiNumber(this.maxValue)));
        }
        return;
      }

    }

    // Rounding to digits applies only in double mode when digits is positive; digits of -1 leaves
    // the text as entered.
    if(!this.textField.getText().equals("") && this.digits > 0 && this.integerMode == false)
    {
      /*just round*/
      this.textField.setText(Double.toString(MathDspUtils.roundToDigits(MathDspUtils.parseSiNumber(this.textField.getText()), this.digits)));
      return;
    }
    if(this.integerMode == true)
    {
      // In integer mode, in-range text is rewritten as a rounded long, so "4.5" becomes "5".
      this.textField.setText(Long.toString(Math.round(MathDspUtils.parseSiNumber(this.textField.getText()))));
    }

  }






}
