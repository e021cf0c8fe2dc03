/*
 * Runs one EIT measurement on its own thread. It configures the sub device by sending a sequence
 * of commands over the controller's communication link, starts the measurement, then polls the
 * device for auxiliary, ECG, time trace and EIT data and queues each item for consumers. run does
 * setup, start and acquisition in that order. Its failure paths record an error code and the
 * failing command, then call finish, which stops the measurement, closes the device and sets the
 * final state. Consumers pull results through takeData and getSpectra, which share the queues with
 * the measuring thread under one-permit semaphores, and setTimestamp must be called before run for
 * a changed frame rate setup to be saved.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.currentsource.ChannelDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

/**
 * Class to do the measurement of StreamingDevices.
 */
public final class EitStreamer extends MeasurementThread {
  /**
   * The sub device being measured, cast from the Device passed to the constructor; the setup
   * commands below are built by this object.
   */
  private EitDevice eitDevice;
  private MeasurementSetup3 measurementSetup;
  /**
   * Spectra handed out one at a time by getSpectra and guarded by spectraLock; nothing in this
   * class adds to it.
   */
  private Vector<FrequencySpectrum[]> spectra;
  /**
   * First-in first-out queue of measured items, each either a Double array (aux, ECG or time trace
   * row) or an EitData array (one EIT frame); written by addData on the measurement thread, read
   * by takeData, guarded by dataLock.
   */
  private Vector<Object[]> dataQueue;
  /**
   * One-permit semaphore used as a mutex around dataQueue; spectraLock plays the same role for
   * spectra.
   */
  private Semaphore dataLock;
  private Semaphore spectraLock;
  /**
   * Stays empty until setTimestamp is called; run only saves a setup with a reduced frame rate
   * when this is non-empty.
   */
  private String timestamp = "";

  /**
   * Creates a new Streamer for measuring a subdevice.
   *
   * @param mainController Main controller to get connections and reference to measurements
   * @param subDev         Subdevice to measure from
   * @param setup          Setup object to use for measuring
   */
  public EitStreamer(final MainController mainController, final Device subDev,
                     final MeasurementSetup3 setup) {
    // The thread name ends with the sub device id in hex, e.g. id 26 gives
    // "StreamerEITsystem-0x1a".
    super("StreamerEITsystem-0x" + Integer.toHexString(subDev.getId()));
    // Inherited progress, state and request flags are reset so the new thread starts in state 0
    // with no stop or reset pending.
    progress = 0;
    state = 0;
    stopRequested = false;
    resetRequested = false;
    // Only a warning is printed here; the cast to EitDevice below throws a ClassCastException for
    // any other device type.
    if (!(subDev instanceof EitDevice)) {
      System.err.println("Please check the file Streamer_EITsystem if the " +
          "casting lines matches the subdevice " + subDev);
    }
    controller = mainController;
    // dataDevice is the device held by the MeasurementControl singleton, which can differ from the
    // sub device; the sweep branch passes it to the ChannelDevice current command.
    dataDevice = MeasurementControl.getInstance().getDevice();
    eitDevice = (EitDevice) subDev;
    measurementSetup = setup;
    dataQueue = new Vector<>();
    spectra = new Vector<>();
    // Both semaphores start with one permit so that acquire and release work as a lock.
    spectraLock = new Semaphore(1);
    dataLock = new Semaphore(1);
  }

  /**
   * Method which starts measurement thread.
   * Do the full measurement in this thread.
   */
  @Override
  public final void run() {
    // State -2 marks a disconnected device; this return skips finish, so no stop command is sent
    // and the device is not closed.
    if (!eitDevice.isConnected()) {
      state = -2;
      return;
    }
    // On an Isx3Device2 with EIT configured the EIT measurement is flagged as started; finish
    // clears this flag again on every exit that goes through it.
    if (MeasurementControl.getInstance().getDevice() instanceof Isx3Device2) {
      if (((Isx3Device2) MeasurementControl.getInstance().getDevice()).isEitConfigured()) {
        ((Isx3Device2) MeasurementControl.getInstance().getDevice()).setEitMeasurementStarted(true);
      }
    }
    try {
      if (!(eitDevice instanceof EitDevice)) {
        requestReset(true);
        finish();
        return;
      }
      // With ECG enabled in ECG measurement mode 1 the whole configuration block is skipped and
      // the device keeps its current setup; the start and acquisition part after the block still
      // runs.
      if (eitDevice.isEcgEnabled() &&
          (eitDevice.isEcgEnabled() &&
              measurementSetup.getEcgMeasurementMode() == 1)) {
        // some device setups should not be modified here if activated
      } else {
        // Reset sub device
        int[] cmd;
        double[] fminChannels, fmaxChannels,
            custom_frame_rate;
        int[] steps, scales;
        int[][] channels;
        int repeat, extIndex;
        double amplitude, amplitudeUnit, gain;
        int adcRange;
        boolean flag_change_framerate = false;
        MeasurementSetup3.MeasureMode measureMode;
        MeasurementSetup3.Boundary boundary;
        MeasurementSetup3.SwitchType switchType;
        int electrodeCount;
        ArrayList<Integer> info;
        double maxFrameRateFromSetup = 0.0;

        // A first reset is sent before the setup is read; error code 24 is shared with the reset
        // at the top of each loop iteration.
        cmd = eitDevice.buildResetCommand();
        if (!controller.getCommLink().sendCommand(cmd)) {
          setErrorCode(24);
          setCommand(cmd);
          requestReset(true);
          finish();
          return;
        }
        // read the measurement setup
        channels = measurementSetup.getCurrentExcitationSetting();
        fminChannels = measurementSetup.getStartFrequencies();
        fmaxChannels = measurementSetup.getStopFrequencies();
        // custom_frame_rate holds one raw PLL factor per setup entry; its length decides how many
        // times the configuration loop runs, so the other per-entry arrays must be at least that
        // long.
        custom_frame_rate = measurementSetup.getPllFactorsRaw();
        steps = measurementSetup.getStepCounts();
        scales = measurementSetup.getScaleTypes();
        repeat = measurementSetup.getRepeat();
        extIndex = measurementSetup.getExtPortChannel();
        electrodeCount = 0;
        // The first configured amplitude is divided by 1000, e.g. a setup value of 5 is sent as
        // 0.005, and the custom sampling log prints it in Ampere.
        amplitude = measurementSetup.getAmplitudes()[0] / 1000.0; // currentAmplitudes
        amplitudeUnit = measurementSetup.getAmplitudeUnits()[0]; // currentAmplitudeUnits
        gain = measurementSetup.getGain();
        adcRange = measurementSetup.getAdcRange();
        measureMode = measurementSetup.getMeasureMode();
        boundary = measurementSetup.getBoundary();
        switchType = measurementSetup.getSwitchType();

        measurementSetup.getChannelNames();
        // read, validate, set Channels

        if ((info = measurementSetup.hasChannelInfo()) != null) {
          eitDevice.setNumOfChannels(info.size());
        } else {
          eitDevice.setNumOfChannels(eitDevice.getChannelCount());
        }
        // The external module is only queried when the firmware reports at least two identifiers
        // and the second one is not 47; in every other case electrodeCount stays 0.
        if (eitDevice.getFirmwareInfo().getIdentifiers().length > 1) {
          if (eitDevice.getFirmwareInfo().getIdentifiers()[1] != 47) {
            // read the id of the connected external module
            electrodeCount = controller.getEitPlotController().readExternalPort();
          }
        }
        // Selecting an external port channel (extIndex >= 0) requires a detected module; with
        // electrodeCount 0 the user sees an error dialog and the run ends with a reset.
        if ((electrodeCount == 0) && (extIndex >= 0)) {
          JOptionPane.showMessageDialog(controller.getMainWindow(),
              "There is no external module connected with this device.", "", JOptionPane.ERROR_MESSAGE);
          requestReset(true);
          finish();
          return;
        }


        // ok carries failure out of the nested loops: each failed send records its error code and
        // command, sets ok false and breaks, and the check after the loop turns that into reset
        // and finish.
        boolean ok = true;
        // setup device
        for (int start_index = 0; start_index < custom_frame_rate.length; ++start_index) {
          // Sweep mode programs start and stop frequencies, step counts and scale types per entry;
          // the else branch programs explicit excitation and sampling frequency lists instead.
          if (measurementSetup.useCustomSampling == false) {
            final double fRate = custom_frame_rate[start_index];
            final double fMin = fminChannels[start_index];
            final double fMax = fmaxChannels[start_index];
            final int steps2 = steps[start_index];
            final int scales2 = scales[start_index];
            // Gain settings hold one byte row per injection combination; applyGains decides
            // between per-injection commands and a single DDS gain.
            final byte[][] gainPerInjCombi = measurementSetup.getGainSettings();

            // reset system
            cmd = eitDevice.buildResetCommand();
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(24);
              setCommand(cmd);
              ok = false;
              break;
            }

            // set burst count
            cmd = eitDevice.buildBurstCommand(repeat);
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(25);
              setCommand(cmd);
              ok = false;
              break;
            }

            // set amplitude
            if (eitDevice instanceof ChannelDevice) {
              cmd = ((ChannelDevice) eitDevice).buildCurrentCommand(amplitude, amplitudeUnit,
                  dataDevice);
            } else {
              cmd = eitDevice.buildCurrentCommand(amplitude);
            }
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(26);
              setCommand(cmd);
              ok = false;
              break;
            }

            // set ADC Range
            if (!(eitDevice instanceof ChannelDevice)) {
              // ADC range, boundary mode and switch type are only sent to non-ChannelDevice sub
              // devices, and only when the ARM firmware of the controlled device is above 20, 17
              // and 19 respectively.
              if ((MeasurementControl.getInstance().getDevice().getFirmwareInfo().getArmFirmware() > 20)) {
                cmd = eitDevice.buildModeSetCommand(adcRange);
                if (!controller.getCommLink().sendCommand(cmd)) {
                  setErrorCode(44);
                  setCommand(cmd);
                  ok = false;
                  break;
                }
              }
            }
            if (!(eitDevice instanceof ChannelDevice)) {
              // set gain
              applyGains(gain, gainPerInjCombi);
            }


            // set boundary mode
            if (!(eitDevice instanceof ChannelDevice)) {
              if ((MeasurementControl.getInstance().getDevice().getFirmwareInfo().getArmFirmware() > 17)) {
                cmd = eitDevice.buildBoundaryModeCommand(measureMode, boundary);
                if (!controller.getCommLink().sendCommand(cmd)) {
                  setErrorCode(39);
                  setCommand(cmd);
                  ok = false;
                  break;
                }
              }
            }
            if (!(eitDevice instanceof ChannelDevice)) {
              // set switch type
              if ((MeasurementControl.getInstance().getDevice().getFirmwareInfo().getArmFirmware() > 19)) {
                cmd = eitDevice.buildSwitchTypeCommand(switchType);
                if (!controller.getCommLink().sendCommand(cmd)) {
                  setErrorCode(40);
                  setCommand(cmd);
                  ok = false;
                  break;
                }
              }
            }

            // set frame rate
            cmd = eitDevice.buildFrameRateCommand(fRate);
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(27);
              setCommand(cmd);
              ok = false;
              break;
            }

            // With time data enabled, a calibration command carries the frame rate as a float with
            // first argument -1, then the device is started and polled for the average frame time
            // it measures.
            if (measurementSetup.isTimeDataEnabled()) {
              // Set frame rate calibration command
              cmd = eitDevice.buildCalibrationCommand(-1, (float) fRate);  // frameRate fRate
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(41); // frame rate for measuring avgFrameRate
                setCommand(cmd);
                ok = false;
                break;
              }
              // read back gotten average framerate
              boolean haveAvgRateFromDevice = true;
              ((EitDevice) MeasurementControl.getInstance().getDevice()).resetAvgFrameTime();
              if (controller.getCommLink().sendCommand(EitDevice.buildStartCommand())) {
                // Polls every 10 ms for up to 100 tries, about one second, until a value that is
                // neither NaN nor zero arrives.
                int waitCount = 100;
                while ((Double.isNaN(((EitDevice) MeasurementControl.getInstance().getDevice())
                    .getAvgFrameTime())
                    || ((EitDevice) MeasurementControl.getInstance().getDevice())
                    .getAvgFrameTime() == 0.0) && waitCount-- > 0) {
                  MathDspUtils.sleepMillis(10);
                }
                final double avgFrameTime =
                    ((EitDevice) MeasurementControl.getInstance().getDevice()).getAvgFrameTime();
                if (avgFrameTime == 0.0) {
                  System.err.println("avgRate from device is 0");
                }
                if (Double.isNaN(avgFrameTime) || avgFrameTime == 0.0) {
                  haveAvgRateFromDevice = false;
                }
              } else {
                haveAvgRateFromDevice = false;
              }

              // No usable average (NaN, zero, or start command not accepted) aborts setup with
              // error 45, recording the start command as the failing one.
              if (haveAvgRateFromDevice == false) {
                cmd = EitDevice.buildStartCommand();
                setErrorCode(45);
                setCommand(cmd);
                ok = false;
                break;
              }
            } else {
              // set frame rate
              cmd = eitDevice.buildFrameRateCommand(fRate);
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(27);
                setCommand(cmd);
                ok = false;
                break;
              }
            }
            // switch stream on
            if (eitDevice.getDeviceType() == EitDevice.EitType.EitCtl1807) {
              // Enable stream
              cmd = eitDevice.buildStreamCommand(false);
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(28);
                setCommand(cmd);
                ok = false;
                break;
              }
            }

            // The per-channel measurement command is only sent on an Isx3Device2 when the setup
            // provided channel info.
            if (MeasurementControl.getInstance().getDevice() instanceof Isx3Device2) {
              if ((info != null)) {
                //set amplitude per channel
                cmd = eitDevice.buildMeasurementChannelsCommand(info);
                if (!controller.getCommLink().sendCommand(cmd)) {
                  setErrorCode(6);
                  setCommand(cmd);
                  ok = false;
                  break;
                }
              }
            }

            // set frequency range
            cmd = eitDevice.buildAdcRangeCommand(fMin, fMax, steps2, scales2);
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(29);
              setCommand(cmd);
              ok = false;
              break;
            }

            if (extIndex >= 0) {
              // set ext channel
              cmd = EitDevice.buildChannelSelectCommand(extIndex);
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(30);
                setCommand(cmd);
                ok = false;
                break;
              }
            }
            // set injection channels
            for (int i = 0; i < channels[1].length; ++i) {
              cmd = eitDevice.buildChannelCommand(channels[0][i], // injection
                  channels[1][i]); // detection
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(31);
                setCommand(cmd);
                ok = false;
                break;
              }
            }
            if (!ok) {
              break;
            }
          } else {
            // In custom sampling mode the entry's frame rate is overwritten with the setup's frame
            // duration, and this value is what the reached rate is later compared with.
            custom_frame_rate[start_index] = measurementSetup.getFrameDuration();
            final double avgRate = custom_frame_rate[start_index];
            final double[] fexcitation = measurementSetup.getDdsFrequencies();
            final double[] fSample = measurementSetup.getAdcFrequencies();
            final int[] sampleCount = measurementSetup.getSampleCounts();
            final double[] freqRepeatCount = measurementSetup.getFreqRepeatCounts();
            final byte[][] gainPerInjCombi = measurementSetup.getGainSettings();

            // A length mismatch is only printed; the loop below still indexes fSample, sampleCount
            // and freqRepeatCount by each fexcitation index.
            if (fexcitation.length != fSample.length || fSample.length != sampleCount.length) {
              System.err.println("All the lengths of fexcitation, fSample and sampleCount should be the same");
            }

            // set burst count
            cmd = eitDevice.buildBurstCommand(repeat);
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(25);
              setCommand(cmd);
              ok = false;
              break;
            }

            // set amplitude
            if (eitDevice instanceof ChannelDevice) {
              // Here the sub device itself is passed to the ChannelDevice current command, where
              // the sweep branch passes dataDevice.
              cmd = ((ChannelDevice) eitDevice).buildCurrentCommand(amplitude, amplitudeUnit,
                  eitDevice);
            } else {
              cmd = eitDevice.buildCurrentCommand(amplitude);
            }
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(26);
              setCommand(cmd);
              ok = false;
              break;
            }

            // set gain
            applyGains(gain, gainPerInjCombi);

            // set boundary mode
            if ((MeasurementControl.getInstance().getDevice().getFirmwareInfo().getArmFirmware() > 17)) {
              cmd = eitDevice.buildBoundaryModeCommand(measureMode, boundary);
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(39);
                setCommand(cmd);
                ok = false;
                break;
              }
            }

            // set switch type
            if ((MeasurementControl.getInstance().getDevice().getFirmwareInfo().getArmFirmware() > 19)) {
              cmd = eitDevice.buildSwitchTypeCommand(switchType);
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(40);
                setCommand(cmd);
                ok = false;
                break;
              }
            }
            // set frame rate
            cmd = eitDevice.buildFrameRateCommand(avgRate);
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(27);
              setCommand(cmd);
              ok = false;
              break;
            }

            // switch stream on
            cmd = eitDevice.buildStreamCommand(false);
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(28);
              setCommand(cmd);
              ok = false;
              break;
            }

            System.out.println("=================================================");
            System.out.println("Amplitude    = " + amplitude + " Ampere");
            System.out.println("FrameRate    = " + avgRate + ", " +
                "FrameRate (estimated) = " + measurementSetup.getFrameDuration());

            // One sine fit command per excitation frequency: when the second firmware identifier
            // is 47 the variant without a repeat count is used and the log shows 1; otherwise the
            // repeat variant carries freqRepeatCount[i].
            for (int i = 0; i < fexcitation.length; i++) {
              if (eitDevice.getFirmwareInfo().getIdentifiers().length > 1) {
                if (eitDevice.getFirmwareInfo().getIdentifiers()[1]
                    == 47) {
                  cmd = EitDevice.buildSineFitCommand(fexcitation[i],
                      fSample[i], amplitude, sampleCount[i]);
                  System.out.println("FreqRepeatCount" + "[" + i + "] = 1");
                } else {
                  cmd = EitDevice.buildSineFitRepeatCommand(fexcitation[i],
                      fSample[i], amplitude, sampleCount[i], freqRepeatCount[i]);
                  System.out.println("FreqRepeatCount" + "[" + i + "] = "
                      + (int) freqRepeatCount[i]);
                }
              } else {
                cmd = EitDevice.buildSineFitRepeatCommand(fexcitation[i],
                    fSample[i], amplitude, sampleCount[i], freqRepeatCount[i]);
                System.out.println("FreqRepeatCount" + "[" + i + "] = "
                    + (int) freqRepeatCount[i]);
              }
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(32);
                setCommand(cmd);
                ok = false;
                break;
              }
              System.out.println("FrequenciesDDS" + "[" + i + "]    = "
                  + fexcitation[i]);
              System.out.println("FrequenciesADC" + "[" + i + "] = " + fSample[i]);
              System.out.println("SamplingCounts" + "[" + i + "] = " + sampleCount[i]);

              // Measuring time is sample count over sampling rate and the period count multiplies
              // it by the excitation frequency, e.g. 1000 samples at 100000 Hz give 0.01 s, which
              // at 10000 Hz excitation is 100 periods.
              System.out.println("Measuring time [" + i + "] = "
                  + (sampleCount[i] / fSample[i]));
              System.out.println("Period of Measuring [" + i + "] = "
                  + (1.0 * sampleCount[i] / fSample[i] * fexcitation[i]));
            }
            if (!ok) {
              break;
            }

            if (extIndex >= 0) {
              // set ext channel
              cmd = EitDevice.buildChannelSelectCommand(extIndex);
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(30);
                setCommand(cmd);
                ok = false;
                break;
              }
            }
            // set injection channels
            for (int i = 0; i < channels[1].length; ++i) {
              cmd = eitDevice.buildChannelCommand(channels[0][i], // injection
                  channels[1][i]); // detection
              if (!controller.getCommLink().sendCommand(cmd)) {
                setErrorCode(31);
                setCommand(cmd);
                ok = false;
                break;
              }
            }
            if (!ok) {
              break;
            }

            // Stack buffers are sized by the number of detection entries and the number of
            // excitation frequencies.
            eitDevice.initStackBuffers(channels[1].length, fexcitation.length);
          }
          // For non-ChannelDevice sub devices the device is started with retries to measure the
          // frame rate it actually reaches; the result of sendCommandWithRetry is not checked.
          if (!(eitDevice instanceof ChannelDevice)) {
            // measure the frame rate the device actually reaches
            eitDevice.clearMeasurementStart();
            controller.getCommLink().sendCommandWithRetry(EitDevice.buildStartCommand(), 400);
            final double avgRate2 = eitDevice.getAvgTime();
            // Both rates are rounded to two digits before comparing, e.g. a reached 24.996 rounds
            // to 25.0 and matches a requested 25.0, while 23.81 against 25.0 flags a change and
            // records 23.81.
            final double fframerate = MathDspUtils.roundToDigits(avgRate2, 2);
            if (fframerate != MathDspUtils.roundToDigits(custom_frame_rate[start_index], 2)) {
              flag_change_framerate = true;
              // When several entries differ, the reached rate of the last differing entry is the
              // one kept.
              maxFrameRateFromSetup = fframerate;
            }
          }
        }
        if (!ok) {
          requestReset(true);
          finish();
          return;
        }
        // The user has to accept the lower frame rate; cancel resets and finishes the run. On OK
        // the setup gets the new rate and a name suffix, is saved when a timestamp is set, and the
        // setup selected in the device view gets the same rate.
        if (flag_change_framerate) {
          int reply;
          if ((reply = JOptionPane.showConfirmDialog(controller.getMainWindow(),
              "Frame Rate needs to be reduced to " + maxFrameRateFromSetup +
                  " fps.\nDo you want to proceed?",
              "Frame Rate changes", JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) {
            /* change frame rate and update new measurementSetup */
            measurementSetup.setFrameRates(maxFrameRateFromSetup);
            measurementSetup.setName(measurementSetup.getName2() + "_changedFrameRate");
            if ((timestamp != null) && (timestamp != "") && (timestamp.length() > 0)) {
              controller.saveFile(controller.getSaveDirectories()[0], timestamp, measurementSetup, null, null);
            }
            ((MeasurementSetup3) controller.getMainWindow().getDeviceView().getData().selectedObject())
                .setFrameRates(maxFrameRateFromSetup);
          } else {
            requestReset(true);
            finish();
            return;
          }
        }

        // Unless the controlled device is an Isx3Device2 with EIT configured, three output
        // commands are sent in the order MODE_ONE, MODE_THREE, MODE_TWO; otherwise the output
        // flags are only set on the sub device object.
        if (!(MeasurementControl.getInstance().getDevice() instanceof Isx3Device2)
            || (!((Isx3Device2) MeasurementControl.getInstance().getDevice()).isEitConfigured())) {
          for (int i = 0; i < 3; ++i) {
            if (i == 0) {
              cmd = eitDevice.buildOutputCommand(EitDevice.MODE_ONE, true);
            } else if (i == 1) {
              cmd = eitDevice.buildOutputCommand(EitDevice.MODE_THREE, true);
            } else {
              cmd = eitDevice.buildOutputCommand(EitDevice.MODE_TWO, true);
            }
            if (!controller.getCommLink().sendCommand(cmd)) {
              setErrorCode(33);
              setCommand(cmd);
              ok = false;
              break;
            }
          }
          if (!ok) {
            requestReset(true);
            finish();
            return;
          }
        } else {

          /* set output flags */
          eitDevice.setOutputExcitationFlag(true);
          eitDevice.setOutputParamFlag(true);
          eitDevice.setOutputTimeStampFlag(true);
        }

        // Stimulator parameters are sent when stimulator 2 is enabled and present, or whenever EIT
        // measurement is switched off.
        if (((measurementSetup.isStimulator2Enabled()) && (eitDevice.getStimulator() != null))
            || !measurementSetup.isUseEitMeasurement()) {
          double[] stimulatorCfg = measurementSetup.getStimulatorParams();
          eitDevice.getStimulator();
          double alpha = stimulatorCfg[0];
          double tau = stimulatorCfg[0];
          double stimulatorAmpRatio = stimulatorCfg[2];
          double modulationPeriod = stimulatorCfg[1];
          // stimulator 2 parameter frame, four floats in big-endian order
          cmd = MathDspUtils.newFrame(222, 0x11);
          cmd[2] = 0x01;
          // Each float is turned into its IEEE 754 bit pattern and split into bytes, e.g. 1.0f has
          // bits 0x3F800000 and gives 0x3F, 0x80, 0x00, 0x00; the unsigned shift keeps the top
          // byte free of sign bits.
          int f = Float.floatToIntBits((float) alpha);
          cmd[3] = (f >>> 24);
          cmd[4] = ((f >> 16) & 0xFF);
          cmd[5] = ((f >> 8) & 0xFF);
          cmd[6] = (f & 0xFF);
          f = Float.floatToIntBits((float) tau);
          cmd[7] = (f >>> 24);
          cmd[8] = ((f >> 16) & 0xFF);
          cmd[9] = ((f >> 8) & 0xFF);
          cmd[10] = (f & 0xFF);
          f = Float.floatToIntBits((float) stimulatorAmpRatio);
          cmd[11] = (f >>> 24);
          cmd[12] = ((f >> 16) & 0xFF);
          cmd[13] = ((f >> 8) & 0xFF);
          cmd[14] = (f & 0xFF);
          f = Float.floatToIntBits((float) modulationPeriod);
          cmd[15] = (f >>> 24);
          cmd[16] = ((f >> 16) & 0xFF);
          cmd[17] = ((f >> 8) & 0xFF);
          cmd[18] = (f & 0xFF);
          if (!controller.getCommLink().sendCommand(cmd)) {
            setErrorCode(42);
            setCommand(cmd);
            requestReset(true);
            finish();
            return;
          }
        }


        // The aux frame is sent when the aux stream exists; byte 3 is the enable flag, and bytes 4
        // to 7 hold the data rate as a float only when aux data is enabled.
        if ((eitDevice.getAuxStream() != null) && (measurementSetup.getDataRate() != Double.NaN)) {
          eitDevice.getAuxStream();
          boolean auxEnabled = measurementSetup.isAuxDataEnabled();
          double dataRate = measurementSetup.getDataRate();
          // auxiliary data frame: enable flag and optional data rate as float
          cmd = MathDspUtils.newFrame(221, 0x06);
          cmd[2] = 0x01;
          cmd[3] = auxEnabled ? 1 : 0;
          int f;
          if (auxEnabled) {
            f = Float.floatToIntBits((float) dataRate);
            cmd[4] = (f >>> 24);
            cmd[5] = ((f >> 16) & 0xFF);
            cmd[6] = ((f >> 8) & 0xFF);
            cmd[7] = (f & 0xFF);
          }
          if (!controller.getCommLink().sendCommand(cmd)) {
            setErrorCode(43);
            setCommand(cmd);
            requestReset(true);
            finish();
            return;
          }
        }

        // Buffers are sized by the injection entry count and the first step count, then the
        // amplitude, frame and phase queues are polled until each returns null, so no data from
        // the rate probing reaches the consumer.
        eitDevice.initStackBuffers(channels[0].length, steps[0]);
        while (true) {
          if (eitDevice.pollAmplitudeData() == null) {
            break;
          }
        }
        while (true) {
          if (eitDevice.pollFrameStack() == null) {
            break;
          }
        }
        while (true) {
          if (eitDevice.pollPhaseStack() == null) {
            break;
          }
        }
      }
      // From here on the code runs for both paths, including the one that skipped device
      // configuration.
      eitDevice.setSetup(measurementSetup);
      eitDevice.drainAll();
      // A repeat of 0 means no frame limit, and ECG mode 1 also runs without one.
      long numberOfFramesToMeasure = measurementSetup.getRepeat();
      long currentFrames = 0;
      if (numberOfFramesToMeasure == 0) {
        numberOfFramesToMeasure = Long.MAX_VALUE;
      }
      if ((eitDevice.isEcgEnabled())
          && (measurementSetup.getEcgMeasurementMode() == 1)) {
        numberOfFramesToMeasure = Long.MAX_VALUE;
      }
      long numberOfECGDataToReceive = 0;
      long currentECGData = 0;
      // Calculate the number of ECG data depending on number of repeat
      if ((numberOfFramesToMeasure != Long.MAX_VALUE) && eitDevice.isEcgEnabled()
          && (measurementSetup.getEcgMeasurementMode() == 2)) {
        numberOfECGDataToReceive =
            numberOfFramesToMeasure * measurementSetup.getCurrentExcitationSetting()[0].length;
      }

      // A stop requested during setup ends the run here, before anything is started.
      if (stopRequested) {
        finish();
        return;
      }
      int muxChannel = 0;
      state = 1;

      /* start subdevice */
      eitDevice.drainAll();
      int[] cmd;
      /* Start ECG */
      if (eitDevice.isEcgEnabled()) {
        // The ECG data rate goes out as two bytes, high byte first, e.g. 500 becomes 0x01 and
        // 0xF4.
        if (measurementSetup.getEcgDataRate() > 0) {
          eitDevice.getPlotData();
          // Change ecg data rate
          final int data_rate = measurementSetup.getEcgDataRate();
          cmd = MathDspUtils.newFrame(205, 0x03);
          cmd[2] = 0x02;
          cmd[3] = (data_rate >> 8) & 0xff;
          cmd[4] = data_rate & 0xff;
          if (!controller.getCommLink().sendCommand(cmd)) {
            setErrorCode(49);
            setCommand(cmd);
            requestReset(true);
            finish();
            return;
          }
        }
        if (measurementSetup.getEcgMeasurementMode() > 0) {
          eitDevice.getPlotData();
          cmd = PlotData.modeCommand(measurementSetup.getEcgMeasurementMode());
          if (!controller.getCommLink().sendCommand(cmd)) {
            setErrorCode(48);
            setCommand(cmd);
            requestReset(true);
            finish();
            return;
          }
        }
      } // End of ECG Measurements

      // EIT start needs EIT measurement on and ECG not in mode 1. The link's wait mode stays on
      // while the start is sent and the device is polled every 10 ms for up to 2000 tries, about
      // 20 s, for isStarted.
      if ((measurementSetup.isUseEitMeasurement()) && (!eitDevice.isEcgEnabled() ||
          (eitDevice.isEcgEnabled()
              && measurementSetup.getEcgMeasurementMode() != 1))) {
        controller.getCommLink().setWaitEnabled(true);
        MeasurementControl.getInstance().getDevice().prepareMeasurement();
        cmd = eitDevice.buildMeasureStartCommand(true);
        controller.getCommLink().sendCommand(cmd);
        int waitCount = 2000;
        while (!MeasurementControl.getInstance().getDevice().isStarted() &&
            waitCount-- > 0) {
          MathDspUtils.sleepMillis(10);
        }

        controller.getCommLink().setWaitEnabled(false);

        // After a timeout the post-decrement leaves waitCount negative, so the run ends with error
        // 9; stopRequested is set first, which makes finish set state -1.
        if (waitCount <= 0) {
          stopRequested = true;
          setErrorCode(9);
          setCommand(cmd);
          requestReset(true);
          finish();
          return;
        }
      } else if (!measurementSetup.isUseEitMeasurement()) {
        // neit measurement
        cmd = eitDevice.buildBurstStartCommand(true, 0);
        if (!controller.getCommLink().sendCommand(cmd)) {
          setErrorCode(9);
          setCommand(cmd);
          requestReset(true);
          finish();
          return;
        }
      }
      int eitDataCounter = 0;
      int timeDataCounter = 0;
      int auxDataCounter = 0;
      final int burstCount = measurementSetup.getBurstCount();
      // The loop runs until a stop request, or until both the frame target and the ECG target are
      // met; with EIT measurement off only a stop request or the inner break ends it.
      while (!stopRequested &&
          (currentFrames < numberOfFramesToMeasure || currentECGData < numberOfECGDataToReceive ||
              !measurementSetup.isUseEitMeasurement())) {
        // In NEIT mode each enabled stream (EIT, time trace, aux) is capped at burstCount items;
        // once none of them is below its cap, the else branch leaves the loop.
        if (!measurementSetup.isNeitModusEnabled() || (measurementSetup.isUseEitMeasurement() &&
            eitDataCounter < burstCount) || (measurementSetup.isTimeDataEnabled() && timeDataCounter < burstCount) ||
            (measurementSetup.isAuxDataEnabled() && auxDataCounter < burstCount)) {
          // Pause handling: a pause while in state 1 stops the measurement and moves to state 3;
          // when the pause ends the queues are drained, the ECG mode is resent and the measurement
          // restarts in state 1.
          if (paused && state == 1) {
            stopMeasurement(); // stop measurement command sent
            eitDevice.setSetup(measurementSetup);
            state = 3;
          }
          if (state == 3 && !paused) {
            eitDevice.drainAll();
            state = 1;
            // restart the measurement
            // activate ECG for Paging
            if (eitDevice.isEcgEnabled()) {
              if (measurementSetup.getEcgMeasurementMode() > 0) {
                final CommLink link = controller.getCommLink();
                eitDevice.getPlotData();
                link.sendCommand(
                    PlotData.modeCommand(measurementSetup.getEcgMeasurementMode()));
              }
            }
            if ((!eitDevice.isEcgEnabled()) || (eitDevice.isEcgEnabled()
                && measurementSetup.getEcgMeasurementMode() != 1)) {
              controller.getCommLink().sendCommand(eitDevice.buildMeasureStartCommand(true));
              // Measure start
            }
          }
          double[] data_eit;
          int[] data_peak;
          boolean flag_data = false;
          // auxiliary data
          if (eitDevice.getAuxStream() != null && ((data_eit = eitDevice.getAuxStream().poll()) != null) &&
              measurementSetup.isAuxDataEnabled() && (auxDataCounter < measurementSetup.getBurstCount())) {
            addData(data_eit, null);
            flag_data = true;
            auxDataCounter++;
          }
          // ECG data
          if (eitDevice.getPlotData() != null &&
              ((data_peak = eitDevice.getPlotData().takeSamples()) != null)) {
            // ECG samples are converted to doubles, and each non-null take counts as one item
            // toward numberOfECGDataToReceive.
            addData(MathUtil.toDoubles(data_peak), null);
            if (!flag_data) {
              flag_data = true;
            }
            currentECGData++;
          }
          // time trace data
          if ((data_eit = eitDevice.pollAvgDataRow()) != null &&
              measurementSetup.isTimeDataEnabled() && (timeDataCounter < measurementSetup.getBurstCount())) {
            addData(data_eit, null);
            timeDataCounter++;
            if (!flag_data) {
              flag_data = true;
            }
          }
          // EIT data
          final EitData[] fs = eitDevice.pollFrameQueue();
          // Sleeping 10 ms only when no source delivered anything this pass keeps the loop from
          // spinning idle without slowing it while data arrives; an interrupt during the sleep
          // sets the interrupt flag again.
          if (fs == null) { // no new value, sleep if needed
            if (!flag_data) {
              try {
                TimeUnit.MILLISECONDS.sleep(10);
              } catch (final InterruptedException e1) {
                interrupt();
              }
            }
          } else if (!measurementSetup.isNeitModusEnabled() || (eitDataCounter < measurementSetup.
              getBurstCount())) {
            eitDataCounter++;

            controller.getCommLink();
            // Each frame is copied with copy() before labeling; the second setLabel replaces the
            // first, so the label kept is the setup name plus the frame number padded to five
            // digits, e.g. "name_00001" for the first frame.
            final EitData[] fsclone = new EitData[fs.length];
            for (int kk = 0; kk < fs.length; kk++) {
              fsclone[kk] = fs[kk].copy();
              fsclone[kk].setLabel("Channel EIT");
              fsclone[kk].setLabel(measurementSetup.getName2() + "_" +
                  String.format("%05d", currentFrames + 1));
            }

            addData(null, fsclone);

            // progress cycles through 0 to 99, e.g. 99 wraps to 0.
            progress = (progress + 1) % 100;
            // With several mux settings a frame only counts after the last mux channel, e.g. with
            // 3 settings currentFrames rises on every third EIT frame; continue skips the count
            // for the others.
            if (measurementSetup.getMuxSettings().size() > 1) {
              muxChannel++;
              if (muxChannel >= measurementSetup.getMuxSettings().size()) {
                muxChannel = 0;
              } else {
                continue;
              }
            }

            currentFrames++;
          }
        } else {
          break;
        }
      }
      finish();
      return;
    } catch (final Exception e) {
      System.err.println("unknown Exception while measuring");
      e.printStackTrace();
      finish();
    }
    return;
  }

  /**
   * Queues one item: a non-null double array is boxed into a Double array before taking the lock,
   * otherwise the EIT frame array is queued.
   */
  private void addData(final double[] data_eit, final EitData[] fsclone) {
    Double[] data_eit2 = null;
    if (data_eit != null) {
      data_eit2 = new Double[data_eit.length];
      for (int i = 0; i < data_eit2.length; i++) {
        data_eit2[i] = data_eit[i];
      }
    }
    try {
      dataLock.acquire();
      if (data_eit2 != null) {
        dataQueue.addElement(data_eit2);
      } else {
        dataQueue.addElement(fsclone);
      }
      dataLock.release();
    } catch (final InterruptedException e) {
      dataLock.release();
    }
  }

  /**
   * Takes the oldest queued measurement data.
   *
   * @return the queued data or null if the queue is empty
   */
  public final Object[] takeData() {
    // Removes the element at index 0, so items come out in insertion order; returns null when the
    // queue is empty or the wait for the lock is interrupted.
    Object[] data = null;
    try {
      dataLock.acquire();
      if (dataQueue.size() > 0) {
        data = dataQueue.remove(0);
      }
      dataLock.release();
    } catch (final InterruptedException e) {
      dataLock.release();
    }
    return data;
  }


  /**
   * Sends either one gain command per injection combination or a single DDS gain command, and
   * returns false after recording error 38 for the first send that fails.
   */
  private boolean applyGains(double ddsGain, final byte[][] gainPerInjCombi) {
    final ArrayList<int[]> cmds = new ArrayList<>();
    // gain0 of -1 marks that no reference exists yet; the first entry becomes the reference and
    // any other value clears equal, e.g. {{3,3},{3,4}} is unequal and {{3,3},{3,3}} equal; the
    // outer loop stops on the row after a mismatch.
    double gain0 = -1.0;
    boolean equal = true;
    // check whether all injection combinations use the same gain
    if (gainPerInjCombi != null) {
      for (int i = 0; i < gainPerInjCombi.length && equal; i++) {
        for (int j = 0; j < gainPerInjCombi[i].length; j++) {
          if (gain0 == -1.0) {
            gain0 = gainPerInjCombi[i][j];
          } else {
            if (gainPerInjCombi[i][j] != gain0) {
              equal = false;
              break;
            }
          }
        }
      }
    }
    // Per-injection commands are used only when the gains differ and the controlled device is an
    // EIT device; injection numbers start at 1 and the first argument is 2.
    if (gainPerInjCombi != null && EitDevice.isEitDevice(MeasurementControl.getInstance().getDevice()) && !equal) {
      for (int i = 0; i < gainPerInjCombi.length; i++) {
        cmds.add(((EitDevice) MeasurementControl.getInstance().getDevice())
                .buildGainPerInjectionCommand(2,
                        (i + 1), gainPerInjCombi[i])); // inject (i + 1)
      }
    } else {
      // build DDS gain cmd
      if ((MeasurementControl.getInstance().getDevice().getFirmwareInfo().getArmFirmware() > 18
              && MeasurementControl.getInstance().getDevice().getFirmwareInfo().getArmBuild() > 2) ||
              (MeasurementControl.getInstance().getDevice().getFirmwareInfo().getArmFirmware() > 19)) {
        cmds.add(((EitDevice) MeasurementControl.getInstance().getDevice()).buildDdsGainCommand(
                1, ddsGain));
      }
    }
    // Commands go out in list order; an empty list returns true without sending anything.
    if (!cmds.isEmpty()) {
      for (int i = 0; i < cmds.size(); i++) {
        if (!controller.getCommLink().sendCommand(cmds.get(i))) {
          setErrorCode(38);
          setCommand(cmds.get(i));
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public final Object getSetup() {
    return measurementSetup;
  }

  @Override
  public final void stopMeasurement() {
    // The stop command is skipped only when ECG is enabled in mode 1 and EIT measurement is off;
    // an active ECG mode is then reset to 0.
    if (!eitDevice.isEcgEnabled() || (eitDevice.isEcgEnabled() &&
        measurementSetup.getEcgMeasurementMode() != 1) || measurementSetup.isUseEitMeasurement()) {
      final int[] cmd = eitDevice.buildMeasureStartCommand(false);
      controller.getCommLink().sendCommand(cmd);
    }
    // set ECG mode to none
    if (eitDevice.isEcgEnabled() && measurementSetup.getEcgMeasurementMode() > 0) {
      final CommLink link = controller.getCommLink();
      eitDevice.getPlotData();
      link.sendCommand(PlotData.modeCommand(0));
    }
  }

  private void finish() {
    // A requested reset skips the stop commands; the device is closed in both cases, and the final
    // state is -1 after a stop request and 2 otherwise.
    if (!resetRequested) {
      stopMeasurement();
    }
    if (MeasurementControl.getInstance().getDevice() instanceof Isx3Device2) {
      if (((Isx3Device2) MeasurementControl.getInstance().getDevice()).isEitConfigured()) {
        ((Isx3Device2) MeasurementControl.getInstance().getDevice()).setEitMeasurementStarted(false);
      }
    }
    eitDevice.closeDevice();
    if (!stopRequested) {
      state = 2;
    } else {
      state = -1;
    }
  }

  /**
   * Gets spectra data.
   *
   * @return the oldest queued spectrum wrapped in an array
   */
  @Override
  public final FrequencySpectrum[][] getSpectra() {
    // The outer array always has one element, which is null when no spectrum is queued or the wait
    // for the lock is interrupted.
    FrequencySpectrum[] spec = null;
    try {
      spectraLock.acquire();
      if (spectra.size() > 0) {
        spec = spectra.remove(0);
      }
      spectraLock.release();
    } catch (final InterruptedException e) {
      spectraLock.release();
    }
    return new FrequencySpectrum[][]{spec};
  }

  /**
   * Sets timestamp information to recognise background processes.
   *
   * @param timestamp with time information
   */
  public final void setTimestamp(final String timestamp) {
    // Read by run only when a reduced frame rate is accepted, so it has to be set before the
    // thread starts to take effect.
    this.timestamp = timestamp;
  }
}
