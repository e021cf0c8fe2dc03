/*
 * Holds one device's identity and firmware data. The identity is five id words (group, hardware
 * id, two serial halves, revision) plus optional extra id words. The firmware data is a
 * version/build/project triple for each of the ARM and FPGA firmware. Identity comes from a
 * dash-separated hex string or from a received stream through parseFromData. Firmware triples are
 * filled in later from another stream or from version objects. toString and toLongString render
 * the ids as upper-case hex. isSameDevice compares identity only, while equals and hashCode also
 * compare firmware and extra ids.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.firmware.FirmwareVersion;
import de.dalrero.mathdsp.firmware.PrimaryFirmwareVersion;
import de.dalrero.mathdsp.firmware.SecondaryFirmwareVersion;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Class to distinguish arbitrary msmt devices.
 *
 */
public final class DeviceFirmwareInfo implements Serializable {

	/**
	 * The no-argument constructor sets these to -1, and so does parseFromData, which uses it. The
	 * String constructor leaves them at 0. Because equals compares them, the same id read both
	 * ways is not equal.
	 */
	private int fpgaFirmware;
	private int fpgaBuild;
	private int fpgaProjectId;

	private int armFirmware;
	private int armBuild;
	private int armProjectId;

	private int deviceGroup;
	private int hardwareId;
	private int serialHigh;
	private int serialLow;
	/**
	 * No constructor sets revision to -1, so it stays 0 until parsed. extraIds stays null after
	 * the no-argument constructor.
	 */
	private int revision;
	private int[] extraIds;

	public DeviceFirmwareInfo() {
		this.fpgaFirmware = -1;
		this.fpgaBuild = -1;
		this.fpgaProjectId = -1;
		this.armFirmware = -1;
		this.armBuild = -1;
		this.armProjectId = -1;
		this.deviceGroup = -1;
		this.hardwareId = -1;
		this.serialHigh = -1;
		this.serialLow = -1;
	}

	public DeviceFirmwareInfo(String idString) {

		// The string needs at least five dash-separated parts, each parsed as hex, or parsing
		// throws. Example: "01-000A-0001-0002-04-00FF" gives group 1, hardware id 10, serial
		// halves 1 and 2, revision 4 and extraIds {255}.
		String[] tmp = idString.split("-");
		this.deviceGroup = Integer.parseInt(tmp[0], 16);
		this.hardwareId = Integer.parseInt(tmp[1], 16);
		this.serialHigh = Integer.parseInt(tmp[2], 16);
		this.serialLow = Integer.parseInt(tmp[3], 16);
		this.revision = Integer.parseInt(tmp[4], 16);
		this.extraIds = new int[tmp.length - 5];
		for (int i = 5; i < tmp.length; ++i) {
			this.extraIds[i - 5] = Integer.parseInt(tmp[i], 16);
		}
	}

	/**
	 * Writes arm data from an incoming stream to this device id.
	 *
	 * @param data incoming data
	 */
	public final void updateArmFromData(int[] data) {
		// Value 0 is the message kind. Value 1 is the project id, values 2-3 form the version
		// big-endian and values 4-5 form the build. Example: {1, 7, 0x01, 0x02, 0x00, 0x05} gives
		// version 258, build 5, project 7.
		if (data[0] != 1) {
			return; // not firmware version feedback
		}
		setArmFirmware((data[2] << 8) + data[3], (data[4] << 8) + data[5], data[1]);
	}

	public final void setArmFirmware(int armFirmware, int armBuild, int armProjectId) {
		this.armFirmware = armFirmware;
		this.armBuild = armBuild;
		this.armProjectId = armProjectId;
	}

	public final void setFpgaFirmware(int fpgaFirmware, int fpgaBuild, int fpgaProjectId) {
		this.fpgaFirmware = fpgaFirmware;
		this.fpgaBuild = fpgaBuild;
		this.fpgaProjectId = fpgaProjectId;
	}

	public final void setArmFirmware(PrimaryFirmwareVersion armFirmware) {
		// A null argument leaves the previous ARM values untouched; the FPGA overload below
		// behaves the same way.
		if (armFirmware == null) {
			return;
		}
		this.armFirmware = armFirmware.version;
		this.armBuild = armFirmware.build;
		this.armProjectId = armFirmware.projectId;
	}

	public final void setFpgaFirmware(SecondaryFirmwareVersion fgpaFirmware) {
		if (fgpaFirmware == null) {
			return;
		}
		this.fpgaFirmware = fgpaFirmware.version;
		this.fpgaBuild = fgpaFirmware.build;
		this.fpgaProjectId = fgpaFirmware.projectId;
	}

	public final int getArmProjectId() {
		return armProjectId;
	}

	public final int getArmFirmware() {
		return armFirmware;
	}

	public final int getArmBuild() {
		return armBuild;
	}

	public final int getFpgaFirmware() {
		return this.fpgaFirmware;
	}

	public final int getFpgaBuild() {
		return this.fpgaBuild;
	}

	public final int getFpgaProjectId() {
		return this.fpgaProjectId;
	}

	public final String toFpgaString() {
		return FirmwareVersion.format(fpgaProjectId, fpgaFirmware, fpgaBuild);
	}

	public final String toArmString() {
		return FirmwareVersion.format(armProjectId, armFirmware, armBuild);
	}

	public final int getSerialHigh() {
		return this.serialHigh;
	}

	public final int getHardwareId() {
		return this.hardwareId;
	}

	public final void setHardwareId(int deviceId) {
		this.hardwareId = deviceId;
	}

	public final int getRevision() {
		return this.revision;
	}

	/**
	 * The id fields in the order of the id string ({@link #toLongString()}, parsed by
	 * {@link #DeviceFirmwareInfo(String)}): device group, hardware id, serial high, serial low,
	 * revision, then the extra ids. Index 1 is the hardware id.
	 */
	public final int[] getIdentifiers() {
		// A null extraIds array yields a five-element result.
		int extra = extraIds == null ? 0 : extraIds.length;
		int[] ids = new int[5 + extra];
		ids[0] = deviceGroup;
		ids[1] = hardwareId;
		ids[2] = serialHigh;
		ids[3] = serialLow;
		ids[4] = revision;
		for (int i = 0; i < extra; i++) {
			ids[5 + i] = extraIds[i];
		}
		return ids;
	}

	public final int[] getExtraIds() {
		return this.extraIds;
	}

	public final void setExtraIds(int[] data) {
		this.extraIds = data;
	}

	@Override
	public final String toString() {
		// Only the first four ids are shown. The group is masked to 8 bits and padded to 2 hex
		// digits; the others are masked to 16 bits and padded to 4. An unset -1 therefore prints
		// as FF or FFFF. Example: group 1, hardware id 10, serial 1 and 0x2b give
		// "01-000A-0001-002B".
		String returnString;
		String tmpString;

		// first id
		tmpString = Integer.toHexString(this.deviceGroup & 0xFF);
		if (tmpString.length() == 1) {
			tmpString = "0" + tmpString;
		}
		returnString = tmpString + "-";

		// second id
		tmpString = Integer.toHexString(this.hardwareId & 0xFFFF);
		while (tmpString.length() < 4) {
			tmpString = "0" + tmpString;
		}
		returnString = returnString + tmpString + "-";

		// third id
		tmpString = Integer.toHexString(this.serialHigh & 0xFFFF);
		while (tmpString.length() < 4) {
			tmpString = "0" + tmpString;
		}
		returnString = returnString + tmpString + "-";

		// fourth id
		tmpString = Integer.toHexString(this.serialLow & 0xFFFF);
		while (tmpString.length() < 4) {
			tmpString = "0" + tmpString;
		}
		returnString = returnString + tmpString;
		return returnString.toUpperCase();
	}

	public final String toLongString() {

		String returnString = this.toString();
		String tmp;
		// fifth id
		tmp = Integer.toHexString(this.revision);
		while (tmp.length() < 2) {
			tmp = "0" + tmp;
		}
		returnString = returnString + "-" + tmp;

		//all the extraIds
		if (this.extraIds != null) {
			// number is the 1-based position of the extra id. When the hardware id matches the
			// ISX5V2 project id, some positions get a newline separator instead of a dash. With
			// revision 4 these are positions 6, 11, 16 and so on. With revision 3 they are 6, 22,
			// 38 and so on. With revisions below 3 they are every multiple of 5. All other devices
			// always use dashes.
			for (int i = 0, number = 1; i < extraIds.length; ++i, ++number) {
				tmp = Integer.toHexString(extraIds[i]);
				while (tmp.length() < 4) {
					tmp = "0" + tmp;
				}

				if (this.revision == 4 && number > 6 && (number - 6) % 5 == 0 && this.hardwareId == DeviceType.ISX5V2.getProjectId()) { // langer ISX5
					returnString += "\n" + tmp;
				} else if (this.revision == 4 && number == 6 && this.hardwareId == DeviceType.ISX5V2.getProjectId()) { // kurzer ISX5
					returnString += "\n" + tmp;
				} else if (this.revision == 3 && number > 7 && (number - 6) % 16 == 0 && this.hardwareId == DeviceType.ISX5V2.getProjectId()) { // langer ISX5
					returnString += "\n" + tmp;
				} else if (this.revision == 3 && number == 6 && this.hardwareId == DeviceType.ISX5V2.getProjectId()) { // kurzer ISX5
					returnString += "\n" + tmp;
				} else if (this.revision < 3 && number % 5 == 0 && this.hardwareId == DeviceType.ISX5V2.getProjectId()) {
					returnString += "\n" + tmp;
				} else {
					returnString += "-" + tmp;
				}
			}
		}
		return returnString.toUpperCase();
	}

	/**
	 * Builds a new DeviceFirmwareInfo from received data.
	 *
	 * @param dataStream received data
	 * @return the parsed device id, null if not possible
	 */
	public static DeviceFirmwareInfo parseFromData(int[] dataStream) {
		// Layout: value 1 is a length, values 3-4 the hardware id, 5-6 and 7-8 the serial halves,
		// and 9 the revision. Extra ids follow from value 10 as big-endian pairs, (length - 8) / 2
		// of them. Example: length 12 gives two extra ids read from values 10-13. The group is
		// always set to 1.
		if (dataStream[2] != 1) {
			return null;
		}
		DeviceFirmwareInfo tmpV = new DeviceFirmwareInfo();
		int counter = 3;
		if (dataStream[2] == 1) {
			tmpV.deviceGroup = 1;
			tmpV.hardwareId = (dataStream[counter] << 8) + dataStream[counter + 1];
			counter += 2;
			tmpV.serialHigh = (dataStream[counter] << 8) + dataStream[counter + 1];
			counter += 2;
			tmpV.serialLow = (dataStream[counter] << 8) + dataStream[counter + 1];
			counter += 2;
			tmpV.revision = dataStream[counter];
			counter++;
			tmpV.extraIds = new int[(dataStream[1] - 10 + 2) / 2];
			for (int i = 0; i < tmpV.extraIds.length; i++) {
				tmpV.extraIds[i] = (dataStream[counter] << 8) + dataStream[counter + 1];
				counter += 2;
			}
			return tmpV;
		} else {
			MathDspUtils.printTimestamped("unkown ID: " + dataStream[0]);
			return null;
		}
	}

	/**
	 * Checks if the provided device id belongs to the same device as this id.
	 *
	 * @param deviceId2 other device id
	 * @return true, if both device ids belongs to the same device
	 */
	public final boolean isSameDevice(DeviceFirmwareInfo deviceId2) {
		// Firmware fields and extra ids are ignored here, so the same unit with different firmware
		// still matches.
		if (this.deviceGroup == deviceId2.deviceGroup
				&& this.hardwareId == deviceId2.hardwareId
				&& this.serialHigh == deviceId2.serialHigh
				&& this.serialLow == deviceId2.serialLow
				&& this.revision == deviceId2.revision) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof DeviceFirmwareInfo) {
			DeviceFirmwareInfo deviceId2 = (DeviceFirmwareInfo) o;
			// Every field is compared. extraIds is compared by content, and deepEquals also
			// accepts two nulls.
			if (this.fpgaFirmware == deviceId2.fpgaFirmware
					&& this.fpgaBuild == deviceId2.fpgaBuild
					&& this.fpgaProjectId == deviceId2.fpgaProjectId
					&& this.armFirmware == deviceId2.armFirmware
					&& this.armBuild == deviceId2.armBuild
					&& this.armProjectId == deviceId2.armProjectId
					&& this.deviceGroup == deviceId2.deviceGroup
					&& this.hardwareId == deviceId2.hardwareId
					&& this.serialHigh == deviceId2.serialHigh
					&& this.serialLow == deviceId2.serialLow
					&& this.revision == deviceId2.revision
					&& Objects.deepEquals(this.extraIds, deviceId2.extraIds)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Arrays.hashCode hashes extraIds by content, which keeps the hash consistent with the
		// content comparison in equals.
		return Objects.hash(this.fpgaFirmware, this.fpgaBuild,
				this.fpgaProjectId, this.armFirmware, this.armBuild,
				this.armProjectId, this.deviceGroup, this.hardwareId,
				this.serialHigh, this.serialLow, this.revision,
				Arrays.hashCode(this.extraIds));
	}
}
