package de.dalrero.mathdsp.plotter;

/**
 * Applies the xMinorIntervalField of the settings dialog after its focus was lost.
 */
final class XMinorIntervalApplier implements Runnable {
	private final XMinorIntervalFocusListener listener;

	XMinorIntervalApplier(XMinorIntervalFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Goes through the listener's dialog, so the field is fetched only when this runs.
		listener.dialog.applyFieldValue(listener.dialog.xMinorIntervalField);
	}
}
