/*
 * Stores calibration spectra for each measurement channel together with a compensation type and a
 * cable compensation model, and writes them to or reads them from a Matrix file. The spectra sit
 * in a channel-by-slot array. Slot 0 is open, 1 is short, 2 is load and 3 is zload, and the
 * accessors that take a channel number count channels from 1. save flattens the array into columns
 * and puts version, type and model into the matrix comment. load reverses this and rebuilds the
 * model through CompensationModel.parse. copy duplicates each spectrum with its own copy method
 * and the model with CompensationModel.copy.
 */
package de.dalrero.mathdsp.calibration;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Pair;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationSet {

    //calSpecs[channel][OpenShortLoadZLoad]
    private FrequencySpectrum[][] specs;
    private ImpedanceCompensation.CompensationType modelType;
    private CompensationModel compensationModel;
    /**
     * New sets carry 1.0, while load gives 0.0 to files whose comment has no version field.
     */
    private double version = 1.0;
    /**
     * copy carries loadValue and loadType over only when both are non-null. Otherwise the copy has
     * both null.
     */
    private Double loadValue = null;
    private Integer loadType = null;

    /**
     * Row 0 becomes the given array itself, so its length, not 4, decides whether the slot getters
     * return anything. They return null unless the row has exactly four entries.
     */
    public CalibrationSet(FrequencySpectrum[] calSpecs, ImpedanceCompensation.CompensationType type, CompensationModel compModel) {
        specs = new FrequencySpectrum[1][4];
        specs[0] = calSpecs;
        modelType = type;
        compensationModel = compModel;
    }

    /**
     * The caller's array is kept as is, so the channel count is calSpecs.length and later changes
     * to that array show through.
     */
    public CalibrationSet(FrequencySpectrum[][] calSpecs, ImpedanceCompensation.CompensationType type, CompensationModel compModel) {
        specs = calSpecs;
        modelType = type;
        compensationModel = compModel;
    }


    /**
     * Chains to the other private constructor and then sets the load fields. Only copy uses it.
     */
    private CalibrationSet(double version, FrequencySpectrum[][] calSpecs, ImpedanceCompensation.CompensationType type, CompensationModel compModel, Integer loadType, Double loadValue) {
        this(version,calSpecs,type, compModel);
        this.loadType=loadType;
        this.loadValue = loadValue;
    }

    private CalibrationSet(double version, FrequencySpectrum[][] calSpecs, ImpedanceCompensation.CompensationType type, CompensationModel compModel) {
        this.version = version;
        specs = calSpecs;
        modelType = type;
        compensationModel = compModel;
    }

    /**
     * Creates channelNumber rows of four null slots. A negative count throws
     * NegativeArraySizeException.
     */
    public CalibrationSet(ImpedanceCompensation.CompensationType type, CompensationModel compModel, int channelNumber) {
        specs = new FrequencySpectrum[channelNumber][4];
        modelType = type;
        compensationModel = compModel;
    }

    /**
     * Single channel with all four slots null until setCalSpecs fills them.
     */
    public CalibrationSet(ImpedanceCompensation.CompensationType type, CompensationModel compModel) {
        specs = new FrequencySpectrum[1][4];
        modelType = type;
        compensationModel = compModel;
    }

    public final void setCalSpecs(FrequencySpectrum[] calSpecs) {
        // Replaces channel 1's whole row, not single slots.
        specs[0] = calSpecs;
    }

    public final void setCalSpecs(FrequencySpectrum[] calSpecs, int channel) {
        // Channels are 1-based, so channel 1 maps to specs[0]. Channel 0 or a number above the
        // channel count only logs a message and leaves the set unchanged.
        if (channel <= specs.length && channel > 0) {
            specs[channel - 1] = calSpecs;
        } else {
            MathDspUtils.printTimestamped("channel out of range for setCalSpecs");
        }
    }

    public final FrequencySpectrum[] getCalSpecs() {
        return specs[0];
    }

    public final FrequencySpectrum[] getCalSpecs(int channel) {
        // On a bad channel it logs and returns null, so callers cannot tell a bad channel from an
        // unset row by the result alone.
        if (channel <= specs.length && channel > 0) {
            return specs[channel - 1];
        } else {
            MathDspUtils.printTimestamped("channel out of range for getCalSpecs");
            return null;
        }
    }

    public final FrequencySpectrum[][] getAllCalSpecs() {
        return specs;
    }

    public final FrequencySpectrum getOpenSpec() {
        // The getters without a channel read channel 1 only, and they return null when that row is
        // not exactly four slots long.
        if (specs == null || specs[0].length != 4) {
            return null;
        }
        return specs[0][0];
    }

    public final FrequencySpectrum getOpenSpec(int channel) {
        if (channel <= specs.length && channel > 0) {
            if (specs == null || specs[channel - 1].length != 4) {
                return null;
            }
            return specs[channel - 1][0];
        } else {
            MathDspUtils.printTimestamped("channel out of range for getOpenSpec");
            return null;
        }
    }

    public final FrequencySpectrum getShortSpec() {
        if (specs == null || specs[0].length != 4) {
            return null;
        }
        return specs[0][1];
    }

    public final FrequencySpectrum getLoadSpec() {
        if (specs == null || specs[0].length != 4) {
            return null;
        }
        return specs[0][2];
    }

    public final FrequencySpectrum getLoadSpec(int channel) {
        if (channel <= specs.length && channel > 0) {
            if (specs == null || specs[channel - 1].length != 4) {
                return null;
            }
            return specs[channel - 1][2];
        } else {
            MathDspUtils.printTimestamped("channel out of range for getLoadSpec");
            return null;
        }
    }

    /**
     * type is a slot index, 0 for open through 3 for zload. The method returns true as soon as any
     * channel has a non-null spectrum in that slot. For example, with two channels where only
     * channel 2 holds a short, areCompensationSpecsAvailable(1) is true. A type outside 0..3 logs
     * a message and gives false.
     */
    public final boolean areCompensationSpecsAvailable(int type) {
        boolean calibrated = false;
        if (type >= 0 && type < 4) {
            if (specs != null && specs.length > 0) {
                for (int i = 0; i < specs.length; i++) {
                    if (specs[i].length > type) {
                        if (specs[i][type] != null) {
                            calibrated = true;
                            break;
                        }
                    }
                }
            }
        } else {
            MathDspUtils.printTimestamped("type unknown for areCompensationSpecsAvailable");
        }
        return calibrated;
    }

    public final FrequencySpectrum getZLoadSpec() {
        if (specs == null || specs[0].length != 4) {
            return null;
        }
        return specs[0][3];
    }

    public final FrequencySpectrum getZLoadSpec(int channel) {
        if (channel <= specs.length && channel > 0) {
            if (specs == null || specs[channel - 1].length != 4) {
                return null;
            }
            return specs[channel - 1][3];
        } else {
            MathDspUtils.printTimestamped("channel out of range for getZLoadSpec");
            return null;
        }
    }

    public final ImpedanceCompensation.CompensationType getModelType() {
        return modelType;
    }

    public final CompensationModel getCompensationModel() {
        return compensationModel;
    }


    /**
     * Column 0 holds the frequencies. Channel i uses columns 8i+1 to 8i+8, which are real and
     * imaginary pairs for open, short, load and zload. Columns are sized at 8 per channel plus
     * one, and every spectrum must be non-null.
     */
    public final void save(String fileName) {

        int rows = 0;
        int cols = 0;
        if (specs != null) {
            // The row count comes from channel 1's open spectrum, so every spectrum is expected to
            // have that many phasors. Two channels give cols = (2 << 3) + 1 = 17.
            rows = specs[0][0].phasors.length;
            cols = (specs.length << 3) + 1;
        }

        Matrix matrix = new Matrix(rows, cols);

        if (specs != null) {
            // Only channel 1's open spectrum supplies the shared frequency column, and load hands
            // that column back to every spectrum.
            matrix.setColumn(0, specs[0][0].getFrequencies());
            matrix.setColumnName(0, "frequencies");

            for (int i = 0; i < specs.length; i++) {
                //channel i

                //open
                matrix.setColumn(i << 3 | 1, specs[i][0].getReal());
                // Names are the channel index followed by a literal 1, for example "open_real01"
                // for channel 0 and "open_real21" for channel 2.
                matrix.setColumnName(i << 3 | 1, "open_real" + i + "1");
                matrix.setColumn(i << 3 | 2, specs[i][0].getImag());
                matrix.setColumnName(i << 3 | 2, "open_imag" + i + "1");

                //short
                matrix.setColumn(i << 3 | 3, specs[i][1].getReal());
                matrix.setColumnName(i << 3 | 3, "short_real" + i + "1");
                matrix.setColumn(i << 3 | 4, specs[i][1].getImag());
                matrix.setColumnName(i << 3 | 4, "short_imag" + i + "1");

                //load
                matrix.setColumn(i << 3 | 5, specs[i][2].getReal());
                matrix.setColumnName(i << 3 | 5, "load_real" + i + "1");
                matrix.setColumn(i << 3 | 6, specs[i][2].getImag());
                matrix.setColumnName(i << 3 | 6, "load_imag" + i + "1");

                //zload
                matrix.setColumn(i << 3 | 7, specs[i][3].getReal());
                matrix.setColumnName(i << 3 | 7, "zload_real" + i + "1");
                // This uses addition, not OR, because i << 3 already has bit 3 set for odd i. For
                // i = 1, 8 | 8 would give 8, but the column needed is 16.
                matrix.setColumn((i << 3) + 8, specs[i][3].getImag());
                matrix.setColumnName((i << 3) + 8, "zload_imag" + i + "1");
            }
        }

        // The result looks like "1.0;<type>;GeneralCoaxCable[2.0, ...]" using the model's
        // toString, or "null" for a null model, which parse turns back into null.
        matrix.setComment(version + ";" + modelType + ";" + compensationModel);
        matrix.save(fileName, true, false, true);
    }

    public static CalibrationSet load(String fileName){
        Matrix matrix = Matrix.load(fileName);

        if (matrix == null) return null;

        // Integer division drops the frequency column. For example, 17 columns give 17 / 8 = 2
        // channels.
        int channelCount = matrix.columnCount() / 8;

        FrequencySpectrum[][] calSpecs = new FrequencySpectrum[channelCount][4];

        //read frequencies column
        double[] frequencies = matrix.getColumn(0);

        // A matrix with no rows leaves every spectrum null, so areCompensationSpecsAvailable
        // reports nothing for the loaded set.
        if (matrix.getRowCount() > 0) {
            for (int i = 0; i < channelCount; i++) {
                calSpecs[i][0] = new FrequencySpectrum(matrix.getColumn(i << 3 | 1), matrix.getColumn(i << 3 | 2), frequencies);//open
                calSpecs[i][1] = new FrequencySpectrum(matrix.getColumn(i << 3 | 3), matrix.getColumn(i << 3 | 4), frequencies);//short
                calSpecs[i][2] = new FrequencySpectrum(matrix.getColumn(i << 3 | 5), matrix.getColumn(i << 3 | 6), frequencies);//load
                calSpecs[i][3] = new FrequencySpectrum(matrix.getColumn(i << 3 | 7), matrix.getColumn((i << 3) + 8), frequencies);//zload
            }
        }

        CompensationModel compModel;
        String[] comment = matrix.getComment().split(";");
        double version;
        ImpedanceCompensation.CompensationType type;
        // A two-part comment is the layout with no version field, so version is taken as 0.0 and
        // the fields shift one place left.
        if (comment.length == 2) {
            version = 0.0;
            type = ImpedanceCompensation.CompensationType.valueOf(comment[0]);
            compModel = CompensationModel.parse(comment[1]);
        } else {
            version = Double.parseDouble(comment[0]);
            type = ImpedanceCompensation.CompensationType.valueOf(comment[1]);
            compModel = CompensationModel.parse(comment[2]);
        }

        // Load values are not stored in the file, so a loaded set has loadType and loadValue null.
        return new CalibrationSet(version, calSpecs, type, compModel);
    }

    public final CalibrationSet copy() {
        CompensationModel compModel = null;

        if (this.compensationModel != null) {
            compModel = this.compensationModel.copy();
        }

        // Row lengths are copied as they are, null rows included, so a row that was not four slots
        // long stays that way.
        FrequencySpectrum[][] copiedSpecs = new FrequencySpectrum[this.specs.length][];

        for (int i = 0; i < this.specs.length; i++) {
            if (this.specs[i] == null) {
                copiedSpecs[i] = null;
            } else {
                copiedSpecs[i] = new FrequencySpectrum[this.specs[i].length];
                for (int j = 0; j < this.specs[i].length; j++) {
                    if (this.specs[i][j] == null) {
                        copiedSpecs[i][j] = null;
                    } else {
                        copiedSpecs[i][j] = this.specs[i][j].copy();
                    }
                }
            }
        }

        Pair pair = new Pair(copiedSpecs, compModel);

        // If the pair's left side is null, a fresh single-channel set with empty slots is built
        // from the copied model alone.
        if (pair.left() == null) {
            return new CalibrationSet(this.modelType, (CompensationModel) pair.right());

        } else {
            // Load fields are carried over only as a pair. If either one is null, neither is
            // copied.
            if(loadValue != null && loadType != null){
                return new CalibrationSet(this.version, (FrequencySpectrum[][]) pair.left(), this.modelType, (CompensationModel) pair.right(), loadType, loadValue);
            }
            return new CalibrationSet(this.version, (FrequencySpectrum[][]) pair.left(), this.modelType, (CompensationModel) pair.right());

        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Delegates to copy, which throws no CloneNotSupportedException.
        return copy();
    }

}
