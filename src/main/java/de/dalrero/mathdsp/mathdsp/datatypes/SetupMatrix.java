package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * A growable list of rows, each a double array. Every row is checked against the fixed columnCount
 * and stored with its block number appended (MathUtil.append).
 */
public final class SetupMatrix
extends Vector<double[]> {
	
//===============> Member Variables <===============================================================
	/**
	 * Number of columns in the Matrix. This is a final value that is set in the constructor and
	 * can't be chanced later!
	 */
	private final int columnCount;
	
//===============> Constructors and Initialization <================================================
	/**
	 * Creates new SetupMatrix object
	 * @param nColumns int
	 */
	public SetupMatrix(int nColumns) {
		super();
		columnCount = nColumns;
	}
	
	/**
	 * Get row from matrix
	 * @param row int
	 * @return double
	 */
	public final double[] getRow(int row) {
		// Returns the first columnCount entries of the stored row, starting at index 0.
		return MathUtil.subArray(this.get(row), columnCount, 0);
	}
	/**
	 * Get column from Matrix
	 * @param column int
	 * @return double[]
	 */
	public final double[] getColumn(int column) {
		if (columnCount < column) {
			throw new IllegalArgumentException("There is now "+column+" column in this SetupMatrix!");
		}
		
		double[] ret = new double[this.size()];
		
		for (int i = 0; i < ret.length; i++) {
			ret[i] = this.get(i)[column];
		}
		
		return ret;
	}
	/**
	 * Adds a new row to configuration matrix. If new row has wrong number of columns,
	 * an IllegalArgumentException is thrown.
	 * @param row double[]
	 * @param blockNumber int
	 */
	public final void addRow(double[] row, int blockNumber) {
		// Check the number of columns
		if (columnCount != row.length) {
			// A row must have exactly columnCount entries. Shorter and longer rows are both
			// rejected.
			throw new IllegalArgumentException("Could not set row, b/c of wrong length.");
		}
		// Add row to matrix
		this.addElement(MathUtil.append(row, blockNumber));
	}
	/**
	 * Set a row at given position
	 * @param rowNumber int
	 * @param row double[]
	 * @param blockNumber int
	 */
	public final void setRow(int rowNumber, double[] row, int blockNumber) {
		// Check the number of columns
		if (columnCount != row.length) {
			throw new IllegalArgumentException("Could not set row, b/c of wrong length.");
		}
		// Replace row in matrix
		this.set(rowNumber, MathUtil.append(row, blockNumber));
	}
	/**
	 * Set complete Column.
	 * @param columnNumber int
	 * @param columnData double[]
	 */
	public final void setColumn(int columnNumber, double[] columnData) {
		if (columnCount <= 0) {
			throw new IllegalArgumentException();
		}
		
		for (int i = 0; i < columnData.length; i++) {
			this.get(i)[columnNumber] = columnData[i];
		}
	}
	/**
	 * Set a single data value.
	 * @param row int
	 * @param column int
	 * @param value double
	 */
	public final void setValue(int row, int column, double value) {
		this.get(row)[column] = value;
	}
	/**
	 * Remove all Duplicate Rows from setup.
	 * Only the first check column is compared; of two duplicates the earlier row is removed.
	 * @param checkColumns int[] List of Columns
	 * @param preferedColumn int
	 * @param keepForward boolean
	 */
	public final void removeDuplicateRows(int[] checkColumns, int preferedColumn, boolean keepForward) {
		// Column 0 may never be a check column, whatever value preferedColumn has.
		if (MathUtil.contains(checkColumns, 0)) {
			throw new IllegalArgumentException("Prefered Column is part of check columns");
		}
		
		// With fewer than two rows there can be no duplicates, and the final sort is skipped as
		// well.
		if (this.size() < 2) {
			return;
		}
		
		double[] tmpOne = new double[1];
		double[] tmpTwo = new double[1];
		
		// Only checkColumns[0] is compared. On a match, the earlier row i is removed and i is
		// decremented, so the row that moved into index i is examined next.
		for (int i = 0; i < this.size(); i++) {
			for (int k = 0; k <= 0; k++) {
				tmpOne[k] = this.get(i)[ checkColumns[k] ];
			}
			
			double[] savedRow = this.get(i);
			
			for (int j = i+1; j < this.size(); j++) {
				for (int k = 0; k <= 0; k++) {
					tmpTwo[k] = this.get(j)[ checkColumns[k] ];
				}
				
				double[] dummyRow = this.get(j);
				
				if (Arrays.equals(tmpOne, tmpTwo)) {
					dummyRow = this.remove(i);
					i--;
					break;
				}
			}
		}
		
		// Sorting is safe here because the first check column now holds distinct values, which
		// sortByColumn relies on.
		this.sortByColumn(checkColumns[0], true);
	}
	
	/**
	 * Sort Matrix rows by the first column.
	 * @param colNumber int Zero based column number
	 */
	public final void sortRows(final int colNumber) {
		int i, j;
		
		for (i = 0; i < this.size(); i++) {
			for (j = 0; j < this.size(); j++) {
				if (get(i)[0] < get(j)[0]) {
					swap(i, j);
				}
			}
		}
	}
	/**
	 * Sort matrix by column.
	 * @param colNumber int Zero based column number
	 * @param ascending boolean Sort ascending or descending.
	 */
	public final void sortByColumn(final int colNumber, boolean ascending) {
		// Rows are keyed by their value in colNumber. If two rows share a value, the map keeps
		// only the later one, and that row is written into both sorted slots, so the other row is
		// lost.
		HashMap<Double, double[]> mapping = new HashMap<Double, double[]>(this.size());
		double[] dummies = new double[this.size()];
		
		for (int i = 0; i < this.size(); i++) {
			dummies[i] = this.get(i)[colNumber];
			mapping.put(dummies[i], this.get(i));
		}
		
		// Arrays.sort on doubles places -0.0 before 0.0 and NaN values last.
		Arrays.sort(dummies);
		
		if (ascending) {
			for (int i = 0; i < dummies.length; i++) {
				this.set(i, mapping.get(dummies[i]));
			}
		}
		else {
			for (int i = 0; i < dummies.length; i++) {
				this.set(i, mapping.get( dummies[dummies.length-i-1] ));
			}
		}
	}

	/**
	 * Get a deep copy of this object.
	 * @return SetupMatrix
	 */
	public final SetupMatrix copy() {
		SetupMatrix ret = new SetupMatrix(this.columnCount);
		// Presizes the backing array to the same capacity. addElement still starts at index 0
		// because the new element count is zero.
		ret.elementData = new Object[this.elementData.length];
		
		for (int i = 0; i < this.size(); i++) {
			// Each row is cloned, so the copy and the original share no row arrays.
			ret.addElement( this.get(i).clone() );
		}
		
		return ret;
	}
	
//===============> Helpful Methods <=================================================================
	/**
	 * Swaps two rows within this Setup Matrix.
	 * @param i ind Row number
	 * @param j int Row number
	 */
	private void swap(final int i, final int j) {
		// temp keeps row j, because the first set overwrites that slot.
		double[] temp = this.get(j);
		this.set(j, this.get(i));
		this.set(i, temp);	
	}

//===============> Public Methods <=================================================================
	/**
	 * Formats table output.
	 */
	public final String toString() {		
		String tmp = "";
		
		for (int i = 0; i < this.size(); i++) {
			tmp += Arrays.toString(this.get(i)) + "\n";
		}
		
		return tmp;
	}
	/**
	 * Get a deep copy of this object.
	 * @return Object
	 */
	public final Object clone() {
		return this.copy();
	}
}
