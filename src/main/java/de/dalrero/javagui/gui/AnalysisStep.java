package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;

/**
 * One analysis of the automated tests: evaluates the saved measurement of a calibration test and
 * writes its verdict, named after the setup measured last, into the run folder.
 */
final class AnalysisStep {

	final CalibrationDialog.ConfigState inner;

	private final CalibrationDialog.CalibrationTestKind kind;

	/** The run folder with the saved measurement. */
	final String analysisInput;

	/** The setup measured last. */
	Object setup;

	AnalysisStep(CalibrationDialog.ConfigState inner, CalibrationDialog.CalibrationTestKind kind, String analysisInput) {
		this.inner = inner;
		this.kind = kind;
		this.analysisInput = analysisInput;
	}

	/**
	 * The evaluation runs before the name is chosen; a setup that is not a BaseSetup, null
	 * included, falls back to the test kind's name.
	 */
	final void analyze(String rootSavePath) {
		boolean pass = inner.evaluate(kind, rootSavePath);
		String name = setup instanceof BaseSetup ? ((BaseSetup) setup).getName2() : kind.toString();
		inner.writeVerdict(rootSavePath, name, pass);
	}
}
