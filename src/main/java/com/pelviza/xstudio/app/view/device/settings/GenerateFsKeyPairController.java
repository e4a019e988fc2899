package com.pelviza.xstudio.app.view.device.settings;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.utils.ECDSAUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;

import java.io.File;
import java.security.KeyPair;
import java.text.MessageFormat;
import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

/**
 * Generates a key pair that must be saved as two PEM files. The dialog only becomes valid once
 * both files are saved, and it writes no settings to the device.
 */
public class GenerateFsKeyPairController extends AbstractSpecialFunctionController {

	
	@FXML	private Button generateButton;

	@FXML	private ImageView helpPrivateKeyImage;
	@FXML	private TextArea privateKeyTextArea;
	@FXML	private Button savePrivateKeyButton;
	@FXML	private ImageView helpPublicKeyImage;
	@FXML	private TextArea publicKeyTextArea;
	@FXML	private Button savePublicKeyButton;
	
	/** The public/private key pair. */
	private KeyPair keyPair;
	
	/** The files in which the key pair (public/private) is saved. */
	private File publicKeyPEMFile, privateKeyPEMFile;
	
	/** The boolean property representing whether private key is saved or not. */
	private BooleanProperty privateKeySaved = new SimpleBooleanProperty(false);

	/** The boolean property representing whether public key is saved or not. */
	private BooleanProperty publicKeySaved = new SimpleBooleanProperty(false);
	
	@FXML
	public void initialize() {
		Tooltip.install(helpPrivateKeyImage, new Tooltip(XStudioAddon.getBundle()
				.getString("settings.fs_key_pair.private_key.tooltip")));
		Tooltip.install(helpPublicKeyImage, new Tooltip(XStudioAddon.getBundle()
				.getString("settings.fs_key_pair.public_key.tooltip")));
		
		// Generating again clears both saved flags, so the new pair must be saved again. The file
		// fields keep their old paths, but the getters ignore them until both flags are set again.
		generateButton.setOnAction(value -> {
			// Generate new key pair.
			keyPair = ECDSAUtils.generateKeys();
			
			// Reset properties.
			privateKeySaved.set(false);
			publicKeySaved.set(false);

			// Display the key pair on text areas.
			privateKeyTextArea.setText(ECDSAUtils.getReadablePrivateKey(keyPair.getPrivate()));
			publicKeyTextArea.setText(ECDSAUtils.getReadablePublicKey(keyPair.getPublic()));
		});
		
		savePrivateKeyButton.disableProperty().bind(privateKeyTextArea.textProperty().isEmpty());
		savePrivateKeyButton.setOnAction(value -> {
			String filePath = getDestinationFilePath(false);
			if (filePath == null)
				return;
			// The extension filter does not force the suffix, so the chosen name is checked here.
			if (!filePath.endsWith(".pem")) {
				TabPopup.openError(
						XStudioAddon.getBundle().getString("settings.fs_key_pair.error.invalid.title"),
						XStudioAddon.getBundle().getString("settings.fs_key_pair.error.invalid.description"),
						popupController);
				return;
			}
			privateKeyPEMFile = new File(filePath);
			ECDSAUtils.writePrivateKeyToPEMFile(keyPair.getPrivate(), new File(filePath));
			privateKeySaved.set(true);
		});
		
		savePublicKeyButton.disableProperty().bind(publicKeyTextArea.textProperty().isEmpty());
		savePublicKeyButton.setOnAction(value -> {
			String filePath = getDestinationFilePath(true);
			if (filePath == null)
				return;
			if (!filePath.endsWith(".pem")) {
				TabPopup.openError(
						XStudioAddon.getBundle().getString("settings.fs_key_pair.error.invalid.title"),
						XStudioAddon.getBundle().getString("settings.fs_key_pair.error.invalid.description"),
						popupController);
				return;
			}
			publicKeyPEMFile = new File(filePath);
			ECDSAUtils.writePublicKeyToPEMFile(keyPair.getPublic(), publicKeyPEMFile);
			publicKeySaved.set(true);
		});
		
		validProperty.bind(privateKeySaved.and(publicKeySaved));
	}
	
	/**
	 * Whether the view/popup can be now closed.
	 * @return <code>true</code> if popup can be closed, <code>false</code> otherwise
	 */
	public boolean canClose() {
		// The user is asked only when exactly one key is saved, and answering YES allows closing
		// anyway. With both keys saved, or neither, it closes without asking.
		if (!privateKeySaved.get() && publicKeySaved.get()) {
			TabPopupButtonType type = TabPopup.openQuestion(
					XStudioAddon.getBundle().getString("settings.fs_key_pair.error.private_not_saved.title"),
					XStudioAddon.getBundle().getString("settings.fs_key_pair.error.private_not_saved.description"),
					popupController);
			return type == TabPopupButtonType.YES;
		} else if (privateKeySaved.get() && !publicKeySaved.get()) {
			TabPopupButtonType type = TabPopup.openQuestion(
					XStudioAddon.getBundle().getString("settings.fs_key_pair.error.public_not_saved.title"),
					XStudioAddon.getBundle().getString("settings.fs_key_pair.error.public_not_saved.description"),
					popupController);
			return type == TabPopupButtonType.YES;
		}
		return true;
	}
	
	/**
	 * Gets the PEM file for the public key, if it was already generated and saved. 
	 * @return the PEM public key file, {@code null} if it was not yet generated (or error)
	 */
	public File getPublicKeyPEMFile() {
		// Neither file is returned unless both keys have been saved.
		return publicKeySaved.get() && privateKeySaved.get() ? publicKeyPEMFile : null;
	}
	
	/**
	 * Gets the PEM file for the private key, if it was already generated and saved. 
	 * @return the PEM private key file, {@code null} if it was not yet generated (or error)
	 */
	public File getPrivateKeyPEMFile() {
		return publicKeySaved.get() && privateKeySaved.get() ? privateKeyPEMFile : null;
	}
	
	@Override
	protected ArrayList<AbstractXBeeSetting> getSettingsToWrite() {
		// This dialog only produces key files, so nothing is written to the device.
		return new ArrayList<AbstractXBeeSetting>();
	}
	
	private String getDestinationFilePath(boolean publicKey) {
		// Open file chooser.
		FileChooser fileChooser = new FileChooser();
		
		fileChooser.setTitle(XStudioAddon.getBundle()
				.getString("settings.fs_key_pair.select"));
		// Sets the initial directory to the last used one (persisted field).
		File lastFolder = new File(GeneralPreferencesManager.getLastFileChooserPath());
		fileChooser.setInitialDirectory(lastFolder);
		
		// Set the default initial file name.
		fileChooser.setInitialFileName(MessageFormat.format(
				XStudioAddon.getBundle().getString(publicKey
						? "settings.fs_key_pair.public_key_file" : "settings.fs_key_pair.private_key_file"), ".pem"));
		
		// Add PEM files extension filter.
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
				XStudioAddon.getBundle().getString("settings.fs_key_pair.select.filter_pem"), "*.pem"));
		
		File selectedFile = fileChooser.showSaveDialog(generateButton.getScene().getWindow());
		if (selectedFile != null) {
			// Persist selected folder.
			GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
			// The folder is remembered before the caller checks the extension, so a rejected name
			// still updates the last used folder.
			return selectedFile.getAbsolutePath();
		}
		return null;
	}
}
