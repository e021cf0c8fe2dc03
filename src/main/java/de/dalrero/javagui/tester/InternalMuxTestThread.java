/*
 * Runs a 32-channel multiplexer measurement on its own thread. After an instruction dialog, it
 * applies one frequency-block setup and opens a plotter window holding three reference curves.
 * Then, for each channel in turn, it selects the channel, drains leftover spectra, runs a burst of
 * 10 spectra, and averages and plots them. The owner's internalMuxTestToggle is polled while
 * waiting for spectra; clearing it stops the burst and ends the run. The owner supplies device,
 * controller and helper, and the thread reads them without synchronization.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class InternalMuxTestThread extends Thread {

    private MeasurementTester owner;

    InternalMuxTestThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Element k holds channel k+1, so the loop counter k maps directly to the selected
        // channel.
        int[] muxChannels = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
        // These reference magnitudes are only plotted, against x values 1 to 16, or 1 to 32 for
        // the 32x2 table, so the measured curve can be compared by eye.
        double[] expectedValuesMux1408 = new double[]{1.1034E4D, 1.2959E4D, 1.1994E4D, 1.4979E4D, 1.9869E4D, 1.5973E4D, 2.2003E4D, 1.7915E4D, 2.3869E4D, 2.9837E4D, 2.7041E4D, 3.5995E4D, 3.9035E4D, 4.711E4D, 4.2998E4D, 5.1005E4D};
        double[] expectedValuesMux16x4 = new double[]{1.1034E4D, 1.9869E4D, 1.2959E4D, 1.5973E4D, 1.1994E4D, 2.2003E4D, 1.4979E4D, 1.7915E4D, 2.3869E4D, 3.9035E4D, 2.9837E4D, 4.711E4D, 2.7041E4D, 4.2998E4D, 3.5995E4D, 5.1005E4D};
        double[] expectedValuesMux32x2 = new double[]{99.605D, 109.589D, 120.048D, 130.128D, 150.505D, 160.001D, 179.882D, 199.88D, 220.653D, 242.347D, 269.648D, 300.326D, 328.42D, 358.054D, 387.909D, 427.777D, 468.135D, 512.408D, 559.066D, 617.829D, 679.572D, 747.752D, 821.893D, 906.687D, 995.2D, 1499.6D, 1993.9D, 3595.1D, 5583.8D, 6280.5D, 8200.9D, 9964.9D};
        JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "InternalMuxTest\nDieser Test testet das InternalMuxModul (Mux1408, Mux16x4, Mux32x2).\nDazu muss der \"Mux1408 Testadapter\" an den entsprechenden Slots angeschlossen werden.\nDann wird auf den Kan?en 1 bis 16 (bzw. 1 bis 32) eine Messung durchgef?rt.\nZur Auswertung des Tests wird die Widerstandstabelle aus dem Mux1408Topic (f? die 4Pkt Muxe) bzw. aus dem Mux32x2Topic (f? die 2Pkt Muxe)\ngenommen und die Widerstandswerte verglichen.\nDer Test gilt als bestanden, wenn alle Kan?e erfolgreich schalten.");
        MeasurementSetup2 setup = null;

        // If building the setup throws, the trace is printed and setup stays null, and the run
        // continues with that value.
        try {
            (setup = new MeasurementSetup2(owner.device, 10, 2, "MAIN PORT", new int[0][], 0))
                    .addBlock(10000.0D, 20000.0D, 10, 1, 1.0D, 0.1D, 20, 0.0D, 0.0D, 0.0D);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The array is reused for every channel; each burst overwrites all 10 slots before they
        // are averaged.
        FrequencySpectrum[] specs = new FrequencySpectrum[10];
        owner.device.applySetup(setup);
        owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
        Signal[] muxSignals = new Signal[32];
        owner.controller.createPlotterWindow();

        // Works on the window just created by createPlotterWindow, found as the last element of
        // the window list, and labels that window's last plotter.
        PlotterWindow plotterWindow;
        ((Plotter) (plotterWindow = owner.controller.getPlotterWindows().lastElement()).getPlotters().get(plotterWindow.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");
        ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size() - 1)).setYAxisLabel("|Z| [\u2126]");
        plotterWindow.clearPlotter();
        plotterWindow.addSignal2(new Signal(new double[]{1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D, 13.0D, 14.0D, 15.0D, 16.0D}, expectedValuesMux1408, "expectedValuesMux1408"));
        plotterWindow.addSignal2(new Signal(new double[]{1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D, 13.0D, 14.0D, 15.0D, 16.0D}, expectedValuesMux16x4, "expectedValuesMux16x4"));
        plotterWindow.addSignal2(new Signal(new double[]{1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D, 13.0D, 14.0D, 15.0D, 16.0D, 17.0D, 18.0D, 19.0D, 20.0D, 21.0D, 22.0D, 23.0D, 24.0D, 25.0D, 26.0D, 27.0D, 28.0D, 29.0D, 30.0D, 31.0D, 32.0D}, expectedValuesMux32x2, "expectedValuesMux32x2"));
        // Gets one point per channel: x is the channel number and y is the averaged magnitude at
        // the first scan point, the 10 kHz start.
        Signal muxSig = new Signal("Signal");
        plotterWindow.addSignalAt(1, muxSig);
        ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size() - 1)).setXAxisLabel("InternalMuxChannel#");
        ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size() - 1)).setYAxisLabel("|Z| [\u2126]");

        // Every channel repeats the full command sequence (default measurement config, register
        // selection with the channel number for both arguments, output enable, and the 10 kHz to
        // 20 kHz scan with 10 points), so no state is carried over from the previous channel.
        for (int k = 0; k < 32; k++) {
            owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 3, 1));
            owner.controller.getCommLink().sendCommand(CommandFactory.setRegisters2(muxChannels[k], muxChannels[k]));
            owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(10000.0D, 20000.0D, 10, 1, 1.0D, 0.1D));

            // Discards spectra left over from the previous channel so that the burst below yields
            // only this channel's data.
            while (owner.device.getPendingSpectraCount() != 0) {
                owner.device.pollSpectra();
            }

            owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(10));

            for (int i = 0; i < 10; i++) {
                // Waits in 10 ms steps for a spectrum; checking the toggle here lets the user
                // cancel even while no data arrives.
                while (owner.device.getPendingSpectraCount() == 0 && owner.internalMuxTestToggle.isSelected()) {
                    MathDspUtils.sleepMillis(10);
                }

                // On cancel the burst is stopped before returning, and the final refresh is
                // skipped.
                if (!owner.internalMuxTestToggle.isSelected()) {
                    owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
                    return;
                }

                // Only the first spectrum of each poll is kept.
                specs[i] = owner.device.pollSpectra()[0];
                // Progress restarts for each channel's burst: for example, i = 4 gives 5 × 100 /
                // 10 = 50.
                owner.controller.getProgressBar().setValue((int) ((i + 1) * 100.0D / 10.0D));
            }

            owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            // The 10 spectra are averaged, and the x values are taken from the first one, so all
            // spectra are assumed to share one frequency grid.
            muxSignals[k] = new Signal(specs[0].getFrequencies(), FrequencySpectrum.average(specs).getAbsoluteValues());
            muxSignals[k].setName("Signal-MuxCh" + (k + 1));
            plotterWindow.addSignalAt(0, muxSignals[k]);
            muxSig.addSample((double) (k + 1), muxSignals[k].getYAt(0));
            plotterWindow.refresh();
        }

        plotterWindow.refresh();
    }
}
