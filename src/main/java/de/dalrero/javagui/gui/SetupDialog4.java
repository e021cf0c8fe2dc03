/*
 * Builds and shows a Swing dialog that creates a new eight-channel measurement setup or edits an
 * existing one. buildUi creates the controls, lays them out and makes the dialog visible; the
 * second constructor then copies a setup's values into those controls. Combo-box and checkbox
 * events go through actionPerformed, which refreshes the set-value limit text or enables a channel
 * row, while the ok branch checks runtime, frequency and set values before writing them into a
 * MeasurementSetup4. Channels 1-4 and 5-8 form two blocks that each share one type and one scale,
 * and the per-channel arrays use index channel minus one. Each set button opens ChannelWizard, a
 * modal editor that previews the channel's waveform and writes the edited values back into that
 * channel's text field.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.ScioStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.IconPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * The {@code SetupDialog4} is the dialog used to create and edit measurement setups
 * for an eight-channel device.
 */
@SuppressWarnings("serial")
public final class SetupDialog4 extends JDialog implements ActionListener, ListCellRenderer {
	
	/**
	 * Supplies the owner window, the device connection and the device view whose data receives
	 * newly created setups.
	 */
	private MainController controller;
	/**
	 * Null when creating a new setup; otherwise the setup being edited, which the ok branch
	 * updates in place instead of adding a second one.
	 */
	private MeasurementSetup4 setup;

	// UI Components
	private JTextField setupNameField, fileNameField, runtimeField;
	/**
	 * Type and scale boxes come in pairs: the A box governs channels 1-4 and the B box channels
	 * 5-8.
	 */
	private JComboBox frequencyBox, modeBox, channelTypeBoxA, channelTypeBoxB,
	                  scaleBoxA, scaleBoxB;
	/**
	 * Disabled, read-only displays of the minimum, maximum and tolerance of the set value for each
	 * block, rewritten by updateInfoLabels.
	 */
	private JTextArea infoAreaA, infoAreaB;
	/**
	 * Parallel per-channel arrays of length 8; index i holds the controls of channel i+1, with
	 * indices 0-3 in block A and 4-7 in block B.
	 */
	private JCheckBox[] activeBoxes;
	private JTextField[] valueFields;
	private JComboBox[] methodBoxes;
	/**
	 * Hold the current unit text of each channel's block; ChannelWizard reads them to label its
	 * plot axis and fields.
	 */
	private JLabel[] unitLabels;
	private JButton[] setButtons;
	private JButton okButton, cancelButton;
	
    
	/**
	 * Creates an empty dialog for a new setup; buildUi already shows it, so the caller needs no
	 * further call.
	 */
	public SetupDialog4(MainController controller) {
		super(controller.getMainWindow(), "Setup Configuration");
		this.controller = controller;
		setup = null;
		buildUi();
	}
    
    /**
     * Opens the dialog for an existing setup: the delegated constructor builds and shows the
     * controls with defaults, then this body overwrites them with the setup's values.
     */
    public SetupDialog4(MainController controller, MeasurementSetup4 setup) {
    	this(controller);
    	this.setup = setup;
    	
    	// fill in dialog accordingly
    	setupNameField.setText(setup.getName2());
    	fileNameField.setText(setup.getSaveName());
    	// Selects the stored frequency only when an equal Double is in the device list; otherwise
    	// the previous selection stays.
    	frequencyBox.setSelectedItem(setup.getFrequency());
    	runtimeField.setText(Double.toString(setup.getMeasureTime()));
    	// Channels 1 and 5 stand for their blocks: type code 0 means Galvanostat and any other
    	// code Potentiostat. Each setSelectedItem on a box that has this dialog as listener fires
    	// updateInfoLabels, so the limit text follows the loaded values.
    	if (setup.getChannelType(1) == 0) {
    		channelTypeBoxA.setSelectedItem("Galvanostat");
    	} else {
    		channelTypeBoxA.setSelectedItem("Potentiostat");
    	}
    	if (setup.getChannelType(5) == 0) {
    		channelTypeBoxB.setSelectedItem("Galvanostat");
    	} else {
    		channelTypeBoxB.setSelectedItem("Potentiostat");
    	}
    	// Mode code 2 shows High Range and any other code High Resolution, the reverse of the
    	// mapping the ok branch writes.
    	if (setup.getMode() == 2) {
    		modeBox.setSelectedItem("High Range");
    	} else {
    		modeBox.setSelectedItem("High Resolution");
    	}
    	// Scale codes: 1 Medium, 2 Negative, anything else Positive, the same codes the ok branch
    	// produces.
    	if (setup.getScaleA() == 1) {
    		scaleBoxA.setSelectedItem("Medium");
    	} else if (setup.getScaleA() == 2) {
    		scaleBoxA.setSelectedItem("Negative");
    	} else {
    		scaleBoxA.setSelectedItem("Positive");
    	}
    	if (setup.getScaleB() == 1) {
    		scaleBoxB.setSelectedItem("Medium");
    	} else if (setup.getScaleB() == 2) {
    		scaleBoxB.setSelectedItem("Negative");
    	} else {
    		scaleBoxB.setSelectedItem("Positive");
    	}
    	
    	double[] factors = null;
    	String s;
    	
    	// Each channel array read from the setup holds the active flag at index 1, the method
    	// number at index 3 and the set values from index 4 onwards.
    	for (int i = 0; i < 8; i++) {
    		double[] values = setup.getChannel(i+1);
    		
    		activeBoxes[i].setSelected(values[1] == 1);
    		
    		// Selecting the method fires the method box's own listener, which resets the row's
    		// field to default zeros; for that reason the loaded text is written only after this
    		// step.
    		methodBoxes[i].setSelectedItem((int) values[3]);
    		
    		// Amplitudes are stored in A or V but shown in mA or mV, so their factor is 1000,
    		// while period and offset stay in seconds with factor 1. For method 2 with stored
    		// values 0.25, 0.5, 2, 0 the field reads "250.0, 500.0, 2.0, 0.0".
    		switch ( (int) values[3] ) {
    		case 1:
    			factors = new double[] { 1000 };
    			break;
    		case 2:
    			factors = new double[] { 1000, 1000, 1, 1 };
    			break;
    		case 3:
    			factors = new double[] { 1000, 1000, 1, 1 };
    			break;
    		case 4:
    			factors = new double[] { 1000, 1000, 1, 1 };
    			break;
    		case 5:
    			factors = new double[] { 1000, 1000, 1, 1 };
    			break;
    		default:
    			break;
    		}
    		s = "";
    		// Joins the scaled values with ", " separators, the format that parseChannelValues and
    		// ChannelWizard both split on.
    		for (int j = 4; j < values.length; j++) {
    			s += Double.toString(values[j]*factors[j-4]);
    			if (j < values.length-1)
    				s += ", ";
    		}

    		// setSelected fires no action event, so the row's controls are enabled or disabled
    		// here explicitly to match the loaded checkbox.
    		updateChannelControls(activeBoxes[i]);
    		valueFields[i].setText(s);
    	}
    }
        
    /**
     * Creates all controls and registers their listeners, fills the info areas through
     * updateInfoLabels only after every combo box and unit label exists (it reads all of them),
     * lays out the settings panel, the two channel-block panels and the button row, then packs,
     * centres and shows the dialog.
     */
    private void buildUi() {
    	// instantiate device
    	ScioStatDevice device = new ScioStatDevice();
    	
		// create and initialize UI Components --------------------------------------
		setupNameField = new JTextField("setup", 15);
		fileNameField = new JTextField("setup_", 15);
		runtimeField = new JTextField("0", 5);
		
		// get allowed frequencies
		double[] frequencies = device.getFrequencies();
		// sort ascending
		Arrays.sort(frequencies);
		// convert to Double
		Double[] freqItems = new Double[frequencies.length];
		// Boxes each primitive frequency into a Double so the combo box can hold it and later hand
		// back a Double to the ok branch.
		for (int i = 0; i < freqItems.length; i++) {
			freqItems[i] = frequencies[i];
		}
		// create comboBox
		frequencyBox = new JComboBox(freqItems);
		// The 10 Hz default takes effect only when 10.0 is among the device frequencies, because
		// an uneditable combo box ignores items outside its list.
		frequencyBox.setSelectedItem(10d);
		
		// create comboBox and initialize it with operation modes
		String[] modeItems = { "High Range", "High Resolution" }; 
		modeBox = new JComboBox(modeItems);
		// Mode, type and scale boxes all notify actionPerformed, which recomputes the limit text;
		// the listeners are attached after construction, so the initial selection fires nothing.
		modeBox.addActionListener(this);
		
		// create arrays of components
		valueFields = new JTextField[8];
		activeBoxes = new JCheckBox[8];
		unitLabels = new JLabel[8];
		setButtons = new JButton[8];
		
		// channel type and scale comboBox and additional info area for channels 1-4
		String[] channelTypeBoxItems = { "Galvanostat", "Potentiostat" };
		// Both type boxes share one item array, so the string constants compared in the rest of
		// the class are the same objects in each.
		channelTypeBoxA = new JComboBox(channelTypeBoxItems);
		channelTypeBoxA.addActionListener(this);
		infoAreaA = new JTextArea("", 2, 15);
		
		// channel type and scale comboBox and additional info area for channels 5-8
		channelTypeBoxB = new JComboBox(channelTypeBoxItems);
		channelTypeBoxB.addActionListener(this);
		infoAreaA.setBackground(new Color(240, 240, 240));
		infoAreaA.setEnabled(false);
		infoAreaA.setFont(new Font("Verdana", Font.PLAIN, 9));
		infoAreaB = new JTextArea("", 2, 15);
		infoAreaB.setBackground(new Color(240, 240, 240));
		infoAreaB.setEnabled(false);
		infoAreaB.setFont(new Font("Verdana", Font.PLAIN, 9));
		String[] scaleItems = {"Medium", "Positive", "Negative"};
		scaleBoxA = new JComboBox(scaleItems);
		scaleBoxA.addActionListener(this);
		scaleBoxB = new JComboBox(scaleItems);
		scaleBoxB.addActionListener(this);
				
		// initialize channel config components
		Integer[] methodBoxItems = { 1, 2, 3, 4, 5 };
		methodBoxes = new JComboBox[8];
		
		// Every row starts inactive: field, unit label, set button and method box stay disabled
		// until the row's checkbox is ticked.
		for (int i = 0; i < valueFields.length; i++) {
			
			// initialize JTextFields
			valueFields[i] = new JTextField("0.0", 20);
			valueFields[i].setEnabled(false);
			valueFields[i].setEditable(false);
			
			// initialize JLabels
			unitLabels[i] = new JLabel("mA");
			unitLabels[i].setEnabled(false);
			
			// initalize JCheckBoxes
			activeBoxes[i] = new JCheckBox("", false);
			activeBoxes[i].addActionListener(this);
			
			// initialize set-buttons
			setButtons[i] = new JButton("set");
			setButtons[i].addActionListener(this);
			setButtons[i].setEnabled(false);
			
			// initialize methodBoxes
			methodBoxes[i] = new JComboBox(methodBoxItems);
			// The dialog itself renders each method entry as an icon plus a device-supplied name.
			methodBoxes[i].setRenderer(this);
			methodBoxes[i].setEnabled(false);
			// Method boxes get this dedicated listener instead of the dialog, so changing a method
			// resets only that row's field to the right number of zeros and sets a tooltip naming
			// each comma-separated value and its unit.
			methodBoxes[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The single listener is shared logic per box; it finds its row by comparing
					// the event source with each method box.
					for (int j = 0; j < valueFields.length; j++) {
						if ( (JComboBox) event.getSource() == methodBoxes[j]) {
							
							String unit;
							// The unit follows the block's channel type: current in mA for
							// Galvanostat, voltage in mV otherwise.
							if (j < 4) {
								if (channelTypeBoxA.getSelectedItem() == "Galvanostat") {
									unit = "mA";
								} else {
									unit = "mV";
								}
							} else {
								if (channelTypeBoxB.getSelectedItem() == "Galvanostat") {
									unit = "mA";
								} else {
									unit = "mV";
								}
							}
							
							// Method 1 takes one value; methods 2 to 5 take four, the two
							// amplitudes first and two times in seconds last.
							switch((int) methodBoxes[j].getSelectedItem()) {
							case 1:
								valueFields[j].setText("0.0");
								valueFields[j].setToolTipText("Set-Value [" + unit + "]");
								break;
							case 2:
								valueFields[j].setText("0.0, 0.0, 0.0, 0.0");
								valueFields[j].setToolTipText("Min-Value ["+ unit +"], Max-Value ["
									+ unit +"], Period [s], Time-Offset [s]");
								break;
							case 3:
								valueFields[j].setText("0.0, 0.0, 0.0, 0.0");
								valueFields[j].setToolTipText("Min-Value ["+ unit +"], Max-Value ["
										+ unit +"], Period [s], Time-Offset [s]");
								break;
							case 4:
								valueFields[j].setText("0.0, 0.0, 0.0, 0.0");
								valueFields[j].setToolTipText("Min-Value ["+ unit +"], Max-Value ["
										+ unit +"], Period [s], Time-Offset [s]");
								break;
							case 5:
								valueFields[j].setText("0.0, 0.0, 0.0, 0.0");
								valueFields[j].setToolTipText("Lower Set-Value [" + unit + "], Upper Set-Value [" 
										+ unit + "], Rising-Time [s], Timeoffset [s]");
								break;
							}
						}
					}
				}
			}); 
		}
		
		// initialize ok and cancel buttons
		okButton = new JButton("ok");
		okButton.addActionListener(this);
		cancelButton = new JButton("cancel");
		cancelButton.addActionListener(this);
		
		// update label content
		updateInfoLabels();

		// gui elements for gui design ----------------------------------------------
		// create and scale the image, if possible
		IconPanel imgPanel = null;
		// Any exception while loading or sizing the image is swallowed, leaving imgPanel null or
		// partly set up while construction carries on.
		try {
			imgPanel = new IconPanel( "Icons/ECX-8.png" );
			imgPanel.setPreferredSize( new Dimension( 49, 100 ) );
			imgPanel.setWidth( 100 );
		} catch ( Exception exc ) {
		}
		
		Insets insets = new Insets(0, 10, 0, 10);
		
		// upperContentPane ---------------------------------------------------------
		JPanel upperContentPane = new JPanel(new GridBagLayout());
		// The image spans rows 0-4 in column 0; labels sit in column 1 and inputs in columns 2-3,
		// with unit labels in column 3 where the input spans one column.
		MathDspUtils.addToGridBag(upperContentPane, imgPanel, 0, 0, 1, 5, 0, 0,
								  GridBagConstraints.NONE, GridBagConstraints.EAST);
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("Setup-Name", JLabel.LEFT), 1, 0,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, insets);
		MathDspUtils.addToGridBag(upperContentPane, setupNameField, 2, 0,
								  2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("File-Name", JLabel.LEFT), 1, 1,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, fileNameField, 2, 1,
								  2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("Runtime", JLabel.LEFT), 1, 2,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, runtimeField, 2, 2,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("s"), 3, 2,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("Frequency", JLabel.LEFT), 1, 3,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, frequencyBox, 2, 3,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("Hz"), 3, 3,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("Mode", JLabel.LEFT), 1, 4,
								  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(upperContentPane, modeBox, 2, 4,
								  2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		
		// lowerContentPane ---------------------------------------------------------
		JPanel lowerContentPane = new JPanel(new GridBagLayout());
		
		// lowerContentPane - contentPane for channel A -----------------------------
		JPanel lowerContentAPanel = new JPanel(new GridBagLayout());
		lowerContentAPanel.setBorder(BorderFactory.createTitledBorder("Channels 1 - 4"));
		
		// lowerContentPane - contentPane for channel A - left part -----------------
		JPanel lowerContentAA = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(lowerContentAA, new JLabel("Scale", JLabel.LEFT), 0, 0,
				  1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(lowerContentAA, scaleBoxA, 1, 0,
				  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(lowerContentAA, new JLabel("Type", JLabel.LEFT), 0, 1,
				  1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(lowerContentAA, channelTypeBoxA, 1, 1,
				  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(lowerContentAA, infoAreaA, 2, 0,
				  1, 2, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
				
		
		// lowerContentPane - contentPane for channel A - right part ----------------
		int line = 0;
		JPanel lowerContentAB = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(lowerContentAB, new JLabel("Active"), 1, line,
								  1, 1, 0 ,0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(lowerContentAB, new JLabel("Method"), 2, line,
				  				  1, 1, 0 ,0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(lowerContentAB, new JLabel("Set-Value"), 3, line,
		  						  1, 1, 0 ,0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		line++;
		// Row 0 holds the headers, so row r shows channel r for the four channels of block A.
		for (int i = 0; i < 4; i++, line++) {
			MathDspUtils.addToGridBag(lowerContentAB, new JLabel("Channel " + (i+1), JLabel.LEFT), 0, line,
									  1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
			MathDspUtils.addToGridBag(lowerContentAB, activeBoxes[i], 1, line,
					                  1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
			MathDspUtils.addToGridBag(lowerContentAB, methodBoxes[i], 2, line,
					                  1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
			MathDspUtils.addToGridBag(lowerContentAB, valueFields[i], 3, line,
					                  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
			MathDspUtils.addToGridBag(lowerContentAB, setButtons[i], 4, line,
					                  1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		}
		// Stacks the block's scale and type controls above its channel rows inside the titled
		// border.
		MathDspUtils.addToGridBag(lowerContentAPanel, lowerContentAA, 0,0, 1, 1, 1, 1, GridBagConstraints.BOTH);
		MathDspUtils.addToGridBag(lowerContentAPanel, lowerContentAB, 0,1, 1, 1, 1, 1, GridBagConstraints.BOTH);
		
		// lowerContentPane - contentPane for channel B -----------------------------
		JPanel lowerContentBPanel = new JPanel(new GridBagLayout());
		lowerContentBPanel.setBorder(BorderFactory.createTitledBorder("Channels 5 - 8"));
		
		// lowerContentPane - contentPane for channel B - left part -----------------
		JPanel lowerContentBA = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(lowerContentBA, new JLabel("Scale", JLabel.LEFT), 0, 0,
				  1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(lowerContentBA, scaleBoxB, 1, 0,
				  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(lowerContentBA, new JLabel("Type", JLabel.LEFT), 0, 1,
				  1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(lowerContentBA, channelTypeBoxB, 1, 1,
				  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		MathDspUtils.addToGridBag(lowerContentBA, infoAreaB, 2, 0,
				  1, 2, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		
		// lowerContentPane - contentPane for channel B - right part ----------------
		line = 0;
		JPanel lowerContentBB = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(lowerContentBB, new JLabel("Active"), 1, line,
								  1, 1, 0 ,0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(lowerContentBB, new JLabel("Channel-Type"), 2, line,
				  				  1, 1, 0 ,0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(lowerContentBB, new JLabel("Set-Value"), 3, line,
		  						  1, 1, 0 ,0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		line++;
		// Same grid for channels 5-8, using array indices 4-7 and again starting below a header
		// row.
		for (int i = 4; i < 8; i++, line++) {
			MathDspUtils.addToGridBag(lowerContentBB, new JLabel("Channel " + (i+1)), 0, line,
									  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
			MathDspUtils.addToGridBag(lowerContentBB, activeBoxes[i], 1, line,
					                  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
			MathDspUtils.addToGridBag(lowerContentBB, methodBoxes[i], 2, line,
					                  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
			MathDspUtils.addToGridBag(lowerContentBB, valueFields[i], 3, line,
					                  1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
			MathDspUtils.addToGridBag(lowerContentBB, setButtons[i], 4, line,
					                  1, 1, 0, 0, GridBagConstraints.HORIZONTAL ,GridBagConstraints.CENTER);
		}
		MathDspUtils.addToGridBag(lowerContentBPanel, lowerContentBA, 0,0, 1, 1, 1, 1, GridBagConstraints.BOTH);
		MathDspUtils.addToGridBag(lowerContentBPanel, lowerContentBB, 0,1, 1, 1, 1, 1, GridBagConstraints.BOTH);
		
		// add all contentPanes to lowerContentPane --------------------------------
		MathDspUtils.addToGridBag(lowerContentPane, lowerContentAPanel, 0,0, 1, 1, 1, 1, GridBagConstraints.BOTH);
		MathDspUtils.addToGridBag(lowerContentPane, lowerContentBPanel, 0,1, 1, 1, 1, 1, GridBagConstraints.BOTH);
		
		// lowerButtonPanel ---------------------------------------------------------
		JPanel lowerButtonPanel = new JPanel(new GridLayout(1, 2));
		lowerButtonPanel.add(okButton);
		lowerButtonPanel.add(cancelButton);
		
		// global contentPane -------------------------------------------------------
		JPanel contentPane = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(contentPane, upperContentPane, 0, 0, 3, 1, 0, 0,
								  	  GridBagConstraints.NONE, GridBagConstraints.WEST);
		MathDspUtils.addToGridBag(contentPane, new JSeparator(JSeparator.HORIZONTAL),
					  				  0, 1, 3, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(contentPane, lowerContentPane, 0, 2, 3, 1, 0, 0,
				  				  	  GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(contentPane, new JSeparator(JSeparator.HORIZONTAL),
				  				  0, 3, 3, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
				
		MathDspUtils.addToGridBag(contentPane, lowerButtonPanel, 0, 4, 3, 1, 0, 0,
				  				  GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
				  				  new Insets(0, 50, 0, 50));
				
		
		// ESC key to close the window
		KeyStroke keyStroke = KeyStroke.getKeyStroke( "ESCAPE" );
		// ESC calls actionPerformed with the root pane as source and the command "escape"; the
		// root pane is not a combo box, checkbox or button, so only the command test at the end of
		// actionPerformed matches it.
		getRootPane().registerKeyboardAction(this, "escape",
		                   keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW );
		
		
		// set ContentPane and finished the construction ----------------------------
		setContentPane(contentPane);
		// pack sizes the dialog to its content before resizing is locked and the dialog is centred
		// on the main window.
		pack();
		setResizable(false);
		setLocationRelativeTo(controller.getMainWindow());
		// Because the dialog becomes visible here, the second constructor fills in the setup's
		// values while it is already on screen.
		setVisible(true);		
	}
		
	/**
	 * Recomputes both blocks' unit texts and the set-value limits shown in the info areas from the
	 * current mode, type and scale selections.
	 */
	private void updateInfoLabels() {
		// "???" remains only when a type box holds neither known item.
		String unitA = "???", unitB = "???";
		
		if (channelTypeBoxA.getSelectedItem() == "Galvanostat") {
			unitA = "mA";
		} else if (channelTypeBoxA.getSelectedItem() == "Potentiostat") {
			unitA = "mV";
		}
		
		if (channelTypeBoxB.getSelectedItem() == "Galvanostat") {
			unitB = "mA";
		} else if (channelTypeBoxB.getSelectedItem() == "Potentiostat") {
			unitB = "mV";
		}
		
		for (int i = 0; i < 4; i++) {
			unitLabels[i].setText(unitA);
		}
		
		for (int i = 4; i < 8; i++) {
			unitLabels[i].setText(unitB);
		}
		
		// get some important configuration data for the info labels about set-value constraints
		int mode, typeA, typeB, scaleA, scaleB;
		
		// Uses the same code mappings as the ok branch, so the limits shown here are the ones
		// enforced when ok is pressed.
		mode = (modeBox.getSelectedItem() == "High Range") ? 2 : 1;
		typeA = (channelTypeBoxA.getSelectedItem() == "Galvanostat") ? 0 : 1;
		typeB = (channelTypeBoxB.getSelectedItem() == "Galvanostat") ? 0 : 1;
		
		if (scaleBoxA.getSelectedItem() == "Medium") {
			scaleA = 1;
		} else if (scaleBoxA.getSelectedItem() == "Positive") {
			scaleA = 3;
		} else {
			scaleA = 2;
		}
		
		if (scaleBoxB.getSelectedItem() == "Medium") {
			scaleB = 1;
		} else if (scaleBoxB.getSelectedItem() == "Positive") {
			scaleB = 3;
		} else {
			scaleB = 2;
		}
		
		// get the set-value limits
		controller.getConnection().getHandler();
		// Device limits come in A or V: the offset value is shown as max, the offset step as min
		// and the calibration tolerance as the delta line.
		double maxA = ScioStatDevice.getOffsetValue(mode, typeA, scaleA);
		controller.getConnection().getHandler();
		double minA = ScioStatDevice.getOffsetStep(mode, typeA, scaleA);
		controller.getConnection().getHandler();
		double deltaA = ScioStatDevice.getCalibrationTolerance(mode, typeA);
		
		// generate the infoAreaA output
		String outputA = "Set-Value";
		// Up to five decimals with a dot separator regardless of the default locale; with the 1e3
		// factor a limit of 0.1 prints as "100" in mA or mV.
		DecimalFormat formater = new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.ENGLISH));
		outputA += "\n   min: " + formater.format(minA * 1e3) + " " + unitA;
		outputA += "\n   max: " + formater.format(maxA * 1e3) + " " + unitA;
		outputA += "\n   \u0394: " + formater.format(deltaA * 1e3) + " " + unitA;
		infoAreaA.setText(outputA);
		
		// get the set-value limits
		controller.getConnection().getHandler();
		double maxB = ScioStatDevice.getOffsetValue(mode, typeB, scaleB);
		controller.getConnection().getHandler();
		double minB = ScioStatDevice.getOffsetStep(mode, typeB, scaleB);
		controller.getConnection().getHandler();
		double deltaB = ScioStatDevice.getCalibrationTolerance(mode, typeB);
		
		// generate the infoAreaB output
		String outputB = "Set-Value";
		outputB += "\n   min: " + formater.format(minB * 1e3) + " " + unitB;
		outputB += "\n   max: " + formater.format(maxB * 1e3) + " " + unitB;
		outputB += "\n   \u0394: " + formater.format(deltaB * 1e3) + " " + unitB;
		infoAreaB.setText(outputB);
	}
	
	/**
	 * Enables or disables all controls of one row to match its checkbox; box must be an element of
	 * activeBoxes, and the loop finds its row index.
	 */
	private void updateChannelControls(JCheckBox box) {
		int i = 0;
		
		for (; i < activeBoxes.length; i++) {
			if (box == activeBoxes[i])
				break;
		}
		
		valueFields[i].setEnabled(activeBoxes[i].isSelected());
		// Enabled and editable are set together, so an inactive row's text can be neither focused
		// nor changed.
		valueFields[i].setEditable(activeBoxes[i].isSelected()); 
		unitLabels[i].setEnabled(activeBoxes[i].isSelected());
		setButtons[i].setEnabled(activeBoxes[i].isSelected());
		methodBoxes[i].setEnabled(activeBoxes[i].isSelected());
	}
	
	/**
	 * Splits the 1-based channel's field on commas after removing all whitespace and parses each
	 * part, so "1, 2.5" yields [1.0, 2.5]. Any unparsable part, an empty field included, makes the
	 * whole result null.
	 */
	private double[] parseChannelValues(int channel) {
		String[] strings = valueFields[channel-1].getText().replaceAll("\\s", "").split(",");
		double[] values = new double[strings.length];
		try {
			for (int j = 0; j < values.length; j++) {
				values[j] = Double.parseDouble(strings[j]);
			}
		} catch (NumberFormatException e) {
			return null;
		}

		return values;
	}
	
	// ActionListener methods -------------------------------------------------------
	@Override
	public final void actionPerformed( ActionEvent actionEvent ) {
		// Branch order matters: combo boxes and checkboxes are matched by type first, then ok and
		// cancel by identity, so the later JButton branch sees only set buttons. Method boxes use
		// their own listener and never arrive here.
		if ( actionEvent.getSource() instanceof JComboBox ) {
			updateInfoLabels();
		} else if ( actionEvent.getSource() instanceof JCheckBox ) {
			updateChannelControls( ( JCheckBox ) actionEvent.getSource() );
		} else if ( actionEvent.getSource() == okButton ) {
			
			double runtime, frequency;
					
			// check runtime
			try {
				// Runtime in seconds must parse as a number and be zero or greater.
				runtime = Double.parseDouble(runtimeField.getText());
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(SetupDialog4.this, "Could not parse \"Runtime\".",
						"Could not create setup", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (runtime < 0) {
				JOptionPane.showMessageDialog(SetupDialog4.this, "\"Runtime\" must be \u2265 0.",
						"Could not create setup", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// check frequency
			try {
				// The box holds Double items from the device list; the value must lie in the range
				// (0, 6400] Hz.
				frequency = ((Double) frequencyBox.getSelectedItem()).doubleValue();
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(SetupDialog4.this, "Could not parse \"Frequency\"",
						"Could not create setup", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (frequency <= 0) {
				JOptionPane.showMessageDialog(SetupDialog4.this, "\"Frequency\" must be > 0Hz.",
						"Could not create setup", JOptionPane.ERROR_MESSAGE);
				return;
			}
		
			if (frequency > 6400) {
				JOptionPane.showMessageDialog(SetupDialog4.this, "\"Frequency\" must be <= 6400Hz.",
						"Could not create setup", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// define some helper variables
			double max, min;
			String unit;

			// The selected strings become the setup's integer codes: mode 2 for High Range else 1,
			// scale 1 Medium, 2 Negative, 3 Positive, and type 0 Galvanostat else 1.
			int mode, scaleA, scaleB, typeA, typeB;
			
			// resolve mode string
			mode = (modeBox.getSelectedItem() == "High Range") ? 2 : 1;
			
			// resolve channel scale string
			if (scaleBoxA.getSelectedItem() == "Medium") {
				scaleA = 1;
			} else if (scaleBoxA.getSelectedItem() == "Negative") {
				scaleA = 2;
			} else {
				scaleA = 3; // "Positive"
			}
			
			if (scaleBoxB.getSelectedItem() == "Medium") {
				scaleB = 1;
			} else if (scaleBoxB.getSelectedItem() == "Negative") {
				scaleB = 2;
			} else {
				scaleB = 3;  // "Positive"
			}
			
			// resolve channel type string
			if (channelTypeBoxA.getSelectedItem() == "Galvanostat") {
				typeA = 0;
			} else {
				typeA = 1;
			}
			
			if (channelTypeBoxB.getSelectedItem() == "Galvanostat") {
				typeB = 0;
			} else {
				typeB = 1;
			}
			
			// load setValues from GUI
			double[][] setValues = new double[valueFields.length][];

			// Each channel is checked against its block's limits; the first failing channel shows
			// an error and ends the whole ok action before any setup is created or changed.
			for (int i = 0; i < setValues.length; i++) {
				// method-specific range checking of the entered set-values
				
				if (i < 4) {
					// max and min are the device's offset value and offset step for the block's
					// type and scale, both in A or V.
					if (typeA == 0) {
						controller.getConnection().getHandler();
						max = ScioStatDevice.getOffsetValue(mode, 0, scaleA);
						controller.getConnection().getHandler();
						min = ScioStatDevice.getOffsetStep(mode, 0, scaleA);
						unit = "mA";
					} else {
						controller.getConnection().getHandler();
						max = ScioStatDevice.getOffsetValue(mode, 1, scaleA);
						controller.getConnection().getHandler();
						min = ScioStatDevice.getOffsetStep(mode, 1, scaleA);
						unit = "mV";
					}
				} else {
					if (typeB == 0) {
						controller.getConnection().getHandler();
						max = ScioStatDevice.getOffsetValue(mode, 0, scaleB);
						controller.getConnection().getHandler();
						min = ScioStatDevice.getOffsetStep(mode, 0, scaleB);
						unit = "mA";
					} else {
						controller.getConnection().getHandler();
						max = ScioStatDevice.getOffsetValue(mode, 1, scaleB);
						controller.getConnection().getHandler();
						min = ScioStatDevice.getOffsetStep(mode, 1, scaleB);
						unit = "mV";
					}
				}
				
				// Null after a parse failure; the first access below then throws and is handled by
				// the catch.
				setValues[i] = parseChannelValues(i+1);
				
				// The method decides how many leading values are amplitudes to convert and check.
				int method = (Integer) methodBoxes[i].getSelectedItem();
				
				// Amplitudes are converted from mA or mV to A or V before comparison; the times at
				// indices 2 and 3 are not range-checked. Values above max fail even on an inactive
				// channel, while values below min fail only on active ones. For example 250 mA
				// becomes 0.25 and fails when max is 0.2, with the range reported back in mA.
				try {
					switch (method) {
					 case 1:
							setValues[i][0] /= 1e3;
							
							if (setValues[i][0] > max ||
								(setValues[i][0] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3
										+ unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										JOptionPane.ERROR_MESSAGE);
								return;
							}
							break;
					 // Methods 2 to 5 check both amplitudes, at indices 0 and 1, in the same way
					 // as method 1 checks its single value.
					 case 2:
							setValues[i][0] /= 1e3;
							setValues[i][1] /= 1e3;
							
							if (setValues[i][0] > max ||
								(setValues[i][0] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3
										+ unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										JOptionPane.ERROR_MESSAGE);
								return;
							}
							if (setValues[i][1] > max ||
								(setValues[i][1] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3 
										 + unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										 JOptionPane.ERROR_MESSAGE);
								return;
							}
							break;
					 case 3:
							setValues[i][0] /= 1e3;
							setValues[i][1] /= 1e3;
							
							if (setValues[i][0] > max ||
								(setValues[i][0] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3
										+ unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										JOptionPane.ERROR_MESSAGE);
								return;
							}
							if (setValues[i][1] > max ||
								(setValues[i][1] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3 
										 + unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										 JOptionPane.ERROR_MESSAGE);
								return;
							}
							break;
					 case 4:
							setValues[i][0] /= 1e3;
							setValues[i][1] /= 1e3;
							
							if (setValues[i][0] > max ||
								(setValues[i][0] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3
										+ unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										JOptionPane.ERROR_MESSAGE);
								return;
							}
							if (setValues[i][1] > max ||
								(setValues[i][1] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3 
										 + unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										 JOptionPane.ERROR_MESSAGE);
								return;
							}
							break;
					 case 5:
							setValues[i][0] /= 1e3;
							setValues[i][1] /= 1e3;
							
							if (setValues[i][0] > max ||
								(setValues[i][0] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3
										+ unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										JOptionPane.ERROR_MESSAGE);
								return;
							}
							if (setValues[i][1] > max ||
								(setValues[i][1] < min && activeBoxes[i].isSelected())) {
								JOptionPane.showMessageDialog(SetupDialog4.this,
										"Set-Value for channel " + (i+1) + " is out of range (" + min*1e3 
										 + unit + " - " + max*1e3 + unit + ").", "Could not create setup",
										 JOptionPane.ERROR_MESSAGE);
								return;
							}
							break;
					}
				} catch (Exception e) {
					// Reached on a null parse result or too few values, such as one value for a
					// four-value method. An active channel then stops the ok action with an error;
					// an inactive one is stored as the single value 0.
					if (activeBoxes[i].isSelected()) {
						JOptionPane.showMessageDialog(SetupDialog4.this,
								"Could not parse set-value for channel " + (i+1),
								 "Could not create setup", JOptionPane.ERROR_MESSAGE);
						return;
					} else {
						// The placeholder keeps setValues free of nulls for the setChannel loop
						// below.
						setValues[i] = new double[] { 0 };
					}
				}
			} 

			// create the setup --- all values are considered valid 
			MeasurementSetup4 setup = new MeasurementSetup4(frequency, runtime, mode, scaleA, scaleB);
			// Names are taken as typed, without any check.
			setup.setName(setupNameField.getText());
			setup.setSaveName(fileNameField.getText());
			
			// A new setup is added to the device view's data; when editing, the existing object
			// receives the new settings and replaces the local variable, so the channel loop
			// writes into whichever object is kept.
			if (this.setup == null) {
				controller.getMainWindow().getDeviceView().getData().addSetup(setup);
			} else {
				this.setup.setMode(mode);
				this.setup.setScaleA(scaleA);
				this.setup.setScaleB(scaleB);
				this.setup.setName(setup.getName2());
				this.setup.setSaveName(setup.getSaveName());
				this.setup.setFrequency(frequency);
				this.setup.setMeasureTime(runtime);
				setup = this.setup;
			}
			
			// Writes each channel's active flag (1 or 0), its block's type code, the method number
			// and the converted set values.
			for (int i = 0; i < activeBoxes.length; i++) {
				setup.setChannel(i+1, activeBoxes[i].isSelected() ? 1 : 0, i < 4 ? typeA : typeB,
						((Integer) methodBoxes[i].getSelectedItem()).intValue(), setValues[i]);
			}
			
			// close window
			dispose();
		} else if ( actionEvent.getSource() == cancelButton ) {
			// Cancel discards all edits, since nothing is written before the ok branch completes.
			dispose();
		} else if ( actionEvent.getSource() instanceof JButton ) {
			// Maps the clicked set button to its row; the wizard opens only for an active channel
			// and runs entirely inside its constructor.
			JButton src = (JButton) actionEvent.getSource();
			int id = -1;
			
			for (int j = 0; j < valueFields.length; j++) {
				if (src == setButtons[j]) {
					id = j;
					break;
				}
			}
			
			if (id != -1 && activeBoxes[id].isSelected()) {
				new ChannelWizard(id+1, (Integer) methodBoxes[id].getSelectedItem(),
										valueFields[id].getText());
			}
		} else if (actionEvent.getActionCommand() == "escape") {
			dispose();
		} else {
			System.out.println("Unknown actionSource");
		}
	}

	// ListCellRenderer method -------------------------------------------------------
	@Override
	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Builds a fresh label on each call, showing the method's icon and the device's name for
		// it; selection and focus state are not drawn.
		JLabel l = new JLabel();
		ImageIcon icon = null;
		
		// Reference comparison works here because the items were autoboxed from int literals, and
		// Integer.valueOf returns cached instances for small values, so 1 to 5 are the same
		// objects. Icon paths are resolved relative to the working directory.
		if (value == Integer.valueOf(1)) {
			icon = new ImageIcon("Icons\\const.png");
		} else if (value == Integer.valueOf(2)) {
			icon = new ImageIcon("Icons\\dreieck.png");
		} else if (value == Integer.valueOf(3)) {
			icon = new ImageIcon("Icons\\rechteck.png");
		} else if (value == Integer.valueOf(4)) {
			icon = new ImageIcon("Icons\\sin.png");
		} else if (value == Integer.valueOf(5)) {
			icon = new ImageIcon("Icons\\linSweep.png");
		}
		
		// The value is cast to Integer, so the renderer expects only method numbers from the
		// method boxes.
		String text = ScioStatDevice.channelTypeName(((Integer) value).intValue());
		
		
		l.setIcon(icon);
		l.setText(text);
		
		return l;
	}

	// helper class for editing the set-values of a channel ----------------------------------
	final class ChannelWizard implements DocumentListener {
		
		/**
		 * The method number (1-5) that picks the waveform formula in computeWaveform.
		 */
		private int channelType;
		/**
		 * These fields shadow the dialog's valueFields and unitLabels; the dialog's own arrays are
		 * reached through SetupDialog4.this.
		 */
		private JTextField[] valueFields;
		private JLabel[] nameLabels, unitLabels;
		/**
		 * plotData is the only signal plotPanel draws; updatePlot empties and refills it from the
		 * fields.
		 */
		private Signal plotData;
		private Plotter plotPanel;
		
		
		/**
		 * Runs the whole wizard: the modal confirm dialog blocks inside this constructor, and on
		 * ok the edited values are written back to the dialog's field for channel id (1-based).
		 * type is the method number.
		 */
		private ChannelWizard(int id, int type, String value) {
			channelType = type;
			
			// Splits the current text like parseChannelValues does, but an unparsable part throws
			// out of the constructor instead of returning null.
			String[] strings = value.replaceAll("\\s", "").split(",");
			double[] values = new double[strings.length];
			for (int i = 0; i < strings.length; i++) {
				values[i] = Double.parseDouble(strings[i]);
			}
			
			plotData = new Signal();
			plotPanel = new Plotter();
			// Removing every mouse, motion and wheel listener below turns the plot into a static
			// preview.
			plotPanel.addSignal(plotData);
			
			// remove some interaction listeners
			while(plotPanel.getMouseListeners().length > 0)
				plotPanel.removeMouseListener(plotPanel.getMouseListeners()[0]);
			while(plotPanel.getMouseMotionListeners().length > 0)
				plotPanel.removeMouseMotionListener(plotPanel.getMouseMotionListeners()[0]);
			while(plotPanel.getMouseWheelListeners().length > 0)
				plotPanel.removeMouseWheelListener(plotPanel.getMouseWheelListeners()[0]);
			
			// deploy unit to plot (id is 1-based)
			String unit = SetupDialog4.this.unitLabels[id - 1].getText();
			plotPanel.setXAxisLabel("Time in s");
			plotPanel.setYAxisLabel("Set-Value in " + unit);
			
			
			// Method 1 gets one field; methods 2 to 5 get four, the amplitudes in the block's unit
			// and the last two in seconds.
			if (type == 1) {
				valueFields = new JTextField[1];
				nameLabels = new JLabel[] { new JLabel("Value") };
				unitLabels = new JLabel[] { new JLabel(SetupDialog4.this.unitLabels[id - 1].getText()) };
			} else if (type == 2) {
				valueFields = new JTextField[4];
				nameLabels = new JLabel[] { new JLabel("Min-Value"), new JLabel("Max-Value"),
										    new JLabel("Periode"), new JLabel("Time-Offset") };
				unitLabels = new JLabel[] { new JLabel(unit), new JLabel(unit), new JLabel("s"),
											new JLabel("s") };
			} else if (type == 3) {
				valueFields = new JTextField[4];
				nameLabels = new JLabel[] { new JLabel("Min-Value"), new JLabel("Max-Value"),
									    new JLabel("Periode"), new JLabel("Time-Offset") };
				unitLabels = new JLabel[] { new JLabel(unit), new JLabel(unit), new JLabel("s"),
										new JLabel("s") };
			} else if (type == 4) {
				valueFields = new JTextField[4];
				nameLabels = new JLabel[] { new JLabel("Min-Value"), new JLabel("Max-Value"),
									    new JLabel("Periode"), new JLabel("Time-Offset") };
				unitLabels = new JLabel[] { new JLabel(unit), new JLabel(unit), new JLabel("s"),
										new JLabel("s") };
			} else if (type == 5) {
				valueFields = new JTextField[4];
				nameLabels = new JLabel[] { new JLabel("Min-Value"), new JLabel("Max-Value"),
									    new JLabel("Length"), new JLabel("Time-Offset") };
				unitLabels = new JLabel[] { new JLabel(unit), new JLabel(unit), new JLabel("s"),
											new JLabel("s") };
			}
			
			// A value count that does not fit the method, such as one value for a triangle, is
			// replaced by all zeros after a warning.
			if (values.length != valueFields.length) {
				JOptionPane.showMessageDialog(SetupDialog4.this,
						"The parameter you entered are not as expected.",
						 "Checking Parameter", JOptionPane.WARNING_MESSAGE);
				
				values = new double[valueFields.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = 0;
				}
			}
			
			// The listener is attached before setText, so each setText already triggers
			// updatePlot; while later fields are still null, updatePlot ends in its generic catch.
			for (int i = 0; i < values.length; i++) {
				valueFields[i] = new JTextField(20);
				valueFields[i].getDocument().addDocumentListener(this);
				valueFields[i].setText(Double.toString(values[i]));
			}
			
			JPanel contentPane = new JPanel(new GridBagLayout());
			
			JLabel l = new JLabel("Channel " + id);
			// The subtitle combines the block's channel type with the method's name.
			String modeText = (String) (id <= 4 ? SetupDialog4.this.channelTypeBoxA.getSelectedItem() : SetupDialog4.this.channelTypeBoxB.getSelectedItem());
			String labelText = modeText + " - " + ScioStatDevice.channelTypeName(type);
			JLabel ll = new JLabel(labelText);
			
			int line = 0;
			MathDspUtils.addToGridBag(contentPane, l, 0, line, 3, 1, 1, 0);
			line++;
			MathDspUtils.addToGridBag(contentPane, ll, 0, line, 3, 1, 1, 0);
			line++;
			
			MathDspUtils.addToGridBag(contentPane, plotPanel, 0, line, 3, 1, 1, 1);
			line++;
			
			for (int i = 0; i < valueFields.length; i++) {
				MathDspUtils.addToGridBag(contentPane, nameLabels[i], 0, line, 1, 1, 0, 0);
				MathDspUtils.addToGridBag(contentPane, valueFields[i], 1, line, 1, 1, 0, 0);
				MathDspUtils.addToGridBag(contentPane, unitLabels[i], 2, line, 1, 1, 0, 0);
				line++;
			}
			
			// updatePlot runs again once all fields exist, so the first preview covers every
			// value.
			contentPane.setPreferredSize(new Dimension(300, 300));
			updatePlot();
			
			int returnType = JOptionPane.showConfirmDialog(SetupDialog4.this, contentPane,
														   "Set-Value Wizard",
														   JOptionPane.OK_CANCEL_OPTION);
			
			// Cancel or closing the dialog leaves the channel's field unchanged.
			if (returnType != JOptionPane.OK_OPTION) {
				return;
			}
			
			// Fields are reparsed here because the user may have edited them since they were
			// filled.
			for (int i = 0; i < values.length; i++) {
				values[i] = Double.parseDouble(valueFields[i].getText());
			}

			// Joins with ", " and strips the final separator, so [1.0, 2.0, 0.5, 0.0] becomes
			// "1.0, 2.0, 0.5, 0.0".
			String newValues = "";
			for (int i = 0; i < values.length; i++) {
				newValues += values[i] + ", ";
			}
			newValues = newValues.substring(0, newValues.length()-2);
			
			SetupDialog4.this.valueFields[id-1].setText(newValues);
		}

		// DocumentListener methods -------------------------------------------------------
		@Override
		public final void changedUpdate(DocumentEvent arg0) {
			// Every change to any field's document redraws the preview.
			updatePlot();
		}

		@Override
		public final void insertUpdate(DocumentEvent arg0) {
			updatePlot();
		}

		@Override
		public final void removeUpdate(DocumentEvent arg0) {
			updatePlot();
		}
		
		/**
		 * Parses every field in order; the first unparsable one turns red and empties the plot,
		 * while fields parsed before it are already reset to white. When all parse, the waveform
		 * is recomputed and drawn.
		 */
		private void updatePlot() {
			double[] values = new double[valueFields.length];
			
			for (int i = 0; i < values.length; i++) {
				try {
					values[i] = Double.parseDouble(valueFields[i].getText());
					valueFields[i].setBackground(Color.WHITE);
				} catch (NumberFormatException e) {
					valueFields[i].setBackground(Color.RED);
					plotData.clear();
					plotPanel.repaint();
					return;
				} catch (Exception ex) {
					// Reached during construction while some fields are still null; the plot is
					// left as it was.
					return;
				}
			}
			
			// Both rows are empty for invalid parameters, which leaves the plot blank after the
			// clear below.
			double[][] data = computeWaveform(channelType, values);
			
			plotData.clear();
			plotData.setColumns(data[0], data[1]);
			plotPanel.repaint();
		}
		
		/**
		 * Returns time in row 0 and set value in row 1. Both rows stay empty when min exceeds max
		 * or length is not positive.
		 */
		private static double[][] computeWaveform(int method, double[] values) {
			
			double[][] waveform = new double[2][0];
			
			double min, max, length, phase;
			
			switch (method) {
			case 1:
				// A constant value over 0 to 100 s in 0.01 s steps, whatever the other fields
				// hold.
				waveform[0] = MathUtil.rangeByIncrement(0, 100, 0.01);
				waveform[1] = new double[waveform[0].length];
				
				for (int i = 0; i < waveform[1].length; i++) {
					waveform[1][i] = values[0];
				}
				break;
				
			case 2:
				min = values[0];
				max = values[1];
				length = values[2];
				phase = values[3];
				
				if (!(min > max) && !(length <= 0)) {
					// Periodic methods span three periods plus the absolute time offset, sampled
					// every 0.01 s.
					waveform[0] = MathUtil.rangeByIncrement(0, 3*length+Math.abs(phase), 0.01);
					waveform[1] = new double[waveform[0].length];
					
					for (int i = 0; i < waveform[1].length; i++) {
						// Triangle that rises from min at the offset to max half a period later.
						// With min 0, max 10, length 4, phase 0: at t=2, 2*2/4 % 2 = 1 gives 1-|0|
						// = 1, so 10; at t=0 it gives 1-|-1| = 0, so 0. Before the offset Java's
						// negative remainder drives the term to zero or below, which is clamped to
						// min.
						waveform[1][i] = (max-min)*Math.max(1 - Math.abs(2*(waveform[0][i] - phase)/length % 2 - 1), 0) + min;
					}
				}
				break;
				
			case 3:
				min = values[0];
				max = values[1];
				length = values[2];
				phase = values[3];
				
				if (!(min > max) && !(length <= 0)) {
					waveform[0] = MathUtil.rangeByIncrement(0, 3*length+Math.abs(phase), 0.01);
					waveform[1] = new double[waveform[0].length];
					
					// a is the half swing and b the midpoint between min and max.
					double a = (max-min)/2;
					double b = (max+min)/2;
					
					for (int i = 0; i < waveform[1].length; i++) {
						// The first half of each period sits at min and the second half at max:
						// min 0, max 10, length 4, phase 0 gives 0 at t=1 (0.25-0.5 < 0) and 10 at
						// t=3. Exactly mid-period signum is 0, giving the midpoint, and times
						// before the offset yield min.
						waveform[1][i] = a*Math.signum(((waveform[0][i] - phase)/length) % 1 - .5) + b;
					}
				} 
				break;
				
			case 4:
				min = values[0];
				max = values[1];
				length = values[2];
				phase = values[3];
				
				if (!(min > max) && !(length <= 0)) {
					waveform[0] = MathUtil.rangeByIncrement(0, 3*length+Math.abs(phase), 0.01);
					waveform[1] = new double[waveform[0].length];
					
					double a = (max-min)/2;
					double b = (max+min)/2;
					
					for (int i = 0; i < waveform[1].length; i++) {
						// Sine between min and max with one cycle per length, crossing the
						// midpoint upwards at the offset.
						waveform[1][i] = a*Math.sin(2*Math.PI*(waveform[0][i] - phase)/length) + b;
					}
				}
				break;
				

			case 5:
				min = values[0];
				max = values[1];
				length = values[2];
				phase = values[3];
				
				if (!(min > max) && !(length <= 0)) {
					waveform[0] = MathUtil.rangeByIncrement(0, 3*length+Math.abs(phase), 0.01);
					waveform[1] = new double[waveform[0].length];
					
					for (int i = 0; i < waveform[1].length; i++) {
						// Ramp from min at the offset to max one length later, then held at max;
						// before the offset it continues below min. With min 0, max 10, length 5,
						// phase 1: t=3.5 gives 5, t=8 gives 10 and t=0 gives -2.
						waveform[1][i] = Math.min((waveform[0][i] - phase)/length*(max-min) + min, max);
					}
				}
				break;
			}
			
			return waveform;
		}
	}
}
