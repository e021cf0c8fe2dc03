/*
 * An empty final class that declares no fields, methods or constructors.
 */
package de.dalrero.mathdsp.device;

public final class Constants {
}
