package de.dalrero.mathdsp.firmware;

public final class SecondaryFirmwareVersion extends FirmwareVersion {
   
    private SecondaryFirmwareVersion(int projectId, int version, int build){
        super(projectId, version, build);
    }

    private SecondaryFirmwareVersion(FirmwareVersion v){
        this(v.projectId, v.version, v.build);
    }
    
    public static SecondaryFirmwareVersion parse(String verString) {
        // parseVersion returns null for bad input, and that null is passed on.
        FirmwareVersion v = FirmwareVersion.parseVersion(verString);
        return v == null ? null : new SecondaryFirmwareVersion(v);
    }
}
