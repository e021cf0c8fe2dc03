package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.find;
import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.fx.mince.MinceMeasurementFrame;
import de.dalrero.mathdsp.plotter.fx.ZoomableLineChart;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.simulator.InstrumentSimulator;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

/**
 * The MinCe program opens its main window and enables "Start" once the device reports the lid
 * closed; "Start" runs two repetitions of the separation conditions against the simulator, and the
 * charts show each phase's high voltage, the current it drives through the channel (the model,
 * 10 MOhm) and the detector signal.
 */
class MinceWindowTest {

	@Test
	void runsTwoRepetitions(@TempDir Path save) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "mince", "--port", "0", "--search-port", "0",
				"--model", "R10M", "--time-scale", "0.05");
				ProgramDriver program = new ProgramDriver(Manufacturer.MINCE, sim.getPort())) {
			Scene scene = waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof MinceMeasurementFrame && w.isShowing()) {
						// The FX scene sits in a JFXPanel of the Swing frame. The panel can exist
						// before its scene is set, so the wait covers both.
						JFXPanel panel = (JFXPanel) find(((MinceMeasurementFrame) w).getContentPane(), c -> c instanceof JFXPanel);
						return panel != null && panel.getScene() != null ? panel.getScene() : null;
					}
				}
				return null;
			});
			program.controller.getSaveDirectories()[0] = save.toString() + File.separator;
			ToggleButton start = (ToggleButton) scene.lookup("#tbStartStop");
			// the device's status: lid closed
			Circle lid = (Circle) scene.lookup("#cLidClosed");
			// "Start" is enabled only once the lid reads closed. Starting earlier would have no
			// effect.
			waitFor(() -> Color.GREEN.equals(lid.getFill()) && !start.isDisabled());

			FxTestUtil.onFx(() -> {
				((TextField) scene.lookup("#tfCounter")).setText("2");
				((TextField) scene.lookup("#tfInjectionVoltage")).setText("1.0");
				((TextField) scene.lookup("#tfInjectionDuration")).setText("1.0");
				((TextField) scene.lookup("#tfSeparationVoltage")).setText("2.5");
				((TextField) scene.lookup("#tfSeparationDuration")).setText("1.5");
				// fire() sets the toggle's selection, which the synthetic click does not. The
				// click event reaches handlers registered for clicks.
				start.fire();
				start.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, true, false, false, null));
			});
			// the run ends with its message
			Stage done = waitFor(() -> stage("Information"));
			AtomicReference<String> message = new AtomicReference<>();
			// The dialog's text is read and the dialog closed on the FX thread. The
			// AtomicReference carries the text back.
			FxTestUtil.onFx(() -> {
				message.set(((DialogPane) done.getScene().getRoot()).getContentText());
				done.close();
			});
			assertEquals("Measurement completed.", message.get());
			Label progress = (Label) scene.lookup("#lProgressMainMenu");
			// The toggle and the progress label are updated after the message, so the test waits
			// for them.
			waitFor(() -> !start.isSelected() && "Measurement completed.".equals(progress.getText()));

			// the last series of each chart: the second repetition
			String[] names = new String[3];
			double[][][] series = new double[3][][];
			FxTestUtil.onFx(() -> {
				String[] panes = {"#apHVVoltageChart", "#apHVCurrentChart", "#apCCDDataChart"};
				for (int c = 0; c < 3; c++) {
					ZoomableLineChart chart = (ZoomableLineChart) ((Pane) scene.lookup(panes[c])).getChildren().get(0);
					int last = 0;
					// Series names run from index 0. getSeriesName returns null past the last
					// series.
					while (chart.getSeriesName(last + 1) != null) {
						last++;
					}
					names[c] = chart.getSeriesName(last);
					series[c] = chart.getSeriesData(last);
				}
			});
			assertArrayEquals(new String[] {"measurement 2", "measurement 2", "measurement 2"}, names);
			// injection (1 s, times up to 0) at 1 kV: 1 kV / 10 MOhm = 0.1 mA; separation (1.5 s) at
			// 2.5 kV: 0.25 mA; the detector reads 1 V per mS of 0.1 uS = 0.1 mV; ten values a second
			assertEquals(25, series[0][0].length);
			for (int i = 0; i < series[0][0].length; i++) {
				// A time up to 1e-9 counts as injection, so a 0 computed with rounding error still
				// falls in the injection phase.
				boolean injection = series[0][0][i] <= 1e-9;
				assertEquals(injection ? 1.0 : 2.5, series[0][1][i], 1e-6);
				// Voltages are in kV and currents in mA: 1 kV / 10 MΩ = 0.1 mA and 2.5 kV / 10 MΩ
				// = 0.25 mA.
				assertEquals(injection ? 0.1 : 0.25, series[1][1][i], 1e-6);
				assertEquals(0.1, series[2][1][i], 1e-6);
			}
			assertEquals(-0.9, series[0][0][0], 1e-6);
			assertEquals(1.5, series[0][0][24], 1e-6);
			// the run's data is saved into the Data folder of its setup's timestamp folder
			try (Stream<Path> files = Files.walk(save)) {
				// The file must be four path names below the save folder, not saved directly into
				// it.
				assertTrue(files.anyMatch(p -> p.toString().endsWith(".mat") && save.relativize(p).getNameCount() == 4));
			}
		}
	}

	/** The window's close button closes the program's window when no data waits to be saved. */
	@Test
	void closesWithNothingToSave() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "mince", "--port", "0", "--search-port", "0",
				"--model", "R10M");
				ProgramDriver program = new ProgramDriver(Manufacturer.MINCE, sim.getPort())) {
			MinceMeasurementFrame frame = waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof MinceMeasurementFrame && w.isShowing()) {
						return (MinceMeasurementFrame) w;
					}
				}
				return null;
			});
			ProgramDriver.onEdt(() -> {
				// This is the event the frame's close button sends, delivered on the EDT.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			waitFor(() -> !frame.isShowing());
		}
	}

	/** The showing stage with this title, or null. */
	private static Stage stage(String title) throws Exception {
		// The lambda runs on the FX thread, so the match is handed back through the
		// AtomicReference.
		AtomicReference<Stage> stage = new AtomicReference<>();
		FxTestUtil.onFx(() -> javafx.stage.Window.getWindows().stream()
				.filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
				.findFirst().ifPresent(w -> stage.set((Stage) w)));
		return stage.get();
	}
}
