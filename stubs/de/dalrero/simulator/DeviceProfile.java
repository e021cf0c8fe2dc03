/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the device types it can present. The id strings use the layout that the
 * program's DeviceFirmwareInfo(String) reads (group-hardwareId-serialHigh-serialLow-revision-extraIds),
 * taken from the selections in the program's Device2.
 */
package de.dalrero.simulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device type the simulator presents: its id frame (0xD1) and the layout of its 0xB8 data frames.
 */
public enum DeviceProfile {

	ISX3("01-000B-0123-0A01-02-0059-0059-0059-0200", Layout.SET_INDEX),
	ISX3MINI("01-000D-0123-0A02-02-0059-0059-0059-0200", Layout.SET_INDEX),
	MEDICAL_ISX3("01-003D-0144-0B0B-02-0059-0059-0059-0407", Layout.SET_INDEX),
	ORGANOTEER("01-0025-0100-0A04-02-0000", Layout.CHANNEL),
	ORGANOTEER_OLD("01-001D-0100-0A05-02-0000", Layout.CHANNEL),
	NACS("01-0031-0100-0A06-02-0000", Layout.CHANNEL),
	TVIS("01-001E-0100-0A07-02-0000", Layout.CHANNEL),
	EIS64("01-0028-0100-0A08-02-0000", Layout.CHANNEL5),
	PGSTAT("01-001F-0000-0000-02-0061", Layout.NONE),
	EPCOS("01-001C-0100-0A12-01-0000-003A", Layout.NONE),
	POLYPOT("01-001F-0100-0A09-02-008D-00A1", Layout.NONE),
	SPGSTAT("01-0036-0000-0000-02-00AE", Layout.NONE),
	ASPGSTAT("01-0037-0000-0000-02-00DD", Layout.NONE),
	EIT("01-0019-0134-0A0C-03-0000-008D-00BA-0098-00BA-0098", Layout.NONE),
	CSX("01-0043-0156-0B08-03-0043-008D-008F-0098-008F-0098", Layout.NONE),
	ISX5("01-0011-0100-0A0A-02-0000-0000-0000-0001-000B-0059-0059-0059-0200", Layout.SET_INDEX),
	ECX2("01-0018-0100-0A0B-02-0000", Layout.NONE),
	MUX1408("01-0015-0100-0A0C-02-0000", Layout.NONE),
	COM1806("01-0021-0100-0A0D-02-0000", Layout.NONE),
	MINCE("01-0022-0100-0A0E-02-0000", Layout.NONE),
	PCM1909("01-0024-0100-0A0F-02-0000", Layout.NONE),
	F7("01-0029-0100-0A10-02-0000", Layout.NONE),
	// the EpiX kind without the stack's ISX-3 (no 0x0B at extra id 47): PhenoCorDevice
	PHENOCOR("01-0033-0100-0A13-02-0000", Layout.INDEX),
	// EpiX base unit (EpiXMeaDevice reads its stack from the extra ids): 42 = 3, two MEA boards;
	// 47 = 0x0B and on, the ISX-3 of the stack (hardware id, serial, then its own extra ids)
	EPIX("01-0033-0100-0A11-02" + "-0000".repeat(42) + "-0003" + "-0000".repeat(4) + "-000B-0001-0059-0059-0059-0000", Layout.INDEX);

	/**
	 * How a data frame (tag 0xB8) carries one value.
	 */
	public enum Layout {
		/** Isx3Device2: set index (2), [timestamp 4|5], [range byte], re, im (floats). */
		SET_INDEX,
		/** OrganoPlateDevice, TvisDevice: channel (1), frequency index (2), re, im. */
		CHANNEL,
		/** AbstractEisfeDevice: channel (5 bytes), frequency index (2), re, im. */
		CHANNEL5,
		/** MeaDevice (EIS): frequency index (2), re, im; one frame per channel of the list. */
		INDEX,
		/** No data frame the simulator knows for this type: it answers and acknowledges only. */
		NONE
	}

	private final String id;
	private final Layout layout;

	DeviceProfile(String id, Layout layout) {
		this.id = id;
		this.layout = layout;
	}

	public String getId() {
		return id;
	}

	public Layout getLayout() {
		return layout;
	}

	/**
	 * @return the payload of the id frame: 01, hardware id (2), serial high (2), serial low (2), revision, extra ids (2 each)
	 */
	public static int[] idPayload(String id) {
		String[] parts = id.split("-");
		List<Integer> out = new ArrayList<>();
		out.add(1);
		for (int i = 1; i < parts.length; i++) {
			int v = Integer.parseInt(parts[i], 16);
			if (i != 4) {
				out.add((v >> 8) & 0xFF);
			}
			out.add(v & 0xFF);
		}
		return out.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The id string of an id frame's payload (see {@link #idPayload(String)}). */
	static String idString(int[] payload) {
		StringBuilder s = new StringBuilder(String.format("%02X", payload[0]));
		for (int i = 1; i < payload.length; i += i == 7 ? 1 : 2) {
			s.append(i == 7 ? String.format("-%02X", payload[i]) : String.format("-%04X", (payload[i] << 8) | payload[i + 1]));
		}
		return s.toString();
	}

	public static DeviceProfile byName(String name) {
		return valueOf(name.toUpperCase().replace('-', '_'));
	}

	/** Hardware ids of the ISX-3 types (the program's Isx3Device2). */
	static final List<Integer> ISX3_TYPES = Arrays.asList(0x0B, 0x0D, 0x3D, 0x47, 0x51);

	/**
	 * The id (0xD1) of the slide chip adapter at an ISX-3's ext port, module 4 (adapter 1606, extra
	 * id 0x33) or 6 (adapter 1910, 0x7D): hardware id 0x0F, the mux modules; null for the others.
	 */
	static String adapterId(int extPortModule) {
		return extPortModule == 4 ? "01-000F-0001-0A14-02-0033" : extPortModule == 6 ? "01-000F-0002-0A15-02-007D" : null;
	}

	/**
	 * The modules at the ports of an ISX-3, as it reports them in its 0xB5 frame (read by the
	 * program's Isx3Device2): the module at the main port (ext port), with its channel count in two
	 * bytes except for 0 (none) and 3, then the internal mux module (9 with its channel count).
	 * mux is "EXT[:N],INT[:N]" (N 32 when left out); null takes what extra id 3 declares: bit 0x2
	 * an ext port mux, bit 0x4 an internal mux, each module 9 with 32 channels.
	 */
	static int[] portModules(String mux, int extraId3) {
		String[] m = (mux != null ? mux : ((extraId3 & 2) != 0 ? "9:32" : "0") + "," + ((extraId3 & 4) != 0 ? "9:32" : "0")).split(",");
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			String[] module = (i < m.length ? m[i] : "0").split(":");
			int code = Integer.parseInt(module[0]);
			int count = module.length > 1 ? Integer.parseInt(module[1]) : 32;
			out.add(code);
			if (i == 0 ? code != 0 && code != 3 : code == 9) {
				out.add(count >> 8);
				out.add(count & 0xFF);
			}
		}
		return out.stream().mapToInt(Integer::intValue).toArray();
	}
}
