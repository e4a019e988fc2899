/*
 * Shows a device image with a bottom-up progress fill and a ring behind it, and two text labels
 * below. The constructor picks the XBee or gateway image and sizes the ring and fill area from the
 * image height minus that image's margins. setProgress grows the fill, setIndeterminate shows the
 * spinner instead, and setSuccess and setError fill to full and then show a result icon. Every
 * public setter queues its change with Platform.runLater, so queued changes run on the FX thread
 * in the order they were made.
 */
package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

/**
 * Displays an animated progress over an XBee or gateway image.
 */
public class XBeeProgressControl extends VBox {
	
	/**
	 * Pixels trimmed from both the top and bottom of the XBee image; also used as the progress
	 * area's vertical margin.
	 */
	private static final int IMAGE_BORDER_WIDTH = 30;
	/**
	 * Gateway offsets; their sum is subtracted from the image height both here and in setProgress,
	 * and must stay in step with the insets set below.
	 */
	private static final int GW_TOP_MARGIN = 133;
	private static final int GW_BOTTOM_MARGIN = 45;
	
	private Rectangle progressRectangle;
	private ImageView imageView;
	private ImageView resultImage;
	private ProgressIndicator progressIndicator;
	private Label progressLabel;
	private Label textLabel;
	private Label subTextLabel;
	private boolean isXBee;
	
	/**
	 * Class constructor. Instantiates a new {@code XBeeProgressControl} using
	 * the provided parameters.
	 * 
	 * @param isXBee Flag indicating whether the control will be used with the
	 *               XBee image or the gateway image.
	 */
	public XBeeProgressControl(boolean isXBee) {
		this.isXBee = isXBee;
		imageView = new ImageView(
				ImagesBundle.getImage(isXBee ? "resources/graphics/images/xbee_progress.png" 
						: "resources/graphics/images/gateway_progress.png"));
		// The ring size uses the margins of the selected image. For a gateway image 400 px tall, 400 -
		// 133 - 45 = 222, so the ring is 111 px.
		double imageHeight = imageView.getImage().getHeight() - 
				(isXBee ? (IMAGE_BORDER_WIDTH*2) : (GW_TOP_MARGIN + GW_BOTTOM_MARGIN));
		progressRectangle = new Rectangle(0, 0);
		progressRectangle.getStyleClass().add("rectangle");
		// The fill always spans the image width; its height starts at 0 and only setProgress,
		// setIndeterminate and reset change it.
		progressRectangle.widthProperty().bind(imageView.getImage().widthProperty());
		// A progress of -1 makes the indicator spin as indeterminate until a percentage replaces
		// it.
		progressIndicator = new ProgressIndicator(-1);
		resultImage = new ImageView(ImagesBundle.getImage(
				"resources/graphics/images/xbee_progress_success.png"));
		resultImage.setVisible(false);
		
		double ringSize = imageHeight*0.5f;
		progressRectangle.maxHeight(ringSize);
		progressIndicator.setMinSize(ringSize, ringSize);
		progressIndicator.setPrefSize(ringSize, ringSize);
		progressIndicator.setMaxSize(ringSize, ringSize);
		resultImage.setFitHeight(ringSize);
		resultImage.setFitWidth(ringSize);
		
		progressLabel = new Label();
		progressLabel.getStyleClass().add("progress");
		// Child order is paint order: the fill is at the back and the result icon on top. In the
		// outer stack the device image is added last, so it draws over all of them.
		StackPane imageProgress = new StackPane(progressRectangle, progressIndicator, progressLabel, resultImage);
		StackPane.setAlignment(progressRectangle, Pos.BOTTOM_CENTER);
		StackPane stack = new StackPane(imageProgress, imageView);
		StackPane.setAlignment(imageProgress, Pos.BOTTOM_CENTER);
		// These insets equal the margins subtracted when sizing, so a full fill exactly covers the
		// area between them.
		if (isXBee)
			StackPane.setMargin(imageProgress, new Insets(IMAGE_BORDER_WIDTH, 0, IMAGE_BORDER_WIDTH, 0));
		else
			StackPane.setMargin(imageProgress, new Insets(GW_TOP_MARGIN, 0, GW_BOTTOM_MARGIN, 0));
		
		VBox.setMargin(stack, new Insets(0, 0, 10, 0));
		textLabel = new Label();
		textLabel.getStyleClass().add("info-text");
		subTextLabel = new Label();
		subTextLabel.getStyleClass().add("sub-info-text");
		getChildren().addAll(stack, textLabel, subTextLabel);
		getStyleClass().add("xbee-progress");
	}
	
	public void setText(String text) {
		Platform.runLater(() -> textLabel.setText(text));
	}
	
	public void setSubText(String text) {
		Platform.runLater(() -> subTextLabel.setText(text));
	}
	
	public void setProgress(int progress) {
		Platform.runLater(() -> {
			int p = progress;
			// Clamped so the label never reads above 100%.
			if (p > 100)
				p = 100;
			progressIndicator.setVisible(false);
			progressLabel.setVisible(true);
			progressLabel.setText(String.format("%s%%", p));
			double maxHeight = imageView.getImage().getHeight() - 
					(isXBee ? (IMAGE_BORDER_WIDTH*2) : (GW_TOP_MARGIN + GW_BOTTOM_MARGIN));
			// Gateway image 400 px tall gives a maxHeight of 222; a progress of 50 gives a 111 px
			// fill.
			double h = p*maxHeight/100;
			progressRectangle.setHeight(h > maxHeight ? maxHeight : h);
		});
	}
	
	public void setIndeterminate() {
		Platform.runLater(() -> {
			progressIndicator.setVisible(true);
			progressLabel.setVisible(false);
			progressRectangle.setHeight(0);
		});
	}
	
	/**
	 * The subtext and the progress label's visibility are left as they are.
	 */
	public void reset() {
		Platform.runLater(() -> {
			resultImage.setVisible(false);
			progressIndicator.setVisible(true);
			progressLabel.setText(null);
			textLabel.setText(null);
			progressRectangle.setHeight(0);
		});
	}
	
	/**
	 * setProgress(100) is queued first, so the full fill and label appear before this block hides
	 * the label and shows the icon. Null or empty text keeps both text labels unchanged.
	 */
	public void setSuccess(String text) {
		setProgress(100);
		Platform.runLater(() -> {
			resultImage.setImage(ImagesBundle.getImage(
					"resources/graphics/images/xbee_progress_success.png"));
			resultImage.setVisible(true);
			progressLabel.setVisible(false);
			progressIndicator.setVisible(false);
			if(text != null && !text.isEmpty()) {
				textLabel.setText(text);
				subTextLabel.setText(null);
			}
		});
	}
	
	/**
	 * Same sequence as setSuccess, but with the error icon.
	 */
	public void setError(String text) {
		setProgress(100);
		Platform.runLater(() -> {
			resultImage.setImage(ImagesBundle.getImage(
					"resources/graphics/images/xbee_progress_error.png"));
			resultImage.setVisible(true);
			progressLabel.setVisible(false);
			progressIndicator.setVisible(false);
			if(text != null && !text.isEmpty()) {
				textLabel.setText(text);
				subTextLabel.setText(null);
			}
		});
	}
}
