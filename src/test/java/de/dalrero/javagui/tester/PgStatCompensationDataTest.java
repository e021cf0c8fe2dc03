package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.MainWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.simulator.InstrumentSimulator;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The compensation data window of the PGStat panel (advanced view) opens on one press, saves a
 * current gain to the device and reads it back from the simulator when it is opened again; a gain
 * it cannot read as a number is not saved.
 */
class PgStatCompensationDataTest {

	@Test
	void savedGainIsReadBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "pgstat", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// View ▸ advanced, then File ▸ Disconnect/Reconnect twice: the panel is built anew with the advanced buttons
			TesterWindows.clickMenu(program.window, "advanced");
			// The first reconnect gives a new main window; the second, with the connection
			// answered, builds the panel in advanced view.
			reconnect(program.window);
			MainWindow disconnected = ProgramDriver.waitFor(() -> program.controller.getMainWindow() != program.window ? program.controller.getMainWindow() : null);
			reconnect(disconnected);
			// Answers the connection prompt that the second reconnect raises.
			ProgramDriver.answerConnection(true);
			MainWindow window = ProgramDriver.waitFor(() -> program.controller.getMainWindow() != disconnected ? program.controller.getMainWindow() : null);

			// one press shows the window with its grids of values read from the device
			openCompensationInfo(window);
			Parent root = TesterWindows.stageRoot("Compensation Data");
			// The first text field in the current grid is taken as the current gain.
			TextField gain = onFx(() -> ((GridPane) root.lookup("#gpCurrent")).getChildren().stream()
					.filter(TextField.class::isInstance).map(TextField.class::cast).findFirst().orElse(null));
			TesterWindows.fx(() -> {
				gain.setText(MathDspUtils.formatScientific(2.0, 3));
				return null;
			});
			TesterWindows.click(root.lookup("#bSave"));
			Label info = (Label) root.lookup("#lInfo");
			// Only waits for the save to finish; the result is not used.
			onFx(() -> "Save values is ready.".equals(info.getText()));
			TesterWindows.fx(() -> {
				// Clears the field so the read-back can be told apart from the typed value.
				gain.setText("");
				return null;
			});
			openCompensationInfo(window);
			// Polls until the field is filled again from the device.
			assertEquals(MathDspUtils.formatScientific(2.0, 3), onFx(() -> gain.getText().isEmpty() ? null : gain.getText()));

			// a number typed with a decimal comma fails the save, and the device keeps the gain 2 (not 0)
			TesterWindows.fx(() -> {
				gain.setText("3,0");
				return null;
			});
			TesterWindows.click(root.lookup("#bSave"));
			assertEquals("Compensation data could not be saved.", onFx(() -> info.getText().isEmpty() ? null : info.getText()));
			openCompensationInfo(window);
			// Waits until "3,0" is replaced; the value read must still be 2, not 3 or 0.
			assertEquals(MathDspUtils.formatScientific(2.0, 3), onFx(() -> gain.getText().equals("3,0") ? null : gain.getText()));
		}
	}

	/** Polls on the FX thread up to 20 s until the probe gives non-null/non-false. */
	private static <T> T onFx(Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T t = TesterWindows.fx(probe);
			// Boolean.FALSE counts as not ready, so a boolean probe returns only on true.
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(50);
		}
		throw new TimeoutException("timed out");
	}

	private static void reconnect(MainWindow window) throws Exception {
		JMenuItem item = ProgramDriver.onEdt(() -> ProgramDriver.menuItem(window.getJMenuBar(), "Disconnect/Reconnect"));
		// Clicked later on the EDT so the caller does not wait for the reconnect to finish.
		SwingUtilities.invokeLater(item::doClick);
	}

	private static void openCompensationInfo(MainWindow window) throws Exception {
		ProgramDriver.press(window, "get compensation info");
		// An empty EDT task returns only after events queued before it, including the press.
		ProgramDriver.onEdt(() -> null);
	}
}
