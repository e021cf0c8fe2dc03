/*
 * Background thread that polls the TraceDialog every 10 ms until the dialog stops waiting for a
 * selection or is hidden. If the dialog then holds reference spectra, the thread wraps them in an
 * EXISTING-type Trace and sets it as the reference of the given spectrum trace; otherwise it ends
 * without changes.
 */
package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace;
import de.dalrero.mathdsp.mathdsp.datatypes.Trace;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.tree.DefaultMutableTreeNode;

final class ReferenceWaitThread extends Thread {

    private SpectrumTrace trace;
    private TraceDialog dialog;

    ReferenceWaitThread(TraceDialog dialog, String threadName, SpectrumTrace trace) {
        super(threadName);
        this.dialog = dialog;
        this.trace = trace;
    }

    @Override
    public final void run() {
        while (this.dialog.waitingForSelection && this.dialog.isVisible()) {
            MathDspUtils.sleepMillis(10);
        }
        if (this.dialog.referenceSpectra == null) { return; }
        Trace ref = new Trace(new DefaultMutableTreeNode(""),
                              Trace.TraceType.EXISTING,
                              this.dialog.referenceSpectra,
                              1);
        trace.setReference(ref);
    }
}
