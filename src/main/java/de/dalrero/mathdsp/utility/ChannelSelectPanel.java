package de.dalrero.mathdsp.utility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ChannelSelectPanel extends JPanel implements ActionListener
{
  // visual components for the channel grid
  private JButton                       selectAllButton;
  private JButton                       selectNoneButton;
  private JButton                       invertButton;

  // check boxes of the channel select grid
  private Vector<JCheckBox>             channelCheckBoxes                   = new Vector<JCheckBox>(   );

  // array list for text fields of the column and row labels of the channel select grid
  private Vector<JTextField>            columnLabels                        = new Vector<JTextField>(  );
  private Vector<JTextField>            rowLabels                           = new Vector<JTextField>(  );
  
  /**
   * Shared by all panels: maps a label to its 1-based channel number, filled lazily by
   * channelLabel.
   */
  private static Map<String, Integer> channelLabelIndex = new HashMap( );

  /**
   * ChannelSelectPanel constructor
   */
  public ChannelSelectPanel( )
  {
    buildLayout( );
  }// constructor

  /**
   * build the layout of the panel
   */
  private void buildLayout( )
  {
    // branchNumber counter and index
    int branchNumber = 1;
    int branchIndex = 1;

    // connector counter
    int connectorNumber = 1;

    setLayout( new GridBagLayout( ) );
    
    // define column labels
    for ( int i = 0; i < 6; i++ )
    {
      // column labels go in the first row
      branchNumber = 0;

      columnLabels.addElement( new JTextField( Integer.toString( connectorNumber ) ) );
      columnLabels.get( i ).setSize( 18, 14 );
      columnLabels.get( i ).setVisible( true );
      columnLabels.get( i ).setEnabled( false );
      columnLabels.get( i ).setHorizontalAlignment( JTextField.CENTER );
      MathDspUtils.addToGridBag( this, columnLabels.get( i ), connectorNumber, branchNumber );

      connectorNumber += 1;
    }
    branchNumber += 1;

    // define row labels
    for ( int i = 0; i < 4; i++ )
    {
      // reset connector number to zero for row labels
      connectorNumber = 0;

      // send branch labels in dependency of the branch number
      if ( i == 0 )
      {
        // branch A
        rowLabels.addElement( new JTextField( "A" ) );
      } else if ( i == 1 )
      {
        // branch B
        rowLabels.addElement( new JTextField( "B" ) );
      } else if ( i == 2 )
      {
        // branch C
        rowLabels.addElement( new JTextField( "C" ) );
      } else
      {
        // branch D
        rowLabels.addElement( new JTextField( "D" ) );
      }// else

      rowLabels.get( i ).setSize( 18, 14 );
      rowLabels.get( i ).setVisible( true );
      rowLabels.get( i ).setEnabled( false );
      rowLabels.get( i ).setHorizontalAlignment( JTextField.CENTER );
      MathDspUtils.addToGridBag( this, rowLabels.get( i ), connectorNumber, branchNumber );
      branchNumber += 1;
    }// for

    // reset connector number and branch number counter
    connectorNumber = 0;
    branchIndex = 1;

    // define check boxes
    for ( int i = 0; i < 24; i++ )
    {
      // Index i sits in column i/4 + 1 and row i%4 + 1, so the 24 boxes form 6 connectors by
      // branches A to D; box 5 is "B2" at column 2, row 2.
      channelCheckBoxes.addElement( new JCheckBox( channelLabel( i ) ) );
      channelCheckBoxes.get( i ).setToolTipText( channelLabel( i ) );
      channelCheckBoxes.get( i ).setOpaque( false );
      channelCheckBoxes.get( i ).setSize( 18, 14 );
      channelCheckBoxes.get( i ).setVisible( true );
      channelCheckBoxes.get( i ).setEnabled( false );
      channelCheckBoxes.get( i ).setHorizontalAlignment( JTextField.CENTER );

      // reset branch index to 1, return line every 4 rows
      if ( i % 4 == 0 )
      {
        // increase connector number, reset branch number and
        // return line
        connectorNumber += 1;
        branchIndex = 1;
      }

      MathDspUtils.addToGridBag( this, channelCheckBoxes.get( i ), connectorNumber, branchIndex );
      branchIndex += 1;
    }

    // initialize all buttons
    selectAllButton = new JButton( "Select all" );
    selectAllButton.setToolTipText( "Push to select all channels" );
    selectAllButton.setSize( 144, 16 );
    selectAllButton.setVisible( true );
    // Controls start disabled and are switched on together through enableControls.
    selectAllButton.setEnabled( false );
    selectAllButton.addActionListener( this );
    selectNoneButton = new JButton( "Select none" );
    selectNoneButton.setToolTipText( "Push to unselect all channels" );
    selectNoneButton.setSize( 144, 16 );
    selectNoneButton.setVisible( true );
    selectNoneButton.setEnabled( false );
    selectNoneButton.addActionListener( this );
    invertButton = new JButton( "Invert channel" );
    invertButton.setToolTipText( "Push to invert the current channel selection" );
    invertButton.setSize( 144, 16 );
    invertButton.setVisible( true );
    invertButton.setEnabled( false );
    invertButton.addActionListener( this );

    // define select/unselect buttons
    JPanel selectButtons = new JPanel( new GridBagLayout( ) );

    MathDspUtils.addToGridBag( selectButtons, selectAllButton, 0, 0 );
    MathDspUtils.addToGridBag( selectButtons, selectNoneButton, 1, 0 );
    MathDspUtils.addToGridBag( selectButtons, invertButton, 2, 0 );

    // place the button panel below the channel grid, spanning all columns
    MathDspUtils.addToGridBag( this, selectButtons, 0, branchNumber, GridBagConstraints.REMAINDER, 1, 0, 0,
        GridBagConstraints.NONE, GridBagConstraints.CENTER );
  } // method buildLayout

  /**
   * The branch letter comes from index % 4 and the number from index / 4 + 1; index 6 gives "C2".
   * The first index seen for a label is recorded as index + 1; integer division makes Math.floor a
   * no-op.
   */
  public static String channelLabel( int index )
  {
    String lbl;
    if( index % 4 == 0 )
      lbl = "A" + ( ( int )( 1 + Math.floor( index / 4 ) ) );
    else
    if( index % 4 == 1 )
      lbl = "B" + ( ( int )( 1 + Math.floor( index / 4 ) ) );
    else
    if( index % 4 == 2 )
      lbl = "C" + ( ( int )( 1 + Math.floor( index / 4 ) ) );
    else
      lbl = "D" + ( ( int )( 1 + Math.floor( index / 4 ) ) );
    if( !channelLabelIndex.containsKey( lbl ) )
      channelLabelIndex.put( lbl, 1 + index );
    return lbl;
  }
  
  public final void enableControls( boolean state )
  {
    for ( int i = 0; i < channelCheckBoxes.size( ); i++ )
    {
      channelCheckBoxes.get( i ).setEnabled( state );
    }
    selectAllButton.setEnabled( state );
    selectNoneButton.setEnabled( state );
    invertButton.setEnabled( state );
  }

  /**
   * Returns 1-based channel numbers in ascending order; an empty array when nothing is selected.
   */
  public final int[ ] getSelectedChannels( )
  {
    int countSelectedChannel = 0;
    int index = 0;
    for ( int i = 0; i < channelCheckBoxes.size( ); i++ )
    {
      if ( channelCheckBoxes.get( i ).isSelected( ) )
      {
        countSelectedChannel += 1;
      }
    }

    // The first pass counts selections so that the result array has exactly that length.
    int[ ] realySelectedChannel = new int[ countSelectedChannel ];
    index = 0;

    for ( int i = 0; i < channelCheckBoxes.size( ); i++ )
    {

      if ( channelCheckBoxes.get( i ).isSelected( ) )
      {
        realySelectedChannel[ index++ ] = ( i + 1 );
      }
    }

    return realySelectedChannel;
  }

  /**
   * Selects exactly the given channels (1-based), unselecting all others.
   */
  public final void setSelectedChannels( int[ ] channelSelect )
  {
    for ( int i = 0; i < channelCheckBoxes.size( ); i++ )
      channelCheckBoxes.get( i ).setSelected( false );
    
    // Numbers must lie in 1 to 24, or the lookup throws; duplicates do no harm.
    for ( int i = 0; i < channelSelect.length; i++ )
      channelCheckBoxes.get( channelSelect[ i ] - 1 ).setSelected( true );
  }

  @Override
  public final void actionPerformed( ActionEvent event )
  {
    // select all channels
    if ( event.getSource( ) == selectAllButton )
    {
      // Fixed at 24 to match the number of boxes built in buildLayout.
      final int channelNumber = 24;
      int[ ] channelSelect = new int[ channelNumber ];

      for ( int i = 0; i < channelNumber; i++ )
      {
        channelSelect[ i ] = i + 1;
      }
      setSelectedChannels( channelSelect );
    } // if

    // unselect all channels
    if ( event.getSource( ) == selectNoneButton )
    {
      int[ ] channelSelect = { };
      setSelectedChannels( channelSelect );
    } // if

    // invert channel selection
    if ( event.getSource( ) == invertButton )
    {
      // count number of selected channels
      int selectedChannelCount = 0;
      for ( int i = 0; i < channelCheckBoxes.size( ); i++ )
      {
        if ( channelCheckBoxes.get( i ).isSelected( ) )
        {
          selectedChannelCount += 1;
        }
      }
      // define new selectable channel array
      int[ ] selectableChannel = new int[ 24 - selectedChannelCount ];
      int index = 0;

      // add all not selected channels
      for ( int i = 0; i < channelCheckBoxes.size( ); i++ )
      {
        if ( channelCheckBoxes.get( i ).isSelected( ) == false )
        {
          selectableChannel[ index ] = i + 1;
          index += 1;
        }
      }
      setSelectedChannels( selectableChannel );
    } // if
  }// actionPerformed
} // class ChannelSelectPanel
