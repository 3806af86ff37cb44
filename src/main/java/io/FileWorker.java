/*
 * Small file helpers over java.nio. One reads a whole file into memory, one writes JSON text as
 * UTF-8 (creating or replacing the file), and one makes a PrintStream whose output goes nowhere.
 */
package io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileWorker {
    public static byte[] loadByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void saveJson(File file, String json) throws IOException {
        Files.writeString(file.toPath(), json, StandardCharsets.UTF_8);
    }

    // discards everything written to it
    public static PrintStream createRedirectStream() {
        return new PrintStream(OutputStream.nullOutputStream());
    }
}
