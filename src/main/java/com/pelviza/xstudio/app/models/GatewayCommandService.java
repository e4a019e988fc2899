package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IGeneralProcessListener;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.utils.FileUtils;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gateway command service that provides a unified API for executing
 * different commands on the Gateway.
 */
public class GatewayCommandService {
    // Constants.
	private static final String
	BACKUP_PATH = "/var/log/%s.bin",
	TARGET = "target device",
	PC = "PC",
	REBOOTING = "rebooting";

	// Variables.
	private final Gateway gateway;

	public GatewayCommandService(Gateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * Executes the given command on the Gateway.
	 * <p>If no session is given, a new one is connected for this command and 
	 * disconnected afterwards. A given session is connected if needed and left open.</p>
	 * <p>A connected session can be obtained by calling 
	 * {@link Gateway#connectSession(int, IGeneralProcessListener)}.</p>
	 * 
	 * @param session The session with the Gateway (can be {@code null}). 
	 * @param command The command to execute.
	 * @return An instance of {@link CommandResult}, or {@code null} if no session could be created.
	 * 
	 * @throws Credentials.CredentialsException if the stored credentials are not valid.
	 * @throws JSchException if there was an error connecting the session.
	 * @throws IOException if there is an error executing the command.
	 * 
	 * @see CommandResult
	 * @see Gateway#connectSession(int, IGeneralProcessListener)
	 */
	public CommandResult exeCommand(Session session, final String command) 
			throws Credentials.CredentialsException, JSchException, IOException {
		// Check session.
		Session tempSession = session;
		// A session created here with connectSession is disconnected after the command; a session
		// passed by the caller is only connected if needed and is left open.
		if (tempSession == null)
			tempSession = gateway.connectSession(1, null);
		// connectSession can give no session, and then this method returns null instead of a
		// CommandResult.
		if (tempSession == null)
			return null;
		// Connect session.
		if (!tempSession.isConnected())
			tempSession.connect();
		// Wrap output into an interface.
		final StringBuilder sb = new StringBuilder();
		final StringBuilder errsb = new StringBuilder();
		// Standard output lines are collected in sb and error lines in errsb, each ended with a
		// newline.
		final int exitCode = exeCommand(tempSession, command, new IGeneralProcessListener() {
			boolean isStopped = false;

			@Override
			public void setOutputStream(OutputStream os) {}

			@Override
			public void logLine(String message) {
				sb.append(message).append("\n");
			}

			@Override
			public void startTask(String description) { }

			@Override
			public void error(String errorTitle, String errorMsg) {
				errsb.append(errorMsg).append("\n");
			}

			@Override
			public void finishTask() { }

			@Override
			public boolean isStopped() {
				return isStopped;
			}

			@Override
			public void stopProcess() {
				isStopped = false;
			}

			@Override
			public void info(String infoTitle, String infoMsg) { }

			@Override
			public void newProgress(int progress) {}

			@Override
			public IPopupController getPopupController() {
				return null;
			}

			@Override
			public boolean question(String questionTitle, String questionMsg) {
				return false;
			}
		});
		// Check if we created the session to disconnect it.
		if (session == null)
			tempSession.disconnect();
		// Both texts are trimmed, so a command with no output gives empty strings here, not null.
		return new CommandResult(exitCode, sb.toString().trim(), errsb.toString().trim());
	}

	/**
	 * Executes the given command using a connected session with the Gateway.
	 * <p>It is up to the caller to connect the session prior to calling this method 
	 * <b>and</b> disconnect it afterwards.</p>
	 * <p>The progress listener is used to notify about different events occurring while
	 * executing the command.</p>
	 * <p>A connected session can be obtained by calling 
	 * {@link Gateway#connectSession(int, IGeneralProcessListener)}.</p>
	 * 
	 * @param session The connected session with the Gateway. 
	 * @param command The command to execute.
	 * @param listener A listener to notify about different events occurring while executing the command.
	 * @return The exit code of the command, or {@code -2} if it was canceled.
	 * 
	 * @throws JSchException if there was an error connecting the session.
	 * @throws IOException if there is an error executing the command.
	 * 
	 * @see IGeneralProcessListener
	 */
	private int exeCommand(Session session, final String command, final IGeneralProcessListener listener) 
			throws JSchException, IOException {
		// Create exec channel.
		ChannelExec shell = (ChannelExec) session.openChannel("exec");
		shell.setCommand(command);
		// Prepare input and error streams.
		BufferedReader read = new BufferedReader(new InputStreamReader(shell.getInputStream()));
		BufferedReader rerr = new BufferedReader(new InputStreamReader(shell.getErrStream()));
		// Capture output stream request.
		if (listener != null) 
			listener.setOutputStream(shell.getOutputStream());
		// The finally block disconnects the channel and calls finishTask even when reading throws,
		// so callers never have to close this channel.
		try {
			// Connect the channel.
			shell.connect();
			// Capture read lines.
			String output;
			// Standard output is read to its end before standard error is read. With a null
			// listener the lines are still drained, so the command runs to completion.
			while ((output = read.readLine()) != null) {
				// Check if the operation has been canceled.
				if (listener == null) {
					// Keep reading lines.
					continue; 
				} else if (listener.isStopped()) {
					// Stop reading lines.
					break;  
				} else {
					// Log the line in the log.
					listener.logLine(output);
				}
				// After a reboot, force channel disconnection to exit read loop.
				if (output.toLowerCase().contains(REBOOTING)) {
					// A line containing "rebooting" in any case disconnects the channel, so
					// readLine returns null instead of blocking while the device goes down. The
					// listener is never null here, because the null case continues above.
					listener.stopProcess();
					shell.disconnect();
				}
			}
			// Capture error lines.
			String erroutput;
			// Each error line is reported on its own through listener.error, all with the same
			// title.
			while ((erroutput = rerr.readLine()) != null) {
				// Check if the operation has been canceled.
				if (listener == null) {
					// Keep reading lines.
					continue;
				} else if (listener.isStopped()) {
					// Stop reading lines.
					break;
				} else {
					// Log the line in the log.
					listener.error(XStudioAddon.getBundle().getString("gateway.error.exec.title"), 
							erroutput);
				}
			}
			// -2 tells a canceled command apart from the exit code the command itself returned.
			if (listener != null && listener.isStopped())
				return -2; // Mark the command as canceled.
			// Return the exit status of the command.
			return shell.getExitStatus();
		} finally {
			// Disconnect resources.
			shell.disconnect();
			// Notify task completed.
			if (listener != null)
				listener.finishTask();
		}
	}

	/**
	 * Returns the type of the session to be used for CLI commands.
	 * 
	 * @param session The connected session with the Gateway. 
	 * @return The type of session to be used to execute CLI commands.
	 * 
	 * @throws Credentials.CredentialsException if the stored credentials are not valid.
	 * @throws JSchException if there was an error connecting the session.
	 * @throws IOException if there is an error executing the command.
	 * 
	 * @see SessionType
	 * @see Session
	 */
	public SessionType getSessionType(Session session) 
			throws Credentials.CredentialsException, JSchException, IOException {
		// "show version" is sent without a wrapper. A non-zero exit is taken to mean the login
		// lands in a shell, so later commands are wrapped by SHELL; zero selects CLI.
		CommandResult res = exeCommand(session, String.format("show version"));
		return res.exitCode != 0 ? SessionType.SHELL : SessionType.CLI;
	}
	
	/**
	 * Performs a 'show' command on the gateway and returns properties as key-value pairs.
	 * 
	 * @param showType The argument of the 'show' command to execute (e.g., 'version').
	 * @param session The connected session with the Gateway (can be {@code null}).
	 * @param sessionType The session type to be used.
	 * @return A map containing key-value pairs of the configuration properties.
	 * 
	 * @throws Credentials.CredentialsException If the stored credentials are not valid.
	 * @throws JSchException If there was an error connecting or creating the session.
	 * @throws IOException If there was an error executing the command.
	 * 
	 * @see SessionType
	 * @see Session
	 * @see CommandResult
	 */
	public Map<String, String> getShowProperties(final String showType, Session session, SessionType sessionType) 
			throws Credentials.CredentialsException, JSchException, IOException {
		// Only a session opened in this method is disconnected in the finally block, even when an
		// exception is thrown.
		Session tempSession = session;
		try {
			if (tempSession == null)
				tempSession = gateway.connectSession(3, null);
			if (tempSession == null)
				return null;

			// UNKNOWN must be resolved first. Its format is empty, so formatCLICmd would turn any
			// command into an empty string.
			if (sessionType == null || sessionType == SessionType.UNKNOWN)
				sessionType = getSessionType(tempSession);

			CommandResult res = exeCommand(tempSession, sessionType.formatCLICmd(String.format("show %s", showType)));
			return parseShowProperties(res);
			
		} finally {
			if (session == null && tempSession != null)
				tempSession.disconnect();
		}
	}
	
	/**
	 * Parses the output of a 'show' command into a key-value map.
	 * 
	 * @param res The command execution result.
	 * @return A map containing configuration properties.
	 * 
	 * @see CommandResult
	 */
	private Map<String, String> parseShowProperties(CommandResult res) {
		// The map is returned empty, never null, for a missing, failed or empty result.
		Map<String, String> properties = new HashMap<>();
		if (res == null || res.output == null || res.output == null || res.output.isEmpty())
			return properties;
		
		if (res.exitCode != 0)
			return properties;
		
		// Each "key: value" line is split at its first colon, so values may hold colons. For
		// example, "Uptime: 1:02:03" gives "Uptime" -> "1:02:03". Lines without a colon are
		// skipped, and a repeated key overwrites the earlier value.
		for (String line : res.output.trim().split("\n")) {
			line = line.trim();
			if (line.isEmpty() || !line.contains(":"))
				continue;
			
			String[] parts = line.split(":", 2);
			// With limit 2 and a colon present, split always gives two parts, so "key:" maps to an
			// empty value.
			if (parts.length >= 2)
				properties.put(parts[0].trim(), parts[1].trim());
		}
		
		return properties;
	}
	
	/**
	 * Performs a 'show' command on the gateway and returns the result as a table.
	 * 
	 * @param showType The argument of the 'show' command to execute.
	 * @param session The connected session with the Gateway (can be {@code null}).
	 * @param sessionType The session type to be used.
	 * @return A {@link ShowTable} containing the table data, or an empty table if the command fails or produces no output.
	 * 
	 * @throws Credentials.CredentialsException If the stored credentials are not valid.
	 * @throws JSchException If there was an error connecting or creating the session.
	 * @throws IOException If there was an error executing the command.
	 * 
	 * @see SessionType
	 * @see Session
	 * @see CommandResult
	 * @see ShowTable
	 */
	public ShowTable getShowTable(final String showType, Session session, SessionType sessionType)
			throws Credentials.CredentialsException, JSchException, IOException {
		Session tempSession = session;
		try {
			if (tempSession == null)
				tempSession = gateway.connectSession(3, null);
			// Unlike getShowProperties, this gives an empty table rather than null when no session
			// is available.
			if (tempSession == null)
				return new ShowTable(Collections.emptyList(), Collections.emptyMap());

			if (sessionType == null || sessionType == SessionType.UNKNOWN)
				sessionType = getSessionType(tempSession);

			CommandResult res = exeCommand(tempSession, sessionType.formatCLICmd(String.format("show %s", showType)));
			return parseShowTable(res);
		} finally {
			if (session == null && tempSession != null)
				tempSession.disconnect();
		}
	}

	/**
	 * Parses the output of a 'show' command into a table.
	 * 
	 * @param res The command execution result.
	 * @return A {@link ShowTable}, or an empty table if the output is empty or malformed.
	 * 
	 * @see CommandResult
	 * @see ShowTable
	 */
	private ShowTable parseShowTable(CommandResult res) {
		// Expected layout: a header line, a separator line of '-' runs marking fixed-width
		// columns, then one data line per row. Blank lines are skipped anywhere.
		List<String> columns = new ArrayList<>();
		Map<String, Map<String, String>> rows = new LinkedHashMap<>();

		if (res == null || res.exitCode != 0 || res.output == null || res.output.isEmpty())
			return new ShowTable(columns, rows);

		String[] lines = res.output.split("\n");
		int i = 0;

		while (i < lines.length && lines[i].trim().isEmpty()) i++;
		if (i >= lines.length) return new ShowTable(columns, rows);
		// The header is the first non-blank line, and the separator is the next non-blank line
		// after it.
		String headerLine = lines[i++];

		while (i < lines.length && lines[i].trim().isEmpty()) i++;
		if (i >= lines.length) return new ShowTable(columns, rows);
		String separator = lines[i++];

		// Column boundaries are given by the runs of '-' in the separator line.
		List<int[]> ranges = new ArrayList<>();
		// Each run of dashes becomes a half-open range [start, end). For example, "----  -----"
		// gives [0,4) and [6,11).
		int start = -1;
		for (int j = 0; j < separator.length(); j++) {
			char c = separator.charAt(j);
			if (c == '-' && start == -1) {
				start = j;
			} else if (c != '-' && start != -1) {
				ranges.add(new int[]{start, j});
				start = -1;
			}
		}
		// A run that reaches the end of the separator is closed at its length.
		if (start != -1) ranges.add(new int[]{start, separator.length()});

		for (int[] r : ranges) {
			int s = r[0];
			int e = r[1];
			String colName;
			// A header shorter than a column gives a partial or empty name. Equal names share one
			// key in every row map, so the later cell wins.
			if (headerLine.length() >= e) {
				colName = headerLine.substring(s, e).trim();
			} else if (headerLine.length() > s) {
				colName = headerLine.substring(s).trim();
			} else {
				colName = "";
			}
			columns.add(colName);
		}

		while (i < lines.length) {
			String line = lines[i];
			if (line.trim().isEmpty()) { i++; continue; }
			Map<String, String> row = new LinkedHashMap<>();
			for (int ci = 0; ci < ranges.size(); ci++) {
				int[] r = ranges.get(ci);
				int s = r[0];
				int e = r[1];
				String cell;
				// Cells are cut to the line length, so short lines give partial or empty cells.
				// Text in the gaps between ranges is ignored.
				if (line.length() >= s) {
					cell = line.substring(s, Math.min(e, line.length())).trim();
				} else {
					cell = "";
				}
				row.put(columns.get(ci), cell);
			}
			// A row is empty only when the separator had no dash run, and this check keeps
			// columns.get(0) from being reached in that case.
			if (!row.isEmpty()) {
				// Rows are keyed by their first cell, and rows with a blank key are dropped. A
				// repeated key replaces the earlier row but keeps the earlier position, as
				// LinkedHashMap does on re-insertion.
				String keyVal = row.get(columns.get(0));
				if (keyVal != null && !keyVal.isEmpty()) {
					rows.put(keyVal, row);
				}
			}
			i++;
		}

		return new ShowTable(columns, rows);
	}

	/**
	 * Generates a backup of the gateway configuration by executing a backup command with the given name.
	 * 
	 * @param backupName The name of the backup (without extension).
	 * @param listener The process listener. Provides the way to track events about the process and 
	 *                 information related to them.
	 * @return The exit code of the backup command.
	 * 
	 * @throws Credentials.CredentialsException if the stored credentials are not valid.
	 * @throws JSchException if there was an error connecting the session.
	 * @throws IOException if there is an error executing the command.
	 * 
	 * @see Session
	 * @see IGeneralProcessListener
	 */
	public int generateBackup(String backupName, final IGeneralProcessListener listener) 
			throws Credentials.CredentialsException, JSchException, IOException {
		if (listener != null)
			listener.startTask(XStudioAddon.getBundle().getString("gateway.task.backup"));
		// Connect the session.
		Session session = null;
		try {
			session = gateway.connectSession(1, listener);
			// -2 here is the same value exeCommand returns for a canceled command.
			if (session == null)
				return -2;

			// For example, backupName "cfg" gives "system backup /var/log/cfg.bin". Without a
			// name, the bare "system backup" command is sent.
			String fileName = "system backup";
			if (backupName != null && !backupName.isEmpty())
				fileName += " " + String.format(BACKUP_PATH, backupName);
			// Retrieve session type to execute CLI commands.
			SessionType type = getSessionType(session);
			// Execute command.
			return exeCommand(session, type.formatCLICmd(fileName), listener);
		} finally {
			// Disconnect the session if created here.
			if (session != null)
				session.disconnect();
			// exeCommand has already called finishTask on this listener, so on the normal path the
			// listener receives it twice.
			if (listener != null)
				listener.finishTask();
		}
	}

	/**
	 * Restores the specified backup on the target Digi XBee Gateway.
	 * Backup file must be stored on the target Digi XBee Gateway.
	 * 
	 * @param fileName The name of the file containing the backup.
	 * @param listener The process listener. Provides the way to track events about the process and 
	 *                 information related to them.
	 * @return The exit code of the restore command.
	 * 
	 * @throws Credentials.CredentialsException if the stored credentials are not valid.
	 * @throws JSchException if there was an error connecting the session.
	 * @throws IOException if there is an error executing the command.
	 * 
	 * @see Session
	 * @see IGeneralProcessListener
	 */
	public int restoreBackup(String fileName, final IGeneralProcessListener listener) 
			throws Credentials.CredentialsException, JSchException, IOException {
		// startTask is sent before the name is checked. A null or empty name returns -1 without
		// connecting.
		if (listener != null)
			listener.startTask(XStudioAddon.getBundle().getString("gateway.task.restore_backup"));
		// Check file name.
		if (fileName == null || fileName.isEmpty())
			return -1;
		// Connect the session.
		Session session = null;
		try {
			session = gateway.connectSession(1, listener);
			if (session == null)
				return -2;
			// The file name is inserted as given, without quoting.
			final String cmd = String.format("system restore %s", fileName);
			// Retrieve session type to execute CLI commands.
			SessionType type = getSessionType(session);
			// Execute command.
			int exitCode = exeCommand(session, type.formatCLICmd(cmd), listener);
			return exitCode == -2 ? 0 : exitCode; // canceled commands are considered successful
		} finally {
			// Disconnect the session if created here.
			if (session != null)
				session.disconnect();
			if (listener != null)
				listener.finishTask();
		}
	}

	/**
	 * Creates a folder on target Digi XBee Gateway in the given location.
	 * <p>If directory already exists the operation will finish successfully.</p>
	 * 
	 * @param dir The full directory path.
	 * @param listener The process listener. Provides the way to track events about the process and 
	 *                 information related to them.
	 *                 This method never sends {@link IGeneralProcessListener#setOutputStream(OutputStream) setOutputStream} request.
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 * 
	 * @throws Credentials.CredentialsException if the stored credentials are not valid.
	 * @throws JSchException if there was an error connecting the session.
	 * @throws IOException if there is an error executing the command.
	 * 
	 * @see Session
	 * @see IGeneralProcessListener
	 * @see #generateBackup(String, IGeneralProcessListener)
	 * @see #restoreBackup(String, IGeneralProcessListener)
	 */
	public boolean createDirectory(String dir, IGeneralProcessListener listener) 
			throws Credentials.CredentialsException, JSchException, IOException {
		if (listener != null)
			listener.startTask(MessageFormat.format(XStudioAddon.getBundle().getString("gateway.task.create_dir"), dir));
		// Check file name.
		if (dir == null || dir.isEmpty())
			return false;
		// Connect the session.
		Session session = null;
		try {
			session = gateway.connectSession(1, listener);
			if (session == null)
				return false;
			// Execute command.
			CommandResult result = exeCommand(session, String.format("mkdir -p %s", quoteShellArg(dir)));
			// Success is judged from the exit code and both texts, the output and the error. An
			// already existing directory counts as success.
			String errMsg = result.output + result.error;
			if (result.exitCode == 0 && errMsg.isEmpty() || errMsg.toLowerCase().contains("file exists"))
				return true;
		} finally {
			// Disconnect the session if created here.
			if (session != null)
				session.disconnect();
			if (listener != null)
				listener.finishTask();
		}
		// This is reached only when the output is non-empty and does not mention an existing file.
		return false;
	}

	/**
	 * Removes the specified file from the Gateway.
	 * <p>If file does not exist the operation will finish successfully.</p>
	 * 
	 * @param fullPathFile The full file path including name and extension.
	 * @param listener The process listener. Provides the way to track events about the process and 
	 *                 information related to them.
	 *                 This method never sends {@link IGeneralProcessListener#setOutputStream(OutputStream) setOutputStream} request.
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 * 
	 * @throws Credentials.CredentialsException if the stored credentials are not valid.
	 * @throws JSchException if there was an error connecting the session.
	 * @throws IOException if there is an error executing the command.
	 * 
	 * @see Session
	 * @see IGeneralProcessListener
	 * @see #generateBackup(String, IGeneralProcessListener)
	 * @see #restoreBackup(String, IGeneralProcessListener)
	 */
	public boolean removeFile(String fullPathFile, IGeneralProcessListener listener) 
			throws Credentials.CredentialsException, JSchException, IOException {
		if (listener != null)
			listener.startTask(MessageFormat.format(XStudioAddon.getBundle().getString("gateway.task.remove"), fullPathFile));
		// Check file name.
		if (fullPathFile == null || fullPathFile.isEmpty())
			return false;
		// Connect the session.
		Session session = null;
		try {
			session = gateway.connectSession(1, listener);
			if (session == null)
				return false;
			// Execute command.
			CommandResult result = exeCommand(session, String.format("rm -f %s", quoteShellArg(fullPathFile)));
			// Only a zero exit code with empty output and error counts as success. Any printed
			// text makes the method return false.
			String errMsg = result.output + result.error;
			if (result.exitCode == 0 && errMsg.isEmpty())
				return true;
		} finally {
			// Disconnect the session if created here.
			if (session != null)
				session.disconnect();
			if (listener != null)
				listener.finishTask();
		}
		return false;
	}

	/**
	 * Transfers file from the PC to the target Digi XBee Gateway or from the target Digi XBee Gateway to the PC depending on the copy direction.
	 * 
	 * @param pcFilePath The full path of the file in the PC.
	 * @param gatewayFilePath The full path of the file in the target Digi XBee Gateway.
	 * @param pcToGateway {@code true} if the copy direction is from the PC to the target Digi XBee Gateway, {@code false} otherwise.
	 * @param listener The process listener. Provides the way to track events about the process and 
	 *                 information related to them.
	 * 
	 * @throws Credentials.CredentialsException if the stored credentials are not valid.
	 * @throws JSchException if there was an error connecting the session.
	 * @throws IOException if there is an error executing the command.
	 * @throws SftpException if an error occurs during the SFTP operation.
	 * 
	 * @see Session
	 * @see IGeneralProcessListener
	 * @see #generateBackup(String, IGeneralProcessListener)
	 * @see #restoreBackup(String, IGeneralProcessListener)
	 */
	public void transferFile(String pcFilePath, String gatewayFilePath, boolean pcToGateway, final IGeneralProcessListener listener) 
			throws Credentials.CredentialsException, JSchException, IOException, SftpException {
		if (listener != null)
			listener.startTask(MessageFormat.format(XStudioAddon.getBundle().getString("gateway.task.copy"),
					FileUtils.getFileNameFromPath(pcToGateway ? pcFilePath : gatewayFilePath, true)));
		Channel channel = null;
		ChannelSftp channelSftp = null;
		// The session is opened before the try block, so when it is null the method returns
		// without a transfer and without calling finishTask.
		Session session = gateway.connectSession(3, listener);
		if (session == null)
			return;
		try {
			channel = session.openChannel("sftp");
			channel.connect();
			channelSftp = (ChannelSftp) channel;
			// Handle file transference.
			if (listener != null)
				listener.setOutputStream(channel.getOutputStream());
			
			// A monitor is attached only when there is a listener, and through it the listener's
			// stop state can abort the copy.
			if (pcToGateway)
				channelSftp.put(pcFilePath, gatewayFilePath, listener != null ? createTransferMonitor(pcFilePath, pcToGateway, listener) : null);
			else
				channelSftp.get(gatewayFilePath, pcFilePath, listener != null ? createTransferMonitor(gatewayFilePath, pcToGateway, listener) : null);
		} finally {
			// Disconnect the channel.
			if (channelSftp != null && channelSftp.isConnected())
				channelSftp.exit();
			// The SFTP channel is exited before the channel and session are disconnected.
			if (channel != null && channel.isConnected())
				channel.disconnect();
			// Disconnect the session.
			if (session != null)
				session.disconnect();
			if (listener != null)
				listener.finishTask();
		}
	}

	/**
	 * Quotes the given value as a single shell argument.
	 * 
	 * @param value The value to quote.
	 * @return The value enclosed in single quotes.
	 */
	private static String quoteShellArg(String value) {
		// Inside single quotes only the quote itself is special. Each quote closes the string,
		// adds an escaped quote and reopens it, so "a'b" becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Creates an SFTP process monitor to track file transference progress.
	 * 
	 * @param sourcePath The full path of the source file.
	 * @param pcToGateway {@code true} if the copy direction is from the PC to the target Digi XBee Gateway, {@code false} otherwise.
	 * @param listener The process listener provided to this method.
	 * @return A {@link SftpProgressMonitor} instance for tracking the file transference.
	 * 
	 * @see SftpProgressMonitor
	 */
	private SftpProgressMonitor createTransferMonitor(final String sourcePath, final boolean pcToGateway, final IGeneralProcessListener listener) {
		return new SftpProgressMonitor() {
			private long transferred = 0;
			
			@Override
			public void init(final int op, final String src, final String dest, final long max) {
				if (listener != null) {
					String from = pcToGateway ? PC : TARGET;
					String to = pcToGateway ? TARGET : PC;
					
					listener.logLine(MessageFormat.format(XStudioAddon.getBundle().getString("gateway.copy.init"), 
							FileUtils.getFileNameFromPath(sourcePath, true), from, to));
				}
			}
			
			@Override
			public boolean count(final long count) {
				// transferred adds up the byte counts reported so far, so each log line shows the
				// running total.
				transferred += count;
				if (listener != null) {
					listener.logLine(MessageFormat.format(XStudioAddon.getBundle().getString("gateway.copy.count"), 
							transferred));
				}
				// Returning false from count makes JSch abort the transfer. This monitor is only
				// created with a non-null listener.
				return !listener.isStopped();
			}
			
			@Override
			public void end() {
				if (listener != null)
					listener.logLine(XStudioAddon.getBundle().getString("gateway.copy.complete"));
			}
		};
	}

	/**
	 * Waits for the gateway to reboot.
	 * 
	 * @param listener The process listener. Provides the way to track events about the process and 
	 *                 information related to them.
	 *                 This method never sends {@link IGeneralProcessListener#setOutputStream(OutputStream) setOutputStream} request.
	 * 
	 * @throws JSchException if the timeout is reached and there was an error connecting the session.
	 * 
	 * @see Session
	 * @see IGeneralProcessListener
	 */
	public void waitForReboot(IGeneralProcessListener listener) throws JSchException {
		if (listener != null) {
			listener.startTask(XStudioAddon.getBundle().getString("gateway.task.reboot"));
			listener.newProgress(-1);
		}
		
		// Connect the session.
		Session session = null;
		
		// 180 000 ms is 3 minutes. With a 10-second sleep before each attempt, that allows about
		// 18 connection attempts.
		final long timeout = 1000 * 180;
		final long startTime = System.currentTimeMillis();
		
		JSchException ex = null;
		// The session is only a probe and is disconnected at once. The loop ends on the first
		// successful connection, on a credentials error, or once the deadline has passed.
		while (session == null && (System.currentTimeMillis() < (startTime + timeout))) {
			try {
				Thread.sleep(10000);
				session = gateway.connectSession(1, listener);
				// A successful attempt clears any earlier failure, so that failure is not thrown.
				ex = null;
			} catch (InterruptedException exc) {
			} catch (Credentials.CredentialsException exc) {
				// A credentials error ends the wait without throwing anything.
				ex = null;
				break;
			} catch (JSchException exc) {
				ex = exc;
			} finally {
				// Disconnect the session.
				if (session != null)
					session.disconnect();
			}
		}
		// Only the last JSchException is thrown, and only when no attempt succeeded. In that case
		// finishTask is not called.
		if (ex != null) throw ex;
		
		if (listener != null)
			listener.finishTask();
	}

	// Subclasses.
	
	/**
	 * Class encapsulating the result of executing a command.
	 * 
	 * @see Session
	 * @see GatewayCommandService
	 */
	public static class CommandResult {
		
		public final int exitCode;
		public final String output;
		public final String error;

		public CommandResult(int exitCode, String output, String error) {
			this.exitCode = exitCode;
			this.output = output;
			this.error = error;
		}
		
	}

	/**
	 * Class containing methods to operate with show tables.
	 */
	public static class ShowTable {
		
		// Variables.
		private final List<String> columns;
		private final Map<String, Map<String, String>> rowsByKey;

		/**
		 * Creates a table instance with the given columns and rows.
		 * 
		 * @param columns Names of table columns in order.
		 * @param rowsByKey Map of rows; each row maps column name to cell value.
		 */
		public ShowTable(List<String> columns, Map<String, Map<String, String>> rowsByKey) {
			// The list and the outer map are copied, so later changes by the caller do not reach
			// the table. The row maps themselves are shared.
			this.columns = columns != null ? Collections.unmodifiableList(new ArrayList<> (columns)) : Collections.emptyList();
			this.rowsByKey = rowsByKey != null ? Collections.unmodifiableMap(new LinkedHashMap<> (rowsByKey)) : Collections.emptyMap();
		}

		/**
		 * Returns the number of rows in the table.
		 * 
		 * @return The number of rows.
		 */
		public int size() {
			return rowsByKey.size();
		}

		/**
		 * Returns the column names in order.
		 *
		 * @return The list of column names.
		 */
		public List<String> getColumns() {
			return columns;
		}

		/**
		 * Returns all rows in insertion order (first column key -> row map).
		 *
		 * @return A read-only view of all rows.
		 */
		public Collection<Map<String, String>> getRows() {
			// This is a view of the read-only map, so it cannot be changed through it.
			return rowsByKey.values();
		}

		/**
		 * Gets the row identified by the given first-column key value.
		 * 
		 * @param firstColumnKey The value of the first column used as row identifier.
		 * @return The row map (column name to value) or {@code null} if not found.
		 */
		public Map<String, String> getRow(String firstColumnKey) {
			return rowsByKey.get(firstColumnKey);
		}

		/**
		 * Returns a map of rows indexed by the first column value.
		 * Keys are the first column values; values are maps of column name to cell string values.
		 *
		 * @return A read-only map of rows indexed by the first column value.
		 */
		public Map<String, Map<String, String>> getRowsByKey() {
			return rowsByKey;
		}

		/**
		 * Returns the list of row identifiers (first column values), in insertion order.
		 *
		 * @return A read-only list of row identifiers.
		 */
		public List<String> getRowIds() {
			// This is a snapshot copy, so it does not follow the map if the map is rebuilt.
			return Collections.unmodifiableList(new ArrayList<> (rowsByKey.keySet()));
		}

	}
	
	/**
	 * Enumerates the available gateway session types.
	 *
	 * <p>Each session type defines how commands are formatted and executed
	 * in the gateway environment.</p>
	 *
	 * @see GatewayCommandService
	 */
	public enum SessionType {
		
		/**
		 * Shell session type.
		 *
		 * <p>Commands are executed in a shell environment, using the
		 * format {@code "cli -c \"%s\""}.</p>
		 */
		SHELL(0, "Shell", "cli -c \"%s\""),
		
		/**
		 * CLI session type.
		 *
		 * <p>Commands are sent directly to the CLI prompt, using the
		 * format {@code "%s"}.</p>
		 */
		CLI(1, "CLI", "%s"),

		/**
		 * Unknown session type.
		 *
		 * <p>Used when the session type is not yet determined.</p>
		 */
		UNKNOWN(2, "Unknown", "");

		// Variables.
		private int id;
		private String name;
		private String cliCmdFormat;

		/**
		 * Creates a session type with the given identifier, name and CLI command format.
		 *
		 * @param id The numeric identifier.
		 * @param name The display name.
		 * @param cliCmdFormat The format used to wrap commands.
		 */
		private SessionType(int id, String name, String cliCmdFormat) {
			this.id = id;
			this.name = name;
			this.cliCmdFormat = cliCmdFormat;
		}

		/**
		 * Returns the session type identifier.
		 */
		public int getID() {
			return id;
		}
		/**
		 * Returns the session type display name.
		 */
		public String getName() {
			return name;
		}
		/**
		 * Returns the session type CLI command format.
		 */
		public String getCliCmdFormat() {
			return cliCmdFormat;
		}

		/**
		 * Formats a CLI command according to the session type format.
		 *
		 * @param cmd The command to format.
		 * @return The formatted command string.
		 */
		public String formatCLICmd(String cmd) {
			// Only SHELL escapes, because its format places the command inside double quotes. For
			// example, show "x" becomes cli -c "show \"x\"".
			if (this == SHELL && cmd != null)
				cmd = escapeDoubleQuoted(cmd);
			// With UNKNOWN the empty format always gives "", whatever the command.
			return String.format(cliCmdFormat, cmd);
		}

		/**
		 * Escapes the characters that have a special meaning inside a
		 * double-quoted shell string.
		 *
		 * @param value The value to escape.
		 * @return The escaped value.
		 */
		private static String escapeDoubleQuoted(String value) {
			// Backslashes are escaped first, so the backslashes added for the other characters are
			// not doubled.
			return value.replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("$", "\\$").replace("`", "\\`");
		}

		/**
		 * Returns the session type matching the given identifier.
		 *
		 * @param id The session type identifier.
		 * @return The matching session type, or {@code null} if not found.
		 */
		public static SessionType get(int id) {
			for (SessionType type: values()) {
				if (type.getID() == id)
					return type;
			}
			// An unmatched id gives null, not UNKNOWN.
			return null;
		}
	}
}
