/*
 * An abstract JavaFX pane builds a form for a device's serial number and deliver date, shows the
 * resulting ID text in a label, and sends a device ID command through the tester. Subclasses
 * supply the board pane, the device-info array and the device address. Each change to a text field
 * calls refreshIdText, which rebuilds the label and recomputes devHex, serialNumber, deliverDate,
 * version and devSpecValues, the values the send handlers pass to buildDeviceIdCommand. The first
 * constructor adds a fixed send button and opens the dialog at once. The second only builds the
 * form, so callers can add buttons from createSetIdButton, set a title and then call showDialog.
 */
package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DeviceType;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.util.Arrays;
import java.util.Calendar;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public abstract class DeviceIdPane extends AnchorPane {

	/**
	 * Opens the dialog before returning, so the caller cannot add buttons or change the title
	 * first; frameType stays -1 on this path.
	 */
	public DeviceIdPane(TesterBase simpleTester, Device dev) {
		device = dev;
		tester = simpleTester;
		container = new VBox(3);
		title = "change device ID";
		container.getChildren().add(buildForm());

		Button okButton;
		container.getChildren().add(okButton = new Button("set device ID"));
		okButton.getStyleClass().add("button_with_border");
		okButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				// get info
				// change device ID
				Object[] devInfo = getDeviceInfo();
				if (device instanceof OrganoPlateDevice) {
					// On an OrganoPlate, a power-off frame goes out first, directly over the
					// transceiver, and only then the ID command through tester.send.
					FrameSender.send(((OrganoPlateDevice) device).buildPowerOffCommand(false), device,
								tester.getTransceiver(), 20000);
					if (((OrganoPlateDevice) device).getTypeContactBoard() != 4
								&& devInfo != null && devInfo.length > 0) {
						if (((RadioButton) devInfo[0]).isSelected()) {
							tester.send(OrganoPlateDevice.buildDeviceIdCommand(-1, devHex,
										serialNumber, deliverDate, version,
										devSpecValues));
						} else {
							tester.send(OrganoPlateDevice.buildDeviceIdCommand(-1,
										devHex, serialNumber, deliverDate,
										version, devSpecValues));
						}
					} else {
						tester.send(OrganoPlateDevice.buildDeviceIdCommand(-1, devHex, serialNumber,
									deliverDate, version, devSpecValues));
					}
				} else {
					tester.send(OrganoPlateDevice.buildDeviceIdCommand(-1, devHex, serialNumber,
								deliverDate, version, devSpecValues));
				}
			}
		});

		// The stylesheet is looked up as a class-path resource relative to testerSW; if it is
		// missing, getResource returns null and toExternalForm throws.
		FxUtils.showDialogWithButtons(null,
								title, container, new ButtonType[] { ButtonType.CANCEL },
								testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
	}

	/**
	 * Builds only the form. frameType 223 is the frame type that buttons from createSetIdButton
	 * send with.
	 */
	public DeviceIdPane(TesterBase simpleTester, Device device, int TAG_CMD) {
		super();
		this.device = device;
		tester = simpleTester;

		frameType = 223;

		container = new VBox(3);
		container.getChildren().add(buildForm());
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void showDialog() {
		FxUtils.showDialogWithButtons(null,
								title, container, new ButtonType[] { ButtonType.CANCEL },
								testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
	}

	public final void addButton(Button button) {
		container.getChildren().add(button);
	}

	/**
	 * Stacks the ID label, a grid with the serial number and deliver date fields, and the
	 * subclass's board pane if it returns one.
	 */
	private VBox buildForm() {
		VBox box = new VBox(3);
		// add id label
		box.getChildren().add(idLabel = new Label());
		// serialField does not exist yet, so this call ends in a swallowed NullPointerException
		// and leaves the label empty. getDeviceInfo is already called here, from the constructor,
		// before any subclass field is assigned.
		refreshIdText();

		// add text field to access serial number and deliver date
		GridPane gpEntries = new GridPane();
		box.getChildren().add(gpEntries);
		serialField = new TextField("0x0001");
		serialField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				refreshIdText();
			}
		});
		gpEntries.add(new Label("Serial number"), 0, 0);
		gpEntries.add(serialField, 0, 1);

		deliverDateField = new TextField();
		deliverDateField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				refreshIdText();
			}
		});
		// set default deliver date
		String dateStr = Integer.toHexString(
					(((Calendar.getInstance().get(Calendar.YEAR) - 2010) << 8) + Calendar.getInstance().get(Calendar.MONTH) + 1));
		// Pads to four hex digits, so e03 becomes 0e03 before the "0x" prefix is added.
		while(dateStr.length() < 4) {
			dateStr = "0"+dateStr;
		}
		dateStr = "0x"+dateStr;
		// This setText fires the listener added above. That is the first refreshIdText call with
		// both fields in place, so it fills the ID label.
		deliverDateField.setText(dateStr);

		gpEntries.add(new Label("Deliver date"), 1, 0);
		gpEntries.add(deliverDateField, 1, 1);

		// buildBoardPane is called twice, so the pane that is added comes from the second call.
		if (buildBoardPane() != null) {
			box.getChildren().add(buildBoardPane());
		}

		return box;

	}

	/**
	 * Both tags are parsed as hex here, once, so a tag that is not hex after removing "0x" throws
	 * NumberFormatException when the button is created, not when it is clicked.
	 */
	public final Button createSetIdButton(final String TAG_CMD, final String TAG_OP) {
		Button button = new Button("set device ID");
		button.getStyleClass().add("button_with_border");
		final int cmd = Integer.parseInt(TAG_CMD.replace("0x", ""), 16);
		final int op = Integer.parseInt(TAG_OP.replace("0x", ""), 16);
		button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				// Reuses the ID command's body: the first two entries and the last one are
				// dropped, and the rest follows cmd, op and the address in a new frame of
				// frameType. An ID command of 12 entries gives a payload of 9 and a frame sized
				// for 12.
				int[] idFrame = OrganoPlateDevice.buildDeviceIdCommand(-1, devHex, serialNumber, deliverDate, version,
							devSpecValues);
				int[] payload = Arrays.copyOfRange(idFrame, 2, idFrame.length - 1);
				int[] frame = MathDspUtils.newFrame(frameType, 3 + payload.length);
				int i = 2;
				frame[i++] = cmd;
				frame[i++] = op;
				// getDeviceAddress must return bare hex digits, because parseInt with radix 16
				// rejects a "0x" prefix.
				frame[i++] = Integer.parseInt(getDeviceAddress(), 16);
				for (int p = 0; p < payload.length; p++) {
					frame[i++] = payload[p];
				}
				tester.send(frame);
			}
		});

		return button;
	}

	protected abstract VBox buildBoardPane();

	protected abstract Object[] getDeviceInfo();

	protected abstract String getDeviceAddress();

	TesterBase tester = null;
	Device device;
	/**
	 * Stays -1 unless the second constructor set it; createSetIdButton passes it to
	 * MathDspUtils.newFrame.
	 */
	int frameType = -1;
	private VBox container;
	private String title = "";
	private Label idLabel;
	private TextField deliverDateField;

	/**
	 * Builds dash-separated ID text from the tags, the address, fixed "01" and "0019" entries,
	 * both text fields and the first two device-info strings, then stores the parsed values. With
	 * tags "0x12" and "0x34", address "0A", serial "0x0001", date "0x0e03" and info "0x05" and
	 * "0x07", the label reads 12-34-0A-01-0019-0001-0E03-01-05-07.
	 */
	protected final void applyTags(String TAG_CMD, String TAG_OP) {
		try {
			// set CMD
			StringBuilder build = new StringBuilder();
			build.append(TAG_CMD + "-");
			build.append(TAG_OP + "-");
			// set address
			String addr = getDeviceAddress();
			build.append(addr + "-");
			// set FuF version
			addr = "01";
			build.append(addr + "-");
			// set hw id
			build.append("0019-");
			// set series number
			addr = serialField.getText();
			build.append(addr + "-");
			// set deliver date
			addr = deliverDateField.getText();
			build.append(addr + "-");
			// set device dependent info
			addr = "01";
			build.append(addr + "-");
			// Here every device-info entry must be a String, and at least two are needed. Only a
			// NullPointerException is caught, so a ClassCastException or an index error reaches
			// the caller.
			Object[] devInfo = getDeviceInfo();
			build.append((String) devInfo[0] + "-");
			build.append((String) devInfo[1]);

			String idText = build.toString().replace("0x", "").toUpperCase();
			if (idLabel != null) {
				idLabel.setText(idText);
			}

			// The values are stored only after the label is set, so an exception from here on
			// leaves the later fields at their previous values.
			deliverDate = Integer.parseInt(deliverDateField.getText().replace("0x", ""), 16);

			devHex = Integer.parseInt("0019", 16);
			serialNumber = Integer.parseInt(serialField.getText().replace("0x", ""), 16);
			// addr holds "01" at this point, so version is always 1.
			version = Integer.parseInt(addr.replace("0x", ""), 16);
			// extract dev spec values
			devSpecValues = new int[devInfo.length];
			for (int i = 0; i < devInfo.length; i++) {
				devSpecValues[i] = Integer.parseInt(((String) devInfo[i]).replaceFirst("0x", ""), 16);
			}
		} catch (NullPointerException npe) {
			return;
		}
	}

	int deliverDate;
	int[] devSpecValues;
	private TextField serialField;
	int devHex;
	int serialNumber;
	int version;

	/**
	 * Rebuilds the label as "01-00", then the hardware id, serial, deliver date, "01" and the
	 * device-specific parts, and parses the same parts into the send fields. For project id 0x19,
	 * serial "0x0001" and date "0x0e03" it starts 01-0019-0001-0e03-01.
	 */
	public final void refreshIdText() {
		try {
			Object[] devInfo = getDeviceInfo();
			final StringBuilder build = new StringBuilder();
			String cmdTag = "01";
			build.append(cmdTag + "-");
			// leading zeros of the hardware id
			String opTag = "00";
			build.append(opTag);

			// then set hardware id
			// different for OrganoPlate as it can be teer device
			String devHexString;
			// Three cases pick the hardware id. An OrganoPlate whose type is neither 4 nor 64,
			// with device info, uses the TEER project id if devInfo[0] is selected, else the item
			// of the ComboBox at devInfo[4]. Type 4 uses the NACS project id, and anything else
			// uses the ARM project id from the firmware info.
			if (device instanceof OrganoPlateDevice
						&& ((OrganoPlateDevice) device).getTypeContactBoard() != 4
						&& ((OrganoPlateDevice) device).getTypeContactBoard() != 64
						&& devInfo != null && devInfo.length > 0) {
				if (((RadioButton) devInfo[0]).isSelected()) {
					devHexString = Integer.toHexString(DeviceType.MOTS_ORGANO_TEER.getProjectId());
				} else {
					// Removing "0x00" turns an item such as "0x0019" into "19", which follows the
					// "00" already appended.
					devHexString = ((String) ((ComboBox) devInfo[4]).getSelectionModel().getSelectedItem()).replace("0x00", "");
				}
			} else if (device instanceof OrganoPlateDevice
						&& ((OrganoPlateDevice) device).getTypeContactBoard() == 4) {
				devHexString = Integer.toHexString(DeviceType.NACS.getProjectId());
			} else {
				devHexString = Integer.toHexString(device.getFirmwareInfo().getArmProjectId());
			}
			build.append(devHexString);

			// then set serial
			final String serialStr = serialField.getText().replaceFirst("0x", "");
			build.append("-" + serialStr);

			// then append deliver date
			build.append("-" + deliverDateField.getText().replaceFirst("0x", ""));

			// Always "01"; it is parsed into this.version at the end.
			final String version = "0" + Integer.toHexString(1);
			build.append("-" + version);

			// depending on which "device" are in use get device dependent arguments
			if (device instanceof OrganoPlateDevice
						&& ((OrganoPlateDevice) device).getTypeContactBoard() != 4) {
				// is organoplate
				if (((OrganoPlateDevice) device).getTypeContactBoard() == 64
							|| devInfo == null || devInfo.length <= 2) {
					System.err.println("Implement update device ID for PIA");
				} else {
					// is eier or teer device
					ComboBox contactBoardtypeCombo = ((ComboBox) devInfo[1]);
					ComboBox impChipTypeCombo = ((ComboBox) devInfo[2]);
					ComboBox mimetasEIERBoardHWIdCombo = ((ComboBox) devInfo[3]);
					if (((RadioButton) devInfo[0]).isSelected()) {
						// is eier device
						// append both contact and imp chip info
						if (contactBoardtypeCombo.getSelectionModel().getSelectedIndex() != -1) {
							build.append("-" + ((String) contactBoardtypeCombo.getSelectionModel().getSelectedItem()).replaceFirst("0x", ""));
						}
						if (impChipTypeCombo.getSelectionModel().getSelectedIndex() != -1) {
							build.append("-" + ((String) impChipTypeCombo.getSelectionModel().getSelectedItem()).replaceFirst("0x", ""));
						}
					} else {
						// is teer device
						// append mimetas eier board id byte
						String teerStr = null;
						// Falls back to the selected item when no index is selected, so a value
						// set without a list index still shows in the ID text.
						if (mimetasEIERBoardHWIdCombo.getSelectionModel().getSelectedIndex() != -1) {
							teerStr = (String) mimetasEIERBoardHWIdCombo.getSelectionModel().getSelectedItem();
						} else if (mimetasEIERBoardHWIdCombo.getSelectionModel().getSelectedItem() != null) {
							teerStr = ((String) mimetasEIERBoardHWIdCombo.getSelectionModel().getSelectedItem());
						}
						if (teerStr != null) {
							build.append("-" + teerStr.replaceFirst("0x", ""));
						}
					}
					// extract dev spec values
					if (((RadioButton) devInfo[0]).isSelected()) {
						// is eier
						devSpecValues = new int[2];
						if (contactBoardtypeCombo.getSelectionModel().getSelectedIndex() != -1
									&& impChipTypeCombo.getSelectionModel().getSelectedIndex() != -1) {
							devSpecValues[0] = Integer.parseInt(((String) contactBoardtypeCombo.getSelectionModel().getSelectedItem()).replaceFirst("0x", ""), 16);
							devSpecValues[1] = Integer.parseInt(((String) impChipTypeCombo.getSelectionModel().getSelectedItem()).replaceFirst("0x", ""), 16);
						}
					} else {
						// is teer -- only one byte
						devSpecValues = new int[1];
						// Only an index selection is parsed here; a teer value taken from the
						// fallback above shows in the label but leaves the entry at 0.
						if (mimetasEIERBoardHWIdCombo.getSelectionModel().getSelectedIndex() != -1) {
							devSpecValues[0] = Integer.parseInt(((String) mimetasEIERBoardHWIdCombo.getSelectionModel().getSelectedItem()).replaceFirst("0x", ""), 16);
						}
					}
				}
			} else {
				// normal behavior for devices w/o sub boards --> just read out and add values
				if (devInfo != null && devInfo.length > 0) {
					// Here every entry must be a hex String. Each is shown without its "0x" and
					// parsed into devSpecValues in the same order.
					devSpecValues = new int[devInfo.length];
					for (int i = 0; i < devInfo.length; i++) {
						String val = ((String) devInfo[i]);
						build.append("-" + val.replaceFirst("0x", ""));
						devSpecValues[i] = Integer.parseInt(val.replaceFirst("0x", ""), 16);
					}
				} else {
					devSpecValues = new int[0];
				}
			}

			// Only a NullPointerException is caught, so a NumberFormatException from a parse below
			// reaches the listener after the label already shows the new text.
			if (idLabel != null) {
				idLabel.setText(build.toString());
			}
			deliverDate = Integer.parseInt(deliverDateField.getText().replaceFirst("0x", ""), 16);
			devHex = Integer.parseInt(devHexString, 16);
			serialNumber = Integer.parseInt(serialStr, 16);
			this.version = Integer.parseInt(version, 16);
		} catch (NullPointerException npe) {

		}
	}

}
