/*
 * Runs a time-data measurement on a CsxDevice in its own thread. It applies the setup, optionally
 * shows the device's signals in the data tree, and saves the setup first when auto-save is on. It
 * then sends the channel setup and waits while the toggle button stays selected and no stop is
 * requested, saving the signals again whenever the save interval has passed and the first signal
 * has grown. Afterwards it sends the stop command and cleans up, setting state 2 or -1.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.CsxDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_SCX_Timedata;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

  public final class TimeDataStreamer extends MeasurementThread
  {
    /**
     * The same object as the inherited device field, cast once for the CsxDevice calls.
     */
    private CsxDevice timeDataDevice;
    /**
     * Cast to MeasurementSetup_SCX_Timedata when the channel command is built, so another setup
     * type throws ClassCastException there.
     */
    private BaseSetup setup;
    
    public TimeDataStreamer(MainController ctrl, Device dev, BaseSetup setup)
    {
      super("StreamerTimeData");
      this.setup = setup;
      controller = ctrl;
      device = dev;
      timeDataDevice = ((CsxDevice)dev);
    }
    
    @Override
    public final void run()
    {
      ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setString("measurement configuration...");
      
      // An unconnected device gets state -2, and run ends without cleanup.
      if (!device.isConnected()) {
	this.state = -2;
	System.err.println("STATUS_DEVICEBLOCKED");
	JOptionPane.showMessageDialog(controller.getMainWindow(), "STATUS_DEVICEBLOCKED", "Error", JOptionPane.ERROR_MESSAGE);
      } else {
	reset();
	
	// The signals are read once after applying the setup; auto-save later rechecks the length of
	// these same Signal objects.
	timeDataDevice.applySetup(setup);
	
	Signal[] signals = timeDataDevice.getSignals();
	
	if ((controller.getMainWindow().getDeviceView().isShowTreeSelected()) && (signals != null)) {
	  for (int i = 0; i < signals.length; i++) {
	    controller.getMainWindow().getDeviceView().getData().addSignal(signals[i]);
	  }
	}
	
	// One timestamp is made per run and passed to every saveFile call, both the first setup save
	// and each auto-save.
	String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
	if (controller.getAutoSaveFlags()[0]) {
	  // With no save directory set, the user is asked for one; index 0 is then read as if a
	  // directory now exists.
	  if ((controller.getSaveDirectories() == null) || (controller.getSaveDirectories().length == 0)) {
	    controller.chooseDirectory(0);
	  }
	  // If the setup cannot be saved, run returns after the dialog, with no command sent and no
	  // cleanup.
	  if (!controller.saveFile(controller.getSaveDirectories()[0], timestamp, setup, null, null)) {
	    System.err.println("setup could not saved");
	    JOptionPane.showMessageDialog(controller.getMainWindow(), "Setup could not saved.", "Error", JOptionPane.ERROR_MESSAGE);
	    return;
	  }
	}
	
	int[] channelSetupCmd = ((CsxDevice)device).buildChannelSetupCmd(
										   ((MeasurementSetup_SCX_Timedata)setup).getSelectedChannels(), 
										   ((MeasurementSetup_SCX_Timedata)setup).getContactBoard());
	// Sent without retry or acknowledgement; a failure sets error 9 and goes straight to cleanup.
	boolean success = controller.getCommLink().sendCommand(channelSetupCmd);
	
	if (!success) {
	  System.err.println("Error starting Measurement");
	  setErrorCode(9);
	  setCommand(channelSetupCmd);
	  requestStop();
	}
	if (!success) {
	  cleanUpMeasurement();
	} else {
	  controller.getCommLink().setWaitEnabled(false);
	  ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setString("measuring...");
	  ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setIndeterminate(true);
	  
	  long autoSaveLastSaveTime = System.currentTimeMillis();
	  int autoSaveLastSignalLength = 0;
	  
	  if ((signals != null) && (signals.length > 0)) {
	    autoSaveLastSignalLength = signals[0].getLength();
	  }
	  while ((((MeasurementPanel)controller.getMainWindow().getDeviceView()).getToggleButton().isSelected()) && (!stopRequested))
	  {
	    if (controller.getAutoSaveFlags()[0]) {
	      // Saves only when both the interval has passed and the first signal has grown. For
	      // example, with 1000 samples at the last save and 1500 now, a save records 1500. A
	      // failed save keeps the old time and length, so it is tried again on the next pass.
	      if ((System.currentTimeMillis() - autoSaveLastSaveTime > controller.autoSaveIntervalMs) && (signals != null) && (signals.length > 0) && (signals[0].getLength() > autoSaveLastSignalLength))
	      {
		if (controller.saveFile(controller.getSaveDirectories()[0], timestamp, setup, null, signals))
		{
		  autoSaveLastSaveTime = System.currentTimeMillis();
		  autoSaveLastSignalLength = signals[0].getLength();
		}
	      }
	    }
	    MathDspUtils.sleepMillis(10);
	  }
	  // Sends the data command with ack to stop streaming. cleanUpMeasurement then sends it again
	  // through stopMeasurement unless a reset was requested.
	  sendStopCommand();
	  cleanUpMeasurement();
	}
      }
    }
    
    /**
     * Sends the stop/data command and records error 9 on failure.
     */
    private void sendStopCommand() {
      // The start command with false serves as the stop. Unlike the channel setup, it waits for an
      // acknowledgement, and a failure sets error 9.
      int[] dataCommand = CsxDevice.buildStartCmd(false);
      boolean success = controller.getCommLink().sendCommandAndWaitAck(dataCommand);
      
      if (!success) {
	System.err.println("Error stop Measurement");
	setErrorCode(9);
	setCommand(dataCommand);
	requestStop();
      }
    }
    
    /**
     * Closes the device, resets the progress bar and toggle, and sets state 2, or -1 with the
     * error message printed after a requested stop.
     */
    private void cleanUpMeasurement() {
      if (!resetRequested) {
	stopMeasurement();
      }
      device.closeDevice();
      
      ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setIndeterminate(false);
      ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
      ((MeasurementPanel)controller.getMainWindow().getDeviceView()).getProgressBar().setString("0%");
      
      if (!stopRequested) {
	state = 2;
      } else {
	state = -1;
	MathDspUtils.printTimestamped(getErrorMessage()); 
      }
    } 	
    /*
     * Stops the device, sends the stop command and updates the state.
     */
    @Override
    public final void stopMeasurement() {
      // Closes the device before sending the stop command, then sets the state from stopRequested.
      device.closeDevice();
      sendStopCommand();
      
      if (!stopRequested) {
	this.state = 2;
      } else
	this.state = -1;
    }
  }

