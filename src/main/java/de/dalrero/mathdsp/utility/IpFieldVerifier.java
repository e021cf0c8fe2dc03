package de.dalrero.mathdsp.utility;

import java.awt.Color;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Accepts an IPv4 address in dotted form: four parts, each a number between 0 and 255. A field
 * with a wrong entry keeps the focus and is shown in red.
 */
public final class IpFieldVerifier extends InputVerifier
{
	private final JTextField field;
	private final Color normalColor;

	public IpFieldVerifier(JTextField field)
	{
		this.field = field;
		// Captured once so that a corrected entry returns to the field's original colour.
		this.normalColor = field.getForeground();
	}

	@Override
	public final boolean verify(JComponent input)
	{
		boolean valid = isValidAddress(field.getText().trim());
		field.setForeground(valid ? normalColor : Color.RED);
		return valid;
	}

	private static boolean isValidAddress(String text)
	{
		// Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts and fails on the empty
		// one.
		String[] parts = text.split("\\.", -1);
		if (parts.length != 4) return false;
		for (String part : parts)
		{
			// At most three digits keeps parseInt in range; leading zeros pass, so "010" counts as
			// 10.
			if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) return false;
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}
}
