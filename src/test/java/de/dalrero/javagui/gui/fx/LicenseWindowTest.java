/*
 * Runs the program against a simulated organoteer board as the MIMETAS variant, opens About and
 * then its License pane from the measurement window, enters a temporary licence file and presses
 * Send, then waits for a label saying activation failed. Each step that touches controls runs on
 * the FX thread through Platform.runLater or FxTestUtil.onFx, and each wait polls with
 * ProgramDriver.waitFor. Windows are found by title through the scene helper, and all stages are
 * closed before the program and simulator close.
 */
package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.simulator.InstrumentSimulator;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Window ▸ About ▸ License of the plate window sends a licence file to the device; the device
 * refuses it and the pane says so.
 */
class LicenseWindowTest {

	@Test
	void showsTheRefusedLicence(@TempDir Path dir) throws Exception {
		Path licence = Files.writeString(dir.resolve("feature.lic"), "01 02 03 04\n05 06");
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--port", "0", "--search-port", "0", "--board", "2");
				ProgramDriver program = new ProgramDriver(Manufacturer.MIMETAS, sim.getPort())) {
			// The controller is only used once both its instance and its mainWindow are set; until
			// then the lambda returns null and waitFor keeps polling.
			MeasurementWindowMimetasController window = waitFor(() -> {
				MeasurementWindowMimetasController c = MeasurementWindowMimetasController.instanceHolder.get();
				return c != null && c.mainWindow != null ? c : null;
			});
			// The handler is posted, not awaited; the About scene is then polled for by its title.
			Platform.runLater(() -> window.miAboutOnAction(null));
			Scene about = waitFor(() -> scene("About"));
			Platform.runLater(() -> ((Button) about.lookup("#bLicense")).fire());
			Scene pane = waitFor(() -> scene("Add License"));
			Platform.runLater(() -> {
				((TextField) pane.lookup("#tfFilePath")).setText(licence.toString());
				// Send is found by its text rather than an id, and every button with that text is
				// fired.
				pane.getRoot().lookupAll(".button").stream().filter(b -> "Send".equals(((Button) b).getText())).forEach(b -> ((Button) b).fire());
			});
			waitFor(() -> {
				AtomicBoolean refused = new AtomicBoolean();
				FxTestUtil.onFx(() -> refused.set(pane.getRoot().lookupAll(".label").stream()
						.anyMatch(l -> ((Label) l).getText().startsWith("activation of the license was not successfull"))));
				return refused.get();
			});
			// toList copies the window list first, since closing a stage removes it from
			// Window.getWindows() while it is being walked.
			FxTestUtil.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).toList().forEach(w -> ((Stage) w).close()));
		}
	}

	/** The scene of the stage with this title, or null. */
	private static Scene scene(String title) throws Exception {
		AtomicReference<Scene> scene = new AtomicReference<>();
		// The lookup runs on the FX thread; the scene stays null when no stage has this title yet,
		// so callers can keep polling.
		FxTestUtil.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
				.findFirst().ifPresent(w -> scene.set(w.getScene())));
		return scene.get();
	}
}
