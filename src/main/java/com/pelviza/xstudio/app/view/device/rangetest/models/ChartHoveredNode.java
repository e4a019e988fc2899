package com.pelviza.xstudio.app.view.device.rangetest.models;

import java.util.Date;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * This class is a custom {@code javafx.scene.layout.StackPane} used to create rangetest
 * chart hovered nodes.
 */
public class ChartHoveredNode extends StackPane {
	
	/**
	 * Class constructor. Instantiates a new {@code ChartHoveredNode}.
	 * 
	 * @param valueProperty Reference to the observable value of the hovered element.
	 * @param unit The units of the hovered value.
	 * @param timestamp The timestamp of the sample.
	 * @param region Reference to the rangetest chart region.
	 * @param styleClasses The style classes to apply to the hovered node.
	 */
	public ChartHoveredNode(ObjectProperty<Number> valueProperty, String unit, Long timestamp, Region region, String... styleClasses) {
		this(valueProperty, null, unit, timestamp, region, styleClasses);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code ChartHoveredNode}.
	 * 
	 * @param value The value to be displayed in the hovered node.
	 * @param unit The units of the hovered value.
	 * @param timestamp The timestamp of the sample.
	 * @param region Reference to the rangetest chart region.
	 * @param styleClasses The style classes to apply to the hovered node.
	 */
	public ChartHoveredNode(Number value, String unit, Long timestamp, Region region, String... styleClasses) {
		this(null, value, unit, timestamp, region, styleClasses);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code ChartHoveredNode}.
	 * 
	 * @param valueProperty Reference to the observable value of the hovered element.
	 * @param value The value to be displayed in the hovered node.
	 * @param unit The units of the hovered value.
	 * @param timestamp The timestamp of the sample.
	 * @param region Reference to the rangetest chart region.
	 * @param styleClasses The style classes to apply to the hovered node.
	 */
	private ChartHoveredNode(ObjectProperty<Number> valueProperty,
			Number value,
			String unit,
			Long timestamp,
			Region region,
			String... styleClasses) {
		super();
		
		// Layout the node.
		setPrefSize(10, 10);
		
		Label valueLabel = new Label();
		// With a property, the text follows the value live. Otherwise it is fixed at construction.
		if (valueProperty != null)
			valueLabel.textProperty().bind(Bindings.createStringBinding(() -> formatValue(valueProperty.get(), unit), valueProperty));
		else
			valueLabel.setText(formatValue(value, unit));
		valueLabel.getStyleClass().add("value");
	
		VBox contentView = new VBox(valueLabel);
		contentView.getStyleClass().add("chart-hover-box");
		contentView.getStyleClass().addAll(styleClasses);
		// Keeps the box at its preferred size so this 10x10 pane does not squeeze it.
		contentView.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		// The timestamp is epoch milliseconds. If it is null, only the value line is shown.
		if (timestamp != null) {
			Label timestampLabel = new Label(RangeTestChart.DATE_FORMAT.format(new Date(timestamp)));
			contentView.getChildren().add(timestampLabel);
		}
		
		// Show the content box next to the cursor, towards the side with more room.
		setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				Point2D localCoordinates = region.sceneToLocal(mouseEvent.getSceneX(), mouseEvent.getSceneY());
				// Offsets the box toward the side with more room. For example, with a region 400
				// wide and the cursor at x=350, only 50 remain on the right, which is not over
				// 100, so the box shifts 50 to the left.
				contentView.setTranslateX(region.getWidth() - localCoordinates.getX() > 100 ? 50 : -50);
				contentView.setTranslateY(region.getHeight() - localCoordinates.getY() > 100 ? 30 : -30);
				// setAll replaces the children, so repeated enters never stack duplicate boxes.
				getChildren().setAll(contentView);
				setCursor(Cursor.HAND);
				// Brings the box above neighbouring chart nodes so it is not hidden.
				toFront();
			}
		});
		setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Leaves only the empty 10x10 hover target.
				getChildren().clear();
				setCursor(Cursor.CROSSHAIR);
			}
		});
	}
	
	/**
	 * Returns the given value formatted with the given units and ready to be displayed.
	 * 
	 * @param value The value to be formatted.
	 * @param unit The units of the value.
	 * 
	 * @return The given value formatted with the given units.
	 */
	private String formatValue(Number value, String unit) {
		// A null value is printed as the text "null" followed by the unit.
		return String.format("%s %s", value, unit);
	}
}
