package de.dalrero.mathdsp.utility.selectionpanelsfx;

import javafx.event.EventHandler;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;

/**
 * Mouse entering a row or column button: highlights the channel panes of that row or column.
 */
final class RowColMouseEnterHandler implements EventHandler<MouseEvent> {
	private final BoardSelectionPanel owner;
	private final ToggleButton togBtn;
	private final boolean isRowBtn;

	RowColMouseEnterHandler(BoardSelectionPanel owner, ToggleButton togBtn, boolean isRowBtn) {
		this.owner = owner;
		this.togBtn = togBtn;
		this.isRowBtn = isRowBtn;
	}

	@Override
	public void handle(MouseEvent event) {
		// true starts the highlight that the exit handler ends with false for the same button and
		// row flag.
		owner.hoverRowColPanes(togBtn, isRowBtn, true);
	}
}
