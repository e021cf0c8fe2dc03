package de.dalrero.mathdsp.mathdsp.datatypes;

/**
 * An object that holds a Signal to show.
 */
public interface SignalHolder {

	/**
	 * Returns the Signal this object holds.
	 */
	Signal getSignal();
}
