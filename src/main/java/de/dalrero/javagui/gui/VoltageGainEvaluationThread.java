package de.dalrero.javagui.gui;

import java.util.ArrayList;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Evaluation ("Auswertung") of the voltage gain stage against the multimeter readings: the step
 * averages of the last measurement in the save folder are compared with the readings, and the
 * offset and gain that bring them together are kept in the owner for saving.
 */
final class VoltageGainEvaluationThread extends Thread {

	private final VoltageGainSubmitAction owner;

	VoltageGainEvaluationThread(VoltageGainSubmitAction owner, String name) {
		super(name);
		// Input and results travel through the owner's fields. The owner reads the results only
		// after join(), which makes these writes visible to it.
		this.owner = owner;
	}

	@Override
	public final void run() {
		ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(owner.rootSavePath);
		// An empty folder leaves offset, scale and signals as they were: 0.0 and 1.0 on first use.
		if (mats.isEmpty())
			return;
		owner.matrix = mats.get(mats.size() - 1);
		// Only row 0 of the step averages is used as the device voltages.
		owner.values = owner.outer.averageSteps(owner.matrix, 20)[0];
		// one meter reading per voltage step
		if (owner.values.length != owner.multimeterValues.length) {
			MathDspUtils.printTimestamped("Data does not match in size. Return");
			return;
		}
		// the offset is the middle point of the meter-minus-device differences, the gain is searched
		// between 0.9 and 1.1 on the offset corrected device voltages
		double[] diff = MathUtil.subtract(owner.multimeterValues, owner.values);
		// This is the middle by position, not the median. 11 steps give diff[5]; 10 steps also
		// give diff[5], the upper of the two middle ones.
		owner.offset = diff[diff.length / 2];
		double[] corrected = MathUtil.subtractScalar(owner.values, owner.offset);
		double[][] fit = CalibrationDialog.ResultEvaluator.findBestGain(owner.multimeterValues, corrected, MathUtil.rangeByIncrement(0.9, 1.1, 0.0001), 1);
		owner.scale = fit[1][0];
		// vGain 0 gives "10V", and any other value gives "100mV". The label also goes into the
		// names of the written file.
		owner.label = owner.vGain == 0 ? "10V" : "100mV";
		owner.signals = new Signal[] { new Signal(owner.multimeterValues, fit[2], "absRelDiff " + owner.label) };

		String text = "PGstatVoltage[V]\tPGstatVoltage offset corrected[V]\tMultimeterVoltage[V]\tabsRelDiff[%]\n";
		for (int i = 0; i < owner.values.length; i++) {
			text += MathDspUtils.formatScientific(owner.values[i], 5) + "\t" + MathDspUtils.formatScientific(corrected[i], 5) + "\t"
					+ MathDspUtils.formatScientific(owner.multimeterValues[i], 5) + "\t" + MathDspUtils.formatScientific(fit[2][i], 5) + "\n";
		}
		text += "offset [V]\t" + MathDspUtils.formatScientific(owner.offset, 5) + "\tGain\t" + MathDspUtils.formatScientific(owner.scale, 5) + "\n";
		// owner.id and the range label both go into the names passed here, keeping runs and ranges
		// apart.
		CalibrationDialog.DataStore.writeTextFile(owner.rootSavePath, "VoltageGainOffset_" + owner.id, "GainOffset_" + owner.label, text);
	}
}
