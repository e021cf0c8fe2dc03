/*
 * Builds a menu bar for an EITImagePlotter with a save item, a screenshot submenu and a play item,
 * all handled by actionPerformed. Save makes a timestamped folder under a chosen directory. Into
 * it go the loaded EIT data sets, a PNG of the image panel, a text summary of the imaging settings
 * and frequencies, and the pixel values as comma-separated rows. Screenshots render the plotter's
 * image panel through saveScreenshot, which writes a PNG, or places the image on the clipboard via
 * ImageTransferable when given a null path. componentResized caches each child's first preferred
 * size in two maps and clamps it to the host's content width.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.plotter.GraphListPanel;
import de.dalrero.mathdsp.plotter.PlotHost;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.DalreroFileChooser;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public final
class EitImagePlotterMenuBar extends JMenuBar implements ActionListener, ComponentListener {

	
	public
	EitImagePlotterMenuBar(EITImagePlotter q) {
		super();
		ImageIcon	isave;
		ImageIcon	isc;
		ImageIcon	iplay;
		Dimension	dim;
		JMenu		smenu;

		
		this.plotter = q;
		isave = new ImageIcon(MainClass.class.getResource("icons/textnew.png"));
	    isc = new ImageIcon(MainClass.class.getResource("icons/screenshot.png"));
	    iplay = new ImageIcon(MainClass.class.getResource("icons/playIcon.gif"));
		// Only the screenshot icon is rescaled, to 22x22, so it fits the 30x30 item size.
		isc.setImage(isc.getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH));
		// Used as minimum, current and maximum size so each icon item stays a fixed square instead
		// of stretching along the bar.
		dim = new Dimension(30, 30);

		this.saveButton = new JMenuItem();
		this.saveButton.setIcon(isave);
		this.saveButton.setToolTipText("Save to File");
		this.saveButton.addActionListener(this);
		this.saveButton.setMaximumSize(dim);
		this.saveButton.setSize(dim);
		this.saveButton.setMinimumSize(dim);

		smenu = new JMenu();
		smenu.setIcon(isc);
		smenu.setToolTipText("Take screenshot");
		smenu.setMaximumSize(dim);
		smenu.setSize(dim);
		smenu.setMinimumSize(dim);
		this.saveScreenshotItem = new JMenuItem("save screenshot");
		this.saveScreenshotItem.addActionListener(this);
		smenu.add(this.saveScreenshotItem);
		this.clipboardItem = new JMenuItem("screenshot to clipboard");
		this.clipboardItem.addActionListener(this);
		smenu.add(this.clipboardItem);

		this.playButton = new JMenuItem();
		this.playButton.setIcon(iplay);
		this.playButton.setToolTipText("play");
		this.playButton.addActionListener(this);
		this.playButton.setMaximumSize(dim);
		this.playButton.setSize(dim);
		this.playButton.setMinimumSize(dim);

		// When set, the leading menu is added first so it sits leftmost.
		if (this.leadingMenu != null) {
			this.add(this.leadingMenu);
		}
  	
		this.add(this.saveButton);

		this.add(smenu);

		this.add(this.playButton);
		this.add(new JSeparator(JSeparator.VERTICAL));

		return;
	}

	public final void actionPerformed(ActionEvent e) {

		String			strPath;
		File			d;
		File			fileValue;
		BufferedWriter	writer;

		if (e.getSource() == this.saveButton) {
			DalreroFileChooser chooser = null;
		    // Without a plotter, the save item does nothing.
		    if(	this.plotter != null) {
		    	chooser = new DalreroFileChooser(	this,
		    							DalreroFileChooser.FileType.Folder,
		    							DalreroFileChooser.DialogMode.SAVE); 
			    if(chooser.confirmSelection() == true) {
					// Each save makes a new folder: the chosen directory plus
					// "EitImagePlotter_Data_" and a timestamp from formatFileTimestamp.
					strPath = chooser.getSelectedFile().getAbsolutePath() + "\\EitImagePlotter_Data_" + MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
					d = new File(strPath);
					// A false result only prints a message; the writes below still run and report
					// their own exceptions.
					if(d.mkdir() == false) {
						System.out.println("No permision to write");
					}
					else {
					}
					// One try block covers these steps, so an exception in eitData.save also skips
					// the reference data and the PNG.
					try {
				    	if(this.plotter.eitData != null) {
						    this.plotter.eitData.save(strPath + "//eitData.eit");
				    	}
				    	if(this.plotter.eitDataRef != null) {
						    this.plotter.eitDataRef.save(strPath + "//eitDataRef.eit");
				    	}
						this.saveScreenshot(strPath + "//eitImage.png");
				    }
					catch (Exception ex) {
						ex.printStackTrace();
					}
			        fileValue = new File(strPath + "\\eitImageInfo.txt");
			        try {
			            writer = new BufferedWriter(new FileWriter(fileValue.getAbsoluteFile()));
			            writer.write("ImagingDomain : ");
			            writer.write("" + this.plotter.imagingDomain);
			            writer.newLine();
			            writer.write("ImagingMode : ");
			            // Modes 0, 1 and 2 map to text; any other value leaves the line after the
			            // label empty.
			            if(this.plotter.imagingMode == 0) {
			            	writer.write("time-difference");
			            }
			            else if(this.plotter.imagingMode == 1) {
			            	writer.write("frequency-diff");
			            }
			            else if(this.plotter.imagingMode == 2) {
			            	writer.write("frequency-diff of time-difference");
			            }
			            writer.newLine();
			            writer.write("ImagingData : ");
			            // Index 0 to 3 selects real, imaginary, absolute or phase; other values
			            // write nothing after the label.
			            if(this.plotter.imagingDataIndex == 0) {
			            	writer.write("real");
			            }
			            else if(this.plotter.imagingDataIndex == 1) {
			            	writer.write("imaginary");
			            }
			            else if(this.plotter.imagingDataIndex == 2) {
			            	writer.write("absolute");
			            }
			            else if(this.plotter.imagingDataIndex == 3) {
			            	writer.write("phase");
			            }
			            writer.newLine();
			            // Frequencies are written only when main EIT data is loaded, like the saves
			            // above.
			            if(this.plotter.eitData != null) {
				            // Frequencies are taken from the first spectrum, at [0][0].
				            double[] freq = this.plotter.eitData.getSpecs()[0][0].getFrequencies();
				            writer.write("frequency : ");
				            // Each entry of frequencyIndices selects the frequency read from freq.
				            for(int i = 0; i < this.plotter.frequencyIndices.length; i++) {
				            	writer.write(freq[this.plotter.frequencyIndices[i]] + " Hz");
				            	writer.newLine();
				            }
			            }
			            writer.newLine();
			            
			            writer.flush();
			            writer.close();

			        } catch (IOException ex) {
			            ex.printStackTrace();
			        }
			        // Each row of pixel data becomes one line. For example, the row {1.0, 2.5} is
			        // written as "1.0,2.5".
			        float[][] arr = this.plotter.getImagePanel().getPixelData();
			        fileValue = new File(strPath + "\\eitImageValue.txt");
			        if(arr != null) {
				        try {
				            writer = new BufferedWriter(new FileWriter(fileValue.getAbsoluteFile()));
				            for(int i = 0; i < arr.length; i++) {
				                for(int j = 0; j < arr[i].length; j++) {
				                	// A comma follows every value except the last of a row, which
				                	// ends the line instead.
				                	if(j != arr[i].length - 1) {
						                writer.write(arr[i][j] + ",");
				                	}
				                	else {
						                writer.write(arr[i][j] + "");
				                		writer.newLine();
				                	}
				                }
				            }
				            writer.flush();
				            writer.close();

				        } catch (IOException ex) {
				            ex.printStackTrace();
				        }
			        }
				}
			}
			return;
		}

		// Both screenshot items share this path: b is true for saving to a file. A clipboard
		// request leaves file null, which saveScreenshot treats as "to clipboard".
		if ((e.getSource() == this.saveScreenshotItem) ||  (e.getSource() == this.clipboardItem)) {
			boolean b = false;
			if ((e.getSource() == this.saveScreenshotItem)) {
				b = true;
			}
			String sval;
			int hour;
			int minute;
			int second;
			JFileChooser fc;
			File file = null;
			if (b == true) {
				// Calendar months start at 0, hence +1. Each part is then zero-padded to two
				// digits, for example month 3 becomes "03".
				sval = "" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
				String sday = "" + Calendar.getInstance().get(Calendar.DATE);
				String shour;
				hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				shour = "" + hour;
				String sminute;
				minute = Calendar.getInstance().get(Calendar.MINUTE);
				sminute = "" + minute;
				String ssecond;
				second = Calendar.getInstance().get(Calendar.SECOND);
				ssecond = "" + second;
				if (sval.length() == 1) {
					sval = "0" + sval;
				}
				if (sday.length() == 1) {
					sday = "0" + sday;
				}
				if (shour.length() == 1) {
					shour = "0" + shour;
				}
				if (sminute.length() == 1) {
					sminute = "0" + sminute;
				}
				if (ssecond.length() == 1) {
					ssecond = "0" + ssecond;
				}
				fc = new JFileChooser();
				fc.setCurrentDirectory(new File("."));
				fc.setDialogType(JFileChooser.SAVE_DIALOG);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setSelectedFile(new File("screen_" + sval + sday + shour + sminute + ssecond + ".png"));
				int ret = fc.showSaveDialog(this);
				// Only CANCEL_OPTION returns early; any other result continues with the selected
				// file.
				if (ret == JFileChooser.CANCEL_OPTION) {
					return;
				}
				file = fc.getSelectedFile();
			}
			String	s		= null;
			if (file != null) {
				s = file.toString();
			}
			this.saveScreenshot(s);
			return;
		}

		// Play is forwarded only when a plotter is set.
		if ((e.getSource() == this.playButton) && (this.plotter != null)) {
			this.plotter.play2();
			return;
		}

		return;
	}

	public final void componentHidden(ComponentEvent arg0) {

		return;
	}

	public final void componentMoved(ComponentEvent arg0) {

		return;
	}

	public final void componentShown(ComponentEvent arg0) {

		return;
	}

	/**
	 * For each visible child of the resized JPanel, the child's first preferred size is cached.
	 * Host panels from mainFrame.getPanels() go in panelSizes; all other children are cast to
	 * GraphListPanel and go in plotterSizes. The result is applied to the child and to each of its
	 * own children, then the source is revalidated.
	 */
	public final void componentResized(ComponentEvent e) {
		int			x;
		int			y;
		Dimension	d;

		if((e.getSource() instanceof JPanel)) {
			for(int i = 0; i < ((JPanel)e.getSource()).getComponents().length; i++) {
				if((((JPanel)e.getSource()).getComponents())[i].isVisible() == true) {
					if(this.mainFrame.getPanels().contains((((JPanel)e.getSource()).getComponents())[i]) == true) {
						// Only the first preferred size is cached, so the sizes set below never
						// feed back into the stored value.
						if(this.panelSizes.containsKey((((JPanel)e.getSource()).getComponents())[i]) == false) {
							this.panelSizes.put((JPanel)(((JPanel)e.getSource()).getComponents())[i], (((JPanel)(((JPanel)e.getSource()).getComponents())[i]).getPreferredSize()));
						}
						d = this.panelSizes.get((((JPanel)e.getSource()).getComponents())[i]);
					}
					else {
						if(this.plotterSizes.containsKey((((JPanel)e.getSource()).getComponents())[i]) == false) {
							this.plotterSizes.put((GraphListPanel)(((JPanel)e.getSource()).getComponents())[i], (((GraphListPanel)(((JPanel)e.getSource()).getComponents())[i]).getPreferredSize()));
						}
						d = this.plotterSizes.get((((JPanel)e.getSource()).getComponents())[i]);
					}
					// Width is clamped to the content pane. For example, a cached width of 800 in
					// a 600-wide pane gives x = 600.
					if(d.getWidth() > this.mainFrame.getContentPane().getWidth()) {
						x = this.mainFrame.getContentPane().getWidth();
					}
					else {
						x = (int)d.getWidth();
					}
					// The cached height is kept only for host panels that fit the source;
					// GraphListPanels and oversized panels take the source's full height.
					if(																												(
							(!(d.getHeight() > ((JPanel)e.getSource()).getHeight()))							&&
							(this.mainFrame.getPanels().contains((((JPanel)e.getSource()).getComponents())[i]) == true)
																																				) == true) {
						y = (int)d.getHeight();
					}
					else {
						y = ((JPanel)e.getSource()).getHeight();
					}
					(((JPanel)e.getSource()).getComponents())[i].setPreferredSize(new Dimension(x, y));
					for(int j = 0; j < ((JPanel)(((JPanel)e.getSource()).getComponents())[i]).getComponents().length; j++) {
						((JPanel)(((JPanel)e.getSource()).getComponents())[i]).getComponents()[j].setPreferredSize(new Dimension(x, y));
					}
				}
			}
			((JPanel)e.getSource()).revalidate();
		}
		return;
	}

	private void saveScreenshot(String filePath) {
		int				width;
		int				height;
		BufferedImage	image;
		Graphics2D		g2;
		Clipboard		system;
		
		JPanel			val2;
		val2 = this.plotter.getImagePanel();
		width = val2.getWidth();
		height = val2.getHeight();
		// The image matches the panel's current size and has no alpha channel.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g2 = image.createGraphics();
		// paint draws the panel as it appears on screen into the image; the graphics context is
		// released afterwards.
		val2.paint(g2);
		g2.dispose();
		if(filePath == null) {
			ImageTransferable trans = new ImageTransferable(image);
			system = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The plotter is passed as the clipboard owner and is told when the contents are
			// replaced.
			system.setContents(trans, this.plotter);
			return;
		}
		try {
			// Write failures are printed, and the method returns normally.
			ImageIO.write(image, "png", new File(filePath));
			return ;
		}
		catch(IOException nested2) {
			nested2.printStackTrace();
		}
		return;
	}

	public
	final class ImageTransferable implements Transferable {

		private Image	image;

		public
		ImageTransferable(Image image) {

			super();
			this.image = image;
			return;

		}

		public final Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {

			// Data is returned only for imageFlavor and a non-null image; every other request
			// throws.
			if(	(flavor.equals(DataFlavor.imageFlavor) == true) &&
				(this.image != null)) {
				return this.image;
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		public final DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors;

			flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		/**
		 * Checks against getTransferDataFlavors, so only imageFlavor is reported as supported.
		 */
		public final boolean isDataFlavorSupported(DataFlavor flavor) {
			DataFlavor[]	flavors;
			boolean			foundFlavor;

			foundFlavor = false;
			flavors = this.getTransferDataFlavors();
			for(int i = 0; i < flavors.length; i++) {
				if(flavor.equals(flavors[i]) == true) {
					foundFlavor = true;
					break;
				}
			} 
			return foundFlavor;
		}
	}

	private JMenuItem						saveButton;
	private JMenuItem						saveScreenshotItem;
	private JMenuItem						clipboardItem;
	private JMenuItem						playButton;

	private JMenu							leadingMenu;
	private PlotHost					mainFrame;

	/**
	 * Keyed by child component, each map holds the first preferred size seen for that child.
	 */
	private HashMap<GraphListPanel, Dimension>	plotterSizes = new HashMap<GraphListPanel, Dimension>();
	private HashMap<JPanel, Dimension>		panelSizes = new HashMap<JPanel, Dimension>();

	private EITImagePlotter					plotter;

	{
		// The initializer runs before the constructor body, which then sets the plotter.
		this.plotter = null;
		this.leadingMenu = null;
	}
}
