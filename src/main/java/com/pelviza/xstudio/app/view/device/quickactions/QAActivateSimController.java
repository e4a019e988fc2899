/*
 * Drives an eSIM activation quick action for a gateway through background tasks handed to the
 * parent controller. Refreshing reads the eSIM properties and shows the State entry. Saving opens
 * a session, runs the activation command formatted for that session's type, and shows the answer
 * as information or error depending on the exit code. The code field controls the validation
 * listener and the apply button: initialize registers a text listener, and setApplyButton repeats
 * the check once the button exists.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.GatewayCommandService;
import com.pelviza.xstudio.app.models.GatewayCommandService.CommandResult;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.jcraft.jsch.Session;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

/**
 * Quick action that activates the eSIM of a gateway with an activation code: the eSIM state is
 * read with the gateway's 'show esim' command and Activate runs its activation command, whose
 * answer is shown.
 */
public class QAActivateSimController extends AbstractQuickActionController {

	private static final String ESIM_SECTION = "esim";
	private static final String STATE = "State";
	/**
	 * Filled with the trimmed code, so a code of ABC123 gives esim activate ABC123 before
	 * formatCLICmd adapts it to the session.
	 */
	private static final String ACTIVATE_COMMAND = "esim activate %s";

	@FXML private Label stateLabel;
	@FXML private TextField codeTextField;

	@FXML @SuppressWarnings("unused")
	private void initialize() {
		codeTextField.textProperty().addListener((observable, oldValue, newValue) -> validateConfiguration());
	}

	@Override
	public void setApplyButton(Button applyButton) {
		super.setApplyButton(applyButton);
		// validateConfiguration skips the button while it is null, so the check runs again here to
		// set the button's disabled state for the current text.
		validateConfiguration();
	}

	@Override
	public void onControlPlaced(Region control) {}

	@Override
	protected void configurationSaved() {}

	@Override
	protected void configurationRead() {}

	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// This action reads no XBee settings.
		return null;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		// This action writes no XBee settings.
		return null;
	}

	/**
	 * Returns false without starting anything when the dashboard refuses a new process for the
	 * device. Both task outcomes hide the loading box, and a null map or a map without State shows
	 * a dash.
	 */
	@Override
	public boolean refreshConfiguration() {
		// Return if the device is in process.
		if (!dashboardController.canStartProcess(device))
			return false;

		Task<Map<String, String>> task = new Task<Map<String, String>>() {
			@Override
			protected Map<String, String> call() throws Exception {
				return ((Gateway) device).getCommandService().getShowProperties(ESIM_SECTION, null, null);
			}
		};
		task.setOnSucceeded(event -> {
			Map<String, String> esim = task.getValue();
			stateLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("qa.esim_activation.state"),
					esim != null ? esim.getOrDefault(STATE, "-") : "-"));
			parentController.hideLoadingBox();
		});
		task.setOnFailed(event -> parentController.hideLoadingBox());
		parentController.executeTask(task, XStudioAddon.getBundle().getString("qa.refresh_data"), -1);
		return true;
	}

	@Override
	public void saveConfiguration() {
		// Read and trimmed on the calling thread and captured by the task; the validation already
		// refuses an empty code.
		String code = codeTextField.getText().trim();
		Task<CommandResult> task = new Task<CommandResult>() {
			@Override
			protected CommandResult call() throws Exception {
				Gateway gateway = (Gateway) device;
				Session session = gateway.connectSession(1, null);
				// With no session the result is null, and the success handler then only hides the
				// loading box.
				if (session == null)
					return null;
				try {
					GatewayCommandService service = gateway.getCommandService();
					return service.exeCommand(session,
							service.getSessionType(session).formatCLICmd(String.format(ACTIVATE_COMMAND, code)));
				} finally {
					// Runs whether the command returns or throws, so an opened session is closed
					// on every path.
					session.disconnect();
				}
			}
		};
		task.setOnSucceeded(event -> {
			parentController.hideLoadingBox();
			// Show the gateway's answer.
			CommandResult result = task.getValue();
			if (result == null)
				return;
			String title = XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.esim_activation.name");
			// The error text wins when it is not empty; for example, exit code 0 with output OK
			// and an empty error shows OK as information.
			String answer = result.error.isEmpty() ? result.output : result.error;
			if (result.exitCode == 0)
				TabPopup.openInformation(title, answer, tabController);
			else
				TabPopup.openError(title, answer, tabController);
		});
		task.setOnFailed(event -> {
			parentController.hideLoadingBox();
			TabPopup.openError(XStudioAddon.getBundle().getString("qa.save_data.error.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("qa.save_data.error.description"),
							task.getException().getMessage()), tabController);
		});
		parentController.executeTask(task, XStudioAddon.getBundle().getString("qa.esim_activation.activating"), -1);
	}

	/**
	 * Refuses an empty activation code.
	 */
	private void validateConfiguration() {
		// The error style is removed first, so it is never added twice and goes away once the code
		// is valid.
		codeTextField.getStyleClass().remove(STYLE_BG_ERROR);
		String errorMessage = null;
		if (codeTextField.getText().trim().isEmpty()) {
			errorMessage = XStudioAddon.getBundle().getString("qa.esim_activation.empty_code");
			codeTextField.getStyleClass().add(STYLE_BG_ERROR);
		}

		// The listener receives null when the code is valid and the message otherwise.
		if (quickActionValidationListener != null)
			quickActionValidationListener.controlValidated(errorMessage);

		if (applyButton != null)
			applyButton.setDisable(errorMessage != null);
	}

	@Override
	public void loadSettings() {}

	@Override
	public void synchronizeSettings() {}
}
