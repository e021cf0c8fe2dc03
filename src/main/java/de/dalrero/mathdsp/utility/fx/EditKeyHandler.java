/*
 * Handles key presses in a DoubleEditCell's editor: Enter commits the typed text as a Double, and
 * Escape cancels the edit.
 */
package de.dalrero.mathdsp.utility.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class EditKeyHandler implements EventHandler {

	      private DoubleEditCell owner;

	      EditKeyHandler(final DoubleEditCell owner) {
	        this.owner = owner;
	      }


	      @Override
	      public final void handle(final Event t) {
	        if (((KeyEvent)t).getCode() == KeyCode.ENTER) { 
	            try {
	          owner.commitEdit(Double.parseDouble(owner.editor.getText()));
	          }
	        
	          catch (NumberFormatException e) {
	          
	        	  // Text that does not parse, such as "1,5" or an empty field, cancels the edit
	        	  // instead of committing.
	        	  owner.cancelEdit();
	          }
	        } else if (((KeyEvent)t).getCode() == KeyCode.ESCAPE) {
	        	owner.cancelEdit();
	        }
	      }

	    }
