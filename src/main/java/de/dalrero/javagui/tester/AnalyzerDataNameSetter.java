package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.fx.Analyzer;
import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

/**
 * Runnable that sets the analyzer's data name once the main window has created it, polling on the
 * FX thread.
 */
final class AnalyzerDataNameSetter
  implements Runnable
{
  private MimetasMainWindow controller;
  private String text;
  private long[] waitCounter;
  private long timeoutMillis;
  private long pollIntervalMillis;
  
  AnalyzerDataNameSetter(Mimetas1607TesterFx owner, MimetasMainWindow controller, String text, long[] waitCounter, long timeoutMillis, long pollIntervalMillis)
  {
    this.controller = controller;
    this.text = text;
    this.waitCounter = waitCounter;
    // Both constructor values are ignored. Timeout 3000 ms at 50 ms steps allows 60 retries,
    // counted in the shared array.
    this.timeoutMillis = 3000L;
    this.pollIntervalMillis = 50L;
  }
  
  // re-schedules itself on the FX thread until the analyzer exists or the timeout is reached
  public final void run()
  {
    Analyzer analyzer;
    if ((analyzer = this.controller.getDataAnalyzer()) != null)
    {
      analyzer.dataName = this.text;
    }
    else if (this.waitCounter[0] < this.timeoutMillis)
    {
      // Each retry runs one poll interval later on the FX thread; the counter adds that interval.
      this.waitCounter[0] += this.pollIntervalMillis;
      new Timeline(new KeyFrame(Duration.millis(this.pollIntervalMillis), e -> run())).play();
    }
    else
    {
      MathDspUtils.printTimestamped("Analyzer not initialized (timeout)");
    }
  }
}
