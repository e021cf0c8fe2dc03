package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.hardware.VoltammetryDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelListener;

/**
 * Dialog for editing a PgStatSetup through tables. It supports clipboard copy and paste of rows,
 * keyboard movement between cells, and a wizard for set-value ranges with a live preview.
 */
public final class PgStatSettingsDialog extends JDialog implements ActionListener, TableModelListener {
   PgStatSetup settings = null;
   int deviceType = 0;
   int defaultFieldColumns = 20;
   /**
    * Column indices treated as detail columns. moveCellSelection skips them while the detail view
    * is hidden.
    */
   private int[] detailColumns = { 7, 8, 9, 12, 13, 16 };
   private int adjustableWidth = 0;
   /**
    * -1 means no row, column or step is selected.
    */
   private int selectedRow = -1;
   private int selectedColumn = -1;
   private int selectedStep = -1;
   private String advanceLabel = ">>";
   private JButton okButton;
   private JButton cancelButton;
   private JButton addMainRowButton;
   private JButton[] phaseButtons;
   private JTable impedanceTable;

   /**
    * Shows each list entry through the device's electrode configuration label. Entries must be
    * Integer values.
    */
   final class ChannelNameRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelNameRenderer() {
         super();
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getElectrodeConfigLabel(((Integer)value).intValue());
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   /**
    * Shows each list entry through the device's option name. Entries must be Integer values.
    */
   final class ChannelOffsetRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelOffsetRenderer() {
         super();
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getOptionName(((Integer)value).intValue());
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   /**
    * Shows each list entry through the device's event name. Entries must be Integer values.
    */
   final class ChannelModeRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private ChannelModeRenderer() {
         super();
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getEventName(((Integer)value).intValue());
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   /**
    * Shows Boolean entries through the device's first state-label pair.
    */
   final class BoolFlagRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private BoolFlagRenderer() {
         super();
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getStateLabelA(((Boolean)value).booleanValue());
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   /**
    * Shows Boolean entries through the device's second state-label pair.
    */
   final class BoolToggleRenderer extends DefaultListCellRenderer {
      private PgStatSettingsDialog owner;

      private BoolToggleRenderer() {
         super();
         this.owner = PgStatSettingsDialog.this;
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         String text = ((de.dalrero.mathdsp.hardware.PGStatDevice)this.owner.device).getStateLabelB(((Boolean)value).booleanValue());
         return (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }

   // Pastes tab-separated rows from the clipboard into the table, starting at the first selected row.
   private void pasteClipboard(JTable table) {
      try {
         String clipboardText = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor);
         String[] rows = clipboardText.split("\n");
         // Pasting starts at the first selected row. Each later clipboard line goes to the next
         // row.
         int startRow = table.getSelectedRows()[0];

         for (int i = 0; i < rows.length; ++i) {
            String[] fields = rows[i].split("\t");
            // Rows with fewer tab-separated fields than the table has columns are skipped
            // silently, including a trailing empty line.
            if (fields.length >= table.getColumnCount()) {
               if (table == this.impedanceTable) {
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
         HeadlessException e2 = e1;
         e1.printStackTrace();
      } catch (UnsupportedFlavorException e1) {
         UnsupportedFlavorException e2 = e1;
         e1.printStackTrace();
      } catch (IOException e1) {
         IOException e2 = e1;
         e1.printStackTrace();
      }

   }

   private static void copySelection(JTable table) {
      int[] selectedRows = table.getSelectedRows();
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < selectedRows.length; ++i) {
         for (int j = 0; j < table.getColumnCount(); ++j) {
            // Array cells are joined with commas so they stay inside one tab-separated field.
            // pasteClipboard relies on this to read column 3 back.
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

         // Every row, including the last, ends with a newline, matching the "\n" split used when
         // pasting.
         buffer.append("\n");
      }

      StringSelection selection = new StringSelection(buffer.toString());
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
   }

   // Moves the edited cell left or right, skipping detail columns while the detail view is hidden.
   private void moveCellSelection(boolean right, JTable table) {
      int row = table.getSelectedRow();
      int column = table.getSelectedColumn();

      // The do-while always moves at least one column. It then keeps moving past detail columns
      // while the detail view is hidden.
      do {
         if (right) {
            ++column;
         } else {
            --column;
         }
      } while (MathUtil.contains(this.detailColumns, column) && (column >= 0 || column < table.getColumnCount()) && !this.isDetailViewVisible());

      // A move beyond the first or last column does nothing, and the current cell stays selected.
      if (column >= 0 && column < table.getColumnCount()) {
         table.changeSelection(row, column, false, false);
         table.editCellAt(row, column);
         table.transferFocus();
      }

   }

   public final PgStatSetup getPgStatData() {
      return this.settings;
   }

   /**
    * Modal wizard for one set-value range of a phase table row. It builds its own preview plot and
    * writes the edited array back to column 3 only when confirmed with OK.
    */
   final class RangeStartListener implements DocumentListener {
      private JTextField[] inputFields;
      private JLabel[] nameLabels;
      private JLabel[] unitLabels;
      private Signal previewModel;
      private Plotter plotter;
      private JComboBox<String> directionBox = null;
      private JLabel noteLabel;

      private RangeStartListener(JTable table, int pgstatTableRow, double[] configValues, String unitString) {
         int length;
         // Config arrays longer than 3 keep their length. Shorter ones are padded to 3 or 6 slots
         // depending on the device mode. For example, a 3-value config in the 5-field mode becomes
         // 6 slots: min, max, scan rate, start, step, direction.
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
         if (PgStatSettingsDialog.this.deviceType == 21 && PgStatSettingsDialog.this.defaultFieldColumns < 31) {
            this.inputFields = new JTextField[3];
            this.nameLabels = new JLabel[]{new JLabel("Min-Value"), new JLabel("Max-Value"), new JLabel("scanrate")};
            this.unitLabels = new JLabel[]{new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel(unitString + "/s")};
         } else {
            this.inputFields = new JTextField[5];
            this.nameLabels = new JLabel[]{new JLabel("Min. value"), new JLabel("Max. value"), new JLabel("Scan rate"), new JLabel("Start value"), new JLabel("Step size")};
            this.unitLabels = new JLabel[]{new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel(unitString + "/s"), new JLabel(setValueUnit), new JLabel(setValueUnit)};
            this.directionBox = new JComboBox<>(new String[]{"positiv", "negativ"});
            if (params.length > 3) {
               // The last parameter is the direction. Exactly 1 selects "positiv"; any other value
               // selects "negativ".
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
            if (i < params.length) {
               this.inputFields[i].setText(Double.toString(params[i]));
            } else {
               this.inputFields[i].setText(Double.toString(0.0D));
            }
         }

         JPanel panel = new JPanel(new GridBagLayout());
         JLabel channelLabel = new JLabel("Module");
         String captionString;
         // Only "A" and "mA" units switch the caption to amperometry. Every other unit counts as
         // voltammetry.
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
         // The direction box and the step-size note exist only in the five-field mode. In the
         // three-field mode both stay null or unused.
         if (this.directionBox != null) {
            MathDspUtils.addToGridBag(panel, new JLabel("Direction"), 0, row, 1, 1, 0.0D, 0.0D);
            MathDspUtils.addToGridBag(panel, this.directionBox, 1, row, 1, 1, 1.0D, 0.0D);
            ++row;
            MathDspUtils.addToGridBag(panel, this.noteLabel, 0, row, 3, 1, 0.0D, 0.0D);
         }

         panel.setPreferredSize(new Dimension(300, 300));
         // Draws the initial values before the modal dialog blocks. After that, every keystroke
         // redraws through the document listener.
         this.refreshPreview();
         // Option type 2 is OK_CANCEL_OPTION, and a result of 0 is OK_OPTION. Cancel or closing
         // the dialog discards all edits.
         int result = JOptionPane.showConfirmDialog(PgStatSettingsDialog.this, panel, "Set-Value Wizard", 2);
         if (result == 0) {
            // An unparsable field throws NumberFormatException here, and the table is left
            // unchanged. The preview only colours such a field red; it does not block OK.
            for (int i = 0; i < this.inputFields.length; ++i) {
               params[i] = Double.parseDouble(this.inputFields[i].getText());
            }

            if (this.directionBox != null) {
               // Overwrites the last slot with the direction. This works because params has one
               // more slot than there are fields in this mode.
               params[params.length - 1] = this.directionBox.getSelectedIndex() == 0 ? 1.0D : -1.0D;
            }

            // Column 3 of the phase table holds the set-value array itself, not text.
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

      private void refreshPreview() {
         // Holds one slot more than there are input fields. That last slot carries the direction
         // (+1 or -1). With five fields, params[5] is the direction, so computeSweepPoints takes
         // the waveform branch. With three fields, params[3] stays 0.0 and computeSweepPoints uses
         // it as the start value, which is then clamped to min.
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
               double minValue = params[0];
               double maxValue = params[1];
               double startValue = params[3];
               // With five input fields, params.length is 6, so this reads params[4], the step
               // size field.
               double stepSize = params[params.length - 2];
               boolean directionPositive = this.directionBox.getSelectedIndex() == 0;
               if (startValue < minValue) {
                  startValue = minValue;
               }

               if (startValue > maxValue) {
                  startValue = maxValue;
               }

               // A start value on a range boundary can only sweep inward. This overrides the
               // chosen direction for the step check only; the direction slot in params keeps the
               // user's choice.
               if (startValue == maxValue) {
                  directionPositive = false;
               }

               if (startValue == minValue) {
                  directionPositive = true;
               }

               // warn when the range is not a whole number of steps
               double checkMinMax = (maxValue - minValue) / stepSize;
               double checkStartMinMax = 0.0D;
               // The remainder check only covers the leg from the start value to the boundary it
               // moves toward. A start value on a boundary leaves checkStartMinMax at 0.
               if (startValue != minValue && startValue != maxValue) {
                  if (directionPositive) {
                     checkStartMinMax = maxValue - startValue;
                  } else {
                     checkStartMinMax = startValue - minValue;
                  }

                  checkStartMinMax /= stepSize;
               }

               // The (int) cast truncates toward zero, so only a positive fractional remainder
               // shows the note. Negative ratios never do. A zero step size always hides the note,
               // even though the division above then yields infinity or NaN.
               if (stepSize != 0.0D && (checkMinMax - (double)((int)checkMinMax) > 0.0D || checkStartMinMax - (double)((int)checkStartMinMax) > 0.0D)) {
                  this.noteLabel.setVisible(true);
               } else {
                  this.noteLabel.setVisible(false);
               }
            }
         }

         double[][] points = computeSweepPoints(params);
         this.previewModel.clear();
         this.previewModel.appendData(points[0], points[1]);
         double stepSize;
         if (params.length > 4) {
            stepSize = params[4];
         } else {
            stepSize = 0.0D;
         }

         // A non-zero step size draws the preview as a staircase instead of a ramp.
         this.plotter.setStepped(this.previewModel, stepSize != 0.0D);
         this.plotter.setAutoScale(this.previewModel, true);
         this.plotter.repaint();
      }

      /**
       * Turns min, max, scan rate and optional start, step and direction values into time and
       * set-value arrays for the preview plot.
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

         // The start value is clamped into [min, max] before any waveform is generated.
         if (startPotential < min) {
            startPotential = min;
         }

         if (startPotential > max) {
            startPotential = max;
         }

         // Ranges with min above max, a non-positive scan rate or a negative step size produce
         // empty arrays. The preview is then blank rather than failing.
         if (!(min > max) && !(scanRate <= 0.0D) && !(stepSize < 0.0D)) {
            // A sixth parameter selects the stepped waveform with a start value and direction.
            // Otherwise a plain min-to-max sweep is generated.
            if (params.length > 5) {
               values = VoltammetryDevice.generateSweepWaveform(min, max, scanRate, 10.0D, startPotential, stepSize, (int)params[5]);
            } else {
               values = VoltammetryDevice.generateSweep(min, max, scanRate, 10.0D);
            }
         }

         return values;
      }
   }
}
