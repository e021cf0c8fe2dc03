/*
 * Builds request, set and save frames for NTC sensor parameters (beta, reference, Tn, temperature)
 * and turns replies into property change events. Every method checks the device type on each call.
 * Isx3Device2 frames pick the sensor through per-sensor set/get tags, while PGStatDevice frames
 * wrap a shared tag and carry the sensor number in the payload. The tag bytes come only from the
 * constructor, so the constructor must match the device: the first fills the Isx3 tags, the second
 * the PGStat ones. Builders return null for unsupported devices or sensor numbers, and decoded
 * replies reach listeners registered through addListener.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public final class NtcSensor implements FrameSender {
    private Device device;
    private final PropertyChangeSupport changeSupport;
    
    /**
     * Command byte at index 2 of PGStat set frames. Only the second constructor sets it (0x02).
     */
    private int ntcSetCommand;
    /**
     * Tag that PGStat request frames carry at index 2 and that dispatchFrame expects in data[0].
     * It is 0x82 from the second constructor and 0 otherwise.
     */
    private int ntcTag;
    
    
    /**
     * Set and get tags per sensor for Isx3Device2: sensor 1 uses setTag1/getTag1, sensor 2 the
     * second pair. Only the first constructor fills them, and only when the device is an
     * Isx3Device2.
     */
    private int setTag1;
    private int getTag1;
    private int setTag2;
    private int getTag2;
    /**
     * Outer frame tag for all PGStat request and set frames (0xC2 from the second constructor).
     */
    private int deviceFrameTag;
    /**
     * Tag of the frame from buildSaveRequest: 0x90 from the first constructor with an Isx3Device2,
     * 0x00 from the second.
     */
    private int saveTag;
    
    /**
     * Parameter selectors used by both layouts: 1 beta, 2 reference, 3 Tn, 4 temperature. They go
     * into request and set frames and choose the property name when decoding.
     */
    private int betaOption ;
    private int refOption;
    private int tnOption;
    private int tempOption;
    
    public NtcSensor(final Device device, final int tag_set_param1,
            final int tag_get_param1, final int tag_set_param2,
            final int tag_get_param2, final int tag_save_settings,
            final int param_beta, final int param_ref, final int param_tn,
            final int param_temp) {
        // The tags are fixed constants chosen by device type here. If the device is not an
        // Isx3Device2, only a message is printed and every tag and option field keeps its default
        // of 0.
        changeSupport = new PropertyChangeSupport(this);
        this.device = device;
        if (device instanceof Isx3Device2) {
            this.setTag1 = 0x9B;
            this.getTag1 = 0x9C;
            this.setTag2 = 0x9D;
            this.getTag2 = 0x9E;
            this.saveTag = 0x90;
            this.betaOption = 0x01;
            this.refOption = 0x02;
            this.tnOption = 0x03;
            this.tempOption = 0x04;
        } else {
            MathDspUtils.printTimestamped("NTC class contructor is not valid current device type");
        }
    }
    
    public NtcSensor(final Device device, final int tag_ntc,
            final int tag_set_param, final int tag_get_param,
            final int tag_save_settings, final int param_beta,
            final int param_ref, final int param_tn, final int param_temp) {
        // Sets the PGStat values without checking the device type. The Isx3 set/get tags are not
        // set here and stay 0.
        changeSupport = new PropertyChangeSupport(this);
        this.device = device;
        this.ntcSetCommand = 0x02;
        this.ntcTag = 0x82;
        this.saveTag = 0x00;
        this.betaOption = 0x01;
        this.refOption = 0x02;
        this.tnOption = 0x03;
        this.tempOption = 0x04;
        this.deviceFrameTag = 0xC2;
    }
    
    /**
     * Listeners receive events named ntcBeta, ntcRef, ntcTn or ntcTemp followed by the sensor
     * number, e.g. ntcTemp2. PropertyChangeSupport keeps no past events, so listeners must be
     * added before frames are dispatched.
     */
    public final void addListener(final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
    
    /**
     * Decodes a PGStat reply laid out as [tag][option][sensor][4 float bytes]. data must hold at
     * least 7 entries, data[0] must equal ntcTag, and data[1] picks the property.
     */
    public final void dispatchFrame(final int[] data) {
        if (device instanceof PGStatDevice) {
            if (data[0] == this.ntcTag) {
                if (data[1] == this.betaOption) {
                    // The four bytes are combined most significant first and read as float bits,
                    // e.g. 0x45, 0x56, 0xB0, 0x00 give 0x4556B000, which is 3435.0. Adding the
                    // shifted parts equals OR-ing them when each entry lies in 0–255.
                    final int senNum = data[2];
                    // NTC response format: [tag][paramId][senNum][4 bytes float]
                    final double beta = Float.intBitsToFloat(((data[3] << 24)+ (data[4] << 16)
                            + (data[5] << 8) + (data[6])));
                    // Rounding through MathDspUtils.roundToDigits happens before the event, so
                    // listeners see only the rounded value.
                    final double betaRb = MathDspUtils.roundToDigits(beta, 2);
                    // The old value is always the new value plus 1. PropertyChangeSupport skips
                    // events whose old and new values are equal, so this makes an event fire for
                    // every frame, even when the reading repeats.
                    final double beta_2 = betaRb + 1;
                    changeSupport.firePropertyChange("ntcBeta" + String.valueOf(senNum),
                            beta_2, betaRb);
                } else if (data[1] == this.refOption) {
                    final int senNum = data[2];
                    final double ref = Float.intBitsToFloat(((data[3] << 24)+ (data[4] << 16)
                            + (data[5] << 8) + (data[6])));
                    final double refRn = MathDspUtils.roundToDigits(ref, 2);
                    final double ref_2 = refRn + 1;
                    changeSupport.firePropertyChange("ntcRef" + String.valueOf(senNum),
                            ref_2, refRn);
                } else if (data[1] == this.tnOption) {
                    final int senNum = data[2];
                    // NTC response format: [tag][paramId][senNum][4 bytes float]
                    final double tn = Float.intBitsToFloat(((data[3] << 24)+ (data[4] << 16)
                            + (data[5] << 8) + (data[6])));
                    final double tnRn = MathDspUtils.roundToDigits(tn, 2);
                    final double tn_2 = tnRn + 1;
                    changeSupport.firePropertyChange("ntcTn" + String.valueOf(senNum),
                            tn_2, tnRn);
                } else if (data[1] == this.tempOption) {
                    final int senNum = data[2];
                    // NTC response format: [tag][paramId][senNum][4 bytes float]
                    final double temp = Float.intBitsToFloat(((data[3] << 24)+ (data[4] << 16)
                            + (data[5] << 8) + (data[6])));
                    final double tempRn = MathDspUtils.roundToDigits(temp, 2);
                    final double temp_2 = tempRn + 1;
                    changeSupport.firePropertyChange("ntcTemp" + String.valueOf(senNum),
                            temp_2, tempRn);
                } else {
                    // An unknown option byte is only logged; no event fires.
                    MathDspUtils.printTimestamped("received invalide optionByte for NTC");
                }
            } else {
                // A data[0] other than ntcTag is also only logged, with the same text as an
                // unknown option.
                MathDspUtils.printTimestamped("received invalide optionByte for NTC");
            }
            
        } else {
            // For any device that is not a PGStatDevice, the frame is dropped apart from a log
            // line; Isx3 replies go through dispatchSensorFrame.
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
        }
    }
    
    /**
     * Isx3 counterpart of dispatchFrame. data starts at the option byte and holds the float in
     * data[1..4], so the sensor number has to come from the caller. Events use the same names and
     * the same old-value-plus-1 rule as dispatchFrame.
     */
    public final void dispatchSensorFrame(final int[] data, final int sensorNumber) {
        if (device instanceof Isx3Device2) {
            final int senNum = sensorNumber;
            if (data[0] == this.betaOption) {
                final double beta = (double) Float.intBitsToFloat(((data[1] << 24)+ (data[2] << 16)
                        + (data[3] << 8) + (data[4])));
                final double betaRn = MathDspUtils.roundToDigits(beta, 2);
                final double beta_2 = betaRn + 1;
                changeSupport.firePropertyChange("ntcBeta" + String.valueOf(senNum),
                        beta_2, betaRn);
            } else if (data[0] == this.refOption) {
                final double ref = (double) Float.intBitsToFloat(((data[1] << 24)+ (data[2] << 16)
                        + (data[3] << 8) + (data[4])));
                final double refRn = MathDspUtils.roundToDigits(ref, 2);
                final double ref_2 = refRn + 1;
                changeSupport.firePropertyChange("ntcRef" + String.valueOf(senNum),
                        ref_2, refRn);
            } else if (data[0] == this.tnOption) {
                final double tn = (double) Float.intBitsToFloat(((data[1] << 24)+ (data[2] << 16)
                        + (data[3] << 8) + (data[4])));
                final double tnRn = MathDspUtils.roundToDigits(tn, 2);
                final double tn_2 = tnRn + 1;
                changeSupport.firePropertyChange("ntcTn" + String.valueOf(senNum),
                        tn_2, tnRn);
            } else if (data[0] == this.tempOption) {
                final double temp = (double) Float.intBitsToFloat(((data[1] << 24)+ (data[2] << 16)
                        + (data[3] << 8) + (data[4])));
                final double tempRn = MathDspUtils.roundToDigits(temp, 2);
                final double temp_2 = tempRn + 1;
                changeSupport.firePropertyChange("ntcTemp" + String.valueOf(senNum),
                        temp_2, tempRn);
            } else {
                MathDspUtils.printTimestamped("received invalide optionByte for NTC");
            }
        } else {
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
        }
    }
    
    /**
     * Returns a beta read request. For Isx3, the frame carries the sensor's get tag and the option
     * as its single payload byte at index 2; only sensor 1 or 2 is accepted, others give null.
     * Other devices that are not PGStat also give null, so callers must check for null before
     * sending.
     */
    public final int[] buildBetaRequest(final int sensorNumber) {
        if (device instanceof Isx3Device2) {
            if (sensorNumber == 1) {
                final int[] frame = MathDspUtils.newFrame(this.getTag1, 1);
                frame[2] = this.betaOption;
                return frame;
            } else if (sensorNumber == 2) {
                final int[] frame = MathDspUtils.newFrame(this.getTag2, 1);
                frame[2] = this.betaOption;
                return frame;
            } else {
                MathDspUtils.printTimestamped("NTC number out of range");
                return null;
            }
        } else if (device instanceof PGStatDevice) {
            // PGStat requests use the shared 0xC2 tag and put ntcTag, the option and the sensor
            // number in three payload bytes. The sensor number is passed through unchecked.
            final int[] frame = MathDspUtils.newFrame(this.deviceFrameTag, 3);
            frame[2] = this.ntcTag;
            frame[3] = this.betaOption;
            frame[4] = sensorNumber;
            return frame;
        } else {
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
            return null;
        }
    }
    
    /**
     * Same frames as buildBetaRequest with the reference option. The sensor number first picks the
     * get tag, then one frame is built for either sensor.
     */
    public final int[] buildRefRequest(final int sensorNumber) {
        if (device instanceof Isx3Device2) {
            int frameTag; // get-frame tag of the chosen sensor
            if (sensorNumber == 1) {
                frameTag = this.getTag1;
            } else if (sensorNumber == 2) {
                frameTag = this.getTag2;
            } else {
                MathDspUtils.printTimestamped("NTC number out of range");
                return null;
            }
            final int[] frame = MathDspUtils.newFrame(frameTag, 1);
            frame[2] = this.refOption;
            return frame;
        } else if (device instanceof PGStatDevice) {
            final int[] frame = MathDspUtils.newFrame(this.deviceFrameTag, 3);
            frame[2] = this.ntcTag;
            frame[3] = this.refOption;
            frame[4] = sensorNumber;
            return frame;
        } else {
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
            return null;
        }
    }
    
    /**
     * Same layout and null cases as buildBetaRequest, with the Tn option byte.
     */
    public final int[] buildTnRequest(final int sensorNumber) {
        if (device instanceof Isx3Device2) {
            if (sensorNumber == 1) {
                final int[] frame = MathDspUtils.newFrame(this.getTag1, 1);
                frame[2] = this.tnOption;
                return frame;
            } else if (sensorNumber == 2) {
                final int[] frame = MathDspUtils.newFrame(this.getTag2, 1);
                frame[2] = this.tnOption;
                return frame;
            } else {
                MathDspUtils.printTimestamped("NTC number out of range");
                return null;
            }
        } else if (device instanceof PGStatDevice) {
            final int[] frame = MathDspUtils.newFrame(this.deviceFrameTag, 3);
            frame[2] = this.ntcTag;
            frame[3] = this.tnOption;
            frame[4] = sensorNumber;
            return frame;
        } else {
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
            return null;
        }
    }
    
    /**
     * Same layout and null cases as buildBetaRequest, with the temperature option byte.
     */
    public final int[] buildTempRequest(final int sensorNumber) {
        if (device instanceof Isx3Device2) {
            if (sensorNumber == 1) {
                final int[] frame = MathDspUtils.newFrame(this.getTag1, 1);
                frame[2] = this.tempOption;
                return frame;
            } else if (sensorNumber == 2) {
                final int[] frame = MathDspUtils.newFrame(this.getTag2, 1);
                frame[2] = this.tempOption;
                return frame;
            } else {
                MathDspUtils.printTimestamped("NTC number out of range");
                return null;
            }
        } else if (device instanceof PGStatDevice) {
            final int[] frame = MathDspUtils.newFrame(this.deviceFrameTag, 3);
            frame[2] = this.ntcTag;
            frame[3] = this.tempOption;
            frame[4] = sensorNumber;
            return frame;
        } else {
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
            return null;
        }
    }
    
    /**
     * Builds a beta write frame. For Isx3, it uses the set tag of sensor 1 or 2 and five payload
     * bytes: the option, then the float with its most significant byte first. For PGStat, it uses
     * the 0xC2 frame with seven payload bytes: set command, option, sensor number and the float.
     * The double is narrowed to float first, so precision beyond float is lost.
     */
    public final int[] buildBetaSet(final double value, final int sensorNumber) {
        if (device instanceof Isx3Device2) {
            if (sensorNumber == 1) {
                final int[] frame = MathDspUtils.newFrame(this.setTag1, 5);
                // The shifts take bits 31–24, 23–16, 15–8 and 7–0 of the float bits, e.g. 3435.0
                // -> 0x4556B000 -> 0x45, 0x56, 0xB0, 0x00 before the byte casts.
                final int valueInt = Float.floatToIntBits((float) value);
                frame[2] = this.betaOption;
                frame[3] = (byte) (valueInt >>> 24);
                frame[4] = (byte) (valueInt >> 16);
                frame[5] = (byte) (valueInt >> 8);
                frame[6] = (byte) valueInt;
                return frame;
            } else if (sensorNumber == 2) {
                final int[] frame = MathDspUtils.newFrame(this.setTag2, 5);
                final int valueInt = Float.floatToIntBits((float) value);
                frame[2] = this.betaOption;
                frame[3] = (byte) (valueInt >>> 24);
                frame[4] = (byte) (valueInt >> 16);
                frame[5] = (byte) (valueInt >> 8);
                frame[6] = (byte) valueInt;
                return frame;
            } else {
                MathDspUtils.printTimestamped("NTC number out of range");
                return null;
            }
        } else if (device instanceof PGStatDevice) {
            // Frame structure for PGStat devices:
            // byte 0: 0xC2 (deviceSettingTag)
            // byte 2: 0x02 (ntcSetCommand)
            // byte 3: 0x01 (param ID - beta)
            // byte 4: sensorNumber
            // byte 5-8: 4-byte float value
            final int[] frame = MathDspUtils.newFrame(this.deviceFrameTag, 7);
            // The 7 passed to newFrame matches the seven entries written at indices 2–8.
            final int valueInt = Float.floatToIntBits((float) value);
            frame[2] = this.ntcSetCommand;
            frame[3] = this.betaOption;  // 0x01
            frame[4] = sensorNumber;
            frame[5] = (byte) (valueInt >>> 24);      // MSB first
            frame[6] = (byte) (valueInt >> 16);
            frame[7] = (byte) (valueInt >> 8);
            frame[8] = (byte) valueInt;               // LSB last
            return frame;
        } else {
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
            return null;
        }
    }
    
    /**
     * Same layouts, sensor checks and null cases as buildBetaSet, with the reference option byte.
     */
    public final int[] buildRefSet(final double value, final int sensorNumber) {
        if (device instanceof Isx3Device2) {
            if (sensorNumber == 1) {
                final int[] frame = MathDspUtils.newFrame(this.setTag1, 5);
                final int valueInt = Float.floatToIntBits((float) value);
                frame[2] = this.refOption;
                frame[3] = (byte) (valueInt >>> 24);
                frame[4] = (byte) (valueInt >> 16);
                frame[5] = (byte) (valueInt >> 8);
                frame[6] = (byte) valueInt;
                return frame;
            } else if (sensorNumber == 2) {
                final int[] frame = MathDspUtils.newFrame(this.setTag2, 5);
                final int valueInt = Float.floatToIntBits((float) value);
                frame[2] = this.refOption;
                frame[3] = (byte) (valueInt >>> 24);
                frame[4] = (byte) (valueInt >> 16);
                frame[5] = (byte) (valueInt >> 8);
                frame[6] = (byte) valueInt;
                return frame;
            } else {
                MathDspUtils.printTimestamped("NTC number out of range");
                return null;
            }
        } else if (device instanceof PGStatDevice) {
            // Frame structure for PGStat devices:
            // byte 0: 0xC2 (deviceSettingTag)
            // byte 2: 0x02 (ntcSetCommand)
            // byte 3: 0x02 (param ID - ref)
            // byte 4: sensorNumber
            // byte 5-8: 4-byte float value
            final int[] frame = MathDspUtils.newFrame(this.deviceFrameTag, 7);
            final int valueInt = Float.floatToIntBits((float) value);
            frame[2] = this.ntcSetCommand;
            frame[3] = this.refOption;    // 0x02
            frame[4] = sensorNumber;
            frame[5] = (byte) (valueInt >>> 24);      // MSB first
            frame[6] = (byte) (valueInt >> 16);
            frame[7] = (byte) (valueInt >> 8);
            frame[8] = (byte) valueInt;               // LSB last
            return frame;
        } else {
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
            return null;
        }
    }
    
    /**
     * Same layouts, sensor checks and null cases as buildBetaSet, with the Tn option byte; this
     * class builds no set frame for temperature.
     */
    public final int[] buildTnSet(final double value, final int sensorNumber) {
        if (device instanceof Isx3Device2) {
            if (sensorNumber == 1) {
                final int[] frame = MathDspUtils.newFrame(this.setTag1, 5);
                final int valueInt = Float.floatToIntBits((float) value);
                frame[2] = this.tnOption;
                frame[3] = (byte) (valueInt >>> 24);
                frame[4] = (byte) (valueInt >> 16);
                frame[5] = (byte) (valueInt >> 8);
                frame[6] = (byte) valueInt;
                return frame;
            } else if (sensorNumber == 2) {
                final int[] frame = MathDspUtils.newFrame(this.setTag2, 5);
                final int valueInt = Float.floatToIntBits((float) value);
                frame[2] = this.tnOption;
                frame[3] = (byte) (valueInt >>> 24);
                frame[4] = (byte) (valueInt >> 16);
                frame[5] = (byte) (valueInt >> 8);
                frame[6] = (byte) valueInt;
                return frame;
            } else {
                MathDspUtils.printTimestamped("NTC number out of range");
                return null;
            }
        } else if (device instanceof PGStatDevice) {
            // Frame structure for PGStat devices:
            // byte 0: 0xC2 (deviceSettingTag)
            // byte 2: 0x02 (ntcSetCommand)
            // byte 3: 0x03 (param ID - Tn)
            // byte 4: sensorNumber
            // byte 5-8: 4-byte float value
            final int[] frame = MathDspUtils.newFrame(this.deviceFrameTag, 7);
            final int valueInt = Float.floatToIntBits((float) value);
            frame[2] = this.ntcSetCommand;
            frame[3] = this.tnOption;     // 0x03
            frame[4] = sensorNumber;
            frame[5] = (byte) (valueInt >>> 24);      // MSB first
            frame[6] = (byte) (valueInt >> 16);
            frame[7] = (byte) (valueInt >> 8);
            frame[8] = (byte) valueInt;               // LSB last
            return frame;
        } else {
            MathDspUtils.printTimestamped("NTC class is not implemented for "
                    + "current device type");
            return null;
        }
    }
    
    /**
     * Builds a frame with saveTag and no payload, for any device type. Its tag is whatever the
     * constructor assigned.
     */
    public final int[] buildSaveRequest() {
        final int[] frame = MathDspUtils.newFrame(this.saveTag, 0);
        return frame;
    }
    
    /**
     * Replaces the device used by the type checks, but the tags keep the values the constructor
     * chose. Frame bytes therefore still follow the constructor's device type.
     */
    public final void setDevice(final Device device) {
        this.device = device;
    }
    
    @Override
    public final void show(Connection trans) {
        // Only logs a message: no window opens and the connection is not kept.
        MathDspUtils.printTimestamped("If needed than a TestGUI needs to be implemented.");
    }
}
