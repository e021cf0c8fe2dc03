/*
 * Drives the capillary chip window, whose JavaFX scene sits in a Swing JFXPanel, against a
 * simulated device. The HV tester it opens sends the entered voltage and enable state, and the
 * test checks the value the simulator received. The same scene then queries the internal ADC on
 * channel 0 and shows two temperature labels, which the test polls until they hold real readings.
 */
package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The HV tester, opened from the capillary chip window of the program, switches the device's high
 * voltage output on at the voltage entered. It reads nothing back: the simulator's output is checked,
 * and read through the window's internal ADC (channel 0). The window shows the device's temperatures.
 */
class HvTesterTest {

	@Test
	void highVoltageIsSetOnTheDevice() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "mince", "--port", "0", "--search-port", "0", "--temperature", "24");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			Window mince = TesterWindows.window("ChipGenie edition E2");
			// The panel's scene is attached after the window shows, so the test waits for a
			// non-null scene before looking up any nodes.
			JFXPanel panel = (JFXPanel) ProgramDriver.waitFor(() -> ProgramDriver.find(mince, c -> c instanceof JFXPanel && ((JFXPanel) c).getScene() != null));
			// Found by its text, not an id, and polled, since the scene's nodes may still be
			// building.
			Button hv = ProgramDriver.waitFor(() -> TesterWindows.nodes(panel.getScene().getRoot(), Button.class).stream()
					.filter(b -> "Test HV".equals(b.getText())).findFirst().orElse(null));
			TesterWindows.click(hv);
			Window tester = TesterWindows.window("HVTester");
			TextField voltage = (TextField) TesterWindows.node(tester, "tfVoltage");
			RadioButton enable = (RadioButton) TesterWindows.node(tester, "rbEnable");
			TesterWindows.fx(() -> {
				voltage.setText("2.5");
				enable.setSelected(true);
				return null;
			});
			TesterWindows.click(tester, "bSetSettings");
			// A reading of 0 counts as not yet arrived; only a positive value ends the wait, and
			// it must then equal 2.5.
			assertEquals(2.5, ProgramDriver.waitFor(() -> sim.getHighVoltage() > 0 ? sim.getHighVoltage() : null), 1e-6);

			Node root = panel.getScene().getRoot();
			TesterWindows.fx(() -> {
				((TextField) root.lookup("#tfChannelADC")).setText("0");
				return null;
			});
			TesterWindows.click(TesterWindows.nodes(panel.getScene().getRoot(), Button.class).stream()
					.filter(b -> "Send Internal ADCCMnd".equals(b.getText())).findFirst().get());
			Label adc = (Label) root.lookup("#lInternalADCAnswer");
			// Waits for the "Answer" prefix, so any earlier placeholder text is never compared.
			assertEquals("Answer: 2.5", ProgramDriver.waitFor(() -> TesterWindows.fx(() -> adc.getText().startsWith("Answer") ? adc.getText() : null)));
			Label sensor1 = (Label) root.lookup("#lTemperature1"), sensor2 = (Label) root.lookup("#lTemperature2");
			// The second sensor reads 0.5 °C above the simulator's --temperature 24; waiting for
			// its "°C" suffix means both labels are filled.
			assertEquals("24 °C 24.5 °C", ProgramDriver.waitFor(() -> TesterWindows.fx(() -> sensor2.getText().endsWith("°C") ? sensor1.getText() + " " + sensor2.getText() : null)));
		}
	}
}
