/*
 * Stand-in for the HDF object API (package hdf.object), which no registry serves: only the members
 * that de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader calls. The reading is handed on to
 * io.jhdf (pure Java HDF5).
 */
package hdf.object;

import java.util.ArrayList;
import java.util.List;

import io.jhdf.api.Node;

/**
 * An attribute of a group or dataset.
 */
public class Attribute implements DataFormat {

	private final io.jhdf.api.Attribute attribute;
	private final long[] dims;
	private final long[] startDims;
	private final long[] selectedDims;

	private Attribute(io.jhdf.api.Attribute attribute) {
		this.attribute = attribute;
		int[] d = attribute.isScalar() ? new int[] {1} : attribute.getDimensions();
		dims = new long[d.length];
		for (int i = 0; i < d.length; i++) dims[i] = d[i];
		startDims = new long[dims.length];
		selectedDims = dims.clone();
	}

	static List<Attribute> of(Node node) {
		List<Attribute> list = new ArrayList<Attribute>();
		for (io.jhdf.api.Attribute a : node.getAttributes().values()) list.add(new Attribute(a));
		return list;
	}

	public String getAttributeName() {
		return attribute.getName();
	}

	@Override
	public boolean isInited() {
		return true;
	}

	@Override
	public void init() {
	}

	@Override
	public long[] getDims() {
		return dims;
	}

	@Override
	public long getHeight() {
		return selectedDims[0];
	}

	@Override
	public long getWidth() {
		return selectedDims.length > 1 ? selectedDims[1] : 1;
	}

	@Override
	public long[] getStartDims() {
		return startDims;
	}

	@Override
	public long[] getSelectedDims() {
		return selectedDims;
	}

	@Override
	public Datatype getDatatype() {
		return new Datatype(attribute.getDataType());
	}

	@Override
	public Object getData() {
		return Datatype.toRaw(attribute.getData(), attribute.getDataType());
	}
}
