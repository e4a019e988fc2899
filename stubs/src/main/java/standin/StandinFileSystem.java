/*
 * Module stand-in (package standin): the file system of a stand-in module (its "/flash" folder kept in a temp
 * folder), driven by the text commands of the module's FS AT command: INFO, LS, MD, RM, MV, HASH, PWD, CD and
 * FORMAT. Answers are the module's text lines; failures are the error text with an error status.
 * File transfers (a form of our own, in chunks that fit one AT command; data as hex text):
 *   PUT <path> <offset> <hex data>    writes the chunk at the offset (0 creates or empties the file, any other
 *                                     offset must be the file's size); XPUT does the same for a secure file
 *                                     (listed with a trailing '#', never read back).
 *   GET <path> <offset> <length>      answers "<file size> <hex of up to length bytes from the offset>".
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.pelviza.xbee.utils.HexUtils;

class StandinFileSystem {

	/** Size of the flash file system of the module, in bytes. */
	private static final long CAPACITY = 1036288;

	/**
	 * A failed command: its text is the module's error answer.
	 */
	static class FileSystemError extends Exception {
		private static final long serialVersionUID = 1L;

		FileSystemError(String message) {
			super(message);
		}
	}

	private final Path root;
	private final Set<Path> secureFiles = new HashSet<>();
	private String workingDirectory = "/flash";

	StandinFileSystem(String name) throws IOException {
		root = Files.createTempDirectory("standin-fs-" + name.replaceAll("[^A-Za-z0-9]", "") + "-");
		Files.createDirectories(root.resolve("flash"));
		Runtime.getRuntime().addShutdownHook(new Thread(this::deleteAll));
	}

	/**
	 * Runs one command line ("LS /flash") and returns the module's answer.
	 */
	String run(String line) throws FileSystemError {
		String[] words = line.trim().split("\\s+");
		String command = words[0].toUpperCase();
		try {
			switch (command) {
			case "INFO":
				return info();
			case "PWD":
				return workingDirectory + "\r";
			case "CD":
				return changeDirectory(words.length > 1 ? words[1] : "/flash");
			case "LS":
				return list(words.length > 1 ? words[1] : workingDirectory);
			case "MD":
				return makeDirectory(argument(words, 1));
			case "RM":
				return remove(argument(words, 1));
			case "MV":
				return move(argument(words, 1), argument(words, 2));
			case "HASH":
				return hash(argument(words, 1));
			case "PUT":
			case "XPUT":
				return put(argument(words, 1), number(argument(words, 2)), words.length > 3 ? words[3] : "",
						command.equals("XPUT"));
			case "GET":
				return get(argument(words, 1), number(argument(words, 2)), number(argument(words, 3)));
			case "FORMAT":
				if (words.length < 2 || !words[1].equalsIgnoreCase("confirm"))
					throw new FileSystemError("Send \"FS FORMAT confirm\" to format the file system.");
				format();
				return "Formatting...\r";
			default:
				throw new FileSystemError("EINVAL unknown command " + words[0]);
			}
		} catch (IOException e) {
			throw new FileSystemError("EIO " + e.getMessage());
		}
	}

	private static String argument(String[] words, int index) throws FileSystemError {
		if (words.length <= index)
			throw new FileSystemError("EINVAL missing argument");
		return words[index];
	}

	private static long number(String text) throws FileSystemError {
		if (!text.matches("\\d{1,9}"))
			throw new FileSystemError("EINVAL " + text);
		return Long.parseLong(text);
	}

	/**
	 * Maps a module path (absolute or relative to the working directory) inside /flash to the temp folder.
	 */
	private Path path(String modulePath) throws FileSystemError {
		String absolute = modulePath.startsWith("/") ? modulePath : workingDirectory + "/" + modulePath;
		Path mapped = root.resolve(absolute.substring(1)).normalize();
		if (!mapped.startsWith(root.resolve("flash")))
			throw new FileSystemError("EPERM " + modulePath);
		return mapped;
	}

	private String modulePath(Path path) {
		return "/" + root.relativize(path).toString().replace('\\', '/');
	}

	private String info() throws IOException {
		long used = 0;
		try (Stream<Path> files = Files.walk(root.resolve("flash"))) {
			for (Path file : (Iterable<Path>) files::iterator)
				used += Files.isDirectory(file) ? 512 : (Files.size(file) + 511) / 512 * 512;
		}
		return String.format("%8d used\r%8d free\r%8d total\r", used, CAPACITY - used, CAPACITY);
	}

	private String changeDirectory(String target) throws FileSystemError {
		Path directory = path(target);
		if (!Files.isDirectory(directory))
			throw new FileSystemError("ENOENT " + target);
		workingDirectory = modulePath(directory);
		return workingDirectory + "\r";
	}

	private String list(String target) throws FileSystemError, IOException {
		Path directory = path(target);
		if (!Files.isDirectory(directory))
			throw new FileSystemError("ENOENT " + target);
		StringBuilder answer = new StringBuilder();
		answer.append(String.format("%8s %s\r", "<DIR>", "./"));
		if (!directory.equals(root.resolve("flash")))
			answer.append(String.format("%8s %s\r", "<DIR>", "../"));
		List<Path> entries = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
			stream.forEach(entries::add);
		}
		entries.sort(Comparator.comparing(p -> p.getFileName().toString()));
		for (Path entry : entries) {
			String name = entry.getFileName().toString();
			if (Files.isDirectory(entry))
				answer.append(String.format("%8s %s/\r", "<DIR>", name));
			else
				answer.append(String.format("%8d %s%s\r", Files.size(entry), name, secureFiles.contains(entry) ? "#" : ""));
		}
		return answer.toString();
	}

	private String makeDirectory(String target) throws FileSystemError, IOException {
		Path directory = path(target);
		if (Files.exists(directory))
			throw new FileSystemError("EEXIST " + target);
		if (!Files.isDirectory(directory.getParent()))
			throw new FileSystemError("ENOENT " + target);
		Files.createDirectory(directory);
		return "";
	}

	private String remove(String target) throws FileSystemError, IOException {
		Path element = path(target);
		if (element.equals(root.resolve("flash")))
			throw new FileSystemError("EPERM " + target);
		if (!Files.exists(element))
			throw new FileSystemError("ENOENT " + target);
		try (Stream<Path> children = Files.isDirectory(element) ? Files.list(element) : Stream.empty()) {
			if (children.findAny().isPresent())
				throw new FileSystemError("ENOTEMPTY " + target);
		}
		Files.delete(element);
		secureFiles.remove(element);
		return "";
	}

	private String move(String source, String target) throws FileSystemError, IOException {
		Path from = path(source);
		Path to = path(target);
		if (!Files.exists(from))
			throw new FileSystemError("ENOENT " + source);
		if (Files.exists(to))
			throw new FileSystemError("EEXIST " + target);
		Files.move(from, to);
		if (secureFiles.remove(from))
			secureFiles.add(to);
		return "";
	}

	private String put(String target, long offset, String hex, boolean secure) throws FileSystemError, IOException {
		Path file = path(target);
		if (Files.isDirectory(file))
			throw new FileSystemError("EISDIR " + target);
		if (!Files.isDirectory(file.getParent()))
			throw new FileSystemError("ENOENT " + target);
		if (offset > 0 && (!Files.isRegularFile(file) || Files.size(file) != offset))
			throw new FileSystemError("EINVAL offset " + offset);
		if (hex.length() % 2 != 0 || !hex.isEmpty() && !HexUtils.isHexString(hex))
			throw new FileSystemError("EINVAL data");
		byte[] data = hex.isEmpty() ? new byte[0] : HexUtils.hexStringToByteArray(hex);
		if (offset == 0) {
			Files.write(file, data);
			if (secure)
				secureFiles.add(file);
			else
				secureFiles.remove(file);
		} else {
			Files.write(file, data, StandardOpenOption.APPEND);
		}
		return "";
	}

	private String get(String target, long offset, long length) throws FileSystemError, IOException {
		Path file = path(target);
		if (!Files.isRegularFile(file))
			throw new FileSystemError("ENOENT " + target);
		if (secureFiles.contains(file))
			throw new FileSystemError("EPERM " + target + " is secure");
		byte[] content = Files.readAllBytes(file);
		int from = (int) Math.min(offset, content.length);
		int to = (int) Math.min(content.length, from + length);
		return content.length + " " + HexUtils.byteArrayToHexString(Arrays.copyOfRange(content, from, to)) + "\r";
	}

	private String hash(String target) throws FileSystemError, IOException {
		Path file = path(target);
		if (!Files.isRegularFile(file))
			throw new FileSystemError("ENOENT " + target);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
			return HexUtils.byteArrayToHexString(digest).toLowerCase() + "\r";
		} catch (NoSuchAlgorithmException e) {
			throw new FileSystemError("EIO " + e.getMessage());
		}
	}

	private void format() throws IOException {
		deleteAll();
		secureFiles.clear();
		Files.createDirectories(root.resolve("flash"));
		workingDirectory = "/flash";
	}

	private void deleteAll() {
		try (Stream<Path> files = Files.walk(root)) {
			files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// Left for the system to clean.
		}
	}

	static byte[] text(String answer) {
		return answer.getBytes(StandardCharsets.US_ASCII);
	}
}
