package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.hardware.EitDevice;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * Measurement channels of an EIT device as a row of check boxes (one per channel, all of one
 * kind: no master/slave groups), with a switch that derives the selection from the excitation
 * pattern.
 */
public class ChGroupPaneWithoutMasterSlaveDiff extends VBox {

	private final CheckBox autoSelection = new CheckBox("Select channels of the excitation pattern");
	private final ArrayList<CheckBox> channelBoxes = new ArrayList<>();

	public ChGroupPaneWithoutMasterSlaveDiff(EitDevice device) {
		super(5);
		setPadding(new Insets(5));
		FlowPane channels = new FlowPane(5, 5);
		// One check box per channel, labelled 1 to the channel count; a count of 0 leaves the row
		// empty.
		for (int i = 0; i < device.getChannelCount(); i++) {
			CheckBox box = new CheckBox(Integer.toString(i + 1));
			channelBoxes.add(box);
			channels.getChildren().add(box);
		}
		getChildren().addAll(autoSelection, channels);
	}

	public final boolean isAutoSelectionEnabled() {
		return autoSelection.isSelected();
	}

	/** The handler runs when the auto-selection switch is toggled. */
	final void addAutoSelectionHandler(AutoChannelSelectionHandler handler) {
		// setOnAction replaces any earlier handler, so only the last one added runs.
		autoSelection.setOnAction(handler);
	}

	/** @param channel 1-based channel number */
	public final void setChannelSelected(int channel, boolean selected) {
		// Numbers outside 1..size are silently ignored, e.g. 0, or 9 on an 8-channel device.
		if (channel >= 1 && channel <= channelBoxes.size()) channelBoxes.get(channel - 1).setSelected(selected);
	}

	/** @param channels 1-based channel numbers */
	public final void selectChannels(ArrayList<Integer> channels) {
		// Adds to the current selection without clearing it. A null entry throws when it is
		// unboxed.
		for (int channel : channels) setChannelSelected(channel, true);
	}

	public final void clearSelection() {
		for (CheckBox box : channelBoxes) box.setSelected(false);
	}

	public final void setChannelsEnabled(boolean enabled) {
		// Disabling keeps each box's selected state.
		for (CheckBox box : channelBoxes) box.setDisable(!enabled);
	}

	/** @return the 1-based numbers of the selected channels */
	public final ArrayList<Integer> getSelectedChannels() {
		ArrayList<Integer> selected = new ArrayList<>();
		for (int i = 0; i < channelBoxes.size(); i++) {
			// Index i maps back to channel i + 1, matching setChannelSelected.
			if (channelBoxes.get(i).isSelected()) selected.add(i + 1);
		}
		return selected;
	}
}
