/*
 * Does the same collect-and-plot pass over the second setup under the tree root. It gathers that
 * setup's channel nodes and splits them by position into impedance, voltage and current thirds.
 * Each node's last child is read as the channel's latest FrequencySpectrum, and its frequencies
 * and absolute values are added as a named signal. Unlike the first-group thread, each window is
 * repainted and shown once it is filled, and the owner's measure toggle is cleared at the end.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.plotter.PlotWindow;

import javax.swing.tree.DefaultMutableTreeNode;

final class SecondGroupPlotThread extends Thread {
	private PlotWindow impedanceWindow;
	private PlotWindow voltageWindow;
	private PlotWindow currentWindow;
	private MeasurementHandler owner;

	SecondGroupPlotThread(MeasurementHandler owner, String name,
			PlotWindow impedanceWindow, PlotWindow voltageWindow,
			PlotWindow currentWindow) {
		super(name);
		this.owner = owner;
		this.impedanceWindow = impedanceWindow;
		this.voltageWindow = voltageWindow;
		this.currentWindow = currentWindow;
	}

	@Override
	public final void run() {
		DataTree dataTree;
		int i;
		int specLength;
		// Root child index 1 is read as the setup, so the tree must already hold at least two
		// setups.
		DefaultMutableTreeNode[] specSetupNodes =
				new DefaultMutableTreeNode[i =
				(dataTree =
						owner.tester.controller.getMainWindow().getDeviceView().getData()).rootNode.getChildAt(1)
						.getChildCount()];
		for (int a = 0; a < i; a++) {
			specSetupNodes[a] =
					(DefaultMutableTreeNode) owner.tester.controller.getMainWindow().getDeviceView().getData().rootNode.getChildAt(1).getChildAt(a);
		}
		// With 9 channel nodes specLength is 3: nodes 0-2 are impedance, 3-5 voltage and 6-8
		// current; any nodes beyond three times specLength are skipped.
		FrequencySpectrum[] impedanceFS = new FrequencySpectrum[specLength = i / 3];
		FrequencySpectrum[] voltageFS = new FrequencySpectrum[specLength];
		FrequencySpectrum[] currentFS = new FrequencySpectrum[specLength];
		int tempCounter = 0;
		FrequencySpectrum impedanceFCT;
		FrequencySpectrum voltageFCT;
		FrequencySpectrum currentFCT;
		for (int a = 0; a < i; a++) {
			// Resetting when the counter hits specLength starts each group's array at index 0.
			if (tempCounter >= specLength) {
				tempCounter = 0;
			}
			if (a < specLength) {
				impedanceFCT = (FrequencySpectrum) ((DefaultMutableTreeNode)
						specSetupNodes[a].getLastChild()).getUserObject();
				impedanceFS[tempCounter++] = impedanceFCT;
			} else if (a < specLength << 1) {
				voltageFCT = (FrequencySpectrum) ((DefaultMutableTreeNode)
						specSetupNodes[a].getLastChild()).getUserObject();
				voltageFS[tempCounter++] = voltageFCT;
			} else if (a < specLength * 3) {
				currentFCT = (FrequencySpectrum) ((DefaultMutableTreeNode)
						specSetupNodes[a].getLastChild()).getUserObject();
				currentFS[tempCounter++] = currentFCT;
			}
		}
		for (int a = 0; a < specLength; a++) {
			double[] frequencyTemp = impedanceFS[a].getFrequencies();
			double[] absoluteTemp = impedanceFS[a].getAbsoluteValues();
			impedanceWindow.addSignal(0, frequencyTemp, absoluteTemp,
					impedanceFS[a].getDisplayName());
		}
		// The window is repainted and shown only after all its signals are added, so it appears
		// fully populated.
		impedanceWindow.repaint();
		impedanceWindow.setVisible(true);
		for (int a = 0; a < specLength; a++) {
			double[] frequencyTemp = voltageFS[a].getFrequencies();
			double[] absoluteTemp = voltageFS[a].getAbsoluteValues();
			voltageWindow.addSignal(0, frequencyTemp, absoluteTemp,
					voltageFS[a].getDisplayName());
		}
		voltageWindow.repaint();
		voltageWindow.setVisible(true);
		for (int a = 0; a < specLength; a++) {
			double[] frequencyTemp = currentFS[a].getFrequencies();
			double[] absoluteTemp = currentFS[a].getAbsoluteValues();
			currentWindow.addSignal(0, frequencyTemp, absoluteTemp,
					currentFS[a].getDisplayName());
		}
		currentWindow.repaint();
		currentWindow.setVisible(true);
		// The measure toggle is deselected only after all three windows are filled.
		owner.tester.measureToggle.setSelected(false);
	}
}
