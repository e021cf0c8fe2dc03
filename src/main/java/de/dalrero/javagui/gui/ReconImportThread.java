/*
 * Shows a dialog on its own thread that lets the user load a custom reconstruction matrix from a
 * .bin file for the configured channels. The dialog holds the configured pattern title, a
 * channel-order panel built by InjectionPanel, a load button and a read-only path field. The load
 * button reads the matrix and checks its shape. If the shape fits, it stores the matrix and its
 * pixel size on the owner window. Any non-OK close of the dialog, and any failed load, sets
 * patternCombo back to its first entry.
 */
package de.dalrero.javagui.gui;

import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import de.dalrero.mathdsp.utility.InjectionPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class ReconImportThread extends Thread{

	private String title;
	private int[] channels;
	/**
	 * Reset to index 0 whenever the import is abandoned or a loaded file is rejected.
	 */
	private JComboBox patternCombo;
	private int mode;
	private int[][] patterns;
	
	private EitDataAnalyzerWindow owner;
	
	ReconImportThread(EitDataAnalyzerWindow parent,String name, String title, int[] channels, 
			JComboBox patternCombo, int mode, int[][] patterns) {
		super(name);
		this.owner=parent;
		this.title=title;
		this.channels=channels;
		this.patternCombo=patternCombo;
		this.mode=mode;
		this.patterns=patterns;
	}

	@Override
	public final void run() {
		JLabel lbPrePattern=new JLabel(title);

		JButton btLoad = new JButton("Click to import a reconstruction file");
		final JTextField tfFilePath = new JTextField("");
		final int[] channelList =channels;
		final JComboBox combo = patternCombo;
		btLoad.addActionListener(e -> {
			final JFileChooser fc = new JFileChooser();
            // Starts in the first of the controller's save directories with the .bin filter added;
            // cancelling only the chooser leaves the combo and the owner unchanged.
            fc.setCurrentDirectory(new File(owner.imagingController.getSaveDirectories()[0]));
            fc.setMultiSelectionEnabled(false);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.addChoosableFileFilter(new BinaryFileFilter());
            final int returnVal = fc.showOpenDialog(null);
			if(returnVal != JFileChooser.APPROVE_OPTION){
				return;
			}

			final String fileName=fc.getSelectedFile().getAbsolutePath();
			double[][] reconRectTmp;
			try {
				// The expected column count is n·(n−3) for n channels; with 16 channels that is
				// 16·13 = 208.
				reconRectTmp=EitDataAnalyzerWindow.readMatrixFile(fileName,channelList.length*(channelList.length-3));
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null, "Could not load '"+fileName);
				combo.setSelectedIndex(0);
				return;
			}
			if(reconRectTmp==null){
				JOptionPane.showMessageDialog(null, "Could not load '"+fileName);
				combo.setSelectedIndex(0);
				return;
			}
			int pixelWidthTmp;
			//test the size of the matrix		
			pixelWidthTmp=(int)Math.sqrt(reconRectTmp.length);
			if(pixelWidthTmp*pixelWidthTmp!=reconRectTmp.length || reconRectTmp.length<4){
				JOptionPane.showMessageDialog(null, "The number of rows is not a square of an integer. " +
						"The size of the matrix should be m² X "+(channelList.length-3)*channelList.length+", where m is an integer.");
				
				combo.setSelectedIndex(0);						
				return;
			}else if(reconRectTmp[0].length!=(channelList.length-3)*channelList.length){
				JOptionPane.showMessageDialog(null, "The number of columns is not "+((channelList.length-3)*channelList.length)+
						". The size of the matrix should be m² X "+((channelList.length-3)*channelList.length)+", where m is an integer.");
				combo.setSelectedIndex(0);	
				return;
			}else{
				
				// Only a matrix that passes both checks replaces reconRect, and the image is
				// square, so pixelHeight copies pixelWidth.
				owner.reconRect=reconRectTmp;
				owner.pixelWidth=pixelWidthTmp;
				owner.pixelHeight=owner.pixelWidth;
				tfFilePath.setText(fileName);
			}
		});

		tfFilePath.setEditable(false);

		//create the injection panel
		InjectionPanel	chSelection=new InjectionPanel(mode, patterns, -1, channels, owner.device);
		//create the channel order panel 
		chSelection.createChannelOrderBox(mode, false);
		
		JPanel dlgPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(dlgPanel, new JLabel("Configured injection pattern :"), 0, 0, 1, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(dlgPanel, lbPrePattern, 1, 0, 1, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(dlgPanel, chSelection.getChannelOrderPanel(), 0, 2, 2, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(dlgPanel, btLoad, 0, 3, 2, 1, 1.0, 1.0);
		MathDspUtils.addToGridBag(dlgPanel, tfFilePath, 0, 4, 2, 1, 1.0, 1.0);


		// Blocks this thread until the user closes the dialog; the load button's listener runs
		// meanwhile on the Swing event thread.
		int m = JOptionPane.showConfirmDialog(null,dlgPanel, "Customized Imaging",
				JOptionPane.OK_CANCEL_OPTION);

		// Only the combo is rolled back here; reconRect and the pixel sizes set by an earlier
		// successful load stay on the owner.
		if(m!=JOptionPane.OK_OPTION){
			//rollback
			patternCombo.setSelectedIndex(0);
		}


	}

}
