package com.pelviza.xstudio.app.view.devices;

import java.util.List;

import javafx.animation.FadeTransition;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.CacheHint;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * A controller for design a horizontal toggle selector using buttons behavior.
 * 
 */
public class DigiToggleButtonController {

	// Constants.
	private static final String STYLE_CLASS_TOGGLE = "digi-toggle-button"; //$NON-NLS-1$
	private static final String STYLE_CLASS_TOGGLE_SELECTED = "digi-toggle-button-selected"; //$NON-NLS-1$
	private static final String STYLE_ROUND = "-fx-background-radius: %spx;"; //$NON-NLS-1$

	public static final double OPACITY_FADED = 0.8;
	public static final double OPACITY_FULL = 1.0;

	// Variables.
	@FXML
	private HBox toggleContainerHBox;

	@FXML
	private Text titleText;

	private List<ToggleButton> buttons;
	private ToggleButton selectedButton;

	private String title;
	private double height;

	/**
	 * Class builder.
	 * 
	 * <p>Creates an instance of {@link DigiToggleButtonController} with the given 
	 * toggle buttons and height.</p>
	 * 
	 * @param buttons Toggle buttons to be displayed.
	 * @param height Component's height.
	 */
	public DigiToggleButtonController(List<ToggleButton> buttons, double height) {
		this(null, buttons, height);
	}

	/**
	 * Class builder.
	 * 
	 * <p>Creates an instance of {@link DigiToggleButtonController} with the given 
	 * title, toggle buttons and height.</p>
	 * 
	 * @param title Toggle title.
	 * @param buttons Toggle buttons to be displayed.
	 * @param height Component's height.
	 */
	public DigiToggleButtonController(String title, List<ToggleButton> buttons, double height) {
		this.title = title;
		this.buttons = buttons;
		this.height = height;
	}

	/**
	 * Initializes the controller class. This method is called automatically 
	 * after the FXML file has been loaded.
	 */
	@FXML
	public void initialize() {
		if (title == null) {
			// Unmanaged as well as invisible, so a missing title takes no layout space.
			titleText.setVisible(false);
			titleText.setManaged(false);
		} else {
			titleText.setText(title);
		}

		// The selector rests at 0.8 opacity and reaches full opacity only while the pointer is
		// over it.
		toggleContainerHBox.setOpacity(OPACITY_FADED);

		toggleContainerHBox.setOnMouseEntered(event -> {
			fadeToggleSelector(true);
		});

		toggleContainerHBox.setOnMouseExited(event -> {
			fadeToggleSelector(false);
		});

		// Configure each of the buttons to adapt them to the toggle style.
		for (ToggleButton button : buttons) {
			button.getStyleClass().add(STYLE_CLASS_TOGGLE);
			// Equal min and max heights pin each button to the given height.
			button.setMinHeight(height);
			button.setMaxHeight(height);

			// Rounding the outer corners of the toggle.
			button.setStyle(String.format(STYLE_ROUND, String.valueOf(10)));
			// Binding disable to selected stops the selected button being clicked again, so the
			// user can never leave the toggle with nothing selected.
			button.disableProperty().bind(button.selectedProperty());

			// Get the selected button for initializations.
			if (selectedButton == null && button.isSelected()) {
				selectedButton = button;
				setButtonImageWhite(button);
				button.getStyleClass().add(STYLE_CLASS_TOGGLE_SELECTED);
			}

			// Property listener for selected state.
			button.selectedProperty().addListener((observable, oldValue, newValue) -> {
				// If button is selected.
				if (oldValue == false && newValue == true) {
					// Deselect previously stored selected button.
					if (selectedButton != null) {
						// Setting false here fires this same listener with true to false, which
						// the check above ignores, so it does not recurse.
						selectedButton.selectedProperty().set(false);
						selectedButton.getStyleClass().remove(STYLE_CLASS_TOGGLE_SELECTED);
					}

					// Called on every selection; rebinding replaces any earlier binding on the
					// image effect.
					setButtonImageWhite(button);

					button.getStyleClass().add(STYLE_CLASS_TOGGLE_SELECTED);
					selectedButton = button;
				}
			});
		}

		toggleContainerHBox.setMinHeight(height);
		toggleContainerHBox.setMaxHeight(height);

		// Rounding the container corners of the toggle.
		toggleContainerHBox.setStyle(String.format(STYLE_ROUND, String.valueOf(10)));

		// Add all the buttons inside the HBox container.
		toggleContainerHBox.getChildren().addAll(buttons);
	}

	/**
	 * Changes the visibility of the container's toggle selector using an animation.
	 * 
	 * @param fadeIn {@code true} to make the toggle visible, {@code false} to make 
	 * 			the toggle invisible.
	 */
	private void fadeToggleSelector(boolean fadeIn) {
		// No start value is set, so each 200 ms fade runs from whatever the current opacity is.
		FadeTransition fadeLayerInTransition = new FadeTransition(Duration.millis(200), toggleContainerHBox);
		fadeLayerInTransition.setToValue(fadeIn == true ? OPACITY_FULL : OPACITY_FADED);
		fadeLayerInTransition.play();
	}

	/**
	 * Changes the give button image to white.
	 * 
	 * <p>The image is only changed if the button is selected.</p>
	 * 
	 * @param button The button image to change.
	 * 
	 * @see ToggleButton
	 */
	private void setButtonImageWhite(ToggleButton button) {
		if (button.graphicProperty() == null || !(button.graphicProperty().get() instanceof ImageView))
			return;
		ImageView imageView = (ImageView) button.graphicProperty().get();

		ColorAdjust makeWhite = new ColorAdjust();
		makeWhite.setBrightness(1.0);

		// Brightness 1.0 renders the image white while selected, and the null branch drops the
		// effect on deselection. The cast picks the ColorAdjust overload.
		imageView.effectProperty().bind(Bindings.when(button.selectedProperty()).then(makeWhite).otherwise((ColorAdjust) null));

		imageView.setCache(true);
		imageView.setCacheHint(CacheHint.SPEED);
	}
}
