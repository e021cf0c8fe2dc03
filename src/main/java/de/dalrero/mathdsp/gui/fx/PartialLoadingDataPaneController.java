/*
 * Lets the user pick a start and end time, as HH:mm:ss text, inside a measurement whose length
 * comes from its point count and frame rate. setupLoadingRange must run after FXML injection,
 * because it fills the labels, sets default times and attaches the listeners. Those listeners call
 * adjustTimeRange to keep the two fields consistent. The show-data click turns both times into
 * point offsets, stores them for the getters and disposes the dialog passed to setupLoadingRange.
 */
package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.util.converter.DateTimeStringConverter;

import javax.swing.JDialog;

public class PartialLoadingDataPaneController extends AnchorPane implements Initializable {
	private JDialog dialog;
	
	private String timePattern = "HH:mm:ss";
	private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timePattern);
	private SimpleDateFormat dateFormat = new SimpleDateFormat(timePattern);
	
	/**
	 * Both stay -1 until setupLoadingRange runs with a positive frame rate and point count.
	 */
	private int maxSeconds = -1;
	private int totalSeconds = -1;
	
	private String dialogParent = null;
	
	/**
	 * Hold the chosen range multiplied by the frame rate, and stay -1 until the show-data click
	 * passes its check.
	 */
	private int selectedStartSeconds = -1;
	private int selectedEndSeconds = -1;
	
	private int frameRate = -1;
	
	//FXML Components
	@FXML private Label lInfo, lTotalTime;
	@FXML TextField tfEnd, tfStartTime;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		try {
			// Each field parses and formats through the shared HH:mm:ss SimpleDateFormat and
			// starts at midnight.
			tfStartTime.setTextFormatter(new TextFormatter<>(new DateTimeStringConverter(dateFormat), dateFormat.parse("00:00:00")));
			tfEnd.setTextFormatter(new TextFormatter<>(new DateTimeStringConverter(dateFormat), dateFormat.parse("00:00:00")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public final void setupLoadingRange(int frameRate, long countMeasurementPointsOfOneChannel, JDialog dialog) {		
		// Non-positive input returns before any state, label or listener is set, so the fields
		// keep their FXML defaults.
		if (frameRate <= 0 ||
			countMeasurementPointsOfOneChannel <= 0) 
			return;
		
		this.frameRate = frameRate;
		
		this.dialog = dialog;
		
		//Determine the total seconds of the measurement and return them in a human-readable format.
		totalSeconds = (int) (countMeasurementPointsOfOneChannel / frameRate);
		
		int[] tmp;
		
		// splitSeconds returns {hours, minutes, seconds}; 7384 s gives {2, 3, 4}.
		int hours = (tmp = splitSeconds(totalSeconds))[0];
		int min = tmp[1];
		int seconds = tmp[2];
		
		//Determine the maximum range of seconds between start and end
		maxSeconds = MeaDevice.getMaxPresetRate() / frameRate;

		int maxHours = (tmp = splitSeconds(maxSeconds))[0];
		int maxMin = tmp[1];
		int maxSec = tmp[2];

		String info = "The dataset has data from a measurement of ";
		
		if (hours > 0) {
			info += hours + "h ";
		}
		
		// Minutes are printed whenever hours are, so 3600 s reads "1h 0min 0s.".
		if (hours > 0 || 
			(hours == 0 && min > 0)) {
			info += min + "min ";
		}
		
		info += seconds + "s.";
		
		lInfo.setText(info);

		// The time is formatted directly, so a measurement of a day or more is shown as well.
		lTotalTime.setText(String.format("%02d:%02d:%02d", hours, min, seconds));
		
		// The end defaults to the shorter of the allowed span and the whole measurement; with a 60
		// s span and 45 s of data it shows 00:00:45.
		tmp = splitSeconds(Math.min(maxSeconds, totalSeconds));
		tfEnd.setText(String.format("%02d:%02d:%02d", tmp[0], tmp[1], tmp[2]));

		//Apply when the field loses focus or enter is pressed.
		tfEnd.focusedProperty().addListener(new ChangeListener<Boolean>(){

			@Override
			public void changed(ObservableValue arg0, Boolean arg1, Boolean arg2) {
				// arg2 is the new focus state, so the range is adjusted only when the field loses
				// focus.
				if (!arg2)
					adjustTimeRange(tfEnd);
			}
			
		});
		
		tfEnd.setOnAction(event -> adjustTimeRange(tfEnd));
		
		tfStartTime.focusedProperty().addListener(new ChangeListener<Boolean>(){

			@Override
			public void changed(ObservableValue arg0, Boolean arg1, Boolean arg2) {
				if (!arg2)
					adjustTimeRange(tfStartTime);
			}
			
		});
		
		tfStartTime.setOnAction(event -> adjustTimeRange(tfStartTime));
	}

	@FXML
	void bShowDataOnMouseClicked(MouseEvent event) {
		int startTotalSec = parseTimeToSeconds(tfStartTime);
		int endTotalSec = parseTimeToSeconds(tfEnd);
		
		int diff = endTotalSec - startTotalSec;
		
		// A span longer than maxSeconds shows an alert and keeps the dialog open so the user can
		// correct it.
		if (diff > maxSeconds) {
			FxUtils.showInfoAlert("Your selected time difference is bigger than " + maxSeconds + "s.", "Error", dialogParent);

			return;
		}
				
		// Multiplying by the frame rate turns seconds into point offsets; 10 s at 100 frames per
		// second gives 1000.
		selectedStartSeconds = startTotalSec * frameRate;
		selectedEndSeconds = endTotalSec * frameRate;
		
		dialog.dispose();
	}
	
	private static int[] splitSeconds(int sec) {
		// Zero or negative input yields 00:00:00.
		if (sec <= 0) return new int[] {0, 0, 0};
		
		int tmp = sec;
		int maxHours = 0;
		int maxMin = 0;
		int maxSec = 0;
		
		if (tmp >= 3600) {
			maxHours = tmp / 3600;
			
			tmp -= maxHours * 3600;
		}
		
		if (tmp >= 60) {
			maxMin = tmp / 60;
			
			tmp -= maxMin * 60;
		}
		
		maxSec = tmp;

		return new int[] {maxHours, maxMin, maxSec};
	}
	
	private static int parseTimeToSeconds(TextField tf) {
		// Text without three colon-separated integers makes the indexing or Integer.parseInt
		// throw.
		String[] tmp = tf.getText().split(":");
		
		int hours = Integer.parseInt(tmp[0]);
		int min = Integer.parseInt(tmp[1]);
		int seconds = Integer.parseInt(tmp[2]);
		
		return seconds + (min * 60) + (hours * 60 * 60);
	}

	final void adjustTimeRange(TextField tf) {
		int startSec = parseTimeToSeconds(tfStartTime);
		int endTotalSec = parseTimeToSeconds(tfEnd);
		
		int[] tmp;
		
		if (tf.equals(tfEnd)) {
			//End time was changed
			if (endTotalSec < startSec) {
				int newStartSec; 

				// An end moved before the start pulls the start back by the allowed span, never
				// below zero; with a 60 s span and an end of 100 s, the start becomes 40 s.
				if (endTotalSec >= maxSeconds) 
					newStartSec = endTotalSec - maxSeconds;
				else newStartSec = 0;
				
				tmp = splitSeconds(newStartSec);
				
				tfStartTime.setText(LocalTime.of(tmp[0], tmp[1], tmp[2]).format(timeFormatter));
			} else if (endTotalSec > totalSeconds) {				
				tmp = splitSeconds(totalSeconds);

				tfEnd.setText(LocalTime.of(tmp[0], tmp[1], tmp[2]).format(timeFormatter));
			}
		} else if (tf.equals(tfStartTime)) {
			//Start time was changed
			if (endTotalSec < startSec &&
				startSec <= totalSeconds) {
				//The start time was changed to a start time past the current end point, adjust end point forward, if possible.
				int newEndSec;
				
				// A start moved past the end pushes the end forward by the allowed span, capped at
				// the total; with start 50, span 60 and total 80, the end becomes 80.
				if (startSec + maxSeconds <= totalSeconds) {
					newEndSec = startSec + maxSeconds;
					
					tmp = splitSeconds(newEndSec);
				} else {
					//If the selected range exceeds the supported time frame, set time again to the most recent.
					tmp = splitSeconds(totalSeconds);
				}
				
				tfEnd.setText(String.format("%02d:%02d:%02d", tmp[0], tmp[1], tmp[2]));
			} else if (startSec > totalSeconds) {
				// A start past the measurement is reset to the allowed span before the end; a
				// non-positive result becomes 00:00:00.
				tmp = splitSeconds(endTotalSec - maxSeconds);
				
				tfStartTime.setText(LocalTime.of(tmp[0], tmp[1], tmp[2]).format(timeFormatter));
			}
		}
	}
	
	public final int getSelectedStartSeconds() {return selectedStartSeconds;}
	public final int getSelectedEndSeconds() {return selectedEndSeconds;}
}
