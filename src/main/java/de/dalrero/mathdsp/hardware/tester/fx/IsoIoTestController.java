/*
 * Runs a fixed, scripted sequence of serial command frames against a device and shows Pass or Fail
 * in a window. The device, connection and firmware info are static and set through the static
 * setters before startCheck runs. startCheck starts a command thread and a waiter thread. The
 * command thread sends each frame and writes failed checks into the three VBoxes through
 * IsoIoTestLog, then polls until scanDone becomes true and sets scanComplete. The waiter polls
 * scanComplete and passes showResult whether IsoIoTestLog holds any entries.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.gui.fx.FxGuiStages;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class IsoIoTestController {

    /**
     * Pointer position inside the window at mouse press, set by startDrag and subtracted by
     * dragProgram so the same point of the window stays under the cursor; the int cast drops
     * fractional pixels.
     */
    private int dragOffsetX;
    private int dragOffsetY;


    /**
     * Static, so it is shared by every controller instance; it is reset in startCheck and set
     * through setScanDone, and the command thread cannot finish until it is true.
     */
    static Boolean scanDone = false;
    private List<IsoIoTestLog> errors = new ArrayList<>(); //list of errors


    //device, communication interface, firmware version
    static Device device;
    /**
     * Set to true only by the command thread, after its scanDone wait ends; the waiter thread
     * polls it before reporting a result.
     */
    Boolean scanComplete = false; //has the first scan completed?
    /**
     * Static like device and firmwareInfo, so all of them must be set through their setters before
     * startCheck builds the TesterContext.
     */
    static Connection communication;
    static String[] firmwareInfo;


    //GUI elements
    @FXML
    private Button clipboardButton;

    @FXML
    private TableColumn<?, ?> isColum;

    @FXML
    Label resultDisplay;

    @FXML
    private TableColumn<?, ?> shouldColum;

    @FXML
    private Button startButton;

    @FXML
    private TableView<?> table;

    @FXML
    VBox expectedBox;

    @FXML
    VBox receivedBox;

    @FXML
    VBox sentBox;

    @FXML
    private ScrollPane scrollPane;


    /**
     * Clears the result label and the log entries, then hides the stage that FxGuiStages maps to
     * this window; sentBox only serves to reach the window.
     */
    @FXML
    void exitProgram(WindowEvent event) {
        showResult(null);
        IsoIoTestLog.clear2();
        FxGuiStages.findByStage((Stage) sentBox.getScene().getWindow()).hide();
    } //exitProgram

    @FXML
    void dragProgram(MouseEvent event) {
        Stage stage;
        stage = (Stage) ((Node)event.getSource()).getScene().getWindow();

        // Example: a press at (40, 10) inside the window followed by a drag to screen point (500,
        // 300) moves the stage to (460, 290).
        stage.setX(event.getScreenX() - dragOffsetX);
        stage.setY(event.getScreenY() - dragOffsetY);

    } //dragProgram
    @FXML
    void startDrag(MouseEvent event) {
        dragOffsetX = (int)event.getX();
        dragOffsetY = (int)event.getY();

    } //window dragging stuff

    @FXML
    void startCheck(MouseEvent event) {
        Boolean repeat = true;
        final IsoIoTestController controller = this;
        System.out.println("Starting Scan...");

        // Clears the label, the IsoIoTestLog entries and errors, so a second run starts with empty
        // boxes and no entries left over from the last run.
        if(repeat) {
            showResult(null);
            IsoIoTestLog.clear2();
            errors.clear();
        }
        // Both flags are reset before either thread starts, so the waiter never sees
        // scanComplete from an earlier run.
        scanDone = false;
        scanComplete = false;
        //new Thread for calling all the commands
        Thread commandThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                // Built from the statically set device, connection and firmware info before the
                // first frame is sent; the instance is not kept here.
                new TesterContext(device, communication,
                        firmwareInfo);
                //actually calling the commands
                if (!TesterContext.parseCommand("CA 04 00 01 01 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 01 01 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 01 02 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 01 02 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 01 03 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 01 03 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 01 04 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 01 04 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                // Same four frames as above with the fourth byte 02 instead of 01.
                if (!TesterContext.parseCommand("CA 04 00 02 01 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 02 01 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 02 02 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 02 02 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 02 03 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 02 03 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 02 04 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 02 04 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                // These eight frames repeat the first eight with the byte before the trailing CA
                // set to 00 instead of 01.
                if (!TesterContext.parseCommand("CA 04 00 01 05 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 01 05 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 01 06 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 01 06 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 01 07 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 01 07 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 01 08 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 01 08 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 02 05 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 02 05 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 02 06 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 02 06 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 02 07 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 02 07 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 00 02 08 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 00 02 08 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                // Frames from here mix writes with read-backs. Each read-back depends on the
                // writes sent before it, so the order of the calls matters.
                if (!TesterContext.parseCommand("CA 04 02 02 01 01 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 02 01 01 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 02 01 01 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 01 01 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                // For read-backs the full expected reply and the three boxes go to
                // validateResponse, which does the comparison and logging, instead of a getValid
                // test.
                TesterContext.parseCommand("CA 03 82 01 00 CA").validateResponse(
                        "CA 04 82 01 00 00 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 02 00 CA").validateResponse(
                        "CA 04 82 02 00 11 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 02 02 01 02 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 02 01 02 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 01 00 CA").validateResponse(
                        "CA 04 82 01 00 00 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 02 00 CA").validateResponse(
                        "CA 04 82 02 00 22 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 02 01 01 04 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 01 01 04 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 02 02 01 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 02 01 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                // The two read frames come in the opposite order here, 02 before 01; each still
                // carries its own expected reply.
                TesterContext.parseCommand("CA 03 82 02 00 CA").validateResponse(
                        "CA 04 82 02 00 40 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 01 00 CA").validateResponse(
                        "CA 04 82 01 00 04 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 02 01 01 08 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 01 01 08 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 02 00 CA").validateResponse(
                        "CA 04 82 02 00 80 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 01 00 CA").validateResponse(
                        "CA 04 82 01 00 08 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 02 02 01 04 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 02 01 04 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 02 01 01 00 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 01 01 00 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 01 00 CA").validateResponse(
                        "CA 04 82 01 00 40 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 02 00 CA").validateResponse(
                        "CA 04 82 02 00 04 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                if (!TesterContext.parseCommand("CA 04 02 02 01 08 CA").getValid()) new IsoIoTestLog(
                        "18 01 83 18",
                        "No ACK", "CA 04 02 02 01 08 CA",
                        controller.receivedBox, controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 01 00 CA").validateResponse(
                        "CA 04 82 01 00 80 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                TesterContext.parseCommand("CA 03 82 02 00 CA").validateResponse(
                        "CA 04 82 02 00 08 CA", controller.receivedBox,
                        controller.expectedBox, controller.sentBox);
                // After the last frame the thread waits, polling every 20 ms with no timeout,
                // until scanDone becomes true; if nothing sets it, the thread and the waiter never
                // finish.
                HexCommand.releaseWhenIdle();
                while (!scanDone) {
                    MathDspUtils.sleepMillis(20);
                }//waits until the scan is marked as done
                // This is the only write of true to scanComplete, and it releases the waiter
                // thread.
                controller.scanComplete = true;
            }//run
        });
        commandThread.start();

        //new thread for waiting around for the report
        Thread pendulum;
        if(repeat) {
            // Polls every 10 ms until the command thread finishes, then reports. Example: one
            // unacknowledged frame leaves one log entry, so the size is 1 and Fail is shown; with
            // zero entries Pass is shown.
            pendulum = new Thread(new Runnable() {
                @Override
                public final void run() {
                    while(!controller.scanComplete) { // Waits for the command thread to finish
                        MathDspUtils.sleepMillis(10);
                    }
                    if (IsoIoTestLog.getEntries().size() > 0) {
                        controller.showResult(false);
                    } else {
                        controller.showResult(true);
                    }

                    return;
                } // run
            });
            pendulum.start();
        }
        else {

            pendulum = new Thread(new Runnable() {
                @Override
                public final void run() {
                    System.out.println(controller.scanComplete);
                    int count = 0;
                    while(!controller.scanComplete) {
                        MathDspUtils.sleepMillis(50);
                        count++;
                        if(count>20){
                            controller.scanComplete=true;
                        }
                    }
                    IsoIoTestLog.printSummary();
                    IsoIoTestLog.clear2();
                    return;
                } // run

            });
            pendulum.start();
        }

    } //startCheck

    /**
     * The copying itself is done by IsoIoTestLog.copyToClipboard.
     */
    @FXML
    void copyButtonListener(MouseEvent event) {
        System.out.println("Copied List of IsoIoErrors to your Clipboard");
        IsoIoTestLog.copyToClipboard();

    }//copy

    /**
     * Sets device.
     *
     * @param subDevice device
     */
    public static void setDevice(Device subDevice) {
        // Static, so setting it changes the device for every controller instance and for the next
        // startCheck.
        IsoIoTestController.device = subDevice;
    }

    /**
     * A null result clears the label at once on the calling thread; exitProgram and startCheck
     * call it that way from FX event handlers. True or false starts a thread that hands the label
     * update to FxGui.runLater, so callers from worker threads such as the waiter do not touch the
     * label directly.
     */
    public final void showResult(final Boolean result) {
        if (result == null) {
            resultDisplay.setStyle("-fx-text-style: bold;");
            resultDisplay.setText("");
            return;
        } else {
            Thread progressThread;

            progressThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    if (result) {
                        FxGui.runLater(new Runnable() {
                            @Override
                            public void run() {
                                resultDisplay.setStyle("-fx-text-style: bold;");
                                resultDisplay.setText("Pass");
                                // Changing the node id to pass lets a stylesheet rule using #pass
                                // style the label; fail works the same way below.
                                resultDisplay.setId("pass");
                            }
                        });
                    } else {

                        FxGui.runLater(new Runnable() {
                            @Override
                            public void run() {
                                resultDisplay.setStyle("-fx-text-style: bold;");
                                resultDisplay.setText("Fail");
                                resultDisplay.setId("fail");

                            }
                        });

                    }
                }//run
            });//progressThread
            progressThread.start();
        }
    } //showResult

    /**
     * Ends the command thread's wait loop once passed true; without this call, or a direct write
     * of scanDone from this package, the run never completes.
     */
    public static void setScanDone(boolean b) {
        scanDone = b;
    }

    public static void setCommunication(Connection communicationInterface) {
        communication = communicationInterface;
    }

    /**
     * Stored as given and handed to the TesterContext that the next startCheck builds.
     */
    public static void setFirmware(String[] connectedDeviceFpgaFirmwareArmFirmwareString) {
        firmwareInfo = connectedDeviceFpgaFirmwareArmFirmwareString;
    }
}
