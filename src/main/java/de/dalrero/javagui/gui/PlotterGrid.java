/*
 * Builds a Swing panel that arranges plotters in rows, keeps the spectrum traces each plotter
 * shows, feeds incoming measurement spectra into them, and saves or restores the arrangement as a
 * text file. The constructor lays out a toolbar row, one row of empty cells per layout entry, and
 * a filler row. A cell gets a plotter either through its configure popup and openWizard, or
 * through addPlotter, which load also calls while parsing a saved grid. plotters and traceSets are
 * parallel vectors, so index i of one belongs to index i of the other, and plotterIndices maps
 * each plotter back to its field number for saving. Mouse events set selectedPlotter, which every
 * toolbar action except saving the grid needs, and propertyChange updates matching traces when a
 * spectrum arrives.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace;
import de.dalrero.mathdsp.mathdsp.datatypes.Trace;
import de.dalrero.mathdsp.mux.LedChannelMatrix;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.DalreroFileChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Class to create a formatted grid with plotters.
 * The grid is represented by a GridBagLayout.
 */
public final class PlotterGrid implements ActionListener, MouseListener, PropertyChangeListener,
		Serializable
{
	/**
	 * Supplies the main window for dialogs and the last used directory, which saving the grid
	 * reads and updates.
	 */
	MainController controller;

	/**
	 * One entry per grid row giving how many cells that row has; for example {2, 3} makes a row of
	 * two cells above a row of three, numbered 0 to 4 row by row.
	 */
	private int[] layout;

	/**
	 * Holds the toolbar at component index 0, then every cell in row order, then the filler row;
	 * addPlotter depends on this order to find a cell by its field number.
	 */
	JPanel gridPanel;

	/**
	 * Toolbar buttons; actionPerformed tells them apart by comparing the event source with each of
	 * these fields.
	 */
	private JMenuItem zoomInItem,
			zoomOutItem,
			saveItem,
			copyZoomPrefsItem,
			pasteZoomItem,
			copyZoomItem,
			resetItem,
			savePlotterGridItem,
			viewAllItem,
			screenshotItem;

	/**
	 * Target of the zoom, copy, paste, save and screenshot actions. It is set by mouse clicks or
	 * presses on a plotter and after reconfiguring a plotter in openWizard, and it is null until
	 * then.
	 */
	Plotter selectedPlotter;

	/**
	 * Every plotter placed in the grid, in the order they were added; the same index selects that
	 * plotter's traces in traceSets.
	 */
	Vector<BasePlotter> plotters;

	/**
	 * For each plotter, the traces it displays; propertyChange walks these to decide which
	 * plotters a new spectrum updates.
	 */
	Vector<SpectrumTrace[]> traceSets;

	/**
	 * Maps each plotter to the field number it was placed at, which the grid file stores as the
	 * number after Plotter.
	 */
	HashMap<BasePlotter, Integer> plotterIndices;

	/**
	 * Lays out the grid described by layout; each row's cells share the same 100 grid columns, so
	 * rows with different cell counts still span the full width.
	 */
	public PlotterGrid(MainController controller, int[] layout)
	{
		this.controller = controller;
		this.layout = layout;
		this.gridPanel = new JPanel();
		this.gridPanel.setLayout(new GridBagLayout());
		this.gridPanel.addMouseListener(this);
		// Height is 300 pixels per row; width is 300 times the value MathFunctions.max returns for
		// the layout entries.
		this.gridPanel.setPreferredSize(new Dimension(300 * MathFunctions.max(layout),
				300 * layout.length));
		this.plotters = new Vector<BasePlotter>();
		this.traceSets = new Vector<SpectrumTrace[]>();
		this.plotterIndices = new HashMap<BasePlotter, Integer>();

		// calc gridbagconstraints for fitting the number of columns and set
		// basic properties
		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.weightx = 1;
		// weighty 0 keeps the toolbar from taking extra height, while the cells below get weighty
		// 1.
		constraints.weighty = 0;
		// The toolbar spans 100 columns, the same width as the filler row, so it stretches across
		// the whole grid.
		constraints.gridwidth = 100;
		constraints.fill = GridBagConstraints.BOTH;

		// load images for toolbar items
		ImageIcon zoomInIcon = new ImageIcon(MainClass.class.getResource("icons/viewmag+.png")),
				zoomOutIcon = new ImageIcon(MainClass.class.getResource("icons/viewmag-.png")),
				saveIcon = new ImageIcon(MainClass.class.getResource("icons/textnew.png")),
				viewAllIcon = new ImageIcon(MainClass.class.getResource("icons/resize.jpg")),
				copyZoomPrefsIcon = new ImageIcon(
						MainClass.class.getResource("icons/viewmagfit.png")),
				pasteIcon = new ImageIcon(MainClass.class.getResource("icons/import_view.png")),
				copyIcon = new ImageIcon(MainClass.class.getResource("icons/export_view.png")),
				screenshotIcon = new ImageIcon(
						MainClass.class.getResource("icons/screenshot.png")),
				splitIcon = new ImageIcon(
						MainClass.class.getResource("icons/win_splitcontainer.png")),
				savePlotterGridIcon = new ImageIcon(
						MainClass.class.getResource("icons/calIcon.gif"));

		// These three icons are scaled to 22 by 22 pixels; the others are used at their file size.
		screenshotIcon.setImage(
				screenshotIcon.getImage().getScaledInstance(22, 22, java.awt.Image.SCALE_SMOOTH));
		splitIcon.setImage(
				splitIcon.getImage().getScaledInstance(22, 22, java.awt.Image.SCALE_SMOOTH));
		savePlotterGridIcon.setImage(savePlotterGridIcon.getImage().getScaledInstance(22, 22,
				java.awt.Image.SCALE_SMOOTH));

		// create toolbar with items
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(zoomInItem = new JMenuItem());
		menuBar.add(zoomOutItem = new JMenuItem());
		menuBar.add(viewAllItem = new JMenuItem());
		menuBar.add(copyZoomPrefsItem = new JMenuItem());
		menuBar.add(pasteZoomItem = new JMenuItem());
		menuBar.add(copyZoomItem = new JMenuItem());
		menuBar.add(saveItem = new JMenuItem());
		menuBar.add(screenshotItem = new JMenuItem());
		menuBar.add(savePlotterGridItem = new JMenuItem());

		menuBar.setMinimumSize(new Dimension(200, 25));
		zoomInItem.setIcon(zoomInIcon);
		zoomInItem.setToolTipText("Zoom In");
		zoomInItem.setMaximumSize(new Dimension(40, 50));
		zoomInItem.addActionListener(this);
		zoomOutItem.setIcon(zoomOutIcon);
		zoomOutItem.setToolTipText("Zoom Out");
		zoomOutItem.setMaximumSize(new Dimension(40, 50));
		zoomOutItem.addActionListener(this);
		saveItem.setIcon(saveIcon);
		saveItem.setToolTipText("Save to File");
		saveItem.setMaximumSize(new Dimension(40, 50));
		saveItem.addActionListener(this);
		copyZoomPrefsItem.setIcon(copyZoomPrefsIcon);
		copyZoomPrefsItem.setToolTipText("Copy Zoom-preferences from an other Tab");
		copyZoomPrefsItem.setMaximumSize(new Dimension(40, 50));
		copyZoomPrefsItem.addActionListener(this);
		pasteZoomItem.setIcon(pasteIcon);
		pasteZoomItem.setToolTipText("Paste Zoom");
		pasteZoomItem.setMaximumSize(new Dimension(40, 50));
		pasteZoomItem.addActionListener(this);
		pasteZoomItem.setActionCommand("Paste");
		copyZoomItem.setIcon(copyIcon);
		copyZoomItem.setToolTipText("Copy Zoom");
		copyZoomItem.setMaximumSize(new Dimension(40, 50));
		copyZoomItem.addActionListener(this);
		copyZoomItem.setActionCommand("Copy");
		viewAllItem.setIcon(viewAllIcon);
		viewAllItem.setToolTipText("View all");
		viewAllItem.setMaximumSize(new Dimension(40, 50));
		viewAllItem.addActionListener(this);

		screenshotItem.setIcon(screenshotIcon);
		screenshotItem.setToolTipText("Take screenshot");
		screenshotItem.setMaximumSize(new Dimension(40, 50));
		screenshotItem.addActionListener(this);
		screenshotItem.setEnabled(true);

		savePlotterGridItem.setIcon(savePlotterGridIcon);
		savePlotterGridItem.setToolTipText("Save Plottergrid");
		savePlotterGridItem.setMaximumSize(new Dimension(40, 50));
		savePlotterGridItem.addActionListener(this);

		screenshotItem.setEnabled(true);

		// top: the menu panel itself
		gridPanel.add(menuBar, constraints);

		// create panels for each field
		for (int i = 0; i < this.layout.length; i++)
		{
			// Each cell spans 100 / count + 1 columns using integer division. A row of 3 gives 34
			// columns per cell at x 0, 34 and 68; a row of 2 gives 51 columns at x 0 and 51.
			constraints.gridwidth = (100 / layout[i]);
			constraints.gridwidth++;
			for (int j = 0; j < layout[i]; j++)
			{
				// Row 0 holds the toolbar, so layout row i goes to grid row i + 1.
				constraints.gridy = i + 1;
				constraints.gridx = j * constraints.gridwidth;
				constraints.weightx = 1;
				constraints.weighty = 1;
				constraints.fill = GridBagConstraints.BOTH;
				final JPanel cell = new JPanel();
				cell.setPreferredSize(new Dimension(250, 250));

				// create popup menu for rightclick
				final JPopupMenu popUp = new JPopupMenu();

				// create menu items
				JMenuItem configureItem = new JMenuItem("configure");

				// add actionListener
				configureItem.addActionListener(new ActionListener()
				{
					@Override
					public final void actionPerformed(ActionEvent e)
					{
						// The cell is only a placeholder; openWizard hands it to GridCellWizardThread,
						// which fills it with a plotter.
						openWizard(cell);
					}
				});
				popUp.add(configureItem);
				// setComponentPopupMenu shows the configure menu on the platform's popup trigger
				// over the empty cell.
				cell.setComponentPopupMenu(popUp);
				cell.setBorder(BorderFactory.createLineBorder(Color.GRAY));
				cell.setName("panel " + i + " " + j);
				// The cell gets a GridLayout so a plotter added later fills it completely.
				cell.setLayout(new GridLayout());
				gridPanel.add(cell, constraints);
			}
		}
		// bottom row of 100 single-column fillers so the column widths divide evenly
		for (int i = 0; i < 100; i++)
		{
			constraints.gridwidth = 1;
			// Fillers sit below the last layout row, at row layout.length + 1, and weighty 0 keeps
			// them from taking height.
			constraints.gridy = this.layout.length + 1;
			constraints.gridx = i;
			constraints.weightx = 1;
			constraints.weighty = 0;
			constraints.fill = GridBagConstraints.BOTH;
			JPanel filler = new JPanel();
			gridPanel.add(filler, constraints);
		}
	}

	/**
	 * Rebuilds a grid from the text format the save action writes. That format is a
	 * comma-separated layout line, then, for each plotter, a Plotter N header, optional xLabel,
	 * yLabel and caption lines, one Trace block per trace, SP and KP flags, and a closing
	 * //Plotter line. Returns null after a read error or when a comparison trace lacks its Ref
	 * block; malformed numbers or unknown enum names throw instead.
	 */
	public static PlotterGrid load(MainController controller, File file)
	{
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(file));

			// The first line gives the row sizes, for example 2,3 for two rows of two and three
			// cells.
			String line = br.readLine();
			String[] vValues = line.split(",");
			int[] plView = new int[vValues.length];

			for (int i = 0; i < vValues.length; i++)
			{
				plView[i] = Integer.parseInt(vValues[i]);
			}

			PlotterGrid loadedPg = new PlotterGrid(controller, plView);
			loadedPg.traceSets = new Vector<SpectrumTrace[]>();

			line = br.readLine();
			// Each plotter block starts with a line beginning with plotter in any case; any other
			// line, or the end of the file, ends the loop.
			while (line != null && (line.toLowerCase().startsWith("plotter")))
			{
				// The number after the space is the field number, passed to addPlotter to choose
				// the cell.
				int currentPlotter = Integer.parseInt(line.split(" ")[1]);
				Vector<SpectrumTrace> tmpTraces = new Vector<SpectrumTrace>();

				line = br.readLine();

				String caption = "";
				String yLabel = "";
				String xLabel = "";

				// optional labels and caption up to the first trace
				while (true)
				{
					if (line.toLowerCase().startsWith("xlabel"))
					{
						// Only the prefix, with its exact case and trailing space, is removed; the
						// rest of the line becomes the label.
						xLabel = line.replace("xLabel ", "");
						line = br.readLine();
					}
					else if (line.toLowerCase().startsWith("ylabel"))
					{
						yLabel = line.replace("yLabel ", "");
						line = br.readLine();
					}
					else if (line.toLowerCase().startsWith("caption"))
					{
						caption = line.replace("caption ", "");
						line = br.readLine();
					}
					// The loop leaves once the line is Trace. Since that line is already consumed
					// here, the trace loop below starts by reading the scale line.
					if (line.equalsIgnoreCase("trace"))
					{
						break;
					}

				}

				// traces of the plotter up to the closing "//Plotter" line
				while (true)
				{
					// Each trace block lists, one per line: axis scale, colour as r,g,b, display
					// type, comparison mode, Source line, source trace type, an optional spectrum
					// line, averaging count, an optional Ref block, and //Trace.
					String direction = br.readLine();
					SpectrumTrace.AxisScale axeM = SpectrumTrace.AxisScale.valueOf(direction);

					line = br.readLine();

					vValues = line.split(",");
					// Colour components are parsed as integers in red, green, blue order, as the
					// save action writes them.
					Color color = new Color(Integer.parseInt(vValues[0]),
							Integer.parseInt(vValues[1]), Integer.parseInt(vValues[2]));

					line = br.readLine();

					String type = line;
					SpectrumTrace.TraceType lmT = SpectrumTrace.TraceType.valueOf(type);

					line = br.readLine();

					String compMode = line;
					SpectrumTrace.ComparisonMode compM = SpectrumTrace.ComparisonMode.valueOf(compMode);

					line = br.readLine();

					// The Source line holds the channel name and, after a tab, comma-separated
					// sub-channel values; the name becomes the user object of a new tree node.
					line = line.replace("Source ", "");
					String[] param = line.split("\t");
					DefaultMutableTreeNode signalSource = new DefaultMutableTreeNode(param[0]);

					int[] signalSubSource;
					if (param.length > 1)
					{
						param = param[1].split(",");
						// A single value is kept as a one-element array. With several values, MEA
						// keeps four and the MUX sources keep two, while other sources keep none.
						if (param.length == 1)
						{
							signalSubSource = new int[]
							{ Integer.parseInt(param[0]) };
						}
						else
						{
							if (signalSource.toString().equals("MEA"))
							{
								signalSubSource = new int[]
								{ Integer.parseInt(param[0]), Integer.parseInt(param[1]),
									Integer.parseInt(param[2]), Integer.parseInt(param[3]) };
							}
							else if ((signalSource.toString().equals("EXTMUX32")
									|| (signalSource.toString().equals("MUX32")
											|| signalSource.toString().equals("MUX96"))))
							{
								// MUX sub-channels are tried as plain integers first; if either is
								// not numeric, both are converted with
								// LedChannelMatrix.parsePortNumber.
								try
								{
									signalSubSource = new int[]
									{ Integer.parseInt(param[0]), Integer.parseInt(param[1]) };
								}
								catch (NumberFormatException e)
								{
									signalSubSource = new int[]
									{ LedChannelMatrix.parsePortNumber(param[0]),
										LedChannelMatrix.parsePortNumber(param[1]) };
								}
							}
							else
							{
								signalSubSource = new int[0];
							}
						}
					}
					else
					{
						signalSubSource = new int[0];
					}

					line = br.readLine();
					Trace.TraceType sourceType = Trace.TraceType.valueOf(line);
					FrequencySpectrum s;
					int averaging;

					// Only EXISTING traces carry their spectrum in the file; other types start
					// with a one-point spectrum and receive data when spectra arrive.
					if (sourceType == Trace.TraceType.EXISTING)
					{
						line = br.readLine();
						param = line.split(";");
						s = new FrequencySpectrum(param.length);
						// Entries are separated by semicolons and each one is frequency, real,
						// imaginary, so 1000 0.5 -0.2 sets point i to 0.5 - 0.2j at frequency
						// 1000.
						for (int i = 0; i < param.length; i++)
						{
							String[] values = param[i].split(" ");
							s.setValue(i, new Complex(Double.parseDouble(values[1]),
									Double.parseDouble(values[2])),
									Double.parseDouble(values[0]));
						}
						line = br.readLine();
						averaging = Integer.parseInt(line);
					}
					else
					{
						s = new FrequencySpectrum(1);
						line = br.readLine();
						averaging = Integer.parseInt(line);
					}
					Trace singleTrace = new Trace(signalSource, sourceType,
							new FrequencySpectrum[]
							{ s }, averaging);
					// These branches index the parsed array directly, so CALPORT needs at least
					// one sub-channel value, MEA four, and the MUX sources two.
					if (signalSource.toString().equals("CALPORT"))
					{
						singleTrace.setCalPort(signalSubSource[0]);
					}
					else if (signalSource.toString().equals("MEA"))
					{
						singleTrace.setFourSubChannels(new int[]
						{ signalSubSource[0], signalSubSource[1], signalSubSource[2],
								signalSubSource[3] });
					}
					else if (signalSource.toString().equals("EXTMUX32")
							|| signalSource.toString().equals("MUX32")
							|| signalSource.toString().equals("MUX96"))
					{
						singleTrace.setSubChannels(signalSubSource[0], signalSubSource[1]);
					}
					Trace[] currentTraces;
					// Comparison modes other than SINGLE need a Ref line followed by a reference
					// spectrum, which is wrapped as a second EXISTING trace with averaging 1;
					// without it the whole load returns null.
					if (compM != SpectrumTrace.ComparisonMode.SINGLE)
					{
						line = br.readLine();

						if (line.equalsIgnoreCase("ref"))
						{
							line = br.readLine();

							param = line.split(";");
							FrequencySpectrum refSpectrum = new FrequencySpectrum(param.length);

							for (int i = 0; i < param.length; i++)
							{
								String[] values = param[i].split(" ");
								refSpectrum.setValue(i, new Complex(Double.parseDouble(values[1]),
										Double.parseDouble(values[2])),
										Double.parseDouble(values[0]));
							}

							Trace ref = new Trace(new DefaultMutableTreeNode(""),
									Trace.TraceType.EXISTING,
									new FrequencySpectrum[]
									{ refSpectrum }, 1);
							currentTraces = new Trace[]
							{ singleTrace, ref };
						}
						else
						{
							return null;
						}
					}
					else
						currentTraces = new Trace[]
						{ singleTrace };

					// closing "//Trace" line
					line = br.readLine();

					// The trace combines display type, comparison mode, its source traces and axis
					// scale; the colour is set afterwards.
					SpectrumTrace sTrace = new SpectrumTrace(lmT, compM, currentTraces, axeM);
					sTrace.setColor(color);
					tmpTraces.addElement(sTrace);

					// The next line is Trace for another trace, one of the SP and KP flags, or
					// //Plotter. When it is Trace, the loop repeats and reads the following scale
					// line.
					line = br.readLine();
					if (line.startsWith("SP"))
					{
						String value = line.replaceFirst("SP ", "");
						// The flags apply to the plotter's first trace, matching the save action,
						// which writes them from traceSets entry 0; 1 means true and any other
						// number false.
						tmpTraces.firstElement().setSurfaceTrace(Integer.parseInt(value) == 1);
						line = br.readLine();
					}
					if (line.startsWith("KP"))
					{
						String value = line.replaceFirst("KP ", "");
						tmpTraces.firstElement().setKineticTrace(Integer.parseInt(value) == 1);
						line = br.readLine();
					}
					if (line.equalsIgnoreCase("//plotter"))
					{
						break;
					}
				}
				// The traces are copied into an array in file order, so the first trace of the
				// block decides the plotter kind in addPlotter.
				SpectrumTrace[] traceArr = new SpectrumTrace[tmpTraces.size()];
				for (int j = 0; j < tmpTraces.size(); j++)
				{
					traceArr[j] = tmpTraces.get(j);
				}

				loadedPg.addPlotter(currentPlotter, traceArr);

				// Labels and caption go to the last plotter in plotters, which addPlotter appends
				// when it places a new plotter.
				loadedPg.plotters.lastElement().setXAxisLabel(xLabel);
				loadedPg.plotters.lastElement().setYAxisLabel(yLabel);
				loadedPg.plotters.lastElement().setCaption(caption);

				line = br.readLine();
			}
			return loadedPg;
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		// Reached only after an I/O error has been printed.
		return null;
	}

	private void showPlotterMenu()
	{
		// context menu for copying the zoom of another plotter
		final JPopupMenu popup = new JPopupMenu();

		// Items are numbered from 1 for display, while the action command holds the 0-based index
		// into plotters.
		for (int i = 0; i < plotters.size(); i++)
		{
			JMenuItem subItem = new JMenuItem("Plotter " + (i + 1));
			subItem.setActionCommand("" + i);
			subItem.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(ActionEvent arg0)
				{
					// Copying the chosen plotter's zoom to the clipboard and pasting it right away
					// moves that view range onto selectedPlotter.
					plotters.get(Integer.parseInt(arg0.getActionCommand())).copyZoomToClipboard();
					selectedPlotter.pasteZoom(false);
				}
			});
			subItem.addActionListener(this);
			popup.add(subItem);
		}
		// The popup opens 20 pixels right of and below the toolbar item.
		popup.show(copyZoomPrefsItem, 20, 20);
	}

	/**
	 * Saves every signal of selectedPlotter to its own .sig file, asking for a name per signal
	 * until an apply-to-all choice is made. Cancelling the chooser, or choosing Cancel in the
	 * overwrite prompt, stops the remaining saves; files already written stay.
	 */
	private void saveSignalFiles()
	{
		File file;
		String path = "", pathWithOutFileName = "", pathWithFileName, fileName;
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		int returnVal;
		// overrideAll and addCounterAll remember an apply-to-all answer; once either is set, the
		// dialogs are skipped for the following signals.
		boolean overrideAll = false;
		boolean addCounterAll = false;
		boolean override = true;

		for (int j1 = 0; j1 < selectedPlotter.getSignals().size(); j1++)
		{
			file = null;
			// Repeats the chooser for this signal until a name is accepted; Back, or closing the
			// overwrite prompt, brings the chooser back.
			while (!overrideAll && !addCounterAll)
			{
				override = true;

				// path starts empty and later holds the previously chosen file, so each dialog
				// opens near the last choice.
				chooser.setCurrentDirectory(new File(path));

				chooser.setSelectedFile(new File(selectedPlotter.getSignals().get(j1).toString()));

				returnVal = chooser.showDialog(controller.getMainWindow(),
						"Save plotter - graph " + (j1 + 1) + " of " + selectedPlotter.getSignals().size());

				if (returnVal == JFileChooser.CANCEL_OPTION)
				{
					return;
				}
				// A .sig extension is added unless the name already ends with it, in any case.
				if (chooser.getSelectedFile().toString().toLowerCase().endsWith(".sig"))
				{
					file = chooser.getSelectedFile();
				}
				else
				{
					file = new File(chooser.getSelectedFile() + ".sig");
				}

				if (file.exists() && !overrideAll && !addCounterAll)
				{
					Object[] options =
					{ "Yes", "Back", "Auto rename", "Cancel" };
					JCheckBox checkbox = new JCheckBox("Apply to all files.");

					String message = "File already exists. Override file?";
					// The apply-to-all checkbox is offered only when more signals follow this one.
					// The answer is an index into options: 0 Yes, 1 Back, 2 Auto rename, 3 Cancel.
					returnVal = JOptionPane.showOptionDialog(controller.getMainWindow(),
							(selectedPlotter.getSignals().size() > j1 + 1) ? new Object[]
							{ message, checkbox } : new Object[]
							{ message },
							"", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
							options, null);

					// The checkbox takes effect only together with Yes or Auto rename.
					if (checkbox.isSelected() && returnVal == 0)
					{
						overrideAll = checkbox.isSelected();
					}
					if (checkbox.isSelected() && returnVal == 2)
					{
						addCounterAll = checkbox.isSelected();
					}
					if (returnVal == 0)
					{
						break;
					}
					else if (returnVal == 3)
					{
						return;
					}
					else if (returnVal == 2)
					{
						override = false;
						break;
					}
				}
				else
				{
					break;
				}
			}
			// file is still null when an apply-to-all choice skipped the dialog; the target is
			// then built from the last directory and the signal's name plus .sig.
			if (file != null)
			{
				path = file.getAbsolutePath();
				pathWithOutFileName = Paths.get(path).getParent().toString();
				pathWithFileName = file.getAbsolutePath();
				// The regex strips the last extension, so data.sig gives data, which auto rename
				// reuses.
				fileName = file.getName().replaceFirst("[.][^.]+$", "");
			}
			else
			{
				pathWithFileName = pathWithOutFileName + File.separator + selectedPlotter.getSignals().get(j1).toString()
						+ ".sig";
				fileName = selectedPlotter.getSignals().get(j1).toString();
			}
			// Auto rename keeps the name if it is free, otherwise tries name_1.sig, name_2.sig and
			// so on in the same directory. override stays false for later signals once apply to
			// all was ticked, because the dialog loop that resets it no longer runs.
			if (!override)
			{
				int counter = 1;
				while (true)
				{
					File fileTmp = new File(pathWithFileName);

					if (!fileTmp.exists())
					{
						break;
					}

					pathWithFileName = pathWithOutFileName + File.separator + fileName + "_" + counter++
							+ ".sig";
				}
			}
			((Signal) selectedPlotter.getSignals().get(j1)).saveToFile(pathWithFileName);
		}
	}

	/**
	 * Shows or hides every signal of the plotter, then repaints it.
	 */
	private static void setTracesEnabled(Plotter plotter, boolean enable)
	{
		for (int j = 0; j < plotter.getSignals().size(); j++)
			plotter.setSignalVisible(j, enable);
		plotter.repaint();
	}

	/**
	 * Shows or hides every signal of the plotter, then repaints it.
	 */
	static void setTracesVisible(Plotter plotter, boolean enable)
	{
		for (int j = 0; j < plotter.getSignals().size(); j++)
			plotter.setSignalVisible(j, enable);
		plotter.repaint();
	}

	/**
	 * Removes all signals from the plotter and repaints it; no trace set stored in a grid is
	 * changed.
	 */
	static void refreshPlotter(Plotter plotter)
	{
		plotter.clearSignals();
		plotter.repaint();
	}

	/**
	 * An existing Plotter is reconfigured with TraceDialog; an empty cell is passed to
	 * GridCellWizardThread.
	 */
	void openWizard(final JPanel component)
	{
		if (component instanceof Plotter)
		{
			// Runs on its own thread because it waits for the dialog to close by polling every 10
			// ms, which would block the caller if done in place.
			new Thread("PlotterGridWizard")
			{
				@Override
				public final void run()
				{
					Plotter p = (Plotter) component;
					// The plotter's index in plotters selects its current traces, which are handed
					// to the dialog.
					SpectrumTrace[] t = traceSets.get(plotters.indexOf(p));
					TraceDialog wizard = new TraceDialog(controller, p, t);
					while (wizard.isVisible())
						MathDspUtils.sleepMillis(10);

					SpectrumTrace[] xs = wizard.getTraces();
					// A null result leaves the plotter and its traces unchanged.
					if (xs == null)
						return;
					// The new traces replace the old entry at the same index, keeping plotters and
					// traceSets aligned.
					PlotterGrid.this.traceSets.setElementAt(xs, PlotterGrid.this.plotters.indexOf(p));
					p.clearSignals();
					for (int i = 0; i < xs.length; i++)
					{
						p.addSignal(xs[i].getResult());
						p.setSignalColor(xs[i].getResult(), xs[i].getColor());
						// The coordinate system is set for each trace in turn, so the last trace's
						// scale is the one that stays.
						p.setCoordinateSystem(BasePlotter.CoordinateSystem.valueOf(xs[i].getScale()
								.toString()));
						applyLabels(p, xs[i]);
					}
					selectedPlotter = p;
					p.setCaption(buildChannelLabel(xs));
					p.repaint();
				}
			}.start();
		}
		else
		{
			// Empty cells are handled by GridCellWizardThread, which is given this grid and the
			// cell.
			new GridCellWizardThread(this, "PlotterGridWizard", component).start();
		}
	}

	/**
	 * Reacts to two events: reset plotter grids clears every plotter, and spec added routes the
	 * new FrequencySpectrum to each trace whose first source matches it. Other property names are
	 * ignored.
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent e)
	{
		if (e.getPropertyName().equals("reset plotter grids"))
		{
			for (int i = 0; i < plotters.size(); i++)
			{
				plotters.get(i).clearSignals();
				plotters.get(i).repaint();
			}
			return;
		}

		if (!e.getPropertyName().equals("spec added"))
			return;

		// Every trace of every plotter is checked, so one spectrum can update several plotters;
		// sources of other types such as EXISTING are skipped.
		FrequencySpectrum spec = (FrequencySpectrum) e.getNewValue();
		for (int i = 0; i < traceSets.size(); i++)
			for (int j = 0; j < traceSets.get(i).length; j++)
				if (traceSets.get(i)[j].getSources()[0].getTraceType() == Trace.TraceType.CURRENT)
				{
					// A CURRENT source matches when its channel name equals the spectrum's, or
					// when the spectrum's name is that name plus stitched. A channel number of
					// Integer.MIN_VALUE matches any module, and sub-channel arrays must be equal
					// element by element, with two null arrays counting as equal.
					if ((traceSets.get(i)[j].getSources()[0].getChannel().getUserObject().toString().equals(
							spec.getChannelName())
							|| spec.getChannelName().equals(
									traceSets.get(i)[j].getSources()[0].getChannel().getUserObject().toString()
											+ " stitched"))
							&& (traceSets.get(i)[j].getSources()[0].getChannelNumber() == Integer.MIN_VALUE
									|| traceSets.get(i)[j].getSources()[0].getChannelNumber() == spec.getModule())
							&& Arrays.equals(spec.getSubChannels(),
									traceSets.get(i)[j].getSources()[0].getSubChannels()))
					{
						// The cast requires the plotter at index i to be a SurfacePlot; the result
						// is added together with the current time in milliseconds.
						if (traceSets.get(i)[j].getSurfaceTrace())
						{
							((SurfacePlot) plotters.get(i)).addSignal(traceSets.get(i)[j].getResult(),
									System.currentTimeMillis());
							plotters.get(i).repaint();
						}
						else if (traceSets.get(i)[j].getKineticTrace())
						{
							// The first spectrum for a kinetic plotter creates one Signal per
							// frequency, each starting with a sample at time 0, and stores the
							// start time in milliseconds after a semicolon in the description.
							if (((Plotter) plotters.get(i)).getSignals().size() == 0)
							{
								double[] freq = spec.getFrequencies();
								for (int f = 0; f < freq.length; f++)
								{
									((Plotter) plotters.get(i)).addSignal(new Signal("Kinetic:"
											+ MathDspUtils.formatSiPrefix(spec.getFrequencies()[f]) + "Hz"));
									((Signal) ((Plotter) plotters.get(i)).getSignals().get(f)).addSample(0,
											traceSets.get(i)[j].getResult().getY()[f]);
									((Signal) ((Plotter) plotters.get(i)).getSignals().get(f))
											.setDescription(DateFormat
													.getDateTimeInstance(DateFormat.MEDIUM,
															DateFormat.MEDIUM, Locale.CANADA)
													.format(new Date())
													+ ";"
													+ System.currentTimeMillis());
									((Plotter) plotters.get(i)).setXAxisLabel("Time");
									((Plotter) plotters.get(i)).setYAxisLabel(traceSets.get(i)[0].getLabels()[1]);
								}
							}
							else
							{
								// Later spectra read the start time back from the first signal's
								// description and add one sample per frequency at the elapsed
								// milliseconds; a start of 1000 and a current time of 1500 gives x
								// = 500. Signals are indexed by frequency position, so a later
								// spectrum must not have more frequencies than the first.
								long startTime = Long.parseLong(((Signal) ((Plotter) plotters.get(i))
										.getSignals().get(0)).getDescription().split(";")[1]);
								double currentTime = System.currentTimeMillis() - startTime;
								double[] freq = spec.getFrequencies();
								for (int f = 0; f < freq.length; f++)
								{
									((Signal) ((Plotter) plotters.get(i)).getSignals().get(f)).addSample(
											currentTime,
											traceSets.get(i)[j].getResult().getY()[f]);
								}
							}
							plotters.get(i).repaint();
						}
						else
						{
							// clearSignals removes every signal from this plotter before the
							// spectrum is added to the source and the trace's result is shown
							// again in its colour.
							plotters.get(i).clearSignals();
							traceSets.get(i)[j].getSources()[0].addSpectrum(spec);
							((Plotter) plotters.get(i)).addSignal(traceSets.get(i)[j].getResult(),
									traceSets.get(i)[j].getColor());
							plotters.get(i).repaint();
						}
					}
				}
				else if (traceSets.get(i)[j].getSources()[0].getTraceType() == Trace.TraceType.AVERAGE)
				{
					// AVERAGE sources match by the same rules as CURRENT, except that a stitched
					// channel name does not match.
					if (traceSets.get(i)[j].getSources()[0].getChannel().getUserObject().toString()
							.equals(spec.getChannelName())
							&& (traceSets.get(i)[j].getSources()[0].getChannelNumber() == Integer.MIN_VALUE
									|| traceSets.get(i)[j].getSources()[0].getChannelNumber() == spec.getModule())
							&& Arrays.equals(spec.getSubChannels(),
									traceSets.get(i)[j].getSources()[0].getSubChannels()))
					{
						// The spectrum is added to the source of every matching AVERAGE trace
						// before its result is read.
						traceSets.get(i)[j].getSources()[0].addSpectrum(spec);
						// Non-surface plotters remove and re-add the result so it shows the
						// updated data in its colour; the plotter's other signals stay.
						if (traceSets.get(i)[j].getSurfaceTrace())
						{
							((SurfacePlot) plotters.get(i)).addSignal(traceSets.get(i)[j].getResult(),
									System.currentTimeMillis());
						}
						else
						{
							((Plotter) plotters.get(i)).removeSignal(traceSets.get(i)[j].getResult());
							((Plotter) plotters.get(i)).addSignal(traceSets.get(i)[j].getResult());
							((Plotter) plotters.get(i)).setSignalColor(traceSets.get(i)[j].getResult(),
									traceSets.get(i)[j].getColor());
							plotters.get(i).repaint();
						}
					}
				}
	}

	/**
	 * Only a Plotter source changes the selection; clicks on cells or the grid panel, which also
	 * carry this listener, leave it unchanged.
	 */
	@Override
    public final void mouseClicked(MouseEvent e)
	{
		if ((e.getSource() instanceof Plotter))
		{
			Plotter selected = (Plotter) e.getSource();
			this.selectedPlotter = selected;
		}
	}

	/**
	 * Merges a trace's labels into the plotter's axis labels: labels[0] goes to x and labels[1] to
	 * y. A missing label is set directly, and an existing one gets the new text appended after a
	 * space unless it already contains it, so Frequency plus Time gives Frequency Time and a
	 * second Time adds nothing.
	 */
	private static void applyLabels(Plotter p, SpectrumTrace t)
	{
		String[] labels = t.getLabels();

		if (p.getXAxisLabel() == null)
			p.setXAxisLabel(labels[0]);
		else if (!p.getXAxisLabel().contains(labels[0]))
			p.setXAxisLabel(p.getXAxisLabel() + " " + labels[0]);

		if (p.getYAxisLabel() == null)
			p.setYAxisLabel(labels[1]);
		else if (!p.getYAxisLabel().contains(labels[1]))
			p.setYAxisLabel(p.getYAxisLabel() + " " + labels[1]);
	}

	@Override
    public final void mouseEntered(MouseEvent arg0)
	{
		//no need to handle this event
	}

	@Override
    public final void mouseExited(MouseEvent arg0)
	{
		//no need to handle this event
	}

	/**
	 * Applies the same selection rule as mouseClicked, on press.
	 */
	@Override
    public final void mousePressed(MouseEvent e)
	{
		if ((e.getSource() instanceof Plotter))
		{
			Plotter selected = (Plotter) e.getSource();
			this.selectedPlotter = selected;
		}
	}

	@Override
    public final void mouseReleased(MouseEvent arg0)
	{
		//no need to handle this event
	}

	/**
	 * Saving the grid is handled first and needs no selected plotter; every other item needs
	 * selectedPlotter and is dispatched by comparing the event source with each toolbar field.
	 */
	@Override
    public final void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == savePlotterGridItem)
		{
			FrequencySpectrum source;
			DalreroFileChooser fileChooser = new DalreroFileChooser(controller.getMainWindow(),
					DalreroFileChooser.FileType.Grid, DalreroFileChooser.DialogMode.SAVE);

			fileChooser.setStartDirectory(controller.lastDirectory);
			File selectedFile;
			// A No answer to the overwrite prompt reopens the chooser and Cancel ends without
			// writing; otherwise the loop ends after one write attempt.
			while (fileChooser.confirmSelection())
			{
				if (fileChooser.getSelectedFile().exists())
				{
					int response = JOptionPane.showConfirmDialog(this.gridPanel,
							"Selected file already exists. Override File?", "Save option",
							JOptionPane.YES_NO_CANCEL_OPTION);
					if (response == JOptionPane.CANCEL_OPTION)
					{
						break;
					}
					else if (response != JOptionPane.YES_OPTION)
					{
						continue;
					}
				}

				// The chosen directory is stored on the controller so the next grid save starts
				// there.
				controller.lastDirectory = fileChooser.getCurrentDirectory().toString();
				if ((selectedFile = fileChooser.getSelectedFile()) != null)
				{
					File file = selectedFile;
					try
					{
						BufferedWriter writer = new BufferedWriter(new FileWriter(file));

						// The layout is written first as comma-separated row sizes, for example
						// 2,3, the line load reads before any plotter block.
						for (int i = 0; i < this.layout.length; i++)
						{
							writer.write(Integer.toString(this.layout[i]));
							if (i < this.layout.length - 1)
							{
								writer.write(",");
							}
						}
						writer.newLine();

						for (int i = 0; i < this.traceSets.size(); i++)
						{
							// The header carries the field number from plotterIndices, not the
							// position in plotters, so load puts each plotter back into its own
							// cell.
							writer.write("Plotter " + this.plotterIndices.get(this.plotters.get(i)));
							writer.newLine();

							if (this.plotters.get(i).getXAxisLabel() != null)
							{
								writer.write("xLabel " + this.plotters.get(i).getXAxisLabel());
								writer.newLine();
							}

							if (this.plotters.get(i).getYAxisLabel() != null)
							{
								writer.write("yLabel " + this.plotters.get(i).getYAxisLabel());
								writer.newLine();
							}

							if (this.plotters.get(i).getCaption() != null)
							{
								writer.write("caption " + this.plotters.get(i).getCaption());
								writer.newLine();
							}

							for (int j = 0; j < this.traceSets.get(i).length; j++)
							{
								// Each Trace block writes scale, colour, display type and
								// comparison mode in the order load reads them.
								writer.write("Trace");
								writer.newLine();
								writer.write(this.traceSets.get(i)[j].getScale().toString());
								writer.newLine();
								writer.write(this.traceSets.get(i)[j].getColor().getRed() + ","
										+ this.traceSets.get(i)[j].getColor().getGreen() + ","
										+ this.traceSets.get(i)[j].getColor().getBlue());
								writer.newLine();
								writer.write(this.traceSets.get(i)[j].getType().toString());
								writer.newLine();
								writer.write(this.traceSets.get(i)[j].getMode().toString());
								writer.newLine();
								// The source line holds the channel text, followed by a tab and
								// comma-separated entries when the first source has sub-channels.
								writer.write("Source ");
								writer.write(this.traceSets.get(i)[j].getSources()[0].getChannel().toString());
								if (this.traceSets.get(i)[j].getSources()[0].getSubChannels() != null
										&& this.traceSets.get(i)[j].getSources()[0].getSubChannels().length > 0)
								{
									writer.write("\t");
									for (int m = 0; m < this.traceSets.get(i)[j].getSources()[0].getSubChannels().length; m++)
									{
										writer.write(this.traceSets.get(i)[j].getSources()[0].getSubChannels()[m]);
										if (m < this.traceSets.get(i)[j].getSources()[0].getSubChannels().length - 1)
										{
											writer.write(",");
										}
									}
								}
								writer.newLine();
								writer.write(this.traceSets.get(i)[j].getSources()[0].getTraceType().toString());
								writer.newLine();
								// Only EXISTING sources store their spectrum, as
								// semicolon-separated frequency, real and imaginary triples.
								if (this.traceSets.get(i)[j].getSources()[0].getTraceType() == Trace.TraceType.EXISTING)
								{
									source = this.traceSets.get(i)[j].getSources()[0].getSpectrum();
									for (int k = 0; k < source.phasors.length; k++)
									{
										writer.write(source.getFrequencies()[k] + " " + source.phasors[k].getReal() + " "
												+ source.phasors[k].getImag());
										if (k < source.phasors.length - 1)
										{
											writer.write(";");
										}
									}
									writer.newLine();
								}
								// The averaging count follows for every source type.
								writer.write(Integer.toString(this.traceSets.get(i)[j].getSources()[0].getAverageCount()));
								writer.newLine();
								// Comparison traces also store the second source's spectrum after
								// a Ref line, which load requires for any mode other than SINGLE.
								if (this.traceSets.get(i)[j].getMode() != SpectrumTrace.ComparisonMode.SINGLE)
								{
									writer.write("Ref");
									writer.newLine();
									source = this.traceSets.get(i)[j].getSources()[1].getSpectrum();
									for (int k = 0; k < source.phasors.length; k++)
									{
										writer.write(source.getFrequencies()[k] + " " + source.phasors[k].getReal() + " "
												+ source.phasors[k].getImag());
										if (k < source.phasors.length - 1)
										{
											writer.write(";");
										}
									}
									writer.newLine();
								}
								writer.write("//Trace");
								writer.newLine();
							}
							// The surface and kinetic flags are written once per plotter from its
							// first trace, after all of its Trace blocks.
							writer.write(
									"SP " + (this.traceSets.get(i)[0].getSurfaceTrace() ? "1" : "0"));
							writer.newLine();
							writer.write(
									"KP " + (this.traceSets.get(i)[0].getKineticTrace() ? "1" : "0"));
							writer.newLine();
							writer.write("//Plotter");
							writer.newLine();
						}
						writer.flush();
						writer.close();
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}
				// Leaves the chooser loop after one write attempt, also when an error was printed.
				break;
			}
		}// end if savePlotterGridItem
		else
		{
			// Without a selected plotter, every other action is skipped with a message on standard
			// error.
			if (this.selectedPlotter == null)
			{
				System.err.println("selectedPlotter null -> action not possible");
				return;
			}
		}
		// Zoom in uses factor 2 and zoom out 0.5 on the selected plotter.
		if ((e.getSource() == zoomInItem))
		{
			Plotter selected = this.selectedPlotter;
			selected.zoom(2);

		}
		else if ((e.getSource() == zoomOutItem))
		{
			Plotter selected = this.selectedPlotter;
			selected.zoom(0.5);
		}
		else if ((e.getSource() == viewAllItem))
		{
			Plotter selected = this.selectedPlotter;
			selected.resetZoom();
		}
		else if ((e.getSource() == copyZoomPrefsItem))
		{
			showPlotterMenu();
		}
		else if ((e.getSource() == pasteZoomItem))
		{
			// Pastes whatever zoom copyZoomToClipboard last placed on the clipboard, from this or
			// another plotter.
			Plotter selected = this.selectedPlotter;
			selected.pasteZoom(false);
		}
		else if ((e.getSource() == copyZoomItem))
		{
			Plotter selected = this.selectedPlotter;
			selected.copyZoomToClipboard();
		}
		else if ((e.getSource() == this.saveItem))
		{
			saveSignalFiles();
		}
		else if ((e.getSource() == this.screenshotItem))
		{
			// The default screenshot name is built from month, day, hour, minute and second, each
			// padded to two digits, so month 3 becomes 03 and the name always has ten digits.
			String month = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
			String day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
			String hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "";
			String minute = Calendar.getInstance().get(Calendar.MINUTE) + "";
			String second = Calendar.getInstance().get(Calendar.SECOND) + "";

			if (month.length() == 1)
			{
				month = "0" + month;
			}
			if (day.length() == 1)
			{
				day = "0" + day;
			}
			if (hour.length() == 1)
			{
				hour = "0" + hour;
			}
			if (minute.length() == 1)
			{
				minute = "0" + minute;
			}
			if (second.length() == 1)
			{
				second = "0" + second;
			}
			File file;
			JFileChooser chooser = new JFileChooser();
			chooser.setCurrentDirectory(new File("."));
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setSelectedFile(new File(
					"screen_" + month + day + hour + minute + second + ".png"));
			int returnVal = chooser.showSaveDialog(this.gridPanel);
			// Unless the dialog was cancelled, the selected plotter's image is saved to the chosen
			// file.
			if (returnVal != JFileChooser.CANCEL_OPTION)
			{
				file = chooser.getSelectedFile();
				selectedPlotter.saveImage(file, true);
			}
		}
		else if ((e.getSource() == this.resetItem))
		{
			resetSources();
		}
	}

	/**
	 * Resets the averager of the first source of every trace shown by the selected plotter. The
	 * plotter must be in plotters, since indexOf otherwise returns -1 and get(-1) throws.
	 */
	private void resetSources()
	{
		SpectrumTrace[] t = traceSets.get(plotters.indexOf(selectedPlotter));
		for (int i = 0; i < t.length; i++)
		{
			t[i].getSources()[0].resetAverager();
		}
	}

	/**
	 * Add a plotter at a field with assigned index number.
	 * 
	 * @param fieldNumber index of the field the plotter should be add to
	 * @param traces the traces shown by the new plotter
	 */
	public final void addPlotter(final int fieldNumber, final SpectrumTrace[] traces)
	{
		// Component 0 is the toolbar, so field n is component n + 1; field numbers count cells row
		// by row across the layout.
		Component cell = gridPanel.getComponent(fieldNumber + 1);

		if (cell instanceof Plotter)
		{
			System.out.println("TODO");
			return;
		}
		BasePlotter plotter;

		// The first trace alone picks the plotter kind: kinetic takes precedence over surface, and
		// other traces get a PlotPointsMenu.
		if (traces[0].getSurfaceTrace() || traces[0].getKineticTrace())
		{
			if (traces[0].getKineticTrace())
			{
				plotter = new PlotClearMenu(this);
				((PlotClearMenu) plotter).setKineticMode(true);
			}
			else
			{
				plotter = new PlotConfigMenu(this);
				((PlotConfigMenu) plotter).setSurfaceMode(true);
			}
		}
		else
		{

			plotter = new PlotPointsMenu(this);
		}
		// The grid listens to the plotter so that clicks and presses on it make it
		// selectedPlotter.
		plotter.addMouseListener(this);
		
		String channel = traces[0].getSources()[0].getChannel().toString();
		if (traces[0].getSources()[0].getSubChannels() != null)
		{
			for (int j = 0; j < traces[0].getSources()[0].getSubChannels().length; j++)
			{
				channel += " " + traces[0].getSources()[0].getSubChannels()[j];
			}
		}
		if (traces[0].getSources()[0].getChannelNumber() != Integer.MIN_VALUE)
		{
			channel += " (" + traces[0].getSources()[0].getChannelNumber() + ")";
		}
		for (int i = 1; i < traces.length; i++)
		{
			channel += " | " + traces[i].getSources()[0].getChannel().toString();
			if (traces[i].getSources()[0].getChannelNumber() != Integer.MIN_VALUE)
			{
				channel += " (" + traces[0].getSources()[0].getChannelNumber() + ")";
			}
			if (traces[i].getSources()[0].getSubChannels() != null)
			{
				for (int j = 0; j < traces[i].getSources()[0].getSubChannels().length; j++)
				{
					channel += " " + traces[i].getSources()[0].getSubChannels()[j];
				}
			}
		}

		// The caption lists the channels of all traces, as built by buildChannelLabel.
		plotter.setCaption(buildChannelLabel(traces));
		cell.addMouseListener(this);

		if (plotter instanceof Plotter)
		{
			for (int i = 0; i < traces.length; i++)
			{
				// Kinetic plotters start without signals, because propertyChange creates one per
				// frequency when the first spectrum arrives; labels are still merged for every
				// trace.
				if (!traces[0].getKineticTrace())
				{
					((Plotter) plotter).addSignal(traces[i].getResult());
					((Plotter) plotter).setSignalColor(traces[i].getResult(), traces[i].getColor());
					plotter.setCoordinateSystem(
							BasePlotter.CoordinateSystem.valueOf(traces[i].getScale().toString()));
				}
				applyLabels((Plotter) plotter, traces[i]);
			}
		}
		// The three registrations happen together, so a plotter's index in plotters matches its
		// traces in traceSets, and plotterIndices keeps the field number for saving.
		this.plotters.addElement(plotter);
		this.traceSets.addElement(traces);
		this.plotterIndices.put(plotter, fieldNumber);
		((JPanel) cell).add(plotter);
		// revalidate lets the layout size the new plotter inside the cell's GridLayout.
		gridPanel.revalidate();
	}
	
	/**
	 * Builds a default channel labels for the plotter caption from a given set of traces.
	 * @param traces the traces whose sources are listed
	 * @return the label
	 */
	private static String buildChannelLabel(SpectrumTrace[] traces)
	{
		// The first trace contributes its channel name, then its sub-channels separated by spaces,
		// then the module number in parentheses unless it is Integer.MIN_VALUE.
		String channel = traces[0].getSources()[0].getChannel().toString();
		if (traces[0].getSources()[0].getSubChannels() != null)
		{
			for (int j = 0; j < traces[0].getSources()[0].getSubChannels().length; j++)
			{
				channel += " " + traces[0].getSources()[0].getSubChannels()[j];
			}
		}
		if (traces[0].getSources()[0].getChannelNumber() != Integer.MIN_VALUE)
		{
			channel += " (" + traces[0].getSources()[0].getChannelNumber() + ")";
		}
		// Further traces follow after a bar, with the number placed before the sub-channels. MUX32
		// with sub-channels 1 2 and number 3, plus CALPORT with sub-channel 5, gives MUX32 1 2 (3)
		// | CALPORT 5.
		for (int i = 1; i < traces.length; i++)
		{
			channel += " | " + traces[i].getSources()[0].getChannel().toString();
			if (traces[i].getSources()[0].getChannelNumber() != Integer.MIN_VALUE)
			{
				channel += " (" + traces[i].getSources()[0].getChannelNumber() + ")";
			}
			if (traces[i].getSources()[0].getSubChannels() != null)
			{
				for (int j = 0; j < traces[i].getSources()[0].getSubChannels().length; j++)
				{
					channel += " " + traces[i].getSources()[0].getSubChannels()[j];
				}
			}
		}
		// Every occurrence of the text -4 in the finished label is replaced with REF before
		// returning.
		return channel = channel.replaceAll("-4","REF");
	}

	/**
	 * Returns the grid's own panel, not a copy.
	 */
	public final JPanel getPanel()
	{
		return gridPanel;
	}

	/**
	 * Returns the grid's own vector, so adding or removing entries through it also changes the
	 * grid and must be matched in traceSets to keep the indexes aligned.
	 */
	public final Vector<BasePlotter> getPlotters()
	{
		return plotters;
	}
}
