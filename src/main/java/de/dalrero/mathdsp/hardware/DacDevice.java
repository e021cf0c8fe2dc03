package de.dalrero.mathdsp.hardware;

/**
 * A device with its own DAC that takes the stimulator configuration frames.
 */
public interface DacDevice {
}
