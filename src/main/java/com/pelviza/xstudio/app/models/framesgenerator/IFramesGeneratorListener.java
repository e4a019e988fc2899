package com.pelviza.xstudio.app.models.framesgenerator;

/**
 * Interface to communicate with the frames generator panel.
 */
public interface IFramesGeneratorListener {

	/**
	 * Notifies that the fields have been validated.
	 *
	 * @param generate Flag passed along with the validation notification.
	 */
	public void fieldsValidated(boolean generate);

}
