package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.CurrentExcitationSettingFactory;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;

import java.util.Arrays;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.util.Callback;

/**
 * Cells of the gain column of the excitation table: a combo box of the gain options; a chosen gain
 * is applied to all channels of that excitation row.
 */
final class ExcitationGainCellFactory implements Callback<TableColumn<CurrentExcitationSettingFactory, String>, TableCell<CurrentExcitationSettingFactory, String>> {
	private ChannelSelectionPanel_Eit_FX panel;

	ExcitationGainCellFactory(ChannelSelectionPanel_Eit_FX panel) {
		this.panel = panel;
	}

	@Override
	public final TableCell<CurrentExcitationSettingFactory, String> call(TableColumn<CurrentExcitationSettingFactory, String> column) {
		// A value's position in FREQUENCY_OPTIONS is the index handed to createGainSetting, so the
		// list order fixes which gain each entry means.
		return new ComboBoxTableCell<CurrentExcitationSettingFactory, String>(MeasurementSetup3.FREQUENCY_OPTIONS) {
			@Override
			public void commitEdit(String newValue) {
				super.commitEdit(newValue);
				// A cell with no row or no item still commits the edit but sets no gain, and a
				// value missing from the options gives -1 and is ignored.
				CurrentExcitationSettingFactory row = getTableRow() == null ? null : getTableRow().getItem();
				int index = Arrays.asList(MeasurementSetup3.FREQUENCY_OPTIONS).indexOf(newValue);
				if (row != null && index >= 0) {
					row.setGain(panel.createGainSetting(index));
					panel.notifyGainChanged();
				}
			}
		};
	}
}
