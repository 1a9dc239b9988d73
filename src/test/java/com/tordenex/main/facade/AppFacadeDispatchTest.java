package com.tordenex.main.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import c.a.a.a.b.g;
import testsupport.AppTestRunner;
import testsupport.TestEnv;

/** The dispatch rules the reader's jobs rest on, through the app's own facade. */
@RunWith(AppTestRunner.class)
public class AppFacadeDispatchTest {

	private AppFacade facade;

	@Before
	public void setUp() {
		TestEnv.setUp();
		facade = AppFacade.getInstance();
		Count.runs = 0;
	}

	@Test
	public void notificationReachesExactlyTheInterestedMediators() {
		Probe both = new Probe("Both", "X", "Y");
		Probe onlyY = new Probe("OnlyY", "Y");
		facade.a(both);
		facade.a(onlyY);

		facade.a("X", "body", "type");

		assertEquals(1, both.got.size());
		assertEquals("X", both.got.get(0).getName());
		assertEquals("body", both.got.get(0).getBody());
		assertEquals("type", both.got.get(0).a());
		assertTrue(onlyY.got.isEmpty());
		facade.k("Y");
		assertEquals(2, both.got.size());
		assertEquals(1, onlyY.got.size());
		assertSame(facade, onlyY.R0());
	}

	@Test
	public void commandRunsOncePerNotificationAndReRegisteringAddsNoSecondObserver() {
		facade.registerCommand("RUN", new Count());
		facade.registerCommand("RUN", new Count());

		facade.sendNotification("RUN");
		facade.addMediator("RUN", "again");

		assertEquals(2, Count.runs);
		facade.f("RUN");
		facade.k("RUN");
		assertEquals(2, Count.runs);
	}

	@Test
	public void removedMediatorsAndProxiesNoLongerReceiveOrResolve() {
		Probe probe = new Probe("Gone", "X");
		Store store = new Store("GONE_PROXY");
		facade.a(probe);
		facade.a(store);

		assertSame(probe, facade.g("Gone"));
		assertSame(store, facade.h("GONE_PROXY"));
		facade.k("X");

		assertTrue(probe.removed && store.disposed);
		assertTrue(probe.got.isEmpty());
		assertFalse(facade.c("Gone") || facade.d("GONE_PROXY"));
		assertNull(facade.i("Gone"));
		assertNull(facade.j("GONE_PROXY"));
	}

	@Test
	public void libraryStartupCommandAndApplicationMediatorAnswerThroughTheFacade() {
		facade.a("INITIALIZE_APP", RuntimeEnvironment.getApplication());
		assertTrue(facade.c("ApplicationMediator") && facade.d("LIBRARY_PROXY"));

		facade.a("BOOK_UPDATED", "book-1");

		assertTrue(ShadowLog.getLogsForTag("Logout").stream()
				.anyMatch(l -> l.msg.equals("Application Mediator---BOOK_UPDATED")));
	}

	static class Probe extends c.a.a.a.c.c.a_2 {
		final String[] interests;
		final List<g> got = new ArrayList<>();
		boolean removed;

		Probe(String name, String... interests) {
			super(name, null);
			this.interests = interests;
		}

		@Override
		public String[] c() {
			return interests;
		}

		@Override
		public void a(g notification) {
			got.add(notification);
		}

		@Override
		public void e() {
			removed = true;
		}
	}

	public static class Count extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {
		static int runs;

		@Override
		public void b(g notification) {
			runs++;
		}
	}

	static class Store extends c.a.a.a.c.e.a_2 implements c.a.a.a.b.j {
		boolean disposed;

		Store(String name) {
			super(name);
		}

		@Override
		public void dispose() {
			disposed = true;
		}
	}
}
