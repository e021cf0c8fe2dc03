/*
 * Runs one multichannel potentiostat or impedance measurement on its own thread and queues the
 * results for a consumer. run first checks the connection and drains stale device data. It then
 * sends the setup through sendSetup, selects the channels (including master/slave groups),
 * optionally checks compensation and asks the user, and sends the start command. After that it
 * loops, turning polled events and spectra into entries of pendingSpectra until a stop is
 * requested and the device has gone quiet. takeData removes those entries one at a time from
 * another thread. The state field moves through 0 (initialized), 1 (running), 2 (finished), -1
 * (stopped) and -2 (not connected); isFinished reads it.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.CurrentRangeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device10V;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.ExtendedChannelDevice;
import de.dalrero.mathdsp.hardware.HighCurrentDevice;
import de.dalrero.mathdsp.hardware.LowCurrentDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.PolyPotDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

/**
 * Thread that drives either a PGStatDevice or an EpcosDevice; every non-PGStat device is cast to
 * EpcosDevice.
 */
public final class StreamerXChPgStat2 extends MeasurementThread {
   
	/**
	 * Read-only source of channels, setup commands, frequency tables, impedance lines, phases and
	 * the spectrum name prefix.
	 */
	private PgStatSetup measurementSetup;
	/**
	 * Holds two kinds of entries, FrequencySpectrum[] from spectra and Double[] from event rows;
	 * takeData hands them out oldest first, one per call.
	 */
	private Vector<Object[]>           pendingSpectra;
	
	/**
	 * When false, the confirm dialog for an uncompensated impedance setup is never shown; it must
	 * be set before run reaches the compensation check.
	 */
	private boolean askForCalibration = true;
	
	/**
	 * Firmware version fields stay 0 unless the connection reports a valid ARM build; with all
	 * zeros, every firmware-specific branch in sendSetup and run is skipped and the newer command
	 * forms are used.
	 */
	private int firmwareMajor = 0;
    private int firmwareMinor = 0;
    private int firmwarePatch = 0;
	
    /**
     * Public entry point; delegates to the private constructor.
     */
    public StreamerXChPgStat2(MainController controller, Device subDev, PgStatSetup pgstatSetup) {
       this(controller, subDev, pgstatSetup, (byte) 0);
    }

    /**
     * Requires non-null controller and subDev, since subDev.getId() names the thread; other device
     * types only trigger a printed warning.
     */
    private StreamerXChPgStat2(MainController controller, Device subDev, PgStatSetup pgstatSetup, byte marker) {
       super("Streamer_XChPgStat2 " + Integer.toHexString(subDev.getId()));

       if(!(subDev instanceof PGStatDevice) && !(subDev instanceof EpcosDevice)){
    	   MathDspUtils.printTimestamped(
    			   "Please check the file Streamer_XChPgStat2 if the casting lines matches the subdevice " + subDev );
       }
       this.controller = controller;
       this.device = subDev;
      
       // Firmware info is read only when a handler exists and getArmBuild() is not -1, which is
       // taken as "no valid version".
       if(controller.getConnection() != null && controller.getConnection().getHandler() != null
    		   && controller.getConnection().getHandler().getFirmwareInfo().getArmBuild() != -1){
    	   this.firmwareMajor = controller.getConnection().getHandler().getFirmwareInfo().getArmFirmware();
    	   this.firmwareMinor = controller.getConnection().getHandler().getFirmwareInfo().getArmBuild();
    	   this.firmwarePatch = controller.getConnection().getHandler().getFirmwareInfo().getArmProjectId();
    	}
       
       this.measurementSetup        = pgstatSetup;
       // initialized
       this.state         = 0;
       this.stopRequested = false;
       this.resetRequested= false;
       this.pendingSpectra= new Vector<Object[]>();
    }

    /**
     * Must be called before the thread is started to take effect on the uncompensated-setup
     * dialog.
     */
    public final void setAskForCalibration(boolean askForCalibration){
    	this.askForCalibration = askForCalibration;
    }

    /**
     * Command order matters: setup and frequency data, then channel selection, then the
     * compensation query and bypass commands, then data-ready reset and the start command. Any
     * failed send records an error code and the command, then ends through finishMeasurement.
     */
    @Override
    public final void run() {
       // ///////////////////////////////////// //
       // FIRST: CHECK IF DEVICE IS CONNECTED // 
       // ///////////////////////////////////// //
       int physicalChannels = 0;
       // Leftover spectra and events from an earlier run are drained until the poll returns null,
       // so the loop below sees only new data.
       if(device instanceof PGStatDevice){
    	   // -2: could not connect
    	   if ( ! device.isConnected() ) { this.state = -2; return; }     
    	   while ( ( (PGStatDevice) device ).pollSpectra() != null );
    	   while ( ( (PGStatDevice) device ).takePendingEvent() != null );
    	   physicalChannels = ((PGStatDevice)device).getChannelCount();
       } else { 
    	   if ( ! device.isConnected() ) { this.state = -2; return; }
    	   while ( ( (EpcosDevice) device ).pollSpectra() != null );
    	   while ( ( (EpcosDevice) device ).pollEvent() != null );
    	   
    	   // For Epcos devices the channel count comes from a static method, not from the
    	   // instance.
    	   physicalChannels = EpcosDevice.getChannelCount();
       }  
      
       
       // Recreated so that nothing queued between construction and this point reaches
       // takeData.
       pendingSpectra = new Vector<Object[]>();
       // If requestStop ran while the device was being drained, state is already -1 and the run
       // ends here without sending any command.
       if(this.state != 0) return;
       // //////////////////// //
       // CHECK CHANNELSELECT //
       // /////////////////// //
      
       Vector channelVec= new Vector();
       // Builds 1-based channel numbers from the bit mask; e.g. mask 0b101 with four physical
       // channels gives [1, 3].
       for(int i=0; i<physicalChannels; i++){
          if((measurementSetup.getChannels() & (1<<i)) != 0) channelVec.add( Integer.valueOf(i+1) );
       }
              
       try {
          // ///// //
          // SETUP //
          // ///// //      
    	  if( ! sendSetup() ){
    		  this.finishMeasurement();
    		  return;
    	  }       
          
          // /////////////////// //
          // SEND COMPESENSATION //
          // /////////////////// //
          if(device instanceof PGStatDevice)
        	  ( (PGStatDevice) device ).initImpedanceSpectra(measurementSetup.getChannels(),
        				 measurementSetup.getFrequencyTables(), measurementSetup.getImpedanceIds(), measurementSetup.getPgStatImpedanceIds());
          else
        	  ( (EpcosDevice) device ).setFrequencies(measurementSetup.getChannels(),
        	               measurementSetup.getFrequencyTables()[0]);
                
          // //////////////////////////// //
          // CHECK IF STOP WAS REQUESTED //
          // //////////////////////////// //
          if(stopRequested){
        	  this.finishMeasurement();
              return;
          }
            
          // //////////////////// //
          // START THE MEASUREMENT //
          // ////////////////////// //
          long count                     = 0;
          // chIndex counts spectra within one round over the selected channels; count counts
          // completed rounds and numbers the spectrum names.
          int  chIndex                   = 0;
          double[] value               = null;
          FrequencySpectrum[] spectrum = new FrequencySpectrum[0];
          
          if(device instanceof PGStatDevice){
        	  //Masterslave stuff
        	  if(!((PGStatDevice) device).isPolypot() && !((PGStatDevice) device).isSecondaryWork()){
        		  // Plain devices get a single enable mask built straight from the selected
        		  // channels.
        		  int[] channelEn = ((PGStatDevice) device).buildChannelMaskCmd(measurementSetup.getChannels());
        		  if(!controller.getCommLink().sendCommand(channelEn)){
        			  this.setErrorCode(6);
        			  this.setCommand(channelEn);
        			  this.finishMeasurement();
        			  return;
        		  }
        	  } else {
        		  // PolyPot or secondary-work devices: the enable mask keeps only channels that
        		  // appear in the channel map and are selected.
        		  int allMasterCH = 0;
        		  int[] allSlaves = ((PGStatDevice) device).getChannelMap();
        		  
        		  //build the mask only from the selected channels.
        		  int temp = measurementSetup.getChannels();
        		  for(int i = 0; i<allSlaves.length; i++){
        			  // E.g. map [1, 2, 3] and selection 0b101 gives allMasterCH 0b101; a selected
        			  // channel that is absent from the map is not enabled.
        			  if( (temp & 1<<(allSlaves[i]-1) ) != 0 )
        				  allMasterCH |= 1 << (allSlaves[i]-1);
        		  }
        		  int[] channelEn = ((PGStatDevice) device).buildChannelMaskCmd(allMasterCH);
        		  if(!controller.getCommLink().sendCommand(channelEn)){
        			  this.setErrorCode(6);
        			  this.setCommand(channelEn);
        			  this.finishMeasurement();
        			  return;
        		  }
        		  // send slaves
        		  
        		  ArrayList<int[]> fullList = measurementSetup.getMasterSlaveCombinations();
        		  // Each combination lists a master first, followed by its slaves; a group is sent
        		  // only if its master is selected, and then only its selected members are
        		  // included.
        		  for(int i = 0; i<fullList.size(); i++){
        			  //check if current set is selected
        			  ArrayList<Integer> tempCombi = new ArrayList<Integer>();
        			  for(int j = 0; j<fullList.get(i).length; j++){
        				  // E.g. selection 0b101 with combination [1, 2, 3] gives [1, 3]; with [2,
        				  // 4] the master 2 is unselected, so the loop breaks and nothing is sent.
        				  if(j == 0 && (temp & (1<<(fullList.get(i)[j]-1)) ) == 0)//skip unselected combis -> no slaves
        					  break;
        				  if( (temp & (1<<(fullList.get(i)[j]-1)) ) != 0 )
        					  tempCombi.add(fullList.get(i)[j]);//add if selected -> Masters are also tagged as added
        			  }
        			  // A list holding only the master has no slaves, so no channels command is
        			  // sent for it.
        			  if(tempCombi.size() > 1){
        				  //prepare channels array
        				  int[] channelsToSend = new int[tempCombi.size()];
        				  for(int j = 0; j<channelsToSend.length; j++)
        					  channelsToSend[j] = tempCombi.get(j);
        				  
        				  //send channels
        				  int[] chans = ((PGStatDevice) device).buildChannelsCmd(channelsToSend);
        				  if(!controller.getCommLink().sendCommand(chans)){
                			  this.setErrorCode(6);
                			  this.setCommand(chans);
                			  this.finishMeasurement();
                			  return;
                		  }
        			  }
        		  }
        	  }
        	  
          } else { 
	          int[] channelEn = ((EpcosDevice) device).buildChannelSelectCmd(measurementSetup.getChannels());
	          if(!controller.getCommLink().sendCommand(channelEn)){
				  this.setErrorCode(6);
				  this.setCommand(channelEn);
				  this.finishMeasurement();
				  return;
			  }
          }

          // The compensation status is queried only when the setup contains PGStat impedance;
          // otherwise no dialog can appear.
          if(measurementSetup.hasPgStatImpedance()){
        	  
        	  //check for no fix or calibration to PGStat
        	  int status = -1;
              // Poll budget of 100 waits of 10 ms, about one second, shared by whichever device
              // branch runs.
              int temp   = 100;
              if( device instanceof PGStatDevice) {
            	  ( (PGStatDevice) device ).resetBufferState();
        		  int[] getStatus = PGStatDevice.buildStopCmd(); 
        		  // SpgStat2301 is not queried, so its status stays -1 and the dialog below never
        		  // opens for it.
        		  if ( !( device instanceof SpgStat2301 ) ) {
        			  if(!controller.getCommLink().sendCommand(getStatus)){
        				  this.setErrorCode(21);
        				  this.setCommand(getStatus);
        				  this.finishMeasurement();
        				  return;
        			  }
        			  // getBufferState() returns -1 until the reply to the query arrives, because
        			  // resetBufferState was called before the command was sent.
        			  while (    ( (PGStatDevice) device ).getBufferState() == -1
        					  && temp-- > 0) MathDspUtils.sleepMillis(10);
        			  // After a timeout the status is still read and may be -1, which does not
        			  // trigger the dialog.
        			  if(temp <= 0) MathDspUtils.printTimestamped("getCompensationStatus() (Timeout)");

        			  status = ( (PGStatDevice) device ).getBufferState();
        		  }
              }
              else {
            	  ( (EpcosDevice) device ).resetMode();
            	  
        		  int[] getStatus = EpcosDevice.buildModeSelectCmd(); 
        		  if( !controller.getCommLink().sendCommand(getStatus)){
        			  this.setErrorCode(21);
        			  this.setCommand(getStatus);
        			  this.finishMeasurement();
        			  return;
        		  }
              	  
        		  while (  ( (EpcosDevice) device ).getMode() == -1 && temp-- > 0) MathDspUtils.sleepMillis(10);
        		  if(temp <= 0) MathDspUtils.printTimestamped("getCompensationStatus() (Timeout)");
            	  
        		  status = ( (EpcosDevice) device ).getMode();
              }
            	  
              // The default is YES, so excluded devices, a status other than 0, or
              // askForCalibration false all continue without asking.
              int selection = JOptionPane.YES_OPTION;
              
              // ask before measuring uncompensated, except for these devices and front ends
        if( ! (device instanceof HighCurrentDevice ) 
        && ! (device instanceof LowCurrentDevice )
        && ! (device instanceof Device10V )
        && ! (device instanceof ExtendedChannelDevice )
        && !( device instanceof SpgStatBase )
        && !( device instanceof SpgStat2301 )
        && ! (device instanceof PolyPotDevice && ((PolyPotDevice)device).getFrontend() != null && (
        	  ((PolyPotDevice)device).getFrontend() instanceof CurrentRangeDevice ||
        	  ((PolyPotDevice)device).getFrontend() instanceof BasicFrontEnd ||
        	  ((PolyPotDevice)device).getFrontend() instanceof AdvancedFrontEnd ) )
        && status == 0 && askForCalibration){

        	// The dialog is shown only for status 0, which the message treats as an uncompensated
        	// setup.
        	selection = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                    "The configured setup contains impedance measurement and is not compensated.\n" +
                    "Proceed uncompensated?",
                    "Setup is not compensated", JOptionPane.YES_NO_OPTION);
        		  // Declining calls requestStop first, so finishMeasurement ends with state -1.
        		  if( selection != JOptionPane.YES_OPTION ){
        			  this.requestStop();
            		  this.finishMeasurement();
            		  return;
            	  }
          }
        		  

          }
          
          // E.g. firmware 21.30 on a PolyPot with BasicFrontEnd and a special-type setup sends
          // this command; 21.31 or any other major version does not.
          if( this.firmwareMajor == 21 && this.firmwareMinor < 31 &&
        		      device instanceof PolyPotDevice && 
        		      ( (PGStatDevice)device).getFrontend() != null &&
        		      ((PGStatDevice)device).getFrontend() instanceof BasicFrontEnd &&
          		      measurementSetup.usesSpecialType()){
        	  int[] bypassCmd = PGStatDevice.buildDefaultCmd138();
        	  if(!controller.getCommLink().sendCommand(bypassCmd)){
        		  this.setErrorCode(20);
      			  this.setCommand(bypassCmd);
      			  this.finishMeasurement();
      			  return;
        	  }
          }
          
          // A CurrentRangeDevice front end on a PolyPot always gets bypass enabled before the
          // start, regardless of firmware.
          if( device instanceof PolyPotDevice && 
  		      ( (PGStatDevice)device).getFrontend() != null &&
  		      ((PGStatDevice)device).getFrontend() instanceof CurrentRangeDevice){
        	  //send bypass 
        	  int[] bypassCmd = ( (PGStatDevice)device).buildBypassCmd(true);
        	  if(!controller.getCommLink().sendCommand(bypassCmd)){
        		  this.setErrorCode(22);
      			  this.setCommand(bypassCmd);
      			  this.finishMeasurement();
      			  return;
        	  }
          }
          
          // running
          this.state = 1;
        
          // ////////////////// //
          // TOGGLE GLOBAL DRDY //
          // ////////////////// //  
          controller.getCommLink().setGlobalDataReady( true );
          // The data-ready flag is cleared before the start command, so the wait below reacts only
          // to data that follows the start.
          controller.getConnection().getHandler().resetDataReady();
          
          // ///////////////// //
          // SEN START COMMAND //
          // ///////////////// //        
          int[] start = null;
          if(device instanceof PGStatDevice)
        	  start = PGStatDevice.buildCommand176(true, 0x00);
          else
        	  start = EpcosDevice.buildBurstCmd(true, 0x00);
          // The result of this send is not checked; a failure shows up only as the data-ready
          // timeout.
          controller.getCommLink().sendCommand( start );
         
          // WAIT FOR FIRST DATA VALUE
          int countdown  = 2000;
          while(!controller.getConnection().getHandler().isDataReady() && countdown-- > 0) MathDspUtils.sleepMillis(10);  
          // MAKE SURE DRDY IS OFF
          controller.getCommLink().setGlobalDataReady( false );
           
          // After about 2000 waits of 10 ms (around 20 s) with no data, a stop is forced with
          // error 9. The loop then runs one pass and ends once that pass finds nothing.
          if(countdown <= 0){
        	  stopRequested = true;
        	  this.setErrorCode(9);
        	  this.setCommand(start);
          }
           
          // TAKE EVENTS INTO ACCOUNT
          // FUTHER SPECTRA ARE POLLED IF REQUIRED
          // after a stop request the loop still takes what the device sent before it: it ends on the
          // first pass begun after the request that finds neither an event nor a spectrum
          boolean stopping = false;
          while(!stopping || value != null || spectrum != null) {
             stopping = stopRequested;
             // Each pass polls one event first and queues it as a Double[] row; value is
             // overwritten every pass and is null when no event is waiting.
             if(	 (device instanceof PGStatDevice && 
            		 (value    = ( (PGStatDevice) device ).takePendingEvent()) != null) ||
            	 (device instanceof EpcosDevice && 
            	 (value    = ( (EpcosDevice)device).pollEvent()     ) != null)  ) { 
                appendDataRow(value, device);
             }
            
             // Spectra are polled on every pass; the thread sleeps only when neither an event nor
             // a spectrum arrived, so a burst of events is drained without delay.
             if(	 (device instanceof PGStatDevice && 
            		 (spectrum = ( (PGStatDevice) device ).pollSpectra()) == null && value == null) ||
            	 (device instanceof EpcosDevice && 
            	 (spectrum = ( (EpcosDevice)device).pollSpectra()      ) == null && value == null)  ){
                // An interruption during the sleep re-sets the interrupt flag and does not end the
                // loop; only stopRequested does.
                try { TimeUnit.MILLISECONDS.sleep(10);} catch (InterruptedException e) { this.interrupt();}
                continue;             
             }
           
             if(spectrum != null) {
            	FrequencySpectrum[] sp2 = new FrequencySpectrum[spectrum.length];
            	for(int i=0; i<spectrum.length; i++) {
            		// Renaming is applied to the copies placed in the queue, not to the array
            		// returned by pollSpectra.
            		sp2[i] = spectrum[i].copy();
            		sp2[i].setName(measurementSetup.getName2()+"_"+(count+1) );
            	}
            	pendingSpectra.addElement(sp2);
              
            	// With two selected channels, spectra are named _1, _1, _2, _2 and so on; with one
            	// channel, each spectrum advances count.
            	if(channelVec.size() > 1) { 
            	   chIndex++;
            	   if( chIndex >= channelVec.size() ) { 
            		  chIndex  = 0; 
            		  count++;  
            	   }
            	} else {
            		count++;
            	}          
             }         
          } 
          
          // //////////// //
          // STOP MEASURE //
          // //////////// //          
          this.finishMeasurement();
          
          // CATCH UNKNOWN ERRORS AND STOP THE MEASUREMENT
       } catch(Exception e) {
    	  // Any runtime failure, for example a bad cast or index in the setup data, still ends
    	  // with finishMeasurement so the device is stopped and closed.
    	  MathDspUtils.printTimestamped("unknown Exception while measuring");
          e.printStackTrace();
          this.finishMeasurement();
       }
    }
    
    /**
     * Sends the whole configuration in a fixed order: device settings, impedance sweep lines, then
     * the phase blocks. It returns false at the first failed send after storing the command, and
     * for most steps an error code.
     */
    private boolean sendSetup(){
		
        boolean noError            = true;
        
        // shared by all commands; a block that matches no branch below re-sends the last one
        int[] cmd = null;
        if(device instanceof PGStatDevice){
        	// The measure speed is always sent for PGStat devices; every later setting is sent
        	// only when it differs from PgStatSetup.unsetValue.
        	cmd          = ((PGStatDevice)device).buildMeasureSpeedCmd(measurementSetup.getMeasureSpeedClass());
        	noError      = noError & controller.getCommLink().sendCommand( cmd );
        	if(!noError)  {
        		setErrorCode(1); 
        		setCommand(cmd); 
        		return noError;
        	}

        	//if the config is set: send it
        	//if not: use the default setting which is set in the setup before
        	if(measurementSetup.getMeasureConfig() != PgStatSetup.unsetValue){
        		cmd          = ((PGStatDevice)device).buildConfigCmd(measurementSetup.getMeasureConfig());
        		noError      = noError & controller.getCommLink().sendCommand( cmd );
        		if(!noError)  {
        			setErrorCode(19); 
        			setCommand(cmd); 
        			return noError;
        		}
        	}
        	
        	// Failed integrator, snubber, gain, TIA bandwidth, DAC config and state sends store
        	// only the command and leave the error code as it was.
        	if(measurementSetup.getBandwidth() != PgStatSetup.unsetValue){
        		cmd = 
   	                 ((PGStatDevice)device).buildBandwidthCmd(measurementSetup.getBandwidth()); 
        		noError          = noError & controller.getCommLink().sendCommand( cmd );
        		if(!noError)  {
        			setErrorCode(35); 
        			setCommand(cmd); 
        			return noError;
        		}
        	}
        	
        	
        	if(measurementSetup.getIntegrator() != PgStatSetup.unsetValue){
        		cmd = 
        			((PGStatDevice)device).buildIntegratorCmd(measurementSetup.getIntegrator()); 
        		noError          = noError & controller.getCommLink().sendCommand( cmd ); 
        		if(!noError)  {
        			setCommand(cmd); 
        			return noError;
        		}
        	}
        	
        	if(measurementSetup.getSnubber() != PgStatSetup.unsetValue){
        		cmd = 
                    ((PGStatDevice)device).buildSnubberCmd(measurementSetup.getSnubber()); 
        		noError          = noError & controller.getCommLink().sendCommand( cmd ); 
        		if(!noError)  {
        			setCommand(cmd);
        			return noError;
        		}
        	}
        	
        	if(measurementSetup.getVoltageGain() != PgStatSetup.unsetValue){
        		cmd = 
                    ((PGStatDevice)device).buildVoltageGainCmd(measurementSetup.getVoltageGain()); 
        		noError          = noError & controller.getCommLink().sendCommand( cmd ); 
        		if(!noError)  {
        			setCommand(cmd);
        			return noError;
        		}
        	}
        	
        	if(measurementSetup.getTiaBandwidth() != PgStatSetup.unsetValue){
        		cmd = 
                  ((PGStatDevice)device).buildTiaBandwidthCmd(measurementSetup.getTiaBandwidth());
        		noError          = noError & controller.getCommLink().sendCommand( cmd ); 
        		if(!noError)  {
        			setCommand(cmd);
        			return noError;
        		}
        	}
        	
        	if(measurementSetup.getSettingMode() != PgStatSetup.unsetValue){
        		cmd = 
                   ((PGStatDevice)device).buildDacConfigCmd(measurementSetup.getSettingMode());
        		noError          = noError & controller.getCommLink().sendCommand( cmd ); 
        		if(!noError)  {
        			setCommand(cmd);
        			return noError;
        		}
        	}
        	
        	// A value of 1 switches the option on; any other set value switches it off. The same
        	// rule applies to continuous sampling below.
        	if(measurementSetup.getCellOnAfterMeasurement() != PgStatSetup.unsetValue){
        		cmd = 
        			((PGStatDevice)device).buildStateCmd14(
        						measurementSetup.getCellOnAfterMeasurement() == 1);
        			
        		noError          = noError & controller.getCommLink().sendCommand( cmd ); 
        		if(!noError)  {
        			setCommand(cmd);
        			return noError;
        		}
        	}
        	
        	if(measurementSetup.getContinuousSampling() != PgStatSetup.unsetValue){
        		cmd = 
        			((PGStatDevice)device).buildStateCmd15(
				  				measurementSetup.getContinuousSampling() == 1);
        		noError          = noError & controller.getCommLink().sendCommand( cmd ); 
        		if(!noError)  {
        			setCommand(cmd); 
        			return noError;
        		}
        	}
	        
	    }
	    
      else {
    	  // Epcos devices get only the run command here in place of the PGStat settings.
    	  cmd = ((EpcosDevice)device).buildRunCmd();
        noError       = noError & controller.getCommLink().sendCommand( cmd );
        if(!noError)  { 
          setErrorCode(1); 
          setCommand(cmd); 
          return noError;
        }
      }
    	
    	//Send Impedance Lines
    	for(int i=0; i<measurementSetup.getImpedanceLineCount(); i++){
    		// Device10V and Epcos sweeps read six values per line (indexes 0-5); other PGStat
    		// devices read nine, so their lines must hold at least that many.
    		double[] impedance  = measurementSetup.getImpedanceLine(i);
    		if(device instanceof Device10V){
    			
           	 cmd = 
           		 ((PGStatDevice)device).buildSweepCmd(
           				 impedance[0],
           				 impedance[1],
           				 (int)impedance[2],
           				 (int)impedance[3],
           				 impedance[4],
           				 impedance[5]);      		
           } else if(device instanceof PGStatDevice){           	 
              	 cmd = 
               		 ((PGStatDevice)device).buildSweepCmdFull(
               				 impedance[0],
               				 impedance[1],
               				 (int)impedance[2],
               				 (int)impedance[3],
               				 impedance[4],
               				 impedance[5],
               				 (int)impedance[6],
               				 impedance[7],
               				 (int)impedance[8]);
           } else{           	 
               	 cmd = 
               		 ((EpcosDevice)device).buildSweepCmd(
               				 impedance[0],
               				 impedance[1],
               				 (int)impedance[2],
               				 (int)impedance[3],
               				 impedance[4],
               				 impedance[5]);
           }      		
           
           noError=noError & controller.getCommLink().sendCommand( cmd );
           if(!noError)  { 
        	 setErrorCode(18);
        	 setCommand(cmd);
             return noError;
           }
    	}
           

           // Each phase's block list is sent getPhaseRepeat(i) times in order; e.g. repeat 3 with
           // two blocks sends six measure commands, and a repeat of 0 sends none.
           for(int i=0; i<measurementSetup.getPhaseCount(); i++) {
               int repeat = measurementSetup.getPhaseRepeat(i);
               for(int k=0; k<repeat; k++) {
                   for(int j=0; j<measurementSetup.getPhaseBlockCount(i); j++) {
                       double[][] block   = measurementSetup.getBlock(i, j);


                       // The short measure form reads block rows 0-7, 9 and 10, skipping row 8;
                       // only the first value of each row is used, except row 3, which is passed
                       // whole.
                       if(device instanceof Device10V){
                       
                      	 cmd = 
                      		 ((PGStatDevice)device).buildMeasureCmd(
                      				 (int)block[0][0],
                      				 (int)block[1][0],
                      				 (int)block[2][0],
                      				 block[3],
                      				 (int)block[4][0],
                      				 (int)block[5][0],
                      				 block[6][0],
                      				 (int)block[7][0],
                      				 block[9][0],
                      				 block[10][0]);
                      		
	                  } else if(device instanceof PGStatDevice){
	                	  //old firmware
	                	  if(		(this.firmwareMajor == 21 && this.firmwareMinor < 41) || 
	                			  	(this.firmwareMinor == 41 && this.firmwarePatch <= 18) ){
	                		  // E.g. firmware 21.40 uses the short form; firmware 0.0 (no version
	                		  // read) and 21.41 fall through to the length-based forms.
	                		  cmd = ((PGStatDevice)device).buildMeasureCmd( 
		                              (int)block[0][0],
		                              (int)block[1][0],
		                              (int)block[2][0],
		                              block[3],
		                              (int)block[4][0],
		                              (int)block[5][0],
		                              block[6][0],
		                              (int)block[7][0],
		                              block[9][0],
		                              block[10][0] 
		                      );	        						
	                	  } else if(block.length == 12  ){
		                      // Twelve-row blocks carry their own last argument in row 11.
		                      cmd = ((PGStatDevice)device).buildMeasureCmdFull( 
		                              (int)block[0][0],
		                              (int)block[1][0],
		                              (int)block[2][0],
		                              block[3],
		                              (int)block[4][0],
		                              (int)block[5][0],
		                              block[6][0],
		                              (int)block[7][0],
		                              (int)block[8][0],
		                              block[9][0],
		                              block[10][0],
		                              (int)block[11][0] 
		                      );
	                	  } else if(block.length == 11){ //last argument taken from the measure config
	                		  // Eleven-row blocks take the final argument from the measure config,
	                		  // which may be PgStatSetup.unsetValue.
	                		  cmd = ((PGStatDevice)device).buildMeasureCmdFull( 
		                              (int)block[0][0],
		                              (int)block[1][0],
		                              (int)block[2][0],
		                              block[3],
		                              (int)block[4][0],
		                              (int)block[5][0],
		                              block[6][0],
		                              (int)block[7][0],
		                              (int)block[8][0],
		                              block[9][0],
		                              block[10][0],
		                              measurementSetup.getMeasureConfig()
		                      );
	                	  }

	                  } else{
                      	 cmd = 
                      		 ((EpcosDevice)device).buildMeasureCmd(
                      				 (int)block[0][0],
                      				 (int)block[1][0],
                      				 (int)block[2][0],
                      				 block[3],
                      				 (int)block[4][0],
                      				 (int)block[5][0],
                      				 block[6][0],
                      				 (int)block[7][0],
                      				 block[9][0],
                      				 block[10][0]);
                      		
                  }
	                 
                       // One failed block aborts the rest of the phases with error 2.
                       noError=noError & controller.getCommLink().sendCommand( cmd );
                       if(!noError) { 
                    	 setErrorCode(2);
                    	 setCommand(cmd);
                         return noError;
                       }
                   }
               }
           }
           
           // Reached only when every send succeeded, so this is always true.
           return noError;
    }
    
    /**
     * Ends a run by sending the stop burst and closing the device; the stop request also keeps
     * isFinished true from then on.
     */
    private void finishMeasurement(){
    	// While a reset is requested, nothing is sent or closed and the state stays unchanged.
    	if(resetRequested) return;
    	// stopMeasurement() sends the stop burst and marks the stop as requested, so the state set below
    	// is always -1.
    	this.stopMeasurement();
        this.device.closeDevice();
       
        // 2: finished, -1: stopped
        if(!stopRequested) this.state = 2;
        else               this.state = -1;
    }
 
    /**
     * Called from the consumer side. It returns a one-element array holding the oldest queued
     * entry, or null when the queue is empty; each call removes at most one entry.
     */
    public final Object[][] takeData() {
        Object[][] data      = new Object[1][];
       boolean countFirst = false;
       
       for(int i=0; i<=0; i++) {
          if(pendingSpectra.size() > 0) { 
             // Removal from the synchronized Vector keeps run's appends and this removal from
             // interleaving on the same element.
             data[0] = pendingSpectra.remove(0); 
             countFirst = true; 
          }         
       }        
      
       if(countFirst) return data;
        return null;
    }

    /**
     * Sets state -1 at once, so isFinished reports true before run has drained the device and left
     * its loop.
     */
    @Override
    public final void requestStop() {
       this.state         = -1;
       this.stopRequested = true;
    }
    
    /**
     * Sends the matching burst-off command without checking the result, then marks the stop; run's
     * loop keeps draining until it finds an empty pass.
     */
    @Override
    public final void stopMeasurement() {   	
    	if(device instanceof PGStatDevice)
    		controller.getCommLink().sendCommand( PGStatDevice.buildCommand176(false, 0x00) );
    	else
    		controller.getCommLink().sendCommand( EpcosDevice.buildBurstCmd(false, 0x00) );
    	
        requestStop();
    }

    @Override
    public final boolean isFinished() {
        // Returns true for finished, stopped and not-connected runs; 0 and 1 count as still
        // active.
        if(state==2 || state==-1 
         || state==-2) return true;
        return false;
    }

    /**
     * Returns the same setup object the thread uses, not a copy.
     */
    @Override
    public final Object getSetup() {
        return measurementSetup;
    }

    
    /**
     * Queues one event as a boxed row next to the spectra; an unsupported device type only
     * triggers a printed message, and the row is queued anyway.
     */
    private void appendDataRow(double[] val, Device dev){
    	if( ! ( dev instanceof PGStatDevice) && ! (dev instanceof EpcosDevice) )
    		MathDspUtils.printTimestamped("Streamer_XChPgStat2 is not implemented for usage with "+dev);
		
    	// Boxing is needed because the queue holds Object[]; an empty event gives an empty
    	// Double[].
    	Double[] temp = new Double[val.length];
    	for(int i=0; i<temp.length;i++) temp[i] = val[i];

    	pendingSpectra.addElement(temp);
    }

}
