/*
 * Builds a non-modal wizard dialog for editing a list of SpectrumTrace objects, shown in a
 * one-column table whose last row is a fixed "add new Trace" placeholder. Selecting a row drives
 * valueChanged: the placeholder resets the editor controls and the pending source/reference state,
 * while a trace row loads its settings into the controls. Most later control changes are written
 * straight back into the selected trace through actionPerformed. The "+" button assembles a new
 * trace from the controls plus the spectra or channel chosen with the Source and Ref buttons, and
 * selectSpectrum runs a side dialog with a polling thread that keeps the main controls disabled
 * until it closes. Because cancelled starts true and only ok clears it, getTraces yields traces
 * only after ok was pressed with at least one trace in the table.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mux.LedChannelMatrix;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace.AxisScale;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace.ComparisonMode;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace.TraceType;
import de.dalrero.mathdsp.mathdsp.datatypes.Trace;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.utility.ChannelSelectionPanel2;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Acts as the shared ActionListener for most of its own controls and as the trace table's
 * selection listener, so actionPerformed must tell controls apart by the event source.
 */
public final class TraceDialog extends JDialog implements ActionListener, ListSelectionListener {
   private MainController controller;
   /**
    * Spectra chosen as source for the next added trace; null until picked, reset on the
    * placeholder row, and replaced by a one-element dummy spectrum when only a channel was chosen.
    */
   private FrequencySpectrum[] sourceSpectra;
   /**
    * Reference spectra for the next added trace; adding is refused while this is null and the mode
    * is not SINGLE.
    */
   FrequencySpectrum[]         referenceSpectra;
   /**
    * Name of the selected source channel: taken from the channel selection panel, overwritten from
    * the first source spectrum's string form when adding, or loaded from an existing trace.
    */
   private String              channelType;
   /**
    * Sub-channel indices whose length depends on the channel type: four for MEA, the mux types and
    * EXT2, one for ECISadapter, two for the slide chip adapter.
    */
   private int[]               channelIndices;
   /**
    * Starts true and is cleared only by the ok button, so closing the window or pressing cancel
    * makes getTraces return null.
    */
   private boolean             cancelled;

   private JTable                          traceTable;
   private JButton                         addButton, removeButton, sourceButton, referenceButton, okButton, cancelButton;
   private JCheckBox                       surfacePlotBox, kineticPlotBox;
   private JComboBox                    traceTypeBox, measurementModeBox, plotStyleBox, colorBox, dataSourceBox;
   private JSpinner                     averageSpinner, channelSpinner;
   private JTextField                      sourceField, referenceField;

   /**
    * True while the selectSpectrum side dialog is open; set there and cleared by its polling
    * thread once the side dialog is no longer visible.
    */
   boolean waitingForSelection;


   /**
    * Builds, lays out and shows the dialog at once; since it is non-modal the constructor returns
    * while the user is still editing, and results must be read later through getTraces.
    */
   public TraceDialog(final MainController controller, final Component parent) {
      super(controller.getMainWindow(), "Plottergrid-Wizard", false);
      final TraceDialog self = this;
      this.controller = controller;
      // Default outcome is "cancelled" until ok succeeds.
      this.cancelled = true;
      this.waitingForSelection = false;

      this.setIconImage(controller.frameIcon.getImage());

      final JPanel contentPane = new JPanel(new GridBagLayout());
      self.setMinimumSize(new Dimension(350, 200));

      // Cells are read-only so rows change only through the add and remove buttons.
      self.traceTable = new JTable(new DefaultTableModel(new String[] { "Traces" }, 0)) {
         @Override
         public final boolean isCellEditable(int row, int column) {
            return false;
         }
      };
      self.traceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      self.traceTable.getSelectionModel().addListSelectionListener(self);
      ((DefaultTableModel)self.traceTable.getModel()).addRow(new String[] { "add new Trace" });
      final JScrollPane listPane = new JScrollPane(self.traceTable);
      listPane.setPreferredSize(new Dimension(70, 70));

      self.addButton = new JButton("+");
      self.addButton.addActionListener(self);
      self.removeButton = new JButton("-");
      self.removeButton.addActionListener(self);

      self.traceTypeBox = new JComboBox<>(TraceType.values());
      self.traceTypeBox.addActionListener(self);
      self.measurementModeBox = new JComboBox<>(ComparisonMode.values());
      self.measurementModeBox.addActionListener(self);
      self.surfacePlotBox = new JCheckBox("", false);
      // Surface and kinetic plots are mutually exclusive: ticking one clears the other, both may
      // be off, and neither is written into an existing trace, only read when a trace is added.
      self.surfacePlotBox.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(final ActionEvent e) {
            if(self.surfacePlotBox.isSelected())
               self.kineticPlotBox.setSelected(false);
         }
      });
      self.kineticPlotBox = new JCheckBox("", false);
      self.kineticPlotBox.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(final ActionEvent e) {
            if(self.kineticPlotBox.isSelected())
               self.surfacePlotBox.setSelected(false);
         }
      });

      self.plotStyleBox = new JComboBox<>(CoordinateSystem.values());
      self.plotStyleBox.addActionListener(self);
      // The color box holds Color objects, which actionPerformed, valueChanged and the renderer
      // cast back to Color.
      final Object[] plotColors = new Object[] { PlotData.limeColor(), PlotData.orangeColor(), PlotData.grayColor(), PlotData.steelBlueColor(),
            PlotData.brownColor(), PlotData.paleLimeColor(), PlotData.tanColor(), PlotData.beigeColor() };
      self.colorBox = new JComboBox<>(plotColors);
      final ColorCellRenderer colorCellRenderer = this.new ColorCellRenderer();
      colorCellRenderer.setPreferredSize(new Dimension(15, 15));
      self.colorBox.setRenderer(colorCellRenderer);
      self.colorBox.addActionListener(self);

      self.dataSourceBox = new JComboBox<>(new Trace.TraceType[] { Trace.TraceType.EXISTING, Trace.TraceType.CURRENT });
      self.dataSourceBox.addActionListener(self);

      // The change listener forwards each spinner change as a synthetic ActionEvent so the average
      // count is handled in actionPerformed like the other controls.
      self.averageSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
      self.averageSpinner.addChangeListener(new ChangeListener() {
         @Override
         public final void stateChanged(final ChangeEvent e) {
            self.actionPerformed(new ActionEvent(self.averageSpinner, 0, null));
         }
      });
      // The channel spinner (range 1 to 8) exists only when the connection's handler is an
      // Isx5Device; elsewhere it stays null and each use checks for that.
      if(self.controller.getConnection() != null && self.controller.getConnection().getHandler() != null
            && (self.controller.getConnection().getHandler() instanceof Isx5Device))
         self.channelSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));

      self.sourceButton = new JButton("Source");
      self.sourceButton.addActionListener(self);
      self.referenceButton = new JButton("Ref");
      self.referenceButton.addActionListener(self);
      // Ref starts disabled; the mode box and setControlsEnabled enable it only when the mode is
      // not SINGLE.
      self.referenceButton.setEnabled(false);
      self.sourceField = new JTextField();
      // Both text fields are filled by the dialog itself; the source field is disabled and the
      // reference field is read-only.
      self.sourceField.setEnabled(false);
      self.referenceField = new JTextField();
      self.referenceField.setEditable(false);

      self.okButton = new JButton("ok");
      self.okButton.addActionListener(self);
      self.cancelButton = new JButton("cancel");
      self.cancelButton.addActionListener(self);

      // y counts rows of the right-hand columns 4 and 5; a label and its control share a row and
      // y++ on the control moves to the next one.
      int y = 0;

      // components in the middle
      MathDspUtils.addToGridBag(contentPane, new JLabel("Tracetype"), 4, y, 1, 1, 0, 0);
      MathDspUtils.addToGridBag(contentPane, self.traceTypeBox, 5, y++, 1, 1, 0.0, 0.0);
      // The measurement mode box gets its own row without a label, directly under the trace type.
      MathDspUtils.addToGridBag(contentPane, self.measurementModeBox, 5, y++, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, new JLabel("Surface Plot"), 4, y, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, self.surfacePlotBox, 5, y++, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, new JLabel("Kinetic Plot"), 4, y, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, self.kineticPlotBox, 5, y++, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, new JLabel("Color"), 4, y, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, self.colorBox, 5, y++, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, new JLabel("Avg"), 4, y, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, self.averageSpinner, 5, y++, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, new JLabel("Data"), 4, y, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, self.dataSourceBox, 5, y++, 1, 1, 0.0, 0.0);

      // The channel row is added only with a spinner, which shifts every following row down by
      // one.
      if(self.channelSpinner != null) {
         MathDspUtils.addToGridBag(contentPane, new JLabel("Channel"), 4, y, 1, 1, 0.0, 0.0);
         MathDspUtils.addToGridBag(contentPane, self.channelSpinner, 5, y++, 1, 1, 0.0, 0.0);
      }
      MathDspUtils.addToGridBag(contentPane, self.sourceButton, 4, y, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, self.sourceField, 5, y++, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, self.referenceButton, 4, y, 1, 1, 0.0, 0.0);
      MathDspUtils.addToGridBag(contentPane, self.referenceField, 5, y++, 1, 1, 0.0, 0.0);

      // An empty panel with vertical weight 1.0 absorbs spare height so the controls stay packed
      // at the top.
      MathDspUtils.addToGridBag(contentPane, new JPanel(), 4, y, 2, 1, 0, 1.0);
      // components at the bottom
      final JPanel buttonPane = new JPanel(new GridLayout(1, 2));
      buttonPane.add(self.okButton);
      buttonPane.add(self.cancelButton);
      MathDspUtils.addToGridBag(contentPane, buttonPane, 4, y + 1, 2, 1, 0, 0);

      // components on the left hand side
      MathDspUtils.addToGridBag(contentPane, listPane, 0, 0, 2, y + 1, 1.0, 1.0);
      MathDspUtils.addToGridBag(contentPane, self.addButton, 0, y + 1, 1, 1, 1.0, 0);
      MathDspUtils.addToGridBag(contentPane, self.removeButton, 1, y + 1, 1, 1, 1.0, 0);

      // add separation line in the middle
      final GridBagConstraints c = new GridBagConstraints(2, 0, 1, y, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
            new Insets(0, 5, 0, 5), 0, 0);
      contentPane.add(new JSeparator(SwingConstants.VERTICAL), c);

      // Selecting the placeholder row fires valueChanged, which puts every control and the pending
      // source/reference state to its defaults.
      self.traceTable.getSelectionModel().setSelectionInterval(0, 0);

      self.setContentPane(contentPane);
      self.pack();
      self.setVisible(true);
      this.setLocationRelativeTo(parent);
   }
   /**
    * Preloads existing traces above the placeholder; inserting from the last to the first at index
    * 0 keeps their order, e.g. traces A, B give rows A, B, placeholder.
    */
   public TraceDialog(final MainController controller, final Component parent, final SpectrumTrace[] traces) {
      this(controller, parent);
      for(int i = traces.length - 1; i >= 0; i--)
         ((DefaultTableModel)this.traceTable.getModel()).insertRow(0, new Object[] { traces[i] });
   }
   /**
    * Ref is re-enabled only when the mode is not SINGLE, matching the rule applied by the mode
    * box.
    */
   private void setControlsEnabled(final boolean enable) {
      this.okButton.setEnabled(enable);
      this.addButton.setEnabled(enable);
      this.removeButton.setEnabled(enable);
      sourceButton.setEnabled(enable);
      if(enable)
         referenceButton.setEnabled(measurementModeBox.getSelectedItem() != ComparisonMode.SINGLE);
      else
         referenceButton.setEnabled(false);
   }
   /**
    * Lets the user pick spectra in the device view's data tree, for the source when
    * sourceReference is true and for the reference otherwise; without a data tree it only shows an
    * error.
    */
   private void selectSpectrum(final boolean sourceReference) {
      final DataTree tree;
      if((tree = this.controller.getMainWindow().getDeviceView().getData()) == null) {
         JOptionPane.showMessageDialog(this, "This is only available in \"advanced Mode\"", "Error", JOptionPane.ERROR_MESSAGE);
         return;
      }

      // The main controls stay disabled until the polling thread sees the side dialog closed.
      waitingForSelection = true;
      this.setControlsEnabled(false);

      final JPanel contentPane = new JPanel();
      if(sourceReference)
         contentPane.add(new JLabel("Select Source-Spectrum"));
      else
         contentPane.add(new JLabel("Select Reference-Spectrum"));

      final JButton okButton = new JButton("ok");
      final JButton cancelButton = new JButton("cancel");
      final JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      contentPane.add(buttonPanel);
      // ok starts disabled; the polling thread enables it while a FrequencySpectrum is selected in
      // the tree.
      okButton.setEnabled(false);

      // Non-modal and owned by this dialog, so the data tree stays usable while it is open.
      final JDialog infoDialog = new JDialog(this);
      infoDialog.setContentPane(contentPane);
      infoDialog.setVisible(true);
      infoDialog.pack();
      infoDialog.setLocationRelativeTo(this);
      okButton.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(final ActionEvent e) {
            // Only FrequencySpectrum entries of the tree selection are kept; the target array is
            // replaced by a new one sized to that count, so other selected objects are dropped.
            final Object[] objects = tree.selectedObjects();
            final Vector<FrequencySpectrum> specs = new Vector<>();
            for(int i = 0; i < objects.length; i++)
               if(objects[i] instanceof FrequencySpectrum)
                  specs.addElement((FrequencySpectrum)objects[i]);

            final FrequencySpectrum[] target;
            final JTextField channelTextField;
            if(sourceReference) {
               TraceDialog.this.sourceSpectra = new FrequencySpectrum[specs.size()];
               target = TraceDialog.this.sourceSpectra;
               channelTextField = TraceDialog.this.sourceField;
            } else {
               TraceDialog.this.referenceSpectra = new FrequencySpectrum[specs.size()];
               target = TraceDialog.this.referenceSpectra;
               channelTextField = TraceDialog.this.referenceField;
            }

            for(int i = 0; i < specs.size(); i++) {
               target[i] = specs.get(i);
               // Names are appended with a leading space to whatever the field already shows, e.g.
               // an empty field and spectra A, B give " A B".
               channelTextField.setText(channelTextField.getText() + " " + target[i]);
            }

            // Disposing makes the dialog invisible, which ends the polling loop below.
            infoDialog.dispose();
         }
      });
      cancelButton.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(final ActionEvent e) {
            infoDialog.dispose();
         }
      });

      // Polls while the side dialog is visible, enabling ok only when the tree's single selected
      // object is a FrequencySpectrum; interruptions are ignored, and after ok, cancel or closing
      // the window it clears the flag and re-enables the main controls.
      new Thread("waitForSrcSel") {
         @Override
         public final void run() {
            while(infoDialog.isVisible()) {
               if(tree.selectedObject() instanceof FrequencySpectrum)
                  okButton.setEnabled(true);
               else
                  okButton.setEnabled(false);

               try {
                  TimeUnit.MICROSECONDS.sleep(10);
               } catch(final InterruptedException ex) {}
            }
            waitingForSelection = false;
            setControlsEnabled(true);
         }
      }.start();
   }

   /**
    * Returns every row except the placeholder in table order, e.g. three rows give two traces, or
    * null when only the placeholder exists or the dialog was not closed with ok.
    */
   public final SpectrumTrace[] getTraces() {
      if(this.traceTable.getRowCount() <= 1 || this.cancelled)
         return null;

      final SpectrumTrace[] traces = new SpectrumTrace[this.traceTable.getRowCount() - 1];
      for(int i = 0; i < traces.length; i++)
         traces[i] = (SpectrumTrace)this.traceTable.getValueAt(i, 0);
      return traces;
   }

   /**
    * Returns null for the placeholder row; any exception from the lookup or cast, such as a row
    * index of -1 when nothing is selected, also yields null.
    */
   private SpectrumTrace getSelectedTrace() {
      if(this.traceTable.getSelectedRow() == this.traceTable.getRowCount() - 1)
         return null;

      try {
         return (SpectrumTrace)this.traceTable.getValueAt(this.traceTable.getSelectedRow(), 0);
      } catch(final Exception ex) {
         return null;
      }
   }

   @Override
   public final void actionPerformed(final ActionEvent e) {
      final int row;
      // A new trace needs a source, either spectra or a channel name, and a reference unless the
      // mode is SINGLE.
      if(e.getSource() == this.addButton) {
         if(this.sourceSpectra == null && this.channelType == null) {
            JOptionPane.showMessageDialog(this, "No Source Selected", "Error", JOptionPane.ERROR_MESSAGE);
            return;
         }

         if(this.referenceSpectra == null && this.measurementModeBox.getSelectedItem() != ComparisonMode.SINGLE) {
            JOptionPane.showMessageDialog(this, "No Reference Selected", "Error", JOptionPane.ERROR_MESSAGE);
            return;
         }

         // only a channel was selected: use a placeholder spectrum
         if(this.sourceSpectra == null)
            this.sourceSpectra = new FrequencySpectrum[] { new FrequencySpectrum(1) };
         else
            this.channelType = this.sourceSpectra[0].toString();
         // The source trace carries the channel name in a tree node, the selected data source
         // type, the source spectra and the average count.
         final Trace sourceTrace = new Trace(new DefaultMutableTreeNode(this.channelType), (Trace.TraceType)
               this.dataSourceBox.getSelectedItem(), this.sourceSpectra, (Integer)this.averageSpinner.getValue());
         // A two-element index array is applied first; the per-type branch below may set the
         // sub-channels again.
         if(this.channelIndices != null && this.channelIndices.length == 2)
            sourceTrace.setSubChannels(this.channelIndices[0], this.channelIndices[1]);

         // The sub-channel form depends on the channel name: four indices for MEA, a pair for the
         // mux types, one for ECISadapter, two strings for the slide chip adapters and a copy of
         // all indices for EXT2; other names such as "MAIN PORT" keep what was set above.
         if(this.channelType != null && this.channelType.equals("MEA"))
            sourceTrace.setFourSubChannels(new int[] { this.channelIndices[0], this.channelIndices[1], this.channelIndices[2], this.channelIndices[3] });
         else if(this.channelType.equals("EXTMUX32") || this.channelType.equals("MUX32") || this.channelType.equals("MUX96"))
            sourceTrace.setSubChannels(this.channelIndices[0], this.channelIndices[1]);
         else if(this.channelType.equals("ECISadapter"))
            sourceTrace.setSubChannels(this.channelIndices[0]);
         else if(this.channelType.equals("SLIDE CHIP ADAPTER") || this.channelType.equals("SLIDE CHIP ADAPTER 1910"))
            sourceTrace.setSubChannels(Integer.toString(this.channelIndices[0]), Integer.toString(this.channelIndices[1]));
         else if(this.channelType.equals("EXT2"))
            sourceTrace.setSubChannels(this.channelIndices.clone());

         // The channel number is stored only when the spinner exists.
         if(this.channelSpinner != null)
            sourceTrace.setChannelNumber((Integer)this.channelSpinner.getValue());

         final Trace[] traces;
         // SINGLE uses the source alone; other modes add a reference trace with an empty channel
         // name that shares the data source type and average count.
         if(this.measurementModeBox.getSelectedItem() == ComparisonMode.SINGLE)
            traces = new Trace[] { sourceTrace };
         else {
            final Trace referenceTrace = new Trace(new DefaultMutableTreeNode(""), (Trace.TraceType)
                  this.dataSourceBox.getSelectedItem(), this.referenceSpectra, (Integer)this.averageSpinner.getValue());
            traces = new Trace[] { sourceTrace, referenceTrace };
         }
         // The axis scale is looked up by the plot style's name, so each CoordinateSystem name
         // must match an AxisScale constant or valueOf throws IllegalArgumentException.
         final SpectrumTrace newTrace = new SpectrumTrace((TraceType)this.traceTypeBox.getSelectedItem(),
               (ComparisonMode)this.measurementModeBox.getSelectedItem(), traces, AxisScale.valueOf(this.plotStyleBox.getSelectedItem().toString()));
         newTrace.setColor((Color)this.colorBox.getSelectedItem());
         newTrace.setSurfaceTrace(this.surfacePlotBox.isSelected());
         // The new row goes in at getRowCount() - 1, just above the placeholder: rows A,
         // placeholder become A, new, placeholder.
         newTrace.setKineticTrace(this.kineticPlotBox.isSelected());
         ((DefaultTableModel)this.traceTable.getModel()).insertRow(this.traceTable.getRowCount() - 1, new Object[] { newTrace });
      } else if(e.getSource() == this.removeButton) {
         // The placeholder cannot be removed; after removal the same index is reselected, now
         // holding the next row, so valueChanged reloads the controls, e.g. removing A from A, B,
         // placeholder selects B.
         if((row = this.traceTable.getSelectedRow()) == this.traceTable.getRowCount() - 1)
            return;

         ((DefaultTableModel)this.traceTable.getModel()).removeRow(row);
         this.traceTable.getSelectionModel().setSelectionInterval(row, row);
      } else if(e.getSource() == this.sourceButton) {
         // With live data the source is a hardware channel chosen in a confirm dialog; with
         // existing data it comes from the data tree through selectSpectrum.
         if(this.dataSourceBox.getSelectedItem() == Trace.TraceType.CURRENT) {
            final ChannelSelectionPanel2 selectionPanel = new ChannelSelectionPanel2(new String[] { "MAIN PORT", "MEA", "EXTMUX32",
                  "EXT2", "ECISadapter", "SLIDE CHIP ADAPTER", "SLIDE CHIP ADAPTER 1910" }, new int[] { 2 });
            if(JOptionPane.showConfirmDialog(this, selectionPanel, "Channel selection", JOptionPane.OK_CANCEL_OPTION,
                  JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
               // On OK the channel name goes into the field and channelType, and the index array
               // is filled to suit it; names without a branch below, such as "MAIN PORT", leave
               // channelIndices as it was.
               this.sourceField.setText(selectionPanel.getSelectedChannel());
               this.channelType = selectionPanel.getSelectedChannel();
               if(this.channelType == "MEA" || this.channelType == "EXTMUX32"
                     || this.channelType == "MUX32" || this.channelType == "MUX96" || this.channelType == "EXT2") {
                  this.channelIndices = new int[4];
                  // For these types the first entry of each of the panel's first four selections
                  // is kept.
                  this.channelIndices[0] = selectionPanel.getChannelSelection()[0][0];
                  this.channelIndices[1] = selectionPanel.getChannelSelection()[1][0];
                  this.channelIndices[2] = selectionPanel.getChannelSelection()[2][0];
                  this.channelIndices[3] = selectionPanel.getChannelSelection()[3][0];
               } else if(this.channelType == "ECISadapter" ) {
                  this.channelIndices = new int[1];
                  this.channelIndices[0] = selectionPanel.getChannelSelection()[0][0];
               } else if(this.channelType == "SLIDE CHIP ADAPTER" ) {
                  this.channelIndices = new int[2];
                  this.channelIndices[0] = selectionPanel.getChannelSelection()[0][0];
                  this.channelIndices[1] = selectionPanel.getChannelSelection()[1][0];
               } else if(this.channelType == "SLIDE CHIP ADAPTER 1910" ) {
                  // The 1910 adapter takes the panel's whole first selection array.
                  this.channelIndices = selectionPanel.getChannelSelection()[0];
               }
            }
         } else if(this.dataSourceBox.getSelectedItem() == Trace.TraceType.EXISTING || this.dataSourceBox.getSelectedItem() == Trace.TraceType.AVERAGE)
            this.selectSpectrum(true);
      } else if(e.getSource() == this.referenceButton)
         this.selectSpectrum(false);
      else if(e.getSource() == this.traceTypeBox) {
         // Trace type, plot style, color and average are written into the selected trace at once;
         // with the placeholder selected nothing is written.
         final SpectrumTrace st = this.getSelectedTrace();
         if(st != null)
            st.setType((TraceType)this.traceTypeBox.getSelectedItem());
      } else if(e.getSource() == this.measurementModeBox) {
         // When the mode of the selected trace changes to a non-SINGLE mode, the reference picker
         // opens and a ReferenceWaitThread is started with that trace; when valueChanged loads a
         // trace its mode already matches, so no picker opens.
         this.referenceButton.setEnabled(this.measurementModeBox.getSelectedItem() != ComparisonMode.SINGLE);
         final SpectrumTrace st = this.getSelectedTrace();
         if(st != null && st.getMode() != this.measurementModeBox.getSelectedItem()) {
            st.setMode((ComparisonMode)this.measurementModeBox.getSelectedItem());
            if((ComparisonMode)this.measurementModeBox.getSelectedItem() != ComparisonMode.SINGLE) {
               this.selectSpectrum(false);
               new ReferenceWaitThread(this, "waitForRef", st).start();
            }
         }
      } else if(e.getSource() == this.plotStyleBox) {
         final SpectrumTrace st = this.getSelectedTrace();
         if(st != null)
            st.setScale((AxisScale)this.plotStyleBox.getSelectedItem());
      } else if(e.getSource() == this.colorBox) {
         final SpectrumTrace st = this.getSelectedTrace();
         if(st != null)
            st.setColor((Color)this.colorBox.getSelectedItem());
      } else if(e.getSource() == this.averageSpinner) {
         // The average count is applied to the first source only, not to a reference.
         final SpectrumTrace st = this.getSelectedTrace();
         if(st != null)
            st.getSources()[0].setAverageCount((Integer)this.averageSpinner.getValue());
      } else if(e.getSource() == this.dataSourceBox) {
         // A data source change does not alter an existing trace; it only affects the next add and
         // the Source button.
         final SpectrumTrace st = this.getSelectedTrace();
         if(st == null)
            return;
      } else if(e.getSource() == this.okButton) {
         // ok needs at least one trace; clearing cancelled before dispose is what lets getTraces
         // return the rows.
         if(this.traceTable.getRowCount() <= 1) {
            JOptionPane.showMessageDialog(this, "No Traces available", "Error", JOptionPane.ERROR_MESSAGE);
            return;
         }
         this.cancelled = false;
         this.dispose();
      } else if(e.getSource() == this.cancelButton)
         this.dispose();
   }
   @Override
   public final void valueChanged(final ListSelectionEvent e) {
      if((this.traceTable.getSelectedRow()) < 0)
         return;

      final SpectrumTrace st = this.getSelectedTrace();
      if(st == null) {
         // Placeholder row: every control goes back to its first entry and all pending source,
         // reference and channel state is cleared.
         this.traceTypeBox.setSelectedIndex(0);
         this.measurementModeBox.setSelectedIndex(0);
         this.plotStyleBox.setSelectedIndex(0);
         this.colorBox.setSelectedIndex(0);
         this.averageSpinner.setValue(1);
         this.dataSourceBox.setSelectedIndex(0);
         if(this.channelSpinner != null)
            this.channelSpinner.setValue(1);
         this.channelType = null;
         this.channelIndices = null;
         this.sourceField.setText("");
         this.sourceSpectra = null;
         this.referenceField.setText("");
         this.referenceSpectra = null;
      } else {
         this.traceTypeBox.setSelectedItem(st.getType());
         this.measurementModeBox.setSelectedItem(st.getMode());
         this.plotStyleBox.setSelectedItem(st.getScale());
         this.colorBox.setSelectedItem(st.getColor());
         this.averageSpinner.setValue(st.getSources()[0].getAverageCount());
         this.dataSourceBox.setSelectedItem(st.getSources()[0].getTraceType());
         // The channel name is read back from the first source's channel node.
         this.channelType = st.getSources()[0].getChannel().toString();
         // Sub-channels are stored as strings; they are parsed as integers, and if any one fails
         // all are parsed again with LedChannelMatrix.parsePortNumber, e.g. "3" and "7" give {3,
         // 7}.
         if(st.getSources()[0].getSubChannels()!=null){
             this.channelIndices = new int[st.getSources()[0].getSubChannels().length];
             try{
               for(int i = 0; i < this.channelIndices.length; i++)
                   this.channelIndices[i] = Integer.parseInt(st.getSources()[0].getSubChannels()[i]);
             }catch(final NumberFormatException ex) {
                 for(int i = 0; i < this.channelIndices.length; i++)
                     this.channelIndices[i] = LedChannelMatrix.parsePortNumber(st.getSources()[0].getSubChannels()[i]);
             }
         }
         this.sourceField.setText(this.channelType);
         // Only the first source's spectrum is reloaded; a reference spectrum is loaded only when
         // the trace has exactly two sources.
         this.sourceSpectra = new FrequencySpectrum[] { st.getSources()[0].getSpectrum() };
         if(this.channelSpinner != null)
            this.channelSpinner.setValue(st.getSources()[0].getChannel());
         if(st.getSources().length == 2)
            this.referenceSpectra = new FrequencySpectrum[] { st.getSources()[1].getSpectrum() };
         else
            this.referenceSpectra = null;
      }
   }

   /** Color list cell renderer
    */
   final class ColorCellRenderer extends JLabel implements ListCellRenderer {
      /**
       * Kept so paint can reapply the last rendered color as background.
       */
      private Color color;

      public ColorCellRenderer() {
         // Opaque so the background color fills the whole cell.
         this.setOpaque(true);
         this.setHorizontalAlignment(CENTER);
         this.setVerticalAlignment(CENTER);
      }
      @Override
      public final Component getListCellRendererComponent(final JList list, final Object value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {
         // Each color is shown as a solid swatch with no text, using the same color for foreground
         // and background; value must be a Color.
         this.setBackground((Color)value);
         this.setForeground((Color)value);
         this.color = (Color)value;

         return this;
      }
      @Override
      public final void paint(final Graphics g) {
         // Resets the background to the last rendered color before painting.
         this.setBackground(this.color);
         super.paint(g);
      }
   }
}
