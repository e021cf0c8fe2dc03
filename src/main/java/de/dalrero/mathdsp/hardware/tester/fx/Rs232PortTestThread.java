/*
 * Runs a two-port RS232 check on its own thread through the test window's tester, casting its
 * device to Com1806Device for the reply-buffer calls. For each port it clears the buffer, sends a
 * six-frame setup table, polls for a reply and compares three reply values with 1, 2, 3. Both
 * results are then shown together in one Swing confirm dialog.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.Com1806Device;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class Rs232PortTestThread extends Thread
{
  private CoM1806TestFx testFx;

  Rs232PortTestThread(CoM1806TestFx testFx, String name)
  {
    super(name);

    this.testFx = testFx;
  }

  @Override
  public final void run() {
    // The two tables are identical except for their fourth value, 1 in every initCmd1 frame and 2
    // in every initCmd2 frame.
    int[][] initCmd1 = { { 195, 3, 0, 1, 1, 195 }, { 195, 4, 1, 1, 2, 1, 195 }, { 195, 4, 1, 1, 3, 1, 195 }, { 195, 8, 3, 1, 2, 0, 0, 0, 46, 203, 195 }, { 195, 5, 3, 1, 2, 1, 0, 195 }, { 195, 6, 2, 1, 2, 1, 2, 3, 195 } };
    int[][] initCmd2 = { { 195, 3, 0, 2, 1, 195 }, { 195, 4, 1, 2, 2, 1, 195 }, { 195, 4, 1, 2, 3, 1, 195 }, { 195, 8, 3, 2, 2, 0, 0, 0, 46, 203, 195 }, { 195, 5, 3, 2, 2, 1, 0, 195 }, { 195, 6, 2, 2, 2, 1, 2, 3, 195 } };
    // Compared with the triple taken from reply indexes 3, 4 and 5.
    int[] predictedResponse = { 1, 2, 3 };
    int resOneIsCorrect = -1;
    int resTwoIsCorrect = -1;

    ((Com1806Device)this.testFx.tester.getDevice()).clearBuffer195();

    for (int i = 0; i < 6; ++i) {
      this.testFx.tester.send(initCmd1[i]);
    }

    // wait for the answer, at most 100 polls
    int timeout = 100;
    int[] response1 = null;
    // Each read is followed by a 10 ms sleep even when it succeeds, so a silent port gives up
    // after about 100 × 10 ms = 1 s with response1 still null.
    while ((response1 == null) && (timeout-- > 0))
    {
      response1 = ((Com1806Device)this.testFx.tester.getDevice()).getBuffer195();
      MathDspUtils.sleepMillis(10);
    }

    if (response1 != null) {
      for (int i = 0; i < response1.length; ++i)
      {
        System.out.print(response1[i] + " ");
      }
      System.out.println();

      // Indexes 3 to 5 are read, so the reply must hold at least six values; a reply with 1, 2, 3
      // there sets the result to 1.
      if (MathDspUtils.isSameHeader(predictedResponse, new int[] { response1[3], response1[4], response1[5] }))
      {
        resOneIsCorrect = 1;
      }
      else
        resOneIsCorrect = 0;

    } else {
      // Here no reply counts as 0, the same as a mismatch.
      resOneIsCorrect = 0;
    }

    ((Com1806Device)this.testFx.tester.getDevice()).clearBuffer195();

    // The buffer was cleared just before this, so the first port's reply cannot be taken as the
    // second port's answer.
    for (int i = 0; i < 6; ++i) {
      this.testFx.tester.send(initCmd2[i]);
    }

    timeout = 100;
    int[] response2 = null;
    while ((response2 == null) && (timeout-- > 0))
    {
      response2 = ((Com1806Device)this.testFx.tester.getDevice()).getBuffer195();
      MathDspUtils.sleepMillis(10);
    }

    if (response2 != null) {
      for (int i = 0; i < response2.length; ++i)
      {
        System.out.print(response2[i] + " ");
      }
      System.out.println();

      if (MathDspUtils.isSameHeader(predictedResponse, new int[] { response2[3], response2[4], response2[5] }))
      {
        resTwoIsCorrect = 1;
      }
      else
        resTwoIsCorrect = 0;

    } else {
      resTwoIsCorrect = 0;
    }

    // Each result is 1 for a match or 0 for a mismatch or no answer.
    JOptionPane.showConfirmDialog(null, new StringBuilder().append("One is: ").append(resOneIsCorrect).append("\n").append("Two is: ").append(resTwoIsCorrect).toString(), "RS232", JOptionPane.OK_CANCEL_OPTION);
  }
}
