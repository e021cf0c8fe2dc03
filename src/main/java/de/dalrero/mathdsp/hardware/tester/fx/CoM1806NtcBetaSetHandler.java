package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * sends the NTC beta set command
 */
 final class CoM1806NtcBetaSetHandler implements EventHandler {
    /**
     * The owning window supplies the command path; the click event carries nothing this handler
     * uses.
     */
    private CoM1806TestFx owner;

    CoM1806NtcBetaSetHandler(CoM1806TestFx owner) {
        this.owner = owner;
    }

     @Override
     public final void handle(Event event) {
         // Sends ntcBetaOpcode through the owner's shared NTC command path.
         this.owner.ntcCommand(CoM1806TestFx.ntcBetaOpcode);
     }
 }
