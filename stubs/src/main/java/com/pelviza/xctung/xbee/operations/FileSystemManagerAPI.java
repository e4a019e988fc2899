/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): file-system access to a module in
 * API mode (local, or remote through its local module). Each file-system command is the module's "FS" AT command
 * with the command text as parameter, sent with the radio library's synchronous AT requests; the module's text
 * answer is parsed by AbstractFileSystemManager, which also carries file transfers over the same command.
 */
package com.pelviza.xctung.xbee.operations;

import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;

public class FileSystemManagerAPI extends AbstractFileSystemManager {

	private static final String AT_FILE_SYSTEM = "FS";

	private final XBeeDevice device;
	private String process;

	public FileSystemManagerAPI(XBeeDevice device) {
		this.device = device;
	}

	@Override
	protected void connect() throws Exception {
		if (process == null)
			process = XBeeConfiguration.connect(device);
	}

	@Override
	protected void disconnect() {
		if (process != null) {
			XBeeConfiguration.disconnect(device, process);
			process = null;
		}
	}

	@Override
	protected String command(String command) throws Exception {
		boolean opened = process == null;
		if (opened)
			connect();
		try {
			ATCommandResponse response = XBeeConfiguration.sendATCommand(device,
					new ATCommand(AT_FILE_SYSTEM, command.getBytes(StandardCharsets.US_ASCII)), null);
			if (response == null)
				throw new Exception("The module did not answer the file system command.");
			String text = response.getResponse() == null ? "" : new String(response.getResponse(), StandardCharsets.US_ASCII);
			if (response.getResponseStatus() != ATCommandStatus.OK)
				throw new Exception(text.isBlank() ? "File system command failed: " + response.getResponseStatus() : text.trim());
			return text;
		} finally {
			if (opened)
				disconnect();
		}
	}
}
