package de.dalrero.javagui.gui.fx;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.scene.control.Control;

/**
 * Base of the circular progress controls ({@link RingProgressIndicator}). The progress is a
 * percentage 0..100; a negative value means the progress is unknown (indeterminate).
 */
public abstract class ProgressCircleIndicator extends Control {

	/** Progress value meaning "unknown". */
	public static final int INDETERMINATE_PROGRESS = -1;

	private final IntegerProperty progress = new SimpleIntegerProperty(this, "progress", INDETERMINATE_PROGRESS);
	private final ReadOnlyBooleanWrapper indeterminate = new ReadOnlyBooleanWrapper(this, "indeterminate", true);

	protected ProgressCircleIndicator() {
		getStyleClass().add("circleindicator");
		// The binding keeps indeterminate true exactly while progress is negative, so it is never
		// set by hand; its initial true matches the initial -1.
		indeterminate.bind(progress.lessThan(0));
	}

	/** Sets the progress in percent (clamped to 100); a negative value makes the control indeterminate. */
	public final void setProgress(int value) {
		// Any negative value is stored as -1 and anything above 100 as 100, so 150 stores 100 and
		// -7 stores -1.
		progress.set(value < 0 ? INDETERMINATE_PROGRESS : Math.min(value, 100));
	}

	public final int getProgress() {
		return progress.get();
	}

	/**
	 * Setting this property directly bypasses the clamping in setProgress.
	 */
	public final IntegerProperty progressProperty() {
		return progress;
	}

	/** Shows an unknown progress. */
	public final void makeIndeterminate() {
		setProgress(INDETERMINATE_PROGRESS);
	}

	public final boolean isIndeterminate() {
		return indeterminate.get();
	}

	public final ReadOnlyBooleanProperty indeterminateProperty() {
		return indeterminate.getReadOnlyProperty();
	}

	/** The CSS metadata of this class (none beyond those of {@link Control}). */
	public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
		return Collections.emptyList();
	}
}
