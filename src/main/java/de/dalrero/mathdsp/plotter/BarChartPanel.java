/*
 * Draws a Signal's values as vertical bars, or, in histogram mode, the bin counts of a Histogram
 * built from those values. paint works out bar width, spacing and vertical scale from the panel
 * size on every call. It then highlights the indexes listed in secondaryIndexes, adds optional
 * labels and calls drawSideBar, which reuses the geometry paint left in fields. The right-click
 * menu from mouseClicked flips the label and side-bar modes and switches plots, and
 * showBarSettings edits bin count and range in a modal dialog. In histogram mode data holds the
 * counts, while histogram keeps the samples that showSignalPlot puts back.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Histogram;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class BarChartPanel extends JPanel implements MouseListener, DocumentListener {

   /**
    * The values currently drawn as bars; in histogram mode these are the bin counts, not the
    * original samples.
    */
   Signal data;
   private Rectangle bounds;
   private int margin = 2;/* size of margin around paintArea */
   private int barGap = 2;/* pixels between bars */
   private int availableWidth;
   private int availableHeight;
   /**
    * Pixels reserved at the left for the side-bar scale; the menu sets it to 50 when a side bar is
    * on and 0 when off, and paint shifts the bars right by this amount.
    */
   int leftOffset = 0;/* margin of this panel in x */
   /**
    * Pixels per data unit, set in paint so the largest value fills availableHeight; drawSideBar
    * uses it to place absolute and percent ticks.
    */
   private float yScale;/* scale factor for y values */
   private int barWidth;/* effective width of for one bar */
   /**
    * After the paint loop y is reset to margin, and drawSideBar reads that as the top of its axis
    * line.
    */
   private Point barPoint;/* used to hold the bar's top-left corner */
   private Color savedColor;/* used to hold color for later restore */
   private int startX = 0;
   /**
    * Position in secondaryIndexes of the next index to highlight; reset to 0 at the start of each
    * paint.
    */
   private int secondaryIndex;
   /**
    * Stays null until showHistogramPlot or showBarSettings builds one; it keeps the raw samples so
    * showSignalPlot can restore them.
    */
   private Histogram histogram;

   /* different colors to use in painting */
   private Color backgroundColor = Color.DARK_GRAY;/* background color */
   private Color barColor = new Color(170, 230, 0);
   private Color barOutlineColor = new Color(202, 255, 51);
   private Color textColor = Color.WHITE;/* text color */
   private Color secondaryBarColor = Color.orange;/* color for compare bar */
   private Color secondaryOutlineColor = Color.LIGHT_GRAY;/* color for compare bar outlines */
   private Color secondaryTextColor = Color.WHITE;/* color for text in compare bars */
   private Font labelFont;
   private Font rotatedLabelFont;
   private boolean histogramMode = false;
   /**
    * When true, setData bins over one standard deviation either side of the mean; when false it
    * keeps the histogram's current limits.
    */
   private boolean autoRange = true;

   /**
    * Must be sorted ascending and non-empty; -1 matches no bar index, so by default nothing is
    * highlighted.
    */
   private int[] secondaryIndexes = {-1};

   /**
    * Scientific notation with two to four fraction digits and an exponent of at least two digits,
    * so 12345 becomes 1.2345E04; used for bin-edge labels.
    */
   private DecimalFormat valueFormat = new DecimalFormat("0.00##E00");
   /**
    * 0 means no side bar, 1 absolute ticks, 2 percent ticks and 3 density ticks, matching the
    * branches in drawSideBar.
    */
   int sideBarMode = 0;
   /**
    * 0 means no labels, 1 the integer value at each bar and 2 rotated bin edges, which paint only
    * keeps in histogram mode.
    */
   int binLabelMode = 0;

   /**
    * Registers the panel as its own mouse listener so a right click opens the popup menu; the
    * bounds only matter when no layout manager sizes the panel.
    */
   private BarChartPanel() {
      this.setBounds(0, 0, 100, 100);/* reasonable defaults for non-layout */
      addMouseListener(this);
   }

   /**
    * Creates a new BarChartPanel.
    *
    * @param d
    *           - must be non-null
    */
   public BarChartPanel(Signal d) {
      this();
      this.data = d;
   }

   /**
    * Creates a new BarChartPanel.
    *
    * @param d
    *           - must be non-null
    */
   public BarChartPanel(double[] d) {
      this();
      this.data = new Signal(d);
   }

   /**
    * Sets the data to display.
    *
    * @param d
    *           - must be non-null
    */
   public final void setData(final Signal d) {
      // Rebuilds the histogram from the new values with the current bin count, then replaces data
      // with the counts, so the panel shows the histogram of d.
      this.data = d;
      double std = Statistics.stdDev(this.data.getY());
      double mean = Statistics.mean(this.data.getY());
      if (autoRange) {
         // With autoRange the limits span one standard deviation either side of the mean: mean 10
         // and deviation 2 give bins over 8 to 12.
         this.histogram = new Histogram(this.histogram.getCounts().length, mean - std, mean + std, this.data.getY());
      } else {
         this.histogram =
               new Histogram(this.histogram.getCounts().length, this.histogram.getLowerLimit(), this.histogram.getUpperLimit(), d);
      }
      int[] counts = this.histogram.getCounts();
      double[] countDoubles = new double[counts.length];
      for (int i = 0; i < counts.length; i++) {
         countDoubles[i] = counts[i];
      }
      this.data = new Signal(countDoubles);
      repaint();
   }

   /**
    * Sets the color of the bar outlines.
    *
    * @param c
    *           - the color to use
    */
   public final void setBarOutlineColor(Color c) {
      this.barOutlineColor = c;
   }

   /**
    * Sets the color of the compare bar outlines.
    *
    * @param c
    *           - the color to use
    */
   public final void setSecondaryOutlineColor(Color c) {
      this.secondaryOutlineColor = c;
   }

   /**
    * Sets the color of the bars (but not the compare good).
    *
    * @param c
    *           - the color to use
    */
   public final void setBarColor(Color c) {
      this.barColor = c;
   }

   /**
    * Sets the color of the compare bars' background.
    *
    * @param c
    *           - the color to use
    */
   public final void setSecondaryBarColor(Color c) {
      this.secondaryBarColor = c;
   }

   /**
    * Sets the color of the background.
    *
    * @param c
    *           - the color to use
    */
   public final void setBackgroundColor(Color c) {
      this.backgroundColor = c;
   }

   /**
    * Sets the indexes of the compare bars.
    *
    * @param compareIndexes
    *           - array of indexes
    */
   public final void setSecondaryIndexes(int[] compareIndexes) {
      // paint walks this array with one forward pointer, so it is sorted here, in place in the
      // caller's array. Indexes must also be distinct: with {2, 2, 5} the pointer stays on the
      // second 2 and bar 5 is not highlighted.
      this.secondaryIndexes = compareIndexes;
      Arrays.sort(this.secondaryIndexes);
   }

   @Override
   public final void paint(Graphics g) {
      // Bounds are read again on each paint so resizing is picked up; only width and height are
      // used below.
      this.bounds = this.getBounds();
      savedColor = g.getColor();
      g.setColor(this.backgroundColor);
      // Clears the whole panel, including the side-bar strip, before the bounds are narrowed by
      // leftOffset.
      g.fillRect(0, 0, this.bounds.width, bounds.height);
      g.setColor(savedColor);
      // Narrows the drawing width by leftOffset so the bars leave room for the side-bar scale.
      bounds.setRect(bounds.getX() + leftOffset, bounds.getY(), bounds.getWidth() - leftOffset, bounds.getHeight());
      if (this.data.getLength() > 0) {
         savedColor = g.getColor();
         // Width left for bars after both margins and the gaps between bars: width 400 with 10
         // bars gives 400 - 4 - 18 = 378, so barWidth is 37 by integer division.
         availableWidth = this.bounds.width - (margin << 1) - barGap * (this.data.getLength() - 1);
         availableHeight = this.bounds.height - (margin << 1);
         barWidth = availableWidth / this.data.getLength();
         // Centres the row of bars in the narrowed width: with the numbers above, (400 - 10 * 39)
         // / 2 = 5, plus leftOffset.
         startX = (bounds.width - (this.data.getLength() * (barWidth + barGap))) / 2 + leftOffset;
         // Makes the largest value reach the top of the plot area: height 204 gives
         // availableHeight 200, and a maximum of 50 gives 4 pixels per unit.
         yScale = (float) (availableHeight / MathFunctions.max(this.data.getY()));
         // Label size follows bar width; the rotated copy is derived before any shrinking below,
         // so it keeps this size.
         labelFont = new Font("Arial", Font.PLAIN, this.barWidth / 2);
         AffineTransform transform = new AffineTransform();
         transform.rotate(-Math.PI / 2);
         rotatedLabelFont = labelFont.deriveFont(transform);
         // If the maximum value as text is wider than a bar, the font is scaled down by the ratio
         // of barWidth to that text width.
         if (g.getFontMetrics(labelFont).getStringBounds("" + MathUtil.max(this.data.getY()), g).getWidth() > barWidth) {
            labelFont = new Font(labelFont.getName(), labelFont.getStyle(),
                  (int) (labelFont.getSize() * barWidth
                        / g.getFontMetrics(labelFont).getStringBounds("" + MathUtil.max(this.data.getY()), g).getWidth()));
         }
         barPoint = new Point(margin, margin);
         secondaryIndex = 0;
         for (int i = 0; i < this.data.getLength(); ++i) {
            // The height is the value times yScale truncated to whole pixels, and the top sits
            // that far above the baseline at margin + availableHeight.
            int barHeight = (int) (this.data.getYAt(i) * yScale);
            barPoint.y = margin + availableHeight - barHeight;
            /*
             * Here, we check if the current index should be a compare good index.
             */
            if (i == secondaryIndexes[secondaryIndex]) {
               /*
                * If it is, draw it with the compare bar color.
                */
               if (secondaryIndex < secondaryIndexes.length - 1) {
                  // The pointer only moves forward and stays on the last entry, so listed indexes
                  // are matched once each, in ascending order.
                  ++secondaryIndex;
               }
               g.setColor(secondaryOutlineColor);
               // The outline is barGap narrower than the slot, and the fill is inset by one pixel
               // so the outline colour stays visible.
               g.drawRect(barPoint.x + startX, barPoint.y, barWidth - barGap, barHeight);
               g.setColor(secondaryBarColor);
               g.fillRect(barPoint.x + 1 + startX, barPoint.y + 1, barWidth - barGap - 1, barHeight - 1);
               g.setColor(secondaryTextColor);
            } else {
               /*
                * Otherwise, draw a regular bar.
                */
               g.setColor(barOutlineColor);
               g.drawRect(barPoint.x + startX, barPoint.y, barWidth - barGap, barHeight);
               g.setColor(barColor);
               g.fillRect(barPoint.x + 1 + startX, barPoint.y + 1, barWidth - barGap - 1, barHeight - 1);
               g.setColor(textColor);
            }
            if (binLabelMode == 2 && histogramMode) {
               g.setFont(rotatedLabelFont);
               g.setColor(textColor);
               // Bin-edge labels run upward from the bottom of the panel, two thirds of the way
               // across the bar.
               g.drawString(valueFormat.format(this.histogram.getBinEdges()[i]), (int) (barPoint.x + 1 + startX + barWidth * 0.66),
                     this.getHeight());
            }
            if (binLabelMode == 2 && !histogramMode) {
               // Bin edges exist only for a histogram, so mode 2 is cleared when the signal is
               // shown.
               binLabelMode = 0;
            }
            if (binLabelMode == 1) {
               /*
                * If barPoint.y is less than half of the bar width, the bar is "tall" relative
                * to the window size, and the text needs to go inside the bar to still be visible.
                */
               g.setFont(labelFont);
               // When the label would reach above the panel top, it is moved half a bar width
               // down, into the bar.
               if (barPoint.y - barWidth / 2 < 0) {
                  g.drawString("" + (int) this.data.getYAt(i), barPoint.x + startX, barPoint.y + (barWidth / 2));
               } else {
                  g.drawString("" + (int) this.data.getYAt(i), barPoint.x + startX, barPoint.y);
               }
            }
            barPoint.x += barWidth + barGap;
            barPoint.y = margin;
         }// for
         g.setColor(savedColor);
      }// end-if
      // The side bar is drawn after the bars and uses barPoint, availableHeight and yScale from
      // this paint.
      if (sideBarMode != 0) {
         drawSideBar(g);
      }
   }// end paint


   private void drawSideBar(Graphics g) {
      g.setColor(Color.WHITE);
      g.drawLine(leftOffset - 5, barPoint.y, leftOffset - 5, availableHeight + margin);
      g.drawLine(leftOffset - 10, barPoint.y, leftOffset, barPoint.y);
      g.drawLine(leftOffset - 10, availableHeight + margin, leftOffset, availableHeight + margin);
      g.setFont(new Font("Arial", Font.PLAIN, 16));
      // Half the font size, used to centre labels on their ticks and as the unit of minimum tick
      // spacing, two half-heights or 16 pixels at size 16.
      int fontHeight = g.getFont().getSize() / 2;
      if (data.getLength() == 0) {
         return;
      }
      if (sideBarMode == 1) {
         double max = MathUtil.max(data.getY());
         // A zero maximum gives zero spacing, and the tick loop below would never advance.
         if (max == 0) {
            return;
         }
         // For a maximum of at least 1, half the largest power of ten not above it: max 350 gives
         // 100 / 2 = 50, while max 7 gives 1 / 2 = 0 by integer division.
         double spacing = (int) Math.pow(10, (int) Math.log10(max)) / 2;
         if (spacing == 0) {
            // The zero case covers maxima below 10: max 7 gives steps of 1.75.
            spacing = max / 4;
         }
         // Doubles the step until ticks are at least two half-heights apart: 200 pixels over 350 /
         // 50 = 7 steps is about 28 pixels, so 50 stays.
         while (availableHeight / (max / spacing) < (fontHeight * 2)) {
            spacing *= 2;
         }
         // Ticks sit at multiples of the step up to max and go through yScale, so they line up
         // with bar heights; labels show two decimals from x 0.
         for (double i = spacing; i <= max; i += spacing) {
            g.drawLine(leftOffset - 10, margin + availableHeight - (int) (i * yScale), leftOffset,
                  margin + availableHeight - (int) (i * yScale));
            g.drawString(String.format("%.2f", i), 0, margin + availableHeight - (int) (i * yScale) + fontHeight);
         }
      } else if (sideBarMode == 2) {
         if (this.histogram == null || this.histogram.getSamples().length == 0) {
            return;
         }
         double totalMax = MathUtil.max(histogram.getNormalizedCounts());
         int numLines = 5;
         // Halves the tick count, 5, 2, 1, 0, until each step gets at least 16 pixels.
         while (numLines != 0 && (availableHeight / numLines) < (fontHeight * 2)) {
            numLines /= 2;
         }
         // Index 0 is the baseline and is skipped below.
         double[] percentages = MathUtil.linspace(0, totalMax, numLines);
         for (int i = 1; i < percentages.length; ++i) {
            // Each fraction is multiplied by the number of samples before yScale maps it to
            // pixels.
            double val = percentages[i] * this.histogram.getSamples().length;
            // The fraction times 100 as text, cut to four characters, so 0.25 reads 25.0%.
            String label = "" + percentages[i] * 100;
            if (label.length() > 4) {
               label = label.substring(0, 4);
            }
            label += "%";
            g.drawLine(leftOffset - 10, margin + availableHeight - (int) (val * yScale), leftOffset,
                  margin + availableHeight - (int) (val * yScale));
            g.drawString(label, 0, margin + availableHeight - (int) (val * yScale) + fontHeight);
         }
      } else if (sideBarMode == 3) {
         if (this.histogram == null) {
            return;
         }
         double totalMax = MathUtil.max(histogram.getDensities());
         // An infinite or negative maximum cannot be scaled, so Error is written sideways in the
         // strip and the side bar is switched off, giving the full width back to the bars from the
         // next paint.
         if (Double.isInfinite(totalMax) || totalMax < 0) {
            AffineTransform transform = new AffineTransform();
            transform.rotate(-Math.PI / 2);
            g.setFont(g.getFont().deriveFont(transform));
            g.drawString("Error", leftOffset - fontHeight, margin + availableHeight);
            leftOffset = 0;
            sideBarMode = 0;
            return;
         }
         // Five evenly spaced densities from 0 to the maximum; the four above 0 get ticks.
         double[] percentages = MathUtil.linspace(0, totalMax, 5);
         for (int i = 1; i < percentages.length; ++i) {
            // Density ticks are spread over availableHeight directly rather than through yScale:
            // with availableHeight 200 they sit 50, 100, 150 and 200 pixels above the baseline.
            double val = (percentages[i] / totalMax) * availableHeight;
            // Labels are cut to four characters without rounding.
            String label = "" + percentages[i];
            if (label.length() > 4) {
               label = label.substring(0, 4);
            }
            g.drawLine(leftOffset - 10, margin + availableHeight - (int) val, leftOffset, margin + availableHeight - (int) val);
            g.drawString(label, 0, margin + availableHeight - (int) val + fontHeight);
         }
      }
   }

   /**
    * Builds a 10-bin histogram over one standard deviation either side of the mean if none exists,
    * then shows its counts as the bars. data must still hold the samples when the histogram is
    * first built, because it is replaced by the counts here.
    */
   public final void showHistogramPlot() {
      if (histogram == null) {
         double std = Statistics.stdDev(data.getY());
         double mean = Statistics.mean(data.getY());
         histogram = new Histogram(10, mean - std, mean + std, data.getY());
      }
      int[] histogramCounts = histogram.getCounts();
      double[] counts = new double[histogramCounts.length];
      for (int i = 0; i < counts.length; i++) {
         counts[i] = histogramCounts[i];
      }
      data = new Signal(counts);
      repaint();
      // repaint only schedules painting, so the flag set after it is still seen by that paint.
      histogramMode = true;
   }

   /**
    * Puts the histogram's samples back as data; outside histogram mode data already holds them, so
    * nothing happens.
    */
   public final void showSignalPlot() {
      if (histogramMode) {
         data = new Signal(histogram.getSamples());
         histogramMode = false;
         repaint();
      }
   }

   public final boolean isHistogramPlot() {
      return histogramMode;
   }

   /**
    * Creates the bar settings window which is then shown.
    */
   public final void showBarSettings() {
      // Modal, so setVisible at the end blocks until ok or cancel disposes it.
      JDialog barSettingsDialog = new JDialog();
      barSettingsDialog.setTitle("Bar Settings");
      barSettingsDialog.setModal(true);
      Histogram hist;
      // A missing histogram is created and kept in the field, so opening the dialog in signal mode
      // also prepares the histogram view.
      if (histogram != null) {
         hist = histogram;
      } else {
         double std = Statistics.stdDev(this.data.getY());
         double mean = Statistics.mean(this.data.getY());
         histogram = new Histogram(10, mean - std, mean + std, this.data.getY());
         hist = histogram;
      }
      JTextField binCountField = new JTextField("" + hist.getCounts().length);
      JTextField lowLimitField = new JTextField("" + histogram.getLowerLimit());
      JTextField highLimitField = new JTextField("" + histogram.getUpperLimit());

      final JCheckBox autoSetRangeBox = new JCheckBox("");
      autoSetRangeBox.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(ActionEvent e) {
            lowLimitField.setEnabled(!autoSetRangeBox.isSelected());
            highLimitField.setEnabled(!autoSetRangeBox.isSelected());
         }
      });
      autoSetRangeBox.setSelected(autoRange);
      // Runs the checkbox listener once by hand so the limit fields start enabled or disabled to
      // match autoRange; the listener ignores its event, so null is passed.
      autoSetRangeBox.getActionListeners()[0].actionPerformed(null);
      JButton okButton = new JButton("ok");
      okButton.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(ActionEvent arg0) {
            // parseInt throws NumberFormatException on non-numeric text, which ends the handler
            // before the histogram changes.
            int binCount = Integer.parseInt(binCountField.getText());
            histogram.setBinCount(binCount);
            // With auto range on, only the flag is stored and the typed limits are not applied.
            if (autoSetRangeBox.isSelected()) {
               autoRange = true;
            } else {
               double low = Double.parseDouble(lowLimitField.getText());
               double high = Double.parseDouble(highLimitField.getText());
               histogram.setLimits(low, high);
               autoRange = false;
            }
            // Redraws the current view; in signal mode only the histogram changes and data keeps
            // the samples.
            if (histogramMode) {
               showHistogramPlot();
            } else {
               showSignalPlot();
            }
            barSettingsDialog.dispose();
            repaint();
         }
      });
      JButton applyButton = new JButton("apply");
      // Same steps as ok, but the dialog stays open.
      applyButton.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(ActionEvent e) {
            int binCount = Integer.parseInt(binCountField.getText());
            histogram.setBinCount(binCount);
            if (autoSetRangeBox.isSelected()) {
               autoRange = true;
            } else {
               double low = Double.parseDouble(lowLimitField.getText());
               double high = Double.parseDouble(highLimitField.getText());
               histogram.setLimits(low, high);
               autoRange = false;
            }
            if (histogramMode) {
               showHistogramPlot();
            } else {
               showSignalPlot();
            }
            repaint();
         }
      });
      JButton cancelButton = new JButton("cancel");
      cancelButton.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(ActionEvent e) {
            barSettingsDialog.dispose();
         }
      });

      JPanel barSettingsPane = new JPanel(new GridBagLayout());
      MathDspUtils.addToGridBag(barSettingsPane, new JLabel("Bin count: "), 0, 0, 1, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, binCountField, 1, 0, 2, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, new JLabel("Auto set range: "), 0, 1, 1, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, autoSetRangeBox, 1, 1, 1, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, new JLabel("Lower limit: "), 0, 2, 1, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, lowLimitField, 1, 2, 2, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, new JLabel("Upper limit: "), 0, 3, 1, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, highLimitField, 1, 3, 2, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, okButton, 0, 4, 1, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, applyButton, 1, 4, 1, 1, 0, 0);
      MathDspUtils.addToGridBag(barSettingsPane, cancelButton, 2, 4, 1, 1, 0, 0);

      barSettingsDialog.setContentPane(barSettingsPane);
      barSettingsDialog.pack();
      barSettingsDialog.setVisible(true);
   }

   @Override /* JPopup menu should be triggered by right click */
   public final void mouseClicked(final MouseEvent event) {
      // The menu is rebuilt on every right click so its check marks reflect the current modes.
      if (event.getButton() == MouseEvent.BUTTON3) {
         // Kept for the listeners, where this would mean the anonymous listener.
         final BarChartPanel panel = this;
         JPopupMenu menu = new JPopupMenu();
         // Checking an item whose mode is already on turns it off; checking another item switches
         // to its mode.
         JCheckBoxMenuItem toggleBinLabelsBin = new JCheckBoxMenuItem("bin mean", binLabelMode == 2);
         toggleBinLabelsBin.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
               // event.getSource() is this panel, the component that received the click.
               binLabelMode = (binLabelMode == 2) ? 0 : 2;
               ((JComponent) event.getSource()).repaint();
            }
         });
         JCheckBoxMenuItem toggleBinLabels = new JCheckBoxMenuItem("bin count", binLabelMode == 1);
         toggleBinLabels.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
               binLabelMode = (binLabelMode == 1) ? 0 : 1;
               ((JComponent) event.getSource()).repaint();
            }
         });
         JMenu toggleSideBar = new JMenu("side bar");
         JCheckBoxMenuItem toggleSideBarAbsolute = new JCheckBoxMenuItem("side bar(absolute)", sideBarMode == 1);
         toggleSideBarAbsolute.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
               sideBarMode = (sideBarMode == 1) ? 0 : 1;
               if (sideBarMode == 1) {
                  // 50 pixels leave room for scale labels drawn from x 0; each side-bar choice
                  // sets this, and turning it off sets 0.
                  panel.leftOffset = 50;
               } else {
                  panel.leftOffset = 0;
               }
               ((JComponent) event.getSource()).repaint();
            }
         });
         JCheckBoxMenuItem toggleSideBarPercent = new JCheckBoxMenuItem("side bar(percent)", sideBarMode == 2);
         toggleSideBarPercent.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
               sideBarMode = (sideBarMode == 2) ? 0 : 2;
               if (sideBarMode == 2) {
                  panel.leftOffset = 50;
               } else {
                  panel.leftOffset = 0;
               }
               ((JComponent) event.getSource()).repaint();
            }
         });
         JCheckBoxMenuItem toggleSidePDF = new JCheckBoxMenuItem("side bar(PDF)", sideBarMode == 3);
         toggleSidePDF.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
               sideBarMode = (sideBarMode == 3) ? 0 : 3;
               if (sideBarMode == 3) {
                  panel.leftOffset = 50;
               } else {
                  panel.leftOffset = 0;
               }
               ((JComponent) event.getSource()).repaint();
            }
         });
         toggleSideBar.add(toggleSideBarAbsolute);
         toggleSideBar.add(toggleSideBarPercent);
         toggleSideBar.add(toggleSidePDF);
         JCheckBoxMenuItem barChartSignalPlot = new JCheckBoxMenuItem("barChartSignalPlot", !histogramMode);
         barChartSignalPlot.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
               showSignalPlot();
            }
         });
         JCheckBoxMenuItem barChartHistogramPlot = new JCheckBoxMenuItem("barChartHistogramPlot", histogramMode);
         barChartHistogramPlot.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
               showHistogramPlot();
            }
         });
         JMenuItem barSettings = new JMenuItem("bar setting");
         barSettings.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
               showBarSettings();
            }
         });
         menu.add(toggleBinLabelsBin);
         menu.add(toggleBinLabels);
         menu.add(toggleSideBar);
         menu.add(new JSeparator(SwingConstants.HORIZONTAL));
         menu.add(barChartSignalPlot);
         menu.add(barChartHistogramPlot);
         menu.add(new JSeparator(SwingConstants.HORIZONTAL));
         menu.add(barSettings);
         // Opens at the click point in panel coordinates.
         menu.show(panel, event.getX(), event.getY());
      }
   }

   /**
    * Only clicks are handled; other mouse events are ignored.
    */
   @Override
   public final void mouseEntered(MouseEvent arg0) {}

   @Override
   public final void mouseExited(MouseEvent arg0) {}

   @Override
   public final void mousePressed(MouseEvent arg0) {}

   @Override
   public final void mouseReleased(MouseEvent arg0) {}

   /**
    * The DocumentListener methods are empty, so document changes have no effect on the panel.
    */
   @Override
   public final void changedUpdate(DocumentEvent arg0) {}

   @Override
   public final void insertUpdate(DocumentEvent arg0) {}

   @Override
   public final void removeUpdate(DocumentEvent arg0) {}

}// class BarChartPanel
