/*
 * Plots instantaneous and average transfer-ratio samples against wall-clock milliseconds in an
 * area chart, with a custom legend that hides or shows each series and a row of time-window
 * selectors. addData stamps both values with the current time, appends them and slides the time
 * axis according to the selected window. updateTimeWindow re-applies the bounds when a window
 * label is clicked, while panning or zooming calls setManualWindow so that addData stops moving
 * the axis. prevLowerBound marks the first sample since construction or clearData, and
 * lastUpperBound marks the newest sample; the MAX window uses both. getSessionData merges the two
 * series by rounded timestamp into export text.
 */
package com.pelviza.xstudio.app.view.device.throughput.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.TimeUtils;
import com.pelviza.xstudio.app.view.device.rangetest.models.ChartHoveredNode;
import com.pelviza.xstudio.app.view.device.rangetest.models.RangeTestChart;
import com.pelviza.xstudio.app.view.device.rangetest.models.TimeWindow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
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

/**
 * Class that contains all the logic to draw and update a throughput Chart.
 */
public class ThroughputChart extends VBox {
	
	/**
	 * Holds only the chart; redrawChart empties it and re-adds the chart.
	 */
	private StackPane stackPane;
	
	private AreaChart<Number,Number> areaChart;
	
	private NumberAxis timeAxis;
	private NumberAxis transferRatioAxis;
	
	private XYChart.Series<Number, Number> transferRatioSeries;
	private XYChart.Series<Number, Number> avgTransferRatioSeries;
	
	/**
	 * Time of the first sample since construction or clearData; null means no data yet, and the
	 * MAX window starts here.
	 */
	private Long prevLowerBound;
	/**
	 * Timestamp of the newest sample, read by updateTimeWindow only while prevLowerBound is
	 * non-null.
	 */
	private long lastUpperBound;
	
	/**
	 * Null means the user set the range by panning or zooming, so addData leaves the axis alone;
	 * starts as MAX, the label preselected in createTimeWindow.
	 */
	private TimeWindow timeWindow = TimeWindow.MAX;
	
	/**
	 * Kept so setManualWindow can strip the selected style from every window label.
	 */
	private List<Label> timeWindowLabels = new ArrayList<>();
	
	public ThroughputChart() {
		
		setAlignment(Pos.CENTER);
		
		stackPane = new StackPane();
		stackPane.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(stackPane);
		VBox.setVgrow(stackPane, Priority.ALWAYS);
		
		transferRatioSeries = new XYChart.Series<>();
		transferRatioSeries.setName(XStudioAddon.getBundle().getString("throughput.transfer_ratio"));
		
		avgTransferRatioSeries = new XYChart.Series<>();
		avgTransferRatioSeries.setName(XStudioAddon.getBundle().getString("throughput.avg_transfer_ratio"));
		
		timeAxis = new NumberAxis();
		timeAxis.setLabel(XStudioAddon.getBundle().getString("throughput.unit_time"));
        // Auto ranging is off so that only addData and updateTimeWindow set the bounds; both
        // bounds start at now, giving an empty range until the first sample.
        timeAxis.setAutoRanging(false);
        timeAxis.setTickUnit(timeWindow.tickUnit);
        timeAxis.setLowerBound(System.currentTimeMillis());
        timeAxis.setUpperBound(System.currentTimeMillis());
        // Axis values are epoch milliseconds, so each tick is shown as a formatted date;
        // fromString returns null, so the labels are display-only.
        timeAxis.setTickLabelFormatter(new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				return RangeTestChart.DATE_FORMAT.format(new Date(object.longValue()));
			}
			@Override
			public Number fromString(String string) {
				return null;
			}
		});
        
        transferRatioAxis = new NumberAxis();
        transferRatioAxis.setLabel(XStudioAddon.getBundle().getString("throughput.unit_ratio"));
		
        areaChart = new AreaChart<>(timeAxis, transferRatioAxis);
        areaChart.getData().add(transferRatioSeries);
        areaChart.getData().add(avgTransferRatioSeries);
        areaChart.setAnimated(false);
        areaChart.setLegendVisible(false);
        
        // Puts the chart into the stack pane and attaches the pan and zoom handlers.
        redrawChart();
		
		// The columns at 0 and 2 grow and take the spare width, while columns 1 and 3 use their
		// preferred width (NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value), so the legend and
		// the window selector keep their natural size.
		GridPane legendGridPane = new GridPane();
		legendGridPane.setAlignment(Pos.CENTER);
		ColumnConstraints growColumn1 = new ColumnConstraints();
		growColumn1.setHgrow(Priority.ALWAYS);
		ColumnConstraints fixedColumn1 = new ColumnConstraints();
		fixedColumn1.setHgrow(Priority.NEVER);
		fixedColumn1.setMinWidth(Double.NEGATIVE_INFINITY);
		ColumnConstraints growColumn2 = new ColumnConstraints();
		growColumn2.setHgrow(Priority.ALWAYS);
		ColumnConstraints fixedColumn2 = new ColumnConstraints();
		fixedColumn2.setHgrow(Priority.NEVER);
		fixedColumn2.setMinWidth(Double.NEGATIVE_INFINITY);
		legendGridPane.getColumnConstraints().addAll(growColumn1, fixedColumn1, growColumn2, fixedColumn2);
		legendGridPane.add(createLegend(), 1, 0);
		legendGridPane.add(createTimeWindow(), 3, 0);
		
		getChildren().add(legendGridPane);
	}
	
	public void redrawChart() {
		stackPane.getChildren().clear();
		stackPane.getChildren().add(areaChart);
		
		ChartPanManager panner = new ChartPanManager(areaChart);
		// Panning reacts only to a secondary-button drag or a primary drag with the shortcut key,
		// and any pan switches to a manual window; other events are consumed so the panner ignores
		// them.
		panner.setMouseFilter(mouseEvent -> {
			if (mouseEvent.getButton() == MouseButton.SECONDARY ||
					(mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.isShortcutDown()))
				setManualWindow();
			else
				mouseEvent.consume();
		});
		panner.start();
		// Zooming takes the plain primary drag, the case the pan filter rejects, so one gesture
		// never both pans and zooms; a zoom also switches to a manual window.
		JFXChartUtil.setupZooming(areaChart, mouseEvent -> {
			if (mouseEvent.getButton() == MouseButton.PRIMARY && ! mouseEvent.isShortcutDown())
				setManualWindow();
			else
				mouseEvent.consume();
			});
	}
	
	public void clearData() {
		transferRatioSeries.getData().clear();
		avgTransferRatioSeries.getData().clear();
		// With prevLowerBound reset, the next addData pins a new MAX start, and lastUpperBound is
		// ignored until then because updateTimeWindow falls back to now.
		prevLowerBound = null;
	}
	
	/**
	 * MAX spans from the first point to lastUpperBound, or is empty at now if there is none. Other windows
	 * end at lastUpperBound (or now), e.g. range 60000 and lastUpperBound 1000000 give a lower bound of
	 * 940000.
	 */
	private void updateTimeWindow(TimeWindow newTimeWindow) {
		this.timeWindow = newTimeWindow;
        // With no sample yet, the window is anchored at the current time instead of the stale
        // lastUpperBound.
        long upperBound = prevLowerBound == null ? System.currentTimeMillis() : lastUpperBound;
        timeAxis.setUpperBound(upperBound);
        timeAxis.setLowerBound(newTimeWindow == TimeWindow.MAX ?
        		prevLowerBound == null ? upperBound : prevLowerBound : upperBound - newTimeWindow.range);
        timeAxis.setTickUnit(newTimeWindow.tickUnit);
        transferRatioAxis.setAutoRanging(false);
        transferRatioAxis.setAutoRanging(true);
	}
	
	/**
	 * Creates the legend label with the information about the data series of the chart.
	 * 
	 * @return The node containing the legend information of the chart.
	 */
	private Node createLegend() {
		HBox legendBox = new HBox();
		legendBox.getStyleClass().add("chart-legend");
		legendBox.setMaxWidth(Double.NEGATIVE_INFINITY);
		
		Label transferRatioItemLabel = new Label(XStudioAddon.getBundle().getString("throughput.transfer_ratio"));
		transferRatioItemLabel.getStyleClass().add("chart-legend-item");
		Region transferRatioItemSymbol = new Region();
		transferRatioItemSymbol.getStyleClass().addAll("chart-legend-item-symbol", "chart-line-symbol", "default-color0");
		transferRatioItemSymbol.setOnMouseClicked(event -> {
			// Each point is flipped rather than set, which keeps it in step only because addData
			// hides new points while their series is hidden.
			transferRatioSeries.getData().forEach(data -> data.getNode().setVisible(!data.getNode().isVisible()));
			transferRatioSeries.getNode().setVisible(!transferRatioSeries.getNode().isVisible());
			if (!transferRatioItemSymbol.getStyleClass().contains("unchecked")) {
				transferRatioItemSymbol.getStyleClass().add("unchecked");
			} else {
				transferRatioItemSymbol.getStyleClass().remove("unchecked");
			}
		});
		
		transferRatioItemLabel.setGraphic(transferRatioItemSymbol);
		legendBox.getChildren().add(transferRatioItemLabel);
		
		Label avgTransferRatioItemLabel = new Label(XStudioAddon.getBundle().getString("throughput.avg_transfer_ratio"));
		avgTransferRatioItemLabel.getStyleClass().add("chart-legend-item");
		Region avgTransferRatioItemSymbol = new Region();
		avgTransferRatioItemSymbol.getStyleClass().addAll("chart-legend-item-symbol", "chart-line-symbol", "default-color1");
		avgTransferRatioItemSymbol.setOnMouseClicked(event -> {
			avgTransferRatioSeries.getData().forEach(data -> data.getNode().setVisible(!data.getNode().isVisible()));
			avgTransferRatioSeries.getNode().setVisible(!avgTransferRatioSeries.getNode().isVisible());
			if (!avgTransferRatioItemSymbol.getStyleClass().contains("unchecked")) {
				avgTransferRatioItemSymbol.getStyleClass().add("unchecked");
			} else {
				avgTransferRatioItemSymbol.getStyleClass().remove("unchecked");
			}
		});
		
		avgTransferRatioItemLabel.setGraphic(avgTransferRatioItemSymbol);
		legendBox.getChildren().add(avgTransferRatioItemLabel);
		
		return legendBox;
	}
	
	/**
	 * Creates the node which contains the options of the time range to display in the chart.
	 * 
	 * @return The node containing the time window info.
	 */
	private Node createTimeWindow() {
		HBox timeWindowPane = new HBox(5d);
		timeWindowPane.setAlignment(Pos.CENTER);
		for (TimeWindow tw : TimeWindow.values()) {
			Label timeWindowLabel = new Label(tw.text);
			timeWindowLabel.setUserData(tw);
			timeWindowLabel.getStyleClass().add("time-window");
			timeWindowLabel.setOnMouseClicked(event -> {
				updateTimeWindow(tw);
				for (Node timeWindowNode : timeWindowPane.getChildren()) {
					if (timeWindowNode instanceof Label) {
						Label timeLabel = (Label)timeWindowNode;
						// The clicked label gets the class only if it lacks it, so repeated clicks
						// add no duplicates; every other label loses it.
						if (timeLabel.equals(timeWindowLabel) && !timeLabel.getStyleClass().contains("time-window-selected")) {
							timeLabel.getStyleClass().add("time-window-selected");
						} else if (!timeLabel.equals(timeWindowLabel)) {
							timeLabel.getStyleClass().remove("time-window-selected");
						}
					}
				}
			});
			timeWindowLabels.add(timeWindowLabel);
			Separator separator = new Separator(Orientation.VERTICAL);
			timeWindowPane.getChildren().addAll(timeWindowLabel, separator);
		}
		// Each pass appends a label and a separator, so the last child is a trailing separator
		// with no label after it.
		timeWindowPane.getChildren().remove(timeWindowPane.getChildren().size() - 1);
		timeWindowPane.getChildren().stream()
			.filter(child -> child instanceof Label && ((Label)child).getText().equals(TimeWindow.MAX.text))
			.findFirst().ifPresent(child -> child.getStyleClass().add("time-window-selected"));
		return timeWindowPane;
	}
	
	/**
	 * Adds the given values to the chart, timestamped with the current time, and moves 
	 * the time axis according to the selected time window.
	 * 
	 * @param instantValue The transfer ratio of the current window.
	 * @param avgValue The transfer ratio average along all windows.
	 */
	public void addData(double instantValue, double avgValue) {
        // The first sample since creation or clearData fixes the MAX window's lower bound, which
        // later samples leave untouched.
        if (prevLowerBound == null) {
        	prevLowerBound = System.currentTimeMillis();
        	timeAxis.setLowerBound(prevLowerBound);
        }
		// A null window means a manual pan or zoom, so the axis stays put. Under MAX only the
		// upper bound follows the current time, so the visible span keeps growing.
		if (timeWindow != null) {
            timeAxis.setUpperBound(System.currentTimeMillis());
            if (timeWindow != TimeWindow.MAX)
            	timeAxis.setLowerBound(System.currentTimeMillis() - timeWindow.range);
        }
		
		// The clock is read again here, so the axis bound and the point timestamp can differ by a
		// few milliseconds; lastUpperBound takes the point's timestamp.
		long currentTimeMillis = System.currentTimeMillis();
		lastUpperBound = currentTimeMillis;
		Data<Number, Number> transferRatioSeriesData = new Data<>(currentTimeMillis, instantValue);
		transferRatioSeries.getData().add(transferRatioSeriesData);
		// The point's node is read after the point joins the series; if the legend has hidden the
		// series, the new point is hidden too.
		if (!transferRatioSeries.getNode().isVisible())
			transferRatioSeriesData.getNode().setVisible(false);
		
		Data<Number, Number> avgTransferRatioSeriesData = new Data<>(currentTimeMillis, avgValue);
		// Average points get a ChartHoveredNode built from the value, the kbps unit text, the
		// timestamp, the plot background region and the series style classes, and it is set before
		// the point is added.
		avgTransferRatioSeriesData.setNode(new ChartHoveredNode(avgValue,
				XStudioAddon.getBundle().getString("throughput.kbps"),
				currentTimeMillis,
				(Region) areaChart.lookup(".chart-plot-background"),
				"default-color1", "chart-area-symbol", "chart-series-area-line"));
		avgTransferRatioSeries.getData().add(avgTransferRatioSeriesData);
		if (!avgTransferRatioSeries.getNode().isVisible())
			avgTransferRatioSeriesData.getNode().setVisible(false);
    }
	
	/**
	 * Creates a string containing all the values of the current throughput session ordered 
	 * from past to present.
	 * 
	 * @return String containing all values of the current session.
	 */
	public String getSessionData() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(XStudioAddon.getBundle().getString("throughput.export.data_header"));
		sb.append("\n");
		
		Map<Long, CsvEntry> dataMap = new TreeMap<>();
		// Data from the transfer ratio series.
		for (Data<Number, Number> data : transferRatioSeries.getData()) {
			CsvEntry entry = new CsvEntry();
			entry.instant = data.getYValue().doubleValue();
			// Instant points are keyed by rounded time; if two of them round to the same key, the
			// later one overwrites the earlier.
			dataMap.put(TimeUtils.roundMillis(data.getXValue().longValue()), entry);
		}
		// Data from the transfer ratio avg series.
		for (Data<Number, Number> data : avgTransferRatioSeries.getData()) {
			long timestamp = TimeUtils.roundMillis(data.getXValue().longValue());
			// An average point joins the row that already has its rounded key, or starts a row
			// holding only an average.
			CsvEntry entry = dataMap.get(timestamp);
			if (entry == null)
				entry = new CsvEntry();
			entry.average = data.getYValue().doubleValue();
			dataMap.put(timestamp, entry);
		}
		
		// Complete missing values found in the map.
		Iterator<Long> it = dataMap.keySet().iterator();
		while (it.hasNext()) {
			CsvEntry entry = dataMap.get(it.next());
			if (!entry.isComplete() && it.hasNext()) {
				CsvEntry nextEntry = dataMap.get(it.next());
				if (!nextEntry.isComplete()) {
					if (entry.instant == null && nextEntry.instant != null)
						entry.instant = nextEntry.instant;
					if (entry.average == null && nextEntry.average != null)
						entry.average = nextEntry.average;
					if (entry.isComplete())
						it.remove();
				}
			}
		}
		
		for (Long timestamp : dataMap.keySet()) {
			CsvEntry entry = dataMap.get(timestamp);
			// Each remaining row is formatted with its full date, and a missing value becomes an
			// empty field.
			sb.append(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.export.data_entry"),
					RangeTestChart.DATE_FORMAT_FULL.format(new Date(timestamp)),
						entry.instant == null ? "" : String.valueOf(entry.instant),
								entry.average == null ? "" : String.valueOf(entry.average)));
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Leaves the axis where the user put it until a window label is clicked again.
	 */
	private void setManualWindow() {
		timeWindow = null;
		timeWindowLabels.forEach(label -> label.getStyleClass().remove("time-window-selected"));
	}
	
	/**
	 * One export row per rounded timestamp; a null field means that series had no sample at that
	 * time.
	 */
	class CsvEntry {
		Double instant;
		Double average;
		
		boolean isComplete() {
			return instant != null && average != null;
		}
	}
}
