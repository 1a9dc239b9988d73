// Stand-in for the hidden zip library's entry stream (archive.zip.lib.stream), which EncryptedArchive hands out and the
// media proxy sizes its responses by: zip4j's entry stream reads the bytes, and available() is what is left of the entry.
package archive.zip.lib.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An archive entry's bytes; available() counts down from the entry's uncompressed size. */
public class EntryStream extends FilterInputStream {

	private long left;

	public EntryStream(InputStream in, long size) {
		super(in);
		left = size;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			left--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			left -= n;
		}
		return n;
	}

	@Override
	public int available() {
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, left));
	}
}
