/*
 * Shows one row per marker of each Plotter in the window and skips entries of getPlotters() that
 * are not Plotter instances. The rows list runs parallel to the list model, so a selected index
 * finds its plotter and marker. Remove deletes the selected markers, repaints their plotters and
 * rebuilds both lists. The constructor makes the dialog visible itself.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the markers of all plotters of a window; the selected ones can be removed.
 */
@SuppressWarnings("serial")
public final class MarkerListDialog extends JDialog implements ActionListener {

	private final PlotWindow window;
	private final DefaultListModel<String> model = new DefaultListModel<String>();
	private final JList<String> list = new JList<String>(model);
	// plotter and marker of each row
	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public MarkerListDialog(PlotWindow window) {
		super(window, "Markers");
		this.window = window;
		JButton removeButton = new JButton("Remove");
		removeButton.addActionListener(this);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(removeButton, BorderLayout.SOUTH);
		fillList();
		setSize(350, 250);
		setLocationRelativeTo(window);
		setVisible(true);
	}

	/**
	 * Clears both lists before refilling so their indices stay aligned. The label uses the
	 * plotter's 1-based position in getPlotters(), and skipped entries still count, so the third
	 * entry gives "Plotter 3: ".
	 */
	private void fillList() {
		model.clear();
		rows.clear();
		for (int i = 0; i < window.getPlotters().size(); i++) {
			if (!(window.getPlotters().get(i) instanceof Plotter)) continue;
			Plotter plotter = (Plotter) window.getPlotters().get(i);
			for (Marker m : plotter.getMarkers()) {
				rows.add(new Object[] {plotter, m});
				model.addElement("Plotter " + (i + 1) + ": " + m);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The rows list is left unchanged until fillList runs after the loop, so each selected
		// index still matches the rows of the last fill.
		for (int index : list.getSelectedIndices()) {
			Plotter plotter = (Plotter) rows.get(index)[0];
			plotter.getMarkers().remove(rows.get(index)[1]);
			plotter.repaint();
		}
		fillList();
	}
}
