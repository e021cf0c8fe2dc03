package de.dalrero.javagui.gui.fx;

import java.util.TimerTask;

/**
 * The DelayedCallbackTask class extends the TimerTask class and notifies the
 * frame that the splash screen is ready.
 */
final class DelayedCallbackTask extends TimerTask {

    /*************************** Module Constructors ***************************/

    /**
     * Constructor for trivial initialization of mandatory attributes.
     * 
     * @param shownHandler the handler that scheduled this task.
     */
    DelayedCallbackTask(ShownHandler shownHandler) {

        // The task keeps only the handler; the frame is reached through the chain handler → splash
        // → frame when the task runs.
        super();
        owner = shownHandler;

    }

    /*************************** Interface View Methods ***************************/

    /**
     * The run method calls back the frame of the splash screen.
     */
    public final void run() {

    	// This runs on the Timer thread, not the FX thread, so any scene changes inside
    	// onSplashReady() must be routed through the FX thread.
    	owner.splash.frame.onSplashReady();

    }

    /*************************** Module Variables ***************************/

    /**
     * The owner attribute references the {@code ShownHandler} that scheduled this
     * task.
     */
    private ShownHandler owner;

}
