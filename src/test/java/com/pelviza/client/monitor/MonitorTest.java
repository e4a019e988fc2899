/*
 * Checks end to end that a CLI session opened through the SCI client reaches a TCP monitor. A
 * server is started before and stopped after each test. The client initializes a session, reads
 * its id from the reply and opens a monitor on that session's CLIEvent topic, then writes a line
 * and terminates the session. Events go from the monitor listener into a queue that the test
 * thread polls in order.
 */
package com.pelviza.client.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.CliEventResource;
import com.pelviza.client.resource.CliTerminateEventResource;
import com.pelviza.client.resource.CliWriteEventResource;
import com.pelviza.client.sci.CliRequest;
import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.ConnectionListener;
import com.pelviza.xbee.cloud.utils.CloudUtils;

import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RemoteManagerStandIn;

class MonitorTest {

	private RemoteManagerStandIn server;

	@BeforeEach
	void startServer() throws Exception {
		server = new RemoteManagerStandIn(0);
		server.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void cliSessionEchoesThroughTheMonitor() throws Exception {
		DeviceCloudClient client = new DeviceCloudClient(server.getHost(), "demo", "demo-pass");
		DeviceID deviceId = new DeviceID("00010000-00000000-03526561-00123456");
		// matches requires the whole reply to be the initialize element; group 1 is the session id
		// used in the topic and in every later request.
		Matcher matcher = Pattern.compile("<initialize session_id=\"(.*)\" />")
				.matcher(client.getSciClient().prepareCliRequest(CliRequest.initialize()).execute(deviceId).getXML());
		assertTrue(matcher.matches());
		String session = matcher.group(1);
		BlockingQueue<CliEventResource> events = new LinkedBlockingQueue<>();
		CountDownLatch connected = new CountDownLatch(1);
		Monitor monitor = CloudUtils.createTcpMonitor(client.getMonitorClient(), "CLIEvent/" + deviceId + "/" + session);
		monitor.addMonitorConnectionListener(new ConnectionListener<Monitor>() {
			@Override
			public void connection(Monitor source) {
				connected.countDown();
			}

			@Override
			public void disconnection(Monitor source) {
			}
		});
		monitor.registerListener(message -> events.add(message.getResource()), CliEventResource.class);
		monitor.connect();
		// The session is started only after the monitor reports its connection, and the test fails
		// if that takes more than 5 seconds.
		assertTrue(connected.await(5, TimeUnit.SECONDS));

		client.getSciClient().prepareCliRequest(CliRequest.start(session, 60)).execute(deviceId);
		client.getSciClient().prepareCliRequest(CliRequest.write(session,
				Base64.getEncoder().encodeToString("print(1)\r".getBytes()), "base64")).execute(deviceId);
		// The first queued event should be the echo of the write and the next one the termination;
		// poll gives null after 5 seconds.
		CliEventResource echo = events.poll(5, TimeUnit.SECONDS);
		client.getSciClient().prepareCliRequest(CliRequest.terminate(session)).execute(deviceId);
		CliEventResource end = events.poll(5, TimeUnit.SECONDS);
		// Deleted before the assertions, so a failed check does not leave the monitor registered.
		client.getMonitorClient().deleteMonitor(monitor);

		assertEquals("print(1)\r", new String(((CliWriteEventResource) echo).getPayload()));
		assertTrue(end instanceof CliTerminateEventResource);
	}
}
