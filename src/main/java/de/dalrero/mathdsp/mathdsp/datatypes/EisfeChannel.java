/*
 * Holds five text values of a channel (c, r, ws, w and a label), each wrapped in a JavaFX string
 * property so a view can bind to it. The plain getters read the current values of those same
 * property objects, so edits made through a bound property show up in them. Only the label has a
 * setter here; the other values change only through their properties.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EisfeChannel {
    private final SimpleStringProperty cValue;
    private final SimpleStringProperty rValue;
    private final SimpleStringProperty wsValue;
    private final SimpleStringProperty wValue;
    private final SimpleStringProperty labelValue;

    public EisfeChannel(String c, String r, String ws, String w, String label) {
        cValue = new SimpleStringProperty(c);
        rValue = new SimpleStringProperty(r);
        wsValue = new SimpleStringProperty(ws);
        wValue = new SimpleStringProperty(w);
        labelValue = new SimpleStringProperty(label);
    }

    public StringProperty cProperty() { return cValue; }
    public StringProperty rProperty() { return rValue; }
    public StringProperty wsProperty() { return wsValue; }
    public StringProperty wProperty() { return wValue; }
    public StringProperty labelProperty() { return labelValue; }

    public final String getC() { return cValue.get(); }
    public final String getR() { return rValue.get(); }
    public final String getWs() { return wsValue.get(); }
    public final String getW() { return wValue.get(); }
    public final String getLabel() { return labelValue.get(); }

    public final void setLabel(String s) { labelValue.set(s); }
}
