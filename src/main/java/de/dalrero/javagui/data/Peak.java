/*
 * Holds one peak's id, time, height and area as JavaFX properties; the accessors return the
 * property objects themselves, so binding to or setting one changes this peak.
 */
package de.dalrero.javagui.data;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class Peak {

	//fields
	private IntegerProperty peakId;
	private DoubleProperty  peakArea;
	private DoubleProperty  peakHeight;
	private DoubleProperty  peakTime;
	
	//constructors
	public Peak(int id, double time, double height, double area) {
		// The constructor takes time, height and area in that order, the reverse of the field
		// declarations.
		this.peakId     = new SimpleIntegerProperty(id);
		this.peakTime   = new SimpleDoubleProperty(time);
		this.peakHeight = new SimpleDoubleProperty(height);
		this.peakArea   = new SimpleDoubleProperty(area);
	}
	
	public IntegerProperty idProperty() {return peakId;}
	public DoubleProperty timeProperty() {return peakTime;}
	public DoubleProperty heightProperty() {return peakHeight;}
	public DoubleProperty areaProperty() {return peakArea;}
	
}
