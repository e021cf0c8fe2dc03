package de.dalrero.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class InstrumentSimulatorTest {

	private static int[] readFrame(DataInputStream in) throws IOException {
		int tag = in.readUnsignedByte();
		int[] payload = new int[in.readUnsignedByte()];
		for (int i = 0; i < payload.length; i++) {
			payload[i] = in.readUnsignedByte();
		}
		assertEquals(tag, in.readUnsignedByte(), "end tag");
		int[] f = new int[payload.length + 1];
		f[0] = tag;
		System.arraycopy(payload, 0, f, 1, payload.length);
		return f;
	}

	private static float floatAt(int[] f, int at) {
		return Float.intBitsToFloat((f[at] << 24) | (f[at + 1] << 16) | (f[at + 2] << 8) | f[at + 3]);
	}

	@Test
	void streamsTheModelOfTheSweepItWasSent() throws IOException {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0",
				"--model", "R100+(R1k|C100n)");
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), sim.getPort())) {
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();

			int[] id = readFrame(in);
			assertEquals(0xD1, id[0]);
			assertEquals(0x0B, (id[2] << 8) | id[3], "hardware id of ISX-3v2");
			assertEquals(0xD0, readFrame(in)[0], "firmware frame");

			// clear the setup, one logarithmic block 100 Hz..100 kHz with 4 points at 0.1 V, one sweep
			int fMin = Float.floatToIntBits(100f), fMax = Float.floatToIntBits(100000f), n = Float.floatToIntBits(4f);
			int amp = Float.floatToIntBits(0.1f), prec = Float.floatToIntBits(1f);
			int[] sweep = {0xB6, 22, 0x03, fMin >>> 24, (fMin >> 16) & 0xFF, (fMin >> 8) & 0xFF, fMin & 0xFF,
					fMax >>> 24, (fMax >> 16) & 0xFF, (fMax >> 8) & 0xFF, fMax & 0xFF,
					n >>> 24, (n >> 16) & 0xFF, (n >> 8) & 0xFF, n & 0xFF, 1,
					prec >>> 24, (prec >> 16) & 0xFF, (prec >> 8) & 0xFF, prec & 0xFF,
					amp >>> 24, (amp >> 16) & 0xFF, (amp >> 8) & 0xFF, amp & 0xFF, 0xB6};
			int[][] commands = {{0xB6, 1, 1, 0xB6}, sweep, {0xB8, 3, 1, 0, 1, 0xB8}};
			for (int[] c : commands) {
				for (int b : c) {
					out.write(b);
				}
			}
			out.flush();

			int acks = 0;
			for (int i = 0; i < 4; ) {
				int[] f = readFrame(in);
				if (f[0] == 0x18) {
					acks++;
					continue;
				}
				assertEquals(0xB8, f[0]);
				assertEquals(i, (f[1] << 8) | f[2], "set index");
				double freq = 100 * Math.pow(10, i);
				double wrc = 2 * Math.PI * freq * 1000 * 100e-9;
				double re = 100 + 1000 / (1 + wrc * wrc);
				double im = -1000 * wrc / (1 + wrc * wrc);
				double re2 = floatAt(f, 3), im2 = floatAt(f, 7);
				assertEquals(Math.hypot(re, im), Math.hypot(re2, im2), 1e-3 * Math.hypot(re, im), "|Z| at " + freq);
				assertEquals(Math.toDegrees(Math.atan2(im, re)), Math.toDegrees(Math.atan2(im2, re2)), 1e-3, "phase at " + freq);
				i++;
			}
			assertEquals(3, acks, "every command acknowledged");
		}
	}
}
