/*
 * Controller for an FXML pane that edits three values of a Mince2018Device. Initialize adds a
 * range filter and a focus formatter to each text field. setDevice must come before any click,
 * because it stores the device and fills the fields. A click parses the fields back into the same
 * three device values.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.gui.fx.listener.DoubleRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;
import de.dalrero.mathdsp.hardware.Mince2018Device;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class MinceMeasurementSettingsController extends Pane
  implements Initializable
{
  private Mince2018Device device;
  @FXML
  private Pane pBackground;
  @FXML
  private Button bSetSettings;
  @FXML
  private TextField tfDACVoltage;
  @FXML
  private TextField tfDDSAmplitude;
  @FXML
  private TextField tfDDSFrequency;
  
  @FXML
  void bSetValuesOnMouseClicked(MouseEvent event)
  {
    // The field names do not match the values they carry: tfDACVoltage holds the injection
    // duration, tfDDSAmplitude the separation duration and tfDDSFrequency the injection voltage.
    // An empty field makes parseDouble throw NumberFormatException.
    this.device.setInjectionDurationValue(Double.parseDouble(this.tfDACVoltage.getText()));
    this.device.setSeparationDurationValue(Double.parseDouble(this.tfDDSAmplitude.getText()));
    this.device.setInjectionVoltageValue(Double.parseDouble(this.tfDDSFrequency.getText()));
  }
  
  public void initialize(URL location, ResourceBundle resources)
  {
    this.pBackground.getStyleClass().add("pane");
    this.bSetSettings.getStyleClass().add("button_with_border");
    
    // Both duration fields are limited to the range from Mince2018Device.minStep to maxLimit. Each
    // field also gets a formatter that acts when its focus changes.
    this.tfDACVoltage.textProperty().addListener(new DoubleRangeFilter(this.tfDACVoltage, Mince2018Device.minStep, Mince2018Device.maxLimit));
    this.tfDACVoltage.focusedProperty().addListener(new NumberFieldFormatter(this.tfDACVoltage, 1));
    
    this.tfDDSAmplitude.textProperty().addListener(new DoubleRangeFilter(this.tfDDSAmplitude, Mince2018Device.minStep, Mince2018Device.maxLimit));
    this.tfDDSAmplitude.focusedProperty().addListener(new NumberFieldFormatter(this.tfDDSAmplitude, 1));
    
    // The voltage field only has a lower bound of 0, so any non-negative double passes.
    this.tfDDSFrequency.textProperty().addListener(new DoubleRangeFilter(this.tfDDSFrequency, 0.0D, Double.MAX_VALUE));
    this.tfDDSFrequency.focusedProperty().addListener(new NumberFieldFormatter(this.tfDDSFrequency, 1));
  }
  
  public final void setDevice(Mince2018Device device)
  {
    this.device = device;
    
    // The fields are filled in the same order that the click handler reads them, so an unedited
    // round trip writes back the values just read.
    this.tfDACVoltage.setText(Double.toString(device.getInjectionDurationValue()));
    this.tfDDSAmplitude.setText(Double.toString(device.getSeparationDurationValue()));
    this.tfDDSFrequency.setText(Double.toString(device.getInjectionVoltageValue()));
  }
}
