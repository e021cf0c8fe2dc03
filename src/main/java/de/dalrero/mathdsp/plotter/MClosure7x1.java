package de.dalrero.mathdsp.plotter;

/**
 * Applies the yMajorIntervalField of the settings dialog after its focus was lost.
 */
final class MClosure7x1 implements Runnable {
	private final MClosure7 listener;

	MClosure7x1(MClosure7 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.dialog.applyFieldValue(listener.dialog.yMajorIntervalField);
	}
}
