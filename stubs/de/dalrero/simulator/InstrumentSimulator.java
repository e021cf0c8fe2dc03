/*
 * Instrument simulator: a stand-in for the impedance-spectroscopy instrument (it is not the project's
 * code; the real device is not rebuilt). It serves the device protocol that the program's Ethernet
 * link (serial.EthernetConnection) speaks on TCP 127.0.0.1, and answers the Ethernet search
 * (communication.EthernetBroadcast) over UDP. The protocol is read from the program's own code:
 * frames are [tag][length][payload][tag]; the device sends its id frame (0xD1) on connect, answers
 * the hardware (0x17, 0xD2) and firmware (0xD0) queries, acknowledges every command with a status
 * frame (0x18), keeps the state the commands set, and while started streams data frames (0xB8)
 * computed from that state and a model impedance. Licence frames are always refused.
 *
 * Start (after mvn compile): java -cp target/classes de.dalrero.simulator.InstrumentSimulator --device isx3
 * --model "R100+(R1k|C100n)"   (--help lists the device types and the options)
 */
package de.dalrero.simulator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class InstrumentSimulator implements Closeable {

	public static final int STATUS_TAG = 0x18;
	public static final int ACK = 0x83;
	public static final int NACK = 0x82;
	/** The program listens for the answers to its Ethernet search on this UDP port. */
	public static final int SEARCH_REPLY_PORT = 8888;
	/** Tag of the licence frame (the program's Device.parseLicense); it is always refused. */
	public static final int LICENCE_TAG = 0xE0;

	private static final String USAGE = "usage: InstrumentSimulator [--device NAME | --id 01-HHHH-SSSS-SSSS-RR[-EEEE...] [--layout L]]\n"
			+ "  [--port 5000] [--search-port 8889 (0: off)] [--model [CHANNEL=]R100+(R1k|C100n) ...]\n"
			+ "  [--firmware 56.1] [--temperature 25.0] [--humidity 45.0] [--bridge-mv 1.0] [--point-ms 1] [--board N] [--time-scale 1 (PGStat, MinCe and EFP runs: wall time per device time)]\n"
			+ "  [--recordings DIR (EpiX: the data folder its EFP recordings go to, as HDF5 files)] [--offset 0.0 (ISX-3: DC offset of its front end, V)]\n"
			+ "  [--mux EXT[:N],INT[:N] (ISX-3 types and ISX-5 slots: the modules at the main port and the internal mux, as\n"
			+ "   0xB5 reports them, e.g. 9:32,9:32 (MUX32 (Ext), MUX32 (Int)); default: those extra id 3 declares (0x2, 0x4);\n"
			+ "   a mux channel measures the --model of its first (C) electrode; EXT 4 or 6: a slide chip adapter 1606 or 1910;\n"
			+ "   EIT: EXT the module at its extension port, as 0xC5 reports it)]\n"
			+ "devices: " + Arrays.toString(DeviceProfile.values()) + "\nlayouts: " + Arrays.toString(DeviceProfile.Layout.values());

	private volatile String id = DeviceProfile.ISX3.getId();
	private DeviceProfile.Layout layout = DeviceProfile.ISX3.getLayout();
	private int port = 5000;
	private int searchPort = 8889;
	private volatile ImpedanceModel defaultModel = new ImpedanceModel("R100+(R1k|C100n)");
	private final Map<Integer, ImpedanceModel> channelModels = new HashMap<>();
	private int firmwareMajor = 56;
	private int firmwareBuild = 1;
	private double temperature = 25.0;
	/** Relative humidity [%] the SHT21 sensors of the PcM1909 measure. */
	private double humidity = 45.0;
	/** Differential input [mV] of the PcM1909's HX711 (its bridge sensor). */
	private double bridgeMv = 1.0;
	private double pointMillis = 1.0;
	/** Contact board of the plate readers (answer to 0xB5); -1: 4 for NACS, else none (0). */
	private int board = -1;
	private double timeScale = 1.0;
	/** High voltage output of the capillary chip types (0xDF 02), in volts; 0 while it is off. */
	private volatile double highVoltage;
	/** DC offset of the ISX-3 output (0xB6 33), in volts. */
	private volatile double offset;
	/** The plate readers' power state (0xBC 01). */
	private volatile boolean poweredDown;
	/** The EpiX's data folder (a share the program reads), null: it writes no recordings. */
	private File recordings;
	/** DC offset of the ISX-3 front end at its ADC, in volts. */
	private double frontEndOffset;
	/** Modules at the ports of the ISX-3 types ("EXT[:N],INT[:N]"), null: those the id declares. */
	private String mux;

	private ServerSocket server;
	private DatagramSocket search;
	private volatile boolean closed;
	private final List<Session> sessions = new ArrayList<>();
	/** Settings of the WLAN module by sub-command; they outlast a connection of the program. */
	private final Map<Integer, int[]> wlanSettings = new HashMap<>();
	/** Setups in the device's memory slots (sweep blocks, amplitude, channels); they outlast a connection. */
	private final Map<Integer, Object[]> memorySlots = new HashMap<>();
	/** The log LUT (0xF0 01 clears it, 02 writes an entry): entry i log2(1 + i/16384), as written at the factory. */
	private final float[] logLut = new float[16384];
	{
		for (int i = 0; i < logLut.length; i++) {
			logLut[i] = (float) (Math.log1p(i / (double) logLut.length) / Math.log(2));
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (Arrays.asList(args).contains("--help")) {
			System.out.println(USAGE);
			return;
		}
		InstrumentSimulator sim = start(args);
		System.out.println("simulator: device " + sim.id + " (" + sim.layout + ") on 127.0.0.1:" + sim.getPort()
				+ ", search on UDP " + sim.searchPort + ", model " + sim.defaultModel + " " + sim.channelModels);
		// the server threads are daemons: serve until the process is ended
		while (!sim.closed) {
			Thread.sleep(1000);
		}
	}

	/**
	 * Starts the simulator with the options of its command line and returns at once; it serves
	 * until {@link #close()}.
	 */
	public static InstrumentSimulator start(String... args) throws IOException {
		InstrumentSimulator sim = new InstrumentSimulator();
		for (int i = 0; i < args.length; i++) {
			String value = i + 1 < args.length ? args[i + 1] : "";
			switch (args[i++]) {
				case "--device":
					DeviceProfile profile = DeviceProfile.byName(value);
					sim.id = profile.getId();
					sim.layout = profile.getLayout();
					break;
				case "--id":
					sim.id = value;
					break;
				case "--layout":
					sim.layout = DeviceProfile.Layout.valueOf(value.toUpperCase());
					break;
				case "--port":
					sim.port = Integer.parseInt(value);
					break;
				case "--search-port":
					sim.searchPort = Integer.parseInt(value);
					break;
				case "--model":
					int eq = value.indexOf('=');
					if (eq > 0) {
						sim.channelModels.put(Integer.parseInt(value.substring(0, eq)), new ImpedanceModel(value.substring(eq + 1)));
					} else {
						sim.defaultModel = new ImpedanceModel(value);
					}
					break;
				case "--firmware":
					String[] fw = value.split("\\.");
					sim.firmwareMajor = Integer.parseInt(fw[0]);
					sim.firmwareBuild = fw.length > 1 ? Integer.parseInt(fw[1]) : 0;
					break;
				case "--temperature":
					sim.temperature = Double.parseDouble(value);
					break;
				case "--humidity":
					sim.humidity = Double.parseDouble(value);
					break;
				case "--bridge-mv":
					sim.bridgeMv = Double.parseDouble(value);
					break;
				case "--point-ms":
					sim.pointMillis = Double.parseDouble(value);
					break;
				case "--board":
					sim.board = Integer.parseInt(value);
					break;
				case "--time-scale":
					sim.timeScale = Double.parseDouble(value);
					break;
				case "--recordings":
					sim.recordings = new File(value);
					break;
				case "--offset":
					sim.frontEndOffset = Double.parseDouble(value);
					break;
				case "--mux":
					sim.mux = value;
					break;
				default:
					throw new IllegalArgumentException("unknown option " + args[i - 1] + "\n" + USAGE);
			}
		}
		sim.open();
		return sim;
	}

	private void open() throws IOException {
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		daemon("simulator-accept", this::accept);
		if (searchPort > 0) {
			search = new DatagramSocket(searchPort);
			daemon("simulator-search", this::answerSearch);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The high voltage the program set on the output (0 while off). */
	public double getHighVoltage() {
		return highVoltage;
	}

	/** The DC offset the program set on the output. */
	public double getOffset() {
		return offset;
	}

	/** Whether the program powered the plate reader down. */
	public boolean isPoweredDown() {
		return poweredDown;
	}

	/**
	 * Connects another object (e.g. a calibration standard) to the channels without a model of
	 * their own; the next data frames are computed from it.
	 */
	public void setModel(String model) {
		defaultModel = new ImpedanceModel(model);
	}

	@Override
	public void close() {
		closed = true;
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		if (search != null) {
			search.close();
		}
		synchronized (sessions) {
			for (Session s : sessions) {
				s.close();
			}
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!closed) {
			try {
				Session s = new Session(server.accept());
				synchronized (sessions) {
					sessions.add(s);
				}
				daemon("simulator-session", s::serve);
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * The search sends "D1 00 D1" and then listens on its own port 8888, so the id frame goes back
	 * to the sender's address at that port, after a short wait.
	 */
	private void answerSearch() {
		byte[] buf = new byte[64];
		while (!closed) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				search.receive(p);
				if (p.getLength() >= 3 && (buf[0] & 0xFF) == 0xD1) {
					Thread.sleep(100);
					byte[] reply = toBytes(frame(0xD1, DeviceProfile.idPayload(id)));
					search.send(new DatagramPacket(reply, reply.length, p.getAddress(), SEARCH_REPLY_PORT));
				}
			} catch (IOException | InterruptedException e) {
				return;
			}
		}
	}

	static int[] frame(int tag, int... payload) {
		int[] f = new int[payload.length + 3];
		f[0] = tag;
		f[1] = payload.length;
		System.arraycopy(payload, 0, f, 2, payload.length);
		f[f.length - 1] = tag;
		return f;
	}

	private static byte[] toBytes(int[] ints) {
		byte[] b = new byte[ints.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) ints[i];
		}
		return b;
	}

	static float readFloat(int[] p, int at) {
		return Float.intBitsToFloat((p[at] << 24) | (p[at + 1] << 16) | (p[at + 2] << 8) | p[at + 3]);
	}

	static int readInt(int[] p, int at) {
		return (p[at] << 24) | (p[at + 1] << 16) | (p[at + 2] << 8) | p[at + 3];
	}

	static void putInt(List<Integer> out, long v, int bytes) {
		for (int k = bytes - 1; k >= 0; k--) {
			out.add((int) ((v >> (8 * k)) & 0xFF));
		}
	}

	static void putFloat(List<Integer> out, double v) {
		putInt(out, Float.floatToIntBits((float) v), 4);
	}

	private ImpedanceModel model(int channel) {
		return channelModels.getOrDefault(channel, defaultModel);
	}

	/**
	 * The ISX3's internal standards by the channel code that selects them (the program's
	 * CommandFactory.parseChannel: OPEN, LOAD1, LOAD2, SHORT, the short with the inductance of its
	 * lead); measured instead of the model.
	 */
	private static final Map<Integer, ImpedanceModel> STANDARDS = Map.of(128, new ImpedanceModel("R100G"),
			129, new ImpedanceModel("R1k"), 130, new ImpedanceModel("R10k"), 132, new ImpedanceModel("L1n"));

	/**
	 * One connection of the program: the state its commands set, and the measurement it starts.
	 */
	private final class Session {
		private final Socket socket;
		private OutputStream out;
		private final List<double[]> blocks = new ArrayList<>();
		private final List<int[]> channels = new ArrayList<>();
		private final ArrayDeque<Integer> events = new ArrayDeque<>();
		private final Map<Integer, Float> sensorValues = new HashMap<>();
		/** PcM1909: the regulators' settings (power driver << 8 | function). */
		private final Map<Integer, Float> regulation = new ConcurrentHashMap<>();
		private volatile boolean hx711;
		/** Auto refresh interval [100 ms] of each sensor, 0 off. */
		private final Map<Integer, Integer> refreshes = new ConcurrentHashMap<>();
		private double amplitude = 0.1;
		private int pointDelayUs;
		private long syncTimeUs;
		private int isxChannel = 1;
		private int reference;
		private int voltageRange;
		private final int[] io = new int[3];
		private final Map<Integer, List<int[]>> registers = new HashMap<>();
		private final Map<Integer, int[]> parameters = new HashMap<>();
		private final int[][] isoIo = new int[4][3];
		private int[] mac;
		private int[] ip = {127, 0, 0, 1};
		private int dhcp;
		private volatile int ntcMask;
		private final boolean[] csxSwitches = new boolean[2];
		/** CSX fan temperature boundaries (0xB5 05), lower and upper; 30 and 40 until the program sets them. */
		private final float[] csxFanBoundaries = {30, 40};
		private volatile Thread csxStream;
		private final Map<Integer, int[]> batterySettings = new HashMap<>();
		private int outputMode;
		/** Selected slots of an ISX-5, none before the program selects them. */
		private int[] slots = new int[0];
		private int mode = 1;
		/** Boot loader: the image announced by 0xE1 (select, size, CRC, revision), null before one. */
		private long[] image;
		private final java.io.ByteArrayOutputStream imageBytes = new java.io.ByteArrayOutputStream();
		private int timestampMode;
		/** EISfe time data (0xB6 84), plate readers' (0xB6 82): sample rate, amplitude, sample count, signal frequency; null for sweeps. */
		private double[] timeData;
		/** The SHT21's last measurement (raw value with its status bits), -1 before one. */
		private int sht21Value = -1;
		private boolean rangeIndex;
		/** The sweeps the program started. */
		private final DeviceRun measurement = new DeviceRun() {};
		/** The DC run of the potentiostat types, null for the others. */
		private final PgStatRun pgStat;
		/** The DC runs of the potentiostat modules (Epcos 0x1C, PGStat 0x1F) in the ISX-5 slots, by slot (1-based). */
		private final Map<Integer, PgStatRun> slotRuns = new HashMap<>();
		/** The DAQ module of an ISX-5 whose first slot holds one (type 0x0C), null for the others. */
		private final Daq96Module daq;
		/** The electrophoresis run of the MinCe type, null for the others. */
		private final MinceRun mince;
		/** The measurement of the EIT system, null for the other types. */
		private final EitSystem eit;
		/** The EFP recording of the EpiX type, null for the others. */
		private final EfpRecording efp;
		/** The channels and sampling of the EPCOS type's test window, null for the others. */
		private final EpcosSampler epcos;
		/** The voltammetry run of the ECX2 type, null for the others. */
		private final Ecx2Run ecx2;
		/** The sync lines of the ISX-5 backplane and its slots, null for the other types. */
		private final Isx5Backplane backplane;
		/** The front end of the ISX-3 types (time data, DACs, offsets), null for the others. */
		private final Isx3FrontEnd frontEnd;
		/** Bytes sent on this connection (the Eth speed test's pattern counts from the first). */
		private long sent;
		/** The time data of the CSX type, null for the others. */
		private final CsxTimeData csxTime;

		Session(Socket socket) {
			this.socket = socket;
			pgStat = Arrays.asList(0x1F, 0x1C, 0x36, 0x37).contains(hardwareId())
					? new PgStatRun(this::send, (ch, f) -> model(ch).impedance(f), timeScale, id.contains("-00DD")) : null;
			daq = hardwareId() == 0x11 && extraId(4) == 0x0C ? new Daq96Module(this::send) : null;
			mince = hardwareId() == 0x22 ? new MinceRun(this::send, () -> model(1).impedance(0)[0], timeScale, temperature, () -> highVoltage) : null;
			eit = hardwareId() == 0x19 ? new EitSystem(this::send, f -> defaultModel.impedance(f), id, DeviceProfile.portModules(mux, 0)[0]) : null;
			efp = hardwareId() == 0x33 ? new EfpRecording(this::send, amp -> model(amp).impedance(0)[0], temperature, DeviceProfile.idPayload(id), recordings, timeScale) : null;
			epcos = hardwareId() == 0x1C ? new EpcosSampler(this::send, ch -> model(ch).impedance(0)[0]) : null;
			ecx2 = hardwareId() == 0x18 ? new Ecx2Run(this::send, ch -> model(ch).impedance(0)[0], timeScale) : null;
			backplane = hardwareId() == 0x11 ? new Isx5Backplane() : null;
			for (int slot = 1; hardwareId() == 0x11 && slot <= 8; slot++) {
				// five extra ids a slot from extra id 4, the type first; each module measures its slot's model
				final int s = slot;
				if (Arrays.asList(0x1C, 0x1F).contains(extraId(5 * slot - 1))) {
					slotRuns.put(slot, new PgStatRun(f -> sendFromSlot(s, f), (ch, f) -> model(s).impedance(f), timeScale, false));
				}
			}
			frontEnd = layout == DeviceProfile.Layout.SET_INDEX ? new Isx3FrontEnd(this::send, f -> model(isxChannel).impedance(f), frontEndOffset) : null;
			csxTime = hardwareId() == 0x43 ? new CsxTimeData(this::send, bank -> model(bank).impedance(0)[0], () -> amplitude) : null;
		}

		void close() {
			measurement.running = false;
			if (pgStat != null) {
				pgStat.stop();
			}
			slotRuns.values().forEach(PgStatRun::stop);
			if (mince != null) {
				mince.stop();
			}
			if (eit != null) {
				eit.stop();
			}
			if (epcos != null) {
				epcos.stop();
			}
			if (ecx2 != null) {
				ecx2.stop();
			}
			if (csxTime != null) {
				csxTime.stop();
			}
			if (efp != null) {
				try {
					efp.end();
				} catch (IOException e) {
					// no recording then
				}
			}
			ntcMask = 0;
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}

		void serve() {
			try {
				socket.setTcpNoDelay(true);
				out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				event(0x04);
				// the device announces itself unasked; the program waits for this frame
				send(frame(0xD1, DeviceProfile.idPayload(id)));
				// and its firmware (project, version, build): the program asks for it nowhere. The
				// Epcos reports no firmware version (the program takes its version as unknown)
				if (hardwareId() != 0x1C) {
					send(frame(0xD0, 1, hardwareId() & 0xFF, 0, firmwareMajor & 0xFF, 0, firmwareBuild & 0xFF));
				}
				int[] buf = new int[0];
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) > 0) {
					int old = buf.length;
					buf = Arrays.copyOf(buf, old + n);
					for (int i = 0; i < n; i++) {
						buf[old + i] = chunk[i] & 0xFF;
					}
					while (buf.length >= 2 && buf.length >= buf[1] + 3) {
						int len = buf[1];
						if (buf[len + 2] != buf[0]) {
							// not a frame start: skip one byte and look again
							buf = Arrays.copyOfRange(buf, 1, buf.length);
							continue;
						}
						handle(buf[0], Arrays.copyOfRange(buf, 2, len + 2));
						buf = Arrays.copyOfRange(buf, len + 3, buf.length);
					}
				}
			} catch (IOException e) {
				// the program closed the link
			} finally {
				measurement.running = false;
				ntcMask = 0;
				synchronized (sessions) {
					sessions.remove(this);
				}
			}
		}

		private synchronized void send(int[] f) throws IOException {
			if (slots.length > 0 && f[0] != STATUS_TAG) {
				// ISX-5: the modules of the selected slots answer, each frame wrapped in 0x81 with its slot
				for (int slot : slots) {
					sendFromSlot(slot, f);
				}
			} else {
				out.write(toBytes(f));
				sent += f.length;
			}
			out.flush();
		}

		/** Sends a frame of one ISX-5 slot (1-based), wrapped in 0x81 with its slot. */
		private synchronized void sendFromSlot(int slot, int[] f) throws IOException {
			int[] w = new int[f.length + 1];
			w[0] = slot;
			System.arraycopy(f, 0, w, 1, f.length);
			out.write(toBytes(frame(0x81, w)));
			out.flush();
		}

		/** Hands a frame to the potentiostat modules of the selected ISX-5 slots; true when they are done with it. */
		private boolean handleSlots(int tag, int[] p) throws IOException {
			boolean done = false;
			for (int slot : slots) {
				done |= slotRuns.containsKey(slot) && slotRuns.get(slot).handle(tag, p);
			}
			return done;
		}

		private void event(int code) {
			synchronized (events) {
				if (events.size() == 16) {
					events.removeFirst();
				}
				events.addLast(code);
			}
		}

		/**
		 * Answers one frame of the program: first any data it asks for, then the acknowledge.
		 */
		private void handle(int tag, int[] p) throws IOException {
			if (tag == LICENCE_TAG) {
				event(NACK);
				send(frame(STATUS_TAG, NACK));
				return;
			}
			if (pgStat != null && pgStat.handle(tag, p) || daq != null && daq.handle(tag, p) || mince != null && mince.handle(tag, p)
					|| eit != null && eit.handle(tag, p) || efp != null && efp.handle(tag, p) || epcos != null && epcos.handle(tag, p)
					|| ecx2 != null && ecx2.handle(tag, p) || frontEnd != null && frontEnd.handle(tag, p)
					|| csxTime != null && csxTime.handle(tag, p) || handleSlots(tag, p)) {
				send(frame(STATUS_TAG, ACK));
				return;
			}
			int sub = p.length > 0 ? p[0] : -1;
			switch (tag) {
				case 0xD1:
					send(frame(0xD1, DeviceProfile.idPayload(id)));
					break;
				case 0xE8:
					// set device id (the PGStat tester's Device ID): the payload of the id frame
					id = DeviceProfile.idString(p);
					break;
				case 0x17:
					send(frame(0x17, hardwareInfo()));
					break;
				case 0xD0:
					send(frame(0xD0, 1, hardwareId() & 0xFF, 0, firmwareMajor & 0xFF, 0, firmwareBuild & 0xFF));
					break;
				case 0xD2:
					int[] hw = hardwareInfo();
					int[] d2 = Arrays.copyOf(hw, hw.length + 6);
					System.arraycopy(new int[]{1, hardwareId() & 0xFF, firmwareMajor >> 8, firmwareMajor & 0xFF,
							firmwareBuild >> 8, firmwareBuild & 0xFF}, 0, d2, hw.length, 6);
					send(frame(0xD2, d2));
					break;
				case 0xB6:
					if (hardwareId() == 0x24 && p.length >= 3) {
						regulator(p);
						break;
					}
					setup(sub, p);
					if (sub == 0x30 && p.length > 1 && p[1] == 1) {
						// DC-bias calibration (enableCalibration): once the output has settled, its step '1' (done) on 0xB7
						daemon("simulator-dc-bias", () -> {
							try {
								Thread.sleep(100);
								send(frame(0xB7, '1'));
							} catch (IOException | InterruptedException e) {
								// link closed
							}
						});
					}
					break;
				case 0xB0:
					if (hardwareId() == 0x33 && sub == 1 && p.length == 65) {
						// EpiX: the measured hybrid amps, one bit each, amp 1 in bit 0 of the last byte
						channels.clear();
						for (int amp = 1; amp <= 512; amp++) {
							if ((p[64 - (amp - 1) / 8] & (1 << ((amp - 1) % 8))) != 0) {
								channels.add(new int[]{amp});
							}
						}
					} else if (p.length == 2) {
						// TvisDevice: channel to measure, 0 clears the list
						setChannel(new int[]{p[1]});
					} else if (p.length >= 3 && p[0] != 0xFF) {
						// setMeasurementConfig: drive mode, channel, range[, voltage range]; all 0xFF closes the list
						isxChannel = p[1];
						reference = p[2];
						voltageRange = p.length > 3 ? p[3] : voltageRange;
					}
					if (p.length >= 3 && layout == DeviceProfile.Layout.SET_INDEX) {
						// ISX-3 types: each config (all 0xFF first) starts a new list of mux channels (0xB2)
						channels.clear();
					}
					break;
				case 0xB8:
					if (sub == 1) {
						start(p.length >= 3 ? (p[1] << 8) | p[2] : 0);
					} else if (sub == 0) {
						stop();
					}
					break;
				case 0xB7:
					if (sub == 0x20 && p.length == 2) {
						// load from device: the setup of memory slot p[1] becomes the current one
						loadSlot(p[1]);
					} else if (sub == 4) {
						// start of an ISX-3 measurement: the frequencies of the sweep list as floats, at
						// most 63 a frame; the program waits for one value per point. An ISX-5 slot's
						// frame must fit whole in one 0x81 frame (one-byte length, the slot first),
						// so a slot sends at most 62.
						double[] f = frequencies();
						int most = slots.length > 0 ? 62 : 63;
						for (int i = 0; i < f.length; i += most) {
							List<Integer> v = new ArrayList<>(Arrays.asList(4));
							for (int k = i; k < Math.min(i + most, f.length); k++) {
								putFloat(v, f[k]);
							}
							send(frame(0xB7, v.stream().mapToInt(Integer::intValue).toArray()));
						}
					}
					break;
				case 0xB5:
					if (hardwareId() == 0x43 && (sub == 1 || sub == 2) && p.length == 2) {
						// CSX: temperature mode and power; both on stream the temperatures
						csxSwitches[sub - 1] = p[1] == 1;
						startCsxTemperatures();
					} else if (hardwareId() == 0x43 && sub == 5 && p.length == 9) {
						// CSX: the fan temperature boundaries, lower then upper
						csxFanBoundaries[0] = readFloat(p, 1);
						csxFanBoundaries[1] = readFloat(p, 5);
					} else if (hardwareId() == 0x43 && sub == 0x85 && p.length == 1) {
						// CSX: the fan temperature boundaries read back: 0x85, lower, upper
						List<Integer> b = new ArrayList<>(Arrays.asList(0x85));
						putFloat(b, csxFanBoundaries[0]);
						putFloat(b, csxFanBoundaries[1]);
						send(frame(0xB5, b.stream().mapToInt(Integer::intValue).toArray()));
					} else if (p.length == 0 && Arrays.asList(0x1D, 0x25, 0x31).contains(hardwareId())) {
						// the plate readers' init: answered with the code of the contact board
						send(frame(0xB5, board >= 0 ? board : hardwareId() == 0x31 ? 4 : 0));
					} else if (p.length == 0 && DeviceProfile.ISX3_TYPES.contains(hardwareId())) {
						// the ISX-3 types: the modules at their ports; a slide chip adapter there then
						// reports its own id
						int[] modules = DeviceProfile.portModules(mux, extraId(3));
						send(frame(0xB5, modules));
						if (DeviceProfile.adapterId(modules[0]) != null) {
							send(frame(0xD1, DeviceProfile.idPayload(DeviceProfile.adapterId(modules[0]))));
						}
					} else if (p.length == 0 && hardwareId() == 0x11) {
						// the ISX-3 modules in the selected ISX-5 slots (five extra ids a slot from
						// extra id 4: the type first, the options last)
						for (int slot : slots) {
							if (DeviceProfile.ISX3_TYPES.contains(extraId(5 * slot - 1))) {
								sendFromSlot(slot, frame(0xB5, DeviceProfile.portModules(mux, extraId(5 * slot + 3))));
							}
						}
					}
					break;
				case 0x85:
					if (hardwareId() == 0x33 && p.length >= 3 && p.length == p[1] + 3) {
						// EpiX: a command forwarded to the ISX-3 of the stack, answered as its own
						handle(p[0], Arrays.copyOfRange(p, 2, p.length - 1));
					}
					break;
				case 0x8A:
					if (backplane != null) {
						backplane.write(p, slots);
					}
					break;
				case 0x81:
					if (hardwareId() == 0x11) {
						// ISX-5 slot selection (1-based; 0 deselects: the master answers)
						slots = Arrays.stream(p).filter(s -> s > 0).toArray();
					}
					break;
				case 0xCF:
					if (sub == 1 && board == 64 && Arrays.asList(0x1D, 0x25, 0x31).contains(hardwareId())) {
						// the PIA (plate reader with board 64): output the recorded data
						piaRecording();
					}
					break;
				case 0xB3:
					if (Arrays.asList(0x1D, 0x25, 0x31).contains(hardwareId()) && (p.length == 1 && sub == 4 || p.length == 2 && p[1] == 4)) {
						// the plate readers' temperature sensors (0xB3 04: the first, 0xB3 n 04: sensor n):
						// the simulator's temperature, 0.5 degrees more per further sensor
						List<Integer> t = new ArrayList<>(p.length == 1 ? List.of(4) : List.of(sub, 4));
						putFloat(t, temperature + 0.5 * (p.length == 1 ? 0 : sub - 1));
						send(frame(0xB3, t.stream().mapToInt(Integer::intValue).toArray()));
					}
					break;
				case 0xAE:
					if (hardwareId() == 0x33 && sub == 0) {
						// EpiX types: the sensors read (0, then their ids), answered in the same
						// order, each id followed by its temperature
						List<Integer> t = new ArrayList<>(Arrays.asList(0));
						for (int i = 1; i < p.length; i++) {
							t.add(p[i]);
							putFloat(t, temperature);
						}
						send(frame(0xAE, t.stream().mapToInt(Integer::intValue).toArray()));
					}
					break;
				case 0x98:
					if (hardwareId() == 0x33 && p.length == 1) {
						// EpiX: state of a data frame option (1 timestamp, 2 channel id, 3 packed,
						// 4 frequency index): the frames of INDEX carry the index only
						send(frame(0x98, sub, sub == 4 ? 1 : 0));
					}
					break;
				case 0xB9:
					if (p.length == 4) {
						syncTimeUs = readInt(p, 0) & 0xFFFFFFFFL;
					}
					break;
				case 0xDF:
					if (sub == 0x12 && p.length > 1) {
						mode = p[1];
						if (mode == 1 && timeData != null && layout == DeviceProfile.Layout.CHANNEL) {
							// the plate readers' time-data mode streams the time data of the sweep
							stop();
							event(0x01);
							measurement.start(() -> timeData(0), "simulator-measurement");
						}
					} else if (sub == 0x02 && p.length == 10) {
						// plate readers' ADC test: samples of the channels of the mask at the rate, or off
						stop();
						if (p[2] == 1) {
							float rate = readFloat(p, 3);
							int mask = (p[7] << 16) | (p[8] << 8) | p[9];
							measurement.start(() -> adcSamples(rate, mask), "simulator-adc");
						}
					} else if (sub == 0x2D && p.length > 1) {
						// plate readers: output mode (0 impedance)
						outputMode = p[1];
					} else if (sub == 0x02 && p.length == 6) {
						// capillary chip types: high voltage output on/off and its value in millivolts
						highVoltage = p[1] == 1 ? readFloat(p, 2) / 1000 : 0;
					} else if (sub == 0x10 && p.length == 2 && hardwareId() == 0x24) {
						hx711(p[1] == 1);
					} else if (sub == 0x2E) {
						send(frame(0xDF, 0x2E, outputMode));
					} else if (sub == 0x13) {
						// debug "read version": answered with the front-end temperature
						List<Integer> t = new ArrayList<>(Arrays.asList(0x13));
						putFloat(t, temperature);
						send(frame(0xDF, t.stream().mapToInt(Integer::intValue).toArray()));
					} else if (sub == 0x2B && p.length == 10) {
						parameters.put(p[1], Arrays.copyOfRange(p, 2, 10));
					} else if (sub == 0x25 && backplane != null) {
						// the sync register: of the backplane, or of each selected slot
						if (slots.length == 0) {
							send(backplane.syncRegister());
						}
						for (int slot : slots) {
							sendFromSlot(slot, backplane.slotSyncRegister(slot));
						}
					} else if (sub == 0x18 && p.length == 3) {
						speedTest((p[1] << 8) | p[2]);
					} else if (sub == 0x11 && p.length >= 15) {
						// set device id (after its key 01 55 66 77 02): the payload of the id frame, a 0 last
						id = DeviceProfile.idString(Arrays.copyOfRange(p, 6, p.length - 1));
					} else if (sub == 0x37 && p.length >= 21) {
						// EIT: the set-id frame of front end n (0x37 02 n, then that of 0x11): its PCB
						// ids (fe, ctl) are extra ids 2n and 2n + 1 of the device id
						List<String> ids = new ArrayList<>(Arrays.asList(id.split("-")));
						while (ids.size() < 7 + 2 * p[2]) {
							ids.add("0000");
						}
						ids.set(5 + 2 * p[2], String.format("%04X", (p[17] << 8) | p[18]));
						ids.set(6 + 2 * p[2], String.format("%04X", (p[19] << 8) | p[20]));
						id = String.join("-", ids);
					} else if (sub == 0x2C && p.length == 2) {
						// answered with the setting and the double that 0x2B stored for it
						int[] a = new int[10];
						a[0] = 0x2C;
						a[1] = p[1];
						System.arraycopy(parameters.getOrDefault(p[1], new int[8]), 0, a, 2, 8);
						send(frame(0xDF, a));
					}
					break;
				case 0x97:
					if ((sub == 1 || sub == 2) && p.length > 1) {
						timestampMode = p[1] != 0 ? sub : 0;
					} else if (sub == 4) {
						// resets the timestamp; from here on every value carries its range index
						rangeIndex = true;
					}
					break;
				case 0x07:
					send(frame(0x07, status()));
					break;
				case 0x1D:
					synchronized (events) {
						int[] e = new int[events.size() + 1];
						e[0] = events.size();
						int i = 1;
						for (int code : events) {
							e[i++] = code;
						}
						events.clear();
						send(frame(0x1D, e));
					}
					break;
				case 0x9B:
				case 0x9C:
				case 0x9E:
					if (tag != 0x9E && hardwareId() == 0x11 && slots.length == 0 && p.length > 0) {
						// the ISX-5 backplane's sync groups: set on 0x9B, read on 0x9C
						register(tag, p);
					} else if (tag != 0x9B && (p.length == 0 || sub == 4)) {
						List<Integer> t = new ArrayList<>();
						t.add(4);
						putFloat(t, temperature + (tag == 0x9E ? 0.5 : 0));
						send(frame(tag, t.stream().mapToInt(Integer::intValue).toArray()));
					}
					break;
				case 0xBE:
					network(sub, p);
					break;
				case 0xE1:
				case 0xE3:
				case 0xEB:
					bootLoader(tag, p);
					break;
				case 0x88:
					if (sub == 4 && p.length == 7) {
						mac = Arrays.copyOfRange(p, 1, 7);
					}
					break;
				case 0xBD:
					if (sub == 1 && p.length == 5) {
						ip = Arrays.copyOfRange(p, 1, 5);
					} else if (sub == 3 && p.length == 2) {
						dhcp = p[1];
					}
					break;
				case 0xCA:
					isoIo(p);
					break;
				case 0xBB:
				case 0xBC:
					// the WLAN module of the ISX-3 types and the EIT system
					if (layout == DeviceProfile.Layout.SET_INDEX || hardwareId() == 0x19) {
						wlan(tag, sub, p);
					} else if (tag == 0xBC && sub == 1 && p.length > 1) {
						// the plate readers' power down (option 1, value 1) and up (0), which restarts their ARM
						poweredDown = p[1] == 1;
						if (!poweredDown) {
							event(0x84);
							send(frame(STATUS_TAG, 0x84));
						}
					}
					break;
				case 0x8C:
					if (sub == 1 && p.length > 1) {
						// filter (TIA) setting: answered with the feedback resistance it selects
						List<Integer> r = new ArrayList<>(Arrays.asList(1, p[1]));
						putFloat(r, 100 * Math.pow(10, p[1] % 7));
						send(frame(0x8C, r.stream().mapToInt(Integer::intValue).toArray()));
					}
					break;
				case 0xB2:
					if (sub == 0x15 && p.length == 7) {
						// the potentiostats' MAC address, read back by 0xBE 02
						mac = Arrays.copyOfRange(p, 1, 7);
					} else if (layout == DeviceProfile.Layout.SET_INDEX && (isxChannel == 2 || isxChannel == 3) && p.length <= 4) {
						// ISX-3 types: the electrodes (C first) of one channel of the mux (ext port 2,
						// internal 3) the config selected
						channels.add(p);
					} else {
						sensor(p);
					}
					break;
				case 0xB4:
					sht21(p);
					break;
				case 0xF0:
					if (sub == 1) {
						Arrays.fill(logLut, 0);
					} else if (sub == 2 && p.length == 9 && readInt(p, 5) >= 0 && readInt(p, 5) / 4 < logLut.length) {
						logLut[readInt(p, 5) / 4] = readFloat(p, 1);
					} else if (sub == 4 && p.length == 5 && readFloat(p, 1) > 0) {
						// log LUT check: answered with log2 of the float sent, the exponent's plus the
						// table's entry for its mantissa
						int e = Math.getExponent(readFloat(p, 1));
						List<Integer> v = new ArrayList<>(Arrays.asList(4));
						putFloat(v, e + logLut[(int) ((Math.scalb(readFloat(p, 1), -e) - 1) * logLut.length)]);
						send(frame(0xF0, v.stream().mapToInt(Integer::intValue).toArray()));
					}
					break;
				case 0x99:
					// IO port: 01 direction, 02 state
					if ((sub == 1 || sub == 2) && p.length > 1) {
						io[sub] = p[1];
					}
					break;
				case 0x08:
					// I2C of the ISX3 (Isx3Device.getConfigCommands): a read of the temperature sensor
					// (read address 0x93) answers with its 12 bits, 1/16 degree each, on tag 0x80
					if (p.length > 1 && p[1] == 0x93) {
						int t = (int) Math.round(temperature * 16) << 4;
						send(frame(0x80, (t >> 8) & 0xFF, t & 0xFF));
					}
					break;
				case 0x9A:
					if (sub == 1 || sub == 2) {
						send(frame(0x9A, sub, io[sub]));
					} else if (sub == 3 && p.length == 3) {
						// I2C read (address, 2 bytes): 0x49 the temperature sensor (1/16 degree in the
						// upper 12 bits), else the ADC (125 uV per step) reading the output amplitude
						int v = p[1] == 0x49 ? (int) Math.round(temperature * 16) << 4 : (int) Math.round(amplitude / 0.000125);
						send(frame(0x9A, 3, (v >> 8) & 0xFF, v & 0xFF));
					}
					break;
				default:
					if ((tag == 0xC2 || tag == 0xC3) && p.length > 0 && (extraId(3) & 0x200) != 0
							|| (tag == 0xC6 || tag == 0xC7) && p.length > 0 && hardwareId() == 0x19 && (extraId(0) & 1) != 0) {
						battery(tag, p);
					} else if (tag == 0xC3 && sub == 2) {
						// interface data with the loopback adapter plugged in: what goes out comes back
						// (and its registers read back as written)
						send(frame(tag, p));
						register(tag, p);
					} else if (tag == 0xC5 && p.length == 6) {
						// stepper controller registers (mask, register, data): each controller of the
						// mask answers on 0xC6 with the register's data
						int[] a = Arrays.copyOf(p, 2 + 4 * Integer.bitCount(p[0]));
						for (int i = 6; i < a.length; i++) {
							a[i] = p[2 + (i - 2) % 4];
						}
						send(frame(0xC6, a));
					} else if (tag >= 0xC0 && tag <= 0xC9 && p.length > 0) {
						register(tag, p);
					}
					break;
			}
			send(frame(STATUS_TAG, ACK));
		}

		/**
		 * The Eth speed test (0xDF 18, block size): from here on this connection carries blocks of
		 * the test pattern, one every point time, each byte its position in the stream modulo the
		 * block size (as a byte), so that the frames sent before it fill the first block.
		 */
		private void speedTest(int block) {
			daemon("simulator-speed-test", () -> {
				try {
					while (!socket.isClosed()) {
						synchronized (this) {
							int[] b = new int[block];
							for (int i = 0; i < block; i++) {
								b[i] = (int) ((sent + i) % block) & 0xFF;
							}
							send(b);
						}
						Thread.sleep((long) Math.max(1, pointMillis));
					}
				} catch (IOException | InterruptedException e) {
					// link closed
				}
			});
		}

		/**
		 * Boot loader of the MutaFuF types: 0xE1 announces an image (select: 0x11 ARM, 0x12 ARM boot
		 * loader, 0x21/0x22 FPGA, low byte the slot; size (3); CRC (4); revision (2)), 0xE3 carries
		 * its bytes. With the last byte the board checks the image and restarts (status 0x84 ARM,
		 * 0x04 FPGA); a good ARM image runs with the revision as its firmware version. 0xEB asks for
		 * the state: select, revision, 5 zeros, size announced and received, CRC announced and
		 * computed (4 bytes each), 0; one byte 0 before any image.
		 */
		private void bootLoader(int tag, int[] p) throws IOException {
			if (tag == 0xE1 && p.length == 11) {
				image = new long[]{(p[0] << 8) | p[1], (p[2] << 16) | (p[3] << 8) | p[4], readInt(p, 5) & 0xFFFFFFFFL, (p[9] << 8) | p[10]};
				imageBytes.reset();
			} else if (tag == 0xE3 && image != null && imageBytes.size() < image[1]) {
				for (int b : p) {
					imageBytes.write(b);
				}
				if (imageBytes.size() >= image[1]) {
					long[] done = image;
					boolean good = imageBytes.size() == done[1] && imageCrc(imageBytes.toByteArray(), (int) done[3]) == done[2];
					daemon("simulator-boot", () -> {
						try {
							// the board boots the new image
							Thread.sleep(300);
							if (good && done[0] >> 8 == 0x11) {
								firmwareMajor = (int) done[3];
								firmwareBuild = 0;
							}
							int code = done[0] >> 8 == 0x21 || done[0] >> 8 == 0x22 ? 0x04 : 0x84;
							event(code);
							send(frame(STATUS_TAG, code));
						} catch (IOException | InterruptedException e) {
							// link closed
						}
					});
				}
			} else if (tag == 0xEB) {
				if (image == null) {
					send(frame(0xEB, 0));
					return;
				}
				List<Integer> s = new ArrayList<>();
				putInt(s, image[0], 2);
				putInt(s, image[3], 2);
				putInt(s, 0, 5);
				putInt(s, image[1], 4);
				putInt(s, imageBytes.size(), 4);
				putInt(s, image[2], 4);
				putInt(s, imageCrc(imageBytes.toByteArray(), (int) image[3]), 4);
				s.add(0);
				send(frame(0xEB, s.stream().mapToInt(Integer::intValue).toArray()));
			}
		}

		/**
		 * CRC-32 (polynomial 0x04C11DB7, MSB first, start 0xFFFFFFFF) over the image as big-endian
		 * 32-bit words (a last partial word left out), then over the revision in the upper half of
		 * one more word.
		 */
		private long imageCrc(byte[] data, int revision) {
			long crc = 0xFFFFFFFFL;
			for (int i = 0; i + 4 <= data.length; i += 4) {
				long word = 0;
				for (int k = 0; k < 4; k++) {
					word = (word << 8) | (data[i + k] & 0xFF);
				}
				crc = crcWord(crc, word);
			}
			return crcWord(crc, (revision & 0xFFFFL) << 16);
		}

		private long crcWord(long crc, long word) {
			crc ^= word;
			for (int i = 0; i < 32; i++) {
				crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) & 0xFFFFFFFFL : (crc << 1) & 0xFFFFFFFFL;
			}
			return crc;
		}

		/**
		 * Option frames (tag 0xBE): without payload the run state; 01 IP address, 02 MAC address,
		 * 03 DHCP state.
		 */
		private void network(int sub, int[] p) throws IOException {
			if (p.length == 0) {
				send(frame(0xBE, measurement.running ? 1 : 0));
			} else if (sub == 1) {
				send(frame(0xBE, 1, ip[0], ip[1], ip[2], ip[3]));
			} else if (sub == 2) {
				int[] m = mac != null ? mac : new int[]{0x02, 0, 0, hardwareId() & 0xFF, 0x01, 0x02};
				send(frame(0xBE, 2, m[0], m[1], m[2], m[3], m[4], m[5]));
			} else if (sub == 3) {
				send(frame(0xBE, 3, dhcp));
			}
		}

		/**
		 * WLAN module (the program's Device WLAN block): 0xBB sets (sub-command, value), 0xBC asks
		 * (sub-command) and is answered with 0xBC: sub-command, value. Sub-commands: 1 mode, 2 DHCP,
		 * 3 static IP, 4 SSID, 5 password (not read back), 6 auto connect, 7 socket port, 8 subnet
		 * mask, 9 gateway, 10 connect/disconnect (answered with the connection state), 11 address in
		 * the network, 12 signal strength in percent, 13 save. A connect succeeds when an SSID is set.
		 */
		private void wlan(int tag, int sub, int[] p) throws IOException {
			synchronized (wlanSettings) {
				if (tag == 0xBB && sub == 10 && p.length > 1) {
					wlanSettings.put(10, new int[]{p[1] == 1 && wlanValue(4).length > 0 ? 1 : 0});
				} else if (tag == 0xBB) {
					if (sub > 0 && sub != 13) {
						wlanSettings.put(sub, Arrays.copyOfRange(p, 1, p.length));
					}
					return;
				}
				int[] value = wlanValue(sub);
				if (value != null) {
					int[] answer = new int[value.length + 1];
					answer[0] = sub;
					System.arraycopy(value, 0, answer, 1, value.length);
					send(frame(0xBC, answer));
				}
			}
		}

		private int[] wlanValue(int sub) {
			boolean connected = wlanSettings.getOrDefault(10, new int[]{0})[0] == 1;
			switch (sub) {
				case 4:
					return wlanSettings.getOrDefault(4, "simulator".chars().toArray());
				case 7:
					return wlanSettings.getOrDefault(7, new int[]{port >> 8 & 0xFF, port & 0xFF});
				case 11:
					if (!connected) {
						return new int[4];
					}
					if (wlanValue(2)[0] == 0) {
						return wlanValue(3);
					}
					// with DHCP the network hands the module the address it is reached on
					byte[] a = socket.getLocalAddress().getAddress();
					return new int[]{a[0] & 0xFF, a[1] & 0xFF, a[2] & 0xFF, a[3] & 0xFF};
				case 12:
					return new int[]{connected ? 100 : 0};
				case 1:
				case 2:
					return wlanSettings.getOrDefault(sub, new int[]{1});
				case 3:
				case 8:
				case 9:
					return wlanSettings.getOrDefault(sub, new int[4]);
				case 6:
				case 10:
					return wlanSettings.getOrDefault(sub, new int[]{0});
				default:
					return null;
			}
		}

		/**
		 * Module registers (tags 0xC0..0xC9): an operation below 0x80 sets a register, 0x80 + n
		 * reads register n back. The reply repeats the read frame's operation and arguments,
		 * followed by the value that the last matching set frame carried after the same arguments
		 * (0 when nothing was set). On the PGStat types 0xC8 with operation 01 switches the NTC frames
		 * on (mask) or off. Some types read on a paired tag, with the operation of the set: the ISX-3
		 * types read on 0xC1 what 0xC0 set (temperature regulation), the PGStat types on 0xC7 what
		 * 0xC6 set (start-measurement settling), the ISX-5 backplane on 0x9C the sync groups 0x9B set
		 * (answered without the operation; 0x9B 01 clears them). The stimulator (0xC4) keeps each
		 * signal setting (02) as a row: 0x82 with row 0 reads their count, with row n the nth; its
		 * reset configuration (09) clears the rows.
		 */
		private void register(int tag, int[] p) throws IOException {
			boolean paired = tag == 0xC1 && layout == DeviceProfile.Layout.SET_INDEX || tag == 0x9C
					|| tag == 0xC7 && Arrays.asList(0x1F, 0x36, 0x37).contains(hardwareId());
			boolean com1806 = hardwareId() == 0x21;
			// the CoM1806's slow GPIO inputs read the levels its outputs drive
			int key = ((paired ? tag - 1 : tag) << 8) | (com1806 && tag == 0xC0 && p[0] == 0x82 ? 1 : p[0] & 0x7F);
			if (tag == 0x9B && p[0] == 1) {
				registers.keySet().removeIf(k -> k >> 8 == 0x9B);
				return;
			}
			if (tag == 0xC4 && p[0] == 9) {
				registers.remove(0xC4 << 8 | 2);
				return;
			}
			if (!paired && p[0] < 0x80) {
				registers.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
				if (tag == 0xC8 && p[0] == 1 && p.length > 1 && Arrays.asList(0x1F, 0x36, 0x37).contains(hardwareId())) {
					startNtc(p[1]);
				}
				return;
			}
			// not yet written: zeros, of the CoM1806's slow GPIO word 3 bytes, of its PWM flags and scale 1
			int[] value = new int[com1806 && tag == 0xC0 ? 3 : com1806 && tag == 0xC4 && p[0] < 0x83 ? 1 : 4];
			List<int[]> written = registers.getOrDefault(key, new ArrayList<>());
			int row = p.length == 3 ? (p[1] << 8) | p[2] : -1;
			if (key == (0xC4 << 8 | 2) && row >= 0 && row <= written.size()) {
				// the stimulator's signal settings, a set frame each: row 0 reads their count, row n the nth
				value = row == 0 ? new int[0] : Arrays.copyOfRange(written.get(row - 1), 1, written.get(row - 1).length);
				p = row == 0 ? new int[]{p[0], written.size() >> 8, written.size() & 0xFF} : p;
			} else if (tag == 0xC2 && p.length == 3 && p[1] == 4 && Arrays.asList(0x1F, 0x36, 0x37).contains(hardwareId())) {
				// the potentiostats' NTC temperature (sensor p[2]), as their 0xC8 frames measure it
				List<Integer> t = new ArrayList<>();
				putFloat(t, temperature + 0.5 * (p[2] - 1));
				value = t.stream().mapToInt(Integer::intValue).toArray();
			} else {
				for (int[] w : written) {
					if (w.length >= p.length && Arrays.equals(Arrays.copyOfRange(w, 1, p.length), Arrays.copyOfRange(p, 1, p.length))) {
						value = Arrays.copyOfRange(w, p.length, w.length);
					}
				}
			}
			int[] reply = Arrays.copyOf(p, p.length + value.length);
			System.arraycopy(value, 0, reply, p.length, value.length);
			send(frame(tag, tag == 0x9C ? Arrays.copyOfRange(reply, 1, reply.length) : reply));
		}

		/**
		 * Battery module of the ISX-3 types whose extra id 3 has bit 0x200 (of the EIT systems whose
		 * extra id 0 has bit 1: 0xC6 and 0xC7): 0xC2 sets an option (2
		 * measure on battery, 3 minimum capacity, 0x83 input relay) or writes a register (0x81, 0x82:
		 * address, data), 0xC3 asks for it and is answered on 0xC3 with the option and its value;
		 * option 1 is the status: flags (bit 0 charging, bit 1 internal supply) and capacity in %.
		 */
		private void battery(int tag, int[] p) throws IOException {
			boolean register = p[0] == 0x81 || p[0] == 0x82;
			int key = register && p.length > 1 ? (p[0] << 8) | p[1] : p[0];
			if (tag == 0xC2 || tag == 0xC6) {
				batterySettings.put(key, Arrays.copyOfRange(p, register ? 2 : 1, p.length));
				return;
			}
			int[] value;
			if (p[0] == 1) {
				// not charging, external supply, full
				value = new int[]{0, 100};
			} else if (register) {
				value = batterySettings.getOrDefault(key, new int[p[0] == 0x82 ? 2 : 1]);
			} else {
				value = batterySettings.getOrDefault(key, new int[]{p[0] == 3 ? 20 : 0});
			}
			int[] answer = Arrays.copyOf(p, p.length + value.length);
			System.arraycopy(value, 0, answer, p.length, value.length);
			send(frame(tag, answer));
		}

		/**
		 * CSX temperature frames (tag 0xB5): 0x81, sensor count 2, one float per sensor, once a
		 * second while mode and power are on.
		 */
		private void startCsxTemperatures() {
			if (!csxSwitches[0] || !csxSwitches[1] || csxStream != null) {
				return;
			}
			csxStream = new Thread(() -> {
				try {
					while (csxSwitches[0] && csxSwitches[1] && !socket.isClosed()) {
						List<Integer> t = new ArrayList<>(Arrays.asList(0x81, 2));
						putFloat(t, temperature);
						putFloat(t, temperature + 0.5);
						send(frame(0xB5, t.stream().mapToInt(Integer::intValue).toArray()));
						Thread.sleep(1000);
					}
				} catch (IOException | InterruptedException e) {
					// link closed
				}
				csxStream = null;
			}, "simulator-csx");
			csxStream.setDaemon(true);
			csxStream.start();
		}

		/**
		 * NTC frames of the module (tag 0xC8): 01, mask, one temperature per sensor of the mask,
		 * once a second while the mask is not 0.
		 */
		private void startNtc(int mask) {
			boolean wasOff = ntcMask == 0;
			ntcMask = mask;
			if (!wasOff || mask == 0) {
				return;
			}
			every("simulator-ntc", () -> ntcMask != 0, () -> {
				List<Integer> t = new ArrayList<>(Arrays.asList(1, ntcMask));
				for (int b = 0; b < 8; b++) {
					if ((ntcMask & (1 << b)) != 0) {
						putFloat(t, temperature + 0.5 * b);
					}
				}
				return frame(0xC8, t.stream().mapToInt(Integer::intValue).toArray());
			}, () -> 1000);
		}

		/** On a thread of its own: sends the frame every period [ms] while on holds and the link is open. */
		private void every(String name, BooleanSupplier on, Supplier<int[]> frame, LongSupplier period) {
			daemon(name, () -> {
				try {
					while (on.getAsBoolean() && !socket.isClosed()) {
						send(frame.get());
						Thread.sleep(period.getAsLong());
					}
				} catch (IOException | InterruptedException e) {
					// link closed
				}
			});
		}

		/**
		 * The PcM1909's regulators (0xB6: power driver, function, value; a float for P, I, D, the
		 * set point and the critical values, else a byte). Function 10 on streams, every 100 ms,
		 * the driver's output and what its source measures (0xB6 7F, driver - 1, output in %, the
		 * temperature): while enabled (function 6) the P part of the set point's difference, 0 to
		 * 100 %, else 0.
		 */
		private void regulator(int[] p) {
			int driver = p[0];
			boolean wasOff = regulation.getOrDefault(driver << 8 | 10, 0f) == 0;
			regulation.put(driver << 8 | p[1], p.length == 6 ? readFloat(p, 2) : (float) p[2]);
			if (p[1] != 10 || !wasOff || p[2] == 0) {
				return;
			}
			every("simulator-regulator", () -> regulation.get(driver << 8 | 10) != 0, () -> {
				double error = regulation.getOrDefault(driver << 8 | 4, 0f) - temperature;
				List<Integer> v = new ArrayList<>(Arrays.asList(0x7F, driver - 1));
				putFloat(v, regulation.getOrDefault(driver << 8 | 6, 0f) == 0 ? 0 : Math.max(0, Math.min(100, regulation.getOrDefault(driver << 8 | 1, 0f) * error)));
				putFloat(v, temperature);
				return frame(0xB6, v.stream().mapToInt(Integer::intValue).toArray());
			}, () -> 100);
		}

		/**
		 * The PcM1909's HX711 (0xDF 10, on or off): ten readings a second of its bridge, --bridge-mv at
		 * gain 128 and 5 V (2^23 counts per 19.53 mV), as 0xDF 10 and 24 bits, signed.
		 */
		private void hx711(boolean on) {
			boolean wasOff = !hx711;
			hx711 = on;
			if (!on || !wasOff) {
				return;
			}
			every("simulator-hx711", () -> hx711, () -> {
				long counts = Math.max(-0x800000, Math.min(0x7FFFFF, Math.round(bridgeMv / 1000 / (0.5 * 5 / 128) * 0x800000)));
				return frame(0xDF, 0x10, (int) (counts >> 16) & 0xFF, (int) (counts >> 8) & 0xFF, (int) counts & 0xFF);
			}, () -> 100);
		}

		/**
		 * Iso I/O ports 1 and 2 (tag 0xCA: type, port, parameter, value) with the test adapter
		 * plugged in: outputs 0 and 1 of a port are wired back to its own inputs, outputs 2 and 3
		 * to the inputs of the other port. Types 0x00 status A, 0x01 bank, 0x02 status B (outputs)
		 * set, 0x80..0x82 read: type, port, parameter, value (the bank also at index 4).
		 */
		private void isoIo(int[] p) throws IOException {
			// ports 1 and 2, and bank 3 of the Iso I/O configuration (two IOs)
			if (p.length < 3 || p[1] < 1 || p[1] > 3) {
				return;
			}
			int type = p[0] & 0x7F;
			if (p[0] < 0x80) {
				if (type <= 2 && p.length > 3) {
					isoIo[p[1]][type] = p[3];
				}
				return;
			}
			if (type > 2) {
				return;
			}
			int value = isoIo[p[1]][type];
			if (type == 2) {
				int own = isoIo[p[1]][2] & 0x0F;
				int other = isoIo[3 - p[1]][2] & 0x0F;
				value = own | (((own & 0x3) | (other & 0xC)) << 4);
			}
			send(frame(0xCA, type == 1 ? new int[]{p[0], p[1], p[2], value, value} : new int[]{p[0], p[1], p[2], value}));
		}

		/**
		 * Sensor frames (tag 0xB2): sensor number, operation, value. Operations below 0x80 set a
		 * value (beta, reference, Tn), 0x80 + n reads it back, 0x84 reads the temperature.
		 */
		private void sensor(int[] p) throws IOException {
			if (p.length == 6 && p[1] < 0x80) {
				sensorValues.put((p[0] << 8) | p[1], readFloat(p, 2));
			} else if (p.length == 5 && p[1] == 0x05) {
				refresh(p[0], p[2] == 1 ? Math.max(1, (p[3] << 8) | p[4]) : 0);
			} else if (p.length == 2 && p[1] >= 0x80) {
				Float v = p[1] == 0x84 ? Float.valueOf((float) temperature) : sensorValues.get((p[0] << 8) | (p[1] & 0x7F));
				if (v != null) {
					List<Integer> r = new ArrayList<>(Arrays.asList(p[0], p[1]));
					putFloat(r, v);
					send(frame(0xB2, r.stream().mapToInt(Integer::intValue).toArray()));
				}
			}
		}

		/**
		 * Auto refresh of a sensor (0xB2 sensor 05 flag interval): its temperature (0xB2 sensor 04
		 * value) every interval [100 ms] while it is on.
		 */
		private void refresh(int sensor, int interval) {
			Integer was = refreshes.put(sensor, interval);
			if (interval == 0 || was != null && was != 0) {
				return;
			}
			every("simulator-refresh", () -> refreshes.getOrDefault(sensor, 0) > 0, () -> {
				List<Integer> r = new ArrayList<>(Arrays.asList(sensor, 4));
				putFloat(r, temperature);
				return frame(0xB2, r.stream().mapToInt(Integer::intValue).toArray());
			}, () -> 100L * refreshes.getOrDefault(sensor, 1));
		}

		/**
		 * The sensor port's I2C bus (0xB4: operation 02 write or 82 read, address, data). The SHT21
		 * (address 0x80, behind the multiplexer 0xE0) measures the relative humidity (command F5)
		 * or the temperature (F3) of the simulator; a read of 3 bytes returns the raw value with its
		 * status bits and the sensor's CRC-8 (polynomial 0x31).
		 */
		private void sht21(int[] p) throws IOException {
			if (p.length == 3 && p[0] == 2 && p[1] == 0x80 && (p[2] == 0xF5 || p[2] == 0xF3)) {
				double raw = p[2] == 0xF5 ? (humidity + 6) * 65536 / 125 : (temperature + 46.85) * 65536 / 175.72;
				sht21Value = ((int) Math.round(raw) & 0xFFFC) | (p[2] == 0xF5 ? 2 : 0);
			} else if (p.length == 3 && p[0] == 0x82 && p[1] == 0x80 && sht21Value >= 0) {
				int crc = 0;
				for (int b : new int[]{sht21Value >> 8, sht21Value & 0xFF}) {
					crc ^= b;
					for (int bit = 0; bit < 8; bit++) {
						crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x31) & 0xFF : (crc << 1) & 0xFF;
					}
				}
				send(frame(0xB4, 0x82, 0x80, sht21Value >> 8, sht21Value & 0xFF, crc));
			}
		}

		/**
		 * The PIA's recording, measured now: its channels (0xB9 01), its sweep list (0xB9 02: row
		 * count, then index and frequency of each row), the start time and one value frame per
		 * channel and frequency (0xB8: option 00, channel, frequency index, re, im). The sweep list
		 * is the one the program set, before any 100 Hz to 100 kHz in 5 points; the channel 1
		 * when the program set none.
		 */
		private void piaRecording() throws IOException {
			double[] f = frequencies().length > 0 ? frequencies() : spacing(100, 100000, 5, 1);
			List<int[]> chs = channels.isEmpty() ? Arrays.asList(new int[]{1}) : channels;
			List<Integer> c = new ArrayList<>(Arrays.asList(1));
			chs.forEach(ch -> c.add(ch[0]));
			send(frame(0xB9, c.stream().mapToInt(Integer::intValue).toArray()));
			send(frame(0xB9, 2, 0, 0, f.length >> 8, f.length & 0xFF));
			for (int i = 0; i < f.length; i++) {
				List<Integer> row = new ArrayList<>(Arrays.asList(2));
				putInt(row, i, 2);
				putFloat(row, f[i]);
				send(frame(0xB9, row.stream().mapToInt(Integer::intValue).toArray()));
			}
			List<Integer> start = new ArrayList<>(Arrays.asList(0, 0, 0, 0));
			putInt(start, System.currentTimeMillis(), 8);
			send(frame(0xB8, start.stream().mapToInt(Integer::intValue).toArray()));
			for (int[] ch : chs) {
				for (int i = 0; i < f.length; i++) {
					double[] z = model(ch[0]).impedance((float) f[i]);
					List<Integer> v = new ArrayList<>(Arrays.asList(0, ch[0]));
					putInt(v, i, 2);
					putFloat(v, z[0]);
					putFloat(v, z[1]);
					send(frame(0xB8, v.stream().mapToInt(Integer::intValue).toArray()));
				}
			}
		}

		/**
		 * Frames with tag 0xB6: the sweep list, amplitude, channels and timing.
		 */
		private void setup(int sub, int[] p) {
			event(0x03);
			if (sub == 0x01) {
				// enableOutput / status command: a new setup follows
				blocks.clear();
				timeData = null;
			} else if (sub == 0x02 && p.length >= 13) {
				blocks.add(new double[]{readFloat(p, 1)});
				amplitude = readFloat(p, 9);
			} else if (sub == 0x03 && layout == DeviceProfile.Layout.CHANNEL5 && p.length >= 6) {
				// AbstractEisfeDevice: a channel row
				portCombinations(Arrays.copyOfRange(p, 1, p.length));
			} else if ((sub == 0x84 || sub == 0x82 && layout == DeviceProfile.Layout.CHANNEL) && p.length >= 17) {
				// AbstractEisfeDevice time data, the plate readers' sweep (time data in measure mode 1):
				// sample rate, amplitude, sample count, signal frequency
				timeData = new double[]{readFloat(p, 1), readFloat(p, 5), readFloat(p, 9), readFloat(p, 13)};
				amplitude = timeData[1];
				if (sub == 0x82) {
					blocks.add(new double[]{timeData[3]});
				}
			} else if ((sub == 0x03 || sub == 0x04) && p.length >= 22) {
				double fMin = readFloat(p, 1);
				double fMax = readFloat(p, 5);
				int count = Math.round(readFloat(p, 9));
				int scale = p[13];
				amplitude = readFloat(p, 18);
				if (p.length >= 27 && p[22] == 1) {
					pointDelayUs = readInt(p, 23);
				}
				blocks.add(spacing(fMin, fMax, count, scale));
			} else if (sub == 0x82 && p.length >= 17) {
				// a time-data row (Isx3FrontEnd): its DDS frequency
				blocks.add(new double[]{readFloat(p, 13)});
				amplitude = readFloat(p, 5);
			} else if (sub == 0x05 && p.length >= 6) {
				amplitude = readFloat(p, p.length - 4);
			} else if (sub == 0x06 && p.length >= 2) {
				setChannel(new int[]{p[1]});
			} else if (sub == 0x07 && p.length >= 5) {
				syncTimeUs = (readInt(p, 1) & 0xFFFFFFFFL) * 1000;
			} else if (sub == 0x33 && p.length == 5) {
				offset = readFloat(p, 1);
			} else if (sub == 0x20 && p.length == 2) {
				// save to device: the current setup goes into memory slot p[1]
				synchronized (memorySlots) {
					memorySlots.put(p[1], new Object[]{new ArrayList<>(blocks), amplitude, new ArrayList<>(channels)});
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void loadSlot(int slot) {
			Object[] saved;
			synchronized (memorySlots) {
				saved = memorySlots.get(slot);
			}
			if (saved != null) {
				blocks.clear();
				blocks.addAll((List<double[]>) saved[0]);
				amplitude = (Double) saved[1];
				channels.clear();
				channels.addAll((List<int[]>) saved[2]);
			}
		}

		/**
		 * Channel row of the EISfe types: range, the counts of C, R, WS and W ports, then their
		 * channels. Each combination is measured as one channel {range, c, r, ws, w} (a port kind
		 * without channels is 0; one already in the list stays once); all zero clear the list.
		 */
		private void portCombinations(int[] g) {
			if (Arrays.stream(g).allMatch(v -> v == 0)) {
				channels.clear();
				return;
			}
			int[] start = {5, 5 + g[1] + g[2] + g[3], 5 + g[1], 5 + g[1] + g[2]};
			for (int c = 0; c < g[1]; c++) {
				for (int w = 0; w < Math.max(g[4], 1); w++) {
					for (int r = 0; r < Math.max(g[2], 1); r++) {
						for (int ws = 0; ws < Math.max(g[3], 1); ws++) {
							int[] key = {g[0], g[start[0] + c], g[2] > 0 ? g[start[2] + r] : 0, g[3] > 0 ? g[start[3] + ws] : 0,
									g[4] > 0 ? g[start[1] + w] : 0};
							if (channels.stream().noneMatch(k -> Arrays.equals(k, key))) {
								channels.add(key);
							}
						}
					}
				}
			}
		}

		private void setChannel(int[] key) {
			if (Arrays.stream(key).allMatch(v -> v == 0)) {
				channels.clear();
			} else {
				channels.add(key);
			}
		}

		/**
		 * Frequencies of one block: linear for scale 0, logarithmic otherwise, both ends included.
		 */
		private double[] spacing(double fMin, double fMax, int count, int scale) {
			double[] f = new double[Math.max(count, 1)];
			for (int i = 0; i < f.length; i++) {
				double x = f.length == 1 ? 0 : i / (double) (f.length - 1);
				f[i] = scale == 0 ? fMin + x * (fMax - fMin) : fMin * Math.pow(fMax / fMin, x);
			}
			return f;
		}

		private double[] frequencies() {
			return blocks.stream().flatMapToDouble(Arrays::stream).toArray();
		}

		private int extraId(int index) {
			String[] parts = id.split("-");
			return parts.length > 5 + index ? Integer.parseInt(parts[5 + index], 16) : 0;
		}

		private int hardwareId() {
			return Integer.parseInt(id.split("-")[1], 16);
		}

		/**
		 * Hardware info in layout 4: 0x40, project, hardware version, then the FPGA version and build.
		 */
		private int[] hardwareInfo() {
			int project = hardwareId();
			return new int[]{0x40, project >> 8, project & 0xFF, 0, 1, firmwareMajor >> 8, firmwareMajor & 0xFF,
					firmwareBuild >> 8, firmwareBuild & 0xFF};
		}

		private int[] status() {
			int count = frequencies().length;
			int t = (int) Math.round(temperature * 100);
			return new int[]{measurement.running ? 1 : 0, mode, Math.max(channels.size(), 1), count >> 8, count & 0xFF, (t >> 8) & 0xFF, t & 0xFF,
					reference, voltageRange};
		}

		private void start(int bursts) {
			stop();
			event(0x01);
			measurement.start(() -> {
				if (timeData != null && layout != DeviceProfile.Layout.CHANNEL) {
					timeData(bursts);
				} else {
					stream(bursts);
				}
			}, "simulator-measurement");
		}

		private void stop() {
			if (measurement.stop()) {
				event(0x02);
			}
		}

		/**
		 * Streams one value per frequency and channel, sweep after sweep, until the burst count is
		 * reached (0: until stop). The ISX-3 types (set index frames) measure the whole sweep of one
		 * channel before the next.
		 */
		private void stream(int bursts) {
			double[] f = frequencies();
			List<int[]> chs = new ArrayList<>(channels);
			if (chs.isEmpty()) {
				chs.add(layout == DeviceProfile.Layout.CHANNEL5 ? new int[]{1, 0, 0, 0, 0} : new int[]{isxChannel});
			}
			List<List<int[]>> groups = new ArrayList<>();
			if (layout == DeviceProfile.Layout.SET_INDEX) {
				chs.forEach(ch -> groups.add(Arrays.asList(ch)));
			} else {
				groups.add(chs);
			}
			long t0 = System.nanoTime();
			try {
				for (int sweep = 0; measurement.running && (bursts == 0 || sweep < bursts) && layout != DeviceProfile.Layout.NONE; sweep++) {
					for (int i = 0; i < f.length * groups.size() && measurement.running; i++) {
						// a point time for each channel's value
						Thread.sleep((long) ((pointMillis + pointDelayUs / 1000.0) * groups.get(i / f.length).size()));
						if (frontEnd != null) {
							frontEnd.point(i % f.length, f.length, mode);
						}
						for (int[] ch : groups.get(i / f.length)) {
							send(frame(0xB8, value(ch, i % f.length, f[i % f.length], (System.nanoTime() - t0) / 1000)));
						}
					}
					if (syncTimeUs > 0) {
						Thread.sleep(syncTimeUs / 1000);
					}
				}
			} catch (IOException | InterruptedException e) {
				// link closed or stopped
			}
			measurement.running = false;
		}

		/**
		 * The plate readers' ADC test: at the sample rate a 0xDF 03 frame with one float per
		 * channel of the mask (bit 0 channel 1): the current the amplitude drives through the
		 * channel's model at the first frequency of the sweep list (DC before any).
		 */
		private void adcSamples(double rate, int mask) {
			double f = frequencies().length > 0 ? frequencies()[0] : 0;
			long t0 = System.nanoTime();
			try {
				for (long n = 0; measurement.running; n++) {
					DeviceRun.sleepUntil(t0, n / rate, 1);
					List<Integer> o = new ArrayList<>(Arrays.asList(3));
					for (int c = 0; c < 24; c++) {
						if ((mask & (1 << c)) != 0) {
							double[] z = model(c + 1).impedance(f);
							putFloat(o, amplitude / Math.hypot(z[0], z[1]) * Math.cos(2 * Math.PI * f * n / rate - Math.atan2(z[1], z[0])));
						}
					}
					send(frame(0xDF, o.stream().mapToInt(Integer::intValue).toArray()));
				}
			} catch (IOException | InterruptedException e) {
				// link closed or stopped
			}
		}

		/**
		 * EISfe time data: each sample of a burst (paced by the sample rate and --time-scale) as a
		 * 0x3F frame (01, 01, then voltage and current, signed 16 bits of 1/32768 V), of the plate
		 * readers as a 0xDF frame (03, voltage and current as floats): the voltage is the sine of
		 * the amplitude at the signal frequency, the current the one it drives through the model of
		 * the first channel, read inverted over 824.56 Ohm.
		 */
		private void timeData(int bursts) {
			int[] ch = channels.isEmpty() ? new int[]{1, 0, 0, 0, 0} : channels.get(0);
			double w = 2 * Math.PI * timeData[3];
			double[] z = model(ch[0]).impedance(timeData[3]);
			double abs = Math.hypot(z[0], z[1]), phase = Math.atan2(z[1], z[0]);
			boolean plate = layout == DeviceProfile.Layout.CHANNEL;
			long t0 = System.nanoTime();
			try {
				for (int burst = 0; measurement.running && (bursts == 0 || burst < bursts); burst++) {
					for (int n = 0; n < timeData[2] && measurement.running; n++) {
						double t = (burst * timeData[2] + n) / timeData[0];
						DeviceRun.sleepUntil(t0, t, timeScale);
						double v = timeData[1] * Math.sin(w * t), i = -824.5614035087 * timeData[1] / abs * Math.sin(w * t - phase);
						List<Integer> o = new ArrayList<>(plate ? Arrays.asList(3) : Arrays.asList(1, 1));
						if (plate) {
							putFloat(o, v);
							putFloat(o, i);
						} else {
							putInt(o, Math.round(32768 * v) & 0xFFFF, 2);
							putInt(o, Math.round(32768 * i) & 0xFFFF, 2);
						}
						send(frame(plate ? 0xDF : 0x3F, o.stream().mapToInt(Integer::intValue).toArray()));
					}
				}
			} catch (IOException | InterruptedException e) {
				// link closed or stopped
			}
			measurement.running = false;
		}

		/**
		 * One data frame in the layout of the presented device type.
		 */
		private int[] value(int[] ch, int index, double frequency, long micros) {
			double[] z = (layout == DeviceProfile.Layout.SET_INDEX ? STANDARDS.getOrDefault(ch[0], model(ch[0])) : model(ch[0])).impedance(frequency);
			List<Integer> o = new ArrayList<>();
			if (layout == DeviceProfile.Layout.CHANNEL) {
				o.add(ch[0]);
			} else if (layout == DeviceProfile.Layout.CHANNEL5) {
				for (int c : ch) {
					o.add(c);
				}
			}
			putInt(o, index, 2);
			if (layout == DeviceProfile.Layout.SET_INDEX) {
				if (timestampMode == 1) {
					putInt(o, micros / 1000, 4);
				} else if (timestampMode == 2) {
					putInt(o, micros, 5);
				}
				if (rangeIndex) {
					o.add(range(Math.hypot(z[0], z[1])));
				}
			}
			// mode 3 (real values): the front end's DC reading in place of the impedance; mode 2
			// (dual): the voltage across it, the set amplitude
			boolean dual = layout == DeviceProfile.Layout.SET_INDEX && mode == 2;
			putFloat(o, frontEnd != null && mode == 3 ? frontEnd.reading() : dual ? amplitude : z[0]);
			putFloat(o, frontEnd != null && mode == 3 ? frontEnd.reading() : dual ? 0 : z[1]);
			if (dual) {
				// second value: the current the amplitude drives through the impedance
				double m = z[0] * z[0] + z[1] * z[1];
				putFloat(o, amplitude * z[0] / m);
				putFloat(o, -amplitude * z[1] / m);
			} else if (layout == DeviceProfile.Layout.CHANNEL5 && mode == 3) {
				// second value: the voltage across it
				putFloat(o, amplitude);
				putFloat(o, 0);
			}
			return o.stream().mapToInt(Integer::intValue).toArray();
		}

		/**
		 * The reference range of the setup (1: 100 Ohm ... 6: 100 MOhm), or the one nearest the
		 * magnitude when the setup chose auto (0).
		 */
		private int range(double magnitude) {
			if (reference >= 1 && reference <= 6) {
				return reference;
			}
			int best = 1;
			for (int r = 1; r <= 6; r++) {
				double ref = r == 1 ? 100 : Math.pow(10, r + 2);
				double bestRef = best == 1 ? 100 : Math.pow(10, best + 2);
				if (Math.abs(Math.log(magnitude / ref)) < Math.abs(Math.log(magnitude / bestRef))) {
					best = r;
				}
			}
			return best;
		}
	}
}
