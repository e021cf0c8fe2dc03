package de.dalrero.mathdsp.plotter;

/**
 * Applies the xMaxField of the settings dialog after its focus was lost.
 */
final class MClosure2x1 implements Runnable {
	private final MClosure2 listener;

	MClosure2x1(MClosure2 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.dialog.onLimitChanged(listener.dialog.xMaxField);
	}
}
