/*
 * Forwards any event to the owner's ntcCommand with the get-beta opcode, so the owner's shared NTC
 * path builds and sends the request.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * triggers the getNtcBeta command
 */
final class CoM1806NtcBetaGetHandler implements EventHandler {
    private CoM1806TestFx owner;

    CoM1806NtcBetaGetHandler(CoM1806TestFx owner) {
        this.owner = owner;
    }
    
    @Override
    public final void handle(Event event) {
        this.owner.ntcCommand(CoM1806TestFx.getNtcBetaOpcode);
    }
}
