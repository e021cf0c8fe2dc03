/*
 * Turns a given title bar node and three button nodes into window controls for a stage without
 * native decorations, and sets that stage to the transparent style. The constructor stores the
 * nodes and attaches the handler fields to them. Pressing the bar records where the cursor sits as
 * a fraction of the scene size. Dragging moves the stage so that point stays under the cursor, an
 * even click count toggles maximize, and the buttons close, maximize or iconify the stage. Every
 * handler reads the stage field, so they depend on the constructor having set it.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public final class CustomTitlebar {

    //>> FX controls
    private Stage stage = null;
    private Parent titlebar = null;
    private Node closeButton = null;
    private Node maximizeShrinkButton = null;
    private Node minimizeButton = null;
    private MainController controller = null;

    //>> MouseEvent handler & listener
    private double dragRatioX, dragRatioY;

    /**
     * Fires a close request first, so a WINDOW_CLOSE_REQUEST handler on the stage can veto it by
     * consuming the event. The stage closes and the controller shuts down only when nobody
     * consumed it.
     */
    private EventHandler<MouseEvent> closeHandler = event -> {
        WindowEvent windowCloseEvent = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
        stage.fireEvent(windowCloseEvent);
        if (!windowCloseEvent.isConsumed()) {
            stage.close();
        } else {
            return;
        }

        // Shutdown runs on its own thread after a 500 ms pause, so the click handler returns at
        // once instead of blocking the FX thread.
        new Thread(() -> {
            MathDspUtils.sleepMillis(500);
            if (controller != null) {
                controller.shutdown();
            } else {
                MathDspUtils.printTimestamped("Please check why controller is null in CustomTitlebar. The software could not be closed for closeButton and only stage is closed.");
            }
        }).start();
    };

    private EventHandler<MouseEvent> maximizeHandler = event -> stage.setMaximized(!stage.isMaximized());

    private EventHandler<MouseEvent> minimizeHandler = event -> stage.setIconified(!stage.isIconified());
    
    private EventHandler<MouseEvent> doubleClickHandler = event -> {
        // getClickCount is 2 on a double click and 4 on a fourfold one, so each even count
        // toggles. Counts of 1 or 3 do nothing.
        if (event.getClickCount() % 2 == 0) {
            // Toggle maximized state.
            stage.setMaximized(!stage.isMaximized());
        }
    };
    
    private EventHandler<MouseEvent> pressHandler = event -> {
        dragRatioX = event.getSceneX() / stage.getScene().getWidth();
        dragRatioY = event.getSceneY() / stage.getScene().getHeight();
    };

    private EventHandler<MouseEvent> dragHandler = event -> {
        double screenX = event.getScreenX();
        double screenY = event.getScreenY();

        // un-maximize the window, if maximized,
        // but maintain title bar position on cursor
        if (stage.isMaximized()) {
            stage.setMaximized(false);
        }
        
        // reposition the window
        stage.setX(screenX - dragRatioX * stage.getScene().getWidth());
        // Example: with a ratio of 0.25 and a restored scene width of 800, a cursor at screen x
        // 1000 puts the window at x 800. The sizes are read after un-maximizing, so the grabbed
        // point stays under the cursor even when the window shrinks.
        stage.setY(screenY - dragRatioY * stage.getScene().getHeight());
    };
    
    /**
     * One listener is shared by all three buttons. It sets the cursor on the whole scene rather
     * than the button, so leaving any button resets the scene cursor to default.
     */
    private ChangeListener<Boolean> hoverListener = (observable, oldValue, hovered) -> {
        if (hovered) {
            stage.getScene().setCursor(Cursor.HAND);
        } else {
            stage.getScene().setCursor(Cursor.DEFAULT);
        }
    };

    public CustomTitlebar(final Stage stage, final Parent titlebar, final Node closeButton, final Node maximizeShrinkButton, final Node minimizeButton, final MainController controller) {
        this.stage = stage;
        this.titlebar = titlebar;
        this.closeButton = closeButton;
        this.maximizeShrinkButton = maximizeShrinkButton;
        this.minimizeButton = minimizeButton;
        this.controller = controller;
        
        this.titlebar.setOnMousePressed(pressHandler);
        this.titlebar.setOnMouseClicked(doubleClickHandler);
        this.titlebar.setOnMouseDragged(dragHandler);

        this.closeButton.setOnMouseClicked(closeHandler);
        this.maximizeShrinkButton.setOnMouseClicked(maximizeHandler);
        this.minimizeButton.setOnMouseClicked(minimizeHandler);

        this.closeButton.hoverProperty().addListener(hoverListener);
        this.maximizeShrinkButton.hoverProperty().addListener(hoverListener);
        this.minimizeButton.hoverProperty().addListener(hoverListener);

        // JavaFX accepts initStyle only before the stage is first shown, so this object must be
        // built before stage.show().
        this.stage.initStyle(StageStyle.TRANSPARENT);
    }
}
