/*
 * Builds a small Swing window with up to two progress bars, an Abort button and, in one layout, a
 * Skip button, and holds counters and abort/skip flags. A caller builds a panel with
 * createProgressPanel or createDualProgressPanel, passes it to createFrame, and then calls
 * showFrame. setFirstValue and setSecondValue only store numbers; updateProgress copies them to
 * the bars. Button clicks only set flags, and Abort also hides the frame, so work stops only where
 * some caller polls isAborted or isSkipped.
 */
package de.dalrero.javagui.analysis;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public final class ProgressDialog {

	/**
	 * In createProgressBar and setMaximum, bar number 1 is secondProgressBar and bar number 2 is
	 * firstProgressBar.
	 */
	private JProgressBar                firstProgressBar;
	private JProgressBar                secondProgressBar;
	private JButton                     abortButton;
	private JButton                     skipButton;

	private JFrame                      frame;

	private int                         firstValue;
	private int                         secondValue;

	/**
	 * The button listeners write these flags on the Swing event thread; the setters and getters
	 * let other code reset and read them.
	 */
	boolean aborted = false;
	boolean skipped = false;

	public ProgressDialog() {
		firstValue  = 0;
		secondValue = 0;
	}

	public final void setFirstValue( int value ) {
		firstValue = value;
	}

	public final void setSecondValue( int value ) {
		secondValue = value;
	}
	
	public final void setSkipped( boolean skip )   { skipped = skip; }
	
	public final boolean isSkipped()               { return skipped; }
	
	public final void setAborted( boolean abort )  { aborted = abort; }
	
	public final boolean isAborted()               { return aborted; }

	/**
	 * showFrame needs this to have run first, because frame stays null until then. With
	 * DO_NOTHING_ON_CLOSE the window's close control does nothing, so the Abort button is what
	 * hides it.
	 */
	public final void createFrame( JPanel contentPane, String title ) {

		frame = new JFrame( title );

		frame.setSize( 200, 100 ); 
		frame.toFront();
		frame.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
		frame.setContentPane( contentPane );

	}

	public final void showFrame( boolean show ) {
		frame.setVisible( show );
	}
	
	/**
	 * firstValue goes to secondProgressBar (bar 1) and secondValue to firstProgressBar (bar 2).
	 * Both bars exist only after a panel has been built.
	 */
	public final void updateProgress() {
		secondProgressBar.setValue( firstValue );
		firstProgressBar.setValue( secondValue );
	}

	/**
	 * The text always goes to secondProgressBar (bar 1); the progressbar argument is not read.
	 */
	public final void setProgressText( int progressbar, String setString ) {
		secondProgressBar.setString( setString );
		secondProgressBar.setStringPainted( true );
	}

	private void createProgressBar( int progressbar, int maxValue ) {

		// Create a progress bar
		if( progressbar == 1 ) {
			secondProgressBar = new JProgressBar( 0, maxValue );
			secondProgressBar.setValue( 0 );
			secondProgressBar.setStringPainted( true );
		}

		if( progressbar == 2 ) {
			firstProgressBar = new JProgressBar( 0, maxValue );
			firstProgressBar.setValue( 0 );
			firstProgressBar.setStringPainted( true );
		}
	}

	public final void setMaximum( int progressbar, int maxValue ) {
		if( progressbar == 1 ) secondProgressBar.setMaximum( maxValue );
		if( progressbar == 2 ) firstProgressBar.setMaximum( maxValue );
	}

	/**
	 * Bar 1 gets maxValue_1 as its maximum, and bar 2 starts with maximum 1; setMaximum(2, ...)
	 * can change that later. The progressbar and maxValue_2 arguments are not read. The rows are:
	 * start label, bar 1, bar 2, then Abort and Skip side by side.
	 */
	public final JPanel createProgressPanel( int progressbar, int maxValue_1, int maxValue_2 ) {

		final JPanel panelProgressbar = new JPanel( new GridBagLayout() );

		createProgressBar( 1, maxValue_1 );
		createProgressBar( 2, 1 );
		createButtons();

		MathDspUtils.addToGridBag( panelProgressbar, new JLabel( "Start: "+MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) ), 0, 0, 2, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER );
		MathDspUtils.addToGridBag( panelProgressbar, secondProgressBar, 0, 1, 2, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER );
		MathDspUtils.addToGridBag( panelProgressbar, firstProgressBar, 0, 2, 2, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER );

		// Add buttons to panel
		MathDspUtils.addToGridBag( panelProgressbar, abortButton, 0, 3, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER );     
		MathDspUtils.addToGridBag( panelProgressbar, skipButton,  1, 3, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER );  

		return panelProgressbar;
	}

	/**
	 * Bar 2 is added only when progressbar is 2; otherwise Abort moves up to row 2. The Skip
	 * button is created but not placed in this layout.
	 */
	public final JPanel createDualProgressPanel(int progressbar, int maxValue_1, int maxValue_2 ) {

		final JPanel panelProgressbar = new JPanel( new GridBagLayout() );

		secondProgressBar = new JProgressBar(0, maxValue_1);
		secondProgressBar.setValue( 0 );
		secondProgressBar.setStringPainted( true );        
		firstProgressBar = new JProgressBar( 0, maxValue_2 );
		firstProgressBar.setValue( 0 );
		firstProgressBar.setStringPainted( true );

		createButtons();

		MathDspUtils.addToGridBag( panelProgressbar, new JLabel( "Start: "+MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) ), 0, 0, 2, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag( panelProgressbar, secondProgressBar, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER);

		if( progressbar == 2 ) {
			MathDspUtils.addToGridBag( panelProgressbar, firstProgressBar, 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
			MathDspUtils.addToGridBag( panelProgressbar, abortButton, 0, 3, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER );
		}
		else MathDspUtils.addToGridBag( panelProgressbar, abortButton, 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER );                
		return panelProgressbar;
	}

	private void createButtons() {

		abortButton = new JButton();
		skipButton = new JButton();
		abortButton.setText( "Abort" );
		skipButton.setText( "Skip" );
		
		bindButtonAction( abortButton );
		bindButtonAction( skipButton );
	}

	/**
	 * The button is matched with equals against the fields, so createButtons must assign
	 * abortButton and skipButton before it binds them.
	 */
	private void bindButtonAction( JButton btn ) {

		if( btn.equals( abortButton) ){

			abortButton.addActionListener( new ActionListener() {
				@Override
				public final void actionPerformed( ActionEvent event ) {
					aborted = true;
					// The frame is only hidden, not disposed, so showFrame(true) can bring it
					// back.
					showFrame( false );
				}
			});
		}
		else if( btn.equals( skipButton) ){

			skipButton.addActionListener( new ActionListener() {
				@Override
				public final void actionPerformed( ActionEvent event ) {
					skipped = true;
				}
			});
		}
	}
}
