/*
 * Shows an ECG on/off checkbox and reports the choice as a mode number. When the constructor flag
 * is set, it adds a second checkbox for an internal data-rate mode and a rate field, and the two
 * checkboxes exclude each other. getMode gives 1 for rate mode, 2 for ECG and -1 for neither.
 * Without the flag the rate controls stay null, and the methods that use them check for that.
 */
package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class EcgModulePane extends AnchorPane {

	public EcgModulePane(boolean simpleTesterMode) {
		debugMode = simpleTesterMode;
		// -1 is Region.USE_COMPUTED_SIZE, so the pane takes its size from its content.
		setPrefSize(-1, -1);
		setMinSize(-1, -1);
		setMaxSize(-1, -1);

		VBox box = new VBox(5);
		AnchorPane.setTopAnchor(box, 10.0);
		AnchorPane.setLeftAnchor(box, 10.0);
		AnchorPane.setRightAnchor(box, 10.0);
		AnchorPane.setBottomAnchor(box, 10.0);
		getChildren().add(box);
		box.getChildren().add(new Label("ECG Module"));

		String checkBoxStr = "enable ECG measurement";
		if (debugMode) {
			// add suffix to indicate external trigger mode
			checkBoxStr += " - External Trigger Mode";
		}
		ecgCheckBox = new CheckBox(checkBoxStr);
		box.getChildren().add(ecgCheckBox);

		if (debugMode) {
			// build checkbox and text field for the internal data rate mode
			rateCheckBox = new CheckBox("enable Internal Data Rate Mode");
			box.getChildren().add(rateCheckBox);
			rateCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

				@Override
				public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
					// Selecting one box clears the other. The cleared box's listener then sees
					// false and changes nothing, so the two listeners do not loop.
					if(arg2 && ecgCheckBox.isSelected()) {
						// arg2 is new check state!
						ecgCheckBox.setSelected(!arg2);
					}
					updateRateEnabled();
				}

			});
			ecgCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

				@Override
				public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
					if(arg2 && rateCheckBox.isSelected()) {
						// arg2 is new check state!
						rateCheckBox.setSelected(!arg2);
					}
					updateRateEnabled();
				}

			});

			AnchorPane pane = new AnchorPane();
			dataRateRow = new HBox(2);
			pane.getChildren().add(dataRateRow);
			AnchorPane.setLeftAnchor(dataRateRow, 25.0);
			dataRateRow.getChildren().add(new Label("data rate [Hz]: "));
			dataRateField = new TextField("16");
			dataRateField.focusedProperty().addListener(
					new NumberFieldFormatter(dataRateField, 16, 16, 960));
			dataRateRow.getChildren().add(dataRateField);
			box.getChildren().add(pane);
			// Sets the starting state: the rate row is disabled because its checkbox starts
			// unselected.
			updateRateEnabled();
		}

	}

	/**
	 * Needs rateCheckBox and dataRateRow, which exist only when the constructor flag was set.
	 */
	final void updateRateEnabled() {
		dataRateRow.setDisable(!rateCheckBox.isSelected());
	}

	public final int getMode() {
		if (rateCheckBox != null && rateCheckBox.isSelected()) {
			return 1;
		} else if (ecgCheckBox.isSelected()) {
			return 2;
		} else {
			return -1;
		}
	}

	/**
	 * Only selects and never clears a box. Any mode other than 1 or 2, or mode 1 without the rate
	 * box, changes nothing.
	 */
	public final void setMode(int mode) {
		if (rateCheckBox != null && mode == 1) {
			rateCheckBox.setSelected(true);
		} else if (mode == 2) {
			ecgCheckBox.setSelected(true);
		}
	}

	public final void setDataRate(int rate) {
		if (dataRateField != null) {
			dataRateField.setText(Integer.toString(rate));
		}
	}

	/**
	 * Throws NumberFormatException if the field text is not a whole number.
	 */
	public final int getDataRate() {
		if (dataRateField != null) {
			return Integer.parseInt(dataRateField.getText());
		}
		return -1;
	}

	CheckBox ecgCheckBox;
	CheckBox rateCheckBox = null;
	private TextField dataRateField = null;
	private HBox dataRateRow;
	private boolean debugMode;

}
