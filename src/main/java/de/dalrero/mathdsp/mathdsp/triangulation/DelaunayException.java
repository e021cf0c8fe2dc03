package de.dalrero.mathdsp.mathdsp.triangulation;

/**
 * Thrown when a set of points can't be triangulated.
 */
public class DelaunayException extends Exception {

	/**
	 * Exception is Serializable, so a fixed id is declared.
	 */
	private static final long serialVersionUID = 1L;

	public DelaunayException(String message) {
		super(message);
	}
}
