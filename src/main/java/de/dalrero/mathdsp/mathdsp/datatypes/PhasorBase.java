/*
 * Declares an empty abstract base class that adds no fields or methods.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

public abstract class PhasorBase {
	
}
