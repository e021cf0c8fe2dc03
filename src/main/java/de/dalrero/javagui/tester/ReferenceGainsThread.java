/*
 * Writes fixed reference gains for indices 1, 2 and 4 into gain stages 2 to 5. The stage 2 and
 * stage 4 values depend on whether the device's mux configuration is a MainPortMuxConfig; stages 3
 * and 5 get the same values in both cases. It then sends readConfig and waits up to about 2 s for
 * the device's acknowledgement, printing whether it came.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mux.MainPortMuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class ReferenceGainsThread extends Thread {

    private MeasurementTester owner;

    ReferenceGainsThread(MeasurementTester owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(1, 1.0D));
        owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(1, 1.0E20D));
        owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(2, 1.0D));
        owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(2, 1.0E20D));
        owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage5(4, 1.0D));
        owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage3(4, 1.0E20D));
        // The main-port mux branch gives stages 4 and 2 the same pair as stages 5 and 3; the other
        // branch uses separate per-index values.
        if (owner.device.getMuxConfig() instanceof MainPortMuxConfig) {
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(1, 1.0D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(1, 1.0E20D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(2, 1.0D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(2, 1.0E20D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(4, 1.0D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(4, 1.0E20D));
        } else {
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(1, 1.63806D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(1, 1.46174E7D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(2, 1.25683D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(2, 1.35076E7D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage4(4, 1.56961D));
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage2(4, 2404740.0D));
        }

        // The ACK is reset before readConfig is sent, so an acknowledgement left from an earlier
        // command cannot end the wait.
        owner.controller.getCommLink().setWaitEnabled(true);
        owner.device.resetAck();
        owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
        // 200 tries of 10 ms bound the wait; if it runs out, the post-decrement leaves timeout at
        // -1, which the check below reports.
        int timeout = 200;

        while (!owner.device.isAckReceived() && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }

        if (timeout <= 0) {
            System.out.println("CommunicationError ... No ACK on save Settings");
        }

        // Wait mode is switched off again whether or not the ACK arrived.
        owner.controller.getCommLink().setWaitEnabled(false);
        System.out.println("Cal settings done");
    }
}
