/*
 * When run, shows a modal Swing information dialog with no parent window reporting that data
 * loading failed.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class DataLoadFailedRunnable implements Runnable {
    DataLoadFailedRunnable(ReferenceNoisePlotHandler owner) {

    }

    @Override
    public final void run() {
        JOptionPane.showMessageDialog(null, "Data Loading failed", "Information", JOptionPane.INFORMATION_MESSAGE);
    }
}
