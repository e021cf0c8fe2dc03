/*
 * Drives a JavaFX panel where the user gives each of 64 channels one of four port roles (C, W, R,
 * WS) or leaves it free. The role shows as a circle color, and a table lists the resulting channel
 * combinations with editable labels. Channel buttons, eight row toggles, eight column toggles and
 * an arrow button all change roles through setChannelStatus. That method recolors the circle,
 * records the role in circleStatus and rebuilds that channel's table rows. getChannelSelection
 * packs the roles and range code into one int row, and setChannelSelection reads the same layout
 * back. The point-mode combo box limits which roles are allowed, and initialize must run first
 * because the other methods read the lists and statuses it fills.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.EisfeChannel;
import de.dalrero.mathdsp.mux.AbstractMuxConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class EISfe64ch1907SelectionPanelFx implements Initializable {
	
	
	//########################
	//Standard Values
	//########################
		//Channels Buttons and Circles
		private ArrayList<Circle> circles = new ArrayList<Circle>();
		/**
		 * Parallel to circles and chLabels: index i in each list belongs to channel i+1, and
		 * channel numbers in the table and selection array are this index plus one.
		 */
		private ArrayList<Button> chButtons = new ArrayList<Button>();
		private ArrayList<Label> chLabels = new ArrayList<Label>();
		/**
		 * Role code of each circle, using the status values below; after initialize every circle
		 * has an entry, which several methods unbox without a null check.
		 */
		private HashMap<Circle, Integer> circleStatus = new HashMap<Circle, Integer>();
		private ArrayList<ToggleButton> toggles = new ArrayList<ToggleButton>();
		/**
		 * Zero-based indices into circles that each toggle covers: row toggles take eight
		 * consecutive channels, column toggles take every eighth channel starting at their column.
		 */
		private HashMap<ToggleButton, int[]> toggleChannels = new HashMap<ToggleButton, int[]>();
		
		/**
		 * Fill color per role; setChannelStatus picks one of these from the status code.
		 */
		private Color colorFree = Color.WHITE;
		private Color colorCPort = Color.BLACK;
		private Color colorWPort = Color.RED;
		private Color colorRPort = Color.BLUE;
		private Color colorWSPort = Color.GREEN;
		
		
		//status: 0 --> free
		//1 --> cPort
		//2 --> wPort
		//3 --> rPort
		//4 --> wsPort	
		private int statusFree = 0;
		/**
		 * Role codes stored in circleStatus; getChannelSelection and setChannelSelection translate
		 * between these and the count-and-channel layout of the selection array.
		 */
		private int statusCPort = 1;
		private int statusWPort = 2;
		private int statusRPort = 3;
		private int statusWSPort = 4;
		
		


	/**
	 * Range choices; its items are the range constants themselves, which rangeIndex depends on
	 * when it compares by reference.
	 */
	@FXML
	private ComboBox<String> cbRange; 
	
	/**
	 * Role radio buttons; getSelectedPortStatus maps whichever one is selected to a role code.
	 */
	@FXML
	private RadioButton rbCPort;
	
	@FXML
	private RadioButton rbWPort;

	/**
	 * Row toggles, each covering eight consecutive channels as set up in toggleChannels.
	 */
	@FXML
	private ToggleButton tb9;

	@FXML
	private ToggleButton tb1;

	@FXML
	private ToggleButton tb17;

	@FXML
	private ToggleButton tb25;

	@FXML
	private ToggleButton tb33;

	@FXML
	private ToggleButton tb41;

	@FXML
	private ToggleButton tb49;

	@FXML
	private ToggleButton tb57;

	/**
	 * Column toggles, each covering one channel from every row.
	 */
	@FXML
	private ToggleButton tbAllCol1;

	@FXML
	private ToggleButton tbAllCol2;

	@FXML
	private ToggleButton tbAllCol3;

	@FXML
	private ToggleButton tbAllCol4;

	@FXML
	private ToggleButton tbAllCol5;

	@FXML
	private ToggleButton tbAllCol6;

	@FXML
	private ToggleButton tbAllCol7;

	@FXML
	private ToggleButton tbAllCol8;
	
	/**
	 * One row per expanded channel combination, with channel numbers stored as strings that other
	 * methods parse back with Integer.parseInt.
	 */
	@FXML
	private TableView<EisfeChannel> tvChannelLabels;
	
	@FXML
	private TableColumn<EisfeChannel, String> tcC;
	
	@FXML
	private TableColumn<EisfeChannel, String> tcW;
	
	@FXML
	private TableColumn<EisfeChannel, String> tcR;
	
	@FXML
	private TableColumn<EisfeChannel, String> tcWS;
	
	@FXML
	private TableColumn<EisfeChannel, String> tcLabel;
	

    /**
     * Per-channel circle, label and button, numbered 1 to 64; initialize gathers them into the
     * parallel lists.
     */
    @FXML
    private Circle cCh1;

    @FXML
    private Label lCh1;

    @FXML
    private Button bCh1;

    @FXML
    private Circle cCh2;

    @FXML
    private Label lCh2;

    @FXML
    private Button bCh2;

    @FXML
    private Circle cCh3;

    @FXML
    private Label lCh3;

    @FXML
    private Button bCh3;

    @FXML
    private Circle cCh4;

    @FXML
    private Label lCh4;

    @FXML
    private Button bCh4;

    @FXML
    private Circle cCh5;

    @FXML
    private Label lCh5;

    @FXML
    private Button bCh5;

    @FXML
    private Circle cCh6;

    @FXML
    private Label lCh6;

    @FXML
    private Button bCh6;

    @FXML
    private Circle cCh7;

    @FXML
    private Label lCh7;

    @FXML
    private Button bCh7;

    @FXML
    private Circle cCh8;

    @FXML
    private Label lCh8;

    @FXML
    private Button bCh8;

    @FXML
    private Circle cCh9;

    @FXML
    private Label lCh9;

    @FXML
    private Button bCh9;

    @FXML
    private Circle cCh10;

    @FXML
    private Label lCh10;

    @FXML
    private Button bCh10;

    @FXML
    private Circle cCh11;

    @FXML
    private Label lCh11;

    @FXML
    private Button bCh11;

    @FXML
    private Circle cCh12;

    @FXML
    private Label lCh12;

    @FXML
    private Button bCh12;

    @FXML
    private Circle cCh13;

    @FXML
    private Label lCh13;

    @FXML
    private Button bCh13;

    @FXML
    private Circle cCh14;

    @FXML
    private Label lCh14;

    @FXML
    private Button bCh14;

    @FXML
    private Circle cCh15;

    @FXML
    private Label lCh15;

    @FXML
    private Button bCh15;

    @FXML
    private Circle cCh16;

    @FXML
    private Label lCh16;

    @FXML
    private Button bCh16;

    @FXML
    private Circle cCh17;

    @FXML
    private Label lCh17;

    @FXML
    private Button bCh17;

    @FXML
    private Circle cCh18;

    @FXML
    private Label lCh18;

    @FXML
    private Button bCh18;

    @FXML
    private Circle cCh19;

    @FXML
    private Label lCh19;

    @FXML
    private Button bCh19;

    @FXML
    private Circle cCh20;

    @FXML
    private Label lCh20;

    @FXML
    private Button bCh20;

    @FXML
    private Circle cCh21;

    @FXML
    private Label lCh21;

    @FXML
    private Button bCh21;

    @FXML
    private Circle cCh22;

    @FXML
    private Label lCh22;

    @FXML
    private Button bCh22;

    @FXML
    private Circle cCh23;

    @FXML
    private Label lCh23;

    @FXML
    private Button bCh23;

    @FXML
    private Circle cCh24;

    @FXML
    private Label lCh24;

    @FXML
    private Button bCh24;

    @FXML
    private Circle cCh25;

    @FXML
    private Label lCh25;

    @FXML
    private Button bCh25;

    @FXML
    private Circle cCh26;

    @FXML
    private Label lCh26;

    @FXML
    private Button bCh26;

    @FXML
    private Circle cCh27;

    @FXML
    private Label lCh27;

    @FXML
    private Button bCh27;

    @FXML
    private Circle cCh28;

    @FXML
    private Label lCh28;

    @FXML
    private Button bCh28;

    @FXML
    private Circle cCh29;

    @FXML
    private Label lCh29;

    @FXML
    private Button bCh29;

    @FXML
    private Circle cCh30;

    @FXML
    private Label lCh30;

    @FXML
    private Button bCh30;

    @FXML
    private Circle cCh31;

    @FXML
    private Label lCh31;

    @FXML
    private Button bCh31;

    @FXML
    private Circle cCh32;

    @FXML
    private Label lCh32;

    @FXML
    private Button bCh32;

    @FXML
    private Circle cCh33;

    @FXML
    private Label lCh33;

    @FXML
    private Button bCh33;

    @FXML
    private Circle cCh34;

    @FXML
    private Label lCh34;

    @FXML
    private Button bCh34;

    @FXML
    private Circle cCh35;

    @FXML
    private Label lCh35;

    @FXML
    private Button bCh35;

    @FXML
    private Circle cCh36;

    @FXML
    private Label lCh36;

    @FXML
    private Button bCh36;

    @FXML
    private Circle cCh37;

    @FXML
    private Label lCh37;

    @FXML
    private Button bCh37;

    @FXML
    private Circle cCh38;

    @FXML
    private Label lCh38;

    @FXML
    private Button bCh38;

    @FXML
    private Circle cCh39;

    @FXML
    private Label lCh39;

    @FXML
    private Button bCh39;

    @FXML
    private Circle cCh40;

    @FXML
    private Label lCh40;

    @FXML
    private Button bCh40;

    @FXML
    private Circle cCh41;

    @FXML
    private Label lCh41;

    @FXML
    private Button bCh41;

    @FXML
    private Circle cCh42;

    @FXML
    private Label lCh42;

    @FXML
    private Button bCh42;

    @FXML
    private Circle cCh43;

    @FXML
    private Label lCh43;

    @FXML
    private Button bCh43;

    @FXML
    private Circle cCh44;

    @FXML
    private Label lCh44;

    @FXML
    private Button bCh44;

    @FXML
    private Circle cCh45;

    @FXML
    private Label lCh45;

    @FXML
    private Button bCh45;

    @FXML
    private Circle cCh46;

    @FXML
    private Label lCh46;

    @FXML
    private Button bCh46;

    @FXML
    private Circle cCh47;

    @FXML
    private Label lCh47;

    @FXML
    private Button bCh47;

    @FXML
    private Circle cCh48;

    @FXML
    private Label lCh48;

    @FXML
    private Button bCh48;

    @FXML
    private Circle cCh49;

    @FXML
    private Label lCh49;

    @FXML
    private Button bCh49;

    @FXML
    private Circle cCh50;

    @FXML
    private Label lCh50;

    @FXML
    private Button bCh50;

    @FXML
    private Circle cCh51;

    @FXML
    private Label lCh51;

    @FXML
    private Button bCh51;

    @FXML
    private Circle cCh52;

    @FXML
    private Label lCh52;

    @FXML
    private Button bCh52;

    @FXML
    private Circle cCh53;

    @FXML
    private Label lCh53;

    @FXML
    private Button bCh53;

    @FXML
    private Circle cCh54;

    @FXML
    private Label lCh54;

    @FXML
    private Button bCh54;

    @FXML
    private Circle cCh55;

    @FXML
    private Label lCh55;

    @FXML
    private Button bCh55;

    @FXML
    private Circle cCh56;

    @FXML
    private Label lCh56;

    @FXML
    private Button bCh56;

    @FXML
    private Circle cCh57;

    @FXML
    private Label lCh57;

    @FXML
    private Button bCh57;

    @FXML
    private Circle cCh58;

    @FXML
    private Label lCh58;

    @FXML
    private Button bCh58;

    @FXML
    private Circle cCh59;

    @FXML
    private Label lCh59;

    @FXML
    private Button bCh59;

    @FXML
    private Circle cCh60;

    @FXML
    private Label lCh60;

    @FXML
    private Button bCh60;

    @FXML
    private Circle cCh61;

    @FXML
    private Label lCh61;

    @FXML
    private Button bCh61;

    @FXML
    private Circle cCh62;

    @FXML
    private Label lCh62;

    @FXML
    private Button bCh62;

    @FXML
    private Circle cCh63;

    @FXML
    private Label lCh63;

    @FXML
    private Button bCh63;

    @FXML
    private Circle cCh64;

    @FXML
    private Label lCh64;

    @FXML
    private Button bCh64;
    
    /**
     * Button that fills or clears all 64 channels at once through onButtonAction.
     */
    @FXML
    private Button bArrowButton;
    
    @FXML
    private Label lRange;
    
    @FXML
    private Label lConfig;
    
    /**
     * Point-mode selector; its item order matches portConfigs, and any value change runs
     * applyConfiguration.
     */
    @FXML
    private ComboBox<String> cbConfig;
	
	@FXML
	private RadioButton rbRPort;
	
	@FXML
	private RadioButton rbWSPort;
	


    
    /**
     * Point-mode codes in cbConfig order, so the selected index picks the code: index 0 gives 1,
     * index 1 gives 3, index 2 gives 2. Code 1 allows neither R nor WS, code 3 allows R but not
     * WS, and code 2 allows both.
     */
    private int[] portConfigs = new int[] {1,3,2};
    
    /**
     * Builds the parallel lists, wires handlers and fills the combo boxes; the order matters
     * because setChannelStatus and the cbConfig listener read state set up earlier in this method.
     */
    @Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		// List order defines channel numbering: position 0 is channel 1.
		circles.add(cCh1);
		circles.add(cCh2);
		circles.add(cCh3);
		circles.add(cCh4);
		circles.add(cCh5);
		circles.add(cCh6);
		circles.add(cCh7);
		circles.add(cCh8);
		circles.add(cCh9);
		circles.add(cCh10);
		circles.add(cCh11);
		circles.add(cCh12);
		circles.add(cCh13);
		circles.add(cCh14);
		circles.add(cCh15);
		circles.add(cCh16);
		circles.add(cCh17);
		circles.add(cCh18);
		circles.add(cCh19);
		circles.add(cCh20);
		circles.add(cCh21);
		circles.add(cCh22);
		circles.add(cCh23);
		circles.add(cCh24);
		circles.add(cCh25);
		circles.add(cCh26);
		circles.add(cCh27);
		circles.add(cCh28);
		circles.add(cCh29);
		circles.add(cCh30);
		circles.add(cCh31);
		circles.add(cCh32);
		circles.add(cCh33);
		circles.add(cCh34);
		circles.add(cCh35);
		circles.add(cCh36);
		circles.add(cCh37);
		circles.add(cCh38);
		circles.add(cCh39);
		circles.add(cCh40);
		circles.add(cCh41);
		circles.add(cCh42);
		circles.add(cCh43);
		circles.add(cCh44);
		circles.add(cCh45);
		circles.add(cCh46);
		circles.add(cCh47);
		circles.add(cCh48);
		circles.add(cCh49);
		circles.add(cCh50);
		circles.add(cCh51);
		circles.add(cCh52);
		circles.add(cCh53);
		circles.add(cCh54);
		circles.add(cCh55);
		circles.add(cCh56);
		circles.add(cCh57);
		circles.add(cCh58);
		circles.add(cCh59);
		circles.add(cCh60);
		circles.add(cCh61);
		circles.add(cCh62);
		circles.add(cCh63);
		circles.add(cCh64);

		
		
		chButtons.add(bCh1);
		chButtons.add(bCh2);
		chButtons.add(bCh3);
		chButtons.add(bCh4);
		chButtons.add(bCh5);
		chButtons.add(bCh6);
		chButtons.add(bCh7);
		chButtons.add(bCh8);
		chButtons.add(bCh9);
		chButtons.add(bCh10);
		chButtons.add(bCh11);
		chButtons.add(bCh12);
		chButtons.add(bCh13);
		chButtons.add(bCh14);
		chButtons.add(bCh15);
		chButtons.add(bCh16);
		chButtons.add(bCh17);
		chButtons.add(bCh18);
		chButtons.add(bCh19);
		chButtons.add(bCh20);
		chButtons.add(bCh21);
		chButtons.add(bCh22);
		chButtons.add(bCh23);
		chButtons.add(bCh24);
		chButtons.add(bCh25);
		chButtons.add(bCh26);
		chButtons.add(bCh27);
		chButtons.add(bCh28);
		chButtons.add(bCh29);
		chButtons.add(bCh30);
		chButtons.add(bCh31);
		chButtons.add(bCh32);
		chButtons.add(bCh33);
		chButtons.add(bCh34);
		chButtons.add(bCh35);
		chButtons.add(bCh36);
		chButtons.add(bCh37);
		chButtons.add(bCh38);
		chButtons.add(bCh39);
		chButtons.add(bCh40);
		chButtons.add(bCh41);
		chButtons.add(bCh42);
		chButtons.add(bCh43);
		chButtons.add(bCh44);
		chButtons.add(bCh45);
		chButtons.add(bCh46);
		chButtons.add(bCh47);
		chButtons.add(bCh48);
		chButtons.add(bCh49);
		chButtons.add(bCh50);
		chButtons.add(bCh51);
		chButtons.add(bCh52);
		chButtons.add(bCh53);
		chButtons.add(bCh54);
		chButtons.add(bCh55);
		chButtons.add(bCh56);
		chButtons.add(bCh57);
		chButtons.add(bCh58);
		chButtons.add(bCh59);
		chButtons.add(bCh60);
		chButtons.add(bCh61);
		chButtons.add(bCh62);
		chButtons.add(bCh63);
		chButtons.add(bCh64);
		
		chLabels.add(lCh1);
		chLabels.add(lCh2);
		chLabels.add(lCh3);
		chLabels.add(lCh4);
		chLabels.add(lCh5);
		chLabels.add(lCh6);
		chLabels.add(lCh7);
		chLabels.add(lCh8);
		chLabels.add(lCh9);
		chLabels.add(lCh10);
		chLabels.add(lCh11);
		chLabels.add(lCh12);
		chLabels.add(lCh13);
		chLabels.add(lCh14);
		chLabels.add(lCh15);
		chLabels.add(lCh16);
		chLabels.add(lCh17);
		chLabels.add(lCh18);
		chLabels.add(lCh19);
		chLabels.add(lCh20);
		chLabels.add(lCh21);
		chLabels.add(lCh22);
		chLabels.add(lCh23);
		chLabels.add(lCh24);
		chLabels.add(lCh25);
		chLabels.add(lCh26);
		chLabels.add(lCh27);
		chLabels.add(lCh28);
		chLabels.add(lCh29);
		chLabels.add(lCh30);
		chLabels.add(lCh31);
		chLabels.add(lCh32);
		chLabels.add(lCh33);
		chLabels.add(lCh34);
		chLabels.add(lCh35);
		chLabels.add(lCh36);
		chLabels.add(lCh37);
		chLabels.add(lCh38);
		chLabels.add(lCh39);
		chLabels.add(lCh40);
		chLabels.add(lCh41);
		chLabels.add(lCh42);
		chLabels.add(lCh43);
		chLabels.add(lCh44);
		chLabels.add(lCh45);
		chLabels.add(lCh46);
		chLabels.add(lCh47);
		chLabels.add(lCh48);
		chLabels.add(lCh49);
		chLabels.add(lCh50);
		chLabels.add(lCh51);
		chLabels.add(lCh52);
		chLabels.add(lCh53);
		chLabels.add(lCh54);
		chLabels.add(lCh55);
		chLabels.add(lCh56);
		chLabels.add(lCh57);
		chLabels.add(lCh58);
		chLabels.add(lCh59);
		chLabels.add(lCh60);
		chLabels.add(lCh61);
		chLabels.add(lCh62);
		chLabels.add(lCh63);
		chLabels.add(lCh64);
		
		
		// chButtons.size() bounds this loop over chLabels, so both lists must hold the same 64
		// entries.
		for (int i = 0; i < chButtons.size(); i++){
			chLabels.get(i).getStyleClass().add("label-black-transparent");
		}

		
		for (int i = 0; i < chButtons.size(); i++){
			// Copy of i, since the lambda can only capture an effectively final variable.
			final int index = i;
			// Buttons get no border, radius or background of their own.
			chButtons.get(i).setStyle("-fx-border-color: transparent; -fx-border-width: 0; -fx-background-radius: 0; -fx-background-color: transparent;");
			// A click toggles the channel: if the channel already has the selected role it is
			// freed, otherwise it is given the selected role.
			chButtons.get(i).setOnAction(e -> {
												Circle circle = circles.get(index);
												// Channels with no entry in circleStatus are
												// ignored; after initialize every channel has one.
												if (circleStatus.get(circle) != null) {
													int status = circleStatus.get(circle);
													int newStatus;
													// && binds tighter than ||, so the unbracketed R and
													// WS clauses still pair each radio with its own
													// role.
													if ((rbCPort.isSelected() && status == statusCPort) || (rbWPort.isSelected() && status == statusWPort) || rbRPort.isSelected() && status == statusRPort || rbWSPort.isSelected() && status == statusWSPort){
														newStatus = 0;
													}else if (rbCPort.isSelected()){
														// Only one C channel is kept. The selection row
														// lists C channels right after its five header
														// values, so [0][5] is the existing C channel, and
														// it is freed first. Example: with C on channel 3,
														// clicking channel 10 while C is selected frees
														// channel 3 and makes channel 10 C.
														if (getChannelSelection().length != 0) {
															if (getChannelSelection()[0][1] != 0) {
																int otherChannel = getChannelSelection()[0][5];
																setChannelStatus(circles.get(otherChannel-1), 0);

															}	
														}
														newStatus = statusCPort;
													}else if (rbWPort.isSelected()){
														newStatus = statusWPort;
													}else if (rbRPort.isSelected()){
														newStatus = statusRPort;
													}else {
														newStatus = statusWSPort;
													}
													setChannelStatus(circle, newStatus);
													// Keeps each row and column toggle shown as selected
													// exactly when all its channels carry the selected
													// role.
													refreshToggles();
												}
				
											});
		}
		
		// Row toggles map to blocks of eight zero-based indices: tb9 covers indices 8 to 15, which
		// are channels 9 to 16.
		toggles.add(tb1);
		toggleChannels.put(tb1, new int[] {0,1,2,3,4,5,6,7});
		toggles.add(tb9);
		toggleChannels.put(tb9, new int[] {8,9,10,11,12,13,14,15});
		toggles.add(tb17);
		toggleChannels.put(tb17, new int[] {16,17,18,19,20,21,22,23});
		toggles.add(tb25);
		toggleChannels.put(tb25, new int[] {24,25,26,27,28,29,30,31});
		toggles.add(tb33);
		toggleChannels.put(tb33, new int[] {32,33,34,35,36,37,38,39});
		toggles.add(tb41);
		toggleChannels.put(tb41, new int[] {40,41,42,43,44,45,46,47});
		toggles.add(tb49);
		toggleChannels.put(tb49, new int[] {48,49,50,51,52,53,54,55});
		toggles.add(tb57);
		toggleChannels.put(tb57, new int[] {56,57,58,59,60,61,62,63}); 
		
		// Column toggles take stride-eight indices: tbAllCol2 covers 1, 9, up to 57, which are
		// channels 2, 10, up to 58.
		toggles.add(tbAllCol1);
		toggleChannels.put(tbAllCol1, new int[] {0,8,16,24,32,40,48,56}); 
		toggles.add(tbAllCol2);
		toggleChannels.put(tbAllCol2, new int[] {1,9,17,25,33,41,49,57}); 
		toggles.add(tbAllCol3);
		toggleChannels.put(tbAllCol3, new int[] {2,10,18,26,34,42,50,58});
		toggles.add(tbAllCol4);
		toggleChannels.put(tbAllCol4, new int[] {3,11,19,27,35,43,51,59});
		toggles.add(tbAllCol5);
		toggleChannels.put(tbAllCol5, new int[] {4,12,20,28,36,44,52,60});
		toggles.add(tbAllCol6);
		toggleChannels.put(tbAllCol6, new int[] {5,13,21,29,37,45,53,61});
		toggles.add(tbAllCol7);
		toggleChannels.put(tbAllCol7, new int[] {6,14,22,30,38,46,54,62});
		toggles.add(tbAllCol8);
		toggleChannels.put(tbAllCol8, new int[] {7,15,23,31,39,47,55,63});
		
		lRange.getStyleClass().add("label-black-transparent");
		lConfig.getStyleClass().add("label-black-transparent");
		
		rbCPort.getStyleClass().add("label-black-transparent");
		rbWPort.getStyleClass().add("label-red-transparent");
		rbRPort.getStyleClass().add("label-blue-transparent");
		rbWSPort.getStyleClass().add("label-green-transparent");
		
		
		
		// Every channel starts free. This runs before cbConfig has items, so updateChannelRows
		// sees no selected index and skips getChannelSelection, which would otherwise unbox a null
		// for channels later in this loop and throw.
		for (int i = 0; i < circles.size(); i++) {
			setChannelStatus(circles.get(i), statusFree);
		}
		
		for (int i = 0; i < toggles.size(); i++){
			// The event source is the clicked toggle, whose isSelected already holds the new state
			// when onButtonAction reads it.
			toggles.get(i).setOnAction(e -> onButtonAction((ToggleButton) e.getSource()));
		}
		

		
		// The arrow button uses the same handler; because it is not a ToggleButton, it takes the
		// whole-grid branch.
		bArrowButton.setOnAction(e -> onButtonAction((Button) e.getSource()));
	
		

		// Item order matches rangeIndex: the first item is code 1 and the last is code 8.
		cbRange.getItems().addAll(new String[]{Eis64ChDevice.RES_100R,
												Eis64ChDevice.RES_1K, 
												Eis64ChDevice.RES_10K, 
												Eis64ChDevice.RES_100K,
												Eis64ChDevice.RES_1M, 
												Eis64ChDevice.RES_10M, 
												Eis64ChDevice.RES_100M, 
												Eis64ChDevice.RES_1G} );
		
		// Preselecting the first range means getChannelSelection reports code 1 until the user
		// picks another range.
		cbRange.getSelectionModel().select(0);
		for (int i = 0; i < portConfigs.length; i++) {
			// Item text comes from AbstractMuxConfig.pointModeName for each code, in portConfigs
			// order.
			cbConfig.getItems().add(AbstractMuxConfig.pointModeName(portConfigs[i]));
		
		}
		// Any value change, whether from the user or from setChannelSelection, reapplies the
		// mode's role limits.
		cbConfig.valueProperty().addListener(new ChangeListener() {
		@Override
		public final void changed(ObservableValue arg0, Object arg1, Object arg2) {
			applyConfiguration();
			
		}});
		
		// Selecting index 0 fires the listener, so applyConfiguration runs once with code 1 and
		// disables the R and WS radios; all channels already have a status at this point.
		cbConfig.getSelectionModel().select(0);
		
		
tvChannelLabels.getStyleClass().add("table-view-BlackText");
// Each column reads the EisfeChannel property of the given name through PropertyValueFactory.
tcC.setCellValueFactory(new PropertyValueFactory<EisfeChannel, String>("c"));
tcW.setCellValueFactory(new PropertyValueFactory<EisfeChannel, String>("w"));
tcR.setCellValueFactory(new PropertyValueFactory<EisfeChannel, String>("r"));
tcWS.setCellValueFactory(new PropertyValueFactory<EisfeChannel, String>("ws"));
tcLabel.setCellValueFactory(new PropertyValueFactory<EisfeChannel, String>("label"));
// The label column edits in place with a text field, and committed edits go to
// ChannelLabelCommitHandler, which is built with this controller.
tcLabel.setCellFactory(TextFieldTableCell.forTableColumn());
tcLabel.setOnEditCommit(new ChannelLabelCommitHandler(this));
		
	}
	
	/**
	 * Adds one table row; the argument order is C, R, WS, W, then label.
	 */
	private void addChannelRow(String c, String r, String ws, String w, String label) {
		tvChannelLabels.getItems().add(new EisfeChannel(c, r, ws, w, label));
	}

	
	/**
	 * Enforces the role limits of the selected point mode. It needs a selected cbConfig item,
	 * since that index goes straight into portConfigs.
	 */
	private void applyConfiguration() {
		int config = portConfigs[cbConfig.getSelectionModel().getSelectedIndex()];
		// R is usable in modes 3 and 2, WS only in mode 2.
		rbRPort.setDisable(!(((config == 3) || (config == 2))));
		
		// When the selected radio's role is no longer allowed, the selection falls back to W,
		// which no mode disables.
		if (((config == 1) && rbRPort.isSelected()) || ((config != 2) && rbWSPort.isSelected())) {
			rbWPort.setSelected(true);
		}
		rbWSPort.setDisable(!(config == 2));
		
		// Modes 3 and 1 free all WS channels, and mode 1 also frees R channels. Replacing the
		// value of an existing key is not a structural change to a HashMap, so the iterator stays
		// valid while setChannelStatus writes into circleStatus.
		if (config == 3 || config == 1) {
			Iterator it = circleStatus.entrySet().iterator();
			while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
				if (((int)pair.getValue() == statusWSPort) || ((int)pair.getValue() == statusRPort && config == 1)) {
				setChannelStatus((Circle) pair.getKey(), statusFree);
				}
			
			}
			// Re-apply the remaining port statuses so the channel rows are rebuilt
			it = circleStatus.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				// Mode 3 re-sets R channels and mode 1 re-sets W channels; each call removes and
				// re-adds that channel's rows under the new role counts.
				if ((int)pair.getValue() == statusRPort && config == 3) {
					setChannelStatus((Circle) pair.getKey(), statusRPort);
				}else if ((int)pair.getValue() == statusWPort && config == 1) {
					setChannelStatus((Circle) pair.getKey(), statusWPort);
				}
			}
		}
		//Delete last measurement Infos when point mode changes
		if (getChannelSelection().length > 0 ) {
			// Index 2 is the R count and index 3 the WS count, so the table is cleared in mode 3
			// when no channel is R and in mode 2 when no channel is WS.
			if ((config == 3 && getChannelSelection()[0][2] == 0) || (config == 2 && getChannelSelection()[0][3] == 0)) {
				tvChannelLabels.getItems().clear();
			}
		}
    }
	/**
	 * Returns the shown point-mode text, or null while nothing is selected.
	 */
	public final String getConfig() {
		return cbConfig.getSelectionModel().getSelectedItem();
	}
    
	/**
	 * Applies the selected role to a group of channels: the whole grid for the arrow button, or
	 * the toggle's eight channels for a toggle.
	 */
	private void onButtonAction(Object button) {
		int status = getSelectedPortStatus();
		if (!(button instanceof ToggleButton)) {
			// Arrow rule: if any channel is free, only the free channels get the role. If none is
			// free and all already carry the role, all are freed; otherwise every channel is
			// overwritten. Example: with all 64 channels W and W selected, one press frees the
			// whole grid.
			boolean freeChannel = false;
			for (int i = 0; i < circles.size(); i++) {
				if (circleStatus.get(circles.get(i)) == 0) {
					freeChannel = true;
					break;
				}	
			}
			boolean sameColor = true;
			if (!freeChannel) {
				for (int i = 0; i < circles.size(); i++) {
					if (circleStatus.get(circles.get(i)) != status) {
						sameColor = false;
						break;
					}
				}
			}
			
			for (int i = 0; i < circles.size(); i++) {
				if (!freeChannel && sameColor) {
					setChannelStatus(circles.get(i), statusFree);
				}else if (freeChannel && circleStatus.get(circles.get(i)) != 0) {

				}else {
					setChannelStatus(circles.get(i), status);
				}
			}
		}else {
			// Toggle rule: when switched on, the free channels in the group get the role, or all
			// eight are overwritten if none is free; when switched off, all eight are freed
			// whatever their role.
			int[] channelIndices = toggleChannels.get(button);
			boolean selected;
			if (selected = ((ToggleButton)button).isSelected()) {
				boolean freeChannel = false;
				for (int i = 0; i < channelIndices.length; i++) {
					if (circleStatus.get(circles.get(channelIndices[i])) == 0) {
						freeChannel = true;
						break;
					}	
				}
				for (int i = 0; i < channelIndices.length; i++) {
					if (freeChannel && circleStatus.get(circles.get(channelIndices[i])) != 0) {

					}else {
						setChannelStatus(circles.get(channelIndices[i]), status);
					}
				}
			}else {
				for (int i = 0; i < channelIndices.length; i++) {
					setChannelStatus(circles.get(channelIndices[i]), statusFree);
				}
			}	
		}
		// Re-syncs every toggle with the new channel roles.
		refreshToggles();
	}
	/**
	 * setSelected does not fire the toggles' action handlers, so syncing here does not re-enter
	 * onButtonAction.
	 */
	private void refreshToggles() {
		for (int i = 0; i < toggles.size(); i++) {
			if (toggles.get(i) instanceof ToggleButton) {
				toggles.get(i).setSelected(isToggleFullyActive(toggles.get(i)));
			}
		}	
	}
	
	/**
	 * True only when each of the toggle's eight channels has the role of the currently selected
	 * radio; the first mismatch returns false.
	 */
	private boolean isToggleFullyActive(ToggleButton button) {
		int[] channelIndices = toggleChannels.get(button);
		int status = getSelectedPortStatus();
		for (int i = 0; i < channelIndices.length; i++) {

			if (circleStatus.get(circles.get(channelIndices[i])) != status) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Falls back to WS when none of the other three radios is selected.
	 */
	private int getSelectedPortStatus() {
		if (rbCPort.isSelected()) {
			return statusCPort;
		}else if (rbWPort.isSelected()) {
			return statusWPort;
		}else if (rbRPort.isSelected()) {
			return statusRPort;
		}else {
			return statusWSPort;
		}
				
	}
	
	/**
	 * The single point through which a channel's role changes: it colors the circle, sets the
	 * label text black on a free channel and white otherwise, records the role and rebuilds the
	 * table rows.
	 */
	private void setChannelStatus(Circle ch, int status) {
		Color color;
		if (status == statusFree){
			color = colorFree;
		}else if (status == statusCPort){
			color = colorCPort;
		}else if (status == statusWPort){
			color = colorWPort;
		}else if (status == statusRPort) {
			color = colorRPort;
		}else {
			// Any code other than 0 to 3 gets the WS color.
			color = colorWSPort;
		}
        ch.setFill(color);
        int index = circles.indexOf(ch);
        if (status == statusFree) {
        	chLabels.get(index).setTextFill(Color.BLACK);
        }else {
        	chLabels.get(index).setTextFill(Color.WHITE);
        }
		// Recorded before updateChannelRows, which reads roles back through getChannelSelection
		// and must see the new one.
		circleStatus.put(ch, status);
		updateChannelRows(ch, status);
	}
	
	/**
	 * Copies labels onto existing rows whose key matches; map keys are int arrays laid out as
	 * range code, C, R, WS, W.
	 */
	public final void setChannelLabels(HashMap<int[], String> channelLabels) {
		ObservableList<EisfeChannel> rows = tvChannelLabels.getItems();
		for (int i = 0; i < rows.size(); i++) {
			// Channel numbers are parsed back from the row's strings, while the range code comes
			// from the current cbRange selection rather than from the row.
			int[] channel = new int[] {rangeIndex(cbRange.getSelectionModel().getSelectedItem()), 
									   Integer.parseInt(rows.get(i).getC()), 
									   Integer.parseInt(rows.get(i).getR()), 
									   Integer.parseInt(rows.get(i).getWs()), 
									   Integer.parseInt(rows.get(i).getW())};
			// int[] keys hash by identity, so get() with a newly built array would not find them;
			// each key is instead compared by content through MathUtil.arraysEqual.
			for (int[] key: channelLabels.keySet()) {
			if (MathUtil.arraysEqual(key, channel)) {
				rows.get(i).setLabel(channelLabels.get(key));
				}
			}
		}
	}
	
	private void updateChannelRows(Circle ch, int status) {

        int channelInt;
        // The channel number is the list index plus one, kept as an int for comparing against
        // pairs and as a string for comparing against row cells.
        String channel = Integer.toString(channelInt = circles.indexOf(ch)+1);
        
		ObservableList<EisfeChannel> rows = tvChannelLabels.getItems();
		// Rows are collected first and removed afterwards, so the removals do not shift the
		// indices the scan relies on.
		ArrayList<EisfeChannel> rowsToDelete = new ArrayList<EisfeChannel>();
		
		for (int i = 0; i < rows.size(); i++) {
			// Every row naming this channel in any column is removed whatever the new role, so a
			// freed channel leaves no rows.
			if (rows.get(i).getC().equals(channel) || rows.get(i).getW().equals(channel) || rows.get(i).getWs().equals(channel) || rows.get(i).getR().equals(channel)) {
			rowsToDelete.add(rows.get(i));
			}
		}
		for (int i = 0; i < rowsToDelete.size(); i++) {
			tvChannelLabels.getItems().remove(rowsToDelete.get(i));
		}
		// Skipped while cbConfig has no selection, as during the first pass of initialize.
		if (cbConfig.getSelectionModel().getSelectedIndex() != -1) { 
			int config = portConfigs[cbConfig.getSelectionModel().getSelectedIndex()];
			getChannelSelection();
			if (getChannelSelection().length > 0) {
				int[] channels = getChannelSelection()[0];
				
				// Rows are rebuilt only when the channel has a role and the mode's required roles
				// all exist: mode 1 needs C and W, mode 3 also needs R, and mode 2 also needs R
				// and WS. Indices 1 to 4 of the selection row hold the C, R, WS and W counts.
				if (status != 0 && channels.length > 4 && ((config == 1 && channels[1] > 0 && channels[4] > 0) || ((config == 3) && channels[1] > 0 && channels[4] > 0 && channels[2] > 0) || (config == 2 && channels[1] > 0 && channels[4] > 0 && channels[2] > 0 && channels[3] > 0))) {

					
					// In each expanded pair this code reads index 1 as C, 2 as R, 3 as WS and 4 as
					// W, and only pairs containing this channel get a row.
					int[][] channelPairs = Eis64ChDevice.expandChannelPairs(getChannelSelection());
	
					for (int i = 0; i < channelPairs.length; i++) {
						if (channelPairs[i][1] == channelInt || channelPairs[i][2] == channelInt|| channelPairs[i][3] == channelInt || channelPairs[i][4] == channelInt) {
							// Default label example: a pair with C 1, R 2, WS 3 and W 5 becomes
							// C1_W5_R2_WS3.
							String defaultLabel = "C" + Integer.toString(channelPairs[i][1]) + "_W" + Integer.toString(channelPairs[i][4]) + "_R" + Integer.toString(channelPairs[i][2]) + "_WS" + Integer.toString(channelPairs[i][3]);
							addChannelRow(Integer.toString(channelPairs[i][1]),Integer.toString(channelPairs[i][2]), Integer.toString(channelPairs[i][3]), Integer.toString(channelPairs[i][4]), defaultLabel);
						}
					}
				}
			}
		}
	}
	
	
	
		
	/**
	 * Packs the roles into one row: range code, then the counts of C, R, WS and W, then the
	 * 1-based channel numbers of each role in that same order, ascending within each group.
	 * Example: range code 2, C on channel 1 and W on channels 5 and 6 give [2, 1, 0, 0, 2, 1, 5,
	 * 6].
	 */
	public final int[][] getChannelSelection(){
		int cPorts = 0;
		int wPorts = 0;
		int rPorts = 0;
		int wsPorts = 0;
		ArrayList<Integer> cPortsCh = new ArrayList<Integer>();
		ArrayList<Integer> wPortsCh = new ArrayList<Integer>();
		ArrayList<Integer> rPortsCh = new ArrayList<Integer>();
		ArrayList<Integer> wsPortsCh = new ArrayList<Integer>();
		int status;
		for (int i = 0; i < circles.size(); i++) {
			// Unboxes without a null check, so every circle must already have a status.
			status = circleStatus.get(circles.get(i));
			if (status == statusCPort) {
				cPorts ++;
				cPortsCh.add(i+1);
			}else if (status == statusWPort) {
				wPorts ++;
				wPortsCh.add(i+1);
			}else if (status == statusRPort) {
				rPorts ++;
				rPortsCh.add(i+1);
			}else if (status == statusWSPort) {
				wsPorts ++;
				wsPortsCh.add(i+1);
			}
		}
		//Return empty 2-Dim Array if no port is set
		if (cPorts <= 0 && wPorts <= 0 && wsPorts <= 0 && rPorts <= 0) {
			// With no role set, the result has no rows, which callers test through length.
			return new int[0][0];
		}else {
			// The length is the five header values plus one slot per assigned channel.
			int[][] data = new int[1][cPorts + 5 + wPorts+rPorts+wsPorts];
			//data[0][0] --> Range
			//data[0][1] --> Number of C Ports
			//data[0][2] --> Number of R Ports
			//data[0][3] --> Number of WS Ports
			//data[0][4] --> Number of W Ports
			int pos = 0;
			data[0][pos++] = rangeIndex(cbRange.getSelectionModel().getSelectedItem());
			data[0][pos++] = cPorts;
			data[0][pos++] = rPorts;
			data[0][pos++] = wsPorts;
			data[0][pos++] = wPorts;
			for (int j = 0; j < cPortsCh.size(); j++){
				data[0][pos++] = cPortsCh.get(j);
			}
			for (int j = 0; j < rPortsCh.size(); j++){
				data[0][pos++] = rPortsCh.get(j);
			}
			for (int j = 0; j < wsPortsCh.size(); j++){
				data[0][pos++] = wsPortsCh.get(j);
			}        					
			for (int j = 0; j < wPortsCh.size(); j++){
				data[0][pos++] = wPortsCh.get(j);
			}
			return data;
		}
	}
	
	/**
	 * Reads the layout built by getChannelSelection and assigns each listed channel its role;
	 * channels not listed keep their current role. Only the first row is used: a second row prints
	 * an error and returns before the point mode is chosen.
	 */
	public final void setChannelSelection(int[][] channelSelect) {
		for (int i = 0; i < channelSelect.length; i++) {
			if (i > 0) {
				System.err.println("setChannels Eisfe more than one line");
				return;}
			if(channelSelect[0].length > 5) {

				// Range codes 1 to 8 map back to the cbRange items in the same order as
				// rangeIndex; any other code passes the text unknown.
				cbRange.getSelectionModel().select(channelSelect[0][0] == 1 ?Eis64ChDevice.RES_100R: 
													channelSelect[0][0] == 2 ?Eis64ChDevice.RES_1K: 
														channelSelect[0][0] == 3 ?Eis64ChDevice.RES_10K: 
															channelSelect[0][0] == 4 ?Eis64ChDevice.RES_100K: 
																channelSelect[0][0] == 5 ?Eis64ChDevice.RES_1M: 
																	channelSelect[0][0] == 6 ?Eis64ChDevice.RES_10M: 
																		channelSelect[0][0] == 7 ?Eis64ChDevice.RES_100M:
																			channelSelect[0][0] == 8 ?Eis64ChDevice.RES_1G : "unknown");

				
				int cPorts = channelSelect[0][1];
				int rPorts = channelSelect[0][2];
				int wsPorts = channelSelect[0][3];
				// Each position k from 5 on gets its role from the cumulative counts. Example: for
				// [2, 1, 1, 0, 2, 1, 9, 5, 6], k 5 makes channel 1 C and k 6 makes channel 9 R.
				// Positions 7 and 8 are past the C, R and WS limits, so channels 5 and 6 become W.
				for (int k = 5; k < channelSelect[0].length; k++) {
					
					if (k-4 <= cPorts) {
						setChannelStatus(circles.get(channelSelect[0][k]-1), statusCPort);
					}else if (k-(cPorts+4) <= rPorts) {
						setChannelStatus(circles.get(channelSelect[0][k]-1), statusRPort);
					}else if (k-(cPorts+4+rPorts) <= wsPorts){
						setChannelStatus(circles.get(channelSelect[0][k]-1), statusWSPort);
						
					}else {
						setChannelStatus(circles.get(channelSelect[0][k]-1), statusWPort);
					} 
				}
			}
		}
		//Set Point Configuration
		Iterator it = circleStatus.entrySet().iterator();
		// The point mode is inferred from all roles on the grid: any WS picks 4 Point, otherwise
		// any R picks 3 Point, otherwise 2 Point. The item is chosen by its text, and a changed
		// value runs applyConfiguration through the listener.
		int countR = 0;
		int countWS = 0;
		while (it.hasNext()) {
        Map.Entry pair = (Map.Entry)it.next();
			if ((int)pair.getValue() == statusRPort) {
				countR ++;
			}else if ((int)pair.getValue() == statusWSPort) {
				countWS ++;
			}
		}
		
		if (countWS != 0) {
			cbConfig.getSelectionModel().select("4 Point");
		}else if (countWS == 0 && countR != 0 ) {
			cbConfig.getSelectionModel().select("3 Point");
		}else {
			cbConfig.getSelectionModel().select("2 Point");
		}
	}
	/**
	 * Maps range text to codes 1 to 8 in cbRange order, or to -1 otherwise, including for null.
	 * The comparison is by reference, which matches the combo box items because cbRange holds the
	 * constant objects themselves.
	 */
	private static int rangeIndex(String range) {
		if (range == Eis64ChDevice.RES_100R) {
			return 1;
		}else if (range == Eis64ChDevice.RES_1K) {
			return 2;
		}else if (range == Eis64ChDevice.RES_10K) {
			return 3;
		}else if (range == Eis64ChDevice.RES_100K) {
			return 4;
		}else if (range == Eis64ChDevice.RES_1M) {
			return 5;
		}else if (range == Eis64ChDevice.RES_10M) {
			return 6;
		}else if (range == Eis64ChDevice.RES_100M) {
			return 7;
		}else if (range == Eis64ChDevice.RES_1G) {
			return 8;
		}else {
			return -1;
		}
	}	
	
	
	/**
	 * Adds a border style class to all sixteen row and column toggles.
	 */
	public final void setButtonBorders() {
		for (int i = 0; i < toggles.size(); i++){
			toggles.get(i).getStyleClass().add("button_with_border");
		}

	}

	/**
	 * Builds one key per table row, laid out as index 0 of the first expanded pair, then C, R, WS
	 * and W parsed from the row. The keys are fresh arrays, so callers must compare them by
	 * content; channelPairs is indexed only while the table has rows.
	 */
	public final HashMap<int[], String> getChannelLabels() {
		HashMap<int[], String> labels = new HashMap<int[], String>();
		int[][] channelPairs = Eis64ChDevice.expandChannelPairs(getChannelSelection());
		for (int i = 0; i < tvChannelLabels.getItems().size(); i++) {
			labels.put(new int[] {channelPairs[0][0], Integer.parseInt(tvChannelLabels.getItems().get(i).getC()), Integer.parseInt(tvChannelLabels.getItems().get(i).getR()), Integer.parseInt(tvChannelLabels.getItems().get(i).getWs()), Integer.parseInt(tvChannelLabels.getItems().get(i).getW())}, tvChannelLabels.getItems().get(i).getLabel()); 
		}
		return labels;
	}
}
