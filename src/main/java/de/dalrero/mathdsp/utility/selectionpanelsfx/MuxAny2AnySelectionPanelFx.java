/*
 * Lets the user build a list of measurement rows, each mapping the C, R, WS and W ports to channel
 * numbers, shown in a table. Channels are picked on grids of numbered circles whose status lives
 * in circleStatus, or, when a device is set, on an EpixMeaChannelSelectionPaneController.
 * buildChannelMap turns the current pick into a row; the Add, edit, move and delete handlers
 * maintain channelRows, and refreshChannelTable redraws the table from it. getChannelSelection and
 * setChannelSelection exchange rows as int arrays. initialize reads the device, the channel counts
 * and the enable flags and builds the status maps, so those setters must run before it.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.EisfeChannel;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Text;

public class MuxAny2AnySelectionPanelFx implements Initializable
{

  /**
   * Read only in initialize: when false, the four-point option, the WS port button and the WS
   * column are removed.
   */
  private boolean fourPointEnabled  = true;
  private boolean threePointEnabled = true;

  /**
   * Number of circles in the main grid when no device is set; only whole rows of channelsPerRow
   * are drawn.
   */
  private int              maxChannels    = 32;
  /**
   * Circles in the separate C-port grid; 0 leaves that grid out and removes its box in initialize.
   */
  private int              cPortChannelCount   = 0;
  private int              channelsPerRow          = 8;
  private Device           device                  = null;
  private EpixMeaChannelSelectionPaneController channelSelectionPane  = null;
  /**
   * True while a table row is being changed through the edit button; it turns Add into Update and
   * blocks moving and deleting rows.
   */
  boolean                  editing                 = false;
  /**
   * While true, picking a circle advances the port radio buttons; updatePortToggles clears it once
   * W is reached, and resetToCPort or resetPortState sets it again.
   */
  private boolean          toggleSyncEnabled       = true;
  //1=two point: just c, w
  //3=three point: c, r, w
  //2=four point: c, r, ws, w
  int                      portMode                = 2;
  /**
   * Style sheet for the alert dialogs; setDevice replaces it for a MeaDevice.
   */
  private String styleSheet = testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm();
  //radio button behavior; review grid as radio button
  private ArrayList<Circle> cPortCircles          = new ArrayList<>();
  /**
   * Status of every circle from both grids, using the status codes below; its key set is also what
   * the circle searches walk.
   */
  private HashMap<Circle,Integer> circleStatus    = new HashMap<>();
  /**
   * Text showing each circle's channel number; the parsed text is the number stored in a row.
   */
  private HashMap<Circle,Text> circleLabels       = new HashMap<>();

  private Color freeColor            = Color.WHITE;
  private Color cPortColor           = Color.BLACK;
  private Color rPortColor           = Color.BLUE;
  private Color wsPortColor          = Color.GREEN;
  private Color wPortColor           = Color.RED;

  /**
   * Status codes; statusC to statusW, 1 to 4, are also the keys of statusPortNames, which
   * getChannelSelection indexes as i+1.
   */
  private int statusNone = 0;
  private int statusC    = 1;
  private int statusR    = 2;
  private int statusWs   = 3;
  private int statusW    = 4;

  /**
   * Both maps are built in initialize, so any method using them needs initialize to have run. The
   * port names must equal the port radio buttons' texts, since clicks and updatePortToggles match
   * on that text.
   */
  private HashMap<Integer,Color> statusColors;
  private HashMap<Integer,String> statusPortNames;

  //array list records channel selection entries
  private ArrayList<HashMap<String, Integer>> channelRows = new ArrayList<>();

  @FXML
  private VBox                vBoxLeftSide;
  @FXML
  private HBox                hBoxConfig;
  @FXML
  private Label               lConfig;
  @FXML
  private RadioButton         rbTwoPoint;
  @FXML
  private RadioButton         rbThreePoint;
  @FXML
  private RadioButton         rbFourPoint;
  @FXML
  ToggleGroup                 tgConfig;

  @FXML
  private HBox                hBoxPorts;

  @FXML
  private VBox                vBoxCPortSelection;
  @FXML
  private Label               lSelectCPort;
  @FXML
  private Label               lSelectWPort;
  @FXML
  private HBox                hBoxCChannels;
  @FXML
  private RadioButton         rbCPort;
  @FXML
  private RadioButton         rbRPort;
  @FXML
  private RadioButton         rbWSPort;
  @FXML
  private RadioButton         rbWPort;
  @FXML
  private ToggleGroup         toggleGroup;
  @FXML
  private TableView<EisfeChannel> tvChannelLabels;
  @FXML
  private TableColumn<EisfeChannel,String> tcLabel;
  @FXML
  private TableColumn<EisfeChannel,String> tcC;
  @FXML
  private TableColumn<EisfeChannel,String> tcR;
  @FXML
  private TableColumn<EisfeChannel,String> tcWS;
  @FXML
  private TableColumn<EisfeChannel,String> tcW;
  @FXML
  private HBox                             channelSelectionBox;
  @FXML
  private AnchorPane                       apChannelSelection;
  @FXML
  private Button btnAdd;
  @FXML
  private Button btnClear;
  @FXML
  private CheckBox cbClearAfterAdd;
  @FXML
  private Button btnMoveRowUp;
  @FXML
  private Button btnMoveRowDown;
  @FXML
  private Button btnEditRow;
  @FXML
  private Button btnDeletRow;


  public MuxAny2AnySelectionPanelFx()
  {
  }

  @Override
  public void initialize(URL arg0, ResourceBundle arg1)
  {
    // A missing icon only prints a stack trace and leaves the button without a graphic.
    try
    {
     btnMoveRowUp.setGraphic(new ImageView(
      testerSW.class.getResource("icons/arrow-up-thick.png").toExternalForm()));
     btnMoveRowDown.setGraphic(new ImageView(
       testerSW.class.getResource("icons/arrow-down-thick.png").toExternalForm()));
     btnEditRow.setGraphic(new ImageView(
       testerSW.class.getResource("icons/pencil-edit.png").toExternalForm()));
     btnDeletRow.setGraphic(new ImageView(
       testerSW.class.getResource("icons/trash-can-outline.png").toExternalForm()));
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }


    // User data follows the portMode coding: 1 two-point, 3 three-point, 2 four-point.
    rbTwoPoint.setUserData(1);
    rbThreePoint.setUserData(3);
    rbFourPoint.setUserData(2);

    MeasureConfigToggleListener radioButtonListener = new MeasureConfigToggleListener(this);
    tgConfig.selectedToggleProperty().addListener(radioButtonListener);


    if(device != null)
    {
      // With a device, choosing a port radio button sets that port's status on the pane's selected
      // channels; the field is read when the event fires, after the pane is created further down.
      toggleGroup.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) ->
      {
       if(newToggle==rbCPort) channelSelectionPane.setAllSelectedStatus(statusC);
       else if(newToggle==rbWPort) channelSelectionPane.setAllSelectedStatus(statusW);
       else if(newToggle==rbRPort) channelSelectionPane.setAllSelectedStatus(statusR);
       else channelSelectionPane.setAllSelectedStatus(statusWs);
      });
    }

    // Enables the R and WS buttons for the current portMode and selects C before the grids are
    // built.
    this.resetPortState();
    if(cPortChannelCount==0)
    {
      vBoxLeftSide.getChildren().remove(vBoxCPortSelection);
    }
    else
    {
      //fill each channel
      lSelectCPort.getStyleClass().add("label-black-transparent");
      lSelectWPort.getStyleClass().add("label-black-transparent");
      // With a C-port grid, C and W are each picked by clicking in their own grid, so the W radio
      // is preselected and the port buttons are hidden.
      hBoxCChannels.getChildren().add(buildChannelGrid(true));
      rbWPort.setSelected(true);
      vBoxLeftSide.getChildren().remove(hBoxPorts);
    }

    //fill GridPane
    if(device == null)
    {
      // Without a device the main grid of maxChannels circles is shown.
      ObservableList<Node> children = channelSelectionBox.getChildren();
      children.add(buildChannelGrid(false));
    }
    else
    {
      // Anchoring all four sides at 0 makes the pane fill apChannelSelection.
      channelSelectionPane = new EpixMeaChannelSelectionPaneController(device,this);
      AnchorPane.setBottomAnchor(channelSelectionPane, 0.0);
      AnchorPane.setTopAnchor(channelSelectionPane, 0.0);
      AnchorPane.setLeftAnchor(channelSelectionPane, 0.0);
      AnchorPane.setRightAnchor(channelSelectionPane, 0.0);
      apChannelSelection.getChildren().add(channelSelectionPane);
      // The pane gets the same port colors as the circles, keyed by status code.
      channelSelectionPane.setChannelColor(statusC, cPortColor);
      channelSelectionPane.setChannelColor(statusR, rPortColor);
      channelSelectionPane.setChannelColor(statusW, wPortColor);
      channelSelectionPane.setChannelColor(statusWs, wsPortColor);

    }

    //populate HashMap with channel selection colors for quick switching
    statusColors = new HashMap<>();
    // setCircleStatus looks colors up here, so it must not run before this map exists.
    statusColors.put(statusNone, freeColor);
    statusColors.put(statusC, cPortColor);
    statusColors.put(statusR, rPortColor);
    statusColors.put(statusWs, wsPortColor);
    statusColors.put(statusW, wPortColor);

    statusPortNames = new HashMap<>();
    statusPortNames.put(statusC, "C Port");
    statusPortNames.put(statusR, "R Port");
    statusPortNames.put(statusWs, "WS Port");
    statusPortNames.put(statusW, "W Port");

    //table view
    tvChannelLabels.getStyleClass().add("table-view-BlackText");
    // Multiple selection lets the delete button remove several rows at once; the other row actions
    // need exactly one selected row.
    tvChannelLabels.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    // PropertyValueFactory looks up the named property on each EisfeChannel; the label column uses
    // ChannelLabelEditCell bound to this controller.
    tcLabel.setCellValueFactory(new PropertyValueFactory<EisfeChannel,String>("label"));
    tcLabel.setCellFactory(column -> new ChannelLabelEditCell(this));
    tcC.setCellValueFactory(new PropertyValueFactory<EisfeChannel,String>("c"));
    tcR.setCellValueFactory(new PropertyValueFactory<EisfeChannel,String>("r"));
    tcWS.setCellValueFactory(new PropertyValueFactory<EisfeChannel,String>("ws"));
    tcW.setCellValueFactory(new PropertyValueFactory<EisfeChannel,String>("w"));

    //remove config/ports options
    if(!this.fourPointEnabled)
    {
      // The configuration button, the matching port radio button and the table column are removed
      // or hidden together.
      this.removeFromBox(hBoxConfig, rbFourPoint);
      this.removeFromBox(hBoxPorts,rbWSPort);
      this.tcWS.setVisible(false);
    }
    if(!this.threePointEnabled)
    {
      this.removeFromBox(hBoxConfig, rbThreePoint);
      this.removeFromBox(hBoxPorts,rbRPort);
      this.tcR.setVisible(false);
    }

    //default settings
    if(this.fourPointEnabled)
    {
      // Selecting the default configuration notifies MeasureConfigToggleListener, as any later
      // change of tgConfig does.
      this.tgConfig.selectToggle(rbFourPoint);
    }
    else
    {
      this.tgConfig.selectToggle(rbTwoPoint);
    }
  }

  //creates a grid pane containing channel status circles and labels.
  private GridPane buildChannelGrid(boolean cPorts)
  {
    GridPane channelGridPane = new GridPane();
    fillChannelGrid(channelGridPane, cPorts);
    channelGridPane.setHgap(4);
    channelGridPane.setVgap(4);
    return channelGridPane;
  }

  /**
   * Integer division drops a partial row: 32 channels at 8 per row give 4 rows, while 30 would
   * give 3 rows and only 24 circles. Labels run from 1 in row-major order, so each grid numbers
   * its circles from 1 and a number alone does not tell the grids apart.
   */
  private void fillChannelGrid(GridPane gridPane, boolean cPorts)
  {
    int channelCount;
    if(cPorts) channelCount = this.cPortChannelCount;
    else channelCount = this.maxChannels;

    //number of rows of circles for the set number of channels
    int rowCount = channelCount/channelsPerRow;
    int showCh = 1;

    //fill GridPane
    for(int r=0;r<rowCount;r++)
    {
      //create the correct number of circles per row
      for(int c=0;c<channelsPerRow;c++)
      {
        Circle channel = createChannelCircle(cPorts);
        Text label = createChannelLabel(showCh++,channel);
        StackPane stack = new StackPane();
        stack.getChildren().addAll(channel,label);
        // Circle and label share a StackPane so the number sits centered on the circle.
        gridPane.add(stack,c,r);
      }
    }
  }

  //creates a circle representing a channel
  private Circle createChannelCircle(boolean cPorts)
  {
    Circle channel = new Circle(12);

    // Clicks have two behaviors, chosen by whether a C-port grid exists.
    channel.setOnMouseClicked((MouseEvent mouseEvent) -> {
      // Without C port circles the clicked circle gets the port selected in the toggle group
      if (!this.cPortCircles.contains(channel) && this.cPortCircles.isEmpty()) {
        // Without a C-port grid the clicked circle takes the port of the selected radio button;
        // for example with C Port selected, a click on circle 5 makes it the C channel, frees any
        // other C circle and then, outside edit mode, moves the radio to the next port.
        int extChannelStatus = this.circleStatus.get(channel);
        RadioButton activePort = (RadioButton) this.toggleGroup.getSelectedToggle();

        // If same port clicked it is deselected
        if (activePort.getText().equals(this.statusPortNames.get(extChannelStatus))) {
          // Comparing the button text with the port name of the circle's status means a second
          // click with the same port frees the circle.
          setCircleStatus(channel, this.statusNone);
          return;
        }

        // Get number of corresponding port to clicked radio button
        int radioButtonPort = -1;
        // Maps the button text back to its status code; it stays -1 only if no port name matches
        // the text.
        for(int statusPort: this.statusPortNames.keySet()){
          if (this.statusPortNames.get(statusPort).equals(activePort.getText())) {
            radioButtonPort = statusPort;
            break;
          }
        }

        // Deselect formerly selected channel
        Circle deselectedCircle = findCircleByStatus(radioButtonPort);
        // Only one circle may carry a given port, so its previous holder is freed first.
        if (deselectedCircle != null) setCircleStatus(deselectedCircle, this.statusNone);

        setCircleStatus(channel, radioButtonPort);

        // In edit mode changing radio buttons shouldn't result in updating the port selection toggle
        if (!editing){updatePortToggles();}
        return;
      }
      //selected port cycle (toggle)
      if(this.circleStatus.get(channel)==this.statusNone)
      {
        // With a C-port grid a free circle becomes C in that grid or W in the main grid, whatever
        // the radio buttons show.
        if(this.cPortCircles.contains(channel))
          this.setCircleStatus(channel, this.statusC);
        else this.setCircleStatus(channel, this.statusW);
        //deselect the other selected circle of the same grid
        for(Circle other: this.circleStatus.keySet())
        {
          // Frees any other selected circle of the same grid, so each grid holds at most one
          // selection; 0 is statusNone.
          if(other != channel && this.circleStatus.get(other)!=this.statusNone
            && ((this.cPortCircles.contains(other) && this.cPortCircles.contains(channel))
            ||(!this.cPortCircles.contains(other) && !this.cPortCircles.contains(channel))))
          {
            setCircleStatus(other,0);
          }
        }
      }
      else
      {
        // Clicking a selected circle frees it.
        this.setCircleStatus(channel, this.statusNone);
      }
     });
   // Only C-grid circles are recorded here; every circle starts free with status 0.
   if(cPorts)
    this.cPortCircles.add(channel);
    this.circleStatus.put(channel,0);
    channel.setStroke(Color.BLACK);
    channel.setStrokeWidth(1);
    channel.setStrokeType(StrokeType.INSIDE);
    channel.setFill(this.freeColor);
    channel.relocate(0, 0);
    return channel;
  }

  private Text createChannelLabel(int value, Circle ch)
  {
    Text text = new Text(Integer.toString(value));
    // Mouse-transparent text lets clicks on the number reach the circle under it.
    text.setMouseTransparent(true);
    this.circleLabels.put(ch, text);
    return text;
  }

  private static void removeFromBox(HBox box,Object toRemove)
  {
    box.getChildren().remove(toRemove);
  }

  final void resetPortState()
  {
    //enable/disable more options according to mode (3rd/4th point)
    //disable ws port unless in four-point mode
    //disable r port if using 2-port mode
    rbRPort.setDisable(!(portMode == 3 || portMode == 2));
    rbWSPort.setDisable(!(portMode == 2));
    // Starting again at C with sync re-enabled lets the next picks advance the buttons from C.
    this.rbCPort.setSelected(true);

    this.toggleSyncEnabled = true;
  }

  private void resetToCPort()
  {
    // Returns the radio to C, re-enables advancing and frees every channel; used by Clear and
    // after Add when the checkbox is ticked.
    this.toggleGroup.selectToggle(rbCPort);
    this.toggleSyncEnabled = true;
    this.clearAllChannels();
  }

  final void clearAllChannels()
  {
    // With a device the pane refreshes itself; otherwise every circle of both grids is set free.
    if(channelSelectionPane != null)
    {
      channelSelectionPane.refreshPanels();
    }
    else
    {
      for(Circle channel: circleStatus.keySet())
      {
        setCircleStatus(channel, this.statusNone);
      }
    }
  }

  private void setCircleStatus(Circle ch, int status)
  {
    // Fill, stored status and label color are changed together so the three stay in step.
    Color color = statusColors.get(status);
    ch.setFill(color);
    this.circleStatus.put(ch,status);
    this.updateLabelColor(ch, status);
  }


  private void updateLabelColor(Circle ch, int status)
  {
    // Label colors contrast with the fill: black on a free white circle, white on a port color.
    Text text = this.circleLabels.get(ch);
    if(status == this.statusNone)
      text.setFill(Color.BLACK);
    else text.setFill(Color.WHITE);
  }

  public final void updatePortToggles()
  {
    // Advances the radio after each pick: four-point goes C, R, WS, W; three-point C, R, W;
    // two-point C, W. Because the buttons share a toggle group, setting one true deselects the
    // others.
    if(!this.toggleSyncEnabled)
      return;
    // The text is read before any change, so each setter below tests the button that was selected
    // when the call began.
    String selToggle = ((RadioButton) this.toggleGroup.getSelectedToggle()).getText();
    //advance the port selection to the next port of the current mode
    this.rbRPort.setSelected((3==portMode ||2==portMode)
            && selToggle.equals("C Port"));
    this.rbWSPort.setSelected(2==portMode
            && selToggle.equals("R Port"));
    // Keeping W once it is selected, and then turning sync off, makes W the last stop until a
    // reset.
    this.rbWPort.setSelected((1==portMode && selToggle.equals("C Port"))
            || (3==portMode && selToggle.equals("R Port"))
            ||(2==portMode && selToggle.equals("WS Port")) || this.rbWPort.isSelected());

    //stop advancing once the W port is reached
    this.toggleSyncEnabled = !this.rbWPort.isSelected();
  }

  private boolean insertChannelRow(int index,HashMap<String,Integer> row)
  {
    // A null row, which buildChannelMap returns for an incomplete pick, is rejected and reported
    // as false.
    if(row == null) return false;
    this.channelRows.add(index,row);
    return true;
  }

  private boolean removeChannelRow(int index)
  {
    // An index at or past the end, or an empty list, gives false without change.
    if(index >= this.channelRows.size() || this.channelRows.size()<=0)
      return false;
    this.channelRows.remove(index);
    return true;
  }

  private boolean moveChannelRow(int indexFrom,int indexTo)
  {
    // Needs at least two rows and both indices below the size. The row is removed and then
    // inserted into the shortened list, so an adjacent move swaps: moving 0 to 1 in [A, B, C]
    // gives [B, A, C].
    if(indexFrom >= this.channelRows.size() || this.channelRows.size()<2 || indexTo >= this.channelRows.size())
      return false;
    HashMap<String,Integer> temp = this.channelRows.get(indexFrom);
    if(!this.removeChannelRow(indexFrom))
      return false;
    return this.insertChannelRow(indexTo, temp);
  }

  private HashMap<String, Integer> buildChannelMap()
  {
    // Every row returned holds all four port keys; an unused R repeats C and an unused WS repeats
    // W, which the table shows as '-'. Null means a port required by portMode has no channel.
    HashMap<String, Integer> mapRow = new HashMap<>();
    if(channelSelectionPane != null)
    {
      ArrayList<int[]> tmp = channelSelectionPane.getChannelInfo();
      // No picked channels on the pane gives no row.
      if(tmp.size()==0) return null;
      for(int i=0;i<tmp.size();i++)
      {
        int info[] = tmp.get(i);
        // Entries carry the status at index 2 and the channel number at index 3; any status other
        // than C, W or R lands in WS.
        if(info.length>3)
        {
          if(info[2]==this.statusC)
          {
            mapRow.put("C Port", info[3]);
          }
          else if(info[2]==this.statusW)
          {
            mapRow.put("W Port", info[3]);
          }
          else if(info[2]==this.statusR)
          {
            mapRow.put("R Port", info[3]);
          }
          else mapRow.put("WS Port", info[3]);
        }
      }

      //overwrite r and ws with c and w
      if(portMode==1 || portMode==3)
      {
        // Two- and three-point modes reuse W as WS, and two-point also reuses C as R, so those
        // ports need no pick of their own.
        if(mapRow.get("W Port")!=null) mapRow.put("WS Port",mapRow.get("W Port"));
      }
      if(portMode==1)
      {
        if(mapRow.get("C Port")!=null) mapRow.put("R Port", mapRow.get("C Port"));
      }
      // After these fill-ins all four ports must be present.
      if(mapRow.get("C Port")==null||mapRow.get("R Port")==null
        ||mapRow.get("W Port")==null||mapRow.get("WS Port")==null)
      {
        return null;
      }
    }
    else
    {
      //C and W ports are needed in every mode
      if(findCircleByStatus(this.statusC)==null || findCircleByStatus(this.statusW)==null)
      {
        return null;
      }
      // The stored numbers are the circles' label texts, parsed back to int.
      String cPort = this.circleLabels.get(findCircleByStatus(this.statusC)).getText();
      String wPort = this.circleLabels.get(findCircleByStatus(this.statusW)).getText();
      mapRow.put("C Port", Integer.parseInt(cPort));
      mapRow.put("W Port", Integer.parseInt(wPort));

      if(portMode==3)
      {
        if(findCircleByStatus(this.statusR)==null)
        {
          return null;
        }
        String rPort = this.circleLabels.get(findCircleByStatus(this.statusR)).getText();
        mapRow.put("R Port", Integer.parseInt(rPort));
        // Three-point uses W again for WS.
        mapRow.put("WS Port", Integer.parseInt(wPort));
      }
      else if(portMode==2)
      {
        if(findCircleByStatus(this.statusR)==null || findCircleByStatus(this.statusWs)==null)
        {
         return null;
        }
        String rPort = this.circleLabels.get(findCircleByStatus(this.statusR)).getText();
        String wsPort = this.circleLabels.get(findCircleByStatus(this.statusWs)).getText();
        mapRow.put("R Port", Integer.parseInt(rPort));
        mapRow.put("WS Port", Integer.parseInt(wsPort));
      }
      else
      {
        // Any other mode, including two-point, reuses C as R and W as WS.
        mapRow.put("R Port", Integer.parseInt(cPort));
        mapRow.put("WS Port", Integer.parseInt(wPort));
      }
    }
    return mapRow;
  }

  private Circle findCircleByStatus(int status)
  {
    // HashMap order decides which circle is found when several share a status; null when none has
    // it.
    for(Circle circle: this.circleStatus.keySet())
    {
      if(this.circleStatus.get(circle).equals(status))
        return circle;
    }
    return null;
  }



  private static String formatChannelValue(HashMap<String,Integer> map, String key, String excepted)
  {
    // Shows '-' when the value equals the one it falls back to: with C 3 and R 3 the R column
    // shows '-'. The key must be present, since its Integer is unboxed.
    String value = Integer.toString(map.get(key));
    if(value.equals(excepted))
      return "-";
    return value;
  }

  private int getSelectedRowIndex()
  {
    // Only a single selected row counts; none or several give -1.
    if(tvChannelLabels.getSelectionModel().getSelectedIndices().size() != 1) return -1;
    int selectedIndex = tvChannelLabels.getSelectionModel().getSelectedIndex();
    if(selectedIndex == -1) return selectedIndex;
    EisfeChannel selectedItem = tvChannelLabels.getItems().get(selectedIndex);
    // The label column holds the 1-based row number written by refreshChannelTable, so subtracting
    // 1 gives the index into channelRows.
    int rowNumber = Integer.parseInt(selectedItem.getLabel());
    return rowNumber-1;
  }

  private void refreshChannelTable()
  {
    // Rebuilt from scratch each time; EisfeChannel gets C, R, WS, W and the 1-based row number as
    // its label.
    tvChannelLabels.getItems().clear();
    for(int i=0;i<channelRows.size();i++)
    {
      HashMap<String,Integer> map = channelRows.get(i);
      int modeSelIdx = i+1;
      tvChannelLabels.getItems().add(
        new EisfeChannel(Integer.toString(map.get("C Port")), formatChannelValue(map, "R Port", Integer.toString(map.get("C Port"))),
                formatChannelValue(map, "WS Port", Integer.toString(map.get("W Port"))), Integer.toString(map.get("W Port")),
                Integer.toString(modeSelIdx)));
    }
  }

  private Circle findCircleByNumber(int number, boolean cPort)
  {
    for(Circle circle: this.circleLabels.keySet())
    {
      // With no C-port grid every circle matches by number alone; otherwise cPort picks the C grid
      // or the main grid, which both number from 1.
      if((this.cPortCircles.isEmpty() || this.cPortCircles.contains(circle) == cPort)
        && this.circleLabels.get(circle).getText().equals(Integer.toString(number)))
        return circle;
    }
    return null;
  }

  @FXML
  private void btnAddOnAction()
  {
    // In edit mode the selected row is replaced in place; otherwise a new row goes after the
    // selected row, or at the end when none or several are selected.
    if(this.editing)
    {
      int index = this.getSelectedRowIndex();
      if(index == -1) return;
      HashMap<String,Integer> row = buildChannelMap();
      if(row == null)
      {
       FxUtils.showInfoAlert("Please select a Channel for each Port.",
         "Incorrect Channel Selection",styleSheet);
       return;
      }
      //fill with selection in grid pane
      this.removeChannelRow(index);
      // After the edited row is removed the list is one shorter, so an index past the end is
      // clamped to the end. A -1 index never reaches this point.
      if(index>this.channelRows.size())
        index = this.channelRows.size();
      // In edit mode an incomplete selection is reported before the old row is removed.
      this.insertChannelRow(index, row);
      // Leaving edit mode restores the button text set by btnEditRowOnAction.
      this.btnAdd.setText("Add");
      this.editing = false;
    }
    else
    {
      int index = this.channelRows.size();
      if(this.getSelectedRowIndex()!=-1)
      {
        // For example with the second row selected, index 1, the new row is inserted at index 2,
        // just below it.
        index = this.getSelectedRowIndex()+1;
      }
      // buildChannelMap returning null makes the insert fail, which shows the alert and adds
      // nothing.
      boolean success = this.insertChannelRow(index, buildChannelMap());
      if(!success)
      {
       FxUtils.showInfoAlert("Please select a Channel for each Port.",
         "Incorrect Channel Selection",styleSheet);
       return;
      }
    }
    // The table is redrawn only once a row was stored.
    this.refreshChannelTable();
    //reset selection
    if(this.cbClearAfterAdd.isSelected())
    {
      resetToCPort();
    }
  }

  @FXML
  private void btnClearOnAction()
  {
    this.resetToCPort();
  }

  @FXML
  private void btnMoveRowUpOnAction()
  {
    int idx = this.getSelectedRowIndex();
    // No move in edit mode, without a single selection, or for the first row.
    if(this.editing || idx<=0)
      return;
    if(!this.moveChannelRow(idx, idx-1))
      return;
    this.refreshChannelTable();
    // Reselecting the new position keeps the same row selected for repeated moves.
    this.tvChannelLabels.getSelectionModel().select(idx-1);
  }

  @FXML
  private void btnMoveRowDownOnAction()
  {
    int idx = this.getSelectedRowIndex();
    // The last row fails in moveChannelRow, because idx+1 is not below the size.
    if(this.editing || idx<0)
      return;
    if(!this.moveChannelRow(idx, idx+1))
      return;
    this.refreshChannelTable();
    this.tvChannelLabels.getSelectionModel().select(idx+1);
  }

  @FXML
  private void btnEditRowOnAction()
  {
    //reset grid/radio button layout
    //fill grid pane with table info
    this.btnAdd.setText("Update");
    // Edit mode is set first and undone if no single row is selected.
    this.editing = true;
    int row = this.getSelectedRowIndex();
    if(row == -1)
    {
      this.btnAdd.setText("Add");
      this.editing = false;
      return;
    }
    HashMap<String,Integer> selRow = this.channelRows.get(row);
    int cPort = selRow.get("C Port");
    int rPort = selRow.get("R Port");
    int wsPort = selRow.get("WS Port");
    int wPort = selRow.get("W Port");

    // The old pick is cleared before the row's ports are drawn.
    this.clearAllChannels();
    // Configuration starts at two-point and is raised below: an R differing from C selects
    // three-point, a WS differing from W selects four-point. For C 3, R 3, WS 7, W 5 only
    // four-point is selected.
    this.rbTwoPoint.setSelected(true);
    ArrayList<int[]> chSel = new ArrayList<>();
    if(channelSelectionPane != null)
    {
      // This path casts the device to MeaDevice, so a device that is set must be one. The warning
      // is printed when the device reports more than one sample.
      if(((MeaDevice)device).getSampleCount() > 1)
        System.err.println("check getSelectedRowChannelConfig() for mea info from the table view");
      // Each entry is {1, channel, status}; the list goes to the pane's setChannelInfo once all
      // ports are collected.
      chSel.add(new int[] {1,cPort,statusC});
      chSel.add(new int[] {1,wPort,statusW});
    }
    else
    {
      // C is searched in the C-port grid, every other port in the main grid.
      Circle temp = findCircleByNumber(cPort, true);
      this.setCircleStatus(temp, this.statusC);
      temp = findCircleByNumber(wPort, false);
      this.setCircleStatus(temp, this.statusW);
    }

    if(rPort!=cPort)
    {
      this.rbThreePoint.setSelected(true);
      if(channelSelectionPane != null)
      {
        chSel.add(new int[] {1,rPort,statusR});
      }
      else
      {
        Circle temp = findCircleByNumber(rPort, false);
        this.setCircleStatus(temp, this.statusR);
      }
    }
    if(wsPort!=wPort)
    {
      this.rbFourPoint.setSelected(true);
      if(channelSelectionPane != null)
      {
        chSel.add(new int[] {1,wsPort,statusWs});
      }
      else
      {
        Circle temp = findCircleByNumber(wsPort, false);
        this.setCircleStatus(temp, this.statusWs);
      }
    }

    if(channelSelectionPane != null)
    {
      channelSelectionPane.setChannelInfo(chSel);
    }
  }

  @FXML
  private void btnDeletRowOnAction()
  {
    int[] selectedRows;
    if(tvChannelLabels.getSelectionModel().getSelectedIndices().size() <= 0)
      selectedRows = new int[] {-1};
    else
    {
      // Labels, not table positions, are collected: each is the 1-based row number.
      ObservableList<Integer> rows = tvChannelLabels.getSelectionModel().getSelectedIndices();
      selectedRows = new int[rows.size()];
      for(int i=0;i<selectedRows.length;i++)
      {
        selectedRows[i] = Integer.parseInt(tvChannelLabels.getItems().get(rows.get(i)).getLabel());
      }
    }

    if(this.editing || selectedRows[0]==-1)
      return;
    for(int i=0; i<selectedRows.length;i++)
    {
      // Each earlier removal shifts the later rows up, so the i-th label loses i+1; with labels 2
      // and 4 selected, index 1 and then index 2 are removed, the rows labeled 2 and 4. This needs
      // the labels in ascending order. A failed removal stops the loop without refreshing the
      // table.
      if(!this.removeChannelRow(selectedRows[i]-(i+1)))
        return;
    }
    this.refreshChannelTable();
  }


  public final void restrictConfigs(boolean twoPoint, boolean threePoint, boolean fourPoint)
  {
    //not needed as per now
    this.threePointEnabled = false;
    // The three arguments are ignored; both flags are cleared, which changes the layout only when
    // called before initialize.
    this.fourPointEnabled = false;
  }

  public final void setMaxChannels(int count)
  {
    // Takes effect only if set before initialize builds the grid.
    this.maxChannels = count;
  }

  //the parameters are ignored: 8 C port channels and 96 channels are used
  public final void setChannelLimits(int cPort, int maxChannels)
  {
    // With channelsPerRow 8 this gives one C-port row of 8 circles and 12 main rows of 8.
    this.cPortChannelCount = 8;
    this.maxChannels = 12 * 8;
  }

  public final int[][] getChannelSelection()
  {
    //Returns one array per port: [0] C ports, [1] R ports,
    //[2] WS ports and [3] W ports
    HashMap<String, Integer> tmp;

    // Arrays are per port: result[i][j] is port i of row j, the port name coming from
    // statusPortNames key i+1.
    int[][] result = new int[4][];
    for(int i=0;i<4;i++)
    {
      result[i] = new int[channelRows.size()];
      for(int j=0;j<channelRows.size();j++)
      {
        tmp = channelRows.get(j);
        result[i][j] = tmp.get(this.statusPortNames.get(i+1));
        if(device != null && device instanceof MeaDevice)
        {
          // For a MeaDevice the stored number becomes a device channel through its name: numbers
          // above 4 use MEA<boards>_Ch<n>, others MEA<boards>_Ext<n>; with 2 boards, 7 becomes the
          // channel named MEA2_Ch7 and 3 the one named MEA2_Ext3. channelSelectionPane exists only
          // if the device was set before initialize.
          int mea = channelSelectionPane.getBoardCount();
          if(result[i][j]>4)
          {
            result[i][j] = ((MeaDevice)device).getChannelNumber("MEA"+mea+"_Ch"+(result[i][j]));
          }
          else
          {
            result[i][j] = ((MeaDevice)device).getChannelNumber("MEA"+mea+"_Ext"+(result[i][j]));
          }
        }
      }
    }
    return result;
  }

  public final void setChannelSelection(int[][] value)
  {
    // Each value[i] becomes one appended row, its entries taken as C, R, WS, W through
    // statusPortNames key j+1; rows already present are kept.
    for(int i=0;i<value.length;i++)
    {
      HashMap<String, Integer> tmp = new HashMap<>();
      for(int j=0;j<value[i].length;j++)
      {
        String[] chName;
        int displayedChNumber = value[i][j];
        if(device != null && device instanceof MeaDevice)
        {
          // Reverses the naming of getChannelSelection: the part after '_' such as Ch7 or Ext3
          // gives back 7 or 3; other names keep the raw number.
          String name = ((MeaDevice)device).getChannelName(value[i][j]);
          if((chName = name.split("_"))!=null && chName.length>1)
          {
            if(chName[1].startsWith("Ch"))
            {
              displayedChNumber = Integer.parseInt(chName[1].replace("Ch", ""));
            }
            else if(chName[1].startsWith("Ext"))
            {
              displayedChNumber = Integer.parseInt(chName[1].replace("Ext", ""));
            }
          }

        }
        tmp.put(this.statusPortNames.get((j+1)), displayedChNumber);
      }
      this.channelRows.add(tmp);
    }
   // Every row must end up with all four ports, since refreshChannelTable unboxes each of them.
   this.refreshChannelTable();
  }

  public final void setDevice(Device device)
  {
    // Must be called before initialize for the device pane and its port toggle listener to be set
    // up.
    this.device = device;
    if(device != null)
    {
      if(device instanceof MeaDevice)
      {
        // This sheet is then used for the alert dialogs.
        this.styleSheet = testerSW.class.getResource("fxml/Epix_style.css").toExternalForm();
      }
    }
  }
}
