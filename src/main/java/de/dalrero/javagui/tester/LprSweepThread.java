package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.MeasurementPanel5;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.tester.RegressionAnalyzer;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.swing.tree.DefaultMutableTreeNode;

final class LprSweepThread extends Thread {
    private DeviceTester.SweepRunner runner;

    LprSweepThread(DeviceTester.SweepRunner runner, String name) {
        super(name);
        this.runner = runner;
    }

    @Override
    public final void run() {
        // Captured once, so every pass reruns the same selection.
        Object[] setups = DeviceTester.controller.getMainWindow().getDeviceView().getData().selectedObjects();
        int count = 1;
        Signal lprSignal = new Signal("Data Points");
        PlotWindow lprPlotWindow = new PlotWindow(lprSignal);
        ((Plotter)lprPlotWindow.getPlotters().get(0)).setXAxisLabel("Measurement #");
        ((Plotter)lprPlotWindow.getPlotters().get(0)).setYAxisLabel("Linear Polarisation Resistance [ohm]");
        Marker mark1 = new Marker(new Point2D.Double(0.0D, 980.0D), "", Color.red, Marker.LineStyle.GESTRICHELT, "");
        Marker mark2 = new Marker(new Point2D.Double(0.0D, 1020.0D), "", Color.red, Marker.LineStyle.GESTRICHELT, "");
        ((Plotter)lprPlotWindow.getPlotters().get(0)).addMarker(mark1);
        ((Plotter)lprPlotWindow.getPlotters().get(0)).addMarker(mark2);
        lprPlotWindow.showWindow();
        

        DefaultMutableTreeNode root = DeviceTester.controller.getMainWindow().getDeviceView().getData().rootNode;
        // Holds the last Matrix leaf already seen, so a new one is detected by identity later.
        Matrix record = root.getLastLeaf().getUserObject() instanceof Matrix ? (Matrix)root.getLastLeaf().getUserObject() : null;

        // The toggle is checked only between passes, so a pass in progress always finishes.
        while(this.runner.owner.sweepToggle.isSelected()) {
            ((MeasurementPanel5)DeviceTester.controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(true);
            DeviceTester.controller.runSetups(setups);
            
            MathDspUtils.sleepMillis(2000);

            // Wait until the active device reports new data
            while(MainController.streamer.getDevice() == null || !MainController.streamer.getDevice().isDataReady()) {
                MathDspUtils.sleepMillis(10);
            }
            // the setup has ended (line 0): the run is stopped, and the controller puts its rows
            // into the tree
            while (DeviceTester.device.getLineStatus() != 1 || DeviceTester.device.getCurrentLine() != 0) {
                MathDspUtils.sleepMillis(10);
            }
            DeviceTester.device.setCurrentLine(257);
            MainController.streamer.requestStop();
            // Waits until the last leaf is a Matrix and is not the previous record.
            while (!(root.getLastLeaf().getUserObject() instanceof Matrix) || root.getLastLeaf().getUserObject() == record) {
                MathDspUtils.sleepMillis(10);
            }

            DefaultMutableTreeNode lastNode = root.getLastLeaf();
            record = (Matrix)lastNode.getUserObject();
            record.setName(Integer.toString(count));
            double[][] data = RegressionAnalyzer.computeRegression(record, false, false, 0);
            lprSignal.addSample((double)count, data[0][0]);
            lprPlotWindow.repaint();
            ++count;
            // Pauses 10 s between passes.
            MathDspUtils.sleepMillis(10000);
        }

        ((MeasurementPanel5)DeviceTester.controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
    }
}
