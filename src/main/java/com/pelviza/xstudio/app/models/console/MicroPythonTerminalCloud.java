package com.pelviza.xstudio.app.models.console;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.monitor.Monitor;
import com.pelviza.client.monitor.MonitorClient;
import com.pelviza.client.monitor.PushMessageListener;
import com.pelviza.client.resource.CliEventResource;
import com.pelviza.client.resource.CliTerminateEventResource;
import com.pelviza.client.resource.CliWriteEventResource;
import com.pelviza.client.resource.PushMessage;
import com.pelviza.client.sci.CliReply;
import com.pelviza.client.sci.CliRequest;
import com.pelviza.client.sci.DeliveryFailureException;
import com.pelviza.client.sci.DeviceErrorException;
import com.pelviza.client.sci.SciClient;
import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.ConnectionListener;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.models.CliStartStatus;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.view.device.micropython.MicroPythonTerminalController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

/**
 * Cloud-backed terminal. SCI requests initialize, start, write to and terminate a CLI session,
 * while a TCP monitor pushes the device output back.
 */
public class MicroPythonTerminalCloud extends MicroPythonTerminal {
	
	// Constants.
	private static final String MONITOR_TOPIC = "CLIEvent/%s/%s";
	/**
	 * Timeout in seconds sent with the start request. A terminate event whose hint contains
	 * "timeout" opens the session-timeout popup.
	 */
	private static final int CLI_SESSION_TIMEOUT_S = 300;
	private static final int START_TIMEOUT_MS = 30 * 1000; // 30 seconds
	private static final int CLOSE_TIMEOUT_MS = 10 * 1000; // 10 seconds
	private static final String PATTERN_SESSION_ID = "<initialize session_id=\"(.*)\" />";
	private static final String PATTERN_START = "<start status=\"(\\d+)\" />";

	// Variables.
	private CloudDevice device;
	private SciClient sciClient;
	private MonitorClient monitorClient;
	private Monitor monitor;
	
	private DeviceID deviceId;
	
	private String sessionId;
	private String cliCommand;

	private String errorMessage;
	
	private StringBuilder commandsToSend = new StringBuilder();
	
	final private Object startLock = new Object();
	final private Object sendLock = new Object();
	final private Object closeLock = new Object();
	
	private boolean timerScheduled = false;
	private boolean connectionClosed = false;
	private boolean startNotified = false;
	private Timer timer;

	public MicroPythonTerminalCloud(CloudDevice device, MicroPythonTerminalController controller, IPopupController popupController) {
		super(controller, popupController);
		this.device = device;
		DeviceCloudClient deviceCloudClient = device.getClient();
		this.sciClient = deviceCloudClient.getSciClient();
		this.monitorClient = deviceCloudClient.getMonitorClient();
		this.deviceId = device.getDeviceID();
	}

	@Override
	public void openConnection(IOperationProgressListener listener) throws XBeeException {
		// Check if the remote device supports console or throw an exception.
		try {
			CloudUtils.checkConsoleCompatibility(device, listener);
		} catch (Exception e) {
			throw new XBeeException(9, e.getMessage());
		}
		
		listener.beginTask(XBeeCloudAddon.getBundle().getString("console.creating_session"), -1);
		
		terminalConnected = false;
		errorMessage = null;
		synchronized (startLock) {
			startNotified = false;
		}
		
		try {
			String consoleId = null;
			
			// Generate the SCI request.
			CliReply reply = (CliReply) sciClient.prepareCliRequest(CliRequest.initialize()).execute(deviceId);
			
			// Check the SCI request reply.
			String responseString = reply.getXML();
			
			String requestError = null;
			
			// First, check if it is a valid response.
			Matcher matcher = Pattern.compile(PATTERN_SESSION_ID).matcher(responseString);
			// matches() needs the whole reply to be exactly the initialize element. Anything else
			// is parsed as an error.
			if (matcher.matches()) {
				// Get the session ID obtained in the response.
				consoleId = matcher.group(1);
				sessionId = consoleId;
			} else {
				// Takes the error description text. If nothing matches, the exception carries a
				// null message.
				matcher = Pattern.compile(".*<error(?: id=\\\".*\\\")?>(?:<desc>)?(.*?)(?:<\\/desc>)?(?:<hint>(.*?)<\\/hint>)?<\\/error>.*").matcher(responseString);
				if (matcher.matches())
					requestError = matcher.group(1);
				
				// Set the error message.
				errorMessage = requestError;
				
				// This means the response was not a valid. throw an exception.
				throw new XBeeException(2, errorMessage);
			}

			// Create and configure the monitor.
			monitor = CloudUtils.createTcpMonitor(monitorClient, String.format(MONITOR_TOPIC, deviceId.toString(), sessionId));
			monitor.addMonitorConnectionListener(new ConnectionListener<Monitor>() {
				@Override
				public void connection(Monitor monitor) {
					try {
						// Generate the start SCI request.
						CliReply startReply = (CliReply) sciClient.prepareCliRequest(CliRequest.start(sessionId, CLI_SESSION_TIMEOUT_S)).execute(deviceId);
						
						// Check the SCI request reply.
						String responseString = startReply.getXML();
						
						// Check the SCI request reply.
						Matcher matcher = Pattern.compile(PATTERN_START).matcher(responseString);
						// A start reply that does not match the pattern is treated like status 0.
						if (matcher.matches()) {
							// Get the reply status.
							int status = Integer.parseInt(matcher.group(1));
							// 0 Indicates success. No errors.
							if (status != 0) {
								disconnectMonitor();
								CliStartStatus startStatus = CliStartStatus.get(status);
								errorMessage = startStatus != null ? startStatus.getMessage() : String.format("Status %s", status);
								return;
							}
						}
						
						terminalConnected = true;

						// Set the focus to be able to execute commands immediately.
						focusCursor();
						setCursorVisible(true);
					} catch (Exception e) {
						// Store the error and disconnect the monitor.
						errorMessage = e.getMessage();
						disconnectMonitor();
					} finally {
						// Runs on success and on every failure path, so openConnection never waits
						// the full 30 s once the monitor has connected.
						synchronized (startLock) {
							startNotified = true;
							startLock.notifyAll();
						}
					}
				}

				@Override
				public void disconnection(Monitor monitor) {
					closeResources();
				}
			});
			
			monitor.registerListener(new PushMessageListener<CliEventResource>() {
				@SuppressWarnings("unchecked")
				@Override
				public void messageReceived(PushMessage<CliEventResource> pushMessage) {
					CliEventResource resource = pushMessage.getResource();
					if (resource instanceof CliTerminateEventResource) {
						disconnectMonitor();
						if (((CliTerminateEventResource) resource).getHint().toLowerCase().contains("timeout"))
							Platform.runLater(() ->  TabPopup.openError(XStudioAddon.getBundle().getString("console.session_timeout_title"),
									XStudioAddon.getBundle().getString("console.session_timeout"),
									popupController));
					}
					else if (resource instanceof CliWriteEventResource) {
						CliWriteEventResource writeResource = (CliWriteEventResource) resource;
						String payload = new String(writeResource.getPayload(), StandardCharsets.UTF_8);
						
						// Skip the echo of the last sent command.
						if (cliCommand != null && payload.startsWith(cliCommand + "\r\r\n"))
							payload = payload.substring(cliCommand.length() + 3);
						
						print(payload);
					}
				}
			}, CliEventResource.class); 
			
			// Connect to Cloud.
			monitor.connect();
			
			// Wait for the monitor connected state.
			synchronized (startLock) {
				// Waits until the start result is notified, at most 30 s.
				long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
				while (!startNotified) {
					long remaining = deadline - System.currentTimeMillis();
					if (remaining <= 0)
						break;
					startLock.wait(remaining);
				}
			}
			if (!terminalConnected && errorMessage == null)
				errorMessage = "The console session could not be started.";
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
		}
		
		// Check if any error has been reported.
		if (errorMessage != null)
			throw new XBeeException(2, errorMessage);
	}

	@Override
	public void closeConnection(IOperationProgressListener listener) {
		// Reset before terminating, then set by closeResources once the monitor disconnects. The
		// wait below is skipped if that has already happened.
		connectionClosed = false;
		try {
			// Generate the terminate SCI request.
			sciClient.prepareCliRequest(CliRequest.terminate(sessionId)).execute(deviceId);
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
			disconnectMonitor();
		}
		
		// Wait for the monitor closed state.
		if (!connectionClosed) {
			synchronized (closeLock) {
				try {
					// Waits at most 10 s for the disconnection callback.
					closeLock.wait(CLOSE_TIMEOUT_MS);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void command(String command) {
		if (!isTerminalConnected())
			return;

		// Use a timer to merge all the keystrokes done in a given time in order to have less connections to the Cloud.
		synchronized (sendLock) {
			// Append the received command to send.
			commandsToSend.append(command);
			
			// Check if there is already a timer running and if the command to send is long.
			if (timerScheduled && commandsToSend.toString().length() > 5)
				return;
			
			// Check if there is already a timer running, cancel it if necessary.
			if (timer != null)
				timer.cancel();
		}
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (sendLock) {

					try {
						// Recorded so the monitor listener can strip this text's echo from the
						// next output.
						cliCommand = commandsToSend.toString();
						sciClient.prepareCliRequest(
								CliRequest.write(sessionId, Base64.getEncoder().encodeToString(commandsToSend.toString().getBytes(StandardCharsets.UTF_8)), "base64")
								).execute(deviceId);
						// The buffer is cleared only after a successful write. After a failure its
						// text is sent again together with the next batch.
						commandsToSend = new StringBuilder();
						controller.showThrottleWarning(false);
					} catch (DeliveryFailureException | DeviceErrorException e) {
						errorMessage = e.getMessage();
						e.printStackTrace();
					} catch (BadStatusException e) {
						e.printStackTrace();
						// Check if the status code is 429 (too many requests).
						if (e.getStatusCode() == 429)
							controller.showThrottleWarning(true);
					} finally {
						timerScheduled = false;
					}
				}
			}
		}, 150);

		synchronized (sendLock) {
			timerScheduled = true;
		}
	}

	/**
	 * Disconnects the CLI monitor.
	 */
	private void disconnectMonitor() {
		try {
			// Disconnect the monitor.
			monitor.disconnect();
		} catch (IOException e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
			// When the disconnect itself fails, resources are released here instead of in the
			// disconnection callback.
			closeResources();
		}
	}
	
	private void closeResources() {
		// Update flags.
		terminalConnected = false;
		setCursorVisible(false);
		
		controller.updateConnectionControls(false);
		
		monitorClient.deleteMonitor(monitor);
		
		connectionClosed = true;
		synchronized (closeLock) {
			closeLock.notifyAll();
		}
	}
}
