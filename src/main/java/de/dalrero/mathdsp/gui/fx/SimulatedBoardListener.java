package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.utility.DerivedObservable;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * The simulated board changed outside this window: the matching board field of the simulated
 * column (or "No Simulated Board") is shown as selected.
 */
final class SimulatedBoardListener extends DerivedObservable<Integer>.DerivedListener {
	private final MimetasRuntimeBoardChanger owner;

	SimulatedBoardListener(MimetasRuntimeBoardChanger owner, DerivedObservable<Integer> simContactBoard) {
		simContactBoard.super();
		this.owner = owner;
	}

	@Override
	protected void onChanged(DerivedObservable<Integer> observable, Integer oldValue, Integer newValue) {
		// Ignored while this window sets the selection itself or before the simulated column
		// exists.
		if (MimetasRuntimeBoardChanger.updatingSelection || owner.vbSimulated == null) return;
		// A null board, or one not in boardIds, selects the "No Simulated Board" label.
		int index = newValue == null ? -1 : MimetasRuntimeBoardChanger.boardIds.indexOf(newValue);
		Platform.runLater(() -> {
			Label field = index < 0 ? owner.noSimulatedBoardLabel : (Label) owner.vbSimulated.getChildren().get(index);
			// Nothing is selected while that label is null.
			if (field != null) owner.selectBoardField(field, owner.vbSimulated, owner.lSimulatedBoard, owner.btnSelectSimulated, false, true, false);
		});
	}
}
