/*
 * Builds or edits one MeasurementSetup2 in a modal dialog with three tabs: a frequency-block table
 * with global settings, excitation settings with a measurement-range plot, and channel selection.
 * The table is the main shared state. Each non-empty row is one frequency block, and tableChanged
 * clamps rows, tracks bad rows in invalidRows, recomputes the total measurement time and keeps one
 * empty row at the end. The global amplitude field and excitation-type combo are pushed into the
 * table's amplitude and unit columns by applyAmplitudeChange, so listeners are detached around
 * programmatic writes to stop re-entry. The ok button runs readSettings(false), which parses the
 * rows, creates or rewrites the setup and disposes the dialog; callers then read the result
 * through getSetup once the blocking constructor returns.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.MuxRouting.Precision;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mux.CommandFactory.VoltageRange;
import de.dalrero.mathdsp.mux.AdcInfoReader;
import de.dalrero.mathdsp.hardware.AbstractEisfeDevice;
import de.dalrero.mathdsp.hardware.CsxDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.F7Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.ChannelSelectionPanel2;
import de.dalrero.mathdsp.utility.IntervalField;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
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
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public final class MeasurementSetupDialog extends JDialog implements ActionListener, MouseListener, TableModelListener {

	/**
	 * The controller supplies the owner window, the connection handler, the communication link and
	 * the rawMode flag that is copied into new setups.
	 */
	private de.dalrero.javagui.measurement.MainController controller = null;
	/**
	 * The outer device when the dialog works on one of its sub-devices: a MeaDevice, a CsxDevice,
	 * or whatever a passed setup reports. Otherwise it stays null.
	 */
	private Device connectedDevice = null;
	/**
	 * The device whose limits, mux configuration and firmware drive every check in the dialog. It
	 * is resolved in the constructor before any panel is built.
	 */
	private de.dalrero.mathdsp.hardware.Device device = null;
	private String addRowLabel = "add row";
	private String removeRowLabel = "remove row";
	/**
	 * The setup being edited. Without a passed setup it stays null until the ok button builds a
	 * new one in readSettings.
	 */
	private MeasurementSetup2 setup = null;
	/**
	 * A copy taken on entry. readSettings compares the edited setup with it to decide whether the
	 * stored compensation data still matches.
	 */
	private MeasurementSetup2 originalSetup = null;
	/**
	 * Taken from a passed setup, otherwise from the constructor argument. Mode 4 turns on the
	 * cell-constant fields, and mode 3 starts with the spectra checkbox cleared.
	 */
	private int measureMode = -1;

	private JTable table;
	private JComboBox<String> bandwidthCombo, currentRangeCombo;
	private JComboBox<VoltageRange> voltageRangeCombo;
	private JComboBox<String> unitCombo;
	private JComboBox<String> excitationTypeCombo;

	private JLabel frequencyNoteLabel = new JLabel("See Frequency Setting");
	private JLabel frequencyNoteAltLabel = new JLabel("See Frequency Setting");
	private JLabel amplitudeLabel = new JLabel("Excitation Amplitude: ", JLabel.RIGHT);
	private JLabel unitLabel = new JLabel("", JLabel.LEFT);
	/**
	 * The unit strings are what the table's Type/Unit column holds, and the type strings are what
	 * excitationTypeCombo offers. unitForType maps a type to its unit.
	 */
	private static String voltageUnit = "V";
	private static String currentUnit = "A";
	private static String voltageType = "voltage";
	private static String currentType = "current";
	private JLabel currentRangeInfoLabel, settlingInfoLabel, multiAmplitudeInfoLabel;

	private JSpinner repeatSpinner, meanCountSpinner;
	private IntervalField timeIntervalField, sampleCountField, measurementTimeField, accelerationIntervalField;
	private JTextField amplitudeField, rowAmplitudeField;
	private JToolTip toolTip, rowToolTip;
	private TextField cellConstantField = null;
	private TextField alphaField = null;

	private Checkbox impedanceCheckbox, accelerationCheckbox, ntc1Checkbox = null, ntc2Checkbox = null,
			spectraCheckbox, settlingCheckbox, nonlinearCheckbox;
	private int initialCount = 0;
	private int measurementTimeDefault = 5;
	private int accelerationIntervalDefault = 30;
	private int sampleCountDefault = 100;

	private ChannelSelectionPanel2 channelPanel;
	private JPanel excitationPanel = null;
	private Plotter rangePlot = new Plotter();
	private JLabel amplitudeInfoLabel = new JLabel("");
	private JLabel warningLabel = new JLabel("");
	private ImageIcon infoIcon;
	private JButton addRowButton;
	private JButton removeRowButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton nextButton;
	private JButton backButton;
	private JPanel timePanel;
	private JLabel timeValueLabel;
	private JPanel currentPanel;
	private JPanel frequencyPanel;
	private JPanel channelSettingPanel;
	private JPanel spareTabPanel;
	/**
	 * Row indices painted red by the cell renderer. tableChanged adds and removes entries and
	 * shifts them when rows are inserted or deleted.
	 */
	private Vector<Integer> invalidRows;
	/**
	 * Column indices into the table, matching the order of colHeads in the constructor: 5
	 * amplitude, 6 unit, 7 point delay, 8 phase sync.
	 */
	private final int amplitudeColumn = 5;
	private final int unitColumn = 6;
	private final int delayColumn = 7;
	private final int phaseSyncColumn = 8;
	/**
	 * Saved column widths. They stay -1 until updateColumnVisibility first hides the columns, and
	 * are then used to show the columns again.
	 */
	private int delayColumnWidth = -1;
	private int phaseSyncColumnWidth = -1;
	private int amplitudeColumnWidth = -1;
	private int unitColumnWidth = -1;
	/**
	 * Bounds that tableChanged clamps block frequencies to. The constructor replaces minFrequency
	 * for some devices.
	 */
	private double maxFrequency = 100000000;
	private double minFrequency = 0.01;
	private JTabbedPane tabbedPane;

	/**
	 * Every edit of the global amplitude field re-runs applyAmplitudeChange without correcting the
	 * text, so a half-typed value is not overwritten. loadSetupValues detaches this listener while
	 * it fills the field itself.
	 */
	private DocumentListener amplitudeDocumentListener = new DocumentListener() {

		@Override
		public final void insertUpdate(DocumentEvent arg0) {
			applyAmplitudeChange(amplitudeField, false);
		}

		@Override
		public final void removeUpdate(DocumentEvent arg0) {
			applyAmplitudeChange(amplitudeField, false);
		}

		@Override
		public final void changedUpdate(DocumentEvent arg0) {
			applyAmplitudeChange(amplitudeField, false);
		}
	};

	/**
	 * Starts a new setup for the given device and mode.
	 */
	public MeasurementSetupDialog(de.dalrero.javagui.measurement.MainController controller,
			Device subDevice, int measureMode) {
		this(controller, subDevice, null, measureMode);
	}

	/**
	 * Edits an existing setup. The device and mode then come from the setup itself.
	 */
	public MeasurementSetupDialog(de.dalrero.javagui.measurement.MainController controller,
			MeasurementSetup2 measurementSetup) {
		this(controller, null, measurementSetup);
	}

	/**
	 * Defaults the mode to 2. That value is ignored when a setup is passed, because the
	 * constructor below reads the mode from the setup.
	 */
	public MeasurementSetupDialog(de.dalrero.javagui.measurement.MainController controller,
			Device subDevice, MeasurementSetup2 measurementSetup) {
		this(controller, subDevice, measurementSetup, 2);
	}

	/**
	 * Builds all panels, fills them from the setup if one is given, and shows the dialog modally,
	 * so this constructor does not return until the dialog is disposed. The order matters: device
	 * must be resolved before createExcitationPanel reads it, and that panel creates unitCombo and
	 * excitationTypeCombo, which the table editor setup below uses.
	 */
	public MeasurementSetupDialog(de.dalrero.javagui.measurement.MainController controller,
			Device subDevice, MeasurementSetup2 measurementSetup, int measureMode) {
		super(controller.getMainWindow(), "Setup Configuration");
		this.controller = controller;

		infoIcon = new ImageIcon(MainClass.class.getResource("icons/info_black.png"));

		// Resolves the device. A passed setup wins. Otherwise a MeaDevice yields its sub-device, a
		// CsxDevice that has devices yields its first one, and the outer device is kept as
		// connectedDevice. Any other device is used directly.
		if (measurementSetup != null) {
			setup = measurementSetup;
			originalSetup = measurementSetup.copy();
			device = measurementSetup.getDevice();
			if (measurementSetup.getConnectedDevice() != null) {
				connectedDevice = measurementSetup.getConnectedDevice();
			}
		} else if (subDevice instanceof MeaDevice) {
			device = ((MeaDevice) subDevice).getSubDevice();
			connectedDevice = subDevice;
		} else if (subDevice instanceof CsxDevice && ((CsxDevice) subDevice).hasDevices()) {
			device = ((CsxDevice) subDevice).getDevices().get(0);
			connectedDevice = subDevice;
		} else {
			device = subDevice;
		}

		if (measurementSetup != null) {
			this.measureMode = measurementSetup.getMeasurementMode();
		} else {
			this.measureMode = measureMode;
		}

		// An F7Device with a front end replaces device by that front end, even when a setup
		// supplied the device.
		if (subDevice != null && subDevice instanceof F7Device
				&& ((F7Device) subDevice).getFrontEnd() != null) {
			this.device = ((F7Device) subDevice).getFrontEnd();
		}

		// Lowers or raises the frequency floor: the plate's sample rate when it is positive, 0.1
		// for any device whose mux config is an AdcInfoReader, and 0.01 otherwise.
		if (subDevice != null && subDevice instanceof OrganoPlateDevice) {
			double minFreq;
			if ((minFreq = ((OrganoPlateDevice) subDevice).getSampleRate()) > 0) {
				minFrequency = minFreq;
			}
		} else if (subDevice != null && subDevice.getMuxConfig() instanceof AdcInfoReader) {
			minFrequency = 0.1;
		}

		invalidRows = new Vector<Integer>();

		// Escape reaches actionPerformed with the action command "escape", which disposes the
		// dialog.
		KeyStroke esc = KeyStroke.getKeyStroke("ESCAPE");
		getRootPane().registerKeyboardAction(this, "escape", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);

		okButton = new JButton("ok");
		okButton.addActionListener(this);

		cancelButton = new JButton("cancel");
		cancelButton.addActionListener(this);

		nextButton = new JButton("next");
		nextButton.addActionListener(this);

		backButton = new JButton("back");
		backButton.addActionListener(this);
		// The dialog opens on the first tab, so there is nothing to go back to.
		backButton.setEnabled(false);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(backButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);


		JPanel layoutPanel = null;

		timePanel = new JPanel(new GridBagLayout());
		timePanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		timeValueLabel = new JLabel("0s", SwingConstants.RIGHT);
		MathDspUtils.addToGridBag(timePanel, new JLabel("Measurement-Time:"), 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START);
		MathDspUtils.addToGridBag(timePanel, timeValueLabel, 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_END, new Insets(0, 3, 0, 0));
		MathDspUtils.addToGridBag(timePanel, new JLabel(), 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.LINE_START);

		// Creates amplitudeField, rowAmplitudeField, unitCombo and excitationTypeCombo as a side
		// effect. Later lines depend on these.
		excitationPanel = createExcitationPanel();

		layoutPanel = new JPanel(new GridBagLayout());

		// Selected rows are blue, rows whose index is in invalidRows are red and all others white.
		// The renderer is rebuilt on every paint, so a change to invalidRows shows after the
		// table.repaint() at the end of tableChanged.
		DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {

			@Override
			public final Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				Component returnComponent = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);

				if (isSelected) {
					returnComponent.setBackground(Color.BLUE);
				} else if (invalidRows.contains(row)) {
					returnComponent.setBackground(Color.RED);
				} else {
					returnComponent.setBackground(Color.WHITE);
				}
				return returnComponent;
			}
		};

		Dimension controlDim = new Dimension(100, 20);
		String[] colHeads = new String[] { "Min f [Hz]", "Max f [Hz]", "Steps", "Scale", "Precision",
				"Amplitude", "Type/Unit", "P. Delay [µs]", "Ph. Sync" };

		DefaultTableModel model = new DefaultTableModel(colHeads, 0);
		// Every cell of every column uses the same colouring renderer, whatever type its value
		// has.
		table = new JTable(model) {
			@Override
			public final TableCellRenderer getCellRenderer(int row, int column) {
				return cellRenderer;
			}
		};
		// Starts with one empty row, which serves as the entry row. It is added before the model
		// listener is attached, so it triggers no validation pass.
		addRow2();

		table.addMouseListener(this);

		// While the table has focus, Ctrl+C and Ctrl+V reach actionPerformed as the commands
		// "copy" and "paste".
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);
		KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK, false);
		table.registerKeyboardAction(this, "copy", copy, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, "paste", paste, JComponent.WHEN_FOCUSED);

		JComboBox<String> linLogCombo = new JComboBox<String>(new String[] { "LINEAR", "LOG" });
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(linLogCombo));

		JComboBox<String> precisionCombo = new JComboBox<String>(MuxRouting.getPrecisionNames());
		table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(precisionCombo));

		JComboBox<String> syncCombo = new JComboBox<String>(new String[] { "ENABLE", "DISABLE" });
		table.getColumnModel().getColumn(8).setCellEditor(new DefaultCellEditor(syncCombo));

		// Rows use the V/A unit combo as their editor, while the global combo offers the type
		// names. unitForType translates between the two.
		table.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(unitCombo));

		// Attached only after the first row exists. From here on every model change runs
		// tableChanged.
		table.getModel().addTableModelListener(this);
		table.getColumnModel().getColumn(2).setPreferredWidth(40);
		table.getColumnModel().getColumn(3).setPreferredWidth(40);
		table.getColumnModel().getColumn(4).setPreferredWidth(55);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(580, 270));

		bandwidthCombo = new JComboBox<String>(
				new String[] { "f < 100kHz", "f < 1MHz", "f < 10MHz" });
		((BasicComboBoxRenderer) bandwidthCombo.getRenderer())
				.setHorizontalAlignment(SwingConstants.RIGHT);
		bandwidthCombo.setSelectedItem("f < 10MHz");
		bandwidthCombo.setPreferredSize(controlDim);

		// Repeat may be zero. The mean count below runs from 1 to 1000.
		repeatSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		repeatSpinner.setPreferredSize(controlDim);

		addRowButton = new JButton("+");
		addRowButton.setPreferredSize(new Dimension(48, 20));
		addRowButton.addActionListener(this);
		addRowButton.setToolTipText(addRowLabel);

		removeRowButton = new JButton("-");
		removeRowButton.addActionListener(this);
		removeRowButton.setPreferredSize(new Dimension(48, 20));
		removeRowButton.setToolTipText(removeRowLabel);

		meanCountSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
		meanCountSpinner.setName("MeanCount");

		timeIntervalField = new IntervalField();
		timeIntervalField.setValue(0);
		timeIntervalField.setColumns(10);

		impedanceCheckbox = new Checkbox("Impedance measurement", true);
		impedanceCheckbox.addItemListener(new ItemListener() {

			@Override
			public final void itemStateChanged(ItemEvent arg0) {
				setMeasurementEnabled(impedanceCheckbox, impedanceCheckbox.getState());
			}
		});
		// Item listeners fire only on later changes, so the initial enabled state is applied once
		// by hand.
		setMeasurementEnabled(impedanceCheckbox, impedanceCheckbox.getState());

		spectraCheckbox = new Checkbox("Show spectra", this.measureMode != 3);

		// Grid counters for the global panel. The impedance checkbox, when shown, takes row 0, so
		// the remaining controls move to row 1.
		int globalRow = 0;
		int col = 0;

		JPanel globalPanel = new JPanel(new GridBagLayout());
		globalPanel.setBorder(BorderFactory.createTitledBorder("Global Settings"));

		if (device instanceof OrganoPlateDevice
				&& (((OrganoPlateDevice) device).getTypeContactBoard() == 64)) {
			MathDspUtils.addToGridBag(globalPanel, impedanceCheckbox, 0, 0);
			globalRow++;
		}

		if (device instanceof Isx3Device2
				&& ((Isx3Device2) device).getMuxConfig() instanceof AdcInfoReader) {
			unitCombo.setEnabled(true);
			excitationTypeCombo.setEnabled(true);
		}

		// The interval label and field are placed at columns 0 and 1, and col is advanced twice so
		// the mean-count controls start at column 2.
		if (device instanceof OrganoPlateDevice) {
			JLabel intervalLabel = new JLabel("  Time Interval [s] ");
			col++;
			MathDspUtils.addToGridBag(globalPanel, intervalLabel, 0, globalRow);
			col++;
			MathDspUtils.addToGridBag(globalPanel, timeIntervalField, 1, globalRow);
		}

		MathDspUtils.addToGridBag(globalPanel, new JLabel("  Mean Count "), col++, globalRow);
		MathDspUtils.addToGridBag(globalPanel, meanCountSpinner, col++, globalRow);
		MathDspUtils.addToGridBag(globalPanel, new JLabel("  Repeat "), col++, globalRow);
		MathDspUtils.addToGridBag(globalPanel, repeatSpinner, col++, globalRow);

		// The default cell constant "475m" is parsed later with SI prefixes, giving 0.475.
		if (this.isCellConstantMode()) {
			this.cellConstantField = new TextField("475m");
			MathDspUtils.addToGridBag(globalPanel, new JLabel("  Cell Constant[1/cm] "), col++,
					globalRow);
			MathDspUtils.addToGridBag(globalPanel, cellConstantField, col++, globalRow);

			this.alphaField = new TextField("0");
			MathDspUtils.addToGridBag(globalPanel,
					new JLabel("  Alpha [%/K], " + FrequencySpectrum.referenceTemperature + "°C "),
					col++, globalRow);
			MathDspUtils.addToGridBag(globalPanel, alphaField, col, globalRow);
		}

		// The interval fields start at the default fields above: 30 s interval, 5 s measurement
		// time, 100 samples.
		accelerationIntervalField = new IntervalField();
		accelerationIntervalField.setValue(accelerationIntervalDefault);
		accelerationIntervalField.setColumns(10);

		measurementTimeField = new IntervalField();
		measurementTimeField.setValue(measurementTimeDefault);
		measurementTimeField.setColumns(10);

		sampleCountField = new IntervalField();
		sampleCountField.setValue(sampleCountDefault);
		sampleCountField.setColumns(10);

		accelerationCheckbox = new Checkbox("Acceleration measurement", false);
		accelerationCheckbox.addItemListener(new ItemListener() {

			@Override
			public final void itemStateChanged(ItemEvent arg0) {
				setMeasurementEnabled(accelerationCheckbox, accelerationCheckbox.getState());
			}
		});
		setMeasurementEnabled(accelerationCheckbox, accelerationCheckbox.getState());

		JPanel accelerationPanel = new JPanel(new GridBagLayout());
		accelerationPanel.setBorder(BorderFactory.createTitledBorder("Accelerometer Settings"));
		MathDspUtils.addToGridBag(accelerationPanel, accelerationCheckbox, 0, 0);
		MathDspUtils.addToGridBag(accelerationPanel, new JLabel("  Time Interval [s] "), 0, 1);
		MathDspUtils.addToGridBag(accelerationPanel, accelerationIntervalField, 1, 1);
		MathDspUtils.addToGridBag(accelerationPanel, new JLabel("  Measurement Time [s] "), 2, 1);
		MathDspUtils.addToGridBag(accelerationPanel, measurementTimeField, 3, 1);
		MathDspUtils.addToGridBag(accelerationPanel, new JLabel("  Sample Count "), 4, 1);
		MathDspUtils.addToGridBag(accelerationPanel, sampleCountField, 5, 1);

		JPanel buttonColumnPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(buttonColumnPanel, new JPanel(), 0, 0, 1, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(buttonColumnPanel, addRowButton, 0, 1, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(buttonColumnPanel, removeRowButton, 0, 2, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(buttonColumnPanel, new JPanel(), 0, 3, 1, 1, 0.0, 1.0);

		// Toggling this checkbox only shows or hides the delay and phase-sync columns. The values
		// in those columns are read either way.
		settlingCheckbox = new Checkbox("Settling Parameters", false);
		settlingCheckbox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent arg0) {
				updateColumnVisibility();
			}
		});
		setMeasurementEnabled(accelerationCheckbox, accelerationCheckbox.getState());

		// Toggling this checkbox switches between one global amplitude and per-row amplitudes and
		// units, through updateNonlinearView.
		nonlinearCheckbox = new Checkbox("Nonlinear Impedance Spectroscopy", false);
		nonlinearCheckbox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent arg0) {
				updateNonlinearView();
			}
		});

		JPanel settlingPanel = null;
		// The settling panel is built only when the table has an amplitude column.
		if (table.getColumnCount() > amplitudeColumn) {
			settlingPanel = new JPanel(new GridBagLayout());
			MathDspUtils.addToGridBag(settlingPanel, settlingCheckbox, 0, 0, 1, 1, 1.0, 1.0);

			settlingInfoLabel = new JLabel(infoIcon, JLabel.LEFT);
			settlingInfoLabel.setToolTipText(
					"<html>Introduces a hold time (settling time) between start of excitation and<br>start of acquisition of the impedance data and the option to use phase synchronous change of excitation frequency.<br>Boths can be used to compensate for settling effects of devices under test like seen in resonante objects.</html>");
			MathDspUtils.addToGridBag(settlingPanel, settlingInfoLabel, 1, 0, 1, 1, 1.0, 1.0);

			MathDspUtils.addToGridBag(settlingPanel, nonlinearCheckbox, 0, 1, 1, 1, 1.0, 1.0);
			multiAmplitudeInfoLabel = new JLabel(infoIcon, JLabel.LEFT);
			multiAmplitudeInfoLabel.setToolTipText(
					"<html>Allows to set multiple different excitation amplitudes<br>for individual frequency blocks.<br>The measurement range plot is not available, <br>if Nonlinear Impedance Spectroscopy is activated.</html>");
			MathDspUtils.addToGridBag(settlingPanel, multiAmplitudeInfoLabel, 1, 1, 1, 1, 1.0, 1.0);
		}

		// addCount is the next free row of layoutPanel. The rows run: optional accelerometer
		// panel, optional NTC panel, spacer, table with button column, global settings, optional
		// settling panel. Each optional panel is centred between two stretchable empty panels.
		int addCount = 0;
		if (device instanceof OrganoPlateDevice
				&& (((OrganoPlateDevice) device).getTypeContactBoard() == 64)) {
			MathDspUtils.addToGridBag(layoutPanel, new JPanel(), 0, 0, 1, 1, 1.0, 0.0);
			MathDspUtils.addToGridBag(layoutPanel, accelerationPanel, 1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.BOTH, GridBagConstraints.CENTER);
			MathDspUtils.addToGridBag(layoutPanel, new JPanel(), 2, 0, 1, 1, 1.0, 0.0);
			addCount = 1;
		}

		// The NTC checkboxes exist only outside cell-constant mode. In cell-constant mode
		// readSettings switches both NTCs on instead.
		if (!isCellConstantMode()) {
			ntc1Checkbox = new Checkbox("NTC1", false);
			ntc2Checkbox = new Checkbox("NTC2", false);
			JPanel ntcPanel = new JPanel(new GridBagLayout());
			ntcPanel.setBorder(BorderFactory.createTitledBorder("NTC Settings"));
			MathDspUtils.addToGridBag(ntcPanel, ntc1Checkbox, 0, 0);
			MathDspUtils.addToGridBag(ntcPanel, ntc2Checkbox, 1, 0);

			// The NTC panel is shown only when a connection handler exists, is not an Isx5Device
			// and the device reports an NTC. The checkboxes exist even when hidden, so
			// readSettings still reads them.
			if (controller.getConnection() != null && controller.getConnection().getHandler() != null
					&& !(controller.getConnection().getHandler() instanceof Isx5Device)) {
				if (device.hasNtc()) {
					MathDspUtils.addToGridBag(layoutPanel, new JPanel(), 0, addCount, 1, 1, 1.0, 0.0);
					MathDspUtils.addToGridBag(layoutPanel, ntcPanel, 1, addCount, 1, 1, 0.0, 0.0,
							GridBagConstraints.BOTH, GridBagConstraints.CENTER);
					MathDspUtils.addToGridBag(layoutPanel, new JPanel(), 2, addCount++, 1, 1, 1.0, 0.0);
				}
			}
		}

		MathDspUtils.addToGridBag(layoutPanel, new JPanel(), 0, addCount, 1, 1, 1.0, 0.0);
		addCount++;

		MathDspUtils.addToGridBag(layoutPanel, scrollPane, 0, addCount, 3, 1, 1.0, 1.0,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(layoutPanel, buttonColumnPanel, 3, addCount++, 1, 1, 1.0, 1.0,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER);

		MathDspUtils.addToGridBag(layoutPanel, globalPanel, 0, addCount++, 1, 1, 0.0, 0.0,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER);

		if (settlingPanel != null) {
			MathDspUtils.addToGridBag(layoutPanel, settlingPanel, 0, addCount++, 1, 1, 1.0, 0.0);
		}

		frequencyPanel = layoutPanel;
		updateUnitLabel();

		// Shares the channel-selection panel builder of LoopSetupsDialog. The passed setup, or
		// null for a new one, preselects channels.
		channelPanel = LoopSetupsDialog.buildChannelSelectionPanel(controller, connectedDevice,
				device, setup);
		channelSettingPanel = channelPanel;

		currentPanel = frequencyPanel;

		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Frequency Setting", frequencyPanel);
		tabbedPane.addTab("Excitation Setting", excitationPanel);
		tabbedPane.addTab("Channel Setting", channelSettingPanel);

		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				updateNavigationButtons();
			}
		});

		// One correcting pass over the default amplitude 0.25. It clamps the value to the device
		// limits and draws the first range plot before the dialog is shown.
		onInputChanged(amplitudeField);

		JPanel contentPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(contentPanel, tabbedPane, 0, 0, 1, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(contentPanel, timePanel, 0, 1, 1, 1, 1.0, 0.0);
		MathDspUtils.addToGridBag(contentPanel, buttonPanel, 0, 2, 1, 1, 1.0, 0.0);

		setContentPane(contentPanel);
		pack();

		// Plate devices get a smaller minimum size because their layout has no NTC panel.
		if (subDevice instanceof OrganoPlateDevice) {
			this.setMinimumSize(new Dimension(620, 550));
		} else {
			this.setMinimumSize(new Dimension(680, 670));
		}

		// Runs after pack so every component exists. loadSetupValues suspends the table listener
		// while it fills the rows.
		if (measurementSetup != null) {
			loadSetupValues();
		}

		// This is the same as measurementSetup != null || isSimpleViewPossible(). The check is
		// only evaluated for a new setup. Because it sets both checkboxes and the column
		// visibility as a side effect, a new dialog starts with the amplitude, unit, delay and
		// phase-sync columns hidden.
		if ((measurementSetup == null && isSimpleViewPossible()) || measurementSetup != null) {
			updateColumnVisibility();
		}

		// setVisible blocks here while the dialog is modal. Code after this line runs only once
		// the dialog is closed.
		this.setModal(true);
		this.setVisible(true);
	}


	/**
	 * Redraws rangePlot and sets amplitudeInfoLabel from the given amplitude in V or A. For
	 * devices with their own DDS the voltage limits come from ddsAmplitudeLimits. Otherwise the
	 * ADC controller's getPrecision and getFrequency values serve as minimum and maximum, the same
	 * choice validateAmplitude makes. Current limits come from an AdcInfoReader mux config, or are
	 * fixed at 0.001 and 1.
	 */
	private void updateAmplitudeInfo(double ampInUnit, boolean unitVoltage) {
		// the amplitude limits of the device, as validateAmplitude takes them
		double[] dds = ddsAmplitudeLimits();
		double minAmp = dds != null ? dds[0] : device.getAdcController().getPrecision();
		double maxAmp = dds != null ? dds[1] : device.getAdcController().getFrequency();
		if (device.getMuxConfig() instanceof AdcInfoReader) {
			amplitudeInfoLabel.setText(Isx3Device2.updateAmplitudeRangePlot(ampInUnit,
					minAmp, maxAmp,
					((AdcInfoReader) device.getMuxConfig()).getMinCurrent(),
					((AdcInfoReader) device.getMuxConfig()).getMaxCurrent(), unitVoltage,
					getTiaFromRange(), (VoltageRange) voltageRangeCombo.getSelectedItem(),
					rangePlot));
		} else {
			amplitudeInfoLabel.setText(Isx3Device2.updateAmplitudeRangePlot(ampInUnit,
					minAmp, maxAmp, 0.001,
					1, unitVoltage, getTiaFromRange(),
					(VoltageRange) voltageRangeCombo.getSelectedItem(), rangePlot));
		}
	}


	/**
	 * With three tabs, index 0 disables back, index 2 disables next, and index 1 enables both. The
	 * tabbed pane calls this on every tab change, and the next and back handler calls it too.
	 */
	private void updateNavigationButtons() {
		int index = tabbedPane.getSelectedIndex();

		backButton.setEnabled(index > 0);
		nextButton.setEnabled(index < tabbedPane.getTabCount() - 1);
	}


	/**
	 * Builds the excitation tab: type and amplitude inputs, the voltage and current range combos,
	 * and the range plot with its info labels. It reads device and connectedDevice, so it must run
	 * after the constructor has resolved them.
	 */
	private JPanel createExcitationPanel() {
		JPanel returnPanel = new JPanel(new BorderLayout());
		JPanel contentPanel = new JPanel(new GridBagLayout());

		Dimension controlDim = new Dimension(100, 20);
		double maxAmp;
		if (device instanceof OrganoPlateDevice) {
			maxAmp = ((OrganoPlateDevice) device).getAccelerometerHandler().getMaxAmplitude();
		} else if (device instanceof TvisDevice) {
			maxAmp = ((TvisDevice) device).getTransport().getMaxAmplitude();
		} else if (device instanceof AbstractEisfeDevice) {
			maxAmp = ((AbstractEisfeDevice) device).getFrequencySweep().getMaxAmplitude();
		} else if (device instanceof CsxDevice) {
			maxAmp = ((CsxDevice) device).getController().getMaxAmplitude();
		} else {
			maxAmp = device.getAdcController().getFrequency();
		}
		// Creates the amplitude fields and the two unit combos, which the layout below places.
		createAmplitudeFields();
		// Firmware version used to choose the range controls. The connected device's firmware
		// wins, except behind a MeaDevice, where the inner device's firmware is used. Without any
		// firmware info it stays 20.
		int version = 20;
		if (connectedDevice != null && connectedDevice.getFirmwareInfo() != null) {
			version = connectedDevice.getFirmwareInfo().getArmFirmware();
		} else if (device.getFirmwareInfo() != null) {
			version = device.getFirmwareInfo().getArmFirmware();
		}

		if (connectedDevice instanceof MeaDevice && device.getFirmwareInfo() != null) {
			version = device.getFirmwareInfo().getArmFirmware();
		}

		// Devices with their own DDS get an empty, disabled current combo, so the current-range
		// row is left out of the panel below.
		if ((device instanceof OrganoPlateDevice) || (device instanceof TvisDevice)
				|| (device instanceof AbstractEisfeDevice) || (device instanceof CsxDevice)) {
			currentRangeCombo = new JComboBox<String>();
			currentRangeCombo.setEnabled(false);
		} else if (device.getMuxConfig() instanceof AdcInfoReader && version < 55
				|| connectedDevice instanceof MeaDevice
						&& device.getMuxConfig() instanceof AdcInfoReader) {
			// the first range ("auto") is not offered here
			String[] items = device.getMuxConfig().rangeNames();
			// For example, range names {auto, X, Y} become {X, Y}. Firmware 55 keeps the full list
			// here, but it is still below the 56 required for the voltage range combo.
			String[] itemsReduced = new String[items.length - 1];
			for (int i = 1; i < items.length; i++) {
				itemsReduced[i - 1] = items[i];
			}
			currentRangeCombo = new JComboBox<String>(itemsReduced);
		} else {
			currentRangeCombo = new JComboBox<String>(device.getMuxConfig().rangeNames());
		}

		// The voltage range is selectable only with an AdcInfoReader and firmware 56 or higher.
		// Otherwise the combo stays empty, the panel shows a fixed "± 1V" label, and readSettings
		// stores VoltageRange.X1.
		if (device.getMuxConfig() instanceof AdcInfoReader && version >= 56) {
			voltageRangeCombo = new JComboBox<VoltageRange>(VoltageRange.values());
			((BasicComboBoxRenderer) voltageRangeCombo.getRenderer())
					.setHorizontalAlignment(SwingConstants.RIGHT);
		} else {
			voltageRangeCombo = new JComboBox<VoltageRange>();
			voltageRangeCombo.setEnabled(false);
		}

		((BasicComboBoxRenderer) currentRangeCombo.getRenderer())
				.setHorizontalAlignment(SwingConstants.RIGHT);

		// For one manufacturer the current range is fixed to "100" and locked.
		if (MainController
				.getManufacturer() == MathDspUtils.Manufacturer.MICRONAS) {
			currentRangeCombo.setSelectedItem("100");
			currentRangeCombo.setEnabled(false);
		}

		currentRangeCombo.setPreferredSize(controlDim);
		voltageRangeCombo.setPreferredSize(controlDim);

		// Changes in all three controls go through actionPerformed to onInputChanged, which
		// re-validates the amplitude against the new ranges.
		currentRangeCombo.addActionListener(this);
		amplitudeField.addActionListener(this);
		voltageRangeCombo.addActionListener(this);

		Insets defaultInset = new Insets(10, 10, 10, 10);
		MathDspUtils.addToGridBag(contentPanel, new JLabel(""), 0, 0, defaultInset);
		frequencyNoteAltLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		frequencyNoteLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		MathDspUtils.addToGridBag(contentPanel, new JLabel("Excitation Type: ", JLabel.RIGHT), 1,
				1, defaultInset);
		MathDspUtils.addToGridBag(contentPanel, excitationTypeCombo, 2, 1, defaultInset);
		// The note label shares grid cell (2,1) with excitationTypeCombo, and the alternate note
		// shares (2,2) with amplitudeField. updateNonlinearView shows exactly one of each pair.
		MathDspUtils.addToGridBag(contentPanel, frequencyNoteLabel, 2, 1, defaultInset);
		MathDspUtils.addToGridBag(contentPanel, amplitudeLabel, 1, 2, defaultInset);
		MathDspUtils.addToGridBag(contentPanel, amplitudeField, 2, 2, defaultInset);
		MathDspUtils.addToGridBag(contentPanel, frequencyNoteAltLabel, 2, 2, defaultInset);
		MathDspUtils.addToGridBag(contentPanel, unitLabel, 3, 2, defaultInset);
		MathDspUtils.addToGridBag(contentPanel, new JLabel(""), 4, 2, defaultInset);

		MathDspUtils.addToGridBag(contentPanel, new JLabel("Voltage Measurement Range: ", JLabel.RIGHT), 1,
				3, defaultInset);
		if (voltageRangeCombo.getItemCount() == 0) {
			MathDspUtils.addToGridBag(contentPanel, new JLabel("± 1V", JLabel.RIGHT), 2, 3, defaultInset);
		} else {
			MathDspUtils.addToGridBag(contentPanel, voltageRangeCombo, 2, 3, defaultInset);
		}

		if (currentRangeCombo.getItemCount() != 0) {
			MathDspUtils.addToGridBag(contentPanel, new JLabel("Current Measurement Range: ", JLabel.RIGHT), 1,
					4, defaultInset);
			MathDspUtils.addToGridBag(contentPanel, currentRangeCombo, 2, 4, defaultInset);
			currentRangeInfoLabel = new JLabel(infoIcon, JLabel.LEFT);
			currentRangeInfoLabel.setToolTipText(
					"<html>Prior and present nomenclature of the ranges:<br><pre>prior\tpresent</pre><pre>100\t± 10 mA</pre><pre>10k\t± 100 µA</pre><pre>1M\t± 1 µA</pre><pre>100M\t± 10 nA</pre></html>");
			MathDspUtils.addToGridBag(contentPanel, currentRangeInfoLabel, 3, 4, defaultInset);
		}

		MathDspUtils.addToGridBag(contentPanel, new JLabel(""), 0, 5, defaultInset);

		rangePlot.setCaption("Measurement Range Plot");
		rangePlot.setXAxisLabel("f [Hz]");
		rangePlot.setYAxisLabel("|Z| [\u2126]");
		rangePlot.setGridVisible(false);
		rangePlot.setGridColor(FxUtils.grayColor);
		rangePlot.setBackgroundColor(returnPanel.getBackground());
		rangePlot.setTextColor(Color.BLACK);
		rangePlot.setAxisColor(Color.BLACK);
		amplitudeInfoLabel.setForeground(Color.RED);
		warningLabel.setForeground(Color.RED);
		rangePlot.setAlignmentX(0.5f);
		rangePlot.setAlignmentY(0.5f);
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.add(amplitudeInfoLabel, BorderLayout.SOUTH);
		infoPanel.add(warningLabel, BorderLayout.NORTH);
		returnPanel.add(contentPanel, BorderLayout.NORTH);
		returnPanel.add(rangePlot, BorderLayout.CENTER);
		returnPanel.add(rangePlot, BorderLayout.CENTER);
		returnPanel.add(infoPanel, BorderLayout.SOUTH);

		returnPanel.addComponentListener(new ComponentAdapter() {

			@Override
			public final void componentResized(ComponentEvent arg0) {
				// Keeps the plot's aspect ratio as the tab resizes, leaving 80 px for the caption
				// and axes. At a plot height of 630 the drawing area is 550 high and
				// (int)(0.7272727 × 550) = 400 wide.
				double ratio = 0.7272727272727273;
				rangePlot.setPlotWidth((int) (ratio * (rangePlot.getHeight() - 80)));
				rangePlot.setPlotHeight(rangePlot.getHeight() - 80);
			}
		});

		return returnPanel;
	}


	/**
	 * Columns are updated first. When per-row amplitudes are switched off,
	 * applyAmplitudeChange(null, …) copies row 0's amplitude and unit into every filled row and
	 * into the global controls, so all blocks agree again. Then the note labels replace or restore
	 * the global type and amplitude inputs, and the range plot is hidden in nonlinear mode.
	 */
	private void updateNonlinearView() {
		updateColumnVisibility();
		if (!nonlinearCheckbox.getState()) {
			applyAmplitudeChange(null, true);
		}

		excitationTypeCombo.setVisible(!nonlinearCheckbox.getState());
		frequencyNoteLabel.setVisible(nonlinearCheckbox.getState());
		frequencyNoteAltLabel.setVisible(nonlinearCheckbox.getState());
		amplitudeField.setVisible(!nonlinearCheckbox.getState());
		excitationTypeCombo.setEnabled(!nonlinearCheckbox.getState());
		amplitudeField.setEnabled(!nonlinearCheckbox.getState());
		rangePlot.setVisible(!nonlinearCheckbox.getState());
	}


	/**
	 * One loop builds four controls. t=0 is the per-row amplitude field, t=1 the global amplitude
	 * field, t=2 the V/A unit combo used as the table editor, and t=3 the voltage/current type
	 * combo. Both combos are right-aligned, report to actionPerformed and start disabled. The type
	 * combo is then enabled only for an Isx3Device2 whose mux config is an AdcInfoReader.
	 */
	private void createAmplitudeFields() {
		JComboBox<String> unitCombo2 = null;

		for (int t = 0; t < 4; t++) {
			boolean isUnit = true;
			if (t < 2) {
				isUnit = false;
			}

			if (isUnit) {
				if (t == 3) {
					unitCombo2 = new JComboBox<String>(new String[] { voltageType, currentType });
				} else {
					unitCombo2 = new JComboBox<String>(new String[] { voltageUnit, currentUnit });
				}

				((BasicComboBoxRenderer) unitCombo2.getRenderer())
						.setHorizontalAlignment(SwingConstants.RIGHT);
				((JTextField) unitCombo2.getEditor().getEditorComponent())
						.setHorizontalAlignment(SwingConstants.RIGHT);
				unitCombo2.setPreferredSize(new Dimension(50, 20));
				unitCombo2.addActionListener(this);
				unitCombo2.setEnabled(false);
			}

			if (t == 0) {
				rowAmplitudeField = new JTextField("0.25") {
					@Override
					public final JToolTip createToolTip() {
						rowToolTip.setComponent(this);
						return rowToolTip;
					}
				};
				rowAmplitudeField.setHorizontalAlignment(SwingConstants.RIGHT);
			} else if (t == 1) {
				// The global field builds its tooltip lazily and reuses it, so the "out of range"
				// text set by validateAmplitude is shown on the same instance.
				amplitudeField = new JTextField("0.25") {
					@Override
					public final JToolTip createToolTip() {
						if (toolTip == null) {
							toolTip = new JToolTip();
						}
						toolTip.setComponent(this);
						return toolTip;
					}
				};
				amplitudeField.setHorizontalAlignment(SwingConstants.RIGHT);
				amplitudeField.getDocument().addDocumentListener(this.amplitudeDocumentListener);
			} else if (t == 2) {
				unitCombo = unitCombo2;

			} else {
				excitationTypeCombo = unitCombo2;
				excitationTypeCombo.setEnabled(device instanceof Isx3Device2
						&& ((Isx3Device2) device).getMuxConfig() instanceof AdcInfoReader);
			}
		}
	}

	/**
	 * Copies a passed setup into every control and rebuilds the table from its blocks. The table
	 * listener and the amplitude listeners are detached while values are written, so no validation
	 * runs on half-filled rows. At the end the listeners are re-attached and refreshFirstRow
	 * triggers one full tableChanged pass.
	 */
	private void loadSetupValues() {
		repeatSpinner.setValue(setup.getRepeat());
		meanCountSpinner.setValue(setup.getMeanCount());
		timeIntervalField.setValue(setup.getTimeInterval());
		measurementTimeField.setValue(setup.getAccMeasTime());
		sampleCountField.setValue(setup.getAccSampleCount());
		accelerationIntervalField.setValue(setup.getAccSynTime());
		accelerationCheckbox.setState(setup.isAccelerationEnabled());
		setMeasurementEnabled(accelerationCheckbox, accelerationCheckbox.getState());

		if (ntc1Checkbox != null) {
			ntc1Checkbox.setState(setup.isNtc1Enabled());
		}

		if (ntc2Checkbox != null) {
			ntc2Checkbox.setState(setup.isNtc2Enabled());
		}

		impedanceCheckbox.setState(setup.isImpedanceEnabled());
		spectraCheckbox.setState(setup.isEnabled());
		setMeasurementEnabled(impedanceCheckbox, impedanceCheckbox.getState());

		// This is the inverse of getCurrentRange: codes 2, 0, 1, 3 and 5 map to their labels, and
		// any other non-negative code to "auto". A negative code leaves the combo as it is.
		if (setup.getRange() >= 0) {
			currentRangeCombo.setSelectedItem(setup.getRange() == 2 ? "± 10 mA"
					: (setup.getRange() == 0 ? "± 100 µA"
							: (setup.getRange() == 1 ? "± 10 µA"
									: (setup.getRange() == 3 ? "± 1 µA"
											: (setup.getRange() == 5 ? "± 10 nA" : "auto")))));
		}

		// Without a voltage range combo the device can only save X1. Any other stored range
		// therefore raises a warning that the range was changed.
		if (setup.getVoltRange() != null) {
			if (voltageRangeCombo.getItemCount() != 0) {
				voltageRangeCombo.setSelectedItem(setup.getVoltRange());
			} else if (setup.getVoltRange() != VoltageRange.X1) {
				warningLabel.setText(
						"Warning: voltage measurement range was readjusted in accordance with the device capabilities");
			}
		}

		if (isCellConstantMode()) {
			cellConstantField.setText(MathDspUtils.formatSiPrefix(setup.getCellConstant()));
			alphaField.setText(MathDspUtils.formatSiPrefix(setup.getAlpha()));
		}
		// Only the first PLL factor picks the bandwidth: 1, 4 and 20 map to their entries, and any
		// other value falls back to "f < 10MHz".
		if (setup.getPllFactors().length > 0) {

			switch (setup.getPllFactors()[0]) {
			case (1): {
				bandwidthCombo.setSelectedItem("f < 100kHz");
				break;
			}
			case (4): {
				bandwidthCombo.setSelectedItem("f < 1MHz");
				break;
			}
			case (20): {
				bandwidthCombo.setSelectedItem("f < 10MHz");
				break;
			}
			default: {
				bandwidthCombo.setSelectedItem("f < 10MHz");
				break;
			}
			}
		}

		int[][] muxIndexes = LoopSetupsDialog.getExtensionMuxChannels(setup);
		if (setup.getMuxSettings().size() > 0) {
			channelPanel.setSelectedChannel(setup.getMuxSettings().firstElement(), muxIndexes);
		}
		channelPanel.setMeasureConfig(setup.getMeasureConfig());
		channelPanel.setSecondaryPortIndex(setup.getMeasureConfigPort2());

		if (setup.getChannelLabels() != null && setup.getChannelLabels().size() > 0) {
			channelPanel.setChannelMap(setup.getChannelLabels());
		}

		// Each block gets one appended row, and values go to row i. The row created by the
		// constructor is filled first, so n blocks leave n+1 rows with an empty one at the end.
		table.getModel().removeTableModelListener(this);
		for (int i = 0; i < setup.getStopFrequencies().length; i++) {
			addRow2();
			table.setValueAt(MathDspUtils.formatSiPrefix(setup.getStartFrequencies()[i]), i, 0);
			table.setValueAt(MathDspUtils.formatSiPrefix(setup.getStopFrequencies()[i]), i, 1);

			// pick the largest precision step not above the stored value
			double precision = setup.getPrecisions()[i];
			// Assuming the Precision steps rise in value: with step precisions 1, 2 and 3, a
			// stored 2.5 selects the step with 2, and a stored 7 selects the last step.
			Precision precRect = null;
			for(int j=0; j<Precision.values().length; j++) {
				if(precision >= Precision.values()[j].getPrecision()) {
					if(j >= Precision.values().length-1) {
						precRect = Precision.values()[j];
						break;
					}
					if(Precision.values()[j+1].getPrecision() > precision) {
						precRect = Precision.values()[j];
						break;
					}
				}
			}
			table.setValueAt(precRect.toString(), i, 4);
			table.setValueAt(setup.getStepCounts()[i], i, 2);

			if (setup.getScaleTypes()[i] == 0) {
				table.setValueAt("LINEAR", i, 3);
			} else if (setup.getScaleTypes()[i] == 1) {
				table.setValueAt("LOG", i, 3);
			} else {
				table.setValueAt("undefined", i, 3);
			}

			// Delays are stored in seconds and shown in microseconds, so 0.0005 s appears as 500.
			table.setValueAt((setup.getPointDelays()[i] * 1e6), i, 7);

			if (setup.getPhaseSyncs()[i] == 1) {
				table.setValueAt("ENABLE", i, 8);
			} else if (setup.getPhaseSyncs()[i] == 0) {
				table.setValueAt("DISABLE", i, 8);
			}

			// Amplitudes are stored at 1000 times the shown value (readSettings(false) multiplies
			// by 1000), so a stored 250 appears as 0.25.
			table.setValueAt(setup.getAmplitudes()[i] / 1000.0, i, 5);
			// Unit code MODE_SECONDARY shows as "A" and 0 as "V". Any other code leaves the unit
			// cell empty.
			if (setup.getAmplitudeUnits()[i] == MeasurementSetup2.MODE_SECONDARY) {
				table.setValueAt(currentUnit, i, 6);
			} else if (setup.getAmplitudeUnits()[i] == 0.0) {
				table.setValueAt(voltageUnit, i, 6);
			}
		}
		// While the global controls are set below, these listeners would otherwise re-run
		// applyAmplitudeChange on every change.
		amplitudeField.removeActionListener(this);
		excitationTypeCombo.removeActionListener(this);
		amplitudeField.getDocument().removeDocumentListener(this.amplitudeDocumentListener);
		// In read-only mode readSettings returns {amplitudes in shown units, unit codes} of the
		// non-empty rows, with no dialogs and no change to the setup.
		Object[] settings = readSettings(true);
		// Pass 0 handles amplitudes and pass 1 unit codes. An empty vector means no filled rows,
		// and the passes stop there.
		for (int t = 0; t < 2; t++) {
			@SuppressWarnings("unchecked")
			Vector<Double> settingsVector = (Vector<Double>) settings[t];
			if (settingsVector.size() == 0) {
				break;
			}

			boolean sameValue = true;
			double newValue = settingsVector.get(0);
			for (int i = 1; i < settingsVector.size(); i++) {
				if (settingsVector.get(i) != newValue) {
					sameValue = false;
					break;
				}
			}

			// When all rows share an amplitude it becomes the global value. Otherwise the global
			// field is left blank, which later turns on nonlinear mode.
			if (t == 0) {
				if (sameValue) {
					amplitudeField.setText("" + newValue);
				} else {
					amplitudeField.setText("");
				}
			}

			// Mixed unit codes switch on the settling checkbox when any block has a delay or phase
			// sync. Uniform codes set the global excitation type and its unit label instead.
			if (t == 1) {
				if (!sameValue) {
					double[] delays = setup.getPointDelays();
					double[] syncs = setup.getPhaseSyncs();

					boolean settlingParamPresent = false;
					for (int i = 0; i < delays.length; i++) {
						if (syncs[i] != 0 || delays[i] != 0) {
							settlingParamPresent = true;
							break;
						}
					}
					settlingCheckbox.setState(settlingParamPresent);
				} else {
					if (newValue == MeasurementSetup2.MODE_SECONDARY) {
						excitationTypeCombo.setSelectedItem(currentType);
					} else if (newValue == 0.0) {
						excitationTypeCombo.setSelectedItem(voltageType);
					}
					updateUnitLabel();
					if (!excitationTypeCombo.isVisible()) {
						excitationTypeCombo.setVisible(sameValue);
					}
				}

				// Mixed units, or a blank global amplitude because the amplitudes differ, switch
				// to per-row (nonlinear) mode.
				if (!sameValue || (sameValue && amplitudeField.getText().isBlank())) {
					nonlinearCheckbox.setState(true);
					updateNonlinearView();
				}
			}
		}
		amplitudeField.addActionListener(this);
		excitationTypeCombo.addActionListener(this);
		amplitudeField.getDocument().addDocumentListener(this.amplitudeDocumentListener);

		// One non-correcting pass refreshes the tooltip, info label and range plot from the loaded
		// global amplitude.
		applyAmplitudeChange(amplitudeField, false);
		this.table.getModel().addTableModelListener(this);

		refreshFirstRow();
	}


	/**
	 * Writing row 0, column 0 back to the model fires an UPDATE event, so tableChanged
	 * re-validates every row and recomputes the time label without changing any value.
	 */
	private void refreshFirstRow() {
		table.getModel().setValueAt(table.getValueAt(0, 0), 0, 0);
	}


	/**
	 * Switches the accelerometer inputs, or the impedance inputs (table, combos, spinners, row
	 * buttons and next), on or off together. Any other checkbox only prints a message.
	 */
	private void setMeasurementEnabled(Checkbox checkbox, boolean enabled) {
		if (checkbox == accelerationCheckbox) {
			measurementTimeField.setEnabled(enabled);
			sampleCountField.setEnabled(enabled);
			accelerationIntervalField.setEnabled(enabled);
		} else if (checkbox == impedanceCheckbox) {
			table.setEnabled(enabled);
			bandwidthCombo.setEnabled(enabled);
			currentRangeCombo.setEnabled(enabled);
			excitationTypeCombo.setEnabled(enabled);
			amplitudeField.setEnabled(enabled);
			meanCountSpinner.setEnabled(enabled);
			timeIntervalField.setEnabled(enabled);
			addRowButton.setEnabled(enabled);
			removeRowButton.setEnabled(enabled);
			nextButton.setEnabled(enabled);
		} else {
			System.err.println(
					"enableMeasurement is not implemented for this checkbox in MeasurementWindow4");
		}
	}


	/**
	 * A zero-length row array leaves every cell null, which isRowEmpty counts as empty.
	 */
	private void addRow2() {
		((DefaultTableModel) table.getModel()).addRow(new String[] {});
	}


	/**
	 * "current" maps to "A". Every other value, including an unrecognised one, maps to "V".
	 */
	private static String unitForType(Object type) {
		if (type.equals(currentType)) {
			return currentUnit;
		}
		return voltageUnit;
	}


	/**
	 * Range codes used by the setup: ± 10 mA is 2, ± 100 µA is 0, ± 10 µA is 1, ± 1 µA is 3, ± 10
	 * nA is 5, and "auto" or any other selection is 6. applyAmplitudeChange treats 6 as auto.
	 */
	private int getCurrentRange() {
		if (currentRangeCombo.getSelectedItem() == "± 10 mA") {
			return 2;
		} else if (currentRangeCombo.getSelectedItem() == "± 100 µA") {
			return 0;
		} else if (currentRangeCombo.getSelectedItem() == "± 10 µA") {
			return 1;
		} else if (currentRangeCombo.getSelectedItem() == "± 1 µA") {
			return 3;
		} else if (currentRangeCombo.getSelectedItem() == "± 10 nA") {
			return 5;
		} else {
			return 6;
		}
	}


	/**
	 * A second numbering of the same labels, 1 to 6 in label order, passed to the range plot. An
	 * unknown selection prints a message and falls back to 3.
	 */
	private int getTiaFromRange() {
		if (currentRangeCombo.getSelectedItem() == "± 10 mA") {
			return 1;
		} else if (currentRangeCombo.getSelectedItem() == "± 100 µA") {
			return 2;
		} else if (currentRangeCombo.getSelectedItem() == "± 10 µA") {
			return 3;
		} else if (currentRangeCombo.getSelectedItem() == "± 1 µA") {
			return 4;
		} else if (currentRangeCombo.getSelectedItem() == "± 10 nA") {
			return 5;
		} else if (currentRangeCombo.getSelectedItem() == "auto") {
			return 6;
		} else {
			System.out
					.println("check getTIA_From_Range() for " + currentRangeCombo.getSelectedItem());
			return 3;
		}
	}


	/**
	 * A row is empty only when every checked cell is null or "". Tables with more than seven
	 * columns also check the delay and phase-sync columns, so a row holding only a default delay
	 * of 0 is not empty.
	 */
	private boolean isRowEmpty(int row) {
		if (table.getColumnCount() > 7) {
			if ((table.getValueAt(row, 0) == null || table.getValueAt(row, 0).toString().equals(""))
					&& (table.getValueAt(row, 1) == null
							|| table.getValueAt(row, 1).toString().equals(""))
					&& (table.getValueAt(row, 4) == null
							|| table.getValueAt(row, 4).toString().equals(""))
					&& (table.getValueAt(row, 2) == null
							|| table.getValueAt(row, 2).toString().equals(""))
					&& (table.getValueAt(row, 3) == null
							|| table.getValueAt(row, 3).toString().equals(""))
					&& (table.getValueAt(row, 5) == null
							|| table.getValueAt(row, 5).toString().equals(""))
					&& (table.getValueAt(row, 6) == null
							|| table.getValueAt(row, 6).toString().equals(""))
					&& (table.getValueAt(row, 8) == null
							|| table.getValueAt(row, 8).toString().equals(""))
					&& (table.getValueAt(row, 7) == null
							|| table.getValueAt(row, 7).toString().equals(""))) {
				return true;
			}
		} else if ((table.getValueAt(row, 0) == null || table.getValueAt(row, 0).toString().equals(""))
				&& (table.getValueAt(row, 1) == null
						|| table.getValueAt(row, 1).toString().equals(""))
				&& (table.getValueAt(row, 4) == null
						|| table.getValueAt(row, 4).toString().equals(""))
				&& (table.getValueAt(row, 2) == null
						|| table.getValueAt(row, 2).toString().equals(""))
				&& (table.getValueAt(row, 3) == null
						|| table.getValueAt(row, 3).toString().equals(""))
				&& (table.getValueAt(row, 5) == null
						|| table.getValueAt(row, 5).toString().equals(""))
				&& (table.getValueAt(row, 6) == null
						|| table.getValueAt(row, 6).toString().equals(""))) {
			return true;
		}
		return false;
	}

	/**
	 * Runs in two modes. With onlyReturnValues true it just returns {amp, ampUnit} for the
	 * non-empty rows, with amplitudes in shown units. With false it validates the channel
	 * selection, parses every row, creates or rewrites setup and disposes the dialog. Every error
	 * path shows a message and returns early, which leaves the dialog open.
	 */
	private Object[] readSettings(boolean onlyReturnValues) {

		// Commits a cell that is still being edited, so its typed value is part of what gets read.
		if (this.table.getCellEditor() != null) {
			this.table.getCellEditor().stopCellEditing();
		}
		int repeat = 0, mean_count = 1, time_interval = 0;
		int acc_syn_time = 0, acc_meas_time = 0, acc_sample_count = 0, range = 0, pll = 0;
		VoltageRange voltRange = VoltageRange.X1;
		double cellConstant = 0, alpha = 0;
		int blockCount = table.getRowCount();
		Vector<Double> fMin = new Vector<Double>(table.getRowCount());
		Vector<Double> fMax = new Vector<Double>(table.getRowCount());
		Vector<Double> prec = new Vector<Double>(table.getRowCount());

		if (this.isCellConstantMode()) {
			cellConstant = MathDspUtils.parseSiNumber(cellConstantField.getText());
			alpha = MathDspUtils.parseSiNumber(alphaField.getText());
		}

		Vector<Integer> steps = new Vector<Integer>(table.getRowCount());
		Vector<Integer> linLog = new Vector<Integer>(table.getRowCount());
		Vector<Double> pointDelay = new Vector<Double>(table.getRowCount());
		Vector<Double> usePhaseSync = new Vector<Double>(table.getRowCount());
		Vector<Double> amp = new Vector<Double>(table.getRowCount());
		Vector<Double> ampUnit = new Vector<Double>(table.getRowCount());
		Object[] returnValues = new Object[] { amp, ampUnit };

		// An unrecognised bandwidth throws and leaves pll at 0. The values read before the throw
		// keep their parsed values.
		try {
			repeat = (Integer) repeatSpinner.getValue();
			mean_count = (Integer) meanCountSpinner.getValue();
			time_interval = timeIntervalField.getValue();
			acc_syn_time = accelerationIntervalField.getValue();
			acc_meas_time = measurementTimeField.getValue();
			acc_sample_count = sampleCountField.getValue();
			range = getCurrentRange();
			if (voltageRangeCombo.getItemCount() != 0) {
				voltRange = (VoltageRange) voltageRangeCombo.getSelectedItem();
			}
			else {
				voltRange = VoltageRange.X1;
			}

			// The inverse of loadSetupValues: 100 kHz maps to PLL factor 1, 1 MHz to 4 and 10 MHz
			// to 20.
			if (bandwidthCombo.getSelectedItem() == "f < 100kHz") {
				pll = 1;
			} else if (bandwidthCombo.getSelectedItem() == "f < 1MHz") {
				pll = 4;
			} else if (bandwidthCombo.getSelectedItem() == "f < 10MHz") {
				pll = 20;
			} else {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
		}

		String muxName = channelPanel.getSelectedChannel();
		int[][] extendedPortsIndex = channelPanel.getChannelSelection();
		// Channel checks run only when saving. A missing selection switches to the channel tab and
		// aborts the save.
		if (!onlyReturnValues) {
			if (muxName.equals("MEA")) {
				if (extendedPortsIndex == null || extendedPortsIndex.length == 0) {
					JOptionPane.showMessageDialog(this, "There are no MEA-Ports selected.", "",
							JOptionPane.ERROR_MESSAGE);
					switchPanel(channelSettingPanel);
					backButton.setEnabled(true);
					return returnValues;
				}
			} else if (muxName.equals("EXTMUX32")) {
				if (extendedPortsIndex == null || extendedPortsIndex.length == 0) {
					JOptionPane.showMessageDialog(this, "There are no Ports selected.", "",
							JOptionPane.ERROR_MESSAGE);
					switchPanel(channelSettingPanel);
					backButton.setEnabled(true);
					return returnValues;
				}
			} else if (muxName.equals("EXT2")) {
			} else if ((device instanceof Isx3Device2)
					&& ((Isx3Device2) device).getInternalMuxName() != null
					&& muxName.equals(((Isx3Device2) device).getInternalMuxName())) {

			} else if (muxName.equals("EISfe64ch1907")) {
				// Applied only when the first index row has more than five entries. Its entries 1
				// to 4 are checked against the message texts: exactly one at index 1, at least one
				// at index 4, at least one at index 3 in "4 Point" configuration, and at least one
				// at index 2 in "3 Point" or "4 Point".
				if (extendedPortsIndex != null) {
					String errorMsg = null;
					if (extendedPortsIndex == null || extendedPortsIndex.length == 0) {
						errorMsg = "There are no Ports selected.";
					} else {
						if (extendedPortsIndex[0].length > 5) {
							if (extendedPortsIndex[0][1] == 0) {
								errorMsg = "Please select one c port.";
							} else if (extendedPortsIndex[0][1] > 1) {
								errorMsg = "Please select only one c port.";
							} else if (extendedPortsIndex[0][4] == 0) {
								errorMsg = "Please select one or more w ports.";
							} else if (channelPanel.getEisPanel().getConfig().equals("4 Point")
									&& extendedPortsIndex[0][3] == 0) {
								errorMsg = "Please select one or more ws ports.";
							} else if ((channelPanel.getEisPanel().getConfig().equals("4 Point")
									|| channelPanel.getEisPanel().getConfig().equals("3 Point"))
									&& extendedPortsIndex[0][2] == 0) {
								errorMsg = "Please select one or more r ports.";
							}
						}
					}
					if (errorMsg != null) {
						JOptionPane.showMessageDialog(this, errorMsg, "Error",
								JOptionPane.ERROR_MESSAGE);
						switchPanel(channelSettingPanel);
						backButton.setEnabled(true);
						return returnValues;
					}
				}
			}
		}

		// Every non-empty row adds one entry to each vector, so index i of every vector belongs to
		// the same block. When saving, amplitudes are scaled by 1000, so "0.25" becomes 250.
		// Delays are truncated to whole microseconds and turned into seconds, so 12.7 becomes
		// 1.2e-5.
		for (int i = 0; i < blockCount; i++) {
			try {
				if (!isRowEmpty(i)) {
					double tmpDbl = MathDspUtils.parseSiNumber(table.getValueAt(i, 5).toString());
					if (!onlyReturnValues) {
						tmpDbl = tmpDbl * 1000;
					}
					amp.addElement(tmpDbl);

					if (table.getValueAt(i, 6).toString().equals(currentUnit)) {
						ampUnit.addElement(Double
								.parseDouble(Integer.toString(MeasurementSetup2.MODE_SECONDARY)));
					} else {
						ampUnit.addElement(Double
								.parseDouble(Integer.toString(MeasurementSetup2.DEFAULT_MODE)));
					}

					pointDelay.addElement(((int) Double.parseDouble(table.getValueAt(i, 7).toString()))
							/ (double) 1000000);
					if (table.getValueAt(i, 8).toString() == "ENABLE") {
						usePhaseSync.addElement(1.0);
					} else {
						usePhaseSync.addElement(0.0);
					}

					fMin.addElement( MathDspUtils.parseSiNumber(table.getValueAt(i, 0).toString()));
					fMax.addElement( MathDspUtils.parseSiNumber(table.getValueAt(i, 1).toString()));
					prec.addElement( (double) MuxRouting.parsePrecision(table.getValueAt(i, 4).toString()).getPrecision());
					steps.addElement(Integer.parseInt(table.getValueAt(i, 2).toString()));
					if (table.getValueAt(i, 3).toString() == "LINEAR") {
						linLog.addElement(0);
					} else {
						linLog.addElement(1);
					}
				}
			} catch (Exception e) {
				if (!onlyReturnValues) {
					JOptionPane.showMessageDialog(this,
							"Could not parse line " + (i + 1) + ".", "", JOptionPane.ERROR_MESSAGE);
					return returnValues;
				} else {
					try {
						table.getValueAt(i, 5);
					} catch (Exception e2) {
						amp.add(-Double.MIN_VALUE);
					}
				}
			}
		}

		if (onlyReturnValues) {
			return returnValues;
		}

		// A new setup is built from the parsed values. Plates with a 64-contact board use a
		// constructor with a fixed 1 in place of the mean count, and their setup gets no voltage
		// range.
		if (setup == null) {
			MeasurementSetup2 newSetup = null;
			try {
				if (device instanceof OrganoPlateDevice
						&& (((OrganoPlateDevice) device).getTypeContactBoard() == 64)) {
					newSetup = new MeasurementSetup2(device, repeat, channelPanel.getMeasureConfig(),
							muxName, extendedPortsIndex, range, 1, time_interval);
				} else {
					newSetup = new MeasurementSetup2(connectedDevice, device, repeat,
							channelPanel.getMeasureConfig(), channelPanel.getSecondaryPortIndex(),
							muxName, extendedPortsIndex, range, mean_count, time_interval);
					newSetup.setVoltRange(voltRange);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			newSetup.rawMode = controller.rawMode;
			if (this.isCellConstantMode()) {
				newSetup.setCellConstant(cellConstant);
				newSetup.setAlpha(alpha);
			}

			// One block per parsed row. Every block gets the same PLL factor.
			for (int i = 0; i < fMax.size(); i++) {
				newSetup.addBlockWithUnit(fMin.get(i), fMax.get(i), steps.get(i), linLog.get(i),
						prec.get(i), amp.get(i), pll, 0, pointDelay.get(i), usePhaseSync.get(i),
						ampUnit.get(i));
			}

			newSetup.setName("setup");

			if (channelPanel.getEisPanel() != null) {
				for (int[] channelSetting : channelPanel.getEisPanel().getChannelSelection()) {
					newSetup.addChannelSetting(channelSetting);
				}
			}
			setup = newSetup;
		} else {
			setup.setMeasureConfig(channelPanel.getMeasureConfig());
			setup.setMeasureConfigPort2(channelPanel.getSecondaryPortIndex());

			double[][] tmp = new double[setup.getStopFrequencies().length][5];
			for (int i = 0; i < setup.getStopFrequencies().length; i++) {
				tmp[i] = new double[] { setup.getStartFrequencies()[i], setup.getStopFrequencies()[i], setup.getStepCounts()[i],
						setup.getScaleTypes()[i], setup.getPrecisions()[i] };
			}
			if (setup.getRepeat() != repeat) {
				setup.setRepeat(repeat);
			}
			if (setup.getMeanCount() != mean_count) {
				setup.setMeanCount(mean_count);
			}
			if (setup.getTimeInterval() != time_interval) {
				setup.setTimeInterval(time_interval);
			}

			if (setup.getRange() != range) {
				setup.setRange(range);
			}
			if (setup.getVoltRange() != voltRange) {
				setup.setVoltRange(voltRange);
			}

			if (this.isCellConstantMode()) {
				setup.setCellConstant(cellConstant);
				setup.setAlpha(alpha);
			}

			setup.clearBlocks();
			for (int i = 0; i < fMin.size(); i++) {
				setup.addBlockWithUnit(fMin.get(i), fMax.get(i), steps.get(i), linLog.get(i),
						prec.get(i), amp.get(i), pll, 0, pointDelay.get(i), usePhaseSync.get(i),
						ampUnit.get(i));
			}

			setup.clearSetup();
			// Without port indices the setup gets one mux entry with the selected name.
			if (extendedPortsIndex == null || extendedPortsIndex.length == 0
					|| extendedPortsIndex[0] == null || extendedPortsIndex[0].length == 0) {

				setup.getMuxSettings().addElement(muxName);
			} else {
				// For the port-based muxes, each column i of the index arrays gives one mux entry
				// plus a port setting taken from rows 0 to 3 of that column.
				if (channelPanel.getSelectedChannel().equals("MEA")) {
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						setup.getMuxSettings().addElement("MEA");

						setup.addPortSettings(extendedPortsIndex[0][i], extendedPortsIndex[1][i],
								extendedPortsIndex[2][i], extendedPortsIndex[3][i]);
					}
				} else if (channelPanel.getSelectedChannel().equals("EXTMUX32")) {
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						setup.getMuxSettings().addElement("EXTMUX32");

						setup.addPortSettings(extendedPortsIndex[0][i], extendedPortsIndex[1][i],
								extendedPortsIndex[2][i], extendedPortsIndex[3][i]);
					}
				} else if (channelPanel.isMuxSelected(true)) {
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						setup.getMuxSettings().addElement(channelPanel.getSelectedChannel());

						setup.addPortSettings(extendedPortsIndex[0][i], extendedPortsIndex[1][i],
								extendedPortsIndex[2][i], extendedPortsIndex[3][i]);
					}
				} else if (channelPanel.getSelectedChannel().equals("MUX96")) {
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						setup.getMuxSettings().addElement("MUX96");

						setup.addPortSettings(extendedPortsIndex[0][i], extendedPortsIndex[1][i],
								extendedPortsIndex[2][i], extendedPortsIndex[3][i]);
					}
				} else if (channelPanel.getSelectedChannel().equals("ECISadapter")) {
					// For single-index adapters, each entry of row 0 becomes one mux entry with a
					// one-element channel setting.
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						setup.getMuxSettings().addElement("ECISadapter");
						setup.addChannelSetting(new int[] { extendedPortsIndex[0][i] });
					}
				} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE")) {
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						setup.getMuxSettings().addElement("ORGANO PLATE");

						setup.addChannelSetting(new int[] { extendedPortsIndex[0][i] });
					}
				} else if (channelPanel.getSelectedChannel().equals("EISfe64ch1907")) {
					// Here each row of the index array is a complete channel setting, so the loop
					// runs over rows instead of columns.
					for (int i = 0; i < extendedPortsIndex.length; i++) {
						setup.getMuxSettings().addElement("EISfe64ch1907");

						setup.addChannelSetting(extendedPortsIndex[i]);
					}
				} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE 2LANE")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE 3LANE")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE 3LANE 4003")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE 3LANE 6405")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE ALIEB 2212")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE TESTADAPTER")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE 3LANE HD")
						|| channelPanel.getSelectedChannel().equals("PIA")
						|| channelPanel.getSelectedChannel().equals("BiSfeHF1710")
						|| channelPanel.getSelectedChannel().equals("Port")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE TRANSWELL 1711")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE 640X")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE 640I")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW1 2307")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW1 2307 GRAFT")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW2 2307")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW3PO 2405")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW32 2508")
						|| channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW3LANE32COMBINED")
						|| channelPanel.getSelectedChannel().equals("Cell-Z-scope 2")) {

					// Repeats the matched name for each entry of row 0. Any name in the outer list
					// without its own branch here is recorded as "PIA".
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						if (channelPanel.getSelectedChannel().equals("ORGANO PLATE 2LANE")) {
							setup.getMuxSettings().addElement("ORGANO PLATE 2LANE");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE 3LANE")) {
							setup.getMuxSettings().addElement("ORGANO PLATE 3LANE");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE 3LANE 4003")) {
							setup.getMuxSettings().addElement("ORGANO PLATE 3LANE 4003");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE 3LANE 6405")) {
							setup.getMuxSettings().addElement("ORGANO PLATE 3LANE 6405");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE TESTADAPTER")) {
							setup.getMuxSettings().addElement("ORGANO PLATE TESTADAPTER");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE 3LANE HD")) {
							setup.getMuxSettings().addElement("ORGANO PLATE 3LANE HD");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE TRANSWELL 1711")) {
							setup.getMuxSettings().addElement("ORGANO PLATE TRANSWELL 1711");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE 640X")) {
							setup.getMuxSettings().addElement("ORGANO PLATE 640X");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE 640I")) {
							setup.getMuxSettings().addElement("ORGANO PLATE 640I");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW1 2307")) {
							setup.getMuxSettings().addElement("ORGANO PLATE UNIFLOW1 2307");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW1 2307 GRAFT")) {
							setup.getMuxSettings().addElement("ORGANO PLATE UNIFLOW1 2307 GRAFT");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW2 2307")) {
							setup.getMuxSettings().addElement("ORGANO PLATE UNIFLOW2 2307");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW3PO 2405")) {
							setup.getMuxSettings().addElement("ORGANO PLATE UNIFLOW3PO 2405");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE")) {
							setup.getMuxSettings().addElement("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW3LANE32COMBINED")) {
							setup.getMuxSettings().addElement("ORGANO PLATE UNIFLOW3LANE32COMBINED");
						} else if (channelPanel.getSelectedChannel().equals("ORGANO PLATE UNIFLOW32 2508")) {
							setup.getMuxSettings().addElement("ORGANO PLATE UNIFLOW32 2508");
						} else if (channelPanel.getSelectedChannel().equals("BiSfeHF1710")) {
							setup.getMuxSettings().addElement("BiSfeHF1710");
						} else if (channelPanel.getSelectedChannel().equals("Port")) {
							setup.getMuxSettings().addElement("Port");
						} else if (channelPanel.getSelectedChannel().equals("Cell-Z-scope 2")) {
							setup.getMuxSettings().addElement("Cell-Z-scope 2");
						} else {
							setup.getMuxSettings().addElement("PIA");
						}

						setup.addChannelSetting(new int[] { extendedPortsIndex[0][i] });
					}
				} else if (channelPanel.getSelectedChannel().equals("TVIS")) {
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						setup.getMuxSettings().addElement("TVIS");
						setup.addChannelSetting(new int[] { extendedPortsIndex[0][i] });
					}
				} else if (channelPanel.getSelectedChannel().equals("SLIDE CHIP ADAPTER")) {
					for (int i = 0; i < extendedPortsIndex[0].length; i++) {
						setup.getMuxSettings().addElement("SLIDE CHIP ADAPTER");
						setup.addChannelSetting(
								new int[] { extendedPortsIndex[0][i], extendedPortsIndex[1][i] });
					}
				} else if (channelPanel.getSelectedChannel().equals("SLIDE CHIP ADAPTER 1910")) {
					for (int i = 0; i < extendedPortsIndex.length; i++) {
						setup.getMuxSettings().addElement("SLIDE CHIP ADAPTER 1910");
						setup.addChannelSetting(extendedPortsIndex[i]);
					}
				} else if (channelPanel.isMuxSelected(false)) {
					// Columns are turned into channels: indices {{1,2},{5,6}} give channels {1,5}
					// and {2,6}, each with one mux entry.
					if (extendedPortsIndex != null && extendedPortsIndex.length != 0) {
						for (int i = 0; i < extendedPortsIndex[0].length; i++) {
							setup.getMuxSettings().addElement(channelPanel.getSelectedChannel());

							int[] channel = new int[extendedPortsIndex.length];
							for (int c = 0; c < channel.length; c++) {
								channel[c] = extendedPortsIndex[c][i];
							}
							setup.addChannelSetting(channel);
						}
					} else if (extendedPortsIndex != null && extendedPortsIndex.length == 0) {
						setup.getMuxSettings().addElement(channelPanel.getSelectedChannel());
					}
				} else {
					setup.addMuxSetting(muxName);
				}
			}
			// Channel settings from the EIS panel are appended after those derived from the mux
			// selection.
			if (channelPanel.getEisPanel() != null) {
				for (int[] channelSetting : channelPanel.getEisPanel().getChannelSelection()) {
					setup.addChannelSetting(channelSetting);
				}
			}
		}

		// These apply to both the new and the rewritten setup.
		setup.setMeasurementMode(measureMode);
		setup.setEnabled(spectraCheckbox.getState());
		setup.setAccelerometer(acc_syn_time, acc_meas_time, acc_sample_count);
		setup.setAccelerationEnabled(accelerationCheckbox.getState());
		// Cell-constant mode always enables both NTCs, whatever the checkboxes say.
		if (this.isCellConstantMode()) {
			setup.setNtc1Enabled(true);
			setup.setNtc2Enabled(true);
		} else if (ntc1Checkbox != null && ntc2Checkbox != null) {
			setup.setNtc1Enabled(ntc1Checkbox.getState());
			setup.setNtc2Enabled(ntc2Checkbox.getState());
		}

		setup.setImpedanceEnabled(impedanceCheckbox.getState());

		// Compensation data is kept only if the setup still matches the original apart from
		// amplitudes. A new setup never keeps any.
		if (originalSetup != null && !setup.isSameWithoutAmp(originalSetup)
				&& setup.getCalibration() != null) {
			JOptionPane.showMessageDialog(this,
					"The setup changes made the compensation data invalid. The compensation data will be deleted.",
					"", JOptionPane.WARNING_MESSAGE);
			setup.clearCalibration();
		}

		if (originalSetup == null) {
			setup.clearCalibration();
		}
		// Disposing ends the modal loop, so the constructor returns and the caller can call
		// getSetup.
		dispose();

		return returnValues;
	}


	/**
	 * Null when a new setup was cancelled. When a setup was passed in, this is that same object,
	 * changed only if ok succeeded.
	 */
	public final MeasurementSetup2 getSetup() {
		return setup;
	}


	/**
	 * Pastes tab-separated lines from the clipboard into consecutive rows, starting at the first
	 * selected row. Lines with fewer fields than columns are skipped, but they still use up a row
	 * index. The text "null", which copyRows writes for empty cells, leaves the cell alone.
	 * Precision, scale and phase sync are taken only if they are valid values, matched
	 * case-insensitively for scale and sync. Writing into the last row appends a new one, so a
	 * paste can grow the table.
	 */
	private void pasteRows() {
		try {
			this.table.getModel().removeTableModelListener(this);
			String copy = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
					.getContents(this).getTransferData(DataFlavor.stringFlavor);
			String[] rowV = copy.split("\n");
			int row = table.getSelectedRows()[0];
			for (int i = 0; i < rowV.length; i++) {
				String[] entry = rowV[i].split("\t");
				if (entry.length >= table.getColumnCount()) {
					if (!entry[0].equals("null")) {
						table.setValueAt(entry[0], row + i, 0);
					}
					if (!entry[1].equals("null")) {
						table.setValueAt(entry[1], row + i, 1);
					}
					if (!entry[2].equals("null")) {
						table.setValueAt(entry[2], row + i, 2);
					}
					if (Arrays.asList(MuxRouting.getPrecisionNames()).contains(entry[4])) {
						table.setValueAt(entry[4], row + i, 4);
					}
					if (entry[3].equalsIgnoreCase("LINEAR")) {
						table.setValueAt("LINEAR", row + i, 3);
					} else if (entry[3].equalsIgnoreCase("LOG")) {
						table.setValueAt("LOG", row + i, 3);
					}
					table.setValueAt(entry[5], row + i, 5);
					table.setValueAt(entry[6], row + i, 6);
					if (entry[8].equalsIgnoreCase("ENABLE")) {
						table.setValueAt("ENABLE", row + i, 8);
					} else if (entry[8].equalsIgnoreCase("DISABLE")) {
						table.setValueAt("DISABLE", row + i, 8);
					}
					if (!entry[7].equals("null")) {
						table.setValueAt(entry[7], row + i, 7);
					}
					if (row + i == table.getRowCount() - 1) {
						addRow2();
					}
				}
			}
		} catch (HeadlessException e1) {
			e1.printStackTrace();
		} catch (UnsupportedFlavorException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// The listener is re-attached even after a clipboard error, and one refresh then
			// validates all pasted rows at once.
			table.getModel().addTableModelListener(this);
			table.getModel().setValueAt(table.getValueAt(0, 0), 0, 0);
		}
	}


	/**
	 * Selected rows become one line each, with cells joined by tabs. Null cells become the text
	 * "null", which pasteRows skips.
	 */
	private void copyRows() {
		int[] rowIndices = table.getSelectedRows();
		StringBuffer selection = new StringBuffer();
		for (int i = 0; i < rowIndices.length; i++) {
			for (int j = 0; j < table.getColumnCount(); j++) {
				if (j != table.getColumnCount() - 1) {
					selection.append(table.getValueAt(rowIndices[i], j) + "\t");
				} else {
					selection.append(table.getValueAt(rowIndices[i], j) + "\n");
				}
			}
		}
		StringSelection stsel = new StringSelection(selection.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);
	}


	/**
	 * Accepts only the frequency, spare and channel panels. The tab of the chosen panel is
	 * selected.
	 */
	private void switchPanel(JPanel newPanel) {
		if (!(newPanel == frequencyPanel || newPanel == spareTabPanel
				|| newPanel == channelSettingPanel)) {
			return;
		}

		currentPanel = newPanel;
		tabbedPane.setSelectedComponent(currentPanel);

		// Going back to the frequency tab enables back, and jumping to the channel tab, the last
		// one, disables next.
		if (currentPanel == frequencyPanel) {
			backButton.setEnabled(true);
		} else if (currentPanel == channelSettingPanel) {
			nextButton.setEnabled(false);
		}
		((JPanel) getContentPane()).revalidate();
		this.repaint();
	}


	/**
	 * An unknown selection clears the unit label to a blank.
	 */
	private void updateUnitLabel() {
		if (excitationTypeCombo.getSelectedItem().toString().equals(currentType)) {
			unitLabel.setText("A");
		} else if (excitationTypeCombo.getSelectedItem().toString().equals(voltageType)) {
			unitLabel.setText("V");
		} else {
			unitLabel.setText(" ");
		}
	}


	/**
	 * Input from the global controls always corrects impossible values.
	 */
	private void onInputChanged(Object source) {
		applyAmplitudeChange(source, true);
	}


	/**
	 * Propagates an amplitude or excitation-type change between the global controls and the table,
	 * and re-validates it. A null origin copies row 0 to the other rows. A range combo re-runs the
	 * pass as a type change. Global origins write to every filled row, and row-level origins
	 * (rowAmplitudeField, unitCombo) update the global controls. Out-of-range values show a
	 * tooltip and stop the pass, and every other pass ends by refreshing the unit label and range
	 * plot.
	 */
	private void applyAmplitudeChange(final Object originObject, boolean correctImpossibleValues) {

		if (originObject == null) {
			// copy the first row's amplitude and unit to all other rows
			for (int i = 1; i < this.table.getRowCount(); i++) {
				// Only rows with a unit cell take row 0's unit and amplitude. Empty rows stay
				// empty, so the entry row does not gain values.
				if (this.table.getValueAt(i, unitColumn) != null) {
					this.table.setValueAt(this.table.getValueAt(0, unitColumn), i, unitColumn);
					this.table.setValueAt(this.table.getValueAt(0, amplitudeColumn), i, amplitudeColumn);
				}
			}
			if (this.table.getSelectedRow() > 0) {
				this.table.setRowSelectionInterval(0, 0);
			}

			if (this.table.getValueAt(0, unitColumn) != null) {
				if (this.table.getValueAt(0, unitColumn).equals(currentUnit)) {
					this.excitationTypeCombo.setSelectedItem(currentType);
				} else {
					this.excitationTypeCombo.setSelectedItem(voltageType);
				}
			}

			if (this.table.getValueAt(0, amplitudeColumn) != null) {
				this.amplitudeField.setText(this.table.getValueAt(0, amplitudeColumn).toString());
			}

			updateUnitLabel();
			return;

		} else {
			// A new range changes the allowed current amplitude, so the pass is repeated as a type
			// change, which re-checks all rows.
			if (originObject == currentRangeCombo || originObject == voltageRangeCombo) {
				applyAmplitudeChange(excitationTypeCombo, true);
				return;
			}
		}

		// Current excitation is not combined with the auto range (code 6). Selecting "current"
		// therefore switches the range to ± 10 mA.
		if (originObject == this.excitationTypeCombo
				&& this.excitationTypeCombo.getSelectedItem().toString().equals(currentType)
				&& this.getCurrentRange() == 6) {
			this.currentRangeCombo.setSelectedItem("± 10 mA");
		}

		// A selection that is neither type is reset to index 0 ("voltage") without firing another
		// event.
		if (originObject == this.excitationTypeCombo
				&& !this.excitationTypeCombo.getSelectedItem().toString().equals(currentType)
				&& !this.excitationTypeCombo.getSelectedItem().toString().equals(voltageType)) {
			this.excitationTypeCombo.removeActionListener(this);
			this.excitationTypeCombo.setSelectedIndex(0);
			this.updateUnitLabel();
			this.excitationTypeCombo.addActionListener(this);
			return;
		}

		boolean global;
		if (originObject == rowAmplitudeField || originObject == unitCombo) {
			global = false;
		} else {
			global = true;
		}

		if (originObject == this.excitationTypeCombo) {

			// The new type's unit goes into every row that already has a unit.
			for (int i = 0; i < this.table.getRowCount(); i++) {
				if (this.table.getValueAt(i, unitColumn) != null && !this.table.getValueAt(i, unitColumn).toString().equals("")
						&& originObject == this.excitationTypeCombo) {
					this.table.setValueAt(unitForType(this.excitationTypeCombo.getSelectedItem()),
							i, unitColumn);
				}
			}
		}

		double amp;
		boolean unitVoltage = true;
		try {
			if (global) {
				// A blank global amplitude means amplitudes differ per row. It is represented by
				// -1, and only the info display is refreshed.
				if (amplitudeField.getText().isEmpty() || amplitudeField.getText().isBlank()) {
					amp = -1;
				} else {
					amp = MathDspUtils.parseSiNumber(amplitudeField.getText());
				}
			} else {
				amp = MathDspUtils.parseSiNumber(rowAmplitudeField.getText());
			}

			// The amplitude counts as a current when the selected row's unit is "A", when the row
			// unit combo says "A", or, for global changes, when the type combo says "current".
			if ((!global && originObject != unitCombo && this.table.getSelectedRow() >= 0
					&& this.table.getValueAt(this.table.getSelectedRow(), unitColumn).toString()
							.equals(currentUnit))
					|| (!global && originObject == unitCombo
							&& unitCombo.getSelectedItem().toString().equals(currentUnit))
					|| (global && this.excitationTypeCombo.getSelectedItem().toString()
							.equals(currentType))) {
				unitVoltage = false;
			}

			if (global && (amplitudeField.getText().isEmpty() || amplitudeField.getText().isBlank())) {
				this.updateAmplitudeInfo(amp, unitVoltage);
				return;
			}
		} catch (NumberFormatException e) {
			this.updateUnitLabel();
			return;
		} catch (NullPointerException e) {
			this.updateUnitLabel();
			return;
		}

		boolean showToolTip = false;
		try {
			if (global) {
				showToolTip = (Boolean) this.validateAmplitude(amplitudeField, unitVoltage, amp, correctImpossibleValues)[0];
			} else {
				showToolTip = (Boolean) this.validateAmplitude(rowAmplitudeField, unitVoltage, amp, correctImpossibleValues)[0];
			}
		} catch (NumberFormatException ex) {
			if (global) {
				amplitudeField.setToolTipText("Invalid value");
			} else {
				rowAmplitudeField.setToolTipText("Invalid value");
			}
			showToolTip = true;
		}

		// A synthetic mouse move over the field shows the tooltip at once.
		if (showToolTip) {
			if (global) {
				ToolTipManager.sharedInstance().mouseMoved(
						new MouseEvent(this.amplitudeField, 0, 0, 0, 0, 0, 0, true));
			} else {
				ToolTipManager.sharedInstance().mouseMoved(
						new MouseEvent(this.rowAmplitudeField, 0, 0, 0, 0, 0, 0, true));
			}

			// clear the tooltip once it has been dismissed
			new Thread("ToolTipChanger") {
				@Override
				public final void run() {
					try {
						TimeUnit.MILLISECONDS.sleep(ToolTipManager.sharedInstance().getDismissDelay());
					} catch (InterruptedException e) {
					}

					if (global) {
						amplitudeField.setToolTipText(null);
					} else {
						rowAmplitudeField.setToolTipText(null);
					}
				}
			}.start();
			return;
		}

		// Amplitude origins compare the rows' amplitudes, and all other origins compare the rows'
		// unit codes.
		@SuppressWarnings("unchecked")
		Vector<Double> settings;
		if (originObject == rowAmplitudeField || originObject == amplitudeField) {
			settings = (Vector<Double>) this.readSettings(true)[0];
		} else {
			settings = (Vector<Double>) this.readSettings(true)[1];
		}

		// No filled rows means there is nothing to propagate.
		if (settings.size() == 0) {
			this.updateUnitLabel();
			this.updateAmplitudeInfo(amp, unitVoltage);
			return;
		}

		boolean sameValue = true;
		double newValue = settings.get(0);
		for (int i = 1; i < settings.size(); i++) {
			if (settings.get(i) != newValue) {
				sameValue = false;
				break;
			}
		}

		// Example: every row at 0.25 and the field at 0.25 means the table already matches, so
		// only the display is refreshed.
		if (global && sameValue && amp == newValue) {
			this.updateUnitLabel();
			this.updateAmplitudeInfo(amp, unitVoltage);
			return;
		}

		// These listeners are detached so the writes below do not re-enter this method or
		// tableChanged. For global changes the table listener stays attached, so each write below
		// runs a validation pass.
		if (!global) {
			this.excitationTypeCombo.removeActionListener(this);
			amplitudeField.removeActionListener(this);
			this.table.getModel().removeTableModelListener(this);
		}
		unitCombo.removeActionListener(this);
		rowAmplitudeField.removeActionListener(this);

		if (!global) {
			if (sameValue) {
				rowAmplitudeField.setText("" + this.table.getValueAt(0, amplitudeColumn).toString());
				if (originObject == rowAmplitudeField) {
					amplitudeField.setText("" + rowAmplitudeField.getText());
				} else {
					if (unitCombo.getSelectedItem().equals(currentUnit)) {
						this.excitationTypeCombo.setSelectedItem(currentType);
					} else if (unitCombo.getSelectedItem().equals(voltageUnit)) {
						this.excitationTypeCombo.setSelectedItem(voltageType);
					} else {
						this.excitationTypeCombo.setSelectedIndex(this.excitationTypeCombo.getItemCount() - 1);
					}
				}

			} else {
				if (originObject == rowAmplitudeField) {
					amplitudeField.setText(new String(""));
				} else {
					this.excitationTypeCombo
							.setSelectedItem(this.excitationTypeCombo.getItemCount() - 1);
				}
			}
		} else {

			// Writes the parsed amplitude as a Double into every filled amplitude cell, or the new
			// unit into every filled unit cell, depending on the origin.
			for (int i = 0; i < this.table.getRowCount(); i++) {
				if (this.table.getValueAt(i, amplitudeColumn) != null && !this.table.getValueAt(i, amplitudeColumn).toString().equals("")
						&& originObject == amplitudeField) {

					this.table.setValueAt(amp, i, amplitudeColumn);

				}
				else if (this.table.getValueAt(i, unitColumn) != null
						&& !this.table.getValueAt(i, unitColumn).toString().equals("")
						&& originObject == this.excitationTypeCombo) {

					this.table.setValueAt(unitForType(this.excitationTypeCombo.getSelectedItem()),
							i, unitColumn);
				}
			}
		}
		if (!global) {
			this.excitationTypeCombo.addActionListener(this);
			amplitudeField.addActionListener(this);
			this.table.getModel().addTableModelListener(this);
		}
		unitCombo.addActionListener(this);
		rowAmplitudeField.addActionListener(this);

		this.updateUnitLabel();
		this.updateAmplitudeInfo(amp, unitVoltage);
	}


	/**
	 * The voltage amplitude limits {min, max} in millivolts of a device with a DDS of its own
	 * (plate readers, TVIS, EISfe, CSX), or null for the others.
	 */
	private double[] ddsAmplitudeLimits() {
		if (device instanceof OrganoPlateDevice) {
			return new double[] {((OrganoPlateDevice) device).getAccelerometerHandler().getMinAmplitude(),
					((OrganoPlateDevice) device).getAccelerometerHandler().getMaxAmplitude()};
		} else if (device instanceof TvisDevice) {
			return new double[] {((TvisDevice) device).getTransport().getMinAmplitude(), ((TvisDevice) device).getTransport().getMaxAmplitude()};
		} else if (device instanceof AbstractEisfeDevice) {
			return new double[] {((AbstractEisfeDevice) device).getFrequencySweep().getMinAmplitude(),
					((AbstractEisfeDevice) device).getFrequencySweep().getMaxAmplitude()};
		} else if (device instanceof CsxDevice) {
			return new double[] {((CsxDevice) device).getController().getMinAmplitude(), ((CsxDevice) device).getController().getMaxAmplitude()};
		}
		return null;
	}

	/**
	 * Converts amp to milli-units and clamps it to the limits for voltage or current. The defaults
	 * are 1 to 1000 for voltage and 0.001 to 10 for current. DDS limits, or the ADC controller and
	 * AdcInfoReader values, replace them. With a field, an out-of-range value sets a tooltip and,
	 * if correctAmp is set, rewrites the text. tableChanged passes null and uses only the clamped
	 * value. Example: 2.0 V with a maximum of 1000 gives 2000, which is clamped to 1000 and
	 * returned as 1.0.
	 */
	private Object[] validateAmplitude(JTextField tf, boolean unitVoltage, double amp, boolean correctAmp) {

		double ampInMilli = amp * 1000.0;
		double minAmpVoltage = 1;
		double minAmpCurrent = 0.001;
		double maxAmpVoltage = 1000;
		double maxAmpCurrent = 10;
		double[] dds = ddsAmplitudeLimits();
		if (dds != null) {
			minAmpVoltage = dds[0];
			maxAmpVoltage = dds[1];
		} else if (device != null) {
			maxAmpVoltage = device.getAdcController().getFrequency();
			minAmpVoltage = device.getAdcController().getPrecision();

			if (device.getMuxConfig() instanceof AdcInfoReader) {
				maxAmpCurrent = ((AdcInfoReader) device.getMuxConfig()).getMaxCurrent();
				minAmpCurrent = ((AdcInfoReader) device.getMuxConfig()).getMinCurrent();

			} else if (!unitVoltage) {
				System.err.println("checkDDSAmpBox: min/maxAmpCurrent info available? -> please add amp handling!");
			}
		} else {
			System.err.println("no dds info available -> how should be amplitude handled?");
		}

		boolean showToolTip = false;

		// The limits are checked in turn, but a value can exceed only one side of its own unit's
		// range, so at most one message remains as the tooltip.
		if (ampInMilli < minAmpVoltage && unitVoltage) {
			ampInMilli = minAmpVoltage;
			if (tf != null) {
				if (correctAmp) {
					tf.setText("" + ampInMilli / 1000.0);
				}
				tf.setToolTipText("Value is out of range. The value should be greater than "
						+ (minAmpVoltage / 1000.0) + ".");
				showToolTip = true;
			}
		}
		if (ampInMilli < minAmpCurrent && !unitVoltage) {
			ampInMilli = minAmpCurrent;
			if (tf != null) {
				if (correctAmp) {
					tf.setText("" + ampInMilli / 1000.0);
				}
				tf.setToolTipText("Value is out of range. The value should be greater than "
						+ (minAmpCurrent / 1000.0) + ".");
				showToolTip = true;
			}
		}

		if (unitVoltage && ampInMilli > maxAmpVoltage) {
			ampInMilli = maxAmpVoltage;
			if (tf != null) {
				if (correctAmp) {
					tf.setText("" + ampInMilli / 1000.0);
				}
				tf.setToolTipText(
						"Value is out of range. The maximum value is " + (maxAmpVoltage / 1000.0) + ".");
				showToolTip = true;
			}
		}

		if (!unitVoltage && ampInMilli > maxAmpCurrent) {
			ampInMilli = maxAmpCurrent;
			if (tf != null) {
				if (correctAmp) {
					tf.setText("" + ampInMilli / 1000.0);
				}
				tf.setToolTipText("Value is out of range. The maximum value is " + (maxAmpCurrent / 1000.0) + ".");
				showToolTip = true;
			}
		}

		// Returns {whether a tooltip was set, the clamped amplitude in shown units}.
		return new Object[] { showToolTip, ampInMilli / 1000.0 };
	}



	@Override
	public final void actionPerformed(ActionEvent e) {
		// A new row goes right after the selected one. With no selection, row is -1, so it goes to
		// the top.
		if (e.getSource() == addRowButton) {
			int row = table.getSelectedRow();
			((DefaultTableModel) table.getModel()).insertRow(row + 1, new String[] {});
		} else if (e.getSource() == removeRowButton) {
			int row;
			// Removing an inner row keeps the same index selected, so repeated clicks remove the
			// following rows.
			if ((row = table.getSelectedRow()) >= 0 && row != table.getRowCount() - 1) {
				((DefaultTableModel) table.getModel()).removeRow(table.getSelectedRow());
				if (table.getSelectedRow() == -1) {
					table.getSelectionModel().setSelectionInterval(row, row);
				}
			} else if (row == table.getRowCount() - 1) {
				addRow2();
				((DefaultTableModel) table.getModel()).removeRow(table.getSelectedRow());
				// Removing the trailing row comes with a new empty one, so the table always ends
				// with an empty row.
			}

			// This builds an UPDATE event for the affected row (type argument 0). It makes
			// tableChanged re-validate the rows and recompute the time after the removal.
			tableChanged(new TableModelEvent(table.getModel(), row, row, 0, 0));
		} else if (e.getSource() == okButton) {
			// readSettings disposes the dialog only on success. On an error the dialog stays open.
			readSettings(false);
		} else if (e.getSource() == cancelButton) {
			dispose();
		} else if (e.getSource() == nextButton || e.getSource() == backButton) {
			boolean advance = (e.getSource().equals(nextButton));
			int index = tabbedPane.getSelectedIndex();

			if (advance) {
				index++;
			} else {
				index--;
			}
			tabbedPane.setSelectedIndex(index);
			updateNavigationButtons();
		} else if (e.getSource() == table) {
			if (e.getActionCommand().equals("paste")) {
				pasteRows();
			} else if (e.getActionCommand().equals("copy")) {
				copyRows();
			}
		} else if (e.getSource() == excitationTypeCombo || e.getSource() == amplitudeField || e.getSource() == currentRangeCombo || e.getSource() == voltageRangeCombo) {
			// In nonlinear mode every row has its own amplitude, so a current-range change does
			// not re-run the global pass.
			if (e.getSource() == currentRangeCombo && nonlinearCheckbox.getState()) {
				return;
			}
			onInputChanged(e.getSource());

		} else if (e.getActionCommand() == "escape") {
			dispose();
		}
	}



	@Override
	public final void mouseClicked(MouseEvent e) {
		// Double-clicking the trailing row appends another empty row.
		if (e.getSource() == table) {
			if (e.getClickCount() == 2 && table.getSelectedRow() == table.getRowCount() - 1) {
				addRow2();
			}
		}
	}


	@Override
	public final void mouseEntered(MouseEvent e) {
	}


	@Override
	public final void mouseExited(MouseEvent e) {
	}


	@Override
	public final void mousePressed(MouseEvent e) {
	}


	@Override
	public final void mouseReleased(MouseEvent e) {
	}


	/**
	 * Fills the remaining cells of a started row: delay 0, phase sync "DISABLE", the global
	 * amplitude text and the unit for the global type. These writes go through the model while the
	 * listener is attached, so each one triggers a nested tableChanged pass. That pass finds the
	 * cell filled and writes nothing more.
	 */
	private void fillRowDefaults(int row) {
		if (!isRowEmpty(row)) {
			if (table.getColumnCount() > delayColumn && (table.getValueAt(row, delayColumn) == null
					|| table.getValueAt(row, delayColumn).toString().equals(""))) {
				table.setValueAt(0, row, delayColumn);
			}

			if (table.getColumnCount() > phaseSyncColumn && (table.getValueAt(row, phaseSyncColumn) == null
					|| table.getValueAt(row, phaseSyncColumn).toString().equals(""))) {
				table.setValueAt("DISABLE", row, phaseSyncColumn);
			}

			if (table.getColumnCount() > amplitudeColumn && (table.getValueAt(row, amplitudeColumn) == null
					|| table.getValueAt(row, amplitudeColumn).toString().equals(""))) {
				table.setValueAt(amplitudeField.getText(), row, amplitudeColumn);
			}


			if (table.getColumnCount() > unitColumn && (table.getValueAt(row, unitColumn) == null
					|| table.getValueAt(row, unitColumn).toString().equals(""))) {
				table.setValueAt(unitForType(this.excitationTypeCombo.getSelectedItem()),
						row, unitColumn);
			}
		}
	}


	/**
	 * UPDATE events re-validate every row. Each row is clamped and checked and added as a block to
	 * a throwaway setup, whose total time fills the time label, and the trailing empty row is
	 * kept. INSERT and DELETE events only shift the indices in invalidRows. Clamping writes mostly
	 * detach the listener, so they do not start another pass.
	 */
	@Override
	public final void tableChanged(TableModelEvent e) {
		double time = Double.NaN;
		if (e.getType() == TableModelEvent.UPDATE) {

			boolean newRow = true;
			int stepCount = 0;
			MeasurementSetup2 tmpSetup = null;

			double cellConstant = Double.NaN, alpha = Double.NaN;
			try {
				// The temporary setup collects blocks only to add up steps and time. If it cannot
				// be built, for example because the cell constant cannot be parsed, the whole pass
				// is skipped.
				tmpSetup = new MeasurementSetup2(connectedDevice, device, 0,
						channelPanel.getMeasureConfig(), channelPanel.getSecondaryPortIndex(),
						channelPanel.getSelectedChannel(), new int[] { -1 }, new int[] { -1 }, 1,
						(Integer) meanCountSpinner.getValue(), timeIntervalField.getValue());

				if (this.isCellConstantMode()) {
					cellConstant = MathDspUtils.parseSiNumber(cellConstantField.getText());
					alpha = MathDspUtils.parseSiNumber(alphaField.getText());
					tmpSetup.setCellConstant(cellConstant);
					tmpSetup.setAlpha(alpha);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}

			for (int i = 0; i < table.getModel().getRowCount(); i++) {
				try {
					if (!isRowEmpty(i)) {
						fillRowDefaults(i);
						try {
							boolean unitVoltage = true;
							// The amplitude is clamped without a text field. Only a value that
							// actually changed is written back.
							double ampBefore = MathDspUtils.parseSiNumber(table.getValueAt(i, amplitudeColumn).toString());
							double ampAfter;
							if (table.getValueAt(i, unitColumn).toString().equals(currentUnit)) {
								unitVoltage = false;
							}

							ampAfter = (Double) this.validateAmplitude(null, unitVoltage, ampBefore, true)[1];
							if (ampAfter != ampBefore) {
								table.getModel().removeTableModelListener(this);
								table.setValueAt(ampAfter, i, amplitudeColumn);
								table.getModel().addTableModelListener(this);
							}
						} catch (NumberFormatException ex2) {

						} catch (NullPointerException ex) {

						}

						double minFreq = MathDspUtils.parseSiNumber(table.getValueAt(i, 0).toString());
						double maxFreq = MathDspUtils.parseSiNumber(table.getValueAt(i, 1).toString());
						int freqSteps = Integer.parseInt(table.getValueAt(i, 2).toString());
						double precision = MuxRouting.parsePrecision(table.getValueAt(i, 4).toString()).getPrecision();

						// Reversed bounds are swapped: 10k to 1k becomes 1k to 10k.
						if (minFreq > maxFreq) {
							double tmp = minFreq;
							minFreq = maxFreq;
							maxFreq = tmp;
							table.getModel().removeTableModelListener(this);
							table.setValueAt(minFreq, i, 0);
							table.setValueAt(maxFreq, i, 1);
							table.getModel().addTableModelListener(this);
						}

						if (device instanceof Isx3Device2) {
							// A NaN frequency range means the range is unknown. If the link is
							// ready the device is asked for it. If the range is still NaN right
							// after that, it is set to -1, which the checks below treat as no
							// limit.
							if (Float.isNaN(((Isx3Device2) device).getFrequencyRangeMin())) {
								if (controller.getCommLink().isReady()) {
									controller.getCommLink().sendCommand(Isx3Device2.getFrequencyRangeCommand());
								}
								if (Float.isNaN(((Isx3Device2) device).getFrequencyRangeMin())) {
									((Isx3Device2) device).resetFrequencyRangeMin(-1.0f);
									((Isx3Device2) device).resetFrequencyRangeMax(-1.0f);
								}
							}

							// A start frequency of 0 is exempt from the device range. These writes
							// keep the listener attached, so they start a nested pass.
							if (((Isx3Device2) device).getFrequencyRangeMin() != -1
									&& minFreq != 0
									&& minFreq < ((Isx3Device2) device).getFrequencyRangeMin()) {

								table.setValueAt(((Isx3Device2) device).getFrequencyRangeMin(), i, 0);
							}

							if (((Isx3Device2) device).getFrequencyRangeMax() != -1
									&& minFreq != 0
									&& maxFreq > ((Isx3Device2) device).getFrequencyRangeMax()) {
								table.setValueAt(((Isx3Device2) device).getFrequencyRangeMax(), i, 1);
							}
						}

						// With a floor of 0.1, a start of 0.05 becomes 0.1, while 0 stays 0.
						if (minFreq < minFrequency && minFreq != 0) {
							minFreq = minFrequency;
							table.getModel().removeTableModelListener(this);
							table.setValueAt(minFreq, i, 0);
							table.getModel().addTableModelListener(this);
						}

						// A start above 1e8 collapses the block to exactly 1e8 at both ends, and a
						// stop below the floor collapses it to the floor.
						if (minFreq > maxFrequency) {
							minFreq = maxFrequency;
							table.getModel().removeTableModelListener(this);
							table.setValueAt(minFreq, i, 0);
							maxFreq = maxFrequency;
							table.setValueAt(maxFreq, i, 1);
							table.getModel().addTableModelListener(this);
						}

						if (maxFreq > maxFrequency) {
							maxFreq = maxFrequency;
							table.getModel().removeTableModelListener(this);
							table.setValueAt(maxFreq, i, 1);
							table.getModel().addTableModelListener(this);
						}

						if (maxFreq < minFrequency && maxFreq != 0) {
							minFreq = minFrequency;
							table.getModel().removeTableModelListener(this);
							table.setValueAt(minFreq, i, 0);
							maxFreq = minFrequency;
							table.setValueAt(maxFreq, i, 1);
							table.getModel().addTableModelListener(this);
						}

						// Negative step counts and precisions are made positive instead of being
						// rejected.
						if (freqSteps < 0) {
							table.getModel().removeTableModelListener(this);
							freqSteps = -freqSteps;
							table.setValueAt(freqSteps, i, 2);
							table.getModel().addTableModelListener(this);
						}

						if (precision < 0) {
							table.getModel().removeTableModelListener(this);
							precision = -precision;
							table.setValueAt(precision, i, 4);
							table.getModel().addTableModelListener(this);
						}

						if (!Double.isNaN(cellConstant) && cellConstant < 0) {
							cellConstant = -cellConstant;
							cellConstantField.setText(MathDspUtils.formatSiPrefix(cellConstant));
						}

						if (!Double.isNaN(alpha) && alpha < 0) {
							alpha = -alpha;
							alphaField.setText(MathDspUtils.formatSiPrefix(alpha));
						}

						// The row is first treated as valid. Any exception below puts it back into
						// invalidRows.
						invalidRows.remove(Integer.valueOf(i));
						int linlog = 0;
						// Scale and phase sync must match their exact strings. Anything else
						// throws and marks the row invalid.
						if (!table.getValueAt(i, 3).equals("LINEAR") && !table.getValueAt(i, 3).equals("LOG")) {
							throw new NumberFormatException();
						}
						if (!table.getValueAt(i, 8).equals("ENABLE") && !table.getValueAt(i, 8).equals("DISABLE")) {
							throw new NumberFormatException();
						}
						if (table.getValueAt(i, 3).equals("LINEAR")) {
							linlog = 0;
						} else if (table.getValueAt(i, 3).equals("LOG")) {
							linlog = 1;
						} else {
							linlog = 2;
						}
						// The delay is in microseconds and is clamped to 0 through 1.8e8, which is
						// 180 s.
						double pointDelay = Double.parseDouble(table.getValueAt(i, 7).toString());

						if (pointDelay < 0) {
							table.getModel().removeTableModelListener(this);
							pointDelay = 0;
							table.setValueAt(pointDelay, i, 7);
							table.getModel().addTableModelListener(this);
						}

						if (pointDelay > 1.8e8) {
							table.getModel().removeTableModelListener(this);
							pointDelay = 1.8e8;
							table.setValueAt(pointDelay, i, 7);
							table.getModel().addTableModelListener(this);
						}

						// Phase sync is allowed only when computeCode(minFreq) reaches 100000,
						// except on plate devices. Otherwise the edit is stopped, an error is
						// shown and the cell is reset to "DISABLE".
						if (table.getValueAt(i, 8).equals("ENABLE")
								&& device.getAdcController().computeCode(minFreq) < 100000
								&& !(device instanceof OrganoPlateDevice)) {

							table.getModel().removeTableModelListener(this);
							table.getCellEditor(i, 8).stopCellEditing();

							JOptionPane.showMessageDialog(this,
									"A phase-synchronous switch between two frequencies is only allowed for frequencies >= "
											+ 100000.06
											+ "Hz.",
									"Option is not allowed", JOptionPane.ERROR_MESSAGE);

							table.setValueAt("DISABLE", i, 8);
							table.getModel().addTableModelListener(this);
						}

						// stepCount is the running total of earlier valid rows. With a maximum of
						// 1000 and 800 steps before, a row of 300 is cut to 200, and every later
						// row except the trailing one gets "0" steps.
						if (stepCount + freqSteps > device.getMaxFrequencyCount()) {
							JOptionPane.showMessageDialog(this,
									"Too many frequencies.\n Maximum frequency count "
											+ device.getMaxFrequencyCount(),
									"Too many frequencies", JOptionPane.ERROR_MESSAGE);

							table.getModel().removeTableModelListener(this);

							table.setValueAt(device.getMaxFrequencyCount() - stepCount, i, 2);
							freqSteps = Integer.parseInt(table.getValueAt(i, 2).toString());
							for (int j = i + 1; j < table.getRowCount() - 1; j++) {
								table.setValueAt("0", j, 2);
							}
							table.getModel().addTableModelListener(this);

							table.getModel().setValueAt(table.getValueAt(0, 0), 0, 0);
							table.repaint();
						}

						double synSwitch = 0.0;

						if (table.getColumnCount() >= phaseSyncColumn && table.getValueAt(i, phaseSyncColumn).toString() == "ENABLE") {
							synSwitch = 1.0;
						} else {
							synSwitch = 0.0;
						}

						// The block is added with a fixed amplitude and PLL factor. Only its
						// validity and timing are used. A rejected block marks the row red and
						// adds no steps to the total.
						if (!tmpSetup.addBlock(minFreq, maxFreq, freqSteps, linlog, precision, 100.0, 20, 0,
								pointDelay / 1000000, synSwitch)) {
							invalidRows.add(i);
						} else {
							stepCount = stepCount + freqSteps;
						}
					}
				} catch (NumberFormatException e1) {
					// The trailing row may be half-typed, so errors there are not marked red. They
					// only stop a new row from being appended.
					if (!invalidRows.contains(i) && i != table.getRowCount() - 1) {
						invalidRows.addElement(i);
					}
					if (i == table.getRowCount() - 1) {
						newRow = false;
					}
				} catch (NullPointerException e1) {
					if (!invalidRows.contains(i) && i != table.getRowCount() - 1) {
						invalidRows.addElement(i);
					}
					if (i == table.getRowCount() - 1) {
						newRow = false;
					}
				} catch (StringIndexOutOfBoundsException ex3) {

				}
			}

			int count = -1;
			try {
				count = (Integer) meanCountSpinner.getValue();
			} catch (NumberFormatException e1) {
			}

			// With an EIS panel on an EISfe device, the time shown is the mean count times the
			// absolute total time. Otherwise it is the total time alone.
			if (device instanceof AbstractEisfeDevice && count != -1 && channelPanel != null
					&& channelPanel.getEisPanel() != null) {
				double spectrumTime = count * Math.abs(tmpSetup.getTotalTime());
				channelPanel.getEisPanel();
				time = spectrumTime;
			} else {
				time = tmpSetup.getTotalTime();
			}
			timeValueLabel.setText(MathDspUtils.formatDuration(time, 3));

			// An edit to the trailing row that parsed without error appends a new empty entry row.
			if (e.getFirstRow() == table.getRowCount() - 1 && !invalidRows.contains(table.getRowCount() - 1)
					&& newRow) {
				addRow2();
			}

		} else if (e.getType() == TableModelEvent.INSERT) {
			// Insertions move later invalid rows down: invalid {2,5} with a row inserted at 3
			// becomes {2,6}.
			for (int i = 0; i < invalidRows.size(); i++) {
				if (invalidRows.get(i) >= e.getFirstRow()) {
					invalidRows.set(i, invalidRows.get(i) + 1);
				}
			}
			refreshFirstRow();
		} else if (e.getType() == TableModelEvent.DELETE) {
			// The deleted row's own entry is dropped and later entries move up by one.
			invalidRows.remove(new Integer(e.getFirstRow()));
			for (int i = 0; i < invalidRows.size(); i++) {
				if (invalidRows.get(i) >= e.getFirstRow()) {
					invalidRows.set(i, invalidRows.get(i) - 1);
				}
			}
			refreshFirstRow();

		}

		table.repaint();
	}


	/**
	 * A simple view is possible when each of columns 5 onward holds at most one distinct non-empty
	 * value across all rows. For example, amplitudes 0.25, 0.25 and empty are simple, while 0.25
	 * and 0.5 are not. The result also sets both mode checkboxes and updates the column
	 * visibility.
	 */
	private boolean isSimpleViewPossible() {
		boolean simpleView = true;
		check_columns: for (int col = 5; col < this.table.getColumnCount(); col++) {
			String value = null;

			if (!simpleView) {
				break;
			}

			for (int row = 0; row < this.table.getRowCount(); row++) {

				if (value == null && this.table.getValueAt(row, col) != null
						&& !this.table.getValueAt(row, col).toString().equals("")) {
					value = this.table.getValueAt(row, col).toString();
				}

				else if (value != null && this.table.getValueAt(row, col) != null
						&& !this.table.getValueAt(row, col).toString().equals("")
						&& !this.table.getValueAt(row, col).toString().equals(value)) {
					simpleView = false;
					break check_columns;
				}
			}
		}

		this.nonlinearCheckbox.setState(!simpleView);
		this.settlingCheckbox.setState(!simpleView);
		this.updateColumnVisibility();

		return simpleView;
	}

	/**
	 * Columns are hidden by forcing their width to 0 and shown again with their saved width, which
	 * fixes min, max and preferred width to the same value. Only one branch runs per call:
	 * restoring the settling columns takes precedence over the amplitude columns, and only when
	 * hiding does the method hide every column whose checkbox is off.
	 */
	private void updateColumnVisibility() {
		if (settlingCheckbox.getState() && table.getColumnModel().getColumn(phaseSyncColumn).getWidth() == 0) {
			if (table.getColumnCount() > phaseSyncColumn) {
				table.getColumnModel().getColumn(phaseSyncColumn).setMinWidth(phaseSyncColumnWidth);
				table.getColumnModel().getColumn(phaseSyncColumn).setMaxWidth(phaseSyncColumnWidth);
				table.getColumnModel().getColumn(phaseSyncColumn).setPreferredWidth(phaseSyncColumnWidth);
			}

			if (table.getColumnCount() > delayColumn) {
				table.getColumnModel().getColumn(delayColumn).setMinWidth(delayColumnWidth);
				table.getColumnModel().getColumn(delayColumn).setMaxWidth(delayColumnWidth);
				table.getColumnModel().getColumn(delayColumn).setPreferredWidth(delayColumnWidth);
			}

		} else if (nonlinearCheckbox.getState() && table.getColumnModel().getColumn(amplitudeColumn).getWidth() == 0) {
			if (table.getColumnCount() > amplitudeColumn) {
				table.getColumnModel().getColumn(amplitudeColumn).setMinWidth(amplitudeColumnWidth);
				table.getColumnModel().getColumn(amplitudeColumn).setMaxWidth(amplitudeColumnWidth);
				table.getColumnModel().getColumn(amplitudeColumn).setPreferredWidth(amplitudeColumnWidth);
			}

			if (table.getColumnCount() > unitColumn) {
				table.getColumnModel().getColumn(unitColumn).setMinWidth(unitColumnWidth);
				table.getColumnModel().getColumn(unitColumn).setMaxWidth(unitColumnWidth);
				table.getColumnModel().getColumn(unitColumn).setPreferredWidth(unitColumnWidth);
			}

		} else {
			// remember the original widths before hiding columns for the first time
			if (amplitudeColumnWidth == -1) {
				if (table.getColumnCount() > phaseSyncColumn) {
					phaseSyncColumnWidth = table.getColumnModel().getColumn(phaseSyncColumn).getWidth();
				}
				if (table.getColumnCount() > delayColumn) {
					delayColumnWidth = table.getColumnModel().getColumn(delayColumn).getWidth();
				}
				if (table.getColumnCount() > amplitudeColumn) {
					amplitudeColumnWidth = table.getColumnModel().getColumn(amplitudeColumn).getWidth();
				}
				if (table.getColumnCount() > unitColumn) {
					unitColumnWidth = table.getColumnModel().getColumn(unitColumn).getWidth();
				}
			}
			if (table.getColumnCount() > phaseSyncColumn && !settlingCheckbox.getState()) {
				table.getColumnModel().getColumn(phaseSyncColumn).setMinWidth(0);
				table.getColumnModel().getColumn(phaseSyncColumn).setMaxWidth(0);
				table.getColumnModel().getColumn(phaseSyncColumn).setPreferredWidth(0);
			}

			if (table.getColumnCount() > delayColumn && !settlingCheckbox.getState()) {
				table.getColumnModel().getColumn(delayColumn).setMinWidth(0);
				table.getColumnModel().getColumn(delayColumn).setMaxWidth(0);
				table.getColumnModel().getColumn(delayColumn).setPreferredWidth(0);
			}
			if (table.getColumnCount() > amplitudeColumn && !nonlinearCheckbox.getState()) {
				table.getColumnModel().getColumn(amplitudeColumn).setMinWidth(0);
				table.getColumnModel().getColumn(amplitudeColumn).setMaxWidth(0);
				table.getColumnModel().getColumn(amplitudeColumn).setPreferredWidth(0);
			}

			if (table.getColumnCount() > unitColumn && !nonlinearCheckbox.getState()) {
				table.getColumnModel().getColumn(unitColumn).setMinWidth(0);
				table.getColumnModel().getColumn(unitColumn).setMaxWidth(0);
				table.getColumnModel().getColumn(unitColumn).setPreferredWidth(0);
			}
		}
	}


	// measure mode 4 uses cell constant and temperature coefficient
	private boolean isCellConstantMode() {
		if (measureMode == 4) {
			return true;
		} else {
			return false;
		}
	}

}
