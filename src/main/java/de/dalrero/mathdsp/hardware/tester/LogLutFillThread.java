/*
 * Fills a device lookup table with log2 values on a separate thread: it sends a size command for
 * 16384 entries, waits for an acknowledgement, then writes one float per entry.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class LogLutFillThread extends Thread
{
    private DeviceTester owner;

    LogLutFillThread(DeviceTester owner, String name)
    {
        super(name);
        this.owner = owner;
    }

    public final void run()
    {
        int lutSize = 16384;
        System.out.println("clear LogLut");
        this.owner.sendFast(EitDevice.buildSizeCommand(lutSize));
        int timeOut = 500;
        // Polls up to 500 times with 10 ms pauses, roughly 5 s, before giving up.
        while (!owner.eitDevice.isAckReceived() && timeOut-- > 0)
        {
            MathDspUtils.sleepMillis(10);
        }

        if (!owner.eitDevice.isAckReceived())
        {
            System.out.println("could not clear mem");
            return;
        }
        System.out.println("done");

        // Entry i holds log2(1 + i/16384) at byte offset 4*i; i = 8192 gives log2(1.5) ≈ 0.585 at
        // offset 32768. Deselecting the owner's toggle stops the loop early.
        for (int i = 0; i < lutSize && this.owner.writeLogLutButton.isSelected(); i++)
        {
            float val = (float) MathFunctions.log2(1.0 + i / (double) lutSize);
            int off = 4 * i;
            this.owner.send(EitDevice.buildMemoryWriteCommand(off, val));
            System.out.println((int) (100 * i / (double) lutSize) + "%");
        }
        System.out.println("done");
    }
}
