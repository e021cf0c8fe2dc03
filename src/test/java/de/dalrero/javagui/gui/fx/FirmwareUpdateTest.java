package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * The plate reader's program finds firmware in its update folder (updater/ beside the testerSW
 * class) newer than the device's, offers the update, and runs it: the ARM image goes to the
 * simulator's boot loader in frames, the board restarts, and the state it reports (size and CRC
 * of the image received against those announced) passes.
 */
class FirmwareUpdateTest {

	@Test
	void armImageIsUpdated() throws Exception {
		// the update the program is built with: an ARM image of revision 57 (the simulator runs 56)
		assertEquals("Update was successful.", update(1000));
	}

	@Test
	void imageOfOddLengthIsUpdated() throws Exception {
		// 1003 bytes: the CRC is taken over the whole words, the last three bytes are left out
		assertEquals("Update was successful.", update(1003));
	}

	/** Puts an ARM image of this many bytes (revision 57) into the update folder, runs the offered update and returns its result. */
	private static String update(int length) throws Exception {
		// The folder sits under the root the test classes load from, so the program finds it
		// beside its own classes.
		Path updater = Paths.get(FirmwareUpdateTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolve("de/dalrero/mathdsp/updater");
		Files.createDirectories(updater);
		byte[] image = new byte[length];
		// A fixed seed gives the same bytes on every run, so the image's size and CRC never change
		// between runs.
		new Random(7).nextBytes(image);
		Files.write(updater.resolve("A.fuf"), image);
		// "A 57" gives the ARM image revision 57; it must be above the simulator's 56, or no
		// update is offered.
		Files.write(updater.resolve("Revision.txt"), "A 57\nwrst 1\ncmfs\n".getBytes());
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--port", "0", "--search-port", "0", "--board", "2");
				ProgramDriver program = new ProgramDriver(Manufacturer.MIMETAS, sim.getPort())) {
			// The stage list is read on the FX thread; waitFor keeps asking until the dialog
			// shows.
			Stage dialog = waitFor(() -> fx(() -> stage("Update Device")));
			FxTestUtil.onFx(((Button) dialog.getScene().getRoot().lookup("#bStartUpdate"))::fire);
			Label info = (Label) dialog.getScene().getRoot().lookup("#lUpdateInfoText");
			// Any text beginning "Update was" ends the wait, so a failed update returns its
			// message and the assertion shows it.
			return waitFor(() -> fx(() -> info.getText().startsWith("Update was") ? info.getText() : null));
		} finally {
			// Cleanup runs even when the update fails. The folder is deleted last because
			// Files.delete fails on a folder that isn't empty.
			Files.delete(updater.resolve("A.fuf"));
			Files.delete(updater.resolve("Revision.txt"));
			Files.delete(updater);
		}
	}

	private static Stage stage(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
				return (Stage) w;
			}
		}
		return null;
	}

	/**
	 * get rethrows the job's exception inside an ExecutionException and throws TimeoutException
	 * after 20 s.
	 */
	private static <T> T fx(java.util.concurrent.Callable<T> job) throws Exception {
		java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(job);
		javafx.application.Platform.runLater(task);
		return task.get(20, java.util.concurrent.TimeUnit.SECONDS);
	}
}
