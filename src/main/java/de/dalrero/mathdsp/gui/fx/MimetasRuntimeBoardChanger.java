package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.DerivedObservable;
import de.dalrero.mathdsp.utility.Observable2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Class for manual change of the board(type) currently used.
 * <p>
 * This class is used to display a GUI where the current board can be changed 
 * in runtime.
 * </p>
 */
public class MimetasRuntimeBoardChanger {
	public static final Observable2<Boolean> connectionOverrideFlag = new Observable2<>(false);
	private static Observable2<OrganoPlateDevice> connectedDevice = new Observable2<OrganoPlateDevice>(null);
	
	/**
	 * The board currently used for the device.
	 * <p>
	 * There are two layers of Observables, the outer one holds an Observable2 of 
	 * Integer, which is replaced with the newest holder object when changed.
	 * </p>
	 */
	/*
	 * WARNING: This is a 2D Observable by design. 
	 */
	static Observable2<Observable2<Integer>> typeContactBoard = new Observable2<>(new Observable2<Integer>(-1));
	
	/**
	 * Holds the simulated board id; null means no board is simulated, which is what choosing "No
	 * Simulated Board" sets.
	 */
	static DerivedObservable<Integer> simContactBoard = new DerivedObservable<Integer>((Integer) null);
	
	/**
	 * Parallel to boardIds: the name at index i belongs to the id at index i, so both lists must
	 * always be changed together.
	 */
	private static List<String> boardNames = new ArrayList<String>();
	static List<Integer> boardIds = new ArrayList<Integer>();
	
	@FXML
	private VBox vbRoot;
	
	@FXML 
	VBox vbConnected, vbSimulated;
	@FXML
	CheckBox cbPreventConectedOverride;
	@FXML
	private CheckBox cbChangeConnectedDirectly;
	@FXML 
	private CheckBox cbIgnoreDeviceConnection;
	@FXML
	CheckBox cbPreventSimulatedOverride;
	@FXML
	private CheckBox cbChangeSimulatedDirectly;
	
	@FXML
	Label lSimulatedBoard, lConnectedBoard;
	@FXML
	Button btnSelectConnected, btnSelectSimulated;

	private SwitchButton deviceConnectionSwitch = new SwitchButton("Device connected", "Device Disconnected", false);
	
	static HashMap<VBox, Label> selectedLabels = new HashMap<>();
	
	/**
	 * Opened once when the class loads, so the window icon built from this stream can be created
	 * only once.
	 */
	static final InputStream logoIconStream = testerSW.class.getResourceAsStream("icons/MimetasLogoIcon.png");
	private static final InputStream selectedIconStream = testerSW.class.getResourceAsStream("icons/selected.png");

	/**
	 * Both icons read one shared stream; the first Image consumes it, so the second may get no
	 * data.
	 */
	private static ImageView connectedSelectedIcon = new ImageView(new Image(selectedIconStream));
	private static ImageView simulatedSelectedIcon = new ImageView(new Image(selectedIconStream));
	
	Stage window;
	VBox loadedRoot;
	
	/**
	 * Set while a click in this window writes to an observable, so listeners can tell those
	 * changes apart from changes made elsewhere.
	 */
	static boolean updatingSelection = false;

	private FXMLLoader loader;
	static MimetasRuntimeBoardChanger instance;
	
	static {
		connectedSelectedIcon.setFitHeight(15);
		connectedSelectedIcon.setFitWidth(15);
		
		simulatedSelectedIcon.setFitHeight(15);
		simulatedSelectedIcon.setFitWidth(15);
	}
	
	Label noSimulatedBoardLabel;
	
	/**
	 * Constructor for the board changer. It will display a window shortly after
	 * the class is instantiated.
	 * 
	 * Instantiating this class is not necessary to make use of the connected
	 * devices observable and the simulated board observable.
	 */
	public MimetasRuntimeBoardChanger() {
		// The result is never stored, so this line has no effect.
		new Observable2<>(false);
		
		try {
			//If no data is available for the initialization, do not show the board changer.
			if (boardIds.isEmpty()) {
				return;
			} 
			
			// These two entries are added on every construction with data, so constructing twice
			// adds them twice.
			boardNames.add("No Board");
			boardIds.add(0);
			boardNames.add("Uninitialized");
			boardIds.add(-1);
			
			// Load and show the analysis GUI
			loader = new FXMLLoader(testerSW.class.getResource("fxml/mimetas/RuntimeBoardChanger.fxml"));
			loader.setController(this);
			loadedRoot = (VBox)loader.load();

			// Set only after the FXML loaded, so isDeviceCheckRequired keeps returning true when
			// loading fails.
			instance = this;

			new FxGuiStage(loadedRoot, loader, "Fabrikam Runtime Board Changer") {
				@Override
				public void onRegistered(FxGuiStage fxstage) {
					// Checked again because the stage registers later, after the list may have
					// been cleared by setBoardMap.
					if (boardIds.isEmpty()) {
						return;
					} 
					
					instance.window = stage;
					
					stage.getIcons().add(new Image(logoIconStream));
					
					stage.setAlwaysOnTop(true);
					
					//Fire the Observables to create the display using them.
					typeContactBoardListener();
					typeContactBoard.fire();
					simContactBoardListener().fireCurrent();
					connectedDeviceListener();

					//closing the window only iconifies it
					stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, (event) -> {
						event.consume();
						stage.setIconified(true);
					});
					
					stage.setTitle("Fabrikam Runtime Board Changer");
					stage.setResizable(false);

					refreshBoardFields();
					
					// Hidden while it is shown and moved, so it does not appear at its default
					// position first.
					loadedRoot.setVisible(false);
					show();					
					
					// set GUI location to the lower right edge
					int screensCount = Screen.getScreens().size();
					if (screensCount == 1) {
						Rectangle2D visual = Screen.getPrimary().getVisualBounds();
						stage.setX(visual.getMaxX() - stage.getWidth());
						stage.setY(visual.getMaxY() - stage.getHeight());
					}
					else {													// In case there is more than 1 screen center it on the second one
						// With two or more screens the window is centered on the screen at index
						// 1, not the primary one.
						Rectangle2D visual = Screen.getScreens().get(1).getVisualBounds();
						stage.setX(visual.getMinX() + (visual.getWidth() - stage.getWidth())/2);
						stage.setY(visual.getMinY() + (visual.getHeight() - stage.getHeight())/2);
					}										
					
					loadedRoot.setVisible(true);
				}
			};

		} catch (IOException e) {
			System.err.println("The Runtime Board changer could not be opened!");
		}
	}
	
	/**
	 * Listener for the {@link #typeContactBoard} Observable, responsible for the creation of the
	 * subordinate Listener for its value.
	 *
	 * @return Listener for the Observable to be created, which will fire the listener that is 
	 * currently the subordinate.
	 */
	final Observable2<Observable2<Integer>>.ObservableListener typeContactBoardListener() {
		return typeContactBoard.new ObservableListener() {

			@Override
			public void onChanged(Observable2<Observable2<Integer>> observable, Observable2<Integer> oldValue, Observable2<Integer> newValue) {
				
				// Each replacement of the inner holder makes a fresh value listener, since the old
				// one watched the previous holder.
				typeContactValueListener();
				typeContactBoard.get2().fire();
			}
		};
	}
	
	final Observable2<Integer>.ObservableListener typeContactValueListener() {
		//Create a listener for the value of the Observable
		return new ConnectedBoardTypeListener(this, typeContactBoard.get2());
	}
	
	final DerivedObservable<Integer>.DerivedListener simContactBoardListener() {
		return new SimulatedBoardListener(this, simContactBoard);
	}
	
	final Observable2<OrganoPlateDevice>.ObservableListener connectedDeviceListener() {
		return connectedDevice.new ObservableListener() {
			
			@Override
			public void onChanged(Observable2<OrganoPlateDevice> observable, OrganoPlateDevice oldValue, OrganoPlateDevice newValue) {
				// A null device means none is connected; the board state is then left as it is.
				OrganoPlateDevice device = newValue;
				if (device == null) {
					return;
				}
				// A connected device brings its own type holder, which replaces the whole inner
				// observable.
				typeContactBoard.set2(device.getTypeHolder());
			}
		};
	}
	
	final void refreshBoardFields() {
		for (int i = 0; i < boardNames.size(); i++) {
			addBoardField(boardNames.get(i), boardIds.get(i), vbConnected, lConnectedBoard, btnSelectConnected, cbChangeConnectedDirectly, true); 
			addBoardField(boardNames.get(i), boardIds.get(i), vbSimulated, lSimulatedBoard, btnSelectSimulated, cbChangeSimulatedDirectly, false); 				
		}
		// Uses id 0, the same id as "No Board"; applyBoardSelection tells them apart by label
		// text, not by id.
		noSimulatedBoardLabel = addBoardField("No Simulated Board", 0, vbSimulated, lSimulatedBoard, btnSelectSimulated, cbChangeSimulatedDirectly, false);

		vbRoot.getChildren().add(deviceConnectionSwitch.getNode());
		((HBox)deviceConnectionSwitch.getNode()).setAlignment(Pos.CENTER);
		deviceConnectionSwitch.getNode().setDisable(true);
		
		// Assumes the children of vbConnected are in the same order as boardIds, which holds only
		// if addBoardField is the only thing adding to it. indexOf returns -1 for an unknown id,
		// and get then throws.
		selectBoardField((Label) vbConnected.getChildren().get(boardIds.indexOf(typeContactBoard.get2().get2())), vbConnected, lConnectedBoard, btnSelectConnected, false, true, true);
		
		Tooltip ttWorkInProgress = new Tooltip("This feature does not yet work as desired, problems may occur when using it");

		Tooltip.install(cbPreventConectedOverride, ttWorkInProgress);
		Tooltip.install(cbPreventSimulatedOverride, ttWorkInProgress);
	}
	
	private Label addBoardField(String boardName, int boardId, VBox vBox, Label descriptor, Button btn, CheckBox cb, boolean isConnectedBoard) {
		Label tfBoard = new Label(boardName);
		Tooltip.install(tfBoard, new Tooltip("Board ID: " + boardId + "\nHexadecimal: " + Integer.toHexString(boardId)));
		// Binds the width minus the horizontal padding, so each row fills the column exactly. For
		// example, a width of 200 with padding 5 and 5 gives 190.
		tfBoard.minWidthProperty().bind(vBox.widthProperty().subtract(vBox.getPadding().getLeft() + vBox.getPadding().getRight()));
		tfBoard.maxWidthProperty().bind(vBox.widthProperty().subtract(vBox.getPadding().getLeft() + vBox.getPadding().getRight()));
		tfBoard.getStyleClass().add("runtimeboardchanger-boardfield");
		// The checkbox is read at click time, so toggling "change directly" affects later clicks
		// only.
		tfBoard.setOnMouseClicked(event -> selectBoardField(tfBoard, vBox, descriptor, btn, true, cb.isSelected(), isConnectedBoard));
		vBox.getChildren().add(tfBoard);
		
		return tfBoard;
	}
	
	final void selectBoardField(Label tf, VBox vBox, Label descriptor, Button btn, boolean clicked, boolean changeDirectly, boolean isConnectedBoard) {
		// The first time, there is nothing to clear; clearSelectedStyle ignores null.
		clearSelectedStyle(selectedLabels.get(vBox));
		
		if (selectedLabels.containsKey(vBox)) {
			selectedLabels.replace(vBox, tf);
		} else {
			selectedLabels.put(vBox, tf);
		}
		
		tf.getStyleClass().add("runtimeboardchanger-boardfield-selected");
		
		if (!changeDirectly) {
			btn.setVisible(true);
			// The button's action is replaced on each selection, so only the last selected label
			// is applied.
			btn.setOnAction(event -> applyBoardSelection(tf, descriptor, clicked, isConnectedBoard));
		} else {
			applyBoardSelection(tf, descriptor, clicked, isConnectedBoard);
		}
	}
	
	private void applyBoardSelection(Label tf, Label descriptor, boolean clicked, boolean isConnectedBoard) {
		descriptor.setText(tf.getText());
		
		// Only clicks write to the observables; the initial selection made from refreshBoardFields
		// only updates the label.
		if (clicked) {
			updatingSelection = true;
			
			if (!isConnectedBoard) {
				if (tf.getText().equals("No Simulated Board")) {
					simContactBoard.set(null);
				} else {
					// Looks the id up by name, so duplicate names resolve to the first match.
					simContactBoard.set(boardIds.get(boardNames.indexOf(tf.getText())));
				}
				
				btnSelectSimulated.setVisible(false);
			} else {
				typeContactBoard.get2().set2(boardIds.get(boardNames.indexOf(tf.getText())));

				btnSelectConnected.setVisible(false);
			}
			
			// Not reset if set throws, which would leave the flag stuck at true.
			updatingSelection = false;
		}
	}

	private static void clearSelectedStyle(Label tf) {
		if (tf != null) {			
			tf.getStyleClass().remove("runtimeboardchanger-boardfield-selected");
		}
	}
	
	/**
	 * Use this method to update the boards displayed using the
	 * {@code MimetasRuntimeBoardChanger} class.
	 * 
	 * @param boardMap - The new HashMap to use with the class.
	 */
	public static void setBoardMap(HashMap<String, Integer> boardMap) {
		// add the values of the map to the lists
		boardIds.clear();
		boardNames.clear();
		
		for (String name : boardMap.keySet()) { 
			
			// The "unknown" entry is never listed. Iteration order follows the HashMap, so the
			// order of the list is not fixed.
			if (!name.equals("unknown")) {
				boardIds.add(boardMap.get(name));
				boardNames.add(name);
			}
		}
		
	}
	
	/**
	 * Method to get if the program should require the device to be connected.
	 * 
	 * @return true unless the board changer is shown and its checkbox to ignore
	 * the device connection is ticked
	 */
	public static boolean isDeviceCheckRequired() {
		if (instance == null || 
			instance.cbIgnoreDeviceConnection == null ||
			instance.window == null) {
				return true;
		}

		if (!instance.cbIgnoreDeviceConnection.isSelected()) {
			return true;
		} 
		
		return false;
	}

	public static void setConnectedDevice(OrganoPlateDevice device) {
		connectedDevice.set2(device);
	}
	
	public static MimetasRuntimeBoardChanger getInstance() {
		return instance;
	}
	
	public static OrganoPlateDevice getConnectedDevice() {
		return connectedDevice.get2();
	}
	
	public static Observable2<Observable2<Integer>> getTypeContactBoard() {
		return typeContactBoard;
	}
	
	public static void setTypeContactBoard(Observable2<Integer> typeContactBoard) {
		MimetasRuntimeBoardChanger.typeContactBoard.set2(typeContactBoard);
	}
	
	/**
	 * Getter for the DerivedObservable of the simulation board.
	 * 
	 * @return - The Observable of Integers.
	 */
	public static DerivedObservable<Integer> getSimContactBoard() {
		return simContactBoard;
	}
	
	/**
	 * Setter for the DerivedObservable of the simulation board, to allow modification
	 * from outside of this class.
	 * 
	 * @param simContactBoard - The DerivedObservable to use with the simulation.
	 */
	public static void setSimContactBoard(DerivedObservable<Integer> simContactBoard) {
		// Replacing the observable does not move listeners attached to the old one; a new listener
		// is created but not fired.
		MimetasRuntimeBoardChanger.simContactBoard = simContactBoard;
		
		if (instance != null)
			instance.simContactBoardListener();
	}
	
	public final Stage getWindow() { return window; }
}
