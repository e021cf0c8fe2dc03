/*
 * Renders list entries as solid colour swatches: getListCellRendererComponent stores the entry as
 * a Color and returns this single shared label, and paint sets that colour as background before
 * the opaque label paints itself.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class ColorCellRenderer extends JLabel implements ListCellRenderer<Object> {

   private Color color;

   public ColorCellRenderer() {
      setOpaque(true);
      setHorizontalAlignment(CENTER);
      setVerticalAlignment(CENTER);
   }

   @Override
   public final Component getListCellRendererComponent(JList<?> list, Object value, int index,
         boolean isSelected, boolean cellHasFocus) {
      // A value that is not a Color throws ClassCastException.
      color = (Color) value;
      setPreferredSize(new Dimension(20, 20));
      return this;
   }

   @Override
   public final void paint(Graphics g) {
      setBackground(color);
      super.paint(g);
   }

}
