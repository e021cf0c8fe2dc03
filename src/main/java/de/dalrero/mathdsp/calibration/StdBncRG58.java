/*
 * RG-58 version of the coax model. Only the length is given, and the other four properties are
 * fixed: relative permittivity 2.4, conductor diameter 0.9 mm, shield diameter 5 mm and
 * resistivity 1.678e-8 Ω·m. getValues reports only the length, so toString writes one value and
 * parse rebuilds the model from that value. copy, newInstance and clone all go through createCopy,
 * so copies keep this subclass and its fixed properties.
 */
package de.dalrero.mathdsp.calibration;

import de.dalrero.mathdsp.testerSW;

public class StdBncRG58 extends GeneralCoaxCable {

    static {
        parameterMap.put(ImpedanceCompensation.CableModel.StdBncRG58, new CompensationParameter[]{
                CompensationParameter.length });
        descriptionMap.put(ImpedanceCompensation.CableModel.StdBncRG58,
                "Compensation-Model for standard BNC-Cable of type RG-58 of specified " +
                "length. For best results use similar cable length for output and input connections." );
        labelMap.put(ImpedanceCompensation.CableModel.StdBncRG58, new String[]{
                "Total length [m]"
        });
        nameMap.put(ImpedanceCompensation.CableModel.StdBncRG58, "BNC RG-58 Cable Compensation");
        iconMap.put(ImpedanceCompensation.CableModel.StdBncRG58, testerSW.class.getResource("/Icons/RG58.jpg").toExternalForm());
    }

    public StdBncRG58(double[] parameters) {
        // Only parameters[0] is read. An empty array throws ArrayIndexOutOfBoundsException before
        // validation runs.
        super(new double[]{
                parameters[0],
                2.4,
                0.00090,
                0.005,
                1.678e-08
        });
        model = ImpedanceCompensation.CableModel.StdBncRG58;
    }

    @Override
    public final double[] getValues() {
        return new double[]{
                length
        };
    }

    private StdBncRG58 createCopy() {
        return new StdBncRG58(getValues());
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
