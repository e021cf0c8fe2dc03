/*
 * Wraps a PlotWindow from the plotting library in a JInternalFrame on the main window's desktop
 * and exposes its plotter operations to the application. Each constructor creates the PlotWindow
 * from a measurement, a signal or nothing, and then buildFrame puts the panel's menu bar above its
 * content pane and adds the frame to the desktop. The object listens to its own internal frame, so
 * closing the frame calls close, which removes the window from the controller's list and disposes
 * the frames. Most signal and measurement methods find a plotter index in the PlotWindow's plotter
 * list and delegate with it.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.beans.PropertyVetoException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public final class PlotterWindow implements InternalFrameListener {

    private MainController controller;

    /**
     * Only the measurement constructor sets this; the other two constructors leave it null until
     * setTitle is called, so their frames start untitled.
     */
    String title;

    /**
     * The location, size, maximize and refresh methods use internalFrame when it is set and fall
     * back to frame otherwise.
     */
    private JInternalFrame internalFrame = null;
    private JFrame frame = null;

    PlotWindow plotterPanel;

    /**
     * Initializes a new plotter window filled with the provided
     * measurement data.
     * @param controller The Main controller
     * @param m          bio measurement data to be plotted
     */
    public PlotterWindow(MainController controller,
                         BioImpMeasurement m) {
        this.controller = controller;
        // The measurement's name becomes the initial frame title.
        title = m.name;
        plotterPanel = new PlotWindow(m.getTimes(), m.getValues(),
                                      m, controller.getSettings());
        initPlotter();
    }

    public PlotterWindow(MainController controller) {
        this.controller = controller;
        plotterPanel = new PlotWindow(controller.getSettings());
        initPlotter();
    }

    public PlotterWindow(MainController controller, Signal s) {
        this.controller = controller;
        plotterPanel = new PlotWindow(s, controller.getSettings());
        initPlotter();
    }

    private void initPlotter() {
        // Each PlotWindow constructor has already initialized the plot settings that buildFrame
        // reads with the panel's menu bar and content pane.
        this.buildFrame();
    }

    /**
     * Disposes any separate frame first, so only the new internal frame shows the panel. The four
     * true flags make the frame resizable, closable, maximizable and iconifiable. The frame
     * registers this object as its listener and uses the controller's frame icon.
     */
    private void buildFrame() {
        if (frame != null) {
            frame.dispose();
        }
        frame = null;
        internalFrame = new JInternalFrame(this.title, true, true, true, true);
        internalFrame.addInternalFrameListener(this);
        internalFrame.setFrameIcon(controller.frameIcon);

        JPanel pl = new JPanel(new GridBagLayout());
        JMenuBar menu = plotterPanel.getJMenuBar();
        // The 200x25 minimum makes the grid layout reserve at least that space for the menu bar.
        menu.setMinimumSize(new Dimension(200, 25));
        MathDspUtils.addToGridBag(pl, menu, 0, 0, 1, 1, 1.0, 0.0, 1);
        MathDspUtils.addToGridBag(pl, plotterPanel.getContentPane(),
                                  0, 1, 1, 1, 1.0, 1.0, 1);
        internalFrame.setContentPane(pl);
        internalFrame.setTitle(title);
        internalFrame.setVisible(true);

        controller.getMainWindow().getDesktop().add(internalFrame);
        internalFrame.toFront();
        // pack runs after the frame is added to the desktop and sizes it to the preferred size of
        // the menu bar and plot content.
        internalFrame.pack();
        internalFrame.revalidate();

    }

    public final void selectPlotter(int index) {
        plotterPanel.updatePlotter(index);
    }

    /**
     * Always targets plotter index 0, unlike addMeasurement2, which targets the active plotter.
     */
    public final void setMeasurement(BioImpMeasurement meas) {
        plotterPanel.addSignal(0, meas.getTimes(), meas.getValues(), meas);
    }

    public final void showSignal(Signal s) {
        plotterPanel.addSignalPlotter(s);
    }

    public final void clearPlotter() {
        plotterPanel.addEmptyPlotter();
    }

    public final BasePlotter getActivePlotter() {
        return plotterPanel.getActivePlotter();
    }

    public final void setActivePlotter(BasePlotter p) {
        plotterPanel.setActivePlotter(p);
    }

    public final void setTitle(String title) {
        // Titles starting with <html> are replaced by an empty string; the title is stored even
        // when no frame exists yet.
        if (title.startsWith("<html>")) {
            title = "";
        }
        this.title = title;
        if (this.internalFrame != null) {
            this.internalFrame.setTitle(title);
        }
        if (this.frame != null) {
            this.frame.setTitle(title);
        }
    }

    public final String getTitle() { return this.title; }

    /**
     * Reached both directly and through internalFrameClosing; it removes this window from the
     * controller's list, then disposes whichever frames exist.
     */
    public final void close() {
        // Remove reference
        controller.getPlotterWindows().remove(this);

        // Close window(s)
        if (internalFrame != null) {
            internalFrame.dispose();
        }
        if (frame != null) {
            frame.dispose();
        }
    }


    /**
     * Requires buildFrame to have run, since with both frames null the else branch dereferences
     * null; the same holds for getLocation, setSize, maximize and refresh.
     */
    public final void setLocation(int xPos, int yPos) {
        if (this.internalFrame != null) {
            this.internalFrame.setLocation(xPos, yPos);
        } else {
            this.frame.setLocation(xPos, yPos);
        }
    }

    public final Point getLocation() {
        if (this.internalFrame != null) {
            return this.internalFrame.getLocation();
        } else {
            return this.frame.getLocation();
        }
    }

    public final void setSize(int xSize, int ySize) {
        if (this.internalFrame != null) {
            internalFrame.setSize(xSize, ySize);
        } else {
            frame.setSize(xSize, ySize);
        }
    }

    /**
     * A vetoed maximize is only printed. For a plain frame, the maximized bits are ORed into the
     * current state so other state flags are kept.
     */
    public final void maximize() {
        if (this.internalFrame != null) {
            try {
                this.internalFrame.setMaximum(true);
            } catch (PropertyVetoException e) {e.printStackTrace();}
        } else {
            this.frame.setExtendedState(this.frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
        }
    }

    public final void refresh() {
        if (this.internalFrame != null) {
            this.internalFrame.repaint();
        } else {
            this.frame.repaint();
        }
    }

    public final void addSignalAt(int index, Signal s) {
        plotterPanel.updateSignal(index, s);
    }

    /**
     * Replaces the signal of the active plotter. If the active plotter is not in the list (index
     * -1), it reports to stderr and changes nothing.
     */
    public final void addSignal2(Signal s) {
        int index = plotterPanel.getPlotters().indexOf(plotterPanel.getActivePlotter());
        if (index == -1) {
            System.err.println("Error while adding a Signal to a Plotter " + getClass() + ".addSignal(Signal)");
            return;
        }
        plotterPanel.updateSignal(index, s);
    }

    public final void resetPlotter() {
        this.plotterPanel.refreshMenu();
    }

    /**
     * p is located by indexOf, which uses equals on the plotter list; a plotter not in this window
     * yields -1, and that value is passed to addSignalAt as is.
     */
    public final void addSignalToPlotter(Plotter p, Signal s) {
        int index = plotterPanel.getPlotters().indexOf(p);
        addSignalAt(index, s);
    }

    /**
     * Adds the measurement to the active plotter and, like addSignal2, rejects index -1 with a
     * stderr message.
     */
    public final void addMeasurement2(BioImpMeasurement m) {
        int index = plotterPanel.getPlotters().indexOf(plotterPanel.getActivePlotter());
        if (index == -1) {
            System.err.println("Error while adding a Measurement to a Plotter " + getClass() + ".addMeasurement(Measurement)");
            return;
        }
        plotterPanel.addSignal(index, m.getTimes(), m.getValues(), m);
    }

    private void addMeasurementAt(int index, BioImpMeasurement m) {
        plotterPanel.addSignal(index, m.getTimes(), m.getValues(), m);
    }

    /**
     * Same target as addMeasurement2, but the index from indexOf is used without the -1 check.
     */
    public final void addMeasurementToActive(BioImpMeasurement m) {
        int index = plotterPanel.getPlotters().indexOf(plotterPanel.getActivePlotter());
        this.addMeasurementAt(index, m);
    }

    public final JInternalFrame getInternalFrame() {
        return this.internalFrame;
    }

    public final ArrayList<BasePlotter> getPlotters() { return plotterPanel.getPlotters(); }
    /* -- InternalFramelistener Interface methods ----------------*/
    @Override public final void internalFrameActivated(InternalFrameEvent e) {}
    @Override public final void internalFrameClosed(InternalFrameEvent e) {}

    /**
     * Closing the internal frame runs close, which unregisters this window from the controller
     * before disposing it.
     */
    @Override public final void internalFrameClosing(InternalFrameEvent e) { this.close(); }
    @Override public final void internalFrameDeactivated(InternalFrameEvent e) {}
    @Override public final void internalFrameDeiconified(InternalFrameEvent e) {}
    @Override public final void internalFrameIconified(InternalFrameEvent e) {}
    @Override public final void internalFrameOpened(InternalFrameEvent e) {}
}
