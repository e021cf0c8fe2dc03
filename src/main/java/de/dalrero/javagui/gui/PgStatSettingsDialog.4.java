package de.dalrero.javagui.gui;

import de.dalrero.javagui.gui.fx.ChGroupPane;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public final class PgStatSettingsDialog extends JDialog implements ActionListener, TableModelListener {
   /**
    * Column indices that take part in switching between the simple and the advanced view.
    */
   private int[] detailColumns = {7, 8, 9, 12, 13, 16};
   private HashMap<int[], Object> cache = new HashMap<>();
   private int adjustableWidth = 0;
   private int column7Width = -1;
   private int selectedRow = -1;
   private int selectedColumn = -1;
   private String advancedViewText = "advanced view";
   private String simpleTooltip = "simple view";
   de.dalrero.mathdsp.hardware.Device device;
   private JButton okButton;
   private JButton cancelButton;
   private JButton addMainRowButton;
   private JButton[] phaseButtons;
   private JButton[] groupButtons;
   private JButton clearButton;
   private JTable impedanceTable;
   private JTable[] phaseTables;
   private JSpinner[] executionSpinners;
   private JButton runButton;
   private JCheckBox[] channelCheckBoxes;
   ChGroupPane chGroupPane = null;
   private JComboBox<Integer> firstCombo;
   private JComboBox<Integer> secondCombo;
   private JComboBox<Integer> thirdCombo;
   private JComboBox<Integer> fourthCombo;
   private JComboBox<Integer> fifthCombo;
   private JComboBox<Integer> sixthCombo;
   private JComboBox<Integer> seventhCombo;
   private JComboBox<Boolean> boolCombo;
   private JComboBox<Boolean> boolCombo2;
   private Integer[] electrodeConfigValues;
   private Integer[] bandwidthValues;
   private Integer[] currentBandwidthValues;
   private Integer[] fourthValues;
   private Integer[] fifthValues;
   private Integer[] integerValues6;
   private Integer[] integerValues7;
   private Boolean[] boolValues;
   private Boolean[] boolValues2;
   private Vector<JComboBox<String>> comboRows;
   private Vector<JComboBox<String>> comboRows2;
   private Vector<JComboBox<String>> comboBoxes;
   de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup settings = null;
   int deviceType = 0;
   int defaultFieldColumns = 20;
   private boolean extendedMode = true;

   /**
    * Refreshes every phase table's buttons, then the impedance table's, marked by index -1.
    */
   private void updateAllButtonStates() {
      for(int index = 0; index < this.groupButtons.length; ++index) {
         this.updateButtonState(index, false);
      }

      this.updateButtonState(-1, true);
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      // The command string is compared by reference, so it only matches when the sender passes
      // this same literal.
      if (event.getActionCommand() == "escape") {
         this.dispose();
      } else if (event.getSource() == this.okButton) {
         // Pending edits are committed first so the values read below include whatever is still
         // open in an editor.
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

         if (!impedanceLastRowEmpty) {
            this.addImpedanceRow();
         }

         // Settings are only written when validateSettings returns false; when it returns true the
         // dialog stays open and nothing is changed.
         if (!this.validateSettings(true)) {
            de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup previousSettings = null;
            if (this.settings == null) {
               this.settings = new de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup(this.device);
            } else {
               // A copy of the old setup is kept so the comparison below can tell whether anything
               // actually changed.
               previousSettings = this.settings.copy();
            }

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

            if (this.integerValues7.length > 0) {
               this.settings.setSettingMode((Integer)this.seventhCombo.getSelectedItem());
            }

            if (this.boolValues != null) {
               this.settings.setCellOnAfterMeasurement((Boolean)this.boolCombo.getSelectedItem() ? 1 : 0);
            }

            if (this.boolValues2 != null) {
               this.settings.setContinuousSampling((Boolean)this.boolCombo2.getSelectedItem() ? 1 : 0);
            }

            // Lines and blocks are rebuilt from scratch from the tables, so rows removed in the
            // dialog disappear from the setup too.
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

            // The last row is always the empty placeholder and is skipped; any other row with an
            // empty or non-numeric cell throws here.
            for(int row = 0; row < this.impedanceTable.getRowCount() - 1; ++row) {
               startFrequencies.addElement(de.dalrero.mathdsp.utility.MathDspUtils.parseSiNumber(this.impedanceTable.getValueAt(row, 1).toString() + this.impedanceTable.getValueAt(row, 2).toString().replaceAll("Hz", "")));
               stopFrequencies.addElement(de.dalrero.mathdsp.utility.MathDspUtils.parseSiNumber(this.impedanceTable.getValueAt(row, 3).toString() + this.impedanceTable.getValueAt(row, 4).toString().replaceAll("Hz", "")));
               impedanceColumn5Values.addElement(Integer.parseInt(this.impedanceTable.getValueAt(row, 5).toString()));
               impedanceColumn6Values.addElement(Integer.parseInt(this.impedanceTable.getValueAt(row, 6).toString()));
               impedanceColumn7Values.addElement(Double.parseDouble(this.impedanceTable.getValueAt(row, 7).toString()));
               double column8Value = Double.parseDouble(this.impedanceTable.getValueAt(row, 8).toString());
               // For current-range devices this column is divided by the device's conversion
               // factor before it is stored.
               if (this.device instanceof de.dalrero.mathdsp.hardware.CurrentRangeDevice) {
                  column8Value /= de.dalrero.mathdsp.hardware.CurrentRangeDevice.voltageConversionFactor;
               }

               impedanceColumn8Values.addElement(column8Value);
               impedanceColumn0Values.addElement(Integer.parseInt(this.impedanceTable.getValueAt(row, 0).toString()));
               impedanceColumn9Values.addElement(Double.parseDouble(this.impedanceTable.getValueAt(row, 9).toString()));
               impedanceColumn10Values.addElement(Integer.parseInt(this.impedanceTable.getValueAt(row, 10).toString()));
            }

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

            // The lists are reused across phases and cleared at the start of each, so blocks of
            // one phase never leak into the next.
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

               // Same rule as the impedance table: the final row is the blank entry row and is
               // never read.
               for(int row = 0; row < this.phaseTables[phase].getRowCount() - 1; ++row) {
                  column0Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 0).toString()));
                  column1Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 1).toString()));
                  blockTypes.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 2).toString()));
                  String duration = this.phaseTables[phase].getValueAt(row, 5).toString() + this.phaseTables[phase].getValueAt(row, 6);
                  // "min" is rewritten to "m" before parseDuration, and the result in seconds is
                  // truncated to whole milliseconds, so 2.5 with unit "min" gives 150000.
                  durations.addElement((int)(de.dalrero.mathdsp.utility.MathDspUtils.parseDuration(duration.replaceAll("min", "m")) * 1000.0D));
                  column7Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 7).toString()));
                  column10Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 10).toString()));
                  column11Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 11).toString()));
                  // Column 16 is only read in extended mode; an empty cell falls back to the value
                  // selected in the first combo box.
                  if (this.extendedMode) {
                     if (this.phaseTables[phase].getValueAt(row, 16) == null) {
                        column16Values.addElement((Integer)this.firstCombo.getSelectedItem());
                     } else {
                        column16Values.addElement(Integer.parseInt(this.phaseTables[phase].getValueAt(row, 16).toString()));
                     }
                  }

                  // The array stored in the cell is converted in place, so the table model
                  // afterwards holds the scaled numbers, not the ones the user typed.
                  double[] values = (double[])this.phaseTables[phase].getValueAt(row, 3);

                  // apply the unit of column 4 to each value, except to the indices that the block type leaves as they are
                  for(int valueIndex = 0; valueIndex < values.length; ++valueIndex) {
                     // The unit column has V or A stripped so only the SI prefix remains; a value
                     // of 1.5 with unit "mV" becomes "1.5m" for parseSiNumber.
                     String valueText = values[valueIndex] + this.phaseTables[phase].getValueAt(row, 4).toString().replaceAll("V|A", "");
                     // Which values of a block receive the unit prefix depends on the block type:
                     // for type 3 indices 2, 4 and the last stay raw, for type 4 index 3 and the
                     // last stay raw, for type 2 the last stays raw only when the array has more
                     // than three entries; every other type converts all values.
                     if (blockTypes.get(blockTypes.size() - 1) != 3 && blockTypes.get(blockTypes.size() - 1) != 4 && blockTypes.get(blockTypes.size() - 1) != 2 || blockTypes.get(blockTypes.size() - 1) == 3 && valueIndex != 2 && valueIndex != 4 && valueIndex != values.length - 1 || blockTypes.get(blockTypes.size() - 1) == 4 && valueIndex != 3 && valueIndex != values.length - 1 || blockTypes.get(blockTypes.size() - 1) == 2 && (values.length <= 3 || valueIndex != values.length - 1)) {
                        values[valueIndex] = de.dalrero.mathdsp.utility.MathDspUtils.parseSiNumber(valueText);
                     }
                  }

                  valueArrays.addElement(values);
                  column8Quantities.addElement(parseQuantity(this.phaseTables[phase].getValueAt(row, 8), this.phaseTables[phase].getValueAt(row, 9)));
                  column12Quantities.addElement(parseQuantity(this.phaseTables[phase].getValueAt(row, 12), this.phaseTables[phase].getValueAt(row, 13)));
                  intervals.addElement(readInterval(this.phaseTables[phase], row));
               }

               this.settings.setPhaseRepeat(phase, (Integer)this.executionSpinners[phase].getValue());

               // Extended mode passes the extra column 16 value; the other overload leaves it out,
               // so both lists must stay aligned by block index.
               for(int block = 0; block < column0Values.size(); ++block) {
                  if (this.extendedMode) {
                     this.settings.addPgStatBlock(phase, (Integer)column0Values.get(block), (Integer)column1Values.get(block), (Integer)blockTypes.get(block), (double[])valueArrays.get(block), (Integer)durations.get(block), (Integer)column7Values.get(block), (Double)column8Quantities.get(block), (Integer)column10Values.get(block), (Integer)column11Values.get(block), (Double)column12Quantities.get(block), (Double)intervals.get(block), (Integer)column16Values.get(block));
                  } else {
                     this.settings.addPgStatBlock(phase, (Integer)column0Values.get(block), (Integer)column1Values.get(block), (Integer)blockTypes.get(block), (double[])valueArrays.get(block), (Integer)durations.get(block), (Integer)column7Values.get(block), (Double)column8Quantities.get(block), (Integer)column10Values.get(block), (Integer)column11Values.get(block), (Double)column12Quantities.get(block), (Double)intervals.get(block));
                  }
               }
            }

            for(int line = 0; line < startFrequencies.size(); ++line) {
               this.settings.addImpedanceLine((Double)startFrequencies.get(line), (Double)stopFrequencies.get(line), (Integer)impedanceColumn5Values.get(line), (Integer)impedanceColumn6Values.get(line), (Double)impedanceColumn7Values.get(line), (Double)impedanceColumn8Values.get(line), (Integer)impedanceColumn0Values.get(line), (Double)impedanceColumn9Values.get(line), (Integer)impedanceColumn10Values.get(line));
            }

            // Polypot or secondary-work devices take their channel layout from the group pane; all
            // other devices get a bit mask where bit n is set for checkbox n, so checkboxes 0 and
            // 2 give 5.
            if (this.device instanceof de.dalrero.mathdsp.hardware.PGStatDevice && (((de.dalrero.mathdsp.hardware.PGStatDevice)this.device).isPolypot() || ((de.dalrero.mathdsp.hardware.PGStatDevice)this.device).isSecondaryWork())) {
               this.settings.setMasterSlaveCombinations(this.chGroupPane.getMasterSlaveCombinations());
               this.settings.setChannelGroups(this.chGroupPane.getChannelGroups());
            } else {
               int channelMask = 0;

               for(int channel = 0; channel < this.channelCheckBoxes.length; ++channel) {
                  if (this.channelCheckBoxes[channel].isSelected()) {
                     channelMask |= 1 << channel;
                  }
               }

               this.settings.setChannels(channelMask);
            }

            // Compensation is reset only when the setup differs from the previous one; a new setup
            // is compared against null.
            if (!de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup.isSameSetup(this.settings, previousSettings)) {
               this.settings.initCompensation();
            }

            this.dispose();
         }
      } else if (event.getSource() == this.cancelButton) {
         this.dispose();
      } else if (event.getSource() instanceof JTable) {
         if (event.getActionCommand().equals("paste")) {
            this.pasteClipboard((JTable)event.getSource());
         } else if (event.getActionCommand().equals("copy")) {
            copyToClipboard((JTable)event.getSource());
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
         this.insertRowAfter(this.impedanceTable, this.impedanceTable.getSelectedRow());
      } else if (event.getSource() == this.clearButton) {
         int selectedRow;
         // A selected row other than the last is removed and the selection stays on the same
         // index; removing the last row moves the selection up by one.
         if ((selectedRow = this.impedanceTable.getSelectedRow()) >= 0 && selectedRow != this.impedanceTable.getRowCount() - 1) {
            ((DefaultTableModel)this.impedanceTable.getModel()).removeRow(this.impedanceTable.getSelectedRow());
            if (this.impedanceTable.getSelectedRow() == -1) {
               this.impedanceTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
            }
         } else if (selectedRow == this.impedanceTable.getRowCount() - 1) {
            ((DefaultTableModel)this.impedanceTable.getModel()).removeRow(this.impedanceTable.getSelectedRow());
            this.impedanceTable.getSelectionModel().setSelectionInterval(selectedRow - 1, selectedRow - 1);
         }

         // The table must never be empty, so a fresh row is added and selected once the last one
         // is gone.
         if (this.impedanceTable.getRowCount() == 0) {
            this.addImpedanceRow();
            this.impedanceTable.getSelectionModel().setSelectionInterval(0, 0);
         }

         this.updateButtonState(-1, true);
      }

   }

   private void addRowForButton(JButton sourceButton) {
      // Finds which phase table the pressed add button belongs to; the button index equals the
      // table index.
      for(int index = 0; index < this.phaseButtons.length; ++index) {
         if (sourceButton == this.phaseButtons[index]) {
            this.insertRowAfter(this.phaseTables[index], this.phaseTables[index].getSelectedRow());
         }
      }

   }

   /**
    * Removes the selected row of the phase table matching the pressed button, following the same
    * selection rules as the impedance table.
    */
   private void removeRowForButton(JButton sourceButton) {
      for(int index = 0; index < this.groupButtons.length; ++index) {
         if (sourceButton == this.groupButtons[index]) {
            JTable table = this.phaseTables[index];
            int selectedRow;
            if ((selectedRow = table.getSelectedRow()) >= 0 && selectedRow != table.getRowCount() - 1) {
               ((DefaultTableModel)table.getModel()).removeRow(selectedRow);
               // The combo box lists are trimmed at the same index only when they are long enough
               // to hold it.
               if (selectedRow < this.comboRows.size()) {
                  this.comboRows.remove(selectedRow);
               }

               if (selectedRow < this.comboRows2.size()) {
                  this.comboRows2.remove(selectedRow);
               }

               if (selectedRow < this.comboBoxes.size()) {
                  this.comboBoxes.remove(selectedRow);
               }

               if (table.getSelectedRow() == -1) {
                  table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
               }
            } else if (selectedRow == table.getRowCount() - 1) {
               ((DefaultTableModel)table.getModel()).removeRow(selectedRow);
               if (selectedRow < this.comboRows.size()) {
                  this.comboRows.remove(selectedRow);
               }

               if (selectedRow < this.comboRows2.size()) {
                  this.comboRows2.remove(selectedRow);
               }

               if (selectedRow < this.comboBoxes.size()) {
                  this.comboBoxes.remove(selectedRow);
               }

               table.getSelectionModel().setSelectionInterval(selectedRow - 1, selectedRow - 1);
            }

            // A phase table is refilled with one row so it is never left empty.
            if (table.getRowCount() == 0) {
               this.insertRowAfter(table, 0);
               table.getSelectionModel().setSelectionInterval(0, 0);
            }

            this.updateButtonState(index, false);
         }
      }

   }

   /**
    * Inserts a blank row below the given row, or at the top when the table is empty; with no
    * selection, row is -1 and the row goes to index 0.
    */
   private void insertRowAfter(JTable table, int row) {
      if (table.getRowCount() == 0) {
         ((DefaultTableModel)table.getModel()).insertRow(0, new String[0]);
      } else {
         ((DefaultTableModel)table.getModel()).insertRow(row + 1, new String[0]);
      }

      // Button states are refreshed for whichever table received the row.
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
    * The renderers below show a device-provided name instead of the raw integer; each assumes the
    * device is a PGStatDevice and the item is an Integer.
    */
   final class ChannelFilterRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelFilterRenderer() {
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object channelValue, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getStateName((Integer)channelValue);
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   final class ChannelOffsetRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelOffsetRenderer() {
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object channelValue, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getOptionName((Integer)channelValue);
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   final class ChannelModeRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelModeRenderer() {
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object channelValue, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getEventName((Integer)channelValue);
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   final class ChannelGainRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelGainRenderer() {
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object channelValue, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getTypeName((Integer)channelValue);
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   final class ChannelRangeRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelRangeRenderer() {
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object channelValue, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getRangeUnit((Integer)channelValue);
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   final class BandwidthRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private BandwidthRenderer() {
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object channelValue, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getChannelLabel((Integer)channelValue);
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   final class ChannelNameRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelNameRenderer() {
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object channelValue, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getChannelName((Integer)channelValue);
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }
}
