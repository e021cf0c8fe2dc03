/*
 * Builds one plottable curve from the spectra of its Trace sources. The TraceType picks which
 * quantity of the primary source's spectrum becomes the y values, or both axes for NYQUIST. The
 * ComparisonMode decides whether that quantity is shown alone or against a reference source: as a
 * difference, as the difference divided by the reference, or as that ratio in percent.
 * computeResult runs in the constructor and again whenever getResult finds the trace stale or a
 * source dirty, so callers should read the curve only through getResult. getLabels returns the
 * axis captions for the same type and mode pair.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import java.awt.Color;

/**
 * Index 0 of sources is the measured trace and index 1 is the reference. Each mode other than
 * SINGLE reads both, so index 1 must be present and non-null before such a mode is computed.
 */
public final class SpectrumTrace {

    /**
     * Cached output of computeResult. It is replaced by a new Signal on each recompute, and
     * getResult hands out this same object until the next one.
     */
    private Signal result;
    /**
     * Holds the caller's array itself, not a copy, so setReference writes into the array the
     * caller passed. getSources returns that same array.
     */
    private Trace sources[];
    private TraceType type;
    private ComparisonMode mode;
    /**
     * Read by nothing in this class except getScale, which is why setScale does not mark the
     * result stale.
     */
    private AxisScale scale;
    private Color color;

    /**
     * Each constant selects one Spectrum getter in computeResult and one caption pair in
     * getLabels. Every switch in this class lists all fifteen constants, so a new constant needs a
     * case in each of them, or it falls through to the default branches.
     */
    public static enum TraceType {

        IMPEDANCE_ABS,
        IMPEDANCE_PHI_DEG,
        IMPEDANCE_PHI_RAD,

        RESISTANCE,
        REACTANCE,

        /**
         * The only type whose x axis is not frequency. It plots the real part of the primary
         * spectrum against the negated imaginary part.
         */
        NYQUIST,

        ADMITTANCE_ABS, //SIEMENS
        ADMITTANCE_PHI_DEG,
        ADMITTANCE_PHI_RAD,

        CONDUCTANCE, //SIEMENS
        SUSCEPTANCE, //SIEMENS

        CAPACITANCE_REAL,
        CAPACITANCE_IMAG,
        CONDUCTIVITY,
        PERMITTIVITY
    }

    /**
     * Stored and returned only. How each value is applied to a plot axis is left to callers.
     */
    public static enum AxisScale {
        linear, xLog, yLog, doppleLog
    }

    /**
     * With a as the primary value and b as the reference value at the same index: SINGLE gives a,
     * DIFFERENCE gives a - b, RELATIVE_DIFFERENCE gives (a - b) / b, and DIFFERENCE_PERCENT gives
     * 100 * (a - b) / b.
     */
    public static enum ComparisonMode {
        SINGLE, DIFFERENCE, RELATIVE_DIFFERENCE, DIFFERENCE_PERCENT
    }

    /**
     * Set by setReference, setType and setMode so the next getResult recomputes even if neither
     * source reports a change.
     */
    private boolean stale = false;
    /**
     * This flag and kineticTrace are only stored and returned here; nothing in this class reads
     * them.
     */
    private boolean surfaceTrace = false;
    private boolean kineticTrace = false;

    /**
     * The array must have at least one element with a spectrum. For any mode other than SINGLE it
     * also needs a non-null element at index 1, because the result is computed here right away.
     */
    public SpectrumTrace(TraceType type, ComparisonMode mode, Trace sources[], AxisScale scale) {

        this.type = type;
        this.mode = mode;
        this.sources = sources;
        this.scale = scale;

        // Computing eagerly means a newly built trace already has a result, even if no source is
        // dirty when getResult is first called.
        computeResult();
    }

    public final void setColor(Color c) {
        color = c;
    }

    public final Color getColor() {
        return color;
    }

    /**
     * Needs sources to have length of at least two, or the write throws
     * ArrayIndexOutOfBoundsException. The new reference is used lazily, on the next getResult
     * call.
     */
    public final void setReference(Trace ref) {
        this.sources[1] = ref;
        stale = true;
    }

    /**
     * No stale flag is set here because computeResult never reads the scale.
     */
    public final void setScale(AxisScale scale) {
        this.scale = scale;
    }

    /**
     * Changing the type marks the cached result stale; it is rebuilt on the next getResult call.
     */
    public final void setType(TraceType type) {
        this.type = type;
        stale = true;
    }

    /**
     * Like setType, this marks the cached result stale so the next getResult recomputes it.
     */
    public final void setMode(ComparisonMode mode) {
        this.mode = mode;
        stale = true;
    }

    public final TraceType getType() {
        return type;
    }

    public final ComparisonMode getMode() {
        return mode;
    }

    /**
     * Returns the live internal array, so writing into it changes which traces the next recompute
     * reads. That write does not mark the result stale.
     */
    public final Trace[] getSources() {
        return sources;
    }

    public final AxisScale getScale() {
        return scale;
    }

    public final boolean getSurfaceTrace() {
        return surfaceTrace;
    }

    public final void setSurfaceTrace(boolean surfaceTrace) {
        this.surfaceTrace = surfaceTrace;
    }

    public final boolean getKineticTrace() {
        return kineticTrace;
    }

    public final void setKineticTrace(boolean kineticTrace) {
        this.kineticTrace = kineticTrace;
    }

    /**
     * Returns the x caption at index 0 and the y caption at index 1 for the current mode and type.
     * The captions are built fresh on each call, and nothing here is cached.
     */
    public final String[] getLabels() {
        // A fresh array starts with both entries null. They stay null only if mode is none of the
        // four values tested below, which can only happen when it is null.
        String[] labels = new String[2];
        // DIFFERENCE shares the SINGLE captions because a - b keeps the unit of the plotted
        // quantity. Only the ratio modes change the y caption.
        if (mode == ComparisonMode.SINGLE || mode == ComparisonMode.DIFFERENCE) {
            switch (type) {

                case IMPEDANCE_ABS:
                    labels[0] = "f [Hz]";
                    labels[1] = "|Z| [\u2126]";
                    break;
                case IMPEDANCE_PHI_DEG:
                    labels[0] = "f [Hz]";
                    labels[1] = "φ [°]";
                    break;
                case IMPEDANCE_PHI_RAD:
                    labels[0] = "f [Hz]";
                    labels[1] = "impedance phi [Rad]";
                    break;
                case RESISTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "resistance [Ohm]";
                    break;
                case REACTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "reactance [Ohm]";
                    break;
                // Matches the x and y data computeResult builds for NYQUIST: the real part on x
                // and the negated imaginary part on y.
                case NYQUIST:
                    labels[0] = "resistance [Ohm]";
                    labels[1] = "-reactance [Ohm]";
                    break;
                case CONDUCTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "conductance [S]";
                    break;
                case SUSCEPTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "susceptance [S]";
                    break;
                case ADMITTANCE_ABS:
                    labels[0] = "f [Hz]";
                    labels[1] = "admittance abs [S]";
                    break;
                case ADMITTANCE_PHI_DEG:
                    labels[0] = "f [Hz]";
                    labels[1] = "admittance phi [°]";
                    break;
                case ADMITTANCE_PHI_RAD:
                    labels[0] = "f [Hz]";
                    labels[1] = "admittance phi [Rad]";
                    break;
                case CAPACITANCE_REAL:
                    labels[0] = "f [Hz]";
                    labels[1] = "Real Capacitance [F]";
                    break;
                case CAPACITANCE_IMAG:
                    labels[0] = "f [Hz]";
                    labels[1] = "Imaginary Capacitance [F]";
                    break;
                case CONDUCTIVITY:
                    labels[0] = "f [Hz]";
                    labels[1] = "|σ| [mS/cm]";
                    break;
                case PERMITTIVITY:
                    labels[0] = "f [Hz]";
                    labels[1] = "εᵣ";
                    break;
                // No current TraceType reaches this branch. A constant added later without a case
                // here gets two null captions.
                default:
                    labels[0] = null;
                    labels[1] = null;
                    break;
            }
        } else if (mode == ComparisonMode.DIFFERENCE_PERCENT) {
            switch (type) {

                case IMPEDANCE_ABS:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case IMPEDANCE_PHI_DEG:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case IMPEDANCE_PHI_RAD:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case RESISTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case REACTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case NYQUIST:
                    labels[0] = "resistance [Ohm]";
                    labels[1] = "%";
                    break;
                case CONDUCTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case SUSCEPTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case ADMITTANCE_ABS:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case ADMITTANCE_PHI_DEG:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case ADMITTANCE_PHI_RAD:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case CAPACITANCE_REAL:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case CAPACITANCE_IMAG:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case CONDUCTIVITY:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                case PERMITTIVITY:
                    labels[0] = "f [Hz]";
                    labels[1] = "%";
                    break;
                default:
                    labels[0] = null;
                    labels[1] = null;
                    break;
            }
        } else if (mode == ComparisonMode.RELATIVE_DIFFERENCE) {
            switch (type) {

                case IMPEDANCE_ABS:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case IMPEDANCE_PHI_DEG:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case IMPEDANCE_PHI_RAD:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case RESISTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case REACTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case NYQUIST:
                    labels[0] = "resistance [Ohm]";
                    labels[1] = "";
                    break;
                case CONDUCTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case SUSCEPTANCE:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case ADMITTANCE_ABS:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case ADMITTANCE_PHI_DEG:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case ADMITTANCE_PHI_RAD:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case CAPACITANCE_REAL:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case CAPACITANCE_IMAG:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case CONDUCTIVITY:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                case PERMITTIVITY:
                    labels[0] = "f [Hz]";
                    labels[1] = "";
                    break;
                default:
                    labels[0] = null;
                    labels[1] = null;
                    break;
            }
        }
        return labels;
    }

    @Override
    public final String toString() {
        // The text comes from the primary source's channel. It therefore needs sources[0] and its
        // channel to be non-null.
        return sources[0].getChannel().toString();
    }

    /**
     * Recomputes before returning when a setter marked the trace stale, or when either source
     * reports isDirty. The reference check is skipped for a one-element array or a null reference,
     * so a SINGLE trace works without one.
     */
    public final Signal getResult() {

        // recompute when the reference was replaced or a source has changed
        if (stale || sources[0].isDirty() || (sources.length > 1 && sources[1] != null && sources[1].isDirty())) {
            computeResult();
        }
        // Cleared on every call, whether or not a recompute ran; either way the cached result now
        // matches the current settings.
        stale = false;
        return result;
    }

    /**
     * Replaces result with a new Signal chosen by mode, then by type. Every source value comes
     * from sources[0].getSpectrum() and, outside SINGLE, from sources[1].getSpectrum(). The
     * MathUtil calls combine the two arrays, so both spectra are expected to have the same number
     * of points in the same order.
     */
    private void computeResult() {

        // SINGLE reads only sources[0]. It is the only mode that works when no reference has been
        // set.
        if (mode == ComparisonMode.SINGLE) {
            switch (type) {

                case IMPEDANCE_ABS:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getMagnitudes());
                    break;
                case IMPEDANCE_PHI_DEG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getPhaseDegrees());
                    break;
                case IMPEDANCE_PHI_RAD:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getPhaseRadians());
                    break;
                case RESISTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getReal());
                    break;
                case REACTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getImag());
                    break;
                case NYQUIST:
                    // Negating the imaginary part puts negative reactance above the axis. For
                    // example, an imaginary value of -30 is plotted at y = 30, with the real part
                    // as x.
                    result = new Signal(sources[0].getSpectrum().getReal(), MathUtil.scale(sources[0].getSpectrum().getImag(), -1.0));
                    break;
                case CONDUCTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getRealAdmittance());
                    break;
                case SUSCEPTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getImagAdmittance());
                    break;
                case ADMITTANCE_ABS:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getAdmittanceMagnitude());
                    break;
                case ADMITTANCE_PHI_DEG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getAdmittancePhaseDegrees());
                    break;
                case ADMITTANCE_PHI_RAD:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getAdmittancePhaseRadians());
                    break;
                case CAPACITANCE_REAL:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getCapReal());
                    break;
                case CAPACITANCE_IMAG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getCapImag());
                    break;
                case CONDUCTIVITY:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getReal());
                    break;
                case PERMITTIVITY:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), sources[0].getSpectrum().getImag());
                    break;
                // No current TraceType reaches this branch. A later one without a case yields an
                // empty Signal, which still receives a name below.
                default:
                    result = new Signal();
                    break;
            }
        } else if (mode == ComparisonMode.DIFFERENCE) {
            switch (type) {
                case IMPEDANCE_ABS:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getMagnitudes(), sources[1].getSpectrum().getMagnitudes()));
                    break;
                case IMPEDANCE_PHI_DEG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getPhaseDegrees(), sources[1].getSpectrum().getPhaseDegrees()));
                    break;
                case IMPEDANCE_PHI_RAD:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getPhaseRadians(), sources[1].getSpectrum().getPhaseRadians()));
                    break;
                case RESISTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getReal(), sources[1].getSpectrum().getReal()));
                    break;
                case REACTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getImag(), sources[1].getSpectrum().getImag()));
                    break;
                case NYQUIST:
                    // Only the y values are differenced; the x axis stays the primary real part.
                    // For example, imaginary parts of -30 and -20 become 30 and 20 after negation,
                    // so y = 10.
                    result = new Signal(sources[0].getSpectrum().getReal(), MathUtil.subtract(MathUtil.scale(sources[0].getSpectrum().getImag(), -1.0), MathUtil.scale(sources[1].getSpectrum().getImag(), -1.0)));
                    break;
                case CONDUCTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getRealAdmittance(), sources[1].getSpectrum().getRealAdmittance()));
                    break;
                case SUSCEPTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getImagAdmittance(), sources[1].getSpectrum().getImagAdmittance()));
                    break;
                case ADMITTANCE_ABS:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getAdmittanceMagnitude(), sources[1].getSpectrum().getAdmittanceMagnitude()));
                    break;
                case ADMITTANCE_PHI_DEG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getAdmittancePhaseDegrees(), sources[1].getSpectrum().getAdmittancePhaseDegrees()));
                    break;
                case ADMITTANCE_PHI_RAD:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getAdmittancePhaseRadians(), sources[1].getSpectrum().getAdmittancePhaseRadians()));
                    break;
                case CAPACITANCE_REAL:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getCapReal(), sources[1].getSpectrum().getCapReal()));
                    break;
                case CAPACITANCE_IMAG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getCapImag(), sources[1].getSpectrum().getCapImag()));
                    break;
                case CONDUCTIVITY:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getReal(), sources[1].getSpectrum().getReal()));
                    break;
                case PERMITTIVITY:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.subtract(sources[0].getSpectrum().getImag(), sources[1].getSpectrum().getImag()));
                    break;
                default:
                    result = new Signal();
                    break;
            }
        } else if (mode == ComparisonMode.RELATIVE_DIFFERENCE) {
            switch (type) {
                case IMPEDANCE_ABS:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getMagnitudes(), sources[1].getSpectrum().getMagnitudes()), sources[1].getSpectrum().getMagnitudes()));
                    break;
                case IMPEDANCE_PHI_DEG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getPhaseDegrees(), sources[1].getSpectrum().getPhaseDegrees()), sources[1].getSpectrum().getPhaseDegrees()));
                    break;
                case IMPEDANCE_PHI_RAD:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getPhaseRadians(), sources[1].getSpectrum().getPhaseRadians()), sources[1].getSpectrum().getPhaseRadians()));
                    break;
                case RESISTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getReal(), sources[1].getSpectrum().getReal()), sources[1].getSpectrum().getReal()));
                    break;
                case REACTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getImag(), sources[1].getSpectrum().getImag()), sources[1].getSpectrum().getImag()));
                    break;
                case NYQUIST:
                    // The negated reference is used both in the subtraction and as the divisor.
                    // With imaginary parts of -30 and -20 this gives (30 - 20) / 20 = 0.5, and the
                    // x axis remains the primary real part.
                    result = new Signal(sources[0].getSpectrum().getReal(),
                            MathUtil.divide(
                                    MathUtil.subtract(
                                            MathUtil.scale(sources[0].getSpectrum().getImag(), -1.0),
                                            MathUtil.scale(sources[1].getSpectrum().getImag(), -1.0)),
                                    MathUtil.scale(sources[1].getSpectrum().getImag(), -1.0)));
                    break;
                case CONDUCTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getRealAdmittance(), sources[1].getSpectrum().getRealAdmittance()), sources[1].getSpectrum().getRealAdmittance()));
                    break;
                case SUSCEPTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getImagAdmittance(), sources[1].getSpectrum().getImagAdmittance()), sources[1].getSpectrum().getImagAdmittance()));
                    break;
                case ADMITTANCE_ABS:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getAdmittanceMagnitude(), sources[1].getSpectrum().getAdmittanceMagnitude()), sources[1].getSpectrum().getAdmittanceMagnitude()));
                    break;
                case ADMITTANCE_PHI_DEG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getAdmittancePhaseDegrees(), sources[1].getSpectrum().getAdmittancePhaseDegrees()), sources[1].getSpectrum().getAdmittancePhaseDegrees()));
                    break;
                case ADMITTANCE_PHI_RAD:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getAdmittancePhaseRadians(), sources[1].getSpectrum().getAdmittancePhaseRadians()), sources[1].getSpectrum().getAdmittancePhaseRadians()));
                    break;
                case CAPACITANCE_REAL:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getCapReal(), sources[1].getSpectrum().getCapReal()), sources[1].getSpectrum().getCapReal()));
                    break;
                case CAPACITANCE_IMAG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getCapImag(), sources[1].getSpectrum().getCapImag()), sources[1].getSpectrum().getCapImag()));
                    break;
                case CONDUCTIVITY:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getReal(), sources[1].getSpectrum().getReal()), sources[1].getSpectrum().getReal()));
                    break;
                case PERMITTIVITY:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getImag(), sources[1].getSpectrum().getImag()), sources[1].getSpectrum().getImag()));
                    break;
                default:
                    result = new Signal();
                    break;
            }
        } else {
            switch (type) {
                case IMPEDANCE_ABS:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getMagnitudes(), sources[1].getSpectrum().getMagnitudes()), sources[1].getSpectrum().getMagnitudes()), 100.0));
                    break;
                case IMPEDANCE_PHI_DEG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getPhaseDegrees(), sources[1].getSpectrum().getPhaseDegrees()), sources[1].getSpectrum().getPhaseDegrees()), 100.0));
                    break;
                case IMPEDANCE_PHI_RAD:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getPhaseRadians(), sources[1].getSpectrum().getPhaseRadians()), sources[1].getSpectrum().getPhaseRadians()), 100.0));
                    break;
                case RESISTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getReal(), sources[1].getSpectrum().getReal()), sources[1].getSpectrum().getReal()), 100.0));
                    break;
                case REACTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getImag(), sources[1].getSpectrum().getImag()), sources[1].getSpectrum().getImag()), 100.0));
                    break;
                case NYQUIST:
                    // The negated imaginary parts are used here in the same way as the relative
                    // NYQUIST case, then multiplied by 100. With imaginary parts of -30 and -20
                    // the ratio 0.5 becomes 50.
                    result = new Signal(sources[0].getSpectrum().getReal(),
                            MathUtil.scale(
                                    MathUtil.divide(
                                            MathUtil.subtract(
                                                    MathUtil.scale(sources[0].getSpectrum().getImag(), -1.0),
                                                    MathUtil.scale(sources[1].getSpectrum().getImag(), -1.0)),
                                            MathUtil.scale(sources[1].getSpectrum().getImag(), -1.0)),
                                    100.0));
                    break;
                case CONDUCTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getRealAdmittance(), sources[1].getSpectrum().getRealAdmittance()), sources[1].getSpectrum().getRealAdmittance()), 100.0));
                    break;
                case SUSCEPTANCE:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getImagAdmittance(), sources[1].getSpectrum().getImagAdmittance()), sources[1].getSpectrum().getImagAdmittance()), 100.0));
                    break;
                case ADMITTANCE_ABS:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getAdmittanceMagnitude(), sources[1].getSpectrum().getAdmittanceMagnitude()), sources[1].getSpectrum().getAdmittanceMagnitude()), 100.0));
                    break;
                case ADMITTANCE_PHI_DEG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getAdmittancePhaseDegrees(), sources[1].getSpectrum().getAdmittancePhaseDegrees()), sources[1].getSpectrum().getAdmittancePhaseDegrees()), 100.0));
                    break;
                case ADMITTANCE_PHI_RAD:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getAdmittancePhaseRadians(), sources[1].getSpectrum().getAdmittancePhaseRadians()), sources[1].getSpectrum().getAdmittancePhaseRadians()), 100.0));
                    break;
                case CAPACITANCE_REAL:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getCapReal(), sources[1].getSpectrum().getCapReal()), sources[1].getSpectrum().getCapReal()), 100.0));
                    break;
                case CAPACITANCE_IMAG:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getCapImag(), sources[1].getSpectrum().getCapImag()), sources[1].getSpectrum().getCapImag()), 100.0));
                    break;
                case CONDUCTIVITY:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getReal(), sources[1].getSpectrum().getReal()), sources[1].getSpectrum().getReal()), 100.0));
                    break;
                case PERMITTIVITY:
                    result = new Signal(sources[0].getSpectrum().getFrequencies(), MathUtil.scale(MathUtil.divide(MathUtil.subtract(sources[0].getSpectrum().getImag(), sources[1].getSpectrum().getImag()), sources[1].getSpectrum().getImag()), 100.0));
                    break;
                default:
                    result = new Signal();
                    break;
            }
        }
        // Runs after every branch, including the empty default Signal. The name always uses the
        // primary spectrum's name, even in comparison modes; for example, a spectrum named A with
        // type IMPEDANCE_ABS gives "A-IMPEDANCE_ABS".
        result.setName(sources[0].getSpectrum().spectrumName + "-" + type);
    }
}
