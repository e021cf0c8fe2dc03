package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

/**
 * Keeps the injection plus and minus channels apart: when one box takes the channel of the other,
 * the other moves to the next channel.
 */
final class InjectionChannelDifferenceListener implements ChangeListener<String> {
	private ComboBox<String> comBoxToCompare;

	InjectionChannelDifferenceListener(ChannelSelectionPanel_Eit_FX panel, ComboBox<String> comBoxToCompare) {
		this.comBoxToCompare = comBoxToCompare;
	}

	@Override
	public final void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		// A null new value, such as a cleared box, never moves the other box.
		if (newValue != null && newValue.equals(this.comBoxToCompare.getValue())) {
			// Wraps past the last item. With 4 channels, index 3 moves to 0.
			int next = (this.comBoxToCompare.getSelectionModel().getSelectedIndex() + 1) % this.comBoxToCompare.getItems().size();
			this.comBoxToCompare.getSelectionModel().select(next);
		}
	}
}
