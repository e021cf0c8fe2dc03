package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

/**
 * Vector of data.
 * This is a data model for storing 2D data, such as a function or temperature.
 */
public class Signal
implements Transferable, Serializable, Cloneable {

//===============> Member Variables <===============================================================
	/**
	 * Signal data stored in matrix.
	 */
	protected Matrix data;
	/**
	 * Length of vector.
	 */
	protected int length = 0;
	/**
	 * Name of the signal. Displayed in window title.
	 */
	protected String name = "signal";
	/**
	 * Description of data.
	 */
	protected String description = "";
	/**
	 * Indicates if x axis should be handled as time axis.
	 */
	protected boolean xAxisTime = false;
	/**
	 * The data flavor of Signal objects. Used by Java Drag'n'Drop mechanism.
	 */
	public static DataFlavor dataFlavor = new DataFlavor(
			"application/x-java-jvm-local-objectref;class=" + Signal.class.getCanonicalName(), "signalFlavor");

//===============> Constructors and Initialization <================================================

	/**
	 * Creates a new Vector object.
	 * The Vector name is set to default: 'signal'.
	 */
	public Signal() {
		super();
		
		length = 0;
		// Starts with zero rows and two columns: column 0 is x and column 1 is y.
		data = new Matrix(0, 2);
		data.setColumnName(0, "x");
		data.setColumnName(1, "y");
		
		name = "signal";
		description = "";
		xAxisTime = false;
	}
	/**
	 * Creates a new Vector object with a given name.
	 * @param identifier String
	 */
	public Signal(String identifier) {
		this();
		
		name = identifier;
	}
	/**
	 * Creates a Signal object that uses the given matrix.
	 * @param otherData Matrix
	 */
	private Signal(Matrix otherData) {
		// Wraps the given matrix directly without copying it. length is taken from its row count,
		// and the labels are left as they are.
		super();
		
		length = 0;
		data = otherData;
		length = otherData.getRowCount();
	}
	/**
	 * Creates a Vector object from an array of double values.
	 * The x-axis data is set automatically and y-axis uses these values.
	 * @param values double[]
	 */
	public Signal(double[] values) {
		super();
		
		// The x values become the sample indices 0, 1, ..., n-1.
		data = new Matrix(values.length, 2);
		data.setColumn(1, values);
		double[] xData = new double[values.length];
		for (int i = 0; i < xData.length; i++) {
			xData[i] = (double) i;
		}
		data.setColumn(0, xData);
		data.setColumnName(0, "x");
		data.setColumnName(1, "y");
		
		this.length = values.length;
	}
	/**
	 * Creates a Vector object from an array of double values (x and y).
	 * @param xData double[]
	 * @param yData double[]
	 */
	public Signal(double[] xData, double[] yData) {
		super();
		
		// The row count is taken from yData, so xData is expected to have the same length.
		data = new Matrix(yData.length, 2);
		data.setColumn(0, xData);
		data.setColumn(1, yData);
		data.setColumnName(0, "x");
		data.setColumnName(1, "y");
		
		this.length = yData.length;
	}
	/**
	 * Creates a Vector object from an array of double values (x and y).
	 * @param xData double[]
	 * @param yData double[]
	 * @param identifier String
	 */
	public Signal(double[] xData, double[] yData, String identifier) {
		this(xData, yData);
		name = identifier;
	}
	/**
	 * Creates a Vector object with a time x-axis.
	 * @param samplesCount int
	 * @param dataArray double time step
	 */
	public Signal(int samplesCount, double dataArray) {
		super();
		
		length = samplesCount;
		data = new Matrix(length, 2);
		// Must run after length and data are set, because setTimeAxis fills exactly length rows of
		// the matrix.
		this.setTimeAxis(0, dataArray);
		data.setColumnName(0, "x");
		data.setColumnName(1, "y");
	}
	/**
	 * Creates a new Vector object.
	 * @param samplesCount int
	 */
	public Signal(int samplesCount) {
		super();
		
		length = samplesCount;
		data = new Matrix(length, 2);
		data.setColumnName(0, "x");
		data.setColumnName(1, "y");
	}
	
	/**
	 * Set buffer size.
	 * @param newSize int
	 */
	public final void setBufferSize(int newSize) {
		if (data != null) {
			data.setCapacity(newSize);
		}
	}
	/**
	 * Set the default labels for this Vector.
	 */
	public final void setDefaultLabels() {
		this.setLabels("time[s]", "temperature[°C]");
	}
	/**
	 * Set the labels for this Vector.
	 * @param xLabel String
	 * @param yLabel String
	 */
	public final void setLabels(String xLabel, String yLabel) {
		data.setColumnName(0, xLabel);
		data.setColumnName(1, yLabel);
	}
	/**
	 * Get the labels for this Vector.
	 * @return String[]
	 */
	public final String[] getLabels() {
		String[] ret = new String[2];
		ret[0] = data.getLabels()[0];
		ret[1] = data.getLabels()[1];
		return ret;
	}
	/**
	 * Sets the Vector objects name.
	 * @param identifier String
	 */
	public final void setName(String identifier) {
		name = identifier;
	}
	/**
	 * Get the objects name.
	 * @return String
	 */
	public final String getName() {
		return name;
	}
	/**
	 * Save a custom string to describe data.
	 * @param descript String
	 */
	public final void setDescription(String descript) {
		description = descript;
	}
	/**
	 * Reads custom description of dataset.
	 * @return String
	 */
	public final String getDescription() {
		return description;
	}
	/**
	 * Get the length of the vector.
	 * @return int
	 */
	public final int getLength() {
		return length;
	}
	/**
	 * Get the x values of vector data.
	 * @return double[]
	 */
	public final double[] getX() {
		return data.getColumn(0);
	}
	/**
	 * Get the y values of vector data.
	 * @return double[]
	 */
	public final double[] getY() {
		return data.getColumn(1);
	}
	/**
	 * Get minimum x value.
	 * @return double
	 */
	public final double getMinX() {
		return MathUtil.min(data.getColumn(0));
	}
	/**
	 * Get maximum x value.
	 * @return double
	 */
	public final double getMaxX() {
		return MathUtil.max(data.getColumn(0));
	}
	
	/**
	 * Starting point of x-axis.
	 * @return double
	 */
	public final double getStartX() {
		return MathUtil.min(data.getColumn(0));
	}
	/**
	 * Get maximum y value.
	 * @return double
	 */
	public final double getMaxY() {
		return MathUtil.max(data.getColumn(1));
	}
	/**
	 * Reads inner data matrix of this class.
	 * @return Matrix
	 */
	public final Matrix getMatrix() {
		return this.data;
	}
	/**
	 * Returns y value at a certain index.
	 * @param index int
	 * @return double
	 */
	public final double getYAt(int index) {
		return data.getValue(index, 1);
	}
	
	/**
	 * Appends n samples of data at the given x and y data end..
	 * The arrays x and y must be of the same length.
	 * @param xData double[]
	 * @param yData double[]
	 */
	public final void setColumns (double[] xData, double[] yData) {
		// An empty signal gets a new matrix of the given size, and the previous labels are carried
		// over.
		if (data.getRowCount() <= 0) {
			
			// Save lables
			String[] labels = data.getLabels();
			data = new Matrix(xData.length, 2);
			data.setColumn(0, xData);
			data.setColumn(1, yData);
			data.setLabels(labels);
		}
		else {
			// Builds the concatenation old + new into a new matrix and keeps the labels.
			double[] xTmp = data.getColumn(0);
			double[] yTmp = data.getColumn(1);
			double[] xValues = new double[xTmp.length+xData.length];
			double[] yValues = new double[xTmp.length+xData.length];
			
			for (int i = 0; i < xValues.length; i++) {
				if (i < xTmp.length) {
					xValues[i] = xTmp[i];
					yValues[i] = yTmp[i];
				}
				else {
					xValues[i] = xData[i-xTmp.length];
					yValues[i] = yData[i-xTmp.length];
				}
			}
			
			String[] labels = data.getLabels();
			data = new Matrix(xValues.length, 2);
			data.setColumn(0, xValues);
			data.setColumn(1, yValues);
			data.setLabels(labels);
		}
		
		length = data.getRowCount();
	}
	/**
	 * Push a new sample at the end. First one is overwritten with the second one, etc.
	 * @param xData double
	 * @param yData double
	 */
	public final void pushSample(double xData, double yData) {
		// Shifts every row up by one, so the oldest sample is dropped and the row count and length
		// stay the same.
		for (int i = 0; i < data.getRowCount()-1; i++) {
			// Shift left
			data.set(i, 0, data.getValue(i+1, 0));
			data.set(i, 1, data.getValue(i+1, 1));
		}
		
		data.set(data.getRowCount()-1, 0, xData);
		data.set(data.getRowCount()-1, 1, yData);
	}
	/**
	 * Appends one sample. X and Y values are given separately.
	 * @param xData double
	 * @param yData double
	 */
	public final void addSample(double xData, double yData) {
		// For an empty matrix, both the labels and the buffer capacity are carried over to the new
		// one-row matrix.
		if (data.getRowCount() <= 0) {
			// Save lables
			String[] labels = data.getLabels();
			// Save capacity
			int extendBufferSize = data.getCapacity();

			data = new Matrix(1, 2);
			data.set(0, 0, xData);
			data.set(0, 1, yData);
			data.setLabels(labels);
			data.setCapacity(extendBufferSize);
		}
		else {
			data.setRow(data.getRowCount(), new double[] {xData, yData} );
		}		
		
		length = data.getRowCount();
	}

	/**
	 * Clears data inside vector.
	 */
	public final void clear() {
		// length is reset together with the matrix so the two stay in step.
		data = new Matrix(0, 2);
		length = 0;
	}
	/**
	 * Set a time x-axis starting at zero with a given time increment.
	 * @param startTime double
	 * @param timeStep double
	 */
	public final void setTimeAxis(double startTime, double timeStep) {
		// x_i = i * timeStep, starting at zero. For example, a step of 0.5 gives 0, 0.5, 1.0. Only
		// the first length rows are written.
		double Ta = 1.0/timeStep;
		
		for (int i = 0; i < length; i++) {
			data.set(i, 0, 0.0 + (double)i / Ta);
		}
	}
	/**
	 * Replaces all y-values with those in given array.
	 * @param yData double[]
	 * @return boolean
	 */
	public final boolean setYData(double[] yData) {
		/**
		 * Default value for return parameter
		 */
		boolean ret = true;
		
		/**
		 * Set maximum values
		 */
		int stop = yData.length;
		/**
		 * Input array is longer than existing signal
		 */
		if (yData.length > this.length) {
			// Values beyond the signal length are dropped and false is returned. A shorter array
			// overwrites only the leading values, leaves the tail unchanged, and returns true.
			stop = this.length;
			ret = false;
		}
		
		/**
		 * Set data values
		 */
		for (int i = 0; i < stop; i++) {
			data.set(i, 1, yData[i]);
		}

		return ret;
	}
	/**
	 * Replaces all x-values with those in given array.
	 * @param xData double[]
	 * @return boolean
	 */
	public final boolean setXData (double[] xData) {
		/**
		 * Default value for return parameter
		 */
		boolean ret = true;
		
		/**
		 * Set maximum values
		 */
		int stop = xData.length;
		
		/**
		 * Input Array is longer than existing signal
		 */
		if (xData.length > this.length) {
			// The same truncation rule as setYData applies to the x values.
			stop = this.length;
			ret = false;
		}
		
		/**
		 * Set data values
		 */
		for (int i = 0; i < stop; i++) {
			data.set(i, 0, xData[i]);
		}
		
		return ret;
	}
	/**
	 * Replace one x-value.
	 * @param index int
	 * @param newValue double
	 * @return boolean
	 */
	public final boolean setXAt(int index, double newValue) {
		// Only indices at or past the end are rejected here. A negative index is passed on to the
		// matrix.
		if (index >= length) {
			// Nothing has changed
			return false;
		}
		
		data.set(index, 0, newValue);
		
		return true;
	}
	/**
	 * Replace one y-value.
	 * @param index int
	 * @param newValue double
	 * @return boolean
	 */
	public final boolean setYAt(int index, double newValue) {
		if (index >= length) {
			// Nothing has changed
			return false;
		}
		
		data.set(index, 1, newValue);
		
		return true;
	}
	/**
	 * Sets data values.
	 * @param xData double[]
	 * @param yData double[]
	 */
	public final void setData(double[] xData, double[] yData) {
		// Arrays of different lengths are ignored without any signal. Otherwise the labels are
		// reset to "x" and "y".
		if (xData.length != yData.length) {
			return;
		}
		
		data = new Matrix(xData.length, 2);
		data.setColumn(0, xData);
		data.setColumn(1, yData);
		data.setColumnName(0, "x");
		data.setColumnName(1, "y");
		
		length = xData.length;
	}
	
//===============> User Accessible Methods <========================================================
	/**
	 * Prepares name for saving.
	 * @return String
	 */
	public String toString() {
		return name;
	}
	/**
	 * Saves a vector to file.
	 * @param pathToFile String
	 * @return boolean
	 */
	public final boolean saveToFile(String pathToFile) {
		try {
			BufferedWriter bw = new BufferedWriter(
					new FileWriter(
							new File(pathToFile)));
			// The file format is a name line, a description line, an optional time-axis flag line,
			// a "RxC" size line, and then one comma-separated line per row.
			bw.write(name);
			bw.newLine();
			
			bw.write(description);
			bw.newLine();
			
			if (xAxisTime) {
				bw.write("xAxisTimeAxis: true");
				bw.newLine();
			}
			
			bw.write(data.getRowCount() + "x" + data.columnCount());
			bw.newLine();
			
			for (int row = 0; row < data.getRowCount(); row++) {
				for (int col = 0; col < data.columnCount(); col++) {
					
					if (col != data.columnCount()-1) {
						bw.write(data.getValue(row, col) + ",");
					}
					else {
						bw.write((data.getValue(row, col) + ""));
						bw.newLine();
					}
				}
			}
			
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	/**
	 * Loads a signal from file.
	 * @param pathToFile String
	 * @return Signal
	 */
	public static Signal loadFromFile(String pathToFile) {
		
		try {
			Signal ret = new Signal();
			BufferedReader br = new BufferedReader(
					new FileReader(new File(pathToFile)));
			
			ret.name = br.readLine();
			ret.description = br.readLine();
			
			String tmp = br.readLine();
			
			// The flag line is optional. Without it, the line just read is already the size
			// header, for example "120x2".
			if (tmp.startsWith("xAxisTimeAxis:")) {
				ret.xAxisTime = true;
				tmp = br.readLine();
			}
			
			String[] dummy = tmp.split("x");
			
			Matrix m = new Matrix(
					Integer.parseInt(dummy[0]),
					Integer.parseInt(dummy[1]));
			
			for (int row = 0; row < m.getRowCount(); row++) {
				// A file ending early makes readLine return null and throws a
				// NullPointerException. Bad numbers throw NumberFormatException. Neither is
				// caught; only an IOException leads to the null return.
				dummy = (br.readLine()).split(",");
				
				for (int col = 0; col < m.columnCount(); col++) {
					m.set(row,  col, Double.parseDouble(dummy[col]));
				}
			}
			
			ret.data = m;
			ret.length = m.getRowCount();
			br.close();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/**
	 * Creates a copy of this object.
	 * (The data matrix is copied to the new object; the time axis flag is not.)
	 * @return Signal
	 */
	public Signal copy() {
		// The matrix itself is copied, so the copy and the original do not share sample data.
		Signal ret = new Signal(this.data.copy());
		ret.length = this.length;
		ret.name = this.name;
		ret.description = this.description;
		return ret;
	}
	/**
	 * Returns this object for the supported data flavor.
	 * @param flavor DataFlavor
	 * @return Object
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(dataFlavor)) {
			// Returns this object itself rather than a copy, so the receiver works on the same
			// instance.
			return this;
		}
		else {
			throw new UnsupportedFlavorException(flavor);
		}
	}
	/**
	 * Supported data flavors for copying.
	 * @return DataFlavor[]
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {Signal.dataFlavor};
	}
	/**
	 * Tells, if a data flavor is supported.
	 * @param flavor DataFlavor
	 * @return boolean
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor == null) {
			return false;
		}
		
		if (flavor.equals(Signal.dataFlavor)) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Get a portion of a signal.
	 * @param startIndex int
	 * @param endIndex int
	 * @return Signal
	 */
	public Signal subSignal(int startIndex, int endIndex) {
		int hold;
		Signal ret;
		
		if (startIndex > endIndex) {
			// Switch parameters
			hold = startIndex;
			startIndex = endIndex;
			endIndex = hold;
		}
		
		// A start index past the end yields a one-sample placeholder signal.
		if (startIndex > this.length) {
			return new Signal(1, 0.0);
		}
		
		if (startIndex < 0) {
			startIndex = 0;
		}
		
		if (endIndex >= this.length) {
			endIndex = this.length - 1;
		}
		
		// The end index is inclusive. For example, indices 2..5 give 5 + 1 - 2 = 4 samples.
		ret = new Signal(
				MathUtil.subArray(this.getX(), endIndex+1-startIndex, startIndex),
				MathUtil.subArray(this.getY(), endIndex+1-startIndex, startIndex));
		ret.description = this.description;
		ret.name = this.name + "_sub";
		ret.setLabels(data.getLabels()[0], data.getLabels()[1]);
		
		return ret;
	}
	/**
	 * SimpleAverage.
	 * @param sig Signal
	 * @param order int
	 * @return Signal
	 */
	public static Signal average(Signal sig, int order) {
		// Averages adjacent pairs, so with an odd length the last sample is dropped. For example,
		// y = 1, 3, 5, 7, 9 gives 2, 6.
		int N = sig.length/2;
		double[] meanX, X = sig.getX();
		double[] meanY, Y = sig.getY();
		// meanX is a clone, so meanX and meanY are separate arrays of length N.
		meanX = (meanY = new double[N]).clone();
				
		for (int i = 0; i < N; i++) {
			meanX[i] = Statistics.mean( MathUtil.subArray(X, 2, i << 1) );
			meanY[i] = Statistics.mean( MathUtil.subArray(Y, 2, i << 1) );
		}
		
		Signal ret = new Signal(meanX, meanY);
		ret.name = sig.name + " (avg)";
		return ret;
	}
	/**
	 * Time to be shown correctly as x-axis.
	 * @param enable boolean
	 */
	public final void enableXAxisTime(boolean enable) {
		this.xAxisTime = enable;
	}
	/**
	 * Shows whether x-axis is time axis.
	 * @return boolean
	 */
	public final boolean isXAxisTime() {
		return xAxisTime;
	}
	/**
	 * Creates a clone of this object.
	 * @return Object
	 */
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy, so the time-axis flag is not carried over to the clone.
		return this.copy();
	}	
}
