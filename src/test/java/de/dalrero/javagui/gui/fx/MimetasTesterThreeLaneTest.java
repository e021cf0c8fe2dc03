package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.simulator.ImpedanceModel;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * The plate tester (MimetasTesterTest) on a device with the 3-lane contact board (code 99), in a
 * test class of its own: the plate window shows once a JVM, and the test adapter run of
 * MimetasTesterTest needs its own board.
 */
class MimetasTesterThreeLaneTest {

	/**
	 * The plate tester on the 3-lane board (code 99): its ADC test and time-data streaming mode
	 * plot the simulator's samples, its power tests leave the device on and keep up with the
	 * device's stream, "Test New Generate Setup" keeps its choice and leaves the start menu as it
	 * was, and the compensation data run saves each repeat under the name the analyzer reads.
	 */
	@Test
	void testerJobsOnTheThreeLaneBoard(@TempDir Path save) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--port", "0", "--search-port", "0", "--board", "99");
				ProgramDriver program = new ProgramDriver(Manufacturer.MIMETAS, sim.getPort())) {
			program.controller.getSaveDirectories()[0] = save.toString() + File.separator;
			program.controller.getAutoSaveFlags()[0] = true;
			// The plate tester is opened through the same start menu helper as MimetasTesterTest.
			FxTestUtil.onFx(MimetasTesterTest.startMenu("Plate tester...")::fire);
			Parent tester = root("Mimetas new Tester");

			// Test ADC, channels 1 and 3 at 500 Hz: the DC current of the amplitude (0.1 V) through
			// the simulator's model (1.1 kOhm) on each
			click(tester.lookup("#bTestADC"));
			Parent adc = root("test ADC");
			ToggleButton timeData = (ToggleButton) button(adc, "start time data test");
			FxTestUtil.onFx(() -> {
				// Every other channel is deselected, so only channels 1 and 3 are sampled.
				for (Node n : adc.lookupAll(".check-box")) {
					((CheckBox) n).setSelected(Arrays.asList("1", "3").contains(((CheckBox) n).getText()));
				}
				((TextField) adc.lookup(".text-field")).setText("500");
				timeData.fire();
			});
			for (String channel : new String[] {"channel 1", "channel 3"}) {
				Signal samples = signal(0, channel, 10);
				for (int i = 0; i < samples.getLength(); i++) {
					// At DC the capacitor carries no current, so 0.1 V / 1100 Ω ≈ 90.9 µA. The
					// 1e-9 tolerance is about 0.001 % of that.
					assertEquals(0.1 / 1100, samples.getYAt(i), 1e-9, channel);
				}
			}
			// Time data is switched off before the dialog is cancelled.
			FxTestUtil.onFx(timeData::fire);
			FxTestUtil.onFx(((Button) ((DialogPane) adc).lookupButton(ButtonType.CANCEL))::fire);

			// Time Data Streaming Mode at its default 547.93 Hz: its voltage starts with the sine's
			// first sample (none of the ADC test's); the impedance of the sine fits of the streamed
			// voltage and current, the model's
			ToggleButton streaming = (ToggleButton) tester.lookup("#tbTimeDataStreamingMode");
			// A synthetic MOUSE_CLICKED does not toggle the button. The selection is therefore set
			// by hand before the click, and cleared by hand afterwards.
			FxTestUtil.onFx(() -> streaming.setSelected(true));
			click(streaming);
			FxTestUtil.onFx(((Button) ((DialogPane) root("timeDataTest")).lookupButton(ButtonType.OK))::fire);
			assertEquals(0, signal(0, "2 Voltage", 1000).getYAt(0), 1e-9);
			FxTestUtil.onFx(() -> streaming.setSelected(false));
			// z[0] is the model's real part; PiaSimpleModeTest takes hypot(z[0], z[1]) as |Z|. At
			// 547.93 Hz ωRC ≈ 0.344, so z[0] ≈ 100 + 1000 / 1.118 ≈ 994 Ω, checked within 1 %.
			double[] z = new ImpedanceModel("R100+(R1k|C100n)").impedance(547.934326);
			assertEquals(z[0], signal(1, "Sine", 1).getYAt(0), 1e-2 * z[0]);

			// Test send power on/down, released after a power down and after a power up: the device stays on
			ToggleButton power = (ToggleButton) button(tester, "Test send power on/down");
			// Round 0 releases right after the power down. Round 1 waits for the device to come
			// back on before releasing. Both rounds must end with the device on.
			for (int ups = 0; ups < 2; ups++) {
				FxTestUtil.onFx(power::fire);
				waitFor(sim::isPoweredDown);
				if (ups == 1) {
					waitFor(() -> !sim.isPoweredDown());
				}
				FxTestUtil.onFx(power::fire);
				// The job runs on a thread with this name. Its end marks the end of the job.
				waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("testSendPowerOnDown")));
				assertFalse(sim.isPoweredDown());
			}

			// ... with measurement: on for 3 s with the device streaming its 80 channels, then off;
			// every power command is acknowledged in time
			ByteArrayOutputStream console = new ByteArrayOutputStream();
			// The job reports its result on System.err. The stream is captured here and restored
			// in finally, so a failure does not leave the capture in place.
			PrintStream err = System.err;
			System.setErr(new PrintStream(console, true));
			try {
				ToggleButton powerMeasurement = (ToggleButton) button(tester, "Test send power on/down with measurement");
				FxTestUtil.onFx(powerMeasurement::fire);
				Thread.sleep(3000);
				FxTestUtil.onFx(powerMeasurement::fire);
				waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("testSendPowerOnDownWithMeasurement")));
			} finally {
				System.setErr(err);
			}
			// The text must match the printed line character for character.
			assertTrue(console.toString().contains("testSendPowerOnDownWithMeasurement was successfull: true with 0 missing Acks"), console.toString());

			// Test New Generate Setup: "No" is kept, and the start menu still offers the tester
			for (String choice : new String[] {"No", "Yes"}) {
				Platform.runLater(button(tester, "Test New Generate Setup")::fire);
				DialogPane generate = (DialogPane) root("New Generate Setup");
				FxTestUtil.onFx(() -> {
					((ComboBox<?>) generate.lookup(".combo-box")).getSelectionModel().select(choice.equals("No") ? 1 : 0);
					((Button) generate.lookupButton(ButtonType.OK)).fire();
				});
				Platform.runLater(button(tester, "Test New Generate Setup")::fire);
				DialogPane again = (DialogPane) root("New Generate Setup");
				FxTestUtil.onFx(() -> {
					assertEquals(choice, ((ComboBox<?>) again.lookup(".combo-box")).getSelectionModel().getSelectedItem());
					((Button) again.lookupButton(ButtonType.CANCEL)).fire();
				});
				MenuItem item = MimetasTesterTest.startMenu("Plate tester...");
				// startMenu takes the first showing context menu, so the menu is hidden again
				// before the next round.
				FxTestUtil.onFx(() -> item.getParentPopup().hide());
			}

			// Acquire Compensation Data, two measurements of 3 frequencies: each channel's two
			// spectra are saved under the names the analyzer reads for repeat 1 and 2
			Platform.runLater(button(tester, "Acquire Compensation Data")::fire);
			DialogPane acquisition = (DialogPane) root("Acmelab Compensation Data Acquisition");
			ButtonBase advanced = button(acquisition, "Advance <");
			FxTestUtil.onFx(() -> {
				// The advanced fields are looked up only after "Advance <" is fired in the same FX
				// call. fields[3] is one of the advanced fields.
				advanced.fire();
				Object[] fields = acquisition.lookupAll(".text-field").toArray();
				((TextField) fields[0]).setText("2");
				((TextField) fields[3]).setText("3");
				((Button) acquisition.lookupButton(ButtonType.OK)).fire();
			});
			// The test first waits for the wait dialog to appear. Otherwise the check for its
			// absence could pass before the run starts.
			root("Acmelab Initial Device Test");
			waitFor(() -> FxTestUtil.fx(() -> FxTestUtil.stage("Acmelab Initial Device Test") == null));
			List<Path> channels;
			try (Stream<Path> files = Files.walk(save)) {
				channels = files.filter(f -> f.toString().endsWith("_measure1.spec") || f.toString().endsWith("_measure10.spec")).collect(Collectors.toList());
			}
			// Sixteen first-repeat spectra are expected.
			assertEquals(16, channels.size());
			for (Path first : channels) {
				String dir = first.getParent().toString() + File.separator;
				// A name ending in measure1 maps to index 0, and one ending in measure10 maps to
				// index 9.
				int measure = first.toString().endsWith("_measure1.spec") ? 0 : 9;
				String second = MeasurementSetupCollection.getSpectrumFileName(new int[] {0, measure, 1}, dir);
				// The file named for the second repeat must exist and must differ from the first
				// repeat's file.
				assertTrue(new File(dir + second).isFile() && !second.equals(first.getFileName().toString()), dir + second);
			}
		}
	}

	/** The scene root of the showing stage with this title (waits up to 60 s). */
	private static Parent root(String title) throws Exception {
		// Both stage lookups run in one FX call, so the stage cannot close between the null check
		// and getScene.
		return waitFor(() -> FxTestUtil.fx(() -> FxTestUtil.stage(title) == null ? null : FxTestUtil.stage(title).getScene().getRoot()));
	}

	/** The button with this text under a root. */
	private static ButtonBase button(Parent root, String text) throws Exception {
		// No waiting here: get() throws NoSuchElementException if no button under the root has
		// this text.
		return FxTestUtil.fx(() -> (ButtonBase) root.lookupAll("*").stream().filter(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText())).findFirst().get());
	}

	private static void click(Node node) {
		// stillSincePress is true, which marks a click without a drag. The click does not toggle
		// toggle buttons.
		Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
				MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null)));
	}

	/** The signal with this name in plotter i of a showing plot window, once it holds that many samples. */
	private static Signal signal(int plotter, String name, int samples) throws Exception {
		return waitFor(() -> {
			// Plot windows are Swing windows, so they are looked up among the AWT windows and not
			// the FX ones.
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof PlotWindow && w.isShowing() && ((PlotWindow) w).getPlotters().size() > plotter) {
					for (Object s : ((PlotWindow) w).getPlotters().get(plotter).getSignals()) {
						if (name.equals(((Signal) s).getName()) && ((Signal) s).getLength() >= samples) {
							return (Signal) s;
						}
					}
				}
			}
			return null;
		});
	}
}
