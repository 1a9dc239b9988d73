/*
 * Stand-in for the publisher's search-index builder: writes a small SQLite 3 database file (tables
 * of TEXT columns, one table b-tree each) for the books' search databases, without a driver.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects table definitions and rows in memory, then bytes() lays them out as 4096-byte pages.
 * Page 1 holds the 100-byte header followed by the schema leaf. Each table gets leaf pages with
 * rowids 1 to n, plus a single interior page when its rows span more than one leaf. Values are
 * written only as NULL, 4-byte integers or UTF-8 text. No overflow pages are ever written, so each
 * record must fit whole on one page and the schema on the first.
 */
final class SqliteFile {

	private static final int PAGE = 4096;

	private final Map<String, String[]> columns = new LinkedHashMap<>();
	private final Map<String, List<String[]>> rows = new LinkedHashMap<>();

	SqliteFile table(String name, String... cols) {
		columns.put(name, cols);
		rows.put(name, new ArrayList<>());
		return this;
	}

	SqliteFile row(String table, String... values) {
		rows.get(table).add(values);
		return this;
	}

	byte[] bytes() {
		List<byte[]> pages = new ArrayList<>();
		pages.add(null);
		List<byte[]> master = new ArrayList<>();
		for (Map.Entry<String, String[]> t : columns.entrySet()) {
			List<byte[]> records = new ArrayList<>();
			for (String[] r : rows.get(t.getKey())) {
				// Rows hold only strings, so every stored value is a text value, matching the TEXT
				// columns declared in the schema.
				records.add(record((Object[]) r));
			}
			int root = writeTree(records, pages);
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(t.getKey()).append(" (");
			for (int i = 0; i < t.getValue().length; i++) {
				sql.append(i == 0 ? "" : ", ").append(t.getValue()[i]).append(" TEXT");
			}
			sql.append(')');
			master.add(record("table", t.getKey(), t.getKey(), root, sql.toString()));
		}
		byte[] first = leaf(master, 100, 0, master.size());
		if (first == null) {
			throw new IllegalStateException("schema does not fit on the first page");
		}
		byte[] header = header(pages.size());
		System.arraycopy(header, 0, first, 0, 100);
		pages.set(0, first);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : pages) {
			out.write(p, 0, PAGE);
		}
		return out.toByteArray();
	}

	/** Packs the records into leaf pages (plus one interior root when they need more than one); returns the root page number. */
	private static int writeTree(List<byte[]> records, List<byte[]> pages) {
		List<Integer> leaves = new ArrayList<>();
		List<Integer> lastRowid = new ArrayList<>();
		int start = 0;
		do {
			int end = start;
			byte[] page = null;
			while (end < records.size()) {
				byte[] next = leaf(records, 0, start, end + 1);
				if (next == null) {
					break;
				}
				page = next;
				end++;
			}
			if (page == null) {
				if (end < records.size()) {
					throw new IllegalStateException("row too large for a page");
				}
				page = leaf(records, 0, start, end);
			}
			pages.add(page);
			leaves.add(pages.size());
			lastRowid.add(end);
			start = end;
		} while (start < records.size());
		if (leaves.size() == 1) {
			return leaves.get(0);
		}
		byte[] page = new byte[PAGE];
		int cells = leaves.size() - 1;
		int content = PAGE;
		for (int i = 0; i < cells; i++) {
			byte[] key = varint(lastRowid.get(i));
			content -= 4 + key.length;
			putInt(page, content, leaves.get(i));
			System.arraycopy(key, 0, page, content + 4, key.length);
			putShort(page, 12 + 2 * i, content);
		}
		page[0] = 0x05;
		putShort(page, 3, cells);
		putShort(page, 5, content);
		putInt(page, 8, leaves.get(leaves.size() - 1));
		pages.add(page);
		return pages.size();
	}

	/** A table leaf page holding records [from, to) with rowids from+1…; null when they don't fit. */
	private static byte[] leaf(List<byte[]> records, int offset, int from, int to) {
		byte[] page = new byte[PAGE];
		int content = PAGE;
		int pointers = offset + 8;
		for (int i = from; i < to; i++) {
			byte[] rec = records.get(i);
			if (rec.length > PAGE - 35) {
				return null;
			}
			byte[] size = varint(rec.length);
			byte[] rowid = varint(i + 1);
			int cell = size.length + rowid.length + rec.length;
			content -= cell;
			if (content < pointers + 2 * (to - from)) {
				return null;
			}
			System.arraycopy(size, 0, page, content, size.length);
			System.arraycopy(rowid, 0, page, content + size.length, rowid.length);
			System.arraycopy(rec, 0, page, content + size.length + rowid.length, rec.length);
			putShort(page, pointers + 2 * (i - from), content);
		}
		page[offset] = 0x0D;
		putShort(page, offset + 3, to - from);
		putShort(page, offset + 5, content);
		return page;
	}

	private static byte[] record(Object... values) {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Object v : values) {
			byte[] type;
			if (v == null) {
				type = varint(0);
			} else if (v instanceof Integer) {
				int n = (Integer) v;
				type = varint(4);
				body.write(n >>> 24);
				body.write(n >>> 16);
				body.write(n >>> 8);
				body.write(n);
			} else {
				byte[] b = v.toString().getBytes(StandardCharsets.UTF_8);
				type = varint(2L * b.length + 13);
				body.write(b, 0, b.length);
			}
			head.write(type, 0, type.length);
		}
		int headerSize = head.size() + 1;
		if (varint(headerSize).length > 1) {
			headerSize++;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] hs = varint(headerSize);
		out.write(hs, 0, hs.length);
		byte[] h = head.toByteArray();
		out.write(h, 0, h.length);
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	private static byte[] header(int pageCount) {
		byte[] h = new byte[100];
		byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(magic, 0, h, 0, magic.length);
		putShort(h, 16, PAGE);
		h[18] = 1;
		h[19] = 1;
		h[21] = 64;
		h[22] = 32;
		h[23] = 32;
		putInt(h, 24, 1);
		putInt(h, 28, pageCount);
		putInt(h, 40, 1);
		putInt(h, 44, 4);
		putInt(h, 56, 1);
		putInt(h, 92, 1);
		putInt(h, 96, 3046001);
		return h;
	}

	private static byte[] varint(long v) {
		if (v < 0x80) {
			return new byte[] {(byte) v};
		}
		byte[] tmp = new byte[9];
		int n = 0;
		while (v != 0 && n < 8) {
			tmp[n++] = (byte) (v & 0x7f);
			v >>>= 7;
		}
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) {
			out[i] = (byte) (tmp[n - 1 - i] | (i < n - 1 ? 0x80 : 0));
		}
		return out;
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) (v >>> 8);
		b[at + 1] = (byte) v;
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >>> 24);
		b[at + 1] = (byte) (v >>> 16);
		b[at + 2] = (byte) (v >>> 8);
		b[at + 3] = (byte) v;
	}
}
