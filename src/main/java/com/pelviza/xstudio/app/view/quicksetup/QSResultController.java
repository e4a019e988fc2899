package com.pelviza.xstudio.app.view.quicksetup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * Controller of the last QS step: shows that every device was configured and offers to run the
 * post actions of the meta profile (evaluate), to add more devices or to close.
 */
public class QSResultController extends QSAbstractStepController {

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#onAppearing()
	 */
	@Override
	protected void onAppearing() {
		super.onAppearing();
		Label result = new Label(XStudioAddon.getBundle().getString("qs.result.success"),
				new ImageView(ImagesBundle.getImage("resources/graphics/obj16/status_ok.png")));
		parentController.setResult(result);
		parentController.hideButtons();
		parentController.showAddButton();
		if (metaProfile.getPostActions().isEmpty())
			parentController.showCloseButton();
		else
			parentController.showEvaluateButton();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#canGoNext()
	 */
	@Override
	protected boolean canGoNext() {
		// The result is the last step.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#initHelp()
	 */
	@Override
	protected void initHelp() {
	}
}
