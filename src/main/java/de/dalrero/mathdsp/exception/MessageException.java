/*
 * Checked exception that passes a message string to Exception.
 */
package de.dalrero.mathdsp.exception;

public final class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }

}
