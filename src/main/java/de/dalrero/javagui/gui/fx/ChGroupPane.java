/*
 * Controller for an HBox of PolyPotChPane channel groups on a PGStatDevice. setDevice builds one
 * pane per channel-map entry and registers each pane's own channel by its 1-based number. It also
 * creates OneChPane single channels for the numbers the map leaves out and attaches them as slaves
 * of the first pane. applySetup pushes a PgStatSetup's master/slave groups and active-channel bit
 * mask into those panes, while getMasterSlaveAllocation and getActiveChannelMask read them back.
 * FXML must call initialize before setDevice, and setDevice must run before the other methods,
 * because they use the list and maps it fills.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ChGroupPane implements Initializable {

	private Device device;
	/**
	 * Backed by the HBox children through FXCollections.observableList, so panes added here appear
	 * in the HBox.
	 */
	private ObservableList<Node> channelPanes;

	@FXML
	private HBox hBoxPolyPotChPanes;
	
	/**
	 * Keyed by 1-based channel number; setDevice puts each channel into only one of the two maps.
	 */
	private Map<Integer,OneChPane> polyPotChannels = new HashMap<Integer,OneChPane>();
	private Map<Integer,OneChPane> singleChannels = new HashMap<Integer,OneChPane>();

	@Override
	public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
		channelPanes = FXCollections.observableList(hBoxPolyPotChPanes.getChildren());
	}

	/**
	 * Gives one entry per pane currently marked as master, in pane order, each being that pane's
	 * getChannelArray result.
	 */
	public ArrayList<int[]> getMasterSlaveAllocation() {
		ArrayList<int[]> masterSlaveAllocation = new ArrayList<int[]>();

		for (int i = 0; i < channelPanes.size(); i++) {
			if (((PolyPotChPane) channelPanes.get(i)).isMasterChannel()) {
				masterSlaveAllocation.add(((PolyPotChPane) channelPanes.get(i)).getChannelArray());
			}
		}

		return masterSlaveAllocation;
	}

	public void applySetup(PgStatSetup setup) {
		ArrayList<int[]> chGroups = setup.getMasterSlaveCombinations();
		// When the setup has no groups, master flags and slaves keep their previous state and only
		// the active channels change.
		if (chGroups != null && chGroups.size() != 0) {
			ArrayList<Integer> masterChannels = new ArrayList<Integer>();
			for (int i = 0; i < chGroups.size(); i++) {
				// The first element of each group is its master, so indexOf maps a pane's channel
				// number back to its group.
				masterChannels.add(chGroups.get(i)[0]);
			}
			for (int i = 0; i < channelPanes.size(); i++) {
				if (masterChannels.contains(((PolyPotChPane) channelPanes.get(i)).getChannelNumber())) {
					int masterIndex = masterChannels.indexOf(((PolyPotChPane) channelPanes.get(i)).getChannelNumber());
					((PolyPotChPane) channelPanes.get(i)).setMasterChannel(true);
					setMasterSlaves(((PolyPotChPane) channelPanes.get(i)), chGroups.get(masterIndex));
				} else {
					((PolyPotChPane) channelPanes.get(i)).setMasterChannel(false);
					((PolyPotChPane) channelPanes.get(i)).clearSlaves();
				}
			}
		}
		setActiveChannels(setup.getChannels());
	}

	private void setActiveChannels(int channels) {
		for (int i = 0; i < ((PGStatDevice) device).getChannelCount(); i++) {
			if (polyPotChannels.containsKey(i+1)) {
				// Bit i of the mask stands for channel i+1, so a mask of 5 (binary 101) activates
				// channels 1 and 3 and deactivates the rest.
				polyPotChannels.get(i+1).setActive((channels & (1 << i)) != 0);
			} else {
				singleChannels.get(i+1).setActive((channels & (1 << i)) != 0);
			}
		}
	}

	private void setMasterSlaves(PolyPotChPane masterPane, int[] chs) {
		masterPane.clearSlaves();
		ArrayList<OneChPane> slaves = new ArrayList<OneChPane>();
		// Starts at 1 because index 0 is the master itself; each slave number is looked up in the
		// pane map first, then in the single-channel map.
		for (int i = 1; i < chs.length; i++) {
			if(polyPotChannels.containsKey(chs[i])) {
				slaves.add(polyPotChannels.get(chs[i]));
			} else {
				slaves.add(singleChannels.get(chs[i]));
			}
		}
		masterPane.addSlaves(slaves);
	}

	public int getActiveChannelMask() {
		int activeChannels = 0;
		for (Entry<Integer, OneChPane> e : polyPotChannels.entrySet()) {
			if (e.getValue().isActive()) {
				// Inverse of setActiveChannels: an active channel 3 sets bit 2, so channels 1 and
				// 3 active give 5.
				activeChannels |= (1 << (e.getKey() - 1));
			}
		}
		for (Entry<Integer, OneChPane> e : singleChannels.entrySet()) {
			if (e.getValue().isActive()) {
				activeChannels |= (1 << (e.getKey() - 1));
			}
		}
		return activeChannels;
	}

	public void setDevice(Device dev) {
		this.device = dev;
		if (!(device instanceof PGStatDevice)) {
			System.err.println("ChGroupPane is only implemented for XChPgstat devices");
		}
		
		// Each map entry is passed to a new PolyPotChPane, and that pane's own channel number then
		// keys polyPotChannels.
		int[] cc = ((PGStatDevice) device).getChannelMap();
		
		for (int i = 0; i < cc.length; i++) {
			int magicColor = cc[i];
			PolyPotChPane ppc = new PolyPotChPane(magicColor);
			HBox.setHgrow(ppc, Priority.ALWAYS);
			channelPanes.add(ppc);
			polyPotChannels.put(ppc.getOwnChannel().getChannelNumber(), ppc.getOwnChannel());
		}
		
		/*
		 * Channels not covered by the channel map become single channels
		 * attached to the first pane.
		 */
		int nbChannel = ((PGStatDevice) device).getChannelCount();
		ArrayList<OneChPane> nonMasterChannels = new ArrayList<OneChPane>();

		// Gaps are filled only when the map has fewer entries than the device has channels; with 4
		// channels and panes owning channels 1 and 2, channels 3 and 4 become single channels.
		if (cc.length < nbChannel) {
			for(int i = 0 ; i < nbChannel ; i++) {
				if(!polyPotChannels.containsKey(i+1)) {
					OneChPane ch = new OneChPane(i+1, null);
					singleChannels.put(ch.getChannelNumber(), ch);
					nonMasterChannels.add(ch);
				}
			}
		}
		((PolyPotChPane)channelPanes.get(0)).addSlaves(nonMasterChannels);
	}
}
