package de.dalrero.mathdsp.hardware;

/**
 * A device made of sub devices, which reports the versions of its sub devices.
 */
public interface CompositeDevice {
}
