/*
 * Runs a stepper-motor check on a background thread. It sends a 22-frame start table through the
 * test window's tester, then shows twelve Swing confirm dialogs, one per connector, asking the
 * user to press the button at the motor on that connector. It then sends a two-frame stop table
 * and shows the same twelve dialogs again. Any answer other than OK on any dialog ends the thread
 * at once.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class StepperMotorTestThread extends Thread
{
  private CoM1806TestFx testFx;

  StepperMotorTestThread(CoM1806TestFx testFx, String name)
  {
    super(name);

    this.testFx = testFx;
  }

  @Override
  public final void run() {
    // Frames 0 to 9 and 10 to 19 carry the same data values with different fourth values; frames
    // 20 and 21 match the two stp frames except for their last value, 1 here and 2 there.
    int[][] str = { { 197, 6, 63, 128, 0, 0, 0, 8, 197 }, { 197, 6, 63, 236, 0, 1, 0, 197, 197 }, { 197, 6, 63, 176, 0, 1, 31, 5, 197 }, { 197, 6, 63, 172, 0, 0, 39, 16, 197 }, { 197, 6, 63, 144, 0, 4, 1, 200, 197 }, { 197, 6, 63, 178, 0, 6, 26, 128, 197 }, { 197, 6, 63, 177, 0, 0, 117, 48, 197 }, { 197, 6, 63, 166, 0, 0, 19, 136, 197 }, { 197, 6, 63, 167, 0, 0, 78, 32, 197 }, { 197, 6, 63, 180, 0, 0, 0, 15, 197 }, { 197, 6, 63, 143, 0, 0, 0, 8, 197 }, { 197, 6, 63, 252, 0, 1, 0, 197, 197 }, { 197, 6, 63, 208, 0, 1, 31, 5, 197 }, { 197, 6, 63, 204, 0, 0, 39, 16, 197 }, { 197, 6, 63, 152, 0, 4, 1, 200, 197 }, { 197, 6, 63, 210, 0, 6, 26, 128, 197 }, { 197, 6, 63, 209, 0, 0, 117, 48, 197 }, { 197, 6, 63, 198, 0, 0, 19, 136, 197 }, { 197, 6, 63, 199, 0, 0, 78, 32, 197 }, { 197, 6, 63, 212, 0, 0, 0, 15, 197 }, { 197, 6, 63, 160, 0, 0, 0, 1, 197 }, { 197, 6, 63, 192, 0, 0, 0, 1, 197 } };

    int[][] stp = { { 197, 6, 63, 160, 0, 0, 0, 2, 197 }, { 197, 6, 63, 192, 0, 0, 0, 2, 197 } };

    for (int i = 0; i < 22; ++i) {
      this.testFx.tester.send(str[i]);
    }

    int counter;
    for (counter = 1; counter <= 12; ++counter)
    {
      int answer = JOptionPane.showConfirmDialog(null, new StringBuilder().append("Motor und Taster an Anschluss ").append(counter).append("\n").append("Taster Bet\u00e4tigen").toString(), "Motor Test", JOptionPane.OK_CANCEL_OPTION);
      // showConfirmDialog returns 0 only for OK; Cancel or closing the window returns something
      // else and ends the thread before the stop frames are sent.
      if (answer != 0) {
        return;
      }
    }

    // Only reached after all twelve dialogs were confirmed, when counter is 13, so this loop body
    // does not run.
    while (counter <= 12)
      MathDspUtils.sleepMillis(10);

    // The stop frames go out only after the whole first round of dialogs has been confirmed.
    for (int i = 0; i < 2; ++i) {
      this.testFx.tester.send(stp[i]);
    }

    for (counter = 1; counter <= 12; ++counter)
    {
      int answer = JOptionPane.showConfirmDialog(null, new StringBuilder().append("Motor und Taster an Anschluss ").append(counter).append("\n").append("Taster Bet\u00e4tigen").toString(), "Motor Test", JOptionPane.OK_CANCEL_OPTION);
      if (answer != 0) {
        return;
      }
    }
  }
}
