package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.testerSW;

import java.io.InputStream;

import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

/**
 * Pane of one channel of a contact board: a toggle button over the picture of the channel. With
 * pictures, the selected and the deselected picture alternate; without, the button shows the
 * channel colour.
 */
public class Op3LaneBoard6405_ChannelPane extends AbstractChannelPane {

	protected final ToggleButton button = new ToggleButton();
	private final ImageView imageView = new ImageView();
	private final Image deselectedImage;
	private final Image selectedImage;
	private Color channelColor = null;

	public Op3LaneBoard6405_ChannelPane() {
		this(null, null);
	}

	/**
	 * @param deselectedImagePath picture of the deselected channel (resource below de/dalrero/mathdsp)
	 * @param selectedImagePath picture of the selected channel
	 */
	public Op3LaneBoard6405_ChannelPane(String deselectedImagePath, String selectedImagePath) {
		deselectedImage = loadImage(deselectedImagePath);
		selectedImage = loadImage(selectedImagePath);
		if (deselectedImage != null) {
			imageView.setImage(deselectedImage);
			// The picture is stretched to the fit width and height, whatever its own proportions.
			imageView.setPreserveRatio(false);
			imageView.setMouseTransparent(true);
			getChildren().add(imageView);
			// Transparent but still clickable; the mouse-transparent picture lets clicks through
			// to it.
			button.setOpacity(0.0);
		}
		button.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		setTopAnchor(button, 0.0);
		setBottomAnchor(button, 0.0);
		setLeftAnchor(button, 0.0);
		setRightAnchor(button, 0.0);
		getChildren().add(button);
		button.selectedProperty().addListener((obs, oldVal, newVal) -> syncFromButton(button));
		// Gives the button its first background before any selection change.
		syncFromButton(button);
	}

	private static Image loadImage(String path) {
		if (path == null) return null;
		// A path without a leading "/" resolves relative to the package of testerSW; a missing
		// resource gives null, and the pane falls back to the plain button.
		InputStream in = testerSW.class.getResourceAsStream(path);
		return in == null ? null : new Image(in);
	}

	@Override
	public void setPictureHeight(double value) {
		imageView.setFitHeight(value);
		button.setPrefHeight(value);
	}

	@Override
	public void setPictureWidth(double value) {
		imageView.setFitWidth(value);
		button.setPrefWidth(value);
	}

	@Override
	public void copySelection(ToggleButton sourceButton) {
		button.setSelected(sourceButton.isSelected());
		syncFromButton(button);
	}

	@Override
	public void syncFromButton(ToggleButton toggle) {
		if (deselectedImage != null) {
			// Without a selected picture the deselected one is shown even while selected.
			imageView.setImage(toggle.isSelected() && selectedImage != null ? selectedImage : deselectedImage);
		}
		Color color = toggle.isSelected() && channelColor != null ? channelColor : defaultColor;
		button.setBackground(new Background(new BackgroundFill(color, null, null)));
	}

	@Override
	public void refreshButtons() {
		syncFromButton(button);
	}

	@Override
	public ToggleButton getTopBigToggle() {
		return button;
	}

	@Override
	public Color getChannelColor(ToggleButton toggle) {
		// One channel only, so the toggle argument is not used.
		return channelColor;
	}

	@Override
	public void setChannelColor(ToggleButton toggle, Color color) {
		channelColor = color;
		syncFromButton(button);
	}

	/** Highlights the pane while the mouse is over its row or column. */
	@Override
	public void updateMouseState(boolean value, boolean isSelected) {
		// Dims the whole pane, picture and button together.
		setOpacity(value ? (isSelected ? 0.6 : 0.8) : 1.0);
	}
}
