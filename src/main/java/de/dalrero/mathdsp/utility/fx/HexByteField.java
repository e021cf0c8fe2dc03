package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.gui.fx.input.HexInputHandler;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

/**
 * Text field for bytes in hex notation ("0A FF 12"); the {@link HexInputHandler} keeps the text in
 * that format while typing.
 */
public class HexByteField extends TextField {

	public HexByteField() {
		super();
		// As an event filter, the handler sees every key event before the field's own key
		// handling.
		addEventFilter(KeyEvent.ANY, new HexInputHandler(this));
	}

	/**
	 * Returns the bytes of the text, one entry per hex pair (0..255); an empty text gives an empty
	 * array.
	 */
	public final int[] getBytes() {
		String text = getText() == null ? "" : getText().trim();
		if (text.isEmpty()) {
			return new int[0];
		}
		String[] parts = text.split("\\s+");
		int[] bytes = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// A part that is not hex throws NumberFormatException; & 0xFF keeps the value in
			// 0..255, so "1FF" gives 255.
			bytes[i] = Integer.parseInt(parts[i], 16) & 0xFF;
		}
		return bytes;
	}
}
