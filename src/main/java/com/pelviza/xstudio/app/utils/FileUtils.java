package com.pelviza.xstudio.app.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class FileUtils {
    /**
     * Copies a classpath resource into a temporary file so callers get a real File. Returns null
     * when the resource is missing or copying fails.
     */
    public static File getResourceAsFile(String resourcePath) {
        try (InputStream in = FileUtils.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return null;
            }

            File tempFile = File.createTempFile(String.valueOf(in.hashCode()), ".tmp");
            // The copy is removed only when the JVM exits normally.
            tempFile.deleteOnExit();

            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                int read;
                byte[] buffer = new byte[1024];
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return tempFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the URL of the given classpath resource (an absolute path, starting with "/").
     * Returns null when the resource is missing.
     */
    public static URL getResourceURL(String resourcePath) {
        return FileUtils.class.getResource(resourcePath);
    }

    /**
     * Returns the file name of the given path (separated by "/" or "\\"), with or without its
     * extension. For example, "/tmp/profile.bin" gives "profile.bin" or "profile".
     */
    public static String getFileNameFromPath(String path, boolean withExtension) {
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        if (!withExtension && name.lastIndexOf('.') > 0)
            name = name.substring(0, name.lastIndexOf('.'));
        return name;
    }

    /**
     * Writes into the destination file the contents of the first file followed by the contents
     * of the second one and a terminating null byte.
     */
    public static void concatFilesWithNull(File first, File second, File destination) throws IOException {
        try (FileOutputStream out = new FileOutputStream(destination)) {
            out.write(Files.readAllBytes(first.toPath()));
            out.write(Files.readAllBytes(second.toPath()));
            out.write(0);
        }
    }
}
