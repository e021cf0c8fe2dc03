/*
 * Toggle button built from a label and initial selection state that paints exactly as a plain
 * JToggleButton does.
 */
package de.dalrero.javagui.gui;

import java.awt.Graphics;

import javax.swing.JToggleButton;

final class SelectToggleButton extends JToggleButton {

	public SelectToggleButton(String text, Boolean selected) {
		super(text, selected);
	}

	@Override
	public void paintComponent(Graphics g){
	       super.paintComponent(g);
	}
}
