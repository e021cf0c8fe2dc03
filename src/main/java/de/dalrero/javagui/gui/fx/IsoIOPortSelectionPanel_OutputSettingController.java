package de.dalrero.javagui.gui.fx;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

/**
 * Controller for the output tab: one CheckBox per pin, keyed by pin number, all disabled until
 * enabled per pin.
 */
public class IsoIOPortSelectionPanel_OutputSettingController implements Initializable
{
	/*
	 * map<IOPin, CheckBox> checkBoxes contains a GUI-CheckBox for each pin
	 * checkBoxes.get(pin).isDisabled() = 1 => CheckBox can not be changed
	 * checkBoxes.get(pin).isDisabled() = 0 => CheckBox can be changed
	 */
	private HashMap<Integer, CheckBox> checkBoxes = new HashMap<>();

	@FXML
	private GridPane gpPinCheckbox; // GUI-GridPane containing the CheckBoxes and their associated IO-Names

	@FXML
	private Button btnSetSettings;

	@FXML
	private Button btnGetSettings;

	@FXML
	private AnchorPane apSetButton;

	@Override
	public void initialize( final URL location, final ResourceBundle resources )
	{

	}

	public final void setSetSettingsHandler( final EventHandler<ActionEvent> handler )
	{
		this.btnSetSettings.setOnAction( handler );
	}

	public final void hideSetSettingsButton()
	{
		this.btnSetSettings.setVisible( false );
	}

	public final void setGetSettingsHandler( final EventHandler<ActionEvent> handler )
	{
		this.btnGetSettings.setOnAction( handler );
	}

	/**
	 * Each pin gets a column: its number label in row 0 and its CheckBox in row 1, starting at
	 * column 1 since the map size is read after the put. A duplicate pin replaces the map entry
	 * but still adds another column, so later sizes and columns shift.
	 */
	public final void buildPinCheckboxes( final ArrayList<Integer> pins, final ChangeListener<Boolean> handler )
	{
		/*
		 * builds a set of CheckBoxes and their associated Labels that are referenced to the pins defined in
		 * <ArrayList<Integer> pins> and adds them to a GUI-GridPane, which aligns the Checkboxes in a planar pattern
		 */

		for ( int i = 0; i < pins.size(); i++ )
		{
			final CheckBox checkBox = new CheckBox();
			checkBox.selectedProperty().addListener( handler );
			checkBox.setDisable( true ); // disables the CheckBox till it is set to be enabled by #setPinEnabled(int pin,
			// boolean enable)
			this.checkBoxes.put( pins.get( i ), checkBox );

			this.gpPinCheckbox.add( new Label( "" + pins.get( i ) ), this.checkBoxes.size(), 0 ); // adds the Label
			// in a plane at the current
			// position
			this.gpPinCheckbox.add( checkBox, this.checkBoxes.size(), 1 );// adds the CheckBox in a plane
			// position

		}

		// Example: 8 pins make the button pane span 8 columns, matching the pin columns.
		GridPane.setColumnSpan( this.apSetButton, pins.size() ); // adjusts the SetButton layout to the number of pins
	}

	/**
	 * Pins without a CheckBox are ignored.
	 */
	public final void setPinEnabled( final int pin, final boolean enable )
	{
		final CheckBox checkBox = this.checkBoxes.get( pin );
		if ( checkBox != null )
		{
			checkBox.setDisable( !enable ); // enables/disables the CheckBox associated with the overgiven pin
		}
	}

	/**
	 * Pins without a CheckBox are ignored; the selection fires the listener given to
	 * buildPinCheckboxes.
	 */
	public final void selectPin( final int pin )
	{
		final CheckBox checkBox = this.checkBoxes.get( pin );
		if ( checkBox != null )
		{
			checkBox.setSelected( true ); // set the value of the Checkbox selected
		}
	}

	/**
	 * Each deselection of a selected box fires the change listener.
	 */
	public final void clearPinSelection()
	{
		for ( final CheckBox checkBox : this.checkBoxes.values() )
		{
			checkBox.setSelected( false );
		}
	}

	/**
	 * A selected but disabled CheckBox counts as not selected. The pin must have been built, or
	 * the lookup yields null.
	 */
	public final boolean isPinSelected( final int pin )
	{
		final CheckBox checkBox = this.checkBoxes.get( pin );
		boolean checked = false;
		if ( checkBox.isSelected() && !checkBox.isDisabled() ) // return true, if an enabled CheckBox is selected
		{
			checked = true;
		}
		return checked;
	}
}
