/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): file-system access to a module.
 * Paths, the working directory and the parsing of the module's file-system command output ("FS LS", "FS INFO",
 * ...) live here; subclasses bring the transport (command mode over the serial port, or API AT commands) by
 * overriding the protected hooks. No method is abstract, so managers of other transports (the cloud one) may
 * override the public methods instead. File transfers go over the same commands, in chunks that fit one command
 * (a form of our own, data as hex text): "PUT <path> <offset> <hex>" ("XPUT" for a secure file) writes a chunk,
 * "GET <path> <offset> <length>" answers "<file size> <hex>".
 */
package com.pelviza.xctung.xbee.operations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

public abstract class AbstractFileSystemManager {

	public static final String ROOT_DIRECTORY = "/flash";

	/** Bytes of file data carried by one transfer command. */
	private static final int CHUNK_SIZE = 96;

	private String workingDirectory = ROOT_DIRECTORY;
	private String errorMessage;
	private boolean open;

	/**
	 * Returns the parent of a device path ("/flash/lib/a.py" gives "/flash/lib"; "/flash" gives "/").
	 */
	public static String getParentPath(String path) {
		if (path == null)
			return null;
		String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		int index = trimmed.lastIndexOf('/');
		return index <= 0 ? "/" : trimmed.substring(0, index);
	}

	/**
	 * Opens the connection and checks that the module has a file system.
	 */
	public boolean open() {
		errorMessage = null;
		try {
			connect();
			open = true;
			command("INFO");
			return true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			if (open)
				close();
			return false;
		}
	}

	public void close() {
		open = false;
		disconnect();
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Tells whether the module offers a file system (for a serial manager, after open()).
	 */
	public boolean supportsFS() {
		if (open)
			return true;
		boolean supported = open();
		close();
		return supported;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/**
	 * Changes the working directory (absolute, relative or "..").
	 * 
	 * @return The new working directory, or {@code null} if it does not exist.
	 */
	public String changeDirectory(String path) {
		String target = resolve(path);
		if (run("LS " + target) == null)
			return null;
		workingDirectory = target;
		return workingDirectory;
	}

	public List<FileSystemElement> listDirectory() {
		return listDirectory(workingDirectory);
	}

	/**
	 * Lists a directory; the list holds a ".." entry below the root.
	 * 
	 * @return The entries, or {@code null} on error.
	 */
	public List<FileSystemElement> listDirectory(String path) {
		String directory = resolve(path);
		String output = run("LS " + directory);
		if (output == null)
			return null;
		List<FileSystemElement> elements = new ArrayList<>();
		for (String line : output.split("[\r\n]+")) {
			String[] tokens = line.trim().split("\\s+");
			if (tokens.length < 2)
				continue;
			String name = tokens[tokens.length - 1];
			boolean directoryEntry = name.endsWith("/") || tokens[0].toUpperCase(Locale.ROOT).contains("DIR");
			boolean secure = line.toUpperCase(Locale.ROOT).contains("SECURE") || name.endsWith("#");
			name = name.replaceAll("[/#]+$", "");
			if (name.isEmpty() || name.equals("."))
				continue;
			long size = tokens[0].matches("\\d+") ? Long.parseLong(tokens[0]) : 0;
			String elementPath = name.equals("..") ? getParentPath(directory) : join(directory, name);
			elements.add(new FileSystemElement(name, elementPath, size, directoryEntry || name.equals(".."), secure));
		}
		return elements;
	}

	public boolean makeDirectory(String path) {
		return run("MD " + resolve(path)) != null;
	}

	public boolean removeElement(String name) {
		return run("RM " + resolve(name)) != null;
	}

	public boolean moveElement(String name, String newPath) {
		return run("MV " + resolve(name) + " " + resolve(newPath)) != null;
	}

	/**
	 * @return The SHA-256 hash of a file as hex text, or {@code null} on error.
	 */
	public String getHash(String name) {
		String output = run("HASH " + resolve(name));
		return output == null ? null : output.trim().split("\\s+")[0];
	}

	public boolean formatFS() {
		return run("FORMAT confirm") != null;
	}

	/**
	 * @return The module's usage lines ("1024 free", "... used", ...) separated by carriage returns.
	 */
	public String getInfo() {
		String output = run("INFO");
		return output == null ? null : String.join("\r", output.trim().split("[\r\n]+"));
	}

	public boolean isFunctionSupported(FileSystemFunctionEnum function) {
		return true;
	}

	/**
	 * Downloads a file of the working directory into a local folder.
	 */
	public boolean getFile(String remoteName, String localDirectory, IFileSystemListener listener) {
		if (listener != null)
			listener.transferStarted(false);
		try {
			byte[] data = readFile(resolve(remoteName), listener);
			Files.write(new File(localDirectory, new File(remoteName).getName()).toPath(), data);
		} catch (Exception e) {
			return failed(e, listener);
		}
		if (listener != null)
			listener.transferFinished();
		return true;
	}

	/**
	 * Uploads a local file to a device path, optionally as a secure (non-readable) file.
	 */
	public boolean putFile(String localPath, String remotePath, boolean secure, IFileSystemListener listener) {
		if (listener != null)
			listener.transferStarted(true);
		try {
			writeFile(resolve(remotePath), Files.readAllBytes(new File(localPath).toPath()), secure, listener);
		} catch (Exception e) {
			return failed(e, listener);
		}
		if (listener != null)
			listener.transferFinished();
		return true;
	}

	/** Opens the transport. */
	protected void connect() throws Exception {
		throw new UnsupportedOperationException("No transport to the module's file system.");
	}

	/** Closes the transport. */
	protected void disconnect() {
	}

	/**
	 * Runs one file-system command ("LS /flash", ...) on the module.
	 * 
	 * @return The module's output.
	 * @throws Exception with the module's error text if the command failed.
	 */
	protected String command(String command) throws Exception {
		throw new UnsupportedOperationException("No transport to the module's file system.");
	}

	/**
	 * Reads a file chunk by chunk with GET.
	 */
	protected byte[] readFile(String path, IFileSystemListener listener) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while (true) {
			checkCanceled(listener);
			String[] answer = command("GET " + path + " " + data.size() + " " + CHUNK_SIZE).trim().split("\\s+", 2);
			long size = Long.parseLong(answer[0]);
			byte[] chunk = answer.length > 1 ? HexUtils.hexStringToByteArray(answer[1]) : new byte[0];
			data.write(chunk);
			if (listener != null && size > 0)
				listener.updateProgress((int) (100 * data.size() / size));
			if (chunk.length == 0 || data.size() >= size)
				return data.toByteArray();
		}
	}

	/**
	 * Writes a file chunk by chunk with PUT (XPUT for a secure file); the first chunk creates the file.
	 */
	protected void writeFile(String path, byte[] data, boolean secure, IFileSystemListener listener) throws Exception {
		int offset = 0;
		do {
			checkCanceled(listener);
			int length = Math.min(CHUNK_SIZE, data.length - offset);
			command((secure ? "XPUT " : "PUT ") + path + " " + offset + " "
					+ HexUtils.byteArrayToHexString(Arrays.copyOfRange(data, offset, offset + length)));
			offset += length;
			if (listener != null && data.length > 0)
				listener.updateProgress(100 * offset / data.length);
		} while (offset < data.length);
	}

	private static void checkCanceled(IFileSystemListener listener) throws Exception {
		if (listener != null && listener.isCanceled())
			throw new Exception("File transfer canceled.");
	}

	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	private String run(String fsCommand) {
		errorMessage = null;
		try {
			return command(fsCommand);
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return null;
		}
	}

	private boolean failed(Exception e, IFileSystemListener listener) {
		errorMessage = e.getMessage();
		if (listener != null)
			listener.transferFailed(errorMessage);
		return false;
	}

	private String resolve(String path) {
		if (path == null || path.isEmpty())
			return workingDirectory;
		if (path.equals(".."))
			return getParentPath(workingDirectory);
		return path.startsWith("/") ? path : join(workingDirectory, path);
	}

	private static String join(String directory, String name) {
		return directory.endsWith("/") ? directory + name : directory + "/" + name;
	}
}
