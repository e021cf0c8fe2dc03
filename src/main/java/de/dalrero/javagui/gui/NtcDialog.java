package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.MeasurementControl;
import de.dalrero.mathdsp.mathdsp.datatypes.XYData;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Singleton class for NTC dialog. Allows the user to configure NTC sensors of the device.
 * Sensor readings can be plotted and saved to disk.
 */
public final class NtcDialog implements PropertyChangeListener{
	// singleton
	private static final NtcDialog instance = new NtcDialog();

	/**
	 * Indicates if the user has already selected an NTC index or not.
	 */
	enum IndexState{
		NTC_INDEX_CHANGED, NTC_INDEX_REMAINED
	}

	/**
	 * The initial REMAINED state means the first updateState leaves the cleared fields and the
	 * period spinner untouched until the user picks a sensor.
	 */
	IndexState indexState = IndexState.NTC_INDEX_REMAINED;
	/**
	 * sensorNumber is 1-based and is used for device calls; sensorIndex is 0-based and is used for
	 * the local arrays.
	 */
	int sensorNumber = 1;		// by default we select the first NTC sensor
	int sensorIndex = 0;
	private int sensorCount;	// number of NTC sensors on the device
	private MainController controller;
	MeasurementControl ntcManager;

	// The index of the automatically selected tab on startup.
	int selectedTab = 0;

	// GUI components

	private JPanel configTabPanel;
	private JPanel configPanel;		// Container panel for everything in the "NTC Config" tab.
	private JPanel monitorTabPanel;
	private JPanel monitorWrapperPanel;
	private JPanel monitorPanel;	// Container panel for everything in the "NTC Monitor" tab.

	final JComboBox<Integer> sensorSelector = new JComboBox<Integer>();
	final JTextField betaField = new JTextField(20);
	final JTextField referenceField = new JTextField(20);
	final JTextField timeConstantField = new JTextField(20);
	private final JTextField configTemperatureField = new JTextField(20);
	private final JTextField monitorTemperatureField = new JTextField(20);

	private XYData[] sensors;	// holds the data points from all sensors

	// monitoring and saving
	final JCheckBox autosaveBox = new JCheckBox("Autosave");
	/**
	 * Period in seconds, from 1 to 1000000, in steps of 1.
	 */
	private final SpinnerNumberModel periodModel = new SpinnerNumberModel(1,1,1000000,1);
	final JSpinner periodSpinner = new JSpinner(periodModel);
	private final JButton getButton = new JButton("get");
	private final JButton setButton = new JButton("set");
	private final JButton startButton = new JButton();
	private final JButton pauseButton = new JButton();
	private int saveCount = 1;
	private long[] lastStartTimes;

	/**
	 * The signal plotter that is used to display the current NTC temperature values.
	 */
	private final PlotWindow plotter = new PlotWindow();

	// flag arrays, useful if we start/stop more than one sensor

	boolean[] autosaveFlags;

	private JDialog dialog;

	private NtcDialog(){ }

	/**
	 * Initialize the NTC dialog. This sets up all the GUI components. Later calls
	 * have no effect.
	 *
	 * @param controller	The main controller class.
	 */
	public final void initialize(MainController controller){
		// The flag is static, so every call after the first is ignored, even one with a different
		// controller.
		if(!initialized){
			this.controller = controller;
			this.sensorCount = this.controller.getConnection().getHandler().getNtcSensorCount();
			this.ntcManager = MeasurementControl.getInstance();
			this.ntcManager.initialize(this.controller, this.controller.getConnection().getHandler());
			this.ntcManager.addListener(this);

			// All per-sensor arrays are indexed by sensor number minus one and sized from the
			// device's NTC count at initialization.
			lastStartTimes = new long[sensorCount];
			autosaveFlags = new boolean[sensorCount];
			for(int i = 0; i < sensorCount; i++){
				autosaveFlags[i] = false;
			}
			sensors = new XYData[sensorCount];
			for(int i = 0; i < sensorCount; i++){
				sensors[i] = new XYData("NTC" + (i + 1));
			}
			for(int i = 1; i <= sensorCount; i++){
				sensorSelector.addItem(i);
			}
			configTemperatureField.setEditable(false);
			monitorTemperatureField.setEditable(false);

			// setup plotter
			plotter.pack();
			plotter.setResizable(true);
			plotter.setLocationRelativeTo(null);
			plotter.getActivePlotter().setPreferredSize(new Dimension(800, 300));
			plotter.getActivePlotter().setCaption("Current Temperature");
			plotter.getActivePlotter().setXAxisLabel("t");
			plotter.getActivePlotter().setYAxisLabel("T[\u00b0C]");
			plotter.getActivePlotter().setGridVisible(true);
			for(int i = 0; i < sensorCount; i++){
				// Every sensor series is given to plot slot 0.
				plotter.updateSignal(0, sensors[i]);
			}

			// create button action listeners

			// automatically save logs to disk when autosave is enabled
			autosaveBox.addActionListener(new ActionListener(){
				@Override
				public final void actionPerformed(ActionEvent ae){
					if(autosaveBox.isSelected()){
						// The flag belongs to the currently selected sensor; the checkbox is
						// reloaded from these flags on every sensor switch.
						autosaveFlags[sensorIndex] = true;
					} else{
						autosaveFlags[sensorIndex] = false;
					}
				}
			});

			// change the currently selected NTC sensor and update the GUI accordingly
			sensorSelector.addActionListener(new ActionListener(){
				@Override
				public final void actionPerformed(ActionEvent ae){
					// A selected index of -1 means no selection, which is ignored.
					if(sensorSelector.getSelectedIndex() != -1){
						sensorNumber = (int)sensorSelector.getSelectedItem();
						sensorIndex = sensorSelector.getSelectedIndex();

						indexState = NtcDialog.IndexState.NTC_INDEX_CHANGED;
						updateState();
					}
				}
			});

			// get current beta, R0 and Tn values from the device and update the GUI accordingly
			getButton.addActionListener(new ActionListener(){
				@Override
				public final void actionPerformed(ActionEvent ae){
					ntcManager.sendCommandB(sensorNumber);
					ntcManager.sendCommandC(sensorNumber);
					ntcManager.sendCommandD(sensorNumber);
					ntcManager.sendCommandE(sensorNumber);
				}
			});

			// apply beta, R0 and Tn values
			setButton.addActionListener(new ActionListener(){
				@Override
				public final void actionPerformed(ActionEvent ae){
					// A text that is not a number throws NumberFormatException here, before any
					// value is sent to the device.
					double beta = Double.parseDouble(betaField.getText());
					double ref = Double.parseDouble(referenceField.getText());
					double tn = Double.parseDouble(timeConstantField.getText());
					ntcManager.sendValueA(beta, sensorNumber);
					ntcManager.sendValueB(ref, sensorNumber);
					ntcManager.sendValueC(tn, sensorNumber);
					// All three values are staged first and then applied together.
					ntcManager.saveSettings();
				}
			});

			// start/stop monitoring temperature values
			startButton.addActionListener(new ActionListener(){
				@Override
				public final void actionPerformed(ActionEvent ae){
					// Start and Stop share one button; a paused measurement is stopped, not
					// resumed, from here.
					if(ntcManager.isStopped(sensorNumber)){
						// The spinner is in seconds and the interval is passed in milliseconds,
						// for example 5 s becomes 5000.
						ntcManager.setInterval((int)periodSpinner.getValue() * 1000L, sensorNumber);
						ntcManager.startMonitor(sensorNumber);
					} else if(ntcManager.isRunning(sensorNumber) || ntcManager.isPaused(sensorNumber)){
						ntcManager.stopMonitor(sensorNumber);
					}
					updateState();
				}
			});

			// pause/resume monitoring temperature values
			pauseButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent ae) {
					if(ntcManager.isPaused(sensorNumber)){
						ntcManager.startMonitor(sensorNumber);
					} else if(ntcManager.isRunning(sensorNumber)){
						ntcManager.pauseMonitor(sensorNumber);
					}
					updateState();
				}
			});

			// Arrange the various GUI components on their containers.

            // Initialize the first tab.
			JPanel ntcPane = new JPanel(new GridBagLayout());	// the first tab, it allows to select the NTC index to use
			JPanel ntcPanel;
			ntcPanel = new JPanel(new GridBagLayout());
			ntcPanel.setBorder(BorderFactory.createTitledBorder("NTC Sensor"));
			MathDspUtils.addToGridBag(ntcPanel, new JLabel("Sensor"), 0, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(ntcPanel, sensorSelector, 1, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(ntcPane, ntcPanel, 0, 0);

			// Initialize the second tab.
			configTabPanel = new JPanel(new GridBagLayout());
			configPanel = new JPanel(new GridBagLayout());
			configPanel.setBorder(BorderFactory.createTitledBorder("Config NTC " + sensorNumber));
			MathDspUtils.addToGridBag(configPanel, new JLabel("Beta"), 0, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, betaField, 1, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, new JLabel("K"), 2, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, new JLabel("Ref"), 0, 1, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, referenceField, 1, 1, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, new JLabel("\u2126"), 2, 1, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, new JLabel("Tn"), 0, 2, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, timeConstantField, 1, 2, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, new JLabel("K"), 2, 2, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, new JLabel("Temperature"), 0, 3, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, configTemperatureField, 1, 3, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, new JLabel("\u00b0C"), 2, 3, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, getButton, 3, 0, 1, 2, 0.0, 0.0);
			MathDspUtils.addToGridBag(configPanel, setButton, 3, 2, 1, 2, 0.0, 0.0);
			MathDspUtils.addToGridBag(configTabPanel, configPanel, 0, 0);

			// Initialize the third tab.
			monitorTabPanel = new JPanel(new GridBagLayout());
			monitorPanel = new JPanel(new GridBagLayout());
			monitorWrapperPanel = new JPanel(new GridBagLayout());
			monitorPanel.setBorder(BorderFactory.createTitledBorder("Monitoring NTC " + sensorNumber));
			MathDspUtils.addToGridBag(monitorPanel, new JLabel("Temperature"), 0, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorPanel, monitorTemperatureField, 1, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorPanel, new JLabel("\u00b0C"), 2, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorPanel, startButton, 3, 0, 2, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorPanel, pauseButton, 3, 1, 2, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorPanel, autosaveBox, 7, 0, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorPanel, new JLabel("Period"), 0, 1, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorPanel, periodSpinner, 1, 1, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorPanel, new JLabel("s"), 2, 1, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(monitorWrapperPanel, monitorPanel, 0, 0);
			MathDspUtils.addToGridBag(monitorTabPanel, monitorWrapperPanel, 0, 0);

			// build the tab pane
			final JTabbedPane pane = new JTabbedPane();
			pane.addTab("NTC Sensor", ntcPane);
			pane.addTab("NTC Config", configTabPanel);
			pane.addTab("NTC Monitor", monitorTabPanel);
			// The tab is remembered in selectedTab when the window closes.
			pane.setSelectedIndex(selectedTab);	// Use the remembered index, which might have changed

			// Initialize the actual dialog window.
			dialog = new JDialog(this.controller.getMainWindow(), "Temperature");
			dialog.setIconImage(MathDspUtils.loadLogoImage());
			this.dialog.setContentPane(pane);
			this.dialog.pack();
			this.dialog.setResizable(false);

			// set up a window closing listener that remembers which tab was selected
			// when the window was closed
			this.dialog.addWindowListener(new WindowAdapter() {
				@Override
				public final void windowClosing(WindowEvent e) {
					selectedTab = pane.getSelectedIndex();	// get selected tab index and remember it
				}
			});

			// set up the elements of the GUI to reflect the current configuration of the device
			this.updateState();

			initialized = true;
		}
	}
	private static boolean initialized = false;

	/**
	 * Returns the instance of the NtcDialog.
	 *
	 * @return The NtcDialog instance.
	 */
	public static NtcDialog getInstance(){
		return instance;
	}

	/**
	 * Show the dialog and the temperature plotter.
	 */
	public final void show(){
		// Throws NullPointerException if initialize has not been called, because the dialog is
		// created there.
		dialog.setVisible(true);
		plotter.setVisible(true);
	}

	/**
	 * Set up the GUI to reflect the current configuration of the device.
	 */
	final void updateState(){
		// only need to perform these actions once after switching between sensors
		if(indexState == IndexState.NTC_INDEX_CHANGED){

			configPanel.setBorder(BorderFactory.createTitledBorder("Config NTC " + sensorNumber));
			monitorPanel.setBorder(BorderFactory.createTitledBorder("Monitoring NTC " + sensorNumber));

			// clear text fields
			betaField.setText("");
			referenceField.setText("");
			timeConstantField.setText("");
			configTemperatureField.setText("");
			monitorTemperatureField.setText("");

			// The period is stored in milliseconds and shown in seconds; integer division
			// truncates first, so 2500 ms shows as 2 s.
			periodSpinner.setValue(Math.round(ntcManager.getInterval(sensorNumber) / 1000L));

			// update autosave checkbox
			autosaveBox.setSelected(autosaveFlags[sensorIndex]);

			indexState = IndexState.NTC_INDEX_REMAINED;
		}

		// update GUI while sensor value reading is stopped
		if(ntcManager.isStopped(sensorNumber)){
			// A finished or failed run hands a copy of its samples to the controller and then
			// empties the live series, so the next run starts with an empty plot.
			if(ntcManager.isTargetRunning(sensorNumber) || ntcManager.isTargetPaused(sensorNumber)){
				controller.getMainWindow().getDeviceView().getData().addSignal(sensors[sensorIndex].copy());
				sensors[sensorIndex].clear();
				plotter.getActivePlotter().repaint();
			}

			configTemperatureField.setText("");
			betaField.setEnabled(true);
			referenceField.setEnabled(true);
			timeConstantField.setEnabled(true);
			monitorTemperatureField.setText("");
			periodSpinner.setEnabled(true);
			autosaveBox.setEnabled(true);

			getButton.setEnabled(true);
			setButton.setEnabled(true);
			startButton.setText("Start");
			pauseButton.setText("Pause");
			pauseButton.setEnabled(false);	// we can not pause, as the measurement is not running

			// Called last, after the finish or error check above has used the stopped state.
			ntcManager.setTargetStopped(sensorNumber);
		}
		// update GUI while sensor value reading is running
		if(ntcManager.isRunning(sensorNumber)){
			// The start time is taken only on the first update after starting, so a resume from
			// pause keeps the original time base.
			if(ntcManager.isTargetStopped(sensorNumber)){
				this.lastStartTimes[sensorIndex] = System.currentTimeMillis();
			}

			configTemperatureField.setText("");
			betaField.setEnabled(false);
			referenceField.setEnabled(false);
			timeConstantField.setEnabled(false);

			periodSpinner.setEnabled(false);
			autosaveBox.setEnabled(false);
			getButton.setEnabled(false);
			setButton.setEnabled(false);
			startButton.setText("Stop");
			pauseButton.setText("Pause");
			pauseButton.setEnabled(true);

			// Marks the start as handled, so later updates do not reset the start time.
			ntcManager.setTargetRunning(sensorNumber);
		}
		// update GUI while sensor value reading is paused
		if(ntcManager.isPaused(sensorNumber)){
			periodSpinner.setEnabled(false);
			autosaveBox.setEnabled(false);
			betaField.setEnabled(true);
			referenceField.setEnabled(true);
			timeConstantField.setEnabled(true);
			getButton.setEnabled(true);
			setButton.setEnabled(true);
			startButton.setText("Stop");
			pauseButton.setText("Resume");
			pauseButton.setEnabled(true);

			ntcManager.setTargetPaused(sensorNumber);
		}
	}

	@Override
	public final void propertyChange(PropertyChangeEvent event) {
		String propertyName = event.getPropertyName();

		// update GUI components when settings where received from the device
		// ignore GUI components, that belong to other NTC sensors
		if(propertyName.equals("ntcBeta" + this.sensorNumber)){
			betaField.setText(String.valueOf(event.getNewValue()));
		}
		if(propertyName.equals("ntcRef" + this.sensorNumber)){
			referenceField.setText(String.valueOf(event.getNewValue()));
		}
		if(propertyName.equals("ntcTn"+ this.sensorNumber)){
			timeConstantField.setText(String.valueOf(event.getNewValue()));
		}

		// update GUI components when temperature values are received from the device,
		// ignore GUI components, that belong to other NTC sensors
		if(propertyName.contains("ntcTemp")){
			// Everything after "ntcTemp" is parsed as the sensor number, so property names such
			// as "ntcTemp10" are read as sensor 10.
			int ntcIncomingSensor = Integer.valueOf(
					propertyName.substring(propertyName.indexOf("ntcTemp") + "ntcTemp".length()));
			int ntcIncomingIndex = ntcIncomingSensor - 1;

			if(ntcManager.isRunning(ntcIncomingSensor)){
				long currentTimeNtc = System.currentTimeMillis();
				// The x value is milliseconds since the last start recorded in updateState for
				// this sensor, so a sample arriving before any start is timed against 0.
				sensors[ntcIncomingIndex].addSample(
						(currentTimeNtc - lastStartTimes[ntcIncomingIndex]),
						(double)event.getNewValue());
				plotter.getActivePlotter().repaint();
				if(sensorIndex == ntcIncomingIndex){
					monitorTemperatureField.setText(String.valueOf(event.getNewValue()));
				}
				// autosave results to disk when 5 temperature values are available
				if(sensors[ntcIncomingIndex].getLength() >= 5 && autosaveFlags[ntcIncomingIndex]){
					// Files for one run go under a directory named from that run's start time,
					// with a "temp" subdirectory.
					String directory = Paths.get(
							MathDspUtils.formatFileTimestamp(lastStartTimes[ntcIncomingIndex]),
							"temp").normalize().toString();
					String name = sensors[ntcIncomingIndex].getName() + "_" + saveCount;
					// A renamed copy is saved so the live series keeps its "NTCn" name for the
					// plotter.
					Signal signal_save = sensors[ntcIncomingIndex].copy();
					signal_save.setName(name);
					controller.saveFile(controller.getSaveDirectories()[0],
							directory, controller.getMainWindow().getDeviceView().getData().setups()[0], null, new Signal[]{signal_save});
					sensors[ntcIncomingIndex].clear();
					saveCount++;
				}
			} else{
				if(sensorIndex == ntcIncomingIndex){
					this.configTemperatureField.setText(String.valueOf(event.getNewValue()));
				}
			}
		}
	}

}
