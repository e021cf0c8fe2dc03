/*
 * While the tester's measuring flag stays true, once a second sets the window to the elapsed time
 * since the tester's timestamp, as a percentage of owner.measTime seconds.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.ProgressWindow;

final class ProgressUpdateThread extends Thread {
  private ProgressWindow progressWindow;
  private MeasurementThread2 owner;

  ProgressUpdateThread(MeasurementThread2 owner, String name, ProgressWindow progressWindow) {
    super(name);
    this.owner = owner;
    this.progressWindow = progressWindow;
  }

  public final void run() {
    double progress;
    while (owner.tester.measuring) {
      // 30 s elapsed with measTime 60 gives 50; the int cast truncates and nothing here caps the
      // value at 100.
      progress = (System.currentTimeMillis() - owner.tester.timestamp) / (1000.0 * owner.measTime) * 100.0;
      progressWindow.setProgress((int)progress);
      MathDspUtils.sleepMillis(1000);
    }
  }
}
