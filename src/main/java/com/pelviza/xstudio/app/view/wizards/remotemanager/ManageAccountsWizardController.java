/*
 * Lets the user add and remove DRM and IoT Suite accounts stored through CloudPreferencesManager.
 * initialize() copies the stored accounts into an observable list and ties control enablement to
 * the account-type combo box. It wires the add button to check credentials on a background thread,
 * then persist, list and announce the account back on the FX thread. The list shows a filtered
 * view whose predicate follows the per-type check items built by fillFiltersMenu(). Each row's
 * remove button refuses to remove a DRM account whose device is open in a tab.
 */
package com.pelviza.xstudio.app.view.wizards.remotemanager;

import com.pelviza.efx.uicomponents.models.HyperlinkText;
import com.pelviza.xbee.cloud.models.AccountType;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.IAccount;
import com.pelviza.xbee.cloud.models.IoTSuiteAccount;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.CloudGateway;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.popup.FormPopup;
import com.pelviza.xstudio.app.preferences.CloudPreferencesManager;
import com.pelviza.xstudio.app.utils.FileUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Controller class for performing management of accounts in the Remote Manager configuration
 * wizard.

 * @see AbstractWizardPage
 */
@SuppressWarnings("restriction")
public class ManageAccountsWizardController extends AbstractWizardPage {
	
// CONSTANTS ++++++++++++++++++++++++++++++
	
	private static final String DRM_TRIAL_ACCOUNT_FORM_URL = "/resources/html/trial_drm_account_form.html";

// VARIABLES ---------------------------------------------------------------------------------------
	
	// FXML UI components.
	@FXML private Label usernameLabel;
	@FXML private TextField usernameField;
	@FXML private Label passwordLabel;
	@FXML private TextField passwordTextField;
	@FXML private PasswordField passwordField;
	@FXML private ToggleButton passwordToggle;
	@FXML private VBox buttonsBox;
	@FXML private Button addButton;
	@FXML private ListView<IAccount> accountsList;
	@FXML private ComboBox<AccountType> accountTypeComboBox;
	@FXML private MenuButton filtersMenuButton;
	@FXML private Circle filtersBadge;
	
	// UI components' graphics.
	private Node addButtonGraphic;
	/**
	 * Replaces the add button's graphic while credentials are being checked; addButtonGraphic
	 * keeps the original so it can be restored afterwards.
	 */
	private ProgressIndicator progressIndicator;

	// Accounts.
	ObservableList<IAccount> accounts = FXCollections.observableArrayList();
	/**
	 * Starts with a pass-all predicate; fillFiltersMenu() replaces it with one driven by the check
	 * items. Adding to or removing from accounts shows up in this view automatically.
	 */
	private FilteredList<IAccount> filteredAccounts = new FilteredList<>(accounts, a -> true);
	
	/**
	 * Holds one check item per account type; both the filter predicate and the badge/tooltip code
	 * read their selection state.
	 */
	private EnumMap<AccountType, CheckMenuItem> filterMap = new EnumMap<AccountType, CheckMenuItem>(AccountType.class);
	
	/**
	 * True while a credential check is running. The add action returns early while it is set, so a
	 * second click or Enter press cannot start a parallel validation.
	 */
	private SimpleBooleanProperty validatingAccount = new SimpleBooleanProperty(false);

// METHODS -----------------------------------------------------------------------------------------

	@SuppressWarnings({ "javafx", "deprecation" })
	@FXML
	@Override
	public void initialize() {
		super.initialize();
		
		// The broker is looked up once and captured by the add and remove handlers to post account
		// events.
		IEventBroker broker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		
		// Add the accounts to the observable map.
		for (IAccount account : CloudPreferencesManager.getAccounts())
			accounts.add(account);
		
		// Before anything else, add listeners to the combo-box select property to disable all other
		// components when nothing is selected.
		BooleanBinding isComboBoxIndexNegativeBiding = Bindings.lessThan(accountTypeComboBox.getSelectionModel().selectedIndexProperty(), 0);
		// The binding is true while the selected index is -1, i.e. no type is chosen. The labels
		// are disabled then, and the fields and toggle below follow the labels' disable state.
		usernameLabel.disableProperty().bind(isComboBoxIndexNegativeBiding);
		passwordLabel.disableProperty().bind(isComboBoxIndexNegativeBiding);
		usernameField.disableProperty().bind(usernameLabel.disableProperty());
		passwordField.disableProperty().bind(passwordLabel.disableProperty());
		passwordToggle.disableProperty().bind(passwordLabel.disableProperty());
		passwordTextField.disableProperty().bind(passwordLabel.disableProperty());
		
		// Prepare the password toggle button.
		passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());
		// The two fields share their text through the bidirectional binding, so the toggle only
		// swaps which one is visible. Clearing either field clears both.
		passwordTextField.setText("");
		passwordTextField.setVisible(false);
		passwordToggle.setSelected(false);
		passwordToggle.setOnAction((event) -> {
			boolean selected = passwordToggle.isSelected();
			passwordTextField.setVisible(selected);
			passwordField.setVisible(!selected);
			Tooltip.install(passwordToggle, new Tooltip(XStudioAddon.getBundle().getString(selected ? "settings.authentication.hide_pwd.tooltip" : "settings.authentication.show_pwd.tooltip")));
		});
		
		// Define purchase account link to buy DRM subscriptions.
		HyperlinkText purchaseAccountLink = new HyperlinkText(XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.sign_up.purchase"));
		purchaseAccountLink.setTextAlignment(TextAlignment.RIGHT);
		
		// Define trial account link to request DRM trial subscriptions.
		HyperlinkText trialAccountLink = new HyperlinkText(XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.sign_up.trial"));
		trialAccountLink.setTextAlignment(TextAlignment.RIGHT);
		// Opens the trial request form in a 600x690 popup and blocks until it is closed.
		trialAccountLink.setOnLinkClicked(event -> {
			// Show the trial account form popup.
			new FormPopup(
					FileUtils.getResourceURL(DRM_TRIAL_ACCOUNT_FORM_URL),
					XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.sign_up.title"),
					600, 690, getPopupController()).showAndWait();
		});
		
		// Add both links to a box inside the left vertical buttons box.
		HBox linksBox = new HBox(0, trialAccountLink, purchaseAccountLink);
		// Index 0 puts the links above the existing children of the buttons box.
		buttonsBox.getChildren().add(0, linksBox);
		linksBox.setAlignment(Pos.CENTER_RIGHT);
		
		// Add binding to visibility property so that both hyperlinks are visible only when DRM is selected.
		linksBox.visibleProperty().bind(accountTypeComboBox.getSelectionModel().selectedItemProperty().isEqualTo(AccountType.DRM));
		
		// Prepare the combo-box list cell factory.
		Callback<ListView<AccountType>, ListCell<AccountType>> factory = menu -> {
			// The same factory builds both the dropdown cells and the button cell (below), so the
			// selected type also shows with its icon and name.
			return new ListCell<AccountType>() {
				@Override
				protected void updateItem(AccountType type, boolean empty) {
					super.updateItem(type, empty);
					// Cells are reused, so an empty cell must clear both its text and its graphic
					// or it would keep showing a previous item.
					if (empty || type == null) {
						setText(null);
						setGraphic(null);
					} else {
						ImageView image = new ImageView(getImage(type));
						image.setFitWidth(24);
						image.setFitHeight(24);
						Label label = new Label(type.getName());
						HBox box = new HBox(8, image, label);
						setText(null);
						setGraphic(box);
					}
				}
			};
		};
		accountTypeComboBox.setCellFactory(factory);
		// The factory ignores its argument, so passing null just yields one more cell for the
		// button area.
		accountTypeComboBox.setButtonCell(factory.call(null));
		accountTypeComboBox.getItems().addAll(AccountType.values());
		
		// Prepare the add button.
		addButton.disableProperty().bind(
				isComboBoxIndexNegativeBiding
				.or(usernameField.textProperty().isEmpty())
				.or(passwordField.textProperty().isEmpty()));
		// The button is disabled unless a type is selected and both fields are non-empty. The
		// handler still checks validatingAccount, because the button stays enabled during
		// validation.
		addButton.setOnAction((event) -> {
			if (validatingAccount.get())
				return;
			
			IAccount newAccount = null;
			AccountType type = accountTypeComboBox.getSelectionModel().getSelectedItem();
			// A type is always selected here: the button is disabled otherwise, and fire() from
			// the Enter handler does nothing on a disabled button.
			switch (type) {
			case IOT_SUITE:
				newAccount = new IoTSuiteAccount(
						XStudioAddon.getBundle().getString("wizard.iot_suite.host"),
						usernameField.getText(), passwordField.getText());
				break;
			case DRM:
			// DRM and any other type both produce a CloudAccount aimed at the remote manager host.
			default:
				newAccount = new CloudAccount(
						XStudioAddon.getBundle().getString("wizard.remote_manager.host"),
						usernameField.getText(), passwordField.getText());
				break;
			}
			
			// Check if the account has not been previously added.
			if (accounts.contains(newAccount)) {
				// The account is already registered, display an error.
				XStudioAddon.openError(
						XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.error.already_added.title"),
						MessageFormat.format(XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.error.already_added.description"), usernameField.getText()));
			} else {
				// Start the validation sequence.
				validatingAccount.set(true);
				// Shows the spinner on the button while the check runs. Duplicates found by
				// contains() never reach this point.
				addButton.setGraphic(progressIndicator);
				
				final IAccount account = newAccount;
				// hasValidCredentials() runs off the FX thread because it checks against the
				// server; null means valid, otherwise it is the error text. The outcome is applied
				// inside runLater because it changes UI controls and the observable list.
				new Thread(() -> {
					// Perform the credentials authentication against the server.
					String message = account.hasValidCredentials();
					Platform.runLater(() -> {
						if (message == null) {
							// Credentials are ok, we can add the account.
							if (CloudPreferencesManager.addAccount(account)) {
								// The account is listed only if the preferences accepted it. If
								// addAccount() returns false, the fields keep their text and no
								// event is posted.
								accounts.add(account);
								usernameField.setText(null);
								passwordField.setText(null);
								// The event topic depends on the type; any other type posts
								// nothing.
								switch (account.getType()) {
								case DRM:
									broker.post("CLOUD_ACCOUNT_ADDED", account);
									break;
								case IOT_SUITE:
									broker.post("IOT_SUITE_ACCOUNT_ADDED", account);
									break;
								default:
									break;
								}
							}
						} else {
							// Display error message described by this authentication process.
							passwordField.setText(null);
							// On failure only the password is cleared, so the user can retype it
							// while keeping the username.
							XStudioAddon.openErrorAsync(
									XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.error.authentication.title"),
									message);
						}
						
						// Restore the add button to its normal state.
						addButton.setGraphic(addButtonGraphic);
						// Runs after both the success and failure branches, so the button always
						// becomes usable again once the check ends.
						validatingAccount.set(false);
					});
				}).start();
			}
		});
		// Captured before any click can happen, so it holds the graphic defined in the FXML. The
		// add handler reads this field only later, when the check finishes.
		addButtonGraphic = addButton.getGraphic();
		
		// Prepare the progress indicator to show it when adding an account to let the user know that
		// the validation will take some time.
		progressIndicator = new ProgressIndicator(-1);
		progressIndicator.setMaxSize(32, 32);
		progressIndicator.getStyleClass().add("add-drm-account-progress");
		
		// Fill filters menu.
		fillFiltersMenu();
		
		// Prepare the accounts list.
		accountsList.setPlaceholder(new Label(XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.no_account")));
		accountsList.setItems(filteredAccounts);
		accountsList.setCellFactory(menu -> {
			return new ListCell<IAccount>() {
				@Override
				protected void updateItem(IAccount account, boolean empty) {
					super.updateItem(account, empty);
					if (empty || account == null) {
						setText(null);
						setGraphic(null);
					} else {
						GridPane content = new GridPane();
						content.setAlignment(Pos.CENTER_LEFT);
						content.hgapProperty().set(20);
						
						ImageView image = new ImageView(getImage(account.getType()));
						image.setFitWidth(24);
						image.setFitHeight(24);
						Label label = new Label(account.getUser());
						
						Button btn = new Button();
						ImageView removeIcon = new ImageView(ImagesBundle.getImage("resources/graphics/etool24/clear.png"));
						removeIcon.setFitWidth(16);
						removeIcon.setFitHeight(16);
						btn.setGraphic(removeIcon);
						Tooltip.install(btn, new Tooltip(XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.remove")));
						btn.setOnAction((event) -> {
							// Only DRM accounts are checked for use; an IoT Suite account can
							// always be removed.
							if (account.getType() == AccountType.DRM) {
								// Check if the account is currently in use.
								boolean accountInUse = false;
								// A device counts as using the account when it is shown in a tab
								// and its cloud client username equals this account's user. For
								// example, a CloudGateway open in a tab whose client user is "x"
								// blocks removing DRM account "x".
								for (DigiDevice device : XStudioAddon.getCloudDevices()) {
									if (device.inTabProperty().get()
											&& ((device instanceof CloudXBeeModule
											&& ((CloudXBeeModule)device).getCloudDevice().getAccount().getClient().getUsername().equals(account.getUser()))
											|| (device instanceof CloudGateway
											&& ((CloudGateway)device).getCloudDevice().getAccount().getClient().getUsername().equals(account.getUser())))) {
										accountInUse = true;
										break;
									}
								}
								if (accountInUse) {
									// Show error.
									XStudioAddon.openError(
											XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.error.device_in_use.title"),
											XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.error.device_in_use.description"));
									return;
								}
							}
							// The account leaves the list and events are posted only after the
							// preferences have removed it.
							if (CloudPreferencesManager.removeAccount(account)) {
								accounts.remove(account);
								// For IoT Suite, the account's client is shut down before the
								// removal event is posted.
								switch (account.getType()) {
								case DRM:
									broker.post("CLOUD_ACCOUNT_REMOVED", account);
									break;
								case IOT_SUITE:
									// Stop the IoT Suite client.
									((IoTSuiteAccount)account).getClient().shutdown();
									broker.post("IOT_SUITE_ACCOUNT_REMOVED", account);
									break;
								default:
									break;
								}
							}
						});
						
						// Three columns: a fixed icon column, a name column that takes the spare
						// width, and a fixed column that keeps the remove button at the right
						// edge.
						ColumnConstraints col0 = new ColumnConstraints();
						col0.setHgrow(Priority.NEVER);
						ColumnConstraints col1 = new ColumnConstraints();
						col1.setHgrow(Priority.ALWAYS);
						ColumnConstraints col2 = new ColumnConstraints();
						col2.setHgrow(Priority.NEVER);
						content.getColumnConstraints().addAll(col0, col1, col2);
						
						content.addColumn(0, image);
						content.addColumn(1, label);
						content.addColumn(2, btn);
						
						setText(null);
						setGraphic(content);
					}
				}
			};
		});
	}

	/**
	 * Called when any key is pressed in the text fields of this wizard page.
	 * <p>Generally ENTER key is important, so the add account action is triggered if the associated
	 * button is enabled.</p>
	 * 
	 * @param event Key event.
	 */
	@FXML
	private void textFieldKeyPressed(KeyEvent event) {
		// ENTER reuses the add button's action; fire() does nothing while the button is disabled.
		if (event.getCode().equals(KeyCode.ENTER))
			addButton.fire();
	}
	
	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/credentials_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.description");
	}

	@Override
	public String getInstructions() {
		return XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.instructions");
	}

	@Override
	public Node getContent() {
		return root;
	}
	
	@SuppressWarnings("javafx")
	private void fillFiltersMenu() {
		// Clears any existing menu items before the check items are created below.
		filtersMenuButton.getItems().clear();
		
		// Declare the update accounts list content code.
		Runnable updateAccountsList = () -> {
			// An account is shown only if it is non-null, has a type, and that type's check item
			// is selected.
			filteredAccounts.setPredicate(a -> {
				if (a == null)
					return false;
				AccountType accountType = a.getType();
				if (accountType == null)
					return false;
				
				CheckMenuItem item = filterMap.get(accountType);
				if (item != null && item.isSelected())
					return true;
				return false;
			});
		};
		
		// Create check-menu-items.
		for (AccountType model : AccountType.values()) {
			CheckMenuItem item = new CheckMenuItem(model.getName());
			item.setSelected(true);
			filterMap.put(model, item);
			filtersMenuButton.getItems().add(item);
			item.selectedProperty().addListener((observable, oldValue, newValue) -> {
				// If unchecking leaves no item selected, the item is re-checked. That fires this
				// listener again with true, which reruns the filter. For example, unchecking DRM
				// while it is the only checked type puts it straight back.
				if (!newValue) {
					// The user tried to unselect. Do not let the user unselect the last one.
					if (!filterMap.values().stream().anyMatch(CheckMenuItem::isSelected))
						item.setSelected(true);
				}
				updateAccountsList.run();
			});
		}
		
		// Declare the update style code.
		Runnable updateStyle = () -> {
			// filterCount is the number of unchecked types, and the badge shows whenever it is
			// above zero. For example, with 2 types and 1 checked, filterCount is 1 and the
			// tooltip gets (1, 2, ": " plus the checked type's name).
			int total = filterMap.size();
			int selectedTotal = (int)filterMap.values().stream().filter(CheckMenuItem::isSelected).count();
			int filterCount = total - selectedTotal;
			filtersBadge.setVisible(filterCount > 0);
			
			String selectedNames = filterMap.entrySet().stream()
					.filter(e -> e.getValue().isSelected())
					.map(e -> {
						AccountType accountType = e.getKey();
						// Falls back to the enum constant's name when the display name is null or
						// empty, so the tooltip never lists a blank entry.
						return (accountType.getName() == null
								|| accountType.getName().isEmpty()) ? accountType.name() : accountType.getName();
					})
					.sorted()
					.collect(Collectors.joining(", "));
			
			String tooltipText;
			if (filterCount == 0)
				tooltipText = XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.filter.inactive.tooltip");
			else
				tooltipText = MessageFormat.format(XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.filter.active.tooltip"),
						selectedTotal, total, selectedNames.isEmpty() ? "" : ": " + selectedNames);
			filtersMenuButton.getTooltip().setText(tooltipText);
		};
		
		// Set listeners for the check menu items selected property.
		for (CheckMenuItem item : filterMap.values())
			item.selectedProperty().addListener((observable, oldValue, newValue) -> {
				updateAccountsList.run();
				updateStyle.run();
			});
		
		// Applies the check-item predicate and the initial badge and tooltip state before the user
		// toggles anything.
		updateAccountsList.run();
		updateStyle.run();
	}
	
	/**
	 * IoT Suite accounts get the SIM-and-cloud icon; DRM and any other type get the cloud icon.
	 */
	final Image getImage(AccountType type) {
		// Select the correct model icon.
		String icon;
		switch (type) {
		case IOT_SUITE:
			icon = "resources/graphics/obj48/sim_and_cloud.png";
			break;
		case DRM:
		default:
			icon = "resources/graphics/obj48/cloud.png";
			break;
		}
		return ImagesBundle.getImage(icon);
	}
}
