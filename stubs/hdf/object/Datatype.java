/*
 * Stand-in for the HDF object API (package hdf.object), which no registry serves: only the members
 * that de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader calls. The reading is handed on to
 * io.jhdf (pure Java HDF5).
 */
package hdf.object;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import io.jhdf.object.datatype.ArrayDataType;
import io.jhdf.object.datatype.DataType;
import io.jhdf.object.datatype.FixedPoint;

/**
 * The type of data or attribute values.
 */
public class Datatype {

	private final DataType type;

	Datatype(DataType type) {
		this.type = type;
	}

	/**
	 * @return true for an HDF5 array type
	 */
	public boolean isArray() {
		return type instanceof ArrayDataType;
	}

	/**
	 * @return true for 8-bit integers (characters)
	 */
	public boolean isChar() {
		return type instanceof FixedPoint && type.getSize() == 1;
	}

	public boolean isUnsigned() {
		return type instanceof FixedPoint && !((FixedPoint) type).isSigned();
	}

	/**
	 * @return the element type of an array type, else null
	 */
	public Datatype getDatatypeBase() {
		return type instanceof ArrayDataType ? new Datatype(((ArrayDataType) type).getBaseType()) : null;
	}

	/**
	 * Flattens data as read by jhdf to a one-dimensional array, a single value to an array of
	 * one. Unsigned integers, which jhdf widens, are put back into the signed Java type of their
	 * size, as the HDF object API delivers them.
	 */
	static Object toRaw(Object data, DataType dataType) {
		List<Object> values = new ArrayList<Object>();
		flatten(data, values);
		DataType base = dataType instanceof ArrayDataType ? ((ArrayDataType) dataType).getBaseType() : dataType;
		Class<?> component;
		if (base instanceof FixedPoint && !((FixedPoint) base).isSigned()) {
			int size = base.getSize();
			component = size == 1 ? byte.class : size == 2 ? short.class : size == 4 ? int.class : long.class;
		}
		else {
			Class<?> javaType = values.isEmpty() ? base.getJavaType() : values.get(0).getClass();
			component = javaType.isPrimitive() ? javaType : primitive(javaType);
		}
		Object ret = Array.newInstance(component, values.size());
		for (int i = 0; i < values.size(); i++) {
			Object v = values.get(i);
			if (component == byte.class) Array.setByte(ret, i, ((Number) v).byteValue());
			else if (component == short.class) Array.setShort(ret, i, ((Number) v).shortValue());
			else if (component == int.class) Array.setInt(ret, i, ((Number) v).intValue());
			else if (component == long.class) Array.setLong(ret, i, v instanceof BigInteger ? ((BigInteger) v).longValue() : ((Number) v).longValue());
			else Array.set(ret, i, v);
		}
		return ret;
	}

	private static Class<?> primitive(Class<?> boxed) {
		if (boxed == Byte.class) return byte.class;
		if (boxed == Short.class) return short.class;
		if (boxed == Integer.class) return int.class;
		if (boxed == Long.class) return long.class;
		if (boxed == Float.class) return float.class;
		if (boxed == Double.class) return double.class;
		if (boxed == Boolean.class) return boolean.class;
		if (boxed == Character.class) return char.class;
		return boxed;
	}

	private static void flatten(Object data, List<Object> values) {
		if (data != null && data.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(data); i++) flatten(Array.get(data, i), values);
		}
		else values.add(data);
	}
}
