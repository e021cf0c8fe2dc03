package de.dalrero.mathdsp.plotter;

/**
 * Applies the yMinField of the settings dialog after its focus was lost.
 */
final class YMinApplier implements Runnable {
	private final YMinFocusListener listener;

	YMinApplier(YMinFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// y min goes through onLimitChanged, while the interval fields use applyFieldValue.
		listener.dialog.onLimitChanged(listener.dialog.yMinField);
	}
}
