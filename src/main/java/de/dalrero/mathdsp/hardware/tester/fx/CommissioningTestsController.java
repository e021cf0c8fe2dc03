/*
 * Controller for the commissioning tests window. The first instance constructed is kept in a
 * static field. addProcess builds progress components that a background CommissioningProcessWaiter
 * attaches once vbProcesses is injected.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.ProgressComponentController;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class CommissioningTestsController {
    private static CommissioningTestsController instance;
    @FXML
    private BorderPane bpResultDisplay;
    @FXML
    private MenuButton btnCopyErrors;
    @FXML
    private MenuButton btnRunAgain;
    @FXML
    private Button btnSaveErrors;
    @FXML
    private TreeView<?> treeTasks;
    @FXML
    VBox vbProcesses;

    protected final ProgressComponentController addProcess(final String name) {
        final ProgressComponentController comp = new ProgressComponentController(name);
        // Returns before the component is on screen, so callers can start animations on it right
        // away.
        Thread t = new Thread(new CommissioningProcessWaiter(this, comp));
        t.start();
        return comp;
    }

    public CommissioningTestsController() {
        if (instance == null)
            instance = this;
    }
}
