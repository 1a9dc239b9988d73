package com.tordenex.main;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** OPReader's guards: initialized, then logged in, then the parameters; one error each. */
@RunWith(AppTestRunner.class)
public class CoreRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		CoreJobsTest.freshProcess();
		CoreJobsTest.events.clear();
		OPReader.addObserver(CoreJobsTest.recorder);
	}

	@After
	public void tearDown() {
		OPReader.deleteObserver(CoreJobsTest.recorder);
	}

	private int lastCode() {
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
		int before = CoreJobsTest.events.size();
		assertFalse(OPReader.launchBook(" "));
		assertEquals(OPReaderObserver.OP_RESOURCE_ID_NOT_RECEIVED, lastCode());
		assertFalse(OPReader.setRemediations(OPReader.OP_MODULE_FR, "{not json"));
		assertEquals(OPReaderObserver.OP_INVALID_PARAMETERS, lastCode());
		OPReader.launchRemediations(OPReader.OP_MODULE_FR, " ");
		assertEquals(OPReaderObserver.OP_INVALID_PARAMETERS, lastCode());
		assertEquals(before + 3, CoreJobsTest.events.size());
	}
}
