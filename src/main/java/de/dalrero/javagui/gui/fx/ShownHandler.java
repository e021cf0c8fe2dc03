package de.dalrero.javagui.gui.fx;

import java.util.Timer;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * The ShownHandler reacts to the splash stage being shown and starts a
 * {@code TimerTask} that notifies the frame.
 */
final class ShownHandler implements EventHandler {

    /*************************** Module Constructors ***************************/

    /**
     * The constructor initializes mandatory attributes
     * 
     * @param splash	The {@code SplashStage} object.
     */
    ShownHandler(SplashStage splash) {

        this.splash = splash;

    }

    /*************************** Interface View Methods ***************************/

    /**
     * The handle method schedules the delayed callback 300 ms after the stage has
     * been shown.
     * 
     * @param event the shown event
     */
    public final void handle(Event event) {

        // A new non-daemon Timer thread is created on every shown event, and its task runs off the
        // FX application thread.
        new Timer().schedule(new DelayedCallbackTask(this), 300L);

    }

    /*************************** Module Variables ***************************/

    /**
     * The splash attribute references the splash stage that is created on
     * initialization.
     */
    final SplashStage splash;

}
