package com.pelviza.xstudio.app.view.network;

import com.selrario.smartgraph.graphview.SmartGraphPanel;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

/**
 * Class to display the smartgraph forces form.
 * 
 *
 */
public class ForcesSetupController {

	// Variables.	
	@FXML private Slider attractionScaleSlider;
	@FXML private Label attractionScaleLabel;
	
	private SmartGraphPanel<?, ?> panel;

	/**
	 * Default constructor.
	 */
	public ForcesSetupController() {
	}

	// FXML methods.
	@FXML
	private void initialize() {
		// The label shows the slider value with one decimal, e.g. 1.25 shows as "1.3".
		attractionScaleLabel.textProperty().bind(attractionScaleSlider.valueProperty().asString("%.1f"));
		attractionScaleSlider.valueProperty().addListener((arg0, oldVal, newVal) -> {
			// Slider changes made before a panel is set are ignored.
			if (panel == null || oldVal == newVal) return;
			setAttractionScale(newVal.doubleValue());
		});
	}
	
	/**
	 * Action executed when the reset attraction scale button is clicked.
	 */
	@FXML private void handleResetAttractionScale() {
		// This needs a panel to have been set, since the new value is applied to it.
		setAttractionScale(NetworkPreferencesManager.getDefaultAttractionScale());
	}

	/**
	 * Updates the smartgraph panel.
	 * 
	 * @param graph The new smartgraph panel.
	 */
	public void setGraphPanel(SmartGraphPanel<?, ?> graph) {
		panel = graph;
		initializeForces();
	}
	
	/**
	 * Initializes the forces form fields.
	 */
	public void initializeForces() {
		// With no panel, nothing is loaded from the preferences.
		if (panel == null) return;
		setAttractionScale(NetworkPreferencesManager.getAttractionScale());
	}
	
	/**
	 * Sets the given attraction scale.
	 * 
	 * <p>This method updates the slider in the form, the panel of the network graph and the stored preference.</p>
	 * @param value The new attraction scale value.
	 */
	private void setAttractionScale(double value) {
		panel.setAttractionScale(value);
		// When the value changes, this fires the slider listener, which runs this method once more
		// with the same value.
		attractionScaleSlider.setValue(value);
		
		NetworkPreferencesManager.setAttractionScale(value);
	}
}
