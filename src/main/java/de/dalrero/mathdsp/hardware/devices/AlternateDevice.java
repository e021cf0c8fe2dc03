package de.dalrero.mathdsp.hardware.devices;

/**
 * An EIT device with the alternate electrode layout.
 */
public interface AlternateDevice {
}
