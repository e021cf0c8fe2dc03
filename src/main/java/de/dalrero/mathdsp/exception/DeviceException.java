/*
 * Declares a checked exception type with no added state or constructors.
 */
package de.dalrero.mathdsp.exception;

public final class DeviceException extends Exception {

}
