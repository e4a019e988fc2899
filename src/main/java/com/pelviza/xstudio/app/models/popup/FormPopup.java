package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.popup.PopupFormController;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Popup that shows a web page as a form through PopupFormController. It has a header and title but
 * no buttons.
 */
public class FormPopup extends TabPopup  {
	// Constants.
	private static final String FXML_FORM_POPUP = "/com/pelviza/xstudio/app/view/popup/PopupFormLayout.fxml";

	/**
	 * Constructor.
	 * 
	 * @param pageUrl Remote URL or local path of a web page or website to be displayed as a form in the Popup
	 * @param title Title to define the name of the Popup form.
	 * @param preferredWidth Width of the Popup form.
	 * @param preferredHeight Height of the Popup form.
	 * @param controller Popup controller to set the view reference to control its visibility.
	 */
	public FormPopup(URL pageUrl, String title, double preferredWidth, double preferredHeight, IPopupController controller) {
		super(TabPopupType.CUSTOM, controller);
		configurePopup(pageUrl, title, preferredWidth, preferredHeight);
	}

	/**
	 * Configures the Web Popup parameters and create the Form.
	 * 
	 * @param pageUrl Remote URL or local path of a web page or website to be displayed as a form in the Popup
	 * @param title Title to define the name of the Popup form
	 * @param preferredWidth Width of the Popup form
	 * @param preferredHeight Height of the Popup form
	 */
	private void configurePopup(URL pageUrl, String title, double preferredWidth, double preferredHeight) {
		setTitle(title);
		showHeader(true);

		// Do not show any button in the popup.
		setButtons(null);
		
		// Load the Popup form.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_FORM_POPUP));
		loader.setResources(XStudioAddon.getBundle());
		loader.setController(new PopupFormController(pageUrl, preferredWidth, preferredHeight));
		Node graphic;
		try {
			graphic = (Node) loader.load();
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			// On load failure no popup node is set and the sizing below is skipped.
			return;
		}
		setPopupNode(graphic);
		
		// Set Popup size from parameters.
		if (getPopupNode() instanceof VBox) {
			VBox pane = (VBox) getPopupNode();
			pane.setFillWidth(true);
			// A non-positive width or height means unconstrained: min and pref become -1 (computed
			// size) and max becomes Double.MAX_VALUE. For example, width 400 with height 0 fixes
			// the width at 400 and lets the height grow.
			pane.setMinSize(preferredWidth <= 0 ? -1 : preferredWidth, preferredHeight <= 0 ? -1 : preferredHeight);
			pane.setPrefSize(preferredWidth <= 0 ? -1 : preferredWidth, preferredHeight <= 0 ? -1 : preferredHeight);
			pane.setMaxSize(preferredWidth <= 0 ? Double.MAX_VALUE : preferredWidth, preferredHeight <= 0 ? Double.MAX_VALUE : preferredHeight);
			GridPane.setVgrow(pane, Priority.ALWAYS);
			GridPane.setHgrow(pane, Priority.ALWAYS);
		}
		// popupPane grows ALWAYS in a dimension with no size given, and SOMETIMES when a size was
		// set.
		GridPane.setVgrow(popupPane, preferredHeight <= 0 ? Priority.ALWAYS : Priority.SOMETIMES);
		GridPane.setHgrow(popupPane, preferredWidth <= 0 ? Priority.ALWAYS : Priority.SOMETIMES);
	}
}
