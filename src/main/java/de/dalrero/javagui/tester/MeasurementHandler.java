package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Group measurement of the ISX-3 tester ("Group Measurement" toggle, the tester's measureToggle).
 * The user picks the port (main port, the external port adapter or the internal mux of the
 * connected Isx3Device2) and, for a module with more than 32 channels, the channel range
 * (ChannelBoxUpdater). The measurement itself is the main panel's: its measure toggle is pressed
 * for the setups selected in the tree. Once it has ended, the newest spectrum under each setup of
 * the first two groups of the data tree is plotted into an impedance, a voltage and a current
 * window (FirstGroupPlotThread for group 0, then SecondGroupPlotThread for group 1, which shows the
 * windows and releases the measure toggle). Each group holds its setups in three equal blocks:
 * impedance, voltage, current.
 */
final class MeasurementHandler {
	/** The tester this handler belongs to; the plot threads read controller and measureToggle. */
	final MeasurementTester tester;
	private final JComboBox portBox;
	private final JComboBox channelBox = new JComboBox();

	MeasurementHandler(MeasurementTester tester) {
		this.tester = tester;
		Isx3Device2 device = (Isx3Device2) tester.controller.getConnection().getHandler();
		Vector<String> ports = new Vector<>();
		ports.add("MAIN PORT");
		// Both names are null when the device reports no such module.
		String extPortModule = device.getExtPortAdapterName();
		String intMuxModule = device.getInternalMuxName();
		if (extPortModule != null) {
			ports.add(extPortModule);
		}
		if (intMuxModule != null) {
			ports.add(intMuxModule);
		}
		portBox = new JComboBox(ports);
		portBox.addActionListener(new ChannelBoxUpdater(this, channelBox, portBox, extPortModule, intMuxModule));
		// Fills the channel box for the preselected main port (empty and disabled).
		portBox.setSelectedIndex(0);
		channelBox.setEnabled(false);
	}

	/**
	 * Asks for port and channel range.
	 *
	 * @return false if the dialog was cancelled
	 */
	boolean choosePort() {
		JPanel panel = new JPanel(new GridLayout(2, 2));
		panel.add(new JLabel("Port"));
		panel.add(new JLabel("Channels"));
		panel.add(portBox);
		panel.add(channelBox);
		return JOptionPane.showConfirmDialog(tester.controller.getMainWindow(), panel, "Group Measurement",
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/** The chosen port and, if one is offered, the channel range, e.g. "EXTMUX32 1-32 (...)". */
	String getSelection() {
		Object channels = channelBox.isEnabled() ? channelBox.getSelectedItem() : null;
		return portBox.getSelectedItem() + (channels != null ? " " + channels : "");
	}

	/**
	 * Starts the panel's measurement and, once it has ended, plots both groups. Releasing the
	 * measure toggle before the end stops the panel's measurement and plots nothing.
	 */
	void start() {
		new Thread(this::measureAndPlot, "GroupMeasurement").start();
	}

	private void measureAndPlot() {
		JToggleButton panelToggle = tester.controller.getMainWindow().getDeviceView().getToggleButton();
		if (!panelToggle.isSelected()) {
			panelToggle.doClick();
		}
		while (panelToggle.isSelected() && tester.measureToggle.isSelected()) {
			MathDspUtils.sleepMillis(100);
		}
		if (!tester.measureToggle.isSelected()) {
			if (panelToggle.isSelected()) {
				panelToggle.doClick();
			}
			return;
		}
		String selection = getSelection();
		PlotWindow impedanceWindow = new PlotWindow();
		PlotWindow voltageWindow = new PlotWindow();
		PlotWindow currentWindow = new PlotWindow();
		impedanceWindow.setTitle("Impedance " + selection);
		voltageWindow.setTitle("Voltage " + selection);
		currentWindow.setTitle("Current " + selection);
		Thread first = new FirstGroupPlotThread(this, "FirstGroupPlot", impedanceWindow, voltageWindow, currentWindow);
		first.start();
		try {
			first.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		new SecondGroupPlotThread(this, "SecondGroupPlot", impedanceWindow, voltageWindow, currentWindow).start();
	}
}
