package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

/**
 * Adds or removes the averaged TEER time chart in displayedCharts to match the check item, and
 * selects it in chartChoiceBox when checked.
 */
final class LineChartToggleHandler implements EventHandler
{
  private Analyzer analyzer;
  private CheckMenuItem cmLineChartTEERAverage;
  
  LineChartToggleHandler(Analyzer analyzer, CheckMenuItem cmLineChartTEERAverage){
    this.analyzer= analyzer;
    this.cmLineChartTEERAverage= cmLineChartTEERAverage;
  }

  @Override
  public final void handle(Event event)
  {
    if (this.cmLineChartTEERAverage.isSelected()) {
      this.analyzer.displayedCharts.add(this.analyzer.teerAveragedTimeChart);
      this.analyzer.chartChoiceBox.getSelectionModel().select(this.analyzer.teerAveragedTimeChart);
    } else {
      this.analyzer.displayedCharts.remove(this.analyzer.teerAveragedTimeChart);
    }
  }
}
