/*
 * Builds plotter windows for EIT frames: single frames, frame arrays, contact impedances and
 * per-injection overlays. It runs a background loop that redraws a live comparison between a
 * reference frame and the current frame. It also saves selected tree nodes to .eit or .setup
 * files, submits measurement tasks and routes arriving frames into the device data tree. Open,
 * short and load calibration spectra are kept here; once toggleCompensation accepts them, each
 * plot path uses calibrate() whenever the data's first frequency matches the open spectrum's. The
 * live loop in run reads referenceData, pendingData and the signal arrays that
 * setupMeasurementPlots allocates, so a reference and setupMeasurementPlots must come first.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.DeviceFrame;
import de.dalrero.javagui.gui.EITImagePlotter;
import de.dalrero.javagui.gui.EitDataAnalyzerWindow;
import de.dalrero.javagui.gui.MainWindow;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.gui.MeasurementPanel3;
import de.dalrero.javagui.gui.MeasurementSetupPanel;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.gui.VoltageMonitor;
import de.dalrero.javagui.gui.fx.MeasurementSettingsPanel_nEITController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.streamer.MeasurementThread;
import de.dalrero.javagui.worker.AddDataThread;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implements Runnable so that setupMeasurementPlots can start a plain Thread on this instance. run
 * is that thread's redraw loop, and it shares the plot signals and data fields with the calling
 * thread without any locking.
 */
public final class EitPlotController implements Runnable
{
	MainController mainController;
	/**
	 * Private pool of ten threads with an unbounded queue; the measurement task in
	 * startMeasurement is submitted to the controller's executor, not to this pool.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Wall-clock millis captured during advanced-mode setup; run subtracts it and multiplies by
	 * 0.001, so the relStd time traces get x values in seconds since setup.
	 */
	private long startTime;
	DeviceFrame mainWindow;
	CommLink commLink;
	MeasurementThread measurementThread;
	private int externalPort;
	boolean measurementRunning;
	/**
	 * Frame the live loop compares against in time-difference mode; set by showInAnalyzer and
	 * cleared by startMeasurement. setupMeasurementPlots and run call applyChannelGroup on it, so
	 * it must be non-null there.
	 */
	EitData referenceData;
	/**
	 * Latest live frame, replaced through setPendingData; run calls copy() on it at the start of
	 * each pass and works on the result.
	 */
	private EitData pendingData;
	boolean firstRun;
	/**
	 * Open, short and load spectra come from calibrationSpec through the setters; the two
	 * correction spectra are built by toggleCompensation. getCalibrationSpecs packs all five in a
	 * fixed order for calibrate().
	 */
	FrequencySpectrum calOpenSpec;
	FrequencySpectrum calShortSpec;
	FrequencySpectrum calCorrectionLow;
	FrequencySpectrum calLoadSpec;
	FrequencySpectrum calCorrectionHigh;
	public boolean compensationEnabled;
	Vector<EitData> impSpecList;
	private EITImagePlotter imagePlotter;
	/**
	 * Three curves of the live window, named Ref, Data and Data-Ref by run; allocated in
	 * setupMeasurementPlots and written on every pass of run.
	 */
	private Signal[] sigs;
	/**
	 * One curve per injection pair with the channel numbers as x, showing raw channel values in
	 * plotter 6 in advanced mode.
	 */
	private Signal[] injectionSignals;
	/**
	 * Set true just before the live thread starts; run tests it on every pass.
	 */
	private boolean plotting;
	private PlotterWindow plotWindow;
	/**
	 * Sliding window of converted frames for the relStd calculation: run appends one per pass and
	 * drops the oldest once ten are present, so between passes it holds at most nine.
	 */
	private Vector<Complex[]> frameHistory;
	/**
	 * Same sliding window as frameHistory, but holding the raw channel values taken from
	 * rawSignal.
	 */
	private Vector<double[]> rawFrameHistory;
	private Signal relStdSignal;
	private Signal rawSignal;
	/**
	 * relStd time traces: one per injection and measurement-pattern column in plotter 3, and one
	 * per injection and channel in plotter 4 (relStdChannelSignals). Each trace is added hidden.
	 */
	private Signal[] relStdVoltageSignals;
	private Signal[] relStdChannelSignals;
	/**
	 * Formats the mean and spread of relStd for the caption with three integer and three fraction
	 * digits, e.g. 9.0909 becomes 009.091.
	 */
	private DecimalFormat percentFormat;
	public EitDataAnalyzerWindow analyzerWindow;
	public VoltageMonitor measurementPanel;
	MeasurementSettingsPanel_nEITController neitController;
	
	/**
	 * Constructor for the EitPlotController
	 * 
	 * @param controller
	 *            MainController
	 * @param mainWindow
	 *            DeviceFrame
	 */
	public EitPlotController(final MainController controller,
			final DeviceFrame mainWindow)
	{
		this.measurementRunning = false;
		this.referenceData = null;
		this.pendingData = null;
		this.firstRun = true;
		this.calOpenSpec = null;
		this.calShortSpec = null;
		this.calCorrectionLow = null;
		this.calLoadSpec = null;
		this.calCorrectionHigh = null;
		this.compensationEnabled = false;
		this.impSpecList = null;
		this.plotting = false;
		// Histories start empty, so in advanced mode the first nine live passes only collect
		// frames before any relStd is drawn.
		this.frameHistory = new Vector<Complex[]>();
		this.rawFrameHistory = new Vector<double[]>();
		this.percentFormat = new DecimalFormat("000.000");
		this.neitController = null;
		this.mainController = controller;
		// The link is captured once here; startMeasurement checks its readiness before anything
		// else starts.
		this.commLink = controller.getCommLink();
	    this.mainWindow = mainWindow;
	    this.externalPort = 0;
	    this.impSpecList = new Vector<EitData>();
	    // Ten core and ten maximum threads with a one-second keep-alive. allowCoreThreadTimeOut
	    // lets even core threads exit after one idle second, so an idle controller holds no pool
	    // threads.
	    this.executor = new ThreadPoolExecutor(10, 10, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	    this.executor.allowCoreThreadTimeOut(true);
	    new File( "." ).getAbsolutePath();
	}

	/**
	 * Clears the measurement running flag.
	 */
	public final void stopMeasurement()
	{
		// Only this flag changes. plotting and the toggle button are untouched, so a live plot
		// loop that is already running carries on.
		this.measurementRunning = false;		
	}

	/**
	 * Builds the live U-shape plotter window for the given frame (reference,
	 * data and difference plots, plus statistics plots if enabled) and starts
	 * the plotting thread.
	 */
	public final void setupMeasurementPlots(EitData impSpec)
	{		
		// Nothing is built for a missing frame. The analyzer check below also returns early,
		// because the analyzer's selected channel group drives the whole layout.
		if (impSpec==null)
			return;
				
		if(analyzerWindow == null)
		{
			MathDspUtils.printTimestamped("EIT Data AnalyzerWindow is not open");
			return;
		}
		
		final ChannelGroupConfig chGroup = analyzerWindow.getSelectedChannelGroup();
		// Clears the relStd window so that frames from an earlier live session do not mix into the
		// new one.
		this.frameHistory.removeAllElements();
		
		// Each call opens a fresh plotter window; run later writes only into the one stored in
		// plotWindow.
		plotWindow = mainController.createPlotterWindow();		
		if(compensationEnabled)
			plotWindow.setTitle(impSpec.getLabel()+" (U-shape Plotter, compensated)");
		else
			plotWindow.setTitle(impSpec.getLabel()+" (U-shape Plotter)");	
		
		// Both frames get the same channel group before sizing, so the reference and current
		// curves have matching point counts. referenceData must be non-null here.
		impSpec.applyChannelGroup(chGroup);
		referenceData.applyChannelGroup(chGroup);
		
		// The point count is channels times injections of the group: 16 channels and 16 injection
		// pairs give 256 points, numbered from 1 in steps of 1. run indexes sigs by the converted
		// data length, which must not exceed this.
		final int numberOfChannel = chGroup.getChannelOrder().length;
		final int numOfInjection = chGroup.getExcitationSettings()[0].length;
		
		this.sigs = new Signal[3];
		for (int i = 0; i < this.sigs.length; ++i)
		{
			this.sigs[i] = new Signal(numberOfChannel * numOfInjection);
			this.sigs[i].setXData(MathUtil.rangeByIncrement(1.0, numberOfChannel * numOfInjection, 1.0));
		}
		
		// Channel numbers are converted to doubles so they can serve as x values of the
		// per-injection curves.
		final double[] channelOrderDouble = new double[impSpec.getChannelOrder().length];
		for (int i = 0; i < channelOrderDouble.length; ++i)
		{
			channelOrderDouble[i] = impSpec.getChannelOrder()[i];
		}
		
		// Rows 0 and 1 of the injection pattern hold the two entries of each pair; the number of
		// columns sets the number of curves.
		this.injectionSignals = new Signal[impSpec.getInjectionPattern()[0].length];
		for (int i = 0; i < this.injectionSignals.length; ++i)
		{
			this.injectionSignals[i] = new Signal(channelOrderDouble.length);
			this.injectionSignals[i].setXData(channelOrderDouble);
			this.injectionSignals[i].setName("inj(" + impSpec.getInjectionPattern()[0][i] + "," + impSpec.getInjectionPattern()[1][i] + ")");
		}
		
		// The reference and current curves share plotter 0, and the difference alone sits in
		// plotter 1. run sets captions and axis labels on plotters 0 and 1 by these same indices.
		this.plotWindow.addSignalAt(0, this.sigs[0]);
		this.plotWindow.addSignalAt(0, this.sigs[1]);
		((Plotter) this.plotWindow.getPlotters().get(0)).setLineVisible(this.sigs[0], true);
		((Plotter) this.plotWindow.getPlotters().get(0)).setLineVisible(this.sigs[1], true);
		((Plotter) this.plotWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);

		plotWindow.clearPlotter();
		this.plotWindow.addSignalAt(1, this.sigs[2]);	
		((Plotter) this.plotWindow.getPlotters().get(1)).setLineVisible(this.sigs[2], true);
		((Plotter) this.plotWindow.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
				
		// Advanced mode adds plotters 2 to 6: relStd across the frame, relStd time traces per
		// measurement and per channel, all raw values, and raw values per injection. run only
		// fills them when the window reports at least seven plotters.
		if(mainController.advancedMode)
		{
			plotWindow.clearPlotter();
			this.relStdSignal = new Signal(numberOfChannel * numOfInjection);
			this.relStdSignal.setXData(MathUtil.rangeByIncrement(1.0, numberOfChannel * numOfInjection, 1.0));
			this.plotWindow.addSignalAt(2, this.relStdSignal);
			((Plotter) this.plotWindow.getPlotters().get(2)).setLineVisible(this.relStdSignal, true);
			((Plotter) this.plotWindow.getPlotters().get(2)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
			this.relStdSignal.setName("relStd");
			
			plotWindow.clearPlotter();
			this.startTime = System.currentTimeMillis();
			// One trace per injection and measurement-pattern column. counter must stay below
			// channels times injections, so the pattern's column count must not exceed the channel
			// count.
			final int numOfVoltageSig = numberOfChannel * numOfInjection;
			this.relStdVoltageSignals = new Signal[numOfVoltageSig];
			int counter = 0;
			final int[][] voltageMeasurePattern = impSpec.getElectrodePattern();
			for (int i = 0; i < numOfInjection; ++i)
			{
				for (int measureIndex = 0; measureIndex < voltageMeasurePattern[0].length; ++measureIndex)
				{
					this.relStdVoltageSignals[counter] = new Signal("in(" + impSpec.getInjectionPattern()[0][i] + "," + impSpec.getInjectionPattern()[1][i] + "),me(" + voltageMeasurePattern[0][measureIndex] + "," + voltageMeasurePattern[1][measureIndex] + ")");
					this.relStdVoltageSignals[counter].setBufferSize(3000);
					this.plotWindow.addSignalAt(3, this.relStdVoltageSignals[counter]);
					((Plotter) this.plotWindow.getPlotters().get(3)).setSignalVisible(this.relStdVoltageSignals[counter], false);
					++counter;
				}
			}			
			((Plotter) this.plotWindow.getPlotters().get(3)).setXAxisLabel("time[s]");
			((Plotter) this.plotWindow.getPlotters().get(3)).setYAxisLabel("[%]");
			
			plotWindow.clearPlotter();
			final int numOfChannelSig = numberOfChannel * numOfInjection;
			// One trace per injection and channel, in the same injection-major order that run uses
			// when it indexes relStdChannelSignals.
			this.relStdChannelSignals = new Signal[numOfChannelSig];
			counter = 0;
			for (int i = 0; i < numOfInjection; ++i)
			{
				for (int channel = 0; channel < numberOfChannel; ++channel)
				{
					this.relStdChannelSignals[counter] = new Signal("in(" + impSpec.getInjectionPattern()[0][i] + "," + impSpec.getInjectionPattern()[1][i] + "),ch" + (channel + 1));
					this.relStdChannelSignals[counter].setBufferSize(3000);
					this.plotWindow.addSignalAt(4, this.relStdChannelSignals[counter]);
					((Plotter) this.plotWindow.getPlotters().get(4)).setSignalVisible(this.relStdChannelSignals[counter], false);
					++counter;
				}
			}
			((Plotter) this.plotWindow.getPlotters().get(4)).setXAxisLabel("time[s]");
			((Plotter) this.plotWindow.getPlotters().get(4)).setYAxisLabel("[%]");
			
			plotWindow.clearPlotter();
			this.rawSignal = new Signal(numberOfChannel * numOfInjection);
			this.rawSignal.setXData(MathUtil.rangeByIncrement(1.0, numberOfChannel * numOfInjection, 1.0));
			this.plotWindow.addSignalAt(5, this.rawSignal);
			((Plotter) this.plotWindow.getPlotters().get(5)).setLineVisible(this.rawSignal, true);
			((Plotter) this.plotWindow.getPlotters().get(5)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
			this.rawSignal.setName("rawVoltage");
			
			plotWindow.clearPlotter();
			for (int ii = 0; ii < this.injectionSignals.length; ++ii)
			{
				this.plotWindow.addSignalAt(6, this.injectionSignals[ii]);
				((Plotter) this.plotWindow.getPlotters().get(6)).setLineVisible(this.injectionSignals[ii], true);
			}
			((Plotter) this.plotWindow.getPlotters().get(6)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
			((Plotter) this.plotWindow.getPlotters().get(6)).setXAxisLabel("Channel");
		}
				
		// plotting must be true before the thread starts, because run exits at once when it is
		// false. Each call starts another thread, and none of them is joined.
		this.plotting = true;
		final Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Plots one frame in a new window as a single U-shape curve. Frequency, component and
	 * absolute-value settings come from the analyzer window passed in, not from the analyzerWindow
	 * field.
	 */
	public final void plotSpectrum(EitData impSpec,EitDataAnalyzerWindow window)
	{		
		if(impSpec == null) return;
		
		if(window == null)
		{
			MathDspUtils.printTimestamped("EIT Data AnalyzerWindow is not open");
			return;
		}
		
		// The window just created is taken as the last element of the controller's plotter window
		// list.
		mainController.createPlotterWindow();
		PlotterWindow pw = mainController.getPlotterWindows().lastElement();						
		Complex[] dataValues=null;
		
		double[] freqBase = impSpec.getSpecs()[0][0].getFrequencies();
		double freq = freqBase[0];
		double freqSecond = -1;
		// Fetched once. Its entries are null until the setters and toggleCompensation have run,
		// but they are only used when compensation is on.
		FrequencySpectrum[] calspecs = getCalibrationSpecs();
		
		if (window.timeDiffRadio.isSelected()) 
		{
			int freqIndex = window.timeFreqCombo.getSelectedIndex();
			
			// Calibration applies only when compensation is on and the floored first frequencies
			// agree. For example, 1000.4 Hz against 1000.9 Hz passes, while 1000 Hz against 2000
			// Hz falls back to raw measurements.
			if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
				dataValues = impSpec.calibrate(freqIndex, true,calspecs);
			else
				dataValues = impSpec.getMeasurements(freqIndex, true);
		}
		else if(window.freqDiffRadio.isSelected())
		{
			// In frequency-difference mode only the first combo selects the plotted data; the
			// second index only supplies freqSecond for the caption.
			int freqIndex = window.freqCombo1.getSelectedIndex();
			int freqIndexSecond = window.freqCombo2.getSelectedIndex();	
			
			if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
				dataValues = impSpec.calibrate(freqIndex, true,calspecs);
			else
				dataValues = impSpec.getMeasurements(freqIndex, true);
			freqSecond = freqBase[freqIndexSecond];
		}	
				
		Signal sig = new Signal(dataValues.length);
		sig.setXData(MathUtil.rangeByIncrement(1.0, dataValues.length, 1.0));
		sig.setName(impSpec.getLabel());           		
		pw.addSignal2(sig); 
		String type ="";		
			
		// Exactly one component is written. Each branch maps the complex values and records the
		// component in type, which is used for the caption and the axis label.
		if (window.radioReal.isSelected()) 
		{								
			for(int ii=0;ii<dataValues.length;ii++)
				sig.setYAt(ii, dataValues[ii].getReal());
			type ="Real";
		}
		else if(window.radioImaginary.isSelected())
		{
		
			for(int ii=0;ii<dataValues.length;ii++)
				sig.setYAt(ii, dataValues[ii].getImag());
			type ="Imag";
		}
		else if(window.radioMagnitude.isSelected())
		{
			for(int ii=0;ii<dataValues.length;ii++)
				sig.setYAt(ii, dataValues[ii].getAbs());
			type ="Abs";
		}
		else if(window.radioPhase.isSelected())
		{
			for(int ii=0;ii<dataValues.length;ii++)
				sig.setYAt(ii, dataValues[ii].getPhase());
			type ="Phase";
		}
				
		// Applied after the component is chosen, so a real part of -0.3 V, for example, is drawn
		// as 0.3 V.
		if(window.absoluteValueCheck.isSelected())
		{
			for(int ii=0;ii<dataValues.length;ii++)
				sig.setYAt(ii, Math.abs(sig.getYAt(ii)));
		}		
		       			       
		if (window.timeDiffRadio.isSelected()) 
			((Plotter) pw.getPlotters().get(0)).setCaption("U-shape Plot ("+ type +") (" + freq + " Hz) ");
		else
			((Plotter) pw.getPlotters().get(0)).setCaption("U-shape Plot ("+ type +") (" + freq + " Hz, "+ freqSecond+" Hz)");
		((Plotter) pw.getPlotters().get(0)).setLineVisible(sig, true);        	
		// The axis label follows the component name stored in type; an empty type leaves the label
		// unchanged.
		if(type.equals("Real")){			
			((Plotter) pw.getPlotters().get(0)).setYAxisLabel("Re(V)[V]");
		}
		else if(type.equals("Imag")){			
			((Plotter) pw.getPlotters().get(0)).setYAxisLabel("Im(V)[V]");
		}
		else if(type.equals("Abs")){
			
			((Plotter) pw.getPlotters().get(0)).setYAxisLabel("|V|[V]");
		}
		else if(type.equals("Phase")){
			
			((Plotter) pw.getPlotters().get(0)).setYAxisLabel("\u03c6(V)[\u00b0]");
		}
			
		pw.setTitle(impSpec.getLabel());
		pw.refresh();
	}
	
	/**
	 * Plots one curve per frequency of the frame into a single new plotter. mode 0 uses
	 * measurements, mode 1 combinations and mode 2 independent measurements, and compensation,
	 * when it applies, overrides the mode with calibrate(). isReal selects real parts on a linear
	 * axis; otherwise magnitudes go on a log axis.
	 */
	public final void plotConvertedData(EitData impSpec, boolean isReal, boolean isFullData, int mode)
	{		
		if(impSpec==null)
			return;		
		
	    double[] freqBase = impSpec.getSpecs()[0][0].getFrequencies();
	    PlotterWindow pw = null;	
	    Signal[] sigs = new Signal[freqBase.length];
	    FrequencySpectrum[] calspecs = getCalibrationSpecs();
	
		for (int i = 0; i < freqBase.length; ++i)
		{
			Complex[] convertedData = null;
			
			// With compensation off, a mode other than 0, 1 or 2 leaves convertedData null and
			// ends in the error dialog below.
			if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
				convertedData = (impSpec.calibrate(i,isFullData,calspecs));
			else if(mode==0)
				convertedData = (impSpec.getMeasurements(i,isFullData));
			else if(mode==1)
				convertedData = (impSpec.getCombinations(i,isFullData));
			else if(mode==2)
				convertedData = (impSpec.getMeasurementsIndependent(i,isFullData));
			// An empty result at any frequency aborts the whole plot; curves already added for
			// earlier frequencies stay in the window.
			if (convertedData == null || convertedData.length==0)
			{
				JOptionPane.showMessageDialog(this.mainWindow, "No converted data are for the plot available. Please check if injection channels are selected for measurement.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
					
			MainController mainCtrl;
			// The window is created lazily on the first frequency that has data, so an empty first
			// frequency opens no window.
			if(pw==null)
			{
				mainController.createPlotterWindow();
				mainCtrl = mainController;
				pw = mainCtrl.getPlotterWindows().lastElement();
				String title;
				if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
					title=impSpec.getLabel()+" (U-shape Plot, Compensated)";
				else
					title=impSpec.getLabel()+" (U-shape Plot)";
				
				// Mode 1 appends to the base title, and mode 2 replaces it.
				if(mode==1 )
					title+=" rearranged";
				else if(mode==2)
					title=impSpec.getLabel()+" Raw voltage plot (rearranged)";
					
				pw.setTitle(title);							
			}			
			
			final double[] yData = new double[convertedData.length];
			if (isReal)
			{
				for (int k = 0; k < yData.length; ++k)
					yData[k] = convertedData[k].getReal();
			}
			else
			{
				for (int k = 0; k < yData.length; ++k)
					yData[k] = convertedData[k].getAbs();
			}
			// x is the measurement index starting at 1, and the curve name carries the frequency,
			// e.g. 1000.0 Hz.
			sigs[i] = new Signal(MathUtil.rangeByIncrement(1.0, convertedData.length, 1.0), yData);
			sigs[i].setName(freqBase[i] + " Hz");						
			pw.addSignalAt(0, sigs[i]);
			
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigs[i], true);
		}
				
		// The mode 0 test and the mode 1/2 choice are separate, so each of these modes sets
		// exactly one caption.
		if(isReal)
		{
			if(mode==0)
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Real)");
			
			if(mode==1)
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Real)  rearranged");
			else if(mode==2)
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("Raw voltage Plot (Real)  rearranged");
			
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Re(V)[V]");
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("measurement index");
		}
		else
		{
			if(mode==0)
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Absolute)");
			
			if(mode==1)
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Absolute)  rearranged");
			else if(mode==2)
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("Raw voltage Plot (Absolute)  rearranged");
			
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("|V|[V]");
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("measurement index");
		}
		pw.refresh();		
	}
	
	/**
	 * Draws one curve per contact impedance spectrum, with frequency on x and either the real part
	 * or the magnitude on y, all in one log-scaled plotter. The title uses the first spectrum's
	 * name, so the array must not be empty.
	 */
	public final void plotContactImpedance(EitData eitData, boolean isReal)
	{
		if(eitData == null)
			return;

		MainController mainCtrl;
		mainController.createPlotterWindow();
		mainCtrl = mainController;
		PlotterWindow pw = mainCtrl.getPlotterWindows().lastElement();				
		FrequencySpectrum[] spec = eitData.getContactImpedances();		
		
		pw.setTitle(spec[0].getName()+" (Contact Impedance)");				
		Signal[] sigs = new Signal[spec.length];
		
		for(int i=0;i<spec.length;i++){
	      double[] freqBase = spec[i].getFrequencies();
	      if(isReal)
	    	  sigs[i] = new Signal(freqBase, spec[i].getReal()); 
	      else	  
	    	  sigs[i] = new Signal(freqBase, spec[i].getAbsoluteValues());
	      sigs[i].setName(spec[i].getName());
	
	      pw.addSignalAt(0, sigs[i]);
	      ((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigs[i], true); 
		}
		if(isReal)
		{
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Real)");			
		}
		else
		{
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Absolute)");			
		}
		((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
		pw.refresh(); 		
	}	
	
	/**
	 * Overlays several frames in one new plotter, one curve per non-null frame and selected
	 * frequency. The first element sets the frequency base, the title and the compensation
	 * decision for all frames, so it must be non-null, and the other frames should share its
	 * frequency base.
	 */
	public final void plotEitDataArray(EitData[] eitDataArray, boolean isReal, boolean isFullData, int freqIndex, int mode)
	{	
		MainController mainCtrl;
		mainController.createPlotterWindow();
		mainCtrl = mainController;
		PlotterWindow pw = mainCtrl.getPlotterWindows().lastElement();			
	    String title;
	    if(eitDataArray[0]==null)
	    	return;
	    
	    double[] freqBase = eitDataArray[0].getSpecs()[0][0].getFrequencies(); 	
	
		if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
			title=eitDataArray[0].getLabel()+" (U-shape Plot, Compensated)";
		else
			title=eitDataArray[0].getLabel()+" (U-shape Plot)";
		
		if(mode==1 )
			title+=" rearranged";
		else if(mode==2)
			title=eitDataArray[0].getLabel()+" Raw voltage plot (rearranged)";
		
		pw.setTitle(title);
		
		int[] freqIndices;
		
		// -1 selects all frequencies
		if(freqIndex == -1)
		{
			freqIndices = new int[freqBase.length];
			for(int k=0 ; k<freqBase.length ; k++)
				freqIndices[k] = k;
		}
		else
			freqIndices = new int[]{freqIndex};
		
		// Each pass adds its curves to the same plotter and refreshes. With -1 all frequencies end
		// up overlaid: three frames at four frequencies give twelve curves.
		for(int freqIdx : freqIndices)
		{
			Signal[] sigs = new Signal[eitDataArray.length];
				
			FrequencySpectrum[] calspecs = getCalibrationSpecs();
			
			for (int dataIdx = 0; dataIdx < eitDataArray.length; ++dataIdx)
			{
				if(eitDataArray[dataIdx] != null){
									
			        Complex[] convertedData=null;
					
					if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
						convertedData = (eitDataArray[dataIdx].calibrate(freqIdx, isFullData,calspecs));
					else if(mode==0)
						convertedData = (eitDataArray[dataIdx].getMeasurements(freqIdx,isFullData));
					else if(mode==1)
						convertedData = (eitDataArray[dataIdx].getCombinations(freqIdx,isFullData));
					else if(mode==2)
						convertedData = (eitDataArray[dataIdx].getMeasurementsIndependent(freqIdx,isFullData));
					
					final double[] yData = new double[convertedData.length];
					if (isReal)
					{
						for (int k = 0; k < yData.length; ++k)
							yData[k] = convertedData[k].getReal();
					}
					else
					{
						for (int k = 0; k < yData.length; ++k)
							yData[k] = convertedData[k].getAbs();
					}
					sigs[dataIdx] = new Signal(MathUtil.rangeByIncrement(1.0, convertedData.length, 1.0), yData);
					 
					// The name joins label and frequency so that curves from different frames and
					// frequencies stay distinguishable.
					sigs[dataIdx].setName(eitDataArray[dataIdx].getLabel()+"_"+freqBase[freqIdx] + " Hz");							
					pw.addSignalAt(0, sigs[dataIdx]);
					((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigs[dataIdx], true);
				}
			}
			
			if(isReal)
			{
				if(mode==0)
					((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Real)");
				
				if(mode==1)
					((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Real)  rearranged");
				else if(mode==2)
					((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("Raw voltage Plot (Real)  rearranged");
				
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Re(V)[V]");
			}
			else
			{
				if(mode==0)
					((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Absolute)");
				
				if(mode==1)
					((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Absolute)  rearranged");
				else if(mode==2)
					((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("Raw voltage Plot (Absolute)  rearranged");
				
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("|V|[V]");
			}		
			
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
			pw.refresh();
		}
	}
	
	/**
	 * Draws one curve per injection pair of a single frame at frequency index indxFreq. Each
	 * curve's channel window is rotated by its injection index so the pairs overlay. A null frame
	 * does nothing.
	 */
	public final void plotShiftedOverlapped(EitData impSpec, int indxFreq, boolean isReal)
	{
		double[] freqBase;	
		int[] channelOrder;
		Signal[] sigs;
				
		if(impSpec!=null)
		{
			channelOrder = impSpec.getChannelOrder(); 			
			
			MainController mainCtrl;
			mainController.createPlotterWindow();
			mainCtrl = mainController;
			PlotterWindow pw = mainCtrl.getPlotterWindows().lastElement();			
			
			freqBase = impSpec.getSpecs()[0][0].getFrequencies();
			
			if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
				pw.setTitle(impSpec.getLabel()+" (U-shape Plotter, shifted & overlapped, Compensated)");		
			else
				pw.setTitle(impSpec.getLabel()+" (U-shape Plotter, shifted & overlapped)");
			
			// Rows 0 and 1 of the injection pattern hold the pair entries; the loops assume both
			// rows have the same length.
			int[] injectionA = impSpec.getInjectionPattern()[0];  
			int[] injectionB = impSpec.getInjectionPattern()[1]; 
			int channels= channelOrder.length;
			int injectionA2  = impSpec.getInjectionPattern()[0].length;
			
			sigs = new Signal[injectionB.length];
				
			for(int i=0;i<injectionB.length;i++)
			{
				sigs[i] = new Signal(channels);
				sigs[i].setName("Inj. Pair (" +injectionA[i]+","+injectionB[i]+")");
				sigs[i].setXData(MathUtil.rangeByIncrement(1.0, channels, 1.0));
			}			
									
			for(int i=0;i<injectionB.length;i++)
			{
				pw.addSignalAt(0, sigs[i]);
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setLineVisible(sigs[i], true);
			}
			
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
			
			FrequencySpectrum[][] specs = impSpec.getSpecs();
			
			Complex phasor;	
				
			if(isReal){
				
				for(int sigIndex=0; sigIndex<injectionA2; sigIndex++){
							
					for(int i=0; i<channels ; i++){
						
						// Adjacent-channel difference, shifted by the injection index and wrapped
						// at the channel count. With 16 channels and sigIndex 15, i = 0 uses
						// positions 15 and 0.
						int index1=(i+sigIndex)%channels;
						int index2=(i+sigIndex+1)%channels;
						
						if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
							phasor = impSpec.getCalibratedMeasurement(sigIndex, index1, index2,indxFreq, this.getCalibrationSpecs());
						else
							phasor = specs[sigIndex][channelOrder[index1]-1].phasors[indxFreq]
									.subtract(specs[sigIndex][channelOrder[index2]-1].phasors[indxFreq]);
					
						sigs[sigIndex].setYAt(i, phasor.getReal());
					}				
				}
							
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Real, "+freqBase[indxFreq]+" Hz)");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Re(V)[V]");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("measurement index");
			}
			else{
				
				for(int sigIndex=0; sigIndex<injectionA2; sigIndex++){
				
					for(int i=0; i<channels ; i++){
						
						int index1=(i+sigIndex)%channels;
						int index2=(i+sigIndex+1)%channels;
						
						if(compensationEnabled && (Math.floor(freqBase[0]) == Math.floor(calOpenSpec.getFrequencies()[0])))
							phasor = impSpec.getCalibratedMeasurement(sigIndex, index1, index2,indxFreq, this.getCalibrationSpecs());
						else
							phasor = specs[sigIndex][channelOrder[index1]-1].phasors[indxFreq]
								.subtract(specs[sigIndex][channelOrder[index2]-1].phasors[indxFreq]);						
						sigs[sigIndex].setYAt(i, phasor.getAbs());
					}				
				}							
		        
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setCaption("U-shape Plot (Absolute, " + freqBase[indxFreq] + " Hz)");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("|V|[V]");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("measurement index");
			}
			pw.refresh();
		}		
	}
	
	/**
	 * Saves each selected node of the device tree: EitData through save, MeasurementSetup3 through
	 * saveToFile, and anything else reports an error. The chooser repeats until a name is accepted
	 * or the dialog is cancelled, and then each node gets its own existence check.
	 */
	public final void saveData()
    {
        int size = 0;

        String filename = "";

        DefaultMutableTreeNode[] tree;
        // With no selection, no dialog is shown at all.
        if ((tree = this.mainWindow.getDeviceView().getData()
                .selectedNodes()) == null || tree.length == 0)
        {
            return;
        }

        JFileChooser fc;
        (fc = new JFileChooser()).setSelectedFile(new File(filename));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // size only holds the dialog result. The loop shows the chooser again whenever the user
        // declines to overwrite an existing file.
        while ((size = fc
                .showSaveDialog(this.mainController.getMainWindow())) == JFileChooser.APPROVE_OPTION)
        {
            File file = fc.getSelectedFile();
            if (file.exists())
            {
                if (JOptionPane
                        .showConfirmDialog(this.mainController
                                .getMainWindow(),
                                "Overwrite existing file", "File exists",
                                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                {
                    continue;
                }
            }
            String filenameTmp = file.toString();
            // A name ending in .eit (in any letter case) loses that extension so the per-node
            // suffix and extension can be added. Any other extension stays in place, e.g. data.txt
            // becomes data.txt.eit.
            if (filenameTmp.toLowerCase().endsWith(".eit"))
            {
                // Strips the extension so it can be added again per node.
                filenameTmp = filenameTmp.substring(0,
                        filenameTmp.length() - 4);
            }

            for (int i = 0; i < tree.length; ++i)
            {
                String filenameTmp2 = filenameTmp;
                // With several nodes, each gets a 1-based suffix. For example, scan.eit with three
                // nodes gives scan(1).eit, scan(2).eit and scan(3).eit, and setup nodes get .setup
                // instead.
                if (tree.length > 1)
                {
                    filenameTmp2 += "(" + (i + 1) + ")";
                }
                if (tree[i].getUserObject() instanceof MeasurementSetup3)
                {
                    filenameTmp2 += ".setup";
                }
                else
                {
                    filenameTmp2 += ".eit";
                }

                // Re-checks until the name is free or the user decides. Option 0 (Overwrite)
                // breaks out and writes, option 1 opens the chooser again, and Cancel or closing
                // the dialog returns without saving this node or any later one.
                while (new File(filenameTmp2).exists())
                {
                    final String message = "The program is trying to save:\n"
                            + filenameTmp2
                            + "\nA file with this name already exists.";
                    final String[] options = { "Overwrite",
                            "Select new file name", "Cancel" };

                    int option;
                    if ((option = JOptionPane.showOptionDialog(this.mainController
                            .getMainWindow(), message,
                            "Data write error", JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.ERROR_MESSAGE, null, options,
                            options[2])) == 1)
                    {
                        if ((option = fc
                                .showSaveDialog(this.mainController
                                        .getMainWindow())) == JFileChooser.APPROVE_OPTION)
                        {
                            file = fc.getSelectedFile();
                            filenameTmp2 = file.toString();
                            // A new name already ending in .eit or .setup is re-checked as it is.
                            // Otherwise .eit is appended and the loop checks that name, so a setup
                            // node renamed here can end up with .eit.
                            if (filenameTmp2.endsWith(".eit")
                                    || filenameTmp2.endsWith(".setup"))
                            {
                                continue;
                            }
                            filenameTmp2 += ".eit";
                        }
                        else
                        {
                            return;
                        }
                    }
                    else
                    {
                        if (option != JOptionPane.YES_OPTION)
                        {
                            return;
                        }
                        break;
                    }
                }
                if (tree[i].getUserObject() instanceof EitData)
                {
                    EitData eitDataToSave;
                    (eitDataToSave = (EitData)tree[i].getUserObject()).save(filenameTmp2);
                }
                else if (tree[i].getUserObject() instanceof MeasurementSetup3)
                {
                    ((MeasurementSetup3)tree[i].getUserObject()).saveToFile(new File(filenameTmp2));
                }
                else
                {
                    JOptionPane.showMessageDialog(this.mainWindow,
                            "File could not be saved. It is not implemented.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            // One accepted pass writes all nodes; the outer loop only repeats after a declined
            // overwrite.
            break;
        }
    }
	
	public final boolean saveEitFile(final String path, final String timestamp, final MeasurementSetup3 setup)
	{
		return writeFile(path, timestamp, setup, null, null);
	}

	public final boolean saveEitFileWithData(final String path, final String timestamp, final MeasurementSetup3 setup, final EitData eitData)
	{
		return writeFile(path, timestamp, setup, eitData, null);
	}

	public final boolean saveEitFileWithSignals(final String path, final String timestamp, final MeasurementSetup3 setup, final Signal[] signals)
	{
		return writeFile(path, timestamp, setup, null, signals);
	}

	/**
	 * Both branches forward the same arguments to the controller's saveFile and return its result.
	 * The three public wrappers differ only in which of eitData and signals they pass.
	 */
	private boolean writeFile(final String path, final String timestamp, final MeasurementSetup3 setup, final EitData eitData, final Signal[] signals)
	{
		if (setup != null && eitData == null && signals == null)
		{
			setup.getName2().contains("_");
			return this.mainController.saveFile(path, timestamp, setup, null, null);
		}
		return this.mainController.saveFile(path, timestamp, setup, eitData, signals);
	}
		
	/**
	 * Checks that the selection can be read and that the link is ready, resets the live state, and
	 * hands an EitMeasurementTask to the controller's executor, so the measurement runs off the
	 * calling thread.
	 */
	public final void startMeasurement()
	{		
		Object[] selectedSetups;
		try
		{
			// Any exception while reading the selection counts as no selection: the toggle button
			// is released and nothing starts.
			selectedSetups = this.mainController.getMainWindow().getDeviceView().getData().selectedObjects();
		}
		catch (Exception e)
		{
			MathDspUtils.printTimestamped("no setup selected - measurement canceled ");
			mainWindow.getDeviceView().getToggleButton().setSelected(false);
			return;
		}
		// A link that is not ready also releases the toggle button, and the nEIT panel is told it
		// is no longer measuring.
		if(!this.commLink.isReady())
		{
			updateNeitWindow();
			MathDspUtils.printTimestamped("no device connected - measurement canceled ");
			mainWindow.getDeviceView().getToggleButton().setSelected(false);
			return;
		}
		// Clearing the reference makes the live loop skip drawing until a new reference is set,
		// because run requires referenceData.
		this.referenceData = null;
		this.measurementRunning = false;
		this.firstRun = true;
		if (this.imagePlotter != null) 
		{						
			this.imagePlotter.setAutoColor(true);
			this.imagePlotter.setColorAxisRatio(0.25);
		}
		
		if(selectedSetups.length==0){
			JOptionPane.showMessageDialog(null, "Please select a setup for measurement. ");
		}
				
		// One AddDataThread per run is passed to the task. Frames routed with it through
		// sendEitData are queued on it instead of being added to the tree directly.
		AddDataThread addData = new AddDataThread(this.mainController);		
		
		final Signal temperature1 = new Signal("TempSensor1");
		temperature1.setBufferSize(120);
		temperature1.setLabels("time[s]", "temperature[\u00ec\u00ba\u0153]");

		final Signal temperature2 = new Signal("TempSensor2");
		
		EitMeasurementTask mt = new EitMeasurementTask(this,addData,selectedSetups, temperature1, temperature2);			
		this.mainController.executor.execute(mt);		
	}
	
	/**
	 * Schedules setMeasuring(false) through FxGui.runLater instead of calling it on the current
	 * thread; exceptions inside are only logged. Without a registered controller it does nothing.
	 */
	final void updateNeitWindow()
	{
		if (this.neitController != null)
        {
			FxGui.runLater(new Runnable() 
			{
				@Override
	            public final void run() 
	            {
	            	try
	            	{  
	            		EitPlotController.this.getNeitController().setMeasuring(false);
	            	}
	            	catch (Exception e)
	            	{
	                    MathDspUtils.printTimestamped("Exception in updateNeitWindow " + e.toString());
	            	}
	            }
			});
        }	
	}

	/**
	 * Adds the frame to the device view's data without linking it to a setup or channel.
	 */
	public final void showEitData(EitData data)
	{
		this.mainWindow.getDeviceView().getData().addEitData(data);	
	}
	
	/**
	 * Stamps the setup's channel order on the frame before routing it, so later channel-group and
	 * plot code index channels the way the setup does. parentSetup must be non-null.
	 */
	public final void sendEitData(EitData data, MeasurementSetup3 parentSetup, AddDataThread thread)
	{
		data.setChannelOrder(parentSetup.getChannelOrder());
		dispatchEitData(data, parentSetup, null, null, thread);
	}

	
	/**
	 * Routing priority: an experiment root first, then a setup collection, then the given thread's
	 * queue, and only then a direct add to the setup's channel. Every path uses the channel name
	 * EIT, and nothing happens when the view has no data model.
	 */
	private void dispatchEitData(EitData eitData, MeasurementSetup3 parentSetup, MeasurementSetupCollection setupColl, MeasurementSetupExperiment setupExp, AddDataThread thread)
	{
	    String channel = "EIT";
		if(this.mainWindow.getDeviceView().getData()!=null)
	    {  	
			if (setupExp != null)
			{
				this.mainWindow.getDeviceView().getData().addEitDataToSetupRoot(eitData, setupExp);
			}
			else if (setupColl != null)
			{
				this.mainWindow.getDeviceView().getData().addEitDataToMeasurement(eitData, channel, setupColl);
			}
			else if (thread != null)
			{
				thread.enqueue(new Object[] { eitData, channel, parentSetup });
			}
			else
			{
			    this.mainWindow.getDeviceView().getData().addEitDataToChannel(eitData, channel, parentSetup);
			}
	    }
	}
	
	/**
	 * Each of the three handlers passes one kind of data to handleDataHoldup and leaves the other
	 * arguments null.
	 */
	private void handleSignalData(Device2 device, Signal sig) 
	{
		this.handleDataHoldup(device, null, sig, null);
	}

	private void handleAuxData(Device2 device, Matrix m)
	{
		this.handleDataHoldup(device, m, null, null);
	}

	private void handleEitDataBatch(Device2 device, EitData[] data)
	{
		this.handleDataHoldup(device, null, null, data);
	}
	
	/**
	 * Marks the given data as affected by a data holdup reported by the
	 * device and shows the holdup icon in the main window.
	 */
	private void handleDataHoldup(Device2 device, Matrix m, Signal sig, EitData[] data) 
	{
	    // Only the handler's dataHoldup flag triggers anything, and the flag is cleared at the end
	    // whether or not something was marked.
	    Device h = device.getHandler();
	    if (h.dataHoldup) 
	    {
	       boolean show = false;
	       // The contains check keeps the note from being appended twice. A null description is
	       // left alone and does not show the icon.
	       if (m != null && m.getDescription() != null && !m.getDescription().contains("Data holdup detected")) 
	       {
		      m.setDescription(m.getDescription() + "\nData holdup detected");		
		      show = true;
	       }
	       if (sig != null && sig.getDescription() != null && !sig.getDescription().contains("Data holdup detected")) 
	       {
		      sig.setDescription(sig.getDescription() + "\nData holdup detected");
		      show = true;
	       }
	       if (data != null) 
	       {
	    	   for (int i = 0; i < data.length; ++i) 
	    	   {
	    		   // Frames that are already marked are skipped, so the icon appears only when at
	    		   // least one item is newly flagged.
	    		   if (data[i] != null && !data[i].hasDataHoldup()) 
	    		   {
	    			   data[i].markDataHoldup();
	    			   if (!show) 
	    			   {
	    				   show = true;
	    			   }
	    		   }
	    	   }
	       }
	       if (show)
	       {
	    	   // The frame window must be a MainWindow here; any other DeviceFrame type fails this
	    	   // cast.
	    	   MainWindow mw = (MainWindow)mainWindow;
	    	   mw.showDhdIcon();
	       }
	       device.getHandler().dataHoldup = false;
	    }
	}
	
   /**
    * Hands all five calibration spectra to the frame; any that are not yet set are passed as null.
    */
   public final void applyCompensation(EitData data)
   {
	    data.setCalibrationSpecs(calOpenSpec,calShortSpec,calLoadSpec,calCorrectionLow,calCorrectionHigh);  	
   }

   public final DeviceFrame getMainWindow()
   {
	   return this.mainWindow;
   }
   /**
    * Returns one flag taken from whichever panel type the device view is; an unknown type logs a
    * message and yields false.
    */
   public final boolean[] getAutoSaveFlags()
   {
       if (this.mainWindow.getDeviceView() instanceof MeasurementPanel)
       {
           return new boolean[]{
                   ((MeasurementPanel)this.mainWindow.getDeviceView()).isAutoSave()};
       }
       else if (this.mainWindow.getDeviceView() instanceof MeasurementPanel3)
       {
           return new boolean[]{
                   ((MeasurementPanel3)this.mainWindow.getDeviceView()).isAutosaveSelected()};
       }
       else if (this.mainWindow.getDeviceView() instanceof MeasurementSetupPanel)
       {
           return new boolean[]{
                   ((MeasurementSetupPanel)this.mainWindow.getDeviceView()).isAutoSave()};
       }
       else
       {
           System.err.println("ClasscastException in isAutoSaveSpectrum");
           return new boolean[]{
                   false};
       }
   }
   /**
    * A MeasurementPanel reports its selected file format index, MeasurementPanel3 maps to 0,
    * MeasurementSetupPanel to 1, and any other view logs a message and returns 0.
    */
   public final int getAutoSaveMode()
   {
       if (this.mainWindow.getDeviceView() instanceof MeasurementPanel)
       {
           return ((MeasurementPanel)this.mainWindow.getDeviceView()).getFileFormatIndex();
       }
       else if (this.mainWindow.getDeviceView() instanceof MeasurementPanel3)
       {
           return 0;
       }
       else if (this.mainWindow.getDeviceView() instanceof MeasurementSetupPanel)
       {
           return 1;
       }
       else
       {
           System.err.println("ClasscastException in isAutoSaveSpectrum");
           return 0;
       }
   }
   
   /**
    * True only for a MeasurementPanel in FX mode; every other view type gives false.
    */
   public final boolean isAutoSaveEnabled()
   {
       if (this.mainWindow.getDeviceView() instanceof MeasurementPanel)
       {
           return ((MeasurementPanel)this.mainWindow.getDeviceView()).isFxMode();
       }
       return false;
   }
 
	public final Device2 getEitDevice() {
		return this.mainController.getConnection();
	}
		
	/**
	 * Refreshes the analyzer's frequency choices and channel groups for the frame when the
	 * analyzer is open, then makes the frame the live reference in either case.
	 */
	public final void showInAnalyzer(EitData data) 
	{
		if(this.analyzerWindow != null) {
			this.analyzerWindow.updateFrequencyChoices(data);		
			this.analyzerWindow.refreshChannelGroups();
		}
		this.referenceData = data;	
	}
	
	/**
	 * Applies the group in place and returns the same object, or null when no reference is set. A
	 * null config returns the reference unchanged.
	 */
	public final EitData applyGroupToReference(ChannelGroupConfig config) 
	{
		if (referenceData != null && config != null) 
			this.referenceData.applyChannelGroup(config);
		return this.referenceData;
	}
	
	/**
	 * Same behaviour as applyGroupToReference, but for the pending live frame.
	 */
	public final EitData applyGroupToPending(ChannelGroupConfig config) 
	{
		if (pendingData != null && config != null) 
			this.pendingData.applyChannelGroup(config);
		return this.pendingData;
	}	

	public final void setPendingData(EitData data) 
	{
		this.pendingData = data;
	}
		
	public final void setNeitController(MeasurementSettingsPanel_nEITController neitController)
	{
		this.neitController = neitController;
	}

	public final FrequencySpectrum getCalOpenSpec()
	{
		return this.calOpenSpec;
	}

	/**
	 * Each setter converts a calibration frame with calibrationSpec. Setting a new one neither
	 * rebuilds the correction spectra nor turns compensation on; only toggleCompensation does
	 * that.
	 */
	public final void setCalOpenSpec(EitData open)
	{
		this.calOpenSpec = calibrationSpec(open);
	}
	
	public final void setCalShortSpec(EitData data)
	{
		this.calShortSpec =  calibrationSpec(data);
	}

	
	public final void setCalLoadSpec(EitData data)
	{
		this.calLoadSpec =  calibrationSpec(data);
	}

	/**
	 * Switches compensation off directly. Switching it on requires open, short and load spectra
	 * with equal lengths and equal first frequencies, and only then builds the two correction
	 * spectra.
	 */
	public final void toggleCompensation()
	{
		// The compensation-enabled flag. Every calibrated
		// branch in this class tests it.
		if (this.compensationEnabled)
        {
			this.compensationEnabled = false;
			JOptionPane.showMessageDialog(null, "Compensation is disabled");
        }
		else
		{			
			if (this.calLoadSpec != null && this.calOpenSpec != null && this.calShortSpec != null)
			{
				int openCalLength = this.calOpenSpec.getFrequencies().length;
		        int shortCalLength = this.calShortSpec.getFrequencies().length;
		        int loadCalLength = this.calLoadSpec.getFrequencies().length;
		        
		        // The first frequencies are compared exactly here, unlike the floor comparison
		        // used by the plot paths. For example, 1000.0 against 1000.5 is rejected here,
		        // although both floor to 1000.
		        if (openCalLength == shortCalLength && shortCalLength == loadCalLength)
		        {
		        	double open = this.calOpenSpec.getFrequencies()[0];
		        	double short_circuit = this.calShortSpec.getFrequencies()[0];
		        	double load = this.calLoadSpec.getFrequencies()[0];
		        	if(open==short_circuit && short_circuit==load)
		        	{
		        		// The correction spectra are Impedance.ohmic(100.0) over the short
		        		// frequency base and Impedance.ohmic(10000.0) over the load frequency
		        		// base.
		        		this.calCorrectionLow = new FrequencySpectrum(Impedance.ohmic(100.0), this.calShortSpec.getFrequencies());
		        		this.calCorrectionHigh = new FrequencySpectrum(Impedance.ohmic(10000.0), this.calLoadSpec.getFrequencies());
		        		this.compensationEnabled = true;
		        		JOptionPane.showMessageDialog(null, "Read to compensate");
		        	}	
		        	else
		        	{		        	
		        		// A mismatch is only printed; compensation stays off and no dialog
		        		// appears.
		        		System.out.println("Frequency base is not same");
		        	}
		        }
		        else
		        {
		        	System.out.println("Frequency base is not same");
		        }
			}
			else
			{				
				System.err.println("isReadToCompensation = " + this.compensationEnabled);
				JOptionPane.showMessageDialog(null, "Compensation data are not ready");
			}	
		}	
	}
		
	/**
	 * Sums the spectra at indices 2 and 3 of the first injection and divides by the injection
	 * amplitude, so an amplitude of 0.5 doubles the sum. A first injection pair other than 1,2
	 * only prints a warning and the calculation goes on. A zero amplitude divides by zero in
	 * double arithmetic and gives infinite or NaN values.
	 */
	public static FrequencySpectrum calibrationSpec(EitData eitData) 
	{
		 int[][] injectionPattern = eitData.getInjectionPattern();		
		 if (!(injectionPattern[0][0]==1&&injectionPattern[0][1]==2))
			 System.err.println("Injection setting is not correct for compensation");
		
		 FrequencySpectrum[][] specs = eitData.getSpecs();	        
		 FrequencySpectrum spec1 =FrequencySpectrum.add(specs[0][2], specs[0][3]);
		 double injAmp = eitData.getAmplitude();         
		 FrequencySpectrum calSpec = FrequencySpectrum.scale(spec1, 1 / injAmp);	        
	     return calSpec;
	}

	/**
	 * Builds a new five-element array on each call, in the fixed order open, short, load, low
	 * correction, high correction. calibrate and getCalibratedMeasurement receive it in that
	 * order.
	 */
	public final FrequencySpectrum[] getCalibrationSpecs()
	{
		FrequencySpectrum[] spec = new FrequencySpectrum[5];		
		spec[0] = this.calOpenSpec;
		spec[1] = this.calShortSpec;
		spec[2] = this.calLoadSpec;
		spec[3] = this.calCorrectionLow;
		spec[4] = this.calCorrectionHigh;
		return spec;
	}

	/**
	 * The handler must be an EitDevice. The sequence counter is reset, the empty overwrite command
	 * is sent, and the counter is read after sendCommand returns; that value is stored, printed in
	 * hex and returned.
	 */
	public final int readExternalPort()
	{
		final Device device = mainController.getConnection().getHandler();
		final EitDevice eitDevice = (EitDevice)device;
		eitDevice.resetSequenceCounter();
		mainController.getCommLink().sendCommand(EitDevice.buildOverwriteCommandEmpty());
		this.externalPort = eitDevice.getSequenceCounter();
		System.out.println("External Module Port : 0x" + Integer.toHexString(this.externalPort));
		return this.externalPort;
	}
			
	@Override
	public final void run()
	{
		// Keeps redrawing while plotting is set, the analyzer is open and the measurement toggle
		// stays selected. Each pass ends with a 10 ms sleep, whether or not anything was drawn.
		while (this.plotting && this.analyzerWindow != null && this.mainWindow.getDeviceView().getToggleButton().isSelected())
		{
	        // copy() is called on pendingData, so a pending frame must be set before the loop
	        // starts. Nothing is drawn until a reference is also present.
	        final EitData data = this.pendingData.copy();
	        if (data != null && this.referenceData != null)
	        {
	            if (this.analyzerWindow == null)
	            {
	                MathDspUtils.printTimestamped("EIT Data AnalyzerWindow is not open");
	            }
	            else
	            {
	                // The group is read on every pass, so changing it in the analyzer takes effect
	                // with the next frame.
	                final ChannelGroupConfig chGroup = this.analyzerWindow.getSelectedChannelGroup();
	                data.applyChannelGroup(chGroup);
	                this.referenceData.applyChannelGroup(chGroup);
	                Complex[] corrected = null;
	                Complex[] cReference = null;
	                int freqIndex = 0;
	                final double[] freqBase = data.getSpecs()[0][0].getFrequencies();
	                double freq = 0.0;
	                double freqSecond = 0.0;
	                final FrequencySpectrum[] calspecs = this.getCalibrationSpecs();
	                // Time difference compares the current frame with the reference at one
	                // frequency. Frequency difference compares the current frame at two
	                // frequencies and does not use the reference's values.
	                if (this.analyzerWindow.timeDiffRadio.isSelected())
	                {
	                    freqIndex = this.analyzerWindow.timeFreqCombo.getSelectedIndex();
	                    if (this.compensationEnabled && Math.floor(freqBase[0]) == Math.floor(this.calOpenSpec.getFrequencies()[0]))
	                    {
	                        corrected = data.calibrate(freqIndex, true, calspecs);
	                        cReference = this.referenceData.calibrate(freqIndex, true, calspecs);
	                    }
	                    else
	                    {
	                        corrected = data.getMeasurements(freqIndex, true);
	                        cReference = this.referenceData.getMeasurements(freqIndex, true);
	                    }
	                    freq = freqBase[freqIndex];
	                }
	                else if (this.analyzerWindow.freqDiffRadio.isSelected())
	                {
	                    freqIndex = this.analyzerWindow.freqCombo1.getSelectedIndex();
	                    final int freqIndexSecond = this.analyzerWindow.freqCombo2.getSelectedIndex();
	                    if (this.compensationEnabled && Math.floor(freqBase[0]) == Math.floor(this.calOpenSpec.getFrequencies()[0]))
	                    {
	                        corrected = data.calibrate(freqIndex, true, calspecs);
	                        cReference = data.calibrate(freqIndexSecond, true, calspecs);
	                    }
	                    else
	                    {
	                        corrected = data.getMeasurements(freqIndex, true);
	                        cReference = data.getMeasurements(freqIndexSecond, true);
	                    }
	                    freqSecond = freqBase[freqIndexSecond];
	                }
	                this.sigs[0].setName("Ref ");
	                this.sigs[1].setName("Data ");
	                this.sigs[2].setName("Data-Ref");
	                String type = "";
	                // The difference is taken on the complex values before the component is
	                // extracted, so phase mode shows the phase of (data - ref), not the difference
	                // of the two phases.
	                if (this.analyzerWindow.radioReal.isSelected())
	                {
	                    for (int i = 0; i < corrected.length; ++i)
	                    {
	                        this.sigs[0].setYAt(i, cReference[i].getReal());
	                        this.sigs[1].setYAt(i, corrected[i].getReal());
	                        this.sigs[2].setYAt(i, corrected[i].subtract(cReference[i]).getReal());
	                    }
	                    type = "Real";
	                    ((Plotter) this.plotWindow.getPlotters().get(0)).setYAxisLabel("|Re(V)|[V]");
	                    ((Plotter) this.plotWindow.getPlotters().get(1)).setYAxisLabel("|Re(V)|[V]");
	                }
	                else if (this.analyzerWindow.radioImaginary.isSelected())
	                {
	                    for (int i = 0; i < corrected.length; ++i)
	                    {
	                        this.sigs[0].setYAt(i, cReference[i].getImag());
	                        this.sigs[1].setYAt(i, corrected[i].getImag());
	                        this.sigs[2].setYAt(i, corrected[i].subtract(cReference[i]).getImag());
	                    }
	                    type = "Imag";
	                    ((Plotter) this.plotWindow.getPlotters().get(0)).setYAxisLabel("|Im(V)|[V]");
	                    ((Plotter) this.plotWindow.getPlotters().get(1)).setYAxisLabel("|Im(V)|[V]");
	                }
	                else if (this.analyzerWindow.radioMagnitude.isSelected())
	                {
	                    for (int i = 0; i < corrected.length; ++i)
	                    {
	                        this.sigs[0].setYAt(i, cReference[i].getAbs());
	                        this.sigs[1].setYAt(i, corrected[i].getAbs());
	                        this.sigs[2].setYAt(i, corrected[i].subtract(cReference[i]).getAbs());
	                    }
	                    type = "Abs";
	                    ((Plotter) this.plotWindow.getPlotters().get(0)).setYAxisLabel("|V|[V]");
	                    ((Plotter) this.plotWindow.getPlotters().get(1)).setYAxisLabel("|V|[V]");
	                }
	                else if (this.analyzerWindow.radioPhase.isSelected())
	                {
	                    for (int i = 0; i < corrected.length; ++i)
	                    {
	                        this.sigs[0].setYAt(i, cReference[i].getPhase());
	                        this.sigs[1].setYAt(i, corrected[i].getPhase());
	                        this.sigs[2].setYAt(i, corrected[i].subtract(cReference[i]).getPhase());
	                    }
	                    type = "Phase";
	                    ((Plotter) this.plotWindow.getPlotters().get(0)).setYAxisLabel("\u03c6(V)[\u00b0]");
	                    ((Plotter) this.plotWindow.getPlotters().get(1)).setYAxisLabel("\u03c6(V)[\u00b0]");
	                }
	                // Applied to all three curves after the component is chosen, including the
	                // difference curve.
	                if (this.analyzerWindow.absoluteValueCheck.isSelected())
	                {
	                    for (int i = 0; i < corrected.length; ++i)
	                    {
	                        this.sigs[0].setYAt(i, Math.abs(this.sigs[0].getYAt(i)));
	                        this.sigs[1].setYAt(i, Math.abs(this.sigs[1].getYAt(i)));
	                        this.sigs[2].setYAt(i, Math.abs(this.sigs[2].getYAt(i)));
	                    }
	                }
	                if (this.analyzerWindow.timeDiffRadio.isSelected())
	                {
	                    ((Plotter) this.plotWindow.getPlotters().get(0)).setCaption("U-shape Plot (" + type + ") (" + freq + " Hz) ");
	                    ((Plotter) this.plotWindow.getPlotters().get(1)).setCaption("Data-Ref (" + type + ") (" + freq + " Hz) ");
	                }
	                else
	                {
	                    ((Plotter) this.plotWindow.getPlotters().get(0)).setCaption("U-shape Plot (" + type + ") (" + freq + " Hz, " + freqSecond + " Hz)");
	                    ((Plotter) this.plotWindow.getPlotters().get(1)).setCaption("Data-Ref (" + type + ") (" + freq + " Hz, " + freqSecond + " Hz)");
	                }
	                this.plotWindow.setTitle(data.getLabel());
	                // Without advanced mode only the three basic curves are refreshed. With it,
	                // the window must hold at least seven plotters; otherwise nothing is refreshed
	                // on that pass.
	                if (this.mainController.advancedMode)
	                {
	                    if (this.plotWindow.getPlotters().size() >= 7)
	                    {
	                        final long t = System.currentTimeMillis();
	                        // relative standard deviation over the last 10 frames
	                        this.frameHistory.add(corrected);
	                        // relStd for each point over the last ten frames: mean = sum/10 and
	                        // variance = sumsq/10 - sum^2/100, then the square root is divided by
	                        // the mean and multiplied by 100. Five values of 1.0 and five of 1.2
	                        // give sum 11, sumsq 12.2, variance 0.01, std 0.1 and mean 1.1, so
	                        // about 9.09 %.
	                        if (this.frameHistory.size() >= 10)
	                        {
	                            double[] meanValue = new double[corrected.length];
	                            double[] stdValue = new double[corrected.length];
	                            for (int j = 0; j < 10; ++j)
	                            {
	                                final Complex[] frame = this.frameHistory.get(this.frameHistory.size() - j - 1);
	                                for (int k = 0; k < frame.length; ++k)
	                                {
	                                    meanValue[k] += frame[k].getAbs();
	                                    stdValue[k] += frame[k].getAbs() * frame[k].getAbs();
	                                }
	                            }
	                            // A zero mean divides by zero in double arithmetic and gives
	                            // infinity or NaN for that point.
	                            for (int idx = 0; idx < meanValue.length; ++idx)
	                            {
	                                stdValue[idx] = Math.sqrt(stdValue[idx] / 10.0 - meanValue[idx] * meanValue[idx] / 100.0);
	                                stdValue[idx] /= meanValue[idx] / 10.0;
	                                stdValue[idx] *= 100.0;
	                                this.relStdSignal.setYAt(idx, stdValue[idx]);
	                                // Each time trace gets one sample per pass, at seconds since
	                                // setup. relStdVoltageSignals is indexed by point, so its
	                                // length must cover the frame length.
	                                this.relStdVoltageSignals[idx].addSample((t - this.startTime) * 0.001, stdValue[idx]);
	                            }
	                            ((Plotter) this.plotWindow.getPlotters().get(2)).setCaption("relStd of voltage-diff. for every " + 10 + " frames, (" + this.percentFormat.format(Statistics.mean(stdValue)) + ", " + this.percentFormat.format(Statistics.stdDev(stdValue)) + ") in %");
	                            ((Plotter) this.plotWindow.getPlotters().get(3)).setCaption("relStd of voltage-diff for every " + 10 + " frames in %");
	                            // Dropping the oldest frame keeps nine frames between passes, so
	                            // the next pass again has exactly ten.
	                            this.frameHistory.remove(0);
	                        }
	                        // Raw values are read straight from the spectra at freqIndex, without
	                        // calibration or frame conversion. The component and the
	                        // absolute-value setting match the plots above.
	                        final int[] channels = chGroup.getChannelOrder();
	                        int c = 0;
	                        // c counts in injection-major order; with 16 channels, for example,
	                        // injection 1 channel 0 lands at index 16 of rawSignal.
	                        for (int inj = 0; inj < chGroup.getExcitationSettings()[0].length; ++inj)
	                        {
	                            for (int ch = 0; ch < channels.length; ++ch)
	                            {
	                                double rawValue = 0.0;
	                                if (this.analyzerWindow.radioReal.isSelected())
	                                {
	                                    rawValue = data.getSpec(inj, channels[ch] - 1).getReal()[freqIndex];
	                                    ((Plotter) this.plotWindow.getPlotters().get(5)).setCaption("raw voltages (real)");
	                                    ((Plotter) this.plotWindow.getPlotters().get(6)).setCaption("raw voltages (real)");
	                                    ((Plotter) this.plotWindow.getPlotters().get(5)).setYAxisLabel("|Re(V)|[V]");
	                                    ((Plotter) this.plotWindow.getPlotters().get(6)).setYAxisLabel("|Re(V)|[V]");
	                                }
	                                else if (this.analyzerWindow.radioImaginary.isSelected())
	                                {
	                                    rawValue = data.getSpec(inj, channels[ch] - 1).getImag()[freqIndex];
	                                    ((Plotter) this.plotWindow.getPlotters().get(5)).setCaption("raw voltages (imag)");
	                                    ((Plotter) this.plotWindow.getPlotters().get(6)).setCaption("raw voltages (imag)");
	                                    ((Plotter) this.plotWindow.getPlotters().get(5)).setYAxisLabel("|Im(V)|[V]");
	                                    ((Plotter) this.plotWindow.getPlotters().get(6)).setYAxisLabel("|Im(V)|[V]");
	                                }
	                                else if (this.analyzerWindow.radioMagnitude.isSelected())
	                                {
	                                    rawValue = data.getSpec(inj, channels[ch] - 1).getAbsoluteValues()[freqIndex];
	                                    ((Plotter) this.plotWindow.getPlotters().get(5)).setCaption("raw voltages (abs)");
	                                    ((Plotter) this.plotWindow.getPlotters().get(6)).setCaption("raw voltages (abs)");
	                                    ((Plotter) this.plotWindow.getPlotters().get(5)).setYAxisLabel("|V|[V]");
	                                    ((Plotter) this.plotWindow.getPlotters().get(6)).setYAxisLabel("|V|[V]");
	                                }
	                                else if (this.analyzerWindow.radioPhase.isSelected())
	                                {
	                                    rawValue = data.getSpec(inj, channels[ch] - 1).getPhaseDegrees()[freqIndex];
	                                    ((Plotter) this.plotWindow.getPlotters().get(5)).setCaption("raw voltages (phase in degree)");
	                                    ((Plotter) this.plotWindow.getPlotters().get(6)).setCaption("raw voltages (phase in degree)");
	                                    ((Plotter) this.plotWindow.getPlotters().get(5)).setYAxisLabel("\u03c6(V)[\u00b0]");
	                                    ((Plotter) this.plotWindow.getPlotters().get(6)).setYAxisLabel("\u03c6(V)[\u00b0]");
	                                }
	                                if (this.analyzerWindow.absoluteValueCheck.isSelected())
	                                {
	                                    rawValue = Math.abs(rawValue);
	                                }
	                                this.injectionSignals[inj].setYAt(ch, rawValue);
	                                this.rawSignal.setYAt(c, rawValue);
	                                ++c;
	                            }
	                        }
	                        // The same ten-frame relStd as above, applied to the raw channel
	                        // values and feeding one time trace per injection and channel.
	                        this.rawFrameHistory.add(this.rawSignal.getY());
	                        if (this.rawFrameHistory.size() >= 10)
	                        {
	                            double[] meanValue2 = new double[this.rawSignal.getY().length];
	                            double[] stdValue2 = new double[this.rawSignal.getY().length];
	                            for (int frameIdx = 0; frameIdx < 10; ++frameIdx)
	                            {
	                                final double[] rawFrame = this.rawFrameHistory.get(this.rawFrameHistory.size() - frameIdx - 1);
	                                for (int idx = 0; idx < rawFrame.length; ++idx)
	                                {
	                                    meanValue2[idx] += rawFrame[idx];
	                                    stdValue2[idx] += rawFrame[idx] * rawFrame[idx];
	                                }
	                            }
	                            for (int i2 = 0; i2 < meanValue2.length; ++i2)
	                            {
	                                stdValue2[i2] = Math.sqrt(stdValue2[i2] / 10.0 - meanValue2[i2] * meanValue2[i2] / 100.0);
	                                stdValue2[i2] /= meanValue2[i2] / 10.0;
	                                stdValue2[i2] *= 100.0;
	                                this.relStdChannelSignals[i2].addSample((t - this.startTime) * 0.001, stdValue2[i2]);
	                            }
	                            ((Plotter) this.plotWindow.getPlotters().get(4)).setCaption("relStd of raw voltages for every " + 10 + " frames in %");
	                            this.rawFrameHistory.remove(0);
	                        }
	                        // One refresh per pass draws the basic and the advanced plots
	                        // together.
	                        this.plotWindow.refresh();
	                    }
	                }
	                else
	                {
	                    this.plotWindow.refresh();
	                }
	            }
	        }
	        MathDspUtils.sleepMillis(10);
		}
	}
	
	/**
	 * The runnable in updateNeitWindow reads this when it executes, so a controller replaced in
	 * the meantime is the one that receives the call.
	 */
	public final MeasurementSettingsPanel_nEITController getNeitController(){
		return this.neitController;
	}
}
