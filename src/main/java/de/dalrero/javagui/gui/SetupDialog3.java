/*
 * Modal Swing dialog for building a new MeasurementSetup3, or editing an existing one, for an
 * EitDevice. Sweep blocks go into a four-column table and global settings into combo boxes and
 * spinners; channels come from a JavaFX pane or, when useFxChannels is false, from an
 * InjectionPanel. The constructor picks the device, builds the tabs, fills them from an existing
 * setup if one is given, then shows itself modally, so it returns only after the dialog is
 * disposed. Every table edit runs tableChanged, which clamps values, records unparseable rows in
 * invalidRows (painted red) and recomputes the time label from a throwaway setup. The ok button
 * runs applySettings, which validates everything, creates or rewrites the setup and disposes;
 * callers then read it through getSetup.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.gui.fx.ChannelSelectionPanel_Eit_FX;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.DevicePane;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.hardware.currentsource.ChannelDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mux.AdcInfoReader;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.InjectionPanel;
import de.dalrero.mathdsp.utility.IntervalField;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The dialog is its own listener for buttons, keyboard commands, table mouse clicks and table
 * model events; actionPerformed tells the sources apart by comparing the event source with the
 * stored components.
 */
public final class SetupDialog3 extends JDialog implements ActionListener, MouseListener, TableModelListener 
{
	/**
	 * Supplies the owner window and the live connection whose handler firmware and connected
	 * device are consulted.
	 */
	MainController controller;
	/**
	 * The device the setup is built for; many steps cast it to EitDevice unconditionally, so it
	 * must be one.
	 */
	Device device;
	/**
	 * Stays true unless the device has firmware info and is an EIT device; when false, the gain
	 * list gains ADVANCED_MODE, the minimum width grows and the debug checkbox is hidden.
	 */
	private boolean limitedRange = true;
	/**
	 * True when the connected device is an Isx3Device2; it switches the frame-rate bounds and the
	 * wording used by validateFrameRate.
	 */
	private boolean precisionMode = false;
	/**
	 * Default frame-rate bounds, replaced by 0.0 and 10 in precision mode, used to clamp the
	 * frame-rate field in tableChanged and in validateFrameRate.
	 */
	private double minFrameRate = 0.1;
	private double maxFrameRate = 100;
	
	/**
	 * Stays null for a new setup until applySettings succeeds; for an existing setup it is the
	 * instance passed in, edited in place.
	 */
	MeasurementSetup3 setup = null;
	
	/**
	 * Its state is written to useCustomSampling on the setup.
	 */
	private JCheckBox debugCheckBox;
	/**
	 * The last row is always kept as an empty entry row; applySettings reads only rowCount - 1
	 * rows, and edits to the last row can append a new one.
	 */
	private JTable table;
	
	// Global settings:
	private JComboBox<String> bandwidthBox;
	/**
	 * DC maps to EitDevice.SETTING_ONE and AC to SETTING_TWO in both loadSetup and applySettings.
	 */
	private JComboBox<String> currentSourceBox;
	/**
	 * Editable combo; its text is parsed as the amplitude and range-checked in actionPerformed
	 * whenever it or the unit box fires.
	 */
	JComboBox<String> amplitudeBox;
	private JComboBox<String> amplitudeUnitBox;
	/**
	 * Stored as selected index + 1 in the setup, so index 0 means range 1.
	 */
	private JComboBox<String> adcRangeBox;
	JComboBox<String> gainBox;
	/**
	 * One frame-rate (or precision) value shared by every sweep block; there is no per-row column
	 * for it.
	 */
	private JTextField frameRateField;
	private JSpinner burstCountSpinner, meanCountSpinner;
	private IntervalField timeIntervalField;
	private int pendingIndex = 0;

	/**
	 * Created only by getDevicePanel on the non-FX path; applySettings tests it for null to choose
	 * between the injection-panel and FX-pane ways of setting channels.
	 */
	private InjectionPanel injectionPanel;
	private JButton addRowButton, removeRowButton, okButton, cancelButton, nextButton, backButton;
	private JPanel timePanel;
	private JLabel timeLabel;
	
	private JPanel measurementPanel;
	/**
	 * Stays null in FX mode, which makes the Channels tab wrap fxPanel instead.
	 */
	private JPanel extPanel = null;
	/**
	 * Created only when the EIT device has ECG enabled, adding the Auxiliary Modules tab.
	 */
	private JPanel auxPanel = null;
	
	JFXPanel fxPanel = null;
	/**
	 * Read by applySettings and tableChanged whenever useFxChannels is set; the gain listener
	 * tests it for null before forwarding the gain index.
	 */
	ChannelSelectionPanel_Eit_FX channelSelectionPanel;
	JFXPanel auxFxPanel;
	/**
	 * Source of the ECG mode and value that applySettings stores and that decides whether a setup
	 * without frequencies is allowed.
	 */
	DevicePane channelFxPanel;
	
	/**
	 * Row indices that failed to parse or were rejected by addBlock; the cell renderer paints them
	 * red and INSERT and DELETE events shift them so they keep pointing at the same rows.
	 */
	private Vector<Integer> invalidRows;
	
	// static variables initialized once for all dialogs
	
	// the maximum frequency supported by the device
	private static double maxFrequency = 10000000;
	
	// the minimum frequency supported by the device
	private static double minFrequency = 100;
	
	/**
	 * Fixed to true here; it selects the JavaFX channel pane over the InjectionPanel in the
	 * constructor, tableChanged and applySettings.
	 */
	private boolean useFxChannels = true;
	private JTabbedPane tabs;
	private Device connectedDevice;
	
	/**
	 * Creates a new setup for subDevice with no connected device.
	 */
	public SetupDialog3(MainController controller, Device subDevice) 
	{
		this(controller, subDevice, (MeasurementSetup3)null, null);
	}
	
	/**
	 * Creates a new setup for subDevice, with connectedDevice deciding precision mode and whether
	 * the voltage unit can be chosen.
	 */
	public SetupDialog3(MainController controller, Device subDevice, Device connectedDevice) 
	{
		this(controller, subDevice, (MeasurementSetup3)null, connectedDevice);
	}
	
	/**
	 * Edits an existing setup; the device and connected device are taken from the setup itself.
	 */
	public SetupDialog3(MainController controller, MeasurementSetup3 setup) 
	{
		this(controller, null, setup, null);
	}
	
	/**
	 * Main constructor. Exactly one of subDevice or setup is expected to be non-null. Because the
	 * dialog is modal and made visible at the end, this call blocks until the user confirms or
	 * cancels.
	 */
	public SetupDialog3(MainController controller, Device subDevice, MeasurementSetup3 setup, Device connectedDevice)
	{
		super(controller.getMainWindow(), "Setup Configuration");		
		this.controller = controller;
		SetupDialog3 dialog = this;
		
		// Must run before createMeasurementPanel, which reads connectedDevice to decide whether
		// the amplitude unit box is enabled.
		setConnectedDevice(connectedDevice);
		
		
		//for FX
				fxPanel = new JFXPanel();
				FxGui.attachEmbed(fxPanel);
		
		if(setup != null)
		{
			this.setup =setup;
			
			
			// When the setup's connected Isx3Device2 has EIT configured, its EIT sub-device is
			// edited instead of the setup's own device.
			if(setup.getConnectedDevice() instanceof Isx3Device2 
					&& ((Isx3Device2)setup.getConnectedDevice()).isEitConfigured())
			{
				this.device = ((Isx3Device2)setup.getConnectedDevice()).getEitDevice();
				
			}
			else
				this.device = setup.getDevice();
			
			// Copies ARM firmware, build and revision from the live connection handler into the
			// device's firmware info, but only when every link in the chain is non-null. This has
			// to happen before createMeasurementPanel, whose firmware checks decide whether the
			// Range and Gain controls appear.
			if(controller.getConnection()!=null && controller.getConnection().getHandler()!=null 
					&& controller.getConnection().getHandler().getFirmwareInfo()!=null && 
					this.device.getFirmwareInfo()!=null)
				this.device.getFirmwareInfo().setArmFirmware(
					controller.getConnection().getHandler().getFirmwareInfo().getArmFirmware(), 
					controller.getConnection().getHandler().getFirmwareInfo().getArmBuild(), 
					controller.getConnection().getHandler().getFirmwareInfo().getRevision());
		}			
		else
			this.device = subDevice;
		
		// Without firmware info the range stays limited, whatever the device type.
		if(this.device.getFirmwareInfo() != null)
			limitedRange = !EitDevice.isEitDevice(this.device);		
		
		invalidRows = new Vector<Integer>();
		
		
		KeyStroke esc = KeyStroke.getKeyStroke("ESCAPE");
		// ESC fires actionPerformed with the command "escape", whose last branch disposes the
		// dialog.
		this.getRootPane().registerKeyboardAction(this, "escape", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// button panel
		JPanel panel = new JPanel();	
		dialog.okButton = new JButton("ok");
		dialog.okButton.addActionListener(dialog);
		dialog.cancelButton = new JButton("cancel");
		dialog.cancelButton.addActionListener(dialog);
		dialog.nextButton = new JButton("next");
		dialog.nextButton.addActionListener(dialog);
		dialog.backButton = new JButton("back");
		dialog.backButton.addActionListener(dialog);
		// The first tab is selected at start, so there is nothing to go back to yet.
		dialog.backButton.setEnabled(false);
		panel.add(backButton);
		panel.add(nextButton);
		panel.add(okButton);
		panel.add(cancelButton);
		
		
		dialog.timePanel = new JPanel(new GridBagLayout());
		dialog.timePanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		dialog.timeLabel = new JLabel("0s", JLabel.RIGHT);
		
		// Channel devices report time per frame, other devices a total measurement time; the value
		// itself is written into timeLabel by tableChanged.
		if(dialog.device instanceof ChannelDevice)
			MathDspUtils.addToGridBag(dialog.timePanel, new JLabel("Time per Frame:"), 0, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START);
		else
			MathDspUtils.addToGridBag(dialog.timePanel, new JLabel("Measurement-Time:"), 0, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START);
		MathDspUtils.addToGridBag(dialog.timePanel, dialog.timeLabel, 1, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_END, new Insets(0, 3, 0, 0));
		MathDspUtils.addToGridBag(dialog.timePanel, new JLabel(), 2, 0, 1, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.LINE_START);
		
		
		// Needs device, limitedRange and connectedDevice already set, since the controls it builds
		// depend on them.
		dialog.measurementPanel = dialog.createMeasurementPanel();

		
		if(useFxChannels)
		{
			// Keeps the JavaFX runtime alive when its last window closes, so the embedded panes
			// can be shown again in later dialogs.
			Platform.setImplicitExit(false);
			dialog.fxPanel = new JFXPanel();
			FxGui.attachEmbed(dialog.fxPanel);			
			// The channel pane is built by EitChannelPaneLoader on the JavaFX thread after the
			// pending Swing events, so it may not exist yet while this constructor goes on.
			javax.swing.SwingUtilities.invokeLater(new Runnable() 
			{
				@Override
				public void run()
				{
					FxGui.runLater(new EitChannelPaneLoader(dialog));
				}
			});
		}
		else 
			dialog.extPanel = getDevicePanel();		
		
		
		// Requires the device to be an EitDevice; the ECG flag decides whether the auxiliary
		// module tab is built at all.
		if(((EitDevice) dialog.device).isEcgEnabled())
		{		
			dialog.auxPanel = new JPanel();
			Platform.setImplicitExit(false);			
			dialog.auxPanel = new JPanel(new BorderLayout());
			dialog.auxFxPanel = new JFXPanel();
			FxGui.attachEmbed(dialog.auxFxPanel);
			dialog.auxPanel.add(dialog.auxFxPanel, BorderLayout.CENTER);			
			dialog.auxPanel.setVisible(true);									
			javax.swing.SwingUtilities.invokeLater(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Like the channel pane, the auxiliary pane is filled in later on the JavaFX
					// thread by AuxDevicePaneLoader.
					FxGui.runLater(new AuxDevicePaneLoader(dialog));
				}
			});			
		}		
		
		// Tab order is Measurement, optional Auxiliary Modules, then Channels; the next and back
		// buttons move through this order.
		dialog.tabs = new JTabbedPane();
		dialog.tabs.addTab("Measurement", dialog.measurementPanel);
		if(dialog.auxPanel != null)
			dialog.tabs.addTab("Auxiliary Modules", dialog.auxPanel);		
		final JComponent panel2 = dialog.extPanel == null ? new JScrollPane(dialog.fxPanel) : new JScrollPane(dialog.extPanel);
		dialog.tabs.addTab("Channels", panel2);
		// Keeps the next and back buttons consistent when the user clicks a tab header directly
		// instead of using the buttons.
		dialog.tabs.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				dialog.updateTabButtons();
			}});
		
		
		JPanel panel1 = new JPanel(new GridBagLayout());
		
		// Only the tab row gets vertical weight, so resizing grows the tabs while the time row and
		// button row keep their height.
		MathDspUtils.addToGridBag(panel1, dialog.tabs, 0, 0, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(panel1, dialog.timePanel, 0, 1, 1, 1, 1, 0);
		MathDspUtils.addToGridBag(panel1, panel, 0, 2, 1, 1, 1, 0);
		
		dialog.setContentPane(panel1);
		dialog.pack();
		// Without the limited range the dialog needs 1060 pixels of width instead of 950.
		dialog.setMinimumSize(new Dimension(limitedRange ? 950 : 1060, 850));
		
		// Fills the controls from the existing setup; this also replaces connectedDevice with the
		// setup's own.
		if(setup!=null)
			loadSetup();		
		
		// Registered after loadSetup, so filling the amplitude and unit from the setup does not
		// trigger the range check and its tooltips.
		amplitudeBox.addActionListener(this);
		amplitudeUnitBox.addActionListener(this);		
		
		// Once modal, setVisible blocks until dispose is called by ok, cancel or ESC.
		setModal(true);
		setVisible(true);
	}
	
	/**
	 * Only an Isx3Device2 turns on precision mode and its 0 to 10 bounds; other values clear
	 * precisionMode but leave the bounds as they were.
	 */
	private void setConnectedDevice(Device connectedDevice)
	{
		this.connectedDevice = connectedDevice;
		precisionMode = this.connectedDevice instanceof Isx3Device2;
		if(precisionMode)
		{
			minFrameRate = 0.0;
			maxFrameRate = 10;
		}
	}
	
	//creates the gui-panel for the Measurement Setup
	private JPanel createMeasurementPanel()
	{		
		
		// Builds the table, the global settings group, the add and remove buttons and the debug
		// checkbox into one grid panel; the combo boxes created here are read later by loadSetup
		// and applySettings.
		JPanel panel = new JPanel(new GridBagLayout());
		
		
		
		// table
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{				
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);	
					if (isSelected)
					{
						c.setBackground(Color.BLUE);						
					}
					else if (invalidRows.contains(row))
					{
						c.setBackground(Color.RED);
					}					
					else
					{
						c.setBackground(Color.WHITE);
					}
				return c;
			}
		};
		
		// Column order Min f, Max f, Steps, Scale is relied on by index everywhere, including
		// copy, paste and applySettings.
		DefaultTableModel sweepTableModle = new DefaultTableModel(new String[] { "Min f [Hz]", "Max f [Hz]", "Steps", "Scale"}, 0);
		this.table = new JTable(sweepTableModle)
		{
			@Override
			public TableCellRenderer getCellRenderer(int row, int column)
			{
				// Overriding getCellRenderer applies the red and blue highlighting to every
				// column, whatever its type.
				return renderer;
			}
		};
		// Starts with the single empty entry row that the rest of the code keeps at the end of the
		// table.
		this.addRow4();
		
		// mouseClicked appends a row when the last row is double-clicked.
		table.addMouseListener(this);
		
		//copy and paste mit tastatur
		KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK, false);
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);

		table.registerKeyboardAction(this, "copy", copy, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, "paste", paste, JComponent.WHEN_FOCUSED);

		//lin/log combo box
		JComboBox<String> linLogBox = new JComboBox<String>(new String[]{"LINEAR", "LOG"});	
		// Scale cells are edited through a LINEAR/LOG combo, the only two values tableChanged
		// accepts.
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(linLogBox));

		// Every model change now runs tableChanged; code that writes many cells removes this
		// listener first.
		table.getModel().addTableModelListener(this);
		
		table.getColumnModel().getColumn(2).setPreferredWidth(40);
		table.getColumnModel().getColumn(3).setPreferredWidth(40);
		
		JScrollPane tableScroll = new JScrollPane(table);
		tableScroll.setPreferredSize(new Dimension(350, 270));
		

		Dimension dim = new Dimension(80, 20);		
		
		currentSourceBox = new JComboBox<String>(new String[] { "DC", "AC" });
		((BasicComboBoxRenderer)currentSourceBox.getRenderer()).setHorizontalAlignment(BasicComboBoxRenderer.CENTER);		
		currentSourceBox.setSelectedItem("DC");
		currentSourceBox.setPreferredSize(dim);
		
		bandwidthBox = new JComboBox<String>(new String[] { "f < 100kHz", "f < 1MHz", "f < 10MHz" });
		((BasicComboBoxRenderer)bandwidthBox.getRenderer()).setHorizontalAlignment(BasicComboBoxRenderer.RIGHT);		
		// The default bandwidth maps to pll 20 in applySettings; 100kHz maps to 1 and 1MHz to 4.
		bandwidthBox.setSelectedItem("f < 10MHz");
		bandwidthBox.setPreferredSize(dim);
		
		// Maximum amplitude comes from the OrganoPlate accelerometer handler or the Tvis transport
		// when available, and is 10 otherwise.
		double maxAmp = 10;
		if (device instanceof OrganoPlateDevice)
		{
			maxAmp = ((OrganoPlateDevice)device).getAccelerometerHandler().getMaxAmplitude();
		}
		else if(device instanceof TvisDevice)
		{
			TvisDevice tvisDevice = (TvisDevice)device;
			maxAmp = tvisDevice.getTransport().getMaxAmplitude();
		}
		else if(device instanceof EitDevice)
		{
			maxAmp = 10;
		}
		
		// The preset list depends on maxAmp: 1000 gives 250.0 and 125.0, 2000 gives 125.0 and
		// 62.5, and the default 10 gives 1.0, 0.2, 0.1 and 0.02. The literal entry "other" cannot
		// be parsed, so picking it produces the invalid-value tooltip and blocks apply.
		if(maxAmp == 1000)
			this.amplitudeBox = new JComboBox<String>(new String[] { Double.toString(maxAmp/4), Double.toString(maxAmp/8), "other" });
		else if(maxAmp == 2000)
			this.amplitudeBox = new JComboBox<String>(new String[] { Double.toString(maxAmp/8), Double.toString(maxAmp/16), "other" });
		else
			this.amplitudeBox = new JComboBox<String>(new String[] { Double.toString(maxAmp/10), Double.toString(maxAmp/50), Double.toString(maxAmp/100),Double.toString(maxAmp/500), "other" });
		
		boolean showVoltageOption = false;
		// The voltage unit is only offered for channel devices whose connected device passes
		// ChannelDevice.isNewFirmware.
		showVoltageOption = device instanceof ChannelDevice && ChannelDevice.isNewFirmware(connectedDevice);
		
			
		amplitudeUnitBox = new JComboBox<String>(new String[] {MeasurementSetup3.MILLIAMP_UNIT, MeasurementSetup3.VOLT_UNIT});
		((BasicComboBoxRenderer)amplitudeUnitBox.getRenderer()).setHorizontalAlignment(BasicComboBoxRenderer.RIGHT);
		
		//set horizontal alignment of JTextField to RIGHT
		Component item = amplitudeUnitBox.getEditor().getEditorComponent();
		((JTextField)item).setHorizontalAlignment(JTextField.RIGHT);	
		
		amplitudeUnitBox.setPreferredSize(new Dimension(60, 20));
		
		// The unit can only be switched when the voltage option applies and the connected
		// Isx3Device2 has an AdcInfoReader as its mux config.
		amplitudeUnitBox.setEnabled(showVoltageOption && connectedDevice instanceof Isx3Device2 &&
				((Isx3Device2)connectedDevice).getMuxConfig() instanceof AdcInfoReader);
		
		// The choices come from the EIT device, and applySettings stores selected index + 1.
		adcRangeBox = new JComboBox<String>(((EitDevice)device).getSupportedRanges());
		
		String[] gainOptions;
		// With the limited range only the frequency options are offered; otherwise ADVANCED_MODE
		// is added as the last entry, so a list of four options becomes five.
		if(limitedRange)
			gainOptions = MeasurementSetup3.FREQUENCY_OPTIONS;
		else 
		{
			gainOptions = new String[MeasurementSetup3.FREQUENCY_OPTIONS.length + 1];
			for(int index = 0; index < MeasurementSetup3.FREQUENCY_OPTIONS.length; index++)
				gainOptions[index] = MeasurementSetup3.FREQUENCY_OPTIONS[index];
			
			gainOptions[gainOptions.length - 1] = MeasurementSetup3.ADVANCED_MODE;
		}
		
		gainBox = new JComboBox<String>(gainOptions);
		// Forwards each gain choice to the channel pane by index, unless it is ADVANCED_MODE or
		// the pane has not been created yet.
		gainBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(channelSelectionPanel != null && !gainBox.getSelectedItem().equals(MeasurementSetup3.ADVANCED_MODE))
					channelSelectionPanel.applyGainIndex(gainBox.getSelectedIndex());
			}
		});
		
		((BasicComboBoxRenderer)amplitudeBox.getRenderer()).setHorizontalAlignment(BasicComboBoxRenderer.RIGHT);
		((JTextField)amplitudeBox.getEditor().getEditorComponent()).setHorizontalAlignment(JTextField.RIGHT);
		// Editable so that values outside the presets can be typed in, then checked in
		// actionPerformed.
		amplitudeBox.setEditable(true);
		amplitudeBox.setPreferredSize(dim);

		// Starts at 1, inside both the default 0.1 to 100 bounds and the precision bounds of 0 to
		// 10.
		frameRateField = new JTextField("1");
		frameRateField.setPreferredSize(new Dimension(40, 20));
		
		// Burst count may be any value from 0 up to Integer.MAX_VALUE; it becomes the setup's
		// repeat count.
		burstCountSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		burstCountSpinner.setPreferredSize(dim);
		
		addRowButton = new JButton("+");
		addRowButton.setPreferredSize(new Dimension(20, 20));
		
		addRowButton.addActionListener(this);		
		removeRowButton = new JButton("-");
		removeRowButton.addActionListener(this);		
		removeRowButton.setPreferredSize(new Dimension(20, 20));
		
		// Limited to 1 through 1000 and disabled, so it keeps the value set in code or loaded from
		// a setup.
		meanCountSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
		meanCountSpinner.setName("MeanCount");
		meanCountSpinner.setEnabled(false);
		
		// Read as an int both for the temporary setup in tableChanged and for the final setup.
		timeIntervalField = new IntervalField();
		timeIntervalField.setValue(0);
		timeIntervalField.setColumns(10);
		
		// extra panel for global settings
		JPanel globalSettingsPanel = new JPanel(new GridBagLayout());
		globalSettingsPanel.setBorder(BorderFactory.createTitledBorder("Global Settings"));		
		
		if (device instanceof OrganoPlateDevice)
		{
			if(device instanceof OrganoPlateDevice)
			{
				((OrganoPlateDevice)device).getTypeContactBoard();
			}
		}
		
		//line 1
		MathDspUtils.addToGridBag(globalSettingsPanel, new JLabel(" Amplitude "), 0, 0);
		MathDspUtils.addToGridBag(globalSettingsPanel, amplitudeBox, 1, 0);
		MathDspUtils.addToGridBag(globalSettingsPanel, amplitudeUnitBox, 2, 0);
		// Channel devices use the frame-rate field as a precision value, so only its label
		// changes.
		if(this.device instanceof ChannelDevice)
			MathDspUtils.addToGridBag(globalSettingsPanel, new JLabel("  Precision "), 3, 0);
		else
			MathDspUtils.addToGridBag(globalSettingsPanel, new JLabel("  Framerate "), 3, 0);
		MathDspUtils.addToGridBag(globalSettingsPanel, frameRateField, 4, 0);		
		MathDspUtils.addToGridBag(globalSettingsPanel, new JLabel("  Burst Count"), 5, 0);
		MathDspUtils.addToGridBag(globalSettingsPanel, burstCountSpinner, 6, 0);
		
		// The second row is filled from the left, so its columns depend on firmware. With ARM
		// firmware 21 or later, Range takes columns 0 to 1 and Gain 2 to 3. With firmware 19 and
		// build 3, only Gain appears, at columns 0 to 1.
		int col = 0;
		if(!(this.device instanceof ChannelDevice) && 
				this.device.getFirmwareInfo() != null && this.device.getFirmwareInfo().getArmFirmware() > 20)
		{
			//line 2
			MathDspUtils.addToGridBag(globalSettingsPanel, new JLabel(" Range [V] "), col++, 1);
			MathDspUtils.addToGridBag(globalSettingsPanel, adcRangeBox, col++, 1);
		}			
		// Gain appears for firmware above 19, or for firmware above 18 with a build above 2;
		// channel devices never show it.
		if(!(this.device instanceof ChannelDevice) && 
				this.device.getFirmwareInfo() != null &&
				(this.device.getFirmwareInfo().getArmFirmware() > 18 && this.device.getFirmwareInfo().getArmBuild() > 2 ||
				this.device.getFirmwareInfo().getArmFirmware() > 19))
		{			
			MathDspUtils.addToGridBag(globalSettingsPanel, new JLabel("  Gain "), col++, 1);
			MathDspUtils.addToGridBag(globalSettingsPanel, gainBox, col, 1);
		}	
		
		if(device instanceof OrganoPlateDevice)
		{
			//line 3
			MathDspUtils.addToGridBag(globalSettingsPanel, new JLabel("  Time Interval [s] "), 4, 0);
			MathDspUtils.addToGridBag(globalSettingsPanel, timeIntervalField, 5, 0);
		}		
		
		
		// extra panel for add, remove buttons
		JPanel rowButtonPanel = new JPanel(new GridBagLayout());
		// Spacer panels above and below the buttons take the vertical weight, so + and - sit close
		// together next to the table.
		MathDspUtils.addToGridBag(rowButtonPanel, new JPanel(), 0, 0, 1, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(rowButtonPanel, addRowButton, 0, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(rowButtonPanel, removeRowButton, 0, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(rowButtonPanel, new JPanel(), 0, 4, 1, 1, 0, 1);
		
		// add sub-panels to main panel
		MathDspUtils.addToGridBag(panel, new JPanel(), 0, 0, 1, 1, 1, 0);
		MathDspUtils.addToGridBag(panel, globalSettingsPanel, 1, 0, 1, 1, 0, 0, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(panel, new JPanel(), 2, 0, 1, 1, 1, 0);		
		MathDspUtils.addToGridBag(panel, tableScroll, 0, 1, 3, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(panel, rowButtonPanel, 3, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER);

		// Its selection becomes useCustomSampling on the setup; it is only shown while the range
		// is limited.
		debugCheckBox = new JCheckBox("configure New generate Setup method using debug command");
		MathDspUtils.addToGridBag(panel, debugCheckBox, 1, 3, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER);	
		
		if(!limitedRange)
			debugCheckBox.setVisible(false);
				
		return panel;	
	}
	
	private void loadSetup()
	{
		// The setup's own connected device replaces the one from the constructor, which can change
		// precision mode and the frame-rate bounds.
		setConnectedDevice(setup.getConnectedDevice());
		
		this.debugCheckBox.setSelected(this.setup.useCustomSampling);
		
		if(this.setup.currentSource==EitDevice.SETTING_TWO)
			this.currentSourceBox.setSelectedItem("AC");
		else
			this.currentSourceBox.setSelectedItem("DC");		
		this.burstCountSpinner.setValue(this.setup.getRepeat());
		this.meanCountSpinner.setValue(this.setup.getMeanCount());	
		this.timeIntervalField.setValue(this.setup.getTimeInterval());	
		// Unit code 2.0 means milliamps and 1.0 means volts. Volt amplitudes are stored multiplied
		// by 1000, so a stored 500 is shown as 0.5, which reverses the multiplication in
		// applySettings.
		if(this.setup.getAmplitudes().length>0)
			this.amplitudeBox.setSelectedItem(this.setup.getAmplitudes()[0]);
		if(this.setup.getAmplitudeUnits().length>0 && this.setup.getAmplitudeUnits()[0] == 2.0)
			this.amplitudeUnitBox.setSelectedItem(MeasurementSetup3.MILLIAMP_UNIT);
		else if(this.setup.getAmplitudeUnits().length>0 && this.setup.getAmplitudeUnits()[0] == 1.0)
		{
			this.amplitudeUnitBox.setSelectedItem(MeasurementSetup3.VOLT_UNIT);
			this.amplitudeBox.setSelectedItem(this.setup.getAmplitudes()[0]/1000.0);
		}
		// Enables the unit box again based only on the connected device, without the
		// channel-device firmware check used at creation.
		amplitudeUnitBox.setEnabled(connectedDevice instanceof Isx3Device2 &&
				((Isx3Device2)connectedDevice).getMuxConfig() instanceof AdcInfoReader);
		// Undoes the +1 applied on save: range 1 selects index 0, and range 0 gives index -1,
		// which clears the selection.
		if(this.setup.getAdcRange()>=0)
			this.adcRangeBox.setSelectedIndex(this.setup.getAdcRange()-1);
		// Gain 10, 100 and 1000 select indices 1, 2 and 3; any other gain falls back to index 0.
		int gain = 0;
		if(this.setup.getGain()==10.0)
			gain = 1;
		else if(this.setup.getGain()==100.0)
			gain = 2;
		else if(this.setup.getGain()==1000.0)
			gain = 3;
		
		gainBox.setSelectedIndex(gain);		
		
		bandwidthBox.setSelectedItem("f < 10MHz");		
		
		if(this.setup.getPortSettings().size()>0)
		{
			//load port setting from setup
			int[][] extensionMuxChannels = new int[this.setup.getMuxSettings().size()][];
			for(int i = 0; i < extensionMuxChannels.length; i++)
			{
				Integer[] tmp = this.setup.getPortSettings().get(i);
				extensionMuxChannels[i] = new int[tmp.length];
				for(int t = 0; t < tmp.length; t++)
					extensionMuxChannels[i][t] = tmp[t];
			}			
		}
		
		// Detached so that filling half-written rows does not run tableChanged, which would flag
		// them invalid and append extra rows.
		table.getModel().removeTableModelListener(this);
		for(int i = 0; i < this.setup.getStopFrequencies().length; i++)
		{				
			// Each block appends a row and fills row i, so n blocks plus the initial empty row
			// leave n filled rows and one empty trailing row.
			this.addRow4();		
			this.table.setValueAt(MathDspUtils.formatSiPrefix(this.setup.getStartFrequencies()[i]), i, 0);
			this.table.setValueAt(MathDspUtils.formatSiPrefix(this.setup.getStopFrequencies()[i]), i, 1);
			this.table.setValueAt(this.setup.getStepCounts()[i], i, 2);
			// Scale code 0 is LINEAR and 1 is LOG; other codes show "undefined", which
			// tableChanged later treats as an invalid row.
			if(this.setup.getScaleTypes()[i] == 0)
				this.table.setValueAt("LINEAR", i, 3);
			else if(this.setup.getScaleTypes()[i] == 1)
				this.table.setValueAt("LOG", i, 3);				
			else
				this.table.setValueAt("undefined", i, 3);
			// The single frame-rate field is rewritten for every block, so the last block's value
			// is the one shown.
			frameRateField.setText(Double.toString(this.setup.getPllFactorsRaw()[i]));
		}
		// No event fires after this, so the time label keeps its previous text until the next
		// table edit.
		table.getModel().addTableModelListener(this);		
	}
	
	/**
	 * Appends an empty row at the end; an empty String array gives every column a null value.
	 */
	private void addRow4()
	{
		((DefaultTableModel)this.table.getModel()).addRow(new String[] {});
	}	
	
	//applies the current settings to the MeasurementSetup3
	private void applySettings()
	{
		// Returns without disposing whenever validation fails, so the user can correct the input;
		// only a full run ends with dispose.
		boolean wrongFrequencies = false;
		// Check if frequencies makes sense, stop if not.
		for(int i = 0; i < this.table.getModel().getRowCount() - 1; i++)
		{	
			double start, end;
			int steps;
			try
			{
				start = MathDspUtils.parseSiNumber(this.table.getValueAt(i, 0).toString());
				end = MathDspUtils.parseSiNumber(this.table.getValueAt(i, 1).toString());
				steps = Integer.parseInt(this.table.getValueAt(i, 2).toString());
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, "Could not parse line " + (i + 1) + ".", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//error, if min is not below max while more than one step is requested
			if(start >= end && steps > 1)
			{
				wrongFrequencies = true;
				break;
			}			
		}
		if(wrongFrequencies)
		{
			JOptionPane.showMessageDialog(this, "Min Frequency must be smaller than Max Frequency", "Frequency Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Commits an edit still open in a cell, so the second pass over the table reads its value.
		if(this.table.getCellEditor() != null)
			this.table.getCellEditor().stopCellEditing();		
			
		int repeat = 0;
		int meanCount = 1;
		int timeInterval = 0;
		int pll = 0;
		double amp = 0;
		double ampUnit = 0;
		double gain = 0;
		int adcRange = 0;
		int currentSource;
		MeasurementSetup3.MeasureMode measureMode = MeasurementSetup3.MeasureMode.SINGLE_ENDED;
		MeasurementSetup3.Boundary boundary = MeasurementSetup3.Boundary.INTERNAL;
		MeasurementSetup3.SwitchType switchType = MeasurementSetup3.SwitchType.REED_RELAY;
		
		if(currentSourceBox.getSelectedItem().equals("AC"))
			currentSource = EitDevice.SETTING_TWO;
		else
			currentSource = EitDevice.SETTING_ONE;
		
		// A parse failure here stops the apply with an error message, and the dialog stays
		// open.
		try 
		{
			repeat = (Integer)this.burstCountSpinner.getValue();
			meanCount = (Integer)this.meanCountSpinner.getValue();
			timeInterval = this.timeIntervalField.getValue();
			amp = Double.parseDouble(this.amplitudeBox.getSelectedItem().toString());			
			// Milliamps get unit code 2. Volts get code 1 and the amplitude is scaled by 1000, so
			// 0.5 V is stored as 500.
			if(this.amplitudeUnitBox.getSelectedItem() == MeasurementSetup3.MILLIAMP_UNIT)
				ampUnit = Double.parseDouble(Integer.toString(2));
			else
			{
				ampUnit = Double.parseDouble(Integer.toString(1));				
				amp*=1000;
			}
			// In ADVANCED_MODE the gain stays 0.
			if(!gainBox.getSelectedItem().equals(MeasurementSetup3.ADVANCED_MODE))
				gain = Double.parseDouble(this.gainBox.getSelectedItem().toString());
			// No selection gives index -1 and so range 0.
			adcRange = (this.adcRangeBox.getSelectedIndex() + 1);
			
			if(useFxChannels)
			{
				measureMode = channelSelectionPanel.getMeasureMode();
				boundary = channelSelectionPanel.getTermination();
				switchType = channelSelectionPanel.getSwitchType();
			}
			else
			{
				measureMode = MeasurementSetup3.MeasureMode.fromSetValue(injectionPanel.getMeasureMode());
				boundary = MeasurementSetup3.Boundary.fromSetValue(injectionPanel.getTerminationMode());
			}		
			
			// Missing values from the channel pane or injection panel fall back to single-ended,
			// internal boundary and reed relay.
			if(measureMode == null)
				measureMode = MeasurementSetup3.MeasureMode.SINGLE_ENDED;
			if(boundary == null)
				boundary = MeasurementSetup3.Boundary.INTERNAL;
			if(switchType == null)
				switchType = MeasurementSetup3.SwitchType.REED_RELAY;		
			
			// Any bandwidth other than the three listed throws, so the shared catch reports it as
			// a parse error.
			if (this.bandwidthBox.getSelectedItem() == "f < 100kHz")
				pll = 1;
			else if (this.bandwidthBox.getSelectedItem() == "f < 1MHz")
				pll = 4;
			else if (this.bandwidthBox.getSelectedItem() == "f < 10MHz")
				pll = 20;
			else
				throw new NumberFormatException();	
			
		}
		catch (NumberFormatException e2) 
		{
			JOptionPane.showMessageDialog(this, "Could not parse the global settings.", "", JOptionPane.ERROR_MESSAGE);
			return;
		}	
		
		String port = "EIT";

		int[][] extPortChannels = null;
		
		// The trailing entry row is excluded, so blockCount is the number of filled rows.
		int blockCount = this.table.getRowCount() - 1;
		Vector<Double> fMin = new Vector<Double>(blockCount);
		Vector<Double> fMax = new Vector<Double>(blockCount);
		Vector<Double> frameRate = new Vector<Double>(blockCount);
		Vector<Integer> steps = new Vector<Integer>(blockCount);
		Vector<Integer> linLog = new Vector<Integer>(blockCount);
		new Vector<Double>(blockCount);
		new Vector<Double>(blockCount);
		
		
		for(int i = 0; i < blockCount; i++) 
		{
			try 
			{
				table.getValueAt(i, 0);
				
				// A row counts when any of its cells is non-empty; because the shared frame-rate
				// field is normally filled, in practice every checked row counts and must parse.
				if ((this.table.getValueAt(i, 0) != null && !this.table.getValueAt(i, 0).toString().equals("")) ||
					(this.table.getValueAt(i, 1) != null && !this.table.getValueAt(i, 1).toString().equals("")) ||
					(frameRateField != null && !frameRateField.getText().equals("")) ||
					(this.table.getValueAt(i, 2) != null && !this.table.getValueAt(i, 2).toString().equals("")) ||
					(this.table.getValueAt(i, 3) != null && !this.table.getValueAt(i, 3).toString().equals("")))
				{
					fMin.addElement(MathDspUtils.parseSiNumber(this.table.getValueAt(i, 0).toString()));
					fMax.addElement(MathDspUtils.parseSiNumber(this.table.getValueAt(i, 1).toString()));
					frameRate.addElement(Double.parseDouble(frameRateField.getText()));
					steps.addElement(Integer.parseInt(this.table.getValueAt(i, 2).toString()));
					if(this.table.getValueAt(i, 3).toString() == "LINEAR")
						linLog.addElement(0);
					else
						linLog.addElement(1);
				}
			} 
			catch (Exception e) 
			{ 
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "Could not parse line " + (i + 1) + ".", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// An empty frequency list is only accepted when ECG is enabled and the ECG pane's mode is
		// 1.
		if (fMin.size() == 0 && !(((EitDevice) device).isEcgEnabled() && channelFxPanel.getMode() == 1))//check if the amount of frequency blocks is correct
		{
			JOptionPane.showMessageDialog(this, "There are no frequencies in this setup.", "", JOptionPane.ERROR_MESSAGE);
			return; 
		}
		
		int[][] currentExcitationSetting;
		int[] channelOrder;
		ChannelGroupConfig[] chGroups;
		
		if(useFxChannels)
		{
			currentExcitationSetting = channelSelectionPanel.getCurrentExcitationSetting();
			// On the FX path the channel order is the first row of the excitation setting.
			channelOrder = channelSelectionPanel.getCurrentExcitationSetting()[0];
			chGroups = channelSelectionPanel.getChannelGroups();
		}
		else
		{
			currentExcitationSetting = this.injectionPanel.getInjectionSetting();
			channelOrder = this.injectionPanel.getChannelOrder();
			chGroups = this.injectionPanel.getChannelGroups();
		}
		
		if(this.setup == null) 
		{
			MeasurementSetup3 newSetup = null;
			try 
			{
				if(useFxChannels)
				{
					// The FX pane's excitation matrix and the device's channel count define the
					// new setup; blocks are added afterwards.
					newSetup = new MeasurementSetup3(device, repeat, -1, port, extPortChannels, 0, meanCount, timeInterval, this.channelSelectionPanel.getCurrentExcitationSetting(), ((EitDevice)device).getChannelCount());				
					newSetup.setChannelOrder(channelOrder);
				}
				else
				{
					// A pattern index of -1 means an explicit injection matrix; any other index
					// builds from the pattern and channel order.
					if(this.injectionPanel.getPatternIndex() == -1)
					{
						newSetup = new MeasurementSetup3(device, repeat, -1, port, extPortChannels, 0, meanCount, timeInterval, this.injectionPanel.getInjectionSetting(), ((EitDevice)device).getChannelCount());
						newSetup.setChannelOrder(channelOrder);
					}
					else
					{
						newSetup = new MeasurementSetup3(device, repeat, -1, port, extPortChannels, 0, meanCount, timeInterval, this.injectionPanel.getPatternIndex(), channelOrder);
					}
				}
				newSetup.setChannelGroups(chGroups);
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}		
			
			
			
			// When the live handler is not the device itself it becomes the connected device,
			// though the end of this method sets connectedDevice again.
			if(controller.getConnection() != null && controller.getConnection().getHandler() != null)
			{
				if(!controller.getConnection().getHandler().equals(device))
				{
					newSetup.setConnectedDevice(controller.getConnection().getHandler());
					
				}
			}			
			
			newSetup.useCustomSampling = this.debugCheckBox.isSelected();
			
			if(this.currentSourceBox.getSelectedItem().equals("AC"))
				newSetup.currentSource = EitDevice.SETTING_TWO;
			else
				newSetup.currentSource = EitDevice.SETTING_ONE;
			
			// One block per parsed row. The frequency list is built only so validateFrameRate can
			// clamp this block's frame rate before it is stored. Gain, range, mode, boundary and
			// switch type are set on every pass with the same values.
			for(int sweepRepetitions = 0; sweepRepetitions < fMax.size(); sweepRepetitions++) 
			{
				double[] Frequency = null;
				switch(linLog.get(sweepRepetitions)) 
				{
				case 0:
					Frequency = MathUtil.linspace(fMin.get(sweepRepetitions), fMax.get(sweepRepetitions), steps.get(sweepRepetitions));			
					break;
				case 1:
					Frequency = MathUtil.logspace(fMin.get(sweepRepetitions), fMax.get(sweepRepetitions), steps.get(sweepRepetitions));
					break;
				}
				
				validateFrameRate(frameRate, Frequency, currentExcitationSetting, sweepRepetitions);
				
				newSetup.addBlockWithUnit(fMin.get(sweepRepetitions), fMax.get(sweepRepetitions), steps.get(sweepRepetitions), linLog.get(sweepRepetitions), frameRate.get(sweepRepetitions), amp, pll, 0, 0, 0, ampUnit);
				newSetup.setGain(gain);
				newSetup.setAdcRange(adcRange);
				newSetup.setMeasureMode(measureMode);
				newSetup.setBoundary(boundary);
				newSetup.setSwitchType(switchType);
			}
			newSetup.setName("setup");
			
			this.setup = newSetup;
			
			//inject all measurement channels
			if (this.injectionPanel != null)
			{
				// The tail of this method sets measurement channels again for both paths.
				this.setup.setMeasurementChannels(this.injectionPanel.getMeasurementChannels());
			}
			else
			{
				int[] channels = 
					channelSelectionPanel.getCurrentExcitationSetting()[0];
				ArrayList<Integer> measurementChannels = new ArrayList<>();
				for(int i =0; i < channels.length; i++)
				{
					measurementChannels.add(channels[i]);
				}
				this.setup.setMeasurementChannels(measurementChannels);
				this.setup.setIndependentChannels((channelSelectionPanel.getSelectedChannels()));
			}
		} 
		else 
		{
			//save existing settings
			double[][] tmpParams = new double[setup.getStopFrequencies().length][5];
			for(int i = 0; i < setup.getStopFrequencies().length; i++)	
			{
				tmpParams[i] = new double[] {this.setup.getStartFrequencies()[i], this.setup.getStopFrequencies()[i], this.setup.getStepCounts()[i], this.setup.getScaleTypes()[i], this.setup.getPllFactorsRaw()[i]};
			}
			
			// Existing setups are changed field by field, and only where the dialog's value
			// differs.
			if(this.setup.getRepeat() != repeat) 
			{
				this.setup.setRepeat(repeat);
			}
			if(this.setup.getMeanCount() != meanCount)
				this.setup.setMeanCount(meanCount);
			
			if(this.setup.getTimeInterval() != timeInterval)
				this.setup.setTimeInterval(timeInterval);
			
			if(this.setup.getRange() != 0) 
			{
				this.setup.setRange(0);
			}				
			
			this.setup.setCurrentExcitationSetting(currentExcitationSetting);
			
			this.setup.setExtPortChannel(-1);
			this.setup.setMeasurementChannels((ArrayList<Integer>)null);
			this.setup.setChannelOrder(channelOrder);						
			
			// All old blocks are dropped and rebuilt from the table, so the table fully replaces
			// the previous sweep definition.
			this.setup.clearBlocks();		
			
			for(int sweepRepetitions = 0; sweepRepetitions < fMin.size(); sweepRepetitions++)//change setup settings				
			{
				double[] Frequency = null;				
				
				switch(linLog.get(sweepRepetitions)) 
				{
				case 0:
					Frequency = MathUtil.linspace(fMin.get(sweepRepetitions), fMax.get(sweepRepetitions), steps.get(sweepRepetitions));			
					break;
				case 1:
					Frequency = MathUtil.logspace(fMin.get(sweepRepetitions), fMax.get(sweepRepetitions), steps.get(sweepRepetitions));
					break;
				}
				
				validateFrameRate(frameRate, Frequency, currentExcitationSetting, sweepRepetitions);
				
				this.setup.addBlockWithUnit(fMin.get(sweepRepetitions), fMax.get(sweepRepetitions), steps.get(sweepRepetitions), linLog.get(sweepRepetitions), frameRate.get(sweepRepetitions), amp, pll,0,0,0, ampUnit);				
			}	
			
			this.setup.setGain(gain);
			this.setup.setAdcRange(adcRange);
			this.setup.setMeasureMode(measureMode);
			this.setup.setBoundary(boundary);
			this.setup.setSwitchType(switchType);
			
			this.setup.currentSource = currentSource;
			this.setup.useCustomSampling = this.debugCheckBox.isSelected();
		}
		
		// From here on, new and edited setups are handled the same way.
		this.setup.setChannelGroups(chGroups);
		
		if(this.injectionPanel != null)
		{//old
			this.setup.setCurrentExcitationPattern(this.injectionPanel.getPatternIndex()); 
			this.setup.setChannelOrder(this.injectionPanel.getChannelOrder());
			this.setup.setMeasurementChannels(this.injectionPanel.getMeasurementChannels());
		}
		else
		{//new
			// The FX path always uses excitation pattern 0, which is why getMuxLines is called
			// with true below.
			this.setup.setCurrentExcitationPattern(0);
			this.setup.setChannelOrder(this.channelSelectionPanel.getCurrentExcitationSetting()[0]);
			
			int[] channels = 
					this.channelSelectionPanel.getCurrentExcitationSetting()[0];
							ArrayList<Integer> measurementChannels = new ArrayList<>();
							for(int i =0; i < channels.length; i++)
							{
								measurementChannels.add(channels[i]);
							}
						
						this.setup.setMeasurementChannels(measurementChannels);
						this.setup.setIndependentChannels((channelSelectionPanel.getSelectedChannels()));
			if(channelSelectionPanel.getGainSettings() != null)
				setup.setGainSettings(channelSelectionPanel.getGainSettings());
		}
		
		// getMuxLines is called only for its effect on the setup, with true for pattern 0; the
		// result is not used.
		if(this.setup.getCurrentExcitationPattern() == 0)
			this.setup.getMuxLines(true);
		else
			this.setup.getMuxLines(false);		
		
        // Setting the sweep mode if device supports
        if(((EitDevice) device).isEcgEnabled() && ((EitDevice) device).isEcgEnabled()) {
        	// ECG mode and data rate come from the auxiliary device pane, which exists only when
        	// ECG is enabled.
        	setup.setEcgMeasurementMode(channelFxPanel.getMode());
        	setup.setEcgDataRate(channelFxPanel.getValue());
        }
        
        setup.setConnectedDevice(this.connectedDevice);
		
		// Ends the modal loop, so the constructor returns and getSetup gives the finished setup.
		dispose();
	}
	
	/**
	 * Clamps the frame rate of one block in place in the caller's vector, so the value later
	 * passed to addBlockWithUnit is the clamped one, and tells the user about each change.
	 */
	private void validateFrameRate(Vector<Double> frameRate, double[] Frequency, int[][] currentExcitationSetting, int sweepRepetitions)
	{
		double minValue;
		double maxValue;
		String prefixString;
      	minValue = minFrameRate;
      	maxValue = maxFrameRate;
      	prefixString = precisionMode ? "Precision" : "Frame rate";
      	
      	// Outside precision mode the upper bound is the sweep period that EitDevice computes from
      	// the block's frequencies and the number of channels in the first excitation row.
      	if(!precisionMode)
      		maxValue = EitDevice.computeSweepPeriod(Frequency, currentExcitationSetting[0].length);

        // clamping the frame rate to the allowed range
      	if(frameRate.get(sweepRepetitions) > maxValue) 
      	{      		
            String message = prefixString + " is set to the maximum allowable value (" + maxValue + ")";        		
            JOptionPane.showMessageDialog(this, message, "", JOptionPane.INFORMATION_MESSAGE);
            frameRate.set(sweepRepetitions, maxValue);
      	}
      	if(frameRate.get(sweepRepetitions) < minValue)
      	{
            String message = prefixString + " is set to the minimum allowable value (" + minValue + ")"; 
            JOptionPane.showMessageDialog(this, message, "", JOptionPane.INFORMATION_MESSAGE);                    
            frameRate.set(sweepRepetitions, minValue);
      	}		
	}
	
	/**
	 * Null when the dialog closed without a successful apply on a new setup; for an edited setup,
	 * the instance passed in.
	 */
	public final MeasurementSetup3 getSetup() 
	{
		return setup;
	}
    
    /**
     * Used only on the non-FX path. It builds the InjectionPanel, or returns null when the
     * external port reports a module other than 0 or 1.
     */
    private JPanel getDevicePanel() 
	{
		// get external port module index
		int moduleIndex = 0;		
		
		// The external port is only read when the device has at least two firmware identifiers and
		// the second is not 47; otherwise module 0 is assumed.
		if(device != null && device.getFirmwareInfo() != null && device.getFirmwareInfo().getIdentifiers() != null && 
				device.getFirmwareInfo().getIdentifiers().length > 1 && device.getFirmwareInfo().getIdentifiers()[1] != 47)
		{
			 moduleIndex = controller.getEitPlotController().readExternalPort();
			if(moduleIndex != 0
					&& moduleIndex != 1)
				{
					JOptionPane.showMessageDialog(this, "Unknown ExtPortModule: " + moduleIndex);
					return null;
				}
		}
		
		
		if (setup != null)
		{
			// Warns when the stored setup uses an external port channel but no module is present,
			// then builds the panel anyway from the setup's excitation and order.
			if(moduleIndex == 0 && setup.getExtPortChannel() >= 0)
				JOptionPane.showMessageDialog(controller.getMainWindow(), "There is no external module connected with this device.", "", JOptionPane.ERROR_MESSAGE);
			
			 injectionPanel = new InjectionPanel(((EitDevice)device).getChannelCount(), setup.getCurrentExcitationSetting(), moduleIndex, setup.getChannelOrder(), device);			
		}
		else
		{
			 injectionPanel = new InjectionPanel(((EitDevice)device).getChannelCount(), null, moduleIndex, null, device);			
		}
		
		return injectionPanel;
	}
	
	private void pasteRows()
	{
		try 
		{
			// Detached during the paste so each written cell does not run tableChanged; one
			// combined update is fired at the end.
			this.table.getModel().removeTableModelListener(this);
			
			//einfuegen
			String data = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor);			
			// Expects the layout copyRows writes: one row per line and tab-separated cells. Lines
			// with fewer than four fields are skipped but still use up a table row position.
			String[] rows = data.split("\n");
			// Pasting starts at the first selected row; with nothing selected nothing is pasted.
			int first_row = this.table.getSelectedRow();// Tabellenzeile in der eingefuegt bzw, immer erste row fuer jede spalte
			if(first_row < 0)
				rows = new String[0];
			for(int i=0; i<rows.length; i++)
			{
				String[] value = rows[i].split("\t");
				if(value.length >= this.table.getColumnCount())
				{
					// Line i goes into row first_row + i. For example, 1k, 10k, 5, LOG pasted at
					// row 2 fills row 2. A scale other than LINEAR or LOG leaves that cell
					// unchanged.
					this.table.setValueAt(value[0], i + first_row, 0);
					this.table.setValueAt(value[1], i + first_row, 1);
					this.table.setValueAt(value[2], i + first_row, 2);
					if(value[3].equalsIgnoreCase("LINEAR"))
						this.table.setValueAt("LINEAR", i + first_row, 3);
					else if(value[3].equalsIgnoreCase("LOG"))
						this.table.setValueAt("LOG", i + first_row, 3);

					// Writing into the trailing row appends a new one, so the table keeps its
					// empty entry row at the end and further lines have a row to go into.
					if((i + first_row) == this.table.getRowCount() - 1)
						this.addRow4();
				}
			}
		} 
		catch (HeadlessException e2)
		{
			e2.printStackTrace();
		} 
		catch (UnsupportedFlavorException e3) 
		{
			e3.printStackTrace();
		}	 
		catch (IOException e4) 
		{
			e4.printStackTrace();
		}
		
		// The listener is reattached even after a clipboard failure, because the exceptions are
		// caught above.
		this.table.getModel().addTableModelListener(this);	
		
		// trigger a revalidation of the table
		this.table.getModel().setValueAt(this.table.getValueAt(0, 0), 0, 0);
	}

	//copy in clipboard
	private void copyRows()
	{
		// Rows are copied in selection order; an empty cell is written as the text null by string
		// concatenation.
		int[] selRows = this.table.getSelectedRows();//erfragen , welche zeile gewaehlt wurde
		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < selRows.length; i++)
		{
			// Values are separated by tabs and every row ends with a newline, so each copied row
			// is on its own line.
			sb.append(this.table.getValueAt(selRows[i], 0) + "\t");// holt uns die Zelleninhalte der Zeile
			sb.append(this.table.getValueAt(selRows[i], 1) + "\t");
			sb.append(this.table.getValueAt(selRows[i], 2) + "\t");
			sb.append(this.table.getValueAt(selRows[i], 3) + "\n");
		}

		StringSelection stsel = new StringSelection(sb.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);
	}
	
	/**
	 * Back is disabled on the first tab and next on the last, which keeps the index changes in
	 * actionPerformed within range.
	 */
	private void updateTabButtons()
	{
		int index = tabs.getSelectedIndex();
		
		backButton.setEnabled(index > 0);
		nextButton.setEnabled(index < tabs.getTabCount() - 1);
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		if(e.getSource() == this.addRowButton)
		{
			// With no selection the row is inserted at 0; the resulting INSERT event shifts
			// invalidRows.
			int row = this.table.getSelectedRow();
			
			((DefaultTableModel)this.table.getModel()).insertRow(row + 1, new String[] {  });			
		}		
		else if(e.getSource() == this.removeRowButton) 
		{
			// A selected row other than the last is removed and the selection stays at the same
			// position, which is now the following row. Removing the trailing row replaces it with
			// a fresh empty row. Nothing happens without a selection.
			int rowPos = this.table.getSelectedRow();			
			if (rowPos >= 0 && rowPos != this.table.getRowCount() - 1)
			{
				((DefaultTableModel)this.table.getModel()).removeRow(this.table.getSelectedRow());				
				if(this.table.getSelectedRow() == -1)
					this.table.getSelectionModel().setSelectionInterval(rowPos, rowPos);				
			}
			else if(rowPos == this.table.getRowCount() - 1)
			{
				((DefaultTableModel)this.table.getModel()).removeRow(this.table.getSelectedRow());
				addRow4();
			}
			// A synthetic UPDATE event re-checks all rows and the total time after the removal.
			this.tableChanged(new TableModelEvent(this.table.getModel(), rowPos, rowPos, 0, TableModelEvent.UPDATE));
		}
		else if(e.getSource() == this.okButton)
			this.applySettings();
		else if (e.getSource() == this.cancelButton)
			this.dispose();
		else if(e.getSource() == this.nextButton || e.getSource() == this.backButton)
		{
			// The back and next buttons are only enabled when the neighbouring tab exists.
			boolean next = e.getSource().equals(this.nextButton);
			int index = this.tabs.getSelectedIndex();
			
			if(next)
				index++;
			else
				index--;
			
			this.tabs.setSelectedIndex(index);
			this.updateTabButtons();
		}
		else if(e.getSource() == this.table)
		{
			if(e.getActionCommand().equals("paste"))
				pasteRows();
			else if(e.getActionCommand().equals("copy"))
				copyRows();			
		}
		else if(e.getSource() == this.amplitudeBox || e.getSource() == this.amplitudeUnitBox)
		{		
			if(e.getSource() == this.amplitudeUnitBox)
				MathDspUtils.printTimestamped("amp unit changed");
			
			double inputAmplitude;
			double max = 0;
			double min = 0;
			boolean error = false;
			
			int unit = 0;
			// unit 1 means milliamps and 0 volts.
			if(this.amplitudeUnitBox.getSelectedItem() == MeasurementSetup3.MILLIAMP_UNIT)
				unit = 1;
			
			String amplitudeText = this.amplitudeBox.getSelectedItem().toString();

			try 
			{			
				// Rounds to five decimals, so 0.1234567 becomes 0.12346. A non-positive value is
				// negated, and a value left below the minimum is replaced by the minimum: 0
				// becomes min, and -2 becomes 2 before the max check.
				inputAmplitude = Double.parseDouble(amplitudeText);
				inputAmplitude = Math.round(inputAmplitude * 100000);
				inputAmplitude /= 100000;

				if(inputAmplitude <= 0)
				{
					inputAmplitude = -inputAmplitude;
					this.amplitudeBox.setSelectedItem("" + inputAmplitude); // setting valid value
					this.amplitudeBox.setToolTipText("Value is out of range.");
					error = true;
				}
				
				// Milliamp limits come from the EIT device's excitation current fields; volts are
				// limited to 0.001 through 1.0.
				if(unit != 0)
				{
					max = ((EitDevice)this.device).maxExcitationCurrent;
					min = ((EitDevice)this.device).minExcitationCurrent;
				}
				else
				{
					max = 1.0;
					min = 0.001;
				}
				if (inputAmplitude > max)
				{
					inputAmplitude = max;
					this.amplitudeBox.setSelectedItem("" + inputAmplitude); // setting valid value
					this.amplitudeBox.setToolTipText("Value is out of range.");
					error = true;
				}
				if (inputAmplitude < min)
				{
					this.amplitudeBox.setSelectedItem("" + min); // setting valid value
					this.amplitudeBox.setToolTipText("Value is out of range.");
					error = true;
				}				
			}
			catch(NumberFormatException e2)
			{
				this.amplitudeBox.setToolTipText("Invalid value");
				error = true;
			}
			
			if(error)
			{
				// A synthetic mouse move over the amplitude box makes the tooltip manager show the
				// error tooltip straight away; SetupToolTipClearThread is started with this
				// dialog.
				ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(this.amplitudeBox, 0, 0, 0, 0, 0, 0, true));
				new SetupToolTipClearThread(this, "ToolTipChanger").start();								
			}
		} 
		else if (e.getActionCommand() == "escape")
			this.dispose();			
	}
	
	@Override
	public final void mouseClicked(MouseEvent e) 
	{
		// Double-clicking while the trailing row is selected appends another row.
		if((e.getSource() == this.table) && (e.getClickCount() == 2) && (this.table.getSelectedRow() == this.table.getRowCount() - 1))
			this.addRow4();
	}
	
	@Override
	public final void mouseEntered(MouseEvent arg0){}
	
	@Override
	public final void mouseExited(MouseEvent arg0){}
	
	@Override
	public final void mousePressed(MouseEvent arg0){}
	
	@Override
	public final void mouseReleased(MouseEvent arg0){}	

	@Override
	public final void tableChanged(TableModelEvent e) 
	{
		// UPDATE events validate every row and refresh the time label; INSERT and DELETE only
		// shift invalidRows.
		if(e.getType() == TableModelEvent.UPDATE) 
		{
			boolean lastLine = true;
			int steps = 0;
			MeasurementSetup3 tmpSetup;
			
			try 
			{				
				// A throwaway setup with the current channel settings is built only to test each
				// row with addBlock and to sum the time; if it cannot be built, nothing is checked
				// or repainted.
				if(useFxChannels)
				{
					tmpSetup = new MeasurementSetup3(device, 0, -1, "EIT", new int[][] { { -1}, { -1} }, 1, (Integer)this.meanCountSpinner.getValue(), this.timeIntervalField.getValue(), this.channelSelectionPanel.getCurrentExcitationSetting(), ((EitDevice)device).getChannelCount());
				}
				else
				{
					if(this.injectionPanel.getPatternIndex() == -1)
						tmpSetup = new MeasurementSetup3(device, 0, -1, "EIT", new int[][] { { -1}, { -1} }, 1, (Integer)this.meanCountSpinner.getValue(), this.timeIntervalField.getValue(), this.injectionPanel.getInjectionSetting(), ((EitDevice)device).getChannelCount());
					else
						tmpSetup = new MeasurementSetup3(device, 0, -1, "EIT", new int[][] { { -1}, { -1} }, 1, (Integer)this.meanCountSpinner.getValue(), this.timeIntervalField.getValue(), this.injectionPanel.getPatternIndex(), this.injectionPanel.getChannelOrder());
				}
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
				return;
			}
			
			for(int i = 0; i < this.table.getModel().getRowCount(); i++) 
			{
				try 
				{
					double fMin = MathDspUtils.parseSiNumber(this.table.getValueAt(i, 0).toString());
					double fMax = MathDspUtils.parseSiNumber(this.table.getValueAt(i, 1).toString());
					int fSteps = Integer.parseInt(this.table.getValueAt(i, 2).toString());
					double frameRate = Double.parseDouble(frameRateField.getText());
					
					// Each corrected cell is written with the listener detached so the write does
					// not run this method again. Frequencies are kept within 100 Hz to 10 MHz: a
					// min of 50 becomes 100, a min of 20M sets both ends to 10M, and a max of 5
					// sets both ends to 100.
					if(fMin < minFrequency)//too small
					{
						fMin = minFrequency;
						this.table.getModel().removeTableModelListener(this);
						this.table.setValueAt(fMin, i, 0);
						this.table.getModel().addTableModelListener(this);
					}
					if(fMin > maxFrequency)//too big
					{
						fMin = maxFrequency;
						this.table.getModel().removeTableModelListener(this);
						this.table.setValueAt(fMin, i, 0);
						fMax = maxFrequency;// also change this value, because user definedly wants to create an invalid sweep
						this.table.setValueAt(fMax, i, 1);
						this.table.getModel().addTableModelListener(this);
					}					
					if(fMax > maxFrequency)//too big
					{
						fMax = maxFrequency;
						this.table.getModel().removeTableModelListener(this);
						this.table.setValueAt(fMax, i, 1);
						this.table.getModel().addTableModelListener(this);
					}
					
					if(fMax < minFrequency)//too small
					{
						fMin = minFrequency;// also change this value, because user definedly wants to create an invalid sweep
						this.table.getModel().removeTableModelListener(this);
						this.table.setValueAt(fMin, i, 0);
						fMax = minFrequency;
						this.table.setValueAt(fMax, i, 1);
						this.table.getModel().addTableModelListener(this);
					}
					
					// A single step cannot span a range, so the max is set to the min.
					if(fMax != fMin && fSteps == 1)
					{
						fMax = fMin;
						this.table.getModel().removeTableModelListener(this);
						this.table.setValueAt(fMax, i, 1);
						this.table.getModel().addTableModelListener(this);
					}
					
					if(fSteps < 0)
					{
						this.table.getModel().removeTableModelListener(this);
						fSteps = -fSteps;
						this.table.setValueAt(fSteps, i, 2);
						this.table.getModel().addTableModelListener(this);
					}	
					
					// The shared frame-rate field is clamped to the plain bounds here; the
					// sweep-period limit is applied only in validateFrameRate.
					if(frameRate < minFrameRate || frameRate > maxFrameRate)
					{
						if(frameRate < minFrameRate)
							frameRate = minFrameRate;
						else
							frameRate = maxFrameRate;
						frameRateField.setText(Double.toString(frameRate));						
					}
					
					// The Object cast calls remove(Object), removing the row number as a value
					// rather than the element at position i.
					this.invalidRows.remove((Object)(i));
					
					int linLog = 0;
					// Any scale other than LINEAR or LOG is treated like a parse failure and marks
					// the row invalid.
					if(this.table.getValueAt(i, 3).equals("LINEAR") || this.table.getValueAt(i, 3).equals("LOG"))
					{
						if(this.table.getValueAt(i, 3).equals("LINEAR"))
							linLog = 0;
						else if (this.table.getValueAt(i, 3).equals("LOG"))
							linLog = 1;
						else
							linLog = 2;
					}
					else
						throw new NumberFormatException();
					
					// steps holds the steps of the accepted rows above. For example, with a
					// maximum of 128 and 100 steps already used, a row asking for 50 is cut to 28
					// and later rows except the trailing one are set to 0. The write back to cell
					// (0,0) fires a fresh UPDATE that checks the corrected table again.
					if(steps+fSteps > device.getMaxFrequencyCount())
					{
						JOptionPane.showMessageDialog(this, "Too many frequencies.\n Maximum frequency count " + device.getMaxFrequencyCount(), "Too many frequencies", JOptionPane.ERROR_MESSAGE);
						this.table.getModel().removeTableModelListener(this);
						this.table.setValueAt(device.getMaxFrequencyCount() - steps, i, 2);
						fSteps = Integer.parseInt(this.table.getValueAt(i, 2).toString());
						for(int j = i + 1; j < this.table.getRowCount() - 1; j++)
							this.table.setValueAt("0",j, 2);
						this.table.getModel().addTableModelListener(this);
						this.table.getModel().setValueAt(this.table.getValueAt(0, 0), 0, 0);
						this.table.repaint();
					}
					// Rows that addBlock rejects are marked invalid, and their steps do not count
					// toward the total.
					if(!tmpSetup.addBlock(fMin, fMax, fSteps, linLog, frameRate, 10, 20,0,0,0))
						invalidRows.add(i);
					else				
						steps += fSteps;
				}
				catch(NumberFormatException ex) 
				{									
					// The trailing entry row is never marked red; if it fails to parse, lastLine
					// stops a new row from being appended.
					if(!this.invalidRows.contains(i) && i != this.table.getRowCount() - 1)
						this.invalidRows.addElement(i);
					
					if(i == this.table.getRowCount() - 1)
						lastLine = false;
				}
				catch(NullPointerException ex) 
				{
					if(!this.invalidRows.contains(i) && i != this.table.getRowCount() - 1)
						this.invalidRows.addElement(i);
					
					if(i == this.table.getRowCount() - 1)
						lastLine = false;
				}		
			}			
			
			//total time label
			if (tmpSetup.getCurrentExcitationSetting() != null)
			{
				// Both branches show the total time multiplied by the number of channels in the
				// first excitation row, with three significant places.
				if(controller.getConnection() != null && controller.getConnection().getHandler() instanceof Isx3Device2 && ((Isx3Device2)controller.getConnection().getHandler()).isEitConfigured())
					this.timeLabel.setText(MathDspUtils.formatDuration(tmpSetup.getTotalTime()*tmpSetup.getCurrentExcitationSetting()[0].length, 3));
				else
					this.timeLabel.setText(MathDspUtils.formatDuration(tmpSetup.getTotalTime()*tmpSetup.getCurrentExcitationSetting()[0].length, 3));
			}
			
			// A new entry row is appended only when the trailing row itself was edited into a
			// valid, complete block.
			if(e.getFirstRow() == this.table.getRowCount() - 1 && !this.invalidRows.contains(this.table.getRowCount() - 1) && lastLine)
				this.addRow4();
		} 
		else if(e.getType() == TableModelEvent.INSERT)
		{
			// Invalid rows at or after the insertion point move down by one; for example {2, 5}
			// with an insert at 3 becomes {2, 6}.
			for(int i = 0; i < invalidRows.size(); i++) 
			{
				if(invalidRows.get(i) >= e.getFirstRow())
					invalidRows.set(i, invalidRows.get(i) + 1);
			}
		} 
		else if(e.getType() == TableModelEvent.DELETE) 
		{
			// The deleted row's entry is removed and later rows move up by one; for example {2, 5}
			// with row 2 deleted becomes {4}.
			invalidRows.remove(new Integer(e.getFirstRow()));//remove initially existing invalid line

			for(int i = 0; i < invalidRows.size(); i++) 
			{
				if(invalidRows.get(i) >= e.getFirstRow())
					invalidRows.set(i, invalidRows.get(i) - 1);//move by the number of removed rows
			}
		}
		
		this.table.repaint();
	}

	/**
	 * Selecting by index fires the gain listener, which passes the index on to the channel pane
	 * unless ADVANCED_MODE is chosen.
	 */
	public final void setGainIndex(int index)
	{
		this.gainBox.setSelectedIndex(index);
	}
}
