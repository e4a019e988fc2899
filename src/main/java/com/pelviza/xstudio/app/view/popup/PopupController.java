package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Generic popup with an optional header, a close image and a row of result buttons.
 */
public class PopupController extends AbstractPopupController {

	// Constants.
	public static final int MIN_BUTTON_WIDTH = 65;
	public static final String STYLE_LIGHT = "popup-box-light";
	public static final String STYLE_STANDARD = "popup-box";
	public static final String STYLE_QUICK_ACTION = "popup-qa";
	public static final int QA_POPUP_WIDTH = 600;
	public static final int QA_POPUP_HEIGHT = 480;

	// Variables.
	@FXML
	private GridPane popupPane;

	@FXML
	private VBox contentVBox;

	@FXML
	private Label titleLabel;

	@FXML
	private ImageView closeImageView;

	@FXML
	private HBox buttonsBox;

	@FXML
	private Separator separator;

	private List<Button> popupButtons;

	private SimpleBooleanProperty showHeaderProperty;
	private SimpleBooleanProperty closeEnabledProperty;
	private SimpleBooleanProperty closeVisibleProperty;

	// --------------------------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public PopupController() {
		popupButtons = new ArrayList<>();
		showHeaderProperty = new SimpleBooleanProperty(true);
		closeEnabledProperty = new SimpleBooleanProperty(true);
		closeVisibleProperty = new SimpleBooleanProperty(true);
	}

	/**
	 * Initializes the controller class.
	 */
	@FXML
	private void initialize() {
		// Bind the visibility of the title label and separator to the header property.
		titleLabel.visibleProperty().bind(showHeaderProperty);
		closeImageView.visibleProperty().bind(closeVisibleProperty);
		closeImageView.disableProperty().bind(closeEnabledProperty.not());
		// The disabled close image stays visible but dimmed to 0.3 opacity.
		closeImageView.opacityProperty().bind(Bindings.createDoubleBinding(() -> closeEnabledProperty.get() ? 1 : 0.3,
				closeEnabledProperty));
		separator.visibleProperty().bind(showHeaderProperty);
	}

	@Override
	public void setPopupType(TabPopupType type) {
		super.setPopupType(type);

		// CUSTOM types keep whatever buttons the caller installs. Every other type replaces the
		// buttons with its own set.
		if (type != null && type != TabPopupType.CUSTOM)
			setButtons(Arrays.asList(type.getButtonsSet()));
	}

	/**
	 * Sets the title for the popup.
	 * 
	 * @param title The title to be set.
	 */
	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	/**
	 * Returns the title for the popup.
	 * 
	 * @return The popup's title.
	 */
	public String getTitle() {
		return titleLabel.getText();
	}

	/**
	 * Sets whether the close button is enabled.
	 * 
	 * @param enabled {@code true} to enable the close button, {@code false} to
	 *                disable it.
	 */
	public void setCloseEnabled(boolean enabled) {
		closeEnabledProperty.set(enabled);
	}

	/**
	 * Returns whether the close button is enabled.
	 * 
	 * @return {@code true} if close button is enabled, {@code false} otherwise.
	 */
	public boolean isCloseEnabled() {
		return closeEnabledProperty.get();
	}

	/**
	 * Sets whether the close button is visible.
	 * 
	 * @param visible {@code true} to show the close button, {@code false} to
	 *                hide it.
	 */
	public void setCloseVisible(boolean visible) {
		closeVisibleProperty.set(visible);
	}

	/**
	 * Returns whether the close button is visible.
	 * 
	 * @return {@code true} if close button is visible, {@code false} otherwise.
	 */
	public boolean isCloseVisible() {
		return closeVisibleProperty.get();
	}

	@Override
	public void setNode(Node node) {
		contentVBox.getChildren().add(node);
		// Raises the close image within its parent so content added later does not cover it.
		closeImageView.toFront();
	}

	@Override
	public Node getNode() {
		return contentVBox;
	}

	/**
	 * Sets whether the header must be shown.
	 * 
	 * @param show {@code true} to show the header, {@code false} to hide it.
	 */
	public void showHeader(boolean show) {
		showHeaderProperty.set(show);

		// Expects at least two row constraints in the FXML. When the header is shown again, these
		// heights are not restored here.
		if (!show) {
			((RowConstraints) popupPane.getRowConstraints().get(0)).setPrefHeight(0);
			((RowConstraints) popupPane.getRowConstraints().get(1)).setPrefHeight(0);
		}

		// Hiding the header also hides the close image, but showing it does not bring the close
		// image back.
		if (!show)
			// If Header is no visible close button should not be visible.
			closeVisibleProperty.set(show);
	}

	/**
	 * Returns whether the header is shown.
	 * 
	 * @return {@code true} if the header is shown, {@code false} otherwise.
	 */
	public boolean isHeaderVisible() {
		return showHeaderProperty.get();
	}

	/**
	 * Sets the different style to the popup box.
	 * 
	 * @param lightStyle {@code true} to set a light style for the pop up, false to
	 *                   set the default one.
	 */
	public void setLightStyle(boolean lightStyle) {
		// Hide close button and header if light style is set.
		setCloseVisible(!lightStyle);
		// Runs after setCloseVisible(), so in light style the close image ends up hidden either
		// way.
		showHeader(!lightStyle);

		// Change style.
		if (lightStyle) {
			if (popupPane.getStyleClass().contains(STYLE_STANDARD))
				popupPane.getStyleClass().remove(STYLE_STANDARD);
			if (!popupPane.getStyleClass().contains(STYLE_LIGHT))
				popupPane.getStyleClass().add(STYLE_LIGHT);
		} else {
			if (popupPane.getStyleClass().contains(STYLE_LIGHT))
				popupPane.getStyleClass().remove(STYLE_LIGHT);
			if (!popupPane.getStyleClass().contains(STYLE_STANDARD))
				popupPane.getStyleClass().add(STYLE_STANDARD);
		}
	}

	/**
	 * Sets the Quick Action style for the pop up.
	 * 
	 * @param qaStyle {@code true} to set a quick action style for the pop up, false
	 *                to set the default one.
	 */
	public void setQuickActionStyle(boolean qaStyle) {
		// Set close button and header state.
		showHeader(!qaStyle);
		// Must follow showHeader(), which hides the close image when the header is hidden. Quick
		// action popups still need a way to close.
		setCloseVisible(true);
		closeImageView.setTranslateY(qaStyle ? 20 : 0);
		closeImageView.setTranslateX(qaStyle ? -10 : 0);
		closeImageView.toFront();

		// A bound property cannot be set directly, so the bindings from an earlier call are
		// dropped before switching modes.
		popupPane.maxWidthProperty().unbind();
		popupPane.maxHeightProperty().unbind();

		if (qaStyle) {
			popupPane.setMaxWidth(QA_POPUP_WIDTH);
			popupPane.setPrefWidth(QA_POPUP_WIDTH);
			popupPane.setMaxHeight(QA_POPUP_HEIGHT);
		} else {
			// Outside quick action style the popup tracks 95% of the overlay, e.g. a 1000x800
			// overlay gives at most 950x760.
			popupPane.maxWidthProperty().bind(((GridPane) overlayContent.getGraphic()).widthProperty().multiply(0.95));
			popupPane.maxHeightProperty()
					.bind(((GridPane) overlayContent.getGraphic()).heightProperty().multiply(0.95));
		}

		popupPane.setPadding(qaStyle ? new Insets(0, 0, 0, 0) : new Insets(10, 10, 10, 10));

		// Hide buttons row in quick action popup.
		((RowConstraints) popupPane.getRowConstraints().get(3)).setPrefHeight(qaStyle ? 0 : Region.USE_COMPUTED_SIZE);
		buttonsBox.setPrefHeight(qaStyle ? 0 : Region.USE_COMPUTED_SIZE);

		// Change style.
		if (qaStyle) {
			if (popupPane.getStyleClass().contains(STYLE_STANDARD))
				popupPane.getStyleClass().remove(STYLE_STANDARD);
			if (!popupPane.getStyleClass().contains(STYLE_QUICK_ACTION))
				popupPane.getStyleClass().add(STYLE_QUICK_ACTION);
		} else {
			if (popupPane.getStyleClass().contains(STYLE_QUICK_ACTION))
				popupPane.getStyleClass().remove(STYLE_QUICK_ACTION);
			if (!popupPane.getStyleClass().contains(STYLE_STANDARD))
				popupPane.getStyleClass().add(STYLE_STANDARD);
		}
	}

	/**
	 * Sets the buttons for this popup. Removes any existing button in the popup.
	 * 
	 * @param buttonsTypes The buttons types.
	 */
	public void setButtons(List<TabPopupButtonType> buttonsTypes) {
		// A null list removes all buttons.
		if (buttonsTypes == null) {
			setCustomButtons(null);
			return;
		}

		// Create buttons list.
		List<Button> buttons = new ArrayList<>();

		// Fill the list with buttons.
		for (TabPopupButtonType type : buttonsTypes) {
			Button button = new Button(type.getText());
			button.setMinWidth(MIN_BUTTON_WIDTH);
			button.setCursor(Cursor.HAND);
			// The type is stored so getButton() can find the button later.
			button.setUserData(type);
			button.setOnAction(e -> {
				// Without an overlay, a click neither sets a result nor closes.
				if (overlayContent != null) {
					overlayContent.resultProperty().set(type);
					closePopup();
				}
			});
			buttons.add(button);
		}

		// Set default button.
		if (!buttons.isEmpty())
			buttons.get(0).setDefaultButton(true);

		// Set custom buttons.
		setCustomButtons(buttons);
	}

	/**
	 * Sets the custom buttons for this popup. Removes any existing button in the
	 * popup.
	 * 
	 * @param buttons The buttons to be set.
	 */
	public void setCustomButtons(List<Button> buttons) {
		// Runs before the null check, so a null list still removes the current buttons.
		clearButtons();

		if (buttons == null)
			return;

		// The list is kept, not copied. A later clearButtons() or setCustomButtons() empties the
		// caller's list.
		popupButtons = buttons;

		for (Button button : popupButtons)
			buttonsBox.getChildren().add(button);
	}

	/**
	 * Returns the buttons associated with this popup.
	 *
	 * @return The list of buttons associated with this popup.
	 */
	public List<Button> getButtons() {
		return popupButtons;
	}

	/**
	 * Returns the button of the given type.
	 * 
	 * @param buttonType The type of the button to get.
	 * 
	 * @return The button associated with the given type. {@code null} if there is
	 *         no button of the given type in the popup.
	 */
	public Button getButton(TabPopupButtonType buttonType) {
		for (Button b : popupButtons) {
			// Custom buttons without a TabPopupButtonType in their user data are skipped.
			if (b.getUserData() == null || !(b.getUserData() instanceof TabPopupButtonType))
				continue;

			TabPopupButtonType type = (TabPopupButtonType) b.getUserData();

			// Matches by ID rather than by instance.
			if (type.getID() == buttonType.getID())
				return b;
		}

		return null;
	}

	/**
	 * Removes all the buttons of the popup.
	 */
	public void clearButtons() {
		// Clears the stored list itself, including a list handed to setCustomButtons().
		popupButtons.clear();
		buttonsBox.getChildren().clear();
	}

	@Override
	@FXML
	public void closePopup() {
		super.closePopup();
	}

}
