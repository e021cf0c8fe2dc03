package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.hardware.EpiXMeaDevice;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;

/**
 * Controller class for Epix_Mea_ChannelSelectionPane.fxml.
 * <p>
 * This class handles the UI for the panel elements, which enable selection of
 * one or more channels of one or two MEAs.
 */
public class EpixMeaChannelSelectionPaneController extends HBox implements Initializable {
    /* FXML inserted objects and other fields */

    private Device device = null;
    private MuxAny2AnySelectionPanelFx muxPanel = null; // optional, null if no multiplexer panel is linked

    private ChannelCircleGrid mea1Part1Panel;
    private ChannelCircleGrid mea2Part1Panel;
    private ChannelCircleGrid mea1Part2Panel;
    private ChannelCircleGrid mea2Part2Panel;
    private Epix_StimulationChannelSelectionPaneController stimController = null;

    private boolean channelListsVisible = true;
    private ArrayList<ChannelCircleGrid> panels = new ArrayList<>();
    private int splitChannel;
    private boolean selectAllVisible = false;
    
    @FXML private HBox hbRoot;
    @FXML private AnchorPane apMEA1ChPart1;
    @FXML private AnchorPane apMEA1ChPart2;
    @FXML private AnchorPane apMEA2ChPart1;
    @FXML private AnchorPane apMEA2ChPart2;
    @FXML private HBox hBoxSelectAllButtonMea1;
    @FXML private HBox hBoxSelectAllButtonMea2;
    @FXML private Tab tabEphysMea2;
    @FXML private TextField tfMea1;
    @FXML private TextField tfMea2;
    @FXML private TabPane tpEphysMeaChannelSelection;
    @FXML private VBox vbTabEphysMea1ChannelSelectionPanel;
    @FXML private VBox vbTabEphysMea2ChannelSelectionPanel;
    @FXML private VBox vbChannelList;
    @FXML private HBox hbMea2ChannelList;
    
    /**
     * Constructor for the panel, associates the FXML-UI with a controller object.
     * The listing of selected channels is displayed.
     * <p>
     * Further initialization is performed in the
     * (inherited) {@link #initialize(URL, ResourceBundle)}
     * method, which is automatically called after the FXML file is loaded.
     *
     * @param device  the {@link Device}
     *     for which the panel is to be created for
     */
    public EpixMeaChannelSelectionPaneController(Device device) {
        this(device, null, true);
    }

    /**
     * Constructor for the panel, associates the FXML-UI with a controller object.
     * <p>
     * Further initialization is performed in the
     * (inherited) {@link #initialize(URL, ResourceBundle)}
     * method, which is automatically called after the FXML file is loaded.
     *
     * @param device  the {@link Device}
     * for which the panel is to be created for
     * @param channelListsVisible whether the listing of selected channels is to be displayed
     */
    public EpixMeaChannelSelectionPaneController(Device device, boolean channelListsVisible) {
        this(device, null, channelListsVisible);
    }

    /**
     * Constructor for the panel, associates the FXML-UI with a controller object.
     * The listing of selected channels is not displayed.
     * <p>
     * Further initialization is performed in the
     * (inherited) {@link #initialize(URL, ResourceBundle)}
     * method, which is automatically called after the FXML file is loaded.
     *
     * @param device  the {@link Device}
     * for which the panel is to be created for
     * @param muxPanel the {@link MuxAny2AnySelectionPanelFx} associated with the used multiplexers,
     * which the panel is to reference, {@code null} if none are used
     */
    public EpixMeaChannelSelectionPaneController(Device device, MuxAny2AnySelectionPanelFx muxPanel) {
        this(device, muxPanel, false);
    }
    
    private EpixMeaChannelSelectionPaneController(Device device, MuxAny2AnySelectionPanelFx muxPanel,
            boolean channelListsVisible) {
        this.device = device;
        this.muxPanel = muxPanel;
        this.channelListsVisible = channelListsVisible;
        
        // FXML UI loading
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/Epix_Mea_ChannelSelectionPane.fxml"));
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Grid size is the channel-name count divided by the sample count, so each MEA's part 1
        // grid gets an equal share of the names. The cast assumes the device is a MeaDevice,
        // although the check further down tests for that.
        int circlesPerGrid = ((MeaDevice) this.device).getChannelNameCount()/((MeaDevice) this.device).getSampleCount();

        // the last four channels of each MEA belong to its part 2 panel
        splitChannel = ((MeaDevice) this.device).getReadyCount() - 4;
        // Adds Channel Selection Grid Panels
        // panel of MEA1 Part 1
        mea1Part1Panel = new ChannelCircleGrid(circlesPerGrid, false, true, this);
        FxUtils.anchorToPaneWithInsets(apMEA1ChPart1, mea1Part1Panel, 0, 0, 0, 5);
        // Panels are stored in the order MEA1 part 1, MEA1 part 2, MEA2 part 1, MEA2 part 2.
        // getChannelInfo derives the board number from this order as i / 2 + 1, so the order must
        // be kept.
        panels.add(mea1Part1Panel);
        // panel of MEA1 Part 2
        mea1Part2Panel = new ChannelCircleGrid(4, this);
        FxUtils.anchorToPaneWithInsets(apMEA1ChPart2, mea1Part2Panel, 0, 0, 0, 5);
        panels.add(mea1Part2Panel);

        // With only one MEA the MEA2 panels stay null, and every later use of them has to check
        // for null first.
        if((this.device instanceof MeaDevice) && (((MeaDevice) this.device).getSampleCount() > 1)) {
            // panel of MEA2 Part 1
            mea2Part1Panel = new ChannelCircleGrid(circlesPerGrid, false, true, this);
            FxUtils.anchorToPaneWithInsets(apMEA2ChPart1, mea2Part1Panel, 0, 0, 0, 5);
            panels.add(mea2Part1Panel);
            // panel of MEA2 Part 2
            mea2Part2Panel = new ChannelCircleGrid(4, this);
            FxUtils.anchorToPaneWithInsets(apMEA2ChPart2, mea2Part2Panel, 0, 0, 0, 5);
            panels.add(mea2Part2Panel);
        } else { // remove the elements of the second MEA if there is only one MEA
            tpEphysMeaChannelSelection.getTabs().remove(tabEphysMea2);
            
            vbChannelList.getChildren().remove(hbMea2ChannelList);
        }
        
        // refreshes the panels whenever another tab is selected
        if (this.muxPanel != null) {
            // Changing tabs clears every panel, so a selection never spans both MEAs when a
            // multiplexer panel is linked.
            tpEphysMeaChannelSelection.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {    
                @Override
                public final void changed(ObservableValue ov, Object t, Object t1) {
                    refreshPanels();
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // hide the channel lists or make them read-only, hide the "select all" buttons if not wanted
        if (!channelListsVisible) {
            // This runs during fxmlLoader.load(), while the constructor arguments are already
            // stored in fields. selectAllVisible is always false at this point, so the select-all
            // buttons always start hidden.
            hbRoot.getChildren().remove(vbChannelList);
        } else {
            tfMea1.setEditable(false);
            tfMea2.setEditable(false);
        }
        
        if (!selectAllVisible) {
            vbTabEphysMea1ChannelSelectionPanel.getChildren().remove(hBoxSelectAllButtonMea1);
            vbTabEphysMea2ChannelSelectionPanel.getChildren().remove(hBoxSelectAllButtonMea2);
        }
    }
    
    @FXML void bSelectAllMea1OnMouseClicked (MouseEvent mouseEvent) {
        mea1Part1Panel.selectAll();
        updateChannelText(mea1Part1Panel);
    }
    
    @FXML void bSelectAllMea2OnMouseClicked (MouseEvent mouseEvent) {
        mea2Part1Panel.selectAll();
        updateChannelText(mea2Part1Panel);
    }
    
    /**
     * Loads setup parameters from the provided {@link BaseSetup} and selects the channels of the
     * stimulated electrodes (if applicable) in all currently shown Channel Selection Panels
     *
     * @param loadedSetup the setup to load the channels from
     */
    public final void loadSetup(BaseSetup loadedSetup){
        this.applySetup(loadedSetup, true);
    }

    /**
     * Loads setup parameters from the provided {@link BaseSetup} and selects the channels of the
     * measured electrodes (if applicable) in all currently shown Channel Selection Panels
     *
     * @param loadedSetup the setup to load the channels from
     */
    public final void loadSetupSelectionOnly(BaseSetup loadedSetup){
        this.applySetup(loadedSetup, false);
    }

    /**
     * Maps each channel of the setup to a panel using global numbering. MEA1 part 1 covers
     * 0..splitChannel, MEA1 part 2 covers up to getReadyCount(), MEA2 part 1 covers up to
     * getReadyCount()+splitChannel, and anything higher goes to MEA2 part 2. Devices that are not
     * EpiXMeaDevice are ignored.
     */
    private void applySetup(BaseSetup loadedSetup, boolean loadStimulatedChannels) {
        if (!(device instanceof EpiXMeaDevice)){
            return;
        }
        int iChannel;
        int[] setChannels = null;
        int stimulator = 0; //For all measured channels if loadStimulatedChannels is false
        ArrayList<Integer> stimulators = new ArrayList<>();

        if (loadedSetup instanceof MeasurementSetup_Epix){
            if (loadStimulatedChannels){
                setChannels = MathUtil.toIntArray(((MeasurementSetup_Epix) loadedSetup).getChannels());
                stimulators = ((MeasurementSetup_Epix) loadedSetup).getStimulators();
            }
            else{
                setChannels = ((MeasurementSetup_Epix) loadedSetup).getChannelIndices();
            }
        }

        else if (loadedSetup instanceof MeasurementSetup_FrequencySweep) {
            if (loadStimulatedChannels){
                int[] tmp = ((MeasurementSetup_FrequencySweep) loadedSetup).getChannelSelection();
                // In a frequency sweep only the first selected channel is shown as stimulated.
                setChannels = new int[]{tmp[0]};
            }else {
                setChannels = ((MeasurementSetup_FrequencySweep) loadedSetup).getChannelIndices();
            }
        }
        // setChannels stays null if the setup is neither MeasurementSetup_Epix nor
        // MeasurementSetup_FrequencySweep, so only those two setup types may be passed in.
        for (int cnt = 0; cnt < setChannels.length; cnt++) {
            iChannel = setChannels[cnt];
            if(loadStimulatedChannels && (loadedSetup instanceof MeasurementSetup_Epix)) {
                //Load the stimulator of the stimulated channel
                stimulator = stimulators.get(cnt);
            }
            else if (!loadStimulatedChannels || loadedSetup instanceof MeasurementSetup_FrequencySweep){
                //Load channels for measurement
                stimulator = 1;
            }
            if (stimController != null) {
                // The stimulator radio button is selected before each channel status is set, so
                // the panel colours follow that stimulator.
                stimController.selectStimulator(stimulator);
            }
            if (iChannel <= splitChannel) {
                mea1Part1Panel.setChannelStatus(iChannel, stimulator);
            } else if (iChannel > splitChannel && iChannel <= ((MeaDevice) device).getReadyCount()) {
                // The remainder turns the global number into a local one. For example, with
                // getReadyCount() of 64 and splitChannel of 60, channel 62 becomes 62 % 60 = 2 in
                // MEA1 part 2.
                iChannel = iChannel % splitChannel;
                mea1Part2Panel.setChannelStatus(iChannel, stimulator);
            } else if ((iChannel >= ((MeaDevice) device).getReadyCount()) && iChannel < ((MeaDevice) device).getReadyCount() + splitChannel) {
                iChannel = iChannel % ((MeaDevice) device).getReadyCount();
                mea2Part1Panel.setChannelStatus(iChannel, stimulator);
            } else {
                iChannel = iChannel % (((MeaDevice) device).getReadyCount() + splitChannel);
                mea2Part2Panel.setChannelStatus(iChannel, stimulator);
            }
        }
        updateChannelText(this.mea1Part1Panel);
        // mea2Part1Panel may be null here, but updateChannelText checks the MEA2 panels before
        // using them.
        updateChannelText(this.mea2Part1Panel);
    }
    
    /**
     * Updates the text(-field(s)) where the current channel selection is shown, called by the changing
     * or reloading of the selected channel
     * <p>
     * Note that if {@link #channelListsVisible} is {@code false}, this has no effect
     * 
     * @param source Parameter specifying which board had changes in the selection
     */
    public final void updateChannelText(ChannelCircleGrid source) {
        if (!channelListsVisible) {
            return;
        }
        // The text is a comma-separated list of the labels, part 1 first and then part 2, with the
        // list brackets stripped.
        String tmpString = "";
        if ((source == mea1Part1Panel) || (source == mea1Part2Panel)) {               
            ArrayList<String> tmp;
            tmp = mea1Part1Panel.getSelectedLabels();
            if (!tmp.isEmpty()) {
                tmpString += tmp.toString().replace("[", "").replace("]", "");
            }
            tmp = mea1Part2Panel.getSelectedLabels();
            if (!tmp.isEmpty()) {
                if (!tmpString.isBlank()) {
                    tmpString += ", ";
                }
                tmpString += tmp.toString().replace("[", "").replace("]", "");
            }
            tfMea1.setText(tmpString);
        } else {
            if ((mea2Part1Panel != null) && (mea2Part2Panel != null)) {
                ArrayList<String> tmp;
                tmp = mea2Part1Panel.getSelectedLabels();
                if (!tmp.isEmpty()) {
                    tmpString += tmp.toString().replace("[", "").replace("]", "");
                }
                tmp = mea2Part2Panel.getSelectedLabels();
                if (!tmp.isEmpty()) {
                    if (!tmpString.isBlank()) {
                        tmpString += ", ";
                    }
                    tmpString += tmp.toString().replace("[", "").replace("]", "");
                }
                tfMea2.setText(tmpString);
            }
        }
    }
    
    /**
     * Returns a list of all currently selected channels
     * 
     * @return as ArrayList - with offset added for some channel lists
     */
    public final ArrayList<Integer> getSelectedChannels() {
        ArrayList<Integer> allChannels = new ArrayList<>();
        addPanelChannels(allChannels, mea1Part1Panel);
        addPanelChannels(allChannels, mea1Part2Panel);
        if ((mea2Part1Panel != null) && (mea2Part2Panel != null)) {
            addPanelChannels(allChannels, mea2Part1Panel);
            addPanelChannels(allChannels, mea2Part2Panel);
        }
        return allChannels;
    }
    
    /**
     * Returns the number of channel boards for which current selections are made
     * @return {@code integer}, 2 if the tab of the second board is selected, else 1
     */
    public final int getBoardCount() {
        if (tabEphysMea2.isSelected()) {
            return 2;
        }
        return 1;
    }
    
    /**
     * Adds each panel's offset to turn local channels into global numbers. Part 1 of MEA1 has no
     * offset, MEA1 part 2 adds splitChannel, MEA2 part 1 adds getReadyCount(), and MEA2 part 2
     * adds both.
     */
    private void addPanelChannels(ArrayList<Integer> allChannels, ChannelCircleGrid panel) {
        ArrayList<Integer> tmpSelectedChannels = panel.getSelectedChannels();
        for (int i = 0; i < tmpSelectedChannels.size(); i ++) {
            int channel = tmpSelectedChannels.get(i);
            if (panel == mea1Part2Panel) {
                channel += splitChannel;
            } else if (panel == mea2Part1Panel) {
                channel += ((MeaDevice) device).getReadyCount();
            } else if (panel == mea2Part2Panel) {
                channel += ((MeaDevice) device).getReadyCount() + splitChannel;
            }
            allChannels.add(channel);
        }
    }
    
    /**
     * Returns a list of the colors for the (stimulated) channels, assuming
     * the color of the electrode indicates the associated stimulator
     * (and could be set that way by the {@link Epix_StimulationChannelSelectionPaneController})
     * @return the colors of the selected channels of all panels
     */
    public final ArrayList<Color> getSelectedColors() {
        // The colours come in the same panel order as getSelectedChannels, so the two lists match
        // entry by entry.
        ArrayList<Color> allColors = new ArrayList<>();
        addPanelColors(allColors, mea1Part1Panel);
        addPanelColors(allColors, mea1Part2Panel);
        if ((mea2Part1Panel != null) && (mea2Part2Panel != null)) {
            addPanelColors(allColors, mea2Part1Panel);
            addPanelColors(allColors, mea2Part2Panel);
        }
        return allColors;
    }

    private static void addPanelColors(ArrayList<Color> allChannels, ChannelCircleGrid panel) {
        ArrayList<Color> tmpSelectedChannels = panel.getSelectedColors();
        for (int i = 0; i < tmpSelectedChannels.size(); i ++) {
            allChannels.add(tmpSelectedChannels.get(i));
        }
    }
    
    public final boolean isChannelListsVisible() {
        return channelListsVisible;
    }
    
    /**
     * Deselects all circles of all panels
     */
    public final void refreshPanels() {
        for (int i = 0; i < panels.size(); i ++) {
            panels.get(i).deselectAll();
        }
    }
    
    /**
     * Sets the color of the specified status in all panels
     * @param status the status number
     * @param color the color for that status
     */
    public final void setChannelColor(int status, Color color) {
        for (int i = 0; i < panels.size(); i ++) {
            panels.get(i).setStatusColor(status, color);
        }
    }
    
    /**
     * Sets the status that is used for selecting circles in all panels
     * @param currentSelectedStatus circles selected afterwards are set to this status, {@code 0} works
     * like deselecting
     */
    public final void setAllSelectedStatus(int currentSelectedStatus) {
        for (int i = 0; i < panels.size(); i ++) {
            panels.get(i).setSelectedStatus(currentSelectedStatus);
        }
    }
    
    /**
     * Updates the linked multiplexer panel.
     * <p>
     * If no multiplexer panel is linked this returns without action.
     */
    public final void advanceStimulator() {
        if (muxPanel != null) {
            muxPanel.updatePortToggles();
        }
    }
    
    /**
     * Returns the board, channel, status and displayed number of each circle with a non-zero status
     * @return ArrayList holding an int[] for each such circle with the board (1 for MEA1, 2 for MEA2),
     * channel, status and displayed number
     */
    public final ArrayList<int[]> getChannelInfo() {
        ArrayList<int[]> info = new ArrayList<>();
        HashMap<Circle, Integer> circleStatus;
        HashMap<Circle, Integer> circleChannel;
        HashMap<Circle, Text> circleText;
        for (int i = 0; i < panels.size(); i++) {
            circleStatus = panels.get(i).getCircleStatus();
            circleChannel = panels.get(i).getCircleChannel();
            circleText = panels.get(i).getCircleTexts();
            for (Circle circle : circleStatus.keySet()) {
                if (circleStatus.get(circle) != 0) {
                    // The board number is i / 2 + 1 because of the panel order: panels 0 and 1
                    // belong to MEA1, panels 2 and 3 to MEA2. The displayed number must parse as
                    // an integer.
                    info.add(new int[]{i / 2 + 1, circleChannel.get(circle), circleStatus.get(circle), Integer.parseInt(circleText.get(circle).getText())});
                }
            }
        }
        return info;
    }

    /**
     * Sets the selection
     * @param chInfo entries of board, number and status, as returned by {@link #getChannelInfo()}
     */
    public final void setChannelInfo(ArrayList<int[]> chInfo) {
        int[] tmp;
        for (int i = 0; i < chInfo.size(); i++) {

            // Entries with two elements or fewer are skipped. The label is the fourth element if
            // present, else the second; a label below 10 is in that board's part 2 panel, and any
            // other value goes to part 1.
            if ((tmp = chInfo.get(i)).length > 2) {
                int label = tmp.length > 3 ? tmp[3] : tmp[1];
                if (tmp[0] == 1 && label < 10) {
                    mea1Part2Panel.setLabelStatus(label, tmp[2]);
                } else if (tmp[0] == 1) {
                    mea1Part1Panel.setLabelStatus(label, tmp[2]);
                } else if (tmp[0] == 2 && label < 10) {
                   mea2Part2Panel.setLabelStatus(label, tmp[2]);
                } else {
                    mea2Part1Panel.setLabelStatus(label, tmp[2]);
                }
            }
        }
    }

    /**
     * Sets the {@link Epix_StimulationChannelSelectionPaneController} controlling the
     * channel selection panels 
     */
    public final void setStimController(Epix_StimulationChannelSelectionPaneController epixPanel) {
        stimController = epixPanel;
        mea1Part1Panel.setStimController(epixPanel);
        mea1Part2Panel.setStimController(epixPanel);
        if (mea2Part1Panel != null) {
            mea2Part1Panel.setStimController(epixPanel);
        }
        if (mea2Part2Panel != null) {
            mea2Part2Panel.setStimController(epixPanel);
        }
    }

    /**
     * Forwards the channels text from the specific panel
     * to the {@link Epix_StimulationChannelSelectionPaneController}
     */
    public final void forwardChannelText(ChannelCircleGrid panel, int stim, String text) {
        // A stimulator with a non-blank text stays on one panel only: that stimulator's status is
        // cleared on every other panel.
        if ((stim != 0) && (text != null)) {
            if (!text.isBlank()) {
                if (panel != mea1Part1Panel) {
                    mea1Part1Panel.deselectStatus(stim);
                }
                if (panel != mea1Part2Panel) {
                    mea1Part2Panel.deselectStatus(stim);
                }
                if ((panel != mea2Part1Panel) && (mea2Part1Panel != null)) {
                    mea2Part1Panel.deselectStatus(stim);
                }
                if ((panel != mea2Part2Panel) && (mea2Part2Panel != null)) {
                    mea2Part2Panel.deselectStatus(stim);
                }
            }
        }
        if ((panel == mea1Part1Panel) ||
                (panel == mea1Part2Panel)) {
            // stimController must already be set through setStimController before any panel
            // forwards its text.
            stimController.setChannelText(1, stim, text);
        } else {
            stimController.setChannelText(2, stim, text);
        }
    }
    
    /**
     * Specifies whether the "Select All" buttons are shown
     * 
     * @param selectAllVisible {@code true} -> visible,
     *{@code false}  -> invisible
     */
    public final void setSelectAllVisible(boolean selectAllVisible) {
        this.selectAllVisible = selectAllVisible;
        // The MEA2 button box is added and removed together with the MEA1 box, so only the MEA1
        // box is checked.
        if (this.selectAllVisible && !vbTabEphysMea1ChannelSelectionPanel.getChildren().contains(hBoxSelectAllButtonMea1)) {
            vbTabEphysMea1ChannelSelectionPanel.getChildren().add(hBoxSelectAllButtonMea1);
            vbTabEphysMea2ChannelSelectionPanel.getChildren().add(hBoxSelectAllButtonMea2);
        } else if (!this.selectAllVisible && vbTabEphysMea1ChannelSelectionPanel.getChildren().contains(hBoxSelectAllButtonMea1)) {
            vbTabEphysMea1ChannelSelectionPanel.getChildren().remove(hBoxSelectAllButtonMea1);
            vbTabEphysMea2ChannelSelectionPanel.getChildren().remove(hBoxSelectAllButtonMea2);
        }
    }
}
