/*
 * Shows a modal dialog that reads settings from the connected measurement device into number
 * fields and writes changes back over the controller's comm link. The constructor captures the
 * connection handler and its frontend, then buildContentPane creates only the rows the device
 * reports support for: cell voltage limit when in bypass, per-module limits for an Isx5v2Device
 * handler, channel thresholds when auto-ranging, and working potential when range is active. Each
 * current value is read by clearing a cached value on the device object, sending a query and
 * polling for up to about one second until a non-NaN value appears. actionPerformed sends the set
 * command matching the pressed button, and ok writes the cell limits and saves them to EEPROM.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.NumberFormatter;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.OptionItem;

public final class DeviceSettingsDialog extends JDialog implements
								ActionListener {
	private MainController controller;
	private PGStatDevice device;
	private PGStatDevice subDevice;
	private JButton okButton, cancelButton, setEnableButton, getEnableButton, setThresholdButton, getThresholdButton, setWorkingPotentialButton;
	/**
	 * Holds one field for a non-Isx5 bypass device, or one per bypass module of an Isx5v2Device in
	 * module order. The ok handler consumes them in that same order.
	 */
	private Vector<JFormattedTextField> cellLimitFields = new Vector<JFormattedTextField>();
	private Vector<JFormattedTextField> workingPotentialFields = new Vector<JFormattedTextField>();
	private Vector<JFormattedTextField> thresholdFields = new Vector<JFormattedTextField>();
	/**
	 * Stays null unless the device is auto-ranging. The buttons that use it are only placed on
	 * screen in that case.
	 */
	private JCheckBox  enableCheckBox = null;
	/**
	 * Each item carries a channel number from 1 to 3 as its string value, which is parsed with
	 * Integer.parseInt before sending.
	 */
	private JComboBox<Object> portCombo = new JComboBox<Object>();
	/**
	 * Holds 1-based slot numbers that pair entry for entry with cellLimitFields. They are used
	 * only for the row labels.
	 */
	private ArrayList<Integer> moduleIndices = new ArrayList<Integer>();
	
	public DeviceSettingsDialog(MainController controller) {
		super(controller.getMainWindow(), "device settings");
		this.controller = controller;
		//get objects
		if (controller.getConnection().getHandler() instanceof PGStatDevice) {
			// Only a PGStatDevice handler is kept. Its frontend, if present, becomes subDevice,
			// which the working-potential code uses when the device itself has no active range.
			this.device = (PGStatDevice)controller.getConnection().getHandler();
			if (this.device.getFrontend() != null) {
				this.subDevice = (PGStatDevice) device.getFrontend();
			}
		} else {
			this.device = null;
			this.subDevice = null;
		}
		// build frame
		this.buildContentPane();
		this.setMinimumSize(new Dimension(220, 100));
		// setModal must come before setVisible. Showing a modal dialog blocks, so the constructor
		// returns only after the dialog is disposed.
		this.setModal(true);
		this.setVisible(true);
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if(e.getSource() == okButton) {
			// device is null for a handler that is not a PGStatDevice, so the Isx5v2Device branch
			// is reached when device is null or not in bypass.
			if (device != null && device.isBypass()) { // set voltage limit for non isx5
				controller.getCommLink().sendCommand(PGStatDevice.buildVoltageLimitCmd(((Number)cellLimitFields.get(0).getValue()).doubleValue()));
				controller.getCommLink().sendCommand(PGStatDevice.buildSaveToEepromCmd());
			} else if(controller.getConnection().getHandler() instanceof Isx5v2Device) { // set voltage limit for isx5
				// Walks cellLimitFields in the order buildContentPane filled them, skipping
				// non-bypass modules. For example, bypass modules at indices 0 and 2 map to fields
				// 0 and 1.
				int vectorCounter = 0;
				for (int i=0; i<((Isx5v2Device)controller.getConnection().getHandler()).getDeviceCount(); i++) {
					if (((Isx5v2Device)controller.getConnection().getHandler()).getDevice(i) instanceof PGStatDevice) {
						if (((PGStatDevice) ((Isx5v2Device)controller.getConnection().getHandler()).getDevice(i)).isBypass()) {
							//select module
							controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] {i}));
							// set limit voltage
							controller.getCommLink().sendCommand(PGStatDevice.buildVoltageLimitCmd(((Number)cellLimitFields.get(vectorCounter++).getValue()).doubleValue()));
							// Sent after the slot select and the limit, so the save applies to the
							// module just selected.
							controller.getCommLink().sendCommand(PGStatDevice.buildSaveToEepromCmd());
						}
					}
				}
			}
			// Closes only after every limit command has been sent.
			this.dispose();
		} else if(e.getSource() == setEnableButton) {
			// Reads the channel number, 1 to 3, from the selected combo item.
			int channelIndex = Integer.parseInt(((OptionItem)portCombo.getSelectedItem()).getValue()); 
			controller.getCommLink().sendCommand(PGStatDevice.buildChannelEnableStaticCmd(channelIndex, enableCheckBox.isSelected()));
		} else if(e.getSource() == setWorkingPotentialButton) {
			if (device != null && device.isRangeActive()) {
				// The entered value must lie between getPeakValue and getRmsValue inclusive.
				// Outside that range an error dialog is shown and no command is sent.
				if (((Number)workingPotentialFields.get(0).getValue()).doubleValue() < device.getPeakValue() || ((Number)workingPotentialFields.get(0).getValue()).doubleValue() > device.getRmsValue()) {
					JOptionPane.showMessageDialog(this, "Entered value is out of range.", "Configuration Error", JOptionPane.ERROR_MESSAGE);
				} else {
					controller.getCommLink().sendCommand(PGStatDevice.buildVoltageCmd192(((Number)workingPotentialFields.get(0).getValue()).doubleValue()));
				}
			} else if (subDevice.isRangeActive() && controller.getConnection() != null){
				if (((Number)workingPotentialFields.get(0).getValue()).doubleValue() < subDevice.getPeakValue() || ((Number)workingPotentialFields.get(0).getValue()).doubleValue() > subDevice.getRmsValue()) {
					JOptionPane.showMessageDialog(this, "Entered value is out of range.", "Configuration Error", JOptionPane.ERROR_MESSAGE);
				} else {
					controller.getCommLink().sendCommand(PGStatDevice.buildVoltageCmd192(((Number)workingPotentialFields.get(0).getValue()).doubleValue()));
				}
			}			
		} else if(e.getSource() == getEnableButton) {
			this.readEnable();	
		} else if(e.getSource() == setThresholdButton) {
			// Sends the threshold for the currently selected channel. Changing the combo does not
			// reload the field until get is pressed.
			double value = ((Number) thresholdFields.get(0).getValue()).doubleValue(); 
			int channelIndex = Integer.parseInt(((OptionItem)portCombo.getSelectedItem()).getValue());
			controller.getCommLink().sendCommand(PGStatDevice.buildVoltageSetCmd(channelIndex, value));
		} else if(e.getSource() == getThresholdButton) {
			this.readThreshold();						
		} else if(e.getSource() == cancelButton) {
			this.dispose();
		}
	}
	
	private void buildContentPane() {

		// create formatted number field
		DecimalFormat format = new DecimalFormat("####0.0###",		
										DecimalFormatSymbols.getInstance(Locale.CANADA));								
		// One formatter is shared by every field. The Canadian locale gives a '.' separator, and
		// the pattern shows one to four decimals: 2 shows as 2.0, 0.123456 as 0.1235.
		NumberFormatter textFormatter = new NumberFormatter(format);
		textFormatter.setOverwriteMode(false);
		// Rejects keystrokes that would leave unparsable text and inserts rather than overwrites
		// characters.
		textFormatter.setAllowsInvalid(false);
        
        // create fields and read values from device
     	int test = 0;
   	
     	if (device != null && device.isBypass()) { // cell limit field for non isx5
     		//create field
     		cellLimitFields.add(new JFormattedTextField(textFormatter));
     		// Preset to 0 so the field still holds a number if no reply arrives.
     		cellLimitFields.get(0).setValue(0);
     		// read value
     		device.clearVoltageLimit();
     		controller.getCommLink().sendCommand(PGStatDevice.buildGetInfoCmd());
     		test = 0;
     		// A reply can only arrive after the query is sent. The cache is cleared first so a
     		// stale value is not taken as the answer.
     		while (Double.isNaN(device.getVoltageLimit()) && (test++ < 100)) {
					MathDspUtils.sleepMillis(10);;
     		}
			// test exceeds 100 only on timeout. After 100 failed polls the final test++ check
			// leaves it at 101, while a value arriving on the last poll stops it at 100.
			if (test > 100) {
				System.err.println("no parsed cell voltage limit available");
			} else {
				cellLimitFields.get(0).setValue(device.getVoltageLimit());
			}
     	} 
     	
     	if (device != null && device.isAutoRange()) { // additional voltage measurement thresholds
     		//create field
    		portCombo.addItem(new OptionItem("C-port", "1"));
    		portCombo.addItem(new OptionItem("W-port", "2"));
    		portCombo.addItem(new OptionItem("W2-port", "3"));
    		// Integer -1 is not an item, so for this non-editable combo the call leaves the
    		// selection unchanged. C-port, selected automatically when it was first added, stays
    		// selected, which readThreshold and readEnable rely on when they parse the selection.
    		portCombo.setSelectedItem(-1);
    		enableCheckBox = new JCheckBox("enable");
    		thresholdFields.add(new JFormattedTextField(textFormatter));
    		thresholdFields.get(0).setValue(0);
    		
     		//read value and state
    		readThreshold();
    		readEnable();
    	} else if(controller.getConnection().getHandler() instanceof Isx5v2Device) {
    		int vectorCounter = 0;
    		for (int i=0; i<((Isx5v2Device)controller.getConnection().getHandler()).getDeviceCount(); i++) {
    			if (((Isx5v2Device)controller.getConnection().getHandler()).getDevice(i) instanceof PGStatDevice) {
    				if (((PGStatDevice) ((Isx5v2Device)controller.getConnection().getHandler()).getDevice(i)).isBypass()) {
    					//select module
    		     		controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] {i}));
    		     		//create field
    		     		cellLimitFields.add(new JFormattedTextField(textFormatter));
    		     		// vectorCounter counts only bypass modules, so field indices stay
    		     		// consecutive even when module indices skip.
    		     		cellLimitFields.get(vectorCounter).setValue(0);
    		     		// read value
    		     		((PGStatDevice)((Isx5v2Device)controller.getConnection().getHandler()).getDevice(i)).clearVoltageLimit();
     					controller.getCommLink().sendCommand(PGStatDevice.buildGetInfoCmd());
    		     		test = 0;
     		     		// Uses the same clear, query and poll sequence as the single-device case,
     		     		// applied to module i after its slot was selected.
     		     		while (Double.isNaN(((PGStatDevice)((Isx5v2Device)controller.getConnection().getHandler()).getDevice(i)).getVoltageLimit()) && (test++ < 100)) {
									MathDspUtils.sleepMillis(10);;
    		     		}
     					if (test > 100) {
     						System.err.println("no parsed cell voltage limit available for module " + (i+1));
     					} else {
     						cellLimitFields.get(vectorCounter).setValue(((PGStatDevice)((Isx5v2Device)controller.getConnection().getHandler()).getDevice(i)).getVoltageLimit());
     					}
     					// Stored as 1-based so the label numbers modules from 1.
     					moduleIndices.add(i+1);
     					vectorCounter++;
    				}
    			}
    		}
    	}
    	// buildStartCmd193 is the query whose reply fills the working potential polled below.
    	if (device != null && device.isRangeActive()) { //workingpotential for non isx5
    		//create field
    		workingPotentialFields.add(new JFormattedTextField(textFormatter));
    		workingPotentialFields.get(0).setValue(0);
    		// read value
     		device.clearWorkingPotential();
			controller.getCommLink().sendCommand(PGStatDevice.buildStartCmd193());
     		test = 0;

     		while (Double.isNaN(device.getWorkingPotential()) && (test++ < 100)) {
					MathDspUtils.sleepMillis(10);;
     		}
    		if (test > 100) {
    			System.err.println("no parsed working potential voltage value available");
    		} else {
    			workingPotentialFields.get(0).setValue(device.getWorkingPotential());
    		}    		
    	} else if (subDevice != null && subDevice.isRangeActive()) { //workingpotential of the frontend device
    		//create field
    		workingPotentialFields.add(new JFormattedTextField(textFormatter));
       		workingPotentialFields.get(0).setValue(0);
    		// read value
    		subDevice.clearWorkingPotential();
			controller.getCommLink().sendCommand(PGStatDevice.buildStartCmd193());
    		test = 0;

    		while (Double.isNaN(subDevice.getWorkingPotential()) && (test++ < 100)) {
					MathDspUtils.sleepMillis(10);;
    		}
    		if (test > 100) {
    			System.err.println("no parsed working potential voltage value available");
    		} else {
    			workingPotentialFields.get(0).setValue(subDevice.getWorkingPotential());
    		}    		
    	}
    	    	
    	// adjust fields length
    	for (int i=0; i<this.cellLimitFields.size(); i++) {
        	// Widens every value field to 10 columns.
        	cellLimitFields.get(i).setColumns(10);
        }
    	
    	for (int i=0; i<this.workingPotentialFields.size(); i++) {
    		workingPotentialFields.get(i).setColumns(10);
    	}
    	
        // create buttons        
        okButton = new JButton("ok");
        okButton.addActionListener(this);
        
        setEnableButton = new JButton("set");
        setEnableButton.addActionListener(this);
        
        getEnableButton = new JButton("get");
        getEnableButton.addActionListener(this);
        
        setThresholdButton = new JButton("set");
        setThresholdButton.addActionListener(this);
        
        getThresholdButton = new JButton("get");
        getThresholdButton.addActionListener(this);
        
        setWorkingPotentialButton = new JButton("set");
        setWorkingPotentialButton.addActionListener(this);
        
        // Cleared once any working-potential or threshold row is shown. Those rows have their own
        // set buttons, so only cancel remains.
        boolean showOkButton = true;
        
        okButton = new JButton("ok");
        okButton.addActionListener(this);
        
        cancelButton = new JButton("cancel");
        cancelButton.addActionListener(this);
        
        // Keeps the 420x200 fallback below from replacing the 420x400 size set for a list of
        // modules.
        boolean minSizeIsSet = false;
         
        // Next free grid row, advanced after every row added.
        int row = 0;
        
        // build content pane:
 		JPanel content = new JPanel(new GridBagLayout());
        
 		// display cellLimitFields if needed
 		for (int i=0; i<cellLimitFields.size(); i++) {
 			if ((this.device != null && this.device.isBypass()) == true) {
 	 			MathDspUtils.addToGridBag(content, new JLabel("  cell voltage limit in V "), 0, row, 1, 1, 1.0, 1.0);
 			} else if (controller.getConnection().getHandler() instanceof Isx5v2Device) {
 	 			// Labels each module limit with its 1-based slot number from moduleIndices.
 	 			MathDspUtils.addToGridBag(content, new JLabel("  cell voltage limit in V " + moduleIndices.get(i)), 0, row, 1, 1, 1.0, 1.0);
 				this.setMinimumSize(new Dimension(420, 400));
 				minSizeIsSet = true;
 			}
 			MathDspUtils.addToGridBag(content, cellLimitFields.get(i), 1, row, 1, 1, 1.0, 1.0);
 			row++;
 		}
 		
 		// display workingpotentialFields if needed 
 		for (int i=0; i<this.workingPotentialFields.size(); i++) {
 			// The heading spans three columns: label, field and set button.
 			MathDspUtils.addToGridBag(content, new JLabel("  work2 bias setting: "), 0, row, 3, 1, 1.0, 1.0);
 			row++;
 			if (this.device != null && this.device.isRangeActive()) {
 	 			MathDspUtils.addToGridBag(content, new JLabel("  working potential value in V "), 0, row, 1, 1, 1.0, 1.0);
 			} else if (this.subDevice.isRangeActive() && controller.getConnection() != null){
 	 			MathDspUtils.addToGridBag(content, new JLabel("  working potential value in V "), 0, row, 1, 1, 1.0, 1.0);
 			}
 			MathDspUtils.addToGridBag(content, workingPotentialFields.get(i), 1, row, 1, 1, 1.0, 1.0);
 			// All working-potential rows share this one set button, which reads field 0.
 			MathDspUtils.addToGridBag(content, setWorkingPotentialButton, 2, row, 1, 1, 1.0, 1.0);
 			row++;
 			showOkButton = false;

 		}
  		
 		// display threshold items if needed
 		for (int i=0; i<thresholdFields.size(); i++) {
 			// The heading spans the four columns used by the threshold rows.
 			MathDspUtils.addToGridBag(content, new JLabel("  additional voltage measurement thresholds: "), 0, row, 4, 1, 1.0, 1.0);
 			row++;
 			MathDspUtils.addToGridBag(content, new JLabel("  channel "), 1, row, 1, 1, 1.0, 1.0);
 			MathDspUtils.addToGridBag(content, portCombo, 2, row, 1, 1, 1.0, 1.0);
 			row++;
 			MathDspUtils.addToGridBag(content, enableCheckBox, 1, row, 1, 1, 1.0, 1.0);
 			MathDspUtils.addToGridBag(content, setEnableButton, 2, row, 1, 1, 1.0, 1.0);
 			MathDspUtils.addToGridBag(content, getEnableButton, 3, row, 1, 1, 1.0, 1.0);
 			row++;
 			if (device != null && device.isAutoRange()){
 	 			MathDspUtils.addToGridBag(content, new JLabel("  measurement threshold value in V "), 0, row, 1, 1, 1.0, 1.0);
 			} else if (subDevice.isAutoRange() && controller.getConnection() != null){
 	 			MathDspUtils.addToGridBag(content, new JLabel("  measurement threshold value in V "), 0, row, 1, 1, 1.0, 1.0);
 			}
 			MathDspUtils.addToGridBag(content, thresholdFields.get(i), 1, row, 1, 1, 1.0, 1.0);
 			MathDspUtils.addToGridBag(content, setThresholdButton, 2, row, 1, 1, 1.0 , 1.0);
 			MathDspUtils.addToGridBag(content, getThresholdButton, 3, row, 1, 1, 1.0, 1.0);
 			row++;
 			showOkButton = false;
 		} 
 		
 		//buttons
 		if (showOkButton) {
 			// Placed in column 0 of the last row, beside cancel in column 1.
 			MathDspUtils.addToGridBag(content, okButton, 0, row, 1, 1, 1.0, 1.0);
 		} else {
 			if (minSizeIsSet == false) {
 				this.setMinimumSize(new Dimension(420, 200));
 			}
 		}
 		MathDspUtils.addToGridBag(content, cancelButton, 1, row, 1, 1, 1.0, 1.0);
 		// set content pane
 		this.setContentPane(content);
    } 
        
    /**
     * Clears the cached current-limit value, asks the selected channel for its setting, and polls
     * for up to about one second for the reply through getCurrentLimit, the same slot readEnable
     * uses. For an SpgStatBase device no query is sent and the field shows 0.0.
     */
    private void readThreshold() {
		int test;
		device.clearCurrentLimit();
 		if (!(this.device instanceof SpgStatBase)) {
 			int channelIndex = Integer.parseInt(((OptionItem)portCombo.getSelectedItem()).getValue()); 
 			controller.getCommLink().sendCommand(PGStatDevice.buildChannelSettingCmd(channelIndex));
 			test = 0;
 				while (Double.isNaN(device.getCurrentLimit()) && (test++ < 100)) {
						MathDspUtils.sleepMillis(10);;
 				}
 			// A value of 100 or less means the reply arrived before the poll limit.
 			if (test <= 100)  {
 				thresholdFields.get(0).setValue(device.getCurrentLimit());
 			} else {
 				System.err.println("no parsed add voltage measurement threshold value available");
 			}
 		} else {
 			thresholdFields.get(0).setValue(0.0);
 		}
	}
    
    /**
     * Queries the selected channel's enable state and reads the reply from the same current-limit
     * slot that readThreshold uses. Only a value that truncates to 1 checks the box: 1.7 checks
     * it, while 0 or 2 clear it. An SpgStatBase device is shown as enabled without a query.
     */
    private void readEnable() {
		boolean enable;
		int test;
		int state;
		device.clearCurrentLimit();
 		if (!(this.device instanceof SpgStatBase)) {
 			int channelIndex = Integer.parseInt(((OptionItem)portCombo.getSelectedItem()).getValue());
 			controller.getCommLink().sendCommand(PGStatDevice.buildChannelQueryCmd(channelIndex));
 			test = 0;
 			while (Double.isNaN(device.getCurrentLimit()) && (test++ < 100)) {
					MathDspUtils.sleepMillis(10);;
 			}
 			if (test <= 100) {
 				enable = false;
 				if ((state = (int)(device.getCurrentLimit())) == 1) {
 					enable = true;
 				}
 				enableCheckBox.setSelected(enable);
 			} else {
 				System.err.println("no parsed add voltage measurement threshold enable available");
 			}
 		} else {
 			enableCheckBox.setSelected(true);
 		}
	}    
}
