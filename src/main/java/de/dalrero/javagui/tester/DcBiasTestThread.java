/*
 * Runs a DC bias sweep on the connected device. A dialog first lets the user pick an optional
 * meter port. For each of 25 bias values the device is calibrated, ten voltage and ten current
 * spectra are collected, and temperatures, a compensation value and a real/imaginary sample are
 * read back. Averaged magnitudes become signals that go into the main window's device view, into
 * files in a DcBiasTest folder on the desktop, and into plots that the first step creates and
 * later steps extend. All commands go through the shared tester in strict order, and each read
 * polls device fields until they change.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.device.KeithleyMeter;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.ColorMap;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * run sleeps in polling loops, which would block the Swing event thread if it were called there
 * directly instead of through start.
 */
final class DcBiasTestThread extends Thread {
    
    /**
     * Shared tester that gives access to the device, the controller's command link and the command
     * helper.
     */
    private MeasurementTester tester;
    
    DcBiasTestThread(MeasurementTester tester, String threadName) {
        super(threadName);
        this.tester = tester;
    }
    
    @Override
    @SuppressWarnings("empty-statement")
    public final void run() {
        KeithleyMeter keithley = new KeithleyMeter();
        String[] ports = KeithleyMeter.listPorts();
        // COM1 is relabelled so that choosing it leaves useKeithley false below, because the new
        // label no longer starts with COM.
        for (int dcBiasIndex = 0; dcBiasIndex < ports.length; dcBiasIndex++) {
            if (ports[dcBiasIndex].equals("COM1")) {
                ports[dcBiasIndex] = "No Keithley";
            }

        }
        // The dialog returns the index of the chosen port. Closing it returns a negative value,
        // which runs the sweep without the meter.
        int op = JOptionPane.showOptionDialog(null, "Select Keithley ComPort",
                "Keithley Connection", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, ports, ports.length > 0 ? ports[0] : null);
        // The meter is used only when a real port entry is chosen; closing the dialog (negative
        // op) or picking the relabelled entry leaves it off.
        boolean useKeithley = false;
        if (op >= 0 && ports[op].startsWith("COM")) {
            useKeithley = true;
        }
        if (useKeithley) {
            keithley.openPort(ports[op]);
        }

        // 25 bias values from -2 to 2; each one is one sweep step and one row in the surface
        // plots.
        double[] dcBias = MathUtil.linspace(-2, 2, 25);
        MeasurementSetup2 setup = null;
        // Setup with one frequency block over 5.0*1000 to 5000.0*1000.0, the same values as the
        // scan command sent below; construction errors are printed, not rethrown.
        try {
            setup = new MeasurementSetup2(tester.device, 0,
                    2, "MAIN PORT", new int[0][], 0);
            setup.addBlock(5.0 * 1000, 5000.0 * 1000.0, 40, 1, 1, 500, 20, 0, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        tester.device.applySetup(setup);
        // specsU and specsI hold ten spectra per bias step and are overwritten on the next step.
        FrequencySpectrum[] specsU = new FrequencySpectrum[10];
        FrequencySpectrum[] specsI = new FrequencySpectrum[10];
        FrequencySpectrum[] specsZ = new FrequencySpectrum[10];
        // One-time start sequence: output on, default configuration, frequency scan, compensation
        // step reset and standard mode, then a 100 ms pause.
        tester.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
        tester.controller.getCommLink().sendCommand(tester.helper.setMeasurementConfigDefault(2, 1, 1));
        tester.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(5.0 * 1000,
                5000.0 * 1000.0, 40, 1, 1, 0.5));
        tester.device.resetCompensationStep();
        tester.controller.getCommLink().sendCommand(tester.device.getStandardModeCommand());
        MathDspUtils.sleepMillis(100);
        // Reference point for the temperature time axis, which is counted in minutes.
        long startTime = System.currentTimeMillis();
        Signal temperature1Signal = new Signal("Temperature-IOPortNtc1");
        Signal temperature2Signal = new Signal("Temperature-IOPortNtc2");
        Signal temperatureFeSignal = new Signal("Temperature-Fe");
        Signal offsetASignal = new Signal("OffsetA");
        Signal offsetBSignal = new Signal("OffsetB");
        Signal keithleySig = new Signal("Keithley");
        Signal absZBiasSig = new Signal("1kHzAbs");
        Signal iBiasSig = new Signal("iBias");
        PlotWindow pw = null;
        PlotWindow pw3 = null;
        SurfacePlot plotU = null;
        SurfacePlot plotI = null;
        SurfacePlot plotZ = null;
        // desktopDir is joined directly with the folder name; mkdirs creates any missing parents
        // and simply returns false if the folder already exists.
        File folder = new File(MathDspUtils.desktopDir + "DcBiasTest");
        folder.mkdirs();
        // Chooses between building the plot windows and appending rows to them; it turns false at
        // the end of the first step.
        boolean firstRun = true;
        for (int dcBiasIndex = 0; dcBiasIndex < dcBias.length; dcBiasIndex++) {
            // Per bias step: standard mode, new offset, calibration enabled, then the compensation
            // step is reset so the wait below ends only on a fresh reply.
            tester.controller.getCommLink().sendCommand(tester.device.getStandardModeCommand());
            tester.controller.getCommLink().sendCommand(CommandFactory.setOffset(dcBias[dcBiasIndex]));
            tester.controller.getCommLink().sendCommand(CommandFactory.enableCalibration());
            tester.device.resetCompensationStep();
            // No timeout here: the thread waits until the device reports a nonzero compensation
            // step.
            while (tester.device.getCompensationStep() == 0) {
                MathDspUtils.sleepMillis(10);
            }
            // Any final step other than 49 only raises a dialog; the sweep goes on with this bias
            // value.
            if (tester.device.getCompensationStep() != 49) {
                JOptionPane.showConfirmDialog(null, "DC-Bias war nicht erfolgreich");
            }

            while (tester.device.pollSpectra() != null); // flush
            // Spectra queued earlier were just discarded, so the pairs read below come only from
            // the burst started in dual mode.
            tester.controller.getCommLink().sendCommand(tester.device.getDualModeCommand());
            tester.device.applySetup(setup);
            tester.controller.getCommLink().sendCommand(tester.helper.startBurst(0));
            FrequencySpectrum[] spec;
            // Spectra are read strictly in pairs: the first array polled in a pass goes to
            // voltage, the next to current, and only element 0 of each is kept. Each poll waits in
            // 10 ms steps with no limit.
            for (int i = 0; i < 10; i++) {
                while ((spec = tester.device.pollSpectra()) == null) {
                    MathDspUtils.sleepMillis(10);
                }
                specsU[i] = spec[0];
                while ((spec = tester.device.pollSpectra()) == null) {
                    MathDspUtils.sleepMillis(10);
                }
                specsI[i] = spec[0];
            }
            // One meter reading per bias value, keyed by the bias, so keithleySig ends with as
            // many samples as dcBias whenever the meter is used.
            if (useKeithley) {
                keithleySig.addSample(dcBias[dcBiasIndex], keithley.readValue());
            }
            tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            // Statistics over the ten spectra give the mean magnitude at each frequency for
            // voltage and current.
            SpectrumStatistics resultU = new SpectrumStatistics(specsU);
            SpectrumStatistics resultI = new SpectrumStatistics(specsI);

            Signal absU = new Signal(resultU.getFrequency(), resultU.getAbsMean());
            Signal absI = new Signal(resultI.getFrequency(), resultI.getAbsMean());
            // The impedance spectrum starts as a new spectrum sized like absU and is divided by
            // the averaged current spectrum, then by the averaged voltage spectrum; absZ takes its
            // magnitudes with the current statistics' frequencies as x.
            FrequencySpectrum impSpec = new FrequencySpectrum(113, 0, absU.getLength());
            impSpec = impSpec.divide(FrequencySpectrum.average(specsI));
            impSpec = impSpec.divide(FrequencySpectrum.average(specsU));
            Signal absZ = new Signal(resultI.getFrequency(), impSpec.getAbsoluteValues());
            // Names carry the bias value, so a bias of 0.5 gives U_0.5; this keeps signals from
            // different steps apart in the device view.
            absU.setName("U_" + dcBias[dcBiasIndex]);
            absI.setName("I_" + dcBias[dcBiasIndex]);
            absZ.setName("Z_" + dcBias[dcBiasIndex]);
            tester.controller.getMainWindow().getDeviceView().getData().addSignal(absU);
            tester.controller.getMainWindow().getDeviceView().getData().addSignal(absI);
            tester.controller.getMainWindow().getDeviceView().getData().addSignal(absZ);
            // Summary point: x is the bias, y is |Z| at the first frequency bin of this step.
            absZBiasSig.addSample(dcBias[dcBiasIndex], absZ.getYAt(0));
            // Minutes since startTime: 90000 ms elapsed gives 90000 / 60000 = 1.5.
            double timeStamp = ((1d / 60000d) * (double) (System.currentTimeMillis() - startTime));
            int timeOut;
            // Each reading is set to NaN before its request, so a new reply can be told from the
            // old value. After at most 100 waits of 10 ms (about one second) the value is recorded
            // even if it is still NaN.
            tester.device.ntc1Temperature = Double.NaN;
            tester.controller.getCommLink().sendCommand(CommandFactory.setOption4(4));
            timeOut = 100;
            // timeOut-- > 0 compares before it decrements, so the loop sleeps at most 100 times.
            while (Double.isNaN(tester.device.ntc1Temperature) && timeOut-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            temperature1Signal.addSample(timeStamp, tester.device.ntc1Temperature);
            tester.device.ntc2Temperature = Double.NaN;
            tester.controller.getCommLink().sendCommand(CommandFactory.setOption158(4));
            timeOut = 100;
            while (Double.isNaN(tester.device.ntc2Temperature) && timeOut-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            temperature2Signal.addSample(timeStamp, tester.device.ntc2Temperature);
            // Same reset-and-wait pattern for the compensation value, requested through the
            // helper's readVersion command and stored in the Temperature-Fe signal.
            tester.device.resetCompensationValue();
            tester.controller.getCommLink().sendCommand(tester.helper.readVersion());
            timeOut = 100;
            while (Double.isNaN(tester.device.getCompensationValue()) && timeOut-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            temperatureFeSignal.addSample(timeStamp, tester.device.getCompensationValue());
            while (tester.device.pollSpectra() != null); // flush
            // After another flush both sample fields are cleared, so the wait below ends only when
            // a new real-value reply has set sampleImag; this wait has no timeout.
            tester.device.sampleReal = Double.NaN;
            tester.device.sampleImag = Double.NaN;
            tester.controller.getCommLink().sendCommand(tester.device.getRealValueModeCommand());
            tester.controller.getCommLink().sendCommand(CommandFactory.startBurst(1));
            while (Double.isNaN(tester.device.sampleImag)) {
                MathDspUtils.sleepMillis(10);
            }
            // The burst stops and the device returns to standard mode before the next step changes
            // the offset.
            tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
            tester.controller.getCommLink().sendCommand(tester.device.getStandardModeCommand());
            // The real part feeds OffsetA and the imaginary part feeds OffsetB, both plotted
            // against the bias value.
            offsetASignal.addSample(dcBias[dcBiasIndex], tester.device.sampleReal);
            offsetBSignal.addSample(dcBias[dcBiasIndex], tester.device.sampleImag);
            // x is sampleReal divided by |Z| at the first bin, which the plot labels as computed
            // bias current: 0.5 divided by 100 gives 0.005.
            iBiasSig.addSample(tester.device.sampleReal / absZ.getYAt(0), absZ.getYAt(0));
            absU.saveToFile(folder.toString() + "\\U" + System.currentTimeMillis() + ".sig");
            absI.saveToFile(folder.toString() + "\\I" + System.currentTimeMillis() + ".sig");
            temperature1Signal.saveToFile(folder.toString() + "\\Temp1.sig");
            temperature2Signal.saveToFile(folder.toString() + "\\Temp2.sig");
            temperatureFeSignal.saveToFile(folder.toString() + "\\TempFe.sig");
            offsetASignal.saveToFile(folder.toString() + "\\offsetA.sig");
            offsetBSignal.saveToFile(folder.toString() + "\\OffsetB.sig");

            // First step only: builds three one-row surface plots at the current bias, a line
            // window for temperatures, offsets and meter readings, and a window for the |Z|
            // summaries. Each plotter is taken as the last entry of its window's list, right after
            // it was added.
            if (firstRun) {
                // Grid with the frequencies as x, this single bias as y and the magnitudes as a
                // one-row matrix.
                Matrix surfDrelU = SurfacePlot.createGridWithValues(absU.getX(), new double[]{dcBias[dcBiasIndex]},
                        new Matrix(absU.getY(), 1));
                Matrix surfDrelI = SurfacePlot.createGridWithValues(absU.getX(), new double[]{dcBias[dcBiasIndex]},
                        new Matrix(absI.getY(), 1));
                PlotWindow surfRelU = new PlotWindow(surfDrelU, true);
                PlotWindow surfRelI = new PlotWindow(surfDrelI, true);
                plotU = (SurfacePlot) surfRelU.getPlotters().get(surfRelU.getPlotters().size() - 1);
                plotU.setColorMap(ColorMap.linearRGB_intense);
                plotU.turnZLogColorOff(false);
                plotU.setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                plotU.setXAxisLabel("f[Hz]");
                plotU.setYAxisLabel("DcBias[V]");
                plotU.setCaption("VoltageSignal");
                plotI = (SurfacePlot) surfRelI.getPlotters().get(surfRelI.getPlotters().size() - 1);
                plotI.setColorMap(ColorMap.linearRGB_intense);
                plotI.turnZLogColorOff(false);
                plotI.setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                plotI.setXAxisLabel("f[Hz]");
                plotI.setYAxisLabel("DcBias[V]");
                plotI.setCaption("CurrentSignal");
                surfRelU.showWindow();
                surfRelI.showWindow();
                Matrix surfDrelZ = SurfacePlot.createGridWithValues(absZ.getX(), new double[]{dcBias[dcBiasIndex]},
                        new Matrix(absZ.getY(), 1));
                PlotWindow surfRelZ = new PlotWindow(surfDrelZ, true);
                plotZ = (SurfacePlot) surfRelZ.getPlotters().get(surfRelZ.getPlotters().size() - 1);
                plotZ.setColorMap(ColorMap.linearRGB_intense);
                plotZ.turnZLogColorOff(false);
                plotZ.setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                plotZ.setXAxisLabel("f[Hz]");
                plotZ.setYAxisLabel("DcBias[V]");
                plotZ.setCaption("ImpedanceSignal");
                // Each addSignalPlotter appends a plotter, so the last list entry is the one just
                // added, and that entry receives the labels.
                pw = new PlotWindow(temperature1Signal);
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Temp[°C]");
                pw.addSignalPlotter(temperature2Signal);
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Temp[°C]");
                pw.addSignalPlotter(temperatureFeSignal);
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Temp[°C]");
                pw.addSignalPlotter(offsetASignal);
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("DcBias[V]");
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("U[V]");
                pw.addSignalPlotter(offsetBSignal);
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("DcBias[V]");
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("U[V]");
                pw.addSignalPlotter(keithleySig);
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("DcBias[V]");
                ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("U[V]");
                pw3 = new PlotWindow(absZBiasSig);
                pw3.showWindow();
                ((Plotter) pw3.getPlotters().get(pw3.getPlotters().size() - 1)).setCaption("AbsZ bei 1000Hz");
                ((Plotter) pw3.getPlotters().get(pw3.getPlotters().size() - 1)).setXAxisLabel("dcBias[V]");
                ((Plotter) pw3.getPlotters().get(pw3.getPlotters().size() - 1)).setYAxisLabel("Abs[Ohm]");
                pw3.addSignalPlotter(iBiasSig);
                ((Plotter) pw3.getPlotters().get(pw3.getPlotters().size() - 1)).setCaption("AbsZ bei 1000Hz");
                ((Plotter) pw3.getPlotters().get(pw3.getPlotters().size() - 1)).setXAxisLabel("I_bias[A] berechnet");
                ((Plotter) pw3.getPlotters().get(pw3.getPlotters().size() - 1)).setYAxisLabel("Abs[Ohm]");
                surfRelZ.showWindow();
                pw.showWindow();
                firstRun = false;
                // Later timestamps count from here, so the time spent creating the windows is left
                // out.
                startTime = System.currentTimeMillis();
            } else {
                // Later steps add one row per bias value to each existing surface plot.
                plotU.addData(SurfacePlot.createGridWithValues(absU.getX(), new double[]{dcBias[dcBiasIndex]},
                        new Matrix(absU.getY(), 1)), true);
                plotI.addData(SurfacePlot.createGridWithValues(absI.getX(), new double[]{dcBias[dcBiasIndex]},
                        new Matrix(absI.getY(), 1)), true);
                plotZ.addData(SurfacePlot.createGridWithValues(absZ.getX(), new double[]{dcBias[dcBiasIndex]},
                        new Matrix(absZ.getY(), 1)), true);
                pw3.repaint();
            }
            // pw and the surface plots were assigned in the first step, so these repaints run on
            // every step.
            pw.repaint();
            plotU.repaint();
            plotI.repaint();
            plotZ.repaint();
        }
        // With the meter, two more signals are built over the bias values: the meter readings
        // minus OffsetA, and the raw readings. The subtraction lines up because each step added
        // exactly one sample to both signals.
        if (useKeithley) {
            Signal internalSig = new Signal(dcBias.length);
            internalSig.setName("Keithley-InternGemessen");
            internalSig.setXData(dcBias);
            internalSig.setYData(MathUtil.subtract(
                    keithleySig.getY(), offsetASignal.getY()));
            PlotWindow keithleyPlot = new PlotWindow(internalSig);
            Signal setpointSig = new Signal(dcBias.length);
            setpointSig.setName("Keithley_Eingestellt");
            setpointSig.setXData(dcBias);
            setpointSig.setYData(keithleySig.getY());
            keithleyPlot.addSignalPlotter(setpointSig);
            keithleyPlot.showWindow();
            internalSig.saveToFile(folder.toString() + "\\Keithley-InternGemessen.sig");
            setpointSig.saveToFile(folder.toString() + "\\Keithley_Eingestellt.sig");
        }
        // The |Z|-versus-bias and computed-current summaries go into the device view only after
        // the sweep has finished.
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(absZBiasSig);
        tester.controller.getMainWindow().getDeviceView().getData().addSignal(iBiasSig);
    }

}
