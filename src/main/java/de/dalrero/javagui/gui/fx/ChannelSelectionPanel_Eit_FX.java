/*
 * Controller for a JavaFX form that builds a current-excitation table for an EIT device and hands
 * it to the measurement setup. Each row holds an injection-plus channel, an injection-minus
 * channel, a group number and, in gain mode, one gain byte per channel. The constructors read the
 * device type and firmware revision to choose legacy, switch-type and gain behaviour. initialize
 * then fills the combo boxes, wires the listeners, and either restores rows from an existing setup
 * or seeds a default group. The shared excitationSettings list is the central state: most add,
 * remove and clear paths update the optional channel-group pane and report a common gain index to
 * the owning dialog. The getters at the end turn the list into matrices and per-group configs.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.gui.SetupDialog3;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.currentsource.ChannelDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.CurrentExcitationSettingFactory;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ChannelSelectionPanel_Eit_FX implements Initializable {

	EitDevice device;
	private MeasurementSetup3 setup;
	private SetupDialog3 measurementWindow;
	/**
	 * Copied from the device once at construction and used as the length of the injection-order
	 * list and the channel combo boxes.
	 */
	int channelCount;
	private int blockSize = 16;
	/**
	 * The 1-based channel order taken from the injection-order boxes by the last Apply; it stays
	 * null until then, and refreshChannelGroupRows does nothing while it is null.
	 */
	private int[] channelOrder;
	private AppSettings bioImpProperties;
	/**
	 * Start location for the load and save choosers; initialize replaces it with the stored
	 * excitation-setting path.
	 */
	private File currentFile = new File("");
	private ChGroupPaneWithoutMasterSlaveDiff channelGroupPane = null;
	/**
	 * Gain index used by the autofill button; it stays -1 until applyGainIndex or a gain-mode Add
	 * sets it.
	 */
	int appliedGainIndex = -1;
	Scene scene = null;

	////////////////////////////////////////////////////////////////
	// FXML Fields

	////////////
	// Fields for Main Box
	@FXML
	private VBox vboxMainBox;

	////////////
	// Fields for Hardware Settings
	@FXML
	private VBox vboxHardwareSettings;
	/**
	 * True for a ChannelDevice or a firmware revision below 18. It removes the hardware-settings
	 * box and makes isDifferentialMeasure and isCustomTermination return false.
	 */
	private boolean isLegacyDevice;
	@FXML
	ComboBox<MeasurementSetup3.MeasureMode> comBoxMeasureMode;
	private MeasurementSetup3.MeasureMode measureModeValues[] = MeasurementSetup3.MeasureMode.values();
	@FXML
	ComboBox<MeasurementSetup3.Boundary> comBoxTermination;
	private MeasurementSetup3.Boundary terminationValues[] = MeasurementSetup3.Boundary.values();
	@FXML
	private HBox vBoxSwitchType;
	/**
	 * True for a ChannelDevice or a firmware revision below 20. The switch-type row is then
	 * removed and its combo stays empty, so getSwitchType returns null.
	 */
	private boolean hideSwitchType;
	@FXML
	private ComboBox<MeasurementSetup3.SwitchType> comBoxSwitchType;
	private MeasurementSetup3.SwitchType switchTypeValues[] = MeasurementSetup3.SwitchType.values();

	////////////
	// Fields for Channel Settings
	@FXML
	private VBox vBoxChannelSettings;
	private boolean isEitMode;
	@FXML
	private HBox hBoxMeasurementChannels; // can just be set after initialisation of channelGroupPane

	@FXML
	private VBox vboxChannelGroupWizard;

	@FXML
	private VBox vboxChannelOrder;
	@FXML
	ComboBox<String> comBoxNumbOfInjections;
	/**
	 * initialize derives the injection-count choices from this value. For 16 channels the box
	 * starts at index 7 and selects index 8, so it lists "8" to "16" with "16" selected.
	 */
	private int defaultInjectionCount = 8;
	@FXML
	private VBox vboxInjectionOrder;
	/**
	 * One combo per channel, in on-screen order. Apply reads them by position, so entry 0 is
	 * always the first row of the injection order.
	 */
	ObservableList<ComboBox<String>> injectionOrderBoxes;
	private Button hiddenFireButton;
	@FXML
	Button btnApply;

	@FXML
	private VBox vboxChannelGroup;
	@FXML
	private ComboBox<String> comBoxChGrSkipSetting;
	/**
	 * The selected index is the skip count: index k pairs each channel with the one k+1 places
	 * later.
	 */
	private String[] skipSettings = { 
			"Skip 0", "Skip 1", "Skip 2", "Skip 3", "Skip 4",
			"Skip 5", "Skip 6", "Skip 7", "Skip 8" }; // limits the skip size to 8
	private int skipSetting = 0;
	@FXML
	private TableView<ChannelGroupColumnFactory> tableViewChannelGroup;
	private ObservableList<ChannelGroupColumnFactory> channelGroupRows;
	@FXML
	private TableColumn<ChannelGroupColumnFactory, String> columnInjPlus_ChGr;
	@FXML
	private TableColumn<ChannelGroupColumnFactory, String> columnInjMinus_ChGr;
	@FXML
	Button btnAddChannelGroup;

	@FXML
	private VBox vboxCurrentExcitationSetting;
	@FXML
	TableView<CurrentExcitationSettingFactory> tableViewCurExcSet;
	private ObservableList<CurrentExcitationSettingFactory> excitationSettings;
	@FXML
	private TableColumn<CurrentExcitationSettingFactory, String> columnInjPlus_CurExcSet;
	@FXML
	private TableColumn<CurrentExcitationSettingFactory, String> columnInjMinus_CurExcSet;
	@FXML
	private TableColumn<CurrentExcitationSettingFactory, String> columnGroup_CurExcSet;
	@FXML
	private TableColumn<CurrentExcitationSettingFactory, String> columnGain_CurExcSet;
	/**
	 * Starts true. The constructor clears it only when firmware info exists and the device passes
	 * EitDevice.isEitDevice; hideGainSettings sets it back for good.
	 */
	private boolean noGainMode = true;

	@FXML
	Label labelInjectionTip;
	String injectionConflictMessage = "'Injection +' and 'Injection -' must be different";

	@FXML
	private VBox vBoxCurInjPatternComboBoxesAndButtons;
	@FXML
	private HBox hBoxCurInjPatternComboboxes;
	@FXML
	private ComboBox<String> comBoxInjPlus;	
	@FXML
	private ComboBox<String> comBoxInjMinus;
	@FXML
	private ComboBox<String> comBoxGroup;
	/**
	 * The group combo offers the labels "1" to "128".
	 */
	private int maxGroupCount = 128;

	@FXML
	private VBox vBoxGain;
	@FXML
	ComboBox<String> comBoxGain;
	/**
	 * Gain index for new channel-group rows; it stays -1, meaning no gain array, until
	 * applyGainIndex runs.
	 */
	private int gainIndex = -1;
	@FXML
	Button btnAdd;
	@FXML
	private Button btnRemove;
	@FXML
	private Button btnClear;
	@FXML
	private AnchorPane apBtnAutofillGain;
	@FXML
	private Button btnAutofillGain;
	@FXML
	private Button btnLoad;
	@FXML
	private Button btnSave;

	/**
	 * No setup is passed, so initialize seeds a default table by firing Apply and Add Channel
	 * Group.
	 */
	public ChannelSelectionPanel_Eit_FX(EitDevice device, AppSettings bioImpProps, boolean isEitFunctionality, SetupDialog3 measurementWindowEITsystem) {
		this(device, bioImpProps, isEitFunctionality, null, measurementWindowEITsystem);
	}

	/**
	 * The device comes from the setup and is cast to EitDevice. initialize later restores the
	 * setup's mode, termination, switch type, rows and channel selection.
	 */
	public ChannelSelectionPanel_Eit_FX(MeasurementSetup3 setup, AppSettings bioImpProps, boolean isEitFunctionality, SetupDialog3 measurementWindowEITsystem) {
		this((EitDevice)setup.getDevice(), bioImpProps, isEitFunctionality, setup, measurementWindowEITsystem);
	}

	public ChannelSelectionPanel_Eit_FX(EitDevice device, AppSettings bioImpProps, boolean isEitFunctionality, MeasurementSetup3 setup, SetupDialog3 measurementWindowEITsystem) {

		this.setup = setup;
		this.device = device;
		this.channelCount = device.getChannelCount();
		this.bioImpProperties = bioImpProps;
		this.measurementWindow = measurementWindowEITsystem;

		// A ChannelDevice is always treated as legacy, with no switch type and no gain.
		if(device instanceof ChannelDevice) {
			this.isLegacyDevice = true;
			hideSwitchType = true;
			noGainMode = true;
		} 
		else if(device.getFirmwareInfo() != null) {
			this.isLegacyDevice = device.getFirmwareInfo().getRevision() < 18;
			hideSwitchType = device.getFirmwareInfo().getRevision() < 20;
			noGainMode = !EitDevice.isEitDevice(device);
		}

		isEitMode = isEitFunctionality;
	}

	/**
	 * The measure-mode and termination boxes are filled before buildInjectionOrder because that
	 * method reads them through isDifferentialMeasure and isCustomTermination. hiddenFireButton
	 * must also exist by then, because it is placed into the first order row.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) { 

		injectionOrderBoxes = FXCollections.observableArrayList();

		// This button is never shown in the scene on its own. Firing it runs DifferentialInjectionOrderHandler, for
		// example when the first injection box changes in differential mode.
		hiddenFireButton = new Button("v");
		hiddenFireButton.onActionProperty().set(new DifferentialInjectionOrderHandler(this));
		// On legacy devices the hardware combos are never filled, so getMeasureMode and
		// getTermination return null there.
		if(this.isLegacyDevice) {
			vboxMainBox.getChildren().remove(vboxHardwareSettings);
		}
		else {
			vboxHardwareSettings.setStyle("-fx-padding: 10;"
					+ "-fx-border-style: solid inside;"
					+ "-fx-border-width: 2;"
					+ "-fx-border-insets: 5;"
					+ "-fx-border-radius: 5;"
					+ "-fx-border-color: #999;"
					);

			// fill the comboboxes below
			if(this.setup != null && this.setup.getMeasureMode() != null) {
				fillComboBoxBySelection(
						comBoxMeasureMode,
						this.measureModeValues,
						this.setup.getMeasureMode());
			}
			else {
				fillComboBoxBySelection(
						comBoxMeasureMode,
						this.measureModeValues,
						MeasurementSetup3.MeasureMode.SINGLE_ENDED); // default setting in.
			}
			// The listener is attached after the first fill, so the initial selection does not
			// trigger it.
			comBoxMeasureMode.valueProperty().addListener(new MeasureModeChangeListener(this));

			if(this.setup != null && this.setup.getBoundary() != null) {
				fillComboBoxBySelection(
						comBoxTermination,
						this.terminationValues,
						this.setup.getBoundary());
			} 
			else {
				fillComboBoxBySelection(
						comBoxTermination,
						this.terminationValues,
						MeasurementSetup3.Boundary.INTERNAL);	// select internal termination as default.
			}

			comBoxTermination.valueProperty().addListener(new TerminationChangeListener(this));

			// When the switch-type row is removed, comBoxSwitchType is left empty.
			if(this.hideSwitchType) {
				vboxHardwareSettings.getChildren().remove(vBoxSwitchType);
			} else {
				if(this.setup != null && this.setup.getSwitchType() != null) {
					fillComboBoxBySelection(
							comBoxSwitchType,
							this.switchTypeValues,
							this.setup.getSwitchType());
				} else {
					fillComboBoxBySelection(
							comBoxSwitchType,
							this.switchTypeValues,
							MeasurementSetup3.SwitchType.REED_RELAY);	// select reed relay as default.
				}
			}
		}

		//--- CGW
		vboxChannelGroupWizard.setStyle("-fx-padding: 10;"
				+ "-fx-border-style: solid inside;"
				+ "-fx-border-width: 2;"
				+ "-fx-border-insets: 5;"
				+ "-fx-border-radius: 5;"
				+ "-fx-border-color: #999;"
				);

		vboxChannelOrder.setStyle("-fx-padding: 10;"
				+ "-fx-border-style: solid inside;"
				+ "-fx-border-width: 2;"
				+ "-fx-border-insets: 5;"
				+ "-fx-border-radius: 5;"
				+ "-fx-border-color: #999;"
				);

		// The two names are used as they stand: the first is passed as the selection index and the
		// second as the start offset of fillNumberComboBox.
		int injectionCountMin = channelCount - defaultInjectionCount;
		int injectionCountMax = defaultInjectionCount - 1;

		fillNumberComboBox(this.comBoxNumbOfInjections, this.channelCount, injectionCountMax, injectionCountMin);
		comBoxNumbOfInjections.valueProperty().addListener(new InjectionCountListener(this));

		// This local array shadows the field. It holds selection indices 0..n-1, so box i shows
		// channel i+1. The field channelOrder stays null until Apply runs.
		int[] channelOrder = new int[channelCount];
		for(int i = 0; i < channelOrder.length; ++i) channelOrder[i] = i;
		buildInjectionOrder(channelOrder);

		vboxChannelGroup.setStyle("-fx-padding: 10;"
				+ "-fx-border-style: solid inside;"
				+ "-fx-border-width: 2;"
				+ "-fx-border-insets: 5;"
				+ "-fx-border-radius: 5;"
				+ "-fx-border-color: #999;"
				);

		fillComboBoxByIndex(this.comBoxChGrSkipSetting, this.skipSettings, 0);

		comBoxChGrSkipSetting.valueProperty().addListener(new ChannelGroupSkipListener(this));
		// The row list is created only after buildInjectionOrder has run. fillChannelGroupRows
		// returns early while it is null, so nothing is written to the table before this point.
		channelGroupRows = FXCollections.observableArrayList();
		tableViewChannelGroup.setItems(channelGroupRows);

		// PropertyValueFactory finds the values through ChannelGroupColumnFactory's
		// injectionPlusProperty and injectionMinusProperty methods.
		columnInjPlus_ChGr.setCellValueFactory(
				new PropertyValueFactory<>("injectionPlus"));
		columnInjMinus_ChGr.setCellValueFactory(
				new PropertyValueFactory<>("injectionMinus"));

		//--- CEW
		vboxCurrentExcitationSetting.setStyle("-fx-padding: 10;"
				+ "-fx-border-style: solid inside;"
				+ "-fx-border-width: 2;"
				+ "-fx-border-insets: 5;"
				+ "-fx-border-radius: 5;"
				+ "-fx-border-color: #999;"
				);

		excitationSettings = FXCollections.observableArrayList();
		tableViewCurExcSet.setItems(excitationSettings);

		columnInjPlus_CurExcSet.setCellValueFactory(
				new PropertyValueFactory<>("injectionPlus"));
		columnInjMinus_CurExcSet.setCellValueFactory(
				new PropertyValueFactory<>("injectionMinus"));
		columnGroup_CurExcSet.setCellValueFactory(
				new PropertyValueFactory<>("group"));
		// The gain column gets a value factory and an editing cell factory only in gain mode;
		// otherwise updateGainVisibility hides it.
		if(!noGainMode) {
			columnGain_CurExcSet.setEditable(true);
			columnGain_CurExcSet.setCellValueFactory(
					new PropertyValueFactory<>("gainString"));
			columnGain_CurExcSet.setCellFactory(new ExcitationGainCellFactory(this));

		}

		// The plus box selects "1" and the minus box "2", so the default pair differs. Each box's
		// listener compares its value with the other box.
		fillNumberComboBox(this.comBoxInjPlus, this.channelCount, 0, 0);
		comBoxInjPlus.valueProperty().addListener(this.createSelectionDifferenceListener(this.comBoxInjMinus));
		fillNumberComboBox(this.comBoxInjMinus, this.channelCount, 0, 1);
		comBoxInjMinus.valueProperty().addListener(this.createSelectionDifferenceListener(this.comBoxInjPlus));
		fillNumberComboBox(this.comBoxGroup, this.maxGroupCount, 0, 0);
		updateGainVisibility();
		if(!noGainMode){
			comBoxGain.getItems().clear();
			// The position of an entry in FREQUENCY_OPTIONS is the gain index that
			// createGainSetting writes into each channel byte.
			for(int i=0;i<MeasurementSetup3.FREQUENCY_OPTIONS.length;i++)
				comBoxGain.getItems().add(MeasurementSetup3.FREQUENCY_OPTIONS[i]);
			comBoxGain.getSelectionModel().select(0);
		}

		// Without the pane (non-EIT mode), getSelectedChannels returns every channel and all
		// auto-selection steps are skipped.
		if(isEitMode) {
			this.channelGroupPane = new ChGroupPaneWithoutMasterSlaveDiff(this.device);
			AutoChannelSelectionHandler selectionHandler = new AutoChannelSelectionHandler(this);
			this.channelGroupPane.addAutoSelectionHandler(selectionHandler);
			hBoxMeasurementChannels.getChildren().add(channelGroupPane);
		}

		if(setup != null) {
			MeasurementSetup3.MeasureMode measureMode = setup.getMeasureMode();
			comBoxMeasureMode.getSelectionModel().select(measureMode);

			// restore the table view panel of Current Excitation Pattern.
			excitationSettings.clear();
			// The setup stores rows plus, minus and group with one column per excitation, and this
			// loop turns each column back into a table row. For example, {{1,2},{3,4},{1,1}}
			// becomes the rows (1,3,1) and (2,4,1), and gain column col goes with row col.
			for (int col = 0; col < this.setup.getCurrentExcitationSetting()[0].length; col++) {
				int[] injection = new int[this.setup.getCurrentExcitationSetting().length];
				for (int row = 0; row < this.setup.getCurrentExcitationSetting().length; row++)
					injection[row] = this.setup.getCurrentExcitationSetting()[row][col];
				if (this.setup.getGainSettings() == null)
					excitationSettings.add(new CurrentExcitationSettingFactory(injection[0], injection[1], injection[2]));
				else
					excitationSettings.add(new CurrentExcitationSettingFactory(injection[0], injection[1], injection[2], this.setup.getGainSettings()[col]));
			}
			// These rows were added directly to the list, bypassing addExcitationSetting, so the
			// dialog is told the resulting gain here.
			notifyGainChanged();
		} else {
			// fill initial table configuration
			btnApply.fire();
			btnAddChannelGroup.fire();
		}

		currentFile = new File(bioImpProperties.getExcitationSettingPath());
		// The saved channel list is applied last and only when the pane exists, that is, in EIT
		// mode.
		if (setup != null && setup.getChannelNames() != null) {
			ArrayList<Integer> list = setup.getChannelNames();
			if (channelGroupPane != null && list != null) {
				this.channelGroupPane.selectChannels(list);
			}
		}
	}

	/**
	 * Requires channelGroupPane to be non-null. With auto selection on, it selects the union of
	 * every row's plus and minus channels, so rows (1,2) and (2,3) select [1, 2, 3]. Manual
	 * channel toggles are disabled while auto selection is on.
	 */
	final void updateAutoSelection() {
		if(channelGroupPane.isAutoSelectionEnabled()) {
			ArrayList<Integer> selectedChannels = new ArrayList<>();
			channelGroupPane.clearSelection();

			for(int i = 0; i < excitationSettings.size(); ++i) {
				int injPlus = excitationSettings.get(i).getValueAt(0);
				int injMinus = excitationSettings.get(i).getValueAt(1);

				if(!selectedChannels.contains(injPlus)) selectedChannels.add(injPlus);
				if(!selectedChannels.contains(injMinus)) selectedChannels.add(injMinus);
			}

			channelGroupPane.selectChannels(selectedChannels);
		}
		channelGroupPane.setChannelsEnabled(!channelGroupPane.isAutoSelectionEnabled());
	}

	/**
	 * Without a pane, it returns all channels 1..channelCount, which are 1-based like the table
	 * values.
	 */
	public final ArrayList<Integer> getSelectedChannels() {
		if (this.channelGroupPane == null) {
			ArrayList<Integer> channels = new ArrayList<>();
			for (int i = 0; i < device.getChannelCount(); i++)
				channels.add(i + 1);
			return channels;
		}
		return this.channelGroupPane.getSelectedChannels();
	}
	/**
	 * Only removes controls and never re-adds them, so once gain is hidden it stays hidden for
	 * this panel.
	 */
	private void updateGainVisibility() {
		if(noGainMode) {
			vBoxCurInjPatternComboBoxesAndButtons.getChildren().remove(apBtnAutofillGain);
			hBoxCurInjPatternComboboxes.getChildren().remove(vBoxGain);
		}
		columnGain_CurExcSet.setVisible(!noGainMode);
	}
	/**
	 * After this call, getGainSettings returns null and notifyGainChanged returns without
	 * reporting.
	 */
	public final void hideGainSettings() {
		this.noGainMode = true;
		this.updateGainVisibility();
	}
	/**
	 * If any gain byte differs from the first, it appends ADVANCED_MODE and selects it, but only
	 * while the selection is still a regular option, so the entry is not added twice. If all bytes
	 * are equal and ADVANCED_MODE is present, it removes it and selects the shared index. For
	 * example, {2,2,3} gives advanced mode and {2,2,2} selects index 2. An empty array leaves
	 * gainIndex at -1.
	 */
	private static void updateGainCombo(ComboBox<String> combo, CurrentExcitationSettingFactory tmp) {
		boolean advancedMode = false;

		int gainIndex = -1;
		for(int i = 0; i < tmp.getGain().length; ++i){
			if(gainIndex == -1)
				gainIndex = tmp.getGain()[i];
			if(gainIndex != tmp.getGain()[i]){
				advancedMode = true;
				break;
			}
		}
		if(advancedMode && combo.getSelectionModel().getSelectedIndex()<MeasurementSetup3.FREQUENCY_OPTIONS.length)
		{
			combo.getItems().add(MeasurementSetup3.ADVANCED_MODE);
			combo.getSelectionModel().select(MeasurementSetup3.ADVANCED_MODE);
		}
		if(!advancedMode && combo.getItems().contains(MeasurementSetup3.ADVANCED_MODE)) {
			combo.getItems().remove(MeasurementSetup3.ADVANCED_MODE);
			combo.getSelectionModel().select(gainIndex);
		}
	}
	/**
	 * Every row gets its own new array. gainIndex feeds later Add Channel Group rows and
	 * appliedGainIndex feeds autofill. The refresh makes the gain cells redraw with the new
	 * values.
	 */
	public final void applyGainIndex(int index) {
		this.gainIndex = index;
		for(CurrentExcitationSettingFactory i : tableViewCurExcSet.getItems()) {
			i.setGain(this.createGainSetting(index));
		}
		this.appliedGainIndex = index;
		tableViewCurExcSet.refresh();
	}
	/**
	 * Builds one byte per device channel, each holding the lowest byte of index. For example,
	 * index 5 gives all 5s, 300 gives 44 and -1 gives -1.
	 */
	final byte[] createGainSetting(int index) {
		byte[] values = new byte[this.device.getChannelCount()];
		for(int i = 0; i < values.length; ++i) {
			// putInt writes big-endian, so position 3 holds the least significant byte.
			values[i] = ByteBuffer.allocate(4).putInt(index).array()[3];
		}
		return values;
	}

	/**
	 * Item labels are 1-based (start+1 to count), while selection is an index into the items, not
	 * a label. For example, start 0, count 4 and selection 1 gives "1".."4" with "2" selected. If
	 * start is count or more, the list is left empty.
	 */
	private static void fillNumberComboBox(ComboBox<String> comBox, 
			int count /* how many options? */, 
			int start /* start number? */,
			int selection /* selected injection of current combo box */) {
		comBox.getItems().clear();
		for(int i = start; i < count; ++i) {
			comBox.getItems().add(Integer.toString(i+1));
		}
		comBox.getSelectionModel().select(selection);
	}  

	private static <T> void fillComboBoxByIndex(ComboBox<T> comBox, 
			T[] items,
			int selection /* selected injection item of current combo box */) {
		comBox.getItems().clear();
		for(int i = 0; i < items.length; ++i) {
			comBox.getItems().add(items[i]);
		}
		comBox.getSelectionModel().select(selection);
	}

	/**
	 * The selection is matched by equality against the items just added.
	 */
	private static <T> void fillComboBoxBySelection(ComboBox<T> comBox, 
			T[] items,
			T selection /* which items will be selected? */) {
		comBox.getItems().clear();
		for(int i = 0; i < items.length; ++i) {
			comBox.getItems().add(items[i]);
		}
		comBox.getSelectionModel().select(selection);
	}

	/**
	 * Runs only in differential mode with a non-custom termination; otherwise the first box keeps
	 * its plain channel list. It offers the first channel of each block of blockSize. With
	 * blockSize 16, 32 channels give "1","17", 48 channels give "1","17","33" and 16 channels give
	 * just "1".
	 */
	private void fillInjectionCounts(ComboBox<String> comBox) {

		if(isCustomTermination() || !isDifferentialMeasure())
			return;

		int counter = 1;

		// Keeps counting while a positive, even remainder of channels is left after counter
		// blocks.
		while((this.channelCount - this.blockSize * counter > 0) && ((this.channelCount - this.blockSize * counter) % 2 == 0)) {
			counter++;
		}

		String[] items = new String[counter];
		for (int i = 0; i < counter; i++)
			items[i] = Integer.toString(this.blockSize * i + 1);

		fillComboBoxByIndex(comBox, items, 0);
	}

	/**
	 * order[i] is a selection index, so the box shows channel order[i]+1. Only the first row
	 * drives differential mode through the hidden button; the other rows are disabled then.
	 */
	final void buildInjectionOrder(int[] order) {
		injectionOrderBoxes.clear();
		vboxInjectionOrder.getChildren().clear();
		for(int i = 0; i < order.length; ++i) {
			HBox box = new HBox();
			box.alignmentProperty().set(Pos.CENTER_LEFT);
			ComboBox<String> comBox = createInjectionComboBox(order[i]);
			box.getChildren().add(comBox);
			vboxInjectionOrder.getChildren().add(box);

			if (i == 0) {
				// The first box is disabled only for custom termination together with differential
				// mode.
				comBox.setDisable(isCustomTermination() && isDifferentialMeasure());
				fillInjectionCounts(comBox);
				// JavaFX removes a node from its old parent when it is added to a new one, so the
				// single hidden button moves into each rebuilt first row.
				box.getChildren().add(hiddenFireButton);
				comBox.getSelectionModel().selectedItemProperty().addListener((options,oldValue,newValue)->{
					if(isDifferentialMeasure())
					hiddenFireButton.fire();
				});
			} else
				comBox.setDisable(isDifferentialMeasure());
		}
	}

	/**
	 * Registers the box in injectionOrderBoxes at creation, so that list's order matches the
	 * on-screen rows that Apply reads by position.
	 */
	private ComboBox<String> createInjectionComboBox(int selection) {
		ComboBox<String> comBox = new ComboBox<String>();
		fillNumberComboBox(comBox, this.channelCount, 0, selection);
		injectionOrderBoxes.add(comBox);
		return comBox;
	}

	/**
	 * value must be non-null. If it equals the first termination option's text, ignoring case, the
	 * only choice is blockSize; otherwise the only choice is channelCount.
	 */
	final void updateInjectionCountOptions(String value) {
		if(value.equalsIgnoreCase(this.comBoxTermination.getItems().get(0).toString())) {
			fillComboBoxByIndex(this.comBoxNumbOfInjections,new String[] {Integer.toString(this.blockSize)},0);
		} else {
			fillComboBoxByIndex(this.comBoxNumbOfInjections,new String[] {Integer.toString(this.channelCount)},0);
		}
	}

	/**
	 * The termination box gets the opposite state of the others. The gain box is touched only in
	 * gain mode. Clear, Save and autofill are left unchanged.
	 */
	final void setControlsDisabled(boolean disable) {
		boolean enabled = !disable;
		comBoxTermination.setDisable(enabled);

		comBoxChGrSkipSetting.setDisable(disable);
		comBoxInjPlus.setDisable(disable);
		comBoxInjMinus.setDisable(disable);
		comBoxGroup.setDisable(disable);
		if(!noGainMode) comBoxGain.setDisable(disable);

		btnAdd.setDisable(disable);
		btnRemove.setDisable(disable);
		btnLoad.setDisable(disable);
	}

	private void selectSkipSetting(String item) {
		comBoxChGrSkipSetting.getSelectionModel().select(item);
	}

	/**
	 * Index 0 is the first MeasureMode constant because the box lists values() in order. Any other
	 * index, including -1 for no selection, counts as differential.
	 */
	final boolean isDifferentialMeasure() {
		if(this.isLegacyDevice)
			return false;
		else {
			if(this.comBoxMeasureMode.getSelectionModel().getSelectedIndex() != 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * Index 1 is the second Boundary constant in values() order.
	 */
	private boolean isCustomTermination() {
		if(this.isLegacyDevice)
			return false;
		else {
			if(this.comBoxTermination.getSelectionModel().getSelectedIndex() == 1)
				return true;
			else
				return false;
		}
	}

	/**
	 * Rebuilds the rows from the order of the last Apply and the current skip, without re-reading
	 * the order boxes.
	 */
	final void refreshChannelGroupRows() {
		 if(this.channelOrder == null || this.channelOrder.length <= 0)
			return;
		int skipping = comBoxChGrSkipSetting.getSelectionModel().getSelectedIndex();

		fillChannelGroupRows(this.channelOrder, skipping);
	}

	/**
	 * Pairs each entry with the entry skipping+1 places later and wraps once by subtracting the
	 * length. For example, order 1..8 with skip 2 gives skipping 3, so i=6 reaches 9, becomes 1,
	 * and yields the row (7,2).
	 */
	private void fillChannelGroupRows(int[] channelOrder, int skipping) {

		// clear the list to fill this with new values: 
		if(channelGroupRows == null)
			return;
		channelGroupRows.clear();

		skipping++; // exclude self injection
		int injM;		
		for (int i = 0; i < channelOrder.length; i++) {
			injM = i + skipping;
			if(injM >= channelOrder.length)
				injM -= channelOrder.length;
			
			ChannelGroupColumnFactory channelGroupRow = new ChannelGroupColumnFactory(
					channelOrder[i], 
					channelOrder[injM]);
			channelGroupRows.add(channelGroupRow);
		}
	}

	/**
	 * -1 makes the row carry no gain array.
	 */
	private void addCurrentExcitation(int injectionPlus, int injectionMinus, int group)
	{
		this.addCurrentExcitationWithGain(injectionPlus, injectionMinus, group, -1);
	}
	private void addCurrentExcitationWithGain(int injectionPlus, int injectionMinus, int group, int gainIndex) {
		CurrentExcitationSettingFactory cur;
		if(gainIndex!=-1)
			cur = new CurrentExcitationSettingFactory(injectionPlus, injectionMinus, group,this.createGainSetting(gainIndex));
		else
			cur = new CurrentExcitationSettingFactory(injectionPlus, injectionMinus, group);
		this.addExcitationSetting(cur);
	}

	/**
	 * Add and load go through here, keeping the pane's auto selection and the dialog's gain index
	 * in step with the table. Both row channels are marked selected.
	 */
	private void addExcitationSetting(CurrentExcitationSettingFactory cur) {
		excitationSettings.add(cur);
		if(this.channelGroupPane != null && this.channelGroupPane.isAutoSelectionEnabled()) {
			this.channelGroupPane.setChannelSelected(cur.getValueAt(1), true);
			this.channelGroupPane.setChannelSelected(cur.getValueAt(0), true);
		}

		this.notifyGainChanged();
	}

	/**
	 * An empty list returns early without notifying. Under auto selection the whole pane selection
	 * is cleared, not just the channels that were in use.
	 */
	final void clearExcitationSettings() {
		if(excitationSettings == null || excitationSettings.size() <= 0)
			return;
		excitationSettings.clear();
		if(this.channelGroupPane != null)
			if(this.channelGroupPane.isAutoSelectionEnabled())
				this.channelGroupPane.clearSelection();
		this.notifyGainChanged();
	}

	/**
	 * Reads one tab-separated row per line: plus, minus, optional group (default 1), then gain
	 * bytes. For example, "3\t5\t2\t4\t4" gives plus 3, minus 5, group 2, gain {4,4}. A missing
	 * file prints a stack trace and returns an empty list. A non-numeric or out-of-range field
	 * throws NumberFormatException out of the method.
	 */
	private static ArrayList<CurrentExcitationSettingFactory> loadExcitationFile(String fileName) {
		BufferedReader reader;
		ArrayList<CurrentExcitationSettingFactory> inj = new ArrayList<>();
		try {
			reader = new BufferedReader(new FileReader(new File(fileName)));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] tmp = line.split("\t");
				int group;
				if(tmp.length > 2)
					group = Integer.parseInt(tmp[2]);
				else
					group = 1;
				CurrentExcitationSettingFactory injCombi = new CurrentExcitationSettingFactory(Integer.parseInt(tmp[0]),Integer.parseInt(tmp[1]),group);
				if(tmp.length > 3) {
					byte[] gain = new byte[tmp.length - 3];
					for(int j = 0; j < gain.length; ++j)
						gain[j] = Byte.parseByte(tmp[j+3]);
					injCombi.setGain(gain);
				}
				inj.add(injCombi);
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inj;
	}
	/**
	 * Writes the same layout that loadExcitationFile reads, with gain bytes as signed decimals. An
	 * existing file is overwritten from the start.
	 */
	private static void saveExcitationFile(File file, ObservableList<CurrentExcitationSettingFactory> currentExcitationSettingList) {
		try {
			if(!file.exists())
				file.createNewFile();

			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for (int i = 0; i < currentExcitationSettingList.size(); i++) {
				writer.write(currentExcitationSettingList.get(i).getValueAt(0) + "\t" + currentExcitationSettingList.get(i).getValueAt(1) + "\t" + currentExcitationSettingList.get(i).getValueAt(2));
				if(currentExcitationSettingList.get(i).getGain() != null)
					for(int j = 0; j < currentExcitationSettingList.get(i).getGain().length; ++j)
						writer.write("\t" + currentExcitationSettingList.get(i).getGain()[j]);
				writer.newLine();
			}
			writer.flush();

			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports to the dialog: 0 when no row has gain, the shared value when every gain byte equals
	 * the first one found, and FREQUENCY_OPTIONS.length otherwise. Rows without gain are skipped.
	 * For example, gains {3,3},{3,3} report 3, while {3,3},{3,1} report the options length.
	 */
	final void notifyGainChanged() {
		if(measurementWindow==null)
			return;
		if(noGainMode)
			return;
		int gain = -1;
		boolean equalGainSettings = true;
		for(int i = 0; i < excitationSettings.size() && equalGainSettings; ++i) {
			if(excitationSettings.get(i).getGain() == null || excitationSettings.get(i).getGain().length == 0)
				continue;
			if(gain == -1) {
				gain = excitationSettings.get(i).getGain()[0];
			}
			for(int j = 0; j < excitationSettings.get(i).getGain().length; ++j) {
				if(excitationSettings.get(i).getGain()[j] != gain) {
					equalGainSettings = false;
					break;
				}
			}
		}
		if(gain == -1) {
			measurementWindow.setGainIndex(0);
			return;
		}
		if(equalGainSettings) {
			measurementWindow.setGainIndex(gain);
		} else {
			measurementWindow.setGainIndex(MeasurementSetup3.FREQUENCY_OPTIONS.length);
		}
	}

	/**
	 * Each injection box gets its own listener bound to the opposite box.
	 */
	private ChangeListener<String> createSelectionDifferenceListener(ComboBox<String> comBoxToCompare) {
		ChangeListener<String> listener = new InjectionChannelDifferenceListener(this, comBoxToCompare);
		return listener;
	}

	/**
	 * Parses the selected label of every order box as a 1-based number. In differential mode the
	 * first box holds block-start labels such as "17", which are parsed the same way.
	 */
	@FXML
	void btnApplyOnAction(ActionEvent event) {
		if(this.injectionOrderBoxes.size() <=0) return;
		int[] channelOrderValues = new int[this.injectionOrderBoxes.size()];

		for(int i = 0; i < this.injectionOrderBoxes.size(); ++i) {
			channelOrderValues[i] = Integer.parseInt(injectionOrderBoxes.get(i).getSelectionModel().getSelectedItem());
		}

		this.channelOrder = null;
		this.channelOrder = channelOrderValues;

		int skipping = comBoxChGrSkipSetting.getSelectionModel().getSelectedIndex();
		fillChannelGroupRows(channelOrderValues, skipping);
	}

	/**
	 * The new group number is the last row's group plus one, not the largest group number; an
	 * empty table starts at 1. For example, if the last row is group 3, every added row becomes
	 * group 4. Gain is attached only in gain mode after applyGainIndex has set gainIndex.
	 */
	@FXML
	void btnAddChannelGroupOnAction(ActionEvent event) {
		if(channelGroupRows == null || channelGroupRows.size() <= 0)
			return;
		int group = (excitationSettings.size() > 0) ? excitationSettings.get(excitationSettings.size()-1).getGroup()+1:1;
		for (int i = 0; i < channelGroupRows.size(); i++) {
			int injectionPlus = Integer.parseInt(channelGroupRows.get(i).injectionPlusProperty().getValue());
			int injectionMinus = Integer.parseInt(channelGroupRows.get(i).injectionMinusProperty().getValue());
			if(!this.noGainMode && gainIndex!=-1)
				this.addCurrentExcitationWithGain(injectionPlus, injectionMinus, group,gainIndex);
			else
				this.addCurrentExcitation(injectionPlus, injectionMinus, group);
		}
	}

	/**
	 * The labels run 1..n from index 0, so index+1 equals the shown channel or group number. Gain
	 * mode also records the chosen index for later autofill; a gain box with no selection gives -1
	 * and so no gain array.
	 */
	@FXML
	void btnAddOnAction(ActionEvent event) {
		
		int injectionPlus = comBoxInjPlus.getSelectionModel().getSelectedIndex() + 1;
		int injectionMinus = comBoxInjMinus.getSelectionModel().getSelectedIndex() + 1;
		int group = comBoxGroup.getSelectionModel().getSelectedIndex() + 1;
		if(this.noGainMode) {
			this.addCurrentExcitation(injectionPlus, injectionMinus, group);
			return;
		}
		this.addCurrentExcitationWithGain(injectionPlus, injectionMinus, group, comBoxGain.getSelectionModel().getSelectedIndex());
		this.appliedGainIndex = comBoxGain.getSelectionModel().getSelectedIndex();
	}

	@FXML
	void btnRemoveOnAction(ActionEvent event) {
		// Uses the focused row, not the selected one; -1 means nothing is removed.
		int row = tableViewCurExcSet.getSelectionModel().getFocusedIndex();
		if(row >= 0) {
			// The row is removed first so that isChannelInUse checks only the remaining rows.
			CurrentExcitationSettingFactory factory = this.excitationSettings.remove(row);
			if(this.channelGroupPane != null && this.channelGroupPane.isAutoSelectionEnabled()) {
				// Channels still used by other rows stay selected.
				if(!isChannelInUse(factory.getValueAt(0)))
					this.channelGroupPane.setChannelSelected(factory.getValueAt(0), false);
				if(!isChannelInUse(factory.getValueAt(1)))
					this.channelGroupPane.setChannelSelected(factory.getValueAt(1), false);
			}
			this.notifyGainChanged();
		}
	}

	/**
	 * Checks both the plus and minus columns of every row now in the table.
	 */
	private boolean isChannelInUse(int channel) {
		for(CurrentExcitationSettingFactory cur : excitationSettings)
			if(cur.getValueAt(0) == channel || cur.getValueAt(1) == channel)
				return true;
		return false;
	}

	@FXML
	void btnClearOnAction(ActionEvent event) {
		this.clearExcitationSettings();
	}

	@FXML
	void btnAutofillGainOnAction(ActionEvent event) 
	{
		
		// Only rows below the focused row change, and with no focus (-1) every row does. If no
		// gain was applied yet, appliedGainIndex is -1 and each byte becomes -1.
		int focusedIndex = tableViewCurExcSet.getSelectionModel().getFocusedIndex();
		for(int i = focusedIndex + 1; i < excitationSettings.size(); ++i) {
			excitationSettings.get(i).setGain(this.createGainSetting(appliedGainIndex));
		}
		tableViewCurExcSet.refresh();
	}

	@FXML
	void btnLoadOnAction(ActionEvent event) {
		
		JFileChooser chooser = new JFileChooser(this.currentFile);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// The chosen path is saved to the settings before the file is read. The table is then
		// replaced through clearExcitationSettings and addExcitationSetting, so the pane and gain
		// stay in step. A missing file leaves the table empty.
		if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			currentFile = chooser.getSelectedFile();
			this.bioImpProperties.setExcitationSettingPath(currentFile.getAbsolutePath());
			this.bioImpProperties.saveSettings();

			ArrayList<CurrentExcitationSettingFactory> list = loadExcitationFile(chooser.getSelectedFile().toString());
			this.clearExcitationSettings();
			for(int i = 0; i < list.size(); ++i) {
				this.addExcitationSetting(list.get(i));
			}
		}
	}

	@FXML
	void btnSaveOnAction(ActionEvent event) {
		
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File(currentFile.getAbsolutePath()));
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// Cancelling or closing the save dialog ends the loop without saving.
		while(chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			int answer;
			// answer is assigned only when the file exists; short-circuit evaluation ensures it is
			// read only in that branch.
			if(chooser.getSelectedFile().exists() && (answer = JOptionPane.showConfirmDialog(null, "File already exist.\nOverwrite existing file?", "Overwrite file", JOptionPane.YES_NO_CANCEL_OPTION)) != JOptionPane.YES_OPTION) {
				// "No" asks for another file, anything else aborts
				if(answer != JOptionPane.NO_OPTION)
					return;
				continue;
			}
			saveExcitationFile(chooser.getSelectedFile(), this.excitationSettings);
			currentFile = chooser.getSelectedFile();
			this.bioImpProperties.setExcitationSettingPath(currentFile.getAbsolutePath());
			this.bioImpProperties.saveSettings();
			break;
		}
	}

	/**
	 * This getter and the next two return null when the combo was never filled, on legacy devices
	 * or with the switch type hidden.
	 */
	public final MeasurementSetup3.MeasureMode getMeasureMode() {
		return comBoxMeasureMode.getSelectionModel().getSelectedItem();
	}

	public final MeasurementSetup3.Boundary getTermination() {
		return comBoxTermination.getSelectionModel().getSelectedItem();
	}

	public final MeasurementSetup3.SwitchType getSwitchType() {
		return comBoxSwitchType.getSelectionModel().getSelectedItem();
	}

	/**
	 * Transposes the rows into a matrix whose rows are plus, minus and group, the reverse of the
	 * restore in initialize. For example, rows (1,3,1) and (2,4,1) give {{1,2},{3,4},{1,1}}. An
	 * empty table gives a zero-length outer array.
	 */
	public final int[][] getCurrentExcitationSetting() {
		if(excitationSettings == null || excitationSettings.size() <= 0)
			return new int[0][];
		int[][] currentExcitationSetting = new int[3][excitationSettings.size()];
		for (int i = 0; i < currentExcitationSetting.length; i++) {
			for (int j = 0; j < excitationSettings.size(); j++) {
				currentExcitationSetting[i][j] = excitationSettings.get(j).getValueAt(i);
			}
		}
		return currentExcitationSetting;
	}
	
	/**
	 * One entry per table row, in table order; a row without gain contributes null.
	 */
	public final byte[][] getGainSettings()
	{
		if(noGainMode)
			return null;
		byte[][] gainSettingPerCurrentExcitationSetting = new byte[excitationSettings.size()][];
	
		for(int i = 0; i < excitationSettings.size(); ++i) {
			gainSettingPerCurrentExcitationSetting[i] = excitationSettings.get(i).getGain();
		}

		return gainSettingPerCurrentExcitationSetting;
	}

	public final ChannelGroupConfig[] getChannelGroups() {
		// The group count is the largest group number in the table. The list must be non-empty.
		int numOfGroups = 0;
		for (CurrentExcitationSettingFactory cur : excitationSettings)
			numOfGroups = Math.max(numOfGroups, cur.getGroup());
		List<ChannelGroupConfig> channelGroup = new ArrayList<ChannelGroupConfig>();
		int[][] currentExcitationSettingTmp = this.getCurrentExcitationSetting();
		
		// For example, rows (1,2,g1), (3,4,g2) and (2,3,g1) give numOfGroups 2 and injCounts
		// [2,1].
		int[] injCounts = new int[numOfGroups];
		// Counts rows per group to size each group's array. Group numbers are 1-based, so group g
		// lands in slot g-1. A group of 0 would index out of range.
		for(int i = 0; i < currentExcitationSettingTmp[2].length; ++i) {
			injCounts[currentExcitationSettingTmp[2][i] - 1] ++;
		}
		List<int[][]> currSettingEach = new ArrayList<>(); // CurrentExcitationSetting for each group
		for(int count : injCounts)
			currSettingEach.add(new int[3][count]);
		
		// The counts are reset so they can serve as the next write position within each group's
		// matrix.
		injCounts = new int[numOfGroups];
		for(int i = 0; i < currentExcitationSettingTmp[2].length; ++i) {
			int groupIndex = currentExcitationSettingTmp[2][i] - 1;
			
			currSettingEach.get(groupIndex)[0][injCounts[groupIndex]] = currentExcitationSettingTmp[0][i];
			currSettingEach.get(groupIndex)[1][injCounts[groupIndex]] = currentExcitationSettingTmp[1][i];
			currSettingEach.get(groupIndex)[2][injCounts[groupIndex]] = currentExcitationSettingTmp[2][i];
			injCounts[groupIndex]++;
		}

		// Group numbers without rows, such as 2 when only groups 1 and 3 exist, produce no config.
		for (int i = 0; i < numOfGroups; i++) {
			if (injCounts[i] == 0)
				continue;
			int[][] curr = currSettingEach.get(i);
			
			// The insertion-ordered set keeps the first appearance of each channel, plus column
			// first. In the example, group 1 gets the channel order [1,2,3].
			Set<Integer> uniqueSet = new LinkedHashSet<>();
			for (int value : curr[0])
				uniqueSet.add(value);
			for (int value : curr[1])
				uniqueSet.add(value);
			
			int[] channelOrderValues = new int[uniqueSet.size()];
			int index = 0;
			for (int value : uniqueSet)
				channelOrderValues[index++] = value;

			ChannelGroupConfig chGroup = new ChannelGroupConfig(i + 1, channelOrderValues, currSettingEach.get(i));
			channelGroup.add(chGroup);
		}
		
		// injectionTableRowIndex set
		Map<Integer, Vector<Integer>> memoizeHashMap = new HashMap<>();
		int[][] inj = new int[3][excitationSettings.size()];

		for (int i = 0; i < this.excitationSettings.size(); i++) {
			inj[0][i] = excitationSettings.get(i).getValueAt(0);
			inj[1][i] = excitationSettings.get(i).getValueAt(1);
			
			// A null group is stored as 0 in the lookup map.
			Integer group = excitationSettings.get(i).getValueAt(2);
			if(group == null)
				inj[2][i] = 0;
			else
				inj[2][i] = excitationSettings.get(i).getValueAt(2);

			// remember which table rows belong to which group
			if (memoizeHashMap.containsKey(inj[2][i]))
				memoizeHashMap.get(inj[2][i]).add(i);
			else {
				Vector<Integer> rows = new Vector<>();
				rows.add(i);
				memoizeHashMap.put(inj[2][i], rows);
			}
		}

		// Each config receives the positions of its rows in the whole table; in the example, group
		// 1 gets [0,2] and group 2 gets [1].
		for (int i = 0; i < channelGroup.size(); i++) {
			ChannelGroupConfig chGroup = channelGroup.get(i);
			Vector<Integer> rows = memoizeHashMap.get(chGroup.getGroup());
			int[] injectionTableRowIndex = new int[rows.size()];
			for (int k = 0; k < injectionTableRowIndex.length; k++)
				injectionTableRowIndex[k] = (int) rows.get(k);
			chGroup.setInjectionRows(injectionTableRowIndex);
		}		
		
		return channelGroup.toArray(ChannelGroupConfig[]::new);
	}

	public final VBox getChannelSettingsBox() {
		return vBoxChannelSettings;
	}

	/**
	 * Inner row type for the channel-group table. Values are stored as strings that
	 * btnAddChannelGroupOnAction parses back to integers, and the table reads them through the
	 * ...Property methods.
	 */
	public class ChannelGroupColumnFactory {

		StringProperty injectionPlus;
		StringProperty injectionMinus;

		public ChannelGroupColumnFactory(int injectionPlus, int injectionMinus) {
			this.injectionPlus = new SimpleStringProperty(Integer.toString(injectionPlus));
			this.injectionMinus = new SimpleStringProperty(Integer.toString(injectionMinus));
		}

		public StringProperty injectionPlusProperty() { return this.injectionPlus; }
		public StringProperty injectionMinusProperty() { return this.injectionMinus; }
	}

	public final void setScene(Scene mainScene) {
		this.scene = mainScene;
	}
}
