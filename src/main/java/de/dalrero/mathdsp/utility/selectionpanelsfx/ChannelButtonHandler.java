package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ToggleButton;

/**
 * Action of the row, column and channel buttons of a chip board: a row or column button selects
 * the channels of its row or column (a column cycles through both/top/bottom/none lanes with
 * repeated clicks), a channel button itself; the panes of the changed channels are recoloured.
 */
final class ChannelButtonHandler implements EventHandler<ActionEvent> {
	private final ChannelSelectionBase owner;

	ChannelButtonHandler(ChannelSelectionBase owner) {
		this.owner = owner;
	}

	@Override
	public void handle(ActionEvent event) {
		// Only toggle buttons may carry this handler; any other source fails here with
		// ClassCastException.
		ToggleButton tb = (ToggleButton) event.getSource();
		ArrayList<ToggleButton> changed = new ArrayList<>();
		// The click count is updated before the affected channel buttons are collected.
		if (owner.isRowButton(tb) || owner.isColumnButton(tb)) {
			owner.countRepeatedClicks(tb, false);
			for (Object o : owner.hoverPanes(tb, owner.isRowButton(tb), false)) {
				changed.add((ToggleButton) o);
			}
		} else {
			changed.add(tb);
		}
		// Only the collected buttons are recoloured; the other panes of the board are left as they
		// are.
		owner.updatePanes(changed);
	}
}
