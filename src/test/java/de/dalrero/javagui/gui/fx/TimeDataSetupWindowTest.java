/*
 * Runs the program against a simulated CSX instrument whose channels 1 and 2 have the models R1k
 * and R100, and checks a time data setup from its dialog to its measured signals. The simulator
 * and the driver share one try-with-resources block, so both close when the test ends or fails.
 * The steps run in a fixed order: fill the JavaFX dialog on the FX thread, poll until the setup
 * node appears in the data tree, select that node on the event dispatch thread, press Measure,
 * then poll for the signals and stop the stream before checking them.
 */
package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.dialog;
import static de.dalrero.javagui.ProgramDriver.find;
import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_SCX_Timedata;
import de.dalrero.simulator.InstrumentSimulator;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * "Create" of the CSX panel in time data mode opens the JavaFX time data setup (with its style
 * sheet); Ok puts a setup of the chosen channels into the data tree, and Measure streams their
 * time signals into it: A the drive voltage, B the current through 1 kOhm, of each channel's
 * model.
 */
class TimeDataSetupWindowTest {

	@Test
	void chosenChannelsAreStreamed() throws Exception {
		// Port 0 is passed for both ports, and the driver connects to whatever port the simulator
		// then reports through getPort.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "csx", "--port", "0", "--search-port", "0",
				"--model", "1=R1k", "--model", "2=R100");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			ProgramDriver.press(panel, "Create");
			java.awt.Dialog window = waitFor(() -> dialog("Timedata Setup Configuration"));
			JFXPanel fxPanel = (JFXPanel) waitFor(() -> find(window, c -> c instanceof JFXPanel));
			Scene scene = waitFor(fxPanel::getScene);
			// Lookups and edits of the scene run on the FX thread.
			FxTestUtil.onFx(() -> {
				// a sample every 10 ms
				((TextField) scene.lookup("#tfContactBoard")).setText("10");
				((TextField) scene.lookup("#tfChannels")).setText("1, 2");
				// The Ok control is searched for only among the root's direct children, by its
				// text.
				Node ok = scene.getRoot().getChildrenUnmodifiable().stream()
						.filter(n -> n instanceof Labeled && "Ok".equals(((Labeled) n).getText())).findFirst().get();
				ok.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, true, false, false, null));
			});
			// Polls until a depth-first walk of the tree finds a node that holds the time data
			// setup; returning null keeps it waiting.
			DefaultMutableTreeNode setup = waitFor(() -> {
				for (Object node : Collections.list(panel.getData().rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) node).getUserObject() instanceof MeasurementSetup_SCX_Timedata) {
						return (DefaultMutableTreeNode) node;
					}
				}
				return null;
			});
			assertEquals(2, ((MeasurementSetup_SCX_Timedata) setup.getUserObject()).getSelectedChannels().size());

			ProgramDriver.onEdt(() -> {
				panel.getData().setSelectionPath(new TreePath(setup.getPath()));
				return null;
			});
			ProgramDriver.press(panel, "Measure");
			// Signals are keyed by name, so a repeated name counts once; each needs at least 10
			// samples so that indices 5 and 6, read below, exist.
			Map<String, Signal> signals = waitFor(() -> {
				Map<String, Signal> found = new HashMap<>();
				for (Object node : Collections.list(panel.getData().rootNode.depthFirstEnumeration())) {
					Object o = ((DefaultMutableTreeNode) node).getUserObject();
					if (o instanceof Signal && ((Signal) o).getLength() >= 10) {
						found.put(((Signal) o).getName(), (Signal) o);
					}
				}
				return found.size() == 4 ? found : null;
			});
			SwingUtilities.invokeLater(panel.getToggleButton()::doClick);
			// Clicking the toggle stops streaming, and the wait lasts until the streamer thread is
			// null or no longer alive.
			waitFor(() -> MainController.streamer == null || !MainController.streamer.isAlive());
			// the time axis counts the 10 ms interval from sample to sample
			double[] t = signals.get("bank1_1,0,0,1_A").getX();
			assertEquals(10, t[6] - t[5], 1e-9, "ms between samples");
			// B / A = 1 kOhm / R of the channel's model
			double[] ratio = {1, 10};
			for (int bank = 1; bank <= 2; bank++) {
				double a = signals.get("bank" + bank + "_1,0,0,1_A").getY()[5];
				double b = signals.get("bank" + bank + "_1,0,0,1_B").getY()[5];
				assertEquals(ratio[bank - 1], b / a, 0.01 * ratio[bank - 1], "bank " + bank);
			}
		}
	}
}
