/*
 * Builds the test panel for a PcM1909Device and turns the user's dialog input into command arrays
 * that are sent through the shared DeviceTesterFx. After FXML injection, initialize builds the
 * output panel and the power driver combo used by the regulation and power driver dialogs, and
 * showTester then sets the tester that every send uses. Each button handler builds a modeless
 * dialog in code and stores its controls in fields. sendFunctionValue and sendPeripheralSettings
 * read those fields to fill data for buildCommand182 and buildCommand179. NTC reads and writes go
 * to per-operation handler classes and PcM1909NtcSettingsThread, and sensor plots run as Tasks on
 * new threads.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.PcM1909Device;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.plotter.fx.ZoomableLineChart;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DataOutputPanel;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class PcM1909TesterFx extends Pane implements Initializable {
  /**
   * Resolved relative to the testerSW class when the instance is built; Class.getResource returns
   * null for a missing resource, so construction then fails with a NullPointerException.
   */
  String cssUrl = testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm();

  /**
   * Set by showTester; every command send and device lookup below goes through it, so showTester
   * must run before any dialog button sends.
   */
  DeviceTesterFx tester;

  private DataOutputPanel selectionPanel;

  /**
   * Rebuilt each time the peripherals dialog opens; sendPeripheralSettings reads the fan number
   * from whichever combo was created last.
   */
  private ComboBox<Integer> fanCombo;
  /**
   * Created once in initialize and reused by both the regulation and power driver dialogs; a
   * JavaFX node has one parent, so opening one dialog moves the combo out of the other.
   */
  ComboBox<Integer> powerDriverCombo;
  /**
   * Replaced on each opening of the regulation dialog; its selected index, plus one, is the
   * function code in sendFunctionValue.
   */
  ComboBox<String> functionCombo;
  TextField powerField;

  /**
   * Reassigned every time the peripherals dialog opens, so the send handlers always read the
   * controls of the most recently opened dialog.
   */
  private RadioButton lowSideEnable, lowSideDisable, pumpEnable, pumpDisable, fanEnable, fanDisable, pump1Radio;
  RadioButton directionAB;
  /**
   * Position j in this list is bit j of the led mask built in sendPeripheralSettings.
   */
  private ArrayList<CheckBox> ledCheckBoxes;
  /**
   * Position n holds the check box for NTC sensor n + 1, matching the 1-based combo values in
   * selectNtcTempSensor.
   */
  ArrayList<CheckBox> ntcTempCheckBoxes;

  private ObservableList<Integer> powerDriverOptions;

  /**
   * Holds one series per NTC sensor, named temp_sensor followed by the sensor number, in the order
   * of the sensor options.
   */
  ZoomableLineChart tempPlot;
  long lastTempTime;

  /**
   * Each get opcode is its set opcode with bit 0x80 added, for example 0x81 for the NTC beta.
   */
  static int ntcBetaSetOp = 1, ntcBetaGetOp = 0x81, ntcRefSetOp = 2, ntcRefGetOp = 0x82, ntcTnSetOp = 3, ntcTnGetOp = 0x83,
      ntcTempSetOp = 4, ntcTempGetOp = 0x84;

  /**
   * Peripheral opcodes placed in data[0] of a command 179 payload; sendPeripheralSettings picks
   * the payload layout from these values.
   */
  private static int lowSideOp = 1, ledsOp = 2, pumpOp = 3, fanOp = 4;

  static int powerDriverOp = 1;

  @FXML
  private AnchorPane apBackground;
  @FXML
  private Label lDeviceID;
  @FXML
  private Button bNTC;
  @FXML
  private Button bHumidity;
  @FXML
  private Button bAddPeripherals;
  @FXML
  private Button bI2C;
  @FXML
  private Button bLogLut;
  @FXML
  private Button bPowerDriver;
  @FXML
  private Button bRegulation;
  @FXML
  ToggleButton tbSHT21;
  @FXML
  ToggleButton tbHX711;
  @FXML
  private AnchorPane apOutput;

  @FXML
  void bRegulationOnMouseClicked(MouseEvent event) {
    final String title = "Regulation";

    VBox box = new VBox();
    box.setSpacing(3);
    // The list order defines the function codes: sendFunctionValue sends index + 1, so P-Parameter
    // is 1 and Stream regulation values is 10. Codes 1 to 4, 8 and 9 are sent as four float bytes.
    final ObservableList<String> regOptions = FXCollections.observableArrayList();
    regOptions.add("P-Parameter");
    regOptions.add("I-Parameter");
    regOptions.add("D-Parameter");
    regOptions.add("Set-Point");
    regOptions.add("Source");
    regOptions.add("Enable");
    regOptions.add("Critical Value Watcher Enable");
    regOptions.add("Critical Value Watcher Min");
    regOptions.add("Critical Value Watcher Max");
    regOptions.add("Stream regulation values");
    functionCombo = new ComboBox<String>(regOptions);
    functionCombo.getSelectionModel().selectFirst();

    box.getChildren().add(new Label("function: "));
    box.getChildren().add(functionCombo);
    box.getChildren().add(new Label("power driver: "));
    // Resets the shared combo to driver 1 on each opening, whatever was chosen in an earlier
    // dialog.
    powerDriverCombo.getSelectionModel().selectFirst();
    box.getChildren().add(powerDriverCombo);
    box.getChildren().add(new Label("value: "));
    TextField tfValue = new TextField();
    tfValue.focusedProperty()
        .addListener(new NumberFieldFormatter(tfValue, 0.0, -Float.MIN_VALUE, Float.MAX_VALUE, 1));
    tfValue.setText(Float.toString(0.0F));
    box.getChildren().add(tfValue);
    final Button bSet = new Button("set");
    bSet.getStyleClass().add("button_with_border");
    // The handler gets the value field directly because this field is local and not kept on the
    // instance.
    bSet.setOnAction(new RegulationValueSetHandler(this, tfValue));
    box.getChildren().add(bSet);

    FxUtils.showModelessDialog(null, title, box, null, cssUrl, true);
  }

  @FXML
  void tbSHT21OnMouseClicked(MouseEvent event) {
    // Runs on its own thread so the JavaFX application thread stays free; every click starts
    // another task.
    Task task = new Sht21PlotTask(this);
    new Thread(task).start();
  }

  @FXML
  void tbHX711OnMouseClicked(MouseEvent event) {
    Task task = new Hx711PlotTask(this);
    new Thread(task).start();
  }

  @FXML
  void bAddPeripheralsOnMouseClicked(MouseEvent event) {
    final String title = "Additional peripherals";

    VBox box = new VBox();
    box.setSpacing(3);
    // init customized reg settings
    GridPane gpReg = new GridPane();
    gpReg.setHgap(3);
    gpReg.setVgap(3);
    gpReg.setPadding(new Insets(3, 3, 3, 3));
    box.getChildren().add(gpReg);
    // Grid row index; in each row column 0 holds the label, columns 1 and 2 a unit selector,
    // columns 3 and 4 enable and disable, and column 5 the set button.
    int counter = 0;

    gpReg.add(new Label("low side switch: "), 0, counter);
    ToggleGroup group = new ToggleGroup();
    lowSideDisable = new RadioButton("disable");
    lowSideDisable.setToggleGroup(group);
    lowSideEnable = new RadioButton("enable");
    lowSideEnable.setToggleGroup(group);
    lowSideEnable.setSelected(true);
    gpReg.add(lowSideEnable, 3, counter);
    gpReg.add(lowSideDisable, 4, counter);
    final Button bSet = new Button("set");
    bSet.getStyleClass().add("button_with_border");
    bSet.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent event) {
        sendPeripheralSettings(lowSideOp);
      }
    });
    gpReg.add(bSet, 5, counter);
    counter++;

    gpReg.add(new Label("pump: "), 0, counter);
    // A fresh group for each row keeps the pump number choice independent of the enable choice and
    // of the other rows.
    group = new ToggleGroup();
    pump1Radio = new RadioButton("1");
    pump1Radio.setToggleGroup(group);
    pump1Radio.setSelected(true);
    RadioButton pump2 = new RadioButton("2");
    pump2.setToggleGroup(group);
    gpReg.add(pump1Radio, 1, counter);
    gpReg.add(pump2, 2, counter);
    group = new ToggleGroup();
    pumpDisable = new RadioButton("disable");
    pumpDisable.setToggleGroup(group);
    pumpEnable = new RadioButton("enable");
    pumpEnable.setToggleGroup(group);
    pumpEnable.setSelected(true);
    gpReg.add(pumpEnable, 3, counter);
    gpReg.add(pumpDisable, 4, counter);
    final Button bPumpSet = new Button("set");
    bPumpSet.getStyleClass().add("button_with_border");
    bPumpSet.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent event) {
        sendPeripheralSettings(pumpOp);
      }
    });
    gpReg.add(bPumpSet, 5, counter);
    counter++;

    gpReg.add(new Label("fan: "), 0, counter);
    ObservableList<Integer> fanOptions = FXCollections.observableArrayList();
    // Fan numbers are 1-based, from 1 to groupCount, and go straight into the command as selected.
    for (int i = 1; i <= PcM1909Device.groupCount; i++) {
      fanOptions.add(i);
    }
    fanCombo = new ComboBox<Integer>(fanOptions);
    fanCombo.getSelectionModel().selectFirst();
    gpReg.add(fanCombo, 1, counter);
    group = new ToggleGroup();
    fanDisable = new RadioButton("disable");
    fanDisable.setToggleGroup(group);
    fanEnable = new RadioButton("enable");
    fanEnable.setToggleGroup(group);
    fanEnable.setSelected(true);
    gpReg.add(fanEnable, 3, counter);
    gpReg.add(fanDisable, 4, counter);
    final Button bFanSet = new Button("set");
    bFanSet.getStyleClass().add("button_with_border");
    bFanSet.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent event) {
        sendPeripheralSettings(fanOp);
      }
    });
    gpReg.add(bFanSet, 5, counter);

    // Leds sit in their own row below the grid, one check box per channel, labelled from 1.
    HBox hbLeds = new HBox();
    box.getChildren().add(hbLeds);
    hbLeds.setSpacing(3);
    hbLeds.getChildren().add(new Label("leds: "));

    ledCheckBoxes = new ArrayList<CheckBox>();
    for (int i = 0; i < PcM1909Device.channelsPerGroup; i++) {
      ledCheckBoxes.add(new CheckBox(Integer.toString(i + 1)));
      hbLeds.getChildren().add(ledCheckBoxes.get(ledCheckBoxes.size() - 1));
    }

    final Button bLedsSet = new Button("set");
    bLedsSet.getStyleClass().add("button_with_border");
    bLedsSet.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent event) {
        sendPeripheralSettings(ledsOp);
      }
    });
    hbLeds.getChildren().add(bLedsSet);

    FxUtils.showModelessDialog(null, title, box, null, cssUrl, true);
  }

  @FXML
  void bI2COnMouseClicked(MouseEvent event) {
    // The cast assumes the tester holds a PcM1909Device; any other device type throws
    // ClassCastException here.
    PcM1909Device device = (PcM1909Device) tester.getDevice();
    device.getSensorHandler().show(tester.getTransceiver());
  }

  @FXML
  void bLogLutOnMouseClicked(MouseEvent event) {
    PcM1909Device device = (PcM1909Device) tester.getDevice();
    device.getRegulatorHandler().show(tester.getTransceiver());
  }

  @FXML
  void bHumidityOnMouseClicked(MouseEvent event) {
    System.out.println("add this");
  }

  @FXML
  void bPowerDriverOnMouseClicked(MouseEvent event) {
    final String title = "PowerDriver";

    VBox box = new VBox();
    box.setSpacing(3);

    HBox hbDriver = new HBox();
    hbDriver.setSpacing(3);
    box.getChildren().add(hbDriver);
    hbDriver.getChildren().add(new Label("Driver:"));
    powerDriverCombo.getSelectionModel().selectFirst();
    hbDriver.getChildren().add(powerDriverCombo);

    HBox hb = new HBox();
    hb.setSpacing(3);
    box.getChildren().add(hb);
    hb.getChildren().add(new Label("Direction:"));
    ToggleGroup group = new ToggleGroup();

    // Only A->B is kept in a field; B->A shares its toggle group, so directionAB.isSelected()
    // alone tells the two directions apart.
    directionAB = new RadioButton("A->B");
    directionAB.setToggleGroup(group);
    directionAB.setSelected(true);
    RadioButton directionBA = new RadioButton("B->A");
    directionBA.setToggleGroup(group);
    hb.getChildren().add(directionAB);
    hb.getChildren().add(directionBA);

    HBox hbPower = new HBox();
    hbPower.setSpacing(3);
    box.getChildren().add(hbPower);
    hbPower.getChildren().add(new Label("Power:"));
    // Recreated on each opening, so the set handler reads the field of the latest power driver
    // dialog.
    powerField = new TextField();
    powerField.focusedProperty()
        .addListener(new NumberFieldFormatter(powerField, 0, 0, 100));
    powerField.setText(Integer.toString(0));
    hbPower.getChildren().add(powerField);
    final Button bSet = new Button("set");
    bSet.getStyleClass().add("button_with_border");
    bSet.setOnAction(new PowerDriverSetHandler(this));
    hbPower.getChildren().add(bSet);

    FxUtils.showModelessDialog(null, title, box, null, cssUrl, true);
  }

  @FXML
  void bNTCOnMouseClicked(MouseEvent event) {
    // Reset to -1 each time the NTC dialog opens.
    lastTempTime = -1;
    final String title = "NTC parameter";

    // init customized ntc settings
    VBox box = new VBox();
    box.setSpacing(3);
    HBox hbNTCSensor = new HBox();
    box.getChildren().add(hbNTCSensor);
    hbNTCSensor.setSpacing(3);

    hbNTCSensor.getChildren().add(new Label("NTC sensor: "));
    final ObservableList<Integer> ntcSensorOptions = FXCollections.observableArrayList();
    for (int i = 1; i <= PcM1909Device.sensorCount; i++) {
      ntcSensorOptions.add(i);
    }
    final ComboBox<Integer> ntcSensorCombo = new ComboBox<Integer>(ntcSensorOptions);
    ntcSensorCombo.getSelectionModel().selectFirst();
    hbNTCSensor.getChildren().add(ntcSensorCombo);

    GridPane gpReg = new GridPane();
    gpReg.setHgap(3);
    gpReg.setVgap(3);
    gpReg.setPadding(new Insets(3, 3, 3, 3));
    box.getChildren().add(gpReg);

    // The Temp, Tn and Ref fields are created first because every set and get handler, including
    // those on the beta row, receives all four fields.
    final TextField tfNtcTemp = new TextField();
    final TextField tfNtcTn = new TextField();
    final TextField tfNtcRef = new TextField();

    gpReg.add(new Label("beta in K: "), 0, 0);
    final TextField tfNtcBeta = new TextField();
    tfNtcBeta.focusedProperty()
        .addListener(new NumberFieldFormatter(tfNtcBeta,
            0.0, -Double.MIN_VALUE, Double.MAX_VALUE, 1));
    tfNtcBeta.setText(Double.toString(0.0));
    gpReg.add(tfNtcBeta, 1, 0);
    final Button bSet = new Button("set");
    bSet.getStyleClass().add("button_with_border");
    // Each handler gets the sensor combo and all four fields, so one operation can read the
    // selected sensor and update any field.
    bSet.setOnAction(new PcM1909NtcBetaSetHandler(this, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp));
    gpReg.add(bSet, 2, 0);
    final Button bGet = new Button("get");
    bGet.getStyleClass().add("button_with_border");
    bGet.setOnAction(new PcM1909NtcBetaGetHandler(this, bGet, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp));
    gpReg.add(bGet, 3, 0);

    gpReg.add(new Label("Ref in \u2126: "), 0, 1);
    tfNtcRef.focusedProperty()
        .addListener(new NumberFieldFormatter(tfNtcRef,
            0.0, -Double.MIN_VALUE, Double.MAX_VALUE, 1));
    tfNtcRef.setText(Double.toString(0.0));
    gpReg.add(tfNtcRef, 1, 1);
    final Button bSetRn = new Button("set");
    bSetRn.getStyleClass().add("button_with_border");
    bSetRn.setOnAction(new PcM1909NtcRefSetHandler(this, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp));
    gpReg.add(bSetRn, 2, 1);
    final Button bGetRef = new Button("get");
    bGetRef.getStyleClass().add("button_with_border");
    bGetRef.setOnAction(new PcM1909NtcRefGetHandler(this, bGetRef, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp));
    gpReg.add(bGetRef, 3, 1);

    gpReg.add(new Label("Tn in \u00b0C: "), 0, 2);
    tfNtcTn.focusedProperty()
        .addListener(new NumberFieldFormatter(tfNtcTn, 0.0, -Double.MIN_VALUE, Double.MAX_VALUE, 1));
    tfNtcTn.setText(Double.toString(0.0));
    gpReg.add(tfNtcTn, 1, 2);
    final Button bSetTn = new Button("set");
    bSetTn.getStyleClass().add("button_with_border");
    bSetTn.setOnAction(new PcM1909NtcTnSetHandler(this, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp));
    gpReg.add(bSetTn, 2, 2);
    final Button bGetTn = new Button("get");
    bGetTn.getStyleClass().add("button_with_border");
    bGetTn.setOnAction(new PcM1909NtcTnGetHandler(this, bGetTn, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp));
    gpReg.add(bGetTn, 3, 2);

    gpReg.add(new Label("Temp in \u00b0C: "), 0, 3);
    tfNtcTemp.focusedProperty()
        .addListener(new NumberFieldFormatter(tfNtcTemp,
            0.0, -Double.MIN_VALUE, Double.MAX_VALUE, 1));
    tfNtcTemp.setText(Double.toString(0.0));
    gpReg.add(tfNtcTemp, 1, 3);
    // Unlike the other get buttons this one is a ToggleButton, and its handler receives the button
    // itself.
    final ToggleButton bGetTemp = new ToggleButton("get");
    bGetTemp.getStyleClass().add("button_with_border");
    bGetTemp.setOnAction(new PcM1909NtcTempGetHandler(this, bGetTemp, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp));
    gpReg.add(bGetTemp, 3, 3);

    HBox hbNTCTempSensor = new HBox();
    box.getChildren().add(hbNTCTempSensor);
    hbNTCTempSensor.setSpacing(3);
    hbNTCTempSensor.getChildren().add(new Label("NTC sensors for temperature: "));

    ntcTempCheckBoxes = new ArrayList<CheckBox>();
    for (int i = 0; i < PcM1909Device.sensorCount; i++) {
      ntcTempCheckBoxes.add(new CheckBox(Integer.toString(i + 1)));
      hbNTCTempSensor.getChildren().add(ntcTempCheckBoxes.get(ntcTempCheckBoxes.size() - 1));
    }

    // Each change of the selected sensor ticks its check box; nothing here unticks, so sensors
    // picked earlier stay checked.
    ntcSensorCombo.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
      System.out.println(newValue);
      selectNtcTempSensor(ntcSensorCombo);
    });
    // Ticks sensor 1 at once, because selectFirst ran before the listener was attached.
    selectNtcTempSensor(ntcSensorCombo);
    
    Button bSaveTempData = new Button("save data from diagram");
    bSaveTempData.getStyleClass().add("button_with_border");
    // The save handler gets the sensor option list, so it can match the temp_sensorN series names
    // built below.
    bSaveTempData.setOnAction(new PcM1909TempDataSaveHandler(this,ntcSensorOptions));
    hbNTCTempSensor.getChildren().add(bSaveTempData);
    
    // The chart is created only on the first pass (i == 0), with empty data, and later passes add
    // series. sensorCount must be at least 1 for the calls below to use a new chart.
    for (int i = 0; i < ntcSensorOptions.size(); i++) {
      final String name = "temp_sensor" + ntcSensorOptions.get(i);
      if (i == 0)
        tempPlot = new ZoomableLineChart(new double[0], new double[0], "time in s", "temp in \u00b0C",
            null, name);
      else
        tempPlot.addSeries(name);
    }
    tempPlot.showLegend(true);
    box.getChildren().add(tempPlot);

    FxUtils.showModelessDialog(null, title, box, null, cssUrl, true);
  }

  /**
   * Sensor numbers are 1-based, so sensor 3 ticks list entry 2; unboxing fails with a
   * NullPointerException if nothing is selected.
   */
  private void selectNtcTempSensor(final ComboBox<Integer> ntcSensorCombo) {
    int ntc = ntcSensorCombo.getSelectionModel().getSelectedItem();
    ntcTempCheckBoxes.get(ntc - 1).setSelected(true);
  }

  /**
   * Sends the value typed in the regulation dialog, encoded for the selected function.
   * Float.parseFloat throws NumberFormatException for text that is not a number. data[0] is the
   * 1-based driver number and data[1] is the function code.
   */
  void sendFunctionValue(final String value) {
    int index = functionCombo.getSelectionModel().getSelectedIndex() + 1, data[];
    // float functions need four value bytes, the others only one
    if (index < 5 || index == 8 || index == 9)
      data = new int[6];
    else
      data = new int[3];
    data[0] = powerDriverCombo.getSelectionModel().getSelectedItem();
    data[1] = index;
    float fValue = Float.parseFloat(value);
    // Integer functions truncate: Enable (code 6) with 1.9 sends 1 in data[2].
    if (index >= 5 && index != 8 && index != 9) {
      data[2] = (int) fValue;
    } else {
      // float bits, most significant byte first
      int tmp = Float.floatToIntBits(fValue);
      // The unsigned shift leaves only the top byte, so no mask is needed. For 1.5f the bits are
      // 0x3FC00000, giving data 2 to 5 as 0x3F, 0xC0, 0x00, 0x00.
      data[2] = tmp >>> 24;
      data[3] = (tmp >> 16) & 0xff;
      data[4] = (tmp >> 8) & 0xff;
      data[5] = tmp & 0xff;
    }
    PcM1909Device device = (PcM1909Device) tester.getDevice();
    int cmd[] = device.buildCommand182(data);
    // A missing acknowledgement is shown with the full command in hex; this send path checks the
    // result, while sendPeripheralSettings ignores it.
    if (!tester.send(cmd))
      FxUtils.showInfoAlert("No acknoledge for " + MathDspUtils.intsToHex(cmd), "Error", cssUrl);
  }

  /**
   * Builds a command 179 payload for one peripheral opcode. Pump gives {3, pump number, on}, fan
   * gives {4, fan number, on}, low side gives {1, on} and leds give {2, mask}. Enable selected
   * gives on = 1, otherwise 0.
   */
  private void sendPeripheralSettings(int i) {
    int data[];
    if (i == fanOp || i == lowSideOp || i == pumpOp) {
      int value = 0;
      if ((i == fanOp && fanEnable.isSelected()) || (i == lowSideOp && lowSideEnable.isSelected())
          || (i == pumpOp && pumpEnable.isSelected()))
        value = 1;
      if (i == pumpOp)
        if (pump1Radio.isSelected())
          data = new int[] { i, 1, value };
        else
          data = new int[] { i, 2, value };
      else if (i == fanOp)
        data = new int[] { i, fanCombo.getSelectionModel().getSelectedItem(), value };
      else
        data = new int[] { i, value };
    } else if (i == ledsOp) {
      // one bit per selected led
      int value = 0;
      // Led j sets bit j: checking leds 1 and 3 gives 1 + 4 = 5.
      for (int j = 0; j < ledCheckBoxes.size(); j++)
        if (ledCheckBoxes.get(j).isSelected())
          value = value + (1 << j);
      // A zero mask is rejected with an alert and nothing is sent.
      if (value == 0) {
        FxUtils.showInfoAlert("Please select the leds and try it again.", "Error", cssUrl);
        return;
      }
      data = new int[] { i, value };
    } else {
      // Any other opcode shows an alert and returns without sending.
      FxUtils.showInfoAlert("not handeled optionbyte in handleAdditionalPeripheralsSettings: " + i, "Error", cssUrl);
      return;
    }
    PcM1909Device device = (PcM1909Device) tester.getDevice();
    int cmd[] = device.buildCommand179(data);
    tester.send(cmd);
  }

  /**
   * Same as runNtcSettings with no get button, for operations started without one.
   */
  final void startNtcOperation(int operation, ComboBox<Integer> ntcSensorCombo, TextField tfNtcBeta,
      TextField tfNtcRef, TextField tfNtcTn, TextField tfNtcTemp) {
    runNtcSettings(operation, null, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp);

  }

  final void runNtcSettings(int operation, Object getButton, ComboBox<Integer> ntcSensorCombo, TextField tfNtcBeta,
      TextField tfNtcRef, TextField tfNtcTn, TextField tfNtcTemp) {
    // Each call constructs and starts a new PcM1909NtcSettingsThread with the selected sensor, the
    // operation code and all four fields.
    new PcM1909NtcSettingsThread(this, "handleNTCSettings", ntcSensorCombo, operation, tfNtcBeta, tfNtcRef, tfNtcTn,
        getButton, tfNtcTemp).start();
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    apBackground.getStyleClass().add("pane");

    bAddPeripherals.getStyleClass().add("button_with_border");
    bI2C.getStyleClass().add("button_with_border");
    bNTC.getStyleClass().add("button_with_border");
    bLogLut.getStyleClass().add("button_with_border");
    bPowerDriver.getStyleClass().add("button_with_border");
    bHumidity.getStyleClass().add("button_with_border");
    bRegulation.getStyleClass().add("button_with_border");
    tbSHT21.getStyleClass().add("button_with_border");
    tbHX711.getStyleClass().add("button_with_border");

    // Built with the current tester field; showTester later clears apOutput and builds the panel
    // again with its tester.
    selectionPanel = new DataOutputPanel(tester);
    AnchorPane.setLeftAnchor(selectionPanel, 0d);
    AnchorPane.setRightAnchor(selectionPanel, 0d);
    apOutput.getChildren().add(selectionPanel);
    powerDriverOptions = FXCollections.observableArrayList();
    // Driver numbers run from 1 to fourWireCount and are sent as data[0] by sendFunctionValue.
    for (int i = 1; i <= PcM1909Device.fourWireCount; i++) {
      powerDriverOptions.add(i);
    }
    powerDriverCombo = new ComboBox<Integer>(powerDriverOptions);
  }

  /**
   * Binds this panel to a tester and shows the device identity. serial[0] is the ID when serial is
   * given. Otherwise the label shows whether the transceiver is connected. The label is optional.
   */
  public final void showTester(DeviceTesterFx tester, String serial[]) {
    this.tester = tester;
    if (lDeviceID != null) {
      if (serial != null) {
        lDeviceID.setText("Device ID: " + serial[0]);
      } else {
        if (!tester.getTransceiver().isConnected())
          lDeviceID.setText("Device ID: not connected");
        else
          lDeviceID.setText("Device ID: unknown");
      }
    }
    apOutput.getChildren().clear();
    selectionPanel = new DataOutputPanel(tester);
    AnchorPane.setLeftAnchor(selectionPanel, 0d);
    AnchorPane.setRightAnchor(selectionPanel, 0d);
    apOutput.getChildren().add(selectionPanel);
  }
}
