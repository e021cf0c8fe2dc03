/*
 * Shows a precheck screen whose layout is loaded from FXML with this object as both root and
 * controller, and draws a read-only electroboard panel chosen from the observed board type code. A
 * cyclic background thread repeatedly starts a precheck through the main window, sets the shared
 * measuring flag, and polls until that flag is cleared by finishPrecheck, the Stop/Done buttons or
 * a board change. It then waits restartDelayMillis and repeats until stopCyclic is set.
 * Per-channel results are stored in a map and coloured on the panel, and progress bar requests are
 * queued and run one at a time by a helper thread.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.selectionpanelsfx.ChannelSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard1704SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard6405SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateAlieb2212SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow1ContactBoard2307SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow32_2508SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow3Lane32CombinedSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow3PO2405SelectionPanelFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * The measuring flag is the central state: the cyclic loop sets it, and finishPrecheck, the stop
 * handler or a board change clear it; clearing it triggers the cleanup listener registered for
 * each cycle.
 */
public class PrecheckScreen extends AnchorPane {
    /**
     * Currently displayed panel; setChannelResult and clearBoard pick their behaviour from its
     * runtime class.
     */
    private Node board = null;
    Observable2<Integer> boardType;
    MimetasMainWindow measurementWindow;
    private Stage stage;
    private Timeline progressTimeline;

    /**
     * False only while a progress timeline is playing; animateProgress returns immediately in that
     * state, so such requests are dropped rather than queued.
     */
    private ReadOnlyBooleanWrapper progressIdle = new ReadOnlyBooleanWrapper(true);
    /** boolean property to notify if a precheck measurement session is running */
    ReadOnlyBooleanWrapper measuring = new ReadOnlyBooleanWrapper(false);

    /**
     * Set by the stop handler and read through isCanceled.
     */
    private ReadOnlyBooleanWrapper canceled = new ReadOnlyBooleanWrapper(false);
    /**
     * Set by the start button before it runs the stop path, so that path skips switching the power
     * back on.
     */
    private ReadOnlyBooleanWrapper startRequested = new ReadOnlyBooleanWrapper(false);

    /**
     * Pause between the end of one cyclic precheck and the start of the next: 5_000 ms, that is 5
     * s; static, so it applies to every instance.
     */
    static int restartDelayMillis = 5_000;

    /**
     * Created by the first startCyclicThread call only; later calls see it non-null and start
     * nothing.
     */
    private Thread cyclicThread = null;
    /**
     * Checked once per cycle, after the wait and the restart delay, so setting it ends the loop at
     * the next loop check.
     */
    Observable2<Boolean> stopCyclic = new Observable2<>(Boolean.FALSE);

    private Observable2<Boolean> precheckEnabled = new Observable2<>(Boolean.FALSE);

    @FXML
    private BorderPane bpOrganoPlateDisplay;
    @FXML
    private Button bStartMeasurementButton, bStopButton, bDoneButton;
    @FXML
    private Label lInstructionsParagraph;
    @FXML
    private ProgressBar pbProgress;

    @FXML
    Label lPrecheckMeasurementStatus;

    /**
     * boolean property to get access to the flag, which indicates a running precheck
     *
     * @return ReadOnlyBooleanProperty
     */
    public final ReadOnlyBooleanProperty measuringProperty() { return measuring.getReadOnlyProperty(); }
    /**
     * get the current state as boolean
     *
     * @return true while a precheck measurement is running
     */
    public final boolean isMeasuring() { return measuring.get(); }
    /**
     * sets the measuring flag to false
     */
    public final void clearMeasuring() { measuring.set(false); }

    public final boolean isCanceled() {
        return canceled.get();
    }

    /**
     * PrecheckScreen
     * @param measurementWindow main window the precheck belongs to
     * @param boardType         observable holding the type of the connected electroboard
     */
    public PrecheckScreen(MimetasMainWindow measurementWindow, Observable2<Integer> boardType) {
        super();

        this.measurementWindow = measurementWindow;
        this.boardType = boardType;

        this.precheckEnabled.set2(Boolean.FALSE);

        // Root and controller are both this object, so load() injects the @FXML fields; every
        // later use of the buttons, labels and bpOrganoPlateDisplay needs this step first, and an
        // IOException aborts construction unchecked.
        try {
            FXMLLoader f;
            (f = new FXMLLoader(MainClass.class.getResource("fxml/mimetas/PrecheckScreen.fxml"))).setRoot(this);
            f.setController(this);
            f.load(); // load the view here
            this.pbProgress.setVisible(true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // replace the displayed board whenever the board type changes
        this.boardType.new ObservableListener() {
            @Override
            public final void onChanged(Observable2<Integer> obs, Integer oldValue, Integer newValue) {
                setBoard(newValue);
            }
        };
        // Shows the panel for the current value at once; a null value would throw a
        // NullPointerException when setBoard's switch unboxes it.
        setBoard(this.boardType.get2()); // init with actual boardtype

        // The Stop button's preferred width tracks the Done button's actual width.
        this.bStopButton.prefWidthProperty().bind(this.bDoneButton.widthProperty());
    }

    /**
     * Stored for bDoneButtonOnAction; without it Done hides the window of the panel's scene
     * instead.
     */
    public final void setStage(Stage s) { this.stage = s; }

    /**
     * Maps each known board type code to its panel class; any other code, for example 0, falls to
     * the default ChannelSelectionPanel. Codes 277 and 278 use the same classes as 235 and 239 but
     * pass true to the constructor.
     */
    private void setBoard(Integer boardType) {
        Node newBoard = null;

        // Switching on an Integer unboxes it, so a null argument throws a NullPointerException.
        switch(boardType) {
            case 99:
                newBoard = new OrganoPlate3LaneContactBoard1704SelectionPanelFx(); // 3Lane contact board 1704
                break;
            case 148:
                newBoard = new OrganoPlate3LaneContactBoard6405SelectionPanelFx(); // 3Lane contact board 6405
                break;
            case 235: // OP1 Contact board 2307
                newBoard = new OrganoPlateUniflow1ContactBoard2307SelectionPanelFx();
                break;
            case 277: // OP1 Contact board 2307
                newBoard = new OrganoPlateUniflow1ContactBoard2307SelectionPanelFx(true);
                break;
            case 239: // OP3-PO board 2405
                newBoard = new OrganoPlateUniflow3PO2405SelectionPanelFx();
                break;
            case 278: // OP3-PO board 2405
                newBoard = new OrganoPlateUniflow3PO2405SelectionPanelFx(true);
                break;
            case 276: // Uniflow 32 board 2508
                newBoard = new OrganoPlateUniflow32_2508SelectionPanelFx();
                break;
            case 286: // Uniflow 3Lane Board combined
                newBoard = new OrganoPlateUniflow3Lane32CombinedSelectionPanelFx();
                break;
            case 214:
                newBoard = new OrganoPlateAlieb2212SelectionPanelFx();
                break;
            default:
                // default board
                newBoard = new ChannelSelectionPanel(132, true, 11, true);
                ((ChannelSelectionPanel)newBoard).setChannelsEnabled(true);
                newBoard.setId("organoPlateSelectionPanel");
                break;
        }
        // The panel only displays results; mouse transparency keeps the user from toggling its
        // channels.
        newBoard.setMouseTransparent(true);
        this.board = newBoard;
        String style = "precheck-content";
        // The outgoing panel loses the style class before being replaced, so only the shown panel
        // carries it.
        if(this.bpOrganoPlateDisplay.getCenter() != null)
            this.bpOrganoPlateDisplay.getCenter().getStyleClass().remove(style);
        // Caps the panel height at two thirds of its own width, for example width 600 gives a max
        // height of 400.
        if(this.board instanceof OrganoPlateSelectionPanelBase)
            ((OrganoPlateSelectionPanelBase)this.board).maxHeightProperty().bind(
                ((OrganoPlateSelectionPanelBase)this.board).widthProperty().divide(3).multiply(2)
            );
        this.bpOrganoPlateDisplay.setCenter(this.board);
        this.board.getStyleClass().add(style);

        // Gives the new panel the first stylesheet of the main window's scene; this needs that
        // stage to have a scene with at least one stylesheet, otherwise get(0) throws.
        if(newBoard instanceof Parent)
            ((Parent)newBoard).getStylesheets()
                    .setAll(this.measurementWindow.getStage().getScene().getStylesheets().get(0));
    }

    /**
     * Cancels through the stop handler first, then hides the stage set by setStage or, failing
     * that, the window holding the panel; the start button calls this with a null event.
     */
    @FXML
    public void bDoneButtonOnAction(ActionEvent ev) {
        bStopButtonOnAction(ev); // cancel measurement

        if(this.stage != null)
            this.stage.hide();
        else if(this.bpOrganoPlateDisplay.getScene() != null && this.bpOrganoPlateDisplay.getScene().getWindow() != null)
            this.bpOrganoPlateDisplay.getScene().getWindow().hide();
    }

    /**
     * Clearing measuring here fires the cleanup listener of a running cyclic measurement and
     * releases the cyclic loop's one-second polling wait.
     */
    @FXML
    public void bStopButtonOnAction(ActionEvent ev) {
        this.canceled.set(true);

        // let the cyclic Thread cancel
        if(this.measurementWindow.getMainController() != null && this.measurementWindow.getMainController().getMainWindow() != null
                && this.measurementWindow.getMainController().getMainWindow().getDeviceView() != null
                && this.measurementWindow.getMainController().getMainWindow().getDeviceView().getToggleButton() != null
                && this.measurementWindow.getMainController().getMainWindow().getDeviceView().getToggleButton().isSelected()
        ) {
            this.measurementWindow.getMainController().getMainWindow().getDeviceView().getToggleButton().setSelected(false);
        }

        // Marked idle before the timeline is stopped, so the next animateProgress call is accepted
        // again.
        this.progressIdle.set(true);
        if(this.progressTimeline != null)
            this.progressTimeline.stop();
        this.pbProgress.setProgress(0f);
        this.lPrecheckMeasurementStatus.setText("Measurement was canceled");
        // The cyclic loop still sleeps restartDelayMillis before it sees this flag and exits.
        this.stopCyclic.set2(true);
        measuring.set(false);

        // switch the power back on once the precheck is no longer running
        if(this.measurementWindow.getMainController().getConnection().getHandler().isPowerRequired() && this.measurementWindow.isPrecheckBusy() && !this.measurementWindow.getMainController().getConnection().getHandler().isPowerOn()) {
            // When the start button caused this stop, the configured measurement follows, so power
            // is not switched back on here.
            if(!this.startRequested.get()) {
                // A separate thread keeps the FX thread free while it polls every 10 ms.
                new Thread(() -> {
                    // While the main window reports the precheck as passed and power is off, it
                    // waits for the power to come on by itself.
                    while (this.measurementWindow.isPrecheckPassed() && !this.measurementWindow.getMainController().getConnection().getHandler().isPowerOn())
                        MathDspUtils.sleepMillis(10);
                    // The conditions are checked again after the wait, so the power command is
                    // sent only if power is still required, the precheck is busy and power is off.
                    if(this.measurementWindow.getMainController().getConnection().getHandler().isPowerRequired() && this.measurementWindow.isPrecheckBusy() && !this.measurementWindow.getMainController().getConnection().getHandler().isPowerOn())
                        this.measurementWindow.sendPowerCommand(true);
                }).start();
            }
        }
    }

    /**
     * Stops the precheck through the Done path, then waits off the FX thread for measuring to
     * clear before starting the configured measurement.
     */
    @FXML
    public void bStartMeasurementOnAction(ActionEvent ev) {
        MathDspUtils.printTimestamped("Precheck configured measurement should be started.");
        this.startRequested.set(true);

        // start measurement, retrieve result
        this.bDoneButtonOnAction(null);
        // bDone calls bStop -> cancel

        new Thread(() -> {
            // 6*60*100 = 36000 polls of 10 ms = 360000 ms, that is 6 minutes; on timeout only an
            // error is printed and the start still happens.
            int i = 6*60*100; // approx 6min timeout for precheck cancelation
            while(this.measuring.get() && i-- > 0)
                MathDspUtils.sleepMillis(10);
            // here we are after measurementProperty cleared
            if(i <= 0) System.err.println("Precheck bStartMeasurementOnAction - measuringProperty.get() is not false after wait for 6 minutes.");
            // The start click runs through Platform.runLater because it comes from this worker
            // thread.
            Platform.runLater(() -> this.measurementWindow.getMeasurementWindowController().bStartMeasurementClick(null));

        }).start();
    }

    /**
     * The loop body runs in this order: indeterminate progress, board cleared, measuring set,
     * calibration started, board-change listener and cleanup listener attached, polling, delay.
     */
    public final void startCyclicThread() {
        if(this.cyclicThread == null) {
            this.cyclicThread = new Thread("cyclic_start_precheck_measurementThread") {
                @Override
                public final void run() {
                    MathDspUtils.printTimestamped("Thread cyclic_start_precheck_measurementThread is started");
                    try {
                        while(!PrecheckScreen.this.stopCyclic.get2()) {

                            MathDspUtils.printTimestamped("start precheck measurement");
                            // A percent of -2 is <= -1, so the bar is switched to its
                            // indeterminate animation.
                            PrecheckScreen.this.animateProgress(-2, 0);
                            // Clearing the board and the status label touches UI nodes, so it is
                            // posted to the FX thread.
                            Platform.runLater(() -> {
                                PrecheckScreen.this.clearBoard();
                                PrecheckScreen.this.lPrecheckMeasurementStatus.setText("");
                            });
                            // Set before startCalibration so the polling loop below sees a running
                            // measurement.
                            PrecheckScreen.this.measuring.set(true);
                            PrecheckScreen.this.measurementWindow.startCalibration(); // starts precheck measurement

                            // Counts board type events: the first two events raise it from 0 to 1
                            // and from 1 to 2 and are ignored; the third and later ones may
                            // cancel.
                            Observable2<Integer> count = new Observable2<>(0);
                            Observable2<ChangeListener<Boolean>> measuringChange;

                            // Listener which cancel the current measurement, if the electroboard is changed while measuring
                            Observable2<Integer>.ObservableListener switchElectroboardWhileMeasuring
                                    = PrecheckScreen.this.boardType.new ObservableListener() {
                                @Override
                                public final void onChanged(Observable2<Integer> obs, Integer oldValue, Integer newValue) {
                                    // this listener will automatically also fire, when the listener is attached and
                                    // the first new value is fired into the observable. To prevent this behaviour, the
                                    // 'count' is used to ignore this first "change" event. Prevents the measurement from
                                    // immediately being canceled.
                                    if(count.get2() > 1) { // maximum value = 2
                                        // Only a real change of the type, or a change from null,
                                        // cancels; an event carrying the same value does nothing.
                                        if(oldValue == null || !oldValue.equals(newValue)) {
                                            // Clearing measuring on the FX thread triggers the
                                            // cleanup listener below and ends this cycle's wait.
                                            Platform.runLater(() -> {
                                                PrecheckScreen.this.clearMeasuring();
                                                PrecheckScreen.this.measurementWindow.showAlertWithoutButtons(
                                                        "Measurement was canceled because the electroboard was disconnected while measuring!",
                                                        "Measurement was canceled",
                                                        false );
                                            });
                                        }
                                    } else {
                                        count.set2(count.get2()+1);
                                    }
                                }
                            };

                            // holder for the ChangeListener, so that the listener can remove itself
                            measuringChange = new Observable2<>(null);
                            // Acts only when measuring turns false: it detaches the board
                            // listener, fires the board type observable, stops a main measurement
                            // whose toggle is still selected, and removes itself.
                            measuringChange.set2((obs, oldVal, newVal) -> {
                                if(!newVal) { // measurement canceled or done
                                    // remove the board change listener
                                    switchElectroboardWhileMeasuring.requestRemoval();
                                    // fire electroboard type observable again
                                    PrecheckScreen.this.boardType.fire();

                                    // uncheck the measurement toggle in the main window
                                    if (PrecheckScreen.this.measurementWindow.getMainController().getMainWindow().getDeviceView().getToggleButton().isSelected()) {
                                        PrecheckScreen.this.measurementWindow.stopMeasurement();
                                        PrecheckScreen.this.measurementWindow.getMainController().getMainWindow().getDeviceView().getToggleButton().setSelected(false);
                                    }

                                    // A lambda cannot refer to itself, so it reaches its own
                                    // reference through the measuringChange holder.
                                    PrecheckScreen.this.measuring.removeListener(measuringChange.get2());
                                }
                            });
                            PrecheckScreen.this.measuring.addListener(measuringChange.get2());

                            // Polls once per second; the cycle ends only when something clears
                            // measuring.
                            while (PrecheckScreen.this.measuring.get()) {
                                MathDspUtils.sleepMillis(1000);
                            }

                            // With the 5_000 ms default, the next precheck starts at least 5 s
                            // after the previous one ended.
                            MathDspUtils.sleepMillis(PrecheckScreen.restartDelayMillis);
                        }

                        MathDspUtils.printTimestamped("Thread cyclic_start_precheck_measurementThread canceled.");
                    } catch(Exception ex) {
                        // Any exception ends the loop and the thread after its stack trace is
                        // printed.
                        MathDspUtils.printTimestamped("Thread cyclic_start_precheck_measurementThread closed ... catched exception:");
                        ex.printStackTrace();
                    }
                }
            };

            this.cyclicThread.start();
        }
    }

    /**
     * Progress requests run first in, first out, and each waits for the previous one to finish.
     */
    private ArrayList<Runnable> progressQueue = new ArrayList<>();
    /**
     * Null while no thread is draining the queue; a request that finds it null starts one.
     */
    private Thread progressThread = null;

    /**
     * Animate progress bar within given time
     *
     * @param percent [0,100]; values <= -1 display an infinite waiting animation, values between -1 and 0 reset the progress to 0
     * @param seconds duration of the animation
     */
    public final void animateProgress(double percent, double seconds) {

        // While a timeline plays, the request is ignored entirely, not deferred.
        if(!progressIdle.get()) {
            return;
        }
        if(this.progressTimeline != null)
            this.progressTimeline.stop();
        // Completion flag for this request: false while its work is pending, true once it has
        // finished, and the draining thread waits on it.
        Observable2<Boolean> next = new Observable2<>(true);

        Runnable r = () -> {
            next.set2(false);
            // The condition amounts to percent < 0: for example -2 shows the indeterminate bar
            // (-1), and -0.5 resets the bar to 0.
            if(percent <= -1 || (percent > -1 && percent < 0) ) { // if -1 or smaller -> infinite animation; between -1 and 0 -> progress to 0
                if(percent <= -1)
                    Platform.runLater(() -> this.pbProgress.setProgress(-1));
                else
                    Platform.runLater(() -> this.pbProgress.setProgress(00000));
                next.set2(true);
                return;
            }
            // For example percent 50 and seconds 2 animate from the current progress to 0.5 over
            // two seconds; an indeterminate bar (-1) starts from 0 instead.
            Platform.runLater(() -> {
                double fraction = percent / 100;
                this.progressIdle.set(false);
                KeyValue kv = new KeyValue(this.pbProgress.progressProperty(),
                        this.pbProgress.getProgress() == -1 ? 0 : this.pbProgress.getProgress());
                KeyFrame start = new KeyFrame(Duration.ZERO, kv);
                kv = new KeyValue(this.pbProgress.progressProperty(), fraction);
                KeyFrame end = new KeyFrame(Duration.seconds(seconds), kv);
                this.progressTimeline = new Timeline(start, end);

                // Finishing the timeline marks this request done and the bar idle again.
                this.progressTimeline.setOnFinished((evt) -> {
                    next.set2(true);
                    this.progressIdle.set(true);
                });

                this.progressTimeline.play();
            });
        };

        this.progressQueue.add(r); // add the progress request to the queue

        if(this.progressThread == null) {
            // The drainer runs the queue head, waits in 5 ms steps for completion, removes the
            // head, and clears progressThread once the queue is empty.
            this.progressThread = new Thread(() -> {
                while(this.progressQueue.size() > 0) {
                    if(this.progressQueue.get(0) != null) {
                        this.progressQueue.get(0).run();
                        while(!next.get2()) // wait until current progress is done
                            MathDspUtils.sleepMillis(5);
                    }
                    // The head is removed even when it is null, so a null entry never stalls the
                    // queue.
                    this.progressQueue.remove(0);
                }
                this.progressThread = null; // once queue is empty, delete thread
            }, "Precheck SetProgress");
            this.progressThread.start();
        }
    }

    /**
     * Tell the status of a channel and select it on the channel selection panel
     *
     * @param channel   channel number, starting at 1
     * @param result    status of the channel, to be used for coloring
     */
    public final void setChannelResult(int channel, Boolean result) {
        // The result is recorded before colouring, so boards of other types still count it for
        // isPassed; a null result is stored but then throws when unboxed below.
        this.results.put(channel, result);
        String colorString;
        String style;

        // A false result selects the bad colour and style, and any true result the good ones.
        if(!result) {
            colorString = "#c2553c";
            style = "check-box-precheck-bad";
        } else {
            colorString = "#b6c220";
            style = "check-box-precheck-good";
        }
        // The 1704 and 6405 panels take a zero-based index, so channel 1 becomes index 0;
        // ChannelSelectionPanel receives the channel number unchanged.
        if(this.board instanceof OrganoPlate3LaneContactBoard1704SelectionPanelFx) {
            ((OrganoPlate3LaneContactBoard1704SelectionPanelFx)this.board)
                    .selectChannelWithColor(channel - 1, false, Color.web(colorString));
        } else if(this.board instanceof OrganoPlate3LaneContactBoard6405SelectionPanelFx) {
            ((OrganoPlate3LaneContactBoard6405SelectionPanelFx)this.board)
                    .selectChannelWithColor(channel - 1, false, Color.web(colorString));

        } else if(this.board instanceof ChannelSelectionPanel) {
            CheckBox cb;
            // The style class is added only when the panel returns a check box for this channel.
            if((cb = ((ChannelSelectionPanel)this.board)
                  .setChannelSelected(channel, result)) != null)
                cb.getStyleClass().add(style);
        }
    }

    /**
     * Clears the channel marks of the current electroboard
     */
    public final void clearBoard() {
        // Emptying the results makes isComplete and isPassed false until new results arrive.
        this.results.clear();
        if(this.board instanceof OrganoPlateSelectionPanelBase) {
            ((OrganoPlateSelectionPanelBase)this.board).clearSelection();
        } else if(this.board instanceof ChannelSelectionPanel) {
            ((ChannelSelectionPanel)this.board).selectNone();
        }
    }

    /**
     * Enable / disable the precheck feature
     *
     * @param enable new state of the precheck flag
     */
    public final void setPrecheckEnabled(boolean enable) { this.precheckEnabled.set2(enable); }

    public final boolean isPrecheckEnabled() { return this.precheckEnabled.get2(); }

    /** results of the last precheck by channel number */
    private final java.util.Map<Integer, Boolean> results = new java.util.HashMap<>();
    private boolean poweredOn = true;

    /** @return true when a precheck has results and every channel passed */
    public final boolean isPassed() {
        // Example: results {1: true, 2: false} after the run gives false; an empty map also gives
        // false because isComplete is false.
        return isComplete() && !this.results.containsValue(Boolean.FALSE);
    }

    /** @return true while a precheck measurement runs */
    public final boolean isBusy() { return this.measuring.get(); }

    /** @return true when the last precheck finished with results */
    public final boolean isComplete() { return !this.results.isEmpty() && !this.measuring.get(); }

    public final void setPoweredOn(boolean poweredOn) { this.poweredOn = poweredOn; }

    /** Ends the running precheck measurement: progress full, results kept. */
    public final void finishPrecheck() {
        // UI changes are posted to the FX thread; the status text is computed when the runnable
        // runs, after measuring has been cleared below, so isPassed sees the finished state.
        Platform.runLater(() -> {
            if(this.progressTimeline != null)
                this.progressTimeline.stop();
            this.pbProgress.setProgress(1.0);
            this.lPrecheckMeasurementStatus.setText(isPassed() ? "Precheck passed" : "Precheck failed");
        });
        // Idle again, so the next progress request is not dropped.
        this.progressIdle.set(true);
        // Clearing measuring keeps the results, fires the cleanup listener and lets the cyclic
        // loop leave its wait and begin the restart delay.
        measuring.set(false);
    }
}
