/*
 * Resets the user data of one button in a shared array to 0 whenever the watched boolean turns
 * false; a change to true leaves it untouched.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ToggleButton;

final class ToggleResetListener implements ChangeListener {

	ToggleResetListener(ToggleButton[] buttons, int index) {

		this.buttons = buttons;
		this.index = index;
	}

	private ToggleButton[] buttons;
	private int index;

	@Override
	public final void changed(ObservableValue observable, Object oldVal, Object newVal) {

		boolean vl = (boolean) newVal;
		if (!vl)
			buttons[index].setUserData(0);
	}
}
