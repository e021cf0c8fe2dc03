/*
 * Builds a panel where the user types hex bytes and presses Enter to send them to a device tester.
 * A key filter on the hex field keeps a history that Up and Down step through. With frame checking
 * on, the input is split into frames (start byte, length byte, payload, then an end byte equal to
 * the start), and each frame is sent on its own. sendCommand forwards the bytes to the tester,
 * shows them in the last-command label and clears the field.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.hardware.tester.fx.DeviceTesterFx;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.HexByteField;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Panel for the commands output to the device
 *
 *
 */
public final class DataOutputPanel extends AnchorPane {
    private DeviceTesterFx tester;
    private HexByteField hexField;
    private Label lastCommandLabel;
    private CheckBox frameCheck;

    /**
     * Counts steps back from the newest history entry; 0 means not browsing, and every Enter
     * resets it to 0.
     */
    private int historyIndex = 0;

    /**
     * Constructor for the panel
     */
    public DataOutputPanel(DeviceTesterFx tester) {
        final VBox vb = new VBox();
        AnchorPane.setTopAnchor(vb, 0.0);
        AnchorPane.setBottomAnchor(vb, 0.0);
        AnchorPane.setLeftAnchor(vb, 0.0);
        AnchorPane.setRightAnchor(vb, 0.0);
        getChildren().add(vb);

        this.tester = tester;

        Label topLabel;

        //  додаємо компоненти
        topLabel = new Label("Send commands to the device: ");
        frameCheck = new CheckBox("frame check is activated");
        frameCheck.setSelected(true);
        lastCommandLabel = new Label("Last sent command: ");
        hexField = new HexByteField();

        // The history exists only inside the key filter. Every Enter appends the current text,
        // even an empty one.
        final ArrayList<String> history = new ArrayList<String>();
        hexField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                history.add(hexField.getText());
                historyIndex = 0;

                // Pressed enter
                if (hexField.getText().length() != 0) {
                    int[] textAsInt = hexField.getBytes();
                    if (frameCheck.isSelected()) {
                        int[] commandArray = textAsInt;
                        while (commandArray.length > 0) {
                            // A frame whose length byte is n spans n + 3 entries: start, length, n
                            // payload bytes and end. For example, 02 01 AA 02 has n = 1, needs 4
                            // entries, and its end byte at index 3 matches the start.
                            if (commandArray.length > 2) {    // command at least start,byte counter     
                                if (commandArray.length < commandArray[1] + 3) {
                                    // stop here
                                    Alert alert = new Alert(Alert.AlertType.ERROR, "Command is too short.");
                                    alert.showAndWait();
                                    break;
                                } else {
                                    // An exact single frame is sent and the loop ends.
                                    if (commandArray[0] == commandArray[commandArray[1] + 2] && commandArray.length == commandArray[1] + 3) {
                                        sendCommand(commandArray);
                                        break;
                                    } else if (commandArray[0] == commandArray[commandArray[1] + 2] && commandArray.length > commandArray[1] + 3) {	// several commands
                                        int[] subArray = Arrays.copyOfRange(commandArray, 0, commandArray[1] + 3);
                                        String text = "";
                                        for (int i = 0; i < subArray.length; i++) {
                                            text += String.format("%02X", subArray[i]) + " ";
                                        }
                                        sendCommand(subArray);
                                        commandArray = Arrays.copyOfRange(commandArray, commandArray[1] + 3, commandArray.length);
                                    } else {
                                        Alert alert = new Alert(Alert.AlertType.ERROR, "Please check your start and end byte.");
                                        alert.showAndWait();
                                        break;
                                    }
                                }
                            } else {
                                Alert alert = new Alert(Alert.AlertType.ERROR, "Command must have more than 2 bytes. ");
                                alert.showAndWait();
                                break;
                            }
                        }

                    } else {
                        // With frame checking off, the whole input goes out as one command with no
                        // structure check.
                        sendCommand(textAsInt);
                    }

                }
            } else if (event.getCode() == KeyCode.UP) {
                historyIndex += 1;
                try {
                    // Reads index size - historyIndex. With three entries, the first Up reads
                    // index 2, the newest. Going past the oldest entry, or pressing Down when
                    // already at the newest, gives an invalid index; the exception clears the
                    // field and resets browsing.
                    String store = history.get(history.size() - historyIndex);
                    hexField.setText(store);
                } catch (Exception e) {
                    hexField.setText("");
                    historyIndex = 0;
                }

            } else if (event.getCode() == KeyCode.DOWN) {
                historyIndex -= 1;
                try {
                    String store = history.get(history.size() - historyIndex);
                    hexField.setText(store);
                } catch (Exception e) {
                    hexField.setText("");
                    historyIndex = 0;
                }

            }
            // UP, DOWN and Enter are consumed, so the field's own handlers never see them.
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
                event.consume();
            }
        });

        addRow(vb, topLabel);
        addRow(vb, hexField);
        addRow(vb, frameCheck);
        addRow(vb, lastCommandLabel);
    }

    private void addRow(VBox box, Node node) {
        box.getChildren().add(node);
        box.getChildren().add(DataOutputPanel.spacer());
    }

    /**
     * A fixed 3-pixel gap: min and max follow the preferred height, so the VBox can neither
     * stretch nor shrink it.
     */
    private static Pane spacer() {
        final Pane pn = new Pane();
        pn.setMinHeight(Pane.USE_PREF_SIZE);
        pn.setPrefHeight(3.0);
        pn.setMaxHeight(Pane.USE_PREF_SIZE);
        return pn;
    }

    /**
     * With no tester, nothing is sent, the field keeps its text, and a message goes to standard
     * error.
     */
    private void sendCommand(int[] input) {
        if (tester != null) {
            tester.send(input);
            lastCommandLabel.setText("Last sended command: " + MathDspUtils.intsToHex(input));
            hexField.setText("");
        } else {
            System.err.println("tester null in DataOutputPanelFX");
        }

    }
}
