/*
 * Shows one measurement process step as a pane loaded from FXML, with text fields for start point,
 * period and speed and a label for the computed end point. Edits to these fields trigger listeners
 * that call updateEndPoint, which parses the fields into seconds and combines them with the main
 * controller's measured value. It then stores the result for getTotalSeconds and asks the main
 * controller to update its total time. The details button hides or shows the settings grid, and
 * the delete button hands this pane to the main controller for removal.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.ibidi.MainWindowIbidiController;
import de.dalrero.mathdsp.gui.fx.listener.IntRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class MeasurementProcessPane extends AnchorPane {

	/**
	 * Formats and parses seconds as clock text. The constructor sets its zone to GMT+0, so 90
	 * seconds become "00:01:30" with no local offset. HH is the hour of day, so values of 24 hours
	 * or more wrap.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	private MainWindowIbidiController mainController;
	/**
	 * Text each field held before its latest edit, used by parseTimeField to restore a field whose
	 * new text cannot be parsed.
	 */
	private String lastPeriodText = null, lastSpeedText = null, lastStartPointText = null;
	/**
	 * totalSeconds is the end point last computed by updateEndPoint and stays 0 until a field is
	 * edited.
	 */
	private double totalSeconds = 0, startOffset = 0;
	/**
	 * Initial speed in seconds, shown as "00:01:00", and initial period count.
	 */
	private double defaultSpeed = 60;
	private int defaultPeriod = 1;

	// FXML-Elemente
	@FXML private TextField tfStartPoint, tfPeriod, tfSpeed;
	@FXML private Label lEndPoint;
	@FXML private VBox vBoxSettingsAndBottomPart;
	@FXML private GridPane gpSettings;
	@FXML private Button bDetails;

	public MeasurementProcessPane(MainWindowIbidiController controller) {
		mainController = controller;
		// Loading with this pane as root and controller injects the @FXML fields, so they can be
		// used only after load returns; an IOException is rethrown unchecked.
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/ibidi/MeasurementProcessPane.fxml"));
			fxmlLoader.setRoot(MeasurementProcessPane.this);
			fxmlLoader.setController(MeasurementProcessPane.this);
			fxmlLoader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		// Initial texts are set before any listener is added, so construction neither computes an
		// end point nor calls updateTotalTime.
		tfPeriod.setText(Integer.toString(defaultPeriod));
		setTimeText(0, tfStartPoint);
		setTimeText(defaultSpeed, tfSpeed);
		
		// recompute the end point whenever period, speed or start point change
		tfPeriod.textProperty().addListener(new IntRangeFilter(tfPeriod, 1, Integer.MAX_VALUE));
		tfPeriod.textProperty().addListener((observable, oldValue, newValue) -> updateEndPoint());
		tfPeriod.focusedProperty().addListener(new NumberFieldFormatter(tfPeriod, defaultPeriod, 1, 10000));
		
		tfSpeed.textProperty().addListener((observable, oldValue, newValue) -> {
			// The old text is saved before cleanup so that a failed parse can restore it. If the
			// text held anything but digits and colons, the cleaned text is set, which fires this
			// listener again and computes the end point on that second pass.
			lastSpeedText = oldValue;
			if( !(newValue.replaceAll("[^\\d:]","")).equals(newValue)) {
				tfSpeed.setText(newValue.replaceAll("[^\\d:]",""));
			}
			else {
				updateEndPoint();
			}
		});
		tfSpeed.focusedProperty().addListener(new NumberFieldFormatter(tfSpeed, "00:00:00"));
		
		tfStartPoint.textProperty().addListener((observable, oldValue, newValue) -> {
			// Same save, cleanup and recompute pattern as the speed field.
			lastStartPointText = oldValue;
			if( !(newValue.replaceAll("[^\\d:]","")).equals(newValue)) {
				tfStartPoint.setText(newValue.replaceAll("[^\\d:]",""));
			}
			else {
				updateEndPoint();
			}
		});
		tfStartPoint.focusedProperty().addListener(new NumberFieldFormatter(tfStartPoint, "00:00:00"));
	}
	
	// FXML-Methods *******************************************************************************************************************************

	@FXML
	void bDeleteClicked(MouseEvent event) {
		mainController.removeMeasurementProcess(this);
	}
	
	@FXML
	void bDetailsClicked(MouseEvent event) {
		// The settings grid is toggled by detaching it from the box; ">" marks it hidden and "<"
		// shown.
		if (vBoxSettingsAndBottomPart.getChildren().contains(gpSettings)) {
			vBoxSettingsAndBottomPart.getChildren().remove(gpSettings);
			bDetails.setText(">");
		}
		else {
			vBoxSettingsAndBottomPart.getChildren().add(gpSettings);
			bDetails.setText("<");
		}
	}
	
	// private methods **************************************************************************************************************************
	
	private void setTimeText(double value, TextField tf) {
		// Converts seconds to milliseconds in the formatter's zone, so 3725.0 gives "01:02:05";
		// parts below a millisecond are truncated.
		Calendar cal = Calendar.getInstance(dateFormat.getTimeZone());
		cal.setTimeInMillis((long)(value*1000.0));
		String tmp = dateFormat.format(cal.getTime());
		tf.setText(tmp);
	}
	
	private double parseTimeField(TextField textfield) {
		try {
			Calendar cal = Calendar.getInstance(dateFormat.getTimeZone());
			cal.setTime(dateFormat.parse(textfield.getText()));
			// Only the clock fields of the parsed time are summed, so "01:02:05" yields 3600 + 120
			// + 5 = 3725.
			int seconds = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
			return seconds;
		} catch (ParseException e) {
			// When parsing fails, the field's last text is restored, which fires its listener
			// again. This call then returns NaN, so the caller can stop; without a last text the field counts as 0.
			if (textfield == tfPeriod && lastPeriodText != null) tfPeriod.setText(lastPeriodText);
			else if (textfield == tfStartPoint && lastStartPointText != null) tfStartPoint.setText(lastStartPointText);
			else if (textfield == tfSpeed && lastSpeedText != null) tfSpeed.setText(lastSpeedText);
			else { e.printStackTrace(); return 0; }
			return Double.NaN;
		}
	}
	
	private void updateEndPoint() {
		double startSeconds = parseTimeField(tfStartPoint);
		double speedSeconds = parseTimeField(tfSpeed);
		// NaN means a field was just restored and its listener has already recomputed, so this
		// call stops without touching totalSeconds.
		if (Double.isNaN(startSeconds) || Double.isNaN(speedSeconds)) return;
		totalSeconds = startSeconds;
		try {
			// When the measured value is shorter than the speed, every period but the last lasts
			// the speed and the last lasts the measured value; otherwise each period lasts the
			// measured value. With start 0, speed 60, measured 10 and period 3 this gives 60*2 +
			// 10 = 130 s; with measured 90 it gives 90*3 = 270 s.
			if (mainController.getMeasuredValue() < speedSeconds)
				totalSeconds += speedSeconds * (parsePeriod()-1) + mainController.getMeasuredValue();
			else
				totalSeconds += mainController.getMeasuredValue() * parsePeriod();
		} catch (NumberFormatException exception) {
			totalSeconds = 0.0;
		}
		// Rounded to whole seconds and split into hours, minutes and seconds: 3725 shows as "01 h
		// 02 min 05 s"; hours do not wrap here.
		int totalTimeSec = (int) Math.round(totalSeconds);
		lEndPoint.setText(String.format("%02d h %02d min %02d s",
				totalTimeSec/3600, totalTimeSec%3600/60, totalTimeSec%60 ));
		// totalSeconds is stored before this call, so getTotalSeconds already returns the new
		// value while it runs.
		mainController.updateTotalTime();
	}
	
	private int parsePeriod() {
		try {
			// Empty or non-integer period text counts as one period.
			return Integer.parseInt(tfPeriod.getText());
		} catch (NumberFormatException exception) {
			return 1;
		}
	}
	
	// getter *****************************************************************************************************************************
	
	public final double getTotalSeconds() {
		return totalSeconds;
	}
}
