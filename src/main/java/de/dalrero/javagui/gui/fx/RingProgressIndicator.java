/*
 * A ProgressCircleIndicator that draws with RingProgressIndicatorSkin and adds a ring width
 * settable from CSS as -fx-ring-width, default 22. The property, its CssMetaData and the combined
 * metadata list are linked, so stylesheets can set the width on a styleable property.
 */
package de.dalrero.javagui.gui.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.SizeConverter;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * RingProgressIndicator is an extension of ProgressCircleIndicator that uses a ring progress indicator skin.
 */
public class RingProgressIndicator extends ProgressCircleIndicator {

    public RingProgressIndicator() {
        super();
        // Lets stylesheets target this control through the "ringindicator" class.
        getStyleClass().add("ringindicator");
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new RingProgressIndicatorSkin(this);
    }
    
	// -------------- PROPERTIES --------------------------------------------------------------
	public final DoubleProperty ringWidthProperty() { return ringWidth; }
	private DoubleProperty ringWidth = new StyleableDoubleProperty(22) {
    	// Bean and name identify the property to the CSS engine and listeners.
    	@Override public final Object getBean() { return RingProgressIndicator.this; }
    	@Override public final String getName() { return "ringWidth"; }
    	@Override public final CssMetaData<RingProgressIndicator,Number> getCssMetaData() { return RingProgressIndicator.StyleableProperties.cssMetaData; }
	};

	// Stylesheet Handling
    static final class StyleableProperties {
        /**
         * SizeConverter parses CSS size values into numbers; 22 matches the property's initial
         * value.
         */
        private static final CssMetaData<RingProgressIndicator,Number> cssMetaData = new CssMetaData<RingProgressIndicator,Number>("-fx-ring-width", SizeConverter.getInstance(), 22) {
        	// A bound ring width cannot be overwritten by CSS.
        	@Override public boolean isSettable(RingProgressIndicator styleable) { return !(styleable.ringWidth != null && styleable.ringWidth.isBound()); }
        	@SuppressWarnings("unchecked")
			@Override public StyleableProperty<Number> getStyleableProperty(RingProgressIndicator styleable) { return (StyleableProperty<Number>) styleable.ringWidth; }
        };
        public static final List<CssMetaData<? extends Styleable, ?>> styleables;

        static {
            // Control's metadata first, then the parent indicator's, then this class's entry; the
            // list is made unmodifiable once and shared by all instances.
            final List<CssMetaData<? extends Styleable, ?>> styleableList = new ArrayList<>(Control.getClassCssMetaData());
            styleableList.addAll(ProgressCircleIndicator.getClassCssMetaData());
            styleableList.add(cssMetaData);
            styleables = Collections.unmodifiableList(styleableList);
        }
    }
    @Override public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() { return StyleableProperties.styleables; }
}
