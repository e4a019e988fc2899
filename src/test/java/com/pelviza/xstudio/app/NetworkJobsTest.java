package com.pelviza.xstudio.app;

import static com.pelviza.xstudio.app.JobsTests.later;
import static com.pelviza.xstudio.app.JobsTests.module;
import static com.pelviza.xstudio.app.JobsTests.query;
import static com.pelviza.xstudio.app.JobsTests.shown;
import static com.pelviza.xstudio.app.JobsTests.waitForTheStartsDiscoveries;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.NavigationNode;
import com.pelviza.xstudio.app.models.NavigationNodeType;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.preferences.GraphPreferencesManager;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;
import com.pelviza.xstudio.app.view.device.rangetest.models.RangeTestChart;
import com.selrario.smartgraph.graphview.SmartGraphVertexNode;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

/**
 * The network jobs as a user runs them on the stand-in Zigbee module: the topology scan, the
 * preferences dialog opened from it, a range test with a remote node, and the simulated
 * network a network file stands for on the stand-in DigiMesh module.
 */
@TestMethodOrder(OrderAnnotation.class)
class NetworkJobsTest {

	private static final FxRobot robot = new FxRobot();
	private static XStudioApplication application;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		FxToolkit.registerPrimaryStage();
		application = (XStudioApplication) FxToolkit.setupApplication(XStudioApplication.class);
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> zigbee() != null && zigbee().initializedProperty().get());
		waitForTheStartsDiscoveries();
		// Node discoveries of a few seconds keep the scans short.
		NetworkPreferencesManager.setDiscoveryTimeout("zigbee", 5);
	}

	@AfterAll
	static void stop() throws Exception {
		// The install folder's settings are shared with the other test classes.
		NetworkPreferencesManager.setDiscoveryTimeout("zigbee", NetworkPreferencesManager.getDefaultDiscoveryTimeout("zigbee"));
		NetworkPreferencesManager.setDiscoveryTimeout("digimesh", NetworkPreferencesManager.getDefaultDiscoveryTimeout("digimesh"));
		NetworkPreferencesManager.setTimeBetweenScans(NetworkPreferencesManager.getDefaultTimeBetweenScans());
		JobsTests.exit(application);
	}

	private static DigiDevice zigbee() {
		return module("STANDIN ZB");
	}

	private static Button button(String text) throws Exception {
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Button
				&& text.equals(((Button) n).getText()) && shown(n)).tryQuery().isPresent());
		return robot.lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText()) && shown(n)).queryButton();
	}

	/** The first scan tells what it does in a popup (unless a user asked not to see it again). */
	private static void acceptScanPopup() throws Exception {
		String okText = XStudioAddon.getBundle().getString("general.ok");
		try {
			WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Button
					&& okText.equals(((Button) n).getText()) && shown(n)).tryQuery().isPresent());
			Button ok = button(okText);
			robot.interact(ok::fire);
		} catch (java.util.concurrent.TimeoutException e) {
			// No popup.
		}
	}

	@Test
	@Order(1)
	void topologyScanShowsTheRemoteNodesAndTheirLinkQuality() throws Exception {
		// Opened by a double-click on the module's network node in the Home graph.
		Predicate<Node> network = n -> n instanceof SmartGraphVertexNode
				&& ((SmartGraphVertexNode<?>) n).getUnderlyingVertex().element() instanceof NavigationNode node
				&& node.getNodeType() == NavigationNodeType.NETWORK && node.getDigiDevice() == zigbee() && n.lookup("#imageView") != null;
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup(network).tryQuery().isPresent());
		Node image = robot.lookup(network).query().lookup("#imageView");
		later(() -> {
			for (int clicks = 1; clicks <= 2; clicks++)
				Event.fireEvent(image, new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, clicks,
						false, false, false, false, false, false, false, false, false, true, null));
		});
		acceptScanPopup();
		// The page is set up once.
		WaitForAsyncUtils.sleep(2, TimeUnit.SECONDS);
		assertEquals(1, robot.lookup("#tableButton").queryAll().size());

		List<NetworkNode> nodes = XStudioAddon.getNetworkDevices(zigbee());
		// Read on the JavaFX thread, which changes the list while the scan runs.
		WaitForAsyncUtils.waitFor(40, TimeUnit.SECONDS, () -> JobsTests.readOnFx(() -> nodes.size() == 3 && nodes.stream()
				.filter(node -> !node.getMacAddress().equals("0013A20041000001")).allMatch(node -> !node.getConnections().isEmpty())));
		List<String> addresses = nodes.stream().map(NetworkNode::getMacAddress).sorted().collect(Collectors.toList());
		assertEquals(List.of("0013A20041000001", "0013A20041000011", "0013A20041000012"), addresses);
		// Each link carries the quality measured on it (LQI, not unknown).
		assertTrue(nodes.stream().flatMap(node -> node.getConnections().stream())
				.allMatch(connection -> connection.getLQISourceDestinationValue() >= 0));
		// The table lists them, its columns sharing the table's width.
		robot.interact(() -> robot.lookup("#tableButton").queryAs(javafx.scene.control.ToggleButton.class).fire());
		TableView<NetworkNode> table = query("#networkTableView");
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table.getItems() != null && table.getItems().size() == 3
				&& table.getColumns().get(1).getWidth() > 50);
	}

	@Test
	@Order(2)
	void settingsButtonOpensThePreferencesAndOkSavesThem() throws Exception {
		// The settings button of the topology's tool bar (beside its search field).
		String settingsText = XStudioAddon.getBundle().getString("network_topology.open_settings");
		Button settings = (Button) ((TextField) query("#searchTextField")).getParent().getChildrenUnmodifiable().stream()
				.filter(n -> n instanceof Button && settingsText.equals(((Button) n).getText())).findFirst().get();
		later(settings::fire);
		TextField scans = query("#timeBetweenScansText");
		robot.interact(() -> scans.setText("9"));
		Button ok = query("#okButton");
		later(ok::fire);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> scans.getScene() == null || !scans.getScene().getWindow().isShowing());
		assertEquals(9, NetworkPreferencesManager.getTimeBetweenScans());
		// Saving keeps a color of its own for each quality range.
		assertEquals(4, GraphPreferencesManager.getConnectionQualities("zigbee").stream().map(q -> q.getColor()).distinct().count());
	}

	@Test
	@Order(0)
	void rangeTestWithARemoteNodeReportsItsSignal() throws Exception {
		later(() -> WorkspaceManager.openDeviceTab(zigbee(), AppCapability.RANGE_TEST));
		ComboBox<NetworkNode> remotes = query("#remoteDeviceComboBox");
		Button discover = query("#discoverRemoteDevicesButton");
		later(discover::fire);
		WaitForAsyncUtils.waitFor(40, TimeUnit.SECONDS, () -> remotes.getSelectionModel().getSelectedItem() != null);
		RadioButton packets = query("#packetsRadioButton");
		TextField number = query("#numberPacketsTextField");
		robot.interact(() -> {
			packets.fire();
			number.setText("3");
		});
		Button start = button(XStudioAddon.getBundle().getString("general.start"));
		robot.interact(() -> Event.fireEvent(start, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
		Labeled percentage = query("#percentageLabel");
		Labeled received = query("#receivedPacketsLabel");
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> "3".equals(received.getText()));
		assertTrue(percentage.getText().startsWith("100"), percentage.getText());
		assertEquals("-40", ((Labeled) query("#localRssiLabel")).getText());
		// Its export: a header line of four columns, then rows of time, local and remote RSSI and success; the row of
		// the last packet is complete once its signal is read, after its success.
		RangeTestChart chart = robot.lookup((Node n) -> n instanceof RangeTestChart).queryAs(RangeTestChart.class);
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(chart::getSessionData).get()
				.matches("(?s)[^,\n]*(,[^,\n]*){3}\n.*,-40,-40,100\\.0\n"));
	}

	@Test
	@Order(5)
	void simulatedNetworkFileShowsItsNodesInTheTopology() throws Exception {
		// A network file beside the program stands for the network of the DigiMesh module.
		File file = new File(XStudioAddon.getExecutionPath(), "simulated_network.xnet");
		file.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("network.xml"));
			zip.write(("<network>" + simulatedNode("0013A2FFFFFF0001", "0013A2FFFFFF0002")
					+ simulatedNode("0013A2FFFFFF0002", "0013A2FFFFFF0001") + "</network>").getBytes(StandardCharsets.UTF_8));
		}
		try {
			NetworkPreferencesManager.setDiscoveryTimeout("digimesh", 3);
			later(() -> WorkspaceManager.openDeviceTab(module("STANDIN DM"), AppCapability.NETWORK_TOPOLOGY));
			acceptScanPopup();
			robot.interact(() -> ((ToggleButton) robot.lookup("#tableButton").match(JobsTests::shown).query()).fire());
			TableView<NetworkNode> table = query("#networkTableView");
			WaitForAsyncUtils.waitFor(40, TimeUnit.SECONDS, () -> table.getItems() != null && table.getItems().stream()
					.map(node -> node.getMacAddress() + " " + node.getName()).collect(Collectors.toList())
					.containsAll(List.of("0013A2FFFFFF0001 SIM 0001", "0013A2FFFFFF0002 SIM 0002")));
		} finally {
			file.delete();
		}
	}

	private static String simulatedNode(String address, String neighbour) {
		return "<device address=\"" + address + "\"><role>Router</role><nwk_address>FFFE</nwk_address><node_id>SIM "
				+ address.substring(12) + "</node_id><connections><connection><destination>" + neighbour
				+ "</destination><lqi>-50</lqi><status>" + RouteStatus.ACTIVE.getID() + "</status></connection></connections></device>";
	}
}
