package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.popup.PopupCheckboxController;
import com.pelviza.xstudio.app.view.popup.PopupController;
import com.pelviza.xstudio.app.view.popup.PopupTextController;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

/**
 * Popup implementation of the AbstractTabPopup class supporting text, checkbox
 * and custom contents.
 */
public class TabPopup extends AbstractTabPopup {
	/**
	 * The general frame layout. The two layouts below are alternative bodies placed inside it
	 * according to the popup type.
	 */
	private static final String FXML_POPUP_LAYOUT = "/com/pelviza/xstudio/app/view/popup/PopupLayout.fxml";
	private static final String FXML_POPUP_BASIC_TEXT_LAYOUT = "/com/pelviza/xstudio/app/view/popup/PopupTextLayout.fxml";
	private static final String FXML_POPUP_CHECKBOX_LAYOUT = "/com/pelviza/xstudio/app/view/popup/PopupCheckboxLayout.fxml";

	protected GridPane popupPane;
	/**
	 * Stays null if the general layout fails to load. Every frame accessor then does nothing or
	 * returns a neutral value.
	 */
	private PopupController pController;

	private GridPane popupTextPane;
	/**
	 * At most one of the text and checkbox controllers is set, chosen by type in the constructor.
	 * Both stay null for CUSTOM.
	 */
	private PopupTextController popupTextController;

	private GridPane popupCheckboxPane;
	private PopupCheckboxController popupCheckboxController;

	public TabPopup(TabPopupType type, IPopupController popupController) {
		super(type, popupController);
		// Initialize general pane
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_POPUP_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());
		try {
			popupPane = loader.load();
			pController = loader.getController();
			pController.setOverlayContent(this);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			// On failure nothing is added to parentPane, and pController stays null for the rest
			// of this object's life.
			return;
		}
		// CHECKBOX gets the checkbox body, CUSTOM gets none (callers supply it through
		// setPopupNode), and every other type gets the text body.
		pController.setPopupType(type);
		// Add contents
		if (type == TabPopupType.CHECKBOX) {
			loader = new FXMLLoader(getClass().getResource(FXML_POPUP_CHECKBOX_LAYOUT));
			loader.setResources(XStudioAddon.getBundle());
			try {
				popupCheckboxPane = loader.load();
				popupCheckboxController = loader.getController();
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
				// A body load failure also returns before parentPane.add, so the frame is never
				// placed.
				return;
			}
			pController.setNode(popupCheckboxPane);
		} else if (type != TabPopupType.CUSTOM) {
			loader = new FXMLLoader(getClass().getResource(FXML_POPUP_BASIC_TEXT_LAYOUT));
			loader.setResources(XStudioAddon.getBundle());
			try {
				popupTextPane = loader.load();
				popupTextController = loader.getController();
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
				return;
			}
			pController.setNode(popupTextPane);
		}
		// The frame occupies the single cell at column 1, row 1 of the parent grid.
		parentPane.add(popupPane, 1, 1, 1, 1);
	}

	/**
	 * Sets the title of this popup.
	 *
	 * @param title The popup title.
	 *
	 * @see #getTitle()
	 */
	public void setTitle(String title) {
		if (pController == null)
			return;
		pController.setTitle(title);
	}

	/**
	 * Returns the title of this popup.
	 *
	 * @return The popup title or {@code null} if it is not set yet.
	 *
	 * @see #setTitle(String)
	 */
	public String getTitle() {
		if (pController == null)
			return null;
		return pController.getTitle();
	}

	/**
	 * Sets the enable state of the close button (header).
	 *
	 * @param enabled {@code true} if the close button must be enabled, 
	 *                {@code false} otherwise.
	 */
	@Override
	public void setCloseEnabled(boolean enabled) {
		if (pController == null)
			return;
		pController.setCloseEnabled(enabled);
	}

	/**
	 * Checks if the close button is enabled.
	 *
	 * @return {@code true} if the close button is enabled, {@code false} otherwise.
	 */
	@Override
	public boolean isCloseEnabled() {
		// Reports enabled when the frame never loaded.
		if (pController == null)
			return true;
		return pController.isCloseEnabled();
	}

	/**
	 * Sets the custom body node of this popup.
	 *
	 * @param node The custom body node. Ignored if {@code null}.
	 */
	public void setPopupNode(Node node) {
		if (pController == null || node == null)
			return;
		pController.setNode(node);
	}

	/**
	 * Returns the custom body of this popup.
	 *
	 * @return The custom body node of this popup or {@code null} if it is not set yet.
	 */
	public Node getPopupNode() {
		if (pController == null)
			return null;
		return pController.getNode();
	}

	/**
	 * Sets the visibility of the popup header.
	 *
	 * @param showHeader {@code true} if header must be shown, {@code false} otherwise.
	 */
	public void showHeader(boolean showHeader) {
		if (pController == null)
			return;
		pController.showHeader(showHeader);
	}

	/**
	 * Checks if the header is visible or not.
	 *
	 * @return {@code true} if the header is visible, {@code false} otherwise.
	 */
	public boolean isHeaderVisible() {
		// Reports visible when the frame never loaded.
		if (pController == null)
			return true;
		return pController.isHeaderVisible();
	}

	/**
	 * Sets whether or not this popup must use a light style.
	 *
	 * @param lightStyle {@code true} to set a light style, {@code false} otherwise.
	 */
	public void setLightStyle(boolean lightStyle) {
		if (pController == null)
			return;
		pController.setLightStyle(lightStyle);
	}

	/**
	 * Sets whether or not this popup must look as a quick action dialog.
	 *
	 * @param quickActionStyle {@code true} to set a quick action style, {@code false} otherwise.
	 */
	public void setQuickActionStyle(boolean quickActionStyle) {
		if (pController == null)
			return;
		pController.setQuickActionStyle(quickActionStyle);
	}

	/**
	 * Sets the popup buttons of this popup.
	 *
	 * @param buttons A list with all the popup buttons this popup must include.
	 */
	public void setButtons(List<TabPopupButtonType> buttons) {
		if (pController == null || buttons == null)
			return;
		pController.setButtons(buttons);
	}

	/**
	 * Sets custom and personalized popup buttons for this popup.
	 *
	 * @param customButtons The list of buttons with the custom layout.
	 */
	public void setCustomButtons(List<Button> customButtons) {
		if (pController == null || customButtons == null)
			return;
		pController.setCustomButtons(customButtons);
	}

	/**
	 * Returns the buttons of this popup.
	 *
	 * @return The buttons of this popup or {@code null} if they are not set yet.
	 */
	public List<Button> getButtons() {
		if (pController == null)
			return null;
		return pController.getButtons();
	}

	/**
	 * Returns the popup button that corresponds to the given type.
	 * <p>
	 * The button is looked within the popup list of buttons.
	 * </p>
	 *
	 * @param popupButtonType The popup type of the button to look for. 
	 *
	 * @return The popup button corresponding to the given type or {@code null} if 
	 *         it was not found.
	 */
	public Button getButton(TabPopupButtonType popupButtonType) {
		if (pController == null)
			return null;
		return pController.getButton(popupButtonType);
	}

	/**
	 * Removes all the buttons added to this popup.
	 */
	public void clearButtons() {
		if (pController == null)
			return;
		pController.clearButtons();
	}

	/**
	 * Sets the image of this text or checkbox popup.
	 *
	 * @param imagePath The path of the image to set. Ignored if {@code null}.
	 *
	 * @see TabPopupType
	 */
	public void setImage(String imagePath) {
		// The text body takes precedence, but only one body controller exists per popup, so at
		// most one branch can apply.
		if (popupTextController != null && imagePath != null)
			popupTextController.setImage(imagePath);
		else if (popupCheckboxController != null && imagePath != null)
			popupCheckboxController.setImage(imagePath);
	}

	/**
	 * Sets the description of this text or checkbox popup.
	 * <p>
	 * It has no effect on popups of {@link TabPopupType#CUSTOM} type.
	 * </p>
	 *
	 * @param description The popup description. Ignored if {@code null}.
	 */
	public void setDescription(String description) {
		if (popupTextController != null && description != null)
			popupTextController.setDescription(description);
		else if (popupCheckboxController != null && description != null)
			popupCheckboxController.setDescription(description);
	}

	/**
	 * Shows or hides the text field of this text popup.
	 * <p>
	 * It only has effect on text popups.
	 * </p>
	 *
	 * @param show {@code true} if text field must be visible, {@code false} 
	 *             otherwise.
	 */
	public void showInput(boolean show) {
		if (popupTextController == null)
			return;
		popupTextController.showInput(show);
	}

	/**
	 * Sets the default input text of this text popup.
	 * <p>
	 * It only has effect on text popups.
	 * </p>
	 *
	 * @param defaultInput The default text to display in the input text. Typically 
	 *                     the current value.
	 */
	public void setDefaultInput(String defaultInput) {
		if (popupTextController == null)
			return;
		popupTextController.setDefaultInput(defaultInput);
	}

	/**
	 * Sets whether check box is selected by default or not.
	 *
	 * @param defaultChecked The default checked status of the checkbox.
	 */
	public void setDefaultChecked(boolean defaultChecked) {
		if (popupCheckboxController == null)
			return;
		popupCheckboxController.setDefaultChecked(defaultChecked);
	}

	/**
	 * Returns the current input data of this text popup.
	 *
	 * @return The input data of this text popup or {@code null} if this is not a text popup.
	 */
	public String getInputValue() {
		// Null for CHECKBOX and CUSTOM popups, and when the text body failed to load.
		return popupTextController != null ? popupTextController.getInputValue() : null;
	}

	/**
	 * Returns the checked value of the checkbox on the popup.
	 *
	 * @return The checked value or {@code null} if this is not a checkbox popup.
	 */
	public Boolean getCheckedValue() {
		// Boxed so that null can mean "not a checkbox popup" instead of false.
		return popupCheckboxController != null ? popupCheckboxController.isChecked() : null;
	}

	/**
	 * Displays this popup overlay.
	 */
	@Override
	public void show() {
		// Without a popup controller nothing is displayed and isShown stays unchanged.
		if (popupController != null) {
			Node graphic = getGraphic();
			popupController.showPopup(graphic);
			// Text popups focus their input field. Other popups focus the whole graphic. The focus is
			// asked on the JavaFX thread, after the graphic is added, when shown from another thread.
			XStudioAddon.runOnFxThread(() -> {
				if (popupTextController != null)
					popupTextController.requestFocus();
				else
					graphic.requestFocus();
			});
			isShown = true;
		}
	}

	// Static methods

	/** 
	 * Displays an asynchronous information popup and releases focus. It does not
	 * wait for user's response to return flow execution (no blocking).
	 *
	 * @param title The information popup title.
	 * @param description The information popup description.
	 * @param pController The popup controller to add the popup.
	 */
	public static void openInformationAsync(String title, String description, IPopupController pController) {
		// All Async variants call show() and return null at once. The others block in showAndWait.
		openPopup(TabPopupType.INFORMATION, title, description, null, null, pController, true, true);
	}

	/**
	 * Displays an information modal popup.
	 *
	 * @param title The information popup title.
	 * @param description The information popup description.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The button selected by the user.
	 */
	public static TabPopupButtonType openInformation(String title, String description, IPopupController pController) {
		return openPopup(TabPopupType.INFORMATION, title, description, null, null, pController, false, true);
	}

	/** 
	 * Displays an asynchronous warning popup and releases focus. It does not
	 * wait for user's response to return flow execution (no blocking).
	 *
	 * @param title The warning popup title.
	 * @param description The warning popup description.
	 * @param pController The popup controller to add the popup.
	 */
	public static void openWarningAsync(String title, String description, IPopupController pController) {
		openPopup(TabPopupType.WARNING, title, description, null, null, pController, true, true);
	}

	/**
	 * Displays a warning modal popup.
	 *
	 * @param title The warning popup title.
	 * @param description The warning popup description.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The button selected by the user.
	 */
	public static TabPopupButtonType openWarning(String title, String description, IPopupController pController) {
		return openPopup(TabPopupType.WARNING, title, description, null, null, pController, false, true);
	}

	/**
	 * Displays a warning modal popup.
	 *
	 * @param title The warning popup title.
	 * @param description The warning popup description.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The button selected by the user.
	 */
	public static TabPopupButtonType openWarningYesNo(String title, String description, IPopupController pController) {
		return openPopup(TabPopupType.WARNING_YES_NO, title, description, null, null, pController, false, true);
	}

	/** 
	 * Displays an asynchronous error popup and releases focus. It does not
	 * wait for user's response to return flow execution (no blocking).
	 *
	 * @param title The error popup title.
	 * @param description The error popup description.
	 * @param pController The popup controller to add the popup.
	 */
	public static void openErrorAsync(String title, String description, IPopupController pController) {
		openPopup(TabPopupType.ERROR, title, description, null, null, pController, true, true);
	}

	/**
	 * Displays an error modal popup.
	 *
	 * @param title The error popup title.
	 * @param description The error popup description.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The button selected by the user.
	 */
	public static TabPopupButtonType openError(String title, String description, IPopupController pController) {
		return openPopup(TabPopupType.ERROR, title, description, null, null, pController, false, true);
	}

	/**
	 * Displays a question popup.
	 *
	 * @param title The question popup title.
	 * @param description The question popup description.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The button selected by the user.
	 */
	public static TabPopupButtonType openQuestion(String title, String description, IPopupController pController) {
		return openPopup(TabPopupType.QUESTION_YES_NO, title, description, null, null, pController, false, true);
	}

	/**
	 * Displays a question popup.
	 *
	 * @param title The question popup title.
	 * @param description The question popup description.
	 * @param pController The popup controller to add the popup.
	 * @param yesText the text to use for YES button
	 * @param noText the text to use for NO button
	 * 
	 * @return The button selected by the user.
	 */
	public static TabPopupButtonType openQuestion(String title, String description, IPopupController pController, String yesText, String noText) {
		// The header is always shown here. Unlike the other openers, button texts can be changed
		// before the popup blocks.
		TabPopup popup = createPopup(TabPopupType.QUESTION_YES_NO, title, description, null, null, pController, true);
		if (popup == null)
			return null;
		// Each button lookup may return null, and a missing button is skipped.
		Button button = popup.getButton(TabPopupButtonType.YES);
		if (button != null) {
			button.setText(yesText);
		}
		button = popup.getButton(TabPopupButtonType.NO);
		if (button != null) {
			button.setText(noText);
		}
		// Null when no popup controller was given. Otherwise, whatever button the user pressed.
		return popup.showAndWait();
	}

	/**
	 * Displays a question cancel popup.
	 *
	 * @param title The question cancel popup title.
	 * @param description The question cancel popup description.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The button selected by the user.
	 */
	public static TabPopupButtonType openQuestionCancel(String title, String description, IPopupController pController) {
		return openPopup(TabPopupType.QUESTION_YES_NO_CANCEL, title, description, null, null, pController, false, true);
	}

	/** 
	 * Displays an asynchronous custom popup and releases focus. It does not wait
	 * for user's response to return flow execution (no blocking).
	 *
	 * @param title The title of the custom popup.
	 * @param graphicNode The graphic node of the custom popup.
	 * @param buttonTypes Popup buttons to be added to the dialog pane.
	 * @param pController The popup controller to add the popup.
	 * @param showHeader {@code true} to show popup header, {@code false} otherwise.
	 */
	public static void openCustomAsync(String title, Node graphicNode, List<TabPopupButtonType> buttonTypes, IPopupController pController,
			boolean showHeader) {
		openPopup(TabPopupType.CUSTOM, title, null, graphicNode, buttonTypes, pController, true, showHeader);
	}

	/**
	 * Displays a custom modal popup.
	 *
	 * @param title The title of the custom popup.
	 * @param graphicNode The graphic node of the custom popup.
	 * @param buttonTypes Popup buttons to be added to the dialog pane.
	 * @param pController The popup controller to add the popup.
	 * @param showHeader {@code true} to show popup header, {@code false} otherwise.
	 * 
	 * @return The button selected by the user.
	 */
	public static TabPopupButtonType openCustom(String title, Node graphicNode, List<TabPopupButtonType> buttonTypes, IPopupController pController,
			boolean showHeader) {
		return openPopup(TabPopupType.CUSTOM, title, null, graphicNode, buttonTypes, pController, false, showHeader);
	}

	/**
	 * Displays an input modal popup with only OK/Cancel buttons.
	 *
	 * @param title The title of the input popup.
	 * @param description The description of the input popup.
	 * @param type The type of the input popup.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The input data after the user introduced it.
	 */
	public static String openInput(String title, String description, TabPopupType type, IPopupController pController) {
		return openInput(title, description, null, type, pController);
	}

	/**
	 * Displays an input modal popup with only OK/Cancel buttons.
	 *
	 * @param title The title of the input popup.
	 * @param description The description of the input popup.
	 * @param defaultInput The default text to set in the input text.
	 * @param type The type of the input popup.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The input data after the user introduced it.
	 */
	public static String openInput(String title, String description, String defaultInput, TabPopupType type, IPopupController pController) {
		// Returns null before any popup is built, the same result as a cancelled input.
		if (pController == null)
			return null;

		// Create input popup
		TabPopup inputPopup = new TabPopup(type, pController);
		inputPopup.setTitle(title);
		inputPopup.setDescription(description);
		inputPopup.showHeader(true);
		inputPopup.showInput(true);
		inputPopup.setDefaultInput(defaultInput);
		// The image is taken from the given type. A CHECKBOX or CUSTOM type loads no text body, so
		// setDescription, showInput and setDefaultInput then have no effect.
		inputPopup.setImage(type.getImagePath());
		// Create buttons
		inputPopup.setButtons(Arrays.asList(TabPopupButtonType.OK, TabPopupButtonType.CANCEL));
		// Any result other than OK, including CANCEL, yields null. An accepted empty input yields
		// the field's text.
		return (inputPopup.showAndWait() == TabPopupButtonType.OK) ? inputPopup.getInputValue() : null;
	}

	/**
	 * Displays an input modal DoNotShowAgain popup.
	 * 
	 * @param title The title of the input popup.
	 * @param description The description of the input popup.
	 * @param defaultChecked The default checked value for the checkbox.
	 * @param type The type of the input popup.
	 * @param pController The popup controller to add the popup.
	 * 
	 * @return The checked value if the user accepted the popup, {@code null} otherwise.
	 */
	public static Boolean openDoNotShowAgain(String title, String description, boolean defaultChecked, TabPopupType type,
			IPopupController pController) {
		// Returns false here, but null when the user does not accept the popup.
		if (pController == null)
			return false;

		// Create input popup
		TabPopup inputPopup = new TabPopup(TabPopupType.CHECKBOX, pController);
		inputPopup.setTitle(title);
		inputPopup.setDescription(description);
		inputPopup.showHeader(true);
		inputPopup.setDefaultChecked(defaultChecked);
		inputPopup.setImage(type.getImagePath());
		// Only an OK result yields the checkbox state. Any other result yields null.
		return (inputPopup.showAndWait() == TabPopupButtonType.OK) ? inputPopup.getCheckedValue()
				: null;
	}

	/**
	 * Displays a modal popup.
	 *
	 * @param popupType Popup type to display the given information.
	 * @param title Popup title.
	 * @param description Popup description. Use only if popup type is different than
	 *                    {@link TabPopupType#CUSTOM}.
	 * @param graphicNode Graphic node. Use only if popup type is 
	 *                    {@link TabPopupType#CUSTOM}.
	 * @param buttonTypes Popup buttons. Use only if popup type is
	 *                    {@link TabPopupType#CUSTOM}.
	 * @param pController The popup controller to add the popup.
	 * @param asynchronous If {@code true} this method will return a {@code null}
	 *                     value immediately without waiting for user's response. The
	 *                     return value will be always {@code null}. Otherwise it will
	 *                     wait for the user's response.
	 * @param showHeader {@code true} to show popup header, {@code false} otherwise.
	 *
	 * @return The button selected by the user.
	 */
	private static TabPopupButtonType openPopup(TabPopupType popupType, String title, String description, Node graphicNode, List<TabPopupButtonType> buttonTypes,
			IPopupController pController, boolean asynchronous, boolean showHeader) {
		TabPopup popup = createPopup(popupType, title, description, graphicNode, buttonTypes, pController, showHeader);
		if (popup == null)
			return null;
		// Modal path: blocks until the user answers and returns that button.
		if (!asynchronous)
			return popup.showAndWait();

		popup.show();
		return null;
	}

	/**
	 * Creates a TabPopup.
	 *
	 * @param popupType Popup type to display the given information.
	 * @param title Popup title.
	 * @param description Popup description. Use only if popup type is different than
	 *                    {@link TabPopupType#CUSTOM}.
	 * @param graphicNode Graphic node. Use only if popup type is 
	 *                    {@link TabPopupType#CUSTOM}.
	 * @param buttonTypes Popup buttons. Use only if popup type is
	 *                    {@link TabPopupType#CUSTOM}.
	 * @param pController The popup controller to add the popup.
	 * @param showHeader {@code true} to show popup header, {@code false} otherwise.
	 *
	 * @return The created TabPopup or {@code null} if the popup controller is {@code null}.
	 */
	private static TabPopup createPopup(TabPopupType popupType, String title, String description, Node graphicNode, List<TabPopupButtonType> buttonTypes,
			IPopupController pController, boolean showHeader) {
		// A null controller yields no popup, so every public opener returns null without
		// displaying anything.
		if (pController == null)
			return null;
		TabPopup popup = new TabPopup(popupType, pController);

		// Common params
		popup.setTitle(title);
		popup.showHeader(showHeader);

		// Node and buttons apply only to CUSTOM. Description and the type's image apply to every
		// other type.
		if (popupType == TabPopupType.CUSTOM) {
			// Custom params
			popup.setPopupNode(graphicNode);
			popup.setButtons(buttonTypes);
		} else {
			// Non-custom params
			popup.setDescription(description);
			popup.setImage(popupType.getImagePath());
		}

		return popup;
	}
}
