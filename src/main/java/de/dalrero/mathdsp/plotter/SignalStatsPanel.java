/*
 * Shows live statistics for a growing set of signals, one column per signal beside a legend column
 * that labels each row. The constructor places the legend and starts a background worker that
 * repaints the panel every two seconds while it is showing. addSignal wraps each signal in a
 * SignalPanel, and its info panel recomputes the statistics on every paint, draws them and hands
 * the signal to its histogram. The show flags on the outer panel are read by the legend, the value
 * column and the clipboard copy, so the configuration dialog changes all three at once. A
 * right-click on the legend or on any signal column opens a menu to copy, save, configure or
 * remove.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * JPanel showing Statistics of the flow of signals added to this panel
 */
public final class SignalStatsPanel extends JPanel implements MouseListener{

	
	/**
	 * Format selectors compared against numberFormat by formatValue; with the default value 0,
	 * formatValue takes the formatScientific branch.
	 */
	public int rawFormat			 = 0;
	public int roundedFormat		 = 1;
	
	private int numberFormat		 = rawFormat;
	
	private boolean showValueCount	 = true;
	private boolean showStdDev		 = true;
	private boolean showMaxDev		 = true;
	private boolean showMean		 = true;
	private boolean showMax			 = false;
	private boolean showMin			 = false;
	private boolean showLastValue	 = false;
	private boolean showHistogram	 = true;
	private boolean showSignalName	 = true;
	private boolean showRelStdDev	 = true;
	private boolean showSum	 		 = false;
	
	/**
	 * Chooses the grid cell each SignalPanel gives its histogram: below the text column, or to its
	 * right.
	 */
	private HistogramLocation histogramLocation = HistogramLocation.bottom;
	
	enum HistogramLocation{
		right, bottom
	}
	
	/**
	 * Signal columns in the order they were added; the histogram option and location loops in the
	 * config dialog walk this list, and saveSignal falls back to index 0, which throws on an empty
	 * Vector.
	 */
	private Vector<SignalPanel> signalPanels = new Vector<SignalPanel>();
	private RepaintWorker repaintWorker;
	

	private GridBagLayout layout = new GridBagLayout();
	/**
	 * Shared by the constructor and addSignal, so each call sets every field it relies on; gridx
	 * and gridy stay RELATIVE, so each added panel lands right of the previous one in a single
	 * row.
	 */
	private GridBagConstraints constraints = new GridBagConstraints();
	
	
	/**
	 * Creates an empty {@code SignalStatsPanel} without any signals;
	 */
	public SignalStatsPanel() {
		this.setLayout(layout);
		
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 0;
		constraints.weighty = 0;
		// Weights of 0 keep the legend at its preferred width while the signal columns take the
		// spare space.
		this.add(new LegendPanel() , constraints);
		
		this.repaintWorker = new RepaintWorker();
		repaintWorker.execute();
		// The repaint loop ends while the panel is not showing (an iconified frame, an unselected
		// tab, a window shown later); it starts again once the panel shows, unless it was stopped.
		this.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()
					&& repaintWorker.isDone() && !repaintWorker.isCancelled()) {
				// A SwingWorker runs only once, so restarting the loop needs a fresh instance.
				repaintWorker = new RepaintWorker();
				repaintWorker.execute();
			}
		});
	}
	
	
	/**
	 * adds an own signalPanel for the given signal
	 * 
	 * @param	sig	the signal to add
	 * @return	the histogramPanel from the added signalPanel
	 *          for additional changes on the appearance of the histogram 
	 */
	public final BarChartPanel addSignal(Signal sig){
		// Reset on every call because the constructor left zero weights in the shared constraints;
		// the insets set here also stay for later calls.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.insets = new Insets(0, 2, 0, 2);
		
		signalPanels.addElement(new SignalPanel(sig));
		this.add(signalPanels.lastElement(), constraints);
		// Right-clicks on the column come back to mouseClicked with the SignalPanel as source,
		// which copyValues and saveSignal rely on.
		signalPanels.lastElement().addMouseListener(this);
		return signalPanels.lastElement().histogram;
	}
	
	
	/**
	 * stops the regular repaint of this panel
	 */
	public final void stopRepainting(){
		if (repaintWorker != null) {
			// Interrupting the worker breaks its sleep and ends the loop; the cancelled state then
			// stops the hierarchy listener from starting a new one.
			repaintWorker.cancel(true);
		}
	}
	
	
//---------------                -------------------
//--------------- inner functions-----------------
//---------------                -------------------
	void removePanel(MouseEvent e){
		// The event's component is the clicked SignalPanel; it is removed both from the layout and
		// from signalPanels so the option loops no longer touch it.
		remove((SignalPanel)e.getComponent());
		signalPanels.remove((SignalPanel)e.getComponent());
		repaint();
	}
	

	final void saveSignal(MouseEvent e) {
		JFileChooser chooser = new JFileChooser();
		
		// Only an explicit cancel aborts; any other dialog result goes on to read the selected
		// file.
		if(chooser.showSaveDialog(this) == JFileChooser.CANCEL_OPTION){
			return;
		}
		String fileName = chooser.getSelectedFile().toString();
		chooser.setSelectedFile(new File("data"));
		
		// The extension check ignores case, so "run" becomes "run.sig" while "Data.SIG" is kept as
		// is.
		if(!fileName.toLowerCase().endsWith(".sig")){
			fileName += ".sig";
		}
		
		// The right-clicked panel's signal is saved; a click on the legend saves the first panel's.
		(e.getSource() instanceof SignalPanel ? (SignalPanel) e.getSource() : signalPanels.get(0)).signal.saveToFile(fileName);
	}
	

	/**
	 * Puts one tab-separated row on the system clipboard: the cached values of a right-clicked
	 * signal column, or the row names when the click came from the legend. Both branches follow
	 * the same order as the legend, so a header row and value rows pasted together line up. Values
	 * are the ones stored at the last paint, not recomputed from the signal.
	 */
	final void copyValues(MouseEvent e){
		String valueString = "";
		if(e.getSource() instanceof SignalPanel){
			SignalPanel panel = (SignalPanel)e.getSource();
			System.out.println(panel.getClass());
			System.out.println (panel.getClass() == SignalPanel.class);
			if(showValueCount){
				valueString += panel.valueCount + "\t";
			}
			if(showMean){
				valueString += panel.mean + "\t";
			}
			if(showMin){
				valueString += panel.min + "\t";
			}
			if(showMax){
				valueString += panel.max + "\t";
			}
			if(showStdDev){
				valueString += panel.stdDev + "\t";
			}
			if(showMaxDev){
				valueString += panel.maxDev + "\t";
			}
			if(showRelStdDev){
				valueString += panel.relStdDev + "\t";
			}
			if(showLastValue){
				valueString += panel.lastValue + "\t";
			}
			if(showSum){
				valueString += panel.sum + "\t";
			}
		}
		else{
			if(showValueCount){
				valueString += "valueCount" + "\t";
			}
			if(showMean){
				valueString += "mean" + "\t";
			}
			if(showMin){
				valueString += "min" + "\t";
			}
			if(showMax){
				valueString += "max" + "\t";
			}
			if(showStdDev){
				valueString += "stdDev" + "\t";
			}
			if(showMaxDev){
				valueString += "maxDev" + "\t";
			}
			if(showRelStdDev){
				valueString += "relSd [%]" + "\t";
			}
			if(showLastValue){
				valueString += "lastValue" + "\t";
			}
			if(showSum){
				valueString += "sum" + "\t";
			}
		}
		// Drops the trailing separator, so with only mean and stdDev enabled the legend copy gives
		// "mean\tstdDev"; with every flag off the clipboard receives an empty string.
		if(valueString.endsWith("\t")){
			valueString = valueString.substring(0, valueString.length() - 1);
		}
		StringSelection stsel = new StringSelection(valueString);
        Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
        system.setContents(stsel,stsel);
	}


	@Override
	public final void mouseClicked(MouseEvent e) {
		// Only the right button opens the menu; the other mouse callbacks are empty.
		if(e.getButton() == MouseEvent.BUTTON3){
			// Kept in its own variable because each listener's actionPerformed parameter is also
			// named e and would hide the mouse event.
			MouseEvent event = e;
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item;
			
			item = new JMenuItem("copy Values");
			item.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					copyValues(event);
				}
			});
			
			JMenuItem item1;
			item1 = new JMenuItem("save signal");
			item1.addActionListener(new ActionListener() {
				
				@Override
				public final void actionPerformed(ActionEvent e) {
					saveSignal(event);
				}
			});
			
			JMenuItem item2;
			item2 = new JMenuItem("show config window");
			item2.addActionListener(new ActionListener() {
				
				@Override
				public final void actionPerformed(ActionEvent e) {
					// The dialog builds and shows itself in its constructor, so no reference is
					// kept.
					new ConfigDialog();
				}
			});
			
			JMenuItem item3;
			item3 = new JMenuItem("remove Panel");
			item3.addActionListener(new StatsPanelRemoveAction(this, event));
			
			menu.add(item3);
			menu.add(item2);
			menu.add(item);
			menu.add(item1);
			// The source is either the LegendPanel or a SignalPanel, both JPanels, so the menu
			// appears at the click point on whichever was clicked.
			menu.show((JPanel)event.getSource(), event.getPoint().x,
					event.getPoint().y);
		}
	}
	
	
	@Override
	public final void mouseEntered(MouseEvent arg0) {
		
	}
	@Override
	public final void mouseExited(MouseEvent arg0) {
			
	}
	@Override
	public final void mousePressed(MouseEvent arg0) {
			
	}
	@Override
	public final void mouseReleased(MouseEvent arg0) {
		
	}
	
	/**
	 * Draws the row labels for the enabled statistics in the same order and spacing as
	 * SignalInfoPanel draws the values, so each label sits level with its value.
	 */
	final class LegendPanel extends JPanel{
		private int yPos;
		private SignalStatsPanel owner;
		
		public LegendPanel() {
			super();
			this.owner = SignalStatsPanel.this;
			this.setPreferredSize(new Dimension(90, 170));
			this.setMinimumSize(new Dimension(90, 170));
			this.addMouseListener(SignalStatsPanel.this);
		}
		
		
		
		
		
		@Override
		public final void paintComponent(Graphics g) {
			// Starts at 5 and skips 25 for the name row, as SignalInfoPanel does. Each row adds 15
			// to reach the text baseline and 5 more for the underline, a 20 pixel pitch: with
			// name, count and mean shown, the baselines are 45 and 65.
			yPos = 5;
			if(owner.showSignalName){
				yPos += 25;
			}
			
			if(owner.showValueCount){
				yPos += 15;
				g.drawString("Value count", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
			
			if(owner.showMean){
				yPos += 15;
				g.drawString("mean", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
			
			if(owner.showMin){
				yPos += 15;
				g.drawString("min", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
			
			if(owner.showMax){
				yPos += 15;
				g.drawString("max", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
			
			if(owner.showStdDev){
				yPos += 15;
				g.drawString("std dev", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
			
			if(owner.showMaxDev){
				yPos += 15;
				g.drawString("max dev", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
			
			if(owner.showRelStdDev){
				yPos += 15;
				g.drawString("rel std dev [%]", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
			
			if(owner.showLastValue){
				yPos += 15;
				g.drawString("last value", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
			
			if(owner.showSum){
				yPos += 15;
				g.drawString("sum", 10, yPos);
				yPos += 5;
				g.drawLine(10, yPos, 50,yPos);
			}
		}
	}
	
	
	/**
	 * One signal column: a text panel at cell (0,0), plus the histogram or an empty placeholder in
	 * the cell chosen by histogramLocation. The statistic fields cache the last values computed
	 * during painting for copyValues to read.
	 */
	public final class SignalPanel extends JPanel{
		private Signal signal;
		// histogram plotter for the given signal
		private BarChartPanel histogram;
		/**
		 * Fills the histogram's cell while the histogram is hidden.
		 */
		private JPanel placeholder = new JPanel();

		private int valueCount = 0;
		private double stdDev = 0;
		private double maxDev = 0;
		private double mean = 0;
		private double min = 0;
		private double max = 0;
		private double lastValue = 0;
		private double sum = 0;
		private double relStdDev = 0;
		private GridBagLayout layout = new GridBagLayout();
		private GridBagConstraints constraints = new GridBagConstraints();
		
		
		public SignalPanel(Signal sig) {
			this.signal = sig;
			this.setLayout(layout);
			constraints.anchor 	= GridBagConstraints.NORTHWEST;
			constraints.weightx = 0;
			constraints.weighty = 0;
			constraints.gridx = 0;
			constraints.gridy = 0;
			SignalInfoPanel textInfo = new SignalInfoPanel();
			this.add(textInfo, constraints);
			histogram = new BarChartPanel(this.signal);
			histogram.showHistogramPlot();
			// Reads the outer flag once at construction; later changes go through showPlaceholder
			// and showHistogram.
			if(showHistogram)
				showHistogram();
			
		}
		/**
		 * Swaps the histogram for the placeholder in the cell for the current location. Adding a
		 * component that is already a child first removes it, so the placeholder moves rather than
		 * appears twice.
		 */
		public final void showPlaceholder(){
			this.remove(histogram);
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			if(histogramLocation == HistogramLocation.bottom){
				constraints.gridx = 0;
				constraints.gridy = 1;
			}
			else if(histogramLocation == HistogramLocation.right){
				constraints.gridx = 1;
				constraints.gridy = 0;
			}
			this.add(placeholder, constraints);
			SignalStatsPanel.this.revalidate();
		}
		
		public final void showHistogram(){
			// In right mode the placeholder goes into the cell below the text panel; in bottom
			// mode it is only removed.
			this.remove(placeholder);
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			if(histogramLocation == HistogramLocation.bottom){
				constraints.gridx = 0;
				constraints.gridy = 1;
				this.add(histogram, constraints);
			}
			else if(histogramLocation == HistogramLocation.right){
				constraints.gridx = 1;
				constraints.gridy = 0;
				this.add(histogram, constraints);
				constraints.gridx = 0;
				constraints.gridy = 1;
				this.add(placeholder, constraints);
			}
			// Revalidates the outer panel so the changed column sizes reflow the whole row.
			SignalStatsPanel.this.revalidate();
		}
		final class SignalInfoPanel extends JPanel{

			
			private SignalPanel owner;
			
			private SignalInfoPanel() {
				super();
				this.owner = SignalPanel.this;
				this.setVisible(true);
				this.setPreferredSize(new Dimension(100, 130));
			}
			
			
			/**
			 * Statistics are recomputed here on every paint, which is how the two-second repaint
			 * loop keeps them current with the signal. An empty signal leaves the previous values,
			 * zeros at first, in place.
			 */
			@Override
			public final void paintComponent(Graphics g) {
				super.paintComponent(g);
				
				if(owner.signal.getLength() > 0){
					owner.valueCount = owner.signal.getLength();
					owner.mean = Statistics.mean(owner.signal.getY());
					owner.min = MathUtil.min(owner.signal.getY());
					owner.max = MathUtil.max(owner.signal.getY());
					owner.stdDev = Statistics.stdDev(owner.signal.getY());
					// Relative standard deviation in percent, e.g. stdDev 0.5 and mean 10 give 5;
					// a zero mean gives an infinite or NaN value.
					owner.relStdDev = owner.stdDev / owner.mean * 100;
					
					double min;
					double max;
					// maxDev is the larger distance from the mean to either extreme: mean 10, min
					// 7, max 14 gives 3 and 4, so 4.
					min = Math.abs(owner.mean - owner.min);
					max = Math.abs(owner.mean - owner.max);
					owner.maxDev = max;
					if(owner.maxDev < min){
						owner.maxDev = min;
					}
					owner.lastValue = owner.signal.getYAt(owner.signal.getLength() - 1);
					owner.sum = MathUtil.sum(owner.signal.getY());
				}
				
				// hardcoded position ;)
				int y = 5;

				// The name is drawn by painting a detached JLabel straight onto this Graphics,
				// then y moves 25 to match the legend's name row.
				if(showSignalName){
					
					JLabel signalNameLabel;
					signalNameLabel = new JLabel(this.owner.signal.getName());
					signalNameLabel.setFont(new Font("Arial" , Font.BOLD , 20));
					Dimension d = signalNameLabel.getPreferredSize();
					signalNameLabel.setSize(d);
					signalNameLabel.paint(g);
					y += 25;
					g.drawLine(10, 30, 50, 30);
				}
				
				//propose a monospaced font
				
				g.setFont(new Font("Arial" , Font.BOLD , 10));
				
				if(showValueCount){
					y += 15;
					g.drawString(Integer.toString(this.owner.valueCount), 10, y);
					y += 5;
				}
				
				if(showMean){
					y += 15;
					g.drawString(formatValue(this.owner.mean), 10, y);
					y += 5;
				}
				
				if(showMin){
					y += 15;
					g.drawString(formatValue(this.owner.min), 10, y);
					y += 5;
				}
				
				if(showMax){
					y += 15;
					g.drawString(formatValue(this.owner.max), 10, y);
					y += 5; 
				}
				
				if(showStdDev){
					y += 15;
					g.drawString(formatValue(this.owner.stdDev), 10, y);
					y += 5;
				}
				
				if(showMaxDev){
					y += 15;
					g.drawString(formatValue(this.owner.maxDev), 10, y);
					y += 5; 
				}
				
				if(showRelStdDev){
					y += 15;
					g.drawString(formatValue(this.owner.relStdDev), 10, y);
					y += 5; 
				}
				
				if(showLastValue){
					y += 15;
					g.drawString(formatValue(this.owner.lastValue), 10, y);
					y += 5; 
				}
				
				if(showSum){
					y += 15;
					g.drawString(formatValue(this.owner.sum), 10, y);
					y += 5; 
				}
				
				// In histogram mode the signal goes through setData; otherwise only the data field
				// is replaced before the repaint.
				if(showHistogram){

					if(this.owner.histogram.isHistogramPlot()){
						this.owner.histogram.setData(this.owner.signal);
					}
					else{
						this.owner.histogram.data = this.owner.signal;
					}
					this.owner.histogram.repaint();
				}
				else {
					// When the option is off, the histogram is removed from the column on every
					// paint.
					this.owner.remove(this.owner.histogram);
				}
				// Height follows the rows drawn: the default flags give 5 + 25 for the name plus
				// five rows of 20, which is 130, the same as the constructor's preferred height.
				setPreferredSize(new Dimension(100, y));
				setMinimumSize(new Dimension(100, y));
			}
			
			/**
			 * The literal 0 is rawFormat's default value, so numberFormat at its default leads to
			 * scientific output; rounded uses an SI prefix with the argument 3.
			 */
			private String formatValue(double g){
				if(numberFormat == 0)
					return formatScientific(g);
				else if(numberFormat == roundedFormat)
					return MathDspUtils.formatSiPrefix(g,3);
				return Double.toString(g); 
			}
			
			
			/**
			 * Strings of Double.toString up to 8 characters are kept, e.g. "3.14159". Longer ones
			 * are split using exp, the base-10 logarithm truncated toward zero: 12345.6789 has exp
			 * 4 and mantissa 1.23456789, which is cut to "1.2345E4". Truncation makes exp too
			 * small by one for values below 1, so 0.001234567 has exp -2 and becomes "0.1234E-2".
			 * A mantissa of 6 characters or fewer keeps its full text, and when exp is 0 the
			 * mantissa is cut to 8 characters with no exponent.
			 */
			private String formatScientific(double g){
				String signum = "";
				String string;
				if((string = Double.toString(g)).length() <= 8){
					return string;
				}
				if(g < 0){
					signum = "-";
				}
				
				int exp = (int) Math.log10( Math.abs(g) );
				string = Double.toString((Math.abs(g) / Math.pow(10 , exp)));
				
				if (string.length() > 6) {
					if (exp != 0)
						string = signum + string.substring(0, 6) + "E" + exp;
					else
						string = signum + string.substring(0, 8);
				} else
					string = signum + string + "E" + exp;
				
				return string; 
			}
		}
		
	}
	
	
	
	
	
	/**
	 * Each control writes one of the outer panel's flags and repaints, so the legend, the values
	 * and the clipboard copy all change together. The document listener methods are empty.
	 */
	final class ConfigDialog extends JDialog implements DocumentListener {
		

		
		
		ConfigDialog(){
			
			JCheckBox showNameBox;
			JCheckBox valueCountBox;
			JCheckBox sdBox;
			JCheckBox relSdBox;
			JCheckBox maxDevBox;
			JCheckBox meanBox;
			JCheckBox maxBox;
			JCheckBox minBox;
			JCheckBox lastValueBox;
			JCheckBox sumBox;
			JCheckBox showHistBox;
			
			JPanel contentPane = new JPanel();
			
			
			
			showNameBox = new JCheckBox("show signal name", showSignalName);
			showNameBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showSignalName = showNameBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			valueCountBox = new JCheckBox("value count", showValueCount);
			valueCountBox.addActionListener(new  ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showValueCount = valueCountBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			sdBox = new JCheckBox("standard Deviation" , showStdDev);
			sdBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showStdDev = sdBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			relSdBox = new JCheckBox(" relative standard Deviation" , showRelStdDev);
			relSdBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showRelStdDev = relSdBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			maxDevBox = new JCheckBox(" max Deviation" , showMaxDev);
			maxDevBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showMaxDev = maxDevBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			meanBox = new JCheckBox("mean" , showMean);
			meanBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showMean = meanBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			maxBox = new JCheckBox("max" , showMax);
			maxBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showMax = maxBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			minBox = new JCheckBox("min" , showMin);
			minBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showMin = minBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			lastValueBox = new JCheckBox("last Value" , showLastValue);
			lastValueBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showLastValue = lastValueBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			sumBox = new JCheckBox("sum" , showSum);
			sumBox.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					showSum = sumBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			showHistBox = new JCheckBox("show Histogramm" , showHistogram);
			showHistBox.addActionListener(new ActionListener() {
				
				@Override
				public final void actionPerformed(ActionEvent e) {
					// Columns are switched only on a real change, which is why the old flag is
					// compared before being updated below.
					if(showHistogram && !showHistBox.isSelected()){
						for(int i = 0; i < signalPanels.size(); i++){
							signalPanels.get(i).showPlaceholder();
						}
					}
					else if(!showHistogram && showHistBox.isSelected()){
						for(int i = 0; i < signalPanels.size(); i++){
							signalPanels.get(i).showHistogram();
						}
					}
					
					showHistogram = showHistBox.isSelected();
					SignalStatsPanel.this.repaint();
				}
			});
			
			
			JComboBox<HistogramLocation> histLocBox = new JComboBox<HistogramLocation>(HistogramLocation.values());
			histLocBox.setSelectedItem(histogramLocation);
			histLocBox.addActionListener(new ActionListener() {
				
				@Override
				public final void actionPerformed(ActionEvent e) {
					// Each column is switched to the placeholder and back so the histogram is
					// re-added with the cell for the new location.
					histogramLocation = (HistogramLocation) histLocBox.getSelectedItem();
					for(int i = 0; i < signalPanels.size(); i++){
						signalPanels.get(i).showPlaceholder();
						signalPanels.get(i).showHistogram();
					}
				}
			});
			
			
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.LINE_AXIS));
			JPanel leftPanel;
			leftPanel = new JPanel();
			leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
			leftPanel.add(showNameBox);
			leftPanel.add(valueCountBox);
			leftPanel.add(sdBox);
			leftPanel.add(relSdBox);
			leftPanel.add(maxDevBox);
			leftPanel.add(meanBox);
			leftPanel.add(minBox);
			leftPanel.add(maxBox);
			leftPanel.add(lastValueBox);
			leftPanel.add(sumBox);
			leftPanel.add(showHistBox);
			leftPanel.add(histLocBox);

			contentPane.add(leftPanel);
			// getLocationOnScreen needs the panel to be showing; the dialog is only opened from a
			// click on it, so it is.
			this.setLocation(SignalStatsPanel.this.getLocationOnScreen());
			this.setAlwaysOnTop(true);
			this.setContentPane(contentPane);
			this.pack();
			this.setVisible(true);
		}
		
		
		
		@Override
		public final void changedUpdate(DocumentEvent e) {
			
		}
		@Override
		public final void insertUpdate(DocumentEvent arg0) {
			
		}
		@Override
		public final void removeUpdate(DocumentEvent arg0) {
			
		}
	}
	
	
	
	/**
	 * Background loop that calls repaint every two seconds; repaint only schedules a paint on the
	 * event thread, so calling it from the worker thread is allowed.
	 */
	final class RepaintWorker extends SwingWorker<Void, Void>{
		
		private SignalStatsPanel owner = SignalStatsPanel.this;
		
		private RepaintWorker() {
			super();
		}
		
		private Void repaintLoop() throws Exception{
			// The do-while gives one repaint after the first sleep even when the panel is not
			// showing, then stops as soon as it is hidden; the hierarchy listener starts a new
			// worker when it shows again.
			do{
				try {
					TimeUnit.SECONDS.sleep(2);
				} catch (InterruptedException e) {
					// An interrupt, as sent by stopRepainting's cancel(true), ends the loop
					// instead of continuing.
					break;
				}
				owner.repaint();
			} while (owner.isShowing());
			return null;
		}
		
		@Override
		protected final Void doInBackground() throws Exception {
			return repaintLoop();
		}
		
	}
}
