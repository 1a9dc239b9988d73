/*
 * Stand-in for the publisher's packaging pipeline: builds each seed book at server start (EPUB-style
 * ZIP with TOC, enrichments, quiz and glossary JSON, a topic's audio as a few frames of silent MP3; a plain ZIP
 * or the encrypted archive format, keys encoded with app.util.Constants.keyBytes), its search database,
 * cover and enrichment assets.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class Books {

	/** The parts of the encrypted archive format the app reads (EncryptedArchive). */
	private static final String SALT_HEX = "68756D68616E68696E64757374616E69";
	private static final String IV_HEX = "68756D68616E68696E64757374616E69";
	private static final String MAGIC = "OPCPLT_V001";
	static final String PACKAGE_DIR = "OEBPS/";

	/** One built book. */
	static final class Built {
		final JsonObject seed;
		/** The plain ZIP's entries, also served under src_url and opcr_url. */
		final Map<String, byte[]> entries = new LinkedHashMap<>();
		/** Enrichment assets under opcr_url, by path ("/assets/…"). */
		final Map<String, byte[]> assets = new LinkedHashMap<>();
		byte[] archive;
		byte[] searchDb;
		byte[] cover;
		/** Base64 of the XOR-encoded passphrase, or "" for a plain archive. */
		String encryptionKey = "";

		Built(JsonObject seed) {
			this.seed = seed;
		}
	}

	private Books() {
	}

	static Built build(JsonObject book, String opcrUrl) throws Exception {
		Built b = new Built(book);
		String title = book.get("title").getAsString();
		JsonArray rgb = book.getAsJsonArray("color");
		b.cover = png(200, 300, rgb.get(0).getAsInt(), rgb.get(1).getAsInt(), rgb.get(2).getAsInt());
		Map<String, byte[]> e = b.entries;
		e.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8));
		e.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"" + PACKAGE_DIR + "content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
				.getBytes(StandardCharsets.UTF_8));
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		JsonArray toc = new JsonArray();
		SqliteFile db = new SqliteFile().table("book", "spine_id", "text_chapter")
				.table("enrichments", "id", "title", "description").table("quizs", "id", "title", "description");
		for (JsonElement ce : book.getAsJsonArray("chapters")) {
			JsonObject ch = ce.getAsJsonObject();
			String id = ch.get("id").getAsString();
			String file = id + ".xhtml";
			StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>")
					.append(ch.get("title").getAsString()).append("</title><link rel=\"stylesheet\" href=\"styles.css\"/></head><body><h1>")
					.append(ch.get("title").getAsString()).append("</h1>");
			StringBuilder text = new StringBuilder(ch.get("title").getAsString());
			JsonArray topics = new JsonArray();
			int p = 0;
			for (JsonElement te : ch.getAsJsonArray("topics")) {
				JsonObject t = te.getAsJsonObject();
				String tid = t.get("id").getAsString();
				html.append("<section id=\"").append(tid).append("\"><h2>").append(t.get("title").getAsString()).append("</h2>");
				text.append(' ').append(t.get("title").getAsString());
				for (JsonElement para : t.getAsJsonArray("paragraphs")) {
					html.append("<p id=\"p").append(++p).append("\">").append(para.getAsString()).append("</p>");
					text.append(' ').append(para.getAsString());
				}
				if (t.has("audio")) {
					String audio = "audio/" + t.get("audio").getAsString() + ".mp3";
					html.append("<audio controls=\"controls\" src=\"").append(audio).append("\"></audio>");
					e.put(PACKAGE_DIR + audio, mp3(10));
					manifest.append("<item id=\"").append(tid).append("-audio\" href=\"").append(audio).append("\" media-type=\"audio/mpeg\"/>");
				}
				html.append("</section>");
				JsonObject to = new JsonObject();
				to.addProperty("id", tid);
				to.addProperty("title", t.get("title").getAsString());
				to.addProperty("url", file + "#" + tid);
				to.add("spines", spines(id));
				topics.add(to);
			}
			html.append("</body></html>");
			e.put(PACKAGE_DIR + file, html.toString().getBytes(StandardCharsets.UTF_8));
			manifest.append("<item id=\"").append(id).append("\" href=\"").append(file).append("\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"").append(id).append("\"/>");
			JsonObject co = new JsonObject();
			co.addProperty("id", id);
			co.addProperty("title", ch.get("title").getAsString());
			co.addProperty("url", file);
			co.add("spines", spines(id));
			co.add("topics", topics);
			co.addProperty("forSample", false);
			toc.add(co);
			db.row("book", id, text.toString());
		}
		e.put(PACKAGE_DIR + "styles.css", "body{font-family:serif;margin:1em}h1{font-size:1.4em}".getBytes(StandardCharsets.UTF_8));
		e.put(PACKAGE_DIR + "images/cover.png", b.cover);
		e.put(PACKAGE_DIR + "content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"isbn\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"isbn\">" + book.get("isbn").getAsString()
				+ "</dc:identifier><dc:title>" + title + "</dc:title><dc:creator>" + book.get("author").getAsString() + "</dc:creator><dc:language>en</dc:language></metadata>"
				+ "<manifest>" + manifest + "<item id=\"css\" href=\"styles.css\" media-type=\"text/css\"/>"
				+ "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\" properties=\"cover-image\"/></manifest>"
				+ "<spine>" + spine + "</spine></package>").getBytes(StandardCharsets.UTF_8));
		e.put(PACKAGE_DIR + "TOCData.json", LocalServer.GSON.toJson(toc).getBytes(StandardCharsets.UTF_8));
		if (book.has("glossaryTerms")) {
			e.put(PACKAGE_DIR + "glossary.json", LocalServer.GSON.toJson(book.get("glossaryTerms")).getBytes(StandardCharsets.UTF_8));
		}
		JsonArray enrichments = new JsonArray();
		for (JsonElement ee : book.getAsJsonArray("enrichments")) {
			JsonObject en = ee.getAsJsonObject();
			String path = en.get("file").getAsString();
			String page = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>" + en.get("title").getAsString() + "</h1><p>"
					+ en.get("description").getAsString() + "</p></body></html>";
			byte[] asset = path.endsWith(".zip")
					? zip(singleEntry("index.html", page))
					: png(64, 64, rgb.get(0).getAsInt(), rgb.get(1).getAsInt(), rgb.get(2).getAsInt());
			b.assets.put(path, asset);
			// an HTML widget's address is its package's index.html, as the download unpacks it
			String url = path.replace(".zip", "/index.html");
			if (!url.equals(path)) {
				b.assets.put(url, page.getBytes(StandardCharsets.UTF_8));
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", en.get("id").getAsString());
			o.addProperty("type", en.get("type").getAsString());
			o.addProperty("title", en.get("title").getAsString());
			o.addProperty("url", opcrUrl + url);
			o.addProperty("thumb", "");
			o.addProperty("chapterId", en.get("chapterId").getAsString());
			o.addProperty("topicId", en.get("topicId").getAsString());
			o.addProperty("spineId", en.get("spineId").getAsString());
			o.addProperty("level", 1);
			o.addProperty("startRange", "0");
			o.addProperty("fileSize", asset.length);
			o.addProperty("downloadable", true);
			o.addProperty("downloadUrl", path);
			o.addProperty("description", en.get("description").getAsString());
			enrichments.add(o);
			db.row("enrichments", en.get("id").getAsString(), en.get("title").getAsString(), en.get("description").getAsString());
		}
		e.put(PACKAGE_DIR + "enrichments.json", LocalServer.GSON.toJson(enrichments).getBytes(StandardCharsets.UTF_8));
		JsonArray quizzes = new JsonArray();
		for (JsonElement qe : book.getAsJsonArray("quizzes")) {
			JsonObject q = qe.getAsJsonObject().deepCopy();
			// the section keys the app's SectionInfo parser requires; the quiz opens at its topic
			q.addProperty("spineId", q.get("chapterId").getAsString());
			q.addProperty("thumb", "");
			q.addProperty("type", "quiz");
			q.addProperty("url", q.get("chapterId").getAsString() + ".xhtml#" + q.get("topicId").getAsString());
			q.addProperty("data_url", "");
			q.addProperty("widgetType", "widget-quiz");
			quizzes.add(q);
			db.row("quizs", q.get("id").getAsString(), q.get("title").getAsString(), q.get("description").getAsString());
		}
		e.put(PACKAGE_DIR + "quizs.json", LocalServer.GSON.toJson(quizzes).getBytes(StandardCharsets.UTF_8));
		b.searchDb = db.bytes();
		byte[] zip = zip(e);
		if (book.get("encrypted").getAsBoolean()) {
			String passphrase = book.get("passphrase").getAsString();
			b.archive = encrypt(zip, passphrase);
			b.encryptionKey = encodeKey(passphrase);
		} else {
			b.archive = zip;
		}
		return b;
	}

	private static JsonArray spines(String id) {
		JsonArray a = new JsonArray();
		JsonObject s = new JsonObject();
		s.addProperty("spineId", id);
		a.add(s);
		return a;
	}

	private static Map<String, byte[]> singleEntry(String name, String text) {
		Map<String, byte[]> m = new LinkedHashMap<>();
		m.put(name, text.getBytes(StandardCharsets.UTF_8));
		return m;
	}

	static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> en : entries.entrySet()) {
				ZipEntry ze = new ZipEntry(en.getKey());
				if ("mimetype".equals(en.getKey())) {
					CRC32 crc = new CRC32();
					crc.update(en.getValue());
					ze.setMethod(ZipEntry.STORED);
					ze.setSize(en.getValue().length);
					ze.setCrc(crc.getValue());
				}
				z.putNextEntry(ze);
				z.write(en.getValue());
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** [prefix][AES/CBC ciphertext of the ZIP][magic][prefix length in ASCII], the format EncryptedArchive reads. */
	static byte[] encrypt(byte[] zip, String passphrase) throws Exception {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = f.generateSecret(new PBEKeySpec(passphrase.toCharArray(), hex(SALT_HEX), 1000, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(hex(IV_HEX)));
		byte[] cipher = c.doFinal(zip);
		byte[] prefix = "OPC-PACKAGE-V1\n".getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(prefix, 0, prefix.length);
		out.write(cipher, 0, cipher.length);
		byte[] tail = (MAGIC + prefix.length).getBytes(StandardCharsets.US_ASCII);
		out.write(tail, 0, tail.length);
		return out.toByteArray();
	}

	/** Base64 of the passphrase XORed with app.util.Constants.keyBytes (what AppUtils.decodeXorBase64 undoes). */
	static String encodeKey(String passphrase) {
		byte[] k = app.util.Constants.keyBytes;
		byte[] p = passphrase.getBytes(StandardCharsets.US_ASCII);
		byte[] x = new byte[p.length];
		for (int i = 0; i < p.length; i++) {
			x[i] = (byte) (p[i] ^ k[i % k.length]);
		}
		return Base64.getEncoder().encodeToString(x);
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Frames of MPEG-1 Layer III silence (32 kbit/s, 32 kHz, mono, 144 bytes each): a topic's audio. */
	static byte[] mp3(int frames) {
		byte[] b = new byte[144 * frames];
		for (int i = 0; i < b.length; i += 144) {
			b[i] = (byte) 0xFF;
			b[i + 1] = (byte) 0xFB;
			b[i + 2] = 0x18;
			b[i + 3] = (byte) 0xC0;
		}
		return b;
	}

	/** A solid-colour RGB PNG with a lighter band (covers, thumbnails, user photos). */
	static byte[] png(int w, int h, int r, int g, int bl) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			boolean band = y > h / 3 && y < h / 2;
			for (int x = 0; x < w; x++) {
				raw.write(band ? 255 : r);
				raw.write(band ? 255 : g);
				raw.write(band ? 255 : bl);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) {
			int n = d.deflate(buf);
			z.write(buf, 0, n);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int[] dims = {w, h};
		for (int v : dims) {
			ihdr.write(v >>> 24);
			ihdr.write(v >>> 16);
			ihdr.write(v >>> 8);
			ihdr.write(v);
		}
		ihdr.write(8);
		ihdr.write(2);
		ihdr.write(0);
		ihdr.write(0);
		ihdr.write(0);
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		int n = data.length;
		out.write(n >>> 24);
		out.write(n >>> 16);
		out.write(n >>> 8);
		out.write(n);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t, 0, 4);
		out.write(data, 0, n);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write((int) (c >>> 24));
		out.write((int) (c >>> 16));
		out.write((int) (c >>> 8));
		out.write((int) c);
	}
}
