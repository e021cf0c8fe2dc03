package de.dalrero.mathdsp.hardware.tester;

/**
 * The DUT multiplexer of the PGStat test station. Mux config number i connects the reference DUT
 * named DUT_NAMES[i] to the device under test; the test station names its setups and result lines
 * after that label.
 */
public final class Multiplexer {

	/** DUT labels in mux config order: the index is the config number sent to the mux. */
	static final String[] DUT_NAMES = {"0.1R", "1R", "10R", "100R", "1kR", "10kR", "100kR", "1MR", "10MR", "100MR", "1GR", "Open", "Short", "W2_Open"};


	/**
	 * Label of the DUT that mux config dutIndex connects, e.g. 4 gives "1kR".
	 */
	public static String getMuxNumber(int dutIndex) {
		return DUT_NAMES[dutIndex];
	}
}
