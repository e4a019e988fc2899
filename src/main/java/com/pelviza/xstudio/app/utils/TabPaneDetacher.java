package com.pelviza.xstudio.app.utils;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.view.WorkspaceController.AppTab;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPane.TabClosingPolicy;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Transform;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Builder-style helper, used as create().stylesheets(...).makeTabsDetachable(pane). A pane whose
 * id is non-null is treated as the main pane, and a pane with a null id as a detached window.
 */
public class TabPaneDetacher {

	// Data format of the tab when it is being dragged.
	public static final DataFormat DATA = new DataFormat("TAB");

	// Style classes.
	private static final String STYLE_TAB_PANE = "app-tab-pane";
	private static final String STYLE_DETACHER_PANE = "detacher-pane";
	private static final String STYLE_DRAG_OVER = "drag-over";

	// Loading resources.
	private static final String FXML_LOAD_LAYOUT = "/com/pelviza/xstudio/app/view/LoadLayout.fxml";

	// Constants.
	private static final int UI_REFRESH_TIME_MS = 300;

	private TabPane mainTabPane;

	private List<TabPane> extTabPanes = new ArrayList<TabPane>();

	private Tab currentDraggingTab;

	private final List<Tab> originalTabs;

	private final Map<Integer, Tab> tabTransferMap;

	private String[] stylesheets;

	private Window overWindow;

	private Node loadingNode;

	private IEventBroker eventBroker;

	private boolean isMovingTab = false;

	/**
	 * Constructor explicitly private to ensure control of instantiation process.
	 */
	private TabPaneDetacher() {
		// The event broker is read from the add-on context once, so that context must already
		// exist when create() is called.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		originalTabs = new ArrayList<Tab>();
		stylesheets = new String[0];
		tabTransferMap = new HashMap<Integer, Tab>();
	}

	/**
	 * Creates an instance of the tab pane dragger.
	 *
	 * @return A {@code TabPaneDetacher} instance.
	 */
	public static TabPaneDetacher create() {
		return new TabPaneDetacher();
	}

	/**
	 * Sets the provided CSS file paths as stylesheets.
	 *
	 * @param stylesheets CSS file paths to be used as stylesheets.
	 * @return The {@code TabPaneDetacher} instance.
	 */
	public TabPaneDetacher stylesheets(String... stylesheets) {
		// Only scenes created after this call use these sheets; windows that are already open keep
		// their own.
		this.stylesheets = stylesheets;
		return this;
	}

	/**
	 * Makes the tabs in the tab pane detachable.
	 *
	 * @param tabPane The tab pane containing the detachable tabs.
	 * @return The {@code TabPaneDetacher} instance.
	 */
	public TabPaneDetacher makeTabsDetachable(TabPane tabPane) {
		this.mainTabPane = tabPane;
		// The original tabs and their start indices are recorded once, here. Tabs added later
		// never enter either collection.
		originalTabs.addAll(tabPane.getTabs());
		for (int i = 0; i < tabPane.getTabs().size(); i++) {
			tabTransferMap.put(i, tabPane.getTabs().get(i));
		}
		tabPane.getTabs().stream().forEach(t -> t.setClosable(false));
		// The list listener only reacts to later changes, so tabs already in the pane get no
		// per-tab drag handlers from it.
		addDragDropHandlers(tabPane);
		return this;
	}

	/**
	 * Returns the node that is shown when there is a loading process.
	 *
	 * @return Loading node.
	 */
	private Node getLoadingNode() {
		// The loaded node is cached and reused for every move. If loading fails, null is returned
		// and the tab keeps its real content during the move.
		if (loadingNode != null)
			return loadingNode;
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_LOAD_LAYOUT));
			fxmlLoader.setResources(XStudioAddon.getBundle());
			loadingNode = fxmlLoader.load();
			return loadingNode;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Moves the tab to a new tab pane in an external window or to the specified
	 * tab pane.
	 *
	 * @param tab     The tab to be moved.
	 * @param tabPane The tab pane to move the tab to. If {@code null}, the tab is
	 *                moved to a new tab pane in an external window.
	 *
	 * @see #createDetachedPane(AppTab, double, double)
	 */
	public void moveTab(Tab tab, TabPane tabPane) {
		if (!(tab instanceof AppTab))
			return;

		AppTab appTab = (AppTab) tab;
		Node content = appTab.getContent();
		if (content == null)
			return;

		// The flag is set before the deferred work and cleared on every exit path. On success it
		// is cleared only after the real content is restored.
		isMovingTab = true;
		// The move is deferred so a drop handler that calls this method finishes before the tab
		// leaves its pane.
		Platform.runLater(() -> {
			// Create a detached pane if no target tab pane was given.
			TabPane selectedTabPane = tabPane;
			if (selectedTabPane == null) {
				// The new window takes the current size of the tab content, which must be a Pane.
				selectedTabPane = createDetachedPane(appTab, ((Pane) content).getWidth(), ((Pane) content).getHeight());
			}
			if (selectedTabPane == null) {
				isMovingTab = false;
				return;
			}

			// Show the loading progress indicator to not show the background while moving
			// the tab.
			Node loadingNode = getLoadingNode();
			if (loadingNode != null) {
				((AppTab) tab).setContent(loadingNode);
			}

			// Get the tab pane that contains the tab.
			TabPane parentPane = ((AppTab) tab).getTabPane();
			if (parentPane == null) {
				isMovingTab = false;
				return;
			}

			// Remove tab from parent.
			parentPane.getTabs().remove(tab);

			// Close the parent tab pane (an external window) if there are no remaining
			// tabs.
			if (parentPane.getTabs().isEmpty() && parentPane.getId() == null) {
				final Stage stage = (Stage) parentPane.getScene().getWindow();
				stage.close();
				extTabPanes.remove(parentPane);
			}

			// Add tab to the selected tab pane.
			selectedTabPane.getTabs().add(tab);
			selectedTabPane.getSelectionModel().select(tab);

			// Force the UI to refresh before putting the instantiated node.
			PauseTransition animation = new PauseTransition(Duration.millis(UI_REFRESH_TIME_MS));
			// The real content comes back only after the pause. A tab that was not an original one
			// gives index -1, and removing key -1 changes nothing.
			animation.setOnFinished(evt -> {
				((AppTab) tab).setContent(content);
				int tabIndex = originalTabs.indexOf(tab);
				tabTransferMap.remove(tabIndex);
				isMovingTab = false;
			});
			animation.play();
		});
	}

	/**
	 * Creates a detached tab pane in a new window for the specified tab.
	 *
	 * @param appTab The tab whose name and icon are used for the new window.
	 * @param width  The width of the new detached tab pane.
	 * @param height The height of the new detached tab pane.
	 * @return The newly created detached tab pane, or {@code null} if it could not
	 *         be created.
	 *
	 * @see #moveTab(Tab, TabPane)
	 */
	private TabPane createDetachedPane(AppTab appTab, double width, double height) {
		TabPane tabPane = new TabPane();
		tabPane.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
		tabPane.getStyleClass().add(STYLE_TAB_PANE);
		extTabPanes.add(tabPane);
		// This runs before the pane is wrapped in the StackPane, so the pane-level drag handlers
		// attach to the tab pane itself.
		addDragDropHandlers(tabPane);

		// If the tab pane is the original, do NOT create any detached scene.
		if (tabPane.equals(this.mainTabPane))
			return null;

		StackPane root = new StackPane(tabPane);
		root.getStyleClass().add(STYLE_DETACHER_PANE);
		Scene scene = new Scene(root, width, height);
		scene.getStylesheets().addAll(stylesheets);
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.setTitle(appTab.getCompactName());
		stage.getIcons().add(ImagesBundle.getImage(appTab.getTabType().getDialogImagePath(appTab.getLocalDevice())));

		Point2D mousePosition = MouseRobot.getMousePosition();
		stage.setX(mousePosition.getX());
		stage.setY(mousePosition.getY());

		AtomicReference<TabPane> tabPaneRef = new AtomicReference<TabPane>(tabPane);
		stage.setOnCloseRequest(wevt -> {
			// Check if the detached window can close or not.
			if (canClose(tabPaneRef.get())) {
				// Consuming the request keeps the window open. Either way the open-tabs flag is
				// recomputed.
				extTabPanes.remove(tabPaneRef.get());
			} else {
				wevt.consume();
			}
			updateTabsNumber();
		});
		tabPane.getSelectionModel().selectedItemProperty().addListener((ov, oldTab, newTab) -> {
			if (!(newTab instanceof AppTab))
				return;
			AppTab newAppTab = (AppTab) newTab;
			stage.setTitle(newAppTab.getCompactName());
			stage.getIcons().setAll(ImagesBundle.getImage(newAppTab.getTabType().getDialogImagePath(newAppTab.getLocalDevice())));

			// Mark the old tab as hidden and the new one as showing.
			if (oldTab != null && ((AppTab) oldTab).getTabContent() != null)
				((AppTab) oldTab).getTabContent().setTabShowing(false);
			if (newTab != null && ((AppTab) newTab).getTabContent() != null)
				((AppTab) newTab).getTabContent().setTabShowing(true);
		});

		stage.show();
		return tabPane;
	}

	/**
	 * Accepts drag and drop events from/to the tab pane, adds drag and drop
	 * handlers to the tab children graphics and moves (if needed) the dragged tab
	 * to the tab as a child of the tab pane where the tab is dropped.
	 *
	 * @param tabPane The tab pane to which handle the drag and drop events.
	 */
	private void addDragDropHandlers(TabPane tabPane) {
		prepareContainerForTabDragAndDrop(tabPane);
		configureTabDropEvent(tabPane);
		// Per-tab handlers follow each tab from pane to pane: they are added where the tab arrives
		// and removed where it leaves.
		tabPane.getTabs().addListener((ListChangeListener<Tab>) c -> {
			while (c.next()) {
				if (c.wasAdded()) {
					c.getAddedSubList().forEach(this::addTabDragHandlers);
				}
				if (c.wasRemoved()) {
					c.getRemoved().forEach(this::removeTabDragHandlers);
				}
			}
			updateTabsNumber();
		});
	}

	/**
	 * Prepares the content so it can accept drag and drop events.
	 *
	 * @param tabPane The tab pane to prepare for drag-and-drop.
	 */
	private void prepareContainerForTabDragAndDrop(TabPane tabPane) {
		// Find the node that must accept the drag and drop events.
		Node container = tabPane.getParent() != null ? tabPane.getParent() : tabPane;
		// The parent, if any at registration time, receives the events, so drops on the area
		// around the tabs also count.
		container.setOnDragOver(event -> {
			// Bring the window under the drag to front.
			Window window = container.getScene().getWindow();
			// Remembering the last window keeps toFront from being called on every drag-over
			// event.
			if (window != null && overWindow != window) {
				final Stage stage = (Stage) window;
				stage.toFront();
				overWindow = window;
			}

			if (event.getDragboard().hasContent(DATA))
				event.acceptTransferModes(TransferMode.MOVE);
			event.consume();
		});
	}

	/**
	 * Configures the drop event so when a tab is dropped it is moved to this tab
	 * pane.
	 *
	 * @param tabPane The tab pane to prepare for drag-and-drop.
	 */
	private void configureTabDropEvent(TabPane tabPane) {
		// Find the node that must accept drag and drop events.
		Node container = tabPane.getParent() != null ? tabPane.getParent() : tabPane;
		container.setOnDragDropped(event -> {
			// A drag that starts in the main pane sends DETACH_TAB. A drag from a detached window
			// into the main pane sends ATTACH_TAB.
			if (event.getTransferMode() == TransferMode.MOVE && event.getDragboard().hasContent(DATA)) {
				// Dropping a tab on its own pane passes null, which opens it in a new window.
				// Dropping on any other pane moves it there.
				TabPane parentPane = currentDraggingTab.getTabPane();
				TabPane selectedPane = tabPane;
				// Detach case
				if (parentPane.getId() != null)
					eventBroker.send("DETACH_TAB", null);
				// Attach case
				else if (selectedPane.getId() != null)
					eventBroker.send("ATTACH_TAB", null);
				// Move tab to selected tab pane.
				moveTab(currentDraggingTab, parentPane != null && parentPane == selectedPane ? null : selectedPane);
			}
			event.consume();
		});
	}

	/**
	 * Adds the drag and drop handlers to the specified tab.
	 *
	 * @param tab The tab to add the drag and drop handlers to.
	 */
	private void addTabDragHandlers(Tab tab) {
		Node tabGraphic = tab.getGraphic();
		// Process the dragging over the same tab pane (rearrange):
		tabGraphic.setOnDragDetected(event -> {
			// COLLAPSATOR tabs never start a drag, and the drag-over handler below never accepts
			// drops on them.
			if (((AppTab) tab).getTabType() == TabType.COLLAPSATOR) {
				event.consume();
				return;
			}
			currentDraggingTab = tab;
			final SnapshotParameters params = new SnapshotParameters();
			// The preview is the content at 40% scale, so 500x300 content gives a 200x120 image.
			// The cursor sits 40 px into that image.
			params.setTransform(Transform.scale(0.4, 0.4));
			final Image image = currentDraggingTab.getContent().snapshot(params, null);

			final Dragboard dragBoard = tabGraphic.startDragAndDrop(TransferMode.MOVE);
			final ClipboardContent content = new ClipboardContent();
			// The payload is empty because the format only marks a tab drag. The tab itself
			// travels in currentDraggingTab, so only drags started by this instance can be
			// dropped.
			content.put(DATA, "");
			dragBoard.setDragView(image, 40, 40);
			dragBoard.setContent(content);
			event.consume();
		});
		tabGraphic.setOnDragEntered(event -> {
			if (currentDraggingTab != null && currentDraggingTab.getGraphic() != tabGraphic)
				tab.getGraphic().getStyleClass().add(STYLE_DRAG_OVER);
			event.consume();
		});
		tabGraphic.setOnDragExited(event -> {
			tab.getGraphic().getStyleClass().remove(STYLE_DRAG_OVER);
			event.consume();
		});
		tabGraphic.setOnDragOver(event -> {
			if (currentDraggingTab != null && currentDraggingTab.getGraphic() != tabGraphic && ((AppTab) tab).getTabType() != TabType.COLLAPSATOR)
				event.acceptTransferModes(TransferMode.MOVE);
			event.consume();
		});
		tabGraphic.setOnDragDropped(event -> {
			if (event.getTransferMode() == TransferMode.MOVE && event.getDragboard().hasContent(DATA)) {
				// The index is read before the removal. For tabs [A,B,C], dropping A on C gives
				// [B,C,A], and dropping C on A gives [C,A,B].
				final Integer index = tab.getTabPane().getTabs().indexOf(tab);
				// Move the dragging tab from its current position to the dropped position.
				final TabPane parentPane = currentDraggingTab.getTabPane();
				parentPane.getTabs().remove(currentDraggingTab);
				tab.getTabPane().getTabs().add(index, currentDraggingTab);
				tab.getTabPane().getSelectionModel().select(currentDraggingTab);

				// Detach case
				if (parentPane.getId() != null)
					eventBroker.send("DETACH_TAB", null);
				// Attach case
				else {
					if (tab.getTabPane().getId() != null)
						eventBroker.send("ATTACH_TAB", null);
					// Close the parent tab pane (an external window) if there
					// are no remaining tabs.
					if (parentPane.getTabs().isEmpty()) {
						final Stage parentStage = (Stage) parentPane.getScene().getWindow();
						parentStage.close();
						extTabPanes.remove(parentPane);
					}
				}
			}
			event.consume();
		});
		// Drag-done fires after the drop handlers, so they still see the dragging tab.
		tabGraphic.setOnDragDone(event -> {
			// Reset the dragging tab.
			currentDraggingTab = null;
		});
	}

	/**
	 * Removes the drag and drop handlers from the specified tab.
	 *
	 * @param tab The tab to remove the drag and drop handlers from.
	 */
	private void removeTabDragHandlers(Tab tab) {
		tab.getGraphic().setOnDragDetected(null);
		tab.getGraphic().setOnDragEntered(null);
		tab.getGraphic().setOnDragExited(null);
		tab.getGraphic().setOnDragOver(null);
		tab.getGraphic().setOnDragDropped(null);
		tab.getGraphic().setOnDragDone(null);
	}

	/**
	 * Indicates whether the specified tab exists or not among the detached ones.
	 * 
	 * @param tab The tab that want to be found.
	 * @return {@code true} if existing, {@code false} otherwise.
	 */
	public boolean existsTab(AppTab tab) {
		for (TabPane tabPane : extTabPanes) {
			if (tabPane.getTabs().contains(tab))
				return true;
		}
		return false;
	}

	/**
	 * Returns the detached tab linked to the specified one.
	 *
	 * @param tab The tab to get its linked tab.
	 * @return The {@link Tab} linked to the specified one. If the tab is not
	 *         detached {@code null} is returned.
	 */
	public Tab getTab(AppTab tab) {
		for (TabPane tabPane : extTabPanes) {
			for (Tab existingTab : tabPane.getTabs()) {
				if (existingTab.equals(tab))
					return existingTab;
			}
		}
		return null;
	}

	/**
	 * Selects the given tab.
	 *
	 * @param tab The tab to select.
	 */
	public void selectTab(AppTab tab, AppCapability navigationCapability) {
		for (TabPane pane : extTabPanes) {
			if (!pane.getTabs().contains(tab))
				continue;
			pane.getSelectionModel().select(tab);
			if (navigationCapability != null)
				((AppTab) pane.getSelectionModel().getSelectedItem()).navigateTo(navigationCapability);
			Stage stage = (Stage) pane.getScene().getWindow();
			stage.toFront();
			break;
		}
	}

	/**
	 * Removes the tabs of every detached window and closes the windows.
	 */
	public void closeAll() {
		for (TabPane pane : extTabPanes) {
			// Clearing the tabs first lets the list listener remove the handlers and update the
			// flag. Stage.close() skips the close-request check in canClose.
			pane.getTabs().clear();
			Stage stage = (Stage) pane.getScene().getWindow();
			stage.close();
		}
		extTabPanes.clear();
	}

	/**
	 * Checks if all the detached windows can be closed or not.
	 * @return {@code true} if all detached windows can be closed, {@code false} otherwise.
	 */
	public boolean canClose() {
		for (TabPane tabPane : extTabPanes) {
			if (!canClose(tabPane))
				return false;
		}
		return true;
	}

	private boolean canClose(TabPane tabPane) {
		Stage stage = (Stage) tabPane.getScene().getWindow();
		// Bring the stage to front in the operative system to avoid focus problems.
		stage.setAlwaysOnTop(true);
		stage.setAlwaysOnTop(false);

		// Each tab is selected before it is checked. The first refusal stops the loop and leaves
		// that tab selected.
		for (AppTab tab : (List<AppTab>) (Object) tabPane.getTabs()) {
			// Select the tab being checked so the user sees it.
			tabPane.getSelectionModel().select(tab);
			// Check if the tab can be closed or not.
			if (!tab.getTabContent().canClose())
				return false;
		}
		return true;
	}

	/**
	 * Updates whether there are open tabs depending on the opened ones.
	 */
	private void updateTabsNumber() {
		// The main pane counts as open only with more than one tab. A detached pane counts as soon
		// as it has one.
		boolean opened = mainTabPane.getTabs().size() > 1;
		if (!opened) {
			for (TabPane tabPane : extTabPanes) {
				if (tabPane.getTabs().size() > 0) {
					opened = true;
					break;
				}
			}
		}
		XStudioAddon.tabsOpenProperty().set(opened);
	}

	/**
	 * Checks if there is a moving tab action.
	 * 
	 * @return {@code true} if there is a move tab, {@code false} otherwise.
	 */
	public boolean isMovingTab() {
		return isMovingTab;
	}
}
