/*
 * Draws a grey track circle, a progress arc inside a group that can turn, and the percentage
 * label, all stacked in one StackPane. update() runs once at construction and again on every
 * progress change. When the progress is unknown it shows a fixed quarter arc that the spinner
 * rotates; otherwise it stops the spinner and sizes the arc to the percentage. Ring width changes
 * only request a layout, and layoutChildren derives every radius and stroke width from that width.
 * dispose() stops the endless rotation.
 */
package de.dalrero.javagui.gui.fx;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

/**
 * Skin of {@link RingProgressIndicator}: a grey track ring, an arc for the progress and the percentage
 * in the middle. When the progress is unknown, a quarter arc turns around.
 */
public class RingProgressIndicatorSkin extends SkinBase<RingProgressIndicator> {

	private final Circle track = new Circle();
	private final Arc arc = new Arc();
	/** Transparent circle as large as the ring: keeps the arc group centred while it turns. */
	private final Circle arcBounds = new Circle();
	private final Group arcGroup = new Group(arcBounds, arc);
	private final Label percentLabel = new Label();
	private final StackPane container = new StackPane();
	private final RotateTransition spinner;

	public RingProgressIndicatorSkin(RingProgressIndicator indicator) {
		super(indicator);
		track.setFill(null);
		track.setStroke(Color.LIGHTGRAY);
		track.getStyleClass().add("ring");
		arc.setType(ArcType.OPEN);
		arc.setFill(null);
		arc.setStroke(Color.DODGERBLUE);
		arc.setStrokeLineCap(StrokeLineCap.BUTT);
		// With the start at 90 degrees the arc begins at the top, and the negative lengths set in
		// update() run it clockwise from there.
		arc.setStartAngle(90);
		arc.getStyleClass().add("progress");
		percentLabel.getStyleClass().add("percentage");
		arcBounds.setFill(Color.TRANSPARENT);
		arcBounds.setStroke(Color.TRANSPARENT);
		container.getChildren().addAll(track, arcGroup, percentLabel);
		getChildren().add(container);

		// One full turn of the arc group every 1200 ms, repeated forever at constant speed;
		// update() plays it only while the progress is unknown.
		spinner = new RotateTransition(Duration.millis(1200), arcGroup);
		spinner.setByAngle(360);
		spinner.setCycleCount(Animation.INDEFINITE);
		spinner.setInterpolator(Interpolator.LINEAR);

		indicator.progressProperty().addListener((obs, o, n) -> update());
		indicator.ringWidthProperty().addListener((obs, o, n) -> indicator.requestLayout());
		update();
	}

	private void update() {
		RingProgressIndicator indicator = getSkinnable();
		if (indicator.isIndeterminate()) {
			percentLabel.setText("");
			// A fixed quarter ring, running clockwise from the top, that the spinner turns.
			arc.setLength(-90);
			if (spinner.getStatus() != Animation.Status.RUNNING) spinner.play();
		} else {
			spinner.stop();
			// Stopping leaves the group at whatever angle it had reached, so the rotation is reset
			// to keep the arc starting at the top.
			arcGroup.setRotate(0);
			// For example, 25 % gives -90 degrees (a quarter ring) and 100 % gives -360 degrees
			// (the full ring).
			arc.setLength(-3.6 * indicator.getProgress());
			percentLabel.setText(indicator.getProgress() + "%");
		}
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		double ringWidth = getSkinnable().ringWidthProperty().get();
		// Half the shorter side minus half the stroke keeps the stroke inside the box: w=100,
		// h=80, ring 10 gives 40-5=35. The floor of 1 keeps the radius positive when the ring is
		// wider than the box.
		double radius = Math.max(1, Math.min(w, h) / 2 - ringWidth / 2);
		track.setRadius(radius);
		track.setStrokeWidth(ringWidth);
		arc.setRadiusX(radius);
		arc.setRadiusY(radius);
		arc.setStrokeWidth(ringWidth);
		arcBounds.setRadius(radius);
		arcBounds.setStrokeWidth(ringWidth);
		container.resizeRelocate(x, y, w, h);
	}

	@Override
	protected double computePrefWidth(double height, double top, double right, double bottom, double left) {
		// Ring width 10 gives 2*10+60 = 80 plus the left and right insets.
		return 2 * getSkinnable().ringWidthProperty().get() + 60 + left + right;
	}

	@Override
	protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
		return 2 * getSkinnable().ringWidthProperty().get() + 60 + top + bottom;
	}

	@Override
	public void dispose() {
		spinner.stop();
		super.dispose();
	}
}
