/*
 * Splits file paths with lastIndexOf on '.' or on the platform File.separator. When that character
 * is absent, lastIndexOf returns -1: the directory and extension-stripping methods then throw
 * StringIndexOutOfBoundsException, and getFileName returns the whole path.
 */
package ws.smal.veni.io;

import java.io.File;

public class StringUtils {
	public static String getPathWithoutFileExtension(String path) {
		return path.substring(0, path.lastIndexOf("."));
	}

	public static String getFileNameWithoutFileExtension(String path) {
		String name = path.substring(path.lastIndexOf(File.separator) + 1,
				path.length());
		return name.substring(0, name.lastIndexOf("."));
	}

	public static String getFileDirectoryWithoutFileSeparator(String path) {
		return path.substring(0, path.lastIndexOf(File.separator));
	}

	public static String getFileDirectoryWithFileSeparator(String path) {
		return path.substring(0, path.lastIndexOf(File.separator))
				+ File.separator;
	}

	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf(File.separator) + 1,
				path.length());
	}
}
