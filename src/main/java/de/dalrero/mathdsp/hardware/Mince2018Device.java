/*
 * Models one board on the device connection. handleFrame sorts incoming frames by group id and
 * stores the decoded pressure, force, flow, level, fan, NTC, TEC, setup and measurement values in
 * fields, while the static builders produce request frames whose replies come back through the
 * same groups. A caller sends a frame from a builder, lets handleFrame run on the reply, then
 * reads the matching getter. Fields start at NaN, null or -1 so an unanswered request stays
 * recognisable, and the reset methods put them back there before a new request. Measurement phase
 * markers and samples go through a queue that pollMeasurement drains in arrival order, and the
 * test panels are built on first request and then reused.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.gui.fx.DeviceIdPane;
import de.dalrero.mathdsp.hardware.battery.DacControl;
import de.dalrero.mathdsp.hardware.battery.DacControlDefault;
import de.dalrero.mathdsp.hardware.battery.DdsControl;
import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.EptFlowSensorPanel;
import de.dalrero.mathdsp.hardware.battery.FanControlPanel;
import de.dalrero.mathdsp.hardware.battery.FlowSensorTestPanel;
import de.dalrero.mathdsp.hardware.battery.ForceSensorPanel;
import de.dalrero.mathdsp.hardware.battery.HvTesterPanel;
import de.dalrero.mathdsp.hardware.battery.LevelSensorTestGui;
import de.dalrero.mathdsp.hardware.battery.LowSideSwitchTestGui;
import de.dalrero.mathdsp.hardware.battery.NtcMonitorWindow;
import de.dalrero.mathdsp.hardware.battery.PressureSensorWindow;
import de.dalrero.mathdsp.hardware.battery.TecControlPanel;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.testtools.LogLutTester;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Arrays;
import java.util.Vector;

import javafx.scene.layout.VBox;

/**
 * Both constructors pass 0 and the static projectId to the base, and copy rebuilds a device
 * through the firmware-info constructor.
 */
public final class Mince2018Device extends Device {
   private static final int projectId;
   public static double minStep = 0.01;
   public static double maxLimit = 4.0;
   public static int pointsPerSecond = 10;
   private DdsControl ddsControl;
   private DacControl dacControl;
   /**
    * Set to 6 in the static block and handed to the DacControlDefault that each constructor
    * creates.
    */
   private static int dacChannelCount;
   private LogLutTester logLutTester;
   private HvTesterPanel hvTesterPanel;
   /**
    * Readings for sensors 1 and 2, NaN until a group-198 (pressure) or group-196 (force) reply
    * names that sensor.
    */
   private double pressure1 = Double.NaN;
   private double pressure2 = Double.NaN;
   private double force1 = Double.NaN;
   private double force2 = Double.NaN;
   /**
    * Values from group-193 replies, kept as the decoded float; NaN until read.
    */
   private float flow1 = Float.NaN;
   private float flow2 = Float.NaN;
   /**
    * Set from group-217 option 1 replies; an option 2 acknowledgement sets it to 0.
    */
   private float eptFlowTotal = Float.NaN;
   private EptFlowSensorPanel eptFlowPanel;
   /**
    * RPM indexed directly by fan id 1..4, so the array has five slots and index 0 keeps the NaN it
    * gets in the constructor.
    */
   private float[] fanSpeeds;
   /**
    * Last temperature for NTC 1..6, NaN until parseNtc stores an option-4 reply for that number.
    */
   private float ntc1;
   private float ntc2;
   private float ntc3;
   private float ntc4;
   private float ntc5;
   private float ntc6;
   private TecControlPanel tecPanel;
   /**
    * TEC state, target and PID gains indexed by TEC id 1..2; handleFrame writes only ids 1 and 2,
    * so index 0 keeps its constructor value (false or NaN).
    */
   private boolean[] tecRunning;
   private float[] tecTargets;
   private float[] tecKp;
   private float[] tecKi;
   private float[] tecKd;
   /**
    * Holds the latest option-4 NTC reply whatever its sensor number; resetTemperature sets it back
    * to NaN.
    */
   private double temperatureValue;
   /**
    * Decimal text of the float from the last group-223 option-3 reply; null until one arrives or
    * after resetDebug.
    */
   private String debugValue;
   /**
    * Setup values read back through groups 183 and 184, already scaled by 0.001; NaN until read
    * and after resetSetup.
    */
   private double setupInjectionDuration;
   private double setupSeparationDuration;
   private double setupInjectionVoltage;
   private double setupSeparationVoltage;
   /**
    * Also read back from the device; 0 is the value before any reply and after resetSetup.
    */
   private int setupOption;
   private int setupType;
   /**
    * FIFO of decoded frames, each starting with its group id as a double: group 177 entries are
    * {177, 1.0 or 2.0} and group 176 entries are {176, time, point, generator, excitation}. Vector
    * gives synchronized add and remove.
    */
   private Vector<double[]> measurementQueue;
   /**
    * Set to 2 in the static block; getTemperatureCmd logs any index above it.
    */
   private static int temperatureSensorCount;
   /**
    * Status byte from the last group-177 option-3 reply; -1 means none since construction or
    * resetMeasurementStatus, and isMeasurementDone is true only for 0.
    */
   private int measurementStatus;
   /**
    * State byte from the last group-197 reply, logged as no liquid for 0 and liquid present
    * otherwise; -1 until the first reply.
    */
   private int levelSensorState;
   /**
    * Locally held values with defaults 0.8, 1.4 and 1.1E6 from the constructors; their setters
    * change only the field and send nothing.
    */
   private double injectionDurationValue;
   private double separationDurationValue;
   private double injectionVoltageValue;
   private LowSideSwitchTestGui lowSidePanel;
   private PressureSensorWindow pressurePanel;
   private ForceSensorPanel forcePanel;
   private LevelSensorTestGui levelPanel;
   private FlowSensorTestPanel flowSensorPanel;
   private FanControlPanel fanPanel;
   private NtcMonitorWindow ntcMonitor;

   /**
    * Built with this device on first call, and the same instance is returned afterwards; every
    * panel getter below follows this pattern.
    */
   public final LowSideSwitchTestGui getLowSideSwitchPanel() {
      if (this.lowSidePanel == null) {
         this.lowSidePanel = new LowSideSwitchTestGui(this);
      }

      return this.lowSidePanel;
   }

   public final PressureSensorWindow getPressureWindow() {
      if (this.pressurePanel == null) {
         this.pressurePanel = new PressureSensorWindow(this);
      }

      return this.pressurePanel;
   }

   public final ForceSensorPanel getForcePanel() {
      if (this.forcePanel == null) {
         this.forcePanel = new ForceSensorPanel(this);
      }

      return this.forcePanel;
   }

   public final LevelSensorTestGui getLevelPanel() {
      if (this.levelPanel == null) {
         this.levelPanel = new LevelSensorTestGui(this);
      }

      return this.levelPanel;
   }

   public final FlowSensorTestPanel getFlowSensorPanel() {
      if (this.flowSensorPanel == null) {
         this.flowSensorPanel = new FlowSensorTestPanel(this);
      }

      return this.flowSensorPanel;
   }

   public final FanControlPanel getFanPanel() {
      if (this.fanPanel == null) {
         this.fanPanel = new FanControlPanel(this);
      }

      return this.fanPanel;
   }

   public final NtcMonitorWindow getNtcMonitor() {
      if (this.ntcMonitor == null) {
         this.ntcMonitor = new NtcMonitorWindow(this);
      }

      return this.ntcMonitor;
   }

   public final EptFlowSensorPanel getEptFlowPanel() {
      if (this.eptFlowPanel == null) {
         this.eptFlowPanel = new EptFlowSensorPanel(this);
      }

      return this.eptFlowPanel;
   }

   public final float getEptFlowTotal() {
      return this.eptFlowTotal;
   }

   /**
    * Puts every reading into its not-yet-read state: NaN for measured values, null for the debug
    * text, -1 for the status and level fields, 0 for setup option and type, plus default injection
    * and separation values. The second constructor repeats the same steps and differs only in what
    * it hands to the base, so changes to initial state belong in both.
    */
   public Mince2018Device(int usbVid, DeviceHardwareInfo connectionInfo) {
      super(0, connectionInfo, projectId);
      this.fanSpeeds = new float[5];
      this.ntc1 = Float.NaN;
      this.ntc2 = Float.NaN;
      this.ntc3 = Float.NaN;
      this.ntc4 = Float.NaN;
      this.ntc5 = Float.NaN;
      this.ntc6 = Float.NaN;
      this.tecRunning = new boolean[3];
      this.tecTargets = new float[3];
      this.tecKp = new float[3];
      this.tecKi = new float[3];
      this.tecKd = new float[3];
      this.temperatureValue = Double.NaN;
      this.debugValue = null;
      this.setupInjectionDuration = Double.NaN;
      this.setupSeparationDuration = Double.NaN;
      this.setupInjectionVoltage = Double.NaN;
      this.setupSeparationVoltage = Double.NaN;
      this.setupOption = 0;
      this.setupType = 0;
      this.measurementStatus = -1;
      this.levelSensorState = -1;
      this.injectionDurationValue = 0.8;
      this.separationDurationValue = 1.4;
      this.injectionVoltageValue = 1.1E6;
      // These helpers receive this device while the constructor is still running; the DAC helper
      // also gets the channel count set in the static block.
      this.ddsControl = new DdsControl28Bit(this);
      this.dacControl = new DacControlDefault(this, dacChannelCount);
      this.hvTesterPanel = new HvTesterPanel(this);
      this.logLutTester = new LogLutTester(this);
      this.measurementQueue = new Vector<>();

      // Filling with NaN instead of Java's default 0.0 lets getFanSpeed callers tell a fan that
      // has not reported from one reporting zero RPM.
      for (int i = 0; i < this.fanSpeeds.length; ++i) {
         this.fanSpeeds[i] = Float.NaN;
      }

      for (int i = 0; i < this.tecRunning.length; ++i) {
         this.tecRunning[i] = false;
      }

      for (int i = 0; i < this.tecTargets.length; ++i) {
         this.tecTargets[i] = Float.NaN;
         this.tecKp[i] = Float.NaN;
         this.tecKi[i] = Float.NaN;
         this.tecKd[i] = Float.NaN;
      }
   }

   /**
    * Used by copy; produces the same initial state as the hardware-info constructor.
    */
   public Mince2018Device(int usbInterface, DeviceFirmwareInfo firmware) {
      super(0, firmware, projectId);
      this.fanSpeeds = new float[5];
      this.ntc1 = Float.NaN;
      this.ntc2 = Float.NaN;
      this.ntc3 = Float.NaN;
      this.ntc4 = Float.NaN;
      this.ntc5 = Float.NaN;
      this.ntc6 = Float.NaN;
      this.tecRunning = new boolean[3];
      this.tecTargets = new float[3];
      this.tecKp = new float[3];
      this.tecKi = new float[3];
      this.tecKd = new float[3];
      this.temperatureValue = Double.NaN;
      this.debugValue = null;
      this.setupInjectionDuration = Double.NaN;
      this.setupSeparationDuration = Double.NaN;
      this.setupInjectionVoltage = Double.NaN;
      this.setupSeparationVoltage = Double.NaN;
      this.setupOption = 0;
      this.setupType = 0;
      this.measurementStatus = -1;
      this.levelSensorState = -1;
      this.injectionDurationValue = 0.8;
      this.separationDurationValue = 1.4;
      this.injectionVoltageValue = 1.1E6;
      this.ddsControl = new DdsControl28Bit(this);
      this.dacControl = new DacControlDefault(this, dacChannelCount);
      this.hvTesterPanel = new HvTesterPanel(this);
      this.logLutTester = new LogLutTester(this);
      this.measurementQueue = new Vector<>();

      for (int i = 0; i < this.fanSpeeds.length; ++i) {
         this.fanSpeeds[i] = Float.NaN;
      }

      for (int i = 0; i < this.tecRunning.length; ++i) {
         this.tecRunning[i] = false;
      }

      for (int i = 0; i < this.tecTargets.length; ++i) {
         this.tecTargets[i] = Float.NaN;
         this.tecKp[i] = Float.NaN;
         this.tecKi[i] = Float.NaN;
         this.tecKd[i] = Float.NaN;
      }
   }

   /**
    * Dispatches one frame on its group id and stores what it decodes. The boolean result is the
    * base parser's answer for group 24 and false on every other path, including the early returns
    * for short payloads. Replies with unknown options are logged and leave state unchanged.
    */
   @Override
   public final boolean handleFrame(int groupId, int[] payload) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException {
      // group 24 is handled by the base device
      if (groupId == 24) {
         return super.parseGenericFrame(payload);
      } else if (groupId == 210) {
         // Version layout: payload[1] is the minor, payload[2..3] a big-endian major and
         // payload[4..5] the patch, passed to setArmFirmware as major, patch, minor. Example: 1,
         // 3, 0, 2, 0, 17 gives major 2, patch 17, minor 3.
         if (payload[0] != 1) {
            MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
         } else {
            int minor = payload[1];
            int major = (payload[2] << 8) + payload[3];
            int patch = (payload[4] << 8) + payload[5];
            if (this.firmwareInfo != null) {
               this.firmwareInfo.setArmFirmware(major, patch, minor);
            }
         }
      } else {
         int option;
         // Options 1 and 2 only queue a marker, so the poller sees phase changes in order with the
         // samples; option 3 updates measurementStatus and queues nothing.
         if (groupId == 177) {
            if ((option = payload[0]) == 1) {
               System.out.println("status change measurement phase");
               this.measurementQueue.addElement(new double[]{(double)groupId, 1.0});
            } else if (option == 2) {
               System.out.println("status sequence done");
               this.measurementQueue.addElement(new double[]{(double)groupId, 2.0});
            } else if (option == 3) {
               if (payload.length > 1) {
                  this.measurementStatus = payload[1];
               }
            } else {
               MathDspUtils.printTimestamped("unknown measurement status: " + option);
            }
         } else if (groupId == 176) {
            // Needs 16 entries: a 32-bit millisecond counter and three big-endian floats. Unlike
            // the sensor groups further down, entries are combined here without masking to 8 bits.
            if (payload.length < 16) {
               MathDspUtils.printTimestamped("not enough data bytes - parse measurement data");
            } else {
               // Example: entries 0, 0, 3, 232 give 1000 ms, so time is 1.0 s.
               double time = (double)((payload[0] << 24) + (payload[1] << 16) + (payload[2] << 8) + payload[3]) * 0.001;
               double measurementPoint = (double)Float.intBitsToFloat((payload[4] << 24) + (payload[5] << 16) + (payload[6] << 8) + payload[7]);
               double generatorSignal = (double)Float.intBitsToFloat((payload[8] << 24) + (payload[9] << 16) + (payload[10] << 8) + payload[11]);
               double excitation = (double)Float.intBitsToFloat((payload[12] << 24) + (payload[13] << 16) + (payload[14] << 8) + payload[15]);
               System.out.println(time + "s\t" + measurementPoint + "V\t" + generatorSignal + "V\t" + excitation + "mA\t");
               // The queued entry rescales two values: the measurement point is multiplied by 1000
               // and the generator signal by 0.001, while time and excitation go in as decoded.
               // Example: a point of 0.25 is queued as 250.0.
               double[] dat = new double[]{(double)groupId, time, measurementPoint * 1000.0, generatorSignal * 0.001, excitation};
               this.measurementQueue.addElement(dat);
            }
         } else if (groupId == 183) {
            // Frames with fewer than two entries are dropped without a log line. Options 2 and 3
            // need at least nine entries, four float bytes per value; shorter ones fall through to
            // the unknown-syntax log.
            if (payload.length >= 2) {
               if ((option = payload[0]) == 1) {
                  this.setupType = payload[1];
               } else if (option == 3 && payload.length > 8) {
                  // Option 3 carries separation then injection duration; each float is scaled by
                  // 0.001 and rounded, the first to 2 digits and the second to 3, so 1400.0
                  // becomes 1.4. Option 2 does the same for the two voltages.
                  this.setupSeparationDuration = MathDspUtils.roundToDigits((double)Float.intBitsToFloat((payload[1] << 24) + (payload[2] << 16) + (payload[3] << 8) + payload[4]) * 0.001, 2);
                  this.setupInjectionDuration = MathDspUtils.roundToDigits((double)Float.intBitsToFloat((payload[5] << 24) + (payload[6] << 16) + (payload[7] << 8) + payload[8]) * 0.001, 3);
               } else if (option == 2 && payload.length > 8) {
                  this.setupSeparationVoltage = MathDspUtils.roundToDigits((double)Float.intBitsToFloat((payload[1] << 24) + (payload[2] << 16) + (payload[3] << 8) + payload[4]) * 0.001, 2);
                  this.setupInjectionVoltage = MathDspUtils.roundToDigits((double)Float.intBitsToFloat((payload[5] << 24) + (payload[6] << 16) + (payload[7] << 8) + payload[8]) * 0.001, 3);
               } else if (option == 4) {
                  this.setupOption = payload[1];
               } else {
                  MathDspUtils.printTimestamped("unknown get setup syntax: " + Arrays.toString(payload));
               }
            }
         } else {
            if (groupId == 240) {
               // LUT replies go to the tester as they are; this method keeps no state for them.
               this.logLutTester.handleLutAnswer(payload);
            } else if (groupId == 223) {
               // Only option 3 is understood: payload[1..4] as a big-endian float, kept as its
               // decimal text.
               if ((option = payload[0]) == 3) {
                  this.debugValue = Float.toString(Float.intBitsToFloat((payload[1] << 24) + (payload[2] << 16) + (payload[3] << 8) + payload[4]));
               } else {
                  MathDspUtils.printTimestamped("unknown option of debug command: " + option);
               }
            } else if (groupId != 179 && groupId != 181) {
               // Reached only for groups other than 179 and 181; those two go to parseNtc in the
               // final else branch.
               if (groupId == 184) {
                  // Group 184 is the full setup read-out requested by getSetupCmd: four floats
                  // (injection voltage, separation voltage, injection duration, separation
                  // duration), each times 0.001 and not rounded, then the type and option bytes.
                  if (payload.length < 18) {
                     MathDspUtils.printTimestamped("not enough setup settings info in parse readed data " + Arrays.toString(payload));
                  } else {
                     this.setupInjectionVoltage = (double)Float.intBitsToFloat((payload[0] << 24) + (payload[1] << 16) + (payload[2] << 8) + payload[3]) * 0.001;
                     this.setupSeparationVoltage = (double)Float.intBitsToFloat((payload[4] << 24) + (payload[5] << 16) + (payload[6] << 8) + payload[7]) * 0.001;
                     this.setupInjectionDuration = (double)Float.intBitsToFloat((payload[8] << 24) + (payload[9] << 16) + (payload[10] << 8) + payload[11]) * 0.001;
                     this.setupSeparationDuration = (double)Float.intBitsToFloat((payload[12] << 24) + (payload[13] << 16) + (payload[14] << 8) + payload[15]) * 0.001;
                     this.setupType = payload[16];
                     this.setupOption = payload[17];
                  }
               } else {
                  float value;
                  int sensorNumber;
                  if (groupId == 198) {
                     // Sensor frames from here on mask each entry to 8 bits and read payload[0] as
                     // a selector and payload[1..4] as a big-endian float.
                     if (payload == null || payload.length < 5) {
                        MathDspUtils.printTimestamped("parsePressure: not enough data: " + Arrays.toString(payload));
                        return false;
                     }

                     sensorNumber = payload[0] & 255;
                     int bits = (payload[1] & 255) << 24 | (payload[2] & 255) << 16 | (payload[3] & 255) << 8 | payload[4] & 255;
                     value = Float.intBitsToFloat(bits);
                     // Only sensors 1 and 2 have fields; other numbers are still logged but not
                     // stored, and the force branch below does the same.
                     if (sensorNumber == 1) {
                        this.pressure1 = (double)value;
                     } else if (sensorNumber == 2) {
                        this.pressure2 = (double)value;
                     }

                     MathDspUtils.printTimestamped("Pressure sensor " + sensorNumber + ": " + value + " Bar");
                  } else if (groupId == 196) {
                     if (payload == null || payload.length < 5) {
                        MathDspUtils.printTimestamped("parseForce: not enough data: " + Arrays.toString(payload));
                        return false;
                     }

                     sensorNumber = payload[0] & 255;
                     int bits = (payload[1] & 255) << 24 | (payload[2] & 255) << 16 | (payload[3] & 255) << 8 | payload[4] & 255;
                     value = Float.intBitsToFloat(bits);
                     if (sensorNumber == 1) {
                        this.force1 = (double)value;
                     } else if (sensorNumber == 2) {
                        this.force2 = (double)value;
                     }

                     MathDspUtils.printTimestamped("Force sensor " + sensorNumber + ": " + value + " Ohm");
                  } else if (groupId == 197) {
                     if (payload == null || payload.length < 2) {
                        MathDspUtils.printTimestamped("parseLevel: not enough data: " + Arrays.toString(payload));
                        return false;
                     }

                     // The stored state does not depend on payload[0]; a reply with any sensor
                     // number overwrites levelSensorState.
                     sensorNumber = payload[0] & 255;
                     int state = payload[1] & 255;
                     this.levelSensorState = state;
                     MathDspUtils.printTimestamped("Level sensor option=" + sensorNumber + " state=" + (state == 0 ? "No Liquid" : "Liquid Present"));
                  } else if (groupId == 193) {
                     if (payload == null || payload.length < 5) {
                        MathDspUtils.printTimestamped("parseFlow: not enough data: " + Arrays.toString(payload));
                        return false;
                     }

                     sensorNumber = payload[0] & 255;
                     int bits = (payload[1] & 255) << 24 | (payload[2] & 255) << 16 | (payload[3] & 255) << 8 | payload[4] & 255;
                     value = Float.intBitsToFloat(bits);
                     if (sensorNumber == 1) {
                        this.flow1 = value;
                        MathDspUtils.printTimestamped("Flow sensor 1 = " + value + " µl/min");
                     } else if (sensorNumber == 2) {
                        this.flow2 = value;
                        MathDspUtils.printTimestamped("Flow sensor 2 = " + value + " µl/min");
                     } else {
                        MathDspUtils.printTimestamped("parseFlow: unknown option " + sensorNumber);
                     }
                  } else {
                     int bits;
                     if (groupId == 199) {
                        if (payload == null || payload.length < 6) {
                           MathDspUtils.printTimestamped("parseFan: not enough data " + Arrays.toString(payload));
                           return false;
                        }

                        // For fans payload[0] is the option and payload[1], held in bits, is the
                        // fan id. Only option 2 with a float RPM in payload[2..5] is stored, at
                        // fanSpeeds[id] for ids 1..4.
                        sensorNumber = payload[0] & 255;
                        bits = payload[1] & 255;
                        if (sensorNumber == 2) {
                           int rpmRaw = (payload[2] & 255) << 24 | (payload[3] & 255) << 16 | (payload[4] & 255) << 8 | payload[5] & 255;
                           value = Float.intBitsToFloat(rpmRaw);
                           if (bits > 0 && bits <= 4) {
                              this.fanSpeeds[bits] = value;
                              MathDspUtils.printTimestamped("Fan " + bits + " RPM = " + value);
                           } else {
                              MathDspUtils.printTimestamped("parseFan: invalid fanId " + bits);
                           }
                        } else {
                           MathDspUtils.printTimestamped("parseFan: unsupported option " + sensorNumber);
                        }
                     } else if (groupId != 179) {
                        if (groupId == 217) {
                           if (payload == null || payload.length < 5) {
                              MathDspUtils.printTimestamped("parseEptFlow: not enough data: " + Arrays.toString(payload));
                              return false;
                           }

                           // Option 1 carries the total as a float; option 2 needs no value but
                           // must still pass the five-entry length check above.
                           sensorNumber = payload[0] & 255;
                           if (sensorNumber == 1) {
                              bits = (payload[1] & 255) << 24 | (payload[2] & 255) << 16 | (payload[3] & 255) << 8 | payload[4] & 255;
                              value = Float.intBitsToFloat(bits);
                              this.eptFlowTotal = value;
                              MathDspUtils.printTimestamped("EPT flow total = " + value + " L");
                           } else if (sensorNumber == 2) {
                              MathDspUtils.printTimestamped("EPT flow reset ACK received");
                              this.eptFlowTotal = 0.0F;
                           } else {
                              MathDspUtils.printTimestamped("parseEptFlow: unknown option " + sensorNumber);
                           }
                        } else if (groupId == 216) {
                           if (payload == null || payload.length <= 0) {
                              MathDspUtils.printTimestamped("parseTec: not enough data: " + Arrays.toString(payload));
                              return false;
                           }

                           // Option 1 is start/stop state (payload[1] id, payload[2] nonzero for
                           // running); options 2..5 carry an id and a float for target, Kp, Ki and
                           // Kd, the layout the buildTec methods send. Only ids 1 and 2 are
                           // stored.
                           sensorNumber = payload[0] & 255;
                           if (sensorNumber == 1) {
                              if (payload.length >= 3) {
                                 bits = payload[1] & 255;
                                 int st = payload[2] & 255;
                                 if (bits > 0 && bits <= 2) {
                                    this.tecRunning[bits] = st != 0;
                                 }

                                 // The log line runs for any id, including ones the range check
                                 // above did not store.
                                 MathDspUtils.printTimestamped("TEC" + bits + " state = " + (st != 0 ? "running" : "stopped"));
                              } else {
                                 MathDspUtils.printTimestamped("parseTec: start/stop ack received, payload: " + Arrays.toString(payload));
                              }
                           } else if (sensorNumber >= 2 && sensorNumber <= 5) {
                              if (payload.length >= 6) {
                                 int tecId = payload[1] & 255;
                                 bits = (payload[2] & 255) << 24 | (payload[3] & 255) << 16 | (payload[4] & 255) << 8 | payload[5] & 255;
                                 float val = Float.intBitsToFloat(bits);
                                 if (tecId <= 0 || tecId > 2) {
                                    MathDspUtils.printTimestamped("parseTec: invalid tecId " + tecId);
                                 } else if (sensorNumber == 2) {
                                    this.tecTargets[tecId] = val;
                                    MathDspUtils.printTimestamped("TEC" + tecId + " target = " + val + " °C");
                                 } else if (sensorNumber == 3) {
                                    this.tecKp[tecId] = val;
                                    MathDspUtils.printTimestamped("TEC" + tecId + " Kp = " + val);
                                 } else if (sensorNumber == 4) {
                                    this.tecKi[tecId] = val;
                                    MathDspUtils.printTimestamped("TEC" + tecId + " Ki = " + val);
                                 } else if (sensorNumber == 5) {
                                    this.tecKd[tecId] = val;
                                    MathDspUtils.printTimestamped("TEC" + tecId + " Kd = " + val);
                                 }
                              } else {
                                 // Option 2..5 frames shorter than six entries are logged as
                                 // acknowledgements and change nothing.
                                 MathDspUtils.printTimestamped("parseTec: ack for option " + sensorNumber + " (no float payload) " + Arrays.toString(payload));
                              }
                           } else {
                              MathDspUtils.printTimestamped("parseTec: unknown option " + sensorNumber + " data=" + Arrays.toString(payload));
                           }
                        } else {
                           System.out.println("parse data should be implemented for " + Arrays.toString(payload));
                        }
                     } else {
                        this.parseNtc(payload);
                     }
                  }
                 
               }
            } else {
                this.parseNtc(payload);
            }
         }
      }

      return false;
   }

   /**
    * Reads an NTC frame laid out as option, sensor number and a big-endian float. Only option 4
    * stores a value: into sensors 1..6, and as the temperature read last. Frames shorter than 6
    * entries are logged and dropped.
    */
   private void parseNtc(int[] payload) {
    if (payload == null || payload.length < 6) {
        MathDspUtils.printTimestamped("parseNtc: not enough data: " + Arrays.toString(payload));
        return;
    }

    int option = payload[0] & 255;
    int ntcNum = payload[1] & 255;
    int b0 = payload[2] & 255;
    int b1 = payload[3] & 255;
    int b2 = payload[4] & 255;
    int b3 = payload[5] & 255;
    // Example: bytes 65, 200, 0, 0 form 0x41C80000, which is 25.0f.
    int floatBits = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    float value = Float.intBitsToFloat(floatBits);
    if (option == 4) {
        switch (ntcNum) {
            case 1: this.ntc1 = value; break;
            case 2: this.ntc2 = value; break;
            case 3: this.ntc3 = value; break;
            case 4: this.ntc4 = value; break;
            case 5: this.ntc5 = value; break;
            case 6: this.ntc6 = value; break;
            default: break;
        }
        // Runs for every option-4 frame, also for numbers outside 1..6 that the switch ignores.
        this.temperatureValue = value;
        MathDspUtils.printTimestamped("NTC" + ntcNum + " temperature = " + value + " °C");
    }
}

   /**
    * Returns a new three-byte array on each call.
    */
   public static byte[] getDefaultCommand() {
      return new byte[]{-46, 0, -46};
   }

   /**
    * These four overrides return null, so code reaching this device through Device must handle
    * null for mux config, channel map, ADC commands and ADC controller.
    */
   @Override
   public final MuxConfig getMuxConfig() {
      return null;
   }

   @Override
   public final ChannelMap getChannelMapper() {
      return null;
   }

   @Override
   public final AdcCommands getAdcCommands() {
      return null;
   }

   @Override
   public final AdcController getAdcController() {
      return null;
   }

   public final DdsControl getDdsControl() {
      return this.ddsControl;
   }

   public final DacControl getDacControl() {
      return this.dacControl;
   }

   public final HvTesterPanel getHvTesterPanel() {
      return this.hvTesterPanel;
   }

   @Override
   public final int getMaxFrequencyCount() {
      return 128;
   }

   @Override
   public final int getMaxRepeatCount() {
      return 1024;
   }

   /**
    * The copy is built from getFirmwareInfo() through the firmware-info constructor and then gets
    * a new DeviceHardwareInfo made from this one; readings, status fields and panels start fresh
    * and are not carried over.
    */
   @Override
   public final Device copy() {
      Mince2018Device res;
      (res = new Mince2018Device(0, this.getFirmwareInfo())).hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
      return res;
   }

   /**
    * Clamps the period: above 200 becomes 200, below 2.88E-7 becomes 0, anything between is
    * returned as is. Examples: 500 gives 200, 1e-8 gives 0, 0.5 gives 0.5; NaN fails both
    * comparisons and comes back unchanged.
    */
   @Override
   public final double getPointDelay(double period) {
      double validPeriod;
      if (period > 200.0D) {
         validPeriod = 200.0D;
      } else if (period < 2.88E-7D) {
         validPeriod = 0.0D;
      } else {
         validPeriod = period;
      }

      return validPeriod;
   }

   @Override
   public final void setPll(int frequency) {
   }

   @Override
   public final byte[][] getRawFrames() {
      return null;
   }

   /**
    * Each reset puts fields back to their constructor values, so the next getter call shows
    * whether a new reply has arrived.
    */
   public final void resetTemperature() {
      this.temperatureValue = Double.NaN;
   }

   public final void resetDebug() {
      this.debugValue = null;
   }

   /**
    * Clears every value that groups 183 and 184 fill.
    */
   public final void resetSetup() {
      this.setupInjectionDuration = Double.NaN;
      this.setupSeparationDuration = Double.NaN;
      this.setupInjectionVoltage = Double.NaN;
      this.setupSeparationVoltage = Double.NaN;
      this.setupOption = 0;
      this.setupType = 0;
   }

   public final double getSetupInjectionDuration() {
      return this.setupInjectionDuration;
   }

   public final double getSetupSeparationDuration() {
      return this.setupSeparationDuration;
   }

   public final double getSetupInjectionVoltage() {
      return this.setupInjectionVoltage;
   }

   public final double getSetupSeparationVoltage() {
      return this.setupSeparationVoltage;
   }

   public final int getSetupOption() {
      return this.setupOption;
   }

   public final int getSetupType() {
      return this.setupType;
   }

   public final double getPressure1() {
      return this.pressure1;
   }

   public final double getPressure2() {
      return this.pressure2;
   }

   public final double getForce1() {
      return this.force1;
   }

   public final double getForce2() {
      return this.force2;
   }

   public final float getFlow1() {
      return this.flow1;
   }

   public final float getFlow2() {
      return this.flow2;
   }

   /**
    * Maps 1..6 to the NTC fields; any other number returns NaN, the same as an unread sensor.
    */
   public final float getNtcValue(int num) {
      switch (num) {
         case 1:
            return this.ntc1;
         case 2:
            return this.ntc2;
         case 3:
            return this.ntc3;
         case 4:
            return this.ntc4;
         case 5:
            return this.ntc5;
         case 6:
            return this.ntc6;
         default:
            return Float.NaN;
      }
   }

   /**
    * Lazily creates and returns the TEC panel, like the other panel getters.
    */
   public final TecControlPanel getSensorTypeHolder() {
      if (this.tecPanel == null) {
         this.tecPanel = new TecControlPanel(this);
      }

      return this.tecPanel;
   }

   public final int getLevelSensorState() {
      return this.levelSensorState;
   }

   /**
    * Builds a group-197 frame with option 1; handleFrame reads group-197 replies as level sensor
    * state.
    */
   public static int[] getFanStatusCmd() {
      int[] frame;
      (frame = MathDspUtils.newFrame(197, 1))[2] = 1;
      return frame;
   }

   /**
    * The option goes unchecked into index 2 of the frame newFrame returns, and replies come back
    * in group 198; getForceCmd does the same for group 196.
    */
   public static int[] getPressureCmd(int option) {
    int[] frame;
    (frame = MathDspUtils.newFrame(198, 1))[2] = option;
    return frame;
}

   public static int[] getForceCmd(int option) {
    int[] frame;
    (frame = MathDspUtils.newFrame(196, 1))[2] = option;
    return frame;
}

   /**
    * Ids outside 1..4 return NaN without touching the array, so no index exception can occur.
    */
   public final float getFanSpeed(int fanId) {
      return fanId > 0 && fanId <= 4 ? this.fanSpeeds[fanId] : Float.NaN;
   }

   /**
    * This and getFanStopCmd build group-193 frames with options 1 and 2; handleFrame parses
    * group-193 replies as flow values.
    */
   public static int[] getFanStatusCmdTwo() {
    int[] frame;
    (frame = MathDspUtils.newFrame(193, 1))[2] = 1;
    return frame;
}

public static int[] getFanStopCmd() {
    int[] frame;
    (frame = MathDspUtils.newFrame(193, 1))[2] = 2;
    return frame;
}

/**
 * Returns null after a log line for ids outside 1..4, so callers must handle null. Duty is clamped
 * to 0..100: 150 sends 100 and -5 sends 0.
 */
public static int[] buildFanDutyCmd(int fanId, int dutyPercent) {
    if (fanId <= 0 || fanId > 4) {
        MathDspUtils.printTimestamped("Invalid fan ID: " + fanId);
        return null;
    }
    if (dutyPercent < 0) dutyPercent = 0;
    if (dutyPercent > 100) dutyPercent = 100;
    int[] frame;
    (frame = MathDspUtils.newFrame(199, 3))[2] = 1;
    frame[3] = fanId & 255;
    frame[4] = dutyPercent;
    return frame;
}

/**
 * Option 2 with the fan id; same id check and null result as buildFanDutyCmd.
 */
public static int[] buildFanSelectCmd(int fanId) {
    if (fanId <= 0 || fanId > 4) {
        MathDspUtils.printTimestamped("Invalid fan ID: " + fanId);
        return null;
    }
    int[] frame;
    (frame = MathDspUtils.newFrame(199, 2))[2] = 2;
    frame[3] = fanId & 255;
    return frame;
}


/**
 * Built as a literal five-entry array instead of through newFrame, so its layout is exactly group,
 * 2, option 4, NTC number, group.
 */
public static int[] buildNtcSelectCmd(int ntcNum) {
    return new int[]{179, 2, 4, ntcNum, 179};
}


/**
 * Option 1 asks for the total, and the group-217 reply sets eptFlowTotal; getEptResetCmd sends
 * option 2, whose acknowledgement sets it to 0.
 */
public static int[] getEptFlowCmd() {
    int[] frame;
    (frame = MathDspUtils.newFrame(217, 1))[2] = 1; 
    return frame;
}


/**
 * Layout is option 1, TEC id masked to 8 bits, then 1 to start or 0 to stop; replies are stored
 * only for ids 1 and 2.
 */
public static int[] buildTecStartCmd(int tecId, boolean start) {
    int[] frame;
    (frame = MathDspUtils.newFrame(216, 3))[2] = 1;
    frame[3] = tecId & 255;
    frame[4] = start ? 1 : 0;
    return frame;
}

/**
 * The float goes big-endian into frame[4..7], and >>> 24 gives the top byte with no sign bits.
 * Example: 25.0f is 0x41C80000, sent as 65, 200, 0, 0. The Kp, Ki and Kd builders below use the
 * same layout with options 3, 4 and 5.
 */
public static int[] buildTecTargetCmd(int tecId, float targetTemp) {
    int[] frame;
    (frame = MathDspUtils.newFrame(216, 6))[2] = 2;
    frame[3] = tecId & 255;
    int bits = Float.floatToIntBits(targetTemp);
    frame[4] = bits >>> 24;
    frame[5] = bits >> 16 & 255;
    frame[6] = bits >> 8 & 255;
    frame[7] = bits & 255;
    return frame;
}

public static int[] buildTecKpCmd(int tecId, float kp) {
    int[] frame;
    (frame = MathDspUtils.newFrame(216, 6))[2] = 3;
    frame[3] = tecId & 255;
    int bits = Float.floatToIntBits(kp);
    frame[4] = bits >>> 24;
    frame[5] = bits >> 16 & 255;
    frame[6] = bits >> 8 & 255;
    frame[7] = bits & 255;
    return frame;
}

public static int[] buildTecKiCmd(int tecId, float ki) {
    int[] frame;
    (frame = MathDspUtils.newFrame(216, 6))[2] = 4;
    frame[3] = tecId & 255;
    int bits = Float.floatToIntBits(ki);
    frame[4] = bits >>> 24;
    frame[5] = bits >> 16 & 255;
    frame[6] = bits >> 8 & 255;
    frame[7] = bits & 255;
    return frame;
}

public static int[] buildTecKdCmd(int tecId, float kd) {
    int[] frame;
    (frame = MathDspUtils.newFrame(216, 6))[2] = 5;
    frame[3] = tecId & 255;
    int bits = Float.floatToIntBits(kd);
    frame[4] = bits >>> 24;
    frame[5] = bits >> 16 & 255;
    frame[6] = bits >> 8 & 255;
    frame[7] = bits & 255;
    return frame;
}


public static int[] getEptResetCmd() {
    int[] frame;
    (frame = MathDspUtils.newFrame(217, 1))[2] = 2;
    return frame;
}


/**
 * Group 179 option 5 carries an NTC id, and getNtcCmd sends option 6 with none; parseNtc stores
 * values only from option-4 replies.
 */
public static int[] buildNtcIdCmd(int ntcId) {
    int[] frame;
    (frame = MathDspUtils.newFrame(179, 2))[2] = 5;
    frame[3] = ntcId & 255;
    return frame;
}

public static int[] getNtcCmd() {
    int[] frame;
    (frame = MathDspUtils.newFrame(179, 1))[2] = 6;
    return frame;
}

public static int getTemperatureSensorCount() {
      return temperatureSensorCount;
   }

   /**
    * After this call isMeasurementDone stays false until a new group-177 option-3 reply reports 0.
    */
   public final void resetMeasurementStatus() {
      this.measurementStatus = -1;
   }

   /**
    * Options 0..4 are accepted; anything else is logged and null is returned. Replies for options
    * 1..4 are parsed under group 183.
    */
   public static int[] getSetupSettingsCmd(int option) {
      if (option >= 0 && option <= 4) {
         int[] frame;
         (frame = MathDspUtils.newFrame(183, 1))[2] = option;
         return frame;
      } else {
         MathDspUtils.printTimestamped("option byte not valid for getSetupSettingsCmd");
         return null;
      }
   }
// commands for injection, separation, setup type and counter
   public static int[] buildInjectionCmd(double duration, double voltage) {
    // Group 182 option 2 sends voltage then duration, each multiplied by 1000 in double and then
    // sent as big-endian float bytes; duration 0.8 becomes 800.0f. buildSeparationCmd is the same
    // apart from option 3.
    voltage *= 1000.0D;
    duration *= 1000.0D;
    int[] frame;
    (frame = MathDspUtils.newFrame(182, 9))[2] = 2;
    int bits;
    frame[3] = (bits = Float.floatToIntBits((float)voltage)) >>> 24;
    frame[4] = bits >> 16 & 255;
    frame[5] = bits >> 8 & 255;
    frame[6] = bits & 255;
    frame[7] = (bits = Float.floatToIntBits((float)duration)) >>> 24;
    frame[8] = bits >> 16 & 255;
    frame[9] = bits >> 8 & 255;
    frame[10] = bits & 255;
    return frame;
}

public static int[] buildSeparationCmd(double duration, double voltage) {
    voltage *= 1000.0D;
    duration *= 1000.0D;
    int[] frame;
    (frame = MathDspUtils.newFrame(182, 9))[2] = 3;
    int bits;
    frame[3] = (bits = Float.floatToIntBits((float)voltage)) >>> 24;
    frame[4] = bits >> 16 & 255;
    frame[5] = bits >> 8 & 255;
    frame[6] = bits & 255;
    frame[7] = (bits = Float.floatToIntBits((float)duration)) >>> 24;
    frame[8] = bits >> 16 & 255;
    frame[9] = bits >> 8 & 255;
    frame[10] = bits & 255;
    return frame;
}

/**
 * Option 1; true sends 2 and false sends 1.
 */
public static int[] buildSetupTypeCmd(boolean isSingle) {
    int[] frame;
    (frame = MathDspUtils.newFrame(182, 2))[2] = 1;
    frame[3] = isSingle ? 2 : 1;
    return frame;
}

/**
 * The count goes into frame[3] without masking or range check.
 */
public static int[] buildCounterCmd(int count) {
    int[] frame;
    (frame = MathDspUtils.newFrame(182, 2))[2] = 4;
    frame[3] = count;
    return frame;
}

public final double getTemperatureValue() {
      return this.temperatureValue;
   }

   public final String getDebugValue() {
      return this.debugValue;
   }

   /**
    * Index 1 selects group 179 and every other index selects group 181, both with option 4, the
    * option parseNtc stores. The range check against temperatureSensorCount only logs, and the
    * frame is built for any index.
    */
   public static int[] getTemperatureCmd(int sensorIndex) {
    if (sensorIndex > temperatureSensorCount || sensorIndex < 0) {
        MathDspUtils.printTimestamped("temperature sensor number not available");
    }
    int[] frame;
    if (sensorIndex == 1) {
        frame = MathDspUtils.newFrame(179, 1);
    } else {
        frame = MathDspUtils.newFrame(181, 1);
    }
    frame[2] = 4;
    return frame;
}

   /**
    * Option 3; the reply sets measurementStatus, read through getMeasurementStatus or
    * isMeasurementDone.
    */
   public static int[] getMeasurementStatusCmd() {
      int[] frame;
      (frame = MathDspUtils.newFrame(177, 1))[2] = 3;
      return frame;
   }

   public final int getMeasurementStatus() {
      return this.measurementStatus;
   }

   public final boolean isMeasurementDone() {
      return this.measurementStatus == 0;
   }

   /**
    * Removes and returns the oldest entry, or null when the queue is empty; entry[0] holds the
    * group, 176 for five-value samples and 177 for two-value markers.
    */
   public final double[] pollMeasurement() {
      if (this.measurementQueue.size() == 0) {
         return null;
      } else {
         double[] data = this.measurementQueue.remove(0);
         return data;
      }
   }

   /**
    * Group 176 with 1 or 0; sample frames later arrive in the same group.
    */
   public static int[] buildMeasureEnableCmd(boolean enable) {
      int[] frame;
      (frame = MathDspUtils.newFrame(176, 1))[2] = enable ? 1 : 0;
      return frame;
   }

   /**
    * No payload entries; the group-184 reply needs 18 entries to be stored.
    */
   public static int[] getSetupCmd() {
    int[] frame;
    return (frame = MathDspUtils.newFrame(184, 0));
}

   /**
    * Returns the same LogLutTester that receives group-240 replies.
    */
   public final LogLutTester getMeasurementDataHolder() {
      return this.logLutTester;
   }

   @Override
   public final String toString() {
      return "MinCe2018";
   }

   public final double getInjectionDurationValue() {
      return this.injectionDurationValue;
   }

   public final double getInjectionVoltageValue() {
      return this.injectionVoltageValue;
   }

   public final double getSeparationDurationValue() {
      return this.separationDurationValue;
   }

   /**
    * Only the stored field changes; a frame built from these values must be sent for the device to
    * see them.
    */
   public final void setInjectionDurationValue(double duration) {
      this.injectionDurationValue = duration;
   }

   public final void setInjectionVoltageValue(double voltage) {
      this.injectionVoltageValue = voltage;
   }

   public final void setSeparationDurationValue(double separation) {
      this.separationDurationValue = separation;
   }

   /**
    * The pane is created with this device and not kept by this class.
    */
   @Override
   public final void openSetDeviceIdDialog(TesterBase tb) {
      new Mince2018Device.TesterPanel(tb, this);
   }

   /**
    * Delegates to copy instead of Object.clone, so the result is a new device built through a
    * constructor.
    */
   @Override
   public final Object clone() throws CloneNotSupportedException {
      return this.copy();
   }

   static {
      // Runs once at class initialisation, before any constructor, so projectId and
      // dacChannelCount are set when the constructors read them.
      projectId = DeviceType.MINCE_2019.getProjectId();
      dacChannelCount = 6;
      temperatureSensorCount = 2;
   }

   /**
    * An inner (non-static) class, so each instance also holds the device that created it.
    */
   final class TesterPanel extends DeviceIdPane {
      public TesterPanel(TesterBase tester, Device device) {
         super(tester, device);
      }

      @Override
      protected final VBox buildBoardPane() {
         return null;
      }

      @Override
      protected final Object[] getDeviceInfo() {
         // Returns three fixed identifier strings as new String instances on each call.
         return new Object[]{new String("0x005B"), new String("0x005C"), new String("0x005D")};
      }

      @Override
      protected final String getDeviceAddress() {
         return null;
      }
   }
}
