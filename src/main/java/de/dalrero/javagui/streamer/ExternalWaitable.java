package de.dalrero.javagui.streamer;

/**
 * A remote-control server that can wait for an outside client.
 */
public interface ExternalWaitable {

	/**
	 * Waits until a client connects.
	 *
	 * @return true when a client connected
	 */
	public boolean isWaiting();

	/**
	 * Stops the measurement or compensation that the client started.
	 */
	public void release();
}
