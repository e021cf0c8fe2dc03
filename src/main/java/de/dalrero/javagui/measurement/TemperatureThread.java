/*
 * Polls a device for up to seven temperatures into shared Signal objects, at most every ten
 * seconds while the measurement toggle is on; the signals are plotted and logged. Each cycle turns
 * sensor polling off, sends one read command per sensor, waits until the handler's amp values are
 * not NaN, and stores a time-stamped sample. Outside calibration, each sample is also logged to
 * the measurement window and, when a sub-folder is set, to an XML file. The loop ends when the
 * toggle is released, the streamer state is -1 or the stop flag is set; then the window log and
 * file are closed out and handler polling is turned off.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.LayoutChooser;
import de.dalrero.javagui.gui.MeasurementPanel6;
import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class TemperatureThread extends Thread
{
	/**
	 * When true, run returns at once without touching the device, the signals or any log.
	 */
	private boolean precheckMode;
	private Signal temperatureSignal1;
	private Signal temperatureSignal2;	
	private Signal temperatureSignal3;
	private Signal temperatureSignal4;
	private Signal temperatureSignal5;	
	private Signal temperatureSignal6;
	private Signal temperatureSignal7;
	/**
	 * A stop flag shared with the caller. The loop checks it only at the top of each cycle, so a
	 * cycle already running, including its ten-second wait, still finishes.
	 */
	private AtomicBoolean stopTemperatureThread;
	/**
	 * Threshold on signal 1's length. Up to this many samples, new samples go through addSample;
	 * beyond it, they go through pushSample.
	 */
	private int maxSamples;
	/**
	 * Only element 0 is read, cast to MeasurementSetupCollection, to decide whether this run is a
	 * calibration.
	 */
	private Object [] setups;
	/**
	 * The directory name placed between save directory 0 and the sub-folder in the XML log path.
	 */
	private String experimentPlateId; 
	private MainController mainController;
	
	/**
	 * The signals are stored as references, so the caller sees every sample this thread adds to
	 * them.
	 */
	TemperatureThread(	MainController mainController,String threadName,boolean precheckMode,Signal temperatureSignal1, Signal temperatureSignal2,
						Signal temperatureSignal3, Signal temperatureSignal4, Signal temperatureSignal5,
						Signal temperatureSignal6, Signal temperatureSignal7,
						AtomicBoolean threadStopper, int index,
						Object [] setups,String experimentPlateId) 
	{
		super(threadName);
		this.mainController=mainController;
		this.precheckMode=precheckMode;
		this.temperatureSignal1=temperatureSignal1;
		this.temperatureSignal2=temperatureSignal2;	
		this.temperatureSignal3=temperatureSignal3;	
		this.temperatureSignal4=temperatureSignal4;
		this.temperatureSignal5=temperatureSignal5;	
		this.temperatureSignal6=temperatureSignal6;	
		this.temperatureSignal7=temperatureSignal7;	
		this.stopTemperatureThread=threadStopper;
		maxSamples=300;		
		this.setups = setups;
		this.experimentPlateId = experimentPlateId;
	}

	@Override
	public final void run() 
	{
		if(precheckMode == true)
		{
			return;
		}
		MathDspUtils.printTimestamped("Thread for temperature is started");
		
		// Polling is switched on only when the handler is the plate device type, and switched off
		// for it again at the very end of run.
		if(mainController.getConnection()!=null && mainController.getConnection().getHandler() != null)
			if(mainController.getConnection().getHandler() instanceof OrganoPlateDevice)
			{
                ((OrganoPlateDevice)(mainController.getConnection().getHandler())).setPollingActive(true);
			}
		
		// wait until the status provider exists and reports ready (stop waiting for readiness when the toggle is released)
		while(MainController.streamer == null || (MainController.streamer.getState()[0] != 1 && mainController.getMainWindow().getDeviceView().getToggleButton().isSelected()))
		{
			// Polls every 10 ms. If the toggle is released first, this still waits for the
			// streamer to exist, then falls into the main loop, whose toggle check ends it at
			// once.
			MathDspUtils.sleepMillis(10);
		}
		
		// setting default number of sensors
		int numberSensors = 7;
		// Six sensors are used only when the first extra id is 0x4f. Any other value, a missing id
		// or a different handler keeps seven.
		if(mainController.getConnection() != null && mainController.getConnection().getHandler() != null)
			if(mainController.getConnection().getHandler() instanceof OrganoPlateDevice && mainController.getConnection().getDeviceId() != null)
				if(mainController.getConnection().getDeviceId().getExtraIds() != null && mainController.getConnection().getDeviceId().getExtraIds().length > 0)
					if(mainController.getConnection().getDeviceId().getExtraIds()[0] == 0x4f)
					{
						numberSensors = 6;
					}
		
		// US locale keeps the decimal point a dot, and no thousands separator is written, so the
		// comma separated log lines and XML values parse the same on every system locale.
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		// With the number format's default of at most three fraction digits, 12.34567 prints as
		// 12.346.
		DecimalFormat df = (DecimalFormat) nf; 
		df.setGroupingUsed(false);
		
		// Signal 1 creates the plot window. The window is shown only in debug mode, but repaint is
		// still called on it every cycle.
		PlotWindow temp1Pw = new PlotWindow( temperatureSignal1 );
		
		if(mainController.debug)
		{
			temp1Pw.showWindow();
		}

		// Signals 2 to 6, and signal 7 when there are seven sensors, go into the same window
		// through updateSignal at index 0.
		temp1Pw.updateSignal(0,temperatureSignal2);
		temp1Pw.updateSignal(0,temperatureSignal3);
		
		temp1Pw.updateSignal(0,temperatureSignal4);
		temp1Pw.updateSignal(0,temperatureSignal5);
		
		temp1Pw.updateSignal(0,temperatureSignal6);
		
		if(numberSensors>6)
			temp1Pw.updateSignal(0,temperatureSignal7);
    	
		CommandFactory factory = new CommandFactory();
		
		// Column headers go to the measurement window once per run, before the first logged row.
		boolean writeLabels = true;
		
		LayoutChooser robot = new LayoutChooser();
		// The file is opened inside the loop on the first logged cycle with a non-empty
		// sub-folder. Null means no file has been opened yet, which the end-of-run code also
		// checks.
		PrintStream printStreamLogfile = null;
		
		int timeOut;
		// The number of readings averaged per sample: 1 until the first complete sample, then 10
		// for every later one.
		int numOfAvg = 1;
		
		// startTime is both the origin of the sample X values and the marker that no request has
		// been made yet.
		long startTime = System.currentTimeMillis();
		long lastAskingForTemperatureData = startTime;
		// sample at most every 10 seconds
		while(mainController.getMainWindow().getDeviceView().getToggleButton().isSelected() && MainController.streamer.getState()[0] != -1 && !(stopTemperatureThread.get())) {
        	
			long timeDiff = (System.currentTimeMillis()-lastAskingForTemperatureData);
			// The first cycle skips the wait because lastAskingForTemperatureData still equals
			// startTime. Later, if 3,200 ms have passed since the last request, the thread sleeps
			// 6,800 ms.
			if( (lastAskingForTemperatureData != startTime) && (timeDiff < 10000) )
			{
		    	 MathDspUtils.sleepMillis((int)(10000 - timeDiff));
			}
			// While the handler is of another type or busy, the cycle retries every 10 ms. The
			// request time is not updated, and the earlier sleep already used up the ten seconds,
			// so no further wait is added.
			if(!(mainController.getConnection().getHandler() instanceof OrganoPlateDevice) || ((OrganoPlateDevice)mainController.getConnection().getHandler()).isBusy())
			{
				MathDspUtils.sleepMillis(10);
				continue;
			}
			// Timing runs from the start of one read to the start of the next. With ten averaged
			// passes and a 1 s pause after each, a read takes over 10 s, so later cycles start
			// without sleeping.
			lastAskingForTemperatureData = System.currentTimeMillis();
			
			((OrganoPlateDevice)mainController.getConnection().getHandler()).setSensorPolling(false);
			
			// clear list of sensor values
			((OrganoPlateDevice)mainController.getConnection().getHandler()).resetAmpValues();
			
			int[] cmd;
			boolean wasSendWithAck;
			// This budget is set once per cycle and shared by all averaging passes, so together
			// they wait at most 50 × 10 ms = 500 ms for missing values.
			timeOut = 50;
			
			// sending temperature sensor reading command to the board
			if(mainController.getConnection().getDeviceId().getExtraIds()[0] == 0x5f || mainController.getConnection().getDeviceId().getExtraIds()[0] == 0x4f)
			{
		    	// The sum array is sized to all the handler's amp values and starts at zero each
		    	// cycle, but only entries below numberSensors are checked for NaN.
		    	double[] temperature = new double[((OrganoPlateDevice)mainController.getConnection().getHandler()).getAmpValues().length];
		    	boolean temperature_available = true;
		    	boolean temperature_available_avg = true;
		    	double[] temper; 
		    	double[] temperChecking; 
		    	// Each pass sends one command per sensor, numbered 1 to numberSensors, and records
		    	// on the handler whether each command was acknowledged.
		    	for(int k=0;k<numOfAvg;k++)
		    	{
		    		temperature_available = true;
		    		for(int i=0;i<numberSensors;i++)
		    		{
		    			cmd = ((OrganoPlateDevice)mainController.getConnection().getHandler()).buildSensorCommand(i+1);
						if(i == 0)
	    					robot.nudgeMouse();
				 		wasSendWithAck = mainController.getCommLink().sendCommandAndWaitAck(cmd);
						((OrganoPlateDevice)mainController.getConnection().getHandler()).setLastCommandAck(wasSendWithAck);
		    		}
		        	// The values are copied, so handler updates during the NaN check and the
		        	// summing do not change this pass's numbers.
		        	temper = ((OrganoPlateDevice)mainController.getConnection().getHandler()).getAmpValues().clone();
		        	for(int  i= 0; i<numberSensors;i++)
		        	{
			            if(Double.isNaN(temper[i])){
			            	temperature_available=false;
			            }
		        	}
		        	// wait for temperature updates -> max 50*10msec after reading of the data fields
					while(!temperature_available && (timeOut-- > 0))
					{
				        MathDspUtils.sleepMillis(10);
						temperature_available = true;
				        // Only a complete set of non-NaN values replaces temper; a partial set is
				        // discarded and checked again 10 ms later.
				        temperChecking = ((OrganoPlateDevice)mainController.getConnection().getHandler()).getAmpValues().clone();
				        for(int  i= 0; i<numberSensors;i++)
			        	{
				            if(Double.isNaN(temperChecking[i])){
				            	temperature_available=false;
				            }
			        	}
			            if(temperature_available)
			            {
			            	temper = temperChecking;
			            }
					}
					// If the shared budget runs out with a NaN left, averaging stops and the cycle
					// is abandoned without storing a sample. numOfAvg is left unchanged, so a
					// failed first cycle keeps single readings.
					if(!temperature_available)
					{
			    		temperature_available_avg = false;
			    		System.err.println("not for all temperature sensors and check sensor values for average are available -> try again without waiting");
			    		break;
					}
					for(int j=0;j<temperature.length;j++)
					{
						// Each pass adds its reading divided by numOfAvg, so ten passes that each
						// read 21.5 sum to 21.5.
						temperature[j] = temperature[j] + (temper[j]/numOfAvg);
					}
					if(numOfAvg != 1)
					{
				        // This pause also follows the last pass, so a ten-reading sample takes at
				        // least 10 s.
				        MathDspUtils.sleepMillis(1000);
					}
		    	}
	        	if(!temperature_available_avg)
	        	{
	        		continue;
	        	}
	        	if(numOfAvg == 1)
	        	{
	        		numOfAvg = 10;
	        	}
	        	
	        	// Only signal 1's length picks addSample or pushSample for all sensors, and signal
	        	// 1 can grow to 301 samples before pushSample takes over. X is in seconds since
	        	// start, so 12,345 ms elapsed gives 12.345.
	        	if(temperatureSignal1.getLength()<=this.maxSamples)
				{
					temperatureSignal1.addSample(0.001*(System.currentTimeMillis()-startTime), temperature[0]);
		        	temperatureSignal2.addSample(0.001*(System.currentTimeMillis()-startTime), temperature[1]);	
		        	temperatureSignal3.addSample(0.001*(System.currentTimeMillis()-startTime), temperature[2]);
		        	if(numberSensors>3)
		        	{
		        		temperatureSignal4.addSample(0.001*(System.currentTimeMillis()-startTime), temperature[3]);
		        		temperatureSignal5.addSample(0.001*(System.currentTimeMillis()-startTime), temperature[4]);	
		        		temperatureSignal6.addSample(0.001*(System.currentTimeMillis()-startTime), temperature[5]);
		        	}
		        	if(numberSensors>6)
		        		temperatureSignal7.addSample(0.001*(System.currentTimeMillis()-startTime), temperature[6]);
				}
				else
				{
					temperatureSignal1.pushSample(0.001*(System.currentTimeMillis()-startTime), temperature[0]);
					temperatureSignal2.pushSample(0.001*(System.currentTimeMillis()-startTime), temperature[1]);	
					temperatureSignal3.pushSample(0.001*(System.currentTimeMillis()-startTime), temperature[2]);
		        	if(numberSensors>3)
		        	{
		        		temperatureSignal4.pushSample(0.001*(System.currentTimeMillis()-startTime), temperature[3]);
		        		temperatureSignal5.pushSample(0.001*(System.currentTimeMillis()-startTime), temperature[4]);	
		        		temperatureSignal6.pushSample(0.001*(System.currentTimeMillis()-startTime), temperature[5]);
		        	}
		        	if(numberSensors>6)
		        		temperatureSignal7.pushSample(0.001*(System.currentTimeMillis()-startTime), temperature[6]);
					
				}				
				// Plot the new Sample
				temp1Pw.repaint();
			}
			else
			{
				// Other boards get one command from buildResetCommand. Only amp value 0 is waited
				// for and stored, in signal 1, so signals 2 to 7 get no samples.
				cmd = ((OrganoPlateDevice)mainController.getConnection().getHandler()).buildResetCommand(); 
				robot.nudgeMouse();
		 		wasSendWithAck = mainController.getCommLink().sendCommandAndWaitAck(cmd);
				((OrganoPlateDevice)mainController.getConnection().getHandler()).setLastCommandAck(wasSendWithAck);
		    	// wait for temperature update -> max 50*10msec after reading of the data fields
				while(Double.isNaN(((OrganoPlateDevice)mainController.getConnection().getHandler()).getAmpValues()[0]) && (timeOut-- > 0))
				{
			        MathDspUtils.sleepMillis(10);
				}
				
				// If the 500 ms budget runs out, amp value 0 may still be NaN and is stored as
				// NaN.
				if(temperatureSignal1.getLength()<=this.maxSamples)
					temperatureSignal1.addSample(0.001*(System.currentTimeMillis()-startTime), ((OrganoPlateDevice)mainController.getConnection().getHandler()).getAmpValues()[0]);
				else
					temperatureSignal1.pushSample(0.001*(System.currentTimeMillis()-startTime), ((OrganoPlateDevice)mainController.getConnection().getHandler()).getAmpValues()[0]);
				
				// Plot the new Sample
				temp1Pw.repaint();
			}
	    	
	    	((OrganoPlateDevice)mainController.getConnection().getHandler()).setSensorPolling(true);
	    	
			// Calibration runs keep sampling and plotting but skip both the window log and the XML
			// file inside the loop.
			if(((MeasurementSetupCollection)setups[0]).getCalibrationSetting())
			{
				continue;
			} 
	
			// Structure data in a list for GUI presentation
			MimetasMainWindow measurementWindow = ((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow();
	        {
				// Any exception while logging, including the RuntimeException thrown when the
				// directory or file can't be created, is printed and ends the cycle.
				// printStreamLogfile then stays null, so the next cycle tries to open the file
				// again.
				try 
		        {
				 	if(writeLabels)
					{
						measurementWindow.log(" <Temperature");
						measurementWindow.log("  timepoint, T1, T2, T3, T4, T5, T6, T7");
						writeLabels = false;
					}

					// The window row always prints all seven columns; a sensor the board doesn't have
					// (T7 with six sensors, T2 to T7 with one) has no sample and prints NaN.
					double tp = temperatureSignal1.getX()[temperatureSignal1.getLength()-1];
					
					double tmp1 = temperatureSignal1.getYAt(temperatureSignal1.getLength()-1);
					double tmp2 = sampleAt(temperatureSignal2, temperatureSignal2.getLength()-1);
					double tmp3 = sampleAt(temperatureSignal3, temperatureSignal3.getLength()-1);
					double tmp4 = sampleAt(temperatureSignal4, temperatureSignal4.getLength()-1);
					double tmp5 = sampleAt(temperatureSignal5, temperatureSignal5.getLength()-1);
					double tmp6 = sampleAt(temperatureSignal6, temperatureSignal6.getLength()-1);
					
					double tmp7 = sampleAt(temperatureSignal7, temperatureSignal7.getLength()-1);
					
					measurementWindow.log("  " + df.format(tp) + ", " + df.format(tmp1) + ", " + df.format(tmp2) + ", " + df.format(tmp3) + ", " + df.format(tmp4) + ", " + df.format(tmp5) + ", "  + df.format(tmp6) + ", "  + df.format(tmp7));
		            
		        	// The first logged cycle with a non-empty sub-folder opens save directory 0 /
		        	// experimentPlateId / subFolder / Temperature.xml. It writes the header and
		        	// every sample buffered so far.
		        	if(mainController.subFolder.length() != 0 && printStreamLogfile == null)
			        {
			    		String path = mainController.getSaveDirectories()[0] + File.separator + experimentPlateId + File.separator + mainController.subFolder;
						System.out.println("temperature log path : " + path);
			    		
				    	String logFileName = path + File.separator + "Temperature.xml";
				    	File logDirFile;				    	
				    	if( (logDirFile = (new File(logFileName).getParentFile())) != null)
				    	{
				    		if(!logDirFile.exists())
				    		{
				    			if(!logDirFile.mkdirs())
				    			{
				    				throw new RuntimeException("Error: Could not create log directory\n" + logDirFile);

				    			}				    			
				    		}				    		
				    	}			    
				    	
				    	try 
				    	{
				    		// The file is opened in append mode with auto-flush, so a second run
				    		// into the same sub-folder adds another table to the existing file.
				    		printStreamLogfile = new PrintStream(new FileOutputStream(logFileName, true), true); 
				    	}
				    	catch (Throwable tex ) 
				    	{ 
				    		throw new RuntimeException("Could not open output file " + logFileName + " " + tex.getMessage() ); 
				    	}
				    	Date startupTime = (GregorianCalendar.getInstance()).getTime();
				    	printStreamLogfile.println("<table>");
				    	printStreamLogfile.println("  <startTime>" + startupTime + "</startTime>");
				    	printStreamLogfile.println("  <title>Acme Temperature Data</title>");
		                printStreamLogfile.println("  <cols>");
			            printStreamLogfile.println("    <th name=\"timepoint\" type=\"i\">Time point</th>");
					    printStreamLogfile.println("    <th name=\"T1\" type=\"i\">T1</th>");
					    printStreamLogfile.println("    <th name=\"T2\" type=\"i\">T2</th>");
					    printStreamLogfile.println("    <th name=\"T3\" type=\"i\">T3</th>");
					    printStreamLogfile.println("    <th name=\"T4\" type=\"i\">T4</th>");
					    printStreamLogfile.println("    <th name=\"T5\" type=\"i\">T5</th>");
					    printStreamLogfile.println("    <th name=\"T6\" type=\"i\">T6</th>");
					    printStreamLogfile.println("    <th name=\"T7\" type=\"i\">T7</th>");
				    	printStreamLogfile.println("  </cols>");
				    	
				    	for(int jj=0;jj<temperatureSignal1.getLength();jj++)
				    	{ 
				    		tp = temperatureSignal1.getX()[jj];
				    		tmp1 = temperatureSignal1.getYAt(jj);
				    		tmp2 = sampleAt(temperatureSignal2, jj);
				    		tmp3 = sampleAt(temperatureSignal3, jj);
				    		tmp4 = sampleAt(temperatureSignal4, jj);
				    		tmp5 = sampleAt(temperatureSignal5, jj);
				    		tmp6 = sampleAt(temperatureSignal6, jj);
				    		tmp7 = sampleAt(temperatureSignal7, jj);
				    		printStreamLogfile.println("  <data>");
			            	printStreamLogfile.println("    <tr>");
			            	printStreamLogfile.println("      <td>" + df.format(tp) + "</td>");
			            	printStreamLogfile.println("      <td>" + df.format(tmp1) + "</td>");
			            	printStreamLogfile.println("      <td>" + df.format(tmp2) + "</td>");
			            	printStreamLogfile.println("      <td>" + df.format(tmp3) + "</td>");
			            	printStreamLogfile.println("      <td>" + df.format(tmp4) + "</td>");
			            	printStreamLogfile.println("      <td>" + df.format(tmp5) + "</td>");
			            	printStreamLogfile.println("      <td>" + df.format(tmp6) + "</td>");
			            	printStreamLogfile.println("      <td>" + df.format(tmp7) + "</td>");
				    		printStreamLogfile.println("    </tr>");
				    		printStreamLogfile.println("  </data>");
				    	
				    	}
				    	// The backlog just written already ends with this cycle's sample, so the
				    	// single-row write below is skipped.
				    	continue;
			        }
				    // Every later logged cycle appends only its newest row, with the same values
				    // that were sent to the window.
				    if(mainController.subFolder.length() != 0)
				    {
				    	printStreamLogfile.println("  <data>");
				    	printStreamLogfile.println("    <tr>");
		            	printStreamLogfile.println("      <td>" + df.format(tp) + "</td>");
		            	printStreamLogfile.println("      <td>" + df.format(tmp1) + "</td>");
		            	printStreamLogfile.println("      <td>" + df.format(tmp2) + "</td>");
		            	printStreamLogfile.println("      <td>" + df.format(tmp3) + "</td>");
		            	printStreamLogfile.println("      <td>" + df.format(tmp4) + "</td>");
		            	printStreamLogfile.println("      <td>" + df.format(tmp5) + "</td>");
		            	printStreamLogfile.println("      <td>" + df.format(tmp6) + "</td>");
		            	printStreamLogfile.println("      <td>" + df.format(tmp7) + "</td>");
			    		printStreamLogfile.println("    </tr>");
			    		printStreamLogfile.println("  </data>");
				    }
				} 
				catch (Exception e) 
				{
					
					e.printStackTrace();
					continue;
					
				}
	        }	    	
		}
        
		// In calibration runs, the closing window tag and finishMeasurement are skipped, matching
		// the window log that the loop skipped.
		if(!((MeasurementSetupCollection)setups[0]).getCalibrationSetting())
		{
			((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().log(" >Temperature");
		}
		if(!((MeasurementSetupCollection)setups[0]).getCalibrationSetting())
		{
			((MeasurementPanel6)mainController.getMainWindow().getDeviceView()).getMeasurementWindow().finishMeasurement();
		}
		// A file opened during the loop gets its end time and closing tag here. After close, the
		// reference stays non-null, so the block below does not write the file again.
		if(printStreamLogfile != null)
		{
	    	Date endTime = (GregorianCalendar.getInstance()).getTime();
	    	printStreamLogfile.println("  <endTime>" + endTime + "</endTime>");
	    	printStreamLogfile.println("</table>");
	    	printStreamLogfile.close();
		}
		
		// If no file was opened during the loop, for example because every cycle was a calibration
		// cycle or the sub-folder was set only later, the whole file is written here at once from
		// the buffered signals.
		if(mainController.subFolder.length() != 0 && printStreamLogfile == null)
        {
    		String path = mainController.getSaveDirectories()[0] + File.separator + experimentPlateId + File.separator + mainController.subFolder;
			System.out.println("temperature log path : " + path);
    		
	    	String logFileName = path + File.separator + "Temperature.xml";
	    	File logDirFile;				    	
	    	if( (logDirFile = (new File(logFileName).getParentFile())) != null)
	    	{
	    		if(!logDirFile.exists())
	    		{
	    			if(!logDirFile.mkdirs())
	    			{
	    				throw new RuntimeException("Error: Could not create log directory\n" + logDirFile);

	    			}				    			
	    		}				    		
	    	}			    
	    	
	    	try 
	    	{
	    		printStreamLogfile = new PrintStream(new FileOutputStream(logFileName, true), true); 
	    	}
	    	catch (Throwable tex ) 
	    	{ 
	    		throw new RuntimeException("Could not open output file " + logFileName + " " + tex.getMessage() ); 
	    	}
	    	Date startupTime = (GregorianCalendar.getInstance()).getTime();
	    	printStreamLogfile.println("<table>");
	    	printStreamLogfile.println("  <startTime>" + startupTime + "</startTime>");
	    	printStreamLogfile.println("  <title>Acme Temperature Data</title>");
            printStreamLogfile.println("  <cols>");
            printStreamLogfile.println("    <th name=\"timepoint\" type=\"i\">Time point</th>");
		    printStreamLogfile.println("    <th name=\"T1\" type=\"i\">T1</th>");
		    printStreamLogfile.println("    <th name=\"T2\" type=\"i\">T2</th>");
		    printStreamLogfile.println("    <th name=\"T3\" type=\"i\">T3</th>");
		    printStreamLogfile.println("    <th name=\"T4\" type=\"i\">T4</th>");
		    printStreamLogfile.println("    <th name=\"T5\" type=\"i\">T5</th>");
		    printStreamLogfile.println("    <th name=\"T6\" type=\"i\">T6</th>");
		    printStreamLogfile.println("    <th name=\"T7\" type=\"i\">T7</th>");
	    	printStreamLogfile.println("  </cols>");

	    	double tp;
    		double tmp1;
    		double tmp2;
    		double tmp3;
    		double tmp4;
    		double tmp5;
    		double tmp6;
    		double tmp7;
	    	
	    	// There is one row per sample of signal 1; sensors with fewer samples print NaN for
	    	// the missing rows.
	    	for(int jj=0;jj<temperatureSignal1.getLength();jj++)
	    	{ 
	    		tp = temperatureSignal1.getX()[jj];
	    		tmp1 = temperatureSignal1.getYAt(jj);
	    		tmp2 = sampleAt(temperatureSignal2, jj);
	    		tmp3 = sampleAt(temperatureSignal3, jj);
	    		tmp4 = sampleAt(temperatureSignal4, jj);
	    		tmp5 = sampleAt(temperatureSignal5, jj);
	    		tmp6 = sampleAt(temperatureSignal6, jj);
	    		tmp7 = sampleAt(temperatureSignal7, jj);

	    		printStreamLogfile.println("  <data>");
            	printStreamLogfile.println("    <tr>");
            	printStreamLogfile.println("      <td>" + df.format(tp) + "</td>");
            	printStreamLogfile.println("      <td>" + df.format(tmp1) + "</td>");
            	printStreamLogfile.println("      <td>" + df.format(tmp2) + "</td>");
            	printStreamLogfile.println("      <td>" + df.format(tmp3) + "</td>");
            	printStreamLogfile.println("      <td>" + df.format(tmp4) + "</td>");
            	printStreamLogfile.println("      <td>" + df.format(tmp5) + "</td>");
            	printStreamLogfile.println("      <td>" + df.format(tmp6) + "</td>");
            	printStreamLogfile.println("      <td>" + df.format(tmp7) + "</td>");
	    		printStreamLogfile.println("    </tr>");
	    		printStreamLogfile.println("  </data>");
	    	
	    	}
	    	Date endTime = (GregorianCalendar.getInstance()).getTime();
	    	printStreamLogfile.println("  <endTime>" + endTime + "</endTime>");
	    	printStreamLogfile.println("</table>");
	    	printStreamLogfile.close();
        }				
		
		MathDspUtils.printTimestamped("Thread for temperatur ist stopped");
		
		// This matches the setPollingActive(true) at the start, and is reached only if nothing
		// above threw.
		if(mainController.getConnection()!=null && mainController.getConnection().getHandler() != null)
			if(mainController.getConnection().getHandler() instanceof OrganoPlateDevice)
			{
                ((OrganoPlateDevice)(mainController.getConnection().getHandler())).setPollingActive(false);
			}

	}

	/** Sample index of a sensor's signal, or NaN where it has none (a sensor the board doesn't have). */
	private static double sampleAt(Signal signal, int index) {
		// For an empty signal, getLength()-1 is -1, so NaN is returned instead of calling getYAt.
		return index >= 0 && index < signal.getLength() ? signal.getYAt(index) : Double.NaN;
	}

}
