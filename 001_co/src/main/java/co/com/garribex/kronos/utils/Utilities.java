/*
 * Reads a whole file into memory, or writes bytes to a file, creating it or replacing what it
 * holds.
 */
package co.com.garribex.kronos.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Utilities {

	public static byte[] getBytesFromFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	public static void saveBytesToFile(String path, byte[] data) throws IOException {
		Files.write(Paths.get(path), data);
	}

}
