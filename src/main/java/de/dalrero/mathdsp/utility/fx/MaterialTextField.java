package de.dalrero.mathdsp.utility.fx;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Line;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

/**
 * Text field with a floating hint label and an animated bottom bar.
 */
public class MaterialTextField extends StackPane {

    @FXML
    private SVGPath icon;
    TextField textField;
    final Line bar;
    private final StringProperty text;

    private Label hintLabel;

    private boolean invalid = false;
    private static final PseudoClass invalidPseudoClass = PseudoClass.getPseudoClass("invalid");
    private final Scale scale;

    /**
     * Creates the text field together with its bottom bar.
     */
    public MaterialTextField() {
        getStyleClass().add("material-text-field");
        textField = new TextField();
        text = textField.textProperty();

        scale = new Scale(1.0, 1.0, 0.0, 0.0);

        bar = new Line(0, 0, 0, 0);
        bar.getStyleClass().add("bar");
        bar.setStrokeWidth(2f);
        bar.setVisible(false);
        textField.focusedProperty().addListener(new HintFocusListener(this));

        setPrefWidth(200.0);
        setMinWidth(Double.NEGATIVE_INFINITY);
        textField.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue ov, Number t, Number t1) {
                // The bar only follows width changes while it is showing, that is while focused or
                // holding text; otherwise its length stays at whatever the last animation left.
                if (textField.isFocused() || textField.getText().length() > 0) {
                    // Ends two pixels short of the field width, matching the end value used by the
                    // hint animation.
                    bar.setEndX(t1.doubleValue() - 2.0d);
                }
            }
        });

        StackPane.setAlignment(bar, Pos.BOTTOM_CENTER);
        getChildren().addAll(textField, bar);
    }

    /**
     * Method who request the Focus on the TextField.
     */
    @Override
    public void requestFocus() {
        textField.requestFocus();
    }

    /**
     * Return the TextProperty
     */
    public StringProperty textProperty() {
        return text;
    }

    public final void setInvalid(boolean value) {
        pseudoClassStateChanged(invalidPseudoClass, value);
        invalid = value;
    }

    public final boolean isInvalid() {
        return invalid;
    }

    /**
     * Animate the Hint
     * @param sense true to move the hint up and show the bar, false to move it back
     */
    final void animateHint(final boolean sense) {
        Timeline move;
        // The hint only moves when the field is empty, so text keeps it floated; the bar still
        // animates either way.
        if (hintLabel != null && textField.getText().length() <= 0) {
            if (sense) {
                // Index 1 of the label's style classes is reserved for "up"; the size check keeps
                // it from being added twice or removing the base class.
                if (hintLabel.getStyleClass().size() == 1) {
                    hintLabel.getStyleClass().add(1, "up");
                }
            } else if (hintLabel.getStyleClass().size() > 1) {
                hintLabel.getStyleClass().remove(1);
            }
            // All values animate together over 200 ms: the hint rises 20 pixels and shrinks to 75%
            // through the shared scale transform.
            move = new Timeline(new KeyFrame(Duration.millis(200),
                    new KeyValue(hintLabel.translateYProperty(), (sense) ? (-20) : (0)),
                    new KeyValue(scale.xProperty(), (sense) ? (0.75) : (1.0)),
                    new KeyValue(scale.yProperty(), (sense) ? (0.75) : (1.0)),
                    new KeyValue(bar.endXProperty(), (sense) ? (textField.getWidth() - 2.0d) : (0))));
        } else {
            move = new Timeline(new KeyFrame(Duration.millis(200),
                    new KeyValue(bar.endXProperty(), (sense) ? (textField.getWidth() - 2.0d) : (0))));
        }

        move.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Hiding only after the shrink finishes lets the bar visibly retract; it is never
                // made visible again in the shown code.
                if (!sense) {
                    bar.setVisible(false);
                }
            }

        });
        move.play();
    }

    /**
     * This method set a text in the TextField
     * @param str this is the String which will be in the TextField
     */
    public final void setText(String str) {
        // Animates before the text changes, because animateHint decides from the current, still
        // old, text whether the hint may move. A null str throws here.
        if (str.length() > 0 || (textField.isFocused())) {
            animateHint(true);
        } else {
            animateHint(false);
        }
        text.set(str);
    }

    /**
     * This method return a String from the TextField
     * @return String
     */
    public final String getText() {
        return text.get();
    }

    /**
     * Method for the set a hint in the TextField
     * @param hint text of the hint label
     */
    public final void setHint(String hint) {
        // A hint label is only created when the field has no prompt text, so the two never
        // overlap.
        if (textField.getPromptText().length() == 0) {
            if (hintLabel == null) {
                hintLabel = new Label(hint);
                hintLabel.setMouseTransparent(true);
                hintLabel.getTransforms().add(scale);
                StackPane.setAlignment(hintLabel, Pos.TOP_LEFT);
                // Inserted at index 1 so the label sits above the text field and below the bar.
                getChildren().add(1, hintLabel); // 0 = TextField
                // Adds the "hint" style class at index 1, which needs at least one existing class;
                // the constructor adds one.
                getStyleClass().add(1, "hint");
            } else {
                hintLabel.setText(hint);
            }
        }
    }
}
