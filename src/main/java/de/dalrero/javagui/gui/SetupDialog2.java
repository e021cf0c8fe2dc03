/*
 * Builds a modal, two-page Swing dialog for editing a measurement setup. The first page holds two
 * editable tables, one for normal rows and one for stimulator rows, plus a repeat spinner. The
 * second page is a JavaFX selection pane, loaded from FXML into an embedded JFXPanel. The next and
 * back buttons swap the two pages in the content pane through actionPerformed, which also handles
 * ok, cancel and escape. The ok check and getSetup both go only through the FX controller, which
 * is created asynchronously, so it stays null until the FXML load has finished on the FX side.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.DaqSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.DaQSelectionPaneFXController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Vector;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The dialog is its own ActionListener for the buttons and for the registered key actions, so
 * actionPerformed tells them apart by event source or action command.
 */
public final class SetupDialog2 extends JDialog implements ActionListener {

	
	/**
	 * Set only inside the deferred FX load in the constructor, and null before that load
	 * completes; getSetup checks for that null.
	 */
	DaQSelectionPaneFXController selectionController;
	
	/**
	 * Setup handed in by the caller, or null; when it is not null, it is passed to the selection
	 * controller once that controller exists.
	 */
	DaqSetup setup;

	/**
	 * Whichever page is currently in the content pane, either mainPanel or fxPanel; next and back
	 * remove this panel before adding the other one.
	 */
	private JPanel currentPanel;

	private JPanel buttonPanel;

	private JPanel mainPanel;
	
	private JPanel fxPanel;

	private JButton okButton;
	private JButton cancelButton;
	private JButton nextButton;
	private JButton backButton;

	private JTable normalTable;
	private JTable stimulatorTable;

	private JSpinner repeatSpinner;

	private String[] normalColumnNames = new String[] { "Frequenzy", "Burst Count", "Repeat Count" };
	private String[] stimulatorColumnNames = new String[] { "V_Start", "Unit", "V_End", "Unit", "Time", "Unit", "Sync Point" };

	/**
	 * The modifier value 2 is the Ctrl mask, so these are Ctrl+C and Ctrl+V on key press.
	 */
	private KeyStroke copyKey = KeyStroke.getKeyStroke( KeyEvent.VK_C, 2, false );
	private KeyStroke pasteKey = KeyStroke.getKeyStroke( KeyEvent.VK_V, 2, false );

	/**
	 * Row indices that the renderer paints red when they are not selected; it is initialised empty
	 * here.
	 */
	private Vector<Integer> highlightedRows;

	private int tableWidth = 440;
	private int tableHeight = 180;

	/**
	 * Cleared after the first switch to the FX page, so the pack-and-restore-size step in
	 * actionPerformed runs only once.
	 */
	private boolean packOnFirstShow = true;

	public SetupDialog2( MainController gu )
	{
		this( gu, null );
	}

	public SetupDialog2( final MainController gu, DaqSetup setup )
	{
		// The dialog is owned by the controller's main window.
		super( gu.getMainWindow(), "Setup configuration" );
		this.setup = setup;
		KeyStroke stroke = KeyStroke.getKeyStroke( "ESCAPE" );
		// Condition 2 is WHEN_IN_FOCUSED_WINDOW, so Escape reaches actionPerformed with the
		// command "escape" from anywhere in the dialog.
		this.getRootPane().registerKeyboardAction( this, "escape", stroke, 2 );

		final SetupDialog2 selfVar = this;

		highlightedRows = new Vector<Integer>();

		mainPanel = new JPanel( new GridBagLayout() );
		{
			// fill in main panel
			normalTable = new JTable( new DefaultTableModel( normalColumnNames, 1 ) )
			{

				// Every call builds a new renderer, and every cell in the table gets the same row
				// colouring.
				@Override
				public final TableCellRenderer getCellRenderer( int row, int column )
				{
					return selfVar.createRowRenderer();
				}

			};
			JScrollPane normalScrollPane = new JScrollPane( normalTable );
			normalScrollPane.setPreferredSize( new Dimension( tableWidth, tableHeight ) );
			// Double-clicking the last row appends a blank row, and the +/- panel beside the table
			// does the same through createRowButtonPanel.
			normalTable.addMouseListener( createDoubleClickListener( normalTable ) );
			// Condition 0 is WHEN_FOCUSED, so copy and paste are sent to this dialog only while
			// this table has keyboard focus.
			normalTable.registerKeyboardAction( this, "copy", copyKey, 0 );
			normalTable.registerKeyboardAction( this, "paste", pasteKey, 0 );
			normalTable.getModel().addTableModelListener( new TableModelListener() {

				@Override
				public final void tableChanged( TableModelEvent event )
				{

				}
			} );

			JPanel normalPanel = new JPanel( new GridBagLayout() );

			MathDspUtils.addToGridBag(normalPanel, normalScrollPane, 0, 0, 3,1, 1.0,1.0, 1, 10);
			MathDspUtils.addToGridBag( normalPanel, createRowButtonPanel( normalTable ), 3, 0, 1, 1, 1.0, 1.0, 1,
					10 );
			normalPanel.setBorder( BorderFactory.createTitledBorder( "Normal Setup" ) );
			MathDspUtils.addToGridBag( mainPanel, normalPanel, 0, 0 );

			// add stimulator table
			stimulatorTable = new JTable( new DefaultTableModel( stimulatorColumnNames, 1 ) )
			{

				@Override
				public final TableCellRenderer getCellRenderer( int row, int column )
				{
					return selfVar.createRowRenderer();
				}
			};
			// Columns 1 and 3 hold the units for V_Start and V_End and both use this one combo
			// box; column 5 picks the time unit and column 6 the sync point mode.
			JComboBox voltageCombo = new JComboBox( new String[] { "V", "mV" } );
			stimulatorTable.getColumnModel().getColumn( 1 ).setCellEditor( new DefaultCellEditor( voltageCombo ) );
			stimulatorTable.getColumnModel().getColumn( 3 ).setCellEditor( new DefaultCellEditor( voltageCombo ) );

			JComboBox timeCombo = new JComboBox( new String[] { "s", "min" } );
			stimulatorTable.getColumnModel().getColumn( 5 ).setCellEditor( new DefaultCellEditor( timeCombo ) );

			JComboBox syncPointCombo = new JComboBox( new String[] { "ENABLE", "DISABLE" } );
			stimulatorTable.getColumnModel().getColumn( 6 ).setCellEditor( new DefaultCellEditor( syncPointCombo ) );

			// set prefered column widths
			stimulatorTable.getColumnModel().getColumn( 1 ).setPreferredWidth( 40 );
			stimulatorTable.getColumnModel().getColumn( 3 ).setPreferredWidth( 40 );
			stimulatorTable.getColumnModel().getColumn( 4 ).setPreferredWidth( 50 );
			stimulatorTable.getColumnModel().getColumn( 5 ).setPreferredWidth( 80 );

			JScrollPane stimulatorScrollPane = new JScrollPane( stimulatorTable );
			stimulatorScrollPane.setPreferredSize( new Dimension( tableWidth, tableHeight ) );
			stimulatorTable.addMouseListener( createDoubleClickListener( stimulatorTable ) );
			stimulatorTable.registerKeyboardAction( this, "copy", copyKey, 0 );
			stimulatorTable.registerKeyboardAction( this, "paste", pasteKey, 0 );
			stimulatorTable.getModel().addTableModelListener( new TableModelListener() {

				@Override
				public final void tableChanged( TableModelEvent event )
				{

				}
			} );

			JPanel stimulatorPanel = new JPanel( new GridBagLayout() );
			JLabel spaceLabel = new JLabel( " " );
			MathDspUtils.addToGridBag( stimulatorPanel, spaceLabel, 0, 0, 1, 1, 0.0, 0.0 );
			JLabel repeatLabel = new JLabel( " Repeat" );
			// Starts at 0 and allows whole numbers from 0 up to 2000.
			repeatSpinner = new JSpinner( new SpinnerNumberModel( 0, 0, 2000, 1 ) );
			repeatSpinner.setPreferredSize( new Dimension( 48, 20 ) );
			JPanel repeatPanel = new JPanel( new GridBagLayout() );
			MathDspUtils.addToGridBag( repeatPanel, repeatLabel, 0, 0, 1, 1, 0.0, 0.0 );
			MathDspUtils.addToGridBag( repeatPanel, repeatSpinner, 0, 1, 1, 1, 0.0, 0.0 );

			MathDspUtils.addToGridBag( stimulatorPanel, repeatPanel, 1, 0, 1, 1, 0.0, 0.0 );
			MathDspUtils.addToGridBag( stimulatorPanel, spaceLabel, 0, 1, 1, 1, 0.0, 0.0 );
			MathDspUtils
					.addToGridBag( stimulatorPanel, createRowButtonPanel( stimulatorTable ), 1, 1, 1, 1, 0.0, 0.0 );
			JPanel stimulatorAssemblyPanel = new JPanel( new GridBagLayout() );

			MathDspUtils.addToGridBag( stimulatorAssemblyPanel, stimulatorScrollPane, 0, 0, 3, 2, 1.0, 1.0,
					1, 10 );
			MathDspUtils.addToGridBag( stimulatorAssemblyPanel, stimulatorPanel, 3, 0, 1, 1, 1.0, 1.0,
					1, 10 );
			stimulatorAssemblyPanel.setBorder( BorderFactory.createTitledBorder( "Stimulator Setup" ) );
			MathDspUtils.addToGridBag( mainPanel, stimulatorAssemblyPanel, 0, 1 );

		}

		// The FX content is set on this panel later, inside the FX runnable; the Swing panel
		// around it fixes the size of the second page at 500 by 480.
		JFXPanel p = new JFXPanel();
		FxGui.attachEmbed( p );
		fxPanel = new JPanel();
		fxPanel.add( p );
		fxPanel.setPreferredSize( new Dimension( 500, 480 ) );

		// Stops the JavaFX runtime from shutting down when its last window closes, so the embedded
		// scene can still be used after other FX windows are gone.
		Platform.setImplicitExit( false );
		SwingUtilities.invokeLater( new Runnable() {

			public void run()
			{
				FxGui.runLater( new Runnable() {

					@Override
					public void run()
					{

						try
						{
							FXMLLoader loader = new FXMLLoader(
									MainClass.class.getResource( "fxml/DaqSelectionPane.fxml" ) );

							Parent root = loader.load();
							selectionController = loader.getController();
							// The incoming setup is handed over only after the controller exists,
							// which ties it to this deferred load and not to the constructor.
							if (SetupDialog2.this.setup!=null) selectionController.setSetup( SetupDialog2.this.setup );
							
							
							
							Scene scene = new Scene( root );
							scene.getStylesheets()
									.add( MainClass.class.getResource( "fxml/mimetas/Dalrero_old_Mimetas_style.css" )
											.toExternalForm() );
							p.setScene( scene );

						}
						catch (IOException e)
						{
							e.printStackTrace();
							// A missing or broken FXML file surfaces as an unchecked exception on
							// the thread that runs this load, not in the constructor.
							throw new RuntimeException( e );
						}

					}
				} );

			}
		} );
		

		
		buttonPanel = new JPanel();
		okButton = new JButton( "ok" );
		okButton.addActionListener( this );
		cancelButton = new JButton( "cancel" );
		cancelButton.addActionListener( this );
		nextButton = new JButton( "next" );
		nextButton.addActionListener( this );
		backButton = new JButton( "back" );
		backButton.addActionListener( this );
		// The dialog starts on the table page, so back is disabled until next has been pressed.
		backButton.setEnabled( false );

		buttonPanel.add( backButton );
		buttonPanel.add( nextButton );
		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );

		JPanel content = new JPanel( new GridBagLayout() );

		// The page always sits in the content grid above the button panel.
		currentPanel = mainPanel;
		MathDspUtils.addToGridBag( content, currentPanel, 0, 0, 1, 1, 1.0, 1.0 );
		MathDspUtils.addToGridBag( content, buttonPanel, 0, 2, 1, 1, 1.0, 0.0 );

		setContentPane( content );
		pack();
		pack();
		setModal( true );
		// Because the dialog is modal, this call blocks until the dialog is disposed, so a caller
		// can read getSetup right after the constructor returns.
		this.setVisible( true );
	}

	private JPanel createRowButtonPanel( final JTable table )
	{
		JButton addRow = new JButton( "+" );
		addRow.setPreferredSize( new Dimension( 48, 20 ) );
		addRow.addActionListener( createAddRowListener( table ) );
		addRow.setToolTipText( "add row" );

		JButton removeRow = new JButton( "-" );
		removeRow.addActionListener( createRemoveRowListener( table ) );
		removeRow.setPreferredSize( new Dimension( 48, 20 ) );
		removeRow.setToolTipText( "remove row" );

		JPanel pa = new JPanel( new GridBagLayout() );
		MathDspUtils.addToGridBag( pa, addRow, 0, 0, 1, 1, 0.0, 0.0 );
		MathDspUtils.addToGridBag( pa, removeRow, 0, 1, 1, 1, 0.0, 0.0 );
		return pa;
	}

	private ActionListener createAddRowListener( final JTable table )
	{
		return new ActionListener() {

			@Override
			public final void actionPerformed( ActionEvent arg0 )
			{
				// Appends an empty row; the table has no add-row logic of its own.
				addRow3( table );
			}

		};
	}

	private ActionListener createRemoveRowListener( final JTable table )
	{
		return new ActionListener() {

			@Override
			public final void actionPerformed( ActionEvent arg0 )
			{
				removeSelectedRow( table );
			}
		};
	}

	/**
	 * Selected rows are painted blue, rows whose index is in highlightedRows red, and all other
	 * rows white.
	 */
	private DefaultTableCellRenderer createRowRenderer()
	{
		final SetupDialog2 selfVar = this;
		return new DefaultTableCellRenderer() {

			@Override
			public final Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column )
			{
				Component comp = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

				// Selection is checked first, so a selected row that is also highlighted shows
				// blue.
				if (isSelected)
					comp.setBackground( Color.BLUE );

				else if (selfVar.highlightedRows.contains( row ))
					comp.setBackground( Color.RED );
				

				else
					comp.setBackground( Color.WHITE );

				return comp;
			}
		};
	}

	private MouseListener createDoubleClickListener( final JTable table )
	{
		return new MouseListener() {

			@Override
			public final void mouseReleased( MouseEvent arg0 )
			{

			}

			@Override
			public final void mousePressed( MouseEvent arg0 )
			{

			}

			@Override
			public final void mouseExited( MouseEvent arg0 )
			{

			}

			@Override
			public final void mouseEntered( MouseEvent arg0 )
			{

			}

			@Override
			public final void mouseClicked( MouseEvent arg0 )
			{
				// Only a double click fires, and only when the selection is the last row; with 3
				// rows, row 2 must be selected.
				if (arg0.getSource() == table && arg0.getClickCount() == 2 && table.getSelectedRow() == table.getRowCount() - 1)
				{
					addRow3( table );
				}
			}

		};
	}

	/**
	 * The empty array produces a row whose cells are all null across every column of the model.
	 */
	private static void addRow3( JTable table )
	{
		((DefaultTableModel) table.getModel()).addRow( new String[] {} );
	}

	private void removeSelectedRow( JTable table )
	{
		int selectedRow = table.getSelectedRow();
		// Together with the last-row branch below, this keeps at least one row in the table:
		// removing the last row puts a blank one in its place. With no selection (-1) and at least
		// one row, nothing happens.
		if (selectedRow >= 0 && selectedRow != table.getRowCount() - 1)
		{
			((DefaultTableModel) table.getModel()).removeRow( table.getSelectedRow() );

			// After a removal the selection moves to the row that took the old index; for example,
			// with 3 rows and row 1 removed, the former row 2 becomes row 1 and is selected.
			if (table.getSelectedRow() == -1)
				table.getSelectionModel().setSelectionInterval( selectedRow, selectedRow );

		}
		else if (selectedRow == table.getRowCount() - 1)
		{
			((DefaultTableModel) table.getModel()).removeRow( table.getSelectedRow() );
			// The row count stays the same here, so "removing" the last row just clears it; with 3
			// rows and row 2 selected, there are still 3 rows afterwards and row 2 is blank.
			addRow3( table );
		}
	}

	@Override
	public final void actionPerformed( ActionEvent arg0 )
	{
		Object source = arg0.getSource();
		String actionCmd = arg0.getActionCommand();
		if (source == okButton)
		{
			// The dialog closes only when the controller accepts the selection; otherwise it stays
			// open on the current page.
			if (selectionController.applySelection())
			dispose();
		}
		else if (source == cancelButton)
		{
			dispose();
		}
		else if (source == nextButton)
		{
			// The page is swapped by removing the old panel and adding the new one, followed by
			// revalidate and repaint so the change becomes visible.
			this.getContentPane().remove( currentPanel );
			currentPanel = fxPanel;

			nextButton.setEnabled( false );
			backButton.setEnabled( true );

			((JPanel) this.getContentPane()).revalidate();
			repaint();
			MathDspUtils.addToGridBag( this.getContentPane(), currentPanel, 0, 0, 1, 1, 1.0, 1.0 );

			currentPanel.revalidate();
			((JPanel) this.getContentPane()).revalidate();
			repaint();
			if (packOnFirstShow)
			{
				int lastWidth = this.getWidth();
				int lastHeight = this.getHeight();
				// pack lays out the newly added FX page, and then the earlier width and height are
				// set again, so the window keeps the size it had on the table page.
				this.pack();

				repaint();
				this.setSize( lastWidth, lastHeight );
				repaint();
				packOnFirstShow = false;
			}
		}
		else if (source == backButton)
		{
			this.getContentPane().remove( currentPanel );
			currentPanel = mainPanel;

			nextButton.setEnabled( true );
			backButton.setEnabled( false );

			((JPanel) this.getContentPane()).revalidate();
			repaint();
			MathDspUtils.addToGridBag( this.getContentPane(), currentPanel, 0, 0, 1, 1, 1.0, 1.0 );

			currentPanel.revalidate();
			((JPanel) this.getContentPane()).revalidate();
			repaint();
		}
		else if (actionCmd == "escape")
		{
			dispose();
		}

	}

	public final DaqSetup getSetup()
	{
		// This returns null until the FX pane has loaded; after that the setup comes from the
		// controller, not from the field passed to the constructor.
		if (selectionController!=null) return selectionController.getSetup();
		else return null;
		
	}

}
