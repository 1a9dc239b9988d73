package com.valvora.ati.fr2;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;

import com.taldatra.service.DownloadService;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.webbridge.JsBridge;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.RealResultReceiver;
import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone's screen (1080 x 1920), the size the screens are laid out at. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = RealResultReceiver.class)
public class ServerJobsTest extends Fr2TestCase {

	private View section(ReviewOptionsActivity topic, String label) {
		for (TextView t : find(topic.findViewById(R.id.contents_list), TextView.class)) {
			if (t.getId() == R.id.section_label && t.getText().toString().equals(label)) {
				return (View) t.getParent();
			}
		}
		return null;
	}

	/** A device draws a frame every 16 ms: pagers and lists scroll in them. */
	private static void frames(android.app.Activity screen) {
		for (int i = 0; i < 10; i++) {
			advance(16);
			screen.getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void sectionLinkOpensTheReaderAtItsAnchor() {
		FocusedReviewOptionsActivity attempt = openAttempt();
		Shown.click(((TabLayout) attempt.findViewById(R.id.tabs)).getTabAt(1).view);
		RecyclerView[] list = new RecyclerView[1];
		waitFor("review rows", () -> {
			frames(attempt);
			list[0] = attempt.findViewById(R.id.assessment_review_content_list);
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 2;
		});
		Shown.click(list[0].getChildAt(0));
		ReviewOptionsActivity topic = Robolectric.buildActivity(ReviewOptionsActivity.class, waitForStart(ReviewOptionsActivity.class)).setup().get();
		waitFor("download button", () -> {
			layout(topic);
			View s = section(topic, "Isolation Precautions");
			return s != null && s.findViewById(R.id.download_button).hasOnClickListeners();
		});
		Shown.click(section(topic, "Isolation Precautions").findViewById(R.id.download_button));
		waitFor("downloaded", () -> {
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null && service.getComponent().getClassName().equals(DownloadService.class.getName())) {
				Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
			}
			layout(topic);
			View s = section(topic, "Isolation Precautions");
			return s != null && s.findViewById(R.id.download_button).getVisibility() == View.GONE && s.findViewById(R.id.download_progress).getVisibility() == View.GONE;
		});
		Shown.click(section(topic, "Isolation Precautions").findViewById(R.id.section_label));
		Intent intent = waitForStart(ReaderActivity.class);
		assertEquals("ch1", intent.getStringExtra("idref"));
		// a device's WebView allows CookieSyncManager.getInstance(); Robolectric's wants it created
		CookieSyncManager.createInstance(app);
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		try {
			// what the page asks for first: where to open
			JsBridge.getInstance().getData("{\"dataType\":7,\"id\":\"t7\"}");
			String answer = shadowOf((WebView) reader.get().findViewById(R.id.webView)).getLastLoadedUrl();
			assertTrue(answer, answer.contains("\\\"anchor\\\":\\\"ch1-t2\\\""));
		} finally {
			reader.pause().stop().destroy();
		}
	}
}
