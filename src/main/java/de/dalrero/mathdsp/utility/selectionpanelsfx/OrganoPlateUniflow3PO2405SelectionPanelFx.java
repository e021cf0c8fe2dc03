/*
 * A board selection panel for a 32-channel plate, laid out as 8 columns by 4 rows of channel
 * panes, with toggle buttons that select whole letter or number groups. The constructor loads the
 * FXML view with this object as both root and controller, then builds the channel grid and wires
 * the buttons. The width and height of the panel drive the picture width and height of every pane
 * in paneCoordinates. channelLabel and channelCaption turn a 0-based channel index into names such
 * as "F09" or "F_09", and record them in channelIndexByName. The graftEb flag picks the pane type,
 * the title and whether the scale is set.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.mux.MuxConfig;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

public class OrganoPlateUniflow3PO2405SelectionPanelFx extends BoardSelectionPanel {

	private boolean graftEb = false;
	
	public OrganoPlateUniflow3PO2405SelectionPanelFx() {
		this(false);
	}

	public OrganoPlateUniflow3PO2405SelectionPanelFx(boolean isGraftEb) {
		super(4*8);
		columns = 8;
		rows = 4;
		graftEb = isGraftEb;
		if(!graftEb) this.scale = 0.0057d;
		prefWidthProperty().bind(heightProperty().multiply(1.5));

		// load the view, including binding of user controls
		FXMLLoader loader;
		try {
			loader = new FXMLLoader(testerSW.class.getResource("fxml/mimetas/UniflowBoard3PO_2405.fxml"));
			loader.setRoot(this);
			loader.setController(this);
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Size-> event handling:
		this.widthProperty().addListener((obs, oldVal, newVal) -> {
			setHeaderWidth(newVal.doubleValue());
		});
		this.heightProperty().addListener((obs, oldVal, newVal) -> {
			setPaneWidth(newVal.doubleValue());
		});

		// initialize the channel pane grid
		this.buildChannelGrid();

		// register all the channel select buttons and initialize them via their event handlers
		setupButtons();
	}

	@Override
	public final void setHeaderWidth(double newVal) {
		// The btnAll parent's width and 5 px are taken off, and the rest is shared among all
		// column constraints but one, then floored. For example, with a width of 900, a parent 60
		// wide and 9 constraints: (900-60-5)/8 = 104.375, which gives 104.
		double calcWidth;

		// set the width of the channel panes
		calcWidth = Math.floor((newVal - ((Pane) btnAll.getParent()).getWidth() - 5d) / (gridPaneMain.getColumnConstraints().size()-1));
		for (AbstractChannelPane b : this.paneCoordinates.keySet()) {
			b.setPictureWidth(calcWidth);
		}
	}

	@Override
	public final void setPaneWidth(double newVal) {
		// This works like setHeaderWidth but uses the height, the parent's height and a 10 px
		// margin, and sets each pane's picture height.
		double calcHeight;

		// set the height of the channel panes
		calcHeight = Math.floor((newVal - ((Pane) btnAll.getParent()).getHeight() - 10d) / (gridPaneMain.getRowConstraints().size()-1));
		for (AbstractChannelPane b : this.paneCoordinates.keySet()) {
			b.setPictureHeight(calcHeight);
		}
	}

	static {
		Color color = Color.WHITE;
	}
	
	@FXML protected GridPane gridPaneMain;
	@FXML protected Button btnAll;

	// user interface elements
	@FXML private ToggleButton togBtn3;
	@FXML private ToggleButton togBtn9;
	@FXML private ToggleButton togBtn15;
	@FXML private ToggleButton togBtn21;

	@FXML private ToggleButton togBtnB;
	@FXML private ToggleButton togBtnD;
	@FXML private ToggleButton togBtnF;
	@FXML private ToggleButton togBtnH;
	@FXML private ToggleButton togBtnJ;
	@FXML private ToggleButton togBtnL;
	@FXML private ToggleButton togBtnN;
	@FXML private ToggleButton togBtnP;

	private void setupButtons() {
		btnAll.setId("bArrowButton");
		btnAll.addEventHandler(MouseEvent.MOUSE_ENTERED, this.createMouseHandler());
		btnAll.addEventHandler(MouseEvent.MOUSE_EXITED, this.createMouseHandler());

		columnButtons.add(togBtn3);
		columnButtons.add(togBtn9);
		columnButtons.add(togBtn15);
		columnButtons.add(togBtn21);

		// handle events when column button size changes:
		for (final ToggleButton b : columnButtons) {
			// The resize is deferred with runLater so that it reads the sizes after the pending
			// layout pass, not in the middle of the width change.
			b.widthProperty().addListener(event -> Platform.runLater(() -> {
						b.requestLayout();
						setPaneWidth(getHeight());
						setHeaderWidth(getWidth());
					}));
		}

		// resize of the row buttons to a nice circle:
        rowButtons.add(togBtnB);
        rowButtons.add(togBtnD);
        rowButtons.add(togBtnF);
        rowButtons.add(togBtnH);
        rowButtons.add(togBtnJ);
        rowButtons.add(togBtnL);
        rowButtons.add(togBtnN);
        rowButtons.add(togBtnP);

        for (final ToggleButton b : rowButtons) {
			b.widthProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable,
						Number oldValue, Number newValue) {
					// Both preferred sizes are set to the smaller of the two, so each row button
					// stays a circle however its width changes.
					double prefHeight = b.prefHeight(newValue.doubleValue());
					double prefWidth = b.prefWidth(newValue.doubleValue());
					double diameter = Math.min(prefWidth, prefHeight);
					b.setPrefHeight(diameter);
					b.setPrefWidth(diameter);
				}
			});
        }

		// assign the proper handlers, names etc.
		for (int i = 0; i < rowButtons.size(); i++) {
			// rowLabels must hold at least 8 entries, one for each row button from B to P.
			rowButtons.get(i).setText(OrganoPlate3LaneContactBoard6405SelectionPanelFx.rowLabels[i]);

			this.registerRowColButton(rowButtons.get(i), i);
			this.addMouseEnterHandler(rowButtons.get(i), true);
			this.addMouseExitHandler(rowButtons.get(i), true);
			this.bindPaneSelection(rowButtons.get(i), true);
		}

		for (int i = 0; i < columnButtons.size(); i++) {
			// Column buttons get indices 0 to 3 with the false flag, and row buttons get indices 0
			// to 7 with the true flag.
			this.registerRowColButton(columnButtons.get(i), i);
			this.addMouseEnterHandler(columnButtons.get(i), false);
			this.addMouseExitHandler(columnButtons.get(i), false);
			this.bindPaneSelection(columnButtons.get(i), false);
		}
	}

	@Override
	public final AbstractChannelPane createPane() {
		if(graftEb)
			return new OrganoPlateGraft32SelectionPanelFx();
		return new OrganoPlate3Lane32SelectionPanelFx();
	}

	@Override
	public final GridPane getGridPane() {
		return gridPaneMain;
	}

	@Override
	public final String channelLabel(int channel) {
		// The letter comes from channel % columns, and any remainder of 7 or more gives "P". The
		// number is 3*(1+2*(channel/columns)), so the groups give 3, 9, 15 and 21, with a zero
		// added in front below 10. For example, channel 10 gives 10%8=2, so "F", and 10/8=1, so 9:
		// the result is "F09", stored with the 1-based index 11.
		String channelLabel = "";

		if (channel % columns == 0)
			channelLabel = "B";
		else if (channel % columns == 1)
			channelLabel = "D";
		else if (channel % columns == 2)
			channelLabel = "F";
		else if (channel % columns == 3)
			channelLabel = "H";
		else if (channel % columns == 4)
			channelLabel = "J";
		else if (channel % columns == 5)
			channelLabel = "L";
		else if (channel % columns == 6)
			channelLabel = "N";
		else
			channelLabel = "P";

		int lbl = 3*(1+((channel/columns)<<1));
		
		if(lbl<10) channelLabel += "0";
		channelLabel += lbl;

		// Only the first index seen for a name is kept, so calling this again never changes the
		// entry.
		if(!channelIndexByName.containsKey(channelLabel))
			channelIndexByName.put(channelLabel, channel+1);
		
		return channelLabel;
	}

	@Override
	public final String channelCaption(int channel) {
		// This gives the same name as channelLabel with an underscore after the letter, such as
		// "F_09". normalizeName removes the underscore, which turns it back into the channelLabel
		// form.
		String channelLabel = "";

		if (channel % columns == 0)
			channelLabel = "B_";
		else if (channel % columns == 1)
			channelLabel = "D_";
		else if (channel % columns == 2)
			channelLabel = "F_";
		else if (channel % columns == 3)
			channelLabel = "H_";
		else if (channel % columns == 4)
			channelLabel = "J_";
		else if (channel % columns == 5)
			channelLabel = "L_";
		else if (channel % columns == 6)
			channelLabel = "N_";
		else
			channelLabel = "P_";
		
		int lbl = 3*(1+((channel/columns)<<1));
		
		if(lbl<10) channelLabel += "0";
		channelLabel += lbl;

		if(!channelIndexByName.containsKey(channelLabel))
			channelIndexByName.put(channelLabel, channel+1);
		
		return channelLabel;
	}

	@Override
	public final String normalizeName(String name) {
		return name.replace("_", "");
	}

	/**
	 * This maps a 1-based position to a bank number in runs of two or three, so position 20, for
	 * example, gives 11. Any position outside 1 to 29, including 0 and negative numbers, gives 12.
	 */
	public static int bankFor(int  pos) {
		if(pos == 1 || pos == 2)
			return 5;
		if(pos == 3 || pos == 4 || pos == 5)
			return 6;
		if(pos == 6 || pos == 7 || pos == 8)
			return 7;
		if(pos == 9 || pos == 10)
			return 4;
		if(pos == 11 || pos == 12 || pos == 13)
			return 8;
		if(pos == 14 || pos == 15 || pos == 16)
			return 9;
		if(pos == 17 || pos == 18)
			return 3;
		if((pos == 19) || (pos == 20) || (pos == 21))
			return 11;
		if((pos == 22) || (pos == 23) || (pos == 24))
			return 10;
		if((pos == 25) || (pos == 26))
			return 1;
		if((pos == 27) || (pos == 28) || (pos == 29))
			return 2;
		return 12;
	}

	@Override
	public String toString() {
		return new String("OrganoPlateUniflow3PO_2405");
	}

	@Override
	public final String panelTitle() {
		// The graft variant uses its own label key.
		if(graftEb)
				return MuxConfig.getShortLabel("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE");
		return MuxConfig.getShortLabel("ORGANO PLATE UNIFLOW3PO 2405");
	}

	@Override
	public final void setButtonHandler(EventHandler<ActionEvent> uncheckAllHandler) {
		// This replaces any earlier action on btnAll, because setOnAction keeps only one handler.
		btnAll.setOnAction(uncheckAllHandler);
	}

	@Override
	public final Button getHeaderButton() {
		return btnAll;
	}

}
