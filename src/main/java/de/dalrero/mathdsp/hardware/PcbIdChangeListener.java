package de.dalrero.mathdsp.hardware;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Refreshes the PCB id dialog when an observed value changes.
 */
final class PcbIdChangeListener implements ChangeListener {

	private EitDevice.PcbIdDialog dialog;
	PcbIdChangeListener(final EitDevice.PcbIdDialog dialog){
		this.dialog = dialog;
	}

	/**
	 * Old and new values are ignored; any change of the watched value triggers both steps below.
	 */
	@Override
	public final void changed(ObservableValue o, Object oldVal, Object newVal) {
		// Values are refreshed before the form is rebuilt so the new form shows current data.
		dialog.refreshIdText();
		dialog.buildForm();
	}

}
