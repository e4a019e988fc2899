/*
 * Replacement for the absent radio-module library: the link to the module of a gateway through the gateway's
 * MQTT service (a broker on the gateway's address and MQTT port), with the served MQTT client (Eclipse Paho).
 * It carries the module's API frames both ways, as the bytes of the serial line between gateway and module:
 *   xbee/api/request    what the program sends to the module (the bytes of one or more frames a message)
 *   xbee/api/response   what the module sends back (the gateway's side publishes it, the link subscribes)
 *   xbee/api/line       the serial line to the module as the program sets it: "break on", "break off", and
 *                       "serial <baud> <data bits> <stop bits> <parity> <flow control>" (on connect and on change)
 * Secure links use TLS ("ssl://", the gateway's own certificate is taken as it is), plain ones "tcp://"; user and
 * password are given to the broker when set. The link looks like a serial port to the device, so the device reads
 * and writes frames through it as through a port (named by its broker URL, which XBee.getPortInterface takes).
 */
package com.pelviza.xbee.mqtt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.exceptions.XBeeException;

public class XBeeMqttInterface extends AbstractXBeeSerialPort {

	public static final String REQUEST_TOPIC = "xbee/api/request";
	public static final String RESPONSE_TOPIC = "xbee/api/response";
	public static final String LINE_TOPIC = "xbee/api/line";
	private static final byte[] END = new byte[0];

	private InetAddress host;
	private final int port;
	private final String user;
	private final String password;
	private final boolean secure;
	private MqttClient client;
	private LinkedBlockingQueue<byte[]> received;
	private InputStream input;

	public XBeeMqttInterface(InetAddress host, int port, String user, String password, boolean secure) {
		super("MQTT", null);
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.secure = secure;
	}

	@Override
	public synchronized void connect() throws XBeeException {
		if (isConnected())
			return;
		LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
		MqttClient c = null;
		try {
			c = new MqttClient(getPort(), "xstudio-" + UUID.randomUUID(), new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			options.setConnectionTimeout(5);
			if (user != null)
				options.setUserName(user);
			if (password != null)
				options.setPassword(password.toCharArray());
			if (secure) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String type) {}
					public void checkServerTrusted(X509Certificate[] chain, String type) {}
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				} }, null);
				options.setSocketFactory(context.getSocketFactory());
			}
			c.setCallback(new MqttCallback() {
				public void connectionLost(Throwable cause) { queue.add(END); }
				public void messageArrived(String topic, MqttMessage message) { queue.add(message.getPayload()); }
				public void deliveryComplete(IMqttDeliveryToken token) {}
			});
			c.connect(options);
			c.subscribe(RESPONSE_TOPIC, 1);
		} catch (MqttException | java.security.GeneralSecurityException e) {
			close(c);
			throw new XBeeException(XBeeException.CONNECTION_ERROR, "MQTT connection to " + host.getHostAddress()
					+ ":" + port + " failed: " + e.getMessage(), e);
		}
		client = c;
		received = queue;
		applyPortParameters();
		input = new InputStream() {
			private byte[] chunk = new byte[0];
			private int next;

			@Override
			public int read() throws IOException {
				try {
					while (next >= chunk.length && chunk != END) {
						chunk = queue.take();
						next = 0;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted.", e);
				}
				return chunk == END ? -1 : chunk[next++] & 0xFF;
			}

			@Override
			public int available() {
				byte[] head = queue.peek();
				return chunk.length - next + (head != null ? head.length : 0);
			}
		};
	}

	private static void close(MqttClient c) {
		try {
			if (c != null && c.isConnected())
				c.disconnect(1000);
			if (c != null)
				c.close(true);
		} catch (MqttException e) {
			// Closed anyway.
		}
	}

	@Override
	public synchronized void disconnect() {
		close(client);
		if (received != null)
			received.add(END);
		client = null;
		received = null;
	}

	@Override
	public synchronized boolean isConnected() {
		return client != null && client.isConnected();
	}

	@Override
	public synchronized InputStream getInputStream() throws XBeeException {
		if (!isConnected())
			throw new XBeeException(XBeeException.CONNECTION_ERROR, "The link " + this + " is not open.");
		return input;
	}

	@Override
	public synchronized OutputStream getOutputStream() throws XBeeException {
		MqttClient c = client;
		if (!isConnected())
			throw new XBeeException(XBeeException.CONNECTION_ERROR, "The link " + this + " is not open.");
		return new ByteArrayOutputStream() {
			@Override
			public synchronized void flush() throws IOException {
				try {
					if (size() > 0)
						c.publish(REQUEST_TOPIC, toByteArray(), 1, false);
					reset();
				} catch (MqttException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	@Override
	protected void applyPortParameters() {
		line(String.format("serial %d %d %d %d %d", parameters.baudrate, parameters.dataBits, parameters.stopBits,
				parameters.parity, parameters.flowControl));
	}

	private void line(String text) {
		try {
			if (isConnected())
				client.publish(LINE_TOPIC, text.getBytes(), 1, false);
		} catch (MqttException e) {
			// The link is lost; reads and writes say so.
		}
	}

	@Override
	public String getPort() {
		return (secure ? "ssl://" : "tcp://") + host.getHostAddress() + ":" + port;
	}

	@Override
	public boolean isCTS() {
		return isConnected();
	}

	@Override
	public boolean isDSR() {
		return isConnected();
	}

	@Override
	public boolean isCD() {
		return false;
	}

	@Override
	public boolean isDTR() {
		return isConnected();
	}

	@Override
	public boolean isRTS() {
		return isConnected();
	}

	@Override
	public boolean isBreak() {
		return false;
	}

	@Override
	public void setDTR(boolean enabled) {
		// No modem lines through the gateway.
	}

	@Override
	public void setRTS(boolean enabled) {
		// No modem lines through the gateway.
	}

	@Override
	public void setBreakLong(boolean enabled) {
		line(enabled ? "break on" : "break off");
	}

	/**
	 * Points the link at the new address of the gateway.
	 */
	public void setIPAddress(InetAddress host) throws XBeeException {
		if (host == null)
			throw new XBeeException(XBeeException.INVALID_ARGUMENT, "No gateway address given.");
		disconnect();
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	public boolean isSecure() {
		return secure;
	}

	@Override
	public String toString() {
		return "MQTT " + host.getHostAddress() + ":" + port;
	}
}
