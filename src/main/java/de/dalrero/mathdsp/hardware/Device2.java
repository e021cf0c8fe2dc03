/*
 * Wraps one protocol handler (a Device) together with the hardware info and firmware info it was
 * built from. Each constructor ends up choosing the handler. The integer constructor uses a fixed
 * table of preset handlers for running without a connected device. The hardware-info constructor
 * matches the project name. The firmware-info constructor maps the hardware id to a DeviceType and
 * then narrows the choice by the extra ids. The private init helpers read and write the config and
 * deviceId fields, so those fields must be set before a helper runs. The static board table is
 * shared by every instance and rebuilt by loadBoardSelection. After construction, the ADC command
 * builders, getRawData and execute work through the handler or CommandFactory.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.gui.fx.MimetasRuntimeBoardChanger;
import de.dalrero.mathdsp.hardware.battery.IsoIoPortState;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Holds the hardware info, the firmware info and the protocol handler of a Dalrero device.<br>
 * The constructors choose and configure the handler that matches the device type.
 */
public final class Device2 {

    /**
     * Hardware info of the device
     */
    private DeviceHardwareInfo config;
    /**
     * Firmware info of the device
     */
    private DeviceFirmwareInfo deviceId;
    /**
     * Protocol handler of the device
     */
    private Device handler;
    /**
     * Parent frame for dialogs, may be null
     */
    private JFrame parentFrame;

    /**
     * Creates an ISX3 device with a default hardware info.
     */
    public Device2() {
        // config is set before initIsx3 runs, so initIsx3 takes its hardware-info branch. deviceId
        // stays null, which makes setVersion do nothing and toString fall back to config.
        this.config = new DeviceHardwareInfo();
        this.deviceId = null;
        initIsx3();
    }

    /**
     * Copies all fields of another device into this object.
     *
     * @param dev Device that should be copied into this object
     */
    public final void copyFrom(final Device2 dev) {
        // Only references are copied, so both Device2 objects afterwards share the same handler
        // and info objects, and a change through one is visible through the other.
        config = dev.config;
        this.deviceId = dev.deviceId;
        this.handler = dev.handler;
        this.parentFrame = dev.parentFrame;
    }

    /**
     * Create object based on device selection ID. Calls the next constructor with predefined exception handling.
     *
     * @param selection device selection ID
     */
    public Device2(final int selection) {
        // Passing Manufacturer.NULL means any OrganoPlate selection that asks for a board shows
        // the selection dialog instead of taking the fixed board code 0 used for MIMETAS.
        this(selection, null, MathDspUtils.Manufacturer.NULL);
    }

    /**
     * Create object based on device selection ID and an additional exception handler for specific errors. Calls the next constructor.
     *
     * @param selection device selection ID
     */
    public Device2(final int selection, MathDspUtils.Manufacturer exceptionHandler) {
        // The manufacturer only matters for selections that reach initOrganoPlate with a negative
        // board type, which in the table below is selection 8.
        this(selection, null, exceptionHandler);
    }

    /**
     * Same constructor as {@link #Device2(int, MathDspUtils.Manufacturer)}, but an instance of the parent JFrame is set.
     *
     * @param selection device selection ID
     * @param frame JFrame instance of the parent UI or null.
     */
    private Device2(final int selection, JFrame frame, MathDspUtils.Manufacturer manufacturer) {
        // Both public constructors that delegate here pass null, so parentFrame stays null and any
        // board dialog opens without an owner frame.
        if (frame != null) {
            this.parentFrame = frame;
        }
        // Fresh default info objects are needed before the switch because several cases and the
        // helpers initIsx2 and initOrganoPlate call setters on deviceId directly. Without them,
        // those calls would fail on a null reference.
        this.config=new DeviceHardwareInfo();
        deviceId=new DeviceFirmwareInfo();
        // Each selection builds a preset handler. Most cases build the handler with a hardware
        // info whose fifth argument is 379 and then replace handler.hardwareInfo with the 339
        // variant. Some cases give the handler a separately parsed firmware info, so
        // handler.firmwareInfo and this.deviceId are not always the same object.
        switch (selection) {
            case 1:
                // config was just set to a non-null default, so initIsx3 here always builds an
                // Isx3Device from config and never sets the hardware id on deviceId.
                initIsx3();
                break;
            case 2:
                initIsx5();
                break;
            case 3:
                initElectroChem();
                break;
            case 4:
                // initIsx2 overwrites the hardware id and extra ids of the default deviceId, but
                // the handler receives its own firmware info parsed from a fixed string.
                initIsx2();
                break;
            case 5:
                // Cases 5 and 7 build the same handler and hardware info. The handler is given the
                // still-default deviceId.
                handler = (new Isx5v2Device(129, deviceId));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 2, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case 6:
                handler = new VoltammetryDevice(129, deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 2, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case 7:
                handler = new Isx5v2Device(129, deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 2, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case 8:
                // -1 is the only negative board type in this table, so only this selection loads
                // the board list and, unless the manufacturer is MIMETAS, asks the user to pick a
                // board.
                initOrganoPlate(-1, manufacturer);
                break;
            case 9:
                // The handler is built with the 379 hardware variant, and its field is then
                // overwritten with the 339 variant. deviceId gets the TVISFE_1705 project id and
                // is then shared with the handler as its firmware info.
                handler = new TvisDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.TVISFE_1705.getProjectId());
                handler.firmwareInfo = deviceId;
                break;
            case 10:
                // deviceId gets the PGSTAT id and extra ids {0, 81, 0, 0}, but the handler is
                // given a different firmware info parsed from a string. getDeviceId and the
                // handler therefore report different objects.
                handler = new ChannelDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"), 
                        false, false, false);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.PGSTAT.getProjectId());
                deviceId.setExtraIds(new int[]{0, 81, 0, 0});
                handler.firmwareInfo = new DeviceFirmwareInfo("01-001F-00D4-080B-02-0051-0000");
                break;
            case 11:
                handler = new Device10V(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"), 
                        true, false, false);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                // deviceId is replaced by a parsed string, and that same object becomes the
                // handler's firmware info.
                deviceId = new DeviceFirmwareInfo("FF-001F-FFFF-FFFF-00-46");
                handler.firmwareInfo = deviceId;
                break;
            case 12:
                // The handler keeps its own firmware info, while this.deviceId remains the
                // untouched default created before the switch.
                handler = new Isx5v2Device(129, new DeviceFirmwareInfo("0-0-0-0-2"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 2, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case 13:
                // deviceId is marked as ISX3V2, but the handler holds a separately parsed firmware
                // info, so the two objects differ.
                handler = new Isx3Device2(129, new DeviceFirmwareInfo("0-0-0-0-2-0-4B-0-0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 2, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.ISX3V2.getProjectId());
                break;
            case 14:
                deviceId = new DeviceFirmwareInfo("FF-001F-FFFF-FFFF-00-51");
                // The parsed deviceId is passed straight into the handler constructor. Only the
                // hardware info is assigned afterwards.
                handler = new Device5V(0, deviceId, false, false, false);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case 15:
                handler = new MultiRangeDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"), 
                        false, false, false);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId = new DeviceFirmwareInfo("FF-001F-FFFF-FFFF-00-52");
                handler.firmwareInfo = deviceId;
                break;
            case 16:
                handler = new HighCurrentDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"),true);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId = new DeviceFirmwareInfo("FF-001F-FFFF-FFFF-00-54");
                handler.firmwareInfo = deviceId;
                break;
            case 17:
                // The EIT preset also gets an IsoIoPortState and an empty PlotData. The ARM
                // firmware triple is written into deviceId before it is shared with the handler.
                handler = new EitDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.EITSYSTEM.getProjectId());
                deviceId.setArmFirmware(0x18, 1, 0x19);
                handler.firmwareInfo = deviceId;
                ((EitDevice) handler).setIoPortState(new IsoIoPortState());
                handler.setPlotData(new PlotData());
                break;
            case 18:
                // A non-negative board type skips the dialog, and the contact board code is set
                // directly, here to 1.
                initOrganoPlate(1, manufacturer);
                break;
            case 19:
                handler = new Com1806Device(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.MCOM.getProjectId());
                handler.firmwareInfo = deviceId;
                break;
            case 20:
                // Board code 0 is set directly, with no dialog and no board list loaded.
                initOrganoPlate(0, manufacturer);
                break;
            case 21:
                handler = new LowCurrentDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"),
                        true, true, false);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId = new DeviceFirmwareInfo("FF-001F-FFFF-FFFF-00-54");
                handler.firmwareInfo = deviceId;
                break;
            case 22:
                handler = new Mince2018Device(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.MINCE_2019.getProjectId());
                handler.firmwareInfo = deviceId;
                break;
            case 23:
                handler = new HighCurrentSpgStat(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"), 
                        true,true,false);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId = new DeviceFirmwareInfo("01-001F-0000-0000-02-0061");
                handler.firmwareInfo = deviceId;
                break;
            case 24:
                handler = new PolyPotDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"), 
                        true, true, true);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                // The BasicFrontEnd receives the same deviceId as the PolyPot handler, so both
                // read one firmware info object.
                deviceId = new DeviceFirmwareInfo("01-001F-0000-0000-02-0067-0068");
                handler.firmwareInfo = deviceId;
                ((PGStatDevice)handler).setFrontend(
                        new BasicFrontEnd(0, deviceId, true, false, false));
                break;
            case 25:
                handler = new BasicFrontEnd(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"), 
                        true, false, false);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId = new DeviceFirmwareInfo("FF-001F-FFFF-FFFF-00-68");
                handler.firmwareInfo = deviceId;
                break;
            case 26:
                handler = new Eis64ChDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.DAQ_BASED_MODULAR_SYSTEMS.getProjectId());
                handler.firmwareInfo = deviceId;
                break;
            case 27:
                handler = new PcM1909Device(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.PCM_1909.getProjectId());
                handler.firmwareInfo = deviceId;
                break;
            case 28:
                handler = new F7Device(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.F7_BASED_SYSTEMS.getProjectId());
                handler.firmwareInfo = deviceId;
                break;
            case 29:
                // count is declared inside case 29 but its scope is the whole switch block. Case
                // 30 assigns to it without declaring it, so moving or removing this declaration
                // breaks case 30.
                int count = 4;
                handler = new OrganoPlateDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.NACS.getProjectId());
                ((OrganoPlateDevice) handler).setTypeContactBoardByCode(count);
                // The handler gets a new firmware info with the NACS id and its own ARM firmware,
                // separate from this.deviceId, which only received the hardware id.
                handler.firmwareInfo = new DeviceFirmwareInfo();
                handler.firmwareInfo.setHardwareId(DeviceType.NACS.getProjectId());
                handler.firmwareInfo.setArmFirmware(6, 7, 25);
                break;
            case 30:
                // This assignment reuses the variable declared in case 29. Because case 29 ends
                // with break, the value 4 is never carried over.
                count = 64;
                handler = new OrganoPlateDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                deviceId.setHardwareId(DeviceType.MOTS_ORGANO_TEER_OLD.getProjectId());
                ((OrganoPlateDevice) handler).setTypeContactBoardByCode(count);
                handler.firmwareInfo = new DeviceFirmwareInfo();
                handler.firmwareInfo.setHardwareId(DeviceType.MOTS_ORGANO_TEER_OLD.getProjectId());
                break;
            case 31:
                // Board code 80 is set directly without the dialog.
                initOrganoPlate(80, manufacturer);
                break;
            case 32:
                // The Daq96ChDevice handler receives the default deviceId created before the
                // switch.
                initHandler(deviceId);
                break;
            case 33:
                // The handler is built with address 0x34 and configured as a mux setup: an EIT
                // device with 32, external port module 9 with 64 channels, and internal mux module
                // 9 with 32 channels. The FPGA and ARM firmware triples are written into deviceId
                // first, so the handler sees them.
                deviceId = new DeviceFirmwareInfo("01-000B-0123-0A01-02-0059-0059-0059-0200");
                deviceId.setFpgaFirmware(0x55, 8, 25);
                deviceId.setArmFirmware(2, 8, 25);
                handler = new Isx3Device2(0x34, deviceId);
                ((Isx3Device2)handler).createEitDevice(32);
                ((Isx3Device2)handler).setExtPortModule(9);
                ((Isx3Device2)handler).setExtPortChannelCount(64);
                ((Isx3Device2)handler).setInternalMuxModule(9);
                ((Isx3Device2)handler).setInternalMuxChannelCount(32);
                ((Isx3Device2)handler).setIoPortState(new IsoIoPortState());
                break;
            case 34:
                // The handler is built with an empty hardware info. deviceId is set to
                // EPIX_PHENOCOR and then attached through setDeviceId rather than through the
                // firmwareInfo field.
                handler = new PhenoCorDevice(51, new DeviceHardwareInfo());
                deviceId.setHardwareId(DeviceType.EPIX_PHENOCOR.getProjectId());
                handler.setDeviceId(deviceId);
                break;
            case 35:
                deviceId = new DeviceFirmwareInfo("01-0019-0134-0A0C-03-0000-008D-00BA-0098-00BA-0098");
                deviceId.setFpgaFirmware(0x02A6, 0x13, 0);
                deviceId.setArmFirmware(0x18, 1, 0x19);
                handler = new EitDevice(0, deviceId);
                break;
            case 36:
                deviceId = new DeviceFirmwareInfo("01-001F-FFFF-FFFF-02-008D-00A1");
                handler = new PolyPotDevice(0, deviceId);
                ((PolyPotDevice) handler).setFrontend(new AdvancedFrontEnd(0, deviceId));
                break;
            case 37:
                deviceId = new DeviceFirmwareInfo("01-0037-0000-0000-02-00AE");
                handler = new SpgStatBase(0, deviceId);
                break;
            case 38:
                // create medical research unit
                deviceId = new DeviceFirmwareInfo("01-003D-0144-0B0B-02-0059-0059-0059-0407");
                handler = new MedicalResearchIsx3Device(52, deviceId);
                break;
            case 39:
                // create epix base unit
                handler = new EpiXMeaDevice(51, new DeviceHardwareInfo());
                deviceId.setHardwareId(DeviceType.EPIX_PHENOCOR.getProjectId());
                handler.setDeviceId(deviceId);
                ((MeaDevice)handler).setMeasurementMode(1);
                
                // create isx3 secondary mux device
                DeviceFirmwareInfo isx3FirmwareInfo = new DeviceFirmwareInfo("01-000B-0123-0A01-02-0059-0059-0059-0200");
                isx3FirmwareInfo.setFpgaFirmware(0x55, 8, 25);
                isx3FirmwareInfo.setArmFirmware(2, 8, 25);
                // The secondary device repeats the setup of case 33 but uses its own local
                // firmware info. this.deviceId stays the EPIX_PHENOCOR one attached to the base
                // unit.
                Isx3Device2 isx3 = new Isx3Device2(0x34, isx3FirmwareInfo);
                isx3.createEitDevice(32);
                isx3.setExtPortModule(9);
                isx3.setExtPortChannelCount(64);
                isx3.setInternalMuxModule(9);
                isx3.setInternalMuxChannelCount(32);
                isx3.setIoPortState(new IsoIoPortState());
                ((EpiXMeaDevice)handler).setSubDevice(isx3);
                break;
            case 40:
                DeviceFirmwareInfo csxFirmwareInfo = new DeviceFirmwareInfo("01-0043-0156-0B08-03-0043-008D-008F-0098-008F-0098");
                // The CSX handler gets one EiSfe2209Device added as a sub-device. this.deviceId is
                // not replaced and stays the default.
                handler = new CsxDevice(0x0043, csxFirmwareInfo);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                ((CsxDevice)handler).addDevice(
                        new EiSfe2209Device(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"))
                );
                break;
            case 41:
                // create spgstat2301
                deviceId = new DeviceFirmwareInfo("01-0037-0000-0000-02-00DD");
                handler = new SpgStat2301(0, deviceId);
                break;
            case 42:
                // This case builds the same handler type as case 37 and differs only in the
                // firmware string.
                deviceId = new DeviceFirmwareInfo("01-0036-0000-0000-02-00AE");
                handler = new SpgStatBase(0, deviceId);
                break;
            case 0:
            default:
                // 0 and any unknown selection fall back to initIsx2.
                initIsx2();
                break;
        }
    }

    /**
     * Creates the device from a hardware info; the handler is chosen by the project name.
     *
     * @param hardware hardware info of the device
     */
    public Device2(final DeviceHardwareInfo hardware) {
        // deviceId stays null, so toString reports the hardware info and setVersion has no effect.
        // A null hardware argument fails at the project name check.
        this.config = hardware;
        this.deviceId = null;
        handler = null;
        // If the project name is null or matches none of the strings below, handler stays null,
        // and getRawData, execute and setConfig then fail on the null handler.
        if (this.config.getProjectName() != null) {
            if (this.config.getProjectName().equals("MIOPAS")) {
                handler = new MiopasDevice(130, this.config);
            } else if (this.config.getProjectName().equals("ISX3")) {
                // config is this non-null hardware info, so initIsx3 takes its branch that builds
                // the handler from config.
                initIsx3();
            } else if (this.config.getProjectName().equals("ISX3")) {
                initIsx2();
            } else if (this.config.getProjectName().equals("ISX5")) {
                initIsx5();
            } else if (this.config.getProjectName().equals("Electro-Chem")) {
                initElectroChem();
            } else if (this.config.getProjectName().equals("MUX1408")) {
                // The MUX1408 name uses the same handler class and address as initElectroChem.
                this.handler = new ScioStatDevice(144, this.config);
            }
        }
    }
    
    /**
     * Initialize device with instance of DeviceFirmwareInfo.
     * Based on the hardware ID the matching handler is created.
     * 
     * @param deviceInfo instance of DeviceFirmwareInfo with device properties
     */
    public Device2(DeviceFirmwareInfo deviceInfo) {
        // config is null throughout this constructor. Helpers called from here therefore see a
        // null config, and toString reports the firmware info.
        this.deviceId = deviceInfo;
        handler = null;
        config = null;
        
        // The switch is driven only by the hardware id. Some groups are then split further by
        // extraIds, which must contain at least one element wherever index 0 is read.
        DeviceType devType = DeviceType.fromProjectId(this.deviceId.getHardwareId());
        switch (devType) {
            case ISX3V2:
            case ISX3V2_MINI:
            case MEDICAL_RESEARCH_ISX3V2:
            case LCR1:
            case SDS_ACQUISITION_WOM:
                // Five device types share this branch. Only MEDICAL_RESEARCH_ISX3V2 gets its own
                // class. All of them then get an IsoIoPortState through the Isx3Device2 cast and
                // the 339 hardware variant.
                if (devType == DeviceType.MEDICAL_RESEARCH_ISX3V2) {
                    handler = new MedicalResearchIsx3Device(52, this.deviceId);
                } else {
                    handler = new Isx3Device2(52, this.deviceId);
                }
                ((Isx3Device2) handler).setIoPortState(new IsoIoPortState());
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case ISX5V2: // create isx 5 device
                handler = new Isx5v2Device(129, deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 2, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case MUX_1408:
                handler = new Mux1408Device(0, deviceId);
                break;
            case ECX2_32:
                handler = new VoltammetryDevice(129, deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 2, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case ECX8_ELECTROCHEM:
                initElectroChem();
                break;
            case MUX_MODULES:
                // The first extra id is compared with each class constant in order, and the first
                // match wins. A value that matches none of them leaves handler null when
                // hardwareInfo is assigned below.
                if ((this.deviceId.getExtraIds()[0] == Tag49Device.defaultTag)) {
                    this.handler = new Tag49Device(0, deviceId);
                } else if ((this.deviceId.getExtraIds()[0] == Tag50Device.defaultTag)) {
                    this.handler = new Tag50Device(0, deviceId);
                } else if ((this.deviceId.getExtraIds()[0] == Tag154Device.defaultTag)) {
                    this.handler = new Tag154Device(0, deviceId);
                } else if ((this.deviceId.getExtraIds()[0] == SyncCommandDevice.SYNC_VALUE)) {
                    this.handler = new SyncCommandDevice(0, deviceId);
                } else if ((this.deviceId.getExtraIds()[0] == ChipDevice48.defaultCount)) {
                    this.handler = new ChipDevice48(0, deviceId);
                } else if ((this.deviceId.getExtraIds()[0] == TaggedDeviceA.defaultTag)) {
                    this.handler = new TaggedDeviceA(0, deviceId);
                } else if ((this.deviceId.getExtraIds()[0] == TaggedDeviceB.defaultSpeedTag)) {
                    this.handler = new TaggedDeviceB(0, deviceId);
                } else if ((this.deviceId.getExtraIds()[0] == OrganoPlateMux1607Device.channelCount)) {
                    this.handler = new OrganoPlateMux1607Device(0, deviceId);
                }
                this.handler.hardwareInfo = new DeviceHardwareInfo(4,2,9,0,339,9,1,0,"0","0");
                break;
            case ISX3V1:
                // Because config is null here, initIsx3 builds the Isx3Device from deviceId,
                // assigns the 339 hardware variant and sets the hardware id to ISX3V1.
                initIsx3();
                break;
            case PCM_1909:
                handler = new PcM1909Device(0, this.deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case MOTS_ORGANO_TEER_OLD:
            case NACS:
            case MOTS_ORGANO_TEER:
                // applyDefaults is called after hardwareInfo is assigned, so any defaults it
                // derives can rely on that field being set.
                handler = new OrganoPlateDevice(0, this.deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                handler.applyDefaults();
                break;
            case DAQ_BASED_MODULAR_SYSTEMS:
                handler = new Eis64ChDevice(0, deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case TVISFE_1705:
                handler = new TvisDevice(0, deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case EPCOS:
                handler = new EpcosDevice(0, deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case PGSTAT:
            case S_PGSTAT:
            case AS_PGSTAT_2103:
                // The order of this chain decides the handler. Only the first two tests require
                // more than two extra ids, and only they look at index 1 alone. For example, {0,
                // 58, 0} gives Device10V with the first flag true, while {0, 70, 0} gives it with
                // the flag false.
                if ((deviceId.getExtraIds().length > 2) && ((deviceId.getExtraIds()[1] == 58) || (deviceId.getExtraIds()[1] == 59))) {
                    handler = new Device10V(0, deviceId, true, false, false);
                } else if ((deviceId.getExtraIds().length > 2) && deviceId.getExtraIds()[1] == 70) {
                    handler = new Device10V(0, deviceId, false, false, false);
                } else if (((deviceId.getExtraIds()[0] == 0x49) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x49))))) {
                    handler = new ExtendedChannelDevice(0, deviceId, false, false, false);
                } else if ((deviceId.getExtraIds()[0] == 0x44) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x44)))) {
                    handler = new ChannelDevice(0, deviceId, false, false, false);
                } else if ((deviceId.getExtraIds()[0] == 0x51) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x51)))) {
                    handler = new Device5V(0, deviceId, true, false, false);
                } else if ((deviceId.getExtraIds()[0] == 0x52) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x52)))) {
                    handler = new MultiRangeDevice(0, deviceId, true, false, false);
                } else if (((deviceId.getExtraIds()[0] == 101) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 101))))
                        || (deviceId.getExtraIds()[0] == 0x67) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x67)))
                        || (deviceId.getExtraIds()[0] == 0x8d) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0xa1)))) {

                    // The PolyPot branch comes before the BasicFrontEnd branch. For example,
                    // {0x67, 0x68} gives a PolyPot handler with a BasicFrontEnd, while {0x68}
                    // alone falls through to the BasicFrontEnd handler further down.
                    handler = new PolyPotDevice(0, deviceId, true, true, true);

                    // An index-1 value of 0x68 or 0x89 attaches a BasicFrontEnd. Index 1 holds a
                    // single value, so this and the following checks set at most one front end.
                    if (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x68)) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x89)))) {
                        //Based on the extra ID the frontend is recognized.
                        ((PolyPotDevice) handler).setFrontend(new BasicFrontEnd(0, deviceId, true, false, false));
                    }

                    // Example: {0x8d, 0xa1} gives a PolyPot with an AdvancedFrontEnd, and {0x67,
                    // 0x6a} gives a PolyPot with a CurrentRangeDevice front end. Other index-1
                    // values leave the PolyPot without a front end.
                    if (deviceId.getExtraIds().length > 1 && deviceId.getExtraIds()[1] == 0xa1) {
                        // advanced front end
                        ((PolyPotDevice) handler).setFrontend(new AdvancedFrontEnd(0, deviceId, true, false, true));
                    } else if (deviceId.getExtraIds().length > 1 && deviceId.getExtraIds()[1] == 0x6a) {
                        ((PolyPotDevice) handler).setFrontend(new CurrentRangeDevice(0, deviceId, true, true, false));
                    }
                } else if ((deviceId.getExtraIds()[0] == 0x68) || (deviceId.getExtraIds()[0] == 0x89)
                        || ((deviceId.getExtraIds().length > 1) && ((deviceId.getExtraIds()[1] == 0x68) || (deviceId.getExtraIds()[1] == 0x89)))) {
                    // This branch is reached only when none of the PolyPot values matched, so 0x68
                    // or 0x89 alone make the front end itself the handler.
                    handler = new BasicFrontEnd(0, deviceId, true, false, false);
                } else if ((deviceId.getExtraIds()[0] == 0x54) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x54)))) {
                    handler = new HighCurrentDevice(0, deviceId, true);
                } else if ((deviceId.getExtraIds()[0] == 0x5a) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x5a)))) {
                    handler = new LowCurrentDevice(0, deviceId, true, true, false);
                } else if ((deviceId.getExtraIds()[0] == 0x46)) {
                    handler = new Device10V(0, deviceId, false, false, false);
                } else if ((deviceId.getExtraIds()[0] == 0x61) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0x61)))) {
                    handler = new HighCurrentSpgStat(0, deviceId, true, true, false);
                } else if ((deviceId.getExtraIds()[0] == 0xa7) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0xa7)))) {
                    handler = new SpgStatBase(0, deviceId, true, true, true);
                } else if ((deviceId.getExtraIds()[0] == 0xae) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0xae)))) {
                    handler = new SpgStatBase(0, deviceId);
                } else if (((deviceId.getExtraIds()[0] == 0xdd) || (((deviceId.getExtraIds().length > 1) && (deviceId.getExtraIds()[1] == 0xdd))))) {
                    handler = new SpgStat2301(0, deviceId);
                } else {
                    // Any unmatched extra id still yields a working ChannelDevice handler, and the
                    // mismatch is only reported on standard error.
                    handler = new ChannelDevice(0, deviceId, false, false, false);
                    System.err.println("This case for the device specific data is not implemented -> EightChPGStat without impedanz is initialised.");
                }
                // Every branch of the PGSTAT chain assigns handler, so this assignment always
                // finds a handler.
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case EITSYSTEM:
                handler = new EitDevice(0, deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case MCOM:
                handler = new Com1806Device(0, this.deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case MINCE_2019:
                handler = new Mince2018Device(0, this.deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case F7_BASED_SYSTEMS:
                handler = new F7Device(0, this.deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case EPIX_PHENOCOR:
                // The MEA factory chooses the concrete handler. Unlike most cases, no hardware
                // info is assigned here.
                handler = MeaDevice.createDevice(this.deviceId);
                break;
            case CSX_64:
                handler = new CsxDevice(0, this.deviceId);
                handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
                break;
            case MUX_ANY_2_ANY:
                // since mux modules vary for this case, it is handled in a extra subfunction
                initMultiplexer(this.deviceId);
                break;
            case NANION_CARDIO_EXCITE_96_STACK_2019:
                // The NANION type shares the Daq96ChDevice handler with selection 32 of the
                // integer constructor.
                this.initHandler(this.deviceId);
                break;
            default:
                // For an unknown id, handler stays null. The dialog is shown only when a display
                // is available, so headless runs only get the printed message.
                MathDspUtils.printWithCaller(String.format("Encountered uncaught project id while initializing device (%s)", this.deviceId.toLongString()));
                if (!GraphicsEnvironment.isHeadless()) {
                    JOptionPane.showMessageDialog(null, "Device ID is unknown. Please contact Support.\r\n" + this.deviceId.toLongString(), "Unknown Device ID", JOptionPane.ERROR_MESSAGE);
                }
                break;
        }
    }
    
    /**
     * The argument is hardware info despite the parameter name. Its control revision, serial extra
     * and project values are copied into deviceId's FPGA firmware fields, and then the handler's
     * hardware info is replaced. A handler must exist, even when the argument is null.
     */
    public final void setConfig(final DeviceHardwareInfo deviceId) {
        config = deviceId;
        // The copy is skipped when either object is null. config and handler.hardwareInfo are
        // still assigned, even to null.
        if ((this.deviceId != null) && (deviceId != null)) {
            this.deviceId.setFpgaFirmware(deviceId.getControlRevision(), deviceId.getSerialExtra(), deviceId.getProject());
        }
        // this.config already holds the argument, so the handler and this object share the same
        // hardware info.
        handler.hardwareInfo = (this.config);
    }
    
    /**
     * Without a deviceId, as after Device2() or the hardware-info constructor, the call silently
     * does nothing.
     */
    public final void setVersion(int armFirmware, int build, int projectId) {
        if (this.deviceId != null) {
            this.deviceId.setArmFirmware(armFirmware, build, projectId);
        }
    }
    
    @Override
    public final String toString() {
        // The firmware info takes priority when present. Otherwise config is reported, which the
        // hardware-info and no-argument constructors always set.
        if (this.deviceId != null) {
            return this.deviceId.toString();
        }
        return this.config.toString();
    }
    /**
     * @return DeviceHardwareInfo
     */
    public final DeviceHardwareInfo getConfig() {
        // After the firmware-info constructor this is null, unless setConfig was called later.
        return this.config;
    }
    
    /**
     * @return the deviceId
     */
    public final DeviceFirmwareInfo getDeviceId() {
        // This can be null after the no-argument or hardware-info constructor. For some integer
        // presets it is a different object from the handler's firmware info.
        return this.deviceId;
    }
    
    /**
     * Creates a mux device handler for the given firmware info and sets its hardware info.
     * 
     * @param deviceID firmware info of the device
     */
    private void initHandler(final DeviceFirmwareInfo deviceID) {
        // The given firmware info is passed through unchanged, and the handler always gets the 339
        // hardware variant.
        handler = new Daq96ChDevice(0, deviceID);
        handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
    }
    
    /**
     * Create a new mux device specified via the first extra id of the device id.
     * 
     * @param deviceID firmware info of the device
     */
    private void initMultiplexer(DeviceFirmwareInfo deviceID) {
        try {
            // The mux type is looked up from the first extra id, so extraIds must not be empty.
            // The type itself creates the handler.
            MuxDeviceType muxType = MuxDeviceType.fromDeviceId(deviceID.getExtraIds()[0]);
            handler = muxType.createDevice(0, deviceID);
            handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
        } catch (IllegalArgumentException ex) {
            // On an IllegalArgumentException the message is only printed, and handler keeps its
            // earlier value, which is null when called from the firmware-info constructor.
            MathDspUtils.printWithCaller("Mutiplexer could not be initialized: " + ex.getMessage());
        }
        
    }

    /**
     * These are shared by all instances and rebuilt by loadBoardSelection. boardIds maps each
     * display name to the contact board code, and boardNames keeps the display order.
     */
    private static HashMap<String, Integer> boardIds = new HashMap<String, Integer>();
    private static ArrayList<String> boardNames = new ArrayList<String>();

    /**
     * The handler's contact board is set from boardType. A non-negative value is used as the code
     * directly. A negative value either sets code 0 for MIMETAS or opens a dialog. deviceId must
     * be non-null, which the private constructor ensures.
     */
    private void initOrganoPlate(int boardType, MathDspUtils.Manufacturer manufacturer) {
        handler = new OrganoPlateDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
        handler.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");
        // deviceId and the handler's new firmware info both get the MOTS_ORGANO_TEER id but stay
        // separate objects.
        deviceId.setHardwareId(DeviceType.MOTS_ORGANO_TEER.getProjectId());
        // a negative board type lets the board be chosen
        if(boardType < 0) {
            if (boardType != 0) {
                loadBoardSelection(boardType);
            }
            if (manufacturer == MathDspUtils.Manufacturer.MIMETAS) { //If the caller is Mimetas, board is always "unknown" via board type 0.
                ((OrganoPlateDevice) handler).setTypeContactBoardByCode(0);
            } else {
                // The dialog options are copied from boardNames in list order. With board type -1
                // there are 20 names, and the preselected index 4 is "ORGANO PLATE ALIEB 2212".
                String[] booardOptions = new String[boardNames.size()];
                for (int k = 0; k < booardOptions.length; k++) {
                    booardOptions[k] = boardNames.get(k);
                }
                // The dialog returns one of the option strings, or null on cancel. The chosen
                // string is then looked up in boardIds to get the board code.
                Object boardString = JOptionPane.showInputDialog(this.parentFrame,
                        "Select contact board for opening the software without connected device.",
                        "Select contact board",
                        JOptionPane.QUESTION_MESSAGE, null, booardOptions, booardOptions[4]);
                //If answer is NOT null set contact board type
                if (boardString != null) {
                    ((OrganoPlateDevice) handler).setTypeContactBoardByCode(boardIds.get(boardString));
                } else {    // no board chosen: close the software
                    // Cancelling the board choice ends the whole process immediately, so
                    // constructor callers never receive an object in that case.
                    System.exit(0);
                }
            }
        }else {
            ((OrganoPlateDevice) handler).setTypeContactBoardByCode(boardType);
        }
        
        // A new default firmware info is assigned, so any firmware info the OrganoPlateDevice
        // constructor set up is replaced.
        handler.firmwareInfo = new DeviceFirmwareInfo();
        handler.firmwareInfo.setHardwareId(DeviceType.MOTS_ORGANO_TEER.getProjectId());
    }

    public static void loadBoardSelection(int boardType) {
        // The list is cleared and refilled in place, but boardIds is cleared and then swapped for
        // a new map. Anything that kept the old map sees it empty, and MimetasRuntimeBoardChanger
        // receives the new one.
        boardIds.clear();
        boardNames.clear();
        String unknownString = "unknown";
        boardIds = new HashMap<>();
        ArrayList<String> boardSelection;
        boardSelection = new ArrayList<>();
        // The order of these additions becomes the dialog order. initOrganoPlate preselects index
        // 4, so inserting a name before it changes the default.
        boardSelection.add("ORGANO PLATE 2LANE");
        boardIds.put("ORGANO PLATE 2LANE", 1);
        boardSelection.add("ORGANO PLATE 3LANE");
        boardIds.put("ORGANO PLATE 3LANE", 2);
        boardSelection.add("ORGANO PLATE 3LANE 4003");
        boardIds.put("ORGANO PLATE 3LANE 4003", 0x63);
        boardSelection.add("ORGANO PLATE 3LANE 6405");
        boardIds.put("ORGANO PLATE 3LANE 6405", 0x94);
        boardSelection.add("ORGANO PLATE ALIEB 2212");
        boardIds.put("ORGANO PLATE ALIEB 2212", 0xd6);
        boardSelection.add("ORGANO PLATE TESTADAPTER");
        boardIds.put("ORGANO PLATE TESTADAPTER", 100);
        boardSelection.add("ORGANO PLATE 640X");
        boardIds.put("ORGANO PLATE 640X", 0x7f);
        boardSelection.add("ORGANO PLATE 640I");
        boardIds.put("ORGANO PLATE 640I", 0x81);
        boardSelection.add("ORGANO PLATE UNIFLOW1 2307");
        boardIds.put("ORGANO PLATE UNIFLOW1 2307", 235);
        boardSelection.add("ORGANO PLATE UNIFLOW1 2307 GRAFT");
        boardIds.put("ORGANO PLATE UNIFLOW1 2307 GRAFT", 277);
        boardSelection.add("ORGANO PLATE UNIFLOW2 2307");
        boardIds.put("ORGANO PLATE UNIFLOW2 2307", 236);
        boardSelection.add("ORGANO PLATE UNIFLOW3PO 2405");
        boardIds.put("ORGANO PLATE UNIFLOW3PO 2405", 239);
        boardSelection.add("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE");
        boardIds.put("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE", 0x116);
        boardSelection.add("ORGANO PLATE UNIFLOW3LANE32COMBINED");
        boardIds.put("ORGANO PLATE UNIFLOW3LANE32COMBINED", 286);



        boardSelection.add("ORGANO PLATE UNIFLOW32 2508");
        boardIds.put("ORGANO PLATE UNIFLOW32 2508", 0x114);


        // Only -1 adds these five entries, including "unknown" with code 0. Any other value yields
        // the 15 base boards.
        if (boardType  == -1) {
            // further boards only for board type -1
            boardSelection.add("ORGANO PLATE 3LANE HD");
            boardIds.put("ORGANO PLATE 3LANE HD", 5);

            boardSelection.add(unknownString);
            boardIds.put(unknownString, 0);

            boardSelection.add("ORGANO PLATE TRANSWELL 1711");
            boardIds.put("ORGANO PLATE TRANSWELL 1711", 3);
            boardSelection.add("PIA");
            boardIds.put("PIA", 0x40);
            boardSelection.add("Cell-Z-scope 2");
            boardIds.put("Cell-Z-scope 2", 4);
        }

        // boardNames is the same static list that was cleared above, so it now matches the keys
        // just put into boardIds.
        boardNames.addAll(boardSelection);
        // The board changer always receives the freshly built map, including when only the base
        // boards were loaded.
        MimetasRuntimeBoardChanger.setBoardMap(boardIds);
    }
    
    
    /*
     * initializers for each projectId
     */
    
    private void initIsx3() {
        // A non-null config is handed to the handler unchanged. Otherwise the handler is built
        // from deviceId, which must then be non-null, and the hardware id is set to ISX3V1.
        if (this.config != null) {
            handler = new Isx3Device(130, this.config);
        } else {
            this.handler = new Isx3Device(130, this.deviceId);
            this.handler.hardwareInfo = (new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0"));
            this.deviceId.setHardwareId(DeviceType.ISX3V1.getProjectId());
        }
    }
    
    private void initIsx2() {
        // deviceId must be non-null because its hardware id and extra ids are overwritten here.
        // The handler still receives its own firmware info parsed from a fixed string, not
        // deviceId.
        this.handler = new Isx3Device2(52, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"));
        this.handler.hardwareInfo = (new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0"));
        this.deviceId.setHardwareId(0xa0b);
        this.deviceId.setExtraIds(new int[]{0,0,0,0});
        this.handler.firmwareInfo = (new DeviceFirmwareInfo("01-000B-0000-000-02-001C-0027-0022-000A"));
    }

    private void initIsx5() {
        // config is passed as is, so from the firmware-info constructor this handler receives
        // null.
        this.handler = new Isx5Device(0x22, this.config);
    }

    private void initElectroChem() {
        // config is passed as is, which is null when called for ECX8_ELECTROCHEM from the
        // firmware-info constructor.
        this.handler = new ScioStatDevice(144, this.config);
    }
    
    
    
    /**
     * delegation for getting the raw data out of the composition<br>
     * @return byte[][]
     */
    public final byte[][] getRawData() {
        // The handler's frames are returned directly, and handler must be non-null.
        return this.handler.getRawFrames();
    }
    
    public final Device getHandler() {
        // This may be null when no constructor branch matched the device.
        return this.handler;
    }

    /**
     * @return the command switching the ADC gain to high
     */
    public final int[] setAdcGainHigh() {
        // Debug frames 0xDF as the voltage setters of mux.CommandFactory (sub-commands 0x0D-0x0F); no frame in the code defines the codes 0x10 and 0x11.
        return CommandFactory.buildDebugCommand(0x10, new int[] {1});
    }

    /**
     * @return the command switching the ADC gain back to normal
     */
    public final int[] setAdcGainNormal() {
        // This uses the same debug sub-command 0x10 as setAdcGainHigh with data 0. The command is
        // only built here, and nothing is sent.
        return CommandFactory.buildDebugCommand(0x10, new int[] {0});
    }

    /**
     * @param twosComplement true-> the ADC sends its offset as two's complement ; false-> as binary
     * @return the command selecting the ADC offset format
     */
    public final int[] setAdcOffsetFormat(final boolean twosComplement) {
        // Sub-command 0x11 takes a single data word: 1 selects two's complement and 0 selects
        // binary. The array is only built and returned.
        return CommandFactory.buildDebugCommand(0x11, new int[] {twosComplement ? 1 : 0});
    }

    public final boolean execute(final int tag, final int[] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException {
        // The handler's boolean result is returned unchanged, and all its exceptions propagate to
        // the caller.
        return this.handler.handleFrame(tag, data);
    }
}
