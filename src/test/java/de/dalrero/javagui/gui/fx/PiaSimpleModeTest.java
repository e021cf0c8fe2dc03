/*
 * Drives the plate reader program against a simulated device with board code 64. It clicks "Read
 * Data" in the device view's JavaFX scene, waits for the newest plot window to hold a signal, and
 * checks each of its five points against |Z| of the simulator's model at that point's frequency.
 */
package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.find;
import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.simulator.ImpedanceModel;
import de.dalrero.simulator.InstrumentSimulator;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * A plate reader with the PIA board starts in the simple view; its "Read Data" reads the device's
 * recording (sent with the setup it was measured with) into a plot window.
 */
class PiaSimpleModeTest {

	@Test
	void readDataShowsTheRecording() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "organoteer", "--board", "64", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			// The JavaFX panel is searched inside the Swing device view; waitFor keeps polling
			// until it exists.
			JFXPanel fxPanel = (JFXPanel) waitFor(() -> find(panel, c -> c instanceof JFXPanel));
			Scene scene = waitFor(fxPanel::getScene);
			FxTestUtil.onFx(() -> {
				// Only the root's direct children are searched, so the button must sit directly
				// under the root; get() fails the test if it is absent.
				Node read = scene.getRoot().getChildrenUnmodifiable().stream()
						.filter(n -> n instanceof Labeled && "Read Data".equals(((Labeled) n).getText())).findFirst().get();
				read.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, true, false, false, null));
			});
			Signal read = waitFor(() -> {
				// Returning null keeps waitFor polling until a plot window opens.
				if (program.controller.getPlotterWindows().isEmpty()) {
					return null;
				}
				BasePlotter plotter = program.controller.getPlotterWindows().lastElement().getPlotters().get(0);
				// An empty plotter means the recording has not arrived yet.
				return plotter.getSignals().isEmpty() ? null : (Signal) plotter.getSignals().get(0);
			});
			// the device's recording: 100 Hz to 100 kHz in 5 points of channel 1
			assertEquals(5, read.getX().length);
			for (int i = 0; i < read.getX().length; i++) {
				// For R100+(R1k|C100n) at 100 Hz, ωRC ≈ 0.063, giving |Z| ≈ 1098 Ω.
				double[] z = new ImpedanceModel("R100+(R1k|C100n)").impedance(read.getX()[i]);
				// The tolerance is relative: 1e-4 of 1098 Ω is about 0.11 Ω.
				assertEquals(Math.hypot(z[0], z[1]), read.getY()[i], 1e-4 * read.getY()[i]);
			}
		}
	}
}
