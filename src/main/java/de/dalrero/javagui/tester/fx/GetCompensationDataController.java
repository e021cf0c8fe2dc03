/*
 * Shows and edits a measurement device's gain and offset compensation values in a JavaFX window.
 * open loads the FXML once into a shared static stage. On each opening, init reads every value
 * from the device over the static link, one request and poll per value, and sets up grids of text
 * fields for current (per TIA and range), voltage, DAC and DDS; later openings re-read the values
 * and refresh the fields. Saving parses the fields, stores them in the value arrays and sends them
 * group by group, ending with an EEPROM save command only if every send succeeded. Another button
 * exports the field texts as a tab-separated file.
 */
package de.dalrero.javagui.tester.fx;

import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.gui.CalibrationDialog;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;
import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;

public class GetCompensationDataController {
    
    /**
     * Shared by every caller: open sets gui and stage once, and the button handlers hide that same
     * stage.
     */
    static FxGui gui;
    static FxGuiStage stage;

    private PGStatDevice device;
    
    /**
     * Number of current ranges, taken from the device in init; it sizes the current arrays and the
     * range rows of the current grid.
     */
    private int rangeCount = 0;    
    /**
     * Fixed number of TIA columns; TIA index 0 maps to device option 2 and every later TIA to
     * option 3, both when reading and when sending.
     */
    private int tiaCount = 2;
  
    /**
     * Static link shared by all instances; while it is null or not ready, loading is skipped and
     * saving reports that the device is not connected.
     */
    private static CommLink communicationInterface;
    /**
     * Poll limit for readMeasurement; with 100 ms sleeps this allows about 10 s per value.
     */
    private int maxPollCount = 100;  
        
    /**
     * Indexed [tia][range]; init creates the inner lists and buildCurrentGrid fills them, and the
     * save, reset and export loops take the range count from the list of TIA 0.
     */
    private ArrayList<ArrayList<TextField>> currentGainFields = new ArrayList<ArrayList<TextField>>();
    private ArrayList<ArrayList<TextField>> currentOffsetFields = new ArrayList<ArrayList<TextField>>();
    /**
     * Voltage and DAC field lists hold one entry per grid row in row order, so index i matches
     * value index i and device range i+1.
     */
    private ArrayList<TextField> voltageGainFields = new ArrayList<TextField>();
    private ArrayList<TextField> voltageOffsetFields = new ArrayList<TextField>();
    private ArrayList<TextField> dacGainFields = new ArrayList<TextField>();
    private ArrayList<TextField> dacOffsetFields = new ArrayList<TextField>();    
    private TextField ddsGainField;
    private TextField ddsOffsetField;
    
    private ArrayList<String> voltageLabels = new ArrayList<String>();
    private ArrayList<String> dacLabels = new ArrayList<String>();
    
    /**
     * Zero-length arrays mean nothing has been read yet; the text getters check the length and
     * show emptyValue instead. loadCalibration replaces them with arrays sized for the device.
     */
    private double currentGains [][] = new double[0][];
    private double currentOffsets[][] = new double[0][];    
    private double voltageGains []= new double[0];
    private double voltageOffsets []= new double[0];    
    private double dacGains []= new double[0];
    private double dacOffsets []= new double[0];
    private double ddsGains []= new double[0];
    private double ddsOffsets []= new double[0];
    
    /**
     * Shown in every field whose value has not been loaded.
     */
    private String emptyValue = "0.0e0";
    private String numberErrorMessage = "NumberFormatException in save compensation data.";
    
    @FXML
    private Button bCancel;

    @FXML
    private Button bCancel1;

    @FXML
    private Button bResetAndSave;
    
    @FXML
    private Button bSave;
    
    @FXML
    private Button bSaveValuesToDesktop;
    
    @FXML
    private GridPane gpCurrent;

    @FXML
    GridPane gpDAC;

    @FXML
    GridPane gpDDS;
    
    @FXML
    GridPane gpVoltage;
    
    @FXML
    private Label lCurrent;

    @FXML
    private Label lDAC;

    @FXML
    private Label lDDS;

    @FXML
    private Label lVoltage;
    
    @FXML
    private Label lTIA1;

    @FXML
    private Label lInfo;
    
    /**
     * The first call builds the scene on the FX thread and waits for its stage. Each call shows the
     * stage, runs init again and refreshes every text field from the values just read.
     */
    public static void open(final PGStatDevice dev) {
    	// Only the first call loads the FXML; later calls reuse the static stage.
    	if (gui == null) {
            gui = FxGui.getInstance();
            FxGui.runLater(new Runnable() {
    			public void run() {       				
    				FXMLLoader loader = gui.loaderFor( "/de/dalrero/javagui/fxml/tester/GetCompensationData.fxml" );
    				
    				Pane root = null;
    				try {
						root = (Pane)loader.load();
					} catch (IOException e) {MathDspUtils.printTimestamped("IOException in start method of GetCompensationDataController");}
    
    				// If loading fails, stage stays null and the wait below runs its full length.
    				if ( root == null ) return;
    
    				final Scene scene = gui.createScene( root );
    				stage = new CompensationDataStage(this, null, scene, root.getStyle(), root, loader, "getCompensationData", null);
    			}
    		});
        }
        // the stage is assigned inside the runLater task (up to 5 s)
        for (int t = 0; stage == null && t < 500; t++) {
            MathDspUtils.sleepMillis(10);
        }
            stage.show();   
            ((GetCompensationDataController)stage.getController()).init(dev);
        	final GetCompensationDataController controller = (GetCompensationDataController) stage.getController();
        	FxGui.runLater(new Runnable() {
        		public void run() {
        	// While the field lists are still empty these loops do nothing; the fields then get
        	// their first texts from getDisplayValue and getCurrentText when they are created.
        	for (int i=0; i<controller.currentGainFields.size(); i++)
        		for (int col=0; col<controller.currentGainFields.get(i).size(); col++) {
        			(controller.currentGainFields.get(i)).get(col).setText(controller.getCurrentText(i,col,0));
        			(controller.currentOffsetFields.get(i)).get(col).setText(controller.getCurrentText(i,col,1));
        		}    			
        	for (int i=0; i<controller.voltageGainFields.size(); i++) {
        		(controller.voltageGainFields.get(i)).setText(controller.getDisplayValue(controller.gpVoltage,i,0));
    			(controller.voltageOffsetFields.get(i)).setText(controller.getDisplayValue(controller.gpVoltage,i,1));    			
        	}
        	for (int i=0; i<controller.dacGainFields.size(); i++) {
        		(controller.dacGainFields.get(i)).setText(controller.getDisplayValue(controller.gpDAC,i,0));
    			(controller.dacOffsetFields.get(i)).setText(controller.getDisplayValue(controller.gpDAC,i,1));    			
        	}
    		// the DDS fields exist once the grids of the first showing are built (on the FX thread)
    		if (controller.ddsGainField != null) {
    			(controller.ddsGainField).setText(controller.getDisplayValue(controller.gpDDS,0,0));
    			(controller.ddsOffsetField).setText(controller.getDisplayValue(controller.gpDDS,0,1));
    		}
        		}
        	});
    }
        
    /**
     * Called by open on every showing: loadCalibration re-reads all values each time, while the
     * field lists and grids are set up only once.
     */
    private void init(final PGStatDevice dev) {
    	device = dev;
    	rangeCount = device.getRangeCount();
    	loadCalibration();
    	// the grids are built on the first showing; open() refreshes their fields on the later ones
    	if (!currentGainFields.isEmpty()) return;
    	// One inner list per TIA must exist before buildCurrentGrid adds fields to them by index.
    	for (int tia=0; tia<tiaCount; tia++) {
    		currentGainFields.add(new ArrayList<TextField>());
    		currentOffsetFields.add(new ArrayList<TextField>());
    	}
    	// Grid building is handed to FxGui.runLater, so the text fields may not exist yet when
    	// init returns to open.
    	FxGui.runLater(new CompensationGridBuilder(this));
    	// Styling comes after the early return, so each class is added once rather than on every
    	// showing.
    	String styleName = "label-header-underline";
    	lCurrent.getStyleClass().add(styleName);
    	lDAC.getStyleClass().add(styleName);
    	lDDS.getStyleClass().add(styleName);
    	lVoltage.getStyleClass().add(styleName);
    	lTIA1.getStyleClass().add("label-header");
    	lInfo.getStyleClass().add("label-warning");
    }
    
    /**
     * Row 0 is left free; value row i goes to grid row i+1, with gain in column 1 and offset in
     * column 2, and only the voltage and DAC grids get a name label in column 0. The created
     * fields are appended to the matching lists, so this must run once per grid.
     */
    void buildGrid(GridPane gridpane) {
    	int rowMax = getRowCount(gridpane);
    	for (int i=0; i<rowMax; i++) {
    		int row = i+1;
			String rowLabel;
    		if ( (gridpane == gpDAC) || (gridpane == gpVoltage) ) {
    			int i1 = i;
    			if (gridpane == gpDAC) {
    				if (i1 == 0) rowLabel = "HR_DAC";
    				else if (i1 == 1) rowLabel = "HS_DAC";
    				else rowLabel = "WS_Bias";
    			} else {
    				// Only the first two voltage rows are named as ranges. Example: a voltage
    				// range count of 2 gives 5 rows, labelled Range 1, Range 2, Voltage@C,
    				// Voltage@W1 and Voltage@W2; every row from index 4 on gets the W2 suffix.
    				if ( i1 < 2 ) rowLabel = "Range " + (i1+1);
    				else rowLabel = "Voltage@";
    				if (i1 == 2) rowLabel = rowLabel + "C";
    				else if (i1 == 3) rowLabel = rowLabel + "W1";
    				else if (i1 > 3) rowLabel = rowLabel + "W2";
    			}
    			String text = rowLabel;
    			// Labels are kept in row order for the desktop export.
    			if (gridpane == gpDAC) dacLabels.add(text); else voltageLabels.add(text);
    			Label lRange = new Label(text);
        		GridPane.setConstraints(lRange, 0, row);
        		gridpane.getChildren().add(lRange);
    		}

			TextField gain = new TextField(getDisplayValue(gridpane,i,0));
			GridPane.setConstraints(gain, 1, row);
			gridpane.getChildren().add(gain);
			TextField offset = new TextField(getDisplayValue(gridpane,i,1));
			GridPane.setConstraints(offset, 2, row);
			gridpane.getChildren().add(offset);
			if (gridpane == gpDAC) {
				dacGainFields.add(gain);
				dacOffsetFields.add(offset);
			} else if (gridpane == gpVoltage) {
				voltageGainFields.add(gain);
				voltageOffsetFields.add(offset);
			} else {
				// The DDS grid has a single row, so these hold its only field pair.
				ddsGainField = gain;
				ddsOffsetField = offset;
			}
    	}    	
    }        
    
    /**
     * A gain argument of 0 selects the gain column; any other value selects the offset column.
     */
    private String getDisplayValue(GridPane gridpane, int row, int gain) {
    	String value;
    	if (gain == 0) {
    		value = getGainText(gridpane, row);
    	} else {
    		value = getOffsetText(gridpane, row);
    	}
    	return value;
    }
    
    /**
     * Returns emptyValue while the pane's array is empty; otherwise row must lie within the loaded
     * array, whose length follows getRowCount.
     */
    private String getGainText(GridPane gridpane, int row) {
    	String value = emptyValue;
    	if ( (gridpane == gpVoltage) && (voltageGains.length > 0) ) {
    		value = MathDspUtils.formatScientific(voltageGains[row],3);
    	} else if ( (gridpane == gpDAC) && (dacGains.length > 0) ) {
    		value = MathDspUtils.formatScientific(dacGains[row],3);
    	} else if ( (gridpane == gpDDS) && (ddsGains.length > 0) ) {
    		value = MathDspUtils.formatScientific(ddsGains[row],3);
    	}
    	return value;
    }
    
    private String getOffsetText(GridPane gridpane, int row) {
    	String value = emptyValue;
    	if ( (gridpane == gpVoltage) && (voltageOffsets.length > 0) ) {
    		value = MathDspUtils.formatScientific(voltageOffsets[row],3);
    	} else if ( (gridpane == gpDAC) && (dacOffsets.length > 0) ) {
    		value = MathDspUtils.formatScientific(dacOffsets[row],3);
    	} else if ( (gridpane == gpDDS) && (ddsOffsets.length > 0) ) {
    		value = MathDspUtils.formatScientific(ddsOffsets[row],3);
    	}
    	return value;
    }
    
    private int getRowCount(GridPane pane) {
    	int rowMax;
    	// DDS has 1 row and DAC 3; any other pane, voltage included, gets the device's voltage
    	// range count plus 3 (for example 2 + 3 = 5). device must already be set, so this works
    	// only after init.
    	if (pane == gpDDS) rowMax = 1; else if (pane == gpDAC) rowMax = 3; else rowMax = device.getVoltageRangeCount()+3;    		
    	return rowMax;
    }
    
    /**
     * Headers and column titles are added only for TIAs after the first. TIA t uses column 2t+1
     * for gain and 2t+2 for offset, and range r sits on row r+2 with its label in column 0.
     * Example: TIA 2 (t = 1), range 1 goes to columns 3 and 4 of row 2.
     */
    final void buildCurrentGrid() {
    	for (int tia=0; tia<tiaCount; tia++) {
    		if (tia > 0) {
    			ColumnConstraints colconstraints = new ColumnConstraints();
    			// Two columns per extra TIA, matching the gain and offset columns computed below.
    			gpCurrent.getColumnConstraints().addAll(colconstraints, colconstraints);
    			Label lTia = new Label("TIA " + (tia+1));
    			lTia.getStyleClass().add("label-header");
    			GridPane.setConstraints(lTia, (tia<<1)+1, 0);
        		gpCurrent.getChildren().add(lTia);
        		Label lGain = new Label("Gain");
        		GridPane.setConstraints(lGain, (tia<<1)+1, 1);
        		gpCurrent.getChildren().add(lGain);
        		Label lOffset = new Label("Offset");
        		GridPane.setConstraints(lOffset, (tia<<1)+2, 1);
        		gpCurrent.getChildren().add(lOffset);
    		}
    		for (int range=0; range<rangeCount; range++) {
    			int row = range+2;
    			// Row constraints and range labels serve all TIAs, so they are added only in the
    			// first pass.
    			if (tia == 0) {
    				RowConstraints rowconstraints = new RowConstraints();
    				gpCurrent.getRowConstraints().addAll(rowconstraints);
    				Label rangeLabel = new Label("Range " + (range+1));
            		GridPane.setConstraints(rangeLabel, 0, row);
            		gpCurrent.getChildren().add(rangeLabel);
    			}
    			TextField gain = new TextField(getCurrentText(tia,range,0));
    			GridPane.setConstraints(gain, (tia<<1)+1, row);
    			gpCurrent.getChildren().add(gain);
    			currentGainFields.get(tia).add(gain);
    			TextField offset = new TextField(getCurrentText(tia,range,1));
    			GridPane.setConstraints(offset, (tia<<1)+2, row);
    			gpCurrent.getChildren().add(offset);
    			currentOffsetFields.get(tia).add(offset);
    		}
    	}
    }
            
    /**
     * Both array dimensions are checked, so an unloaded array or a device with zero ranges gives
     * emptyValue instead of an index error.
     */
    private String getCurrentText(int tia, int range, int gainOrOffset) {
    	String value = emptyValue;
    	if ( (gainOrOffset == 0) && (currentGains.length > 0) && (currentGains[0].length > 0) ) {
    		value = MathDspUtils.formatScientific(currentGains[tia][range],3);
    	} else if ( (gainOrOffset == 1) && (currentOffsets.length > 0) && (currentOffsets[0].length > 0) ) {
    		value = MathDspUtils.formatScientific(currentOffsets[tia][range],3);
    	}
    	return value;
    }
    
    /**
     * Makes one readMeasurement per value: 2 × tiaCount × rangeCount current values, plus twice
     * the voltage, DAC and DDS row counts. With no ready link it returns at once and leaves the
     * arrays as they were.
     */
    private void loadCalibration() {
    	if ( (communicationInterface == null) || (!communicationInterface.isReady()) ) return;
    	
    	// Arrays are replaced rather than refilled, so their sizes follow the device's current
    	// range counts.
    	currentGains = new double[tiaCount][rangeCount]; loadCurrentValues(currentGains,0);
    	currentOffsets = new double[tiaCount][rangeCount]; loadCurrentValues(currentOffsets,1);
    	int rowMaxVoltage = getRowCount(gpVoltage);
    	voltageGains = new double[rowMaxVoltage]; loadValues(gpVoltage,voltageGains,0);
    	voltageOffsets = new double[rowMaxVoltage]; loadValues(gpVoltage,voltageOffsets,1);
    	int rowMaxDAC = getRowCount(gpDAC);
    	dacGains = new double[rowMaxDAC]; loadValues(gpDAC,dacGains,0);
    	dacOffsets = new double[rowMaxDAC]; loadValues(gpDAC,dacOffsets,1);
    	int rowMaxDDS = getRowCount(gpDDS);
    	ddsGains = new double[rowMaxDDS]; loadValues(gpDDS,ddsGains,0);
    	ddsOffsets = new double[rowMaxDDS]; loadValues(gpDDS,ddsOffsets,1);
    }
          
    /**
     * values must have rangeCount columns; ranges are requested 1-based, and the gain argument is
     * passed on as 0 for gain and 1 for offset.
     */
    private void loadCurrentValues(double[][] values, int gain) {
        for (int tia=0; tia<values.length; tia++) {    	
	    	int option = tia == 0 ? 2 : 3;
	    	for (int range=0; range<rangeCount; range++) {
	    		values[tia][range] = readMeasurement(option,range+1,gain);
	    	}
        }
    }
    
    /**
     * Option codes match those sendPane uses: 1 for voltage, 4 for DAC and 5 for any other pane
     * (DDS). Row i is requested as range i+1.
     */
    private void loadValues(GridPane pane, double[] values, int gain) {
    	int tableRowMax = getRowCount(pane);
    	int option;
    	if (pane == gpVoltage) option = 1;
    	else if (pane ==  gpDAC) option = 4;
    	else option = 5;
    	for (int row=0; row<tableRowMax; row++) {
    		values[row] = readMeasurement(option,row+1,gain);
    	}
    }
    
    // requests a value and polls until the device reports it or the timeout expires
    private double readMeasurement(int option, int range, int gain) {
    	// Clearing first keeps a value left from an earlier request from ending the wait at once.
    	device.clearPendingValue();
  		communicationInterface.sendCommand(device.buildGainSetCmd(option,range,gain));
  		int timeOut = maxPollCount;
  		while(Double.isNaN(device.getPendingValue())) {
  			// The check runs before each sleep: timeOut goes 100, 99, ... 0 and the loop leaves
  			// once it was already below zero, after 101 sleeps of 100 ms. On timeout the pending
  			// value is returned as it is, NaN if no reply came.
  			if (timeOut-- < 0) break;
  			MathDspUtils.sleepMillis(100);
  		}
  		return device.getPendingValue();
    }
    
    /**
     * mouse event - send hide request to gui
     */
    @FXML
    void bCancelOnMouseClicked(MouseEvent event) {

        // Hiding keeps the stage and its fields, so the next open only shows and refreshes them.
        stage.hide();
    }

    @FXML
    void bResetAndSaveOnMouseClicked(MouseEvent event) {
    	clearInfo();
    	for (int tia=0; tia<currentGainFields.size(); tia++)
    		for (int range=0; range<currentGainFields.get(0).size(); range++) {
    			(currentGainFields.get(tia)).get(range).setText(MathDspUtils.formatScientific(1.0,3));
    			(currentOffsetFields.get(tia)).get(range).setText(MathDspUtils.formatScientific(0.0,3));
    		}    			
    	for (int range=0; range<dacGainFields.size(); range++) {
			(dacGainFields.get(range)).setText(MathDspUtils.formatScientific(1.0,3));
			(dacOffsetFields.get(range)).setText(MathDspUtils.formatScientific(0.0,3));
    	}
    	for (int range=0; range<voltageGainFields.size(); range++) {
			(voltageGainFields.get(range)).setText(MathDspUtils.formatScientific(1.0,3));
			(voltageOffsetFields.get(range)).setText(MathDspUtils.formatScientific(0.0,3));
    	}
		ddsGainField.setText(MathDspUtils.formatScientific(1.0,3));
		ddsOffsetField.setText(MathDspUtils.formatScientific(0.0,3));
		boolean saved = saveAll(); 
    	if (saved) showInfo("Reset and save values is ready.", false);
    }
    
    @FXML
    void bSaveOnMouseClicked(MouseEvent event) {
    	boolean saved = saveAll(); 
    	if (saved) showInfo("Save values is ready.", false);
    }
    
    /**
     * Each step runs only if all steps before it succeeded. Any failure, including a field that is
     * not a number, shows a warning and returns false.
     */
    private boolean saveAll() {
    	clearInfo();
    	if ( (communicationInterface == null) || (!communicationInterface.isReady()) ) {
			showInfo("Device is not connected: Data could not be saved.", true);
			return false;
    	}
    	// If the window was opened without a ready link, the arrays are still empty; loading them
    	// here sizes them so the send methods can store the parsed values.
    	if (currentGains.length == 0) loadCalibration();
    	
		boolean wasSend;
		// The assignment inside the condition starts the chain with the result of sendCurrent.
		if (wasSend = sendCurrent())
			wasSend &= sendPane(gpVoltage);
		if (wasSend)
			wasSend &= sendPane(gpDDS);
		if (wasSend)
			wasSend &= sendPane(gpDAC);
		if (wasSend)
			wasSend &= communicationInterface.sendCommand(PGStatDevice.buildSaveToEepromCmd());
		if (!wasSend)
			showInfo("Compensation data could not be saved.", true);
		return wasSend;
    }
    
    private void clearInfo() {
    	lInfo.setText("");
    }
    
    /**
     * Parses each gain/offset field pair, records it in the pane's value array and sends it with
     * the pane's option code and the 1-based row as range. The third argument is 0 for gain and 1
     * for offset.
     */
    private boolean sendPane(GridPane pane) {    
    	boolean wasSend = true;
    	double gainValue = 0.0, offsetValue = 0.0; 	
    	int option; 
    	ArrayList<TextField> gainTextfields; ArrayList<TextField> offsetTextfields; 
    	double[] gainStorage; double[] offsetStorage;
    	if (pane == gpVoltage) {
    		option = 1; 
    		gainTextfields = voltageGainFields; offsetTextfields = voltageOffsetFields; gainStorage = voltageGains; offsetStorage = voltageOffsets;
    	} else if (pane == gpDDS) {
    		// If parsing fails, nothing is stored or sent and the save fails. The storage write
    		// needs the DDS arrays to be loaded, or it throws.
    		try {
    			gainValue = Double.parseDouble(ddsGainField.getText());
    			offsetValue = Double.parseDouble(ddsOffsetField.getText());
    		} catch (NumberFormatException ex) {MathDspUtils.printTimestamped(numberErrorMessage); return false;}
    		ddsGains[0] = gainValue;
    		wasSend = true;
    		wasSend &= communicationInterface.sendCommand(device.buildChannelGainValueCmd(5, 1, 0, gainValue));
    		if (!wasSend) return wasSend;
    		ddsOffsets[0] = offsetValue;
    		wasSend &= communicationInterface.sendCommand(device.buildChannelGainValueCmd(5, 1, 1, offsetValue));
    		return wasSend;
    	} else {
    		option = 4; gainTextfields = dacGainFields; offsetTextfields = dacOffsetFields; gainStorage = dacGains; offsetStorage = dacOffsets;
    	}
    	// The loop stops on the first failed send, and the gain/offset pair is sent in order. A
    	// parse failure ends the save before that row is stored or sent.
    	for (int range=0; (range<gainTextfields.size()) && (wasSend); range++) {
    		try {
    			gainValue = Double.parseDouble(gainTextfields.get(range).getText());
    			offsetValue = Double.parseDouble(offsetTextfields.get(range).getText());
    		} catch (NumberFormatException ex) {MathDspUtils.printTimestamped(numberErrorMessage); return false;}
    		// Each value is stored before its send, so after a failed send the array already holds
    		// the value that was not sent.
    		gainStorage[range] = gainValue;
	    	wasSend &= communicationInterface.sendCommand(device.buildChannelGainValueCmd(option,range+1,0,gainValue));
	    	if (!wasSend) break;
    		offsetStorage[range] = offsetValue;
    		wasSend &= communicationInterface.sendCommand(device.buildChannelGainValueCmd(option,range+1,1,offsetValue));
    		if (!wasSend) break;
    	}
		return wasSend;
    }
    
    /**
     * Values are recorded in currentGains and currentOffsets before each send, so these arrays
     * must have tiaCount rows with at least as many ranges as there are fields.
     */
    private boolean sendCurrent() {
    	boolean wasSend = true;
    	double gainValue = 0.0, offsetValue = 0.0; 	
    	for (int tia=0; tia<currentGainFields.size(); tia++) {
    		int option = (tia == 0) ? 2 : 3;
        	// As in sendPane, a parse failure ends the save before that range is stored or
        	// sent. A failed send breaks only the range loop: each later TIA still sends its first
        	// gain (wasSend &= calls sendCommand) before breaking again.
        	for (int range=0; range<currentGainFields.get(0).size(); range++) {
    			try {
    				gainValue = Double.parseDouble((currentGainFields.get(tia)).get(range).getText());
    				offsetValue = Double.parseDouble((currentOffsetFields.get(tia)).get(range).getText());
    			} catch (NumberFormatException ex) {MathDspUtils.printTimestamped(numberErrorMessage); return false;}
    			currentGains[tia][range] = gainValue;
    			wasSend &= communicationInterface.sendCommand(device.buildChannelGainValueCmd(option,range+1,0,gainValue));
    			if (!wasSend) break;
    			currentOffsets[tia][range] = offsetValue;
    			wasSend &= communicationInterface.sendCommand(device.buildChannelGainValueCmd(option,range+1,1,offsetValue));
    			if (!wasSend) break;
    		}
    	}
		return wasSend;
    }
    
    @FXML
    void bSaveToDesktopOnMouseClicked(MouseEvent event) {
    	clearInfo();
    	StringBuilder data = new StringBuilder();
    	data.append("Current\t");
    	for (int tia=0; tia<currentGainFields.size(); tia++) {
    		if (tia > 0) data.append("\t");
    		// Example with two TIAs: Current, TIA1_Gain, TIA1_Offset, TIA2_Gain, TIA2_Offset,
    		// separated by tabs.
    		data.append("TIA"+(tia+1)+"_Gain\tTIA"+(tia+1)+"_Offset");
    	}
    	for (int range=0; range<currentGainFields.get(0).size(); range++) {
    		data.append("\nRange_" + (range+1) + "\t");
    		for (int tia=0; tia<currentGainFields.size(); tia++) {
    			if (tia > 0) data.append("\t");
    			data.append(currentGainFields.get(tia).get(range).getText() + "\t" + currentOffsetFields.get(tia).get(range).getText());
    		}
    	}
    	data.append("\nVoltage\tGain\tOffset");
    	for (int range=0; range<voltageGainFields.size(); range++) {
    		// Spaces become underscores, so Range 1 is written as Range_1, matching the current
    		// block.
    		data.append("\n" + voltageLabels.get(range).replace(" ", "_") + "\t");
    		data.append(voltageGainFields.get(range).getText() + "\t" + voltageOffsetFields.get(range).getText());
    	}
    	data.append("\nDAC\tGain\tOffset");
    	for (int range=0; range<dacGainFields.size(); range++) {
    		data.append("\n" + dacLabels.get(range) + "\t");
    		data.append(dacGainFields.get(range).getText() + "\t" + dacOffsetFields.get(range).getText());
    	}
    	data.append("\nDDS\tGain\tOffset");
		// The DDS line has an empty first column because that grid has no row label.
		data.append("\n\t");
		data.append(ddsGainField.getText() + "\t" + ddsOffsetField.getText());
    	data.append("\n");
    	
    	// On failure a warning is shown and the success message is skipped.
    	boolean saved = CalibrationDialog.DataStore.writeTextFile(MathDspUtils.desktopDir, "calValues", "calValues", data.toString());
		if (!saved) {
			showInfo("Save values to desktop was not possible.", true);
			return;
		}    	
		showInfo("Save values to desktop is ready.", false);
    }
    
    /**
     * Clearing drops every style class first, so afterwards the label carries only the warning or
     * the green class set by the last call.
     */
    private void showInfo(String text, boolean warning) {
    	lInfo.getStyleClass().clear();
    	if (warning) lInfo.getStyleClass().add("label-warning");
    	else lInfo.getStyleClass().add("label-green");
    	lInfo.setText(text);
    }
    
    /**
     * Stored statically for all controllers; a ready link must be set before open for values to
     * load, and before saving.
     */
    public static void setCommunicationInterface(final CommLink ci) {
    	communicationInterface = ci;
    }    
}
