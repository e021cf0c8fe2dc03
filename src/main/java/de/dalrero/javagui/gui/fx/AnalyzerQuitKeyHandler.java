/*
 * Reacts to Ctrl+Q by closing the owner's data analyzer when one is open; the main window itself
 * is left open.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Event handler for the key combination [Ctrl]+Q.
 */
final class AnalyzerQuitKeyHandler implements EventHandler {
    /**
     * Key combination [Ctrl]+Q.
     */
    private KeyCombination quitKeyCombination;

    private MimetasMainWindow owner;

    AnalyzerQuitKeyHandler(MimetasMainWindow owner) {
        this.owner=owner;
        this.quitKeyCombination = new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN);
    }

    @Override
    public final void handle(Event event) {
        // The cast assumes the handler is registered only for key events; any other event type
        // fails here with a ClassCastException.
        final KeyEvent keyEvent = (KeyEvent) event;
        if ( quitKeyCombination.match(keyEvent)) {
            // Close data analyzer if it is opened
            if(this.owner.dataAnalyzer != null)
                this.owner.dataAnalyzer.close();
            
            // Consuming the event stops further handlers from acting on Ctrl+Q, whether or not an
            // analyzer was open.
            keyEvent.consume();
        }
    }
}
