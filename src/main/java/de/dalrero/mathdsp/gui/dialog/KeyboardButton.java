package de.dalrero.mathdsp.gui.dialog;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A key of the on-screen keyboard: filled with its base color, with its accent color while it is
 * pressed, and labelled in its label color.
 */
@SuppressWarnings("serial")
public class KeyboardButton extends JButton {

	private final Color baseColor;
	private final Color accentColor;

	public KeyboardButton(String label, Color baseColor, Color accentColor, Color labelColor) {
		super(label);
		this.baseColor = baseColor;
		this.accentColor = accentColor;
		setForeground(labelColor);
		// Turned off so the look and feel does not paint over the fill drawn in paintComponent.
		setContentAreaFilled(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getModel().isPressed() ? accentColor : baseColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The fill goes first; the label is drawn on top of it by the superclass.
		super.paintComponent(g);
	}
}
