/*
 * Writes a 16384-entry base-2 logarithm table to the device. It first configures the buffer size,
 * then sends one value per entry at byte offset 4*i and updates the progress bar, until all
 * entries are written or the toggle is cleared.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class LogLutFillThread extends Thread {
  private MeasurementTester owner;
  LogLutFillThread(MeasurementTester measurementTester, String name) {
    super(name);
    owner = measurementTester;
  }
  
  @Override
  public final void run() {
    owner.controller.getProgressBar().setIndeterminate(true);
    // Wait mode is on only for the buffer-configuration command and its fixed 5 s pause. It is
    // switched off before the long run of table writes.
    owner.controller.getCommLink().setWaitEnabled(true);
    owner.controller.getCommLink().sendCommand(CommandFactory.setBufferConfig(16384));
    MathDspUtils.sleepMillis(5000);
    owner.controller.getCommLink().setWaitEnabled(false);
    owner.controller.getProgressBar().setIndeterminate(false);
    owner.controller.getProgressBar().setValue(0);
    // each table entry is 4 bytes wide
    for(int i = 0; i < 16384 && owner.lutWriterToggle.isSelected(); i++) {
      // Entry i holds log2(1 + i/16384), covering inputs from 1 to just below 2. For example, i =
      // 8192 gives log2(1.5) ≈ 0.585 at offset 32768.
      float log = (float)MathFunctions.log2(1 + (double)i / 16384.);
      int off = 4 * i;
      owner.controller.getCommLink().sendCommand(CommandFactory.setOffsetValue(off, log));
      owner.controller.getProgressBar().setValue((int)((100.0 * i) / 16384.));
    }
    owner.controller.getProgressBar().setValue(0);
  }
}
