/*
 * Starts a new RawDataSamplingThread, given this listener, each time the toggle is switched on;
 * switching it off starts nothing.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

final class RawDataSamplingListener implements ActionListener {
	final JToggleButton button;

	RawDataSamplingListener(DeviceTester deviceTester, JToggleButton button) { this.button = button; }

	@Override
	public final void actionPerformed(ActionEvent evt) {
		if (!button.isSelected()) { return; }
		new RawDataSamplingThread(this, "RawDataSampling").start();
	}
}
