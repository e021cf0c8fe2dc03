/*
 * Rebuilds frames from int chunks delivered through update and dispatches each complete frame by
 * its type. Chunks are appended to a shared buffer. A frame is a type value, a payload length n, n
 * payload ints and the type value repeated, so it spans n+3 ints. Type 209 frames create the
 * Device2, and type 23 and 208 frames update it once it exists. Every other complete frame is
 * published to listeners added with addListener. A partial frame waits in the buffer for the next
 * update call, while a mismatched trailer discards the whole buffer.
 */
package de.dalrero.mathdsp.datastream;

import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.DeviceHardwareInfo;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;

public final class DataStreamParser implements DataObserver {
    /**
     * Ints received but not yet consumed as a complete frame; update grows it and trims consumed
     * frames from the front.
     */
    private int[] buffer = new int[0];
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private static String PARSED_DATA_PROPERTY = "PARSED_DATA";
    private static String CLEAR_BUFFER_PROPERTY = "CLEAR_BUFFER";
    private static String PRINT_INPUT_PANEL_PROPERTY = "PRINT_INPUT_PANEL";
    /**
     * Set by the latest type 209 frame, and kept even when building the Device2 from it fails.
     */
    private DeviceFirmwareInfo deviceId;
    private DeviceHardwareInfo frame;
    /**
     * Stays null until a type 209 frame yields a Device2; while it is null, type 23 and 208 frames
     * are published as ordinary data.
     */
    private Device2 device;
    /**
     * Maps numeric device identifiers to display names, with -1 for an unknown device.
     */
    private static final HashMap<Integer, String> DEVICE_NAMES;
    /**
     * Header fields of the frame at the front of the buffer, re-read on each loop pass.
     */
    private int frameType;
    private int payloadLength;

    @Override
    public final void update(Observable o, Object arg) {
            
            // Appends the new chunk after any leftover partial frame; arg must be an int[] or the
            // cast throws ClassCastException.
            final int oldLength = this.buffer.length;
           
            this.buffer = Arrays.copyOf(this.buffer, (oldLength + ((int[])arg).length));
            
            System.arraycopy((int[])arg, 0, this.buffer, oldLength, ((int[])arg).length);

            while (this.buffer.length > 0) {
            // Without the length value the frame size is unknown, so the buffer waits for more
            // data.
            if (this.buffer.length < 2)
            {
                return;
            }
            this.frameType = this.buffer[0];
            this.payloadLength = this.buffer[1];
            
            // Example: header 7, 2 needs 5 ints (type, length, two payload ints, trailer); with
            // only 4 buffered, the partial frame waits for the next update.
            if (this.buffer.length < this.payloadLength + 3) {
                break;
            }

            // The trailer must repeat the type value. On a mismatch there is no resynchronisation:
            // listeners are told to clear, and every buffered int is dropped, including any later
            // frames.
            if (this.buffer[0] != this.buffer[this.payloadLength + 2])  {//frame bytes inequal
                System.out.println("\n error in DataStream... frame bytes not equal");
                System.out.println(MathDspUtils.intsToHex(this.buffer)+ "\n");
                changeSupport.firePropertyChange(CLEAR_BUFFER_PROPERTY, null, null);
                this.buffer = new int[0];
                 
                return;
            }
            // Type 209 is handled whether or not a device already exists, so each such frame
            // builds a new Device2 that replaces the current one.
            if (this.frameType == 209) {
                    this.deviceId = DeviceFirmwareInfo.parseFromData(this.buffer);
                
                    System.out.println("ParseDevId: " + deviceId);
                    // A NullPointerException from Device2 is sent to listeners as
                    // PRINT_INPUT_PANEL with the exception as the new value; device keeps its
                    // previous value.
                    try {
                        device = new Device2(deviceId);
                    }
                    catch (NullPointerException exc) {
                        System.out.println("error in DataStreamParser - parse device ID");
                        changeSupport.firePropertyChange(PRINT_INPUT_PANEL_PROPERTY, null, exc);
                    }
                    String devInfo = "";
                    devInfo += this.buffer[3];
                    devInfo += this.buffer[4];
                    
                }
            else if (this.device != null && this.frameType == 23) {
                    
                        // Decoded only once a device exists; before that, type 23 falls through to
                        // the generic publish branch.
                        this.frame = DeviceHardwareInfo.parse(this.buffer);
                        this.device.setConfig(this.frame);
                    }
                   
                   else if (this.device != null && this.frameType == 208 && this.buffer[1] == 6 ) {
                       // Only payload length 6 is taken here. The numbers are built by joining
                       // decimal text, not by arithmetic: ints 1 and 23 give "123", so 123, and 12
                       // and 3 give the same 123.
                       String armFirmwareString = "" + this.buffer[4] + this.buffer[5];
                       armFirmwareString = String.valueOf(armFirmwareString);
                       int armFirmwareInt = Integer.parseInt(armFirmwareString);
                       String buildString = "" + this.buffer[6] + this.buffer[7];
                       buildString = String.valueOf(buildString);
                       int buildInt = Integer.parseInt(buildString);
                       int projectId = this.buffer[3];
                       this.device.setVersion(armFirmwareInt, buildInt, projectId);
                
               }
                else {
                    // Listeners get a copy of the whole frame with header and trailer, so later
                    // buffer changes don't reach them.
                    changeSupport.firePropertyChange(PARSED_DATA_PROPERTY, null, Arrays.copyOfRange(this.buffer, 0, this.payloadLength + 3));
                    
                }
            // Drops the consumed frame and loops to try the next frame in the same buffer.
            this.buffer = Arrays.copyOfRange(this.buffer, this.payloadLength + 3, this.buffer.length);
        }
    }

    /**
     * Listeners tell events apart by property name: PARSED_DATA, CLEAR_BUFFER or
     * PRINT_INPUT_PANEL.
     */
    public final void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
    
    public static String getClearBufferProperty() {
        return CLEAR_BUFFER_PROPERTY;
    }
    
     public static String getParsedDataProperty() {
        return PARSED_DATA_PROPERTY;
    }

  public final DeviceFirmwareInfo getDeviceId() {
    return this.deviceId;
  }

  public final DeviceHardwareInfo getFrame() {
    return this.frame;
  }
  
    static {
        DEVICE_NAMES = new HashMap<>();
        DEVICE_NAMES.put(1, "IsX3");
        DEVICE_NAMES.put(2, "PAS System");
        DEVICE_NAMES.put(3, "IsX5v1");
        DEVICE_NAMES.put(4, "Ephys Prototyp");
        DEVICE_NAMES.put(5, "FuF Programmer");
        DEVICE_NAMES.put(6, "AwGsystem2012");
        DEVICE_NAMES.put(7, "AwGsystem2013");
        DEVICE_NAMES.put(8, "EcX8");
        DEVICE_NAMES.put(9, "Uv2SensorSystem");
        DEVICE_NAMES.put(10, "MfcsChipGenieE");
        DEVICE_NAMES.put(11, "IsX3v2");
        DEVICE_NAMES.put(12, "NanionSystem");
        DEVICE_NAMES.put(13, "IsX3mini");
        DEVICE_NAMES.put(14, "MiopasSpektrometerSystem");
        DEVICE_NAMES.put(15, "MuxModul");
        DEVICE_NAMES.put(16, "MeaRack");
        DEVICE_NAMES.put(17, "IsX5v2");
        DEVICE_NAMES.put(18, "UltraSig1404");
        DEVICE_NAMES.put(19, "PmU");
        DEVICE_NAMES.put(20, "PaSsystem2014");
        DEVICE_NAMES.put(21, "MuX1408");
        DEVICE_NAMES.put(22, "PhoCIS");
        DEVICE_NAMES.put(23, "MfcsPolyPotentiostat");
        DEVICE_NAMES.put(24, "IziPolyPotentiostat");
        DEVICE_NAMES.put(25, "EiTsystem2016");
        DEVICE_NAMES.put(26, "PMmakeUpCtrl1510");
        DEVICE_NAMES.put(27, "BioSAMsensMod1512");
        DEVICE_NAMES.put(28, "Epcos System");
        DEVICE_NAMES.put(29, "MimetasPrototype1607");
        DEVICE_NAMES.put(30, "TVISfe1705");
        DEVICE_NAMES.put(31, "EightChPGStat");
        DEVICE_NAMES.put(37, "OrganoTEER");
        DEVICE_NAMES.put(51, "EpiX");
        DEVICE_NAMES.put(-1, "UNKNOWN");
    }
}
