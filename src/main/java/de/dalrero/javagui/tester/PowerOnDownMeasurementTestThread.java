package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Stress-test thread that switches device power repeatedly while the toggle button stays selected.
 */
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
    // bool1 is overall success, bool2 the next power flag to send, l the count of missing acks,
    // and bool3 whether power is currently on.
    boolean bool1 = true;
    boolean bool2 = false;
    long l = 0L;
    boolean bool3 = false;
    while (this.owner.powerOnDownMeasurementButton.isSelected())
    {
      boolean bool4 = MimetasMainWindow.sendPowerCommandWithAck(bool2, this.owner.controller);
      // One missing ack marks the whole run as failed. The loop retries the same power state.
      bool1 = (bool1) && (bool4);
      if (!bool4)
      {
        l += 1L;
        MathDspUtils.printTimestamped("testSendPowerOnDownWithMeasurement send powerdown (" + bool2 + ") failed: " + bool1 + " with " + l + " missing Acks");
      }
      else
      {
        // The state flips only after an acknowledged command, so a failed send is retried with the
        // same value.
        bool3 = !bool2;
        bool2 = !bool2;
        if (bool3)
        {
          boolean bool5 = this.owner.controller.getCommLink().sendCommand(new int[] { 182, 1, 1, 182 });
          if (bool5) {
            bool5 = this.owner.controller.getCommLink().sendCommand(new int[] { 182, 22, 3, 68, 122, 0, 0, 72, 18, 124, 0, 66, 150, 0, 0, 1, 63, 0, 0, 0, 61, 204, 204, 205, 182 });
          }
          int[][] arrayOfInt = new int[1][];
          // Each later command is sent only if every earlier one succeeded. After the first
          // failure the rest are skipped.
          if (bool5)
          {
            arrayOfInt[0] = new int[80];
            for (int i = 0; i < 80; i++) {
              if (bool5)
              {
                bool5 = this.owner.controller.getCommLink().sendCommand(new int[] { 182, 2, 6, i, 182 });
                // Channel entries are 1-based, so slot 0 holds 1 and slot 79 holds 80.
                arrayOfInt[0][i] = (i + 1);
              }
            }
          }
          if (bool5) {
            bool5 = this.owner.controller.getCommLink().sendCommand(new int[] { 223, 2, 18, 1, 223 });
          }
          // The setup is applied even if the earlier commands failed. Errors are only logged.
          try
          {
            MeasurementSetup2 localMeasurementSetup2 = new MeasurementSetup2(this.owner.device, 1, 2, "ORGANO PLATE 3LANE 4003", arrayOfInt, 3, 1, 0);
            localMeasurementSetup2.setName("setup");
            localMeasurementSetup2.setTeerMode(0);
            localMeasurementSetup2.addBlock(1000.0D, 150000.0D, 75, 1, 0.5D, 100.0D, 20, 0.0D, 0.0D, 0.0D);
            ((OrganoPlateDevice)this.owner.device).setSetup(localMeasurementSetup2);
          }
          catch (Exception localException)
          {
            MathDspUtils.printTimestamped("problems with create setup for measurement for testSendPowerOnDownWithMeasurement ");
          }
          if (bool5) {
            bool5 = this.owner.controller.getCommLink().sendCommand(new int[] { 184, 3, 1, 0, 0, 184 });
          }
          if (bool5)
          {
            int j = 60;
            MathDspUtils.printTimestamped("wait for " + j + " sec");
            // The wait ends early when the button is deselected, checked about once a second.
            while ((this.owner.powerOnDownMeasurementButton.isSelected()) && (j-- > 0)) {
              MathDspUtils.sleepMillis(1000);
            }
          }
          if (bool5) {
            this.owner.controller.getCommLink().sendCommand(new int[] { 184, 1, 0, 184 });
          }
        }
      }
      // After a power-off, it waits about one second before the next toggle.
      if ((bool4) && (!bool3))
      {
        int k = 1;
        MathDspUtils.printTimestamped("wait for " + k + " sec");
        while ((this.owner.powerOnDownMeasurementButton.isSelected()) && (k-- > 0)) {
          MathDspUtils.sleepMillis(1000);
        }
      }
    }
    // If the loop ends while power is on, power is sent once more with the same flag so that the
    // device is left in a known state.
    if (bool3) {
      bool1 = (bool1) && (MimetasMainWindow.sendPowerCommandWithAck(true, this.owner.controller));
    }
    MathDspUtils.printTimestamped("testSendPowerOnDownWithMeasurement was successfull: " + bool1 + " with " + l + " missing Acks");
  }
}
