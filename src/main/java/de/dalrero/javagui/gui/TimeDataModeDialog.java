/*
 * Dialog that sets up and starts or stops a time-data acquisition on the connected device. The
 * constructor reads the channel count from the connection's EitDevice and stacks three panels:
 * channel checkboxes, settings (injection pair, ADC range, gain, data rate, burst) and start/close
 * buttons. actionPerformed handles every button. The start button calls toggleAcquisition, which
 * flips the running flag, checks the inputs, and then either builds and starts an
 * AvgDataModeStreamer from the current settings or asks the running one to stop. While it runs,
 * the close button is disabled.
 */
package de.dalrero.javagui.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.AvgDataModeStreamer;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class TimeDataModeDialog extends JDialog implements ActionListener
{	

	private MainController controller;

	/**
	 * The number of channels the device reports; it sizes channelBoxes and the injection lists, so
	 * it is set before any panel is built.
	 */
	private int channelCount;
	/**
	 * Created anew on each start; the stop branch of toggleAcquisition uses the instance from the
	 * last start.
	 */
	private AvgDataModeStreamer acquisition;
	private JPanel mainPanel;
	private JButton selectAllButton;
	private JButton deselectAllButton;
	private JCheckBox[] channelBoxes;
	private JTextField avgRateField;
	private JTextField burstField;
	private JComboBox<String> adcRangeCombo;
	private JComboBox<String> gainCombo;
	private JComboBox<String> injPosCombo;
	private JComboBox<String> injNegCombo;
	/**
	 * Matched by string in toggleAcquisition to pick the gain values 1, 10, 100 or 1000.
	 */
	private String[] gainOptions = {"1", "10", "100", "1000"};
	private JButton startButton;
	private JButton closeButton;




	/**
	 * True between a successful start and the next stop; toggleAcquisition flips it first and
	 * flips it back when a check fails.
	 */
	private boolean running = false;

	public TimeDataModeDialog(MainController controller)
	{
		super(controller.getMainWindow(), "Time Data Mode");
		this.controller = controller;
		channelCount = ((EitDevice)this.controller.
				getConnection().getHandler()).getChannelCount();

		// Create dialog's main panel
		mainPanel = new JPanel(new GridBagLayout());

		// Add channel panel
		MathDspUtils.addToGridBag(mainPanel, createChannelPanel(), 0, 0);

		// Add settings panel
		MathDspUtils.addToGridBag(mainPanel, createSettingsPanel(), 0, 1);

		// Add higher-level button panel
		MathDspUtils.addToGridBag(mainPanel, createButtonPanel(), 0, 2);

		this.setContentPane(mainPanel);
		this.pack();		
	}

	private JPanel createChannelPanel()
	{
		// Create channel selection buttons
		selectAllButton = new JButton("select all");
		selectAllButton.addActionListener(this);
		deselectAllButton = new JButton("deselect all");
		deselectAllButton.addActionListener(this);

		// Layout buttons to select all or no channels
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(buttonPanel, selectAllButton, 0, 0);
		MathDspUtils.addToGridBag(buttonPanel,  deselectAllButton, 1, 0);

		// Create individual channel selection buttons
		channelBoxes = new JCheckBox[channelCount];

		// Layout channel selection buttons
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createTitledBorder("Channels"));
		MathDspUtils.addToGridBag(p, buttonPanel, 0, 0, 8, 1, 1.0, 1.0);
		int i = 0;
		int y = 1;
		int x = 0;
		// Lays out the checkboxes eight per row under the select buttons, starting at row 1; with
		// 20 channels, rows 1 and 2 hold 8 boxes each and row 3 holds 4. Box labels are 1-based
		// channel numbers.
		while(i < channelCount)
		{
			channelBoxes[i] = new JCheckBox(Integer.toString(i+1));
			MathDspUtils.addToGridBag(p, channelBoxes[i], x, y);
			i++;
			x++;
			if(x == 8){
				x = 0;
				y++;
			}
		}

		// Preselect first channel
		channelBoxes[0].setSelected(true);

		return p;
	}

	private JPanel createSettingsPanel(){

		EitDevice dev = (EitDevice)this.controller.
				getConnection().getHandler();

		// Create settings groups
		String[] injChannels = new String[channelCount];
		for(int i = 0; i < injChannels.length; i++)
		{
			injChannels[i] = Integer.toString(i+1);
		}
		injPosCombo = new JComboBox<String>(injChannels);
		injNegCombo = new JComboBox<String>(injChannels);
		// Inj- starts on channel 2 while Inj+ stays on channel 1, so the first pair is already
		// distinct; this index needs at least two channels.
		injNegCombo.setSelectedIndex(1);

		adcRangeCombo = new JComboBox<String>(dev.getSupportedRanges());
		gainCombo = new JComboBox<String>(gainOptions);

		avgRateField = new JTextField("4000");
		avgRateField.addFocusListener(new FocusListener() {

			@Override
			public final void focusLost(FocusEvent arg0) {
				// Clamps the data rate to 2000–20000 Hz when focus leaves the field; negative or
				// non-numeric text gives -1 and is therefore reset to 2000.
				double val=parseNumber(avgRateField.getText());
				if(val>20000.0){

					avgRateField.setText(Double.toString(20000.0));
					JOptionPane.showMessageDialog(null, 

							"Avg Rate was set to 20000 Hz", "Value not correct", JOptionPane.ERROR_MESSAGE);

				}else if(val<2000.0){

					avgRateField.setText(Double.toString(2000.0));
					
					JOptionPane.showMessageDialog(null, 

							"Avg Rate was set to 2000 Hz", "Value not correct", JOptionPane.ERROR_MESSAGE);

				}
			}

			@Override
			public final void focusGained(FocusEvent arg0) {
			}
		});
		
		burstField = new JTextField("0");
		burstField.addFocusListener(new FocusListener() {

			@Override
			public final void focusLost(FocusEvent arg0) {

				// Only an upper limit is applied here; negative or non-numeric text gives -1 and
				// is rejected later by toggleAcquisition.
				if(parseNumber(burstField.getText())>65535.0){

					burstField.setText(Integer.toString(65535));

					JOptionPane.showMessageDialog(null, 

							"Burst Count was set to 0xFFFFFF", "Value not correct", JOptionPane.ERROR_MESSAGE);
				}

			}

			@Override
			public final void focusGained(FocusEvent arg0) {
			}
		});

		// Setup panel
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createTitledBorder("Settings"));

		MathDspUtils.addToGridBag(p, new JLabel(" Injection +: "), 0, 0);
		MathDspUtils.addToGridBag(p, injPosCombo, 1, 0);
		MathDspUtils.addToGridBag(p, new JLabel(" Injection -: "), 2, 0);
		MathDspUtils.addToGridBag(p, injNegCombo, 3, 0);

		MathDspUtils.addToGridBag(p, new JLabel(" ADC Range [V]: "), 0, 1);
		MathDspUtils.addToGridBag(p, adcRangeCombo, 1, 1);
		MathDspUtils.addToGridBag(p, new JLabel(" Gain: "), 2, 1);
		MathDspUtils.addToGridBag(p, gainCombo, 3, 1);

		MathDspUtils.addToGridBag(p, new JLabel(" Data Rate [Hz]: "), 0, 2);
		MathDspUtils.addToGridBag(p, avgRateField, 1, 2);
		MathDspUtils.addToGridBag(p, new JLabel(" Burst [s]: "), 2, 2);
		MathDspUtils.addToGridBag(p, burstField, 3, 2);

		return p;
	}

	private JPanel createButtonPanel(){

		// Create buttons
		startButton = new JButton("start");
		startButton.addActionListener(this);
		closeButton = new JButton("close");
		closeButton.addActionListener(this);

		// Setup panel
		JPanel p = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(p, startButton, 0, 0);
		MathDspUtils.addToGridBag(p, closeButton, 1, 0);

		return p;
	}

	public final void toggleAcquisition(){
		running = !running;

		if(running)
		{
			int injPos = injPosCombo.getSelectedIndex();
			int injNeg = injNegCombo.getSelectedIndex();
			// Compares combo indexes; both combos hold the same list, so equal indexes mean the
			// same channel.
			boolean injChSameValue = injPos == injNeg ? true : false;
			
			if(injChSameValue){
				//Two injection channels must be different
				JOptionPane.showMessageDialog(this, "Please select different channels for Inj+ and Inj-", "Injection Error", JOptionPane.ERROR_MESSAGE);
				running = !running;
				return;
			}
		

			closeButton.setEnabled(false);
			int adcRangeIndex = adcRangeCombo.getSelectedIndex();
			String gainString = (String)gainCombo.getSelectedItem();
			// Any gain string other than the first three options falls through to 1000.
			int gainValue = 1000;
			if(gainString.equals(gainOptions[0])) gainValue = 1;
			else if(gainString.equals(gainOptions[1])) gainValue = 10;
			else if(gainString.equals(gainOptions[2])) gainValue = 100;

			double avgRate=parseNumber(avgRateField.getText());
			double burst=parseNumber(burstField.getText());
			// parseNumber's -1 marks invalid text; the start is dropped without a message, and the
			// running flag and close button are restored.
			if(avgRate==-1||burst==-1){
				
				running = !running;
				closeButton.setEnabled(true);
			}else{
				// Create channel list
				int enabledChannelCount = 0;
				// Two passes: first count the checked boxes to size the array, then fill it with
				// 1-based channel numbers. For example, boxes 0 and 2 checked give {1, 3}, and no
				// checked box gives an empty array.
				for(int i = 0; i < channelBoxes.length; i++)
				{
					if(channelBoxes[i].isSelected()) enabledChannelCount++;
				}

				int[] channels = new int[enabledChannelCount];
				int idx = 0;
				for(int k = 0; k < channelBoxes.length; k++)
				{
					if(channelBoxes[k].isSelected())
					{
						channels[idx++] = k+1;
					}
				}

				acquisition = new AvgDataModeStreamer(controller, 
						avgRate, burst, channels);

				// The combo items are the 1-based channel numbers as text, so parsing them gives
				// the channel and not the index.
				acquisition.setInjectionChannels(
						Integer.parseInt((String)injPosCombo.getSelectedItem()), 
						Integer.parseInt((String)injNegCombo.getSelectedItem()));
				acquisition.setAdcRange(adcRangeIndex);
				acquisition.setGain(gainValue);
				acquisition.setTimeDataWindow(this);
				// Relabelled before the start, so the next press of the same button takes the stop
				// branch.
				startButton.setText("stop");
				acquisition.start();
				
			}
		}else
		{
			closeButton.setEnabled(true);
			// Stop is only requested from the streamer; the button returns to start at once,
			// without waiting for it.
			acquisition.requestStop();
			startButton.setText("start");
		}
	}

	/**
	 * Returns the number truncated toward zero as a double, or -1.0 for negative or non-numeric
	 * text; for example "4000.9" gives 4000.0 and "-5" gives -1.0.
	 */
	private static double parseNumber(String number){
		
		double val;
		try{
			val=Double.parseDouble(number);
			if(val<0)return -1.0;
		}catch(Exception ex){
			return -1.0;
		}
		return (int)val;
	}
	
	@Override
	public final void actionPerformed(ActionEvent ae)
	{
		Object source = ae.getSource();

		if(source == startButton)
		{
			toggleAcquisition();

		}else if(source == closeButton)
		{
			TimeDataModeDialog.this.dispose();   
		}else if(source == selectAllButton){
			for(int i=0; i<channelBoxes.length; i++){
				channelBoxes[i].setSelected(true);
			}
		}else if(source == deselectAllButton){
			for(int i=0; i<channelBoxes.length; i++){
				channelBoxes[i].setSelected(false);
			}
		}
	}
}
