package com.pelviza.xstudio.app.view.device.settings;

import com.pelviza.efx.uicomponents.models.HyperlinkText;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.utils.ECDSAUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

/**
 * Edits the FK public key setting. For local devices the key can be loaded from a PEM file or
 * generated. For remote devices the view is read-only and the key is read from the device in two
 * halves.
 */
public class FsPublicKeyController extends AbstractSpecialFunctionController {

	/** Public key related AT command */
	public static final String AT_PUBLIC_KEY = "FK";
	/**
	 * These are the parameters of the FK query for the upper half and the lower half of the key.
	 */
	private static final byte[] PUBLIC_KEY_UPPER = new byte[] {(byte) 0x01};
	private static final byte[] PUBLIC_KEY_LOWER = new byte[] {(byte) 0x02};
	
	/** The paths to the FXML files. */
	private static final String FXML_KEY_PAIR = 
			"/com/pelviza/xstudio/app/view/device/settings/GenerateFsKeyPair.fxml";
	
	@FXML	private GridPane gridPane;
	@FXML	private ImageView helpImage;
	@FXML	private Button copyButton;
	@FXML	private TextArea publicKeyTextArea;
	@FXML	private ProgressIndicator loadingProgressIndicator;
	@FXML	private Label onlyLocalDevicesLabel;
	@FXML	private Button browseButton;
	
	private AbstractXBeeModule device;
	
	private boolean isReadOnly;
	
	@FXML
	public void initialize() {
		Tooltip.install(helpImage, new Tooltip(XStudioAddon.getBundle()
				.getString("settings.fs_public_key.public_key.tooltip")));
		// Create the "Generate keys" hyperlink.
		HyperlinkText generateKeysLink = new HyperlinkText(XStudioAddon.getBundle()
				.getString("settings.fs_public_key.generate_keys"));
		generateKeysLink.setOnLinkClicked(event -> {
			// Load "generate key pair" FXML.
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_KEY_PAIR));
			loader.setResources(XStudioAddon.getBundle());
			try {
				Node popupContentNode = loader.load();
				GenerateFsKeyPairController generateKeyPairController = loader.getController();
				generateKeyPairController.setPopupController(popupController);
				generateKeyPairController.setHeader(
						XStudioAddon.getBundle().getString("settings.fs_key_pair.description"),
						ImagesBundle.getImage("resources/graphics/images/security_config.png"));
				// Now, open the popup.
				TabPopup popup = new TabPopup(TabPopupType.CUSTOM, popupController);
				// Add the OK button to the popup.
				Button okButton = new Button(TabPopupButtonType.OK.getText());
				okButton.setMinWidth(65);
				okButton.disableProperty().bind(generateKeyPairController.validProperty().not());
				okButton.setOnMouseClicked(value -> {
					// The generate popup closes before the replace question is asked. The returned
					// file is null unless both keys were saved, and then nothing is replaced.
					if (generateKeyPairController.canClose()) {
						popup.close();
						File publicKeyFile = generateKeyPairController.getPublicKeyPEMFile();
						if (publicKeyFile == null)
							return;
						// Ask before replacing the displayed public key.
						TabPopupButtonType type = TabPopup.openQuestion(
								XStudioAddon.getBundle().getString("settings.fs_public_key.replace_key.title"),
								XStudioAddon.getBundle().getString("settings.fs_public_key.replace_key.description"),
								popupController);
						if (type == TabPopupButtonType.YES)
							displayPublicKey(publicKeyFile);
					}
				});
				popup.setTitle(XStudioAddon.getBundle().getString("settings.fs_key_pair.title"));
				popup.setPopupNode(popupContentNode);
				popup.setCustomButtons(new ArrayList<>(Arrays.asList(okButton)));
				popup.showAndWait();
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, this.getClass());
			}
		});
		// If the view is read-only (dialog was opened for a remote device), hide the link.
		generateKeysLink.visibleProperty().bind(onlyLocalDevicesLabel.visibleProperty().not());
		gridPane.add(generateKeysLink, 0, 2);
		GridPane.setColumnSpan(generateKeysLink, 2);
		copyButton.setOnAction(value -> TextUtils.copyToClipboard(publicKeyTextArea.getText()));
		copyButton.disableProperty().bind(publicKeyTextArea.textProperty().isEmpty());
		loadingProgressIndicator.setVisible(false);
		// Binding managed to visible stops the hidden indicator from taking up layout space.
		loadingProgressIndicator.managedProperty().bind(loadingProgressIndicator.visibleProperty());
		browseButton.setOnAction(value -> {
			// Open file chooser.
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(XStudioAddon.getBundle()
					.getString("settings.fs_public_key.select"));
			// Sets the initial directory to the last used one (persisted field).
			File lastFolder = new File(GeneralPreferencesManager.getLastFileChooserPath());
			fileChooser.setInitialDirectory(lastFolder);
			fileChooser.getExtensionFilters().addAll(
					// Add PEM files extension filter.
					new FileChooser.ExtensionFilter(XStudioAddon.getBundle().getString(
							"settings.fs_public_key.select.filter_pem"), "*.pem"));
			File selectedFile = fileChooser.showOpenDialog(browseButton.getScene().getWindow());

			if (selectedFile != null) {
				// Persist selected folder.
				GeneralPreferencesManager.setLastFileChooserPath(selectedFile.getParent());
				displayPublicKey(selectedFile);
			}
		});
		// If the dialog was open for a remote device, hide the browse button.
		browseButton.visibleProperty().bind(onlyLocalDevicesLabel.visibleProperty().not());
	
		// Set validity.
		validProperty.bind(publicKeyTextArea.textProperty().isNotEmpty());
	}
	
	@Override
	public void setFirmware(XBeeFirmware firmware) {
		super.setFirmware(firmware);
		// setReadOnly must be called before this, because the flag decides between a remote read
		// and the local firmware value.
		if (isReadOnly) {
			// Read the public key remotely from the device.
			loadingProgressIndicator.setVisible(true);
			// The remote read blocks, so it runs off the JavaFX thread. Its result is applied
			// through runLater because controls may only be changed on that thread.
			new Thread(() -> {
				String key = readRemotePublicKey();
				Platform.runLater(() -> {
					loadingProgressIndicator.setVisible(false);
					publicKeyTextArea.setText(key);
				});
			}).start();			
		} else {
			// Set the current public key if set.
			publicKeyTextArea.setText(firmware.getAtSetting(AT_PUBLIC_KEY).getCurrentValue());
		}
	}
	
	@Override
	protected ArrayList<AbstractXBeeSetting> getSettingsToWrite() {
		ArrayList<AbstractXBeeSetting> settingsList = new ArrayList<>();
		
		AbstractXBeeSetting setting = xbeeFirmware.getAtSetting(AT_PUBLIC_KEY);
		if (setting != null) {
			// Spaces are removed so that only the hex digits are written, for example "AB CD"
			// becomes "ABCD". This changes the firmware model setting itself, not a copy held by
			// this view.
			setting.setCurrentValue(publicKeyTextArea.getText().replace(" ", ""));
			settingsList.add(setting);
		}

		return settingsList;
	}

	public void setDevice(AbstractXBeeModule device) {
		this.device = device;
	}
	
	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
		onlyLocalDevicesLabel.setVisible(isReadOnly);
	}
	
	/**
	 * Gets the public key from the given file and displays it in the corresponding text area.
	 * @param publicKeyFile the file in which to read the public key from
	 */
	private void displayPublicKey(File publicKeyFile) {
		PublicKey publicKey = null;
		try {
			publicKey = ECDSAUtils.getPublicKeyFromFile(publicKeyFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A failed read and a file without a key lead to the same error popup.
		if (publicKey == null) {
			// Show error and return.
			TabPopup.openError(
					XStudioAddon.getBundle().getString("settings.fs_public_key.error.invalid.title"),
					XStudioAddon.getBundle().getString("settings.fs_public_key.error.invalid.description"),
					popupController);
			return;
		}
		
		// Convert the public key to hex string.
		publicKeyTextArea.setText(ECDSAUtils.getPublicKeyInHex(publicKey));
	}
	
	/**
	 * Reads (remotely) the public key from the device.
	 * <p>This method executes an AT command (FK) to get the public key.</p>
	 * @return the remote public key or null if it cannot be read
	 */
	private String readRemotePublicKey() {
		// Local and cloud modules have no remote read, so they yield null.
		if (!(device instanceof RemoteXBeeModule))
			return null;
		
		try {
			String pkUpper = null;
			ATCommandResponse response = XBeeConfiguration.sendATCommand(
					((RemoteXBeeModule) device).getXBeeDevice(), new ATCommand(AT_PUBLIC_KEY, PUBLIC_KEY_UPPER), null);
			if (response != null && response.getResponseStatus() == ATCommandStatus.OK)
				pkUpper = HexUtils.byteArrayToHexString(response.getResponse());
			
			String pkLower = null;
			response = XBeeConfiguration.sendATCommand(
					((RemoteXBeeModule) device).getXBeeDevice(), new ATCommand(AT_PUBLIC_KEY, PUBLIC_KEY_LOWER), null);
			if (response != null && response.getResponseStatus() == ATCommandStatus.OK)
				pkLower = HexUtils.byteArrayToHexString(response.getResponse());
						
			// Both halves must be read successfully. If either one fails, the whole key is
			// reported as null, and the upper half always comes first.
			return pkUpper == null || pkLower == null ? null : pkUpper + pkLower;

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
