package de.dalrero.javagui.gui.fx;

import static de.dalrero.javagui.ProgramDriver.dialog;
import static de.dalrero.javagui.ProgramDriver.find;
import static de.dalrero.javagui.ProgramDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.EITSetupDialog;
import de.dalrero.javagui.gui.MeasurementPanel;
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
 * sheet); Ok puts a setup of the chosen channels into the data tree.
 */
class TimeDataSetupWindowTest {

	@Test
	void okPutsTheSetupIntoTheTree() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "csx", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			MeasurementPanel panel = (MeasurementPanel) program.window.getDeviceView();
			SwingUtilities.invokeLater(() -> new EITSetupDialog(program.window, program.controller.getConnection().getHandler(), 9, panel, false)
					.setVisible(true));
			java.awt.Dialog window = waitFor(() -> dialog("Timedata Setup Configuration"));
			JFXPanel fxPanel = (JFXPanel) waitFor(() -> find(window, c -> c instanceof JFXPanel));
			Scene scene = waitFor(fxPanel::getScene);
			FxTestUtil.onFx(() -> {
				((TextField) scene.lookup("#tfChannels")).setText("3, 5");
				Node ok = scene.getRoot().getChildrenUnmodifiable().stream()
						.filter(n -> n instanceof Labeled && "Ok".equals(((Labeled) n).getText())).findFirst().get();
				ok.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, true, false, false, null));
			});
			MeasurementSetup_SCX_Timedata setup = waitFor(() -> {
				DefaultMutableTreeNode root = panel.getData().rootNode;
				for (int i = 0; i < root.getChildCount(); i++) {
					Object o = ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject();
					if (o instanceof MeasurementSetup_SCX_Timedata) {
						return (MeasurementSetup_SCX_Timedata) o;
					}
				}
				return null;
			});
			assertEquals(2, setup.getSelectedChannels().size());
			assertEquals(5, setup.getSelectedChannels().get(1)[0].intValue());
		}
	}
}
