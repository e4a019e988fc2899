/*
 * Draws the spectrum view by stacking three charts over one fixed y range: a bar chart for current
 * values, a scatter chart for max and min, and a line chart for averages. The four series are
 * owned by the ChannelSeries passed in, and their data is updated there, so these charts redraw
 * without this class touching them again. Only the bar chart shows axes, and the two upper layers
 * are given transparent styling so the bars show through. Clicks that land on the top line chart
 * are passed down to the bar under the pointer. A custom legend row below the charts toggles each
 * series on and off.
 */
package com.pelviza.xstudio.app.view.device.spectrum.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class SpectrumAnalyzerChart extends VBox {

	// Constants.
	private static final String STYLE_CHART_BAR = "chart-bar";
	private static final String STYLE_CHART_SYMBOL = "chart-symbol";
	private static final String STYLE_BAR_LEGEND_SYMBOL = "bar-legend-symbol";

	/**
	 * The axis works in shifted units, not raw dBm: ChannelSeries adds its lower bound to every
	 * value before plotting, so with a lower bound of 110 a reading of -70 is plotted at 40,
	 * inside the 0 to 140 range.
	 */
	private static final int TICK_UNIT = 10;
	private static final int LOWER_BOUND = 0;
	private static final int UPPER_BOUND = 140;

	// Variables.
	private BarChart<String, Number> barChart;
	private LineChart<String, Number> lineChart;
	private ScatterChart<String, Number> scatterChart;

	private ChannelSeries channels;

	private StackPane stackPane;

	public SpectrumAnalyzerChart(ChannelSeries channels) {
		this.channels = channels;

		setAlignment(Pos.CENTER);

		stackPane = new StackPane();
		stackPane.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(stackPane);
		VBox.setVgrow(stackPane, Priority.ALWAYS);

		// The x axes of all three charts get the same label and end margin so the categories fall
		// at the same horizontal positions in each layer.
		final CategoryAxis xAxis1 = new CategoryAxis();		
		xAxis1.setLabel(XStudioAddon.getBundle().getString("spectrum.channels"));
		xAxis1.setEndMargin(0);

		NumberAxis yAxis1 = new NumberAxis();
		yAxis1.setLabel(XStudioAddon.getBundle().getString("spectrum.dbm"));
		yAxis1.setAutoRanging(false);
		yAxis1.setLowerBound(LOWER_BOUND);
		yAxis1.setUpperBound(UPPER_BOUND);
		yAxis1.setTickUnit(TICK_UNIT);
		yAxis1.setTickLabelFormatter(new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				// Undoes the shift for display, e.g. the tick at 40 with a lower bound of 110 is
				// labelled 40 - 110 = -70.
				return String.valueOf((object.intValue() - channels.getLowerBound()));
			}
			@Override
			public Number fromString(String string) {
				return null;
			}
		});

		// Create the bar chart.
		barChart = new BarChart<>(xAxis1, yAxis1);
		barChart.getData().add(channels.getCurrentSeries());
		barChart.setAnimated(false);
		barChart.setLegendVisible(false);
		barChart.setCategoryGap(0);

		CategoryAxis xAxis2 = new CategoryAxis();		
		xAxis2.setLabel(XStudioAddon.getBundle().getString("spectrum.channels"));
		xAxis2.setEndMargin(0);
		// The axis is hidden but still takes layout space, so this chart's plot area keeps the
		// same size and offset as the bar chart underneath.
		xAxis2.setVisible(false);
		xAxis2.setOpacity(0);

		NumberAxis yAxis2 = new NumberAxis();
		yAxis2.setLabel(XStudioAddon.getBundle().getString("spectrum.dbm"));
		yAxis2.setAutoRanging(false);
		yAxis2.setLowerBound(LOWER_BOUND);
		yAxis2.setUpperBound(UPPER_BOUND);
		yAxis2.setTickUnit(TICK_UNIT);
		yAxis2.setVisible(false);
		yAxis2.setOpacity(0);

		// Create the line chart.
		lineChart = new LineChart<>(xAxis2, yAxis2);
		lineChart.getData().add(channels.getAvgSeries());
		lineChart.setVerticalZeroLineVisible(false);
		lineChart.setHorizontalZeroLineVisible(false);
		lineChart.setVerticalGridLinesVisible(false);
		lineChart.setHorizontalGridLinesVisible(false);
		lineChart.setLegendVisible(false);
		lineChart.setAnimated(false);

		// Forward clicks on the line chart to the bar under the pointer.
		lineChart.setOnMouseClicked(e -> {
			for (XYChart.Data<String, Number> data : channels.getCurrentSeries().getData()) {
				Node node = data.getNode();
				if (node.contains(node.screenToLocal(e.getScreenX(), e.getScreenY()))) {
					node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, e.getSceneX(),
							e.getSceneY(), e.getScreenX(), e.getScreenY(), e.getButton(),
							e.getClickCount(), e.isShiftDown(), e.isControlDown(), e.isAltDown(),
							e.isMetaDown(), e.isPrimaryButtonDown(), e.isMiddleButtonDown(),
							e.isSecondaryButtonDown(), e.isSynthesized(), e.isPopupTrigger(),
							e.isStillSincePress(),e.getPickResult()));
					break;
				}
			}
		});

		lineChart.getStyleClass().add("transparent-chart");

		CategoryAxis xAxis3 = new CategoryAxis();		
		xAxis3.setLabel(XStudioAddon.getBundle().getString("spectrum.channels"));
		xAxis3.setEndMargin(0);
		xAxis3.setVisible(false);
		xAxis3.setOpacity(0);

		final NumberAxis yAxis3 = new NumberAxis();
		yAxis3.setLabel(XStudioAddon.getBundle().getString("spectrum.dbm"));
		yAxis3.setAutoRanging(false);
		yAxis3.setLowerBound(LOWER_BOUND);
		yAxis3.setUpperBound(UPPER_BOUND);
		yAxis3.setTickUnit(TICK_UNIT);
		yAxis3.setVisible(false);
		yAxis3.setOpacity(0);

		// Create the scatter chart.
		scatterChart = new ScatterChart<>(xAxis3, yAxis3);
		// Max and min share one scatter chart; as its first and second series they take the
		// chart's first and second default colours, which the legend symbols below copy.
		scatterChart.getData().add(channels.getMaxSeries());
		scatterChart.getData().add(channels.getMinSeries());
		scatterChart.setVerticalZeroLineVisible(false);
		scatterChart.setHorizontalZeroLineVisible(false);
		scatterChart.setVerticalGridLinesVisible(false);
		scatterChart.setHorizontalGridLinesVisible(false);
		scatterChart.setLegendVisible(false);
		// Lets pointer events pass through the scatter layer so it never blocks them from the
		// charts around it.
		scatterChart.setMouseTransparent(true);
		scatterChart.getStyleClass().add("transparent-chart");

		// Initialize the chart.
		redrawChart();

		createLegend();
	}

	/**
	 * Rebuilds the stack in a fixed z-order, from bottom to top: bars, then max and min markers,
	 * then the average line. The line chart must stay on top because the average hover nodes live
	 * on it and the click forwarding above depends on it being the layer that receives clicks.
	 */
	public void redrawChart() {
		stackPane.getChildren().clear();

		stackPane.getChildren().add(barChart);
		stackPane.getChildren().add(scatterChart);
		stackPane.getChildren().add(lineChart);
	}

	/**
	 * Every chart hides its own legend, so this one is built by hand with the same style classes
	 * as the built-in legend. Each symbol click flips the visibility of every data node in its
	 * series one by one, and adds the "unchecked" style class if it is absent or removes it if
	 * present.
	 */
	private void createLegend() {
		HBox legend = new HBox();
		legend.getStyleClass().add("chart-legend");
		legend.setMaxWidth(Region.USE_PREF_SIZE);
		getChildren().add(legend);

		Label currentLabel = new Label(XStudioAddon.getBundle().getString("spectrum.current_value"));
		currentLabel.getStyleClass().add("chart-legend-item");
		Region currentSymbol = new Region();
		currentSymbol.getStyleClass().addAll("chart-legend-item-symbol",
				STYLE_CHART_BAR, STYLE_BAR_LEGEND_SYMBOL, "default-color0");
		currentSymbol.setOnMouseClicked(e -> {
			channels.getCurrentSeries().getData().forEach(x -> x.getNode().setVisible(!x.getNode().isVisible()));
			if (!currentSymbol.getStyleClass().contains("unchecked"))
				currentSymbol.getStyleClass().add("unchecked");
			else
				currentSymbol.getStyleClass().remove("unchecked");
		});
		currentLabel.setGraphic(currentSymbol);
		legend.getChildren().add(currentLabel);

		Label avgLabel = new Label(XStudioAddon.getBundle().getString("spectrum.average_value"));
		avgLabel.getStyleClass().add("chart-legend-item");
		final Region avgSymbol = new Region();
		avgSymbol.getStyleClass().addAll("chart-legend-item-symbol", "chart-line-symbol", "default-color0");
		avgSymbol.setOnMouseClicked(e -> {
			channels.getAvgSeries().getData().forEach(x -> x.getNode().setVisible(!x.getNode().isVisible()));
			// The average line is drawn by the series node itself, separate from the points, so it
			// must be toggled too or the line would remain after its points are hidden.
			channels.getAvgSeries().getNode().setVisible(!channels.getAvgSeries().getNode().isVisible());
			if (!avgSymbol.getStyleClass().contains("unchecked"))
				avgSymbol.getStyleClass().add("unchecked");
			else
				avgSymbol.getStyleClass().remove("unchecked");
		});
		avgLabel.setGraphic(avgSymbol);
		legend.getChildren().add(avgLabel);

		Label maxLabel = new Label(XStudioAddon.getBundle().getString("spectrum.max_value"));
		maxLabel.getStyleClass().add("chart-legend-item");
		final Region maxSymbol = new Region();
		maxSymbol.getStyleClass().addAll("chart-legend-item-symbol", STYLE_CHART_SYMBOL, "default-color0");
		maxSymbol.setOnMouseClicked(e -> {
			channels.getMaxSeries().getData().forEach(x -> x.getNode().setVisible(!x.getNode().isVisible()));
			if (!maxSymbol.getStyleClass().contains("unchecked"))
				maxSymbol.getStyleClass().add("unchecked");
			else
				maxSymbol.getStyleClass().remove("unchecked");
		});
		maxLabel.setGraphic(maxSymbol);
		legend.getChildren().add(maxLabel);

		Label minLabel = new Label(XStudioAddon.getBundle().getString("spectrum.min_value"));
		minLabel.getStyleClass().add("chart-legend-item");
		final Region minSymbol = new Region();
		// Uses the second default colour so the legend matches the min series, which is the second
		// series added to the scatter chart.
		minSymbol.getStyleClass().addAll("chart-legend-item-symbol", STYLE_CHART_SYMBOL, "default-color1");
		minSymbol.setOnMouseClicked(e -> {
			channels.getMinSeries().getData().forEach(x -> x.getNode().setVisible(!x.getNode().isVisible()));
			if (!minSymbol.getStyleClass().contains("unchecked"))
				minSymbol.getStyleClass().add("unchecked");
			else
				minSymbol.getStyleClass().remove("unchecked");
		});
		minLabel.setGraphic(minSymbol);
		legend.getChildren().add(minLabel);
	}
}
