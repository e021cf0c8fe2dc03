/*
 * Computes per-channel quality figures for measured frequency spectra and writes them into arrays
 * the caller supplies. For each channel of tab tabIndexStart, call() loads that channel's spectrum
 * from every tab in listInt and trims it. It then takes spread statistics, picks the impedance
 * farthest from the channel's resistor value and averages the correlation with a reference
 * spectrum. Each finished channel posts a SpectraToggleRefresh through FxGui.runLater. A failed
 * load posts SpectraLoadFailedDialog and ends the whole run, and results already written for
 * earlier channels stay in place.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javafx.concurrent.Task;
import javafx.scene.control.ToggleGroup;

final class SpectraAnalysisTask extends Task {

	SpectraAnalysisTask(Analyzer analyzer, int tabIndexStart, int numTabs, List listInt,
			String pathToSetup, FrequencySpectrum[] specRef, Vector specIndex,
			double[] meanCorrelationAll, Complex[] impedanceFirstAll,
			double[] meanRelStdAll, double[] maxRelSdAll, double[] meanStdAll,
			double[] maxStdAll, ToggleGroup toggleGroup) {
		this.analyzer = analyzer;
		this.tabIndexStart = tabIndexStart;
		this.numTabs = numTabs;
		this.listInt = listInt;
		this.pathToSetup = pathToSetup;
		this.specRef = specRef;
		this.specIndex = specIndex;
		this.meanCorrelationAll = meanCorrelationAll;
		this.impedanceFirstAll = impedanceFirstAll;
		this.meanRelStdAll = meanRelStdAll;
		this.maxRelSdAll = maxRelSdAll;
		this.meanStdAll = meanStdAll;
		this.maxStdAll = maxStdAll;
		this.toggleGroup = toggleGroup;
	}

	/**
	 * specRef and the output arrays belong to the caller and are filled in place. Each is indexed
	 * by specIndex.indexOf of the zero-based channel number.
	 */
	private int tabIndexStart;
	private int numTabs;
	private List listInt;
	final String pathToSetup;
	private FrequencySpectrum[] specRef;
	private Vector specIndex;
	private double[] meanCorrelationAll;
	private Complex[] impedanceFirstAll;
	private double[] meanRelStdAll;
	private double[] maxRelSdAll;
	private double[] meanStdAll;
	private double[] maxStdAll;
	final ToggleGroup toggleGroup;

	private Void analyzeSpectra() {
		// for each channel
		for (int i = 0; i < analyzer.channelNumbers[tabIndexStart].length; i++) {
			// load and calculate spectra
			FrequencySpectrum[] specsTmp = new FrequencySpectrum[numTabs];

			// Slot j of specsTmp is filled for list entry j, but later loops read all numTabs
			// slots, so listInt must hold numTabs tab indices.
			for (int j = 0; j < listInt.size(); j++) {
				int tabIndx = (int) listInt.get(j);

				// determine channel index
				int channel = analyzer.channelNumbers[tabIndx][i] - 1 + 1;
				String channelName = analyzer.channelName(channel - 1);

				int[] indices = analyzer.measurementIndices[tabIndx];

				// paths is the absolute channel directory handed to getSpectrumFileName. path
				// below is the same location relative to pathToSetup plus the file name, and it is
				// what the failure dialog shows.
				String paths = pathToSetup + analyzer.gridSelection.getContactBoardName() + " " + channelName + File.separator;

				String name = MeasurementSetupCollection.getSpectrumFileName(indices, paths);

				String path = analyzer.gridSelection.getContactBoardName() + " " + channelName + File.separator + name;

				boolean failedLoading = false;

				try {
					specsTmp[j] = FrequencySpectrum.readSpectra(pathToSetup + path)[0];
				} catch (Exception e) {
					MathDspUtils.printTimestamped("Exception for loading data: " + e);
					failedLoading = true;
				}

				if (specsTmp[j] == null || failedLoading) {
					FxGui.runLater(new SpectraLoadFailedDialog(this, path));
					// Returning here abandons every remaining channel, not only this tab.
					return null;
				}

				// If trimming throws, the untrimmed spectrum stays in specsTmp[j] and only log
				// lines record it.
				try {
					specsTmp[j] = specsTmp[j].subSpectrum(1, specsTmp[j].phasors.length - 1);
				} catch (Exception e) {
					MathDspUtils.printTimestamped("try to getSubSpectrum with firstParameter: " + 1
							+ " and second paramter: " + "specsTmp[j].getSize() - 1: "
							+ (specsTmp[j].phasors.length - 1));
					MathDspUtils.printTimestamped("Exception for intialTest: " + e);
				}
			}

			// calculate stats
			SpectrumStatistics statRes = new SpectrumStatistics(specsTmp);

			double meanRelStd = statRes.getMeanRelativeSD();
			double maxRelSd = statRes.getMaxRelativeSD();
			double meanStd = statRes.getMeanAbsSD();
			double maxStd = MathUtil.max(statRes.getAbsSD());

			Complex[] phasorRef = null;

			//calculate reference spectrum
			double phasorRefNorm = 0;

			int channelIndex = (analyzer.channelNumbers[tabIndexStart][i] - 1);

			if (specRef[specIndex.indexOf(channelIndex)] != null) {

				// The trimmed reference overwrites the entry in the caller's specRef array, so
				// later readers see the trimmed spectrum.
				specRef[specIndex.indexOf(channelIndex)] =
						specRef[specIndex.indexOf(channelIndex)].subSpectrum(1,
								specRef[specIndex.indexOf(channelIndex)].phasors.length - 1);

				phasorRef = specRef[specIndex.indexOf(channelIndex)].phasors;
				phasorRefNorm = MathUtil.norm(phasorRef);
			}

			// corrTmp sums normalised dot products and is divided by specsTmp.length, with skipped
			// spectra counted in the divisor. For example, three spectra where two match with 0.9
			// and 0.8 give 1.7 / 3 ≈ 0.567. A sum of exactly 0 is stored as -1.
			double corrTmp = 0;
			double maxImpedance = 0;
			// The resistor is chosen by channel position i modulo 11, so positions 0 and 11 share
			// a value.
			double resistorValue = (Analyzer.resistorAt(i % 11));
			// impedanceFirst ends as phasors[0] of the spectrum whose first phasor lies farthest
			// from the resistor value. For example, a resistor of 100 with first phasors 98 and
			// 103 gives deviations 2 and 3, so 103 is chosen. Because the test is strictly greater
			// than a start of 0, impedanceFirst stays null when every deviation is 0.
			Complex impedanceFirst = null;

			//calculate correlations of all spectra with the reference
			for (int k = 0; k < specsTmp.length; k++) {

				//prepare impedance
				Complex impedanceTmp = specsTmp[k].phasors[0];

				if (impedanceTmp.subtract(resistorValue).getAbs() > maxImpedance) {
					maxImpedance = impedanceTmp.subtract(resistorValue).getAbs();
					impedanceFirst = impedanceTmp;
				}

				// A spectrum adds no correlation term when no reference exists or when its length
				// differs from the reference, or, just below, when any frequency bin differs.
				if (phasorRef == null ||
						specRef[specIndex.indexOf(channelIndex)].phasors.length != specsTmp[k].phasors.length) {

					continue;
				}

				// check if frequenciesRef equal frequencyTmp
				double[] freqRef = specRef[specIndex.indexOf(channelIndex)].getFrequencies();
				double[] freq = specsTmp[k].getFrequencies();

				boolean isSame = true;
				for (int jj = 0; jj < freq.length; jj++)
					if (freqRef[jj] != freq[jj])
						isSame = false;
				if (!isSame)
					continue;


				//calc correlation
				corrTmp += (MathUtil.complexDotProduct(
								phasorRef,
								specsTmp[k].phasors)
										/
										phasorRefNorm
										/
								MathUtil.norm(
								specsTmp[k].phasors));

			}

			//no correlation values (no references found)
			if (corrTmp == 0)
				meanCorrelationAll[specIndex.indexOf(channelIndex)] = -1;

			else  //set correlation values to output
				meanCorrelationAll[specIndex.indexOf(channelIndex)] = corrTmp / specsTmp.length;


			if (impedanceFirst == null) {
				System.out.println("MimetasAnalyzerFx : null");
			}
			//set all values to output values
			impedanceFirstAll[specIndex.indexOf(channelIndex)] = impedanceFirst;
			meanRelStdAll[specIndex.indexOf(channelIndex)] = meanRelStd;
			maxRelSdAll[specIndex.indexOf(channelIndex)] = maxRelSd;
			meanStdAll[specIndex.indexOf(channelIndex)] = meanStd;
			maxStdAll[specIndex.indexOf(channelIndex)] = maxStd;

			// Posted once per channel, so the view can refresh as each channel finishes.
			FxGui.runLater(new SpectraToggleRefresh(this));
		}

		return null;
	}

	@Override
	public final Object call() throws Exception {
		// Returns null both when the run completes and when it stops on a load failure.
		return analyzeSpectra();
	}

	private Analyzer analyzer;
}
