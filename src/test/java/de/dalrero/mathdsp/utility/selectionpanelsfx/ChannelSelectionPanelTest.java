/*
 * Checks that ChannelSelectionPanel with 132 channels reports the one-based numbers of ticked
 * boxes after selecting a list, replacing it, selecting all and selecting none.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;

/** The 132-channel test adapter panel of the plate window (MeasurementPane, PrecheckScreen). */
class ChannelSelectionPanelTest {

	@BeforeAll
	static void startToolkit() {
		try {
			// The panel's JavaFX controls need a running toolkit. A repeated startup throws
			// IllegalStateException.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// started by another test
		}
	}

	@Test
	void selectedChannelsAreTheOneBasedNumbersOfTheTickedBoxes() {
		ChannelSelectionPanel panel = new ChannelSelectionPanel(132, true, 11, true);
		panel.selectChannels(new int[] {3, 7, 132});
		assertArrayEquals(new int[] {3, 7, 132}, panel.getSelectedChannels());
		// Selecting {5} after {3, 7, 132} leaves only 5, so selectChannels replaces the selection
		// rather than adding to it.
		panel.selectChannels(new int[] {5});
		assertArrayEquals(new int[] {5}, panel.getSelectedChannels());
		panel.selectAll();
		// Selecting all yields one number for each of the 132 channels.
		assertEquals(132, panel.getSelectedChannels().length);
		panel.selectNone();
		assertEquals(0, panel.getSelectedChannels().length);
	}
}
