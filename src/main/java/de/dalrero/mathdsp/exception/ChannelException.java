/*
 * Declares a checked exception type with no added state or constructors.
 */
package de.dalrero.mathdsp.exception;

public final class ChannelException extends Exception
{

}
