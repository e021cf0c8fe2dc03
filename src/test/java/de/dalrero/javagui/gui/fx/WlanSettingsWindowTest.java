package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.menuItem;
import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Extra ▸ WLAN configuration opens the JavaFX WLAN window, which reads the module's settings from
 * the device; "Send settings" writes the changed ones, and the simulator's module holds them.
 */
class WlanSettingsWindowTest {

	@Test
	void sendsTheChangedSettingsToTheModule() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			SwingUtilities.invokeLater(menuItem(program.window.getJMenuBar(), "WLAN configuration")::doClick);
			// Polls until the settings stage exists and is showing, then returns its scene.
			Scene scene = waitFor(() -> MessageDialog.settingsStage != null && MessageDialog.settingsStage.stage.isShowing()
					? MessageDialog.settingsStage.getScene() : null);
			// the window shows the SSID it read from the module
			TextField ssid = (TextField) scene.lookup("#tfSSID");
			// The fields are edited only after the values read from the module have arrived.
			waitFor(() -> "simulator".equals(ssid.getText()));

			FxTestUtil.onFx(() -> {
				ssid.setText("lab-net");
				((TextField) scene.lookup("#tfSocketPort")).setText("5001");
				scene.lookup("#bSendSettings").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, true, false, false, null));
			});
			// the port is sent after the SSID
			waitFor(() -> {
				byte[] port = query(sim, 7);
				// The port comes back as two bytes, high byte first: 0x13, 0x89 gives 19 * 256 +
				// 137 = 5001.
				return ((port[0] & 0xFF) << 8 | (port[1] & 0xFF)) == 5001;
			});
			assertEquals("lab-net", new String(query(sim, 4), "US-ASCII"));
			FxTestUtil.onFx(() -> MessageDialog.settingsStage.stage.close());
		}
	}

	/** Value of a WLAN module setting as the simulator answers a second connection (query BC sub). */
	private static byte[] query(InstrumentSimulator sim, int sub) throws Exception {
		// This is a separate connection to the simulator, next to the program's own.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), sim.getPort())) {
			// A missing answer fails with a SocketTimeoutException after 5 s instead of hanging
			// the test.
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			// Frame layout: tag, payload length (1), payload (the sub), tag again. Answers are
			// read in the same layout.
			out.write(new byte[] {(byte) 0xBC, 1, (byte) sub, (byte) 0xBC});
			out.flush();
			// Frames with another tag or sub are skipped until the matching answer comes.
			while (true) {
				int tag = in.readUnsignedByte();
				byte[] payload = new byte[in.readUnsignedByte()];
				in.readFully(payload);
				// Drops the closing byte of the frame.
				in.readUnsignedByte();
				if (tag == 0xBC && payload[0] == sub) {
					// The first payload byte is the sub; the value follows it.
					return java.util.Arrays.copyOfRange(payload, 1, payload.length);
				}
			}
		}
	}
}
