/*
 * Small dialog that sends a settling time, typed in microseconds, to the device over the
 * controller's communication link. The set button checks the field, packs the value into a command
 * frame and sends it, and the close button disposes the dialog. Invalid input only shows an error
 * message and sends nothing.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class SettlingTimeDialog extends JDialog implements ActionListener 
{	

	private MainController controller;


	private JTextField timeField;
	private JButton setButton;
	private JButton closeButton;

	public SettlingTimeDialog(MainController controller)
	{
		super(controller.getMainWindow(), "Settling Time");

		this.controller = controller;

		JPanel main = new JPanel(new GridBagLayout());

		timeField = new JTextField();
		timeField.setPreferredSize(new Dimension(80,22));

		JPanel timePanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(timePanel, new JLabel("  Time in us (max 10 sec):  "), 0, 0);
		MathDspUtils.addToGridBag(timePanel, timeField, 1, 0);
		MathDspUtils.addToGridBag(main, timePanel, 0, 0);

		setButton = new JButton("set");
		setButton.addActionListener(this);
		setButton.setPreferredSize(new Dimension(90,25));

		closeButton = new JButton("close");
		closeButton.addActionListener(this);
		closeButton.setPreferredSize(new Dimension(90,25));

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(buttonPanel, setButton, 0, 0);
		MathDspUtils.addToGridBag(buttonPanel, closeButton, 1, 0);
		MathDspUtils.addToGridBag(main, buttonPanel, 0, 1);

		this.setContentPane(main);
		this.pack();		
	}

	/**
	 * Accepts any text that parses as a non-negative int; text that is not a number, or is outside
	 * int range, makes the parse throw and is rejected.
	 */
	private boolean isTimeValid()
	{
		try{
			int time = Integer.parseInt(timeField.getText());
			if(time < 0) return false;
		}catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public final void actionPerformed(ActionEvent ae)
	{
		Object source = ae.getSource();
		if(source == setButton){
			if(isTimeValid()){

				// Parsed a second time here; isTimeValid has already confirmed that this parse
				// succeeds.
				int time = Integer.parseInt(timeField.getText());
				
				int[] frame = MathDspUtils.newFrame(138, 9);
				frame[2] = 33;
				frame[3] = 6;
				frame[4] = 0;
				frame[5] = 44;
				// settling time, most significant byte first
				frame[6] = time >>> 24;
				// Masking keeps each byte in 0..255; for 1000000 (0x000F4240), frame[6..9] become
				// 0, 15, 66, 64. The top byte needs no mask because the time is never negative
				// here.
				frame[7] = (time >> 16) & 0xff;
				frame[8] = (time >> 8) & 0xff;
				frame[9] = (time & 0xff);
				frame[10] = 33;

				controller.getCommLink().sendCommand(frame);
				
			}else
			JOptionPane.showMessageDialog(SettlingTimeDialog.this, "Please insert values between 0 and 10000000", "Value Error",  JOptionPane.ERROR_MESSAGE);
		}else
		if(source == closeButton){
			SettlingTimeDialog.this.dispose();
		}
	}
}
