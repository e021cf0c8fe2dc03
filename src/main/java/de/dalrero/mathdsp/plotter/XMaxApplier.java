package de.dalrero.mathdsp.plotter;

/**
 * Applies the xMaxField of the settings dialog after its focus was lost.
 */
final class XMaxApplier implements Runnable {
	private final XMaxFocusListener listener;

	XMaxApplier(XMaxFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// x max goes through onLimitChanged, while the interval fields use applyFieldValue.
		listener.dialog.onLimitChanged(listener.dialog.xMaxField);
	}
}
