package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;

import org.junit.jupiter.api.Test;

/**
 * The CoM1806 tester opened from the Test menu runs its RS232 test against the simulator, whose
 * loopback adapter sends the interface data back on both ports.
 */
class CoM1806TesterTest {

	@Test
	void rs232TestPassesOnBothPorts() throws Exception {
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "com1806", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "CoM1806 Test");
			TesterWindows.fire(TesterWindows.window("Com1806 Tester"), "bRS232");
			Window result = TesterWindows.window("RS232");
			assertEquals("One is: 1\nTwo is: 1", TesterWindows.message(result));
		}
	}
}
