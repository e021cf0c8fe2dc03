/*
 * RG-174 version of the coax model. Only the length is given, and the rest is fixed: relative
 * permittivity 2.4, conductor diameter 0.48 mm, shield diameter 2.55 mm and resistivity 1.678e-8
 * Ω·m. getValues returns just the length, so toString produces a single value and parse rebuilds
 * the model from it. copy, newInstance and clone all use createCopy, so copies stay StdSmaRG174.
 */
package de.dalrero.mathdsp.calibration;

import de.dalrero.mathdsp.testerSW;

public class StdSmaRG174 extends GeneralCoaxCable {

    static {
        parameterMap.put(ImpedanceCompensation.CableModel.StdSmaRG174, new CompensationParameter[]{
                CompensationParameter.length });
        descriptionMap.put(ImpedanceCompensation.CableModel.StdSmaRG174,
                "Compensation-Model for Standard SMA-Cable of type RG-174 of specified " +
                "length. For best results use similar cable length for output and input connections." );
        labelMap.put(ImpedanceCompensation.CableModel.StdSmaRG174, new String[]{
                "Total length [m]"
        });
        nameMap.put(ImpedanceCompensation.CableModel.StdSmaRG174, "SMA RG-174 Cable Compensation");
        iconMap.put(ImpedanceCompensation.CableModel.StdSmaRG174, testerSW.class.getResource("/Icons/RG174.jpg").toExternalForm());
    }

    public StdSmaRG174(double[] parameters) {
        // Only parameters[0] is read, and the length is then validated by
        // GeneralCoaxCable.setParameters.
        super(new double[]{
                parameters[0],
                2.4,
                0.00048,
                0.00255,
                1.678e-08
        });
        model = ImpedanceCompensation.CableModel.StdSmaRG174;
    }

    @Override
    public final double[] getValues() {
        return new double[]{
                length
        };
    }

    private StdSmaRG174 createCopy() {
        return new StdSmaRG174(getValues());
    }

    @Override
    public final GeneralCoaxCable newInstance() {
        return createCopy();
    }

    @Override
    public final CompensationModel copy() {
        return createCopy();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return createCopy();
    }

}
