/*
 * Builds the owner's channel bit mask from checkbox states and then starts the owner's time data
 * test.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.Checkbox;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

final class TimeDataStartListener implements ActionListener{

	private int checkboxCount;
	private List checkboxes;
	private HardwareTester owner;

	TimeDataStartListener(final HardwareTester owner, final int checkboxCount, final List checkboxes) {
		this.owner = owner;
		this.checkboxCount = 24;
		this.checkboxes = checkboxes;
	}

	@Override
	public final void actionPerformed(final ActionEvent a){
		System.out.println("start time data button was pushed");
		owner.channelMask = 0;
		// Reads the first 24 entries whatever count is passed, so the list needs at least 24
		// java.awt.Checkbox items; box i sets bit i, so boxes 0 and 3 give 9.
		for(int i=0; i<checkboxCount; i++)
			if(((Checkbox)checkboxes.get(i)).getState())
				owner.channelMask = owner.channelMask | (1<<i);
		owner.startTimeDataTest();
	}
}
