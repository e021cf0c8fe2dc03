package de.dalrero.mathdsp.utility.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;

final class AcceleratorFireHandler implements EventHandler 
{
      private Button topLeftButton;

	/**
	 * The owner argument is not stored; only the button is kept.
	 */
	AcceleratorFireHandler(final GridSelectionPanel owner, Button topLeftButton) 
	{
          this.topLeftButton = topLeftButton;
      }

	/**
	 * Fires the top left cell button when the select-all key combination is pressed.
	 * 
	 * @param t Event
	 */
	@Override
      public final void handle(final Event t) {
		// Firing the top-left button makes the select-all keys act the same as clicking it.
		if(GridSelectionPanel.SELECT_ALL_KEYS.match((KeyEvent) t)) topLeftButton.fire();
      }
	
	}
