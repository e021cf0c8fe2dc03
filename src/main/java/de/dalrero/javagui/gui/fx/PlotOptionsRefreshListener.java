/*
 * Forwards every change of the observed value to the controller's refreshPlotOptions, ignoring the
 * old and new values.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class PlotOptionsRefreshListener
	implements ChangeListener
{
	private MeasurementSettingsPanel_nEITController controller;

	PlotOptionsRefreshListener(MeasurementSettingsPanel_nEITController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void changed(ObservableValue observable, Object oldValue, Object newValue)
	{
		controller.refreshPlotOptions();
	}
}
