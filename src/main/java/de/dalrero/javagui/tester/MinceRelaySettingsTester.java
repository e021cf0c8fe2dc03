/*
 * Pane controller that sends a single relay settings frame. Two radio buttons each choose between
 * two options, and each choice is encoded as 1 or 2. setConnection must be called before a click,
 * because the handler passes the stored device and connection to FrameSender.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class MinceRelaySettingsTester extends Pane
  implements Initializable
{
  private Connection connection;
  private Device device;
  @FXML
  private Pane pBackground;
  @FXML
  private RadioButton rbInjection;
  @FXML
  private ToggleGroup toggleGroup;
  @FXML
  private RadioButton rbPositive;
  @FXML
  private ToggleGroup toggleGroup1;
  @FXML
  private Button bSetSettings;
  
  @FXML
  void bSetSettingsOnMouseClicked(MouseEvent event)
  {
    boolean injection = this.rbInjection.isSelected();
    boolean positive = this.rbPositive.isSelected();
    // Slot 2 gets the constant 4, slot 3 encodes the injection choice and slot 4 the polarity
    // choice.
    int[] frame = MathDspUtils.newFrame(223, 3);
    frame[2] = 4;
    // For example, with injection selected and positive not selected, frame[3] is 1 and frame[4]
    // is 2.
    frame[3] = (injection ? 1 : 2);
    frame[4] = (positive ? 1 : 2);
    FrameSender.send(frame, this.device, this.connection, 1000);
  }
  
  public final void setConnection(Connection connection, Device device)
  {
    this.device = device;
    this.connection = connection;
  }
  
  public void initialize(URL location, ResourceBundle resources)
  {
    this.pBackground.getStyleClass().add("pane");
    this.bSetSettings.getStyleClass().add("button_with_border");
  }
}
