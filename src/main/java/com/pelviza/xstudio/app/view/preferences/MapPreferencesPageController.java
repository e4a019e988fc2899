package com.pelviza.xstudio.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.map.MapAccess;
import com.pelviza.xstudio.app.preferences.MapPreferencesManager;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.image.ImageView;

import org.eclipse.fx.ui.services.restart.RestartService;

/**
 * A controller that manages the Map preferences.
 */
public class MapPreferencesPageController extends AbstractPreferencesPageController {

	// Variables.
	private boolean shouldReset = false;	// Holds whether settings need to be reset.

	private MapAccess originalMapAccess;	// Original Map access value.
	private MapAccess newMapAccess;			// New Map access value.

	private RestartService restartService;	// Service used to restart the application.

	// FXML.
	@FXML
	private ComboBox<String> mapAccessCombo;

	@FXML
	private ImageView connectionsImageView;

	/**
	 * Performs the initialization of the controls.
	 */
	@FXML
	public void initialize() {
		restartService = XStudioAddon.getEclipseContext().get(RestartService.class);

		// Fill map access combo.
		for (MapAccess mapAccess : MapAccess.values())
			mapAccessCombo.getItems().add(mapAccess.getDescription());
		
		// Call listener when combo value changes.
		mapAccessCombo.valueProperty().addListener((value, oldValue, newValue) -> {
			shouldReset = false;
			// The comparison is always against the stored preference, not the previous combo
			// value, so switching away and back to the stored value clears shouldReset.
			originalMapAccess = MapPreferencesManager.getMapAccess();
			newMapAccess = MapAccess.get(mapAccessCombo.getSelectionModel().getSelectedIndex());
			shouldReset = newMapAccess != originalMapAccess;

			// Dirty is only ever raised here. The prior dirty state is ORed in, so going back to
			// the stored value does not clear it.
			setDirty(dirtyProperty.get() || shouldReset);
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		// The combo is filled in MapAccess.values() order and the listener maps the index back
		// with MapAccess.get, so getID() is used here as the combo index.
		mapAccessCombo.getSelectionModel().select(MapPreferencesManager.getMapAccess().getID());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		
		// Update Map Access value
		MapPreferencesManager.setMapAccess(newMapAccess);
			
		// Show restart question
		if(shouldReset && XStudioAddon.openQuestion(XStudioAddon.getBundle()
				.getString("preferences.map.question.restart_title"),
				XStudioAddon.getBundle()
				.getString("preferences.map.question.restart_description"))) {
			// runLater defers the restart until after this apply call has returned on the FX
			// thread.
			Platform.runLater(() -> restartService.restart(true));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		mapAccessCombo.getSelectionModel().select(MapPreferencesManager.getDefaultMapAccess().getID());
		setDirty(true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		setError(null);
		setPageValid(true);
	}
}
