/*
 * Stand-in for the HDF object API (package hdf.object), which no registry serves: only the members
 * that de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader calls. The reading is handed on to
 * io.jhdf (pure Java HDF5).
 */
package hdf.object;

/**
 * Data (dataset or attribute) with dimensions, a selection and a type. The selection starts as the
 * whole data; getData reads the rows from startDims[0] for selectedDims[0] rows.
 */
public interface DataFormat {

	boolean isInited();

	void init();

	long[] getDims();

	/** @return the number of selected rows */
	long getHeight();

	/** @return the number of selected columns (1 for one-dimensional data) */
	long getWidth();

	/** @return the start of the selection in each dimension (changes take effect on getData) */
	long[] getStartDims();

	/** @return the size of the selection in each dimension (changes take effect on getData) */
	long[] getSelectedDims();

	Datatype getDatatype();

	/**
	 * @return the selected values as a one-dimensional array, row by row; unsigned integers as
	 *         the signed Java type of the same size (see Datatype.isUnsigned)
	 */
	Object getData() throws Exception;
}
