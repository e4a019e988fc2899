package com.pelviza.xstudio.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.preferences.CredentialsPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

/**
 * The class responsible for controlling the credentials preferences.
 *
 */
public class CredentialsPreferencesPageController extends AbstractPreferencesPageController {
	
	// Variables.
	@FXML private ListView<CredentialsEntry> credentialsList;
	
	/**
	 * Entries shown in the list; an entry removed here stays in the store until applySettings.
	 */
	private ObservableList<CredentialsEntry> credList = FXCollections.observableArrayList();
	/**
	 * Entries hidden from the list but not yet removed from the store; applySettings removes them,
	 * restoreDefaults and resetUnsavedChanges put them back.
	 */
	private List<CredentialsEntry> removeList = new ArrayList<>();
	/**
	 * loadSettings does nothing; the stored credentials are read once, on the first validatePage
	 * call.
	 */
	boolean init = true;
	
	// Class to show credentials.
	private static class CredentialsEntry {
		String device;
		String label;
		
		public CredentialsEntry(String device, String label) {
			this.device = device;
			this.label = label;
		}
		
		/**
		 * Equality and hash use only device, so entries with the same device count as one in
		 * contains and remove, whatever their labels; device must be non-null on the entry these
		 * are called on.
		 */
		@Override
		public int hashCode() {
			return device.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (!(obj instanceof CredentialsEntry))
				return false;
			return device.equals(((CredentialsEntry) obj).device);
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Initializes the page controller.
	 */
	@FXML
	public void initialize() {
		// Set no credentials placeholder.
		credentialsList.setPlaceholder(new Label(XStudioAddon.getBundle().getString("preferences.credentials.no_credentials"))); //$NON-NLS-1$
		
		// Set the items of the credentials list.
		credentialsList.setItems(credList);
		
		credentialsList.setCellFactory(new Callback<ListView<CredentialsEntry>,ListCell<CredentialsEntry>>() {

			@Override
			public ListCell<CredentialsEntry> call(ListView<CredentialsEntry> param) {
				return new ListCell<CredentialsEntry>() {
					
					// One button per cell, reused as the cell shows other items; its action is set
					// again on each update so it acts on the current item.
					private final Button removeButton = new Button();
					
					{
						//	Don't allow selection. Consume mouse events when they don't happen on the remove button.
						addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
							Node n = (Node)e.getPickResult().getIntersectedNode();

							while (n != null && n != this) {
								if (n == removeButton) {
									// the remove button was clicked. Don't consume the event.
									return;
								}
								n = n.getParent();
							}
							// Some other part of the cell was clicked that did not work as a button. Consume the event.
							e.consume();
						});
					}
					
					@Override
					protected void updateItem(CredentialsEntry item, boolean empty) {
						super.updateItem(item, empty);

						if (empty || item == null) {
							setText(null);
							setGraphic(null);
						} else {
							GridPane mainLayout = new GridPane();
							mainLayout.setAlignment(Pos.CENTER_LEFT);
							mainLayout.hgapProperty().set(20.0);
							
							// Get image for credential.
							ImageView image = new ImageView(ImagesBundle.getImage("resources/graphics/obj24/tab_gw_device.png")); //$NON-NLS-1$
							image.setFitWidth(24);
							image.setFitHeight(24);
							
							Label deviceLabel = new Label(item.label);
							
							removeButton.setGraphic(new ImageView("resources/graphics/obj16/close.png")); //$NON-NLS-1$
							Tooltip.install(removeButton, new Tooltip(XStudioAddon.getBundle().getString("preferences.credentials.remove"))); //$NON-NLS-1$
							
							removeButton.setOnAction(e -> {
								credentialsList.getItems().remove(item);
								if (!removeList.contains(item))
									removeList.add(item);
								setDirty(true);
							});
							
							// Only the label column grows, keeping the remove button at the right
							// edge.
							ColumnConstraints con = new ColumnConstraints();
							con.setHgrow(Priority.NEVER);
							ColumnConstraints con1 = new ColumnConstraints();
							con1.setHgrow(Priority.ALWAYS);
							ColumnConstraints con2 = new ColumnConstraints();
							con2.setHgrow(Priority.NEVER);
							
							mainLayout.getColumnConstraints().addAll(con, con1, con2);
							
							mainLayout.addColumn(0, image);
							mainLayout.addColumn(1, deviceLabel);
							mainLayout.addColumn(2, removeButton);
							
							setText(null);
							setGraphic(mainLayout);
						}
					}
				};
			}
		});
	}
	
	/**
	 * Handles the event of clearing all credentials.
	 */
	@FXML
	public void handleClearAllCredentials() {
		// Set as removed all credentials in the stored list.
		for (CredentialsEntry entry : credList) {
			if (!removeList.contains(entry))
				removeList.add(entry);
		}
		
		// Clear the displayed credentials.
		credList.clear();
		
		// Set the page as dirty.
		setDirty(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		// Nothing to do.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		// Remove all credentials from internal structure.
		for (CredentialsEntry entry : removeList) {
			// An entry the manager fails to remove is shown again and, since removeList is cleared
			// below, not retried.
			if (entry != null && entry.device != null)
				if (!CredentialsPreferencesManager.removeCredentials(entry.device, false))
					credList.add(entry); // Add to the list again.
		}
		sortCredentials();
		removeList.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		// Re-add elements in removed list.
		for (CredentialsEntry entry : removeList) {
			if (!credList.contains(entry))
				credList.add(entry);
		}
		sortCredentials();
		removeList.clear();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#resetUnsavedChanges()
	 */
	@Override
	public void resetUnsavedChanges() {
		if (!removeList.isEmpty()) {
			// Re-add elements in removed list.
			for (CredentialsEntry entry : removeList) {
				if (!credList.contains(entry))
					credList.add(entry);
			}
			removeList.clear();
		}
		sortCredentials();
		super.resetUnsavedChanges();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// Populate credentials list.
		if (init) {
			// Each array holds the device at index 0 and the label at index 1.
			for (String[] cred : CredentialsPreferencesManager.getCredentialsToShow(true))
				credList.add(new CredentialsEntry(cred[0], cred[1]));
			init = false;
			sortCredentials();
		}
		setError(null);
		setPageValid(true);
	}
	
	private void sortCredentials() {
		credList.sort((d1, d2) -> {
			if (d1.device == null) {
				if (d2.device == null)
					return 0;
				else
					return 1;
			} else if (d2.device == null) {
				return -1;
			} else {
				// Sorts by device in descending order, since d2 is compared with d1.
				return d2.device.compareTo(d1.device);
			}
		});
	}
}
