/*
 * A circular layout of channel boxes for one range of channels, with a gain combo box and an
 * autofill button. initialize fills the combo from FREQUENCY_OPTIONS and creates one box per
 * channel from startChannel to channelMax. It seeds each box from gainSettings and places it on a
 * ring around the drawn circle. Autofill pushes the combo's selected index into every box.
 * collectGainSettings turns the boxes' current indexes back into a byte array the same length as
 * gainSettings.
 */
package de.dalrero.javagui.gui.fx;

import static de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3.FREQUENCY_OPTIONS;

import de.dalrero.javagui.MainClass;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

public class Eit_Gain_Wizard_Circle_Controller extends StackPane implements Initializable {
	private final int injPlus;
	private final int injMinus;
	private final int startChannel;
	private final int channelMax;
	private final byte[] gainSettings;
	/**
	 * Keyed by the 1-based channel number, which collectGainSettings maps back to array index
	 * channel - 1.
	 */
	private HashMap<Integer, Eit_Gain_Wizard_ChannelBox_Controller> channelBoxes = new HashMap<>();

	@FXML
	private AnchorPane apChannelBoxes;
	@FXML
	private Circle circle;
	@FXML
	private Button btnAutofill;
	@FXML
	private ComboBox<String> comboGain;
	@FXML
	private HBox hBoxGain;

	/**
	 * gainSettings is read as gainSettings[channel - 1] for each channel from startChannel to
	 * channelMax, so it must hold at least channelMax entries.
	 */
	public Eit_Gain_Wizard_Circle_Controller(int injPlus, int injMinus, int startChannel, int channelMax, byte[] gainSettings) {
		this.injPlus = injPlus;
		this.injMinus = injMinus;
		this.startChannel = startChannel;
		this.channelMax = channelMax;
		this.gainSettings = gainSettings;

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/Eit_Gain_Wizard_Circle.fxml"));

			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);

			fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		AnchorPane.setTopAnchor(hBoxGain, AnchorPane.getTopAnchor(circle) + 50);
		AnchorPane.setLeftAnchor(hBoxGain, AnchorPane.getLeftAnchor(circle) + 50);

		Image img = new Image(MainClass.class.getResourceAsStream("icons/arrow-down-round-big.png"));
		ImageView imgView = new ImageView(img);
		btnAutofill.setGraphic(imgView);
		btnAutofill.setStyle("-fx-background-color: transparent;");
		btnAutofill.setOnMouseEntered(e -> btnAutofill.getScene().setCursor(javafx.scene.Cursor.HAND));
		btnAutofill.setOnMouseExited(e -> btnAutofill.getScene().setCursor(javafx.scene.Cursor.DEFAULT));

		// One combo entry per FREQUENCY_OPTIONS element, so the selected index covers the same
		// range the channel boxes cycle through on click.
		for (int i = 0; i < FREQUENCY_OPTIONS.length; i++) {
			comboGain.getItems().add(FREQUENCY_OPTIONS[i]);
		}

		comboGain.getSelectionModel().select(0);
		comboGain.setStyle("-fx-background-color: transparent; -fx-border-color: black;");

		// place the channel boxes evenly around the circle, quadrant by quadrant
		int counter = 0;
		double radius = circle.getRadius() + 27;
		for (int i = startChannel; i <= channelMax; i++) {
			// The angle step is 360 divided by the channel count. With channels 1 to 16, each box
			// turns 22.5 degrees further than the previous one, starting at 0.
			double rotateValue = (counter) * (360d / (channelMax - startChannel + 1));

			Eit_Gain_Wizard_ChannelBox_Controller tmp = new Eit_Gain_Wizard_ChannelBox_Controller(i, i == injMinus || i == injPlus, gainSettings[i - 1], rotateValue);
			channelBoxes.put(i, tmp);
			apChannelBoxes.getChildren().add(tmp);

			// alpha is the angle from the start of the current quadrant. An exact 90, 180 or 270
			// stays in the lower quadrant, so alpha there is 90.
			double alpha = rotateValue;
			if (rotateValue > 90 && rotateValue <= 180) {
				alpha -= 90;
			} else if (rotateValue > 180 && rotateValue <= 270) {
				alpha -= 180;
			} else if (rotateValue > 270) {
				alpha -= 270;
			}
			double lengthOppositeSite = Math.sin(Math.toRadians(alpha)) * radius;

			double shiftValueRight;
			// Traced with ring radius r: 0 degrees gives right 0 and bottom 0 (top), 90 gives r
			// and r (right), 180 gives 0 and 2r (bottom), and 270 gives -r and r (left).
			if (rotateValue <= 90) {
				shiftValueRight = lengthOppositeSite;
			} else if (rotateValue <= 180) {
				shiftValueRight = Math.sqrt(Math.pow(radius, 2) - Math.pow(lengthOppositeSite, 2));
			} else if (rotateValue <= 270) {
				shiftValueRight = -lengthOppositeSite;
			} else {
				shiftValueRight = -Math.sqrt(Math.pow(radius, 2) - Math.pow(lengthOppositeSite, 2));
			}

			double shiftValueBottom;
			if (rotateValue <= 90) {
				shiftValueBottom = radius - Math.sqrt(Math.pow(radius, 2) - Math.pow(lengthOppositeSite, 2));
			} else if (rotateValue <= 180) {
				shiftValueBottom = radius + lengthOppositeSite;
			} else if (rotateValue <= 270) {
				shiftValueBottom = radius + Math.sqrt(Math.pow(radius, 2) - Math.pow(lengthOppositeSite, 2));
			} else {
				shiftValueBottom = radius - lengthOppositeSite;
			}

			// shiftValueBottom is measured down from the circle's top edge, so it is subtracted
			// from that edge expressed as a bottom anchor. The left anchor centres the box on the
			// circle before shifting it sideways.
			AnchorPane.setBottomAnchor(tmp, AnchorPane.getBottomAnchor(circle) + 2 * circle.getRadius() - 6 - shiftValueBottom);
			AnchorPane.setLeftAnchor(tmp, AnchorPane.getLeftAnchor(circle) + circle.getRadius() - tmp.getPrefWidth() / 2 + shiftValueRight);

			counter++;
		}
	}

	@FXML
	void btnAutofillOnMouseClicked(MouseEvent event) {
		for (Eit_Gain_Wizard_ChannelBox_Controller controller : channelBoxes.values()) {
			controller.setGainIndex(comboGain.getSelectionModel().getSelectedIndex());
		}
	}

	// channels not shown on this circle are marked with 0xff
	public final byte[] collectGainSettings() {
		byte[] newGainSettings = new byte[gainSettings.length];

		for (int i = 0; i < newGainSettings.length; i++) {
			if (channelBoxes.containsKey(i + 1)) {
				// The index is written as a big-endian int and only its last byte is kept, the low
				// eight bits, so index 2 becomes byte 2.
				newGainSettings[i] = ByteBuffer.allocate(Integer.BYTES).putInt(channelBoxes.get(i + 1).getGainIndex()).array()[3];
			} else {
				newGainSettings[i] = (byte) 0xff;
			}
		}

		return newGainSettings;
	}
}
