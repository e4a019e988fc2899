package com.pelviza.xstudio.app.listeners;

import com.pelviza.xstudio.app.models.ResetType;
import com.pelviza.xstudio.app.view.devices.ResetDialog;

import javafx.scene.control.ButtonType;

/**
 * This class is a specialized progress dialog listener that is able to handle device resets.
 * 
 * <p>It provides methods to show and hide reset dialogs.</p>
 */
public abstract class ResettableProgressDialogListener extends ResetProgressListener {
	// Variables.
	private ResetDialog resetDialog;

	// Constructors.

	/**
	 * Constructor.
	 */
	public ResettableProgressDialogListener() {
		this(true);
	}

	/**
	 * Constructor.
	 */
	public ResettableProgressDialogListener(boolean showAutoReset) {
		super(showAutoReset);
	}

	// Methods.

	@Override
	public boolean isCanceled() {
		// Counts as canceled only while a reset dialog is open and the user chose Cancel in it.
		return (resetDialog != null && resetDialog.resultProperty().get() == ButtonType.CANCEL)
			? true
			: false;
	}

	@Override
	protected void showAutoReset(int timeout) {
		// Each call replaces the current dialog. hideReset closes only the latest one, so a dialog
		// replaced before closing stays open.
		resetDialog = new ResetDialog(ResetType.AUTO);
		resetDialog.setResetTimeout(timeout);
		resetDialog.show();
	}

	@Override
	protected void showManualReset() {
		resetDialog = new ResetDialog(ResetType.MANUAL);
		resetDialog.show();
	}

	@Override
	protected void hideReset() {
		if (resetDialog != null)
			resetDialog.close();
		resetDialog = null;
	}
}
