/*
 * Takes ten repeated spectra from the current setup through a Streamer, plots each one against the
 * first, then plots and stores the mean and spread computed by SpectrumStatistics. The setup's
 * repeat count is forced to 10 for the run and set back only after the statistics are plotted.
 * Each spectrum and each statistic signal is also added to the main window's device data. Finally
 * the user is asked whether to save the statistics to a timestamped file on the desktop.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

/**
 * The statistics thread.
 */
final class StatisticsThread extends Thread {
    
    /** The tester. */
    private MeasurementTester tester;

    /**
     * Instantiates a new statistics thread.
     *
     * @param tester the tester
     * @param name the name
     */
    StatisticsThread(MeasurementTester tester, String name) {
        super(name);
        this.tester = tester;
    }
    /**
     * Gets called as a results of the invoked start method.
     */

    @Override
    public final void run() {
        // The cast requires the current setup to be a MeasurementSetup2, otherwise a
        // ClassCastException ends the thread before anything starts.
        final MeasurementSetup2 cursetup = (MeasurementSetup2) tester.controller.getCurrentSetup();
        // The previous repeat count is kept so it can be restored at the end.
        final int oldRepeat = cursetup.getRepeat();
        cursetup.setRepeat(10);
        final FrequencySpectrum[] specs = new FrequencySpectrum[10];
        final Streamer st = new Streamer(tester.controller, tester.device, cursetup);
        st.start();
        // Waits until the streamer has started (state leaves 0) before the plot window is opened;
        // there is no timeout.
        while(st.getState()[0] == 0) { MathDspUtils.sleepMillis(10); }
        // The new window is taken as the last one in the controller's list.
        tester.controller.createPlotterWindow();
        PlotterWindow pwTmp = tester.controller.getPlotterWindows().lastElement();
        // Each group of labels goes on whichever plotter is last at that moment, with clearPlotter
        // called between the groups.
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setCaption("Abs");
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setYAxisLabel("Z[Ω]");
        pwTmp.clearPlotter();
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setCaption("absolut Difference");
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setYAxisLabel("dZ[Ω]");
        pwTmp.clearPlotter();
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setCaption("relative Difference");
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
        pwTmp.getPlotters().get(pwTmp.getPlotters().size() - 1).setYAxisLabel("dZ[%]");
        // Collects exactly ten spectra into specs, in the order the streamer delivers them.
        for (int i = 0; i < 10; i++) {
            final FrequencySpectrum[] tempSpecs = st.getSpectra()[0];
            if(tempSpecs == null) {
                // When the streamer has nothing yet, i is stepped back so the same slot is retried
                // after 10 ms; this retry has no limit.
                i--;
                MathDspUtils.sleepMillis(10);
                continue;
            }
            // specs[0] is the reference for both difference plots; for i = 0 both differences are
            // zero.
            specs[i] = tempSpecs[0];
            specs[i].setName("StatRes_" + i);
            // Progress is (i+1)*10 percent, for example i = 3 gives 40.
            tester.controller.getProgressBar().setValue((int)((i+1)*100.0/10));
            pwTmp.addSignalAt(0, new Signal(specs[i].getFrequencies(),specs[i].getAbsoluteValues(), "" + i));
            // The absolute difference is |Z_i| minus |Z_0| per frequency, for example 202 against
            // 200 gives 2 ohms.
            pwTmp.addSignalAt(1,new Signal(specs[i].getFrequencies(),MathUtil.subtract(specs[i].getAbsoluteValues(),specs[0].getAbsoluteValues()), "" + i));
            // The relative difference divides by |Z_0| and scales to percent, so 202 against 200
            // gives 1 percent.
            pwTmp.addSignalAt(2,new Signal(specs[i].getFrequencies(),MathUtil.multiplyScalar(MathUtil.divide(MathUtil.subtract(specs[i].getAbsoluteValues(),specs[0].getAbsoluteValues()),specs[0].getAbsoluteValues()),100.0), "" + i));
            
            // Each spectrum is stored under its own channel name in the current setup.
            tester.controller.getMainWindow().getDeviceView().getData().addSpectrumToSetupChannel(specs[i], specs[i].getChannelName(), (MeasurementSetup2) tester.controller.getCurrentSetup());
            
        }
        // The statistics are computed over all ten spectra, and every result is plotted over the
        // first spectrum's frequencies.
        final SpectrumStatistics statRes = new SpectrumStatistics(specs);
        tester.controller.createPlotterWindow();
        final PlotterWindow pw = tester.controller.getPlotterWindows().lastElement();
        Signal s = new Signal(specs[0].getFrequencies(),statRes.getAbsMean(), "FrontEndTest - ABS");
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(s);
        pw.addSignal2(s);
        pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("Abs");
        pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
        pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("Z[Ω]");
        s = new Signal(specs[0].getFrequencies(),statRes.getRelativeAbsSD(), "FrontEndTest - relSdAbs");
        pw.showSignal(s);
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(s);
        pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("relative standard deviation of Abs");
        pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
        pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("RSD[%]");
        s = new Signal(specs[0].getFrequencies(),statRes.getPhaseMean(), "FrontEndTest - Phase");
        pw.showSignal(s);
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(s);
        pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("Phase");
        pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
        pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("Phase[?");
        s = new Signal(specs[0].getFrequencies(),statRes.getPhaseSD(), "FrontEndTest - SdAbs");
        pw.showSignal(s);
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(s);
        pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("standard deviation of Phase");
        pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
        pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("SD[?");
        // The repeat count is restored only here, after all ten spectra have arrived.
        cursetup.setRepeat(oldRepeat);
        // Only the Yes answer saves; No, Cancel or closing the dialog discard the results.
        final int dialogButton = JOptionPane.showConfirmDialog(null, "Save Results?");
        if (dialogButton == JOptionPane.YES_OPTION) {
            statRes.save(MathDspUtils.desktopDir + "StatRes\\" + System.currentTimeMillis() + ".statRes");
        }
    }
}
