package app.util;

import java.io.File;

/**
 * File-name helpers.
 */
public class FileUtils {

	/** last segment of the path, extension included **/
	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/** the same path with its extension replaced, e.g. a/b.mp4 and "zip" give a/b.zip **/
	public static String renameExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		if (dot <= path.lastIndexOf(File.separatorChar)) {
			return path + "." + extension;
		}
		return path.substring(0, dot + 1) + extension;
	}
}
