/*
 * Lets the user compose a list of channel port configurations: a mode taken from the device's
 * supported types decides which of the C, R, WS and W port boxes apply and which values they
 * offer, and the add button appends the chosen ports as a string array to a list.
 * updatePortControls must run after every mode change so the port boxes hold the right models.
 * getChannelConfigs parses the list back into int arrays, addChannelConfigs fills it from code,
 * and Delete removes selected entries.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.hardware.TaggedDeviceB;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class ChannelSettingsPanel extends JPanel implements ActionListener
{
	private JComboBox<Integer> modeBox, cPortBox, rPortBox, wPortBox, wsPortBox;
	private JButton addButton;
	private JList<String[]> channelList;

	/**
	 * Sets the top of the C and W port lists built in initComponents.
	 */
	private int maxChannelNumber = 25;
	private int maxPortNumber = 12;

	private Integer[] fullValues, sparseValues, portValues;
	private DefaultComboBoxModel<Integer> cPortFullModel, wPortFullModel,
	cPortSparseModel, wPortSparseModel;

	public ChannelSettingsPanel()
	{
		super();

		initComponents();
	}

	private void initComponents()
	{
		// fullValues holds 0 through 25, 26 entries.
		this.fullValues = new Integer[this.maxChannelNumber+1];
		for( int i=0; i<fullValues.length; i++ )
			fullValues[i] = i;

		// 26/2 is integer division, so the round leaves 13 and the array has 14 entries: 0
		// followed by the odd numbers 2i-1, that is 1, 3, ..., 25.
		this.sparseValues = new Integer[Math.round((this.maxChannelNumber+1)/2)+1];
		this.sparseValues[0] = 0;
		for( int i=1; i<sparseValues.length; i++ )
			sparseValues[i] = (i<<1)-1;

		this.portValues = new Integer[maxPortNumber+1];
		for( int i=0; i<portValues.length; i++ )
		{
			portValues[i] = i;
		}

		// Each box gets its own model even where arrays are shared, because a Swing combo box
		// model keeps the selected item; each box keeps its own choice, and switching models on a
		// mode change restores the earlier choice for that model.
		cPortFullModel = new DefaultComboBoxModel<Integer>(fullValues);
		wPortFullModel = new DefaultComboBoxModel<Integer>(fullValues);
		cPortSparseModel = new DefaultComboBoxModel<Integer>(sparseValues);
		wPortSparseModel = new DefaultComboBoxModel<Integer>(sparseValues);

		cPortBox = new JComboBox<Integer>();
		wPortBox = new JComboBox<Integer>();

		rPortBox = new JComboBox<Integer>(portValues);
		wsPortBox = new JComboBox<Integer>(portValues);

		Dimension channelBoxDim = new Dimension(90, 20);
		cPortBox.setPreferredSize(channelBoxDim);
		rPortBox.setPreferredSize(channelBoxDim);
		wPortBox.setPreferredSize(channelBoxDim);
		wsPortBox.setPreferredSize(channelBoxDim);

		// Only the first three supported types are offered, so getSupportedTypes must return at
		// least three entries or the copy throws.
		int[] availableMeasureConfig = TaggedDeviceB.getSupportedTypes();
		Integer[] availableMeasureConfigInteger = new Integer[3];
		for( int i=0; i<3; i++ )
			availableMeasureConfigInteger[i] = availableMeasureConfig[i];

		modeBox = new JComboBox<Integer>(availableMeasureConfigInteger);
		modeBox.setRenderer(new ChannelSelectionPanel2.MeasureConfigRenderer());
		modeBox.addActionListener(this);

		addButton = new JButton("add");
		addButton.addActionListener(this);

		channelList = new JList<String[]>(new DefaultListModel<String[]>());
		channelList.setCellRenderer(new ConfigCellRenderer());
		// Releasing Delete in the list removes its selected entries.
		channelList.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(KeyEvent e)
			{
				if( e.getKeyChar() == (char) KeyEvent.VK_DELETE )
					removeSelectedChannels();
			}
		});

		setLayout(new GridBagLayout());

		JScrollPane channelScroll = new JScrollPane(channelList);
		channelScroll.setPreferredSize(new Dimension(100, 150));
		this.setLayout(new GridBagLayout());
		Insets inputInsets = new Insets(0, 0, 2, 5);
		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setBorder(BorderFactory.createTitledBorder("Channel-settings"));

		MathDspUtils.addToGridBag(rightPanel, new JLabel("Config:"), 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, modeBox, 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, new JLabel("C-Port:"), 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, cPortBox, 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, new JLabel("R-Port:"), 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, rPortBox, 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, new JLabel("WS-Port:"), 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, wsPortBox, 1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, new JLabel("W-Port:"), 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, wPortBox, 1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
		MathDspUtils.addToGridBag(rightPanel, addButton, 0, 5, 2, 1, 0.0, 0.0);

		MathDspUtils.addToGridBag(this, channelScroll, 0, 0, 1, 3, 0.5, 1.0, GridBagConstraints.NONE, GridBagConstraints.LINE_END);
		MathDspUtils.addToGridBag(this, rightPanel, 1, 0, 1, 1, 0.5, 1.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, new Insets(3, 5, 3, 0));

		// Needed here because cPortBox and wPortBox were created empty and only get their models
		// from this call.
		updatePortControls();
	}

	/**
	 * Mode 1 gives C the full 0-25 list and disables R; other modes give C the 0-and-odd list.
	 * Only mode 2 gives W the sparse list and enables WS, so in mode 2 R and WS are enabled and C
	 * and W are both sparse.
	 */
	private void updatePortControls()
	{
		if( (Integer) modeBox.getSelectedItem() == 1 )
			cPortBox.setModel(this.cPortFullModel);
		else
			cPortBox.setModel(this.cPortSparseModel);
		cPortBox.setEnabled(true);

		this.rPortBox.setEnabled((Integer) modeBox.getSelectedItem() != 1);

		if( (Integer) modeBox.getSelectedItem() != 2 )
			this.wPortBox.setModel(wPortFullModel);
		else
			this.wPortBox.setModel(wPortSparseModel);
		wPortBox.setEnabled(true);

		wsPortBox.setEnabled((Integer) modeBox.getSelectedItem() == 2);

		this.repaint();
	}

	/**
	 * Rows are as long as the stored string arrays, 2, 3 or 4 entries depending on how they were
	 * added, so the result is jagged.
	 */
	public final int[][] getChannelConfigs()
	{
		int[][] ret = new int[channelList.getModel().getSize()][];
		for( int i=0; i<ret.length; i++ )
		{
			String[] channelConfig = channelList.getModel().getElementAt(i);
			int[] tmp = new int[channelConfig.length];
			for( int j=0; j<tmp.length; j++ )
				tmp[j] = Integer.parseInt(channelConfig[j]);
			ret[i] = tmp;
		}

		return ret;
	}

	/**
	 * The four arrays need equal length, one element per channel; -1 marks an absent port, which
	 * is left out of that entry. For example c={3}, r={-1}, w={5}, ws={-1} adds one entry {"3",
	 * "5"}, shown as "3 - 5".
	 */
	public final void addChannelConfigs(int[] c, int[] r, int[] w, int[] ws)
	{
		//	check length
		if( !( ( c.length == r.length ) && ( r.length == w.length ) && ( w.length == ws.length ) ) )
			throw new IllegalArgumentException("Input.length must be output.length.");

		for( int i=0; i<c.length; i++ )
		{
			ArrayList<Integer> tmp = new ArrayList<Integer>();
			if( c[i] != -1 )
				tmp.add(c[i]);
			if( r[i] != -1 )
				tmp.add(r[i]);
			if( w[i] != -1 )
				tmp.add(w[i]);
			if( ws[i] != -1 )
				tmp.add(ws[i]);
			((DefaultListModel<String[]>) channelList.getModel()).addElement(MathDspUtils.toStringArray(tmp));
		}
	}

	private void removeSelectedChannels()
	{
		//	delete selected channels
		int[] indicesToRemove = channelList.getSelectedIndices();
		// Removing from the highest index down keeps lower indices valid; with rows 1 and 4
		// selected, 4 is removed before 1 so the second removal still hits the intended row.
		Arrays.sort(indicesToRemove);

		if( indicesToRemove.length > 0 )
			for( int i=indicesToRemove.length-1; i>=0; i-- )
			{
				((DefaultListModel<String[]>) channelList.getModel()).remove(indicesToRemove[i]);
			}
	}

	/**
	 * Also recomputes the port boxes from the current mode through updatePortControls.
	 */
	public final void setControlsEnabled(boolean enable)
	{
		addButton.setEnabled(enable);
		channelList.setEnabled(enable);

		modeBox.setEnabled(enable);

		updatePortControls();
	}

	public final void actionPerformed(ActionEvent e)
	{
		if( e.getSource() == addButton )
		{
			// The entry follows the mode: mode 1 stores C and W, mode 3 stores C, R and W, and any
			// other mode stores C, R, WS and W in that order.
			String[] tmp = (((Integer) modeBox.getSelectedItem() == 1)?
				new String[]{ cPortBox.getSelectedItem().toString(), wPortBox.getSelectedItem().toString() } :
				(   ((Integer) modeBox.getSelectedItem() == 3)?
					new String[]{ cPortBox.getSelectedItem().toString(), rPortBox.getSelectedItem().toString(), wPortBox.getSelectedItem().toString() } :
					new String[]{ cPortBox.getSelectedItem().toString(), rPortBox.getSelectedItem().toString(), wsPortBox.getSelectedItem().toString(), wPortBox.getSelectedItem().toString()}
				)
			);
			((DefaultListModel<String[]>) channelList.getModel()).addElement(tmp);
		}
		else if( e.getSource() == modeBox )
		{
			updatePortControls();
		}
	}

	final class ConfigCellRenderer extends DefaultListCellRenderer
	{
		private ConfigCellRenderer()
		{
			super();
		}

		/**
		 * Joins the entry's ports with " - ", e.g. {"3", "1", "5"} becomes "3 - 1 - 5", and lets
		 * the default renderer draw that text with its selection colors.
		 */
		public final Component getListCellRendererComponent(JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
		{
			String[] arr = (String[]) value;
			String s = "";

			for( int i=0; i<arr.length; i++ )
			{
				s += arr[i];
				if( i<arr.length-1 )
					s += " - ";
			}

			return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}
}
