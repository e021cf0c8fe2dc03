/*
 * Keeps bits 0, 1 and 2 of owner.muxSettings[0] in step with three toggle buttons, then sends the
 * full mux state after any event. Only the bit of the toggle that fired changes; an event from any
 * other source changes no bit but still sends. The command is two frames from
 * MathDspUtils.newFrame joined by MathUtil.concat: a fixed first frame and a second one carrying
 * muxSettings[0..2].
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

final class RelayToggleListener
	implements ActionListener
{
	private JToggleButton bit1Toggle;
	private JToggleButton bit2Toggle;
	private JToggleButton bit4Toggle;

	private MeasurementTester owner;

	RelayToggleListener(final MeasurementTester owner, final JToggleButton bit1Toggle, final JToggleButton bit2Toggle, final JToggleButton bit4Toggle) {
		this.owner = owner;
		this.bit1Toggle = bit1Toggle;
		this.bit2Toggle = bit2Toggle;
		this.bit4Toggle = bit4Toggle;
	}

	public final void actionPerformed(final ActionEvent actionEvent) {
		if (actionEvent.getSource() == this.bit1Toggle) {
			if (this.bit1Toggle.isSelected()) {
				// Setting and clearing are separate checks on the same state. Each mask clears a
				// single bit; for example 7 & 0xFFFFFFFE gives 6.
				this.owner.muxSettings[0] |= 0x1;
			}
			if (!this.bit1Toggle.isSelected()) {
				this.owner.muxSettings[0] &= 0xFFFFFFFE;
			}
		} else if (actionEvent.getSource() == this.bit2Toggle) {
			if (this.bit2Toggle.isSelected()) {
				this.owner.muxSettings[0] |= 0x2;
			}
			if (!this.bit2Toggle.isSelected()) {
				this.owner.muxSettings[0] &= 0xFFFFFFFD;
			}
		} else if (actionEvent.getSource() == this.bit4Toggle) {
			if (this.bit4Toggle.isSelected()) {
				this.owner.muxSettings[0] |= 0x4;
			}
			if (!this.bit4Toggle.isSelected()) {
				this.owner.muxSettings[0] &= 0xFFFFFFFB;
			}
		}

		// two frames are joined and queued as one command
		int[] array;
		(array = MathDspUtils.newFrame(153, 3))[2] = 3;
		array[3] = 112;
		array[4] = 16;
		int[] combined = array;
		(array = MathDspUtils.newFrame(153, 6))[2] = 3;
		array[3] = 34;
		array[4] = 132;
		// All three mux bytes are copied into the frame, so each send restates the whole setting
		// rather than only the bit that changed.
		array[5] = this.owner.muxSettings[0];
		array[6] = this.owner.muxSettings[1];
		array[7] = this.owner.muxSettings[2];
		combined = MathUtil.concat(combined, array);
		this.owner.controller.getCommLink().sendCommand(combined);
	}
}
