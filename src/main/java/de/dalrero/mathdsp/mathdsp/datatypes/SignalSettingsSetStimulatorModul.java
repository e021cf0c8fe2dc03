/*
 * Holds a start value, a target value, an integer duration and a sync-point flag, each wrapped in
 * a JavaFX property. The xxxProperty accessors return the same objects that the getters and
 * setters read and write. A binding made through, for example, durationProperty therefore sees
 * every later setDuration call.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class SignalSettingsSetStimulatorModul {

    private IntegerProperty duration;
    private DoubleProperty startValue;
    private DoubleProperty targetValue;
    private BooleanProperty syncPoint;

    /**
     * Parameters come in a different order from the fields (start, target, duration, sync), so
     * callers must not pass duration first.
     */
    public SignalSettingsSetStimulatorModul(double startValue, double targetValue, int duration, boolean syncPoint) {
        this.duration = new SimpleIntegerProperty(duration);
        this.startValue = new SimpleDoubleProperty(startValue);
        this.targetValue = new SimpleDoubleProperty(targetValue);
        this.syncPoint = new SimpleBooleanProperty(syncPoint);
    }

    public IntegerProperty durationProperty() { return duration; }
    public DoubleProperty startValueProperty() { return startValue; }
    public DoubleProperty targetValueProperty() { return targetValue; }
    public BooleanProperty syncPointProperty() { return syncPoint; }

    public final int getDuration() { return duration.get(); }
    public final void setDuration(int value) { duration.set(value); }

    public final double getStartValue() { return startValue.get(); }
    public final void setStartValue(double value) { startValue.set(value); }

    public final double getTargetValue() { return targetValue.get(); }
    public final void setTargetValue(double value) { targetValue.set(value); }

    /**
     * Uses the get prefix rather than is for the boolean; the value and syncPointProperty still
     * refer to the same property object.
     */
    public final boolean getSyncPoint() { return syncPoint.get(); }
    public final void setSyncPoint(boolean value) { syncPoint.set(value); }
}
