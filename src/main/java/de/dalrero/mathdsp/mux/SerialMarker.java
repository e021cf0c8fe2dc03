/*
 * Declares an empty class whose only trait is implementing Serializable.
 */
package de.dalrero.mathdsp.mux;

import java.io.Serializable;

public final class SerialMarker implements Serializable {

}
