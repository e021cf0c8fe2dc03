/*
 * Runnable that passes the switch value, captured at construction, to the controller's
 * showCompensatedData so it can run later on the FX thread.
 */
package de.dalrero.javagui.gui.fx;

final class CompensationSwitchApplier
implements Runnable {
    private Boolean value;
    private CompensationSwitchListener outer;

    CompensationSwitchApplier(CompensationSwitchListener outer, Boolean value) {
        this.outer = outer;
        this.value = value;
    }

    public final void run() {
        this.outer.controller.showCompensatedData(this.value);
    }
}
