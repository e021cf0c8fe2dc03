/*
 * Modal Swing dialog that edits a potentiostat/galvanostat setup. It holds an impedance-sweep
 * table, three phase tables (pre-treatment, treatment, post-treatment), a channel selection and a
 * row of hardware-dependent measurement combo boxes. The constructor works out the device and its
 * firmware version, buildUi creates every component with an empty placeholder row at the bottom of
 * each table, loadSettings copies an existing PgStatSetup in, and the modal setVisible blocks
 * until the dialog is disposed. Every table edit reaches tableChanged, which fills dependent
 * cells, appends a new placeholder row when the last row is edited, and reruns validateSettings,
 * whose lists of faulty rows the cell renderers paint red. The OK handler commits open editors,
 * writes all rows back into the setup and closes; getPgStatData then hands the result to the
 * caller.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import de.dalrero.javagui.gui.fx.ChGroupPane;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.CompositeDevice;
import de.dalrero.mathdsp.hardware.CurrentRangeDevice;
import de.dalrero.mathdsp.hardware.Device10V;
import de.dalrero.mathdsp.hardware.Device5V;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.ExtendedChannelDevice;
import de.dalrero.mathdsp.hardware.ExtendedFrontEnd;
import de.dalrero.mathdsp.hardware.HighCurrentDevice;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.LowCurrentDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.PolyPotDevice;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.hardware.VoltammetryDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

/**
 * Dialog for the PG-Stat phase settings.
 */
public final class PgStatSettingsDialog extends JDialog implements ActionListener, TableModelListener {

	/**
	 * One scroll pane per phase table, with the same index as phaseTables; toggleColumnView
	 * switches each pane's preferred width between adjustableWidth for the simple view and
	 * activeRow for the full view.
	 */
	private JScrollPane[] scrollPanes = new JScrollPane[3];

   /**
    * Model columns treated as detail columns: buildUi leaves their widths out of adjustableWidth,
    * and moveCellSelection skips them while the detail view is hidden. toggleColumnView collapses
    * 7, 8, 9, 12 and 13; column 16 is listed here but is not collapsed.
    */
   private int[] detailColumns = {7, 8, 9, 12, 13, 16};



	/**
	 * Values written automatically into phase-table cells, keyed by {phase, row, column}. Arrays
	 * compare by identity as map keys, so storeCellValue finds an existing key by scanning the
	 * entries. updateChangedHighlight compares each recorded value with the cell's current
	 * content.
	 */
	private HashMap<int[], Object> cache = new HashMap<int[], Object>();


	/**
	 * Width of the scroll panes in the simple view.
	 */
	private int adjustableWidth = 0;


	/**
	 * Width of the scroll panes in the advanced view.
	 */
	private int activeRow = 0;

	/**
	 * Saved preferred width of column 7, restored when the detail view is shown again; -1 means
	 * nothing has been saved yet, which makes toggleColumnView read all five widths from the first
	 * table on its first collapse.
	 */
	private int column7Width = -1;

   /**
    * Saved preferred width of column 8, restored by toggleColumnView; -1 until the first collapse.
    */
   private int selectedRow = -1;

	/**
	 * Saved preferred width of column 9, restored by toggleColumnView; -1 until the first
	 * collapse.
	 */
	private int selectedColumn = -1;


	/**
	 * Width of column 12 in the view mode.
	 */
	private int selectedStep = -1;


	/**
	 * Width of column 13 in the view mode.
	 */
	private int column13Width = -1;

	/**
	 * Expand-button text while the detail columns are collapsed; toggleColumnView swaps it with
	 * collapseLabel.
	 */
	private String advanceLabel = ">>";

	/**
	 * Expand-button text while the detail columns are shown.
	 */
	private String collapseLabel = "<<";

	/**
	 * Tooltip of the expand buttons while the detail columns are collapsed.
	 */
	private String advancedViewText = "advanced view";

	/**
	 * Tooltip of the expand buttons while the detail columns are shown.
	 */
	private String simpleTooltip = "simple view";

	/**
	 * Supplies the owner window, the connection handler read for firmware data, the developerMode
	 * flag that loosens several validation limits, and the device view whose current selection
	 * isCellEditable consults.
	 */
	private MainController controller;


	/**
	 * Current device.
	 */
	Device device;


	/**
	 * Button to confirm the dialog.
	 */
	private JButton okButton;


	/**
	 * Button to close the dialog without applying new settings.
	 */
	private JButton cancelButton;


	/**
	 * Button to add another channel to the channel settings table.
	 */
	private JButton addMainRowButton;

	/**
	 * The '+' button of each phase table, indexed like phaseTables; all share the action command
	 * addRow, and addRowForButton finds the table by comparing the event source with each entry.
	 */
	private JButton[] phaseButtons;

	/**
	 * The '-' button of each phase table; updateButtonState disables it while its table holds only
	 * the placeholder row.
	 */
	private JButton[] groupButtons;


	/**
	 * Toggle buttons to switch between advanced and simple view.
	 */
	private JButton[] expandButtons;

	/**
	 * The '-' button of the impedance table; disabled while that table holds a single row.
	 */
	private JButton clearButton;

	/**
	 * Impedance sweep rows: id, min and max frequency with units, steps, scale, precision,
	 * amplitude and pulse delay with unit. An empty placeholder row is kept at the bottom.
	 */
	private JTable impedanceTable;

	/**
	 * Shows the estimated spectrum time for the id of the selected impedance row; the impedance
	 * renderer updates it while painting.
	 */
	private JLabel impSpectrumLengthLabel;

	private JTable groupTable;

	private JTable pgStatTableSecond;

	private JTable pgStatTableThird;


	/**
	 * Table for the phase configuration.
	 */
	private JTable[] phaseTables;

	private JSpinner executionsSpinnerFirst;

	private JSpinner executionsSpinnerSecond;

	private JSpinner executionsSpinnerThird;

	/**
	 * Execution count of each phase, 0 to 128. validateSettings multiplies each table's row count
	 * by it, and the OK handler stores it as the phase repeat.
	 */
	private JSpinner[] executionSpinners;

	/**
	 * The 'select / deselect all' button; it is created only in the check-box branch of buildUi,
	 * so it stays null when the FX channel pane is used.
	 */
	private JButton runButton;

	/**
	 * Channel selection, one box per channel; box i stands for bit i of the channel mask that the
	 * OK handler writes and loadSettings reads back.
	 */
	private JCheckBox[] channelCheckBoxes;

	/**
	 * Hosts the JavaFX channel group pane for polypot or secondary-work devices; null for other
	 * devices.
	 */
	JFXPanel fxPanel;

	/**
	 * Source of the active channel mask and the master/slave allocation for polypot or
	 * secondary-work devices; validateSettings checks nothing while both this and
	 * channelCheckBoxes are null.
	 */
	ChGroupPane chGroupPane = null;


  /** Model containing allowed values for measurement mode. */
  private DefaultComboBoxModel<Integer> modeModel;

	/**
	 * Electrode config choice, built only when electrodeConfigValues is non-empty; also the
	 * fallback for an empty column 16 when the OK handler runs in extended mode.
	 */
	private JComboBox<Integer> firstCombo;

	/**
	 * Control amplifier bandwidth choice; null when bandwidthValues is empty.
	 */
	private JComboBox<Integer> secondCombo;

	/**
	 * Current measurement bandwidth choice; null when currentBandwidthValues is empty.
	 */
	private JComboBox<Integer> thirdCombo;

	/**
	 * Control amplifier integrator choice; null when fourthValues is empty.
	 */
	private JComboBox<Integer> fourthCombo;

	/**
	 * Control amplifier transient stabilizer choice; null when fifthValues is empty.
	 */
	private JComboBox<Integer> fifthCombo;

	/**
	 * Voltage range choice; null when integerValues6 is empty.
	 */
	private JComboBox<Integer> sixthCombo;


	/**
	 * Setting mode choice; null when integerValues7 is null or empty.
	 */
	private JComboBox<Integer> seventhCombo;



	/**
	 * The 'CellOn After Finish' choice; the OK handler stores true as 1 and false as 0, and
	 * loadSettings maps a stored 1 back to true.
	 */
	private JComboBox<Boolean> boolCombo;

	/**
	 * Continuous sampling choice, stored as 1 or 0 in the same way.
	 */
	private JComboBox<Boolean> boolCombo2;


  /*
   * Possible values, depending on hardware
   */
  /** Possible values for electrode config. */
  private Integer[] electrodeConfigValues = new Integer[0];

  /** Possible values for control amplifier bandwidth. */
  private Integer[] bandwidthValues = new Integer[0];

  /** Possible values for current measurement bandwidth. */
  private Integer[] currentBandwidthValues = new Integer[0];

  /** Possible values for control amplifier integrator. */
  private Integer[] fourthValues = new Integer[0];

  /** Possible values for control amplifier transient stabilizer. */
  private Integer[] fifthValues = new Integer[0];

  /** Possible values for voltage range. */
  private Integer[] integerValues6 = new Integer[0];

  /** Possible values for setting mode. */
  private Integer[] integerValues7;

  /** Possible values for "CellOn After Finish". */
  private Boolean[] boolValues;

  /** Possible values for continuous sampling. */
  private Boolean[] boolValues2;


  /** Unit editors of the set value column, one per row of each phase table. */
  private Map<JTable, Vector<JComboBox<String>>> comboRows;

  /** Unit editors of the termination value column, one per row of each phase table. */
  private Map<JTable, Vector<JComboBox<String>>> comboRows2;

  /** Unit editors of the current limit column, one per row of each phase table. */
  private Map<JTable, Vector<JComboBox<String>>> comboBoxes;

	/**
	 * Setup being edited. When the dialog was opened without one it stays null until OK, so
	 * getPgStatData returns null after cancel in that case.
	 */
	PgStatSetup settings = null;

	/**
	 * Entries are picked by index: [0] mV for values below 1 V, [1] V otherwise; tableChanged
	 * takes the last entry as the default unit.
	 */
	private String[] voltageUnits = {"mV", "V"};

	/**
	 * Picked by index from small to large: loadSettings, setCompliance and the compliance defaults
	 * map values below 1 mA to [0], below 1 A to [1] and the rest to [2].
	 */
	private String[] currentUnits = {"µA", "mA", "A"};

	/**
	 * Time units; the data interval check in tableChanged compares a unit cell with [1] and [2] by
	 * reference, so the cell has to hold these array entries, which the combo editors built from
	 * this array supply. 'min' is turned into 'm' before parseDuration.
	 */
	private String[] timeUnits = {"s", "min", "h"};

	/**
	 * loadSettings picks [0] below 1 Hz, [2] above 1 kHz, [3] from 1 MHz and [1] otherwise; 'Hz'
	 * is stripped before parsing, so only the prefix letter stays attached to the number.
	 */
	private String[] frequencyUnits = {"mHz", "Hz", "kHz", "MHz"};

	/**
	 * Section titles, indexed like phaseTables.
	 */
	private String[] phaseLabels = {"Pre-Treatment", "Treament", "Post-Treament"};

	/**
	 * Editor of the function column (column 2) with codes 0 Off, 1 Constant, 2 Cyclic, 3 DPP, 4
	 * SWV; buildUi replaces these default choices for a PGStatDevice.
	 */
	private JComboBox<Integer> modeCombo = new JComboBox<Integer>(new Integer[]{1, 2});

  /**
   * Rows highlighted in red, one vector per phase table.
   */
  private Vector<Integer>[] highlightedRowsPerTable;

	/**
	 * Impedance rows the renderer paints red, or gold when selected; refilled by validateSettings.
	 */
	private Vector<Integer> impErrorRows;

	/**
	 * Turned red by validateSettings when no channel is selected.
	 */
	private JLabel channelSettingsLabel;

	/**
	 * Grey hint shown only beside the FX channel pane.
	 */
	private JLabel channelHintLabel;



	/**
	 * Firmware project of the connected handler; stays 0 for a composite handler or without a
	 * connection, so every type-21 rule is skipped then.
	 */
	int deviceType = 0;

	/**
	 * Holds the ARM firmware version used in every version check below; stays 20 when no firmware
	 * is read.
	 */
	int defaultFieldColumns = 20;

	/**
	 * ARM firmware build; only consulted when the firmware version is exactly 41.
	 */
	private int deviceVariant = 1;

	/**
	 * True adds the ElectrodeConfig column (16) to the phase tables and passes it on to
	 * addPgStatBlock; the constructor turns it off for old type-21 firmware.
	 */
	private boolean extendedMode = true;


	/**
	 * Opens the dialog for a new setup of the given device; settings stay null until OK.
	 */
	public PgStatSettingsDialog(MainController controller, Device subDevice) {
		this(controller, subDevice, null);
	}


	/**
	 * Opens the dialog on an existing setup; the device is taken from the setup.
	 */
	public PgStatSettingsDialog(MainController controller, PgStatSetup setup) {
		this(controller, null, setup);
	}


	/**
	 * Works out the device and firmware, builds and fills the dialog, validates it and shows it
	 * modally; the constructor returns only after the dialog has been disposed.
	 */
	public PgStatSettingsDialog(MainController controller, Device subDevice, PgStatSetup setup) {
		super(controller.getMainWindow(), "Setup Configuration");
		this.controller = controller;
		// The device of an existing setup takes precedence over subDevice.
		if (setup != null) {
			settings = setup;
			device = setup.getDevice();
		} else {
			device = subDevice;
		}
		// A PGStatDevice with a front end is replaced by that front end, so every instanceof check
		// in the dialog sees the front-end class.
		if (device instanceof PGStatDevice && ((PGStatDevice) device).getFrontend() != null) {
			device = ((PGStatDevice) device).getFrontend();
		}
		// Without a connection or handler, deviceType, defaultFieldColumns and deviceVariant keep
		// their defaults 0, 20 and 1.
		if (controller.getConnection() != null && controller.getConnection().getHandler() != null) {
			// A composite device reports the version of the given sub device instead of its own
			if (controller.getConnection().getHandler() instanceof CompositeDevice && subDevice != null
					&& subDevice.getFirmwareInfo().getArmFirmware() != -1) {
				// In this branch deviceType stays 0, so the type-21 rules do not apply to a
				// composite handler.
				defaultFieldColumns = subDevice.getFirmwareInfo().getArmFirmware();
				deviceVariant = subDevice.getFirmwareInfo().getArmBuild();
			} else if (!(controller.getConnection().getHandler() instanceof CompositeDevice)
					&& controller.getConnection().getHandler().getFirmwareInfo().getArmFirmware() != -1) {
				// Only a PGStatDevice reports its version here; an Epcos reports none.
				deviceType = ((PGStatDevice) controller.getConnection().getHandler()).getFirmwareProject();
				defaultFieldColumns = controller.getConnection().getHandler().getFirmwareInfo().getArmFirmware();
				deviceVariant = controller.getConnection().getHandler().getFirmwareInfo().getArmBuild();
			}
		}
		// Extended mode is not available on device type 21 up to version 41.18
		if (deviceType == 21 && (defaultFieldColumns < 41 || defaultFieldColumns == 41 && deviceVariant <= 18)) {
			// Example: type 21 with firmware 40, or 41 build 18, turns extended mode off; 41 build
			// 19 or 42 keeps it on.
			extendedMode = false;
		}
		if (subDevice instanceof PGStatDevice && (((PGStatDevice) subDevice).isStreaming()
				|| ((PGStatDevice) subDevice).isCalStreaming())) {
			// DdsControl has no public clone(); the copy was never used, so only the settings are read.
			((PGStatDevice) subDevice).getSettings();
		}
		// Escape anywhere in the window sends the command 'escape' to actionPerformed, which
		// disposes the dialog without touching the setup.
		KeyStroke esc = KeyStroke.getKeyStroke("ESCAPE");
		getRootPane().registerKeyboardAction(this, "escape", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Must run before loadSettings, which writes into the tables and combo boxes created here.
		buildUi();
		if (setup != null) {
			// loadSettings ends with its own validation pass.
			loadSettings();
		}
		// Marks invalid rows red without opening a message dialog.
		validateSettings(false);
		// Compares cells with the recorded automatic values and colours the expand buttons.
		updateChangedHighlight();
		setLocationRelativeTo(getOwner());
		// With modality set before setVisible, setVisible blocks until dispose; the caller then
		// reads getPgStatData.
		setModal(true);
		setVisible(true);
	}


  /**
   * Builds all components of the dialog (impedance table, the three phase tables, channel
   * selection, measurement settings and buttons) and lays them out.
   */
  private void buildUi()
  {
    /*
     * available modes
     */
    if (device instanceof PGStatDevice)
    {
      // Function types offered in column 2, chosen from device type, firmware version and device
      // class; the branches are tried in order and the first match wins.
      Integer[] typeOptions;

      // derive the display type from the hardware
      if (deviceType == 21)
      {
        // Example: type 21, firmware 21 and a plain device give {1, 2, 3}; firmware 32 on a
        // Device5V matches the second branch before the third and gives {1, 2}; firmware 25 with a
        // HighCurrentDevice outside developer mode gives {1, 2, 4}.
        if (defaultFieldColumns == 21
            && (!(device instanceof HighCurrentDevice)
                && !(device instanceof LowCurrentDevice) || controller.developerMode))
          typeOptions = new Integer[] { 1, 2, 3 };
        else if (defaultFieldColumns == 21
            && (device instanceof HighCurrentDevice || device instanceof LowCurrentDevice)
            || (defaultFieldColumns > 31
                && (device instanceof Device5V || device instanceof ExtendedChannelDevice)))
          typeOptions = new Integer[] { 1, 2 };
        else if (defaultFieldColumns > 21
            && (!(device instanceof HighCurrentDevice)
                && !(device instanceof LowCurrentDevice) || controller.developerMode))
          typeOptions = new Integer[] { 1, 2, 3, 4 };
        else if (defaultFieldColumns > 21
            && (device instanceof HighCurrentDevice || device instanceof LowCurrentDevice))
          typeOptions = new Integer[] { 1, 2, 4 };
        else if (defaultFieldColumns > 21
            && (device instanceof SpgStatBase || device instanceof AdvancedFrontEnd))
          typeOptions = new Integer[] { 1, 2, 3, 4 };
        else
          typeOptions = new Integer[] { 1, 2 };
      }
      else
      {
        // Devices of any type other than 21 are offered all four function types.
        typeOptions = new Integer[] { 1, 2, 3, 4 };
      }
      // Replaces the default choices of the field; applyModeRenderer later installs this box as
      // the column-2 editor.
      modeCombo = new JComboBox<>(typeOptions);
    }

    JPanel buttonPanel = new JPanel();
    okButton = new JButton("ok");
    okButton.addActionListener(this);
    cancelButton = new JButton("cancel");
    cancelButton.addActionListener(this);

    // add / remove row buttons of the phase tables
    phaseButtons = new JButton[3];
    // All '+' buttons share the command addRow; the source button decides which table gets the
    // row.
    for (int i = 0; i < phaseButtons.length; i++)
    {
      phaseButtons[i] = new JButton("+");
      phaseButtons[i].setPreferredSize(new Dimension(48, 20));
      phaseButtons[i].addActionListener(this);
      phaseButtons[i].setActionCommand("addRow");
    }

    // The '-' buttons carry the command removeRow; removeRowForButton maps the source back to its
    // table.
    groupButtons = new JButton[3];
    for (int i = 0; i < groupButtons.length; i++)
    {
      groupButtons[i] = new JButton("-");
      groupButtons[i].addActionListener(this);
      groupButtons[i].setPreferredSize(new Dimension(48, 20));
      groupButtons[i].setActionCommand("removeRow");
    }

    // toggle advanced / simple view of the phase tables
    expandButtons = new JButton[3];
    // Each expand button toggles every phase table at once through toggleColumnView.
    for (int i = 0; i < expandButtons.length; i++)
    {
      expandButtons[i] = new JButton(advanceLabel);
      expandButtons[i].addActionListener(this);
      expandButtons[i].setPreferredSize(new Dimension(48, 20));
      expandButtons[i].setActionCommand("advancedSimpleView");
    }

    // Inserts an impedance row after the selected one.
    addMainRowButton = new JButton("+");
    addMainRowButton.setPreferredSize(new Dimension(48, 20));
    addMainRowButton.addActionListener(this);

    // Removes the selected impedance row.
    clearButton = new JButton("-");
    clearButton.addActionListener(this);
    clearButton.setPreferredSize(new Dimension(48, 20));

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    /*
     * Schritt1: Impedanz Renderer deklarieren
     */
    DefaultTableCellRenderer impdanceRenderer = new DefaultTableCellRenderer()
    {
      // Paints impedance cells: error rows red, selected rows lime or gold, the codes of columns 6
      // and 10 as words, and it refreshes the spectrum-length label for the id of the selected
      // row.
      @Override
      public final Component getTableCellRendererComponent(final JTable table, final Object value,
          final boolean isSelected, final boolean hasFocus, final int row, final int column)
      {
        JLabel label = (JLabel) super.getTableCellRendererComponent(
            table, value, isSelected, hasFocus, row, column);

        // Numeric columns are right-aligned.
        if (column == 0 || column == 2 || column == 4 || column == 6 || column == 7)
          label.setHorizontalAlignment(JLabel.RIGHT);

        // Unselected rows are red when listed in impErrorRows and white otherwise; selected rows
        // are gold when listed and lime otherwise.
        if (!isSelected)
        {
          if (impErrorRows.contains(new Integer(row))) label.setBackground(Color.RED);
          else
            label.setBackground(Color.WHITE);
        }
        else
        {
          if (impErrorRows.contains(new Integer(row))) label.setBackground(PlotData.goldColor());
          else
            label.setBackground(PlotData.limeColor());
        }

        // Painting the id cell of a selected row recomputes the spectrum length, so the label
        // follows both the selection and edits on each repaint.
        if (column == 0 && isSelected)
        {
          double stepCount = 0, specTime = 0;
          try
          {
            // An unparsable id leaves both totals at 0, so the label shows '---'.
            int id = Integer.parseInt(table.getValueAt(row, 0).toString());
            double[] tmp = PgStatSettingsDialog.this.computeTotals(id);
            specTime += tmp[0];
            stepCount += tmp[1];
          }
          catch (Exception e)
          {
          }
          // Only a positive step count yields a duration; an id without a complete matching row
          // shows '---'.
          if (stepCount > 0) impSpectrumLengthLabel.setText(MathDspUtils.formatDuration(
              specTime, 2));
          else if (impSpectrumLengthLabel != null)
            impSpectrumLengthLabel.setText("---");
        }

        // Empty cells keep the default text; the Integer casts below need a value.
        if (value == null) return label;

        // Scale code: 0 linear, 1 logarithmic.
        if (column == 6)
        {
          if (((Integer) value).intValue() == 0) label.setText("linear");
          else if (((Integer) value).intValue() == 1) label.setText("logarithmic");
        }

        // Pulse delay unit code: 0 µs, 1 period.
        if (column == 10)
        {
          if (((Integer) value).intValue() == 0) label.setText("\u00B5s");
          else if (((Integer) value).intValue() == 1) label.setText("period");
        }

        return label;
      }
    };

    // One renderer shared by every column of all three phase tables: it turns codes into labels
    // and paints error highlights from highlightedRowsPerTable.
    DefaultTableCellRenderer pgStatRenderer = new DefaultTableCellRenderer()
    {
      // One button instance returned for the Set Value cells of array-type functions; clicks on
      // the cell are handled by the table's mouse adapter, which opens the wizard.
      private JButton setButton = new JButton("set");

      @Override
      public final Component getTableCellRendererComponent(final JTable table, final Object value,
          final boolean isSelected, final boolean hasFocus, final int row, final int column)
      {
        JLabel label = (JLabel) super.getTableCellRendererComponent(
            table, value, isSelected, hasFocus, row, column);

        /*
         * find index of highlight table
         */
        int index = -1;
        // Identifies which phase table is painting, to choose its highlight list.
        for (int i = 0; i < phaseTables.length; i++)
          if (table == phaseTables[i])
          {
            index = i;
            break;
          }
        if (index == -1) return null;

        /*
         * highlighting
         */
        if (!isSelected)
        {
          // Same colour scheme as the impedance table, driven by this table's highlight list.
          if (highlightedRowsPerTable[index].contains(new Integer(row))) label.setBackground(
              Color.RED);
          else
            label.setBackground(Color.WHITE);
        }
        else
        {
          if (highlightedRowsPerTable[index].contains(new Integer(row)))
            label.setBackground(PlotData.goldColor());
          else
            label.setBackground(PlotData.limeColor());
        }

        // Set Value: a Constant row shows its first array entry, an Off row shows 0, and Cyclic,
        // DPP and SWV rows show the 'set' button that stands for the wizard.
        if (column == 3)
        {
          if (table.getValueAt(row, 2) == null) return label;
          else
          {
            int typeOfRow = ((Integer) table.getValueAt(row, 2)).intValue();
            if (typeOfRow == 1)
            {
              if (table.getValueAt(row, column) != null) label.setText(Double.toString(((double[]) table.getValueAt(
                  row, column))[0]));
            }
            if (typeOfRow == 0) { label.setText(Double.toString(0)); }
            else if (typeOfRow == 2 || typeOfRow == 3 || typeOfRow == 4)
            {
              setButton.addActionListener(new ActionListener()
                {
                  @Override
                  public final void actionPerformed(final ActionEvent e)
                  {
                    System.out.println("clicked");
                  }
                });
              return setButton;

            }
          }
        }

        // The remaining columns map Integer codes to labels.
        if (value == null) return label;

        // Mode codes: 0 No Ctrl, 1 Galvanostat, 2 Potentiostat, 3 PolyPot, 4 OCP.
        if (column == 0)
        {
          if (((Integer) value).intValue() == 1) label.setText("Galvanostat");
          else if (((Integer) value).intValue() == 2) label.setText("Potentiostat");
          else if (((Integer) value).intValue() == 0) label.setText("No Ctrl");
          else if (((Integer) value).intValue() == 3) label.setText("PolyPot");
          else if (((Integer) value).intValue() == 4) label.setText("OCP");
        }
        else if (column == 1)
        {
          // Current range: an EpcosDevice shows two fixed ranges, code 2 as 100 µA and code 1 as
          // 100 mA; a PGStatDevice names the code through getModeName.
          if (device instanceof EpcosDevice)
          {
            if (((Integer) value).intValue() == 2) label.setText("100\u00B5A");
            else if (((Integer) value).intValue() == 1) label.setText("100mA");
          }
          else if (device instanceof PGStatDevice)
            label.setText(((PGStatDevice) device).getModeName(
                ((Integer) value).intValue()));
          else
            System.err.println("instance of subDevice is not implemented in MeasurementWindowXChPgStat");
        }
        else if (column == 2)
        {
          // Function codes, matching the labels of the column-2 editor.
          if (((Integer) value).intValue() == 1) label.setText("Constant");
          else if (((Integer) value).intValue() == 2) label.setText("Cyclic");
          else if (((Integer) value).intValue() == 0) label.setText("Off");
          else if (((Integer) value).intValue() == 3) label.setText("DPP");
          else if (((Integer) value).intValue() == 4) label.setText("SWV");
        }
        else if (column == 7)
        {
          // Termination operator: 0 none, 1 minimum, 2 maximum.
          if (((Integer) value).intValue() == 0) label.setText("No Termination");
          else if (((Integer) value).intValue() == 2) label.setText("Maximum");
          else if (((Integer) value).intValue() == 1) label.setText("Minimum");
        }
        else if (column == 16)
          label.setText(((PGStatDevice) device).getElectrodeConfigLabel(
              ((Integer) value).intValue()));

        return label;
      }
    };

    // PGStatTable label to open the dialogs for Cyclic and SWV
    MouseAdapter pgStatTableMousAdapter = new MouseAdapter()
    {
      // A click in column 3 opens the wizard for the row's function: Cyclic opens
      // RangeStartListener, DPP or SWV open RangeEndListener; the wizard writes the new array back
      // into the cell.
      @Override
      public final void mouseClicked(final MouseEvent e)
      {
        JTable table = (JTable) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        int column = table.columnAtPoint(e.getPoint());

        if (column == 3)
        {
          // Both wizards read the existing array, so a Set Value cell that is still null opens
          // nothing.
          if (table.getValueAt(row, column) != null
              && ((Integer) table.getValueAt(row, 2)).intValue() == 2)
            openRangeStartDialog(table, row);
          else if (table.getValueAt(row, column) != null
              && (((Integer) table.getValueAt(row, 2)).intValue() == 3 || ((Integer) table.getValueAt(
                  row, 2)).intValue() == 4)) openRangeEndDialog(table, row);
        }
      }
    };

    /*
     * Tabellen initialisieren
     */
    final String firstColumnString;
    // For a CurrentRangeDevice the amplitude column is in A; the value is divided by
    // CurrentRangeDevice.voltageConversionFactor when read and multiplied by it when loaded.
    if (device instanceof CurrentRangeDevice) firstColumnString = "Amp [A]";
    else
      firstColumnString = "Amp [%]";
    // Column order used by index throughout: 0 id, 1 and 2 min frequency and unit, 3 and 4 max
    // frequency and unit, 5 steps, 6 scale, 7 precision, 8 amplitude, 9 and 10 pulse delay and
    // unit.
    DefaultTableModel impedanceTableModel = new DefaultTableModel(new String[]
      { "id", "Min f", "Unit", "Max f", "Unit", "Steps", "Scale", "Precision", firstColumnString,
          "P. Delay", "Unit" }, 0);
    impedanceTable = new JTable(impedanceTableModel)
    {
      @Override
      public final boolean isCellEditable(final int row, final int col)
      {
        // A Device10V locks the id and the pulse delay columns; tableChanged forces them to 1, 0
        // and 0.
        if (device instanceof Device10V && (col == 0 || col == 9 || col == 10)) return false;
        return true;
      }
    };
    // Created before any row is painted, since the renderer reads it.
    impErrorRows = new Vector<Integer>();

    /*
     * Schritt2: Impedanz Editoren deklarieren
     */
    JComboBox unitBox = new JComboBox(frequencyUnits);
    // Scale editor offering codes 0 and 1, shown as words by its renderer.
    JComboBox correctChBox = new JComboBox(new Integer[]
      { 0, 1 });
    correctChBox.setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus)
        {
          JLabel c = (JLabel) super.getListCellRendererComponent(
              list, value, index, isSelected, cellHasFocus);

          if (value == null) return c;
          if (((Integer) value).intValue() == 0) c.setText("linear");
          else if (((Integer) value).intValue() == 1) c.setText("logarithmic");
          return c;
        }
      });
    // Pulse delay unit editor offering codes 0 and 1.
    JComboBox pDelay = new JComboBox(new Integer[]
      { 0, 1 });
    pDelay.setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus)
        {
          JLabel c = (JLabel) super.getListCellRendererComponent(
              list, value, index, isSelected, cellHasFocus);

          if (value == null) return c;
          if (((Integer) value).intValue() == 0) c.setText("\u00B5s");
          else if (((Integer) value).intValue() == 1) c.setText("period");
          return c;
        }
      });

    // One frequency unit combo serves both unit columns.
    impedanceTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(unitBox));
    impedanceTable.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(unitBox));
    impedanceTable.getColumnModel().getColumn(6).setCellEditor(
        new DefaultCellEditor(correctChBox));
    impedanceTable.getColumnModel().getColumn(10).setCellEditor(new DefaultCellEditor(pDelay));

    /*
     * Schritt3: Impedance Renderer anwenden
     */

    for (int i = 0; i < impedanceTable.getColumnCount(); i++)
      impedanceTable.getColumnModel().getColumn(i).setCellRenderer(impdanceRenderer);
    // Impedance edits reach tableChanged, which appends placeholder rows and revalidates.
    impedanceTable.getModel().addTableModelListener(this);
    impedanceTable.setSelectionBackground(PlotData.limeColor());
    impedanceTable.setSelectionForeground(Color.BLACK);
    // Initial empty placeholder row; the table keeps an empty row at the bottom for new input.
    addRow5();

    /*
     * Schritt 5: PGStat Tabellen initialisieren
     */
    executionSpinners = new JSpinner[]
      { executionsSpinnerFirst, executionsSpinnerSecond, executionsSpinnerThird };

    // Index i is the phase number everywhere: 0 pre-treatment, 1 treatment, 2 post-treatment. The
    // elements are replaced by the tables built in the loop below.
    phaseTables = new JTable[]
      { groupTable, pgStatTableSecond, pgStatTableThird };

    // One highlight list per phase table, read by the phase renderer.
    highlightedRowsPerTable = new Vector[phaseTables.length];
    for (int i = 0; i < highlightedRowsPerTable.length; i++)
      highlightedRowsPerTable[i] = new Vector<Integer>();

    for (int i = 0; i < phaseTables.length; i++)
    {
      // Executions default to 1 and range from 0 to 128 in steps of 1.
      executionSpinners[i] = new JSpinner(new SpinnerNumberModel(1, 0, 128, 1));
      executionSpinners[i].setPreferredSize(new Dimension(100, 20));
      // A new count changes the total block count checked against 256, so validation reruns.
      executionSpinners[i].addChangeListener(new ChangeListener()
        {
          @Override
          public final void stateChanged(final ChangeEvent arg0)
          {
            validateSettings(false);

          }
        });

      // Without extended mode the tables have 16 columns (0 to 15); with it a 17th,
      // ElectrodeConfig, is added. The editor and editability rules are the same in both branches.
      if (!extendedMode)
      {
        DefaultTableModel pgStatTableModel = new DefaultTableModel(new String[]
          { "Mode", "Current Range", "Function", "Set Value", "Unit", "Time", "Unit", "Term. Op.",
              "Term. Value", "Unit", "Imp. Count", "Imp. ID", "Current Limit", "Unit",
              "Data Interval", "Unit" }, 0);

        // Anonymous subclass that picks per-row editors and decides editability from the row's
        // mode and function.
        phaseTables[i] = new JTable(pgStatTableModel)
        {
          @Override
          public final TableCellEditor getCellEditor(final int row, final int column)
          {
            // Editors are looked up by model column, so the per-row unit combos still match the
            // right column if columns are moved.
            int modelColumn = convertColumnIndexToModel(column);

            // Set Value unit: each row has its own combo in comboRows, filled by tableChanged from
            // the row's mode; the row index also indexes that vector, so the vector has to stay
            // aligned with the rows.
            if (modelColumn == 4) return new DefaultCellEditor(comboRows.get(this).get(row));

            // Termination value unit from comboRows2, filled with the opposite quantity to the
            // set-value units.
            if (modelColumn == 9) return new DefaultCellEditor(comboRows2.get(this).get(row));

            // Set Value text editor: an array is shown as '1.5, -2.0' and fully selected. On
            // commit whitespace is removed, the text is split at commas and each part parsed, so
            // '1.5, -2' becomes {1.5, -2.0}; any unparsable part makes the editor return null.
            if (modelColumn == 3)
              return new DefaultCellEditor(new JTextField())
                {
                  @Override
                  public final Component getTableCellEditorComponent(final JTable table,
                      final Object value, final boolean isSelected, final int row,
                      final int column)
                  {
                    JTextField field = (JTextField) super.getTableCellEditorComponent(
                        table, value, isSelected, row, column);
                    if (value instanceof double[])
                    {
                      String t = "";
                      double[] v = (double[]) value;
                      for (int i = 0; i < v.length; i++)
                      {
                        t += v[i];
                        if (i < v.length - 1) t += ", ";
                      }
                      field.setText(t);
                      field.setSelectionStart(0);
                      field.setSelectionEnd(field.getText().length());
                    }
                    return field;
                  }

                  @Override
                  public final Object getCellEditorValue()
                  {
                    String text = ((JTextField) getComponent()).getText();
                    String[] strings = text.replaceAll("\\s", "").split(",");
                    double[] v = new double[strings.length];
                    try
                    {
                      for (int i = 0; i < strings.length; i++)
                        v[i] = Double.parseDouble(strings[i]);
                      return v;
                    }
                    catch (Exception e)
                    {
                      return null;
                    }
                  }
                };

            // Current limit unit from comboBoxes, filled with µA, mA and A.
            if (modelColumn == 13) return new DefaultCellEditor(comboBoxes.get(this).get(row));

            return super.getCellEditor(row, column);
          }

          @Override
          public final boolean isCellEditable(final int row, final int col)
          {
            // The function is locked for an empty mode or OCP (4).
            if (col == 2)
            {
              if (getValueAt(row, 0) == null || ((Integer) getValueAt(row, 0)).intValue() == 4)
                return false;
              return true;
            }
            else if (col == 3)
            {
              // Set Value is typed directly only in Constant (1) rows outside OCP; a missing
              // function throws here and counts as locked, and the other functions use the wizard.
              try
              {
                if (getValueAt(row, 0) == null || ((Integer) getValueAt(row, 0)).intValue() == 4)
                  return false;
                else if (((Integer) getValueAt(row, 2)).intValue() != 1) return false;
              }
              catch (Exception e)
              {
                return false;
              }
              return true;
            }
            else if (col == 12 || col == 13)
            {
              // Current limit and its unit are editable only in modes 0, 2 and 3 with a function
              // other than DPP or SWV; a potentiostat row with Cyclic is editable, the same row
              // with SWV is not.
              if (getValueAt(row, 0) == null) return false;
              if (((Integer) getValueAt(row, 0)).intValue() == 2
                  || ((Integer) getValueAt(row, 0)).intValue() == 0
                  || ((Integer) getValueAt(row, 0)).intValue() == 3)
              {
                if (getValueAt(row, 2) != null)
                {
                  if (((Integer) getValueAt(row, 2)).intValue() == 3
                      || ((Integer) getValueAt(row, 2)).intValue() == 4) return false;
                  else
                    return true;
                }
                else
                  return false;
              }
              return false;
            }
            // Impedance count and id are locked when the device offers no impedance measurement.
            if (device instanceof PGStatDevice
                && !((PGStatDevice) device).isImpedanceEnabled() || device instanceof EpcosDevice
                && !EpcosDevice.isUnsupported())
            {
              if (col == 10) return false;
              if (col == 11) return false;
            }
            // A Device10V keeps impedance id 1.
            if (device instanceof Device10V && col == 11) return false;
            // With an Isx5v2 setup in sync state 32, the Current Range of a EpcosDevice is
            // locked.
            if (controller.getMainWindow().getDeviceView().getData().selectedObject() instanceof BaseSetup
                && ((BaseSetup) controller.getMainWindow().getDeviceView().getData().selectedObject()).getDevice() instanceof Isx5v2Device
                && ((Isx5v2Device) ((BaseSetup) controller.getMainWindow().getDeviceView().getData().selectedObject()).getDevice()).getSyncMode() == 32
                && device instanceof EpcosDevice && col == 1) return false;

            // High and low current devices lock the impedance count for SWV rows; tableChanged
            // also sets it to 0.
            if ((device instanceof HighCurrentDevice || device instanceof LowCurrentDevice)
                && getValueAt(row, 2) != null && ((Integer) getValueAt(row, 2)).intValue() == 4
                && col == 10) return false;

            // A CurrentRangeDevice locks range, Set Value, termination and current limit;
            // tableChanged fills them with fixed values.
            if (device instanceof CurrentRangeDevice
                && (col == 7 || col == 8 || col == 9 || col == 12 || col == 3 || col == 1))
              return false;

            return true;
          }
        };
      }

      else
      {
        // Extended variant: the same columns plus 16, ElectrodeConfig, whose editor is set after
        // this loop.
        DefaultTableModel pgStatTableModel = new DefaultTableModel(new String[]
          { "Mode", "Current Range", "Function", "Set Value", "Unit", "Time", "Unit", "Term. Op.",
              "Term. Value", "Unit", "Imp. Count", "Imp. ID", "Current Limit", "Unit",
              "Data Interval", "Unit", "ElectrodeConfig" }, 0);

        // Same editor and editability rules as the simple-mode table; column 16 meets none of the
        // checks and stays editable.
        phaseTables[i] = new JTable(pgStatTableModel)
        {
          @Override
          public final TableCellEditor getCellEditor(final int row, final int column)
          {
            int modelColumn = convertColumnIndexToModel(column);

            // Per-row set-value unit combo, as in the simple table.
            if (modelColumn == 4) return new DefaultCellEditor(comboRows.get(this).get(row));

            if (modelColumn == 9) return new DefaultCellEditor(comboRows2.get(this).get(row));

            // Comma-separated array editor; text that does not parse commits null.
            if (modelColumn == 3)
              return new DefaultCellEditor(new JTextField())
                {
                  @Override
                  public final Component getTableCellEditorComponent(final JTable table,
                      final Object value, final boolean isSelected, final int row,
                      final int column)
                  {
                    JTextField field = (JTextField) super.getTableCellEditorComponent(
                        table, value, isSelected, row, column);
                    if (value instanceof double[])
                    {
                      String t = "";
                      double[] v = (double[]) value;
                      for (int i = 0; i < v.length; i++)
                      {
                        t += v[i];
                        if (i < v.length - 1) t += ", ";
                      }
                      field.setText(t);
                      field.setSelectionStart(0);
                      field.setSelectionEnd(field.getText().length());
                    }
                    return field;
                  }

                  @Override
                  public final Object getCellEditorValue()
                  {
                    String text = ((JTextField) getComponent()).getText();
                    String[] strings = text.replaceAll("\\s", "").split(",");
                    double[] v = new double[strings.length];
                    try
                    {
                      for (int i = 0; i < strings.length; i++)
                        v[i] = Double.parseDouble(strings[i]);
                      return v;
                    }
                    catch (Exception e)
                    {
                      return null;
                    }
                  }
                };

            // Per-row current limit unit from comboBoxes.
            if (modelColumn == 13) return new DefaultCellEditor(comboBoxes.get(this).get(row));

            return super.getCellEditor(row, column);
          }

          @Override
          public final boolean isCellEditable(final int row, final int col)
          {
            // Function locked for an empty mode or OCP.
            if (col == 2)
            {
              if (getValueAt(row, 0) == null || ((Integer) getValueAt(row, 0)).intValue() == 4)
                return false;
              return true;
            }
            else if (col == 3)
            {
              // Set Value typed only in Constant rows outside OCP.
              try
              {
                if (getValueAt(row, 0) == null || ((Integer) getValueAt(row, 0)).intValue() == 4)
                  return false;
                else if (((Integer) getValueAt(row, 2)).intValue() != 1) return false;
              }
              catch (Exception e)
              {
                return false;
              }
              return true;
            }
            else if (col == 12 || col == 13)
            {
              // Current limit editable only in modes 0, 2 and 3 without DPP or SWV.
              if (getValueAt(row, 0) == null) return false;
              if (((Integer) getValueAt(row, 0)).intValue() == 2
                  || ((Integer) getValueAt(row, 0)).intValue() == 0
                  || ((Integer) getValueAt(row, 0)).intValue() == 3)
              {
                if (getValueAt(row, 2) != null)
                {
                  if (((Integer) getValueAt(row, 2)).intValue() == 3
                      || ((Integer) getValueAt(row, 2)).intValue() == 4) return false;
                  else
                    return true;
                }
                else
                  return false;
              }
              return false;
            }
            // No impedance measurement: count and id locked.
            if (device instanceof PGStatDevice
                && !((PGStatDevice) device).isImpedanceEnabled() || device instanceof EpcosDevice
                && !EpcosDevice.isUnsupported())
            {
              if (col == 10) return false;
              if (col == 11) return false;
            }
            // A Device10V keeps impedance id 1.
            if (device instanceof Device10V && col == 11) return false;
            // A selected Isx5v2 setup in sync mode 32 locks the current range of an EpcosDevice
            // here as well.
            if (controller.getMainWindow().getDeviceView().getData().selectedObject() instanceof BaseSetup
                && ((BaseSetup) controller.getMainWindow().getDeviceView().getData().selectedObject()).getDevice() instanceof Isx5v2Device
                && ((Isx5v2Device) ((BaseSetup) controller.getMainWindow().getDeviceView().getData().selectedObject()).getDevice()).getSyncMode() == 32
                && device instanceof EpcosDevice && col == 1) return false;

            // SWV rows on high or low current devices: impedance count locked.
            if ((device instanceof HighCurrentDevice || device instanceof LowCurrentDevice)
                && getValueAt(row, 2) != null && ((Integer) getValueAt(row, 2)).intValue() == 4
                && col == 10) return false;

            // CurrentRangeDevice: the columns it fixes are locked.
            if (device instanceof CurrentRangeDevice
                && (col == 7 || col == 8 || col == 9 || col == 12 || col == 3 || col == 1))
              return false;

            return true;
          }
        };
      }

      // Shared adapter that opens the set-value wizards.
      phaseTables[i].addMouseListener(pgStatTableMousAdapter);
      // Phase edits reach tableChanged, which fills dependent cells.
      phaseTables[i].getModel().addTableModelListener(this);
      phaseTables[i].setSelectionBackground(PlotData.limeColor());
      phaseTables[i].setSelectionForeground(Color.BLACK);

      // The shared renderer draws every column of this table.
      for (int j = 0; j < phaseTables[i].getColumnCount(); j++)
        phaseTables[i].getColumnModel().getColumn(j).setCellRenderer(pgStatRenderer);
    }

    // Allowed modes; validateSettings rejects any row whose mode is not in this model. Devices
    // that are not a PGStatDevice allow 0, 1, 2 and 4.
    if (device instanceof PGStatDevice) modeModel = new DefaultComboBoxModel<Integer>(
        ((PGStatDevice) device).getModeArray());
    else
      modeModel = new DefaultComboBoxModel<Integer>(new Integer[]
        { 0, 1, 2, 4 });

    // Mode editor for column 0, showing names through its renderer.
    JComboBox modeBox = new JComboBox(modeModel);
    // Installs modeCombo as the function editor of every table; tableChanged calls it again on
    // mode changes.
    applyModeRenderer(modeCombo);

    // Created after the impedance placeholder but before any phase row, because addPhaseRow adds
    // one combo per row to these maps.
    comboRows = new HashMap<JTable, Vector<JComboBox<String>>>();
    comboRows2 = new HashMap<JTable, Vector<JComboBox<String>>>();
    comboBoxes = new HashMap<JTable, Vector<JComboBox<String>>>();

    // Separate combos for the duration unit and the data interval unit, so the two editors do not
    // share a component.
    JComboBox timeUnitBox = new JComboBox(timeUnits);
    JComboBox measureDataIntervalUnitBox = new JComboBox(timeUnits);

    JComboBox rangeBox;

    // Current range editor: an EpcosDevice offers 2 and 1; other devices 1 to getRangeCount, so a
    // count of 3 gives {1, 2, 3}.
    if (device instanceof EpcosDevice)
    {
      rangeBox = new JComboBox<Integer>(new Integer[]
        { 2, 1 });
    }
    else
    {
      Integer[] ranges = new Integer[((PGStatDevice) device).getRangeCount()];
      for (int i = 0; i < ranges.length; i++)
        ranges[i] = i + 1;
      rangeBox = new JComboBox<Integer>(ranges);
    }
    // Termination operator codes 0, 1 and 2.
    JComboBox termBox = new JComboBox(new Integer[]
      { 0, 1, 2 });

    // Electrode config codes 1 to getElectrodeConfigCount; empty for devices that are not a
    // PGStatDevice.
    Integer[] electrodeConfigs = new Integer[device instanceof PGStatDevice ? ((PGStatDevice) device).getElectrodeConfigCount() : 0];
    for (int i = 0; i < electrodeConfigs.length; i++)
      electrodeConfigs[i] = (i + 1);
    JComboBox electrodeConfigBox = new JComboBox<Integer>(electrodeConfigs);

    // Mode names, same codes as the phase renderer.
    modeBox.setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus)
        {
          JLabel c = (JLabel) super.getListCellRendererComponent(
              list, value, index, isSelected, cellHasFocus);
          if (value == null) return c;
          if (((Integer) value).intValue() == 0) c.setText("No Ctrl");
          else if (((Integer) value).intValue() == 2) c.setText("Potentiostat");
          else if (((Integer) value).intValue() == 1) c.setText("Galvanostat");
          else if (((Integer) value).intValue() == 3) c.setText("PolyPot");
          else if (((Integer) value).intValue() == 4) c.setText("OCP");
          return c;
        }
      });

    // Range names, same mapping as the phase renderer.
    rangeBox.setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus)
        {
          JLabel c = (JLabel) super.getListCellRendererComponent(
              list, value, index, isSelected, cellHasFocus);
          if (value == null) return c;
          if (device instanceof EpcosDevice)
          {
            if (((Integer) value).intValue() == 2) c.setText("100 \u00B5A");
            else if (((Integer) value).intValue() == 1) c.setText("100 mA");
          }
          else if (device instanceof PGStatDevice)
            c.setText(((PGStatDevice) device).getModeName(
                ((Integer) value).intValue()));
          return c;
        }
      });

    // Termination operator names, same codes as the phase renderer.
    termBox.setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus)
        {
          JLabel c = (JLabel) super.getListCellRendererComponent(
              list, value, index, isSelected, cellHasFocus);
          if (value == null) return c;
          if (((Integer) value).intValue() == 0) c.setText("No Termination");
          else if (((Integer) value).intValue() == 2) c.setText("Maximum");
          else if (((Integer) value).intValue() == 1) c.setText("Minimum");
          return c;
        }
      });

    // Electrode config labels from the device.
    electrodeConfigBox.setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus)
        {
          JLabel c = (JLabel) super.getListCellRendererComponent(
              list, value, index, isSelected, cellHasFocus);
          if (value == null) return c;
          if (device instanceof PGStatDevice)
            c.setText(((PGStatDevice) device).getElectrodeConfigLabel(
                ((Integer) value).intValue()));
          return c;
        }
      });

    // create necessary keystrokes for keyboard actions
    KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false);
    // Tab and Right are both bound to 'right' below, Left to 'left'.
    KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, false);
    KeyStroke left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, false);
    // Ctrl+C and Ctrl+V become 'copy' and 'paste' on the focused table.
    KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
    KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
    // Editors, column widths, key bindings, the placeholder row and the scroll pane for each phase
    // table.
    for (int i = 0; i < phaseTables.length; i++)
    {
      // Each table gets its own DefaultCellEditor objects, but the combo components inside them
      // are shared by all three tables.
      phaseTables[i].getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(modeBox));
      phaseTables[i].getColumnModel().getColumn(1).setCellEditor(
          new DefaultCellEditor(rangeBox));
      phaseTables[i].getColumnModel().getColumn(6).setCellEditor(
          new DefaultCellEditor(timeUnitBox));
      phaseTables[i].getColumnModel().getColumn(15).setCellEditor(
          new DefaultCellEditor(measureDataIntervalUnitBox));
      phaseTables[i].getColumnModel().getColumn(7).setCellEditor(
          new DefaultCellEditor(termBox));
      // Column 16 exists only in extended mode.
      if (extendedMode) phaseTables[i].getColumnModel().getColumn(16).setCellEditor(
          new DefaultCellEditor(electrodeConfigBox));
      // Preferred column widths. From table 0 the sum of all widths goes into activeRow and the
      // sum without detail columns into adjustableWidth. Example: the 16-column table sums to 990
      // with 340 in columns 7, 8, 9, 12 and 13, so adjustableWidth becomes 650; column 16 adds 40
      // to activeRow only.
      int width = 0;
      for (int j = 0; j < phaseTables[i].getColumnCount(); j++)
      {
        if (j == 2 || j == 5 || j == 11 || j == 9) width = 55;
        else if (j == 0 || j == 10 || j == 3) width = 65;
        else if (j == 8) width = 75;
        else if (j == 1 || j == 14 || j == 7 || j == 12) width = 85;
        else
          width = 40;

        phaseTables[i].getColumnModel().getColumn(j).setPreferredWidth(width);
        // Only the first table is summed; all three use the same widths.
        if (i == 0)
        {
          activeRow += width;
          if (!MathUtil.contains(detailColumns, j)) adjustableWidth += width;
        }

      }
      // Arrow and Tab keys move the editing cell through moveCellSelection.
      phaseTables[i].registerKeyboardAction(this, "left", left, JComponent.WHEN_FOCUSED);
      phaseTables[i].registerKeyboardAction(this, "right", tab, JComponent.WHEN_FOCUSED);
      phaseTables[i].registerKeyboardAction(this, "right", right, JComponent.WHEN_FOCUSED);
      phaseTables[i].registerKeyboardAction(this, "copy", copy, JComponent.WHEN_FOCUSED);
      phaseTables[i].registerKeyboardAction(this, "paste", paste, JComponent.WHEN_FOCUSED);
      // Adds the empty placeholder row with its three unit combos.
      addPhaseRow(phaseTables[i]);
      // A selected first row gives '+' an insert position and paste a start row.
      phaseTables[i].setRowSelectionInterval(0, 0);
      scrollPanes[i] = new JScrollPane(phaseTables[i], JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // A margin of 7 is added once to both widths, giving 997 and 657 for the 16-column table.
      if (i == 0)
      {
        activeRow += 7;
        adjustableWidth += 7;
      }
      // Height 90 with impedance, 100 without; the width starts at the simple-view width.
      if (device instanceof PGStatDevice && ((PGStatDevice) device).isImpedanceEnabled() == true)
        scrollPanes[i].setPreferredSize(new Dimension(adjustableWidth, 90));
      else
        scrollPanes[i].setPreferredSize(new Dimension(adjustableWidth, 100));
    }

    // The impedance table gets copy and paste but no arrow-key navigation.
    impedanceTable.registerKeyboardAction(this, "copy", copy, JComponent.WHEN_FOCUSED);
    impedanceTable.registerKeyboardAction(this, "paste", paste, JComponent.WHEN_FOCUSED);
    // A selected first row gives the impedance '+' an insert position and paste a start row.
    impedanceTable.setRowSelectionInterval(0, 0);

    JScrollPane impTableScroll = new JScrollPane(impedanceTable);
    impTableScroll.setPreferredSize(new Dimension(450, 70));

    channelSettingsLabel = new JLabel(" Channel Settings");
    channelHintLabel = new JLabel(" - click on channels to activate the channels for measurement");
    channelHintLabel.setForeground(Color.GRAY);

    JPanel channelPanel = new JPanel(new GridBagLayout());
    // Polypot and secondary-work devices group their channels in the FX pane; the others, and an
    // Epcos, select them with check boxes.
    if (device instanceof PGStatDevice && (((PGStatDevice) device).isPolypot() || ((PGStatDevice) device).isSecondaryWork()))
    {
      // JavaFX host for the channel group pane.
      fxPanel = new JFXPanel();
      // Shorter when the impedance section also needs room.
      final Dimension fxDimension = ((PGStatDevice) device).isImpedanceEnabled()
          ? new Dimension(902, 100) : new Dimension(902, 150);
      fxPanel.setPreferredSize(fxDimension);
      fxPanel.setMinimumSize(fxDimension);
      channelPanel.setMinimumSize(fxDimension);

      MathDspUtils.addToGridBag(channelPanel, fxPanel, 0, 0, 1, 1, 1.0, 0.0);

      // Keeps the JavaFX runtime running when its last window closes.
      Platform.setImplicitExit(false);
      // FxLoaderTask receives this dialog and is run on the Swing event thread after the panel has
      // been attached.
      Runnable thread = new FxLoaderTask(this);
      FxGui.attachEmbed(fxPanel);
      SwingUtilities.invokeLater(thread);
    }
    else
    {
      // Check-box count: 16 for an EpcosDevice; 1 for an AdvancedFrontEnd outside developer mode,
      // from firmware 38, or with firmware 0 in developer mode; the channel count for other PGStat
      // devices.
      if (device instanceof EpcosDevice) channelCheckBoxes = new JCheckBox[16];
      else if (device instanceof AdvancedFrontEnd
          && (!controller.developerMode || device.getFirmwareInfo().getArmFirmware() >= 38)) channelCheckBoxes = new JCheckBox[1];
      else if (device instanceof AdvancedFrontEnd && controller.developerMode
          && device.getFirmwareInfo().getArmFirmware() == 0) channelCheckBoxes = new JCheckBox[1];
      else if (device instanceof PGStatDevice && !(device instanceof AdvancedFrontEnd))
        channelCheckBoxes = new JCheckBox[((PGStatDevice) device).getChannelCount()];
      // Eight boxes per grid row: box index 9 (CH10) lands in column 1 of row 1.
      for (int i = 0; i < channelCheckBoxes.length; i++)
      {
        channelCheckBoxes[i] = new JCheckBox("CH" + (i + 1));
        MathDspUtils.addToGridBag(channelPanel, channelCheckBoxes[i], i % 8, i / 8);
      }
      // A single channel is preselected, and the channel section is not shown for it.
      if (channelCheckBoxes.length == 1) channelCheckBoxes[0].setSelected(true);

      // Toggles between all channels checked and none.
      runButton = new JButton("select / deselect all");
      runButton.addActionListener(this);
      runButton.setFocusPainted(true);

      // The toggle button sits in grid column 8, after the first eight boxes, spanning two rows.
      MathDspUtils.addToGridBag(channelPanel, runButton, 8, 0, 1, 2, 1.0, 0.0);
    }

    /*
     * Create choiceBoxes for each value, depending on hardware
     */
    if (device instanceof PGStatDevice)
    {
      // Each hardware option array is boxed into the Integer array feeding one combo: ADC ranges
      // to electrodeConfigValues, ADC settings to bandwidthValues, sample rates to
      // currentBandwidthValues, filter settings to fourthValues, gain settings to fifthValues,
      // offset settings to integerValues6.
      int[] tmp = ((PGStatDevice) device).getAdcRanges();
      electrodeConfigValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        electrodeConfigValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getAdcSettings();
      bandwidthValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        bandwidthValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getSampleRates();
      currentBandwidthValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        currentBandwidthValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getFilterSettings();
      fourthValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        fourthValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getGainSettings();
      fifthValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        fifthValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getOffsetSettings();
      integerValues6 = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        integerValues6[i] = tmp[i];

      tmp = ((PGStatDevice) device).getBandSettings();
      // Setting-mode values can be null, so integerValues7 stays null here. The other value arrays
      // stay empty for an Epcos.
      if (tmp != null)
      {
        integerValues7 = new Integer[tmp.length];
        for (int i = 0; i < tmp.length; i++)
          integerValues7[i] = tmp[i];
      }
    }

    // The 'CellOn After Finish' choice exists only when the device reports gain enabled.
    if (device instanceof PGStatDevice && ((PGStatDevice) device).isGainEnabled())
      boolValues = new Boolean[]
        { false, true };

    // The continuous sampling choice exists only when the device reports offset enabled.
    if (device instanceof PGStatDevice && ((PGStatDevice) device).isOffsetEnabled())
      boolValues2 = new Boolean[]
        { false, true };

    // ---CHANNEL SETTINGS---
    if (electrodeConfigValues.length != 0)
    {
      // Each combo is built only for a non-empty option array; loadSettings and the OK handler
      // test the same condition before touching it.
      firstCombo = new JComboBox<Integer>(electrodeConfigValues);
      firstCombo.setRenderer(new ChannelNameRenderer());
    }

    if (bandwidthValues.length != 0)
    {
      secondCombo = new JComboBox<Integer>(bandwidthValues);
      secondCombo.setRenderer(new BandwidthRenderer());
    }

    if (currentBandwidthValues.length != 0)
    {

      thirdCombo = new JComboBox<Integer>(currentBandwidthValues);
      thirdCombo.setRenderer(new ChannelRangeRenderer());
    }
    if (fourthValues.length != 0)
    {

      fourthCombo = new JComboBox<Integer>(fourthValues);
      fourthCombo.setRenderer(new ChannelGainRenderer());
    }

    if (fifthValues.length != 0)
    {
      fifthCombo = new JComboBox<Integer>(fifthValues);
      fifthCombo.setRenderer(new ChannelFilterRenderer());
    }

    if (integerValues6.length != 0)
    {
      sixthCombo = new JComboBox<Integer>(integerValues6);
      sixthCombo.setRenderer(new ChannelOffsetRenderer());
    }

    if (integerValues7 != null && integerValues7.length != 0)
    {
      seventhCombo = new JComboBox<Integer>(integerValues7);
      seventhCombo.setRenderer(new ChannelModeRenderer());
    }

    if (boolValues != null)
    {
      boolCombo = new JComboBox<Boolean>(boolValues);
      boolCombo.setRenderer(new BoolFlagRenderer());
    }

    if (boolValues2 != null)
    {
      boolCombo2 = new JComboBox<Boolean>(boolValues2);
      boolCombo2.setRenderer(new BoolToggleRenderer());
    }

    // Two flow rows of measurement settings. Combos are added here only under the firmware
    // conditions below, but every combo built above is still written into the setup on OK.
    JPanel measurementSettingsPanel_1 = new JPanel(new FlowLayout());
    JPanel measurementSettingsPanel_2 = new JPanel(new FlowLayout());
    final Insets labelInsets = new Insets(0, 0, 0, 10);
    if (electrodeConfigValues.length > 0)
    {
      measurementSettingsPanel_1.add(new JLabel("Electrode Config:"));
      measurementSettingsPanel_1.add(firstCombo);
    }
    if (boolValues != null)
    {
      measurementSettingsPanel_1.add(new JLabel("CellOn After Finish:"));
      measurementSettingsPanel_1.add(boolCombo);
    }

    if (boolValues2 != null)
    {
      measurementSettingsPanel_1.add(new JLabel("Cont. Sampling:"));
      measurementSettingsPanel_1.add(boolCombo2);
    }

    // Setting mode appears for type 21 from firmware 40, or for type 33.
    if (integerValues7 != null && integerValues7.length > 0
        && (deviceType == 21 && defaultFieldColumns >= 40 || deviceType == 33))
    {
      measurementSettingsPanel_1.add(new JLabel("Setting Mode:"));
      measurementSettingsPanel_1.add(seventhCombo);
    }

    // Voltage range, integrator, transient stabilizer and current bandwidth appear for type 21
    // from firmware 37, or for type 33.
    if (integerValues6.length > 0
        && (deviceType == 21 && defaultFieldColumns >= 37 || deviceType == 33))
    {
      measurementSettingsPanel_1.add(new JLabel("Voltage Range:"));
      measurementSettingsPanel_1.add(sixthCombo);
    }

    // The control amplifier bandwidth appears from firmware 30 already; type 21 with firmware 35
    // shows only this combo in the second row.
    if (bandwidthValues.length > 0
        && (deviceType == 21 && defaultFieldColumns >= 30 || deviceType == 33))
    {
      measurementSettingsPanel_2.add(new JLabel("CtrlAmp Bandwidth:"));
      measurementSettingsPanel_2.add(secondCombo);
    }

    if (fourthValues.length > 0
        && (deviceType == 21 && defaultFieldColumns >= 37 || deviceType == 33))
    {
      measurementSettingsPanel_2.add(new JLabel("CtrlAmp Integrator:"));
      measurementSettingsPanel_2.add(fourthCombo);
    }

    if (fifthValues.length > 0
        && (deviceType == 21 && defaultFieldColumns >= 37 || deviceType == 33))
    {
      measurementSettingsPanel_2.add(new JLabel("CtrlAmp Transient Stabilizer:"));
      measurementSettingsPanel_2.add(fifthCombo);
    }

    if (currentBandwidthValues.length > 0
        && (deviceType == 21 && defaultFieldColumns >= 37 || deviceType == 33))
    {
      measurementSettingsPanel_2.add(new JLabel("Current Meas. Bandwidth:"));
      measurementSettingsPanel_2.add(thirdCombo);
    }

    // ---CHANNEL SETTINGS END---

    JPanel impButtonPanel = new JPanel(new GridBagLayout());
    // The impedance '+' and '-' stacked in grid rows 1 and 2.
    MathDspUtils.addToGridBag(impButtonPanel, addMainRowButton, 0, 1, 1, 1, 0.0, 0.0);
    MathDspUtils.addToGridBag(impButtonPanel, clearButton, 0, 2, 1, 1, 0.0, 0.0);

    // Shows '---' until a selected row with a valid id is painted.
    impSpectrumLengthLabel = new JLabel("---");

    final JPanel pgStatPanel = new JPanel(new GridBagLayout());
    pgStatPanel.setBorder(BorderFactory.createTitledBorder("Potentio-/Galvanostat Settings"));

    // Each phase takes three grid rows: a title between separators, the executions spinner, and
    // the table with its button column.
    int row = 0;
    for (int i = 0; i < phaseTables.length; i++)
    {
      JPanel cationPanel = new JPanel(new GridBagLayout());
      JLabel titleLabel = new JLabel(phaseLabels[i]);
      titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
      MathDspUtils.addToGridBag(cationPanel, new JSeparator(SwingConstants.HORIZONTAL), 0, 0, 1, 1,
          0.5, 0.0, GridBagConstraints.HORIZONTAL, 10);
      MathDspUtils.addToGridBag(cationPanel, titleLabel, 1, 0, 1, 1, 0.25, 0.0,
          GridBagConstraints.BOTH, 10);
      MathDspUtils.addToGridBag(cationPanel, new JSeparator(SwingConstants.HORIZONTAL), 2, 0, 1, 1,
          0.5, 0.0, GridBagConstraints.HORIZONTAL, 10);
      MathDspUtils.addToGridBag(pgStatPanel, cationPanel, 0, row, 1, 1, 1.0, 0.0);
      row++;

      JPanel repeatPanel = new JPanel(new GridBagLayout());
      MathDspUtils.addToGridBag(repeatPanel, new JLabel("Executions: "), 0, 0, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(repeatPanel, executionSpinners[i], 1, 0, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(repeatPanel, new JPanel(), 2, 0, 1, 1, 1.0, 0.0);
      MathDspUtils.addToGridBag(pgStatPanel, repeatPanel, 0, row, 1, 1, 1.0, 0.0);
      row++;

      MathDspUtils.addToGridBag(pgStatPanel, scrollPanes[i], 0, row, 1, 1, 1.0, 1.0);

      JPanel pgStatButtonPanel = new JPanel(new GridBagLayout());
      MathDspUtils.addToGridBag(pgStatButtonPanel, phaseButtons[i], 0, 1, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(pgStatButtonPanel, groupButtons[i], 0, 2, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(pgStatButtonPanel, expandButtons[i], 0, 3, 1, 1, 0.0, 0.0);
      // The button column shares the table's grid row; the row++ inside the call then moves on.
      MathDspUtils.addToGridBag(pgStatPanel, pgStatButtonPanel, 1, row++, 1, 1, 0.0, 1.0);
    }
    JPanel impPanel = new JPanel(new GridBagLayout());
    impPanel.setBorder(BorderFactory.createTitledBorder("Impedance Settings"));

    JPanel impSpecLengthPanel = new JPanel(new GridBagLayout());
    impSpecLengthPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    MathDspUtils.addToGridBag(impSpecLengthPanel, new JLabel("Impedance Spectrum Length:"), 0, 0, 1,
        1, 0.0, 0.0);
    MathDspUtils.addToGridBag(impSpecLengthPanel, impSpectrumLengthLabel, 1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.BOTH, 10, new Insets(0, 10, 0, 0));

    MathDspUtils.addToGridBag(impPanel, impTableScroll, 0, 0, 1, 1, 1.0, 1.0);
    MathDspUtils.addToGridBag(impPanel, impSpecLengthPanel, 0, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(impPanel, impButtonPanel, 1, 0, 1, 2, 0.0, 1.0);

    JPanel contentPane = new JPanel(new GridBagLayout());

    row = 0;
    // The channel section is shown only for more than one check box or for the FX pane.
    if ((channelCheckBoxes != null && channelCheckBoxes.length > 1)
        || device instanceof PGStatDevice && (((PGStatDevice) device).isPolypot() || ((PGStatDevice) device).isSecondaryWork()))
    {
      MathDspUtils.addToGridBag(contentPane, channelSettingsLabel, 0, row, 1, 1, 0.0, 0.0);
      if (device instanceof PGStatDevice && (((PGStatDevice) device).isPolypot()
          || ((PGStatDevice) device).isSecondaryWork()))
        MathDspUtils.addToGridBag(contentPane, channelHintLabel, 1, row, 1, 1, 1.0, 0.0);
      row++;
      MathDspUtils.addToGridBag(contentPane, channelPanel, 0, row, 5, 1, 1.0, 0.0);
      row++;
    }

    MathDspUtils.addToGridBag(contentPane, measurementSettingsPanel_1, 0, row, 5, 1, 1.0, 0.0);
    row++;

    MathDspUtils.addToGridBag(contentPane, measurementSettingsPanel_2, 0, row, 5, 1, 1.0, 0.0);
    row++;

    MathDspUtils.addToGridBag(contentPane, pgStatPanel, 0, row, 5, 1, 1.0, 3.0);
    row++;

    // Impedance section: shown for a PGStatDevice with impedance enabled, for an EpcosDevice when
    // isUnsupported returns true, and for every other device class.
    if ((device instanceof PGStatDevice || device instanceof EpcosDevice))
    {
      if (((device instanceof PGStatDevice && ((PGStatDevice) device).isImpedanceEnabled() == true) || (device instanceof EpcosDevice && EpcosDevice.isUnsupported())))
      {
        MathDspUtils.addToGridBag(contentPane, impPanel, 0, row, 5, 1, 1.0, 1.0);
        row++;
      }
    }
    else
    {
      MathDspUtils.addToGridBag(contentPane, impPanel, 0, row, 5, 1, 1.0, 1.0);
      row++;
    }

    MathDspUtils.addToGridBag(contentPane, buttonPanel, 0, row, 5, 1, 1.0, 0.0);

    setContentPane(contentPane);
    // Sizes the dialog from the preferred sizes set above.
    pack();
    setResizable(true);

    // updateAllButtonStates runs after pack, once every component exists.
    updateAllButtonStates();
  }


   /**
    * Labels function codes in the given combo and installs it as the column-2 editor of every
    * phase table; tableChanged calls it again whenever a mode other than OCP is chosen.
    */
   private void applyModeRenderer(JComboBox<Integer> typeBox) {
      typeBox.setRenderer(new DefaultListCellRenderer() {
         @Override
         public final Component getListCellRendererComponent(JList list, Object value, int index,
                 boolean isSelected, boolean cellHasFocus) {
            JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == null) {
               return c;
            }
            if (((Integer) value).intValue() == 1) {
               c.setText("Constant");
            } else if (((Integer) value).intValue() == 2) {
               c.setText("Cyclic");
            } else if (((Integer) value).intValue() == 0) {
               c.setText("Off");
            } else if (((Integer) value).intValue() == 3) {
               c.setText("DPP");
            } else if (((Integer) value).intValue() == 4) {
               c.setText("SWV");
            }
            return c;
         }
      });
      for (int i = 0; i < phaseTables.length; i++) {
         phaseTables[i].getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(typeBox));
      }
   }


   /**
    * Sums over every complete impedance row with the given id: element 0 is the estimated sweep
    * time from the device's own estimate, element 1 the total step count. Example: two rows with
    * id 1 and 10 and 20 steps give a step count of 30.
    */
   private double[] computeTotals(int id) {
      double specTime = 0.0D;
      double stepCount = 0.0D;

      for (int i = 0; i < impedanceTable.getRowCount(); i++) {
         // Rows with an empty cell among the checked columns are skipped, and a row with an empty
         // amplitude is skipped separately.
         if (impedanceTable != null && impedanceTable.getValueAt(i, 0) != null && impedanceTable.getValueAt(i, 1) != null && impedanceTable.getValueAt(i, 2) != null && impedanceTable.getValueAt(i, 3) != null && impedanceTable.getValueAt(i, 4) != null && impedanceTable.getValueAt(i, 5) != null && impedanceTable.getValueAt(i, 6) != null && impedanceTable.getValueAt(i, 7) != null && impedanceTable.getValueAt(i, 9) != null && impedanceTable.getValueAt(i, 10) != null) {
            if (impedanceTable.getValueAt(i, 8) == null) {
               continue;
            }
            // A parse failure drops only this row from the totals.
            try {
               if (id == Integer.parseInt(impedanceTable.getValueAt(i, 0).toString())) {
                  // The unit's prefix is appended to the number: 100 with 'kHz' becomes '100k' for
                  // parseSiNumber.
                  double tmpfMin = MathDspUtils.parseSiNumber(impedanceTable.getValueAt(i, 1).toString() + impedanceTable.getValueAt(i, 2).toString().replaceAll("Hz", ""));
                  double tmpfMax = MathDspUtils.parseSiNumber(impedanceTable.getValueAt(i, 3).toString() + impedanceTable.getValueAt(i, 4).toString().replaceAll("Hz", ""));
                  int tmpSteps = Integer.parseInt(impedanceTable.getValueAt(i, 5).toString());
                  int tmpScale = Integer.parseInt(impedanceTable.getValueAt(i, 6).toString());
                  double tmpPrec = Double.parseDouble(impedanceTable.getValueAt(i, 7).toString());
                  double tmpPointDelay = Double.parseDouble(impedanceTable.getValueAt(i, 9).toString());
                  int tmpPointDelayUnit = Integer.parseInt(impedanceTable.getValueAt(i, 10).toString());
                  double tmpAmp = Double.parseDouble(impedanceTable.getValueAt(i, 8).toString());
                  // The amplitude is shown in A for this device class and converted back before
                  // estimating.
                  if (device instanceof CurrentRangeDevice) {
                     tmpAmp /= CurrentRangeDevice.voltageConversionFactor;
                  }

                  stepCount += (double) tmpSteps;
                  // Each device class supplies its own time estimate; only the Device10V estimate
                  // also takes the amplitude.
                  if (this.device != null) {
                     if (this.device instanceof EpcosDevice) {
                        specTime += ((EpcosDevice) this.device).computeSweepTime(tmpfMin, tmpfMax, tmpSteps, tmpScale, tmpPrec);
                     } else if (this.device instanceof Device10V) {
                        specTime += ((Device10V) this.device).estimateMeasurementTime(tmpfMin, tmpfMax, tmpSteps, tmpScale, tmpPrec, tmpAmp, tmpPointDelay, tmpPointDelayUnit);
                     } else if (this.device instanceof PGStatDevice) {
                        specTime += ((PGStatDevice) this.device).estimateSweepTime(tmpfMin, tmpfMax, tmpSteps, tmpScale, tmpPrec, tmpPointDelay, tmpPointDelayUnit);
                     } else {
                        System.err.println("MeasurementWindowXChPgStat is not implemented for the device type: " + this.device.toString());
                     }
                  }
               }
            } catch (Exception e1) {
            }
         }
      }

      return new double[]{specTime, stepCount};
   }


   /**
    * Opens the Cyclic wizard with the row's array and unit text; the wizard's constructor shows a
    * modal dialog and writes the cell on OK.
    */
   private void openRangeStartDialog(JTable table, int row) {
      new RangeStartListener(table, row, (double[]) table.getValueAt(row, 3), table.getValueAt(row, 4).toString());
   }


   /**
    * Opens the DPP/SWV wizard in the same way.
    */
   private void openRangeEndDialog(JTable table, int row) {
      new RangeEndListener(table, row, (double[]) table.getValueAt(row, 3), table.getValueAt(row, 4).toString());
   }


   /**
    * Copies the setup into the dialog. Impedance line i holds min and max frequency, steps, scale,
    * precision and amplitude, then optionally id and pulse delay with unit. Writing into the
    * placeholder row fires tableChanged, which appends a new placeholder, so row i exists by the
    * time it is written.
    */
   private void loadSettings() {
      for (int i = 0; i < this.settings.getImpedanceLineCount(); i++) {
         double[] tmp = this.settings.getImpedanceLine(i);
         double tmpVal;
         // Frequency unit by magnitude: 0.5 shows as 500 mHz, 2500 as 2.5 kHz, 2e6 as 2 MHz;
         // exactly 1000 falls to the last branch and shows as 1000 Hz.
         if ((tmpVal = tmp[0]) < 1.0) {
            tmpVal *= 1000.0;
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(this.frequencyUnits[0], i, 2);
         } else if (tmpVal > 1000.0 && tmpVal < 1000000.0) {
            tmpVal /= 1000.0;
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(this.frequencyUnits[2], i, 2);
         } else if (tmpVal >= 1000000.0) {
            tmpVal /= 1000000.0;
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(this.frequencyUnits[3], i, 2);
         } else {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(this.frequencyUnits[1], i, 2);
         }

         ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmpVal, i, 1);
         // Same scaling for the max frequency.
         if ((tmpVal = tmp[1]) < 1.0) {
            tmpVal *= 1000.0;
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(this.frequencyUnits[0], i, 4);
         } else if (tmpVal > 1000.0 && tmpVal < 1000000.0) {
            tmpVal /= 1000.0;
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(this.frequencyUnits[2], i, 4);
         } else if (tmpVal >= 1000000.0) {
            tmpVal /= 1000000.0;
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(this.frequencyUnits[3], i, 4);
         } else {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(this.frequencyUnits[1], i, 4);
         }

         ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmpVal, i, 3);
         ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt((int) tmp[2], i, 5);
         ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt((int) tmp[3], i, 6);
         ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmp[4], i, 7);
         // The stored amplitude is multiplied by voltageConversionFactor for display, undoing the
         // division made on save.
         if (this.device instanceof CurrentRangeDevice) {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmp[5] * CurrentRangeDevice.voltageConversionFactor, i, 8);
         } else {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmp[5], i, 8);
         }

         // Lines with more than 6 entries carry an id; shorter lines get id 1.
         if (tmp.length > 6) {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt((int) tmp[6], i, 0);
         } else {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(1, i, 0);
         }

         // Pulse delay and its unit default to 0 for shorter lines.
         if (tmp.length > 7) {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmp[7], i, 9);
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt((int) tmp[8], i, 10);
         } else {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(0, i, 9);
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(0, i, 10);
         }
      }

      // Combos exist only for options the device offers.
      if (this.firstCombo != null) {
         this.firstCombo.setSelectedItem(this.settings.getMeasureConfig());
      }

      if (this.secondCombo != null) {
         this.secondCombo.setSelectedItem(this.settings.getBandwidth());
      }

      if (this.thirdCombo != null) {
         this.thirdCombo.setSelectedItem(this.settings.getTiaBandwidth());
      }

      if (this.fourthCombo != null) {
         this.fourthCombo.setSelectedItem(this.settings.getIntegrator());
      }

      if (this.fifthCombo != null) {
         this.fifthCombo.setSelectedItem(this.settings.getSnubber());
      }

      if (this.sixthCombo != null) {
         this.sixthCombo.setSelectedItem(this.settings.getVoltageGain());
      }

      if (this.seventhCombo != null) {
         this.seventhCombo.setSelectedItem(this.settings.getSettingMode());
      }

      if (this.boolCombo != null) {
         // A stored 1 selects true.
         this.boolCombo.setSelectedItem(Boolean.valueOf(this.settings.getCellOnAfterMeasurement() == 1));
      }

      if (this.boolCombo2 != null) {
         this.boolCombo2.setSelectedItem(Boolean.valueOf(this.settings.getContinuousSampling() == 1));
      }

      // Each block holds one array per column group: [0] mode, [1] range, [2] function, [3] set
      // values, [4] time in ms, [5] termination operator, [6] termination value, [7] impedance
      // count, then the impedance id when the block is longer than 10, the compliance and the data
      // interval.
      for (int phase = 0; phase < this.phaseTables.length; phase++) {
         this.executionSpinners[phase].setValue(this.settings.getPhaseRepeat(phase));

         // The mode is written first, so tableChanged fills unit lists and defaults that the later
         // writes of this block overwrite.
         for (int row = 0; row < this.settings.getPhaseBlockCount(phase); row++) {
            double[][] tmp = this.settings.getBlock(phase, row);
            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[0][0], row, 0);
            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[1][0], row, 1);
            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[2][0], row, 2);
            double[] v;
            // Rescales the set values into one unit shared through column 4.
            double[] newV = new double[(v = tmp[3]).length];
            double fac = 0.0D;
            double oldFac = 0.0D;
            String unitForTime = null;

            // Entries that hold no scalable value stay raw: 2, 4 and the last for DPP, 3 and the
            // last for SWV. The others choose micro, milli or base unit by magnitude; fac only
            // grows, and a larger unit restarts the loop. Example, galvanostat {0.0005, 0.002}:
            // first µA, then 0.002 needs mA, so the loop restarts and yields {0.5, 2} mA.
            for (int j = 0; j < v.length; j++) {
               if (tmp[2][0] == 3.0D && (j == 2 || j == 4 || j == v.length - 1) || tmp[2][0] == 4.0D && (j == 3 || j == v.length - 1)) {
                  newV[j] = v[j];
                  // Raw entries reuse the unit already chosen, or A for a galvanostat row and V
                  // otherwise.
                  if (unitForTime != null) {
                     ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(unitForTime, row, 4);
                  } else if (tmp[0][0] == 1.0D) {
                     ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[2], row, 4);
                  } else {
                     ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.voltageUnits[1], row, 4);
                  }
               } else {
                  if (tmp[0][0] == 1.0D) {
                     if (Math.abs(v[j]) < 0.001D && fac <= 1.0E-6D) {
                        newV[j] = v[j] / 1.0E-6D;
                        fac = 1.0E-6D;
                        ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[0], row, 4);
                        unitForTime = this.currentUnits[0];
                     } else if (Math.abs(v[j]) < 1.0D && fac <= 0.001D) {
                        newV[j] = v[j] / 0.001D;
                        fac = 0.001D;
                        ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[1], row, 4);
                        unitForTime = this.currentUnits[1];
                     } else {
                        fac = 1.0D;
                        newV[j] = v[j];
                        ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[2], row, 4);
                        unitForTime = this.currentUnits[2];
                     }
                  } else if (Math.abs(v[j]) < 1.0D && fac <= 0.001D) {
                     newV[j] = v[j] / 0.001D;
                     fac = 0.001D;
                     ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.voltageUnits[0], row, 4);
                     unitForTime = this.voltageUnits[0];
                  } else {
                     fac = 1.0D;
                     newV[j] = v[j];
                     ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.voltageUnits[1], row, 4);
                     unitForTime = this.voltageUnits[1];
                  }

                  // scale changed: restart so all values share the same unit
                  if (oldFac != fac) {
                     // Set to -1 so the loop increment starts again at 0.
                     j = -1;
                     oldFac = fac;
                  }
               }
            }

            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(newV, row, 3);
            double tmpVal;
            // Duration is stored in ms. Below 1000 it is shown in s, so 500 ms becomes 0.5 s;
            // otherwise it moves to min and then h while at least 60, so 7,200,000 ms becomes 7200
            // s, 120 min, 2 h.
            if ((tmpVal = tmp[4][0]) < 1000.0) {
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.timeUnits[0], row, 6);
               tmpVal /= 1000.0;
            } else {
               if (tmpVal >= 1000.0) {
                  tmpVal /= 1000.0;
                  ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.timeUnits[0], row, 6);
               }

               if (tmpVal >= 60.0D) {
                  tmpVal /= 60.0D;
                  ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.timeUnits[1], row, 6);
               }

               if (tmpVal >= 60.0D) {
                  tmpVal /= 60.0D;
                  ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.timeUnits[2], row, 6);
               }
            }

            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(tmpVal, row, 5);
            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[5][0], row, 7);
            // The termination value uses the other quantity: galvanostat rows get voltage units
            // (mV below 1 V), other rows get µA below 1 mA, mA below 1 A, A otherwise.
            tmpVal = tmp[6][0];
            if (tmp[0][0] == 1.0D) {
               if (Math.abs(tmpVal) < 1.0D) {
                  tmpVal /= 0.001D;
                  ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.voltageUnits[0], row, 9);
               } else {
                  ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.voltageUnits[1], row, 9);
               }
            } else if (Math.abs(tmpVal) < 0.001D) {
               tmpVal /= 1.0E-6D;
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[0], row, 9);
            } else if (Math.abs(tmpVal) < 1.0D) {
               tmpVal /= 0.001D;
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[1], row, 9);
            } else {
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[2], row, 9);
            }

            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(tmpVal, row, 8);
            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[7][0], row, 10);
            // A block longer than 10 arrays carries the impedance id; otherwise the id is 1 and
            // the later arrays sit one index lower.
            if (tmp.length > 10) {
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[8][0], row, 11);
            } else {
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(1, row, 11);
            }

            if (tmp.length > 10) {
               tmpVal = tmp[9][0];
            } else {
               tmpVal = tmp[8][0];
            }

            // Compliance in A shown in µA, mA or A, so 0.0005 becomes 500 µA.
            if (Math.abs(tmpVal) < 0.001D) {
               tmpVal *= 1000000.0;
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[0], row, 13);
            } else if (Math.abs(tmpVal) < 1.0D) {
               tmpVal *= 1000.0;
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[1], row, 13);
            } else {
               ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[2], row, 13);
            }

            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(tmpVal, row, 12);
            // Data interval from the last array, in ms.
            if (tmp.length > 10) {
               setIntervalValue(this.phaseTables[phase], row, tmp[10][0], true);
            } else {
               setIntervalValue(this.phaseTables[phase], row, tmp[9][0], true);
            }
         }
      }

      // Check boxes follow the mask bits; the FX pane keeps its own channels.
      if (!(this.device instanceof PGStatDevice)
              || !((PGStatDevice) this.device).isPolypot() && !((PGStatDevice) this.device).isSecondaryWork()) {
         for (int i = 0; i < this.channelCheckBoxes.length; i++) {
            this.channelCheckBoxes[i].setSelected((this.settings.getChannels() & 1 << i) != 0);
         }
      }

      // Marks loaded rows that break device limits.
      validateSettings(false);
   }


   /**
    * Appends an empty placeholder row to the impedance table; this is an insert event, so
    * tableChanged only revalidates.
    */
   private void addRow5() {
      ((DefaultTableModel) this.impedanceTable.getModel()).addRow(new String[0]);
   }


   /**
    * Appends an empty row to a phase table together with its set-value, termination and
    * current-limit unit combos, creating the vectors on first use.
    */
   private void addPhaseRow(JTable pgStatTable) {
      ((DefaultTableModel) pgStatTable.getModel()).addRow(new String[0]);
      // Each added phase row also gets its own combo boxes, kept index-aligned with the rows of
      // its table.
      this.comboRows.computeIfAbsent(pgStatTable, t -> new Vector<JComboBox<String>>()).addElement(new JComboBox<String>());
      this.comboRows2.computeIfAbsent(pgStatTable, t -> new Vector<JComboBox<String>>()).addElement(new JComboBox<String>());
      this.comboBoxes.computeIfAbsent(pgStatTable, t -> new Vector<JComboBox<String>>()).addElement(new JComboBox<String>(this.currentUnits));
   }


   /**
    * Refreshes the '-' buttons of all phase tables, then the one of the impedance table.
    */
   private void updateAllButtonStates() {
      for(int index = 0; index < this.groupButtons.length; ++index) {
         this.updateButtonState(index, false);
      }

      this.updateButtonState(-1, true);
   }


   /**
    * Dispatches buttons and key bindings: escape and cancel dispose, OK validates and saves, table
    * keystrokes copy, paste or move the editor, and the row buttons add or remove rows.
    */
   @Override
   public final void actionPerformed(ActionEvent event) {
      // Escape closes without touching the setup.
      if (event.getActionCommand() == "escape") {
         this.dispose();
      } else if (event.getSource() == this.okButton) {
         // Commits an open editor so its text reaches the model before validation.
         if (this.impedanceTable.getCellEditor() != null) {
            this.impedanceTable.getCellEditor().stopCellEditing();
         }

         for(int tableIndex = 0; tableIndex < this.phaseTables.length; ++tableIndex) {
            if (this.phaseTables[tableIndex].getCellEditor() != null) {
               this.phaseTables[tableIndex].getCellEditor().stopCellEditing();
            }
         }

         // every table keeps an empty last row; add a new one where the last row has been filled in
         for(int tableIndex = 0; tableIndex < this.phaseTables.length; ++tableIndex) {
            boolean lastRowEmpty = true;
            for(int column = 0; column < this.phaseTables[tableIndex].getColumnCount(); ++column) {
               // A row counts as filled when any of its model cells is non-null.
               if (this.phaseTables[tableIndex].getModel().getValueAt(this.phaseTables[tableIndex].getRowCount() - 1, column) != null) {
                  lastRowEmpty = false;
                  break;
               }
            }

            if (!lastRowEmpty) {
               this.addPhaseRow(this.phaseTables[tableIndex]);
            }
         }

         boolean impedanceLastRowEmpty = true;
         for(int column = 0; column < this.impedanceTable.getColumnCount(); ++column) {
            if (this.impedanceTable.getModel().getValueAt(this.impedanceTable.getRowCount() - 1, column) != null) {
               impedanceLastRowEmpty = false;
               break;
            }
         }

         // Same placeholder rule for the impedance table.
         if (!impedanceLastRowEmpty) {
            this.addRow5();
         }

         // validateSettings returns true on an error, shows its message and leaves the dialog
         // open; only an error-free pass saves.
         if (!this.validateSettings(true)) {
            de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup previousSettings = null;
            // A new setup is created for the device; an existing one is copied first so the result
            // can be compared afterwards.
            if (this.settings == null) {
               this.settings = new de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup(this.device);
            } else {
               previousSettings = this.settings.copy();
            }

            // Combo values are written only for options the device offers.
            if (this.electrodeConfigValues.length > 0) {
               this.settings.setMeasureConfig((Integer)this.firstCombo.getSelectedItem());
            }

            if (this.bandwidthValues.length > 0) {
               this.settings.setBandwidth((Integer)this.secondCombo.getSelectedItem());
            }

            if (this.currentBandwidthValues.length > 0) {
               this.settings.setTiaBandwidth((Integer)this.thirdCombo.getSelectedItem());
            }

            if (this.fourthValues.length > 0) {
               this.settings.setIntegrator((Integer)this.fourthCombo.getSelectedItem());
            }

            if (this.fifthValues.length > 0) {
               this.settings.setSnubber((Integer)this.fifthCombo.getSelectedItem());
            }

            if (this.integerValues6.length > 0) {
               this.settings.setVoltageGain((Integer)this.sixthCombo.getSelectedItem());
            }

            if (this.integerValues7 != null && this.integerValues7.length > 0) {
               this.settings.setSettingMode((Integer)this.seventhCombo.getSelectedItem());
            }

            if (this.boolValues != null) {
               this.settings.setCellOnAfterMeasurement((Boolean)this.boolCombo.getSelectedItem() ? 1 : 0);
            }

            if (this.boolValues2 != null) {
               this.settings.setContinuousSampling((Boolean)this.boolCombo2.getSelectedItem() ? 1 : 0);
            }

            // All impedance lines and blocks are rebuilt from the tables.
            this.settings.clearImpedanceLines();
            this.settings.clearPgStatBlocks();
            Vector<Double> startFrequencies = new Vector<>();
            Vector<Double> stopFrequencies = new Vector<>();
            Vector<Double> impedanceColumn7Values = new Vector<>();
            Vector<Double> impedanceColumn8Values = new Vector<>();
            Vector<Integer> impedanceColumn5Values = new Vector<>();
            Vector<Integer> impedanceColumn6Values = new Vector<>();
            Vector<Integer> impedanceColumn0Values = new Vector<>();
            Vector<Double> impedanceColumn9Values = new Vector<>();
            Vector<Integer> impedanceColumn10Values = new Vector<>();

            // The last row is always the empty placeholder and is skipped; validateSettings has
            // refused any other row with an empty or non-numeric cell.
            for(int row = 0; row < this.impedanceTable.getRowCount() - 1; ++row) {
               startFrequencies.addElement(de.dalrero.mathdsp.utility.MathDspUtils.parseSiNumber(this.impedanceTable.getValueAt(row, 1).toString() + this.impedanceTable.getValueAt(row, 2).toString().replaceAll("Hz", "")));
               stopFrequencies.addElement(de.dalrero.mathdsp.utility.MathDspUtils.parseSiNumber(this.impedanceTable.getValueAt(row, 3).toString() + this.impedanceTable.getValueAt(row, 4).toString().replaceAll("Hz", "")));
               impedanceColumn5Values.addElement(Integer.parseInt(this.impedanceTable.getValueAt(row, 5).toString()));
               impedanceColumn6Values.addElement(Integer.parseInt(this.impedanceTable.getValueAt(row, 6).toString()));
               impedanceColumn7Values.addElement(Double.parseDouble(this.impedanceTable.getValueAt(row, 7).toString()));
               double column8Value = Double.parseDouble(this.impedanceTable.getValueAt(row, 8).toString());
               if (this.device instanceof de.dalrero.mathdsp.hardware.CurrentRangeDevice) {
                  column8Value /= de.dalrero.mathdsp.hardware.CurrentRangeDevice.voltageConversionFactor;
               }

               impedanceColumn8Values.addElement(column8Value);
               impedanceColumn0Values.addElement(Integer.parseInt(this.impedanceTable.getValueAt(row, 0).toString()));
               impedanceColumn9Values.addElement(Double.parseDouble(this.impedanceTable.getValueAt(row, 9).toString()));
               impedanceColumn10Values.addElement(Integer.parseInt(this.impedanceTable.getValueAt(row, 10).toString()));
            }

            // Per-phase collections, cleared and refilled for each phase.
            Vector<Integer> column0Values = new Vector<>();
            Vector<Integer> column1Values = new Vector<>();
            Vector<Integer> blockTypes = new Vector<>();
            Vector<Integer> durations = new Vector<>();
            Vector<Integer> column7Values = new Vector<>();
            Vector<Integer> column10Values = new Vector<>();
            Vector<Integer> column11Values = new Vector<>();
            Vector<Integer> column16Values = new Vector<>();
            Vector<double[]> valueArrays = new Vector<>();
            Vector<Double> column8Quantities = new Vector<>();
            Vector<Double> column12Quantities = new Vector<>();
            Vector<Double> intervals = new Vector<>();

            for(int phase = 0; phase < this.phaseTables.length; ++phase) {
               column0Values.removeAllElements();
               column1Values.removeAllElements();
               blockTypes.removeAllElements();
               durations.removeAllElements();
               column7Values.removeAllElements();
               column10Values.removeAllElements();
               column11Values.removeAllElements();
               valueArrays.removeAllElements();
               column8Quantities.removeAllElements();
               intervals.removeAllElements();
               column12Quantities.removeAllElements();
               column16Values.removeAllElements();

               // The placeholder row is excluded.
               for(int row = 0; row < this.phaseTables[phase].getRowCount() - 1; ++row) {
                  column0Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 0).toString()));
                  column1Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 1).toString()));
                  blockTypes.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 2).toString()));
                  // Duration text: '2' with 'min' becomes '2m' for parseDuration; the result times
                  // 1000 is stored, matching the ms that loadSettings reads.
                  String duration = this.phaseTables[phase].getValueAt(row, 5).toString() + this.phaseTables[phase].getValueAt(row, 6);
                  durations.addElement((int)(de.dalrero.mathdsp.utility.MathDspUtils.parseDuration(duration.replaceAll("min", "m")) * 1000.0D));
                  column7Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 7).toString()));
                  column10Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 10).toString()));
                  column11Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 11).toString()));
                  // Column 16 is only read in extended mode; an empty cell falls back to the value
                  // selected in the first combo box, or to none without electrode configs.
                  if (this.extendedMode) {
                     if (this.phaseTables[phase].getValueAt(row, 16) == null) {
                        column16Values.addElement(this.firstCombo == null ? PgStatSetup.unsetValue : (Integer)this.firstCombo.getSelectedItem());
                     } else {
                        column16Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 16).toString()));
                     }
                  }

                  double[] values = (double[])this.phaseTables[phase].getValueAt(row, 3);

                  // apply the unit of column 4 to each value, except to the indices that the block type leaves as they are
                  for(int valueIndex = 0; valueIndex < values.length; ++valueIndex) {
                     // Only the unit's prefix is appended: 'mV' leaves 'm'.
                     String valueText = values[valueIndex] + this.phaseTables[phase].getValueAt(row, 4).toString().replaceAll("V|A", "");
                     // Entries scaled by the unit: all for Constant and Off; for DPP all but 2, 4
                     // and the last; for SWV all but 3 and the last; for Cyclic all, except the
                     // last when the array is longer than 3. Example: a six-entry Cyclic array
                     // scales entries 0 to 4 and keeps the direction flag at 5.
                     if (blockTypes.get(blockTypes.size() - 1) != 3 && blockTypes.get(blockTypes.size() - 1) != 4 && blockTypes.get(blockTypes.size() - 1) != 2 || blockTypes.get(blockTypes.size() - 1) == 3 && valueIndex != 2 && valueIndex != 4 && valueIndex != values.length - 1 || blockTypes.get(blockTypes.size() - 1) == 4 && valueIndex != 3 && valueIndex != values.length - 1 || blockTypes.get(blockTypes.size() - 1) == 2 && (values.length <= 3 || valueIndex != values.length - 1)) {
                        values[valueIndex] = de.dalrero.mathdsp.utility.MathDspUtils.parseSiNumber(valueText);
                     }
                  }

                  valueArrays.addElement(values);
                  // Termination value and compliance as base-unit numbers; -1 when a cell is empty
                  // or does not parse.
                  column8Quantities.addElement(parseQuantity(this.phaseTables[phase].getValueAt(row, 8), this.phaseTables[phase].getValueAt(row, 9)));
                  column12Quantities.addElement(parseQuantity(this.phaseTables[phase].getValueAt(row, 12), this.phaseTables[phase].getValueAt(row, 13)));
                  // Data interval through readInterval; NaN when its unit is missing.
                  intervals.addElement(readInterval(this.phaseTables[phase], row));
               }

               this.settings.setPhaseRepeat(phase, (Integer)this.executionSpinners[phase].getValue());

               // The ElectrodeConfig argument is passed only in extended mode.
               for(int block = 0; block < column0Values.size(); ++block) {
                  if (this.extendedMode) {
                     this.settings.addPgStatBlock(phase, column0Values.get(block), column1Values.get(block), blockTypes.get(block), valueArrays.get(block), durations.get(block), column7Values.get(block), column8Quantities.get(block), column10Values.get(block), column11Values.get(block), column12Quantities.get(block), intervals.get(block), column16Values.get(block));
                  } else {
                     this.settings.addPgStatBlock(phase, column0Values.get(block), column1Values.get(block), blockTypes.get(block), valueArrays.get(block), durations.get(block), column7Values.get(block), column8Quantities.get(block), column10Values.get(block), column11Values.get(block), column12Quantities.get(block), intervals.get(block));
                  }
               }
            }

            // Impedance lines are added after all phases.
            for(int line = 0; line < startFrequencies.size(); ++line) {
               this.settings.addImpedanceLine(startFrequencies.get(line), stopFrequencies.get(line), impedanceColumn5Values.get(line), impedanceColumn6Values.get(line), impedanceColumn7Values.get(line), impedanceColumn8Values.get(line), impedanceColumn0Values.get(line), impedanceColumn9Values.get(line), impedanceColumn10Values.get(line));
            }

            // The FX pane supplies allocation and mask; otherwise the mask comes from the check
            // boxes.
            if (this.device instanceof de.dalrero.mathdsp.hardware.PGStatDevice && (((de.dalrero.mathdsp.hardware.PGStatDevice)this.device).isPolypot() || ((de.dalrero.mathdsp.hardware.PGStatDevice)this.device).isSecondaryWork())) {
               this.settings.setMasterSlaveCombinations(this.chGroupPane.getMasterSlaveAllocation());
               this.settings.setChannels(this.chGroupPane.getActiveChannelMask());
            } else {
               // Example: CH1 and CH3 checked give 0b101 = 5.
               int channelMask = 0;

               for(int channel = 0; channel < this.channelCheckBoxes.length; ++channel) {
                  if (this.channelCheckBoxes[channel].isSelected()) {
                     channelMask |= 1 << channel;
                  }
               }

               this.settings.setChannels(channelMask);
            }

            // Compensation is reinitialised unless isSameSetup reports the new setup equal to the
            // previous copy, which is null for a new setup.
            if (!de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup.isSameSetup(this.settings, previousSettings)) {
               this.settings.initCompensation();
            }

            // Disposing ends the blocking setVisible in the constructor.
            this.dispose();
         }
      } else if (event.getSource() == this.cancelButton) {
         // Cancel leaves the setup as it was.
         this.dispose();
      } else if (event.getSource() instanceof JTable) {
         if (event.getActionCommand().equals("paste")) {
            this.pasteClipboard((JTable)event.getSource());
         } else if (event.getActionCommand().equals("copy")) {
            copySelection((JTable)event.getSource());
         } else if (event.getActionCommand().equals("right") || event.getActionCommand().equals("left")) {
            this.moveCellSelection(event.getActionCommand().equals("right"), (JTable)event.getSource());
         }
      } else if (event.getSource() == this.runButton) {
         this.toggleAllSelected();
      } else if (event.getActionCommand() == "addRow") {
         this.addRowForButton((JButton)event.getSource());
      } else if (event.getActionCommand() == "removeRow") {
         this.removeRowForButton((JButton)event.getSource());
      } else if (event.getActionCommand() == "advancedSimpleView") {
         this.toggleColumnView();
      } else if (event.getSource() == this.addMainRowButton) {
         // With no selection, -1 inserts the new row at the top.
         this.insertRowAfter(this.impedanceTable, this.impedanceTable.getSelectedRow());
      } else if (event.getSource() == this.clearButton) {
         int selectedRow;
         // A selected row other than the last is removed and the selection stays at its index;
         // removing the selected last row moves the selection up one.
         if ((selectedRow = this.impedanceTable.getSelectedRow()) >= 0 && selectedRow != this.impedanceTable.getRowCount() - 1) {
            ((DefaultTableModel)this.impedanceTable.getModel()).removeRow(this.impedanceTable.getSelectedRow());
            if (this.impedanceTable.getSelectedRow() == -1) {
               this.impedanceTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
            }
         } else if (selectedRow == this.impedanceTable.getRowCount() - 1) {
            ((DefaultTableModel)this.impedanceTable.getModel()).removeRow(this.impedanceTable.getSelectedRow());
            this.impedanceTable.getSelectionModel().setSelectionInterval(selectedRow - 1, selectedRow - 1);
         }

         // An emptied table gets a new placeholder row.
         if (this.impedanceTable.getRowCount() == 0) {
            this.addRow5();
            this.impedanceTable.getSelectionModel().setSelectionInterval(0, 0);
         }

         this.updateButtonState(-1, true);
      }

   }


   /**
    * Inserts after the selected row of the table whose '+' was pressed.
    */
   private void addRowForButton(JButton sourceButton) {
      for(int index = 0; index < this.phaseButtons.length; ++index) {
         if (sourceButton == this.phaseButtons[index]) {
            this.insertRowAfter(this.phaseTables[index], this.phaseTables[index].getSelectedRow());
         }
      }

   }


   /**
    * Removes the selected row of the matching table and the unit combos at the same index, keeping
    * the combo vectors aligned with the rows.
    */
   private void removeRowForButton(JButton sourceButton) {
      for(int index = 0; index < this.groupButtons.length; ++index) {
         if (sourceButton == this.groupButtons[index]) {
            JTable table = this.phaseTables[index];
            int selectedRow;
            if ((selectedRow = table.getSelectedRow()) >= 0 && selectedRow != table.getRowCount() - 1) {
               ((DefaultTableModel)table.getModel()).removeRow(selectedRow);
               // Bounds checks skip vectors already shorter than the row index.
               if (selectedRow < this.comboRows.get(table).size()) {
                  this.comboRows.get(table).remove(selectedRow);
               }

               if (selectedRow < this.comboRows2.get(table).size()) {
                  this.comboRows2.get(table).remove(selectedRow);
               }

               if (selectedRow < this.comboBoxes.get(table).size()) {
                  this.comboBoxes.get(table).remove(selectedRow);
               }

               if (table.getSelectedRow() == -1) {
                  table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
               }
            } else if (selectedRow == table.getRowCount() - 1) {
               ((DefaultTableModel)table.getModel()).removeRow(selectedRow);
               if (selectedRow < this.comboRows.get(table).size()) {
                  this.comboRows.get(table).remove(selectedRow);
               }

               if (selectedRow < this.comboRows2.get(table).size()) {
                  this.comboRows2.get(table).remove(selectedRow);
               }

               if (selectedRow < this.comboBoxes.get(table).size()) {
                  this.comboBoxes.get(table).remove(selectedRow);
               }

               table.getSelectionModel().setSelectionInterval(selectedRow - 1, selectedRow - 1);
            }

            // With no rows left, insertRowAfter puts a fresh row at index 0.
            if (table.getRowCount() == 0) {
               this.insertRowAfter(table, 0);
               table.getSelectionModel().setSelectionInterval(0, 0);
            }

            this.updateButtonState(index, false);
         }
      }

   }


   /**
    * Inserts an empty row after row and, for phase tables, unit combos at the same index. Example:
    * with 3 rows and row 1 selected the new row gets index 2; an empty table or row -1 gives index
    * 0.
    */
   private void insertRowAfter(JTable table, int row) {
      int inserted = table.getRowCount() == 0 ? 0 : row + 1;
      ((DefaultTableModel)table.getModel()).insertRow(inserted, new String[0]);
      // a phase row gets its unit editors at the same index
      if (this.comboRows.containsKey(table)) {
         this.comboRows.get(table).add(inserted, new JComboBox<String>());
         this.comboRows2.get(table).add(inserted, new JComboBox<String>());
         this.comboBoxes.get(table).add(inserted, new JComboBox<String>(this.currentUnits));
      }

      // Refreshes the '-' button that belongs to the table.
      if (table == this.impedanceTable) {
         this.updateButtonState(-1, true);
      } else {
         for(int tableIndex = 0; tableIndex < this.phaseTables.length; ++tableIndex) {
            if (this.phaseTables[tableIndex] == table) {
               this.updateButtonState(tableIndex, false);
               break;
            }
         }
      }

   }

    /**
     * Enables a table's '-' button only when it has more than one row. A phase index with
     * impedance false handles a phase table; -1 with impedance true handles the impedance table.
     */
    private void updateButtonState(int phase, boolean impedance)
    {
        if (  impedance == false   )
        {
            if (   ((phaseTables != null && phaseTables[phase] != null) && (groupButtons != null && groupButtons[phase] != null))  )
            {
                // One row left: disable and stop.
                if (   (phaseTables[phase].getRowCount() == 1)  )
                {
                    if ((groupButtons[phase].isEnabled()))
                    {
                        groupButtons[phase].setEnabled(false);
                    }   
                    return;
                }
                
                
            
                if (   (phaseTables[phase].getRowCount() > 1)  )
                {
                    if (  !(groupButtons[phase].isEnabled())  )
                    {
                        groupButtons[phase].setEnabled(true);
                        return;
                    }
                }
            }
        }
        
        if (   ( impedance == true )  &&  (impedanceTable != null)  )
        {
            if (    impedanceTable != null &&  clearButton != null )
            {
                if (   (impedanceTable.getRowCount() > 1)  )
                {
                    if (  !(clearButton.isEnabled())  )
                    {
                        clearButton.setEnabled(true);
                        return;
                    }
                }
            
                if (   (impedanceTable.getRowCount() == 1)  )
                {
                    if ((clearButton.isEnabled()))
                    {
                        clearButton.setEnabled(false);
                    }
                }
            
            }
        }
        
    }


    
    /**
     * Deselects every box when all are checked, otherwise checks all; with 2 of 4 checked, all 4
     * end up checked.
     */
    private void toggleAllSelected()
    {
        boolean flag = true;
        
        
        for (int i = 0; i < channelCheckBoxes.length; i ++)
        {
            flag &= channelCheckBoxes[i].isSelected();
        }
        
        for (int i = 0; i < channelCheckBoxes.length; i ++)
        {
            channelCheckBoxes[i].setSelected(!flag);
        }
        
    }


    /**
     * Reacts to cell updates: fills dependent cells of the edited row and appends a placeholder
     * row when the last row was edited. Insert and delete events skip straight to the final
     * validation and button refresh.
     */
    @Override
	public final void tableChanged(final TableModelEvent e)
    {
        if (  e.getType() == TableModelEvent.UPDATE)
        {
            final DefaultTableModel tmpmodel = (DefaultTableModel)e.getSource();
            
            // Impedance table: only the Device10V rule and the placeholder row apply.
            if (  tmpmodel == impedanceTable.getModel()  )
            {
                
                int[] row;
                int[] col;
                JTable table;

                table = impedanceTable;
                
                if ( (table == null) )
                {
                	return;
                }
                // Single-element arrays for the edited row and column, so the loops below run
                // once; a whole-row update reports column -1 and matches none of the column rules.
                row = new int[]{ e.getFirstRow() };
                col = new int[]{ e.getColumn() };

                for (int i = 0; i <= row.length-1; i++)
                {
                    for (int j = 0; j <= col.length-1; j++)
                    {
                        if (  (device instanceof Device10V)  )
                      {
                            // An edit to any other column resets id to 1 and pulse delay with unit
                            // to 0; those writes fire nested updates on columns 0, 9 and 10, which
                            // this check lets through.
                            if (  (col[0] != 0)  &&  (col[0] != 9)  &&  (col[0] != 10) )
                            {
                                 table.setValueAt( 1 , row[0] , 0);
                                 table.setValueAt( 0 , row[0] , 9);
                                 table.setValueAt( 0 , row[0] , 10);
                            }
                            
                        }

                    }
                    
                    /* add a new row if changed row is last row*/
                    if (  row[0] == impedanceTable.getRowCount() -1  )
                    {
                        // The placeholder has become a real row, so a new empty one is appended.
                        addRow5();
                    }
                    
                }

            }
            else
            {

                int[] row;
                int[] col;
                JTable table;
                int phase=-1;
                table = null;

                // Finds which phase table fired; its index is the phase used for the cache.
                for (int i = 0; i < phaseTables.length; i++)
                {
                
                    if (  tmpmodel == phaseTables[i].getModel()  )
                    {
                        table = phaseTables[i];
                        phase = i;
                    }
                }

                if ( (table == null) )
                {
                	return;
                }
                row = new int[]{ e.getFirstRow() };
                col = new int[]{ e.getColumn() };
                
                for (int i = 0; i <= row.length-1; i++)
                {
                    for (int j = 0; j <= col.length-1; j++)
                    {
                        // Mode changed: refill the row's unit lists, then set default units and
                        // dependent values.
                        if (  col[j] == 0  )
                        {

                            if (  row[i] < (comboRows.get(table).size())  )
                            {
                                comboRows.get(table).get(row[i]).removeAllItems();
                                

                                // Units swap with the mode: galvanostat (1) sets a current and
                                // terminates on a voltage; potentiostat (2) and all other modes
                                // the reverse.
                                String[] tmpunits = null;
                                String[] tmpunits2 = null;
                                if (  table.getValueAt(row[i], 0) != null )
                                {
                                
                                    if ( ((int)((Integer)table.getValueAt(row[i], 0)) == 2)  )
                                    {
                                        tmpunits = voltageUnits;
                                        tmpunits2 = currentUnits;
                                    }
                                    else if (   ((int)((Integer)table.getValueAt(row[i], 0)) == 1)   )
                                    {
                                        tmpunits =currentUnits;
                                        tmpunits2 =voltageUnits;
                                    }
                                    else
                                    {
                                        tmpunits = voltageUnits;
                                        tmpunits2 = currentUnits;
                                    }
                                    
                                    for (int k = 0; k < tmpunits.length; k++)
                                
                                    {
                                        comboRows.get(table).get(row[i]).addItem(tmpunits[k]);

                                    }


                                    comboRows2.get(table).get(row[i]).removeAllItems();
                                    for (int k = 0; k < tmpunits2.length; k++)
                                
                                    {
                                        comboRows2.get(table).get(row[i]).addItem(tmpunits2[k]);
                                    }

                                    
                                    // The listener is detached while defaults are written, so
                                    // these writes do not re-enter this method; it is reattached
                                    // at the end of this block.
                                    table.getModel().removeTableModelListener(this);
                                    // The last, largest unit is the default: V and A, or A and V
                                    // for a galvanostat row.
                                    table.setValueAt(tmpunits[tmpunits.length-1], row[i], 4);
                                    table.setValueAt(tmpunits2[tmpunits2.length-1], row[i], 9);
                                    // Recorded as an automatic value for the change highlight.
                                    storeCellValue(phase, row[i], 9, tmpunits2[tmpunits2.length-1]);
                                   
                                    
                                    // OCP: function Off and set value {0}; a BasicFrontEnd also
                                    // gets range 1 and compliance 0.
                                    if (    ((int)((Integer)table.getValueAt(row[i], 0)) == 4)   )
                                    {
                                        table.setValueAt( 0 , row[i],2);
                                        table.setValueAt( new double[]{0} , row[i],3);   
                                        
                                        if (   (device instanceof BasicFrontEnd)   )
                                        {
                                            table.setValueAt( 1 , row[i],1);   
                                            setCompliance(phase, row[i], 0);
                                        }

                                        
                                    }              
                                    else
                                    { 
                                        // Other modes: the function editor is reinstalled, and a
                                        // row still on Off is switched to Constant.
                                        applyModeRenderer(modeCombo);

                                        if (   (table.getValueAt(row[i], 2) == null) )
                                        {
                                        
                                        }
                                        else if (  ((int)((Integer)table.getValueAt(row[i], 2)) == 0) )
                                        {
                                            table.setValueAt(1 , row[i],2);        
                                        }
                                    }
                                    
                                    /* if no impedance, disable impedance mode */
                                    
                                    if(  (   (device instanceof PGStatDevice && !(((PGStatDevice)device).isImpedanceEnabled()))  ||   (device instanceof EpcosDevice && !(EpcosDevice.isUnsupported()))  ) )
                                    {
                                        table.setValueAt(0, row[i], 10);
                                        table.setValueAt(1, row[i], 11);

                                    }
                                    
                                    // A Device10V keeps impedance id 1.
                                    if (  (device instanceof Device10V)  )
                                    {
                                        table.setValueAt(1, row[i], 11);
                                    }
                                    
                                    /* set compliance to 0 for modes 0, 2 and 4 */
                                    
                                    if (    (   (device instanceof BasicFrontEnd) || (device instanceof AdvancedFrontEnd) || (device instanceof ExtendedFrontEnd)  )    &&
 (((int)((Integer)table.getValueAt(row[i], 0)) == 0) || ((int)((Integer)table.getValueAt(row[i], 0)) == 2) || ((int)((Integer)table.getValueAt(row[i], 0)) == 4)  )  )
                                    {

                                        setCompliance(phase, row[i], 0);   
                                                                            
                                    }
                                    
                                    // Front ends in galvanostat mode take the compliance from the
                                    // current value of the selected range.
                                    if (     (  (device instanceof BasicFrontEnd) || (device instanceof AdvancedFrontEnd) || (device instanceof ExtendedFrontEnd)    )    &&   ((int)(Integer)table.getValueAt(row[i], 0) ==  1)    &&  (table.getValueAt(row[i], 1) != null)   )
                                    {
                                        int value0 = (int)(Integer)table.getValueAt(row[i],1);
                                        
                                        double tmpval = readCompliance(table,row[i]);
                                        tmpval = ((PGStatDevice)device).getCurrentRangeValue(value0);
                                        setCompliance(phase, row[i], tmpval);   

                                    }
                                    
                                    // A Device5V is forced to range 1 with that range's
                                    // compliance.
                                    if (   (device instanceof Device5V) )
                                    {
                                        table.setValueAt( 1 , row[i],1);
                                        setCompliance(phase, row[i], ((Device5V)device).getCurrentRangeValue(1));   

                                    }
                                    
                                    // High and low current devices: no termination and compliance
                                    // 0.
                                    if (  (device instanceof HighCurrentDevice) || (device instanceof LowCurrentDevice)  )   
                                    {
                                        table.setValueAt(0, row[i], 7);
                                        storeCellValue(phase, row[i], 7, 0);
                                        setCompliance(phase, row[i], 0);   
                                    }
                                    
                                   
                                    
                                    // A CurrentRangeDevice is forced to mode 3, Constant, range 1,
                                    // no termination and compliance 0, whatever mode was chosen.
                                    if (  device instanceof CurrentRangeDevice  )
                                    {
                                        table.setValueAt(3,row[i],0);
                                        
                                        
                                        table.setValueAt(1,row[i],2);
                                        table.setValueAt(1, row[i], 1);
                                        table.setValueAt(0, row[i], 7);
                                        storeCellValue(phase, row[i], 7, 0);
                                        setCompliance(phase, row[i], 0);   

                                    }
                                   
                                    // An empty termination operator and value become 0 and are
                                    // recorded.
                                    if (  table.getValueAt(row[i], 7) == null )
                                    {
                                        table.setValueAt(0,row[i],7);
                                        storeCellValue(phase, row[i], 7, 0);
                                    }
                                    if (  table.getValueAt(row[i], 8) == null  ||   table.getValueAt(row[i], 8).toString().isEmpty()  )
                                    {
                                        table.setValueAt(0,row[i],8); 
                                        storeCellValue(phase, row[i], 8, 0);
                                    }
                                    
                                    table.getModel().addTableModelListener(this);
                                }
                            }
                            
                        }
                        
                        
                        /* set value boxes according to current mode */
                        else if (   col[j] == 2  )   
                        {
                            table.getModel().removeTableModelListener(this);
                            // Device values used as defaults for the DPP and SWV entries; 0 for
                            // other devices.
                            double minStepWidth = 0;
                            double minPulseWidth = 0;
                            double minStepHeight = 0;
                            
                            if (device instanceof PGStatDevice)
                            {
                                minStepWidth = ( (PGStatDevice)device).getMaxCurrent();
                                minPulseWidth = ( (PGStatDevice)device).getMinVoltage();
                                minStepHeight = ( (PGStatDevice)device).getMeanValue();
                            }
                            if (    (table.getValueAt(row[i], 2) != null )  )
                            {
                                // SWV on high or low current devices: impedance count 0.
                                if (  ((  (device instanceof HighCurrentDevice) || (device instanceof LowCurrentDevice)  ) && ((int)((Integer)table.getValueAt(row[i], 2)) == 4) )  )
                                {
                                    table.setValueAt(0, row[i], 10); 
                                }

                                // A PolyPotDevice is forced to Constant with compliance and
                                // termination value 0.
                                if (  (  device instanceof PolyPotDevice  )  )
                                {
                                    table.setValueAt(0, row[i], 12);
                                    storeCellValue(phase, row[i], 12, 0);
                                    table.setValueAt(1, row[i], 2);
                                    table.setValueAt(0,row[i],8); 
                                    storeCellValue(phase, row[i], 8, 0);
                                }

                                // SWV rows, and DPP rows below, get compliance 0.
                                if (    ((int)((Integer)table.getValueAt(row[i], 2)) == 4)  )
                                {
                                    table.setValueAt(0, row[i], 12);
                                    storeCellValue(phase, row[i], 12, 0);
                                }

                                if (    ((int)((Integer)table.getValueAt(row[i], 2)) == 3)  )
                                {
                                    table.setValueAt(0, row[i], 12);
                                    storeCellValue(phase, row[i], 12, 0);
                                }

                                  // New array by function: Cyclic six zeros; Constant and Off {0};
                                  // DPP {0, 0, minStepWidth, minStepHeight, minPulseWidth, 0, 0};
                                  // SWV {0, 0, minStepHeight, minPulseWidth, 0, 0}.
                                  if (table.getValueAt(row[i], 3) == null)
                                    {


                                        if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 2)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0,0,0,0,0,0}      , row[i],3);  
                                        }

                                        else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 1)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0.0}      , row[i],3);  
                                        }
                                        
                                        else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 0)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0.0}      , row[i],3);  
                                        }
                                        else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 3)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0.0, 0.0, minStepWidth, minStepHeight, minPulseWidth, 0.0, 0.0}      , row[i],3);  
                                        }
                                        else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 4)   )
                                        {
                                            table.setValueAt( 
                                            new double[]{0.0, 0.0, minStepHeight, minPulseWidth, 0.0, 0.0}      , row[i],3);  
                                        }
                                }


                            
                                else
                                {
                                    // An existing array is resized so it matches the length
                                    // expected for the current column-2 value. The first entries
                                    // are kept and device defaults fill the step fields. A Cyclic
                                    // array of up to six values stays as it is; its dialog pads it.
                                    if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 2)   )
                                    {
                                        // Cyclic keeps arrays of up to six entries; a longer one,
                                        // such as a seven-entry DPP array, is cut to its first
                                        // six.
                                        double[] tmptable5 = (double[])table.getValueAt(row[i], 3);
                                        if(  tmptable5.length > 5  )
                                        {
                                            table.setValueAt( 
                                                new double[]{tmptable5[0],tmptable5[1],tmptable5[2],tmptable5[3],tmptable5[4],tmptable5[5]}      , row[i],3);  
                                        }
                                    }

                                    else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 1)   )
                                    {
                                        // Constant keeps only the first entry.
                                        double[] tmptable5 = (double[])table.getValueAt(row[i], 3);
                                        table.setValueAt( 
                                        new double[]{tmptable5[0]}      , row[i],3);  
                                    }
                                    else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 0)   )
                                    {
                                        table.setValueAt( 
                                        new double[]{0.0}      , row[i],3);  
                                    }
                                    else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 3)   )
                                    {
                                        // DPP keeps one or two leading values and appends
                                        // defaults; a seven-entry array is kept. Example: {1.5}
                                        // becomes {1.5, 1.5, minStepWidth, minStepHeight,
                                        // minPulseWidth, 0, 0}.
                                        double[] tmptable5 = (double[])table.getValueAt(row[i], 3);
                                        if (tmptable5 != null)
                                        {
                                            if (tmptable5.length == 1)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[0], minStepWidth, minStepHeight, minPulseWidth, 0.0, 0.0}  , row[i],3);  
                                            }
                                            else if (tmptable5.length > 1 && tmptable5.length < 7)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[1], minStepWidth, minStepHeight, minPulseWidth, 0.0, 0.0}  , row[i],3);  
                                            }
                                            else if (tmptable5.length == 7)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[1], tmptable5[2], tmptable5[3], tmptable5[4], tmptable5[5], tmptable5[6]} , row[i],3);  
                                            }
                                        }
                                        
                                    }
                                    else if (   ((int)((Integer)table.getValueAt(row[i], 2)) == 4)   )
                                    {
                                        // SWV: a one-entry array repeats its value as min and max,
                                        // two to six entries keep the first two, then defaults
                                        // follow. Example: {0.2, 0.8, 9} becomes {0.2, 0.8,
                                        // minStepHeight, minPulseWidth, 0, 0}.
                                        double[] tmptable5 = (double[])table.getValueAt(row[i], 3);
                                        if (tmptable5 != null)
                                        {
                                            if (tmptable5.length == 1)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[0], minStepHeight, minPulseWidth, 0.0, 0.0}  , row[i],3);  
                                            }
                                            else if (tmptable5.length > 1 && tmptable5.length < 7)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[1], minStepHeight, minPulseWidth, 0.0, 0.0}  , row[i],3);  
                                            }
                                            else if (tmptable5.length == 6)
                                            {
                                                table.setValueAt(  new double[]{tmptable5[0], tmptable5[1], tmptable5[2], tmptable5[3], tmptable5[4], tmptable5[5]} , row[i],3);  
                                            }
                                        }
                                        
                                    }
                                
                                }


                            }
                            
                            // Listener reattached after the defaults are in place.
                            table.getModel().addTableModelListener(this);
                        }

                        
                        else if (  col[j] == 1   )
                        {
                            /* update compliance when the gain changes, except for modes 0, 2 and 4 on front-end devices */
                            if (         
                                (table.getValueAt(row[i], 1) != null) && !(
                                ((device instanceof BasicFrontEnd) || (device instanceof AdvancedFrontEnd) || (device instanceof ExtendedFrontEnd)  )   && 
                                ( (int)(Integer)table.getValueAt(row[i], 0)== 0    ||
                                (int)(Integer)table.getValueAt(row[i], 0)== 2    || (int)(Integer)table.getValueAt(row[i], 0)== 4)  
                                    )   )              
                            {
                                
                                    
                                    int value0 = (int)(Integer)table.getValueAt(row[i],1);
                                    
                                    
                                    
                                    // Current compliance in A, or NaN when empty or unparsable.
                                    double tmpval = readCompliance(table, row[i]);
                                    if (   device instanceof EpcosDevice    )//clamp to 0.0001 for gain 2, to 0.1 otherwise
                                    {
                                        // Example: 0.5 A on range 2 is clamped to 0.0001; an empty
                                        // compliance also becomes the limit of its range.
                                        if (value0 == 2)
                                        {
                                            if (  Double.isNaN(tmpval)  )
                                            {
                                                tmpval = 0.0001;
                                            }
                                            else if (   tmpval > 0.0001  )
                                            {
                                                tmpval = 0.0001;
                                            }
                                            else if (   tmpval < -0.0001  )
                                            {
                                                tmpval = -0.0001;
                                            }
                                        }//end if value0==2
                                        else
                                        {
                                            if (  Double.isNaN(tmpval)  )
                                            {
                                                tmpval = 0.1;
                                            }
                                            else if (   tmpval > 0.1  )
                                            {
                                                tmpval = 0.1;
                                            }
                                            else if (   tmpval < -0.1  )
                                            {
                                                tmpval = -0.1;
                                            }
                                        }//end if value0 == else
                                    }
                                    else
                                    {
                                        // Other devices take the range's own current value,
                                        // replacing any typed limit.
                                        tmpval = ((PGStatDevice)device).getCurrentRangeValue(value0);
                                    }
                                    
                                    
                                    // These writes fire nested updates on columns 12 and 13 while
                                    // the listener is attached; they reach only validation and the
                                    // placeholder check.
                                    setCompliance(phase, row[i], tmpval); 
                            }                          
                                    
                        }//end if col[j] == 1 
                        

                        else if (   (   (device instanceof Device10V) || (device instanceof Device5V)  ) &&
                                            (     col[j] == 14     || col[j] == 15    ) &&
                                    (table.getValueAt(row[i], 14) != null ) && (table.getValueAt(row[i], 15) != null )
                                )   //column data interval check triggers when either the value or time unit is changed
                        {
                            // Data interval check for a Device10V or Device5V when value or unit
                            // changes.
                            String unit = (String)table.getValueAt(row[i], 15);
                            double sec =  0.0D;
                            double value;

                            

                            // The value is a Double after loading or a String from the editor,
                            // where a decimal comma is accepted: '0,5' becomes 0.5.
                            if ( table.getValueAt(row[i], 14) instanceof Double)
                            {
                                value = (double) table.getValueAt(row[i], 14);
                            }
                            
                            else
                            {
                                value = Double.parseDouble(( (String)table.getValueAt(row[i], 14) ).replaceAll(",", "."));
                            }
                            int multiplier = 1;

                            // min multiplies by 60, h by 3600, s keeps 1.
                            if (  unit == timeUnits[1]  )
                            {
                                multiplier = 60;
                            }
                            else if (   unit ==  timeUnits[2]   )
                            {
                                multiplier = 3600;
                            }

                            sec = value*multiplier;


                            // Below 0.01 s, or not a number, the user is told and the cell is
                            // reset to 0.01 s; 0.005 s is an example.
                            if (  !(sec >= 0.01D   )  )
                            {
                                JOptionPane.showMessageDialog(this, "Measure Interval cannot be lower than 0.01s", "", JOptionPane.ERROR_MESSAGE);
                                
                                table.setValueAt(0.01, row[i], 14);
                                table.setValueAt(timeUnits[0], row[i], 15);
                                
                            }                
                        }//end data interval check

                        
                    }//for j
                    
                    
                    
                    /* add a new row if changed row is last row*/
                    if (  row[i] == table.getRowCount()-1  )
                    {
                        // The placeholder was edited: append a new row with its unit combos.
                        addPhaseRow(table);
                    }
                    
                }//for i
                
            }//else

        }//if TableModelEvent.update

        // Every event, inserts and deletes included, ends with validation and a button refresh.
        validateSettings(false);


        // Re-enables the expand buttons and refreshes the change highlight.
        enablePhaseButtons();
        updateAllButtonStates();

        
    }


    /**
     * Reads the current limit from columns 12 and 13 in base units: '500' with 'µA' gives '500µ'
     * for parseSiNumber. Any failure, an empty cell included, gives NaN.
     */
    private static double readCompliance(final JTable table, final int row)
    {//Returns compliance in A if successful parse operation, otherwise Double.NaN
        double tmpval;
        String tmpstr;

        try{
        //parse compliance
        tmpstr = table.getValueAt(row, 12).toString()+table.getValueAt(row, 13).toString().replaceAll("V|A", "");
        tmpval = MathDspUtils.parseSiNumber( tmpstr  );

        }
        
        catch(Exception e)
        {
                                        tmpval = Double.NaN;
        }

        return tmpval;
    }


    /**
     * Writes a compliance given in A into columns 12 and 13 with a fitting unit and records both
     * as automatic values: 0.0005 becomes 500 µA, 0.25 becomes 250 mA, 2 stays 2 A, and 0 shows as
     * 0 µA.
     */
    private void setCompliance(final int cell, final int row, final double value)
    {

        String tmpunit;
        JTable table = phaseTables[cell];

        double tmpval = value;

        if (   Math.abs(tmpval) < 0.001 ) //if value in amps smaller than 1mA switch units to uA
        {
            tmpval *= 1000000;
            tmpunit = currentUnits[0];
        }
        
        else if (   Math.abs(tmpval) < 1 ) //elseif value in amps smaller than 1A switch units to mA
        {
            tmpval *= 1000;
            tmpunit = currentUnits[1];
        }
        else //else use A
        {
            tmpunit = currentUnits[2];
        }
        table.setValueAt(tmpunit, row, 13);
        storeCellValue(cell,row, 13,tmpunit);
        table.setValueAt(tmpval, row, 12);
        storeCellValue(cell,row, 12,tmpval);
    }


    /**
     * Reads the data interval from columns 14 and 15 through parseDuration after turning 'min'
     * into 'm'; a missing unit or a parse failure gives NaN, which validateSettings rejects.
     */
    private static double readInterval(final JTable table, final int row)
    {
        double tmpval;
        String tmpstr;

        try{
            if (   table.getValueAt(row, 15) == null  )
            {
                throw new Exception("No DataInterval unit selected");
            }
            //parse data interval
            tmpstr = table.getValueAt(row, 14).toString()+table.getValueAt(row, 15);
            tmpval = MathDspUtils.parseDuration( tmpstr.replaceAll("min", "m")  );

        }
        
        catch(Exception e)
        {
        	tmpval = Double.NaN;
        }

    	    return tmpval;
    }




    /**
     * Writes a data interval given in ms into columns 14 and 15: from 1000 it is divided down to
     * s, then to min and h while at least 60, so 90,000 becomes 90 s and then 1.5 min. Below 1000
     * the value is written unchanged with unit s.
     */
    private void setIntervalValue(final JTable table, final int row, double interval, final boolean updateTable)
    {

        if (   interval < 1000 )
        {
            table.setValueAt(timeUnits[0], row, 15);
        }
        
        else if (   interval >= 1000 ) //depending on value, distribute to mins, hours
        {
            interval /= 1000;
            table.setValueAt(timeUnits[0], row, 15);

            
            if (   (interval >= 60)   )
            {
                interval /= 60;
                table.setValueAt(timeUnits[1], row, 15);
            }
            
            if (   (interval >= 60)   )
            {
                interval /= 60;
                table.setValueAt(timeUnits[2], row, 15);
            }
            
        }

        table.setValueAt(interval, row, 14);



    }




    /**
     * Joins the value with the unit's prefix ('V' or 'A' removed) and parses it; returns -1 on any
     * failure, a null value or unit included.
     */
    private static double parseQuantity(Object value, Object unit)
	{
		
		try{
		return MathDspUtils.parseSiNumber( value.toString()+unit.toString().replaceAll("V|A", "")  );

		}
		
		catch(Exception ignored)
		{
		    return -1;
		}
		
	}

	
	/**
	 * Checks the phase tables, the impedance table and the channel selection, marks faulty rows
	 * and optionally reports the problem in a dialog. Returns true if any error was found.
	 */
	private boolean validateSettings(final boolean showDialog)
	{
		// Nothing is checked before buildUi has created the tables and a channel selection; the
		// result is then 'no error'.
		if (this.phaseTables != null && this.impedanceTable != null &&
		    (this.chGroupPane != null || this.channelCheckBoxes != null))
		{
			final int rowCountImp = this.impedanceTable.getRowCount();
			boolean error = false;
			boolean notEnoughImpRows = false;
			// Per-phase rows to mark red; impRows collects the impedance rows.
			final Vector[] pgRows = new Vector[this.phaseTables.length];
			final Vector impRows = new Vector();
			final Vector[] pgstatTableIds = new Vector[this.phaseTables.length];
			// First phase row using each impedance id, marked when that id is missing from the
			// impedance table.
			final HashMap allocationRowImpID = new HashMap();
			int pgTotalRowCount = 0;
			for (int phase = 0; phase < this.phaseTables.length; ++phase)
			{
				pgRows[phase] = new Vector();
				pgstatTableIds[phase] = new Vector();
				final int phaseRepeat = ((Integer) this.executionSpinners[phase].getValue()).intValue();
				// The placeholder row is not counted.
				final int rowCountPG = this.phaseTables[phase].getRowCount() - 1;
				// Blocks are counted with their executions: 3 rows run twice plus 1 row once give
				// 7.
				pgTotalRowCount += rowCountPG * phaseRepeat;
				for (int i = 0; i < rowCountPG; ++i)
				{
					int impCount;
					// Each check throws to mark the row; any exception, whether explicit or from
					// parsing, a null cell or a cast, lands in the catch below.
					try
					{
						final int tmpMode = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 0).toString());
						final int tmpGain = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 1).toString());
						final int tmpType = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 2).toString());
						// The mode must be one the device allows.
						if (this.modeModel.getIndexOf(Integer.valueOf(tmpMode)) == -1)
						{
							throw new Exception();
						}
						// Constant: the value is scaled by its unit, then bounded by mode.
						// Galvanostat values use the range limits (EpcosDevice: 0.1 on range 1,
						// 0.0001 on range 2); other modes use the DAC limits (EpcosDevice: 5).
						if (tmpType == 1)
						{
							final double[] valueAt;
							final String tmpString = (valueAt = (double[]) this.phaseTables[phase].getValueAt(i, 3))[0] +
							                         this.phaseTables[phase].getValueAt(i, 4).toString()
							                                 .replaceAll("V|A", "");
							final double[] tmpSetValue;
							tmpSetValue = new double[1];
							tmpSetValue[0] = MathDspUtils.parseSiNumber(tmpString);
							if (tmpMode == 1)
							{
								if (this.device instanceof EpcosDevice)
								{
									if (tmpGain == 1)
									{
										if (Math.abs(tmpSetValue[0]) > 0.1)
										{
											throw new Exception();
										}
										if (Math.abs(tmpSetValue[0]) < -0.1)
										{
											throw new Exception();
										}
									}
									else if (tmpGain == 2)
									{
										if (Math.abs(tmpSetValue[0]) > 0.0001)
										{
											throw new Exception();
										}
										if (Math.abs(tmpSetValue[0]) < -0.0001)
										{
											throw new Exception();
										}
									}
								}
								else
								{
									// Upper bound getCurrentRangeValue and lower bound
									// getVoltageRangeValue of the selected range, both applied to
									// the absolute value.
									if (Math.abs(tmpSetValue[0]) > ((PGStatDevice) this.device)
											.getCurrentRangeValue(tmpGain))
									{
										throw new Exception();
									}
									if (Math.abs(tmpSetValue[0]) < ((PGStatDevice) this.device)
											.getVoltageRangeValue(tmpGain))
									{
										throw new Exception();
									}
								}
							}
							else
							{
								if (this.device instanceof EpcosDevice && Math.abs(tmpSetValue[0]) > 5.0)
								{
									throw new Exception();
								}
								if (this.device instanceof EpcosDevice && Math.abs(tmpSetValue[0]) < -5.0)
								{
									throw new Exception();
								}
								// Absolute value between getDacMinAt(0) and getDacValueAt(0).
								if (this.device instanceof PGStatDevice)
								{
									if (Math.abs(tmpSetValue[0]) > ((PGStatDevice) this.device).getDacValueAt(0))
									{
										throw new Exception();
									}
									if (Math.abs(tmpSetValue[0]) < ((PGStatDevice) this.device).getDacMinAt(0))
									{
										throw new Exception();
									}
								}
							}
						}
						else if (tmpType == 2)
						{
							// Cyclic: all entries are scaled, but only the first two, min and max,
							// are bounded, with the same limits as Constant.
							double[] v;
							final double[] tmpSetValue = new double[(v = (double[]) this.phaseTables[phase]
									.getValueAt(i, 3)).length];
							for (int j = 0; j < v.length; ++j)
							{
								final String tmpString = v[j] + this.phaseTables[phase].getValueAt(i, 4).toString()
										.replaceAll("V|A", "");
								tmpSetValue[j] = MathDspUtils.parseSiNumber(tmpString);
							}
							if (tmpMode == 1)
							{
								if (this.device instanceof EpcosDevice)
								{
									if (tmpGain == 1)
									{
										if (Math.abs(tmpSetValue[0]) > 0.1 || Math.abs(tmpSetValue[1]) > 0.1)
										{
											throw new Exception();
										}
										if (Math.abs(tmpSetValue[0]) < -0.1 || Math.abs(tmpSetValue[1]) < -0.1)
										{
											throw new Exception();
										}
									}
									else if (tmpGain == 2)
									{
										if (Math.abs(tmpSetValue[0]) > 0.0001 || Math.abs(tmpSetValue[1]) > 0.0001)
										{
											throw new Exception();
										}
										if (Math.abs(tmpSetValue[0]) < -0.0001 || Math.abs(tmpSetValue[1]) < -0.0001)
										{
											throw new Exception();
										}
									}
								}
								else
								{
									if (Math.abs(tmpSetValue[0]) > ((PGStatDevice) this.device)
											.getCurrentRangeValue(tmpGain))
									{
										throw new Exception();
									}
									if (Math.abs(tmpSetValue[0]) < ((PGStatDevice) this.device)
											.getVoltageRangeValue(tmpGain))
									{
										throw new Exception();
									}
								}
							}
							else if (this.device instanceof EpcosDevice)
							{
								if (Math.abs(tmpSetValue[0]) > 5.0 || Math.abs(tmpSetValue[1]) > 5.0)
								{
									throw new Exception();
								}
								if (Math.abs(tmpSetValue[0]) < -5.0 || Math.abs(tmpSetValue[1]) < -5.0)
								{
									throw new Exception();
								}
							}
							else
							{
								if (Math.abs(tmpSetValue[0]) > ((PGStatDevice) this.device).getDacValueAt(0) ||
								    Math.abs(tmpSetValue[1]) > ((PGStatDevice) this.device).getDacValueAt(0))
								{
									throw new Exception();
								}
								if (Math.abs(tmpSetValue[0]) < ((PGStatDevice) this.device).getDacMinAt(0) ||
								    Math.abs(tmpSetValue[1]) < ((PGStatDevice) this.device).getDacMinAt(0))
								{
									throw new Exception();
								}
							}
						}
						else if (tmpType == 3 || tmpType == 4)
						{
							// DPP and SWV: the first six entries are checked. Entries with a unit
							// are bounded like Constant values; the raw entries (DPP 2 and 4, SWV
							// 3) are checked against device minimums.
							final double[] v = (double[]) this.phaseTables[phase].getValueAt(i, 3);
							final double[] tmpSetValue = new double[6];
							// Raw entries are copied without scaling.
							for (int k = 0; k < 6; ++k)
							{
								if ((k != 2 && k != 4 && tmpType == 3) || (k != 3 && tmpType == 4))
								{
									final String tmpString = v[k] + this.phaseTables[phase].getValueAt(i, 4).toString()
											.replaceAll("V|A", "");
									tmpSetValue[k] = MathDspUtils.parseSiNumber(tmpString);
								}
								else
								{
									tmpSetValue[k] = v[k];
								}
							}
							if (this.device instanceof PGStatDevice)
							{
								for (int k = 0; k < 6; ++k)
								{
									if ((k != 2 && k != 4 && tmpType == 3) || (k != 3 && tmpType == 4))
									{
										if (tmpMode == 1)
										{
											if (Math.abs(tmpSetValue[k]) > ((PGStatDevice) this.device)
													.getCurrentRangeValue(tmpGain))
											{
												throw new Exception();
											}
											if (Math.abs(tmpSetValue[k]) < ((PGStatDevice) this.device)
													.getVoltageRangeValue(tmpGain))
											{
												throw new Exception();
											}
										}
										else
										{
											if (Math.abs(tmpSetValue[k]) > ((PGStatDevice) this.device)
													.getDacValueAt(0))
											{
												throw new Exception();
											}
											// Extra minimums in non-galvanostat rows: step height
											// (DPP 3, SWV 2) against getMeanValue, pulse height
											// (DPP 5, SWV 4) against getMaxVoltage.
											if ((k == 2 && tmpType == 4) || (k == 3 && tmpType == 3))
											{
												if (tmpSetValue[k] < ((PGStatDevice) this.device).getMeanValue())
												{
													throw new Exception();
												}
											}
											if ((k == 4 && tmpType == 4) || (k == 5 && tmpType == 3))
											{
												if (tmpSetValue[k] < ((PGStatDevice) this.device).getMaxVoltage())
												{
													throw new Exception();
												}
											}
											if (Math.abs(tmpSetValue[k]) < ((PGStatDevice) this.device).getDacMinAt(0))
											{
												throw new Exception();
											}
										}
									}
									else if (k == 2 && tmpType == 3)
									{
										// DPP step width at least getMaxCurrent.
										if (tmpSetValue[k] < ((PGStatDevice) this.device).getMaxCurrent())
										{
											throw new Exception();
										}
									}
									else if ((k == 4 && tmpType == 3) || (k == 3 && tmpType == 4))
									{
										// Pulse width (DPP 4, SWV 3) between getMinVoltage and
										// getMinCurrent.
										if (tmpSetValue[k] < ((PGStatDevice) this.device).getMinVoltage())
										{
											throw new Exception();
										}
										if (tmpSetValue[k] > ((PGStatDevice) this.device).getMinCurrent())
										{
											throw new Exception();
										}
									}
									else
									{
										System.err
												.println("check not implemented for this case - check dpp values");
									}
								}
							}
							else
							{
								System.err.println("subdevice no xchpgstat ... check checktable for dpp settings");
							}
						}
						final String s;
						final String s1;
						final String s2;
						// Duration in ms: '5' with 'min' becomes '5m'; 'null' from an empty unit
						// is removed first.
						final int tmpTime = (int) (MathDspUtils.parseDuration(
								s2 = (s1 = (s = this.phaseTables[phase].getValueAt(i, 5).toString()
										+ this.phaseTables[phase].getValueAt(i, 6)).replaceAll("min", "m"))
										.replaceAll("null", "")) * 1000.0);
						// The termination operator only has to parse.
						Integer.parseInt(this.phaseTables[phase].getValueAt(i, 7).toString());
						final String s3;
						// Termination value in base units.
						final Double tmpTerminationValue = MathDspUtils.parseSiNumber((s3 = this.phaseTables[phase]
								.getValueAt(i, 8).toString() + this.phaseTables[phase].getValueAt(i, 9).toString()
								.replaceAll("V|A", "")));
						impCount = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 10).toString());
						final int impId;
						// The impedance id must be positive even when no impedance is measured.
						if ((impId = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 11).toString())) <= 0)
						{
							throw new Exception();
						}
						// Rows with impedance record their id; developer mode also requires the
						// block time to cover the spectrum time, so 10 s against a 12 s spectrum
						// fails and reports missing impedance time.
						if (impCount > 0)
						{
							pgstatTableIds[phase].add(Integer.valueOf(impId));
							if (!allocationRowImpID.containsKey(impId))
							{
								allocationRowImpID.put(impId, i);
							}
							if (this.controller.developerMode &&
							    tmpTime < this.computeTotals(impId)[0] * 1000.0)
							{
								notEnoughImpRows = true;
								throw new Exception();
							}
						}
						// The data interval must parse.
						if (Double.isNaN(readInterval(this.phaseTables[phase], i)))
						{
							throw new Exception();
						}
						// Termination bounds: mode-1 rows use ±9 on an EpcosDevice, otherwise
						// getDacStepAt(0) to getDacMaxAt(0); other rows use the range limits on an
						// EpcosDevice, otherwise getPhaseAt to getFrequencyAt of the range.
						if (tmpMode == 1)
						{
							if (this.device instanceof EpcosDevice)
							{
								if (tmpTerminationValue > 9.0 || tmpTerminationValue < -9.0)
								{
									throw new Exception();
								}
							}
							else if (tmpTerminationValue > ((PGStatDevice) this.device).getDacMaxAt(0) ||
							         tmpTerminationValue < ((PGStatDevice) this.device).getDacStepAt(0))
							{
								throw new Exception();
							}
						}
						else if (this.device instanceof EpcosDevice)
						{
							if (tmpGain == 2)
							{
								if (tmpTerminationValue > 0.0001 || tmpTerminationValue < -0.0001)
								{
									throw new Exception();
								}
							}
							else if (tmpGain == 1 && (tmpTerminationValue > 0.1 || tmpTerminationValue < -0.1))
							{
								throw new Exception();
							}
						}
						else if (tmpTerminationValue > ((PGStatDevice) this.device).getFrequencyAt(tmpGain) ||
						         tmpTerminationValue < ((PGStatDevice) this.device).getPhaseAt(tmpGain))
						{
							throw new Exception();
						}
						// Compliance bounded by the range like the set value, but without taking
						// the absolute value.
						final Double tmpComplianceValue = readCompliance(this.phaseTables[phase], i);
						if (this.device instanceof EpcosDevice)
						{
							if (tmpGain == 2)
							{
								if (tmpComplianceValue > 0.0001 || tmpComplianceValue < -0.0001)
								{
									throw new Exception();
								}
							}
							else if (tmpGain == 1 && (tmpComplianceValue > 0.1 || tmpComplianceValue < -0.1))
							{
								throw new Exception();
							}
						}
						else if (tmpComplianceValue > ((PGStatDevice) this.device).getCurrentRangeValue(tmpGain) ||
						         tmpComplianceValue < ((PGStatDevice) this.device).getVoltageRangeValue(tmpGain))
						{
							throw new Exception();
						}
					}
					catch (Exception e1)
					{
						// A failure marks the row and skips the impedance-count rule.
						error = true;
						pgRows[phase].add(Integer.valueOf(i));
						continue;
					}
					// With impedance available, a row with a positive impedance count fails only
					// while the impedance table holds nothing but its placeholder; without
					// impedance any positive count fails and reports missing impedance lines.
					if ((!(this.device instanceof PGStatDevice) && !(this.device instanceof EpcosDevice)) ||
					    (this.device instanceof PGStatDevice && ((PGStatDevice) this.device).isImpedanceEnabled()) ||
					    (this.device instanceof EpcosDevice && EpcosDevice.isUnsupported()))
					{
						if (impCount <= 0)
						{
							continue;
						}
						if (rowCountImp != 1)
						{
							continue;
						}
						error = true;
						pgRows[phase].add(Integer.valueOf(i));
					}
					else if (impCount > 0)
					{
						error = true;
						pgRows[phase].add(Integer.valueOf(i));
						notEnoughImpRows = true;
					}
				}
			}
			// More than 256 executed blocks outside developer mode marks every row of every phase,
			// as 200 rows with 2 executions would.
			if (pgTotalRowCount > 256 && !this.controller.developerMode)
			{
				error = true;
				for (int i = 0; i < pgRows.length; ++i)
				{
					for (int l = 0; l < this.phaseTables[i].getRowCount() - 1; ++l)
					{
						if (!pgRows[i].contains(l))
						{
							pgRows[i].add(Integer.valueOf(l));
						}
					}
				}
			}
			else if (pgTotalRowCount == 0)
			{
				// No blocks at all is an error with a message of its own.
				error = true;
			}
			// Sum of steps over all impedance rows, limited to 128.
			int impStepCount = 0;
			final Vector impTableIds = new Vector();
			// Each impedance row needs a frequency range, a step count, a scale, a precision, an
			// amplitude and a pulse delay with its unit that all parse. A parse or null failure
			// marks the row and skips its range checks.
			for (int i = 0; i < rowCountImp - 1; ++i)
			{
				double tmpfMin;
				double tmpfMax;
				int tmpSteps;
				double tmpPrec;
				double tmpAmp;
				int impId;
				try
				{
					final String s;
					tmpfMin = MathDspUtils.parseSiNumber(s = this.impedanceTable.getValueAt(i, 1).toString() +
					                                          this.impedanceTable.getValueAt(i, 2).toString()
							                                          .replaceAll("Hz", ""));
					final String s1;
					tmpfMax = MathDspUtils.parseSiNumber(s1 = this.impedanceTable.getValueAt(i, 3).toString() +
					                                           this.impedanceTable.getValueAt(i, 4).toString()
							                                           .replaceAll("Hz", ""));
					tmpSteps = Integer.parseInt(this.impedanceTable.getValueAt(i, 5).toString());
					Integer.parseInt(this.impedanceTable.getValueAt(i, 6).toString());
					tmpPrec = Double.parseDouble(this.impedanceTable.getValueAt(i, 7).toString());
					tmpAmp = Double.parseDouble(this.impedanceTable.getValueAt(i, 8).toString());
					if (this.device instanceof CurrentRangeDevice)
					{
						tmpAmp /= CurrentRangeDevice.voltageConversionFactor;
					}
					impId = Integer.parseInt(this.impedanceTable.getValueAt(i, 0).toString());
					Double.parseDouble(this.impedanceTable.getValueAt(i, 9).toString());
					Integer.parseInt(this.impedanceTable.getValueAt(i, 10).toString());
				}
				catch (NumberFormatException e2)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
					continue;
				}
				catch (NullPointerException e3)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
					continue;
				}
				// Developer mode also allows a falling sweep.
				if (tmpfMin > tmpfMax && !this.controller.developerMode)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				// Ids present in the impedance table, compared afterwards with the ids the phase
				// rows use.
				if (!impTableIds.contains(impId))
				{
					impTableIds.addElement(impId);
				}
				// Frequency limits: 1 to 100000 for an EpcosDevice, getVoltageStart to
				// getVoltageStop for a PGStatDevice.
				if ((this.device instanceof EpcosDevice && (tmpfMin < 1.0 || tmpfMin > 100000.0)) || (
						this.device instanceof PGStatDevice &&
								(tmpfMin < ((PGStatDevice) this.device).getVoltageStart() ||
								 tmpfMin > ((PGStatDevice) this.device).getVoltageStop())))
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				if ((this.device instanceof EpcosDevice && (tmpfMax < 1.0 || tmpfMax > 100000.0)) ||
				    (this.device instanceof PGStatDevice &&
							     (tmpfMax < ((PGStatDevice) this.device).getVoltageStart() ||
							      tmpfMax > ((PGStatDevice) this.device).getVoltageStop())))
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				// 1 to 128 steps per row; the total is checked after the loop.
				if (tmpSteps <= 0 || tmpSteps > 128)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				impStepCount += tmpSteps;
				// Precision between 0 and 10.
				if (tmpPrec < 0.0 || tmpPrec > 10.0)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				// Amplitude limits: 0.1 to 100 for an EpcosDevice, getVoltageStep to
				// getVoltageResolution for a PGStatDevice.
				if ((this.device instanceof EpcosDevice && (tmpAmp < 0.1 || tmpAmp > 100.0)) || (
						this.device instanceof PGStatDevice &&
								(tmpAmp < ((PGStatDevice) this.device).getVoltageStep() ||
								 tmpAmp > ((PGStatDevice) this.device).getVoltageResolution())))
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
			}
			// A total above 128 marks every impedance row, as rows with 100 and 40 steps would.
			if (impStepCount > 128)
			{
				error = true;
				for (int i = 0; i < rowCountImp - 1; ++i)
				{
					if (!impRows.contains(i))
					{
						impRows.add(Integer.valueOf(i));
					}
				}
			}
			// Every id used by a phase row must exist in the impedance table; the first row using
			// a missing id is marked.
			for (int phase = 0; phase < pgstatTableIds.length; ++phase)
			{
				for (int i = 0; i < pgstatTableIds[phase].size(); ++i)
				{
					if (!impTableIds.contains(pgstatTableIds[phase].get(i)))
					{
						error = true;
						pgRows[phase].add((Integer)allocationRowImpID.get(pgstatTableIds[phase].get(i)));
						notEnoughImpRows = true;
					}
				}
			}
			// Channel mask from the FX pane or from the check boxes.
			int selectedChannels = 0;
			if (this.device instanceof PGStatDevice && (((PGStatDevice) this.device).isPolypot() || ((PGStatDevice) this.device)
					.isSecondaryWork()))
			{
				selectedChannels = this.chGroupPane.getActiveChannelMask();
			}
			else if (this.channelCheckBoxes != null)
			{
				for (int i = 0; i < this.channelCheckBoxes.length; ++i)
				{
					if (this.channelCheckBoxes[i].isSelected())
					{
						selectedChannels |= 1 << i;
					}
				}
			}
			else
			{
				System.err.println("checkTable - how to check if channels selected?");
			}
			// No channel selected: label red and an error.
			if (selectedChannels == 0)
			{
				this.channelSettingsLabel.setForeground(Color.RED);
				this.channelSettingsLabel.repaint();
				error = true;
			}
			else
			{
				this.channelSettingsLabel.setForeground(Color.BLACK);
				this.channelSettingsLabel.repaint();
			}
			// Old marks are cleared first, so a valid pass leaves no red rows.
			this.impErrorRows.removeAllElements();
			this.impedanceTable.repaint();
			for (int i = 0; i < pgRows.length; ++i)
			{
				this.highlightedRowsPerTable[i].removeAllElements();
				this.phaseTables[i].repaint();
			}
			// false means no error.
			if (!error)
			{
				return false;
			}
			// Message priority: no blocks, then missing impedance lines or time, then a generic
			// message.
			if (showDialog)
			{
				if (pgTotalRowCount == 0)
				{
					JOptionPane.showMessageDialog(this,
							"No Potentio-/Galvanostat row is configured.",
							"Configuration Error",JOptionPane.ERROR_MESSAGE);
				}
				else if (notEnoughImpRows)
				{
					JOptionPane.showMessageDialog(this,
							"Not enough impedance lines or not enough time for impedance measurement in the Potentio-/Galvanostat settings configured.",
							"Configuration Error",JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(this,
							"Incorrect Settings",
							"Configuration Error",JOptionPane.ERROR_MESSAGE);
				}
			}
			// Publishes the marked rows for the renderers and repaints.
			for (int i = 0; i < pgRows.length; ++i)
			{
				this.highlightedRowsPerTable[i].removeAllElements();
				for (int j = 0; j < pgRows[i].size(); ++j)
				{
					this.highlightedRowsPerTable[i].addElement((Integer) pgRows[i].get(j));
				}
				this.phaseTables[i].repaint();
			}
			this.impErrorRows.removeAllElements();
			for (int j = 0; j < impRows.size(); ++j)
			{
				this.impErrorRows.addElement((Integer) impRows.get(j));
			}
			this.impedanceTable.repaint();
			// true means at least one error was found.
			return error;
		}
		return false;
	}


   // Pastes tab-separated rows from the clipboard into the table, starting at the first selected row.
   private void pasteClipboard(JTable table) {
      try {
         // Clipboard text in the copySelection format: rows split at newlines, cells at tabs.
         String clipboardText = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor);
         String[] rows = clipboardText.split("\n");
         // Pasting starts at the first selected row and continues downward.
         int startRow = table.getSelectedRows()[0];

         for (int i = 0; i < rows.length; ++i) {
            String[] fields = rows[i].split("\t");
            // Lines with fewer fields than the table has columns are skipped; the extended table
            // needs 17 fields although 16 are written.
            if (fields.length >= table.getColumnCount()) {
               if (table == this.impedanceTable) {
                  // Impedance cells are parsed into the same types loadSettings writes.
                  this.impedanceTable.setValueAt(Integer.parseInt(fields[0]), startRow + i, 0);
                  this.impedanceTable.setValueAt(Double.parseDouble(fields[1]), startRow + i, 1);
                  this.impedanceTable.setValueAt(fields[2], startRow + i, 2);
                  this.impedanceTable.setValueAt(Double.parseDouble(fields[3]), startRow + i, 3);
                  this.impedanceTable.setValueAt(fields[4], startRow + i, 4);
                  this.impedanceTable.setValueAt(Integer.parseInt(fields[5]), startRow + i, 5);
                  this.impedanceTable.setValueAt(Integer.parseInt(fields[6]), startRow + i, 6);
                  this.impedanceTable.setValueAt(Double.parseDouble(fields[7]), startRow + i, 7);
                  this.impedanceTable.setValueAt(Double.parseDouble(fields[8]), startRow + i, 8);
                  this.impedanceTable.setValueAt(Double.parseDouble(fields[9]), startRow + i, 9);
                  this.impedanceTable.setValueAt(Integer.parseInt(fields[10]), startRow + i, 10);
               } else {
                  // Each write fires tableChanged, so the mode written first can set defaults that
                  // the later fields overwrite.
                  table.setValueAt(Integer.parseInt(fields[0]), startRow + i, 0);
                  table.setValueAt(Integer.parseInt(fields[1]), startRow + i, 1);
                  table.setValueAt(Integer.parseInt(fields[2]), startRow + i, 2);
                  // column 3 holds a comma-separated list of set values
                  String[] parts = fields[3].split(",");
                  double[] values = new double[parts.length];

                  for (int j = 0; j < values.length; ++j) {
                     values[j] = Double.parseDouble(parts[j]);
                  }

                  table.setValueAt(values, startRow + i, 3);
                  table.setValueAt(fields[4], startRow + i, 4);
                  table.setValueAt(fields[6], startRow + i, 6);
                  table.setValueAt(Double.parseDouble(fields[5]), startRow + i, 5);
                  table.setValueAt(Integer.parseInt(fields[7]), startRow + i, 7);
                  table.setValueAt(Double.parseDouble(fields[8]), startRow + i, 8);
                  table.setValueAt(fields[9], startRow + i, 9);
                  table.setValueAt(Integer.parseInt(fields[10]), startRow + i, 10);
                  table.setValueAt(Integer.parseInt(fields[11]), startRow + i, 11);
                  table.setValueAt(Double.parseDouble(fields[12]), startRow + i, 12);
                  table.setValueAt(fields[13], startRow + i, 13);
                  table.setValueAt(fields[14], startRow + i, 14);
                  table.setValueAt(fields[15], startRow + i, 15);
               }

               // pasting into the last row appends a new one
               if (startRow + i == table.getRowCount() - 1) {
                  if (table == this.impedanceTable) {
                     this.addRow5();
                  } else {
                     this.addPhaseRow(table);
                  }
               }
            }
         }
      } catch (HeadlessException e1) {
         // Clipboard failures are only printed.
         e1.printStackTrace();
      } catch (UnsupportedFlavorException e1) {
         e1.printStackTrace();
      } catch (IOException e1) {
         e1.printStackTrace();
      }

   }


   /**
    * Copies the selected rows to the system clipboard as tab-separated lines; array cells are
    * joined with commas and empty cells appear as 'null'.
    */
   private static void copySelection(JTable table) {
      int[] selectedRows = table.getSelectedRows();
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < selectedRows.length; ++i) {
         for (int j = 0; j < table.getColumnCount(); ++j) {
            if (table.getValueAt(selectedRows[i], j) instanceof double[]) {
               double[] values = (double[])table.getValueAt(selectedRows[i], j);

               for (int k = 0; k < values.length; ++k) {
                  buffer.append(values[k]);
                  if (k < values.length - 1) {
                     buffer.append(",");
                  }
               }
            } else {
               buffer.append(table.getValueAt(selectedRows[i], j));
            }

            if (j < table.getColumnCount() - 1) {
               buffer.append("\t");
            }
         }

         buffer.append("\n");
      }

      StringSelection selection = new StringSelection(buffer.toString());
      // The selection also serves as its own clipboard owner.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
   }


   // Moves the edited cell left or right, skipping detail columns while the detail view is hidden.
   private void moveCellSelection(boolean right, JTable table) {
      // Example in the simple view: moving right from column 6 passes the hidden 7, 8 and 9 and
      // lands on 10; a step past either edge leaves the selection where it is.
      int row = table.getSelectedRow();
      int column = table.getSelectedColumn();

      do {
         if (right) {
            ++column;
         } else {
            --column;
         }
      } while (MathUtil.contains(this.detailColumns, column) && (column >= 0 || column < table.getColumnCount()) && !this.isDetailViewVisible());

      if (column >= 0 && column < table.getColumnCount()) {
         // Selects the new cell and starts editing it.
         table.changeSelection(row, column, false, false);
         table.editCellAt(row, column);
         table.transferFocus();
      }

   }


   /**
    * The edited setup; null when the dialog was opened without one and not confirmed.
    */
   public final PgStatSetup getPgStatData() {
      return this.settings;
   }


	/**
	 * Enable the view toggle buttons and refresh the highlight of changed values.
	 */
	private boolean enablePhaseButtons()
	{
		// CHECKSTYLE:OFF
		if (this.phaseTables == null)
		{
			// Before buildUi there is nothing to refresh.
			return true;
		}
		for (int phase = 0; phase < this.phaseTables.length; phase++)
		{
			this.expandButtons[phase].setEnabled(true);
		}

		this.updateChangedHighlight();

		return true;
		// CHECKSTYLE:ON
	}


	/**
	 * Add Value cell content to the cache if it has been changed.
	 *
	 * @param phase    The number of the channel containing the table.
	 * @param row      Current row that has changed.
	 * @param col      Current column that has changed.
	 * @param newValue The new value that has been set.
	 */
	// CHECKSTYLE:OFF
	private void storeCellValue(final int phase, final int row, final int col, final Object newValue)
	{
		// int[] keys hash by identity, so a fresh key would never match; the entries are scanned
		// for an equal triple instead.
		for (final Map.Entry<int[], Object> entry : this.cache.entrySet())
		{
			final int[] key;
			if ((key = (entry).getKey()) == null || key.length < 3)
			{
				continue;
			}
			final int phaseKey = key[0];
			final int rowKey = key[1];
			final int colKey = key[2];
			if (phaseKey != phase || rowKey != row || colKey != col)
			{
				continue;
			}
			// Same key object: only the value is replaced.
			this.cache.put(key, newValue);
			return;
		}
		// First record for this cell.
		this.cache.put(new int[] { phase, row, col }, newValue);
	}


	/**
	 * Highlight changed values by cache content.
	 */
	// CHECKSTYLE:OFF
	private void updateChangedHighlight()
	{
		// Set as soon as one recorded cell differs; all expand buttons then turn orange.
		boolean valuesChanged = false;
		final HashMap<Integer, Object[]> termValOrUnit = new HashMap<Integer, Object[]>();
		final HashMap<Integer, Object[]> complianceValOrUnit = new HashMap<Integer, Object[]>();

		for (final Map.Entry<int[], Object> entry : this.cache.entrySet())
		{
			final int[] key; // 0 - phase, 1 - row, 2 - col
			final Object value;
			if ((key = (entry).getKey()) == null || key.length < 3)
			{
				continue;
			}
			value = entry.getValue();
			final int phase = key[0];
			final int row = key[1];
			final int col = key[2];
			// Records for removed rows or columns are ignored.
			if (phase < 0 || phase >= this.phaseTables.length)
			{
				continue;
			}
			if (row >= this.phaseTables[phase].getRowCount() || row < 0)
			{
				continue;
			}
			if (col >= this.phaseTables[phase].getColumnCount() || col < 0)
			{
				continue;
			}
			// Empty cells are not compared.
			if (this.phaseTables[phase].getValueAt(row, col) == null || this.phaseTables[phase].getValueAt(row, col).toString().isEmpty())
			{
				continue;
			}

			// Value and unit columns are compared as one quantity: the first record of a pair is
			// held, and when its partner appears the recorded pair is parsed and compared with the
			// cell pair. A recorded 500 µA now shown as 0.5 mA counts as unchanged.
			if (col == 8 || col == 9 || col == 12 || col == 13)
			{
				if (col == 8 || col == 9)
				{
					if (termValOrUnit.get(row) == null)
					{
						termValOrUnit.put(row, new Object[] { value, col });
						continue;
					}
					else
					{
						final double cellValue = this.parseQuantity(this.phaseTables[phase].getValueAt(row, 8), this.phaseTables[phase].getValueAt(row, 9));
						double defaultValue;
						if (((int) termValOrUnit.get(row)[1]) == 8)
						{
							defaultValue = this.parseQuantity(termValOrUnit.get(row)[0], value);
						}
						else
						{
							defaultValue = this.parseQuantity(value, termValOrUnit.get(row)[0]);
						}

						if (cellValue == defaultValue)
						{
							continue;
						}
					}
				}

				if (col == 13 || col == 12)
				{
					if (complianceValOrUnit.get(row) == null)
					{
						complianceValOrUnit.put(row, new Object[] { value, col });
						continue;
					}
					else
					{
						final double cellValue = this.parseQuantity(this.phaseTables[phase].getValueAt(row, 12), this.phaseTables[phase].getValueAt(row, 13));
						double defaultValue;
						if (((int) complianceValOrUnit.get(row)[1]) == 12)
						{
							defaultValue = this.parseQuantity(complianceValOrUnit.get(row)[0], value);
						}
						else
						{
							defaultValue = this.parseQuantity(value, complianceValOrUnit.get(row)[0]);
						}

						if (cellValue == defaultValue)
						{
							continue;
						}
					}
				}

				valuesChanged = true;
				break;
			}
			else
			{
				// Other columns compare by their string form.
				if (!this.phaseTables[phase].getValueAt(row, col).toString().equals(value.toString()))
				{
					valuesChanged = true;
					break;
				}
			}
		}

		for (int i = 0; i < this.expandButtons.length; i++)
		{
			if (valuesChanged)
			{
				this.expandButtons[i].setForeground(new Color(255, 140, 0));
			}
			else
			{
				this.expandButtons[i].setForeground(Color.BLACK);
			}
		}
	}


	// CHECKSTYLE:ON

	/**
	 * Toggle between the simple and the advanced column view of all phase tables.
	 */
	// CHECKSTYLE:OFF
	private void toggleColumnView()
	{
		for (int phase = 0; phase < this.phaseTables.length; phase++)
		{
			// The state is read from the last table, which changes last, so every table takes the
			// same branch.
			if (!this.isDetailViewVisible())
			{
				// Restores the saved widths and unlocks the maximum width.
				this.phaseTables[phase].getColumnModel().getColumn(7).setMinWidth(this.column7Width);
				this.phaseTables[phase].getColumnModel().getColumn(7).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(7).setPreferredWidth(this.column7Width);

				this.phaseTables[phase].getColumnModel().getColumn(8).setMinWidth(this.selectedRow);
				this.phaseTables[phase].getColumnModel().getColumn(8).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(8).setPreferredWidth(this.selectedRow);

				this.phaseTables[phase].getColumnModel().getColumn(9).setMinWidth(this.selectedColumn);
				this.phaseTables[phase].getColumnModel().getColumn(9).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(9).setPreferredWidth(this.selectedColumn);

				this.phaseTables[phase].getColumnModel().getColumn(12).setMinWidth(this.selectedStep);
				this.phaseTables[phase].getColumnModel().getColumn(12).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(12).setPreferredWidth(this.selectedStep);

				this.phaseTables[phase].getColumnModel().getColumn(13).setMinWidth(this.column13Width);
				this.phaseTables[phase].getColumnModel().getColumn(13).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(13).setPreferredWidth(this.column13Width);

				this.expandButtons[phase].setText(this.collapseLabel);
				this.expandButtons[phase].setToolTipText(this.simpleTooltip);

				if (this.device instanceof PGStatDevice)
				{
					if (((PGStatDevice) this.device).isImpedanceEnabled())
					{
						// Full width activeRow, height as in buildUi.
						this.scrollPanes[phase].setPreferredSize(new Dimension(this.activeRow, 90));
					}
					else
					{
						this.scrollPanes[phase].setPreferredSize(new Dimension(this.activeRow, 100));
					}
				}
				else
				{
					this.scrollPanes[phase].setPreferredSize(new Dimension(this.activeRow, 100));
				}
			}
			else
			{
				// The first collapse saves the widths of table 0 for all tables.
				if ((this.column7Width == -1) && phase == 0)
				{
					this.column7Width = this.phaseTables[phase].getColumnModel().getColumn(7).getPreferredWidth();
					this.selectedRow = this.phaseTables[phase].getColumnModel().getColumn(8).getPreferredWidth();
					this.selectedColumn = this.phaseTables[phase].getColumnModel().getColumn(9).getPreferredWidth();
					this.selectedStep = this.phaseTables[phase].getColumnModel().getColumn(12).getPreferredWidth();
					this.column13Width = this.phaseTables[phase].getColumnModel().getColumn(13).getPreferredWidth();
				}

				// Min, max and preferred width 0 hide the column while it stays in the model.
				this.phaseTables[phase].getColumnModel().getColumn(7).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(7).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(7).setPreferredWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(8).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(8).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(8).setPreferredWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(9).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(9).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(9).setPreferredWidth(0);

				this.phaseTables[phase].getColumnModel().getColumn(12).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(12).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(12).setPreferredWidth(0);

				this.phaseTables[phase].getColumnModel().getColumn(13).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(13).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(13).setPreferredWidth(0);

				this.expandButtons[phase].setText(this.advanceLabel);
				this.expandButtons[phase].setToolTipText(this.advancedViewText);

				if (this.device instanceof PGStatDevice)
				{
					if (((PGStatDevice) this.device).isImpedanceEnabled())
					{
						// Simple-view width adjustableWidth.
						this.scrollPanes[phase].setPreferredSize(new Dimension(this.adjustableWidth, 90));
					}
					else
					{
						this.scrollPanes[phase].setPreferredSize(new Dimension(this.adjustableWidth, 100));
					}
				}
				else
				{
					this.scrollPanes[phase].setPreferredSize(new Dimension(this.adjustableWidth, 100));
				}
			}

			// Lays the dialog out again after each table so the new widths take effect.
			this.pack();
		}
	}


	/**
	 * Check whether the detail columns are currently shown.
	 *
	 * @return true if the detail columns are shown.
	 */
	private boolean isDetailViewVisible()
	{
		// Column 7 of the last table is the indicator: its width is 0 only while collapsed.
		if (this.phaseTables[this.phaseTables.length - 1].getColumnModel().getColumn(7).getWidth() != 0)
		{
			return true;
		}
		return false;
	}


	/**
	 * Customized list renderer to display each channels description instead of the channel index number.
	 */
	final class BandwidthRenderer extends DefaultListCellRenderer
	{

		private BandwidthRenderer()
		{
			super();
		}

		/**
		 * The Integer item is replaced by the device's getChannelLabel text before default
		 * rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the channel label.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getChannelLabel(((Integer) value).intValue());

			// Display the label.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


	/**
	 * Customized list renderer to display each frequency range description instead of the frequency range index number.
	 */
	final class ChannelRangeRenderer extends DefaultListCellRenderer
	{

		private ChannelRangeRenderer()
		{
			super();
		}

		/**
		 * The Integer item is replaced by the device's getRangeUnit text before default rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the frequency range.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getRangeUnit(((Integer) value).intValue());

			// Display name of the frequency range.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


	/**
	 * Customized list renderer to display each gain type description instead of the gain type index number.
	 */
	final class ChannelGainRenderer extends DefaultListCellRenderer
	{

		private ChannelGainRenderer()
		{
			super();
		}

		/**
		 * The Integer item is replaced by the device's getTypeName text before default rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the gain type.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getTypeName(((Integer) value).intValue());

			// Display name of the gain type.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


	/**
	 * Customized list renderer to display each filter description instead of the filter index number.
	 */
	final class ChannelFilterRenderer extends DefaultListCellRenderer
	{

		private ChannelFilterRenderer()
		{
			super();
		}

		/**
		 * The Integer item is replaced by the device's getStateName text before default rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the filter type.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getStateName(((Integer) value).intValue());

			// Display name of the filter type.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


	/**
	 * Customized list renderer to display each offset type description instead of the offset type index number.
	 */
	final class ChannelOffsetRenderer extends DefaultListCellRenderer
	{

		private ChannelOffsetRenderer()
		{
			super();
		}

		/**
		 * The Integer item is replaced by the device's getOptionName text before default
		 * rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the offset type.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getOptionName(((Integer) value).intValue());

			// Display name of the offset type.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


	/**
	 * Customized list renderer to display each scan mode description instead of the scan mode index number.
	 */
	final class ChannelModeRenderer extends DefaultListCellRenderer
	{

		private ChannelModeRenderer()
		{
			super();
		}

		/**
		 * The Integer item is replaced by the device's getEventName text before default rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the scan mode.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getEventName(((Integer) value).intValue());

			// Display name of the scan mode.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


	/**
	 * Customized list renderer to display each channels description instead of the channel index number.
	 */
	final class ChannelNameRenderer extends DefaultListCellRenderer
	{

		private ChannelNameRenderer()
		{
			super();
		}

		/**
		 * The Integer item is replaced by the device's getElectrodeConfigLabel text before default
		 * rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the electrode configuration label.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getElectrodeConfigLabel(((Integer) value).intValue());

			// Display the label.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


	/**
	 * Customized list renderer to display the boolean flag option description instead of the flag index number.
	 */
	final class BoolFlagRenderer extends DefaultListCellRenderer
	{

		private BoolFlagRenderer()
		{
			super();
		}

		/**
		 * The Boolean item is replaced by the device's getStateLabelA text before default
		 * rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the boolean flag.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getStateLabelA(((Boolean) value).booleanValue());

			// Display name of the boolean flag.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


	/**
	 * Customized list renderer to display the boolean flag option description instead of the flag index number.
	 */
	final class BoolToggleRenderer extends DefaultListCellRenderer
	{

		private BoolToggleRenderer()
		{
			super();
		}

		/**
		 * The Boolean item is replaced by the device's getStateLabelB text before default
		 * rendering.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the boolean flag.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getStateLabelB(((Boolean) value).booleanValue());

			// Display name of the boolean flag.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}


   /**
    * Cyclic set-value wizard. The constructor sizes the parameter array, builds one field per
    * value plus an optional direction box, shows a modal OK/Cancel dialog and on OK writes the
    * array into Set Value. As a DocumentListener it reruns refreshPreview on each text change,
    * redrawing the sweep preview and the step-size note.
    */
   final class RangeStartListener implements DocumentListener {
      /**
       * Min, max and scan rate, plus start value and step size on newer firmware.
       */
      private JTextField[] inputFields;
      private JLabel[] nameLabels;
      private JLabel[] unitLabels;
      /**
       * Preview data drawn by plotter.
       */
      private Signal previewModel;
      private Plotter plotter;
      /**
       * Direction choice, stored as +1 or -1 in the last array slot; null for type 21 below
       * firmware 31.
       */
      private JComboBox<String> directionBox = null;
      /**
       * Warning shown when the range is not a whole number of steps.
       */
      private JLabel noteLabel;

      private RangeStartListener(JTable table, int pgstatTableRow, double[] configValues, String unitString) {
         // Array length: an existing array longer than 3 keeps its length; otherwise 3 entries for
         // type 21 below firmware 31 and 6 elsewhere. Example: {0.5} left from Constant becomes
         // {0.5, 0, 0, 0, 0, 0}.
         int length;
         if (configValues.length > 3) {
            length = configValues.length;
         } else if (PgStatSettingsDialog.this.deviceType == 21 && PgStatSettingsDialog.this.defaultFieldColumns < 31) {
            length = 3;
         } else {
            length = 6;
         }

         double[] params = new double[length];

         for (int i = 0; i < configValues.length; ++i) {
            params[i] = configValues[i];
         }

         this.previewModel = new Signal();
         this.plotter = new Plotter();
         this.plotter.addSignal(this.previewModel);

         // the preview plot is not interactive
         while (this.plotter.getMouseListeners().length > 0) {
            this.plotter.removeMouseListener(this.plotter.getMouseListeners()[0]);
         }

         while (this.plotter.getMouseMotionListeners().length > 0) {
            this.plotter.removeMouseMotionListener(this.plotter.getMouseMotionListeners()[0]);
         }

         while (this.plotter.getMouseWheelListeners().length > 0) {
            this.plotter.removeMouseWheelListener(this.plotter.getMouseWheelListeners()[0]);
         }

         String setValueUnit = unitString;
         this.plotter.setXAxisLabel("Time in s");
         this.plotter.setYAxisLabel("Set-Value in " + setValueUnit);
         // Old firmware: min, max and scan rate only.
         if (PgStatSettingsDialog.this.deviceType == 21 && PgStatSettingsDialog.this.defaultFieldColumns < 31) {
            this.inputFields = new JTextField[3];
            this.nameLabels = new JLabel[]{new JLabel("Min-Value"), new JLabel("Max-Value"), new JLabel("scanrate")};
            this.unitLabels = new JLabel[]{new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel(unitString + "/s")};
         } else {
            this.inputFields = new JTextField[5];
            this.nameLabels = new JLabel[]{new JLabel("Min. value"), new JLabel("Max. value"), new JLabel("Scan rate"), new JLabel("Start value"), new JLabel("Step size")};
            this.unitLabels = new JLabel[]{new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel(unitString + "/s"), new JLabel(setValueUnit), new JLabel(setValueUnit)};
            this.directionBox = new JComboBox<>(new String[]{"positiv", "negativ"});
            // Direction from the last entry: 1 selects positive, anything else negative.
            if (params.length > 3) {
               int direction = (int)params[params.length - 1];
               this.directionBox.setSelectedIndex(direction == 1 ? 0 : 1);
            } else {
               this.directionBox.setSelectedIndex(0);
            }

            this.directionBox.addActionListener(new ActionListener() {
               @Override
               public final void actionPerformed(ActionEvent e) {
                  RangeStartListener.this.refreshPreview();
               }
            });
         }

         for (int i = 0; i < this.inputFields.length; ++i) {
            this.inputFields[i] = new JTextField(20);
            this.inputFields[i].getDocument().addDocumentListener(this);
            // Fields beyond the array start at 0.
            if (i < params.length) {
               this.inputFields[i].setText(Double.toString(params[i]));
            } else {
               this.inputFields[i].setText(Double.toString(0.0D));
            }
         }

         JPanel panel = new JPanel(new GridBagLayout());
         JLabel channelLabel = new JLabel("Module");
         String captionString;
         // The caption follows the unit: A or mA means amperometry.
         if (!unitString.equals("A") && !unitString.equals("mA")) {
            captionString = "Cyclic voltametry";
         } else {
            captionString = "Cyclic amperometry";
         }

         JLabel channelTypeLabel = new JLabel(captionString);
         int row = 0;
         MathDspUtils.addToGridBag(panel, channelLabel, 0, row, 3, 1, 1.0D, 0.0D);
         ++row;
         MathDspUtils.addToGridBag(panel, channelTypeLabel, 0, row, 3, 1, 1.0D, 0.0D);
         ++row;
         MathDspUtils.addToGridBag(panel, this.plotter, 0, row, 3, 1, 1.0D, 1.0D);
         ++row;

         for (int i = 0; i < this.inputFields.length; ++i) {
            MathDspUtils.addToGridBag(panel, this.nameLabels[i], 0, row, 1, 1, 0.0D, 0.0D);
            MathDspUtils.addToGridBag(panel, this.inputFields[i], 1, row, 1, 1, 1.0D, 0.0D);
            MathDspUtils.addToGridBag(panel, this.unitLabels[i], 2, row, 1, 1, 0.0D, 0.0D);
            ++row;
         }

         this.noteLabel = new JLabel("<html><body>Attention: maximum and minimum will be reset to last valid <br>step in agreement with configured step size.</body></html>");
         this.noteLabel.setForeground(Color.RED);
         if (this.directionBox != null) {
            MathDspUtils.addToGridBag(panel, new JLabel("Direction"), 0, row, 1, 1, 0.0D, 0.0D);
            MathDspUtils.addToGridBag(panel, this.directionBox, 1, row, 1, 1, 1.0D, 0.0D);
            ++row;
            MathDspUtils.addToGridBag(panel, this.noteLabel, 0, row, 3, 1, 0.0D, 0.0D);
         }

         panel.setPreferredSize(new Dimension(300, 300));
         // Draws the initial preview before the dialog appears.
         this.refreshPreview();
         // Cancel or closing the dialog discards all edits.
         int result = JOptionPane.showConfirmDialog(PgStatSettingsDialog.this, panel, "Set-Value Wizard", JOptionPane.OK_CANCEL_OPTION);
         if (result == JOptionPane.OK_OPTION) {
            // Fields are copied in order; with six slots and five fields the sixth slot holds the
            // direction.
            for (int i = 0; i < this.inputFields.length; ++i) {
               params[i] = Double.parseDouble(this.inputFields[i].getText());
            }

            if (this.directionBox != null) {
               params[params.length - 1] = this.directionBox.getSelectedIndex() == 0 ? 1.0D : -1.0D;
            }

            // Writing the cell fires tableChanged, which validates the new array.
            table.setValueAt(params, pgstatTableRow, 3);
         }
      }

      @Override
      public final void changedUpdate(DocumentEvent e) {
         this.refreshPreview();
      }

      @Override
      public final void insertUpdate(DocumentEvent e) {
         this.refreshPreview();
      }

      @Override
      public final void removeUpdate(DocumentEvent e) {
         this.refreshPreview();
      }

      /**
       * Parses the fields into an array one longer than the fields, the extra last slot carrying
       * the direction; an unparsable field turns red and clears the preview. With old firmware
       * three fields give four slots, so computeSweepPoints reads slot 3 (0) as start, clamps it
       * to min and uses the plain sweep.
       */
      private void refreshPreview() {
         double[] params = new double[this.inputFields.length + 1];

         for (int i = 0; i < this.inputFields.length; ++i) {
            try {
               params[i] = Double.parseDouble(this.inputFields[i].getText());
               this.inputFields[i].setBackground(Color.WHITE);
            } catch (NumberFormatException e1) {
               this.inputFields[i].setBackground(Color.RED);
               this.previewModel.clear();
               this.plotter.repaint();
               return;
            } catch (Exception e1) {
               return;
            }
         }

         if (this.directionBox != null) {
            params[params.length - 1] = this.directionBox.getSelectedIndex() == 0 ? 1.0D : -1.0D;
            if (this.noteLabel != null) {
               // The start is clamped into the range, and at either end the direction is forced
               // away from that end.
               double minValue = params[0];
               double maxValue = params[1];
               double startValue = params[3];
               double stepSize = params[params.length - 2];
               boolean directionPositive = this.directionBox.getSelectedIndex() == 0;
               if (startValue < minValue) {
                  startValue = minValue;
               }

               if (startValue > maxValue) {
                  startValue = maxValue;
               }

               if (startValue == maxValue) {
                  directionPositive = false;
               }

               if (startValue == minValue) {
                  directionPositive = true;
               }

               // warn when the range is not a whole number of steps
               double checkMinMax = (maxValue - minValue) / stepSize;
               // Steps from the start to the far end in the chosen direction; 0 when the start
               // sits at an end.
               double checkStartMinMax = 0.0D;
               if (startValue != minValue && startValue != maxValue) {
                  if (directionPositive) {
                     checkStartMinMax = maxValue - startValue;
                  } else {
                     checkStartMinMax = startValue - minValue;
                  }

                  checkStartMinMax /= stepSize;
               }

               // Example: min 0, max 1, step 0.3 give 3.33 steps and show the note; step 0.25
               // gives 4 and hides it; a step of 0 hides it.
               if (stepSize != 0.0D && (checkMinMax - (double)((int)checkMinMax) > 0.0D || checkStartMinMax - (double)((int)checkStartMinMax) > 0.0D)) {
                  this.noteLabel.setVisible(true);
               } else {
                  this.noteLabel.setVisible(false);
               }
            }
         }

         double[][] points = computeSweepPoints(params);
         this.previewModel.clear();
         this.previewModel.setColumns(points[0], points[1]);
         double stepSize;
         // A non-zero step size draws the preview as steps.
         if (params.length > 4) {
            stepSize = params[4];
         } else {
            stepSize = 0.0D;
         }

         this.plotter.setStepped(this.previewModel, stepSize != 0.0D);
         this.plotter.setAutoScale(true);
         this.plotter.repaint();
      }

      /**
       * Builds preview points: slot 3 is the start (min if absent), slot 4 the step size (0 if
       * absent), and the start is clamped into range. No points come back when min exceeds max,
       * the scan rate is not positive or the step is negative; with a direction slot the stepped
       * waveform is used, otherwise the plain sweep.
       */
      private static double[][] computeSweepPoints(double[] params) {
         double[][] values = new double[2][0];
         double min = params[0];
         double max = params[1];
         double scanRate = params[2];
         double startPotential;
         if (params.length > 3) {
            startPotential = params[3];
         } else {
            startPotential = min;
         }

         double stepSize;
         if (params.length > 4) {
            stepSize = params[4];
         } else {
            stepSize = 0.0D;
         }

         if (startPotential < min) {
            startPotential = min;
         }

         if (startPotential > max) {
            startPotential = max;
         }

         if (!(min > max) && !(scanRate <= 0.0D) && !(stepSize < 0.0D)) {
            if (params.length > 5) {
               values = VoltammetryDevice.generateSweepWaveform(min, max, scanRate, 10.0D, startPotential, stepSize, (int)params[5]);
            } else {
               values = VoltammetryDevice.generateSweep(min, max, scanRate, 10.0D);
            }
         }

         return values;
      }
   }


	/**
	 * Helper class to allow user input of the start and end value to create a set value sweep.
	 */
	final class RangeEndListener implements DocumentListener
	{

		/**
		 * Text fields representing the data.
		 */
		private JTextField[] valueFields;

		/**
		 * Labels of the value fields.
		 */
		private JLabel[] nameLabels;

		/**
		 * Labels for the units of the value fields.
		 */
		private JLabel[] unitLabels;

		/**
		 * Drop-down list for the impedance measurement position.
		 */
		private JComboBox<Integer> typeBox2;

		/**
		 * Represents the data.
		 */
		private Signal plotData;

		/**
		 * Signal plotter.
		 */
		private Plotter plotter;

		/**
		 * Flag indicating if pulse mode is set. Otherwise square wave is used
		 */
		private boolean pulseMode = true;

		/**
		 * Main constructor.
		 *
		 * @param table        A reference to the table to get the set value settings from
		 * @param pgstatTableRow    A reference to the row of the set value drop down
		 * @param configValues A reference to intial values from an existing configuration.
		 * @param unitString   Unit of the set value.
		 */
		private RangeEndListener(final JTable table, final int pgstatTableRow, final double[] configValues, String unitString)
		{
			super();

			// Function 4 (SWV) switches to square wave with six entries; DPP keeps seven.
			if ((((Integer) table.getValueAt(pgstatTableRow, (2))).intValue() == 4))
			{
				this.pulseMode = false;
			}

			final double[] params;
			if (this.pulseMode)
			{
				params = new double[7];
			}
			else
			{
				params = new double[6];
			}

			// CHECKSTYLE:OFF
			for (int i = 0; i < configValues.length; i++)
			{
				if ((configValues.length > params.length && i < 2) || (configValues.length < params.length && i < 2))
				{
					params[i] = configValues[i];
				}
				else if (configValues.length > params.length && i > 2)
				{
					params[i - 1] = configValues[i];
				}
				else if ((configValues.length < params.length && i == 2))
				{
					params[i] = 0.0;
				}
				else if (configValues.length < params.length && i > 2)
				{
					params[i + 1] = configValues[i];
				}
				else
				{
					params[i] = configValues[i];
				}

			}
			// CHECKSTYLE:OFF

			RangeEndListener.this.plotData = new Signal();
			RangeEndListener.this.plotter = new Plotter();
			RangeEndListener.this.plotter.addSignal(RangeEndListener.this.plotData);
			while (RangeEndListener.this.plotter.getMouseListeners().length > 0)
			{
				RangeEndListener.this.plotter.removeMouseListener(RangeEndListener.this.plotter.getMouseListeners()[0]);
			}
			while (RangeEndListener.this.plotter.getMouseMotionListeners().length > 0)
			{
				RangeEndListener.this.plotter.removeMouseMotionListener(RangeEndListener.this.plotter.getMouseMotionListeners()[0]);
			}
			while (RangeEndListener.this.plotter.getMouseWheelListeners().length > 0)
			{
				RangeEndListener.this.plotter.removeMouseWheelListener(RangeEndListener.this.plotter.getMouseWheelListeners()[0]);
			}

			final String setValueUnit = unitString;
			RangeEndListener.this.plotter.setXAxisLabel("Time in s");
			RangeEndListener.this.plotter.setYAxisLabel("Set-Value in " + setValueUnit);
			RangeEndListener.this.plotter.setLineVisible(0, true);
			RangeEndListener.this.plotter.setMarkerVisible(0, false);

			// Impedance measurement position 0 to 3, restored from the last entry.
			RangeEndListener.this.typeBox2 = new JComboBox<Integer>(new Integer[] { Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3)});
			RangeEndListener.this.typeBox2.setSelectedItem((int) params[params.length - 1]);

			// One field per entry except the last, which the position box holds.
			RangeEndListener.this.valueFields = new JTextField[params.length - 1];

			if (RangeEndListener.this.pulseMode)
			{
				RangeEndListener.this.nameLabels = new JLabel[] { new JLabel("Min-Value"), new JLabel("Max-Value"), new JLabel("Step width"), new JLabel("Step height"), new JLabel("Pulse width"), new JLabel("Pulse height"), new JLabel("Impedance measurement position")};
			}
			else
			{
				RangeEndListener.this.nameLabels = new JLabel[] { new JLabel("Min-Value"), new JLabel("Max-Value"), new JLabel("Step height"), new JLabel("Pulse width"), new JLabel("Pulse height"), new JLabel("Impedance measurement position")};
			}

			if (RangeEndListener.this.pulseMode)
			{
				RangeEndListener.this.unitLabels = new JLabel[] { new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel("s"), new JLabel(setValueUnit), new JLabel("s"), new JLabel(setValueUnit)};
			}
			else
			{
				RangeEndListener.this.unitLabels = new JLabel[] { new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel("s"), new JLabel(setValueUnit)};
			}

			for (int i = 0; i < RangeEndListener.this.valueFields.length; i++)
			{
				RangeEndListener.this.valueFields[i] = new JTextField(20);
				RangeEndListener.this.valueFields[i].getDocument().addDocumentListener(this);
				RangeEndListener.this.valueFields[i].setText(Double.toString(params[i]));
			}
			// CHECKSTYLE:ON

			final JPanel panel;
			panel = new JPanel(new GridBagLayout());

			final JLabel channelLabel;
			final JLabel channelTypeLabel;
			channelLabel = new JLabel("Module");
			channelTypeLabel = new JLabel(RangeEndListener.this.pulseMode ? "Pulse polarography"
					: "Square wave voltematry");

			// === Layouting ===================================================================================================================================================================================================== //
			int row = 0;
			// Add channel type and module description
			MathDspUtils.addToGridBag(panel, channelLabel, 0, row, 3, 1, 1.0, 0.0);
			row++;
			MathDspUtils.addToGridBag(panel, channelTypeLabel, 0, row, 3, 1, 1.0, 0.0);
			row++;

			MathDspUtils.addToGridBag(panel, RangeEndListener.this.plotter, 0, row, 3, 1, 1.0, 1.0);
			row++;

			for (int i = 0; i < RangeEndListener.this.valueFields.length; i++)
			{
				MathDspUtils.addToGridBag(panel, RangeEndListener.this.nameLabels[i], 0, row, 1, 1, 0.0, 0.0);
				MathDspUtils.addToGridBag(panel, RangeEndListener.this.valueFields[i], 1, row, 1, 1, 1.0, 0.0);
				MathDspUtils.addToGridBag(panel, RangeEndListener.this.unitLabels[i], 2, row, 1, 1, 0.0, 0.0);
				row++;
			}

			// The last name label goes with the position box.
			MathDspUtils.addToGridBag(panel, RangeEndListener.this.nameLabels[RangeEndListener.this.nameLabels.length - 1], 0, row, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(panel, RangeEndListener.this.typeBox2, 1, row, 1, 1, 1.0, 0.0);

			panel.setPreferredSize(new Dimension(300, 400));

			int showConfirmDialog;

			// Cancel or close leaves the cell unchanged.
			if ((showConfirmDialog = JOptionPane.showConfirmDialog(PgStatSettingsDialog.this, panel, "Set-Value Wizard", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION)
			{
				return;
			}

			// CHECKSTYLE:OFF
			for (int i = 0; i < RangeEndListener.this.valueFields.length; i++)
			{
				try
				{
					// A field that does not parse is saved as 0.
					params[i] = Double.parseDouble(RangeEndListener.this.valueFields[i].getText());
				}
				catch (final NumberFormatException e1)
				{
					params[i] = 0;
				}
			}
			// CHECKSTYLE:ON

			// read selector settings
			params[params.length - 1] = Double.parseDouble(Integer.toString(((Integer) RangeEndListener.this.typeBox2.getSelectedItem()).intValue()));

			// Writing the cell fires tableChanged, which revalidates the row.
			table.setValueAt((params), pgstatTableRow, (3));
		}

		@Override
		public final void changedUpdate(final DocumentEvent arg0)
		{
			this.updatePlot();
		}

		@Override
		public final void insertUpdate(final DocumentEvent arg0)
		{
			this.updatePlot();
		}

		@Override
		public final void removeUpdate(final DocumentEvent arg0)
		{
			this.updatePlot();
		}

		/**
		 * Update the plot when the set-values change.
		 */
		private void updatePlot()
		{
			final double[] params;
			double[][] t;
			int i = 0;

			// Only the fields are parsed; the position is not needed for the preview.
			params = new double[this.valueFields.length];

			for (i = 0; i < this.valueFields.length; i++)
			{
				try
				{
					params[i] = Double.parseDouble(this.valueFields[i].getText());
					this.valueFields[i].setBackground(Color.WHITE);
				}
				catch (final NumberFormatException e1)
				{
					this.valueFields[i].setBackground(Color.RED);
					this.plotData.clear();
					this.plotter.repaint();
					return;
				}
				catch (final Exception e1)
				{
					return;
				}
			}

			t = this.buildSweepValues(params);

			this.plotData.clear();

			// No waveform, or fewer than two rows, leaves the plot empty.
			if (t == null || t.length <= 1)
			{
				this.plotter.repaint();
				return;
			}

			this.plotData.setColumns(t[0], t[1]);

			this.plotter.repaint();
		}

		/**
		 * Generate the set-value sweep following the set configuration.
		 *
		 * @param params Array of parameter values.
		 * @return The generated set-values as 2D-Array of double values.
		 */
		private double[][] buildSweepValues(final double[] params)
		{
			// Reads the fields in order: DPP min, max, step width, step height, pulse width, pulse
			// height; SWV the same without step width.
			int i = 0;
			final double[][] ds = new double[2][0];
			double min;
			double max;
			double stepHeigh;
			double pulseHeight;
			double pulseWidth;
			double stepWidth = 0;
			double[][] ds1;

			i++;
			min = params[0];
			i++;
			max = params[1];
			if (this.pulseMode)
			{
				i++;
				stepWidth = params[2];
			}
			else
			{
			}
			stepHeigh = params[i++];
			pulseWidth = params[i++];
			pulseHeight = params[i];

			final Object[] valuesAll;
			if (this.pulseMode)
			{
				valuesAll = VoltammetryDevice.generateDifferentialPulseWaveform(min, max, stepHeigh, stepWidth, pulseWidth, pulseHeight, 0.0);
			}
			else
			{
				valuesAll = VoltammetryDevice.generateSquarePulseWaveform(min, max, stepHeigh, pulseWidth, pulseHeight, 0.0);
			}
			if (valuesAll == null)
			{
				return null;
			}
			// The first element of the generator's result holds the time and value columns.
			return ds1 = (double[][]) valuesAll[0];

		}
	}
}
