/*
 * Checks a numeric text field on each edit by scaling its text with the multiplier picked by the
 * unit combo box, then testing the result against a range shown through the focus color.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

final class UnitRangeFieldListener
implements ChangeListener
{
private TextField textField;
private double multipliers[];
private ComboBox box;
private double minValue;
private double maxValue;

UnitRangeFieldListener(MeasurementSettingsPanel_nEITController cont, TextField tf, double mult[], ComboBox box, double min, double max)
{
	textField = tf;
	multipliers = mult;
	this.box = box;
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
	if (newValue.equals(""))
	{
		textField.setStyle("-fx-focus-color: red");
		return;
	}
	try
	{
		// With multipliers {1, 1000} and the second entry selected, "2.5" becomes 2500 before the
		// range test.
		val = Double.parseDouble(newValue) * multipliers[(box.getSelectionModel().getSelectedIndex())];
	}
	catch (java.lang.NumberFormatException e) {
		// Unparsable text reverts to the previous text, which fires this listener again for that
		// text.
		textField.setText(oldValue);
	}
	// The 0.1% tolerance means a min of 10 accepts 9.99 and a max of 100 accepts 100.1.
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
