/*
 * mouseClicked turns the click's pixel position into data coordinates through the clicked Plotter
 * and adds a dashed steel-blue marker there. The constructor adds no mouse listeners, so the
 * caller must register the dialog on the plotters. After one placement the dialog unregisters
 * itself everywhere and disposes.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Creates a new marker: the dialog takes the marker's name, and the next click into one of the
 * window's plotters (this dialog listens on them) places the marker there.
 */
@SuppressWarnings("serial")
public final class PointDialog extends JDialog implements MouseListener {

	private final PlotWindow window;
	private final JTextField nameField = new JTextField("Marker", 15);

	public PointDialog(PlotWindow window) {
		super(window, "Create New Marker");
		this.window = window;
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new JLabel("Name:"), BorderLayout.WEST);
		panel.add(nameField, BorderLayout.CENTER);
		panel.add(new JLabel("Click into a plot to place the marker."), BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
		setLocationRelativeTo(window);
		setVisible(true);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A click whose source is not a Plotter is ignored and the dialog stays open, because only
		// a plotter can convert pixels to data coordinates.
		if (!(e.getSource() instanceof Plotter)) return;
		Plotter plotter = (Plotter) e.getSource();
		Point2D location = plotter.pixelToData(e.getX(), e.getY());
		// The name is read at click time, so edits made after the dialog opened are used.
		plotter.addMarker(new Marker(location, nameField.getText(), PlotData.steelBlueColor(), Marker.LineStyle.GESTRICHELT, ""));
		plotter.repaint();
		// one marker per dialog
		for (int i = 0; i < window.getPlotters().size(); i++) {
			((Component) window.getPlotters().get(i)).removeMouseListener(this);
		}
		// AWT ignores the removal of a listener that was never added, so this needs no check.
		window.removeMouseListener(this);
		dispose();
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
}
