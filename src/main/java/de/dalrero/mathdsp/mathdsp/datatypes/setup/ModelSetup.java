/*
 * Adds a list of models to MeasurementSetup2; the copy constructor passes the source's list on as
 * the same object, so both setups share it.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import java.util.ArrayList;

public final class ModelSetup extends MeasurementSetup2 {

	private ArrayList<Object> models = null;

	public ModelSetup() {
		super();
	}

	public ModelSetup(ModelSetup setup) {
		this(setup, setup.models);
	}

	private ModelSetup(de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2 setup, ArrayList<Object> models) {
		super(setup);
		this.models = models;
	}
}
