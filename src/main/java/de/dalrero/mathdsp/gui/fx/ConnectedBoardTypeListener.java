package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.utility.Observable2;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * The connected board type changed outside this window: the matching board field of the connected
 * column is shown as selected.
 */
final class ConnectedBoardTypeListener extends Observable2<Integer>.ObservableListener {
	private final MimetasRuntimeBoardChanger owner;

	ConnectedBoardTypeListener(MimetasRuntimeBoardChanger owner, Observable2<Integer> holder) {
		holder.super();
		this.owner = owner;
	}

	@Override
	protected void onChanged(Observable2<Integer> observable, Integer oldValue, Integer newValue) {
		int index = MimetasRuntimeBoardChanger.boardIds.indexOf(newValue);
		// Ignored while this window sets the selection itself, for ids not in boardIds, and before
		// the connected column exists.
		if (MimetasRuntimeBoardChanger.updatingSelection || index < 0 || owner.vbConnected == null) return;
		// Runs on the FX thread. The label at child index i of the column must belong to boardIds
		// entry i.
		Platform.runLater(() -> owner.selectBoardField((Label) owner.vbConnected.getChildren().get(index), owner.vbConnected,
				owner.lConnectedBoard, owner.btnSelectConnected, false, true, true));
	}
}
