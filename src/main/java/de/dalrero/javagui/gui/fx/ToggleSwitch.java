/*
 * A switch drawn as a rounded track with a circular knob. A click flips switchedOn, and a listener
 * on that property moves the knob and sets the fill colors through three 0.05 s transitions played
 * in parallel. Colors are stored as web color strings and can be changed with setColor.
 */
package de.dalrero.javagui.gui.fx;

import javafx.animation.FillTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Parent;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

@SuppressWarnings("restriction")
public class ToggleSwitch extends Parent {

    public ToggleSwitch() {
        this(100);
    }

    public ToggleSwitch(final double width) {

        // Field initializers run before this body, so the transitions and color strings already
        // exist. The track is half as tall as wide, and arcs equal to its height give round ends.
        this.background = new Rectangle(width, width * 0.5);
        this.background.setArcWidth(width * 0.5);
        this.background.setArcHeight(width * 0.5);
        this.background.setFill(Color.web(backgroundColor));
        this.background.setStroke(Color.WHITE);

        // Knob radius is 0.15 of the width, centered at 0.25 of the width both ways, which is the
        // middle of the track's height.
        this.trigger = new Circle(width * 0.15);
        this.trigger.setCenterX(width * 0.25);
        this.trigger.setCenterY(width * 0.25);
        this.trigger.setFill(Color.web(triggerColor));

        DropShadow shadow = new DropShadow();
        shadow.setRadius(width * 0.02);
        this.trigger.setEffect(shadow);

        this.translateTransition.setNode(this.trigger);
        this.backgroundTransition.setShape(this.background);
        this.triggerTransition.setShape(this.trigger);
        
        getChildren().addAll(this.background, this.trigger);
        
        // Fires for clicks and for any programmatic change through switchedOnProperty.
        this.switchedOn.addListener((obs, oldState, newState) -> {
            boolean isOn = newState;
            // Shifts the knob by half the width, e.g. width 100 moves its center from 25 to 75.
            this.translateTransition.setToX(isOn ? width - width * 0.5 : 0);
            this.backgroundTransition.setFromValue(isOn ? Color.web(this.backgroundSelectedColor) : Color.web(this.backgroundColor));
            this.backgroundTransition.setToValue(isOn ? Color.web(this.backgroundSelectedColor) : Color.web(this.backgroundColor));
            this.triggerTransition.setFromValue(isOn ? Color.web(this.triggerSelectedColor) : Color.web(this.triggerColor));
            this.triggerTransition.setToValue(isOn ? Color.web(this.triggerSelectedColor) : Color.web(this.triggerColor));
            this.animation.play();
        });

        setOnMouseClicked(event -> {
            this.switchedOn.set(!this.switchedOn.get());
        });
    }
    
    public enum ColorTarget { BACKGROUND, BACKGROUND_SELECTED, TRIGGER, TRIGGER_SELECTED };
    /**
     * Stores the string and repaints at once; Color.web throws IllegalArgumentException for a
     * string it cannot parse.
     */
    public final void setColor(ColorTarget prop, final String value) {
    	if(prop == ColorTarget.BACKGROUND) {
    		this.backgroundColor = value;
    		this.background.setFill(Color.web(this.backgroundColor));
    	} else if(prop == ColorTarget.BACKGROUND_SELECTED) {
    		this.backgroundSelectedColor = value;
    		this.background.setFill(Color.web(this.backgroundSelectedColor));
    	} else if(prop == ColorTarget.TRIGGER) {
    		this.triggerColor = value;
    		this.trigger.setFill(Color.web(this.triggerColor));
    	} else if(prop == ColorTarget.TRIGGER_SELECTED) {
    		this.triggerSelectedColor = value;
    		this.trigger.setFill(Color.web(this.triggerSelectedColor));
    	}
    }
    
    private BooleanProperty switchedOn = new SimpleBooleanProperty(false);
    public BooleanProperty switchedOnProperty() { return this.switchedOn; }

    private TranslateTransition translateTransition = new TranslateTransition(Duration.seconds(0.05));
    private FillTransition backgroundTransition = new FillTransition(Duration.seconds(0.05));
    private FillTransition triggerTransition = new FillTransition(Duration.seconds(0.05));
    private Rectangle background;
    private Circle trigger;
    /**
     * Declared after the three transitions, since field initializers run in textual order and
     * these must already exist.
     */
    private ParallelTransition animation = new ParallelTransition(this.translateTransition, this.backgroundTransition, this.triggerTransition);
    
    private String backgroundColor = "#95BC3E";
    private String backgroundSelectedColor = "#95BC3E";
    private String triggerColor = "#ffffff";
    private String triggerSelectedColor = "#ffffff";
}
