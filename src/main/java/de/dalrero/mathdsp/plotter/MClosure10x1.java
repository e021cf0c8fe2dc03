package de.dalrero.mathdsp.plotter;

/**
 * Applies the xMinField of the settings dialog after its focus was lost.
 */
final class MClosure10x1 implements Runnable {
	private final MClosure10 listener;

	MClosure10x1(MClosure10 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.dialog.onLimitChanged(listener.dialog.xMinField);
	}
}
