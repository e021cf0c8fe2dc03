/*
 * Edits a frequency-sweep impedance setup in a JavaFX pane inside a Swing dialog. initialize fills
 * the scale choices. configure then builds an excitation channel selector without select-all and a
 * measurement selector with it, and copies the first entries of a given setup into the fields. On
 * OK the fields are parsed. A non-zero amplitude leads to await, which writes one block, the
 * measured channels and the first excitation channel into a MeasurementSetup_FrequencySweep,
 * closes the dialog and passes mode 0 to the panel. A zero amplitude only prints a message, and
 * the dialog stays open.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.utility.selectionpanelsfx.EpixMeaChannelSelectionPaneController;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;

public class EpixEISMeasurementSetupConfigurationPaneController extends VBox implements Initializable {

	private JDialog dialog;
	private MeasurementPanel controlPanel;
	private Device device;

	private BaseSetup setup = null;

	// channels
	private EpixMeaChannelSelectionPaneController eisChannels = null;
	private EpixMeaChannelSelectionPaneController excitationChannels = null;
	
	/**
	 * The channel selections as read on the last OK.
	 */
	private ArrayList<Integer> excitationChannelIds = null;
	private ArrayList<Integer> eisChannelIds = null;
	
	/**
	 * Field values parsed on OK; the amplitude decides whether await runs.
	 */
	private double minFrequency = 0;
	private double maxFrequency = 0;
	private int stepCount = 0;
	private int scaleIndex = 0;
	private double amplitude = 0;

	@FXML
	private AnchorPane apEISChannelSelectionPane;

	@FXML
	private AnchorPane apExcitationChannelSelectionPane;

	@FXML
	private Button btnCancel;

	@FXML
	private Button btnOk;

	@FXML
	private ComboBox<String> cbScale;

	@FXML
	private Tab tabChannelSettings;

	@FXML
	private Tab tabExcitation;

	@FXML
	private TextField tfAmplitude;

	@FXML
	private TextField tfFmax;

	@FXML
	private TextField tfFmin;

	@FXML
	private TextField tfSteps;

	@FXML
	private TabPane tpRoot;

	@FXML
	void bCancelOnMouseClicked(MouseEvent event) {
		// Cancel writes nothing to the setup.
		dialog.dispose();
	}

	@FXML
	void bOkOnMouseClicked(MouseEvent event) {
		
		excitationChannelIds = excitationChannels.getSelectedChannels();
		eisChannelIds = eisChannels.getSelectedChannels();
		
		// These fields have no input filter, so empty or non-numeric text throws
		// NumberFormatException here and the handler ends with the dialog still open.
		minFrequency = Double.parseDouble(tfFmin.getText());
		maxFrequency = Double.parseDouble(tfFmax.getText());
		stepCount = Integer.parseInt(tfSteps.getText());
		// "lin" gives 0 and any other item, here "log", gives 1.
		scaleIndex = cbScale.getSelectionModel().getSelectedItem().equals("lin") ? 0 : 1;
		amplitude = Double.parseDouble(tfAmplitude.getText());
		
		// The only completeness check is the amplitude, so "0" or "0.0" blocks the save while the
		// other fields are not checked.
		boolean allDataFilled = (this.amplitude != 0);
		
		if(allDataFilled) {await();} else {
		
			System.out.println("Missing input");
			
		}
		
		return;
		
	}
	
	private void await() {
			
		// A setup passed to configure is reused: OK replaces its block with the one edited.
		if (setup == null) {			
			setup = new MeasurementSetup_FrequencySweep();
			setup.setName("setup");
			setup.setDevice(device);			

		}
		
		((MeasurementSetup_FrequencySweep)setup).setChannelIndices(MathUtil.toIntArray(eisChannelIds));
		
		
		
		// The fields are parsed again. The block gets min, max, steps and scale index, then a
		// fixed 1, the amplitude and fixed zeros; clearBlocks first leaves it the only block.
		double minF = Double.parseDouble(tfFmin.getText());
		double maxF = Double.parseDouble(tfFmax.getText());
		int stepCount = Integer.parseInt(tfSteps.getText());
		int scaleIndex = cbScale.getSelectionModel().getSelectedItem().equals("lin") ? 0 : 1;
		double amp = Double.parseDouble(tfAmplitude.getText());
		
		((MeasurementSetup_FrequencySweep)setup).clearBlocks();
		((MeasurementSetup_FrequencySweep)setup).addBlock(minF, maxF, stepCount,
				scaleIndex, 1, amp, 0, 0, 0, 0, 0);
		((MeasurementSetup_FrequencySweep)setup).setChannelSelection(excitationChannelIds.get(0));
		
		// Reached only once the block and the first selected excitation channel are stored. With
		// no excitation channel selected, get(0) throws before this point.
		dialog.dispose();
		
		if (controlPanel != null) {
			// This pane always reports measure mode 0.
			controlPanel.applyMeasurement(0, setup);
		}
		
	}
	
	/**
	 * Must run after FXML loading, because it adds the selectors to injected anchor panes.
	 */
	public final void configure(Device device, JDialog dialog, MeasurementPanel controllPanel, BaseSetup setup) {

		this.device = device;
		this.dialog = dialog;
		this.controlPanel = controllPanel;
		this.setup = setup;

		//
		// MEASUREMENT
		//
		
		excitationChannels = new EpixMeaChannelSelectionPaneController(device,false);
		excitationChannels.setSelectAllVisible(false);
		AnchorPane.setBottomAnchor(excitationChannels, 0.0);
		AnchorPane.setTopAnchor(excitationChannels, 0.0);
		AnchorPane.setLeftAnchor(excitationChannels, 0.0);
		AnchorPane.setRightAnchor(excitationChannels, 0.0);
		apExcitationChannelSelectionPane.getChildren().add(excitationChannels);
		
		eisChannels = new EpixMeaChannelSelectionPaneController(device);
		eisChannels.setSelectAllVisible(true);
		AnchorPane.setBottomAnchor(eisChannels, 0.0);
		AnchorPane.setTopAnchor(eisChannels, 0.0);
		AnchorPane.setLeftAnchor(eisChannels, 0.0);
		AnchorPane.setRightAnchor(eisChannels, 0.0);
		apEISChannelSelectionPane.getChildren().add(eisChannels);

		// With no setup, the text fields stay empty and the scale stays on "lin".
		if (this.setup == null)
			return;

		//
		// LOAD DATA FROM SETUP
		//

		double minF = ((MeasurementSetup_FrequencySweep)this.setup).getFrequencies()[0];
		// Only index 0 of each array is read, which matches the single block OK writes. An empty
		// array throws ArrayIndexOutOfBoundsException.
		double maxF = ((MeasurementSetup_FrequencySweep)this.setup).getAmplitudes()[0];
		int stepCount = ((MeasurementSetup_FrequencySweep)this.setup).getFrequencyIndices()[0];
		double amp = ((MeasurementSetup_FrequencySweep)this.setup).getDelays()[0];
		int scaleIndex = ((MeasurementSetup_FrequencySweep)this.setup).getStimulatorIndices()[0];
		
		tfFmin.setText(Double.toString(minF));
		tfFmax.setText(Double.toString(maxF));
		tfSteps.setText(Integer.toString(stepCount));
		tfAmplitude.setText(Double.toString(amp));
		// The stored index selects by position, so 0 is "lin" and 1 is "log".
		cbScale.getSelectionModel().select(scaleIndex);
		
		// Measured channels restore only their selection, while the excitation selector takes the
		// full loadSetup.
		eisChannels.loadSetupSelectionOnly(this.setup);
		excitationChannels.loadSetup(this.setup);
		
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// Item order makes index 0 "lin", which matches the 0/1 mapping used on save and load.
		for (String s : new String [] {"lin","log"}) cbScale.getItems().add(s);
		cbScale.getSelectionModel().select(0);
		
	}
	
}
