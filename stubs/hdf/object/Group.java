/*
 * Stand-in for the HDF object API (package hdf.object), which no registry serves: only the members
 * that de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader calls. The reading is handed on to
 * io.jhdf (pure Java HDF5).
 */
package hdf.object;

import java.util.ArrayList;
import java.util.List;

import io.jhdf.api.Dataset;
import io.jhdf.api.Node;

/**
 * A group of an HDF5 file.
 */
public class Group extends HObject implements MetaDataContainer {

	private final io.jhdf.api.Group group;

	Group(io.jhdf.api.Group group, String name) {
		super(name);
		this.group = group;
	}

	/**
	 * @return the groups and datasets in this group
	 */
	public List<HObject> getMemberList() {
		List<HObject> members = new ArrayList<HObject>();
		for (Node node : group.getChildren().values()) {
			// Named datatypes are dropped here, though the HDF object API lists them as members
			// too.
			if (node instanceof io.jhdf.api.Group) members.add(new Group((io.jhdf.api.Group) node, node.getName()));
			else if (node instanceof Dataset) members.add(new hdf.object.Dataset((Dataset) node));
		}
		return members;
	}

	@Override
	public List<Attribute> getMetadata() {
		return Attribute.of(group);
	}
}
