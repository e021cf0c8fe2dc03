/*
 * Builds a Swing dialog that runs two compensation procedures on a TVIS device and writes their
 * results into the MeasurementSetup2 passed in, which is changed in place so the caller sees the
 * results. Capacitance compensation runs on a background thread. It steps channel by channel
 * through an open measurement and then a load measurement with a capacitance the user enters,
 * averages the streamed spectra and stores them in the setup's CalibrationSet. Temperature
 * compensation opens a second dialog for choosing slots and a target temperature. It polls the
 * selected channels for about ten seconds while plotting them, then stores one offset per channel.
 * Those offsets can also be loaded from a text file or cleared. Colored status buttons show
 * whether calibration or temperature data currently exist in the setup.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.TcmModDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.NumericTextField;
import de.dalrero.mathdsp.utility.DalreroFileChooser;

/**Creates a dialog to select measurement compensation and temperature compensation<br>
 * from within the Tomograph GUI.*/
public final class CompensationDialog extends JDialog{
	
	/**Controls the operations of the tomograph.*/
	MainController mainCtrl;
	
	/**The measuremet configuration to edit.*/
	private MeasurementSetup2 setup;
	
	/**The tomograph window.*/
	DeviceFrame mainWindow;
	
	/**The tomograph device to compensate.*/
	Device2 tomo;
	
	/**Start the measurement compensation.*/
	private JButton compensateButtonI_Close3electrode;
	
	/**Show the status of the measurement compensation.*/
	JButton statusButtonI_Close3electrode;
	
	/**Start the temperatur compensation.*/
	private JButton compensateButtonII_Close3electrode;
	
	/**Loads temperatur calibration from a files.*/
	private JButton loadButtonII_Close3electrode;
	
	/**Erases the temperatur compensation.*/
	private JButton resetButtonII_Close3electrode;
	
	/**Show the status of the temperatur compensation.*/
	JButton statusButtonII_Close3electrode;
	
	/**The temperatur to compensate.*/
	private NumericTextField tempField;
   	/**
	 * Creates a new dialog for adjustment and calibration. Currently only<br>
	 * the 3-electrode adjustment and temperatur compensation is supported.<br>
	 * @param controller Controls the operations of the tomograph.
	 * @param device The device to compensate.
	 * @param setup Here adjustment and temperatur compensation data will be <br>
	 * saved.
	 * @param mainWindow The owner window of this dialog.
	 */
    public CompensationDialog(MainController controller, Device2 device, MeasurementSetup2 setup, DeviceFrame mainWindow){
    	// The two-argument JDialog constructor creates a non-modal dialog owned by the device
    	// frame, so setVisible at the end of the constructor returns at once and the frame stays
    	// usable.
    	super(mainWindow, "Compensation");
    	mainCtrl = controller;
    	tomo = device;
    	this.setup = setup;
    	this.mainWindow = mainWindow;
    	
    	// Inside the anonymous listener and thread classes, this refers to those objects, so this
    	// alias is how they reach the dialog's mainWindow and status button.
    	final CompensationDialog dialog = this;
    	
    	JPanel contentPane = new JPanel(new GridBagLayout());
    	
    	/*
    	 * build panels for measurement compensation part
    	 */
    	JPanel panelI_Close3electrode = new JPanel(new GridBagLayout());
    	panelI_Close3electrode.setBorder(BorderFactory.createTitledBorder("Capacitance"));
    	
    	compensateButtonI_Close3electrode = new JButton("compensate");
        statusButtonI_Close3electrode = new JButton("status");
        
    	compensateButtonI_Close3electrode.setPreferredSize(new Dimension(96,26));
    	// The work runs on a new thread so the JOptionPane prompts and the blocking polling loops
    	// below do not hold up the Swing event thread that delivered the click.
    	compensateButtonI_Close3electrode.addActionListener(new ActionListener(){
			public final void actionPerformed(ActionEvent e){
				new Thread(){
					public final void run(){
						((MeasurementPanel)dialog.mainWindow.getDeviceView()).getProgressBar().setIndeterminate(true);
						// The current progress bar text is saved here and put back after the
						// channel loop ends, whether it finished or was cancelled.
						String tempStr = ((MeasurementPanel)dialog.mainWindow.getDeviceView()).getProgressBar().getString();
						((MeasurementPanel)dialog.mainWindow.getDeviceView()).getProgressBar().setString("compensate");
						TvisDevice tvis = (TvisDevice)tomo.getHandler();
						// The device is enabled once before all channels are measured, and the
						// matching disable command is sent after the loop.
						mainCtrl.getCommLink().sendCommand(TvisDevice.buildEnableCommand(true));
						// Starts true and turns false on any cancel, any empty-then-cancelled
						// entry or any unparsable capacity, and picks the final message and status
						// color.
						boolean success = true;
						MeasurementSetup2 measurementSet = setup.copy(); //copy original measValues
						measurementSet.setRepeat(1); //only one cycle
						measurementSet.setTimeInterval(0);//no time interval
						// The channel numbers come from the setup returned by a
						// ChannelConfigDialog built on the copy. The clone is a separate array
						// that the loop indexes while measurementSet is cleared and rebuilt for
						// each channel.
						int[] activeElectrodes = TvisDevice.getChannels(new ChannelConfigDialog(mainCtrl, measurementSet, true).getSetup());
						int[] singleActiveElectrodes = activeElectrodes.clone();
						
						
						//ajust calibrationSet if not already done
						if(setup.getCalibration() == null){
							// A new CalibrationSet of type Internal_OpenLoadLoad, with one slot
							// per device channel, is created only when the setup has none. Later
							// runs therefore update the existing set channel by channel instead of
							// replacing it.
							setup.setCalibration(new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_OpenLoadLoad,null,tvis.getChannelCount()));
						}
						
						// Each pass reduces measurementSet to a single channel on the TVIS mux and
						// builds a fresh Streamer for it, so open and load spectra are recorded
						// separately per channel. The prompts read that channel back from
						// getPortSettings().get(0)[0].
						for(int i = 0;i < singleActiveElectrodes.length;i++){
							measurementSet.clearSetup();
							measurementSet.addChannelSetting(new int[]{singleActiveElectrodes[i]});
							measurementSet.addMuxSetting("TVIS");
							Streamer str = new Streamer(mainCtrl, tvis,measurementSet);
							
							
							//ask the user to configure open for the channel, then start str
							int answer = JOptionPane.showConfirmDialog(dialog.mainWindow, "Please configure open for channel " + measurementSet.getPortSettings().get(0)[0], "Measurement Compensation", JOptionPane.OK_CANCEL_OPTION);
							// showConfirmDialog returns 0 for OK. Cancel or closing the prompt
							// leaves the whole loop, and channels already finished keep their
							// stored spectra.
							if(answer == 0){
								//do nothing
							}
							else{
								success = false;
								break;
							}
							Vector<FrequencySpectrum> vecOpen = new Vector<FrequencySpectrum>();
							// The streamer is polled until it reports finished. Each non-null
							// batch from getSpectra()[0] is appended, and a null batch waits 10 ms
							// before the next poll.
							str.start();
							while(!str.isFinished()){
								FrequencySpectrum[] spec = str.getSpectra()[0];
								if(spec == null){
									MathDspUtils.sleepMillis(10);
									continue;
								}
								for(int j = 0;j < spec.length;j++){
									vecOpen.add(spec[j]);
								}
							}
							// The vector is copied into an array because FrequencySpectrum.average
							// takes an array. It gives the mean open spectrum for this channel.
							FrequencySpectrum[] open = new FrequencySpectrum[vecOpen.size()];
							for(int j = 0;j < open.length;j++){
								open[j] = vecOpen.get(j);
							}
							System.out.println(open.length + " open Spektren");
							FrequencySpectrum meanOpen = FrequencySpectrum.average(open);//get mean value
							
							//start new streamer with same setup for load
							str = new Streamer(mainCtrl, tvis,measurementSet);
							answer = JOptionPane.showConfirmDialog(dialog.mainWindow, "Please configure load for channel " + measurementSet.getPortSettings().get(0)[0], "Measurement Compensation", JOptionPane.OK_CANCEL_OPTION);
							if(answer == 0){
								//do nothing
							}
							else{
								success = false;
								break;
							}
							//acquire capacity for each Channel
							String capacity = JOptionPane.showInputDialog(dialog.mainWindow, "Please enter the capacity in fF for channel " + measurementSet.getPortSettings().get(0)[0], "Measurement Compensation", JOptionPane.WARNING_MESSAGE);
							// A null result means the input dialog was cancelled or closed.
							if(capacity == null){
								success = false;
								break;
							}
							// Empty entries lead to a new prompt until the user enters text or
							// cancels. The break inside this while only leaves the while, so the
							// null check below is what leaves the channel loop.
							while(capacity.isEmpty()){
								capacity = JOptionPane.showInputDialog(dialog.mainWindow, "Sorry. The capacity entry was empty. Please enter the capacity in fF for channel " + measurementSet.getPortSettings().get(0)[0], "Measurement Compensation", JOptionPane.WARNING_MESSAGE);
								if(capacity == null){
									success = false;
									break;
								}
							}
							if(capacity == null){
								break;
							}
							
							// The user enters a value in fF, which is scaled by 1e-15 to farads.
							// For example, "470" becomes 4.7e-13 F, the reference impedance over
							// the DDS frequencies. A non-numeric entry cancels the
							// compensation.
							FrequencySpectrum zLoad;
							try{
								zLoad = new FrequencySpectrum(Impedance.capacitor(Double.parseDouble(capacity)*1e-15),measurementSet.getDdsFrequencies());
							}
							catch(NumberFormatException ex){
								success = false;
								break;
							}
							
							// Uses the same polling scheme as the open measurement, now collecting
							// the load spectra.
							Vector<FrequencySpectrum> vecLoad = new Vector<FrequencySpectrum>();
							str.start();
							while(!str.isFinished()){
								FrequencySpectrum[] spec = str.getSpectra()[0];
								if(spec == null){
									MathDspUtils.sleepMillis(10);
									continue;
								}
								for(int j = 0;j < spec.length;j++){
									vecLoad.add(spec[j]);
								}
							}
							FrequencySpectrum[] load = new FrequencySpectrum[vecLoad.size()];
							for(int j = 0;j < load.length;j++){
								load[j] = vecLoad.get(j);
							}
							System.out.println(load.length + " load Spektren");
							FrequencySpectrum meanLoad = FrequencySpectrum.average(load);//get mean value
							// Stores four spectra for this channel in order: mean open, a null
							// second entry, mean load and the reference load impedance computed
							// from the entered capacity.
							setup.getCalibration().setCalSpecs(new FrequencySpectrum[]{meanOpen,null,meanLoad,zLoad}
																						  ,measurementSet.getPortSettings().get(0)[0]);
						}
						
						// Runs after the loop however it ended, so the device is disabled, the
						// progress bar is restored and the measurement view is stopped on both
						// success and cancel.
						mainCtrl.getCommLink().sendCommand(TvisDevice.buildEnableCommand(false));
						((MeasurementPanel)dialog.mainWindow.getDeviceView()).getProgressBar().setIndeterminate(false);
						((MeasurementPanel)dialog.mainWindow.getDeviceView()).getProgressBar().setString(tempStr);
						((MeasurementPanel)dialog.mainWindow.getDeviceView()).stopMeasurement();
						
						// Green marks a completed run and red a cancelled one. After a cancel, the
						// CalibrationSet may still hold spectra for channels finished before it.
						if(success){
							JOptionPane.showMessageDialog(dialog.mainWindow, "Compensation done.", "Measurement Compensation", JOptionPane.INFORMATION_MESSAGE);
							dialog.statusButtonI_Close3electrode.setBackground(Color.GREEN);
						}
						else{
							JOptionPane.showMessageDialog(dialog.mainWindow, "Compensation canceled.", "Measurement Compensation", JOptionPane.INFORMATION_MESSAGE);
							dialog.statusButtonI_Close3electrode.setBackground(Color.RED);
						}
					}
				}.start();
			}
		});
    	
    	// With setContentAreaFilled(false) and setOpaque(true), the button paints its plain
    	// background, so the status color shows through the look and feel.
    	statusButtonI_Close3electrode.setPreferredSize(new Dimension(96,26));
    	statusButtonI_Close3electrode.setContentAreaFilled(false);
    	// The starting color shows only whether a CalibrationSet exists, not whether every channel
    	// in it has spectra.
    	if(setup.getCalibration() == null){
    		statusButtonI_Close3electrode.setBackground(Color.RED);
    	}
    	else{
    		statusButtonI_Close3electrode.setBackground(Color.GREEN);
    	}
    	statusButtonI_Close3electrode.setOpaque(true);
    	// The capacitance status button's listener has an empty body, so clicking it does nothing.
    	statusButtonI_Close3electrode.addActionListener(new ActionListener(){
			public final void actionPerformed(ActionEvent e){
			}
		});
    	
    	MathDspUtils.addToGridBag(panelI_Close3electrode, compensateButtonI_Close3electrode, 0, 0);
    	MathDspUtils.addToGridBag(panelI_Close3electrode, statusButtonI_Close3electrode, 1, 0);
    	
    	/*
    	 * build panel for temperatur compensation part
    	 */

		JPanel panelII_Close3electrode = new JPanel(new GridBagLayout());
		// The temperature part has four buttons in one row: compensate, load from file, reset and
		// status.
		panelII_Close3electrode.setBorder(BorderFactory.createTitledBorder("Temperature"));

		compensateButtonII_Close3electrode = new JButton("compensate");
		loadButtonII_Close3electrode = new JButton("retrive");
		resetButtonII_Close3electrode = new JButton("reset");
		statusButtonII_Close3electrode = new JButton("status");

		compensateButtonII_Close3electrode.setPreferredSize(new Dimension(96, 26));
		// Opens the separate temperature dialog. The offsets it measures are written into the same
		// setup this dialog edits.
		compensateButtonII_Close3electrode.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent arg0) {

				// open dialog to enter channel selection and temperature to be compensated
				showTemperatureCompensation(setup);

			}
		});
		loadButtonII_Close3electrode.setPreferredSize(new Dimension(96, 26));
		loadButtonII_Close3electrode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				// A successful load turns the status green. A failed or cancelled load also clears
				// any existing temperature data and shows yellow, so a cancelled file chooser
				// discards earlier offsets.
				if(loadTemperatureCalibration()){
					statusButtonII_Close3electrode.setBackground(Color.GREEN);
				}
				else{
					setup.clearTempCalData();
					statusButtonII_Close3electrode.setBackground(Color.YELLOW);
				}				
			}
		});
    	resetButtonII_Close3electrode.setPreferredSize(new Dimension(96,26));
    	resetButtonII_Close3electrode.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
				// Yellow marks that the setup holds no temperature data, the same color used at
				// startup when getTempCalData returns null.
				setup.clearTempCalData();
		    	statusButtonII_Close3electrode.setBackground(Color.YELLOW);
			}
		});
    	statusButtonII_Close3electrode.setPreferredSize(new Dimension(96,26));
    	statusButtonII_Close3electrode.setContentAreaFilled(false);
    	if(setup.getTempCalData() != null){
    		statusButtonII_Close3electrode.setBackground(Color.GREEN);
    	}
    	else{
    		statusButtonII_Close3electrode.setBackground(Color.YELLOW);
    	}
    	statusButtonII_Close3electrode.setOpaque(true);
    	statusButtonII_Close3electrode.addActionListener(new ActionListener(){
			public final void actionPerformed(ActionEvent e){
				// The data panel is rebuilt on each click, so it shows the offsets that are
				// current at that moment.
				JOptionPane.showMessageDialog(dialog.mainWindow, createTemperatureDataPanel(), "Temperature Compensation Data", JOptionPane.PLAIN_MESSAGE);
			}
		});
    	
    	MathDspUtils.addToGridBag(panelII_Close3electrode, compensateButtonII_Close3electrode, 0, 0);
    	MathDspUtils.addToGridBag(panelII_Close3electrode, loadButtonII_Close3electrode, 1, 0);
    	MathDspUtils.addToGridBag(panelII_Close3electrode, resetButtonII_Close3electrode, 2, 0);
    	MathDspUtils.addToGridBag(panelII_Close3electrode, statusButtonII_Close3electrode, 3, 0);
    	
    	// The capacitance panel sits in the top row and the temperature panel below it.
    	MathDspUtils.addToGridBag(contentPane, panelI_Close3electrode, 0, 0);
    	MathDspUtils.addToGridBag(contentPane, panelII_Close3electrode, 0, 1);
    	

    	this.setContentPane(contentPane);
    	this.pack();
    	this.setVisible(true);
    }	

	/**
	 * Opens a non-modal dialog where the user chooses slots and a target temperature. The measured
	 * offsets are written into measurementSet. Each call assigns a new text field to tempField,
	 * and the shared action reads that field when it fires.
	 */
	private void showTemperatureCompensation(final MeasurementSetup2 measurementSet){
    	final JDialog dialogTemp = new JDialog(mainWindow,"Temperature Compensation");
    	JPanel contentPaneTemp = new JPanel(new GridBagLayout());
    	
    	//Panel for selecting slots containing
    	JPanel panelSlotsTemp = new JPanel(new GridBagLayout());
    	panelSlotsTemp.setBorder(BorderFactory.createTitledBorder("Slot Selection"));
    	
    	//one checkbox for each slot
    	JPanel panelCheckBoxTemp = new JPanel(new GridBagLayout());
    	// There is one checkbox per slot, sized by the handler's buffer size. Boxes are labelled
    	// from 1, so index i stands for channel i+1 in all later steps.
    	final JCheckBox[] checkBoxArray = new JCheckBox[((TvisDevice)tomo.getHandler()).getBufferSize()];
    	
    	//add checkbox for each slot to panel
    	for(int i = 0;i < checkBoxArray.length;i++){
    		checkBoxArray[i] = new JCheckBox(Integer.toString(i+1));
    		MathDspUtils.addToGridBag(panelCheckBoxTemp, checkBoxArray[i], i, 0);
    	}
        
        //buttons for select all or none channels
        JButton buttonSelectAllTemp = new JButton("select all");
        JButton buttonSelectNoneTemp = new JButton("select none");
        
        buttonSelectAllTemp.setPreferredSize(new Dimension(96,26));
        buttonSelectAllTemp.addActionListener(new ActionListener(){
			public final void actionPerformed(ActionEvent arg0){
				for(int i = 0;i < checkBoxArray.length;i++){
					checkBoxArray[i].setSelected(true);
				}
			}
		});
        
        buttonSelectNoneTemp.setPreferredSize(new Dimension(96,26));
        buttonSelectNoneTemp.addActionListener(new ActionListener(){
			public final void actionPerformed(ActionEvent arg0){
				for(int i = 0;i < checkBoxArray.length;i++){
					checkBoxArray[i].setSelected(false);
				}
			}
		});
        

        // The checkbox row spans both columns above the select-all and select-none buttons.
        MathDspUtils.addToGridBag(panelSlotsTemp, panelCheckBoxTemp, 0, 0, 2, 1, 0.0, 1.0);
        MathDspUtils.addToGridBag(panelSlotsTemp, buttonSelectAllTemp, 0, 1);
        MathDspUtils.addToGridBag(panelSlotsTemp, buttonSelectNoneTemp, 1, 1);
        
    	//panel for entering temperatur
    	JPanel panelTempTemp = new JPanel(new GridBagLayout());
		panelTempTemp.setBorder(BorderFactory.createTitledBorder("Temperature [\u00B0C]"));

		// One Action serves both pressing Enter in the temperature field and the start button, so
		// both paths run the same checks.
		Action action = new AbstractAction(){
				public final void actionPerformed(ActionEvent arg0){
				//create channel arraz
				boolean[] channels = new boolean[checkBoxArray.length];

				// The selection mask is built from the checkboxes, and the run is refused with an
				// error message unless at least one slot is checked.
				boolean noneSelected = true;
				//determine which channels should be calibrated
				for(int h = 0;h < checkBoxArray.length;h++){
					channels[h] = checkBoxArray[h].isSelected();
					if(channels[h]){
						noneSelected = false;
					}
				}
				if(noneSelected){
					JOptionPane.showMessageDialog(mainWindow, "Please select a channel", "No Channels Selected", JOptionPane.ERROR_MESSAGE);
					return;
				}
				else{

					// Only checks that the field is not empty. The parsed target is final so the
					// measurement thread can read it.
					if(tempField.getText().length() != 0){
						final double targetTemp = Double.parseDouble(tempField.getText());
						new Thread("TvisTempCompensationMode"){
							public final void run(){
								((MeasurementPanel)mainWindow.getDeviceView()).getProgressBar().setIndeterminate(true);
								String tempStr = ((MeasurementPanel)mainWindow.getDeviceView()).getProgressBar().getString();
								((MeasurementPanel)mainWindow.getDeviceView()).getProgressBar().setString("compensate");
								final TvisDevice tvis = (TvisDevice)tomo.getHandler();
								mainCtrl.getCommLink().sendCommand(TvisDevice.buildEnableCommand(true));
								// Creates a plotter window and takes the last element of the
								// window list, which is the one just created, to plot the live
								// readings.
								mainCtrl.createPlotterWindow();
								//use the last plotter window
								PlotterWindow pw = mainCtrl.getPlotterWindows().lastElement();
								pw.maximize();
								
								//setup Plotter
								ArrayList<BasePlotter> plotList = pw.getPlotters();
								plotList.get(0).setXAxisLabel("Time");
								plotList.get(0).setYAxisLabel("Temperature [\u00B0C]");
								plotList.get(0).setXAxisTime(true);
								
								// Signals exist only for selected channels. Unselected entries
								// stay null, and every later use is guarded by channels[i].
								Signal[] signals = new Signal[channels.length];
								for(int i = 0;i < channels.length;i++){
									if(channels[i]){
										signals[i] = new Signal("Ch" + (i+1));
										pw.addSignal2(signals[i]);
									}
								}
								
								long start = System.currentTimeMillis();
								// Data output is enabled before the sampling loop. The loop
								// condition keeps sampling while fewer than 10000 ms have passed
								// since start.
								mainCtrl.getCommLink().sendCommand(TvisDevice.buildEnableDataCommand(true));
								double[] temps = new double[channels.length];
								int count = 0;
								while(start > System.currentTimeMillis()-10000){									
									// Each pass requests every selected channel in turn and then
									// sleeps 500 ms, so a ten-second run gives about twenty
									// passes, or fewer when reads time out.
									for(int i = 0;i < channels.length;i++){
										if(channels[i]){
											// With 100 tries of 10 ms, each channel request waits
											// about one second for a reply. Readings are cleared
											// before sending so an earlier reply is not taken for
											// this one.
											int to = 100;
											tvis.clearReadings();
											CommLink commLink = mainCtrl.getCommLink();
											//frame the channel request: payload starts at index 2
											int[] channelCommand = TcmModDevice.buildChannelCommand((i+1));
											int[] frame = MathDspUtils.newFrame(134, channelCommand.length);
											for(int k = 0;k < channelCommand.length;k++){
												frame[k + 2] = channelCommand[k];
											}
											commLink.sendCommand(frame);
											
											while((tvis.getReadings() == null) && (to-- > 0)){
												MathDspUtils.sleepMillis(10);
											}
											// A timed-out channel is logged and gets no sample or
											// sum contribution in this pass.
											if(to <= 0){
												MathDspUtils.printTimestamped("TimeOut for get temperatur data for compensation");
											}
											else{
												// The reading at index i is this channel's
												// temperature, plotted against milliseconds elapsed
												// since start.
												signals[i].addSample(System.currentTimeMillis()-start, tvis.getReadings()[i]);
												// Passes with count 0 and 1 are plotted but left out
												// of the sum, so only readings from the third pass
												// onward enter the mean.
												if(count >= 2){
													temps[i] = temps[i] + tvis.getReadings()[i];
												}
											}
										}
									}
									// count goes up once per pass, whichever channels replied.
									count++;
									pw.refresh();
									MathDspUtils.sleepMillis(500);
								}
								for(int i = 0;i < temps.length;i++){
									if(channels[i]){
										// The offset is the target minus the mean of the summed
										// readings, rounded to 3 digits. Example: target 25, count
										// ends at 6, and passes 2 to 5 read 24.5 each. The sum is
										// 98, 98/4 gives 24.5, and the offset is 0.5. Unselected
										// channels get 0.
										temps[i] = MathDspUtils.roundToDigits(targetTemp - (temps[i]/(count-2)), 3);
									}
									else{
										temps[i] = 0;
									}
								}
								// The offsets array has one entry per slot, indexed like the
								// checkboxes.
								measurementSet.setTempCalData(temps);
								// Data output and the device are switched off in the reverse order
								// of enabling.
								mainCtrl.getCommLink().sendCommand(TvisDevice.buildEnableDataCommand(false));
								mainCtrl.getCommLink().sendCommand(TvisDevice.buildEnableCommand(false));
								((MeasurementPanel)mainWindow.getDeviceView()).getProgressBar().setIndeterminate(false);
								((MeasurementPanel)mainWindow.getDeviceView()).getProgressBar().setString(tempStr);
								JOptionPane.showMessageDialog(mainWindow, "Compensation done.", "Temperature Compensation", JOptionPane.INFORMATION_MESSAGE);
								// This path only ever sets green; yellow comes back only through
								// reset or a failed load.
								statusButtonII_Close3electrode.setBackground(Color.GREEN);
							}
						}.start();
					}else{
						JOptionPane.showMessageDialog(mainWindow, "Please enter a Temperature in Degreece (i.e. 10 or 10.0)", "No Temperature",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};
		// Pressing Enter in the field fires the same action as the start button.
		tempField = new NumericTextField();
		tempField.setPreferredSize(new Dimension(96,26));
		tempField.addActionListener(action);
		MathDspUtils.addToGridBag(panelTempTemp, tempField, 0, 0);
		
		
		//Button for starting the temperatur compensation
		JButton buttonStartTemp = new JButton("start");
		buttonStartTemp.setPreferredSize(new Dimension(192,26));
		buttonStartTemp.addActionListener(action);
    	
		MathDspUtils.addToGridBag(contentPaneTemp, panelSlotsTemp, 0, 0);
    	MathDspUtils.addToGridBag(contentPaneTemp, panelTempTemp, 0, 1);
    	MathDspUtils.addToGridBag(contentPaneTemp, buttonStartTemp, 0, 2);
        	
    	dialogTemp.setContentPane(contentPaneTemp);
    	dialogTemp.pack();
    	dialogTemp.setVisible(true);
    }
	
	/**
	 * Asks the user to choose a file for the temperature correction data<br>
	 * and then tries to load it and store it in the measurement setup.<br>
	 * @return <tt>true</tt> on success, <tt>false</tt> otherwise.
	 */
	private boolean loadTemperatureCalibration(){
		// The chooser is opened in load mode and accepts files or directories. A declined
		// selection returns false, which the caller treats like a failed load.
		DalreroFileChooser chooser = new DalreroFileChooser(this.mainWindow,null, DalreroFileChooser.DialogMode.LOAD);
		
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if(!chooser.confirmSelection()){
			return false;
		}
		File file = chooser.getSelectedFile();
		BufferedReader reader;
		try{
			reader = new BufferedReader(new FileReader(file));
			String input = null;
			try {
				
				// Every line is echoed to standard output. A line starting with TempCalData has
				// the "TempCalData:" prefix removed and the rest split on commas, each part
				// trimmed and parsed. Example: "TempCalData: 0.5, -0.25" gives [0.5, -0.25]. A
				// later matching line overwrites an earlier one.
				while((input = reader.readLine()) != null){
					System.out.println(input);
					if(input.startsWith("TempCalData")){
						input = input.replace("TempCalData:", "");
						String[] tempCalDataS = input.split(",");
						double[] tempCalData = new double[tempCalDataS.length];
						for(int i = 0; i < tempCalData.length; i++){
							System.out.println(tempCalDataS[i].trim());
							tempCalData[i] = Double.parseDouble(tempCalDataS[i].trim());
						}
						setup.setTempCalData(tempCalData);

					}
				}
				// A file with no matching line still returns true and leaves the existing data
				// unchanged.
				reader.close();
			} catch (IOException e){
				e.printStackTrace();
				System.err.println("Could not read from file");
				return false;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			System.err.println("Could not load selected file");
			return false;
		}
		return true;
	}

	/**
	 * Builds one row per channel. With stored data, each row shows that channel's offset in K.
	 * Without data, the panel shows one "0.0 K" row per slot of the device buffer.
	 */
	private JPanel createTemperatureDataPanel(){
		JPanel newPanel = new JPanel(new GridBagLayout());
		if(setup.getTempCalData() != null){
			JLabel[] labels = new JLabel[setup.getTempCalData().length];
			for(int l = 0;l < labels.length;l++){
				labels[l] = new JLabel("Channel " + (l+1) + ": " + Double.toString((setup.getTempCalData()[l])) + " K");
				MathDspUtils.addToGridBag(newPanel, labels[l], 0, l);
			}
		}
		else{
			JLabel[] labels = new JLabel[((TvisDevice)tomo.getHandler()).getBufferSize()];
			for(int l = 0;l < labels.length;l++){
				labels[l] = new JLabel("Channel " + (l+1) + ": 0.0 K");
				MathDspUtils.addToGridBag(newPanel, labels[l], 0, l);
			}
		}
		return newPanel;
	}
}
