/*
 * The top-level gain wizard pane. It styles four legend lines and builds one or more circle
 * controllers from the shared gainSettings array. collectGainSettings merges what each circle
 * reports into a single byte array for the caller.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;

public class Eit_Gain_Wizard_Controller extends BorderPane implements Initializable {
	private final int injPlus;
	private final int injMinus;
	private final boolean externalMode;
	private final int channelCount;
	private final int numberOfFrontends;
	/**
	 * The whole array goes to every circle, and each circle reads only its own channel range from
	 * it.
	 */
	private final byte[] gainSettings;

	private ArrayList<Eit_Gain_Wizard_Circle_Controller> circleControllers = new ArrayList<>();

	@FXML
	private Line lineGain1;
	@FXML
	private Line lineGain10;
	@FXML
	private Line lineGain100;
	@FXML
	private Line lineGain1000;
	@FXML
	private VBox vBoxCircles;

	public Eit_Gain_Wizard_Controller(int injPlus, int injMinus, boolean externalMode, int channelCount, int numberOfFrontends, byte[] gainSettings) {
		this.injPlus = injPlus;
		this.injMinus = injMinus;
		this.externalMode = externalMode;
		this.channelCount = channelCount;
		this.numberOfFrontends = numberOfFrontends;
		this.gainSettings = gainSettings;

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/Eit_Gain_Wizard.fxml"));

			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);

			fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The legend strokes match the channel box colours, from index 0 on lineGain1 to index 3
		// on lineGain1000.
		lineGain1.setStyle("-fx-stroke: #e90e0e;");
		lineGain10.setStyle("-fx-stroke: #3110e8;");
		lineGain100.setStyle("-fx-stroke: #2be510;");
		lineGain1000.setStyle("-fx-stroke: #e3b112;");

		// one circle of 16 channels per frontend, alternating between two rows
		if (!externalMode && numberOfFrontends > 1) {
			HBox hBoxTop = new HBox(5);
			HBox hBoxBottom = new HBox(5);
			vBoxCircles.getChildren().add(hBoxTop);
			vBoxCircles.getChildren().add(hBoxBottom);

			// Circle i covers channels 16i+1 to 16i+16. With three frontends, channels 1-16 and
			// 33-48 go on the top row and 17-32 on the bottom. channelCount is not used on this
			// path.
			int start = 1;
			int stop = 16;
			for (int i = 0; i < numberOfFrontends; i++) {
				Eit_Gain_Wizard_Circle_Controller tmp = new Eit_Gain_Wizard_Circle_Controller(injPlus, injMinus, start, stop, gainSettings);
				if (i % 2 == 0) {
					hBoxTop.getChildren().add(tmp);
				} else {
					hBoxBottom.getChildren().add(tmp);
				}
				circleControllers.add(tmp);

				start += 16;
				stop += 16;
			}
		} else {
			// External mode or a single frontend puts channels 1 to channelCount on one circle.
			Eit_Gain_Wizard_Circle_Controller tmp = new Eit_Gain_Wizard_Circle_Controller(injPlus, injMinus, 1, channelCount, gainSettings);
			vBoxCircles.getChildren().add(tmp);
			circleControllers.add(tmp);
		}
	}

	public final byte[] collectGainSettings() {
		// The array starts as all zeros, and each circle's 0xff bytes for channels it lacks are
		// skipped. A channel on no circle therefore stays 0, and any other takes its circle's
		// value, since the circle ranges never overlap.
		byte[] newGainSettings = new byte[gainSettings.length];

		for (int i = 0; i < circleControllers.size(); i++) {
			byte[] tmp = circleControllers.get(i).collectGainSettings();
			for (int j = 0; j < tmp.length; j++) {
				if (tmp[j] != newGainSettings[j] && tmp[j] != (byte) 0xff) {
					newGainSettings[j] = tmp[j];
				}
			}
		}

		return newGainSettings;
	}
}
