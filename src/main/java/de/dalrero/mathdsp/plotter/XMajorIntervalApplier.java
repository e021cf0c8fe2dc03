package de.dalrero.mathdsp.plotter;

/**
 * Applies the xMajorIntervalField of the settings dialog after its focus was lost.
 */
final class XMajorIntervalApplier implements Runnable {
	private final XMajorIntervalFocusListener listener;

	XMajorIntervalApplier(XMajorIntervalFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Goes through the listener's dialog, so the field is fetched only when this runs.
		listener.dialog.applyFieldValue(listener.dialog.xMajorIntervalField);
	}
}
