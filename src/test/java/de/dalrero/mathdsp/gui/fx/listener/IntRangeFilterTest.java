/*
 * Tests IntRangeFilter as a listener on a TextField's text property on a running FX toolkit.
 * In-range integers stay, other text reverts to the last valid text, and an empty field with bad
 * input falls back to the minimum.
 */
package de.dalrero.mathdsp.gui.fx.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.control.TextField;

/** The integer input rule of the FX number fields (e.g. the WLAN socket port, the mince counter). */
class IntRangeFilterTest {

	@BeforeAll
	static void startToolkit() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running in
			// this JVM, so several test classes can share one toolkit.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// started by another test
		}
	}

	private static TextField field(int min, int max) {
		TextField tf = new TextField();
		tf.textProperty().addListener(new IntRangeFilter(tf, min, max));
		return tf;
	}

	@Test
	void keepsValuesInRangeAndRestoresTheOldTextOtherwise() {
		TextField tf = field(5, 10);
		tf.setText("7");
		assertEquals("7", tf.getText());
		tf.setText("12");
		assertEquals("7", tf.getText());
		tf.setText("7a");
		assertEquals("7", tf.getText());
		tf.setText("");
		assertEquals("", tf.getText());
	}

	@Test
	void invalidInputIntoAnEmptyFieldGivesTheMinimum() {
		TextField tf = field(5, 10);
		tf.setText("abc");
		// With no earlier valid text to restore, "abc" becomes the minimum, 5.
		assertEquals("5", tf.getText());
	}
}
