/*
 * Builds a three-tab dialog for per-sensor NTC settings and monitoring, plus a separate plot
 * window of sensor temperatures. The static block creates every sensor's widgets once, in static
 * arrays indexed 0 to sensorCount - 1, and each new dialog hands them to the NtcManager singleton,
 * so all instances share them. The panels show only the widgets of the sensor chosen in
 * sensorCombo, and refreshView swaps them in. Button handlers forward reads, writes and start/stop
 * requests for the current 1-based sensorIndex to the manager, then refresh the view.
 */
package de.dalrero.javagui.gui;

import static de.dalrero.mathdsp.hardware.PcM1909Device.sensorCount;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
import de.dalrero.javagui.streamer.NtcManager;
import de.dalrero.mathdsp.mathdsp.datatypes.XYData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class TemperatureConfigDialog {

	private MainController controller;
	private NtcManager manager;
	/**
	 * The 1-based number of the sensor currently shown; arrays are read at sensorIndex - 1.
	 * refreshView treats it as the old sensor until its last line.
	 */
	private int sensorIndex = 1;

	private JPanel numberPanel = new JPanel(new GridBagLayout()),
			sensorPanel = new JPanel(new GridBagLayout()),
			configPanel = new JPanel(new GridBagLayout()),
			ntcPanel = new JPanel(new GridBagLayout()),
			monitorTabPanel = new JPanel(new GridBagLayout()),
			monitoringPanel = new JPanel(new GridBagLayout());

	/**
	 * One entry per sensor, sized by sensorCount from PcM1909Device and shared by all instances of
	 * this dialog.
	 */
	static final JTextField[] betaFields;
	static final JTextField[] refFields;
	static final JTextField[] tnFields;
	private static JTextField[] tempFields;
	private static JTextField[] monitorTempFields;
	private static XYData[] sensors;
	private static JCheckBox[] autosaveBoxes;
	private static SpinnerNumberModel periodModel;
	static final JSpinner[] periodSpinners;
	private static Plotter chartPanel;
	private JButton getButton, setButton, startButton, startAllButton;
	private static JComboBox<Integer> sensorCombo;
	private static PlotWindow plotFrame;

	static {
		// Runs once when the class is loaded, so field contents and plotted data persist when the
		// dialog is opened again.
		betaFields = new JTextField[sensorCount];
		refFields = new JTextField[sensorCount];
		tnFields = new JTextField[sensorCount];
		tempFields = new JTextField[sensorCount];
		monitorTempFields = new JTextField[sensorCount];
		sensors = new XYData[sensorCount];
		autosaveBoxes = new JCheckBox[sensorCount];
		// Starts at 1, with a range of 1 to 10000 in steps of 1.
		periodModel = new SpinnerNumberModel(1, 1, 10000, 1);
		periodSpinners = new JSpinner[sensorCount];
		chartPanel = new Plotter();
		sensorCombo = new JComboBox<>();
		plotFrame = new PlotWindow();

		for (int i = 0; i < sensorCount; i++) {
			betaFields[i] = new JTextField(20);
			refFields[i] = new JTextField(20);
			tnFields[i] = new JTextField(20);
			tempFields[i] = new JTextField(20);
			tempFields[i].setEditable(false);
			monitorTempFields[i] = new JTextField(20);
			monitorTempFields[i].setEditable(false);
			// Sensor data is named NTC1, NTC2 and so on, and every series is added to the single
			// chartPanel.
			sensors[i] = new XYData("NTC" + (i + 1));
			chartPanel.addSignal(sensors[i]);
			chartPanel.setPreferredSize(new Dimension(500, 300));
			chartPanel.setCaption("Current Temperature NTC");
			chartPanel.setXAxisLabel("t");
			chartPanel.setYAxisLabel("T[°C]");
			chartPanel.setXAxisTime(true);
			autosaveBoxes[i] = new JCheckBox("Autosave");
			periodSpinners[i] = new JSpinner(periodModel);
			// Items are the numbers 1 to sensorCount, which refreshView reads as the 1-based
			// sensor number.
			sensorCombo.addItem(i + 1);

			plotFrame = new PlotWindow(chartPanel);
			plotFrame.pack();
			plotFrame.setResizable(true);
		}
	}

	public TemperatureConfigDialog(MainController mainController) {
		this.controller = mainController;

		// initialize runs every time a dialog is built, using the connection's handler at that
		// moment.
		manager = NtcManager.getInstance();
		manager.initialize(controller, controller.getConnection().getHandler());

		// Passes the shared static arrays and chart, so the manager and every dialog refer to the
		// same widgets.
		manager.setViewFields(betaFields, refFields, tnFields, tempFields, monitorTempFields,
				sensors, autosaveBoxes, periodSpinners, chartPanel);

		// Gives the anonymous listeners access to this instance's manager and sensorIndex.
		final TemperatureConfigDialog self = this;

		startButton = new JButton("start");
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!self.manager.isActive(self.sensorIndex)) {
					// The spinner value is multiplied by 10 before it is passed on, so a period of
					// 5 gives a timeInterval of 50.
					int timeInterval = 10 * (Integer) periodSpinners[self.sensorIndex - 1].getValue();

					startMonitoring(true, timeInterval);
				} else
					startMonitoring(false, 1);

				// Refreshing updates the button to "start" or "stop" according to the new state.
				refreshView();
			}
		});

		startAllButton = new JButton("start all");
		startAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// If any sensor is inactive, all sensors are started; they are stopped only when
				// all are already active.
				if (!self.manager.allActive())
					self.manager.startAll();
				else
					self.manager.stopAll();

				refreshView();
			}
		});

		getButton = new JButton("get");
		getButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the current sensor's values are requested, and nothing here writes the
				// fields directly.
				fetchBeta();
				fetchRef();
				fetchTn();
				fetchTemperature();
			}
		});

		setButton = new JButton("set");
		setButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// All three fields are parsed before any value is sent. Text that is not a number
				// throws NumberFormatException and sends none of the three.
				final double beta = Double.parseDouble(betaFields[self.sensorIndex - 1].getText());
				final double ref = Double.parseDouble(refFields[self.sensorIndex - 1].getText());
				final double tn = Double.parseDouble(tnFields[self.sensorIndex - 1].getText());

				setBeta(beta);
				setRef(ref);
				setTn(tn);
			}
		});

		// sensorCombo is static, so each dialog would otherwise add one more listener. Removing
		// earlier listeners first leaves only this instance reacting to selection changes.
		for (ActionListener previous : sensorCombo.getActionListeners())
			sensorCombo.removeActionListener(previous);
		sensorCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshView();
			}
		});

		sensorPanel.setBorder(BorderFactory.createTitledBorder("NTC Number"));
		MathDspUtils.addToGridBag(sensorPanel, new JLabel("Sensor"), 0, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(sensorPanel, sensorCombo, 1, 0, 1, 1, 0, 0);

		ntcPanel.setBorder(BorderFactory.createTitledBorder("NTC"));
		MathDspUtils.addToGridBag(ntcPanel, new JLabel("Beta"), 0, 0, 1, 1, 0, 0);
		// Sensor 1's fields are placed first, and refreshView later swaps in other sensors' fields
		// at the same grid cells.
		MathDspUtils.addToGridBag(ntcPanel, betaFields[sensorIndex - 1], 1, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, new JLabel("K"), 2, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, new JLabel("Ref"), 0, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, refFields[sensorIndex - 1], 1, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, new JLabel("\u2126"), 2, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, new JLabel("Tn"), 0, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, tnFields[sensorIndex - 1], 1, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, new JLabel("K"), 2, 2, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, new JLabel("Temperature"), 0, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, tempFields[sensorIndex - 1], 1, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, new JLabel("°C"), 2, 3, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, getButton, 3, 0, 1, 2, 0, 0);
		MathDspUtils.addToGridBag(ntcPanel, setButton, 3, 2, 1, 2, 0, 0);

		monitoringPanel.setBorder(BorderFactory.createTitledBorder("Monitoring"));
		MathDspUtils.addToGridBag(monitoringPanel, new JLabel("Temperature"), 0, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(monitoringPanel, monitorTempFields[sensorIndex - 1], 1, 0, 1, 1,
				0, 0);
		MathDspUtils.addToGridBag(monitoringPanel, new JLabel("°C"), 2, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(monitoringPanel, startButton, 3, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(monitoringPanel, startAllButton, 3, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(monitoringPanel, new JLabel("Period"), 0, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(monitoringPanel, periodSpinners[sensorIndex - 1], 1, 1, 1, 1, 0,
				0);
		MathDspUtils.addToGridBag(monitoringPanel, new JLabel("s"), 2, 1, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(monitoringPanel, autosaveBoxes[sensorIndex - 1], 4, 0, 1, 1, 0, 0);

		MathDspUtils.addToGridBag(numberPanel, sensorPanel, 0, 0);
		MathDspUtils.addToGridBag(configPanel, ntcPanel, 0, 0);
		MathDspUtils.addToGridBag(configPanel, ntcPanel, 0, 1);
		MathDspUtils.addToGridBag(monitorTabPanel, monitoringPanel, 0, 0);

		JTabbedPane ntcTabbedPane = new JTabbedPane();
		ntcTabbedPane.addTab("NTC Number", numberPanel);
		ntcTabbedPane.addTab("NTC Config", configPanel);
		ntcTabbedPane.addTab("NTC Monitor", monitorTabPanel);

		JDialog dialog = new JDialog(controller.getMainWindow(), "Temp Config");
		dialog.setIconImage(MathDspUtils.loadLogoImage());
		dialog.setContentPane(ntcTabbedPane);
		dialog.setVisible(true);
		dialog.pack();
		dialog.setResizable(false);

		plotFrame.setVisible(true);
		plotFrame.setLocationRelativeTo(null);

		// The combo still shows its first item, 1, which matches sensorIndex. This first refresh
		// therefore swaps each widget with itself and sets the button texts.
		refreshView();
	}

	private void refreshView() {
		// Unboxes the selected Integer, a 1-based sensor number.
		int sensorNew = (int) sensorCombo.getSelectedItem();

		// replace fields when switching sensor
		ntcPanel.remove(betaFields[sensorIndex - 1]);
		// Each removal uses the old sensorIndex and each addition uses the same cell, so every
		// cell holds one sensor's widget after the swap.
		MathDspUtils.addToGridBag(ntcPanel, betaFields[sensorNew - 1], 1, 0, 1, 1, 0, 0);
		ntcPanel.remove(refFields[sensorIndex - 1]);
		MathDspUtils.addToGridBag(ntcPanel, refFields[sensorNew - 1], 1, 1, 1, 1, 0, 0);
		ntcPanel.remove(tnFields[sensorIndex - 1]);
		MathDspUtils.addToGridBag(ntcPanel, tnFields[sensorNew - 1], 1, 2, 1, 1, 0, 0);
		ntcPanel.remove(tempFields[sensorIndex - 1]);
		MathDspUtils.addToGridBag(ntcPanel, tempFields[sensorNew - 1], 1, 3, 1, 1, 0, 0);
		// Revalidation is needed after changing a panel's children so the layout is recomputed
		// before repainting.
		ntcPanel.revalidate();
		ntcPanel.repaint();

		monitoringPanel.remove(monitorTempFields[sensorIndex - 1]);
		MathDspUtils.addToGridBag(monitoringPanel, monitorTempFields[sensorNew - 1], 1, 0, 1, 1, 0,
				0);
		monitoringPanel.remove(periodSpinners[sensorIndex - 1]);
		MathDspUtils.addToGridBag(monitoringPanel, periodSpinners[sensorNew - 1], 1, 1, 1, 1, 0, 0);
		monitoringPanel.remove(autosaveBoxes[sensorIndex - 1]);
		MathDspUtils.addToGridBag(monitoringPanel, autosaveBoxes[sensorNew - 1], 4, 0, 1, 1, 0, 0);
		monitoringPanel.revalidate();
		monitoringPanel.repaint();

		// show "start" or "stop" depending on the monitoring state and enable the relevant
		// elements
		if (manager.isActive(sensorNew)) {
			// The button text follows the state of the newly selected sensor.
			startButton.setText("stop");
			autosaveBoxes[sensorIndex - 1].setEnabled(false);
			periodSpinners[sensorIndex - 1].setEnabled(false);
		} else {
			startButton.setText("start");
			autosaveBoxes[sensorIndex - 1].setEnabled(true);
			periodSpinners[sensorIndex - 1].setEnabled(true);
		}

		// These loops set every sensor's autosave box and spinner, so they decide the enabled
		// state left after this method returns.
		if (manager.allActive()) {
			startAllButton.setText("stop all");
			for (int i = 0; i < sensorCount; i++) {
				autosaveBoxes[i].setEnabled(false);
				periodSpinners[i].setEnabled(false);
			}
		} else {
			startAllButton.setText("start all");
			for (int i = 0; i < sensorCount; i++) {
				autosaveBoxes[i].setEnabled(true);
				periodSpinners[i].setEnabled(true);
			}
		}

		// Updated last so that the removals above still target the widgets that were on screen.
		sensorIndex = sensorNew;
	}

	private void fetchBeta() {
		// Passes the 1-based sensorIndex, not the array index.
		manager.requestValue1(sensorIndex);
	}

	private void fetchRef() {
		manager.requestValue2(sensorIndex);
	}

	private void fetchTn() {
		manager.requestValue3(sensorIndex);
	}

	private void fetchTemperature() {
		manager.requestValue4(sensorIndex);
	}

	private void startMonitoring(boolean enable, int timeInterval) {
		// When enable is false, the interval is still passed as given; the start button passes 1
		// in that case.
		manager.setSensorActive(sensorIndex, timeInterval, enable);
	}

	private void setBeta(double value) {
		// Sends the value for the current sensor; the set handler calls this before setRef and
		// setTn.
		manager.setValue1(sensorIndex, value);
	}

	private void setRef(double value) {
		manager.setValue2(sensorIndex, value);
	}

	private void setTn(double value) {
		manager.setValue3(sensorIndex, value);
	}
}
