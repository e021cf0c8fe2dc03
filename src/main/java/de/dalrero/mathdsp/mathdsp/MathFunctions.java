/*
 * Static numeric helpers: logarithms, sign and integer tests, array extremes and nearest-value
 * searches, a sorted copy, power-of-two rounding, random ranges, an overflow-resistant hypotenuse
 * and norm, a 3×3 complex determinant, trapezoid integration and a least-squares line fit. The
 * only call between methods is euclideanDistance passing its difference vector to norm. The
 * extreme and nearest-value searches seed their result from element 0, so they throw on an empty
 * array.
 */
package de.dalrero.mathdsp.mathdsp;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class MathFunctions {
    
    
    /**
     * Keyed by wrapper class; each value is that type's MAX_VALUE as a BigDecimal, except the
     * BigInteger entry.
     */
    private static final Map<Object, Object> maxValues = new HashMap<>();
    static {
        
        maxValues.put(Integer.class, BigDecimal.valueOf(Integer.MAX_VALUE));
        maxValues.put(Long.class, BigDecimal.valueOf(Long.MAX_VALUE));
        maxValues.put(Byte.class, BigDecimal.valueOf(Byte.MAX_VALUE));
        maxValues.put(Short.class, BigDecimal.valueOf(Short.MAX_VALUE));
        maxValues.put(BigInteger.class, BigDecimal.valueOf(-1L));
        
    }
    
    
    // LOGARITHM FUNCTIONS
    public static double log10(double x) {
        // As with Math.log, zero gives negative infinity and negative x gives NaN.
        return Math.log(x) / Math.log(10.0D);
    }
    
    public static double naturalLog(double x) {
        return Math.log(x);
    }
    
    /**
     * A base of 1 makes the divisor 0, so the result is infinite or NaN.
     */
    public static double logBase(double x, double base) {
        return Math.log(x) / Math.log(base);
    }
    
    public static double log2(double x) {
        return Math.log(x) / Math.log(2.0D);
    }
    
    public static float log2(float x) {
        return (float) (Math.log(x) / Math.log(2.0D));
    }
    
    public static double square(double x) {
        return x * x;
    }

    /**
     * Zero, negative zero and NaN all fail x < 0 and so return 1.
     */
    public static double sign(double x) {
        if (x < 0.0D) {
            return -1.0D;
        }
            return 1.0D;
    }
    
    public static double hypot(double aa, double bb) {
        
        // Factoring out the larger magnitude keeps ratio at most 1, so nothing is squared that
        // could overflow where aa*aa would. For example, 3 and 4 give ratio 0.75 and
        // 4*sqrt(1.5625) = 5.
        double amod = Math.abs(aa);
        double bmod = Math.abs(bb);
        double cc;
        double ratio;
        if (amod == 0.0D) {
            cc = bmod;
        } else if (bmod == 0.0D) {
            cc = amod;
        } else {
            if (amod >= bmod) {
                ratio = bmod / amod;
                cc = amod * Math.sqrt(1.0D + ratio * ratio);
            } else {
                ratio = amod / bmod;
                cc = bmod * Math.sqrt(1.0D + ratio * ratio);
            }
        }
        return cc;
    }
    
    public static double cotangent(double x) {
        // At x 0 this divides by zero and returns infinity rather than throwing.
        return 1.0D / Math.tan(x);
    }
    
    public static double cosecant(double x) {
        return 1.0D / Math.sin(x);
    }
    
    public static boolean isInfinite(double x) {
        boolean test = false;
        if ((x == Double.POSITIVE_INFINITY) || (x == Double.NEGATIVE_INFINITY)) {
            test = true;
        }
        return test;
    }
    
    public static boolean isInfinite(float x) {
        boolean test = false;
        if ((x == Float.POSITIVE_INFINITY) || (x == Float.NEGATIVE_INFINITY)) {
            test = true;
        }
        return test;
    }

    public static boolean isInteger(double x) {
        boolean retn = false;
        // Infinity minus its floor is NaN, so infinite and NaN inputs return false.
        double xfloor = Math.floor(x);
        if ((x - xfloor) == 0.0D) {
            retn = true;
        }
        return retn;
    }
    
    public static boolean isInteger(float x) {
        boolean ret = false;
        float xfloor = (float) Math.floor(x);
        if ((x - xfloor) == 0.0f) {
            ret = true;
        }
        return ret;
    }
    
    public static boolean isEven(int x) {
        boolean test = false;
        // For ints, x % 2 is 0, 1 or -1, so negative odd numbers also fail the test.
        if ((x % 2) == 0.0D) {
            test = true;
        }
        return test;
    }
    
    public static boolean isOdd(int x) {
        boolean test = true;
        if ((x % 2) == 0.0D) {
            test = false;
        }
        return test;
    }
    
    public static double max(double[] aa) {
        
        int n = aa.length;
        // Element 0 seeds the running maximum, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        double aamax = aa[0];
        for (int i = 1; i < n; i++) {
            if (aa[i] > aamax) {
                aamax = aa[i];
            }
        }
        return aamax;
    }
    
    public static int max(int[] aa) {
        
        int n = aa.length;
        // Same empty-array rule as max(double[]); min below works the same way.
        int aamax = aa[0];
        for (int i = 1; i < n; i++) {
            if (aa[i] > aamax) {
                aamax = aa[i];
            }
        }
        return aamax;
    }
    
    public static int min(int[] aa) {
        
        int n = aa.length;
        int aamin = aa[0];
        for (int i = 1; i < n; i++) {
            if (aa[i] < aamin) {
                aamin = aa[i];
            }
        }
        return aamin;
    }
    
    
    public static double nearestValue(double[] array, double value) {
        // returns the value in array closest to value
        
        double nearest;
        double diff = Math.abs(array[0] - value);
        nearest = array[0];
        for (int i = 1; i < array.length; i++) {
            // Strict < keeps the first of equally near elements, e.g. {1, 3} with 2 gives 1.
            if (Math.abs(array[i] - value) < diff) {
                diff = Math.abs(array[i] - value);
                nearest = array[i];
            }
        }
        return nearest;
    }
    
    
    public static int nearestIndex(double[] array, double value) {
        // returns the index of the value in array closest to value
        
        int nearest = 0;
        double diff = Math.abs(array[0] - value);
        for (int i = 1; i < array.length; i++) {
            // Strict < makes ties resolve to the lower index.
            if (Math.abs(array[i] - value) < diff) {
                diff = Math.abs(array[i] - value);
                nearest = i;
            }
        }
        return nearest;

    }
    
    
    public static double ceilingValue(double[] array, double value) {
        // returns the value in array closest to value that is not less than value,
        // or the maximum of array if there is none
        
        int ii;
        double nearest = 0.0D;
        double diff0 = 0.0D;
        double max;
        double diff1;
        boolean test = true;
        ii = 0;
        max = array[0];
        // This loop stops at the first element not below value and takes it as the starting
        // candidate. If there is none, it has scanned the whole array and falls back to the
        // maximum.
        while (test) {
            if (array[ii] > max) {
                max = array[ii];
            }
            if ((array[ii] - value) >= 0.0D) {
                diff0 = array[ii] - value;
                nearest = array[ii];
                test = false;
            } else {
                ii++;
                if (ii > (array.length - 1)) {
                    nearest = max;
                    diff0 = value - max;
                    test = false;
                }
            }
        }
        // This pass narrows to the smallest non-negative difference. {5, 2, 8, 3} with 4 starts at
        // 5 (diff 1) and keeps it. {1, 2} with 4 has no candidate and returns the maximum, 2.
        for (int i = 0; i < array.length; i++) {
            diff1 = array[i] - value;
            if (diff1 >= 0) {
                if (diff1 < diff0) {
                    diff0 = diff1;
                    nearest = array[i];
                }
            }
        }
        
        return nearest;
    }
    
    
    public static double[] sortedCopy(double[] aa) {
        
//                  Selection sort: ascending order
//                  aa = values to be sorted
//                  bb = sorted values
        
        int ii;
        int index = 0;
        int lastIndex = -1;
        double hold;
        
        int n = aa.length;
        double[] bb = new double[n];
        
        for (int i = 0; i < n; i++) {
            bb[i] = aa[i];
        }
        
        // Each pass finds the smallest of bb[lastIndex+1..n-1] and swaps it into lastIndex+1, so
        // {3, 1, 2} becomes {1, 3, 2}, then {1, 2, 3}. An empty array skips the loop because -1
        // already equals n-1.
        while (lastIndex != (n - 1)) {
            ii = lastIndex;
            index = ii + 1;
            
            for (int i = ii + 2; i < n; i++) {
                if (bb[i] < bb[index]) {
                    index = i;
                }
            }
            lastIndex++;
            
            hold = bb[index];
            bb[index] = bb[lastIndex];
            bb[lastIndex] = hold;
        }
        return bb;
    }
    
    
    public static float nearestPowerOfTwo(float value) {

//                  Returns the power 2^n nearest to value on a logarithmic scale.
        
        int exponent;
        float powerOfTwo;
        // The exponent is rounded in log space. For example, value 6 gives log2 ≈ 2.585, which
        // rounds to 3, so 8 is returned. Negative exponents give fractional powers such as 0.5.
        exponent = Math.round((float) (Math.log(value) / Math.log(2.0D)));
        // Math.scalb(1, e) is 2^e. Zero gives log negative infinity, which rounds to
        // Integer.MIN_VALUE and returns 0. A negative value gives NaN, which rounds to 0 and
        // returns 1.
        powerOfTwo = Math.scalb(1.0f, exponent);
        return powerOfTwo;
    }
    
    
    public static int previousPowerOfTwo(int len) {

//                  Finds the largest power of 2 less than or equal to len
//                  E.g., len between 32 and 63 will return 32.
        
        boolean searching = true;
        int value;
        int temp;
        int flag;
        
        // decrement len until it is a power of 2
        
        while (searching) {
            value = len;
            flag = 1;
            temp = value;
            // temp is halved while it is even, and flag survives only if temp reaches 1, meaning
            // len is a power of two. For 40, halving reaches 5, which is odd, so len steps down to
            // 32. A len of 1 or less skips this loop and is returned unchanged.
            while ((flag != 0) && (temp > 1)) {
                if ((temp % 2) != 0) {
                    flag = 0;
                } else {
                    temp = temp / 2;
                }
            }
            if (flag != 0) {
                searching = false;
            } else {
                len = len - 1;
            }
        }
        return len;
    }


    public static double randomValue(double rangeLow, double rangeHigh) {

//                  Returns a random value in the range [rangeLow, rangeHigh);
//                  Java's random method generates a [0,1) number only
//        
//                  declarations
        
        double value;
        double max = rangeHigh;
        double min = rangeLow;
        
        value = min + (max - min) * Math.random();
        return value;
    }


    public static double euclideanDistance(double[] first, double[] second) {

//                 Calculates the Euclidean distance between two points.
//                 The points are represented by double[] objects of equal length.
        
        if( first.length != second.length ) throw new IllegalArgumentException("Arrays must be of equal length");
        // For example, {0, 0} and {3, 4} give diff {3, 4} and a distance of 5.
        double[] diff = new double[first.length];
        for( int i = 0; i < first.length; i++ ) {
            diff[i] = second[i] - first[i];
        }
        return norm(diff);
    }
    
    
    private static double norm(double[] a) {
        
        int i;
        double scale;
        double sum;
        double norm;
        
        sum = 0.0D;
        scale = MathUtil.absMax(a);
        // Dividing by scale and multiplying back gives the same result for any nonzero scale. When
        // scale is the largest magnitude, the squares stay at most 1 and cannot overflow. A zero
        // scale returns 0 without dividing.
        if (scale == 0.0D) {
            norm = 0.0D;
        } else {
            for (i = 0; i < a.length; i++) {
                double val = a[i] / scale;
                sum += val * val;
            }
            norm = scale * Math.sqrt(sum);
        }
        return norm;
    }


    public static double clamp(double value, double low, double high) {
        
        double regulate;
        // The result always lies between 0.01 and 1e9.
        if (value < 0.01D) {
            regulate = 0.01D;
        } else if (value > 1e9D) {
            regulate = 1.0e9D;
        } else {
            regulate = value;
        }
        return regulate;
    }
    
    public static Complex determinant(Complex[][] A) {
        
        // Cofactor expansion along the first row. det1 carries its minus sign by writing its minor
        // with the two products swapped. Only indices 0 to 2 are read.
        Complex det0 = A[0][0].multiply(A[1][1].multiply(A[2][2]).subtract(A[1][2].multiply(A[2][1])));
        Complex det1 = A[0][1].multiply(A[1][2].multiply(A[2][0]).subtract(A[1][0].multiply(A[2][2])));
        Complex det2 = A[0][2].multiply(A[1][0].multiply(A[2][1]).subtract(A[1][1].multiply(A[2][0])));
        Complex det = det0.add(det1).add(det2);
        
        return det;
    }


    public static double trapezoidArea(double[] X, double[] Y) {
        
        double area;
        double delx;
        
        // Mismatched lengths print a message and return 0, and fewer than two points also give 0
        // because the loop does not run. For X {0, 1, 2} and Y {0, 1, 0}, two trapezoids of 0.5
        // give 1. A decreasing X step adds negative area.
        if (X.length != Y.length) {
            System.err.println("Lengths of X and Y should be the same");
            return 0.0D;
        } else {
            area = 0.0D;
            for (int i = 0; i < (X.length - 1); i++) {
                delx = X[i + 1] - X[i];
                area = area + (Y[i + 1] + Y[i]) * delx * 0.5D;
            }
            return area;
        }
    }


    public static double[] linearFit(double[] X, double[] Y) {

//        Linear regression fitting
//
//        Fits straight line y = ax + b to data points
//
//        X[]  Independent variables vector
//        Y[]  Dependent variables vector
//
//        Returns double[]{a, b}
//        
//        Local variables
        
        int n;
        double sum;
        double sumY;
        double sumXY;
        double sumSq;
        double intercept;
        double slope;
        double det;
        double[][] matrix;
        double[] rhs;
        
        if (X.length != Y.length) return null;
        
        if (X.length < 2) return null;
        
        n = X.length;
        sum = 0.0D;
        sumSq = 0.0D;
        sumY = 0.0D;
        sumXY = 0.0D;
        
        for (int i = 0; i < n; i++) {
            sum += X[i];
            sumY += Y[i];
            sumXY += X[i] * Y[i];
            sumSq += X[i] * X[i];
        }

        matrix = new double[2][2];

        // Normal equations [n, ΣX; ΣX, ΣX²]·[b, a] = [ΣY, ΣXY], solved below by Cramer's rule.
        matrix[0][0] = n;
        matrix[0][1] = sum;
        matrix[1][0] = sum;
        matrix[1][1] = sumSq;
        
        rhs = new double[2];
        rhs[0] = sumY;
        rhs[1] = sumXY;
        
        // For X {0, 1, 2} and Y {1, 3, 5}: det = 3·5 − 3·3 = 6, intercept = (9·5 − 3·13)/6 = 1,
        // slope = (3·13 − 9·3)/6 = 2. If all X are equal, det is zero in exact arithmetic, so both
        // results become infinite, NaN or meaningless.
        det = matrix[0][0] * matrix[1][1] - matrix[0][1] * matrix[1][0];
        intercept = (rhs[0] * matrix[1][1] - matrix[0][1] * rhs[1]) / det;
        slope = (matrix[0][0] * rhs[1] - rhs[0] * matrix[1][0]) / det;
        return new double[]{slope, intercept};
    }
}
