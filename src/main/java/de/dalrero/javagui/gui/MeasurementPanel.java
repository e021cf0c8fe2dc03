/*
 * Builds the measurement control panel for whichever device the controller is connected to, and
 * routes its button, combo box, mouse and tree events to the MainController. The constructor
 * checks the handler type of controller.getConnection() to choose a measure mode and one of three
 * content panels: an embedded JavaFX pane, a frequency sweep form, or a setup panel with a data
 * tree. It places that panel above the run/compensate buttons, the progress panel and the logo
 * panel. The field measureMode is shared state: the constructor, setMeasureMode and the setup type
 * combo box write it, and actionPerformed reads it to pick the dialog, worker or controller call.
 * stopMeasurement acts as a refresh that copies the setup at or above the selected tree node into
 * the read-only info fields.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.fx.PIASimpleModePane;
import de.dalrero.javagui.gui.fx.ibidi.IbidiWindow;
import de.dalrero.javagui.gui.fx.mince.MinceMeasurementFrame;
import de.dalrero.javagui.measurement.EitPlotController;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.CompensationModel;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation.CompensationType;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Daq96ChDevice;
import de.dalrero.mathdsp.hardware.CsxDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DeviceType;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.hardware.EpiXMeaDevice;
import de.dalrero.mathdsp.hardware.F7Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mux.AbstractMuxConfig;
import de.dalrero.mathdsp.utility.ChannelSelectionPanel2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

/*
 * Panel with the main measurement controls.
 */
public final class MeasurementPanel extends AbstractMeasurePanel
{
	/** Compensation button */
	private JToggleButton compensateButton;

	/** Create button */
	private JButton createButton;

	/** Load from device button */
	private JButton loadFromDeviceButton;

	/** Save to device button */
	private JButton saveToDeviceButton;

	/** directory button */
	private JButton directoryButton;

	/** Load data from device button */
	private JButton loadDataFromDeviceButton;

	/** Delete button */
	private JButton deleteDataFromDeviceButton;

	/** Reset compensation button */
	private JButton resetCompensationButton;

	/** AutoSave checkBox */
	private JCheckBox autoSaveBox;

	/** fileFormat box */
	private JComboBox<String> fileFormatBox;

	/** setup type box */
	private JComboBox<String> setupTypeBox;

	/** meanCnt spinner */
	JSpinner meanCountSpinner;

	/** precision field */
	private JTextField precisionField;

	/** amplitude field edit box */
	JComboBox amplitudeBox;

	/** LinearFrequency check box */
	private JCheckBox linearCheckBox;

	/** LogFrequency check box */
	private JCheckBox logCheckBox;

	/** channel Button */
	private JButton channelButton;

	/** generateButton */
	private JButton generateButton;

	/** channel field */
	JTextField channelField;

	/** channelPairs */
	int[][] channelPairs;

	/** channelName */
	String channelName;

	/** modeIndex */
	int modeIndex;

	/** compensationType */
	private CompensationType compensationType;

	/** compensationModel */
	private CompensationModel compensationModel;

	/** measurement setup */
	MeasurementSetup2 measurementSetup;

	/** selected entry of the EIS/EIT popup menu */
	private int popupSelection = 0;

	/** measuremode */
	private int measureMode;

	/** fxPanel */
	JFXPanel fxPanel;

	/** simple mode pane */
	PIASimpleModePane piaPanel = null;

	/** Ephys setup dialog */
	private EphysSetupConfigurationDialog ephysDialog = null;

	/** Epix EIS setup dialog */
	private EpixEISSetupConfigurationDialog epixDialog = null;

	/** EIT setup dialog */
	private EITSetupDialog eitSetupDialog = null;

	/** eisItem */
	private JCheckBoxMenuItem eisItem;

	/** eitItem */
	private JCheckBoxMenuItem eitItem;

	/** measure time field */
	private JTextField measureTimeField;

	/** current panel */
	private JPanel currentPanel;

	/** start frequency field */
	private JTextField startFrequencyField;

	/** end frequency field */
	private JTextField endFrequencyField;

	/** step count field */
	private JTextField stepCountField;

	/** save directory field */
	private JTextField directoryField;

	/**
	 * Creates a new instance of MeasurementPanel
	 */
	public MeasurementPanel(final MainController controller, final DeviceFrame mainWindow)
	{
		// The superclass must run first: the code below uses the inherited controller,
		// toggleButton, showTreeBox, actionButton, cancelButton, textField and data members, and
		// the layout it installs.
		super(controller);

		// The measure mode starts at 1 only for an OrganoPlateDevice whose contact board type is
		// 64; every other device starts at 2, the setup panel mode.
		if (controller.getConnection().getHandler() instanceof OrganoPlateDevice && ((OrganoPlateDevice) controller.getConnection().getHandler()).getTypeContactBoard() == 64)
		{
			measureMode = 1;
		}
		else
		{
			measureMode = 2;
		}

		// directoryField is created here, not in createSetupPanel, because startMeasurement writes
		// to it in every mode, including the JavaFX mode that never builds the setup panel.
		autoSaveBox = new JCheckBox("Autosave");
		directoryField = new JTextField(20);
		autoSaveBox.addItemListener(new ItemListener()
		{
			@Override
			public final void itemStateChanged(final ItemEvent e)
			{
				// Keeps the inherited tree check box in step with the autosave check box each time
				// it is toggled.
				updateAutoSaveState();
			}
		});
		// Initial sync: autoSaveBox starts unselected, so showTreeBox starts disabled.
		updateAutoSaveState();

		// The panel listens to this button for both actions and mouse presses; mousePressed
		// forwards the press modifiers as the drop action.
		toggleButton = new JToggleButton("Measure");
		toggleButton.addActionListener(this);
		toggleButton.addMouseListener(this);
		toggleButton.setPreferredSize(new Dimension(90, 20));

		compensateButton = new JToggleButton("Compensate");
		compensateButton.addActionListener(this);
		compensateButton.addMouseListener(this);
		compensateButton.setPreferredSize(new Dimension(90, 20));

		// The reset button is built for every device, but the code below only places it on screen
		// for an Isx3Device2.
		resetCompensationButton = new JButton("Reset compensation data");
		resetCompensationButton.setPreferredSize(new Dimension(90, 20));
		resetCompensationButton.addActionListener(this);

		JPanel okSendPanel = new JPanel();
		okSendPanel.setLayout(new GridLayout(1, 0));
		okSendPanel.add(toggleButton);

		// Compensation is hidden for OrganoPlate, 64-channel EIS and MEA handlers; the button
		// still exists and keeps its listener.
		boolean compensateFlag = !(controller.getConnection().getHandler() instanceof OrganoPlateDevice) && !(controller.getConnection().getHandler() instanceof Eis64ChDevice) && !(controller.getConnection().getHandler() instanceof MeaDevice);
		if (compensateFlag)
		{
			okSendPanel.add(compensateButton);
		}

		JPanel okSendPanel2 = null;
		if (controller.getConnection().getHandler() instanceof Isx3Device2)
		{
			okSendPanel2 = new JPanel();
			okSendPanel2.setLayout(new GridLayout(1, 0));
			okSendPanel2.add(resetCompensationButton);
		}

		// This cast relies on the superclass having installed a GridBagLayout; any other layout
		// would throw ClassCastException here.
		GridBagLayout layout = (GridBagLayout) getLayout();

		// At this point measureMode can only be 1 or 2, and mode 1 already implies the 64-contact
		// OrganoPlate test, so construction always builds either the JavaFX panel or the setup
		// panel; the sweep panel and modes 3 and 4 are reached only through setMeasureMode.
		if (measureMode == 1)
		{
			if (controller.getConnection().getHandler() instanceof OrganoPlateDevice && ((OrganoPlateDevice) controller.getConnection().getHandler()).getTypeContactBoard() == 64)
			{
				currentPanel = createFxPanel();
			}
			else
			{
				currentPanel = createSweepPanel();
			}
		}
		else if (measureMode == 2)
		{
			// Building the setup panel fills the setup type combo box, and that can overwrite
			// measureMode with the code of the first entry, as noted in createSetupPanel.
			currentPanel = createSetupPanel();
		}
		else if (measureMode == 4)
		{
			currentPanel = createSetupPanel();
		}
		else if (measureMode == 3)
		{
			currentPanel = createSetupPanel();
		}

		setPreferredSize(new Dimension(270, 100));

		int row = 0;

		// The content panel always sits in row 0 with vertical weight 0.3; setMeasureMode puts its
		// replacement back at the same cell.
		MeasurementUtils.addToGrid(this, layout, currentPanel, 0, row++, 1, 1, 1, 0.3);
		if (!(controller.getConnection().getHandler() instanceof F7Device))
		{
			MeasurementUtils.addToGridWithFill(this, layout, okSendPanel, 0, row, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		}
		// The row counter advances even when F7 devices skip the button row, so the rows below
		// keep the same indices for every device.
		row++;

		if (okSendPanel2 != null)
		{
			MeasurementUtils.addToGridWithFill(this, layout, okSendPanel2, 0, row++, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		}

		MeasurementUtils.addToGrid(this, layout, createProgressPanel(), 0, row++, 1, 1, 1, 0);
		// The logo panel gets vertical weight 0.7, so extra height is split 3:7 between the
		// content panel and the logo.
		MeasurementUtils.addToGrid(this, layout, createLogoPanel(), 0, row, 1, 1, 1, 0.7);

		if (controller.getConnection().getHandler() instanceof Mince2018Device)
		{
			// Mince and Ibidi devices get an additional separate window; the instances are not
			// stored, so this panel keeps no handle to them.
			new MinceMeasurementFrame(controller);
		}
		else if (controller.getConnection().getHandler() instanceof OrganoPlateDevice && ((OrganoPlateDevice) controller.getConnection().getHandler()).isNoBoard())
		{
			new IbidiWindow(controller);
		}

		// With an EIT-configured Isx3Device2 an EIT plot controller is registered on the
		// MainController; mouseClicked later passes it to the tree popup menu.
		if (controller.getConnection().getHandler() instanceof Isx3Device2 && ((Isx3Device2) controller.getConnection().getHandler()).isEitConfigured())
		{
			EitPlotController eitPlotController = new EitPlotController(controller, mainWindow);
			controller.setEitPlotController(eitPlotController);
		}
	}

	/**
	 * Enables the tree check box only while autosave is selected.
	 */
	private void updateAutoSaveState()
	{
		// showTreeBox is inherited, so it must already exist when the constructor first calls this
		// method.
		showTreeBox.setEnabled(autoSaveBox.isSelected());
	}

	/**
	 * Creates the JavaFX simple mode panel
	 * @return JPanel - the fx panel
	 */
	private JPanel createFxPanel()
	{
		JPanel panel = new JPanel();
		// The JFXPanel is stored in the field so that PiaPanelInstaller, which receives this
		// panel, can reach it when it runs later.
		fxPanel = new JFXPanel();
		FxGui.attachEmbed(fxPanel);
		// Turning off implicit exit keeps the JavaFX runtime alive after its last window closes,
		// so a later setMeasureMode(1) can embed a new JavaFX panel.
		Platform.setImplicitExit(false);

		// The returned panel is still empty; PiaPanelInstaller fills it later on the Swing event
		// thread, after the caller has already added it to the grid.
		SwingUtilities.invokeLater(new PiaPanelInstaller(this, panel));
		// JavaFX mode has no Measure button; setMeasureMode(2) makes it visible again for the same
		// device.
		toggleButton.setVisible(false);
		return panel;
	}

	/**
	 * Creates a sweep panel
	 * @return JPanel - the sweep panel
	 */
	private JPanel createSweepPanel()
	{
		JPanel panel = new JPanel();

		// The frequency and step fields are shared with createSetupInfoPanel; whichever builder
		// ran last owns them, and here they are editable inputs rather than read-only displays.
		startFrequencyField = new JTextField();
		startFrequencyField.setHorizontalAlignment(SwingConstants.RIGHT);
		endFrequencyField = new JTextField();
		endFrequencyField.setHorizontalAlignment(SwingConstants.RIGHT);
		stepCountField = new JTextField();
		stepCountField.setHorizontalAlignment(SwingConstants.RIGHT);
		// AVG spinner: starts at 1, ranges from 1 to 1000, step 1.
		meanCountSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
		precisionField = new JTextField("1");
		precisionField.setHorizontalAlignment(SwingConstants.RIGHT);

		// The amplitude limit comes from the accelerometer handler for OrganoPlate devices, from
		// the transport for TVIS devices, and otherwise from the value returned by
		// getAdcController().getFrequency().
		double maxAmp;
		if (controller.getConnection().getHandler() instanceof OrganoPlateDevice)
		{
			maxAmp = ((OrganoPlateDevice) controller.getConnection().getHandler()).getAccelerometerHandler().getMaxAmplitude();
		}
		else if (controller.getConnection().getHandler() instanceof TvisDevice)
		{
			maxAmp = ((TvisDevice) controller.getConnection().getHandler()).getTransport().getMaxAmplitude();
		}
		else
		{
			maxAmp = controller.getConnection().getHandler().getAdcController().getFrequency();
		}

		// Exact double comparison picks the preset list; a limit of 1000 gives "250.0", "125.0",
		// "other", and a limit of 2000 gives the same two values, 2000/8 and 2000/16.
		if (maxAmp == 1000)
		{
			amplitudeBox = new JComboBox(
					new String[]
			{ Double.toString(maxAmp / 4), Double.toString(maxAmp / 8), "other" });
		}
		else if (maxAmp == 2000)
		{
			amplitudeBox = new JComboBox(
					new String[]
			{ Double.toString(maxAmp / 8), Double.toString(maxAmp / 16), "other" });
		}
		else
		{
			// Any other limit lists the full value and its halves down to one eighth, so a limit
			// of 500 gives "500.0", "250.0", "125.0", "62.5", "other".
			amplitudeBox = new JComboBox(
					new String []{ 
							Double.toString(maxAmp), 
							Double.toString(maxAmp / 2), 
							Double.toString(maxAmp / 4), 
							Double.toString(maxAmp / 8), 
							"other" 
							});
		}

		// The box is editable so users can type their own value; the two casts that follow require
		// the default renderer to be a BasicComboBoxRenderer and the editor component to be a
		// JTextField.
		amplitudeBox.setEditable(true);
		((BasicComboBoxRenderer) amplitudeBox.getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
		((JTextField) amplitudeBox.getEditor().getEditorComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		// Each selection or committed edit fires the amplitude branch of actionPerformed, which
		// rounds and range-checks the value.
		amplitudeBox.addActionListener(this);

		linearCheckBox = new JCheckBox("linear");

		// The button group makes linear and log mutually exclusive, and log starts selected, so
		// Generate uses logarithmic spacing by default.
		logCheckBox = new JCheckBox("log", true);

		ButtonGroup scaleGroup = new ButtonGroup();
		scaleGroup.add(linearCheckBox);
		scaleGroup.add(logCheckBox);

		JPanel scalePanel = new JPanel();
		scalePanel.add(linearCheckBox);
		scalePanel.add(logCheckBox);

		channelButton = new JButton("Channel");
		channelButton.addActionListener(this);

		// Default channel properties
		channelName = "MAIN PORT";
		// modeIndex and channelName are the defaults that the channel dialog preselects;
		// channelPairs is not assigned here and stays null until something else sets it.
		modeIndex = 2;
		channelField = new JTextField(AbstractMuxConfig.pointModeName(modeIndex) + " " + channelName);
		channelField.setEnabled(false);
		// With the Internal type and a null model, Generate builds its CalibrationSet from these
		// defaults unless they are changed.
		compensationType = CompensationType.Internal;
		compensationModel = null;

		generateButton = new JButton("Generate Setup");
		generateButton.addActionListener(this);

		// The measure time field is read-only; Generate resets it to "0s" and writes the computed
		// total time only after a setup has been built.
		measureTimeField = new JTextField("0s", 7);
		measureTimeField.setHorizontalAlignment(SwingConstants.RIGHT);
		measureTimeField.setEditable(false);

		// Grid columns: 0 holds labels or the Channel button, 1 holds inputs, 2 holds units; rows
		// 0 to 10 run from Start down to the Generate button.
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		MeasurementUtils.addToGrid(panel, layout, new JLabel("Start"), 0, 0, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, startFrequencyField, 1, 0, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, new JLabel("  Hz"), 2, 0, 1, 1, 0, 0);

		MeasurementUtils.addToGrid(panel, layout, new JLabel("Stop"), 0, 1, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, endFrequencyField, 1, 1, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, new JLabel("  Hz"), 2, 1, 1, 1, 0, 0);

		MeasurementUtils.addToGrid(panel, layout, new JLabel("Steps"), 0, 2, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, stepCountField, 1, 2, 1, 1, 0, 0);

		MeasurementUtils.addToGrid(panel, layout, new JLabel("AVG"), 0, 3, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, meanCountSpinner, 1, 3, 1, 1, 0, 0);

		MeasurementUtils.addToGrid(panel, layout, new JLabel("Amplitude"), 0, 4, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, amplitudeBox, 1, 4, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, new JLabel("  mV"), 2, 4, 1, 1, 0, 0);

		MeasurementUtils.addToGrid(panel, layout, new JLabel("Precision"), 0, 5, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, precisionField, 1, 5, 1, 1, 0, 0);

		MeasurementUtils.addToGrid(panel, layout, channelButton, 0, 6, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, channelField, 1, 6, 1, 1, 0, 0);

		MeasurementUtils.addToGrid(panel, layout, scalePanel, 0, 7, 3, 1, 0, 0);

		MeasurementUtils.addToGrid(panel, layout, new JLabel("Measure time:"), 0, 8, 1, 1, 0, 0);
		MeasurementUtils.addToGrid(panel, layout, measureTimeField, 1, 8, 1, 1, 0, 0);

		// The separator spans all three columns with 3-pixel top and bottom insets, splitting the
		// inputs from the Generate button.
		MathDspUtils.addToGridBag(panel, new JSeparator(JSeparator.HORIZONTAL), 0, 9, 3, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, new Insets(3, 0, 3, 0));
		MeasurementUtils.addToGrid(panel, layout, generateButton, 0, 10, 3, 1, 0, 0);

		return panel;
	}

	/**
	 * Creates a panel for board setup.
	 * @return JPanel
	 */
	private JPanel createSetupPanel()
	{

		// One GridBagLayout instance is passed to every addToGrid call for the three bordered
		// panels created below.
		GridBagLayout layout = new GridBagLayout();

		JPanel configPanel = new JPanel(layout);
		configPanel.setBorder(BorderFactory.createTitledBorder("Measurement"));

		JPanel saveLoadSetupPanel = new JPanel(layout);
		saveLoadSetupPanel.setBorder(BorderFactory.createTitledBorder("Setup Save and Load"));

		JPanel newSetupPanel = new JPanel(layout);
		newSetupPanel.setBorder(BorderFactory.createTitledBorder("Setup Create"));

		// The inherited actionButton and cancelButton are relabelled Load and Save here;
		// actionPerformed maps them to controller.loadData and saveData.
		actionButton = new JButton("Load");
		actionButton.setPreferredSize(new Dimension(120, 20));
		actionButton.addActionListener(this);

		cancelButton = new JButton("Save");
		cancelButton.setPreferredSize(new Dimension(120, 20));
		cancelButton.addActionListener(this);

		createButton = new JButton("Create");
		createButton.setPreferredSize(new Dimension(120, 20));
		createButton.addActionListener(this);
		if (controller.getConnection().getHandler() instanceof Isx3Device2 && ((Isx3Device2) controller.getConnection().getHandler()).isEitConfigured())
		{
			// Only an EIT-configured Isx3Device2 gets the right-click EIS/EIT menu on the Create
			// button.
			createButton.addMouseListener(createPopupListener());
		}

		loadFromDeviceButton = new JButton("load from device");
		loadFromDeviceButton.setPreferredSize(new Dimension(120, 20));
		loadFromDeviceButton.addActionListener(this);

		loadDataFromDeviceButton = new JButton("load data from device");
		loadDataFromDeviceButton.setPreferredSize(new Dimension(120, 20));
		loadDataFromDeviceButton.addActionListener(this);

		deleteDataFromDeviceButton = new JButton("delete data from device");
		deleteDataFromDeviceButton.setPreferredSize(new Dimension(120, 20));
		deleteDataFromDeviceButton.addActionListener(this);

		saveToDeviceButton = new JButton("save to device");
		saveToDeviceButton.setPreferredSize(new Dimension(120, 20));
		saveToDeviceButton.addActionListener(this);

		// The info panel is built for every device, even MEA devices where it is not shown, so
		// stopMeasurement can always write to textField and the frequency fields.
		JPanel setupInfoPanel = createSetupInfoPanel();

		// The data tree is created only once; later rebuilds through setMeasureMode wrap the same
		// tree in a new scroll pane, so its contents survive a mode switch.
		if (data == null)
		{
			data = new DataTree(controller);
			data.setTransferHandler(new DataTransferHandler(controller));
			// Discontiguous selection lets the user select several unrelated nodes at once.
			data.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			data.addMouseListener(this);
			data.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
		}

		JScrollPane scroll = new JScrollPane(data);
		scroll.setPreferredSize(new Dimension(100, 170));

		// The listener is attached before any items are added; adding the first item to an empty
		// JComboBox selects it and fires an action event, so measureMode is set from the first
		// entry added below through measureModeToCode.
		setupTypeBox = new JComboBox<String>();
		setupTypeBox.addActionListener(this);

		// The order of these blocks decides the first entry, and therefore the initial
		// measureMode: "Impedance" comes first for every handler except MEA.
		if (controller.getConnection() != null && !(controller.getConnection().getHandler() instanceof MeaDevice))
		{
			setupTypeBox.addItem("Impedance");
		}

		// Kinetic and Conductivity are left out for OrganoPlate, CSX, MEA and TVIS handlers and
		// for the EIT system hardware id.
		if (controller.getConnection() != null && !(controller.getConnection().getHandler() instanceof OrganoPlateDevice) && !(controller.getConnection().getHandler() instanceof CsxDevice) && !(controller.getConnection().getHandler() instanceof MeaDevice) && !(controller.getConnection().getHandler() instanceof TvisDevice) && controller.getConnection().getDeviceId().getHardwareId() != DeviceType.EITSYSTEM.getProjectId())
		{
			setupTypeBox.addItem("Kinetic");
			setupTypeBox.addItem("Conductivity");
		}

		// The guard tests for Isx3Device2 before the cast, so other devices skip this
		// entry.
		if (controller.getConnection().getHandler() != null && controller.getConnection().getHandler() instanceof Isx3Device2 && ((Isx3Device2) controller.getConnection().getHandler()).isEitConfigured())
		{
			setupTypeBox.addItem("Impedance Tomography");
		}

		// MEA handlers always get EFP and EIS; an EpiXMeaDevice also gets Impedance when it has a
		// sub-device, and always gets "EFP + Stim".
		if (controller.getConnection() != null && controller.getConnection().getHandler() instanceof MeaDevice)
		{
			setupTypeBox.addItem("EFP");
			setupTypeBox.addItem("EIS");
			if (controller.getConnection().getHandler() instanceof EpiXMeaDevice && ((MeaDevice) controller.getConnection().getHandler()).getSubDevice() != null)
			{
				setupTypeBox.addItem("Impedance");
			}
			if (controller.getConnection().getHandler() instanceof EpiXMeaDevice)
			{
				setupTypeBox.addItem("EFP + Stim");
			}
		}

		if (controller.getConnection() != null && controller.getConnection().getHandler() instanceof CsxDevice)
		{
			setupTypeBox.addItem("Timedata");
			// CSX handlers preselect the last entry, "Timedata"; changing the selection fires
			// another action event, so measureMode becomes that entry's code.
			setupTypeBox.setSelectedIndex(setupTypeBox.getItemCount() - 1);
		}

		// autoSaveSpectrumType decides whether the file format box is shown; MEA handlers skip the
		// standard autosave layout entirely.
		boolean autoSaveSpectrumType = !(controller.getConnection().getHandler() instanceof TvisDevice) && !(controller.getConnection().getHandler() instanceof MeaDevice);
		boolean standardAutoSave = !(controller.getConnection().getHandler() instanceof MeaDevice);

		JPanel autoSavePanel = new JPanel(new GridBagLayout());

		// getFileFormatIndex returns the selected index plus one: ".spec" gives 1, ".xls" gives 2,
		// ".dat" gives 3; 0 is reserved for mode 1.
		fileFormatBox = new JComboBox<String>(
				new String[]
				{ ".spec", ".xls", ".dat" });

		directoryButton = new JButton("Directory");
		directoryButton.addActionListener(this);

		// For MEA handlers the autosave panel is titled HDF5 and switched to a fixed-size
		// GridLayout, and the autosave check box is disabled and not added.
		if (!standardAutoSave)
		{
			autoSavePanel.setPreferredSize(new Dimension(100, 100));
			autoSavePanel.setLayout(new GridLayout(4, 3, 5, 0));
			autoSavePanel.setBorder(BorderFactory.createTitledBorder("HDF5"));
			autoSavePanel.setMaximumSize(new Dimension(330, 100));
		}

		if (controller.getConnection() != null && controller.getConnection().getHandler() instanceof MeaDevice)
		{
			autoSaveBox.setEnabled(false);
		}

		directoryField.setFont(new Font("Dialog", Font.PLAIN, 10));
		// The field shows the first entry of getSaveDirectories; startMeasurement writes that
		// entry again each time a measurement starts.
		directoryField.setText(controller.getSaveDirectories()[0]);
		directoryField.setHorizontalAlignment(SwingConstants.LEFT);
		directoryField.setEditable(false);

		// Standard layout: row 0 holds the check box, the Directory button, the optional format
		// box and an empty label with horizontal weight 1 that takes up spare width; row 1 holds
		// the path across four columns; row 2 holds the tree check box.
		if (standardAutoSave)
		{
			MathDspUtils.addToGridBag(autoSavePanel, autoSaveBox, 0, 0, 1, 1, 0, 0);
			MathDspUtils.addToGridBag(autoSavePanel, directoryButton, 1, 0, 1, 1, 0, 0);
			if (autoSaveSpectrumType)
			{
				MathDspUtils.addToGridBag(autoSavePanel, fileFormatBox, 2, 0, 1, 1, 0, 0);
			}
			MathDspUtils.addToGridBag(autoSavePanel, new JLabel(""), 3, 0, 1, 1, 1.0, 0);
			MathDspUtils.addToGridBag(autoSavePanel, directoryField, 0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
			MathDspUtils.addToGridBag(autoSavePanel, showTreeBox, 0, 2, 4, 1, 0, 0);
		}
		else
		{
			MathDspUtils.addToGridBag(autoSavePanel, directoryField, 0, 0, 4, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
			MathDspUtils.addToGridBag(autoSavePanel, new JLabel(""), 3, 1, 1, 1, 1, 0);
			MathDspUtils.addToGridBag(autoSavePanel, directoryButton, 1, 2, 1, 1, 1.0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		}

		int line = 0;

		// TVIS and F7 handlers get no type box or Create button, but the empty "Setup Create"
		// panel is still added below.
		if (!(controller.getConnection().getHandler() instanceof TvisDevice) && !(controller.getConnection().getHandler() instanceof F7Device))
		{
			MeasurementUtils.addToGrid(newSetupPanel, layout, setupTypeBox, 0, 0, 1, 1, 0, 0);
			MeasurementUtils.addToGrid(newSetupPanel, layout, createButton, 1, 0, 1, 1, 0, 0);
		}
		MeasurementUtils.addToGrid(configPanel, layout, newSetupPanel, 0, line++, 1, 1, 0, 0);

		int saveLoadSetupPanelLine = 0;

		// Device slot load and save are offered only to handlers that are not OrganoPlate, TVIS,
		// F7 or MEA.
		boolean saveToDevice = !(controller.getConnection().getHandler() instanceof OrganoPlateDevice) && !(controller.getConnection().getHandler() instanceof TvisDevice) && !(controller.getConnection().getHandler() instanceof F7Device) && !(controller.getConnection().getHandler() instanceof MeaDevice);

		// Load and Save always occupy the first row of the save/load panel; the optional rows
		// below follow the running saveLoadSetupPanelLine counter.
		MeasurementUtils.addToGridWithFill(saveLoadSetupPanel, layout, actionButton, 0, saveLoadSetupPanelLine, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
		MeasurementUtils.addToGridWithFill(saveLoadSetupPanel, layout, cancelButton, 1, saveLoadSetupPanelLine, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
		saveLoadSetupPanelLine++;
		if (saveToDevice)
		{
			MeasurementUtils.addToGridWithFill(saveLoadSetupPanel, layout, loadFromDeviceButton, 0, saveLoadSetupPanelLine, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
			MeasurementUtils.addToGridWithFill(saveLoadSetupPanel, layout, saveToDeviceButton, 1, saveLoadSetupPanelLine, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
			saveLoadSetupPanelLine++;
		}

		if ((controller.getConnection().getHandler() instanceof OrganoPlateDevice) || (controller.getConnection().getHandler() instanceof F7Device))
		{
			// The F7 test comes first and short-circuits, so the OrganoPlate cast only runs for
			// OrganoPlate handlers; data load and delete are offered only to F7 devices and
			// 64-contact OrganoPlate devices.
			if ((controller.getConnection().getHandler() instanceof F7Device) || ((OrganoPlateDevice) controller.getConnection().getHandler()).getTypeContactBoard() == 64)
			{
				MeasurementUtils.addToGridWithFill(saveLoadSetupPanel, layout, loadDataFromDeviceButton, 0, saveLoadSetupPanelLine, 2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
				saveLoadSetupPanelLine++;
				MeasurementUtils.addToGridWithFill(saveLoadSetupPanel, layout, deleteDataFromDeviceButton, 0, saveLoadSetupPanelLine, 2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
			}
		}

		MeasurementUtils.addToGrid(configPanel, layout, saveLoadSetupPanel, 0, line++, 1, 1, 0, 0);

		// MEA handlers do not show the setup information panel.
		if (controller.getConnection() == null || !(controller.getConnection().getHandler() instanceof MeaDevice))
		{
			MeasurementUtils.addToGrid(configPanel, layout, setupInfoPanel, 0, line++, 2, 1, 0, 0);
		}

		// The autosave panel gets horizontal weight 1, and the scroll pane below gets vertical
		// weight 1, so the data tree takes any extra height inside this panel.
		MeasurementUtils.addToGridWithFill(configPanel, layout, autoSavePanel, 0, line++, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
		MeasurementUtils.addToGrid(configPanel, layout, scroll, 0, line++, 2, 1, 0, 1);

		return configPanel;
	}

	/**
	 * Creates a panel showing the setup information.
	 * @return JPanel
	 */
	private JPanel createSetupInfoPanel()
	{

		JPanel frequencySetupPanel = new JPanel();
		frequencySetupPanel.setPreferredSize(new Dimension(100, 100));
		// A 4 by 3 grid: rows for name, start, end and step count, and a third column holding a
		// unit label or a blank label.
		frequencySetupPanel.setLayout(new GridLayout(4, 3, 5, 0));
		frequencySetupPanel.setBorder(BorderFactory.createTitledBorder("Setup Information"));
		frequencySetupPanel.setMaximumSize(new Dimension(330, 100));
		JLabel nameLabel = new JLabel("Name:");
		nameLabel.setToolTipText("The Name of the Measurement.");
		JLabel startFrequencyLabel = new JLabel("Start:");
		startFrequencyLabel.setToolTipText("The start-frequency of the sweep.");
		JLabel endFrequencyLabel = new JLabel("End:");
		endFrequencyLabel.setToolTipText("The end-frequency of the sweep.");
		JLabel stepSizeLabel = new JLabel("Step Count:");
		stepSizeLabel.setToolTipText("The number of steps");
		// The inherited textField shows the setup name; it and the three fields below are
		// read-only and are written only by stopMeasurement.
		textField = new JTextField(1);
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		textField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		textField.setEditable(false);
		startFrequencyField = new JTextField();
		startFrequencyField.setHorizontalAlignment(SwingConstants.RIGHT);
		startFrequencyField.setEditable(false);
		startFrequencyField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		endFrequencyField = new JTextField();
		endFrequencyField.setHorizontalAlignment(SwingConstants.RIGHT);
		endFrequencyField.setEditable(false);
		endFrequencyField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		stepCountField = new JTextField();
		stepCountField.setHorizontalAlignment(SwingConstants.RIGHT);
		stepCountField.setEditable(false);
		stepCountField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		frequencySetupPanel.add(nameLabel);
		frequencySetupPanel.add(textField);
		frequencySetupPanel.add(new JLabel());

		frequencySetupPanel.add(startFrequencyLabel);
		frequencySetupPanel.add(startFrequencyField);
		frequencySetupPanel.add(new JLabel("Hz"));

		frequencySetupPanel.add(endFrequencyLabel);
		frequencySetupPanel.add(endFrequencyField);
		frequencySetupPanel.add(new JLabel("Hz"));

		frequencySetupPanel.add(stepSizeLabel);
		frequencySetupPanel.add(stepCountField);
		frequencySetupPanel.add(new JLabel(""));

		return frequencySetupPanel;
	}

	public final JToggleButton getCompensateButton()
	{
		return compensateButton;
	}

	public final JButton getLoadDataButton()
	{
		return loadDataFromDeviceButton;
	}

	public final boolean isAutoSave()
	{
		// Mode 1 has no autosave controls on screen, so autosave reports false whatever state
		// autoSaveBox holds.
		if (measureMode == 1)
		{
			return false;
		}
		else
		{
			return autoSaveBox.isSelected();
		}
	}

	public final int getFileFormatIndex()
	{
		// 0 stands for mode 1; other modes return the 1-based format index from fileFormatBox.
		if (measureMode == 1)
		{
			return 0;
		}
		else
		{
			return fileFormatBox.getSelectedIndex() + 1;
		}
	}

	public final void setAutoSave(final boolean isAutoSave)
	{
		autoSaveBox.setSelected(isAutoSave);
	}

	public final MeasurementSetup2 getMeasurementSetup()
	{
		// This is only assigned by the Generate branch of actionPerformed and stays null until
		// Generate has succeeded.
		return measurementSetup;
	}

	public final boolean isFxMode()
	{
		if (measureMode == 1)
		{
			return true;
		}
		return false;
	}

	public final void setMeasureMode(final int mode)
	{

		// The old content panel is removed before the mode is checked, so a mode other than 1 to 4
		// returns with nothing left in row 0.
		remove(currentPanel);
		if (mode == 1)
		{
			measureMode = 1;
			// Mode 1 builds the JavaFX panel for a 64-contact OrganoPlate and the sweep form for
			// every other device.
			if (controller.getConnection().getHandler() instanceof OrganoPlateDevice && ((OrganoPlateDevice) controller.getConnection().getHandler()).getTypeContactBoard() == 64)
			{
				currentPanel = createFxPanel();
			}
			else
			{
				currentPanel = createSweepPanel();
			}
		}
		else if (mode == 2)
		{
			measureMode = 2;
			if (controller.getConnection().getHandler() instanceof OrganoPlateDevice && ((OrganoPlateDevice) controller.getConnection().getHandler()).getTypeContactBoard() == 64)
			{
				// Restores the Measure button that createFxPanel hid when the device was in JavaFX
				// mode.
				toggleButton.setVisible(true);
				toggleButton.setEnabled(true);
			}
			// Modes 2, 3 and 4 rebuild the setup panel with a new setup type box; filling that box
			// resets measureMode to its first entry's code, overriding the value just assigned.
			currentPanel = createSetupPanel();
		}
		else if (mode == 3)
		{
			measureMode = 3;
			currentPanel = createSetupPanel();
		}
		else if (mode == 4)
		{
			measureMode = 4;
			currentPanel = createSetupPanel();
		}
		else
		{
			return;
		}
		// The new panel goes into the same cell and weights that the constructor used; revalidate
		// and repaint are needed because the component tree changed while the panel may already be
		// on screen.
		MeasurementUtils.addToGrid(this, (GridBagLayout) getLayout(), currentPanel, 0, 0, 1, 1, 1, 0.3);
		revalidate();
		repaint();
	}

	/**
	 * Shows the current save directory.
	 */
	@Override
	public final void startMeasurement()
	{
		directoryField.setText(controller.getSaveDirectories()[0]);
	}

	/**
	 * Called when an Action is performed.
	 * @param e ActionEvent
	 */
	@Override
	public final void actionPerformed(final ActionEvent e)
	{

		// The run button only acts when it becomes selected; clicking it again to deselect returns
		// without stopping anything.
		if (e.getSource() == toggleButton)
		{ // run the measurement

			if (!toggleButton.isSelected())
			{
				return;
			}

			// with a MEA device the first available setup is set automatically
			Object[] setups = controller.getMainWindow().getDeviceView().getData().setups();
			// Setups come from the device view's data; the first entry is passed to an MEA handler
			// only when it is a BaseSetup.
			if (controller.getConnection().getHandler() instanceof MeaDevice && setups != null && setups.length != 0 && setups[0] instanceof BaseSetup)
			{
				((MeaDevice) controller.getConnection().getHandler()).setSetup((BaseSetup) setups[0]);
			}

			// MEA and CSX handlers run a sweep measurement unless the first setup is a
			// MeasurementSetup2; for example, an MEA whose only setup is a BaseSetup gets that
			// setup and then startSweepMeasurement.
			if ((controller.getConnection().getHandler() instanceof MeaDevice || controller.getConnection().getHandler() instanceof CsxDevice) && (setups == null || setups.length == 0 || !(setups[0] instanceof MeasurementSetup2)))
			{
				controller.startSweepMeasurement();
			}
			else
			{
				if (measureMode == 1)
				{
					// Mode 1 hands the run to a DeviceLoadWorker on the controller's executor
					// instead of the Swing event thread.
					controller.executor.execute(new DeviceLoadWorker(this));
				}
				else if (measureMode == -1)
				{
					return;
				}
				else
				{
					controller.startMeasurement();
				}
			}
		}
		else if (e.getSource() == compensateButton)
		{ // compensate

			// Compensation also starts only on selection: mode 1 uses the setup built by Generate,
			// which is null if Generate was never pressed, and other modes use the object selected
			// in the data tree.
			if (compensateButton.isSelected())
			{
				if (measureMode == 1)
				{
					controller.startCompensation(measurementSetup);
				}
				else if (measureMode == -1)
				{
					return;
				}
				else
				{
					// the other views compensate the setup selected in the data tree
					controller.startCompensation(data.selectedObject());
				}
			}
		}
		else if (e.getSource() == setupTypeBox)
		{ // change setup type
			// The selected label is mapped to the numeric mode code that the Create branch and
			// applyMeasurement use.
			measureMode = MeasurementUtils.measureModeToCode((String) setupTypeBox.getSelectedItem());
		}
		else if (e.getSource() == createButton)
		{ // create setup
			BaseSetup basicSetup;
			if (controller.getConnection().getHandler() instanceof Isx5Device)
			{
				// Isx5 devices open SetupDialog4, and this method does not read a setup back from
				// it.
				new SetupDialog4(controller);
			}
			else if (controller.getConnection().getHandler() instanceof Daq96ChDevice)
			{
				// getSetup is read as soon as the dialog constructor returns; a null result means
				// nothing is added.
				SetupDialog2 setupDialog = new SetupDialog2(controller);
				basicSetup = setupDialog.getSetup();
				if (basicSetup != null)
				{
					applyMeasurement(measureMode, basicSetup);
				}
			}
			else if (controller.getConnection().getHandler() instanceof MeaDevice && measureMode != 2)
			{
				if (controller.getConnection().getHandler() instanceof EpiXMeaDevice)
				{
					if (measureMode == 6 || measureMode == 7)
					{
						// An ephys dialog that is still visible is brought to the front instead of
						// opening a second one.
						if (ephysDialog != null && ephysDialog.isVisible())
						{
							ephysDialog.requestFocus();
						}
						else
						{
							if (controller.getConnection().getHandler() instanceof MeaDevice)
							{
								int channelCount = ((MeaDevice) controller.getConnection().getHandler()).getSampleCount();
								// A sample count of 0 is treated as no MEA board connected, and no
								// dialog is opened.
								if (channelCount == 0)
								{
									JOptionPane.showMessageDialog(controller.getMainWindow(), "No MEA board is connected for the channel selection.", "Error", JOptionPane.ERROR_MESSAGE);
									return;
								}
							}
							ephysDialog = new EphysSetupConfigurationDialog(controller.getMainWindow(), controller.getConnection().getHandler(), measureMode, this, controller.advancedMode);
							ephysDialog.setVisible(true);
						}
					}
					else if (measureMode == 8)
					{
						// Mode 8 builds a new EIS dialog on every click; it receives this panel
						// rather than returning a setup here.
						epixDialog = new EpixEISSetupConfigurationDialog(controller.getMainWindow(), controller.getConnection().getHandler(), this);
						epixDialog.setVisible(true);
					}
				}
				else
				{
					MeasurementSetupDialog setupDialog = new MeasurementSetupDialog(controller, controller.getConnection().getHandler(), measureMode);
					basicSetup = setupDialog.getSetup();
					if (basicSetup != null)
					{
						applyMeasurement(measureMode, basicSetup);
					}
				}
			}
			else if (measureMode == 9 && controller.getConnection().getHandler() instanceof CsxDevice)
			{
				// CSX handlers in mode 9 reuse a visible EIT dialog the same way the ephys dialog
				// is reused.
				if (eitSetupDialog != null && eitSetupDialog.isVisible())
				{
					eitSetupDialog.requestFocus();
				}
				else
				{
					eitSetupDialog = new EITSetupDialog(controller.getMainWindow(), controller.getConnection().getHandler(), measureMode, this, controller.advancedMode);
					eitSetupDialog.setVisible(true);
				}
			}
			else if (measureMode == 5)
			{
				// Mode 5 requires an Isx3Device2 handler; any other handler type makes this cast
				// throw ClassCastException.
				SetupDialog3 setupDialog = new SetupDialog3(controller, ((Isx3Device2) controller.getConnection().getHandler()).getEitDevice(), controller.getConnection().getHandler());
				basicSetup = setupDialog.getSetup();
				if (basicSetup != null)
				{
					applyMeasurement(measureMode, basicSetup);
				}
			}
			else if (measureMode == -1)
			{
				return;
			}
			else
			{
				Device subDevice;
				// The generic path needs a non-null handler; a null handler shows an error and
				// creates nothing.
				if ((subDevice = controller.getConnection().getHandler()) == null)
				{
					JOptionPane.showMessageDialog(this, "SubDevice for MeasurementWindow4 is null.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				MeasurementSetupDialog setupDialog = new MeasurementSetupDialog(controller, subDevice, measureMode);
				basicSetup = setupDialog.getSetup();
				if (basicSetup != null)
				{
					applyMeasurement(measureMode, basicSetup);
				}
			}
		}
		else if (e.getSource() == loadFromDeviceButton)
		{ // remote setup selection

			String slotString;
			// The prompt repeats until cancelled: a non-numeric entry asks again, a number outside
			// 1 to 255 shows an error and stops, and a valid number loads once. For example, "abc"
			// asks again, "300" shows the error, and "3" calls loadFromDevice(3).
			while ((slotString = JOptionPane.showInputDialog(this, "Load from Slot-Number:", Integer.valueOf(1))) != null)
			{
				int slot = 0;
				try
				{
					slot = Integer.parseInt(slotString);
				}
				catch (NumberFormatException nfException)
				{
					continue;
				}
				if (slot <= 0 || slot > 0xFF)
				{
					JOptionPane.showMessageDialog(this, "Slot number is out of range (1 .. 255). ", "Error", JOptionPane.ERROR_MESSAGE);
					break;
				}
				controller.loadFromDevice(slot);
				break;
			}
		}
		else if (e.getSource() == loadDataFromDeviceButton)
		{ // get data button
			controller.loadDataFromDevice();
		}
		else if (e.getSource() == deleteDataFromDeviceButton)
		{ // delete Data from device
			controller.deleteDataFromDevice();
		}
		else if (e.getSource() == saveToDeviceButton)
		{ // save to device selection
			String slotString;
			// Same loop as loading: cancel ends it, a non-numeric entry re-prompts, out-of-range
			// stops with an error, and a valid slot saves once.
			while ((slotString = JOptionPane.showInputDialog(this, "Save to Slot-Number:", Integer.valueOf(1))) != null)
			{
				int slot = 0;
				try
				{
					slot = Integer.parseInt(slotString);
				}
				catch (NumberFormatException nfException)
				{
					continue;
				}

				if (slot <= 0 || slot > 0xFF)
				{
					JOptionPane.showMessageDialog(this, "Slot number is out of range (1 .. 255). ", "Error", JOptionPane.ERROR_MESSAGE);
					break;
				}
				controller.saveToDevice(slot);
				break;
			}
		}
		else if (e.getSource() == actionButton)
		{ // load setup
			controller.loadData();
		}
		else if (e.getSource() == cancelButton)
		{ // save setup
			saveData();
		}
		else if (e.getSource() == channelButton)
		{ // select channel of measure setup

			// The dialog is modal, so setVisible(true) at the end blocks until the ok or cancel
			// action closes it.
			final JDialog dialog = new JDialog(controller.getMainWindow(), "Channel settings", true);
			String[] sources;
			// In advanced mode the channel names come from the handler's mux configuration;
			// otherwise a fixed list of four sources is offered.
			if (controller.advancedMode)
			{
				sources = controller.getConnection().getHandler().getMuxConfig().channelNames();
			}
			else
			{
				sources = new String[]
						{ "MAIN PORT", "MEA", "EXTMUX32", "EXT2" };
			}

			final ChannelSelectionPanel2 channelPanel = new ChannelSelectionPanel2(sources, controller.getConnection().getHandler().getMuxConfig().modes());
			// The current channel name, pairs and mode index are preselected, so reopening the
			// dialog shows the last choice.
			channelPanel.setSelectedChannel(channelName, channelPairs);
			channelPanel.setMeasureConfig(modeIndex);

			JButton okButton = new JButton("ok");
			okButton.addActionListener(new ChannelDialogOkAction(this, channelPanel, dialog));

			ActionListener cancelListener = new ChannelDialogCancelAction(this, dialog);

			JButton cancelBtn = new JButton("cancel");
			cancelBtn.addActionListener(cancelListener);
			// Escape anywhere in the dialog window triggers the same listener as the cancel
			// button.
			channelPanel.registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

			JPanel buttonRow = new JPanel();
			buttonRow.add(okButton);
			buttonRow.add(cancelBtn);

			JPanel content = new JPanel(new GridBagLayout());
			MathDspUtils.addToGridBag(content, channelPanel, 0, 0);
			MathDspUtils.addToGridBag(content, buttonRow, 0, 1);
			dialog.setContentPane(content);
			dialog.pack();
			dialog.setMinimumSize(new Dimension(500, 430));
			dialog.setVisible(true);
		}
		else if (e.getSource() == generateButton)
		{ // generate setup as selected from fields

			// The time display is cleared first, so any parse error below leaves "0s" showing and
			// measurementSetup unchanged.
			measureTimeField.setText("0s");
			double fmin, fmax;
			double amp;
			int steps;
			int fSpace;
			double msec;
			String mux;
			try
			{
				fmin = MathDspUtils.parseSiNumber(startFrequencyField.getText());
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not parse start-frequency", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			try
			{
				fmax = MathDspUtils.parseSiNumber(endFrequencyField.getText());
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not parse end-frequency", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			try
			{
				steps = Integer.parseInt(stepCountField.getText());
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not parse step-count", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Frequency spacing code: 0 for linear, 1 for log.
			if (linearCheckBox.isSelected())
			{
				fSpace = 0;
			}
			else
			{
				fSpace = 1;
			}
			try
			{
				// The amplitude is parsed with parseSiNumber, unlike the amplitude branch, which
				// uses Double.parseDouble.
				amp = MathDspUtils.parseSiNumber(amplitudeBox.getSelectedItem()
						.toString());
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not parse amplitude", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			try
			{
				msec = Double.parseDouble(precisionField.getText());

			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not parse precision", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			mux = channelName;
			if (mux.equals("MAIN PORT"))
			{
				mux = "MAIN PORT";
			}
			else if (mux.equals("MEA"))
			{
				mux = "MEA";
			}
			else if (mux.equals("EXTMUX32"))
			{
				mux = "EXTMUX32";
			}

			// Reversed bounds are swapped and written back; start 10k and stop 100 become start
			// 100 and stop 10k.
			if (fmin > fmax)
			{
				double tempFfrequency = fmin;
				fmin = fmax;
				fmax = tempFfrequency;
				startFrequencyField.setText(MathDspUtils.formatSiPrefix(fmin));
				endFrequencyField.setText(MathDspUtils.formatSiPrefix(fmax));
			}
			// The clamps run in order and each shows its own dialog but continues: fmin is raised
			// to 0.1 Hz; fmin above 10 MHz sets both bounds to 10 MHz; then fmax is capped at 10
			// MHz and raised to 0.1 Hz. For example, 0.01 Hz to 20 MHz becomes 0.1 Hz to 10 MHz
			// with two dialogs.
			if (fmin < 0.1)
			{
				fmin = 0.1;
				startFrequencyField.setText(MathDspUtils.formatSiPrefix(0.1));
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Frequencies must be >= 0.1 Hz", "Error", JOptionPane.ERROR_MESSAGE);
			}
			if (fmin > 10000000)
			{
				fmin = 10000000;
				startFrequencyField.setText(MathDspUtils.formatSiPrefix(10000000));
				fmax = 10000000;
				endFrequencyField.setText(MathDspUtils.formatSiPrefix(10000000));
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Frequencies must be <= 10MHz", "Error", JOptionPane.ERROR_MESSAGE);
			}

			if (fmax > 10000000)
			{
				fmax = 10000000;
				endFrequencyField.setText(MathDspUtils.formatSiPrefix(10000000));
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Frequencies must be <= 10MHz", "Error", JOptionPane.ERROR_MESSAGE);
			}
			if (fmax < 0.1)
			{
				fmax = 0.1;
				endFrequencyField.setText(MathDspUtils.formatSiPrefix(0.1));
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Frequencies must be >= 0.1 Hz", "Error", JOptionPane.ERROR_MESSAGE);
			}

			// A negative step count is negated, so -5 becomes 5, and 0 becomes 1; each correction
			// is written back to the field.
			if (steps < 0)
			{
				steps = -steps;
				stepCountField.setText(Integer.toString(steps));
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Step-count must be > 0", "Error", JOptionPane.ERROR_MESSAGE);
			}
			if (steps == 0)
			{
				steps = 1;
				stepCountField.setText(Integer.toString(1));
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Step-count must be > 0", "Error", JOptionPane.ERROR_MESSAGE);
			}
			// A negative precision is made positive; a precision of 0 is accepted.
			if (msec < 0)
			{
				msec = -msec;
				precisionField.setText(Double.toString(msec));
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Precision must be >= 0", "Error", JOptionPane.ERROR_MESSAGE);
			}

			MeasurementSetup2 setup;
			try
			{

				// The setup is built from the current handler, modeIndex, mux name and
				// channelPairs plus fixed arguments, inherits the controller's raw mode flag, and
				// gets one sweep block from the checked values.
				setup = new MeasurementSetup2(controller.getConnection().getHandler(), 0, modeIndex, mux, channelPairs, 2, 1, 0);
				setup.rawMode = controller.rawMode;
				setup.addBlock(fmin, fmax, steps, fSpace, msec, amp, 20, 0, 0, 0);
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not create setup: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Calibration is attached only when the setup is not already configured; a failure
			// there aborts before measurementSetup is replaced.
			if (setup.isConfigured() == false)
			{
				try
				{
					setup.setCalibration(new CalibrationSet(compensationType, compensationModel));
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not create setup: Invalide compensation settings", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// Only a fully built setup is stored; mode 1 compensation and getMeasurementSetup read
			// it, and its total time is shown through formatDuration with 3 as the second
			// argument.
			measurementSetup = setup;
			measureTimeField.setText(MathDspUtils.formatDuration(setup.getTotalTime(), 3));
		}
		else if (e.getSource() == directoryButton)
		{ // change data directory
			controller.chooseDirectory(0);
		}
		else if (e.getSource() == amplitudeBox)
		{ // change amplitude
			int error = 0;
			JComboBox cb = (JComboBox) e.getSource();
			try
			{
				// Values are rounded to one decimal, so 12.34 becomes 12.3; text that
				// Double.parseDouble rejects, including the "other" entry, ends in the catch block
				// with "Invalid value".
				double amp = Double.parseDouble(cb.getSelectedItem().toString());
				amp = Math.round(amp * 10.) / 10.;
				// When the handler exposes ADC information, the amplitude is capped at the value
				// returned by getAdcController().getFrequency().
				if (this.controller.getConnection() != null
						&& this.controller.getConnection().getHandler() != null
						&& this.controller.getConnection().getHandler()
								.getAdcController() != null
						&& amp > this.controller.getConnection()
								.getHandler().getAdcController().getFrequency())
				{
					amp = this.controller.getConnection().getHandler()
							.getAdcController().getFrequency();
				}
				else if (amp > 1000)
				{
					// This branch is reached only when the cap above did not apply; the amplitude
					// is kept and a message is printed to standard error.
					System.err
							.println("amp is bigger than 1000 but specific dds information available - how should it be handled?");
				}
				cb.setSelectedItem("" + amp);
				// Zero or negative amplitudes are negated and flagged: -5 becomes 5.0, while 0
				// stays 0 and is raised to 0.1 by the check below.
				if (amp <= 0)
				{
					amp = -amp;
					cb.setSelectedItem("" + amp);
					cb.setToolTipText("Value is out of range.");
					error = 1;
				}
				// A value that is still above the limit after negation resets the box to its first
				// preset; for example, -2000 with a limit of 1000 becomes 2000 and falls back to
				// index 0.
				if (amp > this.controller.getConnection().getHandler()
						.getAdcController().getFrequency())
				{
					cb.setSelectedIndex(0); 
					cb.setToolTipText("Value is out of range.");
					error = 1;
				}
				if (amp < 0.1)
				{
					cb.setSelectedItem("" + 0.1);
					cb.setToolTipText("Value is out of range.");
					error = 1;
				}
			}
			catch (NumberFormatException ex)
			{
				error = 1;
				cb.setToolTipText("Invalid value");
			}
			if (error == 1)
			{
				// A synthetic mouse move over the box makes ToolTipManager show the error tooltip
				// at once; the thread started next receives this panel.
				ToolTipManager.sharedInstance().mouseMoved(
						new MouseEvent(amplitudeBox, 0, 0, 0, 0, 0, 0, true));

				new MeasurementToolTipClearThread(this, "ToolTipChanger").start();
			}
		}
		else if (e.getSource() == resetCompensationButton)
		{ // reset compensation data
			controller.resetCompensation();
			// After compensation data is reset, the setup information fields are refreshed from
			// the current tree selection.
			stopMeasurement();
		}
	}

	/**
	 * mouse clicked
	 * @param e
	 */
	@Override
	public final void mouseClicked(final MouseEvent e)
	{
		// A right click on the data tree opens the tree popup menu; it receives the EIT plot
		// controller, which stays null unless the constructor registered one.
		if (e.getSource() == data && e.getButton() == MouseEvent.BUTTON3)
		{
			DataTreeActions.showTreePopupMenu(e, data, controller, controller.getEitPlotController(), this);
		}

		if (e.getSource() == data)
		{
			// Every click on the tree refreshes the info fields from the node now selected.
			stopMeasurement();
		}

		if (e.getSource() == data && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
		{
			// A double left click opens the editor for the node whose row is closest to the click
			// point.
			Object obj = data.getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();

			DataTreeActions.openNodeEditor(e, obj, controller);
		}
	}

	/**
	 * mouse entered
	 * @param e
	 */
	@Override
	public final void mouseEntered(final MouseEvent e)
	{
	}

	/**
	 * mouse exited
	 * @param e
	 */
	@Override
	public final void mouseExited(final MouseEvent e)
	{
	}

	/**
	 * mouse pressed
	 * @param e
	 */
	@Override
	public final void mousePressed(final MouseEvent e)
	{
		// Every press on a component this panel listens to (the tree and the Measure and
		// Compensate buttons) records the press modifiers as the main window's drop action.
		controller.getMainWindow().getTransferHandler().setDropAction(e.getModifiers());
	}

	/**
	 * mouse released
	 * @param e
	 */
	@Override
	public final void mouseReleased(final MouseEvent e)
	{
	}

	/**
	 * The measureMode parameter shadows the field; the setup is stamped with the mode passed in,
	 * added to the device view's data, and then shown through stopMeasurement; a null setup is
	 * ignored.
	 */
	public final void applyMeasurement(final int measureMode, final BaseSetup basicSetup)
	{
		// add setup and refresh the setup information
		if (basicSetup != null)
		{
			basicSetup.setMeasurementMode(measureMode);
			controller.getMainWindow().getDeviceView().getData().addSetup(basicSetup);
			stopMeasurement();
		}
	}

	/**
	 * Shows information about the setup of the selected tree node.
	 */
	@Override
	public final void stopMeasurement()
	{

		// show information about current sweep
		MeasurementSetup2 setup = null;
		// With no selection or the root selected, setup stays null and all info fields are
		// cleared.
		if (data.selectedNode() != null && !data.selectedNode().isRoot())
		{
			// The node is refreshed before its user objects are read, so the fields reflect its
			// current contents.
			data.refreshNode(data.selectedNode());
			DefaultMutableTreeNode activeNode = data.selectedNode();
			// The walk climbs from the selected node to the nearest MeasurementSetup2 ancestor, so
			// selecting a result node under a setup shows that setup; reaching the root or an
			// "Unsorted" node returns and leaves the fields as they were.
			while (!(activeNode.getUserObject() instanceof MeasurementSetup2))
			{
				if (activeNode.isRoot() || activeNode.getUserObject().equals("Unsorted"))
				{
					return;
				}
				activeNode = (DefaultMutableTreeNode) activeNode.getParent();
			}
			try
			{
				setup = (MeasurementSetup2) activeNode.getUserObject();
			}
			catch (ClassCastException e)
			{
				return;
			}
		}

		if (setup == null)
		{
			textField.setText("");
			startFrequencyField.setText("");
			endFrequencyField.setText("");
			stepCountField.setText("");
		}
		else
		{
			this.textField.setText(setup.getName2());

			// The start field shows the lowest start frequency and the end field the highest stop
			// frequency across all rows, each formatted with 5 as the second argument; an empty
			// array leaves the previous text in place.
			if (setup.getStartFrequencies().length > 0)
			{
				String tmp = MathDspUtils.formatSiPrefix(MathUtil.min(setup.getStartFrequencies()), 5);
				startFrequencyField.setText(tmp);
			}
			if (setup.getStopFrequencies().length > 0)
			{
				String tmp = MathDspUtils.formatSiPrefix(MathUtil.max(setup.getStopFrequencies()), 5);
				endFrequencyField.setText(tmp);
			}
			stepCountField.setText("" + setup.getRowCount());
		}
	}

	private MouseAdapter createPopupListener()
	{
		MouseAdapter l = new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// The device is checked again on every right-button release, so the menu appears
				// only while the handler is an EIT-configured Isx3Device2.
				if (e.getButton() == MouseEvent.BUTTON3 && controller.getConnection().getHandler() != null && controller.getConnection().getHandler() instanceof Isx3Device2 && ((Isx3Device2) controller.getConnection().getHandler()).isEitConfigured())
				{
					JPopupMenu menu = createEisEitMenu();
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		};
		return l;
	}

	/**
	 * creates the EIS/EIT popup menu for the create button
	 */
	private JPopupMenu createEisEitMenu()
	{

		// A new menu and new items are built on every right click; the eisItem and eitItem fields
		// always refer to the latest menu.
		JPopupMenu menu = new JPopupMenu();
		eisItem = new JCheckBoxMenuItem("EIS");
		eitItem = new JCheckBoxMenuItem("EIT");

		menu.add(eisItem);
		menu.add(eitItem);

		ButtonGroup checkBoxGroup = new javax.swing.ButtonGroup();
		checkBoxGroup.add(eisItem);
		checkBoxGroup.add(eitItem);

		// popupSelection, 0 for EIS and 1 for EIT, preselects whichever choice was made last time.
		if (popupSelection == 0)
		{
			checkBoxGroup.setSelected(eisItem.getModel(), true);
		}
		else if (popupSelection == 1)
		{
			checkBoxGroup.setSelected(eitItem.getModel(), true);
		}
		eisItem.addActionListener(createMenuItemListener(menu));
		eitItem.addActionListener(createMenuItemListener(menu));
		return menu;
	}

	/**
	 * creates an action listener for the popup menu that opens the matching setup dialog.
	 */
	private ActionListener createMenuItemListener(final JPopupMenu menu)
	{
		ActionListener listener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{

				// The menu item's position becomes popupSelection, which both picks the dialog
				// below and preselects that item next time.
				popupSelection = MeasurementPanel.getSelectedMenuIndex(menu);

				if (popupSelection == 0)
				{

					MeasurementSetup2 setup;
					// EIS builds a setup with the current measureMode and adds it directly,
					// without applyMeasurement, so the setup is not stamped with a measurement
					// mode.
					MeasurementSetupDialog setupDialog = new MeasurementSetupDialog(controller, controller.getConnection().getHandler(), measureMode);
					setup = setupDialog.getSetup();
					if (setup != null)
					{
						controller.getMainWindow().getDeviceView().getData().addSetup((BaseSetup) setup);
						stopMeasurement();
					}
				}
				if (popupSelection == 1)
				{
					MeasurementSetup3 setup;
					// EIT opens SetupDialog3 on the Isx3Device2's EIT device and adds the
					// resulting setup the same way.
					SetupDialog3 setupDialog = new SetupDialog3(controller, ((Isx3Device2) controller.getConnection().getHandler()).getEitDevice());
					setup = setupDialog.getSetup();
					if (setup != null)
					{
						controller.getMainWindow().getDeviceView().getData().addSetup((BaseSetup) setup);
						stopMeasurement();
					}
				}
			}

		};
		return listener;
	}

	/**
	 * @return the index of the selected menu item, or -1
	 */
	private static int getSelectedMenuIndex(JPopupMenu menu)
	{
		// Every menu component is cast to JCheckBoxMenuItem, so the menu must hold only such
		// items; the index follows add order, with EIS at 0 and EIT at 1.
		Component[] menuItems = menu.getComponents();
		for (int i = 0; i < menuItems.length; i++)
		{
			JCheckBoxMenuItem checkItem = (JCheckBoxMenuItem) menuItems[i];
			if (checkItem.isSelected())
			{
				return i;
			}
		}
		return -1;
	}
}
