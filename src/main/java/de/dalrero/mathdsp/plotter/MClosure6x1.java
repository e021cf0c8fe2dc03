package de.dalrero.mathdsp.plotter;

/**
 * Applies the xMajorIntervalField of the settings dialog after its focus was lost.
 */
final class MClosure6x1 implements Runnable {
	private final MClosure6 listener;

	MClosure6x1(MClosure6 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.dialog.applyFieldValue(listener.dialog.xMajorIntervalField);
	}
}
