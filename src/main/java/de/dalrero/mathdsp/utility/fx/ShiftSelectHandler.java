/*
 * Copies a fixed row and column into the owner's lastCell whenever a key event arrives with Shift
 * held; other events leave lastCell unchanged.
 */
package de.dalrero.mathdsp.utility.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

final class ShiftSelectHandler implements EventHandler {

    private int row;

	private int column;

	private GridSelectionPanel owner;


    /**
     * Row and column are captured once, so each cell needs its own handler.
     */
    ShiftSelectHandler(final GridSelectionPanel owner, final int row, final int column) {
      this.owner = owner;
      this.row = row;
      this.column = column;

    }

    @Override
    public final void handle(final Event t) {
    	KeyEvent evnt = ((KeyEvent)t);
      if (evnt.isShiftDown()) {
    	  owner.lastCell.row = row;
    	  owner.lastCell.column = column;
      }
    }
  }
