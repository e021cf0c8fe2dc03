package de.dalrero.mathdsp.mux;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

/**
 * A class to model composite impedance elements.
 *
 */
public final class Impedance implements Cloneable{
    private ImpedanceType type = ImpedanceType.OHMIC;
    /**
     * Holds one parameter for R, C, L and Warburg, and two (Q, alpha) for CPE. It is unused by
     * SERIES and PARALLEL, whose structure lives in children.
     */
    private double values[] = new double[1];

    public enum ImpedanceType {
        OHMIC, CAPACITIVE, INDUCTIVE, CPE, WARBURG, SERIES, PARALLEL;
    }

    /**
     * Null for leaf elements. It is set only by parallel and series, and evaluate and toString
     * rely on it being present for composite types.
     */
    private Impedance[] children = null;

    public Impedance() {
    }

    /**
     * Basic building blocks
     * @param type Is type of the impedance - OHMIC, CAPACITIVE, etc.
     * @param values Are the parameter values - i.e. R for OHMIC; C for CAPACITIVE etc.
     */
    private Impedance(ImpedanceType type, double[] values) {
        // Any type other than the five leaf kinds is ignored, which leaves the default OHMIC node
        // with a value of 0.
        if (type == ImpedanceType.OHMIC || type == ImpedanceType.INDUCTIVE
                || type == ImpedanceType.CAPACITIVE || type == ImpedanceType.CPE || type == ImpedanceType.WARBURG) {
            this.type = type;
            this.values = values;
        }
    }

    /**
     * CPE needs two parameters and is ignored here, as are SERIES and PARALLEL. An ignored type
     * silently yields a 0-ohm OHMIC element.
     */
    public Impedance(ImpedanceType type, double value) {
        if (type == ImpedanceType.OHMIC || type == ImpedanceType.CAPACITIVE ||
                type == ImpedanceType.INDUCTIVE || type == ImpedanceType.WARBURG) {
            this.type = type;
            this.values = new double[]{value};
        }
    }


    /**
     * Private method used to add a child to the node. Used by parallel and series.
     * @param imp The child impedance
     */
    private void addChild(Impedance imp) {
        // Adding a node to itself is skipped because evaluate and toString would then recurse
        // without end.
        if (imp == this)
            return;

        // The array grows by one on every add, so building n children costs O(n²) element copies.
        Impedance[] tmp = this.children;
        this.children = new Impedance[tmp.length + 1];
        for (int i = 0; i < tmp.length; i++) {
            this.children[i] = tmp[i];
        }
        this.children[tmp.length] = imp;
    }

    /**
     * Function used to add a parallel impedance to this node.
     * If this node is the same type no child will be added, but the parameter will be concatenated in the same parallel circuit
     * @param imp Is the impedance to be added
     */
    public final void parallel(Impedance imp) {
        // Adding to an existing PARALLEL node keeps the tree flat: a || b || c becomes one node
        // with three children. imp is stored by reference.
        if (type == ImpedanceType.PARALLEL) {
            this.addChild(imp);
        } else {
            // The current content moves into a copy so that this object, which callers already
            // hold, can become the new composite root.
            Impedance current = this.copy();
            this.type = ImpedanceType.PARALLEL;
            this.children = new Impedance[2];
            this.children[0] = current;
            this.children[1] = imp;
        }
    }

    /**
     * Same function as parallel but here we want a series impedance
     * to be added.
     * @param imp Is the impedance to be added
     */
    public final void series(Impedance imp) {
        if (type == ImpedanceType.SERIES) {
            this.addChild(imp);
        } else {
            Impedance current = this.copy();
            this.type = ImpedanceType.SERIES;
            this.children = new Impedance[2];
            this.children[0] = current;
            this.children[1] = imp;
        }
    }

    /**
     * Method used to concatenate two sets of Impedances
     * @param array1 Is the first set
     * @param array2 Is the second set
     * @return A new set containing both set 1 and set 2
     */
    public static Impedance[] concat(Impedance[] array1, Impedance[] array2) {
        Impedance [] result = new Impedance[array1.length + array2.length];
        System.arraycopy( array1, 0, result, 0, array1.length );
        System.arraycopy( array2, 0, result, array1.length, array2.length );
        return result;
    }

    /**
     * Method used to evaluate the impedance function at the frequency f
     * @param f The frequency at which to evaluate the impedance
     * @return The complex impedance value at the frequency f
     */
    public final Complex evaluate(double f) {
        // f must be positive. At f = 0 the capacitive, CPE and Warburg branches divide by zero in
        // double arithmetic and give infinite components rather than throwing.
        if (type == ImpedanceType.OHMIC) {
            return new Complex(this.values[0]);
        } else if (type == ImpedanceType.CAPACITIVE) {
            // For example, C = 1e-6 F at f = 1000 Hz gives -1 / (2π·1000·1e-6) ≈ -159.15 j ohms.
            return new Complex(0, -1.0 / (f * 2.0 * Math.PI * this.values[0]));
        } else if (type == ImpedanceType.INDUCTIVE) {
            return new Complex(0, f * 2.0 * Math.PI * this.values[0]);
        } else if(type == ImpedanceType.CPE) {
            return new Complex(1.0 / (this.values[0] * Math.pow((f * 2.0 * Math.PI), this.values[1])), -90.0 * this.values[1], (byte) 0);
        } else if(type == ImpedanceType.WARBURG) {
            // sigma / sqrt(omega) * (1 - j)
            return new Complex((this.values[0]/Math.sqrt(f*2.0*Math.PI)),(-1.0 * this.values[0]/Math.sqrt(f*2.0*Math.PI)));
        } else if (type == ImpedanceType.PARALLEL) {
            // Children are folded pairwise with Z1·Z2 / (Z1 + Z2). For example, three 100-ohm
            // resistors give 50 and then 33.3 ohms.
            Complex ret = this.children[0].evaluate(f);
            for (int i = 1; i < this.children.length; i++) {
                Complex val = this.children[i].evaluate(f);
                ret = ret.multiply(val).divide(ret.add(val));
            }
            return ret;
        } else if (type == ImpedanceType.SERIES) {
            Complex ret = new Complex();
            for (int i = 0; i < this.children.length; i++) {
                Complex val = this.children[i].evaluate(f);
                ret = ret.add(val);
            }
            return ret;
        }
        return new Complex();
    }

    /**
     * Returns a copy of the function; the parameter values are shared
     *
     * @return A copy of the Impedance object
     * */
    public final Impedance copy() {
        Impedance ret = new Impedance();
        if (this.children != null) ret.children = MathUtil.copyQuantities(this.children);
        ret.values = this.values;
        ret.type = this.type;
        return ret;
    }

    /**
     * Method used to display the object as a String
     * @return A String representation of the impedance
     */
    @Override
    public final String toString() {
        // For example, rcParallel(100, 1e-6) prints "[100.0 R || 1.0E-6 F]". Series parts are
        // joined with " ~ " instead.
        if (type == ImpedanceType.OHMIC) {
            return this.values[0] + " R";
        } else if (type == ImpedanceType.CAPACITIVE) {
            return this.values[0] + " F";
        } else if (type == ImpedanceType.INDUCTIVE) {
            return this.values[0] + " H";
        } else if (type == ImpedanceType.CPE) {
            return "CPE("+this.values[0]+","+this.values[1]+")";
        } else if (type == ImpedanceType.WARBURG) {
            return "WAR("+this.values[0]+")";
        } else if (type == ImpedanceType.PARALLEL) {
            String ret = "["+this.children[0].toString();
            for (int i = 1; i < this.children.length; i++) {
                ret = ret + " || " + this.children[i].toString();
            }
            ret = ret + "]";
            return ret;
        } else if (type == ImpedanceType.SERIES)  {
            String ret = "["+this.children[0].toString();
            for (int i = 1; i < this.children.length; i++) {
                ret = ret + " ~ " + this.children[i].toString();
            }
            ret = ret + "]";
            return ret;
        }
        return "";
    }

    /**
     * Convenience method to create "ohmic" Impedance objects
     * @param R The value of R in ohms
     * @return A generic ohmic resistor Impedance object
     */
    public static Impedance ohmic(double R) {
        return new Impedance(ImpedanceType.OHMIC,R);
    }

    /**
     * Convenience method to create "capacitor" Impedance objects
     * @param C The value of C in Farads
     * @return A generic capacitor Impedance object
     */
    public static Impedance capacitor(double C) {
        return new Impedance(ImpedanceType.CAPACITIVE,C);
    }

    /**
     * Convenience method to create "cpe" Impedance objects
     * @param Q The CPE parameter Q
     * @param alpha The value of value of free parameter alpha
     * @return A generic CPE Impedance object
     */
    public static Impedance cpe(double Q, double alpha) {
        return new Impedance(ImpedanceType.CPE,new double[]{Q,alpha});
    }

    /**
     * A generic RC parallel impedance
     * @param R The value of R in ohms
     * @param C The value of C in Farads
     * @return An R parallel C composite object
     */
    public static Impedance rcParallel(double R, double C) {
        // After this call imp is a PARALLEL node whose first child is a copy of the original
        // resistor.
        Impedance imp = new Impedance(ImpedanceType.OHMIC, R);
        imp.parallel(new Impedance(ImpedanceType.CAPACITIVE,C));
        return imp;
    }

    /**
     * A generic R series L impedance
     * @param R The value of R in ohms
     * @param L The value of L in Henry
     * @return An R series L composite object
     */
    public static Impedance rlSeries(double R, double L) {
        Impedance imp = new Impedance(ImpedanceType.OHMIC, R);
        imp.series(new Impedance(ImpedanceType.INDUCTIVE, L));
        return imp;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so the clone shares the parameter arrays and this method never throws
        // CloneNotSupportedException.
        return this.copy();
    }

}
