/*
 * Runs on each 800 ms tick of the waterfall panel's timer and repaints the panel only while the
 * shared paused flag is true.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RepaintTimerListener implements ActionListener {
    private WaterfallPanel waterfall;

    public RepaintTimerListener (WaterfallPanel initwf) {
        waterfall = initwf;
    }
    @Override
    public final void actionPerformed (ActionEvent e) {
        if (WaterfallPanel.isPaused()) {
            waterfall.repaint();
        }
    }
}
