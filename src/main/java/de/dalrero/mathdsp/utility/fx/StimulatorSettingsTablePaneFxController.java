package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.SignalSettingsSetStimulatorModul;
import de.dalrero.mathdsp.testerSW;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * View class for a table to enter the signal settings of the stimulator.
 */
public class StimulatorSettingsTablePaneFxController extends VBox implements Initializable {
    private StimulatorModulFx stimulator = null;

    @FXML
    private Button bAddLineSignalSettings;

    @FXML
    private Button bRemoveLineSignalSettings;

    @FXML
    private Button bSetSignalSettings;

    @FXML
    private HBox hbButtons;

    @FXML
    private AnchorPane apSetButton;

    @FXML
    private TableView<SignalSettingsSetStimulatorModul> tvSignalSettings;

    @FXML
    private TableColumn<SignalSettingsSetStimulatorModul, Double> tcStartValue;

    @FXML
    private TableColumn<SignalSettingsSetStimulatorModul, Double> tcTargetValue;

    @FXML
    private TableColumn<SignalSettingsSetStimulatorModul, Integer> tcDuration;

    @FXML
    private TableColumn<SignalSettingsSetStimulatorModul, Boolean> tcSyncPoint;

    /**
     * Default class constructor
     */
    public StimulatorSettingsTablePaneFxController() {
        // A null stimulator gives a pane for entering settings only; initialize then removes the
        // set button.
        this(null);
    }

    /**
     * Constructor with reference to the stimulator GUI.
     * @param stimModulFx The reference to the stimulator GUI.
     */
    public StimulatorSettingsTablePaneFxController(StimulatorModulFx stimModulFx) {
        this.stimulator = stimModulFx;
        try {
            final FXMLLoader fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/StimulatorSettingsTable.fxml"));
            // The pane is both FXML root and controller, so initialize runs inside load before the
            // constructor returns.
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the default stimulator settings and the table view.
     * @param url The URL
     * @param resourceBundle The resource bundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.bAddLineSignalSettings.getStyleClass().add("button_with_border");
        this.bRemoveLineSignalSettings.getStyleClass().add("button_with_border");
        this.bSetSignalSettings.getStyleClass().add("button_with_border");

        // Without a stimulator the set button handler would fail on null, so its container is
        // taken out of the layout.
        if (this.stimulator == null) {
            this.hbButtons.getChildren().remove(this.apSetButton);
        }

        /* Configures the table view and its cell factories */
        this.tvSignalSettings.getStyleClass().add("table-view-BlackText");
        this.tvSignalSettings.setEditable(true);
        // Each cell takes part in editing, so the factories build a new cell per call rather than
        // sharing one.
        Callback<TableColumn<SignalSettingsSetStimulatorModul, Double>, TableCell<SignalSettingsSetStimulatorModul, Double>> doubleCellFactory = p -> new DoubleEditCell(1.0D, -Double.MAX_VALUE, Double.MAX_VALUE);
        // Durations are limited to 0 through Integer.MAX_VALUE, in steps of 1.
        Callback<TableColumn<SignalSettingsSetStimulatorModul, Integer>, TableCell<SignalSettingsSetStimulatorModul, Integer>> intCellFactory = p -> new IntegerEditCell(1, 0, Integer.MAX_VALUE);

        /* Configures the duration column */
        this.tcDuration.setCellValueFactory(new PropertyValueFactory<>("duration"));
        this.tcDuration.setCellFactory(intCellFactory);
        this.tcDuration.setOnEditCommit(event -> {
            (event)
                .getTableView()
                .getItems()
                .get(event.getTablePosition().getRow())
                .setDuration(event.getNewValue().intValue());
        });

        /* Configures the start value column */
        this.tcStartValue.setCellValueFactory(new PropertyValueFactory<>("startValue"));
        this.tcStartValue.setCellFactory(doubleCellFactory);
        this.tcStartValue.setOnEditCommit(
            event -> {
                (event)
                .getTableView()
                .getItems()
                .get(event.getTablePosition().getRow())
                .setStartValue(event.getNewValue().doubleValue());
            });

        /* Configures the sync point column */
        this.tcSyncPoint.setCellValueFactory(p -> {
            // The property is new for each call, and its listener writes user ticks straight into
            // the row object, as there is no bound property to use.
            SignalSettingsSetStimulatorModul settings = p.getValue();
            SimpleBooleanProperty booleanProperty;
            booleanProperty = new SimpleBooleanProperty(settings.getSyncPoint());
            booleanProperty.addListener((ChangeListener<Boolean>) (o, oldVal, newVal) -> {
                settings.setSyncPoint(newVal);
            });
            return booleanProperty;
        });
        this.tcSyncPoint.setCellFactory(p -> {
            CheckBoxTableCell<SignalSettingsSetStimulatorModul, Boolean> cb = new CheckBoxTableCell<>();
            cb.setAlignment(Pos.CENTER);
            return cb;
        });

        /* Configures the target value column */
        this.tcTargetValue.setCellValueFactory(new PropertyValueFactory<>("targetValue"));
        this.tcTargetValue.setCellFactory(doubleCellFactory);
        this.tcTargetValue.setOnEditCommit(
            event -> {
                (event)
                .getTableView()
                .getItems()
                .get(event.getTablePosition().getRow())
                .setTargetValue(event.getNewValue().doubleValue());
        });

        /* Adds the default rows to the tableview */
        addRow(new double[]{0.0D, 0.1D, 0.0D, 10000, 0.0D});
        addRow(new double[]{0.0D, -0.2D, 0.0D, 10000, 0.0D});
        addRow(new double[]{0.0D, 0.1D, 0.0D, 10000, 0.0D});
    }

    /**
     * Adds a new row to the table.
     * @param mouseEvent The mouse event to handle
     */
    @FXML
    void bAddLineSignalSettingsOnMouseClicked(MouseEvent mouseEvent) {
        // Index 4 is 0, so the new row has no sync point; start 1.0, target 1.0, duration 1.
        addRow(new double[]{0.0D, 1.0D, 1.0D, 1.0D, 0});
    }

    /**
     * Removes a row from the table.
     * @param mouseEvent The mouse event to handle
     */
    @FXML
    void bRemoveLineSignalSettingsOnMouseClicked(MouseEvent mouseEvent) {
        // With no row selected this is null, and removing null leaves the list unchanged.
        SignalSettingsSetStimulatorModul selectedForDeletion = this.tvSignalSettings.getSelectionModel().getSelectedItem();
        this.tvSignalSettings.getItems().remove(selectedForDeletion);
    }

    /**
     * Writes all signal settings of the table to the stimulator.
     * @param mouseEvent The mouse event to handle
     */
    @FXML
    void bSetSignalSettingsOnMouseClicked(MouseEvent mouseEvent) {
        // The live item list is passed, so rows are sent in the order shown in the table.
        this.stimulator.applySignalSettings(this.tvSignalSettings.getItems());
    }

    /**
     * Private helper method to add a row to the table.
     * @param data The new data to set.
     */
    private void addRow(double[] data) {
        // The duration is cut to int, and the sync point is true only when data[4] is exactly 1.0.
        this.tvSignalSettings.getItems().add(new SignalSettingsSetStimulatorModul(data[1], data[2], (int)data[3], data[4] == 1.0D));
    }

    /**
     * Clears all data from the table view.
     */
    public final void clearSignalSettings() {
        this.tvSignalSettings.getItems().clear();
    }

    /**
     * Getter method for the table data.
     * @return All data rows from the table view
     */
    public final ObservableList<SignalSettingsSetStimulatorModul> getSignalSettings() {
        // This is the table's own list, so changes by the caller show up in the view.
        return this.tvSignalSettings.getItems();
    }

    /**
     * Adds a new settings row to the table view.
     * @param settings The signal settings to add
     */
    public final void addSignalSettings(SignalSettingsSetStimulatorModul settings) {
        this.tvSignalSettings.getItems().add(settings);
    }
}
