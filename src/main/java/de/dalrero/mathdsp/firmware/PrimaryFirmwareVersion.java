/*
 * Gives a parsed FirmwareVersion its own final subtype for the primary firmware; parse is the only
 * way to create one, since both constructors are private.
 */
package de.dalrero.mathdsp.firmware;

public final class PrimaryFirmwareVersion extends FirmwareVersion {

    private PrimaryFirmwareVersion(int projectId, int version, int build){
        super(projectId, version, build);
    }

    private PrimaryFirmwareVersion(FirmwareVersion v){
        this(v.projectId, v.version, v.build);
    }

    public static PrimaryFirmwareVersion parse(String verString) {
        // parseVersion returns null for bad input, and so does this method.
        FirmwareVersion v = FirmwareVersion.parseVersion(verString);
        if (v == null) {
            return null;
        }
        return new PrimaryFirmwareVersion(v);
    }
}
