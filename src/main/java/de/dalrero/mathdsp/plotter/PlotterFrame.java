/*
 * Internal window that lays out four plotters on three tabs and routes incoming data to them. Each
 * frequency spectrum becomes three signals: imaginary and real capacitance over frequency, plus a
 * Nyquist curve. Time signals go to the first plotter. Plotter indices match the graph list panels
 * in plotterInfos, so every add refreshes the panel at the same index and then repaints that
 * plotter. A mouse press on a plotter moves the selection, which others read through
 * getActivePlotter.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public final class PlotterFrame extends JInternalFrame implements PlotHost,  ComponentListener, MouseListener, InternalFrameListener {
	
	/**
	 * Order is fixed in buildTabs: 0 time/temperature, 1 imaginary capacitance, 2 real
	 * capacitance, 3 Nyquist. The other methods address plotters by these indices.
	 */
	private ArrayList<BasePlotter> plotters;
	private BasePlotter currentPlotter;
	/**
	 * Expected to hold one graph list panel per plotter at matching indices, since the plotting
	 * methods call get(i) for indices 0 to 3.
	 */
	private ArrayList<GraphListPanel> plotterInfos;
	private ArrayList<JPanel> panels;
	private PlotterMenuBar menuBar;
	private AppSettings bioImpProperties;
	private boolean debugMode;


	public PlotterFrame(String title, ImageIcon icon, boolean isDebugmode, AppSettings btsProperties)
	{
		super(title, true, true, true ,true);
        plotters=new ArrayList<BasePlotter>();
		plotterInfos=new ArrayList<GraphListPanel>();
		panels=new ArrayList<JPanel>();
		debugMode=false;
		// A null settings argument makes the frame load fresh settings from the application data
		// directory instead.
		if (btsProperties!=null) bioImpProperties=btsProperties;
		else {
			bioImpProperties=new AppSettings(MathDspUtils.dalreroDataDir);
			bioImpProperties.loadSettings();
		}
		debugMode = isDebugmode;
		addInternalFrameListener(this);
		setFrameIcon(icon);
		menuBar = new PlotterMenuBar(this);
		setJMenuBar(menuBar);
		buildTabs();
	}

	private void buildTabs() {
        
        
        // Plotters 1 and 2 get an explicit four-number configuration that differs only in its last
        // entry. Plotters 0 and 3 use the default constructor, and every plotter reports mouse
        // presses to this frame.
        for (int i = 0; i < 4; i++)
        {
        	if (i==1) plotters.add(new Plotter(new double[]{10, 0, 1000000, 3*Math.pow(10, -12)},bioImpProperties));
        	else if (i==2) plotters.add(new Plotter(new double[]{10, 0, 1000000, 6*Math.pow(10, -12)},bioImpProperties));
        	else plotters.add(new Plotter(bioImpProperties));
			((Plotter)plotters.get(plotters.size() - 1)).addMouseListener(this);
            
        }
        currentPlotter = (Plotter)plotters.get(1); //default plotter is second
        
        ((Plotter)plotters.get(0)).setXAxisLabel("time");
        ((Plotter)plotters.get(0)).setYAxisLabel("Temperature [°C]");
        ((Plotter)plotters.get(0)).setXAxisTime(true);
        
        ((Plotter)plotters.get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        ((Plotter)plotters.get(1)).setXAxisLabel("frequency base");
        ((Plotter)plotters.get(1)).setYAxisLabel("capacitance imaginary part");
        
        ((Plotter)plotters.get(2)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        ((Plotter)plotters.get(2)).setXAxisLabel("frequency base");
        ((Plotter)plotters.get(2)).setYAxisLabel("capacitance real part");
        
        ((Plotter)plotters.get(3)).setXAxisLabel("real part");
        ((Plotter)plotters.get(3)).setYAxisLabel("negative imaginary part");

        JTabbedPane tabbedPane = new JTabbedPane();
        
        // The menu is populated before createTabPanel, which asks the menu bar for one side
        // component per plotter.
        menuBar.populatePlotterMenu();
            
        JComponent panel3 = createTabPanel(new Object[] {
            plotters.get(0)
        });
    
        JComponent panel1 = createTabPanel(new Object[] {
        	plotters.get(1), plotters.get(2)
        });
        
        JComponent panel2 = createTabPanel(new Object[] {
            	plotters.get(3)
        });
        
        // Tab order differs from plotter order: Data holds plotters 1 and 2 stacked, Nyquist holds
        // plotter 3 and Temperature holds plotter 0. Mnemonics 1 to 3 follow the tab order.
        tabbedPane.addTab("Data", null, panel1, "Show data");
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);
        tabbedPane.addTab("Nyquist plot", null, panel2, "Show nyquist plot");
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);
        tabbedPane.addTab("Temperature", null, panel3, "Show temperature data");
        tabbedPane.setMnemonicAt(2, KeyEvent.VK_3);
        add(tabbedPane);
        // Policy 1 is JTabbedPane.SCROLL_TAB_LAYOUT, so tabs scroll in one row instead of
        // wrapping.
        tabbedPane.setTabLayoutPolicy(1);

    }
	
	/**
	 * Wraps the spectrum in a one-element array so single and batch plotting share one path.
	 */
	public void plotSpectrum(FrequencySpectrum spec)
	{
		FrequencySpectrum[] temp=new FrequencySpectrum[1];
		temp[0]=spec;
		plotSpectra(temp);
	}
	
	private void plotSpectra(FrequencySpectrum[] spectra)
	{
		
		// Each spectrum yields three signals named by its toString. Frequency against imaginary
		// capacitance goes to plotter 1 and frequency against real capacitance to plotter 2. The
		// real part against the imaginary part scaled by -1 goes to plotter 3.
		for (int cntChan = 0; cntChan <= spectra.length - 1; cntChan++)
        {
            double d[][] = new double[2][];
            d[0]=spectra[cntChan].getFrequencies();
            d[1]=spectra[cntChan].getCapImag();
            Signal temp=new Signal(d[0],d[1]);
            temp.setName(spectra[cntChan].toString());
            double d1[][] = new double[2][];
            d1[0]=spectra[cntChan].getFrequencies();
            d1[1]=spectra[cntChan].getCapReal();
            Signal temp1=new Signal(d1[0],d1[1]);
            temp1.setName(spectra[cntChan].toString());
            double d2[][] = new double[2][];
            d2[0]=spectra[cntChan].getReal();
            // Scaling by -1 makes the curve match plotter 3's "negative imaginary part" axis
            // label.
            d2[1]= MathUtil.scale(spectra[cntChan].getImag(), -1);
            Signal temp2=new Signal(d2[0],d2[1]);
            temp2.setName(spectra[cntChan].toString());
            ((Plotter)plotters.get(1)).addSignal(temp);
			
            plotterInfos.get(1).updateGraphList();
            ((Plotter)plotters.get(1)).repaint();	
            
            ((Plotter)plotters.get(2)).addSignal(temp1);
			
            plotterInfos.get(2).updateGraphList();
            ((Plotter)plotters.get(2)).repaint();
            
            ((Plotter)plotters.get(3)).addSignal(temp2);
			
            plotterInfos.get(3).updateGraphList();
            ((Plotter)plotters.get(3)).repaint();
            
                 
        }
		
	}
	
	public void plotSignal(Signal signal)
	{
		Signal[] temp=new Signal[1];
		temp[0]=signal;
		plotTimeSignals(temp);
	}
	
	/**
	 * Sets the time axis label and time formatting on each call, then adds every signal before a
	 * single graph list refresh and repaint.
	 */
	private void plotTimeSignals(Signal[] signals)
	{
		((Plotter)plotters.get(0)).setXAxisLabel("t");
        ((Plotter)plotters.get(0)).setXAxisTime(true);
		for (int cntChan = 0; cntChan <= signals.length - 1; cntChan++)
        {
			((Plotter)plotters.get(0)).addSignal(signals[cntChan]);
			
		}
        plotterInfos.get(0).updateGraphList();
        ((Plotter)plotters.get(0)).repaint();
	}
	
	/**
	 * Clears plotter 0 first, so the traces replace earlier contents. The traces array must hold
	 * at least five entries, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public void plotTraces(Signal[] traces)
	{
		
		((Plotter)plotters.get(0)).clearSignals();
		// always plots the first five traces
		for (int cntChan = 0; cntChan < 5; cntChan++)
        {
            ((Plotter)plotters.get(0)).addSignal(traces[cntChan]);
        }
        plotterInfos.get(0).updateGraphList();
        ((Plotter)plotters.get(0)).repaint();
		
	}
	

	public ArrayList<GraphListPanel> getPlotterInfos() {
		return plotterInfos;
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
		
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
		
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
		
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
		// Draws the highlight border on the old selection and deselects it, then makes the pressed
		// plotter current and draws its border. Both draws go straight to each plotter's current
		// Graphics.
		if (arg0.getSource() instanceof Plotter)
		{
			currentPlotter.drawHighlightBorder(currentPlotter.getGraphics());
			currentPlotter.setSelected(false);
			currentPlotter = (Plotter)arg0.getSource();
			currentPlotter.setSelected(true);
			currentPlotter.drawBorder(currentPlotter.getGraphics());

		}
		
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
		
	}
	
	/**
	 * Builds one row per component in a GridBag. The component sits in column 0 with full weight.
	 * Each BasePlotter also gets the menu bar's side component in column 1 with zero weight, so
	 * resizing goes to the plot.
	 */
	private JComponent createTabPanel(Object[] obj) {
        JPanel panel = new JPanel(false);
        panel.setLayout(new GridBagLayout());
        for (int i = 0; i < obj.length; i++)
        {
        	MathDspUtils.addToGridBag(panel, (Component)obj[i], 0, i, 1, 1, 1D, 1D);
        	if (obj[i] instanceof BasePlotter)
        		MathDspUtils.addToGridBag(panel, menuBar.addPlotter((BasePlotter)obj[i]), 1, i, 1, 1, 0D, 0D);
        }
        return panel;
    }

	@Override
	public boolean isDebug() {
		return debugMode;
	}

	@Override
	public JFrame getFrame() {
		return null;
	}

	@Override
	public BioImpMeasurement getMeasurement(Signal signal) {
		return null;
	}

	@Override
	public ArrayList<BasePlotter> getPlotters() {
		return plotters;
	}
	
	@Override
	public void updateSignal(int signalIndex, Signal signal)
	{
		// Accepts indices 0 to plotters.size()-1; with four plotters, index 4 or -1 only prints a
		// message to standard error.
		if (signalIndex<plotters.size()&&signalIndex>=0)
		{
			((Plotter)plotters.get(signalIndex)).addSignal(signal);
			plotterInfos.get(signalIndex).updateGraphList();
			((Plotter)plotters.get(signalIndex)).repaint();
		}
		else System.err.println("i<Number of plotters");	
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent arg0) {
		
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent arg0) {
		
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent arg0) {
		
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent arg0) {
		
	}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent arg0) {
		
	}

	@Override
	public void internalFrameIconified(InternalFrameEvent arg0) {
		
	}

	@Override
	public void internalFrameOpened(InternalFrameEvent arg0) {
		
	}
	
	/**
	 * Unlike mousePressed, this redraws no borders. The argument must be non-null, since
	 * setSelected is called on it.
	 */
	public void setSelectedPlotter(BasePlotter selectedPlotter)
	{
		if (currentPlotter!=null) currentPlotter.setSelected(false);
		currentPlotter=selectedPlotter;
		currentPlotter.setSelected(true);
	}

	@Override
	public BasePlotter getActivePlotter() {
		return currentPlotter;
	}

	@Override
	public ArrayList<JPanel> getPanels() {
		return panels;
	}

	/**
	 * Returns the same list as getPlotterInfos, so changes made through either are shared.
	 */
	@Override
	public ArrayList<GraphListPanel> getRefreshers() {
		return plotterInfos;
	}

	@Override
	public void componentHidden(ComponentEvent arg0) {
		
	}

	@Override
	public void componentMoved(ComponentEvent arg0) {
		
	}

	@Override
	public void componentResized(ComponentEvent arg0) {
		// Resize events are passed on to the menu bar.
		menuBar.componentResized(arg0);
	}

	@Override
	public void componentShown(ComponentEvent arg0) {
		
	}
		
	

}
