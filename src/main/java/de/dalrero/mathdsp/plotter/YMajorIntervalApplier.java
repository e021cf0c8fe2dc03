package de.dalrero.mathdsp.plotter;

/**
 * Applies the yMajorIntervalField of the settings dialog after its focus was lost.
 */
final class YMajorIntervalApplier implements Runnable {
	private final YMajorIntervalFocusListener listener;

	YMajorIntervalApplier(YMajorIntervalFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Goes through the listener's dialog, so the field is fetched only when this runs.
		listener.dialog.applyFieldValue(listener.dialog.yMajorIntervalField);
	}
}
