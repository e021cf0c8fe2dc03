/*
 * An Isx3Device2 variant with its own system type; the constructor ignores its tag argument and
 * always passes 0x34.
 */
package de.dalrero.mathdsp.hardware;

public final class MedicalResearchIsx3Device extends Isx3Device2 {

    private static final int systemType = DeviceType.MEDICAL_RESEARCH_ISX3V2.getProjectId();
    
    public MedicalResearchIsx3Device(int tag, DeviceFirmwareInfo deviceID){
        super(0x34, deviceID, MedicalResearchIsx3Device.systemType);
    }

     @Override
    public final String toString() {
        return "Medical Research ISX-3";
    }
}
