/*
 * Plots the newest spectrum of every channel in the first setup of the device view's data tree
 * into three plot windows. It gathers the setup's channel nodes and takes each node's last child
 * as that channel's latest FrequencySpectrum. The channels are split by position into impedance,
 * voltage and current thirds, and each spectrum's frequencies and absolute values are added as a
 * named signal. The tree must therefore list the impedance channels first, then voltage, then
 * current, in equal counts.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.plotter.PlotWindow;

import javax.swing.tree.DefaultMutableTreeNode;

final class FirstGroupPlotThread extends Thread {
	private PlotWindow impedanceWindow;
	private PlotWindow voltageWindow;
	private PlotWindow currentWindow;
	private MeasurementHandler owner;

	FirstGroupPlotThread(MeasurementHandler owner, String name,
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
		// The root's first child is read as the setup; its child count sizes the node array and
		// bounds the loop below.
		DefaultMutableTreeNode[] specSetupNode =
				new DefaultMutableTreeNode[i =
				(dataTree =
						owner.tester.controller.getMainWindow().getDeviceView().getData()).rootNode.getChildAt(0)
						.getChildCount()];
		for (int a = 0; a < i; a++) {
			specSetupNode[a] =
					(DefaultMutableTreeNode) owner.tester.controller.getMainWindow().getDeviceView().getData().rootNode.getChildAt(0).getChildAt(a);
		}
		// Integer division: 7 channel nodes give specLength 2, so nodes 0-1 are impedance, 2-3
		// voltage, 4-5 current, and node 6 is never read; with fewer than 3 nodes nothing is
		// plotted.
		FrequencySpectrum[] impedanceFrequencySpectrum =
				new FrequencySpectrum[specLength = i / 3];
		FrequencySpectrum[] voltageFrequencySpectrum =
				new FrequencySpectrum[specLength];
		FrequencySpectrum[] currentFrequencySpectrum =
				new FrequencySpectrum[specLength];
		int tempCounter = 0;
		// tempCounter reaches specLength exactly at each third's boundary, so the reset starts
		// every group's array at index 0.
		for (int a = 0; a < i; a++) {
			if (tempCounter >= specLength) {
				tempCounter = 0;
			}
			if (a < specLength) {
				// The last child is the spectrum most recently added to this channel; its user
				// object must be a FrequencySpectrum or the cast throws.
				FrequencySpectrum impedanceFrequencySpectrumTemp =
						(FrequencySpectrum) ((DefaultMutableTreeNode)
								specSetupNode[a].getLastChild()).getUserObject();
				impedanceFrequencySpectrum[tempCounter++] =
						impedanceFrequencySpectrumTemp;
			} else if (a < specLength << 1) {
				FrequencySpectrum voltageFrequencySpectrumTemp =
						(FrequencySpectrum) ((DefaultMutableTreeNode)
								specSetupNode[a].getLastChild()).getUserObject();
				voltageFrequencySpectrum[tempCounter++] =
						voltageFrequencySpectrumTemp;
			} else if (a < specLength * 3) {
				FrequencySpectrum currentFrequencySpectrumTemp =
						(FrequencySpectrum) ((DefaultMutableTreeNode)
								specSetupNode[a].getLastChild()).getUserObject();
				currentFrequencySpectrum[tempCounter++] =
						currentFrequencySpectrumTemp;
			}
		}
		for (int a = 0; a < specLength; a++) {
			double[] frequencyTemp = impedanceFrequencySpectrum[a].getFrequencies();
			double[] absoluteTemp =
					impedanceFrequencySpectrum[a].getAbsoluteValues();
			// Every channel becomes one signal in slot 0 of the window, labelled with its display
			// name.
			impedanceWindow.addSignal(0, frequencyTemp, absoluteTemp,
					impedanceFrequencySpectrum[a].getDisplayName());
		}
		for (int a = 0; a < specLength; a++) {
			double[] frequencyTemp = voltageFrequencySpectrum[a].getFrequencies();
			double[] absoluteTemp =
					voltageFrequencySpectrum[a].getAbsoluteValues();
			voltageWindow.addSignal(0, frequencyTemp, absoluteTemp,
					voltageFrequencySpectrum[a].getDisplayName());
		}
		for (int a = 0; a < specLength; a++) {
			double[] frequencyTemp = currentFrequencySpectrum[a].getFrequencies();
			double[] absoluteTemp =
					currentFrequencySpectrum[a].getAbsoluteValues();
			currentWindow.addSignal(0, frequencyTemp, absoluteTemp,
					currentFrequencySpectrum[a].getDisplayName());
		}
	}
}
