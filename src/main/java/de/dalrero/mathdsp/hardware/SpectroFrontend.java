package de.dalrero.mathdsp.hardware;

/**
 * A front end for spectroscopy that a PGStat device can carry.
 */
public interface SpectroFrontend {
}
