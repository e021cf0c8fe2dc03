/*
 * Runs an interactive test that measures the device at several PLL settings. A 40-block setup (20
 * blocks at ADC rate 2.5e6, then 20 at 6.25e6) is sent with its sweep commands, and a control
 * dialog, a stats frame and two plot windows are opened. The loop polls pairs of spectra, plots
 * the newest, and appends the mean of each 20-block group to the series of the current PLL
 * setting. The button listeners share pllIndex and skipFirst and can switch settings while the
 * loop runs. The loop ends when the general-test toggle is cleared or running is false.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.SignalStatsPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

final class PllSweepThread extends Thread {
  /**
   * Ends the measurement loop when false; this class itself only reads it.
   */
  private boolean running = true;
  /**
   * PLL values cycled by the next-PLL button. pllIndex selects the active value and the row of the
   * signal arrays that receives new samples.
   */
  int[] pllSteps = {1, 4, 20};
  int pllIndex = 0;
  /**
   * Set whenever the measurement starts or restarts, so that the loop drops the first spectrum
   * pair received afterwards.
   */
  boolean skipFirst = true;
  final MeasurementTester owner;
  
  PllSweepThread(MeasurementTester measurementTester, String name) {
    super(name);
    owner = measurementTester;
  }
  
  @Override
  public final void run() {
    // Block parameters by index: 0-19 use ADC rate 2.5e6 and 20-39 use 6.25e6. The DDS frequency,
    // the amplitude of 0.1 and the 50000 samples are the same for every block.
    double[] fdds = new double[40];
    double[] fadc = new double[40];
    double[] amp = new double[40];
    int[] sampleCount = new int[40];
    int i;
    for(i = 0; i < 20; i++) {
      fdds[i] = 8016.76074;
      fadc[i] = 2.5e6;
      amp[i] = 100 / 1000.;
      sampleCount[i] = 50000;
    }
    for(; i < 40; i++) {
      fdds[i] = 8016.76074;
      fadc[i] = 6.25e6;
      amp[i] = 100 / 1000.;
      sampleCount[i] = 50000;
    }
    MeasurementSetup2 setup;
    try {
      setup = new MeasurementSetup2(owner.device, 0, 2, "MAIN PORT", new int[0][], 0);
    }
    catch(Exception e1) {
      // If the setup cannot be built, the thread ends before sending anything.
      return;
    }
    for(i = 0; i < 40; i++)
      setup.addSingleBlock(fdds[i], fadc[i], sampleCount[i], 1, 1., 1, amp[i], 20);
    owner.device.applySetup(setup);
    owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
    owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 1, 1));
    // One sweep command per setup row. The row values are taken by position, and the amplitude
    // comes from the local array at the same index.
    for(i = 0; i < setup.getRowCount(); i++) {
      double[] row = setup.getRow(i);
      owner.controller.getCommLink().sendCommand(owner.helper.buildSweepCommandDefault(row[1], amp[i], (int)row[2], row[0], (int)row[5], 1., row[11]));
    }
    owner.controller.getCommLink().sendCommand(owner.device.getDualModeCommand());
    skipFirst = true;
    // Starts at pllSteps[0] = 1, while the button label below shows the next value, pllSteps[1] =
    // 4.
    owner.controller.getCommLink().sendCommand(owner.helper.setPllSetting(pllSteps[pllIndex]));
    final PlotWindow pw;
    (pw = new PlotWindow()).addEmptyPlotter();
    pw.showWindow();
    JPanel p = new JPanel(new GridBagLayout());
    final JButton nextPLLButton;
    (nextPLLButton = new JButton("new PLL (" + pllSteps[pllIndex + 1] + ")")).addActionListener(new ActionListener() {
      @Override
      public final void actionPerformed(ActionEvent event) {
        owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
        MathDspUtils.sleepMillis(500);
        // Advances cyclically. Pressing at index 1 moves to index 2 (value 20), and the label
        // wraps to show "new PLL (1)". The burst is stopped, the PLL is set, the setup is
        // reapplied and skipFirst is set before the burst restarts.
        pllIndex++;
        if(pllIndex == pllSteps.length)
          pllIndex = 0;
        owner.controller.getCommLink().sendCommand(owner.helper.setPllSetting(pllSteps[pllIndex]));
        int tmp;
        if((tmp = pllIndex + 1) == pllSteps.length)
          tmp = 0;
        nextPLLButton.setText("new PLL (" + pllSteps[tmp] + ")");
        owner.device.applySetup(setup);
        skipFirst = true;
        CommLink link = owner.controller.getCommLink();
        CommandFactory commands = owner.helper;
        link.sendCommand(CommandFactory.startBurst(0));
      }
    });
    final JButton clkShiftPlusButton;
    (clkShiftPlusButton = new JButton("ClkShift>>")).addActionListener(new ActionListener() {
      @Override
      public final void actionPerformed(ActionEvent event) {
        // The two clock-shift buttons send fixed command arrays that differ only in their sixth
        // value.
        owner.controller.getCommLink().sendCommand(new int[]{0x8a, 0x05, 0x0a, 0x02, 0x00, 0x01, 0x0a, 0x8a});
      }
    });
    final JButton clkShiftMinusButton;
    (clkShiftMinusButton = new JButton("ClkShift<<")).addActionListener(new ActionListener() {
      @Override
      public final void actionPerformed(ActionEvent event) {
        owner.controller.getCommLink().sendCommand(new int[]{0x8a, 0x05, 0x0a, 0x02, 0x00, 0x02, 0x0a, 0x8a});
      }
    });
    final JButton automaticModeButton = new JButton("automaticMode");
    final JButton automaticModeButton2 = new JButton("automaticMode2");
    MathDspUtils.addToGridBag(p, nextPLLButton, 0, 0);
    MathDspUtils.addToGridBag(p, clkShiftPlusButton, 0, 1);
    MathDspUtils.addToGridBag(p, clkShiftMinusButton, 0, 2);
    MathDspUtils.addToGridBag(p, automaticModeButton, 0, 3);
    MathDspUtils.addToGridBag(p, automaticModeButton2, 0, 4);
    JDialog d;
    (d = new JDialog()).setContentPane(p);
    d.pack();
    d.setVisible(true);
    final SignalStatsPanel statsPanelAdc1 = new SignalStatsPanel();
    final SignalStatsPanel statsPanelAdc2 = new SignalStatsPanel();
    // Rows follow the PLL values and columns the two ADC-rate groups. signals gets one mean per
    // loop pass, while signals2 holds the latest 20 amplitudes and feeds the stats panels.
    final Signal[][] signals = new Signal[pllSteps.length][2];
    final Signal[][] signals2 = new Signal[pllSteps.length][2];
    for(i = 0; i < signals.length; i++) {
      signals[i] = new Signal[2];
      signals[i][0] = new Signal("PLL" + pllSteps[i] + "ADC" + 2.5e6);
      signals[i][1] = new Signal("PLL" + pllSteps[i] + "ADC" + 6.25e6);
      signals2[i] = new Signal[2];
      signals2[i][0] = new Signal(0);
      signals2[i][0].setName("PLL" + pllSteps[i] + "ADC" + 2.5e6);
      statsPanelAdc1.addSignal(signals2[i][0]);
      signals2[i][1] = new Signal(0);
      signals2[i][1].setName("PLL" + pllSteps[i] + "ADC" + 6.25e6);
      statsPanelAdc2.addSignal(signals2[i][1]);
    }
    JFrame statsFrame = new JFrame();
    JPanel statsPanel;
    MathDspUtils.addToGridBag(statsPanel = new JPanel(new GridBagLayout()), statsPanelAdc1, 0, 1);
    MathDspUtils.addToGridBag(statsPanel, statsPanelAdc2, 0, 2);
    statsFrame.setContentPane(statsPanel);
    statsFrame.pack();
    statsFrame.setVisible(true);
    final PlotWindow pw2;
    (pw2 = new PlotWindow()).showWindow();
    // pw2 gets one plotter per PLL value, each showing both mean series for that value. Only
    // plotters after the first are added here.
    for(int i1 = 0; i1 < pllSteps.length; i1++) {
      if(i1 != 0)
        pw2.addEmptyPlotter();
      ((Plotter)pw2.getPlotters().get(i1)).setCaption("MeanSpecU, PLL=" + pllSteps[i1]);
      pw2.updateSignal(i1, signals[i1][0]);
      pw2.updateSignal(i1, signals[i1][1]);
    }
    // Both automatic-mode listeners receive this thread and the shared arrays, so they act on the
    // same pllIndex, skipFirst and series as the loop.
    automaticModeButton.addActionListener(new StufenBugTestListener(this, nextPLLButton, clkShiftPlusButton, clkShiftMinusButton, 
                                                                         signals2, setup, signals, pw, pw2, statsPanelAdc1, 
                                                                         statsPanelAdc2));
    automaticModeButton2.addActionListener(new PllShiftSweepListener(this, signals, signals2));
    // Pending spectra are cleared before the first burst, so the count of 2 below refers only to
    // new results.
    while(owner.device.getPendingSpectraCount() != 0)
      owner.device.pollSpectra();
    CommLink link1 = owner.controller.getCommLink();
    CommandFactory commands1 = owner.helper;
    link1.sendCommand(CommandFactory.startBurst(0));
    i = 0;
    while(owner.generalTestToggle.isSelected() && running) {
      // Waits until exactly two spectra are pending, then polls twice. Only the first element of
      // the first poll is used; the second result is discarded.
      while(owner.device.getPendingSpectraCount() != 2)
        MathDspUtils.sleepMillis(10);
      FrequencySpectrum specU = owner.device.pollSpectra()[0];
      owner.device.pollSpectra();
      // the first spectra after a (re)started measurement are discarded
      if(skipFirst) {
        skipFirst = false;
        continue;
      }
      double[] amps = specU.getAbsoluteValues();
      Signal s = new Signal(40);
      Signal s1 = new Signal(40);
      // i advances twice per pass, so the two plotted signals get different names.
      s.setName("SpecU-" + (i++) + "(" + pllSteps[pllIndex] + ")");
      s.setXData(specU.getFrequencies());
      s.setYData(specU.getAbsoluteValues());
      s1.setName("SpecU-" + (i++) + "(" + pllSteps[pllIndex] + ")");
      s1.setXData(MathUtil.arithmeticSequence(1., 40, 1.));
      s1.setYData(amps);
      pw.updateSignal(0, s);
      pw.updateSignal(1, s1);
      // x is the series' current length, so each pass appends at the next integer. y is the mean
      // amplitude of one 20-block group, matching the 2.5e6 and 6.25e6 blocks.
      signals[pllIndex][0].addSample(signals[pllIndex][0].getLength(), Statistics.mean(MathUtil.subArray(amps, 20, 0)));
      signals[pllIndex][1].addSample(signals[pllIndex][1].getLength(), Statistics.mean(MathUtil.subArray(amps, 20, 20)));
      signals2[pllIndex][0].setColumns(MathUtil.fill(0., 20), MathUtil.subArray(amps, 20, 0));
      signals2[pllIndex][1].setColumns(MathUtil.fill(0., 20), MathUtil.subArray(amps, 20, 20));
      pw2.repaint();
    }
    // Runs once the toggle is cleared or running is false; stops the burst, sets the standard mode
    // back and closes the control dialog.
    owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
    owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
    d.dispose();
  }
}
