package de.dalrero.mathdsp.plotter;

/**
 * Applies the yMaxField of the settings dialog after its focus was lost.
 */
final class YMaxApplier implements Runnable {
	private final YMaxFocusListener listener;

	YMaxApplier(YMaxFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// y max goes through onLimitChanged, while the interval fields use applyFieldValue.
		listener.dialog.onLimitChanged(listener.dialog.yMaxField);
	}
}
