/*
 * Fills a device lookup table with base-2 log values on a background thread. It sends one buffer
 * command, waits five seconds, then uploads the entries while updating the progress bar. It stops
 * early once the panel's log-write toggle is cleared.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class LogLutUploadThread extends Thread
{

    LogLutUploadThread(DeviceTesterPanel owner, String name)
    {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.controller.getProgressBar().setIndeterminate(true);
        owner.controller.getCommLink().setWaitEnabled(true);
        owner.controller.getCommLink().sendCommand(EpcosDevice.buildBufferCmd(16384));
        MathDspUtils.sleepMillis(5000);
        owner.controller.getCommLink().setWaitEnabled(false);
        owner.controller.getProgressBar().setIndeterminate(false);
        owner.controller.getProgressBar().setValue(0);
        // write one log table entry per step, 4 bytes apart
        for(int i = 0; i < 16384 && owner.logWriteToggle.isSelected(); i++)
        {
            // Entries cover log2 over [1, 2), from 0 up to just below 1; for i = 8192 the value is
            // log2(1.5), about 0.585, sent at offset 32768.
            float val = (float)MathFunctions.log2(1.0 + i / 16384.0);
            int off = i * 4;
            owner.controller.getCommLink().sendCommand(EpcosDevice.buildOffsetValueCmd(off, val));
            owner.controller.getProgressBar().setValue((int)(i * 100.0 / 16384.0));
        }

        owner.controller.getProgressBar().setValue(0);
    }

    private DeviceTesterPanel owner;
}
