/*
 * Shows a small modeless dialog for reading and writing a PGStat settling time in milliseconds
 * through the controller's comm link. Get sends the cmd199 frame and shows
 * PGStatDevice.getTimeSetting() in the text field. Set parses the field, sends the settling-time
 * command and then the save-to-EEPROM command, and closes the dialog. Cancel only closes it.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

@SuppressWarnings("serial")
public final class SettlingRelayDialog extends JDialog implements ActionListener {

	private MainController controller;
	/**
	 * Set only when the connection's handler is a PGStatDevice, otherwise it stays null.
	 */
	private PGStatDevice device;

	private JButton getButton, setButton, cancelButton;
	private JTextField settlingField;

	public SettlingRelayDialog(MainController mainController) {
		super(mainController.getMainWindow(), "Set Output Relays");
		controller = mainController;
		if (controller.getConnection().getHandler() instanceof PGStatDevice)
			device = (PGStatDevice) controller.getConnection().getHandler();
		initializeGUI();

		setMinimumSize(new Dimension(220, 100));
		setPreferredSize(new Dimension(300, 150));
		setModal(false);
		setVisible(true);
	}

	private void initializeGUI() {
		JPanel dialogPanel = new JPanel(new GridBagLayout());
		// Shows 250 until Get replaces it or the user edits it.
		settlingField = new JTextField("250", 6);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("Set Measurement Settling Relay"), 0, 0,
				3, 1, 1, 1, 1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("Settling [ms]"), 0, 1, 1, 1, 1, 1,
				1, 10);
		MathDspUtils.addToGridBag(dialogPanel, settlingField, 1, 1);

		getButton = new JButton("Get");
		getButton.addActionListener(this);
		setButton = new JButton("Set");
		setButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);

		MathDspUtils.addToGridBag(dialogPanel, getButton, 0, 2, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(dialogPanel, setButton, 1, 2, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(dialogPanel, cancelButton, 2, 2, 1, 1, 1, 1);

		this.setContentPane(dialogPanel);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == getButton) {
			int[] command = PGStatDevice.buildStartCmd199();
			controller.getCommLink().sendCommand(command);

			// The field takes whatever getTimeSetting returns right after sendCommand returns, and
			// the dialog stays open for further Get or Set.
			settlingField.setText(Integer.toString(PGStatDevice.getTimeSetting()));

			repaint();
		} else if (event.getSource() == setButton) {
			// Integer.parseInt throws NumberFormatException for empty or non-integer text such as
			// "2.5". In that case no command is sent and the dialog stays open.
			int[] command = PGStatDevice
					.buildSettlingTimeCmd(Integer.parseInt(settlingField.getText()));
			controller.getCommLink().sendCommand(command);
			// Sent second, after the settling-time frame, and both are sent before the dialog is
			// disposed.
			controller.getCommLink().sendCommand(PGStatDevice.buildSaveToEepromCmd());
			dispose();
		} else if (event.getSource() == cancelButton)
			dispose();
	}
}
