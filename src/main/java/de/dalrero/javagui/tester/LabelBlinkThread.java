package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Blinks the label of a LabelBlinkListener: its text turns red and back six times, 250 ms each,
 * and ends in the colour it had before.
 */
final class LabelBlinkThread extends Thread {
	private final LabelBlinkListener owner;

	LabelBlinkThread(LabelBlinkListener owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		final JLabel label = owner.label;
		// Captured once before blinking, so the closing invokeLater can restore it.
		final Color normal = label.getForeground();
		// Even steps are red and odd steps normal: 12 steps of 250 ms give six flashes in about 3
		// s.
		for (int i = 0; i < 12; i++) {
			final Color color = i % 2 == 0 ? Color.RED : normal;
			SwingUtilities.invokeLater(() -> label.setForeground(color));
			MathDspUtils.sleepMillis(250);
		}
		SwingUtilities.invokeLater(() -> label.setForeground(normal));
	}
}
