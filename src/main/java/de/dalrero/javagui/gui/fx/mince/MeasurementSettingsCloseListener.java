/*
 * Listens for window events on a Swing frame and disposes that frame when the user asks to close
 * it; the later closed event is ignored.
 */
package de.dalrero.javagui.gui.fx.mince;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

final class MeasurementSettingsCloseListener extends WindowAdapter {
	private JFrame frame;
	
	MeasurementSettingsCloseListener(MinceMeasurementFrame owner, JFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void windowClosed(WindowEvent e) {
	}

	@Override
	public final void windowClosing(WindowEvent e) {
		this.frame.dispose();// WINDOW_CLOSING
	}
}
