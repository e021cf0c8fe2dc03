/*
 * Keeps analyzer.displayedCharts in step with the TEER check menu item. When the item is checked,
 * the TEER time chart is added and selected in the chart choice box; otherwise it is removed. The
 * event itself is not read, only the item's current state.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

final class TeerTimeChartToggleHandler
  implements EventHandler
{
  private CheckMenuItem cmLineChartTEER;
  private Analyzer analyzer;
  
  TeerTimeChartToggleHandler(Analyzer analyzer, CheckMenuItem cmLineChartTEER)
  {
    this.analyzer = analyzer;
    this.cmLineChartTEER = cmLineChartTEER;
  }
  
  @Override
  public final void handle(Event event)
  {
    if (cmLineChartTEER.isSelected())
    {
      analyzer.displayedCharts.add(analyzer.teerTimeChart);
      // Selecting the chart after adding it makes the choice box show it at once.
      analyzer.chartChoiceBox.getSelectionModel().select(analyzer.teerTimeChart);
    }
    else
    {
      analyzer.displayedCharts.remove(analyzer.teerTimeChart);
    }
  }
}
