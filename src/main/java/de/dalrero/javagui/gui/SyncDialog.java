package de.dalrero.javagui.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Graphical/Interactive access to the sync functionality of the
 * {@link Isx5v2Device}.
 */
public final class SyncDialog extends JDialog
{

	/** active {@link Isx5v2Device} instance */
	final Isx5v2Device device;
	/** {@link CommLink} to that {@link Isx5v2Device} */
	CommLink commandSender;

	/** grouped {@link JCheckBox}es for the different slots. */
	JCheckBox slotBoxes[];

	/** {@link JComboBox} for the different SyncGroup numbers. */
	JComboBox<Integer> syncGroupBox;

	/** values for the SyncGroup numbers. */
	private Integer[] syncGroupValues;

	/** {@link JComboBox} for the different SyncIn ports. */
	JComboBox<String> syncInBox;
	/** {@link JComboBox} for the different SyncOut ports. */
	JComboBox<String> syncOutBox;

	/** set when the device reports the reduced sync port set */
	boolean reduced = false;

	/**
	 * Constructs the SyncDialog.
	 * 
	 * @param controller
	 *            link to the main controller
	 */
	public SyncDialog(MainController controller)
	{
		super(controller.getMainWindow(), "Sync Feature");
		// The cast throws ClassCastException when the active device is not an Isx5v2Device.
		device = (Isx5v2Device) controller.getConnection().getHandler();
		commandSender = controller.getCommLink();

		// Bit 0 of byte 3 of the setup info selects the reduced port set; the array needs at least
		// four bytes.
		if ((controller.getConnection().getDeviceId().getExtraIds()[3] & 0x01) != 0)
			reduced = true;

		buildLayout();
	}

	/**
	 * Builds the layout of the dialog.
	 */
	private void buildLayout()
	{
		// construct the checkbox for all channels
		slotBoxes = new JCheckBox[device.getDeviceCount()];
		for (int i = 0; i < slotBoxes.length; i++)
		{
			slotBoxes[i] = new JCheckBox("S" + (i + 1));
			// Only slots holding an Isx3Device2 can be chosen for a sync group.
			if (!(device.getDevice(i) instanceof Isx3Device2))
				slotBoxes[i].setEnabled(false);
		}

		String[] availableSyncIns, availableSyncOuts;

		if (reduced)
		{
			availableSyncIns = new String[] { "No SyncIn", "SyncIn 1",
					"SyncIn 2" };
			availableSyncOuts = new String[] { "No SyncOut", "SyncOut 1",
					"SyncOut 2" };
		}
		else
		{
			availableSyncIns = new String[] { "No SyncIn", "SyncIn 1",
					"SyncIn 2", "SyncIn 3", "SyncIn 4" };
			availableSyncOuts = new String[] { "No SyncOut", "SyncOut 1",
					"SyncOut 2", "SyncOut 3", "SyncOut 4", "SyncOut 5" };
		}

		syncInBox = new JComboBox<String>(availableSyncIns);
		syncOutBox = new JComboBox<String>(availableSyncOuts);

		syncGroupValues = new Integer[8];

		// SyncGroup numbers run 1 to 8, so index 0 holds group 1.
		for (int i = 1; i <= syncGroupValues.length; i++)
			syncGroupValues[i - 1] = i;

		syncGroupBox = new JComboBox<Integer>(syncGroupValues);

		// set all values for the actual selected SyncGroup
		syncGroupBox.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// deselect all slots
				commandSender.sendCommand(Isx5v2Device
						.buildSlotSelectCommand(new int[] { -1 }));
				// Clears any stale result first, so the wait below only ends on the answer to this
				// request.
				device.clearSyncGroups();

				// request all settings for the above selected SyncGroup
				commandSender.sendCommand(Isx5v2Device
						.buildSyncDelayCommand((Integer) syncGroupBox
								.getSelectedItem()));

				int timeOut = 100;
				// Waits up to 100 polls of 10 ms, about one second, for the device to fill in the
				// sync groups; on timeout the boxes keep their previous state.
				while ((timeOut-- > 0) && (device.getSyncGroups() == null))
					MathDspUtils.sleepMillis(10);

				if (device.getSyncGroups() == null)
					return;

				for (int i = 0; i < slotBoxes.length; i++)
				{
					slotBoxes[i].setSelected(false);
					// Index 0 of the reported array is skipped; the entries from index 1 on are
					// 1-based slot numbers, so slot value 3 selects checkbox index 2.
					for (int j = 1; j < device.getSyncGroups().length; j++)
					{
						if ((device.getSyncGroups()[j] - 1) == i)
						{
							slotBoxes[i].setSelected(true);
							break;
						}
					}
				}

				// Clears again before the second request so the port answer is not mistaken for
				// the slot answer above.
				device.clearSyncGroups();
				commandSender.sendCommand(Isx5v2Device
						.buildSyncResetCommand((Integer) syncGroupBox
								.getSelectedItem()));

				timeOut = 100;
				while ((timeOut-- > 0) && (device.getSyncGroups() == null))
					MathDspUtils.sleepMillis(10);

				if (device.getSyncGroups() == null)
					return;

				// In this answer index 1 holds the SyncIn port and index 2 the SyncOut port.
				int in = device.getSyncGroups()[1];
				int out = device.getSyncGroups()[2];

				if (reduced)
				{
					if (in != 0)
						in -= 4;
					if (out != 0)
						out -= 5;
				}
				// An index outside the box's range makes setSelectedIndex throw
				// IllegalArgumentException.
				syncInBox.setSelectedIndex(in);
				syncOutBox.setSelectedIndex(out);
			}
		});

		// write the selected values to the device
		JButton setButton = new JButton("set");
		setButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				int syncGroup = (Integer) syncGroupBox.getSelectedItem();

				// The first pass counts the selected boxes to size the array; the second fills it
				// with 1-based slot numbers, so checking S1 and S3 sends {1, 3}.
				int count = 0;
				for (int i = 0; i < slotBoxes.length; i++)
				{
					if (slotBoxes[i].isSelected())
						count++;
				}
				int[] syncGroupSlots = new int[count];

				count = 0;
				for (int i = 0; i < slotBoxes.length; i++)
				{
					if (slotBoxes[i].isSelected())
						syncGroupSlots[count++] = i + 1;
				}

				// deselect all slots
				commandSender.sendCommand(Isx5v2Device
						.buildSlotSelectCommand(new int[] { -1 }));

				int in = syncInBox.getSelectedIndex();
				int out = syncOutBox.getSelectedIndex();

				if (reduced)
				{
					// if SyncIn or SyncOut is higher than 0 (no sync)
					// send the command for the selected SyncIn/SyncOut channel
					if (syncInBox.getSelectedIndex() > 0)
					{
						commandSender.sendCommand(Isx5v2Device
								.buildChannelEnableCommand(syncInBox
										.getSelectedIndex()));
						in += 4;
					}
					if (syncOutBox.getSelectedIndex() > 0)
					{
						commandSender.sendCommand(Isx5v2Device
								.buildChannelDisableCommand(syncOutBox
										.getSelectedIndex()));
						// Box index 1 or 2 becomes port number 6 or 7 on the device.
						out += 5;
					}
				}

				// set SyncGroup settings to device
				commandSender.sendCommand(Isx5v2Device.buildSyncGroupCommand(
						syncGroup, syncGroupSlots));
				// The ports are sent after the group slots, with the offsets already applied.
				commandSender.sendCommand(Isx5v2Device
						.buildSyncPortCommand(syncGroup, in, out));
			}
		});

		// send command to clear all SyncGroups set in the device
		JButton clearAllButton = new JButton("clear all SyncGroups");
		clearAllButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				commandSender.sendCommand(Isx5v2Device.buildSyncModeCommand());
			}
		});

		// add the SyncGroup box at the top
		JPanel syncGroupPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(syncGroupPanel, new JLabel("SyncGroup"), 0,
				0);
		MathDspUtils.addToGridBag(syncGroupPanel, syncGroupBox, 1, 0);

		// add the grouped slot CheckBoxes to a panel
		JPanel slotPanel = new JPanel(new GridBagLayout());
		for (int i = 0; i < slotBoxes.length; i++)
			MathDspUtils.addToGridBag(slotPanel, slotBoxes[i], i, 0);

		// add the Sync IN/OUT settings to a panel
		JPanel syncPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(syncPanel, new JLabel("SyncIn"), 0, 0);
		MathDspUtils.addToGridBag(syncPanel, new JLabel("SyncOut"), 1, 0);
		MathDspUtils.addToGridBag(syncPanel, syncInBox, 0, 1);
		MathDspUtils.addToGridBag(syncPanel, syncOutBox, 1, 1);

		// compose all panels together to a main dialog panel
		JPanel mainPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(mainPanel, syncGroupPanel, 0, 0);
		MathDspUtils.addToGridBag(mainPanel, slotPanel, 0, 1);
		MathDspUtils.addToGridBag(mainPanel, syncPanel, 0, 2);
		// add the set Button at the right of the grouped panel
		MathDspUtils.addToGridBag(mainPanel, setButton, 1, 0, 1, 3, 1.0, 1.0);

		// Selecting index 0 during construction fires the listener, which loads group 1 from the
		// device before the dialog is shown.
		syncGroupBox.setSelectedIndex(0);

		this.setContentPane(mainPanel);
		pack();
		this.setResizable(false);
		// Modal, so the dialog blocks input to its owner frame while visible.
		this.setModal(true);
	}
}
