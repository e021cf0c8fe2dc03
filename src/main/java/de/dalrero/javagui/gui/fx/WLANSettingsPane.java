/*
 * Controller for a JavaFX pane that reads the WLAN settings of a connected device over the
 * controller's comm link, shows them, sends edited settings back and switches the device's network
 * connection on or off. Each device query clears a cached value in the connection handler,
 * transmits a request, then polls every 100 ms until the value changes or a counter runs out. The
 * saved fields mirror what the device reported, while the unprefixed fields hold the inputs
 * captured by hasChanges, and sending compares the two sets. FXML injection and initialize must
 * finish before attach, which loads the device state, starts an RssiCheckThread with this pane and
 * fills the view. Blocking traffic in the click handlers runs on new threads, and control updates
 * go through FxGui.runLater.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.listener.IntRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.gui.fx.listener.TextLengthFilter;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.IpAddressField;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

/**
 * Provides elements in order to show the current WLAN setting of the connected device and to change those. Furthermore the user can (dis-)connect to the host network by this pane.
 */
public class WLANSettingsPane implements Initializable{
    private static int retryCount = 0;
    /**
     * Passed as the upper limits of the filters installed in initialize: 65535 for the socket port
     * field and 63 for the password field.
     */
    private static int maxSocketPort = 65535, maxPasswordLength = 63;
    static int defaultTimeout = 10000;
    //Objects given by setter.
    boolean dismissed = false;
    /**
     * Set by attach; the click handlers and load methods dereference controller and dialog without
     * checks, so attach must run before the user can click.
     */
    MainController controller;
    MessageDialog dialog;

    //Globals to compare to connected device by calculating actions to do
    private String savedSsid = "";
    /**
     * Defaults until attach reads the device; the value 1 stays if the socket port query times
     * out.
     */
    private int savedSocketPort = 1;
    private boolean savedDhcpOn = true;
    private String savedIpAddress = "";
    private String savedSubnetMask = "";
    private String savedGateway = "";
    /**
     * -1 means no reading yet; refreshSignalStrength shows a dash for it instead of a percentage.
     */
    private int signalStrength = -1;
    /**
     * connected is flipped only after a confirmed connect or a disconnect request; it decides
     * whether the IP address is read and whether the password field is editable.
     */
    boolean
        connected = false,
        savedAutoConnect = false;
	/**
	 * Passed as the wait limit to every transmitWithWait call in this class.
	 */
	int responseTimeout = 2000;
	
	//Temporal ones from the text fields
    String
        ssid = "",
        password = "";
    /**
     * These input copies are overwritten by hasChanges on every send attempt and are read only by
     * the send thread after that.
     */
    int socketPort = 1;
    boolean dhcpOn = true;
    String ipAddress = "";
    String subnetMask = "";
    String gateway = "";
    boolean autoConnect = false;
	//FXML elements
	@FXML
	private Label lConnectionState;
    @FXML
    private TextField tfSSID;
    @FXML
    PasswordField pfPassword;
    @FXML
    private TextField tfSocketPort;
    @FXML
    private RadioButton rbDHCPOn;
    @FXML
    private AnchorPane apIPAddress;
    /**
     * Not injected from FXML: initialize creates this field and places it in apIPAddress; the
     * subnet and gateway fields are created the same way.
     */
    IpAddressField ipAddressField;
    @FXML
    Pane pAboveIPAddressSubnet;
    @FXML
    Label lIPAddressSubnet;
    @FXML
    AnchorPane apIPAddressSubnet;
    @FXML
    Pane pBelowIPAddressSubnet;
    @FXML
    Pane pAboveIPAddressGateway;
    @FXML
    Label lIPAddressGateway;
    @FXML
    private ProgressBar pbLoadingBar;

    IpAddressField subnetMaskField;
    @FXML
    AnchorPane apIPAddressGateway;
    IpAddressField gatewayField;
    @FXML
    Pane pBelowIPAddressGateway;
    @FXML
    private Label lRSSI;
    @FXML
    private CheckBox cbAutoConnect;
    @FXML
    private Button bConnect;
    @FXML
    private Button bSendSettings;
    @FXML
    private Button bCopyIPAddress;
    
    /**
     * Is started if the user wants to (Dis-)Connect the WLAN Module.<br>
     * This method checks the current WLAN connection status  
     * @param event Mouse Event that triggers this method.
     */
	@FXML
    void bConnectOnMouseClicked(MouseEvent event) {
		// Runs on its own thread because the connect check below can sleep for minutes, which
		// would freeze the FX thread.
		Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                showLoading(true);
		        // The password field is locked through runLater, as this code runs off the FX
		        // thread.
		        FxGui.runLater(new Runnable() {//Lock Pane
	                @Override
	                public void run() {
	                    pfPassword.setDisable(true);
	                }
		        });
                // Without a ready comm link nothing is sent; the loading bar is hidden and the
                // handler returns before connected changes.
                if(!controller.getCommLink().isReady()) {
                    showLoading(false);
                    dialog.showAlert("Connect/disconnect canceled. No connected device.", "Connect/disconnect canceled", Alert.AlertType.ERROR);
                    pfPassword.setDisable(false);
                    return;
                }
                if(!connected) {//if user wants to connect
                    // Clearing the cached connection state before connecting lets the wait loop
                    // below react to the device's new answer rather than to an earlier one.
                    controller.getConnection().getHandler().clearConnection();
                }
                // buildConnect receives the target state: true when currently disconnected
                // (connect), false when connected (disconnect).
                controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildConnect(!connected), responseTimeout);
                if(!connected) {//If user wants to connect, check connection.
                    // Up to 2000 polls of 100 ms, about 200 s. Post-decrement leaves test at -1
                    // when the counter runs out, while a reply after 3 polls leaves 1997, so test
                    // <= 0 below marks the timeout.
                    int test = 2000;
                    while(controller.getConnection().getHandler().getConnectionStatus() == -1 && test-- > 0) {
                        MathDspUtils.sleepMillis(100);
                    }
                    // After a status arrives, a fixed 5 s pause precedes the final status reads
                    // that decide the outcome.
                    MathDspUtils.sleepMillis(5000);
                    controller.getConnection().getHandler().getConnectionStatus();
                    // Three outcomes: no status at all, status OFF (failure, password stays
                    // editable) or status ON, after which the pane flips to connected and reloads
                    // its addresses.
                    if(test <= 0) {
                        dialog.showAlert("No information from device if try to connect was successful.", "Error", Alert.AlertType.ERROR);
                        pfPassword.setDisable(false);
                    }else if(controller.getConnection().getHandler().getConnectionStatus() == Device.OFF){//If not success...
                        dialog.showAlert("Try to connect was not successful.", "Error", Alert.AlertType.ERROR);
                        pfPassword.setDisable(false);
                    }else if(controller.getConnection().getHandler().getConnectionStatus() == Device.ON){//If success...
                        connected = !connected;
                        loadNetworkAddresses();
                        refreshView();
                    }
                }else{//If user wants to disconnect, execute without test
                    connected = !connected;
                    loadNetworkAddresses();
                    refreshView();
                }
                showLoading(false);
            }
        });
        t.start();
    }

	/**
	 * Sends all settings <b>that have changed</b> to the connected device and saves those in the device memory.
	 * @param event Mouse Event that triggers this method.
	 */
	@FXML
    void bSendSettingsOnMouseClicked(MouseEvent event) {
	    // Sends run on a new thread because each transmitWithWait and the ACK loop below block.
	    Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                showLoading(true);
                if(!controller.getCommLink().isReady()) {
                    dialog.showAlert("Send settings canceled. No connected device.", "Send settings canceled", Alert.AlertType.ERROR);
                    pfPassword.setDisable(false);
                    showLoading(false);
                    return;
                }
                // hasChanges also copies every input into the temporary fields, so it must run
                // before the comparisons below that use them.
                if(!hasChanges()) {//Check if the settings have changed.
                    dialog.showAlert("You haven`t changed the settings.", "Send settings canceled", Alert.AlertType.ERROR);
                    pfPassword.setDisable(false);
                    showLoading(false);
                    return;
                }
                if(!ssid.equals(savedSsid)) {
                    // The SSID is encoded as US-ASCII; Java replaces each character outside ASCII
                    // with '?' in the sent bytes.
                    byte[] bArr = ssid.getBytes(StandardCharsets.US_ASCII);
                    controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSetSsid(bArr), responseTimeout);
                }
                if(socketPort != savedSocketPort) {
                    controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSetSocketPort(socketPort), responseTimeout);
                }
                // The password field is disabled while connected, and an empty field means keep
                // the stored password, so both conditions gate the send.
                if(!connected && password.length() > 0) {//Only set the password if not connected and a password was entered.
                    byte[] bArr = password.getBytes(StandardCharsets.US_ASCII);
                    controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSetPassword(bArr), responseTimeout);
                }
                if(dhcpOn != savedDhcpOn) {//Has DHCP changed?
                    controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSetDhcp(dhcpOn), responseTimeout);
                }
                if(!ipAddress.equals(savedIpAddress) && !ipAddress.isBlank()) {
                    String[] tmp = ipAddress.split("\\.");
                    int[] tmpIP = new int[tmp.length];
                    for(int i = 0; i < tmp.length; i++) {
                        tmpIP[i] = Integer.parseInt(tmp[i]);
                    }
                    controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSetAddress(1, tmpIP), responseTimeout);
                }
                if(!subnetMask.equals(savedSubnetMask) && !subnetMask.isBlank()) {
                    String[] tmp = subnetMask.split("\\.");
                    int[] tmpIP = new int[tmp.length];
                    for(int i = 0; i < tmp.length; i++) {
                        tmpIP[i] = Integer.parseInt(tmp[i]);
                    }
                    controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSetAddress(2, tmpIP), responseTimeout);
                }
                if(!gateway.equals(savedGateway) && !gateway.isBlank()) {
                    String[] tmp = gateway.split("\\.");
                    int[] tmpIP = new int[tmp.length];
                    for(int i = 0; i < tmp.length; i++) {
                        tmpIP[i] = Integer.parseInt(tmp[i]);
                    }
                    controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSetAddress(3, tmpIP), responseTimeout);
                }
                if(autoConnect != savedAutoConnect) {
                    controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSetAutoConnect(autoConnect), responseTimeout);
                }
                //Save settings and save them to globals
                controller.getCommLink().setWaitEnabled(true);
                // The ACK flag is reset before the save command so the loop below only sees an ACK
                // for this save: 200 polls of 10 ms, about 2 s, and a timeout is only logged.
                controller.getConnection().getHandler().resetAck();
                controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildSaveSettings(), responseTimeout);
                int timeout = 200;
                while(!controller.getConnection().getHandler().isAckReceived() && timeout-- > 0) {
                    MathDspUtils.sleepMillis(10);
                }
                if(timeout <= 0){
                    MathDspUtils.printTimestamped("CommunicationError ... No ACK on save WLAN Settings");
                }
                controller.getCommLink().setWaitEnabled(false);
                // The saved fields take the sent values whether or not the ACK arrived, so later
                // change checks compare against these values.
                savedSsid = ssid;
                savedSocketPort = socketPort;
                savedDhcpOn = dhcpOn;
                savedIpAddress = ipAddress;
                savedSubnetMask = subnetMask;
                savedGateway = gateway;
                savedAutoConnect = autoConnect;
                showLoading(false);
                // After a send while disconnected the RSSI label is reset to a dash.
                if(!connected) {//If disconnected, signal strength is not applicable
                    lRSSI.setText("Signal strength: -");
                }
            }
        });
        t.start();
    }

	/**
	 * Copies the shown IP address to the clipboard.
	 * @param event Mouse Event that triggers this method.
	 */
	@FXML
    void bCopyIPAddressOnMouseClicked(MouseEvent event) {
        // Copies the text of the IP address field, which is empty while disconnected because
        // refreshView clears it.
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(ipAddressField.getText());
        clipboard.setContent(content);
    }

	/**
	 * Provides a visual feedback on click
	 * @param event Mouse Event that triggers this method.
	 */
	@FXML
    void bCopyIPAddressOnMousePressed(MouseEvent event) {
        // Pressing shows "Copied" and releasing restores "Copy", so the label changes only while
        // the mouse button is held.
        bCopyIPAddress.setText("Copied");
    }

	/**
	 * Provides a visual feedback
	 * @param event Mouse Event that triggers this method.
	 */
	@FXML
    void bCopyIPAddressOnMouseReleased(MouseEvent event) {
        bCopyIPAddress.setText("Copy");
    }
	
	/**
	 * Reads the values of the input fields and compares them with the current settings of the device.
	 * @return true if a setting has changed or a password was entered, false otherwise or on error.
	 */
	private boolean hasChanges() {
	    // Reads every input into the temporary fields. A port field that is empty or not a number
	    // makes parseInt throw; the catch then returns false, so the send thread reports that
	    // nothing changed.
	    try{
			ssid = tfSSID.getText();
			password = pfPassword.getText();
			socketPort = Integer.parseInt(tfSocketPort.getText());
			dhcpOn = rbDHCPOn.isSelected();
			ipAddress = ipAddressField.getText();
			subnetMask = subnetMaskField.getText();
			gateway = gatewayField.getText();
			autoConnect = cbAutoConnect.isSelected();
			// Any non-empty password counts as a change even when all settings equal the saved
			// ones.
			if(ssid.equals(savedSsid) && socketPort == savedSocketPort && password.length() == 0 && dhcpOn == savedDhcpOn && ipAddress.equals(savedIpAddress) && subnetMask.equals(savedSubnetMask) && gateway.equals(savedGateway) && autoConnect == savedAutoConnect){
				return false;
			}else{
				return true;
			}
        }catch(Exception ex) {
            ex.printStackTrace();
    		return false;
        }
	}
	
	/**
	 * This method is used to do some customizations to the fx elements not in the fxml file.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Adds style classes and puts the Connect button's graphic below its text; these settings
		// are not in the FXML.
		bConnect.getStyleClass().add("button_with_border");
		bConnect.setContentDisplay(ContentDisplay.BOTTOM);
		bSendSettings.getStyleClass().add("button_with_border");
		bCopyIPAddress.getStyleClass().add("button_with_border");
		lConnectionState.getStyleClass().add("label-black-transparent_bold");
		
		// The three address fields are created in code and added as children of their FXML anchor
		// panes.
		ipAddressField = new IpAddressField();
		apIPAddress.getChildren().add(ipAddressField);
		// connected is still false here because attach has not run, so the password field starts
		// editable.
		pfPassword.setDisable(connected);
		subnetMaskField = new IpAddressField();
		apIPAddressSubnet.getChildren().add(subnetMaskField);
		gatewayField = new IpAddressField();
		apIPAddressGateway.getChildren().add(gatewayField);
		
		//Filter
		pfPassword.textProperty().addListener(new TextLengthFilter(pfPassword, 0, maxPasswordLength));
		// The port field is limited to 0..maxSocketPort and DhcpModeListener receives this pane to
		// react to DHCP toggles.
		tfSocketPort.textProperty().addListener(new IntRangeFilter(tfSocketPort, 0, maxSocketPort));
    	rbDHCPOn.selectedProperty().addListener(new DhcpModeListener(this));
	}

	/**
	 * Provides necessary objects and obtains the current settings from the connected Device.
	 * @param controller The controller of the current connection.
	 * @param dialog A modal Message window which can be used to prevent intermediate clicks.
	 */
	public final void attach(MainController controller, MessageDialog dialog) {
	    // attach blocks its caller: each query below can poll up to 100 times 100 ms, about 10 s,
	    // before giving up.
	    this.controller = controller;
        this.dialog = dialog;
        // Registers this pane with the dialog before any alert can be shown from the queries
        // below.
        this.dialog.setSettingsPane(this);
        // Without a ready comm link no query is sent, the defaults stay and only the formatter,
        // RSSI thread and view refresh run.
        if(controller.getCommLink().isReady()) {//Get informations from connected device
            this.controller.getConnection().getHandler().clearConnection();
            // Wait mode and a reset ACK flag let the status request be confirmed; after up to
            // about 10 s the connection status is read whether or not the ACK arrived, with no
            // alert.
            this.controller.getCommLink().setWaitEnabled(true);
            this.controller.getConnection().getHandler().resetAck();
            this.controller.getCommLink().transmitWithWait(this.controller.getConnection().getHandler().buildGetStatus(), responseTimeout);
            int test = 100;
            while(!this.controller.getConnection().getHandler().isAckReceived() && test-- > 0) {
                MathDspUtils.sleepMillis(100);
            }
            this.controller.getCommLink().setWaitEnabled(false);
            if(this.controller.getConnection().getHandler().getConnectionStatus() == Device.ON) {
                this.connected = true;
            }else{
                this.connected = false;
            }
            //read SSID
            this.controller.getConnection().getHandler().clearSsid();
            this.controller.getCommLink().transmitWithWait(this.controller.getConnection().getHandler().buildGetSsid(), responseTimeout);
            test = 100;
            while(this.controller.getConnection().getHandler().getSsid().equals("") && test-- > 0) {
                MathDspUtils.sleepMillis(100);
            }
            if(test <= 0) {
                this.dialog.showAlert("Timeout: No response from WLAN module on get ssid command.", "Error", Alert.AlertType.ERROR);
                pfPassword.setDisable(false);
            }else{
                this.savedSsid = this.controller.getConnection().getHandler().getSsid();
            }
            //read DHCP status
            this.controller.getConnection().getHandler().clearDhcp();
            this.controller.getCommLink().transmitWithWait(this.controller.getConnection().getHandler().buildGetDhcp(), responseTimeout);
            test = 100;
            while(this.controller.getConnection().getHandler().getDhcpStatus() == -1 && test-- > 0) {
                MathDspUtils.sleepMillis(100);
            }
            if(test <= 0) {
                this.dialog.showAlert("Timeout: No response from WLAN module on get DHCP status command.", "Error", Alert.AlertType.ERROR);
                pfPassword.setDisable(false);
            }else if(this.controller.getConnection().getHandler().getDhcpStatus() == Device.OFF){
                this.savedDhcpOn = false;
            }else if(this.controller.getConnection().getHandler().getDhcpStatus() == Device.ON) {
                this.savedDhcpOn = true;
            }
            //read ip, gateway, ...
            loadNetworkAddresses();
            //read socket port.
            this.controller.getConnection().getHandler().clearSocketPort();
            this.controller.getCommLink().transmitWithWait(this.controller.getConnection().getHandler().buildGetSocketPort(), responseTimeout);
            test = 100;
            while(this.controller.getConnection().getHandler().getSocketPort() == -1 && test-- > 0) {
                MathDspUtils.sleepMillis(100);
            }
            if(test <= 0) {
                this.dialog.showAlert("Timeout: No response from WLAN module on get socket port command.", "Error", Alert.AlertType.ERROR);
                pfPassword.setDisable(false);
            }else{
                this.savedSocketPort = this.controller.getConnection().getHandler().getSocketPort();
            }
            //read Auto connect State.
            this.controller.getConnection().getHandler().clearAutoConnect();
            this.controller.getCommLink().transmitWithWait(this.controller.getConnection().getHandler().buildGetAutoConnect(), responseTimeout);
            test = 100;
            while(this.controller.getConnection().getHandler().getAutoConnectStatus() == -1 && test-- > 0) {
                MathDspUtils.sleepMillis(100);
            }
            if(test <= 0) {
                this.dialog.showAlert("Timeout: No response from WLAN module on get WLAN auto connection status command.", "Error", Alert.AlertType.ERROR);
                pfPassword.setDisable(false);
            }else if(this.controller.getConnection().getHandler().getAutoConnectStatus() == Device.OFF){
                this.savedAutoConnect = false;
            }else if(this.controller.getConnection().getHandler().getAutoConnectStatus() == Device.ON) {
                this.savedAutoConnect = true;
            }
        }
        // Keeps a port of -1 from being used as the field's value; 0 is shown instead.
        if(this.savedSocketPort == -1) {
            this.savedSocketPort = 0;
        }
        // The formatter receives the port read above, so it must be installed after the socket
        // port query.
        this.tfSocketPort.focusedProperty().addListener(new NumberFieldFormatter(this.tfSocketPort, this.savedSocketPort));
        // Each call to attach starts one more RSSI polling thread for this pane.
        RssiCheckThread checkRSSIThread = new RssiCheckThread(this, "checkRSSIThread");//poll RSSI
        checkRSSIThread.start();
        // Pushes the values read above into the controls on the FX thread.
        refreshView();
	}
	
	/**
	 * Reads the IP address (only if connected), the subnet mask and the gateway from the device.
	 */
	final void loadNetworkAddresses() {//call from thread
		// Blocks for up to about 10 s per address and must be called off the FX thread. The IP
		// address is read only while connected: with DHCP on through buildGetWifiIp, otherwise
		// from stored slot 1, and both replies are read through getWifiIp.
		int test;
        if(connected) {
            controller.getConnection().getHandler().clearWifiIp();
            if(savedDhcpOn) {
                controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildGetWifiIp(), responseTimeout);
            }else{
                controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildGetAddress(1), responseTimeout);
            }
            test = 100;
            while(controller.getConnection().getHandler().getWifiIp().equals("") && test-- > 0) {
                MathDspUtils.sleepMillis(100);
            }
            // On a timeout the alert is shown and the earlier saved value is kept; the subnet and
            // gateway reads below follow the same rule.
            if(test <= 0) {
                dialog.showAlert("Timeout: No response from WLAN module on get wifi ip command.", "Error", Alert.AlertType.ERROR);
                pfPassword.setDisable(false);
            }else{
                savedIpAddress = controller.getConnection().getHandler().getWifiIp();
            }
        }
        // The subnet mask and gateway are read even while disconnected, although refreshView only
        // shows them when connected.
        controller.getConnection().getHandler().clearSubnetMask();
        controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildGetAddress(2), responseTimeout);
        test = 100;
        while(controller.getConnection().getHandler().getSubnetMask().equals("") && test-- > 0) {
            MathDspUtils.sleepMillis(100);
        }
        if(test <= 0) {
            dialog.showAlert("Timeout: No response from WLAN module on get subnet mask ip command.", "Error", Alert.AlertType.ERROR);
            pfPassword.setDisable(false);
        }else{
            savedSubnetMask = controller.getConnection().getHandler().getSubnetMask();
        }
        controller.getConnection().getHandler().clearGateway();
        controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildGetAddress(3), responseTimeout);
        test = 100;
        while(controller.getConnection().getHandler().getGateway().equals("") && test-- > 0) {
            MathDspUtils.sleepMillis(100);
        }
        if(test <= 0) {
            dialog.showAlert("Timeout: No response from WLAN module on get gateway ip command.", "Error", Alert.AlertType.ERROR);
            pfPassword.setDisable(false);
        }else{
            savedGateway = controller.getConnection().getHandler().getGateway();
        }
	}

	/**
	 * Shows the local member variables in the gui.
	 */
	final void refreshView() {
		// All control updates happen inside runLater, so refreshView can be called from any
		// thread.
		FxGui.runLater(new Runnable(){
		    @Override
			public void run() {
				tfSSID.setText(savedSsid);
				tfSocketPort.setText(Integer.toString(savedSocketPort));
				if(savedDhcpOn) {
				    rbDHCPOn.setSelected(true);
				}else{
				    rbDHCPOn.setSelected(false);
				}
				// refreshSignalStrength runs on its own thread, so its device poll of up to
				// about 10 s does not block the GUI.
				new Thread(new Runnable() {
				    @Override
				    public void run() {
				        refreshSignalStrength();
				    }
				}).start();
				// updateConnectButton and the branch below both set the password field's disabled
				// state from connected, so the two agree.
				cbAutoConnect.setSelected(savedAutoConnect);
				updateConnectButton();
				if(connected) {
				    lConnectionState.setText("Connected");
					// Addresses are shown only while connected; otherwise the fields are cleared,
					// even though subnet and gateway values are still stored.
					ipAddressField.setText(savedIpAddress);
					subnetMaskField.setText(savedSubnetMask);
					gatewayField.setText(savedGateway);
					pfPassword.setDisable(true);
					showLoading(false);
				}else{
				    lConnectionState.setText("Not Connected");
					ipAddressField.setText("");
					subnetMaskField.setText("");
					gatewayField.setText("");
					pfPassword.setDisable(false);
					showLoading(false);
					lRSSI.setText("Signal strength: -");
				}
			}
		});
	}
	
	/**
	 * Reads the signal strength (RSSI) from the device if connected and shows it in the gui.
	 */
	final void refreshSignalStrength() {
		// Blocks for up to about 10 s and must be called off the FX thread; it only queries the
		// device while connected.
		if(connected) {
			controller.getConnection().getHandler().clearRssi();
			controller.getCommLink().transmitWithWait(controller.getConnection().getHandler().buildGetRssi(), responseTimeout);
	        int test = 100;
	        while(controller.getConnection().getHandler().getRssi() == -1 && test-- > 0) {
	            MathDspUtils.sleepMillis(100);
	        }
	        // connected is checked again after the wait because a disconnect can finish while the
	        // poll runs; the label then shows a dash.
	        if(connected) {
	            if(test <= 0) {
	                FxGui.runLater(new Runnable() {
	                    @Override
	                    public void run() {
	                        dialog.showAlert("Timeout: No response from WLAN module on get signal strength(RSSI) command.", "Error", Alert.AlertType.ERROR);
	                        pfPassword.setDisable(false);
	                    }
	                });
	            }else{
	                // On a timeout signalStrength keeps its last reading, so the label below may
	                // show that earlier value.
	                signalStrength = controller.getConnection().getHandler().getRssi();
	            }
	        }else{
	            FxGui.runLater(new Runnable() {
	                @Override
	                public void run() {
	                    lRSSI.setText("Signal strength: -");
	                }
	            });
	        }
	     }
		 // The label text is chosen from signalStrength and connected, e.g. 72 while connected
		 // gives "Signal strength: 72%", and -1 or a disconnected pane gives a dash.
		 if(signalStrength == -1) {
            FxGui.runLater(new Runnable(){
                @Override
                public void run() {
                    lRSSI.setText("Signal strength: -");
                }
           });
        }else{
	       FxGui.runLater(new Runnable(){
    			@Override
				public void run() {
					if(connected) {
						lRSSI.setText("Signal strength: " + Integer.toString(signalStrength) + "%");
					}else{
						lRSSI.setText("Signal strength: -");
					}
				}
			});
	    }
	}
	
	/**
	 * Shows Connect or Disconnect from connected and locks the password while connected; it
	 * touches controls directly, so it must run on the FX thread, as it does inside refreshView.
	 */
	private void updateConnectButton() {
		if(!connected) {
			bConnect.setText("Connect");
			pfPassword.setDisable(false);
		}else{
			bConnect.setText("Disconnect");
			pfPassword.setDisable(true);
		}
	}
	
	/**
	 * The bar stays in the layout; only its accent opacity changes, 0.85 to show and 0 to hide. A
	 * null argument would fail on unboxing inside the FX task.
	 */
	final void showLoading(Boolean shouldShow) {
		FxGui.runLater(new Runnable(){
			@Override
			public void run() {
				if(shouldShow) {
					pbLoadingBar.setStyle("-fx-accent: rgba(171, 240, 137, 0.85);");
				}else{
					pbLoadingBar.setStyle("-fx-accent: rgba(171, 240, 137, 0);");
				}
			}
		});
	}

	/**
	 * Only sets the dismissed flag; it stops no thread and sends nothing to the device.
	 */
	public final void dismiss() {
	    this.dismissed = true;
	}
}
