package de.dalrero.javagui.gui;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Vector;
import javax.swing.DefaultCellEditor;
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
import de.dalrero.mathdsp.hardware.CurrentRangeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device10V;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class PgStatSettingsDialog extends JDialog implements ActionListener, TableModelListener {

   private int[] detailColumns = {7, 8, 9, 12, 13, 16};
   private int selectedRow = -1;
   private int selectedColumn = -1;
   Device device;
   private JButton okButton;
   private JButton[] phaseButtons;
   private JTable impedanceTable;
   private JTable[] phaseTables;
   private JSpinner[] executionSpinners;
   private JCheckBox[] channelCheckBoxes;
   private JComboBox<Integer> firstCombo;
   private JComboBox<Integer> secondCombo;
   private JComboBox<Integer> thirdCombo;
   private JComboBox<Integer> fourthCombo;
   private JComboBox<Integer> fifthCombo;
   private JComboBox<Integer> sixthCombo;
   private JComboBox<Integer> seventhCombo;
   private JComboBox<Boolean> boolCombo;
   private JComboBox<Boolean> boolCombo2;
   private Vector<JComboBox<String>> comboRows;
   private Vector<JComboBox<String>> comboRows2;
   private Vector<JComboBox<String>> comboBoxes;
   PgStatSetup settings = null;
   private String[] voltageUnits = {"mV", "V"};
   private String[] currentUnits = {"\u00b5A", "mA", "A"};
   private String[] timeUnits = {"s", "min", "h"};
   private String[] frequencyUnits = {"mHz", "Hz", "kHz", "MHz"};
   int deviceType = 0;
   int defaultFieldColumns = 20;

   final class ChannelOffsetRenderer extends DefaultListCellRenderer {

      private PgStatSettingsDialog owner;

      private ChannelOffsetRenderer() {
         super();
         owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index,
              boolean isSelected, boolean cellHasFocus) {
         // Cast to PGStatDevice, so this renderer may be used only while device is a PGStatDevice.
         // Each value must be a non-null Integer.
         String s = ((PGStatDevice) owner.device).getOptionName(((Integer) value).intValue());

         JLabel c = (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);

         return c;
      }
   }

   final class ChannelModeRenderer extends DefaultListCellRenderer {

      private PgStatSettingsDialog owner;

      private ChannelModeRenderer() {
         super();
         owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index,
              boolean isSelected, boolean cellHasFocus) {
         // Same precondition as ChannelOffsetRenderer: device must be a PGStatDevice and each
         // value a non-null Integer.
         String s = ((PGStatDevice) owner.device).getEventName(((Integer) value).intValue());

         JLabel c = (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);

         return c;
      }
   }

   final class BoolFlagRenderer extends DefaultListCellRenderer {

      private PgStatSettingsDialog owner;

      private BoolFlagRenderer() {
         super();
         owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index,
              boolean isSelected, boolean cellHasFocus) {
         // Requires device to be a PGStatDevice and each value a non-null Boolean.
         String s = ((PGStatDevice) owner.device).getStateLabelA(((Boolean) value).booleanValue());

         JLabel c = (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);

         return c;
      }
   }

   /**
    * Sets how the mode codes 0 to 4 are labelled, then uses typeBox as the column 2 editor in
    * every phase table. Codes outside 0 to 4 keep their plain number text.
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
      // Every table gets its own DefaultCellEditor, but all of them share the same typeBox
      // instance.
      for (int i = 0; i < phaseTables.length; i++) {
         phaseTables[i].getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(typeBox));
      }
   }

   private double[] computeTotals(int id) {
      double specTime = 0.0D;
      double stepCount = 0.0D;

      for (int i = 0; i < impedanceTable.getRowCount(); i++) {
         // A row counts only when columns 0 through 10 are all filled. Any parse failure makes the
         // row be skipped silently.
         if (impedanceTable != null && impedanceTable.getValueAt(i, 0) != null && impedanceTable.getValueAt(i, 1) != null && impedanceTable.getValueAt(i, 2) != null && impedanceTable.getValueAt(i, 3) != null && impedanceTable.getValueAt(i, 4) != null && impedanceTable.getValueAt(i, 5) != null && impedanceTable.getValueAt(i, 6) != null && impedanceTable.getValueAt(i, 7) != null && impedanceTable.getValueAt(i, 9) != null && impedanceTable.getValueAt(i, 10) != null) {
            if (impedanceTable.getValueAt(i, 8) == null) {
               continue;
            }
            try {
               // Only rows whose column 0 equals id are added. The result is {total time, total
               // steps} for that group, and both are 0 when no row matches.
               if (id == Integer.parseInt(impedanceTable.getValueAt(i, 0).toString())) {
                  // The unit text minus "Hz" leaves only an SI prefix, such as "k", which is
                  // appended to the number. For example, 5 and "kHz" become "5k", which parses to
                  // 5000.
                  double tmpfMin = MathDspUtils.parseSiNumber(impedanceTable.getValueAt(i, 1).toString() + impedanceTable.getValueAt(i, 2).toString().replaceAll("Hz", ""));
                  double tmpfMax = MathDspUtils.parseSiNumber(impedanceTable.getValueAt(i, 3).toString() + impedanceTable.getValueAt(i, 4).toString().replaceAll("Hz", ""));
                  int tmpSteps = Integer.parseInt(impedanceTable.getValueAt(i, 5).toString());
                  int tmpScale = Integer.parseInt(impedanceTable.getValueAt(i, 6).toString());
                  double tmpPrec = Double.parseDouble(impedanceTable.getValueAt(i, 7).toString());
                  double tmpPointDelay = Double.parseDouble(impedanceTable.getValueAt(i, 9).toString());
                  int tmpPointDelayUnit = Integer.parseInt(impedanceTable.getValueAt(i, 10).toString());
                  double tmpAmp = Double.parseDouble(impedanceTable.getValueAt(i, 8).toString());
                  // Undoes the display scaling that loadSettings applies to column 8 for
                  // CurrentRangeDevice.
                  if (device instanceof CurrentRangeDevice) {
                     tmpAmp /= CurrentRangeDevice.voltageConversionFactor;
                  }

                  stepCount += (double) tmpSteps;
                  // Each device family has its own time estimate with different arguments. Only
                  // Device10V uses the amplitude, and EpcosDevice ignores the point delay.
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

   private void openRangeStartDialog(JTable table, int row) {
      // Reads column 3 as a double[] and column 4 as the unit text. Both must be set for the row
      // before this is called.
      new RangeStartListener(table, row, (double[]) table.getValueAt(row, 3), table.getValueAt(row, 4).toString());
   }

   private void openRangeEndDialog(JTable table, int row) {
      new RangeEndListener(table, row, (double[]) table.getValueAt(row, 3), table.getValueAt(row, 4).toString());
   }

   private void loadSettings() {
      // Table rows must already exist for every impedance line, because setValueAt does not add
      // rows.
      for (int i = 0; i < this.settings.getImpedanceLineCount(); i++) {
         double[] tmp = this.settings.getImpedanceLine(i);
         double tmpVal;
         // Frequencies below 1 are shown in mHz (times 1000), and values of 1,000,000 or more in
         // MHz. Values between 1000 and 1,000,000 are shown in kHz. A value of exactly 1000 is not
         // above 1000, so it stays at 1000 Hz.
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
         // Column 8 holds the amplitude multiplied by voltageConversionFactor for
         // CurrentRangeDevice. computeTotals divides by the same factor, so the table and the
         // settings must stay in matching units.
         if (this.device instanceof CurrentRangeDevice) {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmp[5] * CurrentRangeDevice.voltageConversionFactor, i, 8);
         } else {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmp[5], i, 8);
         }

         // Older lines with 6 values get group id 1. Lines without entries 7 and 8 get a point
         // delay of 0 and unit 0.
         if (tmp.length > 6) {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt((int) tmp[6], i, 0);
         } else {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(1, i, 0);
         }

         if (tmp.length > 7) {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(tmp[7], i, 9);
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt((int) tmp[8], i, 10);
         } else {
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(0, i, 9);
            ((DefaultTableModel) this.impedanceTable.getModel()).setValueAt(0, i, 10);
         }
      }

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
         this.boolCombo.setSelectedItem(Boolean.valueOf(this.settings.getCellOnAfterMeasurement() == 1));
      }

      if (this.boolCombo2 != null) {
         this.boolCombo2.setSelectedItem(Boolean.valueOf(this.settings.getContinuousSampling() == 1));
      }

      for (int phase = 0; phase < this.phaseTables.length; phase++) {
         // Expects executionSpinners to have at least as many entries as phaseTables.
         this.executionSpinners[phase].setValue(this.settings.getPhaseRepeat(phase));

         // Rows for each block must already exist in the phase table.
         for (int row = 0; row < this.settings.getPhaseBlockCount(phase); row++) {
            double[][] tmp = this.settings.getBlock(phase, row);
            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[0][0], row, 0);
            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[1][0], row, 1);
            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt((int) tmp[2][0], row, 2);
            double[] v;
            double[] newV = new double[(v = tmp[3]).length];
            double fac = 0.0D;
            double oldFac = 0.0D;
            String unitForTime = null;

            for (int j = 0; j < v.length; j++) {
               // For mode 3 (DPP), indices 2 and 4 and the last index are copied unscaled. For
               // mode 4 (SWV), index 3 and the last index are copied unscaled. These entries do
               // not take part in the unit choice for the row.
               if (tmp[2][0] == 3.0D && (j == 2 || j == 4 || j == v.length - 1) || tmp[2][0] == 4.0D && (j == 3 || j == v.length - 1)) {
                  newV[j] = v[j];
                  // The unit column is written for the unscaled entries too. It takes the last
                  // unit chosen for a scaled entry if there was one, otherwise the base unit (A
                  // when column 0 is 1, else V).
                  if (unitForTime != null) {
                     ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(unitForTime, row, 4);
                  } else if (tmp[0][0] == 1.0D) {
                     ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.currentUnits[2], row, 4);
                  } else {
                     ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(this.voltageUnits[1], row, 4);
                  }
               } else {
                  if (tmp[0][0] == 1.0D) {
                     // The fac checks keep a value from dropping to a smaller unit once a larger
                     // one has been chosen. Example: with values 0.0005 and 0.5 A, the second
                     // value raises fac to 0.001, the loop restarts, and both are shown in mA as
                     // 0.5 and 500.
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
                     // Setting j to -1 makes the loop restart at index 0 after j++, so every
                     // earlier value is rescaled with the new factor. fac only grows (µ, then m,
                     // then base unit), so the restarts are bounded: at most two per row.
                     j = -1;
                     oldFac = fac;
                  }
               }
            }

            ((DefaultTableModel) this.phaseTables[phase].getModel()).setValueAt(newV, row, 3);
            double tmpVal;
            // Stored times below 1000 are divided by 1000 and always shown in seconds. Larger
            // values are divided by 1000, then by 60 once or twice, giving min or h. Example:
            // 7,200,000 becomes 7200 s, then 120 min, then 2 h.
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
            tmpVal = tmp[6][0];
            // The units for column 9 are reversed compared with column 3. When column 0 is 1, this
            // value gets voltage units; otherwise it gets current units.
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
            // Blocks longer than 10 entries carry an extra value at index 8. Every later field
            // shifts by one, and column 11 defaults to 1 when the extra value is absent.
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
            if (tmp.length > 10) {
               setIntervalValue(this.phaseTables[phase], row, tmp[10][0], true);
            } else {
               setIntervalValue(this.phaseTables[phase], row, tmp[9][0], true);
            }
         }
      }

      // Channel check boxes are loaded only when the device is not a PGStatDevice, or is one that
      // is neither polypot nor secondary work. Bit i of getChannels() sets box i.
      if (!(this.device instanceof PGStatDevice)
              || !((PGStatDevice) this.device).isPolypot() && !((PGStatDevice) this.device).isSecondaryWork()) {
         for (int i = 0; i < this.channelCheckBoxes.length; i++) {
            this.channelCheckBoxes[i].setSelected((this.settings.getChannels() & 1 << i) != 0);
         }
      }

      // Runs once every table and combo has been filled, so the check sees the loaded state.
      validateSettings(false);
   }

   private void addRow5() {
      ((DefaultTableModel) this.impedanceTable.getModel()).addRow(new String[0]);
   }

   private void addPhaseRow(JTable pgStatTable) {
      ((DefaultTableModel) pgStatTable.getModel()).addRow(new String[0]);
      // Each added phase row also gets its own combo boxes. These vectors stay index-aligned with
      // the rows added through this method.
      this.comboRows.addElement(new JComboBox<String>());
      this.comboRows2.addElement(new JComboBox<String>());
      this.comboBoxes.addElement(new JComboBox<String>(this.currentUnits));
   }
}
