/*
 * Describes a measurement device's hardware: an id-format version, project, hardware version,
 * serial numbers, control revision, board variants for measurement, DDS and memory, a date string
 * and a serial id string returned by toString. Instances come from explicit values, a
 * dash-separated hex string, a copy, a dummy constructor, or a received int stream via parse.
 * parse chooses its decoding from the upper four bits of the stream's third value. Two static
 * tables, shared by all instances, map project and hardware version numbers to display names.
 */
package de.dalrero.mathdsp.hardware;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Class to handle the msmt device information to distinguish msmt devices
 *
 */
public final class DeviceHardwareInfo implements Serializable {

	private final int aboutVersion;
	private final int project;
	private final int hardwareVersion;
	private final int serialNumber;
	private final int controlRevision;
	/**
	 * The only mutable field. No constructor assigns it, so it stays 0 unless the version-4 branch
	 * of parse sets it after construction.
	 */
	private int serialExtra;
	private final int measPlatine;
	private final int ddsPlatine;
	private final int memoryPlatine;
	private final String date;
	private final String serialId;

	/**
	 * HashMap.get returns null for numbers without an entry, so getProjectName and getHardwareName
	 * can return null. Projects 1 and 9 share a name.
	 */
	private final static HashMap<Integer, String> hardwareNames = new HashMap<>();
	private final static HashMap<Integer, String> controlNames = new HashMap<>();

	static {
		hardwareNames.put(1, "ISX3");
		hardwareNames.put(9, "ISX3");
		hardwareNames.put(2, "MIOPAS");
		hardwareNames.put(3, "ISX5");
		hardwareNames.put(6, "Electro-Chem");
		hardwareNames.put(-1, "UNKNOWN");

		controlNames.put(7, "BIS-1001-SW");
		controlNames.put(8, "BIS-1001-SW_revB");
		controlNames.put(9, "BIS-1001-SW_revC");
		controlNames.put(-1, "UNKNOWN");

	}

	/**
	 * The serial id is stored upper-cased, so a null serialID throws here.
	 */
	public DeviceHardwareInfo(int aboutVersion, int project, int hardwareVersion, int serialNumber, int controllRevisionNumber, int messPlatine, int ddsPlatine, int speicherPlatine, String date, String serialID) {
		this.aboutVersion = aboutVersion;
		this.project = project;
		this.hardwareVersion = hardwareVersion;
		this.serialNumber = serialNumber;
		this.controlRevision = controllRevisionNumber;
		this.measPlatine = messPlatine;
		this.ddsPlatine = ddsPlatine;
		this.memoryPlatine = speicherPlatine;
		this.date = date;
		this.serialId = serialID.toUpperCase();
	}

	/**
	 * creates the device hardware information using a string.
	 *
	 * @param deviceID hex-string
	 */
	public DeviceHardwareInfo(String deviceID) {
		// At least eight dash-separated parts are needed, the first seven parsed as hex.
		String[] ids = deviceID.split("-");

		this.aboutVersion = Integer.parseInt(ids[0], 16);
		this.project = Integer.parseInt(ids[1], 16);
		this.hardwareVersion = Integer.parseInt(ids[2], 16);
		this.serialNumber = Integer.parseInt(ids[3], 16);
		this.controlRevision = Integer.parseInt(ids[4], 16);

		// Only the low 7 bits of the sixth part are kept.
		this.measPlatine = Integer.parseInt(ids[5], 16) & 0x7F;

		// The seventh part carries two values in one byte: the high nibble is the DDS board and
		// the low nibble the memory board. Example: "3A" gives DDS 3 and memory 10.
		this.ddsPlatine = (Integer.parseInt(ids[6], 16) & 0xF0) >> 4;
		this.memoryPlatine = Integer.parseInt(ids[6], 16) & 0x0F;

		// The eighth part is kept as text, and the whole input, upper-cased, becomes the serial
		// id.
		this.date = ids[7];
		this.serialId = deviceID.toUpperCase();
	}

	/**
	 * creates a dummy entry.
	 */
	public DeviceHardwareInfo() {
		// The dummy keeps a fixed project and control revision, with the other numbers at -1 and
		// empty strings.
		this.aboutVersion = -1;
		this.project = 1; // for all digital test devices project = 1
		this.hardwareVersion = -1;
		this.serialNumber = -1;
		this.controlRevision = 45;
		this.measPlatine = 1;
		this.ddsPlatine = -1;
		this.memoryPlatine = -1;
		this.date = "";
		this.serialId = "";
	}

	/**
	 * clones a device hardware info.
	 *
	 * @param deviceID device hardware info
	 */
	public DeviceHardwareInfo(DeviceHardwareInfo deviceID) {
		this.aboutVersion = deviceID.aboutVersion;
		this.project = deviceID.project;
		this.hardwareVersion = deviceID.hardwareVersion;
		this.serialNumber = deviceID.serialNumber;
		this.controlRevision = deviceID.controlRevision;
		this.measPlatine = deviceID.measPlatine;
		this.ddsPlatine = deviceID.ddsPlatine;
		this.memoryPlatine = deviceID.memoryPlatine;
		this.date = deviceID.date;
		this.serialId = deviceID.serialId;
	}

	public final int getProject() {
		return this.project;
	}

	public final String getProjectName() {
		return hardwareNames.get(this.project);
	}

	/**
	 * The digital hardware name.
	 *
	 * @return name
	 */
	public final String getHardwareName() {
		return controlNames.get(this.hardwareVersion);
	}

	public final int getControlRevision() {
		return controlRevision;
	}

	public final int getSerialExtra() {
		return serialExtra;
	}

	public final int getMeasPlatine() {
		return measPlatine;
	}

	public final int getDdsPlatine() {
		return ddsPlatine;
	}

	public final String getSerialId() {
		return this.serialId;
	}

	public final String getDate() {
		return this.date;
	}

	@Override
	public final String toString() {
		return this.serialId;
	}

	/**
	 * Decodes a channel stream containing "msmt device id" to a hardware info.
	 *
	 * @param dataStream the data stream
	 * @return the device hardware info, null if not possible
	 */
	public static DeviceHardwareInfo parse(int[] dataStream) {
		// The third value is padded to 8 binary digits, and its top four bits pick the format.
		// Example: 0x31 becomes "00110001", so format 3; the low four bits, 1, become the project
		// in formats 2 and 3.
		String tmpString = Integer.toBinaryString(dataStream[2]);
		while (tmpString.length() < 8) {
			tmpString = "0" + tmpString;
		}

		switch (Integer.parseInt(tmpString.substring(0, 4), 2)) {
			case (1):
				// this version is not decoded
				return null;

			case (2):// old
				// Format 2 requires length 8. Its serial id is every stream value as two hex
				// digits, joined without separators.
				if (dataStream[1] == 8) { // 2+ length of UID (6)
					tmpString = Integer.toBinaryString(dataStream[2]);
					String hexString = "";

					for (int i = 0; i < dataStream.length; i++) {
						//  Fill to two byte hex literal
						String tmpHex = Integer.toHexString(dataStream[i]);
						while (tmpHex.length() < 2) {
							tmpHex = "0" + tmpHex;
						}
						hexString = hexString + tmpHex;
					}

					// Fill binary to byte
					while (tmpString.length() < 8) {
						tmpString = "0" + tmpString;
					}

					// Byte 3 is the hardware version, values 4-5 and 6-7 are big-endian serial
					// words, and value 8 keeps only its low 7 bits.
					int project = Integer.parseInt(tmpString.substring(4, 8), 2);
					int hardware = dataStream[3];
					int serialId = (dataStream[4] << 8) + dataStream[5];
					int serialExtra = (dataStream[6] << 8) + dataStream[7];

					tmpString = Integer.toBinaryString(dataStream[8]);
					// Fill to byte
					while (tmpString.length() < 8) {
						tmpString = "0" + tmpString;
					}

					int controlRevision = Integer.parseInt(tmpString.substring(1), 2);

					tmpString = Integer.toBinaryString(dataStream[9]);
					while (tmpString.length() < 8) {
						tmpString = "0" + tmpString;
					}
					// The high and low nibbles of value 9 are read as the measurement and DDS
					// board variants.
					int measV2 = Integer.parseInt(tmpString.substring(0, 4), 2);
					int ddsV2 = Integer.parseInt(tmpString.substring(4, 8), 2);

					return new DeviceHardwareInfo(2, project, hardware, serialId, serialExtra, controlRevision, measV2, ddsV2, "", hexString);
				}
				return null;

			case (3):// version 3. So Serial ID's with Year

				// Format 3 requires length 10.
				if (dataStream[1] == 10) {

					// The id string is built in this order: each nibble of value 2 as its own
					// field, then value 3, the pairs 4-5 and 6-7, then values 8 and 9, and finally
					// value 10 followed by the first hex digit of value 11. Example: value 2 =
					// 0x31 starts the string with "3-1-".
					tmpString = Integer.toHexString(dataStream[2]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					String hexString = tmpString.substring(0, 1) + "-";
					hexString = hexString + tmpString.substring(1, 2) + "-";

					tmpString = Integer.toHexString(dataStream[3]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString + "-";

					tmpString = Integer.toHexString(dataStream[4]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString;
					tmpString = Integer.toHexString(dataStream[5]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString + "-";
					tmpString = Integer.toHexString(dataStream[6]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString;
					tmpString = Integer.toHexString(dataStream[7]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString + "-";
					tmpString = Integer.toHexString(dataStream[8]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString + "-";
					tmpString = Integer.toHexString(dataStream[9]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString + "-";
					tmpString = Integer.toHexString(dataStream[10]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString;
					tmpString = Integer.toHexString(dataStream[11]);
					while (tmpString.length() < 2) {
						tmpString = "0" + tmpString;
					}
					hexString = hexString + tmpString.substring(0, 1);

					tmpString = Integer.toBinaryString(dataStream[2]);
					// Fill binary to byte
					while (tmpString.length() < 8) {
						tmpString = "0" + tmpString;
					}

					int project = Integer.parseInt(tmpString.substring(4, 8), 2);
					int hardware = dataStream[3];
					int serialId = (dataStream[4] << 8) + dataStream[5];
					int serialExtra = (dataStream[6] << 8) + dataStream[7];

					tmpString = Integer.toBinaryString(dataStream[8]);
					while (tmpString.length() < 8) {
						tmpString = "0" + tmpString;
					}

					int controlRevision = Integer.parseInt(tmpString.substring(1), 2);

					tmpString = Integer.toBinaryString(dataStream[9]);
					while (tmpString.length() < 8) {
						tmpString = "0" + tmpString;
					}
					int measV2 = Integer.parseInt(tmpString.substring(0, 4), 2);
					int ddsV2 = Integer.parseInt(tmpString.substring(4, 8), 2);

					tmpString = Integer.toBinaryString(dataStream[10]);
					// The year is value 10 plus 2010, and the month is the high nibble of value
					// 11, unpadded. Example: 5 and 0x3F give "2015-3".
					int year = Integer.parseInt(tmpString, 2);
					year += 2010;
					tmpString = Integer.toBinaryString(dataStream[11]);
					while (tmpString.length() < 8) {
						tmpString = "0" + tmpString;
					}
					int month = Integer.parseInt(tmpString.substring(0, 4), 2);
					String date = "" + year + "-" + month;

					return new DeviceHardwareInfo(3, project, hardware, serialId, serialExtra, controlRevision, measV2, ddsV2, date, hexString);
				}
				return null;

			case (4):// version 4. So Serial ID's from ISX5
				// Format 4 requires length 9. Values 3-4, 5-6, 7-8 and 9-10 are read as big-endian
				// words.
				if (dataStream[1] == 9) {

					int hardwareaboutV2 = 4;
					int project = (dataStream[3] << 8) + dataStream[4];
					int hardwareVersion = (dataStream[5] << 8) + dataStream[6];
					int devsn = (dataStream[7] << 8) + dataStream[8];
					int controlSerialNumber = (dataStream[9] << 8) + dataStream[10];
					String date = "";

					// each part is padded to four hex digits
					String hardwareHex = Integer.toHexString(hardwareVersion);
					while (hardwareHex.length() != 4) {
						hardwareHex = "0" + hardwareHex;
					}

					String devsnHex = Integer.toHexString(devsn);
					while (devsnHex.length() != 4) {
						devsnHex = "0" + devsnHex;
					}

					String controlHex = Integer.toHexString(controlSerialNumber);
					while (controlHex.length() != 4) {
						controlHex = "0" + controlHex;
					}

					// The project is printed in decimal without padding, after a fixed "40"
					// prefix. Example: project 3, hardware 0x0102, serial 0x10 and control 0x2A
					// give "40-3-0102-0010-002a", which the constructor upper-cases.
					String hexString = "40-" + project + "-" + hardwareHex + "-" + devsnHex + "-" + controlHex;

					DeviceHardwareInfo id = new DeviceHardwareInfo(hardwareaboutV2, project, hardwareVersion,
							0, devsn, 0, 0, 0, date, hexString);
					// Set after construction because no constructor takes this value.
					id.serialExtra = controlSerialNumber;

					return id;

				}
				return null;

			// Formats 0 and 5 through 15 are not decoded.
			default:
				return null;
		}
	}
}
