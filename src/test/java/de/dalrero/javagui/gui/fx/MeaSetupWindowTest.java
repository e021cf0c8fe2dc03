/*
 * The tests drive the program against an EpiX device simulator. Each test starts an
 * InstrumentSimulator with port 0, connects a ProgramDriver to the port read back from getPort,
 * picks a setup type in the MeasurementPanel and presses Create. It then fills the JavaFX setup
 * dialog through scene lookups and synthetic clicks. Field edits and clicks run on the FX thread
 * through FxTestUtil.onFx, Swing clicks run through ProgramDriver.onEdt, and waitFor polls until
 * the tree's selected object, its nodes or a dialog appear. The stored setup, the recorded signals
 * or the spectra are then checked against what was entered and against the simulator's model.
 */
package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.dialog;
import static de.dalrero.javagui.ProgramDriver.find;
import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix_Stimulator;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.utility.selectionpanelsfx.ChannelCircleGrid;
import de.dalrero.simulator.ImpedanceModel;
import de.dalrero.simulator.InstrumentSimulator;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

/**
 * The EpiX base unit's setup panes, opened with "Create" of the main window's panel: the EFP +
 * stimulation setup puts measured and stimulated electrodes with their stimulators into the data
 * tree; the EFP setup is recorded, and the recording the device writes into the save folder is
 * put under the setup; the EIS setup is measured and its spectra are the simulator's model; the
 * impedance setup takes the electrodes of its four ports from the any-to-any panel and is
 * measured by the stack's ISX-3.
 */
class MeaSetupWindowTest {

	@Test
	@SuppressWarnings("unchecked")
	void efpStimulationSetupGoesIntoTheTree() throws Exception {
		// Try-with-resources closes the program before the simulator, the reverse of their opening
		// order, so the program disconnects while the device still answers.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epix", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			Scene scene = create(panel, "EFP + Stim");
			FxTestUtil.onFx(() -> {
				((ComboBox<String>) scene.lookup("#cbSampleRate")).getSelectionModel().select("4000");
				((TextField) scene.lookup("#tfBurstCount")).setText("100");
				// Marks electrodes 23 and 45 of MEA1 as measured channels.
				click(circle(scene, "#apEpyhsChannelSelectionPane", "23"));
				click(circle(scene, "#apEpyhsChannelSelectionPane", "45"));
				// stimulator 1, then the pane selects stimulator 2
				click(circle(scene, "#apStimulationChannelSelectionPane", "34"));
				click(circle(scene, "#apStimulationChannelSelectionPane", "56"));
				// Ok closes the dialog; the new setup becomes the tree's selected object, which
				// the next line waits for.
				click(button(scene, "Ok"));
			});
			MeasurementSetup_Epix setup = (MeasurementSetup_Epix) waitFor(() -> panel.getData().selectedObject());
			MeaDevice device = (MeaDevice) program.controller.getConnection().getHandler();
			assertEquals(4000, setup.getFrequency());
			assertEquals(100, setup.getBurstCount());
			// The clone keeps the sort from reordering the array the setup returns; sorting makes
			// the check independent of click order.
			int[] measured = setup.getChannelIndices().clone();
			Arrays.sort(measured);
			assertEquals("MEA1_Ch23 MEA1_Ch45", device.getChannelName(measured[0]) + " " + device.getChannelName(measured[1]));
			// getChannels and getStimulators are parallel lists, so index i pairs a stimulated
			// electrode with its stimulator number.
			Map<String, Integer> stimulated = new HashMap<>();
			for (int i = 0; i < setup.getChannels().size(); i++) {
				stimulated.put(device.getChannelName(setup.getChannels().get(i)), setup.getStimulators().get(i));
			}
			// Map equality ignores order, so only the pairs 34→1 and 56→2 matter.
			assertEquals(Map.of("MEA1_Ch34", 1, "MEA1_Ch56", 2), stimulated);
			// The setup holds stimulator sub-setups numbered 1 to 4, not only the two that were
			// assigned.
			assertArrayEquals(new int[] {1, 2, 3, 4}, setup.getSetups().stream().mapToInt(MeasurementSetup_Epix_Stimulator::getStimulatorNumber).toArray());
		}
	}

	/**
	 * The temporary folder is both where the simulator writes its recordings and the panel's first
	 * save directory, so the file the device writes is the one the program picks up.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void efpRecordingGoesUnderTheSetup(@TempDir Path share) throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epix", "--port", "0", "--search-port", "0",
				"--recordings", share.toString(), "--model", "R10M");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			// the panel's HDF5 folder: the share the device writes to
			program.controller.getSaveDirectories()[0] = share.toString() + File.separator;
			Scene scene = create(panel, "EFP");
			FxTestUtil.onFx(() -> {
				((ComboBox<String>) scene.lookup("#cbSampleRate")).getSelectionModel().select("4000");
				((TextField) scene.lookup("#tfBurstCount")).setText("100");
				click(circle(scene, "#apEpyhsChannelSelectionPane", "23"));
				click(circle(scene, "#apEpyhsChannelSelectionPane", "45"));
				click(button(scene, "Ok"));
			});
			MeasurementSetup_Epix setup = (MeasurementSetup_Epix) waitFor(() -> panel.getData().selectedObject());
			// The Measure toggle is located by its text anywhere under the panel.
			JToggleButton measure = (JToggleButton) find(panel, c -> c instanceof JToggleButton && "Measure".equals(((JToggleButton) c).getText()));
			// doClick runs on the event dispatch thread; the callable returns null only because
			// onEdt expects a result.
			ProgramDriver.onEdt(() -> {
				measure.doClick();
				return null;
			});
			// the run ends with its burst
			Hdf5Loader recording = waitFor(() -> {
				// Walks the whole data tree depth-first, since the recording's node depth is not
				// fixed.
				for (Object node : Collections.list(panel.getData().rootNode.depthFirstEnumeration())) {
					Object data = ((DefaultMutableTreeNode) node).getUserObject();
					// Only a recording whose parent node holds this very setup object (identity,
					// not equality) counts.
					if (data instanceof Hdf5Loader && ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) node).getParent()).getUserObject() == setup) {
						return (Hdf5Loader) data;
					}
				}
				// Null means not found yet, so waitFor keeps polling.
				return null;
			});
			Map<String, Signal> streamed = new HashMap<>();
			// The device's live channel buffers, keyed by channel name, are the reference for the
			// file's contents.
			for (Signal buffer : ((MeaDevice) program.controller.getConnection().getHandler()).getChannelBuffers()) {
				streamed.put(buffer.getName(), buffer);
			}
			Signal[] signals = recording.getSignals();
			assertEquals(2, signals.length);
			// thermal noise of 10 MOhm at 25 degrees over half the sample rate
			double noise = Math.sqrt(4 * 1.380649e-23 * 298.15 * 10e6 * 2000);
			for (Signal signal : signals) {
				assertEquals(100, signal.getY().length);
				// At 4000 samples per second, neighbouring x values lie 1000/4000 = 0.25 ms apart.
				assertEquals(0.25, signal.getX()[1] - signal.getX()[0], 1e-9, "ms per sample");
				// the file holds the samples the device streamed while it recorded
				assertArrayEquals(streamed.get(signal.getName()).getY(), signal.getY(), 0, signal.getName());
				// RMS is the square root of the mean of the squared samples; the next line allows
				// 25 % deviation from the thermal value.
				double rms = Math.sqrt(Arrays.stream(signal.getY()).map(v -> v * v).average().getAsDouble());
				assertEquals(noise, rms, 0.25 * noise);
			}
			// Sorting the names makes the check independent of the order of the signals in the
			// file.
			assertEquals(List.of("MEA1_Ch23", "MEA1_Ch45"), Arrays.stream(signals).map(Signal::getName).sorted().toList());
		}
	}

	@Test
	void eisSetupIsMeasured() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epix", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			Scene scene = create(panel, "EIS");
			// From 100 to 100000 Hz in 4 steps with scale entry 1, the asserted frequencies are
			// 100, 1k, 10k and 100k, one decade per step.
			FxTestUtil.onFx(() -> {
				((TextField) scene.lookup("#tfFmin")).setText("100");
				((TextField) scene.lookup("#tfFmax")).setText("100000");
				((TextField) scene.lookup("#tfSteps")).setText("4");
				((ComboBox<?>) scene.lookup("#cbScale")).getSelectionModel().select(1);
				((TextField) scene.lookup("#tfAmplitude")).setText("10");
				click(circle(scene, "#apEISChannelSelectionPane", "23"));
				click(circle(scene, "#apEISChannelSelectionPane", "45"));
				// Electrode 33 is the excitation electrode; 23 and 45 are measured.
				click(circle(scene, "#apExcitationChannelSelectionPane", "33"));
				click(button(scene, "Ok"));
			});
			assertEquals(2, ((MeasurementSetup_FrequencySweep) waitFor(() -> panel.getData().selectedObject())).getChannelIndices().length);
			JToggleButton measure = (JToggleButton) find(panel, c -> c instanceof JToggleButton && "Measure".equals(((JToggleButton) c).getText()));
			ProgramDriver.onEdt(() -> {
				measure.doClick();
				return null;
			});
			// one spectrum per channel and sweep
			List<FrequencySpectrum> spectra = waitFor(() -> {
				List<FrequencySpectrum> found = new ArrayList<>();
				for (Object node : Collections.list(panel.getData().rootNode.depthFirstEnumeration())) {
					if (((DefaultMutableTreeNode) node).getUserObject() instanceof FrequencySpectrum) {
						found.add((FrequencySpectrum) ((DefaultMutableTreeNode) node).getUserObject());
					}
				}
				// Returns null until one pass over the tree has found at least two spectra, so
				// waitFor retries.
				return found.size() >= 2 ? found : null;
			});
			// A second click toggles the measurement off.
			ProgramDriver.onEdt(() -> {
				measure.doClick();
				return null;
			});
			// Waits for the streaming thread to end, so the spectra are checked only after the run
			// has stopped.
			waitFor(() -> !MainController.streamer.isAlive());
			ImpedanceModel model = new ImpedanceModel("R100+(R1k|C100n)");
			for (FrequencySpectrum spectrum : spectra) {
				assertEquals(4, spectrum.getFrequencies().length);
				for (int i = 0; i < 4; i++) {
					double f = spectrum.getFrequencies()[i];
					// The i-th frequency must be 100·10^i Hz, within a relative 1e-6.
					assertEquals(100 * Math.pow(10, i), f, 1e-6 * f);
					double[] z = model.impedance(f);
					// Real and imaginary parts share a tolerance of 1e-4·|Z|, so a part near zero
					// is not held to an unreachable relative bound; for example, |Z| = 1000 Ω
					// allows 0.1 Ω on each part.
					assertEquals(z[0], spectrum.getReal()[i], 1e-4 * Math.hypot(z[0], z[1]));
					assertEquals(z[1], spectrum.getImag()[i], 1e-4 * Math.hypot(z[0], z[1]));
				}
			}
		}
	}

	/**
	 * Ok with the scale left as the pane shows it (lin) puts the setup into the tree; opened again
	 * with a double-click on it in the tree, Ok replaces its sweep instead of adding a second one.
	 */
	@Test
	void eisSetupTakesTheLinearScaleAsShown() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epix", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			Scene scene = create(panel, "EIS");
			// The scale box is left untouched, so the sweep from 100 to 400 Hz uses the scale the
			// pane shows.
			FxTestUtil.onFx(() -> {
				((TextField) scene.lookup("#tfFmin")).setText("100");
				((TextField) scene.lookup("#tfFmax")).setText("400");
				((TextField) scene.lookup("#tfSteps")).setText("4");
				((TextField) scene.lookup("#tfAmplitude")).setText("10");
				click(circle(scene, "#apEISChannelSelectionPane", "23"));
				click(circle(scene, "#apExcitationChannelSelectionPane", "33"));
				click(button(scene, "Ok"));
			});
			MeasurementSetup_FrequencySweep setup = (MeasurementSetup_FrequencySweep) waitFor(() -> panel.getData().selectedObject());
			assertEquals(1, setup.getChannelIndices().length);
			// The selected row's bounds are read on the event dispatch thread to aim the
			// double-click inside that row.
			java.awt.Rectangle row = ProgramDriver.onEdt(() -> panel.getData().getPathBounds(panel.getData().getSelectionPath()));
			// invokeLater posts the double-click (click count 2, five pixels into the row) without
			// waiting for it to finish, so the test can go on to find the dialog it opens.
			SwingUtilities.invokeLater(() -> panel.getData().dispatchEvent(new java.awt.event.MouseEvent(panel.getData(), java.awt.event.MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK, row.x + 5, row.y + 5, 2, false, java.awt.event.MouseEvent.BUTTON1)));
			java.awt.Dialog window = waitFor(() -> dialog("Setup Configuration"));
			Scene edit = waitFor(((JFXPanel) waitFor(() -> find(window, c -> c instanceof JFXPanel)))::getScene);
			// Ok without any change should reuse the existing setup rather than add another.
			FxTestUtil.onFx(() -> click(button(edit, "Ok")));
			waitFor(() -> !window.isShowing());
			// Four blocks match the four steps entered; a second sweep added to the setup would
			// change this count.
			assertEquals(4, setup.getBlockCount());
		}
	}

	@Test
	void impedanceSetupTakesTheElectrodesOfItsPortsAndIsMeasured() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epix", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			// Only choose is used here: this dialog may hold several JFXPanels, so the next step
			// searches them for the scene with the electrode grid.
			choose(panel, "Impedance");
			java.awt.Dialog window = waitFor(() -> dialog("Setup Configuration"));
			// the any-to-any panel of the stack's ISX-3 with the MEA electrodes
			Scene scene = waitFor(() -> {
				// Each JFXPanel's scene can still be null; only a scene holding both the selection
				// pane and the MEA1 grid qualifies.
				for (java.awt.Component c : all(window)) {
					Scene s = c instanceof JFXPanel ? ((JFXPanel) c).getScene() : null;
					if (s != null && s.lookup("#apChannelSelection") != null && s.lookup("#apMEA1ChPart1") != null) {
						return s;
					}
				}
				return null;
			});
			FxTestUtil.onFx(() -> {
				// four-point: the port advances C, R, WS, W with each electrode
				for (String label : new String[] {"23", "24", "25", "26"}) {
					click(circle(scene, "#apChannelSelection", label));
				}
				((Button) scene.lookup("#btnAdd")).fire();
			});
			ProgramDriver.typeSweep(window);
			MeasurementSetup2 setup = (MeasurementSetup2) waitFor(() -> panel.getData().selectedObject());
			MeaDevice device = (MeaDevice) program.controller.getConnection().getHandler();
			assertEquals("MEA", setup.getMuxSettings().get(0));
			// List equality is ordered, so the port must hold the electrodes in click order 23,
			// 24, 25, 26.
			assertEquals(List.of("MEA1_Ch23", "MEA1_Ch24", "MEA1_Ch25", "MEA1_Ch26"),
					Arrays.stream(setup.getPortSettings().get(0)).map(device::getChannelName).toList());
			// the stack's ISX-3 measures the sweep; the spectrum goes under the setup's port and its channel
			DefaultMutableTreeNode node = program.measureSpectrum(panel.getData());
			assertEquals("MEA 16 24 32 40", ((DefaultMutableTreeNode) node.getParent()).getUserObject().toString());
			ProgramDriver.assertModelSpectrum((FrequencySpectrum) node.getUserObject());
		}
	}

	/**
	 * Collects every component below the container in pre-order, each followed by its descendants;
	 * the container itself is not included.
	 */
	private static List<java.awt.Component> all(java.awt.Container container) {
		List<java.awt.Component> found = new ArrayList<>();
		for (java.awt.Component c : container.getComponents()) {
			found.add(c);
			if (c instanceof java.awt.Container) {
				found.addAll(all((java.awt.Container) c));
			}
		}
		return found;
	}

	/** Chooses the setup type in the panel and presses "Create". */
	private static void choose(MeasurementPanel panel, String type) throws Exception {
		// The setup type box is recognised as the combo box whose first item is "EFP"; waitFor
		// covers the panel not being built yet.
		JComboBox<?> types = (JComboBox<?>) waitFor(() -> find(panel, c -> c instanceof JComboBox && "EFP".equals(((JComboBox<?>) c).getItemAt(0))));
		ProgramDriver.onEdt(() -> {
			types.setSelectedItem(type);
			return null;
		});
		ProgramDriver.press(panel, "Create");
	}

	/** Chooses the setup type, presses "Create" and returns the scene of the JavaFX setup dialog. */
	private static Scene create(MeasurementPanel panel, String type) throws Exception {
		// Both setup panes open in the dialog titled "Setup Configuration"; the JFXPanel's scene
		// stays null until the FX side sets it, so each step is awaited.
		choose(panel, type);
		java.awt.Dialog window = waitFor(() -> dialog("Setup Configuration"));
		JFXPanel fxPanel = (JFXPanel) waitFor(() -> find(window, c -> c instanceof JFXPanel));
		return waitFor(fxPanel::getScene);
	}

	/** The electrode with this label on MEA1 in the channel selection under the pane. */
	private static Node circle(Scene scene, String pane, String label) {
		// Pane → its #apMEA1ChPart1 child → first child, the grid; each grid cell is a StackPane
		// with the clickable shape at index 0 and its Text label at index 1. A label that is not
		// on the grid makes get() throw.
		ChannelCircleGrid grid = (ChannelCircleGrid) ((Parent) scene.lookup(pane).lookup("#apMEA1ChPart1")).getChildrenUnmodifiable().get(0);
		return grid.getChildren().stream().map(n -> ((StackPane) n).getChildren())
				.filter(c -> label.equals(((Text) c.get(1)).getText())).findFirst().get().get(0);
	}

	private static Node button(Scene scene, String text) {
		// Matches nodes by the button style class and returns the first whose text equals the
		// given text; none makes get() throw.
		return scene.getRoot().lookupAll(".button").stream().filter(n -> text.equals(((Labeled) n).getText())).findFirst().get();
	}

	private static void click(Node node) {
		// The event is fired straight at the node, so no layout, coordinates or focus are needed;
		// handlers see one synthesized primary click with no modifier keys.
		node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null));
	}
}
