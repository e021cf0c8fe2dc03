/*
 * Logs two temperatures against elapsed seconds while the toggle is selected. Each pass clears
 * both device readings to NaN, sends the two option requests, waits for the readings and appends
 * them to two signals in the last plotter window, whose first plotter gets axis labels.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class TemperatureLogThread extends Thread {
  private MeasurementTester owner;
  TemperatureLogThread(MeasurementTester measurementTester, String name) {
    super(name);
    owner = measurementTester;
  }
  
  @Override
  public final void run() {
    Signal temp1 = new Signal("Temp-ADC2");
    Signal temp2 = new Signal("Temp-ADC3");
    owner.controller.showSignal(temp1);
    owner.controller.getPlotterWindows().lastElement().addSignalAt(0, temp2);
    owner.controller.getPlotterWindows().lastElement().addSignal2(temp1);
    owner.controller.getPlotterWindows().lastElement().addSignal2(temp2);
    Plotter plot2d;
    (plot2d = (Plotter)(owner.controller.getPlotterWindows().lastElement()).getPlotters().get(0)).setXAxisLabel("t[s]");
    plot2d.setYAxisLabel("Temp[\u00b0C]");
    long startTime = System.currentTimeMillis();
    while(owner.adc23Toggle.isSelected())
    {
      // NaN marks a reading that has not been updated yet, which is what the wait loops below test
      // for.
      owner.device.ntc1Temperature = Double.NaN;
      owner.device.ntc2Temperature = Double.NaN;
      owner.controller.getCommLink().sendCommand(CommandFactory.setOption4(4));
      owner.controller.getCommLink().sendCommand(CommandFactory.setOption158(4));
      // one timeout budget is shared by both readings
      int timeOut = 50;
      while(Double.isNaN(owner.device.ntc1Temperature) && timeOut-- > 0) 
        MathDspUtils.sleepMillis(2); 
      // x is the elapsed time in milliseconds divided by 1000, so 2500 ms gives 2.5 s.
      temp1.addSample(((double)(System.currentTimeMillis() - startTime)) / 1000, owner.device.ntc1Temperature);
      while(Double.isNaN(owner.device.ntc2Temperature) && timeOut-- > 0) 
        MathDspUtils.sleepMillis(2);
      temp2.addSample(((double)(System.currentTimeMillis() - startTime)) / 1000, owner.device.ntc2Temperature);
      plot2d.repaint();
    }
  }
}
