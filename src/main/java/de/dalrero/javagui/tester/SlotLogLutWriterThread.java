/*
 * Fills the log lookup table of the selected slots with 16384 float entries, where entry idx holds
 * log2(1 + idx/16384), so the values run from 0 to just below 1. After sending the buffer size it
 * pauses five seconds, then sends one setOffsetValue per entry while writeLogLutToggle stays
 * selected.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class SlotLogLutWriterThread extends Thread{

    private TestPanel owner;

    SlotLogLutWriterThread(TestPanel owner, String s){
        super(s);
        this.owner = owner;
    }

    @Override
    public final void run(){
        int slotSelection[];
        final int REQ_SIZE = 16384;

        if((slotSelection = owner.selectSlots()) == null){
            owner.writeLogLutToggle.setSelected(false);
            return;
        }

        owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelection));

        owner.controller.getProgressBar().setIndeterminate(true);
        // Wait mode is on only for the buffer-size command. The progress bar stays indeterminate
        // through the fixed five-second pause before any entry is written.
        owner.controller.getCommLink().setWaitEnabled(true);
        owner.controller.getCommLink().sendCommand(CommandFactory.setBufferConfig(REQ_SIZE));
        MathDspUtils.sleepMillis(5000);

        owner.controller.getCommLink().setWaitEnabled(false);
        owner.controller.getProgressBar().setIndeterminate(false);
        owner.controller.getProgressBar().setValue(0);
        for(int idx = 0; idx < REQ_SIZE && owner.writeLogLutToggle.isSelected(); idx++){
            float f1 = (float)MathFunctions.log2(1.+(double)idx/(double)REQ_SIZE);
            // Offsets step by 4 per entry; e.g. entry 8192 goes to offset 32768 with a value of
            // about 0.585.
            owner.controller.getCommLink().sendCommand(CommandFactory.setOffsetValue(idx*4, f1));
            owner.controller.getProgressBar().setValue((int)(((double)idx*100.)/(double)REQ_SIZE));
        }
        owner.controller.getProgressBar().setValue(0);
        owner.writeLogLutToggle.setSelected(false);
    }
}
