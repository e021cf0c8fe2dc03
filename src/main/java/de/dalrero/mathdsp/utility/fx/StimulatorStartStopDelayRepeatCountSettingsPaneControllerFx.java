package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.gui.fx.listener.IntRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.testerSW;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * View class for the different settings of the stimulator (Start delay, Stop delay, Repeat count)
 */
public class StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx extends GridPane implements Initializable {
    private StimulatorModulFx stimulator = null;

    @FXML
    private GridPane gpRoot;

    @FXML
    private Button bSetRepeatCount;

    @FXML
    private Button bSetStartDelay;

    @FXML
    private Button bSetStopDelay;

    @FXML
    private ColumnConstraints columnSetButtons;

    @FXML
    private TextField tfRepeatCount;

    @FXML
    private TextField tfStartDelay;

    @FXML
    private TextField tfStopDelay;

    /**
     * Default class constructor
     */
    public StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx() {
        // A null stimulator hides the set buttons, because their handlers would call methods on
        // it.
        this(null);
    }

    /**
     * Class constructor with reference to the stimulator GUI.
     * @param stimModulFx The reference to the stimulator GUI
     */
    public StimulatorStartStopDelayRepeatCountSettingsPaneControllerFx(StimulatorModulFx stimModulFx) {
        this.stimulator = stimModulFx;
        try {
            final FXMLLoader fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/StimulatorStartStopDelay_RepeatCountSettingsPane.fxml"));
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the view.
     * @param url The URL
     * @param resourceBundle The resource bundle to use
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The buttons are hidden but keep their place in the grid, unlike the table pane, which
        // removes its set button.
        if (this.stimulator == null) {
            this.bSetRepeatCount.setVisible(false);
            this.bSetStartDelay.setVisible(false);
            this.bSetStopDelay.setVisible(false);
        }

        if (this.stimulator != null) {
            this.bSetRepeatCount.getStyleClass().add("button_with_border");
            this.bSetStartDelay.getStyleClass().add("button_with_border");
            this.bSetStopDelay.getStyleClass().add("button_with_border");
        }

        /* Repeat count */
        this.tfRepeatCount.textProperty().addListener(new IntRangeFilter(this.tfRepeatCount, 0, Integer.MAX_VALUE));
        this.tfRepeatCount.focusedProperty().addListener(new NumberFieldFormatter(this.tfRepeatCount, 1, 0, Integer.MAX_VALUE));

        /* Start delay */
        this.tfStartDelay.textProperty().addListener(new IntRangeFilter(this.tfStartDelay, 0, 65535));
        this.tfStartDelay.focusedProperty().addListener(new NumberFieldFormatter(this.tfStartDelay, 0, 0, 65535));

        /* Stop delay */
        this.tfStopDelay.textProperty().addListener(new IntRangeFilter(this.tfStopDelay, 0, 65535));
        this.tfStopDelay.focusedProperty().addListener(new NumberFieldFormatter(this.tfStopDelay, 0, 0, 65535));

        // Arguments are start delay, stop delay, repeat count, so the defaults are no delays and
        // one repeat.
        setValues(0, 0, 1);
    }

    /**
     * Sets the new values of the text fields.
     * @param startDelay The new start delay
     * @param stopDelay The new stop delay
     * @param repeatCount The new repeat count
     */
    public final void setValues(int startDelay, int stopDelay, int repeatCount) {
        this.tfRepeatCount.setText(Integer.toString(repeatCount));
        this.tfStartDelay.setText(Integer.toString(startDelay));
        this.tfStopDelay.setText(Integer.toString(stopDelay));
    }

    /**
     * Sets the repeat count.
     * @param mouseEvent The mouse event to handle
     */
    @FXML
    void bSetRepeatCountOnMouseClicked(MouseEvent mouseEvent) {
        // parseInt throws on empty or non-numeric text, so this relies on the filters keeping the
        // field numeric.
        this.stimulator.setRepeatCount(Integer.parseInt(this.tfRepeatCount.getText()));
    }

    /**
     * Sets the start delay.
     * @param mouseEvent The mouse event to handle
     */
    @FXML
    void bSetStartDelayOnMouseClicked(MouseEvent mouseEvent) {
        this.stimulator.setStartDelay(Integer.parseInt(this.tfStartDelay.getText()));
    }

    /**
     * Sets the stop delay.
     * @param mouseEvent The mouse event to handle
     */
    @FXML
    void bSetStopDelayOnMouseClicked(MouseEvent mouseEvent) {
        this.stimulator.setStopDelay(Integer.parseInt(this.tfStopDelay.getText()));
    }

    /**
     * Getter method to get the start delay.
     * @return The start delay
     */
    public final int getStartDelay() {
        // Reads the field text on each call, so it throws if the field is empty.
        return Integer.parseInt(this.tfStartDelay.getText());
    }

    /**
     * Getter method to get the stop delay.
     * @return The stop delay
     */
    public final int getStopDelay() {
        return Integer.parseInt(this.tfStopDelay.getText());
    }

    /**
     * Getter method to get the repeat count.
     * @return The repeat count.
     */
    public final int getRepeatCount() {
        return Integer.parseInt(this.tfRepeatCount.getText());
    }
}
