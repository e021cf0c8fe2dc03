package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.mathdsp.utility.IconPanel;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Abstract class for all measurement panels. exports some general
 * functionality
 */
public abstract class AbstractMeasurePanel extends JPanel implements
		ActionListener,MouseListener,PropertyChangeListener {

	
	protected MainController controller;
	protected JProgressBar progressBar;
	protected DataTree data;
	protected JButton actionButton;
	protected JButton cancelButton;
	protected JToggleButton toggleButton;
	protected JTextField textField;
	protected JCheckBox showTreeBox;
	
	/**
	 * constructor to create panel
	 * @param controller  an object of the MainController class
	 */
	public AbstractMeasurePanel(MainController controller) {
		// The checkbox starts in the state stored in the controller's settings.
		this.showTreeBox = new JCheckBox("Show measured data in tree too");
		this.controller = controller;
		this.showTreeBox.setSelected(this.controller.getSettings().isShowDataInTree());
		GridBagLayout gridBag = new GridBagLayout();
		this.setLayout(gridBag);
		this.setTransferHandler(new DataTransferHandler(this.controller));
	}
	
	/**
	 *
	 * @return  the measured data of this panel
	 */
	public final DataTree getData() {
		return this.data;
	}
	
	/**
	 * 
	 * @return the progress bar of this panel
	 */
	public final JProgressBar getProgressBar() {
		return this.progressBar;
	}
	
	/**
	 * 
	 * @return the toggleButton of the panel.
	 */
	public JToggleButton getToggleButton() {
		return this.toggleButton;
	}
	
	/**
	 * start the measurement
	 */
	public abstract void startMeasurement();
	
	/**
	 * stop the measurement
	 */
	public abstract void stopMeasurement();
	/**
	 * 
	 * @return " show tree" - checkbox ticked or not
	 */
	public final boolean isShowTreeSelected() {
		return this.showTreeBox.isSelected();
	}
	
	/**
	 * 
	 * @return JPanel with logo image
	 */
	protected final JPanel createLogoPanel() {
		JPanel logoPanel = new IconPanel(
				MainClass.class.getResource("icons/dalreroLogo.jpg"));
		((IconPanel) logoPanel).setWidth((int)this.getPreferredSize().getWidth());
		return logoPanel;
	}
	
	/**
	 * saves the selected data object while the progress bar shows it
	 */
	public final void saveData() {
		// Needs createProgressPanel to have run first, since progressBar is only created there.
		this.progressBar.setIndeterminate(true);
		// The current label is kept so it can be put back once saving finishes; saving runs on the
		// calling thread.
		String startString = this.progressBar.getString();
		this.progressBar.setString("saving data");
		DataTreeActions.saveSelectedData(this.controller);
		this.progressBar.setIndeterminate(false);
		this.progressBar.setString(startString);
			
	}
	
	/**
	 * creates a Panel with progress bar
	 * @return the panel wih progress bar on it
	 */
	protected final JPanel createProgressPanel() {
		JPanel panel = new JPanel();
		// Range 0 to 100 matching the SwingWorker "progress" property handled in propertyChange.
		this.progressBar = new JProgressBar(0, 0, 100);
		this.progressBar.setPreferredSize(new Dimension(190, 15));
		this.progressBar.setMinimumSize(new Dimension(300, 15));
		this.progressBar.setStringPainted(true);
		panel.add(progressBar);
		
		return panel;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Reference comparison works because the property name passed for SwingWorker progress is
		// the interned literal "progress".
		if ("progress" == evt.getPropertyName()) {
            int val = (Integer) evt.getNewValue();
            this.progressBar.setValue(val);
            if(this.progressBar.getString().startsWith("sending")) {
            	
            	// While sending, a dot is added for each value not divisible by 5; at multiples of
            	// 5 the label resets, e.g. 11..14 give "sending...." and 15 gives "sending".
            	if(val%5!=0) {
            		this.progressBar.setString(this.progressBar.getString()+".");
            	} else {
            		this.progressBar.setString("sending");
            	}
            
            }
            // At 100 the bar drops back to 0 so it is empty for the next run.
            if (val == 100) this.progressBar.setValue(0);
        }
		
	}
}
