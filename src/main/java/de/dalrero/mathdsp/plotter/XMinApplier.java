package de.dalrero.mathdsp.plotter;

/**
 * Applies the xMinField of the settings dialog after its focus was lost.
 */
final class XMinApplier implements Runnable {
	private final XMinFocusListener listener;

	XMinApplier(XMinFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// x min goes through onLimitChanged, while the interval fields use applyFieldValue.
		listener.dialog.onLimitChanged(listener.dialog.xMinField);
	}
}
