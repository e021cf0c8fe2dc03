package de.dalrero.javagui.gui.fx;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

/**
 * Owns a BarChart and a StackedBarChart whose widths grow with seriesCount so bars keep a fixed
 * width and scroll horizontally.
 */
public final class BarGraphPanel {
    /**
     * Static: each new panel replaces the analyzer for all instances.
     */
    static  Analyzer analyzer;

	private StackedBarChart<String, Number> stackedBarChart = null;
	private ObservableList<String> categories = FXCollections.observableArrayList();
	private Map<Node, ScrollPane> scrollPanes = new HashMap<Node, ScrollPane>();

	private BarChart<String, Number> barChart = null;
	/**
	 * groupCount is not read by the shown code.
	 */
	private int                     groupCount = 2;
	private CategoryAxis            barXAxis;

	IntegerProperty seriesCount = new SimpleIntegerProperty(0);

	private DoubleProperty barWidth   = new SimpleDoubleProperty(20);
	private DoubleProperty barSpacing = new SimpleDoubleProperty(5);

	private CategoryAxis stackedXAxis;

	/**
	 * Returns the BarChart.
	 *
	 * @return The BarChart.
	 */
	public final BarChart<String, Number> getBarChart() {
		return barChart;
	}

	/**
	 * Returns the StackedBarChart.
	 *
	 * @return The StackedBarChart.
	 */
	public final StackedBarChart<String, Number> getStackedBarChart() {
		return stackedBarChart;
	}

	/**
	 * Returns if a chart is one of the XYCharts used for the Bar Graph
	 * (StackedBarChart, BarChart)
	 *
	 * @param chart
	 *            The chart to compare.
	 * @return true : if the chart is this panel's BarChart or StackedBarChart
	 *         false : otherwise
	 */
	public final boolean containsChart(final XYChart<?, ?> chart) {
		if (chart == barChart) {
			return true;
		} else if (chart == stackedBarChart) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the ScrollPane that includes the requested chart
	 *
	 * @param chart The chart to search for
	 * @return if contained    the ScrollPane that includes the requested chart
	 *         otherwise null
	 */
	public final ScrollPane getScrollPane(final XYChart<String, Number> chart) {
		// Returns null for charts not owned by this panel.
		if (containsChart(chart) == false) {
			return null;
		}

		if (chart == barChart) {
			return wrapInScrollPane(barChart);
		}

		return wrapInScrollPane(stackedBarChart);
	}

	/**
	 * Returns the modifiable list of category names used by the x axis of
	 * the StackedBarChart.
	 *
	 * @return List of category names
	 */
	public final ObservableList<String> getCategories() {
		return categories;
	}

	/**
	 * Creates the styles for the bar.
	 *
	 * @param index
	 *            The number of the bar (relative to a serie)
	 * @param colorGroup
	 *            The color of the bar
	 * @return Array of style class names
	 */
	final String[] barStyleClasses(final int index, final int colorGroup) {
		// colorGroup is ignored; every bar gets the color2 class.
		final String[] styleClasses = new String[3];
		styleClasses[0] = "barGraph-bar";
		styleClasses[1] = "barGraph-bar" + index;
		styleClasses[2] = "barGraph-bar-color2";

		return styleClasses;
	}

	/**
	 * Creates the styles for the bar with grouping included
	 *
	 * @param index
	 *            The number of the bar (relative to a serie)
	 * @param isInGroup
	 *            Whether the bar belongs to a group
	 * @return Array of style class names
	 */
	static String[] barStyleClassesForGroup(final int index, final boolean isInGroup) {
		final String[] styleClasses = new String[3];
		styleClasses[0] = "barGraph-bar";
		styleClasses[1] = "barGraph-bar" + index;
		if (isInGroup) {
			styleClasses[2] = "barGraph-bar-grouped";
		} else {
			styleClasses[2] = "barGraph-bar-nonGrouped";
		}

		return styleClasses;
	}

	/**
	 * Wraps the chart in a horizontally scrollable {@link ScrollPane}.
	 *
	 * @param chart
	 *            The chart wrapped inside the ScrollPane.
	 * @return The new {@link ScrollPane} or the stored {@link ScrollPane} if we
	 *         already created this.
	 */
	private ScrollPane wrapInScrollPane(final XYChart<?, ?> chart) {
		// One ScrollPane per chart is cached; rewrapping would reparent the chart and rebind its
		// sizes.
		if (scrollPanes.containsKey(chart)) {
			return scrollPanes.get(chart);
		}

		final ScrollPane spGraphHolder = new ScrollPane(chart);
		spGraphHolder.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		spGraphHolder.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		spGraphHolder.getStyleClass().add("spGraphHolder");

		// vertical mouse wheel scrolls horizontally
		spGraphHolder.addEventFilter(ScrollEvent.SCROLL, event -> {
			// Scroll delta is divided by content width to convert pixels into the 0..1 Hvalue
			// range, e.g. delta 40 on 2000 px moves by 0.02.
			final double delta = - event.getDeltaY();
			final double scrollX = spGraphHolder.getHvalue();
			spGraphHolder.setHvalue(scrollX + (delta / spGraphHolder.getContent().getBoundsInLocal().getWidth()));
			event.consume();
		});

		final DoubleProperty calculatedWidth = new SimpleDoubleProperty();
		// Required width is seriesCount × (barWidth + barSpacing); with 10 series that is 10 × 25
		// = 250 px.
		calculatedWidth.bind(seriesCount.multiply(barWidth).add(seriesCount.multiply(barSpacing)));

		// Width is at least the viewport minus 2 px, so the chart fills the pane and only scrolls
		// when bars need more room.
		final DoubleBinding width = Bindings.createDoubleBinding(() -> Double.max(spGraphHolder.widthProperty().get() - 2, calculatedWidth.get()), spGraphHolder.widthProperty(),
		    calculatedWidth);
		chart.minWidthProperty().bind(width);
		chart.maxWidthProperty().bind(width);
		// Height stays 10 px below the viewport so no vertical scrollbar appears.
		chart.minHeightProperty().bind(spGraphHolder.heightProperty().subtract(10));
		chart.maxHeightProperty().bind(spGraphHolder.heightProperty().subtract(10));

		scrollPanes.put(chart, spGraphHolder);

		return spGraphHolder;
	}

	/**
	 * The Constructor of the Graph panel.
	 */
	public BarGraphPanel(final Analyzer analyzer) {
		// Assigns the static field, affecting all existing panels.
		BarGraphPanel.analyzer = analyzer;
		final CategoryAxis stackedXAxis    = new CategoryAxis();
		final NumberAxis   stackedYAxis    = new NumberAxis();

		stackedXAxis.getStyleClass().addAll("barGraph-xAxis", "barGraph-axis");
		this.stackedXAxis = stackedXAxis;

		stackedXAxis.setCategories(categories);
		stackedXAxis.setTickMarkVisible(false);

		stackedYAxis.getStyleClass().addAll("barGraph-yAxis", "barGraph-axis");
		stackedYAxis.setTickLabelGap(10);
		stackedYAxis.setTickMarkVisible(false);
		stackedYAxis.setMinorTickVisible(false);

		stackedBarChart = new StackedBarChart<String, Number>(stackedXAxis, stackedYAxis);
		stackedBarChart.getData().addListener(new StackedSeriesListener(this));
		stackedBarChart.getStyleClass().add("lineChartDataPreview");
		stackedBarChart.setLegendVisible(false);
		stackedBarChart.setHorizontalGridLinesVisible(false);
		stackedBarChart.setVerticalGridLinesVisible  (false);
		stackedBarChart.setAnimated(false);
		// Gap = (spacing × n − n × barWidth) / n + 5, i.e. spacing − barWidth + 5; e.g. spacing
		// 60, width 20 gives 45. With seriesCount 0 the division yields NaN.
		stackedBarChart.categoryGapProperty().bind(
			stackedXAxis.categorySpacingProperty().multiply(seriesCount).subtract(seriesCount.multiply(barWidth)).divide(seriesCount).add(5));

		final CategoryAxis barXAxis    = new CategoryAxis();
		final NumberAxis   barYAxis    = new NumberAxis();

		barXAxis.getStyleClass().addAll("barGraph-xAxis", "barGraph-axis");
		this.barXAxis = barXAxis;

		barXAxis.setTickMarkVisible(false);

		barYAxis.getStyleClass().addAll("barGraph-yAxis", "barGraph-axis");
		barYAxis.setMinorTickVisible(false);
		barYAxis.setTickMarkVisible(false);
		barYAxis.setTickLabelGap(10);

		barChart = new BarChart<String, Number>(barXAxis, barYAxis);
		barChart.getData().addListener(new BarSeriesListener(this));
		barChart.getStyleClass().add("lineChartDataPreview");
		barChart.setAnimated(false);
		barChart.setBarGap(0);
		barChart.setLegendVisible(false);
		barChart.setHorizontalGridLinesVisible(false);
		barChart.setVerticalGridLinesVisible(false);
		barChart.categoryGapProperty().bind(barXAxis.categorySpacingProperty().multiply(seriesCount).subtract(seriesCount.multiply(barWidth)).divide(seriesCount).add(5));
	}
}
