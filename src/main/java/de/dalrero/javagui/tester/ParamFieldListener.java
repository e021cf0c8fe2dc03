package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Parameter field listener for the parameters of the sine fit test
 *
 */
final class ParamFieldListener implements ActionListener
{
	/**instance of the combo box*/
	private javax.swing.JComboBox comboBox;
	/**instance of the text field*/
	private javax.swing.JTextField textField;
	/**instance of {@link SineFitTestThread}*/
	private SineFitTestThread owner;
	
	/**
	 * Creates an instance of this class
	 * @param owner instance of {@link SineFitTestThread}
	 * @param comboBox instance of the combo box
	 * @param textField instance of the text field
	 */
	ParamFieldListener(SineFitTestThread owner, javax.swing.JComboBox comboBox, 
		javax.swing.JTextField textField) 
	{
		super();
		this.owner = owner;
		this.comboBox = comboBox;
		this.textField = textField;
	}

	/**
	 * Set parameters
	 */
	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		// The combo box items must be integer strings, or parseInt throws and the window stays
		// open.
		owner.channelBlockSize = Integer.parseInt((String)comboBox.getSelectedItem());
		// Derived from sampleCount, not the block size just read, e.g. sampleCount 512 gives 1024.
		owner.frequencyDivider = owner.sampleCount << 1;
		
		owner.repeatCount = Integer.parseInt(textField.getText());
		// Hiding the frame ends the wait loop of the owning thread, so it must come after all
		// fields are set.
		owner.frame.setVisible(false);
		
	}

}
