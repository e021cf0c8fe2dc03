package de.dalrero.mathdsp.plotter;

/**
 * Applies the xMinorIntervalField of the settings dialog after its focus was lost.
 */
final class MClosure8x1 implements Runnable {
	private final MClosure8 listener;

	MClosure8x1(MClosure8 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.dialog.applyFieldValue(listener.dialog.xMinorIntervalField);
	}
}
