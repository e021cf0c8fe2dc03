package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.dialog;
import static de.dalrero.javagui.ProgramDriver.menuItem;
import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

/**
 * Extra ▸ Iso I/O opens the pin configuration: a pin function chosen from a pin's menu is sent
 * with "Set", and "Get" reads the functions back from the device; an output switched on on the
 * "Output" tab reads back as on.
 */
class IsoIoConfigWindowTest {

	@Test
	void setsAPinFunctionAndReadsItBack() throws Exception {
		// an ISX-3 with the Iso I/O option (bit 0x800 of its fourth option word)
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-000B-0123-0A01-02-0059-0059-0059-0800", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			// The click runs later on the Swing thread, so the test thread is free to wait for the
			// dialog.
			SwingUtilities.invokeLater(menuItem(program.window.getJMenuBar(), "Iso I/O")::doClick);
			IsoIOConfigDialog window = (IsoIOConfigDialog) waitFor(() -> dialog("Iso I/O configuration"));
			// The JFXPanel gets its scene after the dialog opens, so it is awaited.
			Scene scene = waitFor(() -> window.fxPanel.getScene());
			// the command line (hidden in the narrow layout) lists the functions read back
			java.lang.reflect.Field cmdLineField = IsoIOPortSelectionPanelController.class.getDeclaredField("txtAreaCmdLine");
			cmdLineField.setAccessible(true);
			TextArea cmdLine = (TextArea) cmdLineField.get(waitFor(() -> window.portSelectionPanel));

			AtomicReference<String> pin = new AtomicReference<>();
			// Everything runs in one FX step, so Set sends the pin's new function and Get follows
			// Set.
			FxTestUtil.onFx(() -> {
				Label label = findOutputPin(scene.getRoot());
				pin.set(label.getText());
				for (MenuItem item : label.getContextMenu().getItems()) {
					if (item.getText().equals("Output")) {
						item.fire();
					}
				}
				((Button) scene.lookup("#btnSetChannelSelection")).fire();
				((Button) scene.lookup("#btnGetChannelSelection")).fire();
			});
			// The reply to Get arrives later, so this waits for the pin's line. The "\n" in the
			// check makes "Output" the whole function name.
			String read = waitFor(() -> cmdLine.getText().contains("Pin " + pin.get() + ":") ? cmdLine.getText() : null);
			assertTrue(read.contains("Pin " + pin.get() + ": Output\n"), read);
			// The dialog is disposed before try-with-resources closes the program and the
			// simulator.
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	/**
	 * The pin made an output has a box on the "Output" tab: checked and sent with its "Set", it
	 * reads back from the device (the outputs' status) as the one output that is on.
	 */
	@Test
	void switchesAnOutputOnAndReadsItBack() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--id", "01-000B-0123-0A01-02-0059-0059-0059-0800", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			SwingUtilities.invokeLater(menuItem(program.window.getJMenuBar(), "Iso I/O")::doClick);
			IsoIOConfigDialog window = (IsoIOConfigDialog) waitFor(() -> dialog("Iso I/O configuration"));
			Scene scene = waitFor(() -> window.fxPanel.getScene());
			AtomicReference<Label> pin = new AtomicReference<>();
			FxTestUtil.onFx(() -> {
				// output 4 of bank 1
				pin.set((Label) scene.getRoot().lookupAll(".label").stream()
						.filter(n -> "34".equals(((Label) n).getText()) && ((Label) n).getContextMenu() != null).findFirst().get());
				// The pin must be an output and sent first, since only outputs get a box on the
				// "Output" tab.
				pin.get().getContextMenu().getItems().stream().filter(i -> "Output".equals(i.getText())).findFirst().get().fire();
				((Button) scene.lookup("#btnSetChannelSelection")).fire();
			});
			// The Output tab and its content are awaited; they are read on the FX thread.
			Parent output = waitFor(() -> FxTestUtil.fx(() -> ((TabPane) scene.lookup("#tabPaneSettings")).getTabs().stream()
					.filter(t -> "Output".equals(t.getText())).map(t -> (Parent) t.getContent()).findFirst().orElse(null)));
			GridPane boxes = (GridPane) output.lookup("#gpPinCheckbox");
			FxTestUtil.onFx(() -> {
				// The box is checked, then Set and Get are fired in order in the same FX step.
				box(boxes, pin.get().getText()).setSelected(true);
				((Button) output.lookup("#btnSetSettings")).fire();
				((Button) output.lookup("#btnGetSettings")).fire();
			});
			// Every pin label on the tab is checked: only the chosen pin's box reads back as on,
			// and all others as off.
			for (Node n : boxes.getChildren()) {
				if (n instanceof Label) {
					assertEquals(pin.get().getText().equals(((Label) n).getText()), FxTestUtil.fx(() -> box(boxes, ((Label) n).getText()).isSelected()), ((Label) n).getText());
				}
			}
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	/** The box under the pin's number on the "Output" tab. */
	private static CheckBox box(GridPane boxes, String pin) {
		// A label and its box share a grid column. Every box needs a column index set, since
		// getColumnIndex returns null otherwise.
		Node label = boxes.getChildren().stream().filter(n -> n instanceof Label && pin.equals(((Label) n).getText())).findFirst().get();
		return (CheckBox) boxes.getChildren().stream()
				.filter(n -> n instanceof CheckBox && GridPane.getColumnIndex(n).equals(GridPane.getColumnIndex(label))).findFirst().get();
	}

	/** The first pin label whose menu offers "Output". */
	private static Label findOutputPin(Parent parent) {
		// The search is depth-first in child order, so the first matching label wins; it returns
		// null if no label offers "Output".
		for (Node n : parent.getChildrenUnmodifiable()) {
			if (n instanceof Label && ((Label) n).getContextMenu() != null
					&& ((Label) n).getContextMenu().getItems().stream().anyMatch(i -> "Output".equals(i.getText()))) {
				return (Label) n;
			}
			if (n instanceof Parent) {
				Label found = findOutputPin((Parent) n);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
