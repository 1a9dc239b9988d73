package com.valvora.ati.fr2;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.ReviewRepository;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.home.HomeFragment;
import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;
import com.valvora.ati.fr2.ui.review.videos.VideoEnabledWebView;
import com.valvora.ati.fr2.ui.review.videos.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewJobsTest extends Fr2TestCase {

	@After
	public void tearDownForeground() {
		HomeFragment.isAppInForeground = false;
	}

	/**
	 * Opens the Safety and Infection Control topic of the Fundamentals attempt with the extras its Review row
	 * passes, the row read through the app's review repository.
	 */
	private ReviewOptionsActivity openTopic() {
		Intent attempt = pickFundamentalsAttempt();
		LiveData<Resource<List<GetStudyMaterialsResult>>> rows = new ReviewRepository()
				.getReviewDetails(URLHelper.getStudyMaterialsURL(), pref("FR_2.0_SESSION_KEY"), 5001, app, 6001);
		rows.observeForever(r -> { });
		waitFor("review rows", () -> rows.getValue() != null && rows.getValue().status == Resource.Status.SUCCESS && rows.getValue().data != null && !rows.getValue().data.isEmpty());
		GetStudyMaterialsResult row = null;
		for (GetStudyMaterialsResult r : rows.getValue().data) {
			if (r.getContentAreaID() == 11) {
				row = r;
			}
		}
		Intent intent = new Intent(app, ReviewOptionsActivity.class)
				.putExtra("FOCUSED_REVIEW_DATA_FOR_REVIEW", row.getFocusedReviewData())
				.putExtra("CONTENT_AREA_ID_FOR_REVIEW", row.getContentAreaID())
				.putExtra("TEST_ATTEMPT_ID_FOR_REVIEW", row.getTestAttemptID())
				.putExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", attempt.getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"));
		ReviewOptionsActivity topic = Robolectric.buildActivity(ReviewOptionsActivity.class, intent).setup().get();
		layout(topic);
		return topic;
	}

	private void showTab(ReviewOptionsActivity topic, int tab) {
		((ViewPager) topic.findViewById(R.id.container)).setCurrentItem(tab);
		layout(topic);
	}

	/** J18: a review row opens its topic with Contents, Videos and Templates tabs; Back reports result 125. */
	@Test
	public void topicScreenHasThreeTabs() {
		ReviewOptionsActivity topic = openTopic();
		TabLayout tabs = topic.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals(11, topic.getIntent().getIntExtra("CONTENT_AREA_ID_FOR_REVIEW", -1));

		topic.onBackPressed();
		assertEquals(125, shadowOf(topic).getResultCode());
	}

	/** J19: the Contents tab loads the topic's remediation contents and lists their sections. */
	@Test
	public void contentsListSections() {
		ReviewOptionsActivity topic = openTopic();
		waitFor("contents", () -> {
			layout(topic);
			return find(topic.findViewById(R.id.contents_list), TextView.class).stream().anyMatch(t -> t.getText().toString().equals("Chapter 1 Infection Control"));
		});
		assertTrue(find(topic.findViewById(R.id.contents_list), TextView.class).stream().anyMatch(t -> t.getText().toString().equals("Standard Precautions")));
	}

	/** J20: an outcome video opens the player, which loads the video page allowed to go fullscreen. */
	@Test
	public void outcomeVideoPlays() {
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
	}

	/** J21: a template downloads its PDF form into Downloads. */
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

	/** J22: while a topic is open in the foreground, time spent is reported to the server every 30 s. */
	@Test
	public void topicTimeSpentIsReported() {
		HomeFragment.isAppInForeground = true;
		long before = server().portal.attempt(5001).focusedReviewSeconds;
		int beats = heartbeats();
		openTopic();

		waitFor("first heartbeat", () -> heartbeats() > beats);
		advance(30000);
		waitFor("second heartbeat", () -> heartbeats() > beats + 1);
		assertTrue(server().portal.attempt(5001).focusedReviewSeconds >= before);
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

	private RecyclerView reviewList(FocusedReviewOptionsActivity attempt) {
		((ViewPager) attempt.findViewById(R.id.container)).setCurrentItem(1);
		RecyclerView[] list = new RecyclerView[1];
		waitFor("review rows", () -> {
			layout(attempt);
			list[0] = attempt.findViewById(R.id.assessment_review_content_list);
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 2;
		});
		layout(attempt);
		return list[0];
	}

	/** J17: the Review tab lists the content areas with their scores, sorted by the menu's choice. */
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

	/** J17: the Review tab keeps one row per content area however often it fetches them. */
	@Test
	public void reviewRowsStayOnePerArea() throws Exception {
		reviewList(openAttempt());
		Thread.sleep(20);
		RecyclerView list = reviewList(openAttempt());
		// the second fetch lands while the list is shown
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			advance(50);
			assertEquals(2, list.getAdapter().getItemCount());
		}
	}

	/** J23: the Post-study quiz tab of an untaken quiz offers Begin, which starts the quiz engine on that quiz. */
	@Test
	public void postStudyQuizTabOffersToBegin() {
		FocusedReviewOptionsActivity attempt = openAttempt();
		((ViewPager) attempt.findViewById(R.id.container)).setCurrentItem(2);
		waitFor("quiz tab", () -> {
			layout(attempt);
			TextView begin = attempt.findViewById(R.id.launch_quiz_btn);
			return begin != null && begin.getText().toString().equals("Begin");
		});
		Shown.click(attempt.findViewById(R.id.launch_quiz_btn));
		Intent quiz = waitForStart(QuizEngineActivity.class);
		assertEquals(6001, ((AssessmentDataForAnAttempt) quiz.getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"))
				.getFocusedReview().getPostStudyQuiz().getBookletID().intValue());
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
