/*
 * Stand-in for the HDF object API (package hdf.object), which no registry serves: only the members
 * that de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader calls. The reading is handed on to
 * io.jhdf (pure Java HDF5).
 */
package hdf.object;

import java.util.List;

/**
 * A dataset of an HDF5 file.
 */
public class Dataset extends HObject implements DataFormat, MetaDataContainer {

	private final io.jhdf.api.Dataset dataset;
	private long[] dims;
	private long[] startDims;
	private long[] selectedDims;

	Dataset(io.jhdf.api.Dataset dataset) {
		super(dataset.getName());
		this.dataset = dataset;
	}

	@Override
	public boolean isInited() {
		return dims != null;
	}

	/**
	 * Reads the dimensions and selects the whole dataset.
	 */
	@Override
	public void init() {
		int[] d = dataset.isScalar() ? new int[] {1} : dataset.getDimensions();
		dims = new long[d.length];
		for (int i = 0; i < d.length; i++) dims[i] = d[i];
		startDims = new long[dims.length];
		selectedDims = dims.clone();
	}

	public boolean isScalar() {
		return dataset.isScalar();
	}

	public int getRank() {
		return dataset.isScalar() ? 0 : dataset.getDimensions().length;
	}

	@Override
	public long[] getDims() {
		if (dims == null) init();
		return dims;
	}

	/**
	 * @return the maximum size of each dimension, -1 for unlimited
	 */
	public long[] getMaxDims() {
		return dataset.getMaxSize();
	}

	/**
	 * @return null: dimension names are not read
	 */
	public String[] getDimNames() {
		return null;
	}

	@Override
	public long getHeight() {
		return getSelectedDims()[0];
	}

	@Override
	public long getWidth() {
		return getSelectedDims().length > 1 ? selectedDims[1] : 1;
	}

	@Override
	public long[] getStartDims() {
		if (dims == null) init();
		return startDims;
	}

	@Override
	public long[] getSelectedDims() {
		if (dims == null) init();
		return selectedDims;
	}

	@Override
	public Datatype getDatatype() {
		return new Datatype(dataset.getDataType());
	}

	@Override
	public Object getData() throws Exception {
		// Reads the file again on every call, unlike the HDF object API, which keeps the data once
		// read until it is cleared.
		if (dims == null) init();
		Object data;
		if (dataset.isScalar() || (java.util.Arrays.equals(startDims, new long[dims.length]) && java.util.Arrays.equals(selectedDims, dims))) {
			data = dataset.getData();
		}
		else {
			int[] size = new int[selectedDims.length];
			for (int i = 0; i < size.length; i++) size[i] = (int) selectedDims[i];
			data = dataset.getData(startDims.clone(), size);
		}
		return Datatype.toRaw(data, dataset.getDataType());
	}

	@Override
	public List<Attribute> getMetadata() {
		return Attribute.of(dataset);
	}
}
