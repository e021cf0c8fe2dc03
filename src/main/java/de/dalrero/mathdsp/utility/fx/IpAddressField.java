package de.dalrero.mathdsp.utility.fx;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Text field for an IPv4 address: accepts only digits and dots, at most four parts of up to three
 * digits ("192.168.0.10").
 */
public class IpAddressField extends TextField {

	public IpAddressField() {
		super();
		setPromptText("0.0.0.0");
		// Returning null rejects the whole edit. The pattern checks only the form, so "999.1" and
		// an empty text pass.
		setTextFormatter(new TextFormatter<String>(change ->
				change.getControlNewText().matches("(\\d{0,3}\\.){0,3}\\d{0,3}") ? change : null));
	}
}
