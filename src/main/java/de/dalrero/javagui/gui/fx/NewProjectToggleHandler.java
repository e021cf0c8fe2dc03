/*
 * Switches between new-project and previous-project mode from a check item. It sets
 * analyzer.newProject, unchecks the previous-project item when switching on, and disables the
 * control panel in new-project mode. It then reapplies the group settings to the channel
 * overrides, sizes the time slider to the active series and returns to timepoint 0.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

final class NewProjectToggleHandler implements EventHandler
{
  private Analyzer analyzer;
  private CheckMenuItem cmNewProject;

  NewProjectToggleHandler(Analyzer analyzer, CheckMenuItem cmNewProject){
    this.analyzer= analyzer;
    this.cmNewProject= cmNewProject;
  }
  
  @Override
  public final void handle(Event event)
  {
    
    if(this.cmNewProject.isSelected()){
      this.analyzer.newProject=true;
      this.analyzer.cmPreviousProject.setSelected(false);
      
    } else {
      this.analyzer.newProject=false;
    }
    
    this.analyzer.controlPanel.setDisable(this.analyzer.newProject);
    int[] allIDS = this.analyzer.timeSeries[0];
    int[] groupSetting;
    int[] channelIDs;
    for(int j=0; j<allIDS.length; j++){
      groupSetting = this.analyzer.groupSettings[j].clone();
      channelIDs = this.analyzer.groupChannelIds[j];

      // Channel ids are 1-based; every channel of group j takes element 1 of that group's setting.
      for(int e: channelIDs)
      {
        this.analyzer.channelOverrides[e-1] = groupSetting[1];
      }
    }
    

    // The slider spans the current time series in new-project mode and the previous one otherwise;
    // in new-project mode the bottom panel is hidden unless keepBottomPanel is set.
    if(this.analyzer.newProject){
      this.analyzer.sliderMax=this.analyzer.timeSeries.length;
      if(!Analyzer.keepBottomPanel) this.analyzer.bottomPanel.setVisible(false);
    } else {
      this.analyzer.sliderMax=this.analyzer.previousTimeSeries.length;
      this.analyzer.bottomPanel.setVisible(true);

    }
    this.analyzer.timeSlider.setMax(this.analyzer.sliderMax);

    this.analyzer.setTimepoint(0);
  }
}
