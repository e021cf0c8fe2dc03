/*
 * Keeps the application's settings as string key/value pairs in a Properties map and converts them
 * to and from typed values. Each typed setter turns its value into text with toString and stores
 * it under a key. Each getter reads the key back through one of the private read helpers, which
 * return a fixed default when the key is absent. Most diagram settings exist for up to ten slots:
 * indexes 2 to 10 add the index to the key, and every other index shares the plain key. The
 * constructor records the settings file path under its own key, and loadSettings and saveSettings
 * read that key to find the file, so nothing touches the disk until one of them is called.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Contains and reads/writes specific settings for this application.
 *
 */
public final class AppSettings extends Properties {

    /**
     * Static, so one value is shared by every instance: the most recent constructor call sets it.
     * readFromFile uses this field, not its own argument, when it has to create a missing file.
     */
    private static String propertiesFilePath;

    /**
     * Uses the data folder from MathDspUtils as the settings folder.
     */
    public AppSettings() {
        this(MathDspUtils.dalreroDataDir);
    }

    public AppSettings(String appDataFolderPath) {
        // The folder path is joined to the file name with no separator added, so it must already
        // end in one: "/data/" gives "/data/settings.prop", while "/data" would give
        // "/datasettings.prop".
        propertiesFilePath = appDataFolderPath +  "settings.prop";
        // loadSettings and saveSettings read the path from this property. Because it is an
        // ordinary entry, store also writes it into the file, and a propertiesLocation entry read
        // by load replaces the value set here.
        setProperty("propertiesLocation", propertiesFilePath);
    }

    /**
     * These values are read through readDoubleProperty, so each returns -1 when its key has not
     * been set or loaded.
     */
    public final double getMinValueRTeer() {
        return readDoubleProperty("minValueRTeer");
    }

    public final double getMaxValueRTeer() {
        return readDoubleProperty("maxValueRTee");
    }

    public final double getRSer() {
        return readDoubleProperty("rSer");
    }

    public final double getQPar() {
        return readDoubleProperty("qPar");
    }

    public final double getAlphaPar() {
        return readDoubleProperty("alphaPar");
    }

    /**
     * The initial values follow the same rule and report -1 when nothing is stored.
     */
    public final double getRTeerInit() {
        return readDoubleProperty("rTeerInit");
    }

    public final double getQlInit() {
        return readDoubleProperty("qlInit");
    }

    public final double getAlphaLInit() {
        return readDoubleProperty("alphaLInit");
    }

    /**
     * Returns -1 when no port is stored. A stored value that is not an integer makes
     * Integer.valueOf throw NumberFormatException.
     */
    public final Integer getPort() {
        return readIntProperty("port", -1);
    }

    /**
     * Slot rule shared by the per-slot setters and getters below: indexes 2 to 10 write
     * "diagramHeight" plus the index, so index 3 gives "diagramHeight3". Indexes 1, 0, negatives
     * and anything above 10 all write the plain "diagramHeight" key, so index 1 and index 11
     * overwrite each other.
     */
    public final void setDiagramHeight(int hight, int index) {
        if (index <= 1 || index > 10) {
            setProperty("diagramHeight", Integer.toString(hight));
        } else {
            setProperty("diagramHeight" + Integer.toString(index), Integer.toString(hight));
        }
    }

    /**
     * Uses the same index-to-key rule as the setter, so a value saved with an index is read back
     * with that index. The result -1 means nothing is stored for that key.
     */
    public final Integer getDiagramHeight(int index) {
        if (index <= 1 || index > 10) {
            return readIntProperty("diagramHeight", -1);
        } else {
            return readIntProperty("diagramHeight" + Integer.toString(index), -1);
        }
    }

    public final void setDiagramWidth(int width, int index) {
        if (index <= 1 || index > 10) {
            setProperty("diagramWidth", Integer.toString(width));
        } else {
            setProperty("diagramWidth" + Integer.toString(index), Integer.toString(width));
        }
    }

    public final Integer getDiagramWidth(int index) {
        if (index <= 1 || index > 10) {
            return readIntProperty("diagramWidth", -1);
        } else {
            return readIntProperty("diagramWidth" + Integer.toString(index), -1);
        }
    }

    /**
     * Colors are stored as decimal integer text, so negative ints round-trip unchanged through
     * Integer.toString and Integer.valueOf.
     */
    public final void setDiagramTextColor(int color, int index) {
        if (index <= 1 || index > 10) {
            setProperty("diagramTextColor", Integer.toString(color));
        } else {
            setProperty("diagramTextColor" + Integer.toString(index), Integer.toString(color));
        }
    }

    /**
     * Color getters return Integer.MIN_VALUE when the key is missing, while height and width
     * return -1. Callers must check for that sentinel before using the result as a color.
     */
    public final Integer getDiagramTextColor(int index) {
        if (index <= 1 || index > 10) {
            return readIntProperty("diagramTextColor", Integer.MIN_VALUE);
        } else {
            return readIntProperty("diagramTextColor" + Integer.toString(index), Integer.MIN_VALUE);
        }
    }

    public final void setAxesTextColor(int color, int index) {
        if (index <= 1 || index > 10) {
            setProperty("axesTextColor", Integer.toString(color));
        } else {
            setProperty("axesTextColor" + Integer.toString(index), Integer.toString(color));
        }
    }

    public final Integer getAxesTextColor(int index) {
        if (index <= 1 || index > 10) {
            return readIntProperty("axesTextColor", Integer.MIN_VALUE);
        } else {
            return readIntProperty("axesTextColor" + Integer.toString(index), Integer.MIN_VALUE);
        }
    }

    public final void setAxesNumberColor(int color, int index) {
        if (index <= 1 || index > 10) {
            setProperty("axesNumberColor", Integer.toString(color));
        } else {
            setProperty("axesNumberColor" + Integer.toString(index), Integer.toString(color));
        }
    }

    public final Integer getAxesNumberColor(int index) {
        if (index <= 1 || index > 10) {
            return readIntProperty("axesNumberColor", Integer.MIN_VALUE);
        } else {
            return readIntProperty("axesNumberColor" + Integer.toString(index), Integer.MIN_VALUE);
        }
    }

    public final void setAxesGridColor(int color, int index) {
        if (index <= 1 || index > 10) {
            setProperty("axesGridColor", Integer.toString(color));
        } else {
            setProperty("axesGridColor" + Integer.toString(index), Integer.toString(color));
        }
    }

    public final Integer getAxesGridColor(int index) {
        if (index <= 1 || index > 10) {
            return readIntProperty("axesGridColor", Integer.MIN_VALUE);
        } else {
            return readIntProperty("axesGridColor" + Integer.toString(index), Integer.MIN_VALUE);
        }
    }

    public final void setDiagramBackgroundColor(int color, int index) {
        if (index <= 1 || index > 10) {
            setProperty("diagramBackgroundColor", Integer.toString(color));
        } else {
            setProperty("diagramBackgroundColor" + Integer.toString(index), Integer.toString(color));
        }
    }

    public final Integer getDiagramBackgroundColor(int index) {
        if (index <= 1 || index > 10) {
            return readIntProperty("diagramBackgroundColor", Integer.MIN_VALUE);
        } else {
            return readIntProperty("diagramBackgroundColor" + Integer.toString(index), Integer.MIN_VALUE);
        }
    }


    /**
     * The string is stored as given. A null value makes the underlying Hashtable throw
     * NullPointerException.
     */
    public final void setXAxisUnitPrefix(String value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("xAxisUnitPrefix", value);
        } else {
            setProperty("xAxisUnitPrefix" + Integer.toString(index), value);
        }
    }

    /**
     * Returns an empty string when the key is missing. A stored empty prefix gives the same
     * result, so the two cases look alike here.
     */
    public final String getXAxisUnitPrefix(int index) {
        if (index <= 1 || index > 10) {
            return readStringProperty("xAxisUnitPrefix");
        } else {
            return readStringProperty("xAxisUnitPrefix" + Integer.toString(index));
        }
    }

    public final void setYAxisUnitPrefix(String value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("yAxisUnitPrefix", value);
        } else {
            setProperty("yAxisUnitPrefix" + Integer.toString(index), value);
        }
    }

    public final String getYAxisUnitPrefix(int index) {
        if (index <= 1 || index > 10) {
            return readStringProperty("yAxisUnitPrefix");
        } else {
            return readStringProperty("yAxisUnitPrefix" + Integer.toString(index));
        }
    }

    /**
     * Unlike the other per-slot setters, this one ignores indexes below 1 and above 10. Index 1
     * writes the plain key and 2 to 10 write the suffixed key, so index 0 or 11 stores nothing.
     */
    public final void setPlotterSettingsName(String name, int index) {
        if (index <= 1 || index > 10) {
            if (index == 1) {
                setProperty("plotterSettingsName", name);
            }
        } else {
            setProperty("plotterSettingsName" + Integer.toString(index), name);
        }
    }

    public final String getPlotterSettingsName(int index) {
        // Indexes outside 1 to 10 return an empty string without reading any key, which matches
        // the setter storing nothing for them.
        if (index < 1 || index > 10) {
            return "";
        } else if (index == 1) {
            return readStringProperty("plotterSettingsName");
        } else {
            return readStringProperty("plotterSettingsName" + Integer.toString(index));
        }
    }

    /**
     * Double.toString keeps enough digits for Double.valueOf to restore the exact value, so axis
     * limits survive a save and load unchanged.
     */
    public final void setYAxisMinValue(double value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("yAxisMinValue", Double.toString(value));
        } else {
            setProperty("yAxisMinValue" + Integer.toString(index), Double.toString(value));
        }
    }

    /**
     * Returns -1 for a missing key, which looks the same as a stored limit of -1.0.
     */
    public final double getYAxisMinValue(int index) {
        if (index <= 1 || index > 10) {
            return readDoubleProperty("yAxisMinValue");
        } else {
            return readDoubleProperty("yAxisMinValue" + Integer.toString(index));
        }
    }

    public final void setXAxisMinValue(double value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("xAxisMinValue", Double.toString(value));
        } else {
            setProperty("xAxisMinValue" + Integer.toString(index), Double.toString(value));
        }
    }

    public final double getXAxisMinValue(int index) {
        if (index <= 1 || index > 10) {
            return readDoubleProperty("xAxisMinValue");
        } else {
            return readDoubleProperty("xAxisMinValue" + Integer.toString(index));
        }
    }

    public final void setYAxisMaxValue(double value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("yAxisMaxValue", Double.toString(value));
        } else {
            setProperty("yAxisMaxValue" + Integer.toString(index), Double.toString(value));
        }
    }

    public final double getYAxisMaxValue(int index) {
        if (index <= 1 || index > 10) {
            return readDoubleProperty("yAxisMaxValue");
        } else {
            return readDoubleProperty("yAxisMaxValue" + Integer.toString(index));
        }
    }

    public final void setXAxisMaxValue(double value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("xAxisMaxValue", Double.toString(value));
        } else {
            setProperty("xAxisMaxValue" + Integer.toString(index), Double.toString(value));
        }
    }

    public final double getXAxisMaxValue(int index) {
        if (index <= 1 || index > 10) {
            return readDoubleProperty("xAxisMaxValue");
        } else {
            return readDoubleProperty("xAxisMaxValue" + Integer.toString(index));
        }
    }

    public final void setYAxisMajorInterval(double value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("yAxisMajorInterval", Double.toString(value));
        } else {
            setProperty("yAxisMajorInterval" + Integer.toString(index), Double.toString(value));
        }
    }

    public final double getYAxisMajorInterval(int index) {
        if (index <= 1 || index > 10) {
            return readDoubleProperty("yAxisMajorInterval");
        } else {
            return readDoubleProperty("yAxisMajorInterval" + Integer.toString(index));
        }
    }

    /**
     * Flags are written as "true" or "false" by Boolean.toString.
     */
    public final void setYAxisShowMajorInterval(boolean value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("yAxisShowMajorInterval", Boolean.toString(value));
        } else {
            setProperty("yAxisShowMajorInterval" + Integer.toString(index), Boolean.toString(value));
        }
    }

    /**
     * A missing key defaults to true, so this reports true for a slot until "false" has been
     * stored for it.
     */
    public final boolean isYAxisShowMajorInterval(int index) {
        if (index <= 1 || index > 10) {
            return readBooleanProperty("yAxisShowMajorInterval", true);
        } else {
            return readBooleanProperty("yAxisShowMajorInterval" + Integer.toString(index), true);
        }
    }

    public final void setXAxisMajorInterval(double value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("xAxisMajorInterval", Double.toString(value));
        } else {
            setProperty("xAxisMajorInterval" + Integer.toString(index), Double.toString(value));
        }
    }

    public final double getXAxisMajorInterval(int index) {
        if (index <= 1 || index > 10) {
            return readDoubleProperty("xAxisMajorInterval");
        } else {
            return readDoubleProperty("xAxisMajorInterval" + Integer.toString(index));
        }
    }

    public final void setXAxisShowMajorInterval(boolean value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("xAxisShowMajorInterval", Boolean.toString(value));
        } else {
            setProperty("xAxisShowMajorInterval" + Integer.toString(index), Boolean.toString(value));
        }
    }

    public final boolean isXAxisShowMajorInterval(int index) {
        if (index <= 1 || index > 10) {
            return readBooleanProperty("xAxisShowMajorInterval", true);
        } else {
            return readBooleanProperty("xAxisShowMajorInterval" + Integer.toString(index), true);
        }
    }

    public final void setYAxisMinorInterval(double value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("yAxisMinorInterval", Double.toString(value));
        } else {
            setProperty("yAxisMinorInterval" + Integer.toString(index), Double.toString(value));
        }
    }

    public final double getYAxisMinorInterval(int index) {
        if (index <= 1 || index > 10) {
            return readDoubleProperty("yAxisMinorInterval");
        } else {
            return readDoubleProperty("yAxisMinorInterval" + Integer.toString(index));
        }
    }

    public final void setYAxisShowMinorInterval(boolean value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("yAxisShowMinorInterval", Boolean.toString(value));
        } else {
            setProperty("yAxisShowMinorInterval" + Integer.toString(index), Boolean.toString(value));
        }
    }

    public final boolean isYAxisShowMinorInterval(int index) {
        if (index <= 1 || index > 10) {
            return readBooleanProperty("yAxisShowMinorInterval", true);
        } else {
            return readBooleanProperty("yAxisShowMinorInterval" + Integer.toString(index), true);
        }
    }

    public final void setXAxisMinorInterval(double value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("xAxisMinorInterval", Double.toString(value));
        } else {
            setProperty("xAxisMinorInterval" + Integer.toString(index), Double.toString(value));
        }
    }

    public final double getXAxisMinorInterval(int index) {
        if (index <= 1 || index > 10) {
            return readDoubleProperty("xAxisMinorInterval");
        } else {
            return readDoubleProperty("xAxisMinorInterval" + Integer.toString(index));
        }
    }

    public final void setXAxisShowMinorInterval(boolean value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("xAxisShowMinorInterval", Boolean.toString(value));
        } else {
            setProperty("xAxisShowMinorInterval" + Integer.toString(index), Boolean.toString(value));
        }
    }

    public final boolean isXAxisShowMinorInterval(int index) {
        if (index <= 1 || index > 10) {
            return readBooleanProperty("xAxisShowMinorInterval", true);
        } else {
            return readBooleanProperty("xAxisShowMinorInterval" + Integer.toString(index), true);
        }
    }

    public final void setSignalShowLine(boolean value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("signalShowLine", Boolean.toString(value));
        } else {
            setProperty("signalShowLine" + Integer.toString(index), Boolean.toString(value));
        }
    }

    /**
     * A missing key defaults to false here, while isSignalShowMarker defaults to true, so a fresh
     * slot reports the marker on and the line off.
     */
    public final boolean isSignalShowLine(int index) {
        if (index <= 1 || index > 10) {
            return readBooleanProperty("signalShowLine", false);
        } else {
            return readBooleanProperty("signalShowLine" + Integer.toString(index), false);
        }
    }

    public final void setSignalShowMarker(boolean value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("signalShowMarker", Boolean.toString(value));
        } else {
            setProperty("signalShowMarker" + Integer.toString(index), Boolean.toString(value));
        }
    }

    public final boolean isSignalShowMarker(int index) {
        if (index <= 1 || index > 10) {
            return readBooleanProperty("signalShowMarker", true);
        } else {
            return readBooleanProperty("signalShowMarker" + Integer.toString(index), true);
        }
    }

    /**
     * The string is stored verbatim, and getAxisScale returns an empty string when nothing is
     * stored for that slot.
     */
    public final void setAxisScale(String value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("axisScale", value);
        } else {
            setProperty("axisScale" + Integer.toString(index), value);
        }
    }

    public final String getAxisScale(int index) {
        if (index <= 1 || index > 10) {
            return readStringProperty("axisScale");
        } else {
            return readStringProperty("axisScale" + Integer.toString(index));
        }
    }

    public final void setDiagramAreaColor(int color, int index) {
        if (index <= 1 || index > 10) {
            setProperty("diagramAreaColor", Integer.toString(color));
        } else {
            setProperty("diagramAreaColor" + Integer.toString(index), Integer.toString(color));
        }
    }

    public final Integer getDiagramAreaColor(int index) {
        if (index <= 1 || index > 10) {
            return readIntProperty("diagramAreaColor", Integer.MIN_VALUE);
        } else {
            return readIntProperty("diagramAreaColor" + Integer.toString(index), Integer.MIN_VALUE);
        }
    }

    /**
     * Sizes are written with Float.toString, so 12f is stored as "12.0".
     */
    public final void setDiagramTextSize(float value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("diagramTextSize", Float.toString(value));
        } else {
            setProperty("diagramTextSize" + Integer.toString(index), Float.toString(value));
        }
    }

    /**
     * A missing key yields Float.MIN_VALUE, the smallest positive float (about 1.4e-45), not a
     * negative number. A test such as value < 0 therefore does not detect the missing case.
     */
    public final float getDiagramTextSize(int index) {
        if (index <= 1 || index > 10) {
            return readFloatProperty("diagramTextSize");
        } else {
            return readFloatProperty("diagramTextSize" + Integer.toString(index));
        }
    }

    public final void setSignalMarkerSize(float value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("signalMarkerSize", Float.toString(value));
        } else {
            setProperty("signalMarkerSize" + Integer.toString(index), Float.toString(value));
        }
    }

    public final float getSignalMarkerSize(int index) {
        if (index <= 1 || index > 10) {
            return readFloatProperty("signalMarkerSize");
        } else {
            return readFloatProperty("signalMarkerSize" + Integer.toString(index));
        }
    }

    public final void setSignalLineWidth(float value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("signalLineWidth", Float.toString(value));
        } else {
            setProperty("signalLineWidth" + Integer.toString(index), Float.toString(value));
        }
    }

    public final float getSignalLineWidth(int index) {
        if (index <= 1 || index > 10) {
            return readFloatProperty("signalLineWidth");
        } else {
            return readFloatProperty("signalLineWidth" + Integer.toString(index));
        }
    }

    public final void setAxesLabelTextSize(float value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("axesLabelTextSize", Float.toString(value));
        } else {
            setProperty("axesLabelTextSize" + Integer.toString(index), Float.toString(value));
        }
    }

    public final float getAxesLabelTextSize(int index) {
        if (index <= 1 || index > 10) {
            return readFloatProperty("axesLabelTextSize");
        } else {
            return readFloatProperty("axesLabelTextSize" + Integer.toString(index));
        }
    }

    public final void setAxesNumberTextSize(float value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("axesNumberTextSize", Float.toString(value));
        } else {
            setProperty("axesNumberTextSize" + Integer.toString(index), Float.toString(value));
        }
    }

    public final float getAxesNumberTextSize(int index) {
        if (index <= 1 || index > 10) {
            return readFloatProperty("axesNumberTextSize");
        } else {
            return readFloatProperty("axesNumberTextSize" + Integer.toString(index));
        }
    }

    private Integer readIntProperty(String property, int nullValue) {  //reads the property as Integer, if property is not existing return nullValue
        String prop = getProperty(property);
        // Integer.valueOf throws NumberFormatException for text that is not a decimal integer,
        // such as "12.5" or an empty value in the file. When the key is absent, the int default is
        // boxed into the Integer result.
        return (prop == null) ? nullValue : Integer.valueOf(prop);
    }

    private float readFloatProperty(String property) {  //reads the property as float, if property is not existing return Float.MIN_VALUE
        String prop = getProperty(property);
        // Float.valueOf reads back anything Float.toString wrote, such as "2.5". It throws
        // NumberFormatException on non-numeric text.
        return (prop == null) ? Float.MIN_VALUE : Float.valueOf(prop);
    }

    private double readDoubleProperty(String property) {  //reads the property as double, if property is not existing return -1
        String prop = getProperty(property);
        // The conditional widens the int literal -1 to -1.0, so a missing key and a stored "-1.0"
        // give the same result.
        return (prop == null) ? -1: Double.valueOf(prop);
    }

    /**
     * Returns defaultValue only when the key is absent. Any stored text other than "true" in any
     * letter case parses to false, so "yes" or "1" gives false, not the default.
     */
    private boolean readBooleanProperty(String property, boolean defaultValue){
        String prop = getProperty(property);
        return (prop == null) ? defaultValue: Boolean.valueOf(prop);
    }

    private String readStringProperty(String property){
        String prop = getProperty(property);
        // Maps a missing key to an empty string, so the String getters that use this helper never
        // return null.
        return (prop == null) ? "": prop;
    }

    /**
     * Uses the same slot rule as the other per-slot setters. The matching getter reports true
     * until "false" is stored for that slot.
     */
    public final void setAutoDiagramHeight(boolean value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("autoDiagramHeight", Boolean.toString(value));
        } else {
            setProperty("autoDiagramHeight" + Integer.toString(index), Boolean.toString(value));
        }
    }

    public final boolean isAutoDiagramHeight(int index) {
        if (index <= 1 || index > 10) {
            return readBooleanProperty("autoDiagramHeight", true);
        } else {
            return readBooleanProperty("autoDiagramHeight" + Integer.toString(index), true);
        }
    }

    public final void setAutoDiagramWidth(boolean value, int index) {
        if (index <= 1 || index > 10) {
            setProperty("autoDiagramWidth", Boolean.toString(value));
        } else {
            setProperty("autoDiagramWidth" + Integer.toString(index), Boolean.toString(value));
        }
    }

    public final boolean isAutoDiagramWidth(int index) {
        if (index <= 1 || index > 10) {
            return readBooleanProperty("autoDiagramWidth", true);
        } else {
            return readBooleanProperty("autoDiagramWidth" + Integer.toString(index), true);
        }
    }

    /**
     * From here on, settings use one fixed key each and take no slot index.
     */
    public final void setAutosave(boolean enableAutoSave) {
        setProperty("autosave", Boolean.toString(enableAutoSave));
    }

    /**
     * This flag and the later show, status and view flags report true until "false" (in any letter
     * case) is stored.
     */
    public final boolean isAutosave() {
        return readBooleanProperty("autosave", true);
    }

    public final void setShowCompensationSpectra(boolean enable) {
        setProperty("showCompensationSpectra", Boolean.toString(enable));
    }

    public final void setShowDataInTree(boolean enable) {
        setProperty("showDataInTree", Boolean.toString(enable));
    }

    public final boolean isShowDataInTree() {
        return readBooleanProperty("showDataInTree", true);
    }

    public final void setComplianceRangeStatus(boolean enable) {
        setProperty("complianceRangeStatus", Boolean.toString(enable));
    }

    public final boolean isComplianceRangeStatus() {
        return readBooleanProperty("complianceRangeStatus", true);
    }

    public final void setProductionView(boolean enable) {
        setProperty("productionView", Boolean.toString(enable));
    }

    public final boolean isProductionView() {
        return readBooleanProperty("productionView", true);
    }

    /**
     * Stored and read like any other string setting, so saveSettings writes it as plain text to
     * the settings file.
     */
    public final void setFeatureKey(String featureKey) {
        setProperty("mimetasFeatureKey", featureKey);
    }

    public final String getFeatureKey() {
        return readStringProperty("mimetasFeatureKey");
    }

    public final void setAutosave2(boolean enableAutoSave) {
        setProperty("autosave2", Boolean.toString(enableAutoSave));
    }

    public final boolean isAutosave2() {
        return readBooleanProperty("autosave2", true);
    }

    /**
     * Locations are stored as given and come back as an empty string when nothing is stored.
     */
    public final void setAutosaveLocation1(String location) {
        setProperty("autosavelocation1", location);
    }

    public final String getAutosaveLocation1() {
        return readStringProperty("autosavelocation1");
    }

    public final String getAutosaveLocation2() {
        return readStringProperty("autosavelocation2");
    }

    public final void setLastSaveLocation(String location) {
        setProperty("lastsavelocation", location);
    }

    public final String getLastSaveLocation() {
        return readStringProperty("lastsavelocation");
    }

    /**
     * Excitation channel the frequency sweep tests start from; 0, the sweep setup's own default,
     * when none is stored.
     */
    public final int getChannelSelection() {
        return readIntProperty("channelSelection", 0);
    }

    public final void setExcitationSettingPath(String path) {
        setProperty("excitationSettingPath", path);
    }

    public final String getExcitationSettingPath() {
        return readStringProperty("excitationSettingPath");
    }


    /**
     * Writes every entry in the map to the file named by propertiesLocation, including that path
     * entry. Values set through setters stay only in memory until this is called.
     */
    public final void saveSettings() {
        String prop = getProperty("propertiesLocation");
        writeToFile(prop);
    }

    private void writeToFile(String saveLocation) { //writes all the set properties to the file at the given path
        try {
            // FileOutputStream truncates an existing file, so the file ends up holding exactly the
            // current entries. If the folder does not exist, this throws FileNotFoundException,
            // which the catch below prints.
            FileOutputStream out = new FileOutputStream(new File(saveLocation));
            // store writes a comment header and then each entry as an escaped key=value line that
            // load can read back.
            this.store(out, "");
        } catch (IOException ex) {
            // Failures are only printed, so callers get no signal that saving failed.
            ex.printStackTrace();
        }
    }

    /**
     * Merges the file's entries into this map. load adds or replaces keys and leaves in place any
     * entries not in the file, such as values set before loading.
     */
    private void readFromFile(String location) {
        try {
            FileInputStream in = new FileInputStream(new File(location));
            // Each key in the file replaces the in-memory value, including propertiesLocation,
            // which changes where later saves and loads go.
            this.load(in);
        } catch (FileNotFoundException ex) {    //settings file missing: create it with its folders
            // Creates the file named by the static field rather than by location. The two match
            // when location came from propertiesLocation and no later constructor has changed the
            // field.
            File f = new File(propertiesFilePath);
            File parentFile = new File(f.getParentFile().getAbsolutePath());
            // mkdirs creates every missing folder on the path and just returns false when they
            // already exist, so it also works when only the file is missing.
            parentFile.mkdirs();
            try {
                // The new file is empty, so the next load succeeds with no entries and every
                // getter returns its default.
                f.createNewFile();
            } catch (IOException ex1) {
                // Creation problems are reported on the console only, and loading continues with
                // whatever entries the map already holds.
                System.out.println("Problems in file creation: " + f.getAbsolutePath());
                ex1.printStackTrace();
            }
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Must be called after construction before any stored values can be read; until then every
     * getter returns its default, apart from the path key. Calling it again reloads the file over
     * the current entries and replaces every key the file contains.
     */
    public final void loadSettings() {
        String prop = getProperty("propertiesLocation");
        readFromFile(prop);
    }
}
