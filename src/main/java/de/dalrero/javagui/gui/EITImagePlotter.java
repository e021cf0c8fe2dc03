/*
 * Swing panel that plays a series of EitData spectra as an animated image. play2 checks that the
 * spectra, reference data, reconstruction matrix, domain and artifact filter are all set, then
 * starts a background thread. The thread's run loop hands each spectrum, together with this
 * plotter, to EitDataAnalyzerWindow.computeImage and sleeps one frame period between frames. The
 * panel stacks a menu bar, a text label, the ImagePanel and a row with an Auto/Manual toggle and a
 * slider. The toggle and slider write autoScale, colorRatio and manualMax directly into the
 * ImagePanel, which reads them each time it paints. Two atomic flags, shared between the Swing
 * thread and the playback thread, coordinate stopping and restarting.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;

/**Displays Images
 * 
 * This panel can display a series of images. Each frame is computed from
 * the supplied spectra using the given imaging domain.
 * 
 */
public final class EITImagePlotter extends JPanel implements ClipboardOwner, Runnable {

	//------------------------------------------------------------------------------
	public EitData[] spectra;

	public EitData eitData;
	/**
	 * Reference data: play2 will not start while it is null, and run passes it to computeImage
	 * with every frame.
	 */
	public EitData eitDataRef;
	public int imagingMode;
	public int[] frequencyIndices;
	/**
	 * Stays -1 until the public constructor stores the caller's index.
	 */
	public int imagingDataIndex = -1;
	/**
	 * Manual colour limit before slider scaling: ImagePanel.manualMax is this value times
	 * slider/100, so a slider at 50 shows half of it.
	 */
	public double manualMaxValue;

	public EitDataAnalyzerWindow.ImagingDomain imagingDomain;

	private JLabel label;
	private boolean playing=false;
	/**
	 * Holds the colour scaling state (autoScale, colorRatio, manualMax, currentMax) that the
	 * controls below change directly.
	 */
	private ImagePanel imagePanel;
	private JSlider slider;
	private SelectToggleButton autoButton;

	private ChannelGroupConfig channelGroup;

	/**
	 * Both matrices must be set through their setters before play2 starts; run passes them
	 * unchanged to computeImage for every frame.
	 */
	private double[][] reconRect;
	private double[][] bdArtifactFilter;

	/**
	 * Passed to computeImage as its last argument; it stays false unless setUseSelection changes
	 * it.
	 */
	private boolean useSelection = false;

	private JDialog parentDialog;

	//------------------------------------------------------------------------------
	//Threading stuff
	private Thread thread;
	/**
	 * stop clears running to ask the run loop to leave; finished is false while a run loop is
	 * active.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Starts true so that the first play2 can launch a thread.
	 */
	private AtomicBoolean finished = new AtomicBoolean(true);

	//------------------------------------------------------------------------------
	public EITImagePlotter(int width, int height, double[][] colormap, 
			EitData dataNew, EitData ref, int[]indFreq, int imgMode, int index, EitDataAnalyzerWindow.ImagingDomain domain,
			ChannelGroupConfig chGroup) 
	{

		// The private constructor builds every component before the imaging inputs are stored, and
		// it reads none of them.
		this(width, height, colormap);

		// Init with Defaults
		imagingDomain = domain;
		eitData = dataNew;
		eitDataRef = ref;
		frequencyIndices = indFreq;
		imagingMode = imgMode;
		imagingDataIndex = index;
		channelGroup = chGroup;

	}//Constructor ---------------------------------------------------------------

	//------------------------------------------------------------------------------
	private EITImagePlotter(int pixWidth, int pixHeight, double[][]cmap)
	{
		// The back-reference lets ImagePanel.paint repaint this whole plotter.
		imagePanel = new ImagePanel(this, pixWidth,  pixHeight, cmap);

		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		imagePanel.setMinimumSize(new Dimension(200, 200));
		imagePanel.setVisible(true);

		//----------------------------------------------------------------------
		autoButton = new SelectToggleButton("Auto", Boolean.TRUE);
		autoButton.setMinimumSize(new Dimension(100, 20));
		autoButton.addActionListener(e-> {
			if(autoButton.isSelected()) {
				setAutoColor(true);
				// In auto mode the slider fraction becomes colorRatio, the weight ImagePanel uses
				// to blend the largest and smallest absolute data extremes.
				setColorAxisRatio(((double)slider.getValue()/100));
				autoButton.setText("Auto");
			}
			else {
				// Dividing by the slider fraction here and multiplying back below makes manualMax
				// equal the current auto limit, so switching to Manual keeps the displayed scale:
				// currentMax 2.0 with the slider at 50 gives manualMaxValue 4.0 and manualMax 2.0.
				manualMaxValue = imagePanel.currentMax / ((double)slider.getValue()/100);
				disableAutoColor();
				imagePanel.manualMax = (float) (manualMaxValue*slider.getValue()/100.0);
				autoButton.setText("Manual");
			}
			imagePanel.repaint();
		});

		//----------------------------------------------------------------------
		EITImagePlotter plotterThis = this;
		// Runs from 0 to 100 and starts at colorRatio as a percentage, which is 25 for
		// ImagePanel's default of 0.25.
		slider = new JSlider(JSlider.HORIZONTAL, 0, 100, (int) (imagePanel.colorRatio*100));
		slider.setMinimumSize(new Dimension(100, 20));
		slider.addChangeListener(new ChangeListener() {

			@Override
			public final void stateChanged(ChangeEvent e) {
				// Same two branches as the toggle, but manualMaxValue is not recomputed, so in
				// Manual mode the slider scales the limit captured when Manual was chosen.
				if(plotterThis.autoButton.isSelected()) {
					plotterThis.setAutoColor(true);
					plotterThis.setColorAxisRatio(((double)slider.getValue()/100));
				}
				else {
					plotterThis.disableAutoColor();
					imagePanel.manualMax = (float) (manualMaxValue*slider.getValue()/100.0);
				}				
				plotterThis.imagePanel.repaint();

			}
		});
		slider.setMinorTickSpacing(5);
		slider.setMajorTickSpacing(20);

		label = new JLabel("");
		label.setVerticalAlignment(JLabel.TOP);
		label.setHorizontalAlignment(JLabel.LEFT);

		//----------------------------------------------------------------------

		Box hbox = Box.createHorizontalBox();
		hbox.add(autoButton);
		hbox.add(slider);

		//----------------------------------------------------------------------

		EitImagePlotterMenuBar menubar = new EitImagePlotterMenuBar(this);
		// Rows from top to bottom are menu bar, label, image and controls; the image's weighty of
		// 150, against 1 and 2 for the others, gives it nearly all extra height.
		MeasurementUtils.addToGrid(this, gbl, menubar, 0, 0, 1, 1, 1.0, 1.0);
		MeasurementUtils.addToGrid(this, gbl, label, 0, 1, 1, 1, 1.0, 2.0);
		MeasurementUtils.addToGrid(this, gbl, imagePanel, 0, 2, 1, 1, 1.0, 150.0);
		MeasurementUtils.addToGrid(this, gbl, hbox, 0, 3, 1,1, 1.0, 1.0);

		setVisible(true);
		imagePanel.repaint();
		this.repaint();

	}//Constructor (internal)------------------------------------------------------

	//------------------------------------------------------------------------------
	public final ChannelGroupConfig getChannelGroup() {
		return channelGroup;
	}

	//------------------------------------------------------------------------------
	public final void play2() {

		// With no spectra there is nothing to play, so it returns silently before the null checks.
		if(spectra==null) return;
		// All variables must be set before we can start playing
		if(eitDataRef==null || reconRect==null|| imagingDomain==null || imagePanel==null || bdArtifactFilter==null) {
			System.out.println("EITImagePlotter : null varaible in play()");
			return;
		}

		// If we are already playing, then we need to stop it.
		if(running.get()) {
			// Clearing running makes the old loop exit after its current frame, and the interrupt
			// cuts its sleep short.
			stop();
		}

		// A new playback thread is only started once the previous one has finished
		if(finished.get()) {
			// If the old loop has not yet set finished, this call starts nothing and a later play2
			// is needed.
			thread = new Thread(this);

			thread.start();

		}


	}//function play2 -------------------------------------------------------------
	//------------------------------------------------------------------------------
	private void stop() {
		// run checks this flag after each frame's sleep; the interrupt wakes that sleep so the
		// check does not wait a full frame period.
		running.set(false);
		if(thread != null) {
			thread.interrupt();
		}
	}

	//------------------------------------------------------------------------------

	public final void setLabelText(String t) {
		this.repaint();
		label.setText(t);
	}

	//------------------------------------------------------------------------------

	public final void setImage(float[][] data) {
		// ImagePanel.setPixelData takes the new row count as its pixel width but keeps its stored
		// pixel height.
		imagePanel.setPixelData(data);
		this.repaint();
	}

	//------------------------------------------------------------------------------

	public final void setAutoColor(boolean val) {
		imagePanel.autoScale = val;
	}

	//------------------------------------------------------------------------------

	public final void setColorAxisRatio(double val) {
		imagePanel.colorRatio = val;
	}

	//------------------------------------------------------------------------------

	public final void disableAutoColor() {
		imagePanel.autoScale = false;
	}

	//------------------------------------------------------------------------------

	public final ImagePanel getImagePanel() {
		return imagePanel;
	}

	//------------------------------------------------------------------------------

	@Override
	public final void lostOwnership(Clipboard arg0, Transferable arg1) {
		System.out.println("Lost Clipboard Ownership");

	}

	//------------------------------------------------------------------------------

	public final void setReconRect(double[][] t) {
		reconRect = t;
	}

	//------------------------------------------------------------------------------

	public final void setBdArtifactFilter(double[][] t) {
		bdArtifactFilter = t;
	}

	//------------------------------------------------------------------------------

	public final void setUseSelection(boolean t) {
		useSelection = t;
	}

	//------------------------------------------------------------------------------

	public final void setParentDialog(JDialog comp) {
		parentDialog = comp;
	}

	//------------------------------------------------------------------------------

	public final void close() {
		// Stops playback before disposing the dialog that hosts this panel, if one was set.
		stop();
		if(parentDialog != null) {
			parentDialog.dispose();
		}
	}

	/**This function will run in a different thread which is created 
	 * when play2() is called
	 * 
	 */

	//------------------------------------------------------------------------------

	@Override
	public final void run() {

		// Marks a loop as active; finished stays false until the loop ends, which keeps play2 from
		// starting a second thread.
		running.set(true);
		finished.set(false);

		for(int i = 0; i < spectra.length; i++) {

			// Compute a single frame
			EitDataAnalyzerWindow.computeImage(imagingDomain, this, spectra[i], 
					eitDataRef, reconRect, imagePanel.getPixelWidth(), imagePanel.getPixelHeight(), bdArtifactFilter, useSelection);

			// Wait for next frame
			// Sleep Timeout
			try {
				// Frame period in milliseconds, taken from the first spectrum's frame rate and
				// truncated: 25 fps gives 40 ms, and 30 fps gives 33 ms.
				Thread.sleep((int)(1.0/spectra[0].getFrameRate()*1000.0));
			} catch (InterruptedException e) {
			}

			// Checked after the sleep, so a wait interrupted by stop leads straight to the exit;
			// the interrupt itself is otherwise ignored.
			if(!running.get()) {System.out.println("break"); break;}

		}//Outer loop

		// Reset both when the loop ends normally and when it breaks, so the next play2 can start a
		// thread.
		finished.set(true);
	}//function run -------------------------------------------------------------

}//Class EITImagePlotter
