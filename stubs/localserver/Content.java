/*
 * Stand-in for the content/download server: book packages, search databases, covers, web copies
 * and enrichment assets of the books built at start, uploaded files, user photos, the outcome-video
 * pages and their films (the seed's short MP4), the store/help/about/user-guide/terms pages, the support form (tickets are recorded) and the
 * library's borrow page.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

public final class Content {

	private final State state;
	private static final Map<String, String[]> PAGES = new LinkedHashMap<>();

	static {
		PAGES.put("about", new String[] {"About us", "Example Health Press publishes study books for nursing students."});
		PAGES.put("terms", new String[] {"Terms and Conditions", "By signing up you agree to use the books for your own study and not to share your account."});
		PAGES.put("userguide", new String[] {"User guide", "Download a book from your bookshelf, open it, and use the menu to search, bookmark and take notes."});
	}

	/** Support tickets posted from the app (email, app version, access token). */
	public final List<Map<String, String>> tickets = new ArrayList<>();
	/** ISBNs of the books whose package the server has lost (a download of it fails). */
	public final Set<String> lostPackages = new HashSet<>();
	/** Uploaded files by path under /content/uploads/. */
	final Map<String, byte[]> uploads = new LinkedHashMap<>();

	Content(State state) {
		this.state = state;
	}

	String booksUrl(String isbn) {
		return state.baseUrl + LocalServer.CONTENT + "books/" + isbn + "/";
	}

	String uploadUrl(String path) {
		return state.baseUrl + LocalServer.CONTENT + "uploads/" + path;
	}

	Res handle(Req req, String path) throws Exception {
		path = LocalServer.decode(path);
		if (path.startsWith("videos/") && path.endsWith(".mp4")) {
			boolean known = state.portal.videos.containsKey(path.substring("videos/".length(), path.length() - 4));
			return known ? ranged(req, "video/mp4", java.nio.file.Files.readAllBytes(new java.io.File(state.seedDir, "video_tutorial.mp4").toPath())) : null;
		}
		if (path.startsWith("videos/")) {
			return state.portal.videoPage(path.substring("videos/".length()));
		}
		if (path.startsWith("uploads/")) {
			byte[] b = uploads.get(path.substring("uploads/".length()));
			return b == null ? null : ranged(req, type(path), b);
		}
		if (path.startsWith("users/") && path.endsWith(".png")) {
			Portal.User u = state.portal.userById(parseInt(path.substring("users/".length(), path.length() - 4)));
			return u == null ? null : Res.bytes("image/png", Books.png(96, 96, 90, 90 + (u.id % 100), 160));
		}
		if (path.equals("store/library/borrow")) {
			return library(req);
		}
		if (PAGES.containsKey(path)) {
			return html(PAGES.get(path)[0], PAGES.get(path)[1]);
		}
		if (path.equals("support/feedback")) {
			if ("POST".equals(req.method)) {
				tickets.add(req.form());
				return html("Support", "Your ticket " + tickets.size() + " was received; we answer by e-mail.");
			}
			return html("Support", "Open the support form from the app's menu to raise a ticket.");
		}
		if (path.startsWith("store/")) {
			return html("Store", "Purchases, extensions and access codes are not available here.");
		}
		if (path.startsWith("help/")) {
			return html("Help", "Open a book from your bookshelf to read it; download it to read offline.");
		}
		if (!path.startsWith("books/")) {
			return null;
		}
		String rest = path.substring("books/".length());
		int slash = rest.indexOf('/');
		if (slash < 0) {
			return null;
		}
		Books.Built b = state.reader.built(rest.substring(0, slash));
		if (b == null) {
			return null;
		}
		String isbn = b.seed.get("isbn").getAsString();
		String file = rest.substring(slash + 1);
		if (file.equals(isbn + ".epub") && !lostPackages.contains(isbn)) {
			return ranged(req, "application/epub+zip", b.archive);
		}
		if (file.equals(isbn + ".db")) {
			return ranged(req, "application/octet-stream", b.searchDb);
		}
		if (file.equals("cover.png")) {
			return Res.bytes("image/png", b.cover);
		}
		if (file.startsWith("web/")) {
			byte[] e = b.entries.get(file.substring("web/".length()));
			return e == null ? null : ranged(req, type(file), e);
		}
		if (file.startsWith("opcr/")) {
			String p = file.substring("opcr".length());
			byte[] a = b.assets.get(p);
			if (a == null) {
				a = b.entries.get(p.substring(1));
			}
			return a == null ? null : ranged(req, type(file), a);
		}
		return null;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The library's borrow page: its books, each borrowed (its own button) with the member's user name and password. */
	private Res library(Req req) {
		Map<String, String> form = req.form();
		String message = "POST".equals(req.method)
				? state.reader.borrow(form.get("username"), form.get("password"), form.get("bookId"))
				: "Sign in with your user name and password and pick a book to borrow it.";
		StringBuilder page = new StringBuilder("<p>").append(message).append("</p><form method=\"post\">")
				.append("<input name=\"username\" placeholder=\"User name\"/><input type=\"password\" name=\"password\" placeholder=\"Password\"/>");
		for (String id : state.reader.lendable) {
			String title = state.reader.book(id).get("title").getAsString();
			page.append("<h2>").append(title).append("</h2><button name=\"bookId\" value=\"").append(id).append("\">Borrow ").append(title).append("</button>");
		}
		return html("Library", page.append("</form>").toString());
	}

	static Res html(String title, String text) {
		String page = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + (text.startsWith("<") ? text : "<p>" + text + "</p>") + "</body></html>";
		return new Res(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String type(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png")) {
			return "image/png";
		}
		if (p.endsWith(".json")) {
			return "application/json";
		}
		if (p.endsWith(".xhtml") || p.endsWith(".html")) {
			return "application/xhtml+xml";
		}
		if (p.endsWith(".css")) {
			return "text/css";
		}
		if (p.endsWith(".zip")) {
			return "application/zip";
		}
		if (p.endsWith(".mp3") || p.endsWith(".m4a") || p.endsWith(".3gp")) {
			return "audio/mpeg";
		}
		return "application/octet-stream";
	}

	/** The whole body, or the requested byte range (206) with an ETag, as the media proxy expects. */
	static Res ranged(Req req, String type, byte[] body) {
		String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "-" + body.length + "\"";
		String range = req.header("Range");
		if (range != null && range.startsWith("bytes=") && body.length > 0) {
			String[] se = range.substring(6).split(",")[0].split("-", -1);
			try {
				long start;
				long end;
				if (se[0].isEmpty()) {
					start = Math.max(0, body.length - Long.parseLong(se[1]));
					end = body.length - 1;
				} else {
					start = Long.parseLong(se[0]);
					end = se[1].isEmpty() ? body.length - 1 : Math.min(Long.parseLong(se[1]), body.length - 1);
				}
				if (start >= body.length || start > end) {
					return new Res(416, type, new byte[0]).header("Content-Range", "bytes */" + body.length);
				}
				byte[] part = java.util.Arrays.copyOfRange(body, (int) start, (int) end + 1);
				return new Res(206, type, part).header("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
						.header("Accept-Ranges", "bytes").header("ETag", etag);
			} catch (NumberFormatException e) {
				// an unreadable range gets the whole body
			}
		}
		return new Res(200, type, body).header("Accept-Ranges", "bytes").header("ETag", etag);
	}
}
