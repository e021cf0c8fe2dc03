/*
 * Stand-in for the HDF object API (package hdf.object), which no registry serves: only the members
 * that de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader calls. The reading is handed on to
 * io.jhdf (pure Java HDF5).
 */
package hdf.object;

/**
 * Helpers for the data read.
 */
public class Utils {

	/**
	 * @return the JNI type letter of an array's elements: 'B' byte, 'S' short, 'I' int, 'J' long,
	 *         'F' float, 'D' double, 'Z' boolean, 'C' char, 'L' objects; ' ' when not an array
	 */
	public static char getJavaObjectRuntimeClass(Object o) {
		if (o == null || !o.getClass().isArray()) return ' ';
		Class<?> c = o.getClass().getComponentType();
		if (c == byte.class) return 'B';
		if (c == short.class) return 'S';
		if (c == int.class) return 'I';
		if (c == long.class) return 'J';
		if (c == float.class) return 'F';
		if (c == double.class) return 'D';
		if (c == boolean.class) return 'Z';
		if (c == char.class) return 'C';
		return 'L';
	}
}
