/*
 * Stand-in for the backends' data stores: the local server's state, loaded from the seed files in
 * stubs/localserver/seed and changed only by the calls the app makes.
 */
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class State {

	final String baseUrl;
	final String secureBaseUrl;
	final File seedDir;

	public final Portal portal;
	public final QuizEngine engine;
	public final ReaderApi reader;
	public final Content content;
	public final Sinks sinks;

	State(String baseUrl, String secureBaseUrl, File seedDir) {
		this.baseUrl = baseUrl;
		this.secureBaseUrl = secureBaseUrl;
		this.seedDir = seedDir;
		portal = new Portal(this, seed("portal.json"));
		engine = new QuizEngine(this, seed("quizbank.json"));
		content = new Content(this);
		reader = new ReaderApi(this, seed("books.json"));
		sinks = new Sinks(this);
	}

	/** A seed file as JSON, with "http://VIDEO" and "http://SERVER" turned into this server's addresses. */
	JsonObject seed(String name) {
		try {
			String text = new String(Files.readAllBytes(new File(seedDir, name).toPath()), StandardCharsets.UTF_8);
			text = text.replace("http://SERVER", baseUrl)
					.replace("http://VIDEO", "http://" + secureBaseUrl.substring("https://".length()));
			JsonElement e = JsonParser.parseString(text);
			return e.getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("seed file missing: " + new File(seedDir, name).getAbsolutePath(), e);
		}
	}
}
