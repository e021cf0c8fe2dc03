/*
 * Identifies the slide chip adapter from the next frame polled on the link and shows the result to
 * the user. Only for a recognised adapter does it open a test dialog with two buttons. The LED
 * button opens a second dialog that sends raw command arrays to start or stop the LED show mode.
 * The measurement toggle starts a FrontEndTestProtocolThread when selected and sends a burst stop
 * when deselected.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.TaggedDeviceA;
import de.dalrero.mathdsp.hardware.TaggedDeviceB;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Keeps only its owner, whose controller link, device and send method serve every step.
 */
final class SlideChipTestThread2
extends Thread {
	private MeasurementTester owner;

	SlideChipTestThread2(MeasurementTester owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		DeviceFirmwareInfo slideChipDeviceID;
		(slideChipDeviceID = owner.controller.getCommLink().pollNextFrame()).getHardwareId();
		System.out.println("Connected SlideChip Adapter : \t" + slideChipDeviceID.toLongString());
		owner.controller.getCommLink().sendCommand(CommandFactory.readStateB());
		boolean isSlideAdapterConfigured = true;
		String configuredSlideChip;
		// Only hardware ID 0x0F, combined with a slide chip adapter (1606 or 1910) reported on the
		// external port, counts as a configured adapter. Anything else stops after the info dialog.
		if (slideChipDeviceID.getHardwareId() == 0x0F) {
			if ("SLIDE CHIP ADAPTER".equals(owner.device.getExtPortAdapterName())) {
				// The PCB ID comes from the adapter class's default tag, not from the polled
				// frame; only the serial number is read from the device.
				configuredSlideChip = "Device Found : Slide Chip Adapter 1606\n PCB ID : 0x" + Integer.toHexString(TaggedDeviceA.defaultTag).toUpperCase() + 
						"\n Serial number : 0x" + Integer.toHexString(slideChipDeviceID.getSerialHigh());
			} else if ("SLIDE CHIP ADAPTER 1910".equals(owner.device.getExtPortAdapterName())) {
				configuredSlideChip = "Device Found : Slide Chip Adapter 1910\n PCB ID : 0x" + Integer.toHexString(TaggedDeviceB.defaultSpeedTag).toUpperCase() + 
						"\n Serial number : 0x" + Integer.toHexString(slideChipDeviceID.getSerialHigh());
			} else {
				configuredSlideChip = "No device is found";
				isSlideAdapterConfigured = false;
			}
		} else {
			configuredSlideChip = "No device is found";
			isSlideAdapterConfigured = false;
		}
		// The raw device ID is appended in every case, including when no adapter was found.
		configuredSlideChip = configuredSlideChip + "\nDeviceID : \t" + slideChipDeviceID.toString();
		JOptionPane.showConfirmDialog(owner.controller.getMainWindow(), 
				configuredSlideChip, "Configured slide chip adapter", 
				JOptionPane.DEFAULT_OPTION);
		if (!isSlideAdapterConfigured) {
			return;
		}

		final JButton ledCheckButton = new JButton("1. Check LED");
		final JToggleButton slideChipAdapterMeasurementTestButton = new JToggleButton("2. Start Measurement Test");
		JPanel panel;
		// Both buttons sit in one column, in rows 1 and 2.
		MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), ledCheckButton, 0, 1, 1, 1, 1.0D, 1.0D);
		MathDspUtils.addToGridBag(panel, slideChipAdapterMeasurementTestButton, 0, 2, 1, 1, 1.0D, 1.0D);
		JDialog diaglog;
		(diaglog = new JDialog(owner.controller.getMainWindow(), "Slide ChipAdapter Test Protocol")).add(panel);
		diaglog.pack();
		diaglog.setVisible(true);
		diaglog.setMinimumSize(new Dimension(500, 300));
		
		// Each click opens a new LED dialog owned by the test dialog.
		ledCheckButton.addActionListener(event -> {
			final JButton startShowLEDButton = new JButton("Start show mode");
			final JButton stopShowLEDButton = new JButton("Stop show mode");
			JPanel panelLED;
			MathDspUtils.addToGridBag(panelLED = new JPanel(new GridBagLayout()), startShowLEDButton, 0, 0, 1, 1, 1.0D, 1.0D);
			MathDspUtils.addToGridBag(panelLED, stopShowLEDButton, 1, 0, 1, 1, 1.0D, 1.0D);
			JDialog diaglogLED;
			(diaglogLED = new JDialog(diaglog, "Slide ChipAdapter Test Protocol")).add(panelLED);
			diaglogLED.pack();
			diaglogLED.setVisible(true);
			diaglogLED.setMinimumSize(new Dimension(300, 100));
			startShowLEDButton.addActionListener(showEvent -> {
				System.err.println("Implement Start Show LED");
				// Start and stop differ only in one value of the first command, and each is
				// followed by the same second command.
				owner.controller.getCommLink().sendCommand(new int[] { 137, 5, 136, 2, 2, 1, 136, 137 });
				owner.controller.getCommLink().sendCommand(new int[] { 137, 3, 218, 0, 218, 137 });
			});
			stopShowLEDButton.addActionListener(showEvent -> {
				owner.controller.getCommLink().sendCommand(new int[] { 137, 5, 136, 2, 2, 0, 136, 137 });
				owner.controller.getCommLink().sendCommand(new int[] { 137, 3, 218, 0, 218, 137 });
			});
		});

		slideChipAdapterMeasurementTestButton.addActionListener(event -> {
			DeviceFirmwareInfo deviceInfo = slideChipDeviceID;
			JToggleButton button = slideChipAdapterMeasurementTestButton;
			boolean[] flag = { false };
			boolean[] passResults = new boolean[3];
			// The protocol runs on its own thread, so this listener returns at once and the
			// pass-results array is handed over without being read here.
			if (!button.isSelected()) {
				owner.send(CommandFactory.stopBurst());
			}
			else {
				new FrontEndTestProtocolThread(owner, "slideChipAdapterMeasurementTest", passResults, deviceInfo).start();
				boolean passed = flag[0];
			}
		});
	}
}
