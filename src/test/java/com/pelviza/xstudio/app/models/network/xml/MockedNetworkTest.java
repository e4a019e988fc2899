/*
 * Writes a network XML file with one device and one outgoing link to a temporary folder,
 * unmarshals it through JAXB into a MockedNetwork, and checks how the device fields and the link
 * map onto a Connection.
 */
package com.pelviza.xstudio.app.models.network.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xctung.network.core.model.Connection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MockedNetworkTest {

	@TempDir
	Path folder;

	@Test
	void loadsDevicesAndTheirLinksFromANetworkFile() throws IOException {
		Path file = folder.resolve("network.xml");
		// The status is written as the enum's own id, so the file stays in step with RouteStatus.
		Files.writeString(file, "<network><device address=\"0013A20040A1B2C3\"><role>Router</role><nwk_address>1A2B</nwk_address>"
				+ "<connections><connection><destination>0013A20040D4E5F6</destination><lqi>180</lqi>"
				+ "<status>" + RouteStatus.ACTIVE.getID() + "</status></connection></connections></device></network>");

		MockedNetwork network = JAXB.unmarshal(file.toFile(), MockedNetwork.class);

		MockedDevice device = network.getDevices().get(0);
		assertEquals("1A2B", device.getNetworkAddress());
		Connection connection = device.getConnections().get(0).getConnection();
		// The file gives no source element; the source comes from the device's address attribute.
		assertEquals("0013A20040A1B2C3", connection.getSourceAddress());
		assertEquals("0013A20040D4E5F6", connection.getDestinationAddress());
		assertEquals(180, connection.getLQISourceDestinationValue());
		// The reverse direction is absent from the file, so its LQI and status are expected to be
		// -9999 and UNKNOWN.
		assertEquals(-9999, connection.getLQIDestinationSourceValue());
		assertEquals(RouteStatus.ACTIVE, connection.getStatusSourceDestination());
		assertEquals(RouteStatus.UNKNOWN, connection.getStatusDestinationSource());
	}
}
