/*
 * Stand-in for the HDF object API (package hdf.object), which no registry serves: only the members
 * that de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader calls. The reading is handed on to
 * io.jhdf (pure Java HDF5).
 */
package hdf.object;

import java.util.List;

/**
 * An object that carries attributes.
 */
public interface MetaDataContainer {

	/**
	 * @return the attributes (Attribute) of the object
	 */
	List<?> getMetadata() throws Exception;
}
