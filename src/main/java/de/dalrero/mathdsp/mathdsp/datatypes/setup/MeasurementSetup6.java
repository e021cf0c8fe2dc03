package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.mathdsp.datatypes.DataBundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Settings for measurements based on a chip.
 */
public final class MeasurementSetup6 extends BaseSetup implements Serializable {
    /**
     * Each entry is deep-copied by the copy constructor, so a copy never shares DataBundle objects
     * with its source.
     */
    private Vector<DataBundle> dataSets = new Vector<>();
    /**
     * name of the setup type ("MeasurementSetupChipGenie")
     */
    public static String setupTypeName = "MeasurementSetupChipGenie";

    private boolean anionType = true;
    private double injectionVoltage = 0.0;
    private double injectionDuration = 0.0;
    private double separationVoltage = 0.0;
    private double separationDuration = 0.0;
    private int counter = 1;
    private String chipComment = null;
    private String backgroundComment = null;
    private int peakMethod = 3;
    private int measurementPoints = 1;
    private double minimalDistance = 1;
    private double standardDeviationMultiplier = 0.0015;
    private double baselineStartPoint = 0.0;
    /**
     * The default end point is Double.MAX_VALUE, so the baseline range has no upper bound until
     * one is set. It is saved and reloaded as the text "1.7976931348623157E308".
     */
    private double baselineEndPoint = Double.MAX_VALUE;
    private int shownMeasurement = 1;				//determines which measurement should be shown
    private long timestamp;

    /**
     * Standard constructor for the measurement setup. Sets the date and timestamp.
     * No device is set by this constructor.
     */
    public MeasurementSetup6() {
        name = "";
        date = new Date();
        // The timestamp is taken separately from date, so the two may differ by a few
        // milliseconds.
        timestamp = System.currentTimeMillis();
    }

    /**
     * Sets the device and the date and timestamp.
     * @param device the device of this setup
     */
    public MeasurementSetup6(Device device) {
        this.device = device;
        name = "";
        date = new Date();
        timestamp = System.currentTimeMillis();
    }

    /**
     * Copy constructor, copies all attributes of the other instance.
     * @param other the setup to copy
     */
    private MeasurementSetup6(final MeasurementSetup6 other) {
        this.measurementMode = other.getMeasurementMode();
        this.enabled = other.isEnabled();
        // The name must not be null here, or this line throws NullPointerException. The date must
        // not be null either (line 78).
        this.name = new String(other.name);
        if (other.device != null) this.device = other.device.copy();
        this.date = (Date) other.date.clone();
        this.timestamp = other.timestamp;
        // dataSets is still empty at this point because the field initializer has just run, so
        // this clear has no effect.
        dataSets.removeAllElements();
        // The loop copies each bundle instead of sharing the reference, so edits on the copy do
        // not reach the source.
        for (int i = 0; i < other.dataSets.size(); i++) dataSets.add(other.dataSets.get(i).copy());
        this.anionType = other.anionType;
        this.injectionVoltage = other.injectionVoltage;
        this.injectionDuration = other.injectionDuration;
        this.separationVoltage = other.separationVoltage;
        this.separationDuration = other.separationDuration;
        this.counter = other.counter;
        // The strings are shared rather than copied. Strings are immutable, so this is harmless.
        this.chipComment = other.chipComment;
        this.backgroundComment = other.backgroundComment;
        this.peakMethod = other.peakMethod;
        this.measurementPoints = other.measurementPoints;
        this.minimalDistance = other.minimalDistance;
        this.standardDeviationMultiplier = other.standardDeviationMultiplier;
        this.baselineStartPoint = other.baselineStartPoint;
        this.baselineEndPoint = other.baselineEndPoint;
        this.shownMeasurement = other.shownMeasurement;
    }

    /**
     * Returns the internal Vector with all chip measurements for results.
     * @return Vector containing DataBundle objects.
     */
    public final Vector<DataBundle> getDataSets() {
        // This returns the live Vector, not a copy. Changes a caller makes show up in this setup
        // and in anything that later copies it.
        return dataSets;
    }

    /**
     * Returns true if the measurement this setup applies to is anion, false if it is cation.
     */
    public final boolean getAnionType() {
        return anionType;
    }

    /**
     * Gets the injection voltage for the measurements.
     * @return The injection voltage.
     */
    public final double getInjectionVoltage() {
        return injectionVoltage;
    }

    /**
     * Gets the injection duration for the measurements.
     * @return The injection duration.
     */
    public final double getInjectionDuration() {
        return injectionDuration;
    }

    /**
     * Gets the separation voltage for the measurements.
     * @return The separation voltage.
     */
    public final double getSeparationVoltage() {
        return separationVoltage;
    }

    /**
     * Gets the separation duration for the measurements.
     * @return The separation duration.
     */
    public final double getSeparationDuration() {
        return separationDuration;
    }

    /**
     * Gets the measurement counter.
     */
    public final int getCounter() {
        return counter;
    }

    /**
     * Gets the chip comment added here.
     * @return The comment.
     */
    public final String getChipComment() {
        return chipComment;
    }

    /**
     * Gets the background comment added here.
     * @return The comment.
     */
    public final String getBackgroundComment() {
        return backgroundComment;
    }

    /**
     * Gets the number of measurement points.
     * @return The number of measurement points.
     */
    public final int getMeasurementPoints() {
        return measurementPoints;
    }

    /**
     * Get a number which identifies the method to detect peaks.
     * @return The internal number.
     */
    public final int getPeakMethod() {
        return peakMethod;
    }

    /**
     * Gets the minimal distance for peak detection setting.
     * @return The minimal distance.
     */
    public final double getMinimalDistance() {
        return minimalDistance;
    }

    /**
     * Gets the standard deviation multiplier.
     */
    public final double getStandardDeviationMultiplier() {
        return standardDeviationMultiplier;
    }

    /**
     * Gets the baseline start point.
     * @return The baseline start point.
     */
    public final double getBaselineStartPoint() {
        return baselineStartPoint;
    }

    /**
     * Gets the baseline end point.
     * @return The baseline end point.
     */
    public final double getBaselineEndPoint() {
        return baselineEndPoint;
    }

    /**
     * Gets the number of the measurement to show.
     * @return Number of measurement to show.
     */
    public final int getShownMeasurement() {
        return shownMeasurement;
    }

    /**
     * Gets the timestamp also set in the constructor.
     */
    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the anion type for the measurements.
     * @param isAnion true if measurement is anion, false if cation
     */
    public final void setAnionType(boolean isAnion) {
        this.anionType = isAnion;
    }

    /**
     * Sets the injection voltage for the measurements.
     * @param injectionVoltage Injection voltage.
     */
    public final void setInjectionVoltage(double injectionVoltage) {
        this.injectionVoltage = injectionVoltage;
    }

    /**
     * Sets the separation voltage for the measurements.
     * @param separationVoltage Separation voltage.
     */
    public final void setSeparationVoltage(double separationVoltage) {
        this.separationVoltage = separationVoltage;
    }

    /**
     * Sets the separation duration for the measurements.
     * @param separationDuration Separation duration.
     */
    public final void setSeparationDuration(double separationDuration) {
        this.separationDuration = separationDuration;
    }

    /**
     * Sets the injection duration for the measurements.
     * @param injectionDuration Injection duration.
     */
    public final void setInjectionDuration(double injectionDuration) {
        this.injectionDuration = injectionDuration;
    }

    /**
     * Sets the measurement counter for the setup.
     */
    public final void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Comment for a chip can be added here.
     */
    public final void setChipComment(String comment) {
        this.chipComment = comment;
    }

    /**
     * Comment for the background measurement can be added here.
     */
    public final void setBackgroundComment(String comment) {
        this.backgroundComment = comment;
    }

    /**
     * Sets the number of measurement points for this setup.
     */
    public final void setMeasurementPoints(int measurementPoints) {
        this.measurementPoints = measurementPoints;
    }

    /**
     * @param peakMethod the method used for peak detection
     */
    public final void setPeakMethod(int peakMethod)	{
        this.peakMethod = peakMethod;
    }

    public final void setMinimalDistance(double minimalDistanceParameter) {
        minimalDistance = minimalDistanceParameter;
    }

    public final void setStandardDeviationMultiplier(double standardDeviationMultiplier) {
        this.standardDeviationMultiplier = standardDeviationMultiplier;
    }

    public final void setBaselineStartPoint(double baselineStartPoint) {
        this.baselineStartPoint = baselineStartPoint;
    }

    public final void setBaselineEndPoint(double baselineEndPoint) {
        this.baselineEndPoint = baselineEndPoint;
    }

    public final void setShownMeasurement(int shownMeasurement) {
        this.shownMeasurement = shownMeasurement;
    }

    /**
     * @param timestamp the timestamp/system time to set
     */
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Gets a DataBundle containing Vectors of chip measurements for results.
     * @param i Index of the vector
     * @return DataBundle as stored in the internal Vector.
     */
    public final DataBundle getDataSet(int i) {
        // Throws ArrayIndexOutOfBoundsException when i is outside 0..size-1.
        return dataSets.get(i);
    }

    /**
     * Adds a new DataBundle to the list.
     */
    public final void addDataSet() {
        dataSets.add(new DataBundle());
    }

    /**
     * Returns a copy of this setup object.
     * Every item in dataSets is copied as well.
     */
    public final MeasurementSetup6 copy() {
        return new MeasurementSetup6(this);
    }

    @Override
    public final void saveToFile(File file) {
        try {
            // If the FileWriter cannot be opened, the outer catch prints the stack trace and
            // nothing is written. The caller is never told.
            final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            try {
                // The order of these lines is the format that parseBody reads back line by line. A
                // line added, dropped or reordered here must be changed there too, or later fields
                // get skipped.
                writer.write("Setup type: " + setupTypeName);
                writer.newLine();
                writer.write("Version: 1");
                writer.newLine();
                writer.write("Name: " + this.getName2());
                writer.newLine();
                writer.write("Date: " + new SimpleDateFormat(DATE_FORMAT).format(this.date.getTime()));
                writer.newLine();
                writer.write("Timestamp: " + this.timestamp);
                writer.newLine();
                // The "Device: " line is always written, even with no device, so the reader's line
                // count stays fixed.
                writer.write("Device: ");
                if (null != this.device) writer.write(this.device.getFirmwareInfo().toLongString());
                else System.err.println("device is unknown in save method of " + setupTypeName);
                writer.newLine();
                // Firmware and Software lines are optional. The parser checks their prefixes
                // before consuming a line.
                if (null != this.firmware) {
                    writer.write("Firmware: " + this.firmware);
                    writer.newLine();
                }
                if (null != this.software) {
                    writer.write("Software: " + this.software);
                    writer.newLine();
                }

                writer.write("Type Anion: " + this.anionType);
                writer.newLine();
                writer.write("Injection voltage: " + this.injectionVoltage);
                writer.newLine();
                writer.write("Injection duration: " + this.injectionDuration);
                writer.newLine();
                writer.write("Separation voltage: " + this.separationVoltage);
                writer.newLine();
                writer.write("Separation duration: " + this.separationDuration);
                writer.newLine();
                writer.write("Counter: " + this.counter);
                writer.newLine();
                // A null comment is written as the literal text "null" and reads back as the
                // string "null", not as null.
                writer.write("Chip comment: " + this.chipComment);
                writer.newLine();
                writer.write("Backgroundbuffer comment: " + this.backgroundComment);
                writer.newLine();
                writer.write("Peak method: " + this.peakMethod);
                writer.newLine();
                writer.write("Measurement points: " + this.measurementPoints);
                writer.newLine();
                writer.write("Minimal distance: " + this.minimalDistance);
                writer.newLine();
                writer.write("Standard deviation multiplier: " + this.standardDeviationMultiplier);
                writer.newLine();
                writer.write("Baseline start point: " + this.baselineStartPoint);
                writer.newLine();
                writer.write("Baseline end point: " + this.baselineEndPoint);
                writer.newLine();
                writer.write("Shown measurement: " + this.shownMeasurement);
                writer.newLine();
                writer.write("end");
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // close() is skipped if the write loop throws something other than IOException.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads (Parses) a text buffer reader in this object format and returns an instance of this setup with all parameters set by the reader.
     * Returns null if the version is not supported.
     */
    public static MeasurementSetup6 load(final BufferedReader reader) {
        String line;
        try {
            line = reader.readLine();
            // The "Setup type" line is optional, so a stream that starts directly with "Version"
            // is also accepted. A null line (empty stream) throws NullPointerException, which is
            // not caught here.
            if (line.startsWith("Setup type")) line = reader.readLine();
            if (!line.startsWith("Version")) return null;
            // The regex removes "Version" plus one non-word character, then all whitespace. For
            // example, "Version: 1" becomes "1". Non-numeric text throws NumberFormatException,
            // which escapes this method.
            int version = Integer.parseInt(line.replaceAll("Version\\W|\\s", ""));
            // Only version 1 is known. Any other number falls through and returns null.
            switch (version) {
                case 1:
                    return parseBody(reader);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static MeasurementSetup6 parseBody(final BufferedReader reader) {
        String line;
        final MeasurementSetup6 setup = new MeasurementSetup6();

        try {
            line = reader.readLine();
            // "Name:\\W" removes the colon and one following space but keeps inner spaces. For
            // example, "Name: my setup" becomes "my setup".
            if (line.startsWith("Name")) setup.name = line.replaceAll("Name:\\W", "");
            line = reader.readLine();
            if (line.startsWith("Date"))
                setup.date = new SimpleDateFormat(DATE_FORMAT).parse(line.substring(6));
            line = reader.readLine();
            // Timestamp is optional. The next line is read only when it matched, so the following
            // Device check sees the correct line either way.
            if (line.startsWith("Timestamp")) {
                setup.timestamp = Long.parseLong(line.replaceAll("Timestamp:\\W|\\s", ""));
                line = reader.readLine();
            }
            if (line.startsWith("Device")) {
                // The device string has all whitespace stripped before it is parsed.
                setup.device = (new Device2(new DeviceFirmwareInfo(line.replaceAll("Device:\\W|\\s", "")))).getHandler();
            }
            // This read is unconditional, so the Device line is assumed to be present.
            line = reader.readLine();
            if (line.startsWith("Firmware")) {
                setup.firmware = line.replaceAll("Firmware:\\W|\\s", "");
                line = reader.readLine();
            }
            if (line.startsWith("Software")) {
                setup.software = line.replaceAll("Software:\\W|\\s", "");
                line = reader.readLine();
            }
            if (line.startsWith("Type Anion")) {
                // substring(12) skips "Type Anion: ". Anything other than exactly "true" gives
                // cation (false).
                if (line.substring(12).equals("true")) setup.anionType = true;
                else setup.anionType = false;
            }
            line = reader.readLine();
            if (line.startsWith("Injection voltage")) setup.injectionVoltage = Double.parseDouble(line.replaceAll("Injection voltage:\\W|\\s", ""));
            line = reader.readLine();
            if (line.startsWith("Injection duration")) setup.injectionDuration = Double.parseDouble(line.replaceAll("Injection duration:\\W|\\s", ""));
            line = reader.readLine();
            if (line.startsWith("Separation voltage")) setup.separationVoltage = Double.parseDouble(line.replaceAll("Separation voltage:\\W|\\s", ""));
            line = reader.readLine();
            if (line.startsWith("Separation duration")) setup.separationDuration = Double.parseDouble(line.replaceAll("Separation duration:\\W|\\s", ""));
            line = reader.readLine();
            if (line.startsWith("Counter")) setup.counter = Integer.parseInt(line.replaceAll("Counter:\\W|\\s", ""));
            line = reader.readLine();
            // Only the prefix and one following character are removed, so comments keep their
            // inner spaces. For example, "a b" comes back as "a b".
            if (line.startsWith("Chip comment")) setup.chipComment = line.replaceAll("Chip comment:\\W", "");
            line = reader.readLine();
            if (line.startsWith("Backgroundbuffer comment")) setup.backgroundComment = line.replaceAll("Backgroundbuffer comment:\\W", "");
            line = reader.readLine();
            if (line.startsWith("Peak method")) setup.peakMethod = Integer.parseInt(line.replaceAll("Peak method:\\W|\\s", ""));
            line = reader.readLine();
            if (line.startsWith("Measurement points")) setup.measurementPoints = Integer.parseInt(line.replaceAll("Measurement points:\\W|\\s", ""));
            line = reader.readLine();
            if (line.startsWith("Minimal distance")) setup.minimalDistance = Double.parseDouble(line.replaceAll("Minimal distance:\\W|\\s", ""));
            line = reader.readLine();
            if (line.startsWith("Standard deviation multiplier")) setup.standardDeviationMultiplier = Double.parseDouble(line.replaceAll("Standard deviation multiplier:\\W|\\s", ""));
            line = reader.readLine();
            // The two baseline fields and shownMeasurement are optional. Each advances the reader
            // only when it matched, so a file without them still parses.
            if (line.startsWith("Baseline start point")) {
                setup.baselineStartPoint = Double.parseDouble(line.replaceAll("Baseline start point:\\W|\\s", ""));
                line = reader.readLine();
            }
            if (line.startsWith("Baseline end point")) {
                setup.baselineEndPoint = Double.parseDouble(line.replaceAll("Baseline end point:\\W|\\s", ""));
                line = reader.readLine();
            }
            if (line.startsWith("Shown measurement")) {
                setup.shownMeasurement = Integer.parseInt(line.replaceAll("Shown measurement:\\W|\\s", ""));
                line = reader.readLine();
            }
            // This statement has no effect; the trailing "end" line is not enforced.
            if (!line.startsWith("end"));
        } catch (IOException | ParseException e) {
            e.printStackTrace();
        }
        return setup;
    }

    public final double getTotalTime() {
        // Per-run time is injection plus separation, multiplied by the number of runs. For
        // example, (2.0 + 30.0) * 3 = 96.0. A counter of 0 gives 0.
        return (injectionDuration + separationDuration) * counter;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // clone returns a deep copy through copy() rather than Object.clone, and never throws
        // CloneNotSupportedException.
        return this.copy();
    }
}
