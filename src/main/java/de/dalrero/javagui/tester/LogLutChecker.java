/*
 * Runs a check of the device's log lookup on its own thread. It sends a reset, then 1000 random
 * scalars, each wrapped in a command frame. For each one it waits for the sub-device to report a
 * log value and compares that value with MathFunctions.log2 of the scalar. Each absolute
 * difference is plotted against its input in a new plot window while the progress bar advances. A
 * single message dialog at the end says whether any sample timed out or differed by more than the
 * tolerance.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.tester.TesterDialog.HybridAmpTestHost;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.random.generator.MersenneTwister;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;

import javax.swing.JOptionPane;

final class LogLutChecker extends Thread {

    LogLutChecker(HybridAmpTestHost owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        final int maxSamples = 1000;
        // Absolute tolerance on the log2 result; the red marker added below sits at 90E-6, just
        // under this limit.
        final double tolerance = 0.0001;
        // A fixed seed means every run checks the same sequence of input values.
        final MersenneTwister rand = new MersenneTwister(123456789L);

        owner.dialog.controller.getCommLink().sendCommand(MeaDevice.createResetCommand());
        // A fresh plot window; its last plotter gets the threshold marker below.
        PlotterWindow win = owner.dialog.controller.createPlotterWindow();
        // The threshold marker goes on the last plotter of the new window.
        int index = win.getPlotters().size() - 1;
        ((Plotter) win.getPlotters().get(index)).addMarker(Double.NEGATIVE_INFINITY, 90E-6, "Error-Threshold");
        ((Plotter) win.getPlotters().get(index)).getMarkers().lastElement().setStyle(Marker.LineStyle.DURCHGEZOGEN);
        ((Plotter) win.getPlotters().get(index)).getMarkers().lastElement().setColor(Color.RED);
        Signal diffSig = new Signal("Diff");
        win.addSignal2(diffSig);
        new CommandFactory();
        boolean err = false;
        for (int i = 0; i < maxSamples; i++) {
            // Example: a draw of 0.4 gives 0.4 * 1.5 + 0.5 = 1.1, whose reference log2 is about
            // 0.1375.
            final float value = rand.nextFloat() * 1.5f + 0.5f;
            if (value < 0) {
                continue;
            }
            // The value is reset before each send because the wait below ends as soon as
            // getLogLutValue returns something other than NaN.
            owner.dialog.hardware.getSubDevice().resetLogLutValue();
            owner.dialog.controller.getCommLink().sendCommand(HybridAmpTestHost.buildFrame(CommandFactory.setScalar(value)));
            // The poll budget is 100 tries with a 2 ms sleep each, about 200 ms per sample.
            int time = 100;
            double logVal;
            while (Double.isNaN(logVal = owner.dialog.hardware.getSubDevice().getLogLutValue()) && (time > 0)) {
                MathDspUtils.sleepMillis(2);
                --time;
            }
            // After a timeout logVal is still NaN, so diff is NaN, the comparison below is false,
            // and only the timeout message is printed for that sample.
            if (time <= 0) {
                System.err.println("LogLut error (Timeout)");
                err = true;
            }
            final double ref = MathFunctions.log2(value);
            double diff;
            if ((diff = Math.abs(ref - logVal)) > tolerance) {
                System.err.println("LogLut error (CalcError)");
                err = true;
            }
            // The sample is recorded even when it failed, so the plot shows each error at its
            // input value.
            diffSig.addSample(value, diff);
            win.refresh();
            // Progress is i * 100 / 1000, so the last pass shows 99 before it is reset to 0 at the
            // end.
            owner.dialog.controller.getProgressBar().setValue((int) (i * 100d / maxSamples));
        }
        // Errors never stop the loop; one flag sums up all 1000 samples.
        if (err) {
            JOptionPane.showMessageDialog(owner.dialog.controller.getMainWindow(), "Check LogLut completed WITH ERRORS.", "Result", JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(owner.dialog.controller.getMainWindow(), "Check LogLut completed without errors.", "Result", JOptionPane.PLAIN_MESSAGE);
        }
        owner.dialog.controller.getProgressBar().setValue(0);
    }
    private HybridAmpTestHost owner;
}
