/*
 * Turns mouse clicks on an analyzer's channel labels into selection changes, a two-channel context
 * menu and, on a primary double-click, a fitted impedance plot. The selection, the anchor cell for
 * range selection and every per-channel array are held by the Analyzer and shared by all handlers,
 * so each click first updates that shared state and then reads it back. When exactly two channels
 * are selected, their 1-based numbers and the active bank are handed to three menu-item handlers.
 * A double-click loads the channel's spectrum file, fits it and opens a plot window chosen by the
 * channel's fit flag and the modifier keys.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.plotter.Plotter;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.GridSelectionPanel;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class LabelClickHandler implements EventHandler {

    /**
     * Label this handler belongs to; it is added to, removed from or made the only member of the
     * shared selection, and it takes the focus on every click except a plain right-click.
     */
    private Label label;
    /**
     * Channel position used to index rowIndices, columnIndices, fitFlags, channelIds, channelBanks
     * and the paramA/paramB arrays, and passed 0-based to channelName and channelCaption.
     */
    private int index;
    /**
     * Shared analyzer whose selection, anchor cell, per-channel arrays and data directory are read
     * and changed here; the menu-item handlers get it through this field.
     */
    final Analyzer analyzer;

    /**
     * label is the label this handler is attached to. index is its channel position, which indexes
     * the per-channel arrays of the analyzer. A value of -1 stops the double-click plot branch.
     */
    LabelClickHandler(final Analyzer analyzer, final Label label, final int index) {
        this.analyzer = analyzer;
        this.label = label;
        this.index = index;
    }

    /**
     * Runs in three stages: update the selection from button and modifiers, rebuild the
     * two-channel context menu from the resulting selection, and, only for a primary double-click,
     * load, fit and plot this channel's spectrum.
     */
    @Override
    public final void handle(final Event event) {
        // The handler is registered as a raw EventHandler, so the event is cast; anything other
        // than a MouseEvent ends in a ClassCastException here.
        final MouseEvent mouseEvent = (MouseEvent) event;
        // A right-click without Ctrl empties the selection and returns at once, so no context menu
        // is built for it and the double-click branch is never reached.
        if (mouseEvent.getButton() == MouseButton.SECONDARY && !mouseEvent.isControlDown()) {
            this.analyzer.gridSelection.getSelectedLabels().clear();
            return;
        } else {
            this.label.requestFocus();
            // Reaching this test with the secondary button means Ctrl is held, since a right-click
            // without Ctrl has already returned; such a click only adds the label and never
            // removes it.
            if (mouseEvent.getButton().equals(MouseButton.SECONDARY)) {
                if (!this.analyzer.gridSelection.getSelectedLabels().contains(this.label)) {
                    this.analyzer.gridSelection.getSelectedLabels().add(this.label);
                }
            } else if (mouseEvent.isControlDown()) {
                if (!this.analyzer.gridSelection.getSelectedLabels().contains(this.label)) {
                    this.analyzer.gridSelection.getSelectedLabels().add(this.label);
                } else {
                    this.analyzer.gridSelection.getSelectedLabels().remove(this.label);
                }
            } else if (mouseEvent.isShiftDown()) {
                this.analyzer.gridSelection.getSelectedLabels().clear();
                final int start = this.analyzer.columnIndices[this.index];
                final int end = this.analyzer.rowIndices[this.index];
                // The row index of this cell goes in as end and the column index as start, in that
                // argument order; the range helper fills the cleared selection list using
                // coordsToChannel and channelLabels.
                GridSelectionPanel.selectRange(this.analyzer.lastCell, end, start, false, this.analyzer.coordsToChannel,
                        this.analyzer.channelLabels, this.analyzer.gridSelection.getSelectedLabels());
            } else {
                this.analyzer.lastCell.row = this.analyzer.rowIndices[this.index];
                this.analyzer.lastCell.column = this.analyzer.columnIndices[this.index];
                if (this.analyzer.gridSelection.getSelectedLabels().size() != 0) {
                    this.analyzer.gridSelection.getSelectedLabels().clear();
                }
                this.analyzer.gridSelection.getSelectedLabels().add(this.label);
            }
        }
        // One slot per selected label; the numbers are read from the labels' tooltips, so they are
        // 1-based channel numbers, not positions in channelLabels.
        final int[] chanels = new int[this.analyzer.gridSelection.getSelectedLabels().size()];
        // Copied into a list to get index access; the channel order follows the iteration order of
        // the selection collection, which decides which channel is the numerator in the menu
        // texts.
        final ArrayList<Label> selectedChannelsArrayList = new ArrayList<Label>(
                this.analyzer.gridSelection.getSelectedLabels());
        int selectedBankFinal = this.analyzer.selectedBank;
        // the tooltip of each channel label holds its 1-based channel number
        for (int i = 0; i < selectedChannelsArrayList.size(); ++i) {
            // Integer.parseInt throws NumberFormatException if a tooltip does not hold a plain
            // integer, which would end the handler before any menu or plot is made.
            chanels[i] = Integer.parseInt(selectedChannelsArrayList.get(i).getTooltip().getText());
        }
        // A selectedBank of -1 means no bank is chosen; bank 0 is then used for the menu handlers
        // and for the measurement index lookup below.
        if (selectedBankFinal == -1) {
            selectedBankFinal = 0;
        }
        final int selectedBankToBeAppliedFinal = selectedBankFinal;
        // Both names stay "No data" unless at least two channels are selected; only the first two
        // selected channels are ever named.
        final String[] names = { "No data", "No data" };
        if (chanels.length > 1) {
            // Tooltip numbers are 1-based, so 1 is subtracted: a tooltip of "5" gives
            // channelName(4).
            names[0] = this.analyzer.channelName(chanels[0] - 1);
            names[1] = this.analyzer.channelName(chanels[1] - 1);
        }
        final ContextMenu contextMenu = new ContextMenu();
        // With channels A and B, item1 reads "A/B" and item2 reads "B/A"; item3 and item4 name B
        // before A.
        final MenuItem item1 = new MenuItem(names[0] + "/" + names[1]);
        final MenuItem item2 = new MenuItem(names[1] + "/" + names[0]);
        final CheckMenuItem item3 = new CheckMenuItem(
                "Enable Compensation by Transfer Func. Para. Capa. using " + names[1] + " and " + names[0]);
        final CheckMenuItem item4 = new CheckMenuItem(
                "Enable Compensation by Transfer Func. using " + names[1] + " and " + names[0]);
        // item3 shows as checked only while both entries of the static transferCache are set.
        if (Analyzer.transferCache[0] != null && Analyzer.transferCache[1] != null) {
            item3.setSelected(true);
        } else {
            item3.setSelected(false);
        }
        // item4 shows as checked only while the first transferCache entry is set and the second is
        // empty, so item3 and item4 are never both checked.
        if (Analyzer.transferCache[0] != null && Analyzer.transferCache[1] == null) {
            item4.setSelected(true);
        } else {
            item4.setSelected(false);
        }
        // All three handlers are built on every click, with the selected channel numbers and the
        // bank after the -1 fallback; they are only attached when exactly two channels are
        // selected.
        final SpectrumRatioPlotHandler ratioHandler = new SpectrumRatioPlotHandler(this, chanels, selectedBankToBeAppliedFinal);
        final FitPlotHandler fitPlotHandler = new FitPlotHandler(this, chanels, selectedBankToBeAppliedFinal);
        // One TransferFunctionHandler instance is shared by item3 and item4 and is given item3, so
        // both items act through the same object.
        final TransferFunctionHandler transferFunctionHandler = new TransferFunctionHandler(this, chanels, item3);
        // The menu is only filled for exactly two channels; with one or three or more selected it
        // stays empty and is not attached.
        if (chanels.length == 2) {
            item1.setOnAction(ratioHandler);
            item2.setOnAction(fitPlotHandler);
            item3.setOnAction(transferFunctionHandler);
            item4.setOnAction(transferFunctionHandler);
            contextMenu.getItems().addAll(item1);
            contextMenu.getItems().addAll(item2);
            contextMenu.getItems().addAll(item3);
            contextMenu.getItems().addAll(item4);
            // The filled menu is attached to this channel's label only when Analyzer.debugEnabled
            // is set, so without it the two-channel actions are not reachable from this click.
            if (Analyzer.debugEnabled) {
                this.analyzer.channelLabels[this.index].setContextMenu(contextMenu);
            }
        }
        // Plotting requires a primary-button double-click on a label that has a channel position;
        // the selection changes above have already happened by the time this runs.
        if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && this.index != -1 && mouseEvent.getClickCount() == 2) {
            // A fit flag of 0.0 means no plot at all; -1.0 leads to the no-fit plots below and any
            // other value to the fitted plots.
            if (this.analyzer.fitFlags[this.index] == 0.0) {
                return;
            }
            final int[] indices;
            // With mapped banks, the index set of the mapped bank is cloned before element 1 is
            // replaced by this channel's offset. Writing into the array without the clone would
            // change the shared entry in measurementIndices for every later lookup.
            if (this.analyzer.useTimepointIndex) {
                // Row selectedBankToBeAppliedFinal of timepointMeasurements maps the bank to a
                // measurement; only its first element is used, as the row of measurementIndices to
                // copy.
                final int[] bankMapping = this.analyzer.timepointMeasurements[selectedBankToBeAppliedFinal];
                indices = this.analyzer.measurementIndices[bankMapping[0]].clone();
                indices[1] = this.analyzer.channelIds[this.index];
            } else {
                // Without mapping the shared array is used as it is; it is read here and not
                // written.
                indices = this.analyzer.measurementIndices[selectedBankToBeAppliedFinal];
            }
            final int[] spectrumIndices = indices;
            String channelName = this.analyzer.channelName(this.index);
            // The spectrum file name is derived once from the index set and the primary channel
            // directory, and that same name is reused for the fallback and neighbour lookups.
            final String spFileName = MeasurementSetupCollection.getSpectrumFileName(spectrumIndices,
                    this.analyzer.dataDir + File.separator + this.analyzer.gridSelection.getContactBoardName() + " "
                            + channelName + File.separator);
            // Path relative to dataDir: "<contact board> <channel name>" as a directory, then the
            // spectrum file name.
            String filename = this.analyzer.gridSelection.getContactBoardName() + " " + channelName + File.separator
                    + spFileName;
            // When no file exists under the primary channel name, the name from organoPlateBoard is
            // tried with the same spectrum file name. Without organoPlateBoard, or if the second path is
            // also missing, an error is logged and nothing is plotted.
            if (!new File(this.analyzer.dataDir + File.separator + filename).exists()) {
                if (this.analyzer.organoPlateBoard == null) {
                    MathDspUtils.printTimestamped("Error: spec file could not found under " + filename);
                    return;
                }
                // fall back to the alternative channel name
                channelName = this.analyzer.organoPlateBoard.channelCaption(this.index);
                filename = this.analyzer.gridSelection.getContactBoardName() + " " + channelName + File.separator
                        + spFileName;
                if (!new File(this.analyzer.dataDir + File.separator + filename).exists()) {
                    MathDspUtils.printTimestamped("Error: spec file could not found under " + filename);
                    return;
                }
            }
            // Absolute path of whichever candidate was found to exist; it is also the path logged
            // if reading fails.
            final String finalSpectrumFilename = this.analyzer.dataDir + File.separator + filename;
            final FrequencySpectrum spectrum = FrequencySpectrum.readSpectrum(finalSpectrumFilename);
            // readSpectrum returns null on a failed read; that is logged and nothing is plotted.
            if (spectrum == null) {
                MathDspUtils.printTimestamped("Exception for reading file " + finalSpectrumFilename);
                return;
            }
            // Console trace of the 1-based channel number, the name actually used for the file and
            // the 1-based bank number from channelBanks.
            System.out.println(", channel : " + (this.index + 1) + ", channelName : " + channelName + ", banknumber : "
                    + (this.analyzer.channelBanks[this.index] + 1));
            final Object[] fitResult;
            // Three fit choices: with compensation on, a neighbour spectrum or the bank transfer
            // function; with bank settings, the bank transfer function; otherwise no transfer
            // function at all.
            if (Analyzer.compensationEnabled) {
                FrequencySpectrum neighbourSpectrum = null;
                // 0 means the neighbour spectrum is used as initial data; 1 means the bank
                // transfer function is used. Odd positions always take 1.
                int useBankTransferFunction = 0;
                int neighbourChannel = -1;
                // even channels are compensated with the spectrum of the following channel
                if (this.index % 2 == 0) {
                    // Example: index 4 gives neighbourChannel 6, so the lookups below use
                    // channelName(5), the next channel. Odd positions have no neighbour here.
                    neighbourChannel = this.index + 1 + 1;
                } else {
                    useBankTransferFunction = 1;
                }
                if (useBankTransferFunction == 0) {
                    // The neighbour file is looked up like the main file: the channel name first,
                    // then the organoPlateBoard name. Both lookups are given neighbourChannel - 1,
                    // since neighbourChannel holds the 1-based number of the following channel.
                    String filenameFWD = this.analyzer.gridSelection.getContactBoardName() + " "
                            + this.analyzer.channelName(neighbourChannel - 1) + File.separator + spFileName;
                    if (!new File(this.analyzer.dataDir + File.separator + filenameFWD).exists()) {
                        if (this.analyzer.organoPlateBoard == null) {
                            useBankTransferFunction = 1;
                        } else {
                            final String channelName2 = this.analyzer.organoPlateBoard.channelCaption(neighbourChannel - 1);
                            filenameFWD = this.analyzer.gridSelection.getContactBoardName() + " " + channelName2
                                    + File.separator + spFileName;
                            if (!new File(this.analyzer.dataDir + File.separator + filenameFWD).exists()) {
                                useBankTransferFunction = 1;
                            }
                        }
                    }
                    // Any failed neighbour lookup has already set the flag to 1; a null result
                    // from readSpectrum also switches to the bank transfer function, so a missing
                    // neighbour never aborts the plot.
                    final String finalSpectrumFilenameFWD = this.analyzer.dataDir + File.separator + filenameFWD;
                    neighbourSpectrum = FrequencySpectrum.readSpectrum(finalSpectrumFilenameFWD);
                    if (neighbourSpectrum == null) {
                        useBankTransferFunction = 1;
                    }
                }
                if (useBankTransferFunction != 0) {
                    try {
                        // The transfer function is chosen by this channel's bank from
                        // channelBanks, not by the selected bank.
                        final RationalTransferFunction transferFunction = this.analyzer.bankTransferFunctions[this.analyzer.channelBanks[this.index]];
                        // The fit is restricted by the static Analyzer.freqCutFitting; an
                        // exception ends the handler after logging, and no window is opened.
                        fitResult = this.analyzer.fitSpectrum(spectrum, Analyzer.freqCutFitting, transferFunction);
                    } catch (Exception e) {
                        MathDspUtils.printTimestamped("Exception for fitChipDataNew. " + e.getMessage());
                        return;
                    }
                } else {
                    try {
                        // Here the neighbour spectrum is passed in place of a transfer function.
                        fitResult = this.analyzer.fitSpectrumWithInitial(spectrum, Analyzer.freqCutFitting,
                                neighbourSpectrum);
                    } catch (Exception e) {
                        MathDspUtils.printTimestamped("Exception for fitChipDataNew.");
                        return;
                    }
                }
            } else if (this.analyzer.useBankSettings) {
                try {
                    final RationalTransferFunction transferFunction = this.analyzer.bankTransferFunctions[this.analyzer.channelBanks[this.index]];
                    fitResult = this.analyzer.fitSpectrum(spectrum, Analyzer.freqCutFitting, transferFunction);
                } catch (Exception e) {
                    MathDspUtils.printTimestamped("Exception for fitChipDataNew.");
                    return;
                }
            } else {
                // A null transfer function is passed on purpose when neither compensation nor bank
                // settings are on.
                final RationalTransferFunction transferFunction = null;
                try {
                    fitResult = this.analyzer.fitSpectrum(spectrum, Analyzer.freqCutFitting, transferFunction);
                } catch (Exception e) {
                    MathDspUtils.printTimestamped("Exception for fitChipDataNew.");
                    return;
                }
            }
            // The fit result is used as a fixed layout: element 0 the electrode model, element 1
            // the spectrum plotted as "Fit Initial", element 2 the spectrum plotted as "Data".
            final ElectrodeModel em = (ElectrodeModel) fitResult[0];
            final FrequencySpectrum fitted = (FrequencySpectrum) fitResult[1];
            final FrequencySpectrum processed = (FrequencySpectrum) fitResult[2];
            // The "Fit" curves are not drawn from em but from the stored per-channel parameters
            // paramA0..2 and paramB0..2, evaluated at the frequencies of the fitted spectrum.
            final double[] paramsA = { this.analyzer.paramA0[this.index], this.analyzer.paramA1[this.index],
                    this.analyzer.paramA2[this.index] };
            final double[] paramsB = { this.analyzer.paramB0[this.index], this.analyzer.paramB1[this.index],
                    this.analyzer.paramB2[this.index] };
            final FrequencySpectrum spec = new FrequencySpectrum(
                    ElectrodeModel.computeImpedances(fitted.getFrequencies(), paramsA, paramsB),
                    fitted.getFrequencies());
            // The same stored parameters evaluated at the processed data's frequencies, so the
            // residual compares both at matching points.
            final Complex[] fitImpedances = ElectrodeModel.computeImpedances(processed.getFrequencies(),
                    new double[] { this.analyzer.paramA0[this.index], this.analyzer.paramA1[this.index],
                            this.analyzer.paramA2[this.index] },
                    new double[] { this.analyzer.paramB0[this.index], this.analyzer.paramB1[this.index],
                            this.analyzer.paramB2[this.index] });
            // Residual per frequency is the magnitude of the complex difference between processed
            // data and stored-parameter impedance.
            final double[] residualVector = Complex.magnitudes(MathUtil.subtractComplexes(processed.phasors, fitImpedances));
            // The value MathUtil.sumOfSquares gives for the residual magnitudes is divided by the
            // square root of the point count; with 4 frequencies the divisor is 2. It only appears
            // in the raw-data captions of the Nyquist and real/imaginary plots.
            final double estimatedSTDErr = MathUtil.sumOfSquares(residualVector) / Math.sqrt(fitImpedances.length);
            if (this.analyzer.fitFlags[this.index] != 0.0 && this.analyzer.fitFlags[this.index] != -1.0) {
                // Characteristic frequency 1/(2π·A0·A1) from the stored parameters; for A0 = 1000
                // and A1 = 1e-6 it is 1/(2π·0.001), about 159.15 Hz. It marks the "fCharacter"
                // lines.
                final double frequencyChar = 1.0 / (6.283185307179586 * this.analyzer.paramA0[this.index]
                        * this.analyzer.paramA1[this.index]);
                // Skipped when the fitted RTeer is zero, since the division below would then give
                // infinity.
                if (em.getRteer() != 0.0) {
                    final double frequencyCell = 1.0 / (6.283185307179586 * em.getRteer() * em.getQl());
                    System.out.println("frequencyCell" + frequencyCell);
                }
                // Ctrl: Nyquist plot, no modifier: magnitude/phase, Shift+Ctrl: real/imaginary part
                if (!mouseEvent.isShiftDown() && mouseEvent.isControlDown()) {
                    // Single-plotter Nyquist window: Re(Z) on x and -Im(Z) on y, so capacitive
                    // data with negative imaginary parts plots above the axis.
                    final PlotWindow plotWindow = MathDspUtils.createPlotterWindow(1,
                            "Ch" + processed.getSubChannels()[0]);
                    plotWindow.setDebug(Analyzer.debugEnabled);
                    plotWindow.setIconImage(Analyzer.windowIcon.getImage());
                    plotWindow.updateSignal(0,
                            new Signal(processed.getReal(), MathUtil.scale(processed.getImag(), -1.0), "Data"));
                    ((Plotter) plotWindow.getPlotters().get(0)).setLineVisible(0, false);
                    ((Plotter) plotWindow.getPlotters().get(0)).setMarkerVisible(0, true);
                    MathUtil.linspace(MathUtil.min(processed.getFrequencies()),
                            MathUtil.max(processed.getFrequencies()), 1001);
                    plotWindow.updateSignal(0,
                            new Signal(spec.getReal(), MathUtil.scale(spec.getImag(), -1.0), "Fit"));
                    ((Plotter) plotWindow.getPlotters().get(0)).setLineVisible(1, true);
                    ((Plotter) plotWindow.getPlotters().get(0)).setMarkerVisible(1, false);
                    // This caption is replaced by the longer one below when raw data is shown.
                    plotWindow.getPlotters().get(0)
                            .setCaption("RTeer: " + MathDspUtils.formatSiPrefix(em.getRteer(), 3)
                                    + "\u2126; Ql: " + MathDspUtils.formatSiPrefix(em.getQl(), 3) + "F; RSer: "
                                    + MathDspUtils.formatSiPrefix(em.getRser(), 3) + "\u2126");
                    plotWindow.getPlotters().get(0).setXAxisLabel("Re(Z) [\u2126]");
                    plotWindow.getPlotters().get(0).setYAxisLabel("-Im(Z) [\u2126]");
                    // Raw data adds the unprocessed spectrum as markers and the initial fit as a
                    // line; the Teer value in the caption is RTeer multiplied by
                    // Analyzer.electrodeArea.
                    if (this.analyzer.showRawData) {
                        final Signal signalRaw = new Signal(spectrum.getReal(),
                                MathUtil.scale(spectrum.getImag(), -1.0), "Data Raw");
                        final Signal signalInitial = new Signal(fitted.getReal(),
                                MathUtil.scale(fitted.getImag(), -1.0), "Fit Initial");
                        plotWindow.updateSignal(0, signalRaw);
                        plotWindow.updateSignal(0, signalInitial);
                        ((Plotter) plotWindow.getPlotters().get(0)).setLineVisible(signalRaw, false);
                        ((Plotter) plotWindow.getPlotters().get(0)).setMarkerVisible(signalRaw, true);
                        ((Plotter) plotWindow.getPlotters().get(0)).setLineVisible(signalInitial, true);
                        ((Plotter) plotWindow.getPlotters().get(0)).setMarkerVisible(signalInitial, false);
                        final double teer = em.getRteer();
                        plotWindow.getPlotters().get(0)
                                .setCaption("Teer: " + teer * Analyzer.electrodeArea + "\u2126\u00b7\u33a0; RTeer: "
                                        + MathDspUtils.formatSiPrefix(em.getRteer(), 3) + "\u2126; Ql: "
                                        + MathDspUtils.formatSiPrefix(em.getQl(), 3) + "F; RSer: "
                                        + MathDspUtils.formatSiPrefix(em.getRser(), 3) + "\u2126; QPar: "
                                        + MathDspUtils.formatSiPrefix(em.getQpar(), 3) + "F; estimatedSTDErr: "
                                        + MathDspUtils.formatSiPrefix(estimatedSTDErr, 3) + "\u2126; (Nyquist Plot)");
                    }
                } else if (!mouseEvent.isShiftDown()) {
                    // Returns before a window is opened if the fit gave no processed spectrum.
                    if (processed == null) {
                        return;
                    }
                    // Two-plotter window: magnitude in plotter 0, phase in plotter 1, both with a
                    // logarithmic frequency axis.
                    final PlotWindow w = MathDspUtils.createPlotterWindow(2, "Ch" + processed.getSubChannels()[0]);
                    w.setDebug(Analyzer.debugEnabled);
                    w.setIconImage(Analyzer.windowIcon.getImage());
                    w.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    w.updateSignal(0, new Signal(processed.getFrequencies(), processed.getAbsoluteValues(), "Data"));
                    ((Plotter) w.getPlotters().get(0)).setLineVisible(0, false);
                    ((Plotter) w.getPlotters().get(0)).setMarkerVisible(0, true);
                    final double fmin2 = MathUtil.min(processed.getFrequencies());
                    final double fmax2 = MathUtil.max(processed.getFrequencies());
                    // 1001 points spread linearly between the lowest and highest measured
                    // frequency give a smooth fit line.
                    final double[] frequencies2 = MathUtil.linspace(fmin2, fmax2, 1001);
                    // The model is evaluated on log10 of the frequencies and the result is raised
                    // as a power of 10 to give the magnitude; this curve comes from em, whereas
                    // the phase fit below comes from the stored parameters.
                    w.updateSignal(0, new Signal(frequencies2,
                            MathUtil.powerOfBase(10.0, em.evaluate(MathUtil.log10(frequencies2, 10.0))),
                            "Fit"));
                    ((Plotter) w.getPlotters().get(0)).setLineVisible(1, true);
                    ((Plotter) w.getPlotters().get(0)).setMarkerVisible(1, false);
                    final double teer2 = em.getRteer();
                    w.getPlotters().get(0)
                            .setCaption("Teer: " + teer2 * Analyzer.electrodeArea + "\u2126\u00b7\u33a0; RTeer: "
                                    + MathDspUtils.formatSiPrefix(em.getRteer(), 3) + "\u2126; Ql: "
                                    + MathDspUtils.formatSiPrefix(em.getQl(), 3) + "F; RSer: "
                                    + MathDspUtils.formatSiPrefix(em.getRser(), 3) + "\u2126; QPar: "
                                    + MathDspUtils.formatSiPrefix(em.getQpar(), 3) + "F (Absolute)");
                    w.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    final Signal signal2 = new Signal(processed.getFrequencies(), processed.getPhaseDegrees(), "Data");
                    w.updateSignal(1, signal2);
                    ((Plotter) w.getPlotters().get(1)).setLineVisible(signal2, false);
                    ((Plotter) w.getPlotters().get(1)).setMarkerVisible(signal2, true);
                    final Signal signal3 = new Signal(spec.getFrequencies(), spec.getPhaseDegrees(), "Fit");
                    w.updateSignal(1, signal3);
                    ((Plotter) w.getPlotters().get(1)).setLineVisible(signal3, true);
                    ((Plotter) w.getPlotters().get(1)).setMarkerVisible(signal3, false);
                    w.getPlotters().get(1).setCaption("Phase");
                    // With raw data shown, both plotters also get the unprocessed data, the
                    // initial fit and vertical marker lines spanning the processed data's range.
                    if (this.analyzer.showRawData) {
                        final Signal signal4 = new Signal(spectrum.getFrequencies(), spectrum.getAbsoluteValues(),
                                "Data Raw");
                        final Signal signal5 = new Signal(fitted.getFrequencies(), fitted.getAbsoluteValues(),
                                "Fit Initial");
                        w.updateSignal(0, signal4);
                        w.updateSignal(0, signal5);
                        ((Plotter) w.getPlotters().get(0)).setLineVisible(signal4, false);
                        ((Plotter) w.getPlotters().get(0)).setMarkerVisible(signal4, true);
                        ((Plotter) w.getPlotters().get(0)).setLineVisible(signal5, true);
                        ((Plotter) w.getPlotters().get(0)).setMarkerVisible(signal5, false);
                        // Vertical orange line at the characteristic frequency, drawn from the
                        // smallest to the largest processed magnitude.
                        final Signal signal6 = new Signal(
                                new double[] { frequencyChar, frequencyChar },
                                new double[] {
                                        MathUtil.min(processed.getAbsoluteValues()),
                                        MathUtil.max(processed.getAbsoluteValues()) },
                                "fCharacter");
                        w.updateSignal(0, signal6);
                        ((Plotter) w.getPlotters().get(0)).setLineVisible(signal6, true);
                        ((Plotter) w.getPlotters().get(0)).setMarkerVisible(signal6, false);
                        ((Plotter) w.getPlotters().get(0)).setSignalColor(signal6, Color.ORANGE);
                        // Positive infinity marks a zero RTeer, for which the red cut-off lines on
                        // both plotters are left out.
                        final double frequencyCell2 = (em.getRteer() == 0.0) ? Double.POSITIVE_INFINITY
                                : (1.0 / (6.283185307179586 * em.getRteer() * em.getQl()));
                        if (frequencyCell2 != Double.POSITIVE_INFINITY) {
                            final Signal signal7 = new Signal(
                                    new double[] { frequencyCell2, frequencyCell2 },
                                    new double[] {
                                            MathUtil.min(processed.getAbsoluteValues()),
                                            MathUtil.max(processed.getAbsoluteValues()) },
                                    "fCutOff");
                            w.updateSignal(0, signal7);
                            ((Plotter) w.getPlotters().get(0)).setLineVisible(signal7, true);
                            ((Plotter) w.getPlotters().get(0)).setMarkerVisible(signal7, false);
                            ((Plotter) w.getPlotters().get(0)).setSignalColor(signal7, Color.red);
                        }
                        // Phase plotter gets the same raw data, initial fit and marker lines as
                        // the magnitude plotter, using phase in degrees for the line span.
                        final Signal signal8 = new Signal(spectrum.getFrequencies(), spectrum.getPhaseDegrees(),
                                "Data Raw");
                        w.updateSignal(1, signal8);
                        ((Plotter) w.getPlotters().get(1)).setLineVisible(signal8, false);
                        ((Plotter) w.getPlotters().get(1)).setMarkerVisible(signal8, true);
                        final Signal signal9 = new Signal(fitted.getFrequencies(), fitted.getPhaseDegrees(),
                                "Fit Initial");
                        w.updateSignal(1, signal9);
                        ((Plotter) w.getPlotters().get(1)).setLineVisible(signal9, true);
                        ((Plotter) w.getPlotters().get(1)).setMarkerVisible(signal9, false);
                        final Signal signal10 = new Signal(
                                new double[] { frequencyChar, frequencyChar },
                                new double[] {
                                        MathUtil.min(processed.getPhaseDegrees()),
                                        MathUtil.max(processed.getPhaseDegrees()) },
                                "fCharacter");
                        w.updateSignal(1, signal10);
                        ((Plotter) w.getPlotters().get(1)).setLineVisible(signal10, true);
                        ((Plotter) w.getPlotters().get(1)).setMarkerVisible(signal10, false);
                        ((Plotter) w.getPlotters().get(1)).setSignalColor(signal10, Color.ORANGE);
                        if (frequencyCell2 != Double.POSITIVE_INFINITY) {
                            final Signal signal11 = new Signal(
                                    new double[] { frequencyCell2, frequencyCell2 },
                                    new double[] {
                                            MathUtil.min(processed.getPhaseDegrees()),
                                            MathUtil.max(processed.getPhaseDegrees()) },
                                    "fCutOff");
                            w.updateSignal(1, signal11);
                            ((Plotter) w.getPlotters().get(1)).setLineVisible(signal11, true);
                            ((Plotter) w.getPlotters().get(1)).setMarkerVisible(signal11, false);
                            ((Plotter) w.getPlotters().get(1)).setSignalColor(signal11, Color.red);
                        }
                        w.getPlotters().get(1).setCaption("(Phase)");
                    }
                    // Axis labels are set for both plotters whether or not raw data is shown.
                    w.getPlotters().get(0).setXAxisLabel("f [Hz]");
                    w.getPlotters().get(0).setYAxisLabel("|Z| [\u2126]");
                    w.getPlotters().get(1).setXAxisLabel("f [Hz]");
                    w.getPlotters().get(1).setYAxisLabel("\u03c6[\u00b0]");
                } else if (mouseEvent.isControlDown()) {
                    // Two-plotter window: real part in plotter 0, imaginary part in plotter 1,
                    // with the imaginary part shown unnegated here, unlike the Nyquist plot.
                    final PlotWindow window = MathDspUtils.createPlotterWindow(2, "Ch" + processed.getSubChannels()[0]);
                    window.setDebug(Analyzer.debugEnabled);
                    window.setIconImage(Analyzer.windowIcon.getImage());
                    window.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    window.updateSignal(0, new Signal(processed.getFrequencies(), processed.getReal(), "Data"));
                    ((Plotter) window.getPlotters().get(0)).setLineVisible(0, false);
                    ((Plotter) window.getPlotters().get(0)).setMarkerVisible(0, true);
                    final Signal signal12 = new Signal(spec.getFrequencies(), spec.getReal(), "Fit");
                    window.updateSignal(0, signal12);
                    ((Plotter) window.getPlotters().get(0)).setLineVisible(signal12, true);
                    ((Plotter) window.getPlotters().get(0)).setLineVisible(1, true);
                    ((Plotter) window.getPlotters().get(0)).setMarkerVisible(1, false);
                    final double teer3 = em.getRteer();
                    window.getPlotters().get(0).setCaption("Teer: " + teer3 * Analyzer.electrodeArea
                            + "\u2126\u00b7\u33a0; RTeer: " + MathDspUtils.formatSiPrefix(em.getRteer(), 3)
                            + "\u2126; Ql: " + MathDspUtils.formatSiPrefix(em.getQl(), 3) + "F; RSer: "
                            + MathDspUtils.formatSiPrefix(em.getRser(), 3) + "\u2126  (Real Part)");
                    window.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    final Signal signal13 = new Signal(processed.getFrequencies(), processed.getImag(), "Data");
                    window.updateSignal(1, signal13);
                    ((Plotter) window.getPlotters().get(1)).setLineVisible(signal13, false);
                    ((Plotter) window.getPlotters().get(1)).setMarkerVisible(signal13, true);
                    final Signal signal14 = new Signal(spec.getFrequencies(), spec.getImag(), "Fit");
                    window.updateSignal(1, signal14);
                    ((Plotter) window.getPlotters().get(1)).setLineVisible(signal14, true);
                    ((Plotter) window.getPlotters().get(1)).setMarkerVisible(signal14, false);
                    window.getPlotters().get(1)
                            .setCaption("RTeer: " + MathDspUtils.formatSiPrefix(em.getRteer(), 3) + "\u2126; Ql: "
                                    + MathDspUtils.formatSiPrefix(em.getQl(), 3) + "F; RSer: "
                                    + MathDspUtils.formatSiPrefix(em.getRser(), 3) + "\u2126  (Imaginary Part)");
                    window.getPlotters().get(0).setXAxisLabel("f [Hz]");
                    window.getPlotters().get(0).setYAxisLabel("Re(Z) [\u2126]");
                    window.getPlotters().get(1).setXAxisLabel("f [Hz]");
                    window.getPlotters().get(1).setYAxisLabel("Im(Z) [\u2126]");
                    // Raw data adds unprocessed data, the initial fit and orange-free
                    // characteristic-frequency lines spanning the processed real and imaginary
                    // ranges; no cut-off lines are drawn in this view.
                    if (this.analyzer.showRawData) {
                        final Signal signal15 = new Signal(spectrum.getFrequencies(), spectrum.getReal(), "Data Raw");
                        final Signal signal16 = new Signal(fitted.getFrequencies(), fitted.getReal(), "Fit Initial");
                        window.updateSignal(0, signal15);
                        window.updateSignal(0, signal16);
                        ((Plotter) window.getPlotters().get(0)).setLineVisible(signal15, false);
                        ((Plotter) window.getPlotters().get(0)).setMarkerVisible(signal15, true);
                        ((Plotter) window.getPlotters().get(0)).setLineVisible(signal16, true);
                        ((Plotter) window.getPlotters().get(0)).setMarkerVisible(signal16, false);
                        final Signal signal17 = new Signal(
                                new double[] { frequencyChar, frequencyChar },
                                new double[] {
                                        MathUtil.min(processed.getReal()),
                                        MathUtil.max(processed.getReal()) },
                                "fCharacter");
                        window.updateSignal(0, signal17);
                        ((Plotter) window.getPlotters().get(0)).setLineVisible(signal17, true);
                        ((Plotter) window.getPlotters().get(0)).setMarkerVisible(signal17, false);
                        final Signal signal18 = new Signal(spectrum.getFrequencies(), spectrum.getImag(), "Data Raw");
                        window.updateSignal(1, signal18);
                        ((Plotter) window.getPlotters().get(1)).setLineVisible(signal18, false);
                        ((Plotter) window.getPlotters().get(1)).setMarkerVisible(signal18, true);
                        final Signal signal19 = new Signal(fitted.getFrequencies(), fitted.getImag(), "Fit Initial");
                        window.updateSignal(1, signal19);
                        ((Plotter) window.getPlotters().get(1)).setLineVisible(signal19, true);
                        ((Plotter) window.getPlotters().get(1)).setMarkerVisible(signal19, false);
                        final Signal signal20 = new Signal(
                                new double[] { frequencyChar, frequencyChar },
                                new double[] {
                                        MathUtil.min(processed.getImag()),
                                        MathUtil.max(processed.getImag()) },
                                "fCharacter");
                        window.updateSignal(1, signal20);
                        ((Plotter) window.getPlotters().get(1)).setLineVisible(signal20, true);
                        ((Plotter) window.getPlotters().get(1)).setMarkerVisible(signal20, false);
                        // The caption of plotter 1 is replaced with the full parameter list
                        // including QPar and the error estimate.
                        final double teer4 = em.getRteer();
                        window.getPlotters().get(1)
                                .setCaption("Teer: " + teer4 * Analyzer.electrodeArea + "\u2126\u00b7\u33a0; RTeer: "
                                        + MathDspUtils.formatSiPrefix(em.getRteer(), 3) + "\u2126; Ql: "
                                        + MathDspUtils.formatSiPrefix(em.getQl(), 3) + "F; RSer: "
                                        + MathDspUtils.formatSiPrefix(em.getRser(), 3) + "\u2126; QPar: "
                                        + MathDspUtils.formatSiPrefix(em.getQpar(), 3) + "F; estimatedSTDErr: "
                                        + MathDspUtils.formatSiPrefix(estimatedSTDErr, 3)
                                        + "\u2126;  (Imaginary Part)");
                    }
                }
            } else if (this.analyzer.fitFlags[this.index] == -1.0) {
                // Shift and Ctrl together: measured real and imaginary parts only.
                if (mouseEvent.isShiftDown() && mouseEvent.isControlDown()) {
                    final PlotWindow w = MathDspUtils.createPlotterWindow(2, "Ch" + processed.getSubChannels()[0]);
                    w.setDebug(Analyzer.debugEnabled);
                    w.setIconImage(Analyzer.windowIcon.getImage());
                    w.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    w.updateSignal(0, new Signal(processed.getFrequencies(), processed.getReal(), "Data"));
                    ((Plotter) w.getPlotters().get(0)).setLineVisible(0, false);
                    ((Plotter) w.getPlotters().get(0)).setMarkerVisible(0, true);
                    w.getPlotters().get(0).setCaption("No Fit (Real part)");
                    w.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    w.updateSignal(1, new Signal(processed.getFrequencies(), processed.getImag(), "Data"));
                    ((Plotter) w.getPlotters().get(1)).setLineVisible(0, false);
                    ((Plotter) w.getPlotters().get(1)).setMarkerVisible(0, true);
                    w.getPlotters().get(1).setCaption("No Fit (Imaginary Part)");
                    w.getPlotters().get(0).setXAxisLabel("f [Hz]");
                    w.getPlotters().get(0).setYAxisLabel("Re(Z) [\u2126]");
                    w.getPlotters().get(1).setXAxisLabel("f [Hz]");
                    w.getPlotters().get(1).setYAxisLabel("Im(Z) [\u2126]");
                } else if (mouseEvent.isAltDown()) {
                    System.out.println("Alt Down");
                    final PlotWindow w = MathDspUtils.createPlotterWindow(2, "Ch" + processed.getSubChannels()[0]);
                    w.setDebug(Analyzer.debugEnabled);
                    w.setIconImage(Analyzer.windowIcon.getImage());
                    w.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    w.updateSignal(1, new Signal(processed.getFrequencies(), processed.getPhaseDegrees(), "Data"));
                    ((Plotter) w.getPlotters().get(1)).setLineVisible(0, false);
                    ((Plotter) w.getPlotters().get(1)).setMarkerVisible(0, true);
                    MathUtil.linspace(MathUtil.min(processed.getFrequencies()),
                            MathUtil.max(processed.getFrequencies()), 1001);
                    w.updateSignal(1, new Signal(spec.getFrequencies(), spec.getPhaseDegrees(), "Fit"));
                    ((Plotter) w.getPlotters().get(1)).setLineVisible(1, true);
                    ((Plotter) w.getPlotters().get(1)).setMarkerVisible(1, false);
                    w.getPlotters().get(0).setXAxisLabel("f [Hz]");
                    w.getPlotters().get(0).setYAxisLabel("|Z| [\u2126]");
                    w.getPlotters().get(1).setCaption("Phase");
                    w.getPlotters().get(1).setXAxisLabel("f [Hz]");
                    w.getPlotters().get(1).setYAxisLabel("\u03c6[\u00b0]");
                } else if (mouseEvent.isControlDown()) {
                    final PlotWindow w = MathDspUtils.createPlotterWindow(1, "Ch" + processed.getSubChannels()[0]);
                    w.setDebug(Analyzer.debugEnabled);
                    w.setIconImage(Analyzer.windowIcon.getImage());
                    w.updateSignal(0,
                            new Signal(processed.getReal(), MathUtil.scale(processed.getImag(), -1.0), "Data"));
                    ((Plotter) w.getPlotters().get(0)).setLineVisible(0, false);
                    ((Plotter) w.getPlotters().get(0)).setMarkerVisible(0, true);
                    w.getPlotters().get(0).setCaption("NO Fit");
                    w.getPlotters().get(0).setXAxisLabel("Re(Z) [\u2126]");
                    w.getPlotters().get(0).setYAxisLabel("-Im(Z) [\u2126]");
                } else {
                    final PlotWindow w = MathDspUtils.createPlotterWindow(2, "Ch" + processed.getSubChannels()[0]);
                    w.setDebug(Analyzer.debugEnabled);
                    w.setIconImage(Analyzer.windowIcon.getImage());
                    w.getPlotters().get(0).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    w.updateSignal(0, new Signal(processed.getFrequencies(), processed.getAbsoluteValues(), "Data"));
                    ((Plotter) w.getPlotters().get(0)).setLineVisible(0, false);
                    ((Plotter) w.getPlotters().get(0)).setMarkerVisible(0, true);
                    w.getPlotters().get(0).setCaption("No Fit (Absolute)");
                    w.getPlotters().get(1).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    w.updateSignal(1, new Signal(processed.getFrequencies(), processed.getPhaseDegrees(), "Data"));
                    ((Plotter) w.getPlotters().get(1)).setLineVisible(0, false);
                    ((Plotter) w.getPlotters().get(1)).setMarkerVisible(0, true);
                    w.getPlotters().get(1).setCaption("No Fit (Phase)");
                    if (this.analyzer.showRawData) {
                        final Signal signal21 = new Signal(spectrum.getFrequencies(), spectrum.getAbsoluteValues(),
                                "Data Raw");
                        final Signal signal22 = new Signal(spectrum.getFrequencies(), spectrum.getPhaseDegrees(),
                                "Data Raw");
                        w.updateSignal(0, signal21);
                        w.updateSignal(1, signal22);
                    }
                    w.getPlotters().get(0).setXAxisLabel("f [Hz]");
                    w.getPlotters().get(0).setYAxisLabel("|Z| [\u2126]");
                    w.getPlotters().get(1).setXAxisLabel("f [Hz]");
                    w.getPlotters().get(1).setYAxisLabel("\u03c6[\u00b0]");
                }
            }
        }
    }
}
