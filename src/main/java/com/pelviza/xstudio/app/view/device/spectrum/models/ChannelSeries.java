package com.pelviza.xstudio.app.view.device.spectrum.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.device.rangetest.models.ChartHoveredNode;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Region;

/**
 * Contains the all the series/subseries and information related to channels
 * of the spectrum analyzer. 
 */
public class ChannelSeries implements IChannelChangedListener {

	// Variables.
	private XYChart.Series<String, Number> currentSeries;
	private XYChart.Series<String, Number> avgSeries;
	private XYChart.Series<String, Number> maxSeries;
	private XYChart.Series<String, Number> minSeries;

	private ArrayList<Channel> channels;

	private IChannelsListListener listener;

	private ChartHoveredNode avgHoveredNode;

	/**
	 * This offset is added to every plotted Y value and subtracted again for tick labels and the
	 * average hover value, so readings map onto the chart's non-negative axis. E.g. with 110, a
	 * reading of -70 is plotted at 40 and labelled -70.
	 */
	private int lowerBound;

	/**
	 * Instantiates the chart series: collection of channels, avg, max and min.
	 * 
	 * @param lowerBound - The chart lower bound value.
	 */
	public ChannelSeries(int lowerBound) {
		this.lowerBound = lowerBound;

		// Create the chart subseries.
		currentSeries = new XYChart.Series<>();
		currentSeries.setName(XStudioAddon.getBundle().getString("spectrum.current_value"));
		avgSeries = new XYChart.Series<>();
		avgSeries.setName(XStudioAddon.getBundle().getString("spectrum.average_value"));
		maxSeries = new XYChart.Series<>();
		maxSeries.setName(XStudioAddon.getBundle().getString("spectrum.max_value"));
		minSeries = new XYChart.Series<>();
		minSeries.setName(XStudioAddon.getBundle().getString("spectrum.min_value"));

		channels = new ArrayList<>();
	}

	/**
	 * Returns the lower bound of the chart.
	 * 
	 * @return The lower bound of the chart.
	 */
	public int getLowerBound() {
		return lowerBound;
	}

	/**
	 * Returns the current value subseries.
	 * 
	 * @return The current values series.
	 */
	public XYChart.Series<String, Number> getCurrentSeries() {
		return currentSeries;
	}

	/**
	 * Returns the avg value subseries.
	 * 
	 * @return The average values series.
	 */
	public XYChart.Series<String, Number> getAvgSeries() {
		return avgSeries;
	}

	/**
	 * Returns the max value subseries.
	 * 
	 * @return The maximum values series.
	 */
	public XYChart.Series<String, Number> getMaxSeries() {
		return maxSeries;
	}

	/**
	 * Returns the min value subseries.
	 * 
	 * @return The minimum values series.
	 */
	public XYChart.Series<String, Number> getMinSeries() {
		return minSeries;
	}

	/**
	 * Returns the number of channels.
	 * 
	 * @return The number of current channels.
	 */
	public int getNumChannels() {
		return channels.size();
	}

	/**
	 * Returns the list of channels.
	 * 
	 * @return The current channels list.
	 */
	public ArrayList<Channel> getChannels() {
		return channels;
	}

	/**
	 * Adds a new channel to the analyzer.
	 * 
	 * @param channel - The channel to add.
	 */
	public void addChannel(Channel channel) {
		// Channel does not override equals, so this rejects only the same instance being added
		// twice.
		if (channels.contains(channel))
			return;

		// A channel keeps one listener, so adding it here takes it away from any other listener it
		// had.
		channel.setChannelChangedListener(this);

		channels.add(channel);

		// Initialize its internal chart series.
		initializeSeries(channel);
	}

	/**
	 * Re-assigns the indexes of all the current channels.
	 */
	public void reassignChannelIndex() {
		// Makes each stored index equal the list position. getChannel(int) matches on the stored
		// index, not on the position.
		for (int i = 0; i < channels.size(); i++)
			channels.get(i).setIndex(i);

		if (listener != null) listener.channelsIndexChanged();
	}

	/**
	 * Returns the channel with the given index.
	 * 
	 * @param index - The index of the channel to get.
	 * 
	 * @return The channel with the given index, {@code null} if does not exist.
	 */
	public Channel getChannel(int index) {
		for (Channel channel: channels) {
			if (channel.getIndex() == index)
				return channel;
		}
		return null;
	}

	/**
	 * Returns the channel with the given name.
	 * 
	 * @param name - The name of the channel to get.
	 * 
	 * @return The channel with the given name, {@code null} if does not exist.
	 */
	public Channel getChannel(String name) {
		for (Channel channel: channels) {
			// Chart points are found by category name through this lookup, so channel names that
			// differ only in case resolve to the first such channel.
			if (channel.getName().equalsIgnoreCase(name))
				return channel;
		}
		return null;
	}

	/**
	 * Clears the list of channels and removes the corresponding series data.
	 */
	public void clearChannels() {
		if (channels != null) {
			// Listeners are detached first so that later setValue calls on removed channels no
			// longer reach this series.
			for (Channel channel : channels)
				channel.removeChannelChangedListener();
			channels.clear();
		}

		currentSeries.getData().clear();
		avgSeries.getData().clear();
		maxSeries.getData().clear();
		minSeries.getData().clear();
	}

	/**
	 * Sets the channel list listener that will be notified about order changes.
	 * 
	 * @param listener - The channel order listener to be notified about order changes.
	 * 
	 * @see IChannelsListListener
	 */
	public void setChannelsListListener(IChannelsListListener listener) {
		this.listener = listener;
	}

	/**
	 * Removes the channels order listener.
	 */
	public void removeChannelsOrderListener() {
		this.listener = null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.spectrum.models.IChannelChangedListener#channelValueChanged(com.pelviza.xstudio.app.view.device.spectrum.models.Channel)
	 */
	@Override
	public void channelValueChanged(Channel channel) {
		// Ignores channels that were never added or were cleared. Hidden channels still notify the
		// listener; only their chart points are left unchanged.
		if (!channels.contains(channel)) return; 

		// Redraw channel and notify the listener.
		if (channel.isVisible())
			addChannelData(channel);
		if (listener != null) listener.channelsValueChanged();
	}

	/**
	 * Notifies the channel series that the visibility of a given channel has changed.
	 * 
	 * @param channel - The channel whose visibility has changed.
	 * @param visible - The channel visibility.
	 */
	@Override
	public void channelVisibilityChanged(Channel channel, boolean visible) {
		if (!channels.contains(channel)) return; 

		// Re-draw all the series.
		currentSeries.getData().clear();
		avgSeries.getData().clear();
		maxSeries.getData().clear();
		minSeries.getData().clear();

		for (Channel c : channels) {
			if (c.isVisible()) {
				initializeSeries(c);
				addChannelData(c);
			}
		}

		// Notify the listener.
		if (listener != null) listener.channelsValueChanged();
	}

	/**
	 * Adds the channel data to the internal chart data series.
	 * 
	 * @param channel - The channel with the data to add to the charts.
	 */
	private void addChannelData(Channel channel) {
		// Runs on the FX thread and reads the channel values when it runs, not when it is queued.
		// Each series is searched by category name and only the first matching point is updated.
		// If none exists yet, nothing changes.
		Platform.runLater(() -> {
			for (XYChart.Data<String, Number> data : currentSeries.getData()) {
				if (channel.equals(getChannel(data.getXValue()))) {
					data.setYValue(channel.getValue() + lowerBound);
					break;
				}
			}
			for (XYChart.Data<String, Number> data : avgSeries.getData()) {
				if (channel.equals(getChannel(data.getXValue()))) {
					data.setYValue(channel.getAvgValue() + lowerBound);
					break;
				}
			}
			for (XYChart.Data<String, Number> data : maxSeries.getData()) {
				if (channel.equals(getChannel(data.getXValue()))) {
					data.setYValue(channel.getMaxValue() + lowerBound);
					break;
				}
			}
			for (XYChart.Data<String, Number> data : minSeries.getData()) {
				if (channel.equals(getChannel(data.getXValue()))) {
					data.setYValue(channel.getMinValue() + lowerBound);
					break;
				}
			}
		});
	}

	/**
	 * Initializes the chart series with the given channel.
	 * 
	 * @param channel - The channel to initialize on chart. 
	 */
	private void initializeSeries(Channel channel) {
		// Runs later on the FX thread. By then avgSeries must belong to a chart, because
		// getChart() is dereferenced to find the plot background.
		Platform.runLater(() -> {
			// Add the current value data.
			currentSeries.getData().add(new XYChart.Data<>(channel.getName(), channel.getValue() + lowerBound));

			XYChart.Data<String, Number> avgData = new XYChart.Data<>(channel.getName(), channel.getAvgValue() + lowerBound);
			// Turns the plotted average back into the raw reading by removing the offset, for the
			// hover label.
			ObjectProperty<Number> nodeValue = new SimpleObjectProperty<>();
			nodeValue.bind(Bindings.createObjectBinding(
					() -> avgData.getYValue().intValue() - lowerBound, avgData.YValueProperty()));
			// This field is overwritten for each channel, so it holds only the most recently
			// created node.
			avgHoveredNode = new ChartHoveredNode(nodeValue, XStudioAddon.getBundle().getString("rangetest.dbm"),
					null, (Region) avgSeries.getChart().lookup(".chart-plot-background"), "default-color0",
					"chart-line-symbol", "chart-series-line");
			// Add the hovered node to the average data.
			avgData.setNode(avgHoveredNode);
			avgSeries.getData().add(avgData);

			// Add maximum and minimum data without tool tip.
			maxSeries.getData().add(new XYChart.Data<>(channel.getName(), channel.getMaxValue() + lowerBound));
			minSeries.getData().add(new XYChart.Data<>(channel.getName(), channel.getMinValue() + lowerBound));
		});
	}
}
