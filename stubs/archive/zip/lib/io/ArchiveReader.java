// Stand-in for the part of the hidden zip library (archive.zip.lib) that zip4j (net.lingala.zip4j, which serves the rest of
// EncryptedArchive) cannot: reading a zip held in memory, here the decrypted book archive.
package archive.zip.lib.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;

/**
 * A zip4j ZipFile whose entries are read from an ArchiveBuffer instead of the file it names (the encrypted archive on
 * disk, which is never read through this object): the central directory gives the FileHeaders, and each entry is
 * streamed by zip4j's ZipInputStream from its local header. Zip64 archives are not read.
 */
public class ArchiveReader extends ZipFile {

	private final byte[] data;
	private final int size;
	private List<FileHeader> headers;

	public ArchiveReader(ArchiveBuffer buffer, File file) {
		super(file);
		data = buffer.getData();
		size = buffer.getSize();
	}

	@Override
	public synchronized List<FileHeader> getFileHeaders() throws ZipException {
		if (headers == null) {
			headers = readCentralDirectory();
		}
		return headers;
	}

	@Override
	public ZipInputStream getInputStream(FileHeader header) throws IOException {
		if (header == null) {
			throw new ZipException("FileHeader is null, cannot get InputStream");
		}
		int offset = (int) header.getOffsetLocalHeader();
		if (offset < 0 || offset >= size) {
			throw new ZipException("Local header offset out of range: " + offset);
		}
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data, offset, size - offset));
		in.getNextEntry(header, false);
		return in;
	}

	private List<FileHeader> readCentralDirectory() throws ZipException {
		int end = -1;
		for (int i = size - 22; i >= 0 && i >= size - 22 - 0xFFFF; i--) {
			if (u32(i) == 0x06054b50L) {
				end = i;
				break;
			}
		}
		if (end < 0) {
			throw new ZipException("Zip headers not found. Probably not a zip file");
		}
		int count = u16(end + 10);
		int pos = (int) u32(end + 16);
		List<FileHeader> list = new ArrayList<>(count);
		for (int n = 0; n < count; n++) {
			if (pos < 0 || pos + 46 > size || u32(pos) != 0x02014b50L) {
				throw new ZipException("Expected central directory entry not found (#" + (n + 1) + ")");
			}
			int flags = u16(pos + 8);
			int nameLength = u16(pos + 28);
			int extraLength = u16(pos + 30);
			int commentLength = u16(pos + 32);
			String name = new String(data, pos + 46, nameLength, StandardCharsets.UTF_8);
			FileHeader header = new FileHeader();
			header.setGeneralPurposeFlag(new byte[]{data[pos + 8], data[pos + 9]});
			header.setCompressionMethod(CompressionMethod.getCompressionMethodFromCode(u16(pos + 10)));
			header.setLastModifiedTime(u32(pos + 12));
			header.setCrc(u32(pos + 16));
			header.setCompressedSize(u32(pos + 20));
			header.setUncompressedSize(u32(pos + 24));
			header.setFileNameLength(nameLength);
			header.setExtraFieldLength(extraLength);
			header.setOffsetLocalHeader(u32(pos + 42));
			header.setFileName(name);
			header.setDirectory(name.endsWith("/") || name.endsWith("\\"));
			header.setEncrypted((flags & 1) != 0);
			header.setDataDescriptorExists((flags & 8) != 0);
			header.setFileNameUTF8Encoded((flags & 0x800) != 0);
			list.add(header);
			pos += 46 + nameLength + extraLength + commentLength;
		}
		return list;
	}

	private int u16(int i) {
		return (data[i] & 0xff) | (data[i + 1] & 0xff) << 8;
	}

	private long u32(int i) {
		return (u16(i) | (long) u16(i + 2) << 16) & 0xffffffffL;
	}
}
