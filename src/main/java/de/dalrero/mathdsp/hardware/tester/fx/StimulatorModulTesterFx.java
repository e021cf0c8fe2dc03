/*
 * Backs an FXML view for driving a stimulator module on a connected device. Rows in the table are
 * signal segments (start value, target value, duration, sync point) that can be edited and sent to
 * the device, or read back from it. Other buttons send single commands or set and read the repeat
 * count and the start and stop delays. Each read clears a value in the shared StimulatorState,
 * sends a request through the tester, then polls the state until the answer arrives. attachTester
 * must run before any button handler, because tester and stimulatorModul stay null until then.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.listener.IntRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.hardware.PolyPotDevice;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;
import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.DoubleEditCell;
import de.dalrero.mathdsp.utility.fx.IntegerEditCell;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DataOutputPanel;

import java.net.URL;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class StimulatorModulTesterFx implements Initializable{

	private DeviceTesterFx tester;
	/**
	 * Shared response store filled from the device. The read handlers clear a value here, then
	 * wait for it to change.
	 */
	private StimulatorState stimulatorModul;
	private static int counter = 0;
	/**
	 * Upper limit handed to the filters and formatters of both delay fields.
	 */
	private static int maxDelay = 65535;
	
	
	@FXML private AnchorPane apBackground;
    @FXML private Button bAddLineSignalSettings;
    @FXML private Button bRemoveLineSignalSettings;
    @FXML private Button bSetSignalSettings;
    @FXML private Button bGetSignalSettings;
    @FXML private Button bSetConfigReady;
    @FXML private Button bSetStart;
    @FXML private Button bSetClearCalculation;
    @FXML private Button bSetRepeatCount;
    @FXML private Button bGetRepeatCount;
    @FXML private Button bSetStartDelay;
    @FXML private Button bGetStartDelay;
    @FXML private Button bSetStopDelay;
    @FXML private Button bGetStopDelay;
    @FXML private Button bSetResetConfiguration;
    @FXML private TableView<SignalSettingsSetStimulatorModul> tvSignalSettings;
    @FXML private TableColumn<SignalSettingsSetStimulatorModul, Double> tcStartValue;
    @FXML private TableColumn<SignalSettingsSetStimulatorModul, Double> tcTargetValue;
    @FXML private TableColumn<SignalSettingsSetStimulatorModul, Integer> tcDuration;
    @FXML private TableColumn<SignalSettingsSetStimulatorModul, Boolean> tcSyncPoint;
    @FXML private TextField tfRepeatCount;
    @FXML private TextField tfStartDelay;
    @FXML private TextField tfStopDelay;
    @FXML private AnchorPane apOutput;
    private DataOutputPanel selectionPanel;

	
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		apBackground.getStyleClass().add("pane");
		
		bAddLineSignalSettings.getStyleClass().add("button_with_border");
		bRemoveLineSignalSettings.getStyleClass().add("button_with_border");
		bSetSignalSettings.getStyleClass().add("button_with_border");
		bGetRepeatCount.getStyleClass().add("button_with_border");
		bGetSignalSettings.getStyleClass().add("button_with_border");
		bGetStartDelay.getStyleClass().add("button_with_border");
		bGetStopDelay.getStyleClass().add("button_with_border");
		bSetClearCalculation.getStyleClass().add("button_with_border");
		bSetConfigReady.getStyleClass().add("button_with_border");
		bSetRepeatCount.getStyleClass().add("button_with_border");
		bSetResetConfiguration.getStyleClass().add("button_with_border");
		bSetStart.getStyleClass().add("button_with_border");
		bSetStartDelay.getStyleClass().add("button_with_border");
		bSetStopDelay.getStyleClass().add("button_with_border");
		
		tvSignalSettings.getStyleClass().add("table-view-BlackText");
		
		
		
		// One factory serves both double columns, and each call makes a new cell.
		Callback<TableColumn<SignalSettingsSetStimulatorModul, Double>,
    	TableCell<SignalSettingsSetStimulatorModul, Double>> doubleCellFactory = (TableColumn<SignalSettingsSetStimulatorModul, Double> p) -> {
    		return new DoubleEditCell(1.0, -Double.MAX_VALUE, Double.MAX_VALUE);
		};
		
		Callback<TableColumn<SignalSettingsSetStimulatorModul, Integer>,
    	TableCell<SignalSettingsSetStimulatorModul, Integer>> integerCellFactory = (TableColumn<SignalSettingsSetStimulatorModul, Integer> p) -> {
    		return new IntegerEditCell(1, 0, Integer.MAX_VALUE);
		};
		
		
		
		
		tcDuration.setCellValueFactory(new PropertyValueFactory<SignalSettingsSetStimulatorModul, Integer>("duration"));
		tcDuration.setCellFactory(integerCellFactory);
		// Writes the committed value into the row object at the edited row index, so a later set
		// reads the edited duration.
		tcDuration.setOnEditCommit(new EventHandler<CellEditEvent<SignalSettingsSetStimulatorModul, Integer>>() {
			@Override
			public void handle(CellEditEvent<SignalSettingsSetStimulatorModul, Integer> event) {
				SignalSettingsSetStimulatorModul tv = event.getTableView().getItems().get(event.getTablePosition().getRow());
				tv.setDuration(event.getNewValue());
			}
		});
		
		tcStartValue.setCellValueFactory(new PropertyValueFactory<SignalSettingsSetStimulatorModul, Double>("startValue"));
		tcStartValue.setCellFactory(doubleCellFactory);
		tcStartValue.setOnEditCommit(new EventHandler<CellEditEvent<SignalSettingsSetStimulatorModul, Double>>() {
			@Override
			public void handle(CellEditEvent<SignalSettingsSetStimulatorModul, Double> event) {
				SignalSettingsSetStimulatorModul tv = event.getTableView().getItems().get(event.getTablePosition().getRow());
				tv.setStartValue(event.getNewValue());
			}
		});
		
		// A new property is made per call, seeded from the row. Its listener copies checkbox
		// toggles back into the row object.
		tcSyncPoint.setCellValueFactory(new Callback<CellDataFeatures<SignalSettingsSetStimulatorModul, Boolean>, ObservableValue<Boolean>>() {
			@Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<SignalSettingsSetStimulatorModul, Boolean> param) {
				SignalSettingsSetStimulatorModul value = param.getValue();
				SimpleBooleanProperty supl = new SimpleBooleanProperty(value.getSyncPoint());
				supl.addListener(new ChangeListener<Boolean>() {
					@Override public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						value.setSyncPoint(newValue);
					}
				});
				return supl;
			}
		});
		tcSyncPoint.setCellFactory(new Callback<TableColumn<SignalSettingsSetStimulatorModul, Boolean>, TableCell<SignalSettingsSetStimulatorModul, Boolean>>() {
			@Override public TableCell<SignalSettingsSetStimulatorModul, Boolean> call(TableColumn<SignalSettingsSetStimulatorModul, Boolean> p) {
				CheckBoxTableCell<SignalSettingsSetStimulatorModul, Boolean> cell = new CheckBoxTableCell<SignalSettingsSetStimulatorModul, Boolean>();
				cell.setAlignment(Pos.CENTER);
				return cell;
			}
		});
		
		tcTargetValue.setCellValueFactory(new PropertyValueFactory<SignalSettingsSetStimulatorModul, Double>("targetValue"));
		tcTargetValue.setCellFactory(doubleCellFactory);
		tcTargetValue.setOnEditCommit(new EventHandler<CellEditEvent<SignalSettingsSetStimulatorModul, Double>>() {
			@Override
			public void handle(CellEditEvent<SignalSettingsSetStimulatorModul, Double> event) {
				SignalSettingsSetStimulatorModul tv = event.getTableView().getItems().get(event.getTablePosition().getRow());
				tv.setTargetValue(event.getNewValue());
			}
		});
		
		
		// Four sample segments shown before anything is read from the device, in constructor order
		// start, target, duration, sync point.
		tvSignalSettings.getItems().add(new SignalSettingsSetStimulatorModul(0.0, 10.0, 3000, false));
		tvSignalSettings.getItems().add(new SignalSettingsSetStimulatorModul(0.0, 0.0, 3000, false));
		tvSignalSettings.getItems().add(new SignalSettingsSetStimulatorModul(-18.0, 12.0, 2000, false));
		tvSignalSettings.getItems().add(new SignalSettingsSetStimulatorModul(0.0, -5.0, 2000, true));
		
		// Each field gets a text filter bound to its range and a formatter driven by focus
		// changes. The repeat count's upper bound is Integer.MAX_VALUE, while the delays use
		// maxDelay.
		tfRepeatCount.textProperty().addListener(new IntRangeFilter(tfRepeatCount, 0, Integer.MAX_VALUE));
        tfRepeatCount.focusedProperty().addListener(new NumberFieldFormatter(tfRepeatCount, 1, 0, Integer.MAX_VALUE));
        
        tfStartDelay.textProperty().addListener(new IntRangeFilter(tfStartDelay, 0, maxDelay));
        tfStartDelay.focusedProperty().addListener(new NumberFieldFormatter(tfStartDelay, 0, 0, maxDelay));
        
        tfStopDelay.textProperty().addListener(new IntRangeFilter(tfStopDelay, 0, maxDelay));
        tfStopDelay.focusedProperty().addListener(new NumberFieldFormatter(tfStopDelay, 0, 0, maxDelay));
        
        // Fields start at "0", so the set handlers can parse them before the user types anything.
        tfRepeatCount.setText(Integer.toString(0));
        tfStartDelay.setText(Integer.toString(0));
        tfStopDelay.setText(Integer.toString(0));
	}

	/**
	 * Clearing apOutput first means a repeated attach replaces the old output panel instead of
	 * adding a second one. The panel is anchored left and right so it spans the pane's width.
	 */
	public final void attachTester(DeviceTesterFx tester) {
		this.tester = tester;
		apOutput.getChildren().clear();
		selectionPanel = new DataOutputPanel(tester);
		AnchorPane.setLeftAnchor(selectionPanel, 0.0);
		AnchorPane.setRightAnchor(selectionPanel, 0.0);
		apOutput.getChildren().add(selectionPanel);
		
		// The device must be a PolyPotDevice; any other device type fails the cast.
		this.stimulatorModul = ((PolyPotDevice)tester.getDevice()).getStimulatorModule();
	}
	
	
	@FXML
    void bAddLineSignalSettingsOnMouseClicked(MouseEvent event) {
		
		// A new row starts at start 1.0, target 0.0, duration 1000, with sync set.
		this.tvSignalSettings.getItems().add(new SignalSettingsSetStimulatorModul(1.0, 0.0, 1000, true));
    }

    @FXML
    void bRemoveLineSignalSettingsOnMouseClicked(MouseEvent event) {
    	
    	// With no selection the selected item is null and the remove leaves the list unchanged.
    	SignalSettingsSetStimulatorModul supl = this.tvSignalSettings.getSelectionModel().getSelectedItem();
		this.tvSignalSettings.getItems().remove(supl);
    }
    
    
    @FXML
    void bGetRepeatCountOnMouseClicked(MouseEvent event) {
        
        // Clears the stored value, which the loop below treats as -1 until a new answer arrives.
        this.stimulatorModul.clearRepeatCount();
        
        // Frames built in this class use newFrame(196, n), with the command code at index 2 and
        // any payload from index 3.
        int[] frame = MathDspUtils.newFrame(196, 1);
        frame[2] = 134;
        this.tester.send(frame);
        
        int cycles = 100;
        
        // Polls up to 100 times, 100 ms apart, so about 10 s. Because cycles is post-decremented,
        // an answer that never comes leaves it at -1, and an answer found only after the last
        // sleep leaves it at 0. Both cases take the timeout branch.
        while (this.stimulatorModul.getRepeatCount() == -1 && cycles-- > 0) {
			MathDspUtils.sleepMillis(100);
		} 
        
        if(cycles <= 0) {
        	this.showAlert("Timeout for get repeat count.", "Error");
			return;
		}
        
        this.tfRepeatCount.setText(Integer.toString(this.stimulatorModul.getRepeatCount()));
    }

    @FXML
    void bGetSignalSettingsOnMouseClicked(MouseEvent event) {
    	// The table is cleared before the request, so it stays empty if the count times out or is
    	// zero.
    	this.tvSignalSettings.getItems().clear();
    	
    	int cycles = 100;
    	
    	this.stimulatorModul.clearRange();
    	
    	// First asks how many segments the device holds. That count is then stored as range.
    	this.tester.send(this.stimulatorModul.buildDefaultRangeCommand());
		
		while (this.stimulatorModul.getRange() == -1 && cycles-- > 0) {
			MathDspUtils.sleepMillis(100);
		} 
		
		if(cycles <= 0) {
			this.showAlert("Timeout for signal settings number.", "Error");
			return;
		}
		
		if (this.stimulatorModul.getRange() == 0) {
			this.showAlert("No signal settings available - signal settings number = 0.", "Information");
			return;
		}
		
    	// Segments are requested by index from 1 up to the count. A segment that times out or is
    	// too short raises an alert and is skipped, and the loop goes on with the next one.
    	for (int i = 1; i <= this.stimulatorModul.getRange(); i++) {
			
    		this.stimulatorModul.clearSignalSettings();
			
			this.tester.send(StimulatorState.buildRangeCommand(i));
			
			cycles = 100;
			// The same 100 × 100 ms wait as above, restarted for each segment.
			while (this.stimulatorModul.getSignalSettings() == null && cycles-- > 0) {
				MathDspUtils.sleepMillis(100);
			}
			
			if(cycles <= 0) {
				this.showAlert("Timeout for get signal settings number " + i + ".", "Error");
				continue;
			}
			
			final var settings = this.stimulatorModul.getSignalSettings();
			
			// Indices 1 to 4 are read below, so at least five values are needed.
			if (settings == null || settings.length <= 4) {
				this.showAlert("Not enough data for adding line in signal settings table: " + Arrays.toString(settings), "Error");
	            continue;
			}
			
			// Index 0 is not used. Indices 1 to 3 give start, target and duration, and 4 holds the
			// sync flag, where only 1 means set.
			double startValue = settings[1];
			double targetValue = settings[2];
			int duration = (int) settings[3];
			boolean syncPoint = settings[4] == 1;
			
			this.tvSignalSettings.getItems().add(new SignalSettingsSetStimulatorModul(startValue, targetValue, duration, syncPoint));
		}
    }

    @FXML
    void bGetStartDelayOnMouseClicked(MouseEvent event) {
    	this.readDelay(true);
    }
    
    /**
     * Shared by the start and stop read buttons. The flag picks the request command and the field
     * that receives the answer. Both cases clear and poll getStartDelay.
     */
    private void readDelay(final boolean start) {
    	
    	int cycles = 100;
    	this.stimulatorModul.clearStartDelay();
		this.tester.send(StimulatorState.buildStartStopCommand(start));
		
		// Waits like the other reads: up to 100 polls, 100 ms apart, with -1 meaning no answer
		// yet.
		while (this.stimulatorModul.getStartDelay() == -1 && cycles-- > 0) {
			MathDspUtils.sleepMillis(100);
		} 
		
		if(cycles <= 0) {
			if(start)
				this.showAlert("Timeout for get start delay.", "Error");
			else
				this.showAlert("Timeout for get stop delay.", "Error");
				
			return;
		}
		
		if(start)
			this.tfStartDelay.setText(Integer.toString(this.stimulatorModul.getStartDelay()));
		else
			this.tfStopDelay.setText(Integer.toString(this.stimulatorModul.getStartDelay()));
    }
    
    @FXML
    void bGetStopDelayOnMouseClicked(MouseEvent event) {
    	this.readDelay(false);
    }

    @FXML
    void bSetClearCalculationOnMouseClicked(MouseEvent event) {
    	// Single-code command with a one-byte payload and no value. The read handlers send command
    	// 134 the same way.
    	int[] frame = MathDspUtils.newFrame(196, 1);
    	frame[2] = 5;
    	this.tester.send(frame);
    }

    @FXML
    void bSetConfigReadyOnMouseClicked(MouseEvent event) {
    	int[] frame = MathDspUtils.newFrame(196, 1);
    	frame[2] = 3;
    	this.tester.send(frame);
    }
    
    @FXML
    void bSetRepeatCountOnMouseClicked(MouseEvent event) {
    	
    	// An empty or non-numeric field makes parseInt throw before any frame is sent.
    	int repeatCount = Integer.parseInt(this.tfRepeatCount.getText());
    	
    	// Payload is the code plus two value bytes, high byte first. Only the low 16 bits of the
    	// count are sent, so 1000 gives 3 and 232.
    	int[] frame = MathDspUtils.newFrame(196, 3);
    	frame[2] = 6;
    	frame[3] = (repeatCount>>8)&0xFF;
    	frame[4] = repeatCount&0xFF;
    	this.tester.send(frame);
    }

    @FXML
    void bSetResetConfigurationOnMouseClicked(MouseEvent event) {
    	int[] frame = MathDspUtils.newFrame(196, 1);
    	frame[2] = 9;
    	this.tester.send(frame);
    }

    /**
     * Sends one frame per table row, in table order.
     */
    @FXML
    void bSetSignalSettingsOnMouseClicked(MouseEvent event) {
    	
    	final var settingsItems = this.tvSignalSettings.getItems();
    	
    	for (int i = 0; i < settingsItems.size(); i++) {
    		double startValue = settingsItems.get(i).getStartValue();
    		double targetValue = settingsItems.get(i).getTargetValue();
    		int duration = settingsItems.get(i).getDuration();
    		boolean syncPoint = settingsItems.get(i).getSyncPoint();
    		
    		// Values are narrowed to float and sent as their IEEE 754 single-precision bits, so
    		// extra double precision is lost.
    		int startValueInt = Float.floatToIntBits((float) startValue);
    		int targetValueInt = Float.floatToIntBits((float) targetValue);
    		
    		// The 14 payload bytes are code 2, then start and target as four bytes each, high
    		// first, then duration as four bytes, then the sync byte. For example, start 10.0 has
    		// bits 0x41200000 and is sent as 65, 32, 0, 0.
    		int[] frame = MathDspUtils.newFrame(196, 14);
    		frame[2] = 2;
    		frame[3] = (startValueInt>>>24)&0xFF;
    		frame[4] = (startValueInt>>16)&0xFF;
    		frame[5] = (startValueInt>>8)&0xFF;
    		frame[6] = startValueInt&0xFF;
    		frame[7] = (targetValueInt>>>24)&0xFF;
    		frame[8] = (targetValueInt>>16)&0xFF;
    		frame[9] = (targetValueInt>>8)&0xFF;
    		frame[10] = targetValueInt&0xFF;
    		frame[11] = (duration>>>24)&0xFF;
    		frame[12] = (duration>>16)&0xFF;
    		frame[13] = (duration>>8)&0xFF;
    		frame[14] = duration&0xFF;
    		frame[15] = syncPoint? 1 : 0;
    		this.tester.send(frame);
		}
    }

    @FXML
    void bSetStartDelayOnMouseClicked(MouseEvent event) {
    	// The boolean passed to the builder selects the start delay, while the stop handler below
    	// passes false.
    	this.tester.send(StimulatorState.buildStartDelayCommand(Integer.parseInt(this.tfStartDelay.getText()), true));
    }

    @FXML
    void bSetStartOnMouseClicked(MouseEvent event) {
    	int[] frame = MathDspUtils.newFrame(196, 1);
    	frame[2] = 4;
    	this.tester.send(frame);
    }

    @FXML
    void bSetStopDelayOnMouseClicked(MouseEvent event) {
    	this.tester.send(StimulatorState.buildStartDelayCommand(Integer.parseInt(this.tfStopDelay.getText()), false));
    }
    
    private Optional<ButtonType> showAlert(final String content, final String title) {
		// content is used as a format string with no arguments, so a percent sign in it would be
		// read as a format specifier.
		final String contentText = String.format(content);
		// The dialog is always the information type, and the title alone shows whether it reports
		// an error.
		final Alert alert = new Alert(AlertType.INFORMATION);
		alert.initModality(Modality.APPLICATION_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(contentText);
		// An owner is set only when the tester's root is already in a scene, so the dialog can
		// open before attachTester or before the view is shown.
		if ((tester != null) && (tester.getRoot() != null) && (tester.getRoot().getScene() != null)) {
			alert.initOwner(tester.getRoot().getScene().getWindow());
		}
		alert.getDialogPane().getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
		alert.getDialogPane().getStyleClass().add("dialog-pane");
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.getIcons().add(new Image(testerSW.class.getResource("icons/logoWaves.png").toString()));
		// Blocks the caller until the dialog is closed. The callers in this class ignore the
		// returned button.
		return alert.showAndWait();
	}
}
