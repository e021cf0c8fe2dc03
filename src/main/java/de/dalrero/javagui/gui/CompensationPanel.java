/*
 * A Swing panel for picking an impedance-compensation type and a cable model, typing that model's
 * numeric parameters, and building the matching compensation object. The panel listens to both
 * combo boxes. A type change pushes the model box to a fitting model, and each model-box action
 * rebuilds the parameter fields, icon and HTML description through refreshParameters. setChannel
 * limits which types are offered for a given channel name. createCompensationModel parses the
 * fields and creates the model class by reflection.
 */
package de.dalrero.javagui.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

import de.dalrero.mathdsp.calibration.CompensationModel;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation.CableModel;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation.CompensationType;
import de.dalrero.mathdsp.utility.IconPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CompensationPanel extends JPanel implements ActionListener{

	private JComboBox calTypeBox;
	private JComboBox modelBox;
	private JTextPane descriptionPane;
	/**
	 * One text field per label of the selected model, in label order; the list is replaced on
	 * every refresh.
	 */
	private Vector<JTextField> paramFields;
	private IconPanel plotPanel;
	/**
	 * Starts empty so the first setChannel call with a real channel name always fills the type
	 * box.
	 */
	private String channel = "";
	private JPanel paramPanel;
	
	//Konstruktor fuer Widget
	public CompensationPanel(){
		buildLayout();
	}
	
	//Panel aufbauen
	private void buildLayout(){
		setLayout(new GridBagLayout());
		
		//Beschreibung
		descriptionPane = new JTextPane();
		descriptionPane.setEditable(false);
		descriptionPane.setBackground(getBackground());
		descriptionPane.setBorder(BorderFactory.createTitledBorder("Description"));
		descriptionPane.setContentType("text/html");
		// A 1x1 preferred size keeps long HTML text from widening the layout; the pane takes its
		// size from the grid cell and scroll pane instead.
		descriptionPane.setPreferredSize(new Dimension(1, 1));
		
		//Box mit Iconbeschreibung versehen
		JPanel comboPanel = new JPanel(new GridBagLayout());
		calTypeBox = new JComboBox(CompensationType.values());
		// The box holds the enum constants themselves, so getSelectedItem returns a
		// CompensationType; only the shown text comes from getLabel.
		calTypeBox.setRenderer(new DefaultListCellRenderer(){
			public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				label.setText(ImpedanceCompensation.getLabel((CompensationType)value));
				return label;
			}
		});
		calTypeBox.addActionListener(this);
		
		String[] compModelNames = new String[ImpedanceCompensation.CableModel.values().length];
		int i = 0;
		for(CableModel compModel : ImpedanceCompensation.CableModel.values()){
			compModelNames[i] = CompensationModel.getDisplayName(compModel);
			i++;
		}
		modelBox = new JComboBox(ImpedanceCompensation.CableModel.values());
		// As with the type box, the items stay CableModel constants and only the displayed text is
		// replaced.
		modelBox.setRenderer(new DefaultListCellRenderer(){
			public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				label.setText(CompensationModel.getDisplayName((CableModel)value));
				return label;
			}
		});
		modelBox.addActionListener(this);
		
		Insets inset = new Insets(0, 0, 0, 5);
		MathDspUtils.addToGridBag(comboPanel, new JLabel("Compensation-Type"), 0, 0, 1, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.NORTH, inset);
		MathDspUtils.addToGridBag(comboPanel, calTypeBox, 1, 0, 1, 1, 0, 0);
		MathDspUtils.addToGridBag(comboPanel, new JLabel("Compensation-Model"), 0, 1, 1, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.NORTH, inset);
		MathDspUtils.addToGridBag(comboPanel, modelBox, 1, 1, 1, 1, 0, 0);
		paramPanel = new JPanel(new GridBagLayout());
		paramPanel.setBorder(BorderFactory.createTitledBorder("Parameter"));
		MathDspUtils.addToGridBag(comboPanel, paramPanel, 0, 2, 2, 1, 1, 0);
		
		//Icon-Anzeige
		plotPanel = new IconPanel("");
		plotPanel.setImageBackground(getBackground());
		plotPanel.setWidth(200);
		plotPanel.setPreferredSize(new Dimension(200, 200));
		plotPanel.setMinimumSize(new Dimension(200, 200));
		plotPanel.setBorder(BorderFactory.createTitledBorder(""));
		
		//Panel in Scrollpane versenken
		JScrollPane descriptionScroll = new JScrollPane(descriptionPane);
		descriptionScroll.setBorder(null);
		
		//Komponente zusammensetzen
		inset = new Insets(0, 5, 0, 0);
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridBagLayout());
		// The icon spans two rows on the left, the combos sit top right, and the empty filler
		// panel below them absorbs the vertical slack.
		MathDspUtils.addToGridBag(topPanel, plotPanel, 0 , 0, 1, 2, 0, 0, GridBagConstraints.NONE);
		MathDspUtils.addToGridBag(topPanel, comboPanel, 1, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.NORTH, inset);
		MathDspUtils.addToGridBag(topPanel, new JPanel(), 1, 1, 1, 1, 0, 1, GridBagConstraints.BOTH);
		MathDspUtils.addToGridBag(this, topPanel, 0, 0, 2, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST);
		// Only the description row has a vertical weight, so it takes the extra height when the
		// panel grows.
		MathDspUtils.addToGridBag(this, descriptionScroll, 0, 1, 2, 1, 0, 0.5, GridBagConstraints.BOTH);
		// Runs last because it reads both combo boxes and fills paramPanel, all of which must
		// exist by now.
		refreshParameters();
	}
			
	//Update Icon and description
	private void refreshParameters(){
		paramPanel.removeAll();
		// Internal_Comp without a model is not kept; with the listener attached, this reselect
		// re-enters actionPerformed.
		if(modelBox.getSelectedItem() == CableModel.None && calTypeBox.getSelectedItem() == CompensationType.Internal_Comp){
			calTypeBox.setSelectedItem(CompensationType.Internal);
		}
		String fileName = CompensationModel.getIconPath((CableModel)modelBox.getSelectedItem());
		// A model without an icon path gets an empty name, so loadImage is never given null.
		if(fileName == null){fileName = "";}
		plotPanel.loadImage(fileName);
		String[] params = CompensationModel.getLabels((CableModel)modelBox.getSelectedItem());
		// A fresh vector drops earlier input; every field restarts at "0" whenever the model
		// changes.
		paramFields = new Vector<JTextField>(params.length);

		//Beschreibung aufbauen
		String descriptionText = "<b>" + ImpedanceCompensation.getLabel((CompensationType)calTypeBox.getSelectedItem()) + ":</b><br>";
		descriptionText += ImpedanceCompensation.getDescription(getCalType());
		// The model's name and description are added only for Internal_Comp; other types show the
		// type text alone.
		if((CompensationType)calTypeBox.getSelectedItem() == CompensationType.Internal_Comp){
			descriptionText += "<p>";
			descriptionText += "<b>" + CompensationModel.getDisplayName((CableModel)modelBox.getSelectedItem()) + ":</b><br>";
			descriptionText += CompensationModel.getDescription((CableModel)modelBox.getSelectedItem());
		}
		
		//Beschreibung uebernehmen
		descriptionPane.setText(descriptionText);
		
		//TextFelder der Parametereingabe aufbauen
		Insets inset = new Insets(0, 0, 0, 3);
		// Row n holds the caption in column 0 and its field in column 1; for two labels the rows
		// are 0 and 1.
		for(int n = 0; n < params.length; n++){
			paramFields.addElement(new JTextField("0", 7));
			paramFields.lastElement().setHorizontalAlignment(SwingConstants.RIGHT);
			JLabel captionLabel = new JLabel(params[n].toString());
			MathDspUtils.addToGridBag(paramPanel, captionLabel, 0, n, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, inset);
			MathDspUtils.addToGridBag(paramPanel, paramFields.lastElement(), 1, n, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.EAST);
		}
		
		// Components were removed and added after layout, so the panel must be laid out again to
		// show the new fields.
		paramPanel.revalidate();
		
		//Icons neu zeichnen
		plotPanel.repaint();
	}
	
	//Tooltip fuer den eingestellten CalType setzen
	final void updateTooltip(){
		// Types without a case below leave the current tooltip text unchanged.
		switch(CompensationType.valueOf(calTypeBox.getSelectedItem().toString())){
			case Internal:
				calTypeBox.setToolTipText("Internal compensation");
				break;
			case Internal_Comp:
				calTypeBox.setToolTipText("Internal compensation with compensation-model");
				break;
			case External:
				calTypeBox.setToolTipText("External compensation - requires user interaction");
				break;
			case Extension_MEA:
				calTypeBox.setToolTipText("Compensation on MEA-Extension-Module");
				break;
		}
	}
	
	//Setze Modus
	public final void setCalType(CompensationType calType){
		calTypeBox.setSelectedItem(calType);
	}
	
	//Setze Kompensationsmodul mit Parametern
	public final void setCompensation(CableModel compensationModel, double[] params){
		// Swing fires an action event on setSelectedItem, so refreshParameters runs first and
		// paramFields already matches the new model before the length check.
		modelBox.setSelectedItem(compensationModel);
		// Null or a length mismatch leaves every field at "0"; an empty array with a model that
		// has labels is such a mismatch.
		if(params != null && paramFields.size() == params.length){
			for(int i = 0; i < params.length; i++){
				paramFields.get(i).setText(Double.toString(params[i]));
			}
		}
	}
	
	//Liefere Modus
	public final CompensationType getCalType(){
		return (CompensationType)calTypeBox.getSelectedItem();
	}
	
	//Liefere compensationModel zurueck
	public final CompensationModel createCompensationModel() throws NumberFormatException, IllegalArgumentException{
		CompensationModel compModel = null;

		//Lese Parameter aus Feldern aus
		double[] calModelParams = new double[paramFields.size()];
		for(int i = 0; i < calModelParams.length; i++){
			// A field such as "abc" or "" throws NumberFormatException here, before any object is
			// created.
			calModelParams[i] = Double.parseDouble(paramFields.get(i).getText());
		}
				
		//Erzeuge Kompensationsobjekt
		if(modelBox.getSelectedItem() != CableModel.None){
			try {
				// The class name is the CompensationModel package plus the enum constant's name,
				// so each constant needs a same-named class there with a public constructor taking
				// double[].
				Class chosenClass = Class.forName(CompensationModel.class.getPackage().getName() + "." + modelBox.getSelectedItem().toString());
				Constructor compModelConstructor = chosenClass.getConstructor(double[].class);
				// The array is wrapped in Object[] so it reaches the constructor as one argument
				// instead of being spread as varargs.
				compModel = (CompensationModel)compModelConstructor.newInstance(new Object[]{calModelParams});
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e){
				e.printStackTrace();
			} catch (SecurityException e){
				e.printStackTrace();
			} catch (InstantiationException e){
				e.printStackTrace();
			} catch (IllegalAccessException e){
				e.printStackTrace();
			} catch (InvocationTargetException e){
				// A constructor that rejects its parameters with IllegalArgumentException has that
				// exception unwrapped and rethrown to the caller; other causes end in a null
				// result.
				if(e.getCause() instanceof IllegalArgumentException){throw (IllegalArgumentException)e.getCause();}
			} catch (NoSuchMethodException e){
				e.printStackTrace();
			}
		}
		return compModel;
	}
	
	//Setze die Verwendbarkeit der Bedienung auf enabled
	private void setControlsEnabled(boolean enable){
		calTypeBox.setEnabled(enable);
		modelBox.setEnabled(enable);
	}
	
	//Update fuer Channel
	public final void setChannel(String channel){
		// Repeating the current channel returns at once, so the user's selections survive.
		if(this.channel.equals(channel)){return;}
		this.channel = channel;
		
		//CalType anpassen
		calTypeBox.removeActionListener(this);
		calTypeBox.removeAllItems();
		// "MAIN PORT" offers three types, the MUX names two, and every other channel only
		// Extension_MEA with both boxes disabled and no model.
		if(channel.equals("MAIN PORT")){
			calTypeBox.addItem(CompensationType.Internal);
			calTypeBox.addItem(CompensationType.Internal_Comp);
			calTypeBox.addItem(CompensationType.External);
			setControlsEnabled(true);
			setCalType(CompensationType.Internal_Comp);
			setCompensation(CableModel.StdBncRG58, new double[0]);
		}else if(channel.equals("EXTMUX32") || channel.equals("MUX32") || channel.equals("MUX96")){
			calTypeBox.addItem(CompensationType.Extension_MUX32);
			calTypeBox.addItem(CompensationType.Extension_MUX32_External);
			setCalType(CompensationType.Extension_MUX32);
			setControlsEnabled(true);
			setCompensation(CableModel.StdBncRG58, new double[0]);
		}else{
			calTypeBox.addItem(CompensationType.Extension_MEA);
			setCalType(CompensationType.Extension_MEA);
			setControlsEnabled(false);
			setCompensation(CableModel.None, null);
		}
		calTypeBox.addActionListener(this);
	}
	
	public final void actionPerformed(ActionEvent e){
		
		//CalType=>Update Icon and Text
		if(e.getSource() == calTypeBox){
			// Extension_MEA on the main port is reverted to Internal; the fake mouse move shows
			// the warning tooltip at once, and the thread restores the normal text after the
			// dismiss delay.
			if(channel.equals("MAIN PORT") && calTypeBox.getSelectedItem() == CompensationType.Extension_MEA){
				calTypeBox.setSelectedItem(CompensationType.Internal);
				calTypeBox.setToolTipText(CompensationType.Extension_MEA + " is not a valid selection for " + channel);
				ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(calTypeBox, 0, 0, 0, 0, 0, 0, false));
				new Thread("ToolTipChanger"){
					public final void run(){
						try{TimeUnit.MILLISECONDS.sleep(ToolTipManager.sharedInstance().getDismissDelay());}catch(InterruptedException ex){}
						updateTooltip();
					}
				}.start();
			}else if(channel.equals("MEA") && calTypeBox.getSelectedItem() != CompensationType.Extension_MEA){
				calTypeBox.setSelectedItem(CompensationType.Extension_MEA);
				calTypeBox.setToolTipText(calTypeBox.getSelectedItem().toString() + " is not a valid selection for " + channel);
				ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(calTypeBox, 0, 0, 0, 0, 0, 0, false));
				new Thread("ToolTipChanger"){
					public final void run(){
						try{TimeUnit.MILLISECONDS.sleep(ToolTipManager.sharedInstance().getDismissDelay());}catch(InterruptedException ex){}
						updateTooltip();
					}
				}.start();
			}else{
				updateTooltip();
			}
			// Only Internal_Comp and Extension_MUX32 allow a model; both start at StdBncRG58, and
			// the model selection triggers the parameter refresh.
			if(calTypeBox.getSelectedItem() == CompensationType.Internal_Comp){
				modelBox.setEnabled(true);
				modelBox.setSelectedItem(CableModel.StdBncRG58);
			}else if(calTypeBox.getSelectedItem() == CompensationType.Extension_MUX32){
				modelBox.setEnabled(true);
				modelBox.setSelectedItem(CableModel.StdBncRG58);
			}else{
				// Every other type gets no model and a disabled box; this selection also fires the
				// model listener, which rebuilds the empty parameter panel.
				modelBox.setSelectedItem(CableModel.None);
				modelBox.setEnabled(false);
			}
		}
		
		//Modell geaendert
		else if(e.getSource() == modelBox){
			refreshParameters();
		}
	}
	
}
