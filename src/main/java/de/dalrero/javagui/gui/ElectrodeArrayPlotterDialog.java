package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * This dialog can plot the measured values in a graphical manner where data of each measuring device
 * channel is plotted at the actual position of the respective electrode as defined by the signature
 * which defines the array geometry..
 * 
 *
 */
public final class ElectrodeArrayPlotterDialog extends JDialog{
	
	private static int plotWidth = 700;
	private static int plotHeight = 700;
	
	//dimensions of textarea defining array geometry
	private static int textColumns = 10;
	private static int textRows = 10;
	
	private static String defaultSignature = "xoxoxoxox\nooooooooo\nxoxoxoxox\nooooooooo\nxoxoxoxox\nooooooooo\nxoxoxoxox\nooooooooo\nxoxoxoxox";
	
	//row separator of textarea
private static String rowSeparator = "\n";

	//symbol denoting electrode position in textarea
private static String measureSymbol = "o";

	//text phrase indicating MUX measurement  in setup nodes tree
private static String muxLabel = "MUX";

	//reference to setup nodes controlled by the main setup panel
private AbstractMeasurePanel setupSource;

	//contained surface plot instance
private SurfacePlot plotter;

	//contained matrix containing meausrement values
private Matrix plotMatrix;

	//hash map containing matrix indices for tree nodes containing MUX measurements
private HashMap<DefaultMutableTreeNode , int[] > nodeIndices;

	//tree nodes of MUX measurements
private Vector<DefaultMutableTreeNode> measurementNodes;

	//contained Swing content panel.
private JPanel contentPanel;


	//Swing button toggling array measurement on/off
	private JToggleButton measureToggle;
	
	private JRadioButton realButton;
	private JRadioButton imagButton;
	private JRadioButton absButton;
	private JRadioButton phaseButton;
	
	private JTextArea signatureArea;
	
	public ElectrodeArrayPlotterDialog(final MainController parent){
		super(parent.getMainWindow(), "Electrode Array Image Plotter");
		
		parent.getMainWindow().getDeviceView().stopMeasurement();
		
		setupSource = parent.getMainWindow().getDeviceView();
		
		try{
			plotter = new SurfacePlot();
			
			//configure plotter
			plotter.setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
			plotter.setXAxisLabel("X");
			plotter.setYAxisLabel("Y");
			plotter.setCaption("Electrode Array");
			plotter.setPreferredSize(new Dimension(plotWidth, plotHeight));
			
			//create and add ui elements
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new GridBagLayout());

			
			realButton = new JRadioButton("Real");
			realButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The buttons are not in a ButtonGroup, so each listener clears the other
					// three by hand to keep one choice at a time.
					if(realButton.isSelected()){
						imagButton.setSelected(false);
						absButton.setSelected(false);
						phaseButton.setSelected(false);
					}
				}
			});
			imagButton = new JRadioButton("Imag");
			imagButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if(imagButton.isSelected()){
						realButton.setSelected(false);
						absButton.setSelected(false);
						phaseButton.setSelected(false);
					}
					
				}
			});
			absButton = new JRadioButton("Abs");
			absButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if(absButton.isSelected()){
						imagButton.setSelected(false);
						realButton.setSelected(false);
						phaseButton.setSelected(false);
					}
					
				}
			});
			// Abs is the initial value choice and matches the first branch of the measuring loop.
			absButton.setSelected(true);
			phaseButton = new JRadioButton("Phase");
			phaseButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if(phaseButton.isSelected()){
						imagButton.setSelected(false);
						realButton.setSelected(false);
						absButton.setSelected(false);
					}
					
				}
			});
			
			measureToggle = new JToggleButton("Measure");
			measureToggle.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					startMeasuring();
				}
			});
			
			signatureArea = new JTextArea(defaultSignature, textRows, textColumns);
			
			JPanel controlPanel = new JPanel();
			controlPanel.setLayout(new GridBagLayout());
			
			MathDspUtils.addToGridBag(controlPanel, new JLabel("Value:"),  0, 0);
			MathDspUtils.addToGridBag(controlPanel, absButton,  0, 1);
			MathDspUtils.addToGridBag(controlPanel, phaseButton,  1, 1);
			MathDspUtils.addToGridBag(controlPanel, realButton,  2, 1);
			MathDspUtils.addToGridBag(controlPanel, imagButton,  3, 1);
			
			MathDspUtils.addToGridBag(controlPanel, new JLabel("Signature:"),  0, 2);
			MathDspUtils.addToGridBag(controlPanel, signatureArea,  0, 3);
			
			MathDspUtils.addToGridBag(controlPanel, new JLabel("Measure:"),  0, 4);
			MathDspUtils.addToGridBag(controlPanel, measureToggle,  0, 5);
			
			
			MathDspUtils.addToGridBag(mainPanel, controlPanel,  0, 0);
			
			JPanel plotpanel = new JPanel();
			plotpanel.add(plotter);
			MathDspUtils.addToGridBag(mainPanel, plotpanel,  0, 1);
			
			
			contentPanel=mainPanel;
			
			
			//prepare plot matrix and measurement nodes
			plotMatrix = createPlottingMatrix();
			plotter.setData(plotMatrix, true);
			
			measurementNodes = collectMeasurementNodes();
			
			nodeIndices = mapNodesToIndices(measurementNodes);
			
			
		}catch(Exception e){
			JOptionPane.showMessageDialog(parent.getMainWindow(), e.getMessage());
			e.printStackTrace();
			return;
		}
		
		setContentPane(contentPanel);
		
		setModal(false);
		
		setResizable(false);
		pack();
		setVisible(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	

	/* starts or stops array measuring thread */
	private void startMeasuring(){
		
		// Deselecting the toggle starts no thread; the running loop notices the change on its next
		// check.
		if(measureToggle.isSelected()==true){
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The loop polls the toggle without pausing and stops once the toggle is
					// deselected or the dialog is closed. Pressing the toggle again while it is
					// selected starts another thread next to the one already running.
					while(measureToggle.isSelected()==true && isDisplayable()){
						//run through all mux nodes with indices
						for (DefaultMutableTreeNode node : measurementNodes) {
							int[] position = nodeIndices.get(node);
							
							//get data
							double value=1d;
							if(absButton.isSelected()){
								// Only index 0 of the last child's spectrum is plotted. The last
								// child must hold a FrequencySpectrum, otherwise the cast throws
								// and ends this thread.
								value = ((FrequencySpectrum)((DefaultMutableTreeNode)node.getLastChild()).getUserObject()).getAbsoluteValues()[0];
							}else if(phaseButton.isSelected()){
								value = ((FrequencySpectrum)((DefaultMutableTreeNode)node.getLastChild()).getUserObject()).getPhases()[0];
							}else if(realButton.isSelected()){
								value = ((FrequencySpectrum)((DefaultMutableTreeNode)node.getLastChild()).getUserObject()).getReal()[0];
							}else if(imagButton.isSelected()){
								value = ((FrequencySpectrum)((DefaultMutableTreeNode)node.getLastChild()).getUserObject()).getImag()[0];
							}
							
							plotMatrix.set(position[0], position[1], value);
							
						}
						plotter.setData(plotMatrix, true);
						plotter.repaint();
					}
				}
			});
			t.start();
			
		}
		
	}
	
	/*
	 * retrieves child nodes of the selected setup node which label contains muxLabel
	 * 
	 * return: vector containing all mux measurement nodes
	 */
	private Vector<DefaultMutableTreeNode> collectMeasurementNodes() throws Exception{
		
		Vector<DefaultMutableTreeNode> muxNodes = new Vector<DefaultMutableTreeNode>();
		
		DefaultMutableTreeNode selectedNode=null;
		
		//check for measurement setup and existing data
		if((selectedNode = setupSource.getData().selectedNodes()[0])!=null && (selectedNode.getUserObject() instanceof MeasurementSetup2)){
		
			Enumeration measuresNodes = selectedNode.children();
			while(measuresNodes.hasMoreElements()){
				DefaultMutableTreeNode tmpNode = (DefaultMutableTreeNode) measuresNodes.nextElement();
				
				// Children are picked by whether their display text contains "MUX", and they are
				// kept in tree order, which is the order the signature symbols are assigned in.
				if(tmpNode.toString().contains(muxLabel))
					muxNodes.add(tmpNode);
			}
				
		}
		
		// Every measure symbol needs exactly one MUX node and the reverse, so that
		// mapNodesToIndices never indexes past the end of the node list. The default signature has
		// 56 symbols and needs 56 MUX nodes.
		if(countMeasureSymbols()!=muxNodes.size()){
			throw new Exception("Number of selected channels does not match number of measurement in signature.");
		}
		
		return muxNodes;
		
	}
	
	
	/**
	 * returns a dummy matrix (all zeros) containing xo xy axis entries and size corresponding to signature content
	 * 
	 * @return matrix as defined by signature textarea containing axis labels
	 */
	private Matrix createPlottingMatrix() throws Exception{
		
		String signature = signatureArea.getText();
		
		//get rows being separated by rowSeparator
		String[] rows = signature.split(rowSeparator);
		
				
		// The matrix is square, sized by the number of signature rows plus one for the axis row
		// and column; with the default nine rows it is 10 x 10. Row lengths are not used, so a row
		// longer than the row count has no cell to land in.
		Matrix m = new Matrix(rows.length+1, rows.length+1, 0d);
		
		//generate horizontal axis
		for(int i=0; i<m.getRowCount(); i++){
			m.set(i, 0, i);
		}
		
		//vertical axis
		for(int i=0; i<m.columnCount(); i++){
			m.set(0, i, i);
		}
		
		
		// This check runs after the matrix is built, so an unselected setup still produces the
		// error before collectMeasurementNodes reads the selection.
		if(setupSource.getData().selectedNodes()==null){
			throw new Exception("Please select a setup.");
		}
		
	return m;
	}
	
	/**
	 * 
	 * @param nodes measurement nodes in the order of the measure symbols in the signature
	 * @return matrix indices for each measurement node
	 */
	private HashMap<DefaultMutableTreeNode, int[]> mapNodesToIndices(Vector<DefaultMutableTreeNode> nodes){
		
		HashMap<DefaultMutableTreeNode, int[]> map = new HashMap<DefaultMutableTreeNode, int[]>(); 
		
		int numbersOfMeasure=0;
		
		String signature = signatureArea.getText();
		String[] rows = signature.split(rowSeparator);
		
		char measureSym;
		
		//run through rows
		for(int i=0; i<rows.length; i++){
			String row = rows[i];
			
			//run through chars in row
			for(int j=0; j<row.length(); j++){
				//if char is the measure symbol
				if((measureSym=row.charAt(j))==measureSymbol.charAt(0)){
					
					// The n-th measure symbol in reading order goes to the n-th MUX node, offset
					// by one in both directions because row 0 and column 0 hold the axis values.
					// The 'o' in row 0, column 0 of the signature lands at matrix (1,1).
					map.put(nodes.get(numbersOfMeasure), new int[]{i+1, j+1});
					
					numbersOfMeasure++;
				}
				
			}
			
		}
		
		
		return map;
	}
	
	
	
	/**
	 * 
	 * @return number of measure symbols in the signature
	 */
	private int countMeasureSymbols(){
		
		int numbersOfMeasure=0;
		
		String signature = signatureArea.getText();
		String[] rows = signature.split(rowSeparator);
		
		char measureSym;
		
		//run through rows
		for(int i=0; i<rows.length; i++){
			String row = rows[i];
			
			//run through chars in row
			for(int j=0; j<row.length(); j++){
				//if char is the measure symbol
				if((measureSym=row.charAt(j))==measureSymbol.charAt(0)){
					
					numbersOfMeasure++;
				}
				
			}
			
		}
		
		
		return numbersOfMeasure;
	}
	
	

}
