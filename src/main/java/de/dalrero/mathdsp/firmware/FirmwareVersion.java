/*
 * Holds the three integer fields of a firmware version and converts them to and from text made of
 * three dash-separated hex groups. format writes the text, parseVersion reads it back, and
 * toString delegates to format.
 */
package de.dalrero.mathdsp.firmware;

import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Version string like: xxxx-xxxx-xxxx, where each x is a hex digit 0...F
 */
public class FirmwareVersion {
	/** Project ID */
	public int projectId;
	/** Version */
	public int version;
	/** Build */
	public int build;

	/**
	 * Package-private, so outside code gets instances through parseVersion or the subclasses'
	 * parse methods.
	 */
	FirmwareVersion(int projectId, int version, int build){
		this.projectId = projectId;
		this.version   = version;
		this.build     = build;
	}

	@Override @SuppressWarnings("boxing")
	public String toString(){
		return format(projectId, version, build);
	}

	/** create string: xxxx-xxxx-xxxx */
	public static String format(int projectId, int version, int build){
		// Each field is written in hex, left-padded with zeros to four digits and upper-cased:
		// (26, 3, 48879) gives 001A-0003-BEEF. Longer values are not cut, so a negative field
		// gives eight digits.
		String fwString = "";
		String part = "";
		part = Integer.toHexString(projectId);
		while (part.length() < 4)
		{
			part = "0" + part;
		}
		fwString = part;
		part = "";

		part = Integer.toHexString(version);
		while (part.length() < 4)
		{
			part = "0" + part;
		}
		fwString += "-" + part;
		part = "";

		part = Integer.toHexString(build);
		while (part.length() < 4)
		{
			part = "0" + part;
		}
		fwString += "-" + part;

		fwString = fwString.toUpperCase();
		return fwString;
	}

	public static FirmwareVersion parseVersion(String verString){
		if (verString == null) { return null; }
		try {
			// Each group is read as hex. With fewer than three groups, or a group that isn't hex,
			// the exception is caught and printed and null is returned; groups after the third are
			// ignored.
			String[] verStrings = verString.split("-");

			int pID = Integer.parseInt(verStrings[0], 16);
			int fwVer = Integer.parseInt(verStrings[1], 16);
			int fwBuild = Integer.parseInt(verStrings[2], 16);

			return new FirmwareVersion(pID, fwVer, fwBuild);
		} catch (Exception e) {
			MathDspUtils.printTimestamped("Exception for parsing firmware version: " + e.toString());
			return null;
		}
	}
}
