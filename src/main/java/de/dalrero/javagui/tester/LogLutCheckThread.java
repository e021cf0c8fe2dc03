/*
 * Checks the device's log2 table. For up to 1000 random inputs it sends each value, waits for the
 * device's answer and compares it with log2 computed locally. The absolute difference is plotted
 * against the input, next to a red threshold line. A timeout or a difference above 1e-4 marks the
 * run as failed. At the end a result dialog is shown, the progress bar is reset and the toggle is
 * cleared.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.mathdsp.random.generator.MersenneTwister;

import java.awt.Color;

import javax.swing.JOptionPane;

final class LogLutCheckThread extends Thread {
  private MeasurementTester owner;
  LogLutCheckThread(MeasurementTester measurementTester, String name) {
    super(name);
    owner = measurementTester;
  }
  
  @Override
  public final void run() {
    // A fixed seed gives the same input sequence on every run.
    MersenneTwister rand = new MersenneTwister(123456789L);
    // A fresh plotter window; its last plotter gets the threshold marker and the difference signal.
    PlotterWindow pw = owner.controller.createPlotterWindow();
    Plotter plotter = (Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1);
    // Line drawn at 90/1e6 = 9e-5; the error test below uses 1e-4.
    plotter.addMarker(Double.NEGATIVE_INFINITY, 90 / 1000000., "Error-Threshold");
    plotter.getMarkers().lastElement().setStyle(Marker.LineStyle.DURCHGEZOGEN);
    plotter.getMarkers().lastElement().setColor(Color.RED);
    Signal sDiff = new Signal("Diff");
    pw.addSignalToPlotter(plotter, sDiff);
    new CommandFactory();
    float f;
    boolean err = false;
    for(int i = 0; i < 1000 && owner.checkLogLutToggle.isSelected(); i++) {
      // The draw is scaled by 1.5 and shifted by 0.5, so a draw of 0.5 gives an input of 1.25.
      if((f = rand.nextFloat() * 1.5F + 0.5F) < 0.0F)
        continue;
      // Resetting the stored value lets NaN mean "no answer yet". The loop below polls up to 100
      // times at 2 ms, about 200 ms.
      owner.device.resetLogLutValue();
      owner.controller.getCommLink().sendCommand(CommandFactory.setScalar(f));
      int timeout = 100;
      double logData;
      while(Double.isNaN(logData = owner.device.getLogLutValue()) && timeout-- > 0)
        MathDspUtils.sleepMillis(2);
      if(timeout <= 0) {
        System.err.println("LogLut error (Timeout)");
        err = true;
      }
      // compare the device result with the locally computed value
      double diff;
      // After a timeout logData is still NaN, and a NaN difference fails the > test, so such a
      // case is flagged only by the timeout branch.
      if((diff = Math.abs(MathFunctions.log2(f) - logData)) > 1.0E-4) {
        System.err.println("LogLut error (CalcError)");
        err = true;
      }
      sDiff.addSample(f, diff);
      pw.refresh();
      // Shows progress in percent of the 1000 inputs, so i = 500 gives 50.
      owner.controller.getProgressBar().setValue((int)((100.0 * i) / 1000.));
    }
    if(err)
      JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Check LogLut completed WITH ERRORS.", "Result", 
                                    JOptionPane.ERROR_MESSAGE);
    else
      JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Check LogLut completed without errors.", "Result", 
                                    JOptionPane.PLAIN_MESSAGE);
    owner.controller.getProgressBar().setValue(0);
    owner.checkLogLutToggle.setSelected(false);
  }
}
