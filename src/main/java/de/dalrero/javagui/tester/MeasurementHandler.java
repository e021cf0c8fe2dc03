package de.dalrero.javagui.tester;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Group measurement of the ISX-3 tester ("Group Measurement" toggle, the tester's measureToggle).
 * The user picks the port (main port, the external port adapter or the internal mux of the
 * connected Isx3Device2) and, for a module with more than 32 channels, the channel range
 * (ChannelBoxUpdater). The groups are the first two setups of the data tree: on each channel of the
 * choice the handler measures a group's sweep once in the standard mode (impedance) and once in
 * dual mode (voltage and current), and files the spectra under the group's setup in the three
 * blocks FirstGroupPlotThread (group 0) and SecondGroupPlotThread (group 1, which shows the windows
 * and releases the measure toggle) plot into an impedance, a voltage and a current window:
 * "Z <channel>" for each channel, then "U <channel>", then "I <channel>". While the plot threads
 * read, what else stands under the two setups is set aside; then it is put back.
 */
final class MeasurementHandler {
	/** The tester this handler belongs to; the plot threads read controller and measureToggle. */
	final MeasurementTester tester;
	private final JComboBox portBox;
	/**
	 * ChannelBoxUpdater fills and enables this box whenever the port changes.
	 */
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
		// The listener is registered before the selection below so that this selection already
		// fires it.
		portBox.addActionListener(new ChannelBoxUpdater(this, channelBox, portBox, extPortModule, intMuxModule));
		// Fills the channel box for the preselected main port (empty and disabled).
		portBox.setSelectedIndex(0);
		// While the box is disabled, getSelection and channels ignore it.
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
		// The same boxes go into each new dialog, so the last choice is preselected next time.
		return JOptionPane.showConfirmDialog(tester.controller.getMainWindow(), panel, "Group Measurement",
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/** The chosen port and, if one is offered, the channel range, e.g. "EXTMUX32 1-32 (...)". */
	String getSelection() {
		Object channels = channelBox.isEnabled() ? channelBox.getSelectedItem() : null;
		// With the main port this is just "MAIN PORT".
		return portBox.getSelectedItem() + (channels != null ? " " + channels : "");
	}

	/**
	 * Measures both groups and plots them. Releasing the measure toggle stops the measurement and
	 * plots nothing.
	 */
	void start() {
		// This runs off the event thread because measuring polls and sleeps; tree changes are
		// handed back to the event thread.
		new Thread(this::measureAndPlot, "GroupMeasurement").start();
	}

	private void measureAndPlot() {
		DataTree tree = tester.controller.getMainWindow().getDeviceView().getData();
		// The child count is checked first so that setup does not ask for a child that is not
		// there.
		if (tree.rootNode.getChildCount() < 2 || !(setup(tree, 0) instanceof MeasurementSetup2) || !(setup(tree, 1) instanceof MeasurementSetup2)) {
			JOptionPane.showMessageDialog(tester.controller.getMainWindow(), "Group Measurement measures the first two setups of the data tree.");
			tester.measureToggle.setSelected(false);
			return;
		}
		String port = portBox.getSelectedItem().toString();
		int[] channels = channels(port);
		String[] kinds = {"Z", "U", "I"};
		// Indexed [group][0 Z, 1 U, 2 I][position in channels].
		FrequencySpectrum[][][] blocks = new FrequencySpectrum[2][3][channels.length];
		for (int group = 0; group < 2; group++) {
			MeasurementSetup2 setup = (MeasurementSetup2) setup(tree, group);
			for (int mode = 1; mode <= 2; mode++) {
				tester.send(mode == 1 ? tester.device.getStandardModeCommand() : tester.device.getDualModeCommand());
				for (int k = 0; k < channels.length; k++) {
					tester.send(tester.helper.setMeasurementConfigDefault(setup.getMeasureConfig(), CommandFactory.parseChannel(port),
							CommandFactory.getRangeCode(setup.getRange())));
					// Channel 0 means no mux channel, so no register command is sent.
					if (channels[k] > 0) {
						tester.send(CommandFactory.setRegisters2(channels[k], channels[k]));
					}
					// one sweep: its impedance, or its voltage and then its current
					FrequencySpectrum[] specs = tester.measure(setup, 1, tester.measureToggle);
					// In dual mode the current spectrum may still be pending; this waits for it
					// unless the toggle is released.
					while (specs != null && mode == 2 && tester.device.getPendingSpectraCount() == 0 && tester.measureToggle.isSelected()) {
						MathDspUtils.sleepMillis(10);
					}
					// On a stop the device is put back in standard mode and neither the tree nor
					// any window is touched.
					if (specs == null || !tester.measureToggle.isSelected()) {
						tester.send(tester.device.getStandardModeCommand());
						return;
					}
					blocks[group][mode - 1][k] = specs[0];
					if (mode == 2) {
						blocks[group][2][k] = tester.device.pollSpectra()[0];
						blocks[group][2][k].setName(specs[0].toString());
					}
				}
			}
			tester.send(tester.device.getStandardModeCommand());
		}
		// the plot threads read every child of both setups as this run's blocks: what earlier runs and
		// other jobs filed there is set aside until both have read
		List<List<TreeNode>> aside = new ArrayList<>();
		try {
			// invokeAndWait makes sure the tree holds only this run's blocks before either plot
			// thread starts.
			SwingUtilities.invokeAndWait(() -> {
				for (int group = 0; group < 2; group++) {
					DefaultMutableTreeNode setupNode = (DefaultMutableTreeNode) tree.rootNode.getChildAt(group);
					MeasurementSetup2 setup = (MeasurementSetup2) setupNode.getUserObject();
					aside.add(Collections.list(setupNode.children()));
					setupNode.removeAllChildren();
					((DefaultTreeModel) tree.getModel()).nodeStructureChanged(setupNode);
					for (int b = 0; b < kinds.length; b++) {
						for (int k = 0; k < channels.length; k++) {
							// For example "Z MAIN PORT", or "U " + port + " 5" for mux channel 5.
							String channel = kinds[b] + " " + port + (channels[k] > 0 ? " " + channels[k] : "");
							blocks[group][b][k].setChannelName(setup + " " + channel);
							tree.addSpectrumToSetupChannel(blocks[group][b][k], channel, setup);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String selection = getSelection();
		PlotWindow impedanceWindow = new PlotWindow();
		PlotWindow voltageWindow = new PlotWindow();
		PlotWindow currentWindow = new PlotWindow();
		impedanceWindow.setTitle("Impedance " + selection);
		voltageWindow.setTitle("Voltage " + selection);
		currentWindow.setTitle("Current " + selection);
		// the size PlotWindow.showWindow gives; the plot threads only make them visible
		for (PlotWindow window : new PlotWindow[] {impedanceWindow, voltageWindow, currentWindow}) {
			window.setPreferredSize(new Dimension(300, 300));
			window.pack();
		}
		// The second group's thread starts only after the first has finished.
		Thread first = new FirstGroupPlotThread(this, "FirstGroupPlot", impedanceWindow, voltageWindow, currentWindow);
		first.start();
		try {
			first.join();
			Thread second = new SecondGroupPlotThread(this, "SecondGroupPlot", impedanceWindow, voltageWindow, currentWindow);
			second.start();
			second.join();
		} catch (InterruptedException e) {
			// This keeps the interrupt flag set; the tree is still put back below.
			Thread.currentThread().interrupt();
		}
		// puts back what was set aside and files this run's spectra beside it, in channels of the same name
		SwingUtilities.invokeLater(() -> {
			for (int group = 0; group < 2; group++) {
				DefaultMutableTreeNode setupNode = (DefaultMutableTreeNode) tree.rootNode.getChildAt(group);
				// These are the channel nodes of this run; filing their spectra again by channel
				// name joins them to any set-aside channel of the same name.
				List<TreeNode> run = Collections.list(setupNode.children());
				setupNode.removeAllChildren();
				aside.get(group).forEach(node -> setupNode.add((MutableTreeNode) node));
				((DefaultTreeModel) tree.getModel()).nodeStructureChanged(setupNode);
				for (TreeNode channel : run) {
					for (TreeNode spectrum : Collections.list(channel.children())) {
						tree.addSpectrumToSetupChannel((FrequencySpectrum) ((DefaultMutableTreeNode) spectrum).getUserObject(), channel.toString(),
								(MeasurementSetup2) setupNode.getUserObject());
					}
				}
			}
		});
	}

	/**
	 * The index must be below the root's child count.
	 */
	private static Object setup(DataTree tree, int index) {
		return ((DefaultMutableTreeNode) tree.rootNode.getChildAt(index)).getUserObject();
	}

	/**
	 * The chosen channels: the range of the channel box, else each channel of the chosen mux; the
	 * main port has one, 0 (no mux channel).
	 */
	private int[] channels(String port) {
		Isx3Device2 device = tester.device;
		int first = 1;
		// last is 0 for the main port.
		int last = port.equals(device.getExtPortAdapterName()) ? device.getExtPortChannelCount()
				: port.equals(device.getInternalMuxName()) ? device.getInternalMuxChannelCount() : 0;
		if (channelBox.isEnabled()) {
			// "33-64 (Frontpanel connector: ...)"
			String[] range = channelBox.getSelectedItem().toString().split(" ")[0].split("-");
			first = Integer.parseInt(range[0]);
			last = Integer.parseInt(range[1]);
		}
		// The main port gets a single entry, 0.
		if (last == 0) {
			return new int[] {0};
		}
		int[] channels = new int[last - first + 1];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = first + i;
		}
		return channels;
	}
}
