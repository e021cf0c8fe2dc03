package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Text;

/**
 * Grid of circles that represent channels
 *
 */
public final class ChannelCircleGrid extends GridPane{

    //number of columns in the grid
    private int gridColumns = 8;

    /**
     * The count is static, so creating a second grid overwrites the count used by every instance.
     */
    private  static int channelCount;

    private boolean hasCornerCircles = true;

    private boolean channelNamesWithCoordinates;

    //Map which stores the status of a circle
    // status:
    // 0...not selected
    // 1...selected for Op1
    // 2... selected for Op2
    // 3...selected for Op3
    // 4...selected for Op4
    private HashMap<Circle, Integer> circleStatus = new HashMap<>();

    //Map to get circle from channel number e.g. 31
    private HashMap<Integer, Circle> channelToCircle = new HashMap<>();

    //Map to get circle from the string that is displayed e.g. 23 or 4
    private HashMap<Integer, Circle> labelToCircle = new HashMap<>();

    //Map to get channel number from circle
    private HashMap<Circle, Integer> circleToChannel = new HashMap<>();

    //Map to get text displayed in circle
    private HashMap<Circle, Text> circleToText = new HashMap<>();

    //Default colors for the different selected states
    // status:
    // 0...not selected
    // 1...selected for Op1
    // 2... selected for Op2
    // 3...selected for Op3
    // 4...selected for Op4
    private HashMap<Integer, Color> statusColors;

    private Color unselectedColor = Color.WHITE;
    private Color statusColor1 = Color.GREEN;
    private Color statusColor2= Color.BLUE;
    private Color statusColor3= Color.YELLOW;
    private Color statusColor4 = Color.RED;

    //Current status to be selected
    private int selectedStatus = 1;

    private EpixMeaChannelSelectionPaneController channelController = null;

    //if sequential mode is active "sequentialMode" == true, otherwise false --> Simultaneous mode is active
    private boolean sequentialMode = true;

    private Epix_StimulationChannelSelectionPaneController stimController = null;

    /**
     * Constructor of ChannelCircleGrid
     * @param channelCount total number of channels. Eg. number of channels in EpiX board
     *
     */
    public ChannelCircleGrid(int channelCount, EpixMeaChannelSelectionPaneController controller){
        this(channelCount, true, false,controller);
    }

    public ChannelCircleGrid(int channelCount, boolean withCornerCircles, boolean channelNamesWithCoordinates, EpixMeaChannelSelectionPaneController controller ){

        ChannelCircleGrid.channelCount = channelCount;
        this.channelNamesWithCoordinates = channelNamesWithCoordinates;
        channelController = controller;
        sequentialMode = controller.isChannelListsVisible();

        // more channels than fit into the first row, the last row and the side columns
        if (!withCornerCircles && ChannelCircleGrid.channelCount > gridColumns + ((gridColumns - 2) << 1)) {
            hasCornerCircles = false;
        }

        //build grid with circles
        buildGrid();
    }

    private void buildGrid(){

        // number of rows
        int rows;

        // number of circles
        int count;

        //Grid initialization
        setHgap(4); //horizontal gap between circles
        setVgap(4); // vertical gap between circles

        // define colors for circle status
        statusColors = new HashMap<>();
        statusColors.put(0, unselectedColor);
        statusColors.put(1, statusColor1);
        statusColors.put(2, statusColor2);
        statusColors.put(3, statusColor3);
        statusColors.put(4, statusColor4);

        /*
        * e.g. channelCount=32 and gridColumns=8 we get rows=(32-2x6)/8 +2 -->rows=4
         */
        rows =  (channelCount - 2*(gridColumns-2))/gridColumns + 2;//number of rows

        // The formula can only give 0 when the division yields -2, for example 20 channels less
        // than 2*(gridColumns-2).
        if(rows == 0 && channelCount > 0){
            rows++;
        }

        count = 1; //number of circles
        // The labelled block lets the loop stop in both nested loops once every channel has a
        // circle.
        createCircles:{
            for(int row=0;row<rows;row++){

                for(int col=0;col<gridColumns;col++){

                    if(count > channelCount) {
                        break createCircles;
                    }

                    //Don't realize corner circles
                    if( !hasCornerCircles && ((row==0 && col==0)
                            ||(row==0 && col==gridColumns-1)
                            ||(row==rows-1 && col==0)
                            ||(row==rows-1 && col==gridColumns-1))) {
                        continue;
                    }
                    //Define Circle
                    final Circle circle;
                    circle = new Circle(12);
                    circle.setOnMouseClicked(event -> {
                        int previousStatus;

                        // The status is read before it changes so that onCircleChanged can clear
                        // the label of the old status.
                        previousStatus = circleStatus.get(circle);

                        // Clicking a circle that already has the current status deselects it;
                        // otherwise the circle takes the current status.
                        if(circleStatus.get(circle) == selectedStatus) {
                            setCircleStatus(circle, 0);

                        }
                        else {
                            setCircleStatus(circle,selectedStatus);
                        }

                        if (channelController != null && sequentialMode) {
                            channelController.updateChannelText(this);

                        } else if(channelController !=null && !sequentialMode){
                            channelController.advanceStimulator();
                        }

                        //process special case for for option "simultaneous time samples"
                        this.onCircleChanged(circle, previousStatus);
                    });

                    // Initialize status to 0 (unselected)
                    circleStatus.put(circle, 0);


                    // Set Color
                    circle.setStroke(Color.BLACK);
                    circle.setStrokeWidth(1);
                    circle.setStrokeType(StrokeType.INSIDE);
                    circle.setFill(unselectedColor);


                    // Set location of circle
                    circle.relocate(0,0);

                    final  int column = col;
                    final  int rowIndex = row;
                    final Circle mapped = circle;

                    //create text to display in the circle
                    final Text text;
                    final int number = count++;
                    if(channelNamesWithCoordinates){
                        // The coordinate label joins column and row digits, for example column 3,
                        // row 2 gives "32". Labels stop being unique once an index passes 9.
                        text = new Text(""+(column+1)+(rowIndex+1));
                    }
                    else {
                        text = new Text(Integer.toString(number));
                    }
                    text.setMouseTransparent(true);

                    circleToText.put(mapped,text);

                    //get circle from channel number e.g. 32
                    channelToCircle.put(number, mapped);

                    // Labels are parsed as integers, so a duplicate label overwrites an earlier
                    // circle in labelToCircle.
                    labelToCircle.put(Integer.parseInt(text.getText()),mapped);

                    //get channel number from circle
                    circleToChannel.put(mapped, number);

                    //Create StackPane and add circle and text to it
                    final StackPane stackPane;
                    stackPane = new StackPane();
                    stackPane.getChildren().addAll(circle,text);


                    //Add circle to the grid
                    this.add(stackPane,col,row);
                }
            }
        }
    }

    /**
     * Set the current status that will be assigned to the next selected
     * circle.
     * @param selectedStatus Current selected status (1: Op1; 2: Op2; 3:Op3; 4:Op4)
     */
    public void setSelectedStatus(int selectedStatus){
        this.selectedStatus = selectedStatus;
    }

    /**
     * Only used when a stimulation controller is set: keeps only one circle in
     * the current selected status and informs the controllers.
     * @param ch Affected circle
     * @param oldStatus Circle status before any action was taken on it
     *
     */
    private void onCircleChanged(Circle ch, int oldStatus){

        if(this.stimController ==  null){
            return;
        }

        //deselect other selected circles
        Set set = circleStatus.keySet();

        for(Iterator iter = set.iterator(); iter.hasNext();){
            Circle circle = (Circle)iter.next();
            // Status values are compared through unboxed Integer values, which matches the int
            // field.
            if(circleStatus.get(circle) ==  this.selectedStatus  && circle != ch) {
                setCircleStatus(circle, 0);
            }
        }

        //remove channel from the old status and add it to the new one
        if (this.channelController != null) {

            if (oldStatus != 0)
            {
                // The old status label is cleared before the new status label is set.
                this.channelController.forwardChannelText(this, oldStatus, "");
            }

            // For status 0 this sets the label of status 0 to the circle text.
            this.channelController.forwardChannelText(this, this.circleStatus.get(ch) ,this.circleToText.get(ch).getText());

        }

        //adjust UI for stim pane
        if(circleStatus.get(ch) != 0) {
            this.stimController.selectNextStimulator();
        }

    }

    /**
     * Deselect all channels from the provided status number by setting the
     * related circles to not selected.
     * @param colorStatus Number of the status to deselect
     */
    public void deselectStatus(int colorStatus){


        Set set = this.circleStatus.keySet();

        // set all circles with the status to status 0 (unselected)
        for(Iterator iter = set.iterator(); iter.hasNext();){
            Circle circle = (Circle)iter.next();
            if(circleStatus.get(circle) ==  colorStatus) {
                setCircleStatus(circle, 0);
                if(this.channelController != null) {
                    // The label is cleared once for each matching circle.
                    this.channelController.forwardChannelText(this, colorStatus ,"");
                }
            }
        }
    }

    /**
     * Set circle status and automatically set circle color and text color to default
     * @param ch Circle affected
     * @param status New status value (0: not selected,
     *                                 1: selected for Op1,
     *                                 2: selected for Op2,
     *                                 3: selected for Op3,
     *                                 4: selected for Op4)
     */
    private void setCircleStatus(Circle ch, int status){

            //Get color from status
            Color color = statusColors.get(status);

            // Set Color
            ch.setFill(color);

            // Set status number
            this.circleStatus.put(ch, status);

            updateTextColor(ch,status);
    }

    /**
     * Set color of the text. When circle not selected, text color will be set to black, otherwise
     * it will be set to white.
     * @param ch affected Circle
     * @param status current status of the circle
     */
    private void updateTextColor(Circle ch, int status){
        Text text = this.circleToText.get(ch);

        if(status == 0){
            text.setFill(Color.BLACK);
        }else{
            text.setFill(Color.WHITE);
        }
    }

    /**
     * Set channel to a determined state (selected or not)
     * @param channelSelect Number of the channel e.g. 31
     * @param status New status value (0: not selected,
     *                                 1: selected for Op1,
     *                                 2: selected for Op2,
     *                                 3: selected for Op3,
     *                                 4: selected for Op4)
     */
    public void setChannelStatus(int channelSelect, int status){

        // An unknown channel number gives a null circle, and setCircleStatus then throws.
        Circle ch = this.channelToCircle.get(channelSelect);
        setCircleStatus(ch, status);

        // This always reports 0 as the old status, so no previous status label is cleared.
        this.onCircleChanged(ch, 0);

    }

    /**
     * Set label to a determined state (selected or not)
     * @param channelSelect Number displayed in the circle e.g. 31
     * @param status new status
     */
    public void setLabelStatus(int channelSelect, int status){
        Circle ch = this.labelToCircle.get(channelSelect);
        // Unlike setChannelStatus, this does not notify the controllers.
        setCircleStatus(ch, status);
    }

    /**
     * Get the number of all selected channels
     *
     * @return List with Integer numbers of the selected channels
     */
    public ArrayList<Integer> getSelectedChannels(){

        ArrayList<Integer> tmp = new ArrayList<>();

        Set set = circleStatus.keySet();

        // get all channels with status different from 0 -->channels were selected
        for(Iterator iter = set.iterator(); iter.hasNext(); ){
            Circle circle = (Circle)iter.next();

            // The order follows the HashMap and not channel numbers.
            if(circleStatus.get(circle) != 0){
                tmp.add(circleToChannel.get(circle));
            }
        }
        return tmp;
    }

    /**
     * Get the colors of all selected channels
     *
     * @return List with the colors of the selected channels
     */
    public ArrayList<Color> getSelectedColors(){

        ArrayList<Color> tmp = new ArrayList<>();

        Set set = circleStatus.keySet();

        // get all channels with status different from 0 -->channels were selected
        for(Iterator iter = set.iterator(); iter.hasNext(); ){
            Circle circle = (Circle)iter.next();

            if(circleStatus.get(circle) != 0){
                tmp.add( (Color)circle.getFill() );
            }
        }
        return tmp;
    }

    /**
     * Get text of labels of all selected circles
     *
     * @return List with Strings of selected circles, sorted by channel number
     */
    public ArrayList<String> getSelectedLabels(){

        ArrayList<Integer> selectedChannels = new ArrayList<>();
        ArrayList<String> tmp = new ArrayList<>();

        Set set = circleStatus.keySet();

        // get all labels with status different from 0 --> channels were selected
        for(Iterator iter = set.iterator(); iter.hasNext(); ){
            Circle circle = (Circle)iter.next();
            if(circleStatus.get(circle) != 0){
                int ch = circleToChannel.get(circle);
                //Sort list with respect to the channel numbers (not the labels)
                //first selected channel
                if(!selectedChannels.isEmpty()) {
                    //List is sorted from lowest to highest --> append number to the end
                    if(selectedChannels.size() > 0 && selectedChannels.get(selectedChannels.size()-1) < ch ){
                        selectedChannels.add(ch);
                    }// Insert number where it corresponds to the sorting
                    else {
                        //Example of sorting: {1, 3, 5, 6} Append 4 --> iterates from end of list to start of list
                        //until 3 was found, then it is possible to add 4 at the position after 3 (also for other numbers)
                        boolean chAdded = false;
                        // The search starts at size-2 because the last element is already known to
                        // be not smaller than ch.
                        for (int i = selectedChannels.size() -2; i >= 0; i--) {
                            if (selectedChannels.get(i) < ch) {
                                selectedChannels.add(i+1, ch);
                                chAdded = true;
                                break;
                            }
                        }
                        //the number is the first on the list
                        if(!chAdded){
                            selectedChannels.add(0, ch);
                        }
                    }
                }else{
                    selectedChannels.add(ch);
                }
            }
        }

        //Assign labels to the sorted selected channels
        for(int i=0; i < selectedChannels.size(); i++){

            tmp.add(this.circleToText.get(this.channelToCircle.get(selectedChannels.get(i))).getText());
        }
        return tmp;
    }

    /**
     * Map to get channel number from circle
     *
     * @return The corresponding Map
     */
    public HashMap<Circle, Integer> getCircleChannel(){
        // The live map is returned, so changes made by callers affect the grid.
        return this.circleToChannel;
    }

    /**
     * Get HashMap with all circles and the corresponding status
     *
     * @return HashMap with status
     */
    public HashMap<Circle, Integer> getCircleStatus(){
        return this.circleStatus;
    }

    /**
     * Get HashMap with all circles and the corresponding number to display in the circle
     *
     * @return HashMap with text
     */
    public HashMap<Circle, Text> getCircleTexts(){
        return this.circleToText;
    }

    /**
     * Deselect all channels
     */
    public void deselectAll(){
        Set set = circleStatus.keySet();

        // set all circles to status 0 (unselected)
        for(Iterator iter = set.iterator(); iter.hasNext();){
            Circle circle = (Circle)iter.next();
            // Controllers are not notified, and channel labels are not cleared.
            setCircleStatus(circle,0);
        }
    }

    /**
     * Select all channels
     *
     */
    public void selectAll(){
        Set set = circleStatus.keySet();

        // set all circles to status 1
        for(Iterator iter = set.iterator(); iter.hasNext();){
            Circle circle = (Circle)iter.next();
            // Status 1 is always used, whatever the current selected status is.
            setCircleStatus(circle,1);
        }

    }

    /**
     * Set color for selected status
     *
     * @param number Color status (1: Op1, 2: Op2, 3:Op3, 4:Op4)
     *
     * @param color Color to set
     */
    public void setStatusColor(int number, Color color){
        // Numbers of 0 or less fall through to status 4.
        if(number > 4){
            return;
        }
        if(number == 1){
            this.putStatusColor(1, color);
        }
        else if(number == 2){
            this.putStatusColor(2, color);
        }
        else if(number == 3){
            this.putStatusColor(3, color);
        }
        else{
            this.putStatusColor(4, color);
        }

    }

    /**
     * Put the status color
     *
     * @param status Status number
     * @param color Color to set
     */
    private void putStatusColor(int status, Color color){
        statusColors.put(status, color);
    }

    /**
     * Set the stimulation channel selection controller that is informed about selected circles
     *
     * @param controller the stimulation channel controller
     */
    public void setStimController(Epix_StimulationChannelSelectionPaneController controller )
    {
        this.stimController = controller;
    }
}
