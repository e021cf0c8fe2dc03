package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Flashes the label of a LabelFlashListener once: a yellow background for 500 ms, then the
 * label's previous background and opacity again.
 */
final class LabelFlashThread extends Thread {
	private final LabelFlashListener owner;

	LabelFlashThread(LabelFlashListener owner) {
		super("LabelFlash");
		this.owner = owner;
	}

	@Override
	public final void run() {
		final JLabel label = owner.label;
		final Color background = label.getBackground();
		final boolean opaque = label.isOpaque();
		SwingUtilities.invokeLater(() -> {
			// Opacity is forced on because a JLabel that is not opaque does not paint its
			// background.
			label.setOpaque(true);
			label.setBackground(Color.YELLOW);
		});
		// The sleep runs on this thread, so the event thread keeps painting during the flash.
		MathDspUtils.sleepMillis(500);
		SwingUtilities.invokeLater(() -> {
			label.setBackground(background);
			label.setOpaque(opaque);
		});
	}
}
