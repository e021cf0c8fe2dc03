/*
 * Shows a modal dialog with six numeric fields. Each field is filled from the shared AppSettings,
 * or from a class default when the stored value is -1.0. Pressing ok writes all six back as string
 * properties and saves them; cancel drops the edits. The constructor builds the dialog and shows
 * it last. Because the dialog is modal, the constructor does not return until actionPerformed
 * disposes the dialog.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.NumberFormatter;

public final
class AnalyzerSettingsDialog extends JDialog implements ActionListener {

	public
	AnalyzerSettingsDialog(MainController controller) {
		super(controller.getMainWindow(), "Analyzer settings");
		JPanel				panel;
		DecimalFormat		decFormat;
		NumberFormatter		formatter;



		this.settings = controller.getSettings();
		// Pattern: at least one integer digit and one to four fraction digits. For example, 61.512
		// shows as "61.512", while 1e-12 displays as "0.0".
		decFormat = new DecimalFormat("####0.0###");
		formatter = new NumberFormatter(decFormat);
		// One formatter is shared by all six fields, so these settings apply to each of them.
		formatter.setOverwriteMode(false);
		// Keystrokes that would make the text unparsable are rejected at once, so getValue in
		// actionPerformed sees a Number.
		formatter.setAllowsInvalid(false);
		this.rSerField = new JFormattedTextField(formatter);
		// -1.0 marks a setting as not yet stored; the comparison is exact, so any other value,
		// including 0.0, is shown as is.
		if(this.settings.getRSer() != -1.0d) {
			this.rSerField.setValue(this.settings.getRSer());
		}
		else {
			this.rSerField.setValue(rSerDefault);
		}
		this.rSerField.setColumns(10);
		this.qParField = new JFormattedTextField(formatter);
		if(this.settings.getQPar() != -1.0d) {
			this.qParField.setValue(this.settings.getQPar());
		}
		else {
			this.qParField.setValue(qParDefault);
		}
		this.qParField.setColumns(10);
		this.alphaParField = new JFormattedTextField(formatter);
		if(this.settings.getAlphaPar() != -1.0d) {
			this.alphaParField.setValue(this.settings.getAlphaPar());
		}
		else {
			this.alphaParField.setValue(alphaParDefault);
		}
		this.alphaParField.setColumns(10);
		this.rTeerField = new JFormattedTextField(formatter);
		if(this.settings.getRTeerInit() != -1.0d) {
			this.rTeerField.setValue(this.settings.getRTeerInit());
		}
		else {
			this.rTeerField.setValue(rTeerDefault);
		}
		this.rTeerField.setColumns(10);
		this.qlField = new JFormattedTextField(formatter);
		if(this.settings.getQlInit() != -1.0d) {
			this.qlField.setValue(this.settings.getQlInit());
		}
		else {
			this.qlField.setValue(qlDefault);
		}
		this.qlField.setColumns(10);
		this.alphaLField = new JFormattedTextField(formatter);
		if(this.settings.getAlphaLInit() != -1.0d) {
			this.alphaLField.setValue(this.settings.getAlphaLInit());
		}
		else {
			this.alphaLField.setValue(alphaLDefault);
		}
		this.alphaLField.setColumns(10);
		this.okButton = new JButton("ok");
		// Both buttons report to this dialog, and actionPerformed tells them apart by event
		// source.
		this.okButton.addActionListener(this);
		this.cancelButton = new JButton("cancel");
		this.cancelButton.addActionListener(this);
		panel = new JPanel(new GridBagLayout());
		// Labels sit in column 0 and their fields in column 1 of rows 0 to 5; the buttons share
		// row 6.
		MathDspUtils.addToGridBag(panel, new JLabel("  Rser in kOhm "), 0, 0, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, this.rSerField, 1, 0, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, new JLabel("  Qpar in pF "), 0, 1, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, this.qParField, 1, 1, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, new JLabel("  AlphaPar "), 0, 2, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, this.alphaParField, 1, 2, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, new JLabel("  RTeer in kOhm "), 0, 3, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, this.rTeerField, 1, 3, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, new JLabel("  Ql in nF "), 0, 4, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, this.qlField, 1, 4, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, new JLabel("  AlphaL "), 0, 5, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, this.alphaLField, 1, 5, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, this.okButton, 0, 6, 1, 1, 1D, 1D);
		MathDspUtils.addToGridBag(panel, this.cancelButton, 1, 6, 1, 1, 1D, 1D);
		this.setContentPane(panel);
		this.setMinimumSize(new Dimension(220, 200));
		// Modality is set before setVisible, and setVisible comes last, because it blocks until
		// dispose and everything must already be in place.
		this.setModal(true);
		this.setVisible(true);
		return;
	}

	public final void actionPerformed(ActionEvent e) {

		if(e.getSource() == this.okButton) {
			// getValue returns the last committed value. It is converted to a double string under
			// the key that the matching getter reads.
			this.settings.setProperty("rSer", Double.toString(((Number)this.rSerField.getValue()).doubleValue()));
			this.settings.setProperty("qPar", Double.toString(((Number)this.qParField.getValue()).doubleValue()));
			this.settings.setProperty("alphaPar", Double.toString(((Number)this.alphaParField.getValue()).doubleValue()));
			this.settings.setProperty("rTeerInit", Double.toString(((Number)this.rTeerField.getValue()).doubleValue()));
			this.settings.setProperty("qlInit", Double.toString(((Number)this.qlField.getValue()).doubleValue()));
			this.settings.setProperty("alphaLInit", Double.toString(((Number)this.alphaLField.getValue()).doubleValue()));
			// Saving runs once, after all six properties are set, so they are persisted together.
			this.settings.saveSettings();
			this.dispose();
			return;
		}

		if(e.getSource() == this.cancelButton) {
			this.dispose();
			return;
		}

		return;
	}

	private JButton		okButton;
	private JButton		cancelButton;
	private JFormattedTextField		rTeerField;
	private JFormattedTextField		qlField;
	private JFormattedTextField		alphaLField;
	private JFormattedTextField		rSerField;
	private JFormattedTextField		qParField;
	private JFormattedTextField		alphaParField;

	/**
	 * Shared with the controller: read in the constructor and written when ok is pressed.
	 */
	private AppSettings	settings;

	/**
	 * Fallbacks used only when the matching setting equals -1.0.
	 */
	private static double		rSerDefault = 61.512;
	private static double		qParDefault = 23.45;
	private static double		alphaParDefault = 0.90139;
	private static double		rTeerDefault = 0.0;
	private static double		qlDefault = 1e-12;
	private static double		alphaLDefault = 1.0;

	{
		// The initializer runs before the constructor body, which then replaces this null with the
		// controller's settings.
		this.settings = null;
	}
}
