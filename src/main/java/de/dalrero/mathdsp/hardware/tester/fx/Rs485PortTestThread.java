/*
 * Checks four RS485 ports on a background thread through the test window's tester, in two rounds.
 * Each round sends an eight-frame setup table for a pair of ports, fourth value 3 and 4 first,
 * then 5 and 6, and clears the reply buffer. For each port it then sends one test frame and polls
 * about a second for a reply. The first pair must show 1, 2, 3 at reply indexes 3 to 5, the second
 * pair only 1, 2 at indexes 3 and 4. All four results appear in one Swing confirm dialog.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.Com1806Device;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class Rs485PortTestThread extends Thread
{
  private CoM1806TestFx testFx;

  Rs485PortTestThread(CoM1806TestFx testFx, String name)
  {
    super(name);

    this.testFx = testFx;
  }

  @Override
  public final void run() {
    // Frames 0 to 3 carry fourth value 3 and frames 4 to 7 carry 4, with otherwise the same values
    // in the same order.
    int[][] initCmd1 = { { 195, 3, 0, 3, 1, 195 }, { 195, 4, 1, 3, 2, 1, 195 }, { 195, 8, 3, 3, 2, 0, 0, 0, 46, 203, 195 }, { 195, 5, 3, 3, 2, 1, 0, 195 }, { 195, 3, 0, 4, 1, 195 }, { 195, 4, 1, 4, 2, 1, 195 }, { 195, 8, 3, 4, 2, 0, 0, 0, 46, 203, 195 }, { 195, 5, 3, 4, 2, 1, 0, 195 } };
    // Single test frames, sent one at a time after setup; the two differ only in their fourth
    // value, 3 and 4.
    int[][] initCmd2 = { { 195, 6, 2, 3, 2, 1, 2, 3, 195 } };
    int[][] initCmd3 = { { 195, 6, 2, 4, 2, 1, 2, 3, 195 } };
    int[][] initCmd4 = { { 195, 3, 0, 5, 1, 195 }, { 195, 4, 1, 5, 2, 1, 195 }, { 195, 8, 3, 5, 2, 0, 0, 0, 46, 203, 195 }, { 195, 5, 3, 5, 2, 1, 0, 195 }, { 195, 3, 0, 6, 1, 195 }, { 195, 4, 1, 6, 2, 1, 195 }, { 195, 8, 3, 6, 2, 0, 0, 0, 46, 203, 195 }, { 195, 5, 3, 6, 2, 1, 0, 195 } };
    // One value shorter than initCmd2 and initCmd3, so their replies are checked differently
    // below.
    int[][] initCmd5 = { { 195, 5, 2, 5, 2, 1, 2, 195 } };
    int[][] initCmd6 = { { 195, 5, 2, 6, 2, 1, 2, 195 } };
    int[] predictedResponse = { 1, 2, 3 };
    int resThreeIsCorrect = -1;
    int resFourIsCorrect = -1;
    int resFiveIsCorrect = -1;
    // Unlike in the RS232 test, the null-reply branches below never assign these, so a silent port
    // keeps its starting value.
    int resSixIsCorrect = -1;

    ((Com1806Device)this.testFx.tester.getDevice()).clearBuffer195();

    for (int i = 0; i < 8; ++i) {
      this.testFx.tester.send(initCmd1[i]);
    }

    ((Com1806Device)this.testFx.tester.getDevice()).clearBuffer195();

    // The buffer was cleared after the setup frames, so anything they put there is dropped before
    // this frame's reply is awaited; the i <= 0 loop runs exactly once.
    for (int i = 0; i <= 0; ++i) {
      this.testFx.tester.send(initCmd2[0]);
    }

    // wait for the answer, at most 100 polls
    int timeout = 100;
    int[] response2 = null;
    // Reads are 10 ms apart, so a silent port gives up after about 1 s with response2 still null.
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

      // Indexes 3 to 5 are read, so the reply must hold at least six values.
      if (MathDspUtils.isSameHeader(predictedResponse, new int[] { response2[3], response2[4], response2[5] }))
      {
        resThreeIsCorrect = 1;
      }
      else
        resThreeIsCorrect = 0;

    }


    ((Com1806Device)this.testFx.tester.getDevice()).clearBuffer195();

    // No setup is resent here; fourth value 4 was already covered by frames 4 to 7 of initCmd1.
    for (int i = 0; i <= 0; ++i) {
      this.testFx.tester.send(initCmd3[i]);
    }

    timeout = 100;
    int[] response3 = null;
    while ((response3 == null) && (timeout-- > 0))
    {
      response3 = ((Com1806Device)this.testFx.tester.getDevice()).getBuffer195();
      MathDspUtils.sleepMillis(10);
    }

    if (response3 != null) {
      for (int i = 0; i < response3.length; ++i)
      {
        System.out.print(response3[i] + " ");
      }
      System.out.println();

      if (MathDspUtils.isSameHeader(predictedResponse, new int[] { response3[3], response3[4], response3[5] }))
      {
        resFourIsCorrect = 1;
      }
      else
        resFourIsCorrect = 0;

    }


    ((Com1806Device)this.testFx.tester.getDevice()).clearBuffer195();

    // Second round: frames 0 to 3 carry fourth value 5 and frames 4 to 7 carry 6, followed by
    // another buffer clear.
    for (int i = 0; i < 8; ++i) {
      this.testFx.tester.send(initCmd4[i]);
    }

    ((Com1806Device)this.testFx.tester.getDevice()).clearBuffer195();

    for (int i = 0; i <= 0; ++i) {
      this.testFx.tester.send(initCmd5[i]);
    }

    timeout = 100;
    int[] response5 = null;
    while ((response5 == null) && (timeout-- > 0))
    {
      response5 = ((Com1806Device)this.testFx.tester.getDevice()).getBuffer195();
      MathDspUtils.sleepMillis(10);
    }

    if (response5 != null) {
      for (int i = 0; i < response5.length; ++i)
      {
        System.out.print(response5[i] + " ");
      }
      System.out.println();

      // The third compared value is the literal 3, so only reply indexes 3 and 4 decide the
      // result; for example, values 1 and 2 there give resFiveIsCorrect = 1.
      if (MathDspUtils.isSameHeader(predictedResponse, new int[] { response5[3], response5[4], 3 }))
      {
        resFiveIsCorrect = 1;
      }
      else
        resFiveIsCorrect = 0;

    }


    ((Com1806Device)this.testFx.tester.getDevice()).clearBuffer195();

    for (int i = 0; i <= 0; ++i) {
      this.testFx.tester.send(initCmd6[i]);
    }

    timeout = 100;
    int[] response6 = null;
    while ((response6 == null) && (timeout-- > 0))
    {
      response6 = ((Com1806Device)this.testFx.tester.getDevice()).getBuffer195();
      MathDspUtils.sleepMillis(10);
    }

    if (response6 != null) {
      for (int i = 0; i < response6.length; ++i)
      {
        System.out.print(response6[i] + " ");
      }
      System.out.println();

      // As for port five, only indexes 3 and 4 count, so the reply needs at least five values.
      if (MathDspUtils.isSameHeader(predictedResponse, new int[] { response6[3], response6[4], 3 }))
      {
        resSixIsCorrect = 1;
      }
      else
        resSixIsCorrect = 0;

    }

    // Each result is 1 for a match, 0 for a mismatch or -1 for no reply; the dialog title is
    // "RS232" for all four ports.
    JOptionPane.showConfirmDialog(null, new StringBuilder().append("Two is: ").append(resThreeIsCorrect).append("\n").append("Three is: ").append(resFourIsCorrect).append("\n").append("Five is: ").append(resFiveIsCorrect).append("\n").append("Six is: ").append(resSixIsCorrect).toString(), "RS232", JOptionPane.OK_CANCEL_OPTION);
  }
}
