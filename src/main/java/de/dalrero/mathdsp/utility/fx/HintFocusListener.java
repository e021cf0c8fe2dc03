package de.dalrero.mathdsp.utility.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Focus of the inner text field: gaining focus floats the hint and shows the bar, losing it moves
 * the hint back (an empty field only).
 */
final class HintFocusListener implements ChangeListener<Boolean> {
	private final MaterialTextField owner;

	HintFocusListener(MaterialTextField owner) {
		this.owner = owner;
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// newValue is true when the inner field gains focus and false when it loses it.
		owner.animateHint(newValue);
	}
}
