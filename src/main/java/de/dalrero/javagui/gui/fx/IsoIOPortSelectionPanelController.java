package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.battery.ExtensionPinLayout;
import de.dalrero.mathdsp.hardware.battery.IsoIoPortState;
import de.dalrero.mathdsp.hardware.battery.PinLayout;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

/**
 * FXML Controller class
 */
public class IsoIOPortSelectionPanelController implements Initializable {

    private String styleSheetUrl = MainClass.class.getResource("fxml/IsoIOPortSelectionPanelStyle.css").toExternalForm();

    String checkMark = "\u2714";
    String crossMark = "\u2718";
    public static String colorNormal = "#FFFFFF";
    public static String colorError = "#FFD0D0";
    private MainController device;
    IsoIoPortState hardwareCommands;

    PinLayout pinMap;
    private HashMap<Label, PinLayout.PinFunction[]> labelPinFunctions;
    private HashMap<Label, Integer> labelBanks;
    private HashMap<Tab, Object> tabControllers = new HashMap<>();

    HashMap<Integer, String> pinFunctions = new HashMap<>();

    @FXML
    private VBox boxConnector;
    @FXML
    private VBox boxCmdLine;
    @FXML
    private Button btnShowHideCmdLine;
    @FXML
    private Button btnSetChannelSelection;
    @FXML
    private Button btnGetChannelSelection;
    @FXML
    TabPane tabPaneSettings;

    // tab Overview
    @FXML
    private TableView<OverviewItem> tableOverview;
    private ObservableList<OverviewItem> overviewItems;
    @FXML
    private TableColumn<OverviewItem, String> columnMethod;
    @FXML
    private TableColumn<OverviewItem, Boolean> columnCheckPoint;

    // tab Command Line
    @FXML
    private TextArea txtAreaCmdLine;
    @FXML
    private ScrollPane spCmdLine;

    @FXML
    private TextArea txtAreaGetIoFunctionality;

    /**
     * Initialize the Controller class.
     *
     * @param controller main controller
     */
    public IsoIOPortSelectionPanelController(MainController controller) {
        this.device = controller;
        this.pinMap = new ExtensionPinLayout();
        this.hardwareCommands = controller.getConnection().getHandler().getIsoIoPortState();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.labelPinFunctions = this.pinMap.buildLabels(this.boxConnector);
        this.labelBanks = this.pinMap.getLabelBanks();

        // context menu of each pin label lists the selectable pin functions
        for (Label label : this.labelPinFunctions.keySet()) {
            ContextMenu menu = new ContextMenu();
            PinLayout.PinFunction[] functions = this.labelPinFunctions.get(label);
            for (int i = 0; i < functions.length; i++) {
                // Reserved functions get no menu entry.
                if (functions[i] != PinLayout.PinFunction.Reserved) {
                    ObservableList<MenuItem> items = menu.getItems();
                    // The pin label's text must be a plain integer pin number, or parseInt throws.
                    final int pin = Integer.parseInt(label.getText());
                    MenuItem item = new MenuItem(this.formatPinFunction(label, functions[i]));
                    item.onActionProperty().set(new PinFunctionAssignHandler(this, pin, label, functions[i]));
                    items.add(item);
                }
            }
            label.setContextMenu(menu);
        }

        this.btnSetChannelSelection.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setChannelSelection();
            }
        });
        this.btnGetChannelSelection.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                readIoFunctionality();
            }
        });

        // overview table
        this.overviewItems = FXCollections.observableArrayList();
        this.tableOverview.setItems(this.overviewItems);
        this.tableOverview.setPlaceholder(new Label(""));
        this.tableOverview.getStyleClass().add("noheader");
        this.columnMethod.setCellValueFactory(new PropertyValueFactory<>("method"));
        this.columnCheckPoint.setCellValueFactory(new PropertyValueFactory<>("checkPoint"));
        this.columnCheckPoint.setCellFactory(new CheckPointCellFactory(this));
        // Row 0 is the fixed "Channels:" row; updateOverviewForTab(null, ...) always addresses
        // index 0.
        this.overviewItems.add(0, new OverviewItem("Channels:", Boolean.FALSE));

        // command line context menu
        MenuItem item = new MenuItem("copy");
        item.setOnAction(new CmdLineCopyHandler(this));
        ContextMenu menu = new ContextMenu();
        menu.getItems().add(item);
        this.txtAreaCmdLine.setContextMenu(menu);
    }

    /**
     * Gets the name of a pin function from the pinMap object and formats it for display purpose.
     * For SPI and UART functions the bank number of the pin is inserted after the interface name.
     *
     * @param label label of the pin, for which to retrieve the pin function
     * @param pinFunc pin function to display
     * @return formatted pin function name
     */
    final String formatPinFunction(Label label, PinLayout.PinFunction pinFunc) {
        String bank = Integer.toString(this.labelBanks.get(label));
        String text;
        String[] pinFuncLabeltmp;
        // Only multi-word SPI or UART names get the bank inserted, e.g. "SPI MOSI" on bank 2
        // becomes "SPI 2 MOSI". All other names are returned as they are.
        if (((pinFuncLabeltmp = this.pinMap.getFunctionName(pinFunc).split(" ")).length > 1) &&
                (pinFuncLabeltmp[0].startsWith("SPI") || pinFuncLabeltmp[0].startsWith("UART"))) {
            text = pinFuncLabeltmp[0] + " " + bank + " " + pinFuncLabeltmp[1];
        }else {
            text = this.pinMap.getFunctionName(pinFunc);
        }
        return text;
    }

    /**
     * Enables or disables parts of a setting tab depending on the pin
     * functions assigned to it.
     *
     * @param tab tab to set up
     */
    final void updateTabSettings(Tab tab) {
        if (this.tabControllers.get(tab) instanceof IsoIOPortSelectionPanel_UartSettingController) {
            final IsoIOPortSelectionPanel_UartSettingController ctl = (IsoIOPortSelectionPanel_UartSettingController) tabControllers.get(tab);
            boolean enableRx = false;
            boolean enableTx = false;
            for (final String value : this.pinFunctions.values()) {
                if (enableRx && enableTx) {
                    break;
                }
                // A value counts as Rx only if it equals the tab title followed by " Rx". Any
                // other value, including one from a different interface, enables Tx.
                if (value.startsWith(tab.getText()) && value.replaceFirst(tab.getText() + " ", "").equals("Rx")) {
                    enableRx = true;
                    continue;
                }
                enableTx = true;
            }
            ctl.setEnabledState(enableRx, enableTx);
        } else if ((this.tabControllers.get(tab) instanceof IsoIOPortSelectionPanel_OutputSettingController) &&
                (tab.getText().startsWith("Output"))) {
            final IsoIOPortSelectionPanel_OutputSettingController ctl = (IsoIOPortSelectionPanel_OutputSettingController) tabControllers.get(tab);
            for (final Map.Entry<Integer, String> entrySet : this.pinFunctions.entrySet()) {
                final Integer pin = entrySet.getKey();
                final String value = entrySet.getValue();
                if (value.startsWith(tab.getText())) {
                    ctl.setPinEnabled(pin, true);
                }
            }
        }
    }

    /**
     * Clears the function of a pin. The entry is removed from the command line
     * and from the pinFunctions map, the pin is unchecked in an Output or Input
     * tab and, if no more pins are assigned to the function, the tab is
     * completely removed.
     *
     * @param pin Pin number, for which to clear pin function
     */
    final void clearPinFunction(int pin) {
        this.updateCmdLine(pin, null, null);
        // The last space-separated word, such as "Rx" or a pin suffix, is stripped to get the
        // function group, e.g. "UART 1 Rx" becomes "UART 1". The remove call assumes the pin
        // currently has a function.
        final String oldFunc = MathDspUtils.removeLastSegment(this.pinFunctions.remove(pin), " ");
        boolean oldFuncIsUsed = false;
        for (final String s : this.pinFunctions.values()) {
            if (s.startsWith(oldFunc)) {
                oldFuncIsUsed = true;
            }
        }
        // Output tabs are visited even while still in use, so that this pin's checkbox can be
        // unchecked. A tab is removed only when no pin uses its group any more.
        if (!oldFuncIsUsed || oldFunc.startsWith("Output")) {
            for (int i = 0; i < this.tabPaneSettings.getTabs().size(); i++) {
                if (this.tabPaneSettings.getTabs().get(i).getText().startsWith(oldFunc)) {
                    if (oldFunc.startsWith("Output") || oldFunc.startsWith("Input")) {
                        ((IsoIOPortSelectionPanel_OutputSettingController) this.tabControllers.get(this.tabPaneSettings.getTabs().get(i))).setPinEnabled(pin, false);
                    }
                    if (!oldFuncIsUsed) {
                        // After a removal, i is not decremented, so the tab that moves into index
                        // i is skipped in this pass.
                        Tab tab = this.tabPaneSettings.getTabs().remove(i);
                        this.tabControllers.remove(tab);
                        this.updateOverviewEntry(tab.getText(), false);
                    }
                }
            }
        }
    }

    /**
     * Sends the settings of an interface, either SPI or UART, to the ioPort device.
     *
     * @param ctrl the controller for SPI settings
     * @param uartCtrl the controller for UART settings
     */
    final void sendInterfaceSettings(IsoIOPortSelectionPanel_SpiSettingController ctrl,
                                    IsoIOPortSelectionPanel_UartSettingController uartCtrl) {
        final String[] tmp;
        int opInterface;
        // The selected tab's title has the form "SPI <bank>" or "UART <bank>" (see
        // getOrCreateTab), so tmp[1] is the bank number parsed below.
        if ((tmp = this.tabPaneSettings.getSelectionModel().getSelectedItem().getText().split(" "))[0].startsWith("SPI")) {
            opInterface = 3;
        } else {
            opInterface = 4;
        }
        int setting = -1;
        int value = -1;
        if (tmp[0].startsWith("SPI")) {
            if ((setting = ctrl.getOptionIndex()) == 0) {
                value = (int) ctrl.getSclk();
            } else {
                value = ctrl.getPolarityIndex();
            }
        } else {
            if (uartCtrl.isOptionsEnabled()) {
                if ((setting = uartCtrl.getOptionIndex()) == 0) {
                    value = (int) uartCtrl.getBaudRate();
                } else {
                    value = uartCtrl.getParityIndex();
                }
            }
            if (uartCtrl.isDataSinkEnabled()) {
                this.sendCommand(this.hardwareCommands.buildSetSinkCommand(Integer.parseInt(tmp[1]), uartCtrl.getDataSinkIndex()));
            }
        }
        // Nothing is sent while setting or value is still -1. This happens for UART when its
        // options are disabled; in that case only the data sink command above may have been sent.
        if (setting != -1 && value != -1) {
            final int channel = Integer.parseInt(tmp[1]);
            final int val = value;
            final int opt = setting;
            final int iface = opInterface;
            final int bankNumber = channel;
            int frameLength = 5;
            if (opt == 0) {
                frameLength += 3;
            }
            int frame[];
            (frame = MathDspUtils.newFrame(202, frameLength))[2] = 3;
            frame[3] = bankNumber;
            frame[4] = iface;
            frame[5] = opt;
            if (opt == 0) {
                // Big-endian split of the 32-bit value. For example, 115200 (0x0001C200) gives the
                // bytes 00 01 C2 00. The unsigned shift keeps the top byte in 0..255 even if val
                // were negative.
                frame[6] = val >>> 24;
                frame[7] = (val >> 16 & 0xFF);
                frame[8] = (val >> 8 & 0xFF);
                frame[9] = (val & 0xFF);
            } else {
                // Non-zero options carry a single index byte, such as a polarity or parity index.
                frame[6] = val;
            }
            this.sendCommand(frame);
        }
    }

    /**
     * Sends a command to the ioPort device.
     *
     * @param cmd command to send
     * @return true if command was send successfully, false if an error occurred
     */
    private boolean sendCommand(int[] cmd) {
        final boolean ack = this.device.getCommLink().sendCommandAndWaitAck(cmd);
        for (final Map.Entry<Integer, String> entry : this.pinFunctions.entrySet()) {
            final Integer pin = entry.getKey();
            String func;
            // Every pin whose function belongs to the selected tab gets this command shown on its
            // command line entry.
            if ((func = entry.getValue()).startsWith(this.tabPaneSettings.getSelectionModel().getSelectedItem().getText())) {
                this.updateCmdLine(pin, func, MathDspUtils.joinHexUpper(cmd, " "));
            }
        }
        // Only an acknowledged command marks the selected tab's overview row as set.
        if (ack) {
            this.updateOverviewForTab(this.tabPaneSettings.getSelectionModel().getSelectedItem(), true);
        }
        return ack;
    }

    /**
     * Sets the handler of the show/hide command line button and fires it.
     *
     * @param resizeHandler resizing handler to set
     */
    public final void setShowHideHandler(final EventHandler<ActionEvent> resizeHandler) {
        // Firing right away applies the handler's initial show or hide state.
        this.btnShowHideCmdLine.setOnAction(resizeHandler);
        this.btnShowHideCmdLine.fire();
    }

    /**
     * Updates a certain entry's changeable cell in the table overview.
     *
     * @param tab tab which is connected with the changing row or null if all
     * entries' changeable cells should be updated
     * @param isSet new value of the changeable cell
     */
    private void updateOverviewForTab(Tab tab, boolean isSet) {
        // The rows are copied and re-added after a change so that the table redraws the changed
        // check cells.
        final ObservableList<OverviewItem> list = FXCollections.observableArrayList();
        for (final OverviewItem overviewItem : this.overviewItems) {
            list.add(overviewItem);
        }
        OverviewItem element = null;
        if (tab == null) {
            (element = this.overviewItems.get(0)).setCheckPoint(isSet);
        } else {
            for (final OverviewItem item : this.overviewItems) {
                final String test = item.getMethod();
                boolean startsWith;
                // A row matches when the tab title starts with the row text minus its colon, e.g.
                // "UART 1" matches "UART 1:". Every matching row is set.
                if (startsWith = tab.getText().startsWith(test.replace(":", ""))) {
                    element = item;
                    item.setCheckPoint(isSet);
                }
            }
        }
        if (element != null) {
            this.overviewItems.clear();
            for (final OverviewItem overviewItem : list) {
                this.overviewItems.add(overviewItem);
            }
        }
    }

    /**
     * Updates the command line with a pin function, pin number, and a command.
     *
     * @param pin pin number
     * @param function Pin Function, which the pin applies
     * @param cmd command the ioPort device sends to the pin
     */
    final void updateCmdLine(final int pin, String function, final String cmd) {
        final String startFunction = function;
        function = "Pin " + pin + " (" + function + "): " + cmd;
        String text = "";
        boolean lineIsSet = false;
        // Every line starting with "Pin" must contain ": " followed by hex bytes, because it is
        // re-parsed here. Other lines are copied through unchanged, and a new entry is placed
        // before the first such line.
        final String[] lines = this.txtAreaCmdLine.getText().split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("Pin")) {
                final int[] cmdLine = MathDspUtils.parseHexInts((lines[i].split(": "))[1], " ");
                final int[] cmdTmp = MathDspUtils.parseHexInts(cmd, " ");
                int number = Integer.parseInt(lines[i].substring(4, lines[i].indexOf("(")).trim());
                // A null function together with a null cmd means "remove": every line for this pin
                // is dropped.
                if (number == pin && cmd == null && startFunction == null) {
                    continue;
                } else if (number != pin && cmd == null && startFunction == null) {
                    text = text + lines[i] + "\n";
                } else if (number == pin && cmdLine[2] == cmdTmp[2] && startFunction != null) {
                    text = text + function + "\n";
                    lineIsSet = true;
                } else if (number > pin && !lineIsSet && startFunction != null) {
                    text = text + function + "\n" + lines[i] + "\n";
                    lineIsSet = true;
                } else {
                    text = text + lines[i] + "\n";
                    // When no line with a higher pin number exists, the new entry is appended
                    // after the last line.
                    if (i + 1 == lines.length && !lineIsSet && startFunction != null) {
                        text = text + function + "\n";
                        lineIsSet = true;
                    }
                }
            } else {
                if (!lineIsSet && startFunction != null) {
                    text += function + "\n";
                    lineIsSet = true;
                }
                text = text + lines[i] + "\n";
            }
        }
        this.txtAreaCmdLine.clear();
        this.txtAreaCmdLine.setText(text);
    }

    /**
     * Sends the commands of the command line whose third byte is 0 to the board.
     */
    private void setChannelSelection() {
        boolean check = true;
        final String[] lines = this.txtAreaCmdLine.getText().split("\n");
        for (int i = 0; i < lines.length; i++) {
            final int[] cmd;
            // Lines are expected as "label: hex bytes"; only frames whose sub-command byte (index
            // 2) is 0 are resent. check stays true only if every send is acknowledged.
            if ((cmd = MathDspUtils.parseHexInts((lines[i].split(": "))[1], " "))[2] == 0) {
                check &= this.device.getCommLink().sendCommandAndWaitAck(cmd);
            }
        }
        if (check) {
            this.updateOverviewForTab((Tab)null, true);
        }
    }

    /**
     * Reads the IO functionality of the pins from the ioPort device and lists
     * it in the command line.
     */
    private void readIoFunctionality() {
        this.txtAreaCmdLine.clear();
        String text = "";
        final int[][] iofunc = new int[3][8];
        final boolean[][] getIofunc = new boolean[3][8];
        int ioMax;
        for (int i = 0; i < iofunc.length; i++) {
            // Index 2, the third bank, has only two IOs; the other banks have eight. Slots beyond
            // ioMax are marked as not read.
            if (i != 2) {
                ioMax = 8;
            } else {
                ioMax = 2;
            }
            for (int j = 0; j < 8; j++) {
                if (j >= ioMax) {
                    getIofunc[i][j] = false;
                } else {
                    this.hardwareCommands.clearStatusA();
                    int timeout = 100;
                    final int port = j + 1, bank = i + 1;
                    boolean check;
                    int value = -1;
                    int frame[];
                    (frame = MathDspUtils.newFrame(202, 3))[2] = 128;
                    frame[3] = bank;
                    frame[4] = port;
                    check = this.device.getCommLink().sendCommandAndWaitAck(frame);
                    // The status is cleared before sending so that -1 means "no reply yet". Each
                    // request gets its own budget of 100 polls (about 1 s).
                    while (check && (value = this.hardwareCommands.getStatusA()) == -1 && timeout-- > 0) {
                        MathDspUtils.sleepMillis(10);
                    }
                    if (timeout <= 0) {
                        FxUtils.showInfoAlert("Timeout for get io functionality " + MathDspUtils.intsToHex(frame), "Error", this.styleSheetUrl);
                        getIofunc[i][j] = false;
                    } else if (!check) {
                        FxUtils.showInfoAlert("Nack for " + MathDspUtils.intsToHex(frame), "Error", this.styleSheetUrl);
                        getIofunc[i][j] = false;
                    } else {
                        iofunc[i][j] = value;
                        getIofunc[i][j] = true;
                    }
                }
            }
        }
        for (int i = 0; i < this.pinMap.getPinCount(); i++) {
            final int bank = this.pinMap.getPinBank(i + 1);
            int io;
            // Pins with no io or bank (value 0 or less) are skipped, as are pins whose read
            // failed. The bank and io values are 1-based indices into the tables above.
            if ((io = this.pinMap.getPinIo(i + 1)) > 0 && bank > 0 && getIofunc[bank - 1][io - 1]) {
                text = text + "Pin " + (i + 1) + ": " + this.pinMap.getPinName(iofunc[bank - 1][io - 1]) + "\n";
            }
        }
        this.txtAreaCmdLine.setText(text);
    }

    /**
     * Returns the command line's text with the pin and function prefixes
     * removed from the command lines.
     *
     * @return text with hex commands only
     */
    public final String getCmdLineText() {
        String text = "";
        final String[] lines = this.txtAreaCmdLine.getText().split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("Pin")) {
                // Everything up to the first colon is stripped, leaving just the hex bytes for
                // "Pin" lines.
                text = text + lines[i].substring(lines[i].indexOf(":") + 1).trim() + "\n";
            } else {
                text = text + lines[i] + "\n";
            }
        }
        return text;
    }

    /**
     * Shows or hides the command line part of the GUI.
     *
     * @param show true makes command line visible, false hides it
     */
    public final void setCmdLineVisible(boolean show) {
        if (show) {
            this.btnShowHideCmdLine.setText("<<");
        } else {
            this.btnShowHideCmdLine.setText(">>");
        }
        // The scroll pane is detached rather than made invisible, so a hidden command line takes
        // no layout space.
        this.boxCmdLine.getChildren().clear();
        if (show) {
            this.boxCmdLine.getChildren().add(this.spCmdLine);
        }
    }

    /**
     * Sets style class of a pin label in connector and changes the changeable
     * cell of overview.
     *
     * @param label label to change style class
     * @param styleClass new style class name
     */
    final void setPinStyleClass(Label label, String styleClass) {
        // Style class slot 2 holds the pin's current function style, so the old one is replaced
        // rather than stacked. Any change to a pin resets the "Channels:" check.
        if (label.getStyleClass().size() > 2) {
            label.getStyleClass().remove(2);
        }
        label.getStyleClass().add(2, styleClass);
        this.updateOverviewForTab((Tab)null, false);
    }

    /**
     * Returns a setting tab or if it does not exist creates a new one. For that
     * either a SPI, a UART setting tab or a Output_Setting tab will be loaded
     * and initialized.
     *
     * @param text text name of the tab
     * @param label label of the pin for which to get or add a setting tab
     * @return new or associated tab
     * @throws IOException if FXML file for new setting fails
     */
    final Tab getOrCreateTab(String text, Label label) throws IOException {
        final String[] tmp;
        // SPI and UART tabs are per bank ("SPI 2"). Output and Input tabs are single, using only
        // the first word. Any other function gets no tab and null is returned.
        String title = (tmp = text.split(" "))[0];
        if (tmp[0].startsWith("SPI") || tmp[0].startsWith("UART")) {
            title = title + " " + this.labelBanks.get(label);
        }
        final ObservableList<Tab> tabs = this.tabPaneSettings.getTabs();
        Tab newTab = null;
        for (final Tab tab : tabs) {
            if (tab.getText().equals(title)) {
                newTab = tab;
                break;
            }
        }
        if (newTab != null) {
            return newTab;
        }
        newTab = new Tab(title);
        Tab contentTab;
        if (tmp[0].startsWith("SPI") || tmp[0].startsWith("UART") || tmp[0].startsWith("Output") || tmp[0].startsWith("Input")) {
            this.tabPaneSettings.getTabs().add(newTab);
            if (tmp[0].startsWith("SPI")) {
                contentTab = newTab;
                final IsoIOPortSelectionPanel_SpiSettingController spiController = new IsoIOPortSelectionPanel_SpiSettingController();
                final FXMLLoader loader;
                (loader = new FXMLLoader(MainClass.class.getResource("fxml/IsoIOPortSelectionPanel_SpiSetting.fxml"))).setController(spiController);
                final Parent parent = loader.load();
                spiController.setSetSettingsHandler(new SpiSettingsSendHandler(this, spiController));
                spiController.setGetSettingsHandler(new SpiSettingsReadHandler(this, contentTab));
                spiController.addValueListener(this.createSettingListener());
                this.tabControllers.put(contentTab, spiController);
                final Scene scene;
                (scene = new Scene(parent)).getStylesheets().add(MainClass.class.getResource("fxml/IsoIOPortSelectionPanelStyle.css").toExternalForm());
                newTab.setContent(parent);
            } else if (tmp[0].startsWith("UART")) {
                contentTab = newTab;
                final IsoIOPortSelectionPanel_UartSettingController uartController = new IsoIOPortSelectionPanel_UartSettingController();
                final FXMLLoader loader;
                (loader = new FXMLLoader(MainClass.class.getResource("fxml/IsoIOPortSelectionPanel_UartSetting.fxml"))).setController(uartController);
                final Parent parent = loader.load();
                uartController.setSetSettingsHandler(new UartSettingsSendHandler(this, uartController));
                uartController.setGetSettingsHandler(new UartSettingsReadHandler(this, contentTab));
                uartController.addValueListener(this.createSettingListener());
                this.tabControllers.put(contentTab, uartController);
                final Scene scene;
                (scene = new Scene(parent)).getStylesheets().add(MainClass.class.getResource("fxml/IsoIOPortSelectionPanelStyle.css").toExternalForm());
                newTab.setContent(parent);
            } else if (tmp[0].startsWith("Output") || tmp[0].startsWith("Input")) {
                contentTab = newTab;
                final IsoIOPortSelectionPanel_OutputSettingController outputController = new IsoIOPortSelectionPanel_OutputSettingController();
                final FXMLLoader loader;
                (loader = new FXMLLoader(MainClass.class.getResource("fxml/IsoIOPortSelectionPanel_OutputSetting.fxml"))).setController(outputController);
                final Parent parent = loader.load();
                if (contentTab.getText().startsWith("Output")) {
                    outputController.setSetSettingsHandler(new OutputSettingsWriteHandler(this, contentTab));
                    outputController.buildPinCheckboxes(this.pinMap.getOutputPins(), this.createBooleanListener());
                } else {
                    outputController.buildPinCheckboxes(this.pinMap.getInputPins(), this.createBooleanListener());
                    outputController.hideSetSettingsButton();
                }
                outputController.setGetSettingsHandler(new PinDirectionsReadHandler(this, contentTab));
                this.tabControllers.put(contentTab, outputController);
                final Scene scene;
                (scene = new Scene(parent)).getStylesheets().add(MainClass.class.getResource("fxml/IsoIOPortSelectionPanelStyle.css").toExternalForm());
                contentTab.setContent(parent);
            }
        } else {
            return null;
        }
        // Input tabs get no overview row, since they have no set button to confirm.
        if (!tmp[0].startsWith("Input")) {
            this.updateOverviewEntry(title, true);
        }
        return newTab;
    }

    /**
     * Adds a row to the overview table or removes one.
     *
     * @param title Name of column of the row
     * @param add if true adds a row, if false removes a row
     */
    private void updateOverviewEntry(final String title, boolean add) {
        boolean titleIsInTable = false;
        for (int i = 0; i < this.overviewItems.size(); i++) {
            // The match is by prefix, so removing "UART 1" would also remove rows such as "UART
            // 10:". The index is stepped back after each removal so that the next row is not
            // skipped.
            if (this.overviewItems.get(i).getMethod().startsWith(title)) {
                if (add) {
                    titleIsInTable = true;
                } else {
                    this.tableOverview.getItems().remove(i);
                    i--;
                }
            }
        }
        if (!titleIsInTable && add) {
            this.overviewItems.add(new OverviewItem(title + ":", Boolean.FALSE));
        }
    }

    /**
     * Requests the value and flag from ioPort Device and updates SPI settings in the appropriate tab.
     *
     * @param tab tab, for which to get the SPI Settings
     */
    final void readSpiSettings(Tab tab) {
        final IsoIOPortSelectionPanel_SpiSettingController spiCtrl = (IsoIOPortSelectionPanel_SpiSettingController) this.tabControllers.get(tab);
        final int bank = Integer.parseInt(tab.getText().split(" ")[1]);
        int timeout = 100;
        // Both slots are cleared before the request so a stale value cannot be mistaken for the
        // reply. Polling stops at the first value that is not -1, after at most 100 polls of 10
        // ms.
        this.hardwareCommands.clearValueB();
        this.hardwareCommands.clearFlagB();
        final int[] cmd = IsoIoPortState.buildSetPortCommand(bank, 3, spiCtrl.getOptionIndex());
        boolean check = this.device.getCommLink().sendCommandAndWaitAck(cmd);
        int value = -1;
        // Option 0 is answered through valueB (the clock value), every other option through flagB
        // (the polarity index).
        if (spiCtrl.getOptionIndex() == 0) {
            spiCtrl.clearSclk();
            while (check && (value = this.hardwareCommands.getValueB()) == -1 && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
        } else {
            while (check && (value = this.hardwareCommands.getFlagB()) == -1 && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
        }
        // The timeout check comes first because the poll loop leaves timeout at -1 once it is
        // exhausted. The !check branch handles a request that was not acknowledged, where no
        // polling happened.
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout for get spi setting " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
        } else if (!check) {
            FxUtils.showInfoAlert("Nack for " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
        } else if (spiCtrl.getOptionIndex() == 0) {
            spiCtrl.setSclkValue(value);
        } else {
            spiCtrl.selectPolarity(value);
        }
    }

    /**
     * Requests the data sink, value and flag from ioPort device and updates UART
     * settings in the appropriate tab.
     *
     * @param tab tab, for which to get the UART Settings
     */
    final void readUartSettings(Tab tab) {
        final IsoIOPortSelectionPanel_UartSettingController uartCtrl = (IsoIOPortSelectionPanel_UartSettingController) this.tabControllers.get(tab);
        final int bank = Integer.parseInt(tab.getText().split(" ")[1]);
        int timeout = 100;
        // The data sink is read only when it is enabled. The options read below runs with a fresh
        // timeout budget.
        if (uartCtrl.isDataSinkEnabled()) {
            this.hardwareCommands.clearBank();
            final int[] cmd = this.hardwareCommands.buildReadBankCommand(bank);
            boolean check = this.device.getCommLink().sendCommandAndWaitAck(cmd);
            int dataSink = -1;
            while (check && (dataSink = this.hardwareCommands.getBank()) == -1 && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            if (timeout <= 0) {
                FxUtils.showInfoAlert("Timeout for get data sink " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
            } else if (!check) {
                FxUtils.showInfoAlert("No ack for " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
            } else {
                uartCtrl.selectDataSink(dataSink);
            }
        }
        if (!uartCtrl.isOptionsEnabled()) {
            return;
        }
        timeout = 100;
        this.hardwareCommands.clearValueA();
        this.hardwareCommands.clearFlagA();
        final int[] cmd = IsoIoPortState.buildSetPortCommand(bank, 4, uartCtrl.getOptionIndex());
        boolean check = this.device.getCommLink().sendCommandAndWaitAck(cmd);
        int value = -1;
        // Option 0 returns the baud rate through valueA; other options return the parity index
        // through flagA.
        if (uartCtrl.getOptionIndex() == 0) {
            uartCtrl.clearBaudRate();
            while (check && (value = this.hardwareCommands.getValueA()) == -1 && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
        } else {
            while (check && (value = this.hardwareCommands.getFlagA()) == -1 && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
        }
        if (timeout <= 0) {
            FxUtils.showInfoAlert("Timeout for get uart setting " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
        } else if (!check) {
            FxUtils.showInfoAlert("Nack for " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
        } else if (uartCtrl.getOptionIndex() == 0) {
            uartCtrl.setBaudRateValue(value);
        } else {
            uartCtrl.selectParity(value);
        }
    }

    /**
     * Calculates the pin selection for Output pins and writes it to the ioPort
     * device.
     *
     * @param tab tab that corresponds with the ioPort device's bank number
     */
    final void writeOutputSettings(final Tab tab) {
        final IsoIOPortSelectionPanel_OutputSettingController outputCtrl = (IsoIOPortSelectionPanel_OutputSettingController) this.tabControllers.get(tab);
        byte pinSelectionA = 0;
        byte pinSelectionB = 0;
        for (int i = 0; i < this.pinMap.getOutputPins().size(); i++) {
            // The bank and io variables take their values from getPinBank and getPinIo
            // respectively. The shifts below use io as the bit position and compare bank against 1.
            final int bank = this.pinMap.getPinBank((int) this.pinMap.getOutputPins().get(i));
            final int io = this.pinMap.getPinIo((int) this.pinMap.getOutputPins().get(i));
            if (bank == 1) {
                if (outputCtrl.isPinSelected((int) this.pinMap.getOutputPins().get(i))) {
                    // Bit (io - 1) of the bank's selection byte marks the pin; for example, io 3
                    // gives the mask 0x04. Pins whose bank is not 1 fall into pinSelectionB.
                    pinSelectionA |= 1 << io - 1;
                } else {
                    pinSelectionA &= ~(1 << io - 1);
                }
            } else if (outputCtrl.isPinSelected((int) this.pinMap.getOutputPins().get(i))) {
                pinSelectionB |= 1 << io - 1;
            } else {
                pinSelectionB &= ~(1 << io - 1);
            }
        }
        // Both banks are written one after the other, even if the first write is not acknowledged.
        int[] cmd = IsoIoPortState.buildWriteValueCommand(1, 1, pinSelectionA);
        boolean a1;
        if (!(a1 = this.sendCommand(cmd))) {
            FxUtils.showInfoAlert("No ack for " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
        }
        cmd = IsoIoPortState.buildWriteValueCommand(2, 1, pinSelectionB);
        boolean a2;
        if (!(a2 = this.sendCommand(cmd))) {
            FxUtils.showInfoAlert("No ack for " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
        }
    }

    /**
     * Reads the pin directions for if the pins are Output or Input pins. First
     * for Bank 1 and then for Bank 2. The IO of both banks is then get from the
     * ioPort device and with help of the bitmask the Pin directions are
     * determined and saved in the Output Tab or Input Tab.
     *
     * @param tab tab that corresponds with the ioPort device's bank number
     */
    final void readPinDirections(final Tab tab) {
        final IsoIOPortSelectionPanel_OutputSettingController outputCtrl;
        (outputCtrl = (IsoIOPortSelectionPanel_OutputSettingController) this.tabControllers.get(tab)).clearPinSelection();
        for (int bank = 1; bank <= 2; bank++) {
            int timeout = 100;
            this.hardwareCommands.clearStatusB();
            int[] cmd;
            if (tab.getText().startsWith("Output")) {
                cmd = IsoIoPortState.buildStatusRequestCommand(bank, 1);
            } else {
                cmd = IsoIoPortState.buildStatusRequestCommand(bank, 0);
            }
            boolean check = this.device.getCommLink().sendCommandAndWaitAck(cmd);
            int value = -1;
            while (check && (value = this.hardwareCommands.getStatusB()) == -1 && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }
            if (timeout <= 0) {
                FxUtils.showInfoAlert("Timeout for get interfase data setting " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
            } else if (!check) {
                FxUtils.showInfoAlert("Nack for " + MathDspUtils.intsToHex(cmd), "Error", this.styleSheetUrl);
            } else {
                int start;
                int max;
                if (tab.getText().startsWith("Output")) {
                    start = 0;
                    max = 3;
                } else {
                    start = 4;
                    max = 7;
                }
                // Bits 0..3 of the status byte are examined for Output and bits 4..7 for Input.
                // Each set bit i maps to io i + 1 on this bank.
                for (int i = start; i <= max; i++) {
                    if ((value & 1 << i) != 0) {
                        if (tab.getText().startsWith("Output")) {
                            outputCtrl.setPinEnabled(this.pinMap.findPin(bank, i + 1), true);
                        }
                        outputCtrl.selectPin(this.pinMap.findPin(bank, i + 1));
                    }
                }
            }
        }
    }

    /**
     * Entry class for overview table.
     */
    public static final class OverviewItem {

        private final SimpleStringProperty method;
        private final SimpleBooleanProperty checkPoint;

        /**
         * Constructor of the entries in tableOverview
         *
         * @param method String displayed in row
         * @param checkPoint initial check state of the row
         */
        public OverviewItem(final String method, final Boolean checkPoint) {
            this.method = new SimpleStringProperty(method);
            this.checkPoint = new SimpleBooleanProperty(checkPoint);
        }

        /**
         * getMethod
         *
         * @return String of method
         */
        public final String getMethod() {
            return this.method.get();
        }

        /**
         * getCheckPoint
         *
         * @return Checkpoint
         */
        public final Boolean getCheckPoint() {
            return this.checkPoint.get();
        }

        /**
         * setCheckPoint
         *
         * @param var new check state
         */
        public final void setCheckPoint(final boolean var) {
            this.checkPoint.set(var);
        }
    }

    /**
     * Creates and returns a new listener for settings.
     *
     * @return Settings Listener
     */
    private ChangeListener<String> createSettingListener() {
        final ChangeListener listener;
        return listener = new ChangeListener() {
            @Override
            public final void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
                IsoIOPortSelectionPanelController.this.updateCheckPoints();
            }
        };
    }

    /**
     * Creates and returns a new listener for booleans.
     *
     * @return Boolean Listener
     */
    private ChangeListener<Boolean> createBooleanListener() {
        final ChangeListener listener;
        return listener = new ChangeListener() {
            @Override
            public final void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
                IsoIOPortSelectionPanelController.this.updateCheckPoints();
            }
        };
    }

    /**
     * Removes all checkpoints of selected tab in table of overview.
     */
    private void updateCheckPoints() {
        // Any edit in a settings tab clears the checks of every row that shares the tab's first
        // word. For example, editing "UART 1" also clears "UART 2:".
        final String[] tmp = this.tabPaneSettings.getSelectionModel().getSelectedItem().getText().split(" ");
        for (final OverviewItem item : this.overviewItems) {
            final OverviewItem overviewItem;
            // The continue is redundant: every matching row is cleared and the loop goes on either
            // way.
            if ((overviewItem = item).getMethod().startsWith(tmp[0])) {
                overviewItem.setCheckPoint(false);
                continue;
            }
        }
    }
}
