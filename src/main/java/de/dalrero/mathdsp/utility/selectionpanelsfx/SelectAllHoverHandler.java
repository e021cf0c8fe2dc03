package de.dalrero.mathdsp.utility.selectionpanelsfx;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Mouse handler of the "all" button of a board: hovering highlights all channels.
 */
final class SelectAllHoverHandler implements EventHandler<MouseEvent> {
	private final BoardSelectionPanel owner;

	SelectAllHoverHandler(BoardSelectionPanel owner) {
		this.owner = owner;
	}

	@Override
	public void handle(MouseEvent event) {
		// Every event other than MOUSE_ENTERED, such as an exit, passes false and ends the
		// highlight.
		owner.updateRowColSelection(event.getEventType() == MouseEvent.MOUSE_ENTERED);
	}
}
