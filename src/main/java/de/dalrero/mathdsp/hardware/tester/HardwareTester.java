/*
 * Provides a Swing test window for the connected device. Buttons and toggles are dispatched in
 * actionPerformed to handler windows, power commands and background threads that run frequency
 * tests, time data streaming and temperature measurement. The toggles double as run flags: each
 * worker loop keeps going while its toggle stays selected, then sends a stop command, so
 * deselecting a toggle is how a test ends. The frequency and channel tests first ask the device
 * for its contact board and poll briefly until the answer is parsed. buildGui must run before any
 * event or worker, since it creates the controls they read.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DeviceHardwareInfo;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.CommandPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.TextLinesPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.ChannelSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate2LaneContactBoard1701SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard1704SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneHDContactBoard1803SelectionPanelFx;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Uses send, startIfConnected, disconnect and transceiver from AbstractTester and is itself the
 * listener registered on every control of the main window.
 */
public final class HardwareTester extends AbstractTester{

	private JFrame frame;
	private JToggleButton connectToggle;
	/**
	 * Created only by showAdcTestDialog and replaced each time that dialog opens, so it refers to
	 * the newest dialog's toggle; startTimeDataTest dereferences it and needs that dialog to have
	 * been opened first.
	 */
	private JToggleButton timeDataTestToggle;
	/**
	 * The two frequency toggles exclude each other: selecting one disables the other until it is
	 * deselected again.
	 */
	private JToggleButton frequencySweepToggle;
	private JToggleButton frequencyChannelToggle;
	/**
	 * Selecting it starts a new acquisition thread that receives this tester; deselecting it only
	 * returns from actionPerformed.
	 */
	JToggleButton timeDataStreamingToggle;
	JToggleButton temperatureToggle;
	private JToggleButton powerOnButton;
	private JToggleButton powerOffButton;
	private JButton ddsTestButton;
	private JButton dacTestButton;
	private JButton adcTestButton;
	private JButton channelTestButton;
	private JButton logLutTestButton;
	/**
	 * Built with the transceiver as it is when buildGui runs; its input is enabled on connect and
	 * disabled on disconnect or lost connection.
	 */
	private CommandPanel controlToggler;
	
	/**
	 * Sample frequency in Hz, created by the ADC dialog; the time data thread reads it both for
	 * the sample command and for the time step between samples.
	 */
	JFormattedTextField frequencyField;
	/**
	 * Bit k selects channel k+1, as decoded by bitsToChannels; the time data thread reads it for
	 * the sample command and to build one plot signal per set bit.
	 */
	int channelMask;
	
	/**
	 * The same object as the device passed to the superclass, cast once here; every command
	 * builder, poll and handler window goes through it.
	 */
	OrganoPlateDevice organoPlateDevice;
	/**
	 * Replaced with a new embed panel each time the board specific channel test dialog opens.
	 */
	JFXPanel fxPanel;
	OrganoPlate3LaneContactBoard1704SelectionPanelFx contactBoardPanel = null;
	OrganoPlate2LaneContactBoard1701SelectionPanelFx boardSelectionPanel = null;
	OrganoPlate3LaneHDContactBoard1803SelectionPanelFx functionSelectionPanel = null;
	ChannelSelectionPanel channelSelectionPanel = null;
	
	private boolean initialized = false;

	/**
	 * Builds a device numbered 0 with no hardware info and no connection; main uses this path.
	 */
	public HardwareTester(){
		this( new OrganoPlateDevice(0, (DeviceHardwareInfo) null), null);
	}
	
	/**
	 * A device of any other type than the one cast to here fails with a ClassCastException before
	 * the flag is set.
	 */
	public HardwareTester(Device device, Connection transceiver){
		super(device, transceiver, MathDspUtils.mimetasDataDir );
		organoPlateDevice = (OrganoPlateDevice) device;
		// Both constructors reach this line, since the no-argument one delegates here, so buildGui
		// takes its enabling branch after either.
		this.initialized = true;
	}

	/**
	 * Starts the tester on its own; the connection is chosen in the connection chooser.
	 */
	public static void main(String[] args) {
		// the contact board panels are JavaFX, as in the measurement program
		FxGui.getInstance();
		// buildGui runs here on the main thread, after the JavaFX side has been set up by
		// getInstance.
		new HardwareTester().buildGui();
	}
	
	/**
	 * Dispatches on the event source. The first chain handles connect, the handler windows and the
	 * frequency tests; the streaming and temperature toggles are checked afterwards and return
	 * early; power buttons come last. A given source matches at most one branch.
	 */
	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		
		// user wants to establish or disconnect the serial connection
		if ( actionEvent.getSource() == connectToggle && connectToggle.isSelected() ) {

			// Controls are enabled only when the base class reports a started connection; on false
			// nothing changes here.
			if ( this.startIfConnected() ) {
				this.powerOnButton.setEnabled(true);
				this.powerOffButton.setEnabled(true);
				this.adcTestButton.setEnabled(true);
				this.dacTestButton.setEnabled(true);
				this.ddsTestButton.setEnabled(true);
				this.channelTestButton.setEnabled(true);
				this.frequencySweepToggle.setEnabled(true);
				this.frequencyChannelToggle.setEnabled(true);
				this.logLutTestButton.setEnabled(true);
				this.timeDataStreamingToggle.setEnabled(true);
				this.temperatureToggle.setEnabled(true);
				this.controlToggler.enableInput();
			}
		
		}else if ( actionEvent.getSource() == connectToggle && !connectToggle.isSelected() ) {

			// Only the toggle branch disconnects; onConnectionLost deselects the toggle without
			// firing an action event, so it does not reach this line.
			this.disconnect();
			this.controlToggler.disableInput();
		
		}else if ( actionEvent.getSource() == adcTestButton ) {
			
			showAdcTestDialog();
				
		}else if ( actionEvent.getSource() == ddsTestButton ){
			
			// The DDS button opens the accelerometer handler's window for the current transceiver.
			organoPlateDevice.getAccelerometerHandler().show(transceiver);
			
		}else if ( actionEvent.getSource() == this.dacTestButton ) {

			// The DAC button opens the settings handler's window.
			organoPlateDevice.getSettingsHandler().show(transceiver);
		
		}else if ( actionEvent.getSource() == logLutTestButton ) {
			
			// The LogLut button opens the spectrum handler's window.
			organoPlateDevice.getSpectrumHandler().show(transceiver);
					
		}else if ( actionEvent.getSource() == channelTestButton ) {

			showChannelTestDialog();
		
		}else if ( ( actionEvent.getSource() == frequencySweepToggle && frequencySweepToggle.isSelected() )
				|| (  actionEvent.getSource() == frequencyChannelToggle  && frequencyChannelToggle.isSelected() ) ) {

			if ( actionEvent.getSource() == frequencySweepToggle ) {
				
				// The other toggle stays disabled until this one is deselected, so only one test
				// thread runs its loop at a time.
				this.frequencyChannelToggle.setEnabled(false);
			
			}else {
				
				this.frequencySweepToggle.setEnabled(false);
			
			}
			
			// The thread decides which test to run by checking the toggles when it starts, not by
			// which one fired.
			SpecCheckerThread specCheckerThread = new SpecCheckerThread();
			
			specCheckerThread.start();
		
		}else if ( actionEvent.getSource() == frequencySweepToggle  && !frequencySweepToggle.isSelected()) {

			// Deselecting lets the running sweep loop end on its next check, and frees the other
			// test.
			frequencyChannelToggle.setEnabled(true);
		
		}else if ( ( actionEvent.getSource() == frequencyChannelToggle && !frequencyChannelToggle.isSelected() ) ) {

			frequencySweepToggle.setEnabled(true);
		
		}

		// Handled outside the first chain, so a selected toggle starts one acquisition thread per
		// selection; stopping is left to that thread.
		if ( actionEvent.getSource() == timeDataStreamingToggle ) {
			
			if (timeDataStreamingToggle.isSelected()) {
				new SignalAcquisitionThread(
						this, 
						"TimeDataStreamingTest"
						).start();;
			}
			// Returning here keeps the power checks below from running for this event.
			return;
		}
		
		if ( actionEvent.getSource() == temperatureToggle ) {
			
			if (temperatureToggle.isSelected()) {
				new TemperatureThread(
						this, 
						"TempMeasurement"
						).start();;
			}
			return;
		}
		
		if ( actionEvent.getSource() == powerOnButton) {

			// setPower ignores the call unless the clicked toggle ended up selected.
			setPower(true);

		}else if ( actionEvent.getSource() == powerOffButton) {
			
			setPower(false);
		}
	}

	/**
	 * Creates every control with this as listener and disabled, places a subset in a one-column
	 * grid, shows the frame and then enables the controls when the tester was constructed.
	 */
	public final void buildGui(){
		
		// info label
		JLabel infoLabel = new JLabel("Please inform the software developers if you need a functionality of "
				+ "this old tester in the new one.");

		// create the user controls
		connectToggle = new JToggleButton("connect");
		connectToggle.addActionListener(this);
		
		powerOnButton = new JToggleButton("power On");
		powerOnButton.addActionListener(this);
		powerOnButton.setEnabled(false);
		
		powerOffButton = new JToggleButton("power Off");
		powerOffButton.addActionListener(this);
		powerOffButton.setEnabled(false);
		
		ddsTestButton = new JButton("test DDS");
		ddsTestButton.addActionListener(this);
		ddsTestButton.setEnabled(false);
		
		dacTestButton = new JButton("test DAC");
		dacTestButton.addActionListener(this);
		dacTestButton.setEnabled(false);
		
		adcTestButton = new JButton("test ADC");
		adcTestButton.addActionListener(this);
		adcTestButton.setEnabled(false);
		
		timeDataStreamingToggle = new JToggleButton("TimeData-StreamingMode");
		timeDataStreamingToggle.addActionListener(this);
		timeDataStreamingToggle.setEnabled(false);
		
		temperatureToggle = new JToggleButton("TemperatureMeasurement");
		temperatureToggle.addActionListener(this);
		temperatureToggle.setEnabled(false);
		
		logLutTestButton = new JButton("test LogLut");
		logLutTestButton.addActionListener(this);
		logLutTestButton.setEnabled(false);	
		
		channelTestButton = new JButton("channel test");
		channelTestButton.addActionListener(this);
		channelTestButton.setEnabled(false);

		frequencySweepToggle = new JToggleButton("frequency sweep test");
		frequencySweepToggle.addActionListener(this);
		frequencySweepToggle.setEnabled(false);
		
		frequencyChannelToggle = new JToggleButton("frequency channel test");
		frequencyChannelToggle.addActionListener(this);
		frequencyChannelToggle.setEnabled(false);
		
		// The panel is bound to the transceiver value present now; a later connection through
		// startIfConnected does not replace it here.
		this.controlToggler = new CommandPanel(this.transceiver);
		

		// position the user controls
		JPanel content = new JPanel(new GridBagLayout());
		// One control per row in column 0, rows 0 to 5 from top to bottom.
		MathDspUtils.addToGridBag(content, infoLabel,				0, 0);
		MathDspUtils.addToGridBag(content, connectToggle,			0, 1);
		
		MathDspUtils.addToGridBag(content, frequencySweepToggle,	0, 2);
		MathDspUtils.addToGridBag(content, frequencyChannelToggle,	0, 3);
		MathDspUtils.addToGridBag(content, temperatureToggle,		0, 4);
		MathDspUtils.addToGridBag(content, controlToggler,			0, 5);
		
		frame = new JFrame("MimetasPrototyp1607 - Tester");
		frame.setContentPane(content);
		frame.setVisible(true);
		
		// With the flag set, the tester is ready without pressing connect, so all controls are
		// enabled at once.
		if (initialized) {
			powerOnButton.setEnabled(true);
			powerOffButton.setEnabled(true);
			adcTestButton.setEnabled(true);
			dacTestButton.setEnabled(true);
			ddsTestButton.setEnabled(true);
			channelTestButton.setEnabled(true);
			frequencySweepToggle.setEnabled(true);
			frequencyChannelToggle.setEnabled(true);
			logLutTestButton.setEnabled(true);
			timeDataStreamingToggle.setEnabled(true);
			temperatureToggle.setEnabled(true);
			controlToggler.enableInput();
			// Closing disposes only this frame, so an application that opened the tester keeps
			// running.
			frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE);
		
		}else {
			// Standalone use ends the JVM when the window closes.
			frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE);
		}
		// Packing after setVisible resizes the frame to its controls' preferred sizes.
		frame.pack();
	}

	@Override
	protected final void onConnectionLost() {
		
		// setSelected changes the toggle state without an action event, so the disconnect branch
		// in actionPerformed is not run from here.
		this.connectToggle.setSelected(false);
		this.powerOnButton.setEnabled(false);
		this.powerOffButton.setEnabled(false);
		this.adcTestButton.setEnabled(false);
		this.dacTestButton.setEnabled(false);
		this.logLutTestButton.setEnabled(false);
		this.ddsTestButton.setEnabled(false);
		this.channelTestButton.setEnabled(false);
		this.frequencySweepToggle.setEnabled(false);
		this.frequencyChannelToggle.setEnabled(false);
		this.timeDataStreamingToggle.setEnabled(false);
		this.temperatureToggle.setEnabled(false);
		this.controlToggler.disableInput();
	}

	/**
	 * send the command to ask for contact board and wait until the answer was parsed or the timeout elapsed
	 */
	private void waitForContactBoard() {
		
		// Clearing the flag first keeps an answer from an earlier request from ending the wait at
		// once.
		this.organoPlateDevice.resetInitialized();
		this.send( OrganoPlateDevice.buildInitCommand() );
		// The post-decrement allows up to 10 sleeps of 10 ms, roughly 100 ms; once the device
		// reports initialized the counter is no longer decremented. On timeout it returns
		// silently, and callers check for -1 themselves.
		int timeout = 10;
		while( ! this.organoPlateDevice.isInitialized() && (timeout--) > 0){
			MathDspUtils.sleepMillis(10);
		}
	}

	/**
	 * measure each channel separately, check if an absolute value between 9500 and 10500 is matched 
	 * and show evaluation of all channels
	 */
	private void runFrequencyChannelTest() {
		
		// Writes to the console at each stage; the result window below is the only user-facing
		// output.
		System.out.println("start frequency channel test method");
		
		// bench numbers on contact board
		int[] benchs = new int[12];
		for ( int b=0; b<benchs.length; b++) {
			benchs[b] = b+1;
		}
			
		// request the contact board if it is not known yet
		if ( this.organoPlateDevice.getBoardBankCount()==-1 ) {
			
			this.waitForContactBoard();
	
		}
			
		// Still -1 after the wait means the answer did not arrive in time, so the test ends
		// without any window or command.
		if ( this.organoPlateDevice.getBoardBankCount()==-1 ) {
			System.out.println("Answer for contact board was not parsed at this time!");
			return;
		}
		// test all channels on contact board
		int[] channels = new int[this.organoPlateDevice.getBoardBankCount()];
		// Channels are numbered 1 to the bank count; a count of 4 gives {1, 2, 3, 4}.
		for ( int ch=0; ch<channels.length; ch++) {
			channels[ch] = ch+1;
		}
		
		// create variables for control
		FrequencySpectrum[] channelSpecs = new FrequencySpectrum[channels.length];
		List<Integer> plausiChannels = new ArrayList<Integer>();
		
		// create panel for output
		JFrame resultFrame = new JFrame();
		TextLinesPanel textPanel = new TextLinesPanel();
		textPanel.setEnabled(true);
		JPanel content = new JPanel( new GridBagLayout() );
		MathDspUtils.addToGridBag(content, textPanel,	0, 0, 1, 1, 1.0, 1.0);
		resultFrame.setTitle("frequency channel test - channels with plausible results");
		resultFrame.setContentPane(content);
		resultFrame.setSize(300, 200);
		resultFrame.setVisible(true);
		
		// configure device
		this.organoPlateDevice.initMeasurement( new double[]{1000}, new double[]{1000}, new int[]{1}, new int[]{0}, channels );
		
		this.send( OrganoPlateDevice.buildStatusCommand() );
		
		// send sweep commands
		this.send( OrganoPlateDevice.buildFrequencyRangeCommand(1000., 1000., 1, 0, 1., 0.1) );
		
		System.out.println(
				String.format("fMin: %s, fMax %s, fCount %s, scale %s, prec %s, ampInVolt %s",
						Double.toString(1000.), Double.toString(1000.), Integer.toString(1), Integer.toString(0),Double.toString(1.), Double.toString(0.1))
				);
		
		// start the sweep
		for (int ch=0; ch<channels.length; ch++) {
			// One channel command per channel, in ascending order from 1.
			this.send( OrganoPlateDevice.buildChannelCommand(channels[ch]) );
		}
		this.send( OrganoPlateDevice.buildBurstCommand(0) );
		
		// wait for user or completed test
		while( this.frequencyChannelToggle.isSelected() ) {
			
			// While the device is not active the loop only sleeps 10 ms and rechecks the toggle.
			if ( ! this.organoPlateDevice.isActive())
			{
				MathDspUtils.sleepMillis(10);
				continue;
			}
			
			FrequencySpectrum[] frequSpecs = this.organoPlateDevice.pollSpectra();

			// start new evaluation or wait for more results
			channelSpecs[MathUtil.lastIndexOf(frequSpecs[0].getModule(), channels)] = frequSpecs[0];
			// The stack is complete only when no slot is null; the first empty slot ends the
			// check.
			boolean channelStackComplete = true;
			for (int s=0; s<channelSpecs.length; s++) {
				
				// check if this stack position was measured
				if (channelSpecs[s] == null) {
					channelStackComplete = false;
					break;
				}
			}
			
			if (channelStackComplete) {
				
				// Results of the previous cycle are dropped and the colour reset before a new
				// evaluation.
				plausiChannels.clear();
				textPanel.setTextColor(Color.black);
				
				// check every available frequency
				for (int s=0; s<channelSpecs.length; s++) {
					
					// compute the absolute values of the raw data
					double[] frequencies = channelSpecs[s].getFrequencies();
					if (frequencies.length > 1) {
						System.out.println("Check why the frequency channel test get spectra with more than one frequency!: "+Arrays.toString(frequencies) );
					}
					double[] imags = channelSpecs[s].getImag();
					double[] reals = channelSpecs[s].getReal();
					double[] absMvs = new double[reals.length];
					for (int f=0; f<reals.length; f++) {
						
						// Magnitude from real and imaginary parts: real 6000 and imaginary 8000
						// give 10000, inside 9500..10500, so plausible; real 3000 and imaginary
						// 4000 give 5000, which is not.
						absMvs[f] = Math.sqrt( Math.pow(imags[f], 2.) +  Math.pow(reals[f], 2.) );
						// plausible signal, 9500 <= abs <= 10500
						if ( 9500. <= absMvs[f] && absMvs[f] <= 10500. ) {
							// A channel is added once per plausible frequency; with a single
							// frequency per spectrum that is at most once per channel.
							plausiChannels.add(channelSpecs[s].getModule());
						}
					}
					
					// Emptying the slot makes the next cycle wait for a full new set of spectra.
					channelSpecs[s] = null;
				}
				
				// show results of this test cycle
				if ( plausiChannels.size() > 0 ) {
					
					int[] showChannels = new int[plausiChannels.size()];
					for (int i=0; i<showChannels.length; i++) {
						showChannels[i] = plausiChannels.get(i);
						
					}
					// Exactly one plausible channel is shown as is; with more, the lines are
					// replaced below by the list plus a warning in red.
					textPanel.setLines( showChannels );
					if (plausiChannels.size() > 1) {
						
						System.out.println("Please check why "+plausiChannels.size()+" channels are plausible!");
						textPanel.setLines(new String[] {
								Arrays.toString(showChannels),
								"Please check why "+plausiChannels.size()+" channels are plausible!"
						});
						textPanel.setTextColor(Color.red);
					}
					textPanel.repaint();
				
				}else {
					
					// With no plausible channel the panel shows only this message.
					System.out.println( "No channels are plausible!" );
					textPanel.setLines( new String[] {"No channels are plausible!"} );
					textPanel.repaint();
				}
			}
		}
		
		// stop signal generation
		this.send( OrganoPlateDevice.buildStopCommand() );
		
		// close the test windows
		resultFrame.dispose();
	}

	/**
	 * plot the spectra of a sweep on channel 96 and save every received spectrum
	 */
	private void runFrequencySweepTest() {
		// bench numbers on contact board
		int[] benchs = new int[12];
		for ( int b=0; b<benchs.length; b++) {
			benchs[b] = b+1;
		}
			
		// request the contact board if it is not known yet
		if ( this.organoPlateDevice.getTypeContactBoard()==-1 ) {
			
			this.waitForContactBoard();
	
		}
		
		// warn about board types without own test configuration
		int typeContactBoard = this.organoPlateDevice.getTypeContactBoard();
		// Types 1, 2, 5, 99 and 100 are the known ones; any other type only prints a note and the
		// sweep continues.
		if (typeContactBoard != 1
				&& typeContactBoard != 2
				&& typeContactBoard != 99
				&& typeContactBoard != 100
				&& typeContactBoard != 5) {
			System.out.println("channels for the board should be implemented!");
		}
		// The sweep always runs on channel 96, whatever the board type.
		int[] channels = new int[] {96};
		
		// create plotter to check frequency and absolute values
		PlotWindow specPlotterAbs = new PlotWindow();
		specPlotterAbs.showWindow();
		specPlotterAbs.setTitle("absolute values");
		List<Signal> specsAbs = new ArrayList<Signal>();
		
		// create plotter to check the standard deviation
		PlotWindow specPlotterDev = new PlotWindow();
		specPlotterDev.showWindow();
		specPlotterDev.setTitle("standard deviation");
		List<Signal> specsDev = new ArrayList<Signal>();
		
		// configure device
		this.organoPlateDevice.initMeasurement( new double[]{100.}, new double[]{1000000.}, new int[]{101}, new int[]{1}, channels );
		
		this.send( OrganoPlateDevice.buildStatusCommand() );
		
		// send sweep commands
		this.send( OrganoPlateDevice.buildFrequencyRangeCommand(100., 1000000., 101, 1, 1., 0.1) );
		
		for (int ch=0; ch<channels.length; ch++) {
			
			// Channel 0 is sent before the test channel is selected.
			this.send( OrganoPlateDevice.buildChannelCommand(0) );
			this.send( OrganoPlateDevice.buildChannelCommand(channels[ch]) );
			
			// configure device
			this.send( OrganoPlateDevice.buildBurstCommand(10) );
			
			// Counts polls from 1 and appears in spectrum names; it advances once per poll, not
			// per spectrum.
			int counterSpecs = 1;
			// A new folder per channel run, named by the current time in milliseconds below the
			// desktop folder.
			String specSaveLocation = MathDspUtils.desktopDir + "MimetasSweepTest\\" + System.currentTimeMillis() + "\\";
			(new File( specSaveLocation )).mkdirs();
			// every spectrum received in this run, for the standard deviation
			List<FrequencySpectrum> received = new ArrayList<FrequencySpectrum>();
			
			// Runs until the sweep toggle is deselected; while the device is not active it only
			// sleeps 10 ms.
			while( this.frequencySweepToggle.isSelected() ) {
				
				if ( ! this.organoPlateDevice.isActive())
				{
					MathDspUtils.sleepMillis(10);
					continue;
				}
				System.out.println("spectrum "+counterSpecs+" is available and will be plotted");
				
				FrequencySpectrum[] frequSpecs = this.organoPlateDevice.pollSpectra();

				for (int i=0; i<frequSpecs.length; i++) {
					
					// Name is channel and poll count: module 96 on poll 3 gives ch96_3, saved
					// below as ch96_3.spec.
					frequSpecs[i].setName("ch"+frequSpecs[i].getModule()+"_"+counterSpecs);
					
					// update absolute
					Signal signalAbs = new Signal("channel "+frequSpecs[i].getModule());
					specPlotterAbs.updateSignal(0, signalAbs );
					specsAbs.add( signalAbs );
					double[] freqs = frequSpecs[i].getFrequencies();
					double[] absA = frequSpecs[i].getAbsoluteValues();
					// The last list element is the signal created just above, which gets the
					// frequencies and magnitudes.
					specsAbs.get(specsAbs.size()-1).setColumns(freqs, absA);
					specPlotterAbs.repaint();
					
					// update standard deviation plot
					Signal signalDev = new Signal("channel "+frequSpecs[i].getModule());
					specPlotterDev.updateSignal(0, signalDev );
					specsDev.add( signalDev );
					// The statistics describe all spectra received so far.
					received.add( frequSpecs[i] );
					SpectrumStatistics freqStatis = new SpectrumStatistics( received.toArray(new FrequencySpectrum[0]) );
					double[] stDevA = freqStatis.getAbsSD();
					specsDev.get(specsDev.size()-1).setColumns(freqs, stDevA);
					specPlotterDev.repaint();
					
					// save spectrum
					frequSpecs[i].save( specSaveLocation + frequSpecs[i].getName()+".spec", true, null );
				}
				
				counterSpecs++;
			}
			
			// stop signal generation
			this.send( OrganoPlateDevice.buildStopCommand() );
		}
	}
	
	/**
	 * thread that runs the selected frequency test
	 */
	final class SpecCheckerThread extends Thread{

		/**
		 * Holds the enclosing tester for reading the toggles.
		 */
		private HardwareTester outer;

		public SpecCheckerThread() {
			super("FrequSpecCheckerThread");
			outer = HardwareTester.this;
		}
		
		/**
		 * Checks the sweep toggle first, then the channel toggle; since selecting one disables the
		 * other, normally only one test runs, and a test returns only after its toggle is
		 * deselected.
		 */
		@Override
		public final void run(){
			
			if ( outer.frequencySweepToggle.isSelected() ){

				runFrequencySweepTest();
			
			}
			
			if ( outer.frequencyChannelToggle.isSelected() ) {

				runFrequencyChannelTest();
			}
		}
	}
	
	/**
	 * show the adc dialog
	 */
	private void showAdcTestDialog() {

		// create dialog controls for obtaining adc parameters
		JFrame testDialog = new JFrame();
		// Opens a separate window each time the ADC button is pressed; nothing here closes earlier
		// ones.
		testDialog.setTitle("test ADC");
		
		final JButton adcPowerDownButton = new JButton("power down");
		// The power down and power up listeners receive this tester.
		adcPowerDownButton.addActionListener( new AdcPowerDownListener(this) );
		
		final JButton adcPowerUpButton = new JButton("power up");
		adcPowerUpButton.addActionListener( new AdcPowerUpListener(this) );
		
		final JLabel channelsLabel = new JLabel("choose the channels: ");
		// 24 checkboxes labelled 1 to 24, passed with the count 24 to the start listener.
		List<Checkbox> channelCheckboxes = new ArrayList<Checkbox>();
		for (int i=0; i<24; i++) {
			channelCheckboxes.add( new Checkbox( Integer.toString(i+1) ) );
		}
		
		// Two decimal places; the field starts at 1000 Hz.
		final DecimalFormat decimalFormat = new DecimalFormat( "####0.00" );
		frequencyField = new JFormattedTextField(decimalFormat);
		frequencyField.setValue(1000.0);
		frequencyField.setColumns(10);
		final JLabel frequencyLabel = new JLabel("frequency in Hz: ");
		// Reassigning the field means the time data thread follows the toggle of the most recently
		// opened dialog.
		timeDataTestToggle = new JToggleButton("start time data test");
		timeDataTestToggle.addActionListener( new TimeDataStartListener( this, 24, channelCheckboxes ) );
		
		// layout dialog controls
		JPanel dialogContent = new JPanel(new GridBagLayout());
		int gridBagRow = 0; 
		// Row 0 holds the two power buttons, each four columns wide in an eight-column grid.
		MathDspUtils.addToGridBag(dialogContent, adcPowerDownButton,	0, gridBagRow,		4, 1, 1.0, 1.0);	
		MathDspUtils.addToGridBag(dialogContent, adcPowerUpButton,		4, gridBagRow,		4, 1, 1.0, 1.0);	
		gridBagRow ++;
		
		MathDspUtils.addToGridBag(dialogContent, channelsLabel,			0, gridBagRow,		4, 1, 1.0, 1.0);
		gridBagRow ++;

		// Eight checkboxes per row in column i%8: 0..7 in row 2, 8..15 in row 3, 16..23 in row 4;
		// checkbox index 13 lands in row 3, column 5.
		for (int i=0; i<24; i++) {
			
			if (i%8 == 0 && i>0) {
				
				gridBagRow ++;
			}
			
			MathDspUtils.addToGridBag(dialogContent, channelCheckboxes.get(i), i%8,	gridBagRow,	1, 1, 1.0, 1.0);
		}
		gridBagRow ++;

		// Row 5 holds the frequency label and field; row 6 the start toggle across all eight
		// columns.
		MathDspUtils.addToGridBag(dialogContent, frequencyLabel,		0, gridBagRow,		4, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(dialogContent, frequencyField,		4, gridBagRow,		4, 1, 1.0, 1.0);
		gridBagRow ++;
		
		MathDspUtils.addToGridBag(dialogContent, timeDataTestToggle,	0, gridBagRow,		8, 1, 1.0, 1.0);
	
		// show the dialog
		testDialog.setContentPane(dialogContent);
		testDialog.setSize(325, 200);
		testDialog.setVisible(true);
	}
	
	/**
	 * creates and shows the channel test dialog with a specific command build for every board type
	 */
	private void showChannelTestDialog() {
		
		// Unlike the frequency tests, this asks for the board every time the dialog is requested.
		waitForContactBoard();
		int boardType = this.organoPlateDevice.getTypeContactBoard();
		// -1 after the wait means no parsed answer, so no dialog opens.
		if ( boardType==-1 ) {
			
			System.out.println("Answer for contact board was not parsed at this time!");
			return;
		}
		// Any type other than 1, 2, 5, 99 or 100, including 0 for no board, goes straight to the
		// plain hardware dialog.
		if ( 
				boardType != 1
				&& boardType != 2
				&& boardType != 99
				&& boardType != 100
				&& boardType != 5
				) {
			
			if (boardType == 0) {
				System.out.println("No contact board ... show GUI for hardware channel test");
			}else {
				System.out.println("Unknown contact board: "+boardType);
			}
			showChannelTestDialog(boardType);
			return;
		}
		Object[] options;
		// Option 0 names the board-specific panel, option 1 the plain hardware dialog; types 2 and
		// 99 fall to the last label.
		if ( boardType == 1) {
			options = new Object[] {"OrganoPlate2LaneContactBoard1701SelectionPanel", "like hardware" };
			
		}else if ( boardType == 5) {
			options = new Object[] {"OrganoPlate3LaneHDContactBoard1803SelectionPanel", "like hardware" };
			
		}else if ( boardType == 100) {
			options = new Object[] {"TestadapterSelectionPanel", "like hardware" };
			
		}else {
			options = new Object[] {"OrganoPlate3LaneContactBoard1704SelectionPanel", "like hardware" };
		}
		
		// get the channel test type
		int channelTestType = JOptionPane.showOptionDialog(
				null, 
				"Please choose the channel test type.",
				"channel test type", 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.INFORMATION_MESSAGE,
				null, 
				options, options[0]
				);
		
		if ( channelTestType == JOptionPane.YES_OPTION ) {

			// create dialog controls for obtaining channel values
			JFrame channelTestDialog = new JFrame();
			
			// Every selection panel is built, whatever the board type, and all are passed with the
			// type to the button listener.
			OrganoPlate3LaneContactBoard1704SelectionPanelFx contactBoardPanel = new OrganoPlate3LaneContactBoard1704SelectionPanelFx();
			contactBoardPanel.setControlsEnabled(true);
			OrganoPlate3LaneHDContactBoard1803SelectionPanelFx functionSelectionPanel = new OrganoPlate3LaneHDContactBoard1803SelectionPanelFx( OrganoPlateDevice.hdBackgroundIcon );
			contactBoardPanel.setControlsEnabled(true);
			OrganoPlate2LaneContactBoard1701SelectionPanelFx boardSelectionPanel = new OrganoPlate2LaneContactBoard1701SelectionPanelFx( OrganoPlateDevice.twoLaneBackgroundIcon );
			boardSelectionPanel.setControlsEnabled(true);
			ChannelSelectionPanel channelSelectionPanel = new ChannelSelectionPanel( 132, true, 11, true );
			channelSelectionPanel.setChannelsEnabled(true);
			JButton testCommandButton = new JButton("send command");
			testCommandButton.setToolTipText("Push to send the command");
			// The button itself and its current background are handed to the listener with the
			// panels.
			testCommandButton.addActionListener(new ColorButtonListener(this, boardType, boardSelectionPanel,
					functionSelectionPanel, channelSelectionPanel, contactBoardPanel, testCommandButton, testCommandButton.getBackground()));
			
			// layout dialog controls
			JPanel dialogContent = new JPanel(new GridBagLayout());
			int gridBagRow = 0;
			
			JPanel fxWrapperPanel = new JPanel();
			// A new embed panel each time; the scene is built later by the runnable, which
			// receives this tester, the wrapper and the board type.
			this.fxPanel = new JFXPanel();
			FxGui.attachEmbed(this.fxPanel);
			// Keeps the JavaFX runtime running after its last window closes, so the dialog can be
			// opened again.
			Platform.setImplicitExit(false);
			// Runs on the event thread after this method returns, by which time the wrapper is
			// already in the dialog.
			SwingUtilities.invokeLater( new PanelSceneRunnable(this, fxWrapperPanel, boardType) );
			dialogContent.add(fxWrapperPanel);
			gridBagRow ++;
			MathDspUtils.addToGridBag(dialogContent, testCommandButton,	0, gridBagRow, 1, 1, 1.0, 0.0);
	
			// show the dialog
			String dialogTitle = this.organoPlateDevice.getTypeName(boardType);
			channelTestDialog.setTitle(dialogTitle);
			channelTestDialog.setContentPane(dialogContent);
			channelTestDialog.setSize(630, 500);
			channelTestDialog.setVisible(true);
			
			
		}else if ( channelTestType == JOptionPane.NO_OPTION ) {

			// The second option opens the plain dialog with the same board type.
			showChannelTestDialog(boardType);
		}
	}

	/**
	 * create and show the channel test dialog
	 * 
	 * @param boardType target contact board type for test
	 */
	private void showChannelTestDialog(int boardType) {
		
		// create dialog controls for obtaining channel values
		JFrame channelTestDialog = new JFrame();
		final JLabel benchesLabel = new JLabel("choose the bench: ");
		benchesLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Bench numbers 1 to 12.
		Integer[] benchs = new Integer[12];
		for (int b=0; b<benchs.length; b++) {
			
			benchs[b] = b+1;
		}
		final JComboBox<Integer> benchesBox = new JComboBox<Integer>(benchs);
		((JLabel) benchesBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		
		final JLabel portsLabel = new JLabel("choose the port: ");
		portsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// The selected port text is sent as shown: C, W or C & W.
		String[] ports = {"C", "W", "C & W"};
		final JComboBox<String> portsBox = new JComboBox<String>(ports);
		((JLabel) portsBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		
		final JLabel channelsLabel = new JLabel("choose the channel: ");
		channelsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		Integer[] channels;
		// Channel count per board type: 1 gives 96, 5 gives 64, 100 gives 132, any other type 80.
		if (boardType == 1) {
			channels = new Integer[96];
		}else if (boardType == 5) {
			channels = new Integer[64];
		}else if ( boardType == 100) {
			channels = new Integer[132];
		}else {
			channels = new Integer[80];
		}
		for (int c=0; c<channels.length; c++) {
			
			channels[c] = c+1;
		}
		final JComboBox<Integer> channelsBox = new JComboBox<Integer>(channels);
		((JLabel) channelsBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		
		JButton testCommandButton = new JButton("send command");
		testCommandButton.setToolTipText("Push to send the command");
		testCommandButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Sends the current selections on each press, for example bench 3, channel 17 and
				// port W; the casts unbox the Integer items.
				send( OrganoPlateDevice.buildBenchCommand(
						(int) benchesBox.getSelectedItem(),
						(int) channelsBox.getSelectedItem(),
						portsBox.getSelectedItem().toString())
					);
			}
		});
		
		// layout dialog controls
		JPanel dialogContent = new JPanel(new GridBagLayout());
		int gridBagRow = 0;
		// Labels in column 0, boxes in column 1 for rows 0 to 2; the button spans both columns in
		// row 3.
		MathDspUtils.addToGridBag(dialogContent, benchesLabel,	0, gridBagRow,	1, 1, 1.0, 1.0);	
		MathDspUtils.addToGridBag(dialogContent, benchesBox,	1, gridBagRow,	1, 1, 1.0, 1.0);	
		gridBagRow ++;

		MathDspUtils.addToGridBag(dialogContent, portsLabel,	0, gridBagRow,	1, 1, 1.0, 1.0);	
		MathDspUtils.addToGridBag(dialogContent, portsBox,		1, gridBagRow,	1, 1, 1.0, 1.0);	
		gridBagRow ++;

		MathDspUtils.addToGridBag(dialogContent, channelsLabel,	0, gridBagRow,	1, 1, 1.0, 1.0);	
		MathDspUtils.addToGridBag(dialogContent, channelsBox,	1, gridBagRow,	1, 1, 1.0, 1.0);	
		gridBagRow ++;

		MathDspUtils.addToGridBag(dialogContent, testCommandButton,	0, gridBagRow, 2, 1, 1.0, 1.0);
	
		// show the dialog
		channelTestDialog.setContentPane(dialogContent);
		channelTestDialog.setTitle("hardware channel test");
		channelTestDialog.setSize(300, 125);
		channelTestDialog.setVisible(true);
	}
	
	/**
	 * starts a thread that streams and plots the time data of the selected channels
	 */
	final void startTimeDataTest() {
	
		// Does nothing unless the toggle is selected; ending a run is left to the loop below,
		// which checks the same toggle.
		if (! this.timeDataTestToggle.isSelected()) {
			return;
		}
		
		Thread timeDataTestThread = new Thread("TimeDataTestThread") {
		
			@Override
			public final void run(){
	
				// Stale samples from an earlier run are cleared before the new sample command.
				if (organoPlateDevice.hasData()) {
					organoPlateDevice.clearData();
				}
				
				// build and send serial command
				send(
						OrganoPlateDevice.buildSampleCommand(
								true,
								((Number) frequencyField.getValue()).floatValue(), 
								channelMask)
					);
				
				PlotWindow pw = new PlotWindow();
				pw.showWindow();

				// Mask 0b1011 gives 3 channels, and bitsToChannels gives [1, 2, 4], so the signals
				// are named channel 1, channel 2, channel 4.
				int countChannels = Integer.bitCount(channelMask);
				List<Integer> selectedChannels = bitsToChannels(channelMask);
				List<Signal> signals = new ArrayList<Signal>();
				for (int i=0; i<countChannels; ++i) {
					Signal s = new Signal("channel "+Integer.toString(selectedChannels.get(i)));
					// Each signal keeps a buffer of 1000 samples.
					s.setBufferSize(1000);
					signals.add(s);
					pw.updateSignal(0, s);
				}
				
				double timeSec = 0.0;
				// One period of the sample frequency: 1000 Hz gives 0.001 s per poll.
				double timeIncrement = 1.0 / ((Number) frequencyField.getValue()).floatValue();
				
				while( timeDataTestToggle.isSelected() ) {
					
					if ( ! organoPlateDevice.hasData())
					{
						MathDspUtils.sleepMillis(10);
						continue;
					}
					
					// Value i goes to the signal of the i-th selected channel, so this relies on
					// the device delivering no more values than selected channels, in ascending
					// channel order.
					double[] newData = organoPlateDevice.pollData();
					for (int i=0; i<newData.length; i++) {
						signals.get(i).addSample(timeSec, newData[i]);
					}
					
					// Time advances by one period per poll, shared by all channels.
					timeSec += timeIncrement;
					
					pw.repaint();
				}
				
				// stop signal generation
				// build and send serial command
				send(
						OrganoPlateDevice.buildSampleCommand(
								false,
								0, 
								0)
					);
				
				
			}
		};
		
		timeDataTestThread.start();
	}

	private void setPower(boolean on){
		// Acts only when the clicked toggle is selected; a second click deselects it and is
		// ignored here.
		if ( on && ! this.powerOnButton.isSelected() ) {
			return;
		}
		if ( ! on && ! this.powerOffButton.isSelected() ) {
			return;
		}
		
		Thread powerThread = new Thread("PowerOn/off") {
			@Override
			public final void run(){

				// build and send serial command
				send( HardwareTester.this.organoPlateDevice.buildPowerOffCommand( ! on ) );
				System.out.println("Power on/off system");
			}
		};
		
		powerThread.start();
	}

	/**
	 * Walks the mask from its lowest bit; bit k becomes channel k+1. Mask 10 (binary 1010) gives
	 * [2, 4], mask 0 an empty list.
	 */
	private static List<Integer> bitsToChannels(int mask) {
		
		List<Integer> list = new ArrayList<Integer>();
		int chCounter = 1;
		while(mask != 0) {
			
			if ( (mask & 1) == 1) {
				list.add(chCounter);
			}
			chCounter++;
			
			// The unsigned shift fills with zeros, so a negative mask also ends after 32 steps,
			// with bit 31 as channel 32.
			mask >>>= 1;
		}
		return list;
	}
	
	@Override
	protected final Signal createSignal(
			double fdds,
			double fadc,
			double amp,
			int sampleCount,
			int channel,
			int range,
			double pointDelay,
			boolean showCurrent,
			double ampUnit,
			boolean showImpedance) {
		return null;
	}
}
