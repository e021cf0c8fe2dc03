package de.dalrero.mathdsp.mathdsp.datatypes;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * A dense matrix of doubles that is also a labelled data table: each column has a label, and the
 * table has a name, a description, a comment and a file name. Rows can be appended
 * ({@link #setRow(int, double[])} at the row count).
 * <p>
 * The linear algebra (solve, inverse) is done by Jama.
 * </p>
 * <p>
 * File format (.mat, text): metadata lines starting with '%' (name, description, comment,
 * labels; tab-separated labels, line breaks written as \n), then one line per row with the
 * values separated by tabs.
 * </p>
 */
public class Matrix implements Transferable, Serializable {

	private static final long serialVersionUID = 1L;

	public static final DataFlavor matrixFlavor = new DataFlavor(Matrix.class, "Matrix");

	/**
	 * Every copying method clones each row array, so the result shares no row with this matrix.
	 */
	private ArrayList<double[]> rows;
	private int columns;
	private String[] labels;
	private String name = "";
	private String description = "";
	private String comment = "";
	private String fileName = null;
	/** number of rows room is reserved for */
	private int capacity = 0;
	/** changes since creation or the last save */
	private int changeCount = 0;

	/**
	 * constructor for a matrix of zeros
	 */
	public Matrix(int rowCount, int columnCount) {
		this(rowCount, columnCount, 0.0);
	}

	/**
	 * constructor for a matrix filled with one value
	 */
	public Matrix(int rowCount, int columnCount, double value) {
		columns = columnCount;
		rows = new ArrayList<double[]>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			double[] row = new double[columnCount];
			// New double arrays are already zero, so zero needs no fill.
			if (value != 0) Arrays.fill(row, value);
			rows.add(row);
		}
		labels = new String[columnCount];
		Arrays.fill(labels, "");
	}

	/**
	 * constructor from a two-dimensional array (copied), indexed [row][column]
	 */
	public Matrix(double[][] values) {
		// An empty array gives a 0 x 0 matrix. The column count comes from the first row, and
		// every row must be at least that long.
		this(values, values.length, values.length == 0 ? 0 : values[0].length);
	}

	/**
	 * constructor from the first rowCount rows and columnCount columns of an array (copied)
	 */
	public Matrix(double[][] values, int rowCount, int columnCount) {
		this(rowCount, columnCount);
		for (int i = 0; i < rowCount; i++) System.arraycopy(values[i], 0, rows.get(i), 0, columnCount);
	}

	/**
	 * constructor from values packed row by row
	 * @param rowCount number of rows; the column count is values.length/rowCount
	 */
	public Matrix(double[] packed, int rowCount) {
		// Integer division: 7 values in 2 rows give 3 columns, and the last value is ignored.
		this(rowCount, rowCount == 0 ? 0 : packed.length / rowCount);
		for (int i = 0; i < rowCount; i++) System.arraycopy(packed, i * columns, rows.get(i), 0, columns);
	}

	public final double getValue(int row, int column) {
		return rows.get(row)[column];
	}

	/**
	 * Sets a value. A row at or beyond the row count is appended (with rows of zeros between), as
	 * setRow does.
	 */
	public final void set(int row, int column, double value) {
		while (rows.size() <= row) rows.add(new double[columns]);
		// The row now exists. For example, row 5 on a 3-row matrix first adds zero rows 3, 4 and
		// 5.
		rows.get(row)[column] = value;
		changeCount++;
	}

	public final int getRowCount() {
		return rows.size();
	}

	public final int columnCount() {
		return columns;
	}

	/**
	 * @return a copy of the values of a column
	 */
	public final double[] getColumn(int column) {
		double[] ret = new double[rows.size()];
		for (int i = 0; i < ret.length; i++) ret[i] = rows.get(i)[column];
		return ret;
	}

	/**
	 * @return a copy of the values of a row
	 */
	public final double[] getRow(int row) {
		return rows.get(row).clone();
	}

	/**
	 * Sets the values of a column; values may be shorter than the column.
	 */
	public final void setColumn(int column, double[] values) {
		// values must not be longer than the row count, or get(i) throws.
		for (int i = 0; i < values.length; i++) rows.get(i)[column] = values[i];
		changeCount++;
	}

	/**
	 * Sets the values of a row. A row at or beyond the row count is appended (with rows of zeros
	 * between); a matrix made without columns takes the row's length.
	 */
	public final void setRow(int row, double[] values) {
		// The first setRow on a matrix made without columns fixes the column count and gives every
		// column an empty label.
		if (columns == 0) {
			columns = values.length;
			labels = new String[columns];
			Arrays.fill(labels, "");
		}
		while (rows.size() <= row) rows.add(new double[columns]);
		// A longer row is cut to the column count; a shorter one leaves the rest of the row as it
		// was (zeros for a new row).
		System.arraycopy(values, 0, rows.get(row), 0, Math.min(values.length, columns));
		changeCount++;
	}

	/**
	 * Appends the rows of another matrix with the same column count.
	 */
	public final void appendRow(Matrix m) {
		// The column count is not checked. Rows are cloned, so later changes to m don't reach this
		// matrix.
		for (double[] row : m.rows) rows.add(row.clone());
		changeCount++;
	}

	/**
	 * Appends the columns of another matrix with the same row count.
	 */
	public final void appendColumn(Matrix m) {
		for (int i = 0; i < rows.size(); i++) {
			double[] row = Arrays.copyOf(rows.get(i), columns + m.columns);
			System.arraycopy(m.rows.get(i), 0, row, columns, m.columns);
			rows.set(i, row);
		}
		// labels grows together with the rows, so labels.length stays equal to columns.
		labels = Arrays.copyOf(labels, columns + m.columns);
		System.arraycopy(m.labels, 0, labels, columns, m.columns);
		// Updated last, because the row and label copies above use the old count as the offset.
		columns += m.columns;
		changeCount++;
	}

	/**
	 * Copies a matrix into this one, its top left element at (row, column).
	 */
	public final void setSubMatrix(int row, int column, Matrix m) {
		// m must fit: row + m's row count must not exceed the row count, and column + m.columns
		// must not exceed columns.
		for (int i = 0; i < m.rows.size(); i++) System.arraycopy(m.rows.get(i), 0, rows.get(row + i), column, m.columns);
		changeCount++;
	}

	/**
	 * @return a copy of the rows row0..row1 and columns col0..col1 (ends included)
	 */
	public final Matrix subMatrix(int row0, int col0, int row1, int col1) {
		// Both ends are included, so subMatrix(0, 0, 1, 2) gives 2 x 3.
		Matrix ret = new Matrix(row1 - row0 + 1, col1 - col0 + 1);
		for (int i = row0; i <= row1; i++) System.arraycopy(rows.get(i), col0, ret.rows.get(i - row0), 0, col1 - col0 + 1);
		System.arraycopy(labels, col0, ret.labels, 0, col1 - col0 + 1);
		return ret;
	}

	/**
	 * @return the rows whose value in the column has not occurred in an earlier row
	 */
	public final Matrix uniqueByColumn(int column) {
		Matrix ret = new Matrix(0, columns);
		ret.labels = labels.clone();
		// Boxed Doubles compare with Double.equals: NaN matches NaN, while 0.0 and -0.0 count as
		// different values. The first row with a value is kept and row order is preserved.
		HashSet<Double> seen = new HashSet<Double>();
		for (double[] row : rows) {
			if (seen.add(row[column])) ret.rows.add(row.clone());
		}
		return ret;
	}

	/**
	 * Removes the rows from..to (both included).
	 */
	public final void removeRows(int from, int to) {
		// subList excludes its end, hence to + 1.
		rows.subList(from, to + 1).clear();
		changeCount++;
	}

	/**
	 * Removes all rows.
	 */
	public final void clear() {
		rows.clear();
		changeCount++;
	}

	/**
	 * Reserves room for a number of rows (the row count is not changed).
	 */
	public final void setCapacity(int capacity) {
		this.capacity = capacity;
		rows.ensureCapacity(capacity);
	}

	public final int getCapacity() {
		return capacity;
	}

	/**
	 * @return the number of changes since the matrix was made or last saved
	 */
	public final int getChangeCount() {
		return changeCount;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getComment() {
		return comment;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the file name, or the name if no file name was set
	 */
	public final String getFileName() {
		return fileName != null ? fileName : name;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Sets the label (name) of a column.
	 */
	public final void setColumnName(int column, String label) {
		labels[column] = label;
	}

	/**
	 * @return the column labels
	 */
	public final String[] getLabels() {
		// This is the internal array itself, so writing to it changes the labels.
		return labels;
	}

	/**
	 * Sets the column labels; missing ones stay as they are.
	 */
	public final void setLabels(String[] newLabels) {
		if (newLabels == null) return;
		// Labels beyond the column count are ignored.
		System.arraycopy(newLabels, 0, labels, 0, Math.min(newLabels.length, columns));
	}

	/**
	 * @return an independent copy with the same values, labels and properties
	 */
	public final Matrix copy() {
		// changeCount is not copied, so the copy starts at 0 changes.
		Matrix ret = new Matrix(0, columns);
		for (double[] row : rows) ret.rows.add(row.clone());
		ret.labels = labels.clone();
		ret.name = name;
		ret.description = description;
		ret.comment = comment;
		ret.fileName = fileName;
		ret.capacity = capacity;
		return ret;
	}

	/**
	 * @return the values as a new array [row][column]
	 */
	public final double[][] toArray() {
		double[][] ret = new double[rows.size()][];
		for (int i = 0; i < ret.length; i++) ret[i] = rows.get(i).clone();
		return ret;
	}

	/**
	 * @return the values packed row by row
	 */
	public final double[] getPackedCopy() {
		// Element (i, j) goes to i * columns + j. In a 2 x 3 matrix, (1, 2) lands at index 5.
		double[] ret = new double[rows.size() * columns];
		for (int i = 0; i < rows.size(); i++) System.arraycopy(rows.get(i), 0, ret, i * columns, columns);
		return ret;
	}

	public final Matrix transpose() {
		// Labels and name are not carried over.
		Matrix ret = new Matrix(columns, rows.size());
		for (int i = 0; i < rows.size(); i++) {
			for (int j = 0; j < columns; j++) ret.rows.get(j)[i] = rows.get(i)[j];
		}
		return ret;
	}

	/**
	 * @return the matrix product this * m
	 */
	public final Matrix times(Matrix m) {
		// The result starts as zeros, so += accumulates. m must have as many rows as this matrix
		// has columns. The i-k-j order walks the rows of m in sequence.
		Matrix ret = new Matrix(rows.size(), m.columns);
		for (int i = 0; i < rows.size(); i++) {
			double[] a = rows.get(i);
			double[] r = ret.rows.get(i);
			for (int k = 0; k < columns; k++) {
				double[] b = m.rows.get(k);
				for (int j = 0; j < m.columns; j++) r[j] += a[k] * b[j];
			}
		}
		return ret;
	}

	/**
	 * @return this + m, element by element
	 */
	public final Matrix add(Matrix m) {
		// Starting from a copy keeps the labels, name and other properties of this matrix in the
		// result.
		Matrix ret = copy();
		for (int i = 0; i < rows.size(); i++) {
			for (int j = 0; j < columns; j++) ret.rows.get(i)[j] += m.rows.get(i)[j];
		}
		return ret;
	}

	/**
	 * @return this - m, element by element
	 */
	public final Matrix subtract(Matrix m) {
		return add(m.scale(-1));
	}

	/**
	 * @return this times a number
	 */
	public final Matrix scale(double factor) {
		Matrix ret = copy();
		for (double[] row : ret.rows) {
			for (int j = 0; j < columns; j++) row[j] *= factor;
		}
		return ret;
	}

	/**
	 * @return the inverse (pseudo-inverse in the least squares sense for a non-square matrix)
	 */
	public final Matrix inverse() {
		// Built from Jama's array, so labels and name are not carried over.
		return new Matrix(toJama().inverse().getArray());
	}

	/**
	 * Solves this * x = b (least squares for more rows than columns).
	 */
	public final double[] solve(double[] b) {
		// Jama.Matrix(b, b.length) packs b as a single column. The column-packed copy of the
		// result returns x as a flat array.
		return toJama().solve(new Jama.Matrix(b, b.length)).getColumnPackedCopy();
	}

	/**
	 * Solves this * X = B (least squares for more rows than columns).
	 */
	public final Matrix solve(Matrix b) {
		return new Matrix(toJama().solve(b.toJama()).getArray());
	}

	private Jama.Matrix toJama() {
		// toArray copies the rows, so Jama cannot change this matrix.
		return new Jama.Matrix(toArray(), rows.size(), columns);
	}

	/**
	 * @return a matrix with ones on the diagonal and zeros elsewhere
	 */
	public static Matrix identity(int rowCount, int columnCount) {
		Matrix ret = new Matrix(rowCount, columnCount);
		// For a non-square matrix, only min(rows, columns) ones are set. For example, 2 x 3 gets
		// ones at (0,0) and (1,1).
		for (int i = 0; i < Math.min(rowCount, columnCount); i++) ret.rows.get(i)[i] = 1;
		return ret;
	}

	/**
	 * @return a size x size matrix with the values on its diagonal
	 */
	public static Matrix diagonal(int size, double[] values) {
		Matrix ret = new Matrix(size, size);
		// values needs at least size entries.
		for (int i = 0; i < size; i++) ret.rows.get(i)[i] = values[i];
		return ret;
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting.
	 * @return the reduced row echelon form; for an augmented matrix [A|b] the last column holds
	 *         the solution of A*x = b
	 */
	public static Matrix gaussJordan(Matrix m) {
		Matrix ret = m.copy();
		ArrayList<double[]> a = ret.rows;
		int lead = 0;
		// lead is the row for the next pivot. The loop ends when columns or rows run out.
		for (int col = 0; col < ret.columns && lead < a.size(); col++) {
			int pivot = lead;
			for (int i = lead + 1; i < a.size(); i++) {
				// Picking the largest magnitude as pivot limits rounding error.
				if (Math.abs(a.get(i)[col]) > Math.abs(a.get(pivot)[col])) pivot = i;
			}
			// The test is for an exact zero. Such a column is skipped without using a row, while
			// tiny non-zero values are still taken as pivots.
			if (a.get(pivot)[col] == 0) continue;
			double[] tmp = a.get(pivot);
			a.set(pivot, a.get(lead));
			a.set(lead, tmp);
			// The pivot is saved first, because tmp[col] becomes 1 during the division below.
			double p = tmp[col];
			for (int j = 0; j < ret.columns; j++) tmp[j] /= p;
			for (int i = 0; i < a.size(); i++) {
				if (i == lead) continue;
				// The factor is read before the row changes, since its column entry is zeroed by
				// this step.
				double f = a.get(i)[col];
				for (int j = 0; j < ret.columns; j++) a.get(i)[j] -= f * tmp[j];
			}
			lead++;
		}
		return ret;
	}

	/**
	 * Sorts the rows of a matrix by their first value (ascending).
	 */
	public static void sortRows(Matrix m) {
		// List.sort is stable, so rows with equal first values keep their order. Every row needs
		// at least one value.
		m.rows.sort(Comparator.comparingDouble(row -> row[0]));
		m.changeCount++;
	}

	/**
	 * @return the array without the element at index
	 */
	public static double[] dropAt(double[] values, int index) {
		// index must lie in 0..values.length - 1.
		double[] ret = new double[values.length - 1];
		System.arraycopy(values, 0, ret, 0, index);
		System.arraycopy(values, index + 1, ret, index, values.length - index - 1);
		return ret;
	}

	/**
	 * Writes the matrix as text (see the class comment).
	 * @param withHeader write name, description and column labels
	 * @param append append the rows to an existing file (without metadata)
	 * @param withComment write the comment
	 * @return true if the file was written
	 */
	public final boolean save(String fileName, boolean withHeader, boolean append, boolean withComment) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName, append))) {
			// Metadata goes only into a new file. Appended rows go after the existing data.
			if (!append) {
				if (withHeader) {
					bw.write("%name=" + escape(name));
					bw.newLine();
					bw.write("%description=" + escape(description));
					bw.newLine();
				}
				if (withComment) {
					bw.write("%comment=" + escape(comment));
					bw.newLine();
				}
				if (withHeader) {
					StringBuilder sb = new StringBuilder("%labels=");
					// escape turns tabs inside a label into \t, so the tab-separated split in load
					// keeps the labels apart.
					for (int j = 0; j < columns; j++) sb.append(j == 0 ? "" : "\t").append(escape(labels[j]));
					bw.write(sb.toString());
					bw.newLine();
				}
			}
			for (double[] row : rows) {
				StringBuilder sb = new StringBuilder();
				// Double.toString output reads back to the same double with Double.parseDouble.
				for (int j = 0; j < columns; j++) sb.append(j == 0 ? "" : "\t").append(row[j]);
				bw.write(sb.toString());
				bw.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Reset only after a successful write; a failed save keeps the count.
		changeCount = 0;
		return true;
	}

	/**
	 * Reads a matrix written by {@link #save(String, boolean, boolean, boolean)}.
	 * @return the matrix, or null if the file can't be read
	 */
	public static Matrix load(String fileName) {
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			ArrayList<double[]> values = new ArrayList<double[]>();
			String name = "", description = "", comment = "";
			String[] labels = null;
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("%")) {
					int eq = line.indexOf('=');
					// The key ends at the first '=', so values may contain '='. A '%' line without
					// '=' throws, and the catch turns that into null.
					String key = line.substring(1, eq), value = line.substring(eq + 1);
					if (key.equals("name")) name = unescape(value);
					else if (key.equals("description")) description = unescape(value);
					else if (key.equals("comment")) comment = unescape(value);
					else if (key.equals("labels")) labels = value.split("\t", -1);
				}
				else if (!line.isEmpty()) {
					// split without a limit drops trailing empty fields, so the row length is the
					// number of values up to the last non-empty one.
					String[] tokens = line.split("\t");
					double[] row = new double[tokens.length];
					for (int j = 0; j < row.length; j++) row[j] = Double.parseDouble(tokens[j]);
					values.add(row);
				}
			}
			// The column count comes from the first row, or from the labels if there are no rows.
			int columnCount = values.isEmpty() ? (labels == null ? 0 : labels.length) : values.get(0).length;
			Matrix ret = new Matrix(0, columnCount);
			ret.rows = values;
			if (labels != null) {
				for (int j = 0; j < Math.min(columnCount, labels.length); j++) ret.labels[j] = unescape(labels[j]);
			}
			ret.name = name;
			ret.description = description;
			ret.comment = comment;
			ret.fileName = fileName;
			return ret;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String escape(String s) {
		// Backslashes are escaped first, so those added for \n and \t are not doubled. \r is
		// dropped, and null is written as empty.
		return s == null ? "" : s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "").replace("\t", "\\t");
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A trailing lone backslash is kept. Any other escaped character stands for itself, so
			// \\ gives \.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
			}
			else sb.append(c);
		}
		return sb.toString();
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {matrixFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return matrixFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
		// The matrix itself is handed over, not a copy.
		return this;
	}

	/**
	 * @return the name (shown in the data tree)
	 */
	@Override
	public String toString() {
		// The name is what is shown in the data tree.
		return name;
	}
}
