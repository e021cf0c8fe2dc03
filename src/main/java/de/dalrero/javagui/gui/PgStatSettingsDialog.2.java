package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.CurrentRangeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device10V;
import de.dalrero.mathdsp.hardware.Device5V;
import de.dalrero.mathdsp.hardware.DualRangeDevice;
import de.dalrero.mathdsp.hardware.ExtendedChannelDevice;
import de.dalrero.mathdsp.hardware.HighCurrentDevice;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.LowCurrentDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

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
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public final class PgStatSettingsDialog extends JDialog implements ActionListener, TableModelListener
{

  private JScrollPane[]                   scrollPanes                  = new JScrollPane[3];
  private int[]                           detailColumns                = new int[]
                                                                         { 7, 8, 9, 12, 13, 16 };
  private HashMap<int[], Object>          cache                        = new HashMap<int[], Object>();
  private int                             adjustableWidth              = 0;
  private int                             activeRow                    = 0;
  private int                             column7Width                 = -1;
  private int                             selectedRow                  = -1;
  private int                             selectedColumn               = -1;
  private int                             selectedStep                 = -1;
  private int                             column13Width                = -1;
  private String                          advanceLabel                 = ">>";
  private String                          advancedViewText             = "advanced view";
  private MainController                  controller;
  Device                                  device;

  private JButton                         okButton;
  private JButton                         cancelButton;
  private JButton                         addMainRowButton;
  private JButton[]                       phaseButtons;
  private JButton[]                       groupButtons;
  private JButton[]                       expandButtons;
  private JButton                         clearButton;
  private JTable                          impedanceTable;
  private JLabel                          impSpectrumLengthLabel;

  private JTable                          groupTable;
  private JTable                          pgStatTableSecond;
  private JTable                          pgStatTableThird;
  private JTable[]                        phaseTables;

  private JSpinner                        executionsSpinnerFirst;
  private JSpinner                        executionsSpinnerSecond;
  private JSpinner                        executionsSpinnerThird;
  private JSpinner[]                      executionSpinners;

  private JButton                         runButton;
  private JCheckBox[]                     channelCheckBoxes;

  JFXPanel                                fxPanel;

  /** Model containing allowed values for measurement mode. */
  private DefaultComboBoxModel<Integer>   modeModel;

  private JComboBox<Integer>              firstCombo, secondCombo, thirdCombo, fourthCombo,
      fifthCombo, sixthCombo, seventhCombo;
  private JComboBox<Boolean>              boolCombo, boolCombo2;

  /*
   * Possible values, depending on hardware
   */
  /** Possible values for electrode config. */
  private Integer[]                       electrodeConfigValues;
  /** Possible values for control amplifier bandwidth. */
  private Integer[]                       bandwidthValues;
  /** Possible values for current measurement bandwidth. */
  private Integer[]                       currentBandwidthValues;
  /** Possible values for control amplifier integrator. */
  private Integer[]                       fourthValues;
  /** Possible values for control amplifier transient stabilizer. */
  private Integer[]                       fifthValues;
  /** Possible values for voltage range. */
  private Integer[]                       integerValues6;
  /** Possible values for setting mode. */
  private Integer[]                       integerValues7;
  /** Possible values for "CellOn After Finish". */
  private Boolean[]                       boolValues;
  /** Possible values for continuous sampling. */
  private Boolean[]                       boolValues2;

  /** Unit editors of the set value column, one per row. */
  private Vector<JComboBox<String>>       comboRows;
  /** Unit editors of the termination value column, one per row. */
  private Vector<JComboBox<String>>       comboRows2;
  /** Unit editors of the current limit column, one per row. */
  private Vector<JComboBox<String>>       comboBoxes;

  private String[]                        timeUnits                    = new String[]
                                                                         { "s", "min", "h" };
  private String[]                        frequencyUnits               = new String[]
                                                                         { "mHz", "Hz", "kHz", "MHz" };
  private String[]                        phaseLabels                  = new String[]
                                                                         { "Pre-Treatment",
      "Treament", "Post-Treament" };

  private JComboBox<Integer>              modeCombo                    = new JComboBox<>(new Integer[]
                                                                         {
      1, 2 });
  /**
   * Rows highlighted in red, one vector per phase table.
   */
  private Vector<Integer>[]               highlightedRowsPerTable;

  private Vector<Integer>                 impErrorRows;

  private JLabel                          channelSettingsLabel;
  private JLabel                          channelHintLabel;

  int                                     deviceType                   = 0;
  int                                     defaultFieldColumns          = 20;

  private boolean                         extendedMode                 = true;

  final class ChannelNameRenderer extends DefaultListCellRenderer
  {
    private PgStatSettingsDialog owner;

    private ChannelNameRenderer()
    {
      super();
      owner = PgStatSettingsDialog.this;
    }

    @Override
    public final Component getListCellRendererComponent(final JList list, final Object value,
        final int index, final boolean isSelected, final boolean cellHasFocus)
    {
      String s = ((PGStatDevice) owner.device).getElectrodeConfigName(((Integer) value).intValue());
      JLabel c = (JLabel) super.getListCellRendererComponent(
          list, s, index, isSelected, cellHasFocus);
      return c;
    }
  }

  final class BandwidthRenderer extends DefaultListCellRenderer
  {
    private PgStatSettingsDialog owner;

    private BandwidthRenderer()
    {
      super();
      owner = PgStatSettingsDialog.this;
    }

    @Override
    public final Component getListCellRendererComponent(final JList list, final Object value,
        final int index, final boolean isSelected, final boolean cellHasFocus)
    {
      String s = ((PGStatDevice) owner.device).getCtrlAmpBandwidthName(((Integer) value).intValue());
      JLabel c = (JLabel) super.getListCellRendererComponent(
          list, s, index, isSelected, cellHasFocus);
      return c;
    }
  }

  final class ChannelRangeRenderer extends DefaultListCellRenderer
  {
    private PgStatSettingsDialog owner;

    private ChannelRangeRenderer()
    {
      super();
      owner = PgStatSettingsDialog.this;
    }

    @Override
    public final Component getListCellRendererComponent(final JList list, final Object value,
        final int index, final boolean isSelected, final boolean cellHasFocus)
    {
      String s = ((PGStatDevice) owner.device).getCurrentBandwidthName(((Integer) value).intValue());
      JLabel c = (JLabel) super.getListCellRendererComponent(
          list, s, index, isSelected, cellHasFocus);
      return c;
    }
  }

  final class ChannelGainRenderer extends DefaultListCellRenderer
  {
    private PgStatSettingsDialog owner;

    private ChannelGainRenderer()
    {
      super();
      owner = PgStatSettingsDialog.this;
    }

    @Override
    public final Component getListCellRendererComponent(final JList list, final Object value,
        final int index, final boolean isSelected, final boolean cellHasFocus)
    {
      String s = ((PGStatDevice) owner.device).getIntegratorName(((Integer) value).intValue());
      JLabel c = (JLabel) super.getListCellRendererComponent(
          list, s, index, isSelected, cellHasFocus);
      return c;
    }
  }

  final class ChannelFilterRenderer extends DefaultListCellRenderer
  {
    private PgStatSettingsDialog owner;

    private ChannelFilterRenderer()
    {
      super();
      owner = PgStatSettingsDialog.this;
    }

    @Override
    public final Component getListCellRendererComponent(final JList list, final Object value,
        final int index, final boolean isSelected, final boolean cellHasFocus)
    {
      String s = ((PGStatDevice) owner.device).getTransientStabilizerName(((Integer) value).intValue());
      JLabel c = (JLabel) super.getListCellRendererComponent(
          list, s, index, isSelected, cellHasFocus);
      return c;
    }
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
      Integer[] typeOptions;

      // derive the display type from the hardware
      if (deviceType == 21)
      {
        if (defaultFieldColumns == 21
            && (!(device instanceof HighCurrentDevice)
                && !(device instanceof LowCurrentDevice) || controller.legacyMode))
          typeOptions = new Integer[] { 1, 2, 3 };
        else if (defaultFieldColumns == 21
            && (device instanceof HighCurrentDevice || device instanceof LowCurrentDevice)
            || (defaultFieldColumns > 31
                && (device instanceof Device5V || device instanceof ExtendedChannelDevice)))
          typeOptions = new Integer[] { 1, 2 };
        else if (defaultFieldColumns > 21
            && (!(device instanceof HighCurrentDevice)
                && !(device instanceof LowCurrentDevice) || controller.legacyMode))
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
        typeOptions = new Integer[] { 1, 2, 3, 4 };
      }
      modeCombo = new JComboBox<>(typeOptions);
    }

    JPanel buttonPanel = new JPanel();
    okButton = new JButton("ok");
    okButton.addActionListener(this);
    cancelButton = new JButton("cancel");
    cancelButton.addActionListener(this);

    // add / remove row buttons of the phase tables
    phaseButtons = new JButton[3];
    for (int i = 0; i < phaseButtons.length; i++)
    {
      phaseButtons[i] = new JButton("+");
      phaseButtons[i].setPreferredSize(new Dimension(48, 20));
      phaseButtons[i].addActionListener(this);
      phaseButtons[i].setActionCommand("addRow");
    }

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
    for (int i = 0; i < expandButtons.length; i++)
    {
      expandButtons[i] = new JButton(advanceLabel);
      expandButtons[i].addActionListener(this);
      expandButtons[i].setPreferredSize(new Dimension(48, 20));
      expandButtons[i].setActionCommand("advancedSimpleView");
    }

    addMainRowButton = new JButton("+");
    addMainRowButton.setPreferredSize(new Dimension(48, 20));
    addMainRowButton.addActionListener(this);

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
      @Override
      public final Component getTableCellRendererComponent(final JTable table, final Object value,
          final boolean isSelected, final boolean hasFocus, final int row, final int column)
      {
        JLabel label = (JLabel) super.getTableCellRendererComponent(
            table, value, isSelected, hasFocus, row, column);

        if (column == 0 || column == 2 || column == 4 || column == 6 || column == 7)
          label.setHorizontalAlignment(JLabel.RIGHT);

        if (!isSelected)
        {
          // Rows listed in impErrorRows are painted red, or gold when selected. Other rows are
          // white, or lime when selected.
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

        // Selecting the id cell recomputes the spectrum length shown in the label. Any failure to
        // parse the id or compute the totals is ignored, and the label then shows "---".
        if (column == 0 && isSelected)
        {
          double stepCount = 0, specTime = 0;
          try
          {
            int id = Integer.parseInt(table.getValueAt(row, 0).toString());
            double[] tmp = PgStatSettingsDialog.this.computeTotals(id);
            specTime += tmp[0];
            stepCount += tmp[1];
          }
          catch (Exception e)
          {
          }
          // This can run before impSpectrumLengthLabel is created near the end of buildUi. The
          // positive branch does no null check, but stepCount stays 0 unless computeTotals
          // succeeds.
          if (stepCount > 0) impSpectrumLengthLabel.setText(MathDspUtils.formatDuration(
              specTime, 2));
          else if (impSpectrumLengthLabel != null)
            impSpectrumLengthLabel.setText("---");
        }

        if (value == null) return label;

        if (column == 6)
        {
          if (((Integer) value).intValue() == 0) label.setText("linear");
          else if (((Integer) value).intValue() == 1) label.setText("logarithmic");
        }

        if (column == 10)
        {
          if (((Integer) value).intValue() == 0) label.setText("\u00B5s");
          else if (((Integer) value).intValue() == 1) label.setText("period");
        }

        return label;
      }
    };

    DefaultTableCellRenderer pgStatRenderer = new DefaultTableCellRenderer()
    {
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
        for (int i = 0; i < phaseTables.length; i++)
          if (table == phaseTables[i])
          {
            index = i;
            break;
          }
        // The renderer is shared by all phase tables and finds its table by identity. A table that
        // is not in phaseTables gets a null component.
        if (index == -1) return null;

        /*
         * highlighting
         */
        if (!isSelected)
        {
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

        // The Set Value column is displayed according to the Function in column 2. Constant (1)
        // shows the first element of the double[] value. Off (0) shows 0. Cyclic, DPP and SWV
        // (2-4) show a button in place of a value, and clicking the cell opens a dialog through
        // the mouse adapter.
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
              // This runs on every repaint of a Cyclic, DPP or SWV cell, and each run adds another
              // listener to the same shared button.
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

        if (value == null) return label;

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
          if (device instanceof DualRangeDevice)
          {
            if (((Integer) value).intValue() == 2) label.setText("100\u00B5A");
            else if (((Integer) value).intValue() == 1) label.setText("100mA");
          }
          else if (device instanceof PGStatDevice)
            label.setText(((PGStatDevice) device).getCurrentRangeName(
                ((Integer) value).intValue()));
          else
            System.err.println("instance of subDevice is not implemented in MeasurementWindowXChPgStat");
        }
        else if (column == 2)
        {
          if (((Integer) value).intValue() == 1) label.setText("Constant");
          else if (((Integer) value).intValue() == 2) label.setText("Cyclic");
          else if (((Integer) value).intValue() == 0) label.setText("Off");
          else if (((Integer) value).intValue() == 3) label.setText("DPP");
          else if (((Integer) value).intValue() == 4) label.setText("SWV");
        }
        else if (column == 7)
        {
          if (((Integer) value).intValue() == 0) label.setText("No Termination");
          else if (((Integer) value).intValue() == 2) label.setText("Maximum");
          else if (((Integer) value).intValue() == 1) label.setText("Minimum");
        }
        else if (column == 16)
          label.setText(((PGStatDevice) device).getElectrodeConfigName(
              ((Integer) value).intValue()));

        return label;
      }
    };

    // PGStatTable label to open the dialogs for Cyclic and SWV
    MouseAdapter pgStatTableMousAdapter = new MouseAdapter()
    {
      @Override
      public final void mouseClicked(final MouseEvent e)
      {
        JTable table = (JTable) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        int column = table.columnAtPoint(e.getPoint());

        // Clicks on Set Value go to a dialog only when the cell has a value. Cyclic (2) opens the
        // range-start dialog, and DPP or SWV (3 or 4) open the range-end dialog. Constant rows are
        // edited inline.
        if (column == 3)
        {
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
    if (device instanceof CurrentRangeDevice) firstColumnString = "Amp [A]";
    else
      firstColumnString = "Amp [%]";
    DefaultTableModel impedanceTableModel = new DefaultTableModel(new String[]
      { "id", "Min f", "Unit", "Max f", "Unit", "Steps", "Scale", "Precision", firstColumnString,
          "P. Delay", "Unit" }, 0);
    impedanceTable = new JTable(impedanceTableModel)
    {
      @Override
      public final boolean isCellEditable(final int row, final int col)
      {
        // On a Device10V the id and the pulse-delay columns (9, 10) are read-only.
        if (device instanceof Device10V && (col == 0 || col == 9 || col == 10)) return false;
        return true;
      }
    };
    impErrorRows = new Vector<Integer>();

    /*
     * Schritt2: Impedanz Editoren deklarieren
     */
    JComboBox unitBox = new JComboBox(frequencyUnits);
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

    // Both frequency unit columns share the same combo box instance.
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
    impedanceTable.getModel().addTableModelListener(this);
    impedanceTable.setSelectionBackground(PlotData.limeColor());
    impedanceTable.setSelectionForeground(Color.BLACK);
    // addRow5 runs before the row selection at the end of buildUi, so row 0 must exist when
    // setRowSelectionInterval(0, 0) is called.
    addRow5();

    /*
     * Schritt 5: PGStat Tabellen initialisieren
     */
    executionSpinners = new JSpinner[]
      { executionsSpinnerFirst, executionsSpinnerSecond, executionsSpinnerThird };

    // At this point groupTable, pgStatTableSecond and pgStatTableThird are still unassigned. The
    // loop below only fills this array, so the three fields themselves stay null. The same applies
    // to the three spinner fields that went into executionSpinners above.
    phaseTables = new JTable[]
      { groupTable, pgStatTableSecond, pgStatTableThird };

    // This vector must have one entry per phase table, because pgStatRenderer indexes it with the
    // table's position in phaseTables.
    highlightedRowsPerTable = new Vector[phaseTables.length];
    for (int i = 0; i < highlightedRowsPerTable.length; i++)
      highlightedRowsPerTable[i] = new Vector<Integer>();

    for (int i = 0; i < phaseTables.length; i++)
    {
      // Executions range from 0 to 128 and default to 1. Every change revalidates the settings
      // without a full check (false).
      executionSpinners[i] = new JSpinner(new SpinnerNumberModel(1, 0, 128, 1));
      executionSpinners[i].setPreferredSize(new Dimension(100, 20));
      executionSpinners[i].addChangeListener(new ChangeListener()
        {
          @Override
          public final void stateChanged(final ChangeEvent arg0)
          {
            validateSettings(false);

          }
        });

      if (!extendedMode)
      {
        DefaultTableModel pgStatTableModel = new DefaultTableModel(new String[]
          { "Mode", "Current Range", "Function", "Set Value", "Unit", "Time", "Unit", "Term. Op.",
              "Term. Value", "Unit", "Imp. Count", "Imp. ID", "Current Limit", "Unit",
              "Data Interval", "Unit" }, 0);

        phaseTables[i] = new JTable(pgStatTableModel)
        {
          @Override
          public final TableCellEditor getCellEditor(final int row, final int column)
          {
            int modelColumn = convertColumnIndexToModel(column);

            // The Unit columns (4, 9, 13) take their editor from per-row combo vectors. Those
            // vectors must have an entry for each row, or get(row) throws an out-of-bounds
            // exception.
            if (modelColumn == 4) return new DefaultCellEditor(comboRows.get(row));

            if (modelColumn == 9) return new DefaultCellEditor(comboRows2.get(row));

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
                    // A Set Value is shown as a comma-separated list and fully selected, so typing
                    // replaces it. For example, {1.0, 2.5} is shown as "1.0, 2.5".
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
                    // Whitespace is removed before splitting, so "1, 2.5" parses to {1.0, 2.5}. If
                    // any part fails to parse, the whole edit returns null, and an empty field
                    // always fails.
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

            if (modelColumn == 13) return new DefaultCellEditor(comboBoxes.get(row));

            return super.getCellEditor(row, column);
          }

          @Override
          public final boolean isCellEditable(final int row, final int col)
          {
            // Function cannot be edited when the Mode is empty or OCP (4). Set Value can only be
            // edited for a Constant function (1) outside OCP. If the cast or lookup fails, the
            // cell is treated as not editable.
            if (col == 2)
            {
              if (getValueAt(row, 0) == null || ((Integer) getValueAt(row, 0)).intValue() == 4)
                return false;
              return true;
            }
            else if (col == 3)
            {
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
            // Because && binds tighter than ||, this reads as (PGStat without impedance) or
            // (DualRange while isUnsupported() is false). In either case the impedance columns 10
            // and 11 are locked.
            if (device instanceof PGStatDevice
                && !((PGStatDevice) device).isImpedanceEnabled() || device instanceof DualRangeDevice
                && !DualRangeDevice.isUnsupported())
            {
              if (col == 10) return false;
              if (col == 11) return false;
            }
            if (device instanceof Device10V && col == 11) return false;
            // With an Isx5v2 setup in sync state 32, the Current Range of a DualRangeDevice is
            // locked.
            if (controller.getCurrentSetup() != null
                && controller.getCurrentSetup().getDevice() instanceof Isx5v2Device
                && ((Isx5v2Device) controller.getCurrentSetup().getDevice()).getSyncState() == 32
                && device instanceof DualRangeDevice && col == 1) return false;

            if ((device instanceof HighCurrentDevice || device instanceof LowCurrentDevice)
                && getValueAt(row, 2) != null && ((Integer) getValueAt(row, 2)).intValue() == 4
                && col == 10) return false;

            // Current-range devices lock Termination, Current Limit, Set Value and Current Range.
            // This check comes after the column 3, 12 and 13 branches, which have already
            // returned, so it only takes effect for columns 1, 7, 8 and 9.
            if (device instanceof CurrentRangeDevice
                && (col == 7 || col == 8 || col == 9 || col == 12 || col == 3 || col == 1))
              return false;

            return true;
          }
        };
      }

      else
      {
        DefaultTableModel pgStatTableModel = new DefaultTableModel(new String[]
          { "Mode", "Current Range", "Function", "Set Value", "Unit", "Time", "Unit", "Term. Op.",
              "Term. Value", "Unit", "Imp. Count", "Imp. ID", "Current Limit", "Unit",
              "Data Interval", "Unit", "ElectrodeConfig" }, 0);

        phaseTables[i] = new JTable(pgStatTableModel)
        {
          @Override
          public final TableCellEditor getCellEditor(final int row, final int column)
          {
            int modelColumn = convertColumnIndexToModel(column);

            if (modelColumn == 4) return new DefaultCellEditor(comboRows.get(row));

            if (modelColumn == 9) return new DefaultCellEditor(comboRows2.get(row));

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

            if (modelColumn == 13) return new DefaultCellEditor(comboBoxes.get(row));

            return super.getCellEditor(row, column);
          }

          @Override
          public final boolean isCellEditable(final int row, final int col)
          {
            if (col == 2)
            {
              if (getValueAt(row, 0) == null || ((Integer) getValueAt(row, 0)).intValue() == 4)
                return false;
              return true;
            }
            else if (col == 3)
            {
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
            if (device instanceof PGStatDevice
                && !((PGStatDevice) device).isImpedanceEnabled() || device instanceof DualRangeDevice
                && !DualRangeDevice.isUnsupported())
            {
              if (col == 10) return false;
              if (col == 11) return false;
            }
            if (device instanceof Device10V && col == 11) return false;
            if (controller.getCurrentSetup() != null
                && controller.getCurrentSetup().getDevice() instanceof Isx5v2Device
                && ((Isx5v2Device) controller.getCurrentSetup().getDevice()).getSyncState() == 32
                && device instanceof DualRangeDevice && col == 1) return false;

            if ((device instanceof HighCurrentDevice || device instanceof LowCurrentDevice)
                && getValueAt(row, 2) != null && ((Integer) getValueAt(row, 2)).intValue() == 4
                && col == 10) return false;

            if (device instanceof CurrentRangeDevice
                && (col == 7 || col == 8 || col == 9 || col == 12 || col == 3 || col == 1))
              return false;

            return true;
          }
        };
      }

      phaseTables[i].addMouseListener(pgStatTableMousAdapter);
      phaseTables[i].getModel().addTableModelListener(this);
      phaseTables[i].setSelectionBackground(PlotData.limeColor());
      phaseTables[i].setSelectionForeground(Color.BLACK);

      for (int j = 0; j < phaseTables[i].getColumnCount(); j++)
        phaseTables[i].getColumnModel().getColumn(j).setCellRenderer(pgStatRenderer);
    }

    if (device instanceof PGStatDevice) modeModel = new DefaultComboBoxModel<Integer>(
        ((PGStatDevice) device).getModeValues());
    else
      modeModel = new DefaultComboBoxModel<Integer>(new Integer[]
        { 0, 1, 2, 4 });

    JComboBox modeBox = new JComboBox(modeModel);
    applyModeRenderer(modeCombo);

    comboRows = new Vector<JComboBox<String>>();
    comboRows2 = new Vector<JComboBox<String>>();
    comboBoxes = new Vector<JComboBox<String>>();

    JComboBox timeUnitBox = new JComboBox(timeUnits);
    JComboBox measureDataIntervalUnitBox = new JComboBox(timeUnits);

    JComboBox rangeBox;

    if (device instanceof DualRangeDevice)
    {
      rangeBox = new JComboBox<Integer>(new Integer[]
        { 2, 1 });
    }
    else
    {
      // Current ranges are numbered from 1 to getRangeCount(). DualRange devices offer only 2 and
      // 1, shown as 100 µA and 100 mA.
      Integer[] ranges = new Integer[((PGStatDevice) device).getRangeCount()];
      for (int i = 0; i < ranges.length; i++)
        ranges[i] = i + 1;
      rangeBox = new JComboBox<Integer>(ranges);
    }
    JComboBox termBox = new JComboBox(new Integer[]
      { 0, 1, 2 });

    Integer[] electrodeConfigs = new Integer[((PGStatDevice) device).getElectrodeConfigCount()];
    for (int i = 0; i < electrodeConfigs.length; i++)
      electrodeConfigs[i] = (i + 1);
    JComboBox electrodeConfigBox = new JComboBox<Integer>(electrodeConfigs);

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

    rangeBox.setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public final Component getListCellRendererComponent(final JList list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus)
        {
          JLabel c = (JLabel) super.getListCellRendererComponent(
              list, value, index, isSelected, cellHasFocus);
          if (value == null) return c;
          if (device instanceof DualRangeDevice)
          {
            if (((Integer) value).intValue() == 2) c.setText("100 \u00B5A");
            else if (((Integer) value).intValue() == 1) c.setText("100 mA");
          }
          else if (device instanceof PGStatDevice)
            c.setText(((PGStatDevice) device).getCurrentRangeName(
                ((Integer) value).intValue()));
          return c;
        }
      });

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
            c.setText(((PGStatDevice) device).getElectrodeConfigName(
                ((Integer) value).intValue()));
          return c;
        }
      });

    // create necessary keystrokes for keyboard actions
    KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false);
    KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, false);
    KeyStroke left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, false);
    KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
    KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
    for (int i = 0; i < phaseTables.length; i++)
    {
      phaseTables[i].getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(modeBox));
      phaseTables[i].getColumnModel().getColumn(1).setCellEditor(
          new DefaultCellEditor(rangeBox));
      phaseTables[i].getColumnModel().getColumn(6).setCellEditor(
          new DefaultCellEditor(timeUnitBox));
      phaseTables[i].getColumnModel().getColumn(15).setCellEditor(
          new DefaultCellEditor(measureDataIntervalUnitBox));
      phaseTables[i].getColumnModel().getColumn(7).setCellEditor(
          new DefaultCellEditor(termBox));
      // Only the extended model has column 16 (ElectrodeConfig). Setting its editor in the simple
      // model would run past the end of the column model.
      if (extendedMode) phaseTables[i].getColumnModel().getColumn(16).setCellEditor(
          new DefaultCellEditor(electrodeConfigBox));
      int width = 0;
      for (int j = 0; j < phaseTables[i].getColumnCount(); j++)
      {
        // Preferred widths by model column: 55 for Function, Time, Imp. ID and Term. Unit; 65 for
        // Mode, Imp. Count and Set Value; 75 for Term. Value; 85 for Current Range, Data Interval,
        // Term. Op. and Current Limit; 40 for every other column.
        if (j == 2 || j == 5 || j == 11 || j == 9) width = 55;
        else if (j == 0 || j == 10 || j == 3) width = 65;
        else if (j == 8) width = 75;
        else if (j == 1 || j == 14 || j == 7 || j == 12) width = 85;
        else
          width = 40;

        phaseTables[i].getColumnModel().getColumn(j).setPreferredWidth(width);
        if (i == 0)
        {
          // activeRow and adjustableWidth are only summed while building the first table (i == 0).
          // The other tables have the same columns, so one pass gives the width. adjustableWidth
          // leaves out the detail columns, so the scroll panes start at the simple-view width.
          activeRow += width;
          if (!MathUtil.containsValue(detailColumns, j)) adjustableWidth += width;
        }

      }
      phaseTables[i].registerKeyboardAction(this, "left", left, JComponent.WHEN_FOCUSED);
      // TAB and the right arrow both send "right", so they move the selection in the same way.
      phaseTables[i].registerKeyboardAction(this, "right", tab, JComponent.WHEN_FOCUSED);
      phaseTables[i].registerKeyboardAction(this, "right", right, JComponent.WHEN_FOCUSED);
      phaseTables[i].registerKeyboardAction(this, "copy", copy, JComponent.WHEN_FOCUSED);
      phaseTables[i].registerKeyboardAction(this, "paste", paste, JComponent.WHEN_FOCUSED);
      // Each phase table gets its first row before row 0 is selected, because selecting a row in
      // an empty table throws.
      addPhaseRow(phaseTables[i]);
      phaseTables[i].setRowSelectionInterval(0, 0);
      scrollPanes[i] = new JScrollPane(phaseTables[i], JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      if (i == 0)
      {
        // The 7 extra pixels go on once, after the first table, and the total becomes the
        // preferred width of all three scroll panes. For example, in the extended model the
        // non-detail columns 0-6, 10, 11, 14 and 15 sum to 65+85+55+65+40+55+40+65+55+85+40 = 650,
        // and adding 7 makes the panes 657 pixels wide.
        activeRow += 7;
        adjustableWidth += 7;
      }
      // Panes are 90 pixels high when impedance settings are shown and 100 pixels otherwise, which
      // leaves room for the impedance panel.
      if (device instanceof PGStatDevice && ((PGStatDevice) device).isImpedanceEnabled() == true)
        scrollPanes[i].setPreferredSize(new Dimension(adjustableWidth, 90));
      else
        scrollPanes[i].setPreferredSize(new Dimension(adjustableWidth, 100));
    }

    impedanceTable.registerKeyboardAction(this, "copy", copy, JComponent.WHEN_FOCUSED);
    impedanceTable.registerKeyboardAction(this, "paste", paste, JComponent.WHEN_FOCUSED);
    impedanceTable.setRowSelectionInterval(0, 0);

    JScrollPane impTableScroll = new JScrollPane(impedanceTable);
    impTableScroll.setPreferredSize(new Dimension(450, 70));

    channelSettingsLabel = new JLabel(" Channel Settings");
    channelHintLabel = new JLabel(" - click on channels to activate the channels for measurement");
    channelHintLabel.setForeground(Color.GRAY);

    JPanel channelPanel = new JPanel(new GridBagLayout());
    // Any device reaching this point must be a PGStatDevice, because the cast here is
    // unconditional and a different device type throws a ClassCastException. The same holds for
    // the casts for range count, electrode config count, cell-on and continuous sampling further
    // down.
    if (((PGStatDevice) device).isPolypot() || ((PGStatDevice) device).isSecondaryWork())
    {
      fxPanel = new JFXPanel();
      final Dimension fxDimension = ((PGStatDevice) device).isImpedanceEnabled()
          ? new Dimension(902, 100) : new Dimension(902, 150);
      fxPanel.setPreferredSize(fxDimension);
      fxPanel.setMinimumSize(fxDimension);
      channelPanel.setMinimumSize(fxDimension);

      MathDspUtils.addToGridBag(channelPanel, fxPanel, 0, 0, 1, 1, 1.0, 0.0);

      // Implicit exit is turned off so the JavaFX runtime stays alive after the embedded scene
      // closes. The FX loader is queued on the Swing thread after the panel is attached.
      Platform.setImplicitExit(false);
      Runnable thread = new FxLoaderTask(this);
      FxGui.attachEmbed(fxPanel);
      SwingUtilities.invokeLater(thread);
    }
    else
    {
      // Exactly one branch below must assign channelCheckBoxes, because the loop that follows
      // reads its length. An AdvancedFrontEnd in legacy mode with a firmware version from 1 to 37
      // matches none of the branches, which leaves the array null at the loop.
      if (device instanceof DualRangeDevice) channelCheckBoxes = new JCheckBox[16];
      else if (device instanceof AdvancedFrontEnd
          && (!controller.legacyMode || device.getFirmwareVersion() >= 38)) channelCheckBoxes = new JCheckBox[1];
      else if (device instanceof AdvancedFrontEnd && controller.legacyMode
          && device.getFirmwareVersion() == 0) channelCheckBoxes = new JCheckBox[1];
      else if (device instanceof PGStatDevice && !(device instanceof AdvancedFrontEnd))
        channelCheckBoxes = new JCheckBox[((PGStatDevice) device).getChannelCount()];
      for (int i = 0; i < channelCheckBoxes.length; i++)
      {
        channelCheckBoxes[i] = new JCheckBox("CH" + (i + 1));
        // Channel check boxes are laid out eight per row: index i goes to column i % 8 and row i /
        // 8. For example, CH10 (i = 9) goes to column 1, row 1.
        MathDspUtils.addToGridBag(channelPanel, channelCheckBoxes[i], i % 8, i / 8);
      }
      // A single channel is always selected, because it has no visible selector.
      if (channelCheckBoxes.length == 1) channelCheckBoxes[0].setSelected(true);

      runButton = new JButton("select / deselect all");
      runButton.addActionListener(this);
      runButton.setFocusPainted(true);

      MathDspUtils.addToGridBag(channelPanel, runButton, 8, 0, 1, 2, 1.0, 0.0);
    }

    /*
     * Create choiceBoxes for each value, depending on hardware
     */
    if (device instanceof PGStatDevice)
    {
      int[] tmp = ((PGStatDevice) device).getElectrodeConfigValues();
      electrodeConfigValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        electrodeConfigValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getCtrlAmpBandwidthValues();
      bandwidthValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        bandwidthValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getCurrentBandwidthValues();
      currentBandwidthValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        currentBandwidthValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getIntegratorValues();
      fourthValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        fourthValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getTransientStabilizerValues();
      fifthValues = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        fifthValues[i] = tmp[i];

      tmp = ((PGStatDevice) device).getVoltageRangeValues();
      integerValues6 = new Integer[tmp.length];
      for (int i = 0; i < tmp.length; i++)
        integerValues6[i] = tmp[i];

      tmp = ((PGStatDevice) device).getSettingModeValues();
      // Setting-mode values can be null, so integerValues7 stays null here. The other value arrays
      // are dereferenced without such a check further down.
      if (tmp != null)
      {
        integerValues7 = new Integer[tmp.length];
        for (int i = 0; i < tmp.length; i++)
          integerValues7[i] = tmp[i];
      }
    }

    // This check runs outside the PGStatDevice guard. For any other device the cast throws, and
    // electrodeConfigValues below would also still be null.
    if ((((PGStatDevice) device).hasCellOnAfterFinish()))
      boolValues = new Boolean[]
        { false, true };

    if ((((PGStatDevice) device).hasContinuousSampling()))
      boolValues2 = new Boolean[]
        { false, true };

    // ---CHANNEL SETTINGS---
    if (electrodeConfigValues.length != 0)
    {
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

    // The advanced hardware settings only appear for deviceType 33, or for deviceType 21 with
    // enough field columns: at least 40 for setting mode, at least 37 for voltage range,
    // integrator, stabilizer and current bandwidth, and at least 30 for bandwidth.
    if (integerValues7 != null && integerValues7.length > 0
        && (deviceType == 21 && defaultFieldColumns >= 40 || deviceType == 33))
    {
      measurementSettingsPanel_1.add(new JLabel("Setting Mode:"));
      measurementSettingsPanel_1.add(seventhCombo);
    }

    if (integerValues6.length > 0
        && (deviceType == 21 && defaultFieldColumns >= 37 || deviceType == 33))
    {
      measurementSettingsPanel_1.add(new JLabel("Voltage Range:"));
      measurementSettingsPanel_1.add(sixthCombo);
    }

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
    MathDspUtils.addToGridBag(impButtonPanel, addMainRowButton, 0, 1, 1, 1, 0.0, 0.0);
    MathDspUtils.addToGridBag(impButtonPanel, clearButton, 0, 2, 1, 1, 0.0, 0.0);

    impSpectrumLengthLabel = new JLabel("---");

    final JPanel pgStatPanel = new JPanel(new GridBagLayout());
    pgStatPanel.setBorder(BorderFactory.createTitledBorder("Potentio-/Galvanostat Settings"));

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
      // row++ inside the call places the buttons at the scroll pane's row and then moves on to the
      // next phase. Each phase therefore takes three grid rows.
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
    // The channel section is shown only when there is more than one check box, or when the FX
    // channel panel is in use.
    if ((channelCheckBoxes != null && channelCheckBoxes.length > 1)
        || ((PGStatDevice) device).isPolypot() || ((PGStatDevice) device).isSecondaryWork())
    {
      MathDspUtils.addToGridBag(contentPane, channelSettingsLabel, 0, row, 1, 1, 0.0, 0.0);
      if (device instanceof PGStatDevice && ((PGStatDevice) device).isPolypot()
          || ((PGStatDevice) device).isSecondaryWork())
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

    if ((device instanceof PGStatDevice || device instanceof DualRangeDevice))
    {
      // The impedance panel is shown for a PGStat with impedance enabled, for a DualRange device
      // while isUnsupported() is true, and always for any other device.
      if (((device instanceof PGStatDevice && ((PGStatDevice) device).isImpedanceEnabled() == true) || (device instanceof DualRangeDevice && DualRangeDevice.isUnsupported())))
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
    pack();
    setResizable(true);

    // refreshAll runs after pack, once every component exists.
    refreshAll();
  }

}
