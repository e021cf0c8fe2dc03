/*
 * Shows a modal dialog where the user edits a table of grid rows, one column count per row, and
 * returns those counts as an int array, or null if it was cancelled. A table model listener checks
 * each edit, clamps or blanks bad values, adds a trailing placeholder row and removes rows set to
 * zero or blank. A separate instance part holds an AWT Robot that can move the mouse pointer to
 * where it already is.
 */
package de.dalrero.javagui.gui;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import de.dalrero.mathdsp.utility.MathDspUtils;

public class LayoutChooser {

	/**
	 * Shared by every call; the ok button is the only place that clears it.
	 */
	private static boolean cancelled;

	public static int[] showLayoutDialog( JFrame owner ) {

		// Starts as true so closing the window any way but ok returns null.
		cancelled = true;
		final JDialog dialog = new JDialog(owner, "Layout");
		JPanel contentPane = new JPanel(new GridBagLayout());

		// Column 0 holds the row number and column 1 the column count; the last row, "empty", is
		// the placeholder for the next row.
		DefaultTableModel model = new DefaultTableModel( new String[][]{{"1", "1"}, {"2", "empty"}}, new String[]{"row", "cols"} );
		final JTable gridTable = new JTable( model ) {
			// Row numbers are kept by the listener, so users may edit only the count column.
			public boolean isCellEditable(int row, int col) {
				if (col == 0) {
					return false;
				}
				return true;
			}
			@Override
			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				// Selecting all text makes typing replace the old value rather than append to it.
				Component c = super.prepareEditor(editor, row, column);
				if (c instanceof JTextField) {
					((JTextField) c).selectAll();
					((JTextField) c).setHorizontalAlignment(SwingConstants.CENTER);
				}
				return c;
			}
		};
		gridTable.getModel().addTableModelListener( new TableModelListener() {
			@Override
			public void tableChanged( TableModelEvent e ) {
				// Detached while it runs so its own setValueAt, addRow and removeRow calls do not
				// fire it again; it is attached again on both exits.
				gridTable.getModel().removeTableModelListener(this);
				// Only an edit in the last, placeholder row can add a new row.
				if ( gridTable.getSelectedRow() == gridTable.getRowCount() - 1 ) {
					try {
						// Counts above 8 are clamped, so typing "12" in row 2 of the start table
						// stores "8" and appends row 3 "empty".
						if ( ( Integer.parseInt( gridTable.getValueAt( gridTable.getSelectedRow(), 1 ).toString() ) > 8 ) )
							gridTable.setValueAt( Integer.toString( 8 ), gridTable.getSelectedRow(), 1 );
					}
					catch ( NumberFormatException e1 ) {
						gridTable.setValueAt( "empty", gridTable.getSelectedRow(), 1 );
						gridTable.getModel().addTableModelListener( this );
						return;
					}
					// Stops adding rows once the table holds 8 rows.
					if ( gridTable.getRowCount() < 8 )
						( (DefaultTableModel)gridTable.getModel() ).addRow( new String[]{ ( gridTable.getRowCount() + 1 ) + "", "empty" } );
				}
				// A non-number in any row is blanked, so the row is handled as a blank count below.
				try {
					if ( !gridTable.getValueAt( gridTable.getSelectedRow(), 1 ).equals( "" ) )
						Integer.parseInt( gridTable.getValueAt( gridTable.getSelectedRow(), 1 ).toString() );
				}
				catch ( NumberFormatException e1) {
					gridTable.setValueAt( "", gridTable.getSelectedRow(), 1 );
				}
				// A count of "0" or blank removes its row; with only one real row left the first
				// row is reset to "1" instead, so the layout never has zero rows.
				if ( gridTable.getValueAt(gridTable.getSelectedRow(), 1).equals("0") || gridTable.getValueAt(gridTable.getSelectedRow(), 1).equals("") ) {
					if ( gridTable.getRowCount() == 2 )
						gridTable.setValueAt("1", 0, 1);
					else {
						( (DefaultTableModel)gridTable.getModel() ).removeRow(gridTable.getSelectedRow());
						// Renumbers column 0 after a removal so numbers stay 1, 2, 3 without gaps.
						for ( int i = 0; i < gridTable.getRowCount(); i += 1 ) {
							gridTable.setValueAt((i + 1), i, 0);
						}
					}
				}
				gridTable.getModel().addTableModelListener( this );
			}
		});
		gridTable.setCellSelectionEnabled(true);
		gridTable.getColumnModel().getColumn(0).setPreferredWidth(40);

		DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
		dtcr.setHorizontalAlignment(SwingConstants.CENTER);
		gridTable.getColumnModel().getColumn(0).setCellRenderer(dtcr);
		gridTable.getColumnModel().getColumn(1).setCellRenderer(dtcr);
		JScrollPane tableScroll = new JScrollPane(gridTable);
		tableScroll.setPreferredSize( new Dimension(140, 100) );

		JButton okButton = new JButton("ok");
		okButton.setPreferredSize(new Dimension(70, 20));
		okButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {cancelled = false; dialog.dispose();}});
		JButton cancelButton = new JButton("cancel");
		cancelButton.setPreferredSize(new Dimension(70, 20));
		cancelButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {dialog.dispose();}});

		MathDspUtils.addToGridBag(contentPane, tableScroll, 0, 0, 2, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(contentPane, okButton, 0, 1, 1, 1, 0.5, 0.0);
		MathDspUtils.addToGridBag(contentPane, cancelButton, 1, 1, 1, 1, 0.5, 0.0);

		dialog.setContentPane(contentPane);
		// Being modal, setVisible blocks until ok or cancel disposes the dialog, so the table is
		// read only after the user is done.
		dialog.setModal(true);
		dialog.setLocation( MouseInfo.getPointerInfo().getLocation() );
		dialog.pack();
		dialog.setVisible(true);

		if ( cancelled )
			return null;
		// The last row is left out as the placeholder; from the start table the result is {1}.
		int gridLayout[] = new int[ gridTable.getRowCount() - 1 ];
		for ( int i = 0; i < gridLayout.length; i += 1 )
			gridLayout[ i ] = Integer.parseInt( gridTable.getValueAt( i, 1 ).toString() );

		return gridLayout;
	}

	private java.awt.Robot robot = null;
	public LayoutChooser() {
		try {
			robot = new java.awt.Robot();
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the pointer to its current location; when the Robot could not be made, it does
	 * nothing.
	 */
	public void nudgeMouse(){
		if ( robot != null ) {
			Point pObj = MouseInfo.getPointerInfo().getLocation();
			robot.mouseMove( pObj.x, pObj.y );
		}
	}
}
