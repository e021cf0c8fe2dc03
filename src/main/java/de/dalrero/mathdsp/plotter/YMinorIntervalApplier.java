package de.dalrero.mathdsp.plotter;

/**
 * Applies the yMinorIntervalField of the settings dialog after its focus was lost.
 */
final class YMinorIntervalApplier implements Runnable {
	private final YMinorIntervalFocusListener listener;

	YMinorIntervalApplier(YMinorIntervalFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Goes through the listener's dialog, so the field is fetched only when this runs.
		listener.dialog.applyFieldValue(listener.dialog.yMinorIntervalField);
	}
}
