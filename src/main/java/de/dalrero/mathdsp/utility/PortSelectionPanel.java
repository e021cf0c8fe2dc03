package de.dalrero.mathdsp.utility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The port selection panel is equivalent to the channel selection panel. The
 * panel offers the possibility to add port combinations to a list and to remove
 * them again.
 */
public final class PortSelectionPanel extends JPanel implements ActionListener {

	/**
	 * The input selection box contains values that are feasible for input ports.
	 */
	private JComboBox<Integer> cPortBox;

	/**
	 * The select box for cuvette output ports.
	 */
	private JComboBox<Integer> wPortBox;

	/**
	 * The input selection box contains values that are feasible for input ports.
	 */
	private JComboBox<Integer> rPortBox;

	/**
	 * The select box for cuvette output ports.
	 */
	private JComboBox<Integer> wsPortBox;

	/**
	 * The "add" button allows to further add selected ports to the list.
	 */
	private JButton addButton;

	/**
	 * In the JList all selected Input and Output Ports are listed
	 */
	private JList<String[]> portList;

	/**
	 * The Number of Ports which can be selected (1, 2 or 4)
	 */
	private int portCount = 0;

	/**
	 * The Number of available Channels
	 */
	private int channelCount = 0;

	// ----------------------- Constructor --------------------- //
	/**
	 * Creates the port selection panel and puts all buttons and list items into the
	 * panel.
	 * 
	 * @param portCount Number of required Ports for one Measurement
	 * @param channelCount Amount of available Channels
	 */
	public PortSelectionPanel(int portCount, int channelCount) {
		// portCount selects the layout and the element shape: 1 gives one-element entries, 2 gives
		// two, 4 gives four; any other value builds a panel with only the add button, and adding
		// then throws.
		this.portCount = portCount;
		this.channelCount = channelCount;
		buildLayout();
	}

	// ----------------------- methods --------------------- //
	/**
	 * Creates the Graphical representation of the panel.
	 */
	private void buildLayout() {

		// Every combo box shares this preferred size so the two grid columns line up.
		Dimension channelBoxDim = new Dimension(90, 20);

		// create ComboBoxes
		Integer[] channelArray = new Integer[this.channelCount];
		// Channels are offered 1-based, so a channelCount of 3 yields the items 1, 2 and 3; a
		// count of 0 leaves all boxes empty.
		for (int i = 0; i < channelArray.length; i++) {
			channelArray[i] = i + 1;
		}

		// The four boxes share one item array but each gets its own model, so their selections
		// stay independent.
		this.cPortBox = new JComboBox<Integer>(channelArray);
		// Boxes start disabled; setPortsEnabled turns them on once equipment is connected.
		this.cPortBox.setEnabled(false);
		this.cPortBox.setPreferredSize(channelBoxDim);

		this.wPortBox = new JComboBox<Integer>(channelArray);
		this.wPortBox.setEnabled(false);
		this.wPortBox.setPreferredSize(channelBoxDim);
		
		this.rPortBox = new JComboBox<Integer>(channelArray);
		this.rPortBox.setEnabled(false);
		this.rPortBox.setPreferredSize(channelBoxDim);

		this.wsPortBox = new JComboBox<Integer>(channelArray);
		this.wsPortBox.setEnabled(false);
		this.wsPortBox.setPreferredSize(channelBoxDim);

		this.addButton = new JButton("add");
		this.addButton.addActionListener(this);

		// create List to show the Port Combinations
		this.portList = new JList<String[]>(new DefaultListModel<String[]>());
		this.portList.setCellRenderer(new PortCellRenderer());
		// keyReleased with key char 127 (DEL) is what removes selected entries.
		this.portList.addKeyListener(new KeyAdapter() {
			@Override
			final public void keyReleased(KeyEvent e) {
				// the delete key removes the selected entries
				if (e.getKeyChar() == (char) 127) {
					removeSelectedPorts();	
				}
			}
		});

		// insert buttons and list in panel
		this.setLayout(new GridBagLayout());
		
		
		JScrollPane channelScroll;
		(channelScroll = new JScrollPane(this.portList)).setPreferredSize(new Dimension(100, 150));
		
		// The layout is set a second time here; the earlier call is replaced by an identical
		// manager.
		this.setLayout(new GridBagLayout());
		Insets inputInsets = new Insets(0, 0, 2, 5);
		Insets outpuInsets = new Insets(0, 5, 2, 0);
		JPanel rightPanel;
		(rightPanel = new JPanel(new GridBagLayout())).setBorder(BorderFactory.createTitledBorder("Channel-settings"));
		
		// Box-to-column mapping differs per count: with 2 ports the box shown under "W-Port" is
		// rPortBox, so actionPerformed stores rPortBox at index 1.
		if (this.portCount == 1) {
			MathDspUtils.addToGridBag(rightPanel, new JLabel("Port"), 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
			MathDspUtils.addToGridBag(rightPanel, this.cPortBox, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
		} 
		else if (this.portCount == 2) {
			MathDspUtils.addToGridBag(rightPanel, new JLabel("C-Port"), 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
			MathDspUtils.addToGridBag(rightPanel, this.cPortBox, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
			MathDspUtils.addToGridBag(rightPanel, new JLabel("W-Port"), 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
			MathDspUtils.addToGridBag(rightPanel, this.rPortBox, 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
		} 
		else if (this.portCount == 4) {
			MathDspUtils.addToGridBag(rightPanel, new JLabel("C-Port"), 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
			MathDspUtils.addToGridBag(rightPanel, this.cPortBox, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
			// Under "R-Port" sits wPortBox, so in 4-port mode entries are ordered as shown on
			// screen: C, R, W, WS.
			MathDspUtils.addToGridBag(rightPanel, new JLabel("R-Port"), 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, outpuInsets);
			MathDspUtils.addToGridBag(rightPanel, this.wPortBox, 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, outpuInsets);
			MathDspUtils.addToGridBag(rightPanel, new JLabel("W-Port"), 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, inputInsets);
			MathDspUtils.addToGridBag(rightPanel, this.rPortBox, 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, inputInsets);
			MathDspUtils.addToGridBag(rightPanel, new JLabel("WS-Port"), 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, outpuInsets);
			MathDspUtils.addToGridBag(rightPanel, this.wsPortBox, 1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, outpuInsets);
		}
		// The add button spans both columns of row 4, below every port layout.
		MathDspUtils.addToGridBag(rightPanel, this.addButton, 0, 4, 2, 1, 0.0, 0.0);

		// The list takes three rows at the left and the settings panel sits to its right; both
		// share the horizontal weight equally.
		MathDspUtils.addToGridBag(this, channelScroll, 0, 0, 1, 3, 0.5, 1.0, GridBagConstraints.NONE, GridBagConstraints.LINE_END);
		MathDspUtils.addToGridBag(this, rightPanel, 1, 0, 1, 1, 0.5, 1.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, new Insets(3, 5, 3, 0));
	}

	/**
	 * Enables or disables all buttons depending on the state of equipment
	 * connection.
	 */
	public final void setPortsEnabled(boolean enable) {
		// Boxes not placed in the layout are toggled as well; that is harmless because they are
		// never shown.
		this.cPortBox.setEnabled(enable);
		this.wPortBox.setEnabled(enable);
		this.rPortBox.setEnabled(enable);
		this.wsPortBox.setEnabled(enable);
		this.addButton.setEnabled(enable);
		this.portList.setEnabled(enable);
	}

	/**
	 * Scans the whole list and returns the input selection in a int array.
	 * 
	 * @return the number of the selected input ports. The first position in the
	 *         array is the position of the first item in the list.
	 */
	public final int[] getCPorts() {
		// Index 0 of every entry is the C-port, whatever the port count.
		int[] ports = new int[this.portList.getModel().getSize()];
		for (int i = 0; i < ports.length; i++) {
			// Entries hold the box's Integer.toString, so parseInt gives back the number; entries
			// of any other form throw NumberFormatException.
			ports[i] = Integer.parseInt(this.portList.getModel().getElementAt(i)[0]);
		}
		return ports;
	}

	/**
	 * Scans the whole list and returns the W-port selection in a int array.
	 * 
	 * @return the number of the selected W-ports. The first position in the
	 *         array is the position of the first item in the list. Null if the
	 *         port count is neither 2 nor 4.
	 */
	public final int[] getWPorts() {
		// Returns null for port count 1 (or unsupported counts), so callers must check before use.
		int[] ports = null;
		// In 4-port entries the W-port is at index 2, after C and R.
		if (this.portCount == 4) {
			ports = new int[this.portList.getModel().getSize()];
			for (int i = 0; i < ports.length; i++) {
				ports[i] = Integer.parseInt(this.portList.getModel().getElementAt(i)[2]);
			}
			return ports;
		}
		else if(this.portCount == 2) {
			// In 2-port entries the W-port is the second element.
			ports = new int[this.portList.getModel().getSize()];
			for (int i = 0; i < ports.length; i++) {
				ports[i] = Integer.parseInt(this.portList.getModel().getElementAt(i)[1]);
			}
		}
		return ports;
	}

	/**
	 * Adds port combinations to the list. Depending on the port count, only the
	 * needed ports of each combination are used.
	 * 
	 * @param newCPorts The C-ports of the new port combinations.
	 * @param newRPorts The R-ports of the new port combinations.
	 * @param newWPorts The W-ports of the new port combinations.
	 * @param newWSPorts The WS-ports of the new port combinations.
	 * @throws IllegalArgumentException if the port lengths do not fit or the port
	 *                                  count is not supported
	 */
	public final void addPorts(int[] newCPorts, int[] newRPorts, int[] newWPorts, int[] newWSPorts) {
		// Only throws when C differs from R while R, W and WS all agree; other mismatches pass,
		// and a shorter array then raises ArrayIndexOutOfBoundsException inside the loop.
		if (newCPorts.length != newRPorts.length && newRPorts.length == newWPorts.length
				&& newWPorts.length == newWSPorts.length) {
			throw new IllegalArgumentException("Input.length must be output.length.");
		}
		// With empty arrays nothing is added and no port-count check happens.
		for (int i = 0; i < newCPorts.length; i++) {
			if (this.portCount == 1) {
				((DefaultListModel<String[]>) this.portList.getModel())
					.addElement(new String[] { Integer.toString(newCPorts[i]) });
			}
			else if (this.portCount == 2) {
				((DefaultListModel<String[]>) this.portList.getModel())
					.addElement(new String[] { Integer.toString(newCPorts[i]), Integer.toString(newWPorts[i]) });
			} 
			else if (this.portCount == 4) {
				((DefaultListModel<String[]>) this.portList.getModel()).addElement(new String[] {
						Integer.toString(newCPorts[i]), Integer.toString(newRPorts[i]), Integer.toString(newWPorts[i]), Integer.toString(newWSPorts[i]) });
			} 
			else {
				throw new IllegalArgumentException("Unsupported PortCount: MuxSelection");
			}
		}
	}

	/**
	 * Removes the selected elements from the list.
	 */
	private void removeSelectedPorts() {
		// Removal goes from the highest index downward so earlier removals do not shift the
		// indices still to be removed.
		int[] indicesToRemove = this.portList.getSelectedIndices();
		Arrays.sort(indicesToRemove);
		if (indicesToRemove.length > 0) {
			for (int i = indicesToRemove.length-1; i >= 0; i--) {	
				((DefaultListModel<String[]>) this.portList.getModel()).remove(indicesToRemove[i]);
			}
		}
	}

	// ----------------------- event-listeners --------------------- //
	/**
	 * Defines the action of the button listener depending on which button in
	 * pushed.
	 * 
	 * @param e A action event.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Adds the port combination currently selected in the combo boxes to the list.
		if (e.getSource() == this.addButton) {
			String[] elementToAdd;
			if (this.portCount == 2) {
				// The second element is taken from rPortBox, the box labelled "W-Port" in 2-port
				// mode, so getWPorts index 1 holds it.
				elementToAdd = new String[] { this.cPortBox.getSelectedItem().toString(), this.rPortBox.getSelectedItem().toString() };
			} else if (this.portCount == 4) {
				// Order C, wPortBox, rPortBox, WS matches the on-screen C, R, W, WS layout and
				// addPorts' argument order.
				elementToAdd = new String[] { this.cPortBox.getSelectedItem().toString(),
						this.wPortBox.getSelectedItem().toString(),
						this.rPortBox.getSelectedItem().toString(),
						this.wsPortBox.getSelectedItem().toString() };
			} 
			else if(this.portCount == 1) {
				// getSelectedItem is non-null only when channelCount is at least 1; an empty box
				// would throw here.
				elementToAdd = new String[]{ this.cPortBox.getSelectedItem().toString() };
				}
			else {
				throw new IllegalArgumentException("Unsupported PortCount: MuxSelection");
			}
			((DefaultListModel<String[]>) this.portList.getModel()).addElement(elementToAdd);
		}
	}

	// ----------------------- own data types --------------------- //
	/**
	 * A own implementation of the ListCellRenderer, which formats the arrays
	 * contained in the list with a " - " into one single String
	 */
	final class PortCellRenderer extends DefaultListCellRenderer {

		private PortCellRenderer() {
		}

		@Override
		public final Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Every model element is a String[], so the cast always holds for this list; entries
			// render as e.g. "3 - 5 - 7 - 9".
			String[] arr = (String[]) value;
			String s = "";
			for (int i = 0; i < arr.length; i++) {
				s += arr[i];
				if (i < arr.length - 1) {
					s += " - ";
				}
			}

			// The joined string goes to the default renderer, which keeps the selection and focus
			// colours.
			return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}
}
