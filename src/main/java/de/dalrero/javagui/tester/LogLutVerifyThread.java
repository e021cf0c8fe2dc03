/*
 * Checks the device's logarithm lookup by sending random inputs, reading back each result and
 * plotting its absolute deviation from log2 in a new plotter window. A fixed seed makes every run
 * use the same input sequence. The loop runs up to 100000 samples while the panel's log-check
 * toggle stays selected. It then shows one result dialog and clears the toggle itself.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.random.generator.MersenneTwister;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;

import javax.swing.JOptionPane;

final class LogLutVerifyThread extends Thread
{

    LogLutVerifyThread(DeviceTesterPanel owner, String name)
    {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        long seed = 0x75bcd15L;
        MersenneTwister mt = new MersenneTwister(seed);
        owner.controller.createPlotterWindow();
        PlotterWindow pw = owner.controller.getPlotterWindows().lastElement();
        ((Plotter)pw.getPlotters().get(pw.getPlotters().size() - 1)).addMarker(-1D / 0D, 90D / 1000000D, "Error-Threshold");
        ((Plotter)pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement().setStyle(de.dalrero.mathdsp.plotter.Marker.LineStyle.DURCHGEZOGEN);
        ((Plotter)pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement().setColor(Color.RED);
        Signal diffSig = new Signal("Diff");
        pw.addSignal2(diffSig);
        boolean showErrorOnce = false;
        for(int n = 0; n < 100000 && owner.logCheckToggle.isSelected(); n++)
        {
            // If nextFloat returns values in [0, 1), inputs fall in [0.5, 2.0).
            float x = mt.nextFloat() * 1.5F + 0.5F;
            if(!(x < 0.0F))
            {
                owner.device.resetLutValue();
                owner.controller.getCommLink().sendCommand(EpcosDevice.buildLutValueCmd(x));
                double dSign;
                // Polling allows up to 100 waits of 2 ms, roughly 200 ms, before the sample is
                // flagged as a timeout.
                int timoutCtr = 100;
                // poll until the device delivers its result or the timeout runs out
                while(Double.isNaN(dSign = owner.device.getLutValue()) && timoutCtr-- > 0)
                {
                    MathDspUtils.sleepMillis(2);
                }
                if(timoutCtr <= 0)
                {
                    System.err.println("LogLut error (Timeout)");
                    showErrorOnce = true;
                }
                double diff;
                // After a timeout dSign is still NaN, so diff is NaN and this comparison is false;
                // such a sample is flagged only by the timeout branch and is plotted as NaN.
                if((diff = Math.abs(MathFunctions.log2(x) - dSign)) > 1.0E-004D)
                {
                    System.err.println("LogLut error (CalcError)");
                    showErrorOnce = true;
                }
                diffSig.addSample(x, diff);
                pw.refresh();
                owner.controller.getProgressBar().setValue((int)(n * 100.0 / 100000.0));
            }
        }

        // Errors only set a flag inside the loop, so the run continues to the end and reports
        // once.
        if(showErrorOnce)
            JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Check LogLut completed WITH ERRORS.", "Result", JOptionPane.ERROR_MESSAGE);
        else
            JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Check LogLut completed without errors.", "Result", JOptionPane.PLAIN_MESSAGE);
        owner.controller.getProgressBar().setValue(0);
        // Clearing the toggle here resets the button after a full run as well as after an early
        // stop.
        owner.logCheckToggle.setSelected(false);
    }

    private DeviceTesterPanel owner;
}
