/*
 * Starts the main controller with no device, with a USB choice whose native library is missing, or
 * against an instrument simulator over Ethernet, and checks which device panel the main window
 * shows, then the File and Extra menu actions that reconnect, serve the temperature and configure
 * IO lines. Most tests get a running program from ProgramDriver, given the simulator's port or -1,
 * and close it through try-with-resources. Two tests build their own MainController, run start on
 * the event dispatch thread, answer its dialogs from the test thread and dispose every window in
 * finally.
 */
package de.dalrero.javagui.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.MainWindow;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.gui.MeasurementPanel4;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.utility.MathDspUtils.DeviceType;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainControllerStartTest {

	/**
	 * Clicks File ▸ Disconnect/Reconnect: the item is looked up on the EDT, but the click is only
	 * queued with invokeLater, so the test thread stays free to answer any dialog the click brings
	 * up; callers then wait for the controller's next main window themselves.
	 */
	private static void reconnect(MainWindow window) throws Exception {
		JMenuItem item = ProgramDriver.onEdt(() -> ProgramDriver.menuItem(window.getJMenuBar(), "Disconnect/Reconnect"));
		SwingUtilities.invokeLater(item::doClick);
	}

	@Test
	void withoutDeviceShowsTheDataTree() throws Exception {
		// A port of -1 starts the program without a connection, so the controller holds none and
		// the window falls back to MeasurementPanel4, which still carries the data tree.
		try (ProgramDriver program = new ProgramDriver(-1)) {
			assertNull(program.controller.getConnection());
			assertEquals(MeasurementPanel4.class, program.window.getDeviceView().getClass());
			assertNotNull(ProgramDriver.find(program.window, c -> c instanceof DataTree));
		}
	}

	@Test
	void usbWithoutItsNativeLibraryStartsWithoutDevice() throws Exception {
		MainController controller = new MainController(Manufacturer.NULL);
		// start opens the connection-type dialog, so it runs on the EDT without being waited on
		// while this thread finds that dialog and fills it in.
		SwingUtilities.invokeLater(controller::start);
		try {
			Dialog choice = ProgramDriver.waitFor(() -> ProgramDriver.dialog("connection type"));
			JComboBox<?> types = (JComboBox<?>) ProgramDriver.waitFor(() -> ProgramDriver.find(choice, c -> c instanceof JComboBox));
			SwingUtilities.invokeAndWait(() -> types.setSelectedItem("USB"));
			ProgramDriver.press(choice, "OK");
			// "No product is available."
			ProgramDriver.press(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Error")), "OK");
			// After the error is dismissed the controller still builds a main window, with the
			// device-less MeasurementPanel4.
			assertEquals(MeasurementPanel4.class, ProgramDriver.waitFor(controller::getMainWindow).getDeviceView().getClass());
		} finally {
			// This test owns the controller, so it disposes every open window itself on the EDT.
			ProgramDriver.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			});
		}
	}

	@Test
	void ethernetSearchFindsTheSimulator() throws Exception {
		int searchPort;
		// Binding a UDP socket to port 0 gets a free port from the system; the socket is closed at
		// once so the simulator can take that port for its device search.
		try (DatagramSocket free = new DatagramSocket(0)) {
			searchPort = free.getLocalPort();
		}
		MainController controller = new MainController(Manufacturer.NULL);
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "" + searchPort)) {
			// the search goes where the settings say; the address field starts empty
			AppSettings settings = new AppSettings(MainController.getDataPath());
			settings.loadSettings();
			settings.setProperty("broadcastAddress", "127.0.0.1:" + searchPort);
			settings.setProperty("ipaddress", "");
			settings.setProperty("port", "" + sim.getPort());
			// The settings are saved before start is called, so the dialogs the controller opens
			// use this broadcast address and port.
			settings.saveSettings();
			SwingUtilities.invokeLater(controller::start);
			// The connection-type dialog is accepted with its default choice, which leads to the
			// IP address dialog.
			ProgramDriver.press(ProgramDriver.waitFor(() -> ProgramDriver.dialog("connection type")), "OK");
			Dialog ip = ProgramDriver.waitFor(() -> ProgramDriver.dialog("IP address and port"));
			ProgramDriver.press(ip, "Search for devices");
			JComboBox<?> found = (JComboBox<?>) ProgramDriver.waitFor(() -> ProgramDriver.find(ip, c -> c instanceof JComboBox));
			// The combo box can be there before any search answer has arrived, so the test waits
			// for a first entry before selecting it.
			ProgramDriver.waitFor(() -> found.getItemCount() > 0);
			SwingUtilities.invokeAndWait(() -> found.setSelectedIndex(0));
			ProgramDriver.press(ip, "OK");
			assertEquals(MeasurementPanel.class, ProgramDriver.waitFor(controller::getMainWindow).getDeviceView().getClass());
		} finally {
			ProgramDriver.onEdt(() -> {
				// The controller is disconnected before the windows go, since this test created it
				// and no ProgramDriver closes it.
				controller.disconnect();
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			});
		}
	}

	@Test
	void ethernetToTheSimulatorShowsItsPanel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertNotNull(program.controller.getConnection());
			assertEquals(DeviceType.ISX3, MainController.getDeviceType());
			assertEquals(MeasurementPanel.class, program.window.getDeviceView().getClass());

			// File ▸ Disconnect/Reconnect: the window without the device, then connected again
			reconnect(program.window);
			// The window is compared by identity: the reconnect replaces the main window rather
			// than changing its panel.
			ProgramDriver.waitFor(() -> program.controller.getMainWindow() != program.window);
			MainWindow disconnected = program.controller.getMainWindow();
			assertEquals(MeasurementPanel4.class, disconnected.getDeviceView().getClass());
			reconnect(disconnected);
			// Accepts the connection prompt of the second reconnect, which connects to the same
			// simulator and restores MeasurementPanel.
			ProgramDriver.answerConnection(true);
			ProgramDriver.waitFor(() -> program.controller.getMainWindow() != disconnected);
			assertEquals(MeasurementPanel.class, program.controller.getMainWindow().getDeviceView().getClass());
		}
	}

	/** A first-generation ISX-3 (an Isx3Device, not an Isx3Device2) gets the ISX3 panel as well. */
	@Test
	void firstIsx3ShowsItsPanel() throws Exception {
		// An explicit id and layout stand in place of --device here; the test only checks that the
		// resulting device gets MeasurementPanel.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-0001-0123-0A01-02-0059-0059-0059-0200", "--layout", "SET_INDEX",
				"--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			assertEquals(MeasurementPanel.class, program.window.getDeviceView().getClass());
		}
	}

	/**
	 * File ▸ Open Server: a client on port 2811 asks for the temperature and gets the device's. The
	 * server listens on the loopback address only, so this machine's other addresses are refused.
	 */
	@Test
	void serverAnswersTheTemperature() throws Exception {
		// The simulator's temperature is set to 31.5, so the server's reply "Temperature 31.5" can
		// only come from the device.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0", "--temperature", "31.5");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			ProgramDriver.onEdt(() -> {
				ProgramDriver.menuItem(program.window.getJMenuBar(), "Open Server").doClick();
				return null;
			});
			try (Socket client = ProgramDriver.client(2811)) {
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				out.println("getTemperature");
				assertEquals("Temperature 31.5", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
				// Every non-loopback IPv4 address of every interface must refuse port 2811; on a
				// machine with only loopback addresses this loop checks nothing.
				for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for (InetAddress address : Collections.list(n.getInetAddresses())) {
						if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
							assertThrows(IOException.class, () -> new Socket(address, 2811).close());
						}
					}
				}
			}
		}
	}

	/**
	 * Extra ▸ IO Config after File ▸ Disconnect/Reconnect: the IO lines set and read ("set IO",
	 * "get IO") are those of the new connection's device.
	 */
	@Test
	void ioConfigTalksToTheDeviceOfANewConnection() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "isx3", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// The first IO Config dialog belongs to the original connection; it is closed with a
			// WINDOW_CLOSING event, as a user closing it would, before the two reconnects build a
			// new connection.
			Dialog first = ioConfig(program.window);
			ProgramDriver.onEdt(() -> {
				first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			reconnect(program.window);
			ProgramDriver.waitFor(() -> program.controller.getMainWindow() != program.window);
			MainWindow disconnected = program.controller.getMainWindow();
			reconnect(disconnected);
			ProgramDriver.answerConnection(true);
			ProgramDriver.waitFor(() -> program.controller.getMainWindow() != disconnected);
			Dialog dialog = ioConfig(program.controller.getMainWindow());
			select(dialog, true);
			ProgramDriver.press(dialog, "set IO");
			select(dialog, false);
			ProgramDriver.press(dialog, "get IO");
			ProgramDriver.waitFor(() -> box(dialog, "IO3").isSelected() && box(dialog, "O3").isSelected());
		}
	}

	/**
	 * Opens Extra ▸ IO Config and returns its dialog once it is shown.
	 */
	private static Dialog ioConfig(MainWindow window) throws Exception {
		JMenuItem item = ProgramDriver.onEdt(() -> ProgramDriver.menuItem(window.getJMenuBar(), "IO Config"));
		SwingUtilities.invokeLater(item::doClick); // the dialog is modal
		return ProgramDriver.waitFor(() -> ProgramDriver.dialog("IO Config"));
	}

	/** Sets the direction and state boxes of line 3. */
	private static void select(Dialog dialog, boolean selected) throws Exception {
		ProgramDriver.onEdt(() -> {
			box(dialog, "IO3").setSelected(selected);
			box(dialog, "O3").setSelected(selected);
			return null;
		});
	}

	private static JCheckBox box(Dialog dialog, String text) {
		// The label is matched with equals, so "O3" does not find the "IO3" box.
		return (JCheckBox) ProgramDriver.find(dialog, c -> c instanceof JCheckBox && text.equals(((JCheckBox) c).getText()));
	}
}
