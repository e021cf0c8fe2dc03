package de.dalrero.mathdsp.plotter;

/**
 * Applies the yMinorIntervalField of the settings dialog after its focus was lost.
 */
final class MClosure9x1 implements Runnable {
	private final MClosure9 listener;

	MClosure9x1(MClosure9 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.dialog.applyFieldValue(listener.dialog.yMinorIntervalField);
	}
}
