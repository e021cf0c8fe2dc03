package de.dalrero.mathdsp.mathdsp;

/**
 * Codes of EIT channel orders.
 */
public class ChannelOrders {

	/**
	 * @return the number of electrodes a channel order uses (0 for none)
	 */
	public static int toCode(int[] channelOrder) {
		// A null order counts as zero electrodes, the same as an empty array.
		return channelOrder == null ? 0 : channelOrder.length;
	}
}
