/*
 * Opens an HDF5 file read-only through the HDF object library, reads the root attributes and the
 * member named "acquisition", and builds a measurement setup (frequency sweep, impedance or Epix)
 * from that member's attributes. All of this happens in the constructor through openFile. It fills
 * the shared fields (rootObject, dataObject, dataHandler and the acquisition arrays) that
 * getSpectra and getSignals read later, so those two only return data when construction found an
 * acquisition member of the matching setup type. loadData is the common reader: it applies the row
 * window from rowStart/rowStop, or asks through a dialog when no window is set and the dataset is
 * tall, then converts the raw buffer into widened unsigned, 2D short, float or String arrays. The
 * rowOffset it sets carries the first loaded row into the time axis computed by getSignals.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.gui.dialog.PartialLoadingDialog;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.utility.MathDspUtils;

import hdf.object.Attribute;
import hdf.object.DataFormat;
import hdf.object.Dataset;
import hdf.object.Datatype;
import hdf.object.FileFormat;
import hdf.object.Group;
import hdf.object.HObject;
import hdf.object.MetaDataContainer;
import hdf.object.Utils;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Hdf5Loader {
    private final String path;

    /**
     * Owner of the partial-loading dialog; only the window constructor sets it, the others leave
     * it null.
     */
    private javax.swing.JFrame mainWindow = null;

    /**
     * Root group of the opened file; stays null when opening fails, which isEmpty and toString
     * report.
     */
    private HObject rootObject = null;
    /**
     * Root member named "acquisition"; getSpectra and getSignals load their values from it through
     * loadData.
     */
    private HObject dataObject = null;
    /**
     * Setup chosen from the acquisition "setup type" attribute; stays null when the file has no
     * acquisition member.
     */
    private BaseSetup dataHandler = null;

    // HDF5 attributes
    private String deviceId = "";

    // acquisition attributes
    private float[] amplitudes = null;
    private float[] precisions = null;
    /**
     * Filled only for Epix setups; loadData reads its first element to size the partial-loading
     * dialog.
     */
    private float[] sampleRates = null;
    private int[] pointDelays = null;
    private int[] phaseSyncs = null;
    private int[] selectedChannels = null;
    /**
     * Holds the widened values that loadData returns for unsigned 32-bit ints; they are narrowed
     * back to int before reaching the setup.
     */
    private long[] multiplexing = null;
    private String setupType = "";
    private double[] frequencies = null;
    /**
     * First file row of the most recent loadData call; getSignals adds it to each row index so
     * sample times stay positioned within the whole file.
     */
    private int rowOffset = 0;

    // Load only parts
    private int rowStart = -1;
    /**
     * With both bounds at -1 no window is set and loadData reads everything unless the dataset is
     * taller than the device's maximum preset rate. With rowStart set and rowStop at -1, only the
     * start row moves and the selected row count is left as it was.
     */
    private int rowStop = -1;

    /**
     * Sets a window from row 0 to stopIndex inclusive, so loadData selects stopIndex + 1 rows; for
     * example stopIndex 999 reads 1000 rows.
     */
    public Hdf5Loader(String path, int startIndex, int stopIndex) {
        this.path = path;
        this.rowStart = 0;
        this.rowStop = stopIndex;
        openFile();
    }

    /**
     * Sets rowStart to 0 while rowStop stays -1, so loadData moves the start to row 0 and never
     * shows the dialog.
     */
    public Hdf5Loader(String path, int rowStart) {
        this.path = path;
        this.rowStart = 0;
        openFile();
    }

    /**
     * Leaves both row bounds at -1, so a dataset taller than the preset limit makes loadData show
     * the partial-loading dialog owned by window.
     */
    public Hdf5Loader(String path, javax.swing.JFrame window) {
        this.path = path;
        this.mainWindow = window;
        openFile();
    }

    public final BaseSetup getDataHandler() {
        return this.dataHandler;
    }

    /**
     * Any failure while opening is logged and ends the method with rootObject null, leaving an
     * empty loader. Root attributes are read first because the device ID they carry must be
     * attached to the setup before the acquisition attributes are applied.
     */
    private void openFile() {
        try {
            FileFormat hdfFileFormat = this.openFileFormat(this.path, FileFormat.READ);
            if (hdfFileFormat == null) {
                MathDspUtils.printTimestamped("Error open HDF5Data (hdfFileFormat is null) " + this.path);
                throw new Exception("Error open HDF5Data (hdfFileFormat is null) " + this.path);
            }
            hdfFileFormat.open();

            this.rootObject = hdfFileFormat.getRootObject();
        } catch (Exception exc) {
            MathDspUtils.printTimestamped("Error open HDF5Data " + this.path + ":");
            exc.printStackTrace();
            return;
        }

        System.out.println("HDF5Data " + this.path + " opened - root null? " + (this.rootObject == null));

        if (this.rootObject != null) {
            Map attMap = this.readAttributes(this.rootObject);

            System.out.println("has attributes ");
            // These root attributes are loaded but their values are not kept; only the device ID
            // below is stored.
            this.loadData(attMap.get("carrier ID"));
            this.loadData(attMap.get("FPGA FW version"));
            // String attributes reach the text branches of loadData and come back as String[]; the
            // first element is taken as the device ID.
            this.deviceId = ((String[]) this.loadData(attMap.get("device ID")))[0];
            this.loadData(attMap.get("ARM FW version"));
            this.loadData(attMap.get("adapter ID"));
            this.loadData(attMap.get("unix timestamp"));

            // Every root member is visited, but only one named "acquisition" is processed; if
            // several share that name, the last one visited leaves its values in the fields.
            Iterator it = ((Group) this.rootObject).getMemberList().iterator();
            while (it.hasNext()) {
                HObject obj = (HObject) it.next();
                System.out.println("found dataset: " + obj.getName());
                if (obj instanceof Group) {
                    System.out.println("group members size {}: " + ((Group) obj).getMemberList().size());
                }
                if (obj.getName().equals("acquisition")) {
                    this.dataObject = obj;
                    printDatasetInfo(obj);
                    Map attDataset;
                    if ((attDataset = this.readAttributes(obj)) != null) {
                        this.setupType = ((String[]) this.loadData(attDataset.get("setup type")))[0];

                        // Set measurement mode
                        int pll = MeasurementSetup2.DEFAULT_PLL_FACTOR;
                        // "EIS" selects a frequency sweep and "Impedance" a MeasurementSetup2; any
                        // other value selects an Epix setup.
                        if (this.setupType.equals("EIS")) {
                            this.dataHandler = new MeasurementSetup_FrequencySweep();
                        }
                        else if (this.setupType.equals("Impedance")) {
                            try {
                                this.dataHandler = new MeasurementSetup2();
                            } catch (Exception e) {
                                // The exception is only logged, so the method goes on with
                                // whatever dataHandler currently holds.
                                MathDspUtils.printTimestamped("Exception for loading impedance data " + this.path);
                            }
                        }
                        else { // EPI
                            this.dataHandler = new MeasurementSetup_Epix();
                        }
                        String name = this.rootObject.toString();
                        // The setup name is the root object's string form with ".h5" removed.
                        this.dataHandler.setName(name.replace(".h5", ""));
                        if (!this.deviceId.equals("")) {
                            // rebuild the device ID from its space separated parts
                            String [] tmp = this.deviceId.split(" ");
                            String deviceID = "";
                            for (int idx = 0; idx < tmp.length; idx++) {
                                if (tmp[idx].length() == 1) {
                                    deviceID += "0";
                                }
                                deviceID += tmp[idx];
                                if (idx < tmp.length -1 && (idx == 0 || idx == 2 || idx == 4 || idx == 6 || idx == 7 || (idx > 8 && idx % 2 == 1))) {
                                    deviceID += "-";
                                }
                            }
                            // The rebuilt ID creates a device, and its handler becomes the setup's
                            // device; with an empty device ID no device is attached.
                            DeviceFirmwareInfo devInfo = new DeviceFirmwareInfo(deviceID);
                            Device2 device = new Device2(devInfo);
                            this.dataHandler.setDevice(device.getHandler());
                        }
                        
                        if (attDataset.get("range") != null) {
                            // TODO -- ranging
                            System.err.println("TODO: add set range in setup for reading HDF5 file");
                        }

                        if (this.dataHandler instanceof MeasurementSetup_FrequencySweep) {
                            // Frequency sweep attributes are applied only when a device was
                            // attached above; otherwise the sweep gets no blocks, channels or
                            // mode.
                            if (this.dataHandler.getDevice() != null) {
                                this.amplitudes = (float[]) this.loadData(attDataset.get("signal amplitude"));
                                String[] tmpAmpUnit = (String[]) this.loadData(attDataset.get("signal amplitude unit"));
                                // A unit string of "2" maps to the secondary mode and any other
                                // number to 0.0; an unparsable entry is logged and keeps the 0.0
                                // from array creation.
                                double[] ampUnit = new double[tmpAmpUnit.length];
                                int parseInt;
                                for (int idx = 0; idx < tmpAmpUnit.length; idx++) {
                                    try {
                                        if ((parseInt = Integer.parseInt(tmpAmpUnit[idx])) == 2) {
                                            ampUnit[idx] = MeasurementSetup2.MODE_SECONDARY;
                                        }
                                        else {
                                            parseInt = MeasurementSetup2.DEFAULT_MODE;
                                            ampUnit[idx] = 0.0;
                                        } 
                                    } catch (NumberFormatException e) {
                                        MathDspUtils.printTimestamped("NumberFormatException importFile() load EIS data - amplitude unit " + tmpAmpUnit[idx]);
                                    }

                                }
                                this.precisions = (float[]) this.loadData(attDataset.get("precision"));
                                String[] tmp = (String[]) this.loadData(attDataset.get("point delay"));
                                // Unparsable delays are logged and left at 0 instead of stopping
                                // the load.
                                this.pointDelays = new int[tmp.length];
                                for (int idx = 0; idx < tmp.length; idx++) {
                                    try {
                                        this.pointDelays[idx] = Integer.parseInt(tmp[idx]);
                                    } catch (NumberFormatException e) {
                                        MathDspUtils.printTimestamped("NumberFormatException importFile() load EIS data - point delay " + tmp[idx]);
                                    }
                                }

                                short[] tmp_phaseSyncs = (short[]) this.loadData(attDataset.get("phase sync"));
                                this.phaseSyncs = MathUtil.shortsToInts(tmp_phaseSyncs);

                                // Unlike the unit and delay loops, a frequency string that does
                                // not parse is not caught and leaves the constructor as a
                                // NumberFormatException.
                                String[] tmpFreq = (String[]) this.loadData(attDataset.get("frequency"));
                                this.frequencies = new double[tmpFreq.length];
                                for (int idx = 0; idx < tmpFreq.length; idx++) {
                                    this.frequencies[idx] = Double.parseDouble(tmpFreq[idx]);
                                }
                                // filter out mal loaded datasets
                                if ((this.frequencies.length == this.precisions.length) && (this.frequencies.length == this.amplitudes.length)
                                        && ((this.frequencies.length == this.pointDelays.length)) && (this.frequencies.length == this.phaseSyncs.length)) {
                                    // Each frequency becomes a single-point block whose start and
                                    // stop frequencies are equal, with count 1.
                                    for (int idx = 0; idx < this.frequencies.length; idx++) {
                                        ((MeasurementSetup_FrequencySweep) this.dataHandler).addBlock(
                                                this.frequencies[idx], this.frequencies[idx], 1, 0, this.precisions[idx], this.amplitudes[idx],  pll, 0.0, this.pointDelays[idx], this.phaseSyncs[idx], ampUnit[idx]);
                                    }
                                }

                                int[][] channels = (int[][]) this.loadData(attDataset.get("selected channel"));
                                // Only the first row of the selected channel attribute is
                                // converted into channel numbers.
                                this.selectedChannels = MeaDevice.binaryToChannels(channels[0]);

                                if ((this.selectedChannels != null) && this.selectedChannels.length > 0) {
                                    // With an MeaDevice the channel numbers go through
                                    // mapChannels, passing 2 here where the Epix branch passes 1;
                                    // without one they are used unchanged as indices.
                                    if ((this.dataHandler.getDevice() != null) && (this.dataHandler.getDevice() instanceof MeaDevice)) {
                                        ((MeasurementSetup_FrequencySweep)this.dataHandler).setChannelIndices(((MeaDevice) this.dataHandler.getDevice()).mapChannels(this.selectedChannels, 2));
                                    } else { //raw
                                        ((MeasurementSetup_FrequencySweep)this.dataHandler).setChannelIndices(this.selectedChannels);
                                    }
                                }
                                this.dataHandler.setMeasurementMode(8);
                            }
                        }
                        if (this.dataHandler instanceof MeasurementSetup_Epix) {
                            // Sample rates are stored in a field as well, because loadData later
                            // uses the first rate to set up the partial-loading dialog.
                            this.sampleRates = (float[]) this.loadData(attDataset.get("sample rate"));
                            this.multiplexing = (long[]) this.loadData(attDataset.get("functional multiplexing"));

                            short[] selCh = (short[]) this.loadData(attDataset.get("selected channel"));
                            this.selectedChannels = MeaDevice.toChannelNumbers(selCh);

                            if (this.sampleRates.length > 0) {
                                // One call is made per rate, each passing that rate truncated to
                                // int and the total number of rates as the second argument, in
                                // attribute order.
                                for (int idx = 0; idx < this.sampleRates.length; idx++) {
                                    ((MeasurementSetup_Epix) this.dataHandler).setFrequencyAndBurstCount((int) this.sampleRates[idx], this.sampleRates.length);
                                }
                            }

                            if (this.multiplexing != null) {
                                // Each value is narrowed to int before being passed to
                                // setProperties.
                                int[] funcMultiInt = new int[this.multiplexing.length];
                                for (int idx = 0; idx < this.multiplexing.length; idx++) {
                                    funcMultiInt[idx] = (int) this.multiplexing[idx];
                                }
                                ((MeasurementSetup_Epix) this.dataHandler).setProperties(funcMultiInt);
                            }

                            if ((this.selectedChannels != null) && this.selectedChannels.length > 0) {
                                // Same mapping rule as for sweeps, except that 1 is passed to
                                // mapChannels.
                                if ((this.dataHandler.getDevice() != null) && (this.dataHandler.getDevice() instanceof MeaDevice)) {
                                    ((MeasurementSetup_Epix) this.dataHandler).setChannelIndices(((MeaDevice) this.dataHandler.getDevice()).mapChannels(this.selectedChannels, 1));
                                } else { //raw
                                    ((MeasurementSetup_Epix) this.dataHandler).setChannelIndices(this.selectedChannels);
                                }
                            }

                            this.dataHandler.setMeasurementMode(6);
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns null unless the setup is a frequency sweep. The data is expected as a float[][] with
     * one row per point: column 0 frequency, column 2 channel ID, columns 3 and 4 real and
     * imaginary parts. If the loaded data is not a non-empty float[][], the returned map is empty.
     */
    public final HashMap<Float, FrequencySpectrum> getSpectra() {
        if (this.dataHandler != null) {
            if (this.dataHandler instanceof MeasurementSetup_FrequencySweep) {
                Object data = this.loadData((Object)this.dataObject);

                System.out.println(data.getClass());

                HashMap<Float, FrequencySpectrum> channelID_SpecMap = new HashMap<>();
                HashMap<Float, ArrayList<double[]>> channelID_SpecDataMap = new HashMap<>();

                if (data != null && data instanceof float[][] && ((float[][])data).length > 0 && ((float[][])data)[0] != null) {
                    for (int idx = 0; idx < ((float[][])data).length; idx++) {
                        float channelID;
                        // Rows are grouped by channel ID in file order, and rows with a NaN ID are
                        // skipped. Example: rows with IDs 0, 0, 1 give key 0.0 two points and key
                        // 1.0 one.
                        if (!Float.isNaN(channelID = ((float[][])data)[idx][2]) && !channelID_SpecDataMap.containsKey(channelID)) {
                            ArrayList<double[]> tmp = new ArrayList<>();
                            channelID_SpecDataMap.put(channelID, tmp);
                        }
                        if (!Float.isNaN(channelID)) {
                            channelID_SpecDataMap.get(channelID).add(new double[] {((float[][])data)[idx][0], ((float[][])data)[idx][3], ((float[][])data)[idx][4]});
                        }
                    }
                    for (Map.Entry entry : channelID_SpecDataMap.entrySet()) {
                        Float key;
                        ArrayList<double[]> value;
                        key = (Float)entry.getKey();
                        value = (ArrayList<double[]>)entry.getValue();

                        // The grouped rows are split into parallel arrays, so a spectrum's point k
                        // keeps the frequency, real and imaginary values of the same file row.
                        double[] freq = new double[value.size()];
                        double[] real = new double[value.size()];
                        double[] imag = new double[value.size()];

                        for (int idx = 0; idx < freq.length; idx++) {
                            freq[idx] = value.get(idx)[0];
                            real[idx] = value.get(idx)[1];
                            imag[idx] = value.get(idx)[2];

                        }

                        FrequencySpectrum tmp = new FrequencySpectrum(real, imag, freq);
                        // The rounded channel ID indexes the setup's channel indices, and the
                        // device channel name found there names the spectrum; for example key 2.0
                        // uses index 2. This path needs the device to be an MeaDevice.
                        if (((MeasurementSetup_FrequencySweep) this.dataHandler).getChannelIndices() != null) {
                            tmp.spectrumName = ((MeaDevice) this.dataHandler.getDevice()).getChannelName(((MeasurementSetup_FrequencySweep) this.dataHandler).getChannelIndices()[Math.round(key)]);
                        }
                        else {
                            // Without channel indices the name shows the raw float key, for
                            // example "Ch?2.0".
                            tmp.spectrumName = "Ch?" + key;
                        }
                        
                        channelID_SpecMap.put(key, tmp);
                    }
                }

                return channelID_SpecMap;
            }
        }

        return null;
    }

    /**
     * Returns null unless the setup is Epix, or when loading fails or the dialog is cancelled. The
     * data may be a 2D short array (rows are samples, columns are channels) or a flat int array in
     * row-major order; any other type is reported, and null is returned.
     */
    public final Signal[] getSignals() {
        if (this.dataHandler != null) {
            if (this.dataHandler instanceof MeasurementSetup_Epix) {
                Signal[] signals = null;

                int[] setCh = ((MeasurementSetup_Epix) this.dataHandler).getChannelIndices();
                String[] chNames = new String[setCh.length];
                for (int i = 0; i < chNames.length; i++) {
                    // Channel names come from the device when one is attached, otherwise they are
                    // numbered from 1 as "?Ch_1", "?Ch_2" and so on.
                    if ((MeaDevice) this.dataHandler.getDevice() != null) {
                        chNames[i] = ((MeaDevice) this.dataHandler.getDevice()).getChannelName(setCh[i]);
                    }
                    else {
                        chNames[i] = "?Ch_" + (i+1);
                    }
                }

                DataFormat d;
                long[] startDim_clone = null;
                long[] selectedDim_clone = null;
                long[] startDim = null;
                long[] selectedDim = null;
                if (this.dataObject instanceof DataFormat) {
                    d = (DataFormat) this.dataObject;
                    // Copies are taken because loadData writes the row window into the arrays
                    // these getters return; the loop below writes the copies back into those same
                    // arrays.
                    startDim_clone = d.getStartDims().clone();
                    startDim = d.getStartDims();
                    selectedDim = d.getSelectedDims();
                    selectedDim_clone = d.getSelectedDims().clone();
                }

                Object data;
                // Null means the read failed or the user cancelled the partial-loading dialog.
                if ((data = this.loadData((Object)this.dataObject)) == null) {
                    System.err.println("Loading: FAILED");
                    return null;
                }

                // Reset values
                if (startDim_clone != null && selectedDim_clone != null) {
                    for (int i = 0; i < startDim.length; i++) {
                        startDim[i] = startDim_clone[i];
                        selectedDim[i] = selectedDim_clone[i];
                    }
                }

                int sampleFreq;
                // A sampling frequency of zero or below is replaced by 1, so the time step
                // 1/sampleFreq used below stays finite.
                if ((sampleFreq = ((MeasurementSetup_Epix)this.dataHandler).getFrequency()) <= 0) {
                    sampleFreq = 1;
                }

                if (data instanceof short[][] && ((short[][])data).length > 0 && ((short[][])data)[0] != null) {
                    int rowCount = (int) selectedDim[0];
                    int colCount = (int) selectedDim[1];

                    // selectedDim was restored above, so its row count can be the full dataset
                    // height rather than the loaded window; the length of the loaded array takes
                    // precedence.
                    if (rowCount != ((short[][])data).length) {
                        rowCount = ((short[][])data).length;
                    }

                    signals = new Signal[colCount];
                    for (int i = 0; i < signals.length; i++) {
                        signals[i] = new Signal();
                        signals[i].enableXAxisTime(true);
                        signals[i].setBufferSize(1000);
                        if (setCh != null) {
                            signals[i].setName(chNames[i]);
                        }
                        else {
                            signals[i].setName("Ch?" + (i + 1));
                        }

                    }
                    // The x values are filled only on the first column pass, and the same xValues
                    // and yValues arrays are handed to every signal, with yValues refilled for
                    // each column. Without a device the x values stay 0.
                    double[] xValues = new double[rowCount];
                    double[] yValues = new double[rowCount];
                    for (int i = 0; i < colCount; i++) {
                        for (int j = 0; j < rowCount; j++) {
                            if (i == 0) {
                                if (this.dataHandler.getDevice() != null) {
                                    // Adding rowOffset keeps times absolute within the file; with
                                    // a window starting at row 5000, the first loaded sample is
                                    // timed as row 5000.
                                    xValues[j] = ((MeaDevice)this.dataHandler.getDevice()).computeTimeMillis(j + this.rowOffset, 1, sampleFreq);
                                }
                            }
                            yValues[j] = MeaDevice.convertRawValue(((short[][])data)[j][i]);
                        }
                        signals[i].setColumns(xValues, yValues);
                    }
                } else if (data instanceof int[] && ((int[])data).length > 0) {
                    System.out.println("Somethings fishy");
                    signals = new Signal[(int) selectedDim[1]];
                    for (int i = 0; i < signals.length; i++) {
                        signals[i] = new Signal();
                        signals[i].setBufferSize(1000);
                        signals[i].enableXAxisTime(true);
                        if (setCh != null) {
                            signals[i].setName(chNames[i]);
                        }
                        else {
                            signals[i].setName("Ch?" + (i + 1));
                        }

                    }

                    int sigCounter = 0;
                    double time = 0.0;
                    double timeInk = 1.0/sampleFreq;
                    for (int i = 0; i < ((int[])data).length; i++) {
                        // selectedDim[1] is taken as the channel count. With 4 channels, flat
                        // indices 0 to 3 go to signals 0 to 3 at time 0, and index 4 starts again
                        // at signal 0 at time 1/sampleFreq.
                        if (i % selectedDim[1] == 0 && i != 0) {
                            time += timeInk;
                            sigCounter = 0;
                        }
                        // This adds the value at flat index i as the sample value.
                        // Each group of selectedDim[1] values shares one time step of
                        // 1/sampleFreq.
                        signals[sigCounter++].addSample(time, ((int[])data)[i]);
                    }
                } else {
                    // The signals array stays null here, so the method returns null.
                    System.err.println("Datatyp of the values of acquisition is not as expected.");
                }

                return signals;
            }
        }

        return null;
    }

    @Override
    public final String toString() {
        // The root object's string form serves as the loader's text form; an empty loader gives
        // "null".
        if (this.rootObject != null) {
            return this.rootObject.toString();
        }
        return new String("null");
    }

    public final boolean isEmpty() {
        // True only when the file could not be opened or has no root object.
        if (this.rootObject == null) {
            return true;
        }
        return false;
    }

    /**
     * Creates an HDF5 file format instance for the given file.
     *
     * @param filename
     *            the name of the file.
     * @param accessID
     *            the access identifier of the file (not used).
     *
     * @return the file format instance, or null if the file is not an HDF5
     *         file or an error occurred.
     */
    private static FileFormat openFileFormat(String filename, int accessID) {
        FileFormat fileFormat = null;

        // get an instance of file format
        try {
            FileFormat h5format;

            // An instance is created only when the HDF5 format is registered and recognises the
            // file; in any other case null is returned, which openFile treats as an error.
            if (  ((h5format = FileFormat.getFileFormat(FileFormat.FILE_TYPE_HDF5)) != null)
               && (h5format.isThisType(filename))) {
                fileFormat = h5format.createInstance(filename, FileFormat.READ);
            }
        } catch (Exception err) {
            System.out.println("openFile: Error retrieving the file structure of {}:" + filename + err);
            err.printStackTrace();
        }

        return fileFormat;
    }

    /**
     * Maps each attribute name to its Attribute, and a later attribute with the same name replaces
     * an earlier one. A missing metadata list gives an empty map; any exception, including the
     * cast failing for an object that is not a MetaDataContainer, gives null.
     */
    private static Map<String, Attribute> readAttributes(HObject dataRootObject) {
        Map<String, Attribute> attrMap = new HashMap<>();
        int numAttributes = 0;

        try {
            List attrList;
            if ((attrList = ((MetaDataContainer) dataRootObject).getMetadata()) != null) {
                numAttributes = attrList.size();
            }

            for (int i = 0; i < numAttributes; i++) {
                Attribute attr = (Attribute) attrList.get(i);
                attrMap.put(attr.getAttributeName(), attr);
            }
        } catch (Exception ex) {
            System.out.println("Error retrieving metadata of object '" + dataRootObject.getName() + "':" + ex);
            ex.printStackTrace();
            return null;
        }

        return attrMap;
    }

    /**
     * Accepts any DataFormat, whether a dataset or an attribute, and returns its values converted
     * according to the buffer's runtime element type; other input and a cancelled dialog both give
     * null. As side effects it sets rowOffset and writes the row window into the object's start
     * and selected dimension arrays, and that window stays set for later reads of the same object.
     */
    private Object loadData(Object obj) {
        if (obj != null && obj instanceof DataFormat) {
            DataFormat d = (DataFormat) obj;

            // The object is initialised first so that its dimensions and selection are available
            // before they are read.
            if (!d.isInited()) {
                d.init();
            }

            long[] dims = d.getDims();
            long tsize = 1;

            // The product of all dimensions only drives the message below; an empty dataset is
            // reported but loading continues.
            for (int j = 0; j < dims.length; j++) {
                tsize *= dims[j];
            }

            if (d.getHeight() <= 0 || d.getWidth() <= 0 || tsize <= 0) {
                System.out.println("data object has dimension of size 0");
            }

            rowOffset = 0;
            long[] startDim = d.getStartDims();
            long[] selectedDim = d.getSelectedDims();

            // no range given: ask for a range if the dataset is too large
            if (rowStart == -1 && rowStop == -1) {
                // The dialog appears only for datasets taller than the device's maximum preset
                // rate; smaller ones are read whole.
                if (d.getHeight() > MeaDevice.getMaxPresetRate()) {
                    PartialLoadingDialog dialog = new PartialLoadingDialog(this.mainWindow, Math.round(this.sampleRates[0]), d.getHeight());
                    dialog.setVisible(true); // wait till Ok is hit

                    int startRow = dialog.getStartIndex();
                    int lastRow = dialog.getEndIndex();

                    // A cancelled dialog (-1) or an end before the start returns null. Example:
                    // start 100 and end 199 select 100 rows beginning at row 100, and rowOffset
                    // becomes 100.
                    if (startRow == -1 || lastRow == -1 || lastRow < startRow) {
                        return null;
                    } else {
                        startDim[0] = startRow;
                        selectedDim[0] = (lastRow - startRow + 1);
                        rowOffset = startRow;
                    }
                }
            }
            else {
                if (rowStart != -1 && rowStop == -1) {
                    // Only the start is moved, so the selected row count keeps its previous value.
                    startDim[0] = rowStart;
                    rowOffset = rowStart;
                }
                else {
                    startDim[0] = rowStart;
                    // The stop row is inclusive: rowStart 0 and rowStop 999 select 1000 rows.
                    selectedDim[0] = (rowStop - rowStart + 1);
                    rowOffset = rowStart;
                }
            }

            Datatype dtype = d.getDatatype();
            Object dbuf = null;

            try {
                // A failed read is logged and leaves dbuf null.
                dbuf = d.getData();

            } catch (Exception outofmem) {
                System.out.println("getDataError");
                outofmem.printStackTrace();
            }

            // The character is the JVM type code of the buffer's elements: 'B' byte, 'S' short,
            // 'I' int, 'J' long, 'F' float.
            char runtimeTypeClass = Utils.getJavaObjectRuntimeClass(dbuf);

            Datatype baseType;
            // For array types the element type decides the text and unsigned handling; other types
            // use their own datatype.
            if ((baseType = dtype.getDatatypeBase()) == null) {
                baseType = dtype;
            }

            // Character arrays read as bytes or shorts are returned as text, one char per element.
            if (dtype.isArray() && (baseType.isChar()) && (runtimeTypeClass == 'B' || runtimeTypeClass == 'S')) {
                // loaded as CHAR or SHORT ==> load it as text
                int n;
                char[] charData = new char[n = Array.getLength(dbuf)];
                for (int k = 0; k < n; k++) {
                    if (runtimeTypeClass == 'B') {
                        charData[k] = (char) Array.getByte(dbuf, k);
                    } else if (runtimeTypeClass == 'S') {
                        charData[k] = (char) Array.getShort(dbuf, k);
                    }
                }
                return charData;
            }

            boolean isUnsigned = dtype.isUnsigned();
            if (dtype.isArray()) {
                // For array types, signedness is taken from the element type rather than the array
                // type.
                isUnsigned = baseType.isUnsigned();
            }

            int n = Array.getLength(dbuf);
            // convert numerical data to unsigned
            if (isUnsigned) {
                // Unsigned values are widened to the next larger Java type, adding the type's
                // range to negatives: byte -1 becomes 255, short -2 becomes 65534, int -1 becomes
                // 4294967295.
                switch (runtimeTypeClass) {
                    case 'B':
                        byte[] barray = (byte[]) dbuf;
                        short[] tmpShort = new short[barray.length];
                        short sValue = (short) barray[0];
                        if (sValue < 0) {
                            sValue = (short) (sValue + 256);
                        }
                        tmpShort[0] = sValue;
                        for (int idx = 1; idx < n; idx++) {
                            sValue = (short) barray[idx];
                            if (sValue < 0) {
                                sValue = (short) (sValue + 256);
                            }
                            tmpShort[idx] = sValue;
                        }
                        return tmpShort;
                    case 'S':
                        short[] sarray = (short[]) dbuf;
                        int[] tmp = new int[sarray.length];
                        int iValue = (int) sarray[0];
                        if (iValue < 0) {
                            iValue += 65536;
                        }
                        tmp[0] = iValue;
                        for (int idx = 1; idx < n; idx++) {
                            iValue = (int) sarray[idx];
                            if (iValue < 0) {
                                iValue += 65536;
                            }
                            tmp[idx] = iValue;
                        }
                        return tmp;
                    case 'I':
                        int[] iarray = (int[]) dbuf;
                        long lValue = (long) iarray[0];
                        long[] l_tmp = new long[iarray.length];
                        if (lValue < 0) {
                            lValue += 4294967296L;
                        }
                        l_tmp[0] = lValue;
                        for (int idx = 1; idx < n; idx++) {
                            lValue = iarray[idx];
                            if (lValue < 0) {
                                lValue += 4294967296L;
                            }
                            l_tmp[idx] = lValue;
                        }
                        return l_tmp;
                    case 'J':
                        long[] larray = (long[]) dbuf;
                        // Long values have no larger primitive type, so BigInteger is used. For
                        // -1, the shift pair clears the sign bit to give 2^63-1, and adding 2^63
                        // gives 18446744073709551615.
                        Long l = larray[0];
                        BigInteger[] b_tmp = new BigInteger[larray.length];
                        String theValue = Long.toString(l);
                        if (l < 0) {
                            l = l << 1;
                            l = l >>> 1;
                            BigInteger big1 = new BigInteger("9223372036854775808");
                            BigInteger big2 = new BigInteger(l.toString());
                            BigInteger integer = big1.add(big2);
                            theValue = integer.toString();
                        }
                        b_tmp[0] = new BigInteger(theValue);

                        for (int idx = 1; idx < n; idx++) {
                            l = larray[idx];
                            theValue = Long.toString(l);
                            if (l < 0) {
                                l = l << 1;
                                l = l >>> 1;
                                BigInteger big1 = new BigInteger("9223372036854775808");
                                BigInteger big2 = new BigInteger(l.toString());
                                BigInteger integer = big1.add(big2);
                                theValue = integer.toString();
                            }
                            b_tmp[idx] = new BigInteger(theValue);
                        }
                        return b_tmp;
                    // Other unsigned element types are returned as their string forms.
                    default:
                        String[] sa_tmp = new String[n + 1];
                        sa_tmp[0] = "" + Array.get(dbuf, 0);
                        System.out.println(Array.get(dbuf, 0));
                        for (int idx = 1; idx < n; idx++) {
                            System.out.println(',');
                            sa_tmp[idx] = "" + Array.get(dbuf, idx);
                            System.out.println(Array.get(dbuf, idx));
                        }
                        return sa_tmp;
                }

            } else {
                // really numerical 
                switch (runtimeTypeClass) {
                    // Signed shorts are reshaped into height x width rows when the width is at
                    // least 1, otherwise they stay flat. Example: width 3 and six values put
                    // indices 0 to 2 in row 0 and 3 to 5 in row 1.
                    case 'S':
                        short[] s_tmp = new short[n];
                        short[][] s_tmp_dim = null;

                        int row = 0, col = 0;
                        int d_width = Math.toIntExact(d.getWidth());
                        if (d.getWidth() >= 1) {
                            s_tmp_dim = new short[Math.toIntExact(d.getHeight())][d_width];
                        }
                        for (int x = 0; x < n; x++) {
                            short theValue = (Short) Array.get(dbuf, x);
                            if (s_tmp_dim == null) {
                                s_tmp[x] = theValue; 
                            } else {
                                s_tmp_dim[row][col] = theValue; 
                            }
                            col++;
                            if (col % d_width == 0) {
                                row++;
                                col = 0;
                            }
                        }
                        if (s_tmp_dim != null) {
                            return s_tmp_dim;
                        } else {
                            return s_tmp;
                        }
                    case 'F':
                        // Floats are returned as a flat array of n values whatever the rank, each
                        // parsed back from its string form.
                        float[] f_tmp = new float[n];
                        for (int x = 0; x < n; x++) {
                            Object theValue = Array.get(dbuf, x);
                            f_tmp[x] = Float.parseFloat("" + theValue);
                        }
                        return f_tmp;
                    default:
                        // Any remaining element type, including strings, is returned as the string
                        // form of each element.
                        String[] sa_tmp = new String[n];
                        for (int x = 0; x < n; x++) {
                            Object theValue = Array.get(dbuf, x);
                            sa_tmp[x] = "" + theValue;
                        }
                        return sa_tmp;
                }
            }
        }
        System.out.println("loadData - obj is no DateFormat");
        return null;
    }

    /**
     * Logs a dataset's rank and its current and maximum dimensions, and only logs a message for
     * other objects. Example: dims {1000, 4} with maxDims {-1, 4} print "1000 x 4" and "Unlimited
     * x 4".
     */
    private static void printDatasetInfo(HObject dataObject) {
        if (dataObject instanceof Dataset) {
            String t = null;
            Dataset d = (Dataset) dataObject;

            if (!d.isInited()) {
                d.init();
            }

            if (d.isScalar()) {
                System.out.println("Scalar");
            } else {
                System.out.println("Number of Dimensions: " + d.getRank());
            }

            if (!(d.isScalar())) {
                String s1 = null;

                long dims[] = d.getDims();
                long[] maxDims = d.getMaxDims();
                if (dims != null) {
                    String[] dimNames;
                    // Dimension names are printed only when there is exactly one per dimension.
                    boolean hasDimNames = (dimNames = d.getDimNames()) != null && dimNames.length == dims.length;
                    StringBuilder sb = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();

                    sb.append(dims[0]);
                    if (hasDimNames) {
                        sb.append(" (").append(dimNames[0]).append(")");
                    }
                    // A negative maximum dimension is printed as "Unlimited".
                    if (maxDims[0] < 0) {
                        sb2.append("Unlimited");
                    } else {
                        sb2.append(maxDims[0]);
                    }
                    for (int i = 1; i < dims.length; i++) {
                        sb.append(" x ");
                        sb.append(dims[i]);
                        if (hasDimNames) {
                            sb.append(" (").append(dimNames[i]).append(")");
                        }
                        sb2.append(" x ");
                        if (maxDims[i] < 0) {
                            sb2.append("Unlimited");
                        } else {
                            sb2.append(maxDims[i]);
                        }
                    }

                    s1 = sb.toString();
                    t = sb2.toString();
                }
                System.out.println("Dimension Size(s): " + ((s1 == null) ? "null" : s1));
                System.out.println("Max Dimension Size(s): " + ((t == null) ? "null" : t));
            }
        } else {
            System.out.println("DataObject is not a dataset");
        }
    }
}
