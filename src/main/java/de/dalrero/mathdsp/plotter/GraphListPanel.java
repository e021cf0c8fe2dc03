/*
 * Shows the plotter's signals as a one-column table and turns mouse presses on it into a context
 * menu of display toggles, signal arithmetic, statistics, spectra and sine fits. Each table row
 * holds the Signal object itself, in the order of plotter.getSignals(), so row indices and cell
 * values map straight back to plotter signals. Most analysis methods create a new PlotWindow
 * through MathDspUtils, copy the host window's debug flag into it and push derived signals into it
 * with updateSignal. The info dialog stores its parameters table and signal in fields, and
 * mousePressed later reads them to mark one data set's x range on the plotter.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencyBlock;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mathdsp.models.SineWave;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Registers itself as MouseListener on the graph table and on every parameters table it builds;
 * mousePressed tells the two apart by the event source.
 */
public final class GraphListPanel extends JPanel implements MouseListener {

    /**
     * Source of the listed signals; the constructor registers this panel as its parent panel, and
     * every display toggle and row index refers to this plotter.
     */
    Plotter plotter;
    /**
     * Host window that supplies the dialog owner frame, the debug flag copied into new plot
     * windows and used to gate extra menu items, and the measurement data behind the Parameters
     * tab.
     */
    PlotHost plotterWindow;
    /**
     * Replaced each time showSignalInfo runs, so it refers to the name field of the most recently
     * opened info dialog.
     */
    JTextField signalNameField;
    /**
     * Parameters table of the latest info dialog that had measurement data; mousePressed compares
     * the event source against it, so presses on a table from an older dialog no longer match once
     * a newer one is built.
     */
    private JTable measurementTable;
    JTable graphTable;
    private JTable valueTable;
    /**
     * Signal whose parameters table was built last; mousePressed uses it to look up the
     * measurement blocks and the x values to mark.
     */
    private Signal measurementSignal;

    /**
     * The plotter is told about this panel first, and the graph table is created before
     * updateGraphList runs, because that method writes rows into it.
     */
    public GraphListPanel(Plotter plotter, PlotHost plotterWindow) {
        super();
        this.plotter = plotter;
        plotter.setParentPanel(this);
        this.plotterWindow = plotterWindow;

        setLayout(new GridBagLayout());

        // Cells are read-only; getScrollableTracksViewportHeight returns true while the rows are
        // shorter than the viewport, so the table stretches to fill it and presses in the blank
        // area below the last row still reach this panel's mouse listener.
        graphTable = new JTable(new DefaultTableModel(new String[]{"Graphs"}, 0)) {

            public final boolean isCellEditable(int row, int column) {
                return false;
            }

            public final boolean getScrollableTracksViewportHeight() {
                if (getPreferredSize().height < getParent().getHeight())
                    return true;
                else
                    return false;
            }
        };
        // The renderer paints each cell in its signal's plot color and marks hidden signals.
        graphTable.getColumnModel().getColumn(0).setCellRenderer(new GraphCellRenderer());
        // Presses on the list go to mousePressed, which opens the context menu or toggles
        // visibility.
        graphTable.addMouseListener(this);

        JScrollPane scrollPane;
        (scrollPane = new JScrollPane(graphTable)).setPreferredSize(new Dimension(110, 150));

        updateGraphList();

        MathDspUtils.addToGridBag(this, scrollPane, 0, 0, 1, 1, 1.0D, 1.0D, 1, 11);
    }

    /**
     * Rebuilds the table from scratch: rows are removed from the top until none are left, which
     * works for any count including zero, then one row per plotter signal is appended in list
     * order. Row i thus holds plotter.getSignals().get(i), which the Alt-press toggle in
     * mousePressed relies on when it passes row indices to the plotter.
     */
    public final void updateGraphList() {

        while (graphTable.getRowCount() > 0) ((DefaultTableModel) graphTable.getModel()).removeRow(0);

        for (int i = 0; i < plotter.getSignals().size(); i++) {
            Signal signal = (Signal) plotter.getSignals().get(i);

            ((DefaultTableModel) graphTable.getModel()).addRow(new Signal[]{null});
            graphTable.setValueAt(signal, graphTable.getRowCount() - 1, 0);
        }
    }

    /**
     * Builds a dialog with a Values tab, an optional Parameters tab and a Settings tab whose
     * controls write straight back to the plotter through listener classes that receive this panel
     * and the signal. The dialog is placed at the plotter's screen position and kept on top.
     */
    void showSignalInfo(Signal signal) {
        JDialog dialog;

        (dialog = new JDialog(plotterWindow.getFrame(), signal.getName()))
                .setLocation(plotter.getLocationOnScreen());
        JTabbedPane tabbedPane;
        (tabbedPane = new JTabbedPane()).addTab("Values", this.createValuesTable(signal));

        // Parameters appear only when the host window has measurement data for this signal;
        // storing the signal lets mousePressed map rows of that table back to its x values.
        if (plotterWindow != null && plotterWindow.getMeasurement(signal) != null) {
            measurementSignal = signal;
            tabbedPane.addTab("Parameters", this.createMeasurementTable(plotterWindow.getMeasurement(signal)));
        }

        JPanel panel = new JPanel(new GridBagLayout());
        signalNameField = new JTextField(15);

        // The listener is attached before setText, so filling in the current name already produces
        // a document event for it.
        signalNameField.getDocument().addDocumentListener(new SignalNameFieldListener(this, signal));

        signalNameField.setText(signal.getName());
        MathDspUtils.addToGridBag(panel, new JLabel("Signalname:"), 0, 0);
        MathDspUtils.addToGridBag(panel, signalNameField, 1, 0);

        JCheckBox jcheckboxVisible;

        (jcheckboxVisible = new JCheckBox()).setSelected(plotter.isSignalVisible(signal));
        jcheckboxVisible.addActionListener(new SignalVisibleCheckBoxAction(this, signal, jcheckboxVisible));
        MathDspUtils.addToGridBag(panel, new JLabel("Visible:"), 0, 1);
        MathDspUtils.addToGridBag(panel, jcheckboxVisible, 1, 1);

        JCheckBox jcheckboxMarker;

        (jcheckboxMarker = new JCheckBox()).setSelected(plotter.isMarkerVisible(signal));
        jcheckboxMarker.addActionListener(new SignalMarkerCheckBoxAction(this, signal, jcheckboxMarker));
        MathDspUtils.addToGridBag(panel, new JLabel("Show marker:"), 0, 2);
        MathDspUtils.addToGridBag(panel, jcheckboxMarker, 1, 2);

        JCheckBox jcheckboxLine;

        (jcheckboxLine = new JCheckBox()).setSelected(plotter.isLineVisible(signal));
        jcheckboxLine.addActionListener(new SignalLineCheckBoxAction(this, signal, jcheckboxLine));
        MathDspUtils.addToGridBag(panel, new JLabel("Show line:"), 0, 3);
        MathDspUtils.addToGridBag(panel, jcheckboxLine, 1, 3);

        // Sizes are shown by label and matched by value: lastIndexOf finds the current marker size
        // among plotter.textSizeFactors, and that index selects the label at the same position, so
        // both arrays must line up entry for entry.
        JComboBox jcomboboxMarkerSize = new JComboBox(plotter.textSizeLabels);
        int markerSizeIndex;

        // fall back to the fourth entry if the current size is not in the list
        if ((markerSizeIndex = MathUtil.lastIndexOf(plotter.getMarkerSize(signal).floatValue(), plotter.textSizeFactors)) == -1) {
            markerSizeIndex = 3;
        }
        // The selection is set only when it differs; either way the listener is added afterwards,
        // so this step never triggers a size change.
        if (jcomboboxMarkerSize.getSelectedIndex() != markerSizeIndex) {
            jcomboboxMarkerSize.setSelectedIndex(markerSizeIndex);
        }
        jcomboboxMarkerSize.addActionListener(new SignalMarkerSizeAction(this, jcomboboxMarkerSize, signal));
        MathDspUtils.addToGridBag(panel, new JLabel("Marker size:"), 0, 4);
        MathDspUtils.addToGridBag(panel, jcomboboxMarkerSize, 1, 4);

        JComboBox jcomboboxLineWidth = new JComboBox(plotter.lineWidthLabels);
        int lineWidthIndex;

        // Same lookup for the line width against lineWidthFactors, again falling back to index 3
        // when the width is not listed.
        if ((lineWidthIndex = MathUtil.lastIndexOf(plotter.getLineWidth(signal).floatValue(), plotter.lineWidthFactors)) == -1) {
            lineWidthIndex = 3;
        }
        if (jcomboboxLineWidth.getSelectedIndex() != lineWidthIndex) {
            jcomboboxLineWidth.setSelectedIndex(lineWidthIndex);
        }
        jcomboboxLineWidth.addActionListener(new SignalLineWidthAction(this, jcomboboxLineWidth, signal));
        MathDspUtils.addToGridBag(panel, new JLabel("Line width:"), 0, 5);
        MathDspUtils.addToGridBag(panel, jcomboboxLineWidth, 1, 5);

        JComboBox jcomboboxLineColor;

        (jcomboboxLineColor = new JComboBox(new Color[]{PlotData.limeColor(), PlotData.grayColor(), PlotData.steelBlueColor(), PlotData.brownColor(), PlotData.paleLimeColor(),
                PlotData.beigeColor(), PlotData.goldColor(), PlotData.tanColor(), PlotData.orangeColor()}))
                .setSelectedItem(plotter.getLineColor(signal));
        jcomboboxLineColor.setRenderer(new ColorCellRenderer());
        jcomboboxLineColor.addActionListener(new SignalLineColorAction(this, signal, jcomboboxLineColor));
        MathDspUtils.addToGridBag(panel, new JLabel("Line color:"), 0, 6);
        MathDspUtils.addToGridBag(panel, jcomboboxLineColor, 1, 6);

        JComboBox jcomboboxMarkerColor;

        (jcomboboxMarkerColor = new JComboBox(new Color[]{PlotData.limeColor(), PlotData.grayColor(), PlotData.steelBlueColor(), PlotData.brownColor(), PlotData.paleLimeColor(),
                PlotData.beigeColor(), PlotData.goldColor(), PlotData.tanColor(), PlotData.orangeColor()}))
                .setSelectedItem(plotter.getSignalColor(signal));
        jcomboboxMarkerColor.setRenderer(new ColorCellRenderer());
        jcomboboxMarkerColor.addActionListener(new SignalMarkerColorAction(this, signal, jcomboboxMarkerColor));
        MathDspUtils.addToGridBag(panel, new JLabel("Marker color:"), 0, 7);
        MathDspUtils.addToGridBag(panel, jcomboboxMarkerColor, 1, 7);

        tabbedPane.addTab("Settings", panel);
        dialog.setContentPane(tabbedPane);
        dialog.setVisible(true);
        dialog.pack();
        dialog.setAlwaysOnTop(true);
    }

    private JComponent createMeasurementTable(BioImpMeasurement measurement) {
        // The whole parameters table is derived from this list of FrequencyBlock entries.
        Vector series = measurement.series;

        // Five rows per FrequencyBlock: the data set label sits in column 0 of the block's first
        // row, parameter names in column 1 and values in column 2. Three blocks give fifteen rows,
        // and block i starts at row 5 * i; mousePressed relies on exactly this layout.
        measurementTable = new JTable(new DefaultTableModel(series.size() * 5, 3) {
            public final boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        // Single-interval selection lets mousePressed select one whole five-row block.
        measurementTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // This table shares mousePressed with the graph table; the source check there routes its
        // presses.
        measurementTable.addMouseListener(this);
        // series is already dereferenced above for the row count, so by this point the loop runs
        // over every series entry.
        if (measurement != null || series != null) {
            for (int i = 0; i < series.size(); i++) {
                int row = i * 5;
                measurementTable.setValueAt("DataSet " + i, row, 0);
                measurementTable.setValueAt("ADC Frequency", row, 1);
                measurementTable.setValueAt(((FrequencyBlock) series.get(i)).sampleFrequency, row, 2);
                measurementTable.setValueAt("DDS Frequency", row + 1, 1);
                measurementTable.setValueAt(((FrequencyBlock) series.get(i)).differenceSignalFrequency, row + 1, 2);
                measurementTable.setValueAt("INA", row + 2, 1);
                measurementTable.setValueAt(((FrequencyBlock) series.get(i)).inaGain, row + 2, 2);
                measurementTable.setValueAt("VGA", row + 3, 1);
                measurementTable.setValueAt(((FrequencyBlock) series.get(i)).vgaGaindb, row + 3, 2);
                // The sample count in each block's fifth row is also what mousePressed adds up to
                // find where that block starts in the signal's x array.
                measurementTable.setValueAt("Samples", row + 4, 1);
                measurementTable.setValueAt(((FrequencyBlock) series.get(i)).numberOfValues, row + 4, 2);
            }

        }
        JScrollPane scrollPane;

        (scrollPane = new JScrollPane(measurementTable)).setPreferredSize(new Dimension(350, 150));
        return scrollPane;
    }

    /**
     * One row per sample holds the index, x and y, read from getX and getY up to getLength; a
     * signal of length 0 gives a table with headers only.
     */
    private JComponent createValuesTable(Signal signal) {
        Object[][] rowData = new Object[signal.getLength()][3];
        double[] xValues = signal.getX();
        double[] yValues = signal.getY();

        for (int i = 0; i < signal.getLength(); i++) {
            rowData[i][0] = Integer.valueOf(i);
            rowData[i][1] = Double.valueOf(xValues[i]);
            rowData[i][2] = Double.valueOf(yValues[i]);
        }

        JScrollPane scrollPane;
        String xColumnName = "x-Values";
        String yColumnName = "y-Values";

        // Label 0 replaces the x column name and label 1 the y column name, each only when present
        // and not empty.
        if (signal.getLabels()[0] != null && !signal.getLabels()[0].isEmpty()) {
            xColumnName = signal.getLabels()[0];
        }

        if (signal.getLabels()[1] != null && !signal.getLabels()[1].isEmpty()) {
            yColumnName = signal.getLabels()[1];
        }

        DefaultTableModel tableModel = new DefaultTableModel(rowData, new String[]{"#", xColumnName, yColumnName});
        // Kept in a field, but only the returned scroll pane is placed in the dialog.
        valueTable = new JTable(tableModel);
        (scrollPane = new JScrollPane(valueTable)).setPreferredSize(new Dimension(350, 150));
        return scrollPane;
    }

    /**
     * Feeds every given signal into one SignalStatsPanel and shows it in a dialog owned by the
     * host frame; pack runs before setVisible so the dialog opens at the panel's size.
     */
    void showStatistics(Signal[] signals) {
        SignalStatsPanel sssp = new SignalStatsPanel();

        for (int i = 0; i < signals.length; i++) {
            sssp.addSignal(signals[i]);
        }

        JDialog dialog;

        (dialog = new JDialog(plotterWindow.getFrame())).setContentPane(sssp);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Plots the spectrum of each signal with at least two samples into plotter 0 of a new FFT
     * window; shorter signals are skipped because the rate needs two x values.
     */
    void showFft(Signal[] signals) {
        PlotWindow plotWindow;

        (plotWindow = MathDspUtils.createPlotterWindow(1, "FFT")).setDebug(plotterWindow.isDebug());
        ((Plotter) plotWindow.getPlotters().get(0)).setXAxisLabel("f [Hz]");
        ((Plotter) plotWindow.getPlotters().get(0)).setCaption("FFT");

        double samplingRate;

        for (int i = 0; i < signals.length; i++) {
            if (signals[i].getLength() >= 2) {
                // The rate is the reciprocal of the first x step, then multiplied by 1000: a step
                // of 0.5 gives 1 / 0.5 = 2, then 2000. Only the first two x values are read, so
                // evenly spaced samples are assumed.
                samplingRate = 1.0D / (signals[i].getX()[1] - signals[i].getX()[0]);
                samplingRate *= 1000D;

                Matrix matrix;

                matrix = MeasurementUtils.computeSpectrum(signals[i].getY(), samplingRate);
                matrix = matrix.subMatrix(1, 0, matrix.getRowCount() - 1, 2);
                // Column 0 of the trimmed spectrum matrix becomes x and column 1 becomes y; the
                // name gets the prefix FFT:.
                Signal signal = new Signal(matrix.getColumn(0), matrix.getColumn(1), "FFT:" + signals[i].getName());
                plotWindow.updateSignal(0, signal);
            }
        }
    }

    /**
     * Asks for a frequency point count, then computes a padded spectrum for each signal into a
     * window with two plotters: plotter 0 gets column 1 and plotter 1 gets column 2 of each
     * result, both over column 0. The proposed count depends only on the first signal's length.
     */
    final void showDtft(Signal[] signals) {
        //default number of frequency points
        int NofFrequencyPoints = 16384;

        // The default 16384 stays unless it is under three times the length; then
        // previousPowerOfTwo of the length is shifted left by three, that is multiplied by eight.
        // For a length of 6000, 3 * 6000 = 18000 exceeds 16384, so the default is replaced.
        if (NofFrequencyPoints < 3 * signals[0].getLength()) {
            NofFrequencyPoints = MathFunctions.previousPowerOfTwo(signals[0].getLength()) << 3;
        }
        // If the replacement passes 1 << 19 = 524288, the signal length itself is proposed; the
        // default 16384 alone never reaches this limit.
        if (NofFrequencyPoints > 1 << 19) {
            NofFrequencyPoints = signals[0].getLength();
        }

        //prepare dialog
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel("DTFT"));
        panel.add(new JLabel(signals[0].getName()));
        panel.add(new JLabel("Number of Frequency Points (>=" + signals[0].getLength() + ")"));
        JTextField resolutionField = new JTextField("" + NofFrequencyPoints);
        panel.add(resolutionField);
        // Cancelling or closing the dialog ends here without creating a window.
        int option = JOptionPane.showConfirmDialog(this, panel);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }

        //read input from dialog
        int resolution;
        try {
            // Non-numeric input ends the action without a message.
            resolution = Integer.parseInt(resolutionField.getText());
        } catch (NumberFormatException ex) {
            return;
        }
        // Only counts of zero or below are refused; a count below the length shown in the label is
        // passed on unchanged.
        if (resolution <= 0) {
            return;
        }

        //create new plotter; add signals
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "DTFT");
        pw.setDebug(plotterWindow.isDebug());
        // The second plotter provides index 1 for the second curve of each signal.
        pw.addEmptyPlotter();
        Matrix dtft;
        double samplingFrequency;
        for (int i = 0; i < signals.length; i++) {
            // Here the rate is the plain reciprocal of the first x step, with no factor of 1000: a
            // step of 0.5 gives 2.
            samplingFrequency = (double) 1 / (signals[i].getX()[1] - signals[i].getX()[0]);
            dtft = MeasurementUtils.computeSpectrumPadded(signals[i].getY(), samplingFrequency, resolution);
            dtft = dtft.subMatrix(1, 0, dtft.getRowCount() - 1, 2);
            Signal sig_abs = new Signal(dtft.getColumn(0), dtft.getColumn(1), "DTFT:" + signals[i].getName());
            pw.updateSignal(0, sig_abs);
            Signal sig_deg = new Signal(dtft.getColumn(0), dtft.getColumn(2), "DTFT:" + signals[i].getName());
            pw.updateSignal(1, sig_deg);
        }
    }

    /**
     * Plots signal 0 minus signal 1 sample by sample over the x of signal 0; differing lengths end
     * the method before any window is created. Only the first two signals are read, and the menu
     * offers this item only in debug mode with exactly two rows selected.
     */
    final void subtractSignals(Signal[] signals) {
        if(signals[0].getLength() != signals[1].getLength())
        {
            return;
        }
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Subtraction");
        pw.setDebug(plotterWindow.isDebug());
        // The result name joins both names with a minus sign, for example a-b.
        Signal sigSubtract = new Signal(MathUtil.subtract(signals[0].getY(),signals[1].getY()));
        sigSubtract.setName(signals[0].getName() + "-" + signals[1].getName());
        sigSubtract.setXData(signals[0].getX());
        pw.updateSignal(0, sigSubtract);
    }


    /**
     * Plots the ratio of signal 0 to signal 1 sample by sample over the x of signal 0, with the
     * same length check and the same two-row menu condition as subtractSignals.
     */
    final void divideSignals(Signal[] signals) {
        if(signals[0].getLength() != signals[1].getLength())
        {
            return;
        }
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Division");
        pw.setDebug(plotterWindow.isDebug());
        Signal sigDivide = new Signal(MathUtil.divide(signals[0].getY(),signals[1].getY()));
        sigDivide.setName(signals[0].getName() + "/" + signals[1].getName());
        sigDivide.setXData(signals[0].getX());
        pw.updateSignal(0, sigDivide);
    }

    /**
     * Works on exactly one signal; any other count returns at once. The entered value is
     * subtracted from every y by adding its negative: y = 5 with factor 2 gives 5 + (-2) = 3, and
     * the name gets the suffix -2.0.
     */
    final void subtractConstant(Signal[] signals) {
        if (signals.length != 1) {
            return;
        }

        //build dialog
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel("Subtract by Constant"));
        panel.add(new JLabel(signals[0].getName()));
        panel.add(new JLabel("Subtraction factor"));
        JTextField TFfactor = new JTextField("" + (1.0));
        panel.add(TFfactor);
        int option = JOptionPane.showConfirmDialog(this, panel);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }

        double factor;
        try {
            factor = Double.parseDouble(TFfactor.getText());
        } catch (NumberFormatException ex) {
            return;
        }
        // A factor of zero also ends the method, so no window is opened for it.
        if (factor == 0.0D) {
            return;
        }

        //setup
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Division");
        pw.setDebug(plotterWindow.isDebug());
        Signal sigDivide = new Signal(MathUtil.addScalar(signals[0].getY(), (-1.0D) * factor));
        sigDivide.setName(signals[0].getName() + "-" + factor);
        sigDivide.setXData(signals[0].getX());
        //plotting
        pw.updateSignal(0, sigDivide);
    }

    /**
     * Divides every y of the single chosen signal by the entered factor: y = 6 with factor 2 gives
     * 3, and the name gets the suffix /2.0.
     */
    final void divideByConstant(Signal[] signals) {
        if (signals.length != 1) {
            return;
        }

        //build dialog
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel("Divide by Constant"));
        panel.add(new JLabel(signals[0].getName()));
        panel.add(new JLabel("division factor"));
        JTextField TFfactor = new JTextField("" + (1.0));
        panel.add(TFfactor);
        int option = JOptionPane.showConfirmDialog(this, panel);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }

        double factor;
        try {
            factor = Double.parseDouble(TFfactor.getText());
        } catch (NumberFormatException ex) {
            return;
        }
        // Zero is refused here, which keeps divideScalar from ever dividing by zero.
        if (factor == 0.0D) {
            return;
        }

        //setup
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Division");
        pw.setDebug(plotterWindow.isDebug());
        Signal sigDivide = new Signal(MathUtil.divideScalar(signals[0].getY(), factor));
        sigDivide.setName(signals[0].getName() + "/" + factor);
        sigDivide.setXData(signals[0].getX());
        //plotting
        pw.updateSignal(0, sigDivide);
    }

    /**
     * Applies one affine map to every selected signal, x' = x * gain + offset and likewise for y,
     * and plots all results into plotter 0 of one new window. The defaults, gain 1 and offset 0,
     * leave the data unchanged; x = 2 with gain 3 and offset 1 becomes 7.
     */
    final void manipulateSignals(Signal[] signals) {

        JPanel panel = new JPanel(new GridBagLayout());
        JTextField xOffsetTF = new JTextField("" + 0.0D, 6);
        JTextField yOffsetTF = new JTextField("" + 0.0D, 6);
        JTextField xGainTF = new JTextField("" + 1.0D, 6);
        JTextField yGainTF = new JTextField("" + 1.0D, 6);

        MathDspUtils.addToGridBag(panel, new JLabel("Times"), 1, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("Offset"), 2, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("x"), 0, 1);
        MathDspUtils.addToGridBag(panel, xGainTF, 1, 1);
        MathDspUtils.addToGridBag(panel, xOffsetTF, 2, 1);
        MathDspUtils.addToGridBag(panel, new JLabel("y"), 0, 2);
        MathDspUtils.addToGridBag(panel, yGainTF, 1, 2);
        MathDspUtils.addToGridBag(panel, yOffsetTF, 2, 2);

        int option = JOptionPane.showConfirmDialog(this, panel, "Manipulate signals", JOptionPane.OK_CANCEL_OPTION);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }

        double xOff;
        double yOff;
        double xGain;
        double yGain;
        // All four fields are parsed in one try block, so a single bad entry cancels the whole
        // action.
        try {
            xOff = Double.parseDouble(xOffsetTF.getText());
            yOff = Double.parseDouble(yOffsetTF.getText());
            xGain = Double.parseDouble(xGainTF.getText());
            yGain = Double.parseDouble(yGainTF.getText());
        } catch (NumberFormatException ex) {
            return;
        }

        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Manipulation");
        pw.setDebug(plotterWindow.isDebug());
        Signal[] sigMan = new Signal[signals.length];
        for (int i = 0; i < signals.length; i++) {
            // The gain is applied before the offset is added, so the offset itself is not scaled;
            // each result keeps the source signal's name.
            sigMan[i] = new Signal(
                    MathUtil.addScalar(
                            MathUtil.multiplyScalar(signals[i].getX(), xGain),
                            xOff
                    ),
                    MathUtil.addScalar(
                            MathUtil.multiplyScalar(signals[i].getY(), yGain),
                            yOff
                    ),
                    signals[i].getName());
            pw.updateSignal(0, sigMan[i]);
        }
    }

    /**
     * Stacks two or more signals by adding offset * i to the y of signal i: with offset 0.5 the
     * first stays put, the second moves up 0.5 and the third 1.0. A single signal returns at once,
     * and the stacking order is the order of the selection.
     */
    final void generateWaterfall(Signal[] signals) {
        if (signals.length <= 1) {
            return;
        }

        JPanel panel = new JPanel(new GridBagLayout());
        JTextField yOffsetTF = new JTextField("" + 0.0D, 6);

        MathDspUtils.addToGridBag(panel, new JLabel("Offset"), 0, 0);
        MathDspUtils.addToGridBag(panel, yOffsetTF, 1, 0);

        int option = JOptionPane.showConfirmDialog(this, panel, "Generate waterfall plot", JOptionPane.OK_CANCEL_OPTION);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }

        double yOff;
        try {
            yOff = Double.parseDouble(yOffsetTF.getText());
        } catch (NumberFormatException ex) {
            return;
        }

        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Manipulation");
        pw.setDebug(plotterWindow.isDebug());
        Signal[] sigsWaterfall = new Signal[signals.length];

        for (int i = 0; i < signals.length; i++) {
            // The source x arrays and names are used for the shifted signals.
            sigsWaterfall[i] = new Signal(
                    signals[i].getX(),
                    MathUtil.addScalar(
                            signals[i].getY(),
                            yOff * i
                    ),
                    signals[i].getName()
            );
            pw.updateSignal(0, sigsWaterfall[i]);
        }

    }

    /**
     * Plots 1 / y for the first signal only, by dividing an array of ones of matching length by
     * its y values; y = 4 gives 0.25. Any further selected signals are ignored.
     */
    final void invertInMultiplication(Signal[] signals) {
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Inversion in multiplication");
        pw.setDebug(plotterWindow.isDebug());
        Signal sigInvert = new Signal(
                signals[0].getX(),
                MathUtil.divide(
                        MathUtil.fill(1.0D, signals[0].getLength()),
                        signals[0].getY()));
        sigInvert.setName(signals[0].getName() + "_inversionMul");
        pw.updateSignal(0, sigInvert);
    }

    /**
     * Plots -y for the first signal only, named with the suffix _inversionAdd; further selected
     * signals are ignored.
     */
    final void invertInAddition(Signal[] signals) {
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Inversion in addition");
        pw.setDebug(plotterWindow.isDebug());
        Signal sigInvert = new Signal(
                signals[0].getX(),
                MathUtil.multiplyScalar(
                        signals[0].getY(),
                        -1.0D));
        sigInvert.setName(signals[0].getName() + "_inversionAdd");
        pw.updateSignal(0, sigInvert);
    }

    /**
     * Adds each later signal's y into the array returned by getY of the first signal, then divides
     * by the signal count: values 2, 4 and 6 at one index give 12 / 3 = 4. The result is plotted
     * over the first signal's x.
     */
    final void averageSignals(Signal[] signals) {
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Average");
        pw.setDebug(plotterWindow.isDebug());
        double[] avg = signals[0].getY();

        for (int i = 1; i < signals.length; i++) {
            // This loop runs over the shorter of the first and each later signal's length, while
            // standardDeviation loops over the length of the first signal.
            for (int j = 0; j < Math.min(avg.length, signals[i].getLength()); j++) {
                avg[j] += signals[i].getYAt(j);
            }
        }
        avg = MathUtil.divideScalar(avg, (double) signals.length);
        Signal sigAverage = new Signal(avg);
        sigAverage.setName("Averaged");
        sigAverage.setXData(signals[0].getX());
        pw.updateSignal(0, sigAverage);
    }

    /**
     * Computes per index the mean over all signals and then the spread around it. For values 2, 4
     * and 6 at one index: mean 4, squared deviations 4, 0 and 4, and sqrt(8 / 2) = 2. The result
     * is plotted over the first signal's x.
     */
    final void standardDeviation(Signal[] signals) {
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Standard Deviation");
        pw.setDebug(plotterWindow.isDebug());

        double[] avg = signals[0].getY();

        for (int i = 1; i < signals.length; i++) {
            // This loop runs over the first signal's length, so every other signal must have at
            // least as many samples.
            for (int j = 0; j < avg.length; j++) {
                avg[j] += signals[i].getYAt(j);
            }
        }
        avg = MathUtil.divideScalar(avg, (double) signals.length);

        double[] Std = MathUtil.fill(0.0D, avg.length);
        // The squared deviations are summed over every signal. The
        // sum is divided by n-1, the sample count minus one.
        for (int i = 0; i < signals.length; i++) {
            for (int j = 0; j < Std.length; j++) {

                Std[j] += ((signals[i].getYAt(j) - avg[j]) * (signals[i].getYAt(j) - avg[j]));

            }
        }
        // The menu lists this item only when more than one signal is selected; with one signal the
        // sum and the divisor would both be zero, giving NaN.
        for (int j = 0; j < Std.length; j++) {
            boolean populationMode = Statistics.populationMode;
            Std[j] = Math.sqrt(Std[j] / (double) (signals.length-1));
        }
        Signal sigRelStd = new Signal(Std);
        sigRelStd.setName("Std");
        sigRelStd.setXData(signals[0].getX());
        pw.updateSignal(0, sigRelStd);
    }

    /**
     * Uses the same mean and squared-deviation steps as standardDeviation, then divides each
     * deviation by the absolute mean and scales it to percent: a deviation of 2 at mean -4 gives 2
     * / 4 * 100 = 50. The new plotter's y axis is labelled %.
     */
    final void relativeStandardDeviation(Signal[] signals) {
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Relative Standard Deviation (%)");
        pw.setDebug(plotterWindow.isDebug());

        double[] avg = signals[0].getY();
        for (int i = 1; i < signals.length; i++) {
            for (int j = 0; j < avg.length; j++) {
                avg[j] += signals[i].getYAt(j);
            }
        }
        avg = MathUtil.divideScalar(avg, (double) signals.length);
        double[] Relstd = MathUtil.fill(0.0D, avg.length);

        for (int i = 0; i < signals.length; i++) {
            for (int j = 0; j < Relstd.length; j++) {

                Relstd[j] += ((signals[i].getYAt(j) - avg[j]) * (signals[i].getYAt(j) - avg[j]));

            }
        }
        for (int j = 0; j < Relstd.length; j++) {
            boolean populationMode = Statistics.populationMode;
            // A mean of exactly zero makes the quotient infinite, or NaN when the deviation is
            // zero as well.
            Relstd[j] = ((Math.sqrt(Relstd[j] / (double) (signals.length-1)) / Math.abs(avg[j])) * 100.0);
        }

        Signal sigRelStd = new Signal(Relstd);
        sigRelStd.setName("RelStd (%)");
        sigRelStd.setXData(signals[0].getX());
        pw.updateSignal(0, sigRelStd);
        ((Plotter) pw.getPlotters().get(0)).setYAxisLabel("%");
    }

    /**
     * Evaluates each signal at a grid of frequencies from fstart to fstop and plots column 1 of
     * the result over those frequencies in one SineFit window. Values entered in a dialog stay in
     * the shared locals and carry over to later signals.
     */
    final void sineFit(Signal[] signals) {
        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "SineFit");
        pw.setDebug(plotterWindow.isDebug());
        ((Plotter) pw.getPlotters().get(0)).setXAxisLabel("f [Hz]");
        ((Plotter) pw.getPlotters().get(0)).setCaption("SineFit");

        //default values
        double fstart = 1000.0D;
        double fstop = 10000.0D;
        int steps = 1001;
        boolean log = false;
        boolean useSameSettingsForAll = true;

        for (int i = 0; i < signals.length; i++) {
            // The dialog appears for a lone signal, for the first of several, and for every signal
            // once the same-settings box has been cleared. If the first dialog is cancelled, that
            // signal is skipped, but later ones still run with the defaults because the
            // same-settings flag stays true.
            if ((signals.length <= 1) || (i <= 0) || (!useSameSettingsForAll)) {
                //user dialog
                JPanel panel = new JPanel(new GridLayout(0, 2));
                panel.add(new JLabel("SinFit Spectrum"));
                panel.add(new JLabel(signals[i].getName()));
                panel.add(new JLabel("f start [Hz]:"));
                JTextField startField = new JTextField("" + fstart);
                panel.add(startField);
                panel.add(new JLabel("f stop [Hz]:"));
                JTextField stopField = new JTextField("" + fstop);
                panel.add(stopField);
                panel.add(new JLabel("steps:"));
                JTextField stepsField = new JTextField("" + steps);
                panel.add(stepsField);
                panel.add(new JLabel("type"));
                String[] typArr = new String[]{"lin", "log"};
                JComboBox typeBox = new JComboBox(typArr);
                typeBox.setSelectedIndex(log ? 1 : 0);
                panel.add(typeBox);
                JCheckBox sameBox = null;
                if ((signals.length > 1) && (i == 0)) {
                    panel.add(new JLabel("Use same settings for all signals:"));
                    sameBox = new JCheckBox();
                    sameBox.setSelected(useSameSettingsForAll);
                    panel.add(sameBox);
                }
                if ((signals.length > 0) && (i == 0)) {
                    panel.add(new JLabel("showPhase (in addition to abs)"));
                    JCheckBox showPhaseBox = new JCheckBox();
                    showPhaseBox.setSelected(false);
                    panel.add(showPhaseBox);
                }

                int option = JOptionPane.showConfirmDialog(this, panel);
                if (option != JOptionPane.OK_OPTION) {
                    continue;
                }

                //read from user dialog
                try {
                    fstart = Double.parseDouble(startField.getText());
                    fstop = Double.parseDouble(stopField.getText());
                    steps = Integer.parseInt(stepsField.getText());
                    log = typeBox.getSelectedIndex() != 0;
                    // sameBox exists only in the first dialog of a multi-signal run, which is
                    // exactly when this condition holds.
                    if ((signals.length > 1) && (i == 0)) {
                        useSameSettingsForAll = sameBox.isSelected();
                    }
                } catch (NumberFormatException ex) {
                    continue;
                }
            }

            double[] freq;
            // The type box picks a log-spaced grid at index 1 and a linear one otherwise.
            if (log)
                freq = MathUtil.logspace(fstart, fstop, steps);
            else {
                freq = MathUtil.linspace(fstart, fstop, steps);
            }
            // The grid is passed in thousands, so 1000 Hz becomes 1.0, and column 0 of the result
            // is multiplied by 1000 again for the x axis.
            freq = MathUtil.divideScalar(freq, 1000.0D);


            Matrix matrix = MeasurementUtils.computeAtFrequencies(signals[i].getX(), signals[i].getY(), freq);

            Signal signal = new Signal(MathUtil.multiplyScalar(matrix.getColumn(0), 1000.0D), matrix.getColumn(1), "SineFit:" + signals[i].getName());
            pw.updateSignal(0, signal);
        }
    }

    /**
     * Fits a sine to a single signal, either by an iterative frequency search or at a given
     * frequency, then plots the signal with its fit and shows the fitted values as text. For any
     * other number of signals only an empty window is created.
     */
    final void sineFitFrequency(Signal[] signals) {

        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "SineFitFrequency");
        pw.setDebug(plotterWindow.isDebug());

        if (signals.length == 1) {
            // clip stays at -1 unless Clipped Signal is ticked, and the SineFit branch tests for
            // exactly -1 to choose between fitSignal and fitClipped.
            double clip = -1.0D;
            double frequency0 = 0.0D;

            JPanel panel = new JPanel(new GridLayout(0, 2));
            panel.add(new JLabel("SinFit Frequency"));
            panel.add(new JLabel(signals[0].getName()));

            final JRadioButton radiobuttonSFFreq = new JRadioButton("SineFitFrequency");
            final JRadioButton radiobuttonSF = new JRadioButton("SineFit");
            ButtonGroup groupRadio = new ButtonGroup();
            groupRadio.add(radiobuttonSFFreq);
            groupRadio.add(radiobuttonSF);
            radiobuttonSFFreq.setSelected(true);
            panel.add(radiobuttonSFFreq);
            panel.add(radiobuttonSF);

            final JCheckBox showVoltageBox = new JCheckBox("voltage", true);
            final JCheckBox showCurrentBox = new JCheckBox("current", false);
            // The ButtonGroup makes the voltage and current boxes exclusive; the chosen one sets
            // the starting phase for the iterative fit, 0 for voltage and PI for current.
            ButtonGroup group = new ButtonGroup();
            group.add(showVoltageBox);
            group.add(showCurrentBox);
            panel.add(showVoltageBox);
            panel.add(showCurrentBox);

            final JCheckBox checkboxClip = new JCheckBox("Clipped Signal");
            panel.add(checkboxClip);
            final JTextField clipField = new JTextField("1.0");
            clipField.setEnabled(false);
            panel.add(clipField);
            // The clip value can be edited only while Clipped Signal is ticked.
            checkboxClip.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (checkboxClip.isSelected()) {
                        clipField.setEnabled(true);
                    } else {
                        clipField.setEnabled(false);
                    }
                }
            });

            final JCheckBox checkboxInitialFrequency = new JCheckBox("Frequency Guess (Hz)");
            panel.add(checkboxInitialFrequency);
            final JTextField frequencyField = new JTextField("");
            frequencyField.setEnabled(false);
            panel.add(frequencyField);
            // In SineFit mode this listener ticks the box again at once, so a frequency guess is
            // always given there; in SineFitFrequency mode the box just enables or disables the
            // field.
            checkboxInitialFrequency.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (radiobuttonSFFreq.isSelected()) {
                        if (checkboxInitialFrequency.isSelected()) {
                            frequencyField.setEnabled(true);
                        } else {
                            frequencyField.setEnabled(false);
                        }
                    }
                    if (radiobuttonSF.isSelected()) {
                        checkboxInitialFrequency.setSelected(true);
                        frequencyField.setEnabled(true);
                    }
                }
            });

            // Switching to SineFitFrequency turns the guess off again and reselects voltage.
            radiobuttonSFFreq.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (radiobuttonSFFreq.isSelected()) {
                        showVoltageBox.setEnabled(true);
                        showCurrentBox.setEnabled(true);
                        checkboxInitialFrequency.setSelected(false);
                        frequencyField.setEnabled(false);
                        showVoltageBox.setSelected(true);
                    }
                }
            });

            // SineFit mode needs a frequency, so it forces the guess on and disables the voltage
            // and current choice.
            radiobuttonSF.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (radiobuttonSF.isSelected()) {
                        showVoltageBox.setSelected(false);
                        showCurrentBox.setSelected(false);
                        showVoltageBox.setEnabled(false);
                        showCurrentBox.setEnabled(false);
                        checkboxInitialFrequency.setSelected(true);
                        frequencyField.setEnabled(true);
                    }
                }
            });


            int option = JOptionPane.showConfirmDialog(this, panel);
            if (option != JOptionPane.OK_OPTION) {
                return;
            }

            // A bad clip value is printed and ends the method without a fit.
            if (checkboxClip.isSelected()) {
                try {
                    clip = Double.parseDouble(clipField.getText());
                } catch (NumberFormatException ex) {
                    System.out.println(ex);
                    return;
                }
            }

            // The frequency field starts empty, so a ticked guess left blank fails to parse and
            // shows the message.
            if (checkboxInitialFrequency.isSelected()) {
                try {
                    frequency0 = Double.parseDouble(frequencyField.getText());
                } catch (NumberFormatException ex) {
                    System.out.println(ex);
                    JOptionPane.showMessageDialog(this, "Frequency is required");
                    return;
                }
            }

            double phase0 = 0.0D;
            if (showVoltageBox.isSelected()) {
                phase0 = 0.0D;
            }
            if (showCurrentBox.isSelected()) {
                phase0 = Math.PI;
            }

            Object[] obj = null;
            // A guess in SineFitFrequency mode seeds fitSineIterative; SineFit mode uses
            // fitSignal, or fitClipped when a clip value was given; without a guess
            // fitSineIterative receives -1 as frequency.
            if (checkboxInitialFrequency.isSelected()) {
                if (radiobuttonSFFreq.isSelected()) {
                    //SineFitFrequency with starting frequency
                    obj = SineFit.fitSineIterative(signals[0], frequency0, phase0, clip, 1000, false);
                } else {
                    if (radiobuttonSF.isSelected()) {
                        //SineFit
                        if (clip == -1.0D) {
                            //SineFit with frequency guess
                            obj = SineFit.fitSignal(signals[0], frequency0);
                        } else {
                            //SineFit with frequency guess, clipped signal
                            obj = SineFit.fitClipped(signals[0], frequency0, clip);
                        }
                    }
                }
            } else {
                //SineFitFrequency without starting frequency
                obj = SineFit.fitSineIterative(signals[0], -1.0D, phase0, clip, 1000, false);
            }

            // Element 0 of the result array is read as the Complex amplitude and element 1 as the
            // offset in both modes.
            Complex complex = (Complex) obj[0];
            double offset = (double) obj[1];

            double[] YFit;
            String text;
            double[] X = signals[0].getX();
            // The iterative fit also reports frequency, iteration count, residual and mean error
            // at indices 2 to 5; the text shows the square root of the residual as the error STD.
            if (radiobuttonSFFreq.isSelected()) {
                double frequency = (double) obj[2];
                int iteration = (int) obj[3];
                double residual = (double) obj[4];
                double errAVG = (double) obj[5];

                SineWave sineWave = new SineWave(complex, frequency);
                YFit = MathUtil.addScalar(sineWave.sample(X), offset);
                text = "SineFitFrequency Result:" + "\n" + "Frequency\t= " + frequency + " (Hz), " + "\n" + "Amplitude\t= " + complex.getAbs() + ", " + "\n" + "Phase\t= " + complex.getPhase() + " (degree), " + "\n" + "Offset\t= " + offset + ", " + "\n" + "Average of err.\t= " + errAVG + ", " + "\n" + "STD of err.\t= " + Math.sqrt(residual) + ", " + "\n" + "Iteration\t= " + iteration + "\n";
            } else {
                // SineFit mode computes its own error figures: the fit at the guessed frequency is
                // sampled at the signal's x values and subtracted from the measured y, and the
                // mean and the square root of the variance of that difference are reported.
                SineWave sineWave = new SineWave(complex, frequency0);
                YFit = MathUtil.addScalar(sineWave.sample(X), offset);
                double[] error = MathUtil.subtract(signals[0].getY(), YFit);
                double errAVG = Statistics.mean(error);
                double residual = Statistics.variance(error);

                text = "SineFit Result:" + "\n" + "Frequency\t= " + frequency0 + " (Hz), " + "\n" + "Amplitude\t= " + complex.getAbs() + ", " + "\n" + "Phase\t= " + complex.getPhase() + " (degree), " + "\n" + "Offset\t= " + offset + ", " + "\n" + "Average of err.\t= " + errAVG + ", " + "\n" + "STD of err.\t= " + Math.sqrt(residual) + "\n";
            }

            // Signal and fit share x and go to plotter 0; the result text also becomes the caption
            // of the last plotter and is shown in a message dialog.
            pw.updateSignal(0, new Signal(X, signals[0].getY(), signals[0].getName()));
            pw.updateSignal(0, new Signal(X, YFit, "SineFitFrequency:" + signals[0].getName()));
            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption(text);

            JTextArea resultArea = new JTextArea(text);
            JOptionPane.showMessageDialog(null, resultArea);

        }
    }

    /**
     * Linear voltammetry: peak height, width and areas between user-set start, end and peak points.
     */
    final void linearVoltammetry(Signal[] signals) {

        PlotWindow pw = MathDspUtils.createPlotterWindow(1, "Linear Voltammetry");
        pw.setDebug(plotterWindow.isDebug());

        double[] X = signals[0].getX();
        double[] Y = signals[0].getY();
        //re-scaled
        final double scaling = 1.0E6;
        // y is multiplied by 1e6 and then shifted by its own first scaled value, so the curve
        // starts at 0: a first sample of 2e-6 becomes 2 and then 0.
        Y = MathUtil.multiplyScalar(Y, scaling);
        //corrected
        Y = MathUtil.subtractScalar(Y, Y[0]);
        pw.getActivePlotter().setXAxisLabel("Voltage [V]");
        pw.getActivePlotter().setYAxisLabel("Current [uA]");
        // The listeners compute on x and y, the same arrays held by sigCut, and use the clicked
        // sample indices to index them.
        double[] x = X.clone();
        double[] y = Y.clone();
        final Signal sigCut = new Signal(x, y);
        pw.updateSignal(0, sigCut);

        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigCut, true);
        pw.markerEnabled = true;

        // coordinWidth[0] holds the start point and coordinWidth[1] the end point, each as x, y
        // and sample index; coordinPeak holds the same three values for the peak. They are final
        // arrays so the button listeners can update them.
        final double[][] coordinWidth = new double[2][3];
        final double[] coordinPeak = new double[3];

        // Window and plot are built for any selection, but the point dialog and its calculations
        // exist only when one signal is chosen.
        if (signals.length == 1) {

            JPanel panel = new JPanel(new GridLayout(0, 3));
            panel.add(new JLabel(signals[0].getName()));
            panel.add(new JLabel(""));
            panel.add(new JLabel(""));
            panel.add(new JLabel("Start"));
            final JTextField Textstart = new JTextField("");
            panel.add(Textstart);
            JButton buttonSetStart = new JButton("Set");
            panel.add(buttonSetStart);

            panel.add(new JLabel("End"));
            final JTextField TextEnd = new JTextField("");
            panel.add(TextEnd);
            JButton buttonSetEnd = new JButton("Set");
            panel.add(buttonSetEnd);

            panel.add(new JLabel("Peak"));
            final JTextField TextPeak = new JTextField("");
            panel.add(TextPeak);
            JButton buttonSetPeak = new JButton("Set");
            panel.add(buttonSetPeak);

            final JTextArea textAreaResult = new JTextArea();
            JPanel panelResult = new JPanel();
            panelResult.add(textAreaResult);
            panelResult.setVisible(true);

            // The dialog is not modal, so the user can click a point in the plot window and then
            // press Set; each button takes pw.clickedPoint as its point.
            JDialog dialog = new JDialog();
            dialog.setSize(500, 350);
            JPanel panelAll = new JPanel(new GridLayout(0, 1));
            panelAll.add(panel);
            panelAll.add(panelResult);
            panelAll.setSize(400, 200);
            dialog.add(panelAll);
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            dialog.setTitle("Linear Voltammetry");

            panel.setSize(300, 200);
            panel.setLocation(10, 0);
            panelResult.setSize(450, 100);
            panelResult.setLocation(10, 300);

            //settings for the Marker
            final Color c = Color.pink;
            Marker.LineStyle strich = Marker.LineStyle.GESTRICHELT;
            //to remove the old Marker "Start","End","Peak"
            final Vector vectMarkerStart = new Vector();
            // Each list collects the markers one button has added, so its next press can remove
            // all of them from the last plotter.
            final Vector vectMarkerEnd = new Vector();
            final Vector vectMarkerPeak = new Vector();

            /**
             * Button "Set" for Marker-Start
             */
            buttonSetStart.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // pw.clickedPoint is read as a Point2D at index 0 and an Integer sample index
                    // at index 1; with no clicked point the button does nothing.
                    Object[] pointsWidth = pw.clickedPoint;
                    if (pointsWidth != null) {
                        Point2D point = (Point2D) pointsWidth[0];
                        coordinWidth[0][0] = point.getX();
                        coordinWidth[0][1] = point.getY();
                        coordinWidth[0][2] = (Integer) pointsWidth[1];
                        String text = String.format("(%f, %f)", point.getX(), point.getY());
                        Textstart.setText(text); //display the coordinate
                        //remove the old Marker "Start"
                        for (int idx = 0; idx < vectMarkerStart.size(); idx++) {
                            if (((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().contains(vectMarkerStart.get(idx)))
                                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().remove(vectMarkerStart.get(idx));
                        }
                        //set new Marker "Start"
                        Marker markerStart = new Marker(
                                new Point2D.Double(coordinWidth[0][0], coordinWidth[0][1]),
                                "Start", c, strich, "");
                        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(markerStart);
                        vectMarkerStart.add(markerStart);
                        //remove the Marker at Mouse Scrolling
                        if (((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().contains(pw.marker))
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().remove(pw.marker);
                        pw.repaint();

                        // Results are computed only once Start, End and Peak all show a point;
                        // until then only the marker moves.
                        if (Textstart.getText().isEmpty() || TextEnd.getText().isEmpty() || TextPeak.getText().isEmpty()) {
                            return;
                        } else {
                            int indxStart, indxEnd;

                            // Start and end may be set in either order; the lower index becomes
                            // indxStart so the slice and slope run from the lower index to the
                            // higher one.
                            if (coordinWidth[0][2] < coordinWidth[1][2]) {
                                indxStart = (int) coordinWidth[0][2];
                                indxEnd = (int) coordinWidth[1][2];
                            } else {
                                indxStart = (int) coordinWidth[1][2];
                                indxEnd = (int) coordinWidth[0][2];
                            }

                            //baseline between start and end
                            double[] pointOnLine = new double[indxEnd - indxStart + 1];
                            // The baseline is the straight line through the start and end samples:
                            // start (0.1, 2) and end (0.3, 6) give slope 20, and x = 0.2 lies at 4
                            // on it.
                            double slope = (y[indxEnd] - y[indxStart]) / (x[indxEnd] - x[indxStart]);

                            for (int kk = 0; kk < pointOnLine.length; kk++) {

                                pointOnLine[kk] = slope * (x[indxStart + kk] - x[indxStart]) + y[indxStart];

                            }

                            double[] yPeak = MathUtil.subArray(y, indxEnd - indxStart + 1, indxStart);
                            double[] xPeak = MathUtil.subArray(x, indxEnd - indxStart + 1, indxStart);

                            //baseline corrected
                            double[] diff = MathUtil.subtract(yPeak, pointOnLine);

                            //at the intersection of the peak coordinator and the line between start and end of min/max
                            double crossPointY = slope * (coordinPeak[0] - x[indxStart]) + y[indxStart];

                            //calculate peak height, width, total and peak area
                            double width = x[indxEnd] - x[indxStart];
                            // Height is the vertical gap between the peak point and the baseline
                            // at the peak's x: with the baseline at 4 and a peak at 10, height is
                            // 6. Width is the x distance between the start and end samples, 0.2 in
                            // that example.
                            double height = Math.abs(crossPointY - coordinPeak[1]);
                            // peakArea integrates the baseline-corrected values and area the
                            // scaled raw values, both by the trapezoid rule over xPeak and both
                            // taken as absolute values.
                            double peakArea = Math.abs(MathFunctions.trapezoidArea(xPeak, diff));
                            double area = Math.abs(MathFunctions.trapezoidArea(xPeak, yPeak));

                            textAreaResult.setText("Start : " + xPeak[0] + " V\n");
                            textAreaResult.append("End : " + xPeak[xPeak.length - 1] + " V\n");
                            textAreaResult.append("Peak : " + coordinPeak[0] + " V\n");
                            textAreaResult.append("Height : " + height + " uA\n");
                            textAreaResult.append("Width : " + width + " V\n");
                            textAreaResult.append("Area : " + area + " uA*V\n");
                            textAreaResult.append("Peak Area : " + peakArea + " uA*V");


                            // clearMarkers here is called on this panel's plotter field; the new
                            // window's first plotter is then emptied and redrawn with the curve,
                            // the grey baseline and a grey line from the peak down to the
                            // baseline.
                            plotter.clearMarkers();
                            pw.getPlotters().get(0).clearSignals();

                            pw.updateSignal(0, sigCut);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigCut, true);

                            Signal sig = new Signal(xPeak, pointOnLine);
                            pw.updateSignal(0, sig);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sig, true);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setSignalColor(sig, Color.LIGHT_GRAY);

                            // After this line is drawn, the last plotter's markers are cleared and
                            // only a Peak marker is added back, so the Start and End markers
                            // disappear once a full result exists.
                            Signal sigLine = new Signal(
                                    new double[]{coordinPeak[0], coordinPeak[0]},
                                    new double[]{coordinPeak[1], crossPointY}
                            );
                            pw.updateSignal(0, sigLine);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigLine, true);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setSignalColor(sigLine, Color.LIGHT_GRAY);

                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).clearMarkers();

                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(
                                    new Marker(
                                            new Point2D.Double(coordinPeak[0], coordinPeak[1]),
                                            "Peak", c, strich, ""
                                    )
                            );
                        }
                    }
                }
            });

            /**
             * Button "Set" for Marker-End
             */
            buttonSetEnd.addActionListener(new ActionListener() {
                // Same steps as the Start button, but the clicked point fills coordinWidth[1] and
                // the End marker list; the calculation that follows is identical.
                public void actionPerformed(ActionEvent e) {
                    Object[] pointsWidth = pw.clickedPoint;
                    if (pointsWidth != null) {
                        Point2D point = (Point2D) pointsWidth[0];
                        coordinWidth[1][0] = point.getX();
                        coordinWidth[1][1] = point.getY();
                        coordinWidth[1][2] = (Integer) pointsWidth[1];
                        String text = String.format("(%f, %f)", point.getX(), point.getY());
                        TextEnd.setText(text);
                        //remove the old Marker "End"
                        for (int idx = 0; idx < vectMarkerEnd.size(); idx++) {
                            if (((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().contains(vectMarkerEnd.get(idx)))
                                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().remove(vectMarkerEnd.get(idx));
                        }
                        Marker marker = new Marker(
                                new Point2D.Double(coordinWidth[1][0], coordinWidth[1][1]),
                                "End", c, strich, "");
                        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(marker);
                        vectMarkerEnd.add(marker);
                        //remove the Marker at Mouse Scrolling
                        if (((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().contains(pw.marker))
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().remove(pw.marker);
                        pw.repaint();

                        if (Textstart.getText().isEmpty() || TextEnd.getText().isEmpty() || TextPeak.getText().isEmpty()) {
                            return;
                        } else {
                            int indxStart, indxEnd;

                            if (coordinWidth[0][2] < coordinWidth[1][2]) {
                                indxStart = (int) coordinWidth[0][2];
                                indxEnd = (int) coordinWidth[1][2];
                            } else {
                                indxStart = (int) coordinWidth[1][2];
                                indxEnd = (int) coordinWidth[0][2];
                            }

                            //baseline between start and end
                            double[] pointOnLine = new double[indxEnd - indxStart + 1];
                            // When start and end are the same sample, the x difference is zero and
                            // the slope becomes infinite or NaN.
                            double slope = (y[indxEnd] - y[indxStart]) / (x[indxEnd] - x[indxStart]);

                            for (int kk = 0; kk < pointOnLine.length; kk++) {

                                pointOnLine[kk] = slope * (x[indxStart + kk] - x[indxStart]) + y[indxStart];

                            }

                            double[] yPeak = MathUtil.subArray(y, indxEnd - indxStart + 1, indxStart);
                            double[] xPeak = MathUtil.subArray(x, indxEnd - indxStart + 1, indxStart);

                            //baseline corrected
                            double[] diff = MathUtil.subtract(yPeak, pointOnLine);

                            //at the intersection of the peak coordinator and the line between start and end of min/max
                            double crossPointY = slope * (coordinPeak[0] - x[indxStart]) + y[indxStart];

                            //calculate peak height, width, total and peak area
                            double width = x[indxEnd] - x[indxStart];
                            double height = Math.abs(crossPointY - coordinPeak[1]);
                            double peakArea = Math.abs(MathFunctions.trapezoidArea(xPeak, diff));
                            double area = Math.abs(MathFunctions.trapezoidArea(xPeak, yPeak));

                            textAreaResult.setText("Start : " + xPeak[0] + " V\n");
                            textAreaResult.append("End : " + xPeak[xPeak.length - 1] + " V\n");
                            textAreaResult.append("Peak : " + coordinPeak[0] + " V\n");
                            textAreaResult.append("Height : " + height + " uA\n");
                            textAreaResult.append("Width : " + width + " V\n");
                            textAreaResult.append("Area : " + area + " uA*V\n");
                            textAreaResult.append("Peak Area : " + peakArea + " uA*V");


                            plotter.clearMarkers();
                            pw.getPlotters().get(0).clearSignals();

                            pw.updateSignal(0, sigCut);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigCut, true);

                            Signal sig = new Signal(xPeak, pointOnLine);
                            pw.updateSignal(0, sig);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sig, true);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setSignalColor(sig, Color.LIGHT_GRAY);

                            Signal sigLine = new Signal(
                                    new double[]{coordinPeak[0], coordinPeak[0]},
                                    new double[]{coordinPeak[1], crossPointY}
                            );
                            pw.updateSignal(0, sigLine);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigLine, true);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setSignalColor(sigLine, Color.LIGHT_GRAY);

                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).clearMarkers();

                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(
                                    new Marker(
                                            new Point2D.Double(coordinPeak[0], coordinPeak[1]),
                                            "Peak", c, strich, ""
                                    )
                            );
                        }
                    }
                }
            });

            /**
             * Button "Set" for Marker-Peak
             */
            buttonSetPeak.addActionListener(new ActionListener() {
                // Stores the clicked point as the peak; its index in coordinPeak[2] is kept, but
                // the calculation uses only the peak's x and y.
                public void actionPerformed(ActionEvent e) {
                    Object[] pointsWidth = pw.clickedPoint;
                    if (pointsWidth != null) {
                        Point2D point = (Point2D) pointsWidth[0];
                        coordinPeak[0] = point.getX();
                        coordinPeak[1] = point.getY();
                        coordinPeak[2] = (Integer) pointsWidth[1];
                        String text = String.format("(%f, %f)", point.getX(), point.getY());
                        TextPeak.setText(text);

                        //remove the old Marker "Peak"
                        for (int idx = 0; idx < vectMarkerPeak.size(); idx++) {
                            if (((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().contains(vectMarkerPeak.get(idx)))
                                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().remove(vectMarkerPeak.get(idx));
                        }
                        Marker marker = new Marker(
                                new Point2D.Double(coordinPeak[0], coordinPeak[1]),
                                "Peak", c, strich, "");
                        ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(marker);
                        vectMarkerPeak.add(marker);
                        //remove the Marker at Mouse Scrolling
                        if (((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().contains(pw.marker))
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().remove(pw.marker);
                        pw.repaint();

                        if (Textstart.getText().isEmpty() || TextEnd.getText().isEmpty() || TextPeak.getText().isEmpty()) {
                            return;
                        } else {
                            int indxStart, indxEnd;

                            // Same ordering rule for start and end as in the other two buttons, so
                            // the result does not depend on which point was set last.
                            if (coordinWidth[0][2] < coordinWidth[1][2]) {
                                indxStart = (int) coordinWidth[0][2];
                                indxEnd = (int) coordinWidth[1][2];
                            } else {
                                indxStart = (int) coordinWidth[1][2];
                                indxEnd = (int) coordinWidth[0][2];
                            }

                            //baseline between start and end
                            double[] pointOnLine = new double[indxEnd - indxStart + 1];
                            double slope = (y[indxEnd] - y[indxStart]) / (x[indxEnd] - x[indxStart]);

                            for (int kk = 0; kk < pointOnLine.length; kk++) {

                                pointOnLine[kk] = slope * (x[indxStart + kk] - x[indxStart]) + y[indxStart];

                            }

                            double[] yPeak = MathUtil.subArray(y, indxEnd - indxStart + 1, indxStart);
                            double[] xPeak = MathUtil.subArray(x, indxEnd - indxStart + 1, indxStart);

                            //baseline corrected
                            double[] diff = MathUtil.subtract(yPeak, pointOnLine);

                            //at the intersection of the peak coordinator and the line between start and end of min/max
                            double crossPointY = slope * (coordinPeak[0] - x[indxStart]) + y[indxStart];

                            //calculate peak height, width, total and peak area
                            double width = x[indxEnd] - x[indxStart];
                            // A peak x outside the start-to-end range still gets a crossPointY,
                            // because the baseline formula extends the line beyond both ends.
                            double height = Math.abs(crossPointY - coordinPeak[1]);
                            double peakArea = Math.abs(MathFunctions.trapezoidArea(xPeak, diff));
                            double area = Math.abs(MathFunctions.trapezoidArea(xPeak, yPeak));

                            textAreaResult.setText("Start : " + xPeak[0] + " V\n");
                            textAreaResult.append("End : " + xPeak[xPeak.length - 1] + " V\n");
                            textAreaResult.append("Peak : " + coordinPeak[0] + " V\n");
                            textAreaResult.append("Height : " + height + " uA\n");
                            textAreaResult.append("Width : " + width + " V\n");
                            textAreaResult.append("Area : " + area + " uA*V\n");
                            textAreaResult.append("Peak Area : " + peakArea + " uA*V");


                            plotter.clearMarkers();
                            pw.getPlotters().get(0).clearSignals();

                            pw.updateSignal(0, sigCut);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigCut, true);

                            Signal sig = new Signal(xPeak, pointOnLine);
                            pw.updateSignal(0, sig);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sig, true);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setSignalColor(sig, Color.LIGHT_GRAY);

                            Signal sigLine = new Signal(
                                    new double[]{coordinPeak[0], coordinPeak[0]},
                                    new double[]{coordinPeak[1], crossPointY}
                            );
                            pw.updateSignal(0, sigLine);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigLine, true);
                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setSignalColor(sigLine, Color.LIGHT_GRAY);

                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).clearMarkers();

                            ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(
                                    new Marker(
                                            new Point2D.Double(coordinPeak[0], coordinPeak[1]),
                                            "Peak", c, strich, ""
                                    )
                            );
                        }
                    }
                }
            });
        }


    }

    /**
     * Left presses on the parameters table select one whole data set and mark its x range on the
     * plotter; an Alt plus left press on the graph table toggles visibility of the selected rows;
     * right presses on the graph table open the context menu.
     */
    public final void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
            if (e.getSource() == measurementTable) {
                int selected = measurementTable.rowAtPoint(e.getPoint());
                // Row 7, for example, gives dataSet = 7 % 5 = 2, so rows 5 to 9 are selected and
                // block 7 / 5 = 1 is used.
                int dataSet = selected % 5;

                // each data set occupies five rows
                measurementTable.getSelectionModel().setSelectionInterval(selected - dataSet, selected - dataSet + 4);

                Graphics graphics = plotter.getGraphics();
                // The signal is the one whose parameters table was opened, so the zoom applies
                // to that signal.
                Signal signal = measurementSignal;
                int fromIndex = 0;
                // The block's first sample index is the sum of numberOfValues of all earlier
                // blocks: if block 0 has 100 samples, block 1 starts at 100 and ends at 100 + n1 -
                // 1. This treats the signal's samples as the blocks laid end to end.
                for (int k = 0; k < selected / 5; k++) {
                    fromIndex += plotterWindow.getMeasurement(signal).series.get(k).numberOfValues;
                }
                plotter.drawRangeMark(graphics, signal.getX()[fromIndex], signal.getX()[fromIndex + plotterWindow.getMeasurement(signal).series.get(selected / 5).numberOfValues - 1]);
            } else if ((e.getSource() == graphTable) && (e.isAltDown())) {
                // Row indices are passed straight to the plotter, which matches because
                // updateGraphList fills rows in plotter signal order.
                for (int i : graphTable.getSelectedRows()) {
                    plotter.setSignalVisible(i, !plotter.isSignalVisible(i));
                }
                // Both repaint so the plot and the struck-through names in the list change
                // together.
                plotter.repaint();
                graphTable.repaint();
            }
        } else if(e.getButton() == MouseEvent.BUTTON3) {
            if (e.getSource() == graphTable) {

                int row = graphTable.rowAtPoint(e.getPoint());
                // A right press on an unselected row selects only that row, while a press on a
                // selected row keeps the whole selection.
                if (!graphTable.isRowSelected(row)) {
                    graphTable.getSelectionModel().setSelectionInterval(row, row);
                }

                JPopupMenu popupMenu = new JPopupMenu();
                Signal[] signals = new Signal[graphTable.getSelectedRowCount()];

                boolean anyVisible = false;
                boolean anyLines = false;
                boolean anyMarkers = false;

                // Each menu checkbox shows ticked when at least one selected signal has that
                // property.
                for (int i = 0; i < signals.length; i++) {
                    signals[i] = (Signal) graphTable.getValueAt(graphTable.getSelectedRows()[i], 0);
                    anyVisible |= plotter.isSignalVisible(signals[i]);
                    anyLines |= plotter.isLineVisible(signals[i]);
                    anyMarkers |= plotter.isMarkerVisible(signals[i]);
                }

                JCheckBoxMenuItem jcheckboxmenuitemVisible = new JCheckBoxMenuItem("Visible");
                jcheckboxmenuitemVisible.setSelected(anyVisible);
                jcheckboxmenuitemVisible.addActionListener(new SelectionVisibleMenuAction(this, signals, jcheckboxmenuitemVisible));

                JCheckBoxMenuItem jcheckboxmenuitemLines = new JCheckBoxMenuItem("Connect points");
                jcheckboxmenuitemLines.setSelected(anyLines);
                jcheckboxmenuitemLines.addActionListener(new SelectionLinesMenuAction(this, signals, jcheckboxmenuitemLines));

                JCheckBoxMenuItem jcheckboxmenuitemMarkers = new JCheckBoxMenuItem("Show points");
                jcheckboxmenuitemMarkers.setSelected(anyMarkers);
                jcheckboxmenuitemMarkers.addActionListener(new SelectionMarkersMenuAction(this, signals, jcheckboxmenuitemMarkers));

                JMenuItem jmenuitemChange = new JMenuItem("Change signal settings");
                jmenuitemChange.addActionListener(new SignalSettingsMenuAction(this));

                JMenuItem jmenuitemInfos = new JMenuItem("Values and settings");
                jmenuitemInfos.setSelected(anyVisible);
                jmenuitemInfos.addActionListener(new SignalInfoAction(this, signals));

                JMenuItem jmenuitemLV = new JMenuItem("Linear Voltammetry");
                jmenuitemLV.setSelected(anyVisible);
                jmenuitemLV.addActionListener(new SignalLinearVoltammetryAction(this, signals));

                JMenuItem jMenuItemCopy = new JMenuItem("Copy");
                jMenuItemCopy.addActionListener(new SignalCopyAction(this, signals));

                JMenuItem jMenuItemPaste = new JMenuItem("Insert");
                // Insert is enabled only when the system clipboard currently offers
                // Signal.dataFlavor.
                jMenuItemPaste.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(Signal.dataFlavor));
                jMenuItemPaste.addActionListener(new SignalPasteAction(this));

                JMenuItem jmenuitemSave = new JMenuItem("Save");
                jmenuitemSave.addActionListener(new SignalSaveAction(this, signals));

                JMenuItem jmenuitemDelete = new JMenuItem("Clear");
                jmenuitemDelete.addActionListener(new SignalClearAction(this, signals));

                JMenuItem jMenuItemMeanInfo = new JMenuItem("Statistics");
                jMenuItemMeanInfo.addActionListener(new SignalStatisticsAction(this, signals));

                JMenuItem jMenuItemFFT = new JMenuItem("FFT");
                jMenuItemFFT.addActionListener(new SignalFftAction(this, signals));

                JMenuItem jMenuItemDTFT = new JMenuItem("DTFT");
                jMenuItemDTFT.addActionListener(new SignalDtftAction(this, signals));

                JMenuItem jMenuItemSine = new JMenuItem("SineFit");
                jMenuItemSine.addActionListener(new SignalSineFitAction(this, signals));

                JMenuItem jMenuItemSineFitFrequency = new JMenuItem("SineFitFrequency");
                jMenuItemSineFitFrequency.addActionListener(new SignalSineFitFrequencyAction(this, signals));

                JMenuItem jMenuItemSubstraction = new JMenuItem("Subtract");
                jMenuItemSubstraction.addActionListener(new SignalSubtractAction(this, signals));

                JMenuItem jMenuItemDivision = new JMenuItem("Divide");
                jMenuItemDivision.addActionListener(new SignalDivideAction(this, signals));

                JMenuItem jMenuItemSubtractFactor = new JMenuItem("Subtract by constant");
                jMenuItemSubtractFactor.addActionListener(new SignalSubtractConstantAction(this, signals));

                JMenuItem jMenuItemDivideFactor = new JMenuItem("Divide by constant");
                jMenuItemDivideFactor.addActionListener(new SignalDivideByConstantAction(this, signals));

                JMenuItem jMenuItemInversionMult = new JMenuItem("Invert in multiplication");
                jMenuItemInversionMult.addActionListener(new SignalMultiplicativeInversionAction(this, signals));

                JMenuItem jMenuItemInversionAdd = new JMenuItem("Invert in addtion");
                jMenuItemInversionAdd.addActionListener(new SignalAdditiveInversionAction(this, signals));

                JMenuItem jMenuItemAverage = new JMenuItem("Average");
                jMenuItemAverage.addActionListener(new SignalAverageAction(this, signals));

                JMenuItem jMenuItemStandardDeviation = new JMenuItem("Standard Deviation");
                jMenuItemStandardDeviation.addActionListener(new SignalStandardDeviationAction(this, signals));

                JMenuItem jMenuItemRelativeStandardDeviation = new JMenuItem("Relative Standard Deviation (%)");
                jMenuItemRelativeStandardDeviation.addActionListener(new SignalRelativeStandardDeviationAction(this, signals));

                JMenuItem jmenuitemSetF1 = new JMenuItem("Set Frequency 1");
                jmenuitemSetF1.addActionListener(new Frequency1PrefixAction(this, signals));

                JMenuItem jmenuitemSetF2 = new JMenuItem("Set Frequency 2 for fdEIT");
                jmenuitemSetF2.addActionListener(new Frequency2PrefixAction(this, signals));

                JMenuItem jmenuitemReferenceEIT = new JMenuItem("Update Reference for time-diff imaging");
                jmenuitemReferenceEIT.addActionListener(new EitReferenceSuffixAction(this, signals));

                JMenuItem jMenuItemManipulation = new JMenuItem("Manipulate");
                jMenuItemManipulation.addActionListener(new SignalManipulateAction(this, signals));

                JMenuItem jMenuItemWaterfall = new JMenuItem("Waterfall");
                jMenuItemWaterfall.addActionListener(new SignalWaterfallAction(this, signals));

                popupMenu.add(jcheckboxmenuitemVisible);
                popupMenu.add(jcheckboxmenuitemLines);
                popupMenu.add(jcheckboxmenuitemMarkers);
                popupMenu.add(jMenuItemMeanInfo);

                // FFT, DTFT and both sine fits are offered only when the host window is in debug
                // mode.
                if ((plotterWindow != null) && (plotterWindow.isDebug())) {
                    popupMenu.add(jMenuItemFFT);
                    popupMenu.add(jMenuItemDTFT);
                    popupMenu.add(jMenuItemSine);
                    popupMenu.add(jMenuItemSineFitFrequency);
                }
                popupMenu.add(jmenuitemInfos);
                popupMenu.add(jmenuitemChange);
                popupMenu.add(new JSeparator(0));
                // Signal arithmetic appears only in debug mode: constant operations for one
                // signal, subtraction and division for exactly two, averaging, deviations and
                // waterfall for more than one, and manipulation for any count.
                if ((plotterWindow != null) && (plotterWindow.isDebug())) {
                    if (signals.length == 1) {
                        popupMenu.add(new JSeparator(0));
                        popupMenu.add(jMenuItemSubtractFactor);
                        popupMenu.add(jMenuItemDivideFactor);
                    }
                    popupMenu.add(jMenuItemInversionAdd);
                    popupMenu.add(jMenuItemInversionMult);
                    if (signals.length > 1) {
                        if (signals.length == 2) {
                            popupMenu.add(jMenuItemSubstraction);
                            popupMenu.add(jMenuItemDivision);
                        }
                        popupMenu.add(jMenuItemAverage);
                        popupMenu.add(jMenuItemStandardDeviation);
                        popupMenu.add(jMenuItemRelativeStandardDeviation);
                        popupMenu.add(jMenuItemWaterfall);
                    }
                    popupMenu.add(jMenuItemManipulation);
                }
                // Average and deviation items are also added outside debug mode when more than one
                // signal is selected; in debug mode adding them again only moves them here, since
                // a Swing component has a single parent.
                if (signals.length > 1) {
                    popupMenu.add(jMenuItemAverage);
                    popupMenu.add(jMenuItemStandardDeviation);
                    popupMenu.add(jMenuItemRelativeStandardDeviation);
                }

                popupMenu.add(new JSeparator(0));
                // EIT items appear only for one signal whose name is longer than three characters
                // and ends in EIT, followed by the reference item and a separator.
                if (signals.length == 1) {
                    String signalName = signals[0].getName();

                    if ((signalName.length() > 3) && (signalName.substring(signalName.length() - 3).equals("EIT"))) {
                        if (signalName.substring(1, 2).equals("F1")) {
                            popupMenu.add(jmenuitemSetF2);
                        } else {
                            if (signalName.substring(1, 2).equals("F2")) {
                                popupMenu.add(jmenuitemSetF1);
                            } else {
                                popupMenu.add(jmenuitemSetF1);
                                popupMenu.add(jmenuitemSetF2);
                            }
                        }
                        popupMenu.add(jmenuitemReferenceEIT);
                        popupMenu.add(new JSeparator(0));
                    }
                }

                popupMenu.add(jMenuItemCopy);
                popupMenu.add(jMenuItemPaste);
                popupMenu.add(jmenuitemSave);
                popupMenu.add(jmenuitemDelete);
                // The menu opens at the press point inside the graph table.
                popupMenu.show(graphTable, e.getX(), e.getY());
            }
        }
    }

    /**
     * Only presses are handled; the remaining MouseListener callbacks are empty.
     */
    public final void mouseClicked(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }

    public final void mouseReleased(MouseEvent e) {
    }


    /**
     * Styles each graph cell with its signal's plot color: visible signals in bold, hidden ones
     * struck through in italics through HTML, with the signal name as tooltip.
     */
    final class GraphCellRenderer extends DefaultTableCellRenderer {
        private GraphListPanel panel;

        private GraphCellRenderer() {
            super();
            // Keeps the enclosing panel to reach its plotter on every render call.
            panel = GraphListPanel.this;
        }

        public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The font is set on every call because the superclass returns the same label for
            // every cell.
            label.setFont(new Font("Dialog", Font.PLAIN, 12));
            Color color;

            // A signal without a color keeps the label's default style, with no HTML and no
            // tooltip set.
            if ((color = panel.plotter.getSignalColor((Signal) value)) != null) {
                label.setForeground(color);
                if (!panel.plotter.isSignalVisible((Signal) value)) {
                    // label.getText() is the signal's string form, set by the superclass call
                    // above.
                    label.setText("<html><i><s>" + label.getText() + "</s></i></html>");
                } else {
                    label.setText("<html><b>" + label.getText() + "</b></html>");
                }
                label.setToolTipText(((Signal) value).getName());
            }

            return label;
        }
    }

}
