/*
 * Runs on the JavaFX thread to attach the waiter's progress component to the process box of the
 * waiter's controller.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

final class CommissioningProcessAdder implements Runnable {
    private CommissioningProcessWaiter owner;

    CommissioningProcessAdder(CommissioningProcessWaiter owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.owner.vbProcesses.getChildren().add(this.owner.comp);
    }
}
