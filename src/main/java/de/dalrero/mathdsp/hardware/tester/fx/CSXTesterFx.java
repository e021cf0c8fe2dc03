/*
 * A JavaFX pane that drives a CSX device for manual testing: its FXML handlers read combo-box and
 * text-field choices, turn them into commands with the CsxDevice builders and send them through
 * the DeviceTesterFx, often pausing 10 ms after a send. setup must run before any handler, because
 * it stores the tester and hardware fields that the handlers use and fills the combo boxes. When
 * the device is connected, setup also sends the start-up command sequence and loads the fan
 * boundaries into their text fields. The temperature toggle starts a background thread that builds
 * plot signals from the device's data channels, adds samples as values change, and publishes the
 * latest signal through the shared signals observable until the toggle is cleared.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.CsxDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DataOutputPanel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class CSXTesterFx extends Pane implements Initializable {

    /**
     * Command sink for every handler; it is null until setup assigns it.
     */
    DeviceTesterFx tester;
    /**
     * The tester's device cast to CsxDevice in setup; it builds the commands that need device
     * state and supplies data channels and measured values.
     */
    CsxDevice hardware;
    private DataOutputPanel selectionPanel;
	/**
	 * Starts holding null; the streaming thread sets it to each temperature signal it creates, so
	 * it ends on the last one.
	 */
	Observable2<Signal> signals = new Observable2<>(null);
	/**
	 * The listener uses addSample while a signal's length is at most 300 and pushSample after
	 * that: at length 300 one more sample is added, giving 301, and from then on samples are
	 * pushed.
	 */
	int pointLimit = 300;
	
    @FXML
    private AnchorPane apBackground;

    @FXML
    private AnchorPane apOutput;

    @FXML
    private ComboBox<String> dacSelectBox;

    @FXML
    private ComboBox<String> bankSelectBox1;
    
    @FXML
    private ComboBox<String> bankSelectBox2;

    @FXML
    private ComboBox<String> modeSelectBox;

    @FXML
    private ComboBox<String> ctrlAmpBWBox;

    @FXML
    private ComboBox<String> intSelectBox;

    @FXML
    private ComboBox<String> snubberSelectBox;

    @FXML
    private ComboBox<String> inaGainBox;

    @FXML
    private ComboBox<String> tiaGainBox;

    @FXML
    private ComboBox<String> sigGenEnableBox;

    @FXML
    private TextField dacSetpointTF;

    @FXML
    private TextField channelSetTF;

    @FXML
    private TextField ampTF;

    @FXML
    private TextField frequencyTF;
    
    @FXML
    private TextField tfFanLowerBoundary;

    @FXML
    private TextField tfFanUpperBoundary;
    
    @FXML
    private Label lDeviceID;

    @FXML
    private Button setDACBtn;

    @FXML
    private Button setIOExp2Btn;

    @FXML
    private Button setAllIOexp2Btn;

    @FXML
    private Button setIOExpBtn;

    @FXML
    private Button setAllIOExp1Btn;

    @FXML
    private ToggleButton setDDSBtn;

    @FXML
    private ToggleButton tbFan;

    @FXML
    private ToggleButton tbAutomatedFanCtrl;

    @FXML
    ToggleButton tbStreamingTemperatureData;

    /**
     * A selection whose name contains "DAQ" is written directly. FRONTEND writes the setpoint to
     * DAC indices 3 to 10. Any other selection writes the setpoint to its own index in that range
     * and 0 to the other seven. The setpoint text is parsed only when it is sent, so a non-numeric
     * value throws after any earlier zero writes have gone out. A status request follows in every
     * branch.
     */
    @FXML
    void setDAC(ActionEvent event) {
		String dacSelection;
		MathDspUtils.printTimestamped("Set DAC: "+(dacSelection = dacSelectBox.getValue()));
		int dac = CsxDevice.parseDac(dacSelection);
		if(!dacSelection.contains("DAQ")) {
			if (dac != CsxDevice.parseDac("FRONTEND")) {
				// m is i + 3, so the loop covers indices 3 through 10; a parsed dac of 5 gets the
				// setpoint at i = 2.
				for (int i = 0, m; i < 8; i++) {
					if ((m = i + 3) == dac)
						tester.send(hardware.buildDacWriteCmd(m, Double.parseDouble(dacSetpointTF.getText())));
					else
						tester.send(hardware.buildDacWriteCmd(m, 0));
					MathDspUtils.sleepMillis(10);
				}
			}
			else {
				for (int i = 0; i < 8; i++) {
					tester.send(hardware.buildDacWriteCmd(i+3, Double.parseDouble(dacSetpointTF.getText())));
					MathDspUtils.sleepMillis(10);
				}
			}
		}
		else {
			tester.send(hardware.buildDacWriteCmd(dac, Double.parseDouble(dacSetpointTF.getText())));
			MathDspUtils.sleepMillis(10);
		}
		tester.send(hardware.buildStatusCmd());
		MathDspUtils.sleepMillis(10);
    }

    /**
     * Spaces are removed and the text is split on commas, and at least four entries are needed.
     * Only the first four are used: "1, 2,3 ,4,5" gives channels {1,2,3,4}. A non-integer entry
     * throws before anything is sent.
     */
    @FXML
    void setIOExp2(ActionEvent event) {
        String bankSelection = bankSelectBox1.getValue();
        String inaGainSelection = inaGainBox.getValue();
        String tiaGainSelection = tiaGainBox.getValue();
        String[] channelsStr;
        channelsStr = channelSetTF.getText().replace(" ", "").split(",");
        if(!channelSetTF.getText().equals("") && channelsStr.length >= 4) {
        	int bank = CsxDevice.parseBank(bankSelection);
	        int tia = CsxDevice.parseTiaRange(tiaGainSelection);
	        int ina = CsxDevice.parseInaRange(inaGainSelection);
	        int[] channels = new int[4];
	        for(int i = 0; i < 4; i++)
	        	channels[i] = Integer.parseInt(channelsStr[i]);
	        tester.send(hardware.buildChannelCmd(bank, channels, ina, tia));
	        MathDspUtils.sleepMillis(10);
		}
        else {
        	MathDspUtils.printTimestamped("Set IOExp2: no channels or not enough channels set.");
        }
    }

    /**
     * Uses the same channel parsing as setIOExp2 but sends the command to the first eight bank
     * names, each parsed back to a bank index. getBankNames must therefore return at least eight
     * names.
     */
    @FXML
    void setAllIOExp2(ActionEvent event) {
        String inaGainSelection = inaGainBox.getValue();
        String tiaGainSelection = tiaGainBox.getValue();
        String[] channelsStr;
        channelsStr = channelSetTF.getText().replace(" ", "").split(",");
        if(!channelSetTF.getText().equals("") && channelsStr.length >= 4) {
	        int tia = CsxDevice.parseTiaRange(tiaGainSelection);
	        int ina = CsxDevice.parseInaRange(inaGainSelection);
	        int[] channels = new int[4];
	        for(int i = 0; i < 4; i++)
	        	channels[i] = Integer.parseInt(channelsStr[i]);
	        String[] bankNames = CsxDevice.getBankNames();
	        for(int i = 0; i < 8; i++) {
	        	String bankIndexStr = bankNames[i];
		        tester.send(hardware.buildChannelCmd(CsxDevice.parseBank(bankIndexStr), channels, ina, tia));
		        MathDspUtils.sleepMillis(10);
	        }
		}
        else {
        	MathDspUtils.printTimestamped("SetAll_IOExp2: no channels or not enough channels set.");
        }
    }

    /**
     * Uses bankSelectBox2 with the shared mode, bandwidth, snubber and integrator boxes. The
     * signal generator counts as enabled only for the exact text "GlobalSG EN".
     */
    @FXML
    void setIOExp(ActionEvent event) {
        String bankSelection = bankSelectBox2.getValue();
        String modeSelection = modeSelectBox.getValue();
        String sigGenSelection = sigGenEnableBox.getValue();
        String ctrlAmpBWSelection = ctrlAmpBWBox.getValue();
        String intSelection = intSelectBox.getValue();
        String snubberSelection = snubberSelectBox.getValue();
        int bank = CsxDevice.parseBank(bankSelection);
        int mode = CsxDevice.parseMode(modeSelection);
        boolean sigGenEnable = sigGenSelection.equals("GlobalSG EN");
        int ctrlAmpBW = CsxDevice.parseBandwidth(ctrlAmpBWSelection);
        int snubber = CsxDevice.parseSnubber(snubberSelection);
        int integrator = CsxDevice.parseIntegrator(intSelection);
        // The last argument is the inverse of the enable flag, so any other selection passes true.
        tester.send(hardware.buildBankCmd(bank, mode, snubber, integrator, ctrlAmpBW, !sigGenEnable));
        MathDspUtils.sleepMillis(10);
    }

    /**
     * Builds the same command as setIOExp from the shared boxes and sends it to the first eight
     * banks from getBankNames.
     */
    @FXML
    void setAllIOExp1(ActionEvent event) {
        String modeSelection = modeSelectBox.getValue();
        String sigGenSelection = sigGenEnableBox.getValue();
        String ctrlAmpBWSelection = ctrlAmpBWBox.getValue();
        String intSelection = intSelectBox.getValue();
        String snubberSelection = snubberSelectBox.getValue();
        int mode = CsxDevice.parseMode(modeSelection);
        boolean sigGenEnable = sigGenSelection.equals("GlobalSG EN");
        int ctrlAmpBW = CsxDevice.parseBandwidth(ctrlAmpBWSelection);
        int snubber = CsxDevice.parseSnubber(snubberSelection);
        int integrator = CsxDevice.parseIntegrator(intSelection);
        String[] bankNames = CsxDevice.getBankNames();
        for(int i = 0; i < 8; i++) {
        	String bankIndexStr = bankNames[i];
	        tester.send(hardware.buildBankCmd(CsxDevice.parseBank(bankIndexStr), mode, snubber, integrator, ctrlAmpBW, !sigGenEnable));
	        MathDspUtils.sleepMillis(10);
        }
    }

    /**
     * Both numbers are parsed before anything is sent, so bad text in either field sends nothing,
     * even when switching off. When selected, frequency and amplitude are sent before the start
     * command; when deselected, only start(false) is sent.
     */
    @FXML
    void setDDS(ActionEvent event) {
        double freq = Double.parseDouble(frequencyTF.getText());
        double amp = Double.parseDouble(ampTF.getText());
        boolean enable = setDDSBtn.isSelected();
        if(enable) {
	        tester.send(CsxDevice.buildFrequencyCmd(freq));
	        MathDspUtils.sleepMillis(10);
	        tester.send(CsxDevice.buildAmplitudeCmd(amp));
	        MathDspUtils.sleepMillis(10);
		}
        tester.send(CsxDevice.buildStartCmd(enable));
        MathDspUtils.sleepMillis(10);
    }

    /**
     * Both bounds are parsed first, and a single range command is sent without a pause.
     */
    @FXML
    void bSetFanBoundariesOnMouseClicked(MouseEvent event) {
		double lowerValue = Double.parseDouble(tfFanLowerBoundary.getText());
		double upperValue = Double.parseDouble(tfFanUpperBoundary.getText());
		tester.send(CsxDevice.buildRangeCmd(lowerValue,upperValue));
    }

    /**
     * The label names the action of the next click, and the command carries the new selected
     * state.
     */
    @FXML
    void tbFanOnMouseClicked(MouseEvent event) {
		if( tbFan.isSelected() )
			tbFan.setText("Deactivate fan");
		else
			tbFan.setText("Activate fan");
		tester.send(CsxDevice.buildFpgaEnableCmd(tbFan.isSelected()));
    }

    /**
     * The label and command follow the same pattern as the fan toggle, using the sweep command.
     */
    @FXML
    void tbAutomatedFanCtrlOnMouseClicked(MouseEvent event) {
		String text;
		if( tbAutomatedFanCtrl.isSelected() )
			text = "Deactivate";
		else
			text = "Activate";
		text += " automated fan ctrl";
		tbAutomatedFanCtrl.setText(text);
		tester.send(CsxDevice.buildSweepCmd(tbAutomatedFanCtrl.isSelected()));
    }

    /**
     * Selecting the toggle starts a new thread. Deselecting it only changes the label; the running
     * thread sees the change on its next 10 ms poll, switches power and mode off and clears the
     * data channels.
     */
    @FXML
    void tbStreamingTemperatureDataOnMouseClicked(MouseEvent event) {
    	String text;
    	if( tbStreamingTemperatureData.isSelected() ) {
    		text = "Stop";
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					MathDspUtils.printTimestamped("CSX Thread for temperature is started.");
					
					hardware.clearDataChannels();

					List<Signal> signals = new ArrayList<Signal>();
					long startTime = System.currentTimeMillis();
					PlotWindow tempPw = new PlotWindow();
        			tempPw.showWindow();
        			tester.send(CsxDevice.buildModeCmd(true));
        			tester.send(CsxDevice.buildPowerCmd(true));
	    			while( tbStreamingTemperatureData.isSelected() ) {
	    				// Signals are created once per run, on the first poll where the local list
	    				// is empty and the device reports data ready.
	    				if( signals.isEmpty() && hardware.isDataReady() ) {
	        				List<Observable2<Double>> temperatureObservables = hardware.getDataChannels();
							for(int i = 0; i < temperatureObservables.size(); i++ ) {
		        				// One signal is made per data channel, all named "TempSensor1",
		        				// and each is passed to plot slot 0 and to the shared observable
		        				// in turn.
		        				Signal temperatureSignal = new Signal("TempSensor1");
		        				temperatureSignal.setBufferSize(120);
		        				temperatureSignal.setDefaultLabels();
		        				signals.add(temperatureSignal);
		        				tempPw.updateSignal(0, temperatureSignal);
		        				CSXTesterFx.this.signals.set2(temperatureSignal);
		        				
		        				Observable2<Double> observable = temperatureObservables.get(i);
		        				// The anonymous listener is created on this channel's observable
		        				// and passed to fireFrom(null); its onChanged stamps each new
		        				// value with seconds since the thread started, so 2500 ms gives
		        				// 2.5.
		        				observable.new ObservableListener() {
									
									@Override
									public void onChanged(Observable2<Double> changed, Double oldValue, Double newValue) {
										double time = (System.currentTimeMillis() - startTime)*0.001;
										if( temperatureSignal.getLength() <= pointLimit )
											temperatureSignal.addSample(time, newValue);
										else
											temperatureSignal.pushSample(time, newValue);
										
										// The plot is repainted after every sample.
										tempPw.repaint();
									}
								}.fireFrom(null);
							}
	    				}
	    				MathDspUtils.sleepMillis(10);
	        		}
	    			// Power is switched off before mode, the reverse of the start order, and then
	    			// the channels are cleared.
	    			tester.send(CsxDevice.buildPowerCmd(false));
	    			tester.send(CsxDevice.buildModeCmd(false));
	                hardware.clearDataChannels();
	                
					MathDspUtils.printTimestamped("CSX Thread for temperature is stopped.");
				}
			});
			thread.start();
		}
    	else
    		text = "Start";
    	text += " streaming temperature data";
		tbStreamingTemperatureData.setText(text);
    }
    
	/**
	 * Returns the same observable instance that the streaming thread updates.
	 */
	public final Observable2<Signal> getSignals() { return signals; }
    
    /**
     * Left empty; setup does the wiring once the tester is known.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	
    }
    
    /**
     * Only the first serial string is shown. With no serial, the label reports unknown or not
     * connected according to the transceiver's state. The combo-box lists are added to, not
     * replaced.
     */
    public final void setup(DeviceTesterFx tester, String serialString[]) {
    	this.tester = tester;
    	hardware = (CsxDevice)tester.getDevice();
    	
        if(lDeviceID != null) {
        	if( serialString != null )
        		lDeviceID.setText("Device ID: " + serialString[0]);
        	else {
        		if( tester.getTransceiver().isConnected() )
        			lDeviceID.setText("Device ID: unknown");
        		else
        			lDeviceID.setText("Device ID: not connected");
        	}
        }
        
		// The output pane is cleared first, so a repeated setup leaves one panel, anchored on both
		// sides to fill the width.
		apOutput.getChildren().clear();
		selectionPanel = new DataOutputPanel(tester);
        AnchorPane.setLeftAnchor(selectionPanel, 0d);
        AnchorPane.setRightAnchor(selectionPanel, 0d);
		apOutput.getChildren().add(selectionPanel);
        
		// The command sequence and the boundary read happen only on a connected tester.
		if( tester.isConnected() ) {
	        int[] channelIds = CsxDevice.getChannelIds();
	        for(int id : channelIds) {
	        	tester.send(hardware.buildDacReadCmd(id));
	        	MathDspUtils.sleepMillis(10);
	        }
	        tester.send(hardware.buildStatusCmd());
	        MathDspUtils.sleepMillis(10);
	        // Only the first four init commands are sent, so buildInitCmds must return at least
	        // four.
	        int[][] initCmds = CsxDevice.buildInitCmds();
	        for(int i = 0; i < 4; i++) {
	        	tester.send(initCmds[i]);
	        	MathDspUtils.sleepMillis(10);
	        }
			// Sends reset and bank-output commands to banks 0 through 7 without pauses.
			for(int i = 0; i < 8; i++) {
				tester.send(hardware.buildResetCmd(i, true));
				tester.send(hardware.buildBankOutputCmd(i, true));
			}
			
			// read fan temperature boundaries
			hardware.resetMeasured();
			// Measured values are reset before the read request, and the wait below polls
			// getMeasuredA until it is no longer NaN.
			tester.send(CsxDevice.buildReadCmd());
			
			// On timeout the post-decrement leaves i at -1, because the last test compares 0 > 0
			// and still decrements; the i <= 0 check covers that.
			int i = 100;
			// Waits up to 100 passes of 10 ms, about 1 s, for the lower boundary to arrive.
			while( Double.isNaN(hardware.getMeasuredA()) && (i--) > 0 )
				MathDspUtils.sleepMillis(10);
			
			// The timeout alert appears only when the counter runs out; otherwise the NaN checks
			// below leave a field unchanged if its boundary has not arrived.
			if( i <= 0 )
				FxUtils.showInfoAlert("Timeout for get fan temperature boundaries.", "Error", "fxml/mimetas/Dalrero_old_Mimetas_style.css");
			else {
				// Only the lower value gates the wait, so the upper one can still be NaN here.
				if( !Double.isNaN(hardware.getMeasuredA()) )
					tfFanLowerBoundary.setText(Double.toString(hardware.getMeasuredA()));
				if( !Double.isNaN(hardware.getMeasuredB()) )
					tfFanUpperBoundary.setText(Double.toString(hardware.getMeasuredB()));
			}
		}
		
        // These strings must match the literal that setIOExp and setAllIOExp1 compare against.
        String[] sigGenStates = {"GlobalSG EN", "GlobalSG DIS"};
    	String[] dacNames;
    	dacNames = CsxDevice.getDacNames();
        for(String item : dacNames)
        	dacSelectBox.getItems().add(item);
        String[] bankNames;
        bankNames = CsxDevice.getBankNames();
        // Both bank boxes get the same list, so either handler can address any bank.
        for(String item : bankNames) {
        	bankSelectBox1.getItems().add(item);
        	bankSelectBox2.getItems().add(item);
        }
        String[] inaRanges;
        inaRanges = CsxDevice.getInaRanges();
        for(String item : inaRanges)
        	inaGainBox.getItems().add(item);
        String[] tiaRanges;
        tiaRanges = CsxDevice.getTiaRanges();
        for(String item : tiaRanges)
        	tiaGainBox.getItems().add(item);
        String[] modes;
        modes = CsxDevice.getModes();
        for(String item : modes)
        	modeSelectBox.getItems().add(item);
        for(String item : sigGenStates)
        	sigGenEnableBox.getItems().add(item);
        String[] bandwidths;
        bandwidths = CsxDevice.getBandwidths();
        for(String item : bandwidths)
        	ctrlAmpBWBox.getItems().add(item);
    	String[] integratorStates;
    	integratorStates = CsxDevice.getIntegratorStates();
    	for(String item : integratorStates)
    		intSelectBox.getItems().add(item);
    	String[] snubberStates;
    	snubberStates = CsxDevice.getSnubberStates();
    	for(String item : snubberStates)
    		snubberSelectBox.getItems().add(item);
    }

}
