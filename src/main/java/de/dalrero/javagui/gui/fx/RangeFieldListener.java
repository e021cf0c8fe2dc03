/*
 * Checks a numeric text field on each edit by scaling its text with a fixed multiplier and testing
 * the result against a range, shown through the field's focus color.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

final class RangeFieldListener
implements ChangeListener
{
private TextField textField;
private double multiplier;
private double minValue;
private double maxValue;

RangeFieldListener(MeasurementSettingsPanel_nEITController cont, TextField tf, double mult, double min, double max)
{
	textField = tf;
	multiplier = mult;
	minValue = min;
	maxValue = max;
}

@Override
public final void changed(ObservableValue value, Object oldVal, Object newVal)
{
	String oldValue = (String)oldVal;
	String newValue = (String)newVal;

	double val = -1.0;
	textField.setStyle("-fx-background-color: #FFF;");
	// Empty text is flagged red at once and not parsed.
	if (newValue.equals(""))
	{
		textField.setStyle("-fx-focus-color: red");
		return;
	}
	try
	{
		val = Double.parseDouble(newValue) * multiplier;
	}
	catch (java.lang.NumberFormatException e) {
		textField.setText(oldValue);
	}
	// The range has a 0.1% tolerance on each side: with min 10 and max 100, values from 9.99 to
	// 100.1 are valid and turn the focus blue.
	if ((val < minValue * 0.999) || (val > maxValue * 1.001))
	{
		textField.setStyle("-fx-focus-color: red");
	}
	else
	{
		textField.setStyle("-fx-focus-color: #0093FF");
	}
}
}
