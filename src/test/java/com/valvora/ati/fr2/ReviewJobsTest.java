package com.valvora.ati.fr2;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;
import com.valvora.ati.fr2.ui.review.videos.VideoEnabledWebView;
import com.valvora.ati.fr2.ui.review.videos.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import testsupport.DeviceClock;
import testsupport.Shown;
import testsupport.WebViewEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewJobsTest extends Fr2TestCase {

	private void showTab(ReviewOptionsActivity topic, int tab) {
		((ViewPager) topic.findViewById(R.id.container)).setCurrentItem(tab);
		layout(topic);
	}

	/** A review row opens its topic with Contents, Videos and Templates tabs; Back reports result 125. */
	@Test
	public void topicScreenHasThreeTabs() {
		ReviewOptionsActivity topic = openTopic();
		TabLayout tabs = topic.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals(11, topic.getIntent().getIntExtra("CONTENT_AREA_ID_FOR_REVIEW", -1));

		topic.onBackPressed();
		assertEquals(125, shadowOf(topic).getResultCode());
	}

	/** The Contents tab loads the topic's remediation contents and lists their sections. */
	@Test
	public void contentsListSections() {
		ReviewOptionsActivity topic = openTopic();
		waitFor("contents", () -> {
			layout(topic);
			return find(topic.findViewById(R.id.contents_list), TextView.class).stream().anyMatch(t -> t.getText().toString().equals("Chapter 1 Infection Control"));
		});
		assertTrue(find(topic.findViewById(R.id.contents_list), TextView.class).stream().anyMatch(t -> t.getText().toString().equals("Standard Precautions")));
	}

	/** An outcome video opens the player, which loads the video page allowed to go fullscreen, and its video plays. */
	@Test
	public void outcomeVideoPlays() throws Exception {
		ReviewOptionsActivity topic = openTopic();
		showTab(topic, 1);
		RecyclerView videos = topic.findViewById(R.id.outcome_videos_list);
		waitFor("videos", () -> videos.getAdapter() != null && videos.getChildCount() > 0);
		Shown.click(videos.getChildAt(0));
		Intent intent = waitForStart(VideoPlayerActivity.class);

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		VideoEnabledWebView webView = player.findViewById(R.id.webView);
		waitFor("video page", () -> shadowOf(webView).getLastLoadData() != null);
		String page = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("allowfullscreen"));
		assertEquals("video/mp4", WebViewEngine.of(webView).play("video").getContentType());
	}

	/** A template downloads its PDF form into Downloads. */
	@Test
	public void templatePdfDownloaded() throws Exception {
		ReviewOptionsActivity topic = openTopic();
		showTab(topic, 2);
		RecyclerView templates = topic.findViewById(R.id.templates_list);
		waitFor("templates", () -> templates.getAdapter() != null && templates.getChildCount() > 0);
		File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Basic Concept.pdf");
		pdf.delete();
		Shown.click(templates.getChildAt(0));
		grantStorage(topic);

		waitFor("template file", () -> pdf.length() > 0);
	}

	/** The template named in a Contents row downloads its PDF form into Downloads. */
	@Test
	public void contentsRowTemplateDownloaded() throws Exception {
		ReviewOptionsActivity topic = openTopic();
		TextView[] template = new TextView[1];
		waitFor("a row's template", () -> {
			layout(topic);
			find(topic.findViewById(R.id.contents_list), TextView.class).stream()
					.filter(t -> t.getId() == R.id.learning_template_title && t.getText().toString().equals("Basic Concept") && Shown.isShown(t)).findFirst().ifPresent(t -> template[0] = t);
			return template[0] != null;
		});
		File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Basic Concept.pdf");
		pdf.delete();
		Shown.click(template[0]);
		grantStorage(topic);

		waitFor("template file", () -> pdf.length() > 0);
	}

	/** While a topic is open, the time spent on it is reported to the server every 30 s, past the portal's session length too (its calls keep the session alive). */
	@Test
	public void topicTimeSpentIsReported() {
		// the server counts time as the device lives it, as in the start
		LocalServer.clock = DeviceClock::now;
		long before = server().portal.attempt(5001).focusedReviewSeconds;
		int beats = heartbeats();
		openTopic();

		waitFor("first heartbeat", () -> heartbeats() > beats);
		for (int beat = 2; beat <= 81; beat++) {
			int n = beats + beat;
			advance(30000);
			waitFor("heartbeat " + beat, () -> heartbeats() >= n);
		}
		// the 40 minutes between the first and last beats, give or take the seconds the requests took
		assertEquals(before + 40 * 60, server().portal.attempt(5001).focusedReviewSeconds, 10);
	}

	private List<String> rowTitles(View list) {
		List<String> titles = new ArrayList<>();
		for (TextView v : find(list, TextView.class)) {
			if (v.getId() == R.id.review_item_title) {
				titles.add(v.getText().toString());
			}
		}
		return titles;
	}

	/** The Review tab lists the content areas with their scores, sorted by the menu's choice. */
	@Test
	public void reviewListSortsByMenu() {
		FocusedReviewOptionsActivity attempt = openAttempt();
		RecyclerView list = reviewList(attempt);
		assertTrue(find(list, TextView.class).stream().anyMatch(t -> t.getText().toString().equals("Score: 70.0%")));

		shadowOf(attempt).clickMenuItem(R.id.alphabetically);
		advance(20);
		layout(attempt);
		assertEquals("Pharmacological Therapies", rowTitles(list).get(0));
		shadowOf(attempt).clickMenuItem(R.id.high_to_low_score);
		advance(20);
		layout(attempt);
		assertEquals("Safety and Infection Control", rowTitles(list).get(0));
	}

	/** The Review tab keeps one row per content area however often it fetches them. */
	@Test
	public void reviewRowsStayOnePerArea() throws Exception {
		reviewList(openAttempt());
		RecyclerView list = reviewList(reopenAttempt());
		// the second fetch lands while the list is shown
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			advance(50);
			assertEquals(2, list.getAdapter().getItemCount());
		}
	}

	private int heartbeats() {
		try {
			java.lang.reflect.Field f = localserver.Portal.class.getDeclaredField("remediations");
			f.setAccessible(true);
			int n = 0;
			for (Object r : (List<?>) f.get(server().portal)) {
				n += ((localserver.Portal.Remediation) r).heartbeats;
			}
			return n;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}


}
