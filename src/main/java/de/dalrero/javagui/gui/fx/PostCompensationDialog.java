/*
 * Builds and shows a modal window in which three post-compensation setups are chosen, then reads
 * their spectra into the analyzer. Each of the three rows has a select button, a read-only path
 * field and a combo box of time points; the button hands the row index and the shared per-row
 * arrays to a SetupFileLoader, which fills the setup slot and the combo box list. The Ok handler
 * reads those same arrays: it requires all three setups, checks them against the first with
 * isSameWithAmp, loads one spectrum per channel and setup, and only then writes spectra and setups
 * to the owner and closes. Setups stored on the owner earlier only prefill the path fields, so
 * every row must be selected again before Ok succeeds.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/*
 * [Description]
 * Class for creating pop-up window for selecting the post compensation data.
 */

final class PostCompensationDialog implements Runnable
{	
	/**
	 * Four menu items handed to each SetupFileLoader, which enables them once a setup has been
	 * loaded.
	 */
	private RadioMenuItem menuItem1;
	private RadioMenuItem menuItem2;
	private RadioMenuItem menuItem3;
	private RadioMenuItem menuItem4;
	/**
	 * Number of channels; it sets the first dimension of the spectrum array built on Ok.
	 */
	private int channelCount;
	final Analyzer owner;

	PostCompensationDialog(Analyzer owner, RadioMenuItem menuItem, RadioMenuItem menuItem_bodePlot, RadioMenuItem menuItem_plotBarchart, RadioMenuItem menuItem_batchTeerlogging, int count) {
		this.owner = owner;
		this.menuItem1 = menuItem;
		this.menuItem2 = menuItem_bodePlot;
		this.menuItem3 = menuItem_plotBarchart;
		this.menuItem4 = menuItem_batchTeerlogging;
		this.channelCount= count;
	}

	public final void run()
	{		        
			Stage stagePostComp;
			
			// compose and show a secondary dialog
			(stagePostComp = new Stage()).setTitle("Set Post-Compensation Data");
			// Application-modal, so other windows of the application take no input while the
			// dialog is open.
			stagePostComp.initModality(Modality.APPLICATION_MODAL);
			stagePostComp.initOwner(owner.mainWindow.getStage());
			stagePostComp.getIcons().add(owner.mainWindow.getIcon());
			
			VBox root = new VBox();
			root.setMinWidth(1000);
			
			GridPane grid = new GridPane();
			root.getChildren().add(grid);

			Button btOkay = new Button("Ok");
			Button btCancel = new Button("Cancel");
			
			// Create a button, a text field and a combo box for each file.
			int i;
			// Per-row arrays of length three, indexed by row; the loaders write into the same
			// array objects that the Ok handler later reads, which is how a selection reaches the
			// handler.
			Button[] btSelData = new Button[3];
			TextField[] tfSelData = new TextField[3];
			ComboBox[] cbTimePoint = new ComboBox[3];
			ObservableList[] timePointlists = new ObservableList[3];
			MeasurementSetupExperiment[] setupPostCompTmp = new MeasurementSetupExperiment[3];
			// Each row uses three grid rows (title label, controls, empty spacer), so after the
			// loop row is 9 and the buttons go on the tenth grid row.
			int row = 0;
			for(i=0; i<3; i++)
			{
				btSelData[i] = new Button("select");
				
				tfSelData[i] = new TextField("");
				tfSelData[i].setEditable(false);

				//postCompSetupsのデータがセットされている場合（すでにデータ選択をしたことがある選択時）
				if(owner.postCompSetups == null || owner.postCompSetups[i] == null){
					
				}else{
					// Only the stored path is shown; the stored setup itself is not put into
					// setupPostCompTmp.
					tfSelData[i].setText(owner.postCompSetups[i].getTimeStampPath());
				}
					
				//Set ComboBox options (Names of timepoints in the selected Setup file).
				timePointlists[i] = FXCollections.observableArrayList();
				// The combo box is backed by this list, so when the loader clears and refills it
				// the choices shown change with it.
				cbTimePoint[i] = new ComboBox(timePointlists[i]);
				
				//TextField fills up the remaining space of the row in grid.
				GridPane.setHgrow(tfSelData[i], Priority.ALWAYS);
				

				grid.add(new Label("Compensation Data " +(i + 1)), 0, row++);
				grid.add(btSelData[i], 0, row);
				grid.add(tfSelData[i], 1, row);
				grid.add(cbTimePoint[i], 2, row++);
				grid.add(new Label(""), 0, row++);
				
				// The lambda needs an effectively final copy of the loop variable.
				final int iFinal = i;
				btSelData[i].setOnAction(e -> FxGui.runLater(new SetupFileLoader(this, timePointlists, iFinal, cbTimePoint, setupPostCompTmp, tfSelData, menuItem1, menuItem2, menuItem3, menuItem4)));
			}
			
			grid.add(btOkay, 0, row);
			grid.add(btCancel, 1, row);
			
			// final version for use in lambda for btOkay
			final int channels = channelCount;
			
			btOkay.setOnAction(e -> {
						//エラー処理: データ選択されている場合のみ進む
						if(setupPostCompTmp[0] == null)
						{
							owner.mainWindow.showAlert("Please select the setups", "Error");
							return;
						}
													
						//エラー処理：比較する3つのデータのMeasurement setting がすべて一致してることを確認。
						// check if all setups are of the same type, i.e.,
						// they contain, e.g., the same frequency base etc.
						MeasurementSetup2 setup2 = setupPostCompTmp[0].getFirstPlate().getFirstSetup().getSetupSequences().get(0).get(0);
						// Rows 1 and 2 must each be set and match row 0's first MeasurementSetup2;
						// the first failure shows an alert and returns with the dialog still open.
						for (int b = 1; b < setupPostCompTmp.length; ++b)
						{
							if(setupPostCompTmp[b] == null)
							{
								owner.mainWindow.showAlert("Please select the setups", "Error");
								return;
							}
							
							MeasurementSetup2 setup2Tmp = setupPostCompTmp[b].getFirstPlate().getFirstSetup().getSetupSequences().get(0).get(0);
							if (!setup2.isSameWithAmp(setup2Tmp))
							{
								owner.mainWindow.showAlert("The setups should have the same setup parameters (frequency base, exciation amplitude, ...)", "Error");
								return;
							}
						}

						// read in the spectra corresponding to the selected setups (compensation data).
    					try
    					{
    						// One row per channel and one column per setup; a cell stays null when
    						// no spectrum file is found for that channel and setup.
    						FrequencySpectrum[][] specsCompTmp = new FrequencySpectrum[channels][setupPostCompTmp.length];
			
    						MeasurementSetupExperiment setupExp;
    						for(int p=0;p<setupPostCompTmp.length;p++)
    						{
    							if(setupPostCompTmp[p] == null) continue; //Nullチェック

    							setupExp = setupPostCompTmp[p];
    							String timeStampPath = setupExp.getTimeStampPath();
    							
    							String contactBoardName = null;
    							OrganoPlateSelectionPanelBase organoPlateXContactBoard = null;
    							
    							// The contact board name comes from element 0 of the mux settings
    							// of the first non-null entry of a sequence, the channel selection
    							// from the very first entry; break leaves only the inner loop, so
    							// every later sequence with a non-null entry overwrites both
    							// values.
    							ArrayList<ArrayList<MeasurementSetup2>> setups = setupExp.getFirstPlate().getFirstSetup().getSetupSequences();
    							
    							for(int k=0; k<setups.size(); k++)
    							{
    								for(int m=0; m<setups.get(k).size(); m++)
    								{
    									if(setups.get(k).get(m) == null || !(setups.get(k).get(m) instanceof MeasurementSetup2)) continue; //Nullチェック
    									
    									Vector muxSelections;
    									contactBoardName = (String) (muxSelections = setups.get(k).get(m).getMuxSettings()).get(0);
    									
    									organoPlateXContactBoard = setups.get(0).get(0).getChannelSelection();
    									
    									break;
    								}
    							}
    							
        						// -1 means no time point is chosen; returning here discards the
        						// spectra read for earlier rows and leaves the owner's data
        						// unchanged.
        						int tpIndex = cbTimePoint[p].getSelectionModel().getSelectedIndex();
        						if(tpIndex == -1)
        						{
        							owner.mainWindow.showAlert("Please select Time point used for compensation data", "Error");
        							return;
        						}
        						
        						for(int chIndex=0; chIndex<channels; chIndex++)	//Kanal数分
        						{
        							int channel = chIndex + 1;
        							
        							// The chosen time point selects a measurement through
        							// timepointMeasurements; its index array is cloned so that
        							// replacing slot 1 with the channel id leaves the owner's
        							// array untouched. For channel 1, slot 1 becomes
        							// channelIds[0].
        							int indices[] = owner.measurementIndices[owner.timepointMeasurements[tpIndex][0]].clone();
        							indices[1] = owner.channelIds[channel - 1];
        							
        							String channelName = null;
        							// The label comes from the plate's channel selection when
        							// there is one; otherwise the test adapter board gets the
        							// channel number, and any other board leaves the name null,
        							// which the concatenation below turns into the text "null".
        							if(organoPlateXContactBoard != null) channelName = organoPlateXContactBoard.channelLabel(channel - 1);
        							else{
        								if("ORGANO PLATE TESTADAPTER".equals(contactBoardName)) channelName = "" + channel;
        							}
        							
        							// the run saved its spectra under the analyzer's contact board name
        							String path = timeStampPath + File.separator + owner.gridSelection.getContactBoardName() + " " + channelName + File.separator;
									String nameTmp = MeasurementSetupCollection.getSpectrumFileName(indices, path);
									
					    			String pathSpec = owner.gridSelection.getContactBoardName() + " " + channelName + File.separator + nameTmp;
			
					    			// When the file under the channel name is missing, a second
					    			// path built from the channel caption is tried, but only if a
					    			// channel selection exists; if neither file exists the channel
					    			// is skipped.
					    			if(!new File(timeStampPath + File.separator + pathSpec).exists())
					    			{
					    				if(organoPlateXContactBoard == null) continue;
					    				
					    				pathSpec = organoPlateXContactBoard.channelCaption(channel - 1);
					    				
						    			pathSpec = owner.gridSelection.getContactBoardName() + " " + pathSpec + File.separator + nameTmp;
						    			
						    			if(!new File(timeStampPath + File.separator + pathSpec).exists()) continue;
					    			}
			
					    			//ToDo: 複数スペクトルを一度に読み込み(同じファイル)
					    			FrequencySpectrum tmpSpec = FrequencySpectrum.readSpectrum(timeStampPath + File.separator + pathSpec);
			
					    			specsCompTmp[chIndex][p] = tmpSpec;
        						}
                			}
    					
    						// Spectra and setups reach the owner together and only after every row
    						// has been read.
    						owner.postCompSpectra = specsCompTmp;
    						owner.postCompSetups = setupPostCompTmp;
    					
    						stagePostComp.close();
    					}
						catch (Exception e1)
						{
        					// Any exception while reading leaves the owner's earlier data in place
        					// and the dialog open.
        					String info = "Compensation data configuration is failed.";
            				MathDspUtils.printTimestamped("Exception: " +  info);
            				owner.mainWindow.showAlert(info, "Error");
            			}
					});

			// Cancel Button
			btCancel.setOnAction(e -> {stagePostComp.close();});

			//Scene positioning and sizing
			Scene scene = new Scene(root);
			
			stagePostComp.setScene(scene);
			// show() returns at once; everything else happens in the button handlers.
			stagePostComp.show();
		}//run() end
}//class end
