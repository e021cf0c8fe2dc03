package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.MeaDevice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public final class MeasurementSetup_SCX_Timedata extends BaseSetup
{

	private ArrayList<Integer[]> selectedChannels = new ArrayList<Integer[]>();
	/**
	 * -1 means no contact board has been chosen.
	 */
	private int contactBoard = -1;

	
	public MeasurementSetup_SCX_Timedata()
	{
		super();
		// Marks this setup as time data measurement mode 9.
		measurementMode = 9;
	}



	/**
	 * @param contactBoard the contactBoard to set
	 */
	public final void setContactBoard( int contactBoard )
	{
		this.contactBoard = contactBoard;
	}



	/**
	 * @return the contactBoard
	 */
	public final int getContactBoard()
	{
		return contactBoard;
	}



	/**
	 * @param selectedChannels the selectedChannels to set
	 */
	public final void setSelectedChannels( ArrayList<Integer[]> selectedChannels )
	{
		this.selectedChannels = selectedChannels;
	}



	/**
	 * @return the selectedChannels
	 */
	public final ArrayList<Integer[]> getSelectedChannels()
	{
		return selectedChannels;
	}



	@Override
	public final void saveToFile( File file )
	{
		try{
			BufferedWriter out;
			out = new BufferedWriter( new FileWriter( file ) );
			try{
				out.write( "Setup type: SCX_Timedata" );
				out.newLine();
				out.write( "Version: 1" );
				out.newLine();

				this.saveInformation( out );	// save device and measurement settings
				
				if( device != null )
				{	// save the contact board

					if( device instanceof MeaDevice )
					{
						// The ContactBoard line is written only when a contact board
						// has been chosen, and it holds that contact board.
						if( contactBoard != -1 )
						{
							out.write( "ContactBoard: " );
							out.write( Integer.toString( contactBoard ) );
							out.newLine();
						}
					}
				}
				
				out.newLine();
				out.flush();
			}catch( IOException e ){
				e.printStackTrace();
			}

			// Reached even when writing fails, so the file is still closed; an IOException while
			// opening or closing is only printed.
			out.close();
		}catch( IOException e ){
			e.printStackTrace();
		}

	}

}
