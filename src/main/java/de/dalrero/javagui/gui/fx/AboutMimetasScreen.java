/*
 * Builds the about panel from FXML and fills its labels with the software version, electrode
 * board, device serial and firmware strings, and time stamps and counters queried from an
 * OrganoPlate device over the comm link. refreshInfo does the querying and display. The
 * constructor calls it once, and the license dialog opened from here receives this screen so it
 * can call it again after activation. Mouse gestures either reveal the hidden maintenance-reset
 * button or open a dialog that rewrites the static TEER settings on Analyzer. Dropping .xml files
 * opens their saved analyses in plot windows.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AboutMimetasScreen extends AnchorPane {

	/**
	 * Supplies the hardware, main controller, dialogs and analyzer for every method here; it is
	 * set once in the constructor.
	 */
	private MimetasMainWindow measurementWindow;
	
	@FXML
	private GridPane gpAboutGrid;
	
	@FXML
	private Label lSoftwareVersion;
	
	@FXML
	private Label lConnectedDevice;
	
	@FXML
	private Label lFirstTimestamp;
	
	@FXML
	private Label lLastTimestamp;
	
	@FXML
	private Label lMaintenanceTimestamp;
	
	@FXML
	private Label lUsesCounter;
	
	@FXML
	private Label lConnectionsCounter;

	@FXML
	private Label lFirmwareTop;
	
	@FXML
	private Label lFirmwareBottom;
	
	@FXML
	private Label lElectrodeBoard;
	
	@FXML
	private Hyperlink hlMailLink;
	
	@FXML
	private Hyperlink hlWebsiteLink;
	
	@FXML
	private Button bResetMaintenance;
	
	@FXML
	private Button bLicense;

	
	
	public AboutMimetasScreen(MimetasMainWindow measurementWindow) {
		this.measurementWindow = measurementWindow;

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource("fxml/mimetas/AboutScreen.fxml"));
			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);
			fxmlLoader.load();
		} catch (IOException exception) {
	        throw new RuntimeException(exception);
	    }
	
		hlWebsiteLink.getStyleClass().add("label-mimetas-dark-blue-transparent");
		// The empty Application subclass is created only to reach getHostServices; the link's own
		// text is opened as the document.
		hlWebsiteLink.setOnAction(e -> { 
			Application application = new Application() {
				@Override
				public void start(Stage primaryStage) throws Exception {
				}
			};
			application.getHostServices().showDocument(hlWebsiteLink.getText());
		});
		hlMailLink.getStyleClass().add("label-mimetas-dark-blue-transparent");
		// Same approach as the website link, but the link text is prefixed with mailto: so the
		// system mail handler is asked to open it.
		hlMailLink.setOnAction(e -> { 
			Application application = new Application() {
				@Override
				public void start(Stage primaryStage) throws Exception {
				}
			};
			application.getHostServices().showDocument("mailto:" + hlMailLink.getText());
		});
		
		// Must come after the FXML load, because it writes into the injected labels.
		refreshInfo();
		
		//
		// Show compensated label only if applicable
		//
		if(measurementWindow.getHardware() instanceof OrganoPlateDevice
				&& ((OrganoPlateDevice)measurementWindow.getHardware()).isCompensationAvailable()) {
			Label l = new Label("Compensation");
			// Placed at column 1, row 13 of the about grid, and only when the hardware reports
			// compensation.
			gpAboutGrid.add(l, 1, 13);
		}
		
		// The reset button starts hidden; the mouse gesture below is the only way shown to reveal
		// it.
		setResetButtonVisible(false);
		
		//
		// Label showing the name of a dropped file
		//
		Label lDropped = new Label("");
		// Added directly to this AnchorPane with no anchors, so it sits at the pane's origin.
		this.getChildren().add(lDropped);
		
		//
		// Drag over event handler
		//
		this.setOnDragOver(new EventHandler<DragEvent>() {
			
			public void handle(DragEvent event) {
				// Only drags carrying files are accepted; anything else is consumed without
				// accepting, so no drop follows.
				if (event.getGestureSource() != this && event.getDragboard().hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
				event.consume();
			}
		});
		//
		// Drag and Drop event handler
		//
		this.setOnDragDropped(new EventHandler<DragEvent>() {
			
			public void handle(DragEvent event) {
				Dragboard dragboard = event.getDragboard();
				boolean success = false;
				if (dragboard.hasFiles()) {
					// Only the first file's name is shown, even when several files are dropped.
					lDropped.setText(dragboard.getFiles().get(0).getName());
					success = true;
				}
				event.setDropCompleted(success);
				event.consume();
				
				// Files whose names do not end in .xml, in any letter case, are skipped; an
				// exception while loading one file ends the loop, so later files in the same drop
				// are not opened.
				try {
					if(success) {
						for(File f : dragboard.getFiles()) {
							if(f.toString().toLowerCase().endsWith(".xml")) {
								Object[] fileObjs = Analyzer.loadAnalysis(f.getAbsolutePath(), measurementWindow.getMeasurementWindowController());
								// Relies on loadAnalysis putting the PlotWindow at index 3 of its
								// result; another type there raises ClassCastException, which the
								// catch below prints.
								PlotWindow plotw = (PlotWindow) fileObjs[3];
								plotw.showWindow();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		this.setOnMouseClicked(event-> {
			if(event.isControlDown() && event.isAltDown() && event.isSecondaryButtonDown() && (event.getButton() == MouseButton.PRIMARY) && event.getClickCount() == 10) {
				//
				// Show Reset-button if you hold control + alt + the right button
				// and click the left button 10 times
				//
				this.setResetButtonVisible(true);
			}
			// Control+Shift double right-click opens the TEER settings dialog, pre-filled with the
			// current Analyzer values formatted by formatSiPrefix.
			if(event.isControlDown() && event.isShiftDown() && (event.getButton() == MouseButton.SECONDARY) && event.getClickCount() == 2) {
				/*
				 * Set teerConstraint with dialog
				 */
				Label lFreqCell = new Label("Threshold for Characteristic frequency of Cell (Hz)");
				TextField tfFreqCell = new TextField(MathDspUtils.formatSiPrefix(Analyzer.teerFrequencyConstraint, 3));
				
				Label lFreqCut = new Label("Frequency Cut (Hz)");
				TextField tfFreqCut = new TextField(MathDspUtils.formatSiPrefix(Analyzer.freqCutFitting, 3));
				
				CheckBox ckUseBottomChannelAsCompData = new CheckBox("Use Bottom data as compensation data");
				ckUseBottomChannelAsCompData.setSelected(Analyzer.useBottomChannelAsCompensation);
				
				VBox vb = new VBox();
				vb.getChildren().add(lFreqCell);
				vb.getChildren().add(tfFreqCell);
				vb.getChildren().add(lFreqCut);
				vb.getChildren().add(tfFreqCut);
				vb.getChildren().add(ckUseBottomChannelAsCompData);
				
				Optional<ButtonType> result = measurementWindow.showDialogWithButtons("TEER Estimation Setting", vb,
						new ButtonType[] { ButtonType.OK, ButtonType.CANCEL });
				if (result.get() == ButtonType.OK) {
					
					// Both numbers are parsed into locals first, so a parse failure leaves all
					// three Analyzer settings, including the checkbox value, unchanged.
					double teerFrequencyContraint = Analyzer.teerFrequencyConstraint;
					double freqCutFitting = Analyzer.freqCutFitting;
					
					try {
						teerFrequencyContraint = MathDspUtils.parseSiNumber(tfFreqCell.getText());
						freqCutFitting = MathDspUtils.parseSiNumber(tfFreqCut.getText());
					} catch (Exception e1) {
						e1.printStackTrace();
						event.consume();
						return;
					}
					
					Analyzer.teerFrequencyConstraint = teerFrequencyContraint;
					Analyzer.freqCutFitting = freqCutFitting;
					
					Analyzer.useBottomChannelAsCompensation = ckUseBottomChannelAsCompData.isSelected();
					
					// Existing results pick up the new values only through the current analyzer;
					// when there is none, only the static fields change.
					Analyzer a = measurementWindow.getDataAnalyzer();
					if(a != null) {
						a.refreshResults();
						a.recalculate();
						a.refreshResults();
					}
					
				} else if (result.get() == ButtonType.CANCEL) {
					/*
					 * Dialog window was cancelled
					 */
					event.consume();
					return;
				}
			}
			// Every click is consumed, whether or not a gesture matched.
			event.consume();
		});
	}
	
	
	
	/**
	 * Re-reads all shown data from the controller and the device; AddLicensePaneMimetas calls it
	 * again after a successful activation. Because it sends commands and waits for each
	 * acknowledgement, it blocks its caller for as long as the device takes.
	 */
	public void refreshInfo() {
		
		//
		// Retrieve data.
		//
		String versionString = MainController.getVersion();
		lSoftwareVersion.setText(versionString);
		
		//
		// Electrode board of the device from its identity.
		//
		if(!(measurementWindow.getHardware() instanceof OrganoPlateDevice)
				|| ((OrganoPlateDevice)measurementWindow.getHardware()).getDeviceIdentity() == null
				|| Arrays.asList(null, 0, -1).contains(((OrganoPlateDevice)measurementWindow.getHardware()).getTypeContactBoard())) {
			lElectrodeBoard.setText("unknown");
		}
		else {
			lElectrodeBoard.setText(((OrganoPlateDevice)measurementWindow.getHardware()).getTypeName(-1));
		}
		
		// Index 0 fills the device label, and indexes 1 and 2 fill the top and bottom firmware
		// labels.
		String[] serialString = measurementWindow.getMainController().getSerialStrings();
		
		// With no device id, or with hardware id 855, only the device label is set, so both
		// firmware labels keep whatever text they had before.
		if (measurementWindow.getMainController().getConnection().getDeviceId() == null) {
			lConnectedDevice.setText(serialString[0] + "\n");
		}
		else if (measurementWindow.getMainController().getConnection().getDeviceId().getHardwareId() == 855) {
			lConnectedDevice.setText(serialString[0]);

		}
		/*
		 * Option for all other devices
		 */
		else {
			lConnectedDevice.setText(serialString[0]);
			lFirmwareTop.setText(serialString[1]);
			lFirmwareBottom.setText(serialString[2]);
			
		}
		
		// The time stamps and counters are asked from the OrganoPlate device (its 0xBF answers)
		// before they are shown.
		String firstTimestampString = "unknown";
		String lastTimestampString = "unknown";
		String maintenanceTimestampString = "unknown";
		String usesCounterString = "unknown";
		String connectionsCounterString = "unknown";
		if (measurementWindow.getHardware() instanceof OrganoPlateDevice) {
			OrganoPlateDevice plate = (OrganoPlateDevice) measurementWindow.getHardware();
			// Three board-type queries (selectors 1 to 3) and two board-option queries (selectors
			// 1 and 2) are each sent and acknowledged before the getters below read the plate's
			// stored values.
			for (int selector = 1; selector <= 3; selector++) {
				measurementWindow.getMainController().getCommLink().sendCommandAndWaitAck(OrganoPlateDevice.buildBoardTypeCommand(selector));
			}
			for (int selector = 1; selector <= 2; selector++) {
				measurementWindow.getMainController().getCommLink().sendCommandAndWaitAck(OrganoPlateDevice.buildBoardOptionCommand(selector));
			}
			// Time stamp 3 is the maintenance date, the same one the reset button writes; counter
			// 1 is shown as uses and counter 2 as connections.
			firstTimestampString = MathDspUtils.formatDateTime(plate.getTimestamp1());
			lastTimestampString = MathDspUtils.formatDateTime(plate.getTimestamp2());
			maintenanceTimestampString = MathDspUtils.formatDateTime(plate.getTimestamp3());
			usesCounterString = Integer.toString(plate.getCounter1());
			connectionsCounterString = Integer.toString(plate.getCounter2());
		}
		
		//
		// Display data
		//
		lFirstTimestamp.setText(firstTimestampString);
		lLastTimestamp.setText(lastTimestampString);
		lMaintenanceTimestamp.setText(maintenanceTimestampString);
		lUsesCounter.setText(usesCounterString);
		lConnectionsCounter.setText(connectionsCounterString);
		
		bLicense.getStyleClass().add("button_with_WhiteBorderAndWhiteText");

	}
	
	/**
	 * Also reapplies the fixed background colour on every call.
	 */
	private void setResetButtonVisible(boolean enable) {
		bResetMaintenance.setStyle("-fx-background-color: #32a7d8; ");
		bResetMaintenance.setVisible(enable);
	}
	
	
	/**
	 * 
	 * Reset Button
	 * 
	 */
	@FXML 
	private void bResetMaintenanceOnAction() {
		
		//
		// Get timestamp.
		//
		long time = System.currentTimeMillis();
		
		// The device and the cached handler both receive the new time stamp before the board
		// check, so both updates happen even when the alert is shown; a handler that is not an
		// OrganoPlateDevice throws ClassCastException.
		measurementWindow.getMainController().getCommLink().sendCommandAndWaitAck(OrganoPlateDevice.buildTimeCommand(3, time));
		((OrganoPlateDevice)measurementWindow.getMainController().getConnection().getHandler()).setTimestamp3(time);
		
		//
		// Show the new maintenance timestamp if an electrode board is connected.
		//
		if(((OrganoPlateDevice)measurementWindow.getMainController().getConnection().getHandler()).getDeviceIdentity() != null) {
			
			// Uses the same formatDateTime as refreshInfo, so the label matches what a later
			// refresh would show.
			lMaintenanceTimestamp.setText(MathDspUtils.formatDateTime(time));
		}
		else {
			
			measurementWindow.showAlert("No Electrode Board is connected.", "Error");
		}
		
	}
	
	/**
	 * 
	 * License Button
	 * 
	 */
	@FXML
	private void bLicenseOnAction() {
		
		// The license pane sends its command through this comm link, so the dialog opens only when
		// the link is ready.
		if(!measurementWindow.getMainController().getCommLink().isReady()) {

			/*
			 * Show message that no device is connected
			 */
			measurementWindow.showAlert("No device is connected.", "Error");
			return;
		}
		
		FXMLLoader loader;
		try {
			loader = new FXMLLoader(MainClass.class.getResource("fxml/mimetas/AddLicensePaneMimetas.fxml"));
			Parent root = loader.load();
			// The pane gets the window for dialogs and device access, and this screen so it can
			// call refreshInfo after a successful activation.
			AddLicensePaneMimetas controller = loader.getController();
			controller.setMeasurementWindow(measurementWindow);
			controller.setAboutScreen(this);
			
			measurementWindow.showDialog("Add License", root);
			
		} catch (Exception e) {
			// Load failures are only printed, and no dialog opens.
			e.printStackTrace();
		}
	}
	


}
