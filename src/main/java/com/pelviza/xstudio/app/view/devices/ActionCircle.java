/*
 * A clickable action button that draws an image over a white circle and can slide and fade between
 * a hidden and a shown position. The image is sized from the circle radius, and it is tinted only
 * while the node is hovered and the action is enabled. `getDisplayAnimations` builds the move and
 * fade toward either position, and `displayAction` plays them together. `setInitPos` moves the
 * node at once, while `setFinalPos` only stores the target, so positions should be set before
 * showing the action.
 */
package com.pelviza.xstudio.app.view.devices;

import com.pelviza.xstudio.app.models.DeviceAction;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class ActionCircle extends StackPane {

	private Circle circle;

	private ImageView imageView;

	private DeviceAction deviceAction;

	/**
	 * Default translate targets: hidden 25 px to the right of the layout spot, shown 25 px to the
	 * left.
	 */
	private Point2D initPos = new Point2D(25, 0);
	private Point2D finalPos = new Point2D(-25, 0);

	/**
	 * Drives both the hover tint and the opacity reached when shown. A change only alters the
	 * opacity on the next display animation.
	 */
	private final BooleanProperty enableAction = new SimpleBooleanProperty(true);

	public ActionCircle(DeviceAction action, Image image) {

		deviceAction = action;
		this.setPadding(new Insets(2));

		circle = new Circle();
		circle.setFill(Color.WHITE);

		imageView = new ImageView(image);
		imageView.setPreserveRatio(true);
		imageView.setMouseTransparent(true);
		// The image width follows the radius. For example, radius 20 gives an image 26 px wide,
		// and the height follows the preserved ratio.
		imageView.fitWidthProperty().bind(circle.radiusProperty().multiply(1.3));

		this.setAlignment(Pos.CENTER);
		this.getChildren().add(circle);
		this.getChildren().add(imageView);

		// This does not provide a custom styled tooltip
		Tooltip.install(circle, new Tooltip(deviceAction.getTooltipText()));

		// Highlight the image while hovered and the action is enabled
		ColorAdjust colorAdjust = new ColorAdjust();
		colorAdjust.setBrightness(0.37);
		colorAdjust.setHue(-0.58);
		colorAdjust.setSaturation(0.96);
		// When the node is not hovered or the action is disabled, the effect is null, so the image
		// shows untinted.
		imageView.effectProperty().bind(
				Bindings.when(hoverProperty().and(enableAction)).then(((Effect) colorAdjust)).otherwise((Effect) null));
		imageView.setCache(true);
		imageView.setCacheHint(CacheHint.SPEED);

	}

	public void setEnable(boolean enable) {

		enableAction.set(enable);

	}

	public DeviceAction getAction() {

		return deviceAction;

	}

	public DoubleProperty radiusProperty() {

		return this.circle.radiusProperty();

	}

	public double getRadius() {

		return this.circle.getRadius();

	}

	/**
	 * Applies the translation immediately so the node starts at the hidden spot before any
	 * animation runs.
	 */
	public void setInitPos(Point2D pos) {

		setTranslateX(pos.getX());
		setTranslateY(pos.getY());
		initPos = pos;
	}

	public void setFinalPos(Point2D pos) {

		this.finalPos = pos;

	}

	/**
	 * Each call builds fresh transitions with only end values, so the node animates from its
	 * current translation and opacity.
	 */
	public  void displayAction(boolean display) {

		ParallelTransition parallelTransition = new ParallelTransition();
		List<Animation> animations = getDisplayAnimations(display);
		parallelTransition.getChildren().addAll(animations);
		parallelTransition.play();

	}

	/**
	 * Returns the animations unplayed so a caller can run them alongside other nodes' animations.
	 */
	public List<Animation> getDisplayAnimations(boolean display) {

		List<Animation> localAnimations = new ArrayList<>();
		// use the same duration for all
		Duration duration = Duration.millis(200);

		// Translate Transition
		TranslateTransition translateTransition = new TranslateTransition(duration, this);
		translateTransition.setToX(display ? finalPos.getX() : initPos.getX());
		translateTransition.setToY(display ? finalPos.getY() : initPos.getY());
		localAnimations.add(translateTransition);

		// Fade transition
		FadeTransition fadeTransition = new FadeTransition(duration, this);
		// Shown opacity is decided when the animation is built: 1.0 if enabled, 0.3 if disabled.
		// Hiding always fades to 0.
		if (display) {
			fadeTransition.setToValue(enableAction.get() ? 1.0 : 0.3);
		} else {
			fadeTransition.setToValue(0.0);
		}
		localAnimations.add(fadeTransition);

		return localAnimations;

	}

	public Circle getCircle() {

		return circle;

	}
}
