/*
 * Shows a non-modal dialog for the measurement setup selected in the data tree. In it the user
 * builds a table of voltage pairs, each an excitation (injection+ and injection- channels) plus
 * voltage+ and voltage- channels, and opens line plots or surface plots of those voltages over
 * time. Each plot window is wrapped in a VoltagePlotter or SurfacePlotter that fixes its frequency
 * index, mode (absolute, time-difference, frequency-difference) and data type (real, imaginary,
 * magnitude, phase) when it is opened. Data sets arrive through pushEitData or the polling loop in
 * run. plotEitData sends each data set to every open plotter and drops plotters whose windows are
 * gone. Opening a plot also calls refreshPlots, which replays the stored data sets under the
 * selected tree nodes. The referenceData field is shared state: the first data set seen, or the
 * one fetched by "Update Ref.", becomes the reference that later plots are opened with.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.EitPlotController;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.plotter.ColorMap;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

public final class VoltageMonitor extends JDialog implements Runnable {

	/**
	 * Source of pending data sets; the constructor registers this dialog as its measurementPanel
	 * and the window-closing listener sets that back to null.
	 */
	private EitPlotController eitSystem;

	private MainController controller;
	private AppSettings dataStore;

	/**
	 * Plotters with an open line-plot window; plotEitData feeds each of them every data set it
	 * handles.
	 */
	private Vector<VoltagePlotter> voltagePlotters;
	/**
	 * Scratch list filled during one pass of plotEitData and removed from voltagePlotters after
	 * the loop, because removing from a Vector while its fail-fast iterator runs would throw
	 * ConcurrentModificationException.
	 */
	private Vector<VoltagePlotter> stalePlotters;

	private Vector<SurfacePlotter> surfacePlotters;
	/**
	 * Same scratch role as stalePlotters, for surface plotters whose frame is no longer showing.
	 */
	private Vector<SurfacePlotter> staleSurfacePlotters;
	/**
	 * Rebuilt by refreshPlots each time it runs: holds the plotters of either kind that already
	 * show data, so a replay of stored data sets skips them and does not plot the same data twice.
	 */
	private Vector<Object> filledPlotters = new Vector<>();

	/**
	 * Start directory for the load and save file choosers; each successful choice is written back
	 * to the settings as the last save location.
	 */
	File lastFile = new File("");
	/**
	 * Table columns are data index, injection+, injection-, voltage+, voltage-;
	 * buildMeasureIndices and the save button read columns 1 to 4, and no code reads column 0.
	 */
	JTable injectionTable;

	/**
	 * Set by plotEitData to the first data set it sees while still null, or replaced by "Update
	 * Ref."; each new plotter keeps what referenceData.copy() returns at the moment it is opened.
	 */
	private EitData referenceData;

	private JRadioButton realButton;
	private JRadioButton imaginaryButton;
	private JRadioButton magnitudeButton;
	private JRadioButton phaseButton;

	private JRadioButton offsetButton;
	private JTextField offsetField;

	private JRadioButton absoluteButton;
	private JRadioButton timeDifferenceButton;
	private JRadioButton frequencyDifferenceButton;

	/**
	 * The same object as frequencyBox (assigned in createImagingPanel), used for absolute and
	 * time-difference modes.
	 */
	public JComboBox<String> absoluteFrequencyBox;
	public JComboBox<String> diffFrequencyBox;
	/**
	 * Chooses the reference frequency for frequency-difference mode; its index is stored in every
	 * plotter but only mode 2 reads it.
	 */
	public JComboBox<String> refFrequencyBox;

	private JCheckBox absoluteValueCheck;
	private JComboBox<String> frequencyBox;
	private MeasurementSetup3 setup;

	/**
	 * Tree nodes selected when the dialog opened; the first one must hold a MeasurementSetup3, and
	 * refreshPlots replays data sets found under all of them.
	 */
	private DefaultMutableTreeNode[] selectedNodes = null;

	public VoltageMonitor(MainController controller) {
		super(controller.getMainWindow(), "Voltage Monitor");
		this.controller = controller;
		this.dataStore = controller.getSettings();

		// The settings value gives the initial folder for the load and save dialogs.
		this.lastFile = new File(dataStore.getLastSaveLocation());

		this.eitSystem = controller.getEitPlotController();
		this.eitSystem.measurementPanel = VoltageMonitor.this;

		voltagePlotters = new Vector<>();
		stalePlotters = new Vector<>();

		surfacePlotters = new Vector<>();
		staleSurfacePlotters = new Vector<>();

		MeasurementSetup3 setupTmp = null;

		// Only the first selected node is checked for a setup; other selected nodes are used only
		// as roots for replaying stored data.
		AbstractMeasurePanel measurePanel = controller.getMainWindow().getDeviceView();
		selectedNodes = measurePanel.getData().selectedNodes();

		if ((selectedNodes != null) && (selectedNodes[0].getUserObject() instanceof MeasurementSetup3)) {
			setupTmp = (MeasurementSetup3) selectedNodes[0].getUserObject();
		}

		// Without a setup the dialog is disposed before any content is built or shown, and setup
		// stays null.
		if (setupTmp == null) {
			JOptionPane.showMessageDialog(null, "Please select a setup in the data tree on the left panel.", "Error",
					JOptionPane.ERROR_MESSAGE);
			dispose();
			return;
		}
		setup = setupTmp;

		this.setContentPane(createImagingPanel(setup));

		this.setMinimumSize(new Dimension(800, 650));
		this.setModal(false);
		this.setVisible(true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Closing the window clears the controller's reference to this dialog, so the plot
		// controller no longer points at a disposed panel.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(WindowEvent e) {
				eitSystem.measurementPanel = null;
			}
		});
	}

	/**
	 * Builds the dialog's content as four stacked rows (mode, data type, voltage pattern table,
	 * plot buttons) and wires the two buttons that open plots. The channel count for the voltage
	 * channel boxes is 32 when there is no connection, otherwise the connected device's channel
	 * count.
	 */
	private JPanel createImagingPanel(final MeasurementSetup3 setup) {
		final int numOfChannels;
		if (controller.getConnection() == null) {
			numOfChannels = 32;
		} else {
			numOfChannels = ((EitDevice) controller.getConnection().getHandler()).getChannelCount();
		}

		JPanel panel;
		// Row 0 holds the injection+ channel and row 1 the injection- channel of each excitation,
		// one column per excitation; a column's index is what buildMeasureIndices stores as the
		// first entry of each measure row.
		final int currentExcitationSetting[][] = setup.getCurrentExcitationSetting();
		GridBagLayout layout = new GridBagLayout();
		JPanel eitImagePanel = new JPanel(layout);
		GridBagLayout layoutPlotButtonPanel = new GridBagLayout();

		panel = createInjectionPanel(numOfChannels, currentExcitationSetting);

		JButton showVoltagePlotButton = new JButton("Open Voltage Plot");
		JButton showVoltageSurfacePlotButton = new JButton("Open Voltage Surface Plot");

		JPanel plotButtonPanel;
		(plotButtonPanel = new JPanel(layoutPlotButtonPanel))
				.setBorder(BorderFactory.createTitledBorder(""));

		// Only the first sweep of the setup (index 0 of each array) defines the frequency list,
		// and a combo box index here is used directly as the index into each spectrum's phasors
		// array.
		double freqBase[];

		// frequency scale 0 is linear, any other value logarithmic
		if (setup.getScaleTypes()[0] == 0) {
			freqBase = (MathUtil.linspace(setup.getStartFrequencies()[0],
					setup.getStopFrequencies()[0], setup.getStepCounts()[0]));
		} else {
			freqBase = (MathUtil.logspace(setup.getStartFrequencies()[0],
					setup.getStopFrequencies()[0], setup.getStepCounts()[0]));
		}

		// Each entry is formatted to eight characters with one decimal, so 1500 becomes "  1500.0
		// Hz".
		String freq[] = new String[freqBase.length];
		for (int ii = 0; ii < freqBase.length; ii++) {
			freq[ii] = String.format("%8.1f Hz", freqBase[ii]);
		}
		frequencyBox = new JComboBox<>(freq);
		frequencyBox.setPreferredSize(new Dimension(120, 10));
		ButtonGroup groupImagingData = new ButtonGroup();
		realButton = new JRadioButton("Real");
		imaginaryButton = new JRadioButton("Imaginary");
		magnitudeButton = new JRadioButton("Magnitude");
		phaseButton = new JRadioButton("Phase");

		offsetField = new JTextField("1.0");
		offsetButton = new JRadioButton("Add Offset in Voltage Plot: Offset = Data index*");
		// The offset text field is enabled or disabled as the offset button is selected or
		// deselected.
		offsetButton.addItemListener(new ItemListener() {

			@Override
			public final void itemStateChanged(ItemEvent e) {
				offsetField.setEnabled((e.getStateChange() == ItemEvent.SELECTED));
			}
		});

		realButton.setSelected(true);
		groupImagingData.add(realButton);
		groupImagingData.add(magnitudeButton);
		groupImagingData.add(imaginaryButton);
		groupImagingData.add(phaseButton);
		JPanel imagingDataPanel;
		(imagingDataPanel = new JPanel(new GridLayout(3, 2)))
				.setBorder(BorderFactory.createTitledBorder("Data Type"));
		imagingDataPanel.add(realButton);
		imagingDataPanel.add(magnitudeButton);
		imagingDataPanel.add(imaginaryButton);
		imagingDataPanel.add(phaseButton);
		imagingDataPanel.add(offsetButton);
		imagingDataPanel.add(offsetField);
		absoluteValueCheck = new JCheckBox("Show absolute value");
		absoluteValueCheck.setSelected(false);

		GridBagLayout layoutImagingModePanel = new GridBagLayout();
		JPanel imagingModePanel;
		(imagingModePanel = new JPanel(layoutImagingModePanel))
				.setBorder(BorderFactory.createTitledBorder("Mode"));
		ButtonGroup groupImagingMode = new ButtonGroup();

		absoluteButton = new JRadioButton("Absolute");
		groupImagingMode.add(absoluteButton);
		timeDifferenceButton = new JRadioButton("Time-Difference");
		groupImagingMode.add(timeDifferenceButton);
		frequencyDifferenceButton = new JRadioButton("Frequency-Difference");
		groupImagingMode.add(frequencyDifferenceButton);

		// Replaces referenceData with whatever eitSystem returns; plots already open keep the
		// reference they were opened with, because each read the field only once.
		JButton takeRefButton;
		(takeRefButton = new JButton("Update Ref."))
				.addActionListener(new ActionListener() {

					@Override
					public final void actionPerformed(ActionEvent e) {
						if (eitSystem != null) {
							referenceData = eitSystem.applyGroupToPending((ChannelGroupConfig) null);
						}
					}
				});

		// Three boxes share the same frequency strings; diffFrequencyBox picks the measured
		// frequency and refFrequencyBox the reference frequency in frequency-difference mode.
		absoluteFrequencyBox = frequencyBox;
		diffFrequencyBox = new JComboBox<>(freq);
		refFrequencyBox = new JComboBox<>(freq);
		absoluteFrequencyBox.setPreferredSize(new Dimension(120, 10));
		diffFrequencyBox.setPreferredSize(new Dimension(120, 10));
		refFrequencyBox.setPreferredSize(new Dimension(120, 10));
		takeRefButton.setPreferredSize(new Dimension(120, 10));

		absoluteButton.setSelected(true);
		takeRefButton.setEnabled(true);
		absoluteFrequencyBox.setEnabled(true);
		diffFrequencyBox.setEnabled(false);
		refFrequencyBox.setEnabled(false);
		// Each mode button enables only the controls its mode reads when a plot is opened.
		absoluteButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				absoluteFrequencyBox.setEnabled(true);
				takeRefButton.setEnabled(false);
				diffFrequencyBox.setEnabled(false);
				refFrequencyBox.setEnabled(false);
			}
		});
		timeDifferenceButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				absoluteFrequencyBox.setEnabled(true);
				takeRefButton.setEnabled(true);
				diffFrequencyBox.setEnabled(false);
				refFrequencyBox.setEnabled(false);
			}
		});
		frequencyDifferenceButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				absoluteFrequencyBox.setEnabled(false);
				diffFrequencyBox.setEnabled(true);
				refFrequencyBox.setEnabled(true);
			}
		});

		MeasurementUtils.addToGrid(imagingModePanel, layoutImagingModePanel,
				absoluteButton, 0, 0, 1, 1, 0.0, 0.0);
		MeasurementUtils.addToGrid(imagingModePanel, layoutImagingModePanel,
				timeDifferenceButton, 0, 1, 1, 1, 0.0, 0.0);
		MeasurementUtils.addToGrid(imagingModePanel, layoutImagingModePanel,
				absoluteFrequencyBox, 1, 1, 1, 1, 0.6, 0.0);
		MeasurementUtils.addToGrid(imagingModePanel, layoutImagingModePanel,
				takeRefButton, 2, 1, 1, 1, 0.5, 0.0);
		MeasurementUtils.addToGrid(imagingModePanel, layoutImagingModePanel,
				frequencyDifferenceButton, 0, 2, 1, 1, 0.0, 0.0);
		MeasurementUtils.addToGrid(imagingModePanel, layoutImagingModePanel,
				diffFrequencyBox, 1, 2, 1, 1, 0.6, 0.0);
		MeasurementUtils.addToGrid(imagingModePanel, layoutImagingModePanel,
				refFrequencyBox, 2, 2, 1, 1, 0.6, 0.0);
		MeasurementUtils.addToGrid(plotButtonPanel, layoutPlotButtonPanel,
				showVoltagePlotButton, 0, 0, 1, 1, 0.0, 0.0);
		MeasurementUtils.addToGrid(plotButtonPanel, layoutPlotButtonPanel,
				showVoltageSurfacePlotButton, 0, 1, 1, 1, 0.0, 0.0);
		MeasurementUtils.addToGrid(eitImagePanel, layout, imagingModePanel, 0,
				0, 1, 1, 0.0, 0.0);
		MeasurementUtils.addToGrid(eitImagePanel, layout, imagingDataPanel, 0,
				1, 1, 1, 0.0, 0.0);
		MeasurementUtils.addToGrid(eitImagePanel, layout, panel, 0, 2, 1, 1,
				0.0, 0.0);
		MeasurementUtils.addToGrid(eitImagePanel, layout, plotButtonPanel, 0,
				3, 1, 1, 0.0, 0.0);

		// Opens a line plot for every row of the pattern table, using the mode, data type and
		// frequency chosen at this moment; these are fixed in the new VoltagePlotter and cannot
		// change later.
		showVoltagePlotButton.addActionListener(e -> {
			if (injectionTable.getRowCount() == 0) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html>No voltage measure pattern to monitor</html>",
								"Configuration error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The reference index is read in every mode but only used in mode 2, where
			// frequencyIndex is also switched to diffFrequencyBox.
			int frequencyIndex = frequencyBox.getSelectedIndex();
			int frequencyIndexRef = refFrequencyBox.getSelectedIndex();
			// Mode codes: 0 absolute, 1 time-difference, 2 frequency-difference; -1 stays only if
			// no mode button is selected.
			int mode = -1;

			if (absoluteButton.isSelected()) {
				mode = 0;
			} else if (timeDifferenceButton.isSelected()) {
				mode = 1;
			} else if (frequencyDifferenceButton.isSelected()) {
				mode = 2;
				frequencyIndex = diffFrequencyBox.getSelectedIndex();
			}
			// Data type codes: 0 real, 1 imaginary, 2 magnitude, 3 phase; updateVoltagePlotter and
			// updateSurfacePlotter switch on these.
			int imagingDataType = -1;
			if (realButton.isSelected()) {
				imagingDataType = 0;
			} else if (imaginaryButton.isSelected()) {
				imagingDataType = 1;
			} else if (magnitudeButton.isSelected()) {
				imagingDataType = 2;
			} else if (phaseButton.isSelected()) {
				imagingDataType = 3;
			}

			// NaN means no offset; VoltagePlotter.addSamples tests for NaN. With offset 1.0 the
			// trace for row 2 is shifted up by 2.0.
			double offset = Double.NaN;
			if (offsetButton.isSelected()) {
				try {
					offset = Double.parseDouble(offsetField.getText());
				} catch (NumberFormatException e1) {
					JOptionPane.showMessageDialog(VoltageMonitor.this, "Offset is no double value.", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// The reference is taken here once, so a later "Update Ref." does not change this
			// plot's reference.
			EitData cloneEitData = null;
			if (referenceData != null) {
				cloneEitData = referenceData.copy();
			}
			Vector<VoltagePlotter> voltagePlotterList = voltagePlotters;
			// One row per table row: excitation column index, voltage+ channel, voltage- channel.
			int[][] measureIndices = buildMeasureIndices();
			double offsetValue = offset;
			int refIndex = frequencyIndexRef;
			EitData eitDataCopy = cloneEitData;
			int dataTypeCopy = imagingDataType;
			int modeCopy = mode;
			int frequencyIndexCopy = frequencyIndex;
			int[][] measureIndicesCopy = measureIndices;
			MeasurementSetup3 setupCopy = setup;
			// Time-difference mode needs a reference data set; none has arrived yet.
			if (modeCopy == 1 && eitDataCopy == null) {
				JOptionPane.showMessageDialog(null, "<html>No reference data set yet</html>", "Configuration error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			VoltagePlotter voltagePlotter;
			PlotterWindow plotter;
			(plotter = controller.createPlotterWindow()).setTitle("Voltage Plotter");
			PlotterWindow plotterCopy = plotter;
			((Plotter) plotter.plotterPanel.getPlotters().get(0)).setXAxisLabel("time [s]");

			// The caption starts with the reference description: the reference data set's label in
			// mode 1, or the estimate at the reference frequency index in mode 2.
			String label = "";
			switch (modeCopy) {
			case 0:
				label += "";
				break;

			case 1:
				label += "Time-Difference with Ref. " + eitDataCopy.getLabel() + " : ";
				break;

			case 2:
				label += "Freq-Difference with Ref. " + setupCopy.getEstimates()[refIndex] + " : ";
				break;
			}

			// The caption always names the frequencyBox selection, even in mode 2 where the
			// samples use diffFrequencyBox.
			String selectedItem = (String) frequencyBox.getSelectedItem();
			switch (dataTypeCopy) {
			case 0:
				PlotterWindow plotterAlias = plotter;
				((Plotter) plotter.plotterPanel.getPlotters().get(0)).setYAxisLabel("volt [V]");
				label += setupCopy.getName2() + " (Real)" + " at " + selectedItem + " Hz";
				break;

			case 1:
				plotterAlias = plotter;
				((Plotter) plotter.plotterPanel.getPlotters().get(0)).setYAxisLabel("volt [V]");
				label += setupCopy.getName2() + " (Imag)" + " at " + selectedItem + " Hz";
				break;

			case 2:
				plotterAlias = plotter;
				((Plotter) plotter.plotterPanel.getPlotters().get(0)).setYAxisLabel("volt [V]");
				label += setupCopy.getName2() + " (Abs)" + " at " + selectedItem + " Hz";
				break;

			case 3:
				plotterAlias = plotter;
				((Plotter) plotter.plotterPanel.getPlotters().get(0)).setYAxisLabel("Phase [°]");
				label += setupCopy.getName2() + " (Phase)" + " at " + selectedItem + " Hz";
				break;
			default:
				break;
			}

			PlotterWindow plotterAlias = plotter;
			((Plotter) plotter.plotterPanel.getPlotters().get(0)).setCaption(label);
			int[][] setupExcitation = setupCopy.getCurrentExcitationSetting();
			// One signal per measure row, each holding up to 3000 samples; a row with excitation
			// 1->2 measured between channels 3 and 4 is named "inj(1-2),mea(3-4)".
			Signal[] signals = new Signal[measureIndicesCopy.length];
			for (int i = 0; i < signals.length; i++) {
				signals[i] = new Signal();
				signals[i].setBufferSize(3000);
				// The first entry of a measure row is an excitation column index, so the injection
				// channels are looked up again in the setup for the name.
				int injPlus = setupExcitation[0][measureIndicesCopy[i][0]];
				int injMinus = setupExcitation[1][measureIndicesCopy[i][0]];
				signals[i].setName("inj(" + injPlus + "-" + injMinus + ")," + "mea(" + measureIndicesCopy[i][1] + "-"
						+ measureIndicesCopy[i][2] + ")");
				plotter.addSignal2(signals[i]);
			}

			// The plotter is registered before refreshPlots runs so that the replay of stored data
			// sets can fill it.
			voltagePlotterList
					.add(voltagePlotter = new VoltagePlotter(plotter, signals, measureIndicesCopy, frequencyIndexCopy,
							modeCopy, dataTypeCopy, eitDataCopy, refIndex, offsetValue));
			refreshPlots();
		});
		// Opens a surface plot that shows all measure rows as a colored grid over time, using the
		// same mode and data type codes as the line plot; no offset applies here.
		showVoltageSurfacePlotButton.addActionListener(e -> {
			if (injectionTable.getRowCount() == 0) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html>No voltage measure pattern to monitor</html>",
								"Configuration error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int frequencyIndex = frequencyBox.getSelectedIndex();
			int frequencyIndexRef = refFrequencyBox.getSelectedIndex();

			int mode = -1;
			if (absoluteButton.isSelected()) {
				mode = 0;
			} else if (timeDifferenceButton.isSelected()) {
				mode = 1;
			} else if (frequencyDifferenceButton.isSelected()) {
				mode = 2;
				frequencyIndex = diffFrequencyBox.getSelectedIndex();
			}
			int imagingDataType = -1;
			if (realButton.isSelected()) {
				imagingDataType = 0;
			} else if (imaginaryButton.isSelected()) {
				imagingDataType = 1;
			} else if (magnitudeButton.isSelected()) {
				imagingDataType = 2;
			} else if (phaseButton.isSelected()) {
				imagingDataType = 3;
			}

			// wait up to two seconds for a first data set to serve as reference
			int counter = 20;
			// referenceData is only set in plotEitData, so the wait ends early only if a data set
			// is plotted meanwhile; after 20 polls of 100 ms it goes on with whatever the field
			// holds.
			while ((referenceData == null) && (counter-- > 0)) {
				MathDspUtils.sleepMillis(100);
			}

			EitData cloneEitData = null;
			if (referenceData != null) {
				cloneEitData = referenceData.copy();
			}
			Vector<SurfacePlotter> surfacePlotterList = surfacePlotters;
			int[][] measureIndices = buildMeasureIndices();
			int refIndex = frequencyIndexRef;
			EitData eitDataCopy = cloneEitData;
			int dataTypeCopy = imagingDataType;
			int modeCopy = mode;
			int frequencyCopy = frequencyIndex;
			int[][] measureIndicesCopy = measureIndices;
			MeasurementSetup3 setupCopy = setup;
			if (modeCopy == 1 && eitDataCopy == null) {
				JOptionPane.showMessageDialog(null, "<html>No reference data set yet</html>", "Configuration error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			Matrix matrix;
			(matrix = SurfacePlot.createEmptyGrid(1, measureIndicesCopy.length)).setCapacity(30000);
			SurfacePlot plot = new SurfacePlot(matrix, true);

			PlotWindow plotWindow;
			(plotWindow = new PlotWindow(plot)).showWindow();
			// The color buffer is enlarged to the same 30000 as the matrix capacity.
			plot.enlargeColorBuffer(30000);
			plot.setXAxisLabel("time [s]");
			plot.setYAxisLabel("data index");
			plot.setColorMap(ColorMap.Viridis);
			plotWindow.setTitle("Voltage Surface Plotter");

			String label = "";
			switch (modeCopy) {
			case 0:
				label += "";
				break;

			case 1:
				label += "Time-Difference with Ref. " + eitDataCopy.getLabel() + " : ";
				break;

			case 2:
				label += "Freq-Difference with Ref. " + setupCopy.getEstimates()[refIndex] + " : ";
				break;
			}

			String selectedItem = (String) frequencyBox.getSelectedItem();
			switch (dataTypeCopy) {
			case 0:
				label += setupCopy.getName2() + " (Real)" + " at " + selectedItem + " Hz";
				break;

			case 1:
				label += setupCopy.getName2() + " (Imag)" + " at " + selectedItem + " Hz";
				break;

			case 2:
				label += setupCopy.getName2() + " (Abs)" + " at " + selectedItem + " Hz";
				break;

			case 3:
				label += setupCopy.getName2() + " (Phase)" + " at " + selectedItem + " Hz";
				break;
			default:
				break;
			}

			plot.setCaption(label);

			// The surface plotter keeps the reference copy, mode, data type and both frequency
			// indices, like the line plotter, but has no offset.
			surfacePlotterList.add(new SurfacePlotter(plotWindow, plot, measureIndicesCopy, frequencyCopy, modeCopy,
					dataTypeCopy, eitDataCopy, refIndex));
			refreshPlots();
		});
		return eitImagePanel;
	}

	/**
	 * When the measure panel's toggle button is not selected, this replays every stored data set
	 * under the selected tree nodes into the plotters that show no data yet, so a plot that shows
	 * them already gets no second copy. The first pass finds the earliest timestamp among a node's
	 * descendants, and the second pass plots them all against it, so time axes start at zero.
	 */
	private void refreshPlots() {
		// Nothing is replayed while the device view's toggle button is selected or when no nodes
		// were selected.
		if ((!controller.getMainWindow().getDeviceView().getToggleButton().isSelected()) && (selectedNodes != null)) {
			// A line plotter counts as filled once its first signal holds a sample, and a surface
			// plotter once it has received its first samples.
			filledPlotters.clear();
			for (VoltagePlotter plotter : voltagePlotters) {
				if (plotter.signals[0].getLength() != 0) {
					filledPlotters.add(plotter);
				}
			}
			for (SurfacePlotter plotter : surfacePlotters) {
				if (plotter.started) {
					filledPlotters.add(plotter);
				}
			}
			for (int i = 0; i < selectedNodes.length; i++) {
				ArrayList tmp = controller.getMainWindow().getDeviceView().getData().allDescendants(selectedNodes[i]);
				// Long.MAX_VALUE marks that no data set was found yet; with timestamps 5000, 3000
				// and 4000 under a node, firstTimestamp ends as 3000.
				long firstTimestamp = Long.MAX_VALUE;
				for (int j = 0; j < tmp.size(); j++) {
					if ((((DefaultMutableTreeNode) tmp.get(j)).getUserObject() instanceof EitData) && (
							(firstTimestamp == Long.MAX_VALUE)
									|| (((EitData) ((DefaultMutableTreeNode) tmp.get(j))
											.getUserObject()).getTimeStamp() < firstTimestamp))) {
						firstTimestamp = ((EitData) ((DefaultMutableTreeNode) tmp
								.get(j)).getUserObject()).getTimeStamp();
					}
				}
				for (int j = 0; j < tmp.size(); j++) {
					if ((((DefaultMutableTreeNode) tmp.get(j)).getUserObject() instanceof EitData)) {
						// Passing a timestamp other than Long.MIN_VALUE tells plotEitData this is
						// a replay, so filled plotters are skipped and unset line-plot start times
						// take this value.
						plotEitData((EitData) ((DefaultMutableTreeNode) tmp.get(j))
								.getUserObject(), firstTimestamp);
					}
				}
			}
		}
	}

	/**
	 * Converts the pattern table into rows of (excitation column index, voltage+ channel, voltage-
	 * channel), the layout updateVoltagePlotter and updateSurfacePlotter expect.
	 */
	private int[][] buildMeasureIndices() {
		int[][] currentExcitationSetting = setup.getCurrentExcitationSetting();
		int[][] voltageMeasureIndicies = new int[injectionTable.getRowCount()][3];
		for (int i = 0; i < voltageMeasureIndicies.length; i++) {
			// Voltage channels stay 1-based here; the update methods subtract 1 before indexing
			// the spectra.
			voltageMeasureIndicies[i][1] = (Integer) injectionTable.getValueAt(i, 3);
			voltageMeasureIndicies[i][2] = (Integer) injectionTable.getValueAt(i, 4);
		}
		// Each table row gets the index of the excitation column whose injection pair matches its
		// injection columns. With columns (1,2), (2,3), (3,4), a row with injection 2 and 3 gets
		// index 1. A later matching column overwrites an earlier one, and a row with no match
		// keeps 0.
		for (int k = 0; k < currentExcitationSetting[0].length; k++) {
			int injP = currentExcitationSetting[0][k];
			int injM = currentExcitationSetting[1][k];
			for (int i = 0; i < voltageMeasureIndicies.length; i++) {
				if (((Integer) injectionTable.getValueAt(i, 1)).intValue() == injP
						&& ((Integer) injectionTable.getValueAt(i, 2)).intValue() == injM) {
					voltageMeasureIndicies[i][0] = k;
				}
			}
		}
		return voltageMeasureIndicies;
	}

	/**
	 * Builds the "Voltage Measure Pattern" panel. It holds the read-only table, an excitation box
	 * and two voltage channel boxes for adding rows, and buttons to add, clear, load and save
	 * rows. The table model is shared by all these buttons' listeners.
	 */
	private JPanel createInjectionPanel(int numberOfChannel, int[][] currentExcitationSetting) {
		// Channel choices are numbered from 1 up to the channel count.
		Integer[] channels = new Integer[numberOfChannel];
		for (int i = 0; i < numberOfChannel; i++) {
			channels[i] = Integer.valueOf(i + 1);
		}

		this.setLayout(new GridBagLayout());

		JPanel injectionPanel;
		(injectionPanel = new JPanel(new GridBagLayout()))
				.setBorder(BorderFactory
						.createTitledBorder("Voltage Measure Pattern"));
		// Cells are not editable; rows change only through the add, clear and load buttons and the
		// Delete key.
		DefaultTableModel model = new DefaultTableModel(
				new String[] { "Data index", "Injection+", "Injection-", "Voltage+", "Voltage-" }, 0) {

			@Override
			public final boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		injectionTable = new JTable(model);
		// The Delete key is bound to the "deleteRow" action defined below.
		injectionTable.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "deleteRow");
		injectionTable.getActionMap().put("deleteRow", new Action() {

			@Override
			public final void actionPerformed(ActionEvent event) {
			}

			@Override
			public final void setEnabled(boolean enabled) {
			}

			@Override
			public final void removePropertyChangeListener(PropertyChangeListener listener) {
			}

			@Override
			public final void putValue(String key, Object value) {
			}

			// rows are removed when the key binding queries the enabled state
			@Override
			public final boolean isEnabled() {
				// getSelectedRow returns the lowest selected index and the selection updates after
				// each removal, so this removes every selected row one at a time. Returning false
				// keeps actionPerformed from being called.
				while (injectionTable.getSelectedRowCount() > 0) {
					model.removeRow(injectionTable.getSelectedRow());
				}
				return false;
			}

			@Override
			public final Object getValue(String key) {
				return null;
			}

			@Override
			public final void addPropertyChangeListener(PropertyChangeListener listener) {
			}
		});
		JScrollPane injectionScrollPane;
		(injectionScrollPane = new JScrollPane(injectionTable))
				.setPreferredSize(new Dimension(400, 290));

		JLabel injectionLabel = new JLabel("<html>Injection</html>");
		// Entries read like "1 -> 2", and their indices match the excitation columns, so the
		// selected index picks the injection pair for a new row.
		String[] strInjection = new String[currentExcitationSetting[0].length];
		for (int i = 0; i < currentExcitationSetting[0].length; i++) {
			strInjection[i] = currentExcitationSetting[0][i] + " -> " + currentExcitationSetting[1][i];
		}
		JComboBox injectionBox = new JComboBox<>(strInjection);
		JLabel injectPlusLabel = new JLabel("<html>voltage<sub>+</sub></html>");
		JComboBox injectPlusBox;
		(injectPlusBox = new JComboBox<>(channels)).setPreferredSize(new Dimension(50, 20));
		JLabel injectMinusLabel = new JLabel("<html>voltage<sub>-</sub></html>");
		JComboBox injectMinusBox;
		(injectMinusBox = new JComboBox<>(channels)).setPreferredSize(new Dimension(50, 20));

		JButton addInjectionButton;
		(addInjectionButton = new JButton("add")).setPreferredSize(new Dimension(100, 20));
		addInjectionButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent event) {
				// The new row copies the injection pair of the chosen excitation and the two
				// chosen voltage channels.
				int indxInj = injectionBox.getSelectedIndex();
				int injPlus = ((Integer) injectPlusBox.getSelectedItem()).intValue();
				int injMinus = ((Integer) injectMinusBox.getSelectedItem()).intValue();
				// A pair with the same channel on both sides is refused.
				if (injPlus == injMinus) {
					JOptionPane
							.showMessageDialog(
									null,
									"<html>Invalid selection.<br>voltage<sub>+</sub> = voltage<sub>-</sub></html>",
									"Selection error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The data index is the row count before adding, so a table with 3 rows gets index
				// 3.
				model.addRow(new Integer[] { Integer.valueOf(model.getRowCount()),
						Integer.valueOf(currentExcitationSetting[0][indxInj]), Integer
								.valueOf(currentExcitationSetting[1][indxInj]),
						Integer.valueOf(injPlus), Integer.valueOf(injMinus) });
			}
		});
		JButton clearInjectionButton;
		(clearInjectionButton = new JButton("clear")).setPreferredSize(new Dimension(100, 20));
		clearInjectionButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent event) {
				while (model.getRowCount() > 0) {
					model.removeRow(0);
				}
			}
		});
		JButton loadInjectionButton;
		(loadInjectionButton = new JButton("load")).setPreferredSize(new Dimension(65, 20));
		loadInjectionButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent event) {
				JFileChooser chooser;
				(chooser = new JFileChooser()).setCurrentDirectory(new File(lastFile.getAbsolutePath()));
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				lastFile = chooser.getSelectedFile();
				dataStore.setLastSaveLocation(lastFile.getAbsolutePath());
				dataStore.saveSettings();

				int inj[][] = loadInjectionPattern(lastFile.toString());
				int excitationSetting[][] = setup.getCurrentExcitationSetting();
				// The table is cleared before any line is checked. Rows are then added in file
				// order, and on the first excitation pair the setup lacks, the loop stops after
				// the message and keeps the rows added so far.
				while (model.getRowCount() > 0) {
					model.removeRow(0);
				}
				for (int i = 0; i < inj[0].length; i++) {
					boolean isExist = false;
					for (int k = 0; k < excitationSetting[0].length; k++) {
						if ((inj[0][i] == excitationSetting[0][k]) && (inj[1][i] == excitationSetting[1][k])) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						JOptionPane
								.showMessageDialog(null,
										"This setup does not have the current excitation (inj+,inj-) = ("
												+ inj[0][i] + ", " + inj[1][i] + ")");
						return;
					}
					// Loaded rows are numbered by their line position in the file.
					model.addRow(
							new Integer[] { Integer.valueOf(i), Integer.valueOf(inj[0][i]),
									Integer.valueOf(inj[1][i]), Integer.valueOf(inj[2][i]),
									Integer.valueOf(inj[3][i]) });
				}
			}
		});
		JButton saveInjectionButton;
		(saveInjectionButton = new JButton("save")).setPreferredSize(new Dimension(65, 20));
		saveInjectionButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent event) {
				JFileChooser chooser;
				(chooser = new JFileChooser()).setCurrentDirectory(new File(lastFile.getAbsolutePath()));
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// "No" shows the dialog again, "Cancel" aborts
				while (true) {
					if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
						return;
					}
					if (!chooser.getSelectedFile().exists()) {
						break;
					}
					// "Yes" keeps the chosen file, "No" loops back to the chooser, and "Cancel" or
					// closing the dialog aborts.
					int op = JOptionPane.showConfirmDialog(null,
							"File already exist.\nOverwrite existing file?", "Overwrite file",
							JOptionPane.YES_NO_CANCEL_OPTION);
					if (op == JOptionPane.YES_OPTION) {
						break;
					}
					if (op != JOptionPane.NO_OPTION) {
						return;
					}
				}
				// Same four-row layout that loadInjectionPattern returns: injection+, injection-,
				// voltage+, voltage-.
				int inj[][] = new int[4][model.getRowCount()];
				for (int i = 0; i < model.getRowCount(); i++) {
					inj[0][i] = (Integer) model.getValueAt(i, 1);
					inj[1][i] = (Integer) model.getValueAt(i, 2);
					inj[2][i] = (Integer) model.getValueAt(i, 3);
					inj[3][i] = (Integer) model.getValueAt(i, 4);
				}
				// The location is remembered before writing, so it is stored even if writing
				// fails.
				lastFile = chooser.getSelectedFile();
				dataStore.setLastSaveLocation(lastFile.getAbsolutePath());
				dataStore.saveSettings();
				saveInjectionPattern(lastFile, inj);
			}
		});
		JLabel patternLabel = new JLabel("<html>Preconfigured Patterns</html>");
		JComboBox excitationPatternBox = new JComboBox<>(new String[] { "Adjacent", "1-Skip", "2-Skip", "3-Skip",
				"4-Skip", "5-Skip", "User-defined" });

		injectionScrollPane.setEnabled(true);
		injectPlusBox.setEnabled(true);
		injectMinusBox.setEnabled(true);
		addInjectionButton.setEnabled(true);
		clearInjectionButton.setEnabled(true);
		loadInjectionButton.setEnabled(true);
		saveInjectionButton.setEnabled(true);
		injectionTable.setEnabled(true);
		ItemListener itemListener = new ItemListener() {

			@Override
			public final void itemStateChanged(ItemEvent itemEvent) {
				itemEvent.getStateChange();
			}
		};
		excitationPatternBox.addItemListener(itemListener);
		MathDspUtils.addToGridBag(injectionPanel, injectionScrollPane, 0, 2, 1, 5, 5.0, 0.0, GridBagConstraints.BOTH,
				GridBagConstraints.CENTER, new Insets(0, 20, 0, 20));
		MathDspUtils.addToGridBag(injectionPanel, injectionLabel, 1, 2, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(injectionPanel, injectionBox, 1, 3, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(injectionPanel, injectPlusLabel, 2, 2, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(injectionPanel, injectPlusBox, 2, 3, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(injectionPanel, injectMinusLabel, 3, 2, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(injectionPanel, injectMinusBox, 3, 3, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(injectionPanel, addInjectionButton, 2, 4, 2, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(injectionPanel, clearInjectionButton, 2, 5, 2, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(injectionPanel, loadInjectionButton, 2, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		MathDspUtils.addToGridBag(injectionPanel, saveInjectionButton, 3, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		MathDspUtils.addToGridBag(injectionPanel, patternLabel, 0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.BOTH,
				GridBagConstraints.NORTH, new Insets(10, 20, 0, 20));
		this.add(injectionPanel);
		return injectionPanel;
	}

	/**
	 * Reads one pattern entry per line as four tab-separated integers: injection+, injection-,
	 * voltage+, voltage-. A line "1\t2\t3\t4" gives column 1, 2, 3, 4. The result is 4 by line
	 * count. A missing or unreadable file is caught and null is returned. A line with fewer than
	 * four fields or a non-integer field throws out of the method.
	 */
	private static int[][] loadInjectionPattern(String fileName) {
		int inj[][] = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
			Vector injPlusList = new Vector();
			Vector injMinusList = new Vector();
			Vector voltPlusList = new Vector();
			Vector voltMinusList = new Vector();
			String line;
			while ((line = reader.readLine()) != null) {
				String fields[] = line.split("\t");
				injPlusList.addElement(Integer.parseInt(fields[0]));
				injMinusList.addElement(Integer.parseInt(fields[1]));
				voltPlusList.addElement(Integer.parseInt(fields[2]));
				voltMinusList.addElement(Integer.parseInt(fields[3]));
			}
			reader.close();
			inj = new int[4][injPlusList.size()];
			for (int i = 0; i < injPlusList.size(); i++) {
				inj[0][i] = ((Integer) injPlusList.get(i)).intValue();
				inj[1][i] = ((Integer) injMinusList.get(i)).intValue();
				inj[2][i] = ((Integer) voltPlusList.get(i)).intValue();
				inj[3][i] = ((Integer) voltMinusList.get(i)).intValue();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inj;
	}

	/**
	 * Writes the format loadInjectionPattern reads, one tab-separated line per entry; FileWriter
	 * replaces any existing content.
	 */
	private static void saveInjectionPattern(File file, int[][] inj) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for (int i = 0; i < inj[0].length; i++) {
				writer.write(inj[0][i] + "\t" + inj[1][i] + "\t" + inj[2][i] + "\t" + inj[3][i]);
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes one sample per measure row from a data set and appends them to the line plot.
	 * Spectra are indexed by excitation column and 0-based channel. The measured voltage is the
	 * phasor of voltage+ minus that of voltage- at the plot's frequency index. Modes 1 and 2
	 * compute a reference voltage the same way and subtract the chosen component of it.
	 */
	private static void updateVoltagePlotter(VoltagePlotter voltagePlotter, EitData eitData) {
		int freqIndex = voltagePlotter.getFrequencyIndex();
		int freqIndexRef = voltagePlotter.getRefFrequencyIndex();
		int dataType = voltagePlotter.getDataType();
		int[][] voltageMeasureIndicies;
		double[] samples = new double[(voltageMeasureIndicies = voltagePlotter.getMeasureIndices()).length];
		int mode = voltagePlotter.getMode();
		for (int i = 0; i < samples.length; i++) {
			int inj = voltageMeasureIndicies[i][0];

			// Channel numbers are 1-based, so voltage+ channel 3 reads spectrum index 2.
			FrequencySpectrum spectrum = eitData.getSpecs()[inj][voltageMeasureIndicies[i][1]
					- 1];
			int frequencyIdx = freqIndex;
			FrequencySpectrum spectrumCopy = spectrum;
			Complex measured = spectrum.phasors[frequencyIdx];
			FrequencySpectrum spectrumRef = eitData.getSpecs()[inj][voltageMeasureIndicies[i][2]
					- 1];
			int refFrequencyIdx = freqIndex;
			FrequencySpectrum spectrumRefCopy = spectrumRef;
			Complex volt = measured.subtract(spectrumRef.phasors[refFrequencyIdx]);
			Complex voltRef = null;
			switch (mode) {
			// In time-difference mode the reference voltage is taken from the stored reference
			// data set at the same frequency and the same channel pair.
			case 1:
				// Mode 1 uses the reference data set the plotter was opened with (it is opened
				// only with one).
				spectrumRefCopy = voltagePlotter.getEitData()
						.getSpecs()[inj][voltageMeasureIndicies[i][1] - 1];
				frequencyIdx = freqIndex;
				spectrumCopy = spectrumRefCopy;
				measured = spectrumRefCopy.phasors[frequencyIdx];
				spectrumRef = voltagePlotter.getEitData()
						.getSpecs()[inj][voltageMeasureIndicies[i][2] - 1];
				refFrequencyIdx = freqIndex;
				spectrumRefCopy = spectrumRef;
				voltRef = measured.subtract(spectrumRef.phasors[refFrequencyIdx]);
				break;

			// In frequency-difference mode the reference voltage comes from the same data set and
			// channel pair at the reference frequency index.
			case 2:
				spectrumRefCopy = eitData.getSpecs()[inj][voltageMeasureIndicies[i][1]
						- 1];
				frequencyIdx = freqIndexRef;
				spectrumCopy = spectrumRefCopy;
				measured = spectrumRefCopy.phasors[frequencyIdx];
				spectrumRef = eitData.getSpecs()[inj][voltageMeasureIndicies[i][2]
						- 1];
				refFrequencyIdx = freqIndexRef;
				spectrumRefCopy = spectrumRef;
				voltRef = measured.subtract(spectrumRef.phasors[refFrequencyIdx]);
				break;
			default:
				break;
			}

			// In modes 1 and 2 the sample is the difference of components, not the component of a
			// difference or ratio. With volt 0.5+0.2i and voltRef 0.4+0.1i, the real sample is 0.1
			// and the imaginary sample 0.1. For magnitude and phase, the magnitudes or phases are
			// subtracted. With mode -1 a sample keeps its default 0.0.
			switch (dataType) {
			case 0:
				if (mode == 0) {
					samples[i] = volt.getReal();
					break;
				}
				if ((mode == 1) || (mode == 2)) {
					samples[i] = (volt.getReal() - voltRef.getReal());
				}
				break;
			case 1:
				if (mode == 0) {
					samples[i] = volt.getImag();
					break;
				}
				if ((mode == 1) || (mode == 2)) {
					samples[i] = (volt.getImag() - voltRef.getImag());
				}
				break;
			case 2:
				if (mode == 0) {
					samples[i] = volt.getAbs();
					break;
				}
				if ((mode == 1) || (mode == 2)) {
					samples[i] = (volt.getAbs() - voltRef.getAbs());
				}
				break;

			case 3:
				if (mode == 0) {
					samples[i] = volt.getPhase();
					break;
				}
				if ((mode == 1) || (mode == 2)) {
					samples[i] = (volt.getPhase() - voltRef.getPhase());
				}
				break;
			default:
				break;
			}
		}
		// The data set's own timestamp becomes the x-position, and the plotter turns it into
		// seconds since its first timestamp.
		voltagePlotter.addSamples(eitData.getTimeStamp(), samples);
	}

	/**
	 * Performs the same per-row computation as updateVoltagePlotter for a surface plotter, which
	 * adds the samples as one new time column.
	 */
	private static void updateSurfacePlotter(SurfacePlotter surfacePlotter, EitData eitData) {
		int freqIndex = surfacePlotter.getFrequencyIndex();
		int freqIndexRef = surfacePlotter.getRefFrequencyIndex();
		int dataType = surfacePlotter.getDataType();
		int mode = surfacePlotter.getMode();
		int[][] voltageMeasureIndicies;
		double[] samples = new double[(voltageMeasureIndicies = surfacePlotter.getMeasureIndices()).length];
		for (int i = 0; i < samples.length; i++) {
			int inj = voltageMeasureIndicies[i][0];

			FrequencySpectrum spectrum = eitData.getSpecs()[inj][voltageMeasureIndicies[i][1]
					- 1];
			int frequencyIdx = freqIndex;
			FrequencySpectrum spectrumCopy = spectrum;
			Complex measured = spectrum.phasors[frequencyIdx];
			FrequencySpectrum spectrumRef = eitData.getSpecs()[inj][voltageMeasureIndicies[i][2]
					- 1];
			int refFrequencyIdx = freqIndex;
			FrequencySpectrum spectrumRefCopy = spectrumRef;
			Complex volt = measured.subtract(spectrumRef.phasors[refFrequencyIdx]);
			Complex voltRef = null;
			switch (mode) {
			case 1:
				spectrumRefCopy = surfacePlotter.getEitData()
						.getSpecs()[inj][voltageMeasureIndicies[i][1] - 1];
				frequencyIdx = freqIndex;
				spectrumCopy = spectrumRefCopy;
				measured = spectrumRefCopy.phasors[frequencyIdx];
				spectrumRef = surfacePlotter.getEitData()
						.getSpecs()[inj][voltageMeasureIndicies[i][2] - 1];
				refFrequencyIdx = freqIndex;
				spectrumRefCopy = spectrumRef;
				voltRef = measured.subtract(spectrumRef.phasors[refFrequencyIdx]);
				break;

			case 2:
				spectrumRefCopy = eitData.getSpecs()[inj][voltageMeasureIndicies[i][1]
						- 1];
				frequencyIdx = freqIndexRef;
				spectrumCopy = spectrumRefCopy;
				measured = spectrumRefCopy.phasors[frequencyIdx];
				spectrumRef = eitData.getSpecs()[inj][voltageMeasureIndicies[i][2]
						- 1];
				refFrequencyIdx = freqIndexRef;
				spectrumRefCopy = spectrumRef;
				voltRef = measured.subtract(spectrumRef.phasors[refFrequencyIdx]);
				break;
			default:
				break;
			}

			switch (dataType) {
			case 0:
				if (mode == 0) {
					samples[i] = volt.getReal();
					break;
				}
				if ((mode == 1) || (mode == 2)) {
					samples[i] = (volt.getReal() - voltRef.getReal());
				}
				break;
			case 1:
				if (mode == 0) {
					samples[i] = volt.getImag();
					break;
				}
				if ((mode == 1) || (mode == 2)) {
					samples[i] = (volt.getImag() - voltRef.getImag());
				}
				break;
			case 2:
				if (mode == 0) {
					samples[i] = volt.getAbs();
					break;
				}
				if ((mode == 1) || (mode == 2)) {
					samples[i] = (volt.getAbs() - voltRef.getAbs());
				}
				break;

			case 3:
				if (mode == 0) {
					samples[i] = volt.getPhase();
					break;
				}
				if ((mode == 1) || (mode == 2)) {
					samples[i] = (volt.getPhase() - voltRef.getPhase());
				}
				break;
			default:
				break;
			}
		}
		surfacePlotter.addSamples(eitData.getTimeStamp(), samples);
	}

	/**
	 * Polls for a pending data set every 10 ms and never returns; each call of pushEitData(null)
	 * makes plotEitData fetch from eitSystem.
	 */
	@Override
	public final void run() {
		System.err.println("[VoltageMonitor] VoltageMonitor update Thread begins");
		while (true) {
			pushEitData(null);
			MathDspUtils.sleepMillis(10);
		}
	}

	/**
	 * Long.MIN_VALUE marks live data: plotEitData then updates every open plotter, whether or not
	 * it already shows data.
	 */
	public final void pushEitData(EitData eitData) {
		plotEitData(eitData, Long.MIN_VALUE);
	}

	/**
	 * With a null argument the next pending data set is fetched, and nothing happens if none is
	 * there. The first data set seen becomes referenceData even when no plot is open. Closed plots
	 * are collected during the loops and removed after them.
	 */
	private void plotEitData(EitData eitData, long firstTimestamp) {
		if (eitData == null) {
			eitData = eitSystem.applyGroupToPending((ChannelGroupConfig) null);
		}
		if (eitData == null) {
			return;
		}
		if (referenceData == null) {
			referenceData = eitData;
		}
		if ((voltagePlotters.size() == 0) && (surfacePlotters.size() == 0)) {
			return;
		}
		for (VoltagePlotter plotter : voltagePlotters) {
			VoltagePlotter voltagePlotter;
			PlotterWindow window = (voltagePlotter = plotter).getPlotWindow();
			// A line plot whose window is no longer in the controller's list of plotter windows
			// counts as closed.
			if (!controller.getPlotterWindows().contains(window)) {
				stalePlotters.add(voltagePlotter);
			} else {
				// During a replay a line plotter with no start time yet takes the earliest stored
				// timestamp, so replayed samples start at time zero.
				if ((firstTimestamp != Long.MIN_VALUE)
						&& (voltagePlotter.getFirstTimestamp() == Long.MIN_VALUE)) {
					voltagePlotter.setFirstTimestamp(firstTimestamp);
				}
				// Live data reaches every open plot; replayed data reaches only plots that were
				// empty when refreshPlots began.
				if ((firstTimestamp == Long.MIN_VALUE) || !filledPlotters.contains(voltagePlotter)) {
					updateVoltagePlotter(voltagePlotter, eitData);
				}
			}
		}
		if (stalePlotters.size() != 0) {
			voltagePlotters.removeAll(stalePlotters);
			stalePlotters.removeAllElements();
		}
		for (SurfacePlotter surfacePlotter : surfacePlotters) {
			SurfacePlotter voltageSurfacePlotter;
			// A surface plot counts as closed as soon as its frame is not showing.
			if (!(voltageSurfacePlotter = surfacePlotter).getPlotFrame().isShowing()) {
				staleSurfacePlotters.add(voltageSurfacePlotter);
			} else if ((firstTimestamp == Long.MIN_VALUE) || !filledPlotters.contains(voltageSurfacePlotter)) {
				updateSurfacePlotter(voltageSurfacePlotter, eitData);
			}
		}
		if (staleSurfacePlotters.size() != 0) {
			surfacePlotters.removeAll(staleSurfacePlotters);
			staleSurfacePlotters.removeAllElements();
		}
	}

	/**
	 * Holds one open line plot, one signal per measure row, and the settings it was opened with;
	 * its fields are read by updateVoltagePlotter and plotEitData.
	 */
	public final class VoltagePlotter {
		private PlotterWindow plotWindow;
		private Signal signals[];
		private int[][] measureIndices;
		/**
		 * Long.MIN_VALUE means no start time yet; it is set either by a replay in plotEitData or
		 * by the first sample in addSamples.
		 */
		private long firstTimestamp = Long.MIN_VALUE;

		private int frequencyIndex;
		private int refFrequencyIndex;
		private int dataType;
		private EitData eitData;
		private int mode;
		/**
		 * 0.0/0.0 is NaN, meaning no offset until the constructor sets one.
		 */
		private double offset = 0.0D / 0.0;

		public VoltagePlotter(PlotterWindow pw, Signal[] signals, int[][] voltageMeasureIndicies, int frequencyIndex,
				int mode, int dataType, EitData eitDataRef, int frequencyIndexRef, double offset) {
			this.plotWindow = pw;
			this.signals = signals;
			this.measureIndices = voltageMeasureIndicies;
			this.frequencyIndex = frequencyIndex;
			this.refFrequencyIndex = frequencyIndexRef;
			this.dataType = dataType;
			this.eitData = eitDataRef;
			this.mode = mode;
			this.offset = offset;
		}

		public final void setFirstTimestamp(long value) {
			this.firstTimestamp = value;
		}

		public final long getFirstTimestamp() {
			return this.firstTimestamp;
		}

		public final int getFrequencyIndex() {
			return this.frequencyIndex;
		}

		public final int getRefFrequencyIndex() {
			return this.refFrequencyIndex;
		}

		public final int getDataType() {
			return this.dataType;
		}

		public final int getMode() {
			return this.mode;
		}

		public final EitData getEitData() {
			return this.eitData;
		}

		/**
		 * Appends one sample to each signal at the same time. Sample arrays whose length differs
		 * from the signal count are dropped. The first sample sets the start time if none was set.
		 * With timestamps in milliseconds, 12500 against a start of 10000 gives x = 2.5 s. When an
		 * offset is set, the value for row i is raised by offset times i.
		 */
		public final void addSamples(long timeStamp, double[] samples) {
			if (samples.length != this.signals.length)
				return;
			if ((this.signals[0].getLength() == 0) && (this.firstTimestamp == Long.MIN_VALUE)) {
				this.firstTimestamp = timeStamp;
			}

			for (int i = 0; i < samples.length; i++) {
				double yValue = samples[i];
				if (!Double.isNaN(this.offset))
					yValue += this.offset * i;
				this.signals[i].addSample((timeStamp - this.firstTimestamp) * 0.001D, yValue);
			}

			this.plotWindow.refresh();
		}

		public final int[][] getMeasureIndices() {
			return this.measureIndices;
		}

		public final PlotterWindow getPlotWindow() {
			return this.plotWindow;
		}
	}

	/**
	 * Holds one open surface plot and the settings it was opened with; refreshPlots reads its
	 * started flag and plotEitData checks its frame.
	 */
	public final class SurfacePlotter {
		private PlotWindow plotFrame;
		private SurfacePlot surfacePlot;
		private int[][] measureIndices;
		/**
		 * Wall-clock time of the first addSamples call; later columns use data timestamps minus
		 * this value, in seconds.
		 */
		private long startMillis;

		private int frequencyIndex;

		private int refFrequencyIndex;

		private int dataType;

		private EitData eitData;

		private int mode;

		/**
		 * Becomes true on the first addSamples call; refreshPlots treats a started plotter as
		 * already filled.
		 */
		private boolean started = false;

		public SurfacePlotter(PlotWindow pw, SurfacePlot surfacePlot, int[][] voltageMeasureIndicies,
				int frequencyIndex, int mode, int dataType, EitData eitDataRef, int frequencyIndexRef) {

			this.plotFrame = pw;
			this.surfacePlot = surfacePlot;
			this.measureIndices = voltageMeasureIndicies;
			this.frequencyIndex = frequencyIndex;
			this.refFrequencyIndex = frequencyIndexRef;
			this.dataType = dataType;
			this.eitData = eitDataRef;
			this.mode = mode;
		}

		public final int getFrequencyIndex() {
			return this.frequencyIndex;
		}

		public final int getRefFrequencyIndex() {
			return this.refFrequencyIndex;
		}

		public final int getDataType() {
			return this.dataType;
		}

		public final int getMode() {
			return this.mode;
		}

		public final EitData getEitData() {
			return this.eitData;
		}

		/**
		 * The first call only writes its samples into column 1 of the initial grid and records the
		 * start time, with no time value. Each later call appends a column of length n+1. With
		 * start 1000000 and timestamp 1002500, that column's row 0 is 2.5.
		 */
		public final void addSamples(long timeStamp, double[] samples) {
			if (!this.started) {
				this.startMillis = System.currentTimeMillis();
				this.started = true;
				for (int i = 0; i < samples.length; i++) {
					this.surfacePlot.data.set(i + 1, 1, samples[i]);
				}
				return;
			}
			double timeSec = (timeStamp - this.startMillis) * 0.001D;
			SurfacePlot plot = this.surfacePlot;

			boolean selector = true;
			double[] values = samples;
			double time = timeSec;
			SurfacePlot plotRef = plot;

			// first entry holds the time, the rest the sample values
			if (selector) {
				Matrix matrix;
				(matrix = new Matrix(values.length + 1, 1)).set(0, 0, time);
				for (int i = 0; i < values.length; i++) {
					matrix.set(i + 1, 0, values[i]);
				}
				plotRef.data.appendColumn(matrix);
			} else {
				Matrix matrix;
				(matrix = new Matrix(1, values.length + 1)).set(0, 0, time);
				for (int i = 0; i < values.length; i++) {
					matrix.set(0, i + 1, values[i]);
				}
				plotRef.data.appendRow(matrix);
			}
			// Colors are recomputed after each appended column so the new data becomes visible.
			this.surfacePlot.refreshColors();
		}

		public final int[][] getMeasureIndices() {
			return this.measureIndices;
		}

		public final PlotWindow getPlotFrame() {
			return this.plotFrame;
		}
	}
}
