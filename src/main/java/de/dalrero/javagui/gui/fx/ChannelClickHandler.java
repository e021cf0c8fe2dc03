/*
 * Opens plots of one channel's stored impedance spectrum when the channel is double-clicked with
 * the primary button. Clicks with any other button, single clicks and handlers built with channel
 * index -1 do nothing. The spectrum is read from the timestamp directory joined with the spectrum
 * file name. The pressed modifier keys choose the layout: Shift+Ctrl plots real and imaginary
 * parts, Alt plots phase, Ctrl alone plots real against negated imaginary part, and no modifier
 * plots magnitude and phase. Every window takes its debug flag and icon from Analyzer's static
 * fields.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.plotter.Plotter;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class ChannelClickHandler implements EventHandler
{
	/**
	 * The value -1 marks a channel that must not open a plot; handle checks it before anything
	 * else.
	 */
	private int channelIndex;
	private String timeStampPath;
	/**
	 * File name of the spectrum, resolved against timeStampPath when a double-click is handled.
	 */
	private String pathSpecFinal;

	ChannelClickHandler(final int channelIndex, final String timeStampPath,
			final String pathSpecFinal)
	{
		this.channelIndex = channelIndex;
		this.timeStampPath = timeStampPath;
		this.pathSpecFinal = pathSpecFinal;
	}

	@Override
	public final void handle(final Event _event)
	{
		final MouseEvent event = (MouseEvent) _event;
		if (!event.getButton()
				.equals(MouseButton.PRIMARY))
		{
			return;
		}
		if (this.channelIndex == -1)
		{
			return;
		}
		// Only the second click of a double-click opens a window, so a single click reads no file.
		if (event.getClickCount() == 2)
		{
			String specPath = this.timeStampPath + File.separator
					+ this.pathSpecFinal;
			final FrequencySpectrum spec;
			// When readSpectrum returns null, the missing path is logged and no window opens.
			if ((spec = FrequencySpectrum.readSpectrum(specPath)) == null)
			{
				MathDspUtils.printTimestamped("spec not found " + specPath);
				return;
			}
			System.out.println("ChannelIndex : " + this.channelIndex);
			if (spec != null)
			{
				PlotWindow plotWindow;
				// Branch order decides which keys win. Shift+Ctrl is tested before Ctrl alone, so
				// the Re/-Im plot never opens while Shift is held. Alt is tested before Ctrl, so
				// Alt+Ctrl opens the phase plot.
				if (event.isShiftDown() && event.isControlDown())
				{// Z Re/Im Plot
					// The window title uses the first sub-channel, so getSubChannels() must return
					// at least one entry.
					plotWindow = MathDspUtils.createPlotterWindow(2,
							"Ch" + spec.getSubChannels()[0]);
					plotWindow.setDebug(Analyzer.debugEnabled);
					plotWindow.setIconImage(Analyzer.windowIcon.getImage());
					plotWindow.getPlotters()
							.get(0)
							.setCoordinateSystem(CoordinateSystem.xLog);
					Signal modZSig = new Signal(spec.getFrequencies(),
							spec.getReal(), "Data");
					// Each data signal has its connecting line turned off and stays visible as a
					// signal, so measured points are drawn without joining lines.
					plotWindow.updateSignal(0, modZSig);
					((Plotter) plotWindow.getPlotters()
							.get(0))
							.setLineVisible(0, false);
					plotWindow.getPlotters()
							.get(0)
							.setSignalVisible(0, true);
					plotWindow.getPlotters()
							.get(0)
							.setCaption("Real part");
					plotWindow.getPlotters()
							.get(1)
							.setCoordinateSystem(CoordinateSystem.xLog);
					modZSig = new Signal(spec.getFrequencies(), spec.getImag(),
							"Data");
					plotWindow.updateSignal(1, modZSig);
					((Plotter) plotWindow.getPlotters()
							.get(1))
							.setLineVisible(0, false);
					plotWindow.getPlotters()
							.get(1)
							.setSignalVisible(0, true);
					plotWindow.getPlotters()
							.get(1)
							.setCaption("Imaginary Part");
					plotWindow.getPlotters()
							.get(0)
							.setXAxisLabel("f [Hz]");
					plotWindow.getPlotters()
							.get(0)
							.setYAxisLabel("Re(Z) [\u2126]");
					plotWindow.getPlotters()
							.get(1)
							.setXAxisLabel("f [Hz]");
					plotWindow.getPlotters()
							.get(1)
							.setYAxisLabel("Im(Z) [\u2126]");
					return;
				}
				if (event.isAltDown())
				{
					// This message goes to standard output when the Alt branch runs.
					System.out.println("Alt Down");
					// Z Phase Plot
					plotWindow = MathDspUtils.createPlotterWindow(2,
							"Ch" + spec.getSubChannels()[0]);
					plotWindow.setDebug(Analyzer.debugEnabled);
					plotWindow.setIconImage(Analyzer.windowIcon.getImage());
					plotWindow.getPlotters()
							.get(1)
							.setCoordinateSystem(CoordinateSystem.xLog);
					Signal modZSig = new Signal(spec.getFrequencies(),
							spec.getPhaseDegrees(), "Data");
					plotWindow.updateSignal(1, modZSig);
					((Plotter) plotWindow.getPlotters()
							.get(1))
							.setLineVisible(0, false);
					plotWindow.getPlotters()
							.get(1)
							.setSignalVisible(0, true);
					MathUtil.logspace(
							MathUtil.min(spec.getFrequencies()),
							MathUtil.max(spec.getFrequencies()), 1001);
					plotWindow.getPlotters()
							.get(0)
							.setXAxisLabel("f [Hz]");
					plotWindow.getPlotters()
							.get(0)
							.setYAxisLabel("|Z| [\u2126]");
					plotWindow.getPlotters()
							.get(1)
							.setCaption("Phase");
					plotWindow.getPlotters()
							.get(1)
							.setXAxisLabel("f [Hz]");
					plotWindow.getPlotters()
							.get(1)
							.setYAxisLabel("\u03c6[\u00b0]");
					return;
				}
				if (event.isControlDown())
				{
					plotWindow = MathDspUtils.createPlotterWindow(1,
							"Ch" + spec.getSubChannels()[0]);
					plotWindow.setDebug(Analyzer.debugEnabled);
					plotWindow.setIconImage(Analyzer.windowIcon.getImage());
					// The real part goes on the x axis and the negated imaginary part on the y
					// axis, so a negative imaginary part plots above the axis. For example, Z =
					// 100 - 50j becomes the point (100, 50).
					Signal modZSig = new Signal(spec.getReal(),
							MathUtil.scale(spec.getImag(), -1.0), "Data");
					plotWindow.updateSignal(0, modZSig);
					((Plotter) plotWindow.getPlotters()
							.get(0))
							.setLineVisible(0, false);
					plotWindow.getPlotters()
							.get(0)
							.setSignalVisible(0, true);
					plotWindow.getPlotters()
							.get(0)
							.setXAxisLabel("Re(Z) [\u2126]");
					plotWindow.getPlotters()
							.get(0)
							.setYAxisLabel("-Im(Z) [\u2126]");
					return;
				}
				else
				{
					// No modifier key: magnitude goes in the upper plotter and phase in degrees in
					// the lower one, both on a logarithmic frequency axis.
					plotWindow = MathDspUtils.createPlotterWindow(2,
							"Ch" + spec.getSubChannels()[0]);
					plotWindow.setDebug(Analyzer.debugEnabled);
					plotWindow.setIconImage(Analyzer.windowIcon.getImage());
					plotWindow.getPlotters()
							.get(0)
							.setCoordinateSystem(CoordinateSystem.xLog);
					Signal modZSig = new Signal(spec.getFrequencies(),
							spec.getAbsoluteValues(), "Data");
					plotWindow.updateSignal(0, modZSig);
					((Plotter) plotWindow.getPlotters()
							.get(0))
							.setLineVisible(0, false);
					plotWindow.getPlotters()
							.get(0)
							.setSignalVisible(0, true);
					plotWindow.getPlotters()
							.get(0)
							.setCaption("(Absolute)");
					plotWindow.getPlotters()
							.get(1)
							.setCoordinateSystem(CoordinateSystem.xLog);
					modZSig = new Signal(spec.getFrequencies(),
							spec.getPhaseDegrees(), "Data");
					plotWindow.updateSignal(1, modZSig);
					((Plotter) plotWindow.getPlotters()
							.get(1))
							.setLineVisible(0, false);
					plotWindow.getPlotters()
							.get(1)
							.setSignalVisible(0, true);
					plotWindow.getPlotters()
							.get(1)
							.setCaption("(Phase)");
					// In debug mode, each plotter also gets a signal named "Data Raw" built from
					// the same magnitude or phase arrays.
					if (Analyzer.debugEnabled)
					{
						final Signal modZSigRaw = new Signal(
								spec.getFrequencies(), spec.getAbsoluteValues(),
								"Data Raw");
						final Signal phaseSigRaw = new Signal(
								spec.getFrequencies(), spec.getPhaseDegrees(),
								"Data Raw");
						plotWindow.updateSignal(0, modZSigRaw);
						plotWindow.updateSignal(1, phaseSigRaw);
					}
					plotWindow.getPlotters()
							.get(0)
							.setXAxisLabel("f [Hz]");
					plotWindow.getPlotters()
							.get(0)
							.setYAxisLabel("|Z| [\u2126]");
					plotWindow.getPlotters()
							.get(1)
							.setXAxisLabel("f [Hz]");
					plotWindow.getPlotters()
							.get(1)
							.setYAxisLabel("\u03c6[\u00b0]");
					return;
				}
			}
		}
	}
}
