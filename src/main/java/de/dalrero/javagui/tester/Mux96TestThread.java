/*
 * Tests a 96-channel plate multiplexer one channel at a time, each step confirmed in a dialog. For
 * each channel it sends a channel-select frame and starts a Streamer with one shared setup. It
 * then collects three spectra, shown live in plotter 1, and stores and plots their average in
 * plotter 0 and in the main window's device data. mux96Toggle is polled to cancel, and it is
 * cleared at the end however the loop exits.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.MeasurementThread;
import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class Mux96TestThread extends Thread {

    private MeasurementTester owner;

    Mux96TestThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        // If the setup throws, only the trace is printed, and every Streamer below receives the
        // null setup.
        MeasurementSetup2 setup = null;

        try {
            (setup = new MeasurementSetup2(owner.device, 0, 2, "EXT2", new int[0][], 0))
                    .addBlock(1000.0D, 1000000.0D, 101, 1, 1.0D, 100.0D, 20, 0.0D, 0.0D, 0.0D);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Index channelIndex holds channel channelIndex+1; the array is used for the dialog text,
        // the select frame and the curve names.
        int[] organoPlateMuxChannels = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96};
        PlotWindow plotWindow;
        (plotWindow = new PlotWindow()).addEmptyPlotter();
        plotWindow.showWindow();
        ((Plotter) plotWindow.getPlotters().get(0)).setCaption("AVG");
        ((Plotter) plotWindow.getPlotters().get(0)).setXAxisLabel("f[Hz]");
        ((Plotter) plotWindow.getPlotters().get(0)).setYAxisLabel("|Z| [Ohm]");
        ((Plotter) plotWindow.getPlotters().get(1)).setCaption("Current Channel Specs");
        ((Plotter) plotWindow.getPlotters().get(1)).setXAxisLabel("f[Hz]");
        ((Plotter) plotWindow.getPlotters().get(1)).setYAxisLabel("|Z| [Ohm]");
        // Holds three live curves, one per spectrum of the current channel, sized for the setup's
        // 101 points; NaN y data keeps them blank until a spectrum arrives.
        Signal[] currentChannelSig = new Signal[3];

        for (int i = 0; i < 3; i++) {
            currentChannelSig[i] = new Signal(101);
            currentChannelSig[i].setName("currentChSig#" + (i + 1));
            currentChannelSig[i].setYData(MathUtil.fill(Double.NaN, 101));
            plotWindow.updateSignal(1, currentChannelSig[i]);
        }

        String[] options = new String[]{"next channel", "cancel"};
        // The frame is built once; only element 4 is rewritten per channel with the channel
        // number.
        int[] organoPlateChannelCmd = MathDspUtils.newNestedFrame(131, 144, 1);

        // The loop ends after 96 channels, when the toggle is cleared, or when the dialog returns
        // anything but 0 ("next channel"), which includes cancel and closing the dialog.
        for (int channelIndex = 0; channelIndex < 96 && owner.mux96Toggle.isSelected()
                && JOptionPane.showOptionDialog(owner.controller.getMainWindow(),
                "Next Channel to test will be " + organoPlateMuxChannels[channelIndex], "Organo Plate Mux Teste", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == 0; channelIndex++) {
            organoPlateChannelCmd[4] = organoPlateMuxChannels[channelIndex];
            owner.controller.getCommLink().sendCommand(organoPlateChannelCmd);
            MeasurementThread streamer;
            (streamer = new Streamer(owner.controller, owner.device, setup)).start();

            // State 0 is polled until the streamer leaves it; states -1 and -2 are only printed,
            // and the run goes on.
            while (streamer.getState()[0] == 0) {
                MathDspUtils.sleepMillis(10);
            }

            if (streamer.getState()[0] == -1 || streamer.getState()[0] == -2) {
                System.out.println("Streamer Error: " + streamer.getState()[0]);
            }

            FrequencySpectrum[] specs = new FrequencySpectrum[3];

            for (int i = 0; i < 3 && owner.mux96Toggle.isSelected(); i++) {
                FrequencySpectrum[] tempSpecs;
                if ((tempSpecs = streamer.getSpectra()[0]) == null) {
                    // no spectrum yet, retry this index
                    i--;
                    MathDspUtils.sleepMillis(10);
                } else {
                    // Progress per channel: i = 0, 1 and 2 give 33, 66 and 100.
                    owner.controller.getProgressBar().setValue((int) ((i + 1) * 100.0D / 3.0D));
                    specs[i] = tempSpecs[0];
                    currentChannelSig[i].setXData(specs[i].getFrequencies());
                    currentChannelSig[i].setYData(specs[i].getAbsoluteValues());
                    plotWindow.repaint();
                }
            }

            // On cancel the streamer is stopped and the loop leaves before averaging, since specs
            // may be only partly filled.
            if (!owner.mux96Toggle.isSelected()) {
                streamer.requestStop();
                break;
            }

            FrequencySpectrum avgSpec;
            (avgSpec = FrequencySpectrum.average(specs)).setName("AVG Ch " + organoPlateMuxChannels[channelIndex]);
            // Adding the average to the device view data keeps the result after the plot window is
            // closed.
            owner.controller.getMainWindow().getDeviceView().getData().addSpectrum(avgSpec);
            Signal avgSpecSig;
            (avgSpecSig = new Signal(avgSpec.getFrequencies(), avgSpec.getAbsoluteValues())).setName("AVG Ch " + organoPlateMuxChannels[channelIndex]);
            plotWindow.updateSignal(0, avgSpecSig);
            // After the stop request, the loop waits for state -1 so that the next channel's
            // streamer never runs alongside this one.
            streamer.requestStop();

            while (streamer.getState()[0] != -1) {
                MathDspUtils.sleepMillis(10);
            }

            // Resets the live curves to NaN so the next channel doesn't show this channel's
            // spectra.
            for (int i = 0; i < 3; i++) {
                currentChannelSig[i].setYData(MathUtil.fill(Double.NaN, 101));
            }

            plotWindow.repaint();
        }

        // Clears the toggle on every exit path, including a cancelled dialog and all 96 channels
        // done.
        owner.mux96Toggle.setSelected(false);
    }
}
