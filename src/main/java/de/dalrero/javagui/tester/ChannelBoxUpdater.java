/*
 * Rebuilds the channel-range choices each time the port selection fires an action. The device
 * comes from the owner's connection handler, cast to Isx3Device2. Its channel count for the
 * selected port decides between offering range entries and leaving the channel box empty and
 * disabled.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.Isx3Device2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class ChannelBoxUpdater implements ActionListener {
	private JComboBox channelBox;
	private JComboBox portBox;
	private String extPortModule;
	private String intMuxModule;
	private MeasurementHandler owner;

	ChannelBoxUpdater(MeasurementHandler owner, JComboBox channelBox, JComboBox portBox,
			String extPortModule, String intMuxModule) {
		this.owner = owner;
		this.channelBox = channelBox;
		this.portBox = portBox;
		this.extPortModule = extPortModule;
		this.intMuxModule = intMuxModule;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		boolean channelSelectionEnable = true;
		// Items are cleared first, so entries from a previously selected port never linger; on the
		// disabled branch the box stays empty.
		channelBox.removeAllItems();
		// Ranges are offered only above 32 channels. A count of 64 gives the items "1-32 ...",
		// "33-64 ..." and "1-64 ...", with the upper bound read from the live count.
		if (portBox.getSelectedItem().equals(extPortModule)
				&& ((Isx3Device2) owner.tester.controller.getConnection().getHandler()).getExtPortChannelCount() > 32) {
			channelBox.addItem("1-32 (Frontpanel connector: MEC1 oder MDR40)");
			channelBox.addItem("33-"
					+ ((Isx3Device2) owner.tester.controller.getConnection().getHandler()).getExtPortChannelCount()
					+ " (Frontpanel connector: MEC1 oder MDR40)");
			channelBox.addItem("1-"
					+ ((Isx3Device2) owner.tester.controller.getConnection().getHandler()).getExtPortChannelCount()
					+ " (Frontpanel connector: MEC1)");
		} else if (portBox.getSelectedItem().equals(intMuxModule)
				&& ((Isx3Device2) owner.tester.controller.getConnection().getHandler()).getInternalMuxChannelCount() > 32) {
			// Same three ranges as the external-port branch, sized by the internal multiplexer
			// channel count.
			channelBox.addItem("1-32 (Frontpanel connector: MEC1 oder MDR40)");
			channelBox.addItem("33-"
					+ ((Isx3Device2) owner.tester.controller.getConnection().getHandler()).getInternalMuxChannelCount()
					+ " (Frontpanel connector: MEC1 oder MDR40)");
			channelBox.addItem("1-"
					+ ((Isx3Device2) owner.tester.controller.getConnection().getHandler()).getInternalMuxChannelCount()
					+ " (Frontpanel connector: MEC1)");
		} else {
			// Reached for any other port, or when the port has 32 channels or fewer.
			channelSelectionEnable = false;
		}
		channelBox.setEnabled(channelSelectionEnable);
	}
}
