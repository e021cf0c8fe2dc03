/*
 * Runs an endurance test while the owner's toggle button stays selected. Each pass sends a power
 * command and waits for its ack. The power flag flips only after an ack, so a missed ack makes the
 * next pass retry the same command. After a power-on, the thread configures a measurement, runs it
 * for up to 60 seconds and stops it. After a power-off, it waits one second. When the loop ends,
 * power is switched off again if it was on, and a summary of the overall result and the missing
 * acks is printed.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class PowerOnDownMeasurementTestThread
  extends Thread
{
  private Mimetas1607TesterFx owner;
  
  PowerOnDownMeasurementTestThread(Mimetas1607TesterFx owner, String name)
  {
    super(name);
    
    this.owner = owner;
  }
  
  // toggles power while selected; after each power-on a measurement is configured, run for 60 s and stopped
  public final void run()
  {
    // success is overall success, powerDown the next power flag to send, missingAcks the count of
    // missing acks, and powerOn whether power is currently on.
    boolean success = true;
    boolean powerDown = false;
    long missingAcks = 0L;
    boolean powerOn = false;
    while (this.owner.powerOnDownMeasurementButton.isSelected())
    {
      // The first pass sends false, so the device is powered on first.
      boolean acknowledged = MimetasMainWindow.sendPowerCommandWithAck(powerDown, this.owner.controller);
      // Once any ack is missed, success stays false for the rest of the run.
      success = (success) && (acknowledged);
      if (!acknowledged)
      {
        missingAcks += 1L;
        MathDspUtils.printTimestamped("testSendPowerOnDownWithMeasurement send powerdown (" + powerDown + ") failed: " + success + " with " + missingAcks + " missing Acks");
      }
      else
      {
        // Example: pass 1 sends false and gets an ack, so powerOn and powerDown both become true.
        // Pass 2 then sends true and powerOn becomes false.
        powerOn = !powerDown;
        powerDown = !powerDown;
        if (powerOn)
        {
          // Each command in the sequence is sent only if the previous one reported success, so a
          // failure skips all later commands, including start and stop.
          boolean sent = this.owner.controller.getCommLink().sendCommand(new int[] { 182, 1, 1, 182 });
          if (sent) {
            sent = this.owner.controller.getCommLink().sendCommand(new int[] { 182, 22, 3, 68, 122, 0, 0, 72, 18, 124, 0, 66, 150, 0, 0, 1, 63, 0, 0, 0, 61, 204, 204, 205, 182 });
          }
          int[][] channels = new int[1][];
          if (sent)
          {
            // After a failed send at index i, the remaining slots skip both the send and the
            // assignment and stay 0. Each successful slot i stores i+1.
            channels[0] = new int[80];
            for (int i = 0; i < 80; i++) {
              if (sent)
              {
                sent = this.owner.controller.getCommLink().sendCommand(new int[] { 182, 2, 6, i, 182 });
                channels[0][i] = (i + 1);
              }
            }
          }
          if (sent) {
            sent = this.owner.controller.getCommLink().sendCommand(new int[] { 223, 2, 18, 1, 223 });
          }
          try
          {
            // Any exception while building the setup, including the device cast, is only logged,
            // and the start command is still sent.
            MeasurementSetup2 setup = new MeasurementSetup2(this.owner.device, 1, 2, "ORGANO PLATE 3LANE 4003", channels, 3, 1, 0);
            setup.setName("setup");
            setup.setTeerMode(0);
            setup.addBlock(1000.0D, 150000.0D, 75, 1, 0.5D, 100.0D, 20, 0.0D, 0.0D, 0.0D);
            ((OrganoPlateDevice)this.owner.device).setSetup(setup);
          }
          catch (Exception exception)
          {
            MathDspUtils.printTimestamped("problems with create setup for measurement for testSendPowerOnDownWithMeasurement ");
          }
          if (sent) {
            sent = this.owner.controller.getCommLink().sendCommand(new int[] { 184, 3, 1, 0, 0, 184 });
          }
          if (sent)
          {
            // The button is checked once per second, so deselecting it ends the 60 one-second
            // sleeps early.
            int j = 60;
            MathDspUtils.printTimestamped("wait for " + j + " sec");
            while ((this.owner.powerOnDownMeasurementButton.isSelected()) && (j-- > 0)) {
              MathDspUtils.sleepMillis(1000);
            }
          }
          if (sent) {
            // The stop command is sent even when the wait was cut short.
            this.owner.controller.getCommLink().sendCommand(new int[] { 184, 1, 0, 184 });
          }
        }
      }
      // A power command without an ack gets no pause, so it is retried at once.
      if ((acknowledged) && (!powerOn))
      {
        int k = 1;
        MathDspUtils.printTimestamped("wait for " + k + " sec");
        while ((this.owner.powerOnDownMeasurementButton.isSelected()) && (k-- > 0)) {
          MathDspUtils.sleepMillis(1000);
        }
      }
    }
    // If the loop ended with power on, a power-off is sent, and its ack result is folded into
    // success.
    if (powerOn) {
      success = (success) && (MimetasMainWindow.sendPowerCommandWithAck(true, this.owner.controller));
    }
    MathDspUtils.printTimestamped("testSendPowerOnDownWithMeasurement was successfull: " + success + " with " + missingAcks + " missing Acks");
  }
}
