/*
 * Handles submitting the multimeter readings for a voltage gain calibration. It hides the
 * multimeter frame, runs a VoltageGainEvaluationThread to completion, then opens a small frame
 * that asks whether to save the compensation values. The evaluation thread and the save action
 * both receive this instance, so the fields here are the state they share.
 */
package de.dalrero.javagui.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class VoltageGainSubmitAction implements ActionListener{

	/**
	 * These start as null or neutral values (offset 0, scale 1) and are not set in this class.
	 */
	Matrix matrix = null;
	PgStatSetup setup = null;
	Signal[] signals = null;
	Signal[] referenceSignals = null;
	Signal[] amplitudeSignals = null;
	double offset = 0.0d;
	double[] values = null;
	double scale = 1.0d;
	String label;
	private JFrame multimeterData;
	final String rootSavePath;
	// values read from the multimeter
	final double[] multimeterValues;
	final String id;

	final PGStatDevice measurementDevice;

	final int vGain;

	final CalibrationDialog.ResultEvaluator outer;

	VoltageGainSubmitAction(final CalibrationDialog.ResultEvaluator resultEvaluator, JFrame multimeterData, final String rootSavePath, final double[] multimeterValues, final String id, final PGStatDevice pgstat, final int vG) {
		this.outer = resultEvaluator;
		this.multimeterData = multimeterData;
		this.rootSavePath = rootSavePath;
		this.multimeterValues = multimeterValues;
		this.id = id;
		this.measurementDevice = pgstat;
		this.vGain = vG;
	}

	@Override
	public final void actionPerformed(ActionEvent ae){

		multimeterData.setVisible(false);

		// run the evaluation thread and wait for it to finish
		Thread auswertung = new VoltageGainEvaluationThread(this, "Auswertung");
		auswertung.start();
		try {
			// Blocks the caller until the evaluation ends, so the save prompt only appears once
			// results exist.
			auswertung.join();
		} catch (InterruptedException e2) {
			// On interruption the trace is printed and the prompt is still shown.
			e2.printStackTrace();
		}
		JFrame confirmDialog = new JFrame("save compensation values");
		JButton confirmButton = new JButton("OK");
		JButton declineButton = new JButton("Cancel");
		confirmDialog.setSize(250, 75);
		JPanel panel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(panel, confirmButton, 0, 0);
		MathDspUtils.addToGridBag(panel, declineButton, 1, 0);
		confirmDialog.setContentPane(panel);
		confirmDialog.setVisible(true);
		confirmDialog.toFront();
		// OK passes this action and the prompt frame to the save action; Cancel below only hides
		// the frame, so nothing is saved.
		confirmButton.addActionListener(new VoltageGainSaveAction(this, confirmDialog));
		declineButton.addActionListener(new ActionListener(){
			@Override
			public final void actionPerformed(ActionEvent arg0) {
				confirmDialog.setVisible(false);
			}
		});
	}
}
