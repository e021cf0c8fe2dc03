/*
 * Shows a non-modal dialog offering three choices: range, extra and control mode. The range and
 * extra names come from the handler device, or from its frontend when one is present. On ok with a
 * BasicFrontEnd frontend, the chosen range and mode are packed into a 16-bit configuration word,
 * sent in a nested frame over the comm link, and the dialog closes. Cancel always closes.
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

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Dialog for the device frontend settings.
 */
public final class FrontendSettingsDialog extends JDialog implements
								ActionListener {
							
	private MainController controller;
	private PGStatDevice device;
	private PGStatDevice subDevice;
	private JButton okButton, cancelButton;

	private JComboBox<String> rangeBox, extraBox, modeBox;
	private String[] rangeNames, extraNames, modeNames;
	private int rangeCount, extraCount;		
	
	public FrontendSettingsDialog(MainController controller) {
		super(controller.getMainWindow(), "Device frontend settings");
		this.controller = controller;
		
		// get objects
		if (controller.getConnection().getHandler() instanceof PGStatDevice) {
			device = (PGStatDevice)controller.getConnection().getHandler();
			if (this.device.getFrontend() != null) {
				this.subDevice = (PGStatDevice) device.getFrontend();
			}			
		} else {
			device = null;
			subDevice = null;
		}
		// create field names
		this.modeNames = new String[] {"NoCtrl", "Galvanostat", "Potentiostat"};
		
		// With no frontend, the device supplies the names. Range names come from 1-based mode
		// names and extra names from 0-based range labels.
		if (device != null && subDevice == null) {
			rangeCount = device.getRangeCount();
			extraCount = device.getVoltageRangeCount();
			
			rangeNames = new String[rangeCount];
			extraNames = new String[extraCount];
			
			for (int i=0; i<rangeNames.length; i++) rangeNames[i] = device.getModeName(i+1);
			for (int j=0; j<extraNames.length; j++) extraNames[j] = device.getRangeLabel(j);
		} else if (device != null && subDevice != null) {
			rangeCount = subDevice.getRangeCount();
			extraCount = subDevice.getVoltageRangeCount();
			
			rangeNames = new String[rangeCount];
			extraNames = new String[extraCount];
			
			for (int i=0; i<rangeNames.length; i++) rangeNames[i] = subDevice.getModeName(i+1);
			for (int j=0; j<extraNames.length; j++) extraNames[j] = subDevice.getRangeLabel(j);
		}
		
		
		
		JPanel content = new JPanel(new GridBagLayout());
		rangeBox = new JComboBox<String>(rangeNames);
		extraBox = new JComboBox<String>(extraNames);
		modeBox = new JComboBox<String>(modeNames);

		// add label
		int row = 0, col = 0;
		MathDspUtils.addToGridBag(content, new JLabel("Set Device Frontend Settings"), col, row, 
								  3, 1, 1.0, 1.0,
								  1,
								  10);
		row++;
		MathDspUtils.addToGridBag(content, rangeBox, col++, row);
		MathDspUtils.addToGridBag(content, extraBox, col++, row);
		MathDspUtils.addToGridBag(content, modeBox, col++, row);
		
		col = 0;
		row++;
		
		okButton = new JButton("ok");
		okButton.addActionListener(this);
		
		cancelButton = new JButton("cancel");
		cancelButton.addActionListener(this);
		
        MathDspUtils.addToGridBag(content, okButton, col++, row, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(content, cancelButton, col++, row, 1, 1, 1.0, 1.0);        
		
		// show dialog
		setContentPane(content);
		this.setMinimumSize(new Dimension(220, 100));
		// Non-modal, so the constructor returns while the dialog stays open.
		this.setModal(false);
		this.setVisible(true);
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if(e.getSource() == okButton) {
			if (this.subDevice instanceof BasicFrontEnd) {
				// The frame carries four payload bytes at indices 4 to 7. The last two are
				// overwritten below with the configuration word.
				int[] cmd = MathDspUtils.newNestedFrame(0x8A, 0x21, 4);
				// build payload bytes
				cmd[4] = 0;
				cmd[5] = 0x03;
				cmd[6] = 0;
				cmd[7] = 0;
				
				String rmd = rangeBox.getSelectedItem().toString();
				extraBox.getSelectedItem();
				String mod = modeBox.getSelectedItem().toString();
				
				int config_power = 0;
				
				// Maps the chosen range name to bits by its index in rangeNames. A name matching
				// none of the listed indices leaves 0 before the fixed bits are added.
				if (rmd.equals(rangeNames[0]) == true) {
					config_power = 0x10;
				} else if (rmd.equals(rangeNames[1]) == true) {
					config_power = 0x20;
				} else if (rmd.equals(rangeNames[3]) == true) {
					config_power = 0x100;
				} else if (rmd.equals(rangeNames[4]) == true) {
					config_power = 0x80;
				} else if (rmd.equals(rangeNames[5]) == true) {
					config_power = 0x180;
				} else if (rmd.equals(rangeNames[6]) == true) {
					config_power = 0x40;
				} else if (rmd.equals(rangeNames[7]) == true) {
					config_power = 0x140;
				} else if (rmd.equals(rangeNames[8]) == true) {
					config_power = 0xC0;
				}
				
				// Bits 0x8 and 0x4 are set for every range choice.
				config_power |= 8;
				config_power |= 4;
				
				// NoCtrl adds no mode bits, Galvanostat adds 2, and Potentiostat adds 3.
				if (mod.equals(modeNames[1]) == true) {
					config_power |= 2;
				} else if (mod.equals(modeNames[2]) == true) {
					config_power |= 2; // Potentiostat Mode
					config_power |= 1; // Potentiostat Mode
				}
				
				// Splits the word high byte first. For example, rangeNames[3] with Potentiostat
				// gives 0x100|0x0C|0x03 = 0x10F, so cmd[6]=0x01 and cmd[7]=0x0F.
				cmd[6] = (config_power >> 8) & 0xFF;
				cmd[7] = config_power & 0xFF;
				
				controller.getCommLink().sendCommand(cmd);
			
				// Closes only when a BasicFrontEnd frontend was present. Otherwise ok leaves the
				// dialog open.
				this.dispose();
			}

		} else if (e.getSource() == cancelButton) {
			this.dispose();
		}
	}
}
