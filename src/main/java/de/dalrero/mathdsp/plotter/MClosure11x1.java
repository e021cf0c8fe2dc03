package de.dalrero.mathdsp.plotter;

/**
 * Applies the yMinField of the settings dialog after its focus was lost.
 */
final class MClosure11x1 implements Runnable {
	private final MClosure11 listener;

	MClosure11x1(MClosure11 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.dialog.onLimitChanged(listener.dialog.yMinField);
	}
}
