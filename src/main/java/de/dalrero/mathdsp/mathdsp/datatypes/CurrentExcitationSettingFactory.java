/*
 * Keeps one current-injection setting: the plus and minus injection indices and a group number,
 * all stored as decimal-text JavaFX properties, plus a raw gain byte array with a derived display
 * string. Both constructors convert the ints to text and then pass through setGain, so gainString
 * is set before any accessor runs. getGroup and getValueAt parse the text back to int. If a bound
 * property has been edited to non-integer text, they throw NumberFormatException.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CurrentExcitationSettingFactory
{
	private StringProperty injectionPlus;
	private StringProperty injectionMinus;
	private StringProperty group;
	private StringProperty gainString;
	private byte[] gain;

	public CurrentExcitationSettingFactory(int injectionPlus, int injectionMinus, int group)
	{
		this(injectionPlus, injectionMinus, group, null);
	}

	public CurrentExcitationSettingFactory(int injectionPlus, int injectionMinus, int group, byte[] gain)
	{
		this.injectionPlus = new SimpleStringProperty(Integer.toString(injectionPlus));
		this.injectionMinus = new SimpleStringProperty(Integer.toString(injectionMinus));
		this.group = new SimpleStringProperty(Integer.toString(group));

		setGain(gain);
	}

	public StringProperty injectionPlusProperty() { return injectionPlus; }
	public StringProperty injectionMinusProperty() { return injectionMinus; }
	public StringProperty groupProperty() { return group; }
	public StringProperty gainStringProperty() { return gainString;}

	public final int getGroup()
	{
		return Integer.parseInt(this.group.getValue());
	}

	public final byte[] getGain()
	{
		return gain;
	}

	public final void setGain(byte[] gain)
	{
		this.gain = gain;

		int value = -1;
		boolean checkAllSameValue = true;

		// Null or empty arrays skip the scan, leave value at -1 and fall through to ADVANCED_MODE.
		if(gain != null && gain.length > 0)
		{
			for(int i = 0; i < gain.length; i++)
			{
				// Entries not below FREQUENCY_OPTIONS.length are skipped until the first one that
				// is. That entry becomes the reference value; for {2,2,2} value is 2 and
				// gainString becomes FREQUENCY_OPTIONS[2].
				if(value == -1 && gain[i] < MeasurementSetup3.FREQUENCY_OPTIONS.length) value = gain[i];
				// For {2,3} the second entry differs from the reference 2, so the flag is cleared
				// and the text becomes ADVANCED_MODE.
				if(value != -1 && value != gain[i])
				{
					// no need to check any further if one is different from the first
					checkAllSameValue = false;
					break;
				}
			}
		}

		// check if all values are the same
		if(checkAllSameValue && value != -1)
			gainString = new SimpleStringProperty(MeasurementSetup3.FREQUENCY_OPTIONS[value]);
		else
			gainString = new SimpleStringProperty(MeasurementSetup3.ADVANCED_MODE);
	}

	/**
	 * Index 0 reads the plus injection and 1 the minus injection; any other index, negative
	 * included, reads the group.
	 */
	public final int getValueAt(int i) {
		String value;

		if(i==0)	value = injectionPlus.getValue();
		else if(i==1)	value = injectionMinus.getValue();
		else		value = group.getValue();

		return Integer.parseInt(value);
	}
}
