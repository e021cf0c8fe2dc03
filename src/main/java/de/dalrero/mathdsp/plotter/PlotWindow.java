package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.XYData;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

public final class PlotWindow extends JFrame implements PlotHost, ComponentListener, MouseListener{
    /**
     * Preferred size in pixels for every new plotter panel.
     */
    private int plotWidth=600, plotHeight=410;
    private ArrayList<BasePlotter> plotters;
    private ArrayList<GraphListPanel> refreshers;
    private ArrayList<JPanel> panels;
    private HashMap<Signal,BioImpMeasurement> measurements;
    private PlotterMenuBar menuBar;
    private BasePlotter activePlotter;
    private JPanel contentPanel;
    private AppSettings properties;
    public boolean markerEnabled = false;
    public Marker marker = null;
    private boolean debug = false;
    /**
     * Set by a left click: [0] is a Point2D in data units, [1] the Integer point index; null until
     * the first click.
     */
    public Object[] clickedPoint;
    
    /**
     * Create a Window with ONE Plotter
     * @param x
     * @param y
     * @param measurement 
     */
    public PlotWindow(double[] x, double[] y, BioImpMeasurement measurement, AppSettings prop){
        //initialize Panel and Menubar, Array Lists and Panels
        this.initialize(prop);
        
        //add plotter to panel
        if(measurement!=null)
            this.addPlotter(x, y, measurement);
        else
            this.addPlotter(x, y,null);
        
        //set Content Pane and Menu Bar
        this.setContentPane(contentPanel);
        this.setJMenuBar(menuBar);
    }
    
    /**
     * Uses settings loaded from the data directory, since null is passed on.
     */
    public PlotWindow(double[] x, double[] y,String name, BioImpMeasurement measurement){
        this(x,y,name,measurement,null);        
    }
    
    private PlotWindow(double[] x, double[] y,String name, BioImpMeasurement measurement, AppSettings prop){
        //initialize Panel and Menubar, Array Lists and Panels
        this.initialize(prop);
        
        //add plotter to panel
        this.addPlotter(x, y,name, measurement);
        
        //set Content Pane and Menu Bar
        this.setContentPane(contentPanel);
        this.setJMenuBar(menuBar);   
    }

    /**
     * Create a Window with only ONE empty Plotter
     */
    public PlotWindow(){
        // The cast picks the AppSettings constructor over the other one-argument constructors when
        // passing null.
        this((AppSettings)null);
    }
    
    public PlotWindow( AppSettings prop){
        //initialize Panel and Menubar, Array Lists and Panels
        this.initialize(prop);
                
        this.addEmptyPlotter();
        
        //set Content Pane and Menu Bar
        this.setContentPane(contentPanel);
        this.setJMenuBar(menuBar);        
    }

    /**
     * Create a Window with a custom Plotter inside
     * @param p 
     */
    public PlotWindow(Plotter p){
        this.initialize((AppSettings)null);
        
        final Plotter newPlotter = p;
        
        JPanel panel=new JPanel();
        
        //rerouting Components
        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(this.plotWidth,this.plotHeight));
        
        //adding plotter
        this.plotters.add(newPlotter);
        // The given plotter is placed in the panel directly, without creating a new one, so it
        // must not already belong to another container.
        panel.add((Plotter)this.plotters.get(this.plotters.size()-1),BorderLayout.CENTER);
        this.menuBar.addPlotterPanelAfter(panel);
        this.contentPanel.add(panel);
        
        //add Mouse Listener to Plotter
        ((Plotter)this.plotters.get(this.plotters.size()-1)).addMouseListener(this);
        
        //Set active Plotter
        if(this.activePlotter!=null)this.activePlotter.setSelected(false);
        this.activePlotter=(Plotter)this.plotters.get(this.plotters.size()-1);
        this.activePlotter.setSelected(true);
        
        //set content pane and menubar
        this.setContentPane(contentPanel);
        this.setJMenuBar(menuBar);
    }
    
    /**
     * Create a Window with a new SurfacePlot in it
     * @param m
     * @param r 
     */
    public PlotWindow(Matrix m,boolean r){
        // The r argument is ignored; the surface plot is always created with true. Settings passed
        // as null are forwarded to SurfacePlot as they are.
        this(m,true,null);
    }
        
    private PlotWindow(Matrix m,boolean r,AppSettings settings){
        this.initialize(settings);
        
        SurfacePlot sp = new SurfacePlot(m,r,settings);
        JPanel panel=new JPanel();
        
        //rerouting Components
        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(this.plotWidth,this.plotHeight));
        
        //adding plotter
        this.plotters.add(sp);
        panel.add((SurfacePlot)this.plotters.get(this.plotters.size()-1),BorderLayout.CENTER);
        // Surface plots get no mouse listener and no menu-bar panel entry, so clicks do not change
        // the selection, and this window has no GraphListPanel for them.
        this.contentPanel.add(panel); 
        
        //Set active Plotter
        this.activePlotter=(SurfacePlot)this.plotters.get(this.plotters.size()-1);
        
        //set content pane and menubar
        this.setContentPane(contentPanel);
        this.setJMenuBar(menuBar);
        
    }
    
    /**
     * Create a Window with a new Surfaceplot in it
     * @param s
     */
    public PlotWindow(SurfacePlot s){
        this.initialize(s.settings);
        
        JPanel panel=new JPanel();
        
        //rerouting Components
        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(this.plotWidth,this.plotHeight));
        
        //adding plotter
        this.plotters.add(s);
        panel.add((SurfacePlot)this.plotters.get(this.plotters.size()-1),BorderLayout.CENTER);
        this.contentPanel.add(panel); 
        
        //Set active Plotter
        this.activePlotter=(SurfacePlot)this.plotters.get(this.plotters.size()-1);
        
        //set content pane and menubar
        this.setContentPane(contentPanel);
        this.setJMenuBar(menuBar);
    }
    
    /**
     * Create Window with Plotter and add a Signal to used Plotter
     * @param newSignal 
     */
    public PlotWindow(Signal newSignal){
        this(newSignal,null);        
    }
    
    public PlotWindow(Signal newSignal,AppSettings settings){
        //initialize Panel and Menubar, Array Lists and Panels
        this.initialize(settings);
        
        //set Menu Bar
        this.setJMenuBar(menuBar);
        
        //add signal to panel
        this.addSignalPlotter(newSignal);
        
        //set content pane
        this.setContentPane(contentPanel);
    }
    
    /**
     * Initialisation Routine for Window
     * @param prop
     */
    private void initialize(AppSettings prop){
        // Without supplied settings, they are loaded from the data directory on every window
        // creation.
        if(prop!=null){
            this.properties=prop;
        }else{
            this.properties=new AppSettings(MathDspUtils.dalreroDataDir);
            this.properties.loadSettings();
        }
        
        
        //create Array Lists for Plotters, Refreshers, Panels and Measurements
        this.plotters=new ArrayList<BasePlotter>();
        this.refreshers=new ArrayList<GraphListPanel>();
        this.panels=new ArrayList<JPanel>();
        this.measurements=new HashMap<Signal,BioImpMeasurement>();
        
        //create new main Panel with Boxlayout
        this.contentPanel=new JPanel();
        // Plotters stack vertically, one per panel, in the order they are added.
        this.contentPanel.setLayout(new BoxLayout(contentPanel,BoxLayout.PAGE_AXIS));
        
        //create Menubar
        this.createMenuBar();
    }
    
    /**
     * Show created Window
     */
    public final void showWindow(){
        // The preferred size is set after the window is already visible, so pack resizes the shown
        // window to 300x300 plus whatever the layout demands.
        this.setVisible(true);
        this.setPreferredSize(new Dimension(300,300));
        this.pack();
    }
    
    public final void refreshMenu(){
        this.menuBar.toggleInfoPanel();
    }
    
    private JMenuBar createMenuBar(){
        //create menubar
        this.menuBar=new PlotterMenuBar(this);    
        return this.menuBar;
    }
    
    private void addPlotter(double[] x, double[] y,String name, BioImpMeasurement m){
        
        JPanel panel=new JPanel();
        //rerouting Components
        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(this.plotWidth,this.plotHeight));
        
        //adding new Plotter
        this.plotters.add(new Plotter(properties));
        
        //add signal to new Plotter
        Signal s=new Signal(x,y);
        if(name!=null)s.setName(name);
        // A measurement's name wins over the name argument when both are given.
        if(m!=null){
            s.setName(m.name);
        }
        ((Plotter)this.plotters.get(this.plotters.size()-1)).addSignal(s);
        
        //add measurement to hash table if m not null
        if(m!=null)this.measurements.put((Signal)((Plotter)this.plotters.get(this.plotters.size()-1)).getSignals().lastElement(), m);
        
        //adding new Plotter to menu
        this.menuBar.addPlotterPanelAfter(panel);
        
        //adding plotter
        panel.add((Plotter)this.plotters.get(this.plotters.size()-1),BorderLayout.CENTER);
        this.contentPanel.add(panel);
        
        //add Mouse Listener to Plotter
        ((Plotter)this.plotters.get(this.plotters.size()-1)).addMouseListener(this);
        
        //Set active Plotter
        this.setActivePlotter(((Plotter)this.plotters.get(this.plotters.size()-1)));
        
        //refresh panel
        ((JPanel)this.getContentPane()).revalidate();
    }
    
    public final void addPlotter(double[] x, double[] y, BioImpMeasurement m){
        this.addPlotter(x,y,null,m);
    }
    
    public final void addEmptyPlotter(){
        JPanel panel=new JPanel();
        //rerouting Components
        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(this.plotWidth,this.plotHeight));
        
        //adding new Plotter
        this.plotters.add(new Plotter(properties));
              
        //adding new Plotter to menu
        this.menuBar.addPlotterPanelAfter(panel);
        
        //adding plotter
        panel.add((Plotter)this.plotters.get(this.plotters.size()-1),BorderLayout.CENTER);
        this.contentPanel.add(panel);
        
        //add Mouse Listener to Plotter
        ((Plotter)this.plotters.get(this.plotters.size()-1)).addMouseListener(this);
        
        //Set active Plotter
        this.setActivePlotter(((Plotter)this.plotters.get(this.plotters.size()-1)));
        
        //refresh panel
        ((JPanel)this.getContentPane()).revalidate();
    }
    
    public final void addSignalPlotter(Signal newSignal){
        JPanel panel=new JPanel();
        //rerouting Components
        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(this.plotWidth,this.plotHeight));
        
        //adding new Plotter
        this.plotters.add(new Plotter(properties));
        
        //add signal to plotter
        ((Plotter)this.plotters.get(this.plotters.size()-1)).addSignal(newSignal);
             
        //adding new Plotter to menu
        this.menuBar.addPlotterPanelAfter(panel);
        
        //adding plotter
        panel.add((Plotter)this.plotters.get(this.plotters.size()-1),BorderLayout.CENTER);
        this.contentPanel.add(panel);
        
        //add Mouse Listener to Plotter
        ((Plotter)this.plotters.get(this.plotters.size()-1)).addMouseListener(this);
        
        //Set active Plotter
        this.setActivePlotter(((Plotter)this.plotters.get(this.plotters.size()-1)));
        
        //refresh panel
        ((JPanel)this.getContentPane()).revalidate();
    }
    
    /**
     * Get measurement of a signal
     * @param signal
     * @return 
     */
    @Override
    public final BioImpMeasurement getMeasurement(Signal signal){
        return this.measurements.get(signal);
    }
    
    /**
     * Get actual active Plotter
     * @return 
     */
    @Override
    public final BasePlotter getActivePlotter(){
        return this.activePlotter;
    }
    
    @Override
    public final ArrayList<BasePlotter> getPlotters(){
        return this.plotters;
    }
    
    /**
     * p must not be null; the previous selection is cleared before the new one is marked.
     */
    public final void setActivePlotter(BasePlotter p){
        if(this.activePlotter!=null)this.activePlotter.setSelected(false);
        this.activePlotter=p;
        this.activePlotter.setSelected(true);
    }
    
    public final void addSignal(int i,double[] x, double[] y, BioImpMeasurement m){
        // Throws on a null m; use the overload without a measurement instead.
        this.addSignal(i,x,y,m.toString(),m);
    }
    
    public final void addSignal(int i,double[] x, double[] y){
        // The default name counts existing signals, so the first signal in a plotter is named
        // "Signal 0". Index i is not range-checked here, so an invalid i throws before the check
        // in addSignalWithColor.
        this.addSignal(i,x,y,"Signal "+String.valueOf(this.plotters.get(i).getSignals().size()),null);
    }
    
    public final void addSignal(int k,double[] x, double[] y,String name){
        this.addSignalWithColor(k, x, y, name, null, null);
    }
    
    public final void addSignal(int k,double[] x, double[] y,String name, BioImpMeasurement m){
        this.addSignalWithColor(k, x, y, name, m, null);
    }
    
    private void addSignalWithColor(int i,double[] x, double[] y,String name, BioImpMeasurement m, Color c){
        if(i<this.plotters.size()&&i>=0){
            Signal s=new Signal(x,y);
            if(name!=null)s.setName(name);
            // A measurement's name overrides any explicit name passed in.
            if(m!=null){
                s.setName(m.name);
            }

            if(c!=null)
                ((Plotter)this.plotters.get(i)).addSignal(s,c);
            else
                ((Plotter)this.plotters.get(i)).addSignal(s);
            //add measurement to hash table if m not null
            if(m!=null)this.measurements.put((Signal)((Plotter)this.plotters.get(i)).getSignals().lastElement(), m);
            //update active plotter
            if(this.activePlotter!=null)this.activePlotter.setSelected(false);

            // Adding a signal also makes the target plotter the active one, moving the selection
            // away from whichever plotter was selected before.
            this.activePlotter=(Plotter)this.plotters.get(i);
            this.activePlotter.setSelected(true);

            //update plotter graphlist
            this.refreshers.get(i).updateGraphList();
            //repaint plotter
            ((Plotter)this.plotters.get(i)).repaint();
        }else{
            System.err.println("i<Number of plotters");
        }
    }
    
    public final void replaceYValues(int k,double[] y){
        if(k<this.plotters.size()&&k>=0){
            ((Plotter)this.plotters.get(k)).clearSignals();
            ((Plotter)this.plotters.get(k)).addYValues(y);
            
            //update plotter graphlist
            this.refreshers.get(k).updateGraphList();
            
            //repaint plotter
            ((Plotter)this.plotters.get(k)).repaint();
        }else{
            System.err.println("i<Number of plotters");
        }
    }
    
    @Override
    public final void updateSignal(int i,Signal s){
        if(i<this.plotters.size()&&i>=0){        
            // XYData signals switch the plotter to a time axis with temperature labels; the labels
            // stay set for all later signals in that plotter.
            if(s instanceof XYData){
                ((Plotter)this.plotters.get(i)).setYAxisLabel("T[°]");
                ((Plotter)this.plotters.get(i)).setXAxisLabel("t");
                ((Plotter)this.plotters.get(i)).setXAxisTime(true);
            }

            ((Plotter)this.plotters.get(i)).addSignal(s);
            //update plotter graphlist
            this.refreshers.get(i).updateGraphList();
            //repaint plotter
            ((Plotter)this.plotters.get(i)).repaint();
        }else{
            System.err.println("i<Number of plotters");
        }
    }
    
    public final void updateSignalColor(int i, Signal s, Color c){
        if(i<this.plotters.size()&&i>=0){
            ((Plotter)this.plotters.get(i)).addSignal(s,c);
            //update plotter graphlist
            this.refreshers.get(i).updateGraphList();
            //repaint plotter
            ((Plotter)this.plotters.get(i)).repaint();
        }else{
            System.err.println("i<Number of plotters");
        }
    }
       
    /**
     * No range check here, unlike the other index-based methods; an invalid i throws
     * IndexOutOfBoundsException.
     */
    public final void updatePlotter(int i){
        this.plotters.get(i).clearSignals();
        //update plotter graphlist
        this.refreshers.get(i).updateGraphList();
    }
    
    @Override
    public final void componentResized(ComponentEvent arg0) {
        this.menuBar.componentResized(arg0);
    }
    
    @Override
    public final void componentHidden(ComponentEvent arg0) {
    }

    @Override
    public final void componentMoved(ComponentEvent arg0) {
    }

    @Override
    public final void componentShown(ComponentEvent arg0) {
    }
    
    @Override
    public final void mousePressed(MouseEvent arg0) {
        if(arg0.getSource() instanceof Plotter){
            // Assumes activePlotter is already set, which every constructor that registers this
            // listener does before the first click can arrive. The old border is painted directly
            // via getGraphics, not through repaint.
            this.activePlotter.drawHighlightBorder(this.activePlotter.getGraphics());
            this.activePlotter.setSelected(false);
            this.activePlotter=(Plotter)arg0.getSource();
            this.activePlotter.setSelected(true);
            this.activePlotter.drawBorder(this.activePlotter.getGraphics());
        }
    }
     
    @Override
    public final void mouseClicked(MouseEvent evt){
        if(evt.getButton() == MouseEvent.BUTTON1){
            // left mouse button pressed
            BasePlotter source = (BasePlotter)evt.getSource();
            double minDistance = Double.POSITIVE_INFINITY;
            int signalIndex = 0;
            int pointIndex = 0;
            
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(5);
            
            Point2D clickedPixelPosition = evt.getPoint();
            Point2D p;
            double distance;
            
            // search all points of all signals in the plotter for the
            // one which is closest to the clicked position (in screen coordinates)
            for(int i=0; i<source.getSignals().size(); i++){
                double[] xValues = ((Signal)source.getSignals().get(i)).getX();
                double[] yValues = ((Signal)source.getSignals().get(i)).getY();
                
                for(int j=0; j<xValues.length; j++){
                    p = source.dataToPixel(xValues[j], yValues[j]);
                    
                    // Squared pixel distance is enough for finding the minimum and avoids a square
                    // root per point.
                    distance = clickedPixelPosition.distanceSq(p);
                    if(distance < minDistance){
                        minDistance = distance;
                        signalIndex = i;
                        pointIndex = j;
                    }
                }
            }
            

            // no point found, e.g. the plotter holds no signals
            if(minDistance == Double.POSITIVE_INFINITY)return;
            // clickedPoint holds two entries: [0] is the data-space Point2D of the nearest sample,
            // [1] is its index within that signal as an Integer.
            Object[] selectedObjects = new Object[]{new Point2D.Double(((Signal)source.getSignals().get(signalIndex)).getX()[pointIndex],((Signal)source.getSignals().get(signalIndex)).getY()[pointIndex]),pointIndex};
            this.clickedPoint = selectedObjects;
            
            
            if(this.markerEnabled){
               Color neueMarkerFarbe = Color.lightGray;
               Marker.LineStyle neueMarkerStil = Marker.LineStyle.GESTRICHELT;
               // Only one click marker exists at a time: the previous one is removed from this
               // plotter before a new one replaces it. A marker left on another plotter is not
               // removed.
               if(((Plotter)source).getMarkers().contains(this.marker)){((Plotter)source).getMarkers().remove(this.marker);}
               this.marker = new Marker((Point2D)this.clickedPoint[0],"Marker ",neueMarkerFarbe,neueMarkerStil,"");
               ((Plotter)source).addMarker(this.marker);
               source.repaint();
            }
        }
    }
    
    @Override
    public final void mouseEntered(MouseEvent arg0) {
    }

    @Override
    public final void mouseExited(MouseEvent arg0) {
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {
    }
    
    public final void setDebug(boolean dbg){
        this.debug=dbg;
    }
    
    @Override
    public final boolean isDebug(){
        return this.debug;
    }

    @Override
    public final ArrayList<JPanel> getPanels() {
        return this.panels;
    }

    @Override
    public final ArrayList<GraphListPanel> getRefreshers() {
        return this.refreshers;
    }

    @Override
    public final JFrame getFrame() {
        return this;
    }
    
}
