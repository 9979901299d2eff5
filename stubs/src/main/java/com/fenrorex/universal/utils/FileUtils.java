/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    public static byte[] fileToBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("read " + path, e);
        }
    }

    public static boolean bytesToFile(String path, byte[] bytes) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
