/*
 * Runs a two-stage offset calibration on its own thread. After the user picks a channel and wires
 * the prompted shorts, it streams readings and averages them into averagedInaOffset. It then
 * repeats passes that send the current compensation, measure, and step compensation against the
 * remaining offset. This ends when the offset is within tolerance or the pass budget is spent, and
 * the result is then written to the device and confirmed. The helpers share state through fields:
 * b() builds measurementConfig from sampleCount and channelName, a() clears device state, a(int)
 * runs one streamed measurement, and c() sends and reports the result.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JOptionPane;

final class DdsCompensationThread extends Thread {
  private MeasurementTester owner;
  private MeasurementSetup2 measurementConfig;
  private Streamer measurementThread = null;
  private String channelName;
  private int sampleCount;
  private int selectedChannel;
  private int maxIterations;
  /**
   * compensation is the value sent with every setOffset and adjusted after each pass; ddsOffset
   * starts at 1 so the loop test |ddsOffset| > tolerance passes on its first check.
   */
  private double averagedInaOffset, ddsOffset, measuredValue, tolerance, gain, compensation;
  private String choices[];
  private Signal inaOffsetSeries, ddsOffsetSeries;
  private PlotWindow offsetPlot;
  /**
   * Readings of a single compensation pass; cleared before each a(1) so its mean covers only that
   * pass.
   */
  private Vector<Double> samples;

  DdsCompensationThread(MeasurementTester owner, String name) {
    super(name);
    this.owner = owner;
  }

  public final void run() {
    Signal limitSignal;

    averagedInaOffset = 0;
    ddsOffset = 1;
    sampleCount = 500;
    tolerance = 1E-4;
    gain = 0.075;
    compensation = 0;
    samples = new Vector<Double>();
    maxIterations = 1000;
    choices = new String[] {"BNC", "EXT2", "Cancel"};
    inaOffsetSeries = new Signal("INA Offset");
    inaOffsetSeries.setBufferSize(500);
    ddsOffsetSeries = new Signal("DDS Offset");
    ddsOffsetSeries.setBufferSize(1000);
    offsetPlot = new PlotWindow(inaOffsetSeries);
    offsetPlot.addSignalPlotter(ddsOffsetSeries);
    offsetPlot.showWindow();
    ((Plotter) offsetPlot.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
    limitSignal = new Signal("Limit");
    limitSignal.addSample(0, tolerance);
    limitSignal.addSample(250, tolerance);
    offsetPlot.updateSignalColor(1, limitSignal, Color.red);

    // The returned index picks the channel: 0 (labelled BNC) maps to MAIN PORT, 1 to EXT2, and
    // everything else to the return branch.
    selectedChannel = JOptionPane.showOptionDialog(null, "Select Compensation Channel:",
            "Compensation Channel", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            choices, choices[0]);
    if (selectedChannel == 0) {
      channelName = "MAIN PORT";
    } else if (selectedChannel == 1) {
      channelName = "EXT2";
    } else {
      // "Cancel" chosen or dialog closed
      return;
    }

    // The setup reads channelName, so it can only be built after the choice; here it uses
    // sampleCount 500.
    b();

    JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "DDS-DAC Compensation:\nShort: R-WS-GND on " + choices[selectedChannel]);
    System.out.println("Calibrating INA Offset");
    // Mode 0 averages 500 readings into averagedInaOffset, which every later pass subtracts.
    a();
    MathDspUtils.sleepMillis(100);
    a(0);

    JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "DDS-DAC Compensation:\nShort: W-WS-GND and R-C on " + choices[selectedChannel]);
    System.out.println("Compensating DDS-DAC Offset");
    // b() reads sampleCount, so the setup is rebuilt to make each compensation pass stream 100
    // readings.
    sampleCount = 100;
    b();
    a();
    MathDspUtils.sleepMillis(100);
    // The post-decrement allows at most 1000 passes; when they run out maxIterations ends at -1.
    while (maxIterations-- > 0 && Math.abs(ddsOffset) > tolerance) {
      samples.clear();
      a(1);
      MathDspUtils.sleepMillis(100);
    }

    if (maxIterations <= 0) {
      JOptionPane.showMessageDialog(owner.controller.getMainWindow(),
              "Measurement did not converge. FAIL", "",
              JOptionPane.ERROR_MESSAGE);
      return;
    }

    c();
  }

  /**
   * Resets the compensation, drops every pending device entry, then sends one fresh command.
   */
  private void a() {
    owner.resetCompensation();
    // Polls until the device reports zero pending spectra, so entries left from an earlier stream
    // are taken off before the next one starts.
    while (owner.device.getPendingSpectraCount() != 0) {
      owner.device.pollSpectra();
    }
    owner.controller.getCommLink().sendCommand(owner.device.getRealValueModeCommand());
  }

  /**
   * Builds measurementConfig from the current sampleCount and channelName with a fixed block,
   * reference and voltage range; called again whenever sampleCount changes.
   */
  private void b() {
    try {
      measurementConfig = new MeasurementSetup2(owner.device, sampleCount, 2, channelName, new int[0][], 1);
      measurementConfig.setZRef("100");
      measurementConfig.addBlockWithUnit(1000, 1000, 1, 0, 1.0,
              50, 20, 0, 0, 0, 0);
      measurementConfig.setVoltRange(CommandFactory.VoltageRange.X11);
    } catch (Exception e1) {
      return;
    }
  }

  /**
   * Starts a new Streamer on measurementConfig and waits while its first state entry is 0. It
   * returns without measuring if that state becomes -2 (busy, shown to the user) or -1. Mode 0
   * records every reading into the INA series and averages the series. Mode 1 sends the
   * compensation, averages the readings after the first 50, and updates ddsOffset and
   * compensation. Any other mode only starts and joins the streamer.
   */
  private void a(int mode) {
    int i;
    FrequencySpectrum[] spectra;
    measuredValue = 0.0D;
    // The earlier streamer releases its setup before a new one is created on the same
    // configuration.
    if (measurementThread != null) {
      measurementThread.releaseSetup();
    }
    measurementThread = new Streamer(owner.controller, owner.device, measurementConfig);
    measurementThread.start();

    while (measurementThread.getState()[0] == 0) {
      MathDspUtils.sleepMillis(100);
    }
    if (measurementThread.getState()[0] == -2) {
      JOptionPane.showMessageDialog(null, "Could not start measuring because device was still measuring", "",
              JOptionPane.ERROR_MESSAGE);
      return;
    } else if (measurementThread.getState()[0] == -1) {
      return;
    }

    if (mode == 0) {
      for (i = 0; i < sampleCount; i++) {
        spectra = measurementThread.getSpectra()[0];
        // A null result is not counted: i steps back and the loop retries after 10 ms, so exactly
        // sampleCount non-null results are consumed.
        if (spectra == null) {
          i--;
          MathDspUtils.sleepMillis(10);
          continue;
        }
        measuredValue = owner.device.measuredValue;
        inaOffsetSeries.addSample((double) inaOffsetSeries.getLength(), measuredValue);
        System.out.println("INA Offset: " + measuredValue);
        offsetPlot.repaint();
      }

      // The mean covers the whole series, not only the readings of this call.
      averagedInaOffset = Statistics.mean(inaOffsetSeries.getY());
      System.out.println("Averaged INA Offset: " + averagedInaOffset);
    } else if (mode == 1) {
      owner.controller.getCommLink().sendCommand(CommandFactory.setOffset(compensation));
      for (i = 0; i < sampleCount; i++) {
        spectra = measurementThread.getSpectra()[0];
        if (spectra == null) {
          i--;
          MathDspUtils.sleepMillis(10);
        } else {
          // Readings with i 0 to 49 are skipped, so with sampleCount 100 the mean uses the last
          // 50.
          if (i > 49) {
            samples.add(owner.device.measuredValue);
          }
        }
      }

      measuredValue = Statistics.mean(samples);
      ddsOffset = measuredValue - averagedInaOffset;
      // Proportional step: with gain 0.075, a ddsOffset of 0.02 lowers compensation by 0.0015; a
      // negative offset raises it.
      compensation -= gain * ddsOffset;
      System.out.println("DDS-DAC Offset: " + ddsOffset);
      System.out.println("DDS-DAC Compensation: " + compensation);
      ddsOffsetSeries.addSample((double) ddsOffsetSeries.getLength(), ddsOffset);
      offsetPlot.repaint();
    }
    try {
      measurementThread.join();
    } catch (Exception e1) {
    }
  }

  private void c() {
    System.out.println("-------Results---------");
    System.out.println("DDS-DAC Offset: " + ddsOffset);
    System.out.println("Averaged INA Offset: " + averagedInaOffset);
    System.out.println("DDS-DAC Compensation: " + compensation);
    // timeOut is shared by both ack waits, so together they last at most about 100 × 10 ms; time
    // spent in the first wait is gone for the second.
    int timeOut = 100;
    while (timeOut-- > 0 && !owner.device.isAckReceived())
      MathDspUtils.sleepMillis(10);
    // The final compensation goes into the DDS offset slot, then the live output offset used
    // while measuring (CommandFactory.setOffset) is returned to 0.
    owner.controller.getCommLink().sendCommand(owner.helper.setDdsOffset(compensation));
    owner.controller.getCommLink().sendCommand(CommandFactory.setOffset(0));

    // Waiting is enabled only around readConfig, and the ack flag is reset first so the check
    // after it sees only this command's answer.
    owner.controller.getCommLink().setWaitEnabled(true);
    owner.device.resetAck();
    owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
    while (timeOut-- > 0 && !owner.device.isAckReceived())
      MathDspUtils.sleepMillis(10);
    owner.controller.getCommLink().setWaitEnabled(false);
    if (!owner.device.isAckReceived()) {
      System.out.println("NAck on save settings");
    }
    JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Compensation Done! Offset-Value: " + MathDspUtils.formatScientific(compensation, 5));
  }
}
