/*
 * Models signed fixed-point numbers as a BigInteger value with scaleBits fractional bits, kept
 * within a magnitude bit width. A double reference follows every arithmetic step so that the
 * rounding error can be reported. When isPoint is false, an instance carries a [minValue,
 * maxValue] interval plus real-valued bounds instead of one value. Operations copy the receiver,
 * change the copy's widths and values, then call computeLimits and, except in negate2,
 * checkOverflow. Labels accumulate a textual trace of the operations, and in interval mode each
 * step is also printed.
 */
package de.dalrero.mathdsp.fpga;

import de.dalrero.mathdsp.mathdsp.MathUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class FixedPoint extends Number implements Cloneable, Comparable{

    /**
     * Counts magnitude bits only; BigInteger holds the sign, so the allowed range is ±(2^bitLength
     * - 1).
     */
    private int bitLength = 0;
    /**
     * In point mode the real value is rawValue / 2^scaleBits.
     */
    private BigInteger rawValue = null;
    /**
     * May become negative through shift, in which case doubleValue multiplies instead of divides.
     */
    private int scaleBits = 0;
    private String label;
    /**
     * False selects interval mode, where doubleValue and percentageError return NaN.
     */
    private boolean isPoint = false;
    // max. represented value in bits ranged +-[0; BigInteger.ONE.shl(bwBits) - BigInteger.ONE]
    private BigInteger maxValue = null;
    // min. represented value in bits ranged +-[0; BigInteger.ONE.shl(bwBits) - BigInteger.ONE]
    private BigInteger minValue = null;
    // largest allowed magnitude, (1 << bitLength) - 1
    private BigInteger maxMagnitude = null;
    // max. represented value in real number
    private BigDecimal maxReal = null;
    // min. represented value in real number
    private BigDecimal minReal = null;
    // bound for real number
    private BigDecimal bound = null;

    // 2^scaleBits, negated when scaleBits is negative
    private BigInteger scale = null;
    // double-precision value tracked alongside for error reporting
    private double referenceValue = Double.NaN;

    /**
     * Called by both public constructors and by copy; it leaves isPoint false and every BigInteger
     * field null until the caller fills them.
     */
    private FixedPoint(){
        this.label = "";
    }

    /**
     * Creates a point value from a double. The layout is always 13 fractional bits
     * and 14 bits total; the given lengths are ignored.
     * @param doubleValue the value to represent
     * @param multiplierBitLength ignored
     * @param bitLength ignored
     * @param label for debugging
     */
    public FixedPoint(double doubleValue, int multiplierBitLength, int bitLength, String label){
        this();
        isPoint = true;
        referenceValue = doubleValue;
        this.bitLength = 14;
        this.scaleBits = 13;
        this.computeLimits();
        // BigDecimal.toBigInteger truncates toward zero, so 0.5 gives 4096 and -0.00006 gives 0;
        // NaN or infinite input makes new BigDecimal(double) throw NumberFormatException.
        this.rawValue = (new BigDecimal(doubleValue)).multiply(new BigDecimal(this.scale)).toBigInteger();
        this.label = label;
        // With 14 bits the limit is 16383, so any input whose scaled magnitude exceeds that (about
        // 1.99988) throws.
        this.checkOverflow();
    }

    /**
     * Creates a point value from its raw bits.
     * @param value the value represented in bits
     * @param scaleBits no. of fractional bits
     * @param bitLength total no. of bits
     * @param label for debugging
     */
    public FixedPoint(BigInteger value, int scaleBits, int bitLength, String label){
        // value must be non-null, because checkOverflow calls abs on it.
        this();
        this.isPoint = true;
        this.bitLength = bitLength;
        this.scaleBits = scaleBits;
        this.computeLimits();
        this.rawValue = value;
        this.label = label;
        this.checkOverflow();
        // The reference is taken from the stored bits, so a new instance starts with 0% error.
        this.referenceValue = doubleValue();
    }

    private void computeLimits(){
        // Example: bitLength 14 gives 16383.
        this.maxMagnitude = BigInteger.ONE.shiftLeft(this.bitLength).add(BigInteger.ONE.negate());
        // scaleBits 13 gives scale 8192; scaleBits -2 gives -4, and the negative sign tells
        // doubleValue to multiply by 4.
        if(this.scaleBits >= 0)
            this.scale = BigInteger.ONE.shiftLeft(this.scaleBits);
        else
            this.scale = BigInteger.ONE.shiftLeft(-this.scaleBits).negate();
    }

    private void checkOverflow() throws ArithmeticException{
        if(this.isPoint){
            // Compares the magnitude only, so -16383 and 16383 both fit in 14 bits while 16384
            // throws.
            if(this.rawValue.abs().compareTo(this.maxMagnitude) > 0) throw new ArithmeticException("overflow");
        }
        else{
            if(this.maxValue.abs().compareTo(this.maxMagnitude) > 0) throw new ArithmeticException("overflow in maxValue");
            if(this.minValue.abs().compareTo(this.maxMagnitude) > 0) throw new ArithmeticException("overflow in minValue");
        }
    }

    @Override
    public final double doubleValue(){
        if(this.isPoint){
            // Example: raw 3 with scaleBits -2 has scale -4, giving 3 * 4 = 12.
            if(this.scale.signum() >= 0)
                return rawValue.doubleValue() / this.scale.doubleValue();
            else
                return this.rawValue.doubleValue() * this.scale.negate().doubleValue();
        }
        else{
            return Double.NaN;
        }
    }

    @Override
    public final String toString(){
        String ret = this.label + ":\t";
        if(this.isPoint)
            ret += this.doubleValue() + "("+this.referenceValue+", "+this.percentageError() + "%)\t";
        else
            ret += this.maxValue + "(" + maxReal.doubleValue() +"),"
                    + this.minValue + "(" + minReal.doubleValue() + ")\t";
        // The middle number is the bits the stored magnitude actually uses, taken as the length of
        // its binary string; raw -5 gives "101", so 3, and zero gives 1.
        ret += "["+scaleBits + "," + (this.isPoint ? this.rawValue.abs().toString(2).length() : (this.maxValue.abs().compareTo(this.minValue.abs()) > 0) ? this.maxValue.abs().toString(2).length() : this.minValue.abs().toString(2).length()) + "/" + this.bitLength + "]";
        if(this.isPoint)
            ret += "\t" + this.rawValue;
        return ret;
    }

    public final void setLabel(String label){
        this.label = label;
    }

    /**
     * Negation swaps and negates the interval ends so that minValue stays below maxValue; bit
     * widths are unchanged, and no overflow check is made.
     */
    private FixedPoint negate2(){
        FixedPoint ret = this.copy();
        if(this.isPoint){
            ret.rawValue = this.rawValue.negate();
            ret.referenceValue = -ret.referenceValue;
        }
        else{
            ret.maxValue = this.minValue.negate();
            ret.minValue = this.maxValue.negate();
            ret.maxReal = this.minReal.negate();
            ret.minReal = this.maxReal.negate();
        }
        ret.computeLimits();
        if(!this.isPoint)
            System.out.println("Negate:   " + ret.label + "[" + ret.bitLength + "]");
        ret.label = "-" + ret.label;
        return ret;
    }

    /**
     * Adds two values after aligning them to the larger number of fractional bits.
     * The result grows by one bit.
     */
    public final FixedPoint add2(FixedPoint in){
        FixedPoint ret;
        // in1 and in2 record the widths after alignment and are used only in the printed trace.
        int in1 = (ret=this.copy()).bitLength, in2 = in.bitLength;
        if(this.isPoint){
            // The operand with fewer fractional bits is shifted left, which raises its bitLength
            // by the same amount; the shifted copy keeps the real value.
            if(ret.scaleBits > in.scaleBits){
                in2 += ret.scaleBits - in.scaleBits;
                in = in.shift(ret.scaleBits - in.scaleBits);
                ret.rawValue = ret.rawValue.add(in.rawValue);
            }
            else{
                in1 += in.scaleBits - ret.scaleBits;
                // This branch also handles equal scaleBits, where shift(0) returns a plain copy.
                ret = ret.shift(in.scaleBits - ret.scaleBits);
                ret.rawValue = ret.rawValue.add(in.rawValue);
            }
            ret.referenceValue += in.referenceValue;
        }
        else{
            if(ret.scaleBits > in.scaleBits){
                in2 += ret.scaleBits - in.scaleBits;
                in = in.shift(ret.scaleBits - in.scaleBits);
                ret.maxValue = ret.maxValue.add(in.maxValue);
                ret.minValue = ret.minValue.add(in.minValue);
            }
            else{
                in1 += in.scaleBits - ret.scaleBits;
                ret = ret.shift(in.scaleBits - ret.scaleBits);
                ret.maxValue = ret.maxValue.add(in.maxValue);
                ret.minValue = ret.minValue.add(in.minValue);
            }
            ret.bound = ret.bound.add(in.bound);
            ret.maxReal = ret.maxReal.add(in.maxReal);
            ret.minReal = ret.minReal.add(in.minReal);
        }
        // The result is one bit wider than the wider aligned operand. Example: 13/14 plus 30/32
        // first shifts the first operand to 30/31, giving a 33-bit result.
        if(ret.bitLength < in.bitLength)
            ret.bitLength = in.bitLength + 1;
        else
            ret.bitLength++;
        ret.computeLimits();
        ret.checkOverflow();
        if(!this.isPoint)
            System.out.println("Add:      " + ret.label + "[" + in1 + "].PLUS(" + in.label + "[" + in2 + "])");
        ret.label += ".plus(" + in.label + ")";
        return ret;
    }

    /**
     * Computed as this + (-in); the negated copy is aligned and widened by add2 like any other
     * operand.
     */
    public final FixedPoint subtract(FixedPoint in){
        return this.add2(in.negate2());
    }

    /**
     * Multiplies two values; fractional bits and bit lengths add up.
     */
    public final FixedPoint multiply2(FixedPoint in){
        FixedPoint ret;
        int in1 = (ret=this.copy()).bitLength, in2 = in.bitLength;
        // Fractional and total bits add. Example: 13/14 times 30/32 gives 43/46.
        ret.scaleBits += in.scaleBits;
        ret.bitLength += in.bitLength;
        if(this.isPoint){
            // Both magnitudes are below 2^a and 2^b, so the product is at most 2^(a+b) - 1 and the
            // following check cannot fail while the inputs fit their own limits.
            ret.rawValue = ret.rawValue.multiply(in.rawValue);
            ret.referenceValue *= in.referenceValue;
        }
        else{
            // All four corner products are needed because negative ends can swap which product is
            // largest.
            BigInteger[] products = new BigInteger[4];
            products[0] = ret.maxValue.multiply(in.maxValue);
            products[1] = ret.maxValue.multiply(in.minValue);
            products[2] = ret.minValue.multiply(in.maxValue);
            products[3] = ret.minValue.multiply(in.minValue);
            ret.maxValue = MathUtil.max(products);
            ret.minValue = MathUtil.min(products);
            BigDecimal[] decProducts = new BigDecimal[4];
            decProducts[0] = ret.maxReal.multiply(in.maxReal);
            decProducts[1] = ret.maxReal.multiply(in.minReal);
            decProducts[2] = ret.minReal.multiply(in.maxReal);
            decProducts[3] = ret.minReal.multiply(in.minReal);
            ret.maxReal = MathUtil.max(decProducts);
            ret.minReal = MathUtil.min(decProducts);
        }
        // copy does not carry maxMagnitude, so limits must be recomputed on every derived instance
        // before checkOverflow runs.
        ret.computeLimits();
        ret.checkOverflow();
        if(!this.isPoint)
            System.out.println("Multiply: " + ret.label + "[" + in1 + "].TIMES(" + in.label + "[" + in2 + "])");
        ret.label += ".times(" + in.label + ")";
        return ret;
    }

    /**
     * Widen the bits.
     * @param addedMSBs number of additional MSB bits
     * @return widened FixedPoint
     */
    private FixedPoint widenBits(int addedMSBs){
        FixedPoint ret = this.copy();
        // A negative count narrows the width, and checkOverflow then throws if the value needs
        // more bits.
        ret.bitLength += addedMSBs;
        ret.computeLimits();
        ret.checkOverflow();
        return ret;
    }

    /**
     * Copy with the given bitLength; throws if the value no longer fits.
     * @param bitLength the new bitLength
     * @return converted copy
     */
    public final FixedPoint withBitLength(int bitLength){
        // Example: a 33-bit accumulator asked for 96 bits gets diff 63.
        int diff = bitLength - this.bitLength;
        return this.widenBits(diff);
    }

    /**
     * Shift operand to the right or to the left.
     * Adds/removes bits on the MSB side together with the fractional bits.
     * @param bits >0 to the left, <0 to the right
     * @return shifted copy
     */
    public final FixedPoint shift(int bits){
        FixedPoint ret = this.copy();
        // scaleBits and bitLength move together, so the number of integer bits stays the same.
        ret.scaleBits += bits;
        ret.bitLength += bits;
        if(this.isPoint){
            // A left shift keeps the real value exactly. A right shift uses BigInteger.shiftRight,
            // which rounds toward negative infinity, so raw -3 shifted by 1 becomes -2.
            if(bits > 0) ret.rawValue = ret.rawValue.shiftLeft(bits);
            else if(bits < 0) ret.rawValue = ret.rawValue.shiftRight(-bits);
        }
        else{
            if(bits > 0){
                ret.maxValue = ret.maxValue.shiftLeft(bits);
                ret.minValue = ret.minValue.shiftLeft(bits);
            }
            else if(bits < 0){
                ret.maxValue = ret.maxValue.shiftRight(-bits);
                ret.minValue = ret.minValue.shiftRight(-bits);
            }
        }
        ret.computeLimits();
        ret.checkOverflow();
        // shift(0) falls through both branches and returns an unlabelled copy.
        if(bits > 0){
            if(!this.isPoint)
                System.out.println("sll:      " + ret.label + " BY " + bits);
            ret.label += "<<<" + bits;
        }
        else if(bits < 0){
            if(!this.isPoint)
                System.out.println("srl:      " + ret.label + " BY " + (-bits));
            ret.label += ">>>" + (-bits);
        }
        return ret;
    }

    // shifts so that the bit length becomes 20; the argument is ignored
    public final FixedPoint alignTo20Bits(int targetRadixPos){
        // Example: a 32-bit value with 30 fractional bits is shifted by -12, leaving 18 fractional
        // bits in 20.
        return this.shift(20 - this.bitLength);
    }

    /**
     * Plain copy constructor.
     * @return copy of this instance
     */
    public final FixedPoint copy(){
        // References are shared rather than duplicated; the BigInteger and BigDecimal fields are
        // immutable, so later operations replace them instead of altering them.
        FixedPoint clone = new FixedPoint();
        clone.label = this.label;
        clone.isPoint = this.isPoint;
        clone.scaleBits = this.scaleBits;
        clone.bitLength = this.bitLength;
        clone.rawValue = this.rawValue;
        clone.maxValue = this.maxValue;
        clone.minValue = this.minValue;
        clone.scale = this.scale;
        clone.referenceValue = this.referenceValue;
        clone.maxReal = this.maxReal;
        clone.minReal = this.minReal;
        clone.bound = this.bound;
        return clone;
    }

    /**
     * Resetting the reference to the current value makes later error reports measure only the
     * rounding added after this point.
     */
    public final FixedPoint copyWithReference(){
        FixedPoint ret = this.copy();
        if(this.isPoint)
            ret.referenceValue = this.doubleValue();
        return ret;
    }

    @Override
    public final int intValue(){
        // The cast truncates toward zero, and NaN from interval mode becomes 0.
        return (int) this.doubleValue();
    }

    @Override
    public final long longValue(){
        return (long) this.doubleValue();
    }

    @Override
    public final float floatValue(){
        return (float) this.doubleValue();
    }

    private double percentageError(){
        if(this.isPoint)
            return java.lang.Math.abs((referenceValue - this.doubleValue())/referenceValue) * 100.0d;
        else
            return Double.NaN;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Returns copy, so the clone shares the same immutable field values.
        return this.copy();
    }

    @Override
    public final int compareTo(Object o){
        // Ordering uses the double values, so values that differ only below double precision
        // compare equal; a non-FixedPoint argument throws ClassCastException.
        return (new Double(this.doubleValue())).compareTo(((FixedPoint)o).doubleValue());
    }
}
