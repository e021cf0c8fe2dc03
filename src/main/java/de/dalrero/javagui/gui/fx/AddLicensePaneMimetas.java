/*
 * Lets the user choose a .lic license file by file chooser, by drag and drop or by typing a path.
 * On send, the file is read as space-separated hex text, converted to ints and sent to the device
 * as a license command. Power is switched off through MimetasMainWindow before sending and
 * switched back on afterwards. Success is reported only when the hardware then reports
 * compensation, in which case the compensation tab and the owning about screen are refreshed. The
 * window and the about screen must be set through the setters before either button is used.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class AddLicensePaneMimetas extends AnchorPane implements Initializable{

	private MimetasMainWindow measurementWindow;
	private AboutMimetasScreen aboutScreen;
	
	/**
	 * Resolved in initialize and passed to every info alert so the alerts use the Mimetas style.
	 */
	String styleSheet;
	
	@FXML
	private VBox apRootPane;
	
	/**
	 * The only source of the path used for sending; it is filled by the chooser, by a drop, or by
	 * typing.
	 */
	@FXML
	TextField tfFilePath;
	
	@FXML
	private VBox vbInfoBox;

	
	public AddLicensePaneMimetas() {
	}
	
	@FXML
	void bLoadOnAction(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Choose License File");
		// Starts in the user's home directory and offers only *.lic files.
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		ExtensionFilter filter1 = new ExtensionFilter("LIC", "*.lic");
		fileChooser.getExtensionFilters().addAll(filter1);
		
		File file = fileChooser.showOpenDialog(measurementWindow.getStage());
		// Cancelling the chooser leaves the current path untouched.
		if(file == null)
			return;

		String path = file.getAbsolutePath();
		
		tfFilePath.setText(path);
		
	}

	@FXML
	void bSendOnAction(ActionEvent event) throws IOException {
		
		// A null text ends silently; blank text, or a trimmed path not ending in .lic
		// (case-sensitive), shows an alert instead.
		if(tfFilePath.getText() == null)
			return;
		else if(tfFilePath.getText().trim().isEmpty()) {
			FxUtils.showInfoAlert(
					"Please add a path to a license file.",
					"No File Path",
					styleSheet);
			return;
		}
		else if(!tfFilePath.getText().trim().endsWith(".lic")) {
			FxUtils.showInfoAlert("Please add a path to a correct license file.", "Wrong File Format", styleSheet);
			return;
		}
		
		
		String path = tfFilePath.getText().trim();
		
		String hex = "";
		
		// Each line is followed by one space, so the lines "1F 20" and "A0" give "1F 20 A0 "; file
		// errors propagate to the caller as IOException.
		BufferedReader br = new BufferedReader(new FileReader(new File(path)));
		String s = br.readLine();
		
		for(;s != null;) {
			hex += s + " ";
			s = br.readLine();
		}
		br.close();
		
		// Any token that is not valid hex throws NumberFormatException here, before power is
		// switched off.
		int[] license = parseHexValues(hex);
		
		Label lAddFeature = new Label("Adding new Feature...");
		vbInfoBox.getChildren().addAll(lAddFeature);
		
		// The device is powered down before the license goes out and powered up again at the end
		// of this method.
		MimetasMainWindow.sendPowerCommandWithAck(false, measurementWindow.getMainController());

		MainController mainCont = measurementWindow.getMainController();
		CommLink commLink = mainCont.getCommLink();
		measurementWindow.getMainController().getConnection().getHandler();
		
		
		boolean success;
		// A false return from sendCommand is taken as an invalid license, and the feature check is
		// skipped.
		if(!(success = commLink.sendCommand(Device.parseLicense(license)))) {
			lAddFeature.setText("activation of the license was not successfull\n- the license was invalid");
		}
		else {
			/*
			 * Refresh Compensation-tab and the about page
			 */
			measurementWindow.getMainController().getCommLink().fetchMeasurement(true);
			
			measurementWindow.getHardware().checkAdditionalFeatures();
			
			// Activation counts as successful only when the handler is an OrganoPlateDevice that
			// reports compensation and the tab list is not null.
			if(!(measurementWindow.getMainController().getConnection().getHandler() instanceof OrganoPlateDevice)
				|| !((OrganoPlateDevice)measurementWindow.getMainController().getConnection().getHandler()).isCompensationAvailable()
				|| measurementWindow.getMeasurementWindowController().getTabPane().getTabs() == null) {
				lAddFeature.setText("activation of the license was not successfull");
			}
			else {
				measurementWindow.getMeasurementWindowController().refreshCompensationTab();
				// Requires setAboutScreen to have been called; refreshInfo re-reads the device so
				// the about screen shows the new state.
				aboutScreen.refreshInfo();
				
				lAddFeature.setText("activation of compensation feature was successfull");
			}
		}
		// The path is cleared whatever the outcome, so a retry needs the file chosen again.
		tfFilePath.setText("");

		MimetasMainWindow.sendPowerCommandWithAck(true, measurementWindow.getMainController());
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		styleSheet = MainClass.class.getResource("fxml/mimetas/Mimetas_style.css").toExternalForm();
		
		// Any drag carrying files is accepted here; the drop handler does the filtering.
		apRootPane.setOnDragOver(new EventHandler<DragEvent>() {
			
			public void handle(DragEvent event) {
				Dragboard dragboard = event.getDragboard();
				
				if(dragboard.hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
				
				event.consume();
			}
		});
		
		apRootPane.setOnDragDropped(new EventHandler<DragEvent>() {
			
			public void handle(DragEvent event) {
				
				Dragboard dragboard = event.getDragboard();
				
				List<File> files;
				// A drop of more than one file shows an alert. An empty list, or a single file
				// whose path does not end in .lic, is ignored, and the drop is not marked
				// complete.
				if(((files = dragboard.getFiles()).size()) > 1) {
					FxUtils.showInfoAlert("Just select one File to drop.", "Too many files", styleSheet);
					return;
				}
				else if(files.size() <= 0)
					return;
				
				String pathToScript = null;
				
				if(files.get(0).getAbsolutePath().endsWith(".lic")) {
					pathToScript = files.get(0).getAbsolutePath();
				}
				else {
					return;
				}
				
				tfFilePath.setText(pathToScript);
				
				event.setDropCompleted(true);
				event.consume();
			}
		});
		
	}
	
	public void setMeasurementWindow(MimetasMainWindow measurementWindow) {
		this.measurementWindow = measurementWindow;
	}
	
	public void setAboutScreen(AboutMimetasScreen aboutScreen) {
		this.aboutScreen = aboutScreen;
	}
	
	/**
	 * Splits on single spaces and parses each token as base 16, so "1F 20 " gives [31, 32].
	 * String.split drops trailing empty tokens, but an empty token in the middle, from a blank
	 * line or two adjacent spaces, makes parseInt throw.
	 */
	private static int[] parseHexValues(String hexValues) {
		
		/*
		 * Split the string into single hex-values
		 */
		String onlyHex[] = hexValues.split(" ");
		int parsedBytes[] = new int[onlyHex.length];
		
		/*
		 * Convert hex values to int
		 */
		for(int i = 0; i < parsedBytes.length; i++) {
			parsedBytes[i] = (Integer.parseInt(onlyHex[i], 16));
		}
		return parsedBytes;
	}

}
