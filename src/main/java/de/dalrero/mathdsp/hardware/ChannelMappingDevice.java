package de.dalrero.mathdsp.hardware;

/**
 * A multiplexer device whose channel numbers differ from the numbers of the measurement setup.
 */
public interface ChannelMappingDevice {

	/**
	 * @param channel channel number of the measurement setup
	 * @return channel number of the multiplexer
	 */
	public int mapChannel(Integer channel);
}
