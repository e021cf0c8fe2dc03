/*
 * Opens a JavaFX dialog for manual I²C transfers. Seven checkboxes form the address, a hex field
 * holds the data and a count field sets how many bytes a read asks for. Both buttons call
 * sendOperation, which builds a payload starting with the operation code and the address. It wraps
 * the payload with buildCommand and sends it through FrameSender on the connection stored by show.
 * A read clears lastAnswer and polls it until a reply is stored through setAnswer, then checks the
 * echoed address and writes the returned bytes into the data field. show must run before any send,
 * because it creates the controls and sets the transport.
 */
package de.dalrero.mathdsp.testtools;

import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.fx.HexByteField;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class I2cTestPanel implements FrameSender
{
    /**
     * Stylesheet for every alert and for the dialog. getResource resolves the path against
     * testerSW's package, and if the resource is absent, construction fails with a
     * NullPointerException.
     */
    private String cssPath = testerSW.class.getResource(
            "fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm();

    /**
     * Used both as the send timeout passed to FrameSender and as the number of 10 ms polling
     * rounds while waiting for a read reply, so a read waits about 1 s.
     */
    private static int timeoutMs = 100;

    /**
     * Reply for the pending read. Null means no reply has arrived yet, which the wait loop in
     * sendOperation depends on.
     */
    private int[] lastAnswer  = null;
    private int   cmdCode;
    /**
     * Operation codes placed first in the payload. sendOperation treats every code other than
     * writeOp as a read.
     */
    public static int writeOp = 2;
    public static int readOp  = 130;

    private Connection transport;
    private Device     device;

    private HexByteField dataField       ;
    private TextField    dataCountField  ;
    /**
     * Filled by show. The box at index i sets address bit i+1.
     */
    private ArrayList<CheckBox> addressBoxes;

    public I2cTestPanel(Device device)
    {
        this.device   = device;
        cmdCode       = 180;
    }

    public final void clearAnswer(){
        lastAnswer = null;
    }

    public final int[] getAnswer(){
        return lastAnswer;
    }

    public final void setAnswer(int[] data){
        // Stores a copy, so later changes to the caller's array don't alter the stored reply. A
        // null array throws NullPointerException.
        lastAnswer = Arrays.copyOfRange(data, 0, data.length);
    }

    public final int[] buildCommand(int[] data) {
        int[] cmd = MathDspUtils.newFrame(180, data.length);
        int i = 2;
        for (int j = 0; j < data.length; j++) {
            // The payload is copied in from index 2 on. If newFrame returns fewer than data.length
            // + 2 slots, this throws ArrayIndexOutOfBoundsException.
            cmd[i++] = data[j];
        }
        return cmd;
    }

    private void sendOperation(int op)
    {
        // each selected checkbox sets one address bit, starting at bit 1
        int address = 0, i;
        for (i = 0; i < addressBoxes.size(); i++)
        {
            if (addressBoxes.get(i).isSelected()){
                // Example: boxes labelled 1 and 3 (indexes 0 and 2) give 2 + 8 = 10. All seven
                // boxes give 254, and bit 0 is never set.
                address += 1 << (i+1);
            }
        }
        if (address == 0)
        {
            FxUtils.showInfoAlert(
                    "It is no checkbox for the address selected. Please select and try it again.",
                    "Error", cssPath);
            return;
        }

        int[] dataFromTextfield = dataField.getBytes();
        boolean getOp = false;
        int[] data;
        if (op == writeOp)
        {
            // When the hex field yields no bytes, the write still sends a two-element payload [2,
            // address]. Otherwise the payload is [2, address, b0, b1, ...].
            if (dataFromTextfield == null) {
                data = new int[2];
            } else {
                data = new int[2 + dataFromTextfield.length];
            }
            i = 0;
            data[i++] = op;
            data[i++] = address;
            if (dataFromTextfield != null)
            {
                for (int j = 0; j < dataFromTextfield.length; j++) {
                    data[i++] = dataFromTextfield[j];
                }
            }
        }
        else
        {
            // The read payload is [130, address, count]. parseInt throws NumberFormatException if
            // the count field doesn't hold an integer.
            data = new int[]{op, address, Integer.parseInt(dataCountField.getText())};
            for (i = 0; i < data.length; i++) {
                System.out.println(data[i]);
            }
            getOp = true;
        }

        if (getOp){
            // Cleared before sending, so a reply left over from an earlier read can't end the wait
            // loop below.
            clearAnswer();
        }

        int timeout = timeoutMs;
        // A failed send is reported only for writes. A read still goes on to wait for a reply.
        if (!FrameSender.send(buildCommand(data), device, transport, timeoutMs))
        {
            if (!getOp) {
                FxUtils.showInfoAlert("Timeout in write I²C data for "
                        + MathDspUtils.intsToHex(buildCommand(data)), "Error", cssPath);
                return;
            }
        }

        if (getOp)
        {
            while (getAnswer() == null && (timeout--) > 0) {
                MathDspUtils.sleepMillis(10);
            }

            if (timeout <= 0) {
                FxUtils.showInfoAlert("Timeout in read I²C data for "
                        + MathDspUtils.intsToHex(buildCommand(data)), "Error", cssPath);
                return;
            }

            int[] settings = getAnswer();
            // Index 1 of the reply must echo the address that was sent. A one-element reply skips
            // this check and ends in the "not as expected" alert.
            if (settings.length > 1 && settings[1] != address) {
                FxUtils.showInfoAlert("Address from answer is not the same: "
                        + MathDspUtils.intsToHex(settings), "Error", cssPath);
                return;
            }
            if (settings.length > 2)
            {
                String text = "";
                // Each byte from index 2 on is formatted on its own and followed by a space. For
                // example, a reply [x, 10, 1, 255] fills the field with the hex forms of 1 and
                // 255.
                for (i = 2; i < settings.length; i++) {
                    text += MathDspUtils.intsToHex(new int[]{settings[i]}) + " ";
                }
                dataField.setText(text);
            }
            else
            {
                FxUtils.showInfoAlert("data not as expected "
                        + MathDspUtils.intsToHex(settings), "Error", cssPath);
            }
        }
    }

    @Override
    public final void show( final Connection trans)
    {
        transport     = trans;
        String title  = "I²C";
        VBox   box    = new VBox();  box.setSpacing(3);
        HBox   hbAddress = new HBox();
        box.getChildren().add(hbAddress);
        {
            hbAddress.setSpacing(3);
            hbAddress.getChildren().add(new Label("address: "));
            addressBoxes = new ArrayList<>();
            for (int i = 0; i < 7; i++){
                addressBoxes.add(new CheckBox( Integer.toString(i+1) ));
            }
            // Added in reverse, so box 7 (bit 7) sits leftmost and box 1 (bit 1) rightmost,
            // reading from high bit to low.
            for (int i = addressBoxes.size(); i > 0; i--){
                hbAddress.getChildren().add(addressBoxes.get(i-1));
            }
        }

        HBox hbDataCount = new HBox();
        box.getChildren().add(hbDataCount);
        {
            hbDataCount.setSpacing(3);
            hbDataCount.getChildren().add(new Label("data count:"));
            dataCountField = new TextField();
            dataCountField.focusedProperty().addListener(
                    new NumberFieldFormatter(dataCountField, 1, 1, 0x7FFFFFFF));
            // A new dialog starts with a read count of 1.
            dataCountField.setText( Integer.toString(1) );
            hbDataCount.getChildren().add(dataCountField);
        }

        HBox hbButtons   = new HBox();
        box.getChildren().add(hbButtons);
        {
            hbButtons.setSpacing(3);
            dataField        = new HexByteField();
            dataField.setPrefWidth(250);
            hbButtons.getChildren().add(new Label("data: "));
            hbButtons.getChildren().add(dataField);

            Button bSet = new Button("write");
            bSet.getStyleClass().add("button_with_border");
            bSet.setOnAction( new EventHandler<ActionEvent>()
            {
                    @Override
                    public final void handle(ActionEvent event)
                    {
                        sendOperation(I2cTestPanel.writeOp);
                    }
            });
            hbButtons.getChildren().add(bSet);

            Button bGet = new Button("read");
            bGet.getStyleClass().add("button_with_border");
            bGet.setOnAction(new EventHandler<ActionEvent>()
            {
                    @Override
                    public final void handle(ActionEvent event)
                    {
                        sendOperation(I2cTestPanel.readOp);
                    }
            });
            hbButtons.getChildren().add(bGet);
        }

        FxUtils.showDialogWithButtons(null, title, box, null, cssPath);
    }
}
