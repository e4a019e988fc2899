/*
 * Stand-in for the radio module inside a gateway (part of the gateway stand-in, standin.GatewayStandIn), no
 * real gateway:
 *   MQTT   a gateway whose data has an "mqtt" section ({"port": ..., "module": <stand-in port name>}) runs an MQTT
 *          broker (Moquette, plain, anonymous) on its address and that port. Behind it sits the module stand-in
 *          (standin.StandinModule, its values from standin/<module>.properties) on a stand-in port: the bytes
 *          published on xbee/api/request go to the module, what the module sends is published on
 *          xbee/api/response (the topics of com.pelviza.xbee.mqtt.XBeeMqttInterface). What comes on xbee/api/line
 *          sets the stand-in port's line (break, serial settings), so the module's serial bootloader takes images.
 *   ubus   a gateway's shell runs "ubus call wisun <method> [json]" on its Wi-SUN module, one call a request:
 *            info                          {"network_name": s, "network_id": n, "phy_mode": n, "channel_plan_id": n}
 *                                          (from the "wisun" section)
 *            at {"command": "XX"}          {"status": 0, "value": "<hex>"}   (reads parameter XX)
 *            at {"command": "XX", "value": "<hex>"}   {"status": 0}          (writes it)
 *            at {"command": "WR"} / {"command": "AC"}   {"status": 0}          (values apply and stay when written)
 *          status 0 OK, 2 unknown parameter, 3 invalid value (text that is not hexadecimal). The parameters are
 *          the "ubus" section of the gateway's data (hexadecimal values); what is written lives in memory.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.mqtt.XBeeMqttInterface;

import io.moquette.broker.Server;

public class GatewayModuleStandIn {

	private final Server broker = new Server();
	private final StandinSerialPort port;
	private final MqttClient client;

	/**
	 * Starts the broker on the given address and port and wires the module stand-in of the given port name to it.
	 */
	public GatewayModuleStandIn(String address, Map<String, String> mqtt) throws IOException {
		Properties config = new Properties();
		config.setProperty("host", address);
		config.setProperty("port", mqtt.get("port"));
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		broker.startServer(config);
		port = new StandinSerialPort(mqtt.get("module"), null);
		try {
			port.connect();
			client = new MqttClient("tcp://" + address + ":" + mqtt.get("port"), "module-" + mqtt.get("module"),
					new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			// A connect was once lost before the broker's answer on a loaded CI machine: tried up to three times.
			for (int attempt = 1;; attempt++) {
				try {
					client.connect(options);
					break;
				} catch (MqttException e) {
					if (attempt == 3)
						throw e;
				}
			}
			client.subscribe(XBeeMqttInterface.REQUEST_TOPIC, 1, (topic, message) -> port.writeData(message.getPayload()));
			client.subscribe(XBeeMqttInterface.LINE_TOPIC, 1, (topic, message) -> line(new String(message.getPayload()).split(" ")));
			InputStream in = port.getInputStream();
			Thread reader = new Thread(() -> forward(in), "Gateway module stand-in " + address);
			reader.setDaemon(true);
			reader.start();
		} catch (MqttException | XBeeException e) {
			stop();
			throw new IOException("The module stand-in of " + address + " does not start: " + e.getMessage(), e);
		}
	}

	/** Sets the line as the link asks ("break on|off", "serial <baud> <data> <stop> <parity> <flow>"). */
	private void line(String[] words) throws XBeeException {
		if ("break".equals(words[0]))
			port.setBreakLong("on".equals(words[1]));
		else if ("serial".equals(words[0]) && words.length == 6)
			port.setPortParameters(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]),
					Integer.parseInt(words[4]), Integer.parseInt(words[5]));
	}

	/** Publishes what the module sends, a chunk at a time. */
	private void forward(InputStream in) {
		byte[] buffer = new byte[1024];
		try {
			for (int n; (n = in.read(buffer)) > 0;)
				client.publish(XBeeMqttInterface.RESPONSE_TOPIC, Arrays.copyOf(buffer, n), 1, false);
		} catch (IOException | MqttException e) {
			// The stand-in stopped.
		}
	}

	public void stop() {
		try {
			if (client != null && client.isConnected())
				client.disconnect(1000);
		} catch (MqttException e) {
			// Stopping anyway.
		}
		port.disconnect();
		broker.stopServer();
	}

	/**
	 * Runs a ubus call ("call wisun <method> [json]", the words after ubus) on the module values of a gateway.
	 */
	static int ubus(List<String> words, Map<String, Map<String, String>> sections, OutputStream output) throws IOException {
		Map<String, String> at = sections.get("ubus");
		JsonObject answer = new JsonObject();
		boolean call = words.size() > 2 && "call".equals(words.get(0)) && "wisun".equals(words.get(1));
		if (call && words.size() == 3 && "info".equals(words.get(2)) && sections.containsKey("wisun")) {
			Map<String, String> wisun = sections.get("wisun");
			answer.addProperty("network_name", wisun.get("Network Name"));
			answer.addProperty("network_id", Integer.decode(wisun.get("PAN ID")));
			answer.addProperty("phy_mode", Integer.parseInt(wisun.get("PHY Mode")));
			answer.addProperty("channel_plan_id", Integer.parseInt(wisun.get("Channel Plan ID")));
		} else if (call && words.size() == 4 && "at".equals(words.get(2)) && at != null) {
			JsonObject request = JsonParser.parseString(words.get(3)).getAsJsonObject();
			String command = request.get("command").getAsString().toUpperCase();
			String value = request.has("value") ? request.get("value").getAsString() : null;
			if (value == null && ("WR".equals(command) || "AC".equals(command))) {
				answer.addProperty("status", 0);
			} else if (!at.containsKey(command)) {
				answer.addProperty("status", 2);
			} else if (value != null && !value.matches("([0-9A-Fa-f]{2})*")) {
				answer.addProperty("status", 3);
			} else {
				answer.addProperty("status", 0);
				if (value != null)
					at.put(command, value.toUpperCase());
				else
					answer.addProperty("value", at.get(command));
			}
		} else {
			output.write(String.format("ubus: no such call '%s'\n", String.join(" ", words)).getBytes(StandardCharsets.UTF_8));
			return 1;
		}
		output.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
		return 0;
	}
}
