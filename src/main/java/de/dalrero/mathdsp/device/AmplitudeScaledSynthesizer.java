package de.dalrero.mathdsp.device;

/**
 * The legacy synthesizer with a fixed scaling factor applied to the requested
 * amplitude.
 *
 */
public final class AmplitudeScaledSynthesizer extends LegacySynthesizer {

    private double amplitudeScale = 1.450d;

    @Override
    public final byte[][] buildCommandSequence(int channel, double amp) {
        // Scales the requested amplitude by 1.45 before the parent clamps it and picks a range, so
        // requests above maxAmplitude / 1.45 end up clamped.
        return super.buildCommandSequence(channel, amp * amplitudeScale);
    }
}
