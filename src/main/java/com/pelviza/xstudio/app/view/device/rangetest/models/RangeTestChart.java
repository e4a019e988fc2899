/*
 * Draws a live JavaFX line chart of local RSSI, remote RSSI and success percentage against
 * wall-clock time, and exports the session as text rows. The base chart holds all three series on
 * a time axis and a shifted RSSI axis. A second, empty chart stacked over it only draws the
 * percentage axis on the right, and its hidden time axis is bound to the base one. Incoming points
 * move the time axis to follow the chosen time window until a pan or zoom sets `timeWindow` to
 * null, and a click on a window label restores following. A row below holds a custom legend that
 * toggles series and the time window selector.
 */
package com.pelviza.xstudio.app.view.device.rangetest.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.TimeUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.gillius.jfxutils.chart.ChartPanManager;
import org.gillius.jfxutils.chart.JFXChartUtil;

public class RangeTestChart extends VBox {
	
	public static final String STYLE_TRANSPARENT_CHART = "transparent-chart";
	/**
	 * Unlike the other style constants, this one is a CSS selector with a leading dot, because it
	 * is passed to `lookup` to find the plot background region rather than added as a style class.
	 */
	public static final String STYLE_CHART_BACKGROUND = ".chart-plot-background";
	public static final String STYLE_CHART_LEGEND = "chart-legend";
	public static final String STYLE_CHART_LEGEND_ITEM = "chart-legend-item";
	public static final String STYLE_CHART_LEGEND_ITEM_SYMBOL = "chart-legend-item-symbol";
	public static final String STYLE_CHART_LINE_SYMBOL = "chart-line-symbol";
	public static final String STYLE_CHART_SERIES_LINE = "chart-series-line";
	
	public static final String STYLE_DEFAULT_COLOR0 = "default-color0";
	public static final String STYLE_DEFAULT_COLOR1 = "default-color1";
	public static final String STYLE_DEFAULT_COLOR2 = "default-color2";
	
	public static final String STYLE_CHART_LEGEND_ITEM_UNCHECKED = "unchecked";

	public static final String STYLE_TIME_WINDOW = "time-window";
	public static final String STYLE_TIME_WINDOW_SELECTED = STYLE_TIME_WINDOW + "-selected";
	
	/**
	 * Tick labels on the time axis show only hours, minutes and seconds, while export rows use the
	 * full ISO 8601 form with a zone offset.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat DATE_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	
	/**
	 * The base chart's width is the pane width minus these two values, 80 in total. For example,
	 * an 800 px wide pane gives a 720 px base chart, which leaves room for the percentage axis of
	 * the overlay chart.
	 */
	private static final double Y_AXIS_WIDTH = 60;
	private static final double Y_AXIS_SEPARATION = 20;
	
	/**
	 * Milliseconds of padding put before the first point and after the newest point on the time
	 * axis.
	 */
	public static final int BUFFER_TIME = 1000;
	private static final int TICK_UNIT = 10;
	private static final int LOWER_BOUND = 0;
	/**
	 * The RSSI axis always spans 0 to 100, and RSSI values are plotted as value plus 110. A
	 * reading of -70 dBm is drawn at 40 and labelled -70, so the visible range is -110 to -10 dBm.
	 */
	private static final int UPPER_BOUND = 100;
	private static final int REAL_UPPER_BOUND = 110;
	
	private StackPane stackPane;
	private LineChart<Number, Number> baseChart;
	private LineChart<Number, Number> successChart;
	
	private NumberAxis timeAxis;
	private NumberAxis rssiAxis;
	
	private XYChart.Series<Number, Number> localRssiSeries;
	private XYChart.Series<Number, Number> remoteRssiSeries;
	private XYChart.Series<Number, Number> percentageSeries;
	
	/**
	 * Null means manual mode after a pan or zoom. In that mode, new points leave the time axis
	 * untouched.
	 */
	private TimeWindow timeWindow = TimeWindow.MAX;

	/**
	 * Kept so that `setManualWindow` can clear the selected style on all window labels without
	 * reaching into the selector box.
	 */
	private List<Label> timeWindowLabels = new ArrayList<>();

	/**
	 * Time of the first point since construction or the last clear, minus `BUFFER_TIME`. It is
	 * null until that point arrives, and the MAX window uses it as the fixed left edge.
	 */
	private Long prevLowerBound;

	/**
	 * The upper bound set by the last point added while a window was active, or by the last
	 * window choice. It stays 0 until then.
	 */
	private long lastUpperBound;
	

	/**
	 * One export row. Any field may be null when no series had a point at that rounded timestamp.
	 */
	class CsvEntry {
		Integer localRssi;
		Integer remoteRssi;
		Double percentage;
		
		/**
		 * True only when all three values are present. `getSessionData` uses this to decide which
		 * rows to merge.
		 */
		boolean isComplete() {
			if(localRssi != null && remoteRssi != null && percentage != null) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public RangeTestChart() {
		// Initialize base component.
		setAlignment(Pos.CENTER);

		// Create stack pane for the chart.
		stackPane = new StackPane();
		stackPane.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(stackPane);
		VBox.setVgrow(stackPane, Priority.ALWAYS);
		
		// Create series.
		localRssiSeries = new XYChart.Series<>();
		localRssiSeries.setName(XStudioAddon.getBundle().getString("rangetest.local_rssi"));
		remoteRssiSeries = new XYChart.Series<>();
		remoteRssiSeries.setName(XStudioAddon.getBundle().getString("rangetest.remote_rssi"));
		percentageSeries = new XYChart.Series<>();
		percentageSeries.setName(XStudioAddon.getBundle().getString("rangetest.percentage"));
		
		// Create charts.
		timeAxis = new NumberAxis();
		timeAxis.setLabel(XStudioAddon.getBundle().getString("rangetest.unit_time"));
		timeAxis.setAutoRanging(false);
		timeAxis.setTickUnit(timeWindow.tickUnit);
		// Both bounds are set to now, so the time axis starts with an empty span until the first
		// point sets a real lower bound.
		timeAxis.setLowerBound(System.currentTimeMillis());
		timeAxis.setUpperBound(System.currentTimeMillis());
		timeAxis.setTickLabelFormatter(new StringConverter<Number>() {
			@Override
			public String toString(Number value) {
				return DATE_FORMAT.format(new Date(value.longValue()));
			}
			@Override
			public Number fromString(String string) {
				return null;
			}
		});

		rssiAxis = new NumberAxis();
		rssiAxis.setLabel(XStudioAddon.getBundle().getString("rangetest.unit_rssi"));
		rssiAxis.setAutoRanging(false);
		rssiAxis.setLowerBound(LOWER_BOUND);
		rssiAxis.setUpperBound(UPPER_BOUND);
		rssiAxis.setTickUnit(TICK_UNIT);
		// RSSI values are plotted shifted by REAL_UPPER_BOUND, so shift them back for the labels.
		rssiAxis.setTickLabelFormatter(new StringConverter<Number>() {
			@Override
			public String toString(Number value) {
				return String.valueOf(value.intValue() - REAL_UPPER_BOUND);
			}
			@Override
			public Number fromString(String string) {
				return null;
			}
		});

		baseChart = new LineChart<>(timeAxis, rssiAxis);
		baseChart.getData().add(localRssiSeries);
		baseChart.getData().add(remoteRssiSeries);
		baseChart.getData().add(percentageSeries);
		baseChart.setLegendVisible(false);
		// The three bindings fix the base chart to the reduced width, so it does not stretch
		// underneath the overlay's right-hand axis.
		baseChart.minWidthProperty().bind(widthProperty().subtract(Y_AXIS_WIDTH + Y_AXIS_SEPARATION));
		baseChart.prefWidthProperty().bind(widthProperty().subtract(Y_AXIS_WIDTH + Y_AXIS_SEPARATION));
		baseChart.maxWidthProperty().bind(widthProperty().subtract(Y_AXIS_WIDTH + Y_AXIS_SEPARATION));

		// Hidden time axis.
		NumberAxis hiddenTimeAxis = new NumberAxis();
		hiddenTimeAxis.setLabel(((NumberAxis)baseChart.getXAxis()).getLabel());
		hiddenTimeAxis.setAutoRanging(false);
		hiddenTimeAxis.setVisible(false);
		hiddenTimeAxis.setOpacity(0);
		// Binding range and tick unit makes the overlay's plot area line up with the base chart as
		// the base time axis moves, while the axis itself stays invisible.
		hiddenTimeAxis.lowerBoundProperty().bind(((NumberAxis)baseChart.getXAxis()).lowerBoundProperty());
		hiddenTimeAxis.upperBoundProperty().bind(((NumberAxis)baseChart.getXAxis()).upperBoundProperty());
		hiddenTimeAxis.tickUnitProperty().bind(((NumberAxis)baseChart.getXAxis()).tickUnitProperty());
		
		// Percentage Y-axis.
		NumberAxis successAxis = new NumberAxis();
		successAxis.setLabel(XStudioAddon.getBundle().getString("rangetest.unit_success"));
		successAxis.setAutoRanging(false);
		successAxis.setLowerBound(LOWER_BOUND);
		successAxis.setUpperBound(UPPER_BOUND);
		successAxis.setTickUnit(TICK_UNIT);
		successAxis.setSide(Side.RIGHT);
		// The percentage axis is shown by an empty, see-through chart over the base chart.
		successChart = new LineChart<>(hiddenTimeAxis, successAxis);
		successChart.setVerticalZeroLineVisible(false);
		successChart.setHorizontalZeroLineVisible(false);
		successChart.setVerticalGridLinesVisible(false);
		successChart.setHorizontalGridLinesVisible(false);
		successChart.setLegendVisible(false);
		// Mouse events pass through to the base chart.
		successChart.setMouseTransparent(true);
		successChart.getStyleClass().add(STYLE_TRANSPARENT_CHART);
		
		// This call must come after both charts exist, because it adds the base chart and then the
		// overlay, and later children of a StackPane are drawn on top.
		redrawChart();

		// Add extra components.
		GridPane gridPane = new GridPane();
		gridPane.setAlignment(Pos.CENTER);
		// Columns 0 and 2 grow to take the spare width, which centres the legend in column 1 and
		// pushes the time window selector to column 3. A minimum width of negative infinity is
		// JavaFX's use-pref-size value, so the fixed columns never shrink below their content.
		ColumnConstraints column0 = new ColumnConstraints();
		column0.setHgrow(Priority.ALWAYS);
		ColumnConstraints column1 = new ColumnConstraints();
		column1.setHgrow(Priority.NEVER);
		column1.setMinWidth(Double.NEGATIVE_INFINITY);
		ColumnConstraints column2 = new ColumnConstraints();
		column2.setHgrow(Priority.ALWAYS);
		ColumnConstraints column3 = new ColumnConstraints();
		column3.setHgrow(Priority.NEVER);
		column3.setMinWidth(Double.NEGATIVE_INFINITY);
		gridPane.getColumnConstraints().addAll(column0, column1, column2, column3);
		gridPane.add(createLegend(), 1, 0);
		gridPane.add(createTimeWindow(), 3, 0);
		getChildren().add(gridPane);
	}
	
	/**
	 * Rebuilds the stack pane with the base chart first and the overlay last. Each call creates a
	 * new pan manager and a new zoom setup on the base chart.
	 */
	public void redrawChart() {
		stackPane.getChildren().clear();
		stackPane.getChildren().add(baseChart);
		
		ChartPanManager panner = new ChartPanManager(baseChart);
		// A drag that passes this filter pans the view and also switches the chart to manual mode,
		// so following the latest data stops.
		panner.setMouseFilter(mouseEvent -> {
			// Allow pan on secondary button or primary button with shortcut key.
			if (mouseEvent.getButton() == MouseButton.SECONDARY || (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.isShortcutDown())) {
				// Let it through.
				setManualWindow();
			} else {
				// Otherwise consume it here.
				mouseEvent.consume();
			}
		});
		panner.start();
		// Zooming takes a plain primary drag. A primary drag with the shortcut key is left to the
		// pan filter, and any other button is consumed. A zoom also switches to manual mode.
		JFXChartUtil.setupZooming(baseChart, mouseEvent -> {
			if (mouseEvent.getButton() != MouseButton.PRIMARY || mouseEvent.isShortcutDown()) {
				mouseEvent.consume();
			} else {
				setManualWindow();
			}
		});
		stackPane.getChildren().add(successChart);
	}

	/**
	 * Resetting `prevLowerBound` makes the next point re-anchor the axis's left edge. The time
	 * window and the current axis bounds are not changed here.
	 */
	public void clearData() {
		localRssiSeries.getData().clear();
		remoteRssiSeries.getData().clear();
		percentageSeries.getData().clear();
		prevLowerBound = null;
	}
	
	/**
	 * Adds a point at the current time to the local or remote series, stored shifted by
	 * `REAL_UPPER_BOUND`. Its node is a hover marker that shows the unshifted dBm value.
	 */
	public void addRssiData(int newValue, boolean local) {
		// Only the first point after construction or a clear sets the left edge. After that, the
		// MAX window keeps that edge fixed.
		if(prevLowerBound == null) {
			prevLowerBound = System.currentTimeMillis() - BUFFER_TIME;
			timeAxis.setLowerBound(prevLowerBound);
		}
		// MAX moves only the right edge, to now plus 1000 ms. MINUTE and HOUR also move the left
		// edge to now minus 60000 or 3600000 ms. In manual mode, with a null window, neither edge
		// moves.
		if(timeWindow != null) {
			lastUpperBound = System.currentTimeMillis() + BUFFER_TIME;
			timeAxis.setUpperBound(lastUpperBound);
			if(timeWindow != TimeWindow.MAX) {
				timeAxis.setLowerBound(System.currentTimeMillis() - timeWindow.range);
			}
		}
		long time = System.currentTimeMillis();
		XYChart.Data<Number, Number> data = new XYChart.Data<>(time, newValue + (REAL_UPPER_BOUND));
		// Local points take colour class 0 and remote points class 1, matching the legend symbols.
		data.setNode(new ChartHoveredNode(newValue, XStudioAddon.getBundle().getString("rangetest.dbm"), time,
				(Region)baseChart.lookup(STYLE_CHART_BACKGROUND), local ? STYLE_DEFAULT_COLOR0 : STYLE_DEFAULT_COLOR1,
				STYLE_CHART_LINE_SYMBOL, STYLE_CHART_SERIES_LINE));
		if(local) {
			localRssiSeries.getData().add(data);
		} else {
			remoteRssiSeries.getData().add(data);
		}

		// If the legend has hidden this series, the new point starts hidden too. This keeps every
		// point's visibility in step with the series, which the legend's flip-each-point toggle
		// depends on.
		if((local && !localRssiSeries.getNode().isVisible()) || (!local && !remoteRssiSeries.getNode().isVisible())) {
			data.getNode().setVisible(false);
		}
	}

	/**
	 * Works like `addRssiData`, but the percentage is plotted unshifted on the shared 0 to 100
	 * scale, with colour class 2.
	 */
	public void addPercentageData(double newValue) {
		if(prevLowerBound == null) {
			prevLowerBound = System.currentTimeMillis() - BUFFER_TIME;
			timeAxis.setLowerBound(prevLowerBound);
		}
		if(timeWindow != null) {
			lastUpperBound = System.currentTimeMillis() + BUFFER_TIME;
			timeAxis.setUpperBound(lastUpperBound);
			if(timeWindow != TimeWindow.MAX) {
				timeAxis.setLowerBound(System.currentTimeMillis() - timeWindow.range);
			}
		}
		// Plot 100% slightly below the upper bound; the real value is kept as extra value.
		double data = newValue;
		if(newValue == 100) {
			data = 99.5;
		}
		long time = System.currentTimeMillis();
		XYChart.Data<Number, Number> point = new XYChart.Data<>(time, data);
		// The export reads this extra value instead of the Y value, so a plotted 99.5 is written
		// out as 100.0. The value is boxed as a Double, which the cast in `getSessionData` depends
		// on.
		point.setExtraValue(newValue);
		point.setNode(new ChartHoveredNode(newValue, "%", time,
				(Region)baseChart.lookup(STYLE_CHART_BACKGROUND), STYLE_DEFAULT_COLOR2,
				STYLE_CHART_LINE_SYMBOL, STYLE_CHART_SERIES_LINE));
		percentageSeries.getData().add(point);

		if(!percentageSeries.getNode().isVisible()) {
			point.getNode().setVisible(false);
		}
	}
	
	/**
	 * Builds the export text as a header line and then one line per rounded timestamp, in
	 * ascending time order because the map is a TreeMap. Points from different series are merged
	 * when their timestamps round to the same key.
	 */
	public String getSessionData() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(XStudioAddon.getBundle().getString("rangetest.export.data_header"));
		buffer.append("\n");
		
		Map<Long, CsvEntry> data = new TreeMap<>();
		CsvEntry entry;
		// Local points create fresh entries, so when two local points round to the same key, the
		// later one replaces the earlier. Remote and percentage points are merged into any
		// existing entry.
		for(XYChart.Data<Number, Number> point : localRssiSeries.getData()) {
			entry = new CsvEntry();
			// Undoes the plotting shift, so a stored 40 becomes -70.
			entry.localRssi = (point.getYValue().intValue() - REAL_UPPER_BOUND);
			data.put(TimeUtils.roundMillis(point.getXValue().longValue()), entry);
		}
		
		long time;
		for(XYChart.Data<Number, Number> point : remoteRssiSeries.getData()) {
			time = TimeUtils.roundMillis(point.getXValue().longValue());
			entry = data.get(time);
			if(entry == null) {
				entry = new CsvEntry();
			}
			entry.remoteRssi = (point.getYValue().intValue() - REAL_UPPER_BOUND);
			data.put(time, entry);
		}

		for(XYChart.Data<Number, Number> point : percentageSeries.getData()) {
			time = TimeUtils.roundMillis(point.getXValue().longValue());
			entry = data.get(time);
			if(entry == null) {
				entry = new CsvEntry();
			}
			entry.percentage = (Double)point.getExtraValue();
			data.put(time, entry);
		}
		
		CsvEntry nextEntry;
		Iterator<Long> iterator = data.keySet().iterator();
		// An incomplete entry takes the missing fields from the next entry if that entry is also
		// incomplete. If this completes it, or takes all of the next entry's fields, the next
		// entry is removed. Either way the next entry
		// is consumed, so it is never itself filled from the one after it.
		while(iterator.hasNext()) {
			// Only `iterator.remove` changes the map during this loop, so reading entries with
			// `get` here does not break the iteration.
			entry = data.get(iterator.next());
			if(!entry.isComplete()) {
				if(iterator.hasNext()) {
					nextEntry = data.get(iterator.next());
					if(!nextEntry.isComplete()) {
						// Absorbed means no field is set in both entries. For example, {local -70}
						// followed by {remote -65} is absorbed: the first entry gains remote -65
						// and the second is dropped. For {local -70} followed by {local -72,
						// percentage 90}, both have local, so the first gains percentage 90 but
						// the second entry stays.
						boolean absorbed = (nextEntry.localRssi == null || entry.localRssi == null)
								&& (nextEntry.remoteRssi == null || entry.remoteRssi == null)
								&& (nextEntry.percentage == null || entry.percentage == null);
						if(entry.localRssi == null && nextEntry.localRssi != null) {
							entry.localRssi = nextEntry.localRssi;
						}
						if(entry.remoteRssi == null && nextEntry.remoteRssi != null) {
							entry.remoteRssi = nextEntry.remoteRssi;
						}
						if(entry.percentage == null && nextEntry.percentage != null) {
							entry.percentage = nextEntry.percentage;
						}
						if(entry.isComplete() || absorbed) {
							// This removes the key last returned by the iterator, which is the
							// next entry's key, not the current one.
							iterator.remove();
						}
					}
				}
			}
		}
		
		for(Long k : data.keySet()) {
			entry = data.get(k);
			// The four values are passed as strings, so MessageFormat applies no locale number
			// formatting to them. A missing value becomes an empty field.
			buffer.append(MessageFormat.format(XStudioAddon.getBundle().getString("rangetest.export.data_entry"),
					DATE_FORMAT_FULL.format(new Date(k)),
					entry.localRssi != null ? String.valueOf(entry.localRssi) : "",
					entry.remoteRssi != null ? String.valueOf(entry.remoteRssi) : "",
					entry.percentage != null ? String.valueOf(entry.percentage) : ""));
			buffer.append("\n");
		}
		
		return buffer.toString();
	}

	/**
	 * Updates the time window of the chart with the given value.
	 *
	 * @param timeWindow The value of the time window.
	 */
	private void updateTimeWindow(TimeWindow timeWindow) {
		this.timeWindow = timeWindow;
		lastUpperBound = System.currentTimeMillis() + BUFFER_TIME;
		timeAxis.setUpperBound(lastUpperBound);
		// MAX uses the first-point edge, or now if there is no data yet. For HOUR, the left edge
		// is `lastUpperBound` minus 3600000, so the visible span includes the 1000 ms padding on
		// the right.
		timeAxis.setLowerBound(timeWindow == TimeWindow.MAX ? (prevLowerBound == null ? System.currentTimeMillis() : prevLowerBound) : (lastUpperBound - timeWindow.range));
		timeAxis.setTickUnit(timeWindow.tickUnit);
		// Restores the RSSI axis to 0 to 100, undoing any vertical change from a zoom.
		rssiAxis.setLowerBound(LOWER_BOUND);
		rssiAxis.setUpperBound(UPPER_BOUND);
	}
	
	/**
	 * Builds a custom legend to replace the chart's built-in one, which is hidden. Clicking a
	 * symbol flips the visibility of the series line and of each point node, and toggles the
	 * unchecked style on the symbol.
	 */
	private Node createLegend() {
		HBox hbox = new HBox();
		hbox.getStyleClass().add(STYLE_CHART_LEGEND);
		hbox.setMaxWidth(Double.NEGATIVE_INFINITY);
		
		Label local = new Label(XStudioAddon.getBundle().getString("rangetest.local_rssi"));
		local.getStyleClass().add(STYLE_CHART_LEGEND_ITEM);
		Region localRegion = new Region();
		localRegion.getStyleClass().addAll(STYLE_CHART_LEGEND_ITEM_SYMBOL, STYLE_CHART_LINE_SYMBOL, STYLE_DEFAULT_COLOR0);
		localRegion.setOnMouseClicked(event -> {
			localRssiSeries.getData().forEach(data -> data.getNode().setVisible(!data.getNode().isVisible()));
			localRssiSeries.getNode().setVisible(!localRssiSeries.getNode().isVisible());
			if(!localRegion.getStyleClass().contains(STYLE_CHART_LEGEND_ITEM_UNCHECKED)) {
				localRegion.getStyleClass().add(STYLE_CHART_LEGEND_ITEM_UNCHECKED);
			} else {
				localRegion.getStyleClass().remove(STYLE_CHART_LEGEND_ITEM_UNCHECKED);
			}
		});
		local.setGraphic(localRegion);
		hbox.getChildren().add(local);

		Label remote = new Label(XStudioAddon.getBundle().getString("rangetest.remote_rssi"));
		remote.getStyleClass().add(STYLE_CHART_LEGEND_ITEM);
		Region remoteRegion = new Region();
		remoteRegion.getStyleClass().addAll(STYLE_CHART_LEGEND_ITEM_SYMBOL, STYLE_CHART_LINE_SYMBOL, STYLE_DEFAULT_COLOR1);
		remoteRegion.setOnMouseClicked(event -> {
			remoteRssiSeries.getData().forEach(data -> data.getNode().setVisible(!data.getNode().isVisible()));
			remoteRssiSeries.getNode().setVisible(!remoteRssiSeries.getNode().isVisible());
			if(!remoteRegion.getStyleClass().contains(STYLE_CHART_LEGEND_ITEM_UNCHECKED)) {
				remoteRegion.getStyleClass().add(STYLE_CHART_LEGEND_ITEM_UNCHECKED);
			} else {
				remoteRegion.getStyleClass().remove(STYLE_CHART_LEGEND_ITEM_UNCHECKED);
			}
		});
		remote.setGraphic(remoteRegion);
		hbox.getChildren().add(remote);

		Label percentage = new Label(XStudioAddon.getBundle().getString("rangetest.percentage"));
		percentage.getStyleClass().add(STYLE_CHART_LEGEND_ITEM);
		Region percentageRegion = new Region();
		percentageRegion.getStyleClass().addAll(STYLE_CHART_LEGEND_ITEM_SYMBOL, STYLE_CHART_LINE_SYMBOL, STYLE_DEFAULT_COLOR2);
		percentageRegion.setOnMouseClicked(event -> {
			percentageSeries.getData().forEach(data -> data.getNode().setVisible(!data.getNode().isVisible()));
			percentageSeries.getNode().setVisible(!percentageSeries.getNode().isVisible());
			if(!percentageRegion.getStyleClass().contains(STYLE_CHART_LEGEND_ITEM_UNCHECKED)) {
				percentageRegion.getStyleClass().add(STYLE_CHART_LEGEND_ITEM_UNCHECKED);
			} else {
				percentageRegion.getStyleClass().remove(STYLE_CHART_LEGEND_ITEM_UNCHECKED);
			}
		});
		percentage.setGraphic(percentageRegion);
		hbox.getChildren().add(percentage);

		return hbox;
	}
	
	/**
	 * Creates a graphic node to choose the time window with.
	 *
	 * @return The created graphic node.
	 */
	private Node createTimeWindow() {
		HBox hbox = new HBox(5);
		hbox.setAlignment(Pos.CENTER);

		// Adds one label per TimeWindow constant in declaration order, with a vertical separator
		// after each label.
		for(TimeWindow window : TimeWindow.values()) {

			// Create time window label.
			Label label = new Label(window.text);
			label.setUserData(window);
			label.getStyleClass().add(STYLE_TIME_WINDOW);
			label.setOnMouseClicked(event -> {
				// First update the time window of the chart.
				updateTimeWindow(window);

				// Then loop through other labels to apply or remove the selected
				// style class.
				for (Node node : hbox.getChildren()) {
					if (!(node instanceof Label)) {
						continue;
					}
					Label auxLabel = (Label)node;
					// Labels are compared by identity. Clicking the already selected label keeps
					// its style, and every other label loses the selected style.
					if (auxLabel.equals(label) && !auxLabel.getStyleClass().contains(STYLE_TIME_WINDOW_SELECTED)) {
						auxLabel.getStyleClass().add(STYLE_TIME_WINDOW_SELECTED);
					} else if (!auxLabel.equals(label)) {
						auxLabel.getStyleClass().remove(STYLE_TIME_WINDOW_SELECTED);
					}
				}
			});

			timeWindowLabels.add(label);
			// Create vertical separator.
			Separator separator = new Separator(Orientation.VERTICAL);
			// Add the label and the separator to the box.
			hbox.getChildren().addAll(label, separator);
		}

		// Remove the last separator added.
		hbox.getChildren().remove(hbox.getChildren().size() - 1);

		// Set the time window label corresponding to the current value as
		// selected.
		hbox.getChildren().stream().filter(node -> node instanceof Label && ((Label)node).getText().equals(TimeWindow.MAX.text)).findFirst()
				.ifPresent(node -> node.getStyleClass().add(STYLE_TIME_WINDOW_SELECTED));

		return hbox;
	}

	/**
	 * Enters manual mode. The add methods stop moving the time axis until a window label is
	 * clicked again.
	 */
	private void setManualWindow() {
		timeWindow = null;

		timeWindowLabels.forEach(label -> {
			label.getStyleClass().remove(STYLE_TIME_WINDOW_SELECTED);
		});
	}
}
