/*
 * Runnable that, when run, sets the Mince controller's internal ADC answer label to "Answer: "
 * followed by the string captured at construction.
 */
package de.dalrero.javagui.gui.fx.mince;

final class InternalAdcAnswerUpdater implements Runnable {

	private String answer;


	private MainWindowMinceController controller;


	InternalAdcAnswerUpdater(MainWindowMinceController mainWindowMinceController, String answer) {
		this.controller = mainWindowMinceController;
		this.answer = answer;
	}

	@Override
	public void run() {
		controller.lInternalADCAnswer.setText("Answer: " + answer);
	}

}
