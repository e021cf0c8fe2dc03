/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the EFP (field potential) recording of the EpiX type. The program
 * (PhenoCorStreamer, MeaDevice) sends the sample rate with 0xAA (float, Hz), the recorded hybrid amps
 * with 0xB0 01 (64 bytes, one bit each, amp 1 in bit 0 of the last byte), switches the HDF5 output
 * on with 0xF5 00 01 and starts the burst with 0xA9 01 [rows (3 bytes) [downsampling (4 bytes)]]
 * (no rows or 0: until 0xA9 00). While it records, the device streams the samples (0x3F: 01, 01,
 * then signed 16-bit samples row after row, the electrodes of a row in the order of their sensor
 * numbers; every downsampling-th row), and it writes the whole recording as an HDF5 file into its
 * data folder (the share that the program's save folder 1 points at): before the last frame of a
 * counted burst, or before it acknowledges the stop. The file is laid out as the program's
 * Hdf5Loader reads it: root attribute "device ID" (the bytes of the id frame in hex), dataset
 * "acquisition" (rows x electrodes in the order of their any-to-any numbers, raw samples) with
 * "setup type", "sample rate" and "selected channel" (the any-to-any numbers, one bit each, as uint8).
 * The amps, sensor and any-to-any numbers are wired as on the EpiX's two MEA boards.
 * No cells and no stimulus are simulated (the stimulator frames are only acknowledged): each
 * electrode records the thermal noise of its model's DC resistance, sqrt(4 k T R fs/2) at the
 * device temperature.
 */
package de.dalrero.simulator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntToDoubleFunction;
import java.util.stream.Collectors;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableDataset;
import io.jhdf.checksum.ChecksumUtils;

public final class EfpRecording extends DeviceRun {

	/** Volt per step of a sample (the program's MeaDevice.convertRawValue). */
	private static final double VOLT_PER_STEP = 3.814697265625e-07;
	private static final double BOLTZMANN = 1.380649e-23;
	/** Samples per 0x3F frame: its length byte allows 255 bytes. */
	private static final int FRAME_SAMPLES = 126;

	/**
	 * The wiring of the two MEA boards: each hybrid amp's electrode, {sensor number (1..128),
	 * any-to-any number}. At an anchor a run of electrodes starts whose numbers count on by one,
	 * their amps up or down.
	 */
	private static final Map<Integer, int[]> WIRING = new HashMap<>();

	static {
		int[][] any2any = {{1, 55}, {9, 3}, {61, 2}, {62, 1}, {63, 64}, {64, 63}, {65, 119}, {73, 67}, {125, 66}, {126, 65}, {127, 128}, {128, 127}};
		int[][] amps = {{1, 215, 1}, {9, 163, 1}, {39, 193, 1}, {61, 162, -1}, {63, 224, -1}, {65, 394, -1}, {73, 355, 1}, {103, 416, -1}, {125, 354, -1}, {127, 385, 1}};
		int number = 0;
		int amp = 0;
		int step = 1;
		for (int sensor = 1, i = 0, j = 0; sensor <= 128; sensor++, number++, amp += step) {
			if (i < any2any.length && any2any[i][0] == sensor) {
				number = any2any[i++][1];
			}
			if (j < amps.length && amps[j][0] == sensor) {
				amp = amps[j][1];
				step = amps[j++][2];
			}
			WIRING.put(amp, new int[] {sensor, number});
		}
	}

	private final PgStatRun.Link link;
	/** DC resistance of the model at a hybrid amp. */
	private final IntToDoubleFunction resistance;
	private final double temperature;
	private final int[] idPayload;
	/** The data folder, null: the device writes no files. */
	private final File folder;
	private final double timeScale;
	private float rate = 10000;
	private int[] mask = new int[64];
	private boolean hdf5;
	/** The electrodes of the recording, {amp, sensor, any-to-any number}, and its rows of samples. */
	private List<int[]> electrodes = new ArrayList<>();
	private final List<short[]> rows = new ArrayList<>();
	private boolean written = true;

	EfpRecording(PgStatRun.Link link, IntToDoubleFunction resistance, double temperature, int[] idPayload, File folder, double timeScale) {
		this.link = link;
		this.resistance = resistance;
		this.temperature = temperature;
		this.idPayload = idPayload;
		this.folder = folder;
		this.timeScale = timeScale;
	}

	/**
	 * Takes the frames of the recording; returns true when the frame is done with (the caller only
	 * acknowledges it). The amp mask is left to the caller as well (the EIS measures those amps).
	 */
	boolean handle(int tag, int[] p) throws IOException {
		if (tag == 0xAA && p.length == 4) {
			rate = InstrumentSimulator.readFloat(p, 0);
			return true;
		}
		if (tag == 0xB0 && p.length == 65 && p[0] == 1) {
			mask = Arrays.copyOfRange(p, 1, 65);
			return false;
		}
		if (tag == 0xF5 && p.length == 2 && p[0] == 0) {
			hdf5 = p[1] == 1;
			return true;
		}
		if (tag == 0xA9 && p.length > 0) {
			end();
			if (p[0] == 1) {
				int count = p.length >= 4 ? (p[1] << 16) | (p[2] << 8) | p[3] : 0;
				int downsampling = p.length >= 8 ? Math.max(1, InstrumentSimulator.readInt(p, 4)) : 1;
				rows.clear();
				electrodes = electrodes();
				written = false;
				start(() -> record(count, downsampling), "simulator-efp");
			}
			return true;
		}
		return false;
	}

	/** Ends the recording and writes what it holds. */
	void end() throws IOException {
		stop();
		write();
	}

	/** The recorded electrodes, {amp, sensor, any-to-any number}, in the order of their sensor numbers. */
	private List<int[]> electrodes() {
		List<int[]> electrodes = new ArrayList<>();
		for (int amp = 1; amp <= 512; amp++) {
			if ((mask[63 - (amp - 1) / 8] & (1 << ((amp - 1) % 8))) != 0 && WIRING.containsKey(amp)) {
				electrodes.add(new int[] {amp, WIRING.get(amp)[0], WIRING.get(amp)[1]});
			}
		}
		electrodes.sort((a, b) -> a[1] - b[1]);
		return electrodes;
	}

	private void record(int count, int downsampling) {
		double[] steps = new double[electrodes.size()];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = Math.sqrt(4 * BOLTZMANN * (temperature + 273.15) * resistance.applyAsDouble(electrodes.get(i)[0]) * rate / 2) / VOLT_PER_STEP;
		}
		Random noise = new Random(count);
		List<Integer> pending = new ArrayList<>();
		long t0 = System.nanoTime();
		try {
			for (int row = 0; running && steps.length > 0 && (count == 0 || row < count); row++) {
				short[] samples = new short[steps.length];
				for (int i = 0; i < steps.length; i++) {
					samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(noise.nextGaussian() * steps[i])));
				}
				rows.add(samples);
				boolean last = row == count - 1;
				if (last) {
					write();
				}
				if (row % downsampling == 0) {
					for (short s : samples) {
						pending.add((s >> 8) & 0xFF);
						pending.add(s & 0xFF);
					}
				}
				if (pending.size() >= 2 * FRAME_SAMPLES || last && !pending.isEmpty()) {
					sleepUntil(t0, (row + 1) / rate, timeScale);
					while (!pending.isEmpty()) {
						List<Integer> f = new ArrayList<>(Arrays.asList(1, 1));
						List<Integer> chunk = pending.subList(0, Math.min(2 * FRAME_SAMPLES, pending.size()));
						f.addAll(chunk);
						chunk.clear();
						link.send(InstrumentSimulator.frame(0x3F, f.stream().mapToInt(Integer::intValue).toArray()));
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// link closed or stopped
		}
		running = false;
	}

	/** Writes the recording once, when the HDF5 output is on and the device has a data folder. */
	private void write() throws IOException {
		if (written || !hdf5 || folder == null || rows.isEmpty()) {
			written = true;
			return;
		}
		written = true;
		Path file = new File(folder, "EFP_" + System.currentTimeMillis() + ".h5").toPath();
		// the columns in the order of the any-to-any numbers, which the file lists one bit each
		Integer[] columns = new Integer[electrodes.size()];
		byte[] channels = new byte[64];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = i;
			int number = electrodes.get(i)[2];
			channels[63 - (number - 1) / 8] |= 1 << ((number - 1) % 8);
		}
		Arrays.sort(columns, (a, b) -> electrodes.get(a)[2] - electrodes.get(b)[2]);
		short[][] samples = new short[rows.size()][columns.length];
		for (int row = 0; row < samples.length; row++) {
			for (int c = 0; c < columns.length; c++) {
				samples[row][c] = rows.get(row)[columns[c]];
			}
		}
		try (WritableHdfFile h5 = HdfFile.write(file)) {
			h5.putAttribute("device ID", Arrays.stream(idPayload).mapToObj(b -> String.format("%02X", b)).collect(Collectors.joining(" ")));
			WritableDataset acquisition = h5.putDataset("acquisition", samples);
			acquisition.putAttribute("setup type", "EFP");
			acquisition.putAttribute("sample rate", new float[] {rate});
			acquisition.putAttribute("selected channel", channels);
		}
		makeByteAttributeUnsigned(file);
	}

	/**
	 * The channel mask is uint8 in the file (the program reads it as unsigned); jhdf writes int8
	 * only. Clears the sign bit of the file's one 1-byte integer type and renews the checksum of its
	 * object header (also for the recordings the tests write).
	 */
	public static void makeByteAttributeUnsigned(Path file) throws IOException {
		byte[] b = Files.readAllBytes(file);
		byte[] int8 = {0x10, 0x08, 0, 0, 1, 0, 0, 0}; // fixed point, signed, 1 byte
		int at = 0;
		while (!Arrays.equals(Arrays.copyOfRange(b, at, at + int8.length), int8)) {
			at++;
		}
		b[at + 1] = 0;
		int start = at;
		while (!new String(b, start, 4, StandardCharsets.ISO_8859_1).equals("OHDR")) {
			start--;
		}
		int flags = b[start + 5];
		int pos = start + 6 + ((flags & 0x20) != 0 ? 16 : 0) + ((flags & 0x10) != 0 ? 4 : 0);
		int sizeBytes = 1 << (flags & 3);
		long chunk = 0;
		for (int i = sizeBytes - 1; i >= 0; i--) {
			chunk = chunk << 8 | (b[pos + i] & 0xff);
		}
		int end = (int) (pos + sizeBytes + chunk);
		ByteBuffer.wrap(b, end, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(ChecksumUtils.checksum(Arrays.copyOfRange(b, start, end)));
		Files.write(file, b);
	}
}
