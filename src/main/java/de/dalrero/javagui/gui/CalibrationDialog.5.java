package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.NumberFormatter;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.ColorScales.ColorMap;
import de.dalrero.mathdsp.plotter.ColorScales.ColorScale;
import de.dalrero.mathdsp.plotter.Coordinates.CoordinateSystem;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.CsvReader;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * A dialog that sets and executes the calibration test for a hardware device.
 */
public final class CalibrationDialog extends JDialog implements ActionListener{
	
	PGStatDevice measurementDevice;
	private JButton actionButton;
	private JButton cancelButton2;
	ProgressDialog controller;
	private ConfigState configState = new ConfigState();
	String closeMessage = "close Multimeter connection / open Mux";
	
	
	/**
	 * Builds the measurement setups used by the calibration test.
	 */
	final class SetupBuilder {
		
		/**
		 * Method containing the setup for DPV measurement
		 */
		@SuppressWarnings("unused")
		private PgStatSetup buildDpvSetup(PGStatDevice measurementDevice, int chEn, int connectDUTSelected,
				String connectDUT) {
			
			PgStatSetup setup = setupForChannel(measurementDevice, chEn);
			// Devices not matching these types get the channel setup back with no blocks and no
			// name.
			if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd 
				|| measurementDevice instanceof SpgStatBase || measurementDevice instanceof SpgStat2301) {
				setup.setBandwidth(0 /* off */);
				setup.setMeasureConfig(1);
				
				setup.setName(connectDUT+"_DPV-Mode");			//change for the specific DUT and the measurement mode
				
				// DUT indices 11 and 12 abort with null after logging; any other index adds a
				// single DPV block.
				if (connectDUTSelected == 11 || connectDUTSelected == 12) {
					MathDspUtils.printTimestamped(invalidDutMessage);
					return null;
				} else {
					setup.addPgStatBlock(0, 0, 3, 3,
							new double[] { -1,  1, 0.2, 0.025, 0.05, 0.05, 0 },
							30*1000, 0, 0.0, 0, 1, 0.0, 0.001);
				}
			}
			
			return setup;
		}
		
		/**
		 * Method containing a measurement setup.
		 * @param measurementDevice
		 * @param chEn
		 * @param dut factor by which the voltage values are scaled to current values
		 * @param connectDUTSelected
		 * @param connectDUT
		 *
		 * @return the setup, or null if the selected DUT is not valid.
		 */
		@SuppressWarnings("unused")
		private PgStatSetup buildMeasurementSetup(PGStatDevice measurementDevice, int chEn, double dut, int connectDUTSelected, 
				String connectDUT, boolean doRamps) {

			// The channel is always 1 here; the chEn argument is not used for this setup.
			PgStatSetup setup = setupForChannel(measurementDevice, 1);

			//Overall three test modes [0,1,2], indicating the control mode of the potentiostat
			int [] mode = new int [] {0,1,2};
			// DUT indices 11 and 12 yield no setup; callers must handle the null return.
			if (connectDUTSelected == 11 || connectDUTSelected == 12) {
				MathDspUtils.printTimestamped("non valid DUT selected. return");
				return null;
			} else {
				
				if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd
						|| measurementDevice instanceof SpgStatBase) {
					setup.setBandwidth(0 /* off */);				//TODO does it have to be varied too? as bandwidth differs?
					setup.setMeasureConfig(1);	//same here?
					// The extra frontend settings apply only to advanced frontends and SpgStatBase
					// devices; BasicFrontEnd keeps its defaults.
					if (measurementDevice.getFrontend() instanceof AdvancedFrontEnd 	|| measurementDevice instanceof SpgStatBase) {
						setup.setIntegrator(0);
						setup.setSnubber(0);
						setup.setTiaBandwidth(2);
						setup.setVoltageGain(0);
					}	

					setup.setName(connectDUT+"_measTest");			//change for the specific DUT and the measurement mode

					int [] gain = {1, 2, 3, 4, 5, 6, 7, 8, 9};

					int gainLimit = connectDUTSelected;
					// Caps the limit at 7 so gainCycleLength never exceeds gain.length and gain[j]
					// stays in bounds.
					if (connectDUTSelected >= 7) {
						gainLimit = 7;
					}
					// Number of gain indices walked: gain.length minus (7 - gainLimit). With 9
					// gains, DUT 5 gives 9 - 2 = 7, so gains 1..7 are used; DUT 7 or above gives
					// all 9.
					int gainCycleLength = gain.length - (7 - gainLimit);
					int startGainCycle = 0;
					// For DUT index 4 and above the lowest gains are skipped: DUT 6 starts at j =
					// 2, i.e. gain 3. Below 4 every cycle starts at the first gain.
					if (connectDUTSelected >= 4) {
						startGainCycle = connectDUTSelected - 4;
					}

					double [] currentCVValues;
					double [][] voltageConstSetValues = new double [3][];
					double [][] currentConstSetValues = new double [3][];

					//when performing the preceding functions add the blocks to the setup file
					for (int j = startGainCycle; j < gainCycleLength; j++) {			//gain cycle

						// Arrays are rebuilt on every gain cycle because the branch below
						// overwrites them in place; reusing them would carry one gain's narrowed
						// values into the next.
						double [] voltageCVValues = {-10, 10, 4.0, -10, 0, 1};
						voltageConstSetValues[0] = new double[]{0};
						voltageConstSetValues[1] = new double[]{-10};
						voltageConstSetValues[2] = new double[]{10};

						// Divisor that narrows the tested voltage span per gain step: 10^(j -
						// connectDUTSelected + 2). For DUT 5 and j = 4 this is 10, so the span
						// becomes +/-0.2 instead of +/-2.
						double dev = Math.pow(10, j-connectDUTSelected+2);

						// Only gains above connectDUTSelected - 3 get the narrowed span; lower
						// gains keep the full +/-10 V defaults set at the top of the loop.
						if (j > connectDUTSelected - 3) {
							//range to be tested
							voltageConstSetValues[1][0] = - 2.0 / dev;
							voltageConstSetValues[2][0] = + 2.0 / dev;

							voltageCVValues[0] = - 2.0 / dev;
							voltageCVValues[1] = + 2.0 / dev;
							voltageCVValues[2] = + 0.8 / dev;
							voltageCVValues[3] = - 2.0 / dev;
						}

						// Current set values are the voltage set values multiplied by dut, so both
						// control modes cover the same electrical span for the selected DUT.
						for (int i = 0; i < 3; i++) {
							currentConstSetValues[i] = MathUtil.scaleArray (voltageConstSetValues[i], dut);
						}

						currentCVValues = MathUtil.scaleArray (voltageCVValues, dut);
						// scaleArray also scaled the last CV entry, which is a scaling factor
						// rather than a level, so it is reset to 1 after conversion to current.
						currentCVValues[currentCVValues.length-1] /*override the value used for scaling*/ = 1;

						for (int i = 0; i < mode.length; i++) {
							// Modes 0 and 2 are driven with voltage values and mode 1 with current
							// values; each gets three constant steps (0, low, high) of 1000 ms
							// followed by one 5500 ms CV block.
							if (mode[i] == 0 || mode[i] == 2) {
								for (double [] setValue : voltageConstSetValues) {
									//potential constant value scanTime 1000 ms
									setup.addPgStatBlock(0, mode[i], gain[j], 1, setValue, 1000, 0, 0.0, 0, 1,0,0.01);

								}

								//potential cyclic voltammetry
								setup.addPgStatBlock(0, mode[i], gain[j], 2, voltageCVValues, 5500, 0, 0.0, 0, 1,0,0.01);

							} else if (mode[i] == 1) {

								for (double [] setValue : currentConstSetValues) {
									//current constant value scanTime 1000 ms
									setup.addPgStatBlock(0, mode[i], gain[j], 1, setValue, 1000, 0, 0.0, 0, 1,0,0.01);
								}

								//current cyclic voltammetry
								setup.addPgStatBlock(0, mode[i], gain[j], 2, currentCVValues, 5500, 0, 0.0, 0, 1,0,0.01);
							}					
						}				
					}
				}
			}
			return setup;
		}	
	}



	
	final class DataStore {
		
		private DataStore() {
			
		}
		
		private static void logValue(double value) {
			MathDspUtils.printTimestamped("####\t"+MathDspUtils.formatScientific(value, 3));
		}
		
		private static void logMeanStdDev(double mean, double stdDev) {
			MathDspUtils.printTimestamped("####\t"+MathDspUtils.formatScientific(mean, 3)
					+" +/- "+MathDspUtils.formatScientific(Math.abs(stdDev), 3));
		}
		
		private static double [][] readTimeSeriesCsv(String inPath) {
			CsvReader cread;
			ArrayList<Double> time = new ArrayList<Double>();
			ArrayList<Double> data = new ArrayList<Double>();
			String [] arr; int counter = 0; double offset = 0; int offsetHour = 0; 
			int offsetSecond = 0; int offsetMinute = 0;
			try {
				cread = new CsvReader(new FileReader(new File(inPath)), ',', '\0', 9);
				while ((arr = cread.readNext()) != null) {
					// The first row fixes the time origin: its clock time in column 15 and its
					// sub-second value in column 16 are subtracted from every row, so the first
					// sample is at t = 0.
					if (counter++ == 0) {
						offset = Double.parseDouble(arr[16]);
						offsetHour = Integer.parseInt(arr[15].split(":")[0]); 
						offsetMinute = Integer.parseInt(arr[15].split(":")[1]);
						offsetSecond = Integer.parseInt(arr[15].split(":")[2]); 
					}
					
					// Elapsed seconds are rebuilt from the hour:minute:second clock. Hour
					// differences are not wrapped, so a series crossing midnight gets negative
					// times.
					int hour = (Integer.parseInt(arr[15].split(":")[0]) - offsetHour);
					int minute = (Integer.parseInt(arr[15].split(":")[1])- offsetMinute) + hour*60;
					int second = Integer.parseInt(arr[15].split(":")[2])+minute*60 - offsetSecond;
					// Time is whole elapsed seconds plus the difference of the column 16 values;
					// column 1 is the measured value.
					time.add((Double.parseDouble(arr[16])-offset)+second);
					data.add(Double.parseDouble(arr[1]));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Row 0 holds times and row 1 the data values, with equal length.
			double [][] returnData = new double [2][time.size()];
			for (int i = 0; i < time.size(); i++) {
				returnData[0][i] = time.get(i);
				returnData[1][i] = data.get(i);
			}
			return returnData;
		}
		
		private static void showTwoPanelTextWindow (int panelCount, String frameTitle, String panelLabel1, 
				String panelLabel2, String panelHeader1, String panelHeader2,		//labels of the two result panels
				String dataPanel1, String dataPanel2) {						//string information to be transferred into the text panels 
			
			//limit the number of digits behind the decimal separator is set to 4
			DecimalFormat decimalFormat = new DecimalFormat ("####0.0###", DecimalFormatSymbols.getInstance(Locale.CANADA));
			NumberFormatter textFormatter = new NumberFormatter(decimalFormat);
			textFormatter.setOverwriteMode(false);
			textFormatter.setAllowsInvalid(false);
			String header2 = "";
			// Tabs are widened to spaces because JLabel does not expand tab stops; this keeps the
			// column headers aligned.
			String header1 = panelHeader1.replaceAll("\t", "      ");
			// panelHeader2 may be null when only one panel is shown; header1 must not be null.
			if (panelHeader2 != null) {
				header2 = panelHeader2.replaceAll("\t", "      ");
			}
			JFrame frame = new JFrame(frameTitle);				
			frame.setSize(750, 500);	
			frame.setResizable(true);
			JPanel contentPane = new JPanel(new GridBagLayout());		//overall main panel of the result window
			JPanel panel1 = new JPanel(new GridBagLayout());
			JTextArea textfeld1 = new JTextArea(10,50);
			textfeld1.setLineWrap(true); 
			textfeld1.setWrapStyleWord(true);
			JScrollPane scrollpane1 = new JScrollPane(textfeld1);
			// -- put components on the content pane in vertical order
			MathDspUtils.addToGridBag(panel1, new JLabel(panelLabel1), 		 	0,0, 1,1, 1.0,1.0,  1, 10);
			MathDspUtils.addToGridBag(panel1, new JLabel(header1), 		0,1, 1,1, 1.0,1.0,  1, 10);
			MathDspUtils.addToGridBag(panel1, scrollpane1, 						0,2, 1,10, 1.0,1.0,  1, 10);
			MathDspUtils.addAtGridPosition(contentPane, panel1, 	0,0);
			String stringTextfeld1 = dataPanel1;
			textfeld1.setText(stringTextfeld1);
			// The second panel is built only when panelCount is exactly 2; otherwise panelLabel2
			// and dataPanel2 are ignored.
			if (panelCount == 2) {
				JPanel panel2 = new JPanel(new GridBagLayout());
				JTextArea textfeld2 = new JTextArea(10,50);
				textfeld2.setLineWrap(true); 
				textfeld2.setWrapStyleWord(true);
				JScrollPane scrollpane2 = new JScrollPane(textfeld2);
				MathDspUtils.addAtGridPosition(contentPane, panel2, 	0,1);
				MathDspUtils.addToGridBag(panel2, new JLabel(panelLabel2), 0,0, 1,1, 1.0,1.0,  1, 10);
				MathDspUtils.addToGridBag(panel2, new JLabel(header2), 		0,1, 1,1, 1.0,1.0,  1, 10);
				MathDspUtils.addToGridBag(panel2, scrollpane2, 		0,2, 1,10, 1.0,1.0,  1, 10);
				MathDspUtils.addAtGridPosition(contentPane, panel2, 0,1);
				String stringTextfeld2 = dataPanel2;
				textfeld2.setText(stringTextfeld2);
			}
			//add the complete panel ot the result frame
			frame.add(contentPane);	
			//display result frame
			frame.setVisible(true);
		}
		
		private static String formatPassStatus(String sName, boolean passFAIL,
				boolean pass) {
			String stringToReturn;
			// passFAIL selects the wording: true reports pass, false reports compensated. A
			// failing check prints FAIL! either way.
			if (passFAIL) {
				if (pass) {
				stringToReturn = sName + "\tpass";
				} else {
				stringToReturn = sName + "\tFAIL!";	
				}
			} else {
				if (pass) {
				stringToReturn = sName + "\tcompensated";
				} else {
				stringToReturn = sName + "\tFAIL!";
				}
			}
			return stringToReturn;
		}
		
		private static String [] formatResultLines(String sName,
				int tmpMode, int stepCounter, double vExp,
				double cExp, double avgVoltage, double avgCurrent,
				double stdDevVoltage, double stdDevCurrent, double diffVoltage,
				double diffCurrent, boolean specFailString) {

			String stringResultsCurrent = sName+"\t" + Integer.toString(stepCounter) + "\t";
			String stringResultsVoltage = sName+"\t" + Integer.toString(stepCounter) + "\t";
			
			// Mode 0 is printed as NoCtrl, 2 as Potent, 1 as Galvan; any other mode adds no label,
			// which shifts the columns.
			if (tmpMode == 0) {
				stringResultsVoltage += "NoCtrl\t";
				stringResultsCurrent += "NoCtrl\t";
			} else if (tmpMode == 2) {
				stringResultsVoltage += "Potent\t";
				stringResultsCurrent += "Potent\t";
			} else if (tmpMode == 1) {
				stringResultsVoltage += "Galvan\t";
				stringResultsCurrent += "Galvan\t";
			}

			stringResultsVoltage += String.format("%6.2e",vExp) + "\t" + String.format("%6.3e",avgVoltage) + "\t"
					+ String.format("%6.3e",stdDevVoltage) + "\t";
			stringResultsCurrent += String.format("%6.2e",cExp) + "\t" + String.format("%6.3e",avgCurrent) + "\t" 
					+ String.format("%6.3e",stdDevCurrent) + "\t";
			// Relative deviation is diff*100/expected in percent, e.g. diff 0.01 at expected 2
			// gives 0.5. A zero expected voltage prints "-" for both lines to avoid dividing by
			// zero; the current line is only checked through vExp.
			if (vExp == 0) {
				stringResultsCurrent += "-\t";
				stringResultsVoltage += "-\t";
			} else {	
			stringResultsVoltage += String.format("%6.3e", Math.abs(diffVoltage*100/vExp));
			stringResultsCurrent += String.format("%6.3e", Math.abs(diffCurrent*100/cExp));
			}
			// A trailing X marks a result outside specification.
			if (specFailString) {
				stringResultsCurrent +="\tX\n";
				stringResultsVoltage +="\tX\n";
			} else {
				stringResultsCurrent +="\n";
				stringResultsVoltage +="\n";
			}
			// Element 0 is the voltage line and element 1 the current line.
			String [] formattedString = new String [] {stringResultsVoltage,stringResultsCurrent};
			return formattedString;
		}

		private PlotWindow createPlot(Signal [] signal, String plotterTitle, String xLabel,
				String ylabel, boolean timeBased, boolean signalPlot) {
			
			// The timeBased and signalPlot arguments are ignored; this plot is always linear, not
			// time based, not displayed, and has markers.
			return createSignalPlot(signal, plotterTitle, xLabel, ylabel, false /*timeBased*/,
					CoordinateSystem.linear /* coordinateSystem */, false,
					true);
		}
		
		private static PlotWindow createSignalPlot(Signal [] signal, String plotterTitle, String xLabel,
				String ylabel, boolean timeBased, 
				CoordinateSystem coords,
				boolean showPlot, boolean includeMarkers) {
			
			
			PlotWindow pw = new PlotWindow();
			pw.setTitle(plotterTitle);
			pw.setDebug(true);
			pw.setSize(800,800);
			
			pw.getPlotters().get(0).setXAxisLabel(xLabel);
			pw.getPlotters().get(0).setYAxisLabel(ylabel);
			
			pw.getPlotters().get(0).setCaption(plotterTitle);
			pw.getPlotters().get(0).setCoordinateSystem(coords);
			
			ColorScale cScale = new ColorScale(0.0,1.0,ColorMap.Inferno);
			
			Color[] cs = new Color[signal.length];
			String[] name = new String[signal.length];
			
			double[] x = new double[signal.length];
			double[] y = new double[signal.length];
			
			for (int i = 0; i < signal.length; i++) {
				// Signals whose name contains "Limit" are drawn red so limit lines stand apart
				// from the colour-scaled data.
				name[i] = "_"+signal[i].getName();
				if (name[i].contains("Limit")) {
					cs[i] = Color.red;
				} else {
					cs[i] = cScale.colorAt((double)i/signal.length);
				}
				x[i] = MathUtil.endpoint(signal[i].getX());
				// The label y value is read at the index in x closest to this signal's x endpoint,
				// so it comes from this signal's data at the position of another signal's
				// endpoint.
				y [i] = signal [i].getY()[MathUtil.nearestIndex(x[i], x)];
				
				pw.updateSignalColor(0, signal[i], cs[i]);
				
			}
			
			if (includeMarkers) {
				
				double yMax = MathUtil.maxValue(y);
				for (int i = signal.length-1; i >= 0; i--) {

					// Markers are stacked downward from half the highest label y value, 0.1*yMax
					// apart per signal, so names do not overlap.
					Marker m = new Marker(new Point2D.Double(x[i],
							yMax*(0.5-0.1*i)), 
							name[i], cs[i], Marker.LineStyle.NONE, name[i]);
					pw.getPlotters().get(0).addMarker(m);
					
				}
			}
			
			if (timeBased) {
				pw.getPlotters().get(0).setXAxisTime(true);
			}
			
			//show plot
			if (showPlot) {
				pw.display();
		    }
		    
			return pw;
		}
		
		final PlotWindow createMarkedPlot(Signal [] signal, String plotterTitle, String xLabel,
				String ylabel, boolean timeBased, boolean signalPlot) {
			
			// This plot is shown at once and has no markers.
			return createSignalPlot(signal, plotterTitle, xLabel, ylabel, timeBased,
					CoordinateSystem.linear /* coordinateSystem */, true,
					false);
		}
		
		
		@SuppressWarnings("unused")
		private PlotWindow createVectorPlot (Vector<Signal> signal, String plotterTitle, String xLabel,
				String ylabel, boolean timeBased, boolean signalPlot) {

			Signal[] sigs = new Signal[signal.size()];
			for (int s=0; s<sigs.length; s++) {
				sigs[s] = signal.get(s);
			}

			return createSignalPlot(sigs, plotterTitle, xLabel, ylabel, false/*timeBased*/,
					CoordinateSystem.linear /* coordinateSystem */, true /*showPlot*/, false /*includeMarkers*/);	

		}
	
		
		static void showDualPlotWindow (String plotterTitle, Signal [] signal1, String caption1,
							String xLabel1, String ylabel1, boolean timeBased1, CoordinateSystem coords1, 
							Signal[] signal2, String caption2, String xLabel2, String ylabel2, boolean timeBased2,
							CoordinateSystem coords2) {
			
			PlotWindow pw = new PlotWindow();
			pw.setTitle(plotterTitle);
			pw.setSize(400,1000);
			pw.setDebug(true);
			// A second plotter is added so that indices 0 and 1 both exist below.
			pw.addEmptyPlotter();
			
			// First plot diagram ------------------------------------------------------------------
			
			pw.getPlotters().get(0).setXAxisLabel(xLabel1);
			pw.getPlotters().get(0).setYAxisLabel(ylabel1);
			pw.getPlotters().get(0).setCaption(caption1);
			pw.getPlotters().get(0).setCoordinateSystem(coords1);
			
			// Second plot diagram ------------------------------------------------------------------
			
			pw.getPlotters().get(1).setXAxisLabel(xLabel2);
			pw.getPlotters().get(1).setYAxisLabel(ylabel2);
			pw.getPlotters().get(1).setCaption(caption2);
			pw.getPlotters().get(1).setCoordinateSystem(coords2);

			if (timeBased1) {
				pw.getPlotters().get(0).setXAxisTime(true);
			}
			if (timeBased2) {
				pw.getPlotters().get(1).setXAxisTime(true);
			}
			
			for (int i = 0; i < signal1.length; i++) {
				// Colours are spread evenly over the Inferno scale by index, so the last signal
				// never reaches the top colour value 1.0.
				ColorScale cScale = new ColorScale(0.0,1.0,ColorMap.Inferno);
				pw.updateSignalColor(0, signal1[i], cScale.colorAt((double)i/signal1.length));
			}
			for (int i = 0; i < signal2.length; i++) {
				ColorScale cScale = new ColorScale(0.0,1.0,ColorMap.Inferno);
				pw.updateSignalColor(1, signal2[i], cScale.colorAt((double)i/signal2.length));
			}
			pw.display();
		}
		
		@SuppressWarnings("unused")
		private void showDualVectorPlot(String plotterTitle, 
				Vector<Signal> signal1, String caption1,
				String xLabel1, String yLabel1, boolean timeBased1, 
				Vector<Signal> signal2, String caption2,
				String xLabel2, String yLabel2, boolean timeBased2){
			
			Signal[] sigs1 = new Signal[signal1.size()];
			Signal[] sigs2 = new Signal[signal2.size()];
			for (int s=0; s<sigs1.length; s++) {
				sigs1[s] = signal1.get(s);
			}
			for (int s=0; s<sigs2.length; s++) {
				sigs2[s] = signal2.get(s);
			}
			
			showDualPlotWindow(plotterTitle, sigs1, caption1, xLabel1, yLabel1,
					false, CoordinateSystem.linear, sigs2, caption2,
					xLabel2, yLabel2, false,
					CoordinateSystem.linear);

		}
		
	}
	
}
