package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Datenkapselungsklasse, beinhaltet alle Primitiven, um eine Gruppe von GraphListPanels zu
 * erzeugen, die mit einem Plotter verknüpft sind
 */
public interface PlotHost {

    boolean isDebug();

    /**
     * @return das Fenster des PlotHost
     */
    JFrame getFrame();

    /**
     * Liefert die dem Signal zugehörige Messung (nullable)
     * @param source Ein Signal
     * @return Eine Messung
     */
    BioImpMeasurement getMeasurement(Signal source);
    
    /**
     * Liefert alle dem PlotHost zugehörigen Plotter
     * @return Liste von Plottern
     */
    ArrayList<BasePlotter> getPlotters();
    
    /**
     * Fügt einem Plotter ein Signal hinzu
     * @param i Index des Plotters
     * @param s das neue Signal
     */
    void updateSignal(int i,Signal s);
    

    /**
     * Liefert den gerade selektierten Plotter
     * @return Plotter
     */
    BasePlotter getActivePlotter();

    ArrayList<JPanel> getPanels();

    /**
     * Refreshers are expected to line up with getPlotters by index.
     */
    ArrayList<GraphListPanel> getRefreshers();

    /**
     * Liefert den Content Pane des Fensters
     */
    Container getContentPane();
}
