/*
 * Cleans up a plotter internal frame once it has closed by removing it from the main window's
 * desktop pane, disposing it and repainting the desktop; every other frame event is ignored. The
 * desktop is reached through the owning MeasurementThread's owner field.
 */
package de.dalrero.javagui.measurement;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

final class PlotterFrameCloseListener implements InternalFrameListener {
	private JInternalFrame frame;
	private MeasurementThread owner;

	PlotterFrameCloseListener(MeasurementThread owner, JInternalFrame frame) {
		this.owner = owner;
		this.frame = frame;
	}

	public final void internalFrameOpened(InternalFrameEvent event) {
	}

	public final void internalFrameIconified(InternalFrameEvent event) {
	}

	public final void internalFrameDeiconified(InternalFrameEvent event) {
	}

	public final void internalFrameActivated(InternalFrameEvent event) {
	}

	public final void internalFrameDeactivated(InternalFrameEvent event) {
	}

	public final void internalFrameClosing(InternalFrameEvent event) {
	}

	public final void internalFrameClosed(InternalFrameEvent event) {
		this.owner.owner.getMainWindow().getDesktop().remove(this.frame);
		this.frame.dispose();
		// Repainting redraws the desktop area the removed frame used to cover.
		this.owner.owner.getMainWindow().getDesktop().repaint();
	}
}
