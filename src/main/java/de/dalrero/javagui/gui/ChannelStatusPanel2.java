/*
 * Builds the status view for one module slot and feeds a plot window from it. The view has a
 * progress bar, a read-only table with one row per active channel and a scrolling text log.
 * Selecting table rows rebuilds the Signal series for those channels and adds them to the
 * plotters. When autosave is on, it first loads the saved file and appends the in-memory matrix.
 * The update methods then append live samples to those series, matching them by name suffix.
 * Sibling panels registered through setPlotters clear their own selection whenever this panel gets
 * a new one.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class ChannelStatusPanel2 extends JPanel{

    /**
     * Supplies the autosave flags read once in the constructor and the main window used for error
     * dialogs and as the desktop that hosts the plot frame.
     */
    private MainController controller;

    /**
     * Plotters 0 to 3 show current, voltage, charge and energy. An optional plotter 4 collects
     * every additional voltage series.
     */
    private PlotterWindow plotWindow;
    private JProgressBar progressBar;
    private JTable statusTable;
    private JTextArea statusArea;

    /**
     * These lists are cleared and refilled on every non-empty selection. The update methods add
     * samples to the Signal objects held here, so samples only land in series of the currently
     * selected channels.
     */
    private ArrayList<Signal> currentSeries;
    private ArrayList<Signal> voltageSeries;
    private ArrayList<Signal> chargeSeries;
    private ArrayList<Signal> energySeries;
    private ArrayList<Signal> cellVoltageSeries;
    private ArrayList<Signal> counterVoltageSeries;
    private ArrayList<Signal> workVoltageSeries;
    /**
     * These two are created at declaration and the other seven in buildLayout, so all nine exist
     * before the selection listener can run.
     */
    private ArrayList<Signal> channelCurrentSeries = new ArrayList<Signal>();
    private ArrayList<Signal> channelWorkVoltageSeries = new ArrayList<Signal>();
    /**
     * Indexed as [slotIndex][table row]; holds the in-memory measurement matrix for each channel
     * row.
     */
    private Matrix[][] dataMatrices;
    
    private String moduleId;
    /**
     * First index into dataMatrices, maxLengths and savedMatrixLocations; the panel only ever
     * reads this one slot.
     */
    private int slotIndex;
    /**
     * Null until the first selection event. The listener stores it before the empty check, so
     * after a cleared selection it is an empty array rather than the previous rows.
     */
    private int [] selectedRows;
    /**
     * Zero-based channel numbers, one per table row in row order; everything shown to the user
     * adds 1.
     */
    private int[] channels;
    
    /**
     * True when either of the first two autosave flags is set. A selection then merges the saved
     * file with the in-memory data instead of plotting the in-memory data alone.
     */
    boolean dualOutput=false;
    /**
     * Upper bound on the row count of a merged matrix, per [slot][row].
     */
    private int[][] maxLengths = null;
    /**
     * Element [slot][row][0] is the file path loaded for a row when dualOutput is set.
     */
    private String[][][] savedMatrixLocations = null;
    
    /**
     * Null means there are no siblings to clear. The array may contain this panel, which the
     * listener skips by identity.
     */
    private ChannelStatusPanel2[] plotters = null;
    /**
     * The anonymous selection listener compares siblings against this field, because inside the
     * listener "this" refers to the listener, not the panel.
     */
    private ChannelStatusPanel2 selfPanel = null;
    
	/**
	 * The productionView flag leaves the table out of the layout, so no selection and therefore no
	 * plotting can be triggered from this panel.
	 */
	public ChannelStatusPanel2(MainController controller, PlotterWindow plotWindow, Matrix[][] data, String activeSlot,
			int[] activeChannels, int slotIndex,int[][] matrixAllLinesSavedAndTree,String[][][] dataMatrixSaveLocation,boolean productionView)
    {
    	this.controller=controller;
    	// Requires getAutoSaveFlags() to return at least two entries. The flags are read only
    	// here, so later changes do not affect this panel.
    	dualOutput=controller.getAutoSaveFlags()[0]||controller.getAutoSaveFlags()[1];
        this.plotWindow = plotWindow;
        this.dataMatrices = data;
        this.moduleId = activeSlot;
        this.channels = activeChannels;
        this.slotIndex = slotIndex;
        this.maxLengths = matrixAllLinesSavedAndTree;
        this.savedMatrixLocations = dataMatrixSaveLocation;
        this.selfPanel = this;
        // Must run last: buildLayout reads channels and plotWindow, and the listener it installs
        // reads every field set above.
        buildLayout(productionView);
    }
    
    /**
     * Call after all sibling panels exist, because the array is only read when a selection
     * happens.
     */
    public final void setPlotters(ChannelStatusPanel2[] plotters){
    	this.plotters = plotters;
    }
    
    /**
     * Used by sibling panels. If this changes the selection, the listener sees an empty selection
     * and returns before it clears any series or touches the plot.
     */
    public final void clearSelection(){
    	statusTable.clearSelection();
    }

    private void buildLayout(boolean productionView)
    {
        setLayout(new GridBagLayout());
        plotWindow.close();
       
        // Created before the selection listener is registered, so valueChanged never sees null
        // lists.
        currentSeries = new ArrayList<>();
        voltageSeries = new ArrayList<>();
        chargeSeries = new ArrayList<>();
        energySeries = new ArrayList<>();
        cellVoltageSeries = new ArrayList<>();
        counterVoltageSeries = new ArrayList<>();
        workVoltageSeries = new ArrayList<>();
        
        // Closing the plot frame drops the selection, so selecting the same rows again produces a
        // real selection change and reopens the window. Selection models fire no event when
        // nothing changes.
        plotWindow.getInternalFrame().addInternalFrameListener(new InternalFrameAdapter()
        {
            public final void internalFrameClosed(InternalFrameEvent e)
            {
                statusTable.clearSelection();
            }
        });

        // Configure plotters
        plotWindow.plotterPanel.getPlotters().get(0).setXAxisLabel("Time");
        // Plotters 0 to 3 are configured without a size check; the fifth one is optional and
        // guarded below.
        plotWindow.plotterPanel.getPlotters().get(0).setYAxisLabel("I[A]");
        plotWindow.plotterPanel.getPlotters().get(0).setCaption("Current");
        plotWindow.plotterPanel.getPlotters().get(0).setXAxisTime(true);
      
        plotWindow.plotterPanel.getPlotters().get(1).setXAxisLabel("Time");
        plotWindow.plotterPanel.getPlotters().get(1).setYAxisLabel("U[V]");
        plotWindow.plotterPanel.getPlotters().get(1).setCaption("Voltage");
        plotWindow.plotterPanel.getPlotters().get(1).setXAxisTime(true);
      
        plotWindow.plotterPanel.getPlotters().get(2).setXAxisLabel("Time");
        plotWindow.plotterPanel.getPlotters().get(2).setYAxisLabel("Q[C]");
        plotWindow.plotterPanel.getPlotters().get(2).setCaption("Charge");
        plotWindow.plotterPanel.getPlotters().get(2).setXAxisTime(true);
   
        plotWindow.plotterPanel.getPlotters().get(3).setXAxisLabel("Time");
        plotWindow.plotterPanel.getPlotters().get(3).setYAxisLabel("E[J]");
        plotWindow.plotterPanel.getPlotters().get(3).setCaption("Energy");
        plotWindow.plotterPanel.getPlotters().get(3).setXAxisTime(true);
       
        // Only plot windows with a fifth plotter get the additional-voltage axis; the later
        // caption updates use the same size test.
        if(plotWindow.plotterPanel.getPlotters().size()>4)
        {
        	plotWindow.plotterPanel.getPlotters().get(4).setXAxisLabel("Time");
        	plotWindow.plotterPanel.getPlotters().get(4).setYAxisLabel("U[V]");
        	plotWindow.plotterPanel.getPlotters().get(4).setCaption("Additional voltage");
        	plotWindow.plotterPanel.getPlotters().get(4).setXAxisTime(true);
        }

        // Build status table view
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer()
        {
            // Gives unselected rows alternating gray shades and selected rows lime. It turns the
            // numeric mode code in column 1 into text and right-aligns columns 3 and 4.
            public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                JLabel cellLabel = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                if (!isSelected){
                	if(row % 2 != 0){
                    	cellLabel.setBackground(Color.LIGHT_GRAY);
                	}
                	else{
                		cellLabel.setBackground(Color.GRAY);
                	}
                }
                else
                {
                	cellLabel.setBackground(PlotData.limeColor());
                }

                cellLabel.setForeground(Color.BLACK);

                if(column==1)
                {
                	cellLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    // Null is returned before the unboxing cast, which expects an Integer. Codes
                    // not listed keep the default text, and -1 is the initial value every row
                    // receives, so new rows read "Initializing".
                    if(value==null){return cellLabel;}
                	if(((int)value)==0){cellLabel.setText("No Ctrl");}
                	else if(((int)value)==2){cellLabel.setText("Potentiostat");}
                	else if(((int)value)==1){cellLabel.setText("Galvanostat");}
                	else if(((int)value)==-1){cellLabel.setText("Initializing");}
                	else if(((int)value)==-2){cellLabel.setText("");}
                }
                else if(column==3||column==4)
                {
                	// Columns 3 and 4 are Voltage and Current. The check uses view indices, which
                	// match model indices only because column reordering is disabled.
                	cellLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                else{cellLabel.setHorizontalAlignment(SwingConstants.CENTER);}

                return cellLabel;
            }
        };

        ListSelectionListener selectionListener = new ListSelectionListener()
        {
            public final void valueChanged(ListSelectionEvent e)
            {
                // Skips intermediate events fired while the user is still dragging a selection, so
                // the plot is rebuilt once per finished change.
                if (!e.getValueIsAdjusting())
                {
                    selectedRows = statusTable.getSelectedRows().clone();

                    if (selectedRows.length == 0)
                    {
                        return;
                    }
                   
                    // Clears the selection of every other registered panel, so those panels stop
                    // feeding this selection's plots.
                    if(plotters != null){
                    	for(int i = 0; i < plotters.length; i++){
                    		if(plotters[i] != selfPanel){
                    			plotters[i].clearSelection();	
                    		}
                    	}
                    }
                    
                    // All nine lists are emptied so series from the previous selection neither
                    // stay plotted nor receive further live samples.
                    currentSeries.clear();
                    voltageSeries.clear();
                    chargeSeries.clear();
                    energySeries.clear();
                    cellVoltageSeries.clear();
                    counterVoltageSeries.clear();
                    workVoltageSeries.clear();
                    channelCurrentSeries.clear();
                    channelWorkVoltageSeries.clear();
                    
                    // Comma-separated 1-based channel numbers. For example, rows 0 and 2 with
                    // channels {0,1,4} give "1,5".
                    String channelString = "";

                    // Regenerate data with new selection
                    for(int i = 0; i < selectedRows.length; i++)
                    {
                            // A table row index doubles as the index into channels. This holds
                            // because rows are added in channel order and the table has no row
                            // sorter.
                            channelString += channels[selectedRows[i]] + 1;
                            if (i < selectedRows.length - 1) channelString += ",";
                            
                            Matrix dataMatrixTemp;
                            
                            if(dualOutput)
								{
									//read the saved file
									dataMatrixTemp=Matrix.load(savedMatrixLocations[slotIndex][selectedRows[i]][0]);
									if(dataMatrixTemp!=null)//if file could read,add new data
									{
										if(dataMatrixTemp.getRowCount()+dataMatrices[slotIndex][selectedRows[i]].
												getRowCount()>maxLengths[slotIndex][selectedRows[i]])//if saved data+new data is longer than possible max rows
										{
											// Rows over the cap. For example, 900 saved rows, 200
											// new rows and a cap of 1000 give diff = 100. Saved
											// rows 800 to 899 are removed, leaving 800 + 200 =
											// 1000.
											int diff=dataMatrixTemp.getRowCount()+
													dataMatrices[slotIndex][selectedRows[i]].getRowCount()-
														maxLengths[slotIndex][selectedRows[i]];

											//remove rows from the end of the saved data so the new data fits
											dataMatrixTemp.removeRows(dataMatrixTemp.getRowCount()-diff,dataMatrixTemp.
													getRowCount()-1);
										}
										//append the new data
										dataMatrixTemp.appendRow(dataMatrices[slotIndex][selectedRows[i]]);
									}
									else//could not read the saved data
									{
										// When the saved file cannot be loaded, the error is
										// logged and shown in a dialog. The row's in-memory matrix
										// alone is then plotted.
										System.err.println("file could not read for plotter -> only "
												+ "new data in the plotter"+savedMatrixLocations[slotIndex][selectedRows[i]][0]);
										JOptionPane.showMessageDialog(controller.getMainWindow(), 
												"Saved data could not read for plotter.", "", JOptionPane.ERROR_MESSAGE);
										dataMatrixTemp=dataMatrices[slotIndex][selectedRows[i]];
									}
								}
								else//single output
								{
									// Without autosave, the in-memory matrix itself backs the new
									// signals.
									dataMatrixTemp=dataMatrices[slotIndex][selectedRows[i]];
								}

                            // These flags only choose the caption of the fifth plotter.
                            boolean cellVoltageAvailable = false;
                            boolean additionalVoltageAvailable = false;

                            // Check what additional variables are available
                            String[] colNames = dataMatrixTemp.getLabels();
                            	
                            // Exact labels identify the optional voltage columns. Labels with a
                            // per-channel prefix become extra series, except at column 3, which is
                            // always plotted as the main current below.
                            for(int col = 0; col < colNames.length; col++)
                            {
                            	if(colNames[col].equals("Cell voltage [V]"))
                            	{
                            		cellVoltageSeries.add(
                            				new Signal(dataMatrixTemp.getColumn(0), 
                            						dataMatrixTemp.getColumn(col), 
                                            		"Cell voltage M" + moduleId + "_" + (channels[selectedRows[i]]+1)));
                            		
                            		cellVoltageAvailable = true;
                            	}else if(colNames[col].equals("Counter voltage [V]"))
                            	{
                            		counterVoltageSeries.add(
                            				new Signal(dataMatrixTemp.getColumn(0), 
                            						dataMatrixTemp.getColumn(col),
                                            			"Counter voltage M" + moduleId + "_" + (channels[selectedRows[i]]+1)));

                            		additionalVoltageAvailable = true;
                            	}
                            	else if(colNames[col].equals("Work voltage [V]"))
                            	{
                            		workVoltageSeries.add(
                            				new Signal(dataMatrixTemp.getColumn(0), 
                            						dataMatrixTemp.getColumn(col),
                                           	 		"Work voltage M" + moduleId + "_" + (channels[selectedRows[i]]+1)));

                            		additionalVoltageAvailable = true;
                            	}
                            	else if(colNames[col].startsWith("Current [A] Ch")&&col!=3){
                            		// The series name ends with the column label minus its first
                            		// 15 characters. updateChannelCurrent must therefore receive
                            		// that text as its channel value to match.
                            		channelCurrentSeries.add(new Signal(dataMatrixTemp.getColumn(0), 
                            				dataMatrixTemp.getColumn(col), "Current M" + moduleId + "_" + colNames[col].substring(15)));
                            	}
                            	else if(colNames[col].startsWith("Work voltage [V] Ch")&&col!=3){
                            		// Same scheme with the first 20 label characters dropped;
                            		// updateChannelWorkVoltage matches against the remainder.
                            		channelWorkVoltageSeries.add(new Signal(dataMatrixTemp.getColumn(0), 
                            				dataMatrixTemp.getColumn(col), "Work voltage M" + moduleId + "_" + colNames[col].substring(20)));
                            	}
                            }

                            // Assumes a fixed column layout: 0 is time, 2 is voltage, 3 is
                            // current, 4 is charge and 5 is energy. Column 1 is not plotted.
                            currentSeries.add(new Signal(dataMatrixTemp.getColumn(0), dataMatrixTemp.getColumn(3),
                                    "Current M" + moduleId + "_" + (channels[selectedRows[i]]+1)));

                            voltageSeries.add(new Signal(dataMatrixTemp.getColumn(0), dataMatrixTemp.getColumn(2),
                                    "Voltage M" + moduleId + "_" + (channels[selectedRows[i]]+1)));

                            chargeSeries.add(new Signal(dataMatrixTemp.getColumn(0), dataMatrixTemp.getColumn(4),
                                    "Charge M" + moduleId + "_" + (channels[selectedRows[i]]+1)));

                            energySeries.add(new Signal(dataMatrixTemp.getColumn(0), dataMatrixTemp.getColumn(5),
                                    "Energy M" + moduleId + "_" + (channels[selectedRows[i]]+1)));
                            
                            // Update plot captions
                            String subtitle = " M" + moduleId + "_" + channelString;
                            // Captions are rewritten on every row. Only the last pass shows the
                            // full channel list, because channelString is complete only then.
                            plotWindow.plotterPanel.getPlotters().get(0).setCaption("Current" + subtitle);
                            plotWindow.plotterPanel.getPlotters().get(1).setCaption("Voltage" + subtitle);
                            plotWindow.plotterPanel.getPlotters().get(2).setCaption("Charge" + subtitle);
                            plotWindow.plotterPanel.getPlotters().get(3).setCaption("Energy" + subtitle);
                            
                            if(plotWindow.plotterPanel.getPlotters().size() > 4)
                            {
                            	
                            	// Cell voltage takes precedence in the caption. If the last
                            	// selected matrix has neither kind of column, the caption from an
                            	// earlier row or the initial one stays.
                            	if(cellVoltageAvailable)
                            	{
                            		plotWindow.plotterPanel.getPlotters().get(4).setCaption("Cell voltage" + subtitle);
                            	}else if(additionalVoltageAvailable)
                            	{
                            		plotWindow.plotterPanel.getPlotters().get(4).setCaption("Additional voltage" + subtitle);
                            	}
                            }
                    }
                    
                    plotWindow.selectPlotter(0);
                    plotWindow.selectPlotter(1);
                    plotWindow.selectPlotter(2);
                    plotWindow.selectPlotter(3);
                    if(plotWindow.plotterPanel.getPlotters().size() > 4) plotWindow.selectPlotter(4);

                    // Add new data
                    for(int i = 0; i < currentSeries.size(); i++)
                    {
                        // Labels are set after the signal is added. Per-channel currents below
                        // share plotter 0 with the main currents.
                        plotWindow.addSignalAt(0, currentSeries.get(i));
                        currentSeries.get(i).setLabels("Time[ms]", "I[A]");
                    }
                    for(int i=0;i<channelCurrentSeries.size();i++)
                    {
                        plotWindow.addSignalAt(0, channelCurrentSeries.get(i));
                        channelCurrentSeries.get(i).setLabels("Time[ms]", "I[A]");
                    }
                 
                    for(int i = 0; i < voltageSeries.size(); i++)
                    {
                        plotWindow.addSignalAt(1, voltageSeries.get(i));
                        voltageSeries.get(i).setLabels("Time[ms]", "U[V]");
                    }
                 
                    for(int i = 0; i < chargeSeries.size(); i++)
                    {
                        plotWindow.addSignalAt(2, chargeSeries.get(i));
                        chargeSeries.get(i).setLabels("Time[ms]", "Q[C]");
                    }

                    for(int i = 0; i < energySeries.size(); i++)
                    {
                        plotWindow.addSignalAt(3, energySeries.get(i));
                        energySeries.get(i).setLabels("Time[ms]", "E[J]");
                    }
                    
                    for(int i = 0; i < cellVoltageSeries.size(); i++)
                    {
                    	// Cell, counter, work and per-channel work voltages all go to plotter 4,
                    	// so they share one axis when present.
                    	plotWindow.addSignalAt(4, cellVoltageSeries.get(i));
                    	cellVoltageSeries.get(i).setLabels("Time[ms]", "Cell voltage[V]");
                    }
                    
                    for(int i = 0; i < counterVoltageSeries.size(); i++)
                    {
                    	plotWindow.addSignalAt(4, counterVoltageSeries.get(i));
                    	counterVoltageSeries.get(i).setLabels("Time[ms]", "Counter voltage[V]");
                    }
                    
                    for(int i = 0; i < workVoltageSeries.size(); i++)
                    {
                    	plotWindow.addSignalAt(4, workVoltageSeries.get(i));
                    	workVoltageSeries.get(i).setLabels("Time[ms]", "Work voltage[V]");
                    }
                    
                    for(int i = 0; i < channelWorkVoltageSeries.size(); i++)
                    {
                    	plotWindow.addSignalAt(4, channelWorkVoltageSeries.get(i));
                    	channelWorkVoltageSeries.get(i).setLabels("Time[ms]", "Work voltage[V]");
                    }
                    
                    // Refresh plots
                    
                    if(!plotWindow.getInternalFrame().isVisible())
                    {
                    	plotWindow.getInternalFrame().setVisible(true);
                    	controller.getMainWindow().getDesktop().add(plotWindow.getInternalFrame());
                    	plotWindow.getInternalFrame().toFront();
                    }
                    
                    // Title and refresh run once after all signals are added, not per row.
                    plotWindow.setTitle("Module " + moduleId + " | Channel " + channelString);
                    plotWindow.refresh();
                }
            }
        };

        // Seven columns, but new rows supply only five values, so Charge and Energy start empty
        // until setCellValue fills them.
        String[] tableTitle = {"Ch", "Mode", "Step", "Voltage", "Current", "Charge", "Energy"};
        DefaultTableModel model = new DefaultTableModel(tableTitle, 0){
            @Override
            public final boolean isCellEditable(int row, int column){
                // No cell can be edited, so table contents change only through setCellValue.
                return false;
            }
        };

        statusTable = new JTable(model);
        // Several channels can be selected at once, and each selected channel adds its own series
        // to every plotter.
        statusTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        statusTable.getSelectionModel().addListSelectionListener(selectionListener);
        // Keeps view column indices equal to model indices, which the renderer's column checks and
        // setCellValue both rely on.
        statusTable.getTableHeader().setReorderingAllowed(false);
        statusTable.setDefaultRenderer(Object.class, renderer);
        statusTable.getColumnModel().getColumn(0).setPreferredWidth(50);
        statusTable.getColumnModel().getColumn(1).setPreferredWidth(70);
        statusTable.getColumnModel().getColumn(2).setPreferredWidth(50);
        statusTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        statusTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        statusTable.getColumnModel().getColumn(5).setPreferredWidth(100);
        statusTable.getColumnModel().getColumn(6).setPreferredWidth(100);

        // Build progress bar
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);

        for(int i = 0; i < channels.length; i++)
        {
            ((DefaultTableModel)statusTable.getModel()).addRow(
            		new Object[] {channels[i] + 1, -1, "", "", ""});
        }
        
        // Build user info
        statusArea = new JTextArea(3, 50);
        statusArea.setEditable(false);
        JScrollPane statusScroll = new JScrollPane(statusArea);

        JScrollPane tableScroll = new JScrollPane(statusTable);
        // Sizes the table to show every channel row without scrolling. The extra 30 pixels leave
        // room for the header.
        tableScroll.setPreferredSize(new Dimension(400, statusTable.getRowCount() * statusTable.getRowHeight() + 30));
        tableScroll.setMinimumSize(new Dimension(400, statusTable.getRowCount() * statusTable.getRowHeight() + 30));

        int yPos = 0;

        // Components stack in one column. Only the status log gets vertical weight, so it takes
        // any extra height.
        MathDspUtils.addToGridBag(this, new JLabel("Max. Runtime "), 0, yPos++, 1, 1, 0, 0);
        MathDspUtils.addToGridBag(this, progressBar,                 0, yPos++, 1, 1, 1, 0);
        if(!productionView){
        	MathDspUtils.addToGridBag(this, tableScroll,                 0, yPos++, 1, 1, 1, 0);
        }
        MathDspUtils.addToGridBag(this, statusScroll,                0, yPos++, 1, 1, 1, 1);
    }

    /**
     * The row is the index into channels and the column follows tableTitle. Column 1 expects the
     * integer mode code the renderer translates.
     */
    public final void setCellValue(Object value, int row, int col)
    {
        ((DefaultTableModel)statusTable.getModel()).setValueAt(value, row, col);
    }

    public final void setProgress(int progress)
    {
        // The bar's range is 0 to 100; values outside it are handled by JProgressBar itself.
        progressBar.setValue(progress);
    }

    public final void setProgressText(String text)
    {
        // The bar was created with string painting on, so this text replaces the default
        // percentage label.
        progressBar.setString(text);
    }
    

    /**
     * Adds a live sample to the first current series whose name ends with "_" followed by the
     * channel number. The match is on the end of the name, so channel 1 does not match a series
     * ending in "_12". Samples for channels not currently selected are dropped.
     */
    public final void updateCurrent(double time, double value, int channel)
    {
        for(int i = 0; i < currentSeries.size(); i++)
        {
            if(currentSeries.get(i).getName().endsWith("_" + channel))
            {
                currentSeries.get(i).addSample(time, value);
                return;
            }
        }
    }
    
    /**
     * Works like updateCurrent, but per-channel current names end in label text taken from the
     * column header, not the 1-based channel number.
     */
    public final void updateChannelCurrent(double time, double value, int channel)
    {
        for(int i = 0; i < channelCurrentSeries.size(); i++)
        {
            if(channelCurrentSeries.get(i).getName().endsWith("_" + channel))
            {
            	channelCurrentSeries.get(i).addSample(time, value);
                return;
            }
        }
    }

    /**
     * Matches against the suffix cut from the "Work voltage [V] Ch" column labels, as with
     * per-channel currents.
     */
    public final void updateChannelWorkVoltage(double time, double value, int channel)
    {
        for(int i = 0; i < channelWorkVoltageSeries.size(); i++)
        {
            if(channelWorkVoltageSeries.get(i).getName().endsWith("_" + channel))
            {
            	channelWorkVoltageSeries.get(i).addSample(time, value);
                return;
            }
        }
    }
    
    /**
     * Returns the stored array itself, not a copy. It is null if no selection event has happened
     * yet.
     */
    public final int[] getSelectedRowIndices()
    {
        return selectedRows;
    }

    public final int getSlotIndex()
    {
        return slotIndex;
    }

    /**
     * Same suffix match as updateCurrent; a sample for an unselected channel is ignored.
     */
    public final void updateVoltage(double time, double value, int channel)
    {
        for(int i = 0; i < voltageSeries.size(); i++)
        {
            if(voltageSeries.get(i).getName().endsWith("_" + channel))
            {
                voltageSeries.get(i).addSample(time, value);
                return;
            }
        }
    }

    /**
     * Same suffix match as updateCurrent; only the first matching charge series gets the sample.
     */
    public final void updateCharge(double time, double value, int channel)
    {
        for(int i = 0; i < chargeSeries.size(); i++)
        {
            if(chargeSeries.get(i).getName().endsWith("_" + channel))
            {
                chargeSeries.get(i).addSample(time, value);
                return;
            }
        }
    }

    /**
     * Same suffix match as updateCurrent, applied to the energy series.
     */
    public final void updateEnergy(double time, double value, int channel)
    {
        for(int i = 0; i < energySeries.size(); i++)
        {
            if(energySeries.get(i).getName().endsWith("_" + channel))
            {
                energySeries.get(i).addSample(time, value);
                return;
            }
        }
    }

    /**
     * Cell voltage series exist only for selected matrices that had a "Cell voltage [V]" column,
     * so otherwise the sample is dropped.
     */
    public final void updateCellVoltage(double time, double value, int channel)
    {
    	for(int i = 0; i < cellVoltageSeries.size(); i++)
        {
            if(cellVoltageSeries.get(i).getName().endsWith("_" + channel))
            {
                cellVoltageSeries.get(i).addSample(time, value);
                return;
            }
        }
    }

    /**
     * Counter voltage series exist only when the selected matrix had a "Counter voltage [V]"
     * column.
     */
    public final void updateCounterVoltage(double time, double value, int channel)
    {
        for(int i = 0; i < counterVoltageSeries.size(); i++)
        {
            if(counterVoltageSeries.get(i).getName().endsWith("_" + channel))
            {
            	counterVoltageSeries.get(i).addSample(time, value);
                return;
            }
        }
    }
    
    /**
     * Only series built from the exact "Work voltage [V]" column are searched here. Per-channel
     * work voltages use updateChannelWorkVoltage.
     */
    public final void updateWorkVoltage(double time, double value, int channel)
    {
        for(int i = 0; i < workVoltageSeries.size(); i++)
        {
            if(workVoltageSeries.get(i).getName().endsWith("_" + channel))
            {
            	workVoltageSeries.get(i).addSample(time, value);
                return;
            }
        }
    }
    
    /**
     * No newline is added, so the caller supplies its own line breaks.
     */
    public final void appendStatus(String status)
    {
        statusArea.append(status);
        // Moving the caret to the end keeps the newest status text scrolled into view.
        statusArea.setCaretPosition(statusArea.getDocument().getLength());
    }
}
