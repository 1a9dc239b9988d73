/*
 * Stand-in for the upload service's form parser: splits a multipart/form-data body into its parts
 * (used by the local server's upload call).
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

final class Multipart {

	private Multipart() {
	}

	/** Fills parts (name → bytes) and fileNames (name → file name) from the body. */
	static void parse(String contentType, byte[] body, Map<String, byte[]> parts, Map<String, String> fileNames) {
		if (contentType == null || !contentType.contains("boundary=")) {
			return;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			String name = attribute(headers, "name");
			String file = attribute(headers, "filename");
			int end = next - 2;
			if (name != null) {
				parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end)));
				if (file != null) {
					fileNames.put(name, file);
				}
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition")) {
				continue;
			}
			for (String piece : line.split(";")) {
				String p = piece.trim();
				if (p.startsWith(key + "=")) {
					return p.substring(key.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
