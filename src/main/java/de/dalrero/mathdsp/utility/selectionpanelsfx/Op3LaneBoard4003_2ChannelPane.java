package de.dalrero.mathdsp.utility.selectionpanelsfx;

import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

/**
 * Pane of a chip with two channels, top and bottom: one toggle button per channel over the chip
 * picture. The picture shows which of the two are selected (none, both, top, bottom).
 */
public class Op3LaneBoard4003_2ChannelPane extends AbstractChannelPane {

	private final ToggleButton topToggle = new ToggleButton();
	private final ToggleButton bottomToggle = new ToggleButton();
	private final ImageView imageView = new ImageView();
	private final Image notSelectedImage, bothSelectedImage, topSelectedImage, bottomSelectedImage;
	private Color topColor = null;
	private Color bottomColor = null;

	public Op3LaneBoard4003_2ChannelPane() {
		this(null, null, null, null);
	}

	public Op3LaneBoard4003_2ChannelPane(Image notSelected, Image bothSelected, Image topSelected, Image bottomSelected) {
		notSelectedImage = notSelected;
		bothSelectedImage = bothSelected;
		topSelectedImage = topSelected;
		bottomSelectedImage = bottomSelected;
		// Without pictures the two buttons stay opaque and show the channel colours themselves.
		if (notSelectedImage != null) {
			imageView.setImage(notSelectedImage);
			// The picture ignores the mouse, so clicks reach the transparent buttons, which still
			// take them at opacity 0.
			imageView.setMouseTransparent(true);
			getChildren().add(imageView);
			topToggle.setOpacity(0.0);
			bottomToggle.setOpacity(0.0);
		}
		for (ToggleButton t : new ToggleButton[] { topToggle, bottomToggle }) {
			t.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			setLeftAnchor(t, 0.0);
			setRightAnchor(t, 0.0);
			// Every selection change, by click or by copySelection, refreshes the picture and the
			// colours.
			t.selectedProperty().addListener((obs, oldVal, newVal) -> syncFromButton(t));
		}
		setTopAnchor(topToggle, 0.0);
		setBottomAnchor(bottomToggle, 0.0);
		// Added after the picture, so the buttons lie above it.
		getChildren().addAll(topToggle, bottomToggle);
		// The top/bottom split follows every change of the pane's height.
		heightProperty().addListener((obs, oldVal, newVal) -> layoutToggles(newVal.doubleValue()));
		refreshButtons();
	}

	/** @return the height of the top channel as factor of the total height */
	protected double getTopRatio() {
		return 0.5;
	}

	private void layoutToggles(double height) {
		// Example: with ratio 0.5 and height 80, each button gets 40; a subclass changes the split
		// by overriding getTopRatio.
		topToggle.setPrefHeight(height * getTopRatio());
		bottomToggle.setPrefHeight(height * (1.0 - getTopRatio()));
	}

	public final ToggleButton getBottomBigToggle() {
		return bottomToggle;
	}

	@Override
	public ToggleButton getTopBigToggle() {
		return topToggle;
	}

	@Override
	public void setPictureHeight(double value) {
		imageView.setFitHeight(value);
		layoutToggles(value);
	}

	@Override
	public void setPictureWidth(double value) {
		imageView.setFitWidth(value);
		topToggle.setPrefWidth(value);
		bottomToggle.setPrefWidth(value);
	}

	@Override
	public void copySelection(ToggleButton sourceButton) {
		// A source from another pane type counts as top, so its state lands on topToggle.
		boolean isBottom = sourceButton.getParent() instanceof Op3LaneBoard4003_2ChannelPane
				&& ((Op3LaneBoard4003_2ChannelPane) sourceButton.getParent()).getBottomBigToggle() == sourceButton;
		ToggleButton target = isBottom ? bottomToggle : topToggle;
		target.setSelected(sourceButton.isSelected());
		// setSelected fires the listener only on a change; this call also refreshes when the state
		// was already equal.
		refreshButtons();
	}

	@Override
	public void syncFromButton(ToggleButton button) {
		refreshButtons();
	}

	/** Shows the picture and colours of the current selection of both channels. */
	@Override
	public void refreshButtons() {
		boolean top = topToggle.isSelected(), bottom = bottomToggle.isSelected();
		if (notSelectedImage != null) {
			// A missing picture for the current state falls back to the not-selected picture.
			Image image = top && bottom ? bothSelectedImage : top ? topSelectedImage : bottom ? bottomSelectedImage : notSelectedImage;
			imageView.setImage(image != null ? image : notSelectedImage);
		}
		topToggle.setBackground(new Background(new BackgroundFill(top && topColor != null ? topColor : defaultColor, null, null)));
		bottomToggle.setBackground(new Background(new BackgroundFill(bottom && bottomColor != null ? bottomColor : defaultColor, null, null)));
	}

	@Override
	public Color getChannelColor(ToggleButton button) {
		// Any button but the bottom one, a foreign one included, maps to the top colour.
		return button == bottomToggle ? bottomColor : topColor;
	}

	@Override
	public void setChannelColor(ToggleButton button, Color color) {
		if (button == bottomToggle) {
			bottomColor = color;
		} else {
			topColor = color;
		}
		refreshButtons();
	}

	@Override
	public void updateMouseState(boolean value, boolean isSelected) {
		updateHoverState(value, true, true, isSelected);
	}

	/**
	 * Highlights the given channels while the mouse is over a row or column button.
	 *
	 * @param mouseEntered true: highlight, false: back to normal
	 * @param top highlight the top channel
	 * @param bottom highlight the bottom channel
	 * @param selected the action would select (true) or deselect (false)
	 */
	public final void updateHoverState(boolean mouseEntered, boolean top, boolean bottom, boolean selected) {
		// Example: hovering a button that would select gives 0.6, deselect 0.8; leaving restores
		// 1.0.
		double opacity = mouseEntered ? (selected ? 0.6 : 0.8) : 1.0;
		imageView.setOpacity(mouseEntered && (top || bottom) ? opacity : 1.0);
		// With pictures the buttons must stay fully transparent, so only the picture shows the
		// highlight.
		if (notSelectedImage == null) {
			topToggle.setOpacity(top ? opacity : 1.0);
			bottomToggle.setOpacity(bottom ? opacity : 1.0);
		}
	}

	/**
	 * Marks the channels that a click on the hovered button would change: "+" for select, "-" for
	 * deselect; cleared when the mouse leaves.
	 */
	public final void updateButtonText(boolean mouseEntered, boolean top, boolean bottom, boolean selected) {
		String mark = mouseEntered ? (selected ? "+" : "-") : "";
		topToggle.setText(top ? mark : "");
		bottomToggle.setText(bottom ? mark : "");
	}
}
