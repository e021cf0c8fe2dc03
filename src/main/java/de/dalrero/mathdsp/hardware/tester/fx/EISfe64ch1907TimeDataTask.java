/*
 * Runs one time-data measurement on the Eis64ChDevice. It drains old frames and spectra,
 * configures the sweep for one channel row, starts a burst and collects voltage and current frames
 * into two signals. Collection stops when a spectrum arrives, when the toggle is released, or
 * after about 2 s without a frame. On success it saves both signals under a new time-named folder,
 * fits a sine to each to get complex voltage and current amplitudes, and prints a scaled ratio as
 * resistance. The work lives in run, which the thread started by EISfe64ch1907TesterFx executes;
 * call returns null.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javafx.concurrent.Task;

final class EISfe64ch1907TimeDataTask extends Task {
    private EISfe64ch1907TesterFx owner;

    EISfe64ch1907TimeDataTask(EISfe64ch1907TesterFx owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // A new folder for each run, named by the current time in milliseconds under the desktop
        // directory, with backslash separators built into the string.
        String folderName = MathDspUtils.desktopDir + "Dalrero Eisfe\\" + System.currentTimeMillis() + "\\";
        Eis64ChDevice eisfe = (Eis64ChDevice) this.owner.tester.getDevice();
        // Old frames are discarded and queued spectra drained until pollSpectra returns null,
        // because the receive loop treats any pending spectrum as the end of this burst.
        eisfe.clearFrames();
        while (eisfe.pollSpectra() != null) {
            //noinspection UnnecessaryContinue
            continue;
        }
        // One channel row of seven values; its comma-joined text, 1,1,0,0,1,1,3, becomes part of
        // the signal names.
        int[][] channels = new int[][]{
                new int[]{
                        1,1, 0, 0, 1, 1, 3
                }
        };
        // Two signals per channel row, voltage at index 2i and current at 2i+1; the values of each
        // frame are written into this array by position.
        Signal[] timeDataSignals = new Signal[2];
        for (int i = 0; i < channels.length; i++) {
            String text = "";
            for (int j = 0; j < channels[i].length; j++) {
                if (j != 0) {
                    text += ",";
                }
                text += channels[i][j];
            }
            timeDataSignals[i * 2] = new Signal(text + " Voltage");
            timeDataSignals[i * 2].setBufferSize(1000);
            timeDataSignals[i * 2 + 1] = new Signal(text + " Current");
            timeDataSignals[i * 2 + 1].setBufferSize(1000);
        }
        double time = 0.0;
        //set Parameters
        eisfe.configureSweep(new double[]{10},
                new double[]{10},
                new int[]{1},
                new int[]{0},
                channels
        );
        //send commands
        this.owner.tester.send(eisfe.createStatusCommand());
        // The same rate sets the time step below, 1/1150 s per frame, and the sampling of the sine
        // fit.
        double cutOffFrequency = 1150;
        this.owner.tester.send(eisfe.createSweepCommand(cutOffFrequency, 50000,
                10, 10,
                1, 0.2, 0));
        this.owner.tester.send(eisfe.createOutputEnableCommand(true));
        // Channels are cleared with an all-zero command before the chosen rows are sent, as
        // applyChannels does.
        this.owner.tester.send(eisfe.createChannelCommand(new int[]{0,0,0,0,0}));
        for (int i = 0; i < channels.length; i++) {
            this.owner.tester.send(eisfe.createChannelCommand(channels[i]));
        }
        this.owner.tester.send(eisfe.createBurstCommand(1));
        // Idle budget: each pass without a frame sleeps 10 ms and counts down, so 200 empty
        // passes, about 2 s, end the loop; every frame resets it to 200.
        int loops = 200;
        //receive results
        while ((this.owner.tbTimeDataTest.isSelected()) && (loops > 0)) {
            // A frequency spectrum arriving is taken as the end of the burst, so streaming is
            // stopped and the loop ends.
            if (eisfe.getPendingSpectraCount() > 0) {
                FrequencySpectrum[] frequSpecs = eisfe.pollSpectra();
                for (int i = 0; i < frequSpecs.length; i++) {
                    Signal s = new Signal("channel " +
                            frequSpecs[i].getModule());
                    s.setColumns(frequSpecs[i].getFrequencies(),
                            frequSpecs[i].getAbsoluteValues());
                }
                this.owner.tester.send(eisfe.createStopCommand());
                break;
            } else {
                if (eisfe.hasFrame()) {
                    double[] data = eisfe.pollFrame();
                    for (int i = 0; i < data.length; i++) {
                        timeDataSignals[i].addSample(time, data[i]);
                    }
                    // Each frame advances time by one step at the 1150 rate, e.g. the 1150th frame
                    // lands at about 1 s.
                    time += (1.0 / 1150.0);
                    System.out.println("Time data: " + Arrays.toString(data));
                    loops = 200;
                } else {
                    loops--;
                    MathDspUtils.sleepMillis(10);
                }
            }
        }
        // Sent on every exit from the loop, including after the break that has already sent it.
        this.owner.tester.send(eisfe.createStopCommand());
        // A timeout resets the toggle on the JavaFX thread, disables the output and returns
        // without saving or fitting.
        if (loops <= 0) {
            System.err.println("time out ime data streaming mode");
            FxGui.runLater(() -> this.owner.tbTimeDataTest.setSelected(false));
            this.owner.tester.send(eisfe.createOutputEnableCommand(false));
            return;
        }
        for (int i = 0; i < timeDataSignals.length; i++) {
            try {
                // A failure to create the folder is only printed; saveToFile is still attempted.
                Files.createDirectories(Paths.get(folderName + i + ".sig").getParent());
            } catch (IOException e) {
                e.printStackTrace();
            }
            timeDataSignals[i].saveToFile(folderName + i + ".sig");
        }
        SineFit s = new SineFit();
        // Both fits use the length of the voltage signal, and the sample arrays are passed as
        // copies.
        s.setSampling(10, cutOffFrequency, timeDataSignals[0].getLength());
        s.accumulateSums(timeDataSignals[0].getY().clone());
        Complex voltage = s.getComplexAmplitude();

        System.out.println("Voltage: " + voltage);
        s.accumulateSums(timeDataSignals[1].getY().clone());
        Complex current = s.getComplexAmplitude();
        System.out.println("current: " + current);

        // The complex ratio of voltage to current, scaled by a fixed factor, is printed; its
        // magnitude is also stored in reS at x = 10.
        System.out.println("Resistance: " + voltage.divide(current).scale(-824.5614035087));
        Signal reS = new Signal("Sine");
        reS.addSample(10, voltage.divide(current).scale(-824.5614035087).getAbs());
        // The toggle is reset through runLater because this code runs on a worker thread.
        FxGui.runLater(() -> this.owner.tbTimeDataTest.setSelected(false));
        this.owner.tester.send(eisfe.createOutputEnableCommand(false));
    }

    @Override
    protected final Object call() throws Exception {
        return null;
    }
}
