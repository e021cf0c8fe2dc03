package de.dalrero.mathdsp.firmware;

public final class PrimaryFirmwareVersion extends FirmwareVersion {

    /**
     * Constructors are private, so instances come only from parse.
     */
    private PrimaryFirmwareVersion(int projectId, int version, int build){
        super(projectId, version, build);
    }

    private PrimaryFirmwareVersion(FirmwareVersion v){
        this(v.projectId, v.version, v.build);
    }

    public static PrimaryFirmwareVersion parse(String verString) {
        // parseVersion returns null for bad input, and v.projectId then throws a
        // NullPointerException.
        return new PrimaryFirmwareVersion(FirmwareVersion.parseVersion(verString));
    }
}
