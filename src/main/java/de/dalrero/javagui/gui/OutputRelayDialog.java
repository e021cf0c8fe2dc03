/*
 * Shows a modeless dialog with one drop-down per output electrode (C, R, WS, W, W2) and a legend
 * of relay codes. The constructor fills the option arrays before initializeGUI builds the combos
 * from them, so that order is required. On Ok, actionPerformed turns the five selected positions
 * into one command frame, sends it through the controller's comm link and closes the dialog.
 * Cancel only closes it.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class OutputRelayDialog extends JDialog implements ActionListener {

	private MainController controller;

	private JButton okButton, cancelButton;
	/**
	 * The combo order C, R, WS, W, W2 matches relays[0..4] in actionPerformed and frame slots 3 to
	 * 7.
	 */
	private JComboBox<String> cCombo, rCombo, wsCombo, wCombo, w2Combo;
	private String[] cOptions, rOptions, wsOptions, wOptions, w2Options;

	public OutputRelayDialog(MainController mainController) {
		super(mainController.getMainWindow(), "Set Output Relays");
		controller = mainController;

		if (controller.getConnection().getHandler() instanceof PGStatDevice)
			controller.getConnection().getHandler();

		// These must be set before initializeGUI runs, because it builds the combos from them. A
		// choice is sent as its position in its array, not as its text.
		cOptions = new String[] {"0", "1", "2", "1-2"};
		rOptions = new String[] {"0", "1", "2", "1-2", "3", "1-3", "2-3", "1-2-3"};
		wsOptions = new String[] {"0", "1", "2", "1-2", "3", "1-3", "2-3", "1-2-3"};
		wOptions = new String[] {"0", "1", "2", "1-2"};
		w2Options = new String[] {"0", "1"};

		initializeGUI();

		setMinimumSize(new Dimension(300, 200));
		setPreferredSize(new Dimension(300, 200));
		// Modeless, so the main window stays usable while the dialog is open.
		setModalityType(ModalityType.MODELESS);
		setVisible(true);
	}

	private void initializeGUI() {
		JPanel dialogPanel = new JPanel(new GridBagLayout());

		cCombo = new JComboBox<>(cOptions);
		rCombo = new JComboBox<>(rOptions);
		wsCombo = new JComboBox<>(wsOptions);
		wCombo = new JComboBox<>(wOptions);
		w2Combo = new JComboBox<>(w2Options);

		MathDspUtils.addToGridBag(dialogPanel, new JLabel("Set Output Relays"), 0, 0, 4, 1, 1, 1,
				1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("C Electr."), 0, 1, 1, 1, 1, 1,
				1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("R Electr."), 1, 1, 1, 1, 1, 1,
				1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("WS Electr."), 2, 1, 1, 1, 1, 1,
				1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("W Electr."), 3, 1, 1, 1, 1, 1,
				1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("W2 Electr."), 4, 1, 1, 1, 1, 1,
				1, 10);

		// Each combo goes in row 2, under the label in the same column (0 to 4).
		MathDspUtils.addToGridBag(dialogPanel, cCombo, 0, 2);
		MathDspUtils.addToGridBag(dialogPanel, rCombo, 1, 2);
		MathDspUtils.addToGridBag(dialogPanel, wsCombo, 2, 2);
		MathDspUtils.addToGridBag(dialogPanel, wCombo, 3, 2);
		MathDspUtils.addToGridBag(dialogPanel, w2Combo, 4, 2);

		MathDspUtils.addToGridBag(dialogPanel, new JSeparator(SwingConstants.HORIZONTAL), 0, 3, 4,
				1, 1, 1, 1, 10);
		// The legend rows span four columns below the separator.
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("0: Disconnect"), 0, 4, 4, 1, 1, 1,
				1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("1: Connect to electrode"), 0, 5, 4, 1, 1,
				1, 1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("2: Connect to RE / WS input"), 0, 6, 4, 1,
				1, 1, 1, 10);
		MathDspUtils.addToGridBag(dialogPanel, new JLabel("3: Bias to GND potential"), 0, 7, 4, 1, 1,
				1, 1, 10);

		okButton = new JButton("Ok");
		okButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);

		MathDspUtils.addToGridBag(dialogPanel, okButton, 1, 8, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(dialogPanel, cancelButton, 2, 8, 1, 1, 1, 1);

		this.setContentPane(dialogPanel);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okButton) {
			// Slot 2 is set to 1 and slots 3 to 7 receive the five relay values, so the frame must
			// hold at least eight ints.
			int[] command = MathDspUtils.newFrame(180, 6);
			command[2] = 1;

			int[] relays = new int[5];
			relays[0] = cCombo.getSelectedIndex();
			relays[1] = rCombo.getSelectedIndex();
			relays[2] = wsCombo.getSelectedIndex();
			relays[3] = wCombo.getSelectedIndex();
			relays[4] = w2Combo.getSelectedIndex();

			// Each combo's selected index (0 to 7) is copied unchanged into slot i + 3. For
			// example, R set to "1-3" is index 5, so command[4] = 5. An index outside 0 to 7 would
			// leave that slot as newFrame made it.
			for (int i = 0; i < 5; i++) {
				if (relays[i] == 0)
					command[i + 3] = 0;
				else if (relays[i] == 1)
					command[i + 3] = 1;
				else if (relays[i] == 2)
					command[i + 3] = 2;
				else if (relays[i] == 3)
					command[i + 3] = 3;
				else if (relays[i] == 4)
					command[i + 3] = 4;
				else if (relays[i] == 5)
					command[i + 3] = 5;
				else if (relays[i] == 6)
					command[i + 3] = 6;
				else if (relays[i] == 7)
					command[i + 3] = 7;
			}
			// The frame is sent before dispose, so the dialog closes only after sendCommand
			// returns.
			controller.getCommLink().sendCommand(command);

			dispose();
		} else if (event.getSource() == cancelButton)
			dispose();
	}
}
