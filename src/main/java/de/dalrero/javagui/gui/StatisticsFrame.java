/*
 * Internal frame titled Statistics that shows a SignalStatsPanel for one signal and stops that
 * panel's repainting once the frame is closed.
 */
package de.dalrero.javagui.gui;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.SignalStatsPanel;

public final class StatisticsFrame extends JInternalFrame implements InternalFrameListener
{
    private SignalStatsPanel statisticsPanel;

    public StatisticsFrame (final Signal signal)
    {
        // Resizable, closable and iconifiable, but not maximizable.
        super("Statistics",true,true,false,true);

        statisticsPanel = new SignalStatsPanel();
        statisticsPanel.addSignal(signal);
        
        this.setContentPane(statisticsPanel);

        this.setVisible(true);
        this.pack();

        // The frame listens to its own events, and of all the callbacks only internalFrameClosed
        // acts.
        this.addInternalFrameListener(this);
    }

    public final SignalStatsPanel getStatisticsPanel ()
    {
        return statisticsPanel;
    }

    public final void internalFrameActivated (final InternalFrameEvent e) {}
    /**
     * stopRepainting is called only on close, not when the frame is iconified or deactivated.
     */
    public final void internalFrameClosed (final InternalFrameEvent e)    { statisticsPanel.stopRepainting(); }
    public final void internalFrameClosing (final InternalFrameEvent e) {}
    public final void internalFrameDeactivated (final InternalFrameEvent e) {}
    public final void internalFrameDeiconified (final InternalFrameEvent e) {}
    public final void internalFrameIconified (final InternalFrameEvent e) {}
    public final void internalFrameOpened (final InternalFrameEvent e) {}
}
