package de.dalrero.mathdsp.plotter;

/**
 * Applies the yMaxField of the settings dialog after its focus was lost.
 */
final class MClosure3x1 implements Runnable {
	private final MClosure3 listener;

	MClosure3x1(MClosure3 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.dialog.onLimitChanged(listener.dialog.yMaxField);
	}
}
