package testsupport;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.htmlunit.BrowserVersion;
import org.htmlunit.DefaultPageCreator;
import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.NativeJSON;
import org.htmlunit.corejs.javascript.NativeObject;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.BaseFrameElement;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.DomText;
import org.htmlunit.html.FrameWindow;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.XHtmlPage;
import org.htmlunit.html.impl.SimpleRange;
import org.htmlunit.javascript.background.BackgroundJavaScriptFactory;
import org.htmlunit.javascript.background.JavaScriptExecutor;
import org.htmlunit.javascript.background.JavaScriptJob;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.util.UrlUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Plays the WebView's browser engine, which Robolectric leaves out: HtmlUnit runs the app's pages and their scripts.
 * Every request (page, scripts, XHR, frames) goes through the app's own WebViewClient.shouldInterceptRequest;
 * the addJavascriptInterface objects are in each page before its scripts run; "javascript:" URLs and
 * evaluateJavascript run in the page after the call returns, as on a device; timers and XHR callbacks run
 * on the main looper when they are due.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {

	/** HtmlUnit 4.21.0's Range.surroundContents over part of a text node garbles the text; a browser's result. */
	private static final String SURROUND_CONTENTS = "(function (original) {"
			+ "Range.prototype.surroundContents = function (element) {"
			+ " var node = this.startContainer;"
			+ " if (node !== this.endContainer || node.nodeType !== 3) return original.call(this, element);"
			+ " var middle = node.splitText(this.startOffset); middle.splitText(this.endOffset - this.startOffset);"
			+ " middle.parentNode.insertBefore(element, middle); element.appendChild(middle); this.selectNode(element);"
			+ "}; })(Range.prototype.surroundContents);";

	@RealObject
	private WebView view;
	private final Map<String, Object> interfaces = new LinkedHashMap<>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable settle = this::runDueJob;
	private WebClient browser;
	private ActionMode selectionMode;
	private WebView.PictureListener pictureListener;

	public static WebViewEngine of(WebView view) {
		return Shadow.extract(view);
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		main.post(() -> {
			if (wasDestroyCalled()) {
				return;
			}
			if (url.startsWith("javascript:")) {
				run(url.substring("javascript:".length()));
			} else {
				open(url, HttpMethod.GET, headers, null);
			}
		});
	}

	/** Loads the URL with a form POST of that body, as a device's WebView does. */
	@Implementation
	protected void postUrl(String url, byte[] postData) {
		main.post(() -> open(url, HttpMethod.POST, Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"),
				new String(postData, StandardCharsets.UTF_8)));
	}

	/** The app's listener that hears when a page is drawn (see finished). */
	@Implementation
	protected void setPictureListener(WebView.PictureListener listener) {
		pictureListener = listener;
	}

	@Implementation
	@Override
	protected void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
		String html = "base64".equals(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(data);
		main.post(() -> {
			try {
				browser().loadWebResponseInto(new StringWebResponse(html, UrlUtils.URL_ABOUT_BLANK), top());
				finished("about:blank");
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		main.post(() -> {
			Object result = run(script);
			String json = (String) browser().getJavaScriptEngine().getContextFactory().call(cx -> {
				Object text = NativeJSON.stringify(cx, (Scriptable) top().getScriptableObject(), result, null, null);
				return text instanceof String ? text : "null";
			});
			if (callback != null) {
				callback.onReceiveValue(json);
			}
		});
	}

	@Implementation
	@Override
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
	}

	/** The page fills the space its layout gives the view (Robolectric's WebView takes no size). */
	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
				ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
				ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
	}

	/** A device's WebView takes the touch stream: from the first touch on, the rest of the gesture comes to it too. */
	@Implementation(methodName = "onTouchEvent")
	protected boolean takeTouch(MotionEvent event) {
		return true;
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return Shadow.directlyOn(view, View.class, "setFrame", ClassParameter.from(int.class, left), ClassParameter.from(int.class, top),
				ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
	}

	@Implementation
	@Override
	protected void destroy() {
		super.destroy();
		main.removeCallbacks(settle);
		if (browser != null) {
			browser.close();
			browser = null;
		}
	}

	/** The text the page shows: each document's, its frames' own after it. */
	public String visibleText() {
		StringBuilder text = new StringBuilder();
		for (HtmlPage page : pages()) {
			for (DomNode part : page.getBody() == null ? Collections.<DomNode>emptyList() : page.getBody().getChildren()) {
				String shown = part instanceof BaseFrameElement ? "" : part.asNormalizedText().trim();
				text.append(shown.isEmpty() ? "" : shown + "\n");
			}
		}
		return text.toString().trim();
	}

	/**
	 * Selects the text on the page as a finger would: the selection is made in the document that shows it,
	 * then the WebView starts its floating action mode, which the app's window callback replaces with its own.
	 */
	public void select(String text) {
		DomText node = findText(text);
		int start = node.getData().indexOf(text);
		((HtmlPage) node.getPage()).setSelectionRange(new SimpleRange(node, start, node, start + text.length()));
		selectionMode = view.startActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		}, ActionMode.TYPE_FLOATING);
	}

	/** Taps the innermost element showing the text (a mark, a link): a click on it in the page. */
	public void tap(String text) {
		DomNode element = findText(text).getParentNode();
		try {
			((HtmlElement) element).click();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			schedule();
		}
	}

	/**
	 * Plays the page's first media element of that tag (audio, video) as a finger on its controls does: the
	 * WebView's media player asks the app's WebViewClient for the source from its first byte on, and what the app
	 * leaves to it comes from the network with the WebView's cookies. Returns what the player received.
	 */
	public WebResponse play(String tag) throws IOException {
		for (HtmlPage page : pages()) {
			for (DomElement media : page.getElementsByTagName(tag)) {
				WebRequest request = new WebRequest(page.getFullyQualifiedUrl(media.getAttribute("src")));
				request.setAdditionalHeader("Range", "bytes=0-");
				return new AppRequests().getResponse(request);
			}
		}
		throw new AssertionError("no " + tag + " on the page");
	}

	private DomText findText(String text) {
		for (HtmlPage page : pages()) {
			for (DomNode node : page.getDescendants()) {
				if (node instanceof DomText && ((DomText) node).getData().contains(text)) {
					return (DomText) node;
				}
			}
		}
		throw new AssertionError("not on the page: " + text);
	}

	/** The shown page and the pages of its frames. */
	private List<HtmlPage> pages() {
		List<HtmlPage> pages = new ArrayList<>();
		if (browser != null && top().getEnclosedPage() instanceof HtmlPage) {
			collectPages((HtmlPage) top().getEnclosedPage(), pages);
		}
		return pages;
	}

	private static void collectPages(HtmlPage page, List<HtmlPage> pages) {
		pages.add(page);
		for (FrameWindow frame : page.getFrames()) {
			if (frame.getEnclosedPage() instanceof HtmlPage) {
				collectPages((HtmlPage) frame.getEnclosedPage(), pages);
			}
		}
	}

	/** The WebView's own window (HtmlUnit's current window may be a frame the page last loaded). */
	private WebWindow top() {
		return browser().getCurrentWindow().getTopWindow();
	}

	private WebClient browser() {
		if (browser == null) {
			BackgroundJavaScriptFactory.setFactory(new MainLooperJobs());
			// the page's clock keeps the device's time zone
			browser = new WebClient(new BrowserVersion.BrowserVersionBuilder(BrowserVersion.CHROME).setSystemTimezone(TimeZone.getDefault()).build());
			browser.getOptions().setThrowExceptionOnScriptError(false);
			browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
			browser.getOptions().setPrintContentOnFailingStatusCode(false);
			browser.setWebConnection(new AppRequests());
			browser.setPageCreator(new BoundPages());
		}
		return browser;
	}

	private void open(String url, HttpMethod method, Map<String, String> headers, String body) {
		try {
			WebRequest request = new WebRequest(UrlUtils.toUrlUnsafe(url), method);
			if (headers != null) {
				headers.forEach(request::setAdditionalHeader);
			}
			if (body != null) {
				request.setRequestBody(body);
			}
			browser().getPage(top(), request);
			finished(url);
		} catch (IOException e) {
			System.out.println("WebView: cannot load " + url + ": " + e);
		} finally {
			schedule();
		}
	}

	/** The page is loaded and drawn: the picture listener hears it (with no picture, as since API 18). */
	private void finished(String url) {
		if (pictureListener != null) {
			pictureListener.onNewPicture(view, null);
		}
		if (getWebViewClient() != null) {
			getWebViewClient().onPageFinished(view, url);
		}
	}

	/** Runs the script in the shown page; returns its value. */
	private Object run(String script) {
		Page page = browser == null ? null : top().getEnclosedPage();
		if (!(page instanceof HtmlPage)) {
			return null;
		}
		try {
			return ((HtmlPage) page).executeJavaScript(script).getJavaScriptResult();
		} finally {
			schedule();
		}
	}

	/**
	 * After each run of the page: a selection the page cleared ends its action mode, as on a device; the next due
	 * timer or XHR callback of any window runs on the main looper when its time comes.
	 */
	private void schedule() {
		if (selectionMode != null && pages().stream().allMatch(page -> page.getSelectionRanges().stream().allMatch(SimpleRange::isCollapsed))) {
			ActionMode mode = selectionMode;
			selectionMode = null;
			mode.finish();
		}
		main.removeCallbacks(settle);
		JavaScriptJob next = earliestJob();
		if (next != null) {
			main.postDelayed(settle, Math.max(0, next.getTargetExecutionTime() - System.currentTimeMillis()));
		}
	}

	private JavaScriptJob earliestJob() {
		JavaScriptJob next = null;
		for (WebWindow window : browser == null ? Collections.<WebWindow>emptyList() : browser.getWebWindows()) {
			JavaScriptJob job = window.getJobManager().getEarliestJob();
			if (job != null && (next == null || job.getTargetExecutionTime() < next.getTargetExecutionTime())) {
				next = job;
			}
		}
		return next;
	}

	private void runDueJob() {
		JavaScriptJob next = earliestJob();
		for (WebWindow window : new ArrayList<>(browser.getWebWindows())) {
			if (window.getJobManager().getEarliestJob() == next) {
				// the looper's clock has reached it: so has the job's
				next.setTargetExecutionTime(Math.min(next.getTargetExecutionTime(), System.currentTimeMillis()));
				window.getJobManager().runSingleJob(next);
				break;
			}
		}
		schedule();
	}

	/** Each request as the app's WebViewClient answers it (null: not found). */
	private final class AppRequests implements WebConnection {

		@Override
		public WebResponse getResponse(WebRequest request) throws IOException {
			String url = request.getUrl().toExternalForm();
			WebViewClient client = getWebViewClient();
			WebResourceResponse answer = client == null ? null : client.shouldInterceptRequest(view, resourceRequest(request));
			if ((answer == null || answer.getData() == null) && url.startsWith("http")) {
				return network(request);
			}
			if (answer == null || answer.getData() == null) {
				return new WebResponse(new WebResponseData(new byte[0], 404, "Not Found", Collections.emptyList()), request, 0);
			}
			List<NameValuePair> headers = new ArrayList<>();
			String mimeType = answer.getMimeType() != null ? answer.getMimeType() : guessMimeType(url);
			headers.add(new NameValuePair("Content-Type", mimeType + (answer.getEncoding() != null ? "; charset=" + answer.getEncoding() : "")));
			if (answer.getResponseHeaders() != null) {
				answer.getResponseHeaders().forEach((name, value) -> headers.add(new NameValuePair(name, value)));
			}
			int status = answer.getStatusCode() == 0 ? 200 : answer.getStatusCode();
			byte[] body;
			try {
				body = answer.getData().readAllBytes();
			} finally {
				answer.getData().close();
			}
			return new WebResponse(new WebResponseData(body, status, "OK", headers), request, 0);
		}

		/** What the app leaves to the WebView comes from the network with the WebView's cookies. */
		private WebResponse network(WebRequest request) throws IOException {
			HttpURLConnection network = (HttpURLConnection) request.getUrl().openConnection();
			network.setRequestMethod(request.getHttpMethod().name());
			request.getAdditionalHeaders().forEach(network::setRequestProperty);
			network.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(request.getUrl().toExternalForm()));
			if (request.getRequestBody() != null) {
				network.setDoOutput(true);
				network.getOutputStream().write(request.getRequestBody().getBytes(StandardCharsets.UTF_8));
			}
			List<NameValuePair> headers = new ArrayList<>();
			network.getHeaderFields().forEach((name, values) -> {
				if (name != null) {
					headers.add(new NameValuePair(name, values.get(0)));
				}
			});
			InputStream body = network.getResponseCode() < 400 ? network.getInputStream() : network.getErrorStream();
			return new WebResponse(new WebResponseData(body == null ? new byte[0] : body.readAllBytes(), network.getResponseCode(),
					network.getResponseMessage(), headers), request, 0);
		}

		@Override
		public void close() {
		}
	}

	private static String guessMimeType(String url) {
		String path = Uri.parse(url).getPath();
		String extension = path == null ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
			case "js":
				return "text/javascript";
			case "css":
				return "text/css";
			case "json":
				return "application/json";
			case "opf":
			case "xml":
			case "ncx":
				return "application/xml";
			default:
				String guessed = java.net.URLConnection.guessContentTypeFromName(path);
				return guessed != null ? guessed : "application/octet-stream";
		}
	}

	private WebResourceRequest resourceRequest(WebRequest request) {
		Uri url = Uri.parse(request.getUrl().toExternalForm());
		Map<String, String> headers = new LinkedHashMap<>(request.getAdditionalHeaders());
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return url;
			}

			@Override
			public boolean isForMainFrame() {
				return url.toString().equals(getLastLoadedUrl());
			}

			@Override
			public boolean isRedirect() {
				return false;
			}

			@Override
			public boolean hasGesture() {
				return false;
			}

			@Override
			public String getMethod() {
				return request.getHttpMethod().name();
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return headers;
			}
		};
	}

	/** Pages with the app's interface objects and the surroundContents mend in place before their scripts run. */
	private final class BoundPages extends DefaultPageCreator {

		@Override
		protected HtmlPage createHtmlPage(WebResponse response, WebWindow window) throws IOException {
			HtmlPage page = new HtmlPage(response, window);
			window.setEnclosedPage(page);
			prepare(page);
			getHtmlParser().parse(window.getWebClient(), response, page, false, false);
			return page;
		}

		@Override
		protected XHtmlPage createXHtmlPage(WebResponse response, WebWindow window) throws IOException {
			XHtmlPage page = new XHtmlPage(response, window);
			window.setEnclosedPage(page);
			prepare(page);
			getHtmlParser().parse(window.getWebClient(), response, page, true, false);
			return page;
		}
	}

	private void prepare(HtmlPage page) {
		Scriptable window = (Scriptable) page.getEnclosingWindow().getScriptableObject();
		for (Map.Entry<String, Object> e : interfaces.entrySet()) {
			ScriptableObject.putProperty(window, e.getKey(), javaObject(window, e.getValue()));
		}
		page.executeJavaScript(SURROUND_CONTENTS);
	}

	/** A JavaScript object with the target's @JavascriptInterface methods, called by name and number of arguments. */
	private static Scriptable javaObject(Scriptable scope, Object target) {
		NativeObject object = new NativeObject();
		object.setParentScope(scope);
		object.setPrototype(ScriptableObject.getObjectPrototype(scope));
		for (Method method : target.getClass().getMethods()) {
			if (method.isAnnotationPresent(JavascriptInterface.class)) {
				String name = method.getName();
				object.put(name, object, new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
					@Override
					public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
						return invoke(target, name, args);
					}
				});
			}
		}
		return object;
	}

	private static Object invoke(Object target, String name, Object[] args) {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length
					&& method.isAnnotationPresent(JavascriptInterface.class)) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = args[i] == null || args[i] instanceof Undefined ? null : Context.jsToJava(args[i], method.getParameterTypes()[i]);
				}
				try {
					Object result = method.invoke(target, values);
					return method.getReturnType() == void.class ? Undefined.instance : result;
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
					throw Context.reportRuntimeError("Java exception was raised during method invocation");
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw Context.reportRuntimeError("Method not found");
	}

	/** Timers and XHR callbacks wait in their job managers; the engine runs them on the main looper. */
	private static final class MainLooperJobs extends BackgroundJavaScriptFactory {
		@Override
		public JavaScriptExecutor createJavaScriptExecutor(WebClient client) {
			return new JavaScriptExecutor() {
				@Override
				public void addWindow(WebWindow window) {
				}

				@Override
				public void shutdown() {
				}

				@Override
				public void run() {
				}
			};
		}
	}
}
