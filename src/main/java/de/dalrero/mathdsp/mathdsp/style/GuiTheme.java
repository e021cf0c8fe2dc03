/*
 * Holds the colours and fonts of a theme and builds Swing buttons from them. Every colour starts
 * as gray and both fonts as plain 12-point SansSerif until a setter replaces them. createButton
 * reads the theme when called, so most later setter calls change only buttons built afterwards;
 * the pressed colour is the exception, since each button's listener reads that field on every
 * change.
 */
package de.dalrero.mathdsp.mathdsp.style;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;

import de.dalrero.mathdsp.gui.dialog.KeyboardDialog;

/**
 * Colours and fonts of a themed (touch screen) GUI, and the themed components made from them.
 */
public class GuiTheme {
	private Color primaryColor = Color.GRAY;
	private Color secondaryColor = Color.GRAY;
	private Color tertiaryColor = Color.GRAY;
	private Color darkColor = Color.GRAY;
	private Color lightColor = Color.GRAY;
	private Color buttonColor = Color.GRAY;
	private Color buttonPressedColor = Color.GRAY;
	private Color buttonTextColor = Color.GRAY;
	/**
	 * The graph colours are only stored and returned here; nothing in this class applies them.
	 */
	private Color graphBackgroundColor = Color.GRAY;
	private Color graphGridColor = Color.GRAY;
	private Color graphLineColor = Color.GRAY;
	private Color graphHighlightColor = Color.GRAY;
	private Color graphMarkerColor = Color.GRAY;
	private Color graphTextColor = Color.GRAY;
	/**
	 * Only the text font goes into buttons built here; the title font is only held and handed out.
	 */
	private Font titleFont = new Font("SansSerif", Font.PLAIN, 12);
	private Font textFont = new Font("SansSerif", Font.PLAIN, 12);

	/**
	 * @param style 0: button colour, 1: secondary colour, 2: tertiary colour as background
	 * @return a button in the theme's colours and text font; it shows the pressed colour while
	 *         pressed
	 */
	public final JButton createButton(String text, int style) {
		final JButton button = new JButton(text);
		// Any style other than 1 or 2, including negative values, falls back to the button colour;
		// the choice is fixed in this local, so a later setSecondaryColor or setButtonColor does
		// not recolour this button.
		final Color background = style == 1 ? secondaryColor : style == 2 ? tertiaryColor : buttonColor;
		button.setBackground(background);
		button.setForeground(buttonTextColor);
		button.setFont(textFont);
		button.setFocusPainted(false);
		// The model fires a change on press, release, arm and rollover; each time the background
		// is reset from isPressed, so releasing restores the style colour, while
		// buttonPressedColor is read from the field at that moment.
		button.getModel().addChangeListener(e -> button.setBackground(button.getModel().isPressed() ? buttonPressedColor : background));
		return button;
	}

	/**
	 * @return a new on-screen keyboard
	 */
	public final KeyboardDialog createKeyboard() {
		// Each call returns a fresh dialog; nothing of the theme is passed to it.
		return new KeyboardDialog();
	}

	public final Color getPrimaryColor() {
		return primaryColor;
	}

	public final void setPrimaryColor(Color color) {
		this.primaryColor = color;
	}

	public final Color getSecondaryColor() {
		return secondaryColor;
	}

	public final void setSecondaryColor(Color color) {
		this.secondaryColor = color;
	}

	public final Color getTertiaryColor() {
		return tertiaryColor;
	}

	public final void setTertiaryColor(Color color) {
		this.tertiaryColor = color;
	}

	public final Color getDarkColor() {
		return darkColor;
	}

	public final void setDarkColor(Color color) {
		this.darkColor = color;
	}

	public final Color getLightColor() {
		return lightColor;
	}

	public final void setLightColor(Color color) {
		this.lightColor = color;
	}

	public final Color getButtonColor() {
		return buttonColor;
	}

	public final void setButtonColor(Color color) {
		this.buttonColor = color;
	}

	public final Color getButtonPressedColor() {
		return buttonPressedColor;
	}

	/**
	 * Takes effect on existing buttons too, at their next press.
	 */
	public final void setButtonPressedColor(Color color) {
		this.buttonPressedColor = color;
	}

	public final Color getButtonTextColor() {
		return buttonTextColor;
	}

	public final void setButtonTextColor(Color color) {
		this.buttonTextColor = color;
	}

	public final Color getGraphBackgroundColor() {
		return graphBackgroundColor;
	}

	public final void setGraphBackgroundColor(Color color) {
		this.graphBackgroundColor = color;
	}

	public final Color getGraphGridColor() {
		return graphGridColor;
	}

	public final void setGraphGridColor(Color color) {
		this.graphGridColor = color;
	}

	public final Color getGraphLineColor() {
		return graphLineColor;
	}

	public final void setGraphLineColor(Color color) {
		this.graphLineColor = color;
	}

	public final Color getGraphHighlightColor() {
		return graphHighlightColor;
	}

	public final void setGraphHighlightColor(Color color) {
		this.graphHighlightColor = color;
	}

	public final Color getGraphMarkerColor() {
		return graphMarkerColor;
	}

	public final void setGraphMarkerColor(Color color) {
		this.graphMarkerColor = color;
	}

	public final Color getGraphTextColor() {
		return graphTextColor;
	}

	public final void setGraphTextColor(Color color) {
		this.graphTextColor = color;
	}

	public final Font getTitleFont() {
		return titleFont;
	}

	public final void setTitleFont(Font font) {
		this.titleFont = font;
	}

	public final Font getTextFont() {
		return textFont;
	}

	/**
	 * Buttons already built keep the font they were given.
	 */
	public final void setTextFont(Font font) {
		this.textFont = font;
	}
}
