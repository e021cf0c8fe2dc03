/*
 * Backs the Ibidi FXML layout: initialize sets up what needs only the loaded nodes, and
 * attachWindow, called by IbidiWindow after loading, finishes what needs the window and
 * application controller. Measurement process panes live in the VBox's child list, and every add
 * or remove recomputes the total time label. The connection label and its two texts are
 * package-visible because the window's polling thread writes them.
 */
package de.dalrero.javagui.gui.fx.ibidi;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.MeasurementPane;
import de.dalrero.javagui.gui.fx.MeasurementProcessPane;
import de.dalrero.mathdsp.hardware.Device;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class MainWindowIbidiController extends Pane implements Initializable
{

	private IbidiWindow window = null;
	private MeasurementPane measurementPane = null;

	/**
	 * Backed by the VBox's own child list, so changes made here add or remove panes on screen.
	 */
	private ObservableList<Node> processPanes;
	
	// root
	@FXML
    private Pane pLogo;
	
	@FXML
    private AnchorPane apSetupConfig;

    @FXML
    private ToggleButton tbStartStop;

    @FXML
    private Button bDataHistory;

    @FXML
    private TabPane tpRoot;

    @FXML
    private Tab tabHardwareTest;
    
    @FXML
    private Label lTotalTime;

    @FXML
    private VBox vBoxMeasurementProcess;

    @FXML
    private ScrollPane spMeasurementProcess;
    
    @FXML
    private AnchorPane apSelectionPanel;

    @FXML
    Label lDemoMode_Connection;
    
    String deviceConnectedText ="Device connected";
    String demoModeText ="Demo mode";
    
    @FXML
    private TextField tfName;
    
    @FXML
    private Label lSaveLocation;

    @FXML
    private Label lMeasurementProcessSettings;

    @FXML
    private Label lMeasurementSettings;
    
    
    
	@Override
	public void initialize(URL arg0, ResourceBundle arg1)
	{
		this.processPanes = FXCollections.observableList(vBoxMeasurementProcess.getChildren());
		
		//Automatically scroll down in the scrollpane if processPanes added
		vBoxMeasurementProcess.heightProperty().addListener(observable -> spMeasurementProcess.setVvalue(1.0));
		
		// add logo
		ImageView characterImageView = new ImageView(MainClass.class.getResource("icons/logoIbidi.png").toExternalForm());
		this.pLogo.getChildren().add(characterImageView);
		
		// update tabs
		tpRoot.getTabs().remove	(tabHardwareTest);
		
		//update labels
		lMeasurementProcessSettings.getStyleClass().add("label-big");
		lMeasurementSettings.getStyleClass().add("label-big");
		
		//apSelectionPanel: add image
		ImageView imgView = new ImageView(MainClass.class.getResource("icons/ibidiSelectionPanel.png").toExternalForm());
		apSelectionPanel.getChildren().add(imgView);
	}
	
	/**
	 * Appends a new process pane at the bottom of the VBox, which scrolls the view down, and
	 * refreshes the total time.
	 */
	private void addMeasurementProcess() 
	{
		processPanes.add(new MeasurementProcessPane(this));
		updateTotalTime();
	}
	
	/**
	 * A pane not in the list leaves it unchanged, but the total is still recomputed.
	 */
	public final void removeMeasurementProcess(MeasurementProcessPane pane)
	{
		processPanes.remove(pane);
		updateTotalTime();
	}


    @FXML
    void bChangeSaveLocationClicked(MouseEvent event) 
    {
    	this.window.chooseSaveLocation();
    }
    
    @FXML
    void bAddMeasurmentProcessClicked(MouseEvent event) 
    {
    	this.addMeasurementProcess();
    }

    @FXML
    void bDataHistoryClicked(MouseEvent event) 
    {
    	
    }

    @FXML
    void tbStartStopClicked(MouseEvent event) 
    {
    	
    }
    
    @FXML
    void miAboutOnAction(ActionEvent event) 
    {

    }

    @FXML
    void miImportSetupOnAction(ActionEvent event) 
    {

    }

    @FXML
    void miLoadUserOnAction(ActionEvent event) 
    {

    }

    @FXML
    void miNewUserOnAction(ActionEvent event) 
    {

    }
    
    @FXML
    void miSaveSetupOnAction(ActionEvent event) 
    {

    }
    
    /**
     * Must run once, right after FXML loading; until then window and measurementPane are null and
     * getDevice, getMeasuredValue and the save location handler would fail. The hardware test tab,
     * removed in initialize, is appended again as the last tab only in developer mode, and one
     * process pane is added to start with.
     */
    public final void attachWindow(IbidiWindow mainWindowIbidi)
    {
    	this.window = mainWindowIbidi;
    	
		// Caps the label's maximum width at its width before the path text is set.
		this.lSaveLocation.setMaxWidth(this.lSaveLocation.getWidth());
    	this.showSaveLocation(mainWindowIbidi.getSaveLocation());
		mainWindowIbidi.updateSerialLabels();
		
		if(mainWindowIbidi.hasHardwareTest())
			this.tpRoot.getTabs().add(this.tabHardwareTest);
		
		this.measurementPane = new MeasurementPane(this, Color.BLUE);
		this.apSetupConfig.getChildren().add(this.measurementPane);
		
		this.addMeasurementProcess();
    }
    
    /**
     * Any exception from setting the text is printed and not passed on.
     */
    public final void showSaveLocation(String saveLocation) 
    {
    	try 
    	{
			lSaveLocation.setText(saveLocation);		
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
	}
    
    
    public static void updateLabels(String stringArray[])
    {
    	
    }
    
    public final Device getDevice()
    {
    	return this.window.getDevice();
    }

	public final IbidiWindow getWindow() 
	{
		return this.window;
	}
    
    /**
     * Returns the measurement pane's total time, not the sum shown in lTotalTime.
     */
    public final double getMeasuredValue()
    {
    	return this.measurementPane.getTotalTime();
    }
    
    /**
     * Adds getTotalSeconds of every MeasurementProcessPane child, counting other nodes as zero,
     * rounds to whole seconds and shows the result; an empty list shows 00 h 00 min 00 s.
     */
    public final void updateTotalTime()
    {
    	final double totalTimeSeconds = this.processPanes.stream()
													     .mapToDouble(node -> 
													     {
													     	 if(node instanceof MeasurementProcessPane)
													     		 return ((MeasurementProcessPane) node).getTotalSeconds(); 													     	 
													     	 else 
													     		 return 0;
												    	  }).sum();
    	final int totalTimeRounded = (int) Math.round(totalTimeSeconds);
    	
    	this.lTotalTime.setText(formatTime(totalTimeRounded));
    }
    
    /**
     * Hours are not wrapped at 24. Example: 3725 s gives 3725/3600 = 1 h, 3725%3600/60 = 125/60 =
     * 2 min and 3725%60 = 5 s, shown as 01 h 02 min 05 s.
     */
    private static String formatTime(int timeSeconds)
    {
    	return String.format("%02d h %02d min %02d s", timeSeconds/3600, timeSeconds%3600/60, timeSeconds%60);
    }
    
}
