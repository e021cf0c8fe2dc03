/*
 * Holds an ECX2_32 measurement setup for two modules, numbered 1 and 2, each with four channel
 * numbers, a mode and a parameter list, plus one shared frequency. The module-indexed getters and
 * setters pick the field pair by module number and reject any other number with
 * IllegalArgumentException. saveToFile writes a fixed line-based text format through writeContent,
 * and load or read parses it back. read checks the header lines, then parse expects the remaining
 * lines in the exact order they are written.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class MeasurementSetupECX2_32 extends BaseSetup {

	/**
	 * Start values the constructor uses for both modes and for the frequency.
	 */
	private static int defaultMode = 1;
	private static int defaultFrequency = 1;

	private int[] channels1 = new int[4];
	private int[] channels2 = new int[4];
	private int mode1;
	private int mode2;
	private double[] params1;
	private double[] params2;
	private int frequency;

	public MeasurementSetupECX2_32() {
		this("setup");
	}

	public MeasurementSetupECX2_32(String setupName) {
		super();
		name = setupName;

		// Every channel slot of both modules starts as 255 until setChannels replaces the array.
		for (int i = 0; i < channels1.length; ++i) {
			channels1[i] = 255;
		}
		for (int i = 0; i < channels2.length; ++i) {
			channels2[i] = 255;
		}

		mode1 = defaultMode;
		mode2 = defaultMode;
		// Each module starts with a one-element parameter list, so writeContent prints for example
		// "Param1: 1 0.0 ".
		params1 = new double[]{0.0};
		params2 = new double[]{0.0};
        frequency = defaultFrequency;
	}

	public final void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public final int getFrequency() {
		return frequency;
	}

	/**
	 * Stores a copy of the given array, so later changes by the caller don't reach this setup; the
	 * length isn't checked here, but parse only accepts four entries.
	 */
	public final void setChannels(int module, int[] channels) {
		if (module == 1) {
			channels1 = channels.clone();
		} else if (module == 2) {
			channels2 = channels.clone();
		} else {
			throw new IllegalArgumentException("Invalide Module");
		}
	}

	/**
	 * Returns the stored array itself rather than a copy, so writing into it changes this setup.
	 */
	public final int[] getChannels(int module) {
		int[] channels;
		if (module == 1) {
			channels = channels1;
		} else if (module == 2) {
			channels = channels2;
		} else {
			throw new IllegalArgumentException("Invalide channel");
		}
		return channels;
	}

	/**
	 * The parameter array is copied; any module other than 1 or 2 is rejected before any field is
	 * changed.
	 */
	public final void setModeAndParams(int module, int mode, double[] params) {
		if (module == 1) {
			mode1 = mode;
			params1 = params.clone();
		} else if (module == 2) {
			mode2 = mode;
			params2 = params.clone();
		} else {
			throw new IllegalArgumentException("Invalide channel");
		}
	}

	public final int getMode(int module) {
		int mode_;
		if (module == 1) {
			mode_ = mode1;
		} else if (module == 2) {
			mode_ = mode2;
		} else {
			throw new IllegalArgumentException("Invalide Module");
		}
		return mode_;
	}

	/**
	 * Like getChannels, this returns the stored array itself.
	 */
	public final double[] getParams(int module) {
		if (module == 1) {
			return params1;
		} else if (module == 2) {
			return params2;
		} else {
			throw new IllegalArgumentException("Invalide Module");
		}
	}

	/**
	 * Opening the file replaces its existing content; an IOException while opening or closing is
	 * only printed, so callers get no sign of failure.
	 */
	@Override
	public final void saveToFile(File file) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			writeContent(bw);
			bw.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes one labelled line per field, with a space after every number, so lines end in a
	 * trailing space, e.g. "Channels1: 255 255 255 255 ". IOExceptions are caught here as well,
	 * leaving the file cut off at the point of failure.
	 */
	private void writeContent(BufferedWriter writer) {
		try {
			writer.write("Setup type: ECX2_32");
			writer.newLine();
			writer.write("Version: 1");
			writer.newLine();
			writer.write("Name: " + getName2());
			writer.newLine();
			// The Device line is written only when a device is set, which is why parse treats it
			// as optional.
			if (device != null) {
				writer.write("Device: ");
				writer.write(device.getFirmwareInfo().toLongString());
				writer.newLine();
			}

			writer.write("Frequency: " + frequency);
			writer.newLine();
			writer.write("Channels1: ");
			for (int i = 0; i < channels1.length; ++i) {
				writer.write(channels1[i] + " ");
			}
			writer.newLine();
			writer.write("Channels2: ");
			for (int i = 0; i < channels2.length; ++i) {
				writer.write(channels2[i] + " ");
			}
			writer.newLine();
			writer.write("Param1: ");
			writer.write(mode1 + " ");
			for (int i = 0; i < params1.length; ++i) {
				writer.write(params1[i] + " ");
			}
			writer.newLine();
			writer.write("Param2: ");
			writer.write(mode2 + " ");
			for (int i = 0; i < params2.length; ++i) {
				writer.write(params2[i] + " ");
			}
			writer.newLine();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when the file can't be opened; otherwise parsing is handed to read.
	 */
	public static MeasurementSetupECX2_32 load(File file) {
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return null;
		}
		return read(br);
	}

	public static MeasurementSetupECX2_32 read(BufferedReader br) {
		String line;
		int version;

		try {
			line = br.readLine();
			// The "Setup type" line is optional, so a reader already past it works too; if
			// present, the version line comes next.
			if (line.startsWith("Setup type")) {
				line = br.readLine();
			}
			if (line.startsWith("Version")) {
				// The regex drops "Version" plus one following non-word character, and all
				// whitespace, so "Version: 1" becomes "1".
				version = Integer.parseInt(line.replaceAll("Version\\W|\\s", ""));
				// Only version 1 is understood; other versions are reported and yield null.
				if (version == 1) {
					return parse(br);
				} else {
					System.err.println("try to load unknown MeasurementSetup version: " + version);
				}

			} else {
				System.out.println("unknown syntax while trying to read MeasurementSetup");
			}
			br.close();
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * Reads the lines in write order: Name, optional Device, Frequency, Channels1, Channels2,
	 * Param1, Param2. A line without the expected prefix is still consumed, and its field keeps
	 * the constructor default. A malformed number, or a channel line without exactly four entries,
	 * yields null.
	 */
	private static MeasurementSetupECX2_32 parse(BufferedReader br) {
		String line;
		String name = "";
		int frequency = 0;

		try {
			line = br.readLine();
			if (line.startsWith("Name")) {
				// All whitespace is removed, so a saved name "my setup" reads back as "mysetup".
				name = line.replaceAll("Name:\\W|\\s", "");
			}

			// This line is either the optional Device line or the Frequency line; the reader only
			// moves past it when it is a Device line.
			line = br.readLine();
			MeasurementSetupECX2_32 setup = new MeasurementSetupECX2_32(name);

			if (line.startsWith("Device")) {
				setup.device = new Device2(new DeviceFirmwareInfo(line.replaceAll("Device:\\W|\\s", ""))).getHandler();
				line = br.readLine();
			}

			if (line.startsWith("Frequency")) {
				// If the Frequency line is missing, frequency stays 0 and is still set below,
				// replacing the constructor default of 1.
				frequency = Integer.parseInt(line.replaceAll("Frequency:|\\s", ""));
			}

			line = br.readLine();
			setup.setFrequency(frequency);
			if (line.startsWith("Channels1")) {
				// The trailing space after each number leaves an empty last piece, which split
				// drops, so "Channels1: 255 255 255 255 " yields exactly four entries.
				String[] tmp = line.replaceAll("Channels1: ", "").split(" ");
				if (tmp.length != 4) {
					System.err.println("Error while parsing MeasurementSetup_ECX2_32: " + line);
					return null;
				}
				int[] channels = new int[tmp.length];
				for (int idx = 0; idx < channels.length; ++idx) {
					channels[idx] = Integer.parseInt(tmp[idx]);
				}
				setup.setChannels(1, channels);
			}

			line = br.readLine();
			if (line.startsWith("Channels2")) {
				String[] tmp = line.replaceAll("Channels2: ", "").split(" ");
				if (tmp.length != 4) {
					System.err.println("Error while parsing MeasurementSetup_ECX2_32: " + line);
					return null;
				}
				int[] channels = new int[tmp.length];
				for (int idx = 0; idx < channels.length; ++idx) {
					channels[idx] = Integer.parseInt(tmp[idx]);
				}
				setup.setChannels(2, channels);
			}

			line = br.readLine();
			if (line.startsWith("Param1")) {
				// The first token is the mode and the rest are parameters. "Param1: 1 0.0 " gives
				// mode 1 and params {0.0}, while "Param1: 1 " gives an empty parameter array.
				String[] tmp = line.replaceAll("Param1: ", "").split(" ");
				int measureMode = Integer.parseInt(tmp[0]);
				double[] params = new double[tmp.length - 1];
				for (int idx = 0; idx < params.length; ++idx) {
					params[idx] = Double.parseDouble(tmp[idx + 1]);
				}
				setup.setModeAndParams(1, measureMode, params);
			}

			line = br.readLine();
			if (line.startsWith("Param2")) {
				String[] tmp = line.replaceAll("Param2: ", "").split(" ");
				int measureMode = Integer.parseInt(tmp[0]);
				double[] params = new double[tmp.length - 1];
				for (int idx = 0; idx < params.length; ++idx) {
					params[idx] = Double.parseDouble(tmp[idx + 1]);
				}
				setup.setModeAndParams(2, measureMode, params);
			}
			br.close();
			return setup;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
