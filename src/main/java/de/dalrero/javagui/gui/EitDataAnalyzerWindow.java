/*
 * Provides a non-modal Swing dialog that collects EIT imaging settings (channel group, imaging
 * domain, difference mode, which part of the complex result to show, regularization and
 * boundary-artifact parameters) and opens image plotter dialogs. The constructor loads a
 * reconstruction matrix, SVD factors and a colormap from bundled little-endian binary resources,
 * builds the controls, registers the window with the EIT plot controller and starts a background
 * thread. While the controller's analyzerWindow is non-null, that thread feeds the pending and
 * reference data through computeImage for each plotter whose domain matches, roughly every 10 ms.
 * computeImage builds a complex difference vector, can multiply it by the boundary-artifact
 * filter, multiplies it by the reconstruction matrix and writes one component of each pixel into
 * the plotter. Domain and parameter changes replace these shared matrices, and some of them start
 * background workers that recompute derived matrices.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.EitPlotController;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.InjectionPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Dialog for configuring the EIT image reconstruction and for
 * opening the EIT image plotters.
 */

public final class EitDataAnalyzerWindow extends JDialog implements Runnable {

    /**
     * Shared plot controller; the constructor stores this window in its analyzerWindow field, and
     * that field being non-null is what keeps the image update loop in run alive.
     */
    EitPlotController eitController;
    /**
     * Either the handler itself or, for an Isx3Device2 handler, the EIT device it returns; the
     * constructor casts it to EitDevice to read the channel count.
     */
    Device device;
    private int numChannels;
    /**
     * Holds at most one background worker at a time; regularization, domain and motion filter
     * changes cancel an unfinished worker before storing and starting a new one, so both kinds
     * share this slot.
     */
    private SwingWorker reconWorker;

    /**
     * Plotters redrawn by the update thread; a Vector so the update thread and the Swing event
     * thread can touch it. Entries are removed when their dialog closes.
     */
    Vector<EITImagePlotter> plotters;

    /**
     * Read by createPlotter to pick the image component: Real 0, Imaginary 1, Magnitude 2, Phase
     * 3.
     */
    public JRadioButton radioReal;
    public JRadioButton radioImaginary;
    public JRadioButton radioMagnitude;
    public JRadioButton radioPhase;
    public JCheckBox absoluteValueCheck;

    /**
     * Read by createPlotter to pick the imaging mode: time difference gives 0, frequency
     * difference gives 1, or 2 when the check box is also ticked.
     */
    public JRadioButton timeDiffRadio;
    public JRadioButton freqDiffRadio;
    public JCheckBox timeDiffOfTimeDiffCheck;
    public JComboBox<String> timeFreqCombo;
    public JComboBox<String> freqCombo1;
    public JComboBox<String> freqCombo2;

    // Channel settings
    private JComboBox<String> channelGroupCombo;
    /**
     * Groups of the setup last read by populateChannelGroups, refreshChannelGroups or
     * buildContentPanel; the selected combo index is used directly as an index into this array.
     */
    private ChannelGroupConfig[] channelGroups = null;

    /**
     * Group currently chosen in channelGroupCombo; null until a setup with groups has been read.
     * Passed to the controller and copied into each new plotter.
     */
    ChannelGroupConfig selectedChannelGroup = null;


    /**
     * Reconstruction matrix with one row per pixel and one column per measurement; readMatrix
     * fills it and computeImage multiplies it by the difference vector.
     */
    double[][] reconRect;
    /**
     * Colormap read with 3 columns and handed to every new plotter; it stays null if its resource
     * fails to load.
     */
    private double[][] colormap;
    /**
     * Boundary sensitivity matrix read with 433 columns; the Circle16 and Circle8 handlers build
     * the boundary-artifact filter from it.
     */
    double[][] boundarySensitivity;
    /**
     * Square boundary-artifact filter applied to the difference vector when motion artifact
     * reduction is ticked; an identity matrix leaves the data unchanged.
     */
    double[][] regularizedInverse;
    /**
     * SVD factors from which a regularized inverse can be computed through
     * ReconstructionMatrix.computeInverse.
     */
    ReconstructionMatrix reconMatrix;

    /**
     * Image size in pixels, derived as the integer square root of the reconstruction row count;
     * pixelHeight always equals pixelWidth here.
     */
    public int pixelWidth;
    public int pixelHeight;

    /**
     * Regularization value passed to the recompute worker; set from the text field or the
     * log-scale slider.
     */
    private double regularization;
    /**
     * Weight added to the diagonal when the boundary-artifact filter is built; starts at 1e-6,
     * matching the initial text field.
     */
    private double bdArtifactParameter = 1e-6;

    MainController imagingController;

    /**
     * Decides whether computeImage applies the boundary-artifact filter; created in
     * buildContentPanel and read by updatePlotter and updatePlotterImage.
     */
    private JCheckBox motionArtifactCheck;


    /**
     * Kept so anonymous listeners, where this refers to the listener, can pass the window to the
     * controller.
     */
    private EitDataAnalyzerWindow thisWindow = this;
    /**
     * Domain currently selected in the domain combo; computeImage and run only update plotters
     * created with the same domain.
     */
    private  ImagingDomain domain;



    /**
     * Builds the dialog around the controller's main window, shows it, loads the default Circle16
     * reconstruction data, fills the frequency and channel group choices from the tree selection
     * and starts the image update thread.
     */
    public EitDataAnalyzerWindow(MainController controller) {

        super(controller.getMainWindow(), "EIT Image Plotter");

        imagingController = controller;

        this.plotters = new Vector<EITImagePlotter>();

        // Registering the window here is required before run starts: the loop ends as soon as
        // analyzerWindow is null.
        eitController = controller.getEitPlotController();
        eitController.analyzerWindow = this;

        // An Isx3Device2 handler is unwrapped to its EIT device; any other handler is used
        // directly.
        if (controller.getConnection().getHandler() instanceof Isx3Device2) {
            device = ((Isx3Device2)controller.getConnection().getHandler()).getEitDevice();
        } else {
            device =  controller.getConnection().getHandler();
        }

        // Requires the device to be an EitDevice, otherwise the cast throws and the constructor
        // fails.
        numChannels = ((EitDevice)device).getChannelCount();

        // buildContentPanel must run before the loading below, since it creates the combo boxes
        // and check box that later steps and the update thread use.
        setContentPane(buildContentPanel());
        setMinimumSize(new Dimension(450, 400));
        setModal(false);
        setVisible(true);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        controller.getConnection();


        // Default matrices are those of the Circle16 domain, which is also the first entry of the
        // domain combo.
        String fname_Recon = "recon/ReconRect.bin";
        String fname_colormap = "recon/Colormap.bin";
        try {
            // 208 columns matches the 16*(16-3) measurement count used by the Circle16 handler in
            // buildContentPanel.
            reconRect = readMatrix(MainClass.class.getResourceAsStream(fname_Recon),208);
            // The row count is taken as a square pixel grid; for example 1024 rows would give a
            // 32x32 image, and a non-square count is truncated down.
            pixelWidth = (int)Math.sqrt(reconRect.length);
            pixelHeight = pixelWidth;

            boundarySensitivity = readMatrix(MainClass.class.getResourceAsStream("recon/BoundarySensitivityCircle_433.bin"),433);
            // Starts with an identity filter, so the filtered vector equals the input until a
            // filter is computed from boundarySensitivity.
            regularizedInverse = new double[208][208];
            // Identity boundary artifact filter
            for (int ii = 0; ii < regularizedInverse.length; ii++) {
                regularizedInverse[ii][ii] = 1.0;
            }

            double[][] uu,vv; double[] ss;
            // SVD factors for the pseudoinverse
            uu = readMatrix(MainClass.class.getResourceAsStream("recon/uuRect_circle16.bin"),104);
            vv = readMatrix(MainClass.class.getResourceAsStream("recon/vvRect_circle16.bin"),104);
            ss = readVector(MainClass.class.getResourceAsStream("recon/ssRect_circle16.bin"));

            // Stored for later regularized inversion; no inverse is computed at construction time.
            reconMatrix = new ReconstructionMatrix(uu,vv,ss);

        } catch(Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Could not load '"+fname_Recon+"'");
        }
        // Loaded in its own try so a missing colormap does not prevent the reconstruction data
        // from loading, and the reverse.
        try {
            colormap = readMatrix(MainClass.class.getResourceAsStream(fname_colormap),3);
        } catch(Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Could not load '"+fname_colormap+"'");
        }


        // Populate frequency and channel combo boxes with selected setup
        EitData refSpec;
        // Frequency choices come from the first selected tree node when it is EIT data; otherwise
        // from the controller's reference data regrouped by the current channel group.
        AbstractMeasurePanel panel	= controller.getMainWindow().getDeviceView();
        DefaultMutableTreeNode[] objs	= panel.getData().selectedNodes();
        // When the selection array is non-null its first element is assumed to exist.
        if(objs != null) { // Check if anything selected from elementTree

        	if(objs[0].getUserObject() instanceof EitData){//User select the SPECTRA
        		refSpec = (EitData)objs[0].getUserObject();
                updateFrequencyChoices(refSpec);
                refreshChannelGroups();
        	}
            else{// Otherwise use the reference data with the selected channel group
                // selectedChannelGroup may still be null here; a null result from the controller
                // leaves the frequency and group choices untouched.
                refSpec = eitController.applyGroupToReference(selectedChannelGroup);
                if(refSpec != null){
                    updateFrequencyChoices(refSpec);
                    refreshChannelGroups();
                }
            }
        } else {
        	refSpec = eitController.applyGroupToReference(selectedChannelGroup);
            if(refSpec != null){
            	updateFrequencyChoices(refSpec);
            	refreshChannelGroups();
            }
        }

        // Rebuilds the group list from a selected setup node, which replaces whatever
        // buildContentPanel put in the combo.
        populateChannelGroups();

        // Clearing analyzerWindow on close is what stops the update thread started below.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing( WindowEvent e ) {
                eitController.analyzerWindow = null;
            }
        });

        // The thread runs this window's run method, which loops until the window is closed.
        Thread t = new Thread(this);
        t.start();

    }
    // End of the constructor


    public final ChannelGroupConfig getSelectedChannelGroup(){
    	return selectedChannelGroup;
    }

    /**
     * Updates the frequency dropdown choices to match the currently selected setup
     */
    public final void updateFrequencyChoices(EitData spectra) {

        // A no-op while any of the three frequency combos is null.
        if(timeFreqCombo != null && freqCombo1 != null && freqCombo2 != null){

        	// The frequency list is taken from the first spectrum of the data and offered for all
        	// combos.
        	final double[] freq = spectra.getSpecs()[0][0].getFrequencies();

            int i;

            // Indices are saved before clearing so the same positions can be reselected
            // afterwards.
            int s1 = timeFreqCombo.getSelectedIndex();
            int s2 = freqCombo1.getSelectedIndex();
            int s3 = freqCombo2.getSelectedIndex();

            timeFreqCombo.removeAllItems();
            freqCombo1.removeAllItems();
            freqCombo2.removeAllItems();

            for(i=0;i<freq.length;i++) {
                String fstr;
                // For example 1000.0 becomes "  1000.0 Hz" (padded to eight characters before the
                // unit).
                fstr = String.format("%8.1f Hz", freq[i]);

                timeFreqCombo.addItem(fstr);
                freqCombo1.addItem(fstr);
                freqCombo2.addItem(fstr);

            }

            // A previous index beyond the new list is clamped; index 5 with 3 frequencies becomes
            // 2. With an empty list the index becomes -1, which clears the selection.
            timeFreqCombo.setSelectedIndex(Math.min(s1, freq.length-1));
            freqCombo1.setSelectedIndex(Math.min(s2, freq.length-1));
            freqCombo2.setSelectedIndex(Math.min(s3, freq.length-1));
        }
    }

    /**
     * Starts the EITImagePlotter connected to the given measurement data.
     */
    public final void updatePlotter(EITImagePlotter eitImagePlotter, EitData[] spectra) {



        // Hands the data, the current reconstruction matrix, the current filter and the motion
        // artifact setting to the plotter before starting it.
        eitImagePlotter.spectra = spectra;
        eitImagePlotter.setReconRect(reconRect);
        eitImagePlotter.setBdArtifactFilter(regularizedInverse);
        eitImagePlotter.setUseSelection(motionArtifactCheck.isSelected());
        eitImagePlotter.play2();

    }

    /**
     * Runs computeImage with this window's current domain, matrices and motion artifact setting;
     * called for each plotter by the update thread.
     */
    public final void updatePlotterImage(EITImagePlotter eitImagePlotter, EitData impSpec, EitData impSpecRef) {

    	computeImage(domain, eitImagePlotter, impSpec, impSpecRef,
                     reconRect, pixelWidth, pixelHeight, regularizedInverse,
                     motionArtifactCheck.isSelected());

    }

    /**
     * Static so it can be run with explicit matrices and dimensions; reads the mode, frequency
     * indices and data component from the plotter, computes the pixel values and sets the image
     * and its HTML title on the plotter.
     */
    public static void computeImage(ImagingDomain imagingDomain,
                                    EITImagePlotter eitImagePlotter,
                                    EitData impSpec, EitData impSpecRef,
                                    double[][] ReconRect,
                                    int pixelWidth, int pixelHeight,
                                    double[][] regularizedInverse,
                                    boolean isUseBdArtifactFilter) {


		// Skip plotters whose imaging domain differs from the given one
		if(imagingDomain != eitImagePlotter.imagingDomain){
			// A plotter made for another domain is left as it is, since the matrices passed in
			// belong to the given domain.
			return;
		}


    	// Modes: 0 is time difference, 1 frequency difference, 2 frequency difference of time
    	// differences. Mode 0 uses one frequency index, modes 1 and 2 use two.
    	int imagingMode 	= eitImagePlotter.imagingMode;
    	int[] indxFrequency	= eitImagePlotter.frequencyIndices;
    	int indxImagingData = eitImagePlotter.imagingDataIndex;

    	// Remember the data shown by the plotter
    	eitImagePlotter.eitData		= impSpec;
        // The data is stored on the plotter before the null checks, so the plotter also records
        // null data.
        eitImagePlotter.eitDataRef	= impSpecRef;


    	if(impSpec == null) {
        	return;
    	}

    	// Modes 0 and 2 subtract reference data and stop here without it; mode 1 needs only the
    	// current data.
    	if(impSpecRef == null && (imagingMode == 0 || imagingMode == 2)) {
    		return;
    	}

    	// Frequencies of the first spectrum, used only to print frequencies in the title.
    	double[] FreqBase = impSpec.getSpecs()[0][0].getFrequencies();


        // Sort the data by the channel group stored in the plotter; data without a setup (from a
        // file) has none and keeps its order
        if (eitImagePlotter.getChannelGroup() != null) {
            // The plotter's group is applied to the data and the reference before measurements are
            // read, so the measurement order matches the reconstruction matrix columns.
            impSpec.applyChannelGroup(eitImagePlotter.getChannelGroup());
            if (impSpecRef != null) impSpecRef.applyChannelGroup(eitImagePlotter.getChannelGroup());
        }


    	// Select the measured impSpec for the imaging
        Complex[] ImpValues1 = null;
        Complex[] ImpValues2 = null;
        int indxFrequency1, indxFrequency2;
        // Time difference: measurements at one frequency minus the reference at the same
        // frequency.
        if(imagingMode == 0) {

            int index = 0;
            indxFrequency1 = indxFrequency[index];

            // Get the impSpec data
            ImpValues1 = impSpec.getMeasurements(indxFrequency1,false);
            ImpValues2 = impSpecRef.getMeasurements(indxFrequency1,false);

        }
        else if(imagingMode == 1) {

            // Frequency difference: the same data at two frequencies, subtracted below.
            int index = 0;
            indxFrequency1 = indxFrequency[index];
            index = 1;
            indxFrequency2 = indxFrequency[index];

            // Get the impSpec data
            ImpValues1 = impSpec.getMeasurements(indxFrequency1,false);
            ImpValues2 = impSpec.getMeasurements(indxFrequency2,false);

        }

        else if(imagingMode == 2) {
        	// Each frequency gets its own time difference against the reference; the final step
        	// subtracts the second from the first.
        	Complex[] impValues1, impRef1, impValues2, impRef2;

            // Time difference of 'indxFrequency1'
        	int index = 0;
            indxFrequency1 = indxFrequency[0];

            // Get the impSpec data
            impValues1 = impSpec.getMeasurements(indxFrequency1,false);
            impRef1 = impSpecRef.getMeasurements(indxFrequency1,false);

            ImpValues1 = new Complex[impValues1.length];
            for(int ii = 0; ii < ImpValues1.length; ii++){
                ImpValues1[ii] = impValues1[ii].subtract(impRef1[ii]);
            }

            // Time difference of indxFrequency2
            index = 1;
            indxFrequency2 = indxFrequency[index];
            impValues2 = impSpec.getMeasurements(indxFrequency2,false);
            impRef2 = impSpecRef.getMeasurements(indxFrequency2,false);

            ImpValues2 = new Complex[impValues2.length];
            // Bounded by the first vector's length, so both frequencies must yield the same number
            // of measurements.
            for(int ii = 0; ii < ImpValues1.length; ii++){
                ImpValues2[ii] = impValues2[ii].subtract(impRef2[ii]);
            }


        }

    	// For mode 0 this is data minus reference; for example values 3+1i and 2+1i give 1+0i.
    	Complex[] impValuesDiff = new Complex[ImpValues1.length];
        for(int ii = 0; ii < ImpValues1.length; ii++){
        	impValuesDiff[ii] = ImpValues1[ii].subtract(ImpValues2[ii]);

        }

    	// Optional motion artifact filter
    	if(isUseBdArtifactFilter){
			// Output element ii is the filter row ii dotted with the difference vector; the filter
			// must be square with as many rows as there are measurements.
			Complex[] filteredImpValuesDiff = new Complex[ImpValues1.length];
			Complex sum;
			double[][] filterInv = regularizedInverse;

			// With the identity filter each sum keeps only the jj == ii term, so the vector comes
			// out unchanged.
			for(int ii = 0; ii < filterInv.length; ii++){
				sum = new Complex(0.0,0.0);
				for(int jj = 0; jj < filterInv[ii].length; jj++){
					sum = sum.add(impValuesDiff[jj].scale(filterInv[ii][jj]));
				}
				filteredImpValuesDiff[ii] = sum;
			}
			impValuesDiff = filteredImpValuesDiff;
		}

        // Pixel values are computed with the given reconstruction matrix (ReconRect)

    	Complex[] cImageVect = new Complex[ReconRect.length];
    	Complex sum;


    	// Matrix-vector product: each pixel is its reconstruction row dotted with the difference
    	// vector, so the vector needs at least as many entries as the matrix has columns.
    	for(int ii = 0; ii < ReconRect.length; ii++){
    		sum = new Complex(0.0,0.0);
    		for(int jj = 0; jj < ReconRect[ii].length; jj++){
    			sum = sum.add(impValuesDiff[jj].scale(ReconRect[ii][jj]));
    		}
    		cImageVect[ii] = sum;
    	}


        // Convert Real Part of impValuesDiff vector to Image Matrix
    	float[][] image = new float[pixelWidth][pixelHeight];
        // Stays empty if no component index 0 to 3 is set, in which case the image stays all
        // zeros.
        String dataType = "";
    	// Pixel (ii, jj) reads element ii*pixelHeight+jj; with pixelHeight 32, pixel (1, 2) reads
    	// element 34. Since pixelWidth is the truncated square root of the row count, every index
    	// stays within cImageVect.
    	if(indxImagingData == 0) {
            for(int ii = 0;ii < pixelWidth;ii++) {
                for(int jj = 0;jj < pixelHeight;jj++) {
                    image[ii][jj] = (float) cImageVect[ii*pixelHeight+jj].getReal();
                }
            }
            dataType = "Real";
        }
        // Convert Imaginary Part of impValuesDiff vector to Image Matrix
        else if(indxImagingData == 1){
            for(int ii = 0;ii < pixelWidth;ii++) {
                for(int jj = 0;jj < pixelHeight;jj++) {
                    image[ii][jj] = (float) cImageVect[ii*pixelHeight+jj].getImag();
                }
            }
            dataType = "Imag";
        }
        // Convert Absoute Value of impValuesDiff vector to Image Matrix
        else if(indxImagingData == 2){
            for(int ii = 0;ii < pixelWidth;ii++) {
                for(int jj = 0;jj < pixelHeight;jj++) {
                    image[ii][jj] = (float)cImageVect[ii*pixelHeight+jj].getAbs();
                }
            }
            dataType = "Abs";
        }
        // Convert Argument of impValuesDiff vector to Image Matrix
        else if(indxImagingData == 3){
            for(int ii = 0;ii < pixelWidth;ii++) {
                for(int jj = 0;jj < pixelHeight;jj++) {
                    image[ii][jj] = (float)cImageVect[ii*pixelHeight+jj].phase();
                }
            }
            dataType = "Phase";
        }
        // Display the EIT image

        eitImagePlotter.setImage(image);

        // Titles are HTML so the label shows line breaks; they name the domain, the mode, the
        // component and the labels and frequencies of the data that was subtracted.
        String title = "";
        if(imagingMode == 0){

           title = String.format("<html><b>Imaging Domain</b> &emsp;(%s)<br/> <b>Time-Diff</b> &emsp;(%s)<br/> (%s, %8.2f Hz) - (%s, %8.2f Hz)  " +
                   "</html>",imagingDomain, dataType, impSpec.getLabel(), FreqBase[indxFrequency[0]], impSpecRef.getLabel(), FreqBase[indxFrequency[0]]);
        }
        else if(imagingMode == 1){
           title = String.format("<html><b>Imaging Domain</b> &emsp;(%s)<br/> <b>Freq-Diff</b> &emsp;(%s)<br/> (%s, %8.2f Hz) - (%s, %8.2f Hz)  " +
                   "</html>",imagingDomain, dataType, impSpec.getLabel(), FreqBase[indxFrequency[0]], impSpec.getLabel(), FreqBase[indxFrequency[1]]);
        }
        else if(imagingMode == 2){

           title = String.format("<html><b>Imaging Domain</b> &emsp;(%s)<br/> <b>Freq-Diff of Time-Diff</b> &emsp;(%s)<br/> " +
                   "&nbsp;&nbsp;{(%s, %8.2f Hz) - (%s, %8.2f Hz)}<br/> - {(%s, %8.2f Hz) - (%s, %8.2f Hz)}  " +
                   "</html>",imagingDomain, dataType, impSpec.getLabel(), FreqBase[indxFrequency[0]], impSpecRef.getLabel(), FreqBase[indxFrequency[0]],
                   impSpec.getLabel(), FreqBase[indxFrequency[1]], impSpecRef.getLabel(), FreqBase[indxFrequency[1]]);
        }
        eitImagePlotter.setLabelText(title);

    }

    /**
     * Reads the setup only when the first selected tree node is a MeasurementSetup3 and lists
     * every one of its groups with its subchannel count.
     */
    private void populateChannelGroups(){
        MeasurementSetup3 setupTmp = null;
        AbstractMeasurePanel panel	= imagingController.getMainWindow().getDeviceView();
        DefaultMutableTreeNode[] objs	= panel.getData().selectedNodes();

        // An EIT data node does not count here; refreshChannelGroups also finds the setup above a
        // selected data node.
        if(objs != null) // Check if anything selected from elementTree
            if (objs[0].getUserObject() instanceof MeasurementSetup3){
                setupTmp = (MeasurementSetup3)objs[0].getUserObject();
            }

        String[] strChGroup = null;
        // channelGroups keeps its last value when no setup is found, and the selection step below
        // still indexes into it.
        if (setupTmp == null){
            strChGroup = new String[1];
            strChGroup[0] = "Setup is not selected";
        } else {// setup is selected
            channelGroups = setupTmp.getChannelGroups();
            if (channelGroups != null){
                strChGroup = new String[channelGroups.length];
                ChannelGroupConfig chGroup;
                for (int i=0; i < channelGroups.length; i++){
                    chGroup = channelGroups[i];
                    strChGroup[i] = "Group " + chGroup.getGroup() + " (" + chGroup.getChannelOrder().length + " subchannels)";
                }
            }
        }

        channelGroupCombo.removeAllItems();
        // A setup without groups shows one explanatory entry instead of an empty combo.
        if (strChGroup == null) strChGroup = new String[]{"This setup does not have a channel group"};
        for(int ii = 0; ii < strChGroup.length; ii++){
            channelGroupCombo.addItem(strChGroup[ii]);
        }
        // After clearing, the first added item becomes the selection, so the first group is chosen
        // whenever groups exist.
        if (channelGroups != null)
            if (channelGroupCombo.getSelectedIndex() >= 0) selectedChannelGroup = channelGroups[channelGroupCombo.getSelectedIndex()];
    }

    /**
     * Like populateChannelGroups, but also accepts a selected EIT data node: it updates the
     * frequency choices from that data and looks for the setup two levels above it.
     */
    public final void refreshChannelGroups(){
        MeasurementSetup3 setupTmp = null;
        AbstractMeasurePanel panel	= imagingController.getMainWindow().getDeviceView();
        DefaultMutableTreeNode[] objs	= panel.getData().selectedNodes();

        if(objs != null) {// Check if anything selected from elementTree

            EitData data = null;
            // Expects the data node to sit two levels below its setup node; the grandparent is
            // read without a null check.
            if(objs[0].getUserObject() instanceof EitData){
                data = (EitData)objs[0].getUserObject();
                updateFrequencyChoices(data);
                DefaultMutableTreeNode temp = (DefaultMutableTreeNode)objs[0].getParent().getParent();
                if (temp.getUserObject() instanceof MeasurementSetup3)
                    setupTmp = (MeasurementSetup3)temp.getUserObject();
            }
            else if (objs[0].getUserObject() instanceof MeasurementSetup3){
                setupTmp = (MeasurementSetup3)objs[0].getUserObject();
            }
        }

        String[] strChGroup = null;
        if (setupTmp == null){
            strChGroup = new String[1];
            strChGroup[0] = "Setup is not selected";
        } else {// setup is selected
            channelGroups = setupTmp.getChannelGroups();
            if (channelGroups != null){
                strChGroup = new String[channelGroups.length];
                ChannelGroupConfig chGroup;
                for (int i=0; i < channelGroups.length; i++){
                    chGroup = channelGroups[i];
                    strChGroup[i] = "Group " + chGroup.getGroup() + " (" + chGroup.getChannelOrder().length + " subchannels)";
                }
            }
        }

        channelGroupCombo.removeAllItems();
        // A setup without groups leaves the combo empty here, so the selected index is -1 and
        // selectedChannelGroup keeps its previous value.
        if (strChGroup != null)
            for(int ii = 0; ii < strChGroup.length; ii++){
                channelGroupCombo.addItem(strChGroup[ii]);
            }
        // With a non-empty combo the first entry is selected, so the first group becomes
        // selectedChannelGroup.
        if (channelGroups != null)
            if (channelGroupCombo.getSelectedIndex() >= 0) selectedChannelGroup = channelGroups[channelGroupCombo.getSelectedIndex()];
    }


	/**
	 * Electrode geometries for which reconstruction data can be loaded; Circle8 is offered only in
	 * advanced mode and Custom imports a method for the selected data.
	 */
	public enum ImagingDomain {Circle16, Circle8, Rectangle16, Custom}
    /**
     * Builds every control and listener and returns the panel used as content pane. Listeners
     * capture the domain combo and the two parameter text fields, so loading and recomputation
     * read their current text.
     */
    private JPanel buildContentPanel() {

    	GridBagLayout layout = new GridBagLayout();
        // Panel for EIT selections
        JPanel eitImagePanel = new JPanel(layout);
        //channel panel
        GridBagLayout chLayout = new GridBagLayout();
        JPanel channelGroupPanel = new JPanel(chLayout);
        channelGroupPanel.setBorder(BorderFactory.createTitledBorder("Channel Group"));
        // Geometry panel
        GridBagLayout geoLayout = new GridBagLayout();
        JPanel geometrySelectionPanel = new JPanel(geoLayout);
        geometrySelectionPanel.setBorder(BorderFactory.createTitledBorder("Imaging Domain"));

        // Imaging Mode Panel
        GridBagLayout imgModeLayout = new GridBagLayout();
        JPanel imagingModePanel = new JPanel(imgModeLayout);
        imagingModePanel.setBorder(BorderFactory.createTitledBorder("Imaging Mode"));

        // Imaging Data Panel
        JPanel imagingDataPanel;

        // Update Reference and Show Image Button
        JButton showImageButton;
        JButton showEITDataButton;

        // Advanced Setting
        JToggleButton showAdvancedSetting;

        // The initial group list comes from a selected setup node, if any.
        MeasurementSetup3 setupTmp = null;
        AbstractMeasurePanel panel	= imagingController.getMainWindow().getDeviceView();
        DefaultMutableTreeNode[] objs	= panel.getData().selectedNodes();

        if(objs != null)
            if (objs[0].getUserObject() instanceof MeasurementSetup3){
                setupTmp = (MeasurementSetup3)objs[0].getUserObject();
            }
        List<String> strChGroup = new ArrayList<>();
        if (setupTmp == null){
            strChGroup.add("Setup is not selected");
        } else {// setup is selected
            channelGroups = setupTmp.getChannelGroups();
            if (channelGroups != null){
                ChannelGroupConfig chGroup;
                // Only 16-channel groups are listed, each other group triggers a message, while
                // channelGroups still holds every group of the setup.
                for (int i=0; i < channelGroups.length; i++){
                    chGroup = channelGroups[i];

                    // Image reconstruction is only supported for 16-channel groups
                	if (chGroup.getChannelOrder().length == 16){
                		strChGroup.add( "Group " + chGroup.getGroup() + " (" + chGroup.getChannelOrder().length + ")");
                    }else{
                		// One modal message per group that is not 16 channels wide, shown while
                		// the panel is being built.
                		JOptionPane.showMessageDialog(null, "The channel group "
                				+ chGroup.getGroup() + " uses " + chGroup.getChannelOrder().length
                				+" channels. The image reconstruction is only supported for 16 channels");
                    }
                }
            }
        }
        if (strChGroup.size() == 0){
        	strChGroup.add("This setup does not have a valid channel group");
        }

        // Built from the filtered labels; an empty list is replaced by one explanatory entry
        // first.
        channelGroupCombo = new JComboBox<String>( strChGroup.toArray(String[]::new) );

        // Maps the combo index straight onto channelGroups; does nothing while channelGroups is
        // null.
        channelGroupCombo.addActionListener(e -> {
            if (channelGroups != null)
                if (channelGroupCombo.getSelectedIndex() >= 0) selectedChannelGroup = channelGroups[channelGroupCombo.getSelectedIndex()];

        });

        // Create a combo box with the choices of geometry

        ImagingDomain[] domainList;
        // Circle8 is appended last in advanced mode, so the indices of the other three entries do
        // not change between modes.
        if (imagingController.advancedMode) {
            domainList = new ImagingDomain[] { ImagingDomain.Circle16, ImagingDomain.Rectangle16,
                    ImagingDomain.Custom, ImagingDomain.Circle8};
        }else{
            domainList = new ImagingDomain[] { ImagingDomain.Circle16, ImagingDomain.Rectangle16, ImagingDomain.Custom};
        }
        final JComboBox domainCombo = new JComboBox<ImagingDomain>(domainList);
        // Initial texts matching the bdArtifactParameter field (1e-6) and the starting
        // regularization (1e-7); both are parsed with parseSiNumber when used.
        JTextField tfBdArtifactParameter    = new JTextField("1e-6");
        JTextField tfRegularizationParameter= new JTextField("1e-7"); //Initial value of 'regularization' parameter

        // The domain field is set directly because selecting an index before any listener exists
        // fires nothing.
        domainCombo.setSelectedIndex(0);
        domain = (ImagingDomain)domainCombo.getSelectedItem();
        // Loads the reconstruction data for the chosen domain into the shared fields; domain is
        // updated first, so it changes even when loading fails.
        domainCombo.addActionListener(e -> {

            domain = (ImagingDomain)domainCombo.getSelectedItem();

            switch ((ImagingDomain)domainCombo.getSelectedItem()) {
                case Circle16:
                    String fname_Recon = "recon/ReconRect.bin";
                    String fname_uu = "recon/uuRect_circle16.bin";
                    String fname_vv = "recon/vvRect_circle16.bin";
                    String fname_s = "recon/ssRect_circle16.bin";
                    try {


                        // Circle16 matrices use 208 measurement columns, the same files the
                        // constructor loads.
                        reconRect = readMatrix(MainClass.class.getResourceAsStream(fname_Recon),16*(16-3));
                        pixelWidth = (int)Math.sqrt(reconRect.length);
                        pixelHeight = pixelWidth;

                        double[][] uu,vv; double[] ss;
                        // SVD factors for the pseudoinverse
                        uu = readMatrix(MainClass.class.getResourceAsStream(fname_uu),104);
                        vv = readMatrix(MainClass.class.getResourceAsStream(fname_vv),104);
                        ss = readVector(MainClass.class.getResourceAsStream(fname_s));
                        reconMatrix = new ReconstructionMatrix(uu,vv,ss);

                        // Compute the inverse of recon matrix in the background
                        regularization = MathDspUtils.parseSiNumber( tfRegularizationParameter.getText());
                        // An unfinished worker is cancelled before a new regularized inverse is
                        // started with the text field's value, so at most one recompute runs.
                        if(reconWorker != null){
                            if(!reconWorker.isDone()){reconWorker.cancel(true);}
                        }
                        reconWorker = createReconWorker(regularization);
                        (new Thread(reconWorker)).start();

                        // Boundary artifact filter from the boundary sensitivity matrix
                        boundarySensitivity = readMatrix(MainClass.class.getResourceAsStream("recon/BoundarySensitivityCircle_433.bin"),433);

                        try{
                            bdArtifactParameter = MathDspUtils.parseSiNumber(tfBdArtifactParameter.getText());
                            Matrix mat,matSquare,I, mat2;
                            // Sizes come from the matrix itself; the filter ends up square with
                            // B's row count.
                            mat = new Matrix(boundarySensitivity,boundarySensitivity.length,boundarySensitivity[0].length);
                            matSquare = mat.times(mat.transpose());
                            I= Matrix.identity(boundarySensitivity.length, boundarySensitivity.length);

                            mat =(matSquare.add(I.scale(bdArtifactParameter)));
                            mat2 = I.subtract((mat.solve(matSquare)));
                            regularizedInverse = mat2.inverse().toArray();

                        } catch (Exception e2){
                            // If the filter cannot be built, only the stack trace is printed and
                            // the previous filter stays in place.
                            e2.printStackTrace();
                        }

                    } catch(Exception e1) {
                        // A failed load keeps whatever matrices were replaced before the failure
                        // and returns without trying the other files again.
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(null, "Could not load '"+fname_Recon+", "+fname_uu+", "+fname_vv+", "+fname_s);
                        return;
                    }

                    break;
                // Rectangle16 uses its own matrix and SVD files with the same 208-column layout,
                // but no boundary filter.
                case Rectangle16:
                    fname_Recon = "recon/ReconRect_Rect16ch.bin";

                    fname_uu = "recon/uuRect16.bin";
                    fname_vv = "recon/vvRect16.bin";
                    fname_s = "recon/ssRect16.bin";
                    try {


                        reconRect = readMatrix(MainClass.class.getResourceAsStream(fname_Recon),16*(16-3));
                        pixelWidth = (int)Math.sqrt(reconRect.length);
                        pixelHeight = pixelWidth;

                        double[][] uu,vv; double[] ss;
                        // SVD factors for the pseudoinverse
                        uu = readMatrix(MainClass.class.getResourceAsStream(fname_uu),104);
                        vv = readMatrix(MainClass.class.getResourceAsStream(fname_vv),104);
                        ss = readVector(MainClass.class.getResourceAsStream(fname_s));
                        reconMatrix = new ReconstructionMatrix(uu,vv,ss);

                        // Compute the inverse of recon matrix in the background
                        regularization = MathDspUtils.parseSiNumber( tfRegularizationParameter.getText());
                        if(reconWorker != null){
                            if(!reconWorker.isDone()){reconWorker.cancel(true);}
                        }
                        reconWorker = createReconWorker(regularization);
                        (new Thread(reconWorker)).start();

                        // Identity boundary artifact filter
                        regularizedInverse = new double[uu.length][uu.length];
                        // Identity filter with one row per row of uu, so motion artifact reduction
                        // leaves the data unchanged for this domain.
                        for (int ii = 0; ii < regularizedInverse.length; ii++) {
                            regularizedInverse[ii][ii] = 1.0;
                        }

                    } catch(Exception e1) {
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(null, "Could not load '"+fname_Recon+", "+fname_uu+", "+fname_vv+", "+fname_s);
                        return;
                    }

                    break;

                // Circle8 loads only a reconstruction matrix and a boundary filter; reconMatrix
                // and any running worker are left as they were.
                case Circle8:
                    fname_Recon = "recon/ReconRect8ch_skip2.bin";

                    try {


                        // 40 columns matches 8*(8-3) measurements, the same pattern as 16*(16-3)
                        // for 16 channels.
                        reconRect = readMatrix(MainClass.class.getResourceAsStream(fname_Recon),40);
                        pixelWidth = (int)Math.sqrt(reconRect.length);
                        pixelHeight = pixelWidth;

                        // Boundary artifact filter from the boundary sensitivity matrix
                        boundarySensitivity = readMatrix(MainClass.class.getResourceAsStream("recon/BoundarySensitivityCircle8_skip2_433.bin"),433);

                        // Same filter construction as for Circle16, from the 8-electrode
                        // sensitivity file.
                        try{
                            bdArtifactParameter = MathDspUtils.parseSiNumber(tfBdArtifactParameter.getText());
                            Matrix mat,matSquare,I, mat2;
                            mat = new Matrix(boundarySensitivity,boundarySensitivity.length,boundarySensitivity[0].length);
                            matSquare = mat.times(mat.transpose());
                            I= Matrix.identity(boundarySensitivity.length, boundarySensitivity.length);

                            mat =(matSquare.add(I.scale(bdArtifactParameter)));
                            mat2 = I.subtract((mat.solve(matSquare)));
                            regularizedInverse = mat2.inverse().toArray();

                        } catch (Exception e2){
                            e2.printStackTrace();
                        }

                    } catch(Exception e1) {
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(null, "Could not load '"+fname_Recon+"'");
                        return;
                    }

                    break;
                // Custom needs an EIT data frame selected in the tree under a setup, and hands the
                // channel order and injection pattern of that data to a background import.
                case Custom:
                    MeasurementSetup3 setup = null;
                    EitData impSpec = null;
                    AbstractMeasurePanel measurePanel	= imagingController.getMainWindow().getDeviceView();
                    DefaultMutableTreeNode[] selectedNodes	= measurePanel.getData().selectedNodes();
                    // Only the first selected node is checked; any other selection leaves impSpec
                    // null.
                    if(selectedNodes != null) // Check if anything selected from elementTree
                        if(selectedNodes[0].getUserObject() instanceof EitData){//User select the SPECTRA

                            impSpec = (EitData)selectedNodes[0].getUserObject();
                            updateFrequencyChoices(impSpec);
                            DefaultMutableTreeNode temp = (DefaultMutableTreeNode)selectedNodes[0].getParent().getParent();
                            if (temp.getUserObject() instanceof MeasurementSetup3)
                                setup = (MeasurementSetup3)temp.getUserObject();
                        }
                    if(impSpec == null){
                        JOptionPane.showMessageDialog(null, "Please select a EIT frame in the data tree on the left pannel");
                        // Selecting index 0 fires this listener again, so the combo falls back to
                        // Circle16 and reloads its matrices.
                        domainCombo.setSelectedIndex(0);
                        return;
                    }
                    if(setup == null){
                        JOptionPane.showMessageDialog(null, "Setup is missing. For image reconstruction, EIT data should be located "
                                + "under a setup in the data tree.");
                        domainCombo.setSelectedIndex(0);
                        return;
                    }
                    // Brings the group list in line with the setup just found.
                    refreshChannelGroups();


                    int [] channelOrder = impSpec.getChannelOrder();
                    int selectedChannels = impSpec.getElectrodeCount();


                    int currentExcitationPattern = impSpec.getInjectionPatternIndex();
                    // An index of -1 stands for a user-defined pattern, which is rejected.
                    if(currentExcitationPattern == -1){
                        JOptionPane.showMessageDialog(null, "User-defined current injection pattern is not supported.");
                        domainCombo.setSelectedIndex(0);
                        return;
                    }

                    // Expands the pattern index into injection pairs over the data's channel
                    // order.
                    int[][] currentExcitationSetting = MeasurementSetup3.createPatternFromChannels(currentExcitationPattern, channelOrder);

                    // The pattern name is taken from the skip pattern box at the data's pattern
                    // index, so both must use the same ordering.
                    JComboBox preConList = InjectionPanel.createSkipPatternBox();
                    String preconPattern = (String) preConList.getItemAt(currentExcitationPattern);
                    // Runs on its own thread so the event thread is not blocked; it receives the
                    // domain combo and this window.
                    ReconImportThread reconImportThread = new ReconImportThread(this, "CustomEITImageReconstructionMethod", preconPattern,channelOrder,  domainCombo,selectedChannels,currentExcitationSetting);
                    reconImportThread.start();

                    break;
                default:
                    break;
            }

        });

        // Add the channel selection combo box to a panel
        MeasurementUtils.addToGrid(geometrySelectionPanel, geoLayout, domainCombo, 0 , 0, 1, 1, 0.0, 0.0);
        // Each combo gets its own titled panel with a single grid cell.
        MeasurementUtils.addToGrid(channelGroupPanel, chLayout, channelGroupCombo, 0 , 0, 1, 1, 0.0, 0.0);

        // Imaging Mode Panel
        ButtonGroup imgModegroup;
        // The two mode radios share a group, so exactly one stays selected after the first
        // selection.
        imgModegroup = new ButtonGroup();

        timeDiffRadio 			= new JRadioButton("Time-Difference");
        imgModegroup.add(timeDiffRadio);
        freqDiffRadio 			= new JRadioButton("Frequency-Difference");
        imgModegroup.add(freqDiffRadio);
        timeDiffOfTimeDiffCheck = new JCheckBox();
        timeDiffOfTimeDiffCheck.setSelected(false);

        // Neither radio is selected yet, so the check box starts enabled; selecting timeDiffRadio
        // programmatically later fires no action event, so it stays enabled until a radio is
        // clicked.
        if(timeDiffRadio.isSelected()){
            timeDiffOfTimeDiffCheck.setEnabled(false);
        }else{
            timeDiffOfTimeDiffCheck.setEnabled(true);
        }


        JButton takeRefButton = new JButton("Update Ref.");
        // While a measurement runs, this button stops it; otherwise it shows the first selected
        // tree node in the analyzer if it is EIT data.
        takeRefButton.addActionListener(new ActionListener(){
            public final void actionPerformed(ActionEvent ae){

                AbstractMeasurePanel panel	= eitController.getMainWindow().getDeviceView();
                EitData spectra				= null;
                // The device view's toggle button being selected is taken to mean a measurement is
                // running.
                if(panel.getToggleButton().isSelected()) {
			//Stop Measuring
			eitController.stopMeasurement();
		}
		else{
			DefaultMutableTreeNode[] objs	= panel.getData().selectedNodes();
			if(objs != null){ // Check if anything selected from elementTree
				//User select the SPECTRA
				if(objs[0].getUserObject() instanceof EitData){
					spectra	= (EitData)objs[0].getUserObject();
			    	eitController.showInAnalyzer(spectra);
				}else{
                    JOptionPane.showMessageDialog(null, "This is not an EIT data.");
                }
            }else{
                JOptionPane.showMessageDialog(null, "Select an EIT data.");
            }
		  }
            }
        });

        // A placeholder until updateFrequencyChoices fills the combos with real frequencies.
        String[] freq = {"Frequency"};
        timeFreqCombo	= new JComboBox<String>(freq);
        freqCombo1  	= new JComboBox<String>(freq);
        freqCombo2  	= new JComboBox<String>(freq);

        // Preferred height is small; the grid layout sizes the cells.
        timeFreqCombo.setPreferredSize(new Dimension(120,10));
        freqCombo1.setPreferredSize(new Dimension(120,10));
        freqCombo2.setPreferredSize(new Dimension(120,10));

        takeRefButton.setPreferredSize(new Dimension(120,10));

        // Time difference is the starting mode, so only its frequency combo and the reference
        // button are enabled.
        timeDiffRadio.setSelected(true);
        timeFreqCombo.setEnabled(true);
        takeRefButton.setEnabled(true);
        freqCombo1.setEnabled(false);
        freqCombo2.setEnabled(false);

        // Time difference uses a single frequency, so the two difference combos and the
        // combined-mode check box are disabled.
        timeDiffRadio.addActionListener(new ActionListener(){
            public final void actionPerformed(ActionEvent ae){
                timeFreqCombo.setEnabled(true);
                takeRefButton.setEnabled(true);
                freqCombo1.setEnabled(false);
                freqCombo2.setEnabled(false);
                timeDiffOfTimeDiffCheck.setEnabled(false);
            }
        });
        // The reference button keeps its current state here, since the combined mode still
        // subtracts reference data.
        freqDiffRadio.addActionListener(new ActionListener(){
            public final void actionPerformed(ActionEvent ae){
                timeFreqCombo.setEnabled(false);
                freqCombo1.setEnabled(true);
                freqCombo2.setEnabled(true);
                timeDiffOfTimeDiffCheck.setEnabled(true);
            }
        });

        // Row 0 holds the time difference controls and row 1 the frequency difference controls
        // with the combined-mode check box.
        MeasurementUtils.addToGrid(imagingModePanel, imgModeLayout, timeDiffRadio,              0, 0, 1, 1, 0.0, 0.0);
        MeasurementUtils.addToGrid(imagingModePanel, imgModeLayout, this.timeFreqCombo,         1, 0, 1, 1, 0.6,0.0);
        MeasurementUtils.addToGrid(imagingModePanel, imgModeLayout, takeRefButton,              2, 0,  1, 1, 0.5, 0.0);

        MeasurementUtils.addToGrid(imagingModePanel, imgModeLayout, freqDiffRadio,              0, 1, 1, 1, 0.0, 0.0);
        MeasurementUtils.addToGrid(imagingModePanel, imgModeLayout, this.freqCombo1,            1, 1, 1, 1, 0.6, 0.0);
        MeasurementUtils.addToGrid(imagingModePanel, imgModeLayout, this.freqCombo2,            2, 1, 1, 1, 0.6, 0.0);
        MeasurementUtils.addToGrid(imagingModePanel, imgModeLayout, timeDiffOfTimeDiffCheck,    3, 1, 1, 1, 0.6, 0.0);

        // Imaging Data Radio button
        ButtonGroup group;
        // Component radios share a group, with Real selected at start.
        group = new ButtonGroup();
        radioReal      = new JRadioButton("Real");
        radioImaginary = new JRadioButton("Imaginary");
        radioMagnitude = new JRadioButton("Magnitude");
        radioPhase     = new JRadioButton("Phase");
        radioReal.setSelected(true);

        group.add(radioReal); group.add(radioMagnitude);group.add(radioImaginary);group.add(radioPhase);
        // Three rows by two columns hold the four radios and the absolute value check box.
        imagingDataPanel = new JPanel(new GridLayout(3,2));
        imagingDataPanel.setBorder(BorderFactory.createTitledBorder("Imaging Data"));
        imagingDataPanel.add(radioReal);imagingDataPanel.add(radioMagnitude);imagingDataPanel.add(radioImaginary);imagingDataPanel.add(radioPhase);


        absoluteValueCheck = new JCheckBox("Show absolute value");
        imagingDataPanel.add(absoluteValueCheck);
        absoluteValueCheck.setSelected(false);
        showImageButton		= new JButton("Show Image");
        showEITDataButton = new JButton("Monitor Data");

        // During a measurement this sets up live plots from the grouped reference; otherwise it
        // plots each selected tree node.
        showEITDataButton.addActionListener( new ActionListener(){
            public final void actionPerformed(ActionEvent ac) {

                AbstractMeasurePanel panel	= eitController.getMainWindow().getDeviceView();
                EitData spectra				= null;
            	// The measurement already started
            	if(panel.getToggleButton().isSelected()) {

            		// The reference is regrouped with the current group before the plots are set
            		// up.
            		EitData spectraRef = eitController.applyGroupToReference(selectedChannelGroup);
            		eitController.setupMeasurementPlots(spectraRef);

            	}
            	else {
                        DefaultMutableTreeNode[] objs	= panel.getData().selectedNodes();
                        if(objs != null){// Check if anything selected from elementTree
                            if(objs[0].getUserObject() instanceof EitData){//User select the spectra data
                                	// Only the first node's type is checked; every selected node
                                	// is cast to EitData.
                                	for(int ii = 0; ii < objs.length; ii++){
                                    spectra	= (EitData)objs[ii].getUserObject();
                                    eitController.plotSpectrum(spectra, thisWindow);
                                	}
                            }else{
                                JOptionPane.showMessageDialog(null, "Select an EIT data or start measurement.");
                            }
                        }
                        else{
                                JOptionPane.showMessageDialog(null, "Select an EIT data or start measurement.");
                        }
                }
            }

        });


        // Creating and feeding plotters is done by EitButtonListener, which gets this window.
        showImageButton.addActionListener(new EitButtonListener(this));


        // The arrow in the text flips between collapsed and expanded states.
        showAdvancedSetting = new JToggleButton("Advanced Setting <");

        // Rows 0 to 6 hold the controls; row 7 is left for the advanced settings panel.
        MeasurementUtils.addToGrid(eitImagePanel, layout, channelGroupPanel			, 0, 0, 1, 1, 0, 0.0);
        MeasurementUtils.addToGrid(eitImagePanel, layout, geometrySelectionPanel	, 0, 1, 1, 1, 0, 0.0);
        MeasurementUtils.addToGrid(eitImagePanel, layout, imagingModePanel			, 0, 2, 1, 1, 0, 0.0);
        MeasurementUtils.addToGrid(eitImagePanel, layout, imagingDataPanel			, 0, 3, 1, 1, 0, 0.0);
        MeasurementUtils.addToGrid(eitImagePanel, layout, showImageButton			, 0, 4, 1, 1, 0, 0.0);
        MeasurementUtils.addToGrid(eitImagePanel, layout, showEITDataButton			, 0, 5, 1, 1, 0, 0.0);
        MeasurementUtils.addToGrid(eitImagePanel, layout, showAdvancedSetting       , 0, 6, 1, 1, 0, 0.0);


        // Panel for showAdvSettingButton
        GridBagLayout advLayout = new GridBagLayout();
        JPanel advancedSettingPanel = new JPanel(advLayout);
        advancedSettingPanel.setBorder(BorderFactory.createTitledBorder("Advanced Setting"));


        // Default JSlider range 0 to 100 maps onto a log scale from 1e-1 down to 1e-12.
        JSlider sliderBdArtifactFilter = new JSlider();
        tfBdArtifactParameter.addActionListener(
                e -> {
                    try {
                        double param = MathDspUtils.parseSiNumber(tfBdArtifactParameter.getText());

                        // For 1e-6 the ratio is (-6 + 1) / (-12 + 1), about 0.4545, so the slider
                        // goes to 45.
                        double ratio = (Math.log10(param)-Math.log10(1e-1)) / (Math.log10(1e-12)-Math.log10(1e-1));

                        // setValue runs the slider listener when the value changes, which starts
                        // the filter recompute.
                        sliderBdArtifactFilter.setValue((int) (ratio*100));
                        bdArtifactParameter = param;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
        );
        // Recomputes the parameter from the slider and starts a new motion filter worker once the
        // user lets go of the knob.
        sliderBdArtifactFilter.addChangeListener(new ChangeListener(){
            private double minValue = 1e-12;
            private double maxValue = 1e-1;
            public final void stateChanged(ChangeEvent e) {
                JSlider source = (JSlider) e.getSource();
                System.out.println("slider value : "+sliderBdArtifactFilter.getValue());
                // While the knob is dragged only the value is printed; the recompute waits for the
                // final value.
                if (!source.getValueIsAdjusting()) {
                    try {
                        // Recomupte the inverse filter
                        System.out.println("Recompute inverse");
                        // Slider 45 gives 0.45 * (-12) + 0.55 * (-1) = -5.95, so about 1.12e-6,
                        // shown as "1.12e-06".
                        double ratio = sliderBdArtifactFilter.getValue()/100.0;
                        double preValue = ratio * Math.log10(minValue) + (1.0-ratio)*Math.log10(maxValue);
                        bdArtifactParameter = Math.pow(10.0, preValue);

                        tfBdArtifactParameter.setText(String.format("%3.2e",bdArtifactParameter));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return;
                    }
                    // Cancels an unfinished worker of either kind before starting the filter
                    // worker in the shared slot.
                    if(reconWorker != null){
                        if(!reconWorker.isDone()){reconWorker.cancel(true);}
                    }
                    reconWorker = new MotionFilterWorker(EitDataAnalyzerWindow.this, bdArtifactParameter);
                    (new Thread(reconWorker)).start();
                    return;
                }
            }

        });


        // When ticked, computeImage applies the boundary-artifact filter; it is added to the panel
        // only in advanced mode.
        motionArtifactCheck = new JCheckBox("Motion Artifact Reduction");
        motionArtifactCheck.addActionListener(
                e -> {
                    // Enables the slider and text field only while filtering is on; both start
                    // enabled before the box is first toggled.
                    if(motionArtifactCheck.isSelected()){
                        sliderBdArtifactFilter.setEnabled(true);
                        tfBdArtifactParameter.setEnabled(true);
                    }else{
                        sliderBdArtifactFilter.setEnabled(false);
                        tfBdArtifactParameter.setEnabled(false);
                    }
                }
        );


        // Default range 0 to 100 maps onto a log scale from 1e+3 down to 1e-12.
        JSlider sliderRegularization = new JSlider();
        tfRegularizationParameter.addActionListener(
                e -> {
                    // Regularization only applies to the SVD-based Circle16 and Rectangle16
                    // domains; entries are ignored for the others.
                    if(!((ImagingDomain)domainCombo.getSelectedItem() == ImagingDomain.Circle16||
                            (ImagingDomain)domainCombo.getSelectedItem() == ImagingDomain.Rectangle16)) {
                        return;
                    }
                    try {
                        double param = MathDspUtils.parseSiNumber(tfRegularizationParameter.getText());

                        // For 1e-7 the ratio is (-7 - 3) / (-12 - 3), about 0.667, so the slider
                        // goes to 66.
                        double ratio = (Math.log10(param)-Math.log10(1e+3)) / (Math.log10(1e-12)-Math.log10(1e+3));

                        sliderRegularization.setValue((int) (ratio*100));
                        regularization = param;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
        );
        // Recomputes the regularization from the slider and starts a new regularized inverse once
        // the knob is released.
        sliderRegularization.addChangeListener(
                e -> {
                    if(!((ImagingDomain)domainCombo.getSelectedItem() == ImagingDomain.Circle16||
                            (ImagingDomain)domainCombo.getSelectedItem() == ImagingDomain.Rectangle16)) {
                        return;
                    }
                    JSlider source = (JSlider) e.getSource();
                    System.out.println("slider value : "+sliderRegularization.getValue());
                    if (!source.getValueIsAdjusting()) {


                        try {
                            // Recomupte the inverse filter
                            System.out.println("Recompute inverse");
                            // Slider 66 gives 0.66 * (-12) + 0.34 * 3 = -6.9, so about 1.26e-7,
                            // which is written back to the text field.
                            double ratio = sliderRegularization.getValue()/100.0;
                            double preValue = ratio * Math.log10(1e-12) + (1.0-ratio)*Math.log10(1e+3);
                            regularization = Math.pow(10.0, preValue);

                            tfRegularizationParameter.setText(String.format("%3.2e",regularization));
                        } catch (Exception loe) {
                            loe.printStackTrace();
                            return;
                        }
                        // Any unfinished worker is cancelled before a recompute with the new value
                        // is started.
                        if(reconWorker != null){
                            if(!reconWorker.isDone()){reconWorker.cancel(true);}
                        }
                        reconWorker = createReconWorker(regularization);
                        (new Thread(reconWorker)).start();
                        return;
                    }
                }
        );

        MeasurementUtils.addToGrid(advancedSettingPanel, advLayout, new JLabel("Regularization"),0, 0, 1, 1, 1.0, 0.0);
        MeasurementUtils.addToGrid(advancedSettingPanel, advLayout, sliderRegularization        ,1, 0, 1, 1, 6.0, 0.0);
        MeasurementUtils.addToGrid(advancedSettingPanel, advLayout, tfRegularizationParameter   ,2, 0, 1, 1, 3.0, 0.0);
        // The motion artifact row is shown only in advanced mode.
        if (imagingController.advancedMode) {
            MeasurementUtils.addToGrid(advancedSettingPanel, advLayout, motionArtifactCheck, 0, 1, 1, 1, 1.0, 0.0);
            MeasurementUtils.addToGrid(advancedSettingPanel, advLayout, sliderBdArtifactFilter, 1, 1, 1, 1, 6.0, 0.0);
            MeasurementUtils.addToGrid(advancedSettingPanel, advLayout, tfBdArtifactParameter, 2, 1, 1, 1, 3.0, 0.0);
        }
        // A second domain listener: it enables the advanced settings only for Circle16 and
        // Rectangle16 and collapses an open panel on any domain change.
        domainCombo.addActionListener(
                e -> {
                    domain = (ImagingDomain)domainCombo.getSelectedItem();

                   if((ImagingDomain)domainCombo.getSelectedItem() == ImagingDomain.Circle16 || (ImagingDomain)domainCombo.getSelectedItem() == ImagingDomain.Rectangle16) {
                        showAdvancedSetting.setEnabled(true);
                    }else{
                        showAdvancedSetting.setEnabled(false);
                    }

                    // Collapsing removes the panel and restores the smaller 450x400 size.
                    if (showAdvancedSetting.isSelected()){

                            showAdvancedSetting.setSelected(false);
                            eitImagePanel.remove(advancedSettingPanel);
                            showAdvancedSetting.setText("Advanced Setting <");

                            this.setMinimumSize(new Dimension(450,400));
                        this.setSize(new Dimension(450,400));
                            repaint();

                    }
                }
        );

        // Expanding adds the panel in row 7 and grows the dialog to 450x450; collapsing reverses
        // both.
        showAdvancedSetting.addActionListener(
                e -> {
                    if (showAdvancedSetting.isSelected()){// Show up the panel

                        MeasurementUtils.addToGrid(eitImagePanel, layout, advancedSettingPanel, 0, 7, 1, 1, 0.0, 0.0);
                        showAdvancedSetting.setText("Advanced Setting >");

                        this.setMinimumSize(new Dimension(450,450));
                        this.setSize(new Dimension(450,450));
                        repaint();


                    }else{// Remove the panel and change the size
                        eitImagePanel.remove(advancedSettingPanel);
                        showAdvancedSetting.setText("Advanced Setting <");

                        this.setMinimumSize(new Dimension(450,400));
                        this.setSize(new Dimension(450,400));
                        repaint();
                    }
                }
        );



        // Pending data, when present, sets the initial frequency and group choices; the result of
        // the second call is the one passed on.
        if(eitController.applyGroupToPending(selectedChannelGroup) != null){
        	updateFrequencyChoices(eitController.applyGroupToPending(selectedChannelGroup));
        	refreshChannelGroups();
        }
        return eitImagePanel;

    }


    /**
     * Creates a plotter from the current settings and shows it in its own non-modal dialog. It is
     * not added to plotters here, only removed when its dialog closes.
     */
    public final EITImagePlotter createPlotter(EitData eitdSpectraTime, EitData eitdSpectraRef) {

    	int imagingMode = 0;
    	// With no mode radio selected, mode 0 is used.
    	if(timeDiffRadio.isSelected()){
    		imagingMode = 0;
    	}else if(freqDiffRadio.isSelected()){
    		if(timeDiffOfTimeDiffCheck.isSelected()){
    			imagingMode = 2;
    		}else{
                imagingMode = 1;
            }
    	}

    	// Mode 0 takes the time frequency index; modes 1 and 2 take both difference frequency
    	// indices.
    	int[] indxFrequency = null;
    	if(imagingMode == 0){
    		indxFrequency = new int[1];
    		indxFrequency[0] = timeFreqCombo.getSelectedIndex();
    	}else{
    		indxFrequency = new int[2];
    		indxFrequency[0] = freqCombo1.getSelectedIndex();
            indxFrequency[1] = freqCombo2.getSelectedIndex();
    	}

    	// Stays -1 if no component radio is selected, in which case computeImage leaves the image
    	// empty.
    	int indxImagingData = -1;
        if(radioReal.isSelected()){
            indxImagingData = 0;
        }else if(radioImaginary.isSelected()){
            indxImagingData = 1;
        }else if(radioMagnitude.isSelected()){
            indxImagingData = 2;
        }else if(radioPhase.isSelected()){
            indxImagingData = 3;
        }

    	// The plotter gets the current pixel dimensions
        EITImagePlotter eitImagePlotter	= new EITImagePlotter(pixelWidth, pixelHeight, colormap, eitdSpectraTime, eitdSpectraRef, indxFrequency,
                                              imagingMode, indxImagingData, domain, selectedChannelGroup);

        String title;
        // The title follows the controller's compensation flag at creation time.
        if(eitController.compensationEnabled){title = "EIT image (Compensated)";}
        else{title = "EIT image";}

        // Create a dialog
        JDialog jDialog = new JDialog(this, title, false);
        // Owned by this window and non-modal, so several plotters can stay open beside it.
        jDialog.setMinimumSize(new Dimension(430, 550));


        jDialog.setContentPane(eitImagePlotter);
        jDialog.setVisible(true);
        jDialog.repaint();




        jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        eitImagePlotter.setParentDialog(jDialog);

        // Removing the plotter stops the update thread from drawing into it.
        jDialog.addWindowListener(new WindowAdapter() {

            public void windowClosing( WindowEvent e )
            {
                plotters.remove( eitImagePlotter );
            }

        });


        return eitImagePlotter;
    }


    // auxiliary method to read into a double[][] from a file
    private static double[][] readMatrix(InputStream is, int cols) throws Exception {

        // The whole stream is read into memory and closed; values are little-endian doubles stored
        // column by column, so consecutive values fill one column before the next.
        byte[] bytes = is.readAllBytes();
        is.close();

        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Trailing values that do not fill a whole row are dropped by integer division; 48 bytes
        // with 3 columns give 6 values and 2 rows.
        int rows  = bytes.length/8 / cols;
        double[][] matrix = new double[rows][cols];
        int i = 0;
        try {
            while(buf.hasRemaining()){
                // Column-major fill: with 2 rows, values 0, 1, 2 go to [0][0], [1][0], [0][1].
                matrix[i%rows][i/rows] = buf.getDouble();
                i++;
            }
        } catch (Exception e){
            // An index or arithmetic error, such as leftover values or zero rows, is only logged,
            // and the matrix filled so far is returned.
            MathDspUtils.printTimestamped(e.getMessage());
        }
        return matrix;
    }

    /**
     * File variant of readMatrix with the same layout rules.
     */
    public static double[][] readMatrixFile(String fname, int cols) throws Exception {

        File f = new File(fname);

        return readMatrix(new FileInputStream(f),cols);

    }

    // auxiliary method to read into a double[] from a file
    private static double[] readVector(InputStream is) throws Exception {

        // Reads every full little-endian double into a vector.
        byte[] bytes = is.readAllBytes();
        is.close();

        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Length is the number of whole doubles; 20 bytes give 2 entries.
        int rows  = bytes.length/8;
        double[] vector = new double[rows];
        int i = 0;
        try {
            while(buf.hasRemaining()){
                vector[i] = buf.getDouble();
                i++;
            }
        } catch (Exception e){
            // Leftover bytes shorter than a double make getDouble throw; the error is logged and
            // the filled vector returned.
            MathDspUtils.printTimestamped(e.getMessage());
        }
        return vector;
    }

    public final ImagingDomain getDomain(){return domain;}

    /**
     * Periodically updates the open EIT image plotters.
     */

    public final void run() {

        // Loops on its own thread while the window is registered with the controller, redrawing
        // every plotter of the current domain.
        System.err.println("[EiTDataAnalyzerWindow] EITimage update Thread begins");
        // Ends once the close listener clears analyzerWindow; no other stop signal is checked.
        while(eitController.analyzerWindow != null) {
            EITImagePlotter plotter;
            EitData spectra, spectraRef;
            // Set to 1 just above, so each pass takes the pending and reference data from
            // eitController with the selected group.
            int controller = 1;
            if(plotters.size() != 0) {
                // The size is read on each pass, since dialogs closing on the event thread remove
                // entries.
                for(int ii = 0; ii < plotters.size(); ii++) {
                    plotter = plotters.get(ii);

                    // Only update the image if the domain of the analysis window is the same as the plotter window's domain
                    if(domain == plotter.imagingDomain){
                        // Apply the selected channel group to the pending and reference data
                        if(controller == 1){
                            // The controller applies the selected group to the newest data and to
                            // the reference before imaging.
                            spectra		= eitController.applyGroupToPending(selectedChannelGroup);
                            spectraRef	= eitController.applyGroupToReference(selectedChannelGroup);
                        }
                        else{
                            spectra		= plotter.eitData;
                            spectraRef	= plotter.eitDataRef;
                        }
                        // The image computation runs on this thread, not on the Swing event
                        // thread.
                        this.updatePlotterImage(plotter, spectra, spectraRef);
                    }
                }
            }
            // A 10 ms pause between passes keeps the loop from spinning.
            MathDspUtils.sleepMillis(10);
        }

        System.err.println("[EiTDataAnalyzerWindow] EITimage update Thread ends");
    }

    /**
     * Creates the worker that recomputes the regularized inverse for this window with the given
     * value.
     */
    private final SwingWorker createReconWorker( double regulParameter) {
        return new  ReconRecomputeWorker( this, regulParameter );
    }

    /**
     * Stores the parameters of the EIT imaging reconstruction.
     */
    public final class ReconstructionMatrix {

        /**
         * SVD factors as read from the resource files; ss holds the singular values.
         */
        private double[][] uu;
        private double[][] vv;
        private double[] ss;

        /**
         * Keeps the given arrays as they are; computeInverse reads them on each call.
         */
        public ReconstructionMatrix(double[][] uu, double[][] vv, double[] ss) {

            this.uu = uu;
            this.vv = vv;
            this.ss = ss;

        }

        /**
         * Computes the regularized pseudoinverse V * diag(s / (s^2 + lambda)) * U transposed, one
         * entry at a time.
         */
        public final double[][] computeInverse(double regulParameter) {

            // Result has one row per row of vv and one column per row of uu; both factors need at
            // least ss.length columns.
            double[][] Minv = new double[vv.length][uu.length];

            int ii, jj, kk, numOfSvalue;
            numOfSvalue = ss.length;

            for(ii = 0; ii < Minv.length; ii++) {

                for(jj = 0; jj < Minv[0].length; jj++) {
                    double val = 0.0;
                    for(kk=0;kk < numOfSvalue;kk++){
                        // Each singular value s is weighted by s / (s^2 + lambda): with lambda
                        // 1e-7, s = 1 keeps about 1, while s = 1e-4 gives about 909 instead of
                        // 10000, damping small singular values.
                        val+=vv[ii][kk]*uu[jj][kk]*(ss[kk]/(ss[kk]*ss[kk]+regulParameter));
                    }
                    Minv[ii][jj] = val;

                }
            }
            return Minv;

        }

    }

}
