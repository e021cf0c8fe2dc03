/*
 * Shows one queue of measurements, loaded from an FXML layout, with a spinner for the measurement
 * count and a spinner for the interval in minutes. It keeps the queue's MeasurementPane list and
 * sums their times into measurementsTime. From that sum and the two editors it computes the
 * queue's total time in seconds, shows it and reports to the controller. adjustValues clamps the
 * count and interval with stricter rules for queue number 1 than for later queues. setQueueNumber
 * changes the interval spinner's lower bound to match those rules.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.gui.fx.listener.IntRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.utility.Observable2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Class implementing a queue pane extending a BorderPane. The QueuePane includes two Spinners to set the
 * number of measurements in this queue and the time interval between measurements, and keeps the measurements included in the queue.
 */
public class QueuePane extends BorderPane {

	/**
	 * Position i holds the measurement numbered i+1; addMeasurement and removeMeasurement keep
	 * this numbering.
	 */
	private ArrayList<MeasurementPane>						measurementPanes	= new ArrayList<>();
	/**
	 * Sum of getTotalTime over all panes, in the same seconds unit as the interval, recomputed by
	 * updateMeasurementsTime.
	 */
	private double											measurementsTime	= 0;
	/**
	 * Total queue time in seconds as last computed by updateTotalTime; 0 when an editor text does
	 * not parse as an integer.
	 */
	private double											totalTime			= 0;
	/**
	 * Value 1 switches adjustValues and setQueueNumber to the first-queue rules.
	 */
	private int												queueNumber;
	private boolean											selected			= false;
	private MeasurementWindowMimetasController				controller;
	private SimpleDateFormat								timeFormat			= new SimpleDateFormat("mm");

	private int												maxMeasurements		= 1000;
	/**
	 * Upper bound of the interval spinner, in minutes.
	 */
	private int												maxTimeInterval		= 10 * 1000;
	private int												spareCounter		= 0;
	private int												defaultInterval		= 10; // in minutes
	/**
	 * Lower bound of the interval spinner in minutes: 0 for queue 1 and defaultInterval for later
	 * queues once setQueueNumber has run; it is 0 while the constructor runs.
	 */
	private int												minTimeInterval		= 0;
	/**
	 * Kept in a field so setQueueNumber can change its range after construction.
	 */
	private NumberFieldFormatter 							timeIntervalValidator = null;
					
	@FXML
	private Pane											pColoredForSelection;

	@FXML
	private BorderPane										bpQueuePane;

	@FXML
	private Label											lQueueNumber;

	@FXML
	private Label											lTotalTime;

	@FXML
	private Spinner<Integer>								spNumberMeasurements;

	@FXML
	private Spinner<Integer>								spTimeInterval;

	private SpinnerValueFactory<Integer>					measurementCountFactory;
	private SpinnerValueFactory<Integer>					timeIntervalFactory;
		
	@FXML
	private StackPane										bDeleteQueue;

	@FXML
	void bDeleteQueueClick(MouseEvent event) {
		
		// Removal is left to the controller, which owns the list of queues.
		controller.removeQueue(this);
	}

	// getter and setter methods for spinners
	public final int getNumberMeasurements() {
		// Reads the spinner's committed value, not the editor text, and falls back to 1.
		try {
			return spNumberMeasurements.getValue();
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	public final void setNumberMeasurements(int measurementCount) {
		this.measurementCountFactory.setValue(measurementCount);
	}

	public final double getTimeIntervalSeconds() {
		try {
			// Uses the editor text, so an uncommitted typed value counts, and falls back to 0.
			return readTimeIntervalSeconds();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public final void setTimeIntervalSeconds(double timeIntervalSeconds) {
		// Converts seconds to whole minutes by truncation, e.g. 630 s becomes 10 min.
		timeIntervalFactory.setValue((int) (timeIntervalSeconds / 60));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public QueuePane(final MeasurementWindowMimetasController controller, final int queueNumber) {
		// set controller and load fxml file
		this.controller = controller;
		try {
			// Loading with this object as root and controller injects the @FXML fields, which the
			// next lines need.
			final FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/mimetas/QueuePane.fxml"));
			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);
			fxmlLoader.load();
			// Count spinner range is 1 to maxMeasurements.
			this.measurementCountFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, maxMeasurements);
			spNumberMeasurements.setValueFactory(this.measurementCountFactory);
		
			// timeIntervalFactory is still null here, so the spinner starts at minTimeInterval.
			updateTimeIntervalSpinner();
			
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}

		this.queueNumber = queueNumber;
		
			
		// add mouse listener for selection of pane
		this.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			if (!this.selected) {
				controller.selectQueue(((QueuePane) event.getSource()));
				controller.refreshQueues();
			}
		});
		// Holds the last accepted editor text so the focus-loss listener can pass old and current
		// text to IntRangeFilter and then remember the new text.
		Observable2<String> prevSpNumberMeasurementsText = new Observable2<String>(spNumberMeasurements.getEditor().getText());
		spNumberMeasurements.getEditor().focusedProperty().addListener((obs, old, now) -> {	
			if (!now) {
				IntRangeFilter rangeFilter = new IntRangeFilter(spNumberMeasurements.getEditor(), 1, Integer.MAX_VALUE);
				rangeFilter.applyInput(prevSpNumberMeasurementsText.get2(), spNumberMeasurements.getEditor().textProperty().getValue());
				prevSpNumberMeasurementsText.set2(spNumberMeasurements.getEditor().textProperty().getValue());
				adjustValues();			
			}
		});
		// Recomputes on every keystroke, before the spinner commits the value.
		spNumberMeasurements.getEditor().textProperty().addListener((observable, oldValue, newValue)-> {
			updateTotalTime();
		});
		
		spNumberMeasurements.focusedProperty().addListener(new NumberFieldFormatter(spNumberMeasurements.getEditor(), 1, 1, 10*1000));
		// add a text listener to the timeInterval spinner that updates the total time if a new value is entered
		this.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		spTimeInterval.getEditor().textProperty().addListener((obs, old, now) -> {
			updateTotalTime();
		});
	
		// On focus loss the values are adjusted first; on focus gain or loss, characters other
		// than digits and colons are then removed from the editor.
		spTimeInterval.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
			if(!newValue)
				adjustValues();
			final String s;
			if (!(s = this.spTimeInterval.getEditor().getText().replaceAll("[^\\d:]", "")).equals(this.spTimeInterval.getEditor().getText())) {
    			this.spTimeInterval.getEditor().setText(this.spTimeInterval.getEditor().getText().replaceAll("[^\\d:]", ""));
    			return;
    		}
		});
		this.timeIntervalValidator = new NumberFieldFormatter(spTimeInterval.getEditor(), minTimeInterval, minTimeInterval, 10*1000);
		spTimeInterval.focusedProperty().addListener(timeIntervalValidator);
		
		updateTotalTime();
	}

	/**
	 * Rebuilds the factory so a changed minTimeInterval takes effect. The current value is kept
	 * only if it is above the new minimum, e.g. minimum 10 with current 5 gives 10, and current 30
	 * stays 30.
	 */
	private void updateTimeIntervalSpinner() {
		int value = minTimeInterval;
		if(this.timeIntervalFactory != null  &&  this.timeIntervalFactory.getValue() != null  &&  this.timeIntervalFactory.getValue() > minTimeInterval)
			value = this.timeIntervalFactory.getValue();

		this.timeIntervalFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(minTimeInterval, maxTimeInterval);
		this.spTimeInterval.setValueFactory(this.timeIntervalFactory);

		this.timeIntervalFactory.setValue(value);
	}
	
	// listener for spinners
	@FXML
	void spNumberMeasurementsOnKeyPressed(KeyEvent ke) {

		// Moving focus to the label makes the editor lose focus, which fires its focus listener.
		if (ke.getCode().equals(KeyCode.ENTER)) {
			this.lTotalTime.requestFocus();
		}
		adjustValues();
	}

	@FXML
	void spTimeIntervalOnKeyPressed(KeyEvent ke) {

		if (ke.getCode().equals(KeyCode.ENTER)) {
			this.lTotalTime.requestFocus();
		}
		adjustValues();
	}

	/***************
	 * adjust method
	 **************/
	public final void focusTotalTime() {
		
		this.lTotalTime.requestFocus();
	}
	


	/**
	 * All comparisons are in seconds. For queue 1 with an interval under 10 min, the count is
	 * capped at 20 and then lowered until (n-1)*interval is at most one hour. With 300 s and 20
	 * measurements, 19*300=5700, so n drops to 13 (12*300=3600). Later queues get an interval of
	 * at least 10 min. Every queue's interval is raised to at least measurementsTime + 60, except
	 * that queue 1 may keep an interval of 0.
	 */
	public final void adjustValues() {

		if (this.queueNumber == 1  &&  this.readTimeIntervalSeconds() < 10 * 60) {
			if (this.spNumberMeasurements.getValue() > 20)
				this.measurementCountFactory.setValue(20);
			if ((this.measurementCountFactory.getValue() - 1) * this.readTimeIntervalSeconds() > 60 * 60) {
				int numberMeas = this.measurementCountFactory.getValue();
				// Terminates because the product shrinks with n; with a 0 interval the loop never
				// runs.
				while ((numberMeas - 1) * this.readTimeIntervalSeconds() > 60 * 60)
					numberMeas--;
				measurementCountFactory.setValue(numberMeas);
			}
		}

		if (this.queueNumber != 1  &&  this.readTimeIntervalSeconds() < 10 * 60)
			this.setTimeIntervalSeconds(10 * 60);

		if (this.queueNumber == 1  &&  this.getTimeIntervalSeconds() != 0  &&  this.getTimeIntervalSeconds() < measurementsTime + 60)
			this.setTimeIntervalSeconds(measurementsTime + 60);

		if (this.queueNumber != 1  &&  this.getTimeIntervalSeconds() < measurementsTime + 60)
			this.setTimeIntervalSeconds(measurementsTime + 60);

		updateTotalTime();
	}

	/**
	 * Label text is set through Platform.runLater, so this may be called off the FX thread.
	 */
	public final void updateTotalTime() {
		int totalTimeSec;
		Platform.runLater(() -> {lQueueNumber.setText(String.valueOf(queueNumber));});
		try {
			final double timeIntervalInSevc = readTimeIntervalSeconds();
			final int numberMeasurements = Integer.parseInt(spNumberMeasurements.getEditor().getText());
			// When the measurements fit into one interval, the queue spans n-1 intervals plus one
			// last run, e.g. 600 s, n=3 and 120 s gives 1320 s. Otherwise the runs are back to
			// back, n*measurementsTime.
			if (this.measurementsTime < timeIntervalInSevc) {
				this.totalTime = (timeIntervalInSevc * (numberMeasurements - 1)) + this.measurementsTime;
			} else {
				this.totalTime = this.measurementsTime * numberMeasurements;
			}
		} catch (NumberFormatException e) {
			this.totalTime = 0;
		}
		totalTimeSec = (int) Math.round(this.totalTime);
		Platform.runLater(() -> {
			// From one hour up, hours and minutes are shown, e.g. 3725 s shows "01 h 02 min";
			// below that, minutes and seconds.
			if (totalTimeSec / 3600 > 0)
				lTotalTime.setText(String.format("%02d h %02d min", totalTimeSec / 3600, (totalTimeSec % 3600) / 60));
			else
				lTotalTime.setText(String.format("%02d min %02d sec", (totalTimeSec % 3600) / 60, totalTimeSec % 60));
			});
		controller.updateTotalTime();
	}

	/**
	 * Editor text is whole minutes times 60. Null editor or text, and non-integer text such as one
	 * containing a colon, give 0.
	 */
	private double readTimeIntervalSeconds() {
		int i;
		if (this.spTimeInterval == null || this.spTimeInterval.getEditor() == null || this.spTimeInterval.getEditor().getText() == null)
			return 0;
		try {
			return i = (Integer.parseInt(this.spTimeInterval.getEditor().getText()) * 60);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public final ArrayList<MeasurementPane> getMeasurements() {
		
		return measurementPanes;
	}

	public final void addMeasurement(final MeasurementPane measurement) {
		// set measurement number correspond to list position and add measurement to list
		if (measurement != null) {
			// The number is assigned before adding, so it equals the new list size.
			measurement.setMeasurementNumber(measurementPanes.size() + 1);
			measurementPanes.add(measurement);
		}
		// Runs even for null input, which still triggers a controller refresh.
		updateMeasurementsTime();
	}
	
	/**
	 * Remove MeasurementPane from measurementPanes List and renumber remaining meaurements.
	 * @param measurement MeasurementPane to be removed. 
	 */
	public final void removeMeasurement( final MeasurementPane measurement){
		
		if( measurement != null && measurementPanes.contains(measurement)){
						
			measurementPanes.remove(measurement);
			
			// Renumbers from 1 so numbers stay contiguous after a removal from the middle.
			for(int i = 1; i <= measurementPanes.size(); i++){
				measurementPanes.get(i-1).setMeasurementNumber(i);
			}
		}
		updateMeasurementsTime();
	}
	
	public final void setQueueNumber(final int queueNumber) {
		this.queueNumber = queueNumber;
		
		// Acts only when the queue moves into or out of the first position. The minimum becomes
		// defaultInterval for queues above 1 and 0 for queue 1, and the spinner and validator are
		// updated to it. A number below 1 changes nothing here.
		if((this.queueNumber > 1 && this.minTimeInterval != this.defaultInterval) || (this.queueNumber == 1 && this.minTimeInterval != 0)) {
			if(this.queueNumber > 1 && this.minTimeInterval != this.defaultInterval) 
				this.minTimeInterval = this.defaultInterval;
			else
				this.minTimeInterval = 0;
			updateTimeIntervalSpinner();
			this.timeIntervalValidator.setRange(this.minTimeInterval, this.minTimeInterval, this.maxTimeInterval);
		}
				
		updateTotalTime();
	}

	/**
	 * Change selected value and appearance of QueuePane.
	 * @param selected selection state.
	 */
	public final void setSelected( final boolean selected ){
		
		this.selected = selected;
		
		if(this.selected){
			// The ids serve as stylesheet selectors; the colored strip is hidden (width 0) while
			// selected and 10 wide otherwise.
			bpQueuePane.setId("selectedQueue");
			pColoredForSelection.setPrefWidth(0);
		} else {
			bpQueuePane.setId("bpQueuePane");
			pColoredForSelection.setPrefWidth(10);
		}
	}
	
	public final void updateMeasurementsTime(){
		
		measurementsTime = 0;
		
		for(MeasurementPane measurementPane : measurementPanes)
			measurementsTime = measurementsTime + measurementPane.getTotalTime();
		
		// Only the controller is notified; totalTime is not recomputed here.
		controller.refreshQueues();
	}
	
	public final double getTotalTime(){
		
		return totalTime;
	}
	
	public final double getMeasurementsTime(){
		
		
		
		return measurementsTime;
	}
	
	/**
	 * Set bDeleteQueue StackPane visibility.
	 * @param b visibility of the delete button
	 */
	public final void setDeleteQueueVisible(final boolean b) {
		
		this.bDeleteQueue.setVisible(b);
	}
}
