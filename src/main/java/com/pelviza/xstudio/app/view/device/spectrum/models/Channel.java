package com.pelviza.xstudio.app.view.device.spectrum.models;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.text.MessageFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Holds the latest, minimum, maximum and running average readings of one channel, and reports
 * value and visibility changes to a single listener.
 */
public class Channel {

	// Constants.
	private static final int DEFAULT_VALUE = -110;

	private String name;
	private int index;

	private int numSamples;
	/**
	 * DEFAULT_VALUE (-110) also marks "no sample yet": while avg, min or max equals it, the next
	 * reading replaces it outright.
	 */
	private int value = DEFAULT_VALUE;
	private int minValue = DEFAULT_VALUE;
	private int maxValue = DEFAULT_VALUE;
	private int avgValue = DEFAULT_VALUE;
	private float avgExact = DEFAULT_VALUE;

	private final XBeeProtocol protocol;

	private IChannelChangedListener listener;

	private BooleanProperty visibleProperty = new SimpleBooleanProperty(true);

	public Channel(String channelName, int channelIndex, XBeeProtocol protocol) {
		name = channelName;
		index = channelIndex;
		this.protocol = protocol;

		// JavaFX change listeners fire only when the value actually differs, so setting the same
		// visibility twice notifies once.
		visibleProperty.addListener((obs, oldV, newV) -> {
			if (listener != null) listener.channelVisibilityChanged(this, (boolean) newV);
		});
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getValue() {
		return value;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getAvgValue() {
		return avgValue;
	}

	public void setValue(int value) {
		this.value = value;

		numSamples++;

		if (avgValue == DEFAULT_VALUE)
			avgExact = avgValue = value;
		else {
			// This is an incremental mean, avg += (value - avg) / n, kept as float and rounded to int.
			// E.g. avg -80 after one sample and a new value of -70: n = 2, avgDif = 5, avg = -75.
			float avgDif = (value - avgExact) / numSamples;
			avgExact += avgDif;
			avgValue = Math.round(avgExact);
		}

		if (value < minValue || minValue == DEFAULT_VALUE)
			minValue = value;
		if (value > maxValue || maxValue == DEFAULT_VALUE)
			maxValue = value;

		// Notify the listener about the value change.
		if (listener != null) listener.channelValueChanged(this);
	}

	public XBeeProtocol getProtocol() {
		return protocol;
	}

	public BooleanProperty visibleProperty() {
		return visibleProperty;
	}

	public boolean isVisible() {
		return visibleProperty.get();
	}

	public void setVisible(boolean visible) {
		visibleProperty.set(visible);
	}

	/**
	 * Sets the listener that will be notified about channel changes.
	 * 
	 * @param listener - The listener to be notified about channel changes.
	 * 
	 * @see IChannelChangedListener
	 */
	public void setChannelChangedListener(IChannelChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Removes the channel changed listener.
	 */
	public void removeChannelChangedListener() {
		this.listener = null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return MessageFormat.format(
				XStudioAddon.getBundle().getString("spectrum.channel_info"),
				name, value, minValue, maxValue, avgValue);
	}
}
