/*
 * Starts a raw-data sampling thread each time its toggle button is switched on, and hands the
 * thread this listener.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

final class SamplingStartListener implements ActionListener
{

    SamplingStartListener(DeviceTesterPanel owner, JToggleButton button)
    {
        super();
        this.owner = owner;
        this.button = button;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // On deselection this listener just returns, starting or stopping no thread.
        if(!button.isSelected())
            return;
        new CurrentVoltageSamplingThread(this, "RawDataSampling").start();
    }

    final JToggleButton button;
    final DeviceTesterPanel owner;
}
