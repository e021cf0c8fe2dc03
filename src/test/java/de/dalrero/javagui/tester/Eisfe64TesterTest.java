package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.simulator.ImpedanceModel;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javafx.scene.control.ToggleButton;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EISfe64 tester opened from the Test menu checks the device's log LUT against log2 over the
 * simulator's answers, and records the time data of a 10 Hz sine until the user ends the test.
 */
class Eisfe64TesterTest {

	/** The tester saves on the desktop of the user's home: here a temporary one. */
	@TempDir
	static Path home;

	/**
	 * This runs once before any test starts the program, so the desktop folder the tester saves to
	 * lies under the temporary home.
	 */
	@BeforeAll
	static void temporaryHome() {
		System.setProperty("user.home", home.toString());
	}

	@Test
	void logLutCheckPasses() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "eis64", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Eisfe64ch1907 Test");
			TesterWindows.click(TesterWindows.window("EISfe64ch1907 Tester"), "bLogLut");
			Window lut = TesterWindows.window("test LogLut");
			// The button is clicked on the event dispatch thread.
			ProgramDriver.onEdt(() -> {
				((JToggleButton) ProgramDriver.find(lut, c -> c instanceof JToggleButton && "check".equals(((JToggleButton) c).getText()))).doClick();
				return null;
			});
			assertEquals("Check LogLut completed without errors.", TesterWindows.message(TesterWindows.window("Result")));
		}
	}

	@Test
	void timeDataTestSavesVoltageAndCurrent() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "eis64", "--port", "0", "--search-port", "0", "--model", "R1k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "Eisfe64ch1907 Test");
			ToggleButton test = (ToggleButton) TesterWindows.node(TesterWindows.window("EISfe64ch1907 Tester"), "tbTimeDataTest");
			// The toggle is selected on the FX thread before the click, so the click starts the
			// recording.
			TesterWindows.fx(() -> {
				test.setSelected(true);
				return null;
			});
			TesterWindows.click(test);
			// The recording runs for as long as the toggle stays selected; 1.5 s covers about 15
			// periods of the 10 Hz sine.
			Thread.sleep(1500);
			TesterWindows.fx(() -> {
				test.setSelected(false);
				return null;
			});
			// the signals are saved on the desktop: 0 the voltage, 1 the current
			File[] saved = ProgramDriver.waitFor(() -> {
				// listFiles returns null while the folder does not exist. Polling continues until
				// both signals are saved.
				File[] files = new File(MathDspUtils.desktopDir).listFiles((d, name) -> name.endsWith(".sig"));
				return files != null && files.length == 2 ? files : null;
			});
			// listFiles gives no fixed order. Sorting by name puts the voltage at index 0 and the
			// current at index 1.
			java.util.Arrays.sort(saved);
			Signal voltage = Signal.loadFromFile(saved[0].toString()), current = Signal.loadFromFile(saved[1].toString());
			SineFit fit = new SineFit();
			// 10 Hz sine, 1150 Hz sampling, over the whole recorded length.
			fit.setSampling(10, 1150, voltage.getLength());
			fit.accumulateSums(voltage.getY().clone());
			double u = fit.getComplexAmplitude().getAbs();
			fit.accumulateSums(current.getY().clone());
			// the amplitude of 0.2 V drives 0.2 mA through 1 kOhm, read over 824.56 Ohm
			assertEquals(0.2 * 32768, u, 2);
			// The ratio of the voltage and current amplitudes times 824.56 Ohm gives the
			// impedance, which must be within 1 Ohm of the model's 1 kOhm at 10 Hz.
			assertEquals(new ImpedanceModel("R1k").impedance(10)[0], u / fit.getComplexAmplitude().getAbs() * 824.5614035087, 1);
		}
	}
}
