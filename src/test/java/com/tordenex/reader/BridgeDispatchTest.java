package com.tordenex.reader;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.tordenex.reader.webbridge.JSObserver;
import com.tordenex.reader.webbridge.JsBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The page's bridge calls reach the reader view under the codes the page uses. */
@RunWith(AppTestRunner.class)
public class BridgeDispatchTest {

	private final List<String> calls = new ArrayList<>();
	private final List<Object> args = new ArrayList<>();
	private WebView webView;
	private JsBridge bridge;

	@Before
	public void setUp() {
		TestEnv.setUp();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new WebView(activity);
		JsBridge.createInstance(webView);
		bridge = JsBridge.getInstance();
		// the reader view as the page sees it: records each call, answers page number 7
		bridge.addMediator((JSObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { JSObserver.class }, (proxy, method, a) -> {
					if (method.getName().equals("getViewComponent"))
						return activity;
					calls.add(method.getName());
					args.add(a == null ? null : a[0]);
					return method.getName().equals("getPageNumber") ? "7" : null;
				}));
	}

	@After
	public void tearDown() {
		bridge.destroy();
	}

	private static String call(int actionType, int dataType, String params) throws Exception {
		return new JSONObject().put("actionType", actionType).put("dataType", dataType)
				.put("stringParams", params).put("id", "t1").toString();
	}

	@Test
	public void pageSettingsAndSettingsUpdatesStopAtTheirOwnCode() throws Exception {
		bridge.performAction(call(132, 0, "{\"isFixedLayout\":true}"));
		assertEquals(List.of("setPageSettings"), calls);
		calls.clear();
		bridge.performAction(call(133, 0, "{\"orientation\":1}"));
		assertEquals(List.of("updateSettings"), calls);
		calls.clear();
		// closing the book still falls through to the callback request, as its comment says
		bridge.performAction(call(134, 0, ""));
		assertEquals(List.of("closeBook", "handleCallback"), calls);
	}

	@Test
	public void pageDataNavigationAndChapterReachTheReaderView() throws Exception {
		bridge.updateData(call(122, 31, "s1,s2,s3"));
		bridge.updateData(call(104, 32, "{\"spineId\":\"s1\",\"anchor\":\"\"}"));
		bridge.updateData(call(111, 0, "{\"spineId\":\"s2\"}"));
		bridge.updateData(call(122, 17, "{\"currentPage\":1}"));
		assertEquals(List.of("setPageData", "recordNavigation", "setUserPreference", "setPageNumber"), calls);
		assertEquals("s1,s2,s3", args.get(0));
		assertEquals("s1", ((JSONObject) args.get(1)).getString("spineId"));
	}

	@Test
	public void dataRequestsAreAnsweredThroughTheCallbackToken() throws Exception {
		bridge.getData(call(0, 24, ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:handleGetDataCallBack('t1', '7');", shadowOf(webView).getLastLoadedUrl());
	}
}
