/*
 * Places the owner's shared fxPanel into a Swing panel. It then uses FxGui.runLater to build, on
 * the JavaFX thread, the selection panel chosen by panelType, store it in the matching owner
 * field, wrap it in a styled Scene and set that scene on fxPanel. Because of that hand-off, the
 * owner field is assigned only once the FX task has run, not when run returns.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.ChannelSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate2LaneContactBoard1701SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard1704SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneHDContactBoard1803SelectionPanelFx;

import javafx.scene.Scene;

import javax.swing.JPanel;

final class PanelSceneRunnable implements Runnable {
	
	private JPanel panel;
	final int panelType;
	final HardwareTester owner;
	
	PanelSceneRunnable(final HardwareTester owner, final JPanel panel,
					   final int panelType){
		this.owner = owner;
		this.panel = panel;
		this.panelType = panelType;
	}
	
	public final void run(){	
		// Cell 0,0 with weights 1.0 in both directions lets the embedded panel take all the space
		// of panel.
		MathDspUtils.addToGridBag(panel, owner.fxPanel, 0, 0, 1, 1, 1.0d, 1.0d);
		
		//wir holen erst wieder im FX-Thread aus und setzen ein Scene Object
		//in der jeweiligen JFXPanel Instanz ein
		FxGui.runLater(new Runnable() {
			
			@Override
			public void run() {

				// Each branch assigns scene before the stylesheet is added; getResource looks the
				// stylesheet up relative to testerSW and returns null if it is missing, so
				// toExternalForm would then throw inside the FX task.
				Scene scene;
				
				// panelType 5 builds the HD contact board panel, 2 the 1704 contact board panel, 1
				// the two-lane panel, and any other value a ChannelSelectionPanel.
				if(panelType==5){
					owner.functionSelectionPanel = new OrganoPlate3LaneHDContactBoard1803SelectionPanelFx(OrganoPlateDevice.hdBackgroundIcon);
					owner.functionSelectionPanel.setControlsEnabled(true);
					scene = new Scene(owner.functionSelectionPanel);
				}else if(panelType==2){
					owner.contactBoardPanel = new OrganoPlate3LaneContactBoard1704SelectionPanelFx();
					owner.contactBoardPanel.setControlsEnabled(true);
					scene = new Scene(owner.contactBoardPanel);
				}else if(panelType==1){
					owner.boardSelectionPanel = new OrganoPlate2LaneContactBoard1701SelectionPanelFx(OrganoPlateDevice.twoLaneBackgroundIcon);
					owner.boardSelectionPanel.setControlsEnabled(true);
					scene = new Scene(owner.boardSelectionPanel);
				}else{
					owner.channelSelectionPanel = new ChannelSelectionPanel(132, true, 11, true);
					owner.channelSelectionPanel.setChannelsEnabled(true);
					scene = new Scene(owner.channelSelectionPanel);
				}
				//css Datei laden und an jeweilige Scene Objekte übergeben
				//javafx verwendet Cascading Style Sheets um Objekte einheitliche	
				//zu stylen
				scene.getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Mimetas_style.css").toExternalForm());
				//JFXPanel einsetzen
				owner.fxPanel.setScene(scene);
			}
		});
	}
}
