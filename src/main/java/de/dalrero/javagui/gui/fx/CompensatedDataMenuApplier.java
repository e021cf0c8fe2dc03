/*
 * Runnable that passes the menu selection state, captured at construction, to the controller's
 * showCompensatedData so the change can be queued for later execution.
 */
package de.dalrero.javagui.gui.fx;

final class CompensatedDataMenuApplier
implements Runnable {
    private boolean selected;
    private CompensatedDataMenuHandler outer;

    CompensatedDataMenuApplier(CompensatedDataMenuHandler outer, boolean selected) {
        this.outer = outer;
        this.selected = selected;
    }

    public final void run() {
        this.outer.controller.showCompensatedData(this.selected);
    }
}
