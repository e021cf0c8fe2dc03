package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

/**
 * With an Epcos device the Test menu's "ISX3v2 Test" opens its test window; channel 1 set to
 * potentiostat at 1 V (DAC 3.0 V), MeasureTest and Sample Ctrl plot the voltage and the current
 * the simulator's model (100 kOhm) draws; Compensate after BatteryTest measures no offset.
 */
class EpcosTesterTest {

	/** The plot windows the tests took so far. */
	private static final Set<Window> shown = new HashSet<>();

	@Test
	void measureSampleAndCompensateReadTheModel() throws Exception {
		// The program connects to whatever port the simulator reports back, so no fixed port is
		// assumed here.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "epcos", "--port", "0", "--search-port", "0", "--model", "R100k");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "ISX3v2 Test");
			Window tester = TesterWindows.window("EpcosTester");
			ProgramDriver.press(tester, "Mode");
			Window mode = TesterWindows.window("Mode Select");
			ProgramDriver.onEdt(() -> {
				((JCheckBox) ProgramDriver.find(mode, c -> c instanceof JCheckBox && "CH1".equals(((JCheckBox) c).getText()))).setSelected(true);
				((JComboBox<?>) ProgramDriver.find(mode, c -> c instanceof JComboBox)).setSelectedItem("Potentiostat");
				return null;
			});
			ProgramDriver.press(mode, "OK");
			ProgramDriver.press(tester, "DAC Ctrl");
			Window dac = TesterWindows.window("DAC Value");
			ProgramDriver.onEdt(() -> {
				((JTextField) ProgramDriver.find(dac, c -> c instanceof JTextField && "0.0".equals(((JTextField) c).getText()))).setText("3.0");
				return null;
			});
			ProgramDriver.press(dac, "OK");
			// MeasureTest is pressed only once the DAC dialog has closed, so its OK with 3.0 has
			// taken effect before measuring.
			ProgramDriver.waitFor(() -> !dac.isShowing());
			ProgramDriver.press(tester, "MeasureTest");
			Signal[] measured = samples(tester, "MeasureTest");
			// Index 1 is the voltage and 0 the current; sample 1 exists because samples() waits
			// for three. With 1 V across 100 kOhm the current is 1 / 100e3 A, that is 10 in uA.
			assertEquals(1.0, measured[1].getYAt(1), 1e-6);
			assertEquals(1.0 / 100e3 * 1e6, measured[0].getYAt(1), 1e-6);

			// Sample Ctrl: power, set SampleFreq (500k) and sample plot the same
			ProgramDriver.press(tester, "Sample Ctrl");
			// The sampling dialog is recognised by its "sample" toggle rather than by a title.
			Window sampling = ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && ProgramDriver.find(w, c -> c instanceof JToggleButton && "sample".equals(((JToggleButton) c).getText())) != null) {
						return w;
					}
				}
				return null;
			});
			ProgramDriver.press(sampling, "power");
			ProgramDriver.press(sampling, "set SampleFreq");
			ProgramDriver.press(TesterWindows.window("Input"), "OK");
			ProgramDriver.press(sampling, "sample");
			Signal[] sampled = samples(sampling, "sample");
			assertEquals(1.0, sampled[1].getYAt(1), 1e-6);
			assertEquals(1.0 / 100e3 * 1e6, sampled[0].getYAt(1), 1e-6);

			// BatteryTest (100 uA into the 100k: each sample turns the current) leaves samples
			// queued; Compensate takes none of them: without control no current flows
			ProgramDriver.press(tester, "BatteryTest");
			ProgramDriver.press(TesterWindows.window("Battery Cycle"), "OK");
			samples(tester, "BatteryTest");
			// Compensate is pressed only after the "Battery Cycle" thread has ended, so no cycle
			// drives the current while it measures.
			ProgramDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Battery Cycle")));
			ProgramDriver.press(tester, "Compensate");
			Window message = TesterWindows.window("Message");
			assertEquals("Current offset: 0.0 uA", TesterWindows.message(message));
		}
	}

	/**
	 * The current and voltage of the plot window that the toggle opened, once it holds three
	 * samples; then releases the toggle.
	 */
	private static Signal[] samples(Window owner, String toggle) throws Exception {
		PlotWindow plot = ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof PlotWindow && w.isShowing() && !shown.contains(w)) {
					return (PlotWindow) w;
				}
			}
			return null;
		});
		// Recording the window makes a later call skip it, so BatteryTest's plot is not mistaken
		// for MeasureTest's.
		shown.add(plot);
		Signal current = (Signal) plot.getPlotters().get(0).getSignals().get(0);
		Signal voltage = (Signal) plot.getPlotters().get(1).getSignals().get(0);
		// Requiring more than two samples in both signals guarantees getYAt(1) reads a real value.
		ProgramDriver.waitFor(() -> voltage.getLength() > 2 && current.getLength() > 2);
		// Pressing the toggle again releases it and ends the run that opened the plot.
		ProgramDriver.press(owner, toggle);
		return new Signal[] {current, voltage};
	}
}
