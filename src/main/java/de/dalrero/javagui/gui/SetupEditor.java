/*
 * Shows a modeless dialog for creating or editing a two-module measurement setup: its name, a
 * frequency, and for each module a mode (1 shown as Constant, 2 as Cyclic), a parameter list and a
 * four-byte channel mask. The parameter and channel fields are disabled, so their text only
 * changes through the channel checkbox dialog, the SetValueWizard with its live preview plot, or a
 * mode change that resets the parameters to defaults. All edits are kept as strings in the text
 * fields until OK. OK parses those strings and either adds a new setup to the controller's device
 * data or writes them back into the setup given to the constructor.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.VoltammetryDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * The dialog is its own listener for every button, both mode combos and the Escape key. It is also
 * the cell renderer for both mode combos.
 */
public final class SetupEditor extends JDialog implements ActionListener, ListCellRenderer
{
	/**
	 * Used to reach the main window, which is both the dialog owner and the place new setups are
	 * added to.
	 */
	private MainController controller;
	/**
	 * Null means OK creates a new setup; otherwise OK writes the edits back into this object.
	 */
	private MeasurementSetupECX2_32 setup;
	
	private JTextField setupNameField;
	private JTextField module1ParamField;
	private JTextField module2ParamField;
	/**
	 * Holds four space-separated tokens, each "0x" followed by one hex byte of a channel mask.
	 */
	private JTextField module1ChannelField;
	private JTextField module2ChannelField;
	private JComboBox<Double> frequencyCombo;
	
	private JComboBox<Integer> module1ModeCombo;
	private JComboBox<Integer> module2ModeCombo;
	
	private JButton okButton;
	private JButton cancelButton;
	private JButton module1ChannelButton;
	private JButton module2ChannelButton;
	private JButton module1ParamButton;
	private JButton module2ParamButton;
	
	/**
	 * Builds and shows the dialog straight away, because initComponents ends with
	 * setVisible(true); the dialog starts with default values.
	 */
	public SetupEditor(MainController controller)
	{
		super(controller.getMainWindow(), "Setup Configuration");
		this.controller = controller;
		this.setup = null;
		initComponents();
	}
	
	/**
	 * Fills the already visible dialog from an existing setup, turning its channel ints and param
	 * doubles into the same text formats that actionPerformed parses on OK.
	 */
	public SetupEditor(MainController controller, MeasurementSetupECX2_32 setup)
	{
		this(controller);
		this.setup = setup;
		setupNameField.setText(this.setup.getName2());
		
		int[] channels = this.setup.getChannels(1);
		String channelText = "";
		for(int i=0; i<channels.length; i++)
		{
			if(!channelText.isEmpty()) channelText += " ";
			channelText += "0x"+MathDspUtils.intsToHex(new int[]{channels[i]}); 
		}
		module1ChannelField.setText(channelText);
		
		channels = this.setup.getChannels(2);
		channelText = "";
		for(int i=0; i<channels.length; i++)
		{
			if(!channelText.isEmpty()) channelText += " ";
			channelText += "0x"+MathDspUtils.intsToHex(new int[]{channels[i]}); 
		}
		module2ChannelField.setText(channelText);
		
		// setSelectedItem fires an action event, and updateDefaultParam handles it by overwriting
		// the parameter field with defaults. The parameter text must therefore be written after
		// the modes, as it is below.
		module1ModeCombo.setSelectedItem(this.setup.getMode(1));
		module2ModeCombo.setSelectedItem(this.setup.getMode(2));
		
		double[] params = this.setup.getParams(1);
		String paramText = "";
		for(int i=0; i<params.length; i++)
		{
			// Joins with ", " because the OK handler splits on exactly that separator.
			if(!paramText.isEmpty()) paramText += ", ";
			paramText += params[i];
		}
		module1ParamField.setText(paramText);
		
		params = this.setup.getParams(2);
		paramText = "";
		for(int i=0; i<params.length; i++)
		{
			if(!paramText.isEmpty()) paramText += ", ";
			paramText += params[i];
		}
		module2ParamField.setText(paramText);
	}
	
	private void initComponents()
	{
		setupNameField = new JTextField("setup", 15);
		// Sorts the frequency list and boxes it into a Double array. The length expression always
		// evaluates to 1, so the combo holds a single entry.
		double[] freqs = new double[]{10.0};
		Arrays.sort(freqs);
		Double[] sortedFreqs = new Double[freqs.length-freqs.length+1];
		for(int i=freqs.length-freqs.length; i<=freqs.length-1; i++)
			sortedFreqs[i] = freqs[i];
		frequencyCombo = new JComboBox<Double>(sortedFreqs);
		frequencyCombo.setSelectedItem(10.0);
		
		// Mode codes shared by both combos; the renderer turns them into labels and icons.
		Integer[] channelMethods = new Integer[]{1,2};
		module1ModeCombo = new JComboBox<Integer>(channelMethods);
		module1ModeCombo.addActionListener(this);
		module1ModeCombo.setRenderer(this);
		module1ModeCombo.setEnabled(true);
		// "0.0" is the default for mode 1, the first combo entry. Changing the mode replaces it
		// through updateDefaultParam.
		module1ParamField = new JTextField("0.0", 20);
		module1ParamField.setEnabled(false);
		module1ParamField.setEditable(false);
		module1ParamButton = new JButton("set");
		module1ParamButton.addActionListener(this);
		
		module1ChannelField = new JTextField("0xFF 0xFF 0xFF 0xFF");
		module1ChannelField.setEnabled(false);
		module1ChannelField.setEnabled(false);
		module1ChannelButton = new JButton("set");
		module1ChannelButton.addActionListener(this);
		
		module2ModeCombo = new JComboBox<Integer>(channelMethods);
		module2ModeCombo.addActionListener(this);
		module2ModeCombo.setRenderer(this);
		module2ModeCombo.setEnabled(true);
		module2ParamField = new JTextField("0.0", 20);
		module2ParamField.setEnabled(false);
		module2ParamField.setEditable(false);
		module2ParamButton = new JButton("set");
		module2ParamButton.addActionListener(this);
		
		module2ChannelField = new JTextField("0xFF 0xFF 0xFF 0xFF");
		module2ChannelField.setEnabled(false);
		module2ChannelField.setEnabled(false);
		module2ChannelButton = new JButton("set");
		module2ChannelButton.addActionListener(this);
		
		okButton = new JButton("ok");
		okButton.addActionListener(this);
		cancelButton = new JButton("cancel");
		cancelButton.addActionListener(this);
		
		Insets defaultInsets = new Insets(0, 10, 0, 10);
		
		JPanel upperContentPane = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("Setup-Name", JLabel.LEFT), 0, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, defaultInsets);
		MathDspUtils.addToGridBag(upperContentPane, setupNameField, 1, 0, 2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(upperContentPane, new JLabel("Frequency", JLabel.LEFT), 0, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, defaultInsets);
		MathDspUtils.addToGridBag(upperContentPane, frequencyCombo, 1, 1, 2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		
		JPanel lowerContentPane = new JPanel(new GridBagLayout());
		
		JPanel lowerContentAPanel = new JPanel(new GridBagLayout());
		lowerContentAPanel.setBorder(BorderFactory.createTitledBorder("Module 1"));
		MathDspUtils.addToGridBag(lowerContentAPanel, new JLabel("Mode", JLabel.LEFT), 0, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentAPanel, module1ModeCombo, 1, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentAPanel, new JLabel("Parameter", JLabel.LEFT), 0, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentAPanel, module1ParamField, 1, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentAPanel, module1ParamButton, 2, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentAPanel, new JLabel("Channel", JLabel.LEFT), 0, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentAPanel, module1ChannelField, 1, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentAPanel, module1ChannelButton, 2, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		
		JPanel lowerContentBPanel = new JPanel(new GridBagLayout());
		lowerContentBPanel.setBorder(BorderFactory.createTitledBorder("Module 2"));
		MathDspUtils.addToGridBag(lowerContentBPanel, new JLabel("Mode", JLabel.LEFT), 0, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentBPanel, module2ModeCombo, 1, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentBPanel, new JLabel("Parameter", JLabel.LEFT), 0, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentBPanel, module2ParamField, 1, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentBPanel, module2ParamButton, 2, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentBPanel, new JLabel("Channel", JLabel.LEFT), 0, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentBPanel, module2ChannelField, 1, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		MathDspUtils.addToGridBag(lowerContentBPanel, module2ChannelButton, 2, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, defaultInsets);
		
		MathDspUtils.addToGridBag(lowerContentPane, lowerContentAPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH);
		MathDspUtils.addToGridBag(lowerContentPane, lowerContentBPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		JPanel contentPane = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(contentPane, upperContentPane, 0, 0, 3, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST);
		MathDspUtils.addToGridBag(contentPane, new JSeparator(JSeparator.HORIZONTAL), 0, 1, 3, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(contentPane, lowerContentPane, 0, 2, 3, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(contentPane, new JSeparator(JSeparator.HORIZONTAL), 0, 3, 3, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(contentPane, buttonPanel, 0, 4, 3, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, new Insets(0, 50, 0, 50));
		
		// Routes Escape anywhere in the window to actionPerformed with the action command
		// "escape", which closes the dialog.
		KeyStroke esc = KeyStroke.getKeyStroke("ESCAPE");
		getRootPane().registerKeyboardAction(this, "escape", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		setContentPane(contentPane);
		pack();
		setResizable(false);
		// Center on the owner, then show; the JDialog(owner, title) constructor used above makes
		// the dialog modeless.
		setLocationRelativeTo(this.controller.getMainWindow());
		setVisible(true);
	}
	
	@Override
	public final Component getListCellRendererComponent(JList lista, Object value, int posizione, boolean isSelected, boolean cellHasFocus)
	{
		JLabel cellLabel = new JLabel();
		if(isSelected)
			cellLabel.setForeground(Color.BLUE);
		ImageIcon iconName = null;
		String descTipo = "";
		if(value == Integer.valueOf(1))
		{
			// Relative path, so the icon is looked up from the working directory on every render.
			iconName = new ImageIcon("Icons\\const.png");
			descTipo = "Constant";
		}
		else if(value == Integer.valueOf(2))
		{
			iconName = new ImageIcon("Icons\\dreieck.png");
			descTipo = "Cyclic";
		}
		cellLabel.setIcon(iconName);
		cellLabel.setText(descTipo);
		return cellLabel;
	}
	
	/**
	 * Opens a modal checkbox grid for one module's channel mask and writes the result back to the
	 * field on OK. Module numbers other than 1 and 2 do nothing.
	 */
	private void editChannels(int module)
	{
		JTextField channelField;
		if(module == 1)
			channelField = module1ChannelField;
		else if(module == 2)
			channelField = module2ChannelField;
		else
			return;
		
		// Each space-separated token becomes one row of eight checkboxes; box j is selected when
		// bit j of the parsed byte is set. For example, "0x05" selects boxes 0 and 2 of that row.
		String[] chStrings = channelField.getText().split(" ");
		// Four rows of eight boxes, 32 channels in all, matching the four tokens the OK handler
		// expects.
		final JCheckBox[][] channels = new JCheckBox[4][8];
		
		for(int i=0; i<chStrings.length; i++)
		{
			int act = Integer.parseInt(chStrings[i].replaceFirst("0x", ""), 16);
			
			for(int j=0; j<8; j++)
			{
				channels[i][j] = new JCheckBox();
				if((act & (1<<j)) != 0)
					channels[i][j].setSelected(true);
				else
					channels[i][j].setSelected(false);
			}
		}
		JButton allButton = new JButton("set / clear all");
		allButton.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(ActionEvent e)
				{
					// select all if fewer than half are selected, otherwise clear all
					int allsel = 0;
					// Net count: +1 for each selected box and -1 for each cleared one. With 32
					// boxes and exactly 16 selected the sum is 0, so the check below clears
					// everything.
					for(int i=0; i<channels.length; i++)
						for(int j=0; j<channels[i].length; j++)
							if(channels[i][j].isSelected())
								allsel++;
							else
								allsel--;
					
					for(int i=0; i<channels.length; i++)
						for(int j=0; j<channels[i].length; j++)
							channels[i][j].setSelected(allsel<0);
				}
			});
		
		JPanel channelsPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(channelsPanel, new JLabel("Select active channels for module "+module), 0, 0, 10, 1, 1, 0);
		// Rows are labelled from the highest channel down. Row 0 gets "Ch32" on the left; after
		// its eight decrements chCount is 24, so the right label reads "Ch25". Row 1 then runs
		// from Ch24 to Ch17.
		int chCount = 32;
		for(int i=0; i<chStrings.length; i++)
		{
			MathDspUtils.addToGridBag(channelsPanel, new JLabel("Ch"+(chCount)), 0, i+1);
			for(int j=0; j<8; j++)
			{
				// Bit j goes in column 8-j, so bit 7 is leftmost in column 1 and bit 0 is
				// rightmost in column 8, next to the lower channel label.
				MathDspUtils.addToGridBag(channelsPanel, channels[i][j], 8-j, i+1);
				chCount--;
			}
			MathDspUtils.addToGridBag(channelsPanel, new JLabel("Ch"+(chCount+1)), 9, i+1);
		}
		MathDspUtils.addToGridBag(channelsPanel, allButton, 0, chStrings.length+1, 10, 1, 1, 0);
		
		// Blocks until the user closes the dialog. Cancel leaves the channel field unchanged even
		// if boxes were toggled.
		int okCancel = JOptionPane.showConfirmDialog(this, channelsPanel, "Channel selection", JOptionPane.OK_CANCEL_OPTION);
		if(okCancel != JOptionPane.OK_OPTION) return;
		
		String tmp = "";
		for(int i=0; i<channels.length; i++)
		{
			// Rebuilds each row's byte from its boxes. For example, boxes 0 and 3 selected give 1
			// + 8 = 9.
			int act = 0;
			for(int j=0; j<8; j++)
			{
				if(channels[i][j].isSelected())
					act += 1<<j;
			}
			if(!tmp.isEmpty()) tmp += " ";
			tmp += "0x"+MathDspUtils.intsToHex(new int[]{act}); 
		}
		channelField.setText(tmp);
	}
	
	/**
	 * Resets one module's parameter text to the defaults for its currently selected mode: one
	 * value for mode 1, three comma-separated values for mode 2. Any other mode leaves the text as
	 * it is.
	 */
	private void updateDefaultParam(int module)
	{
		JTextField paramField;
		int mode;
		if(module == 1)
		{
			paramField = module1ParamField;
			mode = (Integer)module1ModeCombo.getSelectedItem();
		}
		else if(module == 2)
		{
			paramField = module2ParamField;
			mode = (Integer)module2ModeCombo.getSelectedItem();
		}
		else return;
		
		if(mode == 1)
			paramField.setText("0.0");
		else if(mode == 2)
		{
			paramField.setText("0.0, 0.0, 0.0");
		}
	}
	
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		// OK parses every field into arrays before touching any setup, so a parse exception here
		// leaves the setup unchanged and the dialog open.
		if(e.getSource() == okButton)
		{
			int[] module1Channels = new int[4];
			int[] module2Channels = new int[4];
			double[] module1Params;
			double[] module2Params;
			
			// Reads exactly four tokens per module, in the format editChannels and the constructor
			// produce.
			String[] chansA = module1ChannelField.getText().split(" ");
			for(int i=0; i<4; i++)
				module1Channels[i] = Integer.parseInt(chansA[i].replaceFirst("0x", ""), 16);
			String[] chansB = module2ChannelField.getText().split(" ");
			for(int i=0; i<4; i++)
				module2Channels[i] = Integer.parseInt(chansB[i].replaceFirst("0x", ""), 16);
			
			// Splits on ", ", the separator written by the constructor, updateDefaultParam and the
			// wizard.
			String[] paramsA = module1ParamField.getText().split(", ");
			module1Params = new double[paramsA.length];
			for(int i=0; i<module1Params.length; i++)
				module1Params[i] = Double.parseDouble(paramsA[i]);
			String[] paramsB = module2ParamField.getText().split(", ");
			module2Params = new double[paramsB.length];
			for(int i=0; i<module2Params.length; i++)
				module2Params[i] = Double.parseDouble(paramsB[i]);
			
			if(setup == null)
			{
				MeasurementSetupECX2_32 newSetup = new MeasurementSetupECX2_32(setupNameField.getText());
				
				newSetup.setChannels(1, module1Channels);
				newSetup.setChannels(2, module2Channels);
				
				// The setup only receives a frequency call when the first combo entry is selected,
				// and it always passes a fixed 2. The combo only ever holds one entry.
				if(frequencyCombo.getSelectedIndex() == 0)
					newSetup.setFrequency(2);
				newSetup.setModeAndParams(1, (Integer)module1ModeCombo.getSelectedItem(), module1Params);
				newSetup.setModeAndParams(2, (Integer)module2ModeCombo.getSelectedItem(), module2Params);
				
				// New setups are handed to the main window's device view data; nothing else keeps
				// a reference to them.
				controller.getMainWindow().getDeviceView().getData().addSetup(newSetup);
			}
			else
			{
				// Edits mutate the setup passed in, so the caller sees the changes without any
				// further call.
				this.setup.setName(setupNameField.getText());
				
				this.setup.setChannels(1, module1Channels);
				this.setup.setChannels(2, module2Channels);
				
				if(frequencyCombo.getSelectedIndex() == 0)
					this.setup.setFrequency(2);
				this.setup.setModeAndParams(1, (Integer)module1ModeCombo.getSelectedItem(), module1Params);
				this.setup.setModeAndParams(2, (Integer)module2ModeCombo.getSelectedItem(), module2Params);
			}
			dispose();
		}
		else if(e.getSource() == cancelButton)
			dispose();
		else if(e.getActionCommand() == "escape")
			dispose();
		else if(e.getSource() == module1ChannelButton)
			editChannels(1);
		else if(e.getSource() == module2ChannelButton)
			editChannels(2);
		else if(e.getSource() == module1ParamButton)
			new SetValueWizard(1, (Integer)module1ModeCombo.getSelectedItem(), module1ParamField.getText());
		else if(e.getSource() == module2ParamButton)
			new SetValueWizard(2, (Integer)module2ModeCombo.getSelectedItem(), module2ParamField.getText());
		else if(e.getSource() == module1ModeCombo)
			updateDefaultParam(1);
		else if(e.getSource() == module2ModeCombo)
			updateDefaultParam(2);
	}
	
	/**
	 * Modal editor for one module's parameters. It shows one text field per parameter and a
	 * preview plot of the resulting set-value curve, redrawn on every keystroke. On OK it writes
	 * valid values back to the module's parameter field.
	 */
	final class SetValueWizard implements DocumentListener
	{
		/**
		 * The mode code (1 constant, 2 cyclic); it decides how many fields are shown and how the
		 * preview is computed.
		 */
		private int channelType;
		private JTextField[] valueFields;
		private JLabel[] nameLabels;
		private JLabel[] unitLabels;
		/**
		 * The single signal drawn by the plotter; updatePlot clears and refills it.
		 */
		private Signal dataSeries;
		private Plotter plotter;
		
		private SetValueWizard(int module, int channelType, String previousParams)
		{
			super();
			this.channelType = channelType;
			// Strips all whitespace before splitting on commas, so "0.5, -0.5, 0.1" parses to
			// three doubles.
			String[] tmp = previousParams.replaceAll("\\s", "").split(",");
			double[] params = new double[tmp.length];
			for(int i=0; i<tmp.length; i++)
				params[i] = Double.parseDouble(tmp[i]);
			this.dataSeries = new Signal();
			this.plotter = new Plotter();
			this.plotter.addSignal(dataSeries);
			
			// Removes every mouse, motion and wheel listener from the plotter, so the preview does
			// not react to mouse input.
			while(this.plotter.getMouseListeners().length > 0)
				this.plotter.removeMouseListener(this.plotter.getMouseListeners()[0]);
			while(this.plotter.getMouseMotionListeners().length > 0)
				this.plotter.removeMouseMotionListener(this.plotter.getMouseMotionListeners()[0]);
			while(this.plotter.getMouseWheelListeners().length > 0)
				this.plotter.removeMouseWheelListener(this.plotter.getMouseWheelListeners()[0]);
			
			String setValueUnit = "V";
			this.plotter.setXAxisLabel("Time in s");
			this.plotter.setYAxisLabel("Set-Value in "+setValueUnit);
			if(channelType == 1)
			{
				this.valueFields = new JTextField[1];
				this.nameLabels = new JLabel[]{new JLabel("Value")};
				this.unitLabels = new JLabel[]{new JLabel(setValueUnit)};
			}
			else if(channelType == 2)
			{
				this.valueFields = new JTextField[3];
				this.nameLabels = new JLabel[]{new JLabel("Min-Value"), new JLabel("Max-Value"), new JLabel("scanrate")};
				this.unitLabels = new JLabel[]{new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel("V/s")};
			}
			
			// A count mismatch, for example three stored values while mode 1 is selected, shows a
			// warning and starts all fields at 0.
			if(params.length != valueFields.length)
			{
				JOptionPane.showMessageDialog(
						SetupEditor.this,
						"The parameter you entered are not as expected.",
						"Checking Parameter",
						JOptionPane.WARNING_MESSAGE); 
				params = new double[valueFields.length];
				for(int i=0; i<params.length; i++)
					params[i] = 0;
			}
			
			// setText fires insertUpdate and so updatePlot while later fields are still null.
			// updatePlot's generic catch absorbs the resulting exception until the last field
			// exists.
			for(int i=0; i<params.length; i++)
			{
				valueFields[i] = new JTextField(20);
				valueFields[i].getDocument().addDocumentListener(this);
				valueFields[i].setText(Double.toString(params[i]));
			}
			
			JPanel valuesPanel = new JPanel(new GridBagLayout());
			JLabel moduleLabel = new JLabel("Module "+module);
			String rowString = "";
			if(channelType == 1)
				rowString = "Constant Voltammetry";
			else if(channelType == 2)
				rowString = "Cyclic Voltammetry";
			JLabel rowLabel = new JLabel(rowString);
			int row = 0;
			MathDspUtils.addToGridBag(valuesPanel, moduleLabel, 0, row++, 3, 1, 1, 0);
			MathDspUtils.addToGridBag(valuesPanel, rowLabel, 0, row++, 3, 1, 1, 0);
			MathDspUtils.addToGridBag(valuesPanel, plotter, 0, row++, 3, 1, 1, 1);
			for(int i=0; i<valueFields.length; i++)
			{
				MathDspUtils.addToGridBag(valuesPanel, nameLabels[i], 0, row, 1, 1, 0, 0);
				MathDspUtils.addToGridBag(valuesPanel, valueFields[i], 1, row, 1, 1, 1, 0);
				MathDspUtils.addToGridBag(valuesPanel, unitLabels[i], 2, row, 1, 1, 0, 0);
				row++;
			}
			valuesPanel.setPreferredSize(new Dimension(300, 300));
			
			// Draws the preview once all fields are filled, since the last setText call may have
			// returned early.
			updatePlot();
			
			int okCancel = JOptionPane.showConfirmDialog(
														SetupEditor.this,
														valuesPanel,
														"Set-Value Wizard",
														JOptionPane.OK_CANCEL_OPTION); 
			// On Cancel the module's parameter field keeps its previous text.
			if(okCancel != JOptionPane.OK_OPTION)
				return;
			
			for(int i=0; i<params.length; i++)
				params[i] = Double.parseDouble(valueFields[i].getText());
			
			// Values the device rejects are dropped silently, and the field keeps its previous
			// text.
			if(!VoltammetryDevice.isValidParams(this.channelType, params))
				return;
			
			// Appends ", " after each value and then trims the final two characters. For example,
			// 0.5 and 1.0 become "0.5, 1.0".
			String newParams = "";
			for(int i=0; i<params.length; i++)
				newParams += params[i]+", ";
			newParams = newParams.substring(0, newParams.length()-2);
			if(module == 1)
				module1ParamField.setText(newParams);
			else if(module == 2)
				module2ParamField.setText(newParams);
		}
		
		@Override
		public final void changedUpdate(DocumentEvent e)
		{
			updatePlot();
		}
		
		@Override
		public final void insertUpdate(DocumentEvent e)
		{
			updatePlot();
		}
		
		@Override
		public final void removeUpdate(DocumentEvent e)
		{
			updatePlot();
		}
		
		/**
		 * Parses every field, paints the first bad field red and empties the plot, or otherwise
		 * recomputes the curve. Only the failing field turns red; fields before it are reset to
		 * white.
		 */
		private void updatePlot()
		{
			double[] params = new double[valueFields.length];
			// Declared outside the loop so the catch block knows which field failed to parse.
			int i = 0;
			try
			{
				for(; i<params.length; i++)
				{
					params[i] = Double.parseDouble(valueFields[i].getText());
					valueFields[i].setBackground(Color.WHITE);
				}
			}
			catch(NumberFormatException nfEx)
			{
				valueFields[i].setBackground(Color.RED);
				dataSeries.clear();
				plotter.repaint();
				return;
			}
			catch(Exception ex)
			{
				return;
			}

			if(channelType == 1)
			{
				// Set values outside -2..2 are rejected; for example, 2.5 turns the field red and
				// blanks the plot.
				if((params[0] > 2) || (params[0] < -2))
				{
					valueFields[0].setBackground(Color.RED);
					dataSeries.clear();
					plotter.repaint();
					return;
				}
			}
			else if(channelType == 2)
			{
				if((params[0] > 2) || (params[0] < -2))
				{
					valueFields[0].setBackground(Color.RED);
					dataSeries.clear();
					plotter.repaint();
					return;
				}
				else if((params[1] > 2) || (params[1] < -2))
				{
					valueFields[1].setBackground(Color.RED);
					dataSeries.clear();
					plotter.repaint();
					return;
				}
				else if(params[2] < 0)
				{
					valueFields[2].setBackground(Color.RED);
					dataSeries.clear();
					plotter.repaint();
					return;
				}
			}
			else
			{
				System.err.println("Unknown ChannelType");
				return;
			}
			
			double[][] curve = computeCurve(channelType, params);
			dataSeries.clear();
			dataSeries.setColumns(curve[0], curve[1]);
			plotter.repaint();
		}
		
		/**
		 * Returns the x column (time) in curve[0] and the y column (set value) in curve[1].
		 * Unknown modes and invalid cyclic inputs give two empty arrays rather than null.
		 */
		private static double[][] computeCurve(int channelType, double[] params)
		{
			double[][] curve = new double[2][0];
			
			switch (channelType)
			{
				case 1:
				{
					// Samples 0 to 100 in steps of 0.01 and holds the single value constant across
					// the whole range.
					curve[0] = MathUtil.rangeByIncrement(0, 100, 0.01);
					curve[1] = new double[curve[0].length];
					for(int i=0; i<curve[1].length; i++)
						curve[1][i] = params[0];
					break;
				}
				
				case 2:
				{
					double minVal = params[0];
					double maxVal = params[1];
					double scanrate = params[2];
					// Needs min <= max and a positive scanrate. For example, min 0.5 and max -0.5
					// pass the per-field checks in updatePlot but leave the curve empty here.
					if(!(minVal > maxVal) && !(scanrate <= 0))
						curve = VoltammetryDevice.generateSweep(minVal, maxVal, scanrate, 10.0);
					break;
				}
				
				default:
					break;
			}
			return curve;
		}
	}
}
