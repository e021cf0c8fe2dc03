/*
 * Cancels the given JavaFX Task whenever it receives an event, whatever the event's type or
 * source.
 */
package de.dalrero.javagui.gui.fx;

import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.event.EventHandler;

final class CancelTaskHandler implements EventHandler {
    private Task task;

    CancelTaskHandler(final Analyzer owner, final Task task) {
        this.task = task;
    }

    @Override
    public final void handle(final Event event) {
        this.task.cancel();
    }
}
