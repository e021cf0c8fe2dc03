package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.gui.MeasurementPanel2;
import de.dalrero.javagui.gui.MeasurementPanel5;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device10V;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.PolyPotDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;

/** 
 * This class handles the measurement of PgStat measurements.
 * Note that the device used as base must be an {@link Isx5v2Device}.
 * It reports transferred data items as {@link Double}[].
 */
public final class PageStatStreamer extends MeasurementThread {
   /** The base device. */
   private Isx5v2Device isx5Device;
   /** The setup of the measurement. */
   private MeasurementSetup5 measurementSetup;
   /** A buffer for the data of the sub-devices. */
   private Vector<Object[]>[] channelData;
   /** If 'true', the user is asked when the setup is not compensated.
    * @see #setAskForCalibration(boolean) */
   private boolean askForCalibration = true;
   /** A vector for the {@link DeviceWatcher} threads of this streamer. */
   private Vector<DeviceWatcher> watchers;
   /** The status of the channel slots. */
   private int[] channelStatus;

   /** Creates a new streamer thread.
    * @param controller A reference to the controller thread.
    * @param setup The measurement setup.
    * @see Isx5v2Device
    * @see MeasurementSetup5 */
   public PageStatStreamer(MainController controller, Device device, MeasurementSetup5 setup) {
      this(controller, device, setup, (byte) 0);
   }

   /** Creates a new streamer thread.
    * @param controller A reference to the controller thread.
    * @param setup The measurement setup.
    * @see Isx5v2Device
    * @see MeasurementSetup5 */
   private PageStatStreamer(MainController controller, Device device, MeasurementSetup5 setup, byte tag) {
      // Each slot of the base device gets one channelStatus and one channelData entry. Slots in
      // the setup's active list start at 0 and all others at -3. A -3 slot never reaches 2, -1 or
      // -2 unless requestStop() overwrites it, so isFinished() stays false until a stop is
      // requested.
      super("StreamerXChPgStat " + Integer.toHexString(device.getId()));
      this.controller = controller;
      this.isx5Device = (Isx5v2Device) device;
      this.measurementSetup = setup;
      channelStatus = new int[isx5Device.getDeviceCount()];
      channelData = new Vector[isx5Device.getDeviceCount()];
      int[] activeChannels = setup.getActiveChannels();
      for(int i = 0; i < channelStatus.length; i++) {
         if(MathUtil.contains(activeChannels, i)) channelStatus[i] = 0;
         else channelStatus[i] = -3;
      }
   }

   /** If 'true', the user is asked when the setup is not compensated.
    * @see #askForCalibration */
   public final void setAskForCalibration(boolean askForCalibration) {
      this.askForCalibration = askForCalibration;
   }

   /**
    * The order of steps is: drain old data from each sub-device, then per slot start a watcher,
    * select the slot, send the setup and check compensation, then optionally ask the user, then
    * start all slots together and wait for the watchers. Any failed send ends the run through
    * abortRun(), which also closes the open batch.
    */
   @Override
   public final void run() {
      int i, j;
      // Mark this streamer thread as running.
      controller.activeStreamers.addElement(this);
      // Get the active channels.
      int[] activeChannels = measurementSetup.getActiveChannels();
      // Initialize the channelData[] vectors.
      for(i = 0; i < channelData.length; i++) {
         channelData[i] = new Vector<Object[]>();
      }
      watchers = new Vector<DeviceWatcher>();
      Vector<Integer> calibrationStatus = new Vector<Integer>();
      // Each active channel is handled alone, inside its own command batch, so the slot-select
      // command only applies to that sub-device's setup commands.
      for(int ch = 0; ch < activeChannels.length; ch++) {
         // Remove old frequency spectra from the subdevices.
         if(isx5Device.getDevice(activeChannels[ch]) instanceof EpcosDevice) {
            while(((EpcosDevice) isx5Device.getDevice(activeChannels[ch])).pollSpectra() != null);
            while(((EpcosDevice) isx5Device.getDevice(activeChannels[ch])).pollEvent() != null);
         } else {
            while(((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).pollSpectra() != null);
            while(((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).takePendingEvent() != null);
         }

         // Only slots still at status 0 are configured. A slot already changed by requestStop()
         // (-1) is skipped here, and the final start command below is then not sent.
         if(channelStatus[activeChannels[ch]] == 0) {
            watchers.addElement(new DeviceWatcher(isx5Device.getDevice(activeChannels[ch]), (PgStatSetup) measurementSetup.getSetup(activeChannels[ch])));
            // The watcher is started before the setup is sent. Events and spectra that arrive
            // during configuration are therefore collected rather than lost.
            watchers.lastElement().start();
            controller.getCommLink().lock();
            //
            // Switch to the active channel.
            int[] cmd = Isx5v2Device.buildSlotSelectCommand(new int[] {activeChannels[ch]});
            if(!controller.getCommLink().sendCommand(cmd)) {
               setErrorCode(17);
               setCommand(cmd);
               abortRun();
               return;
            }
            //
            // Send the setup.
            if(isx5Device.getDevice(activeChannels[ch]) instanceof EpcosDevice) {
               if(!sendSetupToEpcos((EpcosDevice) isx5Device.getDevice(activeChannels[ch]), (PgStatSetup) measurementSetup.getSetup(activeChannels[ch]))) {
                  abortRun();
                  return;
               }
               ((EpcosDevice) isx5Device.getDevice(activeChannels[ch])).setFrequencies(
                     ((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).getChannels(),
                     ((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).getFrequencyTables()[0]);
               //
               // ...and apply the channels.
               cmd = ((EpcosDevice) isx5Device.getDevice(activeChannels[ch]))
                     .buildChannelSelectCmd(((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).getChannels());
               if(!controller.getCommLink().sendCommand(cmd)) {
                  setErrorCode(6);
                  setCommand(cmd);
                  abortRun();
                  return;
               }
            } else {
               // A firmware version of -1 is read as 0, so the "fwVer < 31" check below treats an
               // unknown version as old firmware.
               int fwVer = 0;
               if(((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getFirmwareInfo().getArmFirmware() != -1) {
                  fwVer = ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getFirmwareInfo().getArmFirmware();
               }
               int fwProject = ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getFirmwareProject();
               if(!sendSetupToPgStat((PGStatDevice) isx5Device.getDevice(activeChannels[ch]), (PgStatSetup) measurementSetup.getSetup(activeChannels[ch]))) {
                  abortRun();
                  return;
               }
               ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).initImpedanceSpectra(
                     ((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).getChannels(),
                     ((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).getFrequencyTables(),
                     ((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).getImpedanceIds(),
                     ((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).getPgStatImpedanceIds());
               //
               // Extra command for PolyPots with a Basic or Advanced frontend and older firmware.
               if(fwProject == 21 && fwVer < 31 && isx5Device.getDevice(activeChannels[ch]) instanceof PolyPotDevice && ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getFrontend() != null && (((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getFrontend() instanceof BasicFrontEnd || ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getFrontend() instanceof AdvancedFrontEnd) && ((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).usesSpecialType()) {
                  // Only the static command builder is used. This call has no effect on the
                  // outcome.
                  isx5Device.getDevice(activeChannels[ch]);
                  int[] bytes = PGStatDevice.buildDefaultCmd138();
                  if(!controller.getCommLink().sendCommand(bytes)) {
                     setErrorCode(20);
                     setCommand(bytes);
                     abortRun();
                     return;
                  }
               }
               //
               // And select the channels.
               if(((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).isPolypot()) {
                  //
                  // Polypots: select the active master channels first.
                  PgStatSetup pgSetup = (PgStatSetup) measurementSetup.getSetup(activeChannels[ch]);
                  // The channel mask keeps only bits that appear in the device's channel map. Map
                  // entries are 1-based: a map entry of 3 tests and sets bit 2 (value 4).
                  int channels = pgSetup.getChannels();
                  int maskChannels = 0;
                  int[] channelMap = ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getChannelMap();
                  for(int c = 0; c < channelMap.length; c++) {
                     // The shift binds weaker than the subtraction, so "1 << channelMap[c] - 1" is
                     // 1 << (channelMap[c] - 1).
                     if((channels & (1 << channelMap[c] - 1)) != 0) maskChannels |= 1 << channelMap[c] - 1;
                  }
                  int[] bytes = ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).buildChannelMaskCmd(maskChannels);
                  if(!controller.getCommLink().sendCommand(bytes)) {
                     setErrorCode(6);
                     setCommand(bytes);
                     abortRun();
                     return;
                  }
                  // After the 'mask channels', the single master/slave combinations have to be selected:
                  ArrayList channelList = pgSetup.getMasterSlaveCombinations();
                  // Every master/slave combination is filtered against the active channel bits and
                  // then sent as its own command. A combination whose first (master) channel is
                  // inactive is skipped entirely.
                  for(int c = 0; c < channelList.size(); c++) {
                     // Mask the current combination.
                     ArrayList<Integer> maskedList = new ArrayList<Integer>();
                     for(int i2 = 0; i2 < ((int[]) channelList.get(c)).length; i2++) {
                        // Example: channels = 0b0101 and combination {1, 2, 3}. Master 1 is active
                        // and slave 2 is dropped, so {1, 3} is sent.
                        if(i2 == 0 && (channels & (1 << (((int[]) channelList.get(c))[i2] - 1))) == 0) {
                           // The current master channel is not active.
                           // Do not use this combination.
                           break;
                        }
                        // But still keep a list of the masked values.
                        if((channels & (1 << (((int[]) channelList.get(c))[i2] - 1))) != 0) {
                           maskedList.add(((int[]) channelList.get(c))[i2]);

                        }
                     }
                     // An empty list only occurs when the master is inactive or the combination is
                     // empty. In that case no command is sent.
                     if(maskedList.size() > 0) {
                        //
                        // The first element of the masked list is the master channel.
                        int[] bytesArray = new int[maskedList.size()];
                        for(int i3 = 0; i3 < bytesArray.length; i3++) {
                           bytesArray[i3] = maskedList.get(i3);
                        }
                        int[] bytes1 = ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).buildChannelsCmd(bytesArray);
                        if(!controller.getCommLink().sendCommand(bytes1)) {
                           setErrorCode(6);
                           setCommand(bytes1);
                           abortRun();
                           return;
                        }
                     }
                  }
               } else {
                  // Use the standard command.
                  int[] bytes = ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).buildChannelMaskCmd(((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).getChannels());
                  if(!controller.getCommLink().sendCommand(bytes)) {
                     setErrorCode(6);
                     setCommand(bytes);
                     abortRun();
                     return;
                  }
               }
            }
            //
            // Check if the device is compensated.
            if(((PgStatSetup) measurementSetup.getSetup(activeChannels[ch])).hasPgStatImpedance()) {
               // Compensation is polled for up to about 100 × 10 ms. After a timeout the loop just
               // logs and goes on; the state may still read -1 and is then not counted as
               // uncompensated.
               int repeat;
               if(isx5Device.getDevice(activeChannels[ch]) instanceof EpcosDevice) {
                  ((EpcosDevice) isx5Device.getDevice(activeChannels[ch])).resetMode();
                  isx5Device.getDevice(activeChannels[ch]);
                  int[] bytes = EpcosDevice.buildModeSelectCmd();
                  if(!controller.getCommLink().sendCommand(bytes)) {
                     setErrorCode(21);
                     setCommand(bytes);
                     abortRun();
                     return;
                  }
                  // The -1 state comes from resetMode() above and stays until the device answers
                  // the mode-select command.
                  repeat = 100;
                  while(((EpcosDevice) isx5Device.getDevice(activeChannels[ch])).getMode() == -1) {
                     if(repeat-- <= 0) break;
                     MathDspUtils.sleepMillis(10);
                  }
                  if(repeat <= 0) MathDspUtils.printTimestamped("getCompensationStatus() (Timeout)");
                  // A mode of 0 marks this slot as uncompensated, which triggers the confirmation
                  // dialog and status 2 in the hardware view.
                  if(((EpcosDevice) isx5Device.getDevice(activeChannels[ch])).getMode() == 0) calibrationStatus.addElement(activeChannels[ch]);
               } else {
                  ((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).resetBufferState();
                  isx5Device.getDevice(activeChannels[ch]);
                  int[] bytes = PGStatDevice.buildStopCmd();
                  if(!controller.getCommLink().sendCommand(bytes)) {
                     setErrorCode(21);
                     setCommand(bytes);
                     abortRun();
                     return;
                  }
                  // Same wait as the Epcos branch, but it watches the buffer state reset by
                  // resetBufferState() before the stop command.
                  repeat = 100;
                  while(((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getBufferState() == -1) {
                     if(repeat-- <= 0) break;
                     MathDspUtils.sleepMillis(10);
                  }
                  if(repeat <= 0) MathDspUtils.printTimestamped("getCompensationStatus() (Timeout)");
                  if(((PGStatDevice) isx5Device.getDevice(activeChannels[ch])).getBufferState() == 0) calibrationStatus.addElement(activeChannels[ch]);
               }
            }
            controller.getCommLink().unlock();
         }
      }

      // Only the first active channel's device decides the bypass, even when several modules are
      // uncompensated. This assumes activeChannels is not empty.
      if(calibrationStatus.size() != 0 && askForCalibration) {
         // For PolyPots with a BasicFrontEnd or an AdvancedFrontEnd the user is not asked.
         boolean bypass = isx5Device.getDevice(activeChannels[0]) instanceof PolyPotDevice && ((PolyPotDevice) isx5Device.getDevice(activeChannels[0])).getFrontend() != null && (((PolyPotDevice) isx5Device.getDevice(activeChannels[0])).getFrontend() instanceof BasicFrontEnd || ((PolyPotDevice) isx5Device.getDevice(activeChannels[0])).getFrontend() instanceof AdvancedFrontEnd);
         if(!bypass) {
            int res = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                  "The configured setup contains impedance measurement and is not compensated on all modules.\nProceed uncompensated?",
                  "Setup is not compensated", JOptionPane.YES_NO_OPTION);
            // When the user declines, the streamer stops without sending the start command.
            // Watchers that are already running get stopped=true through requestStop(). The batch
            // was already closed by endBatch() in the loop.
            if(res != JOptionPane.YES_OPTION) {
               // Remove this streamer from the list of running streamers.
               requestStop();
               controller.activeStreamers.removeElement(this);
               return;
            }
         }
      }

      // A stop requested before or during configuration ends the run without the start command.
      boolean stopRequested = false;
      for(j = 0; j < activeChannels.length; j++) {
         if(channelStatus[activeChannels[j]] == -1) stopRequested = true;
      }
      if(stopRequested) {
         requestStop();
         controller.activeStreamers.removeElement(this);
         return;
      }
      //
      // Start the measurement.
      controller.getCommLink().lock();
      //
      // Select the active channels.
      int[] cmd = Isx5v2Device.buildSlotSelectCommand(activeChannels);
      // All active slots are selected at once, so the single start command below reaches every
      // configured module together.
      if(!controller.getCommLink().sendCommand(cmd)) {
         setErrorCode(17);
         setCommand(cmd);
         abortRun();
         return;
      }
      int[] bytes;
      // The type of the first active device chooses the start command for all selected slots.
      // Mixed Epcos and PGStat slots would all receive that one command.
      if(isx5Device.getDevice(activeChannels[0]) instanceof EpcosDevice) {
         isx5Device.getDevice(activeChannels[0]);
         bytes = EpcosDevice.buildBurstCmd(true, 0);
      } else {
         isx5Device.getDevice(activeChannels[0]);
         bytes = PGStatDevice.buildCommand176(true, 0);
      }
      if(!controller.getCommLink().sendCommand(bytes)) {
         setErrorCode(9);
         setCommand(bytes);
         abortRun();
         return;
      }
      controller.getCommLink().unlock();

      // Show the active channels in the hardware view.
      for(j = 0; j < activeChannels.length; j++) {
         // Status 1 marks the channel as running. It only becomes 2 in the cleanup below if
         // requestStop() set it to -1 first.
         if(channelStatus[activeChannels[j]] == 0) channelStatus[activeChannels[j]] = 1;

         // Any panel that is not a MeasurementPanel2 is cast to MeasurementPanel5. Another panel
         // type would throw a ClassCastException here.
         if(controller.getMainWindow().getDeviceView() instanceof MeasurementPanel2) {
            if(calibrationStatus.contains(activeChannels[j])) {
               ((MeasurementPanel2) controller.getMainWindow().getDeviceView()).getChannelView().setChannelStatus(activeChannels[j], 2);
            } else {
               ((MeasurementPanel2) controller.getMainWindow().getDeviceView()).getChannelView().setChannelStatus(activeChannels[j], 1);
            }
         } else {
            if(calibrationStatus.contains(activeChannels[j])) {
               ((MeasurementPanel5) controller.getMainWindow().getDeviceView()).getHardwareView().setChannelStatus(activeChannels[j], 2);
            } else {
               ((MeasurementPanel5) controller.getMainWindow().getDeviceView()).getHardwareView().setChannelStatus(activeChannels[j], 1);
            }
         }
      }
      // Wait until the watchers finished and exit then.
      for(i = 0; i < watchers.size(); i++) {
         try {
            watchers.get(i).join();
         } catch(InterruptedException e) {
            e.printStackTrace();
         }
      }
      // Remove this streamer from the list of running streamers.
      controller.activeStreamers.removeElement(this);
      // Clean the channelStatus[]
      for(i = 0; i < channelStatus.length; i++) {
         // Slots stopped through requestStop() (-1) are marked finished (2). Slots still at 1 keep
         // that value.
         if(channelStatus[i] == -1) channelStatus[i] = 2;
      }
   }

   /** Sends the setup to the EpcosDevice.
    * @param device The device to send the setup to.
    * @param setup The setup to send.
    * @return Returns 'true', if the setup could be sent without errors. */
   private boolean sendSetupToEpcos(EpcosDevice device, PgStatSetup setup) {
      // The sends stop at the first failure. The return value is false exactly when
      // setErrorCode/setCommand have recorded the failing command.
      boolean wasSend = true;
      //
      // Transfer impedance configuration.
      for(int il = 0; il < setup.getImpedanceLineCount(); il++) {
         double[] tmp = setup.getImpedanceLine(il);
         // Each impedance line holds start, stop, two integer parameters and two doubles, in that
         // order. The indices must match the layout used by PgStatSetup.
         int[] cmd = device.buildSweepCmd(tmp[0], tmp[1], (int) tmp[2], (int) tmp[3], tmp[4], tmp[5]);
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setErrorCode(18);
            setCommand(cmd);
            return wasSend;
         }
      }

      //
      // Set the phase configuration.
      for(int ph = 0; ph < setup.getPhaseCount(); ph++) {
         int repeat = setup.getPhaseRepeat(ph);
         // A phase's block list is sent "repeat" times in a row. With repeat 0 the phase sends
         // nothing.
         for(int r = 0; r < repeat; r++) {
            for(int bl = 0; bl < setup.getPhaseBlockCount(ph); bl++) {
               double[][] tmp = setup.getBlock(ph, bl);
               // Index 8 of the block is left out for Epcos devices. Only the PGStat path with IDs
               // passes it.
               int[] cmd = device.buildMeasureCmd((int) tmp[0][0], (int) tmp[1][0], (int) tmp[2][0], tmp[3],
                     (int) tmp[4][0], (int) tmp[5][0], tmp[6][0], (int) tmp[7][0], tmp[9][0], tmp[10][0]);
               wasSend &= controller.getCommLink().sendCommand(cmd);
               if(!wasSend) {
                  setErrorCode(2);
                  setCommand(cmd);
                  return wasSend;
               }
            }
         }
      }
      //
      return wasSend;
   }

   /** Sends the setup to the PGStatDevice.
    * @param device The device to send the setup to.
    * @param setup The setup to send.
    * @return Returns 'true', if the setup could be sent without errors. */
   private boolean sendSetupToPgStat(PGStatDevice device, PgStatSetup setup) {
      //
      // Configure the measurement speed.
      int[] cmd = device.buildMeasureSpeedCmd(setup.getMeasureSpeedClass());
      // The speed class is always sent. All following settings are sent only if they differ from
      // PgStatSetup.unsetValue.
      boolean wasSend = true;
      wasSend &= controller.getCommLink().sendCommand(cmd);
      if(!wasSend) {
         setErrorCode(1);
         setCommand(cmd);
         return wasSend;
      }
      //
      // Configure the measurement.
      if(setup.getMeasureConfig() != PgStatSetup.unsetValue) {
         cmd = device.buildConfigCmd(setup.getMeasureConfig());
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setErrorCode(19);
            setCommand(cmd);
            return wasSend;
         }
      }
      //
      // Configure the cell state after the measurement.
      if(setup.getCellOnAfterMeasurement() != PgStatSetup.unsetValue) {
         // The cell-state flag is true only for the value 1. Any other set value switches the cell
         // off after the measurement.
         cmd = device.buildStateCmd14(setup.getCellOnAfterMeasurement() == 1);
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            // This failure records the command without setting an error code, like the TIA,
            // integrator, snubber, gain and DAC steps below.
            setCommand(cmd);
            return wasSend;
         }
      }
      //
      // Configure the bandwidth.
      if(setup.getBandwidth() != PgStatSetup.unsetValue) {
         cmd = device.buildBandwidthCmd(setup.getBandwidth());
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setErrorCode(35);
            setCommand(cmd);
            return wasSend;
         }
      }
      //
      // Configure the TIA bandwidth.
      if(setup.getTiaBandwidth() != PgStatSetup.unsetValue) {
         cmd = device.buildTiaBandwidthCmd(setup.getTiaBandwidth());
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setCommand(cmd);
            return wasSend;
         }
      }
      //
      // Configure the integrator.
      if(setup.getIntegrator() != PgStatSetup.unsetValue) {
         cmd = device.buildIntegratorCmd(setup.getIntegrator());
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setCommand(cmd);
            return wasSend;
         }
      }
      if(setup.getSnubber() != PgStatSetup.unsetValue) {
         cmd = device.buildSnubberCmd(setup.getSnubber());
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setCommand(cmd);
            return wasSend;
         }
      }
      //
      // Configure the voltage gain.
      if(setup.getVoltageGain() != PgStatSetup.unsetValue) {
         cmd = device.buildVoltageGainCmd(setup.getVoltageGain());
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setCommand(cmd);
            return wasSend;
         }
      }
      //
      // Configure the DAC.
      if(setup.getSettingMode() != PgStatSetup.unsetValue) {
         cmd = device.buildDacConfigCmd(setup.getSettingMode());
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setCommand(cmd);
            return wasSend;
         }
      }
      //
      // Transfer impedance configuration.
      for(int il = 0; il < setup.getImpedanceLineCount(); il++) {
         double[] tmp = setup.getImpedanceLine(il);
         // Device10V gets the short sweep and measure commands. Other PGStat devices get the full
         // variants with extra fields (indices 6 to 8 of the line, index 8 of the block).
         if(device instanceof Device10V) {
            cmd = device.buildSweepCmd(tmp[0], tmp[1], (int) tmp[2], (int) tmp[3], tmp[4], tmp[5]);
         } else {
            cmd = device.buildSweepCmdFull(tmp[0], tmp[1], (int) tmp[2], (int) tmp[3], tmp[4], tmp[5], (int) tmp[6], tmp[7], (int) tmp[8]);
         }
         wasSend &= controller.getCommLink().sendCommand(cmd);
         if(!wasSend) {
            setErrorCode(18);
            setCommand(cmd);
            return wasSend;
         }
      }
      //
      // Set the phase configuration.
      for(int ph = 0; ph < setup.getPhaseCount(); ph++) {
         int repeat = setup.getPhaseRepeat(ph);
         for(int r = 0; r < repeat; r++) {
            for(int bl = 0; bl < setup.getPhaseBlockCount(ph); bl++) {
               double[][] tmp = setup.getBlock(ph, bl);
               if(device instanceof Device10V) {
                  cmd = device.buildMeasureCmd((int) tmp[0][0], (int) tmp[1][0], (int) tmp[2][0], tmp[3],
                        (int) tmp[4][0], (int) tmp[5][0], tmp[6][0], (int) tmp[7][0], tmp[9][0], tmp[10][0]);
               } else {
                  cmd = device.buildMeasureCmdWithId((int) tmp[0][0], (int) tmp[1][0], (int) tmp[2][0], tmp[3],
                        (int) tmp[4][0], (int) tmp[5][0], tmp[6][0], (int) tmp[7][0], (int) tmp[8][0], tmp[9][0], tmp[10][0]);
               }
               wasSend &= controller.getCommLink().sendCommand(cmd);
               if(!wasSend) {
                  setErrorCode(2);
                  setCommand(cmd);
                  return wasSend;
               }
            }
         }
      }
      //
      return wasSend;
   }

   @Override
   public final Object getSetup() {
      return measurementSetup;
   }

   @Override
   public final void requestStop() {
      // watchers is null until run() starts, so a stop before then only marks the slots.
      if(watchers != null) {
         for(int i = 0; i < watchers.size(); i++) {
            watchers.get(i).stopped = true;
         }
      }
      for(int i = 0; i < channelStatus.length; i++) {
         // Every slot, even an inactive one (-3), becomes -1. This makes isFinished() true.
         channelStatus[i] = -1;
      }
   }

   /** Stops the measurement, see {@link #requestStop()}. */
   @Override
   public final void stopMeasurement() {
      requestStop();
   }

   @Override
   public final int[] getState() {
      // The live array is returned, so callers see later status changes.
      return channelStatus;
   }

   /** Returns 'true' if every channel slot has the status 2, -1 or -2. */
   @Override
   public final boolean isFinished() {
      for(int i = 0; i < channelStatus.length; i++) {
         if(channelStatus[i] != 2 && channelStatus[i] != -1 && channelStatus[i] != -2) return false;
      }
      return true;
   }

   /** Returns 'true' if any channel slot has the busy status -2. */
   @Override
   public final boolean isBusy() {
      for(int i = 0; i < channelStatus.length; i++) {
         if(channelStatus[i] == -2) return true;
      }
      return false;
   }

   /** Takes the next queued data item of each channel slot.
    * Returns 'null' if no data was queued. */
   public final Object[][] takeData() {
      int i;
      int subDeviceCount = isx5Device.getDeviceCount();
      Object[][] spec;
      // In wide layout the result always has 32 entries, independent of the sub-device count. The
      // data loop assumes subDeviceCount is at most 32.
      if(controller.advancedMode) spec = new Object[32][];
      else spec = new Object[subDeviceCount][];
      // True if data was found.
      boolean anyData = false;
      // At most one queued item per slot is taken per call, so one call returns one row of data
      // across all slots.
      for(i = 0; i < subDeviceCount; i++) {
         if(channelData[i].size() > 0) {
            spec[i] = channelData[i].remove(0);
            anyData = true;
         }
      }
      // If the wide layout is used, copy the first two entries over the list.
      if(controller.advancedMode) {
         // The entries of slots 0 and 1 are repeated into every following pair. In wide layout
         // anyData is therefore always true once the array has more than two entries, so null is
         // never returned.
         for(i = 2; i < spec.length; i += 2) {
            spec[i] = spec[0];
            spec[i + 1] = spec[1];
            anyData = true;
         }
      }
      //
      if(anyData) return spec;
      return null;
   }

   /** This method stores data from the device watchers in this class.
    * @param spec The spectra to be stored. */
   private void storeSpecs(FrequencySpectrum[] spec, Device device) {
      int channelNumber;
      // Data from a device that is no longer attached to the base device (-1) is dropped.
      if((channelNumber = isx5Device.findDeviceIndex(device)) == -1) return;
      channelData[channelNumber].addElement(spec);
   }

   /** This method stores data from the device watchers in this class.
    * @param data The data to be stored. */
   private void storeValues(double[] data, Device device) {
      int channelNumber;
      if((channelNumber = isx5Device.findDeviceIndex(device)) == -1) return;
      // The primitive values are boxed into Double[], the item type that the class reports to
      // consumers.
      Double[] values = new Double[data.length];
      for(int i = 0; i < values.length; i++)
         values[i] = data[i];
      channelData[channelNumber].addElement(values);
   }

   /** This thread runs until the measurement is finished. */
   final class DeviceWatcher extends Thread {
      /** The device to watch. */
      private EpcosDevice compensatingDevice = null;
      /** The PGStat device to watch. */
      private PGStatDevice pgStatDevice = null;
      /** The setup of the device. */
      private PgStatSetup setup;
      /** The channel index of the device. */
      private int channelIndex;
      /** If this is true, the thread should stop. */
      private boolean stopped;
      /** The owning streamer. */
      private PageStatStreamer owner;
      private int[] statusFlags;

      /** Starts a new device watcher.
       * @param device The device to watch. */
      public DeviceWatcher(Device device, PgStatSetup setup) {
         super ("DeviceWatcher-0x" + Integer.toHexString(device.getId()));
         owner = PageStatStreamer.this;
         Vector<double[]> buffer = new Vector<double[]>();
         // One flag per bit of the 16 lowest channel bits. Only these flags decide when the
         // watcher may leave without a stop request.
         statusFlags = new int[16];
         if(device instanceof EpcosDevice) this.compensatingDevice = (EpcosDevice) device;
         else this.pgStatDevice = (PGStatDevice) device;
         this.channelIndex = isx5Device.indexOfDevice(device);
         this.setup = setup;
         stopped = false;
         for(int i = 0; i < statusFlags.length; i++) {
            // Example: channels = 0b0110 sets flags 1 and 2. Nothing here resets the flags, so the
            // loop only ends on stopped once any channel is set.
            if((this.setup.getChannels() & (1 << i)) != 0) statusFlags[i] = 1;
            else statusFlags[i] = 0;
         }
      }

      @Override
      public final void run() {
         // Watch the spectra FIFO.
         FrequencySpectrum[] spectra;
         double[] data;
         FrequencySpectrum[] pendingSpectra;
         double[] pendingData;
         // stopped is written by another thread but is not volatile. The loop relies on it
         // becoming visible eventually.
         while(!stopped) {
            boolean dataChanged = false;
            // Check for new monitoring values.
            if(compensatingDevice != null) {
               // Events are drained before spectra in each pass, so a pass that finds data goes on
               // without sleeping.
               data = compensatingDevice.pollEvent();
               if(data != null) {
                  dataChanged = true;
                  //
                  // Store the values.
                  owner.storeValues(data, compensatingDevice);
               }
            }

            if(pgStatDevice != null) {
               pendingData = pgStatDevice.takePendingEvent();
               if(pendingData != null) {
                  dataChanged = true;
                  //
                  // Store the values.
                  owner.storeValues(pendingData, pgStatDevice);
               }
            }

            if (compensatingDevice != null) {
               spectra = compensatingDevice.pollSpectra();
               if (spectra != null) {
                  dataChanged = true;
                  //
                  owner.storeSpecs(spectra, compensatingDevice);
               }
            }

            if(pgStatDevice != null) {
               pendingSpectra = pgStatDevice.pollSpectra();
               if(pendingSpectra != null) {
                  dataChanged = true;
                  //
                  owner.storeSpecs(pendingSpectra, pgStatDevice);
               }
            }
            // If no new data was found sleep a bit before searching again.
            if(!dataChanged) {
               // Only leave if all streams have finished, to make sure to really get every value.
               boolean allStatusZero = true;
               for(int i = 0; i < statusFlags.length; i++) {
                  allStatusZero &= statusFlags[i] == 0;
               }
               // A watcher whose setup selects no channel leaves after the first empty pass.
               if(allStatusZero) break;
               // Sleep a little, before checking again.
               MathDspUtils.sleepMillis(10);
            }
         }
         // Stop the measurement.
         owner.controller.getCommLink().lock();
         int[] cmd;
         if(compensatingDevice != null) {
            owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] {owner.isx5Device.indexOfDevice(compensatingDevice)}));
            cmd = EpcosDevice.buildBurstCmd(false, 0);
            owner.controller.getCommLink().sendCommand(cmd);
         } else {
            owner.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] {owner.isx5Device.indexOfDevice(pgStatDevice)}));
            cmd = PGStatDevice.buildCommand176(false, 0);
            owner.controller.getCommLink().sendCommand(cmd);
         }
         owner.controller.getCommLink().unlock();

         if(compensatingDevice != null) {
            // Streaming is stopped on the device object after the stop command has been sent.
            compensatingDevice.stopStreaming();
         } else {
            pgStatDevice.stopStreaming();
         }
         //
         if(owner.controller.getMainWindow().getDeviceView() instanceof MeasurementPanel2) {
            ((MeasurementPanel2) owner.controller.getMainWindow().getDeviceView()).getChannelView().setChannelStatus(channelIndex, 0);
         } else {
            ((MeasurementPanel5) owner.controller.getMainWindow().getDeviceView()).getHardwareView().setChannelStatus(channelIndex, 0);
         }
      }
   }

   private void abortRun() {
      // The batch is closed first, because every caller fails between beginBatch() and endBatch().
      controller.getCommLink().unlock();
      requestStop();
      controller.activeStreamers.removeElement(this);
   }
}
