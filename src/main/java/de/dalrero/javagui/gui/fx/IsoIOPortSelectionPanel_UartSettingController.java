/*
 * Drives the UART settings tab. initialize fills the data-sink, option and parity combo boxes from
 * the fixed arrays, selects the first entry of each, shows the allowed baud-rate range as prompt
 * text and attaches a range highlighter to the rate field. Outside code then wires the Set and Get
 * buttons, registers change listeners, switches controls on or off, pushes values in through the
 * select and set methods, and reads them back as indices or a parsed rate. Call isBaudRateValid
 * before getBaudRate, because parsing malformed text throws NumberFormatException.
 */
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
import javafx.scene.control.TextField;

public class IsoIOPortSelectionPanel_UartSettingController implements Initializable
{
	/* ComboBox-String-Definitions */
	// UART-ComboBox definitions
	private String[] dataSinkOptions = { "High Speed USB", "Full Speed USB" };
	/**
	 * Package-private, so it is readable within this package. Index 0 is the baud rate and index 1
	 * the parity; these are the numbers returned by getOptionIndex and tested in isBaudRateValid.
	 */
	String[] optionNames = { "Baud Rate", "Parity" };
	private String[] parityOptions = { "None", "Even", "Odd" };
	/**
	 * These are inclusive bounds: isBaudRateValid rejects only values strictly below 9600 or
	 * strictly above 3,000,000, so both limits themselves pass.
	 */
	private double minBaudRate = 9600d;
	private double maxBaudRate = 3e+6;

	/* UART-tab-UI attributes */
	@FXML
	private ComboBox<String> comBoxDataSink; // GUI-ComboBox for setting and getting the data sink of the UART

	@FXML
	private ComboBox<String> comBoxOptions; // GUI-ComboBox for selecting which option is edited

	@FXML
	private TextField txtFieldBaudrate; // Field for setting the baudrate

	@FXML
	private ComboBox<String> comBoxParity; // GUI-ComboBox for setting options for parity bit

	/* General-UI attributes */
	@FXML
	private Button btnSetSettings;

	@FXML
	private Button btnGetSettings;

	@Override
	public void initialize( final URL location, final ResourceBundle resources )
	{
		// initialize the DATA SINK ComboBox
		final ObservableList<String> ObDataSinkOptions = FXCollections.observableArrayList();
		for ( int i = 0; i < this.dataSinkOptions.length; i++ )
		{
			ObDataSinkOptions.add( this.dataSinkOptions[i] );
		}
		this.comBoxDataSink.setItems( ObDataSinkOptions );
		this.comBoxDataSink.getSelectionModel().select( 0 );

		// initialize the OPTIONS ComboBox
		final ObservableList<String> ObOptions = FXCollections.observableArrayList();
		for ( int i = 0; i < this.optionNames.length; i++ )
		{
			ObOptions.add( this.optionNames[i] );
		}
		this.comBoxOptions.setItems( ObOptions );
		// The listener is added before select(0), so it sees the value change from null to the
		// first option and can react to the initial selection.
		this.comBoxOptions.valueProperty().addListener( new BaudRateOptionListener( this ) );
		this.comBoxOptions.getSelectionModel().select( 0 );

		// show the allowed baud rate range as prompt text
		final String baudRateMin = MathDspUtils.formatSiPrefix( this.minBaudRate );
		final String baudRateMax = MathDspUtils.formatSiPrefix( this.maxBaudRate );
		final String baudRatePromptString = baudRateMin + " - " + baudRateMax;
		this.txtFieldBaudrate.setPromptText( baudRatePromptString );
		// TextFilter to prevent illegal characters and auto highlight illegal baudrates
		this.txtFieldBaudrate.textProperty()
				.addListener( new DoubleRangeHighlighter( this.txtFieldBaudrate, this.minBaudRate, this.maxBaudRate ) );

		// initialize the PARITY ComboBox
		final ObservableList<String> ObParityOptions = FXCollections.observableArrayList();
		for ( int i = 0; i < this.parityOptions.length; i++ )
		{
			ObParityOptions.add( this.parityOptions[i] );
		}
		this.comBoxParity.setItems( ObParityOptions );
		this.comBoxParity.getSelectionModel().select( 0 );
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
		// One listener is shared by three properties, so it fires on every edit of the rate field
		// and on any parity or data-sink change. It can tell them apart only by the observable it
		// receives.
		this.txtFieldBaudrate.textProperty().addListener( changeListener );
		this.comBoxParity.valueProperty().addListener( changeListener );
		this.comBoxDataSink.valueProperty().addListener( changeListener );
	}

	/**
	 * Puts the rate field and the parity box into opposite states: enabling the rate disables
	 * parity, and the reverse.
	 */
	final void setBaudRateEnabled( final boolean enabled )
	{
		this.txtFieldBaudrate.setDisable( !enabled );
		this.comBoxParity.setDisable( enabled );
	}

	public final void selectDataSink( final int index )
	{
		this.comBoxDataSink.getSelectionModel().select( index );
	}

	public final void clearBaudRate()
	{
		this.txtFieldBaudrate.clear();
	}

	/**
	 * The integer is written as plain decimal text, which also fires the text listeners, including
	 * the highlighter and any registered value listener.
	 */
	public final void setBaudRateValue( final int value )
	{
		this.txtFieldBaudrate.setText( "" + value );
	}

	public final void selectParity( final int index )
	{
		this.comBoxParity.getSelectionModel().select( index );
	}

	/**
	 * The data sink follows masterTxMode alone. Options, rate field and parity all follow uartOn
	 * together, which overrides the opposite states set by setBaudRateEnabled.
	 */
	public final void setEnabledState( final boolean masterTxMode, final boolean uartOn )
	{
		this.comBoxDataSink.setDisable( !masterTxMode );
		this.comBoxOptions.setDisable( !uartOn );
		this.txtFieldBaudrate.setDisable( !uartOn );
		this.comBoxParity.setDisable( !uartOn );
	}

	public final boolean isDataSinkEnabled()
	{
		if ( !this.comBoxDataSink.isDisabled() )
		{
			return true;
		}
		return false;
	}

	public final boolean isOptionsEnabled()
	{
		if ( !this.comBoxOptions.isDisabled() )
		{
			return true;
		}
		return false;
	}

	public final boolean isBaudRateValid()
	{
		boolean valid = false;
		// Only the baud-rate option (index 0) is checked; with parity or nothing selected the
		// method reports valid and resets the colour. For example, text parsed as 115200 lies
		// within 9600..3,000,000 and returns true, while 4800 falls below 9600 and gets the error
		// colour.
		if ( this.comBoxOptions.getSelectionModel().getSelectedIndex() == 0 )
		{
			double baudRate;
			try
			{
				// transform the string input to a number
				baudRate = MathDspUtils.parseSiNumber( this.txtFieldBaudrate.getText() );
			}
			catch ( final NumberFormatException e )
			{
				// Unparseable text gets the error background and returns at once, skipping the
				// reset to the normal colour below.
				this.txtFieldBaudrate.setStyle( "-fx-control-inner-background: "
						+ IsoIOPortSelectionPanelController.colorError + ";" );
				return false;
			}

			// mark the Textfield if the baud rate is outside the allowed range
			if ( baudRate < this.minBaudRate || baudRate > this.maxBaudRate )
			{
				this.txtFieldBaudrate.setStyle( "-fx-control-inner-background: "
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
			this.txtFieldBaudrate.setStyle( "-fx-control-inner-background: "
					+ IsoIOPortSelectionPanelController.colorNormal + ";" );
		}
		return valid;
	}

	/**
	 * Parses the text again on every call and throws NumberFormatException on any text that
	 * isBaudRateValid would reject as unparseable.
	 */
	public final double getBaudRate()
	{
		return MathDspUtils.parseSiNumber( this.txtFieldBaudrate.getText() );
	}

	/**
	 * Index into parityOptions: 0 None, 1 Even, 2 Odd, or -1 when nothing is selected.
	 */
	public final int getParityIndex()
	{
		return this.comBoxParity.getSelectionModel().getSelectedIndex();
	}

	public final int getOptionIndex()
	{
		return this.comBoxOptions.getSelectionModel().getSelectedIndex();
	}

	public final int getDataSinkIndex()
	{
		return this.comBoxDataSink.getSelectionModel().getSelectedIndex();
	}
}
