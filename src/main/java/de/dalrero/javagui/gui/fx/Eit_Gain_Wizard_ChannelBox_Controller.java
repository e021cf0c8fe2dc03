/*
 * A clickable channel tile for the gain wizard. It loads its FXML with itself as root and
 * controller, then rotates the tile by the given angle, gives injection channels a border and
 * colours its line by the current gain index. Each click advances the index and recolours the
 * line. The circle controller reads the index with getGainIndex and overwrites it with
 * setGainIndex.
 */
package de.dalrero.javagui.gui.fx;

import static de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3.FREQUENCY_OPTIONS;

import de.dalrero.javagui.MainClass;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;

public class Eit_Gain_Wizard_ChannelBox_Controller extends VBox implements Initializable {
	private final int channel;
	private final boolean injPlusMinus;
	private int gainIndex;
	private final double rotateValue;

	@FXML
	private Line line;
	@FXML
	private Label lNumber;
	@FXML
	private VBox vBoxChannel;

	/**
	 * The fields are assigned before load() because FXMLLoader calls initialize during load, and
	 * initialize reads rotateValue, injPlusMinus, channel and gainIndex.
	 */
	public Eit_Gain_Wizard_ChannelBox_Controller(int channel, boolean injPlusMinus, int gainIndex, double rotateValue) {
		this.channel = channel;
		this.injPlusMinus = injPlusMinus;
		this.gainIndex = gainIndex;
		this.rotateValue = rotateValue;

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/Eit_Gain_Wizard_ChannelBox.fxml"));

			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);

			fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		String vBoxStyling = "-fx-rotate: " + rotateValue + ";";
		if (this.injPlusMinus) {
			vBoxStyling += "-fx-border-color: black; -fx-border-radius: 4;";
		}
		vBoxChannel.setStyle(vBoxStyling);

		lNumber.setText(String.valueOf(this.channel));
		// The label turns by the negated angle, which cancels the tile's rotation so the number
		// reads upright.
		lNumber.setStyle("-fx-rotate: " + (-rotateValue) + ";");

		updateLineColor();

		vBoxChannel.setOnMouseEntered(e -> vBoxChannel.getScene().setCursor(javafx.scene.Cursor.HAND));
		vBoxChannel.setOnMouseExited(e -> vBoxChannel.getScene().setCursor(javafx.scene.Cursor.DEFAULT));

		// each click cycles to the next gain, wrapping around after the last one
		vBoxChannel.setOnMouseClicked(e -> {
			gainIndex++;

			if (gainIndex >= FREQUENCY_OPTIONS.length) {
				gainIndex = 0;
			}

			updateLineColor();

			e.consume();
		});
	}

	/**
	 * Indexes 0 to 3 get the same four stroke colours the wizard uses for its legend lines. Any
	 * other index, such as -1 from a 0xff setting byte, leaves the line's current style unchanged.
	 */
	private void updateLineColor() {
		if (gainIndex == 0) {
			line.setStyle("-fx-stroke: #e90e0e;");
		} else if (gainIndex == 1) {
			line.setStyle("-fx-stroke: #3110e8;");
		} else if (gainIndex == 2) {
			line.setStyle("-fx-stroke: #2be510;");
		} else if (gainIndex == 3) {
			line.setStyle("-fx-stroke: #e3b112;");
		}
	}

	public final int getGainIndex() {
		return gainIndex;
	}

	/**
	 * The autofill button calls this. It recolours at once and does no range check.
	 */
	public final void setGainIndex(int index) {
		gainIndex = index;
		updateLineColor();
	}
}
