/*
 * Builds the channel-selection panel for a measurement device and asks the user how a list of
 * measurement setups should be run. The static builder first picks the option names from the
 * device's type, its firmware flags and the setup's first mux setting. It then picks the
 * ChannelSelectionPanel2 constructor for that device type, using the port settings as extension
 * mux channels. A dialog instance counts impedance-enabled setups when it is built, and showDialog
 * reads the user's choice into its check boxes and spinner, which the getters then return.
 */
package de.dalrero.javagui.gui;

import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.AbstractEisfeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.FixedChannelMux;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.ChannelSelectionPanel2;
import de.dalrero.mathdsp.utility.MathDspUtils;

public class LoopSetupsDialog {
	/**
	 * Passes a null parent, so the MEA branch in the builder is never taken from here and the
	 * panel gets no parent device.
	 */
	public static ChannelSelectionPanel2 createChannelSelectionPanel(MainController controller, Device subDevice, MeasurementSetup2 setup){
		return buildChannelSelectionPanel(controller, null, subDevice, setup);
	}

	/**
	 * True only when the board name and the contact-board type match one listed pair; the name
	 * alone is not enough. For example, "ORGANO PLATE 3LANE" with type 2 gives true, but with type
	 * 1 gives false. BISInfo must not be null, since equals is called on it.
	 */
	public static boolean isOrganoPlate(String BISInfo, int typeContactBoard){
		if( (BISInfo.equals("ORGANO PLATE 2LANE") &&  typeContactBoard == 1 ) ||
				(BISInfo.equals("ORGANO PLATE 3LANE") &&  typeContactBoard == 2 )  ||
				(BISInfo.equals("ORGANO PLATE 3LANE 4003") &&  typeContactBoard == 99 )  ||
				(BISInfo.equals("ORGANO PLATE 3LANE 6405") &&  typeContactBoard == 148 )  ||
				(BISInfo.equals("ORGANO PLATE ALIEB 2212") &&  typeContactBoard == 214 )  ||
				(BISInfo.equals("ORGANO PLATE TESTADAPTER") &&  typeContactBoard == 100 ) ||
				(BISInfo.equals("ORGANO PLATE 3LANE HD") &&  typeContactBoard == 5 ) ||
				(BISInfo.equals("ORGANO PLATE 640X") &&  typeContactBoard == 127 ) ||
				(BISInfo.equals("ORGANO PLATE 640I") &&  typeContactBoard == 129 ) ||
				(BISInfo.equals("ORGANO PLATE UNIFLOW1 2307") && typeContactBoard == 235) ||
				(BISInfo.equals("ORGANO PLATE UNIFLOW1 2307 GRAFT") && typeContactBoard == 277) ||
				(BISInfo.equals("ORGANO PLATE UNIFLOW2 2307") && typeContactBoard == 236) ||
				(BISInfo.equals("ORGANO PLATE UNIFLOW3PO 2405") && typeContactBoard == 239) ||
				(BISInfo.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE") && typeContactBoard == 278) ||
				(BISInfo.equals("ORGANO PLATE UNIFLOW32 2508") && typeContactBoard == 276) ||
				(BISInfo.equals("ORGANO PLATE UNIFLOW3LANE32COMBINED") && typeContactBoard == 286) ||
				(BISInfo.equals("ORGANO PLATE TRANSWELL 1711") && typeContactBoard == 3)
				){
				return true;
			}
		else{
			return false;
		}
	}

	/**
	 * The first chain picks the option names and the second picks the constructor. Both test the
	 * device type in the same order, OrganoPlateDevice before TvisDevice and the rest.
	 */
	public static ChannelSelectionPanel2 buildChannelSelectionPanel(MainController controller, Device parentSubDevice, Device subDevice, MeasurementSetup2 setup) {
		String[] optionNames = null;
		/*	the names are individual for devices since each device can have
		 *  different capabilities -> create different buttons */
		if (subDevice instanceof OrganoPlateDevice) {
			// With no setup, or a setup without mux settings, the options come from the connected
			// board itself.
			if( (setup == null || setup.getMuxSettings().size() <= 0 ) ) {
				/*	connection of sub-device itself */
				if( ((OrganoPlateDevice) subDevice).needsInit()){
					optionNames = new String[] {
							((OrganoPlateDevice) subDevice).getBoardName()
					};
				}
				else if(((OrganoPlateDevice) subDevice).getTypeContactBoard() == 64){
					optionNames = new String[] {
							"PIA"
					};
				}
				else if(((OrganoPlateDevice) subDevice).getTypeContactBoard() == 4){//Type Cell-Z-scope 2
					optionNames = new String[] {
							"Cell-Z-scope 2"
					};
				}
				else{
					// Other boards get the PIA option only in advanced mode; otherwise the panel
					// gets an empty option list.
					if(controller.advancedMode == true){
						optionNames = new String[] {
								"PIA"
						};
					}
					else{
						optionNames = new String[] {};
					}
				}
			} else {
				
				/*	normal case: general connection buttons */
				Vector channelSettings;
				if (!(channelSettings = setup.getMuxSettings()).isEmpty()) {
					// The board named in the setup is compared with the board of the device of the
					// controller's connection, not with the subDevice argument, so that one must be
					// an OrganoPlateDevice too.
					if( !isOrganoPlate((String) channelSettings.get(0), ((OrganoPlateDevice) controller.getConnection().getHandler()).getTypeContactBoard() ) ){
						String str;
						// The message says "no" only when the handler has no board name and
						// contact-board type 0; every other mismatch reads "an unknown".
						if( ( str = ((OrganoPlateDevice) controller.getConnection().getHandler()).getBoardName()) == null && ((OrganoPlateDevice) controller.getConnection().getHandler()).getTypeContactBoard() == 0){
							str = "no";
						}else{
							str = "an unknown";
						}
						JOptionPane.showMessageDialog(null, "The setup was created with " + (String) channelSettings.get(0) + " board but the connected Mimetas have " + str + " board.");
					}
				}
				// The setup's first mux setting becomes the only option when MuxConfig knows that
				// name; otherwise it falls back to PIA or the Cell-Z-scope 2 board.
				if( MuxConfig.isKnownBis(((String) channelSettings.get(0)))  ){
					optionNames = new String[]{(String) channelSettings.get(0)};
				}
				else{//PIA
					if("PIA".equals(channelSettings.get(0))){
						optionNames = new String[] {
								"PIA"
							};
					}
					else{//default is Cell-Z-scope 2 board
						optionNames = new String[] {
								"Cell-Z-scope 2"
						};
					}
				}
				
			}


		} else if (subDevice instanceof TvisDevice){
			optionNames = new String[] {
					"TVIS"
			};
		} else if (subDevice instanceof AbstractEisfeDevice) {
			optionNames = new String[] {
					"EISfe64ch1907"
			};
		} else if (parentSubDevice != null && parentSubDevice instanceof MeaDevice) {
			optionNames = new String[]{"MEA"};
		} else if (subDevice.getFirmwareInfo() != null && subDevice.getFirmwareInfo().getRevision() == 2) {
			// The extra id at index 3 holds flag bits; bits 2 and 4 choose between the MAIN PORT
			// layouts below. This branch casts to Isx3Device2, so any device with revision-2
			// firmware reaching it must be one.
			int options = subDevice.getFirmwareInfo().getExtraIds()[3];
			String extPortModule = ((Isx3Device2) subDevice).getExtPortAdapterName();
			String intMuxModule = ((Isx3Device2) subDevice).getInternalMuxName();
			// With neither flag set, the options come only from which modules are present. For
			// example, options 0, no external port adapter and no FixedChannelMux gives just MAIN
			// PORT.
			if ((options & 2)==0 &&
					(options & 4)==0) {
				if (extPortModule != null) {
					if (intMuxModule == null) {
						optionNames = new String[]{"MAIN PORT", extPortModule};
					} else {
						optionNames = new String[]{"MAIN PORT", extPortModule, intMuxModule};
					}
				} else  if (subDevice.getMuxConfig() instanceof FixedChannelMux) {
						optionNames = new String[]{
								"BiSfeHF1710"
						};
					} else {
						optionNames = new String[]{"MAIN PORT"};
					}
			} else {
				if (extPortModule != null) {
					// With flag 4 set, the third option is the internal mux name; otherwise it is
					// SECONDARY PORT. For example, options 4 with an adapter gives MAIN PORT, the
					// adapter name and the internal mux name.
					if ((options & 4)!=0) {
						optionNames = new String[]{"MAIN PORT", extPortModule, intMuxModule};
					} else {
						optionNames = new String[]{"MAIN PORT", extPortModule, "SECONDARY PORT"};
					}
				} else if (subDevice.getMuxConfig() instanceof FixedChannelMux) {
						optionNames = new String[]{
								"BiSfeHF1710"
						};
				} else if (((Isx3Device2) subDevice).getInternalMuxModule() == 3) {
					optionNames = new String[]{"MAIN PORT", "ORGANO PLATE"};
				} else {
					if ((options & 4)!=0) {
						optionNames = new String[]{"MAIN PORT", intMuxModule};
					} else {
						optionNames = new String[]{"MAIN PORT", "SECONDARY PORT"};
					}
				}
			}
		} else {
			// Devices matched by none of the above get the full generic list.
			optionNames = new String[]{"MAIN PORT", "MEA", "EXTMUX32", "MUX32", "MUX96", "EXT2"};
		}

		ChannelSelectionPanel2 channelSelectionPanel;
		if (subDevice instanceof OrganoPlateDevice) {
			channelSelectionPanel = new ChannelSelectionPanel2(subDevice, optionNames, OrganoPlateDevice.getDefaultMode());

		} else if (subDevice instanceof TvisDevice){
			channelSelectionPanel = new ChannelSelectionPanel2(subDevice, optionNames, TvisDevice.buildModeCommand());
		} else if (subDevice instanceof Eis64ChDevice) {
			channelSelectionPanel = new ChannelSelectionPanel2(subDevice, optionNames,
					Eis64ChDevice.getDefaultModes(), getExtensionMuxChannels(setup));
		} else if (subDevice.getMuxConfig() instanceof FixedChannelMux) {
			channelSelectionPanel = new ChannelSelectionPanel2(
					subDevice, optionNames, subDevice.getMuxConfig(), ((Isx3Device2) subDevice).getInternalMuxPortCount(),
					((Isx3Device2) subDevice).getInternalMuxChannelCount());
		} else {
			// Non-Isx3Device2 devices get zero internal mux ports and channels and a null measure
			// configuration.
			int internalMuxPortCount = 0;
			int internalMuxChannelCount = 0;
			int[] measureConfig = null;
			if (subDevice instanceof Isx3Device2) {
				internalMuxPortCount = ((Isx3Device2) subDevice).getInternalMuxPortCount();
				internalMuxChannelCount = ((Isx3Device2) subDevice).getInternalMuxChannelCount();
				measureConfig = subDevice.getMuxConfig().modes();
			}
		
			channelSelectionPanel = new ChannelSelectionPanel2(
					parentSubDevice, subDevice, optionNames, measureConfig,
					internalMuxPortCount, internalMuxChannelCount, getExtensionMuxChannels(setup));
		}
	
		return channelSelectionPanel;
	}

	/**
	 * Returns null when there is no setup or when its port settings are null or empty. Otherwise
	 * it gets one row per mux setting, copied and unboxed from the port settings at the same
	 * index. So it expects at least as many port-setting rows as mux settings.
	 */
	public static int[][] getExtensionMuxChannels(MeasurementSetup2 setup){
		int[][] extensionMuxChannels = null;
		if (setup!= null && setup.getPortSettings()!=null){
			if (setup.getPortSettings().size()>0){
				extensionMuxChannels = new int[setup.getMuxSettings().size()][];

				for (int i=0; i<extensionMuxChannels.length; i++) {
					Integer[] tmp = setup.getPortSettings().get(i);
					extensionMuxChannels[i] = new int[tmp.length];
					for (int j = 0; j<tmp.length; j++) {
						extensionMuxChannels[i][j] = tmp[j].intValue();
					}
				}
			}
		}
		
		return extensionMuxChannels;
	}
	/*
	 * Dialog
	 */
	
	private JCheckBox loopSetupsBox = new JCheckBox("Loop setups");
	private JCheckBox stitchSpectraBox = new JCheckBox("Stitch spectra");
	/**
	 * The repeat count starts at 0 and steps by 1 within 0 to 999.
	 */
	private SpinnerNumberModel repeatModel = new SpinnerNumberModel(0, 0, 999, 1);
	private JSpinner repeatSpinner = new JSpinner(repeatModel);

	private JLabel repeatLabel = new JLabel("Repeat:");
	
	private JPanel optionsPanel = new JPanel(new GridBagLayout());
	
	/**
	 * Set only by the constructor; it decides which dialog form showDialog shows.
	 */
	private boolean hasMultipleImpedanceSetups = false;
	/**
	 * Never assigned here, so the confirm dialog uses JOptionPane's default parent frame.
	 */
	private DeviceFrame owner = null;
	private String dialogTitle = "Measurement option";
	
	public LoopSetupsDialog(Object[] setups) {
		int countSetupsWithImpedance = 0;

		// The loop stops once a second impedance setup is found, since two are enough to set the
		// flag. For example, with three impedance setups only the first two are counted.
		for (int i=0; i<setups.length && countSetupsWithImpedance<=1; i++){
			if(setups[i] instanceof MeasurementSetup2){
				if (((MeasurementSetup2) setups[i]).isImpedanceEnabled()) {
					countSetupsWithImpedance++;
				}
			} else {
				// Entries of another type are only logged and do not count towards the total.
				MathDspUtils.printTimestamped("Setups not from the typ MeasurementSetUp3. Check LoopSetupsDialog.");
			}
		}
		
		if (countSetupsWithImpedance>1) {
			hasMultipleImpedanceSetups = true;
		}
		
		// The options are laid out only when several impedance setups exist; the panel is shown
		// only in that case.
		if (hasMultipleImpedanceSetups) {
			MathDspUtils.addToGridBag(optionsPanel, loopSetupsBox, 0, 0);
			MathDspUtils.addToGridBag(optionsPanel, stitchSpectraBox, 0, 1);
			MathDspUtils.addToGridBag(optionsPanel, repeatLabel, 1, 0);
			MathDspUtils.addToGridBag(optionsPanel, repeatSpinner, 2, 0);
		}
	}

	public boolean isLoopSetups(){
		return loopSetupsBox.isSelected();
	}
	
	public boolean isStitchSpectra() {
		return stitchSpectraBox.isSelected();
	}

	public int getRepeatCount() {
		// The cast holds because the model was built from int values, so the spinner value is an
		// Integer.
		return (Integer) repeatSpinner.getValue();
	}
	
	/**
	 * Returns the raw JOptionPane result for the caller to check. With several impedance setups
	 * the user sets all three options in the panel; otherwise only a yes/no/cancel question is
	 * asked.
	 */
	public int showDialog() {
		int op;
		if (hasMultipleImpedanceSetups) {
			op = JOptionPane.showConfirmDialog(owner, 
					optionsPanel,
					dialogTitle, JOptionPane.OK_CANCEL_OPTION);
		} else {

			op = JOptionPane.showConfirmDialog(owner, 
					"Loop setups?",
					"Measurement option", JOptionPane.YES_NO_CANCEL_OPTION);
			// OK_OPTION and YES_OPTION share a value in Swing, so answering Yes selects looping.
			// Stitching and the repeat count keep their defaults of false and 0.
			loopSetupsBox.setSelected(op == JOptionPane.OK_OPTION);
			
		}
		return op;
	}
}
