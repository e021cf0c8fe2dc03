package de.dalrero.javagui.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;
import de.dalrero.simulator.InstrumentSimulator;

import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The stimulator module tester, opened from the Test menu ("XChPgStat Test") with a PolyPot
 * connected, sets the repeat count, the start and stop delays and the signal settings of its table
 * and reads them back from the simulator; after "Set Reset Configuration" only the rows set anew.
 */
class StimulatorModulTesterTest {

	@Test
	void settingsAreReadBack() throws Exception {
		// The simulator is told to use port 0 for both its ports, and the program is pointed at
		// the port it reports, so no fixed port has to be free.
		try (InstrumentSimulator sim = InstrumentSimulator.start("--device", "polypot", "--port", "0", "--search-port", "0");
				ProgramDriver program = new ProgramDriver(sim.getPort())) {
			TesterWindows.clickMenu(program.window, "XChPgStat Test");
			Window window = TesterWindows.window("StimulatorModul Tester");
			String[] fields = {"tfRepeatCount", "tfStartDelay", "tfStopDelay"};
			String[] values = {"7", "150", "300"};
			for (int i = 0; i < fields.length; i++) {
				// Each field's set and get buttons are named after it: "tfRepeatCount" gives
				// "bSetRepeatCount" and "bGetRepeatCount".
				TextField field = (TextField) TesterWindows.node(window, fields[i]);
				String value = values[i];
				TesterWindows.fx(() -> {
					field.setText(value);
					return null;
				});
				TesterWindows.click(window, "bSet" + fields[i].substring(2));
				TesterWindows.fx(() -> {
					// The field is zeroed between set and get, so the value asserted can only come
					// from the read back, not from the text typed.
					field.setText("0");
					return null;
				});
				TesterWindows.click(window, "bGet" + fields[i].substring(2));
				assertEquals(value, TesterWindows.fx(field::getText), fields[i]);
			}
			@SuppressWarnings("unchecked")
			TableView<SignalSettingsSetStimulatorModul> table = (TableView<SignalSettingsSetStimulatorModul>) TesterWindows.node(window, "tvSignalSettings");
			// Rows are taken as strings of their four values: the table's items may be replaced by
			// the read back, so comparing the objects would not compare the settings.
			List<String> set = TesterWindows.fx(() -> rows(table));
			TesterWindows.click(window, "bSetSignalSettings");
			TesterWindows.click(window, "bGetSignalSettings");
			assertEquals(set, TesterWindows.fx(() -> rows(table)));
			// a new table after "Set Reset Configuration" reads back alone
			TesterWindows.click(window, "bAddLineSignalSettings");
			// This snapshot includes the added line, so the read back must hold it too.
			set = TesterWindows.fx(() -> rows(table));
			// The reset comes before the set, so the device holds only the rows sent after it.
			TesterWindows.click(window, "bSetResetConfiguration");
			TesterWindows.click(window, "bSetSignalSettings");
			TesterWindows.click(window, "bGetSignalSettings");
			assertEquals(set, TesterWindows.fx(() -> rows(table)));
		}
	}

	/**
	 * The line is start value, target value, duration and sync point, joined by single spaces.
	 */
	private static List<String> rows(TableView<SignalSettingsSetStimulatorModul> table) {
		return table.getItems().stream().map(r -> r.getStartValue() + " " + r.getTargetValue() + " " + r.getDuration() + " " + r.getSyncPoint())
				.collect(Collectors.toList());
	}
}
