/*
 * Models a coaxial cable from five inputs: length, relative permittivity, conductor diameter,
 * shield diameter and conductor resistivity. From these it derives a capacitance and a series
 * resistance-inductance, both for half the cable length. Its static block registers this model's
 * parameter list, labels, description, display name and icon when CompensationModel forces the
 * class to load. setParameters validates and stores all five values, and getValues returns them in
 * the same order, which copy and toString rely on.
 */
package de.dalrero.mathdsp.calibration;

import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.testerSW;

public class GeneralCoaxCable extends CompensationModel {

    /**
     * Protected so the fixed-type subclasses can return it from their one-value getValues.
     */
    protected double length;
    private double dielectricConstant;
    private double conductorDiameter;
    private double shieldDiameter;
    private double resistivity;

    static {
        // The list order matches both the parameter indices in setParameters and the label order
        // below.
        parameterMap.put(ImpedanceCompensation.CableModel.GeneralCoaxCable, new CompensationParameter[]{
                CompensationParameter.length,
                CompensationParameter.dielectricalConstant,
                CompensationParameter.conducterDiameter,
                CompensationParameter.shieldDiameter,
                CompensationParameter.specificResistivity});
        descriptionMap.put(ImpedanceCompensation.CableModel.GeneralCoaxCable,
                "Compensation-Model for general coax cable with given " +
                "electrical and mechanical properties. For best results use similar length for input " +
                "and output connections.");
        labelMap.put(ImpedanceCompensation.CableModel.GeneralCoaxCable, new String[]{
                "Length [m]",
                "<html>Relative dielectrical constant of insulator \u03b5<sub>r</sub></html>",
                "<html>Outside diameter of conductor d<sub>c</sub> [m]</html>",
                "<html>Inside diameter of shield d<sub>s</sub> [m]</html>",
                "<html>Specific Resistivity of conductor \u03c1 [\u2126m]</html>"
        });
        labelMap.put(ImpedanceCompensation.CableModel.GeneralCoaxCable, new String[]{
                "Length [m]",
                "<html>Relative dielectrical constant of insulator \u03b5<sub>r</sub></html>",
                "<html>Outside diameter of conductor d<sub>c</sub> [m]</html>",
                "<html>Inside diameter of shield d<sub>s</sub> [m]</html>",
                "<html>Specific Resistivity of conductor \u03c1 [\u2126m]"
        });
        nameMap.put(ImpedanceCompensation.CableModel.GeneralCoaxCable, "General-Coax-Cable Compensation");
        // A relative name is resolved against testerSW's package by Class.getResource.
        iconMap.put(ImpedanceCompensation.CableModel.GeneralCoaxCable, testerSW.class.getResource("icons/bnc.jpg").toExternalForm());


    }

    public GeneralCoaxCable(double[] parameters) {
        super(parameters);
        // This is set after super returns, so model is still null while setParameters runs.
        model = ImpedanceCompensation.CableModel.GeneralCoaxCable;
    }

    @Override
    public double[] getValues() {
        return new double[]{
                length,
                dielectricConstant,
                conductorDiameter,
                shieldDiameter,
                resistivity
        };
    }

    @Override
    public final void setParameters(double[] parameters) {
        // Exactly five values are required, in the order length, permittivity, conductor diameter,
        // shield diameter, resistivity.
        if (parameters.length != 5) {
            throw new IllegalArgumentException("Invalid parameter count");
        } else {

            // Writing the check as !(x > 0) also rejects NaN. Fields are assigned as each check
            // passes, so a later failure leaves the earlier fields already changed.
            if (!(parameters[0] > 0.0)) {
                throw new IllegalArgumentException("Length must be > 0");
            } else {
                length = parameters[0];
            }

            if (!(parameters[1] > 0.0)) {
                throw new IllegalArgumentException("<html>\u03b5<sub>r</sub> must be  > 0</html>");
            } else {
                dielectricConstant = parameters[1];
            }

            // The order check runs before the sign checks. For example, dc = -1 and ds = 0.005
            // passes here and then fails at the dc > 0 check.
            if (parameters[2] >= parameters[3]) {
                throw new IllegalArgumentException("<html>d<sub>s</sub> must be bigger than d<sub>c</sub></html>");
            }

            if (!(parameters[2] > 0.0)) {
                throw new IllegalArgumentException("<html>d<sub>c</sub> must be > 0</html>");
            } else {
                conductorDiameter = parameters[2];
            }

            if (!(parameters[3] > 0.0)) {
                throw new IllegalArgumentException("<html>d<sub>s</sub> must be > 0</html>");
            } else {
                shieldDiameter = parameters[3];
            }

            if (!(parameters[4] > 0.0)) {
                throw new IllegalArgumentException("<html>\u03c1 must be > 0</html>");
            } else {
                resistivity = parameters[4];
            }

        }

    }


    public final Impedance getCapacitance() {
        // 2 * pi * epsilon0
        double c = 5.56325027987829e-11 * dielectricConstant / Math.log(shieldDiameter / conductorDiameter) * (length / 2.0);
        return Impedance.capacitor(c);
    }

    public final Impedance getImpedance() {
        // For the RG-58 values at 1 m: the conductor area is about 6.36e-7 m², giving r ≈ 1.678e-8
        // / 6.36e-7 × 0.5 ≈ 0.0132 Ω and l ≈ 2e-7 × 1.715 × 0.5 ≈ 1.7e-7 H.
        double r = resistivity / (MathFunctions.square(conductorDiameter) * Math.PI / 4.0) * (length / 2.0);
        // mu0 / (2 * pi)
        double l = 2.0000000000000002e-07 * Math.log(shieldDiameter / conductorDiameter) * (length / 2.0);
        return Impedance.rlSeries(r, l);
    }

    public GeneralCoaxCable newInstance(){
        // Rebuilds the model from getValues, so subclasses must override this together with
        // getValues to keep their own type and value count.
        return new GeneralCoaxCable(getValues());
    }

    @Override
    public CompensationModel copy() {
        return newInstance();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return newInstance();
    }
}
