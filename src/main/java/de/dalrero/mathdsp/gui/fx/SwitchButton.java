package de.dalrero.mathdsp.gui.fx;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * The <code>SwitchButton</code> class creates two partial buttons that can be
 * selected alternatively, just like a switch.
 */
public class SwitchButton {

    private TextField leftField;
    private TextField rightField;
    private ObservableList<String> styleClasses;
    private ObservableList<String> rightStyleClasses;
    private ObservableList<String> leftStyleClasses;

    // needed to realize style model
    private Node styleNode;
    private HBox box;

    // event handler to react on changes
    private EventHandler<ActionEvent> onAction = (event) -> {
    };

    private EventHandler<MouseEvent> onMouse = (event) -> {
    };

    /**
     * true means the left part is selected; the style classes set in the constructor assume this
     * default.
     */
    private SimpleBooleanProperty state = new SimpleBooleanProperty(true);

    /**
     * pressed is true only while a mouse click is being handled; cancelled is raised by
     * cancelEvent and cleared on the next decision.
     */
    private SimpleBooleanProperty pressed = new SimpleBooleanProperty(false),
        cancelled = new SimpleBooleanProperty(false);

    /**
     * Creates a new switch button
     *
     * @param left the text shown at the left part
     * @param right the text shown at the right part
     */
    public SwitchButton(String left, String right) {

        this(left, right, true);
    }

    /**
     * Creates a new switch button
     *
     * @param left the text shown at the left part
     * @param right the text shown at the right part
     * @param initialState the initial state of the button. <p> <code>true</code> -- the left partial button
     * is initially selected <code> false</code> -- the right partial button is initially
     * selected
     */
    public SwitchButton(String left, String right, boolean initialState) {

        // creates first partial button and associate corresponding event
        leftField = new TextField(left);
        leftField.setEditable(false);
        leftField.setFocusTraversable(false);
        leftField.setCursor(Cursor.DEFAULT);
        leftField.setAlignment(Pos.CENTER);

        // focus will belong to scene root
        leftField.focusedProperty().addListener(
            (observable) -> {
                // Focus moves straight to the scene root so the read-only text fields never keep
                // focus or show a caret; this needs the field to be in a scene.
                leftField.getScene().getRoot().requestFocus();
            });

        // sets initial class
        leftField.getStyleClass().addAll("selected", "left");

        // store class for left node
        leftStyleClasses = FXCollections.observableArrayList();

        // creates second partial button and associate corresponding event
        rightField = new TextField(right);
        rightField.setEditable(false);
        rightField.setFocusTraversable(false);
        rightField.setCursor(Cursor.DEFAULT);
        rightField.setAlignment(Pos.CENTER);

        // focus will belong to scene root
        rightField.focusedProperty().addListener(
            (observable) -> {
                rightField.getScene().getRoot().requestFocus();
            });

        // sets initial class
        rightField.getStyleClass().addAll("unselected", "right");

        // store class for right node
        rightStyleClasses = FXCollections.observableArrayList();

        // create stacking box
        box = new HBox(leftField, rightField);
        box.getStyleClass().add("switch_button"); // set basic class

        // create style node for adjusting styling model
        styleNode = new Node() {
        };
        styleNode.getStyleClass().add("switch_button");

        // updates colors
        state.addListener((obs, old, now) -> {

            // Each field gets its new class before the old one is removed, so there is no moment
            // with neither class set.
            if (now) {

                leftField.getStyleClass().add("selected");
                leftField.getStyleClass().remove("unselected");
                rightField.getStyleClass().remove("selected");
                rightField.getStyleClass().add("unselected");

            } else {

                rightField.getStyleClass().add("selected");
                rightField.getStyleClass().remove("unselected");
                leftField.getStyleClass().remove("selected");
                leftField.getStyleClass().add("unselected");

            }

        });

        // bind style class properties
        styleNode.getStyleClass().addListener(new ListChangeListener<String>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends String> c) {

                for (String classToAdd : c.getAddedSubList()) {

                    leftStyleClasses.add(classToAdd);
                    rightStyleClasses.add(classToAdd);
                    // styleClasses is never assigned in the code shown here.
                    styleClasses.add(classToAdd);

                }

                // These removals take one occurrence per removed entry, so duplicate class names
                // stay until each copy is removed.
                for (String classToRemove : c.getRemoved()) {

                    leftStyleClasses.remove(classToRemove);
                    rightStyleClasses.remove(classToRemove);
                    styleClasses.remove(classToRemove);

                }
            }
        });

        // sets style for nodes
        styleNode.styleProperty().addListener((obs, old, now) -> {
            leftField.setStyle(now);
            rightField.setStyle(now);
        });

        // bind style class properties
        leftStyleClasses.addListener(new ListChangeListener<String>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends String> c) {

                for (String classToAdd : c.getAddedSubList()) {
                    leftField.getStyleClass().add(classToAdd);
                }

                for (String classToRemove : c.getRemoved()) {
                    leftField.getStyleClass().remove(classToRemove);
                }
            }
        });

        // bind style class properties
        rightStyleClasses.addListener(new ListChangeListener<String>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends String> c) {
                for (String classToAdd : c.getAddedSubList()) {
                    rightField.getStyleClass().add(classToAdd);
                }
                for (String classToRemove : c.getRemoved()) {
                    rightField.getStyleClass().remove(classToRemove);
                }
            }
        });

        // fire initial event, if requested
        if (!initialState) {
            // With initialState false, the state starts as true and fire() toggles it to false,
            // calling the action handler once; if that handler calls cancelEvent, it throws,
            // because pressed is still false.
            fire();
        }

        attachClickHandler(leftField); // attach mouse click handler
        attachClickHandler(rightField); // attach mouse click handler
    }

    private void fire() {

        // finish (toggle) event
        onAction.handle(new ActionEvent(this, box));

        // test if the event has been cancelled
        if (!cancelled.get()) {
            // The action handler runs before the state changes, so it still sees the old value and
            // can veto the toggle.
            state.set(!state.get());
        } else {
            // A cancel flag is used up by one event, so the next toggle goes ahead unless it is
            // cancelled again.
            cancelled.set(false);
        }
    }

    public final void select() {

        // Nothing happens and no event fires if the right state is already set.
        if (!state.get()) {

            // finish (toggle) event
            onAction.handle(new ActionEvent(this, box));

            // test if the event has been cancelled
            if (!cancelled.get()) {
                state.set(true);
            } else {
                cancelled.set(false);
            }
        }
    }

    public final void deselect() {

        if (state.get()) {

            // finish (toggle) event
            onAction.handle(new ActionEvent(this, box));

            // test if the event has been cancelled
            if (!cancelled.get()) {
                state.set(false);
            } else {
                cancelled.set(false);
            }
        }
    }

    public final boolean isSelected() {
        return state.get();
    }

    public SimpleBooleanProperty stateProperty() {
        return this.state;
    }

    public StringProperty styleProperty() {
        return styleNode.styleProperty();
    }

    public final void setStyleClass(String className) {
        // This replaces every class on the box, including the default switch_button class; the
        // fields and the style node are left as they are.
        box.getStyleClass().clear();
        box.getStyleClass().add(className);
    }

    public final Node getNode() {
        return box;
    }

    public final void cancelEvent() {

        // Cancelling is allowed only inside a click handler call, meaning onMouse or an onAction
        // reached from a click.
        if (pressed.get()) {
            cancelled.set(true);
        } else {
            throw new IllegalStateException("There is no event to cancel at the moment!");
        }
    }

    public final void setOnAction(EventHandler<ActionEvent> actionEventHandler) {
        onAction = actionEventHandler;
    }

    public final void setOnMouse(EventHandler<MouseEvent> mouseEventHandler) {
        onMouse = mouseEventHandler;
    }

    // attaches a mouse click handler
    private void attachClickHandler(Node node) {

        node.setOnMouseClicked((event) -> {

            pressed.set(true); // press event

            // If onMouse cancels, fire() is skipped and onAction is not called for this click.
            onMouse.handle(event); // handle mouse event if available

            // only toggle node if not cancelled (see cancelEvent method)
            if (!cancelled.get()) {

                fire(); // finish (toggle) event

            } else {
                cancelled.set(false);
            }

            // pressed is reset even when the click was cancelled, so a later programmatic select
            // or deselect cannot be cancelled.
            pressed.set(false); // release event

        });

    }

}
