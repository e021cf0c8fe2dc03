package de.dalrero.mathdsp.mathdsp;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.NumericConverter;
import de.dalrero.mathdsp.mathdsp.datatypes.Phasor;
import de.dalrero.mathdsp.mux.Impedance;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MathUtil
{    
    protected ArrayList<Object> values      = null; // array elements, all of the element type given by 'type'
    protected int length                    = 0;    // array length
    protected int type                      = -1; // index into typeNames of the element type
    protected int[] elementTypes            = null;
    /**
     * The position in this array is the type code used by every switch in this class. Codes come
     * in primitive/wrapper pairs (0/1 double, 2/3 float, and so on) that are handled alike. 12 to
     * 18 are BigDecimal, BigInteger, Complex, Phasor, char, Character and String.
     */
    private String[] typeNames              = {"double", "Double", "float", "Float", "long", "Long",
                                                "int", "Integer", "short", "Short", "byte", "Byte",
                                                "BigDecimal", "BigInteger", "Complex", "Phasor", "char",   "Character", "String"};
    protected ArrayList<Object> auxValues1  = new ArrayList<Object>(1);  
    protected ArrayList<Object> auxValues2  = new ArrayList<Object>(1);  
    protected int[]dimensions               = null;
    protected ArrayList<Object> maxMinValues = new ArrayList<Object>(2); // max, min
    protected int maxIndex                  = -1;
    protected int minIndex                  = -1;
    protected boolean isSorted              = false;
    protected boolean isNormalized          = false;
    protected boolean longAsDouble          = false;
    protected boolean isFixedPoint          = false;
    protected boolean traced                = false;
    // largest value of each integral type, as BigDecimal
    private static Map<Object, Object> integerTypeMaxima;
    
    static
    {
        integerTypeMaxima = new HashMap<Object, Object>();
        integerTypeMaxima.put(Integer.class, BigDecimal.valueOf(Integer.MAX_VALUE));
        integerTypeMaxima.put(Long.class, BigDecimal.valueOf(Long.MAX_VALUE));
        integerTypeMaxima.put(Byte.class, BigDecimal.valueOf(Byte.MAX_VALUE));
        integerTypeMaxima.put(Short.class, BigDecimal.valueOf(Short.MAX_VALUE));
        integerTypeMaxima.put(BigInteger.class, BigDecimal.valueOf(-1L));
    }
    
    /**
     * Leaves type at -1 and length at 0. Callers such as inverse and pow2 set them before using
     * the object.
     */
    protected MathUtil()
    {
        values              = new ArrayList<Object>();
    }
    
    /** 
     * Constructor instantiates an Object holding the values of a double array.
     */
    public MathUtil(double[] array)
    {
        length      = array.length;
        values      = new ArrayList<Object>(length);
        type        = 0;
        for(int i = 0; i < length; i++) 
            values.add(array[i]);
        elementTypes    = new int[length];
        for(int i = 0; i < length; i++) 
            elementTypes[i] = type;
        elementTypes    = new int[length];
        for(int i = 0; i < length; i++) 
            elementTypes[i] = type;
        // Computing min and max here makes an empty double array fail in the constructor with
        // ArrayIndexOutOfBoundsException.
        computeMinMax();
    }
    
    /** 
     * Constructor instantiates an Object holding the values of a BigDecimal array.
     */
    public MathUtil(BigDecimal[] array)
    {
        length      = array.length;
        values      = new ArrayList<Object>(length);
        type        = 12;
        for(int i = 0; i < length; i++) 
            values.add(array[i]);
        elementTypes    = new int[length];
        for(int i = 0; i < length; i++) 
            elementTypes[i] = type;
        // Computing min and max here makes an empty BigDecimal array fail in the constructor as
        // well.
        computeMinMax();
    }
    
    /** 
     * Constructor instantiates an Object holding the values of a Complex array.
     */
    public MathUtil(Complex[] array)
    {
        length      = array.length;
        values      = new ArrayList<Object>(length);
        type        = 14;
        for(int i = 0; i < length; i++) 
            values.add(array[i]);
        // This constructor does not call computeMinMax, so maxMinValues stays empty and both
        // indices stay at -1 for Complex values.
        elementTypes    = new int[length];
        for(int i = 0; i < length; i++) 
            elementTypes[i] = type;
    }

    /**
     * Utility method for converting unknown-depth nested lists into arrays of arbitrary type.
     * @param <T> the type of the nested arrays' elements within the <tt>List</tt> passed as an
     * argument.
     * @param <R> the component type of the array returned by this method.
     * @param list the likely nested list of lists passed in to be converted into the array.
     * @param componentType the type of the array 
     * @return the (possibly multi-dimensional) array representation of the nested list of lists.
     */
    public static <T,R> R[] toArray(List<T> list,Class<R> componentType) 
    {
        // A null list yields an empty array of the requested component type rather than null, so
        // callers can always iterate over the result.
        if (list == null) {
            return (R[]) Array.newInstance(componentType, 0);
        } else {
            int[] dimensions = computeDimensions(list);
            R[] array = (R[]) Array.newInstance(componentType, dimensions);
            fillArray(list, array); 
            return array;
        } 
    }

    private static <T> int[] computeDimensions(Iterable<T> iterable) 
    {
        int depth = computeDepth(iterable);
        int[] dimensions = new int[depth];
        dimensions = fillDimensions(iterable, dimensions);
        // An empty list has depth 0 and would produce a zero-length dimension array. Replacing it
        // with {0} lets Array.newInstance build an empty one-dimensional array instead.
        if (depth == 0) dimensions = new int[] { 0 };
        return dimensions;
    }

    /**
     * Nested lists are written into the matching sub-array that Array.newInstance already created.
     * Leaf entries are stored with Array.set. This throws IllegalArgumentException if an entry
     * does not fit the component type.
     */
    @SuppressWarnings("unchecked")
    private static <T> void fillArray(List<T> list, Object array) 
    {
        for (int i = 0; i < list.size(); i++) {
            T t = list.get(i);
            if (t instanceof List)
                fillArray((List<T>)t,Array.get(array, i));
            else
                Array.set(array, i, t);
        }
    }

    /**
     * Counts nesting levels. Each non-empty iterable adds one level, plus the deepest level found
     * among its nested entries. An empty nested list still counts as one level. Example:
     * [[1,2],[3]] gives 1 + 1 = 2, [[[1]]] gives 3, and an empty top-level list gives 0.
     */
    private static <T> int computeDepth(Iterable<T> iterable) 
    {
        int depth = 0;
        int maxChildDepth = 0;
        boolean hasIncrementedDepth = false;
        for (T entry : iterable) 
        {
            // Adds this level only once, and only when at least one entry exists. That is why an
            // empty iterable reports depth 0.
            if (!hasIncrementedDepth) {
                depth++;
                hasIncrementedDepth = true;
            } 
            if (entry instanceof Iterable<?>) {
                int childDepth = computeDepth((Iterable<?>) entry);
                if (childDepth == 0) childDepth = 1;
                if(childDepth > maxChildDepth) {
                    // Raises the depth only by the amount the new child exceeds the deepest child
                    // seen so far. Siblings of equal depth therefore do not add up. Example: two
                    // children of depth 1 give 1 + 1 = 2, not 3.
                    depth += childDepth - maxChildDepth;
                    maxChildDepth = childDepth;
                }
            }
        }
        return depth;
    }
    
    /**
     * Slot 0 counts the entries at this level. The inner sizes are copied from each nested entry
     * in turn, so the last nested entry decides them. Children of equal size give a rectangular
     * shape. Example: [[1,2,3],[4,5,6]] gives {2,3}.
     */
    private static <T> int[] fillDimensions(Iterable<T> iterable, int[] dimensions) 
    {
        for (T entry : iterable) 
        {
            dimensions[0] += 1;
            if (entry instanceof Iterable<?>) {
                int[] childDimensions = computeDimensions((Iterable<?>) entry);
                System.arraycopy(childDimensions, 0, dimensions, 1,childDimensions.length);
            }            
        }
        return dimensions;
    }
    
    /** 
     * Convert an ArrayList Object to an array of type: int[] . 
     * 
     * @param integerList list of integers
     * @return the corresponding int[] array.
     */
    public static int[] toIntArray(ArrayList<Integer> integerList)
    {
        // Each element is unboxed, so a null entry throws NullPointerException.
        int[] intArray = new int[integerList.size()];
        for(int i = 0; i < integerList.size(); i++)
            intArray[i] = (int) integerList.get(i);
        return intArray;
    }
    
    /**
     * Convert the values of the parent Object to an array of type {@code double}
     * @return double array
     */
    public final double[] toDoubleArray()
    {
        return convertToDoubles();
    }
  
    
    /** 
     * Convert the values of this object to an array of type: double[] . 
     * Complex and Phasor values are not allowed for this conversion.
     * 
     * @return the corresponding double[] array.
     */
    private double[] convertToDoubles()
    {
        if(traced)
            NumericConverter.startTrace();
        double[] doubleArray = new double[length];
                switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++)
                    doubleArray[i] = (double) (Double) values.get(i);
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDouble((Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDouble((Long) values.get(i));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDouble((Integer) values.get(i));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDouble((Short) values.get(i));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDouble((Byte) values.get(i));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDouble((BigDecimal) values.get(i));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDouble((BigInteger) values.get(i));
                    break;
            case 14: // Complex
            case 15: // Phasor
                // Complex and Phasor have no single real value. Asking for doubles from them is
                // rejected before any element is read.
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to double is meaningful/supported");
            case 16:
            case 17: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDouble(((Character) values.get(i)).charValue());
                     break;
            // A string that is not a valid number makes Double.valueOf throw
            // NumberFormatException, and the conversion stops there.
            case 18: for(int i = 0; i < length; i++) 
                    doubleArray[i] = Double.valueOf((String) values.get(i));
                     break;
            default:
                    throw new IllegalArgumentException("Data type not identified by this method");
                
        }
         NumericConverter.endTrace();       
        return doubleArray;
    }
    
    /** 
     * Convert the values of this object to an array of wrapper class type: Double[] 
     * Complex and Phasor values are not allowed for this conversion.
     * @return the corresponding Double[] array.
     */
    public final Double[] toDoubleWrappers()
    {
        if(traced)
            NumericConverter.startTrace();
        Double[] doubleArray = new Double[length];
                switch(type) {
            case 0:
            // Double is immutable, so reusing the stored references still gives an independent
            // array.
            case 1: for(int i = 0; i < length; i++) 
                    doubleArray[i] = (Double) values.get(i);
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDoubleObject((Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDoubleObject((Long) values.get(i));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDoubleObject((Integer) values.get(i));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDoubleObject((Short) values.get(i));
                    break;
        case 10:
        case 11: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDoubleObject((Byte) values.get(i));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDoubleObject((BigDecimal) values.get(i));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDoubleObject((BigInteger) values.get(i));
                    break;
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to Double is meaningful/supported");
            case 16:
            case 17: for(int i = 0; i < length; i++) 
                    doubleArray[i] = NumericConverter.toDoubleObject(((Character) values.get(i)).charValue());
                    break;
            case 18: for(int i = 0; i < length; i++) 
                     doubleArray[i] = Double.valueOf((String) values.get(i));
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
         NumericConverter.endTrace();       
        return doubleArray;
    }
    
    /**
     * Convert the set of objects included in the initialising array to floats;
     * Complex and Phasor are not allowed for this conversion.
     * @return float array
     */
    private float[] toFloats()
    {
        if(traced)
            NumericConverter.startTrace();
        float[] floatArray = new float[length];
        switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    floatArray[i] = NumericConverter.toFloat((Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    floatArray[i] = (float) (Float) values.get(i);
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    floatArray[i] = NumericConverter.toFloat((Long) values.get(i));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    floatArray[i] = NumericConverter.toFloat((Integer) values.get(i));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    floatArray[i] = NumericConverter.toFloat((Short) values.get(i));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    floatArray[i] = NumericConverter.toFloat((Byte) values.get(i));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    floatArray[i] = NumericConverter.toFloat((BigDecimal) values.get(i));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    floatArray[i] = NumericConverter.toFloat((BigInteger) values.get(i));
                    break;
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to float is meaningful/supported");
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        floatArray[i] = NumericConverter.toFloat(((Character) values.get(i)).charValue());
                     break;
            case 18: for(int i = 0; i < length; i++) 
                        floatArray[i] = Float.valueOf((String) values.get(i));
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
        NumericConverter.endTrace();
        return floatArray;
    }   
    
    /**
     * Convert the set of objects included in the initializing array to longs;
     * Complex and Phasor are not allowed for this conversion.
     * @return long array
     */
    private long[] toLongs()
    {
        if(traced)
            NumericConverter.startTrace();
        long[] longArray = new long[length];
        switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    longArray[i] = NumericConverter.toLong((Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    longArray[i] = NumericConverter.toLong((Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    longArray[i] = (long) (Long) values.get(i);
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    longArray[i] = NumericConverter.toLong((Integer) values.get(i));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    longArray[i] = NumericConverter.toLong((Short) values.get(i));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    longArray[i] = NumericConverter.toLong((Byte) values.get(i));
                    break;
            case 12: for(int i = 0; i < length; i++) 
                    longArray[i] = NumericConverter.toLong((BigDecimal) values.get(i));
                    break;
            case 13: for(int i = 0; i < length; i++) 
                    longArray[i] = NumericConverter.toLong((BigInteger) values.get(i));
                    break;
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to long is meaningful/supported");
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        longArray[i] = NumericConverter.toLong(((Character) values.get(i)).charValue());
                     break;
            // Long.valueOf accepts only whole numbers, so "1.5" throws NumberFormatException.
            case 18: for(int i = 0; i < length; i++) 
                        longArray[i] = Long.valueOf((String) values.get(i));
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
        NumericConverter.endTrace();
        return longArray;
    }   

      
    /**
     * Convert the set of objects included in the initializing array to ints;
     * Complex and Phasor are not allowed for this conversion and cause an
     * IllegalArgumentException.
     * @return int array
     */
    private int[] toInts()
    {
        if(traced)
            NumericConverter.startTrace();
        int[] intArray = new int[length];
        switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    intArray[i] = NumericConverter.toInt((Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    intArray[i] = NumericConverter.toInt((Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    intArray[i] = NumericConverter.toInt((Long) values.get(i));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    intArray[i] = (int) (Integer) values.get(i);
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    intArray[i] = NumericConverter.toInt((Short) values.get(i));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    intArray[i] = NumericConverter.toInt((Byte) values.get(i));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    intArray[i] = NumericConverter.toInt((BigDecimal) values.get(i));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    intArray[i] = NumericConverter.toInt((BigInteger) values.get(i));
                    break;
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to int is meaningful/supported");
            case 16: 
            // The Character is widened to its code value. Example: 'A' gives 65.
            case 17: for(int i = 0; i < length; i++) 
                        intArray[i] = (char) (Character) values.get(i);
                     break;
            // Integer.valueOf rejects values outside the int range, such as "3000000000", with
            // NumberFormatException.
            case 18: for(int i = 0; i < length; i++) 
                        intArray[i] = Integer.valueOf((String) values.get(i));
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
        NumericConverter.endTrace();
        return intArray;
    }  
    
    /**
     * Convert the set of objects included in the initializing array to shorts;
     * Complex and Phasor are not allowed for this conversion and cause an
     * IllegalArgumentException.
     * @return short array
     */
    private short[] toShorts()
    {
        if(traced)
            NumericConverter.startTrace();
        short[] shortArray = new short[length];
        switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    shortArray[i] = NumericConverter.toShort((Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    shortArray[i] = NumericConverter.toShort((Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    shortArray[i] = NumericConverter.toShort((Long) values.get(i));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    shortArray[i] = NumericConverter.toShort((Integer) values.get(i));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    shortArray[i] = (short) (Short) values.get(i);
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    shortArray[i] = NumericConverter.toShort((Byte) values.get(i));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    shortArray[i] = NumericConverter.toShort((BigDecimal) values.get(i));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    shortArray[i] = NumericConverter.toShort((BigInteger) values.get(i));
                    break;
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to short is meaningful/supported");
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        shortArray[i] = NumericConverter.toShort(((Character) values.get(i)).charValue());
                     break;
            // Short.valueOf throws NumberFormatException for text outside -32768..32767. Example:
            // "40000".
            case 18: for(int i = 0; i < length; i++) 
                        shortArray[i] = Short.valueOf((String) values.get(i));
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
        NumericConverter.endTrace();
        return shortArray;
    }  
    
    /**
     * Convert the set of objects included in the initializing array to bytes;
     * Complex and Phasor are not allowed for this conversion and cause an
     * IllegalArgumentException.
     * @return byte array
     */
    private byte[] toBytes()
    {
        if(traced)
            NumericConverter.startTrace();
        byte[] byteArray = new byte[length];
        switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    byteArray[i] = NumericConverter.toByte((Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    byteArray[i] = NumericConverter.toByte((Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    byteArray[i] = NumericConverter.toByte((Long) values.get(i));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    byteArray[i] = NumericConverter.toByte((Integer) values.get(i));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    byteArray[i] = NumericConverter.toByte((Short) values.get(i));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    byteArray[i] = (byte) (Byte) values.get(i);
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    byteArray[i] = NumericConverter.toByte((BigDecimal) values.get(i));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    byteArray[i] = NumericConverter.toByte((BigInteger) values.get(i));
                    break;
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to byte is meaningful/supported");
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        byteArray[i] = NumericConverter.toByte(((Character) values.get(i)).charValue());
                     break;
            // Byte.valueOf throws NumberFormatException for text outside -128..127. Example:
            // "200".
            case 18: for(int i = 0; i < length; i++) 
                        byteArray[i] = Byte.valueOf((String) values.get(i));
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
        NumericConverter.endTrace();
        return byteArray;
    }  
    
    /**
     * Convert the set of objects included in the initializing array to BigDecimals;
     * @return BigDecimal array; The object type on the array elements is converted 
     * to BigDecimal in the conversion process
     */
    public final BigDecimal[] toBigDecimals()
    {
        if(traced)
            NumericConverter.startTrace();
        BigDecimal[] BigDecimalArray  = new BigDecimal[length];
                switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    BigDecimalArray[i] = NumericConverter.toBigDecimal((Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    BigDecimalArray[i] = NumericConverter.toBigDecimal((Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    BigDecimalArray[i] = NumericConverter.toBigDecimal((Long) values.get(i));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    BigDecimalArray[i] = NumericConverter.toBigDecimal((Integer) values.get(i));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    BigDecimalArray[i] = NumericConverter.toBigDecimal((Short) values.get(i));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    BigDecimalArray[i] = NumericConverter.toBigDecimal((Byte) values.get(i));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    BigDecimalArray[i] = (BigDecimal) values.get(i);
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    BigDecimalArray[i] = NumericConverter.toBigDecimal((BigInteger) values.get(i));
                    break;
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to BigDecimal is meaningful/supported");
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        BigDecimalArray[i] = NumericConverter.toBigDecimal(((Character) values.get(i)).charValue());
                     break;
            case 18: for(int i = 0; i < length; i++)
                        BigDecimalArray[i] = new BigDecimal(values.get(i).toString());
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
         NumericConverter.endTrace();
        return BigDecimalArray;
    }   
    
    /**
     * Convert the set of objects included in the initializing array to BigIntegers;
     * @return BigInteger array; The object type on the array elements is converted 
     * to BigInteger in the conversion process
     */
    private BigInteger[] toBigIntegers()
    {
        if(traced)
            NumericConverter.startTrace();
        BigInteger[] bigIntegerArray  = new BigInteger[length];
            switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    bigIntegerArray[i] = NumericConverter.toBigInteger((Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    bigIntegerArray[i] = NumericConverter.toBigInteger((Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    bigIntegerArray[i] = NumericConverter.toBigInteger((Long) values.get(i));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    bigIntegerArray[i] = NumericConverter.toBigInteger((Integer) values.get(i));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    bigIntegerArray[i] = NumericConverter.toBigInteger((Short) values.get(i));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    bigIntegerArray[i] = NumericConverter.toBigInteger((Byte) values.get(i));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    bigIntegerArray[i] = NumericConverter.toBigInteger((BigDecimal) values.get(i));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    bigIntegerArray[i] = (BigInteger) values.get(i);
                    break;
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to BigInteger is meaningful/supported");
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        bigIntegerArray[i] = NumericConverter.toBigInteger(((Character) values.get(i)).charValue());
                     break;
            // new BigInteger accepts only integer text, so "1.5" throws NumberFormatException.
            case 18: for(int i = 0; i < length; i++) 
                        bigIntegerArray[i] = new BigInteger((String) values.get(i));
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
         NumericConverter.endTrace();
        return bigIntegerArray;
    }   
        
    /**
     * Convert the set of objects included in the initializing array to complex values;
     * @return Complex array; The object type on the array elements is converted 
     * to Complex in the conversion process
     */
    public final Complex[] toComplexes()
    {
        if(traced)
            NumericConverter.startTrace();
        Complex[] complexArray  = new Complex[length];
                switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    complexArray[i] = new Complex((double) (Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    complexArray[i] = new Complex((double) (Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    complexArray[i] = new Complex(NumericConverter.toDouble((Long) values.get(i)));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    complexArray[i] = new Complex(NumericConverter.toDouble((Integer) values.get(i)));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    complexArray[i] = new Complex(NumericConverter.toDouble((Short) values.get(i)));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    complexArray[i] = new Complex(NumericConverter.toDouble((Byte) values.get(i)));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    complexArray[i] = new Complex(NumericConverter.toDouble((BigDecimal) values.get(i)));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    complexArray[i] = new Complex(NumericConverter.toDouble((BigInteger) values.get(i)));
                    break;
                // The stored Complex references go into the result unchanged. A change made
                // through the array is seen by this object too.
                case 14: for(int i = 0; i < length; i++)
                    complexArray[i] = (Complex) values.get(i);
                break;
                case 15: for(int i = 0; i < length; i++) 
                    complexArray[i] = ((Phasor) values.get(i)).toComplex();
                    break;
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        complexArray[i] = new Complex(NumericConverter.toDouble(((Character) values.get(i)).charValue()));
                     break;
            // Strings containing neither 'i' nor 'j' are read as plain real numbers with a zero
            // imaginary part. Example: "2.5" gives 2.5 + 0i. All others go to Complex.parse.
            case 18: for(int i = 0; i < length; i++)
                         if(((String) values.get(i)).indexOf('i') == -1 && ((String) values.get(i)).indexOf('j') == -1)
                             complexArray[i] = new Complex(Double.valueOf((String) values.get(i)));
                         else
                             complexArray[i] = Complex.parse((String) values.get(i));
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
         NumericConverter.endTrace();
        return complexArray;
    }   
    
    /**
     * Convert the set of objects included in the initializing array to phasor values;
     * @return Phasor array; The object type on the array elements is converted 
     * to Phasor in the conversion process
     */
    private Phasor[] toPhasors()
    {
        if(traced)
            NumericConverter.startTrace();
        Phasor[] phasorArray  = Phasor.createUnitArray(length);
                switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    phasorArray[i] = new Phasor((double) (Double) values.get(i));
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    phasorArray[i] = new Phasor((double) (Float) values.get(i));
                    break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    phasorArray[i] = new Phasor(NumericConverter.toDouble((Long) values.get(i)));
                    break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    phasorArray[i] = new Phasor(NumericConverter.toDouble((Integer) values.get(i)));
                    break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    phasorArray[i] = new Phasor(NumericConverter.toDouble((Short) values.get(i)));
                    break;
            case 10:
            case 11: for(int i = 0; i < length; i++) 
                    phasorArray[i] = new Phasor(NumericConverter.toDouble((Byte) values.get(i)));
                    break;
                case 12: for(int i = 0; i < length; i++) 
                    phasorArray[i] = new Phasor(NumericConverter.toDouble((BigDecimal) values.get(i)));
                    break;
                case 13: for(int i = 0; i < length; i++) 
                    phasorArray[i] = new Phasor(NumericConverter.toDouble((BigInteger) values.get(i)));
                    break;
                case 14: for(int i = 0; i < length; i++)
                    phasorArray[i] = NumericConverter.toPhasor((Complex) values.get(i));
                break;
                case 15: for(int i = 0; i < length; i++) 
                    phasorArray[i] = (Phasor) values.get(i);
                    break;
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        phasorArray[i] = new Phasor(NumericConverter.toDouble(((Character) values.get(i)).charValue()));
                     break;
            case 18: for(int i = 0; i < length; i++)  {
                         // The string is trimmed before the marker test, so surrounding blanks do
                         // not decide the parse path. Strings without '<' or 'L' are read as a
                         // plain number.
                         String str = ((String) values.get(i)).trim();
                         if(str.indexOf('<') == -1 && str.indexOf('L') == -1)
                             phasorArray[i] = new Phasor(Double.valueOf(str));
                         else
                            phasorArray[i] = Phasor.parse(str);
                          } 
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
         NumericConverter.endTrace();
        return phasorArray;
    }   
    
    /**
     * Convert the set of objects included in the initialising array to chars;
     * Only Integer, Character and String values are allowed for this conversion.
     * @return char array
     */
    private char[] toChars()
    {         
        if(traced)
            NumericConverter.startTrace();
        char[] charArray  = new char[length];
                        switch(type) {
            case 0:
            case 1: 
            case 2:
            case 3: 
            case 4:
            case 5: 
            case 8:
            case 9: 
            case 10:
        case 11: 
                case 12: 
                case 13: 
            case 14: // Complex
            case 15: // Phasor
                throw new IllegalArgumentException("The " + typeNames[type] + 
                        " is not a numerical type for which a conversion to char is meaningful/supported");
            // Only Integer, Character and String can become char. All other type codes fall
            // through to the exception above.
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    charArray[i] = (char) (int) (Integer) values.get(i);
                    break;
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                        charArray[i] = (char) (Character) values.get(i);
                     break;
            // Each string must trim to at most one character. A longer one stops the scan and
            // throws before anything is written. A blank element passes this check and then fails
            // at charAt(0) with StringIndexOutOfBoundsException.
            case 18: { // Set separate scope for any array declarations
                    boolean test = true;
                     String[] str = new String[length];
                     for(int i = 0; i < length; i++)  {
                         str[i] = ((String) values.get(i)).trim();
                        if(str[i].length() > 1) {
                            test = false;
                            break;
                        }
                     }
                     if(test) {
                        for(int i = 0; i < length; i++)
                            charArray[i] = str[i].charAt(0);
                     } else 
                         throw new IllegalArgumentException("The String array elements are too long to be converted to char");
                     }
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");                
        }
         NumericConverter.endTrace();
        return charArray;
    }
    
    /**
     * Convert the set of objects included in the initialising array to Strings;
     * @return String array; The element type on the array elements is converted 
     * to String in the conversion process
     */
    private String[] toStrings()
    {
        if(traced)
            NumericConverter.startTrace();
        String[] stringArray  = new String[length];
       
        switch(type) {
            case 0:
            case 1: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((Double) values.get(i)).toString();
                    break;
            case 2:
            case 3: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((Float) values.get(i)).toString();
                     break;
            case 4:
            case 5: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((Long) values.get(i)).toString();
                     break;
            case 6:
            case 7: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((Integer) values.get(i)).toString();
                     break;
            case 8:
            case 9: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((Short) values.get(i)).toString();
                     break;
            case 10:
        case 11: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((Byte) values.get(i)).toString();
                     break;
                case 12: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((BigDecimal) values.get(i)).toString();
                     break;
                case 13: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((BigInteger) values.get(i)).toString();
                     break;
        case 14: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((Complex) values.get(i)).toString();
                     break;
        case 15: for(int i = 0; i < length; i++) 
                    stringArray[i] = ((Phasor) values.get(i)).toString();
                     break;
            case 16: 
            case 17: for(int i = 0; i < length; i++) 
                stringArray[i] = ((Character) values.get(i)).toString();
                     break;
            case 18: for(int i = 0; i < length; i++) 
                        stringArray[i] = (String) values.get(i);
                     break;
        default:
                throw new IllegalArgumentException("Data type not identified by this method");
                
        }
         NumericConverter.endTrace();
        return stringArray;
    }
    
    /**
     * Copy the values of this object into an array of Objects
     * @return array of type Object[]
     */
    private Object[] toObjectArray()
    {
        
        // This is a shallow copy: the array holds the same element references as values.
        Object[] objectArray = new Object[length];
        for(int i = 0; i < length; i++)
            objectArray[i] = values.get(i);
        return objectArray;
    }
    
    /**
     * Compute the maximum and minimum values of this object's array and store
     * them, together with their indices, in this object.
     */
    private void computeMinMax()
    {
        // Fills maxMinValues and the two indices from the current values. It throws for an empty
        // array and adds nothing for Complex, Phasor or String values.
        int[] maxminIndices = new int[2];
        findMinMax(toObjectArray(),maxMinValues,maxminIndices,typeNames,type);
        maxIndex = maxminIndices[0];
        minIndex = maxminIndices[1];
    }
    
    /**
     * Compute the maximum and minimum values of an array of Objects of a given type.
     * @param objects an array of Objects to be searched for maximum and minimum
     * @param minMaxValues <Object> ArrayList to receive the maximum and minimum values of the computation
     * @param maxminIndices int array of maximum and minimum indices, respectively, upon completion of method
     * @param typeNames String array of types
     * @param type integer indicator for the array's type
     */
    private static void findMinMax(Object[] objects, ArrayList<Object> minMaxValues, int[] maxminIndices,
                                   String[] typeNames, int type)
    {
        // The array must hold at least one element, because the first element seeds both max and
        // min. An empty array throws ArrayIndexOutOfBoundsException. The resulting values are
        // appended to minMaxValues as max first, then min.
        int k = 0;
        int imax = 0;
        int imin = 0;
        int arrayLength = objects.length;
        switch(type) {
            case 0:
            case 1:
                double[] arrayD = new double[arrayLength];
                for(int i = 0; i < arrayLength; i++)
                    arrayD[i] = (double) (Double) objects[i];
                double amaxD = arrayD[0];
                double aminD = arrayD[0];
                imax = 0;
                imin = 0;
                k = 1;
                while (k < arrayLength) {
                    // The comparisons are strict, so on ties the first index keeps the maximum or
                    // minimum. A NaN never compares greater or smaller, so it is only reported
                    // when it sits at index 0.
                    if (arrayD[k] > amaxD) {
                        amaxD = arrayD[k];
                        imax = k;
                    }
                    if (arrayD[k] < aminD) {
                        aminD = arrayD[k];
                        imin = k;
                    }
                    k += 1;
                }
                minMaxValues.add(amaxD);
                minMaxValues.add(aminD);
                break; 
            case 2:
            case 3:
                float[] arrayF = new float[arrayLength];
                for(int i = 0; i < arrayLength; i++)
                    arrayF[i] = (float) (Float) objects[i];
                float amaxF = arrayF[0];
                float aminF = arrayF[0];
                imax = 0;
                imin = 0;
                k = 1;
                while (k < arrayLength) {
                    if (arrayF[k] > amaxF) {
                        amaxF = arrayF[k];
                        imax = k;
                    }
                    if (arrayF[k] < aminF) {
                        aminF = arrayF[k];
                        imin = k;
                    }
                    k += 1;
                }
                minMaxValues.add(amaxF);
                minMaxValues.add(aminF);
                break;
            case 4:
            case 5:
                long[] arrayL = new long[arrayLength];
                for(int i = 0; i < arrayLength; i++)
                    arrayL[i] = (long) (Long) objects[i];
                long amaxL = arrayL[0];
                long aminL = arrayL[0];
                imax = 0;
                imin = 0;
                k = 1;
                while (k < arrayLength) {
                    if (arrayL[k] > amaxL) {
                        amaxL = arrayL[k];
                        imax = k;
                    }
                    if (arrayL[k] < aminL) {
                        aminL = arrayL[k];
                        imin = k;
                    }
                    k += 1;
                }
                minMaxValues.add(amaxL);
                minMaxValues.add(aminL);
                break;
            case 6:
            case 7:         
                int[] arrayI = new int[arrayLength];
                for(int i = 0; i < arrayLength; i++)
                    arrayI[i] = (int) (Integer) objects[i];
                int amaxI =  arrayI[0];
                int aminI =  arrayI[0];
                imax = 0;
                imin = 0;
                k = 1;
                while(k < arrayLength) {
                    if (arrayI[k] > amaxI) {
                        amaxI = arrayI[k];
                        imax = k;
                    }
                    if (arrayI[k] < aminI) {
                        aminI = arrayI[k];
                        imin = k;
                    }
                    k += 1;
                }
                minMaxValues.add(amaxI);
                minMaxValues.add(aminI);
                break;
            case 8:
            case 9:
                short[] arrayS = new short[arrayLength];
                for(int i = 0; i < arrayLength; i++)
                    arrayS[i] = (short) (Short) objects[i];
                short amaxS = arrayS[0];
                short aminS = arrayS[0];
                imax = 0;
                imin = 0;
                k = 1;
                while(k < arrayLength) {
                    if (arrayS[k] > amaxS) {
                        amaxS = arrayS[k];
                        imax = k;
                    }
                    if (arrayS[k] < aminS) {
                        aminS = arrayS[k];
                        imin = k;
                    }
                    k += 1;
                }
                minMaxValues.add(amaxS);
                minMaxValues.add(aminS);
                break;
            case 10:
            case 11:
                byte[] arrayB = new byte[arrayLength];
                for(int i = 0; i < arrayLength; i++)
                    arrayB[i] = (byte) (Byte) objects[i];
                byte amaxB = arrayB[0];
                byte aminB = arrayB[0];
                imax = 0;
                imin = 0;
                k = 1;
                while(k < arrayLength) {
                    if (arrayB[k] > amaxB) {
                        amaxB = arrayB[k];
                        imax = k;
                    }
                    if (arrayB[k] < aminB) {
                        aminB = arrayB[k];
                        imin = k;
                    }
                    k += 1;
                }
                minMaxValues.add(amaxB);
                minMaxValues.add(aminB);
                break;
            case 12:
                BigDecimal[] arrayBD = new BigDecimal[arrayLength];
                for(int i = 0; i < arrayLength; i++)
                    arrayBD[i] = (BigDecimal) objects[i];
                BigDecimal amaxBD = arrayBD[0];
                BigDecimal aminBD = arrayBD[0];
                imax = 0;
                imin = 0;
                k = 1;
                while(k < arrayLength)
                {
                    // BigDecimal and BigInteger compareTo return exactly -1, 0 or 1, so testing
                    // for 1 and -1 is enough. compareTo ignores scale, so 2.0 and 2.00 count as
                    // equal and the first one stays.
                    if (arrayBD[k].compareTo(amaxBD) == 1)
                    {
                        amaxBD = arrayBD[k];
                        imax = k;
                    }
                    if (arrayBD[k].compareTo(aminBD) == -1)
                    {
                        aminBD = arrayBD[k];
                        imin = k;
                    }
                    k += 1;
                }
                minMaxValues.add(amaxBD);
                minMaxValues.add(aminBD);
                break;
            case 13:
                BigInteger[] arrayBI = new BigInteger[arrayLength];
                for (int i = 0; i < arrayLength; i++) {
                    arrayBI[i] = (BigInteger) objects[i];
                }
                BigInteger amaxBI = arrayBI[0];
                BigInteger aminBI = arrayBI[0];
                imax = 0;
                imin = 0;
                k = 1;
                while(k < arrayLength) {
                    if (arrayBI[k].compareTo(amaxBI) == 1) {
                        amaxBI = arrayBI[k];
                        imax = k;
                    }
                    if (arrayBI[k].compareTo(aminBI) == -1) {
                        aminBI = arrayBI[k];
                        imin = k;
                    }
                    k += 1;
                }
                minMaxValues.add(amaxBI);
                minMaxValues.add(aminBI);
                break;
            // Complex, Phasor and String have no ordering here. Only a message is printed,
            // minMaxValues stays empty, and both indices are left at 0.
            case 14:
            case 15:
            case 18:
                System.out.println("ArrayMaths:  getMaximum_... or getMinimum_... (findMinMax): the " +
                        typeNames[type] + " is not a numerical type for which a maximum or a minimum is meaningful/supported" );
                break;
            // Characters are compared by their UTF-16 code values. Example: 'a' (97) is greater
            // than 'Z' (90).
            case 16: 
            case 17: 
                int[] arrayInt = new int[arrayLength];
                for(int i = 0; i < arrayLength; i++)
                    arrayInt[i] = (int) (Character) objects[i];
                int amaxInt =  arrayInt[0];
                int aminInt =  arrayInt[0];
                imax = 0;
                imin = 0;
                k = 1;
                while(k < arrayLength) {
                    if (arrayInt[k] > amaxInt) {
                        amaxInt = arrayInt[k];
                        imax = k;
                    }
                    if (arrayInt[k] < aminInt) {
                        aminInt = arrayInt[k];
                        imin = k;
                    }
                    k += 1;
                }
                // Max and min are stored back as Character, so readers of maxMinValues get a
                // Character for types 16 and 17, not an Integer.
                minMaxValues.add((char)  amaxInt);
                minMaxValues.add((char) aminInt);
                break;
            default:
                throw new IllegalArgumentException("Data type not identified by this method");
            }
        // Index 0 receives the position of the maximum and index 1 the position of the minimum.
        // This matches the max-then-min order in minMaxValues.
        maxminIndices[0] = imax;
        maxminIndices[1] = imin;
    }
    

    /** 
    * Add two double arrays elementwise, up to the length of the shorter one
    * @param array1 first array
    * @param array2 second array
    * @return array1 + array2
    */
    public static double[] add(double[] array1, double[] array2) {

        // The result has the shorter length, so trailing elements of the longer array are dropped.
        // An empty input gives an empty result.
        int n = array1.length;
        if(array2.length < array1.length)
            n = array2.length;
        double[] ret = new double[n];
        for (int i = 0; i < n; i++) {
            ret[i] = array1[i] + array2[i];
        }
        return ret;
    }

   /** 
    * Add a constant to a double array
    * @param array1 first array
    * @param constant to be added to each element of the array
    * @return array1 + constant
    */
    public static double[] addScalar(double[] array1, double constant) {

        double[] ret = new double[array1.length];
        for (int i = 0; i < array1.length; i++) {
            ret[i] = array1[i] + constant;
        }
        return ret;
    }

    // adds 1 to each element; the constant argument is not used
    public static int[] incrementEach(int[] array1, int constant) {

        int[] ret = new int[array1.length];
        for (int i = 0; i < array1.length; i++) {
            ret[i] = array1[i] + 1;
        }
        return ret;
    }

    /** 
    * Subtract two double arrays elementwise, up to the length of the shorter one
    * @param array1 first array
    * @param array2 second array
    * @return array1 - array2
    */
    public static double[] subtract(double[] array1, double[] array2) {

        int n = array1.length;
        if(array2.length < array1.length)
            n = array2.length;
        double[] ret = new double[n];
        for (int i = 0; i < n; i++) {
            ret[i] = array1[i] - array2[i];
        }
        return ret;
    }

    /** 
    * Subtract a constant from a double array
    * @param array1 first array
    * @param value constant 
    * @return array1 - value for each array element of array1
    */
    public static double[] subtractScalar(double[] array1, double value) {

        double[] ret = new double[array1.length];
        for (int i = 0; i < array1.length; i++) {
            ret[i] = array1[i] - value;
        }
        return ret;
    }


    /** 
     * Multiply each element of a double array with a constant value
     * @param signal array to be multiplied
     * @param constant value to multiply with
     * @return signal * constant
     */
    public static double[] scale(double[] signal, double constant) {
        // The clone only fixes the result length. Every element is then overwritten, so the input
        // array is never modified.
        double[] ret = signal.clone();
        for(int i = 0; i < signal.length; i++)
            ret[i] = signal[i] * constant;
        return ret;
    }

    /** 
    * Divide two double arrays elementwise, up to the length of the shorter one
    * @param array1 first array
    * @param array2 second array
    * @return array1 / array2
    */
    public static double[] divide(double[] array1, double[] array2) {

        int n = array1.length;
        if(array2.length < array1.length)
            n = array2.length;
        double[] ret = new double[n];
        for (int i = 0; i < n; i++) {
            // Division follows IEEE rules. x / 0 gives ±Infinity and 0 / 0 gives NaN, without an
            // exception.
            ret[i] = array1[i] / array2[i];
        }
        return ret;
    }

    /** 
    * Divide array data elementwise by a scalar double
    * @param array1 first array
    * @param value value to be divided by
    * @return array1 / scalar for each element in array1
    */
    public static double[] divideScalar(double[] array1, double value) {

        double[] ret = new double[array1.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = array1[i] / value;
        }
        return ret;
    }

    /** 
     * Raise 10 to the power of each array element; the base argument is not used.
     * @param base not used
     * @param array exponents
     * @return Array having elements 10 ^ array_i
     */
    public static double[] powerOfBase(double base, double[] array) {
        double[] ret = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = Math.pow(10,array[i]);
        }
        return ret;
    }

    /** 
     * Takes all elements of a double array to the power passed in the second parameter
     * @param array array whose each element to be taken to the power passed as second parameter
     * @param power value to raise each element of the array passed in the first parameter
     * @return each value of array set to the power of power: array ^ power
     */
    public static double[] power(double[] array, double power) {
        double[] ret = new double[array.length];
        for(int i = 0; i < array.length; i++)
            ret[i] = Math.pow(array[i],power);
        return ret;
    }
    
    /**
     * Get a MathUtil object for the reciprocal of the calling object's array values.
     * 
     * @return MathUtil
     */
    public MathUtil inverse()
    {
        if(traced)
            NumericConverter.startTrace();
        // The result uses a fresh object. Most scalar types become Double (type 1), BigDecimal and
        // BigInteger become BigDecimal (type 12), and Complex and Phasor keep their own type.
        MathUtil inverted = new MathUtil();
          inverted.values = new ArrayList<Object>();
          inverted.length = length;
          switch(type) {
            case 0:
            case 1: 
            case 2:
            case 3: 
            case 4:
            case 5: 
            case 6:
            case 7: 
            case 8:
            case 9: 
            case 10:
            case 11: 
            case 16: 
            case 17: 
            case 18: 
                  // Integral, char and String values are first turned into doubles. For double
                  // arithmetic, 1.0 / 0 gives Infinity rather than throwing.
                  double[] doubles = convertToDoubles();
                  for(int i = 0; i < length; i++)
                      inverted.values.add(1.0 / doubles[i]);
                  inverted.type = 1;
                  break;
              case 12: 
            case 13: 
                  BigDecimal[] bigDecimals = toBigDecimals();
                  for(int i = 0; i < length; i++)
                      inverted.values.add((BigDecimal.ONE).divide(bigDecimals[i], MathContext.DECIMAL128));
                  inverted.type = 12;
                  break;
            case 14: //Complex
                 Complex[] complexes = toComplexes();
                 for(int i = 0; i < length; i++)
                         inverted.values.add(new Complex(1.0).divide(complexes[i]));
                 inverted.type = 14;
                 break;
            case 15: //Phasor
                 Phasor[] phasors = toPhasors();
                 for(int i = 0; i < length; i++)
                         inverted.values.add(Phasor.unity().divide(phasors[i]));
                 inverted.type = 15;
                 break;
            default:
                 throw new IllegalArgumentException("Data type not identified by this method");
                  
          }
        // Min and max are computed on the new values. For Complex and Phasor results this only
        // prints the unsupported-type message.
        int[] maxminIndices = new int[2];
        findMinMax(inverted.toObjectArray(),inverted.maxMinValues,maxminIndices,inverted.typeNames,inverted.type);
        inverted.maxIndex = maxminIndices[0];
        inverted.minIndex = maxminIndices[1];
         NumericConverter.endTrace();
          return inverted;     
    }
    
    /**
     * Get a MathUtil object raising to a non-negative integer power
     * the calling object's array values.
     * 
     * @param n :  non-negative integer power
     * @return MathUtil :  array elements raised to power n
     */
    public MathUtil pow2(int n)
    {
        // n is meant to be non-negative. For n = 0 every element becomes 1, since Math.pow(x, 0)
        // is 1 and the BigDecimal loop then leaves ONE.
        if(traced)
            NumericConverter.startTrace();
        MathUtil result = new MathUtil();
        result.values = new ArrayList<Object>();
          result.length = length;
          switch(type) {
            case 0:
            case 1: 
            case 2:
            case 3: 
            case 4:
            case 5: 
            case 6:
            case 7: 
            case 8:
            case 9: 
            case 10:
            case 11: 
            case 16: 
            case 17: 
            case 18: 
                  double[] doubles = convertToDoubles();
                  for(int i = 0; i < length; i++)
                      result.values.add(Math.pow(doubles[i],n));
                  result.type = 1;
                  break;
            case 12: 
                  BigDecimal[] bigDecimals = toBigDecimals();
                  BigDecimal bdpow = BigDecimal.ONE;
                  for(int i = 0; i < length; i++) {
                      // The product restarts at ONE for each element. Example: 1.5 with n = 2
                      // gives 1.5 × 1.5 = 2.25, with the scale adding up to 2.
                      bdpow = BigDecimal.ONE;
                      for(int j = 0; j < n; j++)
                          bdpow = bdpow.multiply(bigDecimals[i]);
                      result.values.add(bdpow);
                  }
                  result.type = 12;
                  break;
            case 13: 
                  BigInteger[] bigIntegers = toBigIntegers();
                  for(int i = 0; i < length; i++)
                      result.values.add(bigIntegers[i].pow(n));
                  result.type = 13;
                  break;
            case 14: //Complex
                 Complex[] complexes = toComplexes();
                 for(int i = 0; i < length; i++)
                     result.values.add(complexes[i].pow(n));
                 // Complex results keep the source type code, which is 14 in this case.
                 result.type = type;
                 break;
            case 15: //Phasor
                 Phasor[] phasors = toPhasors();
                 for(int i = 0; i < length; i++)
                         result.values.add(Phasor.power(phasors[i], n));
                 result.type = 15;
                 break;
            default:
                 throw new IllegalArgumentException("Data type not identified by this method");
            }
        int[] maxminIndices = new int[2];
        findMinMax(result.toObjectArray(),result.maxMinValues,maxminIndices,result.typeNames,result.type);
        result.maxIndex = maxminIndices[0];
        result.minIndex = maxminIndices[1];
         NumericConverter.endTrace();
          return result;     
    }

    /**
     * Normalize the element type: scalar numerical, character and String types
     * become Double, BigDecimal and BigInteger become BigDecimal, Complex and
     * Phasor become Complex.
     */
    public void normalizeType()
    {
        // Only the element type and the values list change. maxMinValues, the min and max indices
        // and elementTypes are not recomputed, so they still describe the former element type. An
        // unknown type code matches no case and leaves the object unchanged.
        switch(type) {
            case 0:
            case 1: 
            case 2:
            case 3: 
            case 4:
            case 5: 
            case 6:
            case 7: 
            case 8:
            case 9: 
            case 10:
            case 11: 
            case 16: 
            case 17: 
            case 18:  
                    // The conversion must run before values.clear(), because every converter reads
                    // from values. Clearing first would leave an empty list for the converter to
                    // read.
                    Double[] doubles = toDoubleWrappers();
                    values.clear();
                    for(int i = 0; i < length; i++)
                        values.add(doubles[i]);
                    type = 1;
                    break;
                case 12: 
            case 13: 
                    BigDecimal[] bigDecimals = toBigDecimals();
                    values.clear();
                    for(int i = 0; i < length; i++)
                        values.add(bigDecimals[i]);
                    type = 12;
                    break;
                case 14: 
                case 15: 
                    Complex[] complexes = toComplexes();
                    values.clear();
                    for(int i = 0; i < length; i++)
                        values.add(complexes[i]);
                    type = 14;
                    break;
        }
    }
    
    /** 
     * Sum all the elements of a double array
     * @param array the array to be summed up
     * @return sum of all elements of array, passed as parameter
     */
    public static double sum(double[] array) {
        double sum = 0;
        for(int i = 0; i < array.length; i++)
            sum += array[i];
        return sum;
    }
    
    /** 
     * Sum all the elements of a int array
     * @param array the array to be summed up
     * @return sum of all elements of array, passed as parameter
     */
    public static int sum(int[] array) {
        // The int sum wraps on overflow. Example: MAX_VALUE + 1 gives MIN_VALUE.
        int sum = 0;
        for(int i = 0; i < array.length; i++)
            sum += array[i];
        return sum;
    }

    /** 
     * Sum of the squares of all elements
     * @param array input values
     * @return sum of array[i] * array[i]
     */
    public static double sumOfSquares(double[] array) {
        return sum(square(array));
    }

    /** 
     * Status of fitted values
     * @param fitValues fitted values, NaN where the fit failed
     * @return 0 for no values (no data), -1 if no value is a number (no fit), 
     * else the number of values that are numbers
     */
    public static double fitStatus(double[] fitValues) {
        if(fitValues.length == 0)
            return 0;
        int count = 0;
        for(int i = 0; i < fitValues.length; i++)
            if(!Double.isNaN(fitValues[i]))
                count++;
        return count == 0 ? -1 : count;
    }

    /** 
     * Absolute difference of two arrays element-to-element
     * @param array1 first array
     * @param array2 second array
     * @return |array1[i] - array2[i]|
     */
    public static double[] absDiff(double[] array1, double[] array2) {
        return abs(subtract(array1, array2));
    }

    /** 
     * Round each value to a number of decimal places
     * @param array input values
     * @param decimals decimal places
     * @return rounded values
     */
    public static double[] round(double[] array, int decimals) {
        double factor = Math.pow(10, decimals);
        double[] ret = new double[array.length];
        for(int i = 0; i < array.length; i++)
            ret[i] = Math.round(array[i] * factor) / factor;
        return ret;
    }
       

    /** 
     * Finds the square of each value in an array
     * @param array input values
     * @return the square of each value in an array: array[i] * array[i]
     */
    public static double[] square(double[] array) {
        double[] sq = array.clone();
        for(int i = 0; i < array.length; i++)
            sq[i] = array[i] * array[i];
        return sq;
    }

    /** 
     * Multiply two double arrays element-to-element into a result array
     * of the length of the shorter one
     * @param array1 first array
     * @param array2 second array
     * @return result of array1[i] * array2[i]
     */
    public static double[] multiplyElementwise(double[] array1, double[] array2) {
        int length;
        // A length mismatch only prints a message. The product covers the shorter length.
        if(array1.length != array2.length) {
            System.out.println("Arrays have to be of same length");
        }
        double[] mul = new double[length = Math.min(array1.length, array2.length)];
        for (int i = 0; i < length; i++) {
            mul[i] = array1[i] * array2[i];
        }
        return mul;
    }

    /** 
     * Multiply each element in an array by a scalar value
     * @param array input values
     * @param value value with which each array element is multiplied
     * @return result of array[i] * value for each element in the array
     */
    public static double[] multiplyScalar(double[] array, double value) {
        double[] mul = new double[array.length];

        for (int i = 0; i < array.length; i++) {
            mul[i] = array[i] * value;
        }

        return mul;
    }

    /**
     * Finds the maximum value in a double array
     * @param array to search
     * @return maximum value of elements in double array
     */
    public static double max(double[] array) {
        // An empty array throws ArrayIndexOutOfBoundsException. A NaN at index 0 stays as the
        // result, because no comparison with NaN is true.
        double mX = array[0];
        int k = 1;

        while (k < array.length) {
            if (array[k] > mX) {
                mX = array[k];
            }

            k += 1;
        }

        return mX;
    }

    /** 
     * Get elementwise maximum of two double arrays of the same length
     * @param array1 first array
     * @param array2 second array
     * @return the greater element of both arrays at each index, or null if the lengths differ
     */
    public static double[] maxElementwise(double[] array1, double[] array2) {
        // On a length mismatch null is returned, so callers must check for it. When a comparison
        // involves NaN, the element from array2 is taken. Example: (NaN, 1) gives 1.
        if(array1.length != array2.length) {
            System.err.println("Arrays have to be of same length");
            return null;
        }
        double[] array = new double[array1.length];

        for (int i = 0; i < array.length; i++) {
            if (array1[i] > array2[i]) {
                array[i] = array1[i];
            } else {
                array[i] = array2[i];
            }
        }
        return array;
    }

    /**
     * Finds the maximum value in an int array
     * @param array to search
     * @return maximum value of elements in array
     */
    public static int max(int[] array) {
        int mX = array[0];
        int k = 1;

        while (k < array.length) {
            if (array[k] > mX) {
                mX = array[k];
            }

            k += 1;
        }

        return mX;
    }

    /**
     * Finds the maximum value in a BigInteger array
     * @param array to search
     * @return maximum value of elements in array
     */
    public static BigInteger max(BigInteger[] array) {
        BigInteger mX = array[0];

        for(int i = 1; i < array.length; i++) {
            // compareTo ignores scale, so among equal values the first one is kept.
            if (array[i].compareTo(mX) > 0) {
                mX = array[i];
            }
        }

        return mX;
    }
    
    /**
     * Finds the maximum value in a BigDecimal array
     * @param array to search
     * @return maximum value of elements in array
     */
    public static BigDecimal max(BigDecimal[] array) {
        BigDecimal mX = array[0];

        for(int i = 1; i < array.length; i++) {
            if (array[i].compareTo(mX) > 0) {
                mX = array[i];
            }
        }

        return mX;
    }

    /**
     * Finds the maximum absolute value in a double array
     * @param array to search
     * @return maximum absolute value of elements in double array
     */
    public static double absMax(double[] array) {
        // The absolute value is returned, not the signed element. Example: {-5, 3} gives 5.
        double mX = Math.abs(array[0]);
        int k = 1;

        while (k < array.length) {
            if (Math.abs(array[k]) > mX) {
                mX = Math.abs(array[k]);
            }

            k += 1;
        }

        return mX;
    }

    /**
     * Finds the minimum value in a double array
     * @param array to search
     * @return minimum value of elements in array
     */
    public static double min(double[] array) {
        double mX = array[0];
        int k = 1;

        while (k < array.length) {
            if (array[k] < mX) {
                mX = array[k];
            }

            k += 1;
        }

        return mX;
    }
    
    // minimum of the non-NaN elements; NaN if there are none
    public static double minIgnoringNaN(double[] array) {
        // Seeding with NaN lets the first non-NaN element become the current minimum. NaN compares
        // false with everything, so a plain "less than" would never replace it. Example: {NaN, 3,
        // 1} gives 1. An all-NaN or empty array gives NaN.
        double mX = Double.NaN;
        for(int i = 0; i < array.length; i++) {
            if(Double.valueOf(mX).isNaN() && !Double.valueOf(array[i]).isNaN())
                mX = array[i];
            else if(!Double.valueOf(array[i]).isNaN() && (array[i] < mX))
                mX = array[i];
        }
        return mX;
    }

    /**
     * Finds the minimum value in an int array
     * @param array to search
     * @return minimum value of elements in array
     */
    public static int min(int[] array) {
        int mX = array[0];
        int k = 1;
        while (k < array.length) {
            if (array[k] < mX) {
                mX = array[k];
            }
            k += 1;
        }
        return mX;
    }

    /**
     * Finds the minimum value in a BigInteger array
     * @param array to search
     * @return minimum value of elements in array
     */
    public static BigInteger min(BigInteger[] array) {
        BigInteger mX = array[0];
        for(int i = 1; i < array.length; i++) {
            if (array[i].compareTo(mX) < 0) {
                mX = array[i];
            }
        }
        return mX;
    }
    
    /**
     * Finds the minimum value in a BigDecimal array
     * @param array to search
     * @return minimum value of elements in array
     */
    public static BigDecimal min(BigDecimal[] array) {
        BigDecimal mX = array[0];
        for(int i = 1; i < array.length; i++) {
            if (array[i].compareTo(mX) < 0) {
                mX = array[i];
            }
        }
        return mX;
    }

    /** 
     * minimum value of elements in a vector, passed as actual parameter
     * @param vec values to search
     * @return double value of minimum value of passed vector
     */
    public static double min(Vector<Double> vec) {
        // The Vector must not be empty, and a null element throws NullPointerException on
        // unboxing.
        double mX = vec.get(0);
        for(int i = 1; i < vec.size(); i++) {
            if(vec.get(i) < mX)
                mX = vec.get(i);
        }
        return mX;
    }
    
    /**
     * Finds the maximum value in an array, returning the maximum value, along
     * with its index
     * @param array to search
     * @return {maximum value, index of the maximum value}
     */
    public static double[] maxWithIndex(double[] array) {
        int pos = 0;
        // Seeding with negative infinity makes an empty array return {-Infinity, 0}. On ties the
        // first index is kept.
        double mX = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < array.length; i++) {
            if (array[i] > mX) {
                mX = array[i];
                pos = i;
            }
        }
        // The index is returned as a double in slot 1, so callers must cast it back to int.
        double[] result = new double[] {mX, pos};
        return result;
    }

    /**
     * Find the index of the maximum value in an array.
     * @param array values to search
     * @return the least index of the array containing the maximum value of the array
     */
    public static int indexOfMax(double[] array) {
        int pos = 0;
        // On ties the lowest index is returned. An empty array, or one holding only NaN, gives
        // index 0.
        double mX = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < array.length; i++) 
        {
            if (array[i] > mX) 
            {
                mX = array[i];
                pos = i;
            }
        }
        return pos;
    }

    /** 
     * Find the index of the minimum value in an array.
     * @param array values to search
     * @return the least index of the array containing the minimum value of the array
     */
    public static int indexOfMin(double[] array) {
        int pos = 0;
        // Same rules as indexOfMax: the first of equal minima wins, and 0 is returned for empty or
        // all-NaN input.
        double mX = Double.POSITIVE_INFINITY;
        for (int i = 0; i < array.length; i++) {
            if (array[i] < mX) {
                mX = array[i];
                pos = i;
            }
        }
        return pos;
    }

    /** 
     * Find the index of the array element closest to a value
     * @param searchFor value to search
     * @param array values to search
     * @return index of the element having value closest to searchFor
     */
    public static int indexOfClosest(double searchFor, double[] array) {
        int pos = 0;
        // Distances are compared strictly, so of two equally close elements the lower index wins.
        // Example: searching 2 in {1, 3} gives 0.
        double mX = Double.MAX_VALUE;

        for (int i = 0; i < array.length; i++) {
            if (Math.abs(array[i] - searchFor) < mX) {
                mX = Math.abs(array[i] - searchFor);
                pos = i;
            }
        }

        return pos;
    }
    
    /** 
     * Find the last index of a Vector element exactly equal to the searchFor value passed 
     * @param searchFor value to search
     * @param array values to search
     * @return last index of an element equal to searchFor, or -1, if not present
     */
    public static int lastIndexOf(double searchFor, Vector<Double> array) {
        int pos = -1;
        for (int i = 0; i < array.size(); i++) {
            // The Double is unboxed and compared by value. NaN never matches, and the whole vector
            // is scanned so that the last match is returned.
            if (array.get(i) == searchFor) {
                pos = i;
            }
        }
        return pos;
    }

    /** 
     * Find the last index of an array element exactly equal to the searchFor value passed 
     * @param searchFor value to search
     * @param array values to search
     * @return last index of an element equal to searchFor, or -1, if not present
     */
    public static int lastIndexOf(double searchFor, double[] array) {
        int pos = -1;
        for (int i = 0; i < array.length; i++) {
            // == on doubles treats 0.0 and -0.0 as equal and never matches NaN.
            if (array[i] == searchFor) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Find the last index of an array element exactly equal to the searchFor value passed 
     * @param searchFor value to search
     * @param array values to search
     * @return last index of an element equal to searchFor, or -1, if not present
     */
    public static int lastIndexOf(int searchFor, int[] array)  {
        int pos = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == searchFor) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Find the last index of an array element exactly equal to the searchFor value passed 
     * @param searchFor value to search
     * @param array values to search
     * @return last index of an element equal to searchFor, or -1, if not present
     */
    public static int lastIndexOf(float searchFor, float[] array) {
        int pos = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == searchFor) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Find the index of the array element closest to a value
     * @param searchFor double precision value
     * @param array values to search
     * @return index of closest array element
     */
    public static int indexOfClosest(double searchFor, Double[] array) {
        int pos = 0;
        double mX = Double.MAX_VALUE;

        for (int i = 0; i < array.length; i++) {
            // Each element is unboxed, so a null element throws NullPointerException.
            if (Math.abs(array[i] - searchFor) < mX) {
                mX = Math.abs(array[i] - searchFor);
                pos = i;
            }
        }

        return pos;
    }

    /** 
     * Calculate the absolute value of each element of an array
     * @param array input values
     * @return array element values in absolute value
     */
    public static double[] abs(double[] array) {
        // The clone keeps the input unchanged, and the absolute values are written into the copy
        // only.
        double[] ret = array.clone();
        for (int i = 0; i < array.length; i++) {
            ret[i] = Math.abs(ret[i]);
        }
        return ret;
    }

    /**
     * Extracts a sub array of a specific length (count parameter) from an
     * existing array
     * @param array source array
     * @param count parameter, defining length of sub array
     * @param n0 : start index of sub array
     * @return sub array of length count starting at index n0, or the source array if not possible
     */
    public static int[] subArray(int[] array, int count, int n0) {
        // Negative counts or starts, or a range that runs past the end, are rejected. count = 0
        // yields an empty array.
        if (count + n0 > array.length || count < 0 || n0 < 0) {
            System.err.println("Subarray of length " + count + " with start index " + n0 + " is for an array of length " + array.length + " not possible!");
            // On rejection the source array itself is returned, so changes to the result would
            // also change the caller's array.
            return array;
        }

        int[] sub = new int[count];
        System.arraycopy(array, n0, sub, 0, count);

        return sub;
    }

    /**
     * Extracts a sub array of a specific length (count parameter) from an
     * existing array
     * @param array source array
     * @param count :  parameter, defining length of sub array
     * @param n0 : start index of sub array
     * @return sub array of length count starting at index n0, or the source array if not possible
     */
    public static double[] subArray(double[] array, int count, int n0) {
        if (count + n0 > array.length || count < 0 || n0 < 0) {
            System.err.println("Subarray of length " + count + " with start index " + n0 + " is for an array of length " + array.length + " not possible!");
            return array;
        }

        double[] sub = new double[count];
        System.arraycopy(array, n0, sub, 0, count);

        return sub;
    }

    /** 
     * Base-10 logarithm of each array element, computed from natural logarithms;
     * the base argument is not used.
     * @param array input values
     * @param base not used
     * @return base-10 logarithm of array elements
     */
    public static double[] log10(double[] array, double base) {
        double[] source = array;
        double[] logs = new double[array.length];

        for (int i = 0; i < logs.length; i++) {
            logs[i] = MathFunctions.naturalLog(source[i]);
        }

        // Each natural logarithm is divided by the natural logarithm of 10. Example: for 100 this
        // gives 2.
        return MathUtil.divideScalar(logs, MathFunctions.naturalLog(10));
    }

    /** 
     * Calculate the base-10 logarithm elementwise
     * @param array input values
     * @return base 10 log of the array element values
     */
    public static double[] logElementwise(double[] array) {
        double[] ret = new double[array.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = MathFunctions.log10(array[i]);
        }
        return ret;
    }

    /**
     * Returns a double[][] array containing copies of array elements, rather than
     * just references
     * @param array source array
     * @return copy of the array
     */
    public static double[][] copy2D(double[][] array) {
        int rows = array.length;
        int cols = 0;
        // The column count comes from the first row, so rows are assumed to have equal length. A
        // shorter later row throws ArrayIndexOutOfBoundsException, and extra entries in longer
        // rows are dropped.
        if(rows > 0)
            cols = array[0].length;
        double[][] cloned = new double[rows][cols];
        for(int row = 0; row < rows; row++) 
            for(int col = 0; col < cols; col++) 
                 cloned[row][col] = array[row][col];
        return cloned;
    }
    
    /**
     * Returns a Complex[] array containing copies of array elements, rather than
     * just references
     * @param com source array
     * @return copy of the array
     */
    public static Complex[] copyComplexes(Complex[] com) {
        Complex[] cloned = new Complex[com.length];
        for(int row = 0; row < com.length; row++)            
                 cloned[row] = com[row].copy();
        return cloned;
    }
    
    /**
     * Returns an Impedance[] array containing copies of array elements, rather than
     * just references
     * @param com source array
     * @return copy of the array
     */
    public static Impedance[] copyQuantities(Impedance[] com) {
        Impedance[] cloned = new Impedance[com.length];
        for(int row = 0; row < com.length; row++)            
                 cloned[row] = com[row].copy();
        return cloned;
    }
    
    /**
     * Check whether an array contains a value
     * @param array values to search, may be null
     * @param searchFor :  number to search
     * @return true if number is found within the array
     */
    public static boolean contains(double[] array, double searchFor) 
    {
        if (array == null)
            return false;
        // NaN is never found, because NaN == NaN is false. A search for 0.0 also finds -0.0.
        for(int i = 0; i < array.length; i++) 
            if(array[i] == searchFor)
                return true;
        return false;
    }
    
    /**
     * Check whether an array contains a String, ignoring case
     * @param array : String[] to search, may be null
     * @param searchFor :  String to search
     * @return true if the String is found within the array
     */
    public static boolean containsIgnoreCase(String[] array, String searchFor) 
    {
        if(array == null)
            return false;
        // A null element throws NullPointerException. A null searchFor simply matches nothing,
        // since equalsIgnoreCase(null) is false.
        for(int i = 0; i < array.length; i++) 
            if(array[i].equalsIgnoreCase(searchFor))
                return true;
        return false;
    }

    /**
     * Check whether an array contains a value
     * @param array values to search, may be null
     * @param searchFor :  number to search
     * @return true if number is found within the array
     */
    public static boolean contains(int[] array, int searchFor) 
    {
        if (array == null)
            return false;
        for(int i = 0; i < array.length; i++) 
            if(array[i] == searchFor)
                return true;
        return false;
    }
    
    /**
     * Joins or concatenates two arrays to one single array
     * @param tmp1 first Array of type double
     * @param tmp2 second Array of type double
     * @return tmp2 concatenated to tmp1
     */
    public static double[] concat(double[] tmp1, double[] tmp2) {
        // Neither argument may be null. The result holds tmp1 followed by tmp2.
        double[] res = new double[tmp1.length + tmp2.length];
        System.arraycopy(tmp1, 0, res, 0, tmp1.length);
        System.arraycopy(tmp2, 0, res, tmp1.length, tmp2.length);
        return res;
    }

    /**
     * Joins or concatenates two arrays of integers to one single array
     * @param tmp1 first Array of type int
     * @param tmp2 second input Array of type int
     * @return int array result of concatenating tmp2 to tmp1
     */
    public static int[] concat(int[] tmp1, int[] tmp2) {
        int[] res = new int[tmp1.length + tmp2.length];
        System.arraycopy(tmp1, 0, res, 0, tmp1.length);
        System.arraycopy(tmp2, 0, res, tmp1.length, tmp2.length);
        return res;
    }

    /**
     * Joins two sorted arrays to one single sorted array.
     * Values present in both arrays are added once.
     * @param tmp1 first sorted input array of type double
     * @param tmp2 second sorted input array of type double
     * @return tmp1 merged with tmp2, sorted
     */
    public static double[] mergeSorted(double[] tmp1, double[] tmp2) {
        // Both inputs must already be in ascending order. A value found in both arrays is emitted
        // once, but repeats within a single array are kept. Example: {1,3,5} with {3,4} gives
        // {1,3,4,5}, while {1,1} with {2} gives {1,1,2}. If exactly one input is empty, the other
        // array itself is returned, not a copy.
        double[] returnTmp = new double[0];

        if (tmp1 == null && tmp2 == null || tmp1.length == 0 && tmp2.length == 0) {
            return returnTmp;
        } else if (tmp1 == null || tmp1.length == 0) {
            returnTmp = tmp2;

            return returnTmp;
        } else if (tmp2 == null || tmp2.length == 0) {
            returnTmp = tmp1;

            return returnTmp;
        }

        ArrayList combineAndSorted = new ArrayList();

        int indexTmp1 = 0;
        int indexTmp2 = 0;

        double nextTmp1 = tmp1[0];
        double nextTmp2 = tmp2[0];

        
        // The loop runs until both arrays are used up. An exhausted side is parked at
        // Double.POSITIVE_INFINITY so that the other side never compares greater.
        while (indexTmp1 < tmp1.length || indexTmp2 < tmp2.length) {
            // On equal heads the value from tmp1 is taken, and tmp2 is advanced past its equal
            // head as well.
            if (nextTmp1 <= nextTmp2) {
                combineAndSorted.add(nextTmp1);

                if (nextTmp1 == nextTmp2) // Duplicates are omitted
                {
                    indexTmp2 += 1;

                    if (indexTmp2 < tmp2.length) {
                        nextTmp2 = tmp2[indexTmp2];
                    } else {
                        nextTmp2 = Double.POSITIVE_INFINITY;
                    }
                }

                indexTmp1 += 1;

                if (indexTmp1 < tmp1.length) {
                    nextTmp1 = tmp1[indexTmp1];
                } else {
                    nextTmp1 = Double.POSITIVE_INFINITY;
                }
            } else {
                combineAndSorted.add(nextTmp2);

                indexTmp2 += 1;

                if (indexTmp2 < tmp2.length) {
                    nextTmp2 = tmp2[indexTmp2];
                } else {
                    nextTmp2 = Double.POSITIVE_INFINITY;
                }
            }
        }

       double[] merged = new double[combineAndSorted.size()];

        for (int i = 0; i < merged.length; i++) {
            // The list is raw, so each element comes back as an Object holding the boxed Double
            // added above and is unboxed here.
            merged[i] = (double) combineAndSorted.get(i);
        }

        return merged;
    }

    /** 
    * Compare the elements of two arrays of type int.
    * @param arr1 integer array to be compared with arr2
    * @param arr2 integer array to be compared with arr1
    * @return true if the lengths and corresponding array elements are equal; otherwise false
    */
   public static boolean arraysEqual(int[] arr1, int[] arr2) {
        if(arr1.length != arr2.length)
            return false;
        for(int i = 0; i < arr2.length; i++)
            if(arr1[i] != arr2[i ])
                return false;
        return true;
    }
   
   /** 
    * Compare the elements of two arrays of type Integer.
    * @param arr1 first array
    * @param arr2 second array
    * @return true if the lengths and corresponding array elements are equal; otherwise false
    */
   public static boolean arraysEqual(Integer[] arr1, Integer[] arr2) {
        if(arr1.length != arr2.length)
            return false;
        for(int i = 0; i < arr2.length; i++) {
            // Integer.compare unboxes both elements, so a null element throws
            // NullPointerException.
            if(Integer.compare(arr1[i], arr2[i]) != 0)
                return false;
        }
        return true;
    }
   
   /** 
    * Compare the elements of two arrays of type double.
    * @param arr1 first array
    * @param arr2 second array
    * @return true if the lengths and corresponding array elements are equal; otherwise false
    */
   public static boolean arraysEqual(double[] arr1, double[] arr2) {
        if(arr1.length != arr2.length)
            return false;
        // Element comparison uses ==, so arrays holding NaN at the same place are reported
        // unequal, and 0.0 equals -0.0.
        for(int i = 0; i < arr2.length; i++)
            if(arr1[i] != arr2[i])
                return false;
        return true;
    }

    /**
     * Append a double value to an array
     * @param array source array
     * @param value value to append
     * @return array of length array.length+1 ending with value
     */
    public static double[] append(double[] array, double value) {
        // Every call allocates a new array one longer and copies all elements, so appending in a
        // loop costs time that grows with the square of the length.
        double[] res = new double[array.length + 1];
        System.arraycopy(array, 0, res, 0, array.length);
        res[array.length] = value;

        return res;
    }

    /**
     * Append a value to an array
     * @param array source array
     * @param value value to append
     * @return array of length array.length+1 ending with value
     */
    public static int[] append(int[] array, int value) {
        int[] res = new int[array.length + 1];
        System.arraycopy(array, 0, res, 0, array.length);
        res[array.length] = value;

        return res;
    }

    /**
     * Normalize the element type of this object, then get a Distributions object
     * having independent data elements and properties equal to this object.
     * 
     * @return Distributions instance
     */
    public final Distributions copy()
    {
        // The element type is normalized first, and this changes this object as well as the copy.
        // For a known type it leaves type at 1, 12 or 14, so only those cases of the switches
        // below are reached for such objects.
        normalizeType();
            Distributions copy = new Distributions();
            copy.length = this.length;
            copy.maxIndex = this.maxIndex;
            copy.minIndex = this.minIndex;
            copy.isSorted = this.isSorted;
            copy.isNormalized = this.isNormalized;
            copy.longAsDouble = this.longAsDouble;
            copy.isFixedPoint = this.isFixedPoint;
            copy.type = this.type;
            // The arrays are cloned so the copy can change them without touching the source.
            if(this.elementTypes == null)
                copy.elementTypes = null;
            else
                copy.elementTypes = this.elementTypes.clone();
            if(this.dimensions == null)
                copy.dimensions = null;
            else
                copy.dimensions = this.dimensions.clone();
            copy.traced = this.traced;
            double d;
            float f;
            long l;
            int n;
            short s;
            byte b;
            BigDecimal bd;
            BigInteger bi;
            // New lists are built for the copy, so later additions to it never reach the source
            // object's lists.
            copy.maxMinValues = new ArrayList<Object>();
            if(this.maxMinValues.size() != 0) {
                switch(this.type) {
                    case 0:
                    case 1: 
                        d = (double) this.maxMinValues.get(0);
                        copy.maxMinValues.add(d);
                        d = (double) this.maxMinValues.get(1);
                        copy.maxMinValues.add(d);
                        break;
                    case 2:
                    case 3:       
                        f = (float) this.maxMinValues.get(0);
                        copy.maxMinValues.add((double) f);
                        f = (float) this.maxMinValues.get(1);
                        copy.maxMinValues.add((double) f);
                        break;
                    case 4:
                    case 5: 
                        l = (long) this.maxMinValues.get(0);
                        copy.maxMinValues.add((double) l);
                        l = (long) this.maxMinValues.get(1);
                        copy.maxMinValues.add(l);
                        break;
                    case 6:
                    case 7:  
                        n = (int) this.maxMinValues.get(0);
                        copy.maxMinValues.add(n);
                        n = ((Double) this.maxMinValues.get(1)).intValue();
                        copy.maxMinValues.add(n);
                        break;
                    case 8:
                    case 9:  
                        s = (short) this.maxMinValues.get(0);
                        copy.maxMinValues.add(s);
                        s = ((Double) this.maxMinValues.get(1)).shortValue();
                        copy.maxMinValues.add(s);
                        break;
                    case 10:
                    case 11:
                        b = (byte) this.maxMinValues.get(0);
                        copy.maxMinValues.add(b);
                        this.maxMinValues.get(1);
                        copy.maxMinValues.add(b);
                        break;
                    case 12:
                        bd = (BigDecimal) this.maxMinValues.get(0);
                        copy.maxMinValues.add(bd);
                        bd = (BigDecimal) this.maxMinValues.get(1);
                        copy.maxMinValues.add(bd);
                        break;
                    case 13:
                        bi = (BigInteger) this.maxMinValues.get(0);
                        copy.maxMinValues.add(bi);
                        bi = (BigInteger) this.maxMinValues.get(1);
                        copy.maxMinValues.add(bi);
                        break;
                    case 16:
                    case 17: 
                        n = (int) this.maxMinValues.get(0);
                        copy.maxMinValues.add(n);
                        n = ((Double) this.maxMinValues.get(1)).intValue();
                        copy.maxMinValues.add(n);
                        break;
                }
            }
            copy.auxValues1 = new ArrayList<Object>();
            if(this.auxValues1.size() != 0) {
                switch(this.type) {
                    case 0:
                    case 1: 
                    case 2:
                    case 3: 
                    case 18: 
                        d = (Double) this.auxValues1.get(0);
                        copy.auxValues1.add((Double) d);
                        break;
                    case 4:
                    case 5:      
                    case 6:
                    case 7: 
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 16:
                    case 17:  
                        // For integral and character types, longAsDouble decides whether the
                        // stored aux value is a Double or a Long. The cast has to match, or a
                        // ClassCastException follows.
                        if(this.longAsDouble) {
                            d = (Double) this.auxValues1.get(0);
                            copy.auxValues1.add((Double) d);
                            break;
                        } else {    
                            l = (Long) this.auxValues1.get(0);
                            copy.auxValues1.add((Long) l);
                            break;
                        }
                    case 12:
                        bd = (BigDecimal) this.auxValues1.get(0);
                        copy.auxValues1.add(bd);
                        break;
                    case 13:
                        bi = (BigInteger) this.auxValues1.get(0);
                        copy.auxValues1.add(bi);
                        break;
                    case 14:
                        // Here the same Complex instance is added, so the copy's aux value is
                        // shared with the source. The element values further down are copied with
                        // copy().
                        Complex com = (Complex) this.auxValues1.get(0);
                        copy.auxValues1.add(com);
                        break;        
                    case 15:
                        Phasor phas = (Phasor) this.auxValues1.get(0);
                        copy.auxValues1.add(phas);
                        break;        
                    default:
                            throw new IllegalArgumentException("Data type not identified by this method");                    
                }
            } 
            copy.auxValues2 = new ArrayList<Object>();
            if(this.auxValues2.size() != 0) {
                switch(this.type) {
                    case 0:
                    case 1: 
                    case 2:
                    case 3: 
                    case 18: 
                        d = (Double) this.auxValues2.get(0);
                        copy.auxValues2.add((Double) d);
                        break;
                    case 4:
                    case 5:      
                    case 6:
                    case 7: 
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 16:
                    case 17:  
                        if(this.longAsDouble) {
                            d = (Double) this.auxValues2.get(0);
                            copy.auxValues2.add((Double) d);
                            break;
                        } else {    
                            l = (Long) this.auxValues2.get(0);
                            copy.auxValues2.add((Long) l);
                            break;
                        }
                    case 12:
                        bd = (BigDecimal) this.auxValues2.get(0);
                        copy.auxValues2.add(bd);
                        break;
                    case 13:
                        bi = (BigInteger) this.auxValues2.get(0);
                        copy.auxValues2.add(bi);
                        break;
                    case 14:
                        Complex com = (Complex) this.auxValues2.get(0);
                        copy.auxValues2.add(com);
                        break;        
                    case 15:
                        Phasor phas = (Phasor) this.auxValues2.get(0);
                        copy.auxValues2.add(phas);
                        break;        
                    default:
                            throw new IllegalArgumentException("Data type not identified by this method");                    
                }
            }        
            // The elements are re-boxed from freshly converted arrays, so the copy's values list
            // holds its own elements. Only Complex and Phasor elements are copied with copy()
            // explicitly.
            switch(this.type) {
                case 0:
                case 1: 
                    double[] doubles = this.convertToDoubles().clone();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add((Double) doubles[i]);
                    break;
                case 2:
                case 3: 
                    float[] floats = this.toFloats().clone();
                    for(int i = 0; i < this.length; i++)
                       copy.values.add((Float) floats[i]);
                    break;
                case 4:
                case 5:      
                    long[] longs = this.toLongs().clone();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add((Long) longs[i]);
                    break;
                case 6:
                case 7:  
                    int[] ints = this.toInts().clone();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add((Integer) ints[i]);
                    break;
                case 8:
                case 9:
                    short[] shorts = this.toShorts().clone();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add((Short) shorts[i]);
                    break;
                case 10:
                case 11:
                    byte[] bytes = this.toBytes().clone();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add((Byte) bytes[i]);
                    break;
                case 12:   
                    BigDecimal[] BigDecimals = this.toBigDecimals().clone();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add(BigDecimals[i]);
                    break;
                case 13:
                    BigInteger[] BigIntegers = this.toBigIntegers().clone();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add(BigIntegers[i]);
                    break;
                case 14:
                    Complex[] Complexes = this.toComplexes();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add(Complexes[i].copy());
                    break;
                case 15:
                    Phasor[] Phasors = this.toPhasors();
                    for(int i = 0; i < this.length; i++)
                        copy.values.add(Phasors[i].copy());
                    break;
                case 16: 
                case 17: 
                    char[] chars = this.toChars().clone();
                    for(int i = 0; i < this.length; i++) 
                        copy.values.add((Character) chars[i]);
                    break;
                case 18: 
                    String[] Strings = this.toStrings().clone();
                    for(int i = 0; i < this.length; i++) 
                        copy.values.add(Strings[i]);
                    break;
                }
            return copy;
        }

    /**
     * Create a new array of double elements linearly spaced between two values
     * (including endpoints), i.e. with equal step (difference) between them. 
     * <p>If only one element is requested, the end value is ignored and an array 
     * containing just the starting value is returned.
     * @param start starting value
     * @param stop end value
     * @param steps number of values in the result array (including the endpoints)
     * @return linearly spaced array, starting at start and ending at stop, or null if out of memory
     */
    public static double[] linspace(double start, double stop, int steps) {
        try {
            // steps must not be negative, or NewArraySizeException... NegativeArraySizeException
            // is thrown; it is not caught here. steps = 0 yields an empty array.
            double[] ret = new double[steps];
            // For steps = 1 this divides by zero and yields Infinity or NaN, but the value is not
            // used on that path.
            double tmp = (stop - start) / (steps - 1);

            if (steps == 1) {
                ret[0] = start;
            } else {
                for (int i = 1; i <= steps; i++) { // Java index starting at 0 instead of 1
                    // Each value is start + k × step rather than a running sum, so rounding does
                    // not build up. Example: linspace(0, 1, 5) gives 0, 0.25, 0.5, 0.75, 1.
                    ret[i - 1] = start + (i - 1) * tmp;
                }
            }

            return ret;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Create a new arithmetic sequence of double elements.
     * @param start starting value
     * @param steps number of values in the result array
     * @param increment difference between consecutive values
     * @return array start + i * increment
     */
    public static double[] arithmeticSequence(double start, int steps, double increment) 
    {
        double[] ret = new double[steps];
        // Each element is computed from its index, not accumulated. Example: start 1, increment
        // 0.5, 4 steps gives 1, 1.5, 2, 2.5.
        for(int i = 0; i < ret.length; i++)
            ret[i] = start + (i * increment);
        return ret;
    }


       /** 
        * Create an array from start towards stop with a fixed increment.
        * @param start starting value
        * @param stop end value
        * @param increment difference between consecutive values
        * @return the values, or null if the increment points away from stop
        */
       public static double[] rangeByIncrement(double start,double stop,double increment)
       {
	   // An increment that points away from stop yields null rather than an empty array.
	   if((start > stop && increment > 0) || (start < stop && increment < 0))
	       return null;
	   // The count includes start and every full step up to stop. Example: (0, 1, 0.25) gives
	   // floor(4) + 1 = 5 values.
	   int length = (int) Math.floor(Math.abs((stop-start)/increment))+1;
	   double[] ret = new double[length];
	   ret[0] = start;
	   for(int i = 1; i < length; i++)
	       ret[i] = ret[i - 1] + increment;
	   return ret;
    }

    /**
     * Creates a geometric sequence of numbers from start to stop
     * @param start starting value
     * @param stop end value
     * @param steps number of values in the result array
     * @return array of numbers having a common ratio, starting at start and ending at stop
     */
    public static double[] logspace(double start, double stop, int steps) {
        double[] ret = new double[steps];

        if (steps == 1) {
            ret[0] = start;
        } else {
            // Both start and stop must be positive for the logarithms. The ratio between
            // neighbours is exp(delta). Example: (1, 1000, 4) gives 1, 10, 100, 1000, since delta
            // is ln(1000)/3.
            double delta = (Math.log(stop) - Math.log(start)) / (steps - 1);
            
            for (int i = 1; i <= steps; i++) { // Java index starting at 0 instead of 1
                // Each value is scaled from start by its own exponent rather than multiplied step
                // by step.
                ret[i - 1] = Math.exp((i - 1) * delta) * start;
            }
        }
        return ret;
    }
 
    /** 
     * Reverse order of elements in the array passed
     * @param array input values
     * @return elements of the array in reverse order
     */
    public static double[] reverse(double[] array) {
        double[] ret = new double[array.length];
        // A new array is filled, so the input keeps its order.
        for(int i = 0; i < ret.length; i++)
            ret[i] = array[array.length - 1 - i];
        return ret;
    }

    /** 
     * truncate type double array to integral data type
     * @param array input values
     * @return integral data type version of double precision array
     */
    public static int[] truncate(double[] array) {
        int[] ret = new int[array.length];
        for(int i = 0; i < ret.length; i++)
            ret[i] = (int) array[i];     
        return ret;
    }

    /** 
    * converts an integral data type array to an array of double
    * @param array input values
    * @return array
    */    
    public static double[] toDoubles(int[] array) {
           double[] ret = new double[array.length];
           for(int i = 0; i < ret.length; i++)
           ret[i] = array[i]; 
           return ret;
    }


    /** 
     * conversion of an integer primitive array to the corresponding Integer Object array
     * @param array input values
     * @return wrapper class array
     */
    public static Integer[] toIntegerObjects(int[] array) {           
        Integer[] ret = new Integer[array.length];
        for(int i = 0; i < ret.length; i++)
            ret[i] = array[i];
        return ret;
    }
    
    /**
     * conversion of an Integer Object array to the corresponding int array
     * @param array input values
     * @return int[] array
     */
    public static int[] unboxToInts(Integer[] array) {           
        int[] ret = new int[array.length];
        for(int i = 0; i < ret.length; i++)
            ret[i] = array[i];
        return ret;
    }
    
    /** 
    * Converts signed bytes to unsigned equivalents
    * @param byteArray input values
    * @return unsigned int array converted from byte array
    */
    public static int[] unsignedBytesToInts(byte[] byteArray) {
        int[] ret = new int[byteArray.length];
        for(int i = 0; i < ret.length; i++) {
            // Negative bytes are shifted into 128..255. Example: -1 gives 255 and -128 gives 128.
            ret[i] = byteArray[i];
            if(ret[i] < 0)
                ret[i] = 256 + ret[i];
        }
        return ret;
    }
    
    /** 
     * conversion of a short array to one of type int[] (integral data type)
     * @param array input values
     * @return integer array in return
     */
    public static int[] shortsToInts(short[] array) {           
        int[] ret = new int[array.length];
        // Widening keeps the sign. Example: -1 stays -1 and does not become 65535.
        for(int i = 0; i < ret.length; i++)
            ret[i] = array[i];
        return ret;
    }

    /** 
     * conversion of an ArrayList Object to an array of int
     * @param integers : list
     * @return integer array having elements equal to the elements of <tt>integers</tt>
     */
    public static int[] listToIntArray(ArrayList<Integer> integers) {           
        int[] ret = new int[integers.size()];
        // A null entry in the list throws NullPointerException on unboxing.
        for(int i = 0; i < ret.length; i++)
            ret[i] = (int) integers.get(i);
        return ret;
    }
    
    /** 
    * Convert an int array to an array of bytes.
    * @param intArray   array of integers
    * @return byte array
    */
    public static byte[] intsToBytes(int[] intArray) {
        byte[] ret = new byte[intArray.length];
        for(int i = 0; i < ret.length; i++)
            ret[i] = (byte) intArray[i];
        return ret;
    }
    
    /**
     * Fill a new double array of arbitrary length with a specific value.
     * @param value value to fill array elements with
     * @param length the length of the array to be returned
     * @return new filled array
     */
    public static double[] fill(double value, int length) {
        double[] ret = new double[length];
        Arrays.fill(ret, value);
        return ret;
    }

    /**
     * Create a new integer array of length 1000 filled with 1; the arguments are not used.
     * @param value not used
     * @param length not used
     * @return new filled array
     */
    public static int[] fillInts(int value, int length) {
        int[] ret = new int[1000];
        Arrays.fill(ret, 1);

        return ret;
    }

    /** 
     * returns the Euclidean norm of values
     * @param values input values
     * @return norm of array
     */
    public static double norm(double[] values) {
        // The squares are summed without scaling. Very large elements can overflow to Infinity.
        // Example: {3, 4} gives 5.
        double norm = 0;

        for (int i = 0; i < values.length; i++) {
            norm += values[i] * values[i];
        }

        return Math.sqrt(norm);
    }
    
    /** 
     * returns the Euclidean norm of complex values
     * @param values input values
     * @return norm of array
     */
    public static double norm(Complex[] values) {
        double norm = 0;

        for (int i = 0; i < values.length; i++) {
            // abs() squared is the squared magnitude of each complex element.
            norm += values[i].getAbs() * values[i].getAbs();
        }

        return Math.sqrt(norm);
    }
       

    /** 
     * calculates the dot product of two vectors
     * @param values first value vector of the product
     * @param values2 second value vector of the dot product
     * @return dot product of two double value arrays (vectors)
     */
    public static double dotProduct(double[] values, double[] values2) {
        double sum = 0;
       // A length mismatch only prints a message. The loop still runs over the length of values.
       if(values.length != values2.length)
           System.err.println("The lengths of two array have to be the same.");
       for(int i = 0; i < values.length; i++)
           sum += values[i] * values2[i];
       return sum;
    }
    
    /** 
     * calculates the dot product of two complex vectors, conjugating the second
     * @param values first value vector of the product
     * @param values2 second value vector of the dot product
     * @return real part of the dot product
     */
    public static double complexDotProduct(Complex[] values, Complex[] values2) {
        Complex sum = new Complex(0, 0);
       if(values.length != values2.length)
           System.err.println("The lengths of two array have to be the same.");
       for(int i = 0; i < values.length; i++)
           sum = sum.add(values[i].multiply(values2[i].conjugate()));
       return sum.getReal();
    }
     
    /** 
     * Multiplies the transpose of matrix A with vector x
     * @param A matrix, indexed A[row][column]
     * @param x vector with one element per row of A
     * @param m not used
     * @return product A^T * x, or an empty array if the sizes do not match
     */
    public static double[] matrixVectorProduct(double[][] A, double[] x, 
                                               boolean m) 
    {
       // This computes the transposed product, y[i] = sum over j of A[j][i] × x[j]. The column
       // count is taken from the first row. Example: A = {{1,2},{3,4}} and x = {1,1} give {4,6}.
       int n = A.length;
		int m1 = A[0].length;
		
			// The row count of A must equal the length of x. On mismatch an empty array is
			// returned rather than null.
			if (n != x.length) {
				System.err.println("Number of columns of A "
						+ " have to be same with the length of x, " + "(" + n
						+ "," + x.length + ")");
				return new double[0];
			}
		
			double[] y = new double[m1];
		
			for (int i = 0; i < m1; i++) {
				double sum = 0;
		
				for (int j = 0; j < n; j++) {
					sum += A[j][i] * x[j];
				}
		
				y[i] = sum;
			}
			return y;
		
		}
        
    /**
     * Subtract two Complex arrays elementwise.
     * 
     * @param comArray1 : Complex array to be subtracted from
     * @param comArray2 : Complex array to be subtracted
     * @return comArray1[i] - comArray2[i], or null if the lengths differ
     */ 
    public static Complex[] subtractComplexes(Complex[] comArray1, Complex[] comArray2) {
        // On a length mismatch null is returned rather than a truncated array.
        if(comArray1.length != comArray2.length) {
            System.err.println("Lengths should be the same");
            return null;
        }
        Complex[] subraction = new Complex[comArray1.length];
        for(int i = 0; i < subraction.length; i++) {
            subraction[i] = comArray1[i].subtract(comArray2[i]);
        }
        
        return subraction;
    }
    
    /**
     * subtracts a Complex const value from a Complex array elementwise
     * 
     * @param comArray values to be subtracted from
     * @param comConst value to be subtracted
     * @return comArray[i] - comConst
     */
    public static Complex[] subtractComplexConstant(Complex[] comArray, Complex comConst) {
        Complex[] subraction = new Complex[comArray.length];
        for(int i = 0; i < subraction.length; i++) {
            subraction[i] = comArray[i].subtract(comConst);
        }
        return subraction;
    }
}
