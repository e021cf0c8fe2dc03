/*
 * Base class for cable compensation models, plus a static registry that maps each CableModel to
 * its parameter list, input labels, description, display name and icon path. Loading this class
 * loads each subclass that shares a CableModel constant's name, and the static block of that
 * subclass fills the registry. The lookup methods therefore return null for a model whose class
 * could not be loaded. Subclasses store their values in setParameters, which the base constructor
 * calls, and report them through getValues. toString and parse use these two methods to turn a
 * model into text and back.
 */
package de.dalrero.mathdsp.calibration;

import java.util.Arrays;
import java.util.HashMap;

public abstract class CompensationModel {

    protected ImpedanceCompensation.CableModel model;

    /**
     * Shared by every model and filled only by static initializers, this one included.
     */
    protected static HashMap<ImpedanceCompensation.CableModel, CompensationParameter[]> parameterMap = new HashMap<ImpedanceCompensation.CableModel, CompensationParameter[]>();
    protected static HashMap<ImpedanceCompensation.CableModel, String[]> labelMap = new HashMap<ImpedanceCompensation.CableModel, String[]>();
    protected static HashMap<ImpedanceCompensation.CableModel, String> descriptionMap = new HashMap<ImpedanceCompensation.CableModel, String>();
    protected static HashMap<ImpedanceCompensation.CableModel, String> nameMap = new HashMap<ImpedanceCompensation.CableModel, String>();
    protected static HashMap<ImpedanceCompensation.CableModel, String> iconMap = new HashMap<ImpedanceCompensation.CableModel, String>();

    static {
        ImpedanceCompensation.CableModel[] availableModels = ImpedanceCompensation.CableModel.values();
        for (int i = 0; i < availableModels.length; i++) {
            if (availableModels[i] != ImpedanceCompensation.CableModel.None) {
                try {
                    // Class.forName initializes the class by default, which runs the subclass's
                    // static block that registers its entries.
                    Class.forName(CompensationModel.class.getPackage().getName() + "." + availableModels[i]);
                } catch (ClassNotFoundException ex) {
                    System.err.println("could not initialize " + availableModels[i]);
                }
            } else {
                // None has no class to load, so its entries are put here. It gets no icon entry,
                // so getIconPath(None) returns null.
                parameterMap.put(ImpedanceCompensation.CableModel.None, new CompensationParameter[]{});
                descriptionMap.put(ImpedanceCompensation.CableModel.None, "No compensation model.");
                nameMap.put(ImpedanceCompensation.CableModel.None, "no Compensation");
                labelMap.put(ImpedanceCompensation.CableModel.None, new String[]{});
            }
        }
    }

    public final ImpedanceCompensation.CableModel getModel() {
        return model;
    }

    public static CompensationParameter[] getParameters(ImpedanceCompensation.CableModel model) {
        return parameterMap.get(model);
    }

    public static String[] getLabels(ImpedanceCompensation.CableModel model) {
        return labelMap.get(model);
    }

    public static String getDescription(ImpedanceCompensation.CableModel model) {
        return descriptionMap.get(model);
    }

    public static String getDisplayName(ImpedanceCompensation.CableModel model) {
        return nameMap.get(model);
    }

    public static String getIconPath(ImpedanceCompensation.CableModel model) {
        return iconMap.get(model);
    }

    public abstract double[] getValues();

    public abstract void setParameters(double[] parameters);

    public abstract CompensationModel copy();


    public CompensationModel(double[] parameters) {
        // This runs before the subclass constructor body and before subclass field initializers.
        // Fields set in setParameters must therefore not have initializers, or those would
        // overwrite the stored values.
        setParameters(parameters);
    }

    @Override
    public String toString() {
        // For example, a one-metre RG-58 model prints as "StdBncRG58[1.0]".
        return model + Arrays.toString(getValues());
    }

    public static CompensationModel parse(String string) {
        // "GeneralCoaxCable[1.0, 2.4]" splits into "GeneralCoaxCable" and "1.0, 2.4". The leading
        // space on " 2.4" is harmless because Double.parseDouble trims whitespace.
        String[] parts = string.split("\\[|\\]");
        if (parts[0].startsWith("null")) {
            return null;
        }

        String[] paramStrings = parts[1].split(",");
        double[] param = new double[paramStrings.length];
        for (int i = 0; i < param.length; i++) {
            param[i] = Double.parseDouble(paramStrings[i]);
        }

        // valueOf throws IllegalArgumentException for a name that is not a CableModel constant.
        ImpedanceCompensation.CableModel compModel = ImpedanceCompensation.CableModel.valueOf(parts[0]);
        switch (compModel) {
            case GeneralCoaxCable:
                return new GeneralCoaxCable(param);
            case StdBncRG58:
                return new StdBncRG58(param);
            case StdSmaRG174:
                return new StdSmaRG174(param);
            case None:
            default:
                return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }


    /**
     * The constants name the inputs that parameterMap lists for each model, and the order in that
     * list follows the order of setParameters.
     */
    public static enum CompensationParameter {

        length,
        dielectricalConstant,
        shieldDiameter,
        conducterDiameter,
        specificResistivity
    ;

    }
}
