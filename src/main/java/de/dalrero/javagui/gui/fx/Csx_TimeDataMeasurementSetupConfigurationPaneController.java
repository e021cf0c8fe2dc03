package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_SCX_Timedata;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

/**
 * Setup pane of the time data measurement (measurement mode 9): the contact board and the measured
 * channels. Ok builds the setup and hands it to the measurement panel; Cancel closes the dialog.
 */
public class Csx_TimeDataMeasurementSetupConfigurationPaneController implements Initializable {

	@FXML TextField tfContactBoard;
	/** channels as a list, e.g. "1, 2, 5" */
	@FXML TextField tfChannels;
	@FXML Label lStatus;

	private Device device;
	private int measureMode;
	private JDialog dialog;
	private MeasurementPanel controlPanel;
	private MeasurementSetup_SCX_Timedata setup;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// -1 stays shown until loadSetup replaces it with the setup's board.
		tfContactBoard.setText("-1");
	}

	/**
	 * Shows a setup (a new one when the given one is not a time data setup).
	 */
	public final void loadSetup(Device device, int measureMode, JDialog dialog, MeasurementPanel controlPanel, BaseSetup setup) {
		this.device = device;
		this.measureMode = measureMode;
		this.dialog = dialog;
		this.controlPanel = controlPanel;
		// A setup of another type is replaced, not converted, so Ok fills a fresh instance.
		this.setup = setup instanceof MeasurementSetup_SCX_Timedata ? (MeasurementSetup_SCX_Timedata) setup : new MeasurementSetup_SCX_Timedata();
		tfContactBoard.setText(Integer.toString(this.setup.getContactBoard()));
		StringBuilder channels = new StringBuilder();
		if (this.setup.getSelectedChannels() != null) {
			for (Integer[] channel : this.setup.getSelectedChannels()) {
				// Only the first entry of each channel, the bank number, is shown; the electrode
				// selections are rebuilt on Ok.
				channels.append(channels.length() == 0 ? "" : ", ").append(channel[0]);
			}
		}
		tfChannels.setText(channels.toString());
	}

	@FXML
	void bOkOnMouseClicked(MouseEvent event) {
		ArrayList<Integer[]> channels = new ArrayList<>();
		try {
			// The board is stored before the channels are parsed, so a bad channel list still
			// leaves the new board on the setup.
			setup.setContactBoard(Integer.parseInt(tfContactBoard.getText().trim()));
			// Commas, semicolons and whitespace all separate, so "1; 2 5" gives 1, 2 and 5. A
			// leading separator yields an empty first part, which is skipped.
			for (String part : tfChannels.getText().split("[,;\\s]+")) {
				// a channel is a bank of the CSX (1 to 8) with its four electrode selections (C, R,
				// WS, W as CsxDevice reads them): C and W on the bank's first electrode
				if (!part.isEmpty()) channels.add(new Integer[] { Integer.valueOf(part), 1, 0, 0, 1 });
			}
		} catch (NumberFormatException e) {
			lStatus.setText("Invalid number: " + e.getMessage());
			return;
		}
		// An empty list keeps the dialog open and leaves the setup's channels unchanged.
		if (channels.isEmpty()) {
			lStatus.setText("Select at least one channel");
			return;
		}
		setup.setSelectedChannels(channels);
		// The dialog closes before the setup is applied; with no control panel the setup is only
		// stored.
		dialog.dispose();
		if (controlPanel != null) {
			controlPanel.applyMeasurement(measureMode, setup);
		}
	}

	@FXML
	void bCancelOnMouseClicked(MouseEvent event) {
		dialog.dispose();
	}
}
