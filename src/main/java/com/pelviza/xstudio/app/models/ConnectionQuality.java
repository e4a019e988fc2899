/*
 * Holds one connection quality band (name, units, maximum, minimum and color) as JavaFX
 * properties, so UI controls can bind to and observe each value. It is built either from a
 * QualityRange, whose 0–255 RGB triple becomes an opaque Color, or from explicit values. The
 * getter, setter and property accessor of each field all act on the same property object.
 */
package com.pelviza.xstudio.app.models;

import com.pelviza.xctung.network.core.QualityRange;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

public class ConnectionQuality {
	
	// Variables.
	private StringProperty nameProperty;
	private StringProperty unitsProperty;
	private IntegerProperty maximumProperty;
	private IntegerProperty minimumProperty;
	private ObjectProperty<Color> colorProperty;
	
	public ConnectionQuality(QualityRange range) {
		// Each RGB component is divided by 255.0; for example {255, 128, 0} gives Color(1.0, about
		// 0.502, 0.0, 1.0). A component outside 0–255 falls outside 0–1, and the Color constructor
		// then throws IllegalArgumentException.
		this(range.getName(), 
				range.getUnits(), 
				range.getMaximum(),
				range.getMinimum(),
				new Color(
						range.getRGB()[0] / 255.0,
						range.getRGB()[1] / 255.0,
						range.getRGB()[2] / 255.0, 
						1.0));
	}
	
	/**
	 * Maximum comes before minimum in the parameter order, and both are stored exactly as given.
	 */
	public ConnectionQuality(String name, String units, int max, int min, Color color) {
		// Initialize the properties.
		nameProperty = new SimpleStringProperty("");
		unitsProperty = new SimpleStringProperty("");
		maximumProperty = new SimpleIntegerProperty();
		minimumProperty = new SimpleIntegerProperty();
		colorProperty = new SimpleObjectProperty<>();
		
		// Properties start at defaults and then receive the arguments, so a null name or units is
		// stored as null rather than the empty string.
		nameProperty.set(name);
		unitsProperty.set(units);
		maximumProperty.set(max);
		minimumProperty.set(min);
		colorProperty.set(color);
	}
	
	/**
	 * Returns the live property rather than a copy, so any binding sees later setName calls.
	 */
	public StringProperty nameProperty() {
		return nameProperty;
	}
	
	public String getName() {
		return nameProperty.get();
	}
	
	public void setName(String value) {
		nameProperty.set(value);
	}
	
	public StringProperty unitsProperty() {
		return unitsProperty;
	}
	
	public String getUnits() {
		return unitsProperty.get();
	}
	
	public void setUnits(String value) {
		unitsProperty.set(value);
	}
	
	public IntegerProperty maximumProperty() {
		return maximumProperty;
	}
	
	public int getMaximum() {
		return maximumProperty.get();
	}
	
	public void setMaximum(int value) {
		maximumProperty.set(value);
	}
	
	public IntegerProperty minimumProperty() {
		return minimumProperty;
	}
	
	public int getMinimum() {
		return minimumProperty.get();
	}
	
	public void setMinimum(int value) {
		minimumProperty.set(value);
	}
	
	public ObjectProperty<Color> colorProperty() {
		return colorProperty;
	}
	
	public Color getColor() {
		return colorProperty.get();
	}
	
	public void setColor(Color value) {
		colorProperty.set(value);
	}
}
