/*
 * Represents a whole experiment: an ID, a date, the device and the plates, whose setup collections
 * hold sequences of MeasurementSetup2 objects. setDevice and setDate push the new value down to
 * every collection and every setup in those sequences. saveInDirectoryWithTimeStamp picks a free
 * file name and calls saveToFile, which writes a header and then lets each Plate write itself.
 * read and parse take in the same header in the same order and, when asked, hand the reader to
 * Plate.read for each plate block.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.utility.DerivedObservable;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public final class MeasurementSetupExperiment extends BaseSetup implements Serializable {

	private String experimentId;
	/**
	 * Plates in insertion order; getFirstPlate, the file name built when saving and the write
	 * order all follow this order.
	 */
	private Vector<de.dalrero.mathdsp.mathdsp.datatypes.Plate> plates = new Vector<>();
	//the selected electrode board type: 0 means no board, -1 an error
	private DerivedObservable<Integer> boardType = null;
	private int deviceIndex = 0;
	private String timeStampPath = null;//the folder in which the data of a measurement is saved


	/**
	 * Used by parse, which then fills the fields from the file; the date set here is replaced if a
	 * Date line is present.
	 */
	@SuppressWarnings("unused")
    private MeasurementSetupExperiment() {
		super();
		experimentId = "";
		date = new Date();
	}

	public MeasurementSetupExperiment(Device device) {
		super();
		this.device = device;
		experimentId = "";
		date = new Date();
	}

	/**
	 * Sets the device here, then walks plate, setup collection and each sequence of
	 * MeasurementSetup2, setting the same device on every collection and every setup in it. Only
	 * what is in plates at the time of the call is updated.
	 */
	@Override
	public final void setDevice(Device dev) {
		device = dev;
		Vector plates = this.plates;
		for (int i = 0; i < plates.size(); i++) {
			Vector setup_colls = ((de.dalrero.mathdsp.mathdsp.datatypes.Plate) plates.get(i)).getSetups();
			for (int j = 0; j < setup_colls.size(); j++) {
				((MeasurementSetupCollection) setup_colls.get(j)).setDevice(dev);
				ArrayList setup3s = ((MeasurementSetupCollection) setup_colls.get(j)).getSetupSequences();
				for (int iFirst = 0; iFirst < setup3s.size(); iFirst++) {
					for (int iSecond = 0; iSecond < ((ArrayList) setup3s.get(iFirst)).size(); iSecond++) {
						((MeasurementSetup2)((ArrayList) setup3s.get(iFirst)).get(iSecond)).setDevice(dev);
					}
				}
			}
		}
	}

	public final void setExperimentId(String expID) {
		experimentId = expID;
	}

	/**
	 * Same walk as setDevice, so every existing collection and setup gets this experiment's date
	 * in milliseconds.
	 */
	@Override
	public final void setDate(long millis) {
		date = new Date(millis);
		Vector plates = this.plates;
		for (int i = 0; i < plates.size(); i++) {
			Vector setup_colls = ((de.dalrero.mathdsp.mathdsp.datatypes.Plate) plates.get(i)).getSetups();
			for (int j = 0; j < setup_colls.size(); j++) {
				((MeasurementSetupCollection) setup_colls.get(j)).setDate(millis);
				ArrayList setup3s = ((MeasurementSetupCollection) setup_colls.get(j)).getSetupSequences();
				for (int iFirst = 0; iFirst < setup3s.size(); iFirst++) {
					for (int iSecond = 0; iSecond < ((ArrayList) setup3s.get(iFirst)).size(); iSecond++) {
						((MeasurementSetup2)((ArrayList) setup3s.get(iFirst)).get(iSecond)).setDate(millis);
					}
				}
			}
		}
	}

	@Override
	public final Date getDate() {
		return date;
	}

	public final de.dalrero.mathdsp.mathdsp.datatypes.Plate getFirstPlate() {
		return this.getPlate(0);
	}

	public final de.dalrero.mathdsp.mathdsp.datatypes.Plate getPlate(int index) {
		// Returns null instead of failing when index is at or beyond the number of plates, e.g.
		// getPlate(0) on an empty experiment.
		return plates.size() > index ? plates.get(index) : null;
	}

	public final Vector<de.dalrero.mathdsp.mathdsp.datatypes.Plate> getPlates() {
		return plates;
	}

	public final String getExperimentId() {
		return experimentId;
	}

	/**
	 * Appends a new plate with the given ID; duplicate IDs are not checked.
	 */
	public final void addPlate(String plateID) {
		Vector plates = this.plates;
		plates.addElement(new de.dalrero.mathdsp.mathdsp.datatypes.Plate(plateID));
	}

	/**
	 * With no timestamp, the file name ends in the directory's own name.
	 */
	public final boolean saveInDirectory(String dirName) {
		return this.saveInDirectoryWithTimeStamp(dirName, (String)null);
	}

	/**
	 * Records dirName as timeStampPath, then builds
	 * "<dir>/<experimentId>-<plateIds>-<suffix>.setup". The suffix is the timestamp if given,
	 * otherwise the directory name.
	 */
	public final boolean saveInDirectoryWithTimeStamp(String dirName, String timeStamp) {
		// timeStampPath is recorded even when creating the directory fails below.
		timeStampPath = dirName;
		File fname_tmp ;
		File dir = new File(dirName);
		if (!dir.exists() && !dir.mkdirs()) {
			MathDspUtils.printTimestamped("Don't have permission to make a folder here " + dirName + " or syntax problems.");
			return false;
		} else {
			int extension = 1;
			// Plate IDs are joined without a separator: directory "out", experiment "E1" and
			// plates "A" and "B" give "out/E1-AB".
			String fnameTmp = dirName + File.separator + experimentId + "-";

			int i;
			for (i = 0; i < plates.size(); ++i) {
				fnameTmp = fnameTmp + plates.get(i).getPlateId();
			}

			fname_tmp = new File(fnameTmp + ".setup");

			if (fname_tmp.getParent() != null){
				// With timeStamp "T" the example becomes "out/E1-AB-T.setup"; without one, the
				// parent folder name is used, giving "out/E1-AB-out.setup".
				if (timeStamp != null)
					fnameTmp = fnameTmp + "-" + timeStamp;
				else
					fnameTmp = fnameTmp + "-" + fname_tmp.getParentFile().getName();

				fname_tmp = new File(fnameTmp + ".setup");
			}

			// append a running number until the file name is free
			for (; fname_tmp.exists(); ++extension) {
				// The number is added to the base name each time rather than chained, so the tries
				// are "..._1.setup", "..._2.setup" and so on.
				String fnameFinal = fnameTmp + "_" + extension;
				fname_tmp = new File(fnameFinal + ".setup");
			}

			saveToFile(fname_tmp);
			// saveToFile reports write errors only in the log, so whether the file exists
			// afterwards is the only success signal returned.
			return fname_tmp.exists();
		}
	}

	/**
	 * Update the model to hold a reference to the obeservable
	 * which represents the chosen electrode board
	 * @param type The observable holding the type of the chosen board
	 */
	public final void setBoardType(DerivedObservable<Integer> type) {
		this.boardType = type;
	}

	/**
	 * Write the current instance to disk.
	 * @param file  The file to write to.
	 */
	@Override
	public final void saveToFile(File file) {
		// ready is false while writing and is set back to true afterwards, even if writing failed.
		ready = false;
		BufferedWriter writer = null;

		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write("Setup type: MeasurementSetupExperiment");
			writer.newLine();
			writer.write("Version: 1");
			writer.newLine();
			writer.write("ExperimentID: " + this.experimentId);
			writer.newLine();
			writer.write("Date: " + this.date.getTime());
			writer.newLine();
			// The Device line is always written, with nothing after the label when no device is
			// set, because parse reads the line after Date as the device line.
			writer.write("Device: ");
			if (device != null) {
				writer.write(device.getFirmwareInfo().toLongString());
			}else
                                MathDspUtils.printTimestamped("device is unknown in save method of measurementSetupExp");
			writer.newLine();
			// The electrode board line appears only for an OrganoPlateDevice with an identity.
			// Unless boardType is overridden, boardType replaces the identity text: "No Board" for
			// 0, "Error" for -1, or the device's type name otherwise.
			if ((device != null) && (device instanceof OrganoPlateDevice) && ((OrganoPlateDevice)device).getDeviceIdentity() != null) {
				writer.write("DeviceID ElectrodeBoard: ");
				String electroboard = ((OrganoPlateDevice)device).getDeviceIdentity().toLongString();
				if ((boardType != null) && (boardType.isOverridden() == false)) {
					if (boardType.get() == 0) {
						electroboard = "No Board";
					} else if (boardType.get() == -1) {
						electroboard = "Error";
					} else {
						electroboard = ((OrganoPlateDevice)device).getTypeName(boardType.get().intValue());
					}
				}
				writer.write(electroboard);
				writer.newLine();
			}
			// Firmware and Software lines are optional and come in this order, matching the checks
			// in parse.
			if (this.firmware != null) {
				writer.write("Firmware: " + this.firmware);
				writer.newLine();
			}
			if (this.software != null) {
				writer.write("Software: " + this.software);
				writer.newLine();
			}
			Vector plates = this.plates;
			// Each plate writes its own block; parse recognises each block by a line starting with
			// "Plate".
			for (int i = 0; i < plates.size(); ++i) {
				((de.dalrero.mathdsp.mathdsp.datatypes.Plate) plates.get(i)).write(writer);
			}
			writer.flush();
			writer.close();
		} catch (IOException ex) {
			MathDspUtils.printTimestamped(Arrays.toString(ex.getStackTrace())); //writes the stack trace
		}
		ready = true;
	}

        /**
         * Accepts an optional "Setup type" line, then requires "Version: 1"; any other version or
         * layout gives null. loadSetupExpWithAllInfo decides whether plates are read or only the
         * header fields.
         */
        public static MeasurementSetupExperiment read(BufferedReader reader, Device connectedDevice, boolean loadSetupExpWithAllInfo) {
		try {
			String line = reader.readLine();
			if (line.startsWith("Setup type")) {
				line = reader.readLine();
			}

			if (line.startsWith("Version")) {
				int version = Integer.parseInt(line.replaceAll("Version\\W|\\s", ""));
				if (version == 1) {
					return parse(reader, connectedDevice,loadSetupExpWithAllInfo);
				}
			}

			return null;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return null;
	}

	private static MeasurementSetupExperiment parse(BufferedReader reader, Device connectedDevice, boolean loadSetupExpWithAllInfo) {
		// device is rebuilt from the file's Device line, while connectedDevice is the one passed
		// in; connectedDevice is also handed to every Plate.read.
		MeasurementSetupExperiment setup = new MeasurementSetupExperiment();
		if (connectedDevice != null){
			setup.connectedDevice = connectedDevice;}

                try {
			String line = reader.readLine();
			if (line.startsWith("ExperimentID")) {
				// Removes the label, then every character not listed in FxUtils.allowedChars, from
				// the rest of the line.
				String expId = line.replaceAll("ExperimentID: |[^" + de.dalrero.mathdsp.utility.fx.FxUtils.allowedChars + "]", "");
				setup.experimentId = expId;
			}

			line = reader.readLine();
			if (line.startsWith("Date")) {
				// The date is stored as milliseconds since the epoch, matching date.getTime() in
				// saveToFile.
				setup.date = new Date(Long.parseLong(line.replaceAll("Date:\\W|\\s", "")));
			}

			line = reader.readLine();
			if(line.startsWith("Device"))
				setup.device = (new Device2(new DeviceFirmwareInfo(line.replaceAll("Device:\\W|\\s", "")))).getHandler();


			line = reader.readLine();
			// The electrode board line is optional: the current line is only consumed when it
			// matches, otherwise it is checked next as Firmware, Software or Plate.
			if ((setup.device != null) && (setup.device instanceof OrganoPlateDevice) && line != null && line.startsWith("DeviceID ElectrodeBoard: ")) {
				((OrganoPlateDevice)setup.device).setDeviceIdentity(new DeviceFirmwareInfo(line.replaceAll("DeviceID ElectrodeBoard:\\W|\\s", "")));
				line = reader.readLine();
			}

			if (line != null && line.startsWith("Firmware")) {
				setup.firmware = line.replaceAll("Firmware:\\W|\\s", "");
				line = reader.readLine();
			}

			if (line != null && line.startsWith("Software")) {
				setup.software = line.replaceAll("Software:\\W|\\s", "");
				line = reader.readLine();
			}

			if (loadSetupExpWithAllInfo == true) {
				// Lines not starting with "Plate" are logged and skipped. Plate.read takes in the
				// plate's own lines, and a null result is dropped.
				while (line != null) {
					if (line.startsWith("Plate")) {
						de.dalrero.mathdsp.mathdsp.datatypes.Plate plate = de.dalrero.mathdsp.mathdsp.datatypes.Plate.read(reader, connectedDevice);
						if (plate != null) {
							setup.plates.add(plate);
						}
					} else {
						MathDspUtils.printTimestamped("setup structure is unknown");
					}
					line = reader.readLine();
				}
			}
		} catch (IOException e) {
			// the part read so far is still returned
		}
		return setup;
	}

	@Override
	public final String toString() {
		return this.experimentId;
	}

	public final void setTimeStampPath(String timeStampPath){
		this.timeStampPath = timeStampPath;
	}

	public final String getTimeStampPath(){
		return timeStampPath;
	}

	public final String getSetupFilePath(){
		// Prefers a "setup" subfolder of timeStampPath and falls back to
		// MeasurementSetupCollection.rawDataName when that folder doesn't exist; the fallback's
		// existence isn't checked.
		String timeStampPathWithDataFolder = timeStampPath + File.separator + "setup";
		if(!(new File(timeStampPathWithDataFolder)).exists()){
			timeStampPathWithDataFolder = timeStampPath + File.separator + MeasurementSetupCollection.rawDataName;
		}
		return timeStampPathWithDataFolder;
	}
}
