package de.dalrero.mathdsp.utility;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * The progress window can display the progress of a complex task to the user.
 * Warning! Use {@link #setProgress(int)} in the EDT thread!<br>
 * <br>
 * Example: <code><pre>
 * public void entryMethod(updatable){
 * 	try {
 *		  SwingUtilities.invokeAndWait(() -> {
 *		  	ProgressWindow progressBarWindow = new ProgressWindow(maxSteps);
 *			progressBarWindow.setProgress((int) updatable);
 *		  });
 *	} catch (Exception e) {
 *	}
 * }
 * </pre></code>
 */
public final class ProgressWindow {

	/**
	 * the frame to be building round.
	 */
	private JFrame frame;

	/**
	 * progressBar the JProgressBar of the panel.
	 */
	private JProgressBar progressBar = new JProgressBar(0, 100);

	// ----------------------- Constructor --------------------- //
	/**
	 * Creates a new ProgressWindow containing a progress bar.
	 * 
	 * @param maxSteps not used; the progress bar ranges from 0 to 100.
	 */
	public ProgressWindow(int maxSteps) {
		// The title shows the percentage and is updated by setProgress.
		this.frame = new JFrame("0%");
		this.frame.setAlwaysOnTop(true);
		this.frame.setSize(new Dimension(400, 50));

		this.frame.setAlwaysOnTop(true);
		this.frame.setResizable(false);
		this.frame.add(this.progressBar);
		this.frame.setVisible(true);
		// The icon is set after the frame is already visible.
		this.frame.setIconImage(MathDspUtils.loadLogoImage());
	}

	// ----------------------- setter and getter methods --------------------- //
	/**
	 * Sets the value of the progress bar.
	 * 
	 * @warn Use this method in the EDT Thread or use it with event driven
	 *       programming!
	 * 
	 * @param progress The new progress.
	 */
	public final void setProgress(int progress) {
		this.progressBar.setValue(progress);
		// The bar's maximum is 100, so the percentage equals the progress, e.g. 37 gives "37%";
		// values above 100 still show above 100% in the title although the bar clamps.
		this.frame.setTitle(Math.round(100 * (double) progress / this.progressBar.getMaximum()) + "%");
	}

	/**
	 * Sets the text of the progress bar.
	 * 
	 * @warn Use this method in the EDT Thread or use it with event driven
	 *       programming!
	 * 
	 * @param text The text which should be displayed on the progress-bar
	 */
	public final void setText(String text) {
		this.progressBar.setString(text);
		// String painting is switched on only when text is set, so until then the bar shows no
		// text.
		this.progressBar.setStringPainted(true);
	}

}
