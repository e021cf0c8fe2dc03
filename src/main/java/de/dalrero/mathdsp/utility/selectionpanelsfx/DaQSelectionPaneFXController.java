/*
 * Drives a selection grid of 96 channels laid out as 12 rows of 8, where each channel has a circle
 * that shows its state, a label and a click button, and passes the chosen channels to and from a
 * DaqSetup. The FXML loader injects the annotated controls, then initialize gathers them into
 * index-ordered lists, wires every button and toggle, and marks every channel unselected. Every
 * change of a channel goes through setChannelSelected, which recolours the circle, records the
 * flag in channelSelection and recomputes the toggles of the channel's row and column from that
 * map. applySelection copies the zero-based indices of the selected channels into the setup, and
 * setSetup loads a setup's active channels back into the grid.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.DaqSetup;

public class DaQSelectionPaneFXController implements Initializable {

	/**
	 * Target of applySelection and source for setSetup; it stays null until one of them sets it,
	 * and getSetup hands it out unchanged.
	 */
	private DaqSetup setup;

	/**
	 * Parallel lists filled in initialize: element i of the circle, button and label lists belongs
	 * to channel i + 1 (cCh1 is index 0), and these zero-based indices are the ones used by
	 * rowChannels, columnChannels, getSelectedChannels and setSetup.
	 */
	private ArrayList<Circle> channelCircles = new ArrayList<>();
	private ArrayList<Button> channelButtons = new ArrayList<>();
	private ArrayList<Label> channelLabels = new ArrayList<>();
	/**
	 * Selection flag per channel circle, keyed by the circle object. The handlers unbox these
	 * values directly, so every circle needs an entry; the clearing loop in initialize adds all 96
	 * before any handler can run.
	 */
	private HashMap<Circle, Boolean> channelSelection = new HashMap<>();
	/**
	 * Row toggles in grid order; findRow returns a position in this list, and rowChannels maps the
	 * toggle at that position to its eight channel indices.
	 */
	private ArrayList<ToggleButton> rowToggles = new ArrayList<>();
	/**
	 * Column toggles in grid order; position c covers indices c, c + 8, ..., c + 88 through
	 * columnChannels.
	 */
	private ArrayList<ToggleButton> columnToggles = new ArrayList<>();
	/**
	 * Channel index sets keyed by the toggle object; every toggle in rowToggles and columnToggles
	 * needs an entry here, because the update and find methods look arrays up through the toggle
	 * lists.
	 */
	private HashMap<ToggleButton, int[]> rowChannels = new HashMap<>();
	private HashMap<ToggleButton, int[]> columnChannels = new HashMap<>();

	/**
	 * Circle fills that show each channel's state: white while unselected, light green while
	 * selected.
	 */
	private Color unselectedColor = Color.WHITE;
	private Color selectedColor = Color.LIGHTGREEN;

    @FXML
    private Button bArrowButton;

    /**
     * Row toggles named after the first channel of their row: tb01 covers channels 1 to 8, tb09
     * channels 9 to 16, and so on up to tb89 for channels 89 to 96.
     */
    @FXML
    private ToggleButton tb01;

    @FXML
    private ToggleButton tb09;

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

    @FXML
    private ToggleButton tb65;

    @FXML
    private ToggleButton tb73;

    @FXML
    private ToggleButton tb81;

    @FXML
    private ToggleButton tb89;

    /**
     * Column toggles: tbAllColN covers the N-th channel of every row, so tbAllCol2 holds indices
     * 1, 9, 17, ..., 89.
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
     * Channel N is made of circle cChN, label lChN and button bChN; findRow and findColumn read N
     * back from the circle's id, so these ids carry the channel number after their first three
     * characters.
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
    @FXML
    private Circle cCh65;
    @FXML
    private Label lCh65;
    @FXML
    private Button bCh65;
    @FXML
    private Circle cCh66;
    @FXML
    private Label lCh66;
    @FXML
    private Button bCh66;
    @FXML
    private Circle cCh67;
    @FXML
    private Label lCh67;
    @FXML
    private Button bCh67;
    @FXML
    private Circle cCh68;
    @FXML
    private Label lCh68;
    @FXML
    private Button bCh68;
    @FXML
    private Circle cCh69;
    @FXML
    private Label lCh69;
    @FXML
    private Button bCh69;
    @FXML
    private Circle cCh70;
    @FXML
    private Label lCh70;
    @FXML
    private Button bCh70;
    @FXML
    private Circle cCh71;
    @FXML
    private Label lCh71;
    @FXML
    private Button bCh71;
    @FXML
    private Circle cCh72;
    @FXML
    private Label lCh72;
    @FXML
    private Button bCh72;
    @FXML
    private Circle cCh73;
    @FXML
    private Label lCh73;
    @FXML
    private Button bCh73;
    @FXML
    private Circle cCh74;
    @FXML
    private Label lCh74;
    @FXML
    private Button bCh74;
    @FXML
    private Circle cCh75;
    @FXML
    private Label lCh75;
    @FXML
    private Button bCh75;
    @FXML
    private Circle cCh76;
    @FXML
    private Label lCh76;
    @FXML
    private Button bCh76;
    @FXML
    private Circle cCh77;
    @FXML
    private Label lCh77;
    @FXML
    private Button bCh77;
    @FXML
    private Circle cCh78;
    @FXML
    private Label lCh78;
    @FXML
    private Button bCh78;
    @FXML
    private Circle cCh79;
    @FXML
    private Label lCh79;
    @FXML
    private Button bCh79;
    @FXML
    private Circle cCh80;
    @FXML
    private Label lCh80;
    @FXML
    private Button bCh80;
    @FXML
    private Circle cCh81;
    @FXML
    private Label lCh81;
    @FXML
    private Button bCh81;
    @FXML
    private Circle cCh82;
    @FXML
    private Label lCh82;
    @FXML
    private Button bCh82;
    @FXML
    private Circle cCh83;
    @FXML
    private Label lCh83;
    @FXML
    private Button bCh83;
    @FXML
    private Circle cCh84;
    @FXML
    private Label lCh84;
    @FXML
    private Button bCh84;
    @FXML
    private Circle cCh85;
    @FXML
    private Label lCh85;
    @FXML
    private Button bCh85;
    @FXML
    private Circle cCh86;
    @FXML
    private Label lCh86;
    @FXML
    private Button bCh86;
    @FXML
    private Circle cCh87;
    @FXML
    private Label lCh87;
    @FXML
    private Button bCh87;
    @FXML
    private Circle cCh88;
    @FXML
    private Label lCh88;
    @FXML
    private Button bCh88;
    @FXML
    private Circle cCh89;
    @FXML
    private Label lCh89;
    @FXML
    private Button bCh89;
    @FXML
    private Circle cCh90;
    @FXML
    private Label lCh90;
    @FXML
    private Button bCh90;
    @FXML
    private Circle cCh91;
    @FXML
    private Label lCh91;
    @FXML
    private Button bCh91;
    @FXML
    private Circle cCh92;
    @FXML
    private Label lCh92;
    @FXML
    private Button bCh92;
    @FXML
    private Circle cCh93;
    @FXML
    private Label lCh93;
    @FXML
    private Button bCh93;
    @FXML
    private Circle cCh94;
    @FXML
    private Label lCh94;
    @FXML
    private Button bCh94;
    @FXML
    private Circle cCh95;
    @FXML
    private Label lCh95;
    @FXML
    private Button bCh95;
    @FXML
    private Circle cCh96;
    @FXML
    private Label lCh96;
    @FXML
    private Button bCh96;

    /**
     * Runs once after injection and builds all state in a fixed order: fill the lists, style and
     * wire the channel buttons, style the labels, clear every channel, then register rows and
     * columns and wire their toggles and the select-all button. Any reordering has to keep the
     * clearing loop ahead of the first use of channelSelection by a handler.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

		//iniate ArrayLists
		channelCircles.add(cCh1);
		channelCircles.add(cCh2);
		channelCircles.add(cCh3);
		channelCircles.add(cCh4);
		channelCircles.add(cCh5);
		channelCircles.add(cCh6);
		channelCircles.add(cCh7);
		channelCircles.add(cCh8);
		channelCircles.add(cCh9);
		channelCircles.add(cCh10);
		channelCircles.add(cCh11);
		channelCircles.add(cCh12);
		channelCircles.add(cCh13);
		channelCircles.add(cCh14);
		channelCircles.add(cCh15);
		channelCircles.add(cCh16);
		channelCircles.add(cCh17);
		channelCircles.add(cCh18);
		channelCircles.add(cCh19);
		channelCircles.add(cCh20);
		channelCircles.add(cCh21);
		channelCircles.add(cCh22);
		channelCircles.add(cCh23);
		channelCircles.add(cCh24);
		channelCircles.add(cCh25);
		channelCircles.add(cCh26);
		channelCircles.add(cCh27);
		channelCircles.add(cCh28);
		channelCircles.add(cCh29);
		channelCircles.add(cCh30);
		channelCircles.add(cCh31);
		channelCircles.add(cCh32);
		channelCircles.add(cCh33);
		channelCircles.add(cCh34);
		channelCircles.add(cCh35);
		channelCircles.add(cCh36);
		channelCircles.add(cCh37);
		channelCircles.add(cCh38);
		channelCircles.add(cCh39);
		channelCircles.add(cCh40);
		channelCircles.add(cCh41);
		channelCircles.add(cCh42);
		channelCircles.add(cCh43);
		channelCircles.add(cCh44);
		channelCircles.add(cCh45);
		channelCircles.add(cCh46);
		channelCircles.add(cCh47);
		channelCircles.add(cCh48);
		channelCircles.add(cCh49);
		channelCircles.add(cCh50);
		channelCircles.add(cCh51);
		channelCircles.add(cCh52);
		channelCircles.add(cCh53);
		channelCircles.add(cCh54);
		channelCircles.add(cCh55);
		channelCircles.add(cCh56);
		channelCircles.add(cCh57);
		channelCircles.add(cCh58);
		channelCircles.add(cCh59);
		channelCircles.add(cCh60);
		channelCircles.add(cCh61);
		channelCircles.add(cCh62);
		channelCircles.add(cCh63);
		channelCircles.add(cCh64);
		channelCircles.add(cCh65);
		channelCircles.add(cCh66);
		channelCircles.add(cCh67);
		channelCircles.add(cCh68);
		channelCircles.add(cCh69);
		channelCircles.add(cCh70);
		channelCircles.add(cCh71);
		channelCircles.add(cCh72);
		channelCircles.add(cCh73);
		channelCircles.add(cCh74);
		channelCircles.add(cCh75);
		channelCircles.add(cCh76);
		channelCircles.add(cCh77);
		channelCircles.add(cCh78);
		channelCircles.add(cCh79);
		channelCircles.add(cCh80);
		channelCircles.add(cCh81);
		channelCircles.add(cCh82);
		channelCircles.add(cCh83);
		channelCircles.add(cCh84);
		channelCircles.add(cCh85);
		channelCircles.add(cCh86);
		channelCircles.add(cCh87);
		channelCircles.add(cCh88);
		channelCircles.add(cCh89);
		channelCircles.add(cCh90);
		channelCircles.add(cCh91);
		channelCircles.add(cCh92);
		channelCircles.add(cCh93);
		channelCircles.add(cCh94);
		channelCircles.add(cCh95);
		channelCircles.add(cCh96);

		// Buttons are added in the same order as circles, so the handler attached to button i
		// flips circle i.
		channelButtons.add(bCh1);
		channelButtons.add(bCh2);
		channelButtons.add(bCh3);
		channelButtons.add(bCh4);
		channelButtons.add(bCh5);
		channelButtons.add(bCh6);
		channelButtons.add(bCh7);
		channelButtons.add(bCh8);
		channelButtons.add(bCh9);
		channelButtons.add(bCh10);
		channelButtons.add(bCh11);
		channelButtons.add(bCh12);
		channelButtons.add(bCh13);
		channelButtons.add(bCh14);
		channelButtons.add(bCh15);
		channelButtons.add(bCh16);
		channelButtons.add(bCh17);
		channelButtons.add(bCh18);
		channelButtons.add(bCh19);
		channelButtons.add(bCh20);
		channelButtons.add(bCh21);
		channelButtons.add(bCh22);
		channelButtons.add(bCh23);
		channelButtons.add(bCh24);
		channelButtons.add(bCh25);
		channelButtons.add(bCh26);
		channelButtons.add(bCh27);
		channelButtons.add(bCh28);
		channelButtons.add(bCh29);
		channelButtons.add(bCh30);
		channelButtons.add(bCh31);
		channelButtons.add(bCh32);
		channelButtons.add(bCh33);
		channelButtons.add(bCh34);
		channelButtons.add(bCh35);
		channelButtons.add(bCh36);
		channelButtons.add(bCh37);
		channelButtons.add(bCh38);
		channelButtons.add(bCh39);
		channelButtons.add(bCh40);
		channelButtons.add(bCh41);
		channelButtons.add(bCh42);
		channelButtons.add(bCh43);
		channelButtons.add(bCh44);
		channelButtons.add(bCh45);
		channelButtons.add(bCh46);
		channelButtons.add(bCh47);
		channelButtons.add(bCh48);
		channelButtons.add(bCh49);
		channelButtons.add(bCh50);
		channelButtons.add(bCh51);
		channelButtons.add(bCh52);
		channelButtons.add(bCh53);
		channelButtons.add(bCh54);
		channelButtons.add(bCh55);
		channelButtons.add(bCh56);
		channelButtons.add(bCh57);
		channelButtons.add(bCh58);
		channelButtons.add(bCh59);
		channelButtons.add(bCh60);
		channelButtons.add(bCh61);
		channelButtons.add(bCh62);
		channelButtons.add(bCh63);
		channelButtons.add(bCh64);
		channelButtons.add(bCh65);
		channelButtons.add(bCh66);
		channelButtons.add(bCh67);
		channelButtons.add(bCh68);
		channelButtons.add(bCh69);
		channelButtons.add(bCh70);
		channelButtons.add(bCh71);
		channelButtons.add(bCh72);
		channelButtons.add(bCh73);
		channelButtons.add(bCh74);
		channelButtons.add(bCh75);
		channelButtons.add(bCh76);
		channelButtons.add(bCh77);
		channelButtons.add(bCh78);
		channelButtons.add(bCh79);
		channelButtons.add(bCh80);
		channelButtons.add(bCh81);
		channelButtons.add(bCh82);
		channelButtons.add(bCh83);
		channelButtons.add(bCh84);
		channelButtons.add(bCh85);
		channelButtons.add(bCh86);
		channelButtons.add(bCh87);
		channelButtons.add(bCh88);
		channelButtons.add(bCh89);
		channelButtons.add(bCh90);
		channelButtons.add(bCh91);
		channelButtons.add(bCh92);
		channelButtons.add(bCh93);
		channelButtons.add(bCh94);
		channelButtons.add(bCh95);
		channelButtons.add(bCh96);

		channelLabels.add(lCh1);
		channelLabels.add(lCh2);
		channelLabels.add(lCh3);
		channelLabels.add(lCh4);
		channelLabels.add(lCh5);
		channelLabels.add(lCh6);
		channelLabels.add(lCh7);
		channelLabels.add(lCh8);
		channelLabels.add(lCh9);
		channelLabels.add(lCh10);
		channelLabels.add(lCh11);
		channelLabels.add(lCh12);
		channelLabels.add(lCh13);
		channelLabels.add(lCh14);
		channelLabels.add(lCh15);
		channelLabels.add(lCh16);
		channelLabels.add(lCh17);
		channelLabels.add(lCh18);
		channelLabels.add(lCh19);
		channelLabels.add(lCh20);
		channelLabels.add(lCh21);
		channelLabels.add(lCh22);
		channelLabels.add(lCh23);
		channelLabels.add(lCh24);
		channelLabels.add(lCh25);
		channelLabels.add(lCh26);
		channelLabels.add(lCh27);
		channelLabels.add(lCh28);
		channelLabels.add(lCh29);
		channelLabels.add(lCh30);
		channelLabels.add(lCh31);
		channelLabels.add(lCh32);
		channelLabels.add(lCh33);
		channelLabels.add(lCh34);
		channelLabels.add(lCh35);
		channelLabels.add(lCh36);
		channelLabels.add(lCh37);
		channelLabels.add(lCh38);
		channelLabels.add(lCh39);
		channelLabels.add(lCh40);
		channelLabels.add(lCh41);
		channelLabels.add(lCh42);
		channelLabels.add(lCh43);
		channelLabels.add(lCh44);
		channelLabels.add(lCh45);
		channelLabels.add(lCh46);
		channelLabels.add(lCh47);
		channelLabels.add(lCh48);
		channelLabels.add(lCh49);
		channelLabels.add(lCh50);
		channelLabels.add(lCh51);
		channelLabels.add(lCh52);
		channelLabels.add(lCh53);
		channelLabels.add(lCh54);
		channelLabels.add(lCh55);
		channelLabels.add(lCh56);
		channelLabels.add(lCh57);
		channelLabels.add(lCh58);
		channelLabels.add(lCh59);
		channelLabels.add(lCh60);
		channelLabels.add(lCh61);
		channelLabels.add(lCh62);
		channelLabels.add(lCh63);
		channelLabels.add(lCh64);
		channelLabels.add(lCh65);
		channelLabels.add(lCh66);
		channelLabels.add(lCh67);
		channelLabels.add(lCh68);
		channelLabels.add(lCh69);
		channelLabels.add(lCh70);
		channelLabels.add(lCh71);
		channelLabels.add(lCh72);
		channelLabels.add(lCh73);
		channelLabels.add(lCh74);
		channelLabels.add(lCh75);
		channelLabels.add(lCh76);
		channelLabels.add(lCh77);
		channelLabels.add(lCh78);
		channelLabels.add(lCh79);
		channelLabels.add(lCh80);
		channelLabels.add(lCh81);
		channelLabels.add(lCh82);
		channelLabels.add(lCh83);
		channelLabels.add(lCh84);
		channelLabels.add(lCh85);
		channelLabels.add(lCh86);
		channelLabels.add(lCh87);
		channelLabels.add(lCh88);
		channelLabels.add(lCh89);
		channelLabels.add(lCh90);
		channelLabels.add(lCh91);
		channelLabels.add(lCh92);
		channelLabels.add(lCh93);
		channelLabels.add(lCh94);
		channelLabels.add(lCh95);
		channelLabels.add(lCh96);

		//tinkering with button style
		for (int i = 0; i < channelButtons.size(); i++) {
			// Removes border, background colour and corner rounding, so the button itself draws no
			// frame or fill over the channel.
			channelButtons.get(i).setStyle("-fx-border-color: transparent; -fx-border-width: 0; -fx-background-radius: 0; -fx-background-color: transparent;");
		}

		for (int i = 0; i < channelButtons.size(); i++) {
			// Copies the loop index into an effectively final local so each lambda keeps its own
			// channel index.
			final int channelIndex = i;
			channelButtons.get(i).setOnAction(event -> {
				Circle circle = channelCircles.get(channelIndex);
				// Reads the current flag and passes its negation, so each click flips the channel;
				// the unboxing relies on the entry the clearing loop below has put into
				// channelSelection.
				boolean selected = channelSelection.get(circle);
				setChannelSelected(circle, !selected);
			});
		}

		//tinkering with label style
		for (int i = 0; i < channelLabels.size(); i++) {
			channelLabels.get(i).getStyleClass().add("label-black-transparent");
		}

		// Puts a false entry for each circle into channelSelection and paints it white. Because
		// rowChannels and columnChannels are still empty at this point, findRow and findColumn
		// return -1 and the row and column updates this triggers change no toggle.
		for (int i = 0; i < channelCircles.size(); i++) {
			setChannelSelected(channelCircles.get(i), false);
		}

		// create rows
		rowToggles.add(tb01);
		// List position is the row number that findRow returns: tb01 is row 0, tb89 is row 11.
		rowToggles.add(tb09);
		rowToggles.add(tb17);
		rowToggles.add(tb25);
		rowToggles.add(tb33);
		rowToggles.add(tb41);
		rowToggles.add(tb49);
		rowToggles.add(tb57);
		rowToggles.add(tb65);
		rowToggles.add(tb73);
		rowToggles.add(tb81);
		rowToggles.add(tb89);
		// create columns
		columnToggles.add(tbAllCol1);
		// List position is the column number that findColumn returns: tbAllCol1 is column 0,
		// tbAllCol8 is column 7.
		columnToggles.add(tbAllCol2);
		columnToggles.add(tbAllCol3);
		columnToggles.add(tbAllCol4);
		columnToggles.add(tbAllCol5);
		columnToggles.add(tbAllCol6);
		columnToggles.add(tbAllCol7);
		columnToggles.add(tbAllCol8);

		// assign channel indices to rows and columns
		rowChannels.put(tb01, new int[]{0, 1, 2, 3, 4, 5, 6, 7});
		// Row r holds indices 8r to 8r + 7; for r = 2 (tb17) that is 16 to 23, which are channels
		// 17 to 24.
		rowChannels.put(tb09, new int[]{8, 9, 10, 11, 12, 13, 14, 15});
		rowChannels.put(tb17, new int[]{16, 17, 18, 19, 20, 21, 22, 23});
		rowChannels.put(tb25, new int[]{24, 25, 26, 27, 28, 29, 30, 31});
		rowChannels.put(tb33, new int[]{32, 33, 34, 35, 36, 37, 38, 39});
		rowChannels.put(tb41, new int[]{40, 41, 42, 43, 44, 45, 46, 47});
		rowChannels.put(tb49, new int[]{48, 49, 50, 51, 52, 53, 54, 55});
		rowChannels.put(tb57, new int[]{56, 57, 58, 59, 60, 61, 62,63});
		rowChannels.put(tb65, new int[]{64, 65, 66, 67, 68, 69, 70, 71});
		rowChannels.put(tb73, new int[]{72, 73, 74, 75, 76, 77, 78, 79});
		rowChannels.put(tb81, new int[]{80, 81, 82, 83, 84, 85, 86, 87});
		rowChannels.put(tb89, new int[]{88, 89, 90, 91, 92, 93, 94, 95});

		// Column c holds indices c + 8k for k = 0 to 11; column 2 (tbAllCol3) is 2, 10, ..., 90.
		// The rows and the columns each cover every index from 0 to 95 exactly once.
		this.columnChannels.put(tbAllCol1, new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88});
		this.columnChannels.put(tbAllCol2, new int[]{1, 9, 17, 25, 33, 41, 49, 57, 65, 73, 81, 89});
		this.columnChannels.put(tbAllCol3, new int[]{2, 10, 18, 26, 34, 42, 50, 58, 66, 74, 82, 90});
		this.columnChannels.put(tbAllCol4, new int[]{3, 11, 19, 27, 35, 43, 51, 59, 67, 75, 83, 91});
		this.columnChannels.put(tbAllCol5, new int[]{4, 12, 20, 28, 36, 44, 52, 60, 68, 76, 84, 92});
		this.columnChannels.put(tbAllCol6, new int[]{5, 13, 21, 29, 37, 45, 53, 61, 69, 77, 85, 93});
		this.columnChannels.put(tbAllCol7, new int[]{6, 14, 22, 30, 38, 46, 54, 62, 70, 78, 86, 94});
		this.columnChannels.put(tbAllCol8, new int[]{7, 15, 23, 31, 39, 47, 55, 63, 71, 79, 87, 95});

		// set onAction for row toggle buttons
		for (int i = 0; i < rowToggles.size(); i++) {
			// All row toggles share this handler; it finds its channels through the event source
			// rather than through the loop index.
			rowToggles.get(i).setOnAction(event -> {
				ToggleButton source = (ToggleButton) event.getSource();
				int[] channelIndices = rowChannels.get(source);
				// A ToggleButton flips its selected state before firing its action, so this is the
				// state the user has just chosen, and all eight channels of the row are forced to
				// it.
				boolean selected = source.isSelected();

				for (int j = 0; j < channelIndices.length; j++) {
					// Each call also recomputes this row's toggle and the toggle of the column it
					// crosses. Deselecting a row therefore releases every pressed column toggle,
					// because each column loses one channel; selecting a row presses a column
					// toggle only if that column was otherwise complete.
					setChannelSelected(channelCircles.get(channelIndices[j]), selected);
				}
			});
		}

		// set onAction for column toggle buttons
		for (int i = 0; i < columnToggles.size(); i++) {
			// Column toggles work the same way over their twelve channels, and pressing one
			// presses a row toggle only when the rest of that row is already selected.
			columnToggles.get(i).setOnAction(event -> {
				ToggleButton source = (ToggleButton) event.getSource();
				int[] channelIndices = columnChannels.get(source);
				boolean selected = source.isSelected();

				for (int j = 0; j < channelIndices.length; j++) {
					setChannelSelected(channelCircles.get(channelIndices[j]), selected);
				}
			});
		}
		// select all channels, or deselect all if every channel is already selected
		bArrowButton.setOnAction(event -> {
			event.getSource();
			boolean selectAll = false;

			// Check if any channel is unselected
			for (int i = 0; i < channelCircles.size(); i++) {
				// The scan stops at the first unselected channel: if only channel 5 is unselected
				// it stops at index 4 with selectAll true and all 96 get selected; a second press
				// finds none unselected and clears them all.
				if (!channelSelection.get(channelCircles.get(i))) {
					selectAll = true;
					break;
				}
			}

			// Select or deselect all channels based on the condition
			for (int i = 0; i < channelCircles.size(); i++) {
				// Since every channel ends in the same state, each row and column recompute lands
				// on the same result, leaving all toggles pressed or all released.
				setChannelSelected(channelCircles.get(i), selectAll);
			}
		});
	}

	/**
	 * Single point for changing a channel: paints the fill, records the flag, then refreshes the
	 * toggles of the row and column that contain the circle. The flag is stored before the refresh
	 * because both updates read channelSelection, including this circle's own entry. Calling it
	 * with the state a channel already has changes nothing but re-syncs those two toggles.
	 */
	private void setChannelSelected(Circle channel, boolean selected) {
		Color fillColor = this.unselectedColor;
		if (selected) {
			fillColor = this.selectedColor;
		}
		channel.setFill(fillColor);
		channelSelection.put(channel, selected);
		// The row and column refresh read only channelSelection, never the fill colour.
		updateRowSelection(channel);
		updateColumnSelection(channel);
	}
	/**
	 * takes Circle which is in a Row and updates that Row's toggle to the
	 * selection in this.channelSelection
	 * @param channel circle of the changed channel
	 */
	private void updateRowSelection(Circle channel) {
		int row;
		// Starts true and drops to false at the first unselected channel of the row, so the toggle
		// ends pressed only when all eight channels are selected.
		boolean setSelected = true;
		if ((row = findRow(channel)) >= 0) { // selected channel is in a row?
			// The row's index array is fetched through its toggle, and each index is turned into a
			// circle through channelCircles before its flag is read.
			for (int i = 0; i < rowChannels.get(rowToggles.get(row)).length; i++) {
				if (!channelSelection.get(channelCircles.get(rowChannels.get(rowToggles.get(row))[i]))) {
					setSelected = false;
					break;
				}
			}
			// Setting the state in code does not fire the toggle's action handler, so this does
			// not re-enter the row handler or change any channel.
			rowToggles.get(row).setSelected(setSelected);
		}
	}

	/**
	 * Returns the position in rowToggles whose index array contains the circle's channel index, or
	 * -1 when none does. The index comes from the circle's id: the text after its first three
	 * characters is parsed as the one-based channel number, so id cCh12 gives 12 - 1 = 11, which
	 * lies in row 1 (tb09). A null id, or a tail that is not a number, makes this throw.
	 */
	private int findRow(Circle channel) {
		int row = -1;
		// Loop through all rows for selected channel
		for (int i = 0; i < rowChannels.size(); i++) {

			// Loop through array below each row
			for (int j = 0; j < rowChannels.get(rowToggles.get(i)).length; j++) {
				// The break leaves only the inner loop; the outer loop goes on through later rows,
				// which cannot match again because each index sits in exactly one row.
				if (rowChannels.get(rowToggles.get(i))[j] == Integer.parseInt(channel.getId().substring(3)) - 1) {
					row = i;
					break;
				}
			}
		}

		// Stays -1 while rowChannels is empty, as during the clearing pass in initialize.
		return row;
	}
	/**
	 * takes Circle which is in a Column and updates that Column's toggle to the
	 * selection in this.channelSelection
	 * @param channel circle of the changed channel
	 */
	private void updateColumnSelection(Circle channel) {
		int column;
		// Same rule as for rows, over the twelve channels of the column: the toggle ends pressed
		// only when all twelve are selected, and setting it in code fires no action.
		boolean setSelected = true;
		if ((column = findColumn(channel)) >= 0) { // selected channel is in a column?
			for (int i = 0; i < columnChannels.get(columnToggles.get(column)).length; i++) {
				if (!channelSelection.get(channelCircles.get(columnChannels.get(columnToggles.get(column))[i]))) {
					setSelected = false;
					break;
				}
			}
			columnToggles.get(column).setSelected(setSelected);
		}
	}

	/**
	 * Mirror of findRow over columnChannels: id cCh12 gives index 11, which is in tbAllCol4's
	 * array (3, 11, 19, ...), so the result is 3; it returns -1 when no column holds the index or
	 * when columnChannels is still empty.
	 */
	private int findColumn(Circle channel) {
		int column = -1;
		// Loop through all columns for selected channel
		for (int i = 0; i < columnChannels.size(); i++) {

			// Loop through array below each column
			for (int j = 0; j < columnChannels.get(columnToggles.get(i)).length; j++) {
				if (columnChannels.get(columnToggles.get(i))[j] == Integer.parseInt(channel.getId().substring(3)) - 1) {
					column = i;
					break;
				}
			}
		}
		return column;
	}
	
	/**
	 * Returns the zero-based indices of the selected channels in ascending order, using two
	 * passes: the first counts them to size the array, the second fills it. Selecting cCh1 and
	 * cCh10 gives {0, 9}; with nothing selected the array is empty.
	 */
	private int[] getSelectedChannels(){
		// count selected channels
		int size = 0;
		for (int i = 0; i < channelCircles.size(); i++) {
			if (channelSelection.get(channelCircles.get(i))) {
				size++;
			}
		}
		int[] selectedChannels = new int[size];
		int j = 0;
		for (int i = 0; i < channelCircles.size(); i++) {
			if (channelSelection.get(channelCircles.get(i))) {
				// Stores the list position, not the one-based number from the id, so the values
				// match what setSetup expects back.
				selectedChannels[j] = i;
				j++;
			}
		}
		return selectedChannels;
	}
	/**
	 * reads selected channels and stores them as active channels in this.setup,
	 * creating a new DaqSetup if none is set
	 * @return true if at least one channel is selected, false otherwise
	 */
	public final boolean applySelection() {
		// An empty selection leaves this.setup untouched and reports false. The selection is
		// computed twice, once for this test and once for the stored array, both from the same map
		// state.
		if (this.getSelectedChannels().length > 0) {
			// A setup is created only when none has been set; a setup passed in through setSetup
			// is updated in place, so whoever holds that object sees the new active channels.
			if (this.setup == null) {
				this.setup = new DaqSetup();
			}
			this.setup.setActiveChannels(this.getSelectedChannels());
			return true;
		}
		// Failure is reported only through this console line and the return value; no exception is
		// thrown.
		System.out.println("no correct settings");
		return false;
	}
	/**
	 * stores the given setup and selects its active channels in the ui
	 * @param setup setup to load
	 */
	public final void setSetup(DaqSetup setup) {
		// Keeps the given reference rather than a copy, so a later applySelection writes into this
		// same object. A null setup fails on the next statement.
		this.setup = setup;
		//Load this.setup into ui
		int[] activeChannels = setup.getActiveChannels(); // int array of channels
		// Channels that are not listed are cleared, then the listed channels are selected.
		for (int i = 0; i < this.channelCircles.size(); i++) {
			// Clearing first matters: without it, channels selected earlier but absent from the
			// setup would stay selected. Each clear also releases the affected row and column
			// toggles.
			this.setChannelSelected(this.channelCircles.get(i), false);
		}
		for (int i = 0; i < activeChannels.length; i++) {
			// Entries are zero-based indices into channelCircles, as produced by
			// getSelectedChannels; a value outside 0 to 95 throws IndexOutOfBoundsException, and
			// this only works after initialize has filled the lists. A repeated index just selects
			// the same channel again.
			this.setChannelSelected(this.channelCircles.get(activeChannels[i]), true);
		}
	}
	/**
	 * @return the current setup
	 */
	public final DaqSetup getSetup() {
		// Returns the reference last set or created, or null if neither setSetup nor a successful
		// applySelection has run.
		return this.setup;
	}
}
