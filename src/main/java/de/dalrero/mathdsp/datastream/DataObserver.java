/*
 * Names java.util.Observer as a type for data consumers; it adds no methods.
 */
package de.dalrero.mathdsp.datastream;

import java.util.Observer;

public interface DataObserver extends Observer {
}
