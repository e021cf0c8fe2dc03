package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.listener.DoubleRangeHighlighter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Controller for the SPI tab: SCLK rate in a text field within 1 kHz to 57.5 MHz, clock polarity
 * in a ComboBox, and a hidden interface ComboBox fixed to the first entry.
 */
public class IsoIOPortSelectionPanel_SpiSettingController implements Initializable
{
	/* ComboBox-String-Definitions */
	// SPI-ComboBox definitions
	private String[] interfaceOptions = { "Master", "Slave" };

	/**
	 * The order sets the indices: isSclkValid only checks the rate while index 0 is selected.
	 */
	String[] optionNames = { "SCLK-Rate", "Polarity" };
	private String[] polarityOptions = { "Idle Low", "Idle High" };
	// Set up allowed sclk range for SPI
	private double minSclk = 1000d;
	private double maxSclk = 57_500_000d;

	/* Interface-tab-UI attributes */
	@FXML
	private Label lInterface; // Label 'Interface'

	@FXML
	private ComboBox<String> comBoxInterface; // GUI-ComboBox to select the interface

	/* SPI-tab-UI attributes */
	@FXML
	private ComboBox<String> comBoxOptions; // GUI-ComboBox for selecting which option is edited

	@FXML
	private TextField txtFieldSclk; // Field for setting the SCLK rate

	@FXML
	private ComboBox<String> comBoxPolarity; // GUI-ComboBox for setting the clock polarity

	/* General-UI attributes */
	@FXML
	private Button btnSetSettings;

	@FXML
	private Button btnGetSettings;

	@Override
	public void initialize( final URL location, final ResourceBundle resources )
	{
		// initialize the INTERFACE ComboBox, which is kept hidden
		final ObservableList<String> ObInterfaceOptions = FXCollections.observableArrayList();
		for ( int i = 0; i < this.interfaceOptions.length; i++ )
		{
			ObInterfaceOptions.add( this.interfaceOptions[i] );
		}
		this.comBoxInterface.setItems( ObInterfaceOptions );
		this.comBoxInterface.getSelectionModel().select( 0 );
		this.lInterface.setVisible( false );
		this.comBoxInterface.setVisible( false );

		// initialize the OPTIONS ComboBox
		final ObservableList<String> ObOptions = FXCollections.observableArrayList();
		for ( int i = 0; i < this.optionNames.length; i++ )
		{
			ObOptions.add( this.optionNames[i] );
		}
		this.comBoxOptions.setItems( ObOptions );
		// The listener is added before the first selection so it also sees the initial value.
		this.comBoxOptions.valueProperty().addListener( new SclkOptionListener( this ) );
		this.comBoxOptions.getSelectionModel().select( 0 );

		// show the allowed SCLK range as prompt text
		final String sclkMin = MathDspUtils.formatSiPrefix( this.minSclk );
		final String sclkMax = MathDspUtils.formatSiPrefix( this.maxSclk );
		final String sclkPromptString = sclkMin + " - " + sclkMax;
		this.txtFieldSclk.setPromptText( sclkPromptString );
		// TextFilter to prevent illegal characters and auto highlight illegal values
		this.txtFieldSclk.textProperty()
				.addListener( new DoubleRangeHighlighter( this.txtFieldSclk, this.minSclk, this.maxSclk ) );

		// initialize the POLARITY ComboBox
		final ObservableList<String> ObParityOptions = FXCollections.observableArrayList();
		for ( int i = 0; i < this.polarityOptions.length; i++ )
		{
			ObParityOptions.add( this.polarityOptions[i] );
		}
		this.comBoxPolarity.setItems( ObParityOptions );
		this.comBoxPolarity.getSelectionModel().select( 0 );
	}

	public final void setSetSettingsHandler( final EventHandler<ActionEvent> handler )
	{
		this.btnSetSettings.setOnAction( handler );
	}

	public final void setGetSettingsHandler( final EventHandler<ActionEvent> handler )
	{
		this.btnGetSettings.setOnAction( handler );
	}

	/*
	 * #####################################################################################################
	 * /// IO-function definitions to make the fields available from outside
	 * #####################################################################################################
	 */

	public final void addValueListener( final ChangeListener<String> changeListener )
	{
		this.txtFieldSclk.textProperty().addListener( changeListener );
		this.comBoxPolarity.valueProperty().addListener( changeListener );
	}

	/**
	 * The field and the polarity ComboBox are set to opposite states: one is enabled while the
	 * other is disabled.
	 */
	final void setSclkEnabled( final boolean enabled )
	{
		this.txtFieldSclk.setDisable( !enabled );
		this.comBoxPolarity.setDisable( enabled );
	}

	public final void clearSclk()
	{
		this.txtFieldSclk.clear();
	}

	/**
	 * Writes the plain integer, e.g. 1000000 rather than an SI prefixed form; parsing still
	 * accepts it.
	 */
	public final void setSclkValue( final int value )
	{
		this.txtFieldSclk.setText( "" + value );
	}

	public final void selectPolarity( final int index )
	{
		this.comBoxPolarity.getSelectionModel().select( index );
	}

	/**
	 * Only with option 0 (SCLK-Rate) selected is the text parsed; otherwise the result is true and
	 * the field is reset to the normal colour. Text that fails to parse or lies outside the range,
	 * e.g. 500, turns the field red and returns false.
	 */
	public final boolean isSclkValid()
	{
		boolean valid = false;
		if ( this.comBoxOptions.getSelectionModel().getSelectedIndex() == 0 )
		{
			double sclk;
			try
			{
				sclk = MathDspUtils.parseSiNumber( this.txtFieldSclk.getText() ); // transform the string input to a
				// number
			}
			catch ( final NumberFormatException e )
			{
				this.txtFieldSclk.setStyle( "-fx-control-inner-background: "
						+ IsoIOPortSelectionPanelController.colorError + ";" );
				return false;
			}

			// mark the Textfield if the value is outside the allowed range
			if ( sclk < this.minSclk || sclk > this.maxSclk )
			{
				this.txtFieldSclk.setStyle( "-fx-control-inner-background: "
						+ IsoIOPortSelectionPanelController.colorError + ";" );
				valid = false;
			}
			else
			{
				valid = true;
			}
		}
		else
		{
			valid = true;
		}

		if ( valid )
		{
			// change the background color back to normal
			this.txtFieldSclk.setStyle( "-fx-control-inner-background: "
					+ IsoIOPortSelectionPanelController.colorNormal + ";" );
		}
		return valid;
	}

	/**
	 * Throws NumberFormatException on text that fails to parse, so call isSclkValid first.
	 */
	public final double getSclk()
	{
		return MathDspUtils.parseSiNumber( this.txtFieldSclk.getText() );
	}

	public final int getPolarityIndex()
	{
		return this.comBoxPolarity.getSelectionModel().getSelectedIndex();
	}

	public final int getOptionIndex()
	{
		return this.comBoxOptions.getSelectionModel().getSelectedIndex();
	}
}
