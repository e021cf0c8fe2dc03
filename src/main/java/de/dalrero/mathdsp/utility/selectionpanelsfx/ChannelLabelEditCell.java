package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.mathdsp.datatypes.EisfeChannel;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

/**
 * Editable cell of the label column: a committed text becomes the label of the channel of the row.
 */
final class ChannelLabelEditCell extends TextFieldTableCell<EisfeChannel, String> {

	ChannelLabelEditCell(MuxAny2AnySelectionPanelFx owner) {
		super(new DefaultStringConverter());
	}

	@Override
	public void commitEdit(String newValue) {
		super.commitEdit(newValue);
		// A cell outside a row, or in an empty row, has no channel; then only the cell's own
		// commit happens.
		EisfeChannel channel = getTableRow() == null ? null : getTableRow().getItem();
		if (channel != null) channel.setLabel(newValue);
	}
}
