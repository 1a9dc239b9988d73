/*
 * Tests OPReader's entry guards and a section download the content server fails, reading the codes
 * that OPReader reports to observers. setUp resets the environment, clears CoreJobsTest's shared
 * event list and registers its recorder, and tearDown unregisters it, so each test sees only its
 * own events.
 */
package com.tordenex.main;

import android.app.Application;

import com.taldatra.service.DownloadService;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;



import localserver.LocalServer;
import testsupport.AppTestRunner;
import testsupport.RealResultReceiver;
import testsupport.Shown;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** OPReader's guards: initialized, then logged in, then the parameters; one error each. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealResultReceiver.class)
public class CoreRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		CoreJobsTest.events.clear();
		OPReader.addObserver(CoreJobsTest.recorder);
	}

	@After
	public void tearDown() {
		OPReader.deleteObserver(CoreJobsTest.recorder);
	}

	private int lastCode() {
		// Takes the newest recorded event, so it throws if the preceding call reported nothing.
		return CoreJobsTest.events.get(CoreJobsTest.events.size() - 1).eventCode;
	}

	@Test
	public void guardsRunInOrderWithOneErrorEach() {
		assertFalse(OPReader.launchBookshelf());
		assertEquals(OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED, lastCode());
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(OPReader.init(app, "PROD"));
		assertEquals(OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED, lastCode());

		CoreJobsTest.initAndLogIn();
		// Counted after login, so the final check proves three refused calls gave exactly three
		// events.
		int before = CoreJobsTest.events.size();
		assertFalse(OPReader.launchBook(" "));
		assertEquals(OPReaderObserver.OP_RESOURCE_ID_NOT_RECEIVED, lastCode());
		assertFalse(OPReader.setRemediations(OPReader.OP_MODULE_FR, "{not json"));
		assertEquals(OPReaderObserver.OP_INVALID_PARAMETERS, lastCode());
		OPReader.launchRemediations(OPReader.OP_MODULE_FR, " ");
		assertEquals(OPReaderObserver.OP_INVALID_PARAMETERS, lastCode());
		assertEquals(before + 3, CoreJobsTest.events.size());
	}

	/** A section whose book the content server has lost: DownloadService reports the failed download to DownloadManagerProxy, which cancels it; the host's Contents tab offers Download again. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void sectionDownloadTheServerFailsOffersDownloadAgain() {
		// Drops this book's package on the local server so its download fails.
		LocalServer.state().content.lostPackages.add("9780000000011");
		ReviewOptionsActivity topic = CoreJobsTest.contentsTab();
		Shown.click(CoreJobsTest.pressable(topic, "Download"));
		assertEquals(OPReader.OP_BOOK_IN_PROGRESS, CoreJobsTest.status("ch1#ch1-t1"));
		// Robolectric does not run started services, so the DownloadService the app asked for is
		// built from its intent and given one command.
		Robolectric.buildService(DownloadService.class, CoreJobsTest.startedService(DownloadService.class)).create().startCommand(0, 1);
		// The Download control is looked up again, now offered once the failure has been reported.
		CoreJobsTest.pressable(topic, "Download");
		assertEquals(OPReader.OP_BOOK_NOT_DOWNLOADED, CoreJobsTest.status("ch1#ch1-t1"));
	}
}
