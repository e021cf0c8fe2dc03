/*
 * Builds a JavaFX form that reads and writes the PWM settings of one bank on a Com1806Device: low
 * power mode, output type, frequency scale and per-pin duty cycle start and stop values. Each set
 * method sends a setPwmConfig frame with a code from 0 to 3, built from the current controls. Each
 * get method clears a flag on the device, sends getPwmConfig with the same code plus 0x80, then
 * polls the flag and copies the answer into the controls. buildPanel creates the controls and runs
 * every getter once, so the form opens showing the device's current values.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Com1806Device;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public final class PwmTestPanel implements FrameSender {

    /**
     * Bank index passed to every config command and shown through getBankName.
     */
    private int bank;
    private Connection connection;

    private Device device;
    private ComboBox<String> pinCombo;
    private ComboBox<String> dutyStartCombo;
    private ComboBox<String> dutyStopCombo;
    /**
     * Index 0 is OFF and index 1 is ON. The index is sent as the mode value, and a reply from the
     * device is used as an index back into this array.
     */
    private RadioButton[] lowPowerRadios;
    /**
     * Index 0 is open drain and index 1 is push-pull, mapped to and from the device value the same
     * way.
     */
    private RadioButton[] outputTypeRadios;
    private ComboBox<String> frequencyCombo;

    public PwmTestPanel(int cmdTag, int bank, Device device) {
        this.bank = bank;
        this.device = device;
    }

    @Override
    public final void show(Connection trans) {
        // Only Com1806Device is supported; for any other device nothing is shown.
        if (device instanceof Com1806Device == false) {
            System.err.println("GUI not implemented for other devices as CoM1806");
            return;
        }

        String title = "test PWM - Bank " + Com1806Device.getBankName(bank);
        // The panel is built before the dialog opens, and building it already queries the device.
        FxUtils.showDialogWithButtons(null, title, buildPanel(trans), null, testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
    }

    /**
     * Public, so it can be called without show; it therefore repeats the device check and returns
     * an empty box for other devices. Each getter it calls at the end blocks the calling thread
     * for up to about half a second while waiting for its reply.
     */
    public final VBox buildPanel(Connection trans) {
        this.connection = trans;
        VBox box = new VBox();

        if (this.device instanceof Com1806Device == false) {
            System.err.println("GUI not implemented for other devices as CoM1806");
            return box;
        }

        Label[] valueLabel = new Label[2];
        Label bankLabel = new Label("Bank " + Com1806Device.getBankName(this.bank) + ":");
        Label lowPowerModeLabel = new Label("low power mode");
        Label outputTypeLabel = new Label("output type");
        Label frequencyLabel = new Label("frequency");
        Label dutyCycleLabel = new Label("duty cycle");
        Label outputPinLabel = new Label("output pin: ");
        valueLabel[0] = new Label("start time: ");
        valueLabel[1] = new Label("stop time: ");

        lowPowerRadios = new RadioButton[2];
        ToggleGroup lowPowerModeDecision = new ToggleGroup();
        for (int option = 0; option < 2; ++option) {
            if (option == 0) {
                lowPowerRadios[0] = new RadioButton("OFF");
            } else {
                lowPowerRadios[1] = new RadioButton("ON");
            }

            lowPowerRadios[option].setToggleGroup(lowPowerModeDecision);
        }

        // These preselections hold only until getLowPowerMode and getOutputType overwrite them
        // with the device's values.
        lowPowerRadios[1].setSelected(true);

        outputTypeRadios = new RadioButton[2];
        ToggleGroup outputTypeDecision = new ToggleGroup();
        for (int option = 0; option < 2; ++option) {
            if (option == 0) {
                outputTypeRadios[0] = new RadioButton("open drain");
            } else {
                this.outputTypeRadios[1] = new RadioButton("push-pull");
            }

            outputTypeRadios[option].setToggleGroup(outputTypeDecision);
        }

        outputTypeRadios[1].setSelected(true);

        ObservableList frequencyModelForPWMOptions = FXCollections.observableArrayList();
        // Frequency scale choices from 3 to 254, listed as "3" to "fe".
        for (int i = 3; i < 255; ++i) {
            frequencyModelForPWMOptions.add(Integer.toHexString(i));
        }
        this.frequencyCombo = new ComboBox(frequencyModelForPWMOptions);
        this.frequencyCombo.getSelectionModel().selectFirst();

        ObservableList dutyCycleModelForPWMOptions = FXCollections.observableArrayList();
        // Duty cycle values from 0 to 4094 ("0" to "ffe"). Both start and stop combos share this
        // list.
        for (int i = 0; i < 4095; ++i) {
            dutyCycleModelForPWMOptions.add(Integer.toHexString(i));
        }
        this.dutyStartCombo = new ComboBox(dutyCycleModelForPWMOptions);
        this.dutyStartCombo.getSelectionModel().selectFirst();

        this.dutyStopCombo = new ComboBox(dutyCycleModelForPWMOptions);
        this.dutyStopCombo.getSelectionModel().selectFirst();

        ObservableList outputPinModelForPWMOptions = FXCollections.observableArrayList();
        // Pins 1 to 15, listed as "1" to "f".
        for (int i = 1; i < 16; ++i) {
            outputPinModelForPWMOptions.add(Integer.toHexString(i));
        }
        this.pinCombo = new ComboBox(outputPinModelForPWMOptions);
        // The listener is added before selectFirst, so selecting the first pin already fetches its
        // duty cycle. Every later pin change fetches that pin's start and stop values.
        pinCombo.valueProperty().addListener(new ChangeListener() {
            @Override
            public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                refreshDutyCycle();
            }
        });

        this.pinCombo.getSelectionModel().selectFirst();

        Button setLowPowerModeForPwmButton = new Button("set");
        setLowPowerModeForPwmButton.getStyleClass().add("button_with_border");
        setLowPowerModeForPwmButton.setOnAction(new EventHandler() {
            @Override
            public final void handle(Event event) {
                PwmTestPanel.this.setLowPowerMode();
            }
        });

        Button getLowPowerModeForPwmButton = new Button("get");
        getLowPowerModeForPwmButton.getStyleClass().add("button_with_border");
        getLowPowerModeForPwmButton.setOnAction(new EventHandler() {
            @Override
            public final void handle(Event event) {
                PwmTestPanel.this.getLowPowerMode();
            }
        });

        Button setOutputTypeForPwmButton = new Button("set");
        setOutputTypeForPwmButton.getStyleClass().add("button_with_border");
        setOutputTypeForPwmButton.setOnAction(new EventHandler() {
            @Override
            public final void handle(Event event) {
                PwmTestPanel.this.setOutputType();
            }
        });

        Button getOutputTypeForPwmButton = new Button("get");
        getOutputTypeForPwmButton.getStyleClass().add("button_with_border");
        getOutputTypeForPwmButton.setOnAction(new EventHandler() {
            @Override
            public final void handle(Event event) {
                PwmTestPanel.this.getOutputType();
            }
        });

        Button setFrequencyForPwmButton = new Button("set");
        setFrequencyForPwmButton.getStyleClass().add("button_with_border");
        setFrequencyForPwmButton.setOnAction(new EventHandler() {
            @Override
            public final void handle(Event event) {
                PwmTestPanel.this.setFrequency();
            }
        });

        Button getFrequencyForPwmButton = new Button("get");
        getFrequencyForPwmButton.getStyleClass().add("button_with_border");
        getFrequencyForPwmButton.setOnAction(new EventHandler() {
            @Override
            public final void handle(Event event) {
                PwmTestPanel.this.getFrequency();
            }
        });

        Button setDutyCycleForPwmButton = new Button("set");
        setDutyCycleForPwmButton.getStyleClass().add("button_with_border");
        setDutyCycleForPwmButton.setOnAction(new EventHandler() {
            @Override
            public final void handle(Event event) {
                PwmTestPanel.this.setDutyCycle();
            }
        });

        this.addToColumn(box, bankLabel);
        this.addToColumn(box, lowPowerModeLabel);
        HBox OnOffBox = new HBox();

        for (int j = 0; j < this.lowPowerRadios.length; ++j) {
            this.addToRow(OnOffBox, this.lowPowerRadios[j]);
        }

        this.addToColumn(box, OnOffBox);
        HBox setGetBox = new HBox();

        this.addToRow(setGetBox, setLowPowerModeForPwmButton);
        this.addToRow(setGetBox, getLowPowerModeForPwmButton);
        this.addToColumn(box, setGetBox);
        this.addToColumn(box, outputTypeLabel);
        HBox openBox = new HBox();

        for (int j = 0; j < this.outputTypeRadios.length; ++j) {
            this.addToRow(openBox, this.outputTypeRadios[j]);
        }

        this.addToColumn(box, openBox);
        HBox setGet2Box = new HBox();

        this.addToRow(setGet2Box, setOutputTypeForPwmButton);
        this.addToRow(setGet2Box, getOutputTypeForPwmButton);
        this.addToColumn(box, setGet2Box);
        this.addToColumn(box, frequencyLabel);
        this.addToColumn(box, this.frequencyCombo);
        HBox setGet3Box = new HBox();

        this.addToRow(setGet3Box, setFrequencyForPwmButton);
        this.addToRow(setGet3Box, getFrequencyForPwmButton);
        this.addToColumn(box, setGet3Box);
        VBox dutyCycleBox = new VBox();
        this.addToColumn(dutyCycleBox, dutyCycleLabel);
        GridPane grid = new GridPane();

        grid.add(outputPinLabel, 0, 0);
        grid.add(pinCombo, 1, 0);
        grid.add(valueLabel[0], 0, 1);
        grid.add(dutyStartCombo, 1, 1);
        grid.add(valueLabel[1], 0, 2);
        grid.add(dutyStopCombo, 1, 2);

        this.addToColumn(dutyCycleBox, grid);
        this.addToColumn(dutyCycleBox, setDutyCycleForPwmButton);
        this.addToColumn(box, dutyCycleBox);

        // Fill the controls from the device. refreshDutyCycle repeats the read for the pin
        // selected above.
        getLowPowerMode();
        getOutputType();
        getFrequency();
        refreshDutyCycle();

        return box;
    }

    /**
     * Sends code 1 with the index of the ticked output type radio. If no radio is ticked, 0 is
     * sent.
     */
    private void setOutputType() {
        Com1806Device com1806 = (Com1806Device) device;
        int[] type = new int[1];

        for (int option = 0; option < 2; ++option) {
            if (this.outputTypeRadios[option].isSelected()) {
                type[0] = option;
                break;
            }
        }

        // Code 1 writes the output type for the whole bank.
        FrameSender.send(com1806.setPwmConfig(1, bank, type), device, this.connection, 1000);
    }

    private void getOutputType() {
        Com1806Device com1806;
        (com1806 = (Com1806Device) this.device).resetPwmFlagsB(bank);
        FrameSender.send(com1806.getPwmConfig(0x81, bank, 0), device, this.connection, 1000);
        // Allows up to 50 polls of 10 ms, about 500 ms, before giving up.
        int timeout = 50;

        while (!com1806.isPwmFlagsBSet(bank) && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }

        if (timeout <= 0) {
            System.err.println("Timeout in PWM configuration -> get output type");
        } else {
            // The stored flag is used as a radio index, so the device must answer 0 or 1.
            this.outputTypeRadios[com1806.getPwmFlagsB(bank)].setSelected(true);
        }
    }

    private void refreshDutyCycle() {
        Com1806Device com1806;
        // combo entries are hexadecimal
        int pin = Integer.parseInt(this.pinCombo.getValue(), 16);
        (com1806 = (Com1806Device) this.device).resetPwmLimits(bank, pin);
        // Code 0x83 passes the pin as its argument, unlike the other reads, which pass 0, because
        // the limits are kept per pin.
        FrameSender.send(com1806.getPwmConfig(0x83, bank, pin), device, this.connection, 1000);
        int timeout = 50;

        while (!com1806.isPwmLimitSet(bank, pin) && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }

        if (timeout <= 0) {
            System.err.println("Timeout in PWM configuration -> get duty cycle");
        } else {
            // dc[0] is the start value and dc[1] the stop value, both shown as hex like the list
            // entries.
            int[] dc = com1806.getPwmLimits(bank, pin);
            this.dutyStartCombo.setValue(Integer.toHexString(dc[0]));
            this.dutyStopCombo.setValue(Integer.toHexString(dc[1]));
        }
    }

    private void getFrequency() {
        Com1806Device com1806;
        (com1806 = (Com1806Device) this.device).resetPwmScale(bank);
        // Code 0x82 asks for the bank's frequency scale; isPwmScaleSet below detects when the
        // answer has arrived.
        FrameSender.send(com1806.getPwmConfig(0x82, bank, 0), device, this.connection, 1000);
        int timeout = 50;

        while (!com1806.isPwmScaleSet(bank) && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }

        if (timeout <= 0) {
            System.err.println("Timeout in PWM configuration -> get frequency");
        } else {
            // The scale is shown as hex so it matches an entry in the frequency list; for example,
            // 16 becomes "10".
            this.frequencyCombo.setValue(Integer.toHexString(com1806.getPwmScale(bank)));
        }
    }

    /**
     * Sent as pin, start, stop, all parsed from the hex combo text; start and stop take two bytes
     * each, high byte first, as the device answers them.
     */
    private void setDutyCycle() {
        Com1806Device com1806 = (Com1806Device) this.device;
        int start = Integer.parseInt(this.dutyStartCombo.getValue(), 16);
        int stop = Integer.parseInt(this.dutyStopCombo.getValue(), 16);
        // For start 0x1a4 and stop 0xffe on pin 3, this gives {3, 1, 164, 15, 254}.
        int[] data = {Integer.parseInt(this.pinCombo.getValue(), 16), start >> 8, start & 0xff, stop >> 8, stop & 0xff};

        // Code 3 writes the per-pin start and stop limits.
        FrameSender.send(com1806.setPwmConfig(3, bank, data), device, this.connection, 1000);
    }

    private void getLowPowerMode() {
        Com1806Device com1806;
        (com1806 = (Com1806Device) this.device).resetPwmFlagsA(bank);
        FrameSender.send(com1806.getPwmConfig(0x80, bank, 0), device, this.connection, 1000);
        int timeout = 50;

        while (!com1806.isPwmFlagsASet(bank) && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }

        if (timeout <= 0) {
            System.err.println("Timeout in PWM configuration -> get low power mode");
        } else {
            // The same index rule applies here: the device's low power flag must be 0 or 1.
            this.lowPowerRadios[com1806.getPwmFlagsA(bank)].setSelected(true);
        }
    }

    private void setFrequency() {
        Com1806Device com1806 = (Com1806Device) this.device;
        int[] frequency = new int[1];
        // The selected hex entry is parsed back to a number; for example, "fe" gives 254.
        frequency[0] = Integer.parseInt(this.frequencyCombo.getValue(), 16);

        FrameSender.send(com1806.setPwmConfig(2, bank, frequency), device, this.connection, 1000);
    }

    /**
     * Sends code 0 with the index of the ticked radio: 0 for OFF, 1 for ON.
     */
    private void setLowPowerMode() {
        int[] mode = new int[1];
        for (int option = 0; option < 2; ++option) {
            if (this.lowPowerRadios[option].isSelected()) {
                mode[0] = option;
                break;
            }
        }

        Com1806Device com1806;
        FrameSender.send((com1806 = (Com1806Device) this.device).setPwmConfig(0, bank, mode), device, this.connection, 1000);
    }

    /**
     * Each node is followed by a 3 px spacer; addToRow does the same horizontally.
     */
    private void addToColumn(VBox box, Node node) {
        box.getChildren().add(node);
        box.getChildren().add(createSpacer(true));
    }

    private void addToRow(HBox box, Node node) {
        box.getChildren().add(node);
        box.getChildren().add(createSpacer(false));
    }

    /**
     * Setting min and max to Double.NEGATIVE_INFINITY, which is JavaFX's USE_PREF_SIZE, pins the
     * spacer at its 3 px preferred size along the chosen axis. Passing true makes a vertical gap
     * and false a horizontal one.
     */
    private static Pane createSpacer(boolean height) {
        Pane emptyPane = new Pane();
        if (height) {
            emptyPane.setMinHeight(Double.NEGATIVE_INFINITY);
            emptyPane.setPrefHeight(3.0D);
            emptyPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        } else {
            emptyPane.setMinWidth(Double.NEGATIVE_INFINITY);
            emptyPane.setPrefWidth(3.0D);
            emptyPane.setMaxWidth(Double.NEGATIVE_INFINITY);
        }

        return emptyPane;
    }
}
