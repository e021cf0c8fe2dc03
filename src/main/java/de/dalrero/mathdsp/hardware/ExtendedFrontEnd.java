package de.dalrero.mathdsp.hardware;

/**
 * A PGStat front end of the extended type.
 */
public interface ExtendedFrontEnd {
}
