/*
 * Starts an nEIT measurement when its event fires, or stops a running one: if the device view's
 * toggle button is already selected, it is deselected and nothing else happens. Otherwise the
 * controller's measurement inputs must validate, and its pulse inputs too when the stimulator is
 * selected. A MeasurementSetup3 is then filled from the controller's fields, check boxes and combo
 * boxes, added to the device view's data, and the measurement is started through the device view's
 * controller. Any exception while building the setup is logged and stops the start.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.gui.MeasurementSetupPanel;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;

import javafx.event.Event;
import javafx.event.EventHandler;

final class NeitMeasurementStartHandler
implements EventHandler
{
private MeasurementSettingsPanel_nEITController controller;

NeitMeasurementStartHandler(MeasurementSettingsPanel_nEITController cont)
{
	controller = cont;
}

@Override
public final void handle(Event event)
{
	if (((MeasurementSetupPanel)controller.mainController.getMainWindow().getDeviceView()).getToggleButton().isSelected())
	{
		((MeasurementSetupPanel)controller.mainController.getMainWindow().getDeviceView()).getToggleButton().setSelected(false);
		return;
	}

	if ((!controller.validateMeasurementInputs()) || ((controller.checkBoxUseStimulator.isSelected()) && (!controller.validatePulseInputs()))) {
		return;
	}
	String modeString = "EIT";
	int[][] excitationPattern = null;
	MeasurementSetup3 setup = null;
	// Samples for the whole run: both values are truncated to int, multiplied, divided by 1000,
	// then 49 is added. 1000 Hz for 2000 ms gives 2000 + 49 = 2049, which is later passed as the
	// burst count.
	int newTotalSamples = (int)controller.getDataRate() * (int)controller.getTimeMillis() / 1000;
	newTotalSamples += 49;

	int[][] channels = controller.channelSelectionPanel.getCurrentExcitationSetting();
	ChannelGroupConfig[] channelGroupConfig = controller.channelSelectionPanel.getChannelGroups();
	int[] currentChannels = controller.channelSelectionPanel.getCurrentExcitationSetting()[0];
	// Channels 1 to channelCount are all measured; a count of 0 leaves the list empty.
	ArrayList channelsToMeasure = new ArrayList();
	for (int i = 0; i < controller.channelCount; i++) {
		channelsToMeasure.add(Integer.valueOf(i + 1));
	}
	try
	{
		setup = new MeasurementSetup3(controller.device, 0, -1, modeString, excitationPattern, 0, 1, 0, channels, controller.channelCount);

		setup.setName("setup");
		setup.setNeitModusEnabled(true);
		setup.setAdcRange(3);
		setup.setDataRate(controller.getDataRate());
		// The same frequency is passed twice, and the amplitude is multiplied by 1e3 before use.
		setup.addBlock(controller.getFrequencyHz(), controller.getFrequencyHz(), 1, 0, controller.getDataRate(), controller.getAmplitude() * 1e3, 0, 0.0, 0.0, 0.0);

		setup.setMeasurementChannels(channelsToMeasure);
		setup.setChannelOrder(currentChannels);
		setup.setChannelGroups(channelGroupConfig);
		setup.setMeasurementTimeMs(controller.getTimeMillis());
		setup.setAuxDataEnabled(controller.checkBoxUseAuxData.isSelected());
		setup.setTimeDataEnabled(controller.checkBoxUseTimeData.isSelected());
		setup.setAuxPlotEnabled(controller.checkBoxPlotAuxData.isSelected());
		setup.setTimePlotEnabled(controller.checkBoxPlotTimeData.isSelected());
		setup.setEitPlotEnabled(controller.checkBoxPlotEitData.isSelected());
		setup.setUseEitMeasurement(controller.checkBoxEIT.isSelected());
		// The second channel is read only when EIT plotting is on, so the combo box needs a
		// selection only then.
		if (controller.checkBoxPlotEitData.isSelected()) {
			setup.setChannel2nd(controller.cbEitChannel.getSelectionModel().getSelectedItem().intValue());
		}
		setup.setLinkedFlag(controller.checkbBinaryFile.isSelected());
		double setupGain = 0.0D;
		// The advanced mode entry leaves the gain at 0. Any other entry is parsed as a number, and
		// non-numeric text throws into the catch below, which stops the start.
		if (!controller.comBoxGain.getValue().equals(MeasurementSetup3.ADVANCED_MODE)) {
			setupGain = Double.parseDouble(controller.comBoxGain.getValue());
		}
		setup.setGain(setupGain);
		// Combo index 0 maps to ADC range 1, replacing the range set above.
		setup.setAdcRange(controller.comBoxADCRange.getSelectionModel().getSelectedIndex() + 1);

		setup.setSwitchType(MeasurementSetup3.SwitchType.REED_RELAY);
		setup.setMeasureMode(MeasurementSetup3.MeasureMode.DIFFERENTIAL_SKIP_0);
		setup.setBoundary(MeasurementSetup3.Boundary.INTERNAL);

		setup.setStimulator2nd(controller.checkBoxUseStimulator.isSelected(), controller.getPulseWidth(), controller.getPulseHeight(), controller.getPulseFrequency());
		setup.setBurstCount(newTotalSamples);
	}
	catch (Exception ex) {
		MathDspUtils.printTimestamped("Exception in btnStartMeasurementOnActionEvent " + ex.toString());
		return;
	}
	// The start is refused with a message if the device view is not a MeasurementSetupPanel.
	if (!(controller.mainController.getMainWindow().getDeviceView() instanceof MeasurementSetupPanel))
	{
		System.err.println("Controllpanel ist not ControllPanel_EiTSystem");
		return;
	}
	// The setup must be the current one before the measurement starts. Selecting the button and
	// starting come last, once everything is ready (as the panel's own measure button does).
	controller.mainController.getMainWindow().getDeviceView().getData().addSetup(setup);
	controller.setMeasuring(true);
	((MeasurementSetupPanel)controller.mainController.getMainWindow().getDeviceView()).getToggleButton().setSelected(true);
	((MeasurementSetupPanel)controller.mainController.getMainWindow().getDeviceView()).getController().startMeasurement();
}
}
