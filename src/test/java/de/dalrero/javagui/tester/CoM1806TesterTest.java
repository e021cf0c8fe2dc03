package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The CoM1806 tester opened from the Test menu runs its RS232 test against the simulator, whose
 * loopback adapter sends the interface data back on both ports, and reads back what its dialogs
 * set: the slow GPIO outputs (on the inputs), a PWM duty cycle, the RS232 sink and output register
 * and a stepper controller register.
 */
class CoM1806TesterTest {

	@Test
	void testsRunAndSettingsReadBack() throws Exception {
		// Resources close in reverse order: the program first, then the simulator.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "com1806", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "CoM1806 Test");
			Window tester = TesterWindows.window("Com1806 Tester");
			TesterWindows.fire(tester, "bRS232");
			Window result = TesterWindows.window("RS232");
			// Both ports answer 1 because the simulator's loopback adapter sends the data back.
			assertEquals("One is: 1\nTwo is: 1", TesterWindows.message(result));
			ProgramDriver.onEdt(() -> {
				result.dispose();
				return null;
			});

			// GPIO slow: the dialog opens on its three reads; outputs 1 and 6 set show on the inputs
			TesterWindows.click(tester, "bGPIOSlow");
			Parent gpio = TesterWindows.stageRoot("test GPIO slow");
			List<CheckBox> lines = TesterWindows.nodes(gpio, CheckBox.class);
			Button setOutputs = button(gpio, "set", 1), getInputs = button(gpio, "get", 2);
			TesterWindows.fx(() -> {
				// Check boxes 24 and 29 are outputs 1 and 6; they read back at inputs 48 and 53,
				// the first and sixth of the seven compared.
				lines.get(24).setSelected(true);
				lines.get(29).setSelected(true);
				setOutputs.fire();
				getInputs.fire();
				return null;
			});
			assertEquals("[true, false, false, false, false, true, false]",
					TesterWindows.fx(() -> Arrays.toString(lines.subList(48, 55).stream().map(CheckBox::isSelected).toArray())));
			close(gpio);

			// PWM bank A: duty cycle of pin 2 set, read again on choosing pin 2 after pin 3
			TesterWindows.click(tester, "bPWM");
			Parent pwm = TesterWindows.stageRoot("test PWM");
			List<ComboBox> combos = TesterWindows.nodes(pwm, ComboBox.class);
			@SuppressWarnings("unchecked")
			ComboBox<String> pin = combos.stream().filter(c -> c.getItems().size() == 15).findFirst().get();
			@SuppressWarnings("unchecked")
			List<ComboBox<String>> duty = (List) combos.stream().filter(c -> c.getItems().size() == 4095).limit(2).toList();
			Button setDuty = button(pwm, "set", 3);
			String shown = TesterWindows.fx(() -> {
				pin.setValue("2");
				duty.get(0).setValue("100");
				duty.get(1).setValue("ffe");
				setDuty.fire();
				// Overwritten and the pin switched away and back, so "100 ffe" can only come from
				// reading the stored duty cycle again.
				duty.get(0).setValue("5");
				duty.get(1).setValue("6");
				pin.setValue("3");
				pin.setValue("2");
				return duty.get(0).getValue() + " " + duty.get(1).getValue();
			});
			assertEquals("100 ffe", shown);
			close(pwm);

			// RS232 And RS485: the sink of UART 1 and the output register of RS232 A
			TesterWindows.click(tester, "bRS232AndRS485");
			Parent rs = TesterWindows.stageRoot("test RS232 and RS485");
			List<ComboBox> boxes = TesterWindows.nodes(rs, ComboBox.class);
			List<CheckBox> pins = TesterWindows.nodes(rs, CheckBox.class);
			Button set = button(rs, "set", 0), get = button(rs, "get", 0);
			String[] read = TesterWindows.fx(() -> {
				@SuppressWarnings("unchecked")
				ComboBox<String> function = boxes.get(0), sink = boxes.get(4), data = boxes.get(5);
				function.setValue("UART Rx data sink");
				sink.setValue("High speed USB");
				set.fire();
				// Changed before get, so the value read shows what the device returned; item texts
				// must match the combo entries exactly.
				sink.setValue("Isolatod low-level interface");
				get.fire();
				String sinkRead = sink.getValue();
				function.setValue("interface data");
				data.setValue("Output register (for RS232 only)");
				pins.get(3).setSelected(true);
				set.fire();
				// Unchecked before get, so a checked box afterwards can only come from the
				// register read; boxes 2 and 3 are Tx1 and Tx2.
				pins.get(3).setSelected(false);
				get.fire();
				return new String[] {sinkRead, pins.get(2).isSelected() + " " + pins.get(3).isSelected()};
			});
			assertEquals("High speed USB", read[0]);
			assertEquals("false true", read[1], "Tx1, Tx2");
			close(rs);

			// Steppermotor Register: register 7 of controllers 1 and 3 written and answered
			TesterWindows.click(tester, "bSteppermotorRegister");
			Parent stepper = TesterWindows.stageRoot("Steppermotor register access");
			List<CheckBox> controllers = TesterWindows.nodes(stepper, CheckBox.class);
			List<TextField> fields = TesterWindows.nodes(stepper, TextField.class);
			ComboBox<?> motors = TesterWindows.nodes(stepper, ComboBox.class).get(0);
			Button send = button(stepper, "send", 0);
			String answer = TesterWindows.fx(() -> {
				controllers.get(0).setSelected(true);
				controllers.get(2).setSelected(true);
				// Register 7 goes to controllers 1 and 3 (boxes 0 and 2); the answer lists them in
				// the motor box and shows the data without spaces.
				fields.get(0).setText("07");
				fields.get(1).setText("11 22 33 44");
				send.fire();
				return motors.getItems() + " " + fields.get(1).getText();
			});
			assertEquals("[1, 3] 11223344", answer);
			// then register 7 of controller 2 alone: only its answer shows
			answer = TesterWindows.fx(() -> {
				controllers.get(0).setSelected(false);
				controllers.get(2).setSelected(false);
				controllers.get(1).setSelected(true);
				fields.get(1).setText("55 66 77 88");
				send.fire();
				return motors.getItems() + " " + fields.get(1).getText();
			});
			assertEquals("[2] 55667788", answer);
			close(stepper);
			// An "Error" stage would mean the tester reported a timeout.
			assertNull(TesterWindows.fx(() -> javafx.stage.Window.getWindows().stream()
					.filter(w -> w instanceof javafx.stage.Stage && "Error".equals(((javafx.stage.Stage) w).getTitle())).findFirst().orElse(null)),
					"no timeout shown");
		}
	}

	/** The nth button with this text under the root. */
	private static Button button(Parent root, String text, int n) throws Exception {
		// n counts from 0 among buttons with this text; get throws if there are fewer than n + 1
		// of them.
		return TesterWindows.nodes(root, Button.class).stream().filter(b -> text.equals(b.getText())).toList().get(n);
	}

	/** Closes the dialog of this root (its window). */
	private static void close(Parent root) throws Exception {
		TesterWindows.fx(() -> {
			root.getScene().getWindow().hide();
			return null;
		});
	}
}
