package de.dalrero.mathdsp.hardware.tester;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.HexTextField;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.TextLinesPanel;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OrganoPlate hardware tester, started as its own program, finds the one channel of the
 * simulator's test adapter that holds 10 kOhm in its frequency channel test, and its command
 * console sends what is typed into it.
 */
class HardwareTesterTest {

	/** The tester saves on the desktop of the user's home: here a temporary one. */
	@TempDir
	static Path home;

	@BeforeAll
	static void temporaryHome() {
		// This is set before any tester is started, so the files it saves land under the temporary
		// home.
		System.setProperty("user.home", home.toString());
	}

	@Test
	void frequencyChannelTestFindsThePlausibleChannel() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--board", "3", "--port", "0", "--search-port", "0",
				"--model", "R100", "--model", "5=R10k")) {
			JFrame tester = startTester(sim.getPort());
			JToggleButton channelTest = (JToggleButton) ProgramDriver.waitFor(() -> ProgramDriver.find(tester,
					c -> c instanceof JToggleButton && "frequency channel test".equals(((JToggleButton) c).getText()) && c.isEnabled()));
			ProgramDriver.press(tester, "frequency channel test");
			JFrame result = ProgramDriver.waitFor(() -> frame("frequency channel test - channels with plausible results"));
			TextLinesPanel lines = (TextLinesPanel) ProgramDriver.waitFor(() -> ProgramDriver.find(result, c -> c instanceof TextLinesPanel));
			Field text = TextLinesPanel.class.getDeclaredField("lines");
			text.setAccessible(true);
			// The panel's lines are read from its private field; the wait ends once the first line
			// is not empty.
			String[] shown = ProgramDriver.waitFor(() -> ((String[]) text.get(lines))[0].isEmpty() ? null : (String[]) text.get(lines));
			ProgramDriver.onEdt(() -> {
				// The test is stopped and every window closed before the assertion, so a failure
				// leaves nothing open for the next test.
				channelTest.doClick();
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			});
			assertArrayEquals(new String[] {"5"}, shown);
		}
	}

	/** The command console sends the frame typed into it: here the high voltage output (0xDF 02) set to 5000 mV. */
	@Test
	void commandConsoleSendsTheTypedFrame() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--board", "3", "--port", "0", "--search-port", "0")) {
			JFrame tester = startTester(sim.getPort());
			HexTextField console = (HexTextField) ProgramDriver.waitFor(() -> ProgramDriver.find(tester, c -> c instanceof HexTextField && c.isEnabled()));
			ProgramDriver.onEdt(() -> {
				console.setText("df0602 01 459c4000 df");
				return null;
			});
			// Enter, once the field has grouped the bytes
			SwingUtilities.invokeLater(console::postActionEvent);
			// The exact comparison holds only if the typed frame sets exactly 5.0.
			ProgramDriver.waitFor(() -> sim.getHighVoltage() == 5.0);
			ProgramDriver.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			});
		}
	}

	/**
	 * The sweep test on channel 96 (a burst of 10 sweeps) plots |Z| of the simulator's model and the
	 * standard deviation over the spectra received, and saves each spectrum on the desktop.
	 */
	@Test
	void frequencySweepTestPlotsAndSavesEachSpectrum() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--board", "3", "--port", "0", "--search-port", "0",
				"--model", "R10k")) {
			JFrame tester = startTester(sim.getPort());
			JToggleButton sweepTest = (JToggleButton) ProgramDriver.waitFor(() -> ProgramDriver.find(tester,
					c -> c instanceof JToggleButton && "frequency sweep test".equals(((JToggleButton) c).getText()) && c.isEnabled()));
			ProgramDriver.press(tester, "frequency sweep test");
			File desktop = new File(MathDspUtils.desktopDir);
			File[] saved = ProgramDriver.waitFor(() -> {
				// Ten files, one per sweep of the burst; the wait ends only once all ten are
				// there.
				File[] specs = desktop.listFiles((d, name) -> name.endsWith(".spec"));
				return specs != null && specs.length == 10 ? specs : null;
			});
			double[] abs = lastSignal("absolute values").getY();
			double[] sd = lastSignal("standard deviation").getY();
			ProgramDriver.onEdt(() -> {
				sweepTest.doClick();
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			});
			// The sweep has 101 points.
			assertEquals(101, abs.length);
			for (int i = 0; i < abs.length; i++) {
				assertEquals(10000, abs[i], 0.01);
				// Every spectrum of the model is the same, so the standard deviation is 0 at every
				// point.
				assertEquals(0, sd[i], 1e-9);
			}
			assertEquals(10000, FrequencySpectrum.readSpectrum(saved[0].getPath()).getAbsoluteValues()[0], 0.01);
		}
	}

	/** Starts the tester program, chooses Ethernet and connects to the simulator on 127.0.0.1:port (from the settings). */
	private static JFrame startTester(int port) throws Exception {
		// The folder is created first, so loading and saving the settings have somewhere to go.
		new File(MathDspUtils.mimetasDataDir).mkdirs();
		AppSettings settings = new AppSettings(MathDspUtils.mimetasDataDir);
		settings.loadSettings();
		settings.setProperty("ipaddress", "127.0.0.1");
		settings.setProperty("port", Integer.toString(port));
		settings.saveSettings();
		// A daemon thread, so the tester's main does not keep the JVM running after the tests.
		Thread program = new Thread(() -> HardwareTester.main(new String[0]), "HardwareTester");
		program.setDaemon(true);
		program.start();
		Dialog choice = ProgramDriver.waitFor(() -> ProgramDriver.dialog("connection type"));
		JComboBox<?> types = (JComboBox<?>) ProgramDriver.waitFor(() -> ProgramDriver.find(choice, c -> c instanceof JComboBox));
		// invokeAndWait makes sure Ethernet is selected before OK is pressed.
		SwingUtilities.invokeAndWait(() -> types.setSelectedItem("Ethernet"));
		ProgramDriver.press(choice, "OK");
		JFrame tester = ProgramDriver.waitFor(() -> frame("MimetasPrototyp1607 - Tester"));
		ProgramDriver.press(tester, "connect");
		// The address dialog is confirmed as it stands, showing the address and port saved above.
		ProgramDriver.press(ProgramDriver.waitFor(() -> ProgramDriver.dialog("IP address and port")), "OK");
		return tester;
	}

	/** The last signal of the first plotter in the plot window with this title, once it has values. */
	private static Signal lastSignal(String title) throws Exception {
		PlotWindow window = (PlotWindow) ProgramDriver.waitFor(() -> frame(title));
		return ProgramDriver.waitFor(() -> {
			List<?> signals = window.getPlotters().get(0).getSignals();
			return signals.isEmpty() || ((Signal) signals.get(signals.size() - 1)).getLength() == 0 ? null : (Signal) signals.get(signals.size() - 1);
		});
	}

	/**
	 * Returns null while no such frame is showing, so it can serve as the condition of a wait.
	 */
	private static JFrame frame(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) {
				return (JFrame) w;
			}
		}
		return null;
	}
}
