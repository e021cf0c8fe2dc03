/*
 * Builds a master command from the chosen function name and the typed data, wraps it with
 * Com1806Device.createCommand202 and sends it. When no acknowledgement comes back, it shows an
 * error alert with the wrapped command in hex.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.Com1806Device;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * sends a master Command to the device
 */
final class MasterCommandSendHandler implements EventHandler {
    private CoM1806TestFx owner;

    MasterCommandSendHandler(CoM1806TestFx owner) {
        this.owner = owner;
    }
    
    @Override
    public final void handle(Event event) {
        // One slot for the function code plus one per data byte, e.g. code 3 with two data bytes
        // gives {3, b0, b1}.
        int[] command = new int[this.owner.masterDataInput.getBytes().length + 1];
        int c = 0;
        command[c++] = this.owner.masterFunctionCodes.get(this.owner.masterFunctionBox.getValue());
        for (int i = 0; i < this.owner.masterDataInput.getBytes().length;
                i++) {
            command[c++] = this.owner.masterDataInput.getBytes()[i];
        }
        this.owner.tester.getDevice();
        boolean ack = this.owner.tester.send(Com1806Device.createCommand202(command));
        if (!ack) {
            this.owner.tester.getDevice();
            FxUtils.showInfoAlert("No Ack on: " + MathDspUtils
                            .intsToHex(Com1806Device.createCommand202(command)), "Error",
                    this.owner.cssUrl);
        }
    }
}
