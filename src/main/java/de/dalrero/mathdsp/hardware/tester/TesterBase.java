/*
 * Base for testers that declares sending and signal creation as abstract and builds two operations
 * on them. showTimeDataDialog runs on its own thread and builds a parameter form from the device's
 * frequency list, channel ports or panel, and range names. It shows the form until the input is
 * accepted or cancelled and passes the parsed values to createSignal. applySetup sends an output
 * enable command, one frequency scan command per setup entry and then the device's electrode
 * commands, in that order.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.AdcInfoReader;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.ChannelSelectPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javafx.scene.control.ToggleButton;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public abstract class TesterBase {

	public abstract Connection getTransceiver();
	public abstract boolean send(int[] cmds);
	protected abstract boolean send(byte[][] cmds);
	protected abstract Signal createSignal(double start, double step, double amp, int count, int cha, int range, double delay, boolean phaseCorr, double factor, boolean useValueAsStart);

	/**
	 * b is the toggle that started the test, either a Swing JToggleButton or a JavaFX
	 * ToggleButton, and is deselected only on cancel; dev must not be null, since getAdcCommands
	 * is called on it before any null check.
	 */
	protected final void showTimeDataDialog(final Device dev, final JFrame frame, final Object b){

		new Thread("TimeDataTest5"){

			public final void run() {

				JTextField fddsField = new JTextField("1000");
				JComboBox<Double> fadcField;
				Double[] fadcitems = null;
				// ADC frequencies come from the device's ADC commands when present, otherwise from
				// the OrganoPlateDevice bank handler, copied into a Double array. The list needs
				// at least 15 entries, since index 14 is selected.
				if(dev.getAdcCommands()!=null)
					fadcitems = dev.getAdcCommands().getFrequencies();
				else if(dev instanceof OrganoPlateDevice){
					fadcitems = new Double[((OrganoPlateDevice) dev).getBankHandler().getAdcFrequencies().length];
					for(int i=0; i<fadcitems.length; i++)
						fadcitems[i] = ((OrganoPlateDevice) dev).getBankHandler().getAdcFrequencies()[i];
				}
				(fadcField = new JComboBox<Double>(fadcitems)).setSelectedIndex(14);
				JTextField sampleField = new JTextField("10000");
				JTextField fampField = new JTextField("0.1");
				JTextField pointDelayField = new JTextField("0");
				String AMPUNITVOLTAGE = "V", AMPUNITCURRENT = "A";
				JComboBox<String> ddsAmpUnitBox;
				((BasicComboBoxRenderer) (ddsAmpUnitBox = new JComboBox<String>(new String[]{AMPUNITVOLTAGE, AMPUNITCURRENT})).getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
				((JTextField)ddsAmpUnitBox.getEditor().getEditorComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
				// The unit box is shown only for an AdcInfoReader mux config but is read in every
				// case, with V selected by default.
				ddsAmpUnitBox.setEditable(true);
				ddsAmpUnitBox.setPreferredSize(new Dimension(50, 20));
				JComboBox<String> channelBox = null;
				ChannelSelectPanel channelPanel = null;
				// Contact board 4 of an OrganoPlateDevice selects channels on a panel; every other device
				// uses the fixed port names.
				if(dev instanceof OrganoPlateDevice && ((OrganoPlateDevice)dev).getTypeContactBoard()==4){
					channelPanel = new ChannelSelectPanel();
					channelPanel.enableControls(true);
				}else{
					channelBox = new JComboBox<String>(new String[]{"MAIN PORT", "MEA", "EXT2"});
				}
				JComboBox<String> rangeBox;
				// Range names come from the mux config when the device has one, otherwise from
				// three fixed names.
				if(dev!=null && dev.getMuxConfig()!=null)
					rangeBox = new JComboBox<String>(dev.getMuxConfig().rangeNames());
				else
					rangeBox = new JComboBox<String>(new String[]{"100", "10k", "1M"});
				JCheckBox showVoltageBox = new JCheckBox("voltage", true);
				JCheckBox showCurrentBox = new JCheckBox("current", false);
				// The group allows only one of voltage and current to be selected at a time; only
				// the current box's state reaches createSignal.
				ButtonGroup group = new ButtonGroup();
				group.add(showVoltageBox);
				group.add(showCurrentBox);

				JPanel panel = new JPanel(new GridBagLayout());
				MathDspUtils.addToGridBag(panel, new JLabel("Channel"), 0, 0);
				if(dev instanceof OrganoPlateDevice && ((OrganoPlateDevice)dev).getTypeContactBoard()==4){
					MathDspUtils.addToGridBag(panel, channelPanel, 1, 0);
				}else{
					MathDspUtils.addToGridBag(panel, channelBox, 1, 0);
				}
				MathDspUtils.addToGridBag(panel, new JLabel("Range"), 0, 1);
				MathDspUtils.addToGridBag(panel, rangeBox, 1, 1);
				MathDspUtils.addToGridBag(panel, new JLabel("fDDS[Hz]"), 0, 2);
				MathDspUtils.addToGridBag(panel, fddsField, 1, 2);
				MathDspUtils.addToGridBag(panel, new JLabel("fADC[Hz]"), 0, 3);
				MathDspUtils.addToGridBag(panel, fadcField, 1, 3);
				MathDspUtils.addToGridBag(panel, new JLabel("SampleCount"), 0, 4);
				MathDspUtils.addToGridBag(panel, sampleField, 1, 4);
				MathDspUtils.addToGridBag(panel, new JLabel("Amp"), 0, 5);
				MathDspUtils.addToGridBag(panel, fampField, 1, 5);
				if(dev!=null && dev.getMuxConfig()!=null && dev.getMuxConfig() instanceof AdcInfoReader){
					MathDspUtils.addToGridBag(panel, new JLabel(" "), 2, 5);
					MathDspUtils.addToGridBag(panel, ddsAmpUnitBox, 3, 5);
				}
				MathDspUtils.addToGridBag(panel, new JLabel("PointDelay[\u00b5s]"), 0, 6);
				MathDspUtils.addToGridBag(panel, pointDelayField, 1, 6);
				// Contact board 4 hides the voltage/current choice, which leaves current
				// unselected.
				if(! (dev instanceof OrganoPlateDevice && ((OrganoPlateDevice)dev).getTypeContactBoard()==4) ){
					MathDspUtils.addToGridBag(panel, showVoltageBox, 0, 7);
					MathDspUtils.addToGridBag(panel, showCurrentBox, 1, 7);
				}
				double fdds = 0, fadc = 0, amp = 0;
				int sampleCount = 0, channel = 0;

				boolean showDialog = true;
				// The dialog repeats until exactly one channel is chosen on contact board 4; malformed
				// numbers throw NumberFormatException and end the thread.
				while(showDialog){

					// Cancelling or closing the dialog deselects b and returns, so createSignal is
					// not called.
					if(JOptionPane.showConfirmDialog(frame, panel, "TimeDataTest5",
							JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
						if(b instanceof JToggleButton) ((JToggleButton)b).setSelected(false);
						else if(b instanceof ToggleButton) ((ToggleButton)b).setSelected(false);
						return;
					}
					fdds = Double.parseDouble(fddsField.getText());
					fadc = (Double) fadcField.getSelectedItem();
					sampleCount = Integer.parseInt(sampleField.getText());
					amp = Double.parseDouble(fampField.getText());
					if(dev instanceof OrganoPlateDevice && ((OrganoPlateDevice) dev).getTypeContactBoard()==4){
						int[] channels = channelPanel.getSelectedChannels();
						// With zero or several selected channels an error is shown, and the same
						// panel with its entries kept appears again.
						if(channels.length!=1){
							JOptionPane.showMessageDialog(frame, "Please select only one channel.", "Error", JOptionPane.ERROR_MESSAGE);
							continue;
						}
						channel = channels[0];
					}else{
						channel = CommandFactory.parseChannel(channelBox.getSelectedItem().toString());
					}
					showDialog = false;
				}
				// Range and point delay are parsed only after the loop; the point delay is passed
				// on unchanged.
				int range = CommandFactory.parseRef(rangeBox.getSelectedItem().toString());
				double pointDelay = Double.parseDouble(pointDelayField.getText());
				int mode = MeasurementSetup2.DEFAULT_MODE;
				double factor=0;
				// Choosing A sets factor to MeasurementSetup2.MODE_SECONDARY; any other entry,
				// including typed text, leaves it 0.
				if(AMPUNITCURRENT.equals(ddsAmpUnitBox.getSelectedItem()))factor=MeasurementSetup2.MODE_SECONDARY;
				// Arguments follow createSignal's parameter order: fdds as start, fadc as step,
				// the current box as phaseCorr, and useValueAsStart false.
				createSignal(fdds, fadc, amp, sampleCount, channel, range, pointDelay, showCurrentBox.isSelected(), factor, false);

			}
		}.start();
	}
	
	/**
	 * The setup arrays are read by index up to the precision array's length, so the start, stop,
	 * step, scale, point delay and phase sync arrays must be at least that long.
	 */
	public final void applySetup(MeasurementSetup2 msetup, CommandFactory com1, Isx3Device2 device){
		
		int[] com;
		send(CommandFactory.enableOutput());
		
		// Only the first amplitude is used, divided by 1000 for every scan: 100 becomes 0.1.
		final double ampSetting = msetup.getAmplitudes()[0]/1000d;
		final double[] fMin = msetup.getStartFrequencies();
		final double[] fMax = msetup.getStopFrequencies();
		final int[] fSteps = msetup.getStepCounts();
		final int[] fScale = msetup.getScaleTypes();
		final double[] fPrec = msetup.getPrecisions();
		final double[] pointDelay = msetup.getPointDelays();
		final double[] phaseSync = msetup.getPhaseSyncs();
		
		for(int i=0; i<fPrec.length; i++){
			// Phase sync is on only for a value of exactly 1.
			boolean usePhaseSync = phaseSync[i]==1d;
			// Point delays are multiplied by 1E6 and truncated to int: 0.5 becomes 500000.
			com = CommandFactory.buildFrequencyScanWithPhase(fMin[i], fMax[i], fSteps[i], fScale[i], fPrec[i], ampSetting, (int)(pointDelay[i]*1E6), usePhaseSync);
			send(com);
		}
		send(device.getElectrodeCommands(msetup));
	}
}
