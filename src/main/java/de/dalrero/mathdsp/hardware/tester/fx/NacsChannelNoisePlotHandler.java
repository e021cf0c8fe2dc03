package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.utility.ChannelSelectPanel;

import java.util.Vector;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * A click on a channel label opens the noise plot of that channel: all its measured spectra
 * against the reference spectrum.
 */
final class NacsChannelNoisePlotHandler implements EventHandler {
	private Vector<FrequencySpectrum[]> measuredSpecs;
	private int channel;
	private FrequencySpectrum[] specsRef;

	NacsChannelNoisePlotHandler(Vector<FrequencySpectrum[]> measuredSpecs, int channel, FrequencySpectrum[] specsRef) {
		this.measuredSpecs = measuredSpecs;
		this.channel = channel;
		this.specsRef = specsRef;
	}

	@Override
	public final void handle(Event event) {
		// One spectrum per stored measurement: with 5 measurements the plot gets 5 spectra of the
		// chosen channel.
		FrequencySpectrum[] specs = new FrequencySpectrum[measuredSpecs.size()];
		for (int i = 0; i < specs.length; i++) {
			specs[i] = measuredSpecs.get(i)[channel];
		}
		// A null reference array means no reference curve; otherwise this channel's reference
		// entry is used.
		NacsTesterFx.makeNoisePlot(specs, ChannelSelectPanel.channelLabel(channel), specsRef == null ? null : specsRef[channel]).showWindow();
	}
}
