/*
 * A single shared Swing dialog that writes and reads the device's eight IO lines and, on devices
 * with NTC sensors, configures and monitors two NTC channels. initialize binds the controller,
 * device and MeasurementControl; on its first call it also registers this object as a
 * property-change listener and builds the dialog, which showDialog then only makes visible. Button
 * handlers send commands through the controller's link or through MeasurementControl, while
 * readings come back as property events to propertyChange, which fills fields, appends plot
 * samples and autosaves full series. updateNtc1Controls and updateNtc2Controls map each channel's
 * monitor state (stopped, running, paused) onto the widgets and record it as the target state, so
 * a change they observe can trigger one-time work such as archiving a finished series.
 */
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.MeasurementControl;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.datatypes.XYData;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class IoConfigDialog
implements PropertyChangeListener {

	/**
	 * Created eagerly; getInstance always returns this one object, so every caller shares the same
	 * dialog, series and channel state.
	 */
	private static final IoConfigDialog	instance		= new IoConfigDialog();
	/**
	 * Also keeps this object from being registered with MeasurementControl more than once, since
	 * addListener sits inside the same guard as buildDialog.
	 */
	private static boolean					initialized		= false;

	/**
	 * The dialog is built only once for the whole application, because the flag is static; each
	 * call binds it to the device of the current connection (a reconnect makes a new one). Either
	 * overload must run before showDialog, since the dialog is created here.
	 */
	public final void initialize(final MainController controller) {
		this.controller = controller;
		// The connection's handler must be an Isx3Device2; any other type makes this cast throw
		// ClassCastException before measurementControl is bound.
		this.device = (Isx3Device2) controller.getConnection().getHandler();
		this.measurementControl = MeasurementControl.getInstance();
		// Runs on every call, unlike the build step below, so MeasurementControl always works with
		// the device just bound.
		measurementControl.initialize(controller, this.device);
		if (!initialized) {
			measurementControl.addListener(this);

			buildDialog();

			initialized = true;
		}
	}
	
	/**
	 * Same steps as the other overload, but takes the device directly instead of casting the
	 * connection's handler.
	 */
	public final void initialize(final MainController controller, final Isx3Device2 device) {
		this.controller = controller;
		this.device = device;
		this.measurementControl = MeasurementControl.getInstance();
		measurementControl.initialize(controller, device);
		if (!initialized) {
			measurementControl.addListener(this);

			buildDialog();

			initialized = true;
		}
	}

	/**
	 * These three fields are reassigned by every initialize call; the handlers built in
	 * buildDialog read the fields rather than captured copies, so after a reinitialize they use
	 * the new controller, device and control.
	 */
	private MainController			controller;
	private Isx3Device2						device;
	private MeasurementControl		measurementControl;
	/**
	 * Tab that was selected when the dialog was last closed; windowClosing records it and
	 * buildDialog applies it. Index 0, the IO tab, always exists.
	 */
	private int 							selectedTabIndex	= 0;

	private final JButton				setIoButton				= new JButton("set IO");
	private final JButton				getIoButton				= new JButton("get IO");

	private final JTextField			betaField1				= new JTextField(20);
	private final JTextField			refField1				= new JTextField(20);
	private final JTextField			tnField1					= new JTextField(20);
	private final JTextField			temperatureField1		= new JTextField(20);
	private final JTextField			monitorTemperatureField1	= new JTextField(20);
	/**
	 * Channel 1 temperature series: x is milliseconds since startTime1, y is the reading. The plot
	 * window draws this same object, so samples added in propertyChange show up after a repaint.
	 */
	private final XYData					ntc1Data				= new XYData("NTC1");
	private final JCheckBox				autosaveBox1			= new JCheckBox("Autosave");
	/**
	 * Period in seconds, from 1 to 1,000,000 in steps of 1, starting at 1; the start handler
	 * multiplies it by 1000 to get milliseconds.
	 */
	private final SpinnerNumberModel	periodModel1			= new SpinnerNumberModel(1, 1, 1000000, 1);
	private final JSpinner				periodSpinner1			= new JSpinner(periodModel1);
	private final JButton				getButton1				= new JButton("get");
	private final JButton				setButton1				= new JButton("set");
	private final JButton				startButton1			= new JButton();
	private final JButton				pauseButton1			= new JButton();
	/**
	 * Suffix for the next autosaved channel 1 file; it starts at 1 and is never reset, so
	 * numbering continues across runs.
	 */
	private int							fileCounter1			= 1;
	/**
	 * Wall-clock time in ms at which the current channel 1 run began; set only when the channel
	 * goes from stopped to running, not on resume.
	 */
	private long						startTime1;

	private final JTextField			betaField2				= new JTextField(20);
	private final JTextField			refField2				= new JTextField(20);
	private final JTextField			tnField2					= new JTextField(20);
	private final JTextField			temperatureField2		= new JTextField(20);
	private final JTextField			monitorTemperatureField2	= new JTextField(20);
	private final XYData					ntc2Data					= new XYData("NTC2");
	private final JCheckBox				autosaveBox2			= new JCheckBox("Autosave");
	private final SpinnerNumberModel	periodModel2			= new SpinnerNumberModel(1, 1, 1000000, 1);
	private final JSpinner				periodSpinner2			= new JSpinner(periodModel2);
	private final JButton				getButton2				= new JButton("get");
	private final JButton				setButton2				= new JButton("set");
	private final JButton				startButton2			= new JButton();
	private final JButton				pauseButton2			= new JButton();
	private int							fileCounter2			= 1;
	private long						startTime2;

	/**
	 * One plot window whose content pane is placed into the NTC Graphs tab; both channel series
	 * are drawn by its active plotter.
	 */
	private final PlotWindow			plotter					= new PlotWindow();

	private JDialog						dialog;

	/**
	 * Private so that getInstance is the only way to reach the dialog.
	 */
	private IoConfigDialog() {
	}

	public static IoConfigDialog getInstance() {
		return instance;
	}

	public final void showDialog() {
		// The dialog is modal, so this call blocks the caller until the dialog is hidden or
		// closed.
		dialog.setVisible(true);
	}

	private void buildDialog() {
		// Box k stands for bit k (value 1 << k) of the direction and state bytes; setIoButton
		// encodes the boxes and getIoButton decodes them in the same order.
		final JCheckBox[] ioConfigBox = new JCheckBox[8];
		final JCheckBox[] oConfigBox = new JCheckBox[8];

		final CommandFactory arm = new CommandFactory();
		for (int i = 0; i < 8; i++) {
			ioConfigBox[i] = new JCheckBox("IO" + (i + 1));
			ioConfigBox[i].setToolTipText("checked: output | not checked: Input");
			oConfigBox[i] = new JCheckBox("O" + (i + 1));
			oConfigBox[i].setToolTipText("checked: high | not checked: low");
		}

		// Read-only because these fields show values reported through propertyChange, not user
		// input.
		temperatureField1.setEditable(false);
		monitorTemperatureField1.setEditable(false);
		temperatureField2.setEditable(false);
		monitorTemperatureField2.setEditable(false);

		plotter.pack();
		plotter.setResizable(true);
		plotter.setLocationRelativeTo(null);
		// Both series go into plot area 0, so they share one chart; the window's graph list tells
		// them apart.
		plotter.updateSignal(0, ntc1Data);
		plotter.updateSignal(0, ntc2Data);
		// dialog.pack works from preferred sizes, so this sets the chart's size inside the NTC
		// Graphs tab.
		plotter.getActivePlotter().setPreferredSize(new Dimension(800, 300));
		plotter.getActivePlotter().setCaption("Current Temperature");
		plotter.getActivePlotter().setXAxisLabel("t");
		plotter.getActivePlotter().setYAxisLabel("T[°C]");

		// Set IO
		setIoButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				// Box i adds 1 << i: with IO1 and IO3 checked, ioConfig = 1 + 4 = 5. The bits
				// never overlap, so adding gives the same result as OR-ing; the loop bound from
				// oConfigBox also fits ioConfigBox, as both hold 8.
				int ioConfig = 0;
				int oConfig = 0;
				for (int i = 0; i < oConfigBox.length; i++) {
					if (ioConfigBox[i].isSelected()) {
						ioConfig = ioConfig + (1 << i);
					}
					if (oConfigBox[i].isSelected()) {
						oConfig = oConfig + (1 << i);
					}
				}

				// Direction is sent before state, as two separate commands through the
				// controller's current link.
				controller.getCommLink().sendCommand(CommandFactory.setDirection(ioConfig));
				controller.getCommLink().sendCommand(CommandFactory.setState(oConfig));
			}
		});

		// Get IO
		getIoButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				int direction;
				int state;
				int timeOut;

				// 256 marks "no answer received yet"
				device.ioConfigByte1 = 256;
				// The answer is expected to overwrite ioConfigByte1 from elsewhere while this
				// handler waits below.
				controller.getCommLink().sendCommand(CommandFactory.startStream());
				// At most 50 sleeps of 10 ms, about half a second. Action handlers run on the
				// Swing event thread, so the UI is frozen while this waits, up to about a second
				// for both reads.
				timeOut = 50;
				// The field is checked before the counter, so an answer ends the loop at once;
				// timeOut-- > 0 compares before decrementing, which allows exactly 50 sleeps at
				// most.
				while (device.ioConfigByte1 == 256 && timeOut-- > 0) {
					MathDspUtils.sleepMillis(10);
				}
				// A value still at 256 means no answer came within the wait; any other value is
				// decoded, and only its low eight bits are shown.
				if ((direction = device.ioConfigByte1) == 256) {
					JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not read IO-Configuration", "Error",
							JOptionPane.ERROR_MESSAGE);
				} else {
					// Bit k sets box k, undoing setIoButton's encoding: direction 0b00000101
					// checks IO1 and IO3 and clears the rest.
					ioConfigBox[7].setSelected((direction & 0b10000000) != 0);
					ioConfigBox[6].setSelected((direction & 0b01000000) != 0);
					ioConfigBox[5].setSelected((direction & 0b00100000) != 0);
					ioConfigBox[4].setSelected((direction & 0b00010000) != 0);
					ioConfigBox[3].setSelected((direction & 0b00001000) != 0);
					ioConfigBox[2].setSelected((direction & 0b00000100) != 0);
					ioConfigBox[1].setSelected((direction & 0b00000010) != 0);
					ioConfigBox[0].setSelected((direction & 0b00000001) != 0);
				}

				// The same sentinel-and-poll sequence for the output state; it runs even when the
				// direction read failed.
				device.ioConfigByte2 = 256;
				controller.getCommLink().sendCommand(CommandFactory.stopStream());
				timeOut = 50;
				while (device.ioConfigByte2 == 256 && timeOut-- > 0) {
					MathDspUtils.sleepMillis(10);
				}
				if ((state = device.ioConfigByte2) == 256) {
					JOptionPane.showMessageDialog(controller.getMainWindow(), "Could not read IO-State", "Error",
							JOptionPane.ERROR_MESSAGE);
				} else {
					oConfigBox[7].setSelected((state & 0b10000000) != 0);
					oConfigBox[6].setSelected((state & 0b01000000) != 0);
					oConfigBox[5].setSelected((state & 0b00100000) != 0);
					oConfigBox[4].setSelected((state & 0b00010000) != 0);
					oConfigBox[3].setSelected((state & 0b00001000) != 0);
					oConfigBox[2].setSelected((state & 0b00000100) != 0);
					oConfigBox[1].setSelected((state & 0b00000010) != 0);
					oConfigBox[0].setSelected((state & 0b00000001) != 0);
				}
			}
		});

		// get Config NTC1
		getButton1.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				// Only sends the requests; the Beta, Ref and Tn fields are filled later by
				// propertyChange when events with those names arrive.
				measurementControl.sendCommandB(1);
				measurementControl.sendCommandC(1);
				measurementControl.sendCommandD(1);
				measurementControl.sendCommandE(1);
			}
		});

		// set Config NTC1
		setButton1.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				// All three fields are parsed before anything is sent, so empty or non-numeric
				// text throws NumberFormatException and nothing reaches the device.
				double beta = Double.parseDouble(betaField1.getText());
				double ref = Double.parseDouble(refField1.getText());
				double tn = Double.parseDouble(tnField1.getText());

				measurementControl.sendValueA(beta, 1);
				measurementControl.sendValueB(ref, 1);
				measurementControl.sendValueC(tn, 1);
				// Settings are saved only after all three values have been sent.
				measurementControl.saveSettings();
			}
		});

		// get Config NTC2
		getButton2.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				measurementControl.sendCommandB(2);
				measurementControl.sendCommandC(2);
				measurementControl.sendCommandD(2);
				measurementControl.sendCommandE(2);
			}
		});

		// set Config NTC2
		setButton2.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				// Same parse-then-send order as channel 1, addressed with channel number 2.
				double beta = Double.parseDouble(betaField2.getText());
				double ref = Double.parseDouble(refField2.getText());
				double tn = Double.parseDouble(tnField2.getText());

				measurementControl.sendValueA(beta, 2);
				measurementControl.sendValueB(ref, 2);
				measurementControl.sendValueC(tn, 2);
				measurementControl.saveSettings();
			}
		});

		// Start Button NTC1
		startButton1.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				// Start works as a toggle: a stopped channel starts with the current period, and a
				// running or paused one is stopped.
				if (measurementControl.isStopped(1)) {
					// Seconds to milliseconds as a long: a period of 5 gives 5000. The spinner
					// holds an Integer, which the cast unboxes.
					measurementControl.setInterval(((int) periodSpinner1.getValue()) * 1000L, 1);
					measurementControl.startMonitor(1);
				} else if (measurementControl.isRunning(1) || measurementControl.isPaused(1)) {
					measurementControl.stopMonitor(1);
				}
				// The widgets are refreshed after every click so they match the new state and the
				// target state is updated.
				updateNtc1Controls();
			}
		});

		// Pause Button NTC1
		pauseButton1.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				// Resume calls startMonitor without setting the interval again; a stopped channel
				// is ignored here, and its pause button is disabled then.
				if (measurementControl.isPaused(1)) {
					measurementControl.startMonitor(1);
				} else if (measurementControl.isRunning(1)) {
					measurementControl.pauseMonitor(1);
				}
				updateNtc1Controls();
			}
		});

		// Start Button NTC2
		startButton2.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				// Same toggle as channel 1, using periodSpinner2 and channel 2.
				if (measurementControl.isStopped(2)) {
					measurementControl.setInterval(((int) periodSpinner2.getValue()) * 1000L, 2);
					measurementControl.startMonitor(2);
				} else if (measurementControl.isRunning(2) || measurementControl.isPaused(2)) {
					measurementControl.stopMonitor(2);
				}
				updateNtc2Controls();
			}
		});

		// Pause Button NTC2
		pauseButton2.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(final ActionEvent e) {
				if (measurementControl.isPaused(2)) {
					measurementControl.startMonitor(2);
				} else if (measurementControl.isRunning(2)) {
					measurementControl.pauseMonitor(2);
				}
				updateNtc2Controls();
			}
		});

		// getIoButton gets the direction row's coordinates and setIoButton the state row's, yet
		// each handler reads or writes both bytes.
		final JPanel basicIoMainPanel = new JPanel(new GridBagLayout());
		final JPanel basicIoTopPanel = new JPanel(new GridBagLayout());
		final JPanel basicIoBottomPanel = new JPanel(new GridBagLayout());
		basicIoTopPanel.setBorder(BorderFactory.createTitledBorder("IO"));
		MathDspUtils.addToGridBag(basicIoTopPanel, new JLabel("IO Direction"), 0, 0);
		for (int i = 0; i < 8; i++) {
			MathDspUtils.addToGridBag(basicIoTopPanel, ioConfigBox[i], i + 1, 0);
		}
		MathDspUtils.addToGridBag(basicIoTopPanel, getIoButton, 9, 0);
		MathDspUtils.addToGridBag(basicIoTopPanel, new JLabel("IO State"), 0, 1);
		for (int i = 0; i < 8; i++) {
			MathDspUtils.addToGridBag(basicIoTopPanel, oConfigBox[i], i + 1, 1);
		}
		MathDspUtils.addToGridBag(basicIoTopPanel, setIoButton, 9, 1);
		basicIoBottomPanel.setPreferredSize(new Dimension(500, 300));
		MathDspUtils.addToGridBag(basicIoMainPanel, basicIoTopPanel, 0, 0);
		MathDspUtils.addToGridBag(basicIoMainPanel, basicIoBottomPanel, 0, 1);

		// NTC Config tab: the set button sends Beta, Ref and Tn, while Temperature is read-only
		// and filled by propertyChange whenever the channel is not running.
		final JPanel configMainPanel = new JPanel(new GridBagLayout());
		final JPanel configNTC1Panel = new JPanel(new GridBagLayout());
		final JPanel configNTC2Panel = new JPanel(new GridBagLayout());
		configNTC1Panel.setBorder(BorderFactory.createTitledBorder("Config NTC1"));
		MathDspUtils.addToGridBag(configNTC1Panel, new JLabel("Beta"), 0, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, betaField1, 1, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, new JLabel("K"), 2, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, new JLabel("Ref"), 0, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, refField1, 1, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, new JLabel("Ω"), 2, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, new JLabel("Tn"), 0, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, tnField1, 1, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, new JLabel("K"), 2, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, new JLabel("Temperature"), 0, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, temperatureField1, 1, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, new JLabel("°C"), 2, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, getButton1, 3, 0, 1, 2, 0, 0);
		MathDspUtils.addToGridBag(configNTC1Panel, setButton1, 3, 2, 1, 2, 0, 0);

		configNTC2Panel.setBorder(BorderFactory.createTitledBorder("Config NTC2"));
		MathDspUtils.addToGridBag(configNTC2Panel, new JLabel("Beta"), 0, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, betaField2, 1, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, new JLabel("K"), 2, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, new JLabel("Ref"), 0, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, refField2, 1, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, new JLabel("Ω"), 2, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, new JLabel("Tn"), 0, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, tnField2, 1, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, new JLabel("K"), 2, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, new JLabel("Temperature"), 0, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, temperatureField2, 1, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, new JLabel("°C"), 2, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, getButton2, 3, 0, 1, 2, 0, 0);
		MathDspUtils.addToGridBag(configNTC2Panel, setButton2, 3, 2, 1, 2, 0, 0);

		MathDspUtils.addToGridBag(configMainPanel, configNTC1Panel, 0, 0);
		MathDspUtils.addToGridBag(configMainPanel, configNTC2Panel, 0, 1);

		// NTC Monitor tab: updateNtc1Controls and updateNtc2Controls lock the period spinner and
		// autosave box while a channel is running or paused.
		final JPanel mainNTCPanel = new JPanel(new GridBagLayout());
		final JPanel ntc1 = new JPanel(new GridBagLayout());
		final JPanel ntc2 = new JPanel(new GridBagLayout());
		final JPanel ntcPanel1 = new JPanel(new GridBagLayout());
		final JPanel ntcPanel2 = new JPanel(new GridBagLayout());
		ntc1.setBorder(BorderFactory.createTitledBorder("Monitoring NTC1"));
		MathDspUtils.addToGridBag(ntc1, new JLabel("Temperature"), 0, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc1, monitorTemperatureField1, 1, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc1, new JLabel("°C"), 2, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc1, startButton1, 3, 0, 2, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc1, pauseButton1, 3, 1, 2, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc1, autosaveBox1, 7, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc1, new JLabel("Period"), 0, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc1, periodSpinner1, 1, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc1, new JLabel("s"), 2, 1, 1, 1, 0, 0);

		ntc2.setBorder(BorderFactory.createTitledBorder("Monitoring NTC2"));
		MathDspUtils.addToGridBag(ntc2, new JLabel("Temperature"), 0, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc2, monitorTemperatureField2, 1, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc2, new JLabel("°C"), 2, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc2, startButton2, 3, 0, 2, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc2, pauseButton2, 3, 1, 2, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc2, autosaveBox2, 7, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc2, new JLabel("Period"), 0, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc2, periodSpinner2, 1, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntc2, new JLabel("s"), 2, 1, 1, 1, 0, 0);

		MathDspUtils.addToGridBag(ntcPanel1, ntc1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel1, ntc2, 0, 1);
		MathDspUtils.addToGridBag(mainNTCPanel, ntcPanel1, 0, 0);

		// The tabs are chosen once, from the device bound at first build; a later device with a
		// different hasNtc result does not change them.
		final JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("IO Config", basicIoMainPanel);
		if (device.hasNtc()) {
			tabs.addTab("NTC Config", configMainPanel);
			tabs.addTab("NTC Monitor", mainNTCPanel);
			// Adding the plot window's content pane here moves it out of that window, because a
			// Swing component has only one parent.
			tabs.addTab("NTC Graphs", plotter.getContentPane());
		}
		tabs.setSelectedIndex(selectedTabIndex);

		// Modal and owned by the main window of the controller present at the first build.
		dialog = new JDialog(controller.getMainWindow(), "IO Config", true);
		dialog.setIconImage(MathDspUtils.loadLogoImage());
		dialog.setContentPane(tabs);
		dialog.pack();
		dialog.setResizable(false);
		dialog.addWindowListener(new WindowAdapter() {

			@Override
			public final void windowClosing(final WindowEvent e) {
				// Running channels are paused through doClick, so the same handler and control
				// refresh run as for a real click; a paused channel's readings then go to the
				// Config tab field instead of the series.
				if (device.hasNtc() && measurementControl.isRunning(2)) {
					pauseButton2.doClick();
				}
				if (device.hasNtc() && measurementControl.isRunning(1)) {
					pauseButton1.doClick();
				}
				selectedTabIndex = tabs.getSelectedIndex();
			}
		});

		// the NTC controls follow the sensors, which only a device with NTCs has
		if (device.hasNtc()) {
			updateNtc1Controls();
			updateNtc2Controls();
		}

	}

	/**
	 * Sets all GUI-Elements for NTC-Config-1 into a defined state
	 */
	private void updateNtc1Controls() {
		// The three checks are independent ifs run in the order stopped, running, paused; each
		// ends by recording that state as the target, so the next call can tell what changed.
		if (measurementControl.isStopped(1)) {
			// A run has just ended: the series is copied into the main window's device view data,
			// then cleared and the plot redrawn so the next run starts empty. A second stop skips
			// this because the target is already stopped.
			if (measurementControl.isTargetRunning(1) || measurementControl.isTargetPaused(1)) {
				controller.getMainWindow().getDeviceView().getData().addSignal(ntc1Data.copy());
				ntc1Data.clear();
				plotter.getActivePlotter().repaint();
			}
			// Stopped: every configuration control is usable again, and Pause is disabled since
			// there is nothing to pause.
			temperatureField1.setText("");
			betaField1.setEnabled(true);
			refField1.setEnabled(true);
			tnField1.setEnabled(true);
			monitorTemperatureField1.setText("");
			periodSpinner1.setEnabled(true);
			autosaveBox1.setEnabled(true);
			getButton1.setEnabled(true);
			setButton1.setEnabled(true);
			startButton1.setText("Start");
			pauseButton1.setText("Pause");
			pauseButton1.setEnabled(false);
			measurementControl.setTargetStopped(1);
		}

		if (measurementControl.isRunning(1)) {
			// Only a fresh start resets the clock; coming back from paused keeps it, so x values
			// include the paused time. Start at 1000 ms and a reading at 4000 ms gives x = 3000.
			if (measurementControl.isTargetStopped(1)) {
				startTime1 = System.currentTimeMillis();
			}
			temperatureField1.setText("");
			betaField1.setEnabled(false);
			refField1.setEnabled(false);
			tnField1.setEnabled(false);
			periodSpinner1.setEnabled(false);
			autosaveBox1.setEnabled(false);
			getButton1.setEnabled(false);
			setButton1.setEnabled(false);
			startButton1.setText("Stop");
			pauseButton1.setText("Pause");
			pauseButton1.setEnabled(true);
			measurementControl.setTargetRunning(1);
		}

		if (measurementControl.isPaused(1)) {
			// Paused: Beta, Ref and Tn can be read and written, but the period and autosave
			// setting stay locked until the run is stopped.
			periodSpinner1.setEnabled(false);
			autosaveBox1.setEnabled(false);
			betaField1.setEnabled(true);
			refField1.setEnabled(true);
			tnField1.setEnabled(true);
			getButton1.setEnabled(true);
			setButton1.setEnabled(true);
			startButton1.setText("Stop");
			pauseButton1.setText("Resume");
			pauseButton1.setEnabled(true);
			measurementControl.setTargetPaused(1);
		}
	}

	/**
	 * Sets all GUI-Elements for NTC-Config-2 into a defined state
	 */
	private void updateNtc2Controls() {
		// Mirrors updateNtc1Controls for channel 2 with its own series, start time and widgets.
		if (measurementControl.isStopped(2)) {
			if (measurementControl.isTargetRunning(2) || measurementControl.isTargetPaused(2)) {
				controller.getMainWindow().getDeviceView().getData().addSignal(ntc2Data.copy());
				ntc2Data.clear();
				plotter.getActivePlotter().repaint();
			}
			temperatureField2.setText("");
			betaField2.setEnabled(true);
			refField2.setEnabled(true);
			tnField2.setEnabled(true);
			monitorTemperatureField2.setText("");
			periodSpinner2.setEnabled(true);
			autosaveBox2.setEnabled(true);
			getButton2.setEnabled(true);
			setButton2.setEnabled(true);
			startButton2.setText("Start");
			pauseButton2.setText("Pause");
			pauseButton2.setEnabled(false);
			measurementControl.setTargetStopped(2);
		}

		if (measurementControl.isRunning(2)) {
			if (measurementControl.isTargetStopped(2)) {
				startTime2 = System.currentTimeMillis();
			}
			temperatureField2.setText("");
			betaField2.setEnabled(false);
			refField2.setEnabled(false);
			tnField2.setEnabled(false);
			periodSpinner2.setEnabled(false);
			autosaveBox2.setEnabled(false);
			getButton2.setEnabled(false);
			setButton2.setEnabled(false);
			startButton2.setText("Stop");
			pauseButton2.setText("Pause");
			pauseButton2.setEnabled(true);
			measurementControl.setTargetRunning(2);
		}

		if (measurementControl.isPaused(2)) {
			periodSpinner2.setEnabled(false);
			autosaveBox2.setEnabled(false);
			betaField2.setEnabled(true);
			refField2.setEnabled(true);
			tnField2.setEnabled(true);
			getButton2.setEnabled(true);
			setButton2.setEnabled(true);
			startButton2.setText("Stop");
			pauseButton2.setText("Resume");
			pauseButton2.setEnabled(true);
			measurementControl.setTargetPaused(2);
		}
	}

	@Override
	public final void propertyChange(final PropertyChangeEvent event) {
		// Events are matched by name, each name by its own if; names not listed here are ignored.
		final String propertyName = event.getPropertyName();

		if (propertyName.equals("ntcBeta1")) {
			// String.valueOf prints the new value as it is, so a null value shows the text null.
			betaField1.setText(String.valueOf(event.getNewValue()));
		}

		if (propertyName.equals("ntcRef1")) {
			refField1.setText(String.valueOf(event.getNewValue()));
		}

		if (propertyName.equals("ntcTn1")) {
			tnField1.setText(String.valueOf(event.getNewValue()));
		}

		if (propertyName.equals("ntcTemp1")) {
			// While running, a reading goes to the monitor field and the plot series; when stopped
			// or paused it goes to the Config tab field instead.
			if (measurementControl.isRunning(1)) {
				monitorTemperatureField1.setText(String.valueOf(event.getNewValue()));
				final long currentTimeNtc1 = System.currentTimeMillis();
				// The new value must be a Double for this cast. x is elapsed ms: startTime1 = 1000
				// and a current time of 3500 give x = 2500.
				ntc1Data.addSample(currentTimeNtc1 - startTime1, (double) event.getNewValue());
				plotter.getActivePlotter().repaint();

				// Checked on every sample: with autosave on, a series reaching 10000 samples is
				// saved and cleared; with autosave off, the series keeps growing.
				if (ntc1Data.getLength() >= 10000) {
					if (autosaveBox1.isSelected()) {
						// Files go under a folder named from the run's start time plus temp,
						// inside the first save directory, so all chunks of one run share a
						// folder.
						final String path = Paths.get(MathDspUtils.formatFileTimestamp(startTime1), "temp").normalize().toString();
						final String baseName = ntc1Data.getName();
						final String fileName = baseName + "_" + String.valueOf(fileCounter1);
						// The series is renamed only for the save, giving NTC1_1, NTC1_2 and so
						// on, and gets its base name back before it is cleared.
						ntc1Data.setName(fileName);
						final XYData[] dataArray = { ntc1Data };
						controller.saveFile(controller.getSaveDirectories()[0], path, null, null, dataArray);
						ntc1Data.setName(baseName);
						ntc1Data.clear();
						fileCounter1++;
					}
				}
			} else {
				temperatureField1.setText(String.valueOf(event.getNewValue()));
			}
		}

		if (propertyName.equals("ntcBeta2")) {
			betaField2.setText(String.valueOf(event.getNewValue()));
		}

		if (propertyName.equals("ntcRef2")) {
			refField2.setText(String.valueOf(event.getNewValue()));
		}

		if (propertyName.equals("ntcTn2")) {
			tnField2.setText(String.valueOf(event.getNewValue()));
		}

		if (propertyName.equals("ntcTemp2")) {
			// Same handling as channel 1, using startTime2, fileCounter2 and ntc2Data.
			if (measurementControl.isRunning(2)) {
				monitorTemperatureField2.setText(String.valueOf(event.getNewValue()));
				final long currentTimeNtc2 = System.currentTimeMillis();
				ntc2Data.addSample(currentTimeNtc2 - startTime2, (double) event.getNewValue());
				plotter.getActivePlotter().repaint();

				if (ntc2Data.getLength() >= 10000) {
					if (autosaveBox2.isSelected()) {
						final String path = Paths.get(MathDspUtils.formatFileTimestamp(startTime2), "temp").normalize().toString();
						final String baseName = ntc2Data.getName();
						final String fileName = baseName + "_" + String.valueOf(fileCounter2);
						ntc2Data.setName(fileName);
						final XYData[] dataArray = { ntc2Data };
						controller.saveFile(controller.getSaveDirectories()[0], path, null, null, dataArray);
						ntc2Data.setName(baseName);
						ntc2Data.clear();
						fileCounter2++;
					}
				}
			} else {
				temperatureField2.setText(String.valueOf(event.getNewValue()));
			}
		}

	}

}
