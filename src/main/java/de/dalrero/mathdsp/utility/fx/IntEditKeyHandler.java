/*
 * Handles key presses in an IntegerEditCell's editor: Enter commits the text parsed with
 * Integer.parseInt, Escape cancels the edit, and other keys are left alone.
 */
package de.dalrero.mathdsp.utility.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class IntEditKeyHandler implements EventHandler {

      private IntegerEditCell owner;


	IntEditKeyHandler(final IntegerEditCell owner) {

		this.owner = owner;
	}



	@Override
	public final void handle(final Event t) {

		KeyEvent evnt = (KeyEvent) t;

		if (evnt.getCode() == KeyCode.ENTER) {

			owner.commitEdit(Integer.parseInt(owner.editor.getText()));
		} else if (evnt.getCode() == KeyCode.ESCAPE) {
			owner.cancelEdit();
		}

	}

}
