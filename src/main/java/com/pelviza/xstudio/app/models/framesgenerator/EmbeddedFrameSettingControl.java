/*
 * Builds an indented JavaFX box with one setting control for each parameter of an API frame, and
 * converts between those controls and the frame's raw bytes. updateEmbeddedFrame rebuilds the
 * controls and must run before the byte methods, which walk frameSettings in parameter order.
 * getParameterByteArray writes the frame type byte followed by each control's bytes, and
 * updateValue reads such an array back by cutting it into one slice per control.
 */
package com.pelviza.xstudio.app.models.framesgenerator;

import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.view.tools.framesgenerator.FramesGeneratorController;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

public class EmbeddedFrameSettingControl {

	// VARIABLES.

	private VBox frameControlsBox;

	private FramesGeneratorAPIFrame frame;
	private FramesGeneratorSettingControl settingControl;
	private FramesGeneratorController framesGeneratorControl;

	private ArrayList<FramesGeneratorSettingControl> frameSettings = new ArrayList<>();

	// CONSTRUCTOR
	public EmbeddedFrameSettingControl(FramesGeneratorAPIFrame frame, FramesGeneratorSettingControl settingControl,
			FramesGeneratorController framesGeneratorControl) {
		this.settingControl = settingControl;
		this.framesGeneratorControl = framesGeneratorControl;
		// create the box
		frameControlsBox = new VBox();
		frameControlsBox.setFillWidth(true);
		frameControlsBox.setPadding(new Insets(0, 0, 0, 20));
		frameControlsBox.setSpacing(5);
		// Lets code that holds only the box node get back to this control.
		frameControlsBox.setUserData(this);
		updateEmbeddedFrame(frame);
	}

	public FramesGeneratorSettingControl getSettingControl() {
		return settingControl;
	}

	public Node getNode() {
		return frameControlsBox;
	}

	public void updateEmbeddedFrame(FramesGeneratorAPIFrame frame) {
		this.frame = frame;
		// Both lists are emptied first so that switching frames leaves no controls from the
		// previous frame.
		frameSettings.clear();
		frameControlsBox.getChildren().clear();

		for (FramesGeneratorAPIParameter frame_parameter : frame.getParameters()) {
			FramesGeneratorSettingControl parameterSetting = new FramesGeneratorSettingControl(frame_parameter,
					framesGeneratorControl);
			frameSettings.add(parameterSetting);
			frameControlsBox.getChildren().add(parameterSetting.getNode());
		}
		// validate each parameter once all the controls have been created
		for (FramesGeneratorSettingControl parameterSetting : frameSettings)
			parameterSetting.validateParameter();

		frameControlsBox.layout();
	}

	public boolean validateControl() {
		for (FramesGeneratorSettingControl parameterSetting : frameSettings)
			if (!parameterSetting.isValidParameter())
				return false;
		return true;
	}

	public FramesGeneratorAPIFrame getFrame() {
		return frame;
	}

	public byte[] getParameterByteArray() {
		int byte_array_length = 1;// start in 1 to implicitly add the frame ID length
		// The sizing pass here and the copy pass below each call getParameterByteArray again, so a
		// control must return arrays of the same length in both passes for the copies to fill the
		// array exactly.
		for (FramesGeneratorSettingControl parameterSetting : frameSettings)
			if (parameterSetting.getParameterByteArray() == null)
				continue;
			else
				byte_array_length += parameterSetting.getParameterByteArray().length;

		byte[] parameters = new byte[byte_array_length];

		// The byte array starts with the API frame type
		parameters[0] = (byte) (frame.getFrameType() & 0xFF);

		int last_position = 1;

		for (FramesGeneratorSettingControl parameterSetting : frameSettings) {
			if (parameterSetting.getParameterByteArray() == null)
				continue;
			System.arraycopy(parameterSetting.getParameterByteArray(), 0, parameters, last_position,
					parameterSetting.getParameterByteArray().length);
			last_position += parameterSetting.getParameterByteArray().length;
		}
		return parameters;

	}

	public void updateValue(byte[] bytes) {
		// Index 0 holds the frame type byte and is skipped.
		int last_index = 1;
		for (FramesGeneratorSettingControl parameterSetting : frameSettings) {
			int largeLength = 1;
			// Control type 1 always takes one byte, equal bytesMin and bytesMax give a fixed
			// length, and otherwise the slice is bytesMax minus bytesMin.
			if (parameterSetting.getParameter().getControlType() == 1)
				largeLength = 1;
			else if (parameterSetting.getParameter().getBytesMax() == parameterSetting.getParameter().getBytesMin())
				largeLength = parameterSetting.getParameter().getBytesMax();
			else
				largeLength = parameterSetting.getParameter().getBytesMax()
						- parameterSetting.getParameter().getBytesMin();

			// Clips the slice to what is left, so once the input runs out the remaining controls
			// receive zero bytes.
			if (last_index + largeLength > bytes.length) {
				largeLength = bytes.length - last_index;
			}

			int length = largeLength;
			// null-terminated value: stop right after the first 0x00 byte
			if (parameterSetting.getParameter().getControlType() == 3) {
				// For example, with bytes {type, 0x41, 0x42, 0x00, 0x43} and a four-byte window
				// from index 1, the zero at index 3 gives length 3, so the 0x00 is included and
				// the next control starts at index 4.
				for (int j = last_index, n = last_index + largeLength; j < n; j++)
					if (bytes[j] == 0x00) {
						length = j - last_index + 1;
						break;
					}
			}

			parameterSetting.updateValue(ParsingUtils.byteArrayToHexString(bytes, last_index, length));
			last_index += length;
		}
	}
}
