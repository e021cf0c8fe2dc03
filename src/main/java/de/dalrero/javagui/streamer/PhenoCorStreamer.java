/*
 * Runs one measurement on the connected device in its own thread, either an Ephys recording or an
 * EIS frequency sweep, chosen by the type of setup given to the constructor. run() sends a fixed
 * chain of configuration commands (measurement mode, the EIS enable, multiplexing properties,
 * parameter stack, channels, stimulator setup). The first failure records an error code and the
 * failed command, requests a stop and skips the rest. It then starts the burst, waits for the
 * device to report it started, and loops until the toggle button is cleared, the device stops or a
 * stop is requested. EIS spectra collected in that loop go to specCache, which getSpectra drains
 * under specSemaphore; finishMeasurement then stops the device, loads the newest HDF5 file for
 * Ephys, and sets the final state.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EpiXMeaDevice;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.PhenoCorDevice;
import de.dalrero.mathdsp.hardware.battery.StimulatorCommands;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix_Stimulator;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.plotter.fx.DeviceTabPane;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class PhenoCorStreamer extends MeasurementThread {
  /**
   * The constructor's Device cast to MeaDevice; every command builder and state query in this
   * class goes through it.
   */
  private MeaDevice meaDevice;
  /**
   * Exactly one of ephysSetup and eisSetup is non-null, set by the constructor; nearly every
   * branch in this class tests which one it is.
   */
  private MeasurementSetup_Epix ephysSetup;
  private MeasurementSetup_FrequencySweep eisSetup;
  private JFXPanel liveViewPanel = null;
  /**
   * Created only for EIS setups and stays null for Ephys. Each entry is one batch of spectra
   * polled together, removed oldest first by getSpectra.
   */
  private Vector<FrequencySpectrum[]> specCache;
  private Semaphore specSemaphore;
  /**
   * Set true only after an Ephys burst has started; checkStimulationReady sends the burst-off
   * command only while it is true.
   */
  private boolean stimulationPending = false;
  /**
   * Timeout passed to every sendCommandWithRetry call in this class.
   */
  private int responseTimeout = 2500;
  
  /**
   * Any setup that is not a MeasurementSetup_Epix is cast to MeasurementSetup_FrequencySweep, so
   * another setup type throws ClassCastException here.
   */
  public PhenoCorStreamer(MainController ctrl, Device dev, BaseSetup setup) {
    super("StreamerPhenoCor");
    
    // The thread name gets a suffix for the mode, giving "StreamerPhenoCor_Ephys" or
    // "StreamerPhenoCor_Eis".
    String streamerName = getName();
    if (setup instanceof MeasurementSetup_Epix) {
      streamerName += "_Ephys";
      ephysSetup = (MeasurementSetup_Epix)setup;
    } else {
      streamerName += "_Eis";
      eisSetup = (MeasurementSetup_FrequencySweep)setup;
      specCache = new Vector<>();
      specSemaphore = new Semaphore(1);
    }
    setName(streamerName);
    
    controller = ctrl;
    meaDevice = (MeaDevice)dev;
  }
  
  @Override
  public final void run() {
	// Becomes true only when every configuration step below has succeeded; otherwise run ends
	// through finishMeasurement.
	boolean configSuccess = false;
    ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setString("measurement configuration...");
    
    // Only EIS runs have a cache. Spectra left from an earlier run are dropped so getSpectra
    // cannot return them, and spectra still pending in the device are cleared as well.
    if (specCache != null) {
      if (!specCache.isEmpty()) {
        MathDspUtils.printTimestamped("Attention: specs in cache get cleared");
        specCache.clear();
      }
      if (meaDevice.getPendingSpectraCount() != 0)
        meaDevice.clearBuffers();
    }
    
    // State -2 marks a device that is not connected; run returns before sending any command and
    // without calling finishMeasurement.
    if (!meaDevice.isConnected()) {
      state = -2;
      MathDspUtils.printTimestamped("STATUS_DEVICEBLOCKED");
      JOptionPane.showMessageDialog(controller.getMainWindow(), "STATUS_DEVICEBLOCKED", "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    reset();
    
    //single measuring mode
    int[] singleMeasuringMode = null;
    // Mode 2 is used for EIS; Ephys uses 0 when no channel is selected and 1 otherwise.
    if (eisSetup != null) {
      singleMeasuringMode = MeaDevice.createMeasurementModeCommand(2);
    } else if (ephysSetup != null) {
      if (ephysSetup.getChannels().isEmpty())
        singleMeasuringMode = MeaDevice.createMeasurementModeCommand(0);
      else
        singleMeasuringMode = MeaDevice.createMeasurementModeCommand(1);
      // Cleared so that a start that fails later makes finishMeasurement skip the burst-off
      // command.
      stimulationPending = false;
    }
    boolean singleMeasuringModeSuccess = true;
    
    // Each failed step below follows the same pattern: set an error code, record the command that
    // failed, and request a stop, which sets state to -1.
    if (!controller.getCommLink().sendCommandWithRetry(singleMeasuringMode, responseTimeout)) {
      singleMeasuringModeSuccess = false;
      setErrorCode(39);
      setCommand(singleMeasuringMode);
      requestStop();
    }
    /*
     * Test if an error occurred (measurement is stopped)
     */
    if (!singleMeasuringModeSuccess) {
      MathDspUtils.printTimestamped("Error initializing new measurement");
    } else {  
    	//reset setup memory for EIS setups
    	if( ( eisSetup != null ) && ( !controller.getCommLink().sendCommandWithRetry(MeaDevice.createEnableCommand(), responseTimeout) ) ){
    	    MathDspUtils.printTimestamped("Error resetting Setup");
    	    setErrorCode(24);
    	    setCommand(MeaDevice.createEnableCommand());
    	    requestStop();
    	}
    	else{
          boolean multiplexingPropertiesSuccess = true;
          //send multiplexing properties
          if( meaDevice instanceof PhenoCorDevice ){
            int[] toSend = null;
            
            if( ephysSetup != null ){
              toSend = ephysSetup.getProperties();
            }
            else{
              toSend = eisSetup.getProperties();
            }
          
            for(int l=0;l< toSend.length; l++ ){
              if( !controller.getCommLink().sendCommandWithRetry(MeaDevice.createFunctionCommand(l+1, toSend[l]), responseTimeout) ){
                multiplexingPropertiesSuccess = false;
                setErrorCode(50);
                setCommand(MeaDevice.createFunctionCommand(l+1, toSend[l]));
                requestStop();
                
                break;
              }
            }
          }
          /*
           * Test if an error occurred (measurement is stopped)
           */
          if (!multiplexingPropertiesSuccess) {
            MathDspUtils.printTimestamped("Error sending Multiplexing Properties");
          }else{
        	  //send parameter stack
        	  boolean parameterStackSuccess = sendParameterStack();
        	  if (!parameterStackSuccess) {
        		  MathDspUtils.printTimestamped("Error sending Parameter Stack");
        	  } else { 
		           //send channel settings
		      boolean channelSettingsSuccess = sendChannelSettings();
	          /*
	           * Test if an error occurred (measurement is stopped)
	           */
	          if (!channelSettingsSuccess) {
	        	  MathDspUtils.printTimestamped("Error sending Channel Settings");
	          } else { 
	        	  //send stimulator configuration
	        	  boolean stimulationSuccess = true;
	        	  // Stimulator configuration is sent only for Ephys setups that have stimulator
	        	  // setups; in all other cases stimulationSuccess stays true.
	        	  if (ephysSetup != null && ephysSetup.hasSetups()) {
	        		  stimulationSuccess = sendStimulationConfiguration();
	        	  }
	        	  
  		           /*
  		            * Test if an error occurred (measurement is stopped)
  		            */
  		          if (!stimulationSuccess) {
  		        	  MathDspUtils.printTimestamped("Error send stimulation configuration");
  		          } else {
        			  configSuccess = true; 
  		          }
	          } //end send channel settings
        	  }//end send parameter stack
          }//end send multiplexing properties
    	}//end if for reset setup memory EIS setups
    }//end single measuring mode 
    
    // Every failed configuration step ends here, after its error code is set.
    if( !configSuccess ){
      //In case of an error the measurement can't work anyway. So we write an error message and we leave the run method.
      MathDspUtils.printTimestamped( "Error for configuration of the measurement." );
      finishMeasurement();
      return;
    }
    
    
    boolean enableHdf5Data = true;
    //enable Hdf5 data
    if (!controller.getCommLink().sendCommandWithRetry(MeaDevice.createResetCommand(), responseTimeout)) {
      enableHdf5Data = false;
      setErrorCode(51);
      setCommand(MeaDevice.createResetCommand());
      requestStop();
    }
    /*
     * Test if an error occurred (measurement is stopped)
     */
    if (!enableHdf5Data) {
      MathDspUtils.printTimestamped("Error enable HDF5 data");
    } else {
    	boolean measurementSuccess = false;
    	if( ephysSetup != null ){
		      //send stimulator start if a channel is selected
		      meaDevice.setSetup(ephysSetup);
		      // sendStimulatorStart sends a disable command to each stimulator. It is sent both
		      // before configure and after prepareMeasurement, and both return values are ignored.
		      if (!ephysSetup.getChannels().isEmpty())
		        sendStimulatorStart();
		      
		      // For Ephys the burst count is the duration given to the burst command.
		      int measureDuration = ephysSetup.getBurstCount();
		      meaDevice.configure(ephysSetup);
		      // prepareMeasurement and the isStarted polls below go to the device held by
		      // MeasurementControl, not directly to meaDevice.
		      MeasurementControl.getInstance().getDevice().prepareMeasurement();
		      if ( ephysSetup.getChannels().isEmpty() == false )
		        sendStimulatorStart();
		      
		      int[] burstCommand;
		      // The same isEnabled2 flag also decides below whether the live view is opened. When
		      // it is set, the cycle count goes into a downsampled burst command.
		      if (!ephysSetup.isEnabled2()) {
		        burstCommand = MeaDevice.createBurstCommand(true, measureDuration);
		      } else {
		        burstCommand = MeaDevice.createDownsampledBurstCommand(true, measureDuration, ephysSetup.getCycleCount());
		      }
		      // The result of the send is ignored; whether the start worked is judged only by
		      // polling isStarted below.
		      controller.getCommLink().sendCommandWithRetry(burstCommand, responseTimeout);
		      
		      // Up to 500 polls of 10 ms each, so the wait for the device to start is capped at
		      // about 5 s.
		      int delayPoints = 500;
		      while (!MeasurementControl.getInstance().getDevice().isStarted() && delayPoints-- > 0)
		        MathDspUtils.sleepMillis(10);
		      if (!MeasurementControl.getInstance().getDevice().isStarted()) {
		        setErrorCode(9);
		        setCommand(burstCommand);
		        requestStop();
		      } else {
		        // From here on, finishMeasurement must switch the stimulus off through
		        // checkStimulationReady.
		        stimulationPending = true;
		      }
		      measurementSuccess = MeasurementControl.getInstance().getDevice().isStarted();
    	}//end Ephys data
    	else{
    		  // configure EIS and start the burst
		      meaDevice.setSetup(eisSetup);
		      // The EIS start frequency is used as the burst count. For example, 0 selects
		      // BurstMode.INFINITE, and 20 selects COUNTER with a count of 20.
		      int measureDuration = eisSetup.getStartFrequency();
		      meaDevice.configure(eisSetup);

		      // Option commands 1 to 4 are sent without retry, and their results are not checked.
		      controller.getCommLink().sendCommand(MeaDevice.createOptionCommand(1));
		      controller.getCommLink().sendCommand(MeaDevice.createOptionCommand(2));
		      controller.getCommLink().sendCommand(MeaDevice.createOptionCommand(3));
		      controller.getCommLink().sendCommand(MeaDevice.createOptionCommand(4));
		      meaDevice.configureBurst(eisSetup, measureDuration);
		      MeasurementControl.getInstance().getDevice().prepareMeasurement();
		      MeaDevice.BurstMode burstMode;
		      if (measureDuration > 0) {
		        burstMode = MeaDevice.BurstMode.COUNTER;
		      } else {
		        burstMode = MeaDevice.BurstMode.INFINITE;
		      }
		      // As in the Ephys branch, the send result is ignored and the start is checked by
		      // polling below.
		      controller.getCommLink().sendCommandWithRetry(MeaDevice.createBurstCommand(burstMode, measureDuration), responseTimeout);
		      
		      int delayPoints = 500;
		      while (!MeasurementControl.getInstance().getDevice().isStarted() && delayPoints-- > 0)
		        MathDspUtils.sleepMillis(10);
		      if (!MeasurementControl.getInstance().getDevice().isStarted()) {
		        setErrorCode(9);
		        setCommand(MeaDevice.createBurstCommand(burstMode, measureDuration));
		        requestStop();
		      }
		      measurementSuccess = MeasurementControl.getInstance().getDevice().isStarted();
    	}
    	
      //measurement of PhenoCor is running
      if (!measurementSuccess) {
        MathDspUtils.printTimestamped("Error starting Measurement");
      } else {
        // This is the success path. It returns through finish, which is where
        // finishMeasurement is called.
        controller.getCommLink().setWaitEnabled(false);
        ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setString("measuring...");
        ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setIndeterminate(true);
        ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(true);
        
        // The live view exists only for Ephys setups with isEnabled2 set; for EIS, liveViewPanel
        // stays null and the loop skips the repaint.
        if ((ephysSetup != null) && (ephysSetup.isEnabled2())) {
          liveViewPanel = new JFXPanel();
          FxGui.attachEmbed(liveViewPanel);
          // The scene is built on the JavaFX thread, scheduled from the Swing event thread. The
          // frame below is created on this thread right away, so it can appear before its scene is
          // set.
          SwingUtilities.invokeLater(() -> {
        	  FxGui.runLaterTimeoutable(() -> {
	        	  Scene scene = new Scene(new DeviceTabPane(meaDevice, ephysSetup));
	        	  // The stylesheet and the icon below are resources looked up relative to
	        	  // MainClass.
	        	  scene.getStylesheets().add(MainClass.class.getResource("fxml/Epix_style.css").toExternalForm());
	        	  liveViewPanel.setScene(scene);
        	  }, true);
          });

          JInternalFrame jFrame = new JInternalFrame("EPhys live view", true, true, true, true);
          jFrame.setFrameIcon(new ImageIcon(MainClass.class.getResource("icons/logoWaves.gif")));
          jFrame.setContentPane(liveViewPanel);
          liveViewPanel.setPreferredSize(new Dimension(400, 300));
          jFrame.setVisible(true);
          controller.getMainWindow().getDesktop().add(jFrame);
          jFrame.toFront();
          jFrame.pack();
          jFrame.revalidate();
          // A vetoed maximize is only logged; the frame stays at its packed size.
          try {
			jFrame.setMaximum(true);
		  } catch (PropertyVetoException e) {
			MathDspUtils.printTimestamped("PropertyVetoException for set Ephys live view maximized.");
		  }
        }
        
        //collect new spectra and repaint the live view until the measurement is stopped
        while ((((MeasurementPanel)controller.getMainWindow().getDeviceView()).getToggleButton().isSelected()) && (!meaDevice.isMeasurementStopped()) && !stopRequested) {
          // Only EIS runs poll spectra here.
          if (eisSetup != null)
            collectSpecs();
          
          if (liveViewPanel != null)
        	  liveViewPanel.repaint();

          // A complete burst clears the toggle, so the next loop check exits without another
          // sleep.
          if (meaDevice.isBurstComplete())
            ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
          else {
            MathDspUtils.sleepMillis(10);
          }
        }
        // This call runs finishMeasurement.
        finish();
        return;
      }
    } //end final measurement for all kind of setups
    
    /*
     * Starting the measurement failed, so bring the system into a safe state.
     */
    finishMeasurement();
  } //end run
  
  /**
   * In case of an Ephys measurement a stimulus could be pending. To set the device in safe state this
   * stimulus must be turned off. For other setups a disable command is sent.
   * 
   * @return true if no stimulation is pending or the command has been sent successfully.
   */
  private boolean checkStimulationReady() {
    // For Ephys, nothing is sent unless a burst was started. Otherwise the stimulus is switched
    // off with a downsampled burst command with false and zero counts, whichever burst kind was
    // started.
    if (ephysSetup != null) {
      if (!stimulationPending) {
        return true;
      }
      return controller.getCommLink().sendCommandWithRetry(MeaDevice.createDownsampledBurstCommand(false, 0, 0), responseTimeout);
    }
    // EIS runs always get the disable command. finishMeasurement ignores the result.
    return controller.getCommLink().sendCommandWithRetry(MeaDevice.createDisableCommand(), responseTimeout);
  }
  
  /**
   * Maps the setup's channel indices to hybrid-amp channel numbers and sends them as a type 1
   * channel command. For EpiX EIS devices, a type 2 command with one sensor channel is sent first.
   * Either failure sets error 6 and requests a stop.
   */
  private boolean sendChannelSettings() {
    boolean success = true;
    // The four-slot default survives only when neither setup is set, and then success is false, so
    // it is never sent.
    int[] chans = new int[4];
    
    if (ephysSetup != null) {
      int[] selectedChannels = ephysSetup.getChannelIndices();
      chans = new int[selectedChannels.length];
      
      for (int i = 0; i < selectedChannels.length; i++) {
        chans[i] = meaDevice.getHybridAmpChannelNumber(selectedChannels[i]);
      }
    } else if (eisSetup != null) {
      int[] selectedChannels = eisSetup.getChannelIndices();
      chans = new int[selectedChannels.length];
      
      for (int i = 0; i < selectedChannels.length; i++) {
        chans[i] = meaDevice.getHybridAmpChannelNumber(selectedChannels[i]);
      }
      //check if EpIx as device -> yes send a second command
      if (meaDevice instanceof EpiXMeaDevice) {
        int[] intChanSettings = new int[4];
        // Only the first entry of the channel selection is used; slots 1 to 3 stay 0.
        intChanSettings[0] = meaDevice.getSensorChannelNumber(eisSetup.getChannelSelection()[0]);
        
        if (!controller.getCommLink().sendCommandWithRetry(MeaDevice.buildChannelCommand(intChanSettings, 2), responseTimeout)) {
          success = false;
          setErrorCode(6);
          eisSetup.getDevice();
          setCommand(MeaDevice.buildChannelCommand(intChanSettings, 2));
          requestStop();
        }
      }
    } else {
      MathDspUtils.printTimestamped("can't set channels. abort");
      success = false;
    }
    /*
     * Test if an error occurred (measurement is stopped)
     */
    if (success) {
      if (!controller.getCommLink().sendCommandWithRetry(MeaDevice.buildChannelCommand(chans, 1), responseTimeout)) {
        success = false;
        setErrorCode(6);
        // Reached on an Ephys failure as well, where eisSetup is null and this call is skipped.
        if (eisSetup != null)
          eisSetup.getDevice();
        setCommand(MeaDevice.buildChannelCommand(chans, 1));
        requestStop();
      }
    }
    return success;
  }
  
  /**
   * Sends the signal parameters before the channel settings. Ephys sends a single frequency
   * command. EIS sends one sweep command per frequency, taking entry i from six parallel arrays,
   * which must each be at least as long as the frequencies array. Delays are divided by 1000
   * first, so 250 becomes 0.25. The first failure sets error 2 and stops the loop.
   */
  private boolean sendParameterStack() {
    boolean success = true;
    if (ephysSetup != null) {
      int frequency = ephysSetup.getFrequency();
      if(!controller.getCommLink().sendCommandWithRetry(MeaDevice.createFrequencyCommand(frequency), responseTimeout)){
  			success = false;
        setErrorCode(2);
        setCommand(MeaDevice.createFrequencyCommand(frequency));
        requestStop();
      }
    } else {
      double[] frequencies = eisSetup.getFrequencies();
      double[] amplitudes = eisSetup.getAmplitudes();
      int[] amplitudeIndexes = eisSetup.getFrequencyIndices();
      int[] measurementIndexes = eisSetup.getStimulatorIndices();
      double[] integrationTimes = eisSetup.getDurations();
      double[] delays = eisSetup.getDelays();
      
      for (int i = 0; i < frequencies.length; i++) {
        if(!controller.getCommLink().sendCommandWithRetry(MeaDevice.createSweepCommand(frequencies[i], amplitudes[i], amplitudeIndexes[i], measurementIndexes[i], integrationTimes[i], delays[i] / 1000.0D), responseTimeout)){
        	success= false;
          setErrorCode(2);
          setCommand(MeaDevice.createSweepCommand(frequencies[i], amplitudes[i], amplitudeIndexes[i], measurementIndexes[i], integrationTimes[i], delays[i] / 1000.0D));
          requestStop();
          break;
        }
      }
    }
    return success;
  }
  
  /**
   * Sends the stimulator wiring, then each stimulator's program in a fixed order: one sweep
   * command per signal, start delay, stop delay, repeat count and enable. The chain stops at the
   * first failed send. channelSettings then still holds the last command built, which is recorded
   * with error 42.
   */
  private boolean sendStimulationConfiguration() {
    boolean success = true;
    ArrayList<Integer> selectedChannels = ephysSetup.getChannels();
    ArrayList<Integer> stimLinks = ephysSetup.getStimulators();
    
    // With no channels selected, nothing is sent and true is returned.
    if (!selectedChannels.isEmpty()) {
      ArrayList<MeasurementSetup_Epix_Stimulator> stimSettings = ephysSetup.getSetups();
      
      int[] channelSettings = MeaDevice.buildChannelCommand(new int[] { 0, 0, 0, 0 }, 2);
      int stimLinkIndex;
      
      for (int stimLink = 0; stimLink < stimSettings.size(); stimLink++) {
        // A stimulator is paired with a channel by position. If stimulator number 5 is at index 1
        // of stimLinks, channel selectedChannels.get(1) is used. Stimulator setup k writes its
        // sensor channel at array position k+3.
        stimLinkIndex = stimLinks.indexOf(Integer.valueOf((stimSettings.get(stimLink)).getStimulatorNumber()));
        // A stimulator number missing from stimLinks leaves its position as buildChannelCommand
        // created it.
        if (stimLinkIndex != -1)
        {
          int channel = selectedChannels.get(stimLinkIndex).intValue();
          channelSettings[(stimLink + 3)] = meaDevice.getSensorChannelNumber(channel);
        }
      }
      success = controller.getCommLink().sendCommandWithRetry(channelSettings, responseTimeout);
      for (int stimLink = 0; stimLink < stimSettings.size(); stimLink++) {
        MeasurementSetup_Epix_Stimulator curStimSetup = stimSettings.get(stimLink);
        int stimLinkNo = curStimSetup.getStimulatorNumber();
        ArrayList<SignalSettingsSetStimulatorModul> signals = curStimSetup.getSignals();
        for (int i = 0; (success) && (i < signals.size()); i++) {
          SignalSettingsSetStimulatorModul curSignal = signals.get(i);
          if (success) {
            // the device's parser is fetched before each stimulator command is built
            meaDevice.getExtraDataParser();
            channelSettings = StimulatorCommands.buildSweepCommand(stimLinkNo, curSignal.getStartValue(), curSignal.getTargetValue(), 
              curSignal.getDuration(), curSignal.getSyncPoint());
            
            success = controller.getCommLink().sendCommandWithRetry(channelSettings, responseTimeout);
          }
        }
        if (success) {
          meaDevice.getExtraDataParser();
          channelSettings = StimulatorCommands.buildStartDelayCommand(stimLinkNo, curStimSetup.getStartDelay(), true);
          
          success = controller.getCommLink().sendCommandWithRetry(channelSettings, responseTimeout);
        }
        if (success) {
          meaDevice.getExtraDataParser();
          channelSettings = StimulatorCommands.buildStartDelayCommand(stimLinkNo, curStimSetup.getStopDelay(), false);
          
          success = controller.getCommLink().sendCommandWithRetry(channelSettings, responseTimeout);
        }
        if (success) {
          meaDevice.getExtraDataParser();
          channelSettings = StimulatorCommands.buildRepeatCommand(stimLinkNo, curStimSetup.getRepeatCount());
          
          success = controller.getCommLink().sendCommandWithRetry(channelSettings, responseTimeout);
        }
        if (success) {
          meaDevice.getExtraDataParser();
          channelSettings = StimulatorCommands.buildEnableCommand(stimLinkNo);
          
          success = controller.getCommLink().sendCommandWithRetry(channelSettings, responseTimeout);
        }
      }
      
      /*
       * Test if an error occurred (measurement is stopped)
       */
      if (!success) {
        setErrorCode(42);
        setCommand(channelSettings);
        requestStop();
      }
    }
    return success;
  }
  
  /**
   * Sends a disable command to every configured stimulator. It returns true without sending
   * anything when no channel is selected. After a failed send, the next iteration breaks, and
   * false is returned.
   */
  private boolean sendStimulatorStart() {
    boolean success = true;
    
    ArrayList<Integer> selectedChannels = ephysSetup.getChannels();
    if (selectedChannels.isEmpty()) {
      return true;
    }
    ArrayList<MeasurementSetup_Epix_Stimulator> stimSettings = ephysSetup.getSetups();
    
    for (int i = 0; i < stimSettings.size(); i++) {
      MeasurementSetup_Epix_Stimulator curStimSetup = stimSettings.get(i);
      int stimLinkNo = curStimSetup.getStimulatorNumber();
      if (!success) {
        break;
      }
      meaDevice.getExtraDataParser();
      int[] command = StimulatorCommands.buildDisableCommand(stimLinkNo);
      
      success = controller.getCommLink().sendCommandWithRetry(command, responseTimeout);
    }
    
    return success;
  }
  
  /**
   * With giveTryMore set, logs the retry and waits 1000 ms before opening. Any exception from
   * Hdf5Loader is swallowed and null is returned.
   */
  private Hdf5Loader loadHdf5Data(File f, boolean giveTryMore) {
    Hdf5Loader hdf5Loader = null;
    try {
      if (giveTryMore) {
	MathDspUtils.printTimestamped("Exception: try to open " + f.getPath() + " again.");
	MathDspUtils.sleepMillis(1000);
      }
      hdf5Loader = new Hdf5Loader(f.getPath(), controller.getMainWindow());
    } catch (Exception ex) {
      MathDspUtils.printTimestamped("Exception: try to open " + f.getPath() + ": " );
    }
    return hdf5Loader;
  }
  
  /**
   * Sends a reset command to each stimulator and stops after the first failure. Unlike
   * sendStimulatorStart it does not check the channel list itself; finishMeasurement does that
   * before calling it.
   */
  private boolean sendStimulatorStop() {
    boolean success = true;
    ArrayList<MeasurementSetup_Epix_Stimulator> stimSettings = ephysSetup.getSetups();
    
    for (int i = 0; i < stimSettings.size(); i++) {
      MeasurementSetup_Epix_Stimulator curStimSetup = stimSettings.get(i);
      int stimLinkNo = curStimSetup.getStimulatorNumber();
      if (!success) {
        break;
      }
      meaDevice.getExtraDataParser();
      int[] command = StimulatorCommands.buildResetCommand(stimLinkNo);
      
      success = controller.getCommLink().sendCommandWithRetry(command, responseTimeout);
    }
    
    return success;
  }
  
  /**
   * Brings the device to a stopped state in a fixed order: switch the stimulus off (only while the
   * device has not stopped), stop the measurement unless a reset was requested, close the device,
   * then reset the UI. For Ephys runs it also resets the stimulators and loads the newest HDF5
   * file into the data view.
   */
  private void finishMeasurement() {
    if (!meaDevice.isMeasurementStopped()) {
      checkStimulationReady();
    }
    if (!resetRequested) {
      // stopMeasurement also stops the device and sets the state. Both are repeated below and by the final
      // state assignment.
      stopMeasurement();
    }
    meaDevice.closeDevice();
    
    ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setIndeterminate(false);
    ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
    
    /*
     * Ephys measurements: stop the stimulators and load the recorded HDF5 file.
     */
    if (this.ephysSetup != null) {
      if (!this.ephysSetup.getChannels().isEmpty()) {
        sendStimulatorStop();
      }
      ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setString("search for HDF5 file");
      
      // The newest file is taken from the first save directory only.
      File f = MeasurementUtils.findLatestFile(controller.getSaveDirectories()[0]);
      if (f == null) {
        MathDspUtils.printTimestamped("Ephys measurment - no file in directory " + controller.getSaveDirectories()[0]);
      } else {
        String fileName = f.getName().toLowerCase();
        // The name is lower-cased, so ".H5" files are accepted as well.
        if (fileName.endsWith(".h5")) {
          String fileError = "HDF5 data file could not be loaded " + f.getPath() + ".";
          Hdf5Loader hdf5Loader = null;
          hdf5Loader = loadHdf5Data(f, false);
          // A null or empty first result gets exactly one more attempt after the 1000 ms wait; if
          // that also fails, an error dialog is shown.
          if ((hdf5Loader == null) || ((hdf5Loader != null) && (hdf5Loader.isEmpty()))) {
            hdf5Loader = loadHdf5Data(f, true);
          }
          if ((hdf5Loader != null) && (!hdf5Loader.isEmpty())) {
            controller.getMainWindow().getDeviceView().getData().addDataToSetup(this.ephysSetup, hdf5Loader);
          } else {
            JOptionPane.showMessageDialog(this.controller.getMainWindow(), fileError, "Error for loading data", JOptionPane.ERROR_MESSAGE);
          }
        } else {
          MathDspUtils.printTimestamped("Ephys measurment - last modified file is no HDF5 file - " + fileName + 
                            " in " + controller.getSaveDirectories()[0]);
        }
      } 
    } 
    ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setString("0%");
    // Final state is 2 for a normal end and -1 after a requested stop, in which case the error
    // message is printed.
    if (!stopRequested) {
      state = 2;
    } else {
      state = -1;
      MathDspUtils.printTimestamped(getErrorMessage());
    }
  }
  
  /**
   * Runs only for EIS. Polls until the device reports no pending spectra. A clone of each polled
   * array goes to specCache, and the original array's spectra go to the data view one by one.
   */
  private void collectSpecs() {
    while (meaDevice.getPendingSpectraCount() > 0) {
      FrequencySpectrum[] specs = meaDevice.pollSpectra();
      FrequencySpectrum[] cache = specs.clone();
      specCache.add(cache);
      for (int j = 0; j < specs.length; j++)
        controller.getMainWindow().getDeviceView().getData().addSpectrum(specs[j]);
    }
  }
  
  /**
   * Public entry to finishMeasurement; run calls it after the measuring loop ends.
   */
  public final void finish() {
    finishMeasurement();
  }
  
  /**
   * Stops the measurement: the run ends with its next pass and reports the stop at once, as
   * MeasurementStreamer does, so a caller waiting for the end takes no spectra after it.
   */
  @Override
  public final void requestStop() {
    state = -1;
    super.requestStop();
  }

  /**
   * Only closes the device and sets the state; no command is sent to the device here.
   */
  @Override
  public final void stopMeasurement() {
    meaDevice.closeDevice();
    if (!stopRequested) {
      state = 2;
    } else {
      state = -1;
    }
  }
  
  /**
   * Returns whichever of the two setups the constructor set.
   */
  @Override
  public final Object getSetup() {
    if (ephysSetup != null) {
      return ephysSetup;
    }
    return eisSetup;
  }
  
  /**
   * Hands out the oldest cached batch and removes it, so each batch is returned once. An empty
   * cache or an interrupt gives an array holding a single null entry.
   */
  @Override
  public final FrequencySpectrum[][] getSpectra() {
    FrequencySpectrum[] spec = null;
    try {
      specSemaphore.acquire();
      if (specCache.size() > 0) {
        spec = specCache.remove(0);
      }
      specSemaphore.release();
    }
    catch (InterruptedException err) {
      specSemaphore.release();
    }
    return new FrequencySpectrum[][] { spec };
  }
}
