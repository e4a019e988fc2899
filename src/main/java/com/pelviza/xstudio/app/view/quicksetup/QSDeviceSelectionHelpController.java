package com.pelviza.xstudio.app.view.quicksetup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.preferences.OverlayHelpPreferencesManager;
import com.pelviza.xstudio.app.view.popup.OverlayHelpController;

import java.util.HashMap;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.PathTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Line;
import javafx.util.Duration;

/**
 * Controller class for the quick setup device selection help screen.
 * 
 * <p>This controller displays a help screen when opening this step for the first time.</p>
 */
public class QSDeviceSelectionHelpController extends OverlayHelpController {
	
	// Variables
	private ObjectBinding<Point2D> boundsSrcPaneBinding;
	private ObjectBinding<Point2D> boundsDstPaneBinding;
	private SequentialTransition sequentialTransition;
	
	
	/**
	 * Initializes the controller components.
	 */
	@FXML
	private void initialize() {
		// Bind the width of the checkbox to the parent's width.
		shouldDisplayCheckbox.maxWidthProperty().bind(helpVBox.widthProperty().subtract(40));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.popup.OverlayHelpController#shouldDisplayHelp()
	 */
	@Override
	public boolean shouldDisplayHelp() {
		return OverlayHelpPreferencesManager.shouldDisplayQSDeviceSelection();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.popup.OverlayHelpController#setShouldDisplayHelp(boolean)
	 */
	@Override
	public void setShouldDisplayHelp(boolean shouldDisplay) {
		OverlayHelpPreferencesManager.setDisplayQSDeviceSelection(shouldDisplay);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.popup.OverlayHelpController#getInitHelpText()
	 */
	@Override
	public String getInitHelpText() {
		return XStudioAddon.getBundle().getString("qs.device_selection.help");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.popup.OverlayHelpController#startAnimation()
	 */
	@Override
	public void startAnimation() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("TAB", tabController);
		eventBroker.send("CONFIG_HELP", data);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.popup.OverlayHelpController#animateNode(javafx.scene.Node, javafx.scene.Node, javafx.scene.Node)
	 */
	@Override
	public void animateNode(Node boxNode, Node parentNode, Node parentLayout) {
		// The work is deferred to the JavaFX application thread, so sequentialTransition stays
		// null until it runs; restartTransition checks for that.
		Platform.runLater(() -> {
			// Get parent view and parent's parent layout.
			ListView<?> listView = (ListView<?>)parentNode;
			// This expects parentLayout to be an HBox whose first child is a BorderPane; any other
			// layout throws ClassCastException.
			BorderPane devicePanel = (BorderPane)((HBox)parentLayout).getChildren().get(0);
			
			// Configure the box node and add it to the help pane.
			HBox boxResult = (HBox)boxNode;
			// The box starts invisible because fadeIn has no from value and fades from the current
			// opacity. In later cycles it starts from the 0 left by fadeOut.
			boxResult.setOpacity(0);
			boxResult.getStyleClass().add("help-highlight-box");
			// The box spans the list width minus the left padding taken twice. For example, a 300
			// px list with 10 px padding gives 280 px.
			boxResult.minWidthProperty().bind(listView.widthProperty().subtract(listView.getPadding().getLeft() * 2));
			setNode(boxResult);
			
			// Create transitions for the selection box.
			FadeTransition fadeIn = new FadeTransition(Duration.millis(500), boxResult);
			fadeIn.setToValue(1);
			FadeTransition fadeOut = new FadeTransition(Duration.millis(500), boxResult);
			fadeOut.setToValue(0);
			
			// Create the line to animate the box from list view to parent pane.
			Line line = new Line();
			// The line is never added to the scene; it only gives the path whose points the box
			// center follows.
			PathTransition lineTransition = new PathTransition(Duration.millis(1000), line, boxResult);
			
			// Create the transitions list to execute one after another.
			sequentialTransition = new SequentialTransition(
					fadeIn, new PauseTransition(Duration.millis(600)),
					lineTransition, new PauseTransition(Duration.millis(600)),
					fadeOut, new PauseTransition(Duration.millis(600)));
			// The sequence loops until it is stopped. One cycle is 500 + 600 + 1000 + 600 + 500 +
			// 600 = 3800 ms.
			sequentialTransition.setCycleCount(SequentialTransition.INDEFINITE);
			
			// Bindings to get the list view and the selection pane bounds (position on the help pane).
			boundsSrcPaneBinding = Bindings.createObjectBinding(() -> {
			        // Maps the list view's top-left corner into helpPane coordinates through the
			        // scene. The listed dependencies make it recompute when either node moves or
			        // resizes.
			        Bounds bounds = listView.getLocalToSceneTransform().transform(listView.boundsInLocalProperty().get());
			        return helpPane.sceneToLocal(bounds.getMinX(), bounds.getMinY());
			    },
			    listView.boundsInLocalProperty(), listView.localToSceneTransformProperty(), helpPane.localToSceneTransformProperty()
			);
			
			boundsDstPaneBinding = Bindings.createObjectBinding(() -> {
			        Bounds bounds = devicePanel.getLocalToSceneTransform().transform(devicePanel.boundsInLocalProperty().get());
			        return helpPane.sceneToLocal(bounds.getMinX(), bounds.getMinY());
			    },
			    devicePanel.boundsInLocalProperty(), devicePanel.localToSceneTransformProperty(), helpPane.localToSceneTransformProperty()
			);
						
			// Start line at the center of the list view.
			line.startXProperty().bind(Bindings.createDoubleBinding(() ->
					(boundsSrcPaneBinding.get()).getX() + boxResult.widthProperty().get() / 2 + listView.paddingProperty().get().getLeft(),
				boundsSrcPaneBinding, boxResult.widthProperty(), listView.paddingProperty()));
			// The start is the box center placed inside the list padding. For example, list y 20 +
			// box height 40 / 2 + padding 10 = 50.
			line.startYProperty().bind(Bindings.createDoubleBinding(() ->
					(boundsSrcPaneBinding.get()).getY() + boxResult.heightProperty().get() / 2 + listView.paddingProperty().get().getTop(),
				boundsSrcPaneBinding, boxResult.heightProperty(), listView.paddingProperty()));
			
			// End line at the top of the parent pane.
			line.endXProperty().bind(Bindings.createDoubleBinding(() ->
					(boundsDstPaneBinding.get()).getX() + boxResult.widthProperty().get() / 2 + devicePanel.paddingProperty().get().getLeft(),
				boundsDstPaneBinding, boxResult.widthProperty(), devicePanel.paddingProperty()));
			// The end Y adds the full box height, not half of it. For example, pane y 50 + height
			// 40 + padding 5 = 95.
			line.endYProperty().bind(Bindings.createDoubleBinding(() ->
					(boundsDstPaneBinding.get()).getY() + boxResult.heightProperty().get() + devicePanel.paddingProperty().get().getTop(),
				boundsDstPaneBinding, boxResult.heightProperty(), devicePanel.paddingProperty()));
			
			// Listeners to adjust transition when the pane size changes.
			overlayHelpGrid.widthProperty().addListener((observable, oldValue, newValue) -> restartTransition());
			// On a resize the loop replays from the fade-in instead of continuing mid-path.
			overlayHelpGrid.heightProperty().addListener((observable, oldValue, newValue) -> restartTransition());
			
			sequentialTransition.play();
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.popup.OverlayHelpController#restartTransition()
	 */
	@Override
	public void restartTransition() {
		if (sequentialTransition == null) return;
		
		// Stopping first makes play start from the beginning of the sequence, not from where it
		// paused.
		sequentialTransition.stop();
		sequentialTransition.play();
	}
}
