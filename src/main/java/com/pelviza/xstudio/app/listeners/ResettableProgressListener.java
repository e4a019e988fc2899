/*
 * Shows reset popups and reports cancellation from them, all through the single resetPopup field.
 * The show methods build a popup on the calling thread and display it on the JavaFX thread.
 * isCanceled reads that popup's result, and hideReset closes it later on the JavaFX thread.
 */
package com.pelviza.xstudio.app.listeners;

import com.pelviza.xstudio.app.models.ResetType;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.ResetPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;

import javafx.application.Platform;

public abstract class ResettableProgressListener extends ResetProgressListener {

	// Variables.
	protected IPopupController popupController;

	private ResetPopup resetPopup;

	// * | Constructors | * //

	public ResettableProgressListener(IPopupController popupController) {
		this(popupController, true);
	}

	public ResettableProgressListener(IPopupController popupController, boolean remote) {
		super(remote);
		this.popupController = popupController;
	}

	// * | Public methods | * //

	@Override
	public boolean isCanceled() {
		if (resetPopup != null) {
			// Cancellation counts only while a popup exists and its result is CANCEL, so before
			// any popup is shown this returns false.
			if (resetPopup.resultProperty().get() == TabPopupButtonType.CANCEL)
				return true;
		}
		return false;
	}

	// * | Protected methods | * //

	@Override
	protected void showAutoReset(int timeout) {
		resetPopup = new ResetPopup(ResetType.AUTO, popupController);
		resetPopup.setResetTimeout(timeout);
		Platform.runLater(() -> resetPopup.show());
	}

	@Override
	protected void showManualReset() {
		resetPopup = new ResetPopup(ResetType.MANUAL, popupController);
		Platform.runLater(() -> resetPopup.show());
	}

	@Override
	protected void hideReset() {
		if (resetPopup != null) {
			final ResetPopup popup = resetPopup;
			Platform.runLater(() -> {
				popup.close();
				// The field is cleared only if no newer popup replaced it before this ran, so a
				// fresh reset popup is not lost.
				if (resetPopup == popup)
					resetPopup = null;
			});
		}
	}
}
